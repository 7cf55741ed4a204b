/*
 * Lists the known authorization scopes and checks a scope string against them without regard to
 * case; null and unknown strings are invalid.
 */
package com.lc.ibps.auth.constants;

/**
 * 授权作用域。
 */
public enum Scope {

	/** 单点登录 */
	SSO("sso");

	private final String value;

	Scope(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 是否为已知的作用域。
	 */
	public static boolean isValid(String scope) {
		if (scope == null) {
			return false;
		}
		for (Scope s : values()) {
			if (s.value.equalsIgnoreCase(scope)) {
				return true;
			}
		}
		return false;
	}
}
