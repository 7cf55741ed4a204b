/*
 * Keeps a per-thread pair of data source alias and database type.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * 当前线程的数据源别名与数据库类型。本构建只配置一个数据源，这里仅记录租户切换的别名；
 * 别名为空表示共享数据源，记录被清除。
 */
public class DbContextHolder {

	private static final ThreadLocal<String[]> HOLDER = new ThreadLocal<String[]>();

	private DbContextHolder() {
	}

	/** 切换（记录）当前线程的数据源 */
	public static void setDataSource(String alias, String dbType) {
		// A blank alias removes the entry rather than storing an empty pair, so a pooled thread
		// keeps no stale alias.
		if (alias == null || alias.trim().isEmpty()) {
			HOLDER.remove();
		} else {
			HOLDER.set(new String[] { alias, dbType });
		}
	}
}
