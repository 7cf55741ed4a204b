/*
 * Unchecked exception holding only a message; unlike BaseException subclasses, it carries no
 * status code.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 密码错误次数过多，账号已被锁定
 */
public class ExcessiveAttemptsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExcessiveAttemptsException(String message) {
		super(message);
	}
}
