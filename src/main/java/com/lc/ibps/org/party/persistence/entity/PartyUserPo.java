/*
 * Serializable user bean shared by the user repositories and the SPI service. Besides the user
 * columns it carries status, which the queries take from the joined employee row. Status is null
 * when no employee row exists, because the join is a LEFT JOIN.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户（IBPS_PARTY_USER），状态取自员工表 STATUS_。
 * id 与 userId 都是 IBPS_PARTY_USER.ID_（= 员工 ID_）。
 */
public class PartyUserPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * The repository SQL fills this through the USER_ID_ alias, and the SPI mapper copies it from
	 * ID_, so for those reads it equals id.
	 */
	private String userId;
	private String account;
	/**
	 * Holds plain text when handed to PartyUser.updatePassword. Holds the stored hash when read
	 * from the database.
	 */
	private String password;
	private String fullname;
	private String mobile;
	private String email;
	/** 超级管理员 Y/N */
	private String isSuper;
	/**
	 * The SPI service's user query does not select this column, so it stays null on users from
	 * that service.
	 */
	private String wcAccount;
	private String dataCheck;
	private String tenantId;
	private Date createTime;
	private Date updateTime;
	/** 员工状态 */
	private String status;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getFullname() { return fullname; }
	public void setFullname(String fullname) { this.fullname = fullname; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getIsSuper() { return isSuper; }
	public void setIsSuper(String isSuper) { this.isSuper = isSuper; }
	/**
	 * Only 'Y' in any case counts as super; null, 'N' or any other text gives false.
	 */
	public boolean isSuper() { return "Y".equalsIgnoreCase(isSuper); }
	public String getWcAccount() { return wcAccount; }
	public void setWcAccount(String wcAccount) { this.wcAccount = wcAccount; }
	public String getDataCheck() { return dataCheck; }
	public void setDataCheck(String dataCheck) { this.dataCheck = dataCheck; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public Date getUpdateTime() { return updateTime; }
	public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
