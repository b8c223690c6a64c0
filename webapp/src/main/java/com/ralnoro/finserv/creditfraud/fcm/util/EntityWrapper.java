/*
 * Builds a BaseEntityImpl through bean-style setters: setEntityType creates the entity, and every
 * other getter and setter forwards to it. setEntityType must therefore come first, and calling it
 * again discards everything set before. Detail data arrives as named Details records, which
 * addDetail merges into the entity's detail groups by name.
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
 * <p>Title: EntityWrapper</p>
 * <p>Description: A wrapper class to hold the entity</p>
 */
public class EntityWrapper {
	/**
	 * Null until setEntityType runs; every forwarding method dereferences it and throws
	 * NullPointerException before then.
	 */
	private BaseEntityImpl _entity;
	
	/**
	 * Returns the live entity typed as the Entity interface, so later setter calls still change
	 * what callers hold.
	 */
	public Entity getEntity() { return _entity; }
	public void setRealTime(boolean realTime) { _entity.setRealTime(realTime); }
	
	/**
	 * Replaces any existing entity, so the blocks, details, contact and org node values set
	 * earlier are lost; call this before the other setters.
	 */
	public void setEntityType(EntityType entityType) {
		_entity = new BaseEntityImpl(entityType);
	}
	
	// wrapper methods for accessing properties of the entity
	
	public EntityType getEntityType() { return _entity.getEntityType(); }
	public String getBlockGroupCode() { return _entity.getBlockGroupCode(); }
	public String getContactID() { return _entity.getContactID(); }		
	public EntityType getContactType() { return _entity.getContactType(); }
	public String getParentEntityID() { return _entity.getParentEntityID(); }
	public EntityType getParentEntityType() { return _entity.getParentEntityType(); }
	public String getId() { return _entity.getId(); } 
	public String getOrgNodeName() { return _entity.getOrgNodeName(); } 
	
	public SystemBlock getSystemBlock1() { return _entity.getSystemBlock1(); }
	public SystemBlock getSystemBlock2() { return _entity.getSystemBlock2(); }
	public TransactionBlock getTransactionBlock() { return _entity.getTransactionBlock(); }
	
	public void setBlockGroupCode(String blockGroupCode) { _entity.setBlockGroupCode(blockGroupCode); }
	public void setContactID(String contactID) {  _entity.setContactID(contactID); }
	public void setContactType(EntityType contactType) { _entity.setContactType(contactType); }
	public void setParentEntityID(String parentEntityID) { _entity.setParentEntityID(parentEntityID); }
	public void setParentEntityType(EntityType parentEntityType) { _entity.setParentEntityType(parentEntityType); }
	public void setId(String id) { _entity.setId(id); } 
	public void setOrgNodeName(String orgNodeName) { _entity.setOrgNodeName(orgNodeName); } 
	
	public void setSystemBlock1(SystemBlock systemBlock1) { _entity.setSystemBlock1(systemBlock1); } 
	public void setSystemBlock2(SystemBlock systemBlock2) { _entity.setSystemBlock2(systemBlock2); } 
	public void setTransactionBlock(TransactionBlock transactionBlock) { _entity.setTransactionBlock(transactionBlock); } 
	
	/**
	 * A boxed Boolean, so null passes through as well as true and false.
	 */
	public Boolean getExternalMemos() {
		return _entity.getExternalMemos();
	}
	
	public void setExternalMemos(Boolean externalMemos) {
		_entity.setExternalMemos(externalMemos);
	}
	
	// add using DetailsList and Details

	public void setDetailsList(List<Details> detailsList) {
		// A null list is ignored; records are added in list order, so several records with the
		// same name merge into one group.
		if(detailsList != null) {
			for(Details details : detailsList) {
				addDetail(details);
			}
		}
	}
	
	public void addDetail(Details details) {
		// Null records are skipped.
		if(details != null) {
			DetailGroup dg = _entity.getDetailGroup(details.name);
			// A name with no group yet gets a new one; for example, two records named "address"
			// give one group, created by the first record and extended by the second.
			if(dg == null) {
				dg = new DetailGroup(details.name);
				_entity.addDetailGroup(dg);
			}
			dg.addDetails(details.detailProperties);
		}
	}
	
	// org node fields
	
	public Integer getOrgNodeId() { return _entity.getOrgNodeId();  }
	/**
	 * Boxed, so an unset org node ID stays null.
	 */
	public void setOrgNodeId(Integer orgNodeId) { _entity.setOrgNodeId(orgNodeId); }

	public String getOrgNodeKey() { return _entity.getOrgNodeKey(); }	
	public void setOrgNodeKey(String orgNodeKey) { _entity.setOrgNodeKey(orgNodeKey); }
	
	public String getOrgNodeLabel() { return _entity.getOrgNodeLabel(); }	
	public void setOrgNodeLabel(String orgNodeLabel) { _entity.setOrgNodeLabel(orgNodeLabel); }
	
	// tenant org node fields
	
	public Integer getTenantOrgNodeId() { return _entity.getTenantOrgNodeId();  }
	public void setTenantOrgNodeId(Integer orgNodeId) { _entity.setTenantOrgNodeId(orgNodeId); }

	public String getTenantOrgNodeLabel() { return _entity.getTenantOrgNodeLabel(); }	
	public void setTenantOrgNodeLabel(String orgNodeLabel) { _entity.setTenantOrgNodeLabel(orgNodeLabel); }
	
	public String getTenantOrgNodeName() { return _entity.getTenantOrgNodeName(); } 
	public void setTenantOrgNodeName(String orgNodeName) { _entity.setTenantOrgNodeName(orgNodeName); } 
	
	public String getTenantOrgNodeKey() { return _entity.getTenantOrgNodeKey(); }	
	public void setTenantOrgNodeKey(String orgNodeKey) { _entity.setTenantOrgNodeKey(orgNodeKey); }
	
	public String getTenantType() { return _entity.getTenantType(); }	
	public void setTenantType(String tenantType) { _entity.setTenantType(tenantType); }

	/**
	 * Its fields are package-private so that addDetail can read them directly.
	 */
	public static class Details {
		String name;
		List<DetailProperty> detailProperties = new ArrayList<DetailProperty>();
		
		public String getName() { return name; }

		public void setName(String name) { this.name = name; }
		
		public List<DetailProperty> getDetailProperties() { return detailProperties; }
		
		/**
		 * Replaces the default empty list, and addDetail passes whatever list is held here to the
		 * group.
		 */
		public void setDetailProperties(List<DetailProperty> detailProperties) { this.detailProperties = detailProperties; }
	}
}
