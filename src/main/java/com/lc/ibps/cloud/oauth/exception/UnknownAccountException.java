/*
 * Unchecked exception for an account that does not exist or was deleted; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 账号不存在或已删除
 */
public class UnknownAccountException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownAccountException(String message) {
		super(message);
	}
}
