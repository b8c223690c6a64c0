/*
 * Builds an entity shell from identifiers and organization data, without loading any details.
 * getEmptyEntity sets the id and contact fields, links the parent only when both parent values are
 * usable, and then copies the org fields through copyMultiOrgItem. That method is public and can
 * also be used on its own for entities built elsewhere.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.MultiOrgItem;

import org.apache.commons.lang.StringUtils;

/**
 * Holds utility methods for building empty entities.
 */
public class EntityLoaderUtil {

	/**
	 * The private constructor keeps this static-only holder from being instantiated.
	 */
	private EntityLoaderUtil() {}
	
	public static Entity getEmptyEntity(EntityType entityType, String entityID, String parentEntityID, EntityType parentEntityType, String contactID, EntityType contactType, MultiOrgItem multiOrgItem) {
		BaseEntityImpl entity = null;
		// With a null entityType no entity is built and null is returned. The other arguments may
		// be null and are stored as given.
		if (entityType != null) {
		    entity = new BaseEntityImpl (entityType);
		    entity.setId(entityID);
			entity.setContactID(contactID);
			entity.setContactType(contactType);
		    // A blank parent id such as "  ", or a missing parent type, leaves both parent fields
		    // unset, so an entity never has only half of the parent link.
		    if (StringUtils.isNotBlank(parentEntityID) && parentEntityType != null) {
		    	entity.setParentEntityID(parentEntityID);
		    	entity.setParentEntityType(parentEntityType);
		    }
		    copyMultiOrgItem(entity, multiOrgItem);
		}
		return entity;
	}

	/**
	 * Copy organizational information from the multi-org item onto the entity.
	 */
	public static void copyMultiOrgItem (Entity entity, MultiOrgItem multiOrgItem) {
		// Does nothing when either argument is null. Otherwise it copies the org node fields, the
		// tenant fields and the tenant type onto the entity.
		if (entity != null && multiOrgItem != null) {
			entity.setOrgNodeId(multiOrgItem.getOrgNodeId());
			entity.setOrgNodeKey(multiOrgItem.getOrgNodeKey());
			entity.setOrgNodeName(multiOrgItem.getOrgNodeName());
			entity.setOrgNodeLabel(multiOrgItem.getOrgNodeLabel());
			entity.setTenantOrgNodeId(multiOrgItem.getTenantOrgNodeId());
			entity.setTenantOrgNodeKey(multiOrgItem.getTenantOrgNodeKey());
			entity.setTenantOrgNodeName(multiOrgItem.getTenantOrgNodeName());
			entity.setTenantOrgNodeLabel(multiOrgItem.getTenantOrgNodeLabel());
			entity.setTenantType(multiOrgItem.getTenantType());
		}
	}
}
