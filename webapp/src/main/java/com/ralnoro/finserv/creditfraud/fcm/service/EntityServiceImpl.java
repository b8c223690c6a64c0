/*
 * Loads entities and their related data through a DAO that runs named queries, and most parameter
 * maps it builds carry the current user's ID and name from the authorization manager. getEntity
 * fetches one entity and, when it is real-time, passes it to getMultiOrgItem, which copies
 * organization-node fields onto it and then checks that the user may access it. getLinkedEntities
 * joins two lists: one queried locally, with the parent and contact appended, and one built from
 * the entity's "linkedEntity" detail group, filtered by authorization. mergeLinkedEntities then
 * combines them so that local entries holding an alert ID are kept. The other methods look up
 * block code labels, related contacts and detail-property metadata and labels, and decide the DND
 * flag from "analyst.card." system properties.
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
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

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
 * A service layer implementation responsible for retrieving account related data.
 * 
 */
public class EntityServiceImpl extends BaseService implements EntityService
{
	/**
	 * The error message key for required entity identifiers are null
	 */
	private static final String LINKED_ENTITIES_KEY_IS_NULL = "Required entity identifiers are null";

	/**
	 * The transaction block code that marks an entity as DND.
	 */
	private static final Object BLOCK_IGNORE = "6";

	/**
	 * The logger for this class.
	 */
	private static final Log log = LogFactory.getLog(EntityServiceImpl.class);

