/*
 * Immutable, insertion-ordered key-value bag built through its nested Builder.
 */
package com.lc.ibps.base.framework.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 操作参数（键值对），传给 SpiUserService 等。
 */
public class OperatorParamter {

	private final Map<String, Object> params;

	private OperatorParamter(Map<String, Object> params) {
		// The map is copied and wrapped as unmodifiable, so later Builder.add calls do not change
		// an instance already built, and insertion order is kept.
		this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
	}

	/** 取参数值，没有时为 null */
	public Object get(String key) {
		return params.get(key);
	}

	/**
	 * 构建器：OperatorParamter.Builder.create().add(k, v).build()
	 */
	public static class Builder {

		private final Map<String, Object> params = new LinkedHashMap<>();

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String key, Object value) {
			// A repeated key replaces the earlier value but keeps its original position.
			params.put(key, value);
			return this;
		}

		public OperatorParamter build() {
			return new OperatorParamter(params);
		}
	}
}
