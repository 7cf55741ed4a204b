/*
 * Tests client-side encryption. getClientEncrypt reports the settings a client needs to encrypt.
 * Once encryption is on, login and password-credentials token requests accept AES-encrypted values
 * and refuse plain ones. Turning it on touches a stored setting, the UserConfig bean flag and
 * TokenProvider's private encryptEnabled field.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.oauth.server.provider.TokenProvider;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

/**
 * 客户端加密策略：取得设置；开启后加密的密码、客户端 ID 和密钥可用，明文不可用
 */
@SuppressWarnings("unchecked")
public class ClientEncryptTest extends AbstractServiceTest {

	@Autowired
	private UserConfig userConfig;
	@Autowired
	private TokenProvider tokenProvider;

	@Test
	public void clientEncrypt() throws Exception {
		Map<String, Object> settings = (Map<String, Object>) get("/user/getClientEncrypt").get("data");
		assertEquals(false, settings.get("encrypt"));
		// These are the algorithm name and keys that encrypt() reads back from UserConfig.
		assertEquals("AES", settings.get("encryptName"));
		assertEquals("0123456789abcdef", settings.get("ivKey"));
		assertEquals("abcdef0123456789", settings.get("primaryKey"));

		// The stored setting drives what getClientEncrypt reports, and the bean flag and provider
		// field drive the login and token checks.
		setting("user.client-encrypt.encrypt", "true");
		userConfig.getClientEncrypt().setEncrypt(true);
		ReflectionTestUtils.setField(tokenProvider, "encryptEnabled", true);
		try {
			assertEquals(true, ((Map<String, Object>) get("/user/getClientEncrypt").get("data")).get("encrypt"));
			assertEquals(StateEnum.SUCCESS.getCode(), login("user1", encrypt("123456")).get("state"));
			// Once encryption is on, a plain password is refused as ILLEGAL_LOGIN.
			assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), login("user1", "123456").get("state"));

			// Client id, client secret and password are all sent encrypted.
			Map<String, Object> token = tokenRequest(encrypt("ibps-client"), encrypt("ibps-secret"), encrypt("123456"));
			assertEquals(StateEnum.SUCCESS.getCode(), token.get("state"));
			assertNotNull(((Map<String, Object>) token.get("data")).get("access_token"));
			// A plain client id and secret are refused as ILLEGAL_REQUEST, even with an encrypted
			// password.
			assertEquals(StateEnum.ILLEGAL_REQUEST.getCode(), tokenRequest("ibps-client", "ibps-secret", encrypt("123456")).get("state"));
		} finally {
			userConfig.getClientEncrypt().setEncrypt(false);
			ReflectionTestUtils.setField(tokenProvider, "encryptEnabled", false);
		}
	}

	private Map<String, Object> tokenRequest(String clientId, String clientSecret, String password) throws Exception {
		return post("/token/accessToken", mapper.createObjectNode().put("grant_type", "password_credentials")
				.put("client_id", clientId).put("client_secret", clientSecret).put("username", "user1").put("password", password));
	}

	/** 客户端按 getClientEncrypt 的设置加密：AES/CBC/PKCS5Padding，Base64 */
	private String encrypt(String text) {
		// Key and IV are the UTF-8 bytes of the configured strings. With a fixed IV, the same text
		// always encrypts to the same Base64 output.
		UserConfig.Encrypt settings = userConfig.getClientEncrypt();
		return new AES(Mode.CBC, Padding.PKCS5Padding, settings.getPrimaryKey().getBytes(StandardCharsets.UTF_8),
				settings.getIvKey().getBytes(StandardCharsets.UTF_8)).encryptBase64(text);
	}
}
