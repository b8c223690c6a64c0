/*
 * Records analyst activity in the audit trail. login and enterStrategy create rows and return
 * their generated keys, which the caller must keep and pass back to logout and leaveStrategy to
 * close those same rows. pauseAlert and unpauseAlert update an alert along with its version, and
 * saveSearch logs a shortened description of a search. In every method except saveSearch, a
 * NoRecordsUpdatedException from the update becomes an OptimisticLockException with a resource-key
 * message.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Service for managing the audit trail for an analyst
 */
public class AnalystAuditTrailServiceImpl extends BaseService implements AnalystAuditTrailService {	

	@Override
	public Long login() throws ServiceException {
		
		// The username is the only create parameter. The returned Key is converted to a Long audit
		// id.
		Key key = this._dao.create("createUserAudit", this._authorizationManager.getUsername());
		
		return Long.valueOf(key.longValue());
	}
	
	@Override
	public Long logout(Long auditId) throws ServiceException, OptimisticLockException {
		
		try {
			this._dao.update("updateUserAudit", auditId);
		}
		catch(NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.analystAuditTrailServiceImpl.logout.msg1.txt"));
		}
		// Returns the id the caller passed in, and only after the update has touched a row.
		return auditId;
	}

	@Override
	public Long enterStrategy(Long strategyId) throws ServiceException {
		
		Map<String, Object> auditMap = new HashMap<String, Object>();
		auditMap.put("username", this._authorizationManager.getUsername());
		auditMap.put("strategyId", strategyId);
		Key key = this._dao.create("createUserStrategyAudit", auditMap);
		
		return Long.valueOf(key.longValue());
	}

	@Override
	public Long leaveStrategy(Long auditId, Long strategyId) throws ServiceException, OptimisticLockException {
		
		Map<String, Long> auditMap = new HashMap<String, Long>();
		auditMap.put("auditId", auditId);
		auditMap.put("strategyId", strategyId);
		
      try {
      	this._dao.update("updateUserStrategyAudit", auditMap);
      }
      catch(NoRecordsUpdatedException dar) {
      	throw new OptimisticLockException(new ResourceEntry("fcm.exp.analystAuditTrailServiceImpl.leaveStrategy.msg1.txt"));
      }
		return auditId;
	}

	@Override
	public void pauseAlert(Long alertId, int alertVersion) throws ServiceException, OptimisticLockException {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertID", alertId);
		params.put("username", this._authorizationManager.getUsername());
      // The version is boxed as an Integer. An update that touches no row is reported with the
      // alert-status-changed message.
      params.put("alertVersion", Integer.valueOf(alertVersion));

		try {
			this._dao.update("pauseAlert", params);
		}
      catch (NoRecordsUpdatedException e) {
      	throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
		}
	}

	@Override
	public int unpauseAlert(Long alertId, int alertVersion) throws ServiceException, OptimisticLockException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alertID", alertId);
		params.put("username", this._authorizationManager.getUsername());
      params.put("alertVersion", Integer.valueOf(alertVersion));

		try {
			this._dao.update("unpauseAlert", params);
			// The new version is read back from the same params map after the update, so the
			// statement must put an Integer under "newVersion". If that key is missing, unboxing
			// the null throws a NullPointerException.
			return ((Integer) params.get("newVersion")).intValue();
      }
      catch (NoRecordsUpdatedException e) {
      	throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt"));
		}
	}

	@Override
	public void saveSearch(SearchParams search) throws ServiceException, DataAccessRuntimeException {
		
		Map<String, String> auditMap = new HashMap<String, String>();
		auditMap.put("username", this._authorizationManager.getUsername());
		auditMap.put("searchType", search.getSearchType());
		// StringUtils.left keeps at most 200 characters and returns null for a null input. For
		// example, a 250-character description is stored as its first 200 characters.
		String searchParams = StringUtils.left(search.getSearchParams(), 200);
		auditMap.put("searchParams", searchParams);
		
		// No exception is caught here, so DAO failures reach the caller unchanged.
		this._dao.update("saveSearch", auditMap);
	}
}
