/*
 * Backs the rule-management pages as a Struts dispatch action. Each action method reads request
 * parameters and calls the repository, workflow, queue, user and multiorg services that the
 * constructor fetches from the application registry. It then either fills request attributes and
 * forwards to a named view, or returns a redirect to the rule list that carries confirmation and
 * error message keys. Most methods check a privilege first, and the CSRF-annotated action methods
 * call the aspect before anything else. Rule selections arrive as parallel comma-separated id and
 * lock-version strings, paired by position for optimistic locking. The transaction-history views
 * parse engine-specific timestamps, reformat fields, decode packed variable segments and merge
 * rows of one transaction.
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
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.dto.RuleDependencyDTO;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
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
import com.ralnoro.finserv.creditfraud.rules.web.RuleControllerHelper;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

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
 * Struts action class for all rules actions
 */
public class RulesAction extends DispatchAction {

    /**
     * Resolved once per action instance from the application registry. It turns message keys into
     * text for the print-masking notice and for the unrecognized-workflow and version-changed
     * messages.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Service collaborators, each looked up by bean name in the constructor. The action methods
     * use them without null checks, so every lookup must have succeeded.
     */
    private RuleRepositoryService _ruleReposService;
    private RulesService _rulesService;
    private RuleWorkflowService _ruleWorkflowService;
    private QueueService _queueService;
    private UserAdminService _userAdminService;
    private AuthorizationManager _authorizationManager;
    private MultiOrgService _multiOrgService;

    /**
     * Default for the session's rules_view setting when neither the session nor the rules service
     * property supplies a non-blank value.
     */
    private static final String RULES_VIEW_ALL = "all";
    private static final String RULES_VIEW_PROP = "rules_view";

    /**
     * Separator used to split the errorDetails request parameter into an array of lines before it
     * is handed to the list view.
     */
    private static final String CRLF = "\r\n";

    /**
     * Logger
     */
    protected final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Available tenant multiorgs must be determined from the intersection of the tenant multiorg
	 * from which the working business unit was created and the tenant multiorgs of which the
	 * current user is a member.
	 */
	private static final String AVAILABLE_USER_NODES = "availableUserNodes";
	private static final String COMMON_TENANT_NODES = "commonTenantNodes";

    /**
     * Each bean name must match the registry configuration. A bean of another type registered
     * under one of these names makes the cast throw ClassCastException when the action is
     * constructed.
     */
    public RulesAction() {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        _ruleReposService = (RuleRepositoryService) appRegistry.getBean("ruleRepositoryService");
        _rulesService = (RulesService) appRegistry.getBean("rulesService");
        _ruleWorkflowService = (RuleWorkflowService) appRegistry.getBean("ruleWorkflowService");
        _queueService = (QueueService) appRegistry.getBean("queueService");
        _userAdminService = (UserAdminService) appRegistry.getBean("userAdminService");
        _authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
        _multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
    }

    /**
     * Initialize encoding info in encoding table in database
     */
    public void initEncoding() {
        // The returned value is discarded; the call is made only for its effect on the encoding
        // data. A ServiceException is rethrown as an unchecked IllegalArgumentException with the
        // same localized message. The transaction-history methods call this before resolving
        // encodings, so a failure there surfaces without a checked exception.
        try {
            _rulesService.getEncoding();
        } catch (ServiceException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Lists all rule folders in overview actions
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     */
    public ActionForward listRuleFolders(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // The entry message is written at info level but sits behind the debug check, so it
        // appears only when debug logging is enabled for this class.
        if (log.isDebugEnabled()) {
            log.info("Enter listRuleFolders: " + StringUtils.toString(req.getParameterMap()));
        }
        // The privilege check runs before any session attribute or request attribute is written.
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.listRuleFolders");

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        // A missing working unit or the wild unit is refused for the overview. The user is first
        // switched to the first business unit id in their list and then the request fails, so the
        // next request runs against a concrete unit. An empty id list makes get(0) throw
        // IndexOutOfBoundsException instead.
        if (businessUnit == null || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
            _authorizationManager.switchBusinessUnit(_authorizationManager.getBusinessUnitIds().get(0));
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.noWildBuAllowed.txt"));
        }
        // Date, time and date-time format defaults
        if (req.getSession().getAttribute("dateFormat") == null) {
            // Formats are resolved once per session, keyed on the dateFormat attribute. With all
            // three properties blank, the session gets MM/dd/yyyy, H:mm:ss and the combined
            // MM/dd/yyyy H:mm:ss.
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
                // The combined default is built from the values just resolved. A custom date
                // format such as dd.MM.yyyy with no datetime property therefore yields dd.MM.yyyy
                // H:mm:ss, and an explicit webapp.date.time.format replaces the combination.
                dateTimeFormat = dateFormat + " " + timeFormat;
            }
            req.getSession().setAttribute("dateTimeFormat", dateTimeFormat);
        }

        // The current user is the only rule writer listed
        List<User> ruleWriters = new ArrayList<>();
        HttpSession session = req.getSession();
        // The principal is read from the request through the helper, and its user name is resolved
        // to a full User record through the user admin service before it is placed in the list.
        AuthorizedPrincipal principal = (new RuleControllerHelper()).getAuthorizedPrincipal(req);
        User ruleWriter = _userAdminService.getUser(principal.getUsername());
        ruleWriters.add(ruleWriter);
        req.setAttribute("ruleWriters", ruleWriters);

        // Only the Coding workflow is counted, within the working business unit; the returned map
        // goes to the view unchanged as ruleCount.
        Map<String, Integer> ruleCount = _rulesService.getRuleCountsByUserForBU(
                new Workflow[] { Workflow.CODING }, businessUnit);
        req.setAttribute("ruleCount", ruleCount);
        // Get view type of available or all rule folders and use the value to set session
        String rulesView = (String) session.getAttribute(RULES_VIEW_PROP);
        // A non-blank value already in the session wins, then the rules_view property, then all.
        // The result is written back to the session, so later requests skip the property lookup.
        // Example: an empty session and a blank property give all.
        if (StringUtil.isEmptyIgnoreSpace(rulesView)) {
            rulesView = _rulesService.getProperty(RULES_VIEW_PROP);
        }
        rulesView = StringUtil.isEmptyIgnoreSpace(rulesView) ? RULES_VIEW_ALL : rulesView;
        session.setAttribute(RULES_VIEW_PROP, rulesView);
        //Set up deploy to another workflow attributes
        String refreshParam = req.getParameter("refresh");
        // Only the text true, in any letter case, turns refresh on; a missing or other value
        // counts as false. The raw workflow stored here is overwritten a few lines below, and
        // buildID is HTML-encoded because it is echoed into the page.
        if (Boolean.valueOf(refreshParam)) {
            req.setAttribute("refresh", true);
            req.setAttribute("workflow", req.getParameter("workflow"));
            if (req.getParameter("buildID") != null) {
                req.setAttribute("buildID",
                        ESAPI.encoder().encodeForHTML(req.getParameter("buildID")));
            }
        }
        // With no workflow parameter the view defaults to Coding. A supplied value is
        // HTML-encoded, and this replaces the unencoded copy that the refresh branch stored.
        String workflow = req.getParameter("workflow");
        req.setAttribute("workflow", workflow == null ? "Coding" : ESAPI.encoder().encodeForHTML(workflow));
        //Landlord indicator
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        // Estimate counts are not restricted to a business unit when the wild business unit is in use
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());

        Map<String, Integer> estimateCounts = _rulesService.getEstimateCountsByUser(isUsingWildBu ? null : businessUnit);
        req.setAttribute("estimateCount", estimateCounts);
        //Disable Rules for Inactive BU option
        req.getSession().setAttribute("enableWildBu", "false");
        // The string true is sent unless the ose_os_type property equals the one literal excluded
        // here. A missing property also yields true, because equals on the literal returns false
        // for null.
        String canEnableDisable = "false";
        if (!"zos".equals(_rulesService.getProperty("ose_os_type"))) {
            canEnableDisable = "true";
        }
        req.setAttribute("canEnableDisable", canEnableDisable);

        //Set active & pending deployment folders
        req.setAttribute("builds", _rulesService.getDeploymentBuilds());

        // Development environment indicator
        req.setAttribute("isDevEnv", _rulesService.getProperty("is_dev_env"));

        // Forwards to the overview view from the mapping. Everything the view needs has been put
        // into the request or the session above.
        return mapping.findForward("overview");
    }

    /**
     * Displays the deployment folder
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     */
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();

        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.showDeployment");

        // The type parameter selects the branch. Exactly Active shows the live deployment by
        // passing only the unit id and indicators. Any other value, including a missing one,
        // builds the pending deployment lists here.
        String deployId = req.getParameter("type");
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");

