/*
 * Exercises the login endpoints against the seeded database and Redis. Each test calls login,
 * passwordToken or accessToken from the base class, then checks the returned state code and the
 * Redis keys or table rows the server wrote. Tests that change shared state restore it in a
 * finally block, so later tests again see admin and user1 active with their seeded passwords. That
 * shared state includes the employee status, the password policy row, the account lock and the
 * single flag of the password grant. In these tests user1 is the employee row with ID_ '2', and
 * failures are tracked against the client address 127.0.0.1.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.TokenConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.domain.PartyEmployee;

/**
 * 登录：种子管理员登录得到登录状态码，错误密码得到密码错误状态；
 * 错误次数与锁定、员工状态、密码策略；登出
 */
public class LoginTest extends AbstractServiceTest {

	@Test
	public void login() throws Exception {
		Map<String, Object> result = login("admin", "123456");
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		// The data of a successful login is a code whose login.state key in Redis maps back to the
		// account that logged in.
		assertEquals("admin", RedisUtil.redisTemplateString.opsForValue().get(key("login.state", (String) result.get("data"))));
	}

	@Test
	public void loginWithWrongPassword() throws Exception {
		Map<String, Object> result = login("admin", "wrong-password");
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), result.get("state"));
		// The retry counter is keyed by account, so one bad password for admin leaves it at 1;
		// this needs the counter to be absent before the test.
		assertEquals(1, RedisUtil.redisTemplateInteger.opsForValue().get(key("login.retry", "admin")));
	}

	@Autowired
	private PartyEmployee partyEmployee;
	@Autowired
	private TokenConfig tokenConfig;

	/**
	 * Keeps only the state code, for tests that need nothing else from the response.
	 */
	private Object state(String user, String password) throws Exception {
		return login(user, password).get("state");
	}

	/** 到 user.captcha.retry 次标记 IP 要验证码，到 user.limit.retry 次经 Disruptor 锁定账号 */
	@Test
	public void wrongPasswordsFlagCaptchaThenLockAccount() throws Exception {
		int validcode = StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode();
		try {
			// Three bad logins in a row are what this test relies on to reach the captcha
			// threshold, after which the flag is stored per IP, not per account.
			for (int i = 0; i < 3; i++) {
				assertEquals(validcode, state("user1", "bad"));
			}
			assertEquals("Y", RedisUtil.redisTemplateString.opsForValue().get(key("login.captcha", "127.0.0.1")));
			// 密码模式不要验证码，共用错误次数
			assertEquals(validcode, passwordToken("user1", "bad").get("state"));
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode(), passwordToken("user1", "bad").get("state"));
			// The cross join returns a row only once the limit row for user1 exists; CONCAT joins
			// status, mode and minutes locked, so "locked" + "auto" + "30" gives "lockedauto30".
			String sql = "SELECT CONCAT(E.STATUS_, MODE_, TIMESTAMPDIFF(MINUTE, LOCK_TIME_, UNLOCK_TIME_)) FROM IBPS_PARTY_EMPLOYEE E, IBPS_PARTY_USER_LIMIT L WHERE E.ID_ = '2' AND L.ACCOUNT_ = 'user1'";
			// The lock is written asynchronously, so this polls up to 50 times at 100 ms, about
			// five seconds, before reading the row.
			for (int i = 0; i < 50 && jdbcTemplate.queryForList(sql, String.class).isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("lockedauto30", jdbcTemplate.queryForObject(sql, String.class));
			// Once locked, even the right password is refused.
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_LOCKED.getCode(), passwordToken("user1", "123456").get("state"));
		} finally {
			// Unlocks even on failure so other tests can still log in as user1.
			partyEmployee.unlockByAccount("user1");
		}
	}

	@Test
	public void loginRefusedByEmployeeStatus() throws Exception {
		// Each case pairs a STATUS_ value with the refusal it should cause; a deleted employee is
		// reported as an unknown account.
		Object[][] cases = { { "inactive", StateEnum.ILLEGAL_ACCOUNT_INACTIVE }, { "locked", StateEnum.ILLEGAL_ACCOUNT_LOCKED },
				{ "expired", StateEnum.ILLEGAL_ACCOUNT_EXPIRED }, { "disabled", StateEnum.ILLEGAL_ACCOUNT_DISABLED },
				{ "deleted", StateEnum.ILLEGAL_ACCOUNT_UNKOWN } };
		try {
			for (Object[] c : cases) {
				jdbcTemplate.update("UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = ? WHERE ID_ = '2'", c[0]);
				// The status string is the assertion message, so a failure names the case.
				assertEquals(((StateEnum) c[1]).getCode(), state("user1", "123456"), (String) c[0]);
			}
		} finally {
			jdbcTemplate.update("UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = 'actived' WHERE ID_ = '2'");
		}
	}

	/** 密码长度不符、超过有效天数：各自状态码与 login.temporary 临时状态，校验它得到受限状态 */
	@Test
	public void loginCheckedByPasswordPolicy() throws Exception {
		String sql = "UPDATE IBPS_AUTH_USER_SECURITY SET MIN_LENGTH_ = ?, TIME_LIMIT_ = ? WHERE ID_ = '600'";
		// Case one raises the minimum length to 8 so the six-character password fails; case two
		// sets the time limit to 0 days so the credentials count as expired.
		Object[][] cases = { { 8, 3650, StateEnum.ILLEGAL_ACCOUNT_LENGTH_NOT_MEET_REQUIREMENTS }, { 6, 0, StateEnum.ILLEGAL_ACCOUNT_EXPIRED_CREDENTIALS } };
		try {
			for (Object[] c : cases) {
				jdbcTemplate.update(sql, c[0], c[1]);
				Map<String, Object> result = login("user1", "123456");
				assertEquals(((StateEnum) c[2]).getCode(), result.get("state"));
				// A login refused by policy still returns a code, stored under login.temporary and
				// mapped to the account.
				assertEquals("user1", RedisUtil.redisTemplateString.opsForValue().get(key("login.temporary", (String) result.get("data"))));
				// That temporary code, used as an access token, only yields the limited state.
				assertEquals(StateEnum.ILLEGAL_LIMIT_STATE.getCode(), verify(result.get("data")));
			}
		} finally {
			// Puts back a minimum length of 6 and a limit of 3650 days, the values the other tests
			// log in under.
			jdbcTemplate.update(sql, 6, 3650);
		}
	}

	private Object verify(Object token) throws Exception {
		return get("/token/verify/simple?access_token=" + token).get("state");
	}

	/** 登出后令牌不再通过校验，刷新令牌也不能用 */
	@Test
	@SuppressWarnings("unchecked")
	public void logout() throws Exception {
		Map<String, Object> token = (Map<String, Object>) passwordToken("admin", "123456").get("data");
		assertEquals(StateEnum.SUCCESS.getCode(), get("/user/logout?access_token=" + token.get("access_token")).get("state"));
		assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), verify(token.get("access_token")));
		// After logout the refresh token is rejected as illegal, not just expired.
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), post("/token/accessToken", "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + token.get("refresh_token") + "\"}").get("state"));
	}

	/** 单点登录的授权模式登出时清掉用户的令牌列表 */
	@Test
	public void logoutWithSingleGrantClearsKeyList() throws Exception {
		String first = accessToken("admin", "123456");
		String second = accessToken("admin", "123456");
		try {
			// The flag is turned on only after both tokens exist, so logging out with the first
			// clears admin's whole token list and the second token expires too.
			tokenConfig.getAuthorizationPassword().setSingle(true);
			get("/user/logout?access_token=" + first);
			assertFalse(RedisUtil.redisTemplateString.hasKey(key("key", "admin")));
			assertEquals(StateEnum.EXPIRED_TOKEN.getCode(), verify(second));
		} finally {
			tokenConfig.getAuthorizationPassword().setSingle(false);
		}
	}
}
