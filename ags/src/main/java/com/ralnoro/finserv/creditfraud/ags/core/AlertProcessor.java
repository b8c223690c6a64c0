/*
 * Decides, for each configured alert type, whether a scored transaction creates, reopens, updates
 * or auto-closes a stored alert for the entity value that the transaction carries in that type's
 * field. The constructor loads the alert types and the auto-close settings. processAlert then
 * fills per-transaction instance fields, reads the close indicators and fetches all matching
 * stored alerts in one query. For each type it may close the alert, then routes it through
 * _processEntityAlert to createNew, processClosed or processActiveOrCheckout. The helpers share
 * mutable instance fields, so processAlert must run first and an instance handles one transaction
 * at a time. A failed write is retried once after a short pause and a fresh read.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.AlertService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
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
 * Working state for the transaction and alert type being handled lives in instance fields, not
 * parameters, so every private helper reads and writes the same _alert, _rfd, _alertType and
 * _alertValue set by processAlert and _processEntityAlert.
 */
public class AlertProcessor implements Constants {
  protected static final Logger log = LogManager.getLogger(AlertProcessor.class, LogManager.LogComponent.MESSAGEPROC);
  /**
   * Both formatters are shared statics and are used only to build the transaction date and time
   * text in error log lines.
   */
  public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy");
  public static final DateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
  String _processorName;
  protected MessageStats _agsPerf;
  /**
   * Field map of the current transaction; createNew also writes a looked-up GMT offset back into
   * it under "cmx_gmt_offset_" plus the contact type, so later alert types in the same transaction
   * reuse it.
   */
  protected Map<String, Object> _transaction;
  protected Double _gmtOffset;
  protected Alert _alert;
  protected AlertType _alertType;
  protected String _alertValue;
  protected RuleFiredData _rfd;
  /**
   * Empty means no change to write. The processing steps fill it with the first action they find,
   * and a non-empty value at the end of processActiveOrCheckout is what causes a write.
   */
  protected String _alertActionType = "";
  protected String _alertStatus;
  protected String _contact;
  protected String _contactType;
  protected String _parentAlertValue;
  protected String _parentAlertType;
  protected Integer _multiOrgId;
  private Integer _rootMultiOrgId;
  protected Date _rqoTranDate;
  protected Date _rqoTranTime;
  /**
   * Set once reprocessAlert starts a retry, so a second failure in _processEntityAlert is rethrown
   * instead of retrying again; processAlert clears it for every alert type.
   */
  protected boolean _alertReprocessing;
  /**
   * Allows exactly one re-fetch in _getCustomerAlerts when two stored alerts share a type;
   * processAlert sets it to true per transaction, and the retry clears it.
   */
  private boolean _retryGetAlerts;
  protected Map<String, RuleFiredData> _rfdMap;
  protected Map<String, RuleFiredData> _sasrfd;
  protected List<AlertType> _alertTypes;
  /**
   * Type code to AlertType, used to find the transaction field holding a type's value, and also
   * the fields for the contact type and the parent type.
   */
  protected Map<String, AlertType> _alertTypeFieldMap;
  String _custFieldName;
  protected AlertService _alertService;
  /**
   * True while reprocessCloseAlert is retrying, so a second failed close in closeAlert rethrows
   * rather than re-reading again.
   */
  private boolean _reprocessingCloseAlert;
  /**
   * Defaults when the property is absent: alerts with result 6 are not auto-closed, while alerts
   * with result 7 are.
   */
  private boolean autoCloseVerifiedOk = false;
  private boolean autoCloseConfirmedFraud = true;

  /**
   * Pattern "0" prints a number with no fraction digits, e.g. a Double 4111.0 becomes "4111";
   * DecimalFormat rounds half-even by default, so 12.5 becomes "12".
   */
  private static final DecimalFormat WHOLE_NUMBER_FORMATTER = new DecimalFormat("0");

  /**
   * Fails fast with ServiceException when metadata returns no alert types, because every later
   * step iterates or looks up those types.
   */
  public AlertProcessor(MessageStats messageStats, String procName) throws ServiceException {
    log.info("Creating alert handler for message processor: " + procName);
    _agsPerf = messageStats;
    _processorName = procName;

    MetadataService metadataService = ServiceFactory.getInstance().getMetadataService();
    _alertTypes = metadataService.getAlertTypes();
    if (_alertTypes == null || _alertTypes.size() == 0) {
      throw new ServiceException("Alerts cannot be processed because no alert types were found.");
    }
    _alertTypeFieldMap = new HashMap<>();
    for (AlertType type : _alertTypes) {
      _alertTypeFieldMap.put(type.getType(), type);
    }
    _alertService = ServiceFactory.getInstance().getAlertService();

    // The raw property is checked first so that a missing or empty setting keeps the field default
    // instead of whatever getBooleanProperty would return for it.
    String propertyValue = ServiceFactory.getInstance().getPropertyHelper()
        .getProperty("ags_autoclose_verified_ok");
    if (!StringUtils.isEmpty(propertyValue)) {
      autoCloseVerifiedOk = ServiceFactory.getInstance().getPropertyHelper()
          .getBooleanProperty("ags_autoclose_verified_ok");
    }
    propertyValue = ServiceFactory
        .getInstance()
        .getPropertyHelper()
        .getProperty("ags_autoclose_confirmed_fraud");
    if (!StringUtils.isEmpty(propertyValue)) {
      autoCloseConfirmedFraud = ServiceFactory.getInstance().getPropertyHelper()
          .getBooleanProperty("ags_autoclose_confirmed_fraud");
    }
  }

  /**
   * Leaves the metadata list, the lookup map, the service and the stats unset, so any subclass
   * using it must supply them before processAlert is called.
   */
  protected AlertProcessor() {
  }

  /**
   * Copies per-transaction values into fields. The multi-org id arrives as a Float and is
   * truncated, e.g. 12.0f becomes 12; a missing value stays null.
   */
  protected void processCommonVariables(TransactionProcData tpd) {
    _transaction = tpd.transaction;
    _rqoTranDate = (Date) _transaction.get("rqo_tran_date");
    _rqoTranTime = (Date) _transaction.get("rqo_tran_time");
    Float temp = (Float) _transaction.get("smh_multi_org_id");
    _multiOrgId = temp != null ? new Integer(temp.intValue()) : null;
    _rootMultiOrgId = tpd.tenantRootMultiOrg;
  }

