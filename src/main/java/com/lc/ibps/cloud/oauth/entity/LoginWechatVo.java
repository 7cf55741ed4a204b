/*
 * Carries the single code from an enterprise WeChat OAuth redirect.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 企业微信登录请求对象
 */
public class LoginWechatVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 企业微信 OAuth code */
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
