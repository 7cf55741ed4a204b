/*
 * Creates and checks HMAC-signed access tokens, optionally wrapped in AES. createToken builds the
 * claims from a ContextDTO, signs them, then encrypts the signed text when asked. getJti runs the
 * same steps in reverse: it decrypts first, then verifies signature and issuer to return the token
 * id. Both sides must use the same jwtType, jwtSecret, encryption name and keys, or verification
 * fails. The class keeps no state.
 */
package com.lc.ibps.cloud.oauth.jwt;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.lc.ibps.cloud.oauth.entity.ContextDTO;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

/**
 * JWT 访问令牌工具（com.auth0 java-jwt，HMAC 签名）。
 * <p>
 * 签名密钥为 jwtSecret，算法由 jwtType 决定（HS256 / HS512）。
 * jwtEncryptName 为 "AES" 时，签名后的令牌再用客户端加密配置（primaryKey、ivKey，AES/CBC/PKCS5Padding）加密为十六进制串；
 * 其他值（如 none）不加密。encryptName、publicKey、secret 参数为调用方签名保留，不参与计算。
 */
public class JwtUtil {

	private static final String AES_NAME = "AES";

	/**
	 * 创建 JWT 令牌：iss、aud、jti、iat、exp（当前时间 + expires 秒）、grant_type、client_id，有用户时 sub 为账号
	 */
	public static String createToken(String jwtType, String jwtEncryptName, String jwtSecret, String encryptName,
			String ivKey, String primaryKey, String publicKey, String issuer, String audience, String secret,
			Long expires, ContextDTO context) {
		// One timestamp feeds both iat and exp, so exp minus iat equals the expires value exactly.
		long now = System.currentTimeMillis();
		JWTCreator.Builder builder = JWT.create()
				.withIssuer(issuer)
				.withAudience(audience)
				.withJWTId(context.getJti())
				.withIssuedAt(new Date(now))
				.withExpiresAt(new Date(now + (expires == null ? 0L : expires) * 1000L))
				.withClaim("grant_type", context.getGrantType())
				.withClaim("client_id", context.getClientId());
		// Tokens without a user, such as client_credentials ones, carry no subject.
		if (context.getUser() != null) {
			builder.withSubject(context.getUser().getAccount());
		}
		// algorithm throws IllegalArgumentException for types other than HS256 or HS512, before
		// any encryption is tried.
		String token = builder.sign(algorithm(jwtType, jwtSecret));
		// Encryption wraps the whole signed token, so the result is hex text rather than a dotted
		// JWT, and getJti must decrypt it before verifying.
		if (AES_NAME.equalsIgnoreCase(jwtEncryptName)) {
			token = aes(ivKey, primaryKey).encryptHex(token);
		}
		return token;
	}

	/**
	 * 校验令牌（签名、签发者、有效期，允许 leewaySeconds 秒误差），返回其 jti；
	 * 签名有效但已过期的令牌也返回 jti，以便调用方按 redis 中的过期标记答复"令牌过期"；
	 * 其他校验失败抛出 JWTVerificationException 等运行时异常
	 */
	public static String getJti(String jwtType, String jwtEncryptName, String jwtSecret, String ivKey, String primaryKey,
			String issuer, long leewaySeconds, String token) {
		// Decryption runs outside the try, so a wrong key or altered text fails with hutool's
		// runtime exception rather than a verification exception.
		if (AES_NAME.equalsIgnoreCase(jwtEncryptName)) {
			token = aes(ivKey, primaryKey).decryptStr(token, StandardCharsets.UTF_8);
		}
		try {
			// acceptLeeway widens the time checks; for example, a leeway of 60 accepts a token up
			// to one minute past exp.
			return JWT.require(algorithm(jwtType, jwtSecret))
					.withIssuer(issuer)
					.acceptLeeway(leewaySeconds)
					.build()
					.verify(token)
					.getId();
		} catch (TokenExpiredException e) {
			// java-jwt 先校验签名再校验时间，此处签名已通过
			return JWT.decode(token).getId();
		}
	}

	/**
	 * Matching ignores case, so "hs256" works; null or any other value throws.
	 */
	private static Algorithm algorithm(String jwtType, String jwtSecret) {
		if ("HS512".equalsIgnoreCase(jwtType)) {
			return Algorithm.HMAC512(jwtSecret);
		}
		if ("HS256".equalsIgnoreCase(jwtType)) {
			return Algorithm.HMAC256(jwtSecret);
		}
		throw new IllegalArgumentException("Unsupported jwt type: " + jwtType);
	}

	/**
	 * Builds a new cipher on each call. For AES-CBC, primaryKey must encode to 16, 24 or 32 bytes
	 * and ivKey to 16 bytes; a null key throws NullPointerException.
	 */
	private static AES aes(String ivKey, String primaryKey) {
		return new AES(Mode.CBC, Padding.PKCS5Padding, primaryKey.getBytes(StandardCharsets.UTF_8), ivKey.getBytes(StandardCharsets.UTF_8));
	}
}
