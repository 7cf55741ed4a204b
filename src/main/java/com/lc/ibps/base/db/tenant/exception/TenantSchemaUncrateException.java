/*
 * Unchecked exception holding only a message; unlike BaseException subclasses, it carries no
 * status code.
 */
package com.lc.ibps.base.db.tenant.exception;

/**
 * 租户数据库模式尚未创建。
 */
public class TenantSchemaUncrateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TenantSchemaUncrateException(String message) {
		super(message);
	}
}
