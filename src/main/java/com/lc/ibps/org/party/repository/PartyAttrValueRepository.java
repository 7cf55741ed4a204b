/*
 * Finds the attribute value row for an attribute id and a value, uncached, so callers can learn
 * which party holds that value. The first row wins on duplicates.
 */
package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.PartyAttrValuePo;

/**
 * 参与者扩展属性值仓库（IBPS_PARTY_ATTR_VALUE）。
 */
@Repository
public class PartyAttrValueRepository extends AbstractPartyRepository<PartyAttrValuePo> {

	public PartyAttrValueRepository() {
		super(PartyAttrValuePo.class);
	}

	/** 按属性 id 与属性值获取 */
	public PartyAttrValuePo findByAttrKeyAndValue(String attrId, String value) {
		return one("SELECT * FROM IBPS_PARTY_ATTR_VALUE WHERE ATTR_ID_ = ? AND VALUE_ = ?", attrId, value);
	}
}
