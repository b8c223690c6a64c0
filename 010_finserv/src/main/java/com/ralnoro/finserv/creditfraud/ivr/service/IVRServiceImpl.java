package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the IVR service.  Extends {@link BaseIVRService}.
 */
public class IVRServiceImpl extends BaseIVRService {
//~ Instance/static variables /////////////////////////////////////////////////////////////
    private static final String EMAIL_TEMPLATE_CONTEXT =
        "com/ralnoro/finserv/creditfraud/ivr";
    private static final String EMAIL_TEMPLATE =
        EMAIL_TEMPLATE_CONTEXT + "/autofulfillment-failure";

    private static final Log log = LogFactory.getLog(IVRServiceImpl.class);

    /**
     * Read once at class load, so changing the log level later does not turn debug() output on or
     * off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    private static String serverName;
    private static final String SAVE_PENDING = "SAVE PENDING";
    private static final String SAVE_PENDING_WITH_BLOCK = "SAVE PENDING WITH BLOCK";
    private static final String CLEAR_BLOCK = "clearBlock";
    private EmailFrequencyController _emailController;

    static {
        try {
            serverName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            serverName = "Unknown";
        }

        // A random long and the load time are appended so each class load gets a distinct name,
        // even with several JVMs on one host. The name appears only in the debug listing of
        // processed fulfillments.
        serverName += ("_" + new Random().nextLong() + "_" + System.currentTimeMillis());
    }

//~ Methods ///////////////////////////////////////////////////////////////////////////////
    /**
     * Save the action for the alert.
     *
     * @param alertActions
     *
     * @throws IVRAlertsUpdateException
     */
    @Override
    public void saveAlerts(List<IVRAction> alertActions)
        throws IVRAlertsUpdateException {

        List<IVRAlertUpdateException> exceptions = new ArrayList<IVRAlertUpdateException>();

        List<Long> alertsWorked = new ArrayList<Long>(alertActions.size());

        for (final IVRAction ivrAction : alertActions) {

            try {
                // Each alert is saved in its own transaction, so one failure rolls back only that
                // alert and the rest are still attempted.
                executeNewTransaction(
                        new BaseService.ServiceWork() {
                            public Object execute()
                                throws Exception {
                                saveAlert(ivrAction);
                                return null;
                            }
                        });
            }
            catch (OptimisticLockException e) {
                // Only a failed checkout marks the alert as worked, so its row is removed from the
                // IVR serviced table. Alerts that saved, or failed for another reason, keep their
                // row.
                alertsWorked.add(ivrAction.getAlertID());
                exceptions.add(new IVRAlertUpdateException(ivrAction.getAlertID(), e));
            }
            catch (Exception e) {
                exceptions.add(new IVRAlertUpdateException(ivrAction.getAlertID(), e));
            }
        }

       // Removal runs before the aggregate exception is thrown, so it happens even when some saves
       // failed.
       removeIVRServicedAlerts(alertsWorked);

        if (!ListUtil.isEmpty(exceptions))
            throw new IVRAlertsUpdateException(exceptions);
    }

    /**
     * Checks out the alert and applies the action to it.
     *
     * @param ivrAction Action
     */
    @SuppressWarnings("unchecked")
	private void saveAlert(IVRAction ivrAction)
        throws ServiceException, OptimisticLockException {

        validateForSave(ivrAction);

        long alertID = ivrAction.getAlertID();

        /*
         * Checkout alert
         */
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        params.put("alertID", alertID);

        long start = System.currentTimeMillis();

        try {
            _dao.update("checkoutAlertForIVR", params);
        }
        catch (NoRecordsUpdatedException e) {
            // No row updated means the alert could not be checked out. Raising
            // OptimisticLockException lets saveAlerts treat it as no longer available rather than
            // as a general failure.
            throw new OptimisticLockException("Alert is no longer available");
        }

        Alert alert = (Alert)_alertService.getAlert(alertID);

        debug("Checkout and retrieve alert: " + (System.currentTimeMillis() - start));

        Action action = ivrAction.getAlertAction();
        // The version is taken from the alert read after checkout, so the action carries the
        // version current at that point.
        action.setAlertVersion(alert.getVersion());
        action.setAnalystTimeZone(DateUtil.GMT_TIMEZONE.getID());
        action.setServiceMethod("OUT");
        action.setUserGroupCode(_groupService.getUserGroupCode());

        //Apply the configured demographics loading setting
        alert.setAutoLoadDemographics(isAutoLoadDemographics());
        alert.doAction(action, null, null);
    }

