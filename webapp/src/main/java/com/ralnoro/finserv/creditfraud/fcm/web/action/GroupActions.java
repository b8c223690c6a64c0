/*
 * Struts dispatch actions that maintain a three-level hierarchy of business units, groups under
 * them and teams under groups, each action chosen by the request's method name. The list action
 * fills request attributes for a tree page. Create and delete actions redirect back to that list
 * and pick the node to highlight through treeSelectedGroupTeam, a one-letter prefix (B, G or T)
 * plus the id. Modify actions load one entity and its reference data and forward to an edit page;
 * save actions copy the form into a new domain object and redirect to a view page with message
 * parameters. The service beans are looked up once per instance. saveTeam depends on the
 * "activeUsers" session list that modifyBusinessUnit or modifyTeam last stored.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import java.util.Collections;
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
 * Class for FCM maintenance of groups
 *
 *
 */
public class GroupActions extends DispatchAction {
	
	/**
	 * Log object for auditing data
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.GroupActions");

    /**
     * Log object for this class
     */
    private Log log = LogFactory.getLog(this.getClass());


    /**
     *  An application registry
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

    /**
     * Group service
     */
    private GroupService _groupService = (GroupService) _appRegistry
            .getBean("groupService");

    /**
     * User service
     */
    private UserAdminService _userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");

    /**
     * Supplies the hierarchy root id that new business units are attached to, and the tenant and
     * organization lists shown on the business unit edit page.
     */
    private MultiOrgService _multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");

    /**
     * For tracking selected TreeNode. Used in JSP pages.
     */
    private static final String TREE_SELECTED_GROUPTEAM = "treeSelectedGroupTeam";

    /**
     * Forward name for the tree view of groups
     */
    private static final String TREE_VIEW = "treeView";

    /**
     * Forward name for listing business units
     */
    private static final String LIST_BUSINESS_UNITS = "listBusinessUnits";


    /**
     * Forward name for viewBusinessUnit
     */
    private static final String VIEW_BUSINESS_UNIT = "viewBusinessUnit";

    /**
     * Forward name for defineBusinessUnit
     */
    private static final String DEFINE_BUSINESS_UNIT = "defineBusinessUnit";

    /**
     * Forward name for viewGroup
     */
    private static final String VIEW_GROUP = "viewGroup";

    /**
     * Forward name for defineGroup
     */
    private static final String DEFINE_GROUP = "defineGroup";

    /**
     * Forward name for viewTeam
     */
    private static final String VIEW_TEAM = "viewTeam";

    /**
     * Forward name for defineTeam
     */
    private static final String DEFINE_TEAM = "defineTeam";


