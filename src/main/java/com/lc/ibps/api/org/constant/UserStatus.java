/*
 * Lists the employee status values, each carrying the lowercase string that getValue returns for
 * the status column.
 */
package com.lc.ibps.api.org.constant;

/**
 * 用户（员工）状态，对应 IBPS_PARTY_EMPLOYEE.STATUS_。
 */
public enum UserStatus {

	/** 未激活 */
	INACTIVE("inactive"),
	/** 锁定 */
	LOCKED("locked"),
	/** 过期 */
	EXPIRED("expired"),
	/** 禁用 */
	DISABLED("disabled"),
	/** 删除 */
	DELETED("deleted");

	private final String value;

	UserStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
