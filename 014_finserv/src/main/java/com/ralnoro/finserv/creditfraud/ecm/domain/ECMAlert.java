package com.ralnoro.finserv.creditfraud.ecm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class represents an ECM alert object, it adds support for lead transactions
 * to the alert.
 */
@XmlRootElement(name = "ecmi")
@XmlAccessorType(XmlAccessType.FIELD)
public class ECMAlert {
	// Add new lead transaction fields here
	private final static String[] leadFieldNames = {"RQO_DATETIME", "TRANSACTION_NAME", "TRANSACTION_ID", "CREATE_ALERT_IND"};
	/**
	 * These labels pair with leadFieldNames by index. Both arrays must have the same length, or
	 * loadTransactions fails or drops fields.
	 */
	private final static String[] leadFieldLabels = {"timestamp", "type", "id", "createdAlert"};

	/**
	 * Which transactions are loaded for the alert.
	 */
	@XmlEnum
	public static enum ECMTransactionConstraint {
		@XmlEnumValue(value = "FRAUD") FRAUD,
		@XmlEnumValue(value = "ALERTED") ALERTED
	}

	/**
	 * Gets some injected services.
	 * @return The Transaction Service
	 */
	private TransactionService getTransactionService() {
		return (TransactionService) AppRegistryFactory.getAppRegistry().getBean("transactionService");
	}

	@XmlElement(name = "alert")
	private Alert _alert;

	@XmlElement(name = "transactions")
	private List<ECMTransaction> _transactions;

	@XmlElement(name = "gridTemplateID")
	private Long _gridTemplateID;

	@XmlElement(name = "alertActionID")
	private Long _alertActionID = 0l;

	@XmlElement(name = "username")
	private String _username;

	@XmlElement(name = "event")
	private String _event;

	@XmlElement(name = "siteID")
	private String _siteID;

	@XmlElement(name = "maxTransactions")
	private Integer _maxTransactions = -1;

	@XmlElement(name = "txnConstraint")
	private ECMTransactionConstraint _txnConstraint = ECMTransactionConstraint.FRAUD;

	/**
	 * No-arg constructor for JAXB purposes.
	 */
	public ECMAlert() {
		// do nothing
	}

	/**
	 * Instantiates a new ECMAlert.
	 * @param alert The alert.
	 */
	public ECMAlert(Alert alert) {
		_alert = alert;
	}

	/**
	 * Set ECM-specific Grid Template ID for display in ECM.
	 * @param gridTemplateID the grid template ID
	 */
	public void setGridTemplateID(Long gridTemplateID) {
		_gridTemplateID = gridTemplateID;
	}

	/**
	 * Gets the alert.
	 * @return the alert
	 */
	public Alert getAlert() {
		return _alert;
	}

	/**
	 * Gets the transactions, loads them if necessary based on the set alert request and considerations.
	 * @return the transactions
	 */
	public List<ECMTransaction> getTransactions() {
		// Loading happens only while the list is null. A list passed to setTransactions, even an
		// empty one, stops the load. If the service returns null, the list stays null and the next
		// call loads again.
		if (_transactions == null) {
			loadTransactions();
		}
		return _transactions;
	}

	/**
	 * Sets the transactions.
	 * @param transactions the new transactions
	 */
	public void setTransactions(List<ECMTransaction> transactions) {
		_transactions = transactions;
	}

