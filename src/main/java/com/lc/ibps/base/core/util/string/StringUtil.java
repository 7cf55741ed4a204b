/*
 * Small string helpers: concatenation that skips nulls, plus blank and empty checks.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具。
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * 拼接各部分的字符串形式，null 部分跳过。
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		// A null varargs array yields an empty string, and build("a", null, 1) gives "a1".
		if (parts != null) {
			for (Object part : parts) {
				if (part != null) {
					sb.append(part);
				}
			}
		}
		return sb.toString();
	}

	/** null、空串或只含空白 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** null 或空串 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