  /**
   * The contact type must be a key in _alertTypeFieldMap, because its AlertType supplies the
   * transaction field that holds the contact value.
   */
  private void setContactInfo(AlertType type, Map<String, Object> transaction) {
    _contactType = type.getContactType();
    AlertType contactAlertType = _alertTypeFieldMap.get(_contactType);
    _contact = (String) transaction.get(contactAlertType.getFieldName());
    _parentAlertType = type.getParentAlertType();
    if (_parentAlertType != null) {
      AlertType parentAlertType = _alertTypeFieldMap.get(_parentAlertType);
      _parentAlertValue = (String) transaction.get(parentAlertType.getFieldName());
      // If the transaction has no value for the parent type, the type is cleared too, so the
      // parent type and value are either both set or both null.
      if (_parentAlertValue == null) {
        _parentAlertType = null;
      }
    }
    else {
      _parentAlertValue = null;
    }
  }

  private void processRuleResults(Map<String, RuleFiredData> rfdMap) {
    _rfdMap = rfdMap;
  }

  /**
   * Builds a type-code to value map from the transaction for every known type, e.g. a Double
   * 4111.0 in the type's field gives "4111". Null and blank string values are left out. Strings
   * and keys are trimmed so they compare equal to the trimmed values read back from the store.
   */
  protected Map<String, String> getAlertTypeValues(Map<String, Object> transaction) {
    Map<String, String> alertTypeValuesInTran = new HashMap<>();

    for (String alertType : _alertTypeFieldMap.keySet()) {
      String fieldName = _alertTypeFieldMap.get(alertType).getFieldName();
      Object valueInTran = transaction.get(fieldName);

      if (valueInTran == null) {
        continue;
      }

      if (valueInTran instanceof String) {
        if (!StringUtil.isEmptyIgnoreSpace((String) valueInTran)) {
          alertTypeValuesInTran.put(alertType.trim(), ((String) valueInTran).trim());
        }
      }
      else {
        alertTypeValuesInTran.put(alertType.trim(), WHOLE_NUMBER_FORMATTER.format(valueInTran));
      }
    }

    return alertTypeValuesInTran;
  }

  /**
   * One service call looks up stored alerts for all the transaction's entity values at once. Any
   * exception from that call is logged and rethrown as DataAccessRuntimeException naming the
   * current contact.
   */
  private Map<AlertType, Alert> _getCustomerAlerts()
      throws ServiceException, DataAccessRuntimeException {
    Map<String, String> alertTypeValuesInTran = getAlertTypeValues(_transaction);
    List<Map<String, Object>> custAlerts = null;
    try {
      custAlerts = _alertService.getAlertForType(alertTypeValuesInTran, _rootMultiOrgId.intValue());
    }
    catch (Exception e) {
      LogHelper.error(log, "Error getting entity alerts", e);
      throw new DataAccessRuntimeException("Error getting alerts for contact " + _contact + " of type "
          + _contactType, e);
    }
    Map<AlertType, Alert> alerts = new HashMap<>();
    if (custAlerts != null) {
      for (Map<String, Object> alertData : custAlerts) {
        String alertType = ((String) alertData.get("alert_type")).trim();
        String alertValue = ((String) alertData.get("alert_value")).trim();

        // A returned row is kept only when its trimmed value equals the transaction's value for
        // the same type; other rows are dropped without error.
        if (alertValue.equals(alertTypeValuesInTran.get(alertType))) {
          Alert alert = new Alert();
          alert.alertType = _alertTypeFieldMap.get(alertType);
          alert.alertValue = alertValue;
          alert.data = alertData;
          // At most one alert per type is allowed in the result; a second row for a type is
          // treated as an error.
          Alert existing = alerts.get(alert.alertType);
          if (existing != null) {
            String errorMessage = "Multiple alerts found for alert type "
                + alertType
                + " value "
                + hideAlertValue(alertValue);
            LogHelper.error(log, errorMessage);
            log.error(alerts);
            // The flag is cleared before the recursive call, so a duplicate found again on the
            // retry falls through to the ServiceException.
            if (_retryGetAlerts) {
              _retryGetAlerts = false;
              LogHelper.info(log, "Retry get alerts for transaction entities.");
              return _getCustomerAlerts();
            }
            throw new ServiceException(errorMessage);
          }
          alerts.put(alert.alertType, alert);
        }
      }
    }
    return alerts;
  }

  /**
   * Masks all but the last four characters of the alert value with 'X'.
   * 
   * @param alertValue
   * @return the masked value
   */
  private String hideAlertValue(String alertValue) {
    if (alertValue == null) {
      return alertValue;
    }
    // Example: "4111222233334444" becomes "XXXXXXXXXXXX4444". After trimming, values of four
    // characters or fewer are returned unmasked, and null is returned as is.
    alertValue = alertValue.trim();
    if (alertValue.length() <= 4) {
      return alertValue;
    }
    StringBuffer hiddenValue = new StringBuffer();

    int index;
    for (index = 0; index < alertValue.length() - 4; index++) {
      hiddenValue.append("X");
    }
    for (; index < alertValue.length(); index++) {
      hiddenValue.append(alertValue.charAt(index));
    }
    return hiddenValue.toString();
  }