    /**
     * Lists the business units, groups and active teams in the tree view.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for errors
     */
    public ActionForward listBusinessUnits(ActionMapping mapping,
                               ActionForm form, HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {
    	
        //add items to scope
        List<BusinessUnit> businessUnits = _groupService.getBusinessUnits();
        // An empty result is only logged; the tree page is still rendered with the empty list.
        if (businessUnits.size() <= 0) {
           log.debug("No defined groups found.");
        }

        // The tree page gets its three levels as separate lists: business units, every group, and
        // the teams returned by getActiveTeams with a null argument.
        req.setAttribute("businessUnits", businessUnits);
        req.setAttribute("groups",_groupService.getGroups());
        req.setAttribute("teams", _groupService.getActiveTeams(null));

        // Copies the "method" request parameter into a request attribute of the same name so the
        // page can read it.
        WebUtil.setParametersAsAttributes(req,
                                          new String[]{
                                              "method"});
        // A forward rather than a redirect, so the attributes set above reach the page in the same
        // request.
        ActionForward forward = mapping.findForward(TREE_VIEW);
        //needs to return to jsp
        return forward;
    }

    /**
     * This action creates a new business unit.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createBusinessUnit(ActionMapping mapping,
                              ActionForm form, HttpServletRequest req,
                              HttpServletResponse res)
        throws ApplicationException {

        audit.debug("Creating a business unit... ");

        // The default name is the localized text for the request's preferred locales followed by
        // the current UTC time in milliseconds in parentheses, e.g. "<text> (12345)". Two units
        // created in different milliseconds therefore get different names.
        String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
       					"fcm.groups.service.create.bu.name.txt",
       					Collections.list(req.getLocales()))
        				+ " (" + DateUtil.currentTimeInMillisUTC() + ")";
        
        // The new unit is created directly under the multi-org hierarchy root, whatever node the
        // user was looking at.
        BusinessUnit newBusinessUnit = _groupService.createBusinessUnit(_multiOrgService.getMultiOrgHierarchyRoot().getId(),name);

        // Answers with a redirect to the list action, so a browser reload requests the list again
        // instead of repeating the create.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(
                                          LIST_BUSINESS_UNITS));
        // Selects the new node in the tree: the "B" prefix marks a business unit, so id 42 becomes
        // "B42". Groups use "G" and teams "T".
        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "B" + newBusinessUnit.getId());

        // Successful changes are audited at warn level, failures at error level and views at info
        // level throughout this class.
        audit.warn("Created business unit {id:{}, name:{}}.",
        		newBusinessUnit.getId(), newBusinessUnit.getName());
        return redirect;
    }

    /**
     * This action creates a new group.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createGroup(ActionMapping mapping,
                              ActionForm form, HttpServletRequest req,
                              HttpServletResponse res)
        throws ApplicationException {

        // The parent business unit comes from the "businessUnitId" request parameter as a string.
        String buId = req.getParameter("businessUnitId");
        audit.debug("Creating a group under business unit {id:{}} ... ", buId);

        Long lBuId = null;
        // The id is converted to Long only when the parameter is present; new Long throws
        // NumberFormatException for text that is not a whole number.
        if (buId != null) {
         lBuId = new Long(buId);
        }
        
        // A business unit id that StringUtil reports as empty ends the action with an
        // ApplicationException before any service call.
        if (StringUtil.isEmpty(buId)) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
        }


        // Built before the try block so the success and failure paths add their parameters to the
        // same redirect.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(
                                          LIST_BUSINESS_UNITS));

        
        try {
	        // Same naming rule as createBusinessUnit: localized text plus the current UTC
	        // milliseconds in parentheses.
	        String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
	       					"fcm.group.service.create.group.newGroup.txt",
	       					Collections.list(req.getLocales()))
	        				+ " (" + DateUtil.currentTimeInMillisUTC() + ")";
	        
	        // The service creates the group under the parsed business unit and returns it with its
	        // id.
	        Group newGroup = _groupService.createGroup(lBuId,name);
	        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "G" + newGroup.getId());

	        audit.warn("Created group {id:{}, name:{}}.",
	        		newGroup.getId(), newGroup.getName());

	
        } catch (ServiceException  serviceException) {
        	// A ServiceException does not abort the request: the user still lands on the list,
        	// with no node selected and the failure explained through redirect parameters.
        	audit.error("Failed to create a group under business unit {id:{}}.", buId);
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "");
            // The page receives a message key, not text, plus the exception's message already
            // localized for the request's locale.
            redirect.addParameter("confirmationMessage",
                "fcm.groups.action.createGroup.notCreated.txt");
            redirect.addParameter(
                "errorMessage", serviceException.getLocalizedMessage(req.getLocale()));
       }

        return redirect;
    }

    /**
     * This action creates a new team.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward createTeam(ActionMapping mapping,
                              ActionForm form, HttpServletRequest req,
                              HttpServletResponse res)
        throws ApplicationException {

        // A team needs both its parent group and that group's business unit, each taken from
        // request parameters.
        String groupId = req.getParameter("groupId");
        String buId = req.getParameter("businessUnitId");

        audit.debug("Creating a team under group {id:{}} and business unit {id:{}} ... ",
        		groupId, buId);

        // Both ids must be non-empty; either one missing raises the same group-id-missing message.
        if (StringUtil.isEmptyIgnoreSpace
            (groupId) || StringUtil.isEmptyIgnoreSpace
                (buId)) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
        }

        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
        
        try {
	        // Localized default team name plus the current UTC milliseconds, as for business units
	        // and groups.
	        String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
	       					"fcm.group.service.create.team.newTeam.txt",
	       					Collections.list(req.getLocales()))
	        				+ " (" + DateUtil.currentTimeInMillisUTC() + ")";
	        
	        // Long.parseLong throws NumberFormatException for a non-numeric id; only
	        // ServiceException is caught below, so that exception leaves the action.
	        Team newTeam = _groupService.createTeam
	            (Long.parseLong(groupId), Long.parseLong(buId), name);
	        // The new team is selected in the tree with the "T" prefix, e.g. "T17" for id 17.
	        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "T" + newTeam.getId());
	        audit.warn("Created team {id:{}, name:{}}.",
	        		newTeam.getId(), newTeam.getName());
        } catch (ServiceException serviceException) {
        	audit.error("Failed to create a team under group {id:{}} and business unit {id:{}}. ",
        			groupId, buId);
            // On failure the selection is cleared and the user sees the list with the not-created
            // message and the localized service error.
            redirect.addParameter(TREE_SELECTED_GROUPTEAM, "");
            redirect.addParameter("confirmationMessage",
                "fcm.groups.action.createTeam.notCreated.txt");
            redirect.addParameter(
                "errorMessage", serviceException.getLocalizedMessage(req.getLocale()));
       }

        return redirect;
    }


    /**
     * This action deletes a group.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteGroup(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                              HttpServletResponse res) throws ApplicationException {

        // Delete needs id, version, name and business unit from the request; the name is used only
        // in the failure message.
        String groupId = req.getParameter("id");
        String groupVersion = req.getParameter("version");
        String groupName = req.getParameter("name");
        String businessUnit = req.getParameter("businessUnit");
        audit.debug("Deleting group {id:{}} under business unit {id:{}} ... ",
        		groupId, businessUnit);


        // Only the id is checked for null; version and businessUnit are parsed directly below, so
        // each must be a numeric parameter or a NumberFormatException results.
        if (groupId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
        }

        // A new Group carrying just the id, version and business unit is handed to the service;
        // the version is what an OptimisticLockException is raised against.
        Group group = new Group();
        group.setId(Long.parseLong(groupId));
        group.setVersion(Integer.parseInt(groupVersion));
        group.setBusinessUnit(Long.parseLong(businessUnit));
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
        
        try {
        // Only OptimisticLockException is handled here; any other exception from deleteGroup
        // leaves the action.
        _groupService.deleteGroup(group);
        // After a successful delete no selection parameter is added, so the tree opens without a
        // selected node.
        audit.warn("Deleted group {id:{}, version:{}}.",
        		group.getId(), group.getVersion());
    	}catch( OptimisticLockException ole ) {
	    	audit.error("Failed to delete group {id:{}, version:{}}.",
	    			group.getId(), group.getVersion());
	        // On a lock failure the group stays selected ("G" plus its id) so the user sees which
	        // node could not be deleted.
	        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "G" + groupId);
	        redirect.addParameter("confirmationMessage",
	            "fcm.groups.action.groupDelete.notDeleted.fmt.txt");
	        // The group name from the request fills the placeholder of the not-deleted message.
	        redirect.addParameter("confirmationMsgParams", groupName);
            redirect.addParameter("errorMessage", ole.getLocalizedMessage(req.getLocale()));
            // lockingError marks the failure as a version conflict for the page.
            redirect.addParameter("lockingError", Boolean.TRUE);
    	}
        return redirect;

    }

    /**
     * This action deletes a team.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteTeam(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                              HttpServletResponse res) throws ApplicationException {

        // Besides id and version, a team delete needs its group id and business unit, all read
        // from request parameters.
        String teamId = req.getParameter("id");
        String teamVersion = req.getParameter("version");
        String teamName = req.getParameter("name");
        String groupId = req.getParameter("groupId");
        String businessUnit = req.getParameter("businessUnit");
       
        audit.debug("Deleting team {id:{}} under group {id:{}} and business unit {id:{}} ... ",
        		teamId, groupId, businessUnit);
        
        // Only teamId is checked for null; version, groupId and businessUnit are parsed directly
        // and must be numeric.
        if (teamId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
        }

        // A Team carrying only the identifying fields and version is enough for the service's
        // delete.
        Team team = new Team();
        team.setId(Long.parseLong(teamId));
        team.setVersion(Integer.parseInt(teamVersion));
        team.setGroupId(Long.parseLong(groupId));
        team.setBusinessUnit(Long.parseLong(businessUnit));

        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
        
        try {
        // Any exception other than OptimisticLockException leaves the action.
        _groupService.deleteTeam(team);
        audit.warn("Deleted team {id:{}, version:{}}.",
        		team.getId(), team.getVersion());
    	}catch( OptimisticLockException ole ) {
	    	audit.error("Failed to delete team {id:{}, version:{}}.",
	    			team.getId(), team.getVersion());
	        // On a version conflict the team stays selected with the "T" prefix and the page is
	        // told through lockingError.
	        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "T" + teamId);
	        redirect.addParameter("confirmationMessage",
	            "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", teamName);
            redirect.addParameter("errorMessage", ole.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
    	}
        
        return redirect;
    }

    /**
     * This action displays an existing business unit for editing.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "VIEW")
    public ActionForward modifyBusinessUnit(ActionMapping mapping, ActionForm form,
                               HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {

        String businessUnitId = req.getParameter("id");
        audit.debug("Viewing business unit {id:{}} ... ", businessUnitId);

        // A missing id ends the action with an ApplicationException before any lookup.
        if (businessUnitId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
        }

        // new Long throws NumberFormatException when the id is not numeric.
        BusinessUnit businessUnit = _groupService.getBusinessUnit(new Long(businessUnitId));
        
        // All active users are loaded, not only those of this business unit.
        List activeUsers = _userAdminService.getActiveUsers();
        
        // Stored in the session rather than the request so it outlives this page; saveTeam reads
        // the same "activeUsers" key, and modifyTeam overwrites it.
        req.getSession().setAttribute("activeUsers", activeUsers);


        // Tenant root nodes sorted by name form the base of the organization choice list.
        List<MultiOrgNode> buOrgs = _multiOrgService
            .getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);

        // the first node of minimum key length leads the tenant list
        List<MultiOrgNode> orgNodes = _multiOrgService.getMultiOrgNodeList(_multiOrgService.getMultiOrgMinKeyLength());
        // get(0) requires at least one node of the minimum key length; an empty list throws
        // IndexOutOfBoundsException.
        MultiOrgNode rootNode = orgNodes.get(0);
        // Inserting at index 0 puts that node ahead of the sorted tenants, e.g. [A, B] becomes [R,
        // A, B]; List.add throws UnsupportedOperationException if the returned list is
        // unmodifiable.
        buOrgs.add(0, rootNode);
        
        // The page gets the tenant-install flag, the tenant list built above, the hierarchy root
        // and the unfiltered node list.
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("tenantOrgNodes", buOrgs);

        req.setAttribute("rootOrg", _multiOrgService.getMultiOrgHierarchyRoot());

        req.setAttribute("multiOrgs", _multiOrgService
            .getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));

        req.setAttribute("businessUnit", businessUnit);
        // The current user from the group service is also made available to the edit page.
        req.setAttribute("currentUser", _groupService.getCurrentUser());

        // Copies "method" and "id" parameters into request attributes for the page.
        WebUtil.setParametersAsAttributes(req,
                                          new String[]{
                                              "method",
                "id"});
        
        audit.info("Viewed business unit {id:{}, name:{}}.",
        		businessUnit.getId(), businessUnit.getName());


        // Forwards to the define (edit) page, so all attributes set above are available to it.
        return mapping.findForward(DEFINE_BUSINESS_UNIT);
    }

    /**
     * This action displays an existing group for editing.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "VIEW")
    public ActionForward modifyGroup(ActionMapping mapping, ActionForm form,
                               HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {

        String groupId = req.getParameter("id");
        audit.debug("Viewing group {id:{}} ... ", groupId);

        // A missing id ends the action with an ApplicationException before the lookup.
        if (groupId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
        }
        
        

        // new Long throws NumberFormatException for a non-numeric id.
        Group group = _groupService.getGroup(new Long(groupId));

        // The edit page gets the supervisor list, group codes, the group and all business units as
        // choice data.
        req.setAttribute("supervisors", _groupService.getSupervisors());
        req.setAttribute("groupCodes", _groupService.getGroupCodes());
        req.setAttribute("group", group);
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());


        // Copies "method" and "id" parameters into request attributes.
        WebUtil.setParametersAsAttributes(req,
                                          new String[]{
                                              "method",
                "id"});
        
        audit.info("Viewed group {id:{}, name:{}}.",
        		group.getId(), group.getName());

        // Forwards to the group define page with the attributes set above.
        return mapping.findForward(DEFINE_GROUP);
    }

    /**
     * This action displays an existing team for editing.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "VIEW")
    public ActionForward modifyTeam(ActionMapping mapping, ActionForm form,
                               HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {

        String teamId = req.getParameter("id");
        audit.debug("Viewing team {id:{}} ... ", teamId);

        
        // A missing id ends the action with an ApplicationException before the lookup.
        if (teamId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
        }

        
       
        // The team is loaded first because the user, supervisor and group lists below are all
        // limited to its business unit.
        Team team = _groupService.getTeam(new Long(teamId));
        
        // Only active users of the team's business unit are offered.
        List activeUsers = _userAdminService.getActiveUsers(new Long(team.getBusinessUnit()));
        // Replaces any session list stored earlier; saveTeam matches the submitted user ids
        // against exactly this list.
        req.getSession().setAttribute("activeUsers",activeUsers);

        List supervisors = _groupService.getSupervisors(new Long(team.getBusinessUnit()));
        // The group choices are the active groups of the team's business unit.
        req.setAttribute("groups",_groupService.getActiveGroups(team.getBusinessUnit()));
        req.setAttribute("supervisors",supervisors);
        req.setAttribute("team", team);


        WebUtil.setParametersAsAttributes(req,
                                          new String[]{
                                              "method",
                "id"});
        
        audit.info("Viewed team {id:{}, name:{}}.",
        		team.getId(), team.getName());


        // Forwards to the team define page with the attributes set above.
        return mapping.findForward(DEFINE_TEAM);
    }


    /**
     * This action saves the business unit information.
     *
     * @param mapping  action mapping
     * @param form     business unit definition form
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveBusinessUnit(ActionMapping mapping,
                               ActionForm form, HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {


        // The cast requires the action mapping to bind a BusinessUnitDefinitionForm; another form
        // type throws ClassCastException.
        BusinessUnitDefinitionForm businessUnitForm = (BusinessUnitDefinitionForm) form;
        audit.debug("Saving business unit {id{}} ... ", businessUnitForm.getId());

        BusinessUnit businessUnit = new BusinessUnit();
        try {
            // Copies properties with matching names from the form into the new BusinessUnit.
            BeanUtils.copyProperties(businessUnit, businessUnitForm);
        } catch (IllegalAccessException iae) {
            // A copy failure is only logged at debug level and printed; the save continues with
            // whatever properties were copied.
            log.debug("Error fetching group definition from form");
            iae.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching group definition from form");
            e.printStackTrace();

        }
        // Success and ServiceException both redirect to the view action for the same id, carrying
        // message parameters.
        ActionRedirect redirect = new ActionRedirect(mapping.findForwardConfig(
                                          VIEW_BUSINESS_UNIT));
        // The id parameter tells the view action which business unit to reload.
        redirect.addParameter("id", new Long(businessUnitForm.getId()));

        try {
            // Java rejects a catch for a subclass after its superclass's catch, so
            // OptimisticLockException is not a ServiceException here and each catch below handles
            // its own failure.
            _groupService.saveBusinessUnit(businessUnit);
            redirect.addParameter("confirmationMessage",
                                  "fcm.groups.action.saveBusinessUnit.success.fmt.txt");
            // The form's name fills the placeholder in the confirmation message.
            redirect.addParameter("confirmationMsgParams",businessUnitForm.getName());
            audit.warn("Saved business unit {id:{}, version:{}, name:{}}.",
            		businessUnit.getId(), businessUnit.getVersion(),
            		businessUnit.getName());
            return redirect;
        } catch (ServiceException serviceException) {
        	audit.error("Failed to save business unit {id:{}, name:{}}.",
        			businessUnit.getId(), businessUnit.getName());
            // A service failure still redirects to the view page, with the not-saved message and
            // the localized error.
            redirect.addParameter("confirmationMessage",
                    "fcm.groups.action.saveBusinessUnit.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", businessUnitForm.getName());
            redirect.addParameter(
                "errorMessage", serviceException.getLocalizedMessage(req.getLocale()));
            return redirect;
        } catch (OptimisticLockException ole) {
        	audit.error("Failed to save business unit {id:{}, name:{}}.",
        			businessUnit.getId(), businessUnit.getName());
        	// A version conflict forwards instead of redirecting, so these values travel as
        	// request attributes rather than URL parameters.
        	req.setAttribute("confirmationMessage",
                    "fcm.groups.action.saveGroup.notSaved.fmt.txt");
        	req.setAttribute("confirmationMsgParams", businessUnitForm.getName());
        	req.setAttribute(
                "errorMessage", ole.getLocalizedMessage(req.getLocale()));
        	// lockingError tells the page the save failed on a version conflict.
        	req.setAttribute("lockingError", Boolean.TRUE);
        	// The business unit built from the form is put back on the request so the edit page
        	// redisplays the user's entries.
        	req.setAttribute("businessUnit", businessUnit);
          // The define page then gets only the attributes set in this branch, not the organization
          // and user lists that modifyBusinessUnit adds.
          return mapping.findForward(DEFINE_BUSINESS_UNIT);
        }

        
        
    }

    /**
     * This action saves the group information.
     *
     * @param mapping  action mapping
     * @param form     group definition form
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveGroup(ActionMapping mapping, ActionForm form,
                               HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {

        // The mapping must bind a GroupDefinitionForm or the cast fails.
        GroupDefinitionForm groupForm = (GroupDefinitionForm) form;
        audit.debug("Saving group {id:{}} ... ", groupForm.getId());

        Group group = new Group();
        try {
            // Form properties are copied into a new Group; copy failures are only logged and the
            // save proceeds with the partly filled object.
            BeanUtils.copyProperties(group, groupForm);
        } catch (IllegalAccessException iae) {
            log.debug("Error fetching group definition from form");
            iae.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching group definition from form");
            e.printStackTrace();

        }
        // Success and ServiceException both redirect to the group view action for the same id.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(
                                          VIEW_GROUP));
        redirect.addParameter("id", new Long(groupForm.getId()));

        try {
            // As with business units, the order of the two catches means OptimisticLockException
            // is not a ServiceException.
            _groupService.saveGroup(group);
            redirect.addParameter("confirmationMessage",
                                  "fcm.groups.action.saveGroup.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",groupForm.getName());
            audit.warn("Saved group {id:{}, version:{}, name:{}}.",
            		group.getId(), group.getVersion(), group.getName());
            return redirect;
        } catch (ServiceException serviceException) {
        	audit.error("Failed to save group {id:{}, name:{}}.",
        			group.getId(), group.getName());
            // A service failure redirects to the view page with the not-saved message and
            // localized error.
            redirect.addParameter("confirmationMessage",
                                  "fcm.groups.action.saveGroup.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", groupForm.getName());
            redirect.addParameter(
                "errorMessage", serviceException.getLocalizedMessage(req.getLocale()));
            return redirect;
        } catch (OptimisticLockException ole) {
        	audit.error("Failed to save group {id:{}, name:{}}.",
        			group.getId(), group.getName());
        	// A version conflict forwards to the define page with request attributes instead of
        	// redirecting.
        	req.setAttribute("confirmationMessage",
                    "fcm.groups.action.saveGroup.notSaved.fmt.txt");
        	req.setAttribute("confirmationMsgParams", groupForm.getName());
        	req.setAttribute(
                "errorMessage", ole.getLocalizedMessage(req.getLocale()));
        	req.setAttribute("lockingError", Boolean.TRUE);
        	// The group built from the form is redisplayed; supervisors, group codes and business
        	// units, which modifyGroup sets, are not added on this path.
        	req.setAttribute("group", group);
          return mapping.findForward(DEFINE_GROUP);
        }

    }
 /**
     * This action saves the team information.
     *
     * @param mapping  action mapping
     * @param form     team definition form
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveTeam(ActionMapping mapping, ActionForm form,
                               HttpServletRequest req,
                               HttpServletResponse res)
        throws ApplicationException {

        // The mapping must bind a TeamDefinitionForm or the cast fails.
        TeamDefinitionForm teamForm = (TeamDefinitionForm) form;
        audit.debug("Saving team {id:{}} ... ", teamForm.getId());

        Team team = new Team();
        try {
            // Copy failures are only logged; the team keeps whatever properties were copied,
            // including the id and version used below.
            BeanUtils.copyProperties(team, teamForm);
        } catch (IllegalAccessException iae) {
            log.debug("Error fetching group definition from form");
            iae.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching group definition from form");
            e.printStackTrace();

        }
        // Reads the user list that modifyTeam or modifyBusinessUnit stored in the session; with no
        // such attribute and a non-empty selection the inner loop throws NullPointerException.
        List activeUsers = (List) req.getSession().getAttribute("activeUsers");
        User user;

        // The form holds the selected users as id strings.
        List teamUserIds = teamForm.getUsers();

        // The capacity matches the number of selected ids, or zero when the form has none.
        List teamUsers = new ArrayList(teamUserIds!=null?teamUserIds.size():0);
        if (teamUserIds != null && teamUserIds.size() != 0) {
          // For each selected id, the session list is scanned until the first user with that id is
          // found.
          for (Iterator i = teamUserIds.iterator(); i.hasNext(); ) {
              String userId = (String) i.next();
              for (Iterator userIterator = activeUsers.iterator(); userIterator.hasNext(); ) {
                  user = (User) userIterator.next();
                  // Long.parseLong throws NumberFormatException for a non-numeric id string.
                  if (user.getId() == Long.parseLong(userId)) {
                      // The user's previous team id and version are kept before being replaced, so
                      // both the old and the new membership travel to the service.
                      user.setOldTeamId(user.getTeamId());
                      // The team id and version come from the form-built team, e.g. a user of team
                      // 3 moved to team 8 gets old id 3 and new id 8.
                      user.setTeamId(new Long(team.getId()));
                      user.setOldTeamVersion(user.getTeamVersion());
                      user.setTeamVersion(new Integer(team.getVersion()));
                      // The User objects are the session list's own instances, so these changes
                      // also show in that list for later requests.
                      teamUsers.add(user);
                      // Stops at the first match; an id with no matching active user is dropped
                      // without error.
                      break;
                  }


              }
          }
      }

      // With no selection the team is saved with an empty user list.
      team.setUsers(teamUsers);

        ActionRedirect redirect = new ActionRedirect(mapping.findForward(
                                          VIEW_TEAM));
        // The id parameter tells the view action which team to reload.
        redirect.addParameter("id", new Long(teamForm.getId()));

        try {
            // Same catch order as the other saves, so the two exception types are handled
            // separately.
            _groupService.saveTeam(team);
            redirect.addParameter("confirmationMessage",
                                  "fcm.groups.action.saveTeam.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",teamForm.getName());
            audit.warn("Saved team {id:{}, version:{}, name:{}}.",
            		team.getId(), team.getVersion(), team.getName());
            return redirect;
        } catch (ServiceException serviceException) {
        	audit.error("Failed to save team {id:{}, name:{}}.",
        			team.getId(), team.getName());
            // A service failure redirects to the view page with the not-saved message and the
            // localized error.
            redirect.addParameter("confirmationMessage",
                                  "fcm.groups.action.saveTeam.notSaved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", teamForm.getName());
            redirect.addParameter(
                "errorMessage", serviceException.getLocalizedMessage(req.getLocale()));
            return redirect;
        } catch (OptimisticLockException ole) {
        	audit.error("Failed to save team {id:{}, name:{}}.",
        			team.getId(), team.getName());
        	// Unlike business units and groups, a version conflict here also redirects to the view
        	// page, with no lockingError flag and no redisplay of the form values.
        	redirect.addParameter("confirmationMessage",
                    "fcm.groups.action.saveTeam.notSaved.fmt.txt");
        	redirect.addParameter("confirmationMsgParams", teamForm.getName());
        	redirect.addParameter(
                "errorMessage", ole.getLocalizedMessage(req.getLocale()));
        	return redirect;
        }

    }

    /**
     * This action deletes a business unit.
     *
     * @param mapping  action mapping
     * @param form     unused
     * @param req      request object
     * @param res      response object
     * @return ActionForward forward to return to.
     * @throws ApplicationException for all errors
     */
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward deleteBusinessUnit(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                              HttpServletResponse res) throws ApplicationException {

        // Delete reads id, name and version from request parameters; the name appears only in the
        // failure message.
        String businessUnitId = req.getParameter("id");
        String businessUnitName = req.getParameter("name");
        String version = req.getParameter("version");
        audit.debug("Deleting business unit {id:{}} ... ", businessUnitId);

        // Only the id is checked for null; a missing or non-numeric version throws
        // NumberFormatException when parsed below.
        if (businessUnitId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
        }

        // Only id and version are set on the business unit handed to the service.
        BusinessUnit businessUnit = new BusinessUnit();
        businessUnit.setId(Long.parseLong(businessUnitId));
        businessUnit.setVersion(Integer.parseInt(version));
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));

        try {
        // Only OptimisticLockException is handled; any other exception from the delete leaves the
        // action.
        _groupService.deleteBusinessUnit(businessUnit);
        audit.warn("Deleted business unit {id:{}, version:{}}.",
        		businessUnit.getId(), businessUnit.getVersion());
    	}catch( OptimisticLockException ole ) {
	    	audit.error("Failed to delete business unit {id:{}, version:{}}.",
	    			businessUnit.getId(), businessUnit.getVersion());
	        // On a version conflict the business unit stays selected with the "B" prefix.
	        redirect.addParameter(TREE_SELECTED_GROUPTEAM, "B" + businessUnitId);
	        redirect.addParameter("confirmationMessage",
	            "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", businessUnitName);
            redirect.addParameter("errorMessage", ole.getLocalizedMessage(req.getLocale()));
            // lockingError marks the failure as a version conflict for the list page.
            redirect.addParameter("lockingError", Boolean.TRUE);
    	}

        // Both outcomes return the same redirect to the list; success carries no selection
        // parameter.
        return redirect;
    }



}
