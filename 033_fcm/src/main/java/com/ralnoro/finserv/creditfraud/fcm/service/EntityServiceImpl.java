/*
 * Loads fraud-case entities and their related data through the shared data-access object, using
 * query parameter maps that, for entity, customer and linked-entity queries, include the current
 * user's id and name. getEntity fetches a wrapped entity and hands it to getMultiOrgItem, which
 * refreshes a real-time entity's organization node fields and rejects it if the user is not
 * authorized for it. getLinkedEntities combines locally stored links, plus implied account and
 * customer identities, with entries from the entity's "linkedEntity" detail group, then merges the
 * two lists. The remaining methods look up block-code labels, related customers, detail-property
 * metadata and localized labels, and test a transaction block against the configured DND settings.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.EntityIdentity;
import com.ralnoro.finserv.creditfraud.fcm.domain.PortfolioDescriptor;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper;

import java.util.ArrayList;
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
 * Entity Service implementation.
 */
public class EntityServiceImpl extends BaseService implements EntityService {
   private static final String LINKED_ENTITIES_KEY_IS_NULL = "Required entity identifiers are null";
	/**
	 * Compared with equals against the normalized block code, so its runtime String type is what
	 * matters, not the declared Object type.
	 */
	private static final Object BLOCK_IGNORE = "6";

	private static final Log log = LogFactory.getLog(EntityServiceImpl.class);
   
   public EntityServiceImpl() {
	   super();
   }

   @Override
   public Entity getEntity(EntityRequestParameters parameters) throws ServiceException {
	   // A missing type or id yields null rather than an exception, so callers must handle a null
	   // entity.
	   if(parameters == null || parameters.entityType == null || parameters.entityID == null){
	   	if (log.isInfoEnabled()) log.info("Entity identifier or type is missing");
	   	return null;
	   }
	   
	   Map<String, Object> parmMap = new HashMap<String, Object>();
	   parmMap.put("entityID", parameters.entityID);
	   parmMap.put("entityType", parameters.entityType.getCode());
	   parmMap.put("multiOrg", parameters.orgNodeName);
	   parmMap.put("userid", _authorizationManager.getUserID());
	   parmMap.put("username", _authorizationManager.getUsername());
	   
	   // The account number is sent only for account-dependent types, while every type except
	   // CUSTOMER also sends its customer number.
	   if(parameters.entityType.isAccountDependent()){
	   	parmMap.put("accountNumber", parameters.accountNumber);
	   }
	   
	   if(!(parameters.entityType == EntityType.CUSTOMER)){
	   	parmMap.put("customerNumber", parameters.customerNumber);
	   }
	   
	   // A null wrapper gives a null entity, which getMultiOrgItem returns unchanged as null.
	   EntityWrapper wrapper = (EntityWrapper)_dao.retrieve("getEntity", parmMap);
	   BaseEntityImpl entity = (wrapper != null) ? (BaseEntityImpl) wrapper.getEntity() : null;
	   
	   return getMultiOrgItem(entity);
   }
   
   @Override
   public boolean determineDNDEntity(Entity entity) throws ServiceException{	  
	  if(entity == null) return false;
	  
	  // The result is true only when DND is enabled, the normalized block code equals
	  // BLOCK_IGNORE, and the block expires within one day of the configured DND date.
	  DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("analyst.card.");
	  boolean dndEnabled = props.getBooleanValue("analyst.card.dnd");
		
	  if(!dndEnabled) return false;
		
	  Date dndDate = props.getDate("analyst.card.dndDate", "yyyy/MM/dd");
	  String txnBlock = StringUtils.trim(entity.getTransactionBlock().getCode());
	  try{
		  // Parsing drops leading zeros, so a code such as "007" becomes "7" before the
		  // comparison.
		  Integer txnBlockInt = Integer.parseInt(txnBlock);
		  txnBlock = txnBlockInt.toString();
	  }catch(NumberFormatException e){
		  // non-numeric block codes are compared as they are
	  }
	  Date untilDate = entity.getTransactionBlock().getExpirationDateTime();
	  // With no block expiration or no configured DND date there is nothing to compare, so the
	  // entity is treated as not DND.
	  if(untilDate == null || dndDate == null) return false;
		
	  // the block must expire within one day of the configured DND date
	  long diff = Math.abs(untilDate.getTime() - dndDate.getTime());
	  return BLOCK_IGNORE.equals(txnBlock) && diff < 86400000L;
   }
   