  /**
   * Fills tpd.alerts with one Alert per type that ends up with a stored alert, created, reopened
   * or existing, each tagged with that type's rule-fired data.
   */
  protected void processAlert(TransactionProcData tpd)
      throws ServiceException, DataAccessRuntimeException {
    List<Alert> alerts = new ArrayList<>();
    processCommonVariables(tpd);
    processRuleResults(tpd.alertRfdMap);
    // Re-armed per transaction so that each call to _getCustomerAlerts may retry once on
    // duplicates.
    _retryGetAlerts = true;
    Map<String, Boolean> closeAlertMap = getCloseAlerts(tpd.transaction);

    Map<AlertType, Alert> customerAlerts = _getCustomerAlerts();
    _agsPerf.setCheckAlertDone(_transaction);

    // Iterates in metadata order; _rfdMap.get yields null for types where no rule fired, which
    // limits those types to close and update handling.
    for (AlertType type : _alertTypes) {
      Boolean closeAlertType = closeAlertMap.get(type.getType());

      Alert existing = customerAlerts.get(type);
      RuleFiredData rfd = _rfdMap.get(type.getType());
      // Reset for every type so a retry used for an earlier type does not block the retry for this
      // one.
      _alertReprocessing = false;
      _alertType = type;
      // Field values are expected to be strings; when the cast fails, a Double is formatted as a
      // whole number and any other object uses toString.
      try {
        _alertValue = (String) _transaction.get(type.getFieldName());
      }
      catch (ClassCastException cce) {
        Object obj = _transaction.get(type.getFieldName());
        if (obj instanceof Double) {
          _alertValue = WHOLE_NUMBER_FORMATTER.format((Double) obj);
        }
        else {
          _alertValue = obj.toString();
        }
      }
      // Closing runs before normal processing. closeAlert writes CLOSED into existing.data, so a
      // type that is closed here and also has rule-fired data is then re-initialised by
      // processClosed.
      if (closeAlertType && existing != null) {
        _reprocessingCloseAlert = false;
        boolean closed = closeAlert(existing);
        if (closed) {
          if (log.isDebugEnabled()) {
            LogHelper.debug(log, "Alert " + existing.data.get("alert_id") + " closed.");
          }
        }
      }
      // Must run before _processEntityAlert, because createNew copies _contact, _contactType and
      // the parent fields into the new alert.
      setContactInfo(type, tpd.transaction);
      Alert alert = _processEntityAlert(existing, rfd);
      // A null result, e.g. when a retry finds no stored row and nothing is created, falls back to
      // the alert found at the start of the transaction.
      alert = alert != null ? alert : existing;
      // Types with neither a stored nor a new alert are left out of the list.
      if (alert != null) {
        alert.rfd = rfd;
        alerts.add(alert);
      }
    }

    _agsPerf.setProcAlertDone(_transaction);
    tpd.alerts = alerts;
  }

  /**
   * Returns true only when the status update succeeds. Only alerts not already CLOSED are touched,
   * and their result id must be 6 with autoCloseVerifiedOk set or 7 with autoCloseConfirmedFraud
   * set. A missing result id maps to -1 and, like any other id, leaves the alert open.
   */
  private boolean closeAlert(Alert existing) throws ServiceException {
      boolean closed = false;
      Integer resultIdInt = (Integer) existing.data.get("result_id");
      int resultId = resultIdInt != null ? resultIdInt.intValue() : -1;
      String alertStatus = (String) existing.data.get("alert_status");
      alertStatus = alertStatus != null ? alertStatus.trim() : "";

      if (! ("CLOSED".equals(alertStatus))) {
        // A case that breaks leaves the switch and goes on to the update below; every other path
        // returns false.
        switch (resultId) {
          case 6:
            if (autoCloseVerifiedOk) {
              break;
            }
            else {
              return closed;
            }
          case 7:
            if (autoCloseConfirmedFraud) {
              break;
            }
            else {
              return closed;
            }
          default:
            return closed;
        }
          try {
            existing.data.put("alert_status", "CLOSED");
            existing.data.put("action_type", "AUTO CLOSE");
            _alertService.updateAlert(existing.data);
          }
          catch (ServiceException se) {
            // During the retry from reprocessCloseAlert, a second failure is logged with the
            // transaction date and time and rethrown to the caller.
            if (_reprocessingCloseAlert) {
              LogHelper.error(log, "Unexpected exception closing alert: " + se.getMessage(), se);
              Object alertId = existing.data.get("alert_id");
              LogHelper.error(
                  log,
                  " Alert Id: " + alertId + " type: " + _alertType + " value: " + hideAlertValue(_alertValue) +
                      " Transaction: " + DATE_FORMATTER.format(_rqoTranDate) + " " + TIME_FORMATTER.format(_rqoTranTime));
              LogHelper.error(log,_alert.toString());
              throw se;
            }
            Object alertId = existing.data.get("alert_id");
            String alertStr = alertId != null ? " Alert Id: " + alertId : "";
            LogHelper.warn(log, _processorName + ":  Alert Close failure: " + se.getMessage() + alertStr + " type: " + _alertType + " value: " + hideAlertValue(_alertValue), se);
            // On the first failure, the outcome of the close depends on a fresh read of the alert.
            closed = reprocessCloseAlert(existing);
        }
    }
    return closed;
  }

  /**
   * Sets the retry flag first, so the nested closeAlert rethrows a second failure instead of
   * recursing again. It queries only the current type and transaction value. No row returns false,
   * more than one throws ServiceException, and exactly one is passed back to closeAlert.
   */
  private boolean reprocessCloseAlert(Alert existing) throws ServiceException {
    _reprocessingCloseAlert = true;
    String alertValue = existing.alertValue;
    // need to pause before re-read of alert
    try {
      Thread.sleep(20L);
    }
    catch (Exception te) {
      // not worried about interruption of sleep
    }

    List<Map<String, Object>> alertData = null;
    Map<String, String> parameters = new HashMap<>();
    // The lookup uses the transaction's value in _alertValue, while alertValue from the stored
    // alert is used only in messages and on the rebuilt Alert.
    parameters.put(_alertType.getType(), _alertValue);
    try {
      alertData = _alertService.getAlertForType(parameters, _rootMultiOrgId.intValue());
    }
    catch (Exception e) {
      throw new DataAccessRuntimeException("Error getting alerts for contact " + _contact
          + " of type "
          + _contactType, e);
    }
    if (alertData == null || alertData.isEmpty()) {
      LogHelper.warn(
          log,
          _processorName
              + ": Reprocessing close alert for alert type "
              + _alertType.getType()
              + " value "
              + alertValue
              + " and did not find existing alert");
    }
    if (alertData != null && alertData.size() > 1) {
      throw new ServiceException("Multiple alerts found in SOR for alert type "
          + _alertType.getType()
          + " value "
          + hideAlertValue(alertValue));
    }
    Alert alert = null;
    if (alertData != null && alertData.size() == 1) {
      alert = new Alert();
      alert.alertType = _alertType;
      alert.alertValue = alertValue;
      alert.data = alertData.get(0);
    }
    if (alert == null) {
      // nothing left to close
      return false;
    }
    return closeAlert(alert);
  }

