package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 登录：种子管理员登录得到登录状态码，错误密码得到密码错误状态
 */
@SpringBootTest
@AutoConfigureMockMvc
public class LoginTest {

	@Autowired
	private MockMvc mvc;
	@Autowired
	private AppConfig appConfig;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	private final ObjectMapper mapper = new ObjectMapper();

	@AfterEach
	public void clean() {
		RedisUtil.redisTemplateString.execute((org.springframework.data.redis.core.RedisCallback<Object>) c -> {
			c.flushDb();
			return null;
		});
		jdbcTemplate.update("DELETE FROM IBPS_COMMON_LOG");
	}

	private Map<?, ?> login(String username, String password) throws Exception {
		String body = mapper.createObjectNode().put("username", username).put("password", password).toString();
		String json = mvc.perform(post("/user/login").contentType(MediaType.APPLICATION_JSON).content(body))
				.andReturn().getResponse().getContentAsString();
		return mapper.readValue(json, Map.class);
	}

	@Test
	public void login() throws Exception {
		Map<?, ?> result = login("admin", "123456");
		assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
		String state = (String) result.get("data");
		assertEquals("admin", RedisUtil.redisTemplateString.opsForValue().get(appConfig.getRedisKey("login.state", state)));
	}

	@Test
	public void loginWithWrongPassword() throws Exception {
		Map<?, ?> result = login("admin", "wrong-password");
		assertEquals(StateEnum.ILLEGAL_ACCOUNT_PASSWORD_REQUEST_VALIDCODE.getCode(), result.get("state"));
		assertEquals(1, RedisUtil.redisTemplateInteger.opsForValue().get(appConfig.getRedisKey("login.retry", "admin")));
	}
}
