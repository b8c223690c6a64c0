/*
 * Watches saved actions and hands the ones that match a configured ECM event to an integration
 * task. addEventType turns each setting into a matcher that compares an action's result id with
 * the setting's id. After an AlertService saveAction* method returns, adviseAction takes the first
 * matcher that accepts the action, builds an ECMAlertIntegrationTask for it and submits the task
 * to the executor. init must run after setSystemUser and setAuthManager, because it resolves the
 * principal that every task is given. Failures in init and in task submission are reported by
 * email instead of being thrown.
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
 * Aspect for Alert Checkins. This will check saved actions against the
 * configured ECM event types. If the saved action matches an event, an ECMAlertIntegrationTask
 * is executed to process the message.
 * 
 */
@Aspect
public class CheckinEventAspect implements EventAspect {

    private static final Log log = LogFactory.getLog(CheckinEventAspect.class);

    /**
     * Read once when the class loads, so changing the log level later does not turn these debug
     * messages on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    private TaskExecutor _taskExecutor;

    /**
     * Set by init from _systemUser and stays null if init fails; createTask passes it to every
     * task as it is.
     */
    private AuthorizedPrincipal _systemPrincipal;

    private String _systemUser;

    private AuthorizationManager _authManager;

    private String _timestampFormat;

    private EmailSender _emailSender;

    /**
     * The keys are anonymous matchers that use identity equality, so each addEventType call adds a
     * new entry, even for a repeated setting id.
     */
    private Map<CheckinEventType, ECMEventSetting>  _checkinEventTypes = new HashMap<CheckinEventType, ECMEventSetting>();

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        if (taskExecutor == null){
            throw new IllegalArgumentException("TaskExecutor must be a non-null reference");            
        }
        _taskExecutor = taskExecutor;
    }

    public void setSystemUser(String systemUser) {
        // Null or blank values are ignored and leave the earlier value in place; surrounding
        // spaces are trimmed.
        if (StringUtils.isNotBlank(systemUser)) {
            _systemUser = systemUser.trim();
        }
    }

    public void setAuthManager(AuthorizationManager authManager) {
        _authManager = authManager;
    }

    /**
     * Neither a missing user nor an unresolvable principal is propagated: each is printed and
     * emailed, so startup goes on with _systemPrincipal null.
     */
    public void init() {
        try {
            if (_systemUser == null) {
                throw new AuthorizationException("Webapp system user is not specified. "
                        + "ECM cannot function without system user.");
            }
            _systemPrincipal = _authManager.createPrincipal(_systemUser, false);
            if (_systemPrincipal == null) {
                throw new AuthorizationException(String.format("Unable to get principal for system user [%1$s]. "
                        + "ECM cannot function without a valid system user.", _systemUser));
            }
        } catch (AuthorizationException e) {
            e.printStackTrace();
            this.sendInitFailureEmailNotificaiton(e);
        }
    }     
    /**
     * Sends the error message and the current time, formatted with _timestampFormat, through the
     * named template. Any exception, including one from a null format or sender, is logged and
     * swallowed, so init never fails from here.
     */
    private void sendInitFailureEmailNotificaiton(Throwable t) {
        try {
            String subject = "ECMI Initialization Failure";

            Map<String, Object> templateModel = new HashMap<String, Object>();
            templateModel.put("errorMessage", t.getMessage());

            SimpleDateFormat timestampFormatter = new SimpleDateFormat(_timestampFormat);
            templateModel.put("timestamp", timestampFormatter.format(new Date()));

            _emailSender.sendEmail(subject, "com/ralnoro/finserv/creditfraud/ecm/ecmiInit-failure", templateModel);
        } catch (Exception e) {
            log.error("Failed to send email notification : " + e.getMessage());
            e.printStackTrace();
            // We have to protect ourselves here if sending failure notification has an issue
        }
    }      
    
    private Runnable createTask(Action action, ECMEventSetting setting){
        // The task bean is fetched from the application registry on every call, then given this
        // action, its setting and the system principal.
        ECMAlertIntegrationTask task = (ECMAlertIntegrationTask)AppRegistryFactory.getAppRegistry().getBean("ecmAlertIntegrationTask");  
        task.setAction(action);
        task.setEventSetting(setting);
        task.setAuthorizedPrincipal(this._systemPrincipal);
        return task;
    }
    
    /**
     * Runs only after a matching save method returns normally, and binds that method's first
     * argument, which must be an Action, to action.
     */
    @AfterReturning("execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.saveAction*(com.ralnoro.finserv.creditfraud.fcm.domain.Action,..))"
            + "&& args(action,..)"
    )
    public void adviseAction(Action action) {
        if (DEBUG) {
           log.debug("Advising action:  "+action.getActionID());
        }

        CheckinEventType firedEventType = getFiredEventFor(action);
        if (firedEventType != null) {
            if (DEBUG) {
                log.debug("Checkin alert detected");
            }
            String event = "";
            ECMEventSetting setting = _checkinEventTypes.get(firedEventType);
            Runnable task = createTask(action, setting);
            try {
                if (DEBUG) {
                    log.debug("Executing task in separate thread");                    
                }
                // If the executor runs tasks on another thread, errors inside the task never reach
                // the catch below; only errors from submission do.
                _taskExecutor.execute(task);
            } catch (Exception e) {
                event = setting.getName();

                this.sendEmailNotification(event, action, e);
                log.error("Unexpected error when sending a checkin event: " + event, e);
            }
        }
    }


    /**
     * Returns the first matcher that accepts the action. HashMap order is unspecified, so when two
     * settings share a result id, either one may win.
     */
    private CheckinEventType getFiredEventFor(Action action) {

        for ( CheckinEventType checkinEventType : _checkinEventTypes.keySet()) {
            if (checkinEventType.isFireEventFor(action)) {
                return checkinEventType;
            }
        }
        return null;
    }

    private void sendEmailNotification(String event, Action action, Exception e) {
        if (DEBUG) {
            log.debug("Sending email notification for ECM task failure");
        }
        ECMIntegrationUtil.sendEmailNotification(event, action, e);
    }


    @Override
    public void addEventType(ECMEventSetting setting) {

        try {
            // Add settings to the map
            final int resultId = setting.getId();
            _checkinEventTypes.put(
                    new CheckinEventType() {
                        @Override
                        public boolean isFireEventFor(Action action) {
                                // resultId is copied into a final local so that the anonymous
                                // class can capture it; for example, a setting with id 7 fires for
                                // any action whose getResultId() is 7.
                                return action.getResultId() == resultId;
                        }
                    }, setting);

        } catch (Exception e) {
            // Failures while building the entry are rethrown unchecked, with the event name
            // attached. If setting itself is null, building this message throws as well.
            throw new RuntimeException("A problem was encountered when processing event name:  "+setting.getName(),e);
        }
    }

    public void setTimestampFormat(String timestampFormat) {
        this._timestampFormat = timestampFormat;
    }

    public void setEmailSender(EmailSender emailSender) {
        this._emailSender = emailSender;
    }

}
