package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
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
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Web tier Spring Controller that hosts the "Manage Teams" user interface.
 * The controller hosts various actions that are triggered by users in the user interface.
 * Each action is a method with a RequestMapping annotation.
 * The value attribute in the RequestMapping annotation indicates the name of the action.
 * The Spring framework routes incoming web request to an action whose name matches the path in the
 * incoming web URL.
 * <p/>
 * The controller includes actions that manage various user interface views (e.g. Overview, Team Definition, etc).
 * For each view the controller includes 2 action handlers. One handler initializes the view. The second
 * handler updates the database with the view content. In addition, there are handlers for creating and
 * deleting business units, groups and teams.
 * <p/>This class uses the Application Registry to look up its services.
 * 
 * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService
*/

@Controller
public class GroupActions 
{
	/**
     * Logger for auditing events in this controller.
     */
	private static final Logger audit =
            LogManager.getLogger("Audit.Manager.GroupActions");

	 //Logs event methods and useful business events.
	 private Logger log = LogManager.getLogger(this.getClass());
	 
	 //Handle to application registry.
	 private AppRegistry _appRegistry;
	
	 //Handle to service layer that provides access and management of group and team objects
	 private GroupService _groupService;
	 
	 //Handle to service layer that provides access and management of user objects
	 private UserAdminService _userAdminService;
	 
	 /**
	 * Handle to service layer that provides access and management of
	 * multi-organization objects
	 */
	 private MultiOrgService _multiOrgService;

	 //Key for attribute that tracks the current selected element (business unit, group or team) in the tree.
	 private static final String TREE_SELECTED_GROUPTEAM     = "treeSelectedGroupTeam";
	 
	 // A resource bundle utility for accessing internationalized text.
	 private ResourceBundleUtil resourceBundleUtil;
	 	
   
   
