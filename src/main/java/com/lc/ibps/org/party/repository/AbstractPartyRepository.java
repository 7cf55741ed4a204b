/*
 * Shared base for the party repositories. It runs JdbcTemplate queries through a row mapper built
 * for the entity type and offers a per-repository Caffeine cache holding up to 1000 entries for 10
 * minutes after write. Subclasses read the cache through cached and clear it through evictById. A
 * thread-wide switch lets one caller bypass the caches of all repositories at once.
 */
package com.lc.ibps.org.party.repository;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * 参与者仓库的公共部分：JdbcTemplate 查询（列名 GROUP_ID_ 对应属性 groupId/groupID）
 * 与一个小的本地缓存。缓存返回副本，调用方修改结果不会影响缓存。
 *
 * @param <T> 实体类型
 */
public abstract class AbstractPartyRepository<T> {

	/** 当前线程跳过所有参与者仓库的缓存 */
	private static final ThreadLocal<Boolean> SKIP_CACHE = new ThreadLocal<Boolean>();

	@Resource
	protected JdbcTemplate jdbcTemplate;

	private final Class<T> type;
	/**
	 * Gives the entity id used by evictById. It is null for repositories built with the
	 * one-argument constructor.
	 */
	private final Function<T, String> idOf;
	private final RowMapper<T> mapper;
	private final Cache<String, T> cache = Caffeine.newBuilder().maximumSize(1000).expireAfterWrite(10, TimeUnit.MINUTES).build();

	/** 不需要按 id 清缓存的仓库 */
	protected AbstractPartyRepository(Class<T> type) {
		this(type, null);
	}

	protected AbstractPartyRepository(Class<T> type, Function<T, String> idOf) {
		this.type = type;
		this.idOf = idOf;
		this.mapper = new BeanPropertyRowMapper<T>(type) {
			@Override
			protected String lowerCaseName(String name) {
				// Applied to both column and property names before they are compared. For example,
				// GROUP_ID_ and groupID both reduce to groupid.
				return name.replace("_", "").toLowerCase(Locale.US);
			}
		};
	}

	protected List<T> list(String sql, Object... args) {
		return jdbcTemplate.query(sql, mapper, args);
	}

	/**
	 * Returns the first row when several match, or null when there are none.
	 */
	protected T one(String sql, Object... args) {
		List<T> rows = list(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** 按 key 取缓存，未命中时用 loader 查库（null 不缓存）；跳过缓存时直接查库 */
	protected T cached(String key, Supplier<T> loader) {
		// Caffeine stores nothing when the loader returns null, so a missing row is queried again
		// next time. When skipping is on, the cache is neither read nor filled.
		T value = Boolean.TRUE.equals(SKIP_CACHE.get()) ? loader.get() : cache.get(key, k -> loader.get());
		if (value == null) {
			return null;
		}
		// Returns a fresh bean with its properties copied, so setting fields on the result leaves
		// the cached instance unchanged. Nested objects such as Date values are shared, not
		// copied.
		T copy = BeanUtils.instantiateClass(type);
		BeanUtils.copyProperties(value, copy);
		return copy;
	}

	/** 清除 id 为 id 的实体的所有缓存项 */
	protected void evictById(String id) {
		// Scans every cached value, so one call removes all keys for the entity. For example, user
		// u1 loses both 'id:u1' and 'account:alice'.
		cache.asMap().values().removeIf(v -> id != null && id.equals(idOf.apply(v)));
	}

	protected static void skipCache(boolean skip) {
		if (skip) {
			SKIP_CACHE.set(Boolean.TRUE);
		} else {
			SKIP_CACHE.remove();
		}
	}
}
