/*
 * Serves the rule-testing screen as a Struts action: execute reads the "action" request parameter
 * and hands the request to one of five handlers, each of which first requires the UPDTRULE
 * privilege. runSasCode syntax-checks the submitted rule code, checks the date range and, if both
 * pass, runs the rule test. viewTable pages through the stored result table and fills in the
 * summary metrics. The cancel, reset and status handlers load the process parameters from the
 * request and act on the running test process. Each handler reports back only through request
 * attributes and the forward name it returns.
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
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestBuilder;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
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

public class RuleTesterAction extends Action {

	protected final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Service beans are fetched once in the constructor and then used by every request this action
	 * instance handles, so none of them holds per-request state here.
	 */
	private MultiOrgService _multiOrgService;
	private RulesService _rulesService;
    private RuleRepositoryService _ruleReposService;
    private ConfigurationService _configurationService;
	/**
	 * Shared zero placed in the inputRowCount and resultsCount attributes when the rule test is
	 * not run.
	 */
	private Integer ZERO = new Integer(0);
	private AuthorizationManager _authorizationManager;

	private SimpleDateFormat dateTimeFormat = null;

	/**
	 * Pattern "0" formats a number with no fraction digits, so 7.0 becomes "7"; getSafeInteger and
	 * the fired-count metrics use it.
	 */
	private static final DecimalFormat wholeNumber = new DecimalFormat("0");

	/**
	 * Looks up each service by bean name from the application registry, so the registry must be
	 * ready before Struts creates this action.
	 */
	public RuleTesterAction() {
		super();

		_multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean(
				"multiorgService");
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean(
				"rulesService");
        _ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean(
                "ruleRepositoryService");
        _authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry()
                .getBean("authorizationManager");
        _configurationService = (ConfigurationService) AppRegistryFactory.getAppRegistry()
                .getBean("configurationService");
	}

	/**
	 * Dispatches on the "action" request parameter. A missing value, or any value other than the
	 * four named ones, runs the rule test through runSasCode.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
					HttpServletRequest request, HttpServletResponse response)
			throws ApplicationException {
		if (log.isDebugEnabled()){log.info("Entering execute: parms=" + StringUtils.toString(request.getParameterMap()));}

		// Each handler repeats this same privilege check itself, so the check still holds when a
		// handler is called without going through execute.
		_rulesService.checkForPrivilege("UPDTRULE", "RuleTesterAction.execute");		

		String action = request.getParameter("action");
		if("showResults".equals(action)){
			return viewTable(mapping, form, request, response);
		}
		else if("cancelProcess".equals(action)){
			return cancelProcess(mapping, form, request, response);
		}
		else if("requestStatus".equals(action)){
			return requestStatus(mapping, form, request, response);
		}
		else if("resetConnection".equals(action)){
			return resetConnection(mapping, form, request, response);
		}
		else{
			return runSasCode(mapping, form, request, response);
		}
	}

	/**
	 * Shows one page of the rule-test result table along with the run's metrics. The metrics come
	 * either from the request parameters the page posted back or, when those are not yet known,
	 * from a fresh read of the summary table. For detail tables it also picks the columns to show.
	 */
	public ActionForward viewTable(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	throws ApplicationException {

		_rulesService.checkForPrivilege("UPDTRULE", "RuleTesterAction.viewTable");

		if(log.isDebugEnabled()){log.info("Enter viewTable:\n" + StringUtils.toString(request.getParameterMap(), "\n"));}

		// The "back" table type skips every table read: the request parameters are copied into
		// attributes, the result count is set to zero, and the same view is shown.
		if("back".equals(request.getParameter("tableType"))){
			WebUtil.setParametersAsAttributes(request, new String[] {});
			request.setAttribute("resultsCount", "0");
			return mapping.findForward("viewTable");
		}

		String whereClause = request.getParameter("whereClause");
		// The raw value is stored before the null check, so the page sees null when no clause was
		// sent, while the table read gets an empty clause.
		request.setAttribute("whereClause", whereClause);
		whereClause = whereClause == null ? "" : whereClause;
 
		// Read detail table params from parameters.
		RuleTestRaptorImpl sasServerDetail = _rulesService.loadPageFromTable(request, whereClause,
				null, request.getParameter("totalRows"));

		// The detail read supplies the rule id and version that the summary and alert reads below
		// reuse.
		request.setAttribute("baseRuleId", sasServerDetail.getBaseRuleId());
		request.setAttribute("version", sasServerDetail.getVersion());
		// Read back from the request attributes; here it is used only in the debug log.
		List rows = (List) request.getAttribute("rows");
		String tableType = sasServerDetail.getTableType();
		if(log.isDebugEnabled()){log.info("" + tableType + " tableRows: " + StringUtils.toString(rows, "\n"));}

		// Initialize metrics.
		String totalTransactionCount = request.getParameter("totalTransactionCount");
		// Metrics posted back by the page are kept as they are when the summary read is bypassed.
		// Otherwise the values in the else branch replace them.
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
		// Stays the empty string unless the summary read runs for a rule type starting with Q or
		// A.
		String resultsFireTypeName = "";

		String resultsRuleType = request.getParameter("resultsRuleType");
		// Normalized to "" so the startsWith tests below cannot hit a null.
		resultsRuleType = resultsRuleType == null ? "" : resultsRuleType;

		String alertCount = request.getParameter("alertCount");
        String alertTypeCode = request.getParameter("alertType");
        Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
        // The highlight key comes from the alert type that the rules service names. When that code
        // is not in the alert-type map, an empty key is set instead.
        AlertType alertTypeInfo = alertTypes.get(_rulesService.getHighlightAlertTypeCode());
        if (alertTypeInfo != null) {
            String highlightEntityKey = alertTypeInfo.getMessageKey();
            request.setAttribute("highlightEntityKey", highlightEntityKey);
        } else {
            request.setAttribute("highlightEntityKey", "");
        }

		// The summary table is read only once per run. Rule types starting with "V" never read it,
		// and a page that already posted both ARD and QUE fired counts reuses them.
		if(resultsRuleType.startsWith("V") || (   !StringUtil.isEmptyIgnoreSpace(ardFiredTransactionCount)
				                              && !StringUtil.isEmptyIgnoreSpace(queFiredTransactionCount) )){
			// Summary table has already been read, bypass everything below.
	        if (log.isDebugEnabled()){log.info("Bypass summary table read because resultsRuleType=" + resultsRuleType + " queFiredTransactionCount=" + queFiredTransactionCount);}
		}
		else{


			// Create parms for raptor to read from the summary table.
			List<Map<String, Object>> summaryRows = new ArrayList<Map<String,Object>>();
			// A separate raptor object is built for the summary table. It borrows the identity and
			// label of the detail read and uses the session user name.
			RuleTestRaptorImpl sasServerSummary = new RuleTestRaptorImpl((String)request.getSession().getAttribute("username"));
			sasServerSummary.setBaseRuleId(sasServerDetail.getBaseRuleId());
			sasServerSummary.setVersion(sasServerDetail.getVersion());
			sasServerSummary.setTableType("summary");
			sasServerSummary.setTableLabel(sasServerDetail.getTableLabel());
			// Reads rows 1 through 999999. If the read fails, only a log entry is made and
			// summaryRows stays an empty list, so every metric keeps its default.
			try{
				// Read raptor summary table.
				summaryRows = sasServerSummary.getTable(sasServerSummary.getResultsTableName(false),
						1, 999999);
			}
			catch(Throwable th){
				log.error("Exception attempting to read rule test summary results: " + th + " " + th.getMessage());
				th.printStackTrace();
			}
			if(log.isDebugEnabled()){log.info("Read summaryRows:\n" + StringUtils.toString(summaryRows, "\n"));}


	        // Clear fields needing preeminent initial values.
	        totalTransactionCount = "0";
	        // Defaults are set before the rows are scanned, so a metric that has no matching row
	        // shows "0", or "0:0" for the ratios.
	        confirmFraudTransactionCount = "0";
	        falseArdFiredTransactionCount = "0";
	        ardFalsePositiveTransactionRatio = "0:0";
	        ardFiredTransactionCount = "0";
	        ardFiredFraudTransactionCount = "0";
	        falseQueFiredTransactionCount = "0";
	        queFalsePositiveTransactionRatio = "0:0";
	        queFiredTransactionCount = "0";
	        queFiredFraudTransactionCount = "0";
	        // Only an ARD row sets this. With no such row the attribute is set to null rather than
	        // "0".
	        referredTransactionCount = null;
	        totalEntityCount = "0";
	        confirmFraudEntityCount = "0";
	        falseFiredEntityCount = "0";
	        falsePositiveEntityRatio = "0";
	        firedEntityCount = "0";
	        firedFraudEntityCount = "0";

	        // Extract transaction data from the summary table.
	        if(summaryRows != null){
				Map combinedRow = null;
				try{
					// All rows share one try block, so an exception in any row ends the scan and
					// keeps whatever values were already set.
					for (Map row : summaryRows) {
						if(log.isDebugEnabled()){ log.info("Transaction summary row: " + row);}
						String source = (String)row.get("SOURCE");
						String fireTypeName = (String)row.get("FIRE_TYPE_NAME");

						if("TRX".equals(source)){
							// Totals are overwritten only by a TRX row with a nonzero processed
							// count, so a later row with a zero count does not wipe out earlier
							// totals.
							if(getNamedMetric(0, row, "PROCESSED_COUNT") != 0){
								totalTransactionCount = getNamedMetric("", row, "PROCESSED_COUNT");
								confirmFraudTransactionCount = getNamedMetric("", row, "FRAUD_COUNT");
							}
							// Example: RAW_FIRED_COUNT 10.0 and FIRED_FRAUD_COUNT 3.0 give a fired
							// count of "10", a fired-fraud count of "3", a false fired count of
							// "7", and a ratio built from {7, 3}.
							if ("ARD".equals(fireTypeName)) {
								referredTransactionCount = getNamedMetric("", row, "RAW_REFER_COUNT");
								double firedFraud = getNamedMetric(0, row, "FIRED_FRAUD_COUNT");
		                        double rawFired = getNamedMetric(0, row, "RAW_FIRED_COUNT");
								falseArdFiredTransactionCount = wholeNumber.format(rawFired - firedFraud);
		                        ardFiredTransactionCount = wholeNumber.format(rawFired);
		                        ardFiredFraudTransactionCount = wholeNumber.format(firedFraud);
		                        ardFalsePositiveTransactionRatio = getFalsePositiveRatio(firedFraud, rawFired);
							}
							else if ("QUE".equals(fireTypeName)) {
								// Same calculation as the ARD branch, written into the QUE
								// metrics; QUE rows do not set a referred count.
								double firedFraud = getNamedMetric(0, row, "FIRED_FRAUD_COUNT");
		                        double rawFired = getNamedMetric(0, row, "RAW_FIRED_COUNT");
								falseQueFiredTransactionCount = wholeNumber.format(rawFired - firedFraud);
		                        queFiredTransactionCount = wholeNumber.format(rawFired);
		                        queFiredFraudTransactionCount = wholeNumber.format(firedFraud);
		                        queFalsePositiveTransactionRatio = getFalsePositiveRatio(firedFraud, rawFired);
							}
						}
	                        else if("KEY".equals(source)){
	                            // Entity metrics use the alert type chosen in the request. An
	                            // unknown code leaves all entity metrics at their defaults.
	                            AlertType alertType = alertTypes.get(alertTypeCode);
	                            if(alertType != null) {
	                                String alertTypeLongName = alertType != null ? alertType.getLongName() : "";

	                                // Column names carry the alert type's long name as a prefix. A
	                                // long name X reads X_PROCESSED_COUNT, X_FRAUD_COUNT,
	                                // X_FIRED_FRAUD_COUNT and X_RAW_FIRED_COUNT.
	                                totalEntityCount = getNamedMetric("", row, alertTypeLongName + "_PROCESSED_COUNT");
	                                confirmFraudEntityCount = getNamedMetric("", row, alertTypeLongName + "_FRAUD_COUNT");
	                                double firedFraud = getNamedMetric(0, row, alertTypeLongName + "_FIRED_FRAUD_COUNT");
	                                double rawFired = getNamedMetric(0, row, alertTypeLongName + "_RAW_FIRED_COUNT");
	                                falseFiredEntityCount = wholeNumber.format(rawFired - firedFraud);
	                                firedEntityCount = wholeNumber.format(rawFired);
	                                firedFraudEntityCount = wholeNumber.format(firedFraud);
	                                falsePositiveEntityRatio = getFalsePositiveRatio(firedFraud, rawFired);
	                            }
	                        }
					}
				}
				catch(Throwable th){
					// Throwable is caught so that a bad summary row still lets the page render
					// with whatever metrics were set.
					log.error("Unexpected exception attempting to load summary stats for transactions: " + th.getMessage());
					th.printStackTrace();
				}
	        }

	        // If queue or alert rule, read alert summary.
			if(resultsRuleType.startsWith("Q") || resultsRuleType.startsWith("A")){
				// The alert count is read only for rule types starting with Q or A. If the read
				// fails or returns no rows, alertCount keeps the value posted in the request.
				List<Map<String, Object>> alertRows = new ArrayList<Map<String,Object>>();
				RuleTestRaptorImpl sasServerAlerts = new RuleTestRaptorImpl((String)request.getSession().getAttribute("username"));
				sasServerAlerts.setBaseRuleId(sasServerDetail.getBaseRuleId());
				sasServerAlerts.setVersion(sasServerDetail.getVersion());
				sasServerAlerts.setTableType("alertSummary");
				sasServerAlerts.setTableLabel("Alerts");
				try{alertRows = sasServerAlerts.getTable(sasServerAlerts.getResultsTableName(false),
						1, 999999);

				if(alertRows.size() > 0){
					// Only the first row's ALERTS column is used. getSafeInteger turns a missing
					// or non-numeric value into 0.
					alertCount = getSafeInteger(alertRows.get(0).get("ALERTS")).toString();
				}

			}
			catch(Throwable th){
				log.warn("Exception attempting to read rule test alert results: " + th.getMessage());
			}
			// Q types limit the detail columns to the QUE fire type. Other alert types pass null,
			// which differs from the "" default used when this block does not run.
			if(resultsRuleType.startsWith("Q")){
				resultsFireTypeName = "QUE";
			} else {
                resultsFireTypeName = null; // some alert, but not queue
            }
		}


		}
        if (log.isDebugEnabled()){log.info("resultsFireTypeName=" + resultsFireTypeName + " resultsRuleType=" + resultsRuleType);}
        // Set fields that are retained from run.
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


		// If raptor has successfully run.
		if("details".equals(tableType)){

			// Load column names.
			Set<String> knownVips = new LinkedHashSet<String>();
			// Column selection happens only for detail tables. Raptor-reported variables win over
			// user-entered ones, and a "?" in the reported list makes the code fall back to the
			// user's list.
			String vipColumns = request.getParameter("vipColumns");
			// VIPs reported by Raptor take priority over user-entered VIPs.
			if(usedVariables != null && !StringUtil.isEmptyIgnoreSpace(usedVariables) && !usedVariables.contains("?")) {
				// Process Raptor-reported VIPs.
				knownVips.addAll(Arrays.asList(usedVariables.replaceAll("\\*", "").replaceAll("\\s", "").split(",")));
			}
			else if(!StringUtil.isEmptyIgnoreSpace(vipColumns)){
				// Process user-entered VIPs.
				knownVips.addAll(Arrays.asList(vipColumns.split(" ")));
			}
			if(log.isDebugEnabled()){log.info("usedVariables=" + usedVariables + " vipColumns=" + vipColumns);}

			// The LinkedHashSet keeps first-seen order and drops duplicates. For example, "a*, b
			// ,a" is stripped to "a,b,a" and becomes {a, b}; user-entered columns are split on
			// single spaces.
			_rulesService.loadColumnNamesForDetailRows(request, resultsRuleType, resultsFireTypeName, alertTypeCode, knownVips, tableType);
		}

		if(log.isDebugEnabled()){log.debug("Exiting viewTable: " +
				sasServerDetail.getResultsCount()
				+ "," + sasServerDetail.getObsCount()
				+ "," + sasServerDetail.getBaseRuleId()
				+ "," + sasServerDetail.getVersion()
				+ "," + sasServerDetail.getTableLabel()
				+ "," + resultsRuleType
				+ "," + totalTransactionCount
				+ "," + confirmFraudTransactionCount
				+ "," + falseArdFiredTransactionCount
				+ "," + ardFiredTransactionCount
				+ "," + referredTransactionCount
                + "," + alertCount
				+ "," + ardFiredFraudTransactionCount
                            );}
		// The debug branch dumps every request attribute so the whole page model is visible in the
		// log.
		if(log.isDebugEnabled()){
  		    Enumeration<String> e = request.getAttributeNames();
		    while(e.hasMoreElements()){
		    	String name = e.nextElement();
		    	log.info("Attribute: " + name + "=" + request.getAttribute(name));
		    }
		}
		return mapping.findForward("viewTable");
	}

	/**
	 * Syntax-checks the submitted rule code and validates the date range. It runs the rule test
	 * only when no check failed and the observation count is not "-1". Either way it fills in the
	 * log, the error counts and the variable lists for the "success" view.
	 */
	@CSRFProtect
	public ActionForward runSasCode(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	throws ApplicationException {
		if (log.isDebugEnabled()){log.info("Entering runSasCode: " + StringUtils.toString(request.getParameterMap()));}

		_rulesService.checkForPrivilege("UPDTRULE", "RuleTesterAction.runSasCode");

        // Get business unit.
        Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();

		// A missing or unparseable id becomes 0 here rather than throwing.
		Integer ruleId = getSafeInteger(request.getParameter("ruleId"));
		Integer baseRuleId = getSafeInteger(request.getParameter("baseRuleId"));

        // Get transaction definition.
        Long transactionId = new Long(getSafeInteger(request.getParameter("transactionId")).intValue());
        // The transaction id goes through getSafeInteger, so a bad value looks up transaction 0.
        TransactionDefinition transaction = _ruleReposService.getTransactionDefinition(transactionId);

		// The last argument is true only when the property rule_code_80_columns_ind is exactly
		// "1".
		RuleSyntaxChecker checker = new RuleSyntaxChecker(
				ruleId,
				baseRuleId,
				getSafeInteger(request.getParameter("version")).intValue(),
				getSafeInteger(request.getParameter("ruleTypeId")),
				transaction,
				request.getParameter("sasCode"),
				getSafeInteger(request.getParameter("queueId")),
				request.getParameter("alertType"),
				_multiOrgService.getMultiOrgNode(getSafeInteger(request.getParameter("multiOrgId"))),
		        getSafeInteger(request.getParameter("executionOrderType")).intValue(),
	            getSafeInteger(request.getParameter("executionOrderPriority")).intValue(),
                "1".equals(_rulesService.getProperty("rule_code_80_columns_ind")));

        String checkoutUser = request.getParameter("checkoutUser");
        // A blank checkoutUser parameter falls back to the session user name.
        checker.setCheckoutUser(StringUtil.isEmptyIgnoreSpace(checkoutUser) ? (String)request.getSession().getAttribute("username") : checkoutUser);

		// Run rule syntax check.
		checker.check();

		// Check dates.

		Date startDate = null;
		// Dates stay null until parsed. A ParseException leaves later dates unset and counts a
		// single date error.
		Date endDate = null;
		String dateMessage = "";
		int dateErrorCount = 0;
		// Both earlyDate and lateDate must be present, because equalsIgnoreCase is called on each
		// value directly.
		try{
			String source="user entry";
			String dateValue = request.getParameter("earlyDate");
            // The pattern is the configured web-app date format followed by " HH:mm:ss z", parsed
            // in the request's locale, so a typed date must include the time and a zone.
            String webAppDateTimeFormat = _configurationService.getSystemPropertyValue("webapp.date.format") + " HH:mm:ss z";
            Locale locale = request.getLocale();
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(webAppDateTimeFormat, locale);
			// The localized "earliest" text is matched without regard to case. It resolves, in
			// order, to the session's earliest transaction date, then the servlet context's, then
			// the epoch, new Date(0).
			if(dateValue.equalsIgnoreCase(ResourceBundleUtil.getString("rules.rule.sasTabControl.earliest.txt",request.getLocales()))) {
				HttpSession session = request.getSession();
				source="session";
				startDate = (Date)session.getAttribute("transactionEarliestDate");
				if(startDate==null) {
					source="application";
					startDate = (Date)session.getServletContext().getAttribute("transactionEarliestDate");
				}
				if(startDate==null) {
					source="epoch";
					startDate=new Date(0);
				}
			} else {
                startDate = dateTimeFormat.parse(dateValue);
            }
			if(log.isDebugEnabled()){log.info("Earliest date for rule test from " + source + dateTimeFormat.format(startDate));}

			source="user entry";
			dateValue = request.getParameter("lateDate");
			// The localized "latest" text resolves the same way, ending with the current time when
			// neither the session nor the context holds a date.
			if(dateValue.equalsIgnoreCase(ResourceBundleUtil.getString("rules.rule.sasTabControl.latest.txt",request.getLocales()))){
				HttpSession session = request.getSession();
				source="session";
				endDate = (Date)request.getSession().getAttribute("transactionLatestDate");
				if(endDate==null) {
					source="application";
					endDate = (Date)session.getServletContext().getAttribute("transactionLatestDate");
				}
				if(endDate==null) {
					source="today";
					endDate = new Date();
				}
			} else {
                endDate = dateTimeFormat.parse(dateValue);
			}
			if(log.isDebugEnabled()){log.info("Latest date for rule test from " + source + dateTimeFormat.format(endDate));}

			if(startDate != null && endDate != null){
				// Equal dates are rejected as well. Throwing ParseException routes this case into
				// the same catch that formats parse errors.
				if(startDate.compareTo(endDate) >= 0){
					throw new ParseException("ERROR: Start date is later than end date", 0);
				}
			}
		}
		catch(ParseException ex){
			// The message is HTML-escaped before it goes inside the red bold markup that is placed
			// ahead of the syntax log.
			dateMessage = "<b><font color='red'>" + escapeHtml(ex.getMessage()) + "</font></b><br>";
			dateErrorCount++;
		}


		// Run raptor unless user bypassed it.
		String obsCount = request.getParameter("obsCount");
		// "-1" as the observation count asks for a syntax check only. Any syntax or date error
		// also stops the run.
		if("-1".equals(obsCount) || checker.getErrorCount().intValue() > 0 || dateErrorCount > 0){

            // Display syntax check results.

            request.setAttribute("sasLog", dateMessage + checker.getDecoratedLog());
            // The error count reported is the syntax errors plus at most one date error.
            request.setAttribute("errorCount", new Integer(checker.getErrorCount().intValue() + dateErrorCount));
            request.setAttribute("warningCount", checker.getWarningCount());
            request.setAttribute("generatedCode", "*** Generated code is available only after Run or Debug ***");
            // A null codeGenOnly attribute marks the page as showing no generated code.
            request.setAttribute("codeGenOnly", null);
            request.setAttribute("inputRowCount", ZERO);
            request.setAttribute("resultsCount", ZERO);
            request.setAttribute("usedVariables", StringUtils.join(checker.getUsedVariables().keySet(), " "));
            request.setAttribute("changedVariables", StringUtils.join(checker.getChangedVariables().keySet(), " "));
            request.setAttribute("preRequisites", StringUtils.join(checker.getPreRequisiteLabelMap().keySet(), " "));
            request.setAttribute("errorLines", checker.getLogMessages());

            // Update rule in page.

            RuleItemImpl rule = new RuleItemImpl();
            // A temporary rule in the CODING workflow is built only to carry the used variables
            // and weak dependencies that the page displays as logRule.
            rule.setBaseRuleId(baseRuleId);
            rule.setWorkflow(Workflow.CODING);
            rule.setUsedVariables(new HashSet<String>(checker.getUsedVariables().values()));
            rule.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rule));

            request.setAttribute("logRule", rule);

		}
        else{

            List ruleIds = new ArrayList();
            // The rule is loaded by ruleId. getRuleItems must return at least one item, or get(0)
            // throws.
            ruleIds.add(getSafeInteger(request.getParameter("ruleId")));

            RuleItem rule = (RuleItem) _ruleReposService.getRuleItems(ruleIds).get(0);
            String accountPrefix = request.getParameter("account");
            String samplePercent = request.getParameter("samplePercent");
            String sampleKey = request.getParameter("sampleKey");
            // codeGenOnly matches "true" without regard to case, while debug needs the exact
            // string "1".
            boolean codeGenOnly = "true".equalsIgnoreCase(request.getParameter("codeGenOnly"));
            boolean debug = "1".equals(request.getParameter("debugFlag"));

            request.setAttribute("usedVariables", StringUtils.join(checker.getUsedVariables().keySet(), " "));
            request.setAttribute("changedVariables", StringUtils.join(checker.getChangedVariables().keySet(), " "));
            request.setAttribute("preRequisites", StringUtils.join(checker.getPreRequisiteLabelMap().keySet(), " "));
            // The stored rule's used variables are replaced with the ones this syntax check found,
            // so the dependencies reflect the submitted code.
            rule.setUsedVariables(new HashSet<String>(checker.getUsedVariables().values()));
            rule.setWeakDependencies(_rulesService.getWeakDependenciesForRule(rule));
            request.setAttribute("logRule", rule);

            // An empty string is passed as the sixth testRule argument. A ServiceException shows
            // its message as a single error; warningCount, generatedCode and the row counts are
            // then left unset.
            try{
                RuleTestBuilder ruleTester = _rulesService.testRule((RuleItemImpl) rule, startDate, endDate,
                        accountPrefix, "", obsCount, debug, codeGenOnly, samplePercent, sampleKey, businessUnitId);

                request.setAttribute("sasLog", ruleTester.getDecoratedLog());
                request.setAttribute("errorCount", ruleTester.getErrorCount());
                request.setAttribute("warningCount", ruleTester.getWarningCount());
                // The page shows the generated rule code followed by the executor code as one
                // text.
                request.setAttribute("generatedCode", ruleTester.getNakedGeneratedCode() + ruleTester.getExecutorCode());
                request.setAttribute("codeGenOnly", codeGenOnly ? "true" : null);
                request.setAttribute("inputRowCount", ruleTester.getObsCount());
                request.setAttribute("resultsCount", ruleTester.getResultsCount());
            }catch(ServiceException se){
                request.setAttribute("sasLog", "<font color='red'><b>" + se.getMessage() + "</b></font>");
                request.setAttribute("errorCount", 1);
            }
        }

        // Every handler except viewTable sets isTenantInstall.
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        if (log.isDebugEnabled()){log.info("Exiting showLog: " + request.getAttribute("sasLog") + "\n" +
                                                                 request.getAttribute("errorCount") + "\n" +
                                                                 request.getAttribute("warningCount") + "\n" +
                                                                 request.getAttribute("usedVariables") + "\n" +
                                                                 request.getAttribute("generatedCode"));}

		return mapping.findForward("success");
	}
	/**
	 * Cancels the test process identified by the request parameters and reports its return code,
	 * process id and status to the "cancelComplete" view.
	 */
	@CSRFProtect
	public ActionForward cancelProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	throws ApplicationException {
		_rulesService.checkForPrivilege("UPDTRULE", "RuleTesterAction.cancelProcess");

		// Read parms.
		RuleTestRaptorImpl sasServer = _rulesService.loadParms(request);

		// Cancel the process.
		sasServer.cancelProcess();

		// Display results.
		request.setAttribute("rc", sasServer.getRc());
		request.setAttribute("pid", sasServer.getPid());
		String status = sasServer.getProcessStatus();
		// Every "%" in the status is replaced, so "50%" is shown as "50 pct.". getProcessStatus
		// must not return null.
		status = status.replaceAll("%", " pct.");
		request.setAttribute("processStatus", status);
		request.setAttribute("baseRuleId", sasServer.getBaseRuleId());
		request.setAttribute("version", sasServer.getVersion());
		request.setAttribute("action", "cancelProcess");
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		if(log.isDebugEnabled()){
		log.debug("Exiting cancelProcess: "
		 + request.getAttribute("rc")
		 + ", " + request.getAttribute("pid")
		 + ", " + request.getAttribute("action")
		 + ", " + request.getAttribute("baseRuleId")
		 );
		}

		return mapping.findForward("cancelComplete");
	}




	/**
	 * Destroys the test connection described by the request parameters. Only the action name and
	 * tenant flag are reported to the "resetComplete" view.
	 */
	@CSRFProtect
	public ActionForward resetConnection(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	throws ApplicationException {
		_rulesService.checkForPrivilege("UPDTRULE", "RuleTesterAction.resetConnection");

		// Read parms.
		RuleTestRaptorImpl sasServer = _rulesService.loadParms(request);

		// Reset the connection.
		sasServer.destroy();

        // Display results.
        request.setAttribute("action", "resetConnection");
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        if(log.isDebugEnabled()){
            log.debug("Exiting resetConnection: "
             + request.getAttribute("action")
             );
        }

        return mapping.findForward("resetComplete");
	}

	/**
	 * Queries the status of the test process named by the request parameters. It reports the same
	 * attributes as cancelProcess, but to the "showStatus" view.
	 */
	public ActionForward requestStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	throws ApplicationException {
		_rulesService.checkForPrivilege("UPDTRULE", "RuleTesterAction.requestStatus");

		// Read parms.
		RuleTestRaptorImpl sasServer = _rulesService.loadParms(request);

		// Get process status for the parms.
		sasServer.showStatus();

		// Display results.
		request.setAttribute("rc", sasServer.getRc());
		sasServer.getPid();
		request.setAttribute("pid", sasServer.getPid());
		String status = sasServer.getProcessStatus();
		// Same "%" replacement as in cancelProcess, so both views show the status in the same
		// form.
		status = status.replaceAll("%", " pct.");
		request.setAttribute("processStatus", status);
		request.setAttribute("baseRuleId", sasServer.getBaseRuleId());
		request.setAttribute("version", sasServer.getVersion());
		request.setAttribute("action", "requestStatus");
        request.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		if(log.isDebugEnabled()){
		log.debug("Exiting requestStatus: "
		 + request.getAttribute("rc")
		 + ", " + request.getAttribute("pid")
		 + ", " + request.getAttribute("processStatus")
		 + ", " + request.getAttribute("action")
		 + ", " + request.getAttribute("baseRuleId")
		 );
		}

		return mapping.findForward("showStatus");
	}

	/**
	 * Converts a request parameter or a table cell to an Integer without throwing on bad input.
	 * Null, unparseable text, text with surrounding spaces and values outside int range all yield
	 * 0. For example, "12" gives 12, " 7" gives 0 and 12.0 gives 12.
	 */
	private Integer getSafeInteger(Object intObj){
		if(intObj == null){
			return new Integer(0);
		}
		String intStr;
		if(intObj instanceof String){
			intStr = (String)intObj;
		}
		else{
			// Objects that are not strings must be Numbers, because DecimalFormat.format runs
			// outside the try. Fractions are rounded half-even by default, so 2.5 becomes 2 and
			// 3.5 becomes 4.
			intStr = wholeNumber.format(intObj);
		}
		Integer safeInt = null;
		try{
			// Integer's string constructor accepts only an optional sign and digits. Any other
			// input lands in the catch and yields 0.
			safeInt = new Integer(intStr);
		}
		catch(Throwable th){
			safeInt = new Integer(0);
		}
		return safeInt;
	}

    /**
     * Escapes the five HTML-special characters and returns "" for null. For example, "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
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
     * Builds the false-positive ratio as {rawFired - firedFraud, firedFraud}, cutting each value
     * to a whole number. The parts returned by EstimationMetrics.getReducedRatio are joined with
     * ":". For example, 10 fired with 3 fraud passes {7, 3}.
     */
    private String getFalsePositiveRatio(double firedFraud, double rawFired) {
        // Get ratio.
        Long[] ratio = {(long)(rawFired-firedFraud), (long)firedFraud};
        String ardFalsePositiveTransactionRatio = StringUtils.join(EstimationMetrics.getReducedRatio(ratio),":");
        return ardFalsePositiveTransactionRatio;
    }

    /**
     * The first parameter only selects this overload, and its value is ignored. The named column
     * must hold a Double, or the cast or the unboxing throws, and viewTable's catch then logs it.
     */
    private double getNamedMetric(double returnType, Map row, String metricName) {
        double metricValue = (Double) row.get(metricName);
        return metricValue;
    }

    /**
     * Returns the named column as whole-number text through getSafeInteger. A missing column gives
     * "0" and 42.0 gives "42".
     */
    private String getNamedMetric(String returnType, Map row, String metricName) {
        String metricValue = getSafeInteger(row.get(metricName)).toString();
        return metricValue;
    }

}