  /**
   * Every type gets an entry, so the lookup in processAlert never misses. The field name is built
   * from the lower-cased type code, e.g. type "ABC" reads "rrf_close_alert_abc_ind". Only the
   * exact string "1" counts as true; null or any other value is false.
   */
  private Map<String, Boolean> getCloseAlerts(Map<String, Object> transaction) {
    Map<String, Boolean> closeAlertMap = new HashMap<>();
    for (AlertType alertType : _alertTypes) {
      String closeAlertField = String.format("rrf_close_alert_%s_ind",
          alertType.getType().toLowerCase());
      String closeAlertInd = (String) transaction.get(closeAlertField);
      Boolean closeAlert = false;
      if ("1".equals(closeAlertInd)) {
        closeAlert = true;
      }
      closeAlertMap.put(alertType.getType(), closeAlert);
    }
    return closeAlertMap;

  }
  /**
   * Dispatch: no stored alert, rule data present and a non-blank value leads to createNew; a
   * CLOSED alert with rule data leads to processClosed; anything else leads to
   * processActiveOrCheckout. A closed alert without rule data thus reaches
   * processActiveOrCheckout, whose status test leaves the action empty, so nothing is written.
   * Returns the current _alert, which stays null when no alert existed and none was created.
   */
  private Alert _processEntityAlert(Alert alert, RuleFiredData rfd)
      throws ServiceException, DataAccessRuntimeException {
    // Cleared per call, because the later steps only set an action when none is present yet.
    _alertActionType = "";
    _alertStatus = "";
    _alert = alert;
    _rfd = rfd;
    if (log.isDebugEnabled()) {
      LogHelper.debug(
          log,
          "Processing alert for  entity "
              + (_alert != null
                  ? _alert
                  : hideAlertValue(_alertValue) + " type: " + _alertType));
    }
    try {
      if (_alert == null) {
        // A blank value means the transaction carries no entity of this type, so no alert is
        // created for it.
        if (_rfd != null && (!StringUtil.isEmptyIgnoreSpace(_alertValue))) {
          createNew();
          // The create indicator tells later consumers of the rule data whether this transaction
          // opened or reopened the alert (true) or only updated an existing one (false).
          _rfd._createAlertInd = true;
        }
      }
      else {
        _alertStatus = (String) _alert.data.get("alert_status");
        _alertStatus = _alertStatus != null ? _alertStatus.trim() : "";
        if ("CLOSED".equals(_alertStatus) && _rfd != null) {
          processClosed();
          _rfd._createAlertInd = true;
        }
        else {
          processActiveOrCheckout();
          if (_rfd != null) {
            _rfd._createAlertInd = false;
          }
        }
      }
    }
    catch (DataAccessRuntimeException e) {
      // On the first data-access failure, a warning is logged and the alert is re-read and
      // processed again; during that retry the error is logged with transaction details and
      // rethrown.
      if (!_alertReprocessing) {
        Object alertId = _alert != null ? _alert.data.get("alert_id") : "";
        String alertStr = (alertId != null) ? " Alert Id: " + alertId : "";
        LogHelper.warn(log, _processorName + ": " + e.getMessage() + alertStr + " type: " + _alertType + " value: " + hideAlertValue(_alertValue), e);
        return reprocessAlert();
      }
      else {
        LogHelper.error(log, "DAE- Unexpected exception creating/updating alert: " + e.getMessage());
        Object alertId = (_alert != null) ? _alert.data.get("alert_id") : null;
        LogHelper.error(
            log,
            " Alert Id: " + alertId + " type: " + _alertType + " value: " + hideAlertValue(_alertValue) +
                " Transaction: " + DATE_FORMATTER.format(_rqoTranDate) + " " + TIME_FORMATTER.format(_rqoTranTime));
            LogHelper.error(log,_alert.toString());
            throw e;
      }
    }
    catch (NoRecordsUpdatedException e) {
      // no record was updated; re-read the alert and process it again
      if (_alertReprocessing) {
        throw e;
      }
      return reprocessAlert();
    }
    return _alert;
  }

  /**
   * Sets the retry flag, pauses, then re-reads the alert for the current type and value. It
   * rebuilds the Alert from the single row, or uses null when none is found, which sends the retry
   * down the create path. It then runs _processEntityAlert again with the same rule data; more
   * than one row throws ServiceException.
   */
  private Alert reprocessAlert() throws ServiceException {
    _alertReprocessing = true;
    String alertValue = _alertValue;
    // need to pause before re-read of alert
    try {
      Thread.sleep(20L);
    }
    catch (Exception te) {
      // not worried about interruption of sleep
    }

    List<Map<String, Object>> alertData = null;
    Map<String, String> parameters = new HashMap<>();
    parameters.put(_alertType.getType(), _alertValue);
    try {
      alertData = _alertService.getAlertForType(parameters, _rootMultiOrgId.intValue());
    }
    catch (Exception e) {
      throw new DataAccessRuntimeException("Error getting alerts for contact " + _contact
          + " of type "
          + _contactType, e);
    }
    if (alertData == null || alertData.isEmpty()) {
      LogHelper.warn(
          log,
          _processorName
              + ": Reprocessing alert for alert type "
              + _alertType.getType()
              + " value "
              + alertValue
              + " and did not find existing alert");
    }
    if (alertData != null && alertData.size() > 1) {
      throw new ServiceException("Multiple alerts found in SOR for alert type "
          + _alertType.getType()
          + " value "
          + hideAlertValue(alertValue));
    }
    Alert alert = null;
    if (alertData != null && alertData.size() == 1) {
      alert = new Alert();
      alert.alertType = _alertType;
      alert.alertValue = alertValue;
      alert.data = alertData.get(0);
    }
    return _processEntityAlert(alert, _rfd);
  }

  /**
   * Reopens a closed alert in place: the version goes from 3 to 4, or to 1 when missing, and the
   * pause fields are cleared. populateNewOrClosed then resets the workflow and score fields. The
   * map returned by updateAlert replaces _alert.data.
   */
  private void processClosed() throws ServiceException {
    if (_rfd == null) {
      return;
    }
    if (log.isDebugEnabled()) {
      LogHelper.debug(log, "Re-init closed alert for alert type " + _alertType +
          " value " + hideAlertValue(_alertValue));
    }
    _alertActionType = "INITCLOSED";
    Number alertVersionNbr = (Number) _alert.data.get("alert_version_nbr");
    int newAlertVersionNbr = alertVersionNbr != null ? alertVersionNbr.intValue() + 1 : 1;
    _alert.data.put("alert_version_nbr", newAlertVersionNbr);
    _alert.data.put("action_type", _alertActionType);
    _alert.data.put("pause_timestamp", null);
    _alert.data.put("pause_elapsed_time", null);

    populateNewOrClosed();
    _agsPerf.setAlertPrepDone();
    _alert.data = _alertService.updateAlert(_alert.data);
    _agsPerf.setWriteAlertDone(false);

  }

