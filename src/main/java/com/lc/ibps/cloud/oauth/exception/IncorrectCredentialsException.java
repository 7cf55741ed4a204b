/*
 * Unchecked exception for a rejected password, carrying only its message text.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 密码错误（已达锁定次数但未开启锁定）
 */
public class IncorrectCredentialsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IncorrectCredentialsException(String message) {
		super(message);
	}
}
