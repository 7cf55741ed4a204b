/*
 * Unchecked exception for a client still awaiting review; message only.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 客户端待审核
 */
public class PenddingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PenddingException(String message) {
		super(message);
	}
}
