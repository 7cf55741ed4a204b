/*
 * Exercises the admin token endpoints: /token/query pages the stored refresh tokens with the
 * identity, paired access token and remaining lifetimes, and /token/remove deletes tokens by type.
 * Each test gets its tokens from the base-class login helpers, then checks the outcome through
 * /token/verify/simple and Redis. The JWT case switches the shared TokenConfig bean and resets it
 * in a finally block, so other tests still see non-JWT tokens.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.auth0.jwt.JWT;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 令牌列表（刷新令牌分页，含身份与剩余时间）与按类型删除令牌
 */
@SuppressWarnings("unchecked")
public class TokenListTest extends AbstractServiceTest {

	@Autowired
	private TokenConfig tokenConfig;

	private Map<String, Object> remove(String own, String type, Object token) throws Exception {
		// The JSON body is built by string concatenation, so the token goes in as its toString().
		// The own value is sent as the caller's access-token header, which decides who is making
		// the call.
		return post("/token/remove", "{\"type\":\"" + type + "\",\"tokens\":[\"" + token + "\"]}", "X-Authorization-access-token", own);
	}

	private Object verify(Object token) throws Exception {
		// Only the state code is kept, so callers compare it with StateEnum codes.
		return get("/token/verify/simple?access_token=" + token).get("state");
	}

	@Test
	public void query() throws Exception {
		Map<String, Object> user = (Map<String, Object>) passwordToken("user1", "123456").get("data");
		String admin = accessToken("admin", "123456");
		// The assertions expect these two logins, user1's and admin's, to be the only stored
		// refresh tokens. With limit 1 the page therefore holds one row while totalCount reports
		// 2.
		Map<String, Object> page = (Map<String, Object>) post("/token/query", "{\"requestPage\":{\"pageNo\":1,\"limit\":1}}", "X-Authorization-access-token", admin).get("data");
		assertEquals(1, ((List<?>) page.get("dataResult")).size());
		assertEquals(2, ((Map<String, Object>) page.get("pageResult")).get("totalCount"));
		page = (Map<String, Object>) post("/token/query", "{}", "X-Authorization-access-token", admin).get("data");
		// The empty body carries no page limit. user1's row is picked out by its refresh token, so
		// the test does not depend on row order.
		Map<String, Object> row = ((List<Map<String, Object>>) page.get("dataResult")).stream()
				.filter(r -> user.get("refresh_token").equals(r.get("refreshToken"))).findFirst().get();
		assertEquals("user:user1", row.get("identityType") + ":" + row.get("identity"));
		assertEquals(user.get("access_token"), row.get("accessToken"));
		// The refresh token must have more than 7200 seconds left, while the access token only has
		// to be unexpired.
		assertTrue((Integer) row.get("accessTokenTtlSeconds") > 0 && (Integer) row.get("refreshTokenTtlSeconds") > 7200);
		// 非管理员不能查看
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_NOT_ADMIN.getText(), post("/token/query", "{}", "X-Authorization-access-token", (String) user.get("access_token")).get("cause"));
	}

	@Test
	public void remove() throws Exception {
		Map<String, Object> own = (Map<String, Object>) passwordToken("admin", "123456").get("data");
		String ownToken = (String) own.get("access_token");
		String token = accessToken("user1", "123456");
		// 非管理员不能删除
		assertEquals(StateEnum.ERROR_SYSTEM_AUTH.getCode(), remove(token, "token", ownToken).get("state"));
		assertEquals(StateEnum.SUCCESS.getCode(), remove(ownToken, "token", token).get("state"));
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), verify(token));
		Map<String, Object> other = (Map<String, Object>) passwordToken("user1", "123456").get("data");
		// Removing by refresh token also invalidates the access token issued with it and deletes
		// its refresh.token key in Redis.
		assertEquals(StateEnum.SUCCESS.getCode(), remove(ownToken, "refresh", other.get("refresh_token")).get("state"));
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), verify(other.get("access_token")));
		assertFalse(RedisUtil.redisTemplate.hasKey(key("refresh.token", (String) other.get("refresh_token"))));
		// 不能删除自己的访问令牌或刷新令牌
		assertEquals(StateEnum.ERROR_SYSTEM_AUTH.getCode(), remove(ownToken, "token", ownToken).get("state"));
		assertEquals(StateEnum.ERROR_SYSTEM_AUTH.getCode(), remove(ownToken, "refresh", own.get("refresh_token")).get("state"));
		// After both refused self-removals, admin's own token still verifies.
		assertEquals(StateEnum.SUCCESS.getCode(), verify(ownToken));
	}

	/** token.jwt：自己的令牌以 jti 传入同样不能删除 */
	@Test
	public void removeRefusesOwnJwt() throws Exception {
		tokenConfig.setJwt(true);
		try {
			String own = accessToken("admin", "123456");
			// With JWT on, the token's jti is passed instead of the whole token, so self-removal
			// must be refused by id as well.
			assertEquals(StateEnum.ERROR_SYSTEM_AUTH.getCode(), remove(own, "token", JWT.decode(own).getId()).get("state"));
			assertEquals(StateEnum.SUCCESS.getCode(), verify(own));
		} finally {
			tokenConfig.setJwt(false);
		}
	}
}
