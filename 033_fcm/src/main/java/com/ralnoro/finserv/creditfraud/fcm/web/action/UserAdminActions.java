/*
 * Handles user and role administration requests as a Struts DispatchAction: listing, creating,
 * copying, deleting, opening for edit and saving. DispatchAction picks the handler method from a
 * request parameter named in the action mapping. Each handler reads request parameters or the
 * bound form and calls UserAdminService. The edit and save paths also fetch reference data from
 * the group and multi-org services. Mutating handlers end in an ActionRedirect to a list or view
 * forward that carries the id to select or a message. Save failures instead forward back to the
 * define page with request attributes, and delete and save catch OptimisticLockException to report
 * conflicts.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.RoleDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.UserDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * User Administration actions (user, roles creation).
 */

public class UserAdminActions extends DispatchAction {
	
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Field initializers run in declaration order, so the registry must be declared before
	 * _groupService, whose initializer reads it.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private UserAdminService _userAdminService;
	/**
	 * Unlike the other services, this one is resolved in a field initializer rather than in the
	 * constructor. It only works because _appRegistry is already set by the line above.
	 */
	private GroupService _groupService = (GroupService) _appRegistry.getBean("groupService");
	private MultiOrgService _multiOrgService;
	private AuthorizationManager _authManager;
	
    /**
     * Redirect parameter names that tell the list page which tree node to select after a create,
     * copy or failed delete.
     */
    private static final String TREE_SELECTED_USER = "treeSelectedUser";
    private static final String TREE_SELECTED_ROLE = "treeSelectedRole";
        	
	/**
	 * Forward name used by create and copy. Delete and copy-role handlers pass the same value as a
	 * literal.
	 */
	private static final String LIST_USERS = "listUsers"; //Forward
	
	/**
	 * Services are resolved once per action instance by registry bean name and then shared by
	 * every request this instance serves.
	 */
	public UserAdminActions(){
		_userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");
		_multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");
		_authManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
	}

	//UserAdminList Action
	public ActionForward listUsers(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Each list is added only when the caller holds the matching privilege. A caller with
		// neither privilege still reaches the "list" view, with no users or roles attribute. An
		// empty user list is only logged, not treated as an error.
		if (_authManager.isAuthorizedForPrivilege("VIEWUSER")) {		
			List users = _userAdminService.getAllUsers();
			if(users.size() <= 0) {
				log.debug("No defined users found.");
			}
			req.setAttribute("users", users);
		}
		if (_authManager.isAuthorizedForPrivilege("VIEWROLE")) {
			req.setAttribute("roles", _userAdminService.getAllRoles());
		}
		
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
		return mapping.findForward("list");
	}

	@CSRFProtect
	public ActionForward createUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws ApplicationException {
		// No form input is read; the service produces the new user. Answering with a redirect
		// rather than a forward means a browser refresh reloads the list instead of repeating the
		// creation. The new id is passed so the list selects that user.
		User newuser = _userAdminService.createUser();
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
        redirect.addParameter(TREE_SELECTED_USER, new Long(newuser.getId()));
        return redirect;
	}
	
