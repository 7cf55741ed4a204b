/*
 * Builds random numeric codes of a given length from one shared SecureRandom.
 */
package com.lc.ibps.base.web.util;

import java.security.SecureRandom;

/**
 * 验证码工具。
 */
public final class CaptchaUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	private CaptchaUtils() {
	}

	/** 生成 length 位数字验证码 */
	public static String generateNum(int length) {
		StringBuilder sb = new StringBuilder(length);
		// Each pass appends one digit 0–9 and leading zeros are kept, so length 6 can give
		// "042917". Length 0 gives an empty string, and a negative length fails in the
		// StringBuilder constructor.
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}
}
