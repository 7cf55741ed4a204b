/*
 * Tests third-party login. getAuthorize builds each platform's authorize URL from the Referer and
 * url parameters, and authorizeLogin trades a callback code for a platform user served by
 * STAND_IN. That user is then matched to a local account and logged in, with the account checked
 * through its login.state key. withProps overlays settings for one call and removes them
 * afterwards, so each case sees only its own overrides.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 第三方登录：生成授权地址（getAuthorize），回调 code 换用户后登录（authorizeLogin），
 * 第三方用户来自替身服务器（stubs/server/users.tsv）
 */
public class ThirdPartyLoginTest extends AbstractServiceTest {

	/**
	 * Base the redirect_uri is built from, as the URL-encoded part of the expected authorize URL
	 * shows.
	 */
	private static final String REFERER = "http://app.ibps.local/";

	@Autowired
	private ConfigurableEnvironment env;

	@SuppressWarnings("unchecked")
	@Test
	public void getAuthorize() throws Exception {
		// Each platform paired with the query it must start with.
		String[][] sources = { { "dingtalk", "appid=dingtalk-app" }, { "wechat_enterprise", "appid=wwcorp&agentid=1000001" },
				{ "qq", "client_id=qq-client" }, { "wechat_open", "appid=wx-client" } };
		for (String[] s : sources) {
			Map<String, Object> result = get("/user/getAuthorize?source=" + s[0] + "&url=/callback", "Referer", REFERER);
			assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"), s[0]);
			Map<String, String> data = (Map<String, String>) result.get("data");
			// For example the dingtalk case must give the dingtalk authorize path with
			// appid=dingtalk-app, redirect_uri set to the encoded REFERER plus /callback, and the
			// state returned in data.
			assertEquals("http://127.0.0.1:" + STAND_IN_PORT + "/oauth/" + s[0] + "/authorize?" + s[1]
					+ "&redirect_uri=http%3A%2F%2Fapp.ibps.local%2Fcallback&state=" + data.get("state"), data.get("authorizeUrl"));
		}
		// 调用地址为 IP 时回调地址取 justauth.redirect-uri
		Map<String, String> data = (Map<String, String>) get("/user/getAuthorize?source=qq&url=/cb", "Referer", "127.0.0.1/").get("data");
		assertTrue(data.get("authorizeUrl").contains("redirect_uri=http%3A%2F%2F127.0.0.1%3A8080%2Fcb&"));
		Map<String, Object> result = get("/user/getAuthorize?source=github&url=/callback", "Referer", REFERER);
		// An unconfigured source such as github is refused.
		assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), result.get("state"));
	}

	@Test
	public void authorizeLogin() throws Throwable {
		// 添加模式：企业微信 userid 按 WC_ACCOUNT_ 匹配
		assertLoginState("admin", authorizeLogin("wechat_enterprise", "we-admin"));
		// 匹配字段（mobile）在添加模式下无匹配，按手机号找到用户
		assertLoginState("admin", authorizeLogin("dingtalk", "ding-admin"));
		// 查询模式：openid 经参与者属性 qq_openid 找到 user1（该第三方用户没有手机号）
		withProps(() -> assertLoginState("user1", authorizeLogin("qq", "qq-user1")),
				"thirdpart.type.qq.value", "true", "thirdpart.type.qq.match-field", "qq_openid");
	}

	@Test
	public void authorizeLoginRefused() throws Throwable {
		// Each override disables one condition of the match and expects its own cause.
		withProps(() -> assertRefused(StateEnum.ERROR_THIRD_PART_PARTICIPANT_ATTRIBUTE_SETTING_CLOSE, authorizeLogin("dingtalk", "ding-admin")),
				"thirdpart.open", "false");
		withProps(() -> assertRefused(StateEnum.ERROR_THIRD_PART_PLATFORM_MATCH_FIELD, authorizeLogin("dingtalk", "ding-admin")),
				"justauth.type.dingtalk.match-field", "");
		// 查询模式下参与者属性不存在
		withProps(() -> assertRefused(StateEnum.ERROR_THIRD_PART_PARTICIPANT_ATTRIBUTE_NOT_EXIST, authorizeLogin("qq", "qq-user1")),
				"thirdpart.type.qq.value", "true", "thirdpart.type.qq.match-field", "no_such_attr");
		// 添加模式下 qq 不按 openid 匹配，又没有手机号
		assertRefused(StateEnum.ERROR_THIRD_PART_MOBILE_NO_EXIST, authorizeLogin("qq", "qq-user1"));
		// 微信开放平台用户：没有匹配的用户
		assertRefused(StateEnum.ERROR_THIRD_PART_USER_OR_PLATFORM_NO_EXIT, authorizeLogin("wechat_open", "wx-user1"));
		// 第三方不认识的 code
		assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), authorizeLogin("qq", "no-such-code").get("state"));
		// None of the refused calls left a login.state key; the * pattern matches them all.
		assertEquals(0, RedisUtil.redisTemplateString.keys(key("login.state", "*")).size());
	}

	private Map<String, Object> authorizeLogin(String source, String code) throws Exception {
		// Accept 带字符集，应答按 UTF-8 读出（中文原因）
		return post("/user/authorizeLogin", "{\"source\":\"" + source + "\",\"state\":\"s1\",\"code\":\"" + code + "\"}", "Referer", REFERER);
	}

	private void assertLoginState(String account, Map<String, Object> result) {
		// The cause is the assertion message, so a failed login shows why.
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"), String.valueOf(result.get("cause")));
		assertEquals(account, RedisUtil.redisTemplateString.opsForValue().get(key("login.state", (String) result.get("data"))));
	}

	private void assertRefused(StateEnum cause, Map<String, Object> result) {
		assertEquals(StateEnum.ILLEGAL_LOGIN.getCode(), result.get("state"));
		assertEquals(cause.getText(), result.get("cause"));
	}

	/** 临时设置（名称、值交替），执行后恢复 */
	private void withProps(Executable body, String... kv) throws Throwable {
		// Names and values alternate; a trailing name without a value is ignored.
		Map<String, Object> props = new HashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			props.put(kv[i], kv[i + 1]);
		}
		// addFirst puts these properties ahead of all other sources, so they override the
		// configured values.
		env.getPropertySources().addFirst(new MapPropertySource("thirdpart7", props));
		try {
			body.execute();
		} finally {
			// Removed by name even when the body throws, so no override outlives the call.
			env.getPropertySources().remove("thirdpart7");
		}
	}
}
