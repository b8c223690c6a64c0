/*
 * Wraps an `Alert` with the data sent in an ECM broadcast (user, event, site ID, action and the
 * alert's transactions) and marshals itself with JiBX through the marshaller registered under its
 * class name. Transactions are loaded lazily on the first `getTransactions` call unless a list was
 * set beforehand. The load builds `TransactionParams` from the alert together with the grid
 * template ID, row limit and constraint, so those must be set before that first call. Each
 * returned record becomes an `ECMTransaction`: four fixed columns come first, then the fields
 * named by the record's field definitions, with `Timestamp` values narrowed to `Time` or `Date`.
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

public class ECMAlert implements IMarshallable {
  public enum ECMTransactionConstraint {FRAUD, ALERTED}

  /**
   * Paired by index with `leadFieldLabels`: RQO_DATETIME is added as "timestamp", TRANSACTION_NAME
   * as "type", TRANSACTION_ID as "id" and CREATE_ALERT_IND as "createdAlert". Both arrays must
   * keep the same length and order.
   */
  private static final String[] leadFieldNames = {"RQO_DATETIME", "TRANSACTION_NAME",
                                                  "TRANSACTION_ID", "CREATE_ALERT_IND"};

  private static final String[] leadFieldLabels = {"timestamp", "type", "id", "createdAlert"};

  private Alert _alert;
  private List<ECMTransaction> _transactions;
  private Long _gridTemplateID;
  private Long _alertActionID = 0L;
  private String _username;
  private String _event;
  private String _siteID;
  /**
   * Passed unchanged to `setMaxRows` unless a caller sets a limit, such as 1 for a single
   * transaction.
   */
  private Integer _maxTransactions = -1;
  /**
   * FRAUD by default; ALERTED also adds the descending sort columns and the activity acronym to
   * the query.
   */
  private ECMTransactionConstraint _txnConstraint = ECMTransactionConstraint.FRAUD;
  private Action _alertAction;
  public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMFactory|";

  /**
   * Looked up from the application registry on each load rather than held in a field.
   */
  private TransactionService getTransactionService() {
    return (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");
  }

  public ECMAlert(Alert alert) {
    _alert = alert;
  }

  public void setGridTemplateID(Long gridTemplateID) {
    _gridTemplateID = gridTemplateID;
  }

  public Alert getAlert() {
    return _alert;
  }

  /**
   * A list set through `setTransactions`, even an empty one, prevents the load. If the service
   * returns null, `_transactions` stays null and the next call queries again.
   */
  public List<ECMTransaction> getTransactions() {
    if (_transactions == null)
      loadTransactions();

    return _transactions;
  }

  public void setTransactions(List<ECMTransaction> transactions) {
    _transactions = transactions;
  }

  private void loadTransactions() {
    TransactionParams txnParms = new TransactionParams();
    txnParms.setEntityID(_alert.getEntityID());
    txnParms.setEntityType(_alert.getAlertType());
    txnParms.setOrgNodeName(_alert.getOrgNodeName());
    txnParms.setGridTemplateID(_gridTemplateID);
    txnParms.setAlertTransID(_alert.getAlertTransID());
    // Maps this class's constraint one to one onto the `TransactionParams` constraint.
    txnParms.setTransactionConstraint(_txnConstraint == ECMTransactionConstraint.FRAUD ?
                                      TransactionParams.TransactionConstraint.FRAUD :
                                      TransactionParams.TransactionConstraint.ALERTED);

    // Sorts descending by `create_alert_ind`, then by the alternate date and time columns. With a
    // row limit of 1, this picks the first row in that order.
    if (_txnConstraint == ECMTransactionConstraint.ALERTED) {
      txnParms.addSortColumn("create_alert_ind", TransactionParams.SortColumn.Order.DESC);
      txnParms.addSortColumn("rqo_tran_date_alt", TransactionParams.SortColumn.Order.DESC);
      txnParms.addSortColumn("rqo_tran_time_alt", TransactionParams.SortColumn.Order.DESC);
      txnParms.setActivityAcronym(getActivityAcronym());
    }

    txnParms.setMaxRows(_maxTransactions);

    // If the service throws, the failure is thrown on, so the alert is not sent as if it had no
    // transactions.
    List<TransactionData> transactionData = Collections.emptyList();
    try {
      transactionData = getTransactionService().getTransactionData(txnParms);
    } catch (Exception e) {
      throw new IllegalStateException("Unable to load the alert's transactions", e);
    }
    // A null result leaves `_transactions` null; an empty result gives an empty list.
    if (transactionData != null) {
      _transactions = new ArrayList<ECMTransaction>();

      for (TransactionData data : transactionData) {
        List<FieldDefinition> fieldDefs = data.getFieldDefinitions();
        List<Map<String, Object>> values = data.getDataValues();

        // Each record is a map keyed by upper-case column names, one transaction per record.
        for (Map<String, Object> record : values) {
          ECMTransaction t = new ECMTransaction();

          // The four lead fields are added before any defined field.
          for (int i = 0; i < leadFieldNames.length; i++) {
            String fieldName = leadFieldNames[i];
            String fieldLabel = leadFieldLabels[i];

            t.addField(fieldLabel, record.get(fieldName));
          }

          for (FieldDefinition fieldDef : fieldDefs) {
            // The name is lowercased to compare against the two excluded columns and uppercased to
            // look up the value. For example, "Rqo_Tran_Date_Alt" is skipped and never added.
            String name = fieldDef.getUniqueName().toLowerCase();
            if("rqo_tran_date_alt".equals(name)||"rqo_tran_time_alt".equals(name))
              continue;
            Object value = record.get(name.toUpperCase());

            // A `Timestamp` in a time field becomes a `java.sql.Time`, and in a date field a
            // `java.sql.Date`, each built from the same milliseconds. The `continue` stops the
            // generic add below from adding the field a second time. Values of other types, or
            // null, fall through and are added unchanged.
            if (fieldDef.isDataTypeTime()) {
              if (Timestamp.class.isInstance(value)) {
                t.addField(fieldDef.getLabel(), new Time(((Timestamp)value).getTime()));
                continue;
              }
            } else if (fieldDef.isDataTypeDate()) {
              if (Timestamp.class.isInstance(value)) {
                t.addField(fieldDef.getLabel(), new java.sql.Date(((Timestamp)value).getTime()));
                continue;
              }
            }
            t.addField(fieldDef.getLabel(), value);
          }
          _transactions.add(t);
        }
      }
    }
  }

  /**
   * Concatenates account type then activity type; for example, "A" and "B" give "AB". Returns ""
   * when either part is null.
   */
  private String getActivityAcronym() {
    if (_alert.getAlertTransAccountType() != null && _alert.getAlertTransActivityType() != null) {
      return _alert.getAlertTransAccountType() + _alert.getAlertTransActivityType();
    } else {
      return "";
    }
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

  public void setMaxTransactions(Integer maxTransactions) {
    _maxTransactions = maxTransactions;
  }

  public void setTxnConstraint(
    ECMTransactionConstraint txnConstraint) {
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
   * Accessors for the JiBX marshaller; each returns the same field as its plain getter.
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
    // Looks up the marshaller by the same class-name string that `JiBX_getName` returns.
    context.getMarshaller("com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert").marshal(this, context);
  }

  public String JiBX_getName() {
    return "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert";
  }
}
