/*
 * Unchecked exception for an account that is not activated; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 账号未激活
 */
public class InactiveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InactiveException(String message) {
		super(message);
	}
}
