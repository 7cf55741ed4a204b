/*
 * Locks and unlocks every employee whose user record has a given account. Each matching user id
 * gets its employee status changed and its cached employee and user entries evicted. A lock record
 * is then added to or removed from IBPS_PARTY_USER_LIMIT.
 */
package com.lc.ibps.org.party.domain;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.org.party.repository.DefaultPartyUserRepository;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;

/**
 * 员工领域服务：按账号锁定/解锁。
 */
@Service
public class PartyEmployee {

	private static final Logger logger = LoggerFactory.getLogger(PartyEmployee.class);

	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private PartyEmployeeRepository partyEmployeeRepository;
	@Resource
	private PartyUserRepository partyUserRepository;
	@Resource
	private DefaultPartyUserRepository defaultPartyUserRepository;

	/**
	 * 锁定账号：员工状态置为 locked，并记录锁定（解锁时间 = 现在 + minutes 分钟）。
	 */
	public void lockByAccount(String account, String mode, int minutes) {
		// The status change goes through updateStatus first so the caches are cleared. The lock
		// record is inserted even when no user has this account.
		updateStatus(account, "UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = 'locked' WHERE ID_ = ?");
		Date now = new Date();
		// The long literal keeps the multiplication in long arithmetic. For example, minutes 30
		// gives 1,800,000 ms added to now as the unlock time.
		jdbcTemplate.update("INSERT INTO IBPS_PARTY_USER_LIMIT (ID_, ACCOUNT_, MODE_, LOCK_TIME_, UNLOCK_TIME_) VALUES (?, ?, ?, ?, ?)",
				UniqueIdUtil.getId(), account, mode, now, new Date(now.getTime() + minutes * 60000L));
		logger.info("Account {} locked for {} minutes, mode {}.", account, minutes, mode);
	}

	/**
	 * 解锁账号：锁定状态的员工恢复为 actived，删除该账号的锁定记录。
	 */
	public void unlockByAccount(String account) {
		// Only rows currently 'locked' are set back to 'actived', so other statuses stay as they
		// are. Every lock record for the account is then deleted, whatever its mode.
		updateStatus(account, "UPDATE IBPS_PARTY_EMPLOYEE SET STATUS_ = 'actived' WHERE ID_ = ? AND STATUS_ = 'locked'");
		jdbcTemplate.update("DELETE FROM IBPS_PARTY_USER_LIMIT WHERE ACCOUNT_ = ?", account);
		logger.info("Account {} unlocked.", account);
	}

	/** 对账号对应的员工执行状态更新，并清除其缓存 */
	private void updateStatus(String account, String sql) {
		// One account can map to several user ids, and each id is also the employee ID_. All three
		// repositories are evicted because the user entities carry the employee status taken from
		// a join.
		List<String> ids = jdbcTemplate.queryForList("SELECT ID_ FROM IBPS_PARTY_USER WHERE ACCOUNT_ = ?", String.class, account);
		for (String id : ids) {
			jdbcTemplate.update(sql, id);
			partyEmployeeRepository.evict(id);
			partyUserRepository.evict(id);
			defaultPartyUserRepository.evict(id);
		}
	}
}
