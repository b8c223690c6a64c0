/*
 * After an alert action is saved, looks up the action's result id to decide whether an ECM checkin
 * event is wanted, and if it is, hands an integration task to a task executor. init must run after
 * the setters. It turns the configured system user into a principal that every later task carries,
 * and when that fails it sends a failure email instead of throwing. Settings come from the config
 * service inherited from EventAspect. Any error while choosing or submitting an event is reported
 * by email and log instead of being passed back to the code that saved the action.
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
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.task.TaskExecutor;

@Aspect
public class CheckinEventAspect extends EventAspect {

    private static final Log log = LogFactory.getLog(CheckinEventAspect.class);
    
    /**
     * The setter rejects null, and adviseAction submits every enabled event here.
     */
    private TaskExecutor _taskExecutor;
    /**
     * Set by init; stays null when init fails, and tasks created afterwards then carry a null
     * principal.
     */
    private AuthorizedPrincipal _systemPrincipal;
    private String _systemUser;
    private AuthorizationManager _authManager;
    private String _timestampFormat;
    private EmailSender _emailSender;

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        if (taskExecutor == null) {
            throw new IllegalArgumentException("TaskExecutor must be a non-null reference");
        }
        
        this._taskExecutor = taskExecutor;
    }
    
    /**
     * Blank values are ignored and leave any earlier value in place, so init sees null only when
     * no non-blank user was ever set; the value is stored trimmed, so " svc " becomes "svc".
     */
    public void setSystemUser(String systemUser) {
        if (StringUtils.isNotBlank(systemUser)) {
            _systemUser = systemUser.trim();
        }
    }
    
    public void setAuthManager(AuthorizationManager authManager) {
        _authManager = authManager;
    }
    
    public void setTimestampFormat(String timestampFormat) {
        _timestampFormat = timestampFormat;
    }
    
    public void setEmailSender(EmailSender emailSender) {
        _emailSender = emailSender;
    }
    
    /**
     * AuthorizationException is not rethrown, so startup continues and the failure shows only as a
     * stack trace and an email.
     */
    public void init() {
        try {
            if (_systemUser == null) {
                throw new AuthorizationException(
                    "Webapp system user is not specified. ECM cannot function without system user."
                );
            }
            
            _systemPrincipal = _authManager.createPrincipal(_systemUser, false);
            
            if (_systemPrincipal == null) {
                throw new AuthorizationException(
                    String.format(
                        "Unable to get principal for system user [%1$s]. ECM cannot function without a valid system user.",
                        _systemUser));
            }
        } catch (AuthorizationException e) {
            e.printStackTrace();
            sendInitFailureEmailNotificaiton(e);                 
        }
    }

    @After(
        "execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.saveAction*(com.ralnoro.finserv.creditfraud.fcm.domain.Action,..))"
        + "&& args(action,..)"
    )
    public void adviseAction(Action action) {
    	if (log.isDebugEnabled()) {
    		log.debug(String.format(
    				"Analyzing alert for checkin event: action id %d, result id %d", action.getActionID(), action.getResultId()));
    	}

    	ECMEventSetting setting = null;    	
    	try {
	        // The result id selects the setting, so result id 7 looks up setting 7; a missing
	        // setting only logs a warning and a disabled one sends nothing.
	        setting = getECMConfigService().getECMEventSettingByID(new Long(action.getResultId()));
	    	if (setting == null) {
	    		log.warn("Missing ECM setting for call result id " + action.getResultId());
	        } else if (setting.isSendECMEnabled()) {
	            if (log.isDebugEnabled()) {
	                log.debug("Processing checkin event: " + setting.getName());
	            }
	            
	            // Whether the task runs on another thread depends on the configured executor; an
	            // exception thrown by execute itself reaches the catch below.
	            Runnable task = createTask(action, setting);
	            _taskExecutor.execute(task);
	        }     	
	    } catch (Exception e) {
	        // setting is still null when the lookup itself threw, hence the fallback name.
	        String event = setting != null ? setting.getName() : "UNKNOWN CHECKIN";
	        sendEmailNotification(event, action, e);
	    	log.error(
	    		String.format(
	    			"Unexpected error when sending checkin event %s for action id %d, result id %d.", 
	    			event, action.getActionID(), action.getResultId()), 
	    		e
	        );
	    }
    }

    private void sendEmailNotification(String event, Action action, Exception e) {
        log.debug("Sending email notification for ECM task failure");
        ECMIntegrationUtil.sendEmailNotification(event, action, e);
    }

    /**
     * Best effort: any error, including a null or invalid _timestampFormat, which SimpleDateFormat
     * rejects, is logged and swallowed, so init never throws from here.
     */
    private void sendInitFailureEmailNotificaiton(Throwable t) {
        try {
            String subject = "ECMI Initialization Failure";
            String templateName = "com/ralnoro/finserv/creditfraud/ecm/ecmiInit-failure";        
            Map<String, Object> templateModel = new HashMap<String, Object>();
            templateModel.put("errorMessage", t.getMessage());
            SimpleDateFormat timestampFormatter = new SimpleDateFormat(_timestampFormat);
            templateModel.put("timestamp", timestampFormatter.format(new Date()));
            _emailSender.sendEmail(subject, templateName, templateModel);
        } catch (Exception e) {
        	log.error("Failed to send email notification : " + e.getMessage());
        	e.printStackTrace();
        }
    }
    
    /**
     * Fetches the task bean from the app registry on every call, so whether each event gets a new
     * instance depends on that bean's registry definition; the principal is the one resolved by
     * init.
     */
    private Runnable createTask(Action action, ECMEventSetting setting) {
        ECMAlertIntegrationTask task = (ECMAlertIntegrationTask) 
            AppRegistryFactory.getAppRegistry().getBean("ecmAlertIntegrationTask");
        task.setAction(action);
        task.setEventSetting(setting);
        task.setAuthorizedPrincipal(_systemPrincipal);
        return task;
    }

}
