/*
 * Turns alert checkout and check-in events into ECMAlert messages and sends them through the DAO
 * statement "sendAlertToECM". Each public method first checks the ECMEventSetting, fills in the
 * alert, action, user and event name, then strips transactions or the action as the setting
 * requires. Both hand off to sendAlert, which adds the grid template and site ID, forces the
 * transaction load and writes the message. Most send failures are turned into a warning on the
 * alert rather than thrown.
 */
package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.BaseService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standard implementation of the ECMIntegrationService interface.
 */
public class ECMIntegrationServiceImpl extends BaseService implements ECMIntegrationService {
	private static final Logger log = LogManager.getLogger(ECMIntegrationServiceImpl.class);
	/**
	 * A non-null list, so that ECMAlert.getTransactions sees transactions as already set and never
	 * queries the transaction service.
	 */
	private static final List<ECMTransaction> NO_TRANSACTIONS = Collections.emptyList();

	private AlertService _alertService;
	private Long _defaultGridTemplateID;
	private MessageRecoveryService _messageRecoveryService;

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ecm.service.ECMIntegrationService#sendAlertForCheckout(com.ralnoro.finserv.creditfraud.fcm.domain.Alert, com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting)
	 */
	@Override
	public void sendAlertForCheckout(Alert alert, ECMEventSetting setting) throws ServiceException, OptimisticLockException {
		// A disabled setting sends nothing and leaves the alert untouched.
		if (!setting.isSendECMEnabled()) return;

		ECMAlert ecmAlert = (new ECMAlert(alert));
		ecmAlert.setAlertActionID(0l);
		// Together with the ALERTED constraint below, this loads at most one transaction, sorted
		// so the alerted one comes first.
		ecmAlert.setMaxTransactions(1);
		ecmAlert.setTxnConstraint(ECMAlert.ECMTransactionConstraint.ALERTED);
		ecmAlert.setUsername(_authorizationManager.getUsername());
		ecmAlert.setEvent(setting.getName());

		if (!setting.isSendTranEnabled()) {
			// Without this, sendAlert's call to getTransactions would lazily load transactions
			// from the transaction service.
			ecmAlert.setTransactions(NO_TRANSACTIONS);
		}
		if (!setting.isSendActionEnabled()) {
			// This clears the action on the caller's own Alert object, not on a copy, since
			// ECMAlert keeps the reference it was given.
			ecmAlert.getAlert().setAlertAction(null);
		}

		sendAlert(ecmAlert);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ecm.service.ECMIntegrationService#sendAlertForCheckin(com.ralnoro.finserv.creditfraud.fcm.domain.Action, com.ralnoro.finserv.creditfraud.fcm.domain.Alert, com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting)
	 */
	@Override
	public void sendAlertForCheckin(Action action, Alert alert, ECMEventSetting setting) throws ServiceException,
			OptimisticLockException {
		if (!setting.isSendECMEnabled()) return;

		if (alert == null) {
			// When no alert is passed in, the alert is looked up by the action's alert ID, so the
			// action must carry one.
			alert = _alertService.getAlert(action.getAlertID());
		}
		alert.setEntity(action.getEntity());

		ECMAlert ecmAlert = (new ECMAlert(alert));
		ecmAlert.setAlertActionID(action.getActionID());
		ecmAlert.setUsername(action.getUsername());
		ecmAlert.getAlert().setAlertAction(action);
		// Other events keep the ECMAlert defaults: all rows (max -1) under the FRAUD constraint.
		if ("AUTOFULFILLMENT".equals(setting.getName())) {
			ecmAlert.setMaxTransactions(1);
			ecmAlert.setTxnConstraint(ECMAlert.ECMTransactionConstraint.ALERTED);
		}
		ecmAlert.setEvent(setting.getName());

		if (!setting.isSendTranEnabled()) {
			ecmAlert.setTransactions(NO_TRANSACTIONS);
		}
		// This undoes the action set a few lines up, so the message carries no action.
		if (!setting.isSendActionEnabled()) {
			ecmAlert.getAlert().setAlertAction(null);
		}

		sendAlert(ecmAlert);
	}

	/**
	 * Send alert.
	 * @param ecmAlert the ECM alert object to send
	 * @throws ServiceException the service exception
	 * @throws OptimisticLockException the optimistic lock exception
	 */
	private void sendAlert(ECMAlert ecmAlert) throws ServiceException, OptimisticLockException {
		if (log.isDebugEnabled()) log.debug("Sending alert:  " + ecmAlert.getAlert().getId());
		try {
			// This must come before getTransactions below, because the lazy load puts the grid
			// template ID into the transaction query.
			ecmAlert.setGridTemplateID(_defaultGridTemplateID);
			String siteID = getConfigurationService().getSystemPropertyValue("jms_request_system_site_id");
			ecmAlert.setSiteID(siteID);
			// The getter runs loadTransactions when the list is still null, so the message is
			// written with its transactions filled in. A load failure comes out as
			// IllegalStateException and falls to the Throwable branch.
			ecmAlert.setTransactions(ecmAlert.getTransactions()); // lazy load transactions here
			_dao.update("sendAlertToECM", ecmAlert);
			if (log.isDebugEnabled()) log.debug("Sent alert:  " + ecmAlert.getAlert().getId());
		} catch (NoRecordsUpdatedException e) {
			// No updated records surface as an optimistic lock failure. A partial update is
			// recorded for recovery and flagged on the alert. Any other failure is logged and
			// flagged on the alert.
			throw new OptimisticLockException("Unable to send alert to ECM", e);
		} catch (PartialUpdateException pue) {
			pue.printStackTrace();
			ecmAlert.getAlert().setWarningMessage("ecm.eventBroadcastProblem.message.txt");

			// The failed message is saved under its action ID, alert ID and event, together with
			// the error code and text.
			_messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.ECMI,
					ecmAlert.getAlertActionID(),
					Long.valueOf(ecmAlert.getAlert().getId()),
					ecmAlert.getEvent(),
					pue.getErrorCode(),
					pue.getMessage());

		} catch (Throwable t) {
			log.error("Unable to send alert to ECM: " + ecmAlert.getAlert().getId(), t);
			ecmAlert.getAlert().setWarningMessage("ecm.eventBroadcastProblem.message.txt");
		}
	}

	/**
	 * Sets the alert service.
	 * @param alertService the new alert service
	 */
	public void setAlertService(AlertService alertService) {
		_alertService = alertService;
	}

	/**
	 * Sets the message recovery service.
	 * @param messageRecoveryService the new message recovery service
	 */
	public void setMessageRecoveryService(MessageRecoveryService messageRecoveryService) {
		this._messageRecoveryService = messageRecoveryService;
	}

	/**
	 * Sets the default grid template ID.
	 * @param defaultGridTemplateID the new default grid template ID
	 */
	public void setDefaultGridTemplateID(Long defaultGridTemplateID) {
		_defaultGridTemplateID = defaultGridTemplateID;
	}
}
