/*
 * Serializable holder for one auth client row. AuthClientRepository's row mapper fills it field by
 * field and callers read it through the getters; the class has no logic of its own.
 */
package com.lc.ibps.auth.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 认证客户端（IBPS_AUTH_CLIENT）
 */
public class AuthClientPo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row primary key, which is separate from the clientId that callers look clients up by.
	 */
	private String id;
	/** 客户端ID */
	private String clientId;
	/** 客户端密钥 */
	private String clientSecret;
	/** 授权范围 */
	private String scope;
	/** 允许的授权类型，逗号分隔 */
	private String grantTypes;
	/** 状态：pass/pedding/nopass/expired */
	private String status;
	/** 过期时间 */
	private Date expireTime;
	/** 第三方注册域名 */
	private String clientUri;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Holds the secret exactly as read from the row; nothing in this class transforms it.
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getGrantTypes() {
		return grantTypes;
	}

	public void setGrantTypes(String grantTypes) {
		this.grantTypes = grantTypes;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	/**
	 * The repository fills this from a SQL timestamp column, so it may be null when the column is
	 * empty.
	 */
	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public String getClientUri() {
		return clientUri;
	}

	public void setClientUri(String clientUri) {
		this.clientUri = clientUri;
	}
}
