/*
 * Unchecked exception holding only a message; unlike BaseException subclasses, it has no status
 * code.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 账号已禁用
 */
public class DisabledAccountException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DisabledAccountException(String message) {
		super(message);
	}
}
