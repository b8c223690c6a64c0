package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;

import java.util.Collection;
import java.util.List;

/**
 * Contract for entities shown with their alerts. BaseEntityImpl declares the org node and tenant
 * methods here without defining them, so they come from MultiOrgItem.
 */
public interface Entity
{
String getBlockGroupCode();

Alert getCurrentAlert();
void setCurrentAlert(Alert currentAlert);

Long getGridTemplateId();

boolean isRealTime();

SystemBlock getSystemBlock1();
SystemBlock getSystemBlock2();
TransactionBlock getTransactionBlock();

Integer getOrgNodeId();
String getOrgNodeKey();
String getOrgNodeName();

/**
 * May call a service and throw ServiceException. BaseEntityImpl caches the result after the first
 * call.
 */
List<TransactionData> getTransactions() throws ServiceException;

boolean isDndContact() throws ServiceException;

/**
 * Accepts a visitor; plays the role of 'accept' in the visitor pattern.
 * @param visitor the visitor
 */
void accept(EntityVisitor visitor);

/**
 * Direct accessor method for the entity ID.
 * @return String containing the entity ID
 */
String getEntityID();

EntityType getEntityType();

/**
 * Drops cached data so the next getter reloads it from the services.
 */
void invalidateInternalObjects();

DetailGroup getDemographics();

DetailGroup getContactDetails();

DetailGroup getVerifications();

Collection<DetailGroup> getDetailGroups();

String getContactID();

EntityType getContactType();

String getParentEntityID();

EntityType getParentEntityType();

/**
 * Validates a manual alert can be created for this entity.
 * @throws ServiceException
 */
void validateManualAlertCreation()
throws ServiceException;

/**
 * Set the org node id.
 * @param orgNodeId
 */
void setOrgNodeId(Integer orgNodeId);

/**
 * Set the org node key.
 * @param orgNodeKey
 */
void setOrgNodeKey(String orgNodeKey);

/**
 * Set the org node name.
 * @param orgNodeName
 */
void setOrgNodeName(String orgNodeName);

/** Returns the label of the org node associated with this record.
 *  @return the org node label
 */
String getOrgNodeLabel();

void setOrgNodeLabel(String orgNodeLabel);

Integer getTenantOrgNodeId();

/**
 * Set the tenant org node id.
 * @param tenantOrgNodeId
 */
void setTenantOrgNodeId(Integer tenantOrgNodeId);

/** Returns the label of the org node associated with this record at the tenant level.
 *  @return the tenant org node label
 */
String getTenantOrgNodeLabel();

/** Set the label of the org node associated with this record at the tenant level.
 *  @param tenantOrgNodeLabel the tenant org node label
 */
void setTenantOrgNodeLabel(String tenantOrgNodeLabel);

/**
 * Gets the tenant org node name.
 * @return the tenant org node name
 */
String getTenantOrgNodeName();

/**
 * Set the tenant org node name.
 * @param tenantOrgNodeName
 */
void setTenantOrgNodeName(String tenantOrgNodeName);

String getTenantType();
/**
 * The parameter is named tenancyType, while the getter is getTenantType.
 */
void  setTenantType(String tenancyType);

}
