/*
 * Performs one checkin send on its own thread, with its action, event setting and principal
 * supplied through setters. run installs the principal, calls sendAlertForCheckin and always
 * resets the principal to null afterwards. Any exception from the send is printed and reported by
 * email with the setting name, the action and the exception.
 */
package com.ralnoro.finserv.creditfraud.ecm.task;

import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.ecm.service.ECMIntegrationService;
import com.ralnoro.finserv.creditfraud.ecm.util.ECMIntegrationUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to send checked-in alert data to ECM as a separate task, sending an email notification on failure.
 */
public class ECMAlertIntegrationTask implements Runnable {

    public static final String BEAN_NAME = "ecmAlertIntegrationTask";

    private static final Log log = LogFactory.getLog(ECMAlertIntegrationTask.class);
    private static final boolean DEBUG = log.isDebugEnabled();

    private AuthorizationManager _authManager;
    private ECMIntegrationService _ecmIntegrationService;

    /**
     * Per-run state that must be set before run; a null setting or action would fail inside the
     * try and again while building the notification.
     */
    private Action _action;
    private AuthorizedPrincipal _authorizedPrincipal;
    private ECMEventSetting _setting;

    @Override
    public void run() {
        try {
            if (DEBUG) {
                log.debug("Executing task " + this.getClass().getName() + " on thread " + Thread.currentThread().getName());
            }
            // Set before the send so the checkin runs under the requesting user's principal; the
            // finally block clears it so it does not stay set after this task.
            _authManager.setPrincipal(_authorizedPrincipal);
            _ecmIntegrationService.sendAlertForCheckin(_action, _setting);
        } catch (Exception e) {
            e.printStackTrace();
            sendEmailNotification(_setting.getName(), _action, e);
        } finally {
            _authManager.setPrincipal(null);
        }
    }

    public void setAction(Action action) {
        _action = action;
    }

    public void setAuthManager(AuthorizationManager authManager) {
        _authManager = authManager;
    }

    public void setECMIntegrationService(ECMIntegrationService ecmIntegrationService) {
        _ecmIntegrationService = ecmIntegrationService;
    }

    private void sendEmailNotification(final String event, final Action action, Exception e) {
        if (DEBUG) {
            log.debug("Sending email notification for ECM task failure");
        }
        ECMIntegrationUtil.sendEmailNotification(event, action, e);
    }

    public void setAuthorizedPrincipal(AuthorizedPrincipal authorizedPrincipal) {
        _authorizedPrincipal = authorizedPrincipal;
    }

    public void setEventSetting(ECMEventSetting setting) {
        _setting = setting;
    }
}
