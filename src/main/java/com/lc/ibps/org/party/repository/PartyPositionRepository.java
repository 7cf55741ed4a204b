/*
 * Lists a user's positions through the user-position relation. It picks the main position by
 * adding an IS_MAIN_ = 'Y' filter to the same join.
 */
package com.lc.ibps.org.party.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;

/**
 * 岗位仓库（IBPS_PARTY_POSITION，用户岗位关系 IBPS_PARTY_USER_POSITION）。
 */
@Repository
public class PartyPositionRepository extends AbstractPartyRepository<PartyPositionPo> {

	private static final String BY_USER_SQL = "SELECT P.* FROM IBPS_PARTY_POSITION P"
			+ " JOIN IBPS_PARTY_USER_POSITION UP ON UP.POSITION_ID_ = P.ID_ WHERE UP.USER_ID_ = ?";

	public PartyPositionRepository() {
		super(PartyPositionPo.class);
	}

	/** 用户的全部岗位 */
	public List<PartyPositionPo> findByUserId(String userId) {
		return list(BY_USER_SQL, userId);
	}

	/** 用户的主岗位 */
	public PartyPositionPo findMainPostByUserId(String userId) {
		// If several rows are marked main, the first returned is used; if none is, the result is
		// null.
		return one(BY_USER_SQL + " AND UP.IS_MAIN_ = 'Y'", userId);
	}
}
