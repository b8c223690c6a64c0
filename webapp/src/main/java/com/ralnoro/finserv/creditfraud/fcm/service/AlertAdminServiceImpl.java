/*
 * Alert administration service that lists the alerts in a queue and closes or moves a caller's
 * selection of alerts through the shared _dao, stamping each row with the current user from
 * _authorizationManager. Both bulk actions build one parameter map per selected alert from its
 * alertId and version, apply the change alert by alert, then write audit rows for the whole batch
 * in one updateMultiple call and compare that count to the number changed. A version mismatch
 * comes back from the DAO as NoRecordsUpdatedException and is turned into an
 * OptimisticLockException, while an audit count mismatch becomes a ServiceException.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertAdminServiceImpl extends BaseService implements AlertAdminService {
	protected static final Log log = LogFactory.getLog(AlertAdminServiceImpl.class);

	public AlertAdminServiceImpl() {
		log.debug("Instantiating AlertAdminServiceImpl");
	}

	/**
	 * locale must not be null, since its string form is taken at once. That form is cut to five
	 * characters, so en_US stays en_US while a longer form such as en_US_POSIX becomes en_US;
	 * queueId, the closed-alert flag and the user id are passed through unchanged.
	 */
	public List<Map<String, Object>> getServiceableAlertsWithinQueue(Locale locale, Long queueId, Boolean includeClosedAlerts) throws ServiceException {
		// Limit the locale parameter to 5 characters.
		String localeStr = locale.toString();
		if (localeStr.length() > 5)
			localeStr = localeStr.substring(0,5);										

		Map<String, Object> params = new HashMap<String, Object>();
			
		
		params.put("queueId", queueId);
		params.put("includeClosedAlerts", includeClosedAlerts);
		params.put("userid", _authorizationManager.getUserID());
		params.put("locale", localeStr );

		return _dao.getAll("getAlertsInQueueList", params, ITypeLiteral.MAP_SO.refClass());
	}
	
	public int closeAlerts(List<Map<String, Object>> alertList) throws ServiceException, OptimisticLockException {
		
		try {
			
			// Only alertId and version are copied from each selected map into a fresh map, so the
			// caller's maps are not changed and any other keys in them are ignored.
			List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(alertList.size());
			for (Map<String, Object> dtm : alertList) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userName", _authorizationManager.getUsername());
				param.put("userid", _authorizationManager.getUserID());
				param.put("alertId", dtm.get("alertId"));
				param.put("version", dtm.get("version"));
				
				params.add(param);
			}
			
			// Alert by alert: an alert no longer at its selected version throws
			// NoRecordsUpdatedException (caught below). A closed alert is checked out to nobody.
			int closedAlerts = 0;
			for (Map<String, Object> param : params) {
				_dao.update("closeAlerts", param);
				// The checkout removal runs only after closeAlerts succeeded for the same param,
				// because a failed version check throws before this line is reached.
				_dao.deleteMultiple("uncheckoutClosedAlert", param);
				closedAlerts++;
			}
	
			
			if (log.isDebugEnabled()) {
	        	log.debug("...Closed " + closedAlerts + " alerts.  List size: " + alertList.size());
	        }		
	        if ( closedAlerts != alertList.size()) {
	    		throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
	    	}
	        
	        // an audit record for each alert successfully closed.
	        int auditedClosedAlerts = _dao.updateMultiple("auditClosedAlerts", params);
	        if (log.isDebugEnabled()) {
	        	log.debug("...Audited close action");
	        }

	        // With three alerts closed, updateMultiple must report three audit rows; any other
	        // count, such as two, raises the msg2 ServiceException instead of returning the closed
	        // count.
	        if ( closedAlerts != auditedClosedAlerts) {
	        	if (log.isDebugEnabled()) {
	        		log.debug("...Alert closures and audited alert closures don't match. There may be a DBMS connection problem.");
	        	}
	    		throw new ServiceException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg2.txt"));
	    	}
	        
	        return closedAlerts;

		} catch ( NoRecordsUpdatedException nrue ) {
			// Uses the same msg1 resource as the count check above, so callers get one
			// optimistic-lock message for a stale alert version.
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
		}

	}

	public int moveAlertsToSeparateQueue(List<Map<String, Object>> alertList, Long targetQueueId) throws ServiceException, OptimisticLockException {
		try {
			
			List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(alertList.size());
			for (Map<String, Object> dtm : alertList) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userName", _authorizationManager.getUsername());
				param.put("userid", _authorizationManager.getUserID());
				// The same targetQueueId is copied into every row because each DAO command,
				// including the batch audit, takes one map per alert.
				param.put("targetQueueId", targetQueueId);
				param.put("alertId", dtm.get("alertId"));
				param.put("version", dtm.get("version"));
				
				params.add(param);
			}
			
			// Every row carries the same targetQueueId. Alert by alert: an alert no longer at its
			// selected version throws NoRecordsUpdatedException (caught below).
			int movedAlerts = 0;
			for (Map<String, Object> param : params) {
				_dao.update("moveAlertsToSeparateQueue", param);
				movedAlerts++;
			}
	
			
	        if (log.isDebugEnabled()) {
	        	log.debug("...Moved " + movedAlerts + " alerts.  List size: " + alertList.size());
	        }		
	        if ( movedAlerts != alertList.size()) {
	    		throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
	    	}
	        
	        // an audit record for each alert successfully moved.
	        int auditedMovedAlerts = _dao.updateMultiple("auditMovedAlerts", params);
	        if (log.isDebugEnabled()) {
	        	log.debug("...Audited move action. " + auditedMovedAlerts + " move actions written to audit trail.");
	        }

	        // As with closing, the audit count must equal the moved count; for example five moves
	        // with four audit rows raise the msg2 ServiceException.
	        if ( movedAlerts != auditedMovedAlerts) {
	        	if (log.isDebugEnabled()) {
	        		log.debug("...Alert moves and audited alert moves don't match. There may be a DBMS connection problem.");
	        	}
	    		throw new ServiceException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg2.txt"));
	    	}
	        
	        return movedAlerts;

		} catch ( NoRecordsUpdatedException nrue ) {
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
		}
		
	}
}
