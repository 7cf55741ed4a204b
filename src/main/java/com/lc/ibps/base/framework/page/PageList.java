/*
 * ArrayList that also carries the paging totals for the rows it holds; the page result stays null
 * until it is set.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;

/**
 * 带分页信息的列表。
 */
public class PageList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private PageResult pageResult;

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
