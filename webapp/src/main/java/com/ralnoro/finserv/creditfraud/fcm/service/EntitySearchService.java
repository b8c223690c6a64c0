package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;

/**
 * Searches run as the current user; the implementation passes the user id and name along with the
 * search parameters.
 */
public interface EntitySearchService {
    public final static String BEAN_NAME = "entitySearchService";

    /**
     * Retrieve the available search types.
     * 
     * @throws ServiceException
     */
    public List<EntityType> getSearchTypes() throws ServiceException;
    
    /**
     * getAlertsByAlertId selects the alerts matching the alert ID
     * of the search parameters.
     * @param searchParameters
     * @return A list of alerts
     * 
     */
    public List<DataTransferMap<String,Object>> getAlertsByAlertId(SearchParams searchParameters) throws ServiceException;

    /**
     * Returns one or more entities matching the specified search criteria.
     */ 
    public List<DataTransferMap<String,Object>> getEntities(SearchParams searchParams) throws ServiceException;    
}
