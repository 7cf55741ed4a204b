/*
 * Spring Boot entry point. Scanning com.lc.ibps, not just this package, also picks up components
 * in sibling packages.
 */
package com.lc.ibps.cloud.oauth.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 认证服务启动类
 *
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class OauthServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(OauthServerApplication.class, args);
	}
}
