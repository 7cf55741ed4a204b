/*
 * Immutable page counts, from which the total number of pages is derived.
 */
package com.lc.ibps.base.framework.page;

/**
 * 分页结果信息（JSON 输出 page、pageSize、totalCount、totalPages）。
 */
public class PageResult {

	private final int page;
	private final int pageSize;
	private final int totalCount;

	public PageResult(int page, int pageSize, int totalCount) {
		this.page = page;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalCount() {
		return totalCount;
	}

	/** 总页数 */
	public int getTotalPages() {
		// Ceiling division: 45 rows at 20 per page give (45 + 19) / 20 = 3 pages, and a page size
		// of zero or less gives 0 instead of dividing by zero.
		return pageSize <= 0 ? 0 : (totalCount + pageSize - 1) / pageSize;
	}
}
