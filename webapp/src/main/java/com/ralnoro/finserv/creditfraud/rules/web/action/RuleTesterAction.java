/*
 * Struts action behind the rule tester page: it checks the UPDTRULE privilege and, based on the
 * request's action parameter, either runs a rule test, pages through stored test results, or
 * cancels, polls or resets the test process. Each path reads request parameters and calls the
 * rules, repository, multi-org and configuration services that the constructor fetches from the
 * app registry. It passes its results to the view as request attributes and returns a named
 * forward. The results view also reads a summary table, and for queue or alert rules an alert
 * table, and turns their counts into display strings and false-positive ratios. Later paging
 * requests send those strings back as parameters, so the summary is read only while they are
 * blank.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestBuilder;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.util.ParameterMapWrapper;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.util.HtmlUtils;

/**
 * Fields are written only in the constructor and initializers, so per-request data lives in locals
 * and request attributes.
 */
public class RuleTesterAction extends Action {
	protected final Log log = LogFactory.getLog(getClass().getName());

    private MultiOrgService _multiOrgService;
    private RulesService _rulesService;
    private RuleRepositoryService _ruleReposService;
    private ConfigurationService _configurationService;
    /**
     * Shared zero that runSasCode sets as the input and results counts when no test is run.
     */
    private Integer ZERO = new Integer(0);
    private AuthorizationManager _authorizationManager;
    private SimpleDateFormat dateTimeFormat = null;
    /**
     * Formats numbers with no fraction digits, rounding half-even, so 12.0 becomes "12"; it is
     * used for counts taken from result rows and by getSafeInteger for non-string values.
     */
    private static final DecimalFormat wholeNumber = new DecimalFormat("0");
    /**
     * Supplies the localized texts that stand for the earliest and latest date choices in
     * runSasCode.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    

    /**
     * Looks up each service once, by bean name, from the application registry.
     */
    public RuleTesterAction() {
    	_multiOrgService = (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    	_rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
    	_ruleReposService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
        _configurationService = (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean("configurationService");
    }

    /**
     * Dispatches on the action parameter; any other value, including a missing one, runs a rule
     * test through runSasCode. The UPDTRULE check runs before dispatch, and each handler repeats
     * it.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws ApplicationException {
        if ( log.isDebugEnabled() ) {
            log.info("Entering execute: parms=" + StringUtils.toString((Map) request.getParameterMap()));
        }
        _rulesService.checkForPrivilege( "UPDTRULE", "RuleTesterAction.execute" );

        String action = request.getParameter("action");
        if ("showResults".equals(action)) {
            return viewTable(mapping, form, request, response);
        } else if ("cancelProcess".equals(action)) {
            return cancelProcess(mapping, form, request, response);
        } else if ("requestStatus".equals(action)) {
            return requestStatus(mapping, form, request, response);
        } else if ("resetConnection".equals(action)) {
            return resetConnection(mapping, form, request, response);
        } else {
            return runSasCode(mapping, form, request, response);
        }
    }
    /**
     * Shows one page of a stored test results table. It builds the result server description from
     * request parameters and loads the page. It then works out the transaction and entity counts
     * shown above the page. For detail tables it also splits the columns into those the rule used
     * and the rest.
     */
    public ActionForward viewTable(ActionMapping mapping, ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) throws ApplicationException {

        // This action only requires UPDTRULE permission.
        _rulesService.checkForPrivilege( "UPDTRULE", "RuleTesterAction.viewTable" );

        if ( log.isDebugEnabled() ) {
            log.info("Enter viewTable:\n" + StringUtils.toString(request.getParameterMap(), "\n"));
        }
        // With "back", no table is read; the view gets a results count of 0 and whatever
        // WebUtil.setParametersAsAttributes sets.
        if ( "back".equals(request.getParameter("tableType")) ) {
            WebUtil.setParametersAsAttributes(request, new String[0]);
            request.setAttribute("resultsCount", "0");
            return mapping.findForward("viewTable");
        }
        // The session user is passed to loadParams and names the summary and alert servers built
        // below.
        String username = (String) request.getSession().getAttribute("username");
        // rows is read here only for the debug log further down.
        List rows = (List) request.getAttribute("rows");
        String whereClause = request.getParameter("whereClause");
        request.setAttribute("whereClause", whereClause); // tell the next view instance what the previous where clause was
                        // for initial population, treat null like blank
        whereClause = whereClause == null ? "" : whereClause;
        Map requestMap = request.getParameterMap();
        // Unless a sort is requested, sort by scoring order
        if ( requestMap != null && !requestMap.containsKey("byVars") ) {
            // The request's parameter map cannot be changed under the servlet API, so a copy gets
            // the default sort, which orders rows by processing time ascending.
            Map map = new HashMap(requestMap);
            map.put("byVars", new String[] {"RQO_PROC_UTC_DATETIME ASC"});
            requestMap = map;
        }
        ParameterMapWrapper parameterMap = new ParameterMapWrapper(requestMap);
        // loadParams builds the result server description from the user and parameters.
        // loadPageFromTable returns the page as a map of attribute names to values, and the loop
        // copies each entry onto the request.
        RuleTestRaptorImpl sasServerDetail = _rulesService.loadParams(username, parameterMap);
        Map updateAttributes = _rulesService.loadPageFromTable(sasServerDetail, parameterMap, whereClause, null, request.getParameter("totalRows"));
        for ( Map.Entry<String,Object> entry : (Set<Map.Entry<String,Object>>) updateAttributes.entrySet() ) {
            request.setAttribute(entry.getKey(), entry.getValue());
        }
        request.setAttribute("baseRuleId", sasServerDetail.getBaseRuleId());
        request.setAttribute("version", sasServerDetail.getVersion());
        // The table type stored with the result server decides, near the end, whether column
        // splitting runs.
        String tableType = sasServerDetail.getTableType();
        if ( log.isDebugEnabled() ) {
            log.info(tableType + " tableRows: " + StringUtils.toString(rows, "\n"));
        }
            
        // Counts worked out on an earlier view come back as request parameters; they are kept
        // unless the summary block below recomputes them.
        String totalTransactionCount = request.getParameter("totalTransactionCount");
        String confirmFraudTransactionCount = request.getParameter("confirmFraudTransactionCount");
        String falseArdFiredTransactionCount = request.getParameter("falseArdFiredTransactionCount");
        String falseQueFiredTransactionCount = request.getParameter("falseQueFiredTransactionCount");
        String ardFiredTransactionCount = request.getParameter("ardFiredTransactionCount");
        String queFiredTransactionCount = request.getParameter("queFiredTransactionCount");
        String ardFiredFraudTransactionCount = request.getParameter("ardFiredFraudTransactionCount");
        String queFiredFraudTransactionCount = request.getParameter("queFiredFraudTransactionCount");
        String referredTransactionCount = request.getParameter("referredTransactionCount");

        String ardFalsePositiveTransactionRatio = request.getParameter("ardFalsePositiveTransactionRatio");
        String queFalsePositiveTransactionRatio = request.getParameter("queFalsePositiveTransactionRatio");

        String totalEntityCount = request.getParameter("totalEntityCount");
        String confirmFraudEntityCount = request.getParameter("confirmFraudEntityCount");
        String falseFiredEntityCount = request.getParameter("falseFiredEntityCount");
        String firedEntityCount = request.getParameter("firedEntityCount");
        String firedFraudEntityCount = request.getParameter("firedFraudEntityCount");
        String falsePositiveEntityRatio = request.getParameter("falsePositiveEntityRatio");
        String usedVariables = request.getParameter("usedVariablesForDisplay");
        // Stays blank unless the alert branch sets it; it selects the detail column set in
        // getColumnNamesForDetailRows.
        String resultsFireTypeName = "";

        String resultsRuleType = request.getParameter("resultsRuleType");
        resultsRuleType = resultsRuleType == null ? "" : resultsRuleType;

        String alertCount = request.getParameter("alertCount");
        String alertTypeCode = request.getParameter("alertType");
        // All alert types keyed by code. The highlight type's message key labels the entity
        // counts, and a blank key is set when the highlight code has no entry.
        Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo(null);
        AlertType alertTypeInfo = alertTypes.get(_rulesService.getHighlightAlertTypeCode());
        if ( alertTypeInfo != null ) {
            String highlightEntityKey = alertTypeInfo.getMessageKey();
            request.setAttribute("highlightEntityKey", highlightEntityKey);
        } else {
            request.setAttribute("highlightEntityKey", "");
        }

        // Before reading the summary table, confirm it is not already populated.
        if ( !resultsRuleType.startsWith("V") && (StringUtil.isEmptyIgnoreSpace(ardFiredTransactionCount) ||
                StringUtil.isEmptyIgnoreSpace(queFiredTransactionCount)) ) {
            // The block runs when the rule type does not start with V and either fired count
            // parameter is blank. A separate server description, with table type summary, copies
            // rule id, version and label from the detail one.
            List<Map<String, Object>> summaryRows = new ArrayList<Map<String, Object>>();
            RuleTestRaptorImpl sasServerSummary = new RuleTestRaptorImpl(username);
            sasServerSummary.setBaseRuleId(sasServerDetail.getBaseRuleId());
            sasServerSummary.setVersion(sasServerDetail.getVersion());
            sasServerSummary.setTableType("summary");
            sasServerSummary.setTableLabel(sasServerDetail.getTableLabel());
            try {
                sasServerSummary.initServerForTableQuery();
                // Any failure is logged and leaves summaryRows as the empty list, so every count
                // below keeps its default.
                summaryRows = _rulesService.getTable(sasServerSummary, sasServerSummary.getResultsTableName(false), null, 1, 999999);
            } catch (Throwable th) {
                log.error("Exception attempting to read rule test summary results: " + th + " " + th.getMessage());
                th.printStackTrace();
            }
            if ( log.isDebugEnabled() ) {
                log.info("Read summaryRows:\n" + StringUtils.toString(summaryRows, "\n"));
            }
            // Defaults shown when no row supplies a value: counts of 0 and transaction ratios of
            // 0:0, while the entity ratio defaults to plain 0.
            totalTransactionCount = "0";
            confirmFraudTransactionCount = "0";

            falseArdFiredTransactionCount = "0";
            ardFalsePositiveTransactionRatio = "0:0";
            ardFiredTransactionCount = "0";
            ardFiredFraudTransactionCount = "0";

            falseQueFiredTransactionCount = "0";
            queFalsePositiveTransactionRatio = "0:0";
            queFiredTransactionCount = "0";
            queFiredFraudTransactionCount = "0";

            referredTransactionCount = null;  // stays null (field suppressed) unless an ARD row supplies it
            
            totalEntityCount = "0";
            confirmFraudEntityCount = "0";
            falseFiredEntityCount = "0";
            falsePositiveEntityRatio = "0";
            firedEntityCount = "0";
            firedFraudEntityCount = "0";
            if ( summaryRows != null ) {
                Map combinedRow = null;
                try {
                    // TRX rows give transaction counts and KEY rows give entity counts. A TRX row
                    // with a nonzero PROCESSED_COUNT sets the totals, so a later such row
                    // overwrites an earlier one. Its FIRE_TYPE_NAME of ARD or QUE selects which
                    // fired counts it fills.
                    for ( Map row : summaryRows ) {
                        if ( log.isDebugEnabled() ) {
                            log.info("Transaction summary row: " + row);
                        }
                        String source = (String) row.get("SOURCE");
                        String fireTypeName = (String) row.get("FIRE_TYPE_NAME");
                        if ( "TRX".equals(source) ) {
                            // The double overload of getNamedMetric casts the cell to Double. A
                            // missing cell throws, the catch below logs it, and the remaining rows
                            // are skipped, while values already set are kept.
                            if ( getNamedMetric(0d, row, "PROCESSED_COUNT") != 0) {
                                totalTransactionCount = getNamedMetric("", row, "PROCESSED_COUNT");
                                confirmFraudTransactionCount = getNamedMetric("", row, "FRAUD_COUNT");
                            }
                            if ( "ARD".equals(fireTypeName) ) {
                                referredTransactionCount = getNamedMetric("", row, "RAW_REFER_COUNT");
                                double firedFraud = getNamedMetric(0d, row, "FIRED_FRAUD_COUNT");
                                double rawFired = getNamedMetric(0d, row, "RAW_FIRED_COUNT");
                                // False fires are all fires minus those on fraud. With 12 fired
                                // and 5 on fraud, this sets 7, 12 and 5, and builds the ratio from
                                // the pair 7 and 5.
                                falseArdFiredTransactionCount = wholeNumber.format(rawFired - firedFraud);
                                ardFiredTransactionCount = wholeNumber.format(rawFired);
                                ardFiredFraudTransactionCount = wholeNumber.format(firedFraud);
                                ardFalsePositiveTransactionRatio = getFalsePositiveRatio(firedFraud, rawFired);
                            } else if ( "QUE".equals(fireTypeName) ) {
                                double firedFraud = getNamedMetric(0d, row, "FIRED_FRAUD_COUNT");
                                double rawFired = getNamedMetric(0d, row, "RAW_FIRED_COUNT");
                                falseQueFiredTransactionCount = wholeNumber.format(rawFired - firedFraud);
                                queFiredTransactionCount = wholeNumber.format(rawFired);
                                queFiredFraudTransactionCount = wholeNumber.format(firedFraud);
                                queFalsePositiveTransactionRatio = getFalsePositiveRatio(firedFraud, rawFired);
                            }
                        } else if ( "KEY".equals(source) ) {
                            // Entity columns carry the selected alert type's long name as a
                            // prefix, so for a long name N the total is read from
                            // N_PROCESSED_COUNT. When the alertType code has no entry, the KEY row
                            // is ignored.
                            AlertType alertType = alertTypes.get(alertTypeCode);
                            if ( alertType != null ) {
                                String alertTypeLongName = (alertType != null) ? alertType.getLongName() : "";
                                totalEntityCount = getNamedMetric("", row, alertTypeLongName + "_PROCESSED_COUNT");
                                confirmFraudEntityCount = getNamedMetric("", row, alertTypeLongName + "_FRAUD_COUNT");
                                double firedFraud = getNamedMetric(0d, row, alertTypeLongName + "_FIRED_FRAUD_COUNT");
                                double rawFired = getNamedMetric(0d, row, alertTypeLongName + "_RAW_FIRED_COUNT");
                                falseFiredEntityCount = wholeNumber.format(rawFired - firedFraud);
                                firedEntityCount = wholeNumber.format(rawFired);
                                firedFraudEntityCount = wholeNumber.format(firedFraud);
                                falsePositiveEntityRatio = getFalsePositiveRatio(firedFraud, rawFired);
                            }
                        }
                    }
                } catch (Throwable th) {
                    log.error("Unexpected exception attempting to load summary stats for transactions: " + th.getMessage());
                    th.printStackTrace();
                }
            }

            // If an alert or a queue rule, then load alert table.
            if ( resultsRuleType.startsWith("Q") || resultsRuleType.startsWith("A") ) {
                // Takes the ALERTS cell of the first alert summary row as the alert count. An
                // empty table keeps the alertCount parameter, and a read failure is only logged.
                List<Map<String, Object>> alertRows = new ArrayList<Map<String, Object>>();
                RuleTestRaptorImpl sasServerAlerts = new RuleTestRaptorImpl(username);
                sasServerAlerts.setBaseRuleId(sasServerDetail.getBaseRuleId());
                sasServerAlerts.setVersion(sasServerDetail.getVersion());
                sasServerAlerts.setTableType("alertSummary");
                sasServerAlerts.setTableLabel("Alerts");
                try {
                    sasServerAlerts.initServerForTableQuery();
                    alertRows = _rulesService.getTable(sasServerAlerts, sasServerAlerts.getResultsTableName(false), null, 1, 999999);
                    if ( alertRows.size() > 0 ) {
                        alertCount = getSafeInteger(alertRows.get(0).get("ALERTS")).toString();
                    }
                } catch (Throwable th) {
                    log.warn("Exception attempting to read rule test alert results: " + th.getMessage());
                }
                // Queue rules request detail columns for the QUE fire type, and alert rules pass
                // null.
                if ( resultsRuleType.startsWith("Q") ) { resultsFireTypeName = "QUE"; } else { resultsFireTypeName = null; }
            }
        } else {
            if ( log.isDebugEnabled() ) {
                log.info("Bypass summary table read because resultsRuleType=" + resultsRuleType + " queFiredTransactionCount=" + queFiredTransactionCount);
            }
        }
        if ( log.isDebugEnabled() ) {
            log.info("resultsFireTypeName=" + resultsFireTypeName + " resultsRuleType=" + resultsRuleType);
        }

        // Every count is set whether it was recomputed above or passed through from the
        // parameters.
        request.setAttribute("totalTransactionCount", totalTransactionCount);
        request.setAttribute("confirmFraudTransactionCount", confirmFraudTransactionCount);

        request.setAttribute("falseArdFiredTransactionCount", falseArdFiredTransactionCount);
        request.setAttribute("ardFalsePositiveTransactionRatio", ardFalsePositiveTransactionRatio);
        request.setAttribute("ardFiredTransactionCount", ardFiredTransactionCount);
        request.setAttribute("referredTransactionCount", referredTransactionCount);
        request.setAttribute("ardFiredFraudTransactionCount", ardFiredFraudTransactionCount);

        request.setAttribute("falseQueFiredTransactionCount", falseQueFiredTransactionCount);
        request.setAttribute("queFalsePositiveTransactionRatio", queFalsePositiveTransactionRatio);
        request.setAttribute("queFiredTransactionCount", queFiredTransactionCount);
        request.setAttribute("queFiredFraudTransactionCount", queFiredFraudTransactionCount);

        request.setAttribute("totalEntityCount", totalEntityCount);
        request.setAttribute("confirmFraudEntityCount", confirmFraudEntityCount);
        request.setAttribute("falseFiredEntityCount", falseFiredEntityCount);
        request.setAttribute("falsePositiveEntityRatio", falsePositiveEntityRatio);
        request.setAttribute("firedEntityCount", firedEntityCount);
        request.setAttribute("firedFraudEntityCount", firedFraudEntityCount);

        request.setAttribute("resultsRuleType", resultsRuleType);
        request.setAttribute("alertCount", alertCount);
        request.setAttribute("alertType", alertTypeCode);
        request.setAttribute("alertTypes", alertTypes);

        // If we are looking at detail rows, we need to retrieve the used columns,
        // so we can separate them from the unused columns.
        if ( "details".equals(tableType) ) {

            // Collect the variables the rule used, from the used variables or the previous VIP columns.
            Set<String> knownVips = new LinkedHashSet<String>();
            // usedVariables wins when it is non-blank and has no "?": asterisks and whitespace are
            // removed and it is split on commas, so "A*, B" gives A and B. Otherwise the
            // space-separated vipColumns parameter is used. The LinkedHashSet drops duplicates and
            // keeps first-seen order.
            String vipColumns = request.getParameter("vipColumns");
            if ( usedVariables != null && !StringUtil.isEmptyIgnoreSpace(usedVariables) && !usedVariables.contains("?") ) {
                knownVips.addAll(Arrays.asList(usedVariables.replaceAll("\\*", "").replaceAll("\\s", "").split(",")));
            } else if ( !StringUtil.isEmptyIgnoreSpace(vipColumns) ) {
                knownVips.addAll(Arrays.asList(vipColumns.split(" ")));
            }

            if ( log.isDebugEnabled() ) {
                log.info("usedVariables=" + usedVariables + " vipColumns=" + vipColumns);
            }

            // The service returns the vipColumns and uselessColumns sets, which are joined with
            // single spaces, the same form the vipColumns parameter is split on above.
            Map<String, Set<String>> columnNamesForDetailRows = _rulesService.getColumnNamesForDetailRows(resultsRuleType, resultsFireTypeName, alertTypeCode, knownVips, tableType);

            request.setAttribute("vipColumns", StringUtils.join(columnNamesForDetailRows.get("vipColumns"), " "));
            request.setAttribute("uselessColumns", StringUtils.join(columnNamesForDetailRows.get("uselessColumns"), " "));
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Exiting viewTable: " + sasServerDetail.getResultsCount() + "," + sasServerDetail.getObsCount() + "," + sasServerDetail.getBaseRuleId() + "," +
                      sasServerDetail.getVersion() + "," + sasServerDetail.getTableLabel() + "," + resultsRuleType + "," + totalTransactionCount + "," +
                      confirmFraudTransactionCount + "," + falseArdFiredTransactionCount + "," + ardFiredTransactionCount + "," + referredTransactionCount + "," + alertCount + "," +
                      ardFiredFraudTransactionCount);
        }
        if ( log.isDebugEnabled() ) {
            Enumeration e = request.getAttributeNames();
            while ( e.hasMoreElements() ) {
                String name = (String) e.nextElement();
                log.info("Attribute: " + name + "=" + request.getAttribute(name));
            }
        }
        return mapping.findForward("viewTable");
    }

    /**
     * Checks the submitted rule code and date range. If both pass and obsCount is not -1, it runs
     * the rule test and forwards to success; otherwise it forwards to showLog with the checker's
     * log. Parameters read through getSafeInteger become 0 when they are missing or not whole
     * numbers.
     */
    @CSRFProtect
    public ActionForward runSasCode(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws ApplicationException {
        if ( log.isDebugEnabled() ) {
            log.info("Entering runSasCode: " + StringUtils.toString((Map) request.getParameterMap()));
        }

        _rulesService.checkForPrivilege( "UPDTRULE", "RuleTesterAction.runSasCode" );

        // The business unit comes from the user's working business unit, not from a request
        // parameter, and is passed to testRule.
        Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();

        String username = (String) request.getSession().getAttribute("username");
        Integer ruleId = getSafeInteger(request.getParameter("ruleId"));
        Integer baseRuleId = getSafeInteger(request.getParameter("baseRuleId"));
        // Parsed as an int and then widened, so the transaction id stays within the int range; a
        // missing id gives 0.
        Long transactionId = (long) getSafeInteger(request.getParameter("transactionId")).intValue();
        int ruleVersion = getSafeInteger(request.getParameter("version"));
        Integer ruleTypeId = getSafeInteger(request.getParameter("ruleTypeId"));
        String sasCode = request.getParameter("sasCode");
        Integer queueId = getSafeInteger(request.getParameter("queueId"));
        String alertType = request.getParameter("alertType");
        Integer multiOrgId = getSafeInteger(request.getParameter("multiOrgId"));
        int executionOrderType = getSafeInteger(request.getParameter("executionOrderType"));
        int executionOrderPriority = getSafeInteger(request.getParameter("executionOrderPriority"));
        String obsCount = request.getParameter("obsCount");
        String checkoutUser = request.getParameter("checkoutUser");
        String earlyDateValue = request.getParameter("earlyDate");
        String lateDateValue = request.getParameter("lateDate");
        String accountPrefix = request.getParameter("account");
        String samplePercent = request.getParameter("samplePercent");
        String sampleKey = request.getParameter("sampleKey");
        // Only "true", in any case, requests generated code only, and only "1" turns on debug.
        boolean codeGenOnly = "true".equalsIgnoreCase(request.getParameter("codeGenOnly"));
        boolean debug = "1".equals(request.getParameter("debugFlag"));

        // Ids of 0 from missing parameters are passed to these lookups unchanged.
        TransactionDefinition transaction = _ruleReposService.getTransactionDefinition(transactionId);
        MultiOrgNode multiOrgNode = _multiOrgService.getMultiOrgNode(multiOrgId);
        RuleType ruleType = _rulesService.getRuleTypeById(ruleTypeId);

        // The rule item is built from the form fields, so the syntax check sees the submitted code
        // and settings.
        RuleItemImpl ruleItem = new RuleItemImpl();
        ruleItem.setId(ruleId);
        ruleItem.setBaseRuleId(baseRuleId);
        ruleItem.setVersion(ruleVersion);
        ruleItem.setRuleType(ruleType);
        ruleItem.setTransactionType(transaction);
        ruleItem.setCode(sasCode);
        ruleItem.setQueueId(queueId);
        ruleItem.setAlertTypeCode(alertType);
        ruleItem.setMultiOrgNode(multiOrgNode);
        ruleItem.setExecutionOrderType(Integer.valueOf(executionOrderType));
        ruleItem.setExecutionOrderPriority(executionOrderPriority);

        // A rule_code_80_columns_ind property of "1" turns on the checker's 80-column option. The
        // checkout user falls back to the session user when blank.
        RuleSyntaxChecker checker = new RuleSyntaxChecker(ruleItem, "1".equals(_rulesService.getProperty("rule_code_80_columns_ind")));
        checker.setCheckoutUser(StringUtil.isEmptyIgnoreSpace(checkoutUser) ? username : checkoutUser);
        checker.check();

        Date startDate = null;
        Date endDate = null;
        String dateMessage = "";
        int dateErrorCount = 0;
        try {
            String source = "user entry";
            // The pattern is the system webapp.date.format plus time and zone, parsed in the
            // request locale, so entered dates must carry the time and zone as well.
            String webAppDateTimeFormat = _configurationService.getSystemPropertyValue("webapp.date.format") + " HH:mm:ss z";
            Locale locale = request.getLocale();
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(webAppDateTimeFormat, locale);
            // The localized earliest text, instead of a date, takes the earliest transaction date
            // from the session, then from the servlet context, then the epoch; source only labels
            // the debug log.
            if ( earlyDateValue.equalsIgnoreCase(resourceBundleUtil.getString("rules.rule.sasTabControl.earliest.txt", request.getLocales()) )) {
                HttpSession session =request.getSession();
                source = "session";
                startDate = (Date) session.getAttribute("transactionEarliestDate");
                if ( startDate == null ) {
                	source = "application";
                	startDate = (Date) session.getServletContext().getAttribute("transactionEarliestDate");
                }
                if ( startDate == null ) {
                	source = "epoch";
                    startDate = new Date(0L);
                }
            } else {
                startDate = dateTimeFormat.parse(earlyDateValue);
            }
            if ( log.isDebugEnabled() ) { log.info("Earliest date for rule test from " + source + dateTimeFormat.format(startDate)); }
            source = "user entry";
            // The latest text works the same way, falling back to the current time.
            if ( lateDateValue.equalsIgnoreCase(resourceBundleUtil.getString("rules.rule.sasTabControl.latest.txt", request.getLocales()))) {
                HttpSession session =request.getSession();
                source = "session";
                endDate = (Date) request.getSession().getAttribute("transactionLatestDate");
                if ( endDate == null ) {
                	source = "application";
                	endDate = (Date) session.getServletContext().getAttribute("transactionLatestDate");
                }
                if ( endDate == null ) {
                	source = "today";
                    endDate = new Date();
                }
            } else {
                endDate = dateTimeFormat.parse(lateDateValue);
            }
            if ( log.isDebugEnabled() ) { log.info("Latest date for rule test from " + source + dateTimeFormat.format(endDate)); }
            // A start at or after the end is raised as a ParseException so that it shares the
            // error path. The first failure leaves the try, so at most one date error is counted,
            // and the end date is not parsed when the start fails.
            if ( startDate != null && endDate != null && startDate.compareTo(endDate) >= 0 ) {
                throw new ParseException("ERROR: Start date is later than end date", 0);
            }
        } catch ( ParseException ex ) {
            // The message is HTML-escaped and placed before the checker log in the showLog view.
            dateMessage = "<b><font color='red'>" + HtmlUtils.htmlEscape(ex.getMessage()) + "</font></b><br>";
            dateErrorCount++;
        }
        String forwardKey = "success";
        // An obsCount of -1 takes the showLog path, like a syntax or date error, with zeroed
        // counts and no generated code.
        if ( "-1".equals(obsCount) ||
             checker.isError() || dateErrorCount > 0 ) {
            request.setAttribute("sasLog", dateMessage + checker.getDecoratedLog());
            // Errors shown are the checker's plus any date error; for example, 2 syntax errors and
            // a bad date show 3.
            request.setAttribute("errorCount", new Integer(checker.getErrorCount().intValue() + dateErrorCount));
            request.setAttribute("warningCount", checker.getWarningCount());
            request.setAttribute("generatedCode", "*** Generated code is available only after Run or Debug ***");
            request.setAttribute("codeGenOnly", null);
            request.setAttribute("inputRowCount", ZERO);
            request.setAttribute("resultsCount", ZERO);
            request.setAttribute("usedVariables", StringUtils.join(checker.getUsedVariables().keySet(), " "));
            request.setAttribute("changedVariables", StringUtils.join(checker.getChangedVariables().keySet(), " "));
            request.setAttribute("preRequisites", StringUtils.join(checker.getPreRequisiteLabelMap().keySet(), " "));
            request.setAttribute("errorLines", checker.getLogMessages());
            // A new rule with the base id, the CODING workflow and the variables the checker found
            // is passed to setWeakDependencyRules and shown as logRule.
            RuleItemImpl rule = new RuleItemImpl();
            rule.setBaseRuleId(baseRuleId);
            rule.setWorkflow(Workflow.CODING);
            rule.setUsedVariables(new HashSet<>( checker.getUsedVariables().values() ) );
            _ruleReposService.setWeakDependencyRules(rule);
            request.setAttribute("logRule", rule);
            forwardKey = "showLog";
        } else {
            // For a run, logRule is the stored repository rule fetched by id, given the variables
            // found in the submitted code.
            RuleItemImpl rule = _ruleReposService.getRepositoryRule(ruleId);
            rule.setUsedVariables(new HashSet<>( checker.getUsedVariables().values() ) );
            _ruleReposService.setWeakDependencyRules(rule);

            EstimationParameters parameters = new EstimationParameters();
            parameters.setRuleId(ruleId);
            parameters.setStartGmtDate(startDate);
            parameters.setEndGmtDate(endDate);
            parameters.setDebug(debug);
            parameters.setParallelizeBy(sampleKey);
            parameters.setFilterAccount(accountPrefix);
            // Parsed with Integer.parseInt, so a non-numeric obsCount or samplePercent throws
            // instead of becoming 0.
            parameters.setTransactionLimit(Integer.parseInt(obsCount));
            parameters.setGeneratedCodeOnly(codeGenOnly);
            parameters.setSamplePercent(Integer.parseInt(samplePercent));

            request.setAttribute("usedVariables", StringUtils.join(checker.getUsedVariables().keySet(), " "));
            request.setAttribute("changedVariables", StringUtils.join(checker.getChangedVariables().keySet(), " "));
            request.setAttribute("preRequisites", StringUtils.join(checker.getPreRequisiteLabelMap().keySet(), " "));
            request.setAttribute("logRule", rule);

            try {
                // testRule runs or only generates the test, and its log, counts and generated code
                // go to the success view. A ServiceException shows its localized message in red
                // with an error count of 1 and leaves the other result attributes unset.
                RuleTestBuilder ruleTester = _rulesService.testRule(businessUnitId, parameters);

                request.setAttribute("sasLog", ruleTester.getDecoratedLog());
                request.setAttribute("errorCount", ruleTester.getErrorCount());
                request.setAttribute("warningCount", ruleTester.getWarningCount());
                request.setAttribute("generatedCode", ruleTester.getNakedGeneratedCode() + ruleTester.getExecutorCode());
                request.setAttribute("codeGenOnly", codeGenOnly ? "true" : null);
                request.setAttribute("inputRowCount", ruleTester.getObsCount());
                request.setAttribute("resultsCount", ruleTester.getResultsCount());
            } catch (ServiceException se) {
                request.setAttribute("sasLog", "<font color='red'><b>" + se.getLocalizedMessage(request.getLocale()) + "</b></font>");
                request.setAttribute("errorCount", 1);
            }
        }
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        if ( log.isDebugEnabled() ) {
            log.info("Exiting showLog: " +
                     request.getAttribute("sasLog") + "\n" +
                     request.getAttribute("errorCount") + "\n" +
                     request.getAttribute("warningCount") + "\n" +
                     request.getAttribute("usedVariables") + "\n" +
                     request.getAttribute("generatedCode")
                     );
        }
        return mapping.findForward(forwardKey);
    }

    /**
     * Rebuilds the result server from the parameters, asks it to cancel its process, and passes
     * its return code, process id and status to the cancelComplete view.
     */
    @CSRFProtect
    public ActionForward cancelProcess(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) throws ApplicationException {
        _rulesService.checkForPrivilege( "UPDTRULE", "RuleTesterAction.cancelProcess" );

        String username = (String) request.getSession().getAttribute("username");
        ParameterMapWrapper parameterMap = new ParameterMapWrapper(request.getParameterMap());
        RuleTestRaptorImpl sasServer = _rulesService.loadParams(username, parameterMap);
        sasServer.cancelProcess();

        request.setAttribute("rc", sasServer.getRc());
        request.setAttribute("pid", sasServer.getPid());
        String status = sasServer.getProcessStatus();
        // Each percent sign becomes " pct.", so "50% done" shows as "50 pct. done".
        status = status.replaceAll("%", " pct.");
        request.setAttribute("processStatus", status);
        request.setAttribute("baseRuleId", sasServer.getBaseRuleId());
        request.setAttribute("version", sasServer.getVersion());
        request.setAttribute("action", "cancelProcess");
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        if ( log.isDebugEnabled() ) {
            log.debug("Exiting cancelProcess: " + request.getAttribute("rc") + ", " + request.getAttribute("pid") + ", " +
                      request.getAttribute("action") + ", " + request.getAttribute("baseRuleId"));
        }
        return mapping.findForward("cancelComplete");
    }

    /**
     * Destroys the result server built from the parameters and forwards to resetComplete; nothing
     * is read back from it.
     */
    @CSRFProtect
    public ActionForward resetConnection(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request,
                                         HttpServletResponse response) throws ApplicationException {
        _rulesService.checkForPrivilege( "UPDTRULE", "RuleTesterAction.resetConnection" );

        String username = (String) request.getSession().getAttribute("username");
        ParameterMapWrapper parameterMap = new ParameterMapWrapper(request.getParameterMap());
        RuleTestRaptorImpl sasServer = _rulesService.loadParams(username, parameterMap);
        sasServer.destroy();
        request.setAttribute("action", "resetConnection");
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        if ( log.isDebugEnabled() ) {
            log.debug("Exiting resetConnection: " + request.getAttribute("action"));
        }
        return mapping.findForward("resetComplete");
    }

    /**
     * showStatus is called before rc, pid and status are read. The status gets the same percent
     * replacement as in cancelProcess, and the view is showStatus.
     */
    public ActionForward requestStatus(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) throws ApplicationException {
        _rulesService.checkForPrivilege( "UPDTRULE", "RuleTesterAction.requestStatus" );

        String username = (String) request.getSession().getAttribute("username");
        ParameterMapWrapper parameterMap = new ParameterMapWrapper(request.getParameterMap());
        RuleTestRaptorImpl sasServer = _rulesService.loadParams(username, parameterMap);
        sasServer.showStatus();
        request.setAttribute("rc", sasServer.getRc());
        sasServer.getPid();
        request.setAttribute("pid", sasServer.getPid());
        String status = sasServer.getProcessStatus();
        status = status.replaceAll("%", " pct.");
        request.setAttribute("processStatus", status);
        request.setAttribute("baseRuleId", sasServer.getBaseRuleId());
        request.setAttribute("version", sasServer.getVersion());
        request.setAttribute("action", "requestStatus");
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        if ( log.isDebugEnabled() ) {
            log.debug("Exiting requestStatus: " + request.getAttribute("rc") + ", " + request.getAttribute("pid") + ", " +
                      request.getAttribute("processStatus") + ", " + request.getAttribute("action") + ", " +
                      request.getAttribute("baseRuleId"));
        }
        return mapping.findForward("showStatus");
    }

    /**
     * Turns a parameter or cell into an Integer and never returns null. Null gives 0, a String is
     * parsed as is, and other values are first formatted with wholeNumber. So "42" gives 42;
     * "1.5", "abc" and "3000000000" give 0; and a Double of 12.6 gives 13.
     */
    private Integer getSafeInteger(Object intObj) {
        if ( intObj == null ) {
            return new Integer(0);
        }
        String intStr;
        if ( intObj instanceof String ) {
                intStr = (String) intObj;
            } else {
                intStr = wholeNumber.format(intObj);
            }
        Integer safeInt = null;
        try {
            safeInt = new Integer(intStr);
        } catch (Throwable th) {
            safeInt = new Integer(0);
        }
        return safeInt;
    }

    /**
     * Pairs the false fires (all fires minus fraud) with the fraud fires, truncated to longs, and
     * joins the result of EstimationMetrics.getReducedRatio for that pair with a colon. For
     * example, 12 fired with 5 on fraud gives the pair 7 and 5.
     */
    private String getFalsePositiveRatio(double firedFraud, double rawFired) {
        Long[] ratio = new Long[2];
        ratio[0] = (long) (rawFired - firedFraud);
        ratio[1] = (long) firedFraud;
        String ardFalsePositiveTransactionRatio = StringUtils.join(EstimationMetrics.getReducedRatio(ratio), ":");
        return ardFalsePositiveTransactionRatio;
    }

    /**
     * The first argument only selects this overload over the String one. The cell must hold a
     * Double, and a missing cell or another type throws.
     */
    private double getNamedMetric(double returnType, Map row, String metricName) {
        double metricValue = ((Double) row.get(metricName)).doubleValue();
        return metricValue;
    }
    
    /**
     * Returns the cell as a whole-number string through getSafeInteger, so a missing or
     * non-numeric cell gives "0" and 12.0 gives "12".
     */
    private String getNamedMetric(String returnType, Map row, String metricName) {
        String metricValue = getSafeInteger(row.get(metricName)).toString();
        return metricValue;
    }
}
