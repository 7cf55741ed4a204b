package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 登录：种子管理员登录得到登录状态码，错误密码得到密码错误状态
 */
public class LoginTest extends AbstractServiceTest {

	@Test
	public void login() throws Exception {
		Map<String, Object> result = login("admin", "123456");
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		assertEquals("admin", RedisUtil.redisTemplateString.opsForValue().get(key("login.state", (String) result.get("data"))));
	}

	@Test
	public void loginWithWrongPassword() throws Exception {
		Map<String, Object> result = login("admin", "wrong-password");
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), result.get("state"));
		assertEquals(1, RedisUtil.redisTemplateInteger.opsForValue().get(key("login.retry", "admin")));
	}
}
