/*
 * Tests the /user/unlock job and /user/removeAutoCache. lock() puts an account into a locked state
 * directly through SQL and Redis: it sets the employee status, inserts a user-limit row with a
 * mode and unlock time, and sets a retry counter of 5. The endpoints are then called with an admin
 * token, and the results are read back through status() and retry(). After each test, restore()
 * calls unlockByAccount for every account listed in ACCOUNTS.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.config.UserLimitConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.domain.PartyEmployee;

/**
 * 解锁到期的锁定账号（按 user.limit.mode 的模式，多租户时逐个审核通过的租户）；清除错误次数
 */
public class UnlockTest extends AbstractServiceTest {

	/**
	 * Header name under which every authenticated call here sends the admin access token.
	 */
	private static final String H = "X-Authorization-access-token";
	/**
	 * Every account that lock() is used on in this class. restore() walks this list, so any newly
	 * locked account must be added here.
	 */
	private static final String[] ACCOUNTS = { "user1", "tadmin", "tuser" };

	@Autowired
	private PartyEmployee partyEmployee;
	@Autowired
	private UserLimitConfig userLimitConfig;

	@AfterEach
	public void restore() {
		for (String account : ACCOUNTS) {
			partyEmployee.unlockByAccount(account);
		}
	}

	@Test
	public void unlock() throws Exception {
		String token = accessToken("admin", "123456");
		// user1's unlock time is one minute past, tuser's is ten minutes ahead, and tadmin is in
		// manual mode. Only user1 should qualify on the first run.
		lock("user1", "auto", -1);
		lock("tuser", "auto", 10);
		lock("tadmin", "manual", -1);
		// Without the header the call is rejected as ILLEGAL_TOKEN.
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), get("/user/unlock").get("state"));
		assertEquals("locked", status("user1"));

		assertEquals(StateEnum.SUCCESS.getCode(), get("/user/unlock", H, token).get("state"));
		assertEquals("actived", status("user1"));
		assertNull(retry("user1"));
		// A successful unlock also deletes the account's limit row and its retry counter.
		assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(1) FROM IBPS_PARTY_USER_LIMIT WHERE ACCOUNT_ = 'user1'", Integer.class));
		// 未到解锁时间、其他模式的仍锁定
		assertEquals("locked", status("tuser"));
		assertEquals(5, retry("tuser"));
		assertEquals("locked", status("tadmin"));

		// With the configured mode switched to manual, the same call unlocks tadmin's manual row.
		// tuser, in auto mode and still ten minutes ahead, stays locked. The old mode is put back
		// in finally because the config bean is shared.
		String mode = userLimitConfig.getMode();
		userLimitConfig.setMode("manual");
		try {
			get("/user/unlock", H, token);
		} finally {
			userLimitConfig.setMode(mode);
		}
		assertEquals("actived", status("tadmin"));
		assertEquals("locked", status("tuser"));
	}

	@Test
	public void unlockEveryTenant() throws Exception {
		setting("db.tenant.enabled", "true");
		String token = accessToken("admin", "123456");
		lock("tuser", "auto", -1);
		lock("tadmin", "auto", 10);
		// With tenants enabled, tuser (unlock time passed) must come out unlocked with its counter
		// gone, while tadmin (ten minutes ahead) stays locked.
		assertEquals(StateEnum.SUCCESS.getCode(), get("/user/unlock", H, token).get("state"));
		assertEquals("actived", status("tuser"));
		assertNull(retry("tuser"));
		assertEquals("locked", status("tadmin"));
	}

	@Test
	public void removeAutoCache() throws Exception {
		String token = accessToken("admin", "123456");
		RedisUtil.redisTemplateInteger.opsForValue().set(key("login.retry", "user1"), 3);
		RedisUtil.redisTemplateInteger.opsForValue().set(key("login.retry", "tuser"), 3);
		// Only the listed account loses its retry counter; tuser's count of 3 is left alone.
		assertEquals(StateEnum.SUCCESS.getCode(), post("/user/removeAutoCache", new String[] { "user1" }, H, token).get("state"));
		assertNull(retry("user1"));
		assertEquals(3, retry("tuser"));
	}

	/** 锁定账号：解锁时间为 minutes 分钟后（负数为已过），错误次数 5 */
	private void lock(String account, String mode, int minutes) {
		// The status is written straight into the employee table; the limit row below holds the
		// mode and times that the unlock call acts on.
		jdbcTemplate.update("UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = 'locked' WHERE ACCOUNT_ = ?", account);
		Date now = new Date();
		jdbcTemplate.update("INSERT INTO IBPS_PARTY_USER_LIMIT (ID_, ACCOUNT_, MODE_, LOCK_TIME_, UNLOCK_TIME_) VALUES (?, ?, ?, ?, ?)",
				"test-" + account, account, mode, now, new Date(now.getTime() + minutes * 60000L));
		// A counter of 5 is what the test later expects to survive on an account that is still
		// locked.
		RedisUtil.redisTemplateInteger.opsForValue().set(key("login.retry", account), 5);
	}

	private String status(String account) {
		return jdbcTemplate.queryForObject("SELECT STATUS_ FROM IBPS_PARTY_EMPLOYEE WHERE ACCOUNT_ = ?", String.class, account);
	}

	private Integer retry(String account) {
		return RedisUtil.redisTemplateInteger.opsForValue().get(key("login.retry", account));
	}
}