  /**
   * Builds and stores a brand-new ACTIVE alert from the transaction, the contact fields and the
   * rule-fired data, starting at version 0.
   */
  private void createNew() throws ServiceException {
    if (_rfd == null) {
      return;
    }
    if (log.isDebugEnabled()) {
      LogHelper.debug(log, "Creating alert for alert type " + _alertType + " value "
          + hideAlertValue(_alertValue));
    }
    _alert = new Alert();
    _alert.data = new HashMap<>();
    _alert.alertType = _alertType;
    _alert.alertValue = _alertValue;
    _alert.createAlertInd = true;
    if (log.isDebugEnabled()) {
      LogHelper.debug(log, " Create alert processing for alert type: " + _alertType
          + " value " + hideAlertValue(_alertValue));
    }
    // The GMT offset is taken from the transaction's own offset field, then from an offset cached
    // per contact type, then from the service, and finally defaults to 0.0. A found or looked-up
    // value is cached back into the transaction only when the transaction's own offset field is
    // missing.
    _gmtOffset = (Double) _transaction.get("cmx_gmt_offset");
    // look in cached map first
    if (_gmtOffset == null) {
      _gmtOffset = (Double) _transaction.get("cmx_gmt_offset_" + _contactType);
      if (_gmtOffset == null) {
        // if not in tran map, then read from GMT Offset table
        _agsPerf.setPrepGmtDone(_transaction);
        _gmtOffset = _alertService.getGmtOffset(_contact, _contactType, _rootMultiOrgId);
        _agsPerf.setLookupGmtDone(_transaction);
        if (_gmtOffset == null) {
          _gmtOffset = new Double(0d);
        }
      }
      _transaction.put("cmx_gmt_offset_" + _contactType, _gmtOffset);
    }
    _alert.data.put("gmt_offset", _gmtOffset);
    _alert.data.put("alert_type", _alertType.getType());
    _alert.data.put("alert_value", _alertValue);
    _alert.data.put("alert_version_nbr", new Integer(0));
    _alert.data.put("aqo_acct_num", _transaction.get("aqo_acct_num"));
    _alert.data.put("contact_value", _contact);
    _alert.data.put("contact_type", _contactType);
    _alert.data.put("parent_alert_value", _parentAlertValue);
    _alert.data.put("parent_alert_type", _parentAlertType);
    _alert.data.put("alert_status", "ACTIVE");
    _alertActionType = "ALERTINIT";
    _alert.data.put("action_type", _alertActionType);
    _alert.data.put("lstupdt_nbr", new Integer(0));
    _alert.data.put("logical_del_ind", "0");

    populateNewOrClosed();
    _agsPerf.setAlertPrepDone();
    _alertService.createAlert(_alert.data);
    _agsPerf.setWriteAlertDone(true);
  }

  /**
   * Returns null when the date is missing, even if a time is present. With only a date, its own
   * time of day is kept. With both, the day from the date value is combined with the hour, minute
   * and second from the time value, e.g. 14:05:09, and the milliseconds of the date value are
   * kept. Both calendars use GMT so the fields are read and written in the same zone.
   */
  private Date getTransactionTimestamp() {
    // combine the date part of the transaction date with the time part of the transaction time
    Date rqoTranDate = (Date) _transaction.get("rqo_tran_date");
    Date rqoTranTime = (Date) _transaction.get("rqo_tran_time");
    if (rqoTranDate == null && rqoTranTime == null) {
      return null;
    }
    Date date = null;
    Calendar dateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT:00"));
    Calendar timeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT:00"));
    if (rqoTranDate != null) {
      dateCalendar.setTime(rqoTranDate);
      if (rqoTranTime != null) {
        timeCalendar.setTime(rqoTranTime);
        dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        dateCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
      }
      date = dateCalendar.getTime();
    }
    return date;
  }

  /**
   * Shared by create and reopen; it uses _rfd, which both callers check for null first. The
   * initial, high-water and current score fields all start from the same transaction score,
   * truncated from Float, e.g. 87.9f becomes 87. The initial and last amounts and timestamps also
   * start equal.
   */
  private void populateNewOrClosed() {
    _alert.data.put("result_id", null);
    _alert.data.put("alert_status", "ACTIVE");
    _alert.data.put("queue_id", _rfd._queueId);
    _alert.data.put("base_rule_id", _rfd._baseRuleId);
    _alert.data.put("rule_version_nbr", _rfd._ruleVersion);
    _alert.data.put("alert_origin", "ONDEMAND");
    _alert.data.put("alert_service_cnt", new Integer(0));
    _alert.data.put("multi_org_id", _multiOrgId);
    _alert.data.put("tenant_multi_org_id", _rootMultiOrgId);
    _alert.data.put("pend_reason_code", null);
    _alert.data.put("create_user", "DEFVAL");
    _alert.data.put("lstupdt_user", "DEFVAL");
    Date date = getTransactionTimestamp();
    _alert.data.put("lst_transaction_timestamp", date);
    _alert.data.put("init_transaction_timestamp", date);
    Double issuerAmt = (Double) _transaction.get("cmx_client_amt");
    Double modAmt = (Double) _transaction.get("cmx_mod_amt");
    Float temp = (Float) _transaction.get("rrr_score_1");
    _alert.data.put("fraud_score", temp != null ? new Integer(temp.intValue()) : null);
    _alert.data.put("hwm_fraud_score", temp != null ? new Integer(temp.intValue()) : null);
    _alert.data.put("init_fraud_score", temp != null ? new Integer(temp.intValue()) : null);
    temp = (Float) _transaction.get("rrr_risk_reason1_1");
    _alert.data.put("fraud_score_reason_code_1", temp != null ? new Integer(temp.intValue()) : null);
    _alert.data.put("hwm_fraud_score_reason_code_1", temp != null ? new Integer(temp.intValue())
        : null);
    _alert.data.put("init_fraud_score_reason_code_1", temp != null ? new Integer(temp.intValue())
        : null);

    temp = (Float) _transaction.get("rrr_risk_reason2_1");
    _alert.data.put("fraud_score_reason_code_2", temp != null ? new Integer(temp.intValue()) : null);
    _alert.data.put("hwm_fraud_score_reason_code_2", temp != null ? new Integer(temp.intValue())
        : null);
    _alert.data.put("init_fraud_score_reason_code_2", temp != null ? new Integer(temp.intValue())
        : null);

    temp = (Float) _transaction.get("rrr_risk_reason3_1");
    _alert.data.put("fraud_score_reason_code_3", temp != null ? new Integer(temp.intValue()) : null);
    _alert.data.put("hwm_fraud_score_reason_code_3", temp != null ? new Integer(temp.intValue())
        : null);
    _alert.data.put("init_fraud_score_reason_code_3", temp != null ? new Integer(temp.intValue())
        : null);

    _alert.data.put("init_transaction_amt", issuerAmt);
    _alert.data.put("lst_transaction_amt", issuerAmt);
    _alert.data.put("init_transaction_mod_amt", modAmt);
    _alert.data.put("lst_transaction_mod_amt", modAmt);
    _alert.data.put("init_cmx_tran_id", _transaction.get("cmx_tran_id"));
    _alert.data.put("init_smh_acct_type", _transaction.get("smh_acct_type"));
    _alert.data.put("init_smh_activity_type", _transaction.get("smh_activity_type"));
    _alert.data.put("src_alert_id", null);
    _alert.data.put("src_alert_type", null);
    _alert.data.put("src_alert_version_nbr", null);
  }

