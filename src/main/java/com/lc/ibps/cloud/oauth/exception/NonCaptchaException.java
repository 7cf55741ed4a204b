/*
 * Unchecked exception raised when no captcha value is given; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 验证码为空
 */
public class NonCaptchaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NonCaptchaException(String message) {
		super(message);
	}
}
