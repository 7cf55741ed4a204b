/*
 * Unchecked exception holding only a message; unlike BaseException subclasses, it has no status
 * code.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 账号已过期
 */
public class ExpiredAccountException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpiredAccountException(String message) {
		super(message);
	}
}
