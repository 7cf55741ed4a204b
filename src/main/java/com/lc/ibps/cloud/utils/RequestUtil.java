/*
 * Finds the client IP for a servlet request by looking at proxy headers before the socket address.
 * LogUtils uses it to fill the IP column of operation logs.
 */
package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具。
 */
public class RequestUtil {

	private static final String UNKNOWN = "unknown";

	private RequestUtil() {
	}

	/**
	 * 客户端 IP：X-Forwarded-For 的第一项，其次 X-Real-IP，否则 remoteAddr；无请求时为 null。
	 */
	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String forwarded = request.getHeader("X-Forwarded-For");
		if (isValid(forwarded)) {
			// Only the first X-Forwarded-For entry is used: "first, second" gives "first". If that
			// entry is blank, the second one is skipped and X-Real-IP is tried next.
			String first = forwarded.split(",")[0].trim();
			if (isValid(first)) {
				return first;
			}
		}
		String realIp = request.getHeader("X-Real-IP");
		if (isValid(realIp)) {
			return realIp.trim();
		}
		return request.getRemoteAddr();
	}

	private static boolean isValid(String ip) {
		// A value is rejected when it is null, blank, or "unknown" in any letter case, with
		// surrounding spaces ignored.
		return ip != null && !ip.trim().isEmpty() && !UNKNOWN.equalsIgnoreCase(ip.trim());
	}
}
