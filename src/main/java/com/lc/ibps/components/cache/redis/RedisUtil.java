/*
 * Scans redis for keys with a given prefix and reads key lifetimes, using the string template from
 * the cloud RedisUtil. Only one instance exists, handed out by the nested Singleton holder. It
 * keeps no state, so the instance can be shared.
 */
package com.lc.ibps.components.cache.redis;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;

/**
 * redis 键扫描与 TTL 查询，使用 com.lc.ibps.cloud.redis.utils.RedisUtil 的 String 模板（同一连接）。
 */
public class RedisUtil {

	/** 每次 SCAN 的 COUNT 提示 */
	private static final long SCAN_BATCH = 1000L;

	private RedisUtil() {
	}

	/**
	 * 以 SCAN 查找匹配 prefix* 的键，最多 count 个，按键名排序（分页稳定）。
	 */
	public Set<String> findByPrefix(int count, String prefix) {
		// A TreeSet removes duplicates that SCAN may report and keeps keys sorted. The set holds
		// the first count keys SCAN happens to find, then sorted, which is not always the
		// alphabetically first count keys.
		Set<String> keys = new TreeSet<String>();
		// The prefix is used as a glob pattern, so any *, ? or [ inside it also act as wildcards.
		ScanOptions options = ScanOptions.scanOptions().match(prefix + "*").count(SCAN_BATCH).build();
		try (Cursor<String> cursor = com.lc.ibps.cloud.redis.utils.RedisUtil.redisTemplateString.scan(options)) {
			// A count of zero or less returns an empty set without reading any key. The cursor is
			// closed by try-with-resources even when the loop stops early.
			while (cursor.hasNext() && keys.size() < count) {
				keys.add(cursor.next());
			}
		}
		return keys;
	}

	/**
	 * 键的剩余存活秒数；永不过期为 -1，键不存在为 -2。
	 */
	public long ttl(String key) {
		Long ttl = com.lc.ibps.cloud.redis.utils.RedisUtil.redisTemplateString.getExpire(key, TimeUnit.SECONDS);
		// A null from getExpire is reported the same as a missing key.
		return ttl == null ? -2L : ttl;
	}

	/** 单例持有 */
	public static class Singleton {

		/**
		 * Created when getInstance first triggers loading of the holder class; the JVM's class
		 * initialisation makes that creation happen once.
		 */
		private static final RedisUtil INSTANCE = new RedisUtil();

		private Singleton() {
		}

		public static RedisUtil getInstance() {
			return INSTANCE;
		}
	}
}
