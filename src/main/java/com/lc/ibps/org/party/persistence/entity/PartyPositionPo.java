/*
 * Bean for a position row, filled from joins with the user-position relation. orgId ties the
 * position to an organisation.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 岗位（IBPS_PARTY_POSITION）。
 */
public class PartyPositionPo {

	private String id;
	private String name;
	private String orgId;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getOrgId() { return orgId; }
	public void setOrgId(String orgId) { this.orgId = orgId; }
}
