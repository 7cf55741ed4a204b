/*
 * Tests third-party single sign-on in two steps. apply3rd issues a check code for a client whose
 * redirect URI and Referer match, stored as a Redis hash under check.code. loginStateApply3rd then
 * trades that check code plus user credentials for a login state, stored under login.state with
 * the account name as value. Refusals are checked by state and cause, by the absence of Redis
 * keys, and by loginError rows in the common log. The client.login-state.open setting decides
 * whether a successful login consumes the check code.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 第三方单点：申请校验码（apply3rd），凭校验码与用户凭证申请登录状态码（loginStateApply3rd）
 */
public class Apply3rdTest extends AbstractServiceTest {

	/**
	 * The redirect URI is a bare host, and the Referer is the same host as a full URL; apply3rd
	 * accepts this pair.
	 */
	private static final String URI = "client.ibps.local";
	private static final String REFERER = "http://client.ibps.local/";

	@Test
	public void apply3rd() throws Exception {
		Map<String, Object> result = apply3rd("ibps-client", URI, REFERER);
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		String cckey = key("check.code", (String) result.get("data"));
		assertEquals("ibps-client", RedisUtil.redisTemplate.opsForHash().get(cckey, "client.id"));
		assertEquals(URI, RedisUtil.redisTemplate.opsForHash().get(cckey, "redirect_uri"));
	}

	@Test
	public void apply3rdRefused() throws Exception {
		// The Referer host differs here, the redirect URI differs on the next line, and the client
		// is unknown on the one after. All three share the ILLEGAL_CLIENT_ID_SECRET state and
		// differ only in cause.
		assertRefused(StateEnum.ILLEGAL_AUTH_REDIRECT_URI, apply3rd("ibps-client", URI, "http://other.ibps.local/"));
		assertRefused(StateEnum.ILLEGAL_AUTH_REDIRECT_URI, apply3rd("ibps-client", "other.ibps.local", REFERER));
		assertRefused(StateEnum.ILLEGAL_AUTH_PLATFORM_NULL, apply3rd("no-such-client", URI, REFERER));
		// 客户端地址为 IP 时，即使地址一致也拒绝
		jdbcTemplate.update("INSERT INTO IBPS_AUTH_CLIENT (ID_, CLIENT_ID_, CLIENT_URI_) VALUES ('apply3rd7', 'ip-client7', '127.0.0.1')");
		try {
			assertRefused(StateEnum.ILLEGAL_AUTH_REDIRECT_URI, apply3rd("ip-client7", "127.0.0.1", "http://127.0.0.1/"));
		} finally {
			jdbcTemplate.update("DELETE FROM IBPS_AUTH_CLIENT WHERE ID_ = 'apply3rd7'");
		}
		// None of the refused requests stored a check code.
		assertEquals(0, RedisUtil.redisTemplate.keys(key("check.code", "*")).size());
	}

	@Test
	public void loginStateApply3rd() throws Exception {
		String checkCode = checkCode();
		Map<String, Object> result = loginStateApply3rd(checkCode, "ibps-client", URI, "code");
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		// The login state maps to the account name in the string template.
		assertEquals("admin", RedisUtil.redisTemplateString.opsForValue().get(key("login.state", (String) result.get("data"))));
		// client.login-state.open 关闭：登录不消费校验码
		assertTrue(RedisUtil.redisTemplate.hasKey(key("check.code", checkCode)));
	}

	@Test
	public void loginStateApply3rdWithLoginStateOpen() throws Exception {
		String checkCode = checkCode();
		setting("client.login-state.open", "true");
		assertEquals(StateEnum.SUCCESS.getCode(), loginStateApply3rd(checkCode, "ibps-client", URI, "code").get("state"));
		assertFalse(RedisUtil.redisTemplate.hasKey(key("check.code", checkCode)));
		// The first successful use consumed the code, so reusing it is a check-code error.
		assertEquals(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode(), loginStateApply3rd(checkCode, "ibps-client", URI, "code").get("state"));
	}

	@Test
	public void loginStateApply3rdRefused() throws Exception {
		String checkCode = checkCode();
		// The code stays valid through these calls because each one fails on its own bad
		// parameter: check code, redirect URI, client id, then response type token.
		assertEquals(StateEnum.ILLEGAL_AUTH_CHECK_CODE_ERROR.getCode(), loginStateApply3rd("wrong", "ibps-client", URI, "code").get("state"));
		assertEquals(StateEnum.ILLEGAL_AUTH_CHECK_CODE_PARAMETER_ERROR.getCode(), loginStateApply3rd(checkCode, "ibps-client", "other.ibps.local", "code").get("state"));
		assertEquals(StateEnum.ILLEGAL_CLIENT_ID_SECRET_NO_MATCH.getCode(), loginStateApply3rd(checkCode, "other-client", URI, "code").get("state"));
		assertEquals(StateEnum.ILLEGAL_TOKEN_TYPE_NOT_SUPPORT.getCode(), loginStateApply3rd(checkCode, "ibps-client", URI, "token").get("state"));
		// Each of the four refused logins writes one loginError row for admin.
		assertEquals(4, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM IBPS_COMMON_LOG WHERE TYPE_ = 'loginError' AND CREATOR_ = 'admin'", Integer.class));
		assertEquals(0, RedisUtil.redisTemplateString.keys(key("login.state", "*")).size());
	}

	/**
	 * Parameters are appended to the query string as given, without URL encoding.
	 */
	private Map<String, Object> apply3rd(String clientId, String redirectUri, String referer) throws Exception {
		// Accept 带字符集，应答按 UTF-8 读出（中文原因）
		return get("/authorize/apply3rd?client_id=" + clientId + "&redirect_uri=" + redirectUri, "Referer", referer);
	}

	private String checkCode() throws Exception {
		return (String) apply3rd("ibps-client", URI, REFERER).get("data");
	}

	private Map<String, Object> loginStateApply3rd(String checkCode, String clientId, String redirectUri, String responseType) throws Exception {
		// User credentials are nested under loginVo, beside the client fields.
		return post("/authorize/loginStateApply3rd", mapper.createObjectNode().put("client_id", clientId).put("response_type", responseType)
				.put("check_code", checkCode).put("redirect_uri", redirectUri)
				.set("loginVo", mapper.createObjectNode().put("username", "admin").put("password", "123456")));
	}

	/**
	 * The cause is compared with the state's raw text, with no format arguments.
	 */
	private void assertRefused(StateEnum cause, Map<String, Object> result) {
		assertEquals(StateEnum.ILLEGAL_CLIENT_ID_SECRET.getCode(), result.get("state"));
		assertEquals(cause.getText(), result.get("cause"));
	}
}
