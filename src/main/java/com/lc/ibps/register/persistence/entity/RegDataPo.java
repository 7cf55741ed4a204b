/*
 * Serializable holder for one IBPS_REG_DATA row plus the request-only validation code, filled and
 * read by RegData and RegDataRepository through its getters and setters. passWd holds plain text
 * when a caller passes it in, and the hash after RegData.create, after updatePasswd or after a
 * repository read. The repository mapper never sets validCode, so it is null on loaded objects.
 */
package com.lc.ibps.register.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 注册用户（IBPS_REG_DATA）；validCode 只随请求传入，不入库
 */
public class RegDataPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/** 手机号 */
	private String mobile;
	/** 密码（库中为SHA-256） */
	private String passWd;
	/** 短信验证码 */
	private String validCode;
	/** 最后登录时间 */
	private Date lastLoginTime;
	/** 登录次数 */
	private Long loginTimes;
	/** 创建时间 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassWd() {
		return passWd;
	}

	public void setPassWd(String passWd) {
		this.passWd = passWd;
	}

	public String getValidCode() {
		return validCode;
	}

	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	/**
	 * This is null rather than 0 when the column is NULL, because the repository reads it as a
	 * Long object.
	 */
	public Long getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(Long loginTimes) {
		this.loginTimes = loginTimes;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
