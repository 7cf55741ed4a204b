/*
 * Reads the access token of the request bound to the current thread, trying two header spellings
 * and then a request parameter.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 当前请求上下文信息。
 */
public final class ContextUtil {

	private ContextUtil() {
	}

	/**
	 * 当前请求的访问令牌：请求头 X-Authorization-access_token，其次 X-Authorization-access-token，再次参数 access_token。
	 */
	public static String getCurrentAccessToken() {
		HttpServletRequest request = RequestContext.getHttpServletRequest();
		// When RequestContext yields no request, null is returned without looking further.
		if (request == null) {
			return null;
		}
		String token = request.getHeader("X-Authorization-access_token");
		if (StringUtil.isBlank(token)) {
			token = request.getHeader("X-Authorization-access-token");
		}
		// Each fallback runs only if the previous value is blank, so the result can still be null
		// or blank.
		if (StringUtil.isBlank(token)) {
			token = request.getParameter("access_token");
		}
		return token;
	}
}
