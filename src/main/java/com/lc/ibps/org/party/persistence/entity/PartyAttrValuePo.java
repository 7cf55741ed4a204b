/*
 * Bean for one attribute value row linking an attribute id to a party. The value repository finds
 * it by attrId and value, and partyID then gives the user holding that value.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 参与者扩展属性值（IBPS_PARTY_ATTR_VALUE），partyID 为用户 id。
 */
public class PartyAttrValuePo {

	private String id;
	private String attrId;
	private String partyID;
	private String value;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getAttrId() { return attrId; }
	public void setAttrId(String attrId) { this.attrId = attrId; }
	public String getPartyID() { return partyID; }
	public void setPartyID(String partyID) { this.partyID = partyID; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
