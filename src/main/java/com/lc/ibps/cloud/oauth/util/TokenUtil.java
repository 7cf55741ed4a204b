package com.lc.ibps.cloud.oauth.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.cloud.oauth.jwt.JwtUtil;

/**
 * 令牌 redis key 工具：开启 JWT 时令牌在 redis 中以 jti 保存，否则以令牌本身保存
 */
public class TokenUtil {

	private static final Logger logger = LoggerFactory.getLogger(TokenUtil.class);

	/**
	 * 新令牌的 redis key 部分：JWT 时为 jti，否则为令牌本身
	 */
	public static String createTokenRedisKeyPrefix(Boolean jwt, String accessToken, String jti) {
		return Boolean.TRUE.equals(jwt) ? jti : accessToken;
	}

	/**
	 * 如果配置为 JWT，则校验传入的 JWT 并返回其 jti（即非 JWT 的 redis key）；
	 * 校验失败时原样返回，调用方据此查不到令牌而返回"非法令牌"。
	 * encryptName、publicKey、secret 为调用方签名保留，签名密钥与 createToken 一致使用 jwtSecret。
	 */
	public static String createTokenRedisKeyPrefix(String jwtType, String jwtEncryptName, Boolean jwt, String jwtSecret,
			String encryptName, String ivKey, String primaryKey, String publicKey, String accessToken,
			Long jwtLeewaySeconds, String issuer, String secret) {
		if (!Boolean.TRUE.equals(jwt) || accessToken == null) {
			return accessToken;
		}
		try {
			String jti = JwtUtil.getJti(jwtType, jwtEncryptName, jwtSecret, ivKey, primaryKey, issuer,
					jwtLeewaySeconds == null ? 0L : jwtLeewaySeconds, accessToken);
			return jti == null ? accessToken : jti;
		} catch (RuntimeException e) {
			logger.warn("jwt verify failed: {}", e.getMessage());
			return accessToken;
		}
	}
}
