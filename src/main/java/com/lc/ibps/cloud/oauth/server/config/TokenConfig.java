/*
 * Binds the token.* properties that govern issued tokens: lifetimes, whether access tokens are
 * JWTs and how they are signed and wrapped, refresh behavior, direct-mode context storage, and
 * per-grant settings. The JWT fields line up with JwtUtil's parameters: jwtType selects the HMAC
 * variant, jwtEncryptName "AES" turns on encryption, jwtSecret is the signing key, and issuer and
 * audience fill the matching claims. The three Authorization blocks start as instances, so nested
 * properties bind onto existing objects.
 */
package com.lc.ibps.cloud.oauth.server.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 令牌配置（token.*）
 */
@Component
@ConfigurationProperties(prefix = "token")
public class TokenConfig {

	/** 登录状态码、授权码、校验码等临时数据有效期（秒） */
	private Long acexpires;
	/** 访问令牌有效期（秒） */
	private Long expires;
	/** 刷新令牌有效期（秒） */
	private Long remind;
	/** 是否使用 JWT 访问令牌 */
	private Boolean jwt;
	/** JWT 签名算法：HS256 / HS512 */
	private String jwtType;
	/** JWT 加密方式：none / AES */
	private String jwtEncryptName;
	/** JWT 签名密钥 */
	private String jwtSecret;
	/** JWT 时间校验允许误差（秒） */
	private Long jwtLeewaySeconds;
	/** JWT 签发者 */
	private String issuer;
	/** JWT 接收方 */
	private String audience;
	/** 令牌密钥（保留） */
	private String secret;
	/** 令牌响应中是否返回用户ID */
	private boolean responseUid;
	/** 刷新令牌时是否再次校验客户端（及用户）凭据 */
	private boolean refreshTokenValidComplex;
	/** 刷新时是否签发新的刷新令牌 */
	private boolean refreshCycle;
	/** 直连模式：上下文写入 redis */
	private boolean direct;
	/** 直连模式下是否压缩上下文 */
	private boolean directGzip;
	/** 直连模式上下文有效期（分钟） */
	private Long directMinutes;
	/** 授权码模式 */
	private Authorization authorizationCode = new Authorization();
	/** 密码模式 */
	private Authorization authorizationPassword = new Authorization();
	/** 客户端模式 */
	private Authorization authorizationClient = new Authorization();

	/**
	 * In seconds, like expires and remind; directMinutes alone is in minutes.
	 */
	public Long getAcexpires() {
		return acexpires;
	}

	public void setAcexpires(Long acexpires) {
		this.acexpires = acexpires;
	}

	/**
	 * Null when unset; JwtUtil.createToken reads a null expires as zero seconds, which gives exp
	 * equal to iat.
	 */
	public Long getExpires() {
		return expires;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	public Long getRemind() {
		return remind;
	}

	public void setRemind(Long remind) {
		this.remind = remind;
	}

	/**
	 * The raw getter can return null when the property is unset; isJwt is the null-safe form.
	 */
	public Boolean getJwt() {
		return jwt;
	}

	public void setJwt(Boolean jwt) {
		this.jwt = jwt;
	}

	/**
	 * Null and false both give false, so this is true only when token.jwt is explicitly true.
	 */
	public boolean isJwt() {
		return Boolean.TRUE.equals(jwt);
	}

	/**
	 * JwtUtil accepts only HS256 or HS512, in any case; any other value makes token creation
	 * throw.
	 */
	public String getJwtType() {
		return jwtType;
	}

	public void setJwtType(String jwtType) {
		this.jwtType = jwtType;
	}

	/**
	 * Only "AES", in any case, turns on encryption in JwtUtil; none or any other value leaves
	 * tokens unencrypted.
	 */
	public String getJwtEncryptName() {
		return jwtEncryptName;
	}

	public void setJwtEncryptName(String jwtEncryptName) {
		this.jwtEncryptName = jwtEncryptName;
	}

	public String getJwtSecret() {
		return jwtSecret;
	}

	public void setJwtSecret(String jwtSecret) {
		this.jwtSecret = jwtSecret;
	}

	/**
	 * JwtUtil.getJti takes a primitive long, so a null value passed straight through fails on
	 * unboxing with NullPointerException.
	 */
	public Long getJwtLeewaySeconds() {
		return jwtLeewaySeconds;
	}

	public void setJwtLeewaySeconds(Long jwtLeewaySeconds) {
		this.jwtLeewaySeconds = jwtLeewaySeconds;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * Like the other primitive booleans here, false when the property is absent.
	 */
	public boolean isResponseUid() {
		return responseUid;
	}

	public void setResponseUid(boolean responseUid) {
		this.responseUid = responseUid;
	}

	public boolean isRefreshTokenValidComplex() {
		return refreshTokenValidComplex;
	}

	public void setRefreshTokenValidComplex(boolean refreshTokenValidComplex) {
		this.refreshTokenValidComplex = refreshTokenValidComplex;
	}

	public boolean isRefreshCycle() {
		return refreshCycle;
	}

	public void setRefreshCycle(boolean refreshCycle) {
		this.refreshCycle = refreshCycle;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public boolean isDirectGzip() {
		return directGzip;
	}

	public void setDirectGzip(boolean directGzip) {
		this.directGzip = directGzip;
	}

	/**
	 * In minutes, unlike the second-based lifetimes; null when unset.
	 */
	public Long getDirectMinutes() {
		return directMinutes;
	}

	public void setDirectMinutes(Long directMinutes) {
		this.directMinutes = directMinutes;
	}

	/**
	 * Starts as a default instance, so code reading isEnable or isSingle gets defaults even when
	 * no authorization-code properties are set.
	 */
	public Authorization getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(Authorization authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public Authorization getAuthorizationPassword() {
		return authorizationPassword;
	}

	public void setAuthorizationPassword(Authorization authorizationPassword) {
		this.authorizationPassword = authorizationPassword;
	}

	public Authorization getAuthorizationClient() {
		return authorizationClient;
	}

	public void setAuthorizationClient(Authorization authorizationClient) {
		this.authorizationClient = authorizationClient;
	}

	/**
	 * 单个授权模式的配置
	 */
	public static class Authorization {

		/** 是否允许该授权模式 */
		private boolean enable = true;
		/** 单点登录：新登录清除该用户之前的令牌 */
		private boolean single;

		/**
		 * Defaults to true, so a grant type stays allowed unless its enable property is set to
		 * false.
		 */
		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		/**
		 * Defaults to false.
		 */
		public boolean isSingle() {
			return single;
		}

		public void setSingle(boolean single) {
			this.single = single;
		}
	}
}