	 /**
	 * GroupActions constructor. The services used by the actions are
	 * looked up from the application registry.
	 */
	 public GroupActions()
	 {
	 	// Look up the services from the application registry
		 _appRegistry        = AppRegistryFactory.getAppRegistry();
	 	// Services are fetched once when the controller is created. The application registry must
	 	// be initialised by then, and the bean names must match the registry entries exactly,
	 	// including the lower-case "multiorgService".
	 	_groupService        = (GroupService)       _appRegistry.getBean("groupService");
	 	_userAdminService    = (UserAdminService) _appRegistry.getBean("userAdminService");
		_multiOrgService     = (MultiOrgService)    _appRegistry.getBean("multiorgService");
			
		resourceBundleUtil   = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	}

	
	/**
	* Handler for action to display the initial Manage Groups - Overview view.
	* The action is triggered by navigating a browser to URL <context>/<path>/listBusinessUnits.action
	* @param req HttpServletRequest request object to perform the list action
	* @param res HttpServletResponse response object returned by the list action
    * 
    * @return String logical name of JSP page with the Manage Groups - Team Overview user interface
	* @throws ApplicationException 
	*/
	@RequestMapping("/listBusinessUnits.action")
	 public String listBusinessUnits(final HttpServletRequest req, 
			 						 final HttpServletResponse res) 
                        throws ApplicationException
	{	
		// Get list of business units.	
		final List<BusinessUnit> businessUnits = _groupService.getBusinessUnits();		
		
		// An empty list is only logged. The overview still renders, with no business units.
		if (businessUnits.size() <= 0) 
		{
			log.debug("No defined groups found.");
		}				
		
        req.setAttribute("businessUnits", businessUnits);
        // get all groups.
		req.setAttribute("groups", _groupService.getGroups());
		// get all active teams.
		req.setAttribute("teams", _groupService.getActiveTeams(null));
		
		// Requests redirected here from the create and delete actions carry their model values,
		// such as the tree selection and messages, as request parameters. They are passed on with
		// "method" named as the excluded parameter.
		WebUtil.setParametersAsAttributes(req, "method");		
		
		// This is a logical view name, resolved to the overview JSP.
		return "fcmGroupOverview";
	 }
	 
	 
	/**
	 * Handler for creating a new business unit. A new business unit is created using a default
	 * name under the multi-organization hierarchy root.
	 * 
	 * @param req HttpServletRequest request object used to perform the create action
	 * @param res HttpServletResponse response object returned by the create action
     * 
     * @return ModelAndView instance that will be used to render the Manage Teams view after the
     * new business unit has been created
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/createBusinessUnit.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="CREATE")
	public ModelAndView createBusinessUnit(final HttpServletRequest req,
			 							   final HttpServletResponse res) 
                       throws ApplicationException
    {
		// This DEBUG entry records only the attempt. The outcome is logged separately after the
		// service call.
		audit.debug("Creating a business unit... ");
			
		// Get key of default business unit name which is used to populate the
		// "Name" field.
		final String defaultBusinessUnitNameKey = "fcm.groups.service.create.bu.name.txt";
		
		// Append epoch time in msec to ensure that the name is unique.
		final String newBusinessUnitName= resourceBundleUtil.getString(defaultBusinessUnitNameKey, java.util.Collections.list(req.getLocales())) +
		        " (" + DateUtil.currentTimeInMillisUTC() + ")";
		
		// Set the multiorg hierarchy root node as the default.
		Integer multiorgId = _multiOrgService.getMultiOrgHierarchyRoot().getId();
		
		// Create new business unit and save in the database.
		final BusinessUnit newBusinessUnit = _groupService.createBusinessUnit(multiorgId, newBusinessUnitName);
		
		// Every outcome returns to the overview, so the tree is reloaded showing the new item.
		final ModelAndView mav = new ModelAndView("redirect:/listBusinessUnits.action");
		
		// The tree selection value is a type prefix plus the ID ("B" for a business unit, "G" for
		// a group, "T" for a team). For example, a new business unit with ID 42 gives "B42". On a
		// redirect, Spring appends simple model values such as this one to the target URL as
		// request parameters.
		mav.addObject(TREE_SELECTED_GROUPTEAM, "B" + newBusinessUnit.getId());
	
		// Completed changes are logged at WARN and failures at ERROR. That way they stay in the
		// audit log even when the audit logger filters out DEBUG and INFO.
		audit.warn("Created business unit {id:{}, name:{}}.", newBusinessUnit.getId(), newBusinessUnit.getName());	

		return mav;
	}	
	
	
	/**
	 * Handler for creating a new group. A new group is created using a default
	 * name under the given business unit.
	 * 
	 * @param req HttpServletRequest request object used to perform the create action
	 * @param res HttpServletResponse response object returned by the create action
     * 
     * @return ModelAndView instance that will be used to render the Manage Teams view after the
     * new group has been created
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/createGroup.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="CREATE")
	public ModelAndView createGroup(final HttpServletRequest req,
			 										  final HttpServletResponse res) 
                       throws ApplicationException
    {		
		// Extract business unit ID  from the request parameter to determine where to create the group.
        final String businessUnitId = req.getParameter("businessUnitId");
        audit.debug("Creating a group under business unit {id:{}} ... ", businessUnitId);
        
        Long bId = null;
        if (businessUnitId != null)
        {
            bId = new Long(businessUnitId);
        }
		
		// A null businessUnitId is rejected here, before any group is created.
		if (StringUtil.isEmpty(businessUnitId))
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
		}
		
		// A service error still returns this redirect, carrying the error messages instead of a
		// selection.
		final ModelAndView mav = new ModelAndView("redirect:/listBusinessUnits.action");				
	
		// Create new group and save in the database.
		try
		{
			// Get key of default "new group" name
			final String defaultGroupNameKey = "fcm.group.service.create.group.newGroup.txt";
			
			// Append epoch time in msec to ensure that the name is unique
			final String newGroupName = resourceBundleUtil.getString(defaultGroupNameKey, java.util.Collections.list(req.getLocales())) +
		        " (" + DateUtil.currentTimeInMillisUTC() + ")";
			
			// bId is non-null here, because a null businessUnitId was rejected above.
			final Group newGroup = _groupService.createGroup(bId, newGroupName);

			// Set tree selection state of the group that was created.			
			mav.addObject(TREE_SELECTED_GROUPTEAM, "G" + newGroup.getId());
			
    		audit.warn("Created group {id:{}, name:{}}.", newGroup.getId(), newGroup.getName());	
		}
		catch (ServiceException se)
		{
			// Group did not get created - report the service error to the user.
			audit.error("Failed to create a group under business unit {id:{}}.", businessUnitId);
			
			// An empty selection leaves nothing selected in the tree, since no group exists to
			// select.
			mav.addObject(TREE_SELECTED_GROUPTEAM, "");
			mav.addObject("confirmationMessage", "fcm.groups.action.createGroup.notCreated.txt");			
			// The service error text is localised to the request's primary locale. The default
			// name uses the full locale list instead.
			mav.addObject("errorMessage", se.getLocalizedMessage(req.getLocale()));
		}
      
		return mav;
	}
	
	
	/**
	 * Handler for creating a new team. A new team is created using a default
	 * name under the given group and business unit.
	 * 
	 * @param req HttpServletRequest request object used to perform the create action
	 * @param res HttpServletResponse response object returned by the create action
     * 
     * @return ModelAndView instance that will be used to render the Manage Teams view after the
     * new team has been created
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/createTeam.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="CREATE")
	public ModelAndView createTeam(final HttpServletRequest req,
			 					   final HttpServletResponse res) 
								   throws ApplicationException
	{			
        // Extract business unit ID and group ID from the request parameter.
		final String groupId = req.getParameter("groupId");
		final String businessUnitId = req.getParameter("businessUnitId");
        audit.debug("Creating a team under group {id:{}} and business unit {id:{}} ... ", 
        		groupId, businessUnitId);
        
		// Both IDs are required, and a value made only of spaces counts as missing. A single
		// message key covers either missing ID.
		if (StringUtil.isEmptyIgnoreSpace(groupId) || StringUtil.isEmptyIgnoreSpace(businessUnitId))
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
		}
		
		// A service error still returns this redirect, carrying the error messages.
		final ModelAndView mav = new ModelAndView("redirect:/listBusinessUnits.action");				
	
		// Create new team and save in the database.
		try
		{
			// Get key of default "new team" name which is used to populate the
			// "Name" field.
			final String defaultTeamNameKey = "fcm.group.service.create.team.newTeam.txt";
		
			// Append epoch time in msec to ensure that the name is unique.
			final String newTeamName = resourceBundleUtil.getString(defaultTeamNameKey, java.util.Collections.list(req.getLocales())) +
		        " (" + DateUtil.currentTimeInMillisUTC() + ")";
		        
			// Both IDs were checked only for blank values, so each must still parse as a long.
			// Otherwise Long.parseLong throws NumberFormatException, which is not caught here.
			final Team newTeam = _groupService.createTeam(Long.parseLong(groupId), Long.parseLong(businessUnitId),
															newTeamName);
			
			// Set tree selection state of the team that was created.			
			mav.addObject(TREE_SELECTED_GROUPTEAM, "T" + newTeam.getId());
			
    		audit.warn("Created team {id:{}, name:{}}.", newTeam.getId(), newTeam.getName());	
		}
		catch (ServiceException se)
		{
			// Team did not get created - report the service error to the user.
			audit.error("Failed to create a team under group {id:{}} and business unit {id:{}}. ", 
					groupId, businessUnitId);
			
			// An empty selection leaves nothing selected, since the team was not created.
			mav.addObject(TREE_SELECTED_GROUPTEAM, "");
			mav.addObject("confirmationMessage", "fcm.groups.action.createTeam.notCreated.txt");			
			mav.addObject("errorMessage", se.getLocalizedMessage(req.getLocale()));
		}
      
		return mav;
	}	
	
	/**
	 * Deletes a business unit from the database.
	 * 
	 * @param req HttpServletRequest request object used to perform the delete action
	 * @param res HttpServletResponse response object returned by the delete action
     * 
     * @return ModelAndView instance that will be used to render the Manage Teams view after the
     * business unit has been deleted
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/deleteBusinessUnit.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="DELETE")
	public ModelAndView deleteBusinessUnit(final HttpServletRequest req, 
			  		final HttpServletResponse res) 
						throws ApplicationException
	{

		String businessUnitId   = req.getParameter("id");
		// The name is used only in the failure message. It is not checked against the stored name.
		String businessUnitName = req.getParameter("name");
		String version          = req.getParameter("version");
        audit.debug("Deleting business unit {id:{}} ... ", businessUnitId);
	
		// Only a null id is rejected here. The id must still parse as a long on the next lines.
		if (businessUnitId == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
		}
		
		// This is a bare instance carrying only the key and the submitted version. The version
		// lets the service detect that another user changed the business unit since the page was
		// loaded, and report it as OptimisticLockException. The version parameter must be present
		// and numeric; otherwise Integer.parseInt throws NumberFormatException before the service
		// is called.
		BusinessUnit businessUnit = new BusinessUnit();
		businessUnit.setId(Long.parseLong(businessUnitId));
		businessUnit.setVersion(Integer.parseInt(version));
	        
		// Only OptimisticLockException is handled. Any other failure from the delete propagates to
		// the caller.
		final ModelAndView mav = new ModelAndView("redirect:/listBusinessUnits.action");
	
		try
		{
			// Delete business unit from database.
			_groupService.deleteBusinessUnit(businessUnit);

			audit.warn("Deleted business unit {id:{}, version:{}}.",businessUnit.getId(),
					businessUnit.getVersion());	
		}
		catch (OptimisticLockException ole) 
		{
			audit.error("Failed to delete business unit {id:{}, version:{}}.",businessUnit.getId(),
					businessUnit.getVersion());	
			
			// Keep the business unit that was not deleted selected in the tree.			
			mav.addObject(TREE_SELECTED_GROUPTEAM, "B" + businessUnitId);			
			// confirmationMessage holds a resource key, not text. The view resolves the key and
			// fills it from confirmationMsgParams.
			mav.addObject("confirmationMessage", "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
			mav.addObject("confirmationMsgParams", businessUnitName);			
			mav.addObject("errorMessage", ole.getLocalizedMessage(req.getLocale()));
			mav.addObject("lockingError", Boolean.TRUE);
		}
		
		return mav;
	}
	
	
	/**
	 * Deletes a group from the database.
	 * 
	 * @param req HttpServletRequest request object used to perform the delete action
	 * @param res HttpServletResponse response object returned by the delete action
     * 
     * @return ModelAndView instance that will be used to render the Manage Teams view after the
     * group has been deleted
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/deleteGroup.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="DELETE")
	public ModelAndView deleteGroup(final HttpServletRequest req, 
			  		final HttpServletResponse res) 
						throws ApplicationException
	{	

		String groupId   = req.getParameter("id");
		String groupVersion = req.getParameter("version");
		// The name only fills in the failure message.
		String groupName = req.getParameter("name");
		// The businessUnit parameter is required for parsing below, even though only the ID is
		// checked for null.
		String businessUnit = req.getParameter("businessUnit");
        audit.debug("Deleting group {id:{}} under business unit {id:{}} ... ", groupId,
        		businessUnit);
        
		if (groupId == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
		}
		
		// This is a key-only instance. The id, version and businessUnit parameters must all be
		// present and numeric, or parsing throws NumberFormatException before the delete is
		// attempted.
		Group group = new Group();
		group.setId(Long.parseLong(groupId));
		group.setVersion(Integer.parseInt(groupVersion));
	    group.setBusinessUnit(Long.parseLong(businessUnit));
	    
		// Only lock conflicts are handled. Any other failure propagates.
		final ModelAndView mav = new ModelAndView("redirect:/listBusinessUnits.action");
	
		try
		{
			// Delete group from database.
			_groupService.deleteGroup(group);

			audit.warn("Deleted group {id:{}, version:{}}.",group.getId(),
					group.getVersion());	
		}
		catch (OptimisticLockException ole) 
		{
			audit.error("Failed to delete group {id:{}, version:{}}.",group.getId(),
					group.getVersion());	
			
			// Keep the group that was not deleted selected in the tree.			
			mav.addObject(TREE_SELECTED_GROUPTEAM, "G" + groupId);			
			mav.addObject("confirmationMessage", "fcm.groups.action.groupDelete.notDeleted.fmt.txt");
			mav.addObject("confirmationMsgParams", groupName);			
			mav.addObject("errorMessage", ole.getLocalizedMessage(req.getLocale()));
			mav.addObject("lockingError", Boolean.TRUE);
		}
		
		return mav;
	}	
	

	
	/**
	 * Deletes a team from the database. 
	 * 
	 * @param req HttpServletRequest request object used to perform the delete action
	 * @param res HttpServletResponse response object returned by the delete action
     * 
     * @return ModelAndView instance that will be used to render the Manage Groups view after the
     * team has been deleted
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/deleteTeam.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="DELETE")
	public ModelAndView deleteTeam(final HttpServletRequest req, 
			  		final HttpServletResponse res) 
						throws ApplicationException
	{
		String teamId   = req.getParameter("id");
		String teamVersion = req.getParameter("version");
		// The name only fills in the failure message.
		String teamName = req.getParameter("name");
		String groupId = req.getParameter("groupId");
		// groupId and businessUnit are not checked here, but the parse calls below need them.
		String businessUnit = req.getParameter("businessUnit");
        audit.debug("Deleting team {id:{}} under group {id:{}} and business unit {id:{}} ... ", teamId, 
        		groupId, businessUnit);
        
		if (teamId == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
		}
		
		// This is a key-only instance. The id, version, groupId and businessUnit parameters must
		// all parse as numbers, or a NumberFormatException is thrown before the delete.
		Team team = new Team();
		team.setId(Long.parseLong(teamId));
		team.setVersion(Integer.parseInt(teamVersion));
		team.setGroupId(Long.parseLong(groupId));
	    team.setBusinessUnit(Long.parseLong(businessUnit));
	    
		// Only lock conflicts are handled. Any other failure propagates.
		final ModelAndView mav = new ModelAndView("redirect:/listBusinessUnits.action");
		
		try
		{
			// Delete team from database.
			_groupService.deleteTeam(team);

			audit.warn("Deleted team {id:{}, version:{}}.",team.getId(),team.getVersion());	
		}
		catch (OptimisticLockException ole) 
		{
			audit.error("Failed to delete team {id:{}, version:{}}.",team.getId(),team.getVersion());	
			
			// Keep the team that was not deleted selected in the tree.			
			mav.addObject(TREE_SELECTED_GROUPTEAM, "T" + teamId);			
			mav.addObject("confirmationMessage", "fcm.groups.action.teamdelete.notDeleted.fmt.txt");
			mav.addObject("confirmationMsgParams", teamName);			
			mav.addObject("errorMessage", ole.getLocalizedMessage(req.getLocale()));
			mav.addObject("lockingError", Boolean.TRUE);
		}
		
		return mav;
	}	
	
	
	/**
	 * Handler for action to display the Business Unit - Definition view.
	 * The action is triggered by navigating a browser to URL <context>/<path>/modifyBusinessUnit.action
	 * 
	 * @param req HttpServletRequest request object used to perform the view action
	 * @param res HttpServletResponse response object returned by the view action
     * 
     * @return String logical name of JSP page with the fcm Business Unit - Definition user interface
     * for the selected business unit
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/modifyBusinessUnit.action", method=RequestMethod.GET)
	@Audit(action="VIEW")
	public String modifyBusinessUnit(final HttpServletRequest req,
			 						 final HttpServletResponse res) 
                       		throws ApplicationException
    {
    	// Extract business unit ID from the request parameter.
    	String businessUnitId = req.getParameter("id");
        audit.debug("Viewing business unit {id:{}} ... ", businessUnitId);
	
        // Without an id there is nothing to show, so the request fails instead of rendering an
        // empty definition page.
        if (businessUnitId == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.businessUnitIdMissing.txt"));
		}
		
		// A non-numeric id fails here with NumberFormatException.
		BusinessUnit businessUnitInstance = _groupService.getBusinessUnit(new Long(businessUnitId));
		
		// Keep the list of active users in the session so that users can later be
		// looked up by ID without a database call for each user.
		List activeUsers = _userAdminService.getActiveUsers();
		// This uses the same session key as modifyTeam. Viewing a business unit replaces a team's
		// narrower user list with all active users, which changes what saveTeam can match.
		HttpSession session = req.getSession();
		session.setAttribute("activeUsers", activeUsers);
		
		//Get list of tenant root MultiOrg nodes in alphabetical order as a drop-down list.
		List buOrgs =
                _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);

    /*
     * Add the default MultiOrg root to the org dropdown list. This assures that
     * the user is allowed to select it if necessary.
     */
        buOrgs.add(0, _multiOrgService.getMultiOrgNodeList(_multiOrgService.getMultiOrgMinKeyLength()).get(0));
		// The tenant org list that goes to the view already has the hierarchy's first node
		// inserted at index 0, so that node is always the first choice. This requires the node
		// list for the minimum key length to be non-empty, and the tenant list to allow insertion.
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		req.setAttribute("tenantOrgNodes", buOrgs);
		req.setAttribute("rootOrg", _multiOrgService.getMultiOrgHierarchyRoot());
		req.setAttribute("multiOrgs", _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.NO_FILTER));
		
		// Set the business unit instance as an attribute of the request
		req.setAttribute("businessUnit", businessUnitInstance);
		// The current user goes to the view together with the business unit.
		req.setAttribute("currentUser", _groupService.getCurrentUser());		

		// The request parameters are copied as attributes, with "method" and "id" named as the
		// exclusions, because id is already resolved into the business unit attribute.
		WebUtil.setParametersAsAttributes(req,  "method", "id");   		
        
        audit.info("Viewed business unit {id:{}, name:{}}.", 
        		businessUnitInstance.getId(), businessUnitInstance.getName());	
		
		// This is a logical view name for the business unit definition JSP.
		return "fcmBusinessUnitDefinition";
	}
	
	
	/**
	 * Handler for action to display the Group - Definition view.
	 * The action is triggered by navigating a browser to URL <context>/<path>/modifyGroup.action
	 * 
	 * @param req HttpServletRequest request object used to perform the view action
	 * @param res HttpServletResponse response object returned by the view action
     * 
     * @return String logical name of JSP page with the fcm Group - Definition user interface
     * for the selected group
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/modifyGroup.action", method=RequestMethod.GET)
	@Audit(action="VIEW")
	public String modifyGroup(final HttpServletRequest req,
			 				  final HttpServletResponse res) 
                       		throws ApplicationException
    {
    	// Extract group ID from the request parameter.
    	String groupId = req.getParameter("id");
        audit.debug("Viewing group {id:{}} ... ", groupId);
	
        // Without an id there is nothing to show, so the request fails instead of rendering an
        // empty definition page.
        if (groupId == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.groupIdMissing.txt"));
		}
		
		// new Long(String) throws NumberFormatException for a non-numeric id.
		Group groupInstance = _groupService.getGroup(new Long(groupId));
		
		// Set list of supervisors as a request attribute to be populated
		// in the select list.
		req.setAttribute("supervisors", _groupService.getSupervisors());
		
		//Set list of group codes as a request attribute to be populated in the selection list.
		req.setAttribute("groupCodes", _groupService.getGroupCodes());
		
		// Set the group instance as an attribute of the request
		req.setAttribute("group", groupInstance);
		
		// Set list of business units for the select list
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());
		
		WebUtil.setParametersAsAttributes(req,  "method", "id");   		
        
        audit.info("Viewed group {id:{}, name:{}}.", 
        		groupInstance.getId(), groupInstance.getName());	
		
		return "fcmGroupDefinition";
	}
	
		
	/**
	 * Handler for action to display the Team - Definition view.
	 * The action is triggered by navigating a browser to URL <context>/<path>/modifyTeam.action
	 * 
	 * @param req HttpServletRequest request object used to perform the view action
	 * @param res HttpServletResponse response object returned by the view action
     * 
     * @return String logical name of JSP page with the fcm Team Definition user interface
     * for the selected team.
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/modifyTeam.action", method = RequestMethod.GET)
	@Audit(action="VIEW")
	public String modifyTeam(final HttpServletRequest req,
			  						 final HttpServletResponse res) 
                       		throws ApplicationException
    {
    	// Extract team ID from the request parameter.
    	String teamId = req.getParameter("id");
        audit.debug("Viewing team {id:{}} ... ", teamId);
	
        // Without an id there is nothing to show, so the request fails instead of rendering an
        // empty definition page.
        if (teamId == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.appException.groupActions.teamIdMissing.txt"));
		}
		
		// A non-numeric id fails here with NumberFormatException.
		Team teamInstance = _groupService.getTeam(new Long(teamId));
		
		// Keep the list of active users of the team's business unit in the session so that
		// saveTeam can look up users by ID without a database call for each user.
		List activeUsers = _userAdminService.getActiveUsers(teamInstance.getBusinessUnit());
		HttpSession session = req.getSession();
		session.setAttribute("activeUsers", activeUsers);
		
		// Get the list of supervisors. 
		List supervisors = _groupService.getSupervisors(teamInstance.getBusinessUnit());
		// Get the list of active groups.
		List groups = _groupService.getActiveGroups(teamInstance.getBusinessUnit());
		
		// Groups and supervisors are limited to the team's business unit, so the selection lists
		// match the users stored above.
		req.setAttribute("groups", groups);
		req.setAttribute("supervisors", supervisors);
		
		// Set the team instance as an attribute of the request
		req.setAttribute("team", teamInstance);
		
		WebUtil.setParametersAsAttributes(req,  "method", "id");   		
        
        audit.info("Viewed team {id:{}, name:{}}.", 
        		teamInstance.getId(), teamInstance.getName());	
		
		return "fcmTeamDefinition";
	}
	
	
	/**
	 * Saves a business unit definition. The action is triggered after the
	 * user clicks the Save icon for the corresponding business unit.
	 * 
	 * @param businessUnit  The BusinessUnit object which is submitted by the form with the
     * edited business unit content
	 * @param req HttpServletRequest request object
	 * @param res HttpServletResponse response object returned by the save action
     * 
     * @return ModelAndView object that is used by the Spring framework to render the action response
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/saveBusinessUnit.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="UPDATE")
	public ModelAndView saveBusinessUnit(@ModelAttribute BusinessUnit businessUnit, 
										 final HttpServletRequest req,
										 final HttpServletResponse res) 
	               throws ApplicationException
	{
		audit.debug("Saving business unit {id{}} ... ", businessUnit.getId());		
		// After a successful save or a service error, this redirects back to the definition page.
		// The id is required there, because modifyBusinessUnit rejects a request without it. The
		// messages travel as request parameters.
		final ModelAndView mav = new ModelAndView("redirect:/modifyBusinessUnit.action");
		mav.addObject("id", businessUnit.getId());
		try
		{
			// Save data to database.
			_groupService.saveBusinessUnit(businessUnit);
			
			// The key is formatted with the saved name from confirmationMsgParams.
			mav.addObject("confirmationMessage", "fcm.groups.action.saveBusinessUnit.success.fmt.txt");			
			mav.addObject("confirmationMsgParams", businessUnit.getName());			
			
			audit.warn("Saved business unit {id:{}, version:{}, name:{}}.", businessUnit.getId(),
					businessUnit.getVersion(), businessUnit.getName());	
		}
		catch (ServiceException se)
		{
			// Business unit did not get saved - report the service error to the user.
			audit.error("Failed to save business unit {id:{}, name:{}}.", businessUnit.getId(),
					businessUnit.getName());	
			
			mav.addObject("confirmationMessage", "fcm.groups.action.saveBusinessUnit.notSaved.fmt.txt");			
			mav.addObject("confirmationMsgParams", businessUnit.getName());			
			mav.addObject("errorMessage", se.getLocalizedMessage(req.getLocale()));
		}
		catch (OptimisticLockException ole) 
		{
			// Handle situation where the business unit is being updated by another user.
			audit.error("Failed to save business unit {id:{}, name:{}}.", businessUnit.getId(),
					businessUnit.getName());	
			
			// The lock-failure attributes are set on the request rather than the model, because
			// this path renders the view directly.
			req.setAttribute("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");				
			req.setAttribute("confirmationMsgParams", businessUnit.getName());
			req.setAttribute("errorMessage", ole.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			// Pass the submitted business unit back so that the user's changes are kept.
			req.setAttribute("businessUnit", businessUnit);
			
			// Because this returns the view directly rather than redirecting, the request
			// attributes and the submitted business unit reach the page. A redirect would drop
			// them and reload the stored copy, losing the user's edits.
			return new ModelAndView("fcmBusinessUnitDefinition");
	    }
		
		return mav;
	} 
	
	
	/**
	 * Saves a group definition. The action is triggered after the
	 * user clicks the Save icon for the corresponding group.
	 * 
	 * @param group  The Group object which is submitted by the form with the
     * edited group content
	 * @param req HttpServletRequest request object
	 * @param res HttpServletResponse response object returned by the save action
     * 
     * @return ModelAndView object that is used by the Spring framework to render the action response
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/saveGroup.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="UPDATE")
	public ModelAndView saveGroup(@ModelAttribute Group group, 
										 final HttpServletRequest req,
										 final HttpServletResponse res) 
	               throws ApplicationException
	{
		audit.debug("Saving group {id:{}} ... ", group.getId());		

		// This redirects back to modifyGroup, which requires the id parameter added below.
		final ModelAndView mav = new ModelAndView("redirect:/modifyGroup.action");
		mav.addObject("id", group.getId());
		
		try
		{
			// Save data to database.
			_groupService.saveGroup(group);
			
			// The key is formatted with the saved group name.
			mav.addObject("confirmationMessage", "fcm.groups.action.saveGroup.success.fmt.txt");			
			mav.addObject("confirmationMsgParams", group.getName());			
			
			audit.warn("Saved group {id:{}, version:{}, name:{}}.", group.getId(),
					group.getVersion(), group.getName());	
		}
		catch (ServiceException se)
		{
			// Group did not get saved - report the service error to the user.
			audit.error("Failed to save group {id:{}, name:{}}.", group.getId(),
					group.getName());	
			
			mav.addObject("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");			
			mav.addObject("confirmationMsgParams", group.getName());			
			mav.addObject("errorMessage", se.getLocalizedMessage(req.getLocale()));
		}
		catch (OptimisticLockException ole) 
		{
			// Handle situation where the group is being updated by another user.
			audit.error("Failed to save group {id:{}, name:{}}.", group.getId(),
					group.getName());	

            // These are request attributes, because this path renders fcmGroupDefinition directly
            // without a redirect.
            req.setAttribute("confirmationMessage", "fcm.groups.action.saveGroup.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", group.getName());
            req.setAttribute("errorMessage", ole.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            // Pass the submitted group back so that the user's changes are kept.
            req.setAttribute("group", group);

            // This is a direct render, not a redirect, so the error attributes and the edited
            // group survive into the view.
            return new ModelAndView("fcmGroupDefinition");
        }

		return mav;
	} 
	
	
	/**
	 * Saves a team definition. The action is triggered after the
	 * user clicks the Save icon for the corresponding team.
	 * 
	 * @param team  The Team object which is submitted by the form with the
	 * edited team content
	 * @param req HttpServletRequest request object
	 * @param res HttpServletResponse response object returned by the save action
	 * 
	 * @return ModelAndView object that is used by the Spring framework to render the action response
	 * 
	 * @throws ApplicationException 
	 */
	@RequestMapping(value="/saveTeam.action", method=RequestMethod.POST)
	@CSRFProtect
	@Audit(action="UPDATE")
	public ModelAndView saveTeam(@ModelAttribute Team team, 
										 final HttpServletRequest req,
										 final HttpServletResponse res) 
	               throws ApplicationException
	{
		audit.debug("Saving team {id:{}} ... ", team.getId());		
		
		// Replace the submitted team members with the matching active user instances
		// from the session, updated with this team's ID and version. Submitted users
		// that are not in the active user list are dropped.
		List<User> teamUsers = team.getUsers();
		
		// The rebuild runs only when at least one member was submitted.
		if ((teamUsers != null) && (teamUsers.size() > 0))
		{
			List<User> updatedTeamUsers = new ArrayList<User>();
			
			// Get the active user list from the login session
			List updatedUsers = (List) req.getSession().getAttribute("activeUsers");	
			// The map is built from the "activeUsers" session list that the most recent modifyTeam
			// or modifyBusinessUnit call stored. After modifyTeam it holds only the active users
			// of that team's business unit. After modifyBusinessUnit it holds all active users.
			// Submitted members are matched only against whichever list was stored last in this
			// session.
			Map teamUsersHashtable = new HashMap();
			
			// Add all users indexed by the user's ID
			org.apache.commons.collections4.MapUtils.populateMap(
					teamUsersHashtable, updatedUsers, new org.apache.commons.collections4.Transformer() 
						{
							public Object transform(Object teamUsr)
							{
								// Users are keyed by getId(), and the loop below looks them up by
								// the submitted user's getId(). Both IDs must be of the same type
								// and equal for a match.
								return  ((User) teamUsr).getId();
							}
						}
					);
					
			// For each user assigned to a team, get the user instance
			// associated with the user ID and update the team ID and
			// version to new values.
			for (User teamUser:teamUsers)
			{
				// Get user instance and update the user's team. If user instance
				// is not found simply does nothing.
				User user = (User) teamUsersHashtable.get(teamUser.getId());
				
				if (user != null)
				{					
					// Need to pass on to the service layer the previous team ID and 
					// version so that custom validation and locking can be performed.
					user.setOldTeamId(user.getTeamId());
					user.setTeamId(team.getId());
					user.setOldTeamVersion(user.getTeamVersion());
					user.setTeamVersion(team.getVersion());
					// Only users found in the session list are collected.
					updatedTeamUsers.add(user);
				}

			}
			
			// The team's member list now holds only session user instances. A submitted user whose
			// ID has no match in the session list is left out, so it reaches saveTeam as not being
			// a member. When the submitted list is null or empty, this block is skipped and the
			// list goes to the service unchanged.
			team.setUsers(updatedTeamUsers);
		}

		// This redirects back to modifyTeam, which requires the id. Unlike the other saves, a lock
		// failure here also redirects, so the view receives only the messages and not the edited
		// team.
		final ModelAndView mav = new ModelAndView("redirect:/modifyTeam.action");
		mav.addObject("id", team.getId());
		
		try
		{
			// Save data to database.
			_groupService.saveTeam(team);
			
			// The key is formatted with the saved team name.
			mav.addObject("confirmationMessage", "fcm.groups.action.saveTeam.success.fmt.txt");			
			mav.addObject("confirmationMsgParams", team.getName());			
			
			audit.warn("Saved team {id:{}, version:{}, name:{}}.", team.getId(),
					team.getVersion(), team.getName());	
		}
		catch (ServiceException se)
		{
			// Team did not get saved - report the service error to the user.
			audit.error("Failed to save team {id:{}, name:{}}.", team.getId(),
					team.getName());	
			
			mav.addObject("confirmationMessage", "fcm.groups.action.saveTeam.notSaved.fmt.txt");			
			mav.addObject("confirmationMsgParams", team.getName());			
			mav.addObject("errorMessage", se.getLocalizedMessage(req.getLocale()));
		}
		catch (OptimisticLockException ole) 
		{
			// Handle situation where the team is being updated by another user.
			audit.error("Failed to save team {id:{}, name:{}}.", team.getId(),
					team.getName());	
			
			mav.addObject("confirmationMessage", "fcm.groups.action.saveTeam.notSaved.fmt.txt");			
			mav.addObject("confirmationMsgParams", team.getName());			
			// The lock failure uses the same notSaved key as a service error, with no lockingError
			// flag.
			mav.addObject("errorMessage", ole.getLocalizedMessage(req.getLocale()));
		}
		
		return mav;
	} 
	
	
	
}   // end of public class GroupActions
