package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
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

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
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
 * Struts DispatchAction: each public method here is one request handler, picked by the dispatch
 * parameter named in the action mapping. Struts keeps one instance per mapping, so the fields
 * below are shared by all concurrent requests and must hold only shared services.
 */
public class GroupActions extends DispatchAction {

	/** Logging service. */
	private Log log = LogFactory.getLog(getClass());
	private AppRegistry _appRegistry;
	private GroupService _groupService;
	private UserAdminService _userAdminService;
	private MultiOrgService _multiOrgService;
	private static final String TREE_SELECTED_GROUPTEAM = "treeSelectedGroupTeam";
	private static final String TREE_VIEW = "treeView";
	

/**
 * Default constructor.  Gets the app registry and the group, user admin and multi-org services
 * 
 */
	public GroupActions() {
		super();
		// The services are looked up once, when Struts creates the action, rather than on every
		// request.
		this._appRegistry = AppRegistryFactory.getAppRegistry();
		this._groupService = (GroupService) _appRegistry.getBean("groupService");
		this._userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");
		this._multiOrgService = (MultiOrgService) _appRegistry.getBean ("multiorgService");
	}

	/**
	 * Retrieves the list of the business units, groups and active teams.
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 *            
	 * @param form The optional <code>ActionForm</code> bean for this request
	 *            (if any)
	 *            
	 * @param req The HTTP request we are processing
	 * 
	 * @param res The HTTP response we are producing
	 * 
	 * @return An <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded, or <code>null</code> if the
	 *         response has been completed
	 */
	private static final String LIST_BUSINESS_UNITS = "listBusinessUnits";
	private static final String VIEW_BUSINESS_UNIT = "viewBusinessUnit";
	private static final String DEFINE_BUSINESS_UNIT = "defineBusinessUnit";

