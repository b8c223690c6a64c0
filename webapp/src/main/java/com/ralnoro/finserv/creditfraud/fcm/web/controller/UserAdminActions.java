/*
 * Spring MVC controller behind the user and role administration screens. listUsers fills the
 * overview page. The create, copy and delete actions change data through UserAdminService, then
 * redirect to /listUserTree.action with the id the tree should select. The modify actions load one
 * user or role plus its reference lists into request attributes for the definition views. The save
 * actions copy the bound form into a domain object, then either redirect to the matching modify
 * action or render the definition view again with the error. Two endpoints write plain text
 * straight to the response for the multi-org tree.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.model.RoleDefinition;
import com.ralnoro.finserv.creditfraud.fcm.web.model.UserDefinition;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MultiOrgTree;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UserAdminActions {
	/**
	 * Named audit logger kept apart from the class logger. Mutating actions log a debug line on
	 * entry, warn on success and error on a lock or service failure. The modify views log at info
	 * once the record has loaded.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.UserAdminActions");
	/**
	 * Diagnostic logger; only listUsers and saveUser write to it.
	 */
	private Logger log = LogManager.getLogger(this.getClass());

	private AppRegistry _appRegistry;
	private UserAdminService _userAdminService;
	private GroupService _groupService;
	private AuthorizationManager _authManager;

	/**
	 * Model key holding the id of the user the overview tree should select. Redirect views append
	 * simple model values to the redirect URL as query parameters, so the id reaches
	 * /listUserTree.action that way.
	 */
	private static final String TREE_SELECTED_USER = "treeSelectedUser";
	private static final String TREE_SELECTED_ROLE = "treeSelectedRole";

	/**
	 * Initialised with the field, before the constructor body runs, through its own registry
	 * lookup.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Constructor for UserAdminActions.
     *
     */
    public UserAdminActions() {
		// The registry must be assigned first because the three lookups below go through it. Each
		// bean is fetched by name and cast, so a bean of another type fails here with
		// ClassCastException when the controller is built.
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_groupService = (GroupService) _appRegistry.getBean("groupService");
		_userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");
		_authManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
	}

	/**
	 * Display the user and roles for editing
	 *
	 * @param req
	 *            Request information containing the parameters
	 * @param res
	 *            Response for rendering results
	 * @return A System navigation string
	 * @throws ApplicationException
	 */
	 @RequestMapping(value = "/listUserTree.action", method = { RequestMethod.GET, RequestMethod.POST })
	 public String listUsers(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

	    	// The two privileges are checked independently. A caller holding only VIEWROLE gets
	    	// "roles" but no "users" attribute, so the view must cope with either attribute being
	    	// absent.
	    	if(_authManager.isAuthorizedForPrivilege("VIEWUSER")) {
	    		List users = _userAdminService.getAllUsers();
	    		// An empty list is only logged; it is still stored as the attribute, so the view
	    		// sees an empty list rather than no attribute.
	    		if(users.size() <= 0)
	    			log.debug("No defined users found.");
	    		req.setAttribute("users", users);
	    	}

	    	if(_authManager.isAuthorizedForPrivilege("VIEWROLE")) {
	    		req.setAttribute("roles", _userAdminService.getAllRoles());
	    	}

		// Copies the "method" request parameter into a request attribute of the same name for the
		// view.
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		return "fcmUserOverview";
	}

	 @Audit(action="CREATE")
	 @RequestMapping(value = "/createUser.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView createUser(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		 audit.debug("Creating a user ... ");

		 // The name is the localized new-user text with the current UTC millisecond count in
		 // parentheses, e.g. label "(1712345678901)". Repeated creations therefore get distinct
		 // names unless two land in the same millisecond. Collections.list turns the locale
		 // enumeration into a list in the client's preference order.
		 String newUserName = resourceBundleUtil.getString("fcm.users.user.newUser.txt", Collections.list(req.getLocales()))
				 + "(" + DateUtil.currentTimeInMillisUTC() + ")";
		User newuser = _userAdminService.createUser(newUserName);
		ModelAndView mav = new ModelAndView("redirect:/listUserTree.action");
		// Only the new id is passed back, so the overview opens with the fresh user selected.
		mav.addObject(TREE_SELECTED_USER, newuser.getId());
		audit.warn("Created user {id:{}, username:{}}.", newuser.getId(), newuser.getUsername());

		return mav;

	}

	 @Audit(action="CREATE")
	 @RequestMapping(value = "/createRole.action", method = { RequestMethod.POST })
	 @CSRFProtect
	  public ModelAndView createRole(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			audit.debug("Creating a role ... ");

			 String newRoleName = resourceBundleUtil.getString("fcm.users.role.newRole.txt", Collections.list(req.getLocales()))
					 + "(" + DateUtil.currentTimeInMillisUTC() + ")";
			Role newrole = _userAdminService.createRole(newRoleName);
			ModelAndView mav = new ModelAndView("redirect:/listUserTree.action");
			mav.addObject(TREE_SELECTED_ROLE, newrole.getId());
			audit.warn("Created role {id:{}, name:{}}.", newrole.getId(), newrole.getName());

			return mav;

	}

	 @Audit(action="DELETE")
	 @RequestMapping(value = "/deleteUser.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView deleteUser(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			// Only userId is checked for null. A missing or non-numeric version makes
			// Integer.parseInt below throw NumberFormatException. The username parameter is used
			// only in the lock-failure message.
			String userId = req.getParameter("userId");
			String userVersion = req.getParameter("version");
			String username = req.getParameter("username");

			 audit.debug("Deleting user {id:{}} ... ", userId);

			if (userId == null)
				throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));

			// A bare User carrying just id and version is handed to the service, and the version
			// lets the service detect a concurrent change through OptimisticLockException. No
			// other field is set on this object, so the audit lines below print whatever
			// getUsername returns for it.
			User user = new User();
			user.setId(Long.parseLong(userId));
			user.setVersion(Integer.parseInt(userVersion));

			ModelAndView mav = new ModelAndView("redirect:/listUserTree.action");

			try {
				_userAdminService.deleteUser(user);
				audit.warn("Deleted user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());
			} catch (OptimisticLockException e) {
				// when there is an Optimisic Lock on the user removal
				// add the user id and specific message, and logged as error for autiding.
				audit.error("Failed to delete user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());

				// On a lock failure the redirect still goes to the overview. It reselects the user
				// and carries the message key, the name for its placeholder, the localized error
				// and a lockingError flag as query parameters.
				mav.addObject(TREE_SELECTED_USER, userId);
				mav.addObject("confirmationMessage", "fcm.users.action.delete.notDeleted.fmt.txt");
				mav.addObject("confirmationMsgParams", username);
				mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
				mav.addObject("lockingError", Boolean.TRUE);			}


			return mav;
	}

	 @Audit(action="CREATE")
	 @RequestMapping(value = "/copyUser.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView copyUser(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			String userId = req.getParameter("userId");

			 audit.debug("Copying user {id:{}} ... ", userId);

			if (userId == null)
				throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));

			// Loads the source user, so an unparsable id fails with NumberFormatException before
			// anything is copied.
			User user = _userAdminService.getUser(Long.parseLong(userId));
			// truncate original last name and userid if length over max, append with "(copy of)"
			String copyOfUserLastName = user.getLastName();
			// Truncation happens before formatting, so the copy-of text is added around at most 20
			// characters of the original. A 25-character last name keeps its first 20. A null last
			// name would throw NullPointerException at length().
			if (copyOfUserLastName.length()>20) {
				copyOfUserLastName = copyOfUserLastName.substring(0, 20);
			}
			String copyOfUserId = user.getUsername();
			if (copyOfUserId.length()>20) {
				copyOfUserId = copyOfUserId.substring(0, 20);
			}
			// Both the last name and the username go through the same format key, each resolved
			// against the request's locales.
			copyOfUserLastName = resourceBundleUtil.getString("fcm.users.user.copyUser.fmt.txt", new Object[] {copyOfUserLastName}, Collections.list(req.getLocales()));
			copyOfUserId = resourceBundleUtil.getString("fcm.users.user.copyUser.fmt.txt", new Object[] {copyOfUserId}, Collections.list(req.getLocales()));

			// The id of the returned copy is what the redirect selects, and the audit line records
			// it alongside the source id.
			User copy = user.doCopy(copyOfUserLastName, copyOfUserId);
			ModelAndView mav = new ModelAndView("redirect:/listUserTree.action");
			// The source id travels as a query parameter; modifyUser reads a parameter of this
			// name and republishes it as an attribute.
			mav.addObject("copiedUserId", userId);
			mav.addObject(TREE_SELECTED_USER, copy.getId());

			audit.warn("Copied from {id:{}}, created user {id:{}, username:{}}.", userId, copy.getId(), copy.getUsername());

			return mav;
	}

	 @Audit(action="DELETE")
	 @RequestMapping(value = "/deleteRole.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView deleteRole(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			String roleId = req.getParameter("roleId");
			String roleVersion = req.getParameter("version");
			String roleName = req.getParameter("roleName");
			
			 // Same flow as deleteUser: only roleId is null-checked, and the version must parse as
			 // an int.
			 audit.debug("Deleting role {id:{}} ... ", roleId);

			if (roleId == null)
				throw new ApplicationException(
						new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));

			// Only id and version are set on this Role. The version is what lets the service raise
			// OptimisticLockException when the role changed since the page was loaded.
			Role role = new Role();
			role.setId(Long.parseLong(roleId));
			role.setVersion(Integer.parseInt(roleVersion));

			ModelAndView mav = new ModelAndView("redirect:/listUserTree.action");
			
			try {
				_userAdminService.deleteRole(role);
				audit.warn("Deleted role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());
			} catch(OptimisticLockException e) {
				audit.error("Failed to delete role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());
				// The lock-failure path mirrors deleteUser: the role stays selected and the
				// message key, role name, localized error and lockingError flag ride on the
				// redirect.
				mav.addObject(TREE_SELECTED_ROLE, roleId);
				mav.addObject("confirmationMessage", "fcm.roles.action.delete.notDeleted.fmt.txt");
				mav.addObject("confirmationMsgParams", roleName);
				mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
				mav.addObject("lockingError", Boolean.TRUE);
			}

			return mav;
	}

	 @Audit(action="CREATE")
	 @RequestMapping(value = "/copyRole.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView copyRole(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			String roleId = req.getParameter("roleId");

			 audit.debug("Copying role {id:{}} ... ", roleId);

			if (roleId == null)
				throw new ApplicationException(
						new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));

			// Loads the source role by its parsed id; a non-numeric id throws
			// NumberFormatException.
			Role role = _userAdminService.getRole(Long.parseLong(roleId));
			// truncate first if needed
			String copyFromName = role.getName();
			// Caps the source name at 20 characters before the localized copy-of format is
			// applied, so the formatted name grows only by the format text.
			if (copyFromName.length()>20) {
				copyFromName = copyFromName.substring(0, 20);
			}
			copyFromName = resourceBundleUtil.getString("fcm.users.role.copyRole.fmt.txt", new Object[] {copyFromName}, Collections.list(req.getLocales()));

			// The copy's id, not the source's, is what the overview tree selects after the
			// redirect.
			Role copy = role.doCopy(copyFromName);
			ModelAndView mav = new ModelAndView("redirect:/listUserTree.action");
			mav.addObject(TREE_SELECTED_ROLE, copy.getId());

			audit.warn("Copied from {id:{}}, created role {id:{}, name:{}}.", roleId, copy.getId(), copy.getName());

			return mav;
	}

	/**
	 * Display the user for editing
	 *
	 * @param req
	 *            Request information containing the parameters
	 * @param res
	 *            Response for rendering results
	 * @return A System navigation string
	 * @throws ApplicationException
	 */
	 @Audit(action="VIEW")
	 @RequestMapping(value = "/modifyUser.action", method = { RequestMethod.GET, RequestMethod.POST })
	 public String modifyUser(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			String userId = req.getParameter("userId");
			// Passed along when the page is reached after a copy, so the view can tell which user
			// the record was copied from.
			String copiedUserId = req.getParameter("copiedUserId");
			if (copiedUserId != null)
				req.setAttribute("copiedUserId", copiedUserId);

			 audit.debug("Viewing user {id:{}} ... ", userId);

			// A missing id is treated as a navigation problem rather than a data error.
			if (userId == null)
				throw new NavigationException();

			// The empty statement means any one of the three privileges lets the request through;
			// holding none raises AuthorizationException before any data is read.
			if(_authManager.isAuthorizedForPrivilege("VIEWUSER") || _authManager.isAuthorizedForPrivilege("GENMANAGER") || _authManager.isAuthorizedForPrivilege("UPDTUSER"))
				;
			else
				throw new AuthorizationException(new ResourceEntry("rules.privilege.unauthorized.for.service.txt"));

			User user = _userAdminService.getUser(Long.parseLong(userId));

			req.setAttribute("user", user);
			// The view is offered only active roles, not the full list that listUsers shows.
			req.setAttribute("roles", _userAdminService.getActiveRoles());
			
			//Pass the Teams, Business Units, and Alert Types to the JSP
			req.setAttribute("allTeams", _groupService.getActiveTeams(null));
			req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
			req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

			// Republishes the method and userId parameters as attributes after the data is loaded.
			WebUtil.setParametersAsAttributes(req, new String[] { "method", "userId" });
			audit.info("Viewed user {id:{}, username:{}}.", user.getId(), user.getUsername());
			return "fcmUserDefinition";
		}

	 @Audit(action="VIEW")
	 @RequestMapping(value = "/modifyRole.action", method = { RequestMethod.GET, RequestMethod.POST })
	 public String modifyRole(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			String roleId = req.getParameter("roleId");

			 audit.debug("Viewing role {id:{}} ... ", roleId);

			if (roleId == null)
				throw new NavigationException();

			// An unparsable id throws NumberFormatException; a missing id was already turned into
			// NavigationException above.
			Role role = _userAdminService.getRole(Long.parseLong(roleId));
			req.setAttribute("role", role);
			// Tells the shared role definition view it is editing an existing role.
			req.setAttribute("roleAction", "modify");
			req.setAttribute("users", _userAdminService.getActiveUsers());
			req.setAttribute("privileges", _userAdminService.getPrivileges());

			WebUtil.setParametersAsAttributes(req, new String[] { "method", "roleId" });
			audit.info("Viewed role {id:{}, name:{}}.", role.getId(), role.getName());

			return "fcmRoleDefinition";
	}

	 @Audit(action="UPDATE")
	 @RequestMapping(value = "/saveUser.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView saveUser(@ModelAttribute UserDefinition userDef, HttpServletRequest req, HttpServletResponse res)
				throws ApplicationException {
		 audit.debug("Saving user {id:{}} ... ", userDef.getId());
	    	// The form posts multi-org selections as one CSV string, e.g. "3,7,12" becomes [3, 7,
	    	// 12]. Absent or empty input leaves the bound value untouched. A space or empty token
	    	// such as "3, 7" or "3,,7" makes parseInt throw NumberFormatException, while a
	    	// trailing comma is dropped by split.
	    	String multiOrgs = req.getParameter("multiOrgSelsCsv");
	    	if(multiOrgs != null && !multiOrgs.isEmpty()){
	    		userDef.setMultiOrgSels(Arrays.stream(multiOrgs.split(",")).map(Integer::parseInt).toArray(Integer[]::new));
	    	}
	    	
			ModelAndView mav;
			User user = new User();
			try {
				// Reflection errors while copying the form end the save with an ApplicationException.
				BeanUtils.copyProperties(user, userDef);
			} catch (IllegalAccessException e) {
				log.debug("Error fetching user definition from form");
				throw new ApplicationException(e);
			} catch (InvocationTargetException e) {
				log.debug("Error fetching user definition from form");
				throw new ApplicationException(e);
			}

			try {
				// On success the browser is redirected to modifyUser, which reloads the saved user
				// from the service. On either failure the submitted user is rendered directly in
				// fcmUserDefinition, so the entered values survive.
				_userAdminService.saveUser(user);

				// Setup to redirect back to display the user
				mav = new ModelAndView("redirect:/modifyUser.action");

				// report successful save
				mav.addObject("confirmationMessage", "fcm.users.action.save.success.fmt.txt");
				// These values become query parameters of the redirect; userId is the one
				// modifyUser requires.
				mav.addObject("confirmationMsgParams", user.getUsername());
				mav.addObject("userId", user.getId());
				audit.warn("Saved user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());
			} catch (ServiceException e) {
				audit.error("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.", user.getId(), user.getVersion(), user.getUsername());

				// report an error when the save failed with some unhandled exception
				req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
				// Failures use request attributes instead of model entries because the view is
				// rendered in this request, not after a redirect.
				req.setAttribute("confirmationMsgParams", user.getUsername());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

				req.setAttribute("user", user);
				// The definition view needs the same reference lists modifyUser supplies, so they
				// are fetched again here.
				req.setAttribute("roles", _userAdminService.getActiveRoles());
				//Pass the Teams, Business Units, and Alert Types to the JSP
				req.setAttribute("allTeams", _groupService.getActiveTeams(null));
				req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
				req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

				// set model and view for failed save
				mav = new ModelAndView("fcmUserDefinition");
			} catch (OptimisticLockException e) {
				audit.error("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.", user.getId(), user.getVersion(), user.getUsername());

				// report optimistic lock on the service
				req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
				req.setAttribute("confirmationMsgParams", user.getUsername());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				// This flag is the only difference from the ServiceException path and lets the
				// view tell a concurrent-edit conflict from another save failure.
				req.setAttribute("lockingError", Boolean.TRUE);
				// redisplay the submitted user
				req.setAttribute("user", user);
				req.setAttribute("roles", _userAdminService.getActiveRoles());
				//Pass the Teams, Business Units, and Alert Types to the JSP
				req.setAttribute("allTeams", _groupService.getActiveTeams(null));
				req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
				req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

				// set model and view for failed save
				mav = new ModelAndView("fcmUserDefinition");
			}

			return mav;

		}

	 @Audit(action="UPDATE")
	 @RequestMapping(value = "/saveRole.action", method = { RequestMethod.POST })
	 @CSRFProtect
	 public ModelAndView saveRole(@ModelAttribute RoleDefinition roleDef, HttpServletRequest req, HttpServletResponse res)
				throws ApplicationException {
		 audit.debug("Saving role {id:{}} ... ", roleDef.getId());

	    	ModelAndView mav;

			Role role = new Role();
			try {
				// Reflection failures are wrapped in ApplicationException without the debug log
				// that saveUser writes.
				BeanUtils.copyProperties(role, roleDef);
			} catch (IllegalAccessException e) {
				throw new ApplicationException(e);
			} catch (InvocationTargetException e) {
				throw new ApplicationException(e);
			}
			try {
				// Success redirects to modifyRole with roleId. The ServiceException and
				// OptimisticLockException paths render fcmRoleDefinition with the submitted role,
				// active users and privileges. Only the lock path sets lockingError.
				_userAdminService.saveRole(role);

				// Setup to redirect back to display the role
				mav = new ModelAndView("redirect:/modifyRole.action");

				// report successful save
				mav.addObject("confirmationMessage", "fcm.roles.action.save.success.fmt.txt");
				mav.addObject("confirmationMsgParams", role.getName());
				mav.addObject("roleId", role.getId());
				audit.warn("Saved role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());

			} catch (ServiceException e) {
				audit.error("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.", role.getId(), role.getVersion(), role.getName());

				// report an error when the save failed with some unhandled exception
				req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
				req.setAttribute("confirmationMsgParams", role.getName());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

				req.setAttribute("role", role);
				req.setAttribute("users", _userAdminService.getActiveUsers());
				req.setAttribute("privileges", _userAdminService.getPrivileges());

				// set model and view for failed save
				mav = new ModelAndView("fcmRoleDefinition");
			} catch (OptimisticLockException e) {
				audit.error("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.", role.getId(), role.getVersion(), role.getName());

				// report optimistic lock on the service
				req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
				req.setAttribute("confirmationMsgParams", role.getName());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				req.setAttribute("lockingError", Boolean.TRUE);

				// redisplay the submitted role
				req.setAttribute("role", role);
				req.setAttribute("users", _userAdminService.getActiveUsers());
				req.setAttribute("privileges", _userAdminService.getPrivileges());

				// set model and view for failed save
				mav = new ModelAndView("fcmRoleDefinition");
			}

			return mav;
	}
	 
	 @RequestMapping(value = "/getMultiOrgNodes.action", method = { RequestMethod.GET, RequestMethod.POST })
	 public void getMultiOrgNodes(final HttpServletRequest req, final HttpServletResponse res) throws ServiceException, IOException {
		 // A new tree is built on every request and nothing is cached between calls.
		 MultiOrgTree moTree = new MultiOrgTree();
		 // The encoding has to be set before getWriter is called, because later calls to
		 // setCharacterEncoding no longer change the writer.
		 res.setCharacterEncoding("UTF-8");
		 res.getWriter().write(moTree.getMultiOrgNodes());
	 }
	 
	 @RequestMapping(value = "/getUserMultiOrgs.action", method = { RequestMethod.GET, RequestMethod.POST })
	 public void getUserMultiOrgs(final HttpServletRequest req, final HttpServletResponse res) throws ServiceException, IOException {
		 String userId = req.getParameter("userId");
		 // The id is parsed as an int here, unlike the long ids elsewhere; a missing parameter
		 // throws NumberFormatException.
		 List<Integer> userMo = _userAdminService.getUserMultiOrgs(Integer.parseInt(userId));
		 // comma-separated list of the user's multi-org ids
		 String userMOStr = "";
		 for(int i = 0;i<userMo.size();i++) {
			 if(i > 0)
				 userMOStr = userMOStr + "," + userMo.get(i);
			 else
				 userMOStr = userMOStr + userMo.get(i);
		 }
		 // No character encoding or content type is set here, so the container defaults apply to
		 // the digits and commas written.
		 res.getWriter().write(userMOStr);
	 }

}
