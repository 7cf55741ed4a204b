/*
 * Implements the SpiUserService user lookups and tenant queries directly in SQL. Users are matched
 * by account, mobile or email, optionally limited to one tenant, and tenant membership comes from
 * the tenant-user table. Tenant-admin flags and tenant lists sit in two 60-second caches keyed by
 * the string the caller passed. The clean methods remove entries under a user's id, account,
 * mobile and email.
 */
package com.lc.ibps.org.spi.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.spi.SpiUserService;

/**
 * 默认用户服务：基于用户、员工及租户表（IBPS_PARTY_USER / IBPS_PARTY_EMPLOYEE / IBPS_SAAS_TENANT(_USER)）。
 * 由 ServiceLoader 创建，JdbcTemplate 通过 AppUtil 获取；租户管理员标记和租户列表按账号缓存60秒。
 */
public class DefaultSpiUserService implements SpiUserService {

	private static final Logger logger = LoggerFactory.getLogger(DefaultSpiUserService.class);

	/**
	 * The explicit column list omits WC_ACCOUNT_, so wcAccount stays null on users from this
	 * service. STATUS_ is null when the user has no employee row.
	 */
	private static final String USER_SELECT = "SELECT U.ID_, U.ACCOUNT_, U.PASSWORD_, U.FULLNAME_, U.MOBILE_, U.EMAIL_, U.IS_SUPER_,"
			+ " U.DATA_CHECK_, U.TENANT_ID_, U.CREATE_TIME_, U.UPDATE_TIME_, E.STATUS_"
			+ " FROM IBPS_PARTY_USER U LEFT JOIN IBPS_PARTY_EMPLOYEE E ON E.ID_ = U.ID_";

	/** 按账号、手机或邮箱匹配用户 */
	private static final String BY_ACCOUNT = "(U.ACCOUNT_ = ? OR U.MOBILE_ = ? OR U.EMAIL_ = ?)";

	/**
	 * DISTINCT keeps each tenant once when the value matches several users who belong to it.
	 */
	private static final String TENANT_SELECT = "SELECT DISTINCT T.ID_, T.NAME_ FROM IBPS_SAAS_TENANT T"
			+ " JOIN IBPS_SAAS_TENANT_USER TU ON TU.TENANT_ID_ = T.ID_"
			+ " JOIN IBPS_PARTY_USER U ON U.ID_ = TU.USER_ID_ WHERE " + BY_ACCOUNT;

	private static final RowMapper<PartyUserPo> USER_MAPPER = (rs, i) -> {
		PartyUserPo po = new PartyUserPo();
		po.setId(rs.getString("ID_"));
		// userId mirrors id, as in the repository SQL.
		po.setUserId(rs.getString("ID_"));
		po.setAccount(rs.getString("ACCOUNT_"));
		po.setPassword(rs.getString("PASSWORD_"));
		po.setFullname(rs.getString("FULLNAME_"));
		po.setMobile(rs.getString("MOBILE_"));
		po.setEmail(rs.getString("EMAIL_"));
		po.setIsSuper(rs.getString("IS_SUPER_"));
		po.setDataCheck(rs.getString("DATA_CHECK_"));
		po.setTenantId(rs.getString("TENANT_ID_"));
		po.setCreateTime(rs.getTimestamp("CREATE_TIME_"));
		po.setUpdateTime(rs.getTimestamp("UPDATE_TIME_"));
		po.setStatus(rs.getString("STATUS_"));
		return po;
	};

	/**
	 * Each tenant becomes a small map with keys 'id' and 'name'.
	 */
	private static final RowMapper<Map<String, Object>> TENANT_MAPPER = (rs, i) -> {
		Map<String, Object> map = new HashMap<>(4);
		map.put("id", rs.getString("ID_"));
		map.put("name", rs.getString("NAME_"));
		return map;
	};

	/** 账号 -> 是否租户管理员 */
	private final Cache<String, Boolean> tenantAdminCache = Caffeine.newBuilder()
			.maximumSize(1000).expireAfterWrite(60, TimeUnit.SECONDS).build();
	/** 账号 -> 所属租户 */
	private final Cache<String, List<Map<String, Object>>> tenantCache = Caffeine.newBuilder()
			.maximumSize(1000).expireAfterWrite(60, TimeUnit.SECONDS).build();

