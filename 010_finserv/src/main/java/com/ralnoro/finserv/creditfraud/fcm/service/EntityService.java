/*
 * Declares the operations that load an entity and its related data: contacts, linked identities,
 * portfolio descriptors, block code labels, detail properties and their localized labels.
 */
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
 * The entity service loads entities and their related data.
 */
public interface EntityService {
	/**
	 * This is the name under which the implementation is registered, following the other service
	 * interfaces.
	 */
	public final static String BEAN_NAME = "entityService";

    /**
     * EntityRequestParameters holds the entity type and id, plus an optional parent and contact
     * for the cases that need them.
     */
    public abstract Entity getEntity(EntityRequestParameters requestParams) throws ServiceException;
    
    /**
     * Contacts are looked up by entity identity id and qualified by the parent entity's type and
     * identity id.
     */
    public List<DataTransferMap<String, Object>> getRelatedContacts( String entityIdentityID, EntityType parentEntityType, String parentEntityIdentityID )
    	throws ServiceException;    

    public boolean determineDNDEntity(Entity entity) throws ServiceException;

    /**
     * The descriptor is selected by username, portfolio code and split id together.
     */
    public abstract PortfolioDescriptor getPortfolioDescriptor(String username, String portfolioCode,
        String splitId) throws ServiceException;
    
    public String getBlockCodeLabel( String blockCode, String blockType ) throws ServiceException;
    
    public List< EntityIdentity > getLinkedEntities( Entity entityId ) throws ServiceException;
    
    public abstract Map< String, DetailProperty > getEntityDetails(String attrName, List< DetailProperty> props) throws ServiceException;

    public Map<String, String> getDetailPropertyLabels(Locale locale) throws ServiceException;
}
