package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Collection;
import java.util.List;

/**
 * Interface Entity.
 * 
 */
public interface Entity  {

    /**
     * Gets the block group code.
     *
     * @return the block group code
     */
    public String getBlockGroupCode();

    /**
     * Gets the current alert.
     *
     * @return the current alert
     */
    public Alert getCurrentAlert();

    /**
     * Sets the current alert.
     *
     * @param alert the new current alert
     */
    public void setCurrentAlert(Alert alert);
    
    /**
     * Gets the grid template id.
     *
     * @return the grid template id
     */
    public Long getGridTemplateId();
    
    /**
     * Checks if is real time.
     *
     * @return true, if is real time
     */
    public boolean isRealTime();
    
    /**
     * Gets the system block1.
     *
     * @return the system block1
     */
    public SystemBlock getSystemBlock1();
    
    /**
     * Gets the system block2.
     *
     * @return the system block2
     */
    public SystemBlock getSystemBlock2();
    
    /**
     * Gets the transaction block.
     *
     * @return the transaction block
     */
    public TransactionBlock getTransactionBlock();
    
    /**
     * Gets the owner id.
     *
     * @return the owner id
     */
    public Integer getOrgNodeId();
    
    /**
     * Gets the owner key.
     *
     * @return the owner key
     */
    public String getOrgNodeKey();
    
    /**
     * Gets the owner name.
     *
     * @return the owner name
     */
    public String getOrgNodeName();
    
    /**
     * Gets the transactions of this entity.
     *
     * @return the transactions
     * @throws ServiceException the service exception
     */
    public List<TransactionData> getTransactions() throws ServiceException;
    
    /**
     * Checks if is dnd contact.
     *
     * @return true, if is dnd contact
     * @throws ServiceException the service exception
     */
    public boolean isDndContact() throws ServiceException;

    /**
     * Accept.
     *
     * @param visitor the visitor
     */
    public void accept(EntityVisitor visitor);

    /**
     * Gets the entity id.
     *
     * @return the entity id
     */
    public String getEntityID();
    
    /**
     * Gets the entity type.
     *
     * @return the entity type
     */
    public EntityType getEntityType();
    
    /**
     * Reset transaction data and associated data.
     */
    public void invalidateInternalObjects();
    
    /**
     * Gets the demographics.
     *
     * @return the demographics
     */
    public DetailGroup getDemographics();
    
    /**
     * Gets the contact details.
     *
     * @return the contact details
     */
    public DetailGroup getContactDetails();
    
    /**
     * Gets the verifications.
     *
     * @return the verifications
     */
    public DetailGroup getVerifications();

    /**
     * Gets the detail groups.
     *
     * @return the detail groups
     */
    public Collection<DetailGroup> getDetailGroups();
    
    /**
     * Gets the contact id.
     *
     * @return the contact id
     */
    public String getContactID();
    
    /**
     * Gets the contact type.
     *
     * @return the contact type
     */
    public EntityType getContactType();
    
    /**
     * Gets the parent entity id.
     *
     * @return the parent entity id
     */
    public String getParentEntityID();
    
    /**
     * Gets the parent entity type.
     *
     * @return the parent entity type
     */
    public EntityType getParentEntityType();
    
    /**
     * Validate the ability to create a manual alert.
     *
     * @throws ServiceException the service exception
     */
    public void validateManualAlertCreation() throws ServiceException;

    /**
     * Sets the owner id.
     *
     * @param orgNodeId the new owner id
     */
    public void setOrgNodeId(Integer orgNodeId);

    /**
     * Sets the owner key.
     *
     * @param orgNodeKey the new owner key
     */
    public void setOrgNodeKey(String orgNodeKey);

    /**
     * Sets the owner name.
     *
     * @param orgNodeName the new owner name
     */
    public void setOrgNodeName(String orgNodeName);
    
    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getOrgNodeLabel();

    /**
     * Sets the label.
     *
     * @param label the new label
     */
    public void setOrgNodeLabel(String label);
    
    /**
     * Gets the tenant org node id.
     *
     * @return the tenant org node id
     */
    public Integer getTenantOrgNodeId();

    /**
     * Sets the tenant org node id.
     *
     * @param tenantOrgNodeId the new tenant org node id
     */
    public void setTenantOrgNodeId(Integer tenantOrgNodeId);

    /**
     * Gets the tenant org node label.
     *
     * @return the tenant org node label
     */
    public String getTenantOrgNodeLabel();

    /**
     * Sets the tenant org node label.
     *
     * @param tenantOrgNodeLabel the new tenant org node label
     */
    public void setTenantOrgNodeLabel(String tenantOrgNodeLabel);

    /**
     * Gets the tenant org node name.
     *
     * @return the tenant org node name
     */
    public String getTenantOrgNodeName();

    /**
     * Sets the tenant org node name.
     *
     * @param tenantOrgNodeName the new tenant org node name
     */
    void setTenantOrgNodeName(String tenantOrgNodeName);
    
    /**
     * Gets the tenant type.
     *
     * @return the tenant type
     */
    public String getTenantType();

    /**
     * Sets the tenant type.
     *
     * @param tenantType the new tenant type
     */
    public void setTenantType(String tenantType);


}
