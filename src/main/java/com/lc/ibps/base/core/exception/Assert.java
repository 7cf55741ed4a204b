package com.lc.ibps.base.core.exception;

/**
 * 断言工具，不满足时抛出 {@link BaseException}。
 */
public final class Assert {

	private Assert() {
	}

	/**
	 * 对象为 null 时抛出带状态码的异常。
	 */
	public static void notNull(Object obj, String message, int code) {
		if (obj == null) {
			throw new BaseException(code, message);
		}
	}
}
