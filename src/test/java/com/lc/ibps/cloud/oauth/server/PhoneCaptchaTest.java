/*
 * Tests sending an SMS code through /user/phoneCaptcha and logging in with it as MOBILE. The code
 * is checked both in Redis under register_mobile and in the last message of STAND_IN. sendCode
 * returns the code for the login tests, and phoneLogin posts it with the mobile as username.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 手机验证码：经阿里云 SDK 发到替身服务器的短信，以及用它按手机号登录
 */
public class PhoneCaptchaTest extends AbstractServiceTest {

	private static final String MOBILE = "13800000002";

	@Autowired
	private UserConfig userConfig;

	@Test
	public void phoneCaptcha() throws Exception {
		assertEquals(StateEnum.SUCCESS.getCode(), get("/user/phoneCaptcha?phone=" + MOBILE).get("state"));
		String key = key("register_mobile", MOBILE);
		String code = RedisUtil.redisTemplateString.opsForValue().get(key);
		assertTrue(code.matches("\\d{6}"));
		long ttl = RedisUtil.redisTemplateString.getExpire(key);
		// The code must expire, within 300 seconds.
		assertTrue(ttl > 0 && ttl <= 300);
		String[] message = STAND_IN.messages.get(STAND_IN.messages.size() - 1);
		assertEquals(MOBILE, message[0]);
		assertTrue(message[1].contains(code));
	}

	@Test
	public void loginWithPhoneCaptcha() throws Exception {
		String code = sendCode();
		// 手机验证码代替图片验证码
		userConfig.getCaptcha().setEnabled(true);
		Map<String, Object> result;
		try {
			result = phoneLogin(code);
		} finally {
			userConfig.getCaptcha().setEnabled(false);
		}
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		assertEquals(MOBILE, RedisUtil.redisTemplateString.opsForValue().get(key("login.state", (String) result.get("data"))));
		// 验证码只能用一次
		assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), phoneLogin(code).get("state"));
	}

	@Test
	public void loginWithWrongOrExpiredPhoneCaptcha() throws Exception {
		String code = sendCode();
		// Picks a six-digit value sure to differ from the real code.
		Map<String, Object> wrong = phoneLogin("000000".equals(code) ? "111111" : "000000");
		assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), wrong.get("state"));
		assertNull(wrong.get("data"));

		setting("sms.aliyun.code-timeout", 1);
		code = sendCode();
		// Sleeping 1500 ms outlasts the code-timeout of 1 set just above, so the fresh code has
		// expired.
		Thread.sleep(1500);
		assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), phoneLogin(code).get("state"));
	}

	/** 请求短信验证码，从替身服务器收到的短信里读出验证码 */
	private String sendCode() throws Exception {
		get("/user/phoneCaptcha?phone=" + MOBILE);
		// Reads the six digits after "code": from the newest message body.
		Matcher m = Pattern.compile("\"code\":\"(\\d{6})\"").matcher(STAND_IN.messages.get(STAND_IN.messages.size() - 1)[1]);
		assertTrue(m.find());
		return m.group(1);
	}

	private Map<String, Object> phoneLogin(String code) throws Exception {
		return post("/user/login", mapper.createObjectNode().put("username", MOBILE).put("phoneCaptcha", code));
	}
}
