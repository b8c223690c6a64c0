package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.EntityIdentity;
import com.ralnoro.finserv.creditfraud.fcm.domain.PortfolioDescriptor;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Defines the methods required for maintaining entities in the system as
 * supplied by the data access tier.
 * 
 */
public interface EntityService {
    /**
     * Lookup name for the entity service. getEntity needs at least the entity type and id set in
     * the request parameters; optional parts left null are simply not supplied. Types differ
     * between similar parameters, so mind them when calling. getRelatedContacts takes the entity
     * type as EntityType but the contact type as a String. getBlockCodeLabel takes the locale as a
     * String, while getDetailPropertyLabels takes a Locale. getEntityDetails returns a map keyed
     * by String built from the caller's selections.
     */
    public static final String BEAN_NAME = "entityService";

    /**
     * Returns the entity specified in the EntityRequestParameters argument. If an
     * optional id-type is provided the link between the contact (if applicable)
     * and the primary parent will be returned. User credentials are validated
     * for each request.
     * 
     * @param requestParameters
     * @throws ServiceException
     */
    Entity getEntity(EntityRequestParameters requestParameters) throws ServiceException;

    /**
     * Returns a list of limited templates for supplied entity,
     * 
     * @param entityId
     * @param contactType
     * @param entityType
     * @return list of limited templates
     * @throws ServiceException
     */
    List<DataTransferMap<String, Object>> getRelatedContacts(String entityId, EntityType entityType, String contactType) throws ServiceException;

    /**
     * @param entity
     * @return
     * @throws ServiceException
     */
    boolean determineDNDEntity(Entity entity) throws ServiceException;

    /**
     * @param accountId
     * @param productType
     * @return
     * @throws ServiceException
     */
    PortfolioDescriptor getPortfolioDescriptor(String accountId, String productType, String multishoppingFlag) throws ServiceException;

    /**
     * Returns the label of the given block code
     * 
     * @param blockCode
     * @param locale
     * @return
     * @throws ServiceException
     */
    String getBlockCodeLabel(String blockCode, String locale) throws ServiceException;

    /**
     * Returns entities that are linked to the given Entity
     * 
     * @param entity
     * @return
     */
    List<EntityIdentity> getLinkedEntities(Entity entity) throws ServiceException;

    /**
     * Returns the details for the specified object type and labels of properties.
     * 
     * @param objectType object type
     * @param selections details selectable by the user
     * @return set of detail definitions
     * @throws ServiceException
     */
    Map<String, DetailProperty> getEntityDetails(String objectType, List<DetailProperty> selections) throws ServiceException;

    /**
     * returns a description of the additional detail labels associated with the
     * specified locale
     * 
     * @param locale the requested locale
     * @return a translation map in which description is the key to the label
     * @throws ServiceException if an unexpected error occurs
     */
    Map<String, String> getDetailPropertyLabels(final Locale locale) throws ServiceException;
}
