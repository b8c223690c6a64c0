package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.model.Notification;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * NotificationActions is the action class for creation of notifications users
 * can receive on the Analyst Workstation.
 */
@Controller
public class NotificationActions {
    /** Audit logger for the class. */
    private static final Logger audit = LogManager.getLogger("Audit.Manager.NotificationActions");

    /**
     * An instance logger named after the runtime class, unlike the static audit logger.
     */
    private Logger log = LogManager.getLogger(getClass());

    private AppRegistry _appRegistry;

    private GroupService _groupService;

    private UserAdminService _userAdminService;

    /**
     * Constructor for the action.
     */
    public NotificationActions() {
	_appRegistry = AppRegistryFactory.getAppRegistry();
	_groupService = (GroupService) _appRegistry.getBean("groupService");
	_userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");
    }

    /**
     * This method sets up the information required to send notifications by
     * selecting a group or an individual within a group to send the notification
     * to.
     *
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return redirect page identifier to go to
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping("/createNotification.action")
    public String createNotification(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
	// Fetch the active teams.
	List<Team> teams = _groupService.getActiveTeams(null);
	// Place teams in request.
	req.setAttribute("teams", teams);
	List<User> activeUsers = _userAdminService.getActiveUsers();
	req.setAttribute("activeUsers", activeUsers);
	return "fcmNotifications";
    }

    /**
     * This method saves the notifications to the repository and confirms
     * submission with the original setup variables by calling the
     * createNotification(...) method.
     *
     * @param notification
     *          Notification
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return redirect page identifier to go to
     * @throws ApplicationException
     *           ...
     */
    @Audit(action = "CREATE")
    @RequestMapping(value = "/saveNotification.action", method = RequestMethod.POST)
    @CSRFProtect
    public String saveNotification(@ModelAttribute Notification notification, HttpServletRequest req, HttpServletResponse res)
	    throws ApplicationException, UnsupportedEncodingException {

	// The CSRF advice runs before the notification is created.
	CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod(req, res);

	audit.debug("Creating a notification ... ");
	// Create a notification in the repository
	_groupService.createNotification(notification.getMessageText(), notification.getUserList());
	// The confirmation holds a bundle key. The form is then rebuilt by createNotification, so the
	// teams and users are reloaded after saving.
	req.setAttribute("confirmationMessage", "fcm.notification.action.save.success.txt");

	// Recorded at warn level, so it is written whenever the audit logger accepts warnings, even
	// with info turned off.
	audit.warn("Created notification {text:{}} and sent to users {}.", notification.getMessageText(),
			notification.getUserList());

	return createNotification(req, res);
    }

    @RequestMapping("/pollNotifications.action")
    public String pollNotifications(HttpServletRequest req, HttpServletResponse res)
	    throws ApplicationException {
	try {

	    HttpSession session = req.getSession();

	    Date pollNotificationsTime = (Date) session.getAttribute("pollNotifications");
	    // This seeds the poll time only when the summary has not set it yet. This method never
	    // advances the time. Only opening the summary resets it.
	    if (pollNotificationsTime == null) {
		pollNotificationsTime = new Date();
		session.setAttribute("pollNotifications", pollNotificationsTime);
	    }

	    String newNotifications = (String) session.getAttribute("newNotifications");

	    // While a flag from an earlier poll is still pending, the service is not called again. The
	    // flag is cleared only when the summary is opened.
	    if (StringUtil.isEmpty(newNotifications)) {
		// we poll only if no new notifications from a previous poll
		// are still pending
		boolean newNotificationsPresent = _groupService.pollNotifications(pollNotificationsTime);

		if (newNotificationsPresent) {
		    session.setAttribute("newNotifications", "fcm.notification.action.pollNotifications.newNotifications.txt");
		}
	    }
	} catch (Exception e) {
	    // Any failure is logged at debug and swallowed, so the poll page is always returned.
	    log.debug("Error fetching notifications", e);
	}

	return "/analyst/pollNotifications.jsp";
    }
}
