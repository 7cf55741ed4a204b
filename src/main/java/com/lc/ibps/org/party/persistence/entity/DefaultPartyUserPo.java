/*
 * Adds no fields. It exists as a separate type for the default user repository and its own cache.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 默认用户实体：与 PartyUserPo 同表同字段（含员工状态）。
 */
public class DefaultPartyUserPo extends PartyUserPo {

	private static final long serialVersionUID = 1L;
}
