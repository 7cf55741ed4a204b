/*
 * Derives the database type name from the configured JDBC URL.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 数据库工具。
 */
public class DbUtil {

	private DbUtil() {
	}

	/**
	 * 当前数据库类型，取自 spring.datasource.url 的子协议（jdbc:&lt;type&gt;:…）；mariadb 归为 mysql。
	 */
	public static String getCurDBtype() {
		String url = AppUtil.getProperty("spring.datasource.url", "");
		String type = "mysql";
		if (url.startsWith("jdbc:")) {
			int end = url.indexOf(':', 5);
			if (end > 5) {
				type = url.substring(5, end).toLowerCase();
			}
		}
		return "mariadb".equals(type) ? "mysql" : type;
	}
}
