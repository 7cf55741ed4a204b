/*
 * Holds the account-lock settings bound from user.limit properties and checks whether an account
 * is currently locked. verifyNoLogin reads none of enabled, retry, mode or time. It only looks for
 * lock rows already present in IBPS_PARTY_USER_LIMIT, so the caller decides when to check and who
 * writes those rows. The JdbcTemplate is fetched from the application context on each call instead
 * of being injected.
 */
package com.lc.ibps.cloud.oauth.server.config;

import java.util.Date;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;

/**
 * 用户锁定配置（user.limit.*）：密码错误次数达到 retry 后按 mode 锁定 time 分钟
 */
@Component
@ConfigurationProperties(prefix = "user.limit")
public class UserLimitConfig {

	/** 是否开启自动锁定 */
	private boolean enabled;
	/** 锁定的密码错误次数 */
	private int retry = 5;
	/** 锁定模式：auto / manual */
	private String mode = "auto";
	/** 锁定时长（分钟） */
	private int time = 30;

	/**
	 * 账号存在未到解锁时间的锁定记录时禁止登录
	 *
	 * @param account 账号
	 */
	public void verifyNoLogin(String account) {
		// A lock blocks login only while its UNLOCK_TIME_ is strictly later than the current time.
		// A row unlocking at 10:30 blocks a login at 10:29 but not one at 10:30.
		Integer count = AppUtil.getBean(JdbcTemplate.class).queryForObject(
				"SELECT COUNT(*) FROM IBPS_PARTY_USER_LIMIT WHERE ACCOUNT_ = ? AND UNLOCK_TIME_ > ?",
				Integer.class, account, new Date());
		// The null guard keeps an absent result from being unboxed. Any positive count rejects the
		// login, whether one lock row or several match.
		if (count != null && count > 0) {
			throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
