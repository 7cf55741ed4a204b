/*
 * Carries the request in which a third-party platform asks for a login state code, bundling the
 * user's login data with OAuth-style parameters. The snake_case getter and setter names make the
 * bound property names response_type, client_id, check_code and redirect_uri.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 第三方平台申请登录状态码请求对象
 */
public class AuthorizeCheckVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 登录信息 */
	private LoginVo loginVo;
	/** 响应类型，必须为 code */
	private String response_type;
	/** 客户端ID */
	private String client_id;
	/** 校验码 */
	private String check_code;
	/** 回调地址 */
	private String redirect_uri;

	/**
	 * The nested LoginVo binds as a whole object, so a missing loginVo block leaves it null.
	 */
	public LoginVo getLoginVo() {
		return loginVo;
	}

	public void setLoginVo(LoginVo loginVo) {
		this.loginVo = loginVo;
	}

	public String getResponse_type() {
		return response_type;
	}

	public void setResponse_type(String response_type) {
		this.response_type = response_type;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	/**
	 * LoginVo has its own check_code field; the two are separate, and nothing here copies one into
	 * the other.
	 */
	public String getCheck_code() {
		return check_code;
	}

	public void setCheck_code(String check_code) {
		this.check_code = check_code;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public void setRedirect_uri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}
}
