/*
 * Checks /user/loginByWechat. A good code yields a login state whose Redis login.state entry names
 * the matched account. An employee-less user, a code that yields no UserId, and a failed
 * access_token fetch each give their own state code and message. A final key count confirms that
 * none of these failures stored a login state.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 企业微信登录：替身服务器的 code 换 UserId，按 WC_ACCOUNT_ 找到用户（种子 admin 的 admin-wc）
 */
public class WechatLoginTest extends AbstractServiceTest {

	@Autowired
	private ConfigurableEnvironment env;

	/**
	 * The body is built by string concatenation, so the code must not contain quotes.
	 */
	private Map<String, Object> loginByWechat(String code) throws Exception {
		// Accept 带字符集，应答按 UTF-8 读出（中文原因）
		return post("/user/loginByWechat", "{\"code\":\"" + code + "\"}");
	}

	@Test
	public void loginByWechat() throws Exception {
		Map<String, Object> result = loginByWechat("wc-admin");
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		// The data returned is the login-state key, and Redis maps it to the account.
		assertEquals("admin", RedisUtil.redisTemplateString.opsForValue().get(key("login.state", (String) result.get("data"))));
	}

	@Test
	public void loginByWechatUnknownUserOrWechatError() throws Exception {
		// 企业微信有此用户，但没有员工的 WC_ACCOUNT_ 与之对应
		assertEquals(StateEnum.ERROR_EMPLOYEE.getCode(), loginByWechat("wc-stranger").get("state"));
		// 企业微信不认识的 code：取不到 UserId
		Map<String, Object> result = loginByWechat("no-such-code");
		assertEquals(StateEnum.ILLEGAL_WECHAT_ERROT.getCode(), result.get("state"));
		assertEquals("获取userId失败", result.get("message"));
		// 获取 access_token 失败（corpsecret 为空，替身服务器拒绝）
		env.getPropertySources().addFirst(new MapPropertySource("wechat7", Collections.singletonMap("wechat.corpsecret", "")));
		try {
			result = loginByWechat("wc-admin");
		} finally {
			env.getPropertySources().remove("wechat7");
		}
		assertEquals(StateEnum.ILLEGAL_WECHAT_ERROT.getCode(), result.get("state"));
		assertEquals("获取access_token失败", result.get("message"));
		// Counting every login.state key checks that none of the three failures left a login state
		// behind.
		assertEquals(0, RedisUtil.redisTemplateString.keys(key("login.state", "*")).size());
	}
}
