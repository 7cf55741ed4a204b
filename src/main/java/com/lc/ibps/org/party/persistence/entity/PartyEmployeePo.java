/*
 * Bean for an employee row, filled by the shared row mapper. Its id equals the user id, so the
 * user queries can join on ID_ and take STATUS_ from this table.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.util.Date;

/**
 * 员工（IBPS_PARTY_EMPLOYEE），ID_ 与用户 ID_ 相同。
 */
public class PartyEmployeePo {

	private String id;
	private String account;
	private String name;
	/**
	 * PartyEmployee writes 'locked' when locking an account. It writes 'actived' only when
	 * unlocking a row that is currently locked.
	 */
	private String status;
	private String gender;
	private String mobile;
	private String email;
	/** 主组织 id（GROUP_ID_） */
	private String groupID;
	/** 岗位 id 列表（POSITIONS_） */
	private String positions;
	private String tenantId;
	private Date createTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	/**
	 * The mixed-case name still maps from GROUP_ID_. The mapper compares names lowercased with
	 * underscores removed, so both become groupid.
	 */
	public String getGroupID() { return groupID; }
	public void setGroupID(String groupID) { this.groupID = groupID; }
	public String getPositions() { return positions; }
	public void setPositions(String positions) { this.positions = positions; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public Date getCreateTime() { return createTime; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
