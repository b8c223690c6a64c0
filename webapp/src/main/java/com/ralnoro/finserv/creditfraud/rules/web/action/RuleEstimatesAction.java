/*
 * Struts dispatch action behind the rule estimation pages: it lists estimates, shows the summary,
 * alert, redistribution and drill-down detail reports, shows an estimate's SAS log and code,
 * streams report tables as spreadsheets, and creates, cancels and deletes estimates. Every
 * dispatch handler calls checkForPrivilege with UPDTRULE, and most read the working business unit
 * from the authorization manager. Handlers that work on one estimate load it with
 * setEstimateStatusAndFetch and redirect to the estimate list or throw when it comes back null.
 * Results go into request attributes and leave through a named forward or an ActionRedirect
 * carrying message keys. Creating an estimate can take two requests, linked by
 * EstimationParameters kept in the HTTP session.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.service.EstimationName;
import com.ralnoro.finserv.creditfraud.rules.service.Estimator;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.util.ParameterMapWrapper;
import com.ralnoro.finserv.creditfraud.rules.web.RuleControllerHelper;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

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
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;
import org.owasp.esapi.ESAPI;

/**
 * The four service references are looked up in the constructor and kept in instance fields that
 * every handler reads; no method assigns them afterwards, so handlers share them without
 * per-request setup.
 */
public class RuleEstimatesAction extends DispatchAction {

    /**
     * Turns message keys into localized text. Redirects pass errorMessage already resolved through
     * it, while confirmationMessage parameters carry only the bare key, with confirmationMsgParams
     * holding the values to fill in.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    private RuleRepositoryService _ruleReposService;
    private RulesService _rulesService;
    private AuthorizationManager _authManager;

    private UserAdminService _userAdminService;

    private final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Captured once when the instance is built, so a later change of the logger level doesn't
     * affect these checks. The guarded messages are then written at info level, not debug.
     */
    private boolean isDebug = log.isDebugEnabled();

    private static final DecimalFormat NUMERIC_FORMAT = new DecimalFormat("0");

    /**
     * Filter choices for the ACTION column of the redistribution detail table. Each value is the
     * code stored in that column, and the label adds a short reading of the code. The list is
     * fixed-size and shared by all requests.
     */
    private static final List<LabelValueBean> ACTIONS_LABEL_VALUES =
            Arrays.asList(new LabelValueBean("CLOSE (close existing alert)",             "CLOSE"),
                          new LabelValueBean("CREATE (create new alert)",                "CREATE"),
                          new LabelValueBean("MOVE (move existing alert to another queue)", "MOVE"),
                          new LabelValueBean("E_CHECKOUT (ineligible because existing alert checked out)", "E_CHECKOUT"),
                          new LabelValueBean("E_CLOSED (ineligible because existing alert closed)","E_CLOSED"),
                          new LabelValueBean("E_FRAUD (ineligible because existing alert confirmed fraud)","E_FRAUD"),
                          new LabelValueBean("E_MATCH (ineligible because existing alert queue matches)","E_MATCH"),
                          new LabelValueBean("E_OK (ineligible because existing alert verified OK)", "E_OK"),
                          new LabelValueBean("E_NEWTRANS (ineligible because existing alert had new transactions)", "E_NEWTRANS"),
                          new LabelValueBean("R_CLOSED (alert has been closed by redistribution)", "R_CLOSED"),
                          new LabelValueBean("R_CREATED (alert has been created by redistribution)", "R_CREATED"),
                          new LabelValueBean("R_MOVED (alert has been moved to another queue by redistribution)", "R_MOVED"),
                          new LabelValueBean("R_NOCLOSE (unable to CLOSE because alert was modified or removed)", "R_NOCLOSE"),
                          new LabelValueBean("R_NOCREATE (unable to CREATE because alert already exists)", "R_NOCREATE"),
                          new LabelValueBean("R_NOMOVE (unable to MOVE because alert was modified or removed)", "R_NOMOVE")
                          );

    /**
     * Choices for the EXISTING_ALERT_QUEUE_STICKY_IND filter, stored as the strings 0 and 1.
     */
    private static final List<LabelValueBean> STICKY_LABEL_VALUES =
            Arrays.asList(new LabelValueBean("0 (queue is not sticky)", "0"),
                          new LabelValueBean("1 (queue is sticky)", "1")
                          );

    /**
     * Choices for the CHECKED filter; the values are the literal strings Yes and No.
     */
    private static final List<LabelValueBean> CHECKED_LABEL_VALUES =
            Arrays.asList(new LabelValueBean("Yes (row is selected)", "Yes"),
                          new LabelValueBean("No (row is not selected)", "No")
                          );

    /**
     * Choices for the EXISTING_ALERT_STATUS filter; label and value are the same status code.
     */
    private static final List<LabelValueBean> STATUS_LABEL_VALUES =
            Arrays.asList(new LabelValueBean("ACTIVE", "ACTIVE"),
                          new LabelValueBean("CLOSED", "CLOSED"),
                          new LabelValueBean("CHECKOUT", "CHECKOUT"),
                          new LabelValueBean("INITCLOSED", "INITCLOSED"),
                          new LabelValueBean("TRANSFER", "TRANSFER")
                          );

    /**
     * Maps the table types of the highlight, note and link tables to their display titles.
     * viewEstimateDetailReport uses the keys to decide whether an xls export reads
     * RESULTS.<tableType> instead of RESULTS.DETAIL, and whether to set tableLabel for the popup.
     */
    private static final Map<String, String> HIGHLIGHT_TABLE_LABELS = new HashMap <String, String> ();
    static {
       HIGHLIGHT_TABLE_LABELS.put (RulesServiceImpl.HIGHLIGHT_TABLE_TYPE, "Transaction Highlights");
       HIGHLIGHT_TABLE_LABELS.put (RulesServiceImpl.NOTE_TABLE_TYPE,      "Transaction Notes");
       HIGHLIGHT_TABLE_LABELS.put (RulesServiceImpl.LINK_TABLE_TYPE,      "Related Transactions");
    }


    /**
     * Resolves each service by bean name from the application registry; a name that is not
     * registered, or a bean of another type, fails here through the cast rather than at first use.
     */
    public RuleEstimatesAction() {
        _ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
        _userAdminService = (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
    }

    /**
     * Lists estimates for the list page. Without showAll only the current user's estimates are
     * requested, and under the wild business unit the list is not narrowed to one unit. It also
     * marks which listed estimates belong to another unit.
     */
    public ActionForward listRuleEstimates(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (isDebug) {
            log.info("Entering listRuleEstimates: " + StringUtils.toString(req.getParameterMap()));
        }

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimates");

        // Boolean.valueOf yields false for a missing parameter and true only for "true" in any
        // letter case.
        Boolean showAll = Boolean.valueOf(req.getParameter("showAll"));

        // With showAll the user id stays null and null goes to getEstimates in place of a user.
        // Otherwise the request needs an existing session holding a PRINCIPAL, because
        // getSession(false) never creates one.
        String userId = showAll ? null : ((AuthorizedPrincipal) req.getSession(false).getAttribute("PRINCIPAL")).getUsername();

        /*
         * With the wild BU, estimates of all business units are listed
         */
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // Compares the working unit's id with the wild id; when they match, null is passed to
        // getEstimates in place of the business unit.
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
        List<RuleEstimate> estimates = _rulesService.getEstimates(userId, isUsingWildBu ? null : businessUnit);
        req.setAttribute("estimates", estimates);

        req.setAttribute("showAll", showAll);
        req.setAttribute("userId", ESAPI.encoder().encodeForHTML(userId));

        // Called on every page in this class that shows estimates; it receives the request and the
        // working unit and may set attributes of its own.
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

        req.setAttribute("isUsingWildBu", isUsingWildBu);
        // Filled only under the wild unit: every estimate whose business unit id differs from the
        // working unit's id goes in. Outside the wild unit the list stays empty but is still set,
        // so the page can always read it.
        List<Integer> estimateIdsFromForeignBusinessUnits = new ArrayList<Integer>();
        if (isUsingWildBu) {
            Long businessUnitId = businessUnit.getBuId();
            for (RuleEstimate estimate : estimates) {
                if (!businessUnitId.equals(estimate.getBusinessUnitId())) {
                    estimateIdsFromForeignBusinessUnits.add(estimate.getId());
                }
            }
        }
        req.setAttribute("estimateIdsFromForeignBusinessUnits", estimateIdsFromForeignBusinessUnits);

        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        return mapping.findForward("detail");
    }


    /**
     * Builds the summary report page for one estimate. displayList picks which result tables are
     * loaded, and the redistribution flag decides whether empty queues are kept in the alert
     * summary.
     */
    public ActionForward viewEstimateReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReport");

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

        String estimateIdStr = req.getParameter("estimateId");

        // A blank estimateId fails with a message, but a non-numeric one still throws
        // NumberFormatException further down at Integer.valueOf.
        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
        }

