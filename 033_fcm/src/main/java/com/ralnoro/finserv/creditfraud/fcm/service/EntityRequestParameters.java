package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

/**
 * 
 * Used for calling getEntity(EntityRequestParameters) on an EntityService object
 *
 */
@SuppressWarnings("nls")
public class EntityRequestParameters {

	// required properties:
	EntityType entityType;
	/**
	 * entityType and entityID are required, and the rest may be null. Fields are package-private,
	 * so code in this package reads them directly.
	 */
	String entityID;

	// optional properties:
	String parentEntityID;
	EntityType parentEntityType;
	String contactID;
	EntityType contactType;
	String orgNodeName;
	
	
	/**
	 * Scaled back constructor
	 * 
	 * @param entityType
	 * @param entityID
	 */
	public EntityRequestParameters(EntityType entityType, String entityID) {
		// All four optional values are left null.
		this(entityType, entityID, null, null, null, null);
	}
	
	
	/**
	 * Expanded constructor
	 * 
	 * @param entityType
	 * @param entityID
	 * @param parentEntityID
	 * @param parentEntityType
	 * @param contactID
	 * @param contactType
	 */
	public EntityRequestParameters(EntityType entityType, String entityID, String parentEntityID, EntityType parentEntityType, String contactID, EntityType contactType) {
		super();
		this.entityType = entityType;
		this.entityID = entityID;
		this.parentEntityID = parentEntityID;
		this.parentEntityType = parentEntityType;
		this.contactID = contactID;
		this.contactType = contactType;
	}


	/**
	 * @param multiOrgName
	 */
	public void setOrgNodeName(String multiOrgName) {
		// orgNodeName is set only through this setter, and neither constructor sets it.
		this.orgNodeName = multiOrgName;
	}
}
