/*
 * Exercises the authorization-code, access-token and token-verification endpoints over HTTP, and
 * checks the Redis entries each grant leaves behind. Every token request goes through grant, which
 * sends the ibps-client credentials and a terminal tag header. token and verify then unwrap the
 * response envelope. Tests that switch on JWT tokens or multi-terminal login change the shared
 * TokenConfig bean or a TokenProvider field, and they restore it in a finally block so later tests
 * run with the previous setting.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import com.auth0.jwt.JWT;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.oauth.server.provider.TokenProvider;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 授权码与访问令牌（密码模式即 passwordToken）：客户端校验、JWT、终端标识
 */
public class AccessTokenTest extends AbstractServiceTest {

	@Autowired
	private TokenConfig tokenConfig;
	@Autowired
	private TokenProvider tokenProvider;

	/**
	 * On success, data holds an authorization code, which the server stores as a Redis hash under
	 * the authorize.code key.
	 */
	private Map<String, Object> authorize(String loginState) throws Exception {
		return post("/authorize/authorize", mapper.createObjectNode().put("client_id", "ibps-client").put("login_state", loginState));
	}

	/** 以 ibps-client 申请令牌，pairs 为附加或覆盖的字段名、值，tag 为终端标识 */
	private Map<String, Object> grant(String tag, String grantType, String... pairs) throws Exception {
		ObjectNode body = mapper.createObjectNode().put("grant_type", grantType).put("client_id", "ibps-client").put("client_secret", "ibps-secret");
		// Reads pairs two at a time as name and value, and a trailing odd element is skipped
		// because i + 1 must stay in range. A pair whose name is already in the body overwrites
		// it, which is how the refused-client test replaces client_id and client_secret.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			body.put(pairs[i], pairs[i + 1]);
		}
		// Tests pass an empty tag when the terminal does not matter.
		return post("/token/accessToken", body, "X-Authorization-single-tag", tag);
	}

	@SuppressWarnings("unchecked")
	private String token(String tag, String grantType, String... pairs) throws Exception {
		// Only works on success: a refused request has no data map, so this chain throws
		// NullPointerException, and refusal checks call grant instead.
		return (String) ((Map<String, Object>) grant(tag, grantType, pairs).get("data")).get("access_token");
	}

	/** 校验成功为账号或客户端，否则为状态码 */
	private Object verify(String token) throws Exception {
		Map<String, Object> result = get("/token/verify/simple?access_token=" + token);
		// Returning data when present and state otherwise lets one assertEquals compare either an
		// account name, such as "admin" for a valid token, or a state code, such as ILLEGAL_TOKEN
		// for a tampered one.
		return result.get("data") != null ? result.get("data") : result.get("state");
	}

	@Test
	public void authorize() throws Exception {
		String loginState = (String) login("admin", "123456").get("data");
		String ackey = key("authorize.code", (String) authorize(loginState).get("data"));
		assertEquals("admin", RedisUtil.redisTemplate.opsForHash().get(ackey, "user.name"));
		// A second authorize with the same login state is refused, so each login state yields at
		// most one code.
		assertEquals(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), authorize(loginState).get("state"));
		assertEquals(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), authorize("unknown").get("state"));
	}

	@Test
	public void accessTokenByAuthorizationCode() throws Exception {
		String code = (String) authorize((String) login("admin", "123456").get("data")).get("data");
		String token = token("", "authorization_code", "authorize_code", code);
		assertEquals("admin", verify(token));
		assertTrue(RedisUtil.redisTemplate.hasKey(key("access.token", token)));
		// Exchanging the same code again is refused with the login-state code.
		assertEquals(StateEnum.ILLEGAL_LOGIN_STATE.getCode(), grant("", "authorization_code", "authorize_code", code).get("state"));
	}

	@Test
	public void accessTokenByClientCredentials() throws Exception {
		assertEquals("ibps-client", verify(token("", "client_credentials")));
	}

	/** 不传账号刷新：旧访问项与旧刷新令牌作废，新令牌有效 */
	@Test
	@SuppressWarnings("unchecked")
	public void accessTokenByRefreshToken() throws Exception {
		Map<String, Object> old = (Map<String, Object>) passwordToken("admin", "123456").get("data");
		String[] refresh = { "refresh_token", (String) old.get("refresh_token") };
		// The refresh request carries no username, yet the new token still verifies as the
		// original account.
		assertEquals("admin", verify(token("", "refresh_token", refresh)));
		// Refreshing deletes the old access token's Redis entry, and the next line shows the old
		// refresh token is rejected too.
		assertFalse(RedisUtil.redisTemplate.hasKey(key("access.token", (String) old.get("access_token"))));
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), grant("", "refresh_token", refresh).get("state"));
	}

	/** 客户端密钥错误、客户端过期、客户端没有该授权模式或作用域、未知授权模式 */
	@Test
	public void accessTokenRefusesBadClientOrGrantType() throws Exception {
		// All three rows share secret 's' and status 'pass', so only scope, grant types and expiry
		// differ between them.
		String insert = "INSERT INTO IBPS_AUTH_CLIENT (ID_, CLIENT_ID_, CLIENT_SECRET_, SCOPE_, GRANT_TYPES_, STATUS_, EXPIRE_TIME_) VALUES (?, ?, 's', ?, ?, 'pass', ?)";
		// Each case holds the expected state, the client id and the secret. The expected cause is
		// that state's text formatted with the grant type, e.g. the expiry text with
		// client_credentials filled in.
		Object[][] cases = { { StateEnum.ILLEGAL_KEY, "ibps-client", "wrong" }, { StateEnum.ILLEGAL_PERMISSION_EXPIRED, "t3-expired", "s" },
				{ StateEnum.ILLEGAL_PERMISSION_AUTHORIZATION_MODEL_NOT_SUPPORT, "t3-code", "s" } };
		try {
			// t3-expired expires in the past, t3-code only allows code, and t3-scope has scope api
			// but not sso.
			jdbcTemplate.update(insert, "t3-1", "t3-expired", "sso", "client_credentials", "2000-01-01");
			jdbcTemplate.update(insert, "t3-2", "t3-code", "sso", "code", "2099-01-01");
			jdbcTemplate.update(insert, "t3-3", "t3-scope", "api", "client_credentials", "2099-01-01");
			for (Object[] c : cases) {
				Object cause = grant("", "client_credentials", "client_id", (String) c[1], "client_secret", (String) c[2]).get("cause");
				assertEquals(String.format(((StateEnum) c[0]).getText(), "client_credentials"), cause);
			}
			// 客户端没有 sso 作用域
			Object cause = grant("", "client_credentials", "client_id", "t3-scope", "client_secret", "s").get("cause");
			assertEquals(String.format(StateEnum.ILLEGAL_PERMISSION_SCOPE_NOT_SUPPORT.getText(), "sso"), cause);
		} finally {
			// Runs even when an assertion fails, so later tests see only the seeded clients.
			jdbcTemplate.update("DELETE FROM IBPS_AUTH_CLIENT WHERE ID_ IN ('t3-1', 't3-2', 't3-3')");
		}
		// An unknown grant type is refused by state alone and does not depend on the inserted
		// rows.
		assertEquals(StateEnum.ILLEGAL_GRANT_TYPE.getCode(), grant("", "implicit").get("state"));
	}

	/** token.jwt：签名 JWT，redis 以 jti 为键，校验接受它、拒绝改动过的 */
	@Test
	public void accessTokenAsJwt() throws Exception {
		// Saved as a Boolean so the previous value, even null, is put back unchanged.
		Boolean jwt = tokenConfig.getJwt();
		try {
			tokenConfig.setJwt(true);
			String token = accessToken("admin", "123456");
			// In JWT mode the Redis entry is keyed by the token's jti claim rather than by the
			// whole token string.
			assertTrue(RedisUtil.redisTemplate.hasKey(key("access.token", JWT.decode(token).getId())));
			assertEquals("admin", verify(token));
			// Cutting the last two characters damages the signature, so verification reports
			// ILLEGAL_TOKEN.
			assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), verify(token.substring(0, token.length() - 2)));
		} finally {
			tokenConfig.setJwt(jwt);
		}
	}

	/** login.multiTerminal.enable：另一终端登录清理旧令牌，同一终端保留；未知标识被拒绝 */
	@Test
	public void singleTagFromAnotherTerminalClearsOlderTokens() throws Exception {
		// Set by reflection because the flag is a private field; it is reset to false in finally.
		ReflectionTestUtils.setField(tokenProvider, "multiTerminalLoginEnable", true);
		try {
			String[] user = { "username", "user1", "password", "123456" };
			String pc1 = token("pc", "password_credentials", user);
			// A second token on the same terminal leaves the first valid, as the next check of pc1
			// shows.
			String pc2 = token("pc", "password_credentials", user);
			assertEquals("user1", verify(pc1));
			String app = token("app", "password_credentials", user);
			// Logging in from the app terminal expires both older pc tokens with EXPIRED_TOKEN,
			// while the new app token stays valid.
			assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), verify(pc1));
			assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), verify(pc2));
			assertEquals("user1", verify(app));
			// watch is not an accepted terminal tag, whatever the grant type.
			assertEquals(StateEnum.ILLEGAL_SINGLE_TAG_TYPE.getCode(), grant("watch", "client_credentials").get("state"));
		} finally {
			ReflectionTestUtils.setField(tokenProvider, "multiTerminalLoginEnable", false);
		}
	}
}
