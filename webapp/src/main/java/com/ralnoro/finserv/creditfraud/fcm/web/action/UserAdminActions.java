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
import com.ralnoro.finserv.creditfraud.fcm.web.util.MultiOrgTree;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.io.IOException;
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
 * A dispatch action for 'user administration' branch of the application.
 * This action class provides specific dispatch methods for entry points
 * to views related to security and user-roles:
 * <ul>
 * <li><code>listUsers</code>: for listing users and roles.</li>
 * <li><code>createRole</code>: for creating a new role.</li>
 * <li><code>createUser</code>: for creating a new user.</li>
 * <li><code>deleteRole</code>: for deleting an existing role.</li>
 * <li><code>deleteUser</code>: for deleting an existing user.</li>
 * <li><code>modifyRole</code>: an entry point for the view for defining an existing role.</li>
 * <li><code>modifyUser</code>: an entry point for the view for defining an existing user.</li>
 * <li><code>saveRole</code>: for saving a role.</li>
 * <li><code>saveUser</code>: for saving a user.</li>
 * </ul>
 */
public class UserAdminActions extends DispatchAction
{   
	private static final Logger audit = LogManager.getLogger("Audit.Manager."+UserAdminActions.class.getSimpleName());
	
    private Log log = LogFactory.getLog(getClass());    // used for debugging
    
    private AppRegistry _appRegistry;
    private UserAdminService _userAdminService;
    private GroupService _groupService;
    private AuthorizationManager _authManager;
    private static final String TREE_SELECTED_USER = "treeSelectedUser";
    private static final String TREE_SELECTED_ROLE = "treeSelectedRole";
    private static final String LIST_USERS = "listUsers";
    
