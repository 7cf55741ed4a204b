/*
 * Snapshots the calling thread's MDC into a new mutable map, so later changes on either thread do
 * not affect the other.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志上下文工具。
 */
public final class LogUtil {

	private LogUtil() {
	}

	/** 当前线程 MDC 的副本（传给异步线程），无内容时为空 Map */
	public static Map<String, String> getMDC() {
		Map<String, String> copy = MDC.getCopyOfContextMap();
		return copy == null ? new HashMap<>() : new HashMap<>(copy);
	}
}
