/*
 * Serves alerts to IVR callers and records the outcome of each call. getNewAlerts, getAlerts and
 * getAvailabilityOfAlerts read alerts through the DAO. saveAlerts and updateAlerts apply caller
 * results one alert at a time through executeNewTransaction, and sendAutoFulfillments drains
 * batches of pending auto fulfillment actions. Alerts that turn out to be checked out or
 * unavailable are passed to removeIVRServicedAlerts, which removes them from the IVR alert table
 * and only logs its own failures. Failures for one alert are gathered into a result or a single
 * aggregate exception rather than stopping the batch, and analyst list problems become warnings
 * instead of errors.
 */
package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAnalystListEntry;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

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
 * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService
 */
public class IVRServiceImpl extends BaseIVRService
{

    /**
     * Template path handed to the email controller when a fulfillment batch hits an exception; see
     * sendEmailNotification.
     */
    private static final String EMAIL_TEMPLATE =
    	"com/ralnoro/finserv/creditfraud/ivr/autofulfillment-failure";

    private static final Log log =
        LogFactory.getLog(IVRServiceImpl.class);
    /**
     * Tag for this server, used only in the debug summary of processed fulfillments so that output
     * from several servers can be told apart.
     */
    private static String serverName;
    static {
        try {
            // Falls back to "Unknown" when the local host name cannot be resolved, so class
            // loading never fails on it.
            serverName = InetAddress.getLocalHost().getHostName();
        } catch(UnknownHostException ex) {
            serverName = "Unknown";
        }
        // The random long and the start time in millis make the tag differ between JVMs on the
        // same host, and between restarts of the same JVM.
        serverName = serverName + "_" + new Random().nextLong() + "_" + System.currentTimeMillis();
    }

    // alert call result settings ----------------------
    private final static String SAVE_PENDING = "SAVE PENDING";
    /**
     * Call result that validateForSave substitutes for SAVE_PENDING when a block is requested but
     * plain SAVE PENDING allows no block codes.
     */
    private final static String SAVE_PENDING_WITH_BLOCK = "SAVE PENDING With BLOCK";
    /**
     * A block value equal to this, after trimming, asks to clear a block, so it is not treated as
     * applying one.
     */
    private final static String CLEAR_BLOCK = "clearBlock";

    // warning messages for analyst list updates ------
    private static final String WARNING_AL_NOT_FOUND =
        "Analyst list is not defined, active, or deployed.";
    /**
     * Format string whose %s receives the upper-cased key column name of the analyst list.
     */
    private static final String WARNING_AL_MISS_KEY_FIELD =
        "Entry misses the key field %s.";
    private static final String WARNING_AL_SERVICE_ERROR =
        "Analyst List Service Exception";
    private static final String WARNING_AL_CONTENT_ERROR =
        "Analyst List Content Exception";

    /**
     * Assigned only through setEmailFrequencyController, so that setter must run before any
     * fulfillment batch reports an exception, or sendEmailNotification has nothing to send
     * through.
     */
    private EmailFrequencyController _emailController;