  /**
   * Only ACTIVE or CHECKOUT alerts are evaluated: queue move first, then the wake checks when no
   * action is set yet and the alert is not serviceable, then score and amount. A non-empty action
   * updates an ACTIVE alert. Otherwise the action becomes CHECKEDOUT and only an action record is
   * created, so the checked-out alert row itself is not updated.
   */
  private void processActiveOrCheckout() throws ServiceException {
    if (log.isDebugEnabled()) {
      LogHelper.debug(log, "Process  active/checkout alert for alert type " + _alertType +
          " value " + hideAlertValue(_alertValue));
    }
    if (!("ACTIVE".equalsIgnoreCase(_alertStatus) || "CHECKOUT".equalsIgnoreCase(_alertStatus))) {
      // nothing to do if we are not active or on checkout
    }
    else {
      processQueueMove();
      if (StringUtil.isEmptyIgnoreSpace(_alertActionType) && !isAlertServiceable(_alert.data)) {
        processBBW();
      }
      // if do not have UPDTALERT or UPDTALERTRSRFC either check score or amounts
      processOtherCriteria();
    }
    if (!StringUtil.isEmpty(_alertActionType)) {
      _agsPerf.setAlertPrepDone();
      _alert.data.put("action_type", _alertActionType);
      if ("ACTIVE".equalsIgnoreCase(_alertStatus)) {
        _alertService.updateAlert(_alert.data);
      }
      else {
        _alertActionType = "CHECKEDOUT";
        _alert.data.put("action_type", _alertActionType);
        _alertService.createAlertAction(_alert.data);
      }
      _agsPerf.setWriteAlertDone(false);
    }
  }

  /**
   * Alerts with result 6 or 7 never change queue. Otherwise the alert moves to the rule's queue
   * only when the current queue's sticky indicator is "0" and the rule's priority number is lower.
   * For example, rule priority 2 against queue priority 5 moves it; 5 against 2 does not.
   */
  private void processQueueMove() {
    if (_rfd == null) {
      return;
    }
    if (log.isDebugEnabled()) {
      LogHelper.debug(log, "Process alert queue move for alert type " + _alertType +
          " value " + hideAlertValue(_alertValue));
    }
    boolean updateQueue = false;
    String actionType = "";
    Integer resultIdInt = (Integer) _alert.data.get("result_id");
    int resultId = resultIdInt != null ? resultIdInt.intValue() : -1;
    _alert.data.put("result_id", resultIdInt);
    Long queueId = (Long) _alert.data.get("queue_id");
    if (resultId == 6 || resultId == 7) { // verified ok / confirmed fraud
      // DO NOT MOVE QUEUE.CONTINUE ON
    }
    else {
      Map<String, Object> queue = _alertService.getQueue(queueId);
      if (queue != null) {
        String queueStickyInd = (String) queue.get("queue_sticky_ind");
        Integer queuePriority = (Integer) queue.get("queue_priority");
        if ("0".equals(queueStickyInd) && _rfd._queuePriority != null
            && (_rfd._queuePriority).intValue() < queuePriority.intValue()) {
          _alertActionType = "UPDTALERT Q-UP";
          _alert.data.put("action_type", actionType);
          queueId = _rfd._queueId;
          updateQueue = true;
        }
      }
      // A move also clears the result id and records the rule that caused it, so the alert is
      // worked afresh in its new queue.
      if (updateQueue) {
        _alert.data.put("queue_id", queueId);
        _alert.data.put("strategy_id", queue.get("strategy_id"));
        _alert.data.put("result_id", null);
        _alert.data.put("lstupdt_user", "DEFVAL");
        _alert.data.put("base_rule_id", _rfd._baseRuleId);
        _alert.data.put("rule_version_nbr", _rfd._ruleVersion);
      }
    }
  }

