/*
 * Row object for one IBPS_AUTH_SUBSYSTEM record. SubSystemRepository fills it from the ID_, NAME_
 * and ALIAS_ columns.
 */
package com.lc.ibps.org.auth.persistence.entity;

import java.io.Serializable;

/**
 * 子系统（IBPS_AUTH_SUBSYSTEM）
 */
public class SubSystemPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/** 名称 */
	private String name;
	/** 别名 */
	private String alias;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
