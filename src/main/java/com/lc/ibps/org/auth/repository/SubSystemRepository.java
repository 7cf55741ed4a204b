/*
 * Reads subsystems from IBPS_AUTH_SUBSYSTEM with plain JDBC, either one by alias or all that a
 * user may access. Every query maps rows through the shared MAPPER, which reads by column label.
 * Each SELECT must therefore return ID_, NAME_ and ALIAS_ under those names; S.ID_ still comes
 * back labelled ID_.
 */
package com.lc.ibps.org.auth.repository;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import com.lc.ibps.org.auth.persistence.entity.SubSystemPo;

/**
 * 子系统仓库（IBPS_AUTH_SUBSYSTEM）
 */
@Repository
public class SubSystemRepository {

	private static final RowMapper<SubSystemPo> MAPPER = (rs, i) -> {
		SubSystemPo po = new SubSystemPo();
		po.setId(rs.getString("ID_"));
		po.setName(rs.getString("NAME_"));
		po.setAlias(rs.getString("ALIAS_"));
		return po;
	};

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * 按别名查询子系统，不存在返回null
	 */
	public SubSystemPo getByAlias(String alias) {
		List<SubSystemPo> list = jdbcTemplate.query("SELECT ID_, NAME_, ALIAS_ FROM IBPS_AUTH_SUBSYSTEM WHERE ALIAS_ = ?", MAPPER, alias);
		// If several rows share the alias, the first returned is used; the query has no ORDER BY,
		// so which one that is depends on the database.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 用户可访问的子系统：超级管理员为全部，否则为其角色所属的子系统
	 */
	public List<SubSystemPo> getSubsystemListByUser(boolean isSuper, String account) {
		if (isSuper) {
			return jdbcTemplate.query("SELECT ID_, NAME_, ALIAS_ FROM IBPS_AUTH_SUBSYSTEM ORDER BY ID_", MAPPER);
		}
		// The roles are joined inside an IN subquery, so a subsystem reached through several roles
		// appears only once. A user with no matching roles gets an empty list, not null.
		String sql = "SELECT S.ID_, S.NAME_, S.ALIAS_ FROM IBPS_AUTH_SUBSYSTEM S WHERE S.ID_ IN ("
				+ " SELECT R.SYSTEM_ID_ FROM IBPS_PARTY_ROLE R"
				+ " JOIN IBPS_PARTY_USER_ROLE UR ON UR.ROLE_ID_ = R.ID_"
				+ " JOIN IBPS_PARTY_USER U ON U.ID_ = UR.USER_ID_"
				+ " WHERE U.ACCOUNT_ = ?) ORDER BY S.ID_";
		return jdbcTemplate.query(sql, MAPPER, account);
	}
}
