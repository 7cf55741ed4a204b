/*
 * Finds an attribute definition by its key, without caching. If several rows share the key, the
 * first row returned is used.
 */
package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.PartyAttrPo;

/**
 * 参与者扩展属性定义仓库（IBPS_PARTY_ATTR）。
 */
@Repository
public class PartyAttrRepository extends AbstractPartyRepository<PartyAttrPo> {

	public PartyAttrRepository() {
		super(PartyAttrPo.class);
	}

	/** 按属性 key 获取 */
	public PartyAttrPo getByAttrKey(String key) {
		return one("SELECT * FROM IBPS_PARTY_ATTR WHERE KEY_ = ?", key);
	}
}
