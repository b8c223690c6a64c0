/*
 * Struts action behind the rule tester page. It checks the UPDTRULE privilege, then uses the
 * action parameter to choose one of five jobs: run a rule test, show a page of result rows with
 * summary metrics, report the running test process, cancel it, or reset the server connection.
 * Each path publishes its results as request attributes and returns a named forward for the view.
 * Services and the two date formatters are set up once in the constructor and shared by all
 * requests, which is why parseDateTime is synchronized. Summary metrics go from result-table rows
 * through getNamedMetric and getFalsePositiveRatio into display strings.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestBuilder;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
* Capability to test a Rule by running its generated code against sample
* input, and to view the results, status or cancel the test process
*/
public class RuleTesterAction extends Action {
    /**
     * Logger named after the runtime class, so a subclass logs under its own name.
     */
    protected final Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * The service fields below are fetched by bean name in the constructor and are not reassigned
     * afterwards.
     */
    private MultiOrgService _multiOrgService;

    private RulesService _rulesService;

    private RuleRepositoryService _ruleReposService;

    private ConfigurationService _configurationService;

    /**
     * Shared boxed zero, published as inputRowCount and resultsCount when no test is run.
     */
    private Integer ZERO = new Integer(0);

    private AuthorizationManager _authorizationManager;

    /**
     * Built from the webapp.date.time.format property and used by parseDateTime to parse full
     * date-times. SimpleDateFormat keeps internal parsing state, and every use of it goes through
     * the synchronized parseDateTime.
     */
    private SimpleDateFormat dateTimeFormat = null;

    /**
     * Date-only pattern from webapp.date.format. It turns a defaulted session or application Date
     * back into text, which is then completed with a time and parsed again.
     */
    private SimpleDateFormat dateFormat = null;

    // Formats counts as whole numbers
    private static final DecimalFormat wholeNumber = new DecimalFormat("0");

    /**
     * Resolves each collaborator from the application registry by bean name. Both date formatters
     * are built once from system properties, so the configured patterns are read only when the
     * action is constructed.
     */
    public RuleTesterAction() {
        _multiOrgService = (MultiOrgService) AppRegistryFactory
                .getAppRegistry().getBean("multiorgService");
        _rulesService = (RulesService) AppRegistryFactory.getAppRegistry()
                .getBean("rulesService");
        _ruleReposService = (RuleRepositoryService) AppRegistryFactory
                .getAppRegistry().getBean("ruleRepositoryService");
        _authorizationManager = (AuthorizationManager) AppRegistryFactory
                .getAppRegistry().getBean("authorizationManager");
        _configurationService = (ConfigurationService) AppRegistryFactory
                .getAppRegistry().getBean("configurationService");
        String webAppDateFormat = _configurationService
                .getSystemPropertyValue("webapp.date.format");
        String webAppDateTimeFormat = _configurationService
                .getSystemPropertyValue("webapp.date.time.format");
        dateTimeFormat = new SimpleDateFormat(webAppDateTimeFormat);
        dateFormat = new SimpleDateFormat(webAppDateFormat);
    }

