/*
 * Finds lock records whose unlock time has passed for one lock mode.
 */
package com.lc.ibps.org.party.repository;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.org.constant.LockMode;
import com.lc.ibps.org.party.persistence.entity.PartyUserLimitPo;

/**
 * 账号锁定记录仓库（IBPS_PARTY_USER_LIMIT）。
 */
@Repository
public class PartyUserLimitRepository extends AbstractPartyRepository<PartyUserLimitPo> {

	public PartyUserLimitRepository() {
		super(PartyUserLimitPo.class);
	}

	/** 指定锁定模式下解锁时间已到（UNLOCK_TIME_ <= now）的记录 */
	public List<PartyUserLimitPo> findByUnlockTime(LockMode mode, Date now) {
		// A null mode returns an empty list without querying. Rows match only when their stored
		// MODE_ equals mode.getValue(), and an UNLOCK_TIME_ equal to now counts as due.
		if (mode == null) {
			return Collections.emptyList();
		}
		return list("SELECT * FROM IBPS_PARTY_USER_LIMIT WHERE MODE_ = ? AND UNLOCK_TIME_ <= ?", mode.getValue(), now);
	}
}
