/*
 * Produces string IDs from a hutool Snowflake generator configured by the worker and datacenter
 * properties, both defaulting to 1.
 */
package com.lc.ibps.base.framework.id;

import com.lc.ibps.base.core.util.AppUtil;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一 ID：hutool 雪花算法（id.worker-id、id.datacenter-id）。
 * <p>
 * 使用 IdUtil.getSnowflake 的单例，同一进程内相同参数共享同一个生成器。
 */
public final class UniqueIdUtil {

	private UniqueIdUtil() {
	}

	public static String getId() {
		// The properties are read on every call, so the generator used always matches the current
		// settings.
		long workerId = AppUtil.getProperty("id.worker-id", Long.class, 1L);
		long datacenterId = AppUtil.getProperty("id.datacenter-id", Long.class, 1L);
		return IdUtil.getSnowflake(workerId, datacenterId).nextIdStr();
	}
}
