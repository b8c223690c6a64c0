/*
 * Wraps an Alert with the settings and transaction rows needed to send it to ECM through JiBX
 * marshalling. Callers set values such as the grid template, constraint and row limit. The first
 * getTransactions call then queries the "transactionService" bean and flattens each result row
 * into an ECMTransaction: the four lead fields come first, then the defined fields. A list given
 * to setTransactions skips the query. A loaded list is kept, so setters that shape the query only
 * take effect if called before the first getTransactions.
 */
package com.ralnoro.finserv.creditfraud.ecm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Data object created by an Alert to be sent to ECM.
 */
public class ECMAlert implements IMarshallable {
  // The fields that are on all transactions. These MUST be first and in order of the leadFieldLabels.
  private static final String[] leadFieldNames =
      new String[] { "RQO_DATETIME", "TRANSACTION_NAME", "TRANSACTION_ID", "CREATE_ALERT_IND" };
  /**
   * Matched to leadFieldNames by index, so RQO_DATETIME goes out as "timestamp" and
   * CREATE_ALERT_IND as "createdAlert". The loop reads both arrays up to leadFieldNames.length, so
   * the two must stay the same length.
   */
  private static final String[] leadFieldLabels =
      new String[] { "timestamp", "type", "id", "createdAlert" };

  private Alert _alert;
  private List<ECMTransaction> _transactions;
  private Long _gridTemplateID;
  /**
   * Starts at 0 rather than null until a caller sets it.
   */
  private Long _alertActionID = 0L;
  private String _username;
  private String _event;
  private String _siteID;
  /**
   * Passed unchanged to TransactionParams.setMaxRows in loadTransactions.
   */
  private Integer _maxTransactions = -1;
  /**
   * Selects which transactions the query returns. ALERTED also turns on sorting and the activity
   * acronym filter.
   */
  private ECMTransactionConstraint _txnConstraint = ECMTransactionConstraint.FRAUD;
  private Action _alertAction;
  /**
   * Looks up the bean from the registry on every call instead of keeping a reference.
   */
  private TransactionService getTransactionService() {
    return (TransactionService) AppRegistryFactory.getAppRegistry().getBean(
        "transactionService");
  }

  /**
   * Mirrors TransactionParams.TransactionConstraint, and loadTransactions maps one value to the
   * other.
   */
  public static enum ECMTransactionConstraint {
    FRAUD, ALERTED
  }

  public ECMAlert(Alert alert) {
    _alert = alert;
  }

  /**
   * Gets the Alert being sent to ECM.
   * 
   * @return the Alert instance
   */
  public Alert getAlert() {
    return _alert;
  }

  /**
   * Gets the transactions related to the Alert, loading them on first use.
   * 
   * @return a list of ECMTransaction instances
   */
  public List<ECMTransaction> getTransactions() {
    // Null means nothing is loaded yet. If the service returns null, this method returns null and
    // the next call queries again.
    if (_transactions == null) {
      loadTransactions();
    }

    return _transactions;
  }

  /**
   * Set individual transactions that will be marshaled to ECM. When set, these are
   * returned by getTransactions() instead of loading them.
   * 
   * @param transactions the list of transactions to be marshaled.
   */
  public void setTransactions(List<ECMTransaction> transactions) {
    // Setting null makes the next getTransactions call query the service again.
    _transactions = transactions;
  }

