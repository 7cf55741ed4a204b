/*
 * Tests captcha delivery by email and SMS, and the reset routes for registered users, for
 * employees who forgot their password and for tenant users. Before each test a GreenMail SMTP
 * server starts on a free port and the shared JavaMailSenderImpl is pointed at it. Teardown points
 * the sender back, writes SEED_PASSWORD back for user ID_ '2' and deletes registration rows for
 * MOBILE. SMS codes are read from the last entry of STAND_IN.messages, where each entry holds the
 * mobile and the message body. RegDBConstants.REGISTER_ENABLED is a static, so tests that set it
 * clear it in finally.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMail;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.register.constants.RegDBConstants;

/**
 * 验证码（短信、邮件）与重置密码：注册用户、忘记密码的员工、租户用户
 */
public class PasswordResetTest extends AbstractServiceTest {

	private static final int OK = StateEnum.SUCCESS.getCode();
	private static final int WRONG_PASSWORD = StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode();
	/**
	 * Stored PASSWORD_ value of user ID_ '2', written back after each test because resets change
	 * that user's password.
	 */
	private static final String SEED_PASSWORD = "8d9caeac5a93e26669b2d5ad07f466b4917cbcd35cfb6ac113aeb16e17c32365";
	/**
	 * A mobile that no employee has; resetPasswd registers it, and teardown removes its
	 * registration row.
	 */
	private static final String MOBILE = "13900000602";

	@Autowired
	private JavaMailSenderImpl mailSender;
	/**
	 * A new server per test, stopped in stopMail.
	 */
	private GreenMail greenMail;
	/**
	 * Holds the sender's own port so stopMail can restore it.
	 */
	private int mailPort;

	@BeforeEach
	public void startMail() {
		// A dynamic port keeps this server from clashing with anything already listening.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		mailPort = mailSender.getPort();
		mailSender.setPort(greenMail.getSmtp().getPort());
	}

	@AfterEach
	public void stopMail() {
		mailSender.setPort(mailPort);
		greenMail.stop();
		jdbcTemplate.update("UPDATE IBPS_PARTY_USER SET PASSWORD_ = ? WHERE ID_ = '2'", SEED_PASSWORD);
		jdbcTemplate.update("DELETE FROM IBPS_REG_DATA WHERE MOBILE_ = ?", MOBILE);
	}

	@Test
	public void sendCaptcha() throws Exception {
		// With forget=true an email captcha goes only to an address that belongs to an employee.
		assertEquals(OK, sendCaptcha("email=user1@ibps.local", true).get("state"));
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("user1@ibps.local", mail.getAllRecipients()[0].toString());
		// The mail body is the six-digit code alone.
		String code = GreenMailUtil.getBody(mail).trim();
		assertTrue(code.matches("\\d{6}"));
		assertEquals(code, RedisUtil.redisTemplateString.opsForValue().get(key("register_email", "user1@ibps.local")));
		long ttl = RedisUtil.redisTemplateString.getExpire(key("register_email", "user1@ibps.local"));
		// The lower bound leaves room for time spent since sending, so the code lives about 180
		// seconds.
		assertTrue(ttl > 170 && ttl <= 180);

		assertEquals(smsCode("13800000002", "/register/sendCaptcha?forget=true&mobile=13800000002"),
				RedisUtil.redisTemplateString.opsForValue().get(key("register_mobile", "13800000002")));

		int refused = StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode();
		// Refused cases: an unknown email with forget=true, an employee mobile with forget=false,
		// and an empty mobile.
		assertEquals(refused, sendCaptcha("email=nobody@ibps.local", true).get("state"));
		assertEquals(refused, sendCaptcha("mobile=13800000002", false).get("state"));
		assertEquals(refused, sendCaptcha("mobile=", true).get("state"));
	}

