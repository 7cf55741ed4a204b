/*
 * Recognizes grant type strings, comparing them without regard to case against the three enum
 * values and two extra names that the token endpoint accepts.
 */
package com.lc.ibps.auth.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 授权模式。
 */
public enum GrantType {

	/** 授权码 */
	CODE("code"),
	/** 客户端凭证 */
	CLIENT("client_credentials"),
	/** 密码凭证 */
	PASSWORD("password_credentials");

	/** 令牌端点另外接受的授权类型 */
	private static final List<String> OTHERS = Arrays.asList("refresh_token", "authorization_code");

	private final String value;

	GrantType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 是否为已知的授权类型。
	 */
	public static boolean isValid(String grantType) {
		// Null is never a known grant type.
		if (grantType == null) {
			return false;
		}
		for (GrantType type : values()) {
			if (type.value.equalsIgnoreCase(grantType)) {
				return true;
			}
		}
		// These names are checked after the enum values, so "REFRESH_TOKEN" is valid even though
		// no constant exists for it.
		for (String other : OTHERS) {
			if (other.equalsIgnoreCase(grantType)) {
				return true;
			}
		}
		return false;
	}
}
