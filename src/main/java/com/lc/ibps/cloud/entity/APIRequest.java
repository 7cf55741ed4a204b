/*
 * Maps a query request body whose only content is the paging block; the nested RequestPage carries
 * pageNo and limit.
 */
package com.lc.ibps.cloud.entity;

/**
 * 查询请求体：{"requestPage":{"pageNo":1,"limit":10}}。
 */
public class APIRequest {

	/**
	 * Null when the body omits requestPage, so callers check it before reading pageNo or limit.
	 */
	private RequestPage requestPage;

	public RequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(RequestPage requestPage) {
		this.requestPage = requestPage;
	}

	/** 分页参数：页码 pageNo，每页条数 limit（未给时为 null，由调用方取默认值） */
	public static class RequestPage {

		private Integer pageNo;
		private Integer limit;

		public Integer getPageNo() {
			return pageNo;
		}

		public void setPageNo(Integer pageNo) {
			this.pageNo = pageNo;
		}

		public Integer getLimit() {
			return limit;
		}

		public void setLimit(Integer limit) {
			this.limit = limit;
		}
	}
}
