/*
 * Collects column conditions as text with ? placeholders alongside a matching parameter list, then
 * renders them as one AND-joined WHERE clause. The page is only stored here for the code that runs
 * the query.
 */
package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.framework.page.DefaultPage;

/**
 * 默认查询过滤器：条件之间为 AND，值以 ? 参数绑定。
 */
public class DefaultQueryFilter implements QueryFilter {

	/** 列名只允许字母、数字、下划线和点 */
	private static final Pattern FIELD = Pattern.compile("^[A-Za-z_][A-Za-z0-9_.]*$");

	/**
	 * The two lists stay index-aligned: each add appends one entry to both, so the nth ? binds the
	 * nth parameter.
	 */
	private final List<String> conditions = new ArrayList<>();
	private final List<Object> params = new ArrayList<>();
	private Page page;

	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		// Column names go straight into the SQL text, so anything outside the pattern is refused;
		// "MOBILE_" passes but "A; DROP" throws.
		if (field == null || !FIELD.matcher(field).matches()) {
			throw new IllegalArgumentException("illegal query field: " + field);
		}
		conditions.add(field + " " + op.getOp() + " ?");
		// The real value is bound when present; otherwise the display value is bound.
		params.add(realValue != null ? realValue : value);
	}

	@Override
	public void setPageLimitOne() {
		this.page = new DefaultPage(1, 1);
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public String getWhereSql() {
		// Two conditions render as " WHERE A_ = ? AND B_ = ?".
		return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
	}

	@Override
	public Object[] getParams() {
		// Returns a new array on each call.
		return params.toArray();
	}
}
