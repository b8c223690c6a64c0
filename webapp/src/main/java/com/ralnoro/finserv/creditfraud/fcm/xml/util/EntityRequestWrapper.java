/*
 * Gives typed String accessors over the base wrapper's map, with each getter and setter pair
 * sharing one fixed key such as entityID or contactType. Over a map, the values are stored as map
 * entries; over a bean, each key must name a property of it, and setters write through to that
 * bean.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.util;

/**
 * Wrapper for entity requests.
 * 
 *
 */
public class EntityRequestWrapper extends BaseMapMessageWrapper {

	public EntityRequestWrapper() { }

	public EntityRequestWrapper(Object o) {
		super(o);
	}

	/**
	 * The cast throws ClassCastException if a value that is not a String sits under the key, and a
	 * missing key returns null.
	 */
	public String getParentEntityID() { return (String) get("parentEntityID"); }
	
	public void setParentEntityID(String id) { set("parentEntityID",id); }

	public String getParentEntityType() { return (String) get("parentEntityType"); }
	
	public void setParentEntityType(String type) { set("parentEntityType",type); }

	public String getEntityID() { return (String) get("entityID"); }
	
	public void setEntityID(String id) { set("entityID",id); }

	public String getEntityType() { return (String) get("entityType"); }
	
	public void setEntityType(String type) { set("entityType",type); }

	public String getContactID() { return (String) get("contactID"); }
	
	public void setContactID(String id) { set("contactID",id); }

	public String getContactType() { return (String) get("contactType"); }
	
	public void setContactType(String type) { set("contactType",type); }

	public String getUsername() { return (String) get("username"); }
	
	public void setUsername(String username) { set("username",username); }

	public void setMultiOrgName(String multiOrgName) {
		set("multiOrgName",multiOrgName);		
	}

	public String getMultiOrgName() {
		return (String) get("multiOrgName");		
	}

	
}
