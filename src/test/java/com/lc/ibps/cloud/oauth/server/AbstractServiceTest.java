/*
 * Spring Boot test base class. When the class is first initialized, it starts one StandInServer
 * and points outbound service URLs at it. Tests call the endpoints through MockMvc, and each
 * helper returns the JSON reply as a Map; login, passwordToken and accessToken are built on post.
 * Values passed to setting() live in one top-priority property source backed by the settings map.
 * After each test, the hook removes that source, flushes the Redis database and empties
 * IBPS_COMMON_LOG, so no test can rely on state left by another.
 */
package com.lc.ibps.cloud.oauth.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import standin.StandInServer;

/**
 * 测试基类：一个 Spring 上下文（数据库 ibps_test、Redis 库 1）、进程内的替身服务器，
 * 以及按 HTTP 调用服务、运行时改设置的辅助方法。每个测试后清空 Redis 库 1、日志表和运行时设置。
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class AbstractServiceTest {

	protected static final StandInServer STAND_IN;
	protected static final int STAND_IN_PORT;

	static {
		try {
			// Port 0 goes to the constructor, and the port returned by start() is the one every
			// URL below uses.
			STAND_IN = new StandInServer(0, "stubs/server/users.tsv");
			STAND_IN_PORT = STAND_IN.start();
		} catch (Exception e) {
			// An exception here makes class initialization fail, so the test classes cannot load
			// at all.
			throw new IllegalStateException(e);
		}
		// This is a JVM-wide system property, unlike the registry entries below, and it stays set
		// for the rest of the run.
		System.setProperty("justauth.server", "http://127.0.0.1:" + STAND_IN_PORT);
	}

	@DynamicPropertySource
	static void standInProperties(DynamicPropertyRegistry registry) {
		// The SMS domain gets host:port with no scheme, while the other two get full http URLs;
		// the getuserinfo URL keeps its two %s placeholders.
		String base = "127.0.0.1:" + STAND_IN_PORT;
		registry.add("sms.aliyun.domain", () -> base);
		registry.add("wechat.gettoken", () -> "http://" + base + "/cgi-bin/gettoken");
		registry.add("wechat.getuserinfo", () -> "http://" + base + "/cgi-bin/user/getuserinfo?access_token=%s&code=%s");
	}

	@Autowired
	protected MockMvc mvc;
	@Autowired
	protected AppConfig appConfig;
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	@Autowired
	protected ConfigurableEnvironment environment;
	/** 运行时设置（环境中的首个属性源），每个测试后移除 */
	private final Map<String, Object> settings = new HashMap<>();
	protected final ObjectMapper mapper = new ObjectMapper();

	@AfterEach
	public void cleanRedisAndLog() {
		// Spring test caches one context across tests, so dropping the source and clearing the map
		// restore its original properties for the next test.
		environment.getPropertySources().remove("testSettings");
		settings.clear();
		// flushDb wipes every key in the database that this template's connection uses, not only
		// the keys the test wrote.
		RedisUtil.redisTemplateString.execute((RedisCallback<Object>) c -> {
			c.flushDb();
			return null;
		});
		jdbcTemplate.update("DELETE FROM IBPS_COMMON_LOG");
	}

	/** 运行时设置一项（value 为 null 时移除），测试后自动移除 */
	protected void setting(String key, Object value) {
		// A null value removes the key, so lookups fall back to the next property source.
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
		// The map itself backs the source, so the value just stored is visible; addFirst with the
		// same name replaces the earlier testSettings entry instead of stacking another, and keeps
		// it ahead of every other source.
		environment.getPropertySources().addFirst(new MapPropertySource("testSettings", settings));
	}

	/** POST JSON（body 为字符串时原样发送），headers 为名称、值交替 */
	protected Map<String, Object> post(String path, Object body, String... headers) throws Exception {
		// A String body is sent as is, which allows malformed JSON; any other body, such as an
		// ObjectNode, is serialized by mapper.
		String content = body instanceof String ? (String) body : mapper.writeValueAsString(body);
		return call(MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON).content(content), headers);
	}

	/** GET，path 可带查询参数 */
	protected Map<String, Object> get(String path, String... headers) throws Exception {
		return call(MockMvcRequestBuilders.get(path), headers);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> call(MockHttpServletRequestBuilder request, String... headers) throws Exception {
		// Headers are read in name-value pairs, and a trailing unpaired name is ignored; for
		// example, ("A","1","B") sets only A.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		// The HTTP status is not checked; the body is decoded as UTF-8 and parsed as a JSON
		// object, so a body that is not JSON makes readValue throw.
		String json = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return mapper.readValue(json, Map.class);
	}

	/** 登录，返回结果 */
	protected Map<String, Object> login(String username, String password) throws Exception {
		return post("/user/login", mapper.createObjectNode().put("username", username).put("password", password));
	}

	/** 密码模式申请令牌，返回结果 */
	protected Map<String, Object> passwordToken(String username, String password) throws Exception {
		return post("/token/accessToken", mapper.createObjectNode().put("grant_type", "password_credentials")
				.put("client_id", "ibps-client").put("client_secret", "ibps-secret")
				.put("username", username).put("password", password));
	}

	/** 密码模式得到的访问令牌 */
	@SuppressWarnings("unchecked")
	protected String accessToken(String username, String password) throws Exception {
		// If the grant fails and data is null, this throws NullPointerException rather than
		// returning null.
		return (String) ((Map<String, Object>) passwordToken(username, password).get("data")).get("access_token");
	}

	/** redis 键 */
	protected String key(String... parts) {
		// Delegates to AppConfig.getRedisKey, so tests build keys the same way that bean does.
		return appConfig.getRedisKey(parts);
	}
}
