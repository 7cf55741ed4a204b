/*
 * Tests the user-context endpoints reached with an access token header: the full context, per-part
 * contexts by username, the local Caffeine cache, subsystems and multi-tenant selection. It also
 * covers token and user cache cleanup and password checking. Assertions rely on seeded ids, e.g.
 * admin in org 100 with position 200, role 300 and group 400, and user1's employee row 2. data()
 * asserts success before unwrapping, so a refused call fails with the whole response in its
 * message. Features such as the local context cache and tenancy are switched through setting().
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.oauth.server.context.InnerContextUtil;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.register.constants.RegDBConstants;

/**
 * 用户上下文（令牌本人、按账号的各部分、本地缓存、多租户），清除令牌和用户缓存，密码校验
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ContextTest extends AbstractServiceTest {

	// Header that carries the access token on every context request.
	private static final String H = "X-Authorization-access-token";
	private static final String TENANT = "X-Authorization-tenantid";
	private static final int OK = StateEnum.SUCCESS.getCode();

	@Autowired
	private PartyEmployeeRepository partyEmployeeRepository;

	@Test
	public void context() throws Exception {
		Map<String, Object> data = data(get("/user/context", H, accessToken("admin", "123456")));
		Map user = (Map) data.get("user");
		assertEquals("admin", user.get("account"));
		// The context exposes the account without its password.
		assertNull(user.get("password"));
		assertEquals("1", ((Map) data.get("employee")).get("id"));
		assertEquals("100", ((Map) data.get("org")).get("id"));
		assertEquals("200", ((Map) data.get("mainPosition")).get("id"));
		assertEquals(Arrays.asList("200"), ids(data.get("positions")));
		assertEquals(Arrays.asList("300"), ids(data.get("role")));
		assertEquals(Arrays.asList("400"), ids(data.get("group")));
		assertTrue(data.containsKey("systemId"));
		// Without the system header, systems is an empty list.
		assertEquals(Collections.emptyList(), data.get("systems"));
	}

	/** 系统头：超级管理员取全部子系统，普通用户取其角色的子系统，别名只取该系统 */
	@Test
	public void contextSystems() throws Exception {
		String admin = accessToken("admin", "123456");
		String on = "X-Authorization-system-enabled";
		// The superadmin gets both subsystems, user1 gets only its role's, and the mobile alias
		// narrows the list to 501.
		assertEquals(Arrays.asList("500", "501"), ids(data(get("/user/context", H, admin, on, "true")).get("systems")));
		assertEquals(Arrays.asList("500"), ids(data(get("/user/context", H, accessToken("user1", "123456"), on, "true")).get("systems")));
		assertEquals(Arrays.asList("501"), ids(data(get("/user/context", H, admin, on, "true",
				"X-Authorization-system-alias", "mobile")).get("systems")));
	}

	@Test
	public void contextFromLocalCache() throws Exception {
		String token = accessToken("user1", "123456");
		// Evicting first makes the first read load the current row.
		partyEmployeeRepository.evict("2");
		setting("com.lc.context.user.enabled", "true");
		String old = null;
		try {
			String name = employeeName(token);
			old = rename("renamed");
			partyEmployeeRepository.evict("2");
			// After the rename and a repository evict the old name is still returned, so the
			// context came from the local cache.
			assertEquals(name, employeeName(token));
			setting("com.lc.context.user.enabled", null);
			// With the setting cleared, the read goes through and sees the renamed row.
			assertEquals("renamed", employeeName(token));
		} finally {
			// Clears the local cache so later tests do not read this user's cached context, and
			// restores the name only if the rename ran.
			InnerContextUtil.getOrCreateCaffeineCache().invalidateAll();
			if (old != null) {
				rename(old);
			}
			partyEmployeeRepository.evict("2");
		}
	}

	/** 按账号（或其手机、邮箱）取上下文；各部分上下文只含自己的部分，非多租户时租户上下文为空 */
	@Test
	public void contextPartsByUsername() throws Exception {
		String token = accessToken("admin", "123456");
		// Account name, phone and email all resolve to the same account.
		for (String name : new String[] { "admin", "13800000001", "admin@ibps.local" }) {
			assertEquals("admin", ((Map) data(get("/user/context/byUsername?username=" + name, H, token)).get("user")).get("account"));
		}
		Map<String, Object> org = data(get("/user/orgContext?username=admin", H, token));
		assertEquals("100", ((Map) org.get("org")).get("id"));
		// The exact key set proves a part context holds nothing beyond its own part.
		assertEquals(Collections.singleton("org"), org.keySet());
		assertEquals(Collections.singleton("mainPosition"), data(get("/user/positionContext?username=13800000001", H, token)).keySet());
		Map<String, Object> role = data(get("/user/roleContext?username=admin", H, token));
		assertEquals(Arrays.asList("300"), ids(role.get("role")));
		assertEquals(Collections.singleton("role"), role.keySet());
		// With tenancy off, the tenant context is an empty map.
		assertEquals(Collections.emptyMap(), data(get("/user/tenantContext?username=admin", H, token)));
	}

	@Test
	public void contextOfAnotherAccountIsUnknown() throws Exception {
		String token = accessToken("admin", "123456");
		for (String path : new String[] { "context/byUsername", "tenantContext", "orgContext", "positionContext", "roleContext" }) {
			for (String name : new String[] { "user1", "13800000002", "nobody" }) {
				// Asking for another account, another's phone or an unknown name gives
				// ILLEGAL_ACCOUNT_UNKOWN on every path.
				assertEquals(StateEnum.ILLEGAL_ACCOUNT_UNKOWN.getCode(), get("/user/" + path + "?username=" + name, H, token).get("state"));
			}
		}
		boolean register = RegDBConstants.REGISTER_ENABLED;
		// REGISTER_ENABLED is a static flag shared by all tests, so it is restored in finally.
		// While it is on, the refusal becomes the register-first code.
		RegDBConstants.REGISTER_ENABLED = true;
		try {
			assertEquals(StateEnum.ILLEGAL_ACCOUNT_UNKOWN_REGISTER_FIRST.getCode(), get("/user/roleContext?username=user1", H, token).get("state"));
		} finally {
			RegDBConstants.REGISTER_ENABLED = register;
		}
	}

	@Test
	public void cleanTokenCache() throws Exception {
		String admin = accessToken("admin", "123456");
		String first = accessToken("user1", "123456");
		String second = accessToken("user1", "123456");
		// The body is the id 2 of user1; both of user1's tokens become invalid, while admin's
		// stays valid.
		assertEquals(OK, post("/user/cleanTokenCache", "2", H, admin).get("state"));
		assertNotEquals(OK, get("/token/verify/simple?access_token=" + first).get("state"));
		assertNotEquals(OK, get("/token/verify/simple?access_token=" + second).get("state"));
		assertEquals(OK, get("/token/verify/simple?access_token=" + admin).get("state"));
	}

	/** 令牌账号的错误次数被清除；仓库缓存清除后读到改过的行 */
	@Test
	public void cleanUserCache() throws Exception {
		String token = accessToken("user1", "123456");
		String retry = key("login.retry", "user1");
		partyEmployeeRepository.evict("2");
		String name = employeeName(token);
		// Plants a retry counter of 3 that cleanUserCache is expected to delete.
		RedisUtil.redisTemplateInteger.opsForValue().set(retry, 3);
		String old = rename("renamed");
		try {
			// Still the old name, because the repository cache holds the row.
			assertEquals(name, employeeName(token));
			// Clears the repository cache for id 2 and the login.retry counter of the token's
			// account.
			assertEquals(OK, post("/user/cleanUserCache", "2", H, token).get("state"));
			assertEquals("renamed", employeeName(token));
			assertFalse(RedisUtil.redisTemplateInteger.hasKey(retry));
		} finally {
			rename(old);
			partyEmployeeRepository.evict("2");
		}
	}

	@Test
	public void validPass() throws Exception {
		String token = accessToken("admin", "123456");
		assertEquals(true, validPass(token, "user1", "123456").get("data"));
		assertEquals(false, validPass(token, "user1", "654321").get("data"));
		Map<String, Object> unknown = validPass(token, "nobody", "123456");
		// An unknown account gives ILLEGAL_TOKEN and no data rather than false.
		assertEquals(StateEnum.ILLEGAL_TOKEN.getCode(), unknown.get("state"));
		assertNull(unknown.get("data"));
	}

	/** 多租户：种子租户甲(700)、乙(701)，tadmin 为甲的管理员，tuser 属于甲（主租户）和乙 */
	@Test
	public void tenantLoginAndContext() throws Exception {
		setting("db.tenant.enabled", "true");
		// A login naming tenant 701 succeeds for tuser.
		assertEquals(OK, post("/user/login", mapper.createObjectNode().put("username", "tuser")
				.put("password", "123456").put("tenantId", "701")).get("state"));
		String user = accessToken("tuser", "123456");
		// The tenant header selects 701 for this request.
		Map<String, Object> data = data(get("/user/context", H, user, TENANT, "701"));
		assertEquals("701", data.get("tenantId"));
		assertEquals(false, data.get("isTenantAdmin"));
		assertEquals("700", ((Map) data.get("mainTenant")).get("id"));
		assertEquals(Arrays.asList("700", "701"), ids(data.get("tenants")));
		// 非管理员传入无关联的租户（或平台）时选中主租户
		assertEquals("700", data(get("/user/tenantContext?username=tuser", H, user, TENANT, "799")).get("tenantId"));
		// Without the header, tuser falls back to main tenant 700.
		assertEquals("700", data(get("/user/context", H, user)).get("tenantId"));
		// 管理员：租户列表首位是主平台，未传租户时为平台
		data = data(get("/user/context", H, accessToken("tadmin", "123456")));
		assertEquals(true, data.get("isTenantAdmin"));
		assertEquals(Arrays.asList("-999", "700"), ids(data.get("tenants")));
		assertEquals("-999", data.get("tenantId"));
	}

	/** 未传租户时：portal 的管理员选平台，master 的管理员选主租户；非管理员都是主租户 */
	@Test
	public void tenantSelectType() throws Exception {
		setting("db.tenant.enabled", "true");
		String admin = accessToken("tadmin", "123456");
		String user = accessToken("tuser", "123456");
		// By default the admin gets -999 and the plain user gets main tenant 700. With select type
		// master, the next lines show both get 700.
		assertEquals("-999", verifyContext(admin).get("tenantId"));
		assertEquals("700", verifyContext(user).get("tenantId"));
		setting("db.tenant.select.type", "master");
		assertEquals("700", verifyContext(admin).get("tenantId"));
		assertEquals("700", verifyContext(user).get("tenantId"));
	}

	private Map<String, Object> verifyContext(String token) throws Exception {
		// With needContext, verify puts the context under variables.
		return (Map<String, Object>) ((Map) get("/token/verify?needContext=true&access_token=" + token).get("variables")).get("context");
	}

	private Map<String, Object> validPass(String token, String username, String password) throws Exception {
		return post("/user/validPass", mapper.createObjectNode().put("username", username).put("password", password), H, token);
	}

	private String employeeName(String token) throws Exception {
		return (String) ((Map) data(get("/user/context", H, token)).get("employee")).get("name");
	}

	/** 改 user1 员工行的名字（不清缓存），返回原名 */
	private String rename(String name) {
		String old = jdbcTemplate.queryForObject("SELECT NAME_ FROM IBPS_PARTY_EMPLOYEE WHERE ID_ = '2'", String.class);
		jdbcTemplate.update("UPDATE IBPS_PARTY_EMPLOYEE SET NAME_ = ? WHERE ID_ = '2'", name);
		return old;
	}

	private static Map<String, Object> data(Map<String, Object> result) {
		// Passes the full response as the failure message.
		assertEquals(OK, result.get("state"), String.valueOf(result));
		return (Map<String, Object>) result.get("data");
	}

	private static List<Object> ids(Object list) {
		// Collects each entry's id in list order, so comparisons also check ordering.
		return ((List<Map>) list).stream().map(m -> m.get("id")).collect(Collectors.toList());
	}
}
