/*
 * Sends ECM checkin events after alert actions are saved and after IVR auto fulfillment returns an
 * action. Each advice method looks up an ECM event setting and, when that setting allows sending,
 * fetches an ECMAlertIntegrationTask from the app registry, fills it with the action, the setting
 * and the system principal, and passes it to the task executor. init must run after setSystemUser
 * and setAuthManager, because it builds the system principal that every task is given. Failures in
 * init and in the advice are caught, emailed and logged rather than rethrown, so neither
 * application startup nor the advised service call fails because of ECM.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.ecm.task.ECMAlertIntegrationTask;
import com.ralnoro.finserv.creditfraud.ecm.util.ECMIntegrationUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailSender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.task.TaskExecutor;

/**
 * Advice checkin event is sent to ECM when action is changed
 * 
 */
@Aspect
public class CheckinEventAspect extends EventAspect {
    private static final Log log = LogFactory.getLog(CheckinEventAspect.class);

    public static final String EVENT_TYPE_CHECKIN = "CHECKIN";
    public static final String AUTOFULFILLMENT_EVENT = "AUTOFULFILLMENT";

    /**
     * The executor that runs each integration task; the setter rejects null so a missing executor
     * fails at configuration time.
     */
    private TaskExecutor _taskExecutor;

    // authorized principal for the system user
    private AuthorizedPrincipal _systemPrincipal;
    // system user to perform ECM updates
    private String _systemUser;

    /**
     * Used only by init to turn the system user name into a principal.
     */
    private AuthorizationManager _authManager;
    
    // format to be used for error email notification timestamping
    private String _timestampFormat;
    