        Set<String> displayList = null;

        // displayList is a space-separated list of table names, for example "selectedRules
        // alertRows"; ALL loads everything. split(" ") on the trimmed text gives empty tokens for
        // doubled spaces, and the set absorbs duplicates.
        if (!StringUtil.isEmptyIgnoreSpace(req.getParameter("displayList"))) {
            displayList = new HashSet<String>(Arrays.asList(req.getParameter("displayList").trim().split(" ")));
        }
        else {
            displayList = new HashSet<String>();
        }

        // With nothing requested, only the default transaction table, trxRows, is loaded.
        if (displayList.isEmpty()) {
            displayList.add("trxRows");
        }

        // Same precondition as in listRuleEstimates: an existing session with a PRINCIPAL
        // attribute.
        String userId = ((AuthorizedPrincipal) req.getSession(false).getAttribute("PRINCIPAL")).getUsername();

        RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(Integer.valueOf(estimateIdStr), userId, businessUnit);

        // The estimate may have been deleted, in which case it is null
        if (estimate == null) {
            // The redirect keeps showAll so the list comes back with the same filter. The message
            // key and the estimate id go as separate parameters, so the list page formats the
            // confirmation itself.
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
            redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.reportNotRetrieved.fmt.txt");
            redirect.addParameter("confirmationMsgParams", estimateIdStr);
            redirect.addParameter("errorMessage",
                    resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] {estimateIdStr}, req.getLocale()));
            redirect.addParameter("showAll", req.getParameter("showAll"));
            return redirect;
        }

        // The estimate's options drive which metric names each table shows and, through the Redist
        // key, whether redistribution is offered.
        Map<String, String> options = estimate.getOptionsMap();
        Integer estimateId = Integer.valueOf(estimateIdStr);

        Map<String, AlertType> alertTypeInfo = null;

        try {
            // Fetched before the tables so alertRowsNames, alertTypes and alertTypeCodes can all
            // be built from the same map.
            alertTypeInfo = _ruleReposService.getAllAlertTypeInfo(null);

            // Five tables, each written under its own attribute prefix. The last call passes a
            // single space as fire type; after capitalizeFirstChar and trim the prefix is just
            // trx, which is why the default displayList entry trxRows selects it.
            setEstimateResultsInRequest("trx", "ard", req, estimate, userId, options, displayList);
            setEstimateResultsInRequest("trx", "que", req, estimate, userId, options, displayList);
            setEstimateResultsInRequest("key", "ard", req, estimate, userId, options, displayList);
            setEstimateResultsInRequest("key", "que", req, estimate, userId, options, displayList);
            setEstimateResultsInRequest("trx", " ",   req, estimate, userId, options, displayList);

            // Starts true only when the user holds RDISTALERT and the estimate was created with a
            // Redist option; the rule loop below can still clear it.
            boolean isEligibleForRedistribution = _rulesService.hasPrivilege("RDISTALERT") && options.containsKey("Redist");

            // The rules are loaded for alertRows as well as selectedRules because the
            // redistribution flag must be final before the summary query. One rule whose workflow
            // state is not Production, ignoring case, makes the estimate ineligible. When neither
            // table is requested the flag keeps its privilege-and-option value.
            if (displayList.contains("ALL") || displayList.contains("selectedRules") || displayList.contains("alertRows")) {
                List <RuleEstimateRuleItem> selectedRules = _rulesService.getEstimateRules (estimateId);

                for (RuleEstimateRuleItem rule: selectedRules) {
                    if (!"Production".equalsIgnoreCase(rule.getWorkflowState())) {
                        isEligibleForRedistribution = false;
                        break;
                    }
                }

                req.setAttribute("selectedRules", selectedRules);
                req.setAttribute("selectedRulesSize", selectedRules.size());
            }

            if (displayList.contains("ALL") || displayList.contains("alertRows")) {
                String summaryWhere = null;

                // When redistribution is possible the filter stays null, so all queue rows are
                // read, including those without alerts.
                if (!isEligibleForRedistribution) {
                    summaryWhere = "where alerts GT 0 or queue_id EQ .";    // Keep only queues with alerts or without a queue id
                }

                List<Map<String, Object>> alertRows = _rulesService.getTableRows("RESULTS.SUMMARY_QUEUE", 1, null, summaryWhere, "estimation", estimateId, userId);
                req.setAttribute("alertRows", alertRows);
                req.setAttribute("alertRowsSize", alertRows.size());
                // Need to export these names in addition to the values from the known alert types
                List <String> names = new ArrayList<String>();
                for (AlertType alertType: alertTypeInfo.values()) {
                    names.add(alertType.getLongName() + "_ALERTS");
                }

                req.setAttribute("alertRowsNames", names);
            }

            req.setAttribute("isEligibleForRedistribution", isEligibleForRedistribution);

            // Both values are read as strings, with "1" as the fallback when the property is not
            // set.
            req.setAttribute("estimationMaxThreadCount",     _rulesService.getProperty("estimation_max_thread_count", "1"));
            req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
        	// Resolves the split field named in the estimate's Sample option, or the configured
        	// default, and turns it into a localized label.
        	String randomDigitLabel = getEstimationRandomDigitLabel(_rulesService, estimate, resourceBundleUtil, req.getLocale());
            req.setAttribute("randomDigitLabel", randomDigitLabel);

        	req.setAttribute("alertTypes", alertTypeInfo);

        	// The same alert types re-keyed by long name, so the page can go from a column name
        	// such as FOO_ALERTS back to its type.
        	Map<String, AlertType> alertTypeCodes = new HashMap<String, AlertType>();
        	for(AlertType aType:alertTypeInfo.values()){
        		alertTypeCodes.put(aType.getLongName(), aType);
        	}
        	req.setAttribute("alertTypeCodes", alertTypeCodes);

        }
        catch(ServiceException sx) {
            log.error("Error accessing report table for estimate " + estimateId + " results: " + sx.getMessage());
        }

        req.setAttribute("estimate", estimate);
        req.setAttribute("reportType", "summary");
        // Written back as one space-separated string, so links on the page can send the same
        // selection again; a default of trxRows appears here too.
        req.setAttribute("displayList", StringUtils.join(displayList, " "));
        WebUtil.setParametersAsAttributes(req, new String[] {"method", "displayList"});

        return mapping.findForward("report");
    }    
    
    /**
     * Only checks the privilege and returns null, so Struts forwards nowhere and the response is
     * left as it is.
     */
    public ActionForward viewEstimateReportAsXls(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response) throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReportAsXls");

        return null;
    }

    /**
     * Writes a result spreadsheet straight into the response. Callers return null afterwards
     * because the body has already been produced.
     */
    private void streamXlsFile(
        HttpServletRequest req,
        HttpServletResponse response,
        String            fileName ) throws ServiceException {

        // reset drops any buffered body and headers set earlier in the request, so only the
        // spreadsheet headers below go out.
        response.reset();
        response.addHeader("cache-control", "must-revalidate");
        response.setHeader("Content-type","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" );
        // The file name goes into the header as given, unquoted.
        response.setHeader("Content-disposition","attachment; filename="+fileName);

        try {
            // The estimate id is read again from the request parameters rather than passed in; the
            // rules service writes the file through the response writer.
            _rulesService.streamXlsFile(req.getParameter("estimateId"), fileName, response.getWriter());
        }
        catch ( IOException ioe) {
            // An IOException becomes a ServiceException whose message carries the file name and
            // the original message, and the original is kept as the cause.
            throw new ServiceException( new ResourceEntry("rules.ruleEstimatesAction.fileAccessError.fmt.txt", new String[] {fileName, ioe.getMessage()}), ioe );
        }
    }

    /**
     * Puts three attributes for one result table into the request: <prefix>Rows, <prefix>Size and
     * <prefix>Names, where the prefix joins trxOrKey with the fire type. Rows are loaded only when
     * requested; names are always loaded so column headers exist even for an empty table.
     */
    private void setEstimateResultsInRequest(String trxOrKey, String fireTypeName, HttpServletRequest req,
                                             RuleEstimate estimate, String userName, Map<String, String> options,
                                             Set<String> displayList) throws ServiceException {

        String attributeName = trxOrKey + StringUtils.capitalizeFirstChar(fireTypeName).trim();
        Collection<Map<String, Object>> resultRows = null;

        // A null displayList loads every table; otherwise the table loads when ALL or its own
        // <prefix>Rows name is in the set.
        if ((displayList == null) || displayList.contains("ALL") || displayList.contains(attributeName+"Rows")) {
            resultRows = _rulesService.getEstimateReport(estimate, trxOrKey, fireTypeName, userName, req.getLocales());
        }
        else {
            // An empty list keeps <prefix>Size at 0 and spares the page a null check.
            resultRows = new ArrayList<Map<String, Object>>();
        }

        req.setAttribute(attributeName + "Rows", resultRows);
        req.setAttribute(attributeName + "Size", resultRows.size());
        req.setAttribute(attributeName + "Names", _rulesService.getEstimationMetricNames(fireTypeName, options, trxOrKey));
    }


    /**
     * Shows alert rows of an estimate, either as plain estimation alerts or as the redistribution
     * table. It can export them to a spreadsheet, apply redistribution commands through a SAS
     * session, and then load one page of rows with filter choices.
     */
    public ActionForward viewAlertDetailReport(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (isDebug) {
            log.info("Entering viewAlertDetailReport: " + StringUtils.toString(req.getParameterMap()));
        }

        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewAlertDetailReport");

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        String estimateIdStr = req.getParameter("estimateId");
        String queueId = req.getParameter("queueId");
        String alertType = req.getParameter("alertType");
        String totalRowsStr = req.getParameter("totalRows");
        // Anything other than tableType=estimationAlerts, including a missing parameter, is
        // treated as redistribution and needs the RDISTALERT privilege as well.
        boolean isRedist = !"estimationAlerts".equals(req.getParameter("tableType"));

        if (isDebug) {
            log.info("isRedist=" + isRedist + " tableType=" + req.getParameter("tableType"));
        }

        if (isRedist) {
            _rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_redist");
        }

        // Reads the user from the session's username attribute, not from PRINCIPAL as
        // viewEstimateReport does. getSession() creates a session if none exists, so a missing
        // user arrives here as null.
        String userName = (String) req.getSession().getAttribute("username");

        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
        }

        Integer estimateId = Integer.valueOf(estimateIdStr);

        RuleEstimate estimate = null;
        // The session's username is read again here instead of reusing userName.
        estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String) req.getSession().getAttribute("username"), businessUnit);

        // The estimate may have been deleted, in which case it is null
        if (estimate == null) {
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
            redirect.addParameter("errorMessage",
                    resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] {estimateIdStr}, req.getLocale()));
            return redirect;
        }

        req.setAttribute("estimate", estimate);

        String displayWhereClause = null;

        String applyWhereClause = null;

        // Plain alerts get one filter for display and no apply filter. For redistribution, the
        // service's preliminary clause may start with a YES or NO marker. YES: strip it and AND in
        // the chosen actions. NO: strip it and AND in the negated actions, with apply filter 0. No
        // marker: display is left unchanged and only the apply filter adds the actions.
        if (!isRedist) {
            displayWhereClause = _rulesService.getWhereExpressionForAlertDetails(alertType, queueId);
        }
        else {
            displayWhereClause = _rulesService.getWhereExpressionForRedistribution(queueId, req.getParameterMap());

            if (isDebug) {
                log.info("Prelim  where clause: " + displayWhereClause);
            }

            if (displayWhereClause.startsWith("YES")) {
                displayWhereClause = displayWhereClause.substring(3) + " and " + _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"));
                // The colon after in makes SAS compare prefixes, so rows whose action starts with
                // R_ or E_ are never applied again.
                applyWhereClause = displayWhereClause + " and action not in: ('R_','E_')";
            }
            else if (displayWhereClause.startsWith("NO")) {
                displayWhereClause = displayWhereClause.substring(2) + " and not " + _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"));
                // A where clause of 0 is false for every row in SAS, so an apply in this mode
                // touches nothing.
                applyWhereClause   = "0";
            }
            else {
                applyWhereClause   = displayWhereClause + " and " + _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands")) + " and action not in: ('R_','E_')";
            }
        }

        if (isDebug) {
            log.info("Display where clause: " + displayWhereClause);
            log.info("Apply   where clause: " + applyWhereClause);
        }


        int totalRows = 0;

        // The library member read for counting, export and paging depends on the redistribution
        // flag.
        String libMem = isRedist ? "RESULTS.DETAIL_REDIST" : "RESULTS.DETAIL_ALERT";

        // A caller-supplied total is trusted only for plain alerts; redistribution always
        // recounts, since applying commands can change the table between requests.
        if (!StringUtil.isEmptyIgnoreSpace(totalRowsStr) && !isRedist) {
            totalRows = Integer.parseInt(totalRowsStr);
        }
        else {
            totalRows = _rulesService.getTableRowCount(libMem, "where " + displayWhereClause, "estimation", estimateId, userName);
        }

        req.setAttribute("totalRows", totalRows);

        if (isDebug) {
            log.info("totalRows=" + totalRows + " libmem=" + libMem);
        }

        // The xls export uses the display filter, not the apply filter, and ends the request after
        // streaming the file.
        if ("true".equals(req.getParameter("xls"))) {
            String vipColumns = req.getParameter("excelVipColumns");
            String uselessColumns = req.getParameter("excelUselessColumns");

            String fileName = _rulesService.createXlsFile(libMem, "where " + displayWhereClause, estimateId,
                    userName, vipColumns, uselessColumns);

            streamXlsFile(req, res, fileName);

            return null;
        }

        // Applying commands needs RDISTALERT again, on top of the redistribution check above,
        // because this path changes alerts.
        if (!StringUtil.isEmptyIgnoreSpace(req.getParameter("executeActionCommands"))) {

            _rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_executeActionCommand");

            // Cleared so the rendered page does not offer the same commands again after they ran.
            req.setAttribute("actionCommands", "");

            // A fresh SAS session per apply, opened under the session's user name.
            RuleTestRaptorImpl sasServer  = new RuleTestRaptorImpl (userName);

            SasBuffer sb = new SasBuffer();
            sb.appendSasStmt("%global RUL_DEBUG_FLAG");

            // SAS macro debugging and source echo are turned on when this logger is in debug mode
            // or the estimate's name starts with DEBUG.
            if (isDebug || (estimate.getName() != null && estimate.getName().startsWith("DEBUG"))) {
                sb.appendSasStmt("%let RUL_DEBUG_FLAG=1");
                sb.appendSasStmt("options mprint source2");
            }

            // The apply filter reaches SAS as in-stream data: CARDS4 data ends at a line of four
            // semicolons, so the where text, wrapped by getContinuedString at width 71, may itself
            // contain semicolons without ending the data early. UTL_Set_Macro_Variable then fills
            // RED_REDIST_WHERE_CLAUSE from it.
            sb.appendSasStmt("%global RED_REDIST_WHERE_CLAUSE");
            sb.appendSasStmt("%UTL_Set_Macro_Variable(RED_REDIST_WHERE_CLAUSE)");
            sb.appendSasStmt("CARDS4");
            sb.appendLineEnd(StringUtils.getContinuedString("where " + applyWhereClause, 71));
            sb.appendLineEnd(";;;;");
            sb.appendLineEnd(";;;;");
            sb.appendSasStmt("run");
            // Calls the redistribution macro in APPLY mode for this estimate and user; the
            // statements are assembled across three lines.
            sb.appendLineEnd("%RED_REDISTRIBUTE_ALERTS(estimate_id=" + estimateId);
            sb.appendLineEnd("                        ,mode=APPLY");
            sb.appendSasStmt("                        ,username=" + userName + ")");


            // The error and warning counts and the formatted SAS log are put into the request so
            // the page can report how the apply went.
            sasServer.setDebugFlag(isDebug ? "1": "0");
            sasServer.runStatements(sb.toString());

            req.setAttribute("errorCount", sasServer.getErrorCount());
            req.setAttribute("warningCount", sasServer.getWarningCount());
            req.setAttribute("redistLog", sasServer.getDecoratedLog());

            if (isDebug) {
                log.info("Redistribution log: errorCount=" + sasServer.getErrorCount() + " warningCount=" + sasServer.getWarningCount());
            }

        }

        // Paging reads parameters through a wrapper around the request parameter map; loadParams
        // prepares the SAS session, and loadPageFromTable reads one page using the display filter
        // and the total row count passed as text.
        String username = (String) req.getSession().getAttribute("username");
        ParameterMapWrapper parameterMap = new ParameterMapWrapper(req.getParameterMap());

        RuleTestRaptorImpl sasServerDetail  = _rulesService.loadParams(username, parameterMap);
        Map<String, Object> updateAttributes = _rulesService.loadPageFromTable(sasServerDetail, parameterMap, "where " + displayWhereClause, estimateId, Integer.toString(totalRows));

        // Every entry returned by the service becomes a request attribute under its own key; the
        // debug line below expects one of them to be a list named rows.
        for (Map.Entry<String, Object> entry : updateAttributes.entrySet()) {
            req.setAttribute(entry.getKey(), entry.getValue());
        }

        if (isDebug) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) req.getAttribute("rows");
            log.info("Read " + rows.size() + " rows from " + libMem);
        }

        req.setAttribute("filterChoices_ACTION", ACTIONS_LABEL_VALUES);
        req.setAttribute("filterChoices_EXISTING_ALERT_RESULT_ID", getCallResultLabelValues());
        req.setAttribute("filterChoices_EXISTING_ALERT_STATUS", STATUS_LABEL_VALUES);
        req.setAttribute("filterChoices_EXISTING_ALERT_QUEUE_STICKY_IND", STICKY_LABEL_VALUES);
        req.setAttribute("filterChoices_CHECKED", CHECKED_LABEL_VALUES);
        // Built once from the estimate's detail_queue results and shared by both queue filters; a
        // single-space entry comes first so a blank queue can be chosen.
        List<LabelValueBean> queues = getQueueLabelValues(estimateId, userName);
        req.setAttribute("filterChoices_EXISTING_ALERT_QUEUE", queues);
        req.setAttribute("filterChoices_PROPOSED_ALERT_QUEUE", queues);
        req.setAttribute("filterChoices_ALERT_TYPE", getAlertTypeLabelValues());

        // Called late here, after paging, but with the same request and business unit as the other
        // pages.
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

        // The redistribution and plain alert tables have separate views.
        String forwardKey = isRedist ? "reportAlertRedist" : "reportAlertDetail";

        return mapping.findForward(forwardKey);
    }

    /**
     * Choices for the existing alert result filter. A period comes first, standing for a result
     * that was never set, followed by one entry per call result labelled id - name with the id as
     * value.
     */
    private List<LabelValueBean> getCallResultLabelValues() throws ServiceException {
        List<LabelValueBean> callResults = new ArrayList<LabelValueBean>();
        callResults.add(new LabelValueBean("Blank - No result has been set)", "."));

        for (Map<String, Object>callResult : _rulesService.getCallResults()) {
            callResults.add(new LabelValueBean(callResult.get("RESULT_ID") + " - " + callResult.get("RESULT_NAME"), callResult.get("RESULT_ID").toString()));
        }

        return callResults;
    }

    /**
     * One entry per alert type, labelled with code and long name in brackets and valued by the
     * code; the order follows the repository's map.
     */
    private List<LabelValueBean> getAlertTypeLabelValues() throws ServiceException {
        List<LabelValueBean> alertTypes = new ArrayList<LabelValueBean>();

        for (AlertType aType : _ruleReposService.getAllAlertTypeInfo(null).values()) {
            alertTypes.add(new LabelValueBean(aType.getCode() + " (" + aType.getLongName() + ")", aType.getCode()));
        }

        return alertTypes;
    }

    /**
     * Queue choices for the two queue filters; each queue name serves as both label and value.
     */
    private List<LabelValueBean> getQueueLabelValues(Integer estimateId, String userName) throws ServiceException {
        List<LabelValueBean> queues = new ArrayList<LabelValueBean>();

        queues.add(new LabelValueBean("Blank (none)", " "));

        for (Map<String, Object> queue : _rulesService.getEstimateResults(estimateId, Integer.valueOf(1), null, "detail_queue", userName)) {
            queues.add(new LabelValueBean(queue.get("QUEUE_NAME").toString(), queue.get("QUEUE_NAME").toString()));
        }

        return queues;
    }

    /**
     * Drills from a report cell to the underlying detail rows of an estimate. It finds the alert
     * type from a rule or an alert type name, builds the where clause for the cell, counts rows,
     * and either exports a spreadsheet or loads one page of rows, optionally as a popup for the
     * highlight, note or link tables.
     */
    public ActionForward viewEstimateDetailReport(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (isDebug) {
            log.info("Entering viewEstimateDetailReport: " + StringUtils.toString(req.getParameterMap()));
        }

        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateDetailReport");

         String estimateIdStr = req.getParameter("estimateId");
        String ruleIdVer = req.getParameter("ruleIdVer");
        String fraudTypeCode = req.getParameter("fraudTypeCode");
        String fireTypeName = req.getParameter("fireTypeName");
        String column = req.getParameter("column");
        String totalRowsStr = req.getParameter("totalRows");
        String tableType = req.getParameter("tableType");
        String alertTypeName = req.getParameter("alertTypeName");

        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ApplicationException("Unexpected exception: Estimate ID is empty");
        }

        Integer estimateId = Integer.valueOf(estimateIdStr);
        RuleEstimate estimate = null;
        ActionForward forward = null;

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String) req.getSession().getAttribute("username"), businessUnit);

        // The estimate may have been deleted, in which case it is null
        if (estimate == null) {
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
            redirect.addParameter("errorMessage",
                    resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] {estimateIdStr}, req.getLocale()));
            return redirect;
        }

        req.setAttribute("estimate", estimate);

        // The key of the highlight alert type is passed on when the repository knows that type;
        // otherwise it is an empty string so the page always finds the attribute.
        AlertType alertTypeInfo = _ruleReposService.getAllAlertTypeInfo(null).get(_rulesService.getHighlightAlertTypeCode());

        if (alertTypeInfo != null) {
            String highlightEntityKey = alertTypeInfo.getMessageKey();
            req.setAttribute("highlightEntityKey", highlightEntityKey);
        }
        else {
            req.setAttribute("highlightEntityKey", "");
        }

        String userName = (String) req.getSession().getAttribute("username");

        // rix stays empty in this method and goes as such to the where-clause builder.
        String rix = "";
        String alertTypeCode = "";

        String[] parts = null;

        // ruleIdVer has the form base id dot version; for 42.3 the loop looks for the selected
        // rule with base id 42 and version 3 and takes its name and alert type code. Any other
        // number of parts falls through to the alert type name.
        if (!StringUtil.isEmptyIgnoreSpace(ruleIdVer)) {
            parts = StringUtil.split(ruleIdVer, ".");
        }

        if (parts != null && parts.length == 2) {
            Integer baseRuleId = Integer.parseInt(parts[0]);
            Integer ruleVersion = Integer.parseInt(parts[1]);

            List <RuleEstimateRuleItem> selectedRules = _rulesService.getEstimateRules(estimateId);

            // When no selected rule matches, ruleName is not set and alertTypeCode stays empty.
            for (RuleEstimateRuleItem rule : selectedRules) {
                if (baseRuleId.intValue() == rule.getBaseRuleId().intValue() && ruleVersion.intValue() == rule.getVersion().intValue()) {
                    req.setAttribute("ruleName", rule.getName());
                    alertTypeCode = rule.getAlertTypeCode();
                    break;
                }
                else {
                    continue;
                }
            }
        }
        else {
            // Matches alertTypeName against long names, exactly and case-sensitive; no match
            // leaves alertTypeCode empty.
            Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo(null);

            for (AlertType at : alertTypes.values()) {
                if (at.getLongName().equals(alertTypeName)) {
                    alertTypeCode = at.getCode();
                    break;
                }
            }
        }

        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);

        String whereClause = null;

        // whereClause is still null at this point, so this block runs on every request.
        if (StringUtil.isEmptyIgnoreSpace(whereClause)) {
            if (isDebug) {
                log.info("Get where clause: rix=" + rix + " fraudTypeCode=" + fraudTypeCode + " fireTypeName=" + fireTypeName
                        + " alertType=" + alertTypeCode + " column=" + column + " estimateId=" + estimateId);
            }

            whereClause = _rulesService.getWhereExpressionForEstimationDrillToDetail(rix, fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeCode);
            // An expression of just () becomes an empty clause, so counting, export and paging
            // read all rows of the table; anything else is prefixed with where. This line logs at
            // info whether or not isDebug is set.
            whereClause = whereClause.equals("()") ? "" : "where " + whereClause;
            log.info("Got where clause: " + whereClause);
        }

        int totalRows = 0;

        // The total is counted only when the caller sent none; the count always reads
        // RESULTS.DETAIL, whatever the tableType.
        if (StringUtil.isEmptyIgnoreSpace(totalRowsStr)) {
            totalRows = _rulesService.getTableRowCount("RESULTS.DETAIL", whereClause, "estimation", estimateId, userName);
        }
        else {
            totalRows = Integer.parseInt(totalRowsStr);
        }

        req.setAttribute("totalRows", totalRows);

         if (isDebug) {
            log.info("totalRows=" + totalRows + " RESULTS.DETAIL");
        }

        if ("true".equals(req.getParameter("xls"))) {
            String vipColumns = req.getParameter("excelVipColumns");
            String uselessColumns = req.getParameter("excelUselessColumns");

            String fileName;
            // Highlight, note and link table types export their own RESULTS table; every other
            // type exports RESULTS.DETAIL. Both use the same where clause.
            if(HIGHLIGHT_TABLE_LABELS.containsKey(tableType)){
                fileName = _rulesService.createXlsFile("RESULTS." + tableType, whereClause, estimateId,
                        userName, vipColumns, uselessColumns);
            }
            else{
                fileName = _rulesService.createXlsFile("RESULTS.DETAIL", whereClause, estimateId,
                        userName, vipColumns, uselessColumns);
            }
            streamXlsFile(req, res, fileName);

            return null;
        }

        String username = (String) req.getSession().getAttribute("username");

        // Selecting default sort column as timestamp.
        Map requestMap = req.getParameterMap();
        // The servlet parameter map can't be modified, so it is copied before byVars is added;
        // rows then sort by RQO_PROC_UTC_DATETIME ascending unless the caller chose a sort.
        if (requestMap != null && !requestMap.containsKey("byVars")) {
        	Map<String, String[]> map = new HashMap<String, String[]>(requestMap);
            map.put("byVars", new String[] {"RQO_PROC_UTC_DATETIME ASC"});
            requestMap = map;
        }
        
        ParameterMapWrapper parameterMap = new ParameterMapWrapper(requestMap);

        RuleTestRaptorImpl sasServerDetail  = _rulesService.loadParams(username, parameterMap);
        Map<String, Object> updateAttributes = _rulesService.loadPageFromTable(sasServerDetail, parameterMap, whereClause, estimateId, Integer.toString(totalRows));

        for (Map.Entry<String, Object> entry : updateAttributes.entrySet()) {
            req.setAttribute(entry.getKey(), entry.getValue());
        }

        // Column lists for the page, keyed by vipColumns and uselessColumns, each joined with
        // spaces; an empty HashSet is passed as the fourth argument.
        Map<String, Set<String>> columnNamesForDetailRows = _rulesService.getColumnNamesForDetailRows (null, fireTypeName, alertTypeCode, new HashSet(), tableType);
        req.setAttribute("vipColumns", StringUtils.join(columnNamesForDetailRows.get("vipColumns"), " "));
        req.setAttribute("uselessColumns", StringUtils.join(columnNamesForDetailRows.get("uselessColumns"), " "));

        // Popup Support
        String tableLabel = null;
        // Only the three highlight table types set tableLabel and tableType; for other types both
        // attributes stay as the earlier steps left them.
        if ((tableLabel = HIGHLIGHT_TABLE_LABELS.get(tableType)) != null) {
            req.setAttribute("tableLabel", tableLabel);
            req.setAttribute("tableType", tableType);
        }

        if ("true".equals(req.getParameter("popup"))) {
            forward = mapping.findForward("reportDetailPopup");
        }
        else {
            forward = mapping.findForward("reportDetail");
        }



        if (isDebug) {
            log.info("tableType=" + req.getAttribute("tableType") + " tableLabel=" + req.getAttribute("tableLabel"));
        }

        return forward;

    }

    /**
     * Shows one SAS log of an estimate. logNum picks the log and defaults to 1; logCount, taken
     * from the estimate's thread count, tells the page how many logs there are.
     */
    public ActionForward viewLog(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewLog");

        // estimateId is not checked for blank here, so a missing or non-numeric value throws
        // NumberFormatException at Integer.valueOf.
        String estimateIdStr = req.getParameter("estimateId");
        String logNum = req.getParameter("logNum");

        if (StringUtil.isEmptyIgnoreSpace(logNum)) {
            logNum = "1";
        }

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // The estimate is fetched with a null user, and a missing estimate raises an error instead
        // of redirecting.
        RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(Integer.valueOf(estimateIdStr), null, businessUnit);
        if (estimate == null) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateWasDeleted.txt"));
        }
        Integer threadCount = estimate.getThreadCount();
        req.setAttribute("logCount", threadCount);
        // Estimator reads the log from the result directories configured for the webapp side and
        // the SAS side, both passed here.
        req.setAttribute("sasLog", new Estimator().getSasLog(Integer.valueOf(estimateIdStr), _rulesService.getResultDirectory("estimate_results_dir_webapp"),
                _rulesService.getResultDirectory("estimate_results_dir_sasiom"), _rulesService, logNum));
        req.setAttribute("reportType", "sasLog");
        req.setAttribute("estimateId", estimateIdStr);
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        return mapping.findForward("reportLog");
    }

    /**
     * Shows the SAS code generated for an estimate, read from the same two result directories as
     * the log; it uses the same null-user fetch and missing-estimate error as viewLog.
     */
    public ActionForward viewCode(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewCode");

        String estimateIdStr = req.getParameter("estimateId");
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(Integer.valueOf(estimateIdStr), null, businessUnit);

        if (estimate == null) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateWasDeleted.txt"));
        }

        req.setAttribute("sasCode", new Estimator().getSasCode(Integer.valueOf(estimateIdStr), _rulesService.getResultDirectory("estimate_results_dir_webapp"),
                _rulesService.getResultDirectory("estimate_results_dir_sasiom"), _rulesService));
        req.setAttribute("reportType", "sasCode");
        req.setAttribute("estimateId", estimateIdStr);
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        return mapping.findForward("reportCode");
    }

    /**
     * Creates an estimate from the list-rules form. Every early exit except a successful submit
     * redirects to the list-rules page in the Estimations workflow, so messages appear beside the
     * rule selection. On a slow execution plan the parameters are left in the session and the user
     * is prompted.
     */
    @CSRFProtect
    public ActionForward createEstimate(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (isDebug) {
            log.info("Entering createEstimate: " + StringUtils.toString(req.getParameterMap()));
        }

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.createEstimate");
        
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        // Default target for errors and prompts; the success paths replace it with a redirect to
        // the estimate list.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
        redirect.addParameter("workflow", "Estimations");
        redirect.addParameter("showAll", req.getParameter("showAll"));
        Locale locale = req.getLocale();
        String noRecontactStr = "";

        try {
            HttpSession session = req.getSession();
            // Only the presence of confirmedSlowPath counts, so any value, even false, takes the
            // confirmation path.
            Boolean confirmedSlowPath = req.getParameter("confirmedSlowPath") != null;

            Long businessUnitId = _authManager.getWorkingBusinessUnitItem().getBuId();

            // Second request of the slow path: rebuilds the estimation from the parameters the
            // previous request stored in the session and submits it without another plan check.
            // The confirmation parameters are the estimate name and the rule count joined by a
            // pipe.
            if (confirmedSlowPath) {
                EstimationParameters estimationParameters = (EstimationParameters) session.getAttribute("estimationParameters");
                Estimator estimate = _rulesService.createEstimation(businessUnitId, estimationParameters);

                _rulesService.submitEstimationInBackground(estimate);

                redirect = new ActionRedirect(mapping.findForward("listEstimates"));
                redirect.addParameter("showAll", req.getParameter("showAll"));
                redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.estimateCreated.fmt.txt");
                redirect.addParameter("confirmationMsgParams", estimate.getName() + "|" + estimationParameters.getRuleIds().size());

                return redirect;
            }

            String ruleIdStr        = req.getParameter("idList");
            String lockVersionStr   = req.getParameter("lockVersionList");

            String estimationStartDateStr = req.getParameter("estimationStartDate");
            String estimationEndDateStr   = req.getParameter("estimationEndDate");

            // Boolean.valueOf accepts true in any letter case for excludeTestingRules and debug,
            // while the flags below compare with lowercase true exactly.
            Boolean excludeTestingRules = Boolean.valueOf(req.getParameter("excludeTestingRules"));
            String estimateName = req.getParameter("estimateName");
            try {
            	// The name arrives URL-encoded and is decoded as UTF-8; a missing name becomes an
            	// empty string.
            	estimateName = (estimateName != null) ? URLDecoder.decode(estimateName, StandardCharsets.UTF_8.name()) : "";
            } catch (UnsupportedEncodingException ex) {
                String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
                log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
                throw new ApplicationException(msg, ex);
            }            
            boolean reportRedistributableAlerts = "true".equals(req.getParameter("reportRedistributableAlerts"));
            boolean dampenFirings = "true".equals(req.getParameter("dampenFirings"));
            boolean reportTotalCounts = "true".equals(req.getParameter("reportTotalCounts"));
            boolean pipeResultsToSummary = "true".equals(req.getParameter("pipeResultsToSummary"));
            boolean cacheUserVars = "true".equals(req.getParameter("cacheUserVars"));
            boolean sortInSas = "true".equals(req.getParameter("sortInSas"));
            // An empty sample percent or thread count means 0. A non-numeric value throws
            // NumberFormatException, which the handler below reports as an invalid no-recontact
            // days value.
            int samplePercent = StringUtil.isEmptyIgnoreSpace(req.getParameter("samplePercent")) ? 0 : Integer.parseInt(req.getParameter("samplePercent"));
            String sampleKey = req.getParameter("sampleKey");
            int nThreads = StringUtil.isEmptyIgnoreSpace(req.getParameter("sampleThreads")) ? 0 : Integer.parseInt(req.getParameter("sampleThreads"));
            String filterAccount = req.getParameter("filterAccount");
            noRecontactStr = req.getParameter("noRecontactDays");

            // A blank value means no recontact delay, so it parses as 0 below.
            if (StringUtil.isEmptyIgnoreSpace(noRecontactStr)) {
                noRecontactStr = "0";
            }

            boolean reportPerRule      = "true".equals(req.getParameter("reportPerRule"));
            boolean reportPerFraudType = "true".equals(req.getParameter("reportPerFraudType"));

            Boolean verbose = Boolean.valueOf(req.getParameter("debug"));

            // Holds the codes of every alert type whose reportPer<LongName> checkbox is set.
            String requestedKeyTypes  = getRequestedKeyTypes (req);
            if (isDebug) {
                log.info("requestedKeyTypes=" + requestedKeyTypes);
            }

            // idList alternates rule ids with another value, and only the even positions are read:
            // for 10,3,12,5 the rule ids are 10 and 12. A non-numeric id throws
            // NumberFormatException into the no-recontact handler.
            List ruleIds        = new ArrayList();

            if (!StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
                String[]ids         = ruleIdStr.split(",");

                for (int ii = 0; ii < ids.length; ii++) {
                    if (ii % 2 != 1) {
                        ruleIds.add(Integer.valueOf(ids[ii]));
                    }

                }
            }

            Date startGMTDate = null;
            Date endGMTDate = null;

            // The date text must include a zone, for example 01/31/2024 13:00:00 GMT; the zone in
            // the text decides the instant, and a parse failure sends an error back to the rule
            // list.
            if (!StringUtil.isEmpty(estimationStartDateStr)) {
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");

                try {
                    startGMTDate = df.parse(estimationStartDateStr);
                }
                catch (ParseException e) {
                    redirect.addParameter("errorMessage", resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateStartDateParsingError.txt", req.getLocale()));
                    return redirect;
                }
            }

            if (!StringUtil.isEmpty(estimationEndDateStr)) {
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");

                try {
                    endGMTDate = df.parse(estimationEndDateStr);
                }
                catch (ParseException e) {
                    redirect.addParameter("errorMessage", resourceBundleUtil.getString("rules.ruleEstimatesAction.estimateEndDateParsingError.txt", req.getLocale()));
                    return redirect;
                }
            }

            // A negative day count is turned into the same NumberFormatException as unparsable
            // text so both reach one handler and one message.
            int noRecontactDays = Integer.parseInt(noRecontactStr);

            if (noRecontactDays < 0) {
                throw new NumberFormatException();
            }

            // Checked after the dates and day count, so those errors are reported first.
            if (ruleIds.isEmpty()) {
                redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.noRulesSelected.txt");
                redirect.addParameter("errorMessage", resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.selectRules.txt", req.getLocale()));
                return redirect;
            }

            // The display name combines the typed name, the debug flag, the current user and the
            // current time formatted with the configured pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat(_rulesService.getProperty("webapp.date.time.format"));
            String name = new EstimationName(estimateName, verbose, _authManager.getUsername(), new Date(), locale, dateFormat).getValue();

            EstimationParameters estimationParameters = new EstimationParameters();

            estimationParameters.setStartGmtDate(startGMTDate);
            estimationParameters.setEndGmtDate(endGMTDate);
            estimationParameters.setName(name);
            estimationParameters.setFilterAccount(filterAccount);
            estimationParameters.setDebug(verbose);
            estimationParameters.setNoRecontactDays(noRecontactDays);
            estimationParameters.setRequestedAlertTypes(requestedKeyTypes);
            estimationParameters.setParallelizeBy(sampleKey);
            estimationParameters.setThreadCount(nThreads);
            estimationParameters.setSamplePercent(samplePercent);
            estimationParameters.setCacheUserVars(cacheUserVars);
            estimationParameters.setDampenFirings(dampenFirings);
            estimationParameters.setExcludeTestingRules(excludeTestingRules);
            estimationParameters.setReportPerFraudType(reportPerFraudType);
            estimationParameters.setReportPerRule(reportPerRule);
            estimationParameters.setReportRedistributableAlerts(reportRedistributableAlerts);
            estimationParameters.setReportTotalCounts(reportTotalCounts);
            estimationParameters.setSortInSas(sortInSas);
            estimationParameters.setRuleIds(ruleIds);
            estimationParameters.setVersion(null);

            // A name containing NO_UV_OPT in any case forces user variables to be recalculated;
            // the slow-path message below looks for the same marker in the typed name.
            if (name.toUpperCase().contains("NO_UV_OPT")) {
                estimationParameters.setForceUserVariableRecalculation(true);
            }

            // createEstimation may throw the dependency exceptions handled below; otherwise its
            // execution plan decides whether to run at once.
            Estimator estimate = _rulesService.createEstimation(businessUnitId, estimationParameters);
            Estimator.EstimationExecutionPlan executionPlan = estimate.executionPlan;

            // The run is submitted at once when historical transactions can be used, or when some
            // dependencies are unsatisfied. Otherwise a reason is built and the user is asked
            // first.
            if (executionPlan.canUseHistoricalTransactions || !executionPlan.unsatisfiedDependenciesBaseRuleIds.isEmpty()) {
                _rulesService.submitEstimationInBackground(estimate);

                redirect = new ActionRedirect(mapping.findForward("listEstimates"));
                redirect.addParameter("showAll", req.getParameter("showAll"));
                redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.estimateCreated.fmt.txt");
                redirect.addParameter("confirmationMsgParams", estimate.getName() + "|" + estimationParameters.getRuleIds().size());

                return redirect;
            }
            else {
                // The first matching condition supplies the reason, tested in this order: no
                // transactions, NO_UV_OPT in the name, variables set by authorization rules,
                // variables missing from the sample, variables set by testing rules, then rules
                // satisfied by a rule in testing. If none matches, the text stays unknown.
                String cause = "unknown";

                if (executionPlan.transactionCount == 0) {
                    cause = resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPath.transactionsNotFound.txt", locale);
                }
                else if (estimateName.toUpperCase().contains("NO_UV_OPT")) {
                    cause = resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPath.nameContainsNOUVOPT.txt", locale);
                }
                else if (!executionPlan.variablesSetbyAuthRules.isEmpty()) {
                    cause = resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase1.variablesSetByAuthRule.fmt.txt",
                            new String[] {executionPlan.getVariableString (executionPlan.variablesSetbyAuthRules)}, locale);
                }
                else if (!executionPlan.variablesNotAvailableInSample.isEmpty()) {
                    cause = resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase2.variablesNotAvailableInSample.fmt.txt",
                            new String[] {executionPlan.getVariableString (executionPlan.variablesNotAvailableInSample)}, locale);
                }
                else if (!executionPlan.variablesSetbyTestingRules.isEmpty()) {
                    cause = resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase4.variablesSetByTestingRule.fmt.txt",
                            new String[] {executionPlan.getVariableString (executionPlan.variablesSetbyTestingRules)}, locale);
                }
                else if (!executionPlan.satisfiedByRuleInTesting.isEmpty()) {
                    cause = resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase5.hasRuleFiredCalledToTestRules.fmt.txt",
                                            new String[] {executionPlan.getRuleIdString (executionPlan.satisfiedByRuleInTesting)}, locale);
                }

                // When the plan suggests a start date, a hint with that date, long format in GMT,
                // is appended to the reason.
                if (executionPlan.startDate != null) {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    cause += resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPath.dateSuggestion.fmt.txt",
                            new String[] {df.format(executionPlan.startDate)}, locale);
                }

                // Specially processing when no transactions
                if (executionPlan.transactionCount == 0) {
                    // With no transactions the reason is an error; otherwise it is a prompt, and
                    // confirming it sends the request back with confirmedSlowPath.
                    redirect.addParameter("errorMessage", cause);
                }
                else {
                    redirect.addParameter("promptForPath", cause);
                }

                // Saved for the confirming request, which reads this attribute; it is set on the
                // no-transaction path as well.
                session.setAttribute("estimationParameters", estimationParameters);

                return redirect;
            }
        }
        catch(UnsatisfiedDependencyException ude) {
            // One localized line per rule with unmet prerequisites, listing its base id and the
            // missing prior rules, joined with spaces and made safe for a JavaScript string.
            StringBuilder message = new StringBuilder();
            List disatisfiedRules = ude.getRules();
            for (RuleItem rule : (List<RuleItem>) disatisfiedRules) {
                List missingPriors = ude.getMissingPriors(rule);
                message.append(resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.rulePrerequiste.fmt.txt",
                        new String[] {rule.getBaseRuleId().toString(), missingPriors.toString()}, locale)).append(" ");
            }

            redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.rulesPrerequitesNotAvailable.txt");
            redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message.toString()));

            return redirect;
        }
        catch(NumberFormatException nfx) {
            redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.invalidNorecontactDays.fmt.txt");
            redirect.addParameter("confirmationMsgParams", noRecontactStr);
            redirect.addParameter("errorMessage", resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.setNorecontactDays.txt", locale));
            return redirect;
        }
        catch(CircularDependencyException cde) {
            StringBuilder message = new StringBuilder();
            List disatisfiedRules = cde.getRules();
            for (RuleItem rule : (List<RuleItem>) disatisfiedRules) {
                // Uses the same per-rule message as unmet prerequisites, but here the list holds
                // circular dependencies; a rule without one gets an empty list text.
                List missingPriors = cde.getCircularDependencies(rule);
                message.append(resourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.rulePrerequiste.fmt.txt",
                        new String[] {rule.getBaseRuleId().toString(), missingPriors == null ? "" : missingPriors.toString()}, req.getLocale())).append(" ");
            }

            redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.circularDependency.txt");
            redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message.toString()));

            return redirect;
        }
        catch(ServiceException e) {
            // Any other service failure is shown as its message localized to the request's locale.
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            return redirect;
        }
    }


    /**
     * Deletes the estimates listed in idList for the working business unit. Each one is first
     * cancelled in case it is still running, then deleted, and the confirmation lists them as #id
     * with the job id in brackets when there is one.
     */
    @CSRFProtect
    public ActionForward deleteEstimates(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.deleteEstimates");

        String estimateIdStr = req.getParameter("idList");
        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
        }

        List estimateIds = tokenize (estimateIdStr);

        List <RuleEstimate> estimates = null;

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        estimates = _rulesService.getEstimates(estimateIds, businessUnit);

        // If fewer estimates come back than ids were sent, nothing is deleted and an error is
        // raised instead.
        if (estimates.size() != estimateIds.size()) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimatesWereDeleted.txt"));
        }

        String sep = "";
        StringBuilder sb = new StringBuilder();

        for (RuleEstimate estimate : estimates) {
            try {
                // A failed cancel only logs a warning; the estimate is still deleted.
                _rulesService.cancelEstimate(estimate);
            }
            catch(Exception e) {
                log.warn("Unable to cancel estimate " + estimate.getId() + " prior to deleting it. " + e.getMessage());
            }

            _rulesService.deleteEstimate(estimate, false);
            // Builds text such as #12 (4711), #13 for the confirmation message.
            sb.append(sep).append("#").append(estimate.getId());

            if (estimate.getJobId() != null) {
                sb.append(" (").append(estimate.getJobId()).append(")");
            }
            sep = ", ";
        }

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
        redirect.addParameter("showAll", req.getParameter("showAll"));
        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.deleteEstimates.fmt.txt");
        redirect.addParameter("confirmationMsgParams", sb.toString());

        return redirect;
    }

    /**
     * Cancels the listed estimates and reports which were running and which were not. Ids with no
     * matching estimate in the working business unit are left out of both lists without an error.
     */
    @CSRFProtect
    public ActionForward cancelEstimates(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.cancelEstimates");

        String estimateIdStr = req.getParameter("idList");
        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
        }

        List estimateIds = tokenize (estimateIdStr);

        List <RuleEstimate> estimates = null;

        StringBuilder wereRunning = new StringBuilder();
        StringBuilder notRunning = new StringBuilder();

        String runSep = "";
        String notSep = "";

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        estimates = _rulesService.getEstimates(estimateIds, businessUnit);

        for (RuleEstimate estimate : estimates) {
            // cancelEstimate returns true for an estimate it cancelled; the others count as not
            // running and appear in an error message alongside the confirmation.
            if (_rulesService.cancelEstimate(estimate)) {
                wereRunning.append(runSep).append("#").append(estimate.getId());

                if (estimate.getJobId() != null) {
                    wereRunning.append(" (").append(estimate.getJobId()).append(")");
                }

                runSep = ", ";
            }
            else {
                notRunning.append(notSep).append("#").append(estimate.getId());
                notSep = ", ";
            }
        }

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
        redirect.addParameter("showAll", req.getParameter("showAll"));

        // The confirmation parameter is given the StringBuilder itself rather than its text.
        if (wereRunning.length() > 0) {
            redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.cancelEstimates.fmt.txt");
            redirect.addParameter("confirmationMsgParams", wereRunning);
        }
        else {
            redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.noCanceledEstimates.txt");
        }

        if (notRunning.length() > 0) {
            redirect.addParameter("errorMessage", resourceBundleUtil.getString("rules.ruleEstimatesAction.notRunningEstimates.fmt.txt", new String[] {notRunning.toString()}, req.getLocale()));
        }

        return redirect;
    }

    /**
     * Splits a comma-separated id list into Integers. StringTokenizer skips empty tokens, so 3,,5
     * gives 3 and 5; spaces are not trimmed, so 3, 5 throws NumberFormatException at
     * Integer.valueOf.
     */
    private List<Integer> tokenize (String estimateIdStr) {
        List estimateIds = new ArrayList<Integer>();
        StringTokenizer idTok = new StringTokenizer(estimateIdStr, ",");

        while (idTok.hasMoreTokens()) {
            Integer estimateId = Integer.valueOf(idTok.nextToken());

            estimateIds.add(estimateId);
        }
        return estimateIds;
    }

    /**
     * Concatenates, without separators, the codes of alert types whose reportPer<LongName>
     * parameter is true in any letter case: with types coded A and B both checked the result is
     * AB. The order follows the repository's map, and no checked types give an empty string.
     */
    public String getRequestedKeyTypes(HttpServletRequest request) throws ServiceException {
        StringBuilder sb = new StringBuilder();

        for (AlertType alertType : _ruleReposService.getAllAlertTypeInfo(null).values()) {
            if (Boolean.valueOf(request.getParameter("reportPer" + alertType.getLongName()))) {
                sb.append(alertType.getCode());
            }
        }

        return sb.toString();
    }

    /**
     * Takes the split field name from the estimate's Sample option and hands it to
     * RuleControllerHelper to build the localized label.
     */
    public String getEstimationRandomDigitLabel(RulesService ruleService, RuleEstimate estimate ,ResourceBundleUtil resourceBundleUtil, Locale locale) throws ServiceException {

		String estimationSample = estimate.getOption("Sample");
        String randomDigitName = getRandomDigitNameFromSample(estimationSample);

        // Fall back to the default split field when the sample names none
        if (StringUtils.isEmpty(randomDigitName)){
        	randomDigitName = ruleService.getProperty("estimation_default_transaction_split_field_name");
        }

        RuleControllerHelper helper = new RuleControllerHelper();

        return helper.getRandomDigitLabel(ruleService,resourceBundleUtil,locale,randomDigitName);
    }

    /**
     * Returns the text between the first % and the first # of the sample criteria, so ab%XYZ#1
     * gives XYZ; null or empty criteria give null. If # is missing or comes before %, substring
     * throws StringIndexOutOfBoundsException.
     */
    String getRandomDigitNameFromSample(String estimationSampleCriteria){
        return !StringUtils.isEmpty(estimationSampleCriteria) ?
                estimationSampleCriteria.substring(estimationSampleCriteria.indexOf('%')+1, estimationSampleCriteria.indexOf('#')) : null;
    }
}
