/*
 * Reads registered users from IBPS_REG_DATA with JdbcTemplate. Each lookup shares one column list
 * and one row mapper, and one() keeps only the first row or gives null, so a mobile stored twice
 * returns whichever row the database lists first. isExist returns nothing: it returns normally
 * when the mobile is unused and throws BaseException when it is already stored.
 */
package com.lc.ibps.register.repository;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.register.persistence.entity.RegDataPo;

/**
 * 注册用户仓库（IBPS_REG_DATA）
 */
@Repository
public class RegDataRepository {

	private static final String SELECT = "SELECT ID_, MOBILE_, PASS_WD_, LAST_LOGIN_TIME_, LOGIN_TIMES_, CREATE_TIME_ FROM IBPS_REG_DATA";

	private static final RowMapper<RegDataPo> MAPPER = (rs, i) -> {
		RegDataPo po = new RegDataPo();
		po.setId(rs.getString("ID_"));
		po.setMobile(rs.getString("MOBILE_"));
		po.setPassWd(rs.getString("PASS_WD_"));
		po.setLastLoginTime(rs.getTimestamp("LAST_LOGIN_TIME_"));
		// getObject with Long.class keeps a NULL count as null, where getLong would turn it into
		// 0.
		po.setLoginTimes((Long) rs.getObject("LOGIN_TIMES_", Long.class));
		po.setCreateTime(rs.getTimestamp("CREATE_TIME_"));
		return po;
	};

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * 按手机号查询，不存在返回null
	 */
	public RegDataPo getByMobile(String mobile) {
		return one(jdbcTemplate.query(SELECT + " WHERE MOBILE_ = ?", MAPPER, mobile));
	}

	/**
	 * 按ID查询，不存在返回null
	 */
	public RegDataPo get(String id) {
		return one(jdbcTemplate.query(SELECT + " WHERE ID_ = ?", MAPPER, id));
	}

	/**
	 * 手机号已注册时抛出异常
	 */
	public void isExist(String mobile) {
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM IBPS_REG_DATA WHERE MOBILE_ = ?", Integer.class, mobile);
		// COUNT always yields one row, so the null check only guards the unboxing in the
		// comparison.
		if (count != null && count > 0) {
			throw new BaseException(StateEnum.ILLEGAL_USER_REGISTRATION.getCode(), StateEnum.ILLEGAL_USER_REGISTRATION.getText() + "：" + mobile + " 已注册");
		}
	}

	private static RegDataPo one(List<RegDataPo> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
