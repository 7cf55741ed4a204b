/*
 * Tests login captchas. /user/captcha issues an image captcha whose answer object is stored in
 * Redis under login.captcha and the requestId. It also issues behavioral block-puzzle and
 * click-word challenges, whose answers the captcha library caches under the captcha key. Three
 * wrong passwords flag the client IP, which makes captchaOpen report true and login demand a
 * captcha. Tests toggle fields on the shared UserConfig.Captcha bean and put back the values in
 * finally, so later tests run with captcha disabled, forced mode on and retry reset on.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.anji.captcha.model.vo.PointVO;
import com.anji.captcha.util.AESUtil;
import com.anji.captcha.util.JsonUtil;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import cn.hutool.captcha.AbstractCaptcha;

/**
 * 登录验证码：图片验证码、行为验证码（滑块/点选）、验证码开启状态、带验证码登录
 */
public class CaptchaTest extends AbstractServiceTest {

	@Autowired
	private UserConfig userConfig;

	@Test
	public void captcha() throws Exception {
		// 验证码关闭、IP 未标记：功能未实现
		Map<String, Object> off = post("/user/captcha", "{\"captchaType\":\"image\"}");
		// Even when refused, the response carries a generated requestId in variables.
		assertEquals(StateEnum.NOT_IMPLEMENTED_REQUEST.getCode(), off.get("state"));
		assertNotNull(vars(off).get("requestId"));

		userConfig.getCaptcha().setEnabled(true);
		try {
			// A requestId supplied by the client is echoed back and becomes the Redis key suffix.
			Map<String, Object> result = post("/user/captcha", "{\"captchaType\":\"image\",\"requestId\":\"r1\"}");
			assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
			assertTrue(((String) result.get("data")).startsWith("data:image/png;base64,"));
			assertEquals("r1", vars(result).get("requestId"));
			String key = key("login.captcha", "r1");
			// The stored value is the hutool captcha object itself, which imageCaptcha reads to
			// learn the answer.
			assertTrue(RedisUtil.redisTemplate.opsForValue().get(key) instanceof AbstractCaptcha);
			long ttl = RedisUtil.redisTemplate.getExpire(key);
			// The key expires no later than the configured captcha timeout.
			assertTrue(ttl > 0 && ttl <= userConfig.getCaptcha().getTimeout());
		} finally {
			userConfig.getCaptcha().setEnabled(false);
		}
	}

	@Test
	public void captchaCheck() throws Exception {
		userConfig.getCaptcha().setEnabled(true);
		try {
			// 正确的滑块位置：核对通过，登录以二次校验参数通过，且只能用一次
			Map<String, Object> challenge = challenge("blockPuzzle");
			PointVO stored = stored(challenge);
			// Builds the point JSON from the stored coordinates, as a front end would after a
			// correct drag.
			String point = "{\"x\":" + stored.x + ",\"y\":" + stored.y + "}";
			Map<String, Object> checked = check("blockPuzzle", challenge, point);
			assertEquals(StateEnum.SUCCESS.getCode(), checked.get("state"));
			assertEquals(true, data(checked).get("result"));
			// The second-check value is the challenge token, "---" and the plain point JSON,
			// AES-encrypted with the stored secret key. Login passes it as the captcha under
			// requestId b1.
			String verification = AESUtil.aesEncrypt(data(challenge).get("token") + "---" + point, stored.getSecretKey());
			assertEquals(StateEnum.SUCCESS.getCode(), loginWith("b1", verification, "blockPuzzle").get("state"));
			// Replaying the same value is refused, so each second-check value works once.
			assertEquals(StateEnum.ILLEGAL_NON_MATCH_CAPTCHA.getCode(), loginWith("b1", verification, "blockPuzzle").get("state"));

			// 错误的位置被拒绝
			challenge = challenge("blockPuzzle");
			stored = stored(challenge);
			// The same y with x shifted by 30 is rejected.
			Map<String, Object> wrong = check("blockPuzzle", challenge, "{\"x\":" + (stored.x + 30) + ",\"y\":" + stored.y + "}");
			assertEquals(StateEnum.ILLEGAL_VALID_CODE.getCode(), wrong.get("state"));

			// 点选验证码同样给出挑战
			assertNotNull(data(challenge("clickWord")).get("token"));
		} finally {
			userConfig.getCaptcha().setEnabled(false);
		}
	}

	@Test
	public void captchaOpen() throws Exception {
		assertEquals(false, get("/user/captchaOpen").get("data"));
		flagIp();
		// After three failed logins the default client address is flagged.
		assertEquals(true, get("/user/captchaOpen").get("data"));
		// 标记只针对出错的 IP
		assertEquals(false, get("/user/captchaOpen", "X-Forwarded-For", "10.0.0.9").get("data"));

		UserConfig.Captcha captcha = userConfig.getCaptcha();
		// With forced mode off, the IP flag no longer turns the captcha on, as the next line shows
		// for the flagged address.
		captcha.setForceEnabled(false);
		try {
			assertEquals(false, get("/user/captchaOpen").get("data"));
			captcha.setEnabled(true);
			// Once enabled, the captcha is on for any address, flagged or not.
			assertEquals(true, get("/user/captchaOpen", "X-Forwarded-For", "10.0.0.9").get("data"));
		} finally {
			captcha.setForceEnabled(true);
			captcha.setEnabled(false);
		}
	}

