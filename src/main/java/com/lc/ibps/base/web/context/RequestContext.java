/*
 * Static lookup of the servlet request that Spring binds to the current thread, for code that is
 * not handed the request as a parameter.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前 HTTP 请求。
 */
public final class RequestContext {

	private RequestContext() {
	}

	/** 当前线程绑定的请求，不在请求线程中时为 null */
	public static HttpServletRequest getHttpServletRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// A RequestAttributes object that is not a ServletRequestAttributes also falls through to
		// null, so callers must null-check the result.
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
