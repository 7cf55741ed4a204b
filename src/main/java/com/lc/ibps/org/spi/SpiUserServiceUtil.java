/*
 * Chooses a SpiUserService. Implementations are discovered once through ServiceLoader and kept as
 * an unmodifiable list, and any implementation other than DefaultSpiUserService is preferred over
 * it.
 */
package com.lc.ibps.org.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import com.lc.ibps.org.spi.impl.DefaultSpiUserService;

/**
 * 通过 ServiceLoader 加载 SpiUserService 实现（加载一次后缓存）
 */
public class SpiUserServiceUtil {

	/**
	 * volatile lets the double-checked test in services() see only a fully built list.
	 */
	private static volatile List<SpiUserService> services;

	private SpiUserServiceUtil() {
	}

	/**
	 * 扩展实现优先（非默认实现），没有时返回默认实现
	 */
	public static SpiUserService load() {
		// The same instances are returned on every call, so state inside them, such as the default
		// service's caches, is shared process-wide.
		for (SpiUserService service : services()) {
			if (!(service instanceof DefaultSpiUserService)) {
				return service;
			}
		}
		return loadDefault();
	}

	/**
	 * 默认实现
	 */
	public static SpiUserService loadDefault() {
		List<SpiUserService> list = services();
		for (SpiUserService service : list) {
			if (service instanceof DefaultSpiUserService) {
				return service;
			}
		}
		// Without a default implementation, the first discovered service is returned. With none at
		// all, this throws, and so does load().
		if (list.isEmpty()) {
			throw new IllegalStateException("No implementation of " + SpiUserService.class.getName() + " found in META-INF/services");
		}
		return list.get(0);
	}

	private static List<SpiUserService> services() {
		List<SpiUserService> list = services;
		if (list == null) {
			synchronized (SpiUserServiceUtil.class) {
				list = services;
				if (list == null) {
					list = new ArrayList<>();
					// Uses this class's loader, so implementations must be visible to it through
					// META-INF/services.
					for (SpiUserService service : ServiceLoader.load(SpiUserService.class, SpiUserServiceUtil.class.getClassLoader())) {
						list.add(service);
					}
					list = Collections.unmodifiableList(list);
					services = list;
				}
			}
		}
		return list;
	}
}