    private ResourceBundleUtil resourceBundleUtil = 
        AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    
    public UserAdminActions() {
        super();
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _groupService = (GroupService) _appRegistry.getBean("groupService");
        _userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");
        _authManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
    }

    
    public ActionForward listUsers (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {
                 
        if (_authManager.isAuthorizedForPrivilege("VIEWUSER")) {
            List users = _userAdminService.getAllUsers();
            if (users.size() <= 0 ) {
                log.debug("No defined users found.");
            }
            req.setAttribute("users", users);
        }
        if (_authManager.isAuthorizedForPrivilege("VIEWROLE")) {
            req.setAttribute("roles", _userAdminService.getAllRoles());
        }
        WebUtil.setParametersAsAttributes(req, new String[] { "method"});
        return mapping.findForward("list");
    }
    
    
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createUser (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {

        audit.debug("Creating a user ... ");

        // Initialize a new default user with a temporary username.
        String newUserName = resourceBundleUtil.getString(
              "fcm.users.user.newUser.txt",
              Collections.list(req.getLocales()))
              +"("+DateUtil.currentTimeInMillisUTC()+")";
        User newuser = _userAdminService.createUser(newUserName);
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        redirect.addParameter("treeSelectedUser",new Long(newuser.getId()));

        audit.warn("Created user {id:{}, username:{}}.", newuser.getId(), newuser.getUsername());
        
        return redirect;
    }

    
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createRole (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {
        audit.debug("Creating a role ... ");

        // Initialize a new default role with a temporary name.
        String newRoleName = resourceBundleUtil.getString(
                "fcm.users.role.newRole.txt",
                Collections.list(req.getLocales()))
                +"("+DateUtil.currentTimeInMillisUTC()+")";
        Role newrole = _userAdminService.createRole(newRoleName);
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        redirect.addParameter("treeSelectedRole",new Long(newrole.getId()));

        audit.warn("Created role {id:{}, name:{}}.", newrole.getId(), newrole.getName());
        return redirect;
    }

    
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteUser (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {
        String userId = req.getParameter("userId");
        String userVersion = req.getParameter("version");
        String username = req.getParameter("username");

        audit.debug("Deleting user {id:{}} ... ", userId);

        if (userId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));       
        }

        User user = new User();
        user.setId(Long.parseLong(userId));
        user.setVersion(Integer.parseInt(userVersion));  //set version so optimistic locking can be done
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        
        try {
        	_userAdminService.deleteUser(user);
            audit.warn("Deleted user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());
        } catch (OptimisticLockException e) {
        	audit.error("Failed to delete user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());
        	
        	redirect.addParameter(TREE_SELECTED_USER, userId);
            redirect.addParameter("confirmationMessage","fcm.users.action.delete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", username);
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        
        return redirect;
    }
        
    
    /**
     * Creates a copy of the selected user, using some form of the name 
     * as defined by the resource bundle entry (e.g. 'Copy of %s').
     *  
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return ActionForward
     * @throws ApplicationException
     */    
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward copyUser (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {
        String userId = req.getParameter("userId");

        audit.debug("Copying user {id:{}} ... ", userId);

        if (userId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.userIdMissing.txt"));       
        }

        User user = _userAdminService.getUser(Long.parseLong(userId));
        String copyOfUserLastName = user.getLastName();
        if (copyOfUserLastName.length()>20) {
        	copyOfUserLastName = copyOfUserLastName.substring(0,20);
        }
        String copyOfUserId = user.getUsername() ;
        if (copyOfUserId.length()>20) {
        	copyOfUserId = copyOfUserId.substring(0,20);
        }
        copyOfUserLastName = resourceBundleUtil.getString("fcm.users.user.copyUser.fmt.txt",
                new Object[]{copyOfUserLastName}, 
                Collections.list(req.getLocales()));
        copyOfUserId = resourceBundleUtil.getString("fcm.users.user.copyUser.fmt.txt",
                new Object[]{copyOfUserId},
                Collections.list(req.getLocales()));
        
        User copy = user.doCopy(copyOfUserLastName, copyOfUserId);
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        redirect.addParameter("copiedUserId",userId);
        redirect.addParameter("treeSelectedUser",new Long(copy.getId()));

        audit.warn("Copied from {id:{}}, created user {id:{}, username:{}}.", userId, copy.getId(), copy.getUsername());
        
        return redirect;
    }

    
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteRole (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {
        String roleId = req.getParameter("roleId");
        String roleVersion = req.getParameter("version");
        String roleName = req.getParameter("roleName");

        audit.debug("Deleting role {id:{}} ... ", roleId);

        if (roleId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));       
        }

        Role role = new Role();
        role.setId(Long.parseLong(roleId));
        role.setVersion(Integer.parseInt(roleVersion));  //set version so optimistic locking can be done
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        try {
        	_userAdminService.deleteRole(role);
            audit.warn("Deleted role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());
        } 
        catch (OptimisticLockException e) {
            audit.error("Failed to delete role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());
        	
            redirect.addParameter(TREE_SELECTED_ROLE, roleId);
            redirect.addParameter("confirmationMessage","fcm.roles.action.delete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", roleName);
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        
        return redirect;
    }

  
    /**
     * Creates a copy of the selected role, using some form of the name 
     * as defined by the resource bundle entry (e.g. 'Copy of %s').
     *  
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return ActionForward
     * @throws ApplicationException
     */    
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward copyRole (ActionMapping mapping, 
	  	 		                    ActionForm form,
	  	 		                    HttpServletRequest req,
	  	 		                    HttpServletResponse res) throws ApplicationException {
        String roleId = req.getParameter("roleId");

        audit.debug("Copying role {id:{}} ... ", roleId);

        if (roleId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.userAdminActions.roleIdMissing.txt"));       
        }

        Role role = _userAdminService.getRole(Long.parseLong(roleId));
        String copyFromName = role.getName();
        if (copyFromName.length()>20) {
        	copyFromName = copyFromName.substring(0,20);
        }
        String copyOfRole = resourceBundleUtil.getString(
                "fcm.users.role.copyRole.fmt.txt",
                new Object[]{copyFromName}, 
                Collections.list(req.getLocales()));
        Role copy = role.doCopy(copyOfRole);
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listUsers"));
        redirect.addParameter("treeSelectedRole",new Long(copy.getId()));

        audit.warn("Copied from {id:{}}, created role {id:{}, name:{}}.", roleId, copy.getId(), copy.getName());
        
        return redirect;
    }

    
    /**
     * Views the user identified in the request parameter 'userId'.
     */
    @Audit(action = "VIEW")
    public ActionForward modifyUser (ActionMapping mapping, 
	  	 		                     ActionForm form,
	  	 		                     HttpServletRequest req,
	  	 		                     HttpServletResponse res) throws ApplicationException {
        String userId = req.getParameter("userId");
        String copiedUserId = req.getParameter("copiedUserId");
        if (copiedUserId != null) {
            req.setAttribute("copiedUserId", copiedUserId);
        }
        
        audit.debug("Viewing user {id:{}} ... ", userId);
        if (userId == null) {
            throw new NavigationException();
        }
        User user = _userAdminService.getUser(Long.parseLong(userId));
        
        req.setAttribute("user", user);
        req.setAttribute("roles",_userAdminService.getActiveRoles());
        req.setAttribute("allTeams",_groupService.getActiveTeams(null));
        req.setAttribute("businessUnits",_groupService.getBusinessUnits(false));
        req.setAttribute("alertTypes",_userAdminService.getAlertTypes());
        
        WebUtil.setParametersAsAttributes(req, new String[] { "method", "userId"});
        
        audit.info("Viewed user {id:{}, username:{}}.", user.getId(), user.getUsername());
        
        return mapping.findForward("defineUser");  //modify user 

    }

    
    /**
     * Views a role.
     */
    @Audit(action = "VIEW")
    public ActionForward modifyRole (ActionMapping mapping, 
	  	 		                     ActionForm form,
	  	 		                     HttpServletRequest req,
	  	 		                     HttpServletResponse res) throws ApplicationException {
        String roleId = req.getParameter("roleId");

        audit.debug("Viewing role {id:{}} ... ", roleId);

        if (roleId == null) {
            throw new NavigationException();
        }
        Role role = _userAdminService.getRole(Long.parseLong(roleId));
        
        req.setAttribute("role",role);
        req.setAttribute("roleAction", "modify");
        req.setAttribute("users",_userAdminService.getActiveUsers());
        req.setAttribute("privileges", _userAdminService.getPrivileges());

        WebUtil.setParametersAsAttributes(req, new String[] { "method", "roleId"});
        
        audit.info("Viewed role {id:{}, name:{}}.", role.getId(), role.getName());
        
        return mapping.findForward("defineRole");
    }
    
    
    /**
     * Saves the defined user and forwards to the 'view user' command
     * with the user id attached.
     * @param mapping  The ActionMapping used to select this instance
     * @param form     The ActionForm (optional) for this request
     * @param req      The HTTP request we are processing
     * @param res      The HTTP response we are creating
     * @return an ActionForward for forwarding to a JSP page that will be 
     * used to create the appropriate HTML response to the original request.
     * @exception ApplicationException thrown if an unrecoverable exception occurs.
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveUser (ActionMapping mapping, 
	  	 		                     ActionForm form,
	  	 		                     HttpServletRequest req,
	  	 		                     HttpServletResponse res) throws ApplicationException {
        ActionForward forward;
        UserDefinitionForm userForm = (UserDefinitionForm) form;
        audit.debug("Saving user {id:{}} ... ", userForm.getId());
        
        User user = new User();
        try {
            BeanUtils.copyProperties(user, userForm);
        }
        catch (IllegalAccessException e) {
            log.debug("Error fetching user definition from form");
            throw new ApplicationException(e);
        }
        catch (InvocationTargetException e) {
            log.debug("Error fetching user definition from form");
            throw new ApplicationException(e);
        }
        
        try {
 	        _userAdminService.saveUser(user);
	        ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewUser"));
	        
	        redirect.addParameter("confirmationMessage","fcm.users.action.save.success.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", userForm.getUsername());
	        redirect.addParameter("userId", new Long(userForm.getId())); //view
	        forward = redirect;
	        audit.warn("Saved user {id:{}, version:{}, username:{}}.", user.getId(), user.getVersion(), user.getUsername());
        } 
        catch (ServiceException e) {
        	audit.error("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.", user.getId(), user.getVersion(), user.getUsername());
        	
        	req.setAttribute("confirmationMessage","fcm.users.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", userForm.getUsername());
	        req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
	        req.setAttribute("user", user);  //this user is transient but w/properties set from form's values
	        req.setAttribute("roles", _userAdminService.getActiveRoles());
	        req.setAttribute("allTeams",_groupService.getActiveTeams(null));
	        req.setAttribute("businessUnits",_groupService.getBusinessUnits(false));
	        req.setAttribute("alertTypes",_userAdminService.getAlertTypes());
	        forward = mapping.findForward("defineUser");
        }
        catch (OptimisticLockException e) {
        	audit.error("Failed to save user {id:{}, version:{}, username:{}} unexpectedly.", user.getId(), user.getVersion(), user.getUsername());
        	
        	req.setAttribute("confirmationMessage","fcm.users.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", userForm.getUsername());
	        req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
	        req.setAttribute("lockingError", Boolean.TRUE);
	        req.setAttribute("user", user);  //this user is transient but w/properties set from form's values
	        req.setAttribute("roles", _userAdminService.getActiveRoles());
	        req.setAttribute("allTeams",_groupService.getActiveTeams(null));
	        req.setAttribute("businessUnits",_groupService.getBusinessUnits(false));
	        req.setAttribute("alertTypes",_userAdminService.getAlertTypes());
	        forward = mapping.findForward("defineUser");
        }

        return forward;
    }
    

    /**
     * Saves the defined role and forwards to the 'view role' command
     * with the role id attached.
     * @param mapping  The ActionMapping used to select this instance
     * @param form     The ActionForm (optional) for this request
     * @param req      The HTTP request we are processing
     * @param res      The HTTP response we are creating
     * @return an ActionForward for forwarding to a JSP page that will be 
     * used to create the appropriate HTML response to the original request.
     * @exception ApplicationException thrown if an unrecoverable exception occurs.
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveRole (ActionMapping mapping, 
	  	 		                     ActionForm form,
	  	 		                     HttpServletRequest req,
	  	 		                     HttpServletResponse res) throws ApplicationException {
        ActionForward forward;
        RoleDefinitionForm roleForm = (RoleDefinitionForm) form;
        audit.debug("Saving role {id:{}} ... ", roleForm.getId());
        
        Role role = new Role();
        try {
            BeanUtils.copyProperties(role, roleForm);
        }
        catch (IllegalAccessException e) {
            throw new ApplicationException(e);
        }
        catch (InvocationTargetException e) {
            throw new ApplicationException(e);
        }
        
        try {
 	        _userAdminService.saveRole(role);
	        ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewRole"));
	        
	        redirect.addParameter("confirmationMessage","fcm.roles.action.save.success.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", roleForm.getName());
	        redirect.addParameter("roleId", new Long(roleForm.getId())); //view
	        forward = redirect;
	        audit.warn("Saved role {id:{}, version:{}, name:{}}.", role.getId(), role.getVersion(), role.getName());
        } 
        catch (ServiceException e) {
        	audit.error("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.", role.getId(), role.getVersion(), role.getName());
        	
        	req.setAttribute("confirmationMessage","fcm.roles.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", roleForm.getName());
	        req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
	        req.setAttribute("role", role);  //this role is transient but w/properties set from form's values
	        req.setAttribute("users", _userAdminService.getActiveUsers());
	        req.setAttribute("privileges", _userAdminService.getPrivileges());
	        forward = mapping.findForward("defineRole");
        }
        catch (OptimisticLockException e) {
        	audit.error("Failed to save role {id:{}, version:{}, name:{}} unexpectedly.", role.getId(), role.getVersion(), role.getName());
        	
        	req.setAttribute("confirmationMessage","fcm.roles.action.save.notSave.fmt.txt");
        	req.setAttribute("confirmationMsgParams", roleForm.getName());
	        req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
	        req.setAttribute("lockingError", Boolean.TRUE);
	        req.setAttribute("role", role);  //this role is transient but w/properties set from form's values
	        req.setAttribute("users", _userAdminService.getActiveUsers());
	        req.setAttribute("privileges", _userAdminService.getPrivileges());
	        forward = mapping.findForward("defineRole");
        }

        return forward;
    }

    /**
     * This method retrieves the multi org nodes and
     * writes them into the response object.
     * 
     * @param mapping  The ActionMapping used to select this instance
     * @param form     The ActionForm (optional) for this request
     * @param req      The HTTP request we are processing
     * @param res      The HTTP response we are creating
     * @exception ServiceException thrown if the multi org nodes cannot be retrieved.
     * @exception IOException thrown if the response cannot be written.
     */
    public void getMultiOrgNodes(ActionMapping mapping, ActionForm form, 
            HttpServletRequest req, HttpServletResponse res) throws ServiceException, IOException  {
        MultiOrgTree moTree  = new MultiOrgTree();
        res.getWriter().write(moTree.getMultiOrgNodes());
    }

    /**
     * This method retrieves the multi org ids of a user
     * and writes them comma-separated into the response object.
     * 
     * @param mapping  The ActionMapping used to select this instance
     * @param form     The ActionForm (optional) for this request
     * @param req      The HTTP request we are processing
     * @param res      The HTTP response we are creating
     * @exception ServiceException thrown if the multi orgs cannot be retrieved.
     * @exception IOException thrown if the response cannot be written.
     */
    public void getUserMultiOrgs(ActionMapping mapping, ActionForm form, 
            HttpServletRequest req, HttpServletResponse res) throws ServiceException, IOException  {
        String userId = req.getParameter("userId");
        List<Integer> userMo = _userAdminService.getUserMultiOrgs(Integer.parseInt(userId));
        String userMOStr = "";
        for(int i =0; i < userMo.size(); i++) {
            if (i > 0)userMOStr +=",";
            userMOStr += userMo.get(i);
        }
        res.getWriter().write(userMOStr);
    }

}
