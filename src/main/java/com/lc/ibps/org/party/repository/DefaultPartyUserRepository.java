/*
 * Looks up users as DefaultPartyUserPo with the SQL shared from PartyUserRepository. Lookups by id
 * and by account are cached separately from that repository's cache.
 */
package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

/**
 * 默认用户仓库（同 PartyUserRepository 的表和查询），带缓存。
 */
@Repository
public class DefaultPartyUserRepository extends AbstractPartyRepository<DefaultPartyUserPo> {

	public DefaultPartyUserRepository() {
		super(DefaultPartyUserPo.class, DefaultPartyUserPo::getId);
	}

	/** 当前线程的参与者仓库查询跳过缓存，直到 removeSkipCache */
	public void setSkipCache() {
		skipCache(true);
	}

	public void removeSkipCache() {
		skipCache(false);
	}

	/** 按 id 获取（缓存） */
	public DefaultPartyUserPo get(String id) {
		return cached("id:" + id, () -> one(PartyUserRepository.USER_SQL + " WHERE U.ID_ = ?", id));
	}

	/** 按账号、手机号或邮箱获取（缓存） */
	public DefaultPartyUserPo getByAccount4Cache(String account) {
		// The account is bound four times: three times for the account, mobile and email matches,
		// and once for the exact-match ordering.
		return cached("account:" + account, () -> one(PartyUserRepository.BY_ACCOUNT_SQL, account, account, account, account));
	}

	/** 按企业微信账号获取 */
	public DefaultPartyUserPo getByWcAccount(String wcAccount) {
		// This lookup and the mobile lookup below go straight to the database. With several
		// matches, the first row returned is used.
		return one(PartyUserRepository.USER_SQL + " WHERE U.WC_ACCOUNT_ = ?", wcAccount);
	}

	/** 按手机号获取 */
	public DefaultPartyUserPo getByMobile(String mobile) {
		return one(PartyUserRepository.USER_SQL + " WHERE U.MOBILE_ = ?", mobile);
	}

	/** 清除用户的缓存 */
	public void evict(String userId) {
		evictById(userId);
	}
}
