/*
 * Entity search service that runs alert and entity searches through the shared _dao and returns
 * each row as a DataTransferMap. Both search methods send the SearchParams object together with
 * the current user id and username, so the queries receive the caller's identity alongside the
 * criteria.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EntitySearchServiceImpl extends BaseService implements EntitySearchService {
	protected static final Log log = LogFactory.getLog(EntitySearchServiceImpl.class);


	public List<DataTransferMap<String, Object>> getAlertsByAlertId(SearchParams searchParams) throws ServiceException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("searchParams", searchParams);
		params.put("userid", _authorizationManager.getUserID());
		params.put("username", _authorizationManager.getUsername());
		// alertId is also sent as its own key, read from searchParams, beside the full
		// searchParams object.
		params.put("alertId", searchParams.getAlertId());
		

		return _dao.getAll("getAlertByAlertId", params, ITypeLiteral.DTMSO.refClass());
	}
		
	public List<DataTransferMap<String, Object>> getEntities(SearchParams searchParams) throws ServiceException {
			
		Map<String, Object> params = new HashMap<String, Object>();
		
		
		params.put("searchParams", searchParams);
		params.put("userid", _authorizationManager.getUserID());
		params.put("username", _authorizationManager.getUsername());
		return _dao.getAll("getEntitiesBySearchCriteria", params, ITypeLiteral.DTMSO.refClass());

	}
	
	public List<EntityType> getSearchTypes() throws ServiceException {
		// A null parameter object is passed because the search-type list takes no criteria.
		return _dao.getAll("getSearchTypes", null, EntityType.class);
	}

}
