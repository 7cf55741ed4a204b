/*
 * Mutable, serializable request body for a token request that holds every grant's inputs in flat
 * fields. It performs no validation and sets no defaults, so every field starts as null until its
 * setter is called. The accessors keep the underscore names, so Jackson maps JSON keys such as
 * grant_type and client_id directly, and renaming an accessor would change the wire name.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 访问令牌请求对象
 */
public class AccessTokenVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 授权类型 */
	private String grant_type;
	/** 客户端ID */
	private String client_id;
	/** 客户端密钥 */
	private String client_secret;
	/** 账号 */
	private String username;
	/** 密码 */
	private String password;
	/** 刷新令牌 */
	private String refresh_token;
	/** 授权码 */
	private String authorize_code;
	/** 回调地址 */
	private String redirect_uri;

	/**
	 * Jackson derives the property name "grant_type" from this getter, and the other underscore
	 * accessors follow the same rule.
	 */
	public String getGrant_type() {
		return grant_type;
	}

	public void setGrant_type(String grant_type) {
		this.grant_type = grant_type;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getClient_secret() {
		return client_secret;
	}

	public void setClient_secret(String client_secret) {
		this.client_secret = client_secret;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getAuthorize_code() {
		return authorize_code;
	}

	public void setAuthorize_code(String authorize_code) {
		this.authorize_code = authorize_code;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public void setRedirect_uri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}
}
