/*
 * Reads employee rows, caching lookups by id and evicting by id. Filter-driven list queries are
 * not cached.
 */
package com.lc.ibps.org.party.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

/**
 * 员工仓库（IBPS_PARTY_EMPLOYEE）。
 */
@Repository
public class PartyEmployeeRepository extends AbstractPartyRepository<PartyEmployeePo> {

	public PartyEmployeeRepository() {
		super(PartyEmployeePo.class, PartyEmployeePo::getId);
	}

	/** 按 id（= 用户 id）获取（缓存） */
	public PartyEmployeePo get(String id) {
		return cached("id:" + id, () -> one("SELECT * FROM IBPS_PARTY_EMPLOYEE WHERE ID_ = ?", id));
	}

	/** 按过滤条件查询，有分页时加 LIMIT */
	public List<PartyEmployeePo> query(QueryFilter filter) {
		// The filter supplies the WHERE text and its parameters in order. The paging values are
		// appended after them to match the placeholder order.
		StringBuilder sql = new StringBuilder("SELECT * FROM IBPS_PARTY_EMPLOYEE").append(filter.getWhereSql());
		List<Object> args = new ArrayList<Object>();
		Collections.addAll(args, filter.getParams());
		Page page = filter.getPage();
		if (page != null) {
			// The two values are offset then count. For example, startIndex 20 and pageSize 10
			// return the 21st to 30th rows; with no page, all matching rows come back.
			sql.append(" LIMIT ?, ?");
			args.add(page.getStartIndex());
			args.add(page.getPageSize());
		}
		return list(sql.toString(), args.toArray());
	}

	/** 清除员工的缓存 */
	public void evict(String userId) {
		evictById(userId);
	}
}
