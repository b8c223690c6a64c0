package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemSelection;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesBeanConfig;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasEditorServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.web.form.RuleDetailForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;
import org.owasp.esapi.ESAPI;

/**
 * The Struts Action which controls the rules mangement page.
 */
public class RulesAction extends DispatchAction {

	/** The Rule Repository service. */
	private RuleRepositoryService _ruleReposService;

	/** The Rules service. */
	private RulesService _rulesService;

	/** The Rule Workflow service. */
	private RuleWorkflowService _ruleWorkflowService;

	/** The Queue service. */
	private QueueService _queueService;
	
	/** The User Admin service */
	private UserAdminService _userAdminService;

	/** The Authorization Manager */
	private AuthorizationManager _authorizationManager;

    /** The multi Org. */
    private MultiOrgService _multiOrgService;
    
    /** The configuration service. */
    private ConfigurationService _configurationService;

	/** Constant rules_view_all represents show all users view */
	private static final String RULES_VIEW_ALL = "all";

	/** Constant rules_view_prop represents view property */
	private static final String RULES_VIEW_PROP = "rules_view";

	/** Constant definition for carriage return... Should be \r\n, not \n */
	private static final String CRLF = "\r\n";

	/** The log. */
	protected final Log log = LogFactory.getLog(getClass().getName());

	@SuppressWarnings("unused")
	private static final String AVAILABLE_USER_NODES = "availableUserNodes";

	private static final String COMMON_TENANT_NODES = "commonTenantNodes";

	/** Constructor */
	public RulesAction() {
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		_ruleReposService = (RuleRepositoryService) appRegistry
				.getBean("ruleRepositoryService");
		_rulesService = (RulesService) appRegistry.getBean("rulesService");
		_ruleWorkflowService = (RuleWorkflowService) appRegistry
				.getBean("ruleWorkflowService");
		_queueService = (QueueService) appRegistry.getBean("queueService");
		_userAdminService = (UserAdminService) appRegistry.getBean("userAdminService");
		_authorizationManager = (AuthorizationManager)
				appRegistry.getBean("authorizationManager");
        _multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
		_configurationService = (ConfigurationService) appRegistry.getBean("configurationService");
	}

	/**
	 * A list of folders that represent states of the rules life-cycle to which
	 * the user can navigate.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to display Rule folder screen
	 * @throws ApplicationException
	 */
	public ActionForward listRuleFolders(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.listRuleFolders");

		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
		// Add dateFormat and similar info to the HTTP session for use on JSPs that have displays with dates.
		if ( req.getSession().getAttribute("dateFormat") == null ) {
			String dateFormat = _rulesService.getProperty("webapp.date.format");
			if (StringUtil.isEmptyIgnoreSpace(dateFormat)) { dateFormat="MM/dd/yyyy"; }
			req.getSession().setAttribute("dateFormat", dateFormat);
			String timeFormat = _rulesService.getProperty("webapp.time.format");
			if (StringUtil.isEmptyIgnoreSpace(timeFormat)) { timeFormat="H:mm:ss"; }
			req.getSession().setAttribute("timeFormat", timeFormat);
			String dateTimeFormat = _rulesService.getProperty("webapp.date.time.format");
			if (StringUtil.isEmptyIgnoreSpace(dateTimeFormat)) { dateTimeFormat=dateFormat + " " + timeFormat; }
			req.getSession().setAttribute("dateTimeFormat", dateTimeFormat);
		}

		// The logged-in user is the only rule writer listed
		List ruleWriters = new ArrayList();
		HttpSession session = req.getSession();
		AuthorizedPrincipal principal = (AuthorizedPrincipal) session.getAttribute("PRINCIPAL");
		if (principal != null)
		{
			User ruleWriter = _userAdminService.getUser(principal.getUsername());
			ruleWriters.add(ruleWriter);
		}
		req.setAttribute("ruleWriters", ruleWriters);

		// Add the per-user counts of rules in Coding to the request object
		Map ruleCount = _rulesService.getRuleCountsByUserForBU(new Workflow[] {Workflow.CODING}, businessUnit );
		req.setAttribute("ruleCount", ruleCount);

		// If rules_view_prop is empty go to the property file if still empty default to all
		String rulesView = (String)session.getAttribute(RULES_VIEW_PROP);
		if(StringUtil.isEmptyIgnoreSpace(rulesView)){
			rulesView = _rulesService.getProperty(RULES_VIEW_PROP);
		}
		rulesView = (StringUtil.isEmptyIgnoreSpace(rulesView))? RULES_VIEW_ALL: rulesView;
		session.setAttribute(RULES_VIEW_PROP, rulesView);

		// The parameters refresh, userId, and workflow are just passed through again.
		String refresh = req.getParameter("refresh");
		if(!StringUtil.isEmpty(refresh) && "true".equalsIgnoreCase(refresh)) {
			req.setAttribute("userId", req.getParameter("userId"));
			req.setAttribute("refresh",refresh );
			req.setAttribute("workflow",req.getParameter("workflow"));
		}
		String workflow = req.getParameter("workflow");
		req.setAttribute("workflow",(workflow==null? "Coding": workflow) );
		
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		
		boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits( );
		
		Map estimateCounts = _rulesService.getEstimateCountsByUser( listForeignBusinessUnits? null: businessUnit );
		req.setAttribute("estimateCount", estimateCounts);
		
		// Finally forward to the overview page
		ActionForward forward = mapping.findForward("overview");
		return forward;
	}

