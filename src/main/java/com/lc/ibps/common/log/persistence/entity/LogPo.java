/*
 * Row object for one IBPS_COMMON_LOG record. Each field matches one column. LogUtils.Builder fills
 * it, and LogUtils.saveLog inserts it in column order. A bare instance has no id or time; build()
 * adds those, so instances made directly must set them before saving.
 */
package com.lc.ibps.common.log.persistence.entity;

import java.util.Date;

/**
 * 操作日志（表 IBPS_COMMON_LOG）。
 */
public class LogPo {

	/** 主键 ID_ */
	private String id;
	/** 类型 TYPE_，如 login / loginError */
	private String type;
	/** 操作 OP_，如 access */
	private String op;
	/** 客户端 IP IP_ */
	private String ip;
	/** 请求 URI URI_ */
	private String uri;
	/** 操作人 id CREATE_BY_ */
	private String createBy;
	/** 操作人名称 CREATOR_ */
	private String creator;
	/** 异常原因 CAUSE_ */
	private String cause;
	/** 时间 CREATE_TIME_ */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
