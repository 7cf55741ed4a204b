/*
 * One row of a token listing: an access token and a refresh token, each with its remaining seconds
 * and expiry time, plus whether it belongs to a client or a user and that identity. Every field is
 * a plain value filled by whoever builds the row.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.util.Date;

/**
 * 令牌列表行
 */
public class TokenVo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** 访问令牌 */
	private String accessToken;
	/** 访问令牌剩余秒数 */
	private Long accessTokenTtlSeconds;
	/** 访问令牌过期时间 */
	private Date accessTokenTtlDate;
	/** 刷新令牌 */
	private String refreshToken;
	/** 刷新令牌剩余秒数 */
	private Long refreshTokenTtlSeconds;
	/** 刷新令牌过期时间 */
	private Date refreshTokenTtlDate;
	/** 身份类型（client/user） */
	private String identityType;
	/** 客户端ID或用户账号 */
	private String identity;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Seconds and date are separate fields, and setting one does not update the other. To stay
	 * consistent, both come from the same moment: for example, 3,600 seconds left when the row is
	 * built pairs with a date one hour later.
	 */
	public Long getAccessTokenTtlSeconds() {
		return accessTokenTtlSeconds;
	}

	public void setAccessTokenTtlSeconds(Long accessTokenTtlSeconds) {
		this.accessTokenTtlSeconds = accessTokenTtlSeconds;
	}

	public Date getAccessTokenTtlDate() {
		return accessTokenTtlDate;
	}

	public void setAccessTokenTtlDate(Date accessTokenTtlDate) {
		this.accessTokenTtlDate = accessTokenTtlDate;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/**
	 * Boxed Long, so it can be null when unset, unlike a primitive.
	 */
	public Long getRefreshTokenTtlSeconds() {
		return refreshTokenTtlSeconds;
	}

	public void setRefreshTokenTtlSeconds(Long refreshTokenTtlSeconds) {
		this.refreshTokenTtlSeconds = refreshTokenTtlSeconds;
	}

	public Date getRefreshTokenTtlDate() {
		return refreshTokenTtlDate;
	}

	public void setRefreshTokenTtlDate(Date refreshTokenTtlDate) {
		this.refreshTokenTtlDate = refreshTokenTtlDate;
	}

	/**
	 * Decides how identity reads: a client id when the type is client, an account when it is user.
	 */
	public String getIdentityType() {
		return identityType;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}
}
