/*
 * Serves the rule pages of the web app: the folder overview, rule lists by workflow, version
 * history, search, the rule editor, print and export, deployment detail, and the transaction and
 * user-variable history views. Struts picks one public method per request; most check the UPDTRULE
 * privilege, read request parameters, call the repository, rules, workflow, queue and multi-org
 * services, and either place results in request attributes and forward to a named mapping, or
 * redirect to the "listRules" forward with confirmationMessage and errorMessage parameters. The
 * methods that change data carry @CSRFProtect and call the CSRF aspect before doing anything else.
 * Shared helpers pair comma-separated rule ids with lock versions, build failure messages on
 * redirects, and decode stored variable data. The instance fields hold only the service references
 * the constructor looks up, so per-request state lives in request and session attributes.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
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
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesBeanConfig;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasEditorServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.util.VariableDataDecoder;
import com.ralnoro.finserv.creditfraud.rules.web.form.RuleDetailForm;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;
import org.owasp.esapi.ESAPI;

/**
 * Main action that controls the rule list pages and actions from those pages.
 */
public class RulesAction extends DispatchAction {

   /**
    * Repository service for rule items and list entries: history, builds, saves, deletes, exports,
    * dependency lookups and fired-transaction queries all go through it.
    */
   private RuleRepositoryService _ruleReposService;

   /**
    * Rules service used for privilege checks, configuration properties, alert type and field
    * metadata, tenant node filtering and estimation counts.
    */
   private RulesService _rulesService;

   /**
    * Workflow service that moves rules between workflow states and creates new rule versions.
    */
   private RuleWorkflowService _ruleWorkflowService;

   /**
    * Queue service; the editor uses the business-unit-filtered queue list, and printing uses the
    * unfiltered one.
    */
   private QueueService _queueService;

   /**
    * User administration service, used to find users who hold a privilege and to load the
    * signed-in rule writer.
    */
   private UserAdminService _userAdminService;
   
   /**
    * Supplies the working business unit, the user's business unit ids and alert types, and can
    * switch the working unit.
    */
   private AuthorizationManager _authorizationManager;

   /**
    * Multi-org service: tenant install flag, node lists filtered for the user, and single-node
    * lookups.
    */
   private MultiOrgService _multiOrgService;
   
   private ConfigurationService _configurationService;

   /**
    * View mode written to the session when neither the session nor the configuration gives a
    * rules_view value.
    */
   private static final String RULES_VIEW_ALL = "all";
   /**
    * Key used both as the session attribute name and as the configuration property name for the
    * rules view mode.
    */
   private static final String RULES_VIEW_PROP = "rules_view";
   /**
    * listRules splits the errorDetails request parameter on this separator and hands the page one
    * array entry per line.
    */
   private static final String CRLF = "\r\n"; // line separator of the error details

   /**
    * The logger.
    */
   protected final Log log = LogFactory.getLog(this.getClass().getName());

   private static final String AVAILABLE_USER_NODES = "availableUserNodes";
   private static final String COMMON_TENANT_NODES = "commonTenantNodes";

   /**
    * Every service is fetched once by bean name from the application registry; each cast fails
    * with a ClassCastException if the registered bean has another type, so a wrong registry entry
    * breaks action construction instead of a single request.
    */
   public RulesAction() {
      AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
      _ruleReposService   = (RuleRepositoryService) appRegistry.getBean("ruleRepositoryService");
      _rulesService    = (RulesService) appRegistry.getBean("rulesService");
      _ruleWorkflowService = (RuleWorkflowService) appRegistry.getBean("ruleWorkflowService");
      _queueService        = (QueueService) appRegistry.getBean("queueService");
      _userAdminService       = (UserAdminService) appRegistry.getBean("userAdminService");
      _authorizationManager= (AuthorizationManager) appRegistry.getBean("authorizationManager");
      _multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
      _configurationService= (ConfigurationService) appRegistry.getBean("configurationService");
      
   }

   /**
    * Get the list of user rules for the selected BU.
    * 
    */
   public ActionForward listRuleFolders(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      // The full parameter map is built into a string only when debug logging is enabled, which
      // keeps this cost off normal requests.
      if (log.isDebugEnabled()) {
         log.info("Enter listRuleFolders: " + StringUtils.toString(req.getParameterMap()));
      }

      // Each handler starts with this privilege check; the second argument passes the calling
      // method's name along with the privilege code.
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.listRuleFolders");
      // The working business unit comes from the authorization manager rather than from a request
      // parameter.
      BusinessUnitItem businessUnit = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();
      
      // Only a concrete business unit gets the overview page; a null unit or the wildcard id skips
      // this block and reaches the unit switch and exception at the end of the method.
      if (businessUnit != null && !AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {

         // The formats are resolved once per session and then reused. Each one is the configured
         // property or a fallback, and the combined format defaults to date plus a space plus
         // time: with no properties set it becomes "MM/dd/yyyy H:mm:ss".
         if (req.getSession().getAttribute("dateFormat") == null) {
            String dateFormat = _rulesService.getProperty("webapp.date.format");
            if (StringUtil.isEmptyIgnoreSpace(dateFormat)) {
               dateFormat = "MM/dd/yyyy";
            }
            req.getSession().setAttribute("dateFormat", dateFormat);
            
            String timeFormat = _rulesService.getProperty("webapp.time.format");
            if (StringUtil.isEmptyIgnoreSpace(timeFormat)) {
               timeFormat = "H:mm:ss";
            }
            req.getSession().setAttribute("timeFormat", timeFormat);
            
            String dateTimeFormat = _rulesService.getProperty("webapp.date.time.format");
            if (StringUtil.isEmptyIgnoreSpace(dateTimeFormat)) {
               dateTimeFormat =  dateFormat + " " + timeFormat;
            }
            req.getSession().setAttribute("dateTimeFormat", dateTimeFormat);
         }

         // Get ruleWriters to display first
         List ruleWriters = new ArrayList();
         HttpSession session = req.getSession();
         // With no PRINCIPAL attribute in the session, ruleWriters stays an empty list instead of
         // null, so the page can always iterate it.
         AuthorizedPrincipal principal = (AuthorizedPrincipal) session.getAttribute("PRINCIPAL");
         if (principal != null) {
        	  User ruleWriter = _userAdminService.getUser(principal.getUsername());
        	  ruleWriters.add(ruleWriter);
         }
         req.setAttribute("ruleWriters", ruleWriters);
         // Counts only rules in the Coding workflow for this business unit, keyed by user, so the
         // page can show per-writer folder sizes.
         Map ruleCount = _rulesService.getRuleCountsByUserForBU(new Workflow[] {Workflow.CODING}, businessUnit);
         req.setAttribute("ruleCount", ruleCount);

         // set view mode (all vs separate folders)
         String rulesView = (String) session.getAttribute(RULES_VIEW_PROP);
         // The view mode is chosen in this order: the session value, then the configuration
         // property of the same name, then "all". It is written back so later requests in the
         // session skip the lookup.
         if (StringUtil.isEmptyIgnoreSpace(rulesView)) {
           // read default value from the configuration
           rulesView = _rulesService.getProperty(RULES_VIEW_PROP);
         }

         // save in the session
         rulesView = StringUtil.isEmptyIgnoreSpace(rulesView) ? RULES_VIEW_ALL : rulesView;
         session.setAttribute(RULES_VIEW_PROP, rulesView);

         // On refresh, pass userId, workflow and buildID on to the page.
         String refresh = req.getParameter("refresh");
         // On a refresh, the folder context (userId, workflow, and buildID HTML-encoded when
         // present) is passed back so the page can reopen the folder the user was looking at.
         if (!StringUtil.isEmpty(refresh) && "true".equalsIgnoreCase(refresh)) {
            req.setAttribute("userId", req.getParameter("userId"));
            req.setAttribute("refresh", refresh);
            req.setAttribute("workflow", req.getParameter("workflow"));
            if (req.getParameter("buildID") != null) {
    			req.setAttribute("buildID", ESAPI.encoder().encodeForHTML(req.getParameter("buildID")));
    		}
         }
         
 		 // This runs after the refresh block, so it replaces any workflow attribute set there with
 		 // the HTML-encoded parameter, or with "Coding" when the parameter is absent.
 		 String workflow = req.getParameter("workflow");
 		 req.setAttribute("workflow", (workflow == null ? "Coding" : ESAPI.encoder().encodeForHTML(workflow)));
         
         _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
         // Tells the page whether this is a tenant install; most handlers in this class set the
         // same attribute.
         req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

         // Get estimate counts to display on the page
         // wildBU is handled in code above, so do not expect it this time
         boolean isUsingWildBu = ((Boolean)AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())).booleanValue();
         // The counts are keyed by user, like ruleCount above, and the overview shows them beside
         // each writer's folders.
         Map estimateCounts = _rulesService.getEstimateCountsByUser(isUsingWildBu?null:businessUnit);
         req.setAttribute("estimateCount", estimateCounts);
         
         // set wildBU info to session
         req.getSession().setAttribute("enableWildBu", "false");
         
         // set builds list to the request.
         req.setAttribute("builds", _rulesService.getDeploymentBuilds());
         
         // The overview page is rendered from the attributes gathered above: writers, rule and
         // estimate counts, view mode, formats and builds.
         ActionForward forward = mapping.findForward("overview");
         return forward;

      }

      // If the wild BU got passed on, switch to the first business unit and throw an exception
      _authorizationManager.switchBusinessUnit((Long) _authorizationManager.getBusinessUnitIds().get(0));
      // Reached for a null or wildcard unit. The working unit has already been switched to the
      // user's first business unit id, so the next request runs with a concrete unit. If the user
      // has no unit ids, get(0) throws IndexOutOfBoundsException before this line.
      throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.noWildBuAllowed.txt"));
   }

   /**
    * Shows the detail for the current Dev, Test and Deployed rules.
    * 
    */
   public ActionForward showDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

