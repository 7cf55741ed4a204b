/*
 * Reads tenant rows using the JdbcTemplate bean fetched from the Spring context on each call, and
 * maps each row to a map keyed id, name, code, status and dsAlias.
 */
package com.lc.ibps.base.db.tenant.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 租户查询（IBPS_SAAS_TENANT）
 */
public class TenantQueryUtil {

	private static final String SELECT = "SELECT ID_, NAME_, CODE_, STATUS_, DS_ALIAS_ FROM IBPS_SAAS_TENANT";

	private static final RowMapper<Map<String, Object>> MAPPER = (rs, i) -> {
		Map<String, Object> map = new HashMap<>(8);
		map.put("id", rs.getString("ID_"));
		map.put("name", rs.getString("NAME_"));
		map.put("code", rs.getString("CODE_"));
		map.put("status", rs.getString("STATUS_"));
		map.put("dsAlias", rs.getString("DS_ALIAS_"));
		return map;
	};

	private TenantQueryUtil() {
	}

	/**
	 * 获取租户（id,name,code,status,dsAlias），不存在返回null
	 */
	public static Map<String, Object> get(String tenantId) {
		// A blank ID returns null without running a query.
		if (tenantId == null || tenantId.trim().isEmpty()) {
			return null;
		}
		List<Map<String, Object>> list = jdbcTemplate().query(SELECT + " WHERE ID_ = ?", MAPPER, tenantId);
		// If several rows match, the first one is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 所有审核通过的租户
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> findAllPassed() {
		// Ordered by ID so the order stays stable; copying into an ArrayList<Map> gives the raw
		// element type that the signature declares.
		return new ArrayList<Map>(jdbcTemplate().query(SELECT + " WHERE STATUS_ = 'passed' ORDER BY ID_", MAPPER));
	}

	private static JdbcTemplate jdbcTemplate() {
		// Looked up on each call, so these methods throw IllegalStateException before the context
		// is ready.
		return AppUtil.getBean(JdbcTemplate.class);
	}
}
