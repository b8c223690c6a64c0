/*
 * Lets an administrator list the alerts in a queue and close or move a batch of them. Each batch
 * becomes one named DAO batch update with one parameter map per alert, followed by a matching
 * audit batch. The caller's identity comes from the inherited authorization manager, and the alert
 * id and version come from each input map. If fewer rows are updated than alerts were passed, an
 * OptimisticLockException is thrown before the audit step runs. If the audit count differs from
 * the update count, a ServiceException is thrown instead.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * AlertAdmin service implementation
 *
 */
public class AlertAdminServiceImpl extends BaseService implements AlertAdminService {

	protected final static Log log = LogFactory.getLog(AlertAdminServiceImpl.class);
	/**
	 * Read once when the instance is built, so later changes to the log level are not seen by this
	 * instance.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	@SuppressWarnings("unused")
	private final boolean _warnOn = log.isWarnEnabled();
	@SuppressWarnings("unused")
	private final boolean _infoOn = log.isInfoEnabled();
	
	public AlertAdminServiceImpl() {
		
		if (this._debugOn) {
			log.debug("Instantiating AlertAdminServiceImpl");
		}		
	}

	
	@Override
	public List<Map<String, Object>> getServiceableAlertsWithinQueue(Long queueId, Boolean includeClosedAlerts) throws ServiceException {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueId", queueId);		
		params.put("includeClosedAlerts", includeClosedAlerts);
		// The current user's id travels with the queue id and the closed-alert flag, so the query
		// result depends on who calls it as well as on the queue.
		params.put("userid", this._authorizationManager.getUserID());
      return this._dao.retrieveList("getAlertsInQueueList", params);
	}	
	
	
	@Override
	public int closeAlerts(List<Map<String, Object>> alertList) throws ServiceException, OptimisticLockException {
		
		try {
			// Holds one parameter map per input alert, in input order and sized to the input list.
			List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(alertList.size());
		
			for (Map<String, Object> dtm : alertList) {

				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userName", this._authorizationManager.getUsername());
				param.put("userid", this._authorizationManager.getUserID());
				// Only alertId and version are read from each input map. Other keys the caller put
				// there are ignored.
				param.put("alertId", dtm.get("alertId"));
				param.put("version", dtm.get("version"));
				params.add(param);
			}

			// For example, if 5 alerts are passed but only 4 rows are updated, then 4 != 5 and an
			// OptimisticLockException is thrown. The audit statement never runs in that case.
			int closedAlerts = this._dao.updateMultiple("closeAlerts", params);
			
			if (this._debugOn) {
				log.debug("...Closed " + closedAlerts + " alerts.  List size: " + alertList.size());
			}

			// Check #1: Based on the number of alerts to be closed, make sure the same number were updated
			if (closedAlerts != alertList.size()) {
				throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
			}

			// The same parameter list is reused, so each audit row gets the same user, alert id
			// and version as the close that preceded it.
			int auditedClosedAlerts =  this._dao.updateMultiple("auditClosedAlerts", params);

			if (this._debugOn) {
				log.debug("...Audited close action");
			}
		
			// Check #2: Make sure the alerts that were closed match the alert closings that made it into the audit trail.  If not, 
			// there is a connection problem that needs to be investigated.
			if (closedAlerts != auditedClosedAlerts) {
				if (this._debugOn) { 
					log.debug("...Alert closures and audited alert closures don't match. There may be a DBMS connection problem.");
				}
				throw new ServiceException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg2.txt"));
			}
		
			return closedAlerts;
		}
		catch(NoRecordsUpdatedException nrue) {
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
		}
	}

	
	@Override
	public int moveAlertsToSeparateQueue(List<Map<String, Object>> alertList, Long targetQueueId) throws ServiceException, OptimisticLockException {
		
		try {
			List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(alertList.size());
			
			for (Map<String, Object> dtm : alertList) {

				Map<String, Object> param = new HashMap<String, Object>();
				param.put("userName", this._authorizationManager.getUsername());
				param.put("userid", this._authorizationManager.getUserID());
				// Every entry carries the same target queue, and a null targetQueueId is passed
				// through to the statement as is.
				param.put("targetQueueId", targetQueueId);
				param.put("alertId", dtm.get("alertId"));
				param.put("version", dtm.get("version"));
				
				params.add(param);
			}			
		
			int movedAlerts = this._dao.updateMultiple("moveAlertsToSeparateQueue", params);

			if (this._debugOn) {
				log.debug("...Moved " + movedAlerts + " alerts.  List size: " + alertList.size());
			}
			
			// Check #1: Based on the number of alerts to be moved, make sure the same number were updated
			if (movedAlerts != alertList.size()) {
				throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
			}
			
			// This audits the moves using the same parameter maps, so the audited target queue
			// matches the one applied.
			int auditedMovedAlerts = this._dao.updateMultiple("auditMovedAlerts", params);

			if (this._debugOn) {
				log.debug("...Audited move action. " + auditedMovedAlerts + " move actions written to audit trail.");
			}
		
			// Check #2: Make sure the alerts that were moved match the alert moves that made it into the audit trail.  If not, 
			// there is a connection problem that needs to be investigated.
			if (movedAlerts != auditedMovedAlerts) {
				if (this._debugOn) { 
					log.debug("...Alert moves and audited alert moves don't match. There may be a DBMS connection problem.");
				}
				throw new ServiceException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg2.txt"));
			}
		
			return movedAlerts;
		}
		catch(NoRecordsUpdatedException nrue) {
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
		}
		
	}	
}
