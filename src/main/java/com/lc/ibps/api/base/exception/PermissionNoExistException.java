/*
 * Unchecked BaseException whose status code is always StateEnum.NO_EXIST_PERMISSION, so callers
 * pass only the message text.
 */
package com.lc.ibps.api.base.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 客户端（权限）不存在。
 */
public class PermissionNoExistException extends BaseException {

	private static final long serialVersionUID = 1L;

	public PermissionNoExistException(String message) {
		super(StateEnum.NO_EXIST_PERMISSION.getCode(), message);
	}
}
