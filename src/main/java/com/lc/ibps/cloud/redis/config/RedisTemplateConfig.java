/*
 * Builds three RedisTemplate instances on one shared connection factory once the bean is created,
 * and publishes them through RedisUtil's static fields for code that is not Spring-managed. The
 * object template stores JDK-serialized values, the string template stores text, and the integer
 * template stores numbers as text. Static callers such as AliyunMessageUtil find null templates
 * until init has run.
 */
package com.lc.ibps.cloud.redis.config;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import com.lc.ibps.cloud.redis.utils.RedisUtil;

/**
 * 启动时由连接工厂构建三个 RedisTemplate 并写入 RedisUtil 的静态字段。
 * 键与 hash 键都用 String 序列化，以便同一键可经不同模板读写、删除。
 */
@Configuration
public class RedisTemplateConfig {

	private final RedisConnectionFactory connectionFactory;

	public RedisTemplateConfig(RedisConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Runs once after constructor injection, so the connection factory is available when the
	 * templates are built.
	 */
	@PostConstruct
	public void init() {
		StringRedisSerializer string = StringRedisSerializer.UTF_8;

		// 值与 hash 值用 JDK 序列化（图形验证码对象等）
		RedisTemplate<String, Object> objectTemplate = new RedisTemplate<String, Object>();
		objectTemplate.setConnectionFactory(connectionFactory);
		JdkSerializationRedisSerializer jdk = new JdkSerializationRedisSerializer(getClass().getClassLoader());
		objectTemplate.setKeySerializer(string);
		objectTemplate.setHashKeySerializer(string);
		objectTemplate.setValueSerializer(jdk);
		objectTemplate.setHashValueSerializer(jdk);
		// These templates are created with new rather than as beans, so afterPropertiesSet must be
		// called by hand to finish their setup before use.
		objectTemplate.afterPropertiesSet();

		// 全部 String 序列化
		StringRedisTemplate stringTemplate = new StringRedisTemplate(connectionFactory);

		// 值为整数（登录重试计数）
		RedisTemplate<String, Integer> integerTemplate = new RedisTemplate<String, Integer>();
		integerTemplate.setConnectionFactory(connectionFactory);
		integerTemplate.setKeySerializer(string);
		integerTemplate.setHashKeySerializer(string);
		// Integers are stored as decimal text, so 3 is written as "3". Redis numeric commands such
		// as INCR can then work on the stored value, and the string template can read it as well.
		integerTemplate.setValueSerializer(new GenericToStringSerializer<Integer>(Integer.class));
		integerTemplate.afterPropertiesSet();

		// Assigned last, so every template is fully configured before other code can see it.
		RedisUtil.redisTemplate = objectTemplate;
		RedisUtil.redisTemplateString = stringTemplate;
		RedisUtil.redisTemplateInteger = integerTemplate;
	}
}
