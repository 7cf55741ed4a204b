/*
 * Holds the local user-context cache settings that Spring Boot binds from properties under
 * user.context. With nothing configured the cache is off, named context.user, capped at 1000
 * entries and kept 10 minutes after writing. The class has only accessors; whatever builds the
 * cache reads these values.
 */
package com.lc.ibps.cloud.oauth.server.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 用户上下文本地缓存配置（user.context.*）
 */
@Component
@ConfigurationProperties(prefix = "user.context")
public class UserContextConfig {

	/** 是否用本地 Caffeine 缓存用户上下文 */
	private boolean enabled;
	/** 缓存名称 */
	private String cacheName = "context.user";
	/** 最大条数 */
	private long maximumSize = 1000L;
	/** 写入后有效期（分钟） */
	private long duration = 10L;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public long getMaximumSize() {
		return maximumSize;
	}

	/**
	 * Values are stored as given; nothing here rejects zero or negative sizes or durations.
	 */
	public void setMaximumSize(long maximumSize) {
		this.maximumSize = maximumSize;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
