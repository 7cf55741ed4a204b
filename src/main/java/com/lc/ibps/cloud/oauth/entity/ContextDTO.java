/*
 * Immutable holder for the claims of one issued token; every field is set once in the constructor.
 * JwtUtil.createToken writes jti as the JWT id, grantType and clientId as claims, and the user's
 * account as subject.
 */
package com.lc.ibps.cloud.oauth.entity;

import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * JWT 令牌载荷
 */
public class ContextDTO {

	/** 令牌ID（redis key） */
	private final String jti;
	/** 授权类型 */
	private final String grantType;
	/** 客户端ID */
	private final String clientId;
	/** 用户，client_credentials 时为空 */
	private final PartyUserPo user;

	/**
	 * user may be null; JwtUtil then omits the subject claim.
	 */
	public ContextDTO(String jti, String grantType, String clientId, PartyUserPo user) {
		this.jti = jti;
		this.grantType = grantType;
		this.clientId = clientId;
		this.user = user;
	}

	public String getJti() {
		return jti;
	}

	public String getGrantType() {
		return grantType;
	}

	public String getClientId() {
		return clientId;
	}

	public PartyUserPo getUser() {
		return user;
	}
}
