/*
 * Carries the uniform response envelope: a numeric state, message and cause text, a typed payload
 * and a map of extra named values. A new instance already reports success, so callers change state
 * only on failure. isSuccess derives from state and is kept out of JSON, and the variable helpers
 * cope with a map set to null.
 */
package com.lc.ibps.cloud.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.constants.StateEnum;

/**
 * 接口返回结果：state（StateEnum 编码）、message、cause、data、variables。
 * 新建时 state 为 SUCCESS。
 *
 * @param <T> 数据类型
 */
public class APIResult<T> {

	private int state = StateEnum.SUCCESS.getCode();
	private String message;
	private String cause;
	private T data;
	/**
	 * LinkedHashMap keeps variables in insertion order when serialized.
	 */
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** state 为 SUCCESS 时成功 */
	@JsonIgnore
	public boolean isSuccess() {
		// Compares against the SUCCESS code alone; any other state, known or not, counts as
		// failure.
		return state == StateEnum.SUCCESS.getCode();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		// Accepts null; addVariable and getVariable both handle that case instead of throwing.
		this.variables = variables;
	}

	/** 添加附加变量 */
	public void addVariable(String name, Object value) {
		// Recreates the map lazily after setVariables(null); a repeated name overwrites the
		// earlier value.
		if (variables == null) {
			variables = new LinkedHashMap<String, Object>();
		}
		variables.put(name, value);
	}

	/** 读取附加变量，不存在时返回 null */
	public Object getVariable(String name) {
		return variables == null ? null : variables.get(name);
	}
}
