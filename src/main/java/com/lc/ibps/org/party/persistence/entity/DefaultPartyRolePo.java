/*
 * Plain bean filled by the shared repository row mapper from role rows. Property names must match
 * column names once underscores are removed and case is lowered.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 角色（IBPS_PARTY_ROLE）。
 */
public class DefaultPartyRolePo {

	private String id;
	private String name;
	private String roleAlias;
	private String systemId;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getRoleAlias() { return roleAlias; }
	public void setRoleAlias(String roleAlias) { this.roleAlias = roleAlias; }
	public String getSystemId() { return systemId; }
	public void setSystemId(String systemId) { this.systemId = systemId; }
}