    public IVRServiceImpl()
    {
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#saveAlerts(java.util.List)
     */
    public IVRAlertsUpdateResult saveAlerts(final List<IVRAction> alertActions)
    {
        // Warnings are keyed by alert ID, and exceptions by the caller's request identity, because
        // a failed action may never have resolved an alert ID.
        IVRAlertsUpdateResult result = new IVRAlertsUpdateResult();
        // Collects only alerts that lost the checkout race, so that they are dropped from the IVR
        // alert table once the whole batch has run.
        List<Long> alertsWorked = new ArrayList<Long>(alertActions.size());
        Object returnObj;
        // Each action is wrapped separately, so a failure on one alert is caught below and the
        // loop moves on to the next action.
        for (final IVRAction ivrAction : alertActions) {
            try {
                // save one alert per transaction
                returnObj = executeNewTransaction(new ServiceWork() {
                    public Object execute() throws Exception {
                        return saveAlert(ivrAction);
                    }
                });
                // get warnings
                if (returnObj != null) {
                    // The alert ID is read after saveAlert runs, so an ID resolved from the entity
                    // identity by validateForSave is the one used as the key here.
                    result.addWarnings(ivrAction.getAlertID(), (List<IVRAlertUpdateWarning>) returnObj);
                }
            } catch (OptimisticLockException o) {
                // An OptimisticLockException here means the checkout found the alert already
                // taken, so it is queued for removal as well as being reported.
                alertsWorked.add(ivrAction.getAlertID());
                result.addException(ivrAction.getRequestIdentity(), new IVRAlertUpdateException(ivrAction
                    .getRequestIdentity(), o));
            } catch (Exception e) {
                result.addException(ivrAction.getRequestIdentity(), new IVRAlertUpdateException(ivrAction
                    .getRequestIdentity(), e));
            }
        }
        // Runs once after the loop; removeIVRServicedAlerts swallows its own errors, so the result
        // is always returned.
        removeIVRServicedAlerts(alertsWorked);
        return result;
    }

    /**
     * Checks out the alert, applies the caller's action to it, then updates analyst lists. Returns
     * the analyst list warnings, or null when there are none.
     */
    private List<IVRAlertUpdateWarning> saveAlert(IVRAction ivrAction) throws ServiceException,
        OptimisticLockException
    {
        // Must come first: it may fill in the alert ID from the entity identity, and the next line
        // reads that ID.
        validateForSave(ivrAction);
        long alertID = ivrAction.getAlertID();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", this._authorizationManager.getUsername());
        params.put("userid", this._authorizationManager.getUserID());
        params.put("alertID", Long.valueOf(alertID));
        params.put("systemNotification", Boolean.valueOf(ivrAction.isSystemNotification()));

        // Check out and get the Alert
        long start = System.currentTimeMillis();
        try {
            // The update is the checkout; when no rows change, another user already holds the
            // alert, and the OptimisticLockException tells saveAlerts to drop it from the IVR
            // table.
            this._dao.update("checkoutAlertForIVR", params);
        } catch (NoRecordsUpdatedException e) {
            // the alert is already checked out
            throw new OptimisticLockException("Alert is no longer available");
        }
        Alert alert = this._alertService.getAlert(alertID);
        log.debug("Checkout and retrieve alert: " + (System.currentTimeMillis() - start));

        // the version is needed for the action
        Action action = ivrAction.getAlertAction();
        // The action carries the version just loaded, so the alert can compare it with its own
        // state when the action is applied.
        action.setAlertVersion(alert.getVersion());
        action.setAnalystTimeZone(DateUtil.GMT_TIMEZONE.getID());
        // setup required action attribute
        action.setServiceMethod("OUT");
        // Outbound service method, GMT time zone and the user's group code are fixed here so
        // callers need not supply them.
        action.setUserGroupCode(this._groupService.getUserGroupCode());
        // sets the flag for performance tuning
        alert.setAutoLoadDemographics(isAutoLoadDemographics());
        // perform the action and set transaction block
        alert.doAction(action, ivrAction.getRiskyTransactionsMap(), ivrAction.getNonRiskyTransactionsMap());
        // save Analyst List Entries
        return saveAnalystListEntries(ivrAction, alert.getTenantOrgNodeId().intValue());
    }

    /**
     * Resolves the alert ID when needed and rejects actions whose call result, transaction types
     * or requested blocks are not allowed for the alert. An alert ID of 0 counts as not given.
     */
    protected void validateForSave(IVRAction ivrAction)
        throws ServiceException
    {
        Long alertID = null;
        if (ivrAction.getAlertID() != 0) {
            alertID = Long.valueOf(ivrAction.getAlertID());
        }
        // Without an ID an entity identity is required; if that identity is not filled, the ID
        // stays 0 and the checks below go on with it.
        if (alertID == null) {
            if (ivrAction.getEntityIdentity() == null) {
                throw new ServiceException("Please provide alert ID or entity.");
            }
            IVRItemIdentity entity = ivrAction.getEntityIdentity();
            // check valid entity identity from IVR input
            if (entity.isFilled()) {
                // get alert ID using entity identity
                alertID = _alertService.getAlertIdByEntity(EntityType.valueOf(entity.getType()), entity.getId(), entity
                    .getMultiOrg());
                if (alertID == null) {
                    throw new ServiceException("Did not find alert for the specified entity.");
                }
                // update alert ID
                ivrAction.setAlertID(alertID.longValue());
            }
        }
        // check call result
        if (StringUtil.isEmptyIgnoreSpace(ivrAction.getCallResult())) {
            throw new ServiceException("Call result is missing");
        }
        // validate transaction types of the risky & non-risky transaction maps
        if (ivrAction.getRiskyTransactionsMap() != null) {
            Map<String, String> transMap = ivrAction.getRiskyTransactionsMap();
            for (String tranType : transMap.keySet()) {
                if (!_alertService.isTransactionTypeSupported(tranType)) {
                    throw new ServiceException("Not valid transaction type: " + tranType);
                }
            }
        }
        if (ivrAction.getNonRiskyTransactionsMap() != null) {
            Map<String, String> transMap = ivrAction.getNonRiskyTransactionsMap();
            for (String tranType : transMap.keySet()) {
                if (!_alertService.isTransactionTypeSupported(tranType)) {
                    throw new ServiceException("Not valid transaction type: " + tranType);
                }
            }
        }
        // check if callResult is valid based on setting
        // check if block code is permitted case by case
        String callResult = ivrAction.getCallResult();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alertId", Long.valueOf(ivrAction.getAlertID()));
        params.put("callResult", callResult);
        // Looks up the call result setting for this alert and call result; a null row covers both
        // an unknown alert and a call result not configured for the queue.
        DataTransferMap<String, Object> map = this._dao.get("getCallResultSetting",
            params, ITypeLiteral.DTMSO.refClass());
        if (map == null) {
            throw new ServiceException(String.format("Either non-existing alert or invalid call result %s. "
                + "Verify existence of the alert and call result, and the call result "
                + "has been configured for the IVR servicing queue.", callResult));
        }

        // Because && binds tighter than ||, this is true when the system block or the transaction
        // block is non-blank and is not clearBlock, that is, when a block is being applied.
        if ((!StringUtil.isEmptyIgnoreSpace(ivrAction.getSystemBlock()))
            && (!IVRServiceImpl.CLEAR_BLOCK.equals(ivrAction.getSystemBlock().trim()))
            || (!StringUtil.isEmptyIgnoreSpace(ivrAction.getTransactionBlock()))
            && (!IVRServiceImpl.CLEAR_BLOCK.equals(ivrAction.getTransactionBlock().trim()))) {

            // Call result for "Save Pending" without blocks is not configured, try pending with block
            if ((IVRServiceImpl.SAVE_PENDING.equals(callResult)) && (map.getIntValue("id") == 3)
                && (map.getIntValue("blockCodeCount") == 0)) {

                // The reused params map still holds the same alertId; only the call result changes
                // for the second lookup.
                params.put("callResult", SAVE_PENDING_WITH_BLOCK);
                DataTransferMap<String, Object> map2 = this._dao.get(
                    "getCallResultSetting", params, ITypeLiteral.DTMSO.refClass());

                if ((map2 == null) || (map2.getIntValue("id") != 4) || (map2.getIntValue("blockCodeCount") <= 0)) {
                    throw new ServiceException(String.format("Invalid result settings. Applying a block "
                        + "is not permitted for call result %s.", callResult));
                }
                // case by case map
                ivrAction.setCallResult(SAVE_PENDING_WITH_BLOCK);

            } else if (map.getIntValue("blockCodeCount") == 0) {
                // Any other call result that allows no block codes cannot carry a block.
                throw new ServiceException(String.format("Invalid result settings. Applying a block "
                    + "is not permitted for call result %s.", callResult));
            }
        }
    }

    /**
     * @param ivrAction
     *            IVR alert event
     * @param tenantMultiOrgId
     *            the tenant for the alert
     * @return a list of warnings, or null if there are none
     */
    private List<IVRAlertUpdateWarning> saveAnalystListEntries(IVRAction ivrAction, long tenantMultiOrgId)
        throws ServiceException
    {
        // Additions are applied before clears, and both append to one shared warnings list.
        List<IVRAnalystListEntry> addEntries = ivrAction.getAddAnalystListEntries();
        List<IVRAnalystListEntry> clearEntries = ivrAction.getClearAnalystListEntries();
        List<IVRAlertUpdateWarning> warnings = new ArrayList<IVRAlertUpdateWarning>();
        if (addEntries != null && !addEntries.isEmpty()) {
            updateAnalystLists(tenantMultiOrgId, addEntries, true, warnings);
        }
        if (clearEntries != null && !clearEntries.isEmpty()) {
            updateAnalystLists(tenantMultiOrgId, clearEntries, false, warnings);
        }
        // Null rather than an empty list, so saveAlerts records warnings only when there are some.
        return (warnings.isEmpty()) ? null : warnings;
    }

    /**
     * For each entry, looks up the named deployed analyst lists for the tenant and adds the
     * entry's fields to each list, or deletes them from it. Problems become warnings and never
     * stop the remaining entries or lists.
     */
    private void updateAnalystLists(final long tmo, List<IVRAnalystListEntry> entries, boolean add,
        List<IVRAlertUpdateWarning> warnings)
    {
        for (IVRAnalystListEntry entry : entries) {
            // get all AL given names
            List<LookupList> alLists = null;
            try {
                alLists = _lookupListService.getDeployedAnalystLists(tmo, entry.getAnalystLists(), null);
                // When none of the named lists is deployed, a warning is added for every requested
                // name and the entry is skipped.
                if (alLists == null || alLists.isEmpty()) {
                    for (String name : entry.getAnalystLists()) {
                        log.warn(String.format("%s: %s.", name, WARNING_AL_NOT_FOUND));
                        // create warning
                        warnings.add(new IVRAlertUpdateWarning(name, (add) ? "ADD" : "CLEAR", WARNING_AL_NOT_FOUND));
                    }
                    continue; // to the next entry
                } else if (alLists.size() != entry.getAnalystLists().size()) {
                    // find missing ALs
                    for (String name : entry.getAnalystLists()) {
                        boolean exist = false;
                        for (LookupList al : alLists) {
                            // Names match case-insensitively. Example: requested ["A","B"] with
                            // only "a" deployed gives one warning for "B", and the entry is
                            // written to list "a".
                            exist |= name.equalsIgnoreCase(al.getName());
                        }
                        if (!exist) {
                            log.warn(String.format("%s: %s.", name, WARNING_AL_NOT_FOUND));
                            // create warning
                            warnings.add(new IVRAlertUpdateWarning(name, (add) ? "ADD" : "CLEAR", WARNING_AL_NOT_FOUND));
                        }
                    }
                }
            } catch (ServiceException e) {
                log.warn(String.format("Retrieve deployed analyst lists: %s", WARNING_AL_SERVICE_ERROR), e);
                // create warning
                warnings.add(new IVRAlertUpdateWarning(entry.getAnalystLists(), (add) ? "ADD" : "CLEAR",
                    WARNING_AL_SERVICE_ERROR + ": " + e.getMessage()));
                continue; // to the next entry
            }
            // build the entry map
            Map<String, Object> entryMap = new HashMap<String, Object>();
            for (IVRAnalystListEntry.Field field : entry.getFields()) {
                // names are case insensitive
                entryMap.put(field.getName().toUpperCase(), field.getValue());
            }
            // update the lists
            for (LookupList al : alLists) {
                // check if entry miss the key
                try {
                    // The key column comes from the implementation class, so each list returned by
                    // the service must be a LookupListImpl.
                    String keyField = ((LookupListImpl) al).getAnalystColumn().getName().toUpperCase();
                    // A key field that is absent or has a null value skips only this list; the
                    // entry's other lists are still updated.
                    if (entryMap.get(keyField) == null) {
                        log.warn(String.format("%s: %s", al.getName(), String.format(WARNING_AL_MISS_KEY_FIELD,
                            keyField)));
                        // create warning
                        warnings.add(new IVRAlertUpdateWarning(al.getName(), (add) ? "ADD" : "CLEAR", String.format(
                            WARNING_AL_MISS_KEY_FIELD, keyField)));
                        continue;
                    }
                    // do update
                    if (add) {
                        this._lookupListService.addLookupListContent(al, entryMap);
                    } else {
                        this._lookupListService.deleteLookupListContent(al, entryMap);
                    }
                } catch (LookupListUpdateContentException e) {
                    // Content and service failures on one list are turned into warnings, so the
                    // remaining lists still get the entry.
                    log.warn(String.format("%s: %s", al.getName(), WARNING_AL_CONTENT_ERROR), e);
                    // create warning
                    warnings.add(new IVRAlertUpdateWarning(al.getName(), (add) ? "ADD" : "CLEAR", WARNING_AL_CONTENT_ERROR
                        + ": " + e.getMessage()));
                } catch (ServiceException e) {
                    log.warn(String.format("%s: %s", al.getName(), WARNING_AL_SERVICE_ERROR), e);
                    warnings.add(new IVRAlertUpdateWarning(al.getName(), (add) ? "ADD" : "CLEAR", WARNING_AL_SERVICE_ERROR
                        + ": " + e.getMessage()));
                }
            }
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getNewAlerts
     */
    public List<IVRAlert> getNewAlerts(NewAlertOptions options)
        throws ServiceException
    {
        // A null options object is replaced with defaults, so the fields read below exist.
        if (options == null) {
            options = new NewAlertOptions();
        }

        // A maxAlerts that is null, zero or negative is treated as 1.
        int maxAlerts = 1;
        if (options.maxAlerts == null || options.maxAlerts.intValue() <= 0) {

            if (log.isInfoEnabled()) {
                log.info("IVR Service getNewAlerts method called with maxAlerts set to null or a value less than 0.");
                log.info("Defaulting value of maxAlerts to 1.");
            }
        } else {

            maxAlerts = options.maxAlerts.intValue();
        }
        List<IVRAlert> newAlertList = new ArrayList<IVRAlert>();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", this._authorizationManager.getUsername());
        params.put("strategyId", options.strategyID);
        params.put("strategyName", options.strategyName);
        params.put("loadDemographics", (isAutoLoadDemographics()) ? "1" : "0");
        params.put("suppressAlertData", ((options.suppressAlertData.booleanValue()) ? "1" : "0"));
        params.put("userid", this._authorizationManager.getUserID());
        params.put("serviceType", "outbound");
        // Acknowledgment timeout from the system property, defaulting to 60 when it is not set.
        params.put("timeout", this.getConfigurationService().getSystemPropertyValueAsInteger(
            "ivr.acknowledgment.timeout", Integer.valueOf(60)));
        params.put("maxAlerts", Integer.valueOf(maxAlerts));

        // Servicing queues are tried in the order the query returns them, starting with the first.
        List<DataTransferMap<String, Object>> queues = (List) this._dao.getAll("getServicingQueueList", params,
            ITypeLiteral.DTMSO.refClass());
        if (ListUtil.isNotEmpty(queues)) {
            Iterator<DataTransferMap<String, Object>> iter = queues.iterator();
            if (iter.hasNext()) {
                params.put("queue", iter.next());
            }
            // The "queue" key doubles as the loop flag: it is removed once every queue has come
            // back empty.
            while (newAlertList.size() < maxAlerts && params.containsKey("queue")) {
                // Asks only for the shortfall. Example: with maxAlerts 5, queue A returning 3
                // alerts and then none, and queue B returning 2, the calls ask for 5 and 2 from A,
                // then 2 from B, giving 5.
                params.put("maxAlerts", Integer.valueOf(maxAlerts - newAlertList.size()));
                List<IVRAlert> alerts = this._dao.getAll("getIVRAlerts", params, IVRAlert.class);
                if (alerts == null || alerts.isEmpty()) {
                    if (iter.hasNext()) {
                        params.put("queue", iter.next());
                    } else {
                        params.remove("queue");
                    }
                } else {
                    // A queue that returned alerts is queried again for the remaining count before
                    // the loop moves to the next queue.
                    newAlertList.addAll(alerts);
                }
            }
        }
        return newAlertList;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getAlerts(java.util.List)
     */
    public List<IVRAlert> getAlerts(List<Long> requestedAlerts)
        throws ServiceException
    {
        // Null or empty input returns an immutable empty list without a query.
        if (requestedAlerts == null || requestedAlerts.size() == 0) {
            return Collections.emptyList();
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", this._authorizationManager.getUsername());
        params.put("userid", this._authorizationManager.getUserID());
        params.put("loadDemographics", (isAutoLoadDemographics()) ? "1" : "0");
        // Unlike getNewAlerts, alert data is always included, and the inbound service type is used
        // for alerts the caller names.
        params.put("suppressAlertData", "0");

        params.put("entries", requestedAlerts);
        params.put("serviceType", "inbound");
        List<IVRAlert> alerts = this._dao.getAll("getIVRAlerts", params, IVRAlert.class);
        return alerts;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#getAvailabilityOfAlerts(java.util.List)
     */
    public List<IVRAlertAvailability> getAvailabilityOfAlerts(List<Long> requestedAlerts)
        throws ServiceException
    {
        // Stays as the immutable empty list when no IDs are given, so the loop below does nothing
        // and no removal happens.
        List<IVRAlertAvailability> alertAvailabilityList = Collections.emptyList();
        if (requestedAlerts != null && requestedAlerts.size() > 0) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("username", this._authorizationManager.getUsername());
            params.put("userid", this._authorizationManager.getUserID());
            params.put("requestedAlerts", requestedAlerts);
            alertAvailabilityList = this._dao.getAll("getAvailabilityOfAlerts", params, IVRAlertAvailability.class);
        }
        List<Long> unavailableAlerts = new ArrayList<Long>();
        for (IVRAlertAvailability alert : alertAvailabilityList) {
            if (!alert.isAvailable()) {
                unavailableAlerts.add(alert.getId());
            }
        }
        // Alerts reported as unavailable are removed from the IVR alert table before the list is
        // returned to the caller.
        removeIVRServicedAlerts(unavailableAlerts);
        return alertAvailabilityList;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#removeIVRServicedAlerts
     */
    public void removeIVRServicedAlerts(final List<Long> alertIDs)
    {
        // Null or empty input does nothing.
        if (ListUtil.isNotEmpty(alertIDs)) {
            try {
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("userid", this._authorizationManager.getUserID());
                params.put("alertIDs", alertIDs);
                // The removal is wrapped in executeNewTransaction, and every failure is caught and
                // logged instead of reaching the caller.
                Integer rows = (Integer) executeNewTransaction(new ServiceWork() {
                    public Object execute() throws Exception {
                        return IVRServiceImpl.this._dao.updateMultiple("removeIVRServicedAlerts", params);
                    }
                });
                // A row count lower than the number of IDs means some alerts were no longer in the
                // table; this is logged at info level only.
                if (!(rows.intValue() == alertIDs.size()) && log.isInfoEnabled()) {
                    log.info("One or more Alert IDs could not be removed from ivr alert table");
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("One or more Alert IDs could not be removed from ivr alert table");
                    log.error(e);
                }
            }
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#updateAlerts(java.util.List)
     */
    public void updateAlerts(final List<IVRAction> alertActions)
        throws IVRAlertsUpdateException
    {
        List<Long> unavailableAlerts = new ArrayList<Long>();
        List<IVRAlertUpdateException> exceptions = new ArrayList<IVRAlertUpdateException>();
        for (final IVRAction ivrAction : alertActions) {
            try {
                // Each action is recorded separately; a failure is collected and the loop
                // continues with the next action.
                executeNewTransaction(new ServiceWork() {
                    public Object execute() throws Exception {
                        updateAlert(ivrAction);
                        return null;
                    }
                });
            } catch (Exception e) {
                exceptions.add(new IVRAlertUpdateException(Long.valueOf(ivrAction.getAlertID()), e));
            }
            // Checked whether or not the insert failed, so an unavailable alert is removed in
            // either case.
            if (!ivrAction.isAlertAvailable()) {
                unavailableAlerts.add(Long.valueOf(ivrAction.getAlertID()));
            }
        }
        // Removal runs before the aggregate exception is thrown, so unavailable alerts are removed
        // even when some updates failed.
        removeIVRServicedAlerts(unavailableAlerts);
        if (!ListUtil.isEmpty(exceptions)) {
            throw new IVRAlertsUpdateException(exceptions);
        }
    }

    private void updateAlert(IVRAction alertAction)
        throws ServiceException
    {
        // The current user is written onto the action itself, because the action object is the
        // parameter of the insert.
        alertAction.setUsername(this._authorizationManager.getUsername());
        alertAction.setUserID(this._authorizationManager.getUserID());
        this._dao.updateAndRetrieve("insertIVRAlertAction", alertAction);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#extendHoldAlert(Long)
     */
    public boolean extendHoldAlert(Long alertID)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", this._authorizationManager.getUserID());
        params.put("alertID", alertID);
        try {
            // True when the hold row was updated; false when no record matched.
            this._dao.update("extendHoldAlert", params);
            return true;
        } catch (NoRecordsUpdatedException e) {
            // the hold could not be extended
            return false;
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#sendAutoFulfillments()
     */
    public List<IVRFulfillment> sendAutoFulfillments()
        throws ServiceException
    {
        // Null strategy, queue and fulfillment type pass no filter for those values to the query.
        return sendAutoFulfillments(null, null, null);
    }

    /**
     * Send auto fulfillment for a strategy.
     * 
     * @param strategyID
     *            the strategy identifier.
     * @param queueID
     *            the queue identifier.
     * @param fulfillmentType
     *            the method to use for sending the auto fulfillment, or null.
     * @return a list describing the results of the processing.
     * @throws ServiceException
     */
    private List<IVRFulfillment> sendAutoFulfillments(Long strategyID,
            Long queueID, String fulfillmentType)
        throws ServiceException
    {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("strategyID", strategyID);
        params.put("queueID", queueID);
        params.put("serviceMethod", fulfillmentType);
        params.put("maxFulfillments", getMaxFulfillments());
        List<IVRFulfillment> ffResults = new ArrayList<IVRFulfillment>();
        boolean continueProcessingFulfillments = true;
        boolean contentionDetected = false;

        while (continueProcessingFulfillments) {
            log.debug("Fetching auto fulfillment alerts");
            List<Action> fulfillments = _dao.getAll("getAutoFulfillmentAlerts",
                    params, Action.class);
            int fulfillmentsProcessed = 0;
            Exception exceptionThrown = null;

            log.debug("Fulfillment count: " + fulfillments.size());
            // Only the last exception of a batch is kept, so at most one email is sent per batch.
            for (final Action fulfillment : fulfillments) {
                try {
                    final Action action =
                        (Action) executeNewTransaction(new ServiceWork() {
                            public Object execute()
                                throws Exception {
                                // The call goes through the "ivrService" bean from the app
                                // registry rather than directly to this instance.
                                IVRService service =
                                    (IVRService) AppRegistryFactory
                                        .getAppRegistry().getBean("ivrService");
                                return (service.sendAutoFulfillment(fulfillment));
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
                    fulfillmentsProcessed++;
                } catch(OptimisticLockException e) {
                    log.debug("Concurrent update detected.  Stopping auto fulfillments.");
                    contentionDetected = true;
                    break;

                } catch(Exception e) {
                    e.printStackTrace();
                    exceptionThrown = e;
                }
            }
            // Stops once a batch processes nothing, so a batch in which every action fails is not
            // fetched again and again. Example: 3 successes out of 10 continue the loop; 0 out of
            // 10 end it.
            continueProcessingFulfillments =
                !contentionDetected && fulfillments.size() > 0
                    && fulfillmentsProcessed > 0;
            log.debug("Fulfillments processed:  "
                + fulfillmentsProcessed
                + " out of "
                + fulfillments.size());
            log.debug("Continue processing fulfillments:  "
                + continueProcessingFulfillments);
            // The notification goes out after the batch and does not stop processing; whether the
            // loop continues depends only on the flag above.
            if (exceptionThrown != null) {
                sendEmailNotification(exceptionThrown);
            }
        }
        log.debug("Auto fulfillment processing completed");
        if (log.isDebugEnabled() && ffResults.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("Fulfillment alerts processed by server\n");
            builder.append("--------------------------------------------------------\n");
            for (IVRFulfillment ff : ffResults) {
                builder.append(serverName).append("\t").append(ff.getActionID()).append("\n");
            }
            builder.append("Processed: " + ffResults.size());
            builder.append("\n--------------------------------------------------------\n");
            log.debug(builder.toString());
        }
        return ffResults;
    }

    private void sendEmailNotification(Exception e) {
        Map<String, Object> templateModel =
            new HashMap<String, Object>();

        //
        // The final exception may or may not contain relevant
        // information about the error condition. Find the root
        // cause exception and use its information to
        // provide notification.
        //
        Throwable cause = e;
        // Walks to the innermost cause, whose message is used in the email.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        //
        // If the cause has no associated message use the class name
        //
        String errorMessage =
            (cause.getMessage() == null) ? cause.getClass().getName() : cause.getMessage();
        // The timestamp pattern comes from the webapp.date.time.format system property and is used
        // with SimpleDateFormat.
        String timestampFormat =
            getConfigurationService().getSystemPropertyValue("webapp.date.time.format");

        templateModel.put("errorMessage",
            errorMessage);
        SimpleDateFormat timestampFormatter =
            new SimpleDateFormat(timestampFormat);
        templateModel.put("timestamp",
            timestampFormatter.format(new Date()));

        // Delivery is handed to the email frequency controller along with the subject, template
        // and model.
        _emailController.sendEmail("Autofulfillment Errors Detected", EMAIL_TEMPLATE,
            templateModel);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#sendAutoFulfillment(Action)
     */
    public Action sendAutoFulfillment(Action action)
        throws ServiceException, OptimisticLockException
    {
        action.setUsername(this._authorizationManager.getUsername());
        action.setActionDateTime(new Date());
        //Set system action, block information to 'no change'.
        action.setSystemBlockAction("NC");
        action.setSystemBlockCode(" ");
        action.setSystemBlockUntil(null);
        action.setTransactionBlockAction("NC");
        action.setTransactionBlockCode(" ");
        action.setTransactionBlockUntil(null);

        // use an empty entity when demographics are not loaded automatically
        if (!isAutoLoadDemographics()) {
            Entity entity = EntityLoaderUtil.getEmptyEntity(
                    action.getAlertType(),
                    action.getEntityID(),
                    action.getParentEntityID(),
                    action.getParentEntityType(),
                    action.getContactID(),
                    action.getContactType(),
                    action);
            action.setEntity(entity);
        }

        // The memo type is set to "T" only when memo text is present.
        if (!StringUtil.isEmpty(action.getMemoText())) {
            action.setMemoType("T");
        }
        ActionWrapper wrappedAction = new ActionWrapper(action);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("wrapper", wrappedAction);
        params.put("action", action);
        // Insert the fulfillment alert action
        log.debug("Alert ID:" + action.getAlertID());
        DataTransferMap<String, Number> result =
            (DataTransferMap) _dao.get("insertFFAlertAction", params,
                ITypeLiteral.DTMSN.refClass());
        if (result == null) {
            // A null row is raised as an OptimisticLockException, which makes sendAutoFulfillments
            // stop the whole run.
            throw new OptimisticLockException("Unable to get retrieve action ID");
        }
        // The version returned by the insert must equal the version the action was fetched with;
        // otherwise an analyst or the system changed the alert, and a ServiceException is raised.
        if (!action.getAlertVersion().equals(result.getInt("alertVersion"))) {
            throw new ServiceException("Alert has been modified by an analyst or the system");
        }
        Long alertActionID = result.getLong("alertActionID");
        log.debug("Alert Action ID: " + alertActionID);
        if (alertActionID == null) {
            throw new ServiceException("Unable to get retrieve action ID");
        }
        // The action ID is set on the action before the message is sent, because the wrapper
        // passed below wraps this same action.
        action.setActionID(alertActionID.longValue());

        try {
            _dao.update("sendFulfillmentMessage", wrappedAction);
        } catch (NoRecordsUpdatedException e) {
            // Zero updated records fails this fulfillment; a partial update is only logged and the
            // action is still returned.
            throw new ServiceException("Unable to insert fulfillment record " +
                "and send auto fulfillment message");
        } catch(PartialUpdateException pue) {
            // partial update is only logged
            log.error(pue);
        }
        return action;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService#canProceedWithAutoFulfillments(java.lang.Long)
     */
    public Boolean canProceedWithAutoFulfillments(Long inactiveThreshold)
        throws ServiceException
    {
        // The threshold is passed both in millis and in seconds, for example 90000 ms becomes
        // 90.0; a null threshold cannot be converted.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("thresholdInMillis", inactiveThreshold);
        param.put("thresholdInSeconds",
                    Double.valueOf(inactiveThreshold.longValue() / 1000.0));
        String value = _dao.get("canProcessAutoFulfillments",
                    param, String.class);
        // Boolean.valueOf is true only for "true" in any letter case, so a null or any other
        // returned value means false.
        return Boolean.valueOf(value);
    }

    /**
     * Counts IVR alerts for the current user, using the same acknowledgment timeout, with default
     * 60, as getNewAlerts.
     */
    public Long getAlertCount()
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", this._authorizationManager.getUsername());
        params.put("userid", this._authorizationManager.getUserID());
        params.put("timeout", this.getConfigurationService().getSystemPropertyValueAsInteger(
                                    "ivr.acknowledgment.timeout", Integer.valueOf(60)));
        return this._dao.get("getIVRAlertCount", params, Long.class);
    }

    public void setEmailFrequencyController(EmailFrequencyController emailController) {
        _emailController = emailController;
    }

}
