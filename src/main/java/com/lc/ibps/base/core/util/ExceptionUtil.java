/*
 * Builds one readable line from an exception and its chain of causes.
 */
package com.lc.ibps.base.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常工具。
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * 异常原因文本：从外到内各层异常的消息（无消息时用类名），以 " <- " 连接，重复的消息只保留一次。
	 */
	public static String analysisCause(Throwable e) {
		if (e == null) {
			return null;
		}
		List<String> parts = new ArrayList<>();
		List<Throwable> seen = new ArrayList<>();
		// The seen list stops the walk when a cause chain loops back on itself.
		for (Throwable t = e; t != null && !seen.contains(t); t = t.getCause()) {
			seen.add(t);
			String msg = t.getMessage();
			if (msg == null || msg.trim().isEmpty()) {
				msg = t.getClass().getName();
			}
			// new X(cause) 的消息就是 cause.toString()，不重复记录
			if (t.getCause() != null && msg.equals(t.getCause().toString())) {
				continue;
			}
			// Repeated messages are kept only once: A("x") caused by B("x") adds "x" for A, skips
			// B's "x", and returns just "x".
			if (!parts.contains(msg)) {
				parts.add(msg);
			}
		}
		return String.join(" <- ", parts);
	}
}
