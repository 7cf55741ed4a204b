/*
 * Holds one page of results together with its paging details, so both serialize in a single
 * response body; both fields stay null until set.
 */
package com.lc.ibps.cloud.entity;

import java.util.List;

import com.lc.ibps.base.framework.page.PageResult;

/**
 * 分页列表结果：当前页数据 dataResult 与分页信息 pageResult。
 *
 * @param <T> 数据类型
 */
public class APIPageList<T> {

	private List<T> dataResult;
	private PageResult pageResult;

	public List<T> getDataResult() {
		return dataResult;
	}

	public void setDataResult(List<T> dataResult) {
		this.dataResult = dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
