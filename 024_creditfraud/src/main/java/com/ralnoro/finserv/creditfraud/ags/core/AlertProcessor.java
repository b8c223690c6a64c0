/*
 * Turns one scored transaction into fraud alerts, one slot per configured alert type. processAlert
 * loads the stored alerts whose type and value match the transaction. For each type it then
 * creates a new alert, re-opens a closed one, or updates an open one from the fired rule, the
 * score, the amounts and the queue's wake criteria. The per-type work runs through instance fields
 * (_alert, _alertType, _alertValue, _rfd, _alertActionType, _alertStatus) that _processEntityAlert
 * sets before calling its helpers, so the helpers depend on that call order. A failed write gets
 * one re-read and retry, duplicate matching alerts get one reload before a ServiceException, and
 * the result is stored on the TransactionProcData passed in.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.metadata.AlertType;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Implements Constants, so its constants are in scope without qualification; every decision below
 * is driven by the transaction map, the rule-fired data per alert type and the rows returned by
 * AlertService.
 */
public class AlertProcessor implements Constants {
    protected static final Logger log =
            LogManager.getLogger(AlertProcessor.class, LogManager.LogComponent.MESSAGEPROC);
    public static final DateFormat DATE_FORMATTER =
            new SimpleDateFormat("MM/dd/yyyy");  // simpledate format not thread safe
    /**
     * Renders only the time of day; used with DATE_FORMATTER to print the transaction date and
     * time when a write fails again during reprocessing.
     */
    public static final DateFormat TIME_FORMATTER =
            new SimpleDateFormat("HH:mm:ss");
    String _processorName;
    /**
     * Receives timing marks at each stage (check alert, process alert, GMT lookup, prep, write)
     * for the transaction being handled.
     */
    MessageStats _agsPerf;
    // Data elements from current transaction
    protected Map<String, Object> _transaction;
    /**
     * Set only by createNew; read from cmx_gmt_offset or looked up, then written back into the
     * transaction so the next alert type in the same transaction reuses it.
     */
    protected Double _gmtOffset;    // GMT offset for the customer, cached in the transaction
    // Alert of interest description
    protected Alert _alert;
    /**
     * _alertType, _alertValue and _alert describe the alert type currently handled in
     * processAlert's loop; the helpers read these fields instead of taking parameters.
     */
    protected AlertType _alertType;
    protected String _alertValue;
    protected RuleFiredData _rfd;   // Rule fired data for alert of interest

    /**
     * Reset to empty for each alert; processBBW and processOtherCriteria only set it while it is
     * still empty, so an earlier reason wins, and processActiveOrCheckout writes nothing when it
     * stays empty.
     */
    protected String _alertActionType = "";
    /**
     * Trimmed alert_status of the existing alert, or empty when the status is null; compared
     * against CLOSED, ACTIVE and CHECKOUT.
     */
    protected String _alertStatus;
    protected String _custNum;
    /**
     * Truncated from the Float smh_multi_org_id; copied into new or re-opened alerts by
     * populateNewOrClosed.
     */
    protected Integer _multiOrgId;
    /**
     * Kept for error logging; getTransactionTimestamp reads the same keys again from the
     * transaction.
     */
    protected Date _rqoTranDate;
    protected Date _rqoTranTime;
    /**
     * True once the current alert has been re-read after a failed write; a second failure while it
     * is set is rethrown instead of retried.
     */
    protected boolean _alertReprocessing;
    /**
     * Set by processAlert before loading alerts and cleared on the first duplicate, so
     * _getCustomerAlerts retries at most once per transaction.
     */
    private boolean _retryGetAlerts;

    /**
     * Rule-fired data of the current transaction keyed by alert type code; a missing entry means
     * no rule fired for that type.
     */
    protected Map<String, RuleFiredData> _rfdMap;
    protected Map<String, RuleFiredData> _sasrfd;   // SAS rule and result data
    /**
     * Alert types in metadata order; processAlert visits them in this order and the output list
     * follows it.
     */
    protected List<AlertType> _alertTypes;
    /**
     * Alert type code to AlertType; getAlertTypeValues reads field names from it and
     * _getCustomerAlerts maps a row's type code back to its AlertType key.
     */
    protected Map<String, AlertType> _alertTypeFieldMap;
    String _custFieldName;
    protected AlertService _alertService;

    /**
     * Formats numeric field values with no decimals using DecimalFormat's default half-even
     * rounding, e.g. 4111.0 becomes "4111" and 12.5 becomes "12".
     */
    private static final DecimalFormat WHOLE_NUMBER_FORMATTER = new DecimalFormat("0");

    /**
     * Loads the alert types once from the metadata service and throws ServiceException when the
     * list is null or empty, so a constructed instance always has types to loop over.
     */
    public AlertProcessor(final MessageStats messageStats, final String procName)
            throws ServiceException {
        log.info("Creating alert handler for message processor: " + procName);
        _agsPerf = messageStats;
        _processorName = procName;
        MetadataService metadataService = ServiceFactory.getInstance().getMetadataService();
        this._alertTypes = metadataService.getAlertTypes();
        if (this._alertTypes == null || this._alertTypes.size() == 0) {
            throw new ServiceException("Alerts cannot be processed because no alert types were found.");
        }
        this._alertTypeFieldMap = new HashMap<String, AlertType>();
        // Keyed by type code; if two types share a code, the later one replaces the earlier in the
        // map, though both stay in _alertTypes.
        for (AlertType type : this._alertTypes) {
            this._alertTypeFieldMap.put(type.getType(), type);
        }
        this._alertService = ServiceFactory.getInstance().getAlertService();
    }

    /**
     * Leaves every field unset; the alert types, type map, service and stats must be supplied
     * before processAlert can run.
     */
    protected AlertProcessor() {
    }


