package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.NotificationForm;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class NotificationActions extends DispatchAction {
    
    private Log log = LogFactory.getLog(this.getClass());
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    private GroupService _groupService = (GroupService)
            _appRegistry.getBean("groupService");
    private UserAdminService _userAdminService = (UserAdminService)
            _appRegistry.getBean("userAdminService");

    /**
     * Prepares the page for creating a notification to be sent to a selected
     * set of users, listing the active teams and users to choose from.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    public ActionForward createNotification(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        
        // Get list of active teams
        List teams = _groupService.getActiveTeams(null);
        req.setAttribute("teams", teams);

        // Get list of active user ids
        List activeUsers = _userAdminService.getActiveUsers();
        req.setAttribute("activeUsers", activeUsers);
        
        // forward to the notification definition view
        return mapping.findForward("defineNotification");
    }

    /**
     * Saves the user inputs from the createNotification page
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward saveNotification(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        NotificationForm notificationForm = (NotificationForm) form;
        _groupService.createNotification(notificationForm.getMesageText(), notificationForm.getUserList());
        
        // Add a confirmation message to be displayed on add screen
        req.setAttribute("confirmationMessage", "fcm.notification.action.save.success.txt");
        
        return createNotification(mapping, form, req, res);
    }
    
    /**
     * Poll to check if there are new notifications newer than the
     * pollNotifications timestamp kept in the session.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    public ActionForward pollNotifications(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        try {
        	HttpSession session = req.getSession();
            Date pollNotificationsTime = (Date) session.getAttribute("pollNotifications");
            // First time
            if (pollNotificationsTime == null) {
                pollNotificationsTime = new Date();
                //set the pollNotificationsTime to the first poll time of the user in the session.
                session.setAttribute("pollNotifications", pollNotificationsTime);
            }
            // If a flag for new notifications is already set in session, don't pull them again
            String newNotifications = (String) session.getAttribute("newNotifications");
            if (StringUtil.isEmpty(newNotifications)) {
                // Find if there are any new notifications after the pollNotificationsTime
                boolean newNotificationsPresent = _groupService.pollNotifications(pollNotificationsTime);
                if (newNotificationsPresent) {
                    session.setAttribute("newNotifications", "fcm.notification.action.pollNotifications.newNotifications.txt");
                }
            }
        } catch (Exception e) {
            log.debug("Error fetching notifications", e);
        }
        return mapping.findForward("pollNotifications");
    }

}