        if (!"Active".equals(deployId)) {
            // The testing list stays null unless deploy_testing_rules_ind parses as true. That
            // null is passed both to the repository call and to the view as
            // deployableTestingRules.
            Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));
            List<RuleItemListEntry> testingRules = null;

            if (deployTestingRules) {
                testingRules = new ArrayList<RuleItemListEntry>();
            }
            List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();

            // The repository fills the two caller-owned lists in place, in execution order, for
            // the working unit; the third argument is passed as null.
            _ruleReposService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, null, businessUnit.getBuId());

            //Set up previous deployment - deactivated rules
            MultiOrgNode mon = _multiOrgService.getMultiOrgNode(businessUnit.getRootMultiOrgId());
            // Deactivated rules come from the deployment package of the unit's root multiorg node.
            // Only their ids are taken; fresh list entries are then loaded by id and given their
            // deployed dates before display.
            DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(mon, businessUnit.getBuId());
            List<RuleItemListEntry> deactivated = deploymentPackage.getDeactivated();
            List<Integer> ruleIds = new ArrayList<>();
            for (RuleItemListEntry item : deactivated) {
                ruleIds.add(item.getId());
            }
            List<RuleItemListEntry> deactivatedRules = _ruleReposService.getRuleListEntryForIds(ruleIds);
            _ruleReposService.setRuleDeployedDate(deactivatedRules);
            // A null argument requests alert type info without a filter, the same form listRules
            // and printRules use.
            Map<String, AlertType> alertTypeInfo = _ruleReposService.getAllAlertTypeInfo(null);
            // Landlord/tenant indicator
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
        } else { //active rules
            req.setAttribute("isActiveDeployment", true);
            req.setAttribute("deploymentDirectory", deploymentDirectory);
            req.setAttribute("displayTestingRules", _rulesService.getProperty("deploy_testing_rules_ind"));
            req.setAttribute("buId", businessUnit.getBuId());
        }

        // Copies request parameters into attributes of the same name, skipping method, so the view
        // reads them alongside the attributes set above.
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("detailCurrent");
    }

    /**
     * Action to list rules in a given workflow folder
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     */
    public ActionForward listRules(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        if (log.isDebugEnabled()) {
            log.info("Enter listRules: " + StringUtils.toString(req.getParameterMap()));
        }

        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.listRules");

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        // Unlike listRuleFolders, the wild unit here only raises the error and does not switch the
        // working unit.
        if (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.noWildBuAllowed.txt"));
        }

        String ruleFolder = req.getParameter("workflow");
        String baseRuleId = req.getParameter("baseRuleId");
        RuleControllerHelper ruleControllerHelper = new RuleControllerHelper();
        // showAll equal to true in any case sets username to null, which the branches below treat
        // as every user. Otherwise the listing is limited to the current principal's user name.
        String username = (Boolean.valueOf(req.getParameter("showAll")) ? null : ruleControllerHelper.getAuthorizedPrincipal(req).getUsername());
        if (req.getParameter("prioritizeRules") == "yes") {
            req.setAttribute("prioritizeRules", "yes");
        }
        if (req.getParameter("lastRulePriorityTabView") != null) {
            req.setAttribute("lastRulePriorityTabView",req.getAttribute("lastRulePriorityTabView"));
        }

        // If ruleFolder is not specified then use the default Coding folder
        if (StringUtil.isEmptyIgnoreSpace(ruleFolder)) {
            ruleFolder = "Coding";
        }

        List<RuleItemListEntry> rules = new ArrayList<>();
        Map<String, AlertType> alertTypeInfo = new LinkedHashMap<>();
        List<RuleItemNoteImpl> notes = new ArrayList<>();
        // Folder names are tested in this order: versions in any case, any name whose lower-case
        // form contains estimat, build, and then everything else read as a workflow name. Each
        // branch fills some of rules, notes and alertTypeInfo; the others keep their empty
        // defaults.
        if ("versions".equalsIgnoreCase(ruleFolder)) {
            if (StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
                throw new ApplicationException(
                        new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing.txt"));
            }

            // A non-numeric baseRuleId throws NumberFormatException from Integer.valueOf rather
            // than an ApplicationException.
            notes = _ruleReposService.getRuleHistory(Integer.valueOf(baseRuleId), req.getLocale());
        } else if(ruleFolder.toLowerCase().contains("estimat")) {
            // Estimation covers Testing and Production rules of the working unit, for the current
            // user or, when username is null, for all users. The fourth argument is true here and
            // false in the workflow branch.
            rules = _ruleReposService.getItems(new Workflow[] { Workflow.TESTING, Workflow.PRODUCTION },
                    username, businessUnit.getBuId(), true, null);
            // The folder becomes a per-user key with no separator: user u1 gives
            // ESTIMATION_USERu1, and showAll gives ESTIMATION_USER_allEstimations. This rewritten
            // value is what the workflow and searchFolder attributes receive.
            ruleFolder = username != null ? "ESTIMATION_USER" + username : "ESTIMATION_USER_allEstimations";
            //Sets AlertTypes used by current user
            List<String> userAlertTypeIds = _authorizationManager.getAlertTypes();
            // Alert types are limited to those assigned to the user by the authorization manager,
            // whereas the workflow branch loads every alert type.
            alertTypeInfo = _rulesService.getAlertTypeInfo(userAlertTypeIds, null);
            // Set the Redistribution indicator based on whether any production rules are found or not
            boolean gotProd = false;
            // One rule whose workflow state is exactly Production is enough to set the flag.
            // Redistribution also requires the RDISTALERT privilege.
            for (RuleItemListEntry ruleItem : rules) {
                if ("Production".equals(ruleItem.getWorkflowState())) {
                    gotProd = true;
                }
            }
            req.setAttribute("isEligibleForRedistribution", gotProd && _rulesService.hasPrivilege("RDISTALERT"));
            // Thread counts and the split-field name come from properties with defaults 1, 1 and
            // an empty string, and are passed to the view as they are read.
            req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
            req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
            req.setAttribute("randomDigitList", ruleControllerHelper.getRandomDigitList(_rulesService, resourceBundleUtil, req.getLocale()));
            req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name", ""));

        } else if ("build".equalsIgnoreCase(ruleFolder)) {
            // buildID must be present and numeric; otherwise Integer.valueOf throws
            // NumberFormatException. The parsed Integer is stored back in the request for the
            // view.
            Integer buildID = Integer.valueOf(req.getParameter("buildID"));
            req.setAttribute("buildID", buildID);
            rules = _ruleReposService.getRulesInBuild(buildID);
        } else {

            // retrieve list of all rules in the repository
            Workflow workflow = Workflow.fromString(ruleFolder);
            List<RuleItemListEntry> allRules;
            if (workflow != null) {
                // Coding, Testing and Production rules of the unit, for every user, are fetched
                // together even when only one folder is shown. The pre- and post-processing lists
                // below are built from all three workflows, while the folder and user filter for
                // rules is applied in memory.
                allRules = _ruleReposService.getItems(
                        new Workflow[] { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION },
                        null, businessUnit.getBuId(), false, null);
            } else {
                allRules = new ArrayList<RuleItemListEntry>();
            }

            // Extract out the rules for each specified folder
            List<RuleItemListEntry> preRulesAuth = new ArrayList<RuleItemListEntry>();
            List<RuleItemListEntry> postRulesAuth = new ArrayList<RuleItemListEntry>();
            List<RuleItemListEntry> preRulesVar = new ArrayList<RuleItemListEntry>();
            List<RuleItemListEntry> postRulesVar = new ArrayList<RuleItemListEntry>();
            List<RuleItemListEntry> preRulesQueue = new ArrayList<RuleItemListEntry>();
            List<RuleItemListEntry> postRulesQueue = new ArrayList<RuleItemListEntry>();

            // Highest Priority Rules in each List
            int maxPreRulesAuthPriority = 0;
            int maxPostRulesAuthPriority = 0;
            int maxPreRulesVarPriority = 0;
            int maxPostRulesVarPriority = 0;
            int maxPreRulesQueuePriority = 0;
            int maxPostRulesQueuePriority = 0;

            for (RuleItemListEntry rule : allRules) {
                // Check if rule matches the current workflow and user
                if (workflow == null ||
                        rule.getWorkflowState().equalsIgnoreCase(workflow.getState())) {
                    // A rule is shown when its state equals the folder's state ignoring case and,
                    // if a user filter is set, its cropped checkout user equals the user name. The
                    // priority lists below ignore both filters.
                    if (username == null || username.isEmpty() ||
                            StringUtils.crop(rule.getCheckoutUser()).equals(username)) {
                        rules.add(rule);
                    }
                }

                // Add the list of rules (dependencies) this rule is pointing to
                // Also splitting lists of rules by priority for execution ordering purposes
                if (rule.getExecutionOrderType() == -1) {      // Pre-processing Rule
                    // Execution order type -1 marks pre-processing and 1 marks post-processing.
                    // Rules of any other type get no dependency list and join no priority list.
                    // Dependencies are loaded with one repository call per rule, and a mapping
                    // failure aborts the whole listing as an ApplicationException.
                    try {
                        rule.setRuleDependencies(getRuleDependencies(rule.getId()));
                    } catch (ValidatorException e) {
                        throw new ApplicationException(e.getLocalizedMessage(), e);
                    }
                    //Rank all the rules
                    if (rule.getRuleTypeName().equals("Authorization")) {
                        // Rule type names are compared exactly. A type other than Authorization,
                        // Variable or Queue still gets its dependencies loaded but joins none of
                        // the lists.
                        if (rule.getExecutionOrderPriority() > maxPreRulesAuthPriority) {
                            maxPreRulesAuthPriority = rule.getExecutionOrderPriority();
                        }
                        preRulesAuth.add(rule);
                        //handle the case where the final version of the rule moves ahead of other earlier versioned rules with the same priority
                        for (int i = 0; i < preRulesAuth.size(); i++) {
                            // The rule was just appended, so indexOf finds it at the end. The
                            // first earlier entry with the same base rule, a higher version and an
                            // equal priority trades places with it. Example: list [R v2 p5] plus R
                            // v1 p5 becomes [R v1, R v2].
                            if (preRulesAuth.get(i).getBaseRuleId().equals(rule.getBaseRuleId()) &&
                                    preRulesAuth.get(i).getVersion() > rule.getVersion() &&
                                    preRulesAuth.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                                Collections.swap(preRulesAuth, i, preRulesAuth.indexOf(rule));
                                break;
                            }
                        }
                    } else if (rule.getRuleTypeName().equals("Variable")) {
                        if (rule.getExecutionOrderPriority() > maxPreRulesVarPriority) {
                            maxPreRulesVarPriority = rule.getExecutionOrderPriority();
                        }
                        preRulesVar.add(rule);
                        // Same version swap as for authorization rules, applied to the
                        // pre-processing variable list.
                        for (int i = 0; i < preRulesVar.size(); i++) {
                            if (preRulesVar.get(i).getBaseRuleId().equals(rule.getBaseRuleId()) &&
                                    preRulesVar.get(i).getVersion() > rule.getVersion() &&
                                    preRulesVar.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                                Collections.swap(preRulesVar, i, preRulesVar.indexOf(rule));
                                break;
                            }
                        }
                    } else if (rule.getRuleTypeName().equals("Queue")) {
                        if (rule.getExecutionOrderPriority() > maxPreRulesQueuePriority) {
                            maxPreRulesQueuePriority = rule.getExecutionOrderPriority();
                        }
                        preRulesQueue.add(rule);
                        // Same version swap, applied to the pre-processing queue list.
                        for (int i = 0; i < preRulesQueue.size(); i++) {
                            if (preRulesQueue.get(i).getBaseRuleId().equals(rule.getBaseRuleId()) &&
                                    preRulesQueue.get(i).getVersion() > rule.getVersion() &&
                                    preRulesQueue.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                                Collections.swap(preRulesQueue, i, preRulesQueue.indexOf(rule));
                                break;
                            }
                        }
                    }
                } else if (rule.getExecutionOrderType() == 1) {  // Post-processing Rule
                    try {
                        rule.setRuleDependencies(getRuleDependencies(rule.getId()));
                    } catch (ValidatorException e) {
                        throw new ApplicationException(e.getLocalizedMessage(), e);
                    }
                    // Rank all the rules
                    if (rule.getRuleTypeName().equals("Authorization")) {
                        if (rule.getExecutionOrderPriority() > maxPostRulesAuthPriority) {
                            maxPostRulesAuthPriority = rule.getExecutionOrderPriority();
                        }
                        postRulesAuth.add(rule);
                        // Same version swap, applied to the post-processing authorization list.
                        for (int i = 0; i < postRulesAuth.size(); i++) {
                            if (postRulesAuth.get(i).getBaseRuleId().equals(rule.getBaseRuleId()) &&
                                    postRulesAuth.get(i).getVersion() > rule.getVersion() &&
                                    postRulesAuth.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                                Collections.swap(postRulesAuth, i, postRulesAuth.indexOf(rule));
                                break;
                            }
                        }
                    } else if (rule.getRuleTypeName().equals("Variable")) {
                        if (rule.getExecutionOrderPriority() > maxPostRulesVarPriority) {
                            maxPostRulesVarPriority = rule.getExecutionOrderPriority();
                        }
                        postRulesVar.add(rule);
                        // Same version swap, applied to the post-processing variable list.
                        for (int i = 0; i < postRulesVar.size(); i++) {
                            if (postRulesVar.get(i).getBaseRuleId().equals(rule.getBaseRuleId()) &&
                                    postRulesVar.get(i).getVersion() > rule.getVersion() &&
                                    postRulesVar.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                                Collections.swap(postRulesVar, i, postRulesVar.indexOf(rule));
                                break;
                            }
                        }
                    } else if (rule.getRuleTypeName().equals("Queue")) {
                        if (rule.getExecutionOrderPriority() > maxPostRulesQueuePriority) {
                            maxPostRulesQueuePriority = rule.getExecutionOrderPriority();
                        }
                        postRulesQueue.add(rule);
                        // Same version swap, applied to the post-processing queue list.
                        for (int i = 0; i < postRulesQueue.size(); i++) {
                            if (postRulesQueue.get(i).getBaseRuleId().equals(rule.getBaseRuleId()) &&
                                    postRulesQueue.get(i).getVersion() > rule.getVersion() &&
                                    postRulesQueue.get(i).getExecutionOrderPriority().equals(rule.getExecutionOrderPriority())) {
                                Collections.swap(postRulesQueue, i, postRulesQueue.indexOf(rule));
                                break;
                            }
                        }
                    }
                }
            }
            // The six lists and their maxima are sent whatever folder is shown, since they were
            // built from every rule of the three main workflows of the unit rather than from the
            // filtered rules list.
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

            // Workflows other than Coding, Testing and Production are queried separately with the
            // user filter, because the combined query above only covered those three. For such a
            // folder these are the only rules listed.
            if (workflow != null && workflow != Workflow.CODING &&
                    workflow != Workflow.PRODUCTION && workflow != Workflow.TESTING) {
                rules.addAll(_ruleReposService.getItems(new Workflow[] { workflow },
                        username, businessUnit.getBuId(), false, null));
            }
            //Sets AlertTypes for all available alert types.
            alertTypeInfo = _ruleReposService.getAllAlertTypeInfo(null);

            // Only the Testing folder view receives the list of users holding UPDTRULE.
            if (workflow == Workflow.TESTING) {
                //Get list of users allowed to update rules
                List<User> ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
                req.setAttribute("ruleWriters", ruleWriters);
            }
        }

        // The number of multiorg nodes visible under the working-unit user filter goes to the view
        // as tenantUserNodeCount; the list itself is only logged.
        List<MultiOrgNode> availableNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
        if (log.isDebugEnabled()) {
            log.info("availableNodes=" + StringUtils.toString(availableNodes));
        }
        req.setAttribute("tenantUserNodeCount", availableNodes.size());

        req.setAttribute("notes", notes);
        req.setAttribute("rules", rules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);
        req.setAttribute("workflow", ruleFolder);
        req.setAttribute("searchFolder", ruleFolder);
        // errorDetails arrives as one string with CRLF-separated lines and is split into an array.
        // Text without CRLF becomes a single-element array.
        if (req.getParameter("errorDetails") != null) {
            req.setAttribute("errorDetails", req.getParameter("errorDetails").split(CRLF));
        }

        // Prevent landlord estimation
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("businessUnitId", businessUnit.getBuId());

        // method and errorDetails are skipped so that the split array set above is not overwritten
        // by the raw parameter string.
        WebUtil.setParametersAsAttributes(req, new String[] {"method", "errorDetails"});

        return mapping.findForward("detail");
    }

    /**
     * Collects the base rule id of each dependency of the given rule, in repository order. A null
     * dependency list from the repository gives an empty list rather than null.
     */
    private List<Integer> getRuleDependencyBaseRuleIds(Integer ruleId) throws ServiceException {
        List<Integer> baseRuleIds = new ArrayList<Integer>();
        List<RuleDependencyImpl> ruleDependencies = _ruleReposService.getRuleDependencies(ruleId);

        if (ruleDependencies != null) {
            for (RuleDependencyImpl ruleDependency : ruleDependencies) {
                baseRuleIds.add(ruleDependency.getBaseRuleId());
            }
        }

        return baseRuleIds;
    }

    /**
     * Maps the repository's dependency entities to DTOs with DataMapper, and a null result yields
     * an empty list. The copy into a new ArrayList returns a List whatever collection type mapAll
     * produces. A mapping validation failure surfaces as ValidatorException.
     */
    private List<RuleDependencyDTO> getRuleDependencies(Integer ruleId) throws ServiceException, ValidatorException {
        Collection<RuleDependencyDTO> ret = new ArrayList<RuleDependencyDTO>();
        List<RuleDependencyImpl> ruleDependencies = _ruleReposService.getRuleDependencies(ruleId);

        if (ruleDependencies != null) {
            ret = new DataMapper().mapAll(ruleDependencies, RuleDependencyDTO.class);
        }
        return new ArrayList<RuleDependencyDTO>(ret);
    }

    /**
     * AJAX endpoint that asks the rules service to record the transaction date range for the
     * session. It returns null, so Struts performs no forward. The debug log reads the bounds from
     * the servlet context, so they are application-wide attributes rather than session ones.
     */
    public ActionForward setDateRange(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Enter setDateRange: " + StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.listRules");

        _rulesService.noteTransactionDateRangeForSession(req.getSession());

        if (log.isDebugEnabled()) {
            log.info("Exit  setDateRange: appEarlydate=" + req.getSession().getServletContext()
                    .getAttribute("transactionEarliestDate")
                    + " appLatedate=" + req.getSession().getServletContext()
                    .getAttribute("transactionLatestDate")
                    + " freshDate=" + req.getSession().getServletContext()
                    .getAttribute("transactionLatestDateFreshnessIndicator"));
        }
        return null; // ajax call has no forward
    }

    /**
     * Displays all rule writers for a given privilege in alert dialog for email
     * approvals.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward requestApproval(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.requestApproval");

        // businessUnitId is a raw parameter compared, ignoring case, with each user's unit ids in
        // decimal string form, so 42 matches a user whose units include 42. A missing parameter
        // matches nobody, because equalsIgnoreCase returns false for null.
        String businessUnitId = req.getParameter("businessUnitId");
        List<User> ruleWriters = _userAdminService.getUsersForPrivilege("UPDTRULE");
        List<User> ruleWrit = new ArrayList<User>();

        for (User usr : ruleWriters) {
            List<Long> userBuIds = usr.getBusinessUnits();
            for (int j = 0; j < userBuIds.size(); j++) {
                String uBuId = userBuIds.get(j).toString();
                if (uBuId.equalsIgnoreCase(businessUnitId)) {
                    // Escape special characters in email addresses
                    if (usr.getEmailAddress() != null) {
                        // Single and double quotes, backslash, tab, CR, LF and backspace are
                        // escaped. The address is rewritten on the User object that the service
                        // returned.
                        usr.setEmailAddress(StringUtil.escape(usr.getEmailAddress(), "'\"\\\t\r\n\b"));
                    }
                    ruleWrit.add(usr);
                }
            }
        }
        req.setAttribute("ruleWriters", ruleWrit);
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        return mapping.findForward("requestApproval");
    }

    /**
     * Shows a rule's version history in the detail view. baseRuleId must be non-blank and numeric,
     * and the notes come from getRuleHistory in the request locale. rules is an empty list, so the
     * page shows only history under the versions workflow label.
     */
    public ActionForward getRuleVersions(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.getRuleVersions");

        String baseRuleId = req.getParameter("baseRuleId");
        String name = req.getParameter("name");
        String type = "";

        if (StringUtil.isEmptyIgnoreSpace(baseRuleId)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.baseRuleIDMissing.txt"));
        }

        // retrieve rule versions based on baseRuleId associated on rules
        List<RuleItemNoteImpl> notes
            = _ruleReposService.getRuleHistory(Integer.valueOf(baseRuleId), req.getLocale());
        req.setAttribute("rules", new ArrayList<RuleItemListEntry>());
        req.setAttribute("notes", notes);
        req.setAttribute("baseRuleId", baseRuleId);
        req.setAttribute("name", name);
        req.setAttribute("workflow", "versions");
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        return mapping.findForward("detail");
    }

    /**
     * Action to search rules based on given criteria.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     */
    public ActionForward searchRules(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.searchRules");
        // get search parameters

        String searchType = req.getParameter("searchType");
        String searchText = req.getParameter("searchText");
        String searchWorkflow = req.getParameter("searchFolder");

        // searchType and searchText must both be non-blank. searchFolder may be blank or unknown;
        // fromString then gives null and the constraints get a null workflow array.
        if (StringUtil.isEmptyIgnoreSpace(searchType)
                || StringUtil.isEmptyIgnoreSpace(searchText)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.SearchParametersMissing.txt"));
        }

        MatchConstraints constraints = new MatchConstraints();
        Workflow[] workflows = null;
        // set workflow if it is specified
        Workflow workflow =  Workflow.fromString(searchWorkflow);
        if (workflow != null) {
            workflows = new Workflow[] {workflow};
        }

        constraints.setWorkflows(workflows);

        // allContents and ruleCode, in any case, set their flags. Any other search type leaves
        // both flags at the MatchConstraints defaults.
        if (searchType.equalsIgnoreCase("allContents")) {
            constraints.setAllContents(true);
        } else if (searchType.equalsIgnoreCase("ruleCode")) {
            constraints.setCode(true);
        }

        List<RuleItemListEntry> rules = _ruleReposService.getAllRulesMatching(searchText, constraints);

        req.setAttribute("rules", rules);
        req.setAttribute("searchText", searchText);
        req.setAttribute("searchType", searchType);
        req.setAttribute("searchFolder", searchWorkflow);
        req.setAttribute("workflow", "searchResults");
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        return mapping.findForward("detail");
    }

    /**
     * Turns the webapp.enableXAMS boolean property into the string flag the print view receives: 1
     * when true, otherwise an empty string.
     */
    private String getXAMSEnabledFlag() throws ServiceException {
        return _rulesService.getBooleanProperty("webapp.enableXAMS") ? "1" : "";
    }

    /**
     * Servlet API streaming of exported rules
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward exportRules(ActionMapping mapping, ActionForm form,
                HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.exportRules");

        // idList is an optional comma-separated id list, and a blank value becomes empty so the
        // tokenizer yields nothing. Each token must be an integer: 4,9 gives [4, 9], while 4, 9
        // makes Integer.valueOf throw NumberFormatException on the space.
        String ruleIdStr = req.getParameter("idList");
        String workflow = req.getParameter("workflow");
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            ruleIdStr = "";
        }

        List<Integer> ruleIds = new ArrayList<Integer>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while (ruleIdtok.hasMoreTokens()) {
            ruleIds.add(Integer.valueOf(ruleIdtok.nextToken()));
        }

        try {
            List<RuleItem> ruleItems;
            // With explicit ids the rules are loaded directly. With none, the folder's rules for
            // the current user name in the working unit are exported.
            if (!ruleIds.isEmpty()) {
                ruleItems = _ruleReposService.getRuleItems(ruleIds);
            } else {
                String userId = (new RuleControllerHelper()).getAuthorizedPrincipal(req).getUsername();
                BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();

                //Export all rules in the current folder
                ruleItems = _ruleReposService.getItems(new Workflow[] { Workflow.fromString(workflow) },
                            userId, businessUnit.getBuId(), false, null);
            }

            // Exports are limited to those rules belonging to the current bu
            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();

            // The workflow parameter is parsed twice, once for the folder query and once for the
            // export; an unknown name gives null in both places.
            String ruleData =  _ruleReposService.exportRules(ruleItems, Workflow.fromString(workflow), businessUnitId);

            // Headers must be set before getWriter writes the body; the browser receives the XML
            // as an attachment named output.xml.
            res.setContentType("text/xml;charset=UTF-8");
            res.setHeader("Content-disposition", "attachment;filename=output.xml");
            PrintWriter out = res.getWriter();
            out.write(ruleData);

            // null result - control over the servlet output streams has already been taken
            return null;
        } catch (IOException e) {
                  throw new ApplicationException(e);
        } catch (ServiceException e) {
            // A service failure redirects back to the list with the export-failed key and the
            // localized error made safe for JavaScript. It keeps the folder and showAll so the
            // same list reappears. An IOException is thrown instead.
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
            redirect.addParameter("workflow", workflow);
            redirect.addParameter("showAll", req.getParameter("showAll"));
            redirect.addParameter("confirmationMessage", "rules.ruleAction.exportFailed.txt");
            redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(req.getLocale())));
            redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
            return redirect;
       }
    }

    /*
     * Action to print selected ruleIds
     */
    public ActionForward printRules(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (log.isDebugEnabled()) {
            log.info("Entering printRules: " + StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.printRules");

        // idList and lockVersionList are parallel comma-separated lists, and the lock versions are
        // used to order and filter the loaded rules. lockVersionList must be non-null when idList
        // is present, because the StringTokenizer constructor throws NullPointerException on null.
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");

        Map<Integer, Queue> queueMap = new HashMap<Integer, Queue>();
        Map<Integer, RuleItem> dependentRulesMap = new HashMap<Integer, RuleItem>();
        Map<Integer, String> fieldNameMap = new HashMap<Integer, String>();
        Map<String, AlertType> alertTypeMap = new HashMap<String, AlertType>();
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }

        // Landlord/Tenant indicator
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        List<Integer> ruleIds = new ArrayList<Integer>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while (ruleIdtok.hasMoreTokens()) {
            ruleIds.add(new Integer(ruleIdtok.nextToken()));
        }

        try {
            List<RuleItem> unorderedRuleItems = _ruleReposService.getRuleItems(ruleIds);

            // Obscure the code to prevent viewing rules across business units.
            List<Long> businessUnitIds = _authorizationManager.getBusinessUnitIds();
            for (RuleItem ruleItem : unorderedRuleItems) {
                if (!businessUnitIds.contains(ruleItem.getBusinessUnitId())) {
                    String code = resourceBundleUtil.getString("rules.printRule.authorization.txt");
                    ruleItem.setCode(code);
                }
            }

            // Ensure rules are returned in ordering of that specified in ruleIdStr.
            // Rules returned by database query may be in different order.
            List<RuleItem> ruleItems = getRulesInDisplayedOrder(unorderedRuleItems, ruleIdStr, lockVersionStr);

            // Queues, dependencies, field names and alert types are gathered only when at least
            // one rule survives ordering; otherwise the maps stay empty and ruleCount is 0.
            if (ruleItems != null && !ruleItems.isEmpty()) {
                // The unfiltered queue list is loaded once, and each rule's queue id is matched by
                // a linear scan. A rule with no queue, or with a queue not in the list, gets no
                // queueMap entry.
                List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);
                if (log.isDebugEnabled()) {
                    for (Queue q : queues) {
                        log.info("Queue " + q.getId() + " " + q.getStatus() + ": " + q.getName());
                    }
                }

                // Pair each rule with it's queue qualifier
                for (RuleItem rule : ruleItems) {
                    if (rule != null) {
                        if (log.isDebugEnabled()) {
                            log.info("Rule: " + StringUtils.toString(rule + " " + rule.getQueueId()));
                        }
                        Integer ruleQueueId = rule.getQueueId();
                        if (ruleQueueId != null && queues != null) {
                            for (Queue queue : queues) {
                                if (queue.getId() == ruleQueueId.intValue()) {
                                    queueMap.put(rule.getId(), queue);
                                }
                            }
                        } // endif queue is assigned
                    } // endif rule is found
                }

                // Only retrieve dependencies for rules in coding/testing/production folders
                if (workflow.equals("Coding") || workflow.equals("Testing") || workflow.equals("Production")) {
                    // workflow must be non-null here, since equals is called on it. For each rule,
                    // weak dependencies are set on the item, the rule joins the subset if its own
                    // state is Coding, Testing or Production, and the export family of the subset
                    // so far is fetched. The first rule seen per base rule id is kept.
                    try {
                        List<RuleItem> ruleItemsInCodeTestProd = new ArrayList<RuleItem>();
                        for (RuleItem rItem : ruleItems) {
                            // Set weak dependencies for current rule item we are printing
                            _ruleReposService.setWeakDependencyRules((RuleItemImpl) rItem);
                            String rState = rItem.getWorkflow().getState();
                            if (rState.equals("Coding") || rState.equals("Testing") || rState.equals("Production")) {
                                ruleItemsInCodeTestProd.add(rItem);
                            }
                            // Collect the rules in the export family of the rules gathered so far
                            List<RuleItem> ruleFamily = _ruleReposService.getRulesInExportFamily(
                                    ruleItemsInCodeTestProd,
                                    Workflow.fromString(workflow), rItem.getBusinessUnitId());
                            // Filter through duplicates
                            for (RuleItem depRule : ruleFamily) {
                                if (dependentRulesMap.get(depRule.getBaseRuleId()) == null) {
                                    dependentRulesMap.put(depRule.getBaseRuleId(), depRule);
                                }
                            }
                        } // endfor each rule
                    } catch (Exception e) {
                        // Any failure in the dependency loop, including a ClassCastException from
                        // the RuleItemImpl cast, is logged with a partial stack trace limited to
                        // 24 frames. The page then prints with whatever dependencies were
                        // collected.
                        log.warn("Ignoring exception while getting pre-req rule for printed rules: " + e.getMessage());
                        log.warn("dependentRulesMap=" + dependentRulesMap);
                        log.warn(StringUtils.getPartialStackTrace(e, 24));
                    }
                } //endif CTP folders

                // Pair the fieldnames with the fieldID for author select boxes
                Map staticSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null); // fetched once for all rules
                // Selector maps are built per rule from its own unit and that unit's root multiorg
                // node, so rules from several units add labels to one shared fieldNameMap. A field
                // id seen twice keeps the label from the last rule.
                for (RuleItem rItem : ruleItems) {

                    BusinessUnitItem businessUnit = rItem.getBusinessUnitItem();
					MultiOrgNode node = _multiOrgService.getNode(businessUnit.getRootMultiOrgId());
                    List<MultiOrgNode> usableTenantNodes = new ArrayList<MultiOrgNode>();
                    usableTenantNodes.add(node);

					Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(businessUnit, usableTenantNodes, staticSelectorMaps);
					Map fieldLabelMap = (Map) sasEditorSelectorMaps.get("fieldLabelMap");

                    Iterator it = fieldLabelMap.keySet().iterator();
                    while (it.hasNext()) {
                        String idStr = (String) it.next();
                        // Keys are numeric strings, and each label is cut at its first colon: key
                        // 17 with label A:B stores 17 with A. A non-numeric key throws
                        // NumberFormatException, which nothing here catches.
                        fieldNameMap.put(new Integer(idStr), ((String)fieldLabelMap.get(idStr)).split(":")[0]);
                    }
                }
                //Sets AlertTypes for all available alert types
                alertTypeMap = _ruleReposService.getAllAlertTypeInfo(null);
            }
            req.setAttribute("rules", ruleItems);
            // getRulesInDisplayedOrder always returns a list, so ruleCount is that list's size.
            req.setAttribute("ruleCount", ruleItems == null ? 0 : ruleItems.size());
            req.setAttribute("queueMap", queueMap);
            req.setAttribute("enableXAMS", getXAMSEnabledFlag());
            req.setAttribute("alertTypeMap", alertTypeMap);
            req.setAttribute("depRulesMap", dependentRulesMap);
            req.setAttribute("fieldNameMap", fieldNameMap);

            if (log.isDebugEnabled()) {
                log.info("Exiting printRules: rules:\n" + ruleItems + "\nqueueMap=" + queueMap
                        + "\ndepRulesMap=" + dependentRulesMap + "\nfieldNameMap=" + fieldNameMap);
            }

            return mapping.findForward("printableRules");
        } catch (ServiceException e) {
            // On ServiceException the user returns to the list with the print-failed key. Unlike
            // export, no isTenantInstall parameter is added.
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
            redirect.addParameter("workflow", workflow);
            redirect.addParameter("showAll", req.getParameter("showAll"));
            redirect.addParameter("confirmationMessage", "rules.ruleAction.printFailed.txt");
            redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(req.getLocale())));
            return redirect;
        }
    }

    /**
     * Builds a rule from form strings and persists it; the services are passed in because the
     * method is static. A blank rule id creates a new rule through addRule. Otherwise a fresh bean
     * carries id, base id, version, the caller's lock version and the transaction definition. The
     * syntax checker runs before saving, and its results supply dependencies, exit flag, variable
     * usage, lookup lists and actions.
     */
    @CSRFProtect
    public static RuleItem saveRuleFromValues(String multiOrgIdStr, String ruleTypeIdStr, String ruleVersionStr, String baseRuleIdStr,
            String ruleIdStr, String lockVerStr, String ruleName, String ruleDesc, String ruleCode, String queueIdStr,
            String alertType, String execOrderTypeStr, String execOrderPrtyStr, String alertReason, String userName,
            RulesService _rulesService, RuleRepositoryService _ruleReposService, MultiOrgService _multiOrgService,
            BusinessUnitItem workingBusinessUnitItem, String transactionType, String guidedRule)
            throws ServiceException, OptimisticLockException {
        // The transaction type must be numeric. Its definition is looked up for new rules too but
        // is attached only in the update branch.
        Integer transactionTypeId = Integer.valueOf(transactionType);
        TransactionDefinition transaction = _ruleReposService.getTransactionDefinition(transactionTypeId.longValue());

        MultiOrgNode node = null;
        // A blank multiorg id leaves node null, and the rule's multiorg node id is then not set.
        if (!StringUtil.isEmptyIgnoreSpace(multiOrgIdStr)) {
			node = _multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));
			_multiOrgService.getMultiOrgNode(new Integer(multiOrgIdStr));
        }

        Collection<RuleType> ruleTypes = _rulesService.getRuleTypes();
        RuleType ruleType = null;

        // The rule type is matched by numeric id. If no type matches, ruleType stays null and null
        // is set on the rule.
        for (RuleType type : ruleTypes) {
            if (type.getId().equals(Integer.valueOf(ruleTypeIdStr))) {
                ruleType = type;
                break;
            }
        }

        RuleItem rule;

        // addRule receives name, type, unit and transaction type. Name and type are set again
        // below on both paths.
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            rule = _ruleReposService.addRule(ruleName, ruleType, workingBusinessUnitItem, transactionTypeId);
        } else {
            // The bean comes from the rules bean factory, and the casts to RuleItemImpl rely on
            // the factory returning that implementation. A blank base id, version or lock version
            // throws NumberFormatException here.
            rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
            rule.setId(new Integer(ruleIdStr));
            ((RuleItemImpl) rule).setBaseRuleId(new Integer(baseRuleIdStr));
            ((RuleItemImpl) rule).setVersion(new Integer(ruleVersionStr));
            rule.setLockVersion(new Short(lockVerStr));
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

        // A rule without a workflow starts in Coding; a workflow already present is kept.
        if (rule.getWorkflow() == null) {
            rule.setWorkflow(Workflow.CODING);
        }

        // A blank queue id clears the queue instead of keeping a previous value.
        if (!StringUtil.isEmptyIgnoreSpace(queueIdStr)) {
            rule.setQueueId(Integer.valueOf(queueIdStr));
        } else {
            rule.setQueueId(null);
        }

        rule.setAlertTypeCode(alertType);

        Integer executionOrderType = 0;
         // execOrderTypeStr is required; a null or blank value throws NumberFormatException from
         // Integer.valueOf.
         executionOrderType = Integer.valueOf(execOrderTypeStr);
        // Set rule pre-processing and post-processing execution order

        rule.setExecutionOrderPriority(RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        // Every rule starts with the default priority. Only non-main execution order types may
        // override it, and only when a priority string is given. Example: a pre- or
        // post-processing type with 7 stores 7, while the main type with 7 keeps the default.
        if (!executionOrderType.equals(RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE)) {
            if (execOrderPrtyStr != null) {
                // Set rule execution order priority
                rule.setExecutionOrderPriority(Integer.valueOf(execOrderPrtyStr));
            }
        }

        rule.setExecutionOrderType(executionOrderType);
        // perform rule syntax and action statement checking
        RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(_rulesService.getProperty("rule_code_80_columns_ind")));
        checker.check();
        rule.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
        ((RuleItemImpl) rule).setActionExitRules(checker.hasExitRemainingRules());

        // Variable id collections are stored as space-separated strings, so ids 3 and 8 become 3
        // 8.
        String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
        String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
        rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
        rule.setUsedLookupLists(checker.getLookupListUsed());
        rule.setUsedActions(new ArrayList<>(checker.getActionsUsed()));
        rule.setAlertReason(alertReason);
        ((RuleItemImpl) rule).setCheckoutUser(userName);

        // saveItem returns the stored rule, which replaces the local reference. The checker is
        // attached to that returned object so callers can still read the check results.
        rule = _ruleReposService.saveItem(rule);
        rule.setChecker(checker);

        return rule;

    }

    /**
     * Action to update/reset all rule priorities for a business unit at once
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward updateRulePriority (ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {
        // The CSRF aspect runs first, before logging and the privilege check.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        if (log.isDebugEnabled()) {
            log.info("Entering saveRule: " + StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.saveRulePriority");

        // The user name comes from the session attribute rather than from the principal, and is
        // passed with each update.
        String userName = (String) req.getSession().getAttribute("username");
        // rulesPriorityChanged is a comma list of id:priority pairs and draggedRules a comma list
        // of ids. Example: 12:5,15:2 with dragged 15 gives rule 12 priority 5 without a timestamp
        // update, and rule 15 priority 2 with one.
        String[] rulesChanged = StringUtil.split(req.getParameter("rulesPriorityChanged"), ",");
        String[] rulesDragged = StringUtil.split(req.getParameter("draggedRules"), ",");

        for (int ii = 0; ii < rulesChanged.length; ii++) {
            boolean doUpdateTimestamp = false;
            //split rule
            String[] ruleParams = StringUtil.split(rulesChanged[ii], ":");
            String ruleId = ruleParams[0];
            String rulePriority = ruleParams[1];

            // update timestamp only for changed rules which were dragged
            for (int i = 0; i < rulesDragged.length; i++) {
                // Linear scan of the dragged ids; a match anywhere sets the flag. A changed rule
                // that was not dragged still gets its priority updated.
                if (ruleId.equals(rulesDragged[i])) {
                    doUpdateTimestamp = true;
                }
            }

            _ruleReposService.updateRulePriority(rulePriority, userName, ruleId,doUpdateTimestamp);
        }

        // The redirect reopens the list in prioritization mode on the tab that was active.
        // changeType must be present, since toString is called on it, and a value other than save
        // or reset adds no confirmation.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("prioritizeRules", "yes");
        redirect.addParameter("lastRulePriorityTabView", req.getParameter("activeTab"));
        if (req.getParameter("changeType").toString().equals("save")) redirect.addParameter("confirmationMessage", "rules.ruleAction.prioritiesSaved.txt");
        else if (req.getParameter("changeType").toString().equals("reset")) redirect.addParameter("confirmationMessage", "rules.ruleAction.prioritiesReset.txt");


        return redirect;
    }

    @CSRFProtect
    public ActionForward deleteRules(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.deleteRules");

        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");

        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }

        // The redirect is prepared before deletion, so the success and failure paths both return
        // to the same folder with the same showAll setting.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("workflow", workflow);
        redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
        redirect.addParameter("showAll", req.getParameter("showAll"));

        // Ids are paired with lock versions by position and keyed by id in a HashMap. The deletion
        // list therefore follows map iteration order rather than the request, and a repeated id
        // keeps its last lock version.
        Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
        List ruleIds = new ArrayList(ruleMap.keySet());
        List ruleItems = new ArrayList();

        try {
            Iterator iter = ruleIds.iterator();

            while (iter.hasNext()) {
                Integer ruleId = (Integer) iter.next();
                // Each stub carries only id, workflow and lock version, and every stub takes the
                // folder's workflow from the request.
                RuleItem rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
                rule.setId(ruleId);
                rule.setWorkflow(Workflow.fromString(workflow));
                Short ruleEntryLockVersion = (Short) ruleMap.get(ruleId);
                rule.setLockVersion(ruleEntryLockVersion);
                ruleItems.add(rule);
            }

            _ruleReposService.deleteRules(ruleItems, req.getLocales());

            redirect.addParameter("confirmationMessage", "rules.ruleAction.rulesDeleted.txt");
        } catch (OptimisticLockException e) {
            // Lock conflicts and other service failures both use the multi-select not-updated
            // message with their own localized text. The deleted confirmation is added only when
            // deleteRules returns normally.
            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
        } catch (ServiceException e) {
            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
        }

        return redirect;
    }

    @CSRFProtect
    public ActionForward emptyTrash(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.emptyTrash");

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));

        try {
            // Every Trash rule of the working unit is gathered for all users through the null user
            // filter. Each stub takes its lock version and workflow from its own list entry.
            List ruleEntries = _ruleReposService.getItems(new Workflow[] { Workflow.TRASH },
                    null, _authorizationManager.getWorkingBusinessUnitItem().getBuId(), false, null);

            List rules = new ArrayList();
            Iterator iter = ruleEntries.iterator();

            while (iter.hasNext()) {
                RuleItemListEntry ruleEntry = (RuleItemListEntry) iter.next();
                RuleItem rule = (RuleItem) RulesBeanConfig.getRulesBeanFactory().getBean(RuleItem.class);
                rule.setId(ruleEntry.getId());
                rule.setLockVersion(ruleEntry.getLockVersion());
                rule.setWorkflow(Workflow.fromString(ruleEntry.getWorkflowState()));
                rules.add(rule);
            }

            // An OptimisticLockException here is swallowed, and other service exceptions leave the
            // method. The redirect parameters are added after the try block, so the trash-emptied
            // confirmation is sent after a lock conflict too.
            _ruleReposService.deleteRules(rules, req.getLocales());
        } catch (OptimisticLockException e) {
            // ignored
        }

        redirect.addParameter("workflow", "Trash");
        redirect.addParameter("confirmationMessage", "rules.ruleAction.rulesInTrashDeleted.txt");
        redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());

        return redirect;
    }

    /**
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward processStateTransition(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.processStateTransition");

        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String workflow = req.getParameter("workflow");
        String destWorkflowStr = req.getParameter("destWorkflow");
        String emailStr = req.getParameter("emailList");
        String userNotes = req.getParameter("userNotes");
        String fromEmail = req.getParameter("fromEmailAddress");

        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }

        // Source and destination names must both resolve through fromString. Either failing ends
        // the request with an HTML-encoded message built from the localized text and the
        // destination parameter.
        Workflow srcWorkflow = Workflow.fromString(workflow);

        if (srcWorkflow == null) {
            throw new ApplicationException(
                    ESAPI.encoder().encodeForHTML(resourceBundleUtil.getString("rules.appException.ruleActions.UnrecognizedWorkflow.txt")
                    + destWorkflowStr));
        }

        Workflow destWorkflow = Workflow.fromString(destWorkflowStr);

        if (destWorkflow == null) {
            throw new ApplicationException(
                    ESAPI.encoder().encodeForHTML(resourceBundleUtil.getString("rules.appException.ruleActions.UnrecognizedWorkflow.txt")
                    + destWorkflowStr));
        }


        // get the map of ruleId and lockVersion
        Map ruleMap = null;
        // Any failure while pairing ids and lock versions becomes the rule-id-missing error, such
        // as a non-numeric token or a null lock list.
        try {
            ruleMap = tokenize(ruleIdStr, lockVersionStr);
        } catch(Exception e) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }

        // get the list of destination emails
        List emailList = new ArrayList();

        // Addresses are split on commas without trimming, so a list written as a, b yields a and a
        // space-prefixed b.
        if (!StringUtil.isEmptyIgnoreSpace(emailStr)) {
            StringTokenizer strtok = new StringTokenizer(emailStr, ",");
            while (strtok.hasMoreTokens()) {
                String email = strtok.nextToken();
                emailList.add(email);
            }
        }

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("workflow", workflow);
        redirect.addParameter("showAll", req.getParameter("showAll"));
        redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
        // define state transition
        WorkflowDetail details = new WorkflowDetail();
        // The detail carries the workflow state names rather than the Workflow objects, together
        // with sender, recipients and user notes.
        details.setSource(srcWorkflow.getState());
        details.setDestination(destWorkflow.getState());
        details.setFromEmailAddress(fromEmail);
        details.setToEmailAddress(emailList);
        details.setUserNotes(userNotes);

        try {
            // The whole id-to-lock-version map goes to the workflow service in one call together
            // with the working unit.
            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            _ruleWorkflowService.updateStateWithOptimisticCheck(ruleMap, details, req.getLocales(),businessUnitId, null);
        } catch(RuleSyntaxException e)  {
            RuleItem ruleItem = e.getRule();
            setSyntaxErrorFailureMessagesForListView(redirect, ruleItem.getName(),
                    "" + ruleItem.getVersion(), e, req.getLocales());
            return redirect;
        } catch(OptimisticLockException e) {
            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
            return redirect;
        } catch(ServiceException se) {
            setWorkflowChangeFailureMessages(redirect, se, req.getLocales());
            return redirect;
        }

        // A transition to the same workflow gets an approval message. Testing to Testing uses the
        // production approval key, and Production to Production builds its key from
        // Workflow.TRASH's string form. Otherwise the key names the destination state, so a state
        // of Testing gives rules.ruleAction.transitionedTo.Testing.txt.
        if (srcWorkflow.equals(destWorkflow) && destWorkflow.equals(Workflow.TESTING)) {
            redirect.addParameter("confirmationMessage", "rules.ruleAction.requestedApproval.Production.txt");
        } else if (srcWorkflow.equals(destWorkflow) && destWorkflow.equals(Workflow.PRODUCTION)) {
            redirect.addParameter("confirmationMessage", "rules.ruleAction.requestedApproval."
                    + Workflow.TRASH + ".txt");
        } else {
            redirect.addParameter("confirmationMessage", "rules.ruleAction.transitionedTo."
                            + destWorkflow.getState() + ".txt");
        }
        return redirect;
    }

    /**
     * Create new rule version using action servlet
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     *
     * @return
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward createVersion(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createVersion");

        String ruleId = req.getParameter("id");
        String baseRuleId = req.getParameter("baseRuleId");
        String ruleName = req.getParameter("name");
        String version = req.getParameter("version");
        String lockVersion = req.getParameter("lockVersion");
        // The priority is parsed before the rule id check, so a missing or non-numeric value
        // throws NumberFormatException even when id is also missing.
        Integer executionOrderPriority = Integer.valueOf(req.getParameter("executionOrderPriority"));
        String workflow = req.getParameter("workflow");

        if (StringUtil.isEmptyIgnoreSpace(ruleId)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }

        RuleItem rule = null;

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
        redirect.addParameter("workflow", workflow);
        redirect.addParameter("baseRuleId", baseRuleId);
        // showAll is always true on this redirect, unlike the other actions, which forward the
        // request's own value.
        redirect.addParameter("showAll", true);
        RuleItem newVersion = null;
        try {
            rule = _ruleReposService.getRepositoryRule(Integer.valueOf(ruleId));

            // The lock is checked here before the workflow service runs. A missing rule, or a
            // stored lock version that differs from the submitted one, returns the version-changed
            // message. When the rule exists, lockVersion must parse as a short, or new Short
            // throws NumberFormatException.
            if ((rule == null) || (rule.getLockVersion().shortValue() != (new Short(lockVersion)).shortValue())) {

                    setOptimisticLockFailureMessagesForListView(redirect, ruleId,
                    ruleName, version, resourceBundleUtil.getString("rules.ruleAction.ruleVersionChanged.txt", req.getLocales()));
                    return redirect;
            }

            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            WorkflowChangeResponse response = _ruleWorkflowService.createVersion(rule, req.getLocales(), businessUnitId, null);
            // Only the first rule in the response is used. The submitted priority is set on that
            // returned object after createVersion has run.
            newVersion = (RuleItem) response.getRules().get(0);
            newVersion.setExecutionOrderPriority(executionOrderPriority);

        } catch (OptimisticLockException e) {
            setOptimisticLockFailureMessagesForListView(redirect, ruleId, ruleName,
                    version, e.getLocalizedMessage(req.getLocales()));
            return redirect;
        } catch (ServiceException se) {
            setWorkflowChangeFailureMessages(redirect, se, req.getLocales());
            return redirect;
        }

        // The confirmation is a format key that takes the source rule's name as its parameter.
        redirect.addParameter("confirmationMessage", "rules.ruleAction.newVersionIn.Coding.fmt.txt");
        redirect.addParameter("confirmationMsgParams", rule.getName());
        return redirect;
    }

    /**
     * Generic failure layout: the not-completed key plus the exception's message, localized for
     * the request locales and passed through getJavascriptSafeString.
     */
    private void setWorkflowChangeFailureMessages(ActionRedirect redirect, ApplicationException e, Enumeration<Locale> locales) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.opNotCompleted.txt");
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }

    /**
     * Single-rule lock failure layout. Name and version are joined with a bar as format
     * parameters, so RuleA and 3 give RuleA|3.
     */
    private void setOptimisticLockFailureMessagesForListView(ActionRedirect redirect, String id, String name, String version, String message) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg1.fmt.txt");
        redirect.addParameter("confirmationMsgParams",  name + "|" + version);
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message));
    }

    /**
     * Multi-select failure layout, shared by lock conflicts and other service failures; it carries
     * no rule name or version.
     */
    private void setOptimisticLockFailureMessagesForMultiSelectList(ActionRedirect redirect, ApplicationException e, Enumeration<Locale> locales) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg2.txt");
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }

    /**
     * A leading space is added to the localized message, and the checker's detail text goes out as
     * errorDetails. Text longer than 512 characters keeps its first 511 and gains three dots, so
     * 600 characters become 514.
     */
    private void setSyntaxErrorFailureMessagesForListView(ActionRedirect redirect, String name, String version, RuleSyntaxException e, Enumeration<Locale> locales) {
        String errorMsg = " " + e.getLocalizedMessage(locales);
        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg3.fmt.txt");
        redirect.addParameter("confirmationMsgParams",  name + "|" + version);
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(errorMsg));

        String errorDetails = StringUtils.getJavascriptSafeString(e.getErrorMessages());
        if(errorDetails.length() > 512) {
            errorDetails = errorDetails.substring(0,511) + "...";
        }

        redirect.addParameter("errorDetails", errorDetails);
    }

    /**
     * Tokenize the rule id string and map each rule id to its lock version
     *
     * @param ruleIdStr
     * @param lockVersionStr
     *
     * @return
     */
    private Map<Integer, Short> tokenize(String ruleIdStr, String lockVersionStr) {
        // Tokens are paired by position, and pairing stops at the shorter list: ids 12,15,20 with
        // versions 3,4 give {12=3, 15=4} and drop 20. Both strings must be non-null. A non-numeric
        // token throws NumberFormatException, and a repeated id keeps its last version.
        Map<Integer, Short> ruleMap = new HashMap<Integer, Short>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");

       while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
            Integer ruleId = new Integer(ruleIdtok.nextToken());
            Short lockVersion = new Short(lockVersiontok.nextToken());
            ruleMap.put(ruleId, lockVersion);
        }

        return ruleMap;
    }

    /**
     * Takes in list of rule items and gets respective rules in order specified
     * by the list of rule IDs and rule lock versions.
     *
     * @param ruleList
     * @return
     */
    private List<RuleItem> getRulesInDisplayedOrder(List<RuleItem> ruleList, String ruleIdStr, String lockVersionStr) {

        // For each requested id and version in turn, the first loaded rule with that id and lock
        // version is taken, so output follows request order. Ids 7,3 with versions 1,2 give rule 7
        // then rule 3. Ids 7,7 with 1,1 give rule 7 once, because the key 7.1 is remembered. The
        // work grows with requested count times loaded count.
        List<RuleItem> orderedRuleList = new ArrayList<RuleItem>();
        Set<String> gotSoFar = new HashSet<String>();       // to guard against duplicates in the rule ID list

        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");

        while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
            Integer ruleId = new Integer(ruleIdtok.nextToken());
            Short lockVersion = new Short(lockVersiontok.nextToken());
            for (RuleItem rule : ruleList) {
                if ( rule.getId().equals(ruleId) &&
                     rule.getLockVersion().equals(lockVersion) &&
                     ! gotSoFar.contains(ruleId + "." + lockVersion)) {
                    orderedRuleList.add(rule);
                    gotSoFar.add(ruleId + "." + lockVersion);
                    break;
                }
            }
        }
        return orderedRuleList;
    }

    /**
     * Copies every request parameter except the named ones into a request attribute of the same
     * name, taking only the first value of a multi-valued parameter. The skip names are sorted
     * first because binarySearch needs a sorted list; a negative result means the name is absent.
     */
    public static void setParametersAsAttributes(HttpServletRequest req, String[] ignoreParameterNames) {
        List<String> skipNamesList = ListUtil.asList(ignoreParameterNames);
        ListUtil.sort(skipNamesList);
        for (Enumeration params = req.getParameterNames();  params.hasMoreElements(); ) {
            String name = (String) params.nextElement();
            if (ListUtil.binarySearch(skipNamesList, name) < 0)
                req.setAttribute(name, req.getParameter(name));
        }
    }

    /**
     * Delegates to WebUtil's version with no skip list, not to the overload above.
     */
    public static void setParametersAsAttributes(HttpServletRequest req) {
        WebUtil.setParametersAsAttributes(req, null);
    }

    /**
     * Estimates session size by serializing each attribute name and value into one in-memory
     * buffer and returning the buffer's byte count, stream header included. A null session gives
     * 0. If a value cannot be serialized, the IOException is printed and the size of what was
     * written so far is returned.
     */
    public static int getSessionSize(HttpSession session) {
        ObjectOutputStream oa = null;
        ByteArrayOutputStream ba = new ByteArrayOutputStream();


        if(session == null) {
            return 0;
        }

        try {
            oa = new ObjectOutputStream(ba);
            for(Enumeration en = session.getAttributeNames(); en.hasMoreElements(); ) {
                String name = (String)en.nextElement();

                oa.writeObject(name);
                Object val = session.getAttribute(name);
                oa.writeObject(val);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return ba.size();
    }

    /**
     * Keeps the user's multiorg nodes whose key starts with the unit's trimmed root key. Because
     * it is a prefix match, root key A1 keeps node keys A1 and A1B; an empty result is returned as
     * is.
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
            log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey() + "\nuserNodes: " + userNodes);
        }
        return availableUserNodes;
    }

    /**
     * Intersects the unit's usable tenant nodes with the tenant nodes derived from the user's
     * nodes, comparing trimmed keys; each matching pair adds the unit's node. An empty
     * intersection throws an ApplicationException listing both sides, unless
     * tolerateNothingInCommon is true.
     */
    @SuppressWarnings("unused")
    private List<MultiOrgNode> SAVE_getCommonTenantMultiOrgs(BusinessUnitItem businessUnit, boolean tolerateNothingInCommon)
                throws ApplicationException {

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

        if (! tolerateNothingInCommon && commonTenantNodes.isEmpty()) {
            String msg = "The current business unit '" + businessUnit.getBuName() + "' can create and modify rules for tenant multiorgs "
                         + buTenantNodes + " but user '" + _authorizationManager.getUsername() + "'" + " is authorized only for multiorgs "
                         + userNodes
                         + " in tenant multiorgs " + userTenantNodes;
            throw new ApplicationException(msg);
        }

        if (log.isDebugEnabled()) {
            log.info("buRootNode: " + businessUnit.getRootMultiOrgNodeKey() + "\n"
                                    + "buTenantNodes: " + buTenantNodes + "\n"
                                    + "userNodes: " + userNodes + "\n"
                                    + "userTenantNodes: " + userTenantNodes);
        }
        return commonTenantNodes;
    }

    private static Date parseTxnDate(SimpleDateFormat dateFormat, String value) throws ParseException {
        // the fraction is read as milliseconds, so keep only its first three digits
        return dateFormat.parse(value.replaceFirst("(\\.\\d{3})\\d+", "$1"));
    }

   /**
    * Shows the transactions in which a rule fired for a build. Rows are fetched, sorted oldest
    * first by processing time and reformatted field by field with the application formats. They
    * are then reduced to one row per run of a transaction with decoded user variables, and merged
    * so each transaction appears once. ruleId must be non-blank.
    */
   public ActionForward showTxnsFired(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        String ruleId = req.getParameter("id");
        String buildId = req.getParameter("buildId");
        String days = req.getParameter("days");
        RulesConstants.TransactionSource transactionSource = RulesConstants.TransactionSource.TDR;
        // The engine name decides every source timestamp pattern used below. The engine matched
        // later gets a dash-separated, year-first pattern; any other engine gets a day-month-year
        // pattern with a ten-digit fraction and an AM/PM marker.
        String engine = _rulesService.getSasAccessEngineName(transactionSource);
        if (StringUtil.isEmptyIgnoreSpace(ruleId)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }

        req.setAttribute("showTxns", true);
        // The three trailing nulls select the per-rule form of getTxns; showUserVariableHistory
        // instead passes nulls in the first three positions.
        List<Map<String, Object>> txnsFired = _ruleReposService.getTxns(ruleId,buildId,
                days, null, null, null, _rulesService);

        if (txnsFired != null) {
            /**
             * sort using comparator
             */
            Collections.sort(txnsFired, new Comparator<Map<String, Object>> () {
                // Sorts ascending by processing timestamp. The engine name is fetched and a
                // formatter built on every comparison. Any parse or lookup failure makes the pair
                // compare equal.
                @Override
                public int compare(Map<String, Object> one, Map<String, Object> two) {
                    try {
                        String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
                        RulesConstants.TransactionSource transactionSource = RulesConstants.TransactionSource.TDR;
                        String engine = _rulesService.getSasAccessEngineName(transactionSource);
                        if ("DB2".equals(engine)) {
                             sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
                        }

                            SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
                            Date parsedDate_one = parseTxnDate(dateFormat, (String)one.get("RQO_PROC_UTC_DATETIME"));
                            Date parsedDate_two = parseTxnDate(dateFormat, (String)two.get("RQO_PROC_UTC_DATETIME"));
                            Timestamp timestamp_one = new Timestamp(parsedDate_one.getTime());
                            Timestamp timestamp_two = new Timestamp(parsedDate_two.getTime());

                            if(timestamp_one == null) {
                                if(timestamp_two == null) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            } else {
                                if(timestamp_two == null) {
                                    return -1;
                                } else {
                                    return timestamp_one.compareTo(timestamp_two);
                                }
                            }
                    } catch(Exception e) {
                        return 0;
                    }
                }
            });
        }

        List<Map<String, Object>> newTxnsFired = new ArrayList<Map<String, Object>>();
        VariableDataDecoder vd = new VariableDataDecoder();

        // The encoding data is loaded before the first Encoding.withLabel lookup in the loop
        // below.
        initEncoding();
        // The true flag limits this list to the rule's own user variables. Their business names
        // form uvsOfInterest, the filter applied to every decoded segment.
        List<Map<String, Object>> ruleUserVariableFields = _ruleReposService.getListOfFields(ruleId, "true"); // rule-specific only

        LinkedHashMap<String, Object> variable = null;
        List<String> uvArr = new ArrayList<String>();

        for(int uv = 0; uv < ruleUserVariableFields.size(); uv++) {
            uvArr.add((String)ruleUserVariableFields.get(uv).get("FIELDBUSINESSNAME"));
        }

        HashSet<String> uvsOfInterest = new HashSet<String>(uvArr);

        // Display formats come from the servlet context, not from the session attributes set by
        // listRuleFolders. A missing one falls back to yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or
        // HH:mm:ss.
        String globalDateTimeFormat = (String) req.getSession().getServletContext().getAttribute("dateTimeFormat");
        String globalDateFormat = (String) req.getSession().getServletContext().getAttribute("dateFormat");
        String globalTimeFormat = (String) req.getSession().getServletContext().getAttribute("timeFormat");
        List<Map<String, Object>> listOfFields = _ruleReposService.getListOfFields(ruleId, null);

        String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
        String sdf2 = "dd-MMM-yy";
        String sdf3 = "hh.mm.ss.SSSSSSSSSS a";
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dt3 = new SimpleDateFormat("HH:mm:ss");

        if(globalDateTimeFormat != null) {
              dt1 = new SimpleDateFormat(globalDateTimeFormat);
        }
        if(globalDateFormat != null) {
              dt2 = new SimpleDateFormat(globalDateFormat);
        }
        if (globalTimeFormat !=null) {
              dt3 = new SimpleDateFormat(globalTimeFormat);
        }

        // Number formats of the application
        String currencyFormat = (String)req.getSession().getServletContext().getAttribute("currencyFormat");
        // decimalFormat defaults to ###.##, so 1234.567 is shown as 1234.57 using the locale's
        // decimal separator, for example 1234,57 in a locale that uses a comma. currencyFormat has
        // no default.
        String decimalFormat  = (String)req.getSession().getServletContext().getAttribute("decimalFormat");
        if(decimalFormat == null) {
            decimalFormat  = "###.##";
        }

        // Understands the locale as a result it automatically distinguishes decimal/grouping/currency symbols in different locales
        Locale supportedLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(supportedLocale);
        NumberFormat currency   = new DecimalFormat(currencyFormat, dfs);
        NumberFormat decimal = new DecimalFormat(decimalFormat, dfs);

        // Rows are processed in sorted order; the null test also covers a null result from
        // getTxns.
        for(int i = 0; txnsFired != null && i < txnsFired.size(); i++) {
            // Source patterns switch for the matched engine and are rebuilt for every row. The
            // time-only pattern keeps the same form for every engine.
            if ("DB2".equals(engine)) {
                sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
                sdf2 = "yyyy-MM-dd";
            }
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(sdf);
            SimpleDateFormat dateFormat = new SimpleDateFormat(sdf2);
            SimpleDateFormat timeFormat = new SimpleDateFormat(sdf3);
            // A processing time that cannot be parsed is logged and left in its raw form.
            try {
                Date parsedDate = parseTxnDate(dateTimeFormat, (String)txnsFired.get(i).get("RQO_PROC_UTC_DATETIME"));
                txnsFired.get(i).put("RQO_PROC_UTC_DATETIME", dt1.format(parsedDate));
            } catch (ParseException e) {
                    log.error(dateTimeFormat, e);
            }
            // Each field of the rule is reformatted according to its VARIABLE_TYPE text. Blank,
            // null or placeholder values become the NULL VALUE marker. The others are tested as
            // Currency, Numeric, DateTime, Date, then Time; DateTime must precede Date and Time,
            // since contains would also match those inside it.
            for(int m = 0; m < listOfFields.size(); m++) {
                String fieldName = (String) listOfFields.get(m).get("FIELDNAME");
                String variable_type = (String) listOfFields.get(m).get("VARIABLE_TYPE");
                String toParse = (String) txnsFired.get(i).get(fieldName);
                // Identifies a null value column and sets a string across it as opposed to a SAS null value of .
                if ("NULL VALUE".equals(toParse) || "".equals(toParse) || toParse == null) {
                    txnsFired.get(i).put(fieldName, "NULL VALUE");
                }
                else {
                    if(variable_type.contains("Currency")) {
                        // Currency and numeric text must parse as a double; a non-numeric value
                        // throws NumberFormatException out of the action.
                        double dd = Double.parseDouble(toParse);
                        txnsFired.get(i).put(fieldName, currency.format(dd));
                    }
                    else if(variable_type.contains("Numeric")) {
                        double dd = Double.parseDouble(toParse);
                        txnsFired.get(i).put(fieldName, decimal.format(dd));
                    }
                    else if(variable_type.contains("DateTime")) {
                        try {
                            Date parsedDate = parseTxnDate(dateTimeFormat, toParse);
                            txnsFired.get(i).put(fieldName, dt1.format(parsedDate));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(variable_type.contains("Date")) {
                        // Dates use the date-only source pattern without fraction trimming. A date
                        // or time parse failure silently leaves the raw value.
                        try {
                            Date parsedDate = dateFormat.parse(toParse);
                            txnsFired.get(i).put(fieldName, dt2.format(parsedDate));
                        } catch (ParseException e1) {
                        }
                    }
                    else if(variable_type.contains("Time")) {
                        try {
                            Date parsedDate = parseTxnDate(timeFormat, toParse);
                            txnsFired.get(i).put(fieldName, dt3.format(parsedDate));
                        } catch (ParseException e1) {
                        }
                    }
                }
            }
            // Rows are sorted by time, so consecutive rows with the same CMX_TRAN_ID count as one
            // transaction, and only the first is kept in newTxnsFired. Rows of one transaction
            // that are not adjacent are merged later.
            boolean newTxn = true;
            if(i!=0) {
                if(txnsFired.get(i-1).get("CMX_TRAN_ID").equals(txnsFired.get(i).get("CMX_TRAN_ID"))) {
                    newTxn = false;
                }
            }
            if(newTxn) {
                newTxnsFired.add(txnsFired.get(i));
            }
            // k points at the newest kept row, so a repeated row's decoded variables land on the
            // first row of its run. Rows T1, T1, T2 give newTxnsFired [T1, T2], and the second T1
            // writes into index 0.
            int k=0;
            // index of the last distinct transaction collected so far
            if(!newTxnsFired.isEmpty()) {
                k = newTxnsFired.size()-1;
            }

            // Decoding is skipped when the rule has no user variables of its own.
            if(!uvArr.isEmpty()) {
            byte[] vxxData = null;
            byte[] ixxData = null;
            byte[] oxxData = null;

            String vxx_segmentIdVersion = (String) txnsFired.get(i).get("VXX_SEG_ID_VERSION");
            String ixx_segmentIdVersion = (String) txnsFired.get(i).get("IXX_SEG_ID_VERSION");
            String oxx_segmentIdVersion = (String) txnsFired.get(i).get("OXX_SEG_ID_VERSION");
            initEncoding();
            String vxx_encodingValue = (String) txnsFired.get(i).get("VXX_ENCODING");
            Encoding vxx_encoding = Encoding.withLabel(vxx_encodingValue);
            String ixx_encodingValue = (String) txnsFired.get(i).get("IXX_ENCODING");
            Encoding ixx_encoding = Encoding.withLabel(ixx_encodingValue);
            String oxx_encodingValue = (String) txnsFired.get(i).get("OXX_ENCODING");
            Encoding oxx_encoding = Encoding.withLabel(oxx_encodingValue);
            if((byte[])txnsFired.get(i).get("VXX_SEGMENT_DATA") != null) {
                vxxData = (byte[])txnsFired.get(i).get("VXX_SEGMENT_DATA");
            }
            if((byte[])txnsFired.get(i).get("IXX_SEGMENT_DATA") != null) {
                ixxData = (byte[])txnsFired.get(i).get("IXX_SEGMENT_DATA");
            }
            if((byte[])txnsFired.get(i).get("OXX_SEGMENT_DATA") != null) {
                oxxData = (byte[])txnsFired.get(i).get("OXX_SEGMENT_DATA");
            }

            // For the engine matched here, the segment bytes come from up to eight text chunks
            // with suffixes 00 to 07. The chunks are concatenated in order and Base64-decoded,
            // replacing any binary segment columns; missing chunks are skipped.
            if("Oracle".equals(engine)) {
                StringBuilder vxx_outputStream = new StringBuilder();
                StringBuilder ixx_outputStream = new StringBuilder();
                StringBuilder oxx_outputStream = new StringBuilder();

                for(int j=0; j < 8; j++) {
                    String vxx_variableData = (String) txnsFired.get(i).get("VXX_VARIABLE_DATA_0" + j);
                    if(vxx_variableData != null) {
                        vxx_outputStream.append(vxx_variableData);
                    }
                    String ixx_variableData = (String) txnsFired.get(i).get("IXX_VARIABLE_DATA_0" + j);
                    if(ixx_variableData != null) {
                        ixx_outputStream.append(ixx_variableData);
                    }
                    String oxx_variableData = (String) txnsFired.get(i).get("OXX_VARIABLE_DATA_0" + j);
                    if(oxx_variableData != null) {
                        oxx_outputStream.append(oxx_variableData);
                    }
                }
                vxxData = Base64.decodeBase64(vxx_outputStream.toString());
                ixxData = Base64.decodeBase64(ixx_outputStream.toString());
                oxxData = Base64.decodeBase64(oxx_outputStream.toString());
            }

            // A segment is decoded only when it has data and a version that is neither null nor
            // the NULL VALUE marker. buildId must be numeric because Integer.parseInt runs for
            // each decoded segment. A parse failure inside the decoder is logged at debug level
            // and the segment is skipped.
            if(vxxData != null && vxx_segmentIdVersion != null && !"NULL VALUE".equals(vxx_segmentIdVersion)) {
                try {
                    variable = vd.decodeVariableData(req, null, vxx_segmentIdVersion,
                            Integer.parseInt(buildId), vxx_encoding, vxxData, uvsOfInterest);
                    Set<String> keys = variable.keySet();
                    Iterator<String> it = keys.iterator();
                    while(it.hasNext()) {
                        String vv = it.next();
                            if(uvsOfInterest.contains(vv)) {
                                txnsFired.get(i).put(vv, variable.get(vv));
                                // Values go both to the raw row and to the kept row at k. For this
                                // segment, variable _x also adds VXX_UVR_ID_x, VXX_LOOKUP_KEY_x
                                // and FIELD_ID_x to the kept row.
                                newTxnsFired.get(k).put(vv, variable.get(vv));
                                // segment ID and lookup key are kept for the user variable history
                                newTxnsFired.get(k).put("VXX_UVR_ID"+vv, txnsFired.get(i).get("VXX_UVR_ID"));
                                newTxnsFired.get(k).put("VXX_LOOKUP_KEY"+vv, txnsFired.get(i).get("VXX_LOOKUP_KEY"));
                                newTxnsFired.get(k).put("FIELD_ID" + vv, variable.get("FIELD_ID" + vv));
                            }
                    }
                } catch (SASParsingException e) {
                    log.debug("decoding unsuccessful");
                }
            }
            if(ixxData !=null && ixx_segmentIdVersion != null && !"NULL VALUE".equals(ixx_segmentIdVersion)) {
                try {
                    variable = vd.decodeVariableData(req, null, ixx_segmentIdVersion,
                            Integer.parseInt(buildId), ixx_encoding, ixxData, uvsOfInterest);
                    Set<String> keys = variable.keySet();
                    Iterator<String> it = keys.iterator();
                    while(it.hasNext()) {
                        String iv = it.next();
                        if(uvsOfInterest.contains(iv)) {
                            txnsFired.get(i).put(iv, variable.get(iv));
                            newTxnsFired.get(k).put(iv, variable.get(iv));
                            newTxnsFired.get(k).put("FIELD_ID" + iv, variable.get("FIELD_ID" + iv));
                        }
                    }
                } catch (SASParsingException e) {
                    log.debug("decoding unsuccessful");
                }
            }
            if(oxxData !=null && oxx_segmentIdVersion != null && !"NULL VALUE".equals(oxx_segmentIdVersion)) {
                try {
                    variable = vd.decodeVariableData(req, null, oxx_segmentIdVersion,
                            Integer.parseInt(buildId), oxx_encoding, oxxData, uvsOfInterest);
                    Set<String> keys = variable.keySet();
                    Iterator<String> it = keys.iterator();
                    while(it.hasNext()) {
                        String ov = it.next();
                        if(uvsOfInterest.contains(ov)) {
                            txnsFired.get(i).put(ov, variable.get(ov));
                            newTxnsFired.get(k).put(ov, variable.get(ov));
                            newTxnsFired.get(k).put("FIELD_ID" + ov, variable.get("FIELD_ID" + ov));
                        }
                    }
                } catch (SASParsingException e) {
                    log.debug("decoding unsuccessful");
                }
            }
            }
            // Raw chunk, segment, encoding and version columns are removed from the kept row after
            // decoding, so they never become display columns. The raw rows in txnsFired keep them.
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

        // Processing time, transaction id and transaction type always lead the columns. The rest
        // come from the first kept row's keys in HashMap order, minus build numbers, the lookup
        // key and the three leading names, so a key present only in later rows gets no column.
        // Each column starting with an underscore also gets getUVRules for the build.
        List<String> colNames = new ArrayList<String>();

        colNames.add("RQO_PROC_UTC_DATETIME");
        colNames.add("CMX_TRAN_ID");
        colNames.add("TRANTYPE");
        Map uvRules = new HashMap();
        if(!newTxnsFired.isEmpty()) {
            Set<String> keys = newTxnsFired.get(0).keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()) {
                String column = it.next();

                if(!"TRANTYPE".equalsIgnoreCase(column) && !"RQO_PROC_UTC_DATETIME".equalsIgnoreCase(column)
                        && !"CMX_TRAN_ID".equalsIgnoreCase(column) && !"VXX_BUILD_NUM".equalsIgnoreCase(column) && !"VXX_LOOKUP_KEY".equalsIgnoreCase(column) && !"IXX_BUILD_NUM".equalsIgnoreCase(column) && !"OXX_BUILD_NUM".equalsIgnoreCase(column)) {
                    colNames.add(column);
                    if("_".equals(column.substring(0,1))) {
                        uvRules.put(column, _ruleReposService.getUVRules(buildId, column));
                    }
                }
            }
        }

        List newTxnsFiredNoDups = new ArrayList();

        // Records of the same transaction are merged so that its user variables are displayed on a single record
        for(int i = 0; i < newTxnsFired.size(); i++) {
            // Each kept row is copied, and any later row with the same transaction id is folded
            // into the copy after its identifying fields are removed. That row is then deleted
            // from newTxnsFired so it is not emitted again. tranId must be non-null, since equals
            // is called on it.
            Map newTxnRecord = new HashMap();
            Map m1 = newTxnsFired.get(i);
            newTxnRecord.putAll(m1);

            String tranId = (String) newTxnsFired.get(i).get("CMX_TRAN_ID");
            for(int j= i+1; j < newTxnsFired.size(); j++) {
                String tranId2 = (String) newTxnsFired.get(j).get("CMX_TRAN_ID");
                if(tranId.equals(tranId2)) {
                    Map m2 = newTxnsFired.get(j);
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

        // The rule name shown on the page is echoed from the name request parameter, not loaded
        // from the repository.
        req.setAttribute("colNames", colNames);
        req.setAttribute("txnsFired", newTxnsFiredNoDups);
        req.setAttribute("ruleId", ruleId);
        req.setAttribute("ruleName", req.getParameter("name"));
        req.setAttribute("showTxnHist", "true");
        req.setAttribute("build", buildId);
        req.setAttribute("uvRules", uvRules);
        ActionForward forward = mapping.findForward("detail");

        return forward;
    }

    /**
     * Retrieves the specified user variable's history
     *
     * @param field_id
     * @param fieldName
     * @param vxx_uvr_id
     * @param lookup_key
     * @param buildId - build used to decode the variable data
     * @throws ApplicationException
     */
    public List<Map<String, Object>> showUserVariableHistory(String field_id, String fieldName, String vxx_uvr_id, String lookup_key, String buildId, HttpServletRequest req)
            throws ApplicationException {
        // Fetches every record of one user variable by field id, UVR id and lookup key and sorts
        // them newest first. Each processing time is rewritten in the context's datetime format,
        // and the variable segment is decoded into extra columns. The list from getTxns is
        // modified in place and returned, and a null result passes through unchanged.
        List<Map<String, Object>> uvHist;
        RulesConstants.TransactionSource transactionSource = RulesConstants.TransactionSource.TDR;
        String engine = _rulesService.getSasAccessEngineName(transactionSource);
        uvHist = _ruleReposService.getTxns(null, null, null, field_id, vxx_uvr_id, lookup_key, _rulesService);

        if (uvHist != null) {
        /**
         * sort using comparator
         */
        Collections.sort(uvHist, new Comparator<Map<String, Object>> () {
            // Sorts descending, the reverse of the transaction view, because two is compared with
            // one. Times that cannot be parsed compare equal.
            @Override
            public int compare(Map<String, Object> one, Map<String, Object> two) {

                try {
                    RulesConstants.TransactionSource transactionSource = RulesConstants.TransactionSource.TDR;
                    String engine = _rulesService.getSasAccessEngineName(transactionSource);
                    String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";
                    if ("DB2".equals(engine)) {
                         sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";
                    }

                SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);
                Date parsedDate_one = parseTxnDate(dateFormat, (String)one.get("RQO_PROC_UTC_DATETIME"));
                Date parsedDate_two = parseTxnDate(dateFormat, (String)two.get("RQO_PROC_UTC_DATETIME"));
                Timestamp timestamp_one = new Timestamp(parsedDate_one.getTime());
                Timestamp timestamp_two = new Timestamp(parsedDate_two.getTime());

                return timestamp_two.compareTo(timestamp_one);
                } catch(Exception e) {
                    return 0;
                }
            }
        });
        VariableDataDecoder vd = new VariableDataDecoder();

        String dateTimeFormat = (String) req.getSession().getServletContext().getAttribute("dateTimeFormat");

        // Patterns and formatters are rebuilt for each row. A missing context datetime format
        // falls back to yyyy-MM-dd HH:mm:ss, and a parse failure prints the trace and keeps the
        // raw text.
        for (int i=0; i<uvHist.size(); i++) {
            String sdf = "dd-MMM-yy hh.mm.ss.SSSSSSSSSS a";

            if ("DB2".equals(engine)) {
                 sdf = "yyyy-MM-dd-hh.mm.ss.SSSSSS";

            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(sdf);

            try {
                Date parsedDate = parseTxnDate(dateFormat, (String)uvHist.get(i).get("RQO_PROC_UTC_DATETIME"));

                SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                if(dateTimeFormat != null) {
                      dt1 = new SimpleDateFormat(dateTimeFormat);
                }
                uvHist.get(i).put("RQO_PROC_UTC_DATETIME", dt1.format(parsedDate));
            } catch (ParseException e) {
             e.printStackTrace();
            }

            byte[] vxxData = null;

            String segmentIdVersion = (String) uvHist.get(i).get("VXX_SEG_ID_VERSION");
            initEncoding();
            Encoding encoding = Encoding.withLabel((String) uvHist.get(i).get("VXX_ENCODING"));
            LinkedHashMap UV = new LinkedHashMap();

            // Binary segment data wins. Only when it is absent and chunk 00 exists are up to eight
            // text chunks joined and Base64-decoded, whatever the engine name, unlike the
            // transaction view.
            if((byte[])uvHist.get(i).get("VXX_SEGMENT_DATA") != null) {
                vxxData = (byte[])uvHist.get(i).get("VXX_SEGMENT_DATA");
            } else if(uvHist.get(i).get("VXX_VARIABLE_DATA_00") != null){
                StringBuilder outputStream = new StringBuilder();

                    for(int j=0; j < 8; j++) {
                        String variableData = (String) uvHist.get(i).get("VXX_VARIABLE_DATA_0" + j);
                        if(variableData != null) {
                            outputStream.append(variableData);
                        }
                    }
                vxxData = Base64.decodeBase64(outputStream.toString());
            }

            if(vxxData != null) {
                try {
                    // Decoding is narrowed by field_id rather than by a set of names, and every
                    // decoded key is copied into the row, overwriting a column of the same name.
                    // buildId must parse as an int.
                    UV = vd.decodeVariableData(req, field_id, segmentIdVersion, Integer.parseInt(buildId), encoding, vxxData, null);
                    Set<String> keys = UV.keySet();
                    Iterator<String> it = keys.iterator();
                    while(it.hasNext()) {
                        String uv = it.next(); //iterate over the keyset and add the new variable's value for the user variable to the stored map
                        uvHist.get(i).put(uv, UV.get(uv));
                    }
                } catch (SASParsingException e) {
                    log.debug("decoding unsuccessful");
                }
            }
            }
        }

        return uvHist;
    }

    /**
     * Shows the history of a user variable identified by its segment id and lookup key
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     *
     * @return
     *
     * @throws ApplicationException
     */
    public ActionForward showUserVariableHistory(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("VIEWRULE", "RulesAction.showUserVariableHistory");
        String field_id = req.getParameter("field_id");
        String fieldName = req.getParameter("fieldName");
        String vxx_uvr_id = req.getParameter("vxx_uvr_id");
        String lookup_key = req.getParameter("vxx_lookup_key");
        String buildId = req.getParameter("buildID");
        List<Map<String, Object>> uvHist;

        // The UVR id and lookup key are required. field_id, fieldName and buildID are read but not
        // validated here, and a non-numeric buildID fails only when a record has data to decode.
        if (StringUtil.isEmptyIgnoreSpace(vxx_uvr_id)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.segmentIDMissing.txt"));
        }

        if (StringUtil.isEmptyIgnoreSpace(lookup_key)) {
            throw new ApplicationException(
                    new ResourceEntry("rules.appException.ruleActions.lookupKeyMissing.txt"));
        }

        ActionForward forward = mapping.findForward("userVariableHistory");

        uvHist = showUserVariableHistory(field_id, fieldName, vxx_uvr_id, lookup_key, buildId,req);
        List<String> colNames = new ArrayList<String>();

        // Time, transaction id, type, build number and the variable itself lead the columns. The
        // rest come from the first record's keys minus the raw segment columns listed below,
        // compared ignoring case.
        colNames.add("RQO_PROC_UTC_DATETIME");
        colNames.add("CMX_TRAN_ID");
        colNames.add("TRANTYPE");
        colNames.add("VXX_BUILD_NUM");
        colNames.add(fieldName);

        if(uvHist != null && !uvHist.isEmpty()) {
            Set<String> keys = uvHist.get(0).keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()) {
                String column = it.next();

                if(!"VXX_ENCODING".equalsIgnoreCase(column) && !"RQO_PROC_UTC_DATETIME".equalsIgnoreCase(column)
                        && !"CMX_TRAN_ID".equalsIgnoreCase(column) && !"TRANTYPE".equalsIgnoreCase(column) && !"VXX_BUILD_NUM".equalsIgnoreCase(column) && !"VXX_LOOKUP_KEY".equalsIgnoreCase(column)
                        && !"VXX_SEG_ID_VERSION".equalsIgnoreCase(column) && !"VXX_SEGMENT_DATA".equalsIgnoreCase(column) && !"VXX_UVR_ID".equalsIgnoreCase(column) && !"vxx_variable_data_00".equalsIgnoreCase(column)
                        && !"vxx_variable_data_01".equalsIgnoreCase(column) && !"vxx_variable_data_02".equalsIgnoreCase(column) && !"vxx_variable_data_03".equalsIgnoreCase(column) && !"vxx_variable_data_04".equalsIgnoreCase(column)
                        && !"vxx_variable_data_05".equalsIgnoreCase(column) && !"vxx_variable_data_06".equalsIgnoreCase(column) && !"vxx_variable_data_07".equalsIgnoreCase(column) && !"vxx_variable_data_08".equalsIgnoreCase(column)
                        && !column.equals(fieldName)) {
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