    /**
     * Validates a submitted IVR action object by ensuring that the call result is valid
     * and that, if there is a system or transaction block to apply, the call result permits it.
     * If the call result is "SAVE PENDING", see if the call result can be changed
     * to "SAVE PENDING WITH BLOCK".
     *
     * @param ivrAction IVR action to validate
     *
     * @throws ServiceException if the call result is not valid
     */
    protected void validateForSave(IVRAction ivrAction)
        throws ServiceException {
        if (StringUtil.isEmptyIgnoreSpace(ivrAction.getCallResult()))
            throw new ServiceException("Call result is missing");

        // This normalised value is used for the lookups and messages. The action's own call result
        // stays as sent, except when the SAVE PENDING switch below rewrites it.
        String callResult = ivrAction.getCallResult().toUpperCase().trim();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertId", ivrAction.getAlertID());
        params.put("callResult", callResult);

        DataTransferMap<String, Object> map =
            (DataTransferMap<String, Object>)_dao.retrieve(
                "getCallResultSetting", params);

        if (map == null)
            throw new ServiceException(
                String.format(
                    "Invalid call result: %s. The name does not exist, "
                    + "or has not been confingured for the IVR servicing queue.",
                    callResult));

        // Don't allow the call result if it's flagged as negative
        if ("NEGATIVE".equals(map.getString("type")))
            throw new ServiceException("Call result not permitted: " + callResult);

        // Don't allow a block if prohibited by call result setting
        if (!(StringUtil.isEmptyIgnoreSpace(ivrAction.getSystemBlock())
                || CLEAR_BLOCK.equals(ivrAction.getSystemBlock().trim()))
            || !(StringUtil.isEmptyIgnoreSpace(ivrAction.getTransactionBlock())
                    || CLEAR_BLOCK.equals(ivrAction.getTransactionBlock().trim()))) {

            // A switch to SAVE PENDING WITH BLOCK is tried only when the SAVE PENDING setting has
            // id 3 and no block codes. It succeeds only if that setting exists with id 4 and at
            // least one block code, and then the action's call result is rewritten.
            if (SAVE_PENDING.equalsIgnoreCase(callResult.trim()) && map.getIntValue("id") == 3
                && map.getIntValue("blockCodeCount") == 0) {

                // See if call result permits block
                params.put("callResult", SAVE_PENDING_WITH_BLOCK);
                DataTransferMap<String, Object> map2 =
                    (DataTransferMap<String, Object>)_dao.retrieve(
                        "getCallResultSetting", params);

                if (map2 != null && map2.getIntValue("id") == 4
                    && map2.getIntValue("blockCodeCount") > 0) {
                    // Assume that [SAVE_PENDING_WITH_BLOCK] permits block code (Id = 4)
                    ivrAction.setCallResult(SAVE_PENDING_WITH_BLOCK);
                }
                else
                    throw new ServiceException(
                        String.format(
                            "Invalid result settings. Applying a block is not permitted "
                            + "for call result %s.", callResult));
            }
            else if (map.getIntValue("blockCodeCount") == 0)
                throw new ServiceException(
                    String.format(
                        "Invalid result settings. Applying a block is not permitted for "
                        + "call result %s.", callResult));
        }
    }