	/**
	 * A deployment package is one or more rules which need to be deployed. 
	 * Allows the selection of the various components.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward showDeployment(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.showDeployment");
		// Get the parameters to be passed to the page
		String deployId = req.getParameter("type");
		String deploymentDirectory = _rulesService
				.getProperty("deployment_location_webapp");

		// set up the lists which will go to the page
		List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
		List deactivatedRules = new ArrayList<RuleItemListEntry>();
		Map<String, AlertType> alertTypeInfo = new LinkedHashMap<String, AlertType>();

		Boolean deployTestingRules = Boolean
				.valueOf(_rulesService
						.getProperty("deploy_testing_rules_ind"));
		List<RuleItemListEntry> testingRules = null;

		if (deployTestingRules) {
			testingRules = new ArrayList<RuleItemListEntry>();
		}
		// Get all the relevant rules and sort them
		_ruleReposService.getRuleListEntriesInExecutionOrder(productionRules,
				testingRules, null, businessUnit.getBuId());
		// Get the deployment information for the business unit
		DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(
				businessUnit.getRootMultiOrgNodeKey(), businessUnit.getBuId());
		List<RuleItemListEntry> deactivated = deploymentPackage
				.getDeactivated();
		List<Integer> ruleIds = new ArrayList<Integer>();
		for (RuleItemListEntry item : deactivated) {
			ruleIds.add(item.getId());
		}
		deactivatedRules = _ruleReposService.getRuleListEntryForIds(ruleIds);
		_ruleReposService.setRuleDeployedDate(deactivatedRules);

		alertTypeInfo = _ruleReposService.getAllAlertTypeInfo();
		
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

		// Get all the relevant data onto the request for the JSP
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		req.setAttribute("deployRules", false);

		req.setAttribute("deployableProductionRules", productionRules);
		req.setAttribute("deployableTestingRules", testingRules);
		req.setAttribute("deactivatedRules", deactivatedRules);
		req.setAttribute("deployableTarget", deployId);
		req.setAttribute("deploymentDirectory", deploymentDirectory);
		req.setAttribute("deployTestingRules", deployTestingRules);
		req.setAttribute("alertTypeInfo", alertTypeInfo);

		req.setAttribute("showBU", false);

		req.setAttribute("showDescription", true);
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		ActionForward forward = mapping.findForward("detailCurrent");
		return forward;
	}

	/**
	 * List the header details of all the rules in a given category in a list and wire up who
	 * can edit any or all of them.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward listRules(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
	throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Enter listRules: " + StringUtils.toString(req.getParameterMap()));
		}
		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.listRules");

		// ruleFolder indicates the set of rules being searched
		String ruleFolder = req.getParameter("workflow");
		// Version history needs a baseRuleId; userId restricts the list to one user
		String baseRuleId = req.getParameter("baseRuleId");
		String username = req.getParameter("userId");
		// We must know the rule folder we are looking in
		if(StringUtil.isEmptyIgnoreSpace(ruleFolder))
		throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions") );

		List rules = null;
		Map<String, AlertType> alertTypeInfo = new LinkedHashMap<String, AlertType>();

		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();

		// Check if we are retrieving the version history
		if ("versions".equalsIgnoreCase(ruleFolder)) {
			if (StringUtil.isEmptyIgnoreSpace(baseRuleId))
			throw new ApplicationException(
					new ResourceEntry(
					"rules.appException.ruleActions.baseRuleIDMissing") );
			rules = _ruleReposService.getRuleHistory(new Integer(baseRuleId) );
		} 
		// Check if it is looking for estimation rules in Testing and Production
		else if (ruleFolder.toLowerCase().contains("estimat")) {
			rules = _ruleReposService.getItems(new Workflow[] {Workflow.TESTING, Workflow.PRODUCTION}, username, businessUnit.getBuId(), true, null);
			if (username != null)
				ruleFolder = "ESTIMATION_USER_" + username;
			else
				ruleFolder = "ESTIMATION_USER_allEstimations";
			
			List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
			alertTypeInfo = _rulesService.getAlertTypeInfo(userAlertTypeIds);
			
			// If there are production rules in the list then send the indicator why the alert redistribution button can be enabled 
			boolean gotProd = false;
			for ( RuleItemListEntry ruleItem : (List<RuleItemListEntry>) rules) {
				if ( "Production".equals( ruleItem.getWorkflowState() ) ) {
					gotProd = true;
				}
			}

			req.setAttribute("isEligibleForRedistribution", gotProd && _rulesService.hasPrivilege("RDISTALERT") );

			req.setAttribute("estimationMaxThreadCount",
					_rulesService.getProperty("estimation_max_thread_count", "1"));
			req.setAttribute("estimationDefaultThreadCount",
					_rulesService.getProperty("estimation_default_thread_count", "1"));
			req.setAttribute("randDigMap",
					_rulesService.getRandomDigitMap());
			req.setAttribute("defaultRandDigName",
					_rulesService.getProperty("estimation_default_transaction_split_field_name", ""));
		} 
		// Retrieve the rules in the requested workflow folder
		else {
			Workflow workflow = Workflow.fromString(ruleFolder);
			rules = _ruleReposService.getItems( new Workflow[] {workflow} , username, businessUnit.getBuId(), false, null );
			alertTypeInfo = _ruleReposService.getAllAlertTypeInfo();
			
			if (workflow == Workflow.TESTING)
			{
				List ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
				req.setAttribute("ruleWriters", ruleWriters);
			}
		}

		List<MultiOrgNode> availableNodes = _multiOrgService
				.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
		if (log.isDebugEnabled())
			log.info("availableNodes=" + StringUtils.toString(availableNodes));
        req.setAttribute("tenantUserNodeCount", availableNodes.size());
        
        // Add to the request object the necessary parameters
		req.setAttribute("rules", rules);
		req.setAttribute("alertTypeInfo", alertTypeInfo);
		req.setAttribute("workflow", ruleFolder);
		req.setAttribute("searchFolder", ruleFolder);
		
		if ( req.getParameter("errorDetails") != null ) {
			req.setAttribute("errorDetails", req.getParameter("errorDetails").split(CRLF) );
		}
		
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		req.setAttribute("businessUnitId", businessUnit.getBuId());
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "errorDetails" });

		ActionForward forward = mapping.findForward("detail");
		return forward;
	}

	/**
	 * Forces the setting of the date range for the servlet context for use in rules
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward no value returned
	 * @throws ApplicationException
	 */
	public ActionForward setDateRange(ActionMapping mapping, ActionForm form, HttpServletRequest req,	HttpServletResponse res)
	throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Enter setDateRange: " + StringUtils.toString(req.getParameterMap()));
		}

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.listRules");

		// Add the earliest and latest dates into the servlet context
		_rulesService.noteTransactionDateRangeForSession( req.getSession() );

		if (log.isDebugEnabled()) {
			log.info("Exit  setDateRange: appEarlydate=" + req.getSession().getServletContext().getAttribute("transactionEarliestDate")
					+ " appLatedate=" + req.getSession().getServletContext().getAttribute("transactionLatestDate")
					+ " freshDate=" + req.getSession().getServletContext().getAttribute("transactionLatestDateFreshnessIndicator") );
		}
		return null;
	}

	/**
	 * Lists the rule writers of the given business unit, who can be chosen as recipients of an approval request
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward requestApproval(ActionMapping mapping, ActionForm form, HttpServletRequest req,	HttpServletResponse res)
	throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.requestApproval");

		// Get the BU to make sure that we only retrieve approver that are suitable
		String businessUnitId = req.getParameter( "businessUnitId" );
		// Retrieve all users with the privilege
		List ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
		List ruleWrit = new ArrayList();

		// Iterate through the list of users and select all those with the same BU
		for (int i=0; i<ruleWriters.size();i++) {
			User usr = (User) ruleWriters.get(i);
			List<Long> userBuIds = usr.getBusinessUnits();
			for (int j=0; j<userBuIds.size(); j++) {
				String uBuId = userBuIds.get(j).toString();
				if (uBuId.equalsIgnoreCase(businessUnitId)) {
					if (usr.getEmailAddress() != null) {
						usr.setEmailAddress( StringUtil.escape( usr.getEmailAddress(), "'\"\\\t\r\n\b" ) );
					}
					ruleWrit.add(usr);
				}
			}
		}

		req.setAttribute("ruleWriters", ruleWrit);

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		
		ActionForward forward = mapping.findForward("requestApproval");
		return forward;
	}

	/**
	 * A list of all the rule versions for a given rule.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward getRuleVersions(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.getRuleVersions");
		String baseRuleId = req.getParameter("baseRuleId");
		String name = req.getParameter("name");
		String type="";
		
		if ( StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing") );
		}
		List rules = _ruleReposService.getRuleHistory(new Integer(baseRuleId));
		if ( rules.size() > 0 ) {
			type = ((RuleItemListEntry)rules.get(0)).getRuleTypeName();
		}
		req.setAttribute("rules", rules);
		req.setAttribute("baseRuleId", baseRuleId);
		req.setAttribute("name",name );
		req.setAttribute("ruleType",type );
		req.setAttribute("workflow", "versions");
		
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		
		ActionForward forward = mapping.findForward("detail");
		return forward;
	}

	/**
	 * Searches rules either searching for all content or for only code specific search
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward searchRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.searchRules");

		// Get the search text and type to establish the parameters of the search
		String searchType = req.getParameter("searchType");
		String searchText = req.getParameter("searchText");

		// May search only within a rule folder
		String searchWorkflow = req.getParameter("searchFolder");

		if(StringUtil.isEmptyIgnoreSpace(searchType) || StringUtil.isEmptyIgnoreSpace(searchText)){
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.SearchParametersMissing") );
		}

		MatchConstraints constraints = new MatchConstraints();
		Workflow[] workflows = null;
		Workflow workflow = Workflow.fromString(searchWorkflow);
		if (workflow != null) {
			workflows = new Workflow[]{workflow};
		}
		constraints.setWorkflows(workflows);
		if (searchType.equalsIgnoreCase("allContents")) {
			constraints.setAllContents(true);
		} else if (searchType.equalsIgnoreCase("ruleCode")) {
			constraints.setCode(true);
		}

		List rules = _ruleReposService.getAllRulesMatching(searchText, constraints);

		req.setAttribute("rules", rules);
		req.setAttribute("searchText", searchText);
		req.setAttribute("searchType", searchType);
		req.setAttribute("searchFolder", searchWorkflow);
		req.setAttribute("workflow", "searchResults");

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		
		ActionForward forward = mapping.findForward("detail");
		return forward;
	}

	/**
	 * Creates a rule and shows the rule detail JSP to enter the details for the new rule.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward createRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createRule");
		return modifyRule(mapping, form, req, res);
	}

	/**
	 * Modifies a rule and shows the rule detail JSP with the information for a rule to be edited.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward modifyRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.modifyRule");
		return modifyRule(mapping, form, req, res, null, false);
	}

	/**
	 * Modifies a rule and shows the rule detail JSP in preparation for editing, or making any needed modifications. Called when
	 * an existing rule is to be updated, and also called by saveRule if
	 * processing is succesful.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @param id
	 * @param showRuleSaved
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	private ActionForward modifyRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res, String id, boolean showRuleSaved)
			throws ApplicationException {

		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();

		// Keep a list of the tenant multiorgs to which the user has access.
		List<MultiOrgNode> tenantUserNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_USER_FILTER);
		req.setAttribute("multiOrgNodes", tenantUserNodes);

		List possibles = new ArrayList();
		String usedVariableIds = "";
		String changedVariableIds = "";
		RuleItem rule = null;

		req.setAttribute("enableXAMS", getXAMSEnabledFlag());
		req.setAttribute("oseAlertInd", _configurationService.getSystemPropertyValueAsBoolean("ose_alert_ind"));
		

		String ruleId = (id != null ? id : req.getParameter("id"));
		
		// Check if we are modifying an existing rule
		if (!StringUtil.isEmptyIgnoreSpace(ruleId)) {

			rule = _ruleReposService.getRepositoryRule(new Integer(ruleId));
			
			if ( rule == null ) {
				req.setAttribute("confirmationMessage", "Save Error!");
				req.setAttribute("errorMessage", "The rule was not found and so could not be updated. It has likely been deleted from another window.");
				req.setAttribute("ruleNotFound", "true");
			}
			else {
				
				// Add the rule parameters to the request object
				req.setAttribute("rule", rule);
				
				usedVariableIds = StringUtils.join(rule.getUsedVariableIds(), " ");
				changedVariableIds = StringUtils.join(rule.getUpdatedVariableIds(), " ");

				// Get our list of possible rules
				possibles = getPossibles(rule);
				
				rule.setWeakDependencies( _rulesService.getWeakDependenciesForRule(rule) );
				
				req.setAttribute("ruleBusinessUnit", rule.getBusinessUnitItem());
			}
		} else {
			req.setAttribute("ruleBusinessUnit", businessUnit);
		}
		// Add the fixed arguments to the rule detail screen
		req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
		req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
		req.setAttribute("randDigMap", _rulesService.getRandomDigitMap());
		req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name", ""));

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		req.setAttribute("ignoreShiftSpaceInd", _configurationService.getSystemPropertyValue("ignore_shift_space_ind", "0"));

		req.setAttribute("Possibles", possibles);
		req.setAttribute("usedVariableIds", usedVariableIds);
		req.setAttribute("changedVariableIds", changedVariableIds);
		
		List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();

		Map<String, AlertType> alertTypes = _rulesService.getAlertTypeInfo(userAlertTypeIds);
		
		req.setAttribute("alertTypes", alertTypes);
		req.setAttribute("alertTypeCount", alertTypes.size());
		
		if (log.isDebugEnabled()) {
			log.info("Initial alertTypeInfo=" + StringUtils.toString(alertTypes, "\n"));
		}

		req.setAttribute("highlightAlertType", _rulesService.getHighlightAlertTypeCode());
		if (log.isDebugEnabled()) {
			log.info("HighlightAlertType: " + req.getAttribute("highlightAlertType"));
		}
		
		AlertType highlightAlertTypeInfo = alertTypes.get(_rulesService.getHighlightAlertTypeCode());
		if (highlightAlertTypeInfo != null)
		{
			String highlightEntityKey = highlightAlertTypeInfo.getMessageKey();
			req.setAttribute("highlightEntityKey", highlightEntityKey);
		}
		else
		{
			req.setAttribute("highlightEntityKey", "");
		}
		
		List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.BU_FILTER);
		// sort by status, then by case insensitive name

		Collections.sort(queues, new Comparator<Queue>(){
			public int compare(Queue first, Queue second) {
				String firstKey = first.getStatus() + " " + first.getName().toUpperCase();
				String secondKey = second.getStatus() + " " + second.getName().toUpperCase();
				return firstKey.compareTo(secondKey);
			}
		});
		req.setAttribute("queues", queues);

		req.setAttribute("orderTypes", RuleItemImpl.ORDER_TYPES);
		req.setAttribute("fieldValues", StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValues()));
		req.setAttribute("fieldValueTypes", StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValueTypes()));
		List<MultiOrgNode> nodesForUserVariables;
		if (rule != null && rule.getMultiOrgNode() != null)
			nodesForUserVariables = _rulesService.getUsableTenantNodes(rule.getMultiOrgNode());
		else
			nodesForUserVariables = _rulesService.getUsableTenantNodes(tenantUserNodes);
		req.setAttribute("userVariableSegments", _rulesService.getUserSegmentsForTenants(nodesForUserVariables));
		
		// Set up the items used by the rules editing screen, which have lists of various elements
		Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps( businessUnit , _rulesService.getUsableTenantNodes() );
		// Escape the value strings so they do not contain any single quotes that will screw up our JavaScript on 
		// the JSP where these maps are used.
		sasEditorSelectorMaps.put( "fieldLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript((Map)sasEditorSelectorMaps.get( "fieldLabelMap")));
		sasEditorSelectorMaps.put( "segLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript((Map)sasEditorSelectorMaps.get( "segLabelMap")));
		req.setAttribute( "sasEditorSelectorMaps", sasEditorSelectorMaps );
		if (log.isDebugEnabled()) {
			log.info("sasEditorSelectorMaps:\n"+StringUtils.join(sasEditorSelectorMaps, "\n"));
		}

		// With showRuleSaved false and confirmationMessage null show the rule for editing, otherwise the saved view
		ActionForward forward = !showRuleSaved && req.getParameter("confirmationMessage")==null?
				mapping.findForward("defineRule") : mapping.findForward("showRuleSaved");

		WebUtil.setParametersAsAttributes(req, new String[] { });

		if (log.isDebugEnabled()) {
			log.info("Final alertTypeInfo=" + StringUtils.toString(alertTypes, "\n"));
		}
		
		return forward;
	}

	/**
	 * Method which indicates whether the XAMS system is available.
	 * @return String which is populated if XAMS is available to the user else an empty String.
	 * @throws ServiceException
	 */
	private String getXAMSEnabledFlag() throws ServiceException 
	{
		return (_configurationService.getSystemPropertyValueAsBoolean("webapp.enableXAMS") ? "1" : "");
	}

	/**
	 * Exports one or more rules in standardized xml format.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward exportRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.exportRules");
		String ruleIdStr = req.getParameter("idList");
		String lockVersionStr = req.getParameter("lockVersionList");
		String workflow = req.getParameter("workflow");
		String userId = req.getParameter("userId");

		if(StringUtil.isEmptyIgnoreSpace(ruleIdStr)){
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing") );
		}

		Map ruleMap = tokenize(ruleIdStr, lockVersionStr);

		List ruleIds = new ArrayList(ruleMap.keySet());

		try {
			// getRuleItems returns rules regardless of who it is checked out for (as it should)
			List ruleItems = _ruleReposService.getRuleItems( ruleIds );
			String ruleData = _ruleReposService.exportRules(ruleItems,
					Workflow.fromString(workflow));
			// Send the exported rules as an XML attachment
			res.setContentType("text/xml;charset=UTF-8");
			res.setHeader("Content-disposition",
					"attachment;filename=output.xml");
			PrintWriter out = res.getWriter();
			out.write(ruleData);
			return null; // The response has already been written

		} catch (IOException e) {
			throw new ApplicationException(e);

		} catch (ServiceException e) {
			ActionRedirect redirect = new ActionRedirect(
					mapping.findForward("listRules"));
			redirect.addParameter("workflow", workflow);
			if(!StringUtil.isEmptyIgnoreSpace(userId))
				redirect.addParameter("userId", userId);
			redirect.addParameter("confirmationMessage", "Export rules failed");
			redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString( e.getMessage() ));
			redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall()); 

			return redirect;
		}
	}

	/**
	 * Displays a list of rules for the screen when printing one or more rules.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	public ActionForward printRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		if (log.isDebugEnabled()) {
			log.info("Entering printRules: "+StringUtils.toString(req.getParameterMap()));
		}
		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.printRules");

		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
		// Set up the items used by the rules editing screen, which have lists of various elements
		Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps( businessUnit , _rulesService.getUsableTenantNodes() );

		String ruleIdStr = req.getParameter("idList");
		String lockVersionStr = req.getParameter("lockVersionList");
		String workflow = req.getParameter("workflow");
		String userId = req.getParameter("userId");
		Map queueMap = new HashMap();
		Map dependentRulesMap = new HashMap();
		Map fieldNameMap = new HashMap();
		Map<String, AlertType> alertTypeMap = new HashMap<String, AlertType>();

		if(StringUtil.isEmptyIgnoreSpace(ruleIdStr)){
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing") );
		}

		// List of rule ids, converted to Hash in tokenize
		Map ruleMap = tokenize(ruleIdStr, lockVersionStr);

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		List ruleIds = new ArrayList(ruleMap.keySet());

		try {
			// Keep the rules in the order their ids were given in the request
			List ruleItems = getRulesInDisplayedOrder(_ruleReposService.getRuleItems(ruleIds), ruleIdStr, lockVersionStr);

			if (ruleItems != null) {
				// Get a list of all queues

				List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);

				if (log.isDebugEnabled())
				{
					for (Queue q : queues)
					{
						log.info("Queue " + q.getId() + " " + q.getStatus() + ": " + q.getName());
					}
				}

				Iterator ruleIter = ruleItems.iterator();
				// Go through each rule and put the queue information we found onto the rule
				while (ruleIter.hasNext()) {
					RuleItemImpl rule = (RuleItemImpl) ruleIter.next();
					if (rule != null) {
						if (log.isDebugEnabled())
							log.info("Rule: " + StringUtils.toString( rule + " " + rule.getQueueId() ));
						Integer ruleQueueId = rule.getQueueId();
						// Map the rule id to its queue
						if (ruleQueueId != null && queues != null) {
							Iterator queueIter = queues.iterator();
							while (queueIter.hasNext()) {
								Queue queue = (Queue) queueIter.next();
								if (queue.getId() == ruleQueueId.intValue()) {
									queueMap.put(rule.getId(),queue);
								}
							}
						}
						
						// Calculate the component preset label for display
						rule.setComponentPreSetLabel( _ruleReposService.getComponentPreSetLabel(rule) );
					}
				}
				if (workflow.equals("Coding") || workflow.equals("Testing") || workflow.equals("Production")) {
					try
					{
						List ruleItemsInCodeTestProd = new ArrayList();
						Iterator<RuleItem> it = ruleItems.iterator();
						while (it.hasNext()) 
						{
							RuleItem rItem = it.next();
							rItem.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rItem));
							String rState = rItem.getWorkflow().getState();
							if (rState.equals("Coding") || rState.equals("Testing") || rState.equals("Production"))
							{
								ruleItemsInCodeTestProd.add(rItem);
							}
						}
						List ruleFamily = _ruleReposService.getRulesInExportFamily( ruleItemsInCodeTestProd, Workflow.fromString(workflow) );
						if (ruleFamily != null) {
							Iterator familyIter = ruleFamily.iterator();
							while (familyIter.hasNext()) {
								RuleItemImpl depRule = (RuleItemImpl) familyIter.next();
								// If the dependent rule baseRuleId is not in our list then add it keyed by it's baseRuleId
								if ( dependentRulesMap.get(depRule.getBaseRuleId()) == null ) {
									dependentRulesMap.put(depRule.getBaseRuleId(), depRule);
								}
							}
						}
					}
					catch (Throwable th)
					{
						log.warn( "Ignoring exception while getting pre-req rule for printed rules: " + th.getMessage() );
						log.warn( "dependentRulesMap=" + dependentRulesMap );
						log.warn( StringUtils.getPartialStackTrace(th, 24) );
					}
				}

				// Construct the fieldNameMap from the field label map, keyed by the integer field id.
				Map fieldLabelMap = (Map)sasEditorSelectorMaps.get( "fieldLabelMap");

				for ( String idStr : (Set<String>)fieldLabelMap.keySet() ) {
					// Keep only the part of the label before the first colon
					fieldNameMap.put( new Integer( idStr ), ((String)fieldLabelMap.get(idStr)).split(":")[0] );
				}
				alertTypeMap = _ruleReposService.getAllAlertTypeInfo();
			}

			req.setAttribute("rules", ruleItems);
			req.setAttribute("ruleCount", (ruleItems == null ? 0 : ruleItems.size()));
			req.setAttribute("queueMap", queueMap);
			req.setAttribute("enableXAMS", getXAMSEnabledFlag());
			req.setAttribute("alertTypeMap", alertTypeMap); 
			req.setAttribute("depRulesMap", dependentRulesMap);
			req.setAttribute("fieldNameMap", fieldNameMap);

			if (log.isDebugEnabled()) {
				log.info("Exiting printRules: rules:\n"+ruleItems+"\nqueueMap="+queueMap+"\ndepRulesMap="+dependentRulesMap+"\nfieldNameMap="+fieldNameMap);
			}
			return mapping.findForward("printableRules");

		} catch (ServiceException e) {
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
			redirect.addParameter("workflow", workflow);
			if(!StringUtil.isEmptyIgnoreSpace(userId))
				redirect.addParameter("userId", userId);
			redirect.addParameter("confirmationMessage", "Print rules failed");
			redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString( e.getMessage() ));
			return redirect;
		}
	}

	/**
	 * Save a rule with approprate handling of checked-in versus working copy.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward saveRule(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		
		if (log.isDebugEnabled())
		{
			log.info("Entering saveRule: " + StringUtils.toString( req.getParameterMap() ));
		}
		
		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.saveRule");

		RuleDetailForm ruleForm = (RuleDetailForm) form;

		RuleItem rule = null;
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		req.setAttribute("enableXAMS", getXAMSEnabledFlag());
		req.setAttribute("oseAlertInd", _rulesService.getBooleanProperty("ose_alert_ind"));
		
		try {
			// Save the rule from the data values
			rule = saveRuleFromValues( ruleForm.getMultiOrgId(),
					ruleForm.getRuleTypeId(), ruleForm.getVersion(),
					ruleForm.getBaseRuleId(), ruleForm.getRuleId(),
					ruleForm.getLockVersion(), ruleForm.getName(),
					ruleForm.getDescription(), ruleForm.getCode(),
					ruleForm.getComponentIds(), ruleForm.getQueueId(),
					ruleForm.getAlertType(), ruleForm.getExecutionOrderType(),
					ruleForm.getExecutionOrderPriority(), ruleForm.getAlertReason(), 
					(String)req.getSession().getAttribute("username"), 
					_rulesService, _ruleReposService, _multiOrgService);

			ActionForward forward = modifyRule(mapping, form, req, res, rule.getId().toString(), true);
			req.setAttribute("confirmationMessage", "Save Complete");
			req.setAttribute("nextOp", ruleForm.getNextOp());
			return forward;
		} catch ( UnavailableRuleFiredSlotException sx ) {
			req.setAttribute("confirmationMessage", "Save Error!");
			String errorMessage = "The rule could not be saved. " + sx.getMessage();
			req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString( errorMessage ));
			req.setAttribute("rule", rule);
			log.error("Error saving rule: "+rule+" "+errorMessage);
			return mapping.findForward("showRuleSaved");
		} catch ( Throwable th ) {
			req.setAttribute("confirmationMessage", "Save Error!");
			String errorMessage = "An unexpected error occurred while saving this rule ("+th+"). " +
					" To recover, create a new rule and copy the details of this rule into it and save it. "  +
					"Then exit this Rule Detail window by clicking X in the upper right corner. "  +
					"Select this rule in the Rule List and click on Move to Trash " +
					"(though the rule name may be blank or otherwise corrupted, " +
					"you can recognize the rule causing the error" +
					" as the one with the most recent Last Updated Time for your user ID). " +
					"If this error persists, contact a system administrator.";
			req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString( errorMessage ));
			req.setAttribute("rule", rule);
			log.error("Error saving rule: "+rule);
			th.printStackTrace();
			return mapping.findForward("showRuleSaved");
		}
	}

	/**
	 * Save a rule given its attributes and return the actual rule saved, so
	 * that references of the components are updated (when a working copy is
	 * copied from a checked-out copy).
	 * 
	 * @param multiOrgIdStr
	 * @param _rulesService 
	 * @param _ruleReposService
	 * @param _multiOrgService
	 */
	public static RuleItem saveRuleFromValues(String multiOrgIdStr, String ruleTypeIdStr, String ruleVersionStr,
			String baseRuleIdStr, String ruleIdStr, String lockVerStr, String ruleName, String ruleDesc,
			String ruleCode, String compIds, String queueIdStr, String alertType,
			String execOrderTypeStr, String execOrderPrtyStr, String alertReason, 
			String userName, RulesService _rulesService, RuleRepositoryService _ruleReposService, MultiOrgService _multiOrgService) 
	throws ServiceException, OptimisticLockException {

		MultiOrgNode node = null;
		if (!StringUtil.isEmptyIgnoreSpace(multiOrgIdStr))
		{
			node = _multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));
			_multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));
		}

		Collection ruleTypes = _rulesService.getRuleTypes();
		RuleType ruleType = null;

		Iterator iter = ruleTypes.iterator();
		while (iter.hasNext()) {
			RuleType type = (RuleType) iter.next();
			if (type.getId().equals(new Integer(ruleTypeIdStr))) {
				ruleType = type;
				break;
			}
		}

		RuleItem rule;
		// If we didn't get a rule id, this is a new rule
		if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
			rule = _ruleReposService.addRule(ruleType);
		} else {
			// It must be an existing rule, so build a rule bean carrying its identity.
			rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(
					RuleItem.class);
			rule.setId(new Integer(ruleIdStr));
			((RuleItemImpl) rule).setBaseRuleId(new Integer(baseRuleIdStr));
			((RuleItemImpl) rule).setVersion(new Integer(ruleVersionStr));
			rule.setLockVersion(new Short(lockVerStr));
		}
		// Now set up the data in the rule from the web form, including the set of required components.
		rule.setName(ruleName);
		rule.setDescription(ruleDesc);
		rule.setCode(ruleCode);
		rule.setRuleType(ruleType);
		// Get ALL the component ids so that we can compute the required or suggested component ids
		String allCompIds = (compIds.trim() + ' ' +
				_ruleReposService.getRequisiteComponents(compIds)).trim();
		rule.setComponents(_ruleReposService.getComponents(allCompIds.trim().split(" ")));
		// Got to compute the transactions, since during add or merge that might come in null from the form.
		rule.setTransactions(_ruleReposService.getTransactionsForRule(rule));
		if (node != null) {
			rule.setMultiOrgNodeId(node.getId());
		}

		// Initial status, when creating it will be null.
		if (rule.getWorkflow() == null) {
			rule.setWorkflow(Workflow.CODING);
		}

		// If it's null, or not filled in, that works, too
		if (!StringUtil.isEmptyIgnoreSpace(queueIdStr)) {
			rule.setQueueId(new Integer(queueIdStr));
		} else {
			rule.setQueueId(null);
		}

		rule.setAlertTypeCode(alertType);

		Integer executionOrderType = new Integer(0);
		executionOrderType = new Integer(execOrderTypeStr);
		rule.setExecutionOrderPriority(RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		if ( executionOrderType.intValue() != RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE.intValue() &&
				execOrderPrtyStr != null ) {
			rule.setExecutionOrderPriority(new Integer( execOrderPrtyStr ));
		}

		rule.setExecutionOrderType(executionOrderType);

		RuleSyntaxChecker checker = new RuleSyntaxChecker( rule,  ("1".equals(_rulesService.getProperty("rule_code_80_columns_ind"))) );
		checker.check();
		rule.setRuleDependenciesFromIds( checker.getPreRequisiteIds() );
		((RuleItemImpl) rule).setActionExitRules(new Boolean(checker.hasExitRemainingRules()));
		((RuleItemImpl) rule).setTemplateTexts(checker.getTemplateTexts());
		
		String usedVariableIds = StringUtils.join( checker.getUsedVariableIds(), " ");
		String changedVariableIds = StringUtils.join( checker.getChangedVariableIds(), " ");
		rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);

		// Save the alert reason
		rule.setAlertReason(alertReason);
		
		// Remember who checked out the rule so we can check it when saving the node
		((RuleItemImpl) rule).setCheckoutUser(userName);
		
		// Finally store the rule, saves it within the rule repository.
		rule = (RuleItem) _ruleReposService.saveItem(rule);
		
		// And also remember our syntax checker, so we can finally do calculations to set "allFieldValueIds" that must 
		// run inside the session and not just via a detached entity bean.
		rule.setChecker( checker );
		
		return rule;
	}

	/**
	 * Deletes one or more rules from the rules repository.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param response
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward deleteRules(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {

		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.deleteRules");
		String ruleIdStr = req.getParameter("idList");
		// Keep track of each version
		String lockVersionStr = req.getParameter("lockVersionList");
		String workflow = req.getParameter("workflow");

		if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
			throw new ApplicationException(
					new ResourceEntry(
							"rules.appException.ruleActions.ruleIDListMissing"));
		}

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
		redirect.addParameter("workflow", workflow);

		redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
		
		// Get a map of rule id to the list entry carrying its lock version
		Map ruleMap = tokenize(ruleIdStr, lockVersionStr);

		// and get a list of just the rule ids
		List ruleIds = new ArrayList(ruleMap.keySet());

		List ruleItems = new ArrayList();

		try {
			Iterator iter = ruleIds.iterator();

			while (iter.hasNext()) {
				Integer ruleId = (Integer) iter.next();

				RuleItem rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(
						RuleItem.class);
				rule.setId(ruleId);
				rule.setWorkflow(Workflow.fromString(workflow));
				RuleItemListEntry ruleEntry = (RuleItemListEntry) ruleMap.get(ruleId);
				rule.setLockVersion(ruleEntry.getLockVersion());
				ruleItems.add(rule);
			}

			_ruleReposService.deleteRules(ruleItems);

			redirect.addParameter("confirmationMessage",
					"The selected rules were successfully deleted");

			return redirect;
		} catch (OptimisticLockException e) {
			setOptimisticLockFailureMessagesForMultiSelectList(redirect, e);
			return redirect;
		} catch (ServiceException e) {
			setOptimisticLockFailureMessagesForMultiSelectList(redirect, e);
			return redirect;
		}
	}

	/**
	 * Empties the trash bin and deletes those rules which previously have been marked for delete.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward emptyTrash(ActionMapping mapping, ActionForm form,	HttpServletRequest request,	HttpServletResponse response)
			throws ApplicationException {

		CSRFProtectionAspect.aspectOf().adviseActionMethod(request);

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.emptyTrash");
		ActionRedirect redirect = new ActionRedirect( mapping.findForward("listRules"));
		try {
			List ruleEntries = _ruleReposService.getItems(
					new Workflow[] { Workflow.TRASH },
					_authorizationManager.getWorkingBusinessUnitItem().getBuId());

			List rules = new ArrayList();
			Iterator iter = ruleEntries.iterator();
			while (iter.hasNext()) {
				RuleItemListEntry ruleEntry = (RuleItemListEntry) iter.next();

				RuleItem rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(
						RuleItem.class);

				rule.setId(ruleEntry.getId());
				rule.setLockVersion(ruleEntry.getLockVersion());
				rule.setWorkflow(Workflow.fromString(ruleEntry.getWorkflowState()));
				rules.add(rule);
			}

			_ruleReposService.deleteRules(rules);
		} catch (OptimisticLockException e) {
			// A concurrent change to one of the rules is ignored
		}
		redirect.addParameter("workflow", "Trash");
		redirect.addParameter("confirmationMessage",
				"Rules in Trash were successfully deleted");
		redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
		return redirect;
	}

	/**
	 * Action to process the requested change of workflow state for rule items
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param response
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward processStateTransition(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse response)
			throws ApplicationException {

		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.processStateTransition");
		String ruleIdStr = req.getParameter("idList");

		// Keep track of each version
		String lockVersionStr = req.getParameter("lockVersionList");

		// The current workflow the rule is in
		String workflow = req.getParameter("workflow");

		String destWorkflowStr = req.getParameter("destWorkflow");
		String emailStr = req.getParameter("emailList");
		String userNotes = req.getParameter("userNotes");
		String fromEmail = req.getParameter("fromEmailAddress");
		String userId = req.getParameter("userId");

		if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
			throw new ApplicationException(
					new ResourceEntry(
							"rules.appException.ruleActions.ruleIDListMissing"));
		}

		Workflow srcWorkflow = Workflow.fromString(workflow);
		if(srcWorkflow == null){
			throw new ApplicationException(ESAPI.encoder().encodeForHTML(new ResourceEntry(
			"rules.appException.ruleActions.UnrecognizedWorkflow").getValue() + workflow) );
		}

		Workflow destWorkflow = Workflow.fromString(destWorkflowStr);
		if (destWorkflow == null) {
			throw new ApplicationException(
            ESAPI.encoder().encodeForHTML(new ResourceEntry(
			"rules.appException.ruleActions.UnrecognizedWorkflow").getValue() + destWorkflowStr ));
		}
		Map ruleMap = null;
		
		try {
			ruleMap = tokenize(ruleIdStr,lockVersionStr);
		}
		catch (Exception e){
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing") );
			
		}

		List ruleIds = new ArrayList(ruleMap.keySet());
		// Get the rule items back from the ids
		List ruleItems = _ruleReposService.getRuleItems(ruleIds);
		if(ruleItems.isEmpty()) {
			throw new ApplicationException(
					new ResourceEntry(
							"rules.appException.ruleActions.ruleIDMissing"));
		}

		Iterator iter = ruleItems.iterator();
		// Check versions as reported by the user and as found in the repository
		while(iter.hasNext()){
			RuleItem rule = (RuleItem) iter.next();
			RuleItemListEntry inputRule = (RuleItemListEntry) ruleMap.get(rule.getId());
			if(inputRule!=null && inputRule.getLockVersion().shortValue() != rule.getLockVersion().shortValue()){
				String[] args = {rule.getBaseRuleId().toString(), Integer.toString(rule.getVersion())};
				throw new OptimisticLockException(new ResourceEntry("rules.OptimisticLockException.ruleAction", args).getValue() );
			}
		}

		List emailList = new ArrayList();
		if(!StringUtil.isEmptyIgnoreSpace(emailStr)){
			StringTokenizer strtok = new StringTokenizer(emailStr, ",");
			while (strtok.hasMoreTokens()) {
				String email = strtok.nextToken();
				emailList.add(email);
			}
		}

		ActionRedirect redirect = new ActionRedirect( mapping.findForward("listRules"));
		redirect.addParameter("workflow", workflow);
		redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
		if(!StringUtil.isEmptyIgnoreSpace(userId))
			redirect.addParameter("userId",userId);
		try {
			
			// Put the lock version submitted by the user on each rule item
			iter = ruleItems.iterator();
			while (iter.hasNext()) {
				RuleItem rule = (RuleItem) iter.next();
				RuleItemListEntry ruleListEntry = (RuleItemListEntry) ruleMap.get(rule.getId());
				rule.setLockVersion(ruleListEntry.getLockVersion());
			}

			// A place holder to log any response info from RuleWorkflowService
			WorkflowChangeResponse workflowResponse = null;
			// Get the change request so that we can add data to it before we process it
			WorkflowChangeRequest changeRequest = _ruleWorkflowService.getChangeRequest(srcWorkflow, destWorkflow);
			// Add the rules that are to be changed to the change request
			changeRequest.addRules(ruleItems);
			// Set the user data onto that request
			changeRequest.setFromEmailAddress(fromEmail);
			changeRequest.setToEmailAddress(emailList);
			changeRequest.setUserNote(userNotes);
			// Process the change directly unless it is a same-folder request in Testing or Production
			if( ! (( destWorkflow.equals( Workflow.TESTING ) || destWorkflow.equals( Workflow.PRODUCTION ) ) &&
					srcWorkflow.equals(destWorkflow)) ){
				workflowResponse = _ruleWorkflowService.processRequest(changeRequest, true);
			} 
			else{
				// Requesting approval for promotion
				changeRequest.setSystemNote("To view the rules visit the SAS Fraud Management application");
				workflowResponse = _ruleWorkflowService.requestApproval(changeRequest, srcWorkflow);
			}
			
			if (log.isDebugEnabled())
				log.debug( "Response from rule transition request: " + workflowResponse );
		} catch (RuleSyntaxException e) {

			RuleItem ruleItem = e.getRule();
			setSyntaxErrorFailureMessagesForListView(redirect, ruleItem
					.getName(), ruleItem.getVersion() + "", e);

			return redirect;
			
		} catch (OptimisticLockException e) {
			setOptimisticLockFailureMessagesForMultiSelectList(redirect, e);
			return redirect;
		} catch (ServiceException e) {
			setWorkflowChangeFailureMessages(redirect, e);
			return redirect;
		}
		
		if (srcWorkflow.equals(destWorkflow)
				&& destWorkflow.equals( Workflow.TESTING )) {
			String[] args = {"Production"};
			redirect
					.addParameter(
							"confirmationMessage",
							ResourceBundleUtil
									.getString(
											"rules.ruleAction.processStateTransition.successfulRequest",
											args));
		} 
		else if (srcWorkflow.equals(destWorkflow)
				&& destWorkflow.equals( Workflow.PRODUCTION )) {
			String[] args = {"Testing"};
			redirect
					.addParameter(
							"confirmationMessage",
							ResourceBundleUtil
									.getString(
											"rules.ruleAction.processStateTransition.successfulRequest",
											args));
		}  
		else {
			String[] args = {destWorkflow.getState()};
			redirect
					.addParameter(
							"confirmationMessage",
							ResourceBundleUtil
									.getString(
											"rules.ruleAction.processStateTransition.successfulTransition",
											args));
		}

		return redirect;
	}

	/**
	 * Creates a new version of an existing rule
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param response
	 * @return ActionForward Action forward to match to the JSP
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward createVersion(ActionMapping mapping, ActionForm form,	HttpServletRequest req,	HttpServletResponse response)
			throws ApplicationException {

		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createVersion");
		String ruleId = req.getParameter("id");
		String baseRuleId = req.getParameter("baseRuleId");
		String ruleName = req.getParameter("name");
		String version = req.getParameter("version");
		String lockVersion = req.getParameter("lockVersion");
		String workflow = req.getParameter("workflow");

		if (StringUtil.isEmptyIgnoreSpace(ruleId)) {
			throw new ApplicationException(
			new ResourceEntry("rules.appException.ruleActions.ruleIDMissing") );
		}

		RuleItem rule = null;

		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward("listRules"));
		redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
		redirect.addParameter("workflow", workflow);
		redirect.addParameter("baseRuleId", baseRuleId);

		RuleItem newVersion = null;

		try {
			rule = _ruleReposService.getRepositoryRule(new Integer(ruleId));
			
			if ((rule == null) 
					|| (rule.getLockVersion().shortValue() != (new Short(
							lockVersion).shortValue()))) {
				// Indicate the error condition and return to the list
				setOptimisticLockFailureMessagesForListView(redirect, ruleId,
						ruleName, version);
				return redirect;
			}

			WorkflowChangeResponse workflowResponse = _ruleWorkflowService.createVersion( rule );

			newVersion = (RuleItem) workflowResponse.getRules().get(0);
		} catch (OptimisticLockException e) {
			setOptimisticLockFailureMessagesForListView(redirect, ruleId,
					ruleName, version);
			return redirect;
		} catch (ServiceException e) {
			setWorkflowChangeFailureMessages(redirect, ruleId, ruleName,
					version, e.getMessage() );
			return redirect;
		}

		redirect.addParameter("confirmationMessage", "A new version of the rule '"
				+ rule.getName() + "'" + " was successfully created in "
				+ newVersion.getWorkflow().getState());

		return redirect;
	}

	private void setWorkflowChangeFailureMessages(ActionRedirect redirect, String id,
			String name, String version, String message) {

		redirect.addParameter("confirmationMessage", "The requested operation could not be completed");
		redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString( message ));

	}

	private void setWorkflowChangeFailureMessages(ActionRedirect redirect, Throwable e) {
		redirect.addParameter("confirmationMessage", "The requested operation could not be completed");
		redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString( e.getMessage() ));
	}

	private void setOptimisticLockFailureMessagesForListView(ActionRedirect redirect,
			String id, String name, String version) {

		redirect.addParameter("confirmationMessage", "The rule '"
				+ name + "'"
				+ " version "
				+ version
				+ " was not updated:");

		redirect
		.addParameter("errorMessage",
		"This rule has been deleted or modified by another user. An updated listing of the rules is shown below.");

	}

	private void setOptimisticLockFailureMessagesForMultiSelectList(ActionRedirect redirect,
			Throwable e) {

		redirect.addParameter("confirmationMessage",
		"The requested operation could not be completed");

		// In a multiple select situation we cannot easily tell the user which
		// rule or rules failed due to concurrency, so be safe and show them all
		// again.
		redirect.addParameter("errorMessage",
				StringUtils.getJavascriptSafeString( e.getMessage()+
		" An updated listing of the rules is shown below."));

	}

	private void setSyntaxErrorFailureMessagesForListView(ActionRedirect redirect,
			String name, String version, RuleSyntaxException e) {

		String errorMsg = e.getMessage();

		redirect.addParameter("confirmationMessage", "The rule '"
				+ name + "'" + " version "
				+ version + " was not updated:");
		// send a less verbose error message to the client
		redirect
				.addParameter(
						"errorMessage",
						StringUtils
								.getJavascriptSafeString( "The definition of this rule contains errors.  " +
										"Do a syntax Check on the rule from the rule detail view to see complete error information. "
								+ errorMsg));
		
		// Strip out JavaScript characters and limit ("truncate") the length
		String errorDetails = StringUtils.getJavascriptSafeString( e.getErrorMessages() );
		if ( errorDetails.length() > 512 ) {
			errorDetails = errorDetails.substring(0, 511) + "...";
		}
		redirect.addParameter("errorDetails", errorDetails );

	}
	
	/**
	 * Tokenize a list of comma-delimited rule ids along with their corresponding
	 * lock versions, and return the rules as generic rule list entries, each
	 * consisting of a rule id and its corresponding lock version, to facilitate
	 * matching up a rule with its lock version.
	 * 
	 * @param ruleIdStr
	 * @param lockVersionStr
	 * @return a HashMap keyed by rule id, with the list entry holding the lock
	 *         version as value. The calling program can get a list of the rule
	 *         ids by using the .keySet().
	 */

	private Map tokenize(String ruleIdStr, String lockVersionStr) {

		Map ruleMap = new HashMap();
		StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
		StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");

		while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
				Integer ruleId = new Integer(ruleIdtok.nextToken());

				Short lockVersion = new Short(lockVersiontok.nextToken());

				RuleItemListEntry ruleEntry = new RuleItemListEntryImpl();
				ruleEntry.setId(ruleId);
				ruleEntry.setLockVersion(lockVersion);

				ruleMap.put(ruleId, ruleEntry);
		}

		return ruleMap;
	}

	/**
	 * Get a list of rule details sorted by the order of the IDs included in the ruleIdStr parameter.
	 * 
	 * @param ruleList
	 * @param ruleIdStr
	 * @param lockVersionStr
	 * @return ArrayList of the rule details in the same order as ruleIdStr
	 */
	private List getRulesInDisplayedOrder(List ruleList, String ruleIdStr, String lockVersionStr) {
		List orderedRuleList = new ArrayList();
		Set gotSoFar = new HashSet();
		StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
		StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
		while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
			Integer ruleId = new Integer(ruleIdtok.nextToken());
			Short lockVersion = new Short(lockVersiontok.nextToken());
			// fetch the matching rule from the unordered list and add it to the ordered list.
			// Put in check to prevent duplicate rules being put on the list.
			Iterator it = ruleList.iterator();
			while(it.hasNext()) {
				RuleItemImpl rule = (RuleItemImpl)it.next();
				if ( rule.getId().equals(ruleId)
						&& rule.getLockVersion().equals(lockVersion) && !gotSoFar.contains(ruleId + "." + lockVersion) ) {
					orderedRuleList.add(rule);
					gotSoFar.add(ruleId + "." + lockVersion);
					break;
				}
			}
		}
		return orderedRuleList;
	}

	/**
	 * Copies every request parameter whose name is not in ignoreParameterNames
	 * onto the request as an attribute of the same name.
	 * 
	 * @param req
	 * @param ignoreParameterNames names of parameters to skip
	 */
	public static void setParametersAsAttributes(HttpServletRequest req,
			String[] ignoreParameterNames) {
		List skipNamesList = ListUtil.asList(ignoreParameterNames);
		ListUtil.sort(skipNamesList);

		Enumeration params = req.getParameterNames();
		while (params.hasMoreElements()) {
			String name = (String) params.nextElement();
			if (ListUtil.binarySearch(skipNamesList, name) < 0) {
				req.setAttribute(name, req.getParameter(name));
			}
		}
	}

	/**
	 * Calls WebUtil.setParametersAsAttributes with no parameter names to skip.
	 * 
	 * @param req
	 */
	public static void setParametersAsAttributes(HttpServletRequest req) {
		WebUtil.setParametersAsAttributes(req, null);
	}

	/**
	 * Return the size of the session in bytes.
	 * 
	 * @param session
	 * @return Session size in bytes.
	 */
	public static int getSessionSize(HttpSession session) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		if (session == null) {
			return 0;
		}
		// Make an output strem to actually make the writes go
		ObjectOutputStream oa;
		try {
			oa = new ObjectOutputStream(ba);
			Enumeration en = session.getAttributeNames();
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				oa.writeObject(name);
				Object val = session.getAttribute(name);
				oa.writeObject(val);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ba.size();
	}

	private List getPossibles(RuleItem rule) throws ServiceException {

		List closelyRelated = new ArrayList();
		List directlyRelated = new ArrayList();
		List unRelated = new ArrayList();
		List unResolved = new ArrayList();

		List possibles = new ArrayList();
		_ruleReposService.getPossibleRulePriors(rule, directlyRelated,
				closelyRelated, unRelated, unResolved);

		// Unrelateds go first - they are ones they may like to pick between
		Iterator possibleIter = unRelated.iterator();
		while (possibleIter.hasNext()) {

			RuleItemSelection ruleItemSelection = (RuleItemSelection) possibleIter
					.next();

			ExecutionEntryBean one = new ExecutionEntryBean();

			one.setId(((RuleItemSelection) ruleItemSelection).getId()
					.toString());
			one.setBaseRuleId(((RuleItemSelection) ruleItemSelection).getBaseRuleId()
					.toString());
			one.setName(((RuleItemSelection) ruleItemSelection).getName());
			one.setRuleTypeName(((RuleItemSelection) ruleItemSelection)
					.getRuleTypeName());
			one.setRuleTypeExecutionOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleTypeExecutionOrder());
			one.setWorkFlowState(((RuleItemSelection) ruleItemSelection)
					.getWorkflowState());
			one.setRuleWorkflowOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleWorkflowOrder());
			one.setPriority(0);
			if (log.isDebugEnabled())
				log.info("Unrelated: " + one.getBaseRuleId() + ' '
						+ ((RuleItemSelection) ruleItemSelection).getId().toString());
			possibles.add(one);
		}

		// Directly Relateds go second, since they are our best guess.
		Iterator relatedIter = directlyRelated.iterator();
		while (relatedIter.hasNext()) {
			RuleItemSelection ruleItemSelection = (RuleItemSelection) relatedIter.next();

			ExecutionEntryBean one = new ExecutionEntryBean();

			one.setId(((RuleItemSelection) ruleItemSelection).getId().toString());
			one.setBaseRuleId(((RuleItemSelection) ruleItemSelection).getBaseRuleId()
					.toString());
			one.setName(((RuleItemSelection) ruleItemSelection).getName());
			one.setRuleTypeName(((RuleItemSelection) ruleItemSelection).getRuleTypeName());
			one.setRuleTypeExecutionOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleTypeExecutionOrder());
			one.setWorkFlowState(((RuleItemSelection) ruleItemSelection).getWorkflowState());
			one.setRuleWorkflowOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleWorkflowOrder());
			one.setPriority(1);
			if (log.isDebugEnabled())
				log.info("DirectlyRelated: " + one.getBaseRuleId() + ' '
						+ ((RuleItemSelection) ruleItemSelection).getId().toString());
			possibles.add(one);
		}

		// Closely Relateds go third, since they are less likely to be wanted
		relatedIter = closelyRelated.iterator();
		while (relatedIter.hasNext()) {
			RuleItemSelection ruleItemSelection = (RuleItemSelection) relatedIter.next();

			ExecutionEntryBean one = new ExecutionEntryBean();

			one.setId(((RuleItemSelection) ruleItemSelection).getId().toString());
			one.setBaseRuleId(((RuleItemSelection) ruleItemSelection).getBaseRuleId()
					.toString());
			one.setName(((RuleItemSelection) ruleItemSelection).getName());
			one.setRuleTypeName(((RuleItemSelection) ruleItemSelection).getRuleTypeName());
			one.setRuleTypeExecutionOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleTypeExecutionOrder());
			one.setWorkFlowState(((RuleItemSelection) ruleItemSelection).getWorkflowState());
			one.setRuleWorkflowOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleWorkflowOrder());
			one.setPriority(0);
			if (log.isDebugEnabled())
				log.info("CloselyRelated: " + one.getBaseRuleId() + ' '
						+ ((RuleItemSelection) ruleItemSelection).getId().toString());
			possibles.add(one);
		}

		// And finally, unResolveds, no one cares, but we want to show them!
		Iterator it = unResolved.iterator();
		while (it.hasNext()) {
			RuleItemSelection ruleItemSelection = (RuleItemSelection) it.next();

			ExecutionEntryBean one = new ExecutionEntryBean();

			one.setId(((RuleItemSelection) ruleItemSelection).getId().toString());
			one.setBaseRuleId(((RuleItemSelection) ruleItemSelection).getBaseRuleId()
					.toString());
			one.setName(((RuleItemSelection) ruleItemSelection).getName());
			one.setRuleTypeName(((RuleItemSelection) ruleItemSelection).getRuleTypeName());
			one.setRuleTypeExecutionOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleTypeExecutionOrder());
			one.setWorkFlowState(((RuleItemSelection) ruleItemSelection).getWorkflowState());
			one.setRuleWorkflowOrder(((RuleItemSelection) ruleItemSelection)
					.getRuleWorkflowOrder());
			one.setResolved(false);
			one.setPriority(1);
			if (log.isDebugEnabled())
				log.info("UnResolved: " + one.getBaseRuleId() + ' '
						+ ((RuleItemSelection) ruleItemSelection).getId().toString());
			possibles.add(one);
		}

		int maxLength = -1;

		Iterator lengthIter = possibles.iterator();
		while (lengthIter.hasNext()) {
			int len = ((ExecutionEntryBean) lengthIter.next()).getBaseRuleId()
					.length();
			if (maxLength < len) {
				maxLength = len;
			}
		}
		// Left-pad each base rule id with zeros to the longest length
		Iterator zeroPadIter = possibles.iterator();
		while (zeroPadIter.hasNext()) {
			ExecutionEntryBean one = (ExecutionEntryBean) zeroPadIter.next();
			String baseRuleId = one.getBaseRuleId();
			one.setBaseRuleIdZeroPad("00000".substring(0,
					(maxLength - baseRuleId.length()))
					+ baseRuleId);
		}

		return possibles;
	}

	/**
	 * Parses an Integer, returning -1 if the string cannot be parsed.
	 * 
	 * @param intStr
	 * @return an Integer or a -1 Integer
	 */
	private static Integer getSafeInteger(String intStr) {
		Integer safeInt = null;
		try {
			safeInt = new Integer(intStr);
		} catch (Throwable th) {
			safeInt = new Integer(-1);
		}
		return safeInt;
	}

	@SuppressWarnings("unused")
	private List<MultiOrgNode> UNUSED_getAvailableMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)
	throws ServiceException, ApplicationException
	{
		String buRootKey = businessUnit.getRootMultiOrgNodeKey().trim();
		List<MultiOrgNode> userNodes = _multiOrgService
				.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
		
		List<MultiOrgNode> availableUserNodes = new ArrayList<MultiOrgNode>();
		for (MultiOrgNode userNode : userNodes) {
			if (userNode.getKey().startsWith(buRootKey)) {
				availableUserNodes.add(userNode);
			}
		}
		
		if (log.isDebugEnabled())
		{
			log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey()
					+ "\nuserNodes: " + userNodes);
		}
		
		return availableUserNodes;
	}

	@SuppressWarnings("unused")
	private List<MultiOrgNode> SAVE_getCommonTenantMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)
	throws ServiceException, ApplicationException {

		List<MultiOrgNode> buTenantNodes = _rulesService.getUsableTenantNodes();
		List<MultiOrgNode> userNodes = _multiOrgService
				.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
		List<MultiOrgNode> userTenantNodes = _rulesService
				.getUsableTenantNodes(userNodes);
		List<MultiOrgNode> commonTenantNodes = new ArrayList<MultiOrgNode>();

		for (MultiOrgNode buTenantNode : buTenantNodes) {
			for (MultiOrgNode userTenantNode : userTenantNodes) {
				if (userTenantNode.getKey().trim().equals(
						buTenantNode.getKey().trim())) {
					commonTenantNodes.add(buTenantNode);
				}
			}
		}

		if (!tolerateNothingInCommon && commonTenantNodes.size() == 0) {
			String msg = "The current business unit '"
					+ businessUnit.getBuName()
					+ "' can create and modify rules for tenant multiorgs "
					+ buTenantNodes + " but user '" + _authorizationManager.getUsername()
					+ "' is authorized only for multiorgs " + userNodes
					+ " in tenant multiorgs " + userTenantNodes;
			throw new ApplicationException(msg.toString());
		}

		if (log.isDebugEnabled())
		{
			log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey()
					+ "\nbuTenantNodes: " + buTenantNodes
					+ "\nuserNodes: " + userNodes
					+ "\nuserTenantNodes: " + userTenantNodes);
		}
		
		return commonTenantNodes;
	}
}