    /**
     * Caches the customer number, transaction date and time and org id for the current
     * transaction; it runs before the per-type loop because createNew, populateNewOrClosed and the
     * error logs read these fields.
     */
    protected void processCommonVariables(final Map<String, Object> transaction) {
        this._transaction = transaction;
        this._custNum = (String) this._transaction.get("xqo_cust_num");
        this._rqoTranDate = (Date) this._transaction.get("rqo_tran_date");
        this._rqoTranTime = (Date) this._transaction.get("rqo_tran_time");
        Float temp = ((Float) this._transaction.get("smh_multi_org_id"));
        // The org id arrives as a Float and is truncated, e.g. 12.0f becomes 12; a missing value
        // stays null.
        this._multiOrgId = (temp != null ? new Integer(temp.intValue()) : null);
    }


    /**
     * Stores the rule-fired map for the loop; processAlert looks up each type's RuleFiredData in
     * it by type code.
     */
    private void processRuleResults(final Map<String, RuleFiredData> rfdMap) {
        this._rfdMap = rfdMap;
    }


    /**
     * Get the values in the message of all alert types loaded, keyed by alert type.
     *
     * @param transaction message transaction
     * @return Map of all alert types and their alert value in the transaction.
     */
    protected Map<String, String> getAlertTypeValues(final Map<String, Object> transaction) {
        // Holds only the types whose field is present and non-blank, so _getCustomerAlerts asks
        // the service for just those type and value pairs.
        Map<String, String> alertTypeValuesInTran = new HashMap<String, String>();

        for (String alertType : this._alertTypeFieldMap.keySet()) {
            String fieldName = _alertTypeFieldMap.get(alertType).getFieldName();
            Object valueInTran = transaction.get(fieldName);
            // Null fields are skipped and blank strings are skipped below; non-string values such
            // as a Double 5500.0 are formatted as "5500" by WHOLE_NUMBER_FORMATTER.
            if (valueInTran == null) {
                continue;
            } else if (valueInTran instanceof String) {
                if (!StringUtil.isEmptyIgnoreSpace((String) valueInTran)) {
                    // Both key and value are trimmed; _getCustomerAlerts trims the stored rows the
                    // same way, so " 123 " in the transaction matches "123" in a row.
                    alertTypeValuesInTran.put(alertType.trim(), ((String) valueInTran).trim());
                }
            } else {
                // In case the message is not coming in as a string.
                alertTypeValuesInTran.put(alertType.trim(), WHOLE_NUMBER_FORMATTER.format(valueInTran));
            }
        }
        return alertTypeValuesInTran;
    }


    /**
     * Get entity alerts
     *
     * @return Entity data objects
     * @throws com.ralnoro.finserv.common.service.ServiceException
     *                             Issue with finding or processing entity objects for transaction
     * @throws com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException
     *                             Error getting alerts for the transaction
     */
    private Map<AlertType, Alert> _getCustomerAlerts()
            throws ServiceException, DataAccessRuntimeException {
        // Find all relevant alerts in SOR
        // Get all alert IDs that are in the transaction
        Map<String, String> alertTypeValuesInTran = getAlertTypeValues(this._transaction);
        List<Map<String, Object>> custAlerts = null;

        // Any failure of the lookup, checked or unchecked, is logged and rethrown as
        // DataAccessRuntimeException carrying the customer number.
        try {
            custAlerts = this._alertService.getAlertForType(alertTypeValuesInTran);
        } catch (Exception e) {
            log.error("Error getting entity alerts", e);
            throw new DataAccessRuntimeException("Error getting customer alerts for " + this._custNum, e);
        }

        Map<AlertType, Alert> alerts = new HashMap<AlertType, Alert>();
        if (custAlerts != null) {
            for (Map<String, Object> alertData : custAlerts) {
                // Trim values to match the trimmed values taken from the transaction
                String alertType = ((String) alertData.get("alert_type")).trim();
                String alertValue = ((String) alertData.get("alert_value")).trim();

                // Only keep alerts whose value matches the value in the transaction for the same alert type
                if (alertValue.equals(alertTypeValuesInTran.get(alertType))) {
                    // Rows of a type absent from the transaction give a null lookup and are
                    // dropped by the equals above, so only exact type and value matches are kept.
                    Alert alert = new Alert();
                    alert.alertType = _alertTypeFieldMap.get(alertType);
                    alert.alertValue = alertValue;
                    alert.data = alertData;
                    // Keyed by the AlertType instance taken from _alertTypeFieldMap; when the
                    // constructor built that map, processAlert finds the alert with the matching
                    // instance from _alertTypes.
                    Alert existing = alerts.get(alert.alertType);
                    if (existing != null) {
                        String errorMessage = "Multiple alerts found for alert type " + alertType +
                                " value " + hideAlertValue(alertValue);
                        log.error(errorMessage);
                        log.error(alerts);
                        // On a second row for the same type, the whole lookup is repeated once;
                        // the flag is cleared first so the recursion cannot repeat, and a
                        // duplicate on the retry raises ServiceException.
                        if (_retryGetAlerts) {
                            _retryGetAlerts = false;
                            log.info("Retry get alerts for transaction entities.");
                            return _getCustomerAlerts();
                        } else {
                            throw new ServiceException(errorMessage);
                        }
                    } else {
                        alerts.put(alert.alertType, alert);
                    }
                }
            }
        }
        return alerts;
    }


    /**
     * Masks all but the last four characters of the trimmed value for logging, e.g. "987654321"
     * becomes "XXXXX4321"; values of four characters or fewer come back unmasked and null comes
     * back as null.
     */
    private String hideAlertValue(final String alertValue) {
        if (alertValue == null) {
            return alertValue;
        }
        String aValue = alertValue.trim();
        if (aValue.length() <= 4) {
            return aValue;
        }
        StringBuffer hiddenValue = new StringBuffer();
        int index;
        // The first loop writes one X for each character before the last four; the second
        // continues from that index to copy the tail.
        for (index = 0; index < aValue.length() - 4; index++) {
            hiddenValue.append("X");
        }
        for (; index < aValue.length(); index++) {
            hiddenValue.append(aValue.charAt(index));
        }
        return hiddenValue.toString();
    }

