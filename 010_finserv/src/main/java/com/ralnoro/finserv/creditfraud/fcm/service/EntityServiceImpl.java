/*
 * Looks up fraud-case entities and their related data through the inherited _dao, using named
 * queries fed with parameter maps; several of them also pass the current user's id and name from
 * _authorizationManager. A single entity is fetched by getEntity, then getMultiOrgItem fills in
 * its organization node fields and enforces item-level authorization for real-time entities.
 * Linked entities combine a local query (plus synthesized parent and contact identities) with
 * identities built from the entity's "linkedEntity" detail group, merged so that real-time data
 * replaces local rows not created by an alert. Further lookups cover do-not-disturb detection from
 * configuration, block code labels, related contacts, and detail property metadata and labels.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.EntityIdentity;
import com.ralnoro.finserv.creditfraud.fcm.domain.PortfolioDescriptor;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the EntityService.
 */
public class EntityServiceImpl extends BaseService implements EntityService {
    /**
     * Logged at info level when the private getLinkedEntities lacks one of its four required keys.
     */
    private static final String LINKED_ENTITIES_KEY_IS_NULL = "Required entity identifiers are null";
    /**
     * Compared with equals against the normalized transaction block code in determineDNDEntity, so
     * only the text matters, not the string's identity.
     */
    private static final Object BLOCK_IGNORE = new String("6");
    
    private static final Log log = LogFactory.getLog(EntityServiceImpl.class);
    
    public EntityServiceImpl() {
        super();
    }

