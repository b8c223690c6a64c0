package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.SystemBlock;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the entity, repository for information passed through the API.
 *
 */
public class EntityWrapper {
	/**
	 * Null until setEntityType is called. Every other accessor dereferences it, so setEntityType
	 * must come first.
	 */
	private BaseEntityImpl _entity;
	
	public Entity getEntity() {
		return _entity;
	}
	
	/**
	 * Sets whether the entity was obtained in realtime.
	 * @param realTime
	 */
	public void setRealTime(boolean realTime) {
		// Requires setEntityType to have been called.
		_entity.setRealTime(realTime);
	}
	
	public void setEntityType(EntityType entityType) {
		// Calling this again replaces the entity and drops everything set before, including detail
		// groups.
		_entity = new BaseEntityImpl(entityType);
	}
	
	public EntityType getEntityType() {
		return _entity.getEntityType();
	}
	
	
	public String getBlockGroupCode() {
		return _entity.getBlockGroupCode();
	}
	public String getContactID() {
		return _entity.getContactID();
	}
	public EntityType getContactType() {
		return _entity.getContactType();
	}
	public String getParentEntityID() {
		return _entity.getParentEntityID();
	}
	public EntityType getParentEntityType() {
		return _entity.getParentEntityType();
	}
	public String getId() {
		return _entity.getId();
	}
	public String getOrgNodeName() {
		return _entity.getOrgNodeName();
	}
	public SystemBlock getSystemBlock1() {
		return _entity.getSystemBlock1();
	}
	public SystemBlock getSystemBlock2() {
		return _entity.getSystemBlock2();
	}
	public TransactionBlock getTransactionBlock() {
		return _entity.getTransactionBlock();
	}
	
	public void setBlockGroupCode(String blockGroupCode) {
		_entity.setBlockGroupCode(blockGroupCode);
	}
	public void setContactID(String contactID) {
		_entity.setContactID(contactID);
	}
	public void setContactType(EntityType contactType) {
		_entity.setContactType(contactType);
	}
	public void setParentEntityID(String parentEntityID) {
		_entity.setParentEntityID(parentEntityID);
	}
	public void setParentEntityType(EntityType parentEntityType) {
		_entity.setParentEntityType(parentEntityType);
	}
	public void setId(String id) {
		_entity.setId(id);
	}
	public void setOrgNodeName(String orgNodeName) {
		_entity.setOrgNodeName(orgNodeName);
	}
	public void setSystemBlock1(SystemBlock systemBlock1) {
		_entity.setSystemBlock1(systemBlock1);
	}
	public void setSystemBlock2(SystemBlock systemBlock2) {
		_entity.setSystemBlock2(systemBlock2);
	}
	public void setTransactionBlock(TransactionBlock transactionBlock) {
		_entity.setTransactionBlock(transactionBlock);
	}

	public Boolean getExternalMemos() {
		return _entity.getExternalMemos();
	}
	public void setExternalMemos(Boolean externalMemos) {
		_entity.setExternalMemos(externalMemos);
	}
	
	/**
	 * Sets the list of details.
	 * @param detailsList The list of detail files, e.g. Account, Card, Customer.
	 */
	public void setDetailsList(List<Details> detailsList) {
		// A null list is ignored, and null entries are skipped by addDetail.
		if (detailsList != null) {
			for (Details details : detailsList) {
				addDetail(details);
			}
		}
	}
	
	public void addDetail(Details details) {
		if (details != null) {
			// Groups are keyed by name. A second Details with the same name adds another row to
			// the existing group, and only that group's first row is returned by getDetailMap.
			DetailGroup dg = _entity.getDetailGroup(details.name);
			if (dg == null) {
				dg = new DetailGroup(details.name);
				// The group is registered before its rows are loaded. If loading fails, the entity
				// keeps a group with no rows.
				_entity.addDetailGroup(dg);
			}
			
			dg.addDetails(details.detailProperties);
		}
	}
	
	/**
	 * Retrieve the organizational node ID.
	 * @return The organizational node ID.
	 */
	public Integer getOrgNodeId() {
		return _entity.getOrgNodeId();
	}
	
	/**
	 * Set the organizational node ID.
	 * @param orgNodeId The organizational node ID.
	 */
	public void setOrgNodeId(Integer orgNodeId) {
		_entity.setOrgNodeId(orgNodeId);
	}

	/**
	 * @param orgNodeKey
	 */
	public void setOrgNodeKey(String orgNodeKey) {
		_entity.setOrgNodeKey(orgNodeKey);
	}

	/**
	 * @return
	 */
	public String getOrgNodeLabel() {
		return _entity.getOrgNodeLabel();
	}

	/**
	 * @param orgNodeLabel
	 */
	public void setOrgNodeLabel(String orgNodeLabel) {
		_entity.setOrgNodeLabel(orgNodeLabel);		
	}	

	/**
	 * Retrieve the tenant id this entity belongs to.
	 * @return
	 */
	public Integer getTenantOrgNodeId() {
		return _entity.getTenantOrgNodeId();
	}

	/**
	 * Set the tenant id this entity belongs to.
	 * @param orgNodeId
	 */
	public void setTenantOrgNodeId(Integer orgNodeId) {
		_entity.setTenantOrgNodeId(orgNodeId);
	}

	/**
	 * Retrieve the tenant org label node this entity belongs to.
	 * @return
	 */	
	public String getTenantOrgNodeLabel() {
		return _entity.getTenantOrgNodeLabel();
	}

	/**
	 * Set the tenant org label node this entity belongs to.
	 * @param orgNodeLabel
	 */	
	public void setTenantOrgNodeLabel(String orgNodeLabel) {
		_entity.setTenantOrgNodeLabel(orgNodeLabel);		
	}

	/**
	 * Retrieve the tenant org name this entity belongs to.
	 * @return
	 */	
	public String getTenantOrgNodeName() {
		return _entity.getTenantOrgNodeName();
	}

	/**
	 * Set the tenant org name this entity belongs to.
	 * @param orgNodeName
	 */	
	public void setTenantOrgNodeName(String orgNodeName) {
		_entity.setTenantOrgNodeName(orgNodeName);
	}

	/**
	 * Retrieve the tenant type.
	 * @return
	 */
	public String getTenantType() {
		return _entity.getTenantType();
	}

	/**
	 * Set the tenant type.
	 * @param tenantType
	 */
	public void setTenantType(String tenantType) {
		_entity.setTenantType(tenantType);
	}
	
	
	/**
	 * Container for the details type and corresponding detail properties.
	 */
	public static class Details {
		
		//Type of detail, e.g. Account, Card, Customer
		String					name;
		/**
		 * Starts as an empty list. setDetailProperties may replace it with null, and that null is
		 * passed on to the entity service unchanged.
		 */
		List<DetailProperty>	detailProperties = new ArrayList<DetailProperty>();
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public List<DetailProperty> getDetailProperties() {
			return detailProperties;
		}
		public void setDetailProperties(List<DetailProperty> detailProperties) {
			this.detailProperties = detailProperties;
		}
		
	}
}
