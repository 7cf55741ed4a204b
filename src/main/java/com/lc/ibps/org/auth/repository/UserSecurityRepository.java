/*
 * Reads the default password policy (minimum length, maximum length and time limit) for a tenant.
 * It falls back to the shared policy rows whose tenant is null or empty.
 */
package com.lc.ibps.org.auth.repository;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import com.lc.ibps.org.auth.persistence.entity.UserSecurityPo;

/**
 * 用户密码安全策略仓库（IBPS_AUTH_USER_SECURITY）
 */
@Repository
public class UserSecurityRepository {

	/**
	 * Maps only the three selected columns. getObject with Integer.class leaves a SQL NULL as null
	 * rather than 0.
	 */
	private static final RowMapper<UserSecurityPo> MAPPER = (rs, i) -> {
		UserSecurityPo po = new UserSecurityPo();
		po.setMinLength((Integer) rs.getObject("MIN_LENGTH_", Integer.class));
		po.setMaxLength((Integer) rs.getObject("MAX_LENGTH_", Integer.class));
		po.setTimeLimit((Integer) rs.getObject("TIME_LIMIT_", Integer.class));
		return po;
	};

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * 租户的默认安全策略（IS_DEFAULT_='Y'），没有时取公共的（TENANT_ID_ 为空），都没有返回null
	 */
	public UserSecurityPo getDefaultUserSecurity(String tenantId) {
		String select = "SELECT MIN_LENGTH_, MAX_LENGTH_, TIME_LIMIT_ FROM IBPS_AUTH_USER_SECURITY WHERE IS_DEFAULT_ = 'Y' AND ";
		List<UserSecurityPo> list;
		// A null or blank tenantId skips the tenant query and goes straight to the shared policy.
		if (tenantId != null && !tenantId.trim().isEmpty()) {
			// If several default rows match, the first row returned is used, since no ORDER BY
			// fixes the order.
			list = jdbcTemplate.query(select + "TENANT_ID_ = ?", MAPPER, tenantId);
			if (!list.isEmpty()) {
				return list.get(0);
			}
		}
		// The shared policy accepts both NULL and '' as an empty tenant. It returns null when no
		// row matches here either.
		list = jdbcTemplate.query(select + "(TENANT_ID_ IS NULL OR TENANT_ID_ = '')", MAPPER);
		return list.isEmpty() ? null : list.get(0);
	}
}
