package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

/**
 * 查询过滤器：条件与分页。
 */
public interface QueryFilter {

	/**
	 * 添加条件。
	 *
	 * @param field     列名，如 MOBILE_
	 * @param value     显示值
	 * @param realValue 实际绑定到 SQL 的值
	 * @param op        运算符
	 */
	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op);

	/** 只查一条（第 1 页，每页 1 条） */
	void setPageLimitOne();

	Page getPage();

	void setPage(Page page);

	/** 条件 SQL：" WHERE A_ = ? AND B_ = ?"，无条件时为 "" */
	String getWhereSql();

	/** 与 getWhereSql 中 ? 对应的参数 */
	Object[] getParams();
}