   @Override
   public PortfolioDescriptor getPortfolioDescriptor(String portfolioHierarchy1, String portfolioHierarchy2, String owningBranch) throws ServiceException {
	   return null;
   }
   
   @Override
   public String getBlockCodeLabel(String code, String type) throws ServiceException {
	   // A null code or type returns null without querying.
	   if(code == null || type == null)
		   return null;
	   Map<String, String> parameters = new HashMap<String, String>();
	   
	   parameters.put("code", code);
	   parameters.put("type", type);
	   return(String)_dao.retrieve("getBlockCodeLabel", parameters);
   }

   @Override
   public List<DataTransferMap<String,Object>> getRelatedCustomers(String customerNumber) throws ServiceException {
	   Map<String, Object> parameters = new HashMap<String, Object>();
	   parameters.put("customerNumber", customerNumber);
	   parameters.put("userid", _authorizationManager.getUserID());
	   parameters.put("username", _authorizationManager.getUsername());
	   
	   return _dao.retrieveList("getRelatedCustomers", parameters);
   }
   
   private Entity getMultiOrgItem(BaseEntityImpl entity) throws ServiceException {
	  if(entity == null) return null;
	   
	  if(entity.isRealTime()){
		 Map<String, Object> parmMap = new HashMap<String, Object>();
	    parmMap.put("userid", _authorizationManager.getUserID());
	    
	    // The lookup is keyed by the entity's current org node name; when a row is found, its id,
	    // name and key overwrite the entity's values.
	    DataTransferMap<String, Object> multiOrgItem = (DataTransferMap)_dao.retrieve("getMultiOrgItemByName", entity.getOrgNodeName());
	    
	    if(multiOrgItem != null) {
		    entity.setOrgNodeId(multiOrgItem.getInt("orgNodeId"));
		    entity.setOrgNodeName(multiOrgItem.getString("orgNodeName"));
		    entity.setOrgNodeKey(multiOrgItem.getString("orgNodeKey"));
	    }
	
	    // Authorization runs after the refresh so it sees the resolved node, and only real-time
	    // entities are checked here; others are returned as loaded.
	    if(!_authorizationManager.isAuthorizedForItem(entity)) {
	 	   throw new AuthorizationException(new ResourceEntry("fcm.exp.unauthorizedMultiOrgAccess.fmt.txt", new String[] { entity.getOrgNodeName()}));
	    }
	  }
	  
	  return entity;
   }
   
   @Override
   public List<EntityIdentity> getLinkedEntities(Entity entity) throws ServiceException {
	  // The entity must be non-null and, because of the cast below, a BaseEntityImpl.
	  String customerNumber = entity.getCustomerNumber();
	  String accountNumber = entity.getAccountNumber();
	  String entityID = entity.getEntityID();
	  EntityType entityType = entity.getEntityType();
	  
	  // This can be null when the customer number, id or type is missing; mergeLinkedEntities then
	  // uses only the real-time list.
	  List<EntityIdentity> localLinkedEntities = getLinkedEntities(customerNumber, accountNumber, entityID, entityType);
   	  List<EntityIdentity> realTimeLinkedEntities = new ArrayList<EntityIdentity>();
   	  DetailGroup group = ((BaseEntityImpl)entity).getDetailGroup("linkedEntity");
   	  if(group != null){
	   	  for(Map<String, DetailProperty> map: group.getDetailMapList()){
	   		  EntityIdentity ei = createEntityIdentity(map);
	   		  // Detail rows without an id or type, and identities the user may not see, are
	   		  // dropped silently.
	   		  if(ei != null && _authorizationManager.isAuthorizedForItem(ei)) realTimeLinkedEntities.add(ei);
	   	  }
   	  }
	   
   	  return mergeLinkedEntities(localLinkedEntities, realTimeLinkedEntities);
   }
   
