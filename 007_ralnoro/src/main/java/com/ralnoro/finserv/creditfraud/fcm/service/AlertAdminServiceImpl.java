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

/**
 * Administrative actions on alert queues. Every call acts as the user given by
 * _authorizationManager.
 */
public class AlertAdminServiceImpl extends BaseService implements AlertAdminService
{
    /* Commons Logging instance for class hierarchy. */
    protected final static Log log = LogFactory.getLog(AlertAdminServiceImpl.class);


    /**
     * Creates a AlertAdminServiceImpl object.
     *
     */
    public AlertAdminServiceImpl()
    {
        super();

        log.debug("Instantiating AlertAdminServiceImpl");
    }


    // -----------------------------------------------------------------
    // Methods required by the AlertAdminService interface
    // -----------------------------------------------------------------

	 /**
	  * Retrieves the alerts within the given queue for the current user.
	  *
	  * @return a List of Maps of alert data.
	  */
	 public List<Map<String, Object>> getServiceableAlertsWithinQueue(Locale locale, Long queueId, Boolean includeClosedAlerts)
	 	throws ServiceException
	 {
		// only the language and country part of the locale is passed on
		String localeStr = locale.toString();
		// A locale string of "en_US_WIN" becomes "en_US". Strings of five characters or fewer,
		// such as "en", pass unchanged.
		if(localeStr.length() > 5)
			localeStr = localeStr.substring(0,5);
		
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("queueId", queueId);
		params.put("includeClosedAlerts", includeClosedAlerts);

		params.put("userid", _authorizationManager.getUserID());

		params.put("locale", localeStr);

		return _dao.retrieveList("getAlertsInQueueList", params);
	 }

	 /**
	  * Closes the given alerts and writes the close action to the audit trail.
	  *
	  * @param alertList a list of alerts, by the keys 'alertId' and 'version'.
	  * @return the number of alerts closed.
	  * @throws OptimisticLockException If not every alert in the list could be closed.
	  */
	 public int closeAlerts(List<Map<String, Object>> alertList)
	 	throws ServiceException, OptimisticLockException
	 { try{

		//A list of data transfer maps
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(alertList.size());

		// A data transfer map for each alertID
		Map<String, Object> param;


		// One parameter map is built per alert. The caller's version goes with each, so the count
		// check below can detect stale rows.
		for(Map<String, Object> dtm : alertList)
		{

			param = new HashMap<String, Object>();

			param.put("userName", _authorizationManager.getUsername());
			param.put("userid", _authorizationManager.getUserID());
			param.put("alertId", dtm.get("alertId"));
			param.put("version", dtm.get("version"));

			params.add(param);
		}

		// The total updated count is compared with the number of alerts, not checked per alert.
		int closedAlerts = _dao.updateMultiple("closeAlerts", params);

		if(log.isDebugEnabled())
			log.debug("...Closed " +closedAlerts+ " alerts.  List size: " +alertList.size());


		// fewer updated rows than alerts means some versions were stale
		if (closedAlerts != alertList.size())
		{
			throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
		}

		// The audit runs only after every alert closed. It reuses the same maps, so each audit row
		// matches a closed alert.
		int auditedClosedAlerts = _dao.updateMultiple("auditClosedAlerts", params);
		if(log.isDebugEnabled())
			log.debug("...Audited close action");

		// A mismatch here is a ServiceException rather than a lock failure, because the closes
		// themselves already succeeded.
		if (closedAlerts != auditedClosedAlerts)
		{
			if(log.isDebugEnabled())
				log.debug("...Alert closures and audited alert closures don't match. There may be a DBMS connection problem.");
			
			throw new ServiceException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg2.txt"));
		}


		return closedAlerts;

	 }catch(NoRecordsUpdatedException nrue){
		 // The DAO reporting no updated records is treated the same as a short count: a
		 // stale-version lock failure.
		 throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.closeAlerts.msg1.txt"));
	 }

	} // closeAlerts()



     /**
      * Moves the given alerts to another queue and writes the move action to the audit trail.
      *
      * @param alertList a list of alerts, by the keys 'alertId' and 'version'.
      * @param targetQueueId The queue to assign the alerts to.
      * @return the number of alerts moved.
      * @throws OptimisticLockException If not every alert in the list could be moved.
      */
     public int moveAlertsToSeparateQueue(List<Map<String, Object>> alertList, Long targetQueueId)
         throws ServiceException, OptimisticLockException
     { try{

         //A list of data transfer maps
         List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(alertList.size());

         // A data transfer map for each alertID
         Map<String, Object> param;


         for(Map<String, Object> dtm : alertList)
         {

             param = new HashMap<String, Object>();

            param.put("userName", _authorizationManager.getUsername());
            param.put("userid", _authorizationManager.getUserID());

            param.put("targetQueueId", targetQueueId);

            param.put("alertId", dtm.get("alertId"));
            param.put("version", dtm.get("version"));

             params.add(param);
         }

         // Each map also carries targetQueueId, the same for all alerts in the list.
         int movedAlerts = _dao.updateMultiple("moveAlertsToSeparateQueue", params);

         if(log.isDebugEnabled())
             log.debug("...Moved " +movedAlerts+ " alerts.  List size: " +alertList.size());


         // fewer updated rows than alerts means some versions were stale
         if (movedAlerts != alertList.size())
         {
             throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
         }

         // As with closing, the move is audited only when every alert moved, using the same
         // parameter maps.
         int auditedMovedAlerts = _dao.updateMultiple("auditMovedAlerts", params);
         if(log.isDebugEnabled())
             log.debug("...Audited move action. " +auditedMovedAlerts+ " move actions written to audit trail.");

         if (movedAlerts != auditedMovedAlerts)
         {
             if(log.isDebugEnabled())
                 log.debug("...Alert moves and audited alert moves don't match. There may be a DBMS connection problem.");

             throw new ServiceException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg2.txt"));
         }


         return movedAlerts;

     }catch(NoRecordsUpdatedException nrue){
         // No updated records from the DAO is reported as the same lock failure as a short count.
         throw new OptimisticLockException(new ResourceEntry("fcm.exp.alertAdminServiceImpl.moveAlertsToSeparateQueue.msg1.txt"));
     }

    } // moveAlertsToSeparateQueue()

}