	@Test
	public void resetPasswd() throws Exception {
		// Registering works without REGISTER_ENABLED; the flag is turned on only for the reset and
		// the mobile logins that follow.
		String code = smsCode(MOBILE, "/register/sendSms?forget=false&mobile=" + MOBILE);
		post("/register/register", body("mobile", MOBILE, "passWd", "123456", "validCode", code));
		RegDBConstants.REGISTER_ENABLED = true;
		try {
			code = smsCode(MOBILE, "/register/sendSms?forget=true&mobile=" + MOBILE);
			// The wrong code "x" is refused without using up the real code, which still works on
			// the next call.
			assertEquals(StateEnum.ILLEGAL_VALID_CODE.getCode(), post("/register/resetPasswd", body("mobile", MOBILE, "passWd", "654321", "validCode", "x")).get("state"));
			assertEquals(OK, post("/register/resetPasswd", body("mobile", MOBILE, "passWd", "654321", "validCode", code)).get("state"));
			assertEquals(WRONG_PASSWORD, login(MOBILE, "123456").get("state"));
			assertEquals(OK, login(MOBILE, "654321").get("state"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = false;
		}
	}

	@Test
	public void resetForgottenPasswd() throws Exception {
		String path = "/register/resetPasswd/forget";
		// 13800000002 is user1's mobile, so resetting by it changes the password user1 logs in
		// with.
		String code = smsCode("13800000002", "/register/sendCaptcha?forget=true&mobile=13800000002");
		assertEquals(StateEnum.ILLEGAL_VALID_CODE.getCode(), post(path, body("mobile", "13800000002", "passWd", "654321", "validCode", "x")).get("state"));
		assertEquals(OK, post(path, body("mobile", "13800000002", "passWd", "654321", "validCode", code)).get("state"));
		assertEquals(WRONG_PASSWORD, login("user1", "123456").get("state"));
		assertEquals(OK, login("user1", "654321").get("state"));

		assertEquals(OK, sendCaptcha("email=user1@ibps.local", true).get("state"));
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		// The email half sets the password back to 123456, and the code is removed from Redis once
		// used.
		code = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim();
		assertEquals(OK, post(path, body("email", "user1@ibps.local", "passWd", "123456", "validCode", code)).get("state"));
		assertEquals(OK, login("user1", "123456").get("state"));
		assertEquals(null, RedisUtil.redisTemplateString.opsForValue().get(key("register_email", "user1@ibps.local")));

		// A request with neither mobile nor email is missing a parameter; the mobile's code was
		// consumed above, so code 1 counts as expired or mismatched.
		assertEquals(StateEnum.ERROR_SAAS_REGISTER_MISSING_PARAMETER_PHONE_NUMBER_OR_EMAIL.getCode(), post(path, body("passWd", "1", "validCode", "1")).get("state"));
		assertEquals(StateEnum.ERROR_SAAS_REGISTER_VERIFICATION_CODE_HAS_EXPIRED_OR_MISMATCH.getCode(), post(path, body("mobile", "13800000002", "passWd", "1", "validCode", "1")).get("state"));
		// 不是员工的手机号（forget=false 可收到验证码）
		code = smsCode(MOBILE, "/register/sendCaptcha?forget=false&mobile=" + MOBILE);
		// A valid code is still refused when the mobile belongs to no employee.
		assertEquals(StateEnum.ILLEGAL_PASSWORD_RESET.getCode(), post(path, body("mobile", MOBILE, "passWd", "654321", "validCode", code)).get("state"));
	}

	@Test
	public void sendSmsTenantAndResetPasswdTenant() throws Exception {
		String mobile = "13900000603";
		// Builds tenant admin t6admin across four tables with ids 6600 to 6602; finally deletes
		// all four rows.
		jdbcTemplate.update("INSERT INTO IBPS_PARTY_USER (ID_, ACCOUNT_, PASSWORD_, MOBILE_) VALUES ('6601', 't6admin', ?, ?)", SEED_PASSWORD, mobile);
		jdbcTemplate.update("INSERT INTO IBPS_SAAS_TENANT (ID_, NAME_, CODE_, STATUS_) VALUES ('6600', 'T6', 't6', 'passed')");
		jdbcTemplate.update("INSERT INTO IBPS_SAAS_TENANT_USER (ID_, TENANT_ID_, USER_ID_, IS_ADMIN_, IS_MAIN_) VALUES ('6602', '6600', '6601', 'Y', 'Y')");
		jdbcTemplate.update("INSERT INTO IBPS_PARTY_EMPLOYEE (ID_, ACCOUNT_, STATUS_) VALUES ('6601', 't6admin', 'actived')");
		try {
			int refused = StateEnum.ILLEGAL_MESSAGE_FAILED_TO_SEND.getCode();
			// forget=false is refused because the tenant user already exists, and forget=true is
			// refused for a mobile that belongs to no tenant user.
			assertEquals(refused, get("/register/sendSmsTenant?forget=false&mobile=" + mobile).get("state"));
			assertEquals(refused, get("/register/sendSmsTenant?forget=true&mobile=13800000002").get("state"));
			String code = smsCode(mobile, "/register/sendSmsTenant?forget=true&mobile=" + mobile);
			String path = "/register/resetPasswdTenant";
			String token = accessToken("t6admin", "123456");
			assertEquals(StateEnum.ILLEGAL_VALID_CODE.getCode(), post(path, body("mobile", mobile, "passWd", "654321", "validCode", "x")).get("state"));
			// The reset clears every token of the user, which the verify below checks.
			assertEquals(OK, post(path, body("mobile", mobile, "passWd", "654321", "validCode", code), "X-Authorization-access-token", token).get("state"));
			// 该用户的令牌已清除
			assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), get("/token/verify/simple?access_token=" + token).get("state"));
			assertEquals(WRONG_PASSWORD, login("t6admin", "123456").get("state"));
			assertEquals(OK, login("t6admin", "654321").get("state"));
		} finally {
			jdbcTemplate.update("DELETE FROM IBPS_SAAS_TENANT_USER WHERE ID_ = '6602'");
			jdbcTemplate.update("DELETE FROM IBPS_SAAS_TENANT WHERE ID_ = '6600'");
			jdbcTemplate.update("DELETE FROM IBPS_PARTY_USER WHERE ID_ = '6601'");
			jdbcTemplate.update("DELETE FROM IBPS_PARTY_EMPLOYEE WHERE ID_ = '6601'");
		}
	}

	private Map<String, Object> sendCaptcha(String param, boolean forget) throws Exception {
		return get("/register/sendCaptcha?" + param + "&forget=" + forget);
	}

	/** 调用发送短信验证码的路径，返回替身服务器收到的验证码 */
	private String smsCode(String mobile, String path) throws Exception {
		assertEquals(OK, get(path).get("state"));
		// The newest message is the one the call just sent.
		String[] message = STAND_IN.messages.get(STAND_IN.messages.size() - 1);
		assertEquals(mobile, message[0]);
		// The pattern spans the whole body, so only the digits of "code":"…" remain; a body
		// without that field comes back unchanged.
		return message[1].replaceAll(".*\"code\":\"(\\d+)\".*", "$1");
	}

	private String body(String... pairs) {
		ObjectNode node = mapper.createObjectNode();
		// Arguments alternate between name and value; a trailing name with no value is dropped
		// because i + 1 must stay below the length.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			node.put(pairs[i], pairs[i + 1]);
		}
		return node.toString();
	}
}
