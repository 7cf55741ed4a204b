/*
 * Checks /user/getUserInfo, which takes an access token from the authorization-code grant plus the
 * check code returned in the token response's variables. authorizationCodeToken() runs the whole
 * flow (login, then /authorize/authorize, then /token/accessToken) and hands back both values. The
 * tests compare the returned profile, repeat the call with JWT tokens on, and send a wrong code.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;

/**
 * 第三方平台获取用户信息：授权码模式的访问令牌及其 check.code（令牌应答的 code 变量）
 */
public class UserInfoTest extends AbstractServiceTest {

	@Autowired
	private TokenConfig tokenConfig;

	@Test
	public void getUserInfo() throws Exception {
		// token[0] is the access token and token[1] the check code.
		String[] token = authorizationCodeToken();
		// Accept 带字符集，应答按 UTF-8 读出（中文原因）
		Map<String, Object> result = get("/user/getUserInfo?code=" + token[1], "X-Authorization-access-token", token[0]);
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		Map<String, Object> expected = new HashMap<>();
		expected.put("account", "admin");
		expected.put("mobile", "13800000001");
		expected.put("email", "admin@ibps.local");
		expected.put("name", "系统管理员");
		expected.put("gender", "male");
		// tenantId must be present with a null value, because Map equality treats a key mapped to
		// null as different from a missing key.
		expected.put("tenantId", null);
		assertEquals(expected, result.get("data"));
	}

	/** token.jwt：以 JWT 取用户信息 */
	@Test
	@SuppressWarnings("unchecked")
	public void getUserInfoWithJwt() throws Exception {
		// The shared TokenConfig bean is switched here and reset in finally, so other tests keep
		// non-JWT tokens.
		tokenConfig.setJwt(true);
		try {
			String[] token = authorizationCodeToken();
			Map<String, Object> result = get("/user/getUserInfo?code=" + token[1], "X-Authorization-access-token", token[0]);
			assertEquals("admin", ((Map<String, Object>) result.get("data")).get("account"));
		} finally {
			tokenConfig.setJwt(false);
		}
	}

	@Test
	public void getUserInfoWithWrongCode() throws Exception {
		String accessToken = authorizationCodeToken()[0];
		// 提供者直接抛出 BaseException（没有转成 APIResult）
		Exception e = assertThrows(Exception.class, () -> get("/user/getUserInfo?code=wrong", "X-Authorization-access-token", accessToken));
		// A wrong code produces no state in a response body. The call throws instead, the
		// BaseException is the cause of what the helper throws, and its state carries the
		// parameter-error code.
		assertEquals(StateEnum.ILLEGAL_AUTH_AUTHORIZATION_PARAMETER_ERROR.getCode(), ((BaseException) e.getCause()).getState());
	}

	/** 登录 → 授权码 → 授权码模式换令牌，返回访问令牌与其 check.code */
	@SuppressWarnings("unchecked")
	private String[] authorizationCodeToken() throws Exception {
		// The login state string returned here is what the authorize call takes to identify the
		// logged-in user.
		String loginState = (String) login("admin", "123456").get("data");
		String code = (String) post("/authorize/authorize", mapper.createObjectNode().put("client_id", "ibps-client")
				.put("login_state", loginState).put("state", "s1")).get("data");
		Map<String, Object> token = post("/token/accessToken", mapper.createObjectNode().put("grant_type", "authorization_code")
				.put("client_id", "ibps-client").put("client_secret", "ibps-secret").put("authorize_code", code));
		assertEquals(StateEnum.SUCCESS.getCode(), token.get("state"));
		// The access token is read from data, while the check code is the code entry of variables,
		// so both parts of the response are needed.
		return new String[] { (String) ((Map<String, Object>) token.get("data")).get("access_token"),
				(String) ((Map<String, Object>) token.get("variables")).get("code") };
	}
}
