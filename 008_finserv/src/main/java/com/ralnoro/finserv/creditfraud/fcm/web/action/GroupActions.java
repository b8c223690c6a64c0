/*
 * Struts dispatch action behind the screens that list, create, edit, save and delete business
 * units, groups and teams. Each handler reads request parameters or a definition form, calls
 * GroupService (with UserAdminService and MultiOrgService for lookups), and then either forwards
 * to a JSP or redirects back to the tree or view page with message keys as parameters. Deletes
 * send the id and version the page showed, and an OptimisticLockException turns into a page
 * message rather than an error page. modifyBusinessUnit and modifyTeam store an "activeUsers" list
 * in the HTTP session, and saveTeam later reads that list, so a team edit page must be opened
 * before its save is posted.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.gemstone.bp.edu.emory.mathcs.backport.java.util.Collections;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.domain.Group;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.BusinessUnitDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.GroupDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.TeamDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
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
 * DispatchAction calls the public method whose name arrives in the request parameter set on the
 * action mapping, so each handler's name is its URL contract and must not be renamed freely.
 */
public class GroupActions extends DispatchAction {

	/**
	 * Separate named audit logger: attempts are logged at debug, completed changes at warn, views
	 * at info and caught failures at error.
	 */
	private final static Logger audit = LogManager.getLogger("Audit.Manager.GroupActions");
	/**
	 * Diagnostic logger for non-audit messages, such as an empty business unit list or a failed
	 * form copy.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Services are looked up once per action instance from the application registry by bean name,
	 * so these names must match the registry configuration.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService"); 
	private UserAdminService _userAdminService = (UserAdminService)_appRegistry.getBean("userAdminService"); 
	private MultiOrgService _multiOrgService = (MultiOrgService)_appRegistry.getBean("multiorgService");
	/**
	 * Request parameter that tells the tree page which node to select; its value is a type letter
	 * plus an id, for example "B12", "G7" or "T30".
	 */
	private static final String TREE_SELECTED_GROUPTEAM = "treeSelectedGroupTeam";
	private static final String TREE_VIEW = "treeView";
	/**
	 * Forward names looked up in the Struts mapping; the list forward is the target of every
	 * create and delete redirect.
	 */
	private static final String LIST_BUSINESS_UNITS = "listBusinessUnits";
	private static final String VIEW_BUSINESS_UNIT = "viewBusinessUnit";
	private static final String DEFINE_BUSINESS_UNIT = "defineBusinessUnit";
	private static final String VIEW_GROUP = "viewGroup";
	private static final String DEFINE_GROUP = "defineGroup";
	private static final String VIEW_TEAM = "viewTeam";
	private static final String DEFINE_TEAM = "defineTeam";
	
	/**
	 * Shows the tree view of business units, groups and active teams.
	 */
    public ActionForward listBusinessUnits(ActionMapping mapping,
    		ActionForm form, HttpServletRequest req, HttpServletResponse res) 
    throws ApplicationException {
        // Get list of the available business units.
        List<BusinessUnit> businessUnits = _groupService.getBusinessUnits(); 
        // An empty list is only logged; the tree page is still rendered with empty collections.
        if (businessUnits.size() <= 0){
            log.debug("No defined groups found.");
        }                
        
        // The tree page receives the business units, the groups and the active teams as three
        // separate request attributes.
        req.setAttribute("businessUnits", businessUnits);
        req.setAttribute("groups", _groupService.getGroups());
        req.setAttribute("teams", _groupService.getActiveTeams(null));
        // Passes the "method" request parameter along to the page through WebUtil, as the modify
        // handlers below also do.
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        
        ActionForward forward = mapping.findForward("treeView");
        return forward;
    }
    
