/*
 * Password policy values for a user: minimum and maximum length and the number of days a password
 * stays valid. Integer fields let each value be null.
 */
package com.lc.ibps.org.auth.persistence.entity;

import java.io.Serializable;

/**
 * 用户密码安全策略（IBPS_AUTH_USER_SECURITY）
 */
public class UserSecurityPo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 密码最小长度 */
	private Integer minLength;
	/** 密码最大长度 */
	private Integer maxLength;
	/** 密码有效天数 */
	private Integer timeLimit;

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public Integer getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(Integer timeLimit) {
		this.timeLimit = timeLimit;
	}
}
