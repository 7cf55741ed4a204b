/*
 * Mutable id and name pair with no validation; both fields start as null.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 用户组（IBPS_PARTY_GROUP）。
 */
public class PartyGroupPo {

	private String id;
	private String name;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
