/*
 * Loads organisations by id through the base cache. No id function is given, so entries leave only
 * through the size limit or the ten-minute expiry.
 */
package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;

/**
 * 组织仓库（IBPS_PARTY_ORG）。
 */
@Repository
public class PartyOrgRepository extends AbstractPartyRepository<PartyOrgPo> {

	public PartyOrgRepository() {
		super(PartyOrgPo.class);
	}

	/** 按 id 获取（缓存） */
	public PartyOrgPo get(String id) {
		return cached("id:" + id, () -> one("SELECT * FROM IBPS_PARTY_ORG WHERE ID_ = ?", id));
	}
}