    /**
     * Requires tpd.transaction and tpd.alertRfdMap; it caches them, loads matching alerts, runs
     * _processEntityAlert for every configured type, and replaces tpd.alerts with the collected
     * alerts.
     */
    protected void processAlert(final TransactionProcData tpd)
            throws ServiceException, DataAccessRuntimeException {
        List<Alert> alerts = new ArrayList<Alert>();
        // Save common data needed
        this.processCommonVariables(tpd.transaction);
        this.processRuleResults(tpd.alertRfdMap);

        // Process the alerts in the transaction
        this._retryGetAlerts = true;
        // Uses the retry flag set just above; an exception from this load aborts the whole
        // transaction before any alert type is processed.
        Map<AlertType, Alert> customerAlerts = this._getCustomerAlerts();

        this._agsPerf.setCheckAlertDone(this._transaction);
        // Process entity behavior alerts
        for (AlertType type : this._alertTypes) {
            // Each pass resets _alertReprocessing, so every type gets its own single retry, and
            // sets _alertType and _alertValue for the helpers.
            Alert alert;
            Alert existing = customerAlerts.get(type);
            // Null when no rule fired for this type; _processEntityAlert then only updates an
            // existing alert and never creates one.
            RuleFiredData rfd = this._rfdMap.get(type.getType());
            this._alertReprocessing = false;
            this._alertType = type;
            // A missing field casts without error and leaves _alertValue null, which prevents
            // creation; a non-string field reaches the catch, where a Double is formatted as a
            // whole number (7.0 becomes "7") and anything else uses toString.
            try {
                this._alertValue = (String) this._transaction.get(type.getFieldName());
            } catch (ClassCastException cce) {
                // The field may hold a non-string value such as a Double
                Object obj = this._transaction.get(type.getFieldName());
                if (obj instanceof Double) {
                    this._alertValue = WHOLE_NUMBER_FORMATTER.format((Double) obj);
                } else {
                    this._alertValue = obj.toString();
                }
            }

            alert = this._processEntityAlert(existing, rfd);
            // The processing result is null only when no alert existed and none was created; types
            // with neither an alert nor a fired rule add nothing to the list.
            alert = (alert != null ? alert : existing);   // Fall back to the existing alert
            if (alert != null) {
                // Attaches this type's rule data, which may be null, to the alert being returned.
                alert.rfd = rfd;
                alerts.add(alert);
            }
        }
        this._agsPerf.setProcAlertDone(this._transaction);
        // Holds one entry per alert type that ended with an alert, in _alertTypes order.
        tpd.alerts = alerts;
    }


    /**
     * Process alert for  entity alert.  Create new alert for entity if an alert does not already exist
     * for it and a rule fired for it.
     *
     * @param alert Existing alert to be updated.  May be null if an existing alert was not found
     * @param rfd   Values to be used in processing alert
     * @return Alert associated with entity of interest.
     * @throws com.ralnoro.finserv.common.service.ServiceException
     *                             Issue with database processing
     * @throws DataAccessRuntimeException
     *                             Error creating or updating the alert after reprocessing
     */
    private Alert _processEntityAlert(final Alert alert, final RuleFiredData rfd)
            throws ServiceException, DataAccessRuntimeException {
        // Resets the per-alert state and stores the inputs in fields, because processClosed,
        // createNew and the other helpers read and write these fields instead of taking arguments;
        // reprocessAlert re-enters here with a re-read alert.
        this._alertActionType = "";
        this._alertStatus = "";
        this._alert = alert;
        this._rfd = rfd;

        if (log.isDebugEnabled()) {
            log.debug("Processing alert for  entity " +
                    (this._alert != null ? this._alert : (hideAlertValue(this._alertValue) + " type: " + this._alertType)));
        }

        try {
            // For an existing alert, a CLOSED one is re-opened only when a rule fired; any other
            // status, or CLOSED with no rule, goes to processActiveOrCheckout, which changes
            // nothing for statuses other than ACTIVE or CHECKOUT.
            if (this._alert != null) {
                this._alertStatus = (String) this._alert.data.get("alert_status");
                this._alertStatus = (this._alertStatus != null ? this._alertStatus.trim() : "");
                if ("CLOSED".equals(this._alertStatus) && this._rfd != null) {
                    this.processClosed();
                    // _createAlertInd on the rule data records that this transaction created or
                    // re-opened the alert; it is cleared when an existing open alert was only
                    // updated.
                    this._rfd._createAlertInd = true;
                }
                else {
                    this.processActiveOrCheckout();
                    if (this._rfd != null) {
                        this._rfd._createAlertInd = false;
                    }
                }
            }
            // If the entity is associated with a rule that fired and no alert exists for the entity,
            // then create one
            else if (this._rfd != null && !StringUtil.isEmptyIgnoreSpace(this._alertValue)) {
                // Creation needs both a fired rule and a non-blank value in the type's field.
                this.createNew();
                this._rfd._createAlertInd = true;
            }
        } catch (DataAccessRuntimeException e) {
            // On the first failure the masked value is logged and the alert is retried through
            // reprocessAlert; a DataAccessRuntimeException raised during that retry lands in the
            // else branch and is rethrown after logging the transaction date and time.
            if (!this._alertReprocessing) {
                Object alertId = (this._alert != null ? this._alert.data.get("alert_id") : "");
                String alertStr = (alertId != null ? " Alert Id: " + alertId : "");
                log.warn(this._processorName + ": " + e.getMessage() + alertStr +
                        " type: " + this._alertType + " value: " + hideAlertValue(this._alertValue));

                return this.reprocessAlert();
            } else {
                log.error("DAE- Unexpected exception creating/updating alert: " + e.getMessage());
                Object alertId = (this._alert != null ? this._alert.data.get("alert_id") : null);
                log.error(" Alert Id: " + alertId + " type: " + this._alertType + " value: " +
                        hideAlertValue(this._alertValue) + " Transaction: " +
                        DATE_FORMATTER.format(this._rqoTranDate) + " " + TIME_FORMATTER.format(this._rqoTranTime));
                log.error(this._alert);
                throw e;
            }
        } catch (NoRecordsUpdatedException e) {
            // Applies the same single-retry rule to an update that matched no row: retried once,
            // rethrown if it happens again during the retry.
            Object alertId = (this._alert != null ? this._alert.data.get("alert_id") : "");
            String alertStr = (alertId != null ? " Alert Id: " + alertId : "");
            if (this._alertReprocessing) {
                throw e;
            }
            return this.reprocessAlert();
        }
        // Returns the alert as the helpers left it: the new alert after createNew, the same object
        // updated otherwise, or null when none existed and none was created.
        return this._alert;
    }


