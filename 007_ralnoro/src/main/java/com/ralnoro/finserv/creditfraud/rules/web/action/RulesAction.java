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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Instances get their services once in the constructor and keep no per-request data in fields, so
 * the dispatch methods share only the services, the log and the constants. Each action method ends
 * by returning a mapping forward, an ActionRedirect to the listRules forward, or null after the
 * response has been written directly, as exportRules and setDateRange do.
 */
public class RulesAction extends DispatchAction {
    
    /**
     * Repository access for rule items, lists, history, exports, deletes and transaction lookups;
     * it is also handed as an argument to saveRuleFromValues and getTxns, which take their
     * services as parameters instead of reading these fields.
     */
    private RuleRepositoryService _ruleReposService;
    /**
     * Supplies privilege checks, configuration properties, alert-type and tenant information,
     * macro definitions, and the encoding setup that initEncoding triggers before decoding.
     */
    private RulesService _rulesService;
    /**
     * Carries out workflow state transitions and version creation; both calls receive the working
     * business unit id.
     */
    private RuleWorkflowService _ruleWorkflowService;
    private QueueService _queueService;
    private UserAdminService _userAdminService;
    /**
     * Source of the working business unit, the user's authorized alert types and the list of
     * business unit ids used when a wild unit has to be replaced.
     */
    private AuthorizationManager _authorizationManager;
    private MultiOrgService _multiOrgService;
    private ConfigurationService _configurationService;
    
    /**
     * Fallback rules view written to the session when neither the session nor the rules_view
     * property supplies a value.
     */
    private static final String RULES_VIEW_ALL = "all";
    /**
     * Used both as the session attribute name and as the property key read in listRuleFolders, so
     * the property value and the session value share one name.
     */
    private static final String RULES_VIEW_PROP = "rules_view";
   
    /**
     * Line separator listRules uses to split the errorDetails parameter into an array of lines for
     * the page.
     */
    private static final String CRLF = "\r\n";

    /**
     * Messages below are guarded by isDebugEnabled but written with info, so they appear only when
     * debug is enabled for this logger and are then recorded at info level.
     */
    protected final Log log = LogFactory.getLog(getClass().getName());

    private static final String AVAILABLE_USER_NODES = "availableUserNodes";
    private static final String COMMON_TENANT_NODES = "commonTenantNodes";
    
    /**
     * Looks up every service bean by name from the application registry; a bean of the wrong type
     * fails its cast here, when the action is constructed, rather than on the first request that
     * uses it.
     */
    public RulesAction() {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        _ruleReposService = (RuleRepositoryService)appRegistry.getBean("ruleRepositoryService");
        _rulesService = (RulesService)appRegistry.getBean("rulesService");
        _ruleWorkflowService = (RuleWorkflowService)appRegistry.getBean("ruleWorkflowService");
        _queueService = (QueueService)appRegistry.getBean("queueService");
        _userAdminService = (UserAdminService)appRegistry.getBean("userAdminService");
        _authorizationManager = (AuthorizationManager)appRegistry.getBean("authorizationManager");
        _multiOrgService = (MultiOrgService)appRegistry.getBean("multiorgService");
        _configurationService = (ConfigurationService)appRegistry.getBean("configurationService");
    }        
    
    

