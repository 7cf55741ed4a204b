/*
 * Loads groups for a list of ids with a single IN query.
 */
package com.lc.ibps.org.party.repository;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;

/**
 * 用户组仓库（IBPS_PARTY_GROUP）。
 */
@Repository
public class PartyGroupRepository extends AbstractPartyRepository<PartyGroupPo> {

	public PartyGroupRepository() {
		super(PartyGroupPo.class);
	}

	/** 按 id 列表查询 */
	public List<PartyGroupPo> findByIds(List<String> ids) {
		// Returns an empty list without querying for null or empty input, since IN () is not valid
		// SQL.
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		// Builds one placeholder per id; for example, three ids give '?, ?, ?'.
		String marks = String.join(", ", Collections.nCopies(ids.size(), "?"));
		return list("SELECT * FROM IBPS_PARTY_GROUP WHERE ID_ IN (" + marks + ")", ids.toArray());
	}
}