	@CSRFProtect
	public ActionForward createRole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws ApplicationException {
		Role newrole = _userAdminService.createRole();
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_USERS));
        redirect.addParameter(TREE_SELECTED_ROLE, new Long(newrole.getId()));
        return redirect;
	}
	
	@CSRFProtect
	public ActionForward deleteUser(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
        // Only userId is checked for null. A missing or non-numeric version or id makes
        // Integer.parseInt or Long.parseLong throw NumberFormatException before the service is
        // reached.
        String userId = req.getParameter("userId");
        String userVersion = req.getParameter("version");
        String username = req.getParameter("username");
        if (userId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));
        }
        // A bare User carrying only the id and version from the request is what the service
        // receives. No stored copy is loaded first.
        User user = new User();
        user.setId(Long.parseLong(userId));
        user.setVersion(Integer.parseInt(userVersion));
        // On success the redirect carries no parameters, so the list opens with nothing selected.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        try {
            _userAdminService.deleteUser(user);
        } catch (OptimisticLockException e) {
            redirect.addParameter("treeSelectedUser", userId);
            redirect.addParameter("confirmationMessage", "fcm.users.action.delete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", username);
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        return redirect;
	}

	@CSRFProtect
	public ActionForward copyUser(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
        String userId = req.getParameter("userId");
        if (userId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));
        }
        // The stored user is loaded and doCopy is called on it. The id of the returned copy is
        // what the list selects after the redirect.
        User user = _userAdminService.getUser(Long.parseLong(userId));
        User copy = user.doCopy();
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        redirect.addParameter(TREE_SELECTED_USER, new Long(copy.getId()));
        return redirect;
	}

	@CSRFProtect
	public ActionForward deleteRole(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
        String roleId = req.getParameter("roleId");
        String roleVersion = req.getParameter("version");
        String roleName = req.getParameter("roleName");
        // Only roleId is validated; a missing version or roleName fails in parseInt or passes null
        // along, respectively.
        if (roleId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));
        }
       
        // Mirrors deleteUser: only id and version are set on the Role handed to the service.
        Role role = new Role();
        role.setId(Long.parseLong(roleId));
        role.setVersion(Integer.parseInt(roleVersion));
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        try {
            _userAdminService.deleteRole(role);
        } catch (OptimisticLockException e) {
            redirect.addParameter("treeSelectedRole", roleId);
            redirect.addParameter("confirmationMessage", "fcm.roles.action.delete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", roleName);
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        return redirect;
	}

	@CSRFProtect
	public ActionForward copyRole(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
        String roleId = req.getParameter("roleId");
        if (roleId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));
        }
        // The copy's id, not the source role's id, is the one selected after the redirect.
        Role role = _userAdminService.getRole(Long.parseLong(roleId));
        Role copy = role.doCopy();
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        redirect.addParameter(TREE_SELECTED_ROLE, new Long(copy.getId()));
        return redirect;
	}

	public ActionForward modifyUser(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
        String userId = req.getParameter("userId");
        if (userId == null) {
            // A missing id here raises NavigationException, while the mutating handlers raise
            // ApplicationException with a resource key.
            throw new NavigationException(); //Fail
        }
        User user = _userAdminService.getUser(Long.parseLong(userId));	
        req.setAttribute("user", user);
        req.setAttribute("roles", _userAdminService.getActiveRoles());
        req.setAttribute("allTeams", _groupService.getActiveTeams(null));
        req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
        req.setAttribute("orgNodes",_multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
        
        // j numbers the levels from 1 while i walks the multi-org key lengths. For example, min 2
        // and max 4 yields nodeLevel_1 for length 2, nodeLevel_2 for length 3 and nodeLevel_3 for
        // length 4. If min exceeds max, no nodeLevel attributes are set.
        int j = 1;
        for(int i = _multiOrgService.getMultiOrgMinKeyLength(); i <= _multiOrgService.getMultiOrgMaxKeyLength(); i++) {
        	req.setAttribute("nodeLevel_"+Integer.toString(j), _multiOrgService.getMultiOrgNodeList(i));
        	j++;
        }
        
        req.setAttribute("alertTypes", _userAdminService.getAlertTypes());

        // userId is passed along with method, unlike listUsers, which passes only method.
        WebUtil.setParametersAsAttributes(req, new String[]{"method", "userId"});
        return mapping.findForward("defineUser");
	}
	
	public ActionForward modifyRole(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
        String roleId = req.getParameter("roleId");
        if (roleId == null) {
            throw new NavigationException(); //Fail
        }
        Role role = _userAdminService.getRole(Long.parseLong(roleId));	
        
        req.setAttribute("role", role);
        // The "modify" marker lets the shared defineRole view tell editing apart from other uses
        // of the page.
        req.setAttribute("roleAction", "modify");
        req.setAttribute("users", _userAdminService.getActiveUsers());
        req.setAttribute("privileges", _userAdminService.getPrivileges());
        
        WebUtil.setParametersAsAttributes(req, new String[]{"method", "roleId"});
        return mapping.findForward("defineRole");
	}
	
	@CSRFProtect
	public ActionForward saveUser(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
		// The mapping must bind a UserDefinitionForm; any other form type fails this cast with
		// ClassCastException.
		UserDefinitionForm userForm = (UserDefinitionForm)form;
		User user = new User();
        try {
            // Form properties are copied by reflection onto a fresh User, so whatever id and
            // version the form holds are what the service sees. Reflection failures are logged and
            // wrapped in ApplicationException.
            BeanUtils.copyProperties(user, userForm);
        } catch (IllegalAccessException e) {
        	log.debug("Error fetching user definition from form");
            e.printStackTrace();
            throw new ApplicationException(e);
        } catch (InvocationTargetException e) {
        	log.debug("Error fetching user definition from form");
            e.printStackTrace();
            throw new ApplicationException(e);
        }
        try {
            _userAdminService.saveUser(user);
            // On success the redirect uses the id from the form, not from the saved User, to open
            // the view page.
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewUser"));
            redirect.addParameter("confirmationMessage", "fcm.users.action.save.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", userForm.getUsername());
            redirect.addParameter("userId", new Long(userForm.getId()));
            return redirect;
        } catch (ServiceException e) {        	
        	req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", userForm.getUsername());
        	req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
        	req.setAttribute("user", user);
            req.setAttribute("roles", _userAdminService.getActiveRoles());
            req.setAttribute("allTeams", _groupService.getActiveTeams(null));
            req.setAttribute("orgNodes",_multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
            req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
            int j = 1;
            for(int i = _multiOrgService.getMultiOrgMinKeyLength(); i <= _multiOrgService.getMultiOrgMaxKeyLength(); i++) {
            	req.setAttribute("nodeLevel_"+Integer.toString(j), _multiOrgService.getMultiOrgNodeList(i));
            	j++;
            }
            req.setAttribute("alertTypes", _userAdminService.getAlertTypes());
            return mapping.findForward("defineUser");
        } catch (OptimisticLockException e) {
        	req.setAttribute("confirmationMessage", "fcm.users.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", userForm.getUsername());
        	req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
        	req.setAttribute("lockingError", Boolean.TRUE);
        	req.setAttribute("user", user);
            req.setAttribute("roles", _userAdminService.getActiveRoles());
            req.setAttribute("allTeams", _groupService.getActiveTeams(null));
            req.setAttribute("orgNodes",_multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
            req.setAttribute("businessUnits", _groupService.getBusinessUnits(false));
            req.setAttribute("alertTypes", _userAdminService.getAlertTypes());
            return mapping.findForward("defineUser");
        }
	}

	@CSRFProtect
	public ActionForward saveRole(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
		// Requires the mapping to bind a RoleDefinitionForm. Unlike saveUser, reflection failures
		// here are wrapped without being logged.
		RoleDefinitionForm roleForm = (RoleDefinitionForm)form;
		Role role = new Role();
       try {
    	   BeanUtils.copyProperties(role, roleForm);
       }catch (IllegalAccessException e) {
    	   throw new ApplicationException(e);       
       }catch (InvocationTargetException e) {
    	   throw new ApplicationException(e);      
       }
       
       try {
           _userAdminService.saveRole(role);
           // Success redirects to viewRole, identified by the form's id and carrying the role name
           // for the confirmation message.
           ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewRole"));
           redirect.addParameter("confirmationMessage", "fcm.roles.action.save.success.fmt.txt");
           redirect.addParameter("confirmationMsgParams", roleForm.getName());
           redirect.addParameter("roleId", new Long(roleForm.getId()));
           return redirect;           
       } catch (ServiceException e) {        	
       	req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
       	req.setAttribute("confirmationMsgParams", roleForm.getName());
       	req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
       	req.setAttribute("role", role);
           req.setAttribute("users", _userAdminService.getActiveUsers());
           req.setAttribute("privileges", _userAdminService.getPrivileges());
           return mapping.findForward("defineRole");
       } catch (OptimisticLockException e) {
       	req.setAttribute("confirmationMessage", "fcm.roles.action.save.notSave.fmt.txt");
       	req.setAttribute("confirmationMsgParams", roleForm.getName());
       	req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
       	req.setAttribute("lockingError", Boolean.TRUE);
       	req.setAttribute("role", role);
           req.setAttribute("users", _userAdminService.getActiveUsers());
           req.setAttribute("privileges", _userAdminService.getPrivileges());
           return mapping.findForward("defineRole");
       }
	}

}
