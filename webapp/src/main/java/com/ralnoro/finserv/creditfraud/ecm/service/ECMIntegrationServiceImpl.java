/*
 * Broadcasts alert checkout and checkin events to ECM. Both public methods return without sending
 * when the event setting disables ECM. Otherwise they build an `ECMAlert`, apply the setting's
 * switches for transactions and action, and pass it to `sendAlert`. `sendAlert` adds the default
 * grid template ID and the site ID from a system property, then writes the alert through the
 * `_dao` "sendAlertToECM" update. A write that updates nothing surfaces as
 * `OptimisticLockException`; other failures flag the alert with a warning instead of being thrown.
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
   * Setting this shared empty list stops `ECMAlert` from loading transactions, because its lazy
   * load runs only while the list is null.
   */
  private static final List<ECMTransaction> NO_TRANSACTIONS = Collections.emptyList();

  private AlertService _alertService;
  private Long _defaultGridTemplateID;
  private MessageRecoveryService _messageRecoveryService;

  public ECMIntegrationServiceImpl() {
  }

  @Override
  public void sendAlertForCheckout(Alert alert, ECMEventSetting setting) throws ServiceException, OptimisticLockException {
    if(!setting.isSendECMEnabled())
      return;

    ECMAlert ecmAlert = new ECMAlert(alert);
    // Checkout carries no action, so the action ID is 0, the same as the `ECMAlert` default.
    ecmAlert.setAlertActionID(0L);

    // One transaction under the ALERTED constraint: the first row of its descending sort.
    ecmAlert.setMaxTransactions(1);
    ecmAlert.setTxnConstraint(ECMAlert.ECMTransactionConstraint.ALERTED);
    // Checkout takes the current user from the authorization manager, whereas checkin uses the
    // action's username.
    ecmAlert.setUsername(_authorizationManager.getUsername());
    ecmAlert.setEvent(setting.getName());
    
    if(!setting.isSendTranEnabled())
      ecmAlert.setTransactions(NO_TRANSACTIONS);

    if(!setting.isSendActionEnabled())
      ecmAlert.setAlertAction(null);

    sendAlert(ecmAlert);
  }

  @Override
  public void sendAlertForCheckin(Action action, ECMEventSetting setting) throws ServiceException, OptimisticLockException {
    if(!setting.isSendECMEnabled())
      return;

    // The alert is reloaded by the action's alert ID and given the action's entity before being
    // wrapped.
    Alert alert = _alertService.getAlert(action.getAlertID());
    alert.setEntity(action.getEntity());

    ECMAlert ecmAlert = new ECMAlert(alert);
    ecmAlert.setAlertActionID(action.getActionID());
    ecmAlert.setUsername(action.getUsername());
    ecmAlert.setAlertAction(action);

    // Only the AUTOFULFILLMENT event is limited to one ALERTED transaction; every other event
    // keeps FRAUD and the -1 default.
    if("AUTOFULFILLMENT".equals(setting.getName())) {
      ecmAlert.setMaxTransactions(1);
      ecmAlert.setTxnConstraint(ECMAlert.ECMTransactionConstraint.ALERTED);
    }

    ecmAlert.setEvent(setting.getName());

    if(!setting.isSendTranEnabled())
      ecmAlert.setTransactions(NO_TRANSACTIONS);

    if(!setting.isSendActionEnabled())
      ecmAlert.setAlertAction(null);

    sendAlert(ecmAlert);
  }

  private void sendAlert(ECMAlert ecmAlert) throws ServiceException, OptimisticLockException {
    if(log.isDebugEnabled())
      log.debug("Sending alert:  " + ecmAlert.getAlert().getId());

    try {
      // Set before the write because `ECMAlert` reads the grid template ID whenever it loads
      // transactions.
      ecmAlert.setGridTemplateID(_defaultGridTemplateID);
      ecmAlert.setSiteID(getConfigurationService().getSystemPropertyValue("jms.request.systemSiteID"));

      _dao.update("sendAlertToECM", ecmAlert);
      
      log.debug("Sent alert:  " + ecmAlert.getAlert().getId());
    } catch(NoRecordsUpdatedException e) {
      // The caller receives the no-rows case as an optimistic lock failure.
      throw new OptimisticLockException("Unable to send alert to ECM", e);
    } catch(PartialUpdateException pue) {
        pue.printStackTrace();
        // The exception is not rethrown, so the caller continues with the warning key set on the
        // alert.
        ecmAlert.getAlert().setWarningMessage("ecm.eventBroadcastProblem.message.txt");
        
        // Record the failed broadcast for later recovery
        _messageRecoveryService.saveMessageFailure(MessageRecoveryService.MessageType.ECMI,
            ecmAlert.getAlertActionID(),
            Long.valueOf(ecmAlert.getAlert().getId()),
            ecmAlert.getEvent(),
            pue.getErrorCode(),
            pue.getMessage());
    } catch(Throwable t)  {
        // Any other failure is logged and flagged on the alert as a broadcast problem.
        log.error("Unable to send alert to ECM:  " + ecmAlert.getAlert().getId(), t);
        // This also catches the `IllegalStateException` that `ECMAlert` throws when its
        // transaction load fails, so such a failure is logged and flagged rather than passed to
        // the caller.
        ecmAlert.getAlert().setWarningMessage("ecm.eventBroadcastProblem.message.txt");
    }
  }

  /**
   * Collaborators and the default grid template ID are injected through these setters.
   */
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
