/*
 * Unchecked exception signalling an expired captcha; it carries only a message.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 验证码已过期
 */
public class ExpiredCaptchaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpiredCaptchaException(String message) {
		super(message);
	}
}
