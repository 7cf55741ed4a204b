/*
 * Changes a user's stored password and drops that id from both user-repository caches, so later
 * reads see the new value.
 */
package com.lc.ibps.org.party.domain;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;

/**
 * 用户领域服务。
 */
@Service
public class PartyUser {

	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private PartyUserRepository partyUserRepository;
	@Resource
	private DefaultPartyUserRepository defaultPartyUserRepository;

	/**
	 * 修改密码：po.getPassword() 为明文，保存其 SHA-256 并更新 UPDATE_TIME_，然后清除用户缓存。
	 */
	public void updatePassword(PartyUserPo po) {
		// The caller passes plain text, and only the result of EncryptUtil.encryptSha256 is
		// stored, with UPDATE_TIME_ set to now. An unknown id updates no rows and raises no error.
		jdbcTemplate.update("UPDATE IBPS_PARTY_USER SET PASSWORD_ = ?, UPDATE_TIME_ = ? WHERE ID_ = ?",
				EncryptUtil.encryptSha256(po.getPassword()), new Date(), po.getId());
		partyUserRepository.evict(po.getId());
		defaultPartyUserRepository.evict(po.getId());
	}
}
