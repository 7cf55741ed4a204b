/*
 * Reads a user's roles by joining the role table with the user-role relation. Nothing here is
 * cached, so every call hits the database.
 */
package com.lc.ibps.org.party.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.DefaultPartyRolePo;

/**
 * 角色仓库（IBPS_PARTY_ROLE，用户角色关系 IBPS_PARTY_USER_ROLE）。
 */
@Repository
public class DefaultPartyRoleRepository extends AbstractPartyRepository<DefaultPartyRolePo> {

	public DefaultPartyRoleRepository() {
		super(DefaultPartyRolePo.class);
	}

	/** 用户的角色 */
	public List<DefaultPartyRolePo> findUserRolesByUserId(String userId) {
		return list("SELECT R.* FROM IBPS_PARTY_ROLE R JOIN IBPS_PARTY_USER_ROLE UR ON UR.ROLE_ID_ = R.ID_"
				+ " WHERE UR.USER_ID_ = ?", userId);
	}
}
