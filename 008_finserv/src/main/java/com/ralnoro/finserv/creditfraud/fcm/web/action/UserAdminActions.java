/*
 * Handles the user and role administration screens as a Struts DispatchAction, which picks the
 * handler method named by the request parameter that the mapping configures (documented here as
 * "method"). Each handler reads request parameters or a populated form and calls UserAdminService,
 * plus GroupService and MultiOrgService for reference data. It then either forwards to a view with
 * request attributes, or redirects to a named forward with parameters naming the tree node to
 * select and any message keys. The fields hold only service references set up once.
 * Optimistic-lock failures come back to the page with a lockingError flag instead of propagating.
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
 * Struts controller actions for managing administration of users and roles
 *
 * Methods implemented in this controller include:
 * <ul>
 *  <li>Listing all users and roles</li>
 *  <li>Creating a new user or role
 *  <li>Deleting an existing user or role
 *  <li>Copy an existing user or role
 *  <li>Editing an existing user or role
 *  <li>Saving changes made to an existing user or role
 * </ul>
 */
public class UserAdminActions extends DispatchAction {

	/**
	 * A separate audit category: successful changes are logged at warn, views at info, starts at
	 * debug and failures at error, so they can be filtered apart from the class log.
	 */
	private static final Logger audit =
		LogManager.getLogger("Audit.Manager.UserAdminActions");
    /**
     * Class logger, used only for debug diagnostics in listUsers and saveUser.
     */
    private Log log = LogFactory.getLog (this.getClass());

    /**
     * Declared before _groupService because field initializers run in textual order and the
     * _groupService initializer reads this registry.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    /**
     * The service beans without initializers are looked up by name in the constructor, after all
     * field initializers have run.
     */
    private UserAdminService _userAdminService;
    private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService");
    private MultiOrgService _multiOrgService;
    private AuthorizationManager _authManager;
    
    /**
     * Request parameter names carried on redirects to the list view, naming the user or role node
     * to select.
     */
    private static final String TREE_SELECTED_USER = "treeSelectedUser";
    private static final String TREE_SELECTED_ROLE = "treeSelectedRole";
    /**
     * Forward name that every create, copy and delete handler redirects to.
     */
    private static final String LIST_USERS = "listUsers";

    public UserAdminActions()
    {
    	_userAdminService = (UserAdminService)_appRegistry.getBean("userAdminService");
    	_multiOrgService = (MultiOrgService)_appRegistry.getBean("multiorgService");
    	_authManager = (AuthorizationManager)_appRegistry.getBean("authorizationManager");
    }

    /**
     * Gets a list of all users defined for this application.
     *
     * @struts.action parameter="method"
     */
    public ActionForward listUsers(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

        // The user and role privilege checks are independent, so the list page may receive users,
        // roles, both or neither, and it is forwarded to in every case.
        if (_authManager.isAuthorizedForPrivilege("VIEWUSER"))
        {
        	List users = _userAdminService.getAllUsers();
        	
	    	// An empty list is only logged; it is still stored as the users attribute.
	    	if (users.size() <= 0) {
	    		log.debug("No defined users found.");
	    	}

	    	req.setAttribute("users", users);
        }
        
        if (_authManager.isAuthorizedForPrivilege("VIEWROLE"))
        {
        	req.setAttribute("roles", _userAdminService.getAllRoles());
        }

	    // Passes the method parameter name to WebUtil.setParametersAsAttributes before forwarding;
	    // modifyUser and modifyRole also pass their id parameter.
	    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    	return mapping.findForward("list");
    }

