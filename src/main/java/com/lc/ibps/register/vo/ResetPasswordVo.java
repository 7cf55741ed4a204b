/*
 * Mutable request body for a password reset. It makes no checks on the code, contact fields or
 * password.
 */
package com.lc.ibps.register.vo;

/**
 * 忘记密码重置对象（手机或邮箱验证码）
 */
public class ResetPasswordVo {

	/** 验证码 */
	private String validCode;
	/** 手机号 */
	private String mobile;
	/** 邮箱 */
	private String email;
	/** 新密码（可能经前端加密） */
	private String passWd;

	public String getValidCode() {
		return validCode;
	}

	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}

	/**
	 * mobile and email are independent fields, and nothing here requires exactly one of them to be
	 * set.
	 */
	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassWd() {
		return passWd;
	}

	public void setPassWd(String passWd) {
		this.passWd = passWd;
	}
}
