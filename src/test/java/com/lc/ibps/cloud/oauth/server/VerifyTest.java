/*
 * Covers /token/verify/simple and /token/verify. The account comes back as data, with mobile and
 * email in variables, and unknown or expired tokens each give their own state code. With
 * needContext, the user context is either returned in variables or, under token.direct, written to
 * Redis instead, and gzip-compressed when direct-gzip is also on.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import cn.hutool.core.util.ZipUtil;

/**
 * 校验令牌：账号与联系方式、非法与过期令牌、上下文
 */
@SuppressWarnings("unchecked")
public class VerifyTest extends AbstractServiceTest {

	@Autowired
	private TokenConfig tokenConfig;

	@Test
	public void verify() throws Exception {
		String token = accessToken("admin", "123456");
		Map<String, Object> result = get("/token/verify/simple?access_token=" + token);
		assertEquals("admin", result.get("data"));
		Map<String, Object> variables = (Map<String, Object>) result.get("variables");
		assertEquals("13800000001", variables.get("mobile"));
		assertEquals("admin@ibps.local", variables.get("email"));
		// 未知令牌为非法；访问项已过期而 ":0" 标记还在为过期
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), get("/token/verify/simple?access_token=unknown").get("state"));
		RedisUtil.redisTemplate.delete(key("access.token", token));
		assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), get("/token/verify/simple?access_token=" + token).get("state"));
	}

	/** 上下文在 context 变量中；token.direct 时写入 redis 的 <用户>.<租户>.context（direct-gzip 时压缩） */
	@Test
	public void verifyWithContext() throws Exception {
		// One token is issued and reused for all three calls, so each call describes the same
		// admin session.
		String path = "/token/verify?needContext=true&access_token=" + accessToken("admin", "123456");
		Map<String, Object> context = (Map<String, Object>) ((Map<String, Object>) get(path).get("variables")).get("context");
		assertEquals("admin", ((Map<String, Object>) context.get("user")).get("account"));
		String account = "\"account\":\"admin\"";
		try {
			tokenConfig.setDirect(true);
			// With direct on, the context is left out of the response. The key admin..context is
			// expected instead; its empty middle segment is the tenant, which is blank for admin.
			assertNull(((Map<String, Object>) get(path).get("variables")).get("context"));
			assertTrue(((String) RedisUtil.redisTemplate.opsForValue().get("admin..context")).contains(account));
			tokenConfig.setDirectGzip(true);
			get(path);
			// With gzip also on, the stored value is a byte array, which must be unzipped as UTF-8
			// before the account text can be found.
			assertTrue(ZipUtil.unGzip((byte[]) RedisUtil.redisTemplate.opsForValue().get("admin..context"), "UTF-8").contains(account));
		} finally {
			// Both flags are reset in finally because TokenConfig is a shared bean.
			tokenConfig.setDirect(false);
			tokenConfig.setDirectGzip(false);
		}
	}
}