  /**
   * Decides whether a dormant alert should resurface, testing score increase, score, amount,
   * country code, SIC, ARD and POS in that order; the first match skips the rest. Nothing is
   * tested when the result id is 7, when the score is zero or less, or when the queue has no
   * call-result row. A match sets the UPDTALERT RESURFACE action.
   */
  private void processBBW() {
    if (log.isDebugEnabled()) {
      LogHelper.debug(log,
          "Process  alert BBW for alert type " + _alertType + " value " + hideAlertValue(_alertValue));
    }
    boolean updateResurface = false;
    Integer resultIdInt = (Integer) _alert.data.get("result_id");
    int resultId = resultIdInt != null ? resultIdInt.intValue() : -1;
    Long queueId = (Long) _alert.data.get("queue_id");
    Float rrrScore1Obj = (Float) _transaction.get("rrr_score_1");
    int rrrScore1 = rrrScore1Obj != null ? rrrScore1Obj.intValue() : 0;

    // no BBW processing if confirmed fraud
    if (resultId != 7 && rrrScore1 > 0) {
      Map<String, Object> queueCallResult = _alertService.getQueueCallResult(queueId, resultIdInt);
      if (queueCallResult != null) {
        // wake on score increase when its indicator is "1"
        String wakeOnScoreIncreaseInd = (String) queueCallResult.get("wake_on_score_increase_ind");
        if ("1".equals(wakeOnScoreIncreaseInd)) {
          Integer fraudScoreObj = (Integer) _alert.data.get("hwm_fraud_score");
          int fraudScore = fraudScoreObj != null ? fraudScoreObj.intValue() : 0;
          Integer wakeOnScoreIncreaseObj = (Integer) queueCallResult.get("wake_on_score_increase");
          int wakeOnScoreIncrease = wakeOnScoreIncreaseObj != null ? wakeOnScoreIncreaseObj
              .intValue() : 0;
          // if  Tran Score - current alert fraud score  was equal to or  >  queue call result wake on score increase then resurface
          if (rrrScore1 - fraudScore >= wakeOnScoreIncrease) {
            updateResurface = true;
          }
        }
        if (updateResurface == false) {
          // if Wake on Score indicator is "1"
          String wakeOnScoreInd = (String) queueCallResult.get("wake_on_score_ind");
          if ("1".equals(wakeOnScoreInd)) {
            Integer wakeOnScoreObj = (Integer) queueCallResult.get("wake_on_score");
            int wakeOnScore = wakeOnScoreObj != null ? wakeOnScoreObj.intValue() : 0;
            // if the transaction score is greater than the queue call result wake on score resurface
            if (rrrScore1 > wakeOnScore) {
              updateResurface = true;
            }
          }
        }
        if (updateResurface == false) {
          // if Wake on amt indicator is "1"
          String wakeOnAmtInd = (String) queueCallResult.get("wake_on_amt_ind");
          if ("1".equals(wakeOnAmtInd)) {
            // if the transaction amount (cmx_client_amt) is greater than the queue call result wake on amt resurface
            Double issuerAmt = (Double) _transaction.get("cmx_client_amt");
            Double wakeOnAmt = (Double) queueCallResult.get("wake_on_amt");
            if (issuerAmt != null && wakeOnAmt != null && issuerAmt > wakeOnAmt) {
              updateResurface = true;
            }
          }
        }
        if (updateResurface == false) {
          // if Wake on Country Code In indicator is "1"
          String wakeOnCntryCodeInd = (String) queueCallResult.get("wake_on_country_code_ind");
          // if Wake on Not Country Code In is "1", resurface when the country code is not in the list
          String wakeOnNotCntryCodeInd = (String) queueCallResult.get("wake_on_not_country_code_ind");
          String rmaMerchCntryCode = (String) _transaction.get("hct_term_cntry_code");
          Map<String, Object> merchantBBW = null;

          // When both indicators are "1", only the "in list" test runs. The country code is looked
          // up as a key in the returned map, and a null map never resurfaces the alert.
          if ("1".equals(wakeOnCntryCodeInd)) {
            merchantBBW = _alertService.getMerchantBBWIn(queueId, resultIdInt);
            updateResurface = merchantBBW != null && merchantBBW.get(rmaMerchCntryCode) != null;
          }
          else if ("1".equals(wakeOnNotCntryCodeInd)) {
            merchantBBW = _alertService.getMerchantBBWNotIn(queueId, resultIdInt);
            updateResurface = merchantBBW != null && merchantBBW.get(rmaMerchCntryCode) == null;
          }
        }
        if (updateResurface == false) {
          // if Wake on SIC In indicator is "1"
          String wakeOnSicInd = (String) queueCallResult.get("wake_on_sic_ind");
          // if Wake on Not SIC In is "1", resurface when the SIC is not in the list
          String wakeOnNotSicInd = (String) queueCallResult.get("wake_on_not_sic_ind");
          String merMcc = (String) _transaction.get("hcta_mer_mcc");
          Map<String, Object> sicBBW = null;
          if ("1".equals(wakeOnSicInd)) {
            sicBBW = _alertService.getSicBBWIn(queueId, resultIdInt);
            updateResurface = sicBBW != null && sicBBW.get(merMcc) != null;
          }
          else if ("1".equals(wakeOnNotSicInd)) {
            sicBBW = _alertService.getSicBBWNotIn(queueId, resultIdInt);
            updateResurface = sicBBW != null && sicBBW.get(merMcc) == null;
          }

        }
        if (updateResurface == false) {
          // if Wake on ARD In indicator is "1"
          String wakeOnArdInd = (String) queueCallResult.get("wake_on_ard_ind");
          String rrrPrelimDecCode = (String) _transaction.get("rrr_prelim_dec_code");

          if ("1".equals(wakeOnArdInd)) {
            Map<String, Object> ardBBW = _alertService.getArdBBW(queueId, resultIdInt);
            updateResurface = ardBBW != null && ardBBW.get(rrrPrelimDecCode) != null;
          }

        }
        if (updateResurface == false) {
          // if Wake on POS In indicator is "1"
          String wakeOnPosInd = (String) queueCallResult.get("wake_on_pos_ind");
          String rmaTermId = (String) _transaction.get("ucm_pos");

          if ("1".equals(wakeOnPosInd)) {
            Map<String, Object> posBBW = _alertService.getPosBBW(queueId, resultIdInt);
            updateResurface = posBBW != null && posBBW.get(rmaTermId) != null;
          }
        }
      }
    }
    if (updateResurface) {
      // only set to resurface when no other actions have been set
      // update alert with resurface action
      _alertActionType = "UPDTALERT RESURFACE";
      _alert.data.put("lstupdt_user", "DEFVAL");
    }
  }