    /*
      * This method is called when we have trouble updating or adding the row
      */
    private Alert reprocessAlert()
            throws ServiceException {
        // Marks the retry before anything else, so any failure inside the nested
        // _processEntityAlert is rethrown rather than retried again.
        this._alertReprocessing = true;
        String alertValue = (this._alertValue != null ? this._alertValue.trim() : null);

        try {
            // Waits 20 ms before re-reading; an interruption or any other exception from the sleep
            // is ignored.
            Thread.sleep(20);
        } catch (Exception te) { //ignore
        }
        List<Map<String, Object>> alertData = null;
        try {
            // Re-reads just this type and trimmed value; more than one row raises
            // ServiceException, exactly one row becomes the alert, and no row leaves it null so
            // the nested call creates one when a rule fired and the value is non-blank.
            alertData = this._alertService.getAlertForType(this._alertType.getType(), alertValue);
        } catch (Exception e) {
            throw new DataAccessRuntimeException("Error getting customer alerts for " + this._custNum, e);
        }

        if (alertData != null && alertData.size() > 1) {
            throw new ServiceException("Multiple alerts found in SOR for alert type " +
                    this._alertType.getType() + " value " + hideAlertValue(alertValue));
        }
        Alert alert = null;
        if (alertData != null && alertData.size() == 1) {
            alert = new Alert();
            alert.alertType = this._alertType;
            alert.alertValue = alertValue;
            alert.data = alertData.get(0);
        }
        // The nested call sees _alertReprocessing set, so this recursion goes at most one level
        // deep.
        return this._processEntityAlert(alert, this._rfd);
    }


