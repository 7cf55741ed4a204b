/*
 * Records operation logs such as logins and login errors in IBPS_COMMON_LOG. Callers chain Builder
 * methods in any order, then call build(), which adds the id and time, and pass the result to
 * saveLog. URI and cause are truncated to their column widths while building, so an oversized
 * value cannot make the insert fail.
 */
package com.lc.ibps.common.utils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.log.persistence.entity.LogPo;

/**
 * 操作日志：LogUtils.create().request(..).type(..).op(..).createBy(..).createor(..).thr(..).build()，
 * 再由 saveLog 写入 IBPS_COMMON_LOG。
 */
public class LogUtils {

	private static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);

	private static final String INSERT_SQL = "INSERT INTO IBPS_COMMON_LOG "
			+ "(ID_, TYPE_, OP_, IP_, URI_, CREATE_BY_, CREATOR_, CAUSE_, CREATE_TIME_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** 列宽（见 schema.sql） */
	private static final int MAX_URI = 256;
	/**
	 * Limits are character counts from String.length, not bytes.
	 */
	private static final int MAX_CAUSE = 2000;

	private LogUtils() {
	}

	/** 新建日志构造器 */
	public static Builder create() {
		return new Builder();
	}

	/**
	 * 写入日志；写入失败只记录错误，不抛出。
	 */
	public static void saveLog(LogPo po) {
		// A null log is ignored silently.
		if (po == null) {
			return;
		}
		try {
			JdbcTemplate jdbcTemplate = AppUtil.getBean(JdbcTemplate.class);
			jdbcTemplate.update(INSERT_SQL, po.getId(), po.getType(), po.getOp(), po.getIp(), po.getUri(),
					po.getCreateBy(), po.getCreator(), po.getCause(), po.getCreateTime());
		} catch (Exception e) {
			LOG.error("save log failed: type={}, creator={}", po.getType(), po.getCreator(), e);
		}
	}

	private static String cut(String s, int max) {
		// Null passes through unchanged, and longer text keeps only its first max characters; a
		// 300-character URI keeps its first 256.
		return s != null && s.length() > max ? s.substring(0, max) : s;
	}

	/** 日志构造器 */
	public static class Builder {

		/**
		 * Every method writes into this one object; calling build() twice returns the same
		 * instance with a new id and time.
		 */
		private final LogPo po = new LogPo();

		private Builder() {
		}

		/** 取请求的客户端 IP 与 URI */
		public Builder request(HttpServletRequest request) {
			// A null request leaves IP and URI null instead of failing.
			if (request != null) {
				po.setIp(RequestUtil.getIpAddr(request));
				po.setUri(cut(request.getRequestURI(), MAX_URI));
			}
			return this;
		}

		public Builder type(String type) {
			po.setType(type);
			return this;
		}

		public Builder op(String op) {
			po.setOp(op);
			return this;
		}

		public Builder createBy(String createBy) {
			po.setCreateBy(createBy);
			return this;
		}

		public Builder createor(String creator) {
			po.setCreator(creator);
			return this;
		}

		/** 记录异常原因 */
		public Builder thr(Throwable e) {
			if (e != null) {
				// The exception chain text is cut to 2000 characters to fit CAUSE_.
				po.setCause(cut(ExceptionUtil.analysisCause(e), MAX_CAUSE));
			}
			return this;
		}

		/** 生成日志：补充主键与时间 */
		public LogPo build() {
			po.setId(UniqueIdUtil.getId());
			po.setCreateTime(new Date());
			return po;
		}
	}
}