   private List<EntityIdentity> getLinkedEntities(String customerNumber, String accountNumber, String entityID, EntityType entityType) throws ServiceException{
	   // Customer number, id and type are required, but the account number may be null and is
	   // passed through as is.
	   if(customerNumber == null || entityID == null || entityType == null) {
		   if (log.isInfoEnabled()) log.info(LINKED_ENTITIES_KEY_IS_NULL);
		   return null;
	   }
	   
	   Map<String, Object> parmMap = new HashMap<String, Object>();
	   parmMap.put("entityID", entityID);
	   parmMap.put("entityType", entityType.getCode());
	   parmMap.put("custNumber", customerNumber);
	   parmMap.put("acctNumber", accountNumber);
	   parmMap.put("userid", _authorizationManager.getUserID());
	   parmMap.put("username", _authorizationManager.getUsername());

	   Integer maxLinkedEntities = getConfigurationService().getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES);
	   // The query limit is one more than the configured maximum, e.g. a setting of 50 sends 51.
	   parmMap.put("maxLinkedEntities", maxLinkedEntities + 1);

	   List<EntityIdentity> localLinkedEntities = _dao.retrieveList("getLinkedEntities", parmMap);
	   if(localLinkedEntities == null) localLinkedEntities = new ArrayList<EntityIdentity>();
	   
	   if(entityType.isAccountDependent() && StringUtils.isNotBlank(accountNumber)){
		   EntityIdentity account = new EntityIdentity();
		   account.setEntityID(accountNumber);
		   account.setEntityType(EntityType.ACCOUNT);
		   account.setCustomerNumber(customerNumber);
		   
		   // Membership relies on EntityIdentity.equals, and a missing account identity is
		   // appended after the queried rows.
		   int index = localLinkedEntities.indexOf(account);
		   if(index == -1) localLinkedEntities.add(account);   
	   }
	   
	   // Any non-customer entity also links to its owning customer, added only when not already
	   // present.
	   if(entityType != EntityType.CUSTOMER && StringUtils.isNotBlank(customerNumber)){
		   EntityIdentity customer = new EntityIdentity();
		   customer.setEntityID(customerNumber);
		   customer.setEntityType(EntityType.CUSTOMER);
		   
		   int index = localLinkedEntities.indexOf(customer);
		   if(index == -1) localLinkedEntities.add(customer);   
	   }
	   