	public ActionForward listBusinessUnits(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException	{
		List<BusinessUnit> businessUnits = _groupService.getBusinessUnits();
		// An empty list is only logged, and the tree page is still shown.
		if(businessUnits.size() <= 0) {
			log.debug("No defined groups found.");
		}

		req.setAttribute("businessUnits", businessUnits);
		req.setAttribute("groups", _groupService.getGroups());
		req.setAttribute("teams", _groupService.getActiveTeams(null));
		// The dispatch "method" parameter is copied into the request so the tree page can tell
		// which handler rendered it.
		WebUtil.setParametersAsAttributes(req, new String[] { "method"});
		ActionForward forward = mapping.findForward(TREE_VIEW);
		return forward;
	}

	@CSRFProtect
	public ActionForward createBusinessUnit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws ApplicationException {

		// This runs before any parameter is read or any service is called, so a request it rejects
		// makes no change.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(request);
		
		// Process the create business unit request
		BusinessUnit newBusinessUnit = _groupService.createBusinessUnit(_multiOrgService.getMultiOrgHierarchyRoot().getId());

		// Return the user to a refreshed filter page
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
		//set the id of the new business unit so it is selected first
		redirect.addParameter(TREE_SELECTED_GROUPTEAM, new Long(newBusinessUnit.getId()));
		return redirect;
	}

	@CSRFProtect
	public ActionForward createGroup(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Parse the action parameter
		String buId = req.getParameter("businessUnitId");

		// Process the create group request
		
		if (StringUtil.isEmpty(buId)){
    		throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
    	}
		Long lBuId = null; 
		if ( buId != null ) {
			lBuId = new Long(buId);
		}
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
		try {
			Group newGroup = _groupService.createGroup(lBuId);
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, new Long(newGroup.getId()));
		} catch (ServiceException e){
			// An empty selection parameter makes the tree select nothing, which shows that no item
			// was created.
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, "");  //show nothing was created
			redirect.addParameter("confirmationMessage", "fcm.groups.action.createGroup.notCreated.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}
		return redirect;
	}

	@CSRFProtect
	public ActionForward createTeam(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException{
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Parse the action parameter
		String groupId = req.getParameter("groupId");
		String buId = req.getParameter("businessUnitId");
		
    	// Whitespace-only ids count as missing. A missing business unit id also reports the
    	// group-id message.
    	if(StringUtil.isEmptyIgnoreSpace(groupId) || StringUtil.isEmptyIgnoreSpace(buId)){
    		throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
    	}

		// Process the create team request
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
		try {
			// Both ids are parsed here, so a non-numeric value throws NumberFormatException before
			// the service is called.
			Team newTeam = _groupService.createTeam(Long.parseLong(groupId), Long.parseLong(buId));		
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, new Long(newTeam.getId()));
		} catch (ServiceException e){
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, "");  //show nothing was created
			redirect.addParameter("confirmationMessage", "fcm.groups.action.createTeam.notCreated.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}
		return redirect;
	}

	@CSRFProtect
	public ActionForward deleteGroup(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Parse the action parameter
		String groupId = req.getParameter("id");
		String groupVersion = req.getParameter("version");
		String groupName = req.getParameter("name");
		String businessUnit = req.getParameter("businessUnit");
		
    	// Only a missing id is checked. Integer.parseInt throws NumberFormatException when version
    	// or businessUnit is missing or not numeric.
    	if(groupId == null){
    		throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
    	}

    	Group group = new Group();
    	group.setId (Long.parseLong(groupId));
    	// The version from the request is what the service compares against the stored row to
    	// detect a concurrent change.
    	group.setVersion(Integer.parseInt(groupVersion));
    	group.setBusinessUnit(Long.parseLong(businessUnit));
		// Process the delete group request
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));

		// Only a locking conflict is handled here. Any other exception propagates, and a
		// successful delete redirects with no selection.
		try {
			_groupService.deleteGroup(group);
		} catch (OptimisticLockException e){
			// The id stays selected so the user sees that the group still exists.
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, groupId);  //show that nothing was deleted
			redirect.addParameter("confirmationMessage", "fcm.groups.action.groupDelete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", groupName);
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}		
		return redirect;
	}

	@CSRFProtect
	public ActionForward deleteTeam(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Parse the action parameter
		String teamId = req.getParameter("id");
		String teamVersion = req.getParameter("version");
		String teamName = req.getParameter("name");
		String groupId = req.getParameter("groupId");
		String businessUnit = req.getParameter("businessUnit");
		
    	// Only a missing id is checked. The version, groupId and businessUnit parameters must all
    	// be numeric or parsing throws.
    	if(teamId == null){
    		throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
    	}

    	Team team = new Team();
    	team.setId (Long.parseLong(teamId));
    	team.setVersion(Integer.parseInt(teamVersion));
    	team.setGroupId(Long.parseLong(groupId));
    	team.setBusinessUnit(Long.parseLong(businessUnit));
		// Process the delete team request
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));
		
		try {
			_groupService.deleteTeam(team);
		} catch (OptimisticLockException e){
			// The id stays selected so the user sees that the team still exists.
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, teamId);  //show that nothing was deleted
			redirect.addParameter("confirmationMessage", "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", teamName);
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}	
	
		return redirect;
	}


	/**
	 * Modify a businessUnit that has been selected in the filter view page.
	 * 
	 * @param mapping
	 *            The <code>ActionMapping</code> used to select this instance
	 * @param form
	 *            The optional <code>ActionForm</code> bean for this request
	 *            (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * @return An <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded, or <code>null</code> if the
	 *         response has been completed
	 * @exception ApplicationException
	 *                if the application business logic throws an exception
	 */
		public ActionForward modifyBusinessUnit(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException	{ 
//			Parse the action parameter
			String businessUnitId = req.getParameter("id");
			if( businessUnitId == null){
				throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
			}
	
//			Read the selected BusinessUnit
			BusinessUnit businessUnit = _groupService.getBusinessUnit(new Long (businessUnitId));
	
			//		Send users to the form
			List<User> activeUsers = _userAdminService.getActiveUsers();
			// Kept in the session rather than the request because saveTeam reads it back on a
			// later request.
			req.getSession().setAttribute("activeUsers", activeUsers);
			List<MultiOrgNode> buOrgs = _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
			// The first node of the list at the minimum key length is put in front of the
			// alphabetical tenant roots. Only element 0 is used, and get(0) throws
			// IndexOutOfBoundsException if that list is empty.
			buOrgs.add(0,((List <MultiOrgNode>)(_multiOrgService.getMultiOrgNodeList(_multiOrgService.getMultiOrgMinKeyLength()))).get(0));

			req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall()); 
			req.setAttribute("tenantOrgNodes", buOrgs);
			req.setAttribute("rootOrg", _multiOrgService.getMultiOrgHierarchyRoot()); 
			req.setAttribute("multiOrgs", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
			
//			/* Put the BusinessUnit and the current user in the request */
			req.setAttribute("businessUnit", businessUnit);
			req.setAttribute("currentUser", _groupService.getCurrentUser());
			// "method" and "id" are copied into the request so the define page can tell which
			// business unit it edits.
			WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

			return mapping.findForward(DEFINE_BUSINESS_UNIT);
	} 	


	/**
	 * Modify a Group that has been selected in the filter view page.
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 *            
	 * @param form The optional <code>ActionForm</code> bean for this request
	 *            (if any)
	 *            
	 * @param req The HTTP request we are processing
	 * 
	 * @param res The HTTP response we are creating
	 * 
	 * @return An <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded, or <code>null</code> if the
	 *         response has been completed
	 * 
	 * @exception ApplicationException
	 *                if the application business logic throws an exception
	 */
	private static final String VIEW_GROUP 		= "viewGroup";
	private static final String DEFINE_GROUP 	= "defineGroup";
	public ActionForward modifyGroup(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException	{

// Parse the action parameter

		String groupId = req.getParameter("id");
		if( groupId == null){
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
		}

//		Send supervisors, group codes, and the selected Group to the form
		req.setAttribute("supervisors", _groupService.getSupervisors());
		req.setAttribute("groupCodes", _groupService.getGroupCodes());
		req.setAttribute("group", _groupService.getGroup(new Long (groupId)));
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());
		// "method" and "id" are copied into the request so the define page can tell which group it
		// edits.
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

		return mapping.findForward(DEFINE_GROUP);
	}


	/**
	 * Modify a Team that has been selected in the filter view page.
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 *            
	 * @param form The optional <code>ActionForm</code> bean for this request
	 *            (if any)
	 *            
	 * @param req The HTTP request we are processing
	 * 
	 * @param res The HTTP response we are creating
	 * 
	 * @return An <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded, or <code>null</code> if the
	 *         response has been completed
	 * 
	 * @exception ApplicationException
	 *                if the application business logic throws an exception
	 */
	private static final String VIEW_TEAM 		= "viewTeam";
	private static final String DEFINE_TEAM 	= "defineTeam";

	public ActionForward modifyTeam(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException	{ 
//		Parse the action parameter
		String teamId = req.getParameter("id");
		if( teamId == null){
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
		}

//		Read the selected Team
		Team team = _groupService.getTeam(new Long (teamId));

		//		Send users to the form
		List<User> activeUsers = _userAdminService.getActiveUsers(Long.valueOf(team.getBusinessUnit()));
		// The users are limited to the team's business unit and are stored in the session for
		// saveTeam, as in modifyBusinessUnit.
		req.getSession().setAttribute("activeUsers", activeUsers);

		// Send supervisors and groups that can be associated to this team
		List<User> supervisors = _groupService.getSupervisors(Long.valueOf(team.getBusinessUnit()));
		// getActiveGroups takes the business unit value as it is, while the calls above wrap it
		// with Long.valueOf.
		List<Group> groups = _groupService.getActiveGroups(team.getBusinessUnit());
		req.setAttribute("groups", groups);
		req.setAttribute("supervisors", supervisors);
//		/* Put the Team in the request */
		req.setAttribute("team", team);
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

		return mapping.findForward(DEFINE_TEAM);
	} 


	/**
	 * Save Business Unit
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 *            
	 * @param form The optional <code>ActionForm</code> bean for this request
	 *            (if any)
	 *            
	 * @param req The HTTP request we are processing
	 * 
	 * @param response The HTTP response we are creating
	 * 
	 * @return An <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded, or <code>null</code> if the
	 *         response has been completed
	 * 
	 * @exception ApplicationException
	 *                if the application business logic throws an exception
	 */
		

	@CSRFProtect
	public ActionForward saveBusinessUnit(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {
			CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
			// Get the form that contains the BusinessUnit
			BusinessUnitDefinitionForm businessUnitForm = (BusinessUnitDefinitionForm) form;
	
			// Get the BusinessUnit from the form
			BusinessUnit businessUnit = new BusinessUnit();
	
			try {
				// Copy failures are only logged, and the save still goes ahead with whatever
				// properties were copied.
				BeanUtils.copyProperties(businessUnit, businessUnitForm);
			} catch (IllegalAccessException e) {
				log.debug("Error fetching group definition from form");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				log.debug("Error fetching group definition from form");
				e.printStackTrace();
			}
			
			/* open the view page, or the define page on a locking error */	
			ActionForward forward;
			ActionRedirect redirect;
			forward = null;
			// The redirect goes to the view page for the business unit id taken from the form,
			// whether the save succeeds or fails.
			redirect = new ActionRedirect(mapping.findForwardConfig(VIEW_BUSINESS_UNIT)); 
			redirect.addParameter("id", new Long(businessUnitForm.getId()));

			// Save the changed BusinessUnit
			try {
				_groupService.saveBusinessUnit(businessUnit);
				redirect.addParameter("confirmationMessage", "fcm.groups.action.saveBusinessUnit.success.fmt.txt");
				redirect.addParameter("confirmationMsgParams", businessUnitForm.getName());
				forward = redirect;
			} catch (ServiceException e) {
				redirect.addParameter("confirmationMessage", "fcm.groups.action.saveBusinessUnit.notSaved.fmt.txt");
				redirect.addParameter("confirmationMsgParams", businessUnitForm.getName());
				redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale())); 
				forward = redirect;
			} catch (OptimisticLockException e) {
				req.setAttribute("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", businessUnitForm.getName());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale())); 
				req.setAttribute("lockingError", Boolean.TRUE);
				req.setAttribute("businessUnit", businessUnit);
				forward = mapping.findForward(DEFINE_BUSINESS_UNIT);
			}
			
			return forward;
	
		}

	@CSRFProtect
	public ActionForward saveGroup(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException {
		
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Get the form that contains the group
		GroupDefinitionForm groupForm = (GroupDefinitionForm) form;

		// Get the group from the form
		Group group = new Group();

		try {
			BeanUtils.copyProperties(group, groupForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching group definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching group definition from form");
			e.printStackTrace();
		}
		
		/* open the view page, or the define page on a locking error */	
		ActionForward forward;
		ActionRedirect redirect;
		forward = null;
		redirect = new ActionRedirect(mapping.findForward(VIEW_GROUP)); 
		redirect.addParameter("id", new Long(groupForm.getId()));

		// Save the changed Group
		try {
			_groupService.saveGroup(group);
			redirect.addParameter("confirmationMessage", "fcm.groups.action.saveGroup.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", groupForm.getName());
			forward = redirect;
		} catch (ServiceException e) {
			redirect.addParameter("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
			redirect.addParameter("confirmationMsgParams", groupForm.getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale())); 
			forward = redirect;
		} catch (OptimisticLockException e) {
			req.setAttribute("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", groupForm.getName());
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale())); 
			req.setAttribute("lockingError", Boolean.TRUE);
			req.setAttribute("group", group);
			forward = mapping.findForward(DEFINE_GROUP);
		}
		
		return forward;

	}
	


	
	/**
	 * Action for saving a team
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 *            
	 * @param form The optional <code>ActionForm</code> bean for this request
	 *            (if any)
	 *            
	 * @param req The HTTP request we are processing
	 * 
	 * @param response The HTTP response we are creating
	 * 
	 * @return An <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded, or <code>null</code> if the
	 *         response has been completed
	 * 
	 * @exception ApplicationException
	 *                if the application business logic throws an exception
	 * 
	 */

	@CSRFProtect
	public ActionForward saveTeam(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse response) throws ApplicationException {
	
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Get the form that contains the team
		TeamDefinitionForm teamForm = (TeamDefinitionForm) form;

		// Get the team from the form
		Team team = new Team();

		try {
			BeanUtils.copyProperties(team, teamForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching group definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching group definition from form");
			e.printStackTrace();
		}
		
		/* add the team id to the history list for users that are affected*/
		List <User> activeUsers = (List <User>) req.getSession().getAttribute("activeUsers");
		List <String> teamUserIds = teamForm.getUsers();
		 // The capacity matches the number of submitted ids, or 0 when the form sent none.
		 List <User> teamUsers = new ArrayList <User> (teamUserIds!=null?teamUserIds.size():0);
		if (teamUserIds != null && teamUserIds.size() != 0){
			for (String userId : teamUserIds){
				for (User user : activeUsers){
					// Long.parseLong throws NumberFormatException for a non-numeric id. The break
					// stops at the first match, so an id listed twice adds the same user twice.
					if (user.getId() == Long.parseLong(userId)){
						// The current team id and version go into the "old" fields before they are
						// overwritten. Swapping the order would store the new team as the old one.
						// These User objects are the ones held in the session, so the change also
						// stays in the session list.
						user.setOldTeamId(user.getTeamId());
						user.setTeamId(new Long (team.getId()));
						user.setOldTeamVersion(user.getTeamVersion());
						user.setTeamVersion(new Integer(team.getVersion()));
						teamUsers.add(user);
						break;
					}
				}
			}
		}
		// The team always gets a list, empty when no users were submitted or none matched.
		team.setUsers (teamUsers);
		
		/* open the view page */	
		ActionForward forward;
		ActionRedirect redirect;
		forward = null;
		redirect = new ActionRedirect(mapping.findForward(VIEW_TEAM)); 
		redirect.addParameter("id", new Long(teamForm.getId()));

		// Save the changed Team
		try {
			_groupService.saveTeam(team);
			redirect.addParameter("confirmationMessage", "fcm.groups.action.saveTeam.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", teamForm.getName());
			forward = redirect;
		} catch (ServiceException e) {
			redirect.addParameter("confirmationMessage", "fcm.groups.action.saveTeam.notSaved.fmt.txt");
			redirect.addParameter("confirmationMsgParams", teamForm.getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale())); 
			forward = redirect;
		} catch (OptimisticLockException e) {
			redirect.addParameter("confirmationMessage", "fcm.groups.action.saveTeam.notSaved.fmt.txt");
			redirect.addParameter("confirmationMsgParams", teamForm.getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale())); 
			forward = redirect;
		}
		
		return forward;
	}

	@CSRFProtect
	public ActionForward deleteBusinessUnit(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// Parse the action parameter
		String businessUnitId = req.getParameter("id");
		String businessUnitName = req.getParameter("name");
		String version = req.getParameter("version");
		
    	// Only a missing id is checked. The version must be present and numeric or
    	// Integer.parseInt throws.
    	if(businessUnitId == null){
    		throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
    	}

    	BusinessUnit businessUnit = new BusinessUnit();
    	businessUnit.setId (Long.parseLong(businessUnitId));
    	businessUnit.setVersion(Integer.parseInt(version));
		// Process the delete business unit request
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_BUSINESS_UNITS));

		try {
			_groupService.deleteBusinessUnit(businessUnit);
		} catch (OptimisticLockException e){
			// The message key is the team delete one, filled with the business unit name.
			redirect.addParameter(TREE_SELECTED_GROUPTEAM, businessUnitId);  //show that nothing was deleted
			redirect.addParameter("confirmationMessage", "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", businessUnitName);
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}		
		return redirect;
	}



}
