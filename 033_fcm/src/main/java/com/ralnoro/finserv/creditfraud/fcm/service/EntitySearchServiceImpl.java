/*
 * Runs alert-id and entity searches as named DAO queries, each given the current user's id and
 * username alongside the search input. The search-type list query takes no parameters.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the {@link EntitySearchService} interface
 */
public class EntitySearchServiceImpl extends BaseService implements EntitySearchService {

	protected final static Log log = LogFactory.getLog(EntitySearchServiceImpl.class);
	
	
	
	@Override
	public List<DataTransferMap<String, Object>> getAlertsByAlertId(SearchParams searchParams) throws ServiceException {
      
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userid", this._authorizationManager.getUserID());
		params.put("username", this._authorizationManager.getUsername());
		// Only the alert id is read from searchParams. Its other fields do not affect this query.
		params.put("alertId", searchParams.getAlertId());

		return this._dao.retrieveList("getAlertByAlertId", params);
	}		

	@Override
	public List<DataTransferMap<String, Object>> getEntities(SearchParams searchParams) throws ServiceException {
		
		Map<String,Object> params = new HashMap<String,Object>();
		// The whole SearchParams object is passed as a single entry, so the query reads its
		// criteria from that object.
		params.put("searchParams", searchParams);
		params.put("userid", this._authorizationManager.getUserID());
		params.put("username", this._authorizationManager.getUsername());
		
		return this._dao.retrieveList("getEntitiesBySearchCriteria", params);
	}

	@Override
	public List<EntityType> getSearchTypes() throws ServiceException {
		// A null parameter is passed because the list of search types does not depend on the user.
		return this._dao.retrieveList("getSearchTypes", null);
	}
}
