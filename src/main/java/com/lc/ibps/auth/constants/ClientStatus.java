/*
 * Maps each client status constant to the lowercase string kept in the client record's status
 * field.
 */
package com.lc.ibps.auth.constants;

/**
 * 客户端状态，对应 IBPS_AUTH_CLIENT.STATUS_。
 */
public enum ClientStatus {

	/** 待审核 */
	PEDDING("pedding"),
	/** 审核不通过 */
	NOPASS("nopass"),
	/** 已过期 */
	EXPIRED("expired");

	private final String value;

	ClientStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