	/**
	 * {@inheritDoc}
	 * 
	 * @throws AuthorizationException
	 */
	@Override
	public Entity getEntity(EntityRequestParameters params) throws ServiceException
	{
		// Returns null without running any query when the request, its entity type or its entity
		// ID is missing, so callers must treat null as "no entity found".
		if (params == null || params.entityType == null || params.entityID == null)
		{
			if (log.isInfoEnabled())
			{
				log.info("Entity identifier or type is missing");
			}

			return null;
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("entityID", params.entityID);
		parameters.put("entityType", params.entityType.getType());
		parameters.put("multiOrgName", params.orgNodeName);
		parameters.put("userid", _authorizationManager.getUserID());
		parameters.put("username", _authorizationManager.getUsername());

		// Parent keys are added only when the parent type differs from the entity type, comparing
		// by reference. A parent of the same type is left out even if its ID differs.
		if ((params.parentEntityType != null) && (params.entityType != params.parentEntityType))
		{
			parameters.put("parentEntityID", params.parentEntityID);
			parameters.put("parentEntityType", params.parentEntityType.getType());
		}

		// Contact keys follow the same rule: they are sent only when the contact type differs from
		// the entity type.
		if ((params.contactType != null) && (params.entityType != params.contactType))
		{
			parameters.put("contactID", params.contactID);
			parameters.put("contactType", params.contactType.getType());
		}

		EntityWrapper entityWrapper = _dao.get("getEntity", parameters, EntityWrapper.class);

		// Logs when there is no wrapper, no entity, or an entity that is not real-time. The entity
		// ID is masked before it goes into the message, and the message is built only when info
		// logging is on.
		if (log.isInfoEnabled() && ((entityWrapper == null) || (entityWrapper.getEntity() == null) || !entityWrapper.getEntity().isRealTime()))
		{
			String msg = String.format("Unable to retrieve RTD information for entity [type=%s, value=%s] by user [id=%s, username=%s].",
					params.entityType.getType(), MaskingUtil.getMaskedString(params.entityID, "ID"), _authorizationManager.getUserID(),
					_authorizationManager.getUsername());

			log.info(msg);
		}

		if (entityWrapper == null)
		{
			return null;
		}

		Entity entity = entityWrapper.getEntity();

		// Enrich the entity with the multi-org item
		if ((entity != null) && entity.isRealTime())
		{
			// The entity's own org node name wins over the requested one. getMultiOrgItem may
			// throw AuthorizationException here. Entities that are not real-time are returned
			// without enrichment or any authorization check.
			entity = this.getMultiOrgItem(entity, (entity.getOrgNodeName() != null ? entity.getOrgNodeName() : params.orgNodeName));
		}

		return entity;
	}

	// Prefix for system properties specific to DND functionality
	private static final String ANALYST_CARD_PREFIX = "analyst.card.";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean determineDNDEntity(Entity entity) throws ServiceException
	{
		// A null entity is never DND, and in that case the configuration is not read.
		if (entity == null)
		{
			return false;
		}

		// Checking is DND is enabled
		DataTransferMap<String, String> props = this.getConfigurationService().getSystemPropertyValuesByPrefix(ANALYST_CARD_PREFIX);
		// All DND settings come from one prefix lookup, so the flag and the date below are read
		// from the same snapshot of properties.
		boolean dndEnabled = props.getBooleanValue("analyst.card.dnd");

		if (!dndEnabled)
		{
			return false; // DND is not enabled. Return false
		}

		// Parsed with the pattern yyyy/MM/dd. If this yields null, the date comparison below is
		// skipped and the result is false.
		Date dndDate = props.getDate("analyst.card.dndDate", "yyyy/MM/dd");

		// Normalize zero padded block codes such as '06' or '006' to '6'.
		String txnBlock = StringUtils.trim(entity.getTransactionBlock().getCode());
		// getTransactionBlock() must not be null, because it is dereferenced before this point.
		// For example, "006" parses to 6 and prints as "6", which matches BLOCK_IGNORE. A null or
		// non-numeric code such as "A6" throws NumberFormatException, and the trimmed text is kept
		// as it is.
		try
		{
			Integer txnBlockInt = Integer.parseInt(txnBlock);
			txnBlock = txnBlockInt.toString();
		}
		catch (NumberFormatException e)
		{
			// Non-numeric block codes are compared as they are.
		}

		// Math.abs makes the window symmetric around the DND date. An expiration 2 hours before or
		// after it gives a diff of 7,200,000 ms, which is under 86,400,000, so block code 6
		// returns true. A gap of 25 hours returns false.
		Date untilDate = entity.getTransactionBlock().getExpirationDateTime();

		// Compare the block expiration with the configured DND date.
		if ((untilDate != null) && (dndDate != null))
		{
			// Get the difference in milliseconds between the two dates
			long diff = Math.abs(untilDate.getTime() - dndDate.getTime());

			// DND when the block code is '6' and the expiration is within one day (24 * 60 * 60 * 1000 milliseconds) of the DND date.
			return (BLOCK_IGNORE.equals(txnBlock) && (diff < (24 * 60 * 60 * 1000)));
		}

		// When either date is missing, the entity is not DND, whatever its block code.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PortfolioDescriptor getPortfolioDescriptor(String portfolioHierarchy1, String portfolioHierarchy2, String owningBranch) throws ServiceException
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBlockCodeLabel(String code, String type) throws ServiceException
	{
		// If either argument is null, the method returns null and no query runs.
		if ((code == null) || (type == null))
		{
			return null;
		}

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("code", code);
		parameters.put("type", type);

		return _dao.get("getBlockCodeLabel", parameters, String.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DataTransferMap<String, Object>> getRelatedContacts(String contactID, EntityType contactType, String multiOrgName) throws ServiceException
	{
		// Both the contact ID and the contact type are needed. Otherwise the method returns an
		// immutable empty list, so callers must not add to it.
		if ((contactType != null && contactID != null))
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("multiOrgName", multiOrgName);
			params.put("contactID", contactID);
			params.put("contactType", contactType.getType());
			params.put("userid", _authorizationManager.getUserID());
			params.put("username", _authorizationManager.getUsername());

			return _dao.getAll("getRelatedContacts", params, ITypeLiteral.DTMSO.refClass());
		}

		return Collections.emptyList();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws AuthorizationException
	 */
	@Override
	public Entity getMultiOrgItem(Entity entity, String orgNodeName) throws ServiceException
	{
		if (entity != null)
		{
			// A null or empty org node name returns the entity unchanged and skips the
			// authorization check entirely.
			if ((orgNodeName != null) && !orgNodeName.isEmpty())
			{
				@SuppressWarnings("unchecked")
				DataTransferMap<String, Object> multiOrgItem = _dao.get("getMultiOrgItemByName", orgNodeName, ITypeLiteral.DTMSO.refClass());
				// If no org item matches, the entity keeps its existing org fields, but the
				// authorization check below still runs.
				if (multiOrgItem != null)
				{
					entity.setOrgNodeId(multiOrgItem.getInt("orgNodeId"));
					entity.setOrgNodeName(multiOrgItem.getString("orgNodeName"));
					entity.setOrgNodeKey(multiOrgItem.getString("orgNodeKey"));
					entity.setOrgNodeLabel(multiOrgItem.getString("orgNodeLabel"));
					entity.setTenantOrgNodeId(multiOrgItem.getInt("tenantOrgNodeId"));
					entity.setTenantOrgNodeName(multiOrgItem.getString("tenantOrgNodeName"));
					entity.setTenantOrgNodeKey(multiOrgItem.getString("tenantOrgNodeKey"));
					entity.setTenantOrgNodeLabel(multiOrgItem.getString("tenantOrgNodeLabel"));
					entity.setTenantType(multiOrgItem.getString("tenantType"));
				}

				// The check runs after the org fields have been overwritten, so it judges the node
				// that was looked up. The cast requires the entity to be a BaseEntityImpl.
				if (!_authorizationManager.isAuthorizedForItem((BaseEntityImpl) entity))
				{
					// The message key is formatted with the entity's current org node name.
					throw new AuthorizationException(new ResourceEntry("fcm.exp.unauthorizedMultiOrgAccess.fmt.txt", new String[] { entity.getOrgNodeName() }));

				}

			}
		}
		return entity;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws AuthorizationException
	 */
	@Override
	public List<EntityIdentity> getLinkedEntities(Entity entity) throws ServiceException
	{
		// The entity must not be null, because its fields are read straight away.
		String contactID = entity.getContactID();
		EntityType contactType = entity.getContactType();

		String parentEntityID = entity.getParentEntityID();
		EntityType parentEntityType = entity.getParentEntityType();

		String entityID = entity.getEntityID();
		EntityType entityType = entity.getEntityType();

		String multiOrgName = entity.getOrgNodeName();

		// Get the locally stored linked entities.
		List<EntityIdentity> localLinkedEntities = getLinkedEntities(contactID, contactType, parentEntityID, parentEntityType, entityID, entityType,
				multiOrgName);

		// Get the linked entities from the entity object
		List<EntityIdentity> realTimeLinkedEntities = new ArrayList<EntityIdentity>();
		// The locally queried list may be null if the key check fails. The real-time list is never
		// null, so the merge then returns only the real-time identities.
		DetailGroup group = ((BaseEntityImpl) entity).getDetailGroup("linkedEntity");
		if (group != null)
		{
			EntityIdentity ei;

			// Each detail map becomes one identity. Maps that lack an ID or type yield null and
			// are skipped, and identities the user is not authorized for are dropped.
			for (Map<String, DetailProperty> map : group.getDetailMapList())
			{
				ei = createEntityIdentity(map);

				if ((ei != null) && _authorizationManager.isAuthorizedForItem(ei))
				{
					realTimeLinkedEntities.add(ei);
				}
			}
		}

		// Return the merged list of linked entities.
		return this.mergeLinkedEntities(localLinkedEntities, realTimeLinkedEntities);
	}

	/**
	 * Get the linked entities for the provided entity parameters.
	 * 
	 * @param contactID
	 *            The contactID
	 * @param contactType
	 *            The contact Type.
	 * @param parentEntityID
	 *            The parent entity ID
	 * @param parentEntityType
	 *            The parent entity Type
	 * @param entityID
	 *            The entity ID
	 * @param entityType
	 *            The entity Type.
	 * @param multiOrgName
	 *            The multitenant name for which the entity belongs.
	 * @return List<EntityIdentity> The list of EntityIdentity objects.
	 * @throws ServiceException
	 *             An exception occured.
	 * @throws AuthorizationException
	 */
	private List<EntityIdentity> getLinkedEntities(String contactID, EntityType contactType, String parentEntityID, EntityType parentEntityType, String entityID,
			EntityType entityType, String multiOrgName) throws ServiceException
	{
		// Returns null when the entity ID or type is missing, or when neither a complete contact
		// (ID and type) nor a complete parent is present. For example, a blank contact ID with
		// parent "P1" and a parent type still proceeds.
		if (((StringUtils.isBlank(contactID) || (contactType == null)) && (StringUtils.isBlank(parentEntityID) || (parentEntityType == null))) || StringUtils.isBlank(entityID)
				|| (entityType == null))
		{
			log.info(LINKED_ENTITIES_KEY_IS_NULL);

			return null;
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("multiOrgName", multiOrgName);
		parameters.put("entityID", entityID);
		parameters.put("entityType", entityType.getType());

		// Contact and parent keys are optional, and each is sent only when both its ID and its
		// type are present.
		if (StringUtils.isNotBlank(contactID) && (contactType != null))
		{
			parameters.put("contactID", contactID);
			parameters.put("contactType", contactType.getType());
		}

		if (StringUtils.isNotBlank(parentEntityID) && (parentEntityType != null))
		{
			parameters.put("parentEntityID", parentEntityID);
			parameters.put("parentEntityType", parentEntityType.getType());
		}

		parameters.put("userid", _authorizationManager.getUserID());
		parameters.put("username", _authorizationManager.getUsername());

		// Falls back to the AppConstants default when the property is unset.
		Integer maxLinkedEntities = getConfigurationService().getSystemPropertyValueAsInteger("analyst.maxLinkedEntities", AppConstants.SASFCM_DEFAULT_MAX_LINKED_ENTITIES);

		// The query receives one more than the configured maximum, so 20 becomes 21. This method
		// does not trim the result back, and the parent and contact may be appended below.
		parameters.put("maxLinkedEntities", maxLinkedEntities + 1);

		// The sort criteria must be fetched first, because they are passed to the main query under
		// "queueSorts".
		List<Map<String, Object>> queueSorts = _dao.getAll("getQueueSortCriteriaForLinkedEntities", parameters, ITypeLiteral.MAP_SO.refClass());
		parameters.put("queueSorts", queueSorts);

		List<EntityIdentity> localLinkedEntities = _dao.getAll("getLinkedEntities", parameters, EntityIdentity.class);

		// A null result is replaced with a mutable list so that the parent and contact can be
		// appended.
		if (localLinkedEntities == null)
		{
			localLinkedEntities = new ArrayList<EntityIdentity>();
		}

		// The parent is added unless it is the entity itself, meaning the same type and the same
		// ID. Duplicates are detected with indexOf, which uses EntityIdentity.equals.
		if ((parentEntityType != null) && (StringUtils.isNotBlank(parentEntityID)) && ((parentEntityType != entityType) || !entityID.equals(parentEntityID)))
		{
			EntityIdentity parentEntity = new EntityIdentity();
			parentEntity.setEntityID(parentEntityID);
			parentEntity.setEntityType(parentEntityType);
			parentEntity.setContactID(contactID);
			parentEntity.setContactType(contactType);
			parentEntity.setOrgNodeName(multiOrgName);

			int index = localLinkedEntities.indexOf(parentEntity);

			if (index == -1)
			{
				localLinkedEntities.add(parentEntity);
			}
		}

		// The contact is added unless it is the entity itself, and only when a contact ID is
		// present. The contact's own contact fields point to itself.
		if (((entityType != contactType) || !entityID.equals(contactID)) && StringUtils.isNotBlank(contactID))
		{
			EntityIdentity contact = new EntityIdentity();
			contact.setEntityID(contactID);
			contact.setEntityType(contactType);
			contact.setContactID(contactID);
			contact.setContactType(contactType);
			contact.setOrgNodeName(multiOrgName);

			int index = localLinkedEntities.indexOf(contact);

			if (index == -1)
			{
				localLinkedEntities.add(contact);
			}
		}

		// Return the list of linked entities
		return localLinkedEntities;
	}

	/**
	 * Merge the local linked entities with the real time linked entities.
	 * 
	 * @param localLinkedEntities
	 *            The provide local linked entity list.
	 * @param realTimeLinkedEntities
	 *            The linked entities from the entity object.
	 * @return List<EntityIdentity> The merged list of the linked entities.
	 */
	private List<EntityIdentity> mergeLinkedEntities(List<EntityIdentity> localLinkedEntities, List<EntityIdentity> realTimeLinkedEntities)
	{
		// Always builds a new list rather than returning either input.
		List<EntityIdentity> mergedLinkedEntities = new ArrayList<EntityIdentity>();

		if ((localLinkedEntities != null) && (realTimeLinkedEntities == null))
		{
			mergedLinkedEntities.addAll(localLinkedEntities);
		}
		else if ((localLinkedEntities == null) && (realTimeLinkedEntities != null))
		{
			mergedLinkedEntities.addAll(realTimeLinkedEntities);
		}
		else
		{
			// Local entries come first. A real-time identity equal to a local one replaces it only
			// when the local entry has no alert ID; otherwise the real-time identity is appended.
			// For example, local [A with alert 5, B with no alert] and real-time [B', C] give [A,
			// B', C].
			mergedLinkedEntities.addAll(localLinkedEntities);

			for (EntityIdentity realTimeEntity : realTimeLinkedEntities)
			{
				int index = mergedLinkedEntities.indexOf(realTimeEntity);

				if (index > -1)
				{
					EntityIdentity localEntity = mergedLinkedEntities.get(index);

					if (localEntity.getAlertId() == null)
					{
						mergedLinkedEntities.set(index, realTimeEntity);
					}
				}
				else
				{
					mergedLinkedEntities.add(realTimeEntity);
				}
			}
		}

		return mergedLinkedEntities;
	}

	/**
	 * Create EntityIdentity from details.
	 * 
	 * @param map
	 *            The detail properties from the entity object.
	 * @return EntityIdentity
	 * @throws AuthorizationException
	 */
	private EntityIdentity createEntityIdentity(Map<String, DetailProperty> map) throws ServiceException
	{
		// A null map yields null, and the caller skips it.
		if (map == null)
		{
			return null;
		}

		DetailProperty entityID = map.get("entityID");
		DetailProperty entityType = map.get("entityType");
		DetailProperty parentEntityID = map.get("parentEntityID");
		DetailProperty parentEntityType = map.get("parentEntityType");
		DetailProperty contactID = map.get("contactID");
		DetailProperty contactType = map.get("contactType");
		DetailProperty multiOrgName = map.get("multiOrg");

		// An ID and a type are required. The parent and contact fields are set only when both
		// halves of each pair are present.
		if ((entityID == null) || (entityType == null))
		{
			return null;
		}

		DataTransferMap<String, Object> multiOrgItem;

		EntityIdentity ei = new EntityIdentity();
		ei.setEntityID(entityID.getValue());
		ei.setEntityType(EntityType.valueOf(entityType.getValue()));

		if ((parentEntityID != null) && (parentEntityType != null))
		{
			ei.setParentEntityID(parentEntityID.getValue());
			ei.setParentEntityType(EntityType.valueOf(parentEntityType.getValue()));
		}

		if ((contactID != null) && (contactType != null))
		{
			ei.setContactID(contactID.getValue());
			ei.setContactType(EntityType.valueOf(contactType.getValue()));
		}

		// The raw name is stored first so that it survives when the lookup finds nothing. A match
		// overwrites it with the looked-up name. Unlike getMultiOrgItem, no key fields are copied
		// and no authorization check runs here.
		if (multiOrgName != null)
		{
			multiOrgItem = _dao.get("getMultiOrgItemByName", multiOrgName.getValue(), ITypeLiteral.DTMSO.refClass());
			ei.setOrgNodeName(multiOrgName.getValue());

			if (multiOrgItem != null)
			{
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
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, DetailProperty> getEntityDetails(String group, List<DetailProperty> detailPropertyList) throws ServiceException
	{
		// LinkedHashMap keeps the input order. A later detail with the same name replaces the
		// earlier value but keeps the earlier position.
		Map<String, DetailProperty> details = new LinkedHashMap<String, DetailProperty>();

		// Metadata is loaded once per call, keyed by property name.
		Map<String, DetailProperty.Metadata> metadata = getDetailPropertyMetadata(group);

		if (detailPropertyList != null)
		{
			String name;
			DetailProperty.Metadata detailMetadata;

			for (DetailProperty detail : detailPropertyList)
			{
				// Set the detail property metadata. The metadata information is located in the DB.
				name = detail.getName();
				// Names that have no metadata row get null metadata. This mutates the
				// DetailProperty objects the caller passed in.
				detailMetadata = metadata.get(name);
				detail.setMetadata(detailMetadata);
				details.put(name, detail);
			}
		}

		return details;
	}

	/**
	 * Retrieve the metadata information for the provide group.
	 * 
	 * @param group
	 *            The provide detail group name.
	 * @return Map<String, DetailProperty.Metadata> The metadata information for all the detail properties located within the provided group.
	 * @throws ServiceException
	 *             An exception occurred.
	 */
	private Map<String, DetailProperty.Metadata> getDetailPropertyMetadata(String group) throws ServiceException
	{
		Map<String, DetailProperty.Metadata> metadata = new HashMap<String, DetailProperty.Metadata>();

		List<DetailProperty.Metadata> metadataList = _dao.getAll("getDetailPropertyMetadata", group, DetailProperty.Metadata.class);

		if (metadataList != null)
		{
			for (DetailProperty.Metadata meta : metadataList)
			{
				// If two metadata rows share a name, the later one wins.
				metadata.put(meta.getName(), meta);
			}
		}

		return metadata;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getDetailPropertyLabels(Locale locale) throws ServiceException
	{
		// The locale must not be null. Its toString form, such as "en_US", is the query parameter.
		List<Map<String, String>> labelList = _dao.getAll("getDetailPropertyLabels", locale.toString(), ITypeLiteral.MAP_SS.refClass());

		Map<String, String> labels = new HashMap<String, String>();

		if (labelList != null)
		{
			for (Map<String, String> labelMap : labelList)
			{
				// Each row supplies one key/value pair, and a repeated key keeps the last value.
				labels.put(labelMap.get("key"), labelMap.get("value"));
			}
		}

		return labels;
	}
}
