/*
 * Tests registration: the system info flags, sending an SMS code, registering a mobile, logging in
 * as a registered user and changing that user's password. Registration rows live in IBPS_REG_DATA
 * and are deleted for MOBILE after each test. Logins by mobile need
 * RegDBConstants.REGISTER_ENABLED, a static, set during the test and cleared in finally; smsCode
 * reads the sent code from the newest STAND_IN message.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.UserConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.register.constants.RegDBConstants;

/**
 * 注册：系统变量、短信验证码注册、注册模式登录、注册用户修改密码
 */
public class RegisterTest extends AbstractServiceTest {

	private static final String MOBILE = "13900000601";
	private static final int OK = StateEnum.SUCCESS.getCode();

	@Autowired
	private UserConfig userConfig;

	@AfterEach
	public void removeRegData() {
		jdbcTemplate.update("DELETE FROM IBPS_REG_DATA WHERE MOBILE_ = ?", MOBILE);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void systemInfo() throws Exception {
		// With default settings registration, tenants and client encryption all report false.
		Map<String, Object> data = (Map<String, Object>) get("/register/systemInfo").get("data");
		assertEquals(false, data.get("registerEnabled"));
		assertEquals(false, data.get("tenantEnabled"));
		assertEquals(false, ((Map<String, Object>) data.get("clientEncrypt")).get("encrypt"));
		assertEquals(false, get("/register/open").get("data"));
		assertEquals(false, get("/register/openTenant").get("data"));

		// REGISTER_ENABLED and encrypt are reset in finally; db.tenant.enabled goes through
		// setting.
		RegDBConstants.REGISTER_ENABLED = true;
		userConfig.getClientEncrypt().setEncrypt(true);
		setting("db.tenant.enabled", "true");
		try {
			data = (Map<String, Object>) get("/register/systemInfo").get("data");
			assertEquals(true, data.get("registerEnabled"));
			assertEquals(true, data.get("tenantEnabled"));
			assertEquals(true, ((Map<String, Object>) data.get("clientEncrypt")).get("encrypt"));
			assertEquals(true, get("/register/open").get("data"));
			assertEquals(true, get("/register/openTenant").get("data"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = false;
			userConfig.getClientEncrypt().setEncrypt(false);
		}
	}

	@Test
	public void sendSmsAndRegister() throws Exception {
		// forget=true is refused for a mobile that is not registered, and registering before any
		// code was sent counts as expired or mismatched.
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), sendSms(MOBILE, true).get("state"));
		assertEquals(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(), register("123456", "x").get("state"));

		String code = smsCode(false);
		assertEquals(code, RedisUtil.redisTemplateString.opsForValue().get(key("register_mobile", MOBILE)));
		// A wrong code is refused without consuming the real one, so the next call succeeds.
		assertEquals(StateEnum.ILLEGAL_VALID_CODE.getCode(), register("123456", code + "0").get("state"));
		assertEquals(OK, register("123456", code).get("state"));
		Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM IBPS_REG_DATA WHERE MOBILE_ = ?", MOBILE);
		// PASS_WD_ holds the stored form of 123456, not the plain text.
		assertEquals("8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92", row.get("PASS_WD_"));
		// LOGIN_TIMES_ stays empty until the first login.
		assertNull(row.get("LOGIN_TIMES_"));
		assertNull(RedisUtil.redisTemplateString.opsForValue().get(key("register_mobile", MOBILE)));

		// 已注册：forget=false 拒绝，再注册被 isExist 拒绝
		assertEquals(StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode(), sendSms(MOBILE, false).get("state"));
		// forget=true now sends a code, but registering the same mobile again is refused.
		assertEquals(StateEnum.ILLEGAL_USER_REGISTRATION.getCode(), register("123456", smsCode(true)).get("state"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void registeredMobileLogsIn() throws Exception {
		register("123456", smsCode(false));
		String id = jdbcTemplate.queryForObject("SELECT ID_ FROM IBPS_REG_DATA WHERE MOBILE_ = ?", String.class, MOBILE);
		RegDBConstants.REGISTER_ENABLED = true;
		try {
			// An unknown mobile in register mode is told to register first.
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode(), login("13900000699", "123456").get("state"));
			assertEquals(OK, login(MOBILE, "123456").get("state"));
			// This second login makes loginTimes 2 below.
			String token = accessToken(MOBILE, "123456");
			// The systemid header is echoed back as systemId, and a registered user gets no
			// systems list.
			Map<String, Object> context = (Map<String, Object>) get("/user/context", "X-Authorization-access-token", token,
					"X-Authorization-systemid", "500").get("data");
			Map<String, Object> user = (Map<String, Object>) context.get("user");
			assertEquals("500", context.get("systemId"));
			assertNull(context.get("systems"));
			assertEquals(id, user.get("id"));
			assertEquals(MOBILE, user.get("account"));

			Map<String, Object> reg = (Map<String, Object>) get("/register/get?mobile=" + MOBILE).get("data");
			assertEquals(id, reg.get("id"));
			assertEquals(2, reg.get("loginTimes"));
			assertNotNull(reg.get("lastLoginTime"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = false;
		}
		// With registration off again, /register/get returns no data even though the row stays
		// until removeRegData.
		assertNull(get("/register/get?mobile=" + MOBILE).get("data"));
	}

	@Test
	public void changePassword() throws Exception {
		register("123456", smsCode(false));
		String id = jdbcTemplate.queryForObject("SELECT ID_ FROM IBPS_REG_DATA WHERE MOBILE_ = ?", String.class, MOBILE);
		RegDBConstants.REGISTER_ENABLED = true;
		try {
			String token = accessToken(MOBILE, "123456");
			int refused = StateEnum.ILLEGAL_USER_MODIFY_PASSWORD.getCode();
			// Refused: a wrong old password, a repeat that differs from the new one, and a new
			// password equal to the old one; none of these revokes the token.
			assertEquals(refused, changePassword(token, id, "654320", "654321", "654321").get("state"));
			assertEquals(refused, changePassword(token, id, "123456", "654321", "654320").get("state"));
			assertEquals(refused, changePassword(token, id, "123456", "123456", "123456").get("state"));
			assertEquals(OK, get("/token/verify/simple?access_token=" + token).get("state"));

			// A successful change clears the user's tokens, so the same token then verifies as
			// expired.
			assertEquals(OK, changePassword(token, id, "123456", "654321", "654321").get("state"));
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), login(MOBILE, "123456").get("state"));
			assertEquals(OK, login(MOBILE, "654321").get("state"));
			// 用户的令牌已清除
			assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), get("/token/verify/simple?access_token=" + token).get("state"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = false;
		}
	}

	private Map<String, Object> sendSms(String mobile, boolean forget) throws Exception {
		return get("/register/sendSms?mobile=" + mobile + "&forget=" + forget);
	}

	/** 发送短信验证码，返回替身服务器收到的验证码 */
	private String smsCode(boolean forget) throws Exception {
		assertEquals(OK, sendSms(MOBILE, forget).get("state"));
		String[] message = STAND_IN.messages.get(STAND_IN.messages.size() - 1);
		assertEquals(MOBILE, message[0]);
		return message[1].replaceAll(".*\"code\":\"(\\d+)\".*", "$1");
	}

	private Map<String, Object> register(String password, String code) throws Exception {
		return post("/register/register", mapper.createObjectNode().put("mobile", MOBILE).put("passWd", password).put("validCode", code));
	}

	/**
	 * userIds is a one-element array holding the registration id.
	 */
	private Map<String, Object> changePassword(String token, String id, String old, String password, String repeat) throws Exception {
		return post("/register/changePassword", mapper.createObjectNode().put("primitivePassword", old).put("newPassword", password)
				.put("repeatPassword", repeat).set("userIds", mapper.createArrayNode().add(id)), "X-Authorization-access-token", token);
	}
}
