/*
 * Binds the id.type property; the value is kept exactly as given and is null when unset.
 */
package com.lc.ibps.cloud.identifier.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 主键生成配置（前缀 id）：type 为 SnowFlake 或 uuid。
 */
@Component
@ConfigurationProperties(prefix = "id")
public class IdConfig {

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