    /**
     * Re-opens a closed alert for a fired rule: bumps the version (3 becomes 4, a missing version
     * becomes 1), clears the pause fields, fills the shared fields and writes with updateAlert.
     */
    private void processClosed()
            throws ServiceException {
        if (this._rfd == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Re-init closed alert for alert type " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }
        this._alertActionType = "INITCLOSED";
        Number alertVersionNbr = (Number) this._alert.data.get("alert_version_nbr");
        int newAlertVersionNbr = (alertVersionNbr != null ? alertVersionNbr.intValue() + 1 : 1);
        this._alert.data.put("alert_version_nbr", newAlertVersionNbr);
        this._alert.data.put("action_type", this._alertActionType);
        this._alert.data.put("pause_timestamp", null);
        this._alert.data.put("pause_elapsed_time", null);
        this.populateNewOrClosed();
        this._agsPerf.setAlertPrepDone();
        // The map returned by updateAlert replaces the alert's in-memory data.
        this._alert.data = this._alertService.updateAlert(this._alert.data);
        // false marks an update rather than a create in the stats; createNew passes true.
        this._agsPerf.setWriteAlertDone(false);
    }


    /**
     * Builds a new ACTIVE alert at version 0 for the current type and value and inserts it with
     * createAlert; it replaces _alert, so _processEntityAlert returns it.
     */
    private void createNew()
            throws ServiceException {
        if (this._rfd == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Creating alert for alert type " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }
        this._alert = new Alert();
        this._alert.data = new HashMap<String, Object>();
        this._alert.alertType = this._alertType;
        this._alert.alertValue = this._alertValue;
        this._alert.createAlertInd = true;

        if (log.isDebugEnabled()) {
            log.debug(" Create alert processing for alert type: " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }

        // Get GMT offset from the transaction, falling back to the database and caching it in the transaction
        this._gmtOffset = (Double) this._transaction.get("cmx_gmt_offset");
        // The offset lookup happens at most once per transaction: the result, or 0.0 when the
        // service has none, is cached under cmx_gmt_offset so later alert types skip it, and the
        // stats marks bracket only the lookup.
        if (this._gmtOffset == null) {
            this._agsPerf.setPrepGmtDone(this._transaction);
            this._gmtOffset = this._alertService.getGmtOffset(this._custNum);
            this._agsPerf.setLookupGmtDone(this._transaction);
            if (this._gmtOffset == null) {
                this._gmtOffset = new Double(0.0);
            }
            this._transaction.put("cmx_gmt_offset", this._gmtOffset);
        }
        this._alert.data.put("gmt_offset", this._gmtOffset);
        this._alert.data.put("alert_type", this._alertType.getType());
        this._alert.data.put("alert_value", this._alertValue);
        this._alert.data.put("alert_version_nbr", new Integer(0));
        this._alert.data.put("aqo_acct_num", this._transaction.get("aqo_acct_num"));
        this._alert.data.put("xqo_cust_num", this._custNum);
        this._alert.data.put("alert_status", "ACTIVE");
        this._alertActionType = "ALERTINIT";
        this._alert.data.put("action_type", this._alertActionType);
        this._alert.data.put("lstupdt_nbr", new Integer(0));
        this._alert.data.put("logical_del_ind", "0");
        // Runs after the create-only fields, so the fields shared with re-opened alerts (status,
        // queue and rule ids, scores, amounts, timestamps) are set by one routine.
        this.populateNewOrClosed();
        this._agsPerf.setAlertPrepDone();
        this._alertService.createAlert(this._alert.data);
        this._agsPerf.setWriteAlertDone(true);
    }


    /**
     * Merges the day of rqo_tran_date with the hour, minute and second of rqo_tran_time; a date at
     * midnight and a time of 14:30:05 give that day at 14:30:05 GMT, with milliseconds kept from
     * the date. Returns null when the date is missing, even if a time is present.
     */
    private Date getTransactionTimestamp() {
        // Combine rqo_tran_date and rqo_tran_time into a single java.util.Date
        Date rqoTranDate = (Date) this._transaction.get("rqo_tran_date");
        Date rqoTranTime = (Date) this._transaction.get("rqo_tran_time");

        if (rqoTranDate == null && rqoTranTime == null) {
            return (null);  // Neither date nor time present
        }

        Date date = null;
        // Both calendars use the same zone, so the hour read from the time value lines up with the
        // hour set on the date value.
        Calendar dateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT:00"));
        Calendar timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT:00"));

        if (rqoTranDate != null) {  // We have a transaction date first
            dateCalendar.setTime(rqoTranDate);

            if (rqoTranTime != null) { // We have time too
                timeCalendar.setTime(rqoTranTime);
                // ...and set the time subsection to dateCalendar
                dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
                dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                dateCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
            }

            date = dateCalendar.getTime();  // Get the java.util.date from the calendar.

        }

        return (date);

    }

    /**
     * Requires _alert and _rfd to be set; both callers return early when _rfd is null. Writes the
     * rule's queue, base rule and version, resets the result and pend reason, and seeds the
     * current, high-water and initial scores and reason codes from the same values, so all three
     * start equal.
     */
    private void populateNewOrClosed() {
        this._alert.data.put("result_id", null);
        this._alert.data.put("alert_status", "ACTIVE");
        this._alert.data.put("queue_id", this._rfd._queueId);
        this._alert.data.put("base_rule_id", this._rfd._baseRuleId);
        this._alert.data.put("rule_version_nbr", this._rfd._ruleVersion);
        this._alert.data.put("alert_origin", "ONDEMAND");
        this._alert.data.put("alert_service_cnt", new Integer(0));
        this._alert.data.put("multi_org_id", this._multiOrgId);
        this._alert.data.put("pend_reason_code", null);
        this._alert.data.put("create_user", "DEFVAL");
        this._alert.data.put("lstupdt_user", "DEFVAL");

        // The same timestamp, possibly null, is used as both the first and the last transaction
        // time.
        Date date = getTransactionTimestamp();

        this._alert.data.put("lst_transaction_timestamp", date);
        this._alert.data.put("init_transaction_timestamp", date);
        Double issuerAmt = getIssuerAmount(this._transaction);
        Double modAmt = getModAmt(this._transaction);
        // Scores and reason codes arrive as Floats and are truncated, e.g. 812.7f stores 812; a
        // missing value stores null in all three columns.
        Float temp = (Float) this._transaction.get("rrr_score_1");
        this._alert.data.put("fraud_score", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("hwm_fraud_score", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("init_fraud_score", (temp != null ? new Integer(temp.intValue()) : null));
        temp = (Float) this._transaction.get("rrr_risk_reason1_1");
        this._alert.data.put("fraud_score_reason_code_1", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("hwm_fraud_score_reason_code_1", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("init_fraud_score_reason_code_1", (temp != null ? new Integer(temp.intValue()) : null));
        temp = (Float) this._transaction.get("rrr_risk_reason2_1");
        this._alert.data.put("fraud_score_reason_code_2", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("hwm_fraud_score_reason_code_2", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("init_fraud_score_reason_code_2", (temp != null ? new Integer(temp.intValue()) : null));
        temp = (Float) this._transaction.get("rrr_risk_reason3_1");
        this._alert.data.put("fraud_score_reason_code_3", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("hwm_fraud_score_reason_code_3", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("init_fraud_score_reason_code_3", (temp != null ? new Integer(temp.intValue()) : null));
        this._alert.data.put("init_transaction_amt", issuerAmt);
        this._alert.data.put("lst_transaction_amt", issuerAmt);
        this._alert.data.put("init_transaction_mod_amt", modAmt);
        this._alert.data.put("lst_transaction_mod_amt", modAmt);
    }


    /**
     * Returns the first non-null client amount in the fixed order tca, tcp, tck, tcw, tsh, tbt,
     * tae; failing those, it adds the tdp cash amount to the tdp amount (100.0 plus 25.0 gives
     * 125.0), or returns the cash amount alone, or null when neither is present.
     */
    protected static Double getIssuerAmount(final Map<String, Object> transaction) {
        Double issuerAmt = null;
        // Use the first client amount present
        if ((issuerAmt = (Double) transaction.get("tca_client_amt")) != null) {
            return issuerAmt;
        } else if ((issuerAmt = (Double) transaction.get("tcp_client_amt")) != null) {
            return issuerAmt;
        } else if ((issuerAmt = (Double) transaction.get("tck_client_amt")) != null) {
            return issuerAmt;
        } else if ((issuerAmt = (Double) transaction.get("tcw_client_amt")) != null) {
            return issuerAmt;
        } else if ((issuerAmt = (Double) transaction.get("tsh_client_amt")) != null) {
            return issuerAmt;
        } else if ((issuerAmt = (Double) transaction.get("tbt_client_amt")) != null) {
            return issuerAmt;
        } else if ((issuerAmt = (Double) transaction.get("tae_client_amt")) != null) {
            return issuerAmt;
        } else {
            Double checkAmt = (Double) transaction.get("tdp_client_amt");
            Double cashAmt = (Double) transaction.get("tdp_client_cash_amt");

            if (checkAmt != null) {
                // Cash counts as 0.0 when absent, so a lone tdp amount is returned unchanged.
                issuerAmt = checkAmt + (cashAmt != null ? cashAmt.doubleValue() : 0.0d);
            } else {
                issuerAmt = cashAmt;
            }
            return issuerAmt;
        }
    }


    /**
     * Applies getIssuerAmount's precedence and tdp sum to the mod amount fields; its result fills
     * the mod amount columns paired with the client amounts.
     */
    static Double getModAmt(final Map<String, Object> transaction) {
        Double modAmt = null;
        // Use the first mod amount present
        if ((modAmt = (Double) transaction.get("tca_mod_amt")) != null) {
            return modAmt;
        } else if ((modAmt = (Double) transaction.get("tcp_mod_amt")) != null) {
            return modAmt;
        } else if ((modAmt = (Double) transaction.get("tck_mod_amt")) != null) {
            return modAmt;
        } else if ((modAmt = (Double) transaction.get("tcw_mod_amt")) != null) {
            return modAmt;
        } else if ((modAmt = (Double) transaction.get("tsh_mod_amt")) != null) {
            return modAmt;
        } else if ((modAmt = (Double) transaction.get("tbt_mod_amt")) != null) {
            return modAmt;
        } else if ((modAmt = (Double) transaction.get("tae_mod_amt")) != null) {
            return modAmt;
        } else {
            Double checkAmt = (Double) transaction.get("tdp_mod_amt");
            Double cashAmt = (Double) transaction.get("tdp_mod_cash_amt");

            if (checkAmt != null) {
                modAmt = checkAmt + (cashAmt != null ? cashAmt.doubleValue() : 0.0d);
            } else {
                modAmt = cashAmt;
            }
            return modAmt;
        }
    }


    /**
     * For ACTIVE or CHECKOUT alerts, it checks for a queue move, then the wake criteria only when
     * no move happened and the alert is not serviceable, then score and amount changes. A
     * non-empty action then triggers a write: an update for ACTIVE, or an action record for
     * CHECKOUT.
     */
    private void processActiveOrCheckout()
            throws ServiceException {
        if (log.isDebugEnabled()) {
            log.debug("Process  active/checkout alert for alert type " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }
        if ("ACTIVE".equalsIgnoreCase(this._alertStatus) || "CHECKOUT".equalsIgnoreCase(this._alertStatus)) {
            this.processQueueMove();
            if (StringUtil.isEmptyIgnoreSpace(this._alertActionType) && !this.isAlertServiceable(this._alert.data)) {
                this.processBBW();
            }
            this.processOtherCriteria();
        }
        // An empty action skips the write, although processOtherCriteria may already have changed
        // lst_transaction_timestamp in the in-memory data.
        if (!StringUtil.isEmpty(this._alertActionType)) {
            this._agsPerf.setAlertPrepDone();
            this._alert.data.put("action_type", this._alertActionType);
            if ("ACTIVE".equalsIgnoreCase(this._alertStatus)) {
                this._alertService.updateAlert(this._alert.data);
            } else {
                // A checked-out alert gets an action record through createAlertAction, with the
                // action type overwritten to CHECKEDOUT, instead of an update of the alert row.
                this._alertActionType = "CHECKEDOUT";
                this._alert.data.put("action_type", this._alertActionType);
                this._alertService.createAlertAction(this._alert.data);
            }
            this._agsPerf.setWriteAlertDone(false);
        }
    }


    /**
     * Moves the alert to the rule's queue when a rule fired, the current result is not 6 or 7, the
     * current queue's sticky indicator is "0" and the rule's queue priority is numerically lower
     * than the queue's; e.g. rule priority 2 against queue priority 5 moves it.
     */
    private void processQueueMove() {
        if (this._rfd == null) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Process alert queue move for alert type " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }

        boolean updateQueue = false;
        String actionType = "";
        Integer resultIdInt = (Integer) this._alert.data.get("result_id");
        // A missing result_id becomes -1, which passes the test against 6 and 7.
        int resultId = (resultIdInt != null ? resultIdInt.intValue() : -1);
        this._alert.data.put("result_id", resultIdInt);
        Long queueId = (Long) this._alert.data.get("queue_id");

        // Get Queue/CallResult data for queue to determine if the queue is sticky and if it passes the priority test
        if (resultId != 6 && resultId != 7) {
            // Reads the current queue by the alert's queue_id; a null row means no move.
            Map queue = this._alertService.getQueue(queueId);

            if (queue != null) {
                String queueStickyInd = (String) queue.get("queue_sticky_ind");
                Integer queuePriority = (Integer) queue.get("queue_priority");
                if ("0".equals(queueStickyInd) && this._rfd._queuePriority != null &&
                        this._rfd._queuePriority < queuePriority.intValue()) {
                    this._alertActionType = "UPDTALERT Q-UP";
                    this._alert.data.put("action_type", actionType);
                    queueId = this._rfd._queueId;
                    updateQueue = true;
                }
            }
            // On a move, the rule's queue, base rule and version replace the alert's, result_id is
            // cleared, and strategy_id is copied from the queue row read above.
            if (updateQueue) {
                this._alert.data.put("queue_id", queueId);
                this._alert.data.put("strategy_id", queue.get("strategy_id"));
                this._alert.data.put("result_id", null);
                this._alert.data.put("lstupdt_user", "DEFVAL");
                this._alert.data.put("base_rule_id", this._rfd._baseRuleId);
                this._alert.data.put("rule_version_nbr", this._rfd._ruleVersion);
            }
        }
    }

    /**
     * Checks the wake criteria of the alert's queue and result in a fixed order (score increase,
     * score, amount, merchant country, merchant category, preliminary decision, POS) and stops at
     * the first match, which sets UPDTALERT RESURFACE. Nothing is checked when the result is 7 or
     * the transaction score is missing or not above 0.
     */
    private void processBBW() {
        if (log.isDebugEnabled()) {
            log.debug("Process  alert BBW for alert type " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }

        boolean updateResurface = false;
        Integer resultIdInt = (Integer) this._alert.data.get("result_id");
        int resultId = (resultIdInt != null ? resultIdInt.intValue() : -1);
        Long queueId = (Long) this._alert.data.get("queue_id");
        Float rrrScore1Obj = (Float) this._transaction.get("rrr_score_1");
        int rrrScore1 = (rrrScore1Obj != null ? rrrScore1Obj.intValue() : 0);

        if (resultId != 7 && rrrScore1 > 0)
        {
            // Reads the wake settings for this queue and result; a null row leaves the alert
            // unchanged.
            Map queueCallResult = this._alertService.getQueueCallResult(queueId, resultIdInt);

            if (queueCallResult != null) {
                // Score increase
                String wakeOnScoreIncreaseInd = (String) queueCallResult.get("wake_on_score_increase_ind");
                if ("1".equals(wakeOnScoreIncreaseInd)) {
                    Integer fraudScoreObj = (Integer) this._alert.data.get("hwm_fraud_score");
                    int fraudScore = (fraudScoreObj != null ? fraudScoreObj.intValue() : 0);
                    Integer wakeOnScoreIncreaseObj = (Integer) queueCallResult.get("wake_on_score_increase");
                    int wakeOnScoreIncrease = (wakeOnScoreIncreaseObj != null ? wakeOnScoreIncreaseObj.intValue() : 0);
                    // The increase is measured from the high-water score: transaction 780,
                    // high-water 700 and threshold 50 give 80 >= 50 and wake; a missing high-water
                    // or threshold counts as 0.
                    if (rrrScore1 - fraudScore >= wakeOnScoreIncrease) {
                        updateResurface = true;
                    }
                }

                // Score
                if (!updateResurface) {
                    String wakeOnScoreInd = (String) queueCallResult.get("wake_on_score_ind");
                    if ("1".equals(wakeOnScoreInd)) {
                        Integer wakeOnScoreObj = (Integer) queueCallResult.get("wake_on_score");
                        int wakeOnScore = (wakeOnScoreObj != null ? wakeOnScoreObj.intValue() : 0);
                        // Strictly greater than the threshold: a threshold of 600 wakes on 601 but
                        // not on 600.
                        if (rrrScore1 > wakeOnScore) {
                            updateResurface = true;
                        }
                    }
                }

                // Amt
                if (!updateResurface) {
                    String wakeOnAmtInd = (String) queueCallResult.get("wake_on_amt_ind");
                    if ("1".equals(wakeOnAmtInd)) {
                        Double issuerAmt = getIssuerAmount(this._transaction);
                        Double wakeOnAmt = (Double) queueCallResult.get("wake_on_amt");
                        // Also strictly greater; there is no wake when either amount is missing.
                        if (issuerAmt != null && wakeOnAmt != null && issuerAmt > wakeOnAmt) {
                            updateResurface = true;
                        }
                    }
                }

                //  Country Code
                if (!updateResurface) {
                    String wakeOnCntryCodeInd = (String) queueCallResult.get("wake_on_country_code_ind");
                    String wakeOnNotCntryCodeInd = (String) queueCallResult.get("wake_on_not_country_code_ind");
                    String rmaMerchCntryCode = (String) this._transaction.get("hct_term_cntry_code");
                    Map merchantBBW = null;
                    // The in-list indicator takes precedence over the not-in-list one; the not-in
                    // form wakes when hct_term_cntry_code is not a key of the returned map, but a
                    // null map never wakes.
                    if ("1".equals(wakeOnCntryCodeInd)) {
                        merchantBBW = this._alertService.getMerchantBBWIn(queueId, resultIdInt);
                        updateResurface = (merchantBBW != null && merchantBBW.get(rmaMerchCntryCode) != null);
                    } else if ("1".equals(wakeOnNotCntryCodeInd)) {
                        merchantBBW = this._alertService.getMerchantBBWNotIn(queueId, resultIdInt);
                        updateResurface = (merchantBBW != null && merchantBBW.get(rmaMerchCntryCode) == null);
                    }
                }

                // SIC Code
                if (!updateResurface) {
                    String wakeOnSicInd = (String) queueCallResult.get("wake_on_sic_ind");
                    String wakeOnNotSicInd = (String) queueCallResult.get("wake_on_not_sic_ind");
                    String merMcc = (String) this._transaction.get("hcta_mer_mcc");
                    Map sicBBW = null;
                    // Uses the same in and not-in logic as the country check, keyed by
                    // hcta_mer_mcc.
                    if ("1".equals(wakeOnSicInd)) {
                        sicBBW = this._alertService.getSicBBWIn(queueId, resultIdInt);
                        updateResurface = (sicBBW != null && sicBBW.get(merMcc) != null);
                    } else if ("1".equals(wakeOnNotSicInd)) {
                        sicBBW = this._alertService.getSicBBWNotIn(queueId, resultIdInt);
                        updateResurface = (sicBBW != null && sicBBW.get(merMcc) == null);
                    }
                }

                // Transaction Status (Approval Status)
                if (!updateResurface) {
                    String wakeOnArdInd = (String) queueCallResult.get("wake_on_ard_ind");
                    String rrrPrelimDecCode = (String) this._transaction.get("rrr_prelim_dec_code");
                    // Wakes when rrr_prelim_dec_code is a key in the returned map.
                    if ("1".equals(wakeOnArdInd)) {
                        Map ardBBW = this._alertService.getArdBBW(queueId, resultIdInt);
                        updateResurface = (ardBBW != null && ardBBW.get(rrrPrelimDecCode) != null);
                    }
                }

                // POS Entry Mode Code
                if (!updateResurface) {
                    String wakeOnPosInd = (String) queueCallResult.get("wake_on_pos_ind");
                    String rmaTermId = (String) this._transaction.get("ucm_pos");
                    // Wakes when the ucm_pos value is a key in the returned map.
                    if ("1".equals(wakeOnPosInd)) {
                        Map posBBW = this._alertService.getPosBBW(queueId, resultIdInt);
                        updateResurface = (posBBW != null && posBBW.get(rmaTermId) != null);
                    }
                }
            }
        }
        // lstupdt_user is set only on a match; the non-empty action then makes
        // processActiveOrCheckout write the alert.
        if (updateResurface) {
            this._alertActionType = "UPDTALERT RESURFACE";
            this._alert.data.put("lstupdt_user", "DEFVAL");
        }
    }

    /**
     * A positive transaction score above the high-water mark, or with none stored, updates the
     * current and high-water score and reasons (UPDTALERT HWM). A score that only differs from the
     * current one updates the current columns (UPDTALERT SCORE). E.g. with high-water 700, 750
     * raises both, and 650 with current 700 changes only the current score.
     */
    private void processOtherCriteria() {

        if (log.isDebugEnabled()) {
            log.debug("Process alert score/amounts for alert type " + this._alertType + " value " +
                    hideAlertValue(this._alertValue));
        }

        Float rrrScore1Obj = (Float) this._transaction.get("rrr_score_1");
        Integer rrrScore1 = (rrrScore1Obj != null ? new Integer(rrrScore1Obj.intValue()) : null);
        Integer hwmScore = (Integer) this._alert.data.get("hwm_fraud_score");
        Integer fraudScore = (Integer) this._alert.data.get("fraud_score");

        if (rrrScore1 != null && rrrScore1.intValue() > 0) {

            if (hwmScore == null || rrrScore1.intValue() > hwmScore.intValue()) {
                this._alert.data.put("hwm_fraud_score", rrrScore1);
                this._alert.data.put("fraud_score", rrrScore1);
                Float temp = (Float) this._transaction.get("rrr_risk_reason1_1");
                this._alert.data.put("fraud_score_reason_code_1", (temp != null ? new Integer(temp.intValue()) : null));
                this._alert.data.put("hwm_fraud_score_reason_code_1", (temp != null ? new Integer(temp.intValue()) : null));
                temp = (Float) this._transaction.get("rrr_risk_reason2_1");
                this._alert.data.put("fraud_score_reason_code_2", (temp != null ? new Integer(temp.intValue()) : null));
                this._alert.data.put("hwm_fraud_score_reason_code_2", (temp != null ? new Integer(temp.intValue()) : null));
                temp = (Float) this._transaction.get("rrr_risk_reason3_1");
                this._alert.data.put("fraud_score_reason_code_3", (temp != null ? new Integer(temp.intValue()) : null));
                this._alert.data.put("hwm_fraud_score_reason_code_3", (temp != null ? new Integer(temp.intValue()) : null));
                if (StringUtil.isEmptyIgnoreSpace(this._alertActionType)) {
                    this._alertActionType = "UPDTALERT HWM";
                }
            } else if (!rrrScore1.equals(fraudScore)) {
                this._alert.data.put("fraud_score", rrrScore1);
                Float temp = (Float) this._transaction.get("rrr_risk_reason1_1");
                this._alert.data.put("fraud_score_reason_code_1", (temp != null ? new Integer(temp.intValue()) : null));
                temp = (Float) this._transaction.get("rrr_risk_reason2_1");
                this._alert.data.put("fraud_score_reason_code_2", (temp != null ? new Integer(temp.intValue()) : null));
                temp = (Float) this._transaction.get("rrr_risk_reason3_1");
                this._alert.data.put("fraud_score_reason_code_3", (temp != null ? new Integer(temp.intValue()) : null));
                if (StringUtil.isEmptyIgnoreSpace(this._alertActionType)) {
                    this._alertActionType = "UPDTALERT SCORE";
                }
            }
        }

        // A present client amount that differs from the stored last amount updates both the last
        // amount and the last mod amount; stored 120.0 and a new 80.0 set UPDTALERT TRAN AMT when
        // no earlier action was chosen.
        Double lstTranAmt = (Double) this._alert.data.get("lst_transaction_amt");
        Double issuerAmt = getIssuerAmount(this._transaction);
        if (issuerAmt != null && !issuerAmt.equals(lstTranAmt)) {
            this._alert.data.put("lst_transaction_amt", issuerAmt);
            this._alert.data.put("lst_transaction_mod_amt", getModAmt(this._transaction));
            if (StringUtil.isEmptyIgnoreSpace(this._alertActionType)) {
                this._alertActionType = "UPDTALERT TRAN AMT";
            }
        }

        // The last transaction time is always refreshed in memory, but it is stored only when some
        // action causes a write.
        Date date = getTransactionTimestamp();
        this._alert.data.put("lst_transaction_timestamp", date);

        if (!StringUtil.isEmpty(this._alertActionType)) {
            this._alert.data.put("lstupdt_user", "DEFVAL");
        }
    }

    /**
     * Replaces the type-code map used by getAlertTypeValues and _getCustomerAlerts; _alertTypes,
     * which drives the processAlert loop, is left unchanged.
     */
    public void setAlertTypeFieldMap(final Map<String, AlertType> typeFieldMap) {
        this._alertTypeFieldMap = typeFieldMap;
    }

    /**
     * Check whether the alert's serviceable flag is set.
     *
     * @param alert Alert data including serviceable flag
     * @return True if the alert_serviceable flag is "1".
     */
    private boolean isAlertServiceable(final Map alert) {
        // Only an exact "1" counts as serviceable; null, blank or padded values such as " 1 " do
        // not.
        String alertServiceable = (String) alert.get("alert_serviceable");
        return !StringUtil.isEmptyIgnoreSpace(alertServiceable) && "1".equals(alertServiceable);
    }

    /**
     * Only logs the processor name; no field is cleared.
     */
    public void close() {
        log.info("Alert Processor for " + this._processorName + " is closed.");

    }

    @Override
    public String toString() {
        // Lists every instance field, including the whole transaction map and the current alert,
        // separated by four spaces.
        final String TAB = "    ";

        String retValue;

        retValue = "AlertProcessor ( "
                + super.toString() + TAB
                + "_processorName = " + this._processorName + TAB
                + "_agsPerf = " + this._agsPerf + TAB
                + "_transaction = " + this._transaction + TAB
                + "_gmtOffset = " + this._gmtOffset + TAB
                + "_alert = " + this._alert + TAB
                + "_alertType = " + this._alertType + TAB
                + "_alertValue = " + this._alertValue + TAB
                + "_rfd = " + this._rfd + TAB
                + "_alertActionType = " + this._alertActionType + TAB
                + "_alertStatus = " + this._alertStatus + TAB
                + "_custNum = " + this._custNum + TAB
                + "_multiOrgId = " + this._multiOrgId + TAB
                + "_rqoTranDate = " + this._rqoTranDate + TAB
                + "_rqoTranTime = " + this._rqoTranTime + TAB
                + "_alertReprocessing = " + this._alertReprocessing + TAB
                + "_retryGetAlerts = " + this._retryGetAlerts + TAB
                + "_rfdMap = " + this._rfdMap + TAB
                + "_sasrfd = " + this._sasrfd + TAB
                + "_alertTypes = " + this._alertTypes + TAB
                + "_alertTypeFieldMap = " + this._alertTypeFieldMap + TAB
                + "_custFieldName = " + this._custFieldName + TAB
                + "_alertService = " + this._alertService + TAB
                + " )";

        return retValue;
    }

}
