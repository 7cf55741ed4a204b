/*
 * Base class for service providers, with helpers for the current servlet request, filling
 * APIResult objects, building paged query filters and wrapping lists as paged results.
 * getQueryFilter turns the client's page request into a DefaultPage. getAPIPageList reads paging
 * data back from the returned list when the list carries it. The class keeps no state of its own,
 * so subclasses can call these helpers from any request thread.
 */
package com.lc.ibps.cloud.provider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.page.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 服务提供者基类：当前请求、结果填充、分页查询条件与分页结果。
 */
public class GenericProvider {

	private static final Logger LOG = LoggerFactory.getLogger(GenericProvider.class);

	/** 默认页码 */
	private static final int DEFAULT_PAGE_NO = 1;
	/** 默认每页条数 */
	private static final int DEFAULT_LIMIT = 10;

	/**
	 * 当前线程的 HTTP 请求，不在请求线程中时返回 null。
	 */
	protected HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Outside a request thread there are no attributes, and non-servlet attributes have no
		// HttpServletRequest; both cases return null, so callers must check for it.
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}

	/**
	 * 异常结果：设置状态、消息，原因取异常链信息。
	 */
	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		result.setState(state);
		result.setMessage(message);
		// With a null exception only state and message are set; no cause is filled in and nothing
		// is logged.
		if (e != null) {
			result.setCause(ExceptionUtil.analysisCause(e));
			LOG.error(message, e);
		}
	}

	/**
	 * 设置状态、消息与数据，返回同一结果对象。
	 */
	protected <T> APIResult<T> setResult(APIResult<T> result, int state, String message, T data) {
		result.setState(state);
		result.setMessage(message);
		result.setData(data);
		return result;
	}

	/**
	 * 由请求体的分页参数（pageNo 默认 1，limit 默认 10）构造查询条件。
	 */
	protected QueryFilter getQueryFilter(APIRequest request) {
		int pageNo = DEFAULT_PAGE_NO;
		int limit = DEFAULT_LIMIT;
		// Each paging value falls back to its default on its own when missing or not positive. For
		// example, pageNo 0 with limit 20 gives page 1 of 20 rows, and a request without a page
		// gives page 1 of 10.
		if (request != null && request.getRequestPage() != null) {
			APIRequest.RequestPage requestPage = request.getRequestPage();
			if (requestPage.getPageNo() != null && requestPage.getPageNo() > 0) {
				pageNo = requestPage.getPageNo();
			}
			if (requestPage.getLimit() != null && requestPage.getLimit() > 0) {
				limit = requestPage.getLimit();
			}
		}
		QueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.setPage(new DefaultPage(pageNo, limit));
		return queryFilter;
	}

	/**
	 * 列表转分页结果；PageList 带分页信息，普通列表视为一页。
	 */
	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		APIPageList<T> pageList = new APIPageList<T>();
		pageList.setDataResult(list);
		// A PageList already carries totals from the paged query, so those are passed on
		// unchanged.
		if (list instanceof PageList) {
			pageList.setPageResult(((PageList<T>) list).getPageResult());
		} else if (list != null) {
			// A plain list is reported as page 1, with its size passed as both remaining
			// PageResult values; seven items give PageResult(1, 7, 7). A null list gets no page
			// result and null data.
			pageList.setPageResult(new PageResult(DEFAULT_PAGE_NO, list.size(), list.size()));
		}
		return pageList;
	}
}