    /**
	* Extracts request parameters and forks to test rule or stop process or
	* return intermediate status
	*/
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException {
        // The full parameter map is formatted only when debug logging is enabled, which avoids
        // that cost otherwise.
        if (log.isDebugEnabled()) {
            log.info("Entering execute: parms="
                    + StringUtils.toString(request.getParameterMap()));
        }
        // The privilege is checked before dispatch. Each target method repeats the check under its
        // own name, so a call that reaches a target directly is still checked.
        _rulesService.checkForPrivilege("UPDTRULE",
                "RuleTesterAction.execute");
        // Dispatch on the action parameter. A missing or unrecognised value falls through to
        // runSasCode, so a plain form submit runs the test.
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
	* Shows contents of SAS dataset
	*/
    public ActionForward viewTable(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "RuleTesterAction.viewTable");
        if (log.isDebugEnabled()) {
            log.info("Enter viewTable:\n"
                    + StringUtils.toString(request.getParameterMap(), "\n"));
        }
        // Going back: return the request parameters without reading a table
        if ("back".equals(request.getParameter("tableType"))) {
            // Re-publishes the incoming parameters as attributes so the page can redraw them.
            // resultsCount is set to 0 because no table is read on this path.
            WebUtil.setParametersAsAttributes(request, new String[0]);
            request.setAttribute("resultsCount", "0");
            return mapping.findForward("viewTable");
        }
        String whereClause = request.getParameter("whereClause");
        // The attribute keeps the raw value, which may be null. The local copy is normalised to
        // empty before it is passed to the query call.
        request.setAttribute("whereClause", whereClause);
        whereClause = whereClause == null ? "" : whereClause;
        // loadPageFromTable reads the requested page of the current result table. The returned
        // handle supplies the rule id, version, label and table type used below. The rows
        // attribute, read after the call, is used here only for debug logging.
        RuleTestRaptorImpl sasServerDetail = _rulesService.loadPageFromTable(
                request, whereClause, null, request.getParameter("totalRows"));
        request.setAttribute("baseRuleId", sasServerDetail.getBaseRuleId());
        request.setAttribute("version", sasServerDetail.getVersion());
        List rows = (List) request.getAttribute("rows");
        String tableType = sasServerDetail.getTableType();
        if (log.isDebugEnabled()) {
            log.info(tableType + " tableRows: "
                    + StringUtils.toString(rows, "\n"));
        }
        // Extract summary metrics
        String totalTransactionCount = request
                .getParameter("totalTransactionCount");
        String confirmFraudTransactionCount = request
                .getParameter("confirmFraudTransactionCount");
        String falseArdFiredTransactionCount = request
                .getParameter("falseArdFiredTransactionCount");
        String falseQueFiredTransactionCount = request
                .getParameter("falseQueFiredTransactionCount");
        String ardFiredTransactionCount = request
                .getParameter("ardFiredTransactionCount");
        String queFiredTransactionCount = request
                .getParameter("queFiredTransactionCount");
        String ardFiredFraudTransactionCount = request
                .getParameter("ardFiredFraudTransactionCount");
        String queFiredFraudTransactionCount = request
                .getParameter("queFiredFraudTransactionCount");
        String referredTransactionCount = request
                .getParameter("referredTransactionCount");
        String ardFalsePositiveTransactionRatio = request
                .getParameter("ardFalsePositiveTransactionRatio");
        String queFalsePositiveTransactionRatio = request
                .getParameter("queFalsePositiveTransactionRatio");
        String totalEntityCount = request.getParameter("totalEntityCount");
        String confirmFraudEntityCount = request
                .getParameter("confirmFraudEntityCount");
        String falseFiredEntityCount = request
                .getParameter("falseFiredEntityCount");
        String firedEntityCount = request.getParameter("firedEntityCount");
        String firedFraudEntityCount = request
                .getParameter("firedFraudEntityCount");
        String falsePositiveEntityRatio = request
                .getParameter("falsePositiveEntityRatio");
        String usedVariables = request.getParameter("usedVariablesForDisplay");
        // Stays empty unless a Q or A rule type reaches the alert block. It becomes QUE for Q and
        // null for A, and is then passed to column-name loading for detail rows.
        String resultsFireTypeName = "";
        String resultsRuleType = request.getParameter("resultsRuleType");
        // Normalised to empty so that the startsWith tests below cannot fail on a missing
        // parameter.
        resultsRuleType = resultsRuleType == null ? "" : resultsRuleType;
        // Extract alert metrics
        String alertCount = request.getParameter("alertCount");
        String alertTypeCode = request.getParameter("alertType");
        // Alert type metadata keyed by code. It supplies the highlight label and the column prefix
        // for KEY summary rows, and is published whole as alertTypes.
        Map<String, AlertType> alertTypes = this._ruleReposService
                .getAllAlertTypeInfo();
        AlertType alertTypeInfo = alertTypes.get(_rulesService
                .getHighlightAlertTypeCode());
        // With no entry for the highlight code, an empty key is published, so the attribute is set
        // in both cases.
        if (alertTypeInfo != null) {
            String highlightEntityKey = alertTypeInfo.getMessageKey();
            request.setAttribute("highlightEntityKey", highlightEntityKey);
        } else {
            request.setAttribute("highlightEntityKey", "");
        }
        // The summary table is read only for rule types not starting with V, and only when the
        // posted ARD or QUE fired count is blank. Example: type Q with queFiredTransactionCount 12
        // and ardFiredTransactionCount 3 skips the read and shows the posted values as they are.
        if (!resultsRuleType.startsWith("V")
                && (StringUtil.isEmptyIgnoreSpace(ardFiredTransactionCount) || StringUtil
                        .isEmptyIgnoreSpace(queFiredTransactionCount))) {
            List<Map<String, Object>> summaryRows = new ArrayList<Map<String, Object>>();
            // Separate handle tied to the session user and pointed at the summary table type. It
            // copies the rule id, version and label from the detail handle.
            RuleTestRaptorImpl sasServerSummary = new RuleTestRaptorImpl(
                    (String) request.getSession()
                            .getAttribute("username"));
            sasServerSummary.setBaseRuleId(sasServerDetail.getBaseRuleId());
            sasServerSummary.setVersion(sasServerDetail.getVersion());
            sasServerSummary.setTableType("summary");
            sasServerSummary.setTableLabel(sasServerDetail.getTableLabel());
            // A read failure is logged and leaves summaryRows as the empty list, so the metrics
            // below keep the zero defaults set next.
            try {
                summaryRows = sasServerSummary.getTable(
                        sasServerSummary.getResultsTableName(false), 1, 999999);
            } catch (Throwable th) {
                log.error("Exception attempting to read rule test summary results: "
                        + th
                        + " "
                        + th.getMessage());
                th.printStackTrace();
            }
            if (log.isDebugEnabled()) {
                log.info("Read summaryRows:\n"
                        + StringUtils.toString(summaryRows, "\n"));
            }
            // Reset metrics before loading them from the summary rows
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
            referredTransactionCount = null;
            totalEntityCount = "0";
            confirmFraudEntityCount = "0";
            falseFiredEntityCount = "0";
            falsePositiveEntityRatio = "0";
            firedEntityCount = "0";
            firedFraudEntityCount = "0";
            if (summaryRows != null) {
                Map combinedRow = null;
                // One try covers the whole loop. If a row breaks it, for example a metric that is
                // missing or not a Double (the unboxing in getNamedMetric then throws), the
                // remaining rows are skipped and values already loaded are kept.
                try {
                    for (Map row : summaryRows) {
                        if (log.isDebugEnabled()) {
                            log.info("Transaction summary row: " + row);
                        }
                        // SOURCE separates the rows. TRX rows carry transaction counts split by
                        // FIRE_TYPE_NAME into ARD and QUE; KEY rows carry entity counts.
                        String source = (String) row.get("SOURCE");
                        String fireTypeName = (String) row.get("FIRE_TYPE_NAME");
                        if ("TRX".equals(source)) {
                            // Totals are taken only from a TRX row with a nonzero PROCESSED_COUNT,
                            // so a later row with 0 cannot wipe totals set by an earlier one. When
                            // several rows are nonzero, the last one wins.
                            if (getNamedMetric(0, row, "PROCESSED_COUNT") != 0) {
                                totalTransactionCount = getNamedMetric("", row,
                                        "PROCESSED_COUNT");
                                confirmFraudTransactionCount = getNamedMetric(
                                        "", row, "FRAUD_COUNT");
                            }
                            if ("ARD".equals(fireTypeName)) {
                                // Only the ARD row supplies the referred count; QUE rows leave it
                                // untouched.
                                referredTransactionCount = getNamedMetric("",
                                        row, "RAW_REFER_COUNT");
                                // Example: RAW_FIRED_COUNT 40.0 and FIRED_FRAUD_COUNT 6.0 give
                                // false fired 34, fired 40 and fired fraud 6, each formatted
                                // without decimals, and the ratio is built from 34 and 6.
                                double firedFraud = getNamedMetric(0, row,
                                        "FIRED_FRAUD_COUNT");
                                double rawFired = getNamedMetric(0, row,
                                        "RAW_FIRED_COUNT");
                                falseArdFiredTransactionCount = wholeNumber
                                        .format(rawFired - firedFraud);
                                ardFiredTransactionCount = wholeNumber
                                        .format(rawFired);
                                ardFiredFraudTransactionCount = wholeNumber
                                        .format(firedFraud);
                                ardFalsePositiveTransactionRatio = getFalsePositiveRatio(
                                        firedFraud, rawFired);
                            } else if ("QUE".equals(fireTypeName)) {
                                // Same derivation as ARD, filling the QUE fields instead.
                                double firedFraud = getNamedMetric(0, row,
                                        "FIRED_FRAUD_COUNT");
                                double rawFired = getNamedMetric(0, row,
                                        "RAW_FIRED_COUNT");
                                falseQueFiredTransactionCount = wholeNumber
                                        .format(rawFired - firedFraud);
                                queFiredTransactionCount = wholeNumber
                                        .format(rawFired);
                                queFiredFraudTransactionCount = wholeNumber
                                        .format(firedFraud);
                                queFalsePositiveTransactionRatio = getFalsePositiveRatio(
                                        firedFraud, rawFired);
                            }
                        } else if ("KEY".equals(source)) {
                            // Select proper fields based on alert type
                            AlertType alertType = alertTypes.get(alertTypeCode);
                            if (alertType != null) {
                                String alertTypeLongName = alertType != null ? alertType
                                        .getLongName() : "";
                                totalEntityCount = getNamedMetric("", row,
                                        alertTypeLongName + "_PROCESSED_COUNT");
                                confirmFraudEntityCount = getNamedMetric("",
                                        row, alertTypeLongName + "_FRAUD_COUNT");
                                // Entity false-fired count and ratio follow the same arithmetic as
                                // the transaction metrics, using the prefixed columns.
                                double firedFraud = getNamedMetric(0, row,
                                        alertTypeLongName + "_FIRED_FRAUD_COUNT");
                                double rawFired = getNamedMetric(0, row,
                                        alertTypeLongName + "_RAW_FIRED_COUNT");
                                falseFiredEntityCount = wholeNumber
                                        .format(rawFired - firedFraud);
                                firedEntityCount = wholeNumber
                                        .format(rawFired);
                                firedFraudEntityCount = wholeNumber
                                        .format(firedFraud);
                                falsePositiveEntityRatio = getFalsePositiveRatio(
                                        firedFraud, rawFired);
                            }
                        }
                    }
                } catch (Throwable th) {
                    log
                            .error("Unexpected exception attempting to load summary stats for transactions: "
                                    + th.getMessage());
                    th.printStackTrace();
                }
            }
            // Load alert information
            if (resultsRuleType.startsWith("Q")
                    || resultsRuleType.startsWith("A")) {
                // Read alert table as a shortcut to get alert count metric
                List<Map<String, Object>> alertRows = new ArrayList<Map<String, Object>>();
                RuleTestRaptorImpl sasServerAlerts = new RuleTestRaptorImpl(
                        (String) request.getSession()
                                .getAttribute("username"));
                sasServerAlerts.setBaseRuleId(sasServerDetail.getBaseRuleId());
                sasServerAlerts.setVersion(sasServerDetail.getVersion());
                sasServerAlerts.setTableType("alertSummary");
                sasServerAlerts.setTableLabel("Alerts");
                try {
                    alertRows = sasServerAlerts.getTable(sasServerAlerts
                            .getResultsTableName(false), 1, 999999);
                    // alertCount comes from the ALERTS column of the first row. With no rows, or
                    // after a read error, the posted alertCount is kept.
                    if (alertRows.size() > 0) {
                        alertCount = getSafeInteger(
                                alertRows.get(0).get("ALERTS")).toString();
                    }
                } catch (Throwable th) {
                    log
                            .warn("Exception attempting to read rule test alert results: "
                                    + th.getMessage());
                }
                if (resultsRuleType.startsWith("Q")) {
                    resultsFireTypeName = "QUE";
                } else {
                    resultsFireTypeName = null;
                }
            }
        } else {
            // Log when the summary read is bypassed
            if (log.isDebugEnabled()) {
                log
                        .info("Bypass summary table read because resultsRuleType="
                                + resultsRuleType
                                + " queFiredTransactionCount="
                                + queFiredTransactionCount);
            }
        }
        if (log.isDebugEnabled()) {
            log.info("resultsFireTypeName=" + resultsFireTypeName
                    + " resultsRuleType=" + resultsRuleType);
        }
        // The metrics are published whether they came from the summary table or from the request,
        // so the view always receives the same attribute names.
        request.setAttribute("totalTransactionCount", totalTransactionCount);
        request.setAttribute("confirmFraudTransactionCount",
                confirmFraudTransactionCount);
        request.setAttribute("falseArdFiredTransactionCount",
                falseArdFiredTransactionCount);
        request.setAttribute("ardFalsePositiveTransactionRatio",
                ardFalsePositiveTransactionRatio);
        request.setAttribute("ardFiredTransactionCount",
                ardFiredTransactionCount);
        request
                .setAttribute("referredTransactionCount",
                        referredTransactionCount);
        request.setAttribute("ardFiredFraudTransactionCount",
                ardFiredFraudTransactionCount);
        request.setAttribute("falseQueFiredTransactionCount",
                falseQueFiredTransactionCount);
        request.setAttribute("queFalsePositiveTransactionRatio",
                queFalsePositiveTransactionRatio);
        request.setAttribute("queFiredTransactionCount",
                queFiredTransactionCount);
        request.setAttribute("queFiredFraudTransactionCount",
                queFiredFraudTransactionCount);
        request.setAttribute("totalEntityCount", totalEntityCount);
        request
                .setAttribute("confirmFraudEntityCount",
                        confirmFraudEntityCount);
        request.setAttribute("falseFiredEntityCount", falseFiredEntityCount);
        request.setAttribute("falsePositiveEntityRatio",
                falsePositiveEntityRatio);
        request.setAttribute("firedEntityCount", firedEntityCount);
        request.setAttribute("firedFraudEntityCount", firedFraudEntityCount);
        request.setAttribute("resultsRuleType", resultsRuleType);
        request.setAttribute("alertCount", alertCount);
        request.setAttribute("alertType", alertTypeCode);
        // The whole alert type map is exposed, in addition to the selected code.
        request.setAttribute("alertTypes", alertTypes);
        // Add column names for detail rows
        if ("details".equals(tableType)) {
            Set<String> knownVips = new LinkedHashSet<String>();
            String vipColumns = request.getParameter("vipColumns");
            // A null or blank list, or one containing a question mark, falls back to vipColumns. A
            // blank vipColumns leaves the set empty.
            if (usedVariables == null
                    || StringUtil.isEmptyIgnoreSpace(usedVariables)
                    || usedVariables.contains("?")) {
                if (!StringUtil.isEmptyIgnoreSpace(vipColumns)) {
                    knownVips.addAll(Arrays.asList(vipColumns.split(" ")));
                }
            } else {
                // Asterisks and all whitespace are stripped before splitting on commas, so "AMT*,
                // MCC ,AMT" becomes AMT, MCC. The LinkedHashSet keeps first-seen order and drops
                // the repeat.
                knownVips.addAll(Arrays.asList(usedVariables.replaceAll("\\*",
                        "").replaceAll("\\s", "").split(",")));
            }
            if (log.isDebugEnabled()) {
                log.info("usedVariables=" + usedVariables + " vipColumns="
                        + vipColumns);
            }
            // Passes the rule type, fire type, alert type and chosen variables so the service can
            // place column names for the detail rows on the request.
            _rulesService.loadColumnNamesForDetailRows(request,
                    resultsRuleType, resultsFireTypeName, alertTypeCode,
                    knownVips, tableType);
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting viewTable: "
                    + sasServerDetail.getResultsCount()
                    + ","
                    + sasServerDetail.getObsCount()
                    + ","
                    + sasServerDetail.getBaseRuleId()
                    + ","
                    + sasServerDetail.getVersion()
                    + ","
                    + sasServerDetail.getTableLabel()
                    + ","
                    + resultsRuleType
                    + ","
                    + totalTransactionCount
                    + ","
                    + confirmFraudTransactionCount
                    + ","
                    + falseArdFiredTransactionCount
                    + ","
                    + ardFiredTransactionCount
                    + "," + referredTransactionCount + "," + alertCount
                    + ","
                    + ardFiredFraudTransactionCount);
        }
        // In debug mode, lists every request attribute, showing exactly what the view receives.
        if (log.isDebugEnabled()) {
            Enumeration e = request.getAttributeNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                log.info("Attribute: " + name + "="
                        + request.getAttribute(name));
            }
        }
        return mapping.findForward("viewTable");
    }

    /**
	* Tests a Rule by running the generated code with sample input data
	*/
    @CSRFProtect
    public ActionForward runSasCode(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering runSasCode: "
                    + StringUtils.toString(request.getParameterMap()));
        }
        _rulesService.checkForPrivilege("UPDTRULE",
                "RuleTesterAction.runSasCode");
        // The business unit of the user's working unit, used only when the test actually runs.
        Long businessUnitId = _authorizationManager
                .getWorkingBusinessUnitItem().getBuId();
        // Validate and re-generate program to get used, changed variables
        // ---------------------------------------------------------------
        // Create sasCode from rule name and components
        Integer ruleId = getSafeInteger(request.getParameter("ruleId"));
        Integer baseRuleId = getSafeInteger(request.getParameter("baseRuleId"));
        // componentIds is a space-separated list of ids. Trimming prevents an empty leading token
        // when it is split on single spaces.
        String compIds = request.getParameter("componentIds");
        compIds = compIds.trim();
        List<Component> components = this._ruleReposService
                .getComponents(compIds.trim().split(" "));
        // The checker is built from the posted code, components, queue, alert type, organisation
        // node, execution order and line-width setting. Its used, changed and prerequisite
        // variables are published on both branches below, and its error count helps decide which
        // branch runs.
        RuleSyntaxChecker checker = new RuleSyntaxChecker(
                ruleId,
                baseRuleId,
                getSafeInteger(request.getParameter("version")).intValue(),
                getSafeInteger(request.getParameter("ruleTypeId")), components,
                request.getParameter("sasCode"),
                getSafeInteger(request.getParameter("queueId")), request
                        .getParameter("alertType"),
                _multiOrgService.getMultiOrgNode(getSafeInteger(request
                        .getParameter("multiOrgId"))),
                getSafeInteger(request.getParameter("executionOrderType"))
                        .intValue(),
                getSafeInteger(request.getParameter("executionOrderPriority"))
                        .intValue(), "1".equals(_rulesService
                        .getProperty("rule_code_80_columns_ind")));
        // A blank checkoutUser falls back to the session username.
        String checkoutUser = request.getParameter("checkoutUser");
        checker
                .setCheckoutUser(StringUtil.isEmptyIgnoreSpace(checkoutUser) ? (String) request
                        .getSession().getAttribute("username")
                        : checkoutUser);
        // Error counts, the log and the variable maps are read from the checker only after check()
        // has run.
        checker.check();
        Date startDate = null;
        Date endDate = null;
        String dateMessage = "";
        int dateErrorCount = 0;
        // If the start date fails to parse, the end date is not parsed. Either parse failure, or a
        // start that is not strictly before the end (equal instants included), becomes one date
        // error whose HTML message is put ahead of the log.
        try {
            startDate = parseDateTime(request.getParameter("earlyDate"), false,
                    request.getSession());
            endDate = parseDateTime(request.getParameter("lateDate"), true,
                    request.getSession());
            if (startDate != null && endDate != null
                    && startDate.compareTo(endDate) >= 0) {
                throw new ParseException(
                        "<b><font color='red'>ERROR: Start date is later than end date</font></b><br>",
                        0);
            }
        } catch (ParseException ex) {
            dateMessage = ex.getMessage();
            dateErrorCount++;
        }
        String obsCount = request.getParameter("obsCount");
        // The display-only branch runs when obsCount is -1, when the checker found errors, or when
        // a date was bad. No test is started, and a placeholder replaces the generated code.
        if (("-1".equals(obsCount)) || checker.getErrorCount() > 0
                || dateErrorCount > 0) {
            // Code failed or not tested: format any error diagnostics
            request.setAttribute("sasLog", dateMessage
                    + checker.getDecoratedLog());
            // Combined count, for example 2 checker errors plus 1 bad date gives 3.
            request.setAttribute("errorCount", new Integer(checker
                    .getErrorCount()
                    + dateErrorCount));
            request.setAttribute("warningCount", checker.getWarningCount());
            request.setAttribute("generatedCode",
                    "*** Generated code is available only after Run or Debug ***");
            request.setAttribute("codeGenOnly", null);
            request.setAttribute("inputRowCount", ZERO);
            request.setAttribute("resultsCount", ZERO);
            request.setAttribute("usedVariables", StringUtils.join(checker
                    .getUsedVariables().keySet(), " "));
            request.setAttribute("changedVariables", StringUtils.join(checker
                    .getChangedVariables().keySet(), " "));
            request.setAttribute("preRequisites", StringUtils.join(checker
                    .getPreRequisiteLabelMap().keySet(), " "));
            request.setAttribute("errorLines", checker.getLogMessages());
            // Create rule with minimal data for log display & link handling
            RuleItemImpl rule;
            // Nothing is loaded from the repository on this path. Weak dependencies are computed
            // on this in-memory rule from the checker's used variables.
            rule = new RuleItemImpl();
            rule.setBaseRuleId(baseRuleId);
            rule.setWorkflow(Workflow.CODING);
            rule.setUsedVariables(new HashSet<>(checker
                    .getUsedVariables().values()));
            rule.setWeakDependencies(_rulesService
                    .getWeakDependenciesForRule(rule));
            request.setAttribute("logRule", rule);
        } else {
            // Generate code and test the rule
            List ruleIds = new ArrayList();
            ruleIds.add(getSafeInteger(request.getParameter("ruleId")));
            RuleItem rule = (RuleItem) this._ruleReposService
                    .getRuleItems(ruleIds).get(0);
            String accountPrefix = request.getParameter("account");
            String samplePercent = request.getParameter("samplePercent");
            String sampleKey = request.getParameter("sampleKey");
            // codeGenOnly matches "true" in any case, while debug needs exactly "1".
            boolean codeGenOnly = "true".equalsIgnoreCase(request
                    .getParameter("codeGenOnly"));
            boolean debug = "1".equals(request.getParameter("debugFlag"));
            RuleTestBuilder ruleTester = _rulesService.testRule(
                    (RuleItemImpl) rule, startDate, endDate, accountPrefix,
                    "", obsCount, debug, codeGenOnly, samplePercent, sampleKey,
                    businessUnitId);

            // On this branch the log, counts and row totals come from the test builder rather than
            // the checker.
            request.setAttribute("sasLog", ruleTester.getDecoratedLog());
            request.setAttribute("errorCount", ruleTester.getErrorCount());
            request.setAttribute("warningCount", ruleTester.getWarningCount());
            // The displayed code is the rule's generated code followed by the executor code.
            request.setAttribute("generatedCode", ruleTester
                    .getNakedGeneratedCode()
                    + ruleTester.getExecutorCode());
            // Set to null rather than "false" when code generation only was not requested.
            request.setAttribute("codeGenOnly", codeGenOnly ? "true" : null);
            request.setAttribute("inputRowCount", ruleTester.getObsCount());
            request.setAttribute("resultsCount", ruleTester.getResultsCount());
            request.setAttribute("usedVariables", StringUtils.join(checker
                    .getUsedVariables().keySet(), " "));
            request.setAttribute("changedVariables", StringUtils.join(checker
                    .getChangedVariables().keySet(), " "));
            request.setAttribute("preRequisites", StringUtils.join(checker
                    .getPreRequisiteLabelMap().keySet(), " "));
            // The used variables still come from the checker, so both branches report variables
            // derived the same way.
            rule.setUsedVariables(new HashSet<>(checker
                    .getUsedVariables().values()));
            rule.setWeakDependencies(_rulesService
                    .getWeakDependenciesForRule(rule));
            request.setAttribute("logRule", rule);
        }
        // Add tenant info
        request.setAttribute("isTenantInstall", _multiOrgService
                .getIsTenantInstall());
        if (log.isDebugEnabled()) {
            log.info("Exiting showLog: " + request.getAttribute("sasLog")
                    + "\n" + request.getAttribute("errorCount") + "\n"
                    + request.getAttribute("warningCount") + "\n"
                    + request.getAttribute("usedVariables") + "\n"
                    + request.getAttribute("generatedCode"));
        }
        return mapping.findForward("success");
    }

    /**
	* Cancels the running SAS process
	*/
    @CSRFProtect
    public ActionForward cancelProcess(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "RuleTesterAction.cancelProcess");
        // loadParms rebuilds the server handle from the request. After the cancel, its return
        // code, process id and status are published with the rule identity for the status view.
        RuleTestRaptorImpl sasServer = _rulesService.loadParms(request);
        sasServer.cancelProcess();
        request.setAttribute("rc", sasServer.getRc());
        request.setAttribute("pid", sasServer.getPid());
        request.setAttribute("processStatus", sasServer.getProcessStatus());
        request.setAttribute("baseRuleId", sasServer.getBaseRuleId());
        request.setAttribute("version", sasServer.getVersion());
        request.setAttribute("action", "cancelProcess");
        // Add tenant info
        request.setAttribute("isTenantInstall", _multiOrgService
                .getIsTenantInstall());
        if (log.isDebugEnabled()) {
            log.debug("Exiting cancelProcess: " + request.getAttribute("rc")
                    + ", " + request.getAttribute("pid") + ", "
                    + request.getAttribute("action") + ", "
                    + request.getAttribute("baseRuleId"));
        }
        return mapping.findForward("cancelComplete");
    }

    /**
	* Resets the SAS server connection
	*/
    @CSRFProtect
    public ActionForward resetConnection(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "RuleTesterAction.resetConnection");
        // destroy() is called on the handle rebuilt from the request. No process details are
        // published, only the action name and the tenant flag.
        RuleTestRaptorImpl sasServer = _rulesService.loadParms(request);
        sasServer.destroy();
        request.setAttribute("action", "resetConnection");
        // Add tenant info
        request.setAttribute("isTenantInstall", _multiOrgService
                .getIsTenantInstall());
        if (log.isDebugEnabled()) {
            log.debug("Exiting resetConnection: "
                    + request.getAttribute("action"));
        }
        return mapping.findForward("resetComplete");
    }

    /**
	* Returns the intermediate status of the SAS process
	*/
    public ActionForward requestStatus(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "RuleTesterAction.requestStatus");
        // showStatus is called before the getters, so rc, pid and processStatus reflect that call.
        RuleTestRaptorImpl sasServer = _rulesService.loadParms(request);
        sasServer.showStatus();
        request.setAttribute("rc", sasServer.getRc());
        request.setAttribute("pid", sasServer.getPid());
        request.setAttribute("processStatus", sasServer.getProcessStatus());
        request.setAttribute("baseRuleId", sasServer.getBaseRuleId());
        request.setAttribute("version", sasServer.getVersion());
        request.setAttribute("action", "requestStatus");
        // Add tenant info
        request.setAttribute("isTenantInstall", _multiOrgService
                .getIsTenantInstall());
        if (log.isDebugEnabled()) {
            log.debug("Exiting requestStatus: " + request.getAttribute("rc")
                    + ", " + request.getAttribute("pid") + ", "
                    + request.getAttribute("processStatus") + ", "
                    + request.getAttribute("action") + ", "
                    + request.getAttribute("baseRuleId"));
        }
        return mapping.findForward("showStatus");
    }

    /**
	* Converts {@code intObj} to an Integer, returning 0 if it is null or
	* cannot be parsed
	*/
    private Integer getSafeInteger(Object intObj) {
        if (intObj == null) {
            return new Integer(0);
        }
        String intStr;
        // Non-string values, such as the Double metrics from result tables, are first formatted
        // with the 0 pattern, so 12.0 becomes "12". DecimalFormat rounds half-even by default, so
        // 2.5 gives "2".
        if (intObj instanceof String) {
            intStr = (String) intObj;
        } else {
            intStr = wholeNumber.format(intObj);
        }
        Integer safeInt = null;
        // Any parse failure yields 0 rather than an exception, including out-of-range values such
        // as 3000000000 or text like "12a".
        try {
            safeInt = new Integer(intStr);
        } catch (Throwable th) {
            safeInt = new Integer(0);
        }
        return safeInt;
    }

    /**
	* Extracts date/time from {@code dateTimeStr} and validates format against
	* this.dateTimeFormat. Defaults time portion to the start or end of the
	* day if time is not provided
	*/
    private synchronized Date parseDateTime(String dateTimeStr, boolean isEndDateTime,
            HttpSession session) throws ParseException, ApplicationException {
        // The untouched input is kept for the EARLIEST/LATEST comparison and for the error
        // message.
        String dateTimeOriginal = dateTimeStr;
        Date date = null;
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat(_rulesService
                    .getProperty("webapp.date.format")
                    + " HH:mm:ss");
            dateFormat = new SimpleDateFormat(_rulesService
                    .getProperty("webapp.date.format"));
        }
        // Default a missing or EARLIEST/LATEST date from the session or
        // application
        if (dateTimeStr == null
                || dateTimeStr.equalsIgnoreCase("EARLIEST")
                || dateTimeStr.equalsIgnoreCase("LATEST")
                || StringUtil.isEmptyIgnoreSpace(dateTimeStr)) {
            String dateName = isEndDateTime ? "transactionLatestDate"
                    : "transactionEarliestDate";
            date = (Date) session.getAttribute(dateName);
            if (date == null) {
                ServletContext appContext = session.getServletContext();
                date = (Date) appContext.getAttribute(dateName);
                if (date != null) {
                    dateTimeStr = dateFormat.format(date);
                } else if ("Earliest".equalsIgnoreCase(dateTimeOriginal)) {
                    dateTimeStr = dateFormat.format(new Date(0));
                } else if ("Latest".equalsIgnoreCase(dateTimeOriginal)) {
                    dateTimeStr = dateFormat.format(new Date());
                }
                if (log.isDebugEnabled()) {
                    log.info((isEndDateTime ? "Latest" : "Earliest")
                            + " date for rule test from application is "
                            + dateTimeStr);
                }
            } else {
                // A session date is formatted without its time, so the start-of-day or end-of-day
                // time is added again below.
                dateTimeStr = dateFormat.format(date);
                if (log.isDebugEnabled()) {
                    log.info((isEndDateTime ? "Latest" : "Earliest")
                            + " date for rule test from session is "
                            + dateTimeStr);
                }
            }
        }
        dateTimeStr = StringUtils.compress(dateTimeStr);
        if (log.isDebugEnabled()) {
            log.info("DateTime: '" + dateTimeStr + "'");
        }
        try {
            // The number of space-separated parts picks the form: date only, or date and time.
            String[] parts = dateTimeStr.split(" ");
            switch (parts.length) {
            case 0:
                date = null;
                break;
            case 1:
                // Add time to max/min of day
                dateTimeStr = dateTimeStr
                        + (isEndDateTime ? " 24:00:00" : " 00:00:00");
                date = dateTimeFormat.parse(dateTimeStr);
                break;
            case 2:
                // Add missing seconds
                dateTimeStr = dateTimeStr
                        + (parts[1].lastIndexOf(":") <= 2
                                ? (isEndDateTime ? ":60" : ":00") : "");
                date = dateTimeFormat.parse(dateTimeStr);
                break;
            // More than two parts, such as a date, a time and a trailing word, is rejected.
            default:
                // Invalid date
                throw new ParseException("", 0);
            }
        } catch (ParseException ex) {
            // Each failure is rethrown with an HTML message naming the start or end date. The
            // original text is escaped because it is echoed into the log display.
            throw new ParseException("<b><font color='red'>ERROR: Invalid "
                    + (isEndDateTime ? "end" : "start") + " date: "
                    + escapeHtml(dateTimeOriginal) + "</font></b><br>", 0);
        }
        if (log.isDebugEnabled()) {
            log.info((isEndDateTime ? "End " : "Start") + " datetime=" + date);
        }
        return date;
    }

    /**
	* Encodes {@code text} for display as plain text within HTML
	*/
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Each of the five HTML-significant characters becomes an entity, so a<b & 'c' becomes
        // a&lt;b &amp; &#39;c&#39;. A null input returns null.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
	* Returns the reduced ratio of false positives to fired fraud, for
	* example "17:1"
	*/
    private String getFalsePositiveRatio(double firedFraud, double rawFired) {
        // Element 0 holds the false positives (fired minus fired fraud) and element 1 the fired
        // fraud, both truncated to long. For 40 fired with 6 fraud, 34 and 6 go to getReducedRatio
        // and the returned parts are joined with a colon.
        Long[] ratio = new Long[2];
        ratio[0] = (long) (rawFired - firedFraud);
        ratio[1] = (long) firedFraud;
        String ardFalsePositiveTransactionRatio = StringUtils.join(
                EstimationMetrics.getReducedRatio(ratio), ":");
        return ardFalsePositiveTransactionRatio;
    }

    /**
	* Retrieves named double metric
	*/
    private double getNamedMetric(double returnType, Map row, String metricName) {
        // returnType only selects this overload. The stored value must be a Double: a missing
        // column or another number type throws, and viewTable's loop catch logs it.
        double metricValue = (Double) row.get(metricName);
        return metricValue;
    }

    /**
	* Retrieves named string metric
	*/
    private String getNamedMetric(String returnType, Map row, String metricName) {
        // Routes through getSafeInteger, so a Double of 1250.0 reads as "1250" and a missing
        // column reads as "0".
        String metricValue = getSafeInteger(row.get(metricName)).toString();
        return metricValue;
    }
}
