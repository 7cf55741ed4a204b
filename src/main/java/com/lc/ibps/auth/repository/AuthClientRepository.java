/*
 * Loads auth clients by client ID through JdbcTemplate and keeps the results in a Caffeine cache,
 * so repeated lookups of the same ID within 60 seconds skip the query. The row mapper turns each
 * result row into an AuthClientPo, and getByClientId4Cache is the only entry point.
 */
package com.lc.ibps.auth.repository;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lc.ibps.auth.persistence.entity.AuthClientPo;

/**
 * 认证客户端仓库（IBPS_AUTH_CLIENT），按客户端ID的查询带本地短时缓存
 */
@Repository
public class AuthClientRepository {

	private static final String SELECT = "SELECT ID_, CLIENT_ID_, CLIENT_SECRET_, SCOPE_, GRANT_TYPES_, STATUS_, EXPIRE_TIME_, CLIENT_URI_ FROM IBPS_AUTH_CLIENT";

	/**
	 * Reads each column by name, so the SELECT list above must keep exactly these column names.
	 */
	private static final RowMapper<AuthClientPo> MAPPER = (rs, i) -> {
		AuthClientPo po = new AuthClientPo();
		po.setId(rs.getString("ID_"));
		po.setClientId(rs.getString("CLIENT_ID_"));
		po.setClientSecret(rs.getString("CLIENT_SECRET_"));
		po.setScope(rs.getString("SCOPE_"));
		po.setGrantTypes(rs.getString("GRANT_TYPES_"));
		po.setStatus(rs.getString("STATUS_"));
		po.setExpireTime(rs.getTimestamp("EXPIRE_TIME_"));
		po.setClientUri(rs.getString("CLIENT_URI_"));
		return po;
	};

	/** 客户端缓存，60秒过期 */
	private final Cache<String, AuthClientPo> cache = Caffeine.newBuilder()
			.maximumSize(1000).expireAfterWrite(60, TimeUnit.SECONDS).build();

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * 按客户端ID查询（带缓存），不存在返回null
	 */
	public AuthClientPo getByClientId4Cache(String clientId) {
		// Caffeine rejects null keys, so a null ID is answered before the cache is touched.
		if (clientId == null) {
			return null;
		}
		// When the loader returns null, Caffeine stores nothing, so an unknown client ID queries
		// the database again on every call.
		return cache.get(clientId, key -> {
			List<AuthClientPo> list = jdbcTemplate.query(SELECT + " WHERE CLIENT_ID_ = ?", MAPPER, key);
			// If several rows share the client ID, the first row returned is cached.
			return list.isEmpty() ? null : list.get(0);
		});
	}
}
