package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.EntityIdentity;
import com.ralnoro.finserv.creditfraud.fcm.domain.PortfolioDescriptor;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads entities and their related data: contacts, portfolio descriptors, block code labels,
 * linked entities and detail properties. Every method declares ServiceException.
 */
public interface EntityService {
	/**
	 * The name of this Spring bean.
	 */
	public static final String BEAN_NAME = "entityService";
	/**
	 * The lookup criteria arrive as one EntityRequestParameters object.
	 */
	public Entity getEntity(EntityRequestParameters entityRequestParams) throws ServiceException;	
	/**
	 * Takes an account number, an EntityType and an organization name, and returns generic maps,
	 * not domain objects.
	 */
	public List<DataTransferMap<String, Object>> getRelatedContacts(String accountNo, EntityType cardHolderIdF, String organizationName) throws ServiceException;
	/**
	 * Returns a primitive boolean, so a failure can only arrive as ServiceException, never as a
	 * null answer.
	 */
	public boolean determineDNDEntity(Entity entity) throws ServiceException;
	/**
	 * The portfolio id is passed as a String, and columnName is passed in as a parameter.
	 */
	public PortfolioDescriptor getPortfolioDescriptor(String portfolioOrgName, String columnName, String portfolioId) throws ServiceException;	
	/**
	 * The label is chosen by languageCode as well as blockCode.
	 */
	public String getBlockCodeLabel(String languageCode, String blockCode) throws ServiceException;
	public List<EntityIdentity> getLinkedEntities(Entity entity) throws ServiceException;
	/**
	 * Adds detail properties to an entity and retrieves the values for those properties from the data store.
	 * @param entityId The Id of the entity to for which the properties are to be retrieved.
	 * @param detailProperties Details properties to load.
	 * @return Map of detail properties
	 * @throws ServiceException
	 */
	Map<String, DetailProperty> getEntityDetails(String entityId,
			List<DetailProperty> detailProperties) throws ServiceException;
	/**
	 * Gets the labels for the detail properties for the given locale.
	 * @param locale
	 * @return A map of those detail properties with labels found in the user's locale.
	 * @throws ServiceException
	 */
	Map<String, String> getDetailPropertyLabels(Locale locale) throws ServiceException;
	/**
	 * Gets an entity from the multi-org data store.
	 * @param entity The entity
	 * @param orgId The organization ID
	 * @return The entity
	 * @throws ServiceException
	 */
	public Entity getMultiOrgItem(Entity entity, String orgId) throws ServiceException;	
}