    /**
     * Returns a list of {@link IVRAlert}'s available to fetch for processing.
     *
     * @param options Options
     *
     * @return List
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<IVRAlert> getNewAlerts(NewAlertOptions options)
        throws ServiceException {

        if (options == null)
            options = new NewAlertOptions();

        //Default the maximum number of alerts to 1 if not set
        int maxAlerts = 1;
        // A null, zero or negative value falls back to 1.
        if (options.maxAlerts != null && options.maxAlerts > 0)
            maxAlerts = options.maxAlerts;
        else if (log.isInfoEnabled()) {
            log.info(
                "IVR Service getNewAlerts method called with maxAlerts set to null "
                + "or a value less than 0.");

            log.info("Defaulting value of maxAlerts to 1.");
        }

        //Initialize the new alerts list
        List<IVRAlert> newAlertList = new ArrayList<IVRAlert>();

        //Set variables that will be used by the getServicingQueueList and
        //getIVRAlerts statements
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("strategy", options.strategyID);
        params.put("loadDemographics", isAutoLoadDemographics() ? "1" : "0");
        // suppressAlertData is unboxed here, so it must not be null.
        params.put("suppressAlertData", options.suppressAlertData ? "1" : "0");
        params.put("userid", _authorizationManager.getUserID());
        params.put("serviceType", "outbound");
        // 60 is the default passed for ivr.acknowledgment.timeout. getAlertCount uses the same
        // property and default.
        params.put("timeout",
            getConfigurationService()
            .getSystemPropertyValueAsInteger(
                "ivr.acknowledgment.timeout", 60));
        params.put("maxAlerts", maxAlerts);

        /*
         * Find new alerts that can be worked, and add them to the search result so they can
         * be checked out.
         */
        List<DataTransferMap<String, Object>> queues =
            (List<DataTransferMap<String, Object>>)_dao.retrieveList(
                "getServicingQueueList", params);

        if (ListUtil.isNotEmpty(queues)) {

            Iterator<DataTransferMap<String, Object>> iter = queues.iterator();

            //set the first queue
            if (iter.hasNext())
                params.put("queue", iter.next());

            //loop through the queues until we have enough alerts or run out of queues
            while ((newAlertList.size() < maxAlerts) && params.containsKey("queue")) {
            	
            	//if at some point we have more than one queue, we must adjust the maxAlerts so
            	//we return the correct number of alerts to the calling application
            	params.put("maxAlerts", (maxAlerts - newAlertList.size()));
            	
                List<IVRAlert> alerts = (List<IVRAlert>)_dao.retrieveList("getIVRAlerts", params);

                if (alerts != null && !alerts.isEmpty()) {
                    newAlertList.addAll(alerts);
                }
                else{
                	//no alerts on this queue, so move on to the next one
                	//The check for alert count will happen at the top of the while loop
                	if (iter.hasNext())
                		params.put("queue", iter.next());
                	else
                		params.remove("queue");
                }
            }
        }

