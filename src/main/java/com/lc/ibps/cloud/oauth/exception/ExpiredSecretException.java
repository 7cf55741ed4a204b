/*
 * Unchecked exception signalling an expired client; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 客户端已过期
 */
public class ExpiredSecretException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpiredSecretException(String message) {
		super(message);
	}
}
