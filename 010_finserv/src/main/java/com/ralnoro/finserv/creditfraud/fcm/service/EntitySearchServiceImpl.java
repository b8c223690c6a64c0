/*
 * Runs alert and entity searches through the shared DAO. The two search methods pass the caller's
 * whole SearchParams object together with the current user's id and username from the
 * authorization manager. Listing the search types needs no parameters at all.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides services to support searching of alerts and entities
 */
public class EntitySearchServiceImpl  extends BaseService implements EntitySearchService {

    protected static final Log log = LogFactory.getLog(EntitySearchServiceImpl.class);
    
    @Override
    public List<DataTransferMap<String,Object>> getAlertsByAlertId(SearchParams searchParams) throws ServiceException {
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("searchParams", searchParams);
    	params.put("userid", _authorizationManager.getUserID());
    	params.put("username", _authorizationManager.getUsername());
    	// The alert id is put as a separate key, besides travelling inside searchParams, so the
    	// statement can use it directly.
    	params.put("alertId", searchParams.getAlertId());
    	return _dao.retrieveList("getAlertByAlertId", params);
    }
    
    /**
     * Returns one or more entities matching the specified search criteria.
     */
    @Override
    public List<DataTransferMap<String,Object>> getEntities(SearchParams searchParameters)
    	throws ServiceException 
    {
    	Map<String, Object> params = new HashMap<String, Object>();
    	
    	params.put("searchParams", searchParameters);
    	params.put("userid", _authorizationManager.getUserID());
    	params.put("username", _authorizationManager.getUsername());
    	// Unlike the alert search, no separate key is extracted here, so the statement must read
    	// its criteria from the searchParams entry.
    	return _dao.retrieveList("getEntitiesBySearchCriteria",
    			params);
    }
    
    @Override
    public List<EntityType> getSearchTypes() throws ServiceException {
    	// A null parameter object is passed because the statement takes no input.
    	return _dao.retrieveList("getSearchTypes", null);
    }

}