    // sender of error email notifications
    private EmailSender _emailSender;

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        if (taskExecutor == null) {
            throw new IllegalArgumentException("TaskExecutor must be a non-null reference");
        }
        _taskExecutor = taskExecutor;
    }

    /**
     * Null or blank names are ignored, leaving the field null, which makes init report a missing
     * system user.
     */
    public void setSystemUser(String systemUser) {
        if (StringUtils.isNotBlank(systemUser)) {
            _systemUser = systemUser.trim();
        }
    }

    public void setAuthManager(AuthorizationManager authManager) {
        _authManager = authManager;
    }

    /**
     * This pattern is handed to SimpleDateFormat; a missing or invalid pattern makes the
     * init-failure email throw, which is caught and logged.
     */
    public void setTimestampFormat(String timestampFormat) {
        _timestampFormat = timestampFormat;
    }
    
    public void setEmailSender(EmailSender emailSender) {
        this._emailSender = emailSender;
    }

    /**
     * When init fails, _systemPrincipal stays null and later tasks are still created with that
     * null principal.
     */
    public void init() {
        try {
            log.debug("Initializing CheckinEventAspect...");
            if (_systemUser == null) {
                throw new AuthorizationException(
                        "Webapp system user is not specified. ECM cannot function without system user.");
            }
            _systemPrincipal = _authManager.createPrincipal(_systemUser, false);
            if (_systemPrincipal == null) {
                throw new AuthorizationException(String.format(
                        "Unable to get principal for system user [%1$s]. ECM cannot function without a valid system user.",
                        _systemUser));
            }
        } catch (AuthorizationException e) {
            // The exception is not rethrown, so the container finishes startup; the failure is
            // reported only by stack trace and email.
            e.printStackTrace();
            // notify about the failure by email
            sendInitFailureEmailNotificaiton(e);
        }
    }

    /**
     * Runs only when a saveAction* method on AlertService returns normally, with its first
     * parameter of type Action bound as the action.
     */
    @AfterReturning("execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.saveAction*(com.ralnoro.finserv.creditfraud.fcm.domain.Action,..))"
            + "&& args(action,..)")
    public void adviseAction(Action action) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Analyzing alert for checkin event: action id %d, result id %d",
                    action.getActionID(), action.getResultId()));
        }
        ECMEventSetting setting = null;
        try {
            // The action's result id doubles as the event setting id, and a null result id maps to
            // 0; for example, result id 12 looks up setting 12.
            Long eventId = new Long((action.getResultId() == null ? 0 : action.getResultId()
                                                                                 .intValue()));
            setting = getECMConfigService().getECMEventSettingByID(eventId);

            // A missing setting only logs a warning, and a setting with sending disabled is
            // skipped silently; in both cases no task is created.
            if (setting == null) {
                log.warn("Missing ECM event setting for event id " + eventId);
            } else if (setting.isSendECMEnabled()) {
                if (log.isDebugEnabled()) {
                    log.debug("Processing checkin event: " + setting.getName());
                }
                Runnable task = createTask(action, setting);
                _taskExecutor.execute(task);
            }
        } catch (Exception e) {
            // If the failure came before a setting was found, the notification and log use a
            // generic event name.
            String event = (setting != null ? setting.getName() : "UNKNOWN CHECKIN");
            sendEmailNotification(event, action, e);
            log.error(String.format(
                    "Unexpected error when sending checkin event %s for action id %d, result id %d.",
                    event, action.getActionID(), action.getResultId()), e);
        }
    }

    /**
     * The returning clause binds the method's return value, not an argument, as the action to
     * report.
     */
    @AfterReturning(pointcut = "execution(* com.ralnoro.finserv.creditfraud.ivr.service.IVRService.sendAutoFulfillment(..))",
                    returning = "action")
    public void adviseAutoFulfillment(Action action) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Analyzing alert for auto fulfillment event: action id %d", action.getActionID()));
        }
        ECMEventSetting setting = null;
        try {
            // Auto fulfillment has no result id to key on, so its setting is found by event type
            // CHECKIN and name AUTOFULFILLMENT.
            setting = getECMConfigService().getECMEventSettingByName(EVENT_TYPE_CHECKIN,
                                                                     AUTOFULFILLMENT_EVENT);

            if (setting == null) {
                log.warn("Missing ECM event setting for " + AUTOFULFILLMENT_EVENT);
            } else if (setting.isSendECMEnabled()) {
                if (log.isDebugEnabled()) {
                    log.debug("Processing checkin event: " + setting.getName());
                }
                Runnable task = createTask(action, setting);
                _taskExecutor.execute(task);
            }
        } catch (Exception e) {
            String event = (setting != null ? setting.getName() : "UNKNOWN CHECKIN");
            sendEmailNotification(event, action, e);
            log.error(String.format(
                    "Unexpected error when sending checkin event %s for action id %d.", event,
                    action.getActionID()), e);
        }
    }

    private void sendEmailNotification(String event, Action action, Exception e) {
        log.debug("Sending email notification for ECM task failure");
        ECMIntegrationUtil.sendEmailNotification(event, action, e);
    }

    /**
     * Builds a template model from the error message and the current time in _timestampFormat,
     * then emails it with the ECMI init-failure template. Any failure here is logged and swallowed
     * so init never throws.
     */
    private void sendInitFailureEmailNotificaiton(Throwable t) {
        try {
            String subject = "ECMI Initialization Failure";
            Map<String, Object> templateModel = new HashMap<String, Object>();
            templateModel.put("errorMessage", t.getMessage());
            // set timestamp to error email
            SimpleDateFormat timestampFormatter = new SimpleDateFormat(_timestampFormat);
            templateModel.put("timestamp", timestampFormatter.format(new Date()));

            _emailSender.sendEmail(subject, "com/ralnoro/finserv/creditfraud/ecm/ecmiInit-failure", templateModel);
        } catch (Exception e) {
            log.error("Failed to send email notification : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A task is fetched from the app registry on each call and filled with this action, setting
     * and system principal. A registry bean of another type raises ClassCastException, which the
     * calling advice catches and reports.
     */
    private Runnable createTask(Action action, ECMEventSetting setting) {
        ECMAlertIntegrationTask task = (ECMAlertIntegrationTask) AppRegistryFactory.getAppRegistry()
                                                                                   .getBean("ecmAlertIntegrationTask");
        task.setAction(action);
        task.setEventSetting(setting);
        task.setAuthorizedPrincipal(_systemPrincipal);
        return task;
    }
}
