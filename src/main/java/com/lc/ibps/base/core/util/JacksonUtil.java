/*
 * Wraps one shared ObjectMapper that writes objects as JSON and reads JSON objects into maps,
 * turning Jackson's checked exceptions into IllegalArgumentException.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 工具（Jackson）。
 */
public final class JacksonUtil {

	/**
	 * Shared by all threads, which a configured ObjectMapper allows. Unknown input fields are
	 * ignored, and objects without properties serialize as {} instead of failing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private JacksonUtil() {
	}

	/** 对象转 JSON 字符串 */
	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("cannot write json: " + e.getOriginalMessage(), e);
		}
	}

	/** JSON 对象字符串转 Map，空字符串返回 null */
	public static Map<String, Object> toMap(String json) {
		// Null or blank input yields null rather than an empty map.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			// The anonymous TypeReference keeps the Map<String, Object> type at runtime; a JSON
			// array or scalar input fails here and is rethrown.
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("cannot read json: " + e.getOriginalMessage(), e);
		}
	}
}
