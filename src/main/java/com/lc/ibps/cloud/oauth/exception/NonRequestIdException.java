/*
 * Unchecked exception raised when the captcha request id is missing; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 验证码请求ID为空
 */
public class NonRequestIdException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NonRequestIdException(String message) {
		super(message);
	}
}
