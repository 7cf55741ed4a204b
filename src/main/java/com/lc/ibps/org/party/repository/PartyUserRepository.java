/*
 * Reads users joined with their employee status, caching id lookups and evicting them by id. When
 * registration is enabled, an id with no user row falls back to registration data.
 */
package com.lc.ibps.org.party.repository;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.cloud.oauth.helper.RegDataToUser;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.register.constants.RegDBConstants;
import com.lc.ibps.register.repository.RegDataRepository;

/**
 * 用户仓库（IBPS_PARTY_USER，状态取自 IBPS_PARTY_EMPLOYEE）。
 */
@Repository
public class PartyUserRepository extends AbstractPartyRepository<PartyUserPo> {

	/** 用户查询：userId 与 id 同为 ID_，状态来自员工表 */
	static final String USER_SQL = "SELECT U.*, U.ID_ USER_ID_, E.STATUS_ FROM IBPS_PARTY_USER U"
			+ " LEFT JOIN IBPS_PARTY_EMPLOYEE E ON E.ID_ = U.ID_";
	/** 按账号、手机号或邮箱查询，账号完全匹配优先（参数：账号 ×4） */
	static final String BY_ACCOUNT_SQL = USER_SQL + " WHERE U.ACCOUNT_ = ? OR U.MOBILE_ = ? OR U.EMAIL_ = ?"
			+ " ORDER BY CASE WHEN U.ACCOUNT_ = ? THEN 0 ELSE 1 END";

	@Resource
	private RegDataRepository regDataRepository;

	public PartyUserRepository() {
		super(PartyUserPo.class, PartyUserPo::getId);
	}

	/** 按 id 获取（缓存）；注册模式下不是用户时取注册用户 */
	public PartyUserPo get(String id) {
		PartyUserPo po = cached("id:" + id, () -> one(USER_SQL + " WHERE U.ID_ = ?", id));
		if (po == null && RegDBConstants.REGISTER_ENABLED) {
			// The fallback result is built after the cache lookup and is never stored in the
			// cache. Each call for such an id therefore queries the registration repository again.
			po = RegDataToUser.toUser(regDataRepository.get(id));
		}
		return po;
	}

	/** 按账号、手机号或邮箱获取 */
	public PartyUserPo getByAccount(String account) {
		// Not cached. For example, if value v is user A's mobile and user B's account, B sorts
		// first with 0 and is returned.
		return one(BY_ACCOUNT_SQL, account, account, account, account);
	}

	/** 清除用户的缓存 */
	public void evict(String userId) {
		evictById(userId);
	}
}