	/**
	 * Loads transactions. This method loads a limited set of transaction data, specifically
	 * defined by the lead fields defined in the static arrays at the top of this file and
	 * any currently defined grid fields for this request.
	 */
	private void loadTransactions() {
		TransactionParams txnParms = new TransactionParams();
		// The alert must be set. The no-arg constructor leaves it null, so loading would throw
		// here.
		txnParms.setEntityID(_alert.getEntityID());
		txnParms.setEntityType(_alert.getAlertType());
		txnParms.setOrgNodeName(_alert.getOrgNodeName());
		txnParms.setGridTemplateID(_gridTemplateID);
		txnParms.setAlertTransID(_alert.getAlertTransID());
		// Any value other than FRAUD, including null, maps to ALERTED. Only a non-null ALERTED
		// adds the sort columns below.
		txnParms.setTransactionConstraint((_txnConstraint == ECMTransactionConstraint.FRAUD ?
				TransactionParams.TransactionConstraint.FRAUD : TransactionParams.TransactionConstraint.ALERTED));
		if (_txnConstraint == ECMTransactionConstraint.ALERTED) {
			// Under a row limit, rows are kept in this order: higher create_alert_ind first, then
			// the latest date and time. With maxTransactions 1, only that top row is returned.
			txnParms.addSortColumn("create_alert_ind", TransactionParams.SortColumn.Order.DESC);
			txnParms.addSortColumn("rqo_tran_date_alt", TransactionParams.SortColumn.Order.DESC);
			txnParms.addSortColumn("rqo_tran_time_alt", TransactionParams.SortColumn.Order.DESC);
			txnParms.setActivityAcronym(getActivityAcronym());
		}
		txnParms.setMaxRows(_maxTransactions);
		// A failing service call is thrown on, so the alert does not end up with an empty
		// transaction list instead of an error.
		List<TransactionData> transactionData = Collections.emptyList();
		try {
			transactionData = getTransactionService().getTransactionData(txnParms);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to load the alert's transactions", e);
		}

		if (transactionData != null) {
			_transactions = new ArrayList<ECMTransaction>();
			for (TransactionData data : transactionData) {
				List<FieldDefinition> fieldDefs = data.getFieldDefinitions();
				List<Map<String, Object>> values = data.getDataValues();
				for (Map<String, Object> record : values) {
					ECMTransaction t = new ECMTransaction();

					// lead fields
					for (int i = 0; i < leadFieldNames.length; i++) {
						String fieldName = leadFieldNames[i];
						String fieldLabel = leadFieldLabels[i];
						t.addField(fieldLabel, (record.get(fieldName) == null ? "" : record.get(fieldName).toString()));
					}

					// grid fields
					for (FieldDefinition fieldDef : fieldDefs) {
						// The match ignores case. The two date and time sort columns are never
						// emitted as grid fields, whatever case the definition uses.
						String name = fieldDef.getUniqueName().toLowerCase();
						if ("rqo_tran_date_alt".equals(name) || "rqo_tran_time_alt".equals(name)) {
							continue;
						}
						// Record keys are looked up in upper case. A column stored under any other
						// case reads as null and is emitted as "".
						Object value = record.get(name.toUpperCase());
						if (fieldDef.isDataTypeTime()) {
							// convert timestamps to time-only
							if (Timestamp.class.isInstance(value)) {
								// This keeps only the time of day, in hh:mm:ss form and the JVM
								// default time zone.
								t.addField(fieldDef.getLabel(), new Time(((Timestamp)value).getTime()).toString());
								continue;
							}
						}
						else if (fieldDef.isDataTypeDate()) {
							// convert timestamps to date-only
							if (Timestamp.class.isInstance(value)) {
								// This keeps only the date, in yyyy-mm-dd form and the JVM default
								// time zone.
								t.addField(fieldDef.getLabel(), new Date(((Timestamp)value).getTime()).toString());
								continue;
							}
						}
						// Time and date fields whose value is not a Timestamp fall through to
						// plain toString.
						t.addField(fieldDef.getLabel(), (value == null ? "" : value.toString()));
					}
					_transactions.add(t);
				}
			}
		}
	}

	/**
	 * Gets the activity acronym
	 * @return the activity acronym for the alert
	 */
	private String getActivityAcronym() {
		if (_alert.getAlertTransAccountType() != null && _alert.getAlertTransActivityType() != null) {
			// The two parts are simply joined, e.g. "A" and "B" give "AB". If either part is null,
			// the acronym is "".
			return _alert.getAlertTransAccountType() + _alert.getAlertTransActivityType();
		} else {
			return "";
		}
	}

	/**
	 * Gets the alert action ID if applicable.
	 * @return the alert action ID
	 */
	public Long getAlertActionID() {
		return _alertActionID;
	}

	/**
	 * Sets the alert action id, if appropriate.
	 * @param alertActionID the alert action ID
	 */
	public void setAlertActionID(Long alertActionID) {
		_alertActionID = alertActionID;
	}

	/**
	 * Gets the username.
	 * @return the username
	 */
	public String getUsername() {
		return _username;
	}

	/**
	 * Sets the username
	 * @param username the username
	 */
	public void setUsername(String username) {
		_username = username;
	}

	/**
	 * Sets the max transactions to retrieve for this alert
	 * @param maxTransactions the max transactions
	 */
	public void setMaxTransactions(Integer maxTransactions) {
		_maxTransactions = maxTransactions;
	}

	/**
	 * Sets the transaction constraint at the alert level.
	 * @param txnConstraint the transaction constraint
	 */
	public void setTxnConstraint(ECMTransactionConstraint txnConstraint) {
		_txnConstraint = txnConstraint;
	}

	/**
	 * Gets the current ECM event for this object
	 * @return the ecm event
	 */
	public String getEvent() {
		return _event;
	}

	/**
	 * Sets the current ECM event for this object.
	 * @param event the event
	 */
	public void setEvent(String event) {
		_event = event;
	}

	/**
	 * Gets the FCM SiteID of the FCM system where this alert originated.
	 * @return the site ID
	 */
	public String getSiteID() {
		return _siteID;
	}

	/**
	 * Sets the FCM SiteID of the FCM system where this alert originated.
	 * @param siteID the site ID
	 */
	public void setSiteID(String siteID) {
		_siteID = siteID;
	}
}
