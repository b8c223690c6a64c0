/*
 * Presents a BaseEntityImpl through bean-style getters and setters, so that binding or
 * configuration code can build an entity field by field and then take it with getEntity.
 * setEntityType creates the underlying entity and must be called before any other accessor,
 * because every other accessor delegates to that entity. Detail lists are grouped by name into
 * DetailGroups on the entity through addDetail.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.SystemBlock;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionBlock;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class is used to wrap a <code>BaseEntityImpl</code> object to facilitate creating 
 * entities of various <code>EntityType</code>'s.
 *
 */
public class EntityWrapper
{
	/**
	 * Null until setEntityType creates it.
	 */
	private BaseEntityImpl _entity;
	
	public Entity getEntity()
	{
		return _entity;
	}
	
	/**
	 * Indicating whether it is a real-time entity.
	 *
	 * @param realTime If it is a real-time entity.
	 */
	public void setRealTime( boolean realTime )
	{
		_entity.setRealTime( realTime );
	}
	
	/**
	 * @param entityType the entity type to set
	 */
	public void setEntityType( EntityType entityType )
	{
		// Creates a fresh entity each time it is called, so any values set earlier through this
		// wrapper are lost. Call it first.
		_entity = new BaseEntityImpl( entityType );
	}

	public EntityType getEntityType()
	{
		return _entity.getEntityType();
	}
	
	public String getBlockGroupCode()
	{
		return _entity.getBlockGroupCode();
	}
	
	public String getContactID()
	{
		return _entity.getContactID();
	}
	
	public EntityType getContactType()
	{
		return _entity.getContactType();
	}
	
	public String getParentEntityID()
	{
		return _entity.getParentEntityID();
	}
	
	public EntityType getParentEntityType()
	{
		return _entity.getParentEntityType();
	}
	
	public String getId()
	{
		return _entity.getId();
	}
	
	public String getOrgNodeName()
	{
		return _entity.getOrgNodeName();
	}

	public SystemBlock getSystemBlock1()
	{
		return _entity.getSystemBlock1();
	}
	
	public SystemBlock getSystemBlock2()
	{
		return _entity.getSystemBlock2();
	}
	
	public TransactionBlock getTransactionBlock()
	{
		return _entity.getTransactionBlock();
	}
	
	public void setBlockGroupCode( String blockGroupCode )
	{
		_entity.setBlockGroupCode( blockGroupCode );
	}
	
	public void setContactID( String contactID )
	{
		_entity.setContactID( contactID );
	}
	
	public void setContactType( EntityType contactType )
	{
		_entity.setContactType( contactType );
	}
	
	public void setParentEntityID( String parentEntityID )
	{
		_entity.setParentEntityID( parentEntityID );
	}
	
	public void setParentEntityType( EntityType parentEntityType )
	{
		_entity.setParentEntityType( parentEntityType );
	}
	
	public void setId( String id )
	{
		_entity.setId( id );
	}
	
	public void setOrgNodeName( String orgNodeName )
	{
		_entity.setOrgNodeName( orgNodeName );
	}
	
	public void setSystemBlock1( SystemBlock systemBlock1 )
	{
		_entity.setSystemBlock1( systemBlock1 );
	}
	
	public void setSystemBlock2( SystemBlock systemBlock2 )
	{
		_entity.setSystemBlock2( systemBlock2 );
	}
	
	public void setTransactionBlock( TransactionBlock transactionBlock )
	{
		_entity.setTransactionBlock( transactionBlock );
	}
	
	public Boolean getExternalMemos()
	{
		return _entity.getExternalMemos();
	}

	public void setExternalMemos( Boolean externalMemos )
	{
		_entity.setExternalMemos( externalMemos );
	}
	
	/**
	 * Adds to the groups already on the entity rather than replacing them. A null list is ignored,
	 * and null entries are skipped by addDetail.
	 */
	public void setDetailsList( List<Details> detailsList )
	{
		if( detailsList != null )
		{
			for( Details details : detailsList )
			{
				addDetail( details );
			}
		}
	}
	
	public void addDetail( Details details )
	{
		if( details != null )
		{
			// Details that share a name end up in one group: the first creates and registers the
			// group, and each later one passes its properties to that same group. For example, two
			// Details both named "A" give a single group "A".
			DetailGroup dg = _entity.getDetailGroup( details.name );
			if( dg == null )
			{
				dg = new DetailGroup( details.name );
				_entity.addDetailGroup( dg );
			}
			dg.addDetails( details.detailProperties );
		}
	}
	
	public Integer getOrgNodeId()
	{
		return _entity.getOrgNodeId();
	}
	
	public void setOrgNodeId( Integer orgNodeId )
	{
		_entity.setOrgNodeId( orgNodeId );
	}
	
	public void setOrgNodeKey( String orgNodeKey )
	{
		_entity.setOrgNodeKey( orgNodeKey );
	}
	
	public String getOrgNodeLabel()
	{
		return _entity.getOrgNodeLabel();
	}
	
	public void setOrgNodeLabel( String orgNodeLabel )
	{
		_entity.setOrgNodeLabel( orgNodeLabel );
	}
	
	public Integer getTenantOrgNodeId()
	{
		return _entity.getTenantOrgNodeId();
	}
	
	public void setTenantOrgNodeId( Integer orgNodeId )
	{
		_entity.setTenantOrgNodeId( orgNodeId );
	}
	
	public String getTenantOrgNodeLabel()
	{
		return _entity.getTenantOrgNodeLabel();
	}
	
	public void setTenantOrgNodeLabel( String orgNodeLabel )
	{
		_entity.setTenantOrgNodeLabel( orgNodeLabel );
	}

	public String getTenantOrgNodeName()
	{
		return _entity.getTenantOrgNodeName();
	}
	
	public void setTenantOrgNodeName( String orgNodeName )
	{
		_entity.setTenantOrgNodeName( orgNodeName );
	}
	
	public String getTenantType()
	{
		return _entity.getTenantType();
	}
	
	public void setTenantType( String tenantType )
	{
		_entity.setTenantType( tenantType );
	}
	
	public static class Details
	{
		String name;
		/**
		 * Starts as an empty list. setDetailProperties replaces the list reference rather than
		 * copying the elements.
		 */
		List<DetailProperty> detailProperties = new ArrayList<DetailProperty>();
		
		public String getName()
		{
			return name;
		}
		
		public void setName( String name )
		{
			this.name = name;
		}
		
		/**
		 * @return the detailProperties
		 */
		public List<DetailProperty> getDetailProperties()
		{
			return detailProperties;
		}
		
		/**
		 * @param detailProperties the detailProperties to set
		 */
		public void setDetailProperties( List<DetailProperty> detailProperties )
		{
			this.detailProperties = detailProperties;
		}
	}
}