      // The business unit is read before the privilege check; both its id and its root multi-org
      // key are needed for the queries below.
      BusinessUnitItem businessUnit = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();

      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.showDeployment");
      // The "type" parameter is echoed back as deployableTarget and does not affect which rules
      // are loaded.
      String deployId = req.getParameter("type");
      String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");
      List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
      // Show the rules that are deactivated: get all the ids, then get those rules.
      List deactivatedRules = new ArrayList();
      Map<String, AlertType> alertTypeInfo = new LinkedHashMap<String, AlertType>();
      // Boolean.valueOf yields true only for a value equal to "true" ignoring case; a missing
      // property yields false.
      Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));
      List<RuleItemListEntry> testingRules = null;

      // testingRules stays null when testing rules are not deployed, so the repository fills only
      // the production list and the page receives null for the testing list.
      if (deployTestingRules) {
         testingRules = new ArrayList<RuleItemListEntry>();
      }

      // The repository fills the caller's lists in execution order for this business unit; the
      // third list argument is null.
      _ruleReposService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, null, businessUnit.getBuId());
      DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(businessUnit.getRootMultiOrgNodeKey(), businessUnit.getBuId());
      // Deactivated entries from the deployment package are used only for their ids; the full list
      // entries are loaded again by id and then given their deployed dates.
      List<RuleItemListEntry> deactivated = deploymentPackage.getDeactivated();
      List<Integer> ruleIds = new ArrayList<Integer>();
      for (RuleItemListEntry item : deactivated) {
         ruleIds.add(item.getId());
      }
      deactivatedRules = _ruleReposService.getRuleListEntryForIds(ruleIds);
      _ruleReposService.setRuleDeployedDate(deactivatedRules);
      // Replaces the empty map created above with the alert type info for all alert types, keyed
      // by code.
      alertTypeInfo = _ruleReposService.getAllAlertTypeInfo();
      
      _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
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
      // Copies every request parameter except "method" into a request attribute, so the page sees
      // the incoming values under the same names.
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});

      ActionForward forward = mapping.findForward("detailCurrent");
      return forward;
   }

   /**
    * Lists the rules of the selected folder (workflow, versions, estimation or build).
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that leads to the detail page (based on folder by workflow)
    */
   public ActionForward listRules(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      if (log.isDebugEnabled()) {
         log.info("Enter listRules: " + StringUtils.toString(req.getParameterMap()));
      }

      // Same privilege as the other list pages, but here a wildcard unit is refused outright
      // instead of being switched, as listRuleFolders does.
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.listRules");
      BusinessUnitItem businessUnit = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();
      if (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.noWildBuAllowed.txt"));
      }

      String ruleFolder      = req.getParameter("workflow");
      String baseRuleId      = req.getParameter("baseRuleId");
      // The user id is HTML-encoded once here; the estimation branch uses the encoded value both
      // as a filter and in the rewritten folder name.
      String estimationUser  = ESAPI.encoder().encodeForHTML(req.getParameter("userId"));
      
      // so that we know if we had redirected from prioritizeRules action
      if ("yes".equals(req.getParameter("prioritizeRules"))) {
    	  // saveRulePriority redirects here with prioritizeRules=yes and lastRulePriorityTabView,
    	  // so the page can reopen the prioritization view on the tab the user last used.
    	  req.setAttribute("prioritizeRules", "yes");
      }
      
      if (req.getParameter("lastRulePriorityTabView") != null) {
    	  req.setAttribute("lastRulePriorityTabView", req.getParameter("lastRulePriorityTabView"));
      }

      // Default to the Coding folder.
     if (StringUtil.isEmptyIgnoreSpace(ruleFolder)) {
         // A missing or blank workflow parameter opens the Coding folder.
         ruleFolder = "Coding";
      }

      List rules = null;
      Map<String, AlertType> alertTypeInfo = new LinkedHashMap<String, AlertType>();
      // Folder dispatch: "versions" needs baseRuleId; any name containing "estimat" in any case
      // (for example "Estimation" or "ESTIMATION_USER_x") is the estimation folder; "build" needs
      // buildID; anything else is parsed as a workflow name.
      if ("versions".equalsIgnoreCase(ruleFolder)) {
         if (StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing.txt"));
         }
         // new Integer throws NumberFormatException for a non-numeric baseRuleId; only the empty
         // case gets the localized error above.
         rules = _ruleReposService.getRuleHistory(new Integer(baseRuleId));

         // for Estimation folder
      } else if (ruleFolder.toLowerCase().contains("estimat")) {
         // The estimation folder lists rules in Testing and Production for the working unit,
         // filtered by the encoded user id. The fourth argument is true here, while the other
         // listings pass false.
         rules = _ruleReposService.getItems(new Workflow[] {Workflow.TESTING, Workflow.PRODUCTION}, estimationUser, 
       		  															businessUnit.getBuId(), true, null);
         if (estimationUser != null) {
            // The folder name is rewritten so the page can tell which estimation view is open:
            // user "u1" gives "ESTIMATION_USER_u1", and no user gives
            // "ESTIMATION_USER_allEstimations".
            ruleFolder = "ESTIMATION_USER_" +  estimationUser;
         } else {
            ruleFolder = "ESTIMATION_USER_allEstimations";
         }

         List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
         alertTypeInfo = _rulesService.getAlertTypeInfo(userAlertTypeIds);
         // Redistribution is offered only when at least one listed rule is in the Production state
         // and the user also holds the RDISTALERT privilege.
         boolean gotProd = false;
         for (RuleItemListEntry ruleItem : (List<RuleItemListEntry>) rules) {
            if ("Production".equals(ruleItem.getWorkflowState())) {
               gotProd = true;
            }
         }
         req.setAttribute("isEligibleForRedistribution", Boolean.valueOf(gotProd && _rulesService.hasPrivilege("RDISTALERT")));
         // Both thread counts fall back to "1" when the properties are not set.
         req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
         req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));

         // retrieve random digit fields
         List<Map<String, Object>> randDigList = _rulesService.getRandomDigitList();

         // add label from resources
         if (randDigList != null) {
            // Labels are resolved for the request's locale alone. Only maps that carry an
            // i18NLabel get a "label" entry, and the maps from the service are updated in place.
            List<Locale> locale = new ArrayList<Locale>(1);
            locale.add(req.getLocale());
            for (Map<String, Object> randDigMap : randDigList) {
               String i18NLabel = (String) randDigMap.get("i18NLabel");
               if (i18NLabel != null) {
                  randDigMap.put("label", ResourceBundleUtil.getString(i18NLabel, locale));
               }
            }
         }

         // set random field names to the request
         req.setAttribute("randDigList", randDigList);

         // default random field name
         req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name", ""));
         // end of estimation
      } else if ("build".equalsIgnoreCase(ruleFolder)) {
         // buildID is required in this branch; a missing or non-numeric value makes
         // Integer.valueOf throw NumberFormatException.
         Integer buildID = Integer.valueOf(req.getParameter("buildID"));
         req.setAttribute("buildID", buildID);
         rules = _ruleReposService.getRulesInBuild(buildID);
      } else {
         // Any other folder name is treated as a workflow; this workflow is used only for the
         // final rules list further down.
         Workflow workflow = Workflow.fromString(ruleFolder);

         // Builds the prioritization data from every Coding, Testing and Production rule of the
         // unit, whatever folder was chosen, so the pre and post lists always cover all three
         // states.
         List allRules = 
        		 _ruleReposService.getItems(new Workflow[] {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION}, 
        				 									null, businessUnit.getBuId(), false, null);
         Iterator it = allRules.iterator();
         RuleItemListEntry rule;
         // pre and post rules by rule type, sorted by priority
         List<RuleItemListEntry> preRulesAuth = new ArrayList<RuleItemListEntry>();
         List<RuleItemListEntry> postRulesAuth = new ArrayList<RuleItemListEntry>();
         List<RuleItemListEntry> preRulesVar = new ArrayList<RuleItemListEntry>();
         List<RuleItemListEntry> postRulesVar = new ArrayList<RuleItemListEntry>();
         List<RuleItemListEntry> preRulesQueue = new ArrayList<RuleItemListEntry>();
         List<RuleItemListEntry> postRulesQueue = new ArrayList<RuleItemListEntry>();
         
         // to track the highest rule Priority for each type
         int maxPreRulesAuthPriority = 0;
         int maxPostRulesAuthPriority = 0;
         int maxPreRulesVarPriority = 0;
         int maxPostRulesVarPriority = 0;
         int maxPreRulesQueuePriority = 0;
         int maxPostRulesQueuePriority = 0;
         
         // Only entries with execution order type -1 (pre) or 1 (post) are sorted into lists;
         // entries with any other type are skipped. Each entry that is kept costs one repository
         // call to load the full rule for its dependency ids.
         while (it.hasNext()) {
            rule = (RuleItemListEntry) it.next();
            
            if (rule.getExecutionOrderType().intValue() == -1) {
            	RuleItem ruleItem = _ruleReposService.getRepositoryRule(Integer.valueOf(rule.getId().intValue()));

	          	// Set the list of baseRuleIds this rule needs
    	      	rule.setRuleDependencies(ruleItem.getRuleDependenciesAsIds());
            	// Rule type names are matched exactly against "Authorization", "Variable" and
            	// "Queue"; a pre rule of any other type goes into no list and does not affect any
            	// maximum.
            	if (rule.getRuleTypeName().equals("Authorization")) {
                 // Find the pre-rule with the highest Priority value
                 // so we can put new pre-rule entries at the appropriate position
                 // by adding to this except in case of edit just representing the change.
                	if (rule.getExecutionOrderPriority().intValue() > maxPreRulesAuthPriority) {
                		maxPreRulesAuthPriority = rule.getExecutionOrderPriority();
                	}
                	
                	preRulesAuth.add(rule);
                	
                	// here, sort rules by Priorities descending, but version number ascending
                	// assumes that two versions of a rule will have the same priority number
                	// otherwise, the loop may just swap by 1 but not proper place		                	
                	for (int i = 0; i < preRulesAuth.size(); i++) {
                		if (preRulesAuth.get(i).getBaseRuleId().equals(rule.getBaseRuleId())) {
                			if (preRulesAuth.get(i).getVersion() > rule.getVersion()) {
                				if (preRulesAuth.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                					// indexOf finds the entry just appended (or an equal one
                					// earlier); at most one swap happens per added rule, because
                					// of the break.
                					Collections.swap(preRulesAuth, i, preRulesAuth.indexOf(rule));
                					break;
                				}
                			}
                		}
                	}
            	} else if (rule.getRuleTypeName().equals("Variable")) {
                	// Find the pre-rule with the highest Priority value
                	// so we can put new pre-rule entries at the appropriate position
                	// by adding to this except in case of edit just representing the change.
                	if (rule.getExecutionOrderPriority().intValue() > maxPreRulesVarPriority) {
                		maxPreRulesVarPriority = rule.getExecutionOrderPriority();
                	}
                	
                	preRulesVar.add(rule);
                	// Same single-swap version ordering as the Authorization list, applied to
                	// Variable pre rules.
                	for (int i = 0; i < preRulesVar.size(); i++) {
                		if (preRulesVar.get(i).getBaseRuleId().equals(rule.getBaseRuleId())) {
                			if (preRulesVar.get(i).getVersion() > rule.getVersion()) {
                				if (preRulesVar.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                					Collections.swap(preRulesVar, i, preRulesVar.indexOf(rule));
                					break;
                				}
                			}
                		}
                	}
                } else if (rule.getRuleTypeName().equals("Queue")) {
                    // Find the pre-rule with the highest Priority value
                    // so we can put new pre-rule entries at the appropriate position
                    // by adding to this except in case of edit just representing the change.
                	if (rule.getExecutionOrderPriority().intValue() > maxPreRulesQueuePriority) {
                		maxPreRulesQueuePriority = rule.getExecutionOrderPriority();
                	}
                	
                	preRulesQueue.add(rule);
                	// Same single-swap version ordering, applied to Queue pre rules.
                	for (int i = 0; i < preRulesQueue.size(); i++) {
                		if (preRulesQueue.get(i).getBaseRuleId().equals(rule.getBaseRuleId())) {
                			if (preRulesQueue.get(i).getVersion() > rule.getVersion()) {
                				if (preRulesQueue.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                					Collections.swap(preRulesQueue, i, preRulesQueue.indexOf(rule));
                					break;
                				}
                			}
                		}
                	}
                }
            } else if (rule.getExecutionOrderType().intValue() == 1) {
                	// Post rules also load the full repository rule so their dependency ids can be
                	// attached before they are placed in a list.
                	RuleItem ruleItem = _ruleReposService.getRepositoryRule(Integer.valueOf(rule.getId().intValue()));
					                
                	// Set the list of baseRuleIds this rule needs
                	rule.setRuleDependencies(ruleItem.getRuleDependenciesAsIds());
                
                	// As with pre rules, post rules whose type name is not one of the three known
                	// names are left out of every list and every maximum.
                	if (rule.getRuleTypeName().equals("Authorization")) {	
                		// Find the post-rule with the highest Priority value
                		// so we can put new post-rule entries at the appropriate position
                		// by adding to this except in case of edit just representing the change.
                		if (rule.getExecutionOrderPriority().intValue() > maxPostRulesAuthPriority) {
                			maxPostRulesAuthPriority = rule.getExecutionOrderPriority();
                		}
                		
                		postRulesAuth.add(rule);
                		// Same single-swap version ordering as the pre lists, applied to
                		// Authorization post rules.
                		for (int i = 0; i < postRulesAuth.size(); i++) {
                			if (postRulesAuth.get(i).getBaseRuleId().equals(rule.getBaseRuleId())) {
                				if (postRulesAuth.get(i).getVersion() > rule.getVersion()) {
                					if (postRulesAuth.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                						Collections.swap(postRulesAuth, i, postRulesAuth.indexOf(rule));
                						break;
                					}
                				}
                			}
                		}
                	} else if (rule.getRuleTypeName().equals("Variable")) {
                		// Find the post-rule with the highest Priority value
                		// so we can put new post-rule entries at the appropriate position
                		// by adding to this except in case of edit just representing the change.
                		if (rule.getExecutionOrderPriority().intValue() > maxPostRulesVarPriority) {
                			maxPostRulesVarPriority = rule.getExecutionOrderPriority();	
                		}
                		
                		postRulesVar.add(rule);
                		// Same single-swap version ordering, applied to Variable post rules.
                		for (int i = 0; i < postRulesVar.size(); i++) {
                			if (postRulesVar.get(i).getBaseRuleId().equals(rule.getBaseRuleId())) {
                				if (postRulesVar.get(i).getVersion() > rule.getVersion()) {
                					if (postRulesVar.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                						Collections.swap(postRulesVar, i, postRulesVar.indexOf(rule));
                						break;
                					}
                				}
               				}
                		}
                	} else if (rule.getRuleTypeName().equals("Queue")) {
                		// Find the post-rule with the highest Priority value
                		// so we can put new post-rule entries at the appropriate position
                		// by adding to this except in case of edit just representing the change.
                		if (rule.getExecutionOrderPriority().intValue() > maxPostRulesQueuePriority) {
                			maxPostRulesQueuePriority = rule.getExecutionOrderPriority();
                		}
                		
                		postRulesQueue.add(rule);
                		// Same single-swap version ordering, applied to Queue post rules.
                		for (int i = 0; i < postRulesQueue.size(); i++) {
                			if (postRulesQueue.get(i).getBaseRuleId().equals(rule.getBaseRuleId())) {
                				if (postRulesQueue.get(i).getVersion() > rule.getVersion()) {
                					if (postRulesQueue.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                						Collections.swap(postRulesQueue, i, postRulesQueue.indexOf(rule));
                						break;
                					}
                				}
                			}
                		}

                	}
            	}
         }
		 // The page receives all six lists. Each maximum stays 0 when its list holds no rule with
		 // a positive priority; for example, post Queue rules with priorities 2 and 7 give
		 // maxPostRulesQueuePriority 7.
		 req.setAttribute("preRulesAuth", preRulesAuth);
		 req.setAttribute("postRulesAuth", postRulesAuth);
		 req.setAttribute("preRulesVar", preRulesVar);
		 req.setAttribute("postRulesVar", postRulesVar);
		 req.setAttribute("preRulesQueue", preRulesQueue);
		 req.setAttribute("postRulesQueue", postRulesQueue);
	     req.setAttribute("maxPreRulesAuthPriority", maxPreRulesAuthPriority);
	     req.setAttribute("maxPostRulesAuthPriority", maxPostRulesAuthPriority);
	     req.setAttribute("maxPreRulesVarPriority", maxPreRulesVarPriority);
	     req.setAttribute("maxPostRulesVarPriority", maxPostRulesVarPriority);
	     req.setAttribute("maxPreRulesQueuePriority", maxPreRulesQueuePriority);
	     req.setAttribute("maxPostRulesQueuePriority", maxPostRulesQueuePriority);

         // The rules actually listed come from the selected workflow only, filtered by the encoded
         // user id when one was given.
         rules = _ruleReposService.getItems(new Workflow[] {workflow}, estimationUser, 
        		 						businessUnit.getBuId(), false, null);
         alertTypeInfo = _ruleReposService.getAllAlertTypeInfo();

         // Only the Testing folder also receives every user holding UPDTRULE, which the page
         // offers as the list of rule writers.
         if (workflow == Workflow.TESTING) {
           List ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
           req.setAttribute("ruleWriters", ruleWriters);
         }
      }
      // The number of multi-org nodes the user can reach in the working unit is exposed for every
      // folder type, including versions and builds.
      List<MultiOrgNode> availableNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
      if (log.isDebugEnabled()) {
         log.info("availableNodes=" + StringUtils.toString(availableNodes));
      }
      req.setAttribute("tenantUserNodeCount", Integer.valueOf(availableNodes.size()));
      req.setAttribute("rules", rules);
      req.setAttribute("alertTypeInfo", alertTypeInfo);
      // Both attributes hold the folder name as finally resolved, so an estimation folder appears
      // in its rewritten ESTIMATION_USER_ form.
      req.setAttribute("workflow", ruleFolder);
      req.setAttribute("searchFolder", ruleFolder);

      // set error details text from the error details parameter so it can be injected into javascript.
      // Pass along an array of lines. Each line is a message string - see setSyntaxErrorFailureMessagesForListView() below.
      if (req.getParameter("errorDetails") != null) {
         // The errorDetails parameter that setSyntaxErrorFailureMessagesForListView adds to its
         // redirect arrives here and is split into lines for the page script.
         req.setAttribute("errorDetails", req.getParameter("errorDetails").split(CRLF));
      }

      _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
      req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
      req.setAttribute("businessUnitId", businessUnit.getBuId());
      // errorDetails is excluded from the copy because it already holds the split array; copying
      // the raw parameter would overwrite it with a single string.
      WebUtil.setParametersAsAttributes(req, new String[] {"method", "errorDetails"});
      ActionForward forward = mapping.findForward("detail");
      return forward;
   }
   
   /**
    * Notes the transaction date range for the session.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return null - no forward
    */
	public ActionForward setDateRange(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
	   if (log.isDebugEnabled()) {
	      log.info("Enter setDateRange: " + StringUtils.toString(req.getParameterMap()));
	   }

	   // Checks the same privilege as listRules and passes listRules' name as the caller label.
	   _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.listRules");
	   // The session is handed to the rules service to note the date range; the debug line below
	   // reads transactionEarliestDate, transactionLatestDate and the freshness indicator from the
	   // servlet context.
	   _rulesService.noteTransactionDateRangeForSession(req.getSession());


	   if (log.isDebugEnabled()) {
	      log.info("Exit  setDateRange: appEarlydate=" + req.getSession().getServletContext().getAttribute("transactionEarliestDate")
	               + " appLatedate=" + req.getSession().getServletContext().getAttribute("transactionLatestDate") + " freshDate="
	               + req.getSession().getServletContext().getAttribute("transactionLatestDateFreshnessIndicator"));
	   }
	   // Returning null tells Struts the response is complete, so no page is rendered for this
	   // call.
	   return null;
	}

   /**
    * Called when "Request approval to deploy" has been clicked. Lists the rule writers of the
    * given business unit.
    * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
    * @return ActionForward or null
    * @throws ApplicationException
    */
	public ActionForward requestApproval(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	         HttpServletResponse res) throws ApplicationException {
	   _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.requestApproval");

     // The business unit id arrives as text and is compared with each user's Long ids after
     // toString(), so "12" matches 12 but "012" does not.
     String businessUnitId = req.getParameter("businessUnitId");
     // All users holding UPDTRULE are loaded, then narrowed to those linked to the requested
     // business unit.
     List ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
     
     // Now get only those rule writers who are associated with this BU.
     List ruleWrit = new ArrayList();
     for (int i = 0; i < ruleWriters.size(); i++) {
       User usr = (User)ruleWriters.get(i);
       List<Long> userBuIds = usr.getBusinessUnits();  // list of BUIds for this user
       for (int j = 0; j < userBuIds.size(); j++) {
         String uBuId = userBuIds.get(j).toString();  // converts Long list to string 
         if (uBuId.equalsIgnoreCase(businessUnitId)) {
           // Quote, backslash, tab, CR, LF and backspace characters are escaped in the email
           // address of each matching user object before the list goes to the page.
           if (usr.getEmailAddress() != null) {
        	   usr.setEmailAddress(StringUtil.escape(usr.getEmailAddress(), "'\"\\\t\r\n\b"));
           }
           // A user whose unit list contains the requested id twice is added twice, because the
           // inner loop has no break.
           ruleWrit.add(usr);
         }
       }
     }
   
	   req.setAttribute("ruleWriters",   ruleWrit);
	   req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
	   ActionForward forward = mapping.findForward("requestApproval");

	   return forward;
	} // end: requestApproval

   /**
    * Gets the version history of the selected rule.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that leads to the rule history page.
    */
   public ActionForward getRuleVersions(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.getRuleVersions");
      String baseRuleId = req.getParameter("baseRuleId");
      String name = req.getParameter("name");
      String type = "";
      if (StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing.txt"));
      }
      // new Integer throws NumberFormatException for a non-numeric baseRuleId; blank values were
      // already refused above.
      List<RuleItemListEntry> rules = _ruleReposService.getRuleHistory(new Integer(baseRuleId));
      for (RuleItemListEntry rule : rules) {
         // Entries with note code 15 get a localized note text built from their workflow state and
         // rule id, which replaces the stored user text for display.
         if (rule.getNoteCode().intValue() == 15) {
            String note = new ResourceEntry("SystemNote.userText.Deployed.fmt.txt",
                     new String[] {rule.getWorkflowState(), rule.getId().toString()}).getValue(req.getLocale());
            rule.setNoteUserText(note);
         }
      }
      // The rule type shown on the page comes from the first history entry; an empty history
      // leaves it as the empty string.
      if (rules.size() > 0) {
         type = rules.get(0).getRuleTypeName();
      }
      req.setAttribute("rules", rules);
      req.setAttribute("baseRuleId", baseRuleId);
      req.setAttribute("name", name);
      req.setAttribute("ruleType", type);
      // The detail page is told it is showing the "versions" folder, the same value listRules uses
      // for rule history.
      req.setAttribute("workflow", "versions");
      req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
      ActionForward forward = mapping.findForward("detail");
      return forward;
   }

   public ActionForward searchRules(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.searchRules");
      String searchType = req.getParameter("searchType");
      String searchText = req.getParameter("searchText");
      String searchWorkflow = req.getParameter("searchFolder");
      // Both the search type and the search text must be non-blank; the workflow folder is
      // optional.
      if (StringUtil.isEmptyIgnoreSpace(searchType) || StringUtil.isEmptyIgnoreSpace(searchText)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.SearchParametersMissing.txt"));
      }
      
      MatchConstraints constraints = new MatchConstraints();
      Workflow[] workflows = null;
      // Only a folder name that Workflow.fromString recognises restricts the search to that
      // workflow; otherwise the constraints receive null workflows.
      Workflow workflow = Workflow.fromString(searchWorkflow);
      if (workflow != null) {
         workflows = new Workflow[] {workflow};
      }
      constraints.setWorkflows(workflows);
      // "allContents" and "ruleCode" are matched ignoring case; any other search type leaves both
      // flags at their defaults.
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
      // The detail page is told it is showing "searchResults", and the original folder is kept in
      // searchFolder for the next search.
      req.setAttribute("workflow", "searchResults");
      req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
      ActionForward forward = mapping.findForward("detail");
      return forward;
   }

   public ActionForward createRule(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createRule");
      // Creating and editing share the editor; with no id parameter the private overload treats
      // the request as a new rule. The public modifyRule repeats the privilege check.
      return modifyRule(mapping, form, req, res);
   }
   
   /**
    * Modifies the rule
    */
   public ActionForward modifyRule(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.modifyRule");
      // A null id makes the editor read the rule id from the request, and false selects the normal
      // editor forward unless a confirmationMessage parameter is present.
      return modifyRule(mapping, form, req, res, null, false);
   }

   /**
    * Modifies the rule
    */
   private ActionForward modifyRule(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res, String id, boolean showRuleSaved) throws ApplicationException {

      // Shared editor preparation. It loads the rule when an id is given (or uses the working unit
      // for a new rule), then sets the attributes the editor needs: alert types, queues, field
      // metadata, tenant nodes, selector maps and macros. Finally it picks the "showRuleSaved" or
      // "defineRule" forward.
      BusinessUnitItem businessUnit = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();

      // get tenants available to this user, so editor can show:
      //  User Tenants (those tenants the user may write rule code against)
      //  Geo Details for Rule author's perspective, exclusive of references to Geos outside user's tenants.
      List<MultiOrgNode> tenantUserNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
      // These nodes set the tenants the editor offers, and they are also the fallback source of
      // user-variable segments when the rule has no multi-org node.
      req.setAttribute("multiOrgNodes", tenantUserNodes);

      List possibles = new ArrayList();
      String usedVariableIds = "";
      String changedVariableIds = "";
      RuleItem rule = null;
      
      // "1" or the empty string, taken from the webapp.enableXAMS property.
      req.setAttribute("enableXAMS", getXAMSEnabledFlag());
      
      req.setAttribute("oseAlertInd", _rulesService.getIsOseAlertOK());

      // An explicit id from saveRule takes precedence over the request parameter, so the editor
      // reopens the rule that was just saved.
      String ruleId = (id != null ? id : req.getParameter("id"));
      if (!StringUtil.isEmptyIgnoreSpace(ruleId)) {
         rule = _ruleReposService.getRepositoryRule(new Integer(ruleId));
         // A missing rule does not stop the editor: error attributes and ruleNotFound are set, and
         // the page still renders with empty possibles and variable lists.
         if (rule == null) {
            req.setAttribute("confirmationMessage", ResourceBundleUtil.getString("rules.ruleAction.saveError.txt", req.getLocales()));
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("rules.ruleAction.saveErrorMsg3.txt", req.getLocales()));
            req.setAttribute("ruleNotFound", "true");
         } else {
            req.setAttribute("rule", rule);
            // Used and updated variable ids are handed to the page as space-separated strings.
            usedVariableIds = StringUtils.join(rule.getUsedVariableIds(), " ");
            changedVariableIds = StringUtils.join(rule.getUpdatedVariableIds(), " ");
            // The prior-rule choices are built from the repository's classification of related
            // rules; see getPossibles.
            possibles = getPossibles(rule);
            rule.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rule));
            req.setAttribute("ruleBusinessUnit", rule.getBusinessUnitItem());       
         }
      } else {
         // A new rule belongs to the current working business unit.
         req.setAttribute("ruleBusinessUnit", businessUnit);
      }

      // Now get values for multi-thread estimation:
      req.setAttribute("estimationMaxThreadCount",
      				_rulesService.getProperty("estimation_max_thread_count", "1"));
      req.setAttribute("estimationDefaultThreadCount",
      				_rulesService.getProperty("estimation_default_thread_count", "1"));


      // Random digit fields are given to the editor as a map here, while the estimation folder in
      // listRules gets them as a labelled list.
      req.setAttribute("randDigMap", _rulesService.getRandomDigitMap());
      // default random field name
      req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name", ""));
      req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
      // Defaults to "0" when ignore_shift_space_ind is not configured.
      req.setAttribute("ignoreShiftSpaceInd", _rulesService.getProperty("ignore_shift_space_ind", "0"));
      req.setAttribute("Possibles", possibles);
      req.setAttribute("usedVariableIds", usedVariableIds);
      req.setAttribute("changedVariableIds", changedVariableIds);

      List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
      // alert types available to the user
      Map<String, AlertType> alertTypes  = _rulesService.getAlertTypeInfo(userAlertTypeIds);
      req.setAttribute("alertTypes", alertTypes);
      req.setAttribute("alertTypeCount", Integer.valueOf(alertTypes.size()));
      if (log.isDebugEnabled()) {
         log.info("Initial alertTypeInfo=" + StringUtils.toString(alertTypes, "\n"));;
      }

      // highlight the default alert type
      req.setAttribute("highlightAlertType", _rulesService.getHighlightAlertTypeCode());
      if (log.isDebugEnabled()) {
        log.info("HighlightAlertType: " + req.getAttribute("highlightAlertType"));
      }
      // When the default highlight alert type is not among the user's alert types,
      // highlightEntityKey is set to the empty string rather than left unset.
      AlertType highlightAlertTypeInfo = alertTypes.get(_rulesService.getHighlightAlertTypeCode());
      if (highlightAlertTypeInfo != null) {
         String highlightEntityKey = highlightAlertTypeInfo.getMessageKey();
         req.setAttribute("highlightEntityKey", highlightEntityKey);
      } else {
         req.setAttribute("highlightEntityKey", "");
      }

      List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.BU_FILTER);
      // sort the queues by status, then by upper-cased name
      Collections.sort(queues, new Comparator<Queue>() {
         public int compare(Queue obj0, Queue obj1) {
            String str0 = ((Queue)obj0).getStatus() + " " + ((Queue)obj0).getName().toUpperCase();
            String str1 = ((Queue)obj1).getStatus() + " " + ((Queue)obj1).getName().toUpperCase();
            return str0.compareTo(str1);
         }
      });
      req.setAttribute("queues", queues);
      req.setAttribute("orderTypes", RuleItemImpl.ORDER_TYPES);

      // Field values and value types are escaped for embedding in JavaScript on the editor page.
      req.setAttribute("fieldValues", StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValues(businessUnit.getBuId())));
      req.setAttribute("fieldValueTypes", StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValueTypes()));
      List<MultiOrgNode> nodesForUserVariables;
      // When an existing rule has its own multi-org node, user-variable segments come from the
      // tenant nodes usable by that node; otherwise they come from the user's nodes in the working
      // unit.
      if (rule != null && rule.getMultiOrgNode() != null) {
         nodesForUserVariables = _rulesService.getUsableTenantNodes(rule.getMultiOrgNode());
      } else {
         nodesForUserVariables = _rulesService.getUsableTenantNodes(tenantUserNodes);
      }
      req.setAttribute("userVariableSegments", _rulesService.getUserSegmentsForTenants(nodesForUserVariables));
      
      // Add rule text editor selector maps to the request
      Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(businessUnit, _rulesService.getUsableTenantNodes());

      // JavaScript-escaped copies of the field and segment label maps are added under new keys,
      // and the unescaped maps stay in place for other uses.
      sasEditorSelectorMaps.put("fieldLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript(
    		  (Map) sasEditorSelectorMaps.get("fieldLabelMap")));
      sasEditorSelectorMaps.put("segLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript( 
    		  (Map) sasEditorSelectorMaps.get("segLabelMap")));
      
      req.setAttribute("sasEditorSelectorMaps", sasEditorSelectorMaps);
      if (log.isDebugEnabled()) {
         log.info("sasEditorSelectorMaps:\n" + StringUtils.join(sasEditorSelectorMaps, "\n"));
      }

		// Collects the names of macros that the rules service flags as queued-response macros in
		// OSE rules, and passes them to the page joined with "|".
		Set<String> queuedResponseMacros = new HashSet<String>();
	   List<Map<String, Object>> macDefs = _rulesService.getMacroDefinitions();
		for (Map<String, Object> row : macDefs) {
			if (_rulesService.getIsQueuedResponseMacroInOseRule(row)) {
			   queuedResponseMacros.add((String)row.get("NAME"));
			}
		}
      req.setAttribute("queuedResponseMacros", StringUtils.join(queuedResponseMacros, "|"));

      // The saved view is chosen when the caller passes true, as saveRule does, or when a
      // confirmationMessage parameter arrives on the request.
      ActionForward forward = ((Boolean)showRuleSaved || req.getParameter("confirmationMessage") != null? mapping.findForward("showRuleSaved") : mapping.findForward("defineRule"));
    
      // An empty skip list copies every request parameter into attributes, after the attributes
      // set above.
      WebUtil.setParametersAsAttributes(req, new String[] {});
      if (log.isDebugEnabled()) {
         log.info("Final alertTypeInfo=" + StringUtils.toString(alertTypes, "\n"));;
      }
      // Adds the localized calendar settings to the request last, just before the forward is
      // returned.
      LocalizedCalendarUtil.configureRequest(req);

      return forward;
   }

   private String getXAMSEnabledFlag() throws ServiceException {
      // The page receives "1" when the boolean property is set, and the empty string otherwise.
      return _rulesService.getBooleanProperty("webapp.enableXAMS") ? "1" : "";
   }
   
   /**
    * Exports the selected rule or rules to an XML file.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that leads to the detail page if there were errors, or null to view the exported rule.
    */
   public ActionForward exportRules(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.exportRules");
      String ruleIdStr = req.getParameter("idList");
      String lockVersionStr = req.getParameter("lockVersionList");
      String workflow = req.getParameter("workflow");
      String userId = req.getParameter("userId");
      // In this case, we want all the rules.
      if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
         // StringTokenizer throws NullPointerException on a null string, so a missing list becomes
         // "" on both sides. That gives tokenize an empty map, which selects the export-all path.
         ruleIdStr = "";
         lockVersionStr = "";
      }
      Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
      List ruleIds = new ArrayList(ruleMap.keySet());
      try {
         List ruleItems;
         // With explicit ids, the selected rules are exported whatever their workflow; without
         // ids, the export covers every rule of the workflow in the working unit, filtered by
         // userId.
         if (ruleIds.size() > 0) {
            // ruleIds will be present when individual rules are selected.
            ruleItems = _ruleReposService.getRuleItems(ruleIds);
         } else {  // otherwise, all rules.
            BusinessUnitItem businessUnit = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();
            ruleItems = _ruleReposService.getItems(new Workflow[] {Workflow.fromString(workflow)}, userId, 
            													businessUnit.getBuId(), false, null);
         }
         Long businessUnitId = ((BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem()).getBuId();
         // The XML is written straight to the response as a UTF-8 attachment named output.xml;
         // null is returned because the body has already been written.
         String ruleData = _ruleReposService.exportRules(ruleItems, Workflow.fromString(workflow), businessUnitId);
         res.setContentType("text/xml;charset=UTF-8");
         res.setHeader("Content-disposition", "attachment;filename=output.xml");
         PrintWriter out = res.getWriter();
         out.write(ruleData);
         return null;
      } catch (IOException e) {
         // Write failures on the response become an ApplicationException, since the response can
         // no longer be redirected cleanly.
         throw new ApplicationException(e);
      } catch (ServiceException e) {
         // A service failure redirects back to the same folder and user with the export-failed
         // message key and a JavaScript-safe error text.
         ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
         redirect.addParameter("workflow", workflow);
		   if (!StringUtil.isEmptyIgnoreSpace(userId)) {
			   redirect.addParameter("userId", userId);
		   }
         redirect.addParameter("confirmationMessage", "rules.ruleAction.exportFailed.txt");
         redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(req.getLocale())));
         redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
         return redirect;
      }
   }

   /**
    * Prints the selected rule or rules with their descriptions.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that leads to the rule list if there were errors, or to the printable rules page.
    */
   public ActionForward printRules(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      if (log.isDebugEnabled()) {
         log.info("Entering printRules: " + StringUtils.toString(req.getParameterMap()));
      }

      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.printRules");
      String ruleIdStr = req.getParameter("idList");
      String lockVersionStr = req.getParameter("lockVersionList");
      String workflow = req.getParameter("workflow");
      String userId = req.getParameter("userId");
      Map queueMap = new HashMap();
      Map dependentRulesMap = new HashMap();
      Map fieldNameMap = new HashMap();
      Map<String, AlertType> alertTypeMap = new HashMap();
      // Printing needs explicit ids; unlike export, there is no print-all path.
      if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
      }
      
      Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
			req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
      List<RuleItem> ruleItems;
      List ruleIds = new ArrayList(ruleMap.keySet());
      try {
         // ruleIds will be present when individual rules are selected.
         ruleItems = _ruleReposService.getRuleItems(ruleIds);
         // Reorders the loaded rules into the submitted id order and keeps only items whose id and
         // lock version both match a submitted pair. For example, if rule 40 was submitted with
         // lock version 2 but is now at 3, it is left out of the printout.
         ruleItems = getRulesInDisplayedOrder(ruleItems, ruleIdStr, lockVersionStr);
         if (ruleItems != null) {
            // All queues are loaded, unfiltered, so rules from any business unit can have their
            // queue resolved.
            List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);
            if (log.isDebugEnabled()) {
               for (Queue q : queues) {
                  log.info("Queue " + q.getId() + " " + q.getStatus() + ": " + q.getName());
               }
            }
            for (Iterator rit = ruleItems.iterator(); rit.hasNext();) {
               RuleItem rule = (RuleItemImpl) rit.next();
               if (rule != null) {
                  if (log.isDebugEnabled()) {
                     log.info("Rule: " + StringUtils.toString(rule + " " + rule.getQueueId()));
                  }
                  // queueMap maps each rule id to its queue; a rule with no queue id gets no
                  // entry, and each rule is checked against every queue.
                  Integer ruleQueueId = rule.getQueueId();
                  if (ruleQueueId != null && queues != null) {
                     for (Iterator qit = queues.iterator(); qit.hasNext();) {
                        Queue queue = (Queue) qit.next();
                        if (queue.getId() == ruleQueueId.intValue()) {
                           queueMap.put(rule.getId(), queue);
                        }
                     }
                  }
               }
            }
            // Prerequisite families are collected only when printing from the Coding, Testing or
            // Production folder.
            if (workflow.equals("Coding") || workflow.equals("Testing")
                     || workflow.equals("Production")) {
               try {
	                 List ruleItemsInCodeTestProd = new ArrayList();
	                 for (Iterator it = ruleItems.iterator(); it.hasNext();) {
	                    RuleItem rItem = (RuleItem) it.next();
	                    // Set weak dependency rules
	                    rItem.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rItem));
	                    // The list of rules in Coding, Testing or Production grows across
	                    // iterations, so each family call gets every qualifying rule seen so far.
	                    // For three qualifying rules, the calls see [r1], then [r1, r2], then [r1,
	                    // r2, r3].
	                    String rState = rItem.getWorkflow().getState();
	                    if (rState.equals("Coding") || rState.equals("Testing") || rState.equals("Production")) {
	                       ruleItemsInCodeTestProd.add(rItem);
	                    }      
	                    List<RuleItem> ruleFamily = _ruleReposService.getRulesInExportFamily(ruleItemsInCodeTestProd, Workflow.fromString(workflow), rItem.getBusinessUnitId());
	                    for (RuleItem depRule : ruleFamily) {
	                       // dependentRulesMap is keyed by base rule id, and the first rule stored
	                       // for a base id is kept.
	                       if (dependentRulesMap.get(depRule.getBaseRuleId()) == null) {
	                          dependentRulesMap.put(depRule.getBaseRuleId(), depRule);
	                       }
	                    }
	                 }
               }
               catch (Throwable th) {
               	// set Warning in case getting pre-req rule fails
                  log.warn("Ignoring exception while getting pre-req rule for printed rules: " + th.getMessage());
                  log.warn("dependentRulesMap=" + dependentRulesMap);
                  log.warn(StringUtils.getPartialStackTrace(th, 24));
               }
            }
            // fill in fieldNameMap
            for (RuleItem rItem : ruleItems) {
               // Field labels are built per rule from that rule's own business unit and root
               // tenant node, so rules from different units get labels for their own fields.
               BusinessUnitItem businessUnit = rItem.getBusinessUnitItem();
               MultiOrgNode node = _multiOrgService.getNode(businessUnit.getRootMultiOrgId());
               List<MultiOrgNode> usableTenantNodes = new ArrayList<MultiOrgNode>();
               usableTenantNodes.add(node);
               Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(businessUnit, usableTenantNodes);
               Map fieldLabelMap = (Map) sasEditorSelectorMaps.get("fieldLabelMap");
               Iterator it = fieldLabelMap.keySet().iterator();
               while (it.hasNext()) {
                  String idStr = (String) it.next();
                  // Keys must be numeric strings. Only the text before the first ":" of each label
                  // is kept, so "Amount:Numeric" becomes "Amount", and a later rule's unit
                  // overwrites entries with the same field id.
                  fieldNameMap.put(new Integer(idStr), ((String) fieldLabelMap.get(idStr)).split(":")[0]);
               }
            }
            alertTypeMap = _ruleReposService.getAllAlertTypeInfo();
         }
         req.setAttribute("rules", ruleItems);
         // Reports 0 when there is no rule list instead of failing on null.
         req.setAttribute("ruleCount", Integer.valueOf(ruleItems==null?0:ruleItems.size()));
         req.setAttribute("queueMap", queueMap);
         req.setAttribute("enableXAMS", getXAMSEnabledFlag());
         req.setAttribute("alertTypeMap", alertTypeMap);
         req.setAttribute("depRulesMap", dependentRulesMap);
         req.setAttribute("fieldNameMap", fieldNameMap);
         if (log.isDebugEnabled()) {
            log.info("Exiting printRules: rules:\n" + ruleItems + "\nqueueMap=" + queueMap + "\ndepRulesMap=" + dependentRulesMap 
            		+ "\nfieldNameMap=" + fieldNameMap);
         }
         return mapping.findForward("printableRules");
      } catch (ServiceException e) {
         // A service failure redirects to the folder list with the print-failed message key;
         // unlike export, this redirect carries no isTenantInstall parameter.
         ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
         redirect.addParameter("workflow", workflow);
		   if (!StringUtil.isEmptyIgnoreSpace(userId)) {
			   redirect.addParameter("userId", userId);
		   }
         redirect.addParameter("confirmationMessage", "rules.ruleAction.printFailed.txt");
         redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(req.getLocale())));
         return redirect;
      }
   }

   /**
    * Save the new or updated rule to the rule repository.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that will refresh the rule list page (based on folder by workflow)
    */
	@CSRFProtect
   public ActionForward saveRule(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                 HttpServletResponse res) throws ApplicationException {
      // The CSRF check runs before the log line and the privilege check, so it sees the request
      // before any work is done.
      CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
      
      if (log.isDebugEnabled()) {
         log.info("Entering saveRule: " + StringUtils.toString(req.getParameterMap()));
      }

      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.saveRule");
      RuleDetailForm ruleForm = (RuleDetailForm) form;
      RuleItem rule = null;
      req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
      req.setAttribute("enableXAMS", getXAMSEnabledFlag());
      
      req.setAttribute("oseAlertInd", _rulesService.getIsOseAlertOK());
      

      try {
         BusinessUnitItem workingBusinessUnitItem = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();

         // Every form field is passed as text together with the session username and the services.
         // The transaction id becomes the transaction type, and the guided-rule flag is fixed to
         // "false".
         rule = saveRuleFromValues(ruleForm.getMultiOrgId(), ruleForm.getRuleTypeId(), ruleForm.getVersion(),
                                   ruleForm.getBaseRuleId(), ruleForm.getRuleId(), ruleForm.getLockVersion(),
                                   ruleForm.getName(), ruleForm.getDescription(), ruleForm.getCode(), ruleForm.getQueueId(),
                                   ruleForm.getAlertType(), ruleForm.getExecutionOrderType(), ruleForm.getExecutionOrderPriority(),
                                   ruleForm.getAlertReason(), 
                                   (String) req.getSession().getAttribute("username"),
                                   _rulesService, _ruleReposService, _multiOrgService, workingBusinessUnitItem,
                                   ruleForm.getTransactionId(), "false");

         // The editor is prepared again for the saved rule's id with showRuleSaved set, so the
         // saved-rule view shows the stored state.
         ActionForward forward = modifyRule(mapping, form, req, res, rule.getId().toString(), true);
         // Set after modifyRule, which copies request parameters into attributes, so this success
         // message replaces any confirmationMessage parameter that came with the request.
         req.setAttribute("confirmationMessage", ResourceBundleUtil.getString("rules.ruleAction.saveComplete.txt", req.getLocales()));
         req.setAttribute("nextOp", ruleForm.getNextOp()); // Determines whether clicking on link or button does currEdit

         return forward;
      } catch (UnavailableRuleFiredSlotException sx) {
         req.setAttribute("confirmationMessage", ResourceBundleUtil.getString("rules.ruleAction.saveError.txt", req.getLocales()));
         String errorMessage = ResourceBundleUtil.getString("rules.ruleAction.saveErrorMsg1.txt", req.getLocales()) + sx.getLocalizedMessage(req.getLocales());
         req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString(errorMessage));
         req.setAttribute("rule", rule);
         log.error("Error saving rule: " + rule + " " + errorMessage);
         return mapping.findForward("showRuleSaved");
      } catch (Throwable th) {
         req.setAttribute("confirmationMessage", ResourceBundleUtil.getString("rules.ruleAction.saveError.txt", req.getLocales()));
         String errorMessage = ResourceBundleUtil.getString("rules.ruleAction.saveErrorMsg2.fmt.txt",
                  new Object[] {th}, req.getLocales());
         req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString(errorMessage));
         req.setAttribute("rule", rule);
         log.error("Error saving rule: " + rule);
         th.printStackTrace();
         return mapping.findForward("showRuleSaved");
      }
   }

   /**
    * Static so it can run without an action instance; the caller supplies the services. It builds
    * a new rule or a shell for an existing one, copies the form values, runs the syntax checker to
    * derive dependencies and variable usage, and saves through the repository.
    */
   public static RuleItem saveRuleFromValues(String multiOrgIdStr, String ruleTypeIdStr, String ruleVersionStr,
            String baseRuleIdStr, String ruleIdStr, String lockVerStr, String ruleName, String ruleDesc, String ruleCode,
					 	String queueIdStr, String alertType, String execOrderTypeStr, String execOrderPrtyStr,
            String alertReason, String userName, RulesService _rulesService, RuleRepositoryService _ruleReposService, MultiOrgService _multiOrgService,
					 	BusinessUnitItem workingBusinessUnitItem, String transactionType, String guidedRule)
   		throws ServiceException, OptimisticLockException {

   	// transactionType must be numeric; null or other text throws NumberFormatException before
   	// anything else is done.
   	Integer transactionTypeId = Integer.valueOf(transactionType);
   	TransactionDefinition transaction = _ruleReposService.getTransactionDefinition(new Long(transactionTypeId.intValue())) ;

      MultiOrgNode node = null;
      if (!StringUtil.isEmptyIgnoreSpace(multiOrgIdStr)) {
         // An empty multi-org id leaves node null, and the rule's multi-org node id is then left
         // as it is.
         node = _multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));
         _multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));
      }

      Collection ruleTypes = _rulesService.getRuleTypes(); // later, get rule type based up on selected MultiOrgId
      RuleType ruleType = null;
      Iterator iter = ruleTypes.iterator();
      // The rule type is found by a linear search of all rule types; a non-numeric ruleTypeIdStr
      // throws NumberFormatException, and an unknown id leaves ruleType null.
      while (iter.hasNext()) {
         RuleType type = (RuleType) iter.next();
         if (type.getId().equals(new Integer(ruleTypeIdStr))) {
            ruleType = type;
            break;
         }
      }
      RuleItem rule;
      // A blank rule id creates a new rule through the repository for the working unit and
      // transaction type.
      if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
         rule = _ruleReposService.addRule(ruleType, workingBusinessUnitItem, transactionTypeId);
      } else {
         // An existing rule is not loaded. A fresh bean gets its id, base id, version and lock
         // version from the form, and the lock version goes with it into saveItem, which declares
         // OptimisticLockException.
         rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
         rule.setId(new Integer(ruleIdStr));
         ((RuleItemImpl) rule).setBaseRuleId(new Integer(baseRuleIdStr));
         ((RuleItemImpl) rule).setVersion(new Integer(ruleVersionStr));
         rule.setLockVersion(new Short(lockVerStr));
         // The transaction definition is attached only on this path; a new rule gets its
         // transaction type through addRule above.
         rule.setTransactionType(transaction);
      }
      rule.setName(ruleName);
      rule.setDescription(ruleDesc);
      rule.setCode(ruleCode);
      rule.setRuleType(ruleType);
      if (node != null) {
         rule.setMultiOrgNodeId(node.getId());
      }
	   rule.setGuidedRule(Boolean.valueOf(guidedRule));
	   

      // if rule is new, then set workflow to Coding
      if (rule.getWorkflow() == null) {
         // Any rule whose workflow is still null at this point is given the Coding workflow.
         rule.setWorkflow(Workflow.CODING);
      }
      // Set queue id into rule
      if (!StringUtil.isEmptyIgnoreSpace(queueIdStr)) {
         // A blank queue id clears the queue instead of keeping an earlier value.
         rule.setQueueId(new Integer(queueIdStr));
      } else { // if not in request as select value or request parm, set to null
         rule.setQueueId(null);
      }
      // Set alert code into rule
      rule.setAlertTypeCode(alertType);

      // executionOrderType: Are we a Main, Pre or Post Rule?  Also, Rule Priority is assigned.
      Integer executionOrderType = new Integer(0);
      // The execution order type is required and numeric; the 0 assigned on the previous line is
      // always replaced.
      executionOrderType = new Integer(execOrderTypeStr);

      // initialize priority to the default,
      // but only for pre and post rules do we set an actual rule priority
      rule.setExecutionOrderPriority(RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
      
      // Main rules always keep the default priority; pre and post rules take the submitted
      // priority when there is one. For example, a post rule with "7" gets 7, while a main rule
      // with "7" keeps the default.
      if (executionOrderType.intValue() != RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE.intValue()) {
         if (execOrderPrtyStr != null) {
            rule.setExecutionOrderPriority(new Integer(execOrderPrtyStr));
         }
      }
      
      rule.setExecutionOrderType(executionOrderType);

      // Property rule_code_80_columns_ind equal to "1" turns on the checker's 80-column mode.
      RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(_rulesService.getProperty("rule_code_80_columns_ind")));
      
      //Check and set ruleDependencies
      checker.check();
      // The getters used from here on read the results of the preceding check() call, so it must
      // run first; the prerequisite rule ids it finds become the rule's dependencies.
      rule.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
      
      // note whether exit remaining actions exist
      ((RuleItemImpl) rule).setActionExitRules(new Boolean(checker.hasExitRemainingRules()));
      // and set template texts
      ((RuleItemImpl) rule).setTemplateTexts(checker.getTemplateTexts());

      
      // Used and changed variable ids are stored as space-separated strings, the same form
      // modifyRule gives the editor.
      String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
      String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
      rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
      rule.setUsedLookupLists(checker.getLookupListUsed());

      rule.setAlertReason(alertReason);
      ((RuleItemImpl) rule).setCheckoutUser(userName);

      // The rule returned by saveItem replaces the local reference, and the checker is attached to
      // that returned object so callers can read its results.
      rule = (RuleItem) _ruleReposService.saveItem(rule);
      // keep the checker with the saved rule
      rule.setChecker(checker);
      return rule;
   }
   
   /**
    * Save the new or updated priority values for the rules.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that will refresh the rule list page (based on folder by workflow)
    */
   @CSRFProtect
   public ActionForward saveRulePriority(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                 HttpServletResponse res) throws ApplicationException {
	   CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
   
	   if (log.isDebugEnabled()) {
		   log.info("Entering saveRule: " + StringUtils.toString(req.getParameterMap()));
	  }
	   String rule_id;
	   String rule_priority;
	   String [] ruleParams;
	   String [] rulesDragged;
	   String [] rulesChanged;
	   String userName;

	   _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.saveRulePriority");
	   userName = (String) req.getSession().getAttribute("username");

	   // rulesPriorityChanged has the form "id:priority,id:priority" and draggedRules lists ids.
	   // For "101:3,205:1" with dragged "205", rule 101 is saved with priority 3 and no timestamp
	   // update, and rule 205 with priority 1 and a timestamp update.
	   rulesChanged = StringUtil.split(req.getParameter("rulesPriorityChanged"), ",");
	   rulesDragged = StringUtil.split(req.getParameter("draggedRules"), ",");	   
	   for (int ii = 0; ii < rulesChanged.length; ii++) {
		   boolean doUpdateTimestamp = false;
		   ruleParams = StringUtil.split(rulesChanged[ii], ":");
		   rule_id = ruleParams[0];
		   // An entry without a ":" leaves ruleParams with a single element and throws
		   // ArrayIndexOutOfBoundsException here.
		   rule_priority = ruleParams[1];
		   
		   for (int i = 0; i < rulesDragged.length; i++) {
			   if (rule_id.equals(rulesDragged[i])) {
				   doUpdateTimestamp = true;
			   }
		   }
		   // Each changed rule is saved on its own, so a failure part way through leaves the
		   // earlier priority changes saved.
		   _ruleReposService.saveItem(rule_priority, userName, rule_id, doUpdateTimestamp);
	   }

	   String ruleFolder = "Coding";
	   ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
	   // listRules reads prioritizeRules=yes and lastRulePriorityTabView to reopen the
	   // prioritization view on the tab that was active.
	   redirect.addParameter("prioritizeRules", "yes");
	   
	   // remember last active tab so we can reset it once Prioritize Rules is refreshed
	   redirect.addParameter("lastRulePriorityTabView", req.getParameter("activeTab"));
	   
	   // "save" and "reset" choose their message keys and any other value adds no message; a
	   // missing changeType throws NullPointerException on toString().
	   if (req.getParameter("changeType").toString().equals("save")) {
		   redirect.addParameter("confirmationMessage", "rules.ruleAction.prioritiesSaved.txt");
	   } else if (req.getParameter("changeType").toString().equals("reset")){
		   redirect.addParameter("confirmationMessage", "rules.ruleAction.prioritiesReset.txt");
	   } 

	   return redirect;
   }

   /**
    * Delete the rules in the rule repository.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that will refresh the rule list page (based on folder by workflow)
    */
	@CSRFProtect
   public ActionForward deleteRules(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                    HttpServletResponse res) throws ApplicationException {
      CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.deleteRules");
      String ruleIdStr = req.getParameter("idList");
      String lockVersionStr = req.getParameter("lockVersionList");
      String workflow = req.getParameter("workflow");

      if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
      }
      
      // The redirect is built before the delete so that success and every failure path return to
      // the same folder.
      ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
      redirect.addParameter("workflow", workflow);
      redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
      
      // Ids are keyed in a HashMap, so a repeated id keeps its last lock version, and deletion
      // follows the map's key order, not the submitted order.
      Map<Integer, RuleItemListEntry> ruleMap = tokenize(ruleIdStr, lockVersionStr);
      List<Integer> ruleIds = new ArrayList<Integer>(ruleMap.keySet());
      List ruleItems = new ArrayList();
      try {        
         for (Iterator iter = ruleIds.iterator(); iter.hasNext();) {
            Integer ruleId = (Integer) iter.next();
            // Delete needs only a shell rule carrying the id, the folder's workflow and the
            // submitted lock version.
            RuleItem rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
            rule.setId(ruleId);
            rule.setWorkflow(Workflow.fromString(workflow));
            RuleItemListEntry ruleEntry = (RuleItemListEntry)ruleMap.get(ruleId);
            rule.setLockVersion(ruleEntry.getLockVersion());
            ruleItems.add(rule);
         }
         _ruleReposService.deleteRules(ruleItems, req.getLocales());
         redirect.addParameter("confirmationMessage", "rules.ruleAction.rulesDeleted.txt");
         return redirect;
      } catch (OptimisticLockException e) {
         // Optimistic lock failures and other service failures produce the same multi-select "not
         // updated" message with the exception text.
         setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
         return redirect;
      } catch (ServiceException e) {
         setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
         return redirect;
      }
   }

   /**
    * Empty the trash - delete all the rules that are in the trash bin.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that will refresh the rule list page (based on folder by workflow)
    */
	@CSRFProtect
   public ActionForward emptyTrash(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                   HttpServletResponse res) throws ApplicationException {
      CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.emptyTrash");
      ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
      try {
        
         // Every rule in the Trash workflow of the working unit is deleted, and each shell takes
         // its workflow from the entry's own state.
         List ruleEntries = _ruleReposService.getItems(new Workflow[] {Workflow.TRASH}, null, 
        		 										_authorizationManager.getWorkingBusinessUnitItem().getBuId(), false, null);
         List rules = new ArrayList();
         for (Iterator iter = ruleEntries.iterator(); iter.hasNext();) {
            RuleItemListEntry ruleEntry = (RuleItemListEntry) iter.next();
            RuleItem rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
            rule.setId(ruleEntry.getId());
            rule.setLockVersion(ruleEntry.getLockVersion());
            rule.setWorkflow(Workflow.fromString(ruleEntry.getWorkflowState()));
            rules.add(rule);
         }
         _ruleReposService.deleteRules(rules, req.getLocales());
      } catch (OptimisticLockException e) {
      }
      redirect.addParameter("workflow", "Trash");
      redirect.addParameter("confirmationMessage", "rules.ruleAction.rulesInTrashDeleted.txt");
      redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
      return redirect;
   }


   /**
    * Process the workflow state transition.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that will refresh the rule list page (based on folder by workflow)
    */
	@CSRFProtect
   public ActionForward processStateTransition(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                               HttpServletResponse res) throws ApplicationException {
      CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.processStateTransition");
      String ruleIdStr = req.getParameter("idList");
      String lockVersionStr = req.getParameter("lockVersionList");
      String workflow = req.getParameter("workflow");
      String destWorkflowStr = req.getParameter("destWorkflow");
      String emailStr = req.getParameter("emailList");
      String userNotes = req.getParameter("userNotes");
      String fromEmail = req.getParameter("fromEmailAddress");
      String userId = req.getParameter("userId");

      // The rule id list is required; lock versions are paired with it by tokenize.
      if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
      }

      Workflow srcWorkflow = Workflow.fromString(workflow);
      // An unrecognised source or destination workflow stops the request; the message text and the
      // raw name are HTML-encoded together.
      if (srcWorkflow == null) {
         throw new ApplicationException(ESAPI.encoder().encodeForHTML(new ResourceEntry("rules.appException.ruleActions.UnrecognizedWorkflow.txt").getValue()
                  + workflow));
      }

      Workflow destWorkflow = Workflow.fromString(destWorkflowStr);
      if (destWorkflow == null) {
         throw new ApplicationException(ESAPI.encoder().encodeForHTML(new ResourceEntry("rules.appException.ruleActions.UnrecognizedWorkflow.txt").getValue()
                  + destWorkflowStr));
      }

      Map ruleMap = null;
      try {
         ruleMap = tokenize(ruleIdStr, lockVersionStr);
      } catch (Exception e) {
         // Any tokenizing failure, such as a non-numeric id or lock version, is reported as a
         // missing rule id.
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
      }

      List emailList = new ArrayList();
      if (!StringUtil.isEmptyIgnoreSpace(emailStr)) {
         // Email addresses are split on commas; StringTokenizer skips empty tokens, so "a,,b"
         // gives two addresses.
         StringTokenizer strtok = new StringTokenizer(emailStr, ",");
         while (strtok.hasMoreTokens()) {
            String email = strtok.nextToken();
            emailList.add(email);
         }
      }
      ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
      redirect.addParameter("workflow", workflow);
      redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
      if (!StringUtil.isEmptyIgnoreSpace(userId)) {
         redirect.addParameter("userId", userId);
      }
      // The transition details carry the source and destination state names, the sender, the
      // recipient list and the user's notes for the workflow service.
      WorkflowDetail details = new WorkflowDetail();
      details.setSource(srcWorkflow.getState());
      details.setDestination(destWorkflow.getState());
      details.setFromEmailAddress(fromEmail);
      details.setToEmailAddress(emailList);
      details.setUserNotes(userNotes);

      try {
         Long businessUnitId = ((BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem()).getBuId();
    	  // The whole selection moves in one call that checks each rule's lock version against
    	  // ruleMap.
    	  _ruleWorkflowService.updateStateWithOptimisticCheck(ruleMap, details, req.getLocales(), businessUnitId);
      } catch (RuleSyntaxException e) {
         RuleItem ruleItem = e.getRule();
         // A syntax error names the failing rule and its version, and the checker's error lines
         // are passed along as errorDetails for listRules to split.
         setSyntaxErrorFailureMessagesForListView(redirect, ruleItem.getName(), "" + ruleItem.getVersion(), e, req.getLocales());
         return redirect;
      } catch (OptimisticLockException e) {
         setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
         return redirect;
      } catch (ServiceException e) {
         setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
         return redirect;
      }
      // Need to determine canned messages based on workflow source/destination.
      if (srcWorkflow.equals(destWorkflow) && destWorkflow.equals(Workflow.TESTING)) {
         redirect.addParameter("confirmationMessage", "rules.ruleAction.requestedApproval.Production.txt");
      } else if (srcWorkflow.equals(destWorkflow) && destWorkflow.equals(Workflow.PRODUCTION)) {
         redirect.addParameter("confirmationMessage", "rules.ruleAction.requestedApproval.Deactivated.txt");
      } else {
         redirect.addParameter("confirmationMessage", "rules.ruleAction.transitionedTo." + destWorkflow.getState() + ".txt");
      }
      return redirect;
   }

   /**
    * Creates a new version of the selected rule.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that will refresh the rule list page (based on folder by workflow)
    */
	@CSRFProtect
   public ActionForward createVersion(ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                      HttpServletResponse res) throws ApplicationException {
      CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createVersion");
      String ruleId = req.getParameter("id");
      String baseRuleId = req.getParameter("baseRuleId");
      String ruleName = req.getParameter("name");
      String version = req.getParameter("version");
      String lockVersion = req.getParameter("lockVersion");
      // executionOrderPriority is parsed before the id check, so a missing or non-numeric priority
      // throws NumberFormatException even when the id is also missing.
      Integer executionOrderPriority = Integer.valueOf(req.getParameter("executionOrderPriority"));
      String workflow = req.getParameter("workflow");

      if (StringUtil.isEmptyIgnoreSpace(ruleId)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
      }
      RuleItem rule = null;

      ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
      redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
      redirect.addParameter("workflow", workflow);
      redirect.addParameter("baseRuleId", baseRuleId);
      RuleItem newVersion = null;
      try {
         rule = _ruleReposService.getRepositoryRule(new Integer(ruleId));
         // Versioning stops when the rule is gone or its stored lock version differs from the
         // submitted one; for example, the page sent 3 but the repository now holds 4.
         if (rule == null || rule.getLockVersion().shortValue() != (new Short(lockVersion)).shortValue()) {
            setOptimisticLockFailureMessagesForListView(redirect, ruleId, ruleName, version,
                     ResourceBundleUtil.getString("rules.ruleAction.ruleVersionChanged.txt", req.getLocales()));
            return redirect;
         } else {
            Long businessUnitId = ((BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem()).getBuId();
    		      WorkflowChangeResponse response = _ruleWorkflowService.createVersion(rule, req.getLocales(), businessUnitId);
            // The first rule in the workflow response is taken as the new version, and the
            // priority submitted with the request is set on it.
            newVersion = (RuleItem) response.getRules().get(0);
            newVersion.setExecutionOrderPriority(executionOrderPriority);
         }
      } catch (OptimisticLockException e) {
         setOptimisticLockFailureMessagesForListView(redirect, ruleId, ruleName, version,
                  e.getLocalizedMessage(req.getLocales()));
         return redirect;
      } catch (ServiceException e) {
        setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
        return redirect;
      }
      redirect.addParameter("confirmationMessage", "rules.ruleAction.newVersionIn.Coding.fmt.txt");
      // The rule name fills the placeholder of the formatted "new version in Coding" message.
      redirect.addParameter("confirmationMsgParams", rule.getName());
      return redirect;
   }

   /**
    * @param redirect
    * @param e
    */
   private void setWorkflowChangeFailureMessages(ActionRedirect redirect, ApplicationException e, Enumeration<Locale> locales) {
     // Gives a generic "operation not completed" key, with the exception's localized text made
     // safe for JavaScript.
     redirect.addParameter("confirmationMessage", "rules.ruleAction.opNotCompleted.txt");
      redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
   }

   /**
    * @param redirect
    * @param id
    * @param name
    * @param version
    * @param message
    */
   private void setOptimisticLockFailureMessagesForListView(ActionRedirect redirect, String id, String name, 
                                                         String version, String message) {
      // The message placeholders are passed as "name|version", for example "Big Spend|2" for the
      // page to format.
      redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg1.fmt.txt");
      redirect.addParameter("confirmationMsgParams", name + "|" + version);
      redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message));
   }

   /**
    * @param redirect
    * @param e
    * @param locales
    */
   private void setOptimisticLockFailureMessagesForMultiSelectList(ActionRedirect redirect, ApplicationException e,
                                                                   Enumeration<Locale> locales) {
      // Used for multi-rule operations, where no single rule name is available, so only the
      // exception text is shown.
      redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg2.txt");
      redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
   }

   /**
    * @param redirect
    * @param e
    */
   private void setSyntaxErrorFailureMessagesForListView(ActionRedirect redirect, String name, String version, RuleSyntaxException e,
                                                         Enumeration<Locale> locales) {
      // The leading space separates the exception text from whatever the page puts before it.
      String errorMsg = " " + e.getLocalizedMessage(locales);
      redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg3.fmt.txt");
      redirect.addParameter("confirmationMsgParams", name + "|" + version);
      redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(errorMsg));
      String errorDetails = StringUtils.getJavascriptSafeString(e.getErrorMessages());
      // The escaped error details are capped: text longer than 512 characters is cut to its first
      // 511 characters plus "...", 514 in all.
      if (errorDetails.length() > 512) {
         errorDetails = errorDetails.substring(0, 511) + "...";
      }
      redirect.addParameter("errorDetails", errorDetails);
   }

   /**
    * Pairs ids and lock versions by position and stops at the shorter list. "4,9,12" with "1,2"
    * gives {4: lock 1, 9: lock 2} and ignores 12; a non-numeric token throws
    * NumberFormatException, and a repeated id keeps its last pair.
    */
   private Map<Integer, RuleItemListEntry> tokenize(String ruleIdStr, String lockVersionStr) {
      Map<Integer, RuleItemListEntry> ruleMap = new HashMap<Integer, RuleItemListEntry>();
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
    * Walks the submitted pairs in order and picks the first loaded rule matching each id and lock
    * version. The "id.lock" keys in gotSoFar stop a pair submitted twice from being printed twice;
    * rules matching no pair are dropped.
    */
   private List getRulesInDisplayedOrder(List ruleList, String ruleIdStr, String lockVersionStr) {
      List orderedRuleList = new ArrayList();
      Set gotSoFar = new HashSet(); // tracks which combos we have got so far
      StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
      StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
      while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
         Integer ruleId = new Integer(ruleIdtok.nextToken());
         Short lockVersion = new Short(lockVersiontok.nextToken());
         for (Iterator it = ruleList.iterator(); it.hasNext();) {
            RuleItemImpl rule = (RuleItemImpl) it.next();
            if (rule.getId().equals(ruleId) && rule.getLockVersion().equals(lockVersion)
                     && !gotSoFar.contains(ruleId + "." + lockVersion)) {
               orderedRuleList.add(rule);
               gotSoFar.add(ruleId + "." + lockVersion);
               break;
            }
         }
      }
      return orderedRuleList;
   }

   /**
    * The skip names are sorted first because the lookup is a binary search; every other parameter
    * is copied into a request attribute of the same name.
    */
   public static void setParametersAsAttributes(HttpServletRequest req, String[] ignoreParameterNames) {
      List skipNamesList = ListUtil.asList(ignoreParameterNames);
      ListUtil.sort(skipNamesList);
      for (Enumeration params = req.getParameterNames(); params.hasMoreElements();) {
         String name = (String) params.nextElement();
         if (ListUtil.binarySearch(skipNamesList, name) < 0) {
            req.setAttribute(name, req.getParameter(name));
         }
      }
   }

   public static void setParametersAsAttributes(HttpServletRequest req) {
      // Delegates to WebUtil with a null skip list, not to the overload above.
      WebUtil.setParametersAsAttributes(req, null);
   }

   /**
    * Estimates session size by serializing every attribute name and value into memory and counting
    * the bytes. On an IOException, such as a value that cannot be serialized, the trace is printed
    * and the bytes written so far are returned; a null session gives 0.
    */
   public static int getSessionSize(HttpSession session) {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      if (session == null)
         return 0;
      try {
         ObjectOutputStream oa = new ObjectOutputStream(ba);
         for (Enumeration en = session.getAttributeNames(); en.hasMoreElements();) {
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

   /**
    * Turns the repository's four classifications of possible prior rules into ExecutionEntryBeans,
    * in the order unrelated, directly related, closely related, unresolved. Directly related and
    * unresolved entries get priority 1, the others 0, and unresolved entries are also marked
    * unresolved.
    */
   private List getPossibles(RuleItem rule) throws ServiceException {

      List closelyRelated = new ArrayList();
      List directlyRelated = new ArrayList();
      List unRelated = new ArrayList();
      List unResolved = new ArrayList();
      List possibles = new ArrayList();

      // The repository fills the four caller-supplied lists in place; they start empty, so only
      // its results end up in them.
      _ruleReposService.getPossibleRulePriors(rule, directlyRelated, 
    		  closelyRelated, unRelated, unResolved);

      Iterator possibleIter = unRelated.iterator();
      while (possibleIter.hasNext()) {
         RuleItemSelection ruleItemSelection = (RuleItemSelection) possibleIter.next();
         ExecutionEntryBean one = new ExecutionEntryBean();
         one.setId(ruleItemSelection.getId().toString());
         one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
         one.setName(ruleItemSelection.getName());
         // need the type
         one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
         // need the ordering so we can display Preexecution at the top, Postexecution at the bottom
         one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
         one.setWorkFlowState(ruleItemSelection.getWorkflowState());
         // need the order in the precedence table
         one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());

         one.setPriority(0);
         if (log.isDebugEnabled()) {
            log.info("Unrelated: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
         }
         possibles.add(one);
      }
      Iterator relatedIter = directlyRelated.iterator();
      while (relatedIter.hasNext()) {
         RuleItemSelection ruleItemSelection = (RuleItemSelection) relatedIter.next();
         ExecutionEntryBean one = new ExecutionEntryBean();
         one.setId(ruleItemSelection.getId().toString());
         one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
         one.setName(ruleItemSelection.getName());
         // need the type
         one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
         // need the ordering so we can display Preexecution at the top, Postexecution at the bottom
         one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
         one.setWorkFlowState(ruleItemSelection.getWorkflowState());
         // need the order in the precedence table
         one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());

         one.setPriority(1);
         if (log.isDebugEnabled()) {
            log.info("DirectlyRelated: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
         }
         possibles.add(one);
      }
      relatedIter = closelyRelated.iterator();
      while (relatedIter.hasNext()) {
         RuleItemSelection ruleItemSelection = (RuleItemSelection) relatedIter.next();
         ExecutionEntryBean one = new ExecutionEntryBean();
         one.setId(ruleItemSelection.getId().toString());
         one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
         one.setName(ruleItemSelection.getName());
         // need the type
         one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
         // need the ordering so we can display Preexecution at the top, Postexecution at the bottom
         one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
         one.setWorkFlowState(ruleItemSelection.getWorkflowState());
         // need the order in the precedence table
         one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());

         one.setPriority(0);
         if (log.isDebugEnabled()) {
            log.info("CloselyRelated: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
         }
         possibles.add(one);
      }

      for (Iterator it = unResolved.iterator(); it.hasNext();) {
         final RuleItemSelection ruleItemSelection = (RuleItemSelection) it.next();
         ExecutionEntryBean one = new ExecutionEntryBean();
         one.setId(ruleItemSelection.getId().toString());
         one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
         one.setName(ruleItemSelection.getName());
         // need the type
         one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
         // need the ordering so we can display Preexecution at the top, Postexecution at the bottom
         one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
         one.setWorkFlowState(ruleItemSelection.getWorkflowState());
         // need the order in the precedence table
         one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
         one.setResolved(false);

         one.setPriority(1);
         if (log.isDebugEnabled()) {
            log.info("UnResolved: " + one.getBaseRuleId() + " " + ruleItemSelection.getId().toString());
         }
         possibles.add(one);
      }

      // Zero pad the base rule ids
      int maxLength = -1;
      // The longest base rule id sets the padding width, so ids sort correctly as text. With ids
      // "7" and "123", maxLength is 3 and "7" becomes "007".
      for (Iterator it = possibles.iterator(); it.hasNext();) {
         int len = ((ExecutionEntryBean) it.next()).getBaseRuleId().length();
         if (maxLength < len)
            maxLength = len;
      }

      for (Iterator it = possibles.iterator(); it.hasNext();) {
         final ExecutionEntryBean one = (ExecutionEntryBean) it.next();
         String baseRuleId = one.getBaseRuleId();
         // Padding is taken from a five-character string, so it covers ids that are up to five
         // digits shorter than the longest one.
         one.setBaseRuleIdZeroPad("00000".substring(0, maxLength - baseRuleId.length()) + baseRuleId);
      }

      return possibles;
   }

   private static Date parseTxnDate(SimpleDateFormat dateFormat, String value) throws ParseException {
      // the fraction is read as milliseconds, so keep only its first three digits
      return dateFormat.parse(value.replaceFirst("(\\.\\d{3})\\d+", "$1"));
   }

   /**
    * Returns -1 instead of failing for null or non-numeric text.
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

   /**
    * Returns the user's multi-org nodes whose key starts with the business unit's trimmed root
    * key. This is a plain prefix test, so root key "A1" also matches a key such as "A10".
    */
   private List<MultiOrgNode> UNUSED_getAvailableMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)
            throws ServiceException, ApplicationException {
      String buRootKey = businessUnit.getRootMultiOrgNodeKey().trim();
      List<MultiOrgNode> userNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
      List<MultiOrgNode> availableUserNodes = new ArrayList<MultiOrgNode>();
   
      for (MultiOrgNode userNode : userNodes) {
         if (userNode.getKey().startsWith(buRootKey)) {
            availableUserNodes.add(userNode);
         }
      }
      if (log.isDebugEnabled()) {
         log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey() 
        		+ "\nuserNodes: " + userNodes
        		);
      }
      return availableUserNodes;
   }

   /**
    * Returns the tenant multiorgs common to the business unit and the user.
    * @param businessUnit
    * @param tolerateNothingInCommon
    * @return
    * @throws ServiceException
    * @throws ApplicationException
    */
   private List<MultiOrgNode> SAVE_getCommonTenantMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)  
   		throws ServiceException,  ApplicationException {
      // Intersects the tenant nodes usable by the business unit with those usable by the user's
      // nodes, comparing trimmed keys. A key repeated in the user's list adds the business unit
      // node more than once.
      List<MultiOrgNode> buTenantNodes = _rulesService.getUsableTenantNodes();
      List<MultiOrgNode> userNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
      List<MultiOrgNode> userTenantNodes = _rulesService.getUsableTenantNodes(userNodes);
      List<MultiOrgNode> commonTenantNodes = new ArrayList<MultiOrgNode>();
   
      for (MultiOrgNode buTenantNode : buTenantNodes) {
         for (MultiOrgNode userTenantNode : userTenantNodes) {
            if (userTenantNode.getKey().trim().equals(buTenantNode.getKey().trim())) {
               commonTenantNodes.add(buTenantNode);
            }
         }
      }
      // Unless the caller tolerates it, an empty intersection becomes an ApplicationException
      // whose text names the unit, the user and both node lists.
      if ( ! tolerateNothingInCommon && commonTenantNodes.size() == 0) {
         String msg = "The current business unit '" + businessUnit.getBuName()
                  + "' can create and modify rules for " + "tenant multiorgs " + buTenantNodes
                  + " but user '" + _authorizationManager.getUsername() 
                  + "' is authorized only for multiorgs " + userNodes + " in tenant multiorgs " + userTenantNodes;
         throw new ApplicationException(msg.toString());
      }
      if (log.isDebugEnabled()) {
         log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey() 
        		+ "\nbuTenantNodes: " + buTenantNodes
            + "\nuserNodes: " + userNodes 
            + "\nuserTenantNodes: " + userTenantNodes);
      }
      return commonTenantNodes;
   }
   
   /**
    * Get the list of transactions the selected rule fired on.
    * 
    * @param mapping
    * @param form
    * @param req
    * @param res
    * @return actionForward that leads to the detail page.
    */
   public ActionForward showTxnsFired(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
      // The rule id is required. buildId is passed to the query and later parsed as a number for
      // decoding; when it is missing or non-numeric, decoding any row throws
      // NumberFormatException.
      String ruleId = req.getParameter("id");
      String buildId = req.getParameter("buildId");
     

      if (StringUtil.isEmptyIgnoreSpace(ruleId)) {
         throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
      }
      ActionForward forward = mapping.findForward("detail");
      req.setAttribute("showTxns", true);
      // Loads the transactions the rule fired on, optionally limited to a build; the field,
      // user-variable and lookup-key filters are null here.
      List<HashMap<String, Object>> txnsFired = _ruleReposService.getTxns(ruleId, buildId, null, null, null, _rulesService);
      //Sort txnsFired by date, oldest first
      if(txnsFired != null){
             // Sorts oldest first before any value is rewritten, because the comparator must parse
             // the raw stored format. The format is chosen by whether the first row has
             // SEGMENT_DATA, both rows are parsed with it, and any parse failure makes the pair
             // compare as equal.
             Collections.sort(txnsFired, new Comparator<HashMap<String, Object>>() {
             @Override
             public int compare(HashMap<String, Object> one, HashMap<String, Object> two) {
              Timestamp timestamp_one = null;
              Timestamp timestamp_two = null;
              try{
                    String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
                    if(one.get("SEGMENT_DATA") != null){
                        sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
                    Date parsedDate_one = parseTxnDate(dateFormat, (String)one.get("RQO_PROC_UTC_DATETIME"));
                    Date parsedDate_two = parseTxnDate(dateFormat, (String)two.get("RQO_PROC_UTC_DATETIME"));
                    timestamp_one = new java.sql.Timestamp(parsedDate_one.getTime());
                    timestamp_two = new java.sql.Timestamp(parsedDate_two.getTime()); 
                    if(timestamp_one == null)
                    {
                        if(timestamp_two == null)
                        {
                            return 0;
                        }else 
                            return 1;
                    }else if(timestamp_two == null)
                    {
                        return -1;
                    }else 
                       return timestamp_one.compareTo(timestamp_two);
                    }catch(Exception e){
                          return 0;
                  }
             }});
      }
      // Holds one merged map for each run of consecutive rows with the same transaction id.
      List<HashMap> newTxnsFired = new ArrayList<HashMap>();//txnsFired with out duplicate user variables
      VariableDataDecoder vd = new VariableDataDecoder();
      for (int i = 0; txnsFired != null && i < txnsFired.size(); i++) {//Loop for txns in the list to decode user variables
         // Each row is parsed in its own stored format and rewritten as "yyyy-MM-dd HH:mm:ss"; a
         // row that fails to parse keeps its original text.
         String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
         if(txnsFired.get(i).get("SEGMENT_DATA") != null){
                 sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
         }
         SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);

         try {
            Date parsedDate = parseTxnDate(dateFormat, (String) txnsFired.get(i).get("RQO_PROC_UTC_DATETIME"));
            SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            txnsFired.get(i).put("RQO_PROC_UTC_DATETIME", dt1.format(parsedDate));
         } catch (ParseException e1) {
         }
         //checking if txnId is equal to previous txnId
         boolean newTxn = true;
         
         if(i == 0){
            //Do nothing
         }else{
            // A row starts a new transaction only when its CMX_TRAN_ID differs from the previous
            // row's in sorted order. Rows with the same id separated by another id therefore start
            // separate entries, which the merge pass further down combines.
            if(newTxnsFired.size() > 0)
                newTxn = txnsFired.get(i-1).get("CMX_TRAN_ID").equals(txnsFired.get(i).get("CMX_TRAN_ID"))? false : true;
         }

         //initialize the tranId and other fields if it is a new transaction
                  
   	    	if(newTxn){
   	    		newTxnsFired.add(txnsFired.get(i));
   	    	}int k = 0;
            // k points at the last merged entry, where this row's decoded variables are added.
            if(newTxnsFired.size() > 0)
               k = newTxnsFired.size()-1;

          byte[] vxxData = null;// unencoded vxxData
          String segmentIdVersion = (String) txnsFired.get(i).get("VXX_SEG_ID_VERSION");
          Encoding encoding = null;
          // Sets the charset names on the shared ASCII and EBCDIC Encoding values from
          // configuration, and this runs again for every row.
          Encoding.ASCII.setCharsetName(_rulesService.getProperty("midtier_encoding_charset_name_for_java"));
          Encoding.EBCDIC.setCharsetName(_rulesService.getProperty("mainframe_encoding_charset_name_for_java"));

          // Only "A" selects ASCII; any other value, including a missing ENCODING, selects EBCDIC.
          if("A".equals((String) txnsFired.get(i).get("ENCODING"))){
             encoding = Encoding.ASCII;
          } else {
             encoding = Encoding.EBCDIC;
          }
          LinkedHashMap UV = new LinkedHashMap();
          
          // The rule's user-variable fields are fetched again for every row; only their business
          // names are used, as a filter on the decoded values.
          List<HashMap> ruleUserVariableFields = _ruleReposService.getListOfFields(ruleId, "true");

          List<String> uvArr = new ArrayList<String>();
          for (int uv = 0; uv < ruleUserVariableFields.size(); uv++) {
             uvArr.add((String) ruleUserVariableFields.get(uv).get("FIELDBUSINESSNAME"));
          }
          String[] simpleArray = new String[uvArr.size()];
          uvArr.toArray(simpleArray);


             //decoding the data
          if((byte[])( ((byte[])(txnsFired.get(i).get("SEGMENT_DATA"))) ) != null){
        		 vxxData = ((byte[])( ((byte[])(txnsFired.get(i).get("SEGMENT_DATA"))) ) );
          }else if(txnsFired.get(i).get("VARIABLE_DATA_00") != null){
        	// join the variable data columns before decoding
          	 StringBuffer outputStream = new StringBuffer();
          	 for(int j = 0; j<9; j++){
          		 String variableData = (String) txnsFired.get(i).get("VARIABLE_DATA_0"+j);
          		 if(variableData != null){
          			 outputStream.append(variableData);
          		 }
          	 }
          	 
          	vxxData = Base64.decodeBase64(outputStream.toString());
          }
          
          if(vxxData != null){
             try {
				// Only SASParsingException is caught and logged; the row then keeps its undecoded
				// columns, and the loop moves on.
				UV = vd.decodeVxxData(req.getLocales(), null, segmentIdVersion, Integer.parseInt(buildId), encoding, vxxData);
				Set<String> keys = UV.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String uv = it.next();
					// Only decoded names in the rule's user-variable list are kept. For a variable
					// "_score", the merged entry also gets "VXX_UVR_ID_score",
					// "VXX_LOOKUP_KEY_score" and "FIELD_ID_score", which the page uses to link to
					// that variable's history.
					if(Arrays.asList(simpleArray).contains(uv)){
					  txnsFired.get(i).put(uv, UV.get(uv));
					  newTxnsFired.get(k).put(uv, UV.get(uv));
			          newTxnsFired.get(k).put("VXX_UVR_ID"+uv, txnsFired.get(i).get("VXX_UVR_ID"));
			          newTxnsFired.get(k).put("VXX_LOOKUP_KEY"+uv, txnsFired.get(i).get("VXX_LOOKUP_KEY"));
			          newTxnsFired.get(k).put("FIELD_ID"+uv, UV.get("FIELD_ID"+uv));
					}
				} 
			} catch (SASParsingException e) {
			   log.debug("decoding unsuccessful");
			}
          }
            // Once decoding is done, the raw columns that held the data are removed from the
            // merged entry so they do not become display columns.
            if(newTxnsFired.get(k).get("VARIABLE_DATA_00") != null){
            	// the raw variable data is not needed after decoding
            	newTxnsFired.get(k).remove("VARIABLE_DATA_00");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_01");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_02");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_03");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_04");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_05");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_06");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_07");
            	newTxnsFired.get(k).remove("VARIABLE_DATA_08");
            }else{
            	// the raw segment data is not needed after decoding
            	newTxnsFired.get(k).remove("SEGMENT_DATA");
            }
            // Encoding and segment version are needed only for decoding and are removed for the
            // same reason.
            newTxnsFired.get(k).remove("ENCODING");
            newTxnsFired.get(k).remove("VXX_SEG_ID_VERSION");

      }

       //Getting Column Names of the txns
      List<String> colNames = new ArrayList<String>();
      


      // The time, transaction id and transaction type come first. The remaining columns follow in
      // the key order of the first merged entry, leaving out VXX_BUILD_NUM and VXX_LOOKUP_KEY.
      colNames.add("RQO_PROC_UTC_DATETIME");
      colNames.add("CMX_TRAN_ID");

      colNames.add("TRANTYPE");


      // Collect the rules for each user variable column
      Map uvRules = new HashMap();
      
      if(newTxnsFired.size() > 0){
	      Set<String> keys = newTxnsFired.get(0).keySet();
	      Iterator<String> it = keys.iterator();
	      
	      while (it.hasNext()) {
	    	  String column = it.next();
	    	    if(!(("TRANTYPE").equalsIgnoreCase(column)) && !(("RQO_PROC_UTC_DATETIME").equalsIgnoreCase(column))
	    	        && !(("CMX_TRAN_ID").equalsIgnoreCase(column)) && !(("VXX_BUILD_NUM").equalsIgnoreCase(column))
	    	        && !(("VXX_LOOKUP_KEY").equalsIgnoreCase(column))){
	    	    		colNames.add(column);
        		
	    	  // Columns whose name starts with "_" are user variables, and each one gets the rules
	    	  // of this build that use it.
	    	  if (column.substring(0,1).equals("_")) {
	    		  uvRules.put(column, _ruleReposService.getUVRules(buildId, column));
	    	    	
	    	  }
	    	    }
	    }
      }
      
     
      List newTxnsFiredNoDups = new ArrayList();
      // Merges entries that share a transaction id. Later entries have their id, time, lookup key,
      // user-variable id and type removed so they cannot overwrite the first entry's values, and
      // are then removed from the list.
      for(int i = 0; i< newTxnsFired.size(); i++){
         Map newTxnRecord = new HashMap();
         Map m1 = newTxnsFired.get(i);
         newTxnRecord.putAll(m1);
         String tranId = (String)newTxnsFired.get(i).get("CMX_TRAN_ID");
         for(int j = i+1; j<newTxnsFired.size(); j++){
            String tranId2 = (String)newTxnsFired.get(j).get("CMX_TRAN_ID");
            if(tranId.equals(tranId2)){
               Map m2 = newTxnsFired.get(j);
               // Unset the values so they  does not overwrite 
               m2.remove("CMX_TRAN_ID");
               m2.remove("RQO_PROC_UTC_DATETIME");
               m2.remove("VXX_LOOKUP_KEY");
               m2.remove("VXX_UVR_ID");
               m2.remove("TRANTYPE");
               newTxnRecord.putAll(m2);
               newTxnsFired.remove(j);
            }
         }
         newTxnsFiredNoDups.add(newTxnRecord);
      }
      
      req.setAttribute("colNames", colNames);
      req.setAttribute("txnsFired", newTxnsFiredNoDups);
      req.setAttribute("ruleId", ruleId);
      // The rule name shown on the page is taken as it arrives from the request parameter.
      req.setAttribute("ruleName", req.getParameter("name")); // Name passed in from JSP
      req.setAttribute("showTxnHist", "true");
      req.setAttribute("build", buildId);
      req.setAttribute("uvRules", uvRules);
      
      return forward;
   }
   
   public ActionForward showUserVariableHistory(ActionMapping mapping, ActionForm form, HttpServletRequest req,
           HttpServletResponse res) throws ApplicationException {
      _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.showUserVariableHistory");
      // field_id selects which field the decoder returns; fieldName is the user variable's
      // business name and becomes a fixed display column.
      String field_id = req.getParameter("field_id");
      String fieldName = req.getParameter("fieldName");// user variable business name
      String vxx_uvr_id = req.getParameter("vxx_uvr_id");
      String lookup_key = req.getParameter("vxx_lookup_key");
      String buildId = req.getParameter("buildID");
     
      

     // The user-variable id and the lookup key are both required; field_id and buildID are not
     // checked here.
     if (StringUtil.isEmptyIgnoreSpace(vxx_uvr_id)) {
        throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.segmentIDMissing.txt"));
     }
     if (StringUtil.isEmptyIgnoreSpace(lookup_key)) {
        throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.lookupKeyMissing.txt"));
     }
     ActionForward forward = mapping.findForward("userVariableHistory");
    
     // Loads the history rows for one user-variable instance; the rule and build filters are null.
     List<HashMap<String, Object>> uvHist = _ruleReposService.getTxns(null, null, field_id, vxx_uvr_id, lookup_key, _rulesService);
     
     
     //Sort userVarHist by date, newest first
     if(uvHist != null){
            // Sorts newest first using the same format choice as showTxnsFired; when parsing
            // fails, the pair compares as equal.
            Collections.sort(uvHist, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> one, HashMap<String, Object> two) {
             Timestamp timestamp_one = null;
             Timestamp timestamp_two = null;
             try{
                   String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
                   if(one.get("SEGMENT_DATA") != null){
                       sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
                   }
                   SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
                   Date parsedDate_one = parseTxnDate(dateFormat, (String)one.get("RQO_PROC_UTC_DATETIME"));
                   Date parsedDate_two = parseTxnDate(dateFormat, (String)two.get("RQO_PROC_UTC_DATETIME"));
                   timestamp_one = new java.sql.Timestamp(parsedDate_one.getTime());
                   timestamp_two = new java.sql.Timestamp(parsedDate_two.getTime());
                   return timestamp_two.compareTo(timestamp_one);
                   }catch(Exception e){
                         return 0;
                 }
            }});
     
      VariableDataDecoder vd = new VariableDataDecoder();
      // Decoding runs only when the query returned a list; the date rewriting and the data-source
      // choice follow the same rules as in showTxnsFired.
      for (int i = 0; i < uvHist.size(); i++) {//Loop for txns in the list to decode user variables
         String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
         if(uvHist.get(i).get("SEGMENT_DATA") != null){
                 sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
         }
         SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);

         try {
            Date parsedDate = parseTxnDate(dateFormat, (String) uvHist.get(i).get("RQO_PROC_UTC_DATETIME"));
            SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            uvHist.get(i).put("RQO_PROC_UTC_DATETIME", dt1.format(parsedDate));
         } catch (ParseException e1) {
         }
          byte[] vxxData = null;
          String segmentIdVersion = (String) uvHist.get(i).get("VXX_SEG_ID_VERSION");
          Encoding encoding = null;
          Encoding.ASCII.setCharsetName(_rulesService.getProperty("midtier_encoding_charset_name_for_java"));
          Encoding.EBCDIC.setCharsetName(_rulesService.getProperty("mainframe_encoding_charset_name_for_java"));

          if("A".equals((String) uvHist.get(i).get("ENCODING"))){
             encoding = Encoding.ASCII;
          } else {
             encoding = Encoding.EBCDIC;
          }
          LinkedHashMap UV = new LinkedHashMap();
          
          
          //decoding the data
          if(((byte[])( ((byte[])(uvHist.get(i).get("SEGMENT_DATA"))) ) ) != null){
        		 vxxData = ((byte[])( ((byte[])(uvHist.get(i).get("SEGMENT_DATA"))) ) );
          }else if(uvHist.get(i).get("VARIABLE_DATA_00") != null){
        	// join the variable data columns before decoding
          	 StringBuffer outputStream = new StringBuffer();
          	 for(int j = 0; j<9; j++){
          		 String variableData = (String) uvHist.get(i).get("VARIABLE_DATA_0"+j);
          		 if(variableData != null){
          			 outputStream.append(variableData);
          		 }
          	 }
            
          	vxxData = Base64.decodeBase64(outputStream.toString());
          }
          if(vxxData != null){
             try {
        	 			// Unlike showTxnsFired, field_id is passed to the decoder, and every
        	 			// decoded value is copied into the row without filtering.
        	 			UV = vd.decodeVxxData(req.getLocales(), field_id, segmentIdVersion, Integer.parseInt(buildId), encoding, vxxData);
                  Set<String> keys = UV.keySet();
          				Iterator<String> it = keys.iterator();
          				while (it.hasNext()) {
          					String uv = it.next();
					  	uvHist.get(i).put(uv, UV.get(uv));
          				} 
			} catch (SASParsingException e) {
			   log.debug("decoding unsuccessful");
			}
          }
      }
     }

       //Getting Column Names of the txns
      List<String> colNames = new ArrayList<String>();
      
      
      // The fixed columns are time, transaction id, type, build number and the variable's business
      // name. The rest come from the first row's keys, minus the raw and identifier columns
      // matched ignoring case and minus fieldName, so it is not listed twice.
      colNames.add("RQO_PROC_UTC_DATETIME");
      colNames.add("CMX_TRAN_ID");
      colNames.add("TRANTYPE");
      colNames.add("VXX_BUILD_NUM");

      colNames.add(fieldName);
      // With no rows, only the five fixed columns are sent to the page.
      if(uvHist != null &&  uvHist.size() >0){
         Set<String> keys = uvHist.get(0).keySet();
   		Iterator<String> it = keys.iterator();
   		while (it.hasNext()) {
   		   String column = it.next();
             if(!(("Encoding").equalsIgnoreCase(column)) && !(("RQO_PROC_UTC_DATETIME").equalsIgnoreCase(column)) 
                     && !(("CMX_TRAN_ID").equalsIgnoreCase(column)) 
                     && !(("TRANTYPE").equalsIgnoreCase(column))
                     && !(("VXX_BUILD_NUM").equalsIgnoreCase(column))      
                     && !(("VXX_LOOKUP_KEY").equalsIgnoreCase(column))
                     && !(("VXX_SEG_ID_VERSION").equalsIgnoreCase(column)) 
                     && !(("SEGMENT_DATA").equalsIgnoreCase(column))
                     && !(("VXX_UVR_ID").equalsIgnoreCase(column))
                     && !(("variable_data_00").equalsIgnoreCase(column)) 
                     && !(("variable_data_01").equalsIgnoreCase(column)) 
                     && !(("variable_data_02").equalsIgnoreCase(column)) 
                     && !(("variable_data_03").equalsIgnoreCase(column)) 
                     && !(("variable_data_04").equalsIgnoreCase(column)) 
                     && !(("variable_data_05").equalsIgnoreCase(column)) 
                     && !(("variable_data_06").equalsIgnoreCase(column)) 
                     && !(("variable_data_07").equalsIgnoreCase(column)) 
                     && !(("variable_data_08").equalsIgnoreCase(column))
                     && !(column.equals(fieldName))){
		   colNames.add(column);
             }
         }
    }


      req.setAttribute("colNames", colNames);
      req.setAttribute("uvHist", uvHist);
      req.setAttribute("showUVHist", "true");
      req.setAttribute("fieldName", fieldName);
      req.setAttribute("buildId", buildId);

      
      
      return forward;
   }
}
