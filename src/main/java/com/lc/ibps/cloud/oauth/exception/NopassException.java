/*
 * Unchecked exception for a client whose review was rejected; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 客户端审核未通过
 */
public class NopassException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NopassException(String message) {
		super(message);
	}
}
