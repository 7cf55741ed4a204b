/*
 * Static checks that return false for null and otherwise trim the input before matching it against
 * a fixed pattern. isIp first matches the input against URL_HOST to strip an optional scheme, port
 * and path, then tests only the captured host against IPV4.
 */
package com.lc.ibps.base.core.util.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串格式校验。
 */
public final class StringValidator {

	/** 中国大陆 11 位手机号 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/** 可带 http(s):// 前缀，主机部分后可跟 :端口 或 /路径 */
	private static final Pattern URL_HOST = Pattern.compile("^(?:[A-Za-z][A-Za-z0-9+.-]*://)?([^:/?#]+)(?::\\d{1,5})?(?:[/?#].*)?$");
	private static final Pattern IPV4 = Pattern.compile("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

	private StringValidator() {
	}

	public static boolean isMobile(String s) {
		return s != null && MOBILE.matcher(s.trim()).matches();
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/**
	 * 是否为 IPv4 地址；也接受主机为 IPv4 的地址串，如 "http://127.0.0.1:8080/"、"127.0.0.1:8080"。
	 */
	public static boolean isIp(String s) {
		if (s == null) {
			return false;
		}
		Matcher m = URL_HOST.matcher(s.trim());
		return m.matches() && IPV4.matcher(m.group(1)).matches();
	}
}
