/*
 * Binds secret.request-secret-value into a Spring bean; the value is held as given and is null
 * when the property is absent.
 */
package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 请求密钥配置（前缀 secret）。
 * 密码等于 requestSecretValue 时跳过密码校验（其他系统登录、手机验证码已校验）。
 */
@Component
@ConfigurationProperties(prefix = "secret")
public class SecrectConfig {

	/** 共享密钥 */
	private String requestSecretValue;

	public String getRequestSecretValue() {
		return requestSecretValue;
	}

	public void setRequestSecretValue(String requestSecretValue) {
		this.requestSecretValue = requestSecretValue;
	}
}