	/**
	 * Calls getEncoding and discards the returned value; the transaction views call this once per
	 * row before picking encodings. A ServiceException is rethrown unchecked as
	 * IllegalArgumentException, keeping the original as its cause, so callers need not declare the
	 * checked exception.
	 */
	public void initEncoding() {
		try {
			_rulesService.getEncoding();
		} catch (ServiceException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage(), e);
		}		
	}

    /**
     * Builds the folder overview page: the current user as the only listed rule writer, per-user
     * counts of Coding rules, per-user estimate counts, the deployment builds and the
     * dev-environment flag, then forwards to overview. A missing or wild business unit is refused
     * before anything else is read.
     */
    public ActionForward listRuleFolders(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        if (log.isDebugEnabled()) {
            log.info("Enter listRuleFolders: "+StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.listRuleFolders");
        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        
        // disallow a missing or wild business unit
        
        if (businessUnit == null || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
            // Switching to the first listed business unit before throwing means the next request
            // runs against a concrete unit instead of the wild one; the error message is still
            // shown for this request.
            _authorizationManager.switchBusinessUnit(_authorizationManager.getBusinessUnitIds().get(0));
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.noWildBuAllowed.txt"));
        }
        
        // get the date format, time format and date/time format from properties
        
    	if (req.getSession().getAttribute("dateFormat") == null) {
    		String dateFormat = _rulesService.getProperty("webapp.date.format");
    		if (StringUtil.isEmptyIgnoreSpace(dateFormat)) {
    			dateFormat = "MM/dd/yyyy";           // default
    		}
    		req.getSession().setAttribute("dateFormat", dateFormat); 
    		
    		String timeFormat = _rulesService.getProperty("webapp.time.format");
    		if (StringUtil.isEmptyIgnoreSpace(timeFormat)) {
    			timeFormat = "H:mm:ss";           // default
    		}
    		req.getSession().setAttribute("timeFormat", timeFormat);
    		
    		String dateTimeFormat = _rulesService.getProperty("webapp.date.time.format");
    		if (StringUtil.isEmptyIgnoreSpace(dateTimeFormat)) {
    			// The combined format is built from the two parts only when its own property is
    			// blank; with all three properties empty the session gets MM/dd/yyyy, H:mm:ss and
    			// MM/dd/yyyy H:mm:ss.
    			dateTimeFormat = dateFormat + " " + timeFormat;
    		}
    		req.getSession().setAttribute("dateTimeFormat", dateTimeFormat);
    	}
    	
        List ruleWriters = new ArrayList();
        // the current user is the only listed rule writer
        HttpSession session = req.getSession();
        AuthorizedPrincipal principal = (AuthorizedPrincipal)
                session.getAttribute("PRINCIPAL");
        // Without a principal in the session the ruleWriters list stays empty; with one, the list
        // holds exactly the user loaded by that principal's username.
        if (principal != null) 
        {
        	User ruleWriter = _userAdminService.getUser(principal.getUsername());
        	ruleWriters.add(ruleWriter);
        }
        req.setAttribute("ruleWriters", ruleWriters);
        
        // Counts cover only rules in the Coding workflow for the working business unit and are
        // keyed by user for the page.
        Map ruleCount = _rulesService.getRuleCountsByUserForBU(new Workflow[] { Workflow.CODING }, businessUnit);
        
        req.setAttribute("ruleCount", ruleCount); // to display the counts
        
        // The view is resolved from the session first, then from the property, then from the 'all'
        // default, and written back so later requests skip the property lookup.
        String rulesView = (String)session.getAttribute(RULES_VIEW_PROP); 
        if(StringUtil.isEmptyIgnoreSpace(rulesView)) {
        	//get the property if session variable is not set yet
        	rulesView = _rulesService.getProperty(RULES_VIEW_PROP);        	

        }
        rulesView = StringUtil.isEmptyIgnoreSpace(rulesView)?RULES_VIEW_ALL:rulesView;
        session.setAttribute(RULES_VIEW_PROP, rulesView); 
        // With refresh=true the user id, refresh flag, workflow and HTML-encoded build id are
        // echoed as attributes so the page can reopen the same listing; the workflow attribute set
        // here is replaced a few lines below.
        String refresh = req.getParameter("refresh");
		if (!StringUtil.isEmpty(refresh) && "true".equalsIgnoreCase(refresh)) {
       	   req.setAttribute("userId", req.getParameter("userId"));
           req.setAttribute("refresh", refresh);
           req.setAttribute("workflow", req.getParameter("workflow"));
           if (req.getParameter("buildID") != null) {
        	   req.setAttribute("buildID", ESAPI.encoder().encodeForHTML(req.getParameter("buildID")));
           }
		}
		String workflow = req.getParameter("workflow");
		req.setAttribute("workflow", workflow == null ? "Coding" : ESAPI.encoder().encodeForHTML(workflow));   // means, select Coding as the default folder
	    _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
	    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
        Map estimateCounts = _rulesService.getEstimateCountsByUser(isUsingWildBu ? null : businessUnit);
        req.setAttribute("estimateCount", estimateCounts);
        // Every visit to the overview resets the session flag enableWildBu to the text false.
        req.getSession().setAttribute("enableWildBu", "false");
        req.setAttribute("builds", _rulesService.getDeploymentBuilds());
        req.setAttribute("isDevEnv", _rulesService.getProperty("is_dev_env"));
        ActionForward forward = mapping.findForward("overview");
        
        
        return forward;
    }
    
    /**
     * Shows the rules of the current deployment for the working business unit: production rules
     * and, when enabled, testing rules in execution order, plus the rules the deployment package
     * lists as deactivated, each with its deployed date. The page gets these lists with the
     * alert-type info and deployment directory through the detailCurrent forward.
     */
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form,
    		HttpServletRequest req, HttpServletResponse res)
    		throws ApplicationException {
    	BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.showDeployment");
        String deployId = req.getParameter("type");
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");

        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();
 
        Map alertTypeInfo = new LinkedHashMap();

        // Boolean.valueOf yields true only for the text true in any case; any other value,
        // including a missing property, leaves testingRules null, and null is what the page
        // receives as deployableTestingRules.
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));
        List testingRules = null;
        if (deployTestingRules) {
             testingRules = new ArrayList();     	
        }
  
	     // Fills productionRules and testingRules in place instead of returning them, so both
	     // lists must exist (or be null on purpose) before this call.
	     _ruleReposService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, null, businessUnit.getBuId());
	     
	     DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(businessUnit.getRootMultiOrgNodeKey(), businessUnit.getBuId());
	     // Only the ids of the package's deactivated entries are kept; the entries are reloaded by
	     // id through getRuleListEntryForIds and then given their deployed dates before display.
	     List<RuleItemListEntry> deactivated = deploymentPackage.getDeactivated();
	     List<Integer> ruleIds = new ArrayList<Integer>();
	     for (RuleItemListEntry item : deactivated) {
	    	 ruleIds.add(item.getId());
	     }

         deactivatedRules = _ruleReposService.getRuleListEntryForIds(ruleIds);
         _ruleReposService.setRuleDeployedDate(deactivatedRules);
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
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });  // retain what is needed from request parameters
        ActionForward forward = mapping.findForward("detailCurrent");        
        
        return forward;
    }  
    
    /**
     * Main rule list view. The workflow parameter picks one of four paths: 'versions' shows the
     * history of baseRuleId, any name containing 'estimat' lists Testing and Production rules for
     * estimation, 'build' lists the rules in buildID, and any other name is read as a workflow
     * folder, which also prepares the prioritization lists. All paths then share the common
     * attributes set at the end and forward to detail.
     */
    public ActionForward listRules(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
    	if (log.isDebugEnabled()) {
     		log.info("Enter listRules: "+StringUtils.toString(req.getParameterMap()));
      	}
     	_rulesService.checkForPrivilege("VIEWRULE", "RulesAction.listRules");
     	BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        // Unlike listRuleFolders, a wild unit is rejected here without switching to another unit.
        if (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
        	throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.noWildBuAllowed.txt"));
        }
        String ruleFolder = req.getParameter("workflow");
        String baseRuleId = req.getParameter("baseRuleId");
        // The user id is HTML-encoded before use, so the encoded value is what filters the
        // repository queries and what forms the estimation folder name.
        String username = ESAPI.encoder().encodeForHTML(req.getParameter("userId"));
        if("yes".equals(req.getParameter("prioritizeRules"))) {
        	req.setAttribute("prioritizeRules", "yes");
        }
        if(req.getParameter("lastRulePriorityTabView")!=null) {
        	req.setAttribute("lastRulePriorityTabView", req.getParameter("lastRulePriorityTabView"));
        }
        	

        // A blank folder falls back to Coding, which is handled by the workflow branch at the end
        // of the chain.
        if (StringUtil.isEmptyIgnoreSpace(ruleFolder)) {
        	ruleFolder = "Coding";
        }
        
        List rules = null;
        Map alertTypeInfo = new LinkedHashMap();

        // The comparison ignores case, so Versions or VERSIONS also select the history view.
        if ("versions".equalsIgnoreCase(ruleFolder)) {
        	
            if (StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
                throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing.txt"));
            }	
            // new Integer throws NumberFormatException for a non-numeric id; only a blank id gets
            // the localized message above.
            rules = _ruleReposService.getRuleHistory(new Integer(baseRuleId));
        } else if (ruleFolder.toLowerCase().contains("estimat")) {     
            // get items in testing and production
             rules = _ruleReposService.getItems(new Workflow[] {Workflow.TESTING, Workflow.PRODUCTION}, username, businessUnit.getBuId(),
                       true, null);
        	 
            // The folder value is rewritten so the page knows whose estimations are listed, e.g.
            // user u1 gives ESTIMATION_USER_u1, and a null user gives
            // ESTIMATION_USER_allEstimations.
            if (username != null) {
            	ruleFolder = "ESTIMATION_USER_" + username;
            } else {
            	ruleFolder = "ESTIMATION_USER_" + "allEstimations";
            }
            
			List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
			alertTypeInfo = _rulesService.getAlertTypeInfo(userAlertTypeIds);
            
            // Redistribution is offered only when at least one listed rule is in Production and
            // the user holds RDISTALERT; the loop keeps scanning after the first match but the
            // outcome is the same.
            boolean gotProd = false;
            for (RuleItemListEntry ruleItem : (List<RuleItemListEntry>)rules) {
            	if ("Production".equals(ruleItem.getWorkflowState())) {
            		gotProd = true;
            	}
            }
            req.setAttribute("isEligibleForRedistribution", gotProd && _rulesService.hasPrivilege("RDISTALERT"));     
            
            // Both thread counts fall back to the text 1 when their properties are absent.
            req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
            req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
            
            // list of maps of random digit ids and names
            List<Map<String,Object>> randDigList = _rulesService.getRandomDigitList();
                        
            // Set a localized display label where a resource key is given.

            if (randDigList != null) {
                // ResourceBundleUtil.getString takes a list of locales here, so the single request
                // locale is wrapped in a one-element list.
                List<Locale> locale = new ArrayList<Locale>(1);
                locale.add(req.getLocale());
                
                // Only entries with an i18NLabel get a localized label; the others keep whatever
                // label they already carry, and the maps are changed in place before going on the
                // request.
                for (Map<String,Object> randDigMap : randDigList) {
                    String i18NLabel = (String)randDigMap.get("i18NLabel");
                    if (i18NLabel != null) {
                    	randDigMap.put("label", ResourceBundleUtil.getString(i18NLabel, locale));
                    }
                }
            }
            req.setAttribute("randDigList", randDigList);    
            req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name", ""));
            
        } else if ("build".equalsIgnoreCase(ruleFolder)) {
            // Integer.valueOf throws NumberFormatException when buildID is missing or not numeric;
            // there is no localized message for this case.
            Integer buildID = Integer.valueOf(req.getParameter("buildID"));
            req.setAttribute("buildID", buildID);
            rules = _ruleReposService.getRulesInBuild(buildID);
        } else {
        	
            // The folder name is mapped to a workflow only for the final listing below; the
            // prioritization lists are always built from all three active folders, whichever
            // folder is shown.
            Workflow workflow = Workflow.fromString(ruleFolder);
            List allRules = _ruleReposService.getItems(new Workflow[] { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION},
              		   username, businessUnit.getBuId(), false, null); //get all the rules for a user for all the three folders
            
                  Iterator it = allRules.iterator();
                  
                  List<RuleItemListEntry> preRulesAuth = new ArrayList<RuleItemListEntry>();
                  List<RuleItemListEntry> postRulesAuth = new ArrayList<RuleItemListEntry>();
                  List<RuleItemListEntry> preRulesVar = new ArrayList<RuleItemListEntry>();
                  List<RuleItemListEntry> postRulesVar = new ArrayList<RuleItemListEntry>();
                  List<RuleItemListEntry> preRulesQueue = new ArrayList<RuleItemListEntry>();
                  List<RuleItemListEntry> postRulesQueue = new ArrayList<RuleItemListEntry>();
                  
                  while (it.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) it.next();
                   
                      // Rules with any other execution order type are left out of the
                      // prioritization lists, and within PRE and POST only Authorization, Variable
                      // and Queue rule types are kept; other type names fall through every branch.
                      if (rule.getExecutionOrderType() == -1) { // PRE
                          // branch for display of background rules (pre-processing)
                          RuleItem ruleItem = _ruleReposService.getRepositoryRule(new Integer(rule.getId()));
                          // Each PRE or POST rule costs one extra repository load, made only to
                          // copy its dependency ids onto the list entry for display.
                          rule.setRuleDependencies(ruleItem.getRuleDependenciesAsIds());
                          if (rule.getRuleTypeName().equals("Authorization")) {
                              preRulesAuth.add(rule);
                          } else if (rule.getRuleTypeName().equals("Variable")) {
                              preRulesVar.add(rule);
                          } else if (rule.getRuleTypeName().equals("Queue")) {
                              preRulesQueue.add(rule);
                          }
                      } else if (rule.getExecutionOrderType() == 1) { // POST
                          // branch for display of foreground rules (post-processing)
                          RuleItem ruleItem = _ruleReposService.getRepositoryRule(new Integer(rule.getId()));
                          rule.setRuleDependencies(ruleItem.getRuleDependenciesAsIds());

                          if (rule.getRuleTypeName().equals("Authorization")) {
                              postRulesAuth.add(rule);
                          } else if (rule.getRuleTypeName().equals("Variable")) {
                              postRulesVar.add(rule);
                          } else if (rule.getRuleTypeName().equals("Queue")) {
                              postRulesQueue.add(rule);
                          }
                          
                      }
                  } //eo while
                  // pres
                  Iterator itr = preRulesAuth.iterator();
                  // A priority is kept only if it lies between 0 and the size of its own group;
                  // otherwise it is reset to 0 and saved at once. Example: with three PRE
                  // Authorization rules, priorities 0 to 3 stay, while 5 or -1 become 0. The same
                  // check repeats for the other five groups below, each against its own group
                  // size.
                  while (itr.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) itr.next();
                      if (rule.getExecutionOrderPriority() < 0 || (rule.getExecutionOrderPriority() > preRulesAuth.size()) ){
                          
                          rule.setExecutionOrderPriority(0);
                          // This saveItem overload takes the priority as text, the user name and
                          // the rule id as text, the same form saveRulePriority uses for
                          // user-submitted priorities.
                          _ruleReposService.saveItem(rule.getExecutionOrderPriority().toString(), username,
                                                     rule.getId().toString());
                      }
                  }
                  Iterator itr1 = preRulesVar.iterator();
                  while (itr1.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) itr1.next();
                      if (rule.getExecutionOrderPriority() < 0 || (rule.getExecutionOrderPriority() > preRulesVar.size()) ){
                          
                          rule.setExecutionOrderPriority(0);
                          _ruleReposService.saveItem(rule.getExecutionOrderPriority().toString(), username,
                                                     rule.getId().toString());
                      }
                  }
                  Iterator itr2 = preRulesQueue.iterator();
                  while (itr2.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) itr2.next();
                      if (rule.getExecutionOrderPriority() < 0 || (rule.getExecutionOrderPriority() > preRulesQueue.size()) ){
                          
                          rule.setExecutionOrderPriority(0);
                          _ruleReposService.saveItem(rule.getExecutionOrderPriority().toString(), username,
                                                     rule.getId().toString());
                      }
                  }
                  // posts
                  itr = postRulesAuth.iterator();
                  while (itr.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) itr.next();
                      if (rule.getExecutionOrderPriority() < 0 || (rule.getExecutionOrderPriority() > postRulesAuth.size()) ){
                          
                          rule.setExecutionOrderPriority(0);
                          _ruleReposService.saveItem(rule.getExecutionOrderPriority().toString(), username,
                                                     rule.getId().toString());
                      }
                  }
                  itr = postRulesVar.iterator();
                  while (itr.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) itr.next();
                      if (rule.getExecutionOrderPriority() < 0 || (rule.getExecutionOrderPriority() > postRulesVar.size()) ){
                          
                          rule.setExecutionOrderPriority(0);
                          _ruleReposService.saveItem(rule.getExecutionOrderPriority().toString(), username,
                                                     rule.getId().toString());
                      }
                  }
                  itr = postRulesQueue.iterator();
                  while (itr.hasNext()) {
                      RuleItemListEntry rule = (RuleItemListEntry) itr.next();
                      if (rule.getExecutionOrderPriority() < 0 || (rule.getExecutionOrderPriority() > postRulesQueue.size()) ){
                          
                          rule.setExecutionOrderPriority(0);
                          _ruleReposService.saveItem(rule.getExecutionOrderPriority().toString(), username,
                                                     rule.getId().toString());
                      }
                  }
                  
                  // The six group lists go to the page whether or not any priority was reset, and
                  // they carry the in-memory priorities that were just saved.
                  req.setAttribute("preRulesAuth", preRulesAuth);
                  req.setAttribute("postRulesAuth", postRulesAuth);
                  req.setAttribute("preRulesVar", preRulesVar);
                  req.setAttribute("postRulesVar", postRulesVar);
                  req.setAttribute("preRulesQueue", preRulesQueue);
                  req.setAttribute("postRulesQueue", postRulesQueue);
            
            // The listed rules come from a second query limited to the selected folder, separate
            // from the three-folder query used for grouping.
            rules = _ruleReposService.getItems(new Workflow[] { workflow},
            		username, businessUnit.getBuId(), false, null);
            		
            alertTypeInfo = _ruleReposService.getAllAlertTypeInfo();
    		
    		// Only the Testing folder gets the list of users holding UPDTRULE.
    		if (workflow == Workflow.TESTING) {
                List ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE"); //fetch list of rule writers
                req.setAttribute("ruleWriters", ruleWriters);
                
            }
        }
        
		// Only the size of this node list reaches the page, as tenantUserNodeCount.
		List<MultiOrgNode> availableNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		if (log.isDebugEnabled()) {
			log.info("availableNodes=" + StringUtils.toString(availableNodes));
		}
		req.setAttribute("tenantUserNodeCount", availableNodes.size());
        
        
        req.setAttribute("rules", rules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);
        req.setAttribute("workflow", ruleFolder);
        req.setAttribute("searchFolder", ruleFolder);   // default search to whichever folder has been selected
        
        // errorDetails is put on the listRules redirect by
        // setSyntaxErrorFailureMessagesForListView; here it is split on CRLF into an array of
        // lines, and it is then excluded from the generic parameter copy below.
        if (req.getParameter("errorDetails") != null) {
        	req.setAttribute("errorDetails", req.getParameter("errorDetails").split(CRLF));
        }
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("businessUnitId", businessUnit.getBuId());
        WebUtil.setParametersAsAttributes(req, new String[] { "method", "errorDetails" });  // retain whatever else is needed from request parameters        
        ActionForward forward = mapping.findForward("detail");        
        
        
        return forward;
    }
    
    /**
     * Asks the rules service to note the transaction date range for the session, then returns null
     * so Struts sends no forward. The debug line reads the earliest date, latest date and
     * freshness indicator back from servlet context attributes.
     */
    public ActionForward setDateRange(ActionMapping mapping,
							            ActionForm form,
							            HttpServletRequest req,
							            HttpServletResponse res)
							            throws ApplicationException {
    
		if (log.isDebugEnabled()) {
     		log.info("Enter setDateRange: "+StringUtils.toString(req.getParameterMap()));
      	}
     	_rulesService.checkForPrivilege("VIEWRULE", "RulesAction.listRules");
     	
     	_rulesService.noteTransactionDateRangeForSession(req.getSession());
    	
     	if (log.isDebugEnabled()) {
     		log.info("Exit  setDateRange: " +
     				 "appEarlydate="+req.getSession().getServletContext().getAttribute("transactionEarliestDate") +
     				 " appLatedate="+req.getSession().getServletContext().getAttribute("transactionLatestDate") +
     				 " freshDate="+req.getSession().getServletContext().getAttribute("transactionLatestDateFreshnessIndicator"));
      	}
		
		return null;
    
    
    }
    
    
    /**
     * Builds the approver list for the approval dialog: users holding UPDTRULE whose business unit
     * ids include the businessUnitId parameter, then forwards to requestApproval.
     */
    public ActionForward requestApproval(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.requestApproval");
        String businessUnitId = req.getParameter("businessUnitId");
        List ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
        List ruleWrit = new ArrayList();
        for(int i=0;i< ruleWriters.size();i++){
        	
        User usr = (User)ruleWriters.get(i);
        List<Long> userBuIds = usr.getBusinessUnits();
        	for(int j=0;j<userBuIds.size();j++) {
        		// Ids are compared as text, so businessUnitId must be in plain decimal form: '42'
        		// matches 42 while '042' does not; a missing parameter matches no user.
        		String uBuId = userBuIds.get(j).toString();
        		if(uBuId.equalsIgnoreCase(businessUnitId)) {
        			if( usr.getEmailAddress() != null) {
        				// The address is escaped for quote, backslash, tab, carriage return,
        				// newline and backspace characters before it reaches the page.
        				usr.setEmailAddress(StringUtil.escape(usr.getEmailAddress(),"'\"\\\t\r\n\b"));
        			}
        			ruleWrit.add(usr); // user belongs to the requested business unit
        		}
        	}
        }
        
        req.setAttribute("ruleWriters", ruleWrit);
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        ActionForward forward = mapping.findForward("requestApproval");              
        
        return forward;
    
    }
    
    /**
     * Shows every version of one base rule by reusing the detail forward with workflow set to
     * 'versions'. The rule type shown comes from the first history entry, or stays empty when the
     * history is empty.
     */
    public ActionForward getRuleVersions(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {
    
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.getRuleVersions");
        String baseRuleId = req.getParameter("baseRuleId");
        String name = req.getParameter("name");
        String type = "";
        
        if (StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing.txt"));
        }
        List<RuleItemListEntry> rules = _ruleReposService.getRuleHistory(new Integer(baseRuleId));
        for (RuleItemListEntry rule : rules) {
        	// For entries with note code 15 the stored note text is replaced by the localized
        	// Deployed message, formatted with the entry's workflow state and id in the request
        	// locale.
        	if (rule.getNoteCode() == 15) {
        		String note = new ResourceEntry("SystemNote.userText.Deployed.fmt.txt", 
        				new String[] { rule.getWorkflowState(), rule.getId().toString() }).getValue(req.getLocale());
        		rule.setNoteUserText(note);
        	}
        }
        if (rules.size() > 0) {
           type = rules.get(0).getRuleTypeName();
        }
        req.setAttribute("rules", rules);
        req.setAttribute("baseRuleId", baseRuleId);
        req.setAttribute("name", name);
        req.setAttribute("ruleType",type); // rule type of the first version
        req.setAttribute("workflow", "versions");
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        ActionForward forward = mapping.findForward("detail");              
        
        return forward;
    
    
    }
    

    /**
     * Searches rules for searchText within one workflow folder and shows the matches on the detail
     * page, echoing the search inputs so the form keeps them.
     */
    public ActionForward searchRules(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {
        
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.searchRules");
        String searchType = req.getParameter("searchType");
        String searchText = req.getParameter("searchText");
        String searchWorkflow = req.getParameter("searchFolder");
        if (StringUtil.isEmptyIgnoreSpace(searchType)|| StringUtil.isEmptyIgnoreSpace(searchText)) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.SearchParametersMissing.txt"));
        }

        MatchConstraints constraints = new MatchConstraints();
        Workflow[] workflows = null;
       	// An unknown or missing folder name gives a null workflow, which leaves the constraint's
       	// workflow array null.
       	Workflow workflow = Workflow.fromString(searchWorkflow);
        if (workflow != null) {
            workflows = new Workflow[1];
            workflows[0] = workflow;
        }
        constraints.setWorkflows(workflows);
        // 'allContents' and 'ruleCode' (any case) set their matching flag; any other search type
        // leaves both flags as MatchConstraints starts them.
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
     * Creating and editing share one page: this adds its own privilege check in front of
     * modifyRule, which checks the same privilege again and, with no id parameter, prepares an
     * empty form.
     */
    public ActionForward createRule(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createRule");
        return modifyRule(mapping, form, req, res);
    }
    
    /**
     * Opens the editor for the rule named by the id parameter, or a blank form when id is absent;
     * the saved notice page is chosen only when a confirmationMessage parameter is present.
     */
    public ActionForward modifyRule(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.modifyRule");
        return modifyRule(mapping, form, req, res, null, false);
    }
                                      
	/**
	 * Gathers everything the rule editor page needs. id, when given, overrides the request's id
	 * parameter, which is how saveRule reopens the rule it just saved; showRuleSaved selects the
	 * showRuleSaved forward instead of defineRule. A rule that cannot be found does not stop the
	 * method: it sets the not-found messages and still builds every other attribute.
	 */
	private ActionForward modifyRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res, String id,
			boolean showRuleSaved) throws ApplicationException {
		BusinessUnitItem businessUnit = _authorizationManager
				.getWorkingBusinessUnitItem();

		List<MultiOrgNode> tenantUserNodes = _multiOrgService
				.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		req.setAttribute("multiOrgNodes", tenantUserNodes);

		List possibles = new ArrayList();
		String usedVariableIds = "";
		String changedVariableIds = "";
		RuleItem rule = null;
		req.setAttribute("enableXAMS", getXAMSEnabledFlag());
		
		// decides whether the Alerts queue should be shown
		req.setAttribute("oseAlertInd", _rulesService.getIsOseAlertOK());
		
		String ruleId = id != null ? id : req.getParameter("id");
		if (!StringUtil.isEmptyIgnoreSpace(ruleId)) {
			// new Integer throws NumberFormatException when the id is not numeric.
			rule = _ruleReposService.getRepositoryRule(new Integer(ruleId));
			if (rule == null) {
				req.setAttribute(
						"confirmationMessage",
						ResourceBundleUtil.getString(
								"rules.ruleAction.saveError.txt",
								req.getLocales()));
				req.setAttribute(
						"errorMessage",
						ResourceBundleUtil.getString(
								"rules.ruleAction.saveErrorMsg3.txt",
								req.getLocales()));
				req.setAttribute("ruleNotFound", "true");
			} else {
				req.setAttribute("rule", rule);
				usedVariableIds = StringUtils.join(rule.getUsedVariableIds(), " ");
				changedVariableIds = StringUtils.join(rule.getUpdatedVariableIds(), " ");
				// Candidate prior rules are computed only for an existing rule; for a new or
				// missing rule Possibles stays an empty list and the variable id strings stay
				// empty.
				possibles = getPossibles(rule);
				rule.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rule));
				req.setAttribute("ruleBusinessUnit",rule.getBusinessUnitItem());
			}
		} else {
			// A new rule is shown under the working business unit, while an existing rule is shown
			// under its own unit.
			req.setAttribute("ruleBusinessUnit",businessUnit);
		}

        req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
        req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
        req.setAttribute("randDigMap", _rulesService.getRandomDigitMap());
        req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name", ""));
        
		req.setAttribute("isTenantInstall",
				_multiOrgService.getIsTenantInstall());
		req.setAttribute("ignoreShiftSpaceInd",_rulesService.getProperty("ignore_shift_space_ind","0"));
		req.setAttribute("Possibles", possibles);
		req.setAttribute("usedVariableIds", usedVariableIds);
		req.setAttribute("changedVariableIds", changedVariableIds);

		List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
		// Only alert types the user is authorized for are offered, and the count lets the page
		// size its controls.
		Map alertTypes = _rulesService.getAlertTypeInfo(userAlertTypeIds);
		req.setAttribute("alertTypes", alertTypes);
		req.setAttribute("alertTypeCount", alertTypes.size());
		if (log.isDebugEnabled()) {
			log.info("Initial alertTypeInfo=" + StringUtils.toString(alertTypes, "\n"));
		}

		req.setAttribute("highlightAlertType", _rulesService
				.getHighlightAlertTypeCode()); 
		
		if (log.isDebugEnabled()) {
			log.info("HighlightAlertType: "
					+ req.getAttribute("highlightAlertType"));
		}

		// message key of the highlighted alert type
		AlertType highlightAlertTypeInfo = (AlertType)(alertTypes.get(_rulesService.getHighlightAlertTypeCode())); 

		if (highlightAlertTypeInfo != null) {
			String highlightEntityKey = highlightAlertTypeInfo.getMessageKey();
			req.setAttribute("highlightEntityKey", highlightEntityKey);
		} else {
			req.setAttribute("highlightEntityKey", "");
		}

		List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.BU_FILTER);
		
		// Sort queues in drop-down by status group first, then by name (case-ignored). 
		
		Collections.sort(queues, new Comparator<Queue>() {
            public int compare(Queue obj0, Queue obj1) {
                // Example: status A queues named 'fraud' and 'Alerts' give keys 'A FRAUD' and 'A
                // ALERTS', so Alerts comes first; the status part is compared as text.
                String str0 = obj0.getStatus() + " " + obj0.getName().toUpperCase();
                String str1 = obj1.getStatus() + " " + obj1.getName().toUpperCase();
            	return str0.compareTo(str1);
            }
        });
		
		req.setAttribute("queues", queues);

    req.setAttribute("orderTypes",RuleItemImpl.RuleExecutionOrderType.toMap());
    req.setAttribute("fieldValues",StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValues(businessUnit.getBuId())));
    req.setAttribute("fieldValueTypes",StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValueTypes()));
		
    List<MultiOrgNode> nodesForUserVariables;
    // An existing rule with a multiorg node limits user-variable segments to tenants usable for
    // that node; otherwise the user's working nodes loaded at the start of the method decide.
    if (rule != null && rule.getMultiOrgNode() != null) {
    	// Editing existing rule.
    	nodesForUserVariables = _rulesService.getUsableTenantNodes(rule.getMultiOrgNode());
    } else {
        // Creating new rule.
    	nodesForUserVariables = _rulesService.getUsableTenantNodes(tenantUserNodes);
    }
    req.setAttribute("userVariableSegments", _rulesService.getSegmentsForTenants(nodesForUserVariables,"V"));
    req.setAttribute("clientInputVariableSegments", _rulesService.getSegmentsForTenants(nodesForUserVariables,"I"));
    req.setAttribute("clientOutputVariableSegments", _rulesService.getSegmentsForTenants(nodesForUserVariables,"O"));
    // The selector maps use the rules service's default usable tenant list, not
    // nodesForUserVariables; escaped copies of the field and segment label maps are added next to
    // the originals under new keys.
    Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(
        businessUnit, _rulesService.getUsableTenantNodes());
    sasEditorSelectorMaps.put("fieldLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript(
        (Map) sasEditorSelectorMaps.get("fieldLabelMap")));
    sasEditorSelectorMaps.put("segLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript(
        (Map) sasEditorSelectorMaps.get("segLabelMap")));
    req.setAttribute("sasEditorSelectorMaps", sasEditorSelectorMaps);
    if (log.isDebugEnabled()) {
        log.info("sasEditorSelectorMaps:\n" + StringUtils.join(sasEditorSelectorMaps, "\n"));
    }
    
    Set<String> queuedResponseMacros = new HashSet<String>();
    // Macro definitions are filtered by the rule's transaction type id, or by null for new rules
    // and rules without a type.
    Long transactionId = (rule == null || rule.getTransactionType() == null) ? null : rule.getTransactionType().getId();
    List<Map<String,Object>> macDefs = _rulesService.getMacroDefinitions(businessUnit.getBuId(), transactionId);
    for (Map<String,Object> row : macDefs) {
       // Only macros the service classifies as queued-response macros in an OSE rule are kept;
       // their names are joined with '|', e.g. macros A and B give 'A|B' in set order.
       if (_rulesService.getIsQueuedResponseMacroInOseRule(row)) {	
      	queuedResponseMacros.add((String)row.get("NAME"));
       }
      }
      req.setAttribute("queuedResponseMacros", StringUtils.join(queuedResponseMacros, "|"));
		
		// A confirmationMessage request parameter selects showRuleSaved even when showRuleSaved is
		// false.
		ActionForward forward = (showRuleSaved || req
				.getParameter("confirmationMessage") != null) ? mapping
				.findForward("showRuleSaved") : mapping
				.findForward("defineRule");
		WebUtil.setParametersAsAttributes(req, new String[] {});  // retain whatever is needed from request parameters

		if (log.isDebugEnabled()) {
			log.info("Final alertTypeInfo=" + StringUtils.toString(alertTypes, "\n"));
		}
		
		LocalizedCalendarUtil.configureRequest(req);
		
		return forward;
	}
                                      


	private String getXAMSEnabledFlag() throws ServiceException {
        // return value needs to be "1" or "" for jsp's use
	    return _rulesService.getBooleanProperty("webapp.enableXAMS") ? "1" : "";
	}   
	
    
    /**
     * Writes rule data as an XML attachment named output.xml and returns null because the response
     * is already written. A non-empty idList selects rules by id; otherwise every rule of the
     * workflow folder and userId in the working business unit is exported.
     */
    public ActionForward exportRules(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.exportRules");
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");
        String userId = req.getParameter("userId");
        
        // A blank idList is normalized to an empty string so the tokenizer yields no ids and the
        // folder path is taken.
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            ruleIdStr = "";
            lockVersionStr = "";
        }
        List ruleIds = new ArrayList();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while (ruleIdtok.hasMoreTokens()) {
            // A non-numeric token throws NumberFormatException, which is not among the exceptions
            // caught below.
            ruleIds.add(new Integer(ruleIdtok.nextToken()));
        }
        
        try {
            List ruleItems;
            if (ruleIds.size() > 0) { 
                ruleItems = _ruleReposService.getRuleItems(ruleIds);
            } else {
                BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
                ruleItems = _ruleReposService.getItems(new Workflow[] { Workflow.fromString(workflow) },
                    userId, businessUnit.getBuId(), false, null);            
            }
            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            // The workflow parameter and the working business unit scope the export on both paths,
            // including the path that selected rules by id.
            String ruleData = _ruleReposService.exportRules(ruleItems, Workflow.fromString(workflow), businessUnitId);
            res.setContentType("text/xml;charset=UTF-8");          
            res.setHeader("Content-disposition","attachment;filename=output.xml");
           
            PrintWriter out = res.getWriter();
            out.write(ruleData);
            return null;
        } catch (IOException e) {
            // I/O failures while writing become an ApplicationException, while service failures
            // below go back to the list page instead.
            throw new ApplicationException(e);
        } catch (ServiceException e) {
            // The redirect carries the exportFailed message key, the JavaScript-safe localized
            // error text, the folder and the user so the list reopens where the export started.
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
     * Builds a printable view of the selected rules in the order the user listed them, with lookup
     * maps for each rule's queue, prerequisite rules, field labels and alert types, and forwards
     * to printableRules.
     */
    public ActionForward printRules(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering printRules: "+StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.printRules");
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");
        String userId = req.getParameter("userId");
        Map queueMap = new HashMap();
        Map dependentRulesMap = new HashMap();
        Map fieldNameMap = new HashMap();
        Map alertTypeMap = new HashMap();
        
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }
        
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        
        List ruleIds = new ArrayList();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while (ruleIdtok.hasMoreTokens()) {
            ruleIds.add(new Integer(ruleIdtok.nextToken()));
        }
        
        
        try {
            // Only rules whose id and lock version both match a listed pair are printed, so a rule
            // changed since the list was shown drops out.
            List<RuleItem> ruleItems =  getRulesInDisplayedOrder(_ruleReposService.getRuleItems(ruleIds), ruleIdStr, lockVersionStr);    
            if (ruleItems != null) {
                List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER); // unfiltered, since rules may still reference inactive queues
                if (log.isDebugEnabled()) {
                	Iterator qit = queues.iterator();
                	while (qit.hasNext()) {
                		Queue q = (Queue) qit.next();
                		log.info("Queue "+q.getId()+" "+q.getStatus()+": "+q.getName());
                	}
                }
                
                Iterator rit = ruleItems.iterator();
                while(rit.hasNext()) {
                    RuleItem rule = (RuleItemImpl)rit.next();
                    if (rule != null) {
                        if (log.isDebugEnabled()) {
                            log.info("Rule: " + StringUtils.toString(rule+" "+rule.getQueueId()));
                        }
                        // Queues are matched by linear scan and the map is keyed by rule id, so a
                        // rule with no matching queue simply has no entry.
                        Integer ruleQueueId = rule.getQueueId();
                        if (ruleQueueId != null && queues != null) {
                        	Iterator qit = queues.iterator();
                        	while (qit.hasNext()) {
                        		Queue queue = (Queue)qit.next();
                        		if (queue.getId() == ruleQueueId.intValue()) {
                        			queueMap.put(rule.getId(), queue);
                        		}
                        	}
                        }
                    }
                }
                
                // Prerequisite lookup runs only for the three active folders.
                // ruleItemsInCodeTestProd grows as the loop goes, so each call to
                // getRulesInExportFamily sees the rules handled so far, and the map keeps the
                // first rule seen for each base rule id.
                if (workflow.equals("Coding") || workflow.equals("Testing") || workflow.equals("Production")) {
                    try {
                        List ruleItemsInCodeTestProd = new ArrayList();
                        Iterator<RuleItem> it = ruleItems.iterator();
                        while(it.hasNext()) {
                            RuleItem rItem = it.next();
                            rItem.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rItem));
                            String rState = rItem.getWorkflow().getState();
                            
                            if (rState.equals("Coding") || rState.equals("Testing") || rState.equals("Production")) {
                                ruleItemsInCodeTestProd.add(rItem);
                            }
                            List<RuleItem> ruleFamily = _ruleReposService.getRulesInExportFamily(
                                    ruleItemsInCodeTestProd, Workflow.fromString(workflow), 
                                       rItem.getBusinessUnitId());
                            for (RuleItem depRule : ruleFamily) {
                                if (dependentRulesMap.get(depRule.getBaseRuleId()) == null) {
                                    dependentRulesMap.put(depRule.getBaseRuleId(), depRule);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Any failure in this block is logged as a warning with a 24-frame partial
                        // stack trace, and printing continues with whatever dependencies were
                        // collected.
                        log.warn("Ignoring exception while getting pre-req rule for printed rules: "+th.getMessage());
                        log.warn("dependentRulesMap="+dependentRulesMap);
                        log.warn(StringUtils.getPartialStackTrace(th, 24));
                    }
                }
                // Field labels are collected from each rule's own business unit root node; a later
                // rule overwrites an earlier entry for the same field id.
                for (RuleItem rItem : ruleItems) {
                    BusinessUnitItem businessUnit = rItem.getBusinessUnitItem();

                    MultiOrgNode node = _multiOrgService.getNode(businessUnit.getRootMultiOrgId());
                    
                    List<MultiOrgNode> usableTenantNodes = new ArrayList<MultiOrgNode>();
                    usableTenantNodes.add(node);
                    
                    Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(
                        businessUnit, usableTenantNodes);
                    Map fieldLabelMap = (Map)sasEditorSelectorMaps.get("fieldLabelMap");
                    Iterator it = fieldLabelMap.keySet().iterator();
                    while (it.hasNext()) {
                        String idStr = (String)it.next();
                        // Keys are numeric field ids and the stored name is the label text before
                        // the first colon, e.g. 'Amount:Authorized amount' becomes 'Amount'.
                        fieldNameMap.put(new Integer(idStr), ((String) fieldLabelMap.get(idStr)).split(":")[0]);
                    }
                }
                alertTypeMap = _ruleReposService.getAllAlertTypeInfo();
            }  
            req.setAttribute("rules", ruleItems); 
            req.setAttribute("ruleCount", ruleItems == null ? 0 : ruleItems.size());
            req.setAttribute("queueMap",queueMap);
            req.setAttribute("enableXAMS", getXAMSEnabledFlag());
            req.setAttribute("alertTypeMap",alertTypeMap);
            req.setAttribute("depRulesMap", dependentRulesMap);
            req.setAttribute("fieldNameMap",fieldNameMap);
            
            if (log.isDebugEnabled()) {
                log.info("Exiting printRules: rules:\n"+ruleItems+"\nqueueMap="+queueMap+"\ndepRulesMap="+dependentRulesMap+"\nfieldNameMap="+fieldNameMap);
            }
            
            return (mapping.findForward("printableRules"));
            
        } catch (ServiceException e) {
            // A service failure sends the user back to the list with the printFailed message key,
            // the folder and the user.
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
     * Saves the edit form through saveRuleFromValues under the working business unit and the
     * session's username, then reopens the editor on the saved rule. Failures are shown on the
     * showRuleSaved page with a localized message instead of being thrown.
     */
    @CSRFProtect
    public ActionForward saveRule(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering saveRule: "+StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.saveRule");
        
        RuleDetailForm ruleForm = (RuleDetailForm)form;
        RuleItem rule = null;
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("enableXAMS", getXAMSEnabledFlag());
        // decides whether the Alerts queue should be shown
        req.setAttribute("oseAlertInd", _rulesService.getIsOseAlertOK());
        

        
        try {
        	BusinessUnitItem workingBusinessUnitItem = _authorizationManager.getWorkingBusinessUnitItem();
        	// The form values pass as strings and are parsed inside saveRuleFromValues, so bad
        	// numbers surface there as NumberFormatException and reach the Throwable handler
        	// below.
        	rule = saveRuleFromValues(
        	ruleForm.getMultiOrgId(), 
        	ruleForm.getRuleTypeId(), 
        	ruleForm.getVersion(), 
        	ruleForm.getBaseRuleId(), 
        	ruleForm.getRuleId(), 
        	ruleForm.getLockVersion(),
        	ruleForm.getName(),
        	ruleForm.getDescription(),
        	ruleForm.getCode(),
        	ruleForm.getQueueId(),
        	ruleForm.getAlertType(),
        	ruleForm.getExecutionOrderType(),
        	ruleForm.getExecutionOrderPriority(),
        	ruleForm.getAlertReason(),
         (String)req.getSession().getAttribute("username"),
        	_rulesService,
        	_ruleReposService,
        	_multiOrgService,
			workingBusinessUnitItem, ruleForm.getTransactionId(), "false");  // save rule always as non-guide rule.
            // Reopening through modifyRule with showRuleSaved true selects the showRuleSaved
            // forward; the confirmation text is set afterwards, so it replaces any message
            // modifyRule set.
            ActionForward forward = modifyRule(mapping, form, req, res, rule.getId().toString(), true);
            req.setAttribute("confirmationMessage", 
                ResourceBundleUtil.getString("rules.ruleAction.saveComplete.txt", req.getLocales()));
            req.setAttribute("nextOp", ruleForm.getNextOp());
       
           
            return forward;            
        } catch (UnavailableRuleFiredSlotException sx) {
            // If the failure came from saveRuleFromValues, rule is still null and the page gets a
            // null rule; the error text joins the fixed prefix with the exception's localized
            // message.
            req.setAttribute("confirmationMessage", 
                ResourceBundleUtil.getString("rules.ruleAction.saveError.txt", req.getLocales()));
            String errorMessage = 
                ResourceBundleUtil.getString("rules.ruleAction.saveErrorMsg1.txt", req.getLocales()) + sx.getLocalizedMessage(req.getLocales());
            req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString(errorMessage));
            req.setAttribute("rule", rule);
            ActionForward showRuleSaved = mapping.findForward("showRuleSaved");
            log.error("Error saving rule: " + rule + " " + errorMessage);
            
            return showRuleSaved;
        } catch (Throwable th) {
            // Any other Throwable uses the formatted message with the throwable itself as
            // argument, and its stack trace is also printed.
            req.setAttribute("confirmationMessage", 
                ResourceBundleUtil.getString("rules.ruleAction.saveError.txt", req.getLocales()));
            String errorMessage = 
                ResourceBundleUtil.getString("rules.ruleAction.saveErrorMsg2.fmt.txt", new Object[]  { th }, req.getLocales());
            req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString(errorMessage));
            req.setAttribute("rule", rule);
            ActionForward showRuleSaved = mapping.findForward("showRuleSaved");
            log.error("Error saving rule: " + rule);
            th.printStackTrace();
            
            return showRuleSaved;
        }
               
    }
    
    
    /**
     * Turns raw form strings into a saved RuleItem. It is static and takes its services as
     * arguments, so it needs no action instance. A blank ruleIdStr creates a new rule through
     * addRule; otherwise a fresh bean is filled with id, base id, version and lock version so the
     * save carries the identity and lock supplied by the form. The syntax checker runs before the
     * save and supplies dependencies, variables, lookup lists and template texts.
     */
    public static RuleItem saveRuleFromValues (String multiOrgIdStr, 
    		String ruleTypeIdStr, 
    		String ruleVersionStr, 
    		String baseRuleIdStr, 
    		String ruleIdStr, 
    		String lockVerStr,
    		String ruleName,
    		String ruleDesc,
    		String ruleCode,
    		String queueIdStr,
    		String alertType,
    		String execOrderTypeStr, 
    		String execOrderPrtyStr,
    		String alertReason,
    		String userName,
    		RulesService _rulesService,
    		RuleRepositoryService _ruleReposService,
    		MultiOrgService _multiOrgService,
			BusinessUnitItem workingBusinessUnitItem, String transactionType, String guidedRule) throws ServiceException, OptimisticLockException {
    	
    	// transactionType must be numeric; null or other text throws NumberFormatException before
    	// anything else happens.
    	Integer transactionTypeId = Integer.valueOf(transactionType);

    	TransactionDefinition transaction = _ruleReposService.getTransactionDefinition(new Long(transactionTypeId)); 
    	
    	MultiOrgNode node =null;
    	// A blank multiorg id leaves node null, and the rule's multiorg node id is then not set
    	// here.
    	if(!StringUtil.isEmptyIgnoreSpace(multiOrgIdStr)) {      
    		node= _multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));   
    		
        	MultiOrgNode multiOrgNode = _multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));

    	}

    	// The type is found by a linear match on its id; if none matches, ruleType stays null and
    	// is set on the rule as null. new Integer throws when ruleTypeIdStr is not numeric.
    	Collection ruleTypes = _rulesService.getRuleTypes();
    	RuleType ruleType = null;
    	for (Iterator iter = ruleTypes.iterator(); iter.hasNext();) {
    		RuleType type = (RuleType) iter.next();
    		if (type.getId().equals(new Integer(ruleTypeIdStr))) {
    			ruleType = type;
    			break;
    		}
    	}
    	RuleItem rule;
    	if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
    		rule = _ruleReposService.addRule(ruleName, ruleType, workingBusinessUnitItem, transactionTypeId);          
    	} else {
    		// The bean factory supplies an empty RuleItem; only identity, version, lock and
    		// transaction are set on this path, and the remaining fields come from the form values
    		// below. The transaction is set only here because addRule already receives the
    		// transaction type id.
    		rule = (RuleItem)RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
    		rule.setId(new Integer(ruleIdStr));
    		((RuleItemImpl)rule).setBaseRuleId(Integer.valueOf(baseRuleIdStr));
    		((RuleItemImpl)rule).setVersion(Integer.valueOf(ruleVersionStr));
    		rule.setLockVersion(Short.valueOf(lockVerStr));
    		rule.setTransactionType(transaction);

    	}
    	rule.setName(ruleName);
    	rule.setDescription(ruleDesc);
    	rule.setCode(ruleCode);
    	rule.setRuleType(ruleType);
    	if (node != null) {
    		rule.setMultiOrgNodeId(node.getId());
    	}
    	rule.setGuidedRule(Boolean.valueOf(guidedRule));  // whether this is a guided rule or an advanced rule

    	// A workflow already present on the rule is kept; otherwise the rule starts in Coding.
    	if (rule.getWorkflow() == null) {
    		rule.setWorkflow(Workflow.CODING);
    	}
    	if (!StringUtil.isEmptyIgnoreSpace(queueIdStr)) {
    		rule.setQueueId(new Integer(queueIdStr));
    	} else {
    		rule.setQueueId(null);
    	}  

    	rule.setAlertTypeCode(alertType);
    	// executionOrderType is parsed without a null check, so a missing value throws
    	// NumberFormatException.
    	Integer executionOrderType = 0;

    	executionOrderType = new Integer (execOrderTypeStr);
    	// Example: type -1 with priority '3' stores 3; the main execution order type with '3'
    	// keeps the default priority, and any type with a null priority string keeps the default
    	// as well.
    	rule.setExecutionOrderPriority(RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
    	// we save the priority only for rules running in foreground
    	// or background
    	if ((executionOrderType.intValue() != RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE.intValue()) && (execOrderPrtyStr != null)) {
    		rule.setExecutionOrderPriority(new Integer (execOrderPrtyStr));
    	}

    	rule.setExecutionOrderType(executionOrderType);
    	// The checker's 80-column mode is on only when the property value is exactly '1'. The
    	// checker receives the rule as filled in above, so name, code and type are set before it
    	// is built.
    	RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(_rulesService.getProperty(
    			"rule_code_80_columns_ind")));
    	// check runs before any checker result is read; every value copied onto the rule below
    	// comes from this run.
    	checker.check();

    	rule.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
    	((RuleItemImpl)rule).setActionExitRules(Boolean.valueOf(checker.hasExitRemainingRules())); // need to set this attribute here

    	((RuleItemImpl)rule).setTemplateTexts(checker.getTemplateTexts());

    	// Variable id lists are stored as space-separated text, e.g. ids 3 and 8 give '3 8', the
    	// same form modifyRule builds for the page.
    	String usedVariableIds
    	= StringUtils.join(checker.getUsedVariableIds(), " ");
    	String changedVariableIds
    	= StringUtils.join(checker.getChangedVariableIds(), " ");
    	rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
		rule.setUsedLookupLists(checker.getLookupListUsed());
    	rule.setAlertReason(alertReason);
    	((RuleItemImpl)rule).setCheckoutUser(userName);

    	// saveItem returns the stored rule, which replaces the local one; the checker is attached
    	// to the returned object so callers can read its results afterwards.
    	rule = (RuleItem)_ruleReposService.saveItem(rule);
    	rule.setChecker(checker);
    	return rule;
    }
	

    /**
     * Saves new priorities sent as rulesPriorityChanged, a comma list of id:priority pairs, and
     * redirects to the list with the prioritization view reopened on the tab that was active.
     * Example: '12:1,15:2' saves priority 1 for rule 12 and priority 2 for rule 15, each as the
     * session user.
     */
    @CSRFProtect
    public ActionForward saveRulePriority(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering saveRule: "+StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.saveRulePriority");
        String userName = (String)req.getSession().getAttribute("username");
        String[] rulesChanged = StringUtil.split(req.getParameter("rulesPriorityChanged"), ",");
        for(int ii=0;ii<rulesChanged.length;ii++) {
        	String[] ruleParams = StringUtil.split(rulesChanged[ii], ":");
            String rule_id = ruleParams[0];
            String rule_priority = ruleParams[1];
            _ruleReposService.saveItem(rule_priority, userName,rule_id);
        }
        String ruleFolder = "Coding";
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("prioritizeRules", "yes"); 
        redirect.addParameter("lastRulePriorityTabView", req.getParameter("activeTab"));
        
        // changeType picks the message: 'save' or 'reset' add their own key, and any other value
        // redirects with no confirmation message.
        if (req.getParameter("changeType").toString().equals("save")) {
            redirect.addParameter("confirmationMessage", "rules.ruleAction.prioritiesSaved.txt");
        } else if (req.getParameter("changeType").toString().equals("reset")) {
            redirect.addParameter("confirmationMessage", "rules.ruleAction.prioritiesReset.txt");
        } 
       
        
        return redirect;
    }
    
    
    /**
     * Deletes the rules in idList at the lock versions in lockVersionList; each is sent as a bare
     * RuleItem carrying only id, workflow and lock version. Success and failure both come back as
     * a redirect to the listRules forward for the same folder.
     */
    @CSRFProtect
    public ActionForward deleteRules(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.deleteRules");
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");
        
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("workflow", workflow);
        redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
        // tokenize pairs ids with lock versions; ids without a matching lock version are dropped,
        // and since the map is a HashMap the delete order does not follow idList.
        Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
        List ruleIds = new ArrayList(ruleMap.keySet());
        List ruleItems = new ArrayList();
        try {
            Iterator iter = ruleIds.iterator();
            while (iter.hasNext()) {
                Integer ruleId = (Integer) iter.next();
                RuleItem rule = (RuleItem)RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
                rule.setId(ruleId);
                rule.setWorkflow(Workflow.fromString(workflow));
                Short ruleEntryLockVersion = (Short) ruleMap.get(ruleId);
                rule.setLockVersion(ruleEntryLockVersion);
                ruleItems.add(rule);
            }
            _ruleReposService.deleteRules(ruleItems, req.getLocales());
            redirect.addParameter("confirmationMessage", "rules.ruleAction.rulesDeleted.txt");
            return redirect;
        } catch (OptimisticLockException e) {
            // Optimistic-lock failures and other service failures share one message key, with the
            // exception's localized text as the detail.
            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
            return redirect;
        } catch (ServiceException e) {
            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
            return redirect;
        }
    }

    /**
     * Deletes every rule currently in Trash for the working business unit, passing no user filter
     * and using each entry's own lock version and workflow state.
     */
    @CSRFProtect
    public ActionForward emptyTrash(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.emptyTrash");
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        try {
            List ruleEntries = _ruleReposService.getItems(new Workflow[] { Workflow.TRASH }, null,
                _authorizationManager.getWorkingBusinessUnitItem().getBuId(),
                false, null);            
            List rules = new ArrayList();
            Iterator iter = ruleEntries.iterator();
            while (iter.hasNext()) {
                RuleItemListEntry ruleEntry = (RuleItemListEntry) iter.next();
                RuleItem rule = (RuleItem)RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
                rule.setId(ruleEntry.getId());
                rule.setLockVersion(ruleEntry.getLockVersion());
                rule.setWorkflow(Workflow.fromString(ruleEntry.getWorkflowState()));
                rules.add(rule);
            }
            _ruleReposService.deleteRules(rules, req.getLocales());
        } catch (OptimisticLockException e) {
            // ignored
        }
        // On return the redirect reopens the Trash folder with the emptied message.
        redirect.addParameter("workflow", "Trash");
        redirect.addParameter("confirmationMessage", "rules.ruleAction.rulesInTrashDeleted.txt");
        redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
        return redirect;
    }
    
    /**
     * Moves the listed rules from the workflow folder to destWorkflow, optionally emailing the
     * given addresses with the user's notes, and redirects back to the source folder with a
     * message key chosen by the transition.
     */
    @CSRFProtect
    public ActionForward processStateTransition(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.processStateTransition");
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");
        String destWorkflowStr = req.getParameter("destWorkflow");
        String emailStr = req.getParameter("emailList");
        String userNotes = req.getParameter("userNotes");
        String fromEmail = req.getParameter("fromEmailAddress");
        String userId = req.getParameter("userId");
        
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }
        Workflow srcWorkflow = Workflow.fromString(workflow);
        if (srcWorkflow == null) {
        	// The unrecognized name is appended to the localized text and the whole message is
        	// HTML-encoded before it becomes the exception text.
        	throw new ApplicationException(ESAPI.encoder().encodeForHTML(new ResourceEntry("rules.appException.ruleActions.UnrecognizedWorkflow.txt").getValue() + workflow));
        }
        Workflow destWorkflow = Workflow.fromString(destWorkflowStr);
        if (destWorkflow == null) {
        	throw new ApplicationException(ESAPI.encoder().encodeForHTML(new ResourceEntry("rules.appException.ruleActions.UnrecognizedWorkflow.txt").getValue() + destWorkflowStr));
        }
        Map ruleMap = null;
        try {
            // Any parse failure in the id or lock version lists is reported as a missing rule id.
            ruleMap = tokenize(ruleIdStr, lockVersionStr);
        } catch (Exception e) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }    
        
        List emailList = new ArrayList();
        if (!StringUtil.isEmptyIgnoreSpace(emailStr)) {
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
        WorkflowDetail details = new WorkflowDetail();
        details.setSource(srcWorkflow.getState());
        details.setDestination(destWorkflow.getState());
        details.setFromEmailAddress(fromEmail);
        details.setToEmailAddress(emailList);
        details.setUserNotes(userNotes);
        try {
            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();

            // The service checks lock versions itself; a syntax error names the failing rule and
            // version in the message and adds its details, which listRules later splits into
            // lines.
            _ruleWorkflowService.updateStateWithOptimisticCheck(ruleMap, details, req.getLocales(), businessUnitId);
        } catch (RuleSyntaxException e) {
            RuleItem ruleItem = e.getRule();
            setSyntaxErrorFailureMessagesForListView(redirect, ruleItem.getName(), 
                ruleItem.getVersion() + "", e, req.getLocales());
            return redirect;
        } catch (OptimisticLockException e) {
            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
            return redirect;
        } catch (ServiceException e) {
            setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
            return redirect;
        }
        
        // A transition to the same folder is sent as an approval request: Testing to Testing asks
        // for Production approval and Production to Production asks for deactivation. Otherwise
        // the key is built from the destination state, e.g. Production gives
        // rules.ruleAction.transitionedTo.Production.txt.
        if ( srcWorkflow.equals(destWorkflow) && destWorkflow.equals(Workflow.TESTING))
        {
        	redirect.addParameter("confirmationMessage", "rules.ruleAction.requestedApproval.Production.txt");
        } 
        else if ( srcWorkflow.equals(destWorkflow) && destWorkflow.equals(Workflow.PRODUCTION))
        {
        	redirect.addParameter("confirmationMessage", "rules.ruleAction.requestedApproval.Deactivated.txt");
        }
        else
        {
        	redirect.addParameter("confirmationMessage", "rules.ruleAction.transitionedTo."+destWorkflow.getState()+".txt");
        }
        return redirect;
    }
    
    /**
     * Creates a new Coding version of a rule after confirming the caller's lockVersion still
     * matches the stored rule, then redirects to listRules with the given workflow and baseRuleId.
     */
    @CSRFProtect
    public ActionForward createVersion(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createVersion");
        String ruleId = req.getParameter("id");
        String baseRuleId = req.getParameter("baseRuleId");
        String ruleName = req.getParameter("name");
        String version = req.getParameter("version");
        String lockVersion = req.getParameter("lockVersion");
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
            // A missing rule, or one whose lock version moved on since the page was shown, gets
            // the version-changed message instead of a new version; Short.valueOf throws
            // NumberFormatException when lockVersion is missing.
            if ((rule == null) || ( rule.getLockVersion().shortValue() != Short.valueOf(lockVersion).shortValue())) {
                setOptimisticLockFailureMessagesForListView(redirect, ruleId, ruleName, version, 
                    ResourceBundleUtil.getString("rules.ruleAction.ruleVersionChanged.txt", req.getLocales()));
                return redirect;
            }
	    Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            WorkflowChangeResponse response =
                _ruleWorkflowService.createVersion(rule, req.getLocales(), businessUnitId);
            // The first rule in the service response is taken as the new version.
            newVersion = (RuleItem) response.getRules().get(0);                
        } catch (OptimisticLockException e) {
            setOptimisticLockFailureMessagesForListView(redirect, ruleId, ruleName, 
                version, e.getLocalizedMessage(req.getLocales()));
            return redirect;
        } catch (ServiceException e) {
            setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
            return redirect;
        }
    
      
        redirect.addParameter("confirmationMessage", "rules.ruleAction.newVersionIn.Coding.fmt.txt");
        // confirmationMsgParams fills the placeholder of the fmt message key with the rule's name.
        redirect.addParameter("confirmationMsgParams", rule.getName());
        return redirect;
    }
    
    /**
     * Failure helpers share one pattern: confirmationMessage carries a resource key for the list
     * page and errorMessage carries detail text made JavaScript-safe. This one reports a workflow
     * change that did not complete.
     */
    private void setWorkflowChangeFailureMessages(ActionRedirect redirect,
            ApplicationException e, Enumeration<Locale> locales) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.opNotCompleted.txt");
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));        
    }

    /**
     * Used when one named rule failed; name and version travel together as 'name|version', e.g.
     * 'Velocity check|3'.
     */
    private void setOptimisticLockFailureMessagesForListView(ActionRedirect redirect, String id, String name, String version, String message) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg1.fmt.txt");
        redirect.addParameter("confirmationMsgParams", name+"|"+version);
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message));
    }

    /**
     * Used for actions on several selected rules, so no single rule name or version is given.
     */
    private void setOptimisticLockFailureMessagesForMultiSelectList(ActionRedirect redirect, ApplicationException e, Enumeration<Locale> locales) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg2.txt");
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }

    private void setSyntaxErrorFailureMessagesForListView(ActionRedirect redirect, String name, String version, RuleSyntaxException e, Enumeration<Locale> locales) {
        String errorMsg = " " + e.getLocalizedMessage(locales);
        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg3.fmt.txt");
        redirect.addParameter("confirmationMsgParams", name+"|"+version);
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(errorMsg));
        String errorDetails = StringUtils.getJavascriptSafeString(e.getErrorMessages());
        // Example: 600 characters of details become the first 511 followed by '...', 514
        // characters in all; details of exactly 512 characters are kept whole.
        if (errorDetails.length() > 512) {
        	// keep the details short, since they travel in the redirect URL
        	errorDetails = errorDetails.substring(0, 511) + "...";
        }
        redirect.addParameter("errorDetails", errorDetails);
    }

    /**
     * Pairs the n-th id with the n-th lock version, stopping when either list runs out. Example:
     * ids '4,7,9' and versions '1,2' give {4=1, 7=2}; a repeated id keeps its last lock version. A
     * non-numeric token throws NumberFormatException, which processStateTransition turns into a
     * missing-id message.
     */
    private  Map tokenize(String ruleIdStr, String lockVersionStr) {
        Map ruleMap = new HashMap(); // rule id -> lock version
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
        while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
            Integer ruleId = new Integer(ruleIdtok.nextToken());
            Short lockVersion = new Short(lockVersiontok.nextToken());
            ruleMap.put (ruleId, lockVersion);
        }
        return ruleMap;
    }
    
    /**
     * Reorders the repository result to follow idList. For each id and lock version pair it takes
     * the first matching rule not yet taken, tracked under keys such as '12.3', so a pair listed
     * twice is printed once and rules whose lock version differs are left out. Cost is one scan of
     * ruleList per pair.
     */
    private List getRulesInDisplayedOrder(List ruleList, String ruleIdStr, String lockVersionStr) {
        List orderedRuleList = new ArrayList();
        Set gotSoFar = new HashSet();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
        while(ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
            Integer ruleId = new Integer(ruleIdtok.nextToken());
            Short lockVersion = new Short(lockVersiontok.nextToken());
            Iterator it = ruleList.iterator();
            while (it.hasNext()) {
                RuleItemImpl rule = (RuleItemImpl)it.next();
                if (rule.getId().equals(ruleId) && 
                        rule.getLockVersion().equals(lockVersion) &&
                        !gotSoFar.contains(ruleId+"."+lockVersion)) {
                    orderedRuleList.add(rule);
                    gotSoFar.add(ruleId+"."+lockVersion);
                    break;
                }
            }
        }
        
        return orderedRuleList;
    }
    
    /**
     * Copies each request parameter, except the named ones, to a request attribute of the same
     * name using its first value. The skip names are sorted first because binarySearch needs
     * sorted input; a negative result means the name is not in the list.
     */
    public static void setParametersAsAttributes(HttpServletRequest req, String[] ignoreParameterNames) {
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
     * This one-argument form delegates to WebUtil with a null list of names to skip, not to the
     * method above.
     */
    public static void setParametersAsAttributes(HttpServletRequest req) {
        WebUtil.setParametersAsAttributes(req, null);
    }


	/**
	 * Estimates the session's size by serializing every attribute name and value into an in-memory
	 * stream and returning the buffer's byte count. A null session gives 0. A serialization
	 * failure, such as an attribute that is not Serializable, is printed and ends the loop, so the
	 * count then covers only what was written before it.
	 */
	public static int getSessionSize(HttpSession session) {

		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		if (session == null)
			return 0;
		
		try {
			ObjectOutputStream oa = new ObjectOutputStream(ba);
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
	
    /**
     * Builds the candidate prior-rule list for the rule editor from the four groups
     * getPossibleRulePriors fills. Entries are added group by group: unrelated with priority 0,
     * directly related with 1, closely related with 0, and unresolved with 1 and marked as not
     * resolved. Each entry then gets a zero-padded copy of its base rule id.
     */
    private List getPossibles(RuleItem rule) throws ServiceException {
        List closelyRelated = new ArrayList();
        List directlyRelated = new ArrayList();
        List unRelated = new ArrayList();
        List unResolved = new ArrayList();
        List possibles = new ArrayList(); //all possibles with the above composites
        Iterator possibleIter;
    
        _ruleReposService.getPossibleRulePriors(rule, directlyRelated, closelyRelated, unRelated, unResolved);
        possibleIter = unRelated.iterator();
        while (possibleIter.hasNext()) {
            RuleItemSelection ruleItemSelection = (RuleItemSelection) possibleIter.next();
            ExecutionEntryBean one = new ExecutionEntryBean();
            one.setId(ruleItemSelection.getId().toString());
            one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
            one.setName(ruleItemSelection.getName());
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            one.setPriority(0);
            if (log.isDebugEnabled()) {
                log.info("Unrelated: "+one.getBaseRuleId()+" "+ruleItemSelection.getId().toString());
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
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            one.setPriority(1);
            if (log.isDebugEnabled()) {
                log.info("DirectlyRelated: "+one.getBaseRuleId()+" "+ruleItemSelection.getId().toString());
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
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            one.setPriority(0);
            if (log.isDebugEnabled()) {
                log.info("CloselyRelated: "+one.getBaseRuleId()+" "+ruleItemSelection.getId().toString());
	    }
            possibles.add(one);
        }
    
        Iterator it = unResolved.iterator();
        while (it.hasNext()) {
            RuleItemSelection ruleItemSelection = (RuleItemSelection) it.next();
            ExecutionEntryBean one = new ExecutionEntryBean();
            one.setId(ruleItemSelection.getId().toString());
            one.setBaseRuleId(ruleItemSelection.getBaseRuleId().toString());
            one.setName(ruleItemSelection.getName());
            one.setRuleTypeName(ruleItemSelection.getRuleTypeName());
            one.setRuleTypeExecutionOrder(ruleItemSelection.getRuleTypeExecutionOrder());
            one.setWorkFlowState(ruleItemSelection.getWorkflowState());
            one.setRuleWorkflowOrder(ruleItemSelection.getRuleWorkflowOrder());
            one.setResolved(false);
            one.setPriority(1);
            if (log.isDebugEnabled()) {
                log.info("UnResolved: "+one.getBaseRuleId()+" "+ruleItemSelection.getId().toString());
	    }
            possibles.add(one);
        }
        // Padding uses the longest base rule id among all entries; with a longest id of 4 digits,
        // id '37' becomes '0037'. maxLength stays -1 only when there are no entries, and then the
        // padding loop does not run.
        int maxLength = -1;
        Iterator it1 = possibles.iterator();
        while (it1.hasNext()) {
            int len = ((ExecutionEntryBean)it1.next()).getBaseRuleId().length();
            if (maxLength < len) maxLength = len;
        }
        Iterator it2 = possibles.iterator();
        while (it2.hasNext()) {
            ExecutionEntryBean one = (ExecutionEntryBean)it2.next();
            String baseRuleId = one.getBaseRuleId();
            one.setBaseRuleIdZeroPad("00000".substring(0, maxLength-baseRuleId.length())+baseRuleId);    
        }
        
        return possibles;
    }  
   
    /**
     * Returns -1 instead of throwing for any bad input, so 'abc' and null both give -1.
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
     * Keeps the user's multiorg nodes whose key starts with the business unit's trimmed root key;
     * for example root key '001' keeps '001002' but not '002001'.
     */
    private List<MultiOrgNode> UNUSED_getAvailableMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)
                               throws ServiceException, ApplicationException {
        String buRootKey = businessUnit.getRootMultiOrgNodeKey().trim();
 
		// Get list of multiorgs in which the current user is authorized to create rules.  (We restrict the scope of
		// a rule to multiorgs shared between the BU and this user).
		List<MultiOrgNode> userNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
        List<MultiOrgNode> availableUserNodes = new ArrayList<MultiOrgNode>();
        for (MultiOrgNode userNode : userNodes) {
            if (userNode.getKey().startsWith(buRootKey)) {
                availableUserNodes.add(userNode);
            }
        }

		if (log.isDebugEnabled()) {
			log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey() + "\nuserNodes: " + userNodes);
		}
		return availableUserNodes;
	
    }

    /**
     * Returns the tenant nodes shared by the business unit and the current user, matching keys
     * after trimming spaces. An empty intersection throws an ApplicationException describing both
     * sides unless tolerateNothingInCommon is true. A unit node is added once per matching user
     * node, so duplicates in the user list repeat it.
     */
    private List<MultiOrgNode> SAVE_getCommonTenantMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)
        throws ServiceException, ApplicationException {
	
    	// Get list of tenants assigned to the current business unit.  
		List<MultiOrgNode> buTenantNodes = _rulesService.getUsableTenantNodes();

		// Get list of multiorgs in which the current user is authorized to create rules.  (We restrict the scope of
		// a rule to multiorgs shared between the BU and this user).
		List<MultiOrgNode> userNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);

		// Get list of tenants assigned to the current user.
		List<MultiOrgNode> userTenantNodes = _rulesService.getUsableTenantNodes(userNodes);
		
		// Build list of common tenanted multiorgs (the intersection of the hierarchies).
		List<MultiOrgNode> commonTenantNodes = new ArrayList<MultiOrgNode>();
		for (MultiOrgNode buTenantNode : buTenantNodes) {
			for (MultiOrgNode userTenantNode : userTenantNodes) {
				if (userTenantNode.getKey().trim().equals(buTenantNode.getKey().trim())) {
					commonTenantNodes.add(buTenantNode);
				}
			}
		}
		if (!tolerateNothingInCommon && commonTenantNodes.size() == 0) {
			String msg = "The current business unit '"+businessUnit.getBuName()+"' can create and modify rules for " +
				"tenant multiorgs "+buTenantNodes+" but user '"+_authorizationManager.getUsername()+
				"' is authorized only for multiorgs "+userNodes+" in tenant multiorgs "+userTenantNodes;
			throw new ApplicationException(msg.toString());
		}

		if (log.isDebugEnabled()) {
			log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey() + "\nbuTenantNodes: " + buTenantNodes + "\nuserNodes: " + userNodes + "\nuserTenantNodes: " + userTenantNodes);
		}
		return commonTenantNodes;
	}

	private static Date parseTxnDate(SimpleDateFormat dateFormat, String value) throws ParseException {
		// the fraction is read as milliseconds, so keep only its first three digits
		return dateFormat.parse(value.replaceFirst("(\\.\\d{3})\\d+", "$1"));
	}
    /**
     * Shows the transactions a rule fired in a build. Rows from getTxns are sorted by processing
     * time, their fields are formatted by variable type, rows of the same transaction id are
     * merged, and the user variables the rule uses are decoded from stored segment data and added
     * as extra columns. The result goes to the detail forward with column names and per-variable
     * rules.
     */
    @SuppressWarnings("unchecked")
    public ActionForward showTxnsFired(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {
            String ruleId = (String)req.getParameter("id");
            String buildId = (String)req.getParameter("buildId");

            // Only the rule id is required; buildId is parsed later with Integer.parseInt whenever
            // a segment is decoded.
            if (StringUtil.isEmptyIgnoreSpace(ruleId)) {
                throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
            }


        ActionForward forward = mapping.findForward("detail"); 
        req.setAttribute("showTxns", true);

	    // Rows are maps keyed by column name; time, field and segment columns are read and
	    // rewritten in place below.
	    List<HashMap<String,Object>> txnsFired = _ruleReposService.getTxns(ruleId, buildId, null, null, null, _rulesService); 
        
		if (txnsFired != null)
			{
			// Both rows are parsed with a format chosen from the first row: a row with any segment
			// data uses the yyyy-MM-dd-hh.mm.ss.SSSSSS style, others the day-month-year style. Any
			// parse failure makes the pair compare as equal.
			Collections.sort(txnsFired, new Comparator<HashMap<String,Object>>() {
				public int compare(HashMap<String,Object> one, HashMap<String,Object> two) {
		    		try {
		    			String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
		    			if (one.get("VXX_SEGMENT_DATA") != null || one.get("IXX_SEGMENT_DATA") != null || one.get("OXX_SEGMENT_DATA") != null) {
		        	        sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
		        	    }
		    			SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
		   				Date parsedDate_one = parseTxnDate(dateFormat, (String)one.get("RQO_PROC_UTC_DATETIME"));
		   				Date parsedDate_two = parseTxnDate(dateFormat, (String)two.get("RQO_PROC_UTC_DATETIME"));
		   			    Timestamp timestamp_one = new Timestamp(parsedDate_one.getTime());
		   			    Timestamp timestamp_two = new Timestamp(parsedDate_two.getTime());
		   				if (timestamp_one == null)
		   					{
		   					return ((timestamp_two == null) ? 0: 1);
		   					}
		   				else
		   					{
		   					return ((timestamp_two == null) ? -1 : timestamp_one.compareTo(timestamp_two));
		   					}	
		    		} catch (Exception e) {
		    			return 0;
		    		}
				}
			});
        }

        List<HashMap> newTxnsFired = new ArrayList<HashMap>();
        VariableDataDecoder vd = new VariableDataDecoder();
        // Charset names are set on the shared Encoding constants before any decoding, so every
        // later use of those constants sees these names until they are set again.
        Encoding.ASCII.setCharsetName(_rulesService.getProperty("midtier_encoding_charset_name_for_java"));
        Encoding.EBCDIC.setCharsetName(_rulesService.getProperty("mainframe_encoding_charset_name_for_java"));
        
         
         // pick only the user variables used in the rule
         List<HashMap> ruleUserVariableFields = _ruleReposService.getListOfFields(ruleId, "true");
         LinkedHashMap variable = new LinkedHashMap();
         List<String> uvArr = new ArrayList<String>();
         for (int uv = 0; uv < ruleUserVariableFields.size(); uv++)
         	{
         	// uvsOfInterest holds the business names of the rule's user-variable fields; decoded
         	// variables outside this set are ignored, and when the rule has none no decoding
         	// happens at all.
         	uvArr.add((String)ruleUserVariableFields.get(uv).get("FIELDBUSINESSNAME"));
         	}
         HashSet<String> uvsOfInterest = new HashSet<String>(uvArr);
             
		// Display formats come from servlet context attributes, not from the session attributes
		// listRuleFolders sets; each missing one keeps the default from the lines below.
		String globalDateTimeFormat = (String) req.getSession().getServletContext().getAttribute("dateTimeFormat");
		String globalDateFormat = (String) req.getSession().getServletContext().getAttribute("dateFormat");
		String globalTimeFormat = (String) req.getSession().getServletContext().getAttribute("timeFormat");
		
		List<HashMap> listOfFields = new ArrayList<HashMap>();
        listOfFields = _ruleReposService.getListOfFields(ruleId, null);
        
        // Source formats for stored values: a day-month-year date with a ten-digit fraction and an
        // AM/PM marker, switched below when a row has segment data.
        String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
        String sdf2 = "dd-MMM-yy";
        String sdf3 = "hh.mm.ss.SSSSSSSSSS a";
        
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dt3 = new SimpleDateFormat("HH:mm:ss");
        
		if (globalDateTimeFormat != null)
			{
			dt1 = new SimpleDateFormat(globalDateTimeFormat);
			}
		if (globalDateFormat != null)
			{
			dt2 = new SimpleDateFormat(globalDateFormat);
			}
		if (globalTimeFormat != null)
			{
			dt3 = new SimpleDateFormat(globalTimeFormat);
			}
		
		String currencyFormat = (String) req.getSession().getServletContext().getAttribute("currencyFormat");
		String decimalFormat = (String) req.getSession().getServletContext().getAttribute("decimalFormat");
		
		if (decimalFormat == null) 
			{
			// Example: with the default '###.##', 1234.567 shows as 1234.57 and 5.0 as 5, using
			// the decimal separator of the supported locale.
			decimalFormat = "###.##";
			}
		
		Locale supportedLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(supportedLocale);
		NumberFormat currency = new DecimalFormat(currencyFormat, dfs);
		NumberFormat decimal = new DecimalFormat(decimalFormat, dfs);
		
		for (int i = 0; txnsFired != null && i < txnsFired.size(); i++)
			{  
			if (txnsFired.get(i).get("VXX_SEGMENT_DATA") != null || txnsFired.get(i).get("IXX_SEGMENT_DATA") != null || txnsFired.get(i).get("OXX_SEGMENT_DATA") != null) 
				{
				sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
				sdf2 = "yyyy-MM-dd";
				}
			
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(sdf);
			SimpleDateFormat dateFormat = new SimpleDateFormat(sdf2);
			SimpleDateFormat timeFormat = new SimpleDateFormat(sdf3);

			try 
				{
				Date parsedDate = parseTxnDate(dateTimeFormat, (String)txnsFired.get(i).get("RQO_PROC_UTC_DATETIME"));
			    // On a parse failure the stored timestamp is left as it was.
			    txnsFired.get(i).put("RQO_PROC_UTC_DATETIME", dt1.format(parsedDate)); // timestamp value in user preference datetime format    
			    } 
			catch (ParseException e1) 
				{
				}

			for (int m = 0; m < listOfFields.size(); m++)
				{
				String fieldName = (String)listOfFields.get(m).get("FIELDNAME");
				String variable_type = (String)listOfFields.get(m).get("VARIABLE_TYPE");
				String toParse = (String)txnsFired.get(i).get(fieldName);
				
				// Null, empty and already-marked values all become the 'NULL VALUE' text, so the
				// page shows one constant for missing data.
				if (("NULL VALUE").equals(toParse) || ("").equals(toParse) || toParse == null)
					{
					txnsFired.get(i).put(fieldName,"NULL VALUE");
					}
				else
					{
					// Order matters: 'DateTime' is tested before 'Date' and 'Time' because
					// contains would match it on either. Currency and Numeric values must parse as
					// doubles; a non-numeric value throws NumberFormatException out of the action.
					if (variable_type.contains("Currency"))
						{
						double dd = Double.parseDouble(toParse);
						txnsFired.get(i).put(fieldName, currency.format(dd));
						}
					else if (variable_type.contains("Numeric"))
						{
						double dd = Double.parseDouble(toParse);
						txnsFired.get(i).put(fieldName, decimal.format(dd));
						}
					else if (variable_type.contains("DateTime"))
						{
						try
							{
							Date parsedDate = parseTxnDate(dateTimeFormat, toParse);
							txnsFired.get(i).put(fieldName, dt1.format(parsedDate));
							}
						catch (ParseException e1)
							{
							}
						}
					else if (variable_type.contains("Date"))
						{
						try
							{
							// Date-only values are parsed directly with the date format, without
							// the fraction step, since they carry no time part.
							Date parsedDate = dateFormat.parse(toParse);
							txnsFired.get(i).put(fieldName, dt2.format(parsedDate));
							}
						catch (ParseException e1)
							{
							}
						}
					else if (variable_type.contains("Time"))
						{
						try
							{
							Date parsedDate = parseTxnDate(timeFormat, toParse);
							txnsFired.get(i).put(fieldName, dt3.format(parsedDate));
							}
						catch (ParseException e1)
							{
							}
						}
					}
				}
			   
			// Rows are sorted by time, so rows of one transaction that sit next to each other are
			// merged: only the first is added to newTxnsFired and later ones write their decoded
			// variables into that entry.
			boolean newTxn = true;
			if (i != 0)
				{
				if (((String)txnsFired.get(i-1).get("CMX_TRAN_ID")).equals((String)txnsFired.get(i).get("CMX_TRAN_ID")))
					{
					newTxn = false;
					}
				}
			
			if (newTxn)
				{
				newTxnsFired.add(txnsFired.get(i));
				}
			// Row 0 is always added, so k always points to the newest merged entry.
			int k = 0;
			if (newTxnsFired.size() > 0) 
				{
				k = newTxnsFired.size()-1;
				}
 
                    // Decoding happens only when the rule uses at least one user variable.
                    if (uvArr.size()>0)
                    	{
                        byte[] vxxData = null;
                        byte[] ixxData = null;
                        byte[] oxxData = null;

                        String vxx_segmentIdVersion = (String)txnsFired.get(i).get("VXX_SEG_ID_VERSION");
                        String ixx_segmentIdVersion = (String)txnsFired.get(i).get("IXX_SEG_ID_VERSION");
                        String oxx_segmentIdVersion = (String)txnsFired.get(i).get("OXX_SEG_ID_VERSION");
                        
                        initEncoding();
                    	Encoding vxx_encoding = null;
                    	if ("A".equals((String)txnsFired.get(i).get("VXX_ENCODING"))) 
	                    	{
	                    	vxx_encoding = Encoding.ASCII;
	                    	}
                    	else 
	                    	{
	                    	vxx_encoding = Encoding.EBCDIC;
	                    	}
						
                    	Encoding ixx_encoding = null;
						if ("A".equals((String)txnsFired.get(i).get("IXX_ENCODING"))) 
							{
							ixx_encoding = Encoding.ASCII;
							}
                    	else 
                    		{
							ixx_encoding = Encoding.EBCDIC;
                    		}

						Encoding oxx_encoding = null;
						if ("A".equals((String)txnsFired.get(i).get("OXX_ENCODING"))) 
							{
							oxx_encoding = Encoding.ASCII;
							}
                    	else
                    		{
                    		oxx_encoding = Encoding.EBCDIC;
                    		}

                        if ((vxx_encoding != null)&&((byte[])txnsFired.get(i).get("VXX_SEGMENT_DATA") != null))
                           {
                           vxxData = (byte[])txnsFired.get(i).get("VXX_SEGMENT_DATA");
                           }
						
                        if ((ixx_encoding != null)&&((byte[])txnsFired.get(i).get("IXX_SEGMENT_DATA") != null))
                           {
                        	ixxData = (byte[])txnsFired.get(i).get("IXX_SEGMENT_DATA");
                           }
						
                        if ((oxx_encoding != null)&&((byte[])txnsFired.get(i).get("OXX_SEGMENT_DATA") != null))
                           {
                        	oxxData = (byte[])txnsFired.get(i).get("OXX_SEGMENT_DATA");
                           }
                        
						// When any of the three _00 chunk columns is present, all three data
						// arrays are rebuilt from the base64 chunk columns 00 to 07 joined in
						// order, replacing the raw segment data read above.
						if (txnsFired.get(i).get("VXX_VARIABLE_DATA_00") != null || txnsFired.get(i).get("IXX_VARIABLE_DATA_00") != null || txnsFired.get(i).get("OXX_VARIABLE_DATA_00") != null)
							{
							StringBuffer vxx_outputStream = new StringBuffer(); 
							StringBuffer ixx_outputStream = new StringBuffer();
							StringBuffer oxx_outputStream = new StringBuffer();
							
							for (int j = 0; j < 8; j++) 
								{
								String vxx_variableData = (String)txnsFired.get(i).get("VXX_VARIABLE_DATA_0" + j);
								if (vxx_variableData != null)
									{
									vxx_outputStream.append(vxx_variableData);
									}
								
								String ixx_variableData = (String)txnsFired.get(i).get("IXX_VARIABLE_DATA_0" + j);
								if (ixx_variableData != null)
									{
									ixx_outputStream.append(ixx_variableData);
									}
								
								String oxx_variableData = (String)txnsFired.get(i).get("OXX_VARIABLE_DATA_0" + j);
								if (oxx_variableData != null)
									{
									oxx_outputStream.append(oxx_variableData);
									}
								}
							
							vxxData = Base64.decodeBase64(vxx_outputStream.toString());
							ixxData = Base64.decodeBase64(ixx_outputStream.toString());
							oxxData = Base64.decodeBase64(oxx_outputStream.toString());
							}
                        
						// A segment is decoded only when it has data and a segment id version
						// other than the 'NULL VALUE' marker; buildId must be numeric here or
						// Integer.parseInt throws.
						if (vxxData != null && vxx_segmentIdVersion != null && !"NULL VALUE".equals(vxx_segmentIdVersion)) // need to prevent decoder from being hit if not needed, saving resources
							{
							try 
								{
	                            variable = vd.decodeVariableData(req, null, vxx_segmentIdVersion, Integer.parseInt(buildId), vxx_encoding, vxxData, uvsOfInterest);
	                            Set<String> keys = variable.keySet();
	                            Iterator<String> it = keys.iterator();
	                            while (it.hasNext())
	                            	{
	                            	String vv = it.next();
	                            	if(uvsOfInterest.contains(vv))
	                            		{
	                                	txnsFired.get(i).put(vv, variable.get(vv));
	                                	newTxnsFired.get(k).put(vv, variable.get(vv));
	                                	newTxnsFired.get(k).put("VXX_UVR_ID" + vv, txnsFired.get(i).get("VXX_UVR_ID")); // used to pass in for user variable history
	                                	newTxnsFired.get(k).put("VXX_LOOKUP_KEY" + vv, txnsFired.get(i).get("VXX_LOOKUP_KEY")); // used to pass in for user variable history
	                                	newTxnsFired.get(k).put("FIELD_ID" + vv, variable.get("FIELD_ID" + vv)); // used to pass in for user variable history
	                            		}
	                            	}
	                            } 
                            catch (SASParsingException e) 
	                             {
	                    		 // A decode failure only logs at debug level; the row is shown
	                    		 // without that segment's variables.
	                    		 log.debug("decoding unsuccessful");
	                             }
                          	}
                        
						if (ixxData != null && ixx_segmentIdVersion != null && !"NULL VALUE".equals(ixx_segmentIdVersion)) // need to prevent decoder from being hit if not needed, saving resources
							{
							try 
								{
		                        variable = vd.decodeVariableData(req, null, ixx_segmentIdVersion, Integer.parseInt(buildId), ixx_encoding, ixxData, uvsOfInterest);
		                        Set<String> keys = variable.keySet();
		                        Iterator<String> it = keys.iterator();
		                        while (it.hasNext())
	                            	{
	                            	String iv = it.next();
	                            	if(uvsOfInterest.contains(iv))
	                            		{
	                                	txnsFired.get(i).put(iv, variable.get(iv));
	                                	newTxnsFired.get(k).put(iv, variable.get(iv));
	                                	newTxnsFired.get(k).put("FIELD_ID" + iv, variable.get("FIELD_ID" + iv));
	                            		}
	                            	}
								}
		                     catch (SASParsingException e)
		                     	{
		                    	 log.debug("decoding unsuccessful");
		                     	}
		                  	}
						
						if (oxxData != null && oxx_segmentIdVersion != null && !"NULL VALUE".equals(oxx_segmentIdVersion)) // need to prevent decoder from being hit if not needed, saving resources
							{
							try 
								{
								variable = vd.decodeVariableData(req, null, oxx_segmentIdVersion, Integer.parseInt(buildId), oxx_encoding, oxxData, uvsOfInterest);
		                        Set<String> keys = variable.keySet();
		                        Iterator<String> it = keys.iterator();
		                        while (it.hasNext())
	                            	{
	                            	String ov = it.next();
	                            	if(uvsOfInterest.contains(ov))
	                            		{
	                                	txnsFired.get(i).put(ov, variable.get(ov));
	                                	newTxnsFired.get(k).put(ov, variable.get(ov));
	                                	newTxnsFired.get(k).put("FIELD_ID" + ov, variable.get("FIELD_ID" + ov));
	                            		}
	                            	}
		                     	} 
							catch (SASParsingException e)
		                     	{
		                		log.debug("decoding unsuccessful");
	                     		}
							}
                    	}          

		      		// drop the raw segment and encoding columns from the displayed record
		      
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_00");
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_01");
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_02");
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_03");
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_04");
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_05");
		           newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_06");
			       newTxnsFired.get(k).remove("VXX_VARIABLE_DATA_07");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_00");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_01");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_02");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_03");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_04");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_05");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_06");
			       newTxnsFired.get(k).remove("IXX_VARIABLE_DATA_07");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_00");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_01");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_02");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_03");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_04");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_05");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_06");
			       newTxnsFired.get(k).remove("OXX_VARIABLE_DATA_07");
			       
			       newTxnsFired.get(k).remove("VXX_SEGMENT_DATA");
			       newTxnsFired.get(k).remove("IXX_SEGMENT_DATA");
			       newTxnsFired.get(k).remove("OXX_SEGMENT_DATA");
			       
			       newTxnsFired.get(k).remove("VXX_ENCODING");
			       newTxnsFired.get(k).remove("VXX_SEG_ID_VERSION");
			       
			       newTxnsFired.get(k).remove("IXX_ENCODING");
			       newTxnsFired.get(k).remove("IXX_SEG_ID_VERSION");
			       
			       newTxnsFired.get(k).remove("OXX_ENCODING");
			       newTxnsFired.get(k).remove("OXX_SEG_ID_VERSION");
			    }
		
               List<String> colNames =  new ArrayList<String>();
               
               // fixed leading columns, followed by the remaining columns
               colNames.add("RQO_PROC_UTC_DATETIME");
               colNames.add("CMX_TRAN_ID");
               colNames.add("TRANTYPE");
               
			   Map uvRules = new HashMap();
                                 
               // Extra columns come from the first merged record's keys only, so columns present
               // only in later records get no header; build-number and lookup-key columns are left
               // out.
               if (newTxnsFired.size() > 0)
               		{
               		Set<String> keys = newTxnsFired.get(0).keySet();
               		Iterator<String> it = keys.iterator();
               		while (it.hasNext())
               			{
               			String column = it.next();
               			if(!("TRANTYPE").equalsIgnoreCase(column) && !("RQO_PROC_UTC_DATETIME").equalsIgnoreCase(column) && !("CMX_TRAN_ID").equalsIgnoreCase(column) && !("VXX_BUILD_NUM").equalsIgnoreCase(column) && !("VXX_LOOKUP_KEY").equalsIgnoreCase(column) && !("IXX_BUILD_NUM").equalsIgnoreCase(column) && !("OXX_BUILD_NUM").equalsIgnoreCase(column))
               					{
               					colNames.add(column);
               					// Columns whose name starts with an underscore also get getUVRules
               					// for the build, stored under the column name.
               					if (("_").equals(column.substring(0,1))) 
               						{
               						uvRules.put(column, _ruleReposService.getUVRules(buildId, column));
               						}
               					}
               			}
               		}
               
               List newTxnsFiredNoDups = new ArrayList();
               
               
               // A second pass joins records with the same transaction id that were not adjacent
               // after sorting. Later matches lose their id, time, lookup key, UVR id and type
               // columns before being copied in, so the first record's values for those stay, and
               // each match is removed with j-- so the next record is not skipped.
               for (int i = 0; i < newTxnsFired.size(); i++)
           	   		{
        		   	Map newTxnRecord = new HashMap();
           	   		Map m1 = newTxnsFired.get(i);
           	   		newTxnRecord.putAll(m1);
           	   		
               		String tranId = (String)newTxnsFired.get(i).get("CMX_TRAN_ID");
               		for (int j = i+1; j < newTxnsFired.size(); j++)
               			{
               			String tranId2 = (String)newTxnsFired.get(j).get("CMX_TRAN_ID");
               			if (tranId.equals(tranId2))
               				{
               				
               				Map m2 = newTxnsFired.get(j);

		              		m2.remove("CMX_TRAN_ID");
			       			m2.remove("RQO_PROC_UTC_DATETIME");
			      			m2.remove("VXX_LOOKUP_KEY");
			       			m2.remove("VXX_UVR_ID");
			       			m2.remove("TRANTYPE");
               				
       						newTxnRecord.putAll(m2);
       						
               				newTxnsFired.remove(j);
               				j--;
               				}
               			}
               		newTxnsFiredNoDups.add(newTxnRecord);
           	   		}
               
               req.setAttribute("colNames", colNames);
               req.setAttribute("txnsFired", newTxnsFiredNoDups);
               req.setAttribute("ruleId", ruleId);
               req.setAttribute("ruleName", req.getParameter("name"));
               req.setAttribute("showTxnHist", "true");
               req.setAttribute("build", buildId);
               req.setAttribute("uvRules", uvRules); 
               return forward;
     }
    
	/**
	 * Loads the history rows of one user variable, newest first, with timestamps reformatted and
	 * every variable decoded from each row's V segment merged into the row. Returns null when
	 * getTxns gives null.
	 */
	public List<HashMap<String,Object>> showUserVariableHistory(String field_id, String fieldName, String vxx_uvr_id, String lookup_key, String buildId, HttpServletRequest req) throws ApplicationException 
		{
		List<HashMap<String,Object>> uvHist = _ruleReposService.getTxns(null, null, field_id, vxx_uvr_id, lookup_key, _rulesService);
		if (uvHist != null)
    		{
    		// The comparator reverses its operands, so later timestamps sort first; a parse
    		// failure makes the pair compare as equal, and the format choice follows only the
    		// first row's segment data.
    		Collections.sort(uvHist, new Comparator<HashMap<String,Object>>() {
			public int compare(HashMap<String,Object> one, HashMap<String,Object> two) 
				{
		    try 
					{
		      		String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
		      		if (one.get("VXX_SEGMENT_DATA") != null) 
		      			{
		      			sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
		      			}
		   			SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
	   				Date parsedDate_one = parseTxnDate(dateFormat, (String)one.get("RQO_PROC_UTC_DATETIME"));
	   				Date parsedDate_two = parseTxnDate(dateFormat, (String)two.get("RQO_PROC_UTC_DATETIME"));
	   			    Timestamp timestamp_one = new Timestamp(parsedDate_one.getTime());
	   			    Timestamp timestamp_two = new Timestamp(parsedDate_two.getTime());
	   			    return timestamp_two.compareTo(timestamp_one);
		    		} 
				catch (Exception e) 
					{
					return 0;
		    		}
				}
			});
        
    VariableDataDecoder vd = new VariableDataDecoder();
             
    String dateTimeFormat = (String) req.getSession().getServletContext().getAttribute("dateTimeFormat");
	for (int i=0; i<uvHist.size(); i++)
		{
		String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
		if (uvHist.get(i).get("VXX_SEGMENT_DATA") != null)
			{
			sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
			}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
		
		try 
			{
			Date parsedDate = parseTxnDate(dateFormat, (String)uvHist.get(i).get("RQO_PROC_UTC_DATETIME"));
			SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (dateTimeFormat != null)
				{
				dt1 = new SimpleDateFormat(dateTimeFormat);
				}
		
		    uvHist.get(i).put("RQO_PROC_UTC_DATETIME", dt1.format(parsedDate)); // timestamp value in user preference datetime format	
		    } catch (ParseException e1) {}
		
		 byte[] vxxData = null;
		 String segmentIdVersion = (String)uvHist.get(i).get("VXX_SEG_ID_VERSION");
		 
		 initEncoding();
         // Unlike showTxnsFired, the encoding here comes from Encoding.withLabel on the stored
         // label.
         Encoding encoding = Encoding.withLabel((String)uvHist.get(i).get("VXX_ENCODING"));
         LinkedHashMap UV = new LinkedHashMap();
         
         // Raw segment data wins; the base64 chunks 00 to 07 are used only when a row has no
         // segment data.
         if ((byte[])uvHist.get(i).get("VXX_SEGMENT_DATA") != null)
			{
			vxxData = (byte[])uvHist.get(i).get("VXX_SEGMENT_DATA");
			}
		 else if (uvHist.get(i).get("VXX_VARIABLE_DATA_00") != null)
			{
		     StringBuffer outputStream = new StringBuffer();
	         for (int j = 0; j < 8; j++) {
				String variableData = (String)uvHist.get(i).get("VXX_VARIABLE_DATA_0" + j);
				if (variableData != null)
				{
					outputStream.append(variableData);
				}
		     }
	         vxxData = Base64.decodeBase64(outputStream.toString());
	         }
         
         if (vxxData != null) 
			{ 
			try 
				{
		          // field_id is passed and the filter is null, so every entry the decoder returns
		          // is copied onto the row.
		          UV = vd.decodeVariableData(req, field_id, segmentIdVersion, Integer.parseInt(buildId), encoding, vxxData, null);
		          Set<String> keys = UV.keySet();
		          Iterator<String> it = keys.iterator(); 
		          while (it.hasNext())
	              	{
	            	String uv = it.next();
	            	uvHist.get(i).put(uv, UV.get(uv));
	              	} 
				} 
			catch (SASParsingException e) 
				{
				log.debug("decoding unsuccessful");
				}
			}
		} 
		}
		return uvHist; 
	   }
	
	/**
	 * Shows the history of one user variable for a lookup key; vxx_uvr_id and vxx_lookup_key are
	 * required, while field_id, fieldName and buildID are passed through.
	 */
	public ActionForward showUserVariableHistory(ActionMapping mapping, ActionForm form,
                HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {
	
          _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.showUserVariableHistory");
          String field_id = (String)req.getParameter("field_id");
          String fieldName = (String)req.getParameter("fieldName");
          String vxx_uvr_id = (String)req.getParameter("vxx_uvr_id");
          String lookup_key = (String)req.getParameter("vxx_lookup_key");
          String buildId = (String)req.getParameter("buildID");
          
          if (StringUtil.isEmptyIgnoreSpace(vxx_uvr_id)) {
              throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.segmentIDMissing.txt"));
          }
          if (StringUtil.isEmptyIgnoreSpace(lookup_key)) {
              throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.lookupKeyMissing.txt"));
          }

	
		ActionForward forward = mapping.findForward("userVariableHistory"); 
        
        // buildId must be numeric whenever a row has data to decode, since the list method parses
        // it.
        List<HashMap<String,Object>> uvHist = showUserVariableHistory(field_id,fieldName, vxx_uvr_id, lookup_key, buildId, req);

        List<String> colNames =  new ArrayList<String>();
               
        // cols from d_cross_table to be displayed
        colNames.add("RQO_PROC_UTC_DATETIME");
        colNames.add("CMX_TRAN_ID");
        colNames.add("TRANTYPE");
        colNames.add("VXX_BUILD_NUM");
        colNames.add(fieldName); // This is for user variable history
        
               
        // Headers beyond the five fixed ones come from the first row's keys, skipping raw segment,
        // encoding, lookup and chunk columns and fieldName, which is already listed; the skip test
        // ignores case.
        if (uvHist != null && uvHist.size() > 0)
               {
               Set<String> keys = uvHist.get(0).keySet();
               Iterator<String> it = keys.iterator();
               		while (it.hasNext())
               		{
               		String column = it.next();
               		if(!("VXX_ENCODING").equalsIgnoreCase(column) && !("RQO_PROC_UTC_DATETIME").equalsIgnoreCase(column) && !("CMX_TRAN_ID").equalsIgnoreCase(column) && !("TRANTYPE").equalsIgnoreCase(column) && !("VXX_BUILD_NUM").equalsIgnoreCase(column) && !("VXX_LOOKUP_KEY").equalsIgnoreCase(column) && !("VXX_SEG_ID_VERSION").equalsIgnoreCase(column) && !("VXX_SEGMENT_DATA").equalsIgnoreCase(column)  && !("VXX_UVR_ID").equalsIgnoreCase(column)  && !("vxx_variable_data_00").equalsIgnoreCase(column) && !("vxx_variable_data_01").equalsIgnoreCase(column) && !("vxx_variable_data_02").equalsIgnoreCase(column) && !("vxx_variable_data_03").equalsIgnoreCase(column) && !("vxx_variable_data_04").equalsIgnoreCase(column) && !("vxx_variable_data_05").equalsIgnoreCase(column) && !("vxx_variable_data_06").equalsIgnoreCase(column) && !("vxx_variable_data_07").equalsIgnoreCase(column) && !("vxx_variable_data_08").equalsIgnoreCase(column) && !column.equals(fieldName))
               			{
               			colNames.add(column);
               			}
               		}
                }
          req.setAttribute("colNames", colNames);
          req.setAttribute("uvHist", uvHist);
          req.setAttribute("showUVHist", "true");
          req.setAttribute("fieldName",fieldName);
          req.setAttribute("buildId",buildId);
	 
	 return forward;
	}
    
  }
