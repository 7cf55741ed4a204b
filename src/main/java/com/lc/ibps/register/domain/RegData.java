/*
 * Writes registered users to IBPS_REG_DATA through plain JDBC. create fills in a new ID, the
 * creation time and the password hash before inserting. update changes only the last login time
 * and the login count. updatePasswd rehashes the password and rewrites only that column. Both
 * create and updatePasswd replace the password on the passed object with its hash, so the caller's
 * object no longer holds the plain text afterwards.
 */
package com.lc.ibps.register.domain;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.register.persistence.entity.RegDataPo;

/**
 * 注册用户领域服务；调用方传入明文密码，这里保存其SHA-256
 */
@Service
public class RegData {

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * 新建注册用户（新ID、创建时间、SHA-256密码）
	 */
	public void create(RegDataPo po) {
		po.setId(UniqueIdUtil.getId());
		po.setCreateTime(new Date());
		po.setPassWd(EncryptUtil.encryptSha256(po.getPassWd()));
		jdbcTemplate.update("INSERT INTO IBPS_REG_DATA (ID_, MOBILE_, PASS_WD_, LAST_LOGIN_TIME_, LOGIN_TIMES_, CREATE_TIME_) VALUES (?, ?, ?, ?, ?, ?)",
				po.getId(), po.getMobile(), po.getPassWd(), po.getLastLoginTime(), po.getLoginTimes(), po.getCreateTime());
	}

	/**
	 * 更新登录时间和登录次数
	 */
	public void update(RegDataPo po) {
		// An unknown ID changes no rows, and the returned update count is not checked, so that
		// case passes silently.
		jdbcTemplate.update("UPDATE IBPS_REG_DATA SET LAST_LOGIN_TIME_ = ?, LOGIN_TIMES_ = ? WHERE ID_ = ?",
				po.getLastLoginTime(), po.getLoginTimes(), po.getId());
	}

	/**
	 * 修改密码（传入明文，保存SHA-256）
	 */
	public void updatePasswd(RegDataPo po) {
		po.setPassWd(EncryptUtil.encryptSha256(po.getPassWd()));
		jdbcTemplate.update("UPDATE IBPS_REG_DATA SET PASS_WD_ = ? WHERE ID_ = ?", po.getPassWd(), po.getId());
	}
}
