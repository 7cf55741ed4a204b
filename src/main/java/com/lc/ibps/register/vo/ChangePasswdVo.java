/*
 * Mutable request body for a password change. It carries the values only and checks nothing, not
 * even whether newPassword equals repeatPassword.
 */
package com.lc.ibps.register.vo;

/**
 * 注册用户修改密码对象（密码可能经前端加密）
 */
public class ChangePasswdVo {

	/** 用户ID（取第一个） */
	private String[] userIds;
	/** 原密码 */
	private String primitivePassword;
	/** 新密码 */
	private String newPassword;
	/** 重复新密码 */
	private String repeatPassword;

	/**
	 * The stored array itself is returned, not a copy, so a caller's changes to it also change
	 * this object.
	 */
	public String[] getUserIds() {
		return userIds;
	}

	public void setUserIds(String[] userIds) {
		this.userIds = userIds;
	}

	public String getPrimitivePassword() {
		return primitivePassword;
	}

	public void setPrimitivePassword(String primitivePassword) {
		this.primitivePassword = primitivePassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getRepeatPassword() {
		return repeatPassword;
	}

	public void setRepeatPassword(String repeatPassword) {
		this.repeatPassword = repeatPassword;
	}
}
