/*
 * Keeps named Caffeine caches in one process-wide map, so every caller that uses the same name
 * shares the same cache. It also offers helpers that read typed values, write or remove entries,
 * and check the boolean flag that turns local caching on.
 */
package com.lc.ibps.base.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lc.ibps.base.core.util.AppUtil;

/**
 * 本地 Caffeine 缓存，按名称保存在静态 Map 中。
 */
public final class LocalCaffeineCache {

	/**
	 * Static and concurrent, so each cache lasts for the life of the JVM and is shared across
	 * threads.
	 */
	private static final Map<String, Cache<String, Object>> CACHES = new ConcurrentHashMap<>();

	private LocalCaffeineCache() {
	}

	/**
	 * 取名为 cacheName 的缓存，没有就按参数创建（写入后 duration 过期，最多 maximumSize 条）。
	 */
	public static Cache<String, Object> getOrCreateCache(String cacheName, long maximumSize, long duration, TimeUnit unit) {
		// The size and expiry settings apply only when a cache is first created; later calls with
		// the same name get the existing cache whatever values they pass.
		return CACHES.computeIfAbsent(cacheName, name -> Caffeine.newBuilder()
				.maximumSize(maximumSize)
				.expireAfterWrite(duration, unit)
				.build());
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Cache<String, Object> cache, String key) {
		// The cast is unchecked, so a stored value of another type fails with ClassCastException
		// where the caller assigns it.
		return (T) cache.getIfPresent(key);
	}

	/** 放入缓存；value 为 null 时移除该 key */
	public static void put(Cache<String, Object> cache, String key, Object value) {
		// Caffeine cannot store null, so a null value removes the entry instead.
		if (value == null) {
			cache.invalidate(key);
		} else {
			cache.put(key, value);
		}
	}

	/** 配置项（布尔）是否开启本地缓存，默认 false */
	public static boolean isLocalCacheEnabled(String propertyKey) {
		// A missing property or a context that is not ready both yield false.
		return Boolean.TRUE.equals(AppUtil.getProperty(propertyKey, Boolean.class, false));
	}
}
