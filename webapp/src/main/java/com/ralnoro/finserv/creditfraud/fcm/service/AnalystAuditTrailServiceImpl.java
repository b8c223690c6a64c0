/*
 * Writes analyst activity to audit records through the shared DAO: logins, strategy visits, alert
 * pauses and searches, each keyed by the current username. The create calls return the generated
 * record id, which the DAO is relied on to place in the parameter map under "id". logout and
 * leaveStrategy take that id back and update the same record, so each must follow its matching
 * login or enterStrategy. A NoRecordsUpdatedException from an update becomes an
 * OptimisticLockException.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AnalystAuditTrailServiceImpl extends BaseService implements AnalystAuditTrailService {


    /**
     * constructor
     */
    public AnalystAuditTrailServiceImpl() {
        super();
    }

    @Override
    public Long login() throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        _dao.create("createUserAudit", params);
        // The id is read back from the map after the create; if the DAO did not set it, get
        // returns null and so does this method.
        return (Long) params.get("id");
    }

    @Override
    public Long logout(Long auditId) throws ServiceException, OptimisticLockException {
        try {
            // The audit id alone is the statement parameter, not a map.
            _dao.update("updateUserAudit", auditId);
            return auditId;
        }
        catch(NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.analystAuditTrailServiceImpl.logout.msg1.txt")
                    );
        }
    }
  
    @Override
    public Long enterStrategy(Long strategyId) throws ServiceException {
    	Map<String, Object> auditMap = new HashMap<String, Object>();
    	auditMap.put("username", _authorizationManager.getUsername());
        auditMap.put("strategyId", strategyId);
        _dao.create("createUserStrategyAudit", auditMap);
        return (Long) auditMap.get("id");
    }


	@Override
	public Long leaveStrategy(Long auditId, Long strategyId) throws ServiceException, OptimisticLockException {
		// Both values are Long, so the map is typed Map<String, Long>.
		Map<String, Long> auditMap = new HashMap<String, Long>();
		auditMap.put("auditId", auditId);
		auditMap.put("strategyId", strategyId);
		try {
			_dao.update("updateUserStrategyAudit", auditMap);
			return auditId;
		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(
					new ResourceEntry("fcm.exp.analystAuditTrailServiceImpl.leaveStrategy.msg1.txt")
					);
		}
	}
   

 
    @Override
	public void pauseAlert(Long alertId, int version) throws ServiceException, OptimisticLockException {
        Map<String, Object> params = new HashMap<String, Object>();
        // The keys here are "alertID" and "alertVersion", not the "alertId" and "version" used by
        // AlertAdminServiceImpl; they must match what the pause statements expect.
        params.put("alertID", alertId);
        params.put("username",_authorizationManager.getUsername());
        params.put("alertVersion", version);
        try {
            _dao.update("pauseAlert",params);
            return;
        }
        catch(NoRecordsUpdatedException e) {
            // Pause and unpause share one message key, taken from the alertServiceImpl resource
            // entries.
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt")
                    );
        }
    }

    @Override
	public int unpauseAlert(Long alertId, int version) throws ServiceException, OptimisticLockException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertID", alertId);
        params.put("username",_authorizationManager.getUsername());
        params.put("alertVersion", version);
        try {
            _dao.update("unpauseAlert", params);
            // The update statement must put the new version into the map under "newVersion",
            // because the Integer is unboxed to int here.
            return (Integer) params.get("newVersion");
        }
        catch(NoRecordsUpdatedException e) {
            throw new OptimisticLockException(
                    new ResourceEntry("fcm.exp.alertServiceImpl.alertStatusChanged.txt")
                    );
        }
    }

    /**
     * Writes the search to the audit trail, with the search parameters
     * cut to 200 characters.
     */
    @Override
	public void saveSearch(SearchParams search) throws ServiceException, DataAccessRuntimeException {
        Map<String, String> auditMap = new HashMap<String, String>();
        auditMap.put("username", _authorizationManager.getUsername());
        auditMap.put("searchType", search.getSearchType());
        // StringUtils.left returns null for a null input, so a null search string is stored as
        // null; a 250-character string keeps only its first 200.
        final String searchParams = StringUtils.left(search.getSearchParams(), 200);
        auditMap.put("searchParams", searchParams);
        // The audit row is written through update rather than create, and no generated id is read
        // back.
        _dao.update("saveSearch", auditMap);
    }


	
}
