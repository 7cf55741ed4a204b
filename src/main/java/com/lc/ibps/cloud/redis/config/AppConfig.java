/*
 * Builds redis key names by joining the configured redis.key-prefix and any number of parts with
 * colons. Every module shown here builds keys through it, so they share one namespace.
 */
package com.lc.ibps.cloud.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * redis 键配置：键前缀 redis.key-prefix。
 */
@Component
public class AppConfig {

	@Value("${redis.key-prefix}")
	private String keyPrefix;

	/**
	 * 前缀与各部分以 ":" 连接，如 ibps:oauth:access.token:xxx。
	 */
	public String getRedisKey(String... parts) {
		// With prefix ibps, the parts register_mobile and m give ibps:register_mobile:m. No parts,
		// or a null array, give just ibps.
		StringBuilder key = new StringBuilder(keyPrefix);
		if (parts != null) {
			for (String part : parts) {
				key.append(':').append(part);
			}
		}
		return key.toString();
	}
}
