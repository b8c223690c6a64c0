package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;

import java.util.List;

/**
 * Services entity searches
 * 
 */
public interface EntitySearchService {
    /**
     * Lookup name for the entity search service. Both search methods return rows as
     * DataTransferMap. Results depend on the current user as well as on the search parameters.
     */
    public static final String BEAN_NAME = "entitySearchService";

    /**
     * Returns the specified alert IDs of the alerts with the specified alert ID
     * accessible to the current user
     * 
     * @param searchParams search parameters
     * @return the accessible alert identities
     * @throws ServiceException if an unexpected error occurs
     */
    List<DataTransferMap<String, Object>> getAlertsByAlertId(SearchParams searchParams) throws ServiceException;

    /**
     * Returns the search results described by the supplied parameters
     * 
     * @param searchParams search parameters
     * @return the search results
     * @throws ServiceException if an unexpected error occurs
     */
    List<DataTransferMap<String, Object>> getEntities(SearchParams searchParams) throws ServiceException;

    /**
     * Returns the entity types (object types and contact types) supported by the
     * search service
     * 
     * @return the entity types
     * @throws ServiceException if an unexpected error occurs
     */
    List<EntityType> getSearchTypes() throws ServiceException;
}
