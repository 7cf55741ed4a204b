/*
 * Immutable page position that clamps its inputs and computes a zero-based row offset.
 */
package com.lc.ibps.base.framework.page;

import com.lc.ibps.api.base.page.Page;

/**
 * 默认分页：页码从 1 开始（小于 1 按 1），每页条数小于 1 按 1。
 */
public class DefaultPage implements Page {

	private final int pageNo;
	private final int pageSize;

	public DefaultPage(int pageNo, int pageSize) {
		this.pageNo = Math.max(pageNo, 1);
		this.pageSize = Math.max(pageSize, 1);
	}

	@Override
	public int getPageNo() {
		return pageNo;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public int getStartIndex() {
		// For example, page 3 with size 20 starts at row (3 - 1) * 20 = 40.
		return (pageNo - 1) * pageSize;
	}
}
