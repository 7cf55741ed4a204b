package com.lc.ibps.cloud.redis.utils;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * redis 模板持有类，启动时由 com.lc.ibps.cloud.redis.config.RedisTemplateConfig 赋值。
 */
public class RedisUtil {

	/** String 键，JDK 序列化的值与 hash 值 */
	public static RedisTemplate<String, Object> redisTemplate;
	/** 键、值全部 String */
	public static RedisTemplate<String, String> redisTemplateString;
	/** String 键，整数值 */
	public static RedisTemplate<String, Integer> redisTemplateInteger;

	private RedisUtil() {
	}
}