    /**
     * Creates a business unit with a generated default name directly under the multi-org hierarchy
     * root and redirects to the tree with the new unit selected.
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward createBusinessUnit(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        audit.debug("Creating a business unit... ");
        // The name of the new business unit is the localized default name
        // plus a unique timestamp
        String name = ResourceBundleUtil.getString("fcm.groups.service.create.bu.name.txt", Collections.list(req.getLocales()) ) 
        			+ " (" + DateUtil.currentTimeInMillisUTC() + ")";
      	// The new unit's parent is always the root node of the multi-org hierarchy, and any
      	// service exception here propagates to the caller.
      	BusinessUnit newBusinessUnit = _groupService.createBusinessUnit(_multiOrgService.getMultiOrgHierarchyRoot().getId(), 
      			name);
        
        // Return to treeview and select the newly added business unit.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
        // A unit with id 42 yields "B42", which makes the tree open on the new node.
        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "B" + newBusinessUnit.getId());
        
        audit.warn("Created business unit {id:{}, name:{}}.", new Object[] {
                newBusinessUnit.getId(), newBusinessUnit.getName()});
        return redirect;
    }
    
    /**
     * Creates a group under the business unit named by the "businessUnitId" parameter; a
     * ServiceException is caught and shown on the tree page instead of failing the request.
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward createGroup(ActionMapping mapping, ActionForm form,
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String buId = req.getParameter("businessUnitId");
        
        audit.debug("Creating a group under business unit {id:{}} ... ", buId);
        ActionRedirect redirect = null;
        
        // A missing or empty id stops the request before anything is created.
        if (StringUtil.isEmpty(buId)) {
           throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt")); 
        }
        
        Long lBuId = null;
        if(buId != null) {
        	// new Long throws NumberFormatException for a non-numeric id, and that exception is
        	// not caught here.
        	lBuId = new Long(buId);
        }
        
        // The redirect is built before the service call so that both the success and the failure
        // branch can add their parameters to it.
        redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
        try { 
        	// The name of the new group is the localized default name plus
        	// a unique timestamp
            String name = ResourceBundleUtil.getString("fcm.group.service.create.group.newGroup.txt", Collections.list(req.getLocales())) + " (" + DateUtil.currentTimeInMillisUTC() + ")";
            Group newGroup = _groupService.createGroup(lBuId, name);
            
            // Group ids use the prefix "G", so a group with id 7 yields "G7".
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "G" + newGroup.getId());
            
            audit.warn("Created group {id:{}, name:{}}.", new Object[] {
                    newGroup.getId(), newGroup.getName()});
        } catch (ServiceException ex) {
            // Handle gracefully.
            audit.error("Failed to create a group under business unit {id:{}}.", buId);
            // An empty selection makes the tree open on no node, because nothing was created.
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "");
            // The confirmation parameter carries a message key, and errorMessage carries the
            // service's text already localized for the request's primary locale.
            redirect.addParameter("confirmationMessage", "fcm.groups.action.createGroup.notCreated.txt");
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
        }
        
        // Return to treeview and select the newly added group.
        return redirect;
    }
    
    /**
     * Creates a team under both the given group and business unit; both ids are required, and
     * blank values count as missing.
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward createTeam(ActionMapping mapping, ActionForm form,
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String groupId = req.getParameter("groupId");
        String buId = req.getParameter("businessUnitId");
        
        audit.debug("Creating a team under group {id:{}} and business unit {id:{}} ... ", groupId, buId);
        ActionRedirect redirect = null;
        
        // If either id is null or only whitespace, an ApplicationException with the group-missing
        // key is thrown.
        if(StringUtil.isEmptyIgnoreSpace(groupId) || StringUtil.isEmptyIgnoreSpace(buId)) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
        }
        
        redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
        
        try {
        	// The name of the new team is the localized default name plus
        	// a unique timestamp
            String name = ResourceBundleUtil.getString("fcm.group.service.create.team.newTeam.txt", Collections.list(req.getLocales())) + " (" + DateUtil.currentTimeInMillisUTC() + ")";
            // Long.parseLong rejects non-numeric ids with a NumberFormatException that the
            // ServiceException catch does not handle.
            Team newTeam = _groupService.createTeam(Long.parseLong(groupId), Long.parseLong(buId), name);
            
            // Team ids use the prefix "T".
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "T" + newTeam.getId());
            
            audit.warn("Created team {id:{}, name:{}}.", new Object[] {
                    newTeam.getId(), newTeam.getName()});
        } catch (ServiceException ex) {
            // Handle gracefully.
            audit.error("Failed to create a team under group {id:{}} and business unit {id:{}}. ", groupId, buId);
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "");
            redirect.addParameter("confirmationMessage", "fcm.groups.action.createTeam.notCreated.txt");
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
        }
        
        // Return to treeview and select the newly added team.
        return redirect;
    }    

    /**
     * Deletes a group identified by the id, version and business unit parameters; the version lets
     * the service detect a group that someone else changed after the page was loaded.
     */
    @Audit(action="DELETE")
    @CSRFProtect
    public ActionForward deleteGroup(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String groupId = req.getParameter("id");
        String groupVersion = req.getParameter("version");
        String groupName = req.getParameter("name");
        String businessUnit = req.getParameter("businessUnit");

        audit.debug("Deleting group {id:{}} under business unit {id:{}} ... ", 
        		groupId, businessUnit);
        
        ActionRedirect redirect = null;
                
        // Only the id is checked for null; version and businessUnit must also be present and
        // numeric, or parsing throws.
        if (groupId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
        }

        // The service receives only a skeleton group holding id, version and business unit, never
        // a fully loaded entity.
        Group group = new Group();
        group.setId(Long.parseLong(groupId));
        group.setVersion(Integer.parseInt(groupVersion));
        group.setBusinessUnit(Long.parseLong(businessUnit));

        // On success the redirect carries no selection, so the tree opens without a selected node.
        redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));

        try {
            // Only OptimisticLockException is caught here; any other exception from the service
            // propagates.
            _groupService.deleteGroup(group);
            audit.warn("Deleted group {id:{}, version:{}}.", new Object[] {
                    group.getId(), group.getVersion()});
        } catch (OptimisticLockException ex) {
            // Handle gracefully.
            audit.error("Failed to delete group {id:{}, version:{}}.", new Object[] {
                    group.getId(), group.getVersion()});
            // After a lock conflict the same group is reselected so the user sees its current
            // state.
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "G" + groupId);
            redirect.addParameter("confirmationMessage", "fcm.groups.action.groupDelete.notDeleted.fmt.txt");
            // The name parameter fills the placeholder of the formatted "not deleted" message.
            redirect.addParameter("confirmationMsgParams", groupName);
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
            // lockingError tells the page that the failure came from a version conflict rather
            // than a general error.
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        return redirect;
    }

    /**
     * Deletes a team in the same way as deleteGroup, but the skeleton team also carries its group
     * id.
     */
    @Audit(action="DELETE")
    @CSRFProtect
    public ActionForward deleteTeam(ActionMapping mapping, ActionForm form,
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String teamId = req.getParameter("id");
        String teamVersion = req.getParameter("version");
        String teamName = req.getParameter("name");
        String groupId = req.getParameter("groupId");
        String businessUnit = req.getParameter("businessUnit");

        audit.debug("Deleting team {id:{}} under group {id:{}} and business unit {id:{}} ... ", 
        		teamId, groupId, businessUnit);
        
        ActionRedirect redirect = null;
                
        // As with groups, only the id is checked; version, groupId and businessUnit must all parse
        // as numbers.
        if (teamId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
        }

        Team team = new Team();
        team.setId(Long.parseLong(teamId));
        team.setVersion(Integer.parseInt(teamVersion));
        team.setGroupId(Long.parseLong(groupId));
        team.setBusinessUnit(Long.parseLong(businessUnit));
        
        redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));

        try {
            // The team's version drives the conflict check; on success the tree opens with no
            // selection.
            _groupService.deleteTeam(team);
            audit.warn("Deleted team {id:{}, version:{}}.", new Object[] {
                    team.getId(), team.getVersion()});
        } catch (OptimisticLockException ex) {
            // Handle gracefully.
            audit.error("Failed to delete team {id:{}, version:{}}.", new Object[] {
                    team.getId(), team.getVersion()});
            // After a conflict the tree reselects the team, for example "T30".
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "T" + teamId);
            redirect.addParameter("confirmationMessage", "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", teamName);
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        return redirect;
    }

    /**
     * Loads a business unit and everything the definition page needs, then forwards to it without
     * changing any data.
     */
    @Audit(action="VIEW")
    public ActionForward modifyBusinessUnit(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String businessUnitId = req.getParameter("id");

        audit.debug("Viewing business unit {id:{}} ... ", businessUnitId);
        
        // An absent id throws, but a non-numeric id fails later inside new Long.
        if (businessUnitId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt")); 
        }        

        BusinessUnit businessUnit = _groupService.getBusinessUnit(new Long(businessUnitId));

        // Add the list of available users to the session
        List activeUsers = _userAdminService.getActiveUsers();
        // Stored in the session, not the request, because saveTeam reads the "activeUsers" list in
        // a later request; this overwrites any list a team page stored before.
        req.getSession().setAttribute("activeUsers", activeUsers);
        
        // Add the list of tenant orgNodes to the request.
        List buOrgs = _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);

        // Put the first node of minimum key length at the top of the list.
        List multiOrgNodeList = _multiOrgService.getMultiOrgNodeList(_multiOrgService.getMultiOrgMinKeyLength());
        // The node at index 0 of the minimum-key-length list is placed first among the tenant
        // roots; that list must not be empty, or get(0) throws.
        buOrgs.add(0, (MultiOrgNode)multiOrgNodeList.get(0));

        // The page also receives the tenant flag, the hierarchy root and the full unfiltered
        // multi-org node list alongside the tenant roots.
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("tenantOrgNodes", buOrgs);
        req.setAttribute("rootOrg", _multiOrgService.getMultiOrgHierarchyRoot());
        req.setAttribute("multiOrgs", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
        
        // Add the business unit definition to the request
        req.setAttribute("businessUnit",businessUnit);
        // The current user is exposed with the business unit for the definition page.
        req.setAttribute("currentUser", _groupService.getCurrentUser());

        // Both method and id are passed along so the page can post back to the same business unit.
        WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
        
        audit.info("Viewed business unit {id:{}, name:{}}.", new Object[] {
                businessUnit.getId(), businessUnit.getName()});
        ActionForward forward = mapping.findForward(DEFINE_BUSINESS_UNIT);
        return forward;
    }
    
    /**
     * Loads a group plus its supervisors, group codes and all business units, then forwards to the
     * group definition page.
     */
    @Audit(action="VIEW")
    public ActionForward modifyGroup(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String groupId = req.getParameter("id");

        audit.debug("Viewing group {id:{}} ... ", groupId);
        
        if (groupId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt")); 
        }        
        
        // new Long throws NumberFormatException for a non-numeric id.
        Group group = _groupService.getGroup(new Long(groupId));
        
        req.setAttribute("supervisors", _groupService.getSupervisors());
        req.setAttribute("groupCodes", _groupService.getGroupCodes());
        req.setAttribute("group", group);
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
        audit.info("Viewed group {id:{}, name:{}}.", new Object[] {
                group.getId(), group.getName()});
        ActionForward forward = mapping.findForward(DEFINE_GROUP);
        return forward;
    }
    
    /**
     * Loads a team and the users, supervisors and active groups of the team's own business unit,
     * then forwards to the team definition page.
     */
    @Audit(action="VIEW")
    public ActionForward modifyTeam(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String teamId = req.getParameter("id");

        audit.debug("Viewing team {id:{}} ... ", teamId);
        
        if (teamId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt")); 
        }        
        
        Team team = _groupService.getTeam(new Long(teamId));
        
        // Store the active users of the team's business unit in the session.
        List activeUsers = _userAdminService.getActiveUsers(Long.valueOf(team.getBusinessUnit()));
        req.getSession().setAttribute("activeUsers", activeUsers);
        
        // Supervisors and groups are filtered by the same business unit as the users, so the page
        // offers only choices within that unit.
        List supervisors = _groupService.getSupervisors(Long.valueOf(team.getBusinessUnit()));
        List groups = _groupService.getActiveGroups(team.getBusinessUnit());
        
        req.setAttribute("groups", groups);
        req.setAttribute("supervisors", supervisors);
        req.setAttribute("team", team);

        WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
        audit.info("Viewed team {id:{}, name:{}}.", new Object[] {
                team.getId(), team.getName()});
        ActionForward forward = mapping.findForward(DEFINE_TEAM);
        return forward;        
    }
    
    /**
     * Saves an edited business unit from its definition form; a success or a service failure
     * redirects to the view page, while a version conflict re-renders the edit page.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward saveBusinessUnit(ActionMapping mapping, ActionForm form,
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        // The mapping must bind a BusinessUnitDefinitionForm to this action, or the cast throws
        // ClassCastException.
        BusinessUnitDefinitionForm definitionForm = (BusinessUnitDefinitionForm) form;

        audit.debug("Saving business unit {id{}} ... ", definitionForm.getId());
        
        // Copy the data from the form.
        BusinessUnit businessUnit = new BusinessUnit();
        
        try {
            // Form properties are copied by name onto a fresh entity, so only fields that exist in
            // both the form and the entity are filled.
            BeanUtils.copyProperties(businessUnit,definitionForm);
        } catch (IllegalAccessException iae) {
            // A failed copy is logged and the save still goes ahead with whatever properties were
            // copied before the failure.
            log.debug("Error fetching group definition from form");
            iae.printStackTrace();
        }

        catch (InvocationTargetException ite) {
            log.debug("Error fetching group definition from form");
            ite.printStackTrace();
        }
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig(VIEW_BUSINESS_UNIT));
        // The redirect carries the form's id so that the view page reloads the same business unit
        // after the save.
        redirect.addParameter("id", new Long(definitionForm.getId()));
        try {
            _groupService.saveBusinessUnit(businessUnit);
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveBusinessUnit.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            
            audit.warn("Saved business unit {id:{}, version:{}, name:{}}.", new Object[] {
                    businessUnit.getId(), businessUnit.getVersion(), businessUnit.getName()});
        } catch (ServiceException ex) {
            // Handle gracefully.
            audit.error("Failed to save business unit {id:{}, name:{}}.", new Object[] {
                    businessUnit.getId(), businessUnit.getName()}); 
            // A service failure still redirects, and the message key and the unit's name are
            // passed as parameters.
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveBusinessUnit.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException ex) {
            // Handle gracefully.
            audit.error("Failed to save business unit {id:{}, name:{}}.", new Object[] {
                    businessUnit.getId(), businessUnit.getName()}); 
            // On a version conflict the messages go into request attributes instead of redirect
            // parameters, because this branch forwards rather than redirects.
            req.setAttribute("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", definitionForm.getName());
            req.setAttribute("errorMessage", ex.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            // Sets back business unit so that the user can retry
            req.setAttribute("businessUnit", businessUnit);
            return mapping.findForward(DEFINE_BUSINESS_UNIT);
        }
        return redirect;
    }

    /**
     * Saves an edited group with the same pattern as saveBusinessUnit: copy the form, call the
     * service, and redirect, or forward back to the edit page on a version conflict.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward saveGroup(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        GroupDefinitionForm definitionForm = (GroupDefinitionForm) form;

        audit.debug("Saving group {id:{}} ... ", definitionForm.getId());
        
        // Copy the data from the form.
        Group group = new Group();
        try {
            // Copies the form onto a new Group; on a copy error the save continues with a partly
            // filled entity.
            BeanUtils.copyProperties(group,definitionForm);
        } catch (IllegalAccessException iae) {
            log.debug("Error fetching group definition from form");
            iae.printStackTrace();
        }

        catch (InvocationTargetException ite) {
            log.debug("Error fetching group definition from form");
            ite.printStackTrace();
        }
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_GROUP));
        // The redirect to the group view carries the form's id so the saved group is shown again.
        redirect.addParameter("id", new Long(definitionForm.getId()));
        try {
            _groupService.saveGroup(group);
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveGroup.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            
            audit.warn("Saved group {id:{}, version:{}, name:{}}.", new Object[] {
                    group.getId(), group.getVersion(), group.getName()});
        } catch (ServiceException ex) {
            // Handle gracefully.
            audit.error("Failed to save group {id:{}, name:{}}.", new Object[] {
                    group.getId(), group.getName()}); 
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException ex) {
            // Handle gracefully.
            audit.error("Failed to save group {id:{}, name:{}}.", new Object[] {
                    group.getId(), group.getName()}); 
            // A version conflict keeps the user on the edit page, with lockingError set and the
            // edited group restored below.
            req.setAttribute("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", definitionForm.getName());
            req.setAttribute("errorMessage", ex.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            // Sets back group so that the user can retry
            req.setAttribute("group", group);
            return mapping.findForward(DEFINE_GROUP);
        }
        return redirect;
    }
 
    /**
     * Saves an edited team together with its member list, which is rebuilt from user ids in the
     * form matched against the session "activeUsers" list.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward saveTeam(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        TeamDefinitionForm definitionForm = (TeamDefinitionForm) form;

        audit.debug("Saving team {id:{}} ... ", definitionForm.getId());
        
        // Copy the data from the form.
        Team team = new Team();
        try {
        	
            // The bean copy fills the team's scalar fields; members are set separately below,
            // after the copy.
            BeanUtils.copyProperties(team,definitionForm);
        } catch (IllegalAccessException iae) {
            log.debug("Error fetching group definition from form");
            iae.printStackTrace();
        }

        catch (InvocationTargetException ite) {
            log.debug("Error fetching group definition from form");
            ite.printStackTrace();
        }
    
        // Add the selected users to the team.
        List activeUsers = (List) req.getSession().getAttribute("activeUsers");
        List teamUserIds = definitionForm.getUsers();
        // Capacity is sized to the number of selected ids; an absent or empty id list leaves the
        // team with no members.
        List teamUsers = new ArrayList(teamUserIds != null ? teamUserIds.size() : 0);
        if(teamUserIds != null && teamUserIds.size() != 0) {
	        Iterator iteIds = teamUserIds.iterator();
	        // Each selected id is searched for in the active users, and the inner loop stops at
	        // the first match.
	        while (iteIds.hasNext()){
	            String userId = (String) iteIds.next();
	            Iterator iteUsers = activeUsers.iterator();
	            while (iteUsers.hasNext()) {
	                User next = (User) iteUsers.next();
	                // Example: ids "5" and "9" with active users 5 and 7 add only user 5; an id
	                // with no active user is silently skipped.
	                if (next.getId() == Long.parseLong(userId)) {
	                    // The matched User object in the session list is changed in place, and its
	                    // previous team id and version are kept next to the new ones.
	                    next.setOldTeamId(next.getTeamId());
	                    next.setTeamId(new Long(team.getId()));
	                    next.setOldTeamVersion(next.getTeamVersion());
	                    next.setTeamVersion(new Integer(team.getVersion()));
	                    teamUsers.add(next);
	                    break;
	                }
	            }
	        }
        }
        // The team's member list is replaced by the matched users, in the order their ids appear
        // in the form.
        team.setUsers(teamUsers);
        
        // Both outcomes redirect to the team view with the form's id.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_TEAM));
        redirect.addParameter("id", new Long(definitionForm.getId()));
        try {
            _groupService.saveTeam(team);
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveTeam.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            
            audit.warn("Saved team {id:{}, version:{}, name:{}}.", new Object[] {
                    team.getId(), team.getVersion(), team.getName()});
        } catch (ServiceException ex) {
            // Handle gracefully.
            audit.error("Failed to save team {id:{}, name:{}}.", new Object[] {
                    team.getId(), team.getName()}); 
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveTeam.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException ex) {
            // Handle gracefully.
            audit.error("Failed to save team {id:{}, name:{}}.", new Object[] {
                    team.getId(), team.getName()}); 
            // Unlike the business unit and group saves, a version conflict here redirects with the
            // same messages as a service failure instead of returning to the edit page.
            redirect.addParameter("confirmationMessage", "fcm.groups.action.saveTeam.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", definitionForm.getName());
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
        }       
        return redirect;
    }

    /**
     * Deletes a business unit identified by id and version and redirects to the tree; a version
     * conflict reselects the unit with a message.
     */
    @Audit(action="DELETE")
    @CSRFProtect
    public ActionForward deleteBusinessUnit(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        String businessUnitId = req.getParameter("id");
        String businessUnitName = req.getParameter("name");
        String version = req.getParameter("version");

        audit.debug("Deleting business unit {id:{}} ... ", businessUnitId);

        ActionRedirect redirect = null;

        // Only the id is checked for null; the version parameter must be present and numeric, or
        // Integer.parseInt throws.
        if (businessUnitId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
        }

        // The service receives a skeleton unit that holds only id and version.
        BusinessUnit businessUnit = new BusinessUnit();
        businessUnit.setId(Long.parseLong(businessUnitId));
        businessUnit.setVersion(Integer.parseInt(version));

        redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));

        try {
            _groupService.deleteBusinessUnit(businessUnit);
            audit.warn("Deleted business unit {id:{}, version:{}}.", new Object[] {
                    businessUnit.getId(), businessUnit.getVersion()});
        } catch (OptimisticLockException ex) {
            // Handle gracefully.
            audit.error("Failed to delete business unit {id:{}, version:{}}.", new Object[] {
                    businessUnit.getId(), businessUnit.getVersion()});
            // After a conflict the tree reselects the unit, for example "B42".
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "B" + businessUnitId);
            redirect.addParameter("confirmationMessage", "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", businessUnitName);
            redirect.addParameter("errorMessage", ex.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        return redirect;
    }

}
