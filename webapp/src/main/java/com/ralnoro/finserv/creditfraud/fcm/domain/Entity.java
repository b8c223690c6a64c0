package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Collection;
import java.util.List;

/**
 * Contains basic information about the Entity.
 *
 * An Entity has some demographic and/or behavioral information
 * tied to it and is associated with a multi-org node.
 * <P/>
 * @see BaseEntityImpl
 *
 */

public interface Entity {

	/**
	 * Gets the block group code for this entity
	 * 
	 * @return The block group code
	 */
	String getBlockGroupCode();
	
	/**
	 * Gets the alert (if any) currently associated with
	 * this entity
	 * 
	 * @return The alert associated with this entity; null
	 * if none has been set.
	 */
	Alert getCurrentAlert();

	/**
	 * Sets the alert associated with this entity.
	 * 
	 * @param alert
	 */
	void setCurrentAlert(Alert alert);
	
	/**
	 * Gets the grid template assigned to this entity
	 * (possibly by the strategy).
	 * 
	 * @return The ID of the assigned grid template
	 */
	Long getGridTemplateId();
	
	/**
	 * Determines if this entity was created
	 * in real-time
	 * 
	 * @return <code>true</code> if the entity was created
	 * in real-time; <code>false</code> otherwise.
	 */
	boolean isRealTime();
	
	/**
	 * Gets the system block 1 attributes for this entity
	 * 
	 * @return The system block 1 attributes.
	 */
	SystemBlock getSystemBlock1();
	
	/**
	 * Gets the system block 2 attributes for this entity
	 * 
	 * @return The system block 2 attributes.
	 */
	SystemBlock getSystemBlock2();	
	
	/**
	 * Gets the transaction block attributes for this entity
	 * 
	 * @return The transaction block attributes.
	 */
	TransactionBlock getTransactionBlock();	
	
	/**
	 * Gets the ID of the multi-org node with which
	 * this entity is associated.
	 * 
	 * @return The multi-org node ID; null if the entity is not
	 * associated with a node.
	 */
	Integer getOrgNodeId();
	
	/**
	 * Gets the key of the multi-org node with which
	 * this entity is associated.
	 * 
	 * @return The multi-org node key; null if the entity is not
	 * associated with a node.
	 */
	String getOrgNodeKey();	
	
	/**
	 * Gets the name of the multi-org node with which
	 * this entity is associated.
	 * 
	 * @return The multi-org node name; null if the entity is not
	 * associated with a node.
	 */
	String getOrgNodeName();	
	
	/**
	 * Gets the transactions associated with this entity; this is 
	 * done through a lazy-load off the persistence tier.
	 * 
	 * @return The transactions associated with this entity.
	 * 
	 * @throws {@link ServiceException}
	 */
	List<TransactionData> getTransactions() throws ServiceException;
	
	/**
	 * Determines if this entity is currently marked
	 * as Do Not Dial contact.
	 * 
	 * @return true if the entity is currently marked as DND contact;
	 * false otherwise.
	 * 
	 * @throws {@link ServiceException}
	 */
	boolean isDndContact() throws ServiceException;
	
	/**
	 * Method contract that must be implemented by all
	 * objects in order to implement the visitor pattern.
	 * 
	 * @param visitor The main visitor helper object
	 */
	void accept(final EntityVisitor visitor);	
	
	/**
	 * Gets the ID of this entity, whatever the type.  This
	 * is NOT the contact ID.
	 * 
	 * @return The ID of this entity.
	 */
	String getEntityID();
	
	/**
	 * Gets the entity type
	 * 
	 * @return The entity type
	 */
	EntityType getEntityType();	

	
	/**
	 * Invalidate those objects that can be lazy-loaded
	 * off the persistence tier, so they get re-fetched
	 * the next time they are accessed.
	 */
	void invalidateInternalObjects();

	/**
	 * Gets the demographics; the demographic detail group
	 * is NOT lazy-loaded, callers should set the detail groups
	 * prior to calling this method.
	 * 
	 * @return The demographic details; may be null.
	 */
	DetailGroup getDemographics();

	/**
	 * Gets the extended contact details; the contact detail group
	 * is NOT lazy-loaded, callers should set the detail groups
	 * prior to calling this method.
	 * 
	 * @return The extended contact details; may be null.
	 */
	DetailGroup getContactDetails();

	/**
	 * Gets the verifications; the verification detail group
	 * is NOT lazy-loaded, callers should set the detail groups
	 * prior to calling this method.
	 * 
	 * @return The verifications; may be null.
	 */	
	DetailGroup getVerifications();
	
	/**
	 * Gets all detail groups; detail groups are NOT lazy-loaded,
	 * callers should set them prior to calling this method.
	 * 
	 * @return A collection of all detail groups
	 * in this object; may be empty.
	 */	
	Collection<DetailGroup> getDetailGroups();
	
	/**
	 * Gets the contact ID (if any) that uniquely identifies the
	 * contact representing this object
	 * 
	 * @return The contact ID
	 */
	String getContactID();
	
	/**
	 * Gets the type of the contact (if any) 
	 * that represents this entity object
	 * 
	 * @return The contact type; or null if there is no contact
	 */
	EntityType getContactType();
	
	/**
	 * If this entity object is associated with a parent,
	 * then the parent entity ID is returned.
	 * 
	 * @return The parent entity ID
	 */
	String getParentEntityID();
	
	/**
	 * If this entity object is associated with a parent,
	 * then the parent entity type is returned.
	 * 
	 * @return The parent entity type
	 */
	EntityType getParentEntityType();

	/**
	 * Validates that this entity can accept 
	 * a manual alert.
	 * 
	 * @throws {@link ServiceException} if the entity is in
	 * an invalid state for manual alert creation
	 */
	public void validateManualAlertCreation() throws ServiceException;

	/**
	 * BaseEntityImpl does not declare these org node and tenant accessors, so it gets them from
	 * MultiOrgItem. The org node name also feeds the lazy loads of related contacts and
	 * transactions, so setting it after a load has no effect until invalidateInternalObjects runs.
	 */
	void setOrgNodeId(Integer orgNodeId);
	void setOrgNodeKey(String orgNodeKey);
	void setOrgNodeName(String orgNodeName);
	/**
	 * The label sits next to the org node ID, key and name. This interface gives no rule that
	 * keeps them consistent with one another.
	 */
	String getOrgNodeLabel();
	void setOrgNodeLabel(String orgNodeLabel);
	/**
	 * The tenant accessors mirror the org node accessors, with their own ID, label, name and key.
	 * A caller that sets one group does not set the other.
	 */
	Integer getTenantOrgNodeId();
	void setTenantOrgNodeId(Integer tenantOrgNodeId);
	String getTenantOrgNodeLabel();
	void setTenantOrgNodeLabel(String tenantOrgNodeLabel);
	String getTenantOrgNodeName();
	void setTenantOrgNodeName(String tenantOrgNodeName);
	/**
	 * The tenant type is carried as a plain string, with no set of allowed values here.
	 */
	String getTenantType();
	void setTenantType(String tenantType);
	void setTenantOrgNodeKey(String tenantOrgNodeKey);
	String getTenantOrgNodeKey();
}
