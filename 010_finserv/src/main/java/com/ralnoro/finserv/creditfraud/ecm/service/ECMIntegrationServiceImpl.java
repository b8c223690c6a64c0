/*
 * Builds an ECMAlert either from an alert at checkout or from an action at checkin, trims it to
 * what the event setting allows, and issues it as the sendAlertToECM update on the inherited DAO.
 * Both public entry points return early when the setting disables sending. Otherwise they copy the
 * setting's name onto the alert as its event and clear the transactions or the action when the
 * setting turns those off. The private sendAlert then adds the grid template and site ID just
 * before the update. The alert service is needed for checkin and the recovery service for partial
 * failures; both are injected by setter.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ECMIntegrationServiceImpl extends BaseService implements ECMIntegrationService {

    private static final Log log = LogFactory.getLog(ECMIntegrationServiceImpl.class);
    /**
     * Read once at class load, so a later change to the log level does not switch this debug
     * output on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Collections.emptyList is immutable, so this one instance can be handed to every alert that
     * must carry no transactions.
     */
    private static final List<ECMTransaction> NO_TRANSACTIONS = Collections.emptyList();

    private AlertService _alertService;
    /**
     * Applied to every outgoing alert in sendAlert and stays null if the setter is never called.
     */
    private Long _defaultGridTemplateID;
    private MessageRecoveryService _messageRecoveryService;

    public void sendAlertForCheckout(Alert alert, ECMEventSetting setting) throws ServiceException, OptimisticLockException {

        // A disabled setting ends the call before any ECMAlert is built, so nothing is sent and no
        // warning is set.
        if (!setting.isSendECMEnabled()) {
            return;
        }
        final ECMAlert ecmAlert = new ECMAlert(alert);
        // Checkout has no action behind it, so the action ID is fixed at 0, with a transaction
        // limit of 1 under the ALERTED constraint.
        ecmAlert.setAlertActionID(0L);
        ecmAlert.setMaxTransactions(1);
        ecmAlert.setTxnConstraint(ECMAlert.ECMTransactionConstraint.ALERTED);
        // At checkout the sender is the current user from the authorization manager, while checkin
        // uses the username recorded on the action.
        ecmAlert.setUsername(_authorizationManager.getUsername());

        ecmAlert.setEvent(setting.getName()); // set the event name

        // Runs after construction, so the empty list replaces whatever transactions the ECMAlert
        // holds at this point.
        if (!setting.isSendTranEnabled()) {
            ecmAlert.setTransactions(NO_TRANSACTIONS);
        }
        if(!setting.isSendActionEnabled()){
            ecmAlert.setAlertAction(null);
        }
        sendAlert(ecmAlert);
    }

    public void sendAlertForCheckin(Action action, ECMEventSetting setting) throws ServiceException, OptimisticLockException {

        if (!setting.isSendECMEnabled()) {
            return;
        }

        // Reloads the alert by the action's alert ID, then copies the action's entity onto it
        // before wrapping.
        final Alert alert = _alertService.getAlert(action.getAlertID());
        alert.setEntity(action.getEntity()); // pass entity

        final ECMAlert ecmAlert = new ECMAlert(alert);
        ecmAlert.setAlertActionID(action.getActionID());
        ecmAlert.setUsername(action.getUsername());
        ecmAlert.setAlertAction(action);

        ecmAlert.setEvent(setting.getName());// set the event name

        if (!setting.isSendTranEnabled()) {
            ecmAlert.setTransactions(NO_TRANSACTIONS);
        }
        // Runs after setAlertAction(action) above, so a disabled action flag drops the action
        // itself while the action ID set above is still sent.
        if(!setting.isSendActionEnabled()){
            ecmAlert.setAlertAction(null);
        }
        sendAlert(ecmAlert);
    }

    /**
     * Only NoRecordsUpdatedException reaches the caller, as an OptimisticLockException. A partial
     * update puts a warning on the alert and records the failure for recovery. Any other Throwable
     * is logged, puts a warning on the alert and is not rethrown.
     */
    private void sendAlert(ECMAlert ecmAlert) throws ServiceException, OptimisticLockException {

        if (DEBUG) {
            log.debug("Sending alert:  " + ecmAlert.getAlert().getId());
        }
        try {
            // These calls sit inside the try, so a failure reading the system property reaches the
            // Throwable branch and only produces a warning.
            ecmAlert.setGridTemplateID(_defaultGridTemplateID);
            ecmAlert.setSiteID(getConfigurationService().getSystemPropertyValue("jms.request.systemSiteID"));
            // When the DAO is a MessagePayloadAwareDAO, this command name is the key it uses to
            // look up a marshaller and a template.
            _dao.update("sendAlertToECM", ecmAlert);

        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException("Unable to send alert to ECM", e);
        } catch (PartialUpdateException pue) {
            pue.printStackTrace();
            ecmAlert.getAlert().setWarningMessage("ecm.eventBroadcastProblem.message.txt");
            // The recovery record keeps the action ID (0 for a checkout send), the alert ID and
            // the event name with the exception's code and message.
            _messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.ECMI, ecmAlert.getAlertActionID(), ecmAlert.getAlert().getId(), ecmAlert.getEvent(), pue.getErrorCode(), pue.getMessage());
        } catch (Throwable t){
            log.error("Unable to send alert to ECM: " + ecmAlert.getAlert().getId(), t);
            ecmAlert.getAlert().setWarningMessage("ecm.eventBroadcastProblem.message.txt");
        }
    }

    public void setAlertService(AlertService alertService) {
        _alertService = alertService;
    }

    public void setMessageRecoveryService(MessageRecoveryService messageRecoveryService) {
        _messageRecoveryService = messageRecoveryService;
    }

    public void setDefaultGridTemplateID(Long defaultGridTemplateID) {
        _defaultGridTemplateID = defaultGridTemplateID;
    }

}
