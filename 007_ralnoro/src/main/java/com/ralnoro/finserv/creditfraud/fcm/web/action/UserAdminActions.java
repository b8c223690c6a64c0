/*
 * Handles user and role administration for a tree-style page: listing, creating, copying,
 * deleting, viewing and saving users and roles. Each handler reads request parameters or the
 * submitted form and calls the user admin service, plus the group and multi-org services when a
 * user is being edited. It then either forwards to a page with request attributes or redirects
 * back to the list with a parameter naming the node to select. Delete and save send a version so
 * the service can reject stale changes with an OptimisticLockException. On such failures the
 * message travels as redirect parameters for deletes, or as request attributes on a re-rendered
 * define page for saves.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
import com.ralnoro.finserv.creditfraud.fcm.web.form.RoleDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.UserDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction invokes the public method whose name matches the dispatch parameter configured on
 * the Struts mapping. Struts 1 shares one action instance across requests, so the fields hold only
 * service references and no per-request state.
 */
public class UserAdminActions extends DispatchAction {
	/**
	 * This audit channel is separate from log: handlers write debug when they start, info after a
	 * view, warn after a successful change and error when a change is refused.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.UserAdminActions");

	private Log log = LogFactory.getLog(getClass());
	/**
	 * The registry lookups run once, when the action instance is built; a bean registered under
	 * one of these names with a different type makes the cast fail at that point.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private UserAdminService _userAdminService = (UserAdminService)_appRegistry.getBean("userAdminService");
	private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService");
	private MultiOrgService _multiOrgService = (MultiOrgService)_appRegistry.getBean("multiorgService");
	private AuthorizationManager _authManager = (AuthorizationManager)_appRegistry.getBean("authorizationManager");

	/**
	 * Parameter names the list page reads after a redirect to pick which user or role node is
	 * selected.
	 */
	private final static String TREE_SELECTED_USER = "treeSelectedUser";
	private final static String TREE_SELECTED_ROLE = "treeSelectedRole";
	/**
	 * Forward name for the list page; the create methods use the same name written as a literal.
	 */
	private final static String LIST_USERS = "listUsers";

