/*
 * Carries a switch-user request: the grant type and client credentials, the caller's current
 * access token, and the target account and tenant. Snake_case accessor names keep the bound names
 * grant_type, client_id, client_secret and access_token, matching OAuth-style parameters.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 切换用户请求对象
 */
public class SwitchVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 授权类型 */
	private String grant_type;
	/** 客户端ID */
	private String client_id;
	/** 客户端密钥 */
	private String client_secret;
	/** 目标用户账号 */
	private String username;
	/** 当前访问令牌 */
	private String access_token;
	/** 租户ID */
	private String tenantId;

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

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
