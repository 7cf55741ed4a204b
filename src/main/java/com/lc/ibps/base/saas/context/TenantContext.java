/*
 * Keeps the current tenant per thread in two ThreadLocals: a plain tenant id and a forced tenant
 * map. Only isTenantAdmin reads both, and there the forced map wins. Values stay on the thread
 * until removed, so pooled threads keep them; pair each set or force with clear or
 * clearForceTenantObject once the work ends.
 */
package com.lc.ibps.base.saas.context;

import java.util.Map;

/**
 * 线程级租户上下文。
 * <ul>
 * <li>setTenantId / clear：当前租户 id；</li>
 * <li>forceTenantObject / clearForceTenantObject：强制指定租户（TenantQueryUtil.get 的行：id、name、code、status、dsAlias），
 * 强制租户优先于 setTenantId。</li>
 * </ul>
 */
public class TenantContext {

	/** 平台（非租户）的租户 id */
	public static final String PLATFORM_TENANT_ID = "-999";

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();
	private static final ThreadLocal<Map<String, Object>> FORCE_TENANT = new ThreadLocal<Map<String, Object>>();

	private TenantContext() {
	}

	/** 强制当前线程的租户 */
	public static void forceTenantObject(Map<String, Object> tenant) {
		// A null map removes the forced tenant rather than storing null, so
		// forceTenantObject(null) acts like clearForceTenantObject.
		if (tenant == null) {
			FORCE_TENANT.remove();
		} else {
			FORCE_TENANT.set(tenant);
		}
	}

	public static void clearForceTenantObject() {
		FORCE_TENANT.remove();
	}

	/** 强制租户的数据源别名 dsAlias，没有时为 null */
	public static String getTenantDsAlias() {
		Map<String, Object> tenant = FORCE_TENANT.get();
		// A non-string dsAlias still yields text through toString; a missing map or key gives
		// null.
		Object alias = tenant == null ? null : tenant.get("dsAlias");
		return alias == null ? null : alias.toString();
	}

	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	/** 清除租户 id 与强制租户 */
	public static void clear() {
		// Removes both slots, unlike clearForceTenantObject, which leaves the tenant id in place.
		TENANT_ID.remove();
		FORCE_TENANT.remove();
	}

	/**
	 * 是否租户（平台）管理员上下文：当前租户 id（强制租户的 id 优先）为平台 id "-999"，
	 * 或强制租户的 "isAdmin" 为 true / "Y"。
	 */
	public static boolean isTenantAdmin() {
		Map<String, Object> tenant = FORCE_TENANT.get();
		String tenantId = TENANT_ID.get();
		// Example: with tenant id "-999" and forced {"id":"100"}, the id becomes "100", so the
		// result is false. With forced {"isAdmin":"y"}, the result is true at once. A forced map
		// without "id" falls back to the thread's tenant id.
		if (tenant != null) {
			Object admin = tenant.get("isAdmin");
			if (admin != null && ("Y".equalsIgnoreCase(admin.toString()) || "true".equalsIgnoreCase(admin.toString()))) {
				return true;
			}
			if (tenant.get("id") != null) {
				tenantId = tenant.get("id").toString();
			}
		}
		return PLATFORM_TENANT_ID.equals(tenantId);
	}
}
