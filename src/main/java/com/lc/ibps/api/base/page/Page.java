package com.lc.ibps.api.base.page;

/**
 * 分页信息。
 */
public interface Page {

	/** 页码，从 1 开始 */
	int getPageNo();

	/** 每页条数 */
	int getPageSize();

	/** 本页第一条记录的偏移量 */
	int getStartIndex();
}
