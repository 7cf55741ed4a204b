/*
 * Carries a third-party login callback: which platform, its state value and the authorization code
 * it returned. All three are plain bound strings with no checks here.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 第三方登录回调请求对象
 */
public class LoginThirdPartyVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 第三方来源（dingtalk、wechat_enterprise、qq、wechat_open） */
	private String source;
	/** 状态值 */
	private String state;
	/** 授权码 */
	private String code;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
