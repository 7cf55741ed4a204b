/*
 * Each constant holds a fixed lowercase string, which getValue returns unchanged.
 */
package com.lc.ibps.auth.constants;

/**
 * 令牌持有者类型：客户端或用户。
 */
public enum ApiGrantType {

	CLIENT("client"),
	USER("user");

	private final String value;

	ApiGrantType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
