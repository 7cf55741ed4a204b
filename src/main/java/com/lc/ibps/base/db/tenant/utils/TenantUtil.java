/*
 * Reports whether multi-tenancy is on and resolves a tenant's data source alias from its row; the
 * provider ID is the current database type.
 */
package com.lc.ibps.base.db.tenant.utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.util.DbUtil;

/**
 * 多租户（SaaS）工具
 */
public class TenantUtil {

	private TenantUtil() {
	}

	/**
	 * 是否开启多租户模式（db.tenant.enabled）
	 */
	public static boolean isTenantEnabled() {
		// A missing property or context means multi-tenancy is off.
		return Boolean.TRUE.equals(AppUtil.getProperty("db.tenant.enabled", Boolean.class, false));
	}

	/**
	 * 租户数据源提供者标识：本构建只有一个数据源，提供者即当前数据库类型
	 */
	public static String getProviderId() {
		return DbUtil.getCurDBtype();
	}

	/**
	 * 租户数据源（schema）工具
	 */
	public static class TenantSchemaUtil {

		private static final Logger logger = LoggerFactory.getLogger(TenantSchemaUtil.class);

		private TenantSchemaUtil() {
		}

		/**
		 * 租户实际使用的数据源别名（DS_ALIAS_）；为空表示使用共享数据源
		 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			Map<String, Object> tenant = TenantQueryUtil.get(tenantId);
			// An unknown tenant and a null column both lead to an empty alias; providerId is only
			// logged and does not affect the result.
			String alias = tenant == null ? null : (String) tenant.get("dsAlias");
			if (logger.isDebugEnabled()) {
				logger.debug("tenant {} provider {} dsAlias {}", tenantId, providerId, alias);
			}
			// The result is trimmed and never null, and a blank value given to
			// DbContextHolder.setDataSource clears that thread's entry.
			return alias == null ? "" : alias.trim();
		}
	}
}
