/*
 * Bean for one lock record: the locked account, the lock mode, when it was locked and when it may
 * be unlocked.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.util.Date;

/**
 * 账号锁定记录（IBPS_PARTY_USER_LIMIT）。
 */
public class PartyUserLimitPo {

	private String id;
	private String account;
	/**
	 * Matched against LockMode.getValue() when due locks are looked up, so stored values must use
	 * the same text.
	 */
	private String mode;
	private Date lockTime;
	/**
	 * When written by PartyEmployee.lockByAccount, this is lockTime plus the lock minutes.
	 */
	private Date unlockTime;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public Date getLockTime() { return lockTime; }
	public void setLockTime(Date lockTime) { this.lockTime = lockTime; }
	public Date getUnlockTime() { return unlockTime; }
	public void setUnlockTime(Date unlockTime) { this.unlockTime = unlockTime; }
}
