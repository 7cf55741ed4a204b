package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

/**
 * 平台基础异常（非受检），携带状态码。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** 状态码（StateEnum 的 code） */
	private final int code;

	/**
	 * @param code    状态码
	 * @param message 消息（调用方已用参数格式化好）
	 * @param args    消息参数（调用方传入，消息中已体现）
	 */
	public BaseException(int code, String message, Object... args) {
		super(message);
		this.code = code;
	}

	/**
	 * 包装其它异常：原因是 BaseException 时沿用其状态码，否则为非法请求。
	 */
	public BaseException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
		this.code = cause instanceof BaseException ? ((BaseException) cause).getCode() : StateEnum.ILLEGAL_REQUEST.getCode();
	}

	public int getCode() {
		return code;
	}

	public int getState() {
		return code;
	}
}
