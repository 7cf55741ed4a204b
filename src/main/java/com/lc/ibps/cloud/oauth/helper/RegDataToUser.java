/*
 * Converts a registration record into a user object through one static method; the class holds no
 * state and cannot be instantiated.
 */
package com.lc.ibps.cloud.oauth.helper;

import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.register.persistence.entity.RegDataPo;

/**
 * 注册用户转换为用户
 */
public class RegDataToUser {

	/** 员工正常状态 */
	private static final String STATUS_ACTIVED = "actived";

	private RegDataToUser() {
	}

	/**
	 * 注册用户 -> 用户：ID为注册ID，账号/姓名为手机号，状态为正常
	 */
	public static PartyUserPo toUser(RegDataPo regDataPo) {
		// Null in gives null out, so callers need not check first.
		if (regDataPo == null) {
			return null;
		}
		PartyUserPo user = new PartyUserPo();
		user.setId(regDataPo.getId());
		// id and userId both take the registration id, so a lookup by either matches the same
		// record.
		user.setUserId(regDataPo.getId());
		user.setAccount(regDataPo.getMobile());
		user.setMobile(regDataPo.getMobile());
		// The password is copied as stored on the registration record, with no re-encoding here.
		user.setPassword(regDataPo.getPassWd());
		user.setFullname(regDataPo.getMobile());
		user.setStatus(STATUS_ACTIVED);
		// Fields not set here keep the defaults of a new PartyUserPo.
		user.setCreateTime(regDataPo.getCreateTime());
		return user;
	}
}
