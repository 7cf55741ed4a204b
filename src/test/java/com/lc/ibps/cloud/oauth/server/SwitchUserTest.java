/*
 * Tests switching from admin to another user and back, through /token/switchUser and
 * /token/exitSwitchUser. call posts a password_credentials request with the client id and secret,
 * the current access token and the target username. token keeps only the data, and verify returns
 * the account that /token/verify/simple reports for a token. @RecordApplicationEvents lets
 * switchUser read the SwitchUserEvent that was published.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.oauth.server.event.SwitchUserEvent;
import com.lc.ibps.cloud.oauth.server.event.SwitchUserModel;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 切换用户与退出切换；非管理员、二次切换被拒绝
 */
@RecordApplicationEvents
@SuppressWarnings("unchecked")
public class SwitchUserTest extends AbstractServiceTest {

	@Autowired
	private ApplicationEvents events;
	@Autowired
	private TokenConfig tokenConfig;

	private Map<String, Object> call(String path, Object token, String username) throws Exception {
		return post("/token/" + path, mapper.createObjectNode().put("grant_type", "password_credentials").put("client_id", "ibps-client")
				.put("client_secret", "ibps-secret").put("access_token", (String) token).put("username", username));
	}

	private Map<String, Object> token(String path, Object token, String username) throws Exception {
		return (Map<String, Object>) call(path, token, username).get("data");
	}

	private Object verify(Map<String, Object> token) throws Exception {
		return get("/token/verify/simple?access_token=" + token.get("access_token")).get("data");
	}

	@Test
	public void switchUser() throws Exception {
		String admin = accessToken("admin", "123456");
		Map<String, Object> switched = token("switchUser", admin, "user1");
		assertEquals("user1", verify(switched));
		// The switched token carries admin's refresh token, read from the refresh.token field of
		// the access.token hash.
		assertEquals(RedisUtil.redisTemplate.opsForHash().get(key("access.token", admin), "refresh.token"), switched.get("primary_refresh_token"));
		// The event source holds both the account that switched and the target account.
		SwitchUserModel model = (SwitchUserModel) events.stream(SwitchUserEvent.class).findFirst().get().getSource();
		assertEquals("admin>user1", model.getPrimaryAccount() + ">" + model.getTargetUsername());
	}

	@Test
	public void exitSwitchUser() throws Exception {
		Map<String, Object> switched = token("switchUser", accessToken("admin", "123456"), "user1");
		// Exiting needs no username; the returned token belongs to admin again.
		assertEquals("admin", verify(token("exitSwitchUser", switched.get("access_token"), null)));
	}

	/** token.jwt：以 JWT 切换与退出 */
	@Test
	public void switchUserWithJwt() throws Exception {
		// The jwt flag sits on a shared bean, so it is reset in finally.
		tokenConfig.setJwt(true);
		try {
			Map<String, Object> switched = token("switchUser", accessToken("admin", "123456"), "user1");
			assertEquals("user1", verify(switched));
			assertEquals("admin", verify(token("exitSwitchUser", switched.get("access_token"), null)));
		} finally {
			tokenConfig.setJwt(false);
		}
	}

	@Test
	public void switchUserRefusedForNonAdminAndTwice() throws Exception {
		// Admin switching to itself gives an already switched token, used to test a second switch.
		Object twice = token("switchUser", accessToken("admin", "123456"), "admin").get("access_token");
		Object[][] cases = { { accessToken("user1", "123456"), StateEnum.ILLEGAL_ACCOUNT_SWITCHING_NOT_ADMIN }, { twice, StateEnum.ILLEGAL_ACCOUNT_SWITCHING_CANNOT_STATE } };
		for (Object[] c : cases) {
			// Refusals are told apart by the cause text, compared with the enum's text.
			String cause = (String) call("switchUser", c[0], "user1").get("cause");
			assertEquals(((StateEnum) c[1]).getText(), cause);
		}
	}
}
