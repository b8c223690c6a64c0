/*
 * Loads the alerts of one queue for the current user and closes or moves batches of alerts, then
 * writes each batch to an audit trail. The two batch methods follow the same path: build one
 * parameter map per alert, run the update statement through the DAO inherited from BaseService,
 * and check that one row changed per input alert. They then run the matching audit statement with
 * the same maps and require its count to equal the update count. A count mismatch on the update,
 * or a NoRecordsUpdatedException from the DAO, becomes an OptimisticLockException; an audit
 * mismatch becomes a ServiceException.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertAdminServiceImpl extends BaseService implements AlertAdminService {
    protected static final Log log = LogFactory.getLog(AlertAdminServiceImpl.class);
    // Cache the log level checks
    private final boolean _debugOn = log.isDebugEnabled();
    private final boolean _warnOn = log.isWarnEnabled();
    private final boolean _infoOn = log.isInfoEnabled();

	public AlertAdminServiceImpl() {
		super();
		if(_debugOn)log.debug("Instantiating AlertAdminServiceImpl");
	}

	@Override
	public List<Map<String, Object>> getServiceableAlertsWithinQueue(Locale locale, Long queueId, Boolean includeClosedAlerts) throws ServiceException {
		// The locale must not be null, because toString is called on it directly.
		String localeStr = locale.toString();
		// The string is cut to its first five characters, for example "en_US_POSIX" becomes
		// "en_US", while "en" or "en_US" pass unchanged.
		if (localeStr.length() > 5) {
			localeStr = localeStr.substring(0,5); //keep only the language and country part
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueId",queueId);
		params.put("includeClosedAlerts",includeClosedAlerts);
		params.put("userid", _authorizationManager.getUserID());
		params.put("locale", localeStr);
		return _dao.retrieveList("getAlertsInQueueList",params);
	}


	@Override
	public int closeAlerts(List<Map<String, Object>> alertList) throws ServiceException, OptimisticLockException {
		try {
			List<Map<String,Object>> params = new ArrayList<Map<String,Object>>(alertList.size());
            // Each map carries the user's name and id as well as the alert fields, because
            // updateMultiple receives only these maps.
            for(Map<String,Object> dtm : alertList) {
                Map<String,Object> param = new HashMap<String,Object>();
                param.put("userName",_authorizationManager.getUsername());
                param.put("userid",_authorizationManager.getUserID());
                param.put("alertId",dtm.get("alertId"));
                // The caller must supply alertId and version in every entry; a missing key is
                // simply put as null.
                param.put("version",dtm.get("version"));
                params.add(param);
            }
            int closedAlerts = _dao.updateMultiple("closeAlerts",params);
            if(_debugOn)log.debug("...Closed " + closedAlerts + " alerts.  List size: " + alertList.size()); 
            // For example, with three alerts in, an update count of 2 means at least one alert was
            // changed elsewhere, so the method throws before any audit row is written.
            if(closedAlerts != alertList.size())
                throw new OptimisticLockException(
                        new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
            // The same parameter maps are reused so the audit rows describe exactly the alerts
            // just closed.
            int auditedClosedAlerts = _dao.updateMultiple("auditClosedAlerts",params);
            if(_debugOn)log.debug("...Audited close action");
            // At this point the close count already matched the input size, so a different audit
            // count is reported as a general ServiceException rather than a lock conflict.
            if(closedAlerts != auditedClosedAlerts) {
                if(_debugOn)log.debug("...Alert closures and audited alert closures don't match. There may be a DBMS connection problem.");
                throw new ServiceException(
                        new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg2.txt"));
            } 
            return closedAlerts;
		}
		catch (NoRecordsUpdatedException nrue) {
			// This uses the same message as the count check above, so both ways of detecting a
			// stale alert look the same to the caller.
			throw new OptimisticLockException(
					new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt")
					);
		}
		
	}

	@Override
    public int moveAlertsToSeparateQueue(List<Map<String, Object>> alertList, Long targetQueueId)
            throws ServiceException, OptimisticLockException {
	    try {
	        List<Map<String,Object>> params = new ArrayList<Map<String,Object>>(alertList.size());
	        for(Map<String,Object> dtm : alertList) {
	            Map<String,Object> param = new HashMap<String,Object>();
	            param.put("userName",_authorizationManager.getUsername());
	            param.put("userid",_authorizationManager.getUserID());
	            // Every alert in the batch goes to the same target queue.
	            param.put("targetQueueId",targetQueueId);
	            param.put("alertId",dtm.get("alertId"));
	            param.put("version",dtm.get("version"));
	            params.add(param);
	        }
	        int movedAlerts = _dao.updateMultiple("moveAlertsToSeparateQueue",params);
	        if(_debugOn)log.debug("...Moved " + movedAlerts + " alerts.  List size: " + alertList.size()); 
	        // Works like the close check: the move count must equal the input size, or the audit
	        // step is skipped and a lock exception is thrown.
	        if(movedAlerts != alertList.size())
	            throw new OptimisticLockException(
	                    new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
	        int auditedMovedAlerts = _dao.updateMultiple("auditMovedAlerts",params);
	        if(_debugOn)log.debug("...Audited move action. " + auditedMovedAlerts + " move actions written to audit trail.");
	        if(movedAlerts != auditedMovedAlerts) {
	            if(_debugOn)log.debug("...Alert moves and audited alert moves don't match. There may be a DBMS connection problem.");
	            throw new ServiceException(
	                    new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg2.txt"));
	        } 
	        return movedAlerts;
	    }
	    catch (NoRecordsUpdatedException nrue) {
	        // A DAO report of no rows updated is mapped to the same message as the count mismatch.
	        throw new OptimisticLockException(
                new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt")
	        );
        }
    }



}