	@Test
	public void loginWithCaptcha() throws Exception {
		flagIp();
		String[] captcha = imageCaptcha();
		// Missing requestId, missing captcha and a wrong answer each give their own state.
		assertEquals(StateEnum.ILLEGAL_NON_REQUEST_ID.getCode(), loginWith(null, captcha[1], null).get("state"));
		assertEquals(StateEnum.ILLEGAL_NON_CAPTCHA.getCode(), loginWith(captcha[0], null, null).get("state"));
		assertEquals(StateEnum.ILLEGAL_NON_MATCH_CAPTCHA.getCode(), loginWith(captcha[0], "wrong", null).get("state"));
		// 答错一次后该验证码作废
		assertEquals(StateEnum.ILLEGAL_EXPIRED_CAPTCHA.getCode(), loginWith(captcha[0], captcha[1], null).get("state"));

		long timeout = userConfig.getCaptcha().getTimeout();
		// A timeout of 1 is outlasted by the 1500 ms sleep, so the stored captcha has expired
		// before login.
		userConfig.getCaptcha().setTimeout(1);
		try {
			captcha = imageCaptcha();
			Thread.sleep(1500);
			assertEquals(StateEnum.ILLEGAL_EXPIRED_CAPTCHA.getCode(), loginWith(captcha[0], captcha[1], null).get("state"));
		} finally {
			userConfig.getCaptcha().setTimeout(timeout);
		}

		captcha = imageCaptcha();
		// A lowercased answer is accepted, so the comparison ignores case.
		assertEquals(StateEnum.SUCCESS.getCode(), loginWith(captcha[0], captcha[1].toLowerCase(), null).get("state"));
		// A successful login clears both the account's retry counter and the IP flag.
		assertFalse(RedisUtil.redisTemplateString.hasKey(key("login.retry", "user1")));
		assertFalse(RedisUtil.redisTemplateString.hasKey(key("login.captcha", "127.0.0.1")));

		// after-success-reset-retry 关闭：登录成功后 IP 标记仍在
		userConfig.getCaptcha().setAfterSuccessResetRetry(false);
		try {
			flagIp();
			captcha = imageCaptcha();
			assertEquals(StateEnum.SUCCESS.getCode(), loginWith(captcha[0], captcha[1], null).get("state"));
			assertTrue(RedisUtil.redisTemplateString.hasKey(key("login.captcha", "127.0.0.1")));
		} finally {
			userConfig.getCaptcha().setAfterSuccessResetRetry(true);
		}
	}

	/** 三次错误密码，本 IP 被标记为需要验证码 */
	private void flagIp() throws Exception {
		// Three failures are enough to flag the address.
		for (int i = 0; i < 3; i++) {
			login("user1", "wrong-password");
		}
	}

	/** 取图片验证码：requestId 与服务存下的答案 */
	private String[] imageCaptcha() throws Exception {
		// No requestId is sent, so the server generates one.
		String requestId = (String) vars(post("/user/captcha", "{\"captchaType\":\"image\"}")).get("requestId");
		AbstractCaptcha captcha = (AbstractCaptcha) RedisUtil.redisTemplate.opsForValue().get(key("login.captcha", requestId));
		return new String[] { requestId, captcha.getCode() };
	}

	private Map<String, Object> loginWith(String requestId, String captcha, String captchaType) throws Exception {
		return post("/user/login", mapper.createObjectNode().put("username", "user1").put("password", "123456")
				.put("requestId", requestId).put("captcha", captcha).put("captchaType", captchaType));
	}

	private Map<String, Object> challenge(String captchaType) throws Exception {
		// The fixed requestId b1 ties the challenge, the check and the later login together.
		return post("/user/captcha", mapper.createObjectNode().put("captchaType", captchaType).put("requestId", "b1"));
	}

	/** 服务为该挑战存下的答案（anji 缓存键 RUNNING:CAPTCHA:&lt;token&gt;） */
	private PointVO stored(Map<String, Object> challenge) {
		String json = RedisUtil.redisTemplateString.opsForValue().get(key("captcha", "RUNNING:CAPTCHA:" + data(challenge).get("token")));
		// The cached JSON holds the coordinates and the secret key the second-check value is built
		// with.
		return JsonUtil.parseObject(json, PointVO.class);
	}

	/** 像前端一样以 secretKey 加密坐标后核对 */
	private Map<String, Object> check(String captchaType, Map<String, Object> challenge, String point) throws Exception {
		// Encrypts the point with the secretKey returned in the challenge response.
		Map<String, Object> data = data(challenge);
		return post("/user/captchaCheck", mapper.createObjectNode().put("captchaType", captchaType)
				.put("requestId", "b1").put("token", (String) data.get("token"))
				.put("pointJson", AESUtil.aesEncrypt(point, (String) data.get("secretKey"))));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> data(Map<String, Object> result) {
		return (Map<String, Object>) result.get("data");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> vars(Map<String, Object> result) {
		return (Map<String, Object>) result.get("variables");
	}
}
