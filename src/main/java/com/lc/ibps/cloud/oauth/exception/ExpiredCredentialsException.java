/*
 * Unchecked exception for a password past its validity period; besides the message, it carries the
 * user and tenant ids so a handler can route the user to change the password.
 */
package com.lc.ibps.cloud.oauth.exception;

/**
 * 密码已超过有效期，携带用户ID和租户ID，用于登录后引导修改密码
 */
public class ExpiredCredentialsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ids are final and are null if the thrower passes null.
	 */
	private final String userId;
	private final String tenantId;

	public ExpiredCredentialsException(String message, String userId, String tenantId) {
		super(message);
		this.userId = userId;
		this.tenantId = tenantId;
	}

	public String getUserId() {
		return userId;
	}

	public String getTenantId() {
		return tenantId;
	}
}
