package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.security.MultiOrgItem;
import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;

import org.apache.commons.lang.StringUtils;

/**
 * Utility for the entity loader, which is entity agnostic.
 */
public class EntityLoaderUtil {
	
	/**
	 * Constructor.
	 */
	private EntityLoaderUtil() {
		// empty
	}
	
	/**
	 * Create an empty entity.
	 * @param entityType The entity type.
	 * @param entityID The entity ID.
	 * @param parentEntityID The parent entity ID.
	 * @param parentEntityType The parent entity type.
	 * @param contactID The contact ID.
	 * @param contactType The contact type.
	 * @param multiOrgItem The multi-org item.
	 * @return
	 */
	public static Entity getEmptyEntity(EntityType entityType, String entityID, String parentEntityID, EntityType parentEntityType,
			String contactID, EntityType contactType, MultiOrgItem multiOrgItem) {
		// A null type gives null rather than an empty entity.
		if (entityType == null) {
			return null;
		}
		BaseEntityImpl entity = new BaseEntityImpl(entityType);
		entity.setId(entityID);
		entity.setContactID(contactID);
		entity.setContactType(contactType);
		
		// The parent is set only if both parentEntityID and parentEntityType are present
		if (StringUtils.isNotBlank(parentEntityID) && parentEntityType != null) {
			// A blank ID or a null type leaves both parent fields unset, even when the other one
			// is given.
			entity.setParentEntityID(parentEntityID);
			entity.setParentEntityType(parentEntityType);					
		}
		
		// Without a multi-org item, the org node fields keep the defaults of BaseEntityImpl.
		if (multiOrgItem != null) {
			entity.setOrgNodeId(multiOrgItem.getOrgNodeId());
			
			// Store the key and name
			entity.setOrgNodeKey(multiOrgItem.getOrgNodeKey());
			entity.setOrgNodeName(multiOrgItem.getOrgNodeName());
		}
		return entity;
	}

	/**
	 * Copy the multi-org item.
	 * @param entity The entity.
	 * @param multiOrgItem The multi-org item to copy to the entity.
	 */
	public static void copyMultiOrgItem(Entity entity, MultiOrgItem multiOrgItem) {
		// Either argument null makes this a no-op.
		if (entity == null || multiOrgItem == null) {
			return;
		}
		// These are the same three org node fields that getEmptyEntity sets, so the two methods
		// should stay in step.
		entity.setOrgNodeId(multiOrgItem.getOrgNodeId());
		
		// Store the key and name
		entity.setOrgNodeKey(multiOrgItem.getOrgNodeKey());
		entity.setOrgNodeName(multiOrgItem.getOrgNodeName());
	}
}