  /**
   * Example with high-water score 700 and current score 600: a transaction score of 650 sets the
   * current score to 650 with UPDTALERT SCORE; 720 raises both to 720 with UPDTALERT HWM. A
   * missing high-water score also takes the HWM path. An action set earlier, such as a queue move,
   * is kept, and these changes are written with it.
   */
  private void processOtherCriteria() {
    if (log.isDebugEnabled()) {
      LogHelper.debug(log, "Process alert score/amounts for alert type " + _alertType +
          " value " + hideAlertValue(_alertValue));
    }
    // test for updated score and/or amount
    Float rrrScore1Obj = (Float) _transaction.get("rrr_score_1");
    Integer rrrScore1 = rrrScore1Obj != null ? new Integer(rrrScore1Obj.intValue()) : null;

    Integer hwmScore = (Integer) _alert.data.get("hwm_fraud_score");
    Integer fraudScore = (Integer) _alert.data.get("fraud_score");
    if (rrrScore1 != null && rrrScore1.intValue() > 0) {
      if (hwmScore != null && rrrScore1.intValue() <= hwmScore.intValue()) {
        // score did not exceed the high-water mark: update only the current fraud score if it changed
        if (!rrrScore1.equals(fraudScore)) {
          _alert.data.put("fraud_score", rrrScore1);
          Float temp = (Float) _transaction.get("rrr_risk_reason1_1");
          _alert.data.put("fraud_score_reason_code_1",
              temp != null ? new Integer(temp.intValue()) : null);
          temp = (Float) _transaction.get("rrr_risk_reason2_1");
          _alert.data.put("fraud_score_reason_code_2",
              temp != null ? new Integer(temp.intValue()) : null);
          temp = (Float) _transaction.get("rrr_risk_reason3_1");
          _alert.data.put("fraud_score_reason_code_3",
              temp != null ? new Integer(temp.intValue()) : null);
          if (StringUtil.isEmptyIgnoreSpace(_alertActionType)) {
            _alertActionType = "UPDTALERT SCORE";
          }
        }
      }
      else {
        _alert.data.put("hwm_fraud_score", rrrScore1);
        _alert.data.put("fraud_score", rrrScore1);
        Float temp = (Float) _transaction.get("rrr_risk_reason1_1");
        _alert.data.put("fraud_score_reason_code_1", temp != null ? new Integer(temp.intValue()) : null);
        _alert.data.put("hwm_fraud_score_reason_code_1", temp != null ? new Integer(temp.intValue()) : null);
        temp = (Float) _transaction.get("rrr_risk_reason2_1");
        _alert.data.put("fraud_score_reason_code_2", temp != null ? new Integer(temp.intValue()) : null);
        _alert.data.put("hwm_fraud_score_reason_code_2", temp != null ? new Integer(temp.intValue()) : null);
        temp = (Float) _transaction.get("rrr_risk_reason3_1");
        _alert.data.put("fraud_score_reason_code_3", temp != null ? new Integer(temp.intValue()) : null);
        _alert.data.put("hwm_fraud_score_reason_code_3", temp != null ? new Integer(temp.intValue()) : null);
        if (StringUtil.isEmptyIgnoreSpace(_alertActionType)) {
          _alertActionType = "UPDTALERT HWM";
        }
      }
    }
    Double lstTranAmt = (Double) _alert.data.get("lst_transaction_amt");
    Double issuerAmt = (Double) _transaction.get("cmx_client_amt");
    // A changed client amount replaces the last amount and last modified amount; a null
    // transaction amount leaves both unchanged.
    if (issuerAmt != null && !issuerAmt.equals(lstTranAmt)) {
      _alert.data.put("lst_transaction_amt", issuerAmt);
      _alert.data.put("lst_transaction_mod_amt", _transaction.get("cmx_mod_amt"));
      if (StringUtil.isEmptyIgnoreSpace(_alertActionType)) {
        _alertActionType = "UPDTALERT TRAN AMT";
      }
    }
    // The last transaction timestamp is always refreshed in the map but reaches the store only
    // when some action was set.
    Date date = getTransactionTimestamp();
    _alert.data.put("lst_transaction_timestamp", date);
    if (!StringUtil.isEmpty(_alertActionType)) {
      _alert.data.put("lstupdt_user", "DEFVAL");
    }
  }

  /**
   * Replaces only the lookup map; processAlert still iterates _alertTypes, so the new map must
   * hold every type code in that list.
   */
  public void setAlertTypeFieldMap(Map<String, AlertType> typeFieldMap) {
    _alertTypeFieldMap = typeFieldMap;
  }

  /**
   * checks to see if 'alert_serviceable' is set to 1 for Alert
   * 
   * @param alert
   */
  private boolean isAlertServiceable(Map<String, Object> alert) {
    boolean retValue = false;

    String alertServiceable = (String) alert.get("alert_serviceable");
    if (!StringUtil.isEmptyIgnoreSpace(alertServiceable) && "1".equals(alertServiceable)) {
      retValue = true;
    }
    return retValue;
  }

  /**
   * Only logs; no service or connection is released here.
   */
  public void close() {
    log.info("Alert Processor for " + _processorName + " is closed.");
  }

  /**
   * Builds a single-line dump of most working fields, separated by four spaces; the parent alert
   * fields, the root multi-org id, the close-retry flag and both auto-close flags are not
   * included.
   */
  @Override
  public String toString() {
    String TAB = "    ";

    String retValue = "";

    retValue = "AlertProcessor ( "
        + super.toString()
        + TAB
        + "_processorName = "
        + this._processorName
        + TAB
        + "_agsPerf = "
        + this._agsPerf
        + TAB
        + "_transaction = "
        + this._transaction
        + TAB
        + "_gmtOffset = "
        + this._gmtOffset
        + TAB
        + "_alert = "
        + this._alert
        + TAB
        + "_alertType = "
        + this._alertType
        + TAB
        + "_alertValue = "
        + this._alertValue
        + TAB
        + "_rfd = "
        + this._rfd
        + TAB
        + "_alertActionType = "
        + this._alertActionType
        + TAB
        + "_alertStatus = "
        + this._alertStatus
        + TAB
        + "_contact = "
        + this._contact
        + TAB
        + "_contactType = "
        + this._contactType
        + TAB
        + "_multiOrgId = "
        + this._multiOrgId
        + TAB
        + "_rqoTranDate = "
        + this._rqoTranDate
        + TAB
        + "_rqoTranTime = "
        + this._rqoTranTime
        + TAB
        + "_alertReprocessing = "
        + this._alertReprocessing
        + TAB
        + "_retryGetAlerts = "
        + this._retryGetAlerts
        + TAB
        + "_rfdMap = "
        + this._rfdMap
        + TAB
        + "_sasrfd = "
        + this._sasrfd
        + TAB
        + "_alertTypes = "
        + this._alertTypes
        + TAB
        + "_alertTypeFieldMap = "
        + this._alertTypeFieldMap
        + TAB
        + "_custFieldName = "
        + this._custFieldName
        + TAB
        + "_alertService = "
        + this._alertService
        + TAB
        + " )";

    return retValue;
  }

}
