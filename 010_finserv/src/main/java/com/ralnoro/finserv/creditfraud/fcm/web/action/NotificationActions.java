/*
 * Handles notification pages for managers and a polling request from analysts. createNotification
 * loads active teams and users for the definition form, and saveNotification, after its CSRF
 * check, creates the notification and then calls createNotification to redisplay that form with a
 * confirmation key. pollNotifications compares against a timestamp kept in the session and sets a
 * session flag when new notifications exist. It shares the "pollNotifications" and
 * "newNotifications" attributes with MainAction.viewAnalystMain, which resets both.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.NotificationForm;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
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

public class NotificationActions extends DispatchAction {
	private static final Logger audit = LogManager.getLogger("Audit.Manager.NotificationActions");
	/**
	 * Unlike the audit logger, this diagnostic log is an instance field named after the runtime
	 * class.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private GroupService    _groupService = (GroupService) _appRegistry.getBean("groupService");
	private UserAdminService _userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");
	
	public ActionForward createNotification(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
     throws ApplicationException {
		
		List teams = _groupService.getActiveTeams(null);
		req.setAttribute("teams", teams);		
		
		List activeUsers = _userAdminService.getActiveUsers();
		req.setAttribute("activeUsers", activeUsers);		
		
		return mapping.findForward("defineNotification");			
		
	}
    
	@Audit(action="CREATE")
	@CSRFProtect
	public ActionForward saveNotification(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
     throws ApplicationException {
		
		// The CSRF check runs before anything is logged or created.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		audit.debug("Creating a notification ... ");
		NotificationForm notificationForm = (NotificationForm) form;
		_groupService.createNotification(notificationForm.getMesageText(), notificationForm.getUserList());
		req.setAttribute("confirmationMessage", "fcm.notification.action.save.success.txt");
		// The audit entry records the full message text and the recipient list at warn level.
		audit.warn("Created notification {text:{}} and sent to users {}.", notificationForm.getMesageText(), notificationForm.getUserList());

		// Reusing createNotification reloads the teams and users, so the form can be shown again
		// with the confirmation message.
		return createNotification(mapping, form, req, res);		
		
	}
	
    public ActionForward pollNotifications(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
     throws ApplicationException {
    	
    	try {
    		HttpSession session = req.getSession();
    		// check the session to see current set of 'new' notifications
    		Date pollNotificationsTime = (Date) session.getAttribute("pollNotifications");
    		
    		// On the first poll in a session the baseline is set to now, so only notifications
    		// after this point are looked for. The baseline is never moved forward here, only by
    		// viewAnalystMain.
    		if (pollNotificationsTime == null) {
    			// set the time to now so we pick up new notification from this point in the future
        		pollNotificationsTime = new Date();
        		session.setAttribute("pollNotifications", pollNotificationsTime);    		
    		}
    		
    		String newNotifications = (String)session.getAttribute("newNotifications");
    		
    		// only process if there are no new notifications in the session
    		if (StringUtil.isEmpty(newNotifications)) {
    			boolean newNotificationsPresent = _groupService.pollNotifications(pollNotificationsTime);
    			if(newNotificationsPresent) {
    				session.setAttribute("newNotifications", 
    									 "fcm.notification.action.pollNotifications.newNotifications.txt");			
    			}	    			
    		}
        	
    	} catch (Exception e) {
			// Failures are logged only at debug level and the same forward is returned, so a
			// failed poll looks like a poll that found nothing.
			log.debug("Error fetching notifications", e);
		}
    	
    	return mapping.findForward("pollNotifications");		

    }
}
