/*
 * Mutable holder of an organization's id, name and alias, with no validation; alias is stored
 * separately from name.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 组织（IBPS_PARTY_ORG）。
 */
public class PartyOrgPo {

	private String id;
	private String name;
	private String alias;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
}
