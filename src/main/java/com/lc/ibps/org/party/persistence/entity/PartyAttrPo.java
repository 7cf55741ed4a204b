/*
 * Bean for an extended attribute definition. The attribute repository finds it by key, and its id
 * then selects attribute values.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 参与者扩展属性定义（IBPS_PARTY_ATTR）。
 */
public class PartyAttrPo {

	private String id;
	private String key;
	private String name;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
