package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.NotificationForm;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * This class serves as the actions for a notification
 */
public class NotificationActions extends DispatchAction
{
    /** The Constant audit. */
    private static final Logger audit = LogManager.getLogger("Audit.Manager.NotificationActions");
    
    private Log log = LogFactory.getLog(this.getClass());
    
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    
    private GroupService _groupService = (GroupService) _appRegistry.getBean("groupService");
    
    private UserAdminService _userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");

    /** Cached audit annotation of saveNotification, handed to the audit context. */
    private static Audit saveNotificationAudit;
    
    /**
     * Constructor
     */
    public NotificationActions()
    {
    }

    /**
     * Loads the active teams and users for defining a notification
     * 
     * @throws ApplicationException
     */
    public ActionForward createNotification(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest req,
                                            HttpServletResponse res) throws ApplicationException
    {
        // Get all the teams
        List teams = _groupService.getActiveTeams(null);
        req.setAttribute("teams", teams);
        
        // Get all the users
        List activeUsers = _userAdminService.getActiveUsers();
        req.setAttribute("activeUsers", activeUsers);
        
        return mapping.findForward("defineNotification");
    }

    /**
     * Creates a notification for the selected users
     * 
     * @throws ApplicationException
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward saveNotification(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest req,
                                          HttpServletResponse res) throws ApplicationException
    {
        // The audit context is registered before the CSRF check and cleared in finally on every
        // exit, including a rejected request.
        try{
            // Add audit context
            AuditContextAspect.aspectOf().addAuditContext(req, getSaveNotificationAudit());

            // Check CSRF attacks
            CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
            
            audit.debug("Creating a notification ... ");
            
            // grab the notification info from the form
            NotificationForm notificationForm = (NotificationForm)form;
            
            _groupService.createNotification(notificationForm.getMesageText(), notificationForm.getUserList());
            
            req.setAttribute("confirmationMessage", "fcm.notification.action.save.success.txt");
            
            // Logged at warn level and only after createNotification returns, so a failed save
            // leaves no entry.
            audit.warn("Created notification {text:{}} and sent to users {}.", notificationForm.getMesageText(), notificationForm.getUserList());
            // Reuses createNotification to reload the teams and users, so the definition page
            // redisplays with the confirmation message.
            return createNotification(mapping, form, req, res);
        }finally{
            // Remove audit context
            AuditContextAspect.aspectOf().clearAuditContext(req);
        }
    }

    /**
     * Lazily caches the annotation; concurrent first calls may each perform the same lookup. A
     * signature change to saveNotification makes this throw an IllegalStateException.
     */
    private static Audit getSaveNotificationAudit()
    {
        if (saveNotificationAudit == null)
        {
            try
            {
                saveNotificationAudit = NotificationActions.class.getDeclaredMethod("saveNotification", ActionMapping.class, ActionForm.class,
                        HttpServletRequest.class, HttpServletResponse.class).getAnnotation(Audit.class);
            }
            catch (NoSuchMethodException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return saveNotificationAudit;
    }
    
    public ActionForward pollNotifications(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest req,
                                           HttpServletResponse res) throws ApplicationException
    {
        // Any failure is logged at debug level and the poll still forwards normally, so the client
        // simply sees no new notifications.
        try
        {
            // poll the system to check if any notification have been created by the manager
            HttpSession session = req.getSession();
            
            // Retrieve the last time the system polled for notifications
            Date pollNotificationsTime = (Date)session.getAttribute("pollNotifications");
            // The first poll in a session with no stored time starts the window at the current
            // moment.
            if (pollNotificationsTime == null)
            {
                // just set the default current date if it isn't setup 
                pollNotificationsTime = new Date();
                session.setAttribute("pollNotifications", pollNotificationsTime);
            }
            
            // if a notification has already been triggered, don't go get them again
            String newNotifications = (String)session.getAttribute("newNotifications");
            // Once the flag is set, the service is not polled again until viewAnalystMain removes
            // newNotifications and resets pollNotifications, so an analyst gets one alert per
            // visit to the analyst portal.
            if (StringUtil.isEmpty(newNotifications))
            {
                // The poll start time is never advanced here. Every poll compares against the same
                // time, the one stored when the session first polled or when viewAnalystMain last
                // reset it.
                boolean newNotificationsPresent = _groupService.pollNotifications(pollNotificationsTime);
                
                if (newNotificationsPresent)
                {
                    session.setAttribute("newNotifications", "fcm.notification.action.pollNotifications.newNotifications.txt");
                }
            }
        }
        catch (Exception e)
        {
            // The exception is overridden since we don't care which exception does not allow us to get notifications
            log.debug("Error fetching notifications", e);
        }
        return mapping.findForward("pollNotifications");
    }
}
