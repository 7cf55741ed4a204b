/*
 * Mutable, serializable token response whose fields are filled through setters, with no checks or
 * defaults. Because the accessors keep underscore names, Jackson writes keys such as access_token
 * and expires_in.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 令牌响应对象
 */
public class TokenEntity implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 访问令牌 */
	private String access_token;
	/** 刷新令牌 */
	private String refresh_token;
	/** 切换用户前的原刷新令牌 */
	private String primary_refresh_token;
	/** 访问令牌有效期（秒） */
	private Long expires_in;
	/** 刷新令牌有效期（秒） */
	private Long remind_in;
	/** 用户ID */
	private String uid;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getPrimary_refresh_token() {
		return primary_refresh_token;
	}

	public void setPrimary_refresh_token(String primary_refresh_token) {
		this.primary_refresh_token = primary_refresh_token;
	}

	/**
	 * The lifetime is a Long rather than a long, so one that was never set stays null instead of
	 * becoming 0.
	 */
	public Long getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(Long expires_in) {
		this.expires_in = expires_in;
	}

	public Long getRemind_in() {
		return remind_in;
	}

	public void setRemind_in(Long remind_in) {
		this.remind_in = remind_in;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