        return newAlertList;
    }

    /**
     * Returns the {@link IVRAlert}'s for the given List of alert IDs.  If an alert id is
     *  not in the list, the alert will not appear in the result list.
     *
     * @param requestedAlerts requestedAlerts
     *
     * @return List
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<IVRAlert> getAlerts(List<Long> requestedAlerts)
        throws ServiceException {

        // Null or empty input returns an immutable empty list without a query.
        if (requestedAlerts == null || requestedAlerts.size() == 0)
            return Collections.emptyList();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        params.put("loadDemographics", isAutoLoadDemographics() ? "1" : "0");
        params.put("suppressAlertData", "0");
        // Unlike getNewAlerts, this query is driven by the given IDs, marked inbound, and never
        // suppresses alert data.
        params.put("entries", requestedAlerts);
        params.put("serviceType", "inbound");

        List<IVRAlert> alerts = (List<IVRAlert>)_dao.retrieveList("getIVRAlerts", params);

        return alerts;
    }

    /**
     * Returns the {@link IVRAlertAvailability}'s for the given List of alert IDs.
     * The IVR application can use this method to refresh the availability status
     * of the alerts currently in its queue.
     *
     * @param requestedAlerts alerts
     *
     * @return List
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<IVRAlertAvailability> getAvailabilityOfAlerts(List<Long> requestedAlerts)
        throws ServiceException {

        // Starts as the immutable empty list, so null or empty input skips the query and the
        // cleanup loop does nothing.
        List<IVRAlertAvailability> alertAvailabilityList = Collections.emptyList();
        
        if (requestedAlerts != null && requestedAlerts.size() > 0) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("username", _authorizationManager.getUsername());
            params.put("userid", _authorizationManager.getUserID());
            params.put("requestedAlerts", requestedAlerts);

            alertAvailabilityList = (List<IVRAlertAvailability>) _dao.retrieveList("getAvailabilityOfAlerts", params);
        }

        List<Long> unavailableAlerts = new ArrayList<Long>();
        //Cleanup the database table as necessary
        for(IVRAlertAvailability alert : alertAvailabilityList){
        	// Alerts reported unavailable are removed from the IVR serviced table before the list
        	// is returned.
        	if(!alert.isAvailable())
        		unavailableAlerts.add(alert.getId());
        }
        removeIVRServicedAlerts(unavailableAlerts);
        return alertAvailabilityList;
    }

    /**
     * Call the removeIVRServicedAlerts method to remove an IVRServicedAlert records from the table
     * @param alertIDs
     */
    private void  removeIVRServicedAlerts(final List<Long> alertIDs){
    	if(ListUtil.isNotEmpty(alertIDs)){
	    	try {
	    		Object result = null;
	            final Map<String, Object> params = new HashMap<String, Object>();
	            params.put("userid", _authorizationManager.getUserID());
	            params.put("alertIDs", alertIDs);
	
	        	// Runs in its own transaction, and every exception is logged and swallowed, so a
	        	// cleanup failure never fails the caller's request.
	        	result = executeNewTransaction(
	                new BaseService.ServiceWork() {
	                    public Object execute()
	                        throws Exception {
	                    	return _dao.updateMultiple("removeIVRServicedAlerts", params);
	        				
	                    }
	                });
	        	
	        	// A count that differs from the number of IDs, for example 2 removed of 3, is only
	        	// logged.
	        	if(((Integer)result).intValue() != alertIDs.size()){
	        		if(log.isInfoEnabled()){
	        			log.info("One or more Alert IDs could not be removed from ivr alert table");
	        		}
	        	}
	           
	        }
	        catch (Exception e) {
	        	if(log.isErrorEnabled()){
	        		log.error("One or more Alert IDs could not be removed from ivr alert table");
	        		log.error(e);
        		}
	        }
    	}	
    }
    
    /**
     * Save the action for the alert.
     *
     * @param alertActions
     *
     * @throws IVRAlertsUpdateException
     */
    @Override
    public void updateAlerts(List<IVRAction> alertActions)
        throws IVRAlertsUpdateException {

    	List<Long> unavailableAlerts = new ArrayList<Long>();
        List<IVRAlertUpdateException> exceptions = new ArrayList<IVRAlertUpdateException>();

        for (final IVRAction ivrAction : alertActions) {
            try {
                // Each action is inserted in its own transaction. A failed insert is collected and
                // the loop continues.
                executeNewTransaction(
                        new BaseService.ServiceWork() {
                            public Object execute()
                                throws Exception {
                                updateAlert(ivrAction);
                                return null;
                            }
                        });
            }
            catch (Exception e) {
            	exceptions.add(new IVRAlertUpdateException(new Long(ivrAction.getAlertID()), e));
            }
            
            //Keep track of the unavailable alerts
            if(!ivrAction.isAlertAvailable()){
            	unavailableAlerts.add(ivrAction.getAlertID());
            }
        }
        
        //Remove the unavailable alerts
        removeIVRServicedAlerts(unavailableAlerts);
        if (!ListUtil.isEmpty(exceptions))
            throw new IVRAlertsUpdateException(exceptions);
    }

    /**
     * Inserts the IVR alert action.
     *
     * @param alertAction Action
     */
    private void updateAlert(IVRAction alertAction)
        throws ServiceException {
    	// The action is stamped with the current user before insert, overwriting any user values
    	// sent by the caller.
    	alertAction.setUsername(_authorizationManager.getUsername());
    	alertAction.setUserID(_authorizationManager.getUserID());
        _dao.updateAndRetrieve("insertIVRAlertAction", alertAction);
    }

    /**
     * Sends out auto fulfillments for cases on queues configured for auto fulfillments.
     * The system will send any letters, emails or SMS messages based on the call result.
     *
     * @return List List of IVRFulfillment objects
     */
    @Override
    public List<IVRFulfillment> sendAutoFulfillments()
        throws ServiceException {

        return sendAutoFulfillments(null, null, null);
    }

    /**
     * Sends auto fulfillment alerts for a particular queue, strategy or fulfillment type.
     * Returns a list of IVRFulfillment objects.
     * Optimistic locking is used to detect concurrent updates.  If modification contention
     * is detected, auto fulfillments will cease.
     *
     * @param strategyID Strategy ID
     * @param queueID Queue ID
     * @param fulfillmentType "EML" - email, "LTR" - letter or "SMS"
     *
     * @return List of IVRFulfillment objects
     */
    @SuppressWarnings("unchecked")
    private List<IVRFulfillment> sendAutoFulfillments(
        Long strategyID, Long queueID, String fulfillmentType)
        throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("strategyID", strategyID);
        params.put("queueID", queueID);
        params.put("serviceMethod", fulfillmentType);

        // Caps how many fulfillments each batch fetches. The loop below keeps fetching further
        // batches.
        params.put("maxFulfillments", getMaxFulfillments());

        List<IVRFulfillment> ffResults = new ArrayList<IVRFulfillment>();

        boolean continueProcessingFulfillments = true;
        boolean contentionDetected = false;

        while (continueProcessingFulfillments) {
            debug("Fetching auto fulfillment alerts");

            List<DataTransferMap<String, Object>> fulfillments =
                (List<DataTransferMap<String, Object>>)_dao.retrieveList(
                    "getAutoFulfillmentAlerts", params);

            int fulfillmentsProcessed = 0;
            Exception exceptionThrown = null;
            
            debug("Fulfillment count: " + fulfillments.size());
            for (final DataTransferMap<String, Object> fulfillment : fulfillments) {
                try {
                    Action action = (Action)executeNewTransaction(
                            new BaseService.ServiceWork() {
                                public Object execute()
                                    throws Exception {
                                    return sendAutoFulfillment(fulfillment);
                                }
                            });

                    IVRFulfillment result = new IVRFulfillment();
                    result.setAlertID(action.getAlertID());
                    result.setActionID(action.getActionID());
                    result.setAlertVersion(action.getAlertVersion());
                    result.setFulfillmentType(action.getServiceMethod());
                    result.setQueueID(action.getAlertQueue().getId());
                    result.setStrategyID(action.getStrategyId());

                    ffResults.add(result);

                    fulfillmentsProcessed += 1;
                }
                catch (OptimisticLockException e) {
                    debug("Concurrent update detected.  Stopping auto fulfillments.");
                    // Contention ends this batch at once and also stops the outer loop.
                    contentionDetected = true;

                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Other failures skip only this fulfillment. Only the last exception of the
                    // batch is kept, and it is sent in one email per batch.
                    exceptionThrown = e;
                }
            }

            // Stop after this batch on contention, on an empty batch, or when no fulfillment in
            // the batch succeeded. The last case keeps a batch whose rows all fail from being
            // fetched and retried without end. Any success in a batch leads to fetching another
            // batch.
            continueProcessingFulfillments = contentionDetected ? false
                                                                : ((fulfillments.size() > 0)
                    ? ((fulfillmentsProcessed > 0) ? true : false) : false);

            debug("Fulfillments processed:  " + fulfillmentsProcessed + " out of "
                + fulfillments.size());

            debug("Continue processing fulfillments:  " + continueProcessingFulfillments);

            if (exceptionThrown != null)
                sendEmailNotification(exceptionThrown);
        }

        //For debug purposes, log the server name with each processed action
        debug("Auto fulfillment processing completed");

        if (DEBUG && ffResults.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(
                "Fulfillment alerts processed by server\n"
                + "--------------------------------------------------------\n");

            for (IVRFulfillment ff : ffResults)
                builder.append(serverName).append("\t").append(ff.getActionID()).append("\n");

            builder.append("Processed: " + ffResults.size());
            builder.append("\n--------------------------------------------------------\n");
            log.debug(builder.toString());
        }

        return ffResults;
    }

    /**
     * Send an email notification regarding exceptions thrown during autofulfillments.
     */
    private void sendEmailNotification(Exception e) {
        Map<String, Object> templateModel = new HashMap<String, Object>();

        Throwable cause = e;

        // Walks to the innermost cause. Its message, or its class name when the message is null,
        // goes into the email.
        while (cause.getCause() != null)
            cause = cause.getCause();

        String errorMessage =
            (cause.getMessage() == null) ? cause.getClass().getName()
                                         : cause.getMessage();

        String timestampFormat =
            getConfigurationService().getSystemPropertyValue(
                "webapp.date.time.format");
        templateModel.put("errorMessage", errorMessage);

        SimpleDateFormat timestampFormatter = new SimpleDateFormat(timestampFormat);
        templateModel.put("timestamp", timestampFormatter.format(new Date()));

        _emailController.sendEmail("Autofulfillment Errors Detected", EMAIL_TEMPLATE,
            templateModel);
    }

    /**
     * Sends an auto fulfillment alert.  The fulfillment action is inserted into the database
     * and the fulfillment message is sent.
     *
     * @param fulfillment Fulfillment data
     *
     * @return Action Alert Action
     *
     * @throws ServiceException If an error occurs sending the auto fulfillment
     * @throws OptimisticLockException If concurrent modification is detected
     */
    @SuppressWarnings("unchecked")
    private Action sendAutoFulfillment(DataTransferMap<String, Object> fulfillment)
        throws ServiceException, OptimisticLockException {
        String templateHostKey = fulfillment.getString("templateHostKey");
        Action action = (Action)fulfillment.get("action");
        action.setUsername(_authorizationManager.getUsername());
        action.setActionDateTime(new Date());
        // Both block fields are overwritten with fixed values and no until date, replacing
        // whatever block values came with the fetched action.
        action.setSystemBlockAction("NC");
        action.setSystemBlockCode(" ");
        action.setSystemBlockUntil(null);
        action.setTransactionBlockAction("NC");
        action.setTransactionBlockCode(" ");
        action.setTransactionBlockUntil(null);

        //Use an empty entity when demographics are not loaded automatically
        if (!isAutoLoadDemographics()) {
            Entity entity =
                EntityLoaderUtil.getEmptyEntity(action.getAlertType(),
                    action.getEntityID(), action.getParentEntityID(),
                    action.getParentEntityType(), action.getContactID(),
                    action.getContactType(), action);

            action.setEntity(entity);
        }

        if (!StringUtil.isEmpty(action.getMemoText()))
            action.setMemoType("T");

        ActionWrapper wrappedAction = new ActionWrapper(action);
        // The wrapper goes into the map passed to insertFFAlertAction, and the same wrapper is
        // later passed to sendFulfillmentMessage.
        fulfillment.put("wrapper", wrappedAction);
        debug("Alert ID:" + action.getAlertID());

        DataTransferMap<String, Number> result =
            (DataTransferMap<String, Number>)_dao.retrieve("insertFFAlertAction", fulfillment);

        // A missing result is raised as contention, which stops the whole auto fulfillment run. A
        // version mismatch below is a ServiceException instead, so only this alert fails and the
        // run goes on.
        if (result == null)
            throw new OptimisticLockException("Unable to get retrieve action ID");

        //Check if the alert has been modified by the system or the analyst.
        if (!action.getAlertVersion().equals(result.getInt("alertVersion"))) {
            throw new ServiceException("Alert has been modified by an analyst "
                + "or the system");
        }

        Long alertActionID = result.getLong("alertActionID");
        debug("Alert Action ID: " + alertActionID);

        if (alertActionID == null)
            throw new ServiceException("Unable to get retrieve action ID");

        action.setActionID(alertActionID);

        // Only EML, LTR and SMS set a send flag and template key. Any other service method is
        // inserted, but no send flag is set here.
        if ("EML".equals(action.getServiceMethod())) {
            action.setSendEmailFlag(true);
            action.setEmailTemplateHostKey(templateHostKey);
        }
        else if ("LTR".equals(action.getServiceMethod())) {
            action.setSendLetterFlag(true);
            action.setLetterTemplateHostKey(templateHostKey);
        }
        else if ("SMS".equals(action.getServiceMethod())) {
            action.setSendSmsFlag(true);
            action.setSmsTemplateHostKey(templateHostKey);
        }

        // If no records are updated when sending the fulfillment message, the
		// fulfillment was not recorded, so this is treated as a failure.  A partial
		// update is saved as a message failure for recovery.
		try {
        	_dao.update("sendFulfillmentMessage", wrappedAction);
		}
		catch (NoRecordsUpdatedException e) {		    
	    	throw new ServiceException(
                    "Unable to insert fulfillment record and send auto fulfillment message");
    	}
		catch(PartialUpdateException pue){
    		// A partial update is recorded for message recovery, and the action is still returned
    		// as processed.
    		_messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.FULFILLMENT, action.getActionID(), action.getAlertID(), pue.getErrorCode(), pue.getMessage());    		
    	}
		
        return action;
    }

    /**
     * Determine whether or not the system should process auto fulfillments based
     * on the given inactivity threshold.
     *
     * @param inactiveThreshold Inactive threshold in milliseconds
     *
     * @return boolean <code>true</code> if the inactivity threshold has been
     *         met, <code>false</code> otherwise.
     *
     * @throws ServiceException If an error occurs in processing
     */
    @SuppressWarnings("unchecked")
	@Override
    public Boolean canProceedWithAutoFulfillments(Long inactiveThreshold)
        throws ServiceException {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("thresholdInMillis", inactiveThreshold);
        // The threshold is passed both as milliseconds and as seconds, for example 90000 becomes
        // 90.0. A null threshold fails on unboxing.
        param.put("thresholdInSeconds", inactiveThreshold / 1000D);

        String value = (String)_dao.retrieve("canProcessAutoFulfillments", param);

        // Boolean.valueOf gives true only for "true" in any case. Null or any other value gives
        // false.
        return Boolean.valueOf(value);
    }

    /**
     * Logs the object when debug logging is enabled.
     */
    private static void debug(Object obj) {
        if (DEBUG)
            log.debug(obj);
    }

    /**
     * Returns the number of IVR alerts available based on the IVR servicing queues
     * and the alert fetch criteria.
     *
     * @return Long
     */
    @SuppressWarnings("unchecked")
	@Override
    public Long getAlertCount() throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        params.put("timeout",
            getConfigurationService()
            .getSystemPropertyValueAsInteger("ivr.acknowledgment.timeout", 60));

        return (Long) _dao.retrieve("getIVRAlertCount", params);
    }

    public void setEmailFrequencyController(EmailFrequencyController emailController) {
        _emailController = emailController;
    }
}