	@Override
	public PartyUserPo getByAccount(String account, OperatorParamter... params) {
		if (StringUtil.isBlank(account)) {
			return null;
		}
		// Both options come from the operator parameters; admin counts only when its text is
		// 'true' in any case.
		String tenantId = param("tenantId", params);
		boolean admin = "true".equalsIgnoreCase(param("admin", params));
		StringBuilder sql = new StringBuilder(USER_SELECT).append(" WHERE ").append(BY_ACCOUNT);
		List<Object> args = new ArrayList<>();
		args.add(account);
		args.add(account);
		args.add(account);
		// The tenant filter is skipped when admin is true, tenantId is blank or tenantId is the
		// platform tenant. For example, account 'a' with tenant 't1' binds a, a, a, t1, a.
		if (!admin && StringUtil.isNotBlank(tenantId) && !TenantContext.PLATFORM_TENANT_ID.equals(tenantId)) {
			sql.append(" AND EXISTS (SELECT 1 FROM IBPS_SAAS_TENANT_USER TU WHERE TU.USER_ID_ = U.ID_ AND TU.TENANT_ID_ = ?)");
			args.add(tenantId);
		}
		// 账号完全匹配优先
		sql.append(" ORDER BY CASE WHEN U.ACCOUNT_ = ? THEN 0 ELSE 1 END, U.ID_");
		// This last bind fills the ORDER BY placeholder. The U.ID_ sort after it makes ties pick
		// the smallest id.
		args.add(account);
		List<PartyUserPo> list = jdbc().query(sql.toString(), USER_MAPPER, args.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public PartyUserPo get(String userId, OperatorParamter... params) {
		// Not cached; an unknown id gives null.
		List<PartyUserPo> list = jdbc().query(USER_SELECT + " WHERE U.ID_ = ?", USER_MAPPER, userId);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean isTenantAdmin(String account) {
		if (StringUtil.isBlank(account)) {
			return false;
		}
		// A false result is cached too, so a new admin grant shows only after
		// cleanTenantAdminCache or 60 seconds. A blank account returns false without touching the
		// cache.
		return tenantAdminCache.get(account, key -> {
			Integer count = jdbc().queryForObject("SELECT COUNT(1) FROM IBPS_SAAS_TENANT_USER TU JOIN IBPS_PARTY_USER U ON U.ID_ = TU.USER_ID_"
					+ " WHERE TU.IS_ADMIN_ = 'Y' AND " + BY_ACCOUNT, Integer.class, key, key, key);
			return count != null && count > 0;
		});
	}

	@Override
	public Map<String, Object> getMainTenantByAccount(String account) {
		// Among main tenants the lowest ID_ wins. With no main tenant, the result is a new empty
		// map, not null, and nothing is cached.
		List<Map<String, Object>> list = jdbc().query(TENANT_SELECT + " AND TU.IS_MAIN_ = 'Y' ORDER BY T.ID_",
				TENANT_MAPPER, account, account, account);
		return list.isEmpty() ? new HashMap<String, Object>(4) : list.get(0);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<Map> findTenantByAccount(String account) {
		// A null account becomes the key '' because Caffeine rejects null keys, and the query then
		// binds '' three times.
		List<Map<String, Object>> cached = tenantCache.get(account == null ? "" : account,
				key -> jdbc().query(TENANT_SELECT + " ORDER BY T.ID_", TENANT_MAPPER, key, key, key));
		// 返回可修改的副本，调用方会在列表头部插入主平台
		List<Map> tenants = new ArrayList<>(cached.size() + 1);
		for (Map<String, Object> tenant : cached) {
			// Each tenant map is copied too, so callers' edits never reach the cached entries.
			tenants.add(new HashMap<>(tenant));
		}
		return tenants;
	}

	@Override
	public boolean isTenantUser(String mobile, OperatorParamter... params) {
		if (StringUtil.isBlank(mobile)) {
			return false;
		}
		// Counts users with this mobile who belong to at least one tenant. A blank mobile gives
		// false without a query.
		Integer count = jdbc().queryForObject("SELECT COUNT(1) FROM IBPS_PARTY_USER U WHERE U.MOBILE_ = ?"
				+ " AND EXISTS (SELECT 1 FROM IBPS_SAAS_TENANT_USER TU WHERE TU.USER_ID_ = U.ID_)", Integer.class, mobile);
		return count != null && count > 0;
	}

	@Override
	public void updateTenantPassword(String mobile, String password, OperatorParamter... params) {
		// Every tenant-member user sharing this mobile gets the same hash. Zero updated rows, for
		// example for the mobile of a user in no tenant, throw ILLEGAL_PASSWORD_RESET.
		int rows = jdbc().update("UPDATE IBPS_PARTY_USER SET PASSWORD_ = ?, UPDATE_TIME_ = ? WHERE MOBILE_ = ?"
				+ " AND ID_ IN (SELECT TU.USER_ID_ FROM IBPS_SAAS_TENANT_USER TU)",
				EncryptUtil.encryptSha256(password), new Date(), mobile);
		if (rows == 0) {
			throw new BaseException(StateEnum.ILLEGAL_PASSWORD_RESET.getCode(), StateEnum.ILLEGAL_PASSWORD_RESET.getText() + "：" + mobile);
		}
		logger.debug("tenant user {} password updated", mobile);
	}

	@Override
	public void cleanTenantAdminCache(String userId) {
		// Clears both caches, since they use the same keys.
		List<String> keys = accountKeys(userId);
		tenantAdminCache.invalidateAll(keys);
		tenantCache.invalidateAll(keys);
	}

	@Override
	public void cleanTenantCache(String userId) {
		tenantCache.invalidateAll(accountKeys(userId));
	}

	/**
	 * 用户的缓存键：账号、手机、邮箱（以及传入值本身）
	 */
	private List<String> accountKeys(String userId) {
		// Keys come from the row's current values, so an entry cached under an account the row no
		// longer holds is not removed here and waits out the 60-second expiry. For example,
		// account a, mobile m and no email give [userId, a, m].
		List<String> keys = new ArrayList<>();
		if (StringUtil.isBlank(userId)) {
			return keys;
		}
		keys.add(userId);
		jdbc().query("SELECT ACCOUNT_, MOBILE_, EMAIL_ FROM IBPS_PARTY_USER WHERE ID_ = ?", (RowCallbackHandler) rs -> {
			// Columns 1 to 3 follow the SELECT order of account, mobile and email. Blank values
			// are skipped.
			for (int i = 1; i <= 3; i++) {
				String key = rs.getString(i);
				if (StringUtil.isNotBlank(key)) {
					keys.add(key);
				}
			}
		}, userId);
		return keys;
	}

	/**
	 * Parameters are scanned in order, and the first non-null value for the key wins, returned as
	 * text. Null params give null.
	 */
	private static String param(String key, OperatorParamter... params) {
		if (params == null) {
			return null;
		}
		for (OperatorParamter param : params) {
			Object value = param == null ? null : param.get(key);
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}

	private static JdbcTemplate jdbc() {
		// Fetched from the application context on every call; no reference is held in a field.
		return AppUtil.getBean(JdbcTemplate.class);
	}
}
