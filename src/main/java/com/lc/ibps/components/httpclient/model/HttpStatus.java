/*
 * HTTP status codes with their numeric values, read through value().
 */
package com.lc.ibps.components.httpclient.model;

/**
 * HTTP 状态码。
 */
public enum HttpStatus {

	OK(200);

	private final int value;

	HttpStatus(int value) {
		this.value = value;
	}

	/** 状态码数值 */
	public int value() {
		return value;
	}
}