    /**
     * Creates an empty User definition with default attributes and save it in the database
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Logged before the service call, so a failing create leaves only this debug line and no
    	// warn entry.
    	audit.debug("Creating a user ... ");

    	// create a new User with a localized, time-stamped default name
    	String newUserName =
    		ResourceBundleUtil.getString
    		  ("fcm.users.user.newUser.txt", Collections.list(req.getLocales()))
    		  +"(" +DateUtil.currentTimeInMillisUTC() +")";
    	// The generated name takes the localized bundle text plus the UTC millisecond count in
    	// parentheses. If the text were "New User" and the count 12345, the name would be "New
    	// User(12345)". The id of the returned user drives the redirect below.
    	User newuser = _userAdminService.createUser(newUserName);

    	// Redirecting rather than forwarding means a browser refresh re-requests the list, not the
    	// create.
    	ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
		redirect.addParameter(TREE_SELECTED_USER, new Long(newuser.getId()));

		// Reached only if createUser returned normally; any ApplicationException from the service
		// propagates before this.
		audit.warn ("Created user {id:{}, username:{}}.",
			newuser.getId(), newuser.getUsername());

		return redirect;
    }

    /**
     * Creates an empty Role definition with default attributes and save it in the database
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createRole(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Mirrors createUser, using the role bundle key and the role service call.
    	audit.debug("Creating a role ... ");

    	// create a new Role with a localized, time-stamped default name
    	String newRoleName =
    		ResourceBundleUtil.getString
    		  ("fcm.users.role.newRole.txt", Collections.list(req.getLocales()))
    		  +"(" +DateUtil.currentTimeInMillisUTC() +")";
    	Role newrole = _userAdminService.createRole(newRoleName);

    	// The role id is passed as treeSelectedRole, so the list view opens on the new role
    	// instead of a user.
    	ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
		redirect.addParameter(TREE_SELECTED_ROLE, new Long(newrole.getId()));

		audit.warn ("Created role {id:{}, name:{}}.",
			newrole.getId(), newrole.getName());

		return redirect;
    }

    /**
     * Delete an existing User definition
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Only the id is checked for null. Long.parseLong and Integer.parseInt throw
    	// NumberFormatException for a missing or non-numeric id or version, and that is not caught
    	// here. The username is used only as a message parameter.
    	String userId = req.getParameter("userId");
    	String userVersion = req.getParameter("version");
    	String username = req.getParameter("username");
    	audit.debug("Deleting user {id:{}} ... ", userId);

    	if (userId == null) {
    		throw new ApplicationException(
                   new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));
    	}

    	// A detached User carrying only id and version is handed to the service; the version is
    	// what lets the service report a concurrent change as OptimisticLockException.
    	User user = new User();
    	user.setId(Long.parseLong(userId));
        user.setVersion(Integer.parseInt(userVersion));
    	// Built before the try so both outcomes share one redirect; on success it carries no
    	// parameters and the list opens with nothing selected.
    	ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));

    	try
    	{
	    	// Only OptimisticLockException is caught; any other exception from deleteUser
	    	// propagates out of the action.
	    	_userAdminService.deleteUser(user);

	    	audit.warn ("Deleted user {id:{}, version:{}, username:{}}.",
	    		      user.getId(), user.getVersion(), user.getUsername());
    	}
    	catch (OptimisticLockException ole)
    	{
    		audit.error ("Failed to delete user {id:{}, version:{}, username:{}}.",
    			          user.getId(), user.getVersion(), user.getUsername());

    		// After a redirect, request attributes are gone, so the still-existing user's id, the
    		// message key, its parameter and the localized error text travel as query parameters
    		// for the list page.
    		redirect.addParameter (TREE_SELECTED_USER, userId);
			redirect.addParameter ("confirmationMessage",
				"fcm.users.action.delete.notDeleted.fmt.txt");
			redirect.addParameter ("confirmationMsgParams", username);
			redirect.addParameter ("errorMessage",
				ole.getLocalizedMessage(req.getLocale()));
			// Flags the failure as a locking conflict, letting the page tell it apart from other
			// errors.
			redirect.addParameter ("lockingError", Boolean.TRUE);
    	}

    	return redirect;
    }

    /**
     * Creates a copy of an existing User definition and save it in the database
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward copyUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Unlike delete, copying reads the stored user, so no version is needed.
    	String userId = req.getParameter("userId");
    	audit.debug("Copying user {id:{}} ... ", userId);

    	if (userId == null) {
    		throw new ApplicationException(
                   new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));
    	}

    	// get the specified User and copy it
    	User user = _userAdminService.getUser(Long.parseLong(userId));

    	// Both the last name and the username are cut to at most 20 characters before formatting.
    	// A 25-character value keeps only its first 20 characters, which keeps the formatted copy
    	// names bounded.
    	String copyOfUserLastName = user.getLastName();
    	if( copyOfUserLastName.length() > 20 )
    		copyOfUserLastName = copyOfUserLastName.substring(0, 20);
    	String copyOfUserId = user.getUsername();
    	if( copyOfUserId.length() > 20 )
    		copyOfUserId = copyOfUserId.substring(0, 20);

    	// The same copy format key is applied twice, each time with one truncated value as its
    	// only argument, giving the copy's last name here and its username below.
    	String copyOfUser =
    	  ResourceBundleUtil.getString
			("fcm.users.user.copyUser.fmt.txt",
			 new Object[] { copyOfUserLastName },
			 Collections.list(req.getLocales()));
    	// The variable is reused: it now holds the formatted username rather than the truncated
    	// source value.
    	copyOfUserId =
        	  ResourceBundleUtil.getString
    			("fcm.users.user.copyUser.fmt.txt",
    			 new Object[] { copyOfUserId },
    			 Collections.list(req.getLocales()));

    	// The returned copy's id is what the list view is told to select, so the copy must come
    	// back with its id.
    	User copy = user.doCopy(copyOfUser, copyOfUserId);

    	ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
		redirect.addParameter(TREE_SELECTED_USER, new Long(copy.getId()));

		// The source id is logged as the raw request string, the new id and username from the
		// copy.
		audit.warn ("Copied from {id:{}}, created user {id:{}, username:{}}.",
			userId, copy.getId(), copy.getUsername());

		return redirect;
    }

    /**
     * Delete an existing Role definition
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteRole(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Same parameter handling as deleteUser: only roleId is null-checked, and version is
    	// parsed without a guard.
    	String roleId = req.getParameter("roleId");
    	String roleVersion = req.getParameter("version");
    	String roleName = req.getParameter("roleName");
    	audit.debug("Deleting role {id:{}} ... ", roleId);

    	if (roleId == null) {
    		throw new ApplicationException(
                   new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));
    	}

    	// A detached Role carrying only id and version, so the service can detect a version
    	// mismatch.
    	Role role = new Role();
    	role.setId(Long.parseLong(roleId));
        role.setVersion(Integer.parseInt(roleVersion));
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
        
    	try
    	{
	    	// Only the locking failure is turned into a message; other service exceptions
	    	// propagate.
	    	_userAdminService.deleteRole(role);

	    	audit.warn ("Deleted role {id:{}, version:{}, name:{}}.",
	    		      role.getId(), role.getVersion(), role.getName());
    	}
    	catch (OptimisticLockException ole)
    	{
    		audit.error ("Failed to delete role {id:{}, version:{}, name:{}}.",
    			          role.getId(), role.getVersion(), role.getName());

    		// Keeps the role selected and passes the failure message through the redirect, as
    		// deleteUser does for users.
    		redirect.addParameter (TREE_SELECTED_ROLE, roleId);
			redirect.addParameter ("confirmationMessage",
				"fcm.roles.action.delete.notDeleted.fmt.txt");
			redirect.addParameter ("confirmationMsgParams", roleName);
			redirect.addParameter ("errorMessage",
				ole.getLocalizedMessage(req.getLocale()));
			redirect.addParameter ("lockingError", Boolean.TRUE);
    	}

    	return redirect;
    }

    /**
     * Creates a copy of an existing Role definition and save it in the database
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward copyRole(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Reads the stored role by id; a missing roleId is rejected with the role-specific message
    	// key.
    	String roleId = req.getParameter("roleId");
    	audit.debug("Copying role {id:{}} ... ", roleId);

    	if (roleId == null) {
    		throw new ApplicationException(
                   new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));
    	}

    	// get the specified Role and copy it
    	Role role = _userAdminService.getRole(Long.parseLong(roleId));

    	// Only the name is truncated to 20 characters and formatted, since Role.doCopy takes a
    	// single name argument.
    	String copyFromName = role.getName();
    	if( copyFromName.length() > 20 )
    		copyFromName = copyFromName.substring(0, 20);

    	String copyOfRole =
    	  ResourceBundleUtil.getString
			("fcm.users.role.copyRole.fmt.txt",
			 new Object[] { copyFromName },
			 Collections.list(req.getLocales()));

    	Role copy = role.doCopy(copyOfRole);

    	ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
		// Selects the new copy in the list after the redirect.
		redirect.addParameter(TREE_SELECTED_ROLE, new Long(copy.getId()));

		audit.warn ("Copied from {id:{}}, created role {id:{}, name:{}}.",
			roleId, copy.getId(), copy.getName());

		return redirect;
    }

    /**
     * Presents a user in a screen which allows for editing a user
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "VIEW")
    public ActionForward modifyUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// A missing id here throws NavigationException, unlike the create, copy and delete
    	// handlers, which raise ApplicationException with a message key.
    	String userId = req.getParameter("userId");
    	audit.debug("Viewing user {id:{}} ... ", userId);

    	if (userId == null) {
    		throw new NavigationException();
    	}

    	// get the specified User
    	User user = _userAdminService.getUser(Long.parseLong(userId));

    	// Loads the user plus every reference list the edit screen offers for selection.
    	req.setAttribute("user", user);
    	req.setAttribute("roles", _userAdminService.getActiveRoles());
    	req.setAttribute("allTeams", _groupService.getActiveTeams(null));
    	req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
    	req.setAttribute("orgNodes", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));

    	// Get all organization nodes of this tree and create a multi-level structure.
    	int j = 1;
    	// i runs over the organization key lengths while j numbers the levels from 1. With a
    	// minimum of 2 and a maximum of 4, the node lists for lengths 2, 3 and 4 become
    	// nodeLevel_1, nodeLevel_2 and nodeLevel_3. If the minimum exceeds the maximum, no level
    	// attributes are set.
    	for(int i = _multiOrgService.getMultiOrgMinKeyLength();
    	    i <= _multiOrgService.getMultiOrgMaxKeyLength();
    	    i++)
    	{
    	   req.setAttribute("nodeLevel_"+j, _multiOrgService.getMultiOrgNodeList(i));
	       j++;
    	}
    	req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

     	// Passes the method and userId parameter names to WebUtil.setParametersAsAttributes before
     	// forwarding.
     	WebUtil.setParametersAsAttributes(req, new String[] {"method", "userId"});

     	// Logged only after all lookups succeeded, just before forwarding to the edit screen.
     	audit.info ("Viewed user {id:{}, username:{}}.",
    		user.getId(), user.getUsername());

    	return mapping.findForward("defineUser");
    }

    /**
     * Presents a role in a screen which allows for editing a role
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "VIEW")
    public ActionForward modifyRole(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// Same null check as modifyUser, raising NavigationException when the id is absent.
    	String roleId = req.getParameter("roleId");
    	audit.debug("Viewing role {id:{}} ... ", roleId);

    	if (roleId == null) {
    		throw new NavigationException();
    	}

    	// get the specified Role
    	Role role = _userAdminService.getRole(Long.parseLong(roleId));

    	req.setAttribute("role", role);
    	// Tells the shared role definition view that it is editing an existing role.
    	req.setAttribute("roleAction", "modify");
    	req.setAttribute("users", _userAdminService.getActiveUsers());
        req.setAttribute("privileges", _userAdminService.getPrivileges());
       	WebUtil.setParametersAsAttributes(req, new String[] {"method", "roleId"});
       	
       	audit.info ("Viewed role {id:{}, name:{}}.",
    		role.getId(), role.getName());

    	return mapping.findForward("defineRole");
    }

    /**
     * Saves changes made to a user
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// The cast assumes the mapping binds a UserDefinitionForm to this action; any other form
    	// type raises ClassCastException.
    	UserDefinitionForm userForm = (UserDefinitionForm) form;
    	audit.debug("Saving user {id:{}} ... ", userForm.getId());

    	User user = new User();

    	try
    	{
    		// The User passed first is the object later saved. Reflective failures are only logged
    		// here, so the save below still runs with whatever the user then holds.
    		BeanUtils.copyProperties(user, userForm);
    	}
    	catch (IllegalAccessException e)
    	{
    		log.debug("Error fetching user definition from form");
    		e.printStackTrace();
    	}
    	catch (InvocationTargetException e)
    	{
    		log.debug("Error fetching user definition from form");
    		e.printStackTrace();
    	}

    	// save the user
    	try {
    		// On success, redirects to the viewUser forward with the form's id and a success
    		// message key whose parameter is the submitted username.
    		_userAdminService.saveUser(user);
    		         ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewUser"));

    	         redirect.addParameter("confirmationMessage", "fcm.users.action.save.success.fmt.txt");

    	         redirect.addParameter("confirmationMsgParams", userForm.getUsername());
    	         redirect.addParameter("userId", new Long(userForm.getId()));

    	         audit.warn ("Saved user {id:{}, version:{}, username:{}}.",
    	    		user.getId(), user.getVersion(), user.getUsername());

    	         return redirect;
    	} catch (ServiceException se) {
    		audit.error ("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.",
    			user.getId(), user.getVersion(), user.getUsername());

    		// On failure the handler forwards rather than redirects. The unsaved user stays in
    		// request scope so the edit screen can redisplay the submitted values.
    		req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");

    		req.setAttribute("confirmationMsgParams", userForm.getUsername());

    		req.setAttribute("errorMessage", se.getLocalizedMessage(req.getLocale()));

    		req.setAttribute("user", user);
        	// The reference lists are reloaded because modifyUser's attributes do not survive into
        	// this request; the defineUser view needs them again.
        	req.setAttribute("roles", _userAdminService.getActiveRoles());
        	req.setAttribute("allTeams", _groupService.getActiveTeams(null));
         	req.setAttribute("orgNodes", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
        	req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));

    	    // User Alert Types
        	req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

    		return mapping.findForward("defineUser");
    	} catch (OptimisticLockException ole) {
    		// Same recovery as the ServiceException branch, plus the lockingError flag that marks
    		// a concurrent-change failure.
    		audit.error ("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.",
    			user.getId(), user.getVersion(), user.getUsername());

    		req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
    		req.setAttribute("confirmationMsgParams", userForm.getUsername());
    		req.setAttribute("errorMessage", ole.getLocalizedMessage(req.getLocale()));
    		req.setAttribute("lockingError", Boolean.TRUE);

    		req.setAttribute("user", user);
        	req.setAttribute("roles", _userAdminService.getActiveRoles());
        	req.setAttribute("allTeams", _groupService.getActiveTeams(null));
	    	req.setAttribute("orgNodes", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
	    	req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));

    	    // User Alert Types
        	req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

    		return mapping.findForward("defineUser");
        }
    }

    /**
     * Saves changes made to a role
     *
     * @struts.action parameter="method"
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveRole(ActionMapping mapping, ActionForm form, HttpServletRequest req,
    		HttpServletResponse res) throws ApplicationException {

    	// The cast assumes a RoleDefinitionForm is bound to this mapping.
    	RoleDefinitionForm roleForm = (RoleDefinitionForm) form;
    	audit.debug("Saving role {id:{}} ... ", roleForm.getId());

    	Role role = new Role();

    	try
    	{
    		// Unlike saveUser, a reflective copy failure stops the save by wrapping the exception
    		// in ApplicationException.
    		BeanUtils.copyProperties(role, roleForm);
    	}
    	catch (IllegalAccessException e)
    	{
    		throw new ApplicationException(e);
    	}
    	catch (InvocationTargetException e)
    	{
    		throw new ApplicationException(e);
    	}

    	// save the role
    	try {
    		// On success, redirects to viewRole with the form's role id and a success message
    		// naming the role.
    		_userAdminService.saveRole(role);
    		ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewRole"));

    		redirect.addParameter("confirmationMessage", "fcm.roles.action.save.success.fmt.txt");

    		redirect.addParameter("confirmationMsgParams", roleForm.getName());
    		redirect.addParameter("roleId", new Long(roleForm.getId()));

    		audit.warn ("Saved role {id:{}, version:{}, name:{}}.",
    	    		role.getId(), role.getVersion(), role.getName());

    		return redirect;
    	} catch (ServiceException se) {
    		audit.error ("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.",
        		role.getId(), role.getVersion(), role.getName());

    		req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");

    		req.setAttribute("confirmationMsgParams", roleForm.getName());
    		req.setAttribute("errorMessage", se.getLocalizedMessage(req.getLocale()));

    		req.setAttribute("role", role);
        	req.setAttribute("users", _userAdminService.getActiveUsers());
            req.setAttribute("privileges", _userAdminService.getPrivileges());
            return mapping.findForward("defineRole");
        }catch (OptimisticLockException ole) {
        	audit.error ("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.",
    			            role.getId(), role.getVersion(), role.getName());

        	req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", roleForm.getName());
        	req.setAttribute("errorMessage", ole.getLocalizedMessage(req.getLocale()));
        	req.setAttribute("lockingError", Boolean.TRUE);

        	req.setAttribute("role", role);
            req.setAttribute("users", _userAdminService.getActiveUsers());
            req.setAttribute("privileges", _userAdminService.getPrivileges());
            return mapping.findForward("defineRole");
        }
    }
}
