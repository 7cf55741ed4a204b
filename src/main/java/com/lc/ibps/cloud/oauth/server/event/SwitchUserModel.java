/*
 * Immutable data carried as the source of a SwitchUserEvent. All four fields are final and set
 * once by the constructor, so listeners can read them without copying. A listener gets it back by
 * casting the event's getSource() result.
 */
package com.lc.ibps.cloud.oauth.server.event;

/**
 * 切换用户事件数据：管理员（原账号）切换到目标用户
 */
public class SwitchUserModel {

	/** 原账号 */
	private final String primaryAccount;
	/** 原用户姓名 */
	private final String primaryFullname;
	/** 目标用户账号 */
	private final String targetUsername;
	/** 租户ID */
	private final String tenantId;

	/**
	 * All four parameters are Strings, so passing them out of order compiles without error. The
	 * order is primary account, primary full name, target username, then tenant id.
	 */
	public SwitchUserModel(String primaryAccount, String primaryFullname, String targetUsername, String tenantId) {
		this.primaryAccount = primaryAccount;
		this.primaryFullname = primaryFullname;
		this.targetUsername = targetUsername;
		this.tenantId = tenantId;
	}

	public String getPrimaryAccount() {
		return primaryAccount;
	}

	public String getPrimaryFullname() {
		return primaryFullname;
	}

	public String getTargetUsername() {
		return targetUsername;
	}

	public String getTenantId() {
		return tenantId;
	}
}