	/**
	 * Get a list of users and roles for the structure tree.
	 */
	@SuppressWarnings("unchecked")
	public ActionForward listUsers(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {

		// Without VIEWUSER the users attribute is never set, so the list page must render with it
		// absent.
		if (_authManager.isAuthorizedForPrivilege("VIEWUSER")) {
			// Get the users for the tree.
			List<User> users = _userAdminService.getAllUsers();
			// An empty list is still placed in the request; the empty case is only logged.
			if (users.size() <= 0) {
				log.debug("No defined users found.");
			}
			req.setAttribute("users", users);
		}

		// Roles are gated the same way, by VIEWROLE, independently of the user check.
		if (_authManager.isAuthorizedForPrivilege("VIEWROLE")) {
			// Get the roles for the tree.
			req.setAttribute("roles", _userAdminService.getAllRoles());
		}

		// Copies the incoming method parameter to a request attribute so the page can tell which
		// dispatch produced it.
		WebUtil.setParametersAsAttributes(req, new String[]{"method"});

		return mapping.findForward("list");
	}

	/**
	 * Create a new User object and add it to the database and tree view.
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createUser(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		audit.debug("Creating a user ... ");

		// The base name is localized using the request's accepted locales, in the browser's
		// preference order.
		String newUserName = ResourceBundleUtil.getString("fcm.users.user.newUser.txt", Collections.list(req.getLocales()));

		// Users are saved to the database the moment they are created.
		User newuser = _userAdminService.createUser(newUserName + "(" + DateUtil.currentTimeInMillisUTC() + ")");

		// Force a refresh to get the newly added user displayed in the tree view.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
		// Redirecting rather than forwarding means a browser refresh reloads the list instead of
		// creating another user; the id returned by the service selects the new node.
		redirect.addParameter(TREE_SELECTED_USER, new Long(newuser.getId()));

		audit.warn("Created user {id:{}, username:{}}.", newuser.getId(), newuser.getUsername());

		return redirect;
	}


	/**
	 * Create a new Role object and add it to the tree view.
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createRole(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		audit.debug("Creating a role ... ");

		// Same naming scheme as createUser, with the role bundle key, so N at millisecond 12345
		// becomes N(12345).
		String newRoleName = ResourceBundleUtil.getString("fcm.users.role.newRole.txt", Collections.list(req.getLocales()));

		//Roles are saved to the database the moment they are created.
		Role newrole = _userAdminService.createRole(newRoleName + "(" + DateUtil.currentTimeInMillisUTC() + ")");

		//Force a refresh to get the newly added role displayed in the tree view.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
		redirect.addParameter(TREE_SELECTED_ROLE, new Long(newrole.getId()));

		audit.warn("Created role {id:{}, name:{}}.", newrole.getId(), newrole.getName());

		return redirect;
	}

	/**
	 * A version is included so the service can determine if it's
	 * trying to delete exactly what was viewed.
	 */
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteUser(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		// The version is the one the page was rendered with, and the username is used only for the
		// failure message.
		String userId = req.getParameter("userId");
		String userVersion = req.getParameter("version");
		String username = req.getParameter("username");

		audit.debug("Deleting user {id:{}} ... ", userId);

		// Only the id is checked here; a missing or non-numeric version makes Integer.parseInt
		// throw NumberFormatException, which leaves the method uncaught.
		if (userId == null) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));
		}

		// A bare User carrying only id and version is enough for the service to find the row and
		// compare versions.
		User user = new User();
		user.setId(Long.parseLong(userId));
		user.setVersion(Integer.parseInt(userVersion));

		//Force a refresh to remove the deleted user from the tree view.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));

		// On success the redirect carries no selection, so the refreshed tree no longer shows the
		// user. Service exceptions other than OptimisticLockException propagate to the caller.
		try {
			_userAdminService.deleteUser(user);
			audit.warn("Deleted user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());
		}
		catch (OptimisticLockException optex) {
			audit.error("Failed to delete user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());

			// On a version conflict the user stays selected, and the page gets the message key,
			// the username as its format argument, the localized reason and a lockingError flag.
			redirect.addParameter(TREE_SELECTED_USER, userId);
			redirect.addParameter("confirmationMessage", "fcm.users.action.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", username);
			redirect.addParameter("errorMessage", optex.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		return redirect;
	}


	/**
	 * Copy an existing User object and add it to the tree view.
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copyUser(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		String userId = req.getParameter("userId");

		audit.debug("Copying user {id:{}} ... ", userId);

		if (userId == null) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));
		}

		// Both source fields are cut to their first 20 characters before formatting, so a
		// 25-character last name keeps characters 0 to 19. This bounds the length of the formatted
		// copy name.
		User user = _userAdminService.getUser(Long.parseLong(userId));
		String copyOfUserLastName = user.getLastName();
		if (copyOfUserLastName.length() > 20) {
			copyOfUserLastName = copyOfUserLastName.substring(0, 20);
		}
		String copyOfUserId = user.getUsername();
		if (copyOfUserId.length() > 20) {
			copyOfUserId = copyOfUserId.substring(0, 20);
		}
		// The same format key builds both the copy's display name from the last name and its
		// username from the original username; copyOfUserId is reused to hold the formatted
		// result.
		String copyOfUser = ResourceBundleUtil.getString("fcm.users.user.copyUser.fmt.txt", new Object[]{copyOfUserLastName}, Collections.list(req.getLocales()));
		copyOfUserId = ResourceBundleUtil.getString("fcm.users.user.copyUser.fmt.txt", new Object[]{copyOfUserId}, Collections.list(req.getLocales()));

		// The id of the returned copy selects the new node after the redirect, and the audit line
		// records both source and copy.
		User copy = user.doCopy(copyOfUser, copyOfUserId);

		//Force a refresh to get the newly added user displayed in the tree view.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
		redirect.addParameter(TREE_SELECTED_USER, new Long(copy.getId()));

		audit.warn("Copied from {id:{}}, created user {id:{}, username:{}}.", userId, copy.getId(), copy.getUsername());

		return redirect;
	}

	/**
	 * A version is included so the service can determine if it's
	 * trying to delete exactly what was viewed.
	 */
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteRole(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		String roleId = req.getParameter("roleId");
		String roleVersion = req.getParameter("version");
		String roleName = req.getParameter("roleName");

		audit.debug("Deleting role {id:{}} ... ", roleId);

		// Mirrors deleteUser: only the id is required, while a missing or non-numeric version
		// throws NumberFormatException from parseInt.
		if (roleId == null) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));
		}

		Role role = new Role();
		role.setId(Long.parseLong(roleId));
		role.setVersion(Integer.parseInt(roleVersion));

		//Force a refresh to remove the deleted role from the tree view.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));

		// A version conflict re-selects the role and passes the role name as the message argument;
		// any other service exception propagates.
		try {
			_userAdminService.deleteRole(role);
			audit.warn("Deleted role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());
		}
		catch (OptimisticLockException optex) {
			audit.error("Failed to delete role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());

			redirect.addParameter(TREE_SELECTED_ROLE, roleId);
			redirect.addParameter("confirmationMessage", "fcm.roles.action.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", roleName);
			redirect.addParameter("errorMessage", optex.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		return redirect;
	}


	/**
	 * Copy an existing Role object and add it into the tree view.
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copyRole(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		String roleId = req.getParameter("roleId");

		audit.debug("Copying role {id:{}} ... ", roleId);

		if (roleId == null) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));
		}

		// Only the role name is truncated to 20 characters before it is formatted into the copy
		// name.
		Role role = _userAdminService.getRole(Long.parseLong(roleId));
		String copyFromName = role.getName();
		if (copyFromName.length() > 20) {
			copyFromName = copyFromName.substring(0, 20);
		}
		String copyOfRole = ResourceBundleUtil.getString("fcm.users.role.copyRole.fmt.txt",
				new Object[]{copyFromName}, Collections.list(req.getLocales()));

		// The returned copy's id drives the tree selection after the redirect.
		Role copy = role.doCopy(copyOfRole);

		//Force a refresh to get the newly added role displayed in the tree view.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
		redirect.addParameter(TREE_SELECTED_ROLE, new Long(copy.getId()));

		audit.warn("Copied from {id:{}}, created role {id:{}, name:{}}.", roleId, copy.getId(), copy.getName());

		return redirect;
	}


	/**
	 * Modify the selected User
	 */
	@Audit(action = "VIEW")
	@SuppressWarnings("unchecked")
	public ActionForward modifyUser(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		String userId = req.getParameter("userId");

		audit.debug("Viewing user {id:{}} ... ", userId);

		// A missing id raises NavigationException here, not the message-bearing
		// ApplicationException used by the copy and delete handlers.
		if (userId == null) {
			throw new NavigationException();
		}

		// A non-numeric userId throws NumberFormatException from parseLong.
		User user = _userAdminService.getUser(Long.parseLong(userId));

		// These attributes fill the define page's choices: active roles, all active teams (null
		// filter), business units and org nodes.
		req.setAttribute("user", user);
		req.setAttribute("roles", _userAdminService.getActiveRoles());
		req.setAttribute("allTeams", _groupService.getActiveTeams(null));
		req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));

		// Get the multi-org nodes.
		req.setAttribute("orgNodes", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));

		// One attribute per org key length, numbered from 1. With min 2 and max 4, nodeLevel_1
		// holds length-2 nodes, nodeLevel_2 length 3 and nodeLevel_3 length 4. If min exceeds max,
		// no level attributes are set. The max is re-read from the service on each pass.
		int j = 1;
		for (int i = _multiOrgService.getMultiOrgMinKeyLength(); i <= _multiOrgService.getMultiOrgMaxKeyLength(); i++) {
			req.setAttribute("nodeLevel_" + j, _multiOrgService.getMultiOrgNodeList(i));
			j++;
		}

		req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

		// Echoes method and userId as attributes so the define page knows its mode and subject.
		WebUtil.setParametersAsAttributes(req, new String[]{"method", "userId"});

		audit.info("Viewed user {id:{}, username:{}}.", user.getId(), user.getUsername());

		return mapping.findForward("defineUser");
	}


	/**
	 * Modify the selected Role.
	 */
	@Audit(action = "VIEW")
	public ActionForward modifyRole(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		String roleId = req.getParameter("roleId");

		audit.debug("Viewing role {id:{}} ... ", roleId);

		if (roleId == null) {
			throw new NavigationException();
		}

		Role role = _userAdminService.getRole(Long.parseLong(roleId));

		req.setAttribute("role", role);
		// roleAction tells the shared define page it is editing an existing role.
		req.setAttribute("roleAction", "modify");
		req.setAttribute("users", _userAdminService.getActiveUsers());
		req.setAttribute("privileges", _userAdminService.getPrivileges());

		WebUtil.setParametersAsAttributes(req, new String[]{"method", "roleId"});

		audit.info("Viewed role {id:{}, name:{}}.", role.getId(), role.getName());

		return mapping.findForward("defineRole");
	}

	/**
	 * Save the User changes to the Server.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	@SuppressWarnings("unchecked")
	public ActionForward saveUser(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		// The cast assumes the mapping binds this action to a UserDefinitionForm; any other form
		// type throws ClassCastException.
		UserDefinitionForm userForm = (UserDefinitionForm)form;

		audit.debug("Saving user {id:{}} ... ", userForm.getId());

		User user = new User();
		try {
			// The form's values are copied onto a fresh User, so the service saves what was
			// submitted rather than a freshly loaded copy. Reflection failures are wrapped in
			// ApplicationException.
			BeanUtils.copyProperties(user, userForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching user definition from form");
			throw new ApplicationException(e);
		} catch (InvocationTargetException e) {
			log.debug("Error fetching user definition from form");
			throw new ApplicationException(e);
		}

		try {
			_userAdminService.saveUser(user);

			// Success redirects to the view page with a confirmation key, the username as its
			// argument and the id, so a reload does not resubmit the save.
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewUser"));
			redirect.addParameter("confirmationMessage", "fcm.users.action.save.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", userForm.getUsername());
			redirect.addParameter("userId", new Long(userForm.getId()));

			audit.warn("Saved user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());

			return redirect;
		}
		catch (ServiceException sex) {
			audit.error("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.", user.getId(), user.getVersion(), user.getUsername());

			req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
			req.setAttribute("confirmationMsgParams", userForm.getUsername());
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));
			req.setAttribute("user", user);
			req.setAttribute("roles", _userAdminService.getActiveRoles());
			req.setAttribute("allTeams", _groupService.getActiveTeams(null));
			req.setAttribute("orgNodes", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
			req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
			req.setAttribute("alertTypes", _userAdminService.getAlertTypes());
		}
		catch (OptimisticLockException optex) {
			audit.error("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.", user.getId(), user.getVersion(), user.getUsername());

			req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
			req.setAttribute("confirmationMsgParams", userForm.getUsername());
			req.setAttribute("errorMessage", optex.getLocalizedMessage(req.getLocale()));
			// lockingError marks the failure as a version conflict rather than a general service
			// error.
			req.setAttribute("lockingError", Boolean.TRUE);
			req.setAttribute("user", user);
			req.setAttribute("roles", _userAdminService.getActiveRoles());
			req.setAttribute("allTeams", _groupService.getActiveTeams(null));
			req.setAttribute("orgNodes", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
			req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
			req.setAttribute("alertTypes", _userAdminService.getAlertTypes());
		}

		// Reached only after one of the two caught failures; the define page is rendered again
		// with the attributes set above.
		return mapping.findForward("defineUser");
	}


	/**
	 * Save the Role changes to the server.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveRole(
							ActionMapping mapping, ActionForm form,
							HttpServletRequest req, HttpServletResponse res
							) throws ApplicationException {
		// The cast assumes a RoleDefinitionForm is bound to this mapping.
		RoleDefinitionForm roleForm = (RoleDefinitionForm)form;

		audit.debug("Saving role {id:{}} ... ", roleForm.getId());

		Role role = new Role();
		try {
			// Unlike saveUser, reflection failures are wrapped without a debug log line first.
			BeanUtils.copyProperties(role, roleForm);
		} catch (IllegalAccessException e) {
			throw new ApplicationException(e);
		} catch (InvocationTargetException e) {
			throw new ApplicationException(e);
		}

		try {
			_userAdminService.saveRole(role);

			// Success redirects to the role view with the confirmation key, the role name and the
			// id.
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewRole"));
			redirect.addParameter("confirmationMessage", "fcm.roles.action.save.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", roleForm.getName());
			redirect.addParameter("roleId", new Long(roleForm.getId()));

			audit.warn("Saved role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());

			return redirect;
		}
		catch (ServiceException sex) {
			audit.error("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.", role.getId(), role.getVersion(), role.getName());

			req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
			req.setAttribute("confirmationMsgParams", roleForm.getName());
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));
			req.setAttribute("role", role);
			req.setAttribute("users", _userAdminService.getActiveUsers());
			req.setAttribute("privileges", _userAdminService.getPrivileges());
		}
		catch (OptimisticLockException optex) {
			audit.error("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.", role.getId(), role.getVersion(), role.getName());

			req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
			req.setAttribute("confirmationMsgParams", roleForm.getName());
			req.setAttribute("errorMessage", optex.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			req.setAttribute("role", role);
			req.setAttribute("users", _userAdminService.getActiveUsers());
			req.setAttribute("privileges", _userAdminService.getPrivileges());
		}

		// Reached only after a caught save failure.
		return mapping.findForward("defineRole");
	}
}