	   return localLinkedEntities;
   }
   
   private List<EntityIdentity> mergeLinkedEntities(List<EntityIdentity> localLinkedEntities, List<EntityIdentity> realTimeLinkedEntities){
	   List<EntityIdentity> mergedLinkedEntities = new ArrayList<EntityIdentity>();
	   // getLinkedEntities always passes a non-null real-time list, so from there the first branch
	   // is not taken and a null local list yields the real-time entries alone.
	   if(localLinkedEntities != null && realTimeLinkedEntities == null){
		   mergedLinkedEntities.addAll(localLinkedEntities);
	   }else if(localLinkedEntities == null && realTimeLinkedEntities != null){
		   mergedLinkedEntities.addAll(realTimeLinkedEntities);   
	   }else{
		   mergedLinkedEntities.addAll(localLinkedEntities);
		   
		   for(EntityIdentity realTimeEntity: realTimeLinkedEntities){
			   // Matching uses EntityIdentity.equals: a matching local entry without an alert id
			   // is replaced in place, keeping its position, while unmatched real-time entries go
			   // to the end.
			   int index = mergedLinkedEntities.indexOf(realTimeEntity);
			   if(index > -1){
				   // a local entity with an alert takes precedence over the real-time one
				   EntityIdentity localEntity = mergedLinkedEntities.get(index);
				   if(localEntity.getAlertId() == null)
					   mergedLinkedEntities.set(index, realTimeEntity);
			   }else{
				   mergedLinkedEntities.add(realTimeEntity);   
			   }
		   }
	   }
	   
	   return mergedLinkedEntities;
   }
   
   private EntityIdentity createEntityIdentity(Map<String, DetailProperty> map) throws ServiceException {
	   if(map == null) return null;
	   
	   DetailProperty entityID = map.get("entityID");
	   DetailProperty entityType = map.get("entityType");
	   DetailProperty multiOrgName = map.get("multiOrg");
	   DetailProperty accountNumber = map.get("accountNumber");
	   DetailProperty customerNumber = map.get("customerNumber");
	   
	   // Both id and type must be present to build an identity, while account, customer and org
	   // fields are optional.
	   if(entityID == null || entityType == null) return null;
	   
	   EntityIdentity ei = new EntityIdentity();
	   ei.setEntityID(entityID.getValue());
	   ei.setEntityType(EntityType.convert(entityType.getValue()));
	   if(accountNumber != null) ei.setAccountNumber(accountNumber.getValue());
	   if(customerNumber != null) ei.setCustomerNumber(customerNumber.getValue());
	   if(multiOrgName != null){
		   // The org node name is set even when no item matches, but the org node id is set only
		   // when the lookup finds one.
		   DataTransferMap<String, Object> multiOrgItem = (DataTransferMap)_dao.retrieve("getMultiOrgItemByName", multiOrgName.getValue());
		   ei.setOrgNodeName(multiOrgName.getValue());
		   if(multiOrgItem != null) ei.setOrgNodeId(multiOrgItem.getInt("orgNodeId"));
	   }
	   
	   return ei;
   }
   
   public Map<String,DetailProperty> getEntityDetails(String group, List<DetailProperty> detailPropertyList) throws ServiceException {
	   // LinkedHashMap keeps the input order, and a repeated name replaces the earlier value while
	   // keeping its first position.
	   Map<String, DetailProperty> details = new LinkedHashMap<String, DetailProperty>();
	   Map<String, DetailProperty.Metadata> metadata = getDetailPropertyMetadata(group);
	   if(detailPropertyList != null){
		   for(DetailProperty detail: detailPropertyList){
			   String name = detail.getName();
			   // A property with no metadata row for its name gets null metadata.
			   DetailProperty.Metadata detailMetadata = metadata.get(name);
			   detail.setMetadata(detailMetadata);
			   details.put(name, detail);
		   }
	   }
	   
	   return details;
	}
	
	/**
	 * Builds a name-to-metadata lookup for one group, where later rows with the same name
	 * overwrite earlier ones and a null list gives an empty map.
	 */
	private Map<String,DetailProperty.Metadata> getDetailPropertyMetadata(String group) throws ServiceException {
		Map<String, DetailProperty.Metadata> metadata = new HashMap<String, DetailProperty.Metadata>();
		List<DetailProperty.Metadata> metadataList = _dao.<DetailProperty.Metadata>retrieveList("getDetailPropertyMetadata",group);
		if(metadataList != null){
			for(DetailProperty.Metadata meta: metadataList){
				metadata.put(meta.getName(), meta);
			}
		}
		
		return metadata;
	}
	
	public Map<String,String> getDetailPropertyLabels(Locale locale) throws ServiceException {
		// The locale must be non-null, and its toString form, such as "en_US", is the query key;
		// if the same key appears twice, the last row wins.
		List<Map<String, String>> labelList = _dao.retrieveList("getDetailPropertyLabels",locale.toString());
		Map<String,String> labels = new HashMap<String,String>();
		if(labelList != null)
			for(Map<String, String> labelMap: labelList){
				labels.put(labelMap.get("key"), labelMap.get("value"));
			}
		
		return labels;
	}
}