    /**
     * Returns null without querying when params, its entity type or its entity ID is null. The
     * result passes through getMultiOrgItem, so a real-time entity the user may not access raises
     * AuthorizationException instead of being returned.
     */
    @Override
    public Entity getEntity(EntityRequestParameters params) throws ServiceException {
        if (params != null && params.entityType != null && params.entityID != null) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("entityID", params.entityID);
            parameters.put("entityType", params.entityType.getType());
            parameters.put("multiOrgName", params.orgNodeName);
            parameters.put("userid", _authorizationManager.getUserID());
            parameters.put("username", _authorizationManager.getUsername());
            // Types are compared with != rather than equals, so parent keys are sent only when the
            // parent type differs from the entity type; the same holds for the contact keys below.
            if (params.parentEntityType != null && params.entityType != params.parentEntityType) {
                // entity type differs from parent entity type so add parent entity ID and type
                parameters.put("parentEntityID", params.parentEntityID);
                parameters.put("parentEntityType", params.parentEntityType.getType());
            }
            if (params.contactType != null && params.entityType != params.contactType) {
                // entity type differs from contact type so add contact ID and type
                parameters.put("contactID", params.contactID);
                parameters.put("contactType", params.contactType.getType());
            }
            
            EntityWrapper entityWrapper = (EntityWrapper) _dao.retrieve("getEntity", parameters);
            if (log.isInfoEnabled()) {
                // Logs once when the query found nothing or the entity is not real-time; the
                // entity ID is masked before it reaches the log.
                if (entityWrapper == null || !entityWrapper.getEntity().isRealTime()) {
                    String msg = String.format("Unable to retrieve RTD information for entity [type=%s, value=%s] by user [id=%s, username=%s].",
                            params.entityType.getType(), MaskingUtil.getMaskedString(params.entityID, "ID"), _authorizationManager.getUserID(), _authorizationManager.getUsername());
                    log.info(msg);
                }
            }
            
            // A null wrapper yields null, because getMultiOrgItem returns a null entity unchanged.
            return getMultiOrgItem(entityWrapper != null ? (BaseEntityImpl) entityWrapper.getEntity() : null);
        } else {
            if (log.isInfoEnabled()) {
                log.info("Entity identifier or type is missing");
            }
            return null;
        }
    }
    
    /**
     * Answers true only when the "analyst.card.dnd" property is on, both the configured dndDate
     * and the block's expiration date are present, the block code matches BLOCK_IGNORE, and the
     * two dates lie less than one day apart. Any other case, including a null entity, gives false.
     */
    @Override
    public boolean determineDNDEntity(Entity entity) throws ServiceException {
        if (entity == null) {
            return false;
        }
        
        DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("analyst.card.");
        boolean dndEnabled = props.getBooleanValue("analyst.card.dnd");
        if (!dndEnabled) {
            return false; // opt out
        }
        
        Date dndDate = props.getDate("analyst.card.dndDate", "yyyy/MM/dd");
        // Numeric codes are normalized through Integer so leading zeros and padding drop out: "
        // 007 " trims to "007", parses to 7 and becomes "7". A non-numeric code such as "AB" keeps
        // its trimmed form.
        String txnBlock = StringUtils.trim(entity.getTransactionBlock().getCode());
        try {
            Integer txnBlockInt = Integer.parseInt(txnBlock);
            txnBlock = txnBlockInt.toString();
        } catch (NumberFormatException nfe) {
            // not numeric, keep the trimmed code
        }
        
        Date untilDate = entity.getTransactionBlock().getExpirationDateTime();
        if (untilDate == null || dndDate == null) {
            return false;
        }
        // The difference is absolute, so the expiration may fall either before or after the
        // configured date; 86400000 ms is 24 hours, so 23 hours apart matches and exactly 24 hours
        // does not.
        long diff = Math.abs(untilDate.getTime() - dndDate.getTime());
        
        return BLOCK_IGNORE.equals(txnBlock) && diff < 86400000L;
    }

    @Override
    public PortfolioDescriptor getPortfolioDescriptor(String portfolioHierarchy1, String portfolioHierarchy2,
            String owningBranch) throws ServiceException {
        return null;
    }

    /**
     * Returns null without a query when either argument is null; otherwise the label is whatever
     * the "getBlockCodeLabel" query returns, which may itself be null.
     */
    @Override
    public String getBlockCodeLabel(String code, String type) throws ServiceException {
        if (code != null && type != null) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("code", code);
            parameters.put("type", type);
            return (String) _dao.retrieve("getBlockCodeLabel", parameters);
        } else {
            return null;
        }
    }

    /**
     * When the contact ID or type is missing, an empty immutable list is returned rather than
     * null, so callers can iterate but must not add to it.
     */
    @Override
    public List<DataTransferMap<String, Object>> getRelatedContacts(String contactID, EntityType contactType, String multiOrgName)
        throws ServiceException {
        if (contactType != null && contactID != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("multiOrgName", multiOrgName);
            params.put("contactID", contactID);
            params.put("contactType", contactType.getType());
            params.put("userid", _authorizationManager.getUserID());
            params.put("username", _authorizationManager.getUsername());
            
            return (List<DataTransferMap<String, Object>>) _dao.retrieveList("getRelatedContacts", params);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Fills in the organization node details of a real-time entity and checks
     * that the current user is authorized to access it.
     */
    private Entity getMultiOrgItem(BaseEntityImpl entity) throws ServiceException {
        // Non-real-time entities and null pass straight through with no organization lookup and no
        // authorization check.
        if (entity != null && entity.isRealTime()) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("userid", _authorizationManager.getUserID());
            // The lookup key is the entity's current org node name; when no row matches, the
            // entity keeps its existing organization fields and still goes through the
            // authorization check below.
            DataTransferMap<String, Object> multiOrgItem = (DataTransferMap<String, Object>) _dao.retrieve("getMultiOrgItemByName",
                    entity.getOrgNodeName());
            if (multiOrgItem != null) {
                entity.setOrgNodeId(multiOrgItem.getInt("orgNodeId"));
                entity.setOrgNodeName(multiOrgItem.getString("orgNodeName"));
                entity.setOrgNodeKey(multiOrgItem.getString("orgNodeKey"));
                entity.setOrgNodeLabel(multiOrgItem.getString("orgNodeLabel"));
                entity.setTenantOrgNodeId(multiOrgItem.getInt("tenantOrgNodeId"));
                entity.setTenantOrgNodeName(multiOrgItem.getString("tenantOrgNodeName"));
                entity.setTenantOrgNodeLabel(multiOrgItem.getString("tenantOrgNodeLabel"));
                entity.setTenantType(multiOrgItem.getString("tenantType"));
            }
            // Authorization is checked after the organization fields are filled, so the check sees
            // the looked-up node and tenant values.
            if (!_authorizationManager.isAuthorizedForItem(entity)) {
                throw new AuthorizationException(new ResourceEntry("fcm.exp.unauthorizedMultiOrgAccess.fmt.txt",
                        new String[]{entity.getOrgNodeName()}));
            }
        }
        return entity;
    }

    /**
     * The entity must be a BaseEntityImpl because of the cast used to read its "linkedEntity"
     * detail group. Real-time identities are kept only if the user is authorized for each one,
     * while local ones come straight from the query, which receives the user id and name.
     */
    @Override
    public List<EntityIdentity> getLinkedEntities(Entity entity) throws ServiceException {
        // get the local linked entities for the specified entity
        String contactID = entity.getContactID();
        EntityType contactType = entity.getContactType();
        String parentEntityID = entity.getParentEntityID();
        EntityType parentEntityType = entity.getParentEntityType();
        String entityID = entity.getEntityID();
        EntityType entityType = entity.getEntityType();
        String multiOrgName = entity.getOrgNodeName();
        List<EntityIdentity> localLinkedEntities = getLinkedEntities(contactID, contactType, parentEntityID, parentEntityType, entityID, entityType, multiOrgName);
        
        // get the real-time linked entities for the specified entity
        List<EntityIdentity> realTimeLinkedEntities = new ArrayList<EntityIdentity>();
        // A missing detail group leaves the real-time list empty, and the merge then returns the
        // local entries alone.
        DetailGroup group = ((BaseEntityImpl) entity).getDetailGroup("linkedEntity");
        if (group != null) {
            // we have linked entity detail map
            for (Map<String, DetailProperty> map : group.getDetailMapList()) {
                EntityIdentity ei = createEntityIdentity(map);
                if (ei != null && _authorizationManager.isAuthorizedForItem(ei)) {
                    realTimeLinkedEntities.add(ei);
                }
            }
        }
        
        // merge results together
        return mergeLinkedEntities(localLinkedEntities, realTimeLinkedEntities);
    }
    
    /**
     * Returns identity objects for the locally stored entities linked to the specified entity,
     * plus its parent entity and contact where they differ from it.
     */
    private List<EntityIdentity> getLinkedEntities(String contactID, EntityType contactType, String parentEntityID, EntityType parentEntityType,
            String entityID, EntityType entityType, String multiOrgName) throws ServiceException {
        // Returns null, not an empty list, when the contact or entity key is incomplete;
        // mergeLinkedEntities then takes its local-null branch.
        if (contactID != null && contactType != null && entityID != null && entityType != null) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("multiOrgName", multiOrgName);
            parameters.put("entityID", entityID);
            parameters.put("entityType", entityType.getType());
            parameters.put("contactID", contactID);
            parameters.put("contactType", contactType.getType());
            // Parent keys are sent only when both are present and the parent ID is not blank, so
            // the query filters by parent only when it can.
            if (StringUtils.isNotBlank(parentEntityID) && parentEntityType != null) {
                parameters.put("parentEntityID", parentEntityID);
                parameters.put("parentEntityType", parentEntityType.getType());
            }
            parameters.put("userid", _authorizationManager.getUserID());
            parameters.put("username", _authorizationManager.getUsername());
            Integer maxLinkedEntities = getConfigurationService().getSystemPropertyValueAsInteger("analyst.maxLinkedEntities",
                    AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES);
            // Asking for one row more than the configured maximum lets a caller detect truncation:
            // with a limit of 50 the query asks for 51, and 51 rows back means more existed.
            parameters.put("maxLinkedEntities", maxLinkedEntities.intValue() + 1); // add 1 to test for truncation of data
            List<EntityIdentity> localLinkedEntities = (List<EntityIdentity>) _dao.retrieveList("getLinkedEntities", parameters);
            if (localLinkedEntities == null) {
                // create an empty linked entity list so the parent and contact records can be added if applicable
                localLinkedEntities = new ArrayList<EntityIdentity>();
            }
            // add parent record since it may not have been returned by the query
            if (parentEntityType != null && StringUtils.isNotBlank(parentEntityID) &&
                    (parentEntityType != entityType || !entityID.equals(parentEntityID))) {
                EntityIdentity parentEntity = new EntityIdentity();
                parentEntity.setEntityID(parentEntityID);
                parentEntity.setEntityType(parentEntityType);
                parentEntity.setContactID(contactID);
                parentEntity.setContactType(contactType);
                parentEntity.setOrgNodeName(multiOrgName);
                int index = localLinkedEntities.indexOf(parentEntity);
                if (index == -1) {
                    localLinkedEntities.add(parentEntity);
                }
            }
            // add contact record since it may not have been returned by the query
            if ((entityType != contactType || !entityID.equals(contactID)) &&
                    StringUtils.isNotBlank(contactID)) {
                EntityIdentity contact = new EntityIdentity();
                contact.setEntityID(contactID);
                contact.setEntityType(contactType);
                contact.setContactID(contactID);
                contact.setContactType(contactType);
                contact.setOrgNodeName(multiOrgName);
                int index = localLinkedEntities.indexOf(contact);
                if (index == -1) {
                    localLinkedEntities.add(contact);
                }
            }
            return localLinkedEntities;
        } else {
            if (log.isInfoEnabled()) {
                log.info(LINKED_ENTITIES_KEY_IS_NULL);
            }
            return null;
        }
    }
    
    /**
     * Local entries come first in their query order, and each real-time entry either replaces the
     * matching local entry in place or is appended. For example, with local [A (alert 12), B (no
     * alert)] and real-time [B', C], the result is [A, B', C]; a real-time A' would leave A
     * untouched because A carries an alert.
     */
    private List<EntityIdentity> mergeLinkedEntities(List<EntityIdentity> localLinkedEntities,
            List<EntityIdentity> realTimeLinkedEntities) {
        List<EntityIdentity> mergedLinkedEntities = new ArrayList<EntityIdentity>();
        // When only one side is present it is copied as is; matching by indexOf uses
        // EntityIdentity's equals.
        if (localLinkedEntities != null && realTimeLinkedEntities == null) {
            mergedLinkedEntities.addAll(localLinkedEntities);
        } else if (localLinkedEntities == null && realTimeLinkedEntities != null) {
            mergedLinkedEntities.addAll(realTimeLinkedEntities);
        } else {
            // use all local linked entities
            mergedLinkedEntities.addAll(localLinkedEntities);
            
            // see if we need to override any local linked entity with real-time data
            for (EntityIdentity realTimeEntity : realTimeLinkedEntities) {
                // look for real-time data in local linked entities
                int index = mergedLinkedEntities.indexOf(realTimeEntity);
                if (index > -1) {
                    EntityIdentity localEntity = mergedLinkedEntities.get(index);
                    if (localEntity.getAlertId() == null) {
                        // local linked entity was not created by an alert so override with real-time data
                        mergedLinkedEntities.set(index, realTimeEntity);
                    }
                } else {
                    // no local linked entity exists so add real-time linked entity
                    mergedLinkedEntities.add(realTimeEntity);
                }
            }
        }
        return mergedLinkedEntities;
    }

    /**
     * Returns null when the map is null or lacks "entityID" or "entityType". Parent and contact
     * fields are set only when both their ID and type properties exist.
     */
    private EntityIdentity createEntityIdentity(Map<String, DetailProperty> map) throws ServiceException {
        if (map == null) {
            return null;
        }

        DetailProperty entityID = map.get("entityID");
        DetailProperty entityType = map.get("entityType");
        DetailProperty parentEntityID = map.get("parentEntityID");
        DetailProperty parentEntityType = map.get("parentEntityType");
        DetailProperty contactID = map.get("contactID");
        DetailProperty contactType = map.get("contactType");
        DetailProperty multiOrgName = map.get("multiOrg");
        if (entityID == null || entityType == null) {
            return null;
        }

        EntityIdentity ei = new EntityIdentity();
        ei.setEntityID(entityID.getValue());
        // Type strings go through EntityType.valueOf, so each must name an existing EntityType
        // value exactly, or the call fails with an exception.
        ei.setEntityType(EntityType.valueOf(entityType.getValue()));
        if (parentEntityID != null && parentEntityType != null) {
            ei.setParentEntityID(parentEntityID.getValue());
            ei.setParentEntityType(EntityType.valueOf(parentEntityType.getValue()));
        }
        if (contactID != null && contactType != null) {
            ei.setContactID(contactID.getValue());
            ei.setContactType(EntityType.valueOf(contactType.getValue()));
        }
        // The raw "multiOrg" value is stored first, so it stays the org node name when the lookup
        // finds no row; a matching row overwrites it with the looked-up name and fills the
        // remaining organization and tenant fields.
        if (multiOrgName != null) {
            DataTransferMap<String, Object> multiOrgItem = (DataTransferMap<String, Object>) _dao.retrieve("getMultiOrgItemByName",
                    multiOrgName.getValue());
            ei.setOrgNodeName(multiOrgName.getValue());
            if (multiOrgItem != null) {
                ei.setOrgNodeId(multiOrgItem.getInt("orgNodeId"));
                ei.setOrgNodeName(multiOrgItem.getString("orgNodeName"));
                ei.setOrgNodeLabel(multiOrgItem.getString("orgNodeLabel"));
                ei.setTenantOrgNodeId(multiOrgItem.getInt("tenantOrgNodeId"));
                ei.setTenantOrgNodeName(multiOrgItem.getString("tenantOrgNodeName"));
                ei.setTenantOrgNodeLabel(multiOrgItem.getString("tenantOrgNodeLabel"));
                ei.setTenantType(multiOrgItem.getString("tenantType"));
            }
        }
        return ei;
    }

    /**
     * Returns the properties keyed by name in list order, since a LinkedHashMap keeps insertion
     * order. Each property gets the metadata registered under its name for the group, or null if
     * none exists. A repeated name keeps its first position but maps to the later property.
     */
    @Override
    public Map<String, DetailProperty> getEntityDetails(String group, List<DetailProperty> detailPropertyList)
            throws ServiceException {
        Map<String, DetailProperty> details = new LinkedHashMap<String, DetailProperty>();
        Map<String, DetailProperty.Metadata> metadata = getDetailPropertyMetadata(group);
        if (detailPropertyList != null) {
            for (DetailProperty detail : detailPropertyList) {
                String name = detail.getName();
                DetailProperty.Metadata detailMetadata = metadata.get(name);
                detail.setMetadata(detailMetadata);
                details.put(name, detail);
            }
        }
        return details;
    }

    /**
     * Indexes the group's metadata by name; when two entries share a name, the later one wins. A
     * null query result yields an empty map, so lookups return null instead of failing.
     */
    private Map<String, DetailProperty.Metadata> getDetailPropertyMetadata(String group) throws ServiceException {
        Map<String, DetailProperty.Metadata> metadata = new HashMap<String, DetailProperty.Metadata>();
        List<DetailProperty.Metadata> metadataList = (List<DetailProperty.Metadata>)
                _dao.retrieveList("getDetailPropertyMetadata", group);
        if (metadataList != null) {
            for (DetailProperty.Metadata meta : metadataList) {
                metadata.put(meta.getName(), meta);
            }
        }
        return metadata;
    }

    @Override
    public Map<String, String> getDetailPropertyLabels(Locale locale) throws ServiceException {
        // The locale is passed in its toString form, for example "en_US".
        List<Map<String, String>> labelList = (List<Map<String, String>>)
                _dao.retrieveList("getDetailPropertyLabels", locale.toString());
        Map<String, String> labels = new HashMap<String, String>();
        if (labelList != null) {
            // Each row supplies one "key"/"value" pair; a repeated key keeps the value from the
            // last row.
            for (Map<String, String> labelMap : labelList) {
                labels.put(labelMap.get("key"), labelMap.get("value"));
            }
        }
        return labels;
    }
}
