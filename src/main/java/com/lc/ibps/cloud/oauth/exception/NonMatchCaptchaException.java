/*
 * Unchecked exception for a captcha mismatch; UserConfig.verificationCaptcha throws it with the
 * library's message appended.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 验证码不正确
 */
public class NonMatchCaptchaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NonMatchCaptchaException(String message) {
		super(message);
	}
}
