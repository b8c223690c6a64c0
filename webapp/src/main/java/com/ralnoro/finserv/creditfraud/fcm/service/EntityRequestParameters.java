package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

/*
 * This class is a simple way of passing parameters associated with
 * a value indicating which entity we want to obtain. Other elements
 * are only required in particular cases.  
 */
public class EntityRequestParameters {
	
	/*------------------------------------------------------------
	Standard Values
	------------------------------------------------------------*/
	
	// type of entity, and an id that represents an entity
	EntityType entityType;
	/**
	 * These fields are package-private and are read directly by services in this package.
	 */
	String entityID;
	
	/*------------------------------------------------------------
	Parent and Contact Parameters
	------------------------------------------------------------*/
	String parentEntityID;
	EntityType parentEntityType;
	String contactID;
	EntityType contactType;
	
	String orgNodeName;

	/**
	 * Simple Entity Parameters
	 * @param entityType
	 * @param entityID
	 */
	public EntityRequestParameters(
			EntityType entityType,
			String entityID
			) {
		// Parent and contact values are left null. orgNodeName stays null in both constructors
		// until setOrgNodeName is called.
		this(entityType,entityID,null,null,null,null);
	}

	/**
	 * Entity Parameters with optional parent and contact
	 * @param entityType
	 * @param entityID
	 * @param parentEntityID
	 * @param parentEntityType
	 * @param contactID
	 * @param contactType
	 */
	public EntityRequestParameters(
			EntityType entityType,
			String entityID,
			String parentEntityID,
			EntityType parentEntityType,
			String contactID,
			EntityType contactType) {
		// Entity parameters
		this.entityType = entityType;
		// parentEntityID and contactID are both Strings, so swapping them compiles. Each ID comes
		// before its type in the argument list.
		this.entityID = entityID;

		// Optional parent entity parameters
		this.parentEntityID = parentEntityID;
		this.parentEntityType = parentEntityType;
		
		// Optional contact params
		this.contactID = contactID;
		this.contactType = contactType;
	}

	public void setOrgNodeName(String multiOrgName) {
		orgNodeName = multiOrgName;
	}
	
}
