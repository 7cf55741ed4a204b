/*
 * Lists the two account lock modes, each with the configuration string it is looked up by.
 */
package com.lc.ibps.api.org.constant;

/**
 * 账号锁定模式：自动解锁 / 手动解锁。
 */
public enum LockMode {

	AUTO("auto"),
	MANUAL("manual");

	private final String value;

	LockMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 按配置值查找（忽略大小写），找不到返回 null。
	 */
	public static LockMode get(String value) {
		// The match ignores case, so "Auto" gives AUTO, while a null or unknown value falls
		// through to null.
		for (LockMode mode : values()) {
			if (mode.value.equalsIgnoreCase(value)) {
				return mode;
			}
		}
		return null;
	}
}
