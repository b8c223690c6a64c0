/*
 * Builds BaseEntityImpl entities from separate IDs and types, and copies the org node id, key and
 * name from a MultiOrgItem onto an entity.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.MultiOrgItem;

import org.apache.commons.lang.StringUtils;

public class EntityLoaderUtil
{
	private EntityLoaderUtil()
	{

	}

	/**
	 * Creates a new Entity where the EntityType is not specified until runtime.
	 * Returns null if no entity type is given.
	 */
	public static Entity getEmptyEntity( EntityType entityType, String entityID,
		String parentEntityID, EntityType parentEntityType,
		String contactID, EntityType contactType,
		MultiOrgItem multiOrgItem )
	{
		if( entityType == null )
		{
			return null;
		}
		
		BaseEntityImpl entity = new BaseEntityImpl( entityType );
		entity.setId( entityID );
		entity.setContactID( contactID );
		entity.setContactType( contactType );
		
		// The parent is set only when both a non-blank ID and a type are given. Otherwise the
		// parent fields keep the values the constructor gave them.
		if( StringUtils.isNotBlank( parentEntityID ) && parentEntityType != null )
		{
			entity.setParentEntityID( parentEntityID );
			entity.setParentEntityType( parentEntityType );
		}

		// Copies the same three org node fields as copyMultiOrgItem.
		if( multiOrgItem != null )
		{
			entity.setOrgNodeId( multiOrgItem.getOrgNodeId() );
			entity.setOrgNodeKey( multiOrgItem.getOrgNodeKey() );
			entity.setOrgNodeName( multiOrgItem.getOrgNodeName() );
		}
		return entity;
	}


	public static void copyMultiOrgItem( Entity entity, MultiOrgItem multiOrgItem )
	{
		// Does nothing if either argument is null.
		if( entity != null && multiOrgItem != null )
		{
			entity.setOrgNodeId( multiOrgItem.getOrgNodeId() );
			entity.setOrgNodeKey( multiOrgItem.getOrgNodeKey() );
			entity.setOrgNodeName( multiOrgItem.getOrgNodeName() );
		}
	}

}