  private void loadTransactions() {
    // Load the transaction data.
    TransactionParams txnParms = new TransactionParams();
    // The entity, alert type, org node and alert transaction ID all come from the wrapped Alert,
    // so it must be non-null here.
    txnParms.setEntityID(_alert.getEntityID());
    txnParms.setEntityType(_alert.getAlertType());
    txnParms.setOrgNodeName(_alert.getOrgNodeName());
    txnParms.setGridTemplateID(_gridTemplateID);
    txnParms.setAlertTransID(_alert.getAlertTransID());
    txnParms.setTransactionConstraint(_txnConstraint == ECMTransactionConstraint.FRAUD ?
        TransactionParams.TransactionConstraint.FRAUD : TransactionParams.TransactionConstraint.ALERTED);
    
    // For ALERTED, rows with the create-alert indicator come first, then the newest by alternate
    // date and time.
    if (_txnConstraint == ECMTransactionConstraint.ALERTED) {
      // Sort the result set how we'd like it.
      txnParms.addSortColumn("create_alert_ind", TransactionParams.SortColumn.Order.DESC);
      txnParms.addSortColumn("rqo_tran_date_alt", TransactionParams.SortColumn.Order.DESC);
      txnParms.addSortColumn("rqo_tran_time_alt", TransactionParams.SortColumn.Order.DESC);
      txnParms.setActivityAcronym(getActivityAcronym());
    }
    // The row limit applies to both constraints.
    txnParms.setMaxRows(_maxTransactions);
    
    // A failed query is thrown on and leaves _transactions null, so a later call queries again.
    List<TransactionData> transactionData = Collections.emptyList();

    try {
      // Any exception from the service is rethrown as IllegalStateException with the cause
      // attached.
      transactionData = getTransactionService().getTransactionData(txnParms);
    } catch (Exception err) {
      throw new IllegalStateException("Unable to load the alert's transactions", err);
    }

    // A null result leaves _transactions null instead of setting an empty list.
    if (transactionData != null) {
      _transactions = new ArrayList<ECMTransaction>();
  
      for (TransactionData data : transactionData) {
          List<FieldDefinition> fieldDefs = data.getFieldDefinitions();
          List<Map<String, Object>> values = data.getDataValues();
    
          // Each record becomes one ECMTransaction, and rows from every TransactionData go into
          // one flat list.
          for (Map<String, Object> record : values) {
            ECMTransaction t = new ECMTransaction();
    
            // Pull out the lead fields and load them as fields to the transaction instance.
            for (int i = 0; i < leadFieldNames.length; ++i) {
              String fieldName = leadFieldNames[i];
              String fieldLabel = leadFieldLabels[i];
              // A record without a lead column still gets the field, with a null value.
              t.addField(fieldLabel, record.get(fieldName));
            }
    
            for (FieldDefinition fieldDef : fieldDefs) {
              // Lower-cased only for the comparison below. The record is read by the upper-cased
              // name, so a definition named "Amount" reads key "AMOUNT".
              String name = fieldDef.getName().toLowerCase();
    
              // Exclude the alternate date and time fields.
              if (!"rqo_tran_date_alt".equals(name) && !"rqo_tran_time_alt".equals(name)) {
                Object value = record.get(name.toUpperCase());
    
                // A time field holding a Timestamp becomes a java.sql.Time with the same
                // milliseconds. Any other value falls through and is added unchanged.
                if (fieldDef.isDataTypeTime()) {
                  // Timestamps on time fields are sent as SQL Time values.
                  if (Timestamp.class.isInstance(value)) {
                    t.addField(fieldDef.getLabel(), new Time(((Timestamp) value).getTime()));
                    // Skips the plain addField below so the field is not added twice.
                    continue;
                  }
                }
                else if (fieldDef.isDataTypeDate() && Timestamp.class.isInstance(value)) {
                  // A date field holding a Timestamp becomes a java.sql.Date with the same
                  // milliseconds.
                  t.addField(fieldDef.getLabel(), new Date(((Timestamp) value).getTime()));
                  continue;
                }
                t.addField(fieldDef.getLabel(), value);
              }
            }
    
            _transactions.add(t);
          }
      }
    }
  }

  /**
   * Joins account type and activity type, e.g. "A" and "B" give "AB". If either is null, it
   * returns an empty string.
   */
  private String getActivityAcronym() {
    String actAcr = "";
    String AlertTransAccountType = _alert.getAlertTransAccountType();
    String alertTransActivtityType = _alert.getAlertTransActivityType();
    if (AlertTransAccountType != null && alertTransActivtityType != null) {
      actAcr = AlertTransAccountType + alertTransActivtityType;
    }
    return actAcr;
  }

  public Long getAlertActionID() {
    return _alertActionID;
  }

  public void setAlertActionID(Long alertActionID) {
    _alertActionID = alertActionID;
  }

  public String getUsername() {
    return _username;
  }

  public void setUsername(String username) {
    _username = username;
  }

  public void setGridTemplateID(Long gridTemplateID) {
    _gridTemplateID = gridTemplateID;
  }

  public void setMaxTransactions(Integer maxTransactions) {
    _maxTransactions = maxTransactions;
  }

  public void setTxnConstraint(ECMTransactionConstraint txnConstraint) {
    _txnConstraint = txnConstraint;
  }

  public void setAlertAction(Action action) {
    _alertAction = action;
  }

  public Action getAlertAction() {
    return _alertAction;
  }

  public String getEvent() {
    return _event;
  }

  public void setEvent(String event) {
    _event = event;
  }

  public String getSiteID() {
    return _siteID;
  }

  public void setSiteID(String siteID) {
    _siteID = siteID;
  }

  /**
   * These accessors give the JiBX binding read access to the private fields.
   */
  public String JiBX_access_load__username_1_0() {
    return _username;
  }

  public String JiBX_access_load__siteID_1_0() {
    return _siteID;
  }

  public String JiBX_access_load__event_1_0() {
    return _event;
  }

  public Alert JiBX_access_load__alert_1_0() {
    return _alert;
  }

  public Action JiBX_access_load__alertAction_1_0() {
    return _alertAction;
  }

  @Override
  public void marshal(IMarshallingContext context) throws JiBXException {
    // Hands marshalling to the marshaller registered under this class name in the context.
    context.getMarshaller("com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert").marshal(this, context);
  }

  public String JiBX_getName() {
    return "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert";
  }
  
  /**
   * Names the binding factory that the JiBX runtime loads for this class.
   */
  static final public String JiBX_bindingList =
    "|com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMFactory"+
    "|";
    
}
