/*
 * Passes the code and message straight to BaseException, with no format arguments.
 */
package com.lc.ibps.base.core.exception;

/**
 * 消息已是最终文本、不需要再做国际化处理的异常。
 */
public class NotRequiredI18nException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int code, String message) {
		super(code, message);
	}
}
