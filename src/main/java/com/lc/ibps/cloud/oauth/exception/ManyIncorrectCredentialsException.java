/*
 * Unchecked exception for a wrong password whose message states the attempts left; it carries
 * nothing else.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 密码错误，提示剩余尝试次数（需要验证码）
 */
public class ManyIncorrectCredentialsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ManyIncorrectCredentialsException(String message) {
		super(message);
	}
}
