/*
 * Lists the user-group relation rows for one user straight from the database, without caching.
 */
package com.lc.ibps.org.party.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.PartyUserGroupPo;

/**
 * 用户与用户组关系仓库（IBPS_PARTY_USER_GROUP）。
 */
@Repository
public class PartyUserGroupRepository extends AbstractPartyRepository<PartyUserGroupPo> {

	public PartyUserGroupRepository() {
		super(PartyUserGroupPo.class);
	}

	/** 用户所在的组关系 */
	public List<PartyUserGroupPo> findByUserId(String userId) {
		return list("SELECT * FROM IBPS_PARTY_USER_GROUP WHERE USER_ID_ = ?", userId);
	}
}
