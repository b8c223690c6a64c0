/*
 * Serves the reporting screens as a Struts dispatch action. treeView and getReportFrm show pages,
 * and getReportFrm fills the criteria form with option lists. getReport and openPDF run the chosen
 * reports for an HTML page or a PDF export. A run goes form → getParameters (the criteria map for
 * the reporting service) → one or more runReport calls → getParameterValues (readable header
 * values), and results are left on the request and copied back onto the ReportForm. Most list
 * helpers have two modes: a null selection publishes the full option list as a request attribute,
 * and a non-null selection returns the matching labels for the header.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.lowagie.text.Document;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.ReportingService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core.ExportPdfModel;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.LocaleUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.actions.DispatchAction;
import org.extremecomponents.table.context.HttpServletRequestContext;
import org.extremecomponents.table.core.Preferences;
import org.extremecomponents.table.core.TableModelUtils;
import org.extremecomponents.table.core.TableProperties;

/**
 * Public methods with the mapping/form/request/response signature are the dispatch targets;
 * DispatchAction picks one by the value of the request parameter named in the action mapping. Raw
 * and unchecked warnings are suppressed because the services hand back raw lists of maps or domain
 * objects that are cast here.
 */
@SuppressWarnings({
	"unchecked", "rawtypes"
})
public class ReportingActions extends DispatchAction {
	// Audit logger under the "Audit.Manager." prefix plus the simple class name; it records each
	// report retrieval with its name and criteria, while log below takes ordinary errors.
	private static final Logger audit = LogManager.getLogger("Audit.Manager." + ReportingActions.class.getSimpleName());
	private static final Log log = LogFactory.getLog(ReportingActions.class);

	// Registry, services and bundle helper are set only in the constructor and never reassigned,
	// so requests handled by this instance share them and keep no per-request state in fields.
	private AppRegistry _appRegistry;
	private StrategyService _strategyService;
	private ReportingService _reportingService;
	private QueueService _queueService;
	private ConfigurationService _configService;
	// Supplies the localized report names and the "all" label used in report headers.
	private ResourceBundleUtil resourceBundleUtil = null;

	// Services are looked up by bean name; a bean of another type fails here with a
	// ClassCastException, before any request is handled.
	public ReportingActions() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_reportingService = (ReportingService)_appRegistry.getBean("reportingService");
		_configService = (ConfigurationService)_appRegistry.getBean("configurationService");
		_strategyService = (StrategyService)_appRegistry.getBean("strategyService");
		_queueService = (QueueService)_appRegistry.getBean("queueService");
		resourceBundleUtil = _appRegistry.getResourceBundleUtil();
	}

	public ActionForward treeView(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res) throws ApplicationException {

		return (mapping.findForward("treeView"));
	}

	// Prepares the criteria form. params is a comma-separated list of criterion tokens. Each known
	// token either sets a flag attribute read by the page or calls a list helper with a null
	// selection, which makes the helper publish its full option list. Unknown tokens are skipped,
	// and a null params value throws NullPointerException at the split.
	public ActionForward getReportFrm(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res) throws ApplicationException {
		ReportForm repFrm = (ReportForm)form;
		req.setAttribute("reportSpecs", repFrm.getReportSpecs());

		// Example: "time,strategy,queue" gives three tokens, so setSelectionSize picks 12, time is
		// set to "y", and strategyListR and queueList are published.
		String[] params = repFrm.getParams().split(",");
		setSelectionSize(req, params.length);

		for (String element : params) {
			if ("time".equals(element)) {
				req.setAttribute("time", "y");
			} else if ("strategy".equals(element)) {
				getStrategyList(req, null);
			} else if ("queue".equals(element)) {
				getQueueList(req, null);
			} else if ("group".equals(element)) {
				getGroupList(req, null);
			} else if ("supervisor".equals(element)) {
				getSupervisorList(req, null);
			} else if ("agent".equals(element)) {
				getAgentList(req, null);
			} else if ("fraudType".equals(element)) {
				getFraudTypeList(req, null);
			} else if ("blockCode".equals(element)) {
				getBlockCodeList(req);
			} else if ("countryCode".equals(element)) {
				getCountryCodeList(req, null);
			} else if ("entity".equals(element)) {
				req.setAttribute("entity", "y");
			} else if ("serviceMode".equals(element)) {
				req.setAttribute("serviceMode", "y");
			} else if ("newSched".equals(element)) {
				req.setAttribute("newSched", "y");
			} else if ("activityType".equals(element)) {
				getActivityTypeList(req, null);
			} else if ("bu".equals(element)) {
				getBUList(req, null);
			} else if ("alertType".equals(element)) {
				// getAlertTypeList takes no request, so its result is stored here under alertType.
				req.setAttribute("alertType", getAlertTypeList(null));
			} else if ("multiOrg".equals(element)) {
				getMultiOrgList(req, null);
			} else if ("bu_rh".equals(element)) {
				// The _rh variants also pass the form's report type through to the service.
				getRH_BUList(req, null, repFrm.getReportType());
			} else if ("multiOrg_rh".equals(element)) {
				getRH_MultiOrgList(req, null, repFrm.getReportType());
			} else if ("strategy_rh".equals(element)) {
				getRH_StrategyList(req, null, repFrm.getReportType());
			} else if ("queue_rh".equals(element)) {
				getRH_QueueList(req, null, repFrm.getReportType());
			} else if ("rule_rh".equals(element)) {
				getRH_RuleList(req, null, repFrm.getReportType());
			} else if ("alertType_rh".equals(element)) {
				getRH_AlertTypeList(req, null, repFrm.getReportType());
			} else if ("resultName_rh".equals(element)) {
				getRH_resultNameList(req, null);
			} else if ("ruleState_rh".equals(element)) {
				req.setAttribute("ruleState", "true");
			} else if ("mcc_rh".equals(element)) {
				getRH_MccList(req, null);
			} else if ("country_rh".equals(element)) {
				getRH_MerCountryList(req, null);
			} else if ("tdr".equals(element)) {
				req.setAttribute("reportDataSource", "sor");
			} else if ("scoreMulti".equals(element)) {
				req.setAttribute("scoreMulti", "true");
			} else if ("scoreSingle".equals(element)) {
				req.setAttribute("scoreSingle", "true");
			} else if ("callResult".equals(element)) {
				getCallResultList(req, null);
			}
		}

		// Runs after the token loop, so the calendar settings are on the request whatever tokens
		// were listed.
		LocalizedCalendarUtil.configureRequest(req);
		return (mapping.findForward("viewReportFrm"));
	}

	// Runs the reports for the HTML view. Masking settings go on the request before generation. A
	// failure while localizing the currency format is only logged, and the page is still shown.
	// Errors from generateReport are not caught and propagate to the caller.
	@Audit(action = "VIEW")
	public ActionForward getReport(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res) throws ApplicationException {
		MaskingWebUtil.configureRequest(req);

		generateReport(form, req);
		try {
			// currencyFormat is a servlet-context attribute. It is localized for the best
			// supported locale taken from the request's Accept-Language list.
			String currencyFormat = (String) req.getSession().getServletContext().getAttribute("currencyFormat");
			Locale userLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
			req.setAttribute("currencyFormat", LocaleUtil.getLocalizedCurrencyFormat(currencyFormat, userLocale));
			req.setAttribute("userLocale", userLocale);
		} catch (Exception e) {
			log.error("Failed to get localized currency format.", e);
		}
		return (mapping.findForward("getReport"));
	}

	// Shared by getReport and openPDF. It builds the criteria map and runs one or more reports. On
	// the request it leaves the report rows, report types, header values, criteria, and configured
	// header and footer text; on the form it sets the report list and types. report and
	// reportTypes are filled in step, so entry i of one names entry i of the other.
	private void generateReport(ActionForm form, HttpServletRequest req) throws ApplicationException, ServiceException {
		ActionServlet as = getServlet();

		ServletContext application = as.getServletConfig().getServletContext();
		// Backslashes in the real path, as in Windows paths, become forward slashes so the page
		// gets one separator style.
		String basePath = application.getRealPath("");
		if (StringUtils.contains(basePath, "\\")) {
			basePath = StringUtils.replace(basePath, "\\", "/");
		}
		req.setAttribute("basePath", basePath);

		ReportForm reportForm = (ReportForm)form;
		// Only the report types known to getReportNameMessageKey get a name; every other type gets
		// an empty string.
		reportForm.setReportName(getReportName(reportForm.getReportType(), req.getLocale()));

		List report = new ArrayList();
		List<String> reportTypes = new ArrayList<String>();
		Map<String, Object> parameterList = null;
		audit.debug("Retrieving report {} ...", reportForm.getReportName());

		// "none" means the report takes no criteria, and parameterList stays null unless a branch
		// below creates it. The data source "db" defaults to "sor". It becomes "tdr" only when
		// ",tdr" occurs, that is when tdr follows another token; params starting with "tdr" keep
		// "sor".
		if (!"none".equals(reportForm.getParams())) {
			parameterList = getParameters(reportForm);
			parameterList.put("db", "sor");
			if (reportForm.getParams().contains(",tdr")) {
				parameterList.put("db", "tdr");
			}
		}

		report.clear();
		// In the multi case reportTypes holds comma-separated sub-report types. All of them share
		// one parameter map that is changed in place, so a value put for one sub-report stays in
		// the map for those after it.
		if ("multi".equals(reportForm.getReportNum())) {
			String[] reports = reportForm.getReportTypes().split(",");
			if (parameterList == null) {
				parameterList = new HashMap<String, Object>();
			}
			for (String element : reports) {
				// Score-band reports expand per selected score. Each score1 to score4 found in
				// scoreMulti sets FRAUD_SCORE_INDEX and runs the report twice, first with
				// summary="y", then without. Example: scoreMulti {"score1","score3"} yields four
				// reports, summary and detail for index 1, then summary and detail for index 3.
				// scoreMulti must be non-null here.
				if ("viewAlertsScoreBand".equals(element)) {
					for (int i = 0; i < reportForm.getScoreMulti().length; i++) {
						if ("score1".equals(reportForm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "1");
							element = "viewAlertsScoreBand";

							//add summary to top of report(s) page
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							// The second run differs from the first only by the missing summary
							// key.
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
						if ("score2".equals(reportForm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "2");
							element = "viewAlertsScoreBand";

							//add summary to top of report(s) page
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
						if ("score3".equals(reportForm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "3");
							element = "viewAlertsScoreBand";

							//add summary to top of report(s) page
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
						if ("score4".equals(reportForm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "4");
							element = "viewAlertsScoreBand";

							//add summary to top of report(s) page
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
					}
				} else {
					// Every other sub-report runs once with the shared map as it stands at that
					// point.
					report.add(_reportingService.runReport(element, parameterList));
					reportTypes.add(element);
				}
			} //for
		} else {

			// The country table is capped at five pages of rows: the table.rowsDisplayed
			// preference times 5. For example, 15 rows per page gives maxRows 75. A missing or
			// non-numeric preference makes parseInt throw.
			if ("viewTransByCountry".equals(reportForm.getReportType())) {

				Preferences preferences = new TableProperties();
				HttpServletRequestContext context = new HttpServletRequestContext(req);
				preferences.init(null, TableModelUtils.getPreferencesLocation(context));
				int maxRows = Integer.parseInt(preferences.getPreference("table.rowsDisplayed")) * 5;
				if (parameterList == null) {
					parameterList = new HashMap<String, Object>();
				}
				parameterList.put("maxRows", maxRows);
			}

			if ("viewCallControl".equals(reportForm.getReportType())) {
				// Call control builds its multi-org selector. multiOrgLs holds every multi-org,
				// fetched with a null selection, and selMultiOrgLs holds only the chosen ones.
				List<Map<String, Object>> multiOrgList = _reportingService.getMultiOrgList(null);
				List<Map<String, Object>> selMultiOrgList = new ArrayList<Map<String, Object>>();
				List<Integer> sList = new ArrayList<Integer>();
				String[] selMultiOrgs = new String[0];
				if (reportForm.getSelMultiOrgs() != null) {
					String selMultiOrg = reportForm.getSelMultiOrgs();
					selMultiOrgs = selMultiOrg.split(",");

					for (String selected : selMultiOrgs) {
						// Each selected ID must parse as an integer, or Integer.valueOf throws
						// NumberFormatException.
						Integer s = Integer.valueOf(selected);
						sList.add(s);
					}

					selMultiOrgList = _reportingService.getMultiOrgList(selMultiOrgs);
					// When a selection exists, the parameter map is replaced by a new one holding
					// only selMultiOrgs, so criteria built by getParameters are not passed to this
					// report.
					parameterList = new HashMap<String, Object>();
					parameterList.put("selMultiOrgs", selMultiOrgs);
				}
				req.setAttribute("selMultiOrgLs", selMultiOrgList);
				// Entries get sltd="selected" or "" only when at least one ID was selected; with
				// no selection no map gets an sltd key. The service's Integer IDs compare with the
				// parsed selection by value, so "4" matches multiOrgID 4.
				for (int i = 0; i < multiOrgList.size(); i++) {
					Integer moId = (Integer)multiOrgList.get(i).get("multiOrgID");

					if (sList.size() != 0) {
						if (sList.contains(moId)) {
							multiOrgList.get(i).put("sltd", "selected");
						} else {
							multiOrgList.get(i).put("sltd", "");
						}
					}
				}
				req.setAttribute("multiOrgLs", multiOrgList);
			}

			// The single-report case always runs exactly one report. Its map may be null when
			// params is "none".
			report.add(_reportingService.runReport(reportForm.getReportType(), parameterList));
			reportTypes.add(reportForm.getReportType());
		}

		req.setAttribute("report", report);
		reportForm.setReportList(report);
		req.setAttribute("reportType", reportTypes);

		reportForm.setFrmReportTypes(reportTypes);

		// Header values are computed after the reports have run. getParameterValues can overwrite
		// arrays on the form from orig_* values.
		req.setAttribute("headerParams", getParameterValues(reportForm, req));
		req.setAttribute("params", parameterList);
		// Both rules-fired types also get the raw criteria under rulesFiredParams; for
		// viewDetailedRulesFired, getParameterValues returns only the report names.
		if ("viewRulesFired".equals(reportForm.getReportType()) || "viewDetailedRulesFired".equals(reportForm.getReportType())) {
			req.setAttribute("rulesFiredParams", parameterList);
		}

		// set any header info
		req.setAttribute("division", _configService.getSystemPropertyValue("reports.header.division"));
		req.setAttribute("reportFooter", _configService.getSystemPropertyValue("reports.company.footer"));

		req.setAttribute("translations", reportForm.getTranslations());
		req.setAttribute("labels", reportForm.getLabels());

		req.setAttribute("reportSpecs", reportForm.getReportSpecs());

		req.setAttribute("scoreMulti", reportForm.getScoreMulti());
		req.setAttribute("scoreSingle", reportForm.getScoreSingle());

		// Call results are resolved here straight from the form's selection, which may be null.
		req.setAttribute("callResultList", _reportingService.getCallResultList(reportForm.getCallResult()));

		req.setAttribute("reportHeaderDate", reportForm.getReportHeaderDate());

		// The guard skips building the criteria text when info logging is off.
		if (audit.isInfoEnabled()) {
			audit.info("Retrieved report {} with criteria {}.", reportForm.getReportName(), reportForm.getReportCriteria());
		}
	}

	// A date of the criteria page, in the application's date-time or date format, as the timestamp text
	// the report statements compare with (yyyy-MM-dd HH:mm:ss); other text is passed as it is.
	private String toTimestampText(String date) {
		// The date-time pattern is tried before the date-only pattern, so a value with a time
		// keeps it; a date-only match becomes midnight, 00:00:00. A null pattern is skipped.
		for (String pattern : new String[] { _configService.getSystemPropertyValue("webapp.date.time.format", null),
				_configService.getSystemPropertyValue("webapp_date_format", null) }) {
			if (date != null && pattern != null) {
				// A new formatter per call, because SimpleDateFormat keeps mutable parse state; no
				// formatter is shared between concurrent requests.
				java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
				// Non-lenient parsing rejects out-of-range fields, such as a thirteenth month,
				// instead of rolling them into the next year.
				format.setLenient(false);
				java.text.ParsePosition position = new java.text.ParsePosition(0);
				java.util.Date parsed = format.parse(date.trim(), position);
				// Parsing stops at the first character it cannot use, so the position check
				// demands that the whole trimmed text be consumed. Without it, the date-only
				// pattern would accept the date part of a date-time value and drop the time.
				if (parsed != null && position.getIndex() == date.trim().length()) {
					return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(parsed);
				}
			}
		}
		// Null or unparseable text passes through unchanged, so the service receives the original
		// string.
		return date;
	}

	// Builds the criteria map for runReport. Multi-valued criteria follow one pattern. When the
	// form's array is set, it is stored together with a comma-joined string; strategy {"3","7"}
	// gives strategyString "3,7". When only the string is set, it is split back into the array,
	// and with neither the key maps to null. Later puts overwrite earlier ones, which the
	// serviceMode, FRAUD_SCORE_INDEX and orig_* steps rely on.
	private Map<String, Object> getParameters(ReportForm repFrm) throws ApplicationException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("dateType", repFrm.getDateType());

		// Only startDate is checked; once it is set, endDate is converted as well, null or not.
		if (repFrm.getStartDate() != null) {
			parameters.put("startDate", toTimestampText(repFrm.getStartDate()));
			parameters.put("endDate", toTimestampText(repFrm.getEndDate()));
		}

		// The first ten characters of the raw form dates are compared before any conversion. Both
		// dates must therefore be non-null and at least that long, and equal prefixes put sameDay
		// into the map.
		if ("viewAgentTime".equals(repFrm.getReportType())) {
			// check if consecutive or same day report
			String startDate = repFrm.getStartDate().substring(0, 10);
			String endDate = repFrm.getEndDate().substring(0, 10);
			if (startDate.equals(endDate)) {
				parameters.put("sameDay", "true");
			}
		}

		if ("viewTransByCountry".equals(repFrm.getReportType())) {
			// obtain available countries for selected activityType
			parameters.put("cols", _reportingService.getAvailCols(repFrm.getActivityType()));
		}

		if ("viewNewAvailInventory".equals(repFrm.getReportType()) || "viewSchedAvailInventory".equals(repFrm.getReportType())) {
			// populate time param
			List<String> time = new ArrayList<String>();
			// Hours from startTime to endTime inclusive, as strings. For example, 8 to 11 gives
			// "8","9","10","11", a start after the end gives an empty list, and non-numeric text
			// throws NumberFormatException.
			for (int i = Integer.parseInt(repFrm.getStartTime()); i <= Integer.parseInt(repFrm.getEndTime()); i++) {
				time.add(String.valueOf(i));
			}
			parameters.put("time", time);
		}

		if (repFrm.getStrategy() != null) {
			parameters.put("strategies", repFrm.getStrategy());

			// The array must be non-empty, since element 0 starts the joined string; the same
			// holds for each array joined below.
			String strategyString = repFrm.getStrategy()[0];
			for (int i = 1; i < repFrm.getStrategy().length; i++) {
				strategyString += ("," + repFrm.getStrategy()[i]);
			}
			parameters.put("strategyString", strategyString);
		} else {
			String[] strategies = null;
			if (repFrm.getStrategyString() != null) {
				strategies = repFrm.getStrategyString().split(",");
			}
			parameters.put("strategies", strategies);
		}
		// sel* values are single choices and are copied as they are, without joining or splitting.
		if (repFrm.getSelStrategy() != null) {
			parameters.put("selStrategy", repFrm.getSelStrategy());
		}

		if (repFrm.getBusinessUnit() != null) {
			parameters.put("businessUnits", repFrm.getBusinessUnit());

			String businessUnitString = repFrm.getBusinessUnit()[0];
			for (int i = 1; i < repFrm.getBusinessUnit().length; i++) {
				businessUnitString += ("," + repFrm.getBusinessUnit()[i]);
			}
			parameters.put("businessUnitString", businessUnitString);
		} else {
			String[] businessUnits = null;
			if (repFrm.getBusinessUnitString() != null) {
				businessUnits = repFrm.getBusinessUnitString().split(",");
			}
			parameters.put("businessUnits", businessUnits);
		}
		if (repFrm.getSelBusinessUnit() != null) {
			parameters.put("selBusinessUnit", repFrm.getSelBusinessUnit());
		}

		if (repFrm.getMultiOrg() != null) {
			parameters.put("multiOrgs", repFrm.getMultiOrg());

			String multiOrgString = repFrm.getMultiOrg()[0];
			for (int i = 1; i < repFrm.getMultiOrg().length; i++) {
				multiOrgString += ("," + repFrm.getMultiOrg()[i]);
			}
			parameters.put("multiOrgString", multiOrgString);
		} else {
			String[] multiOrgs = null;
			if (repFrm.getMultiOrgString() != null) {
				multiOrgs = repFrm.getMultiOrgString().split(",");
			}
			parameters.put("multiOrgs", multiOrgs);
		}
		if (repFrm.getSelmultiOrg() != null) {
			parameters.put("selmultiOrg", repFrm.getSelmultiOrg());
		}

		if (repFrm.getAlertType() != null) {
			parameters.put("alertTypes", repFrm.getAlertType());

			String alertTypeString = repFrm.getAlertType()[0];
			for (int i = 1; i < repFrm.getAlertType().length; i++) {
				alertTypeString += ("," + repFrm.getAlertType()[i]);
			}
			parameters.put("alertTypeString", alertTypeString);
		} else {
			String[] alertTypes = null;
			if (repFrm.getAlertTypeString() != null) {
				alertTypes = repFrm.getAlertTypeString().split(",");
			}
			parameters.put("alertTypes", alertTypes);
		}
		if (repFrm.getSelalertType() != null) {
			parameters.put("selalertType", repFrm.getSelalertType());
		}

		if (repFrm.getQueue() != null) {
			parameters.put("queues", repFrm.getQueue());

			String queueString = repFrm.getQueue()[0];
			for (int i = 1; i < repFrm.getQueue().length; i++) {
				queueString += ("," + repFrm.getQueue()[i]);
			}
			parameters.put("queueString", queueString);
		} else {
			String[] queues = null;
			if (repFrm.getQueueString() != null) {
				queues = repFrm.getQueueString().split(",");
			}
			parameters.put("queues", queues);
		}

		if (repFrm.getSelQueue() != null) {
			parameters.put("selQueue", repFrm.getSelQueue());
		}

		if (repFrm.getGroup() != null) {
			parameters.put("groups", repFrm.getGroup());
		}

		// selGroup is skipped when empty as well as when null, unlike the other sel* values.
		if (repFrm.getSelGroup() != null && !"".equals(repFrm.getSelGroup())) {
			parameters.put("selGroup", repFrm.getSelGroup());
		}
		if (repFrm.getSupervisor() != null) {
			parameters.put("supervisors", repFrm.getSupervisor());
		}

		if (repFrm.getSelSupervisor() != null) {
			parameters.put("selSupervisor", repFrm.getSelSupervisor());
		}

		if (repFrm.getSelAlert() != null) {
			parameters.put("selAlert", repFrm.getSelAlert());
		}

		if (repFrm.getAgent() != null) {
			parameters.put("agents", repFrm.getAgent());
		}

		if (repFrm.getSelAgent() != null) {
			// selAgent is trimmed, so spaces around the form value do not reach the service.
			parameters.put("selAgent", repFrm.getSelAgent().trim());
		}

		if (repFrm.getCountryCode() != null) {
			parameters.put("countryCode", repFrm.getCountryCode());
		}

		if (repFrm.getActivityType() != null) {
			parameters.put("transactionType", repFrm.getActivityType());
		}

		if (repFrm.getFraudType() != null) {
			parameters.put("fraudTypes", repFrm.getFraudType());

			// The chosen fraud types are copied into the form's fraudTypeValues, and selFraudTypes
			// is put even when null. When no array is chosen, the comma-separated selFraudTypes
			// string supplies the fraudTypes array instead.
			repFrm.setFraudTypeValues(repFrm.getFraudType());
			parameters.put("selFraudTypes", repFrm.getSelFraudTypes());
		} else {
			if (repFrm.getSelFraudTypes() != null) {
				String selFrauds = repFrm.getSelFraudTypes();
				String[] selFraudValues = selFrauds.split(",");
				parameters.put("fraudTypes", selFraudValues);
			}
		}
		if (repFrm.getSelFraudTypes() != null) {
			parameters.put("selFraudTypes", repFrm.getSelFraudTypes());
		}

		if (repFrm.getSysBlockCode() != null) {
			parameters.put("sysBlockCodes", repFrm.getSysBlockCode());
		}
		if (repFrm.getTransBlockCode() != null) {
			parameters.put("transBlockCodes", repFrm.getTransBlockCode());
		}

		if (repFrm.getEntity() != null) {
			parameters.put("entity", repFrm.getEntity());
		}

		if (repFrm.getOutIn() != null) {
			parameters.put("serviceMode", repFrm.getOutIn());
		}
		// selOutIn is put after outIn, so when both are set selOutIn wins.
		if (repFrm.getSelOutIn() != null) {
			parameters.put("serviceMode", repFrm.getSelOutIn()); // "hidden" out/in use
		}

		if (repFrm.getTz() != null) {
			parameters.put("tz", repFrm.getTz());
		}

		if (repFrm.getRule() != null) {
			parameters.put("rules", repFrm.getRule());

			String ruleString = repFrm.getRule()[0];
			for (int i = 1; i < repFrm.getRule().length; i++) {
				ruleString += ("," + repFrm.getRule()[i]);
			}
			parameters.put("ruleString", ruleString);
		} else {
			String[] rules = null;
			if (repFrm.getRuleString() != null) {
				rules = repFrm.getRuleString().split(",");
			}
			parameters.put("rules", rules);
		}

		if (repFrm.getRuleState() != null) {
			parameters.put("ruleState", repFrm.getRuleState());
		}

		// Starts from the form's fraudScoreIndex. Each score1 to score4 found in scoreSingle
		// overwrites it, so the last match in array order wins; {"score2","score4"} gives "4".
		parameters.put("FRAUD_SCORE_INDEX", repFrm.getFraudScoreIndex());
		if (repFrm.getScoreSingle() != null) {
			for (int i = 0; i < repFrm.getScoreSingle().length; i++) {
				if ("score1".equals(repFrm.getScoreSingle()[i])) {
					parameters.put("FRAUD_SCORE_INDEX", "1");
				}
				if ("score2".equals(repFrm.getScoreSingle()[i])) {
					parameters.put("FRAUD_SCORE_INDEX", "2");
				}
				if ("score3".equals(repFrm.getScoreSingle()[i])) {
					parameters.put("FRAUD_SCORE_INDEX", "3");
				}
				if ("score4".equals(repFrm.getScoreSingle()[i])) {
					parameters.put("FRAUD_SCORE_INDEX", "4");
				}
			}
		}

		if (repFrm.getScoreMulti() != null) {
			parameters.put("scoreMulti", repFrm.getScoreMulti());
		}

		if (repFrm.getMinScore() != null) {
			parameters.put("minScore", repFrm.getMinScore());
		}
		if (repFrm.getMaxScore() != null) {
			parameters.put("maxScore", repFrm.getMaxScore());
		}

		if (repFrm.getResultNames() != null) {
			parameters.put("resultNames", repFrm.getResultNames());
		}

		if (repFrm.getMcc() != null) {
			// mcc holds a list copy of the array from getRH_MccList rather than the array itself;
			// that helper ignores its request argument.
			parameters.put("mcc", getRH_MccList(null, repFrm.getMcc()));

			String mccString = repFrm.getMcc()[0];
			for (int i = 1; i < repFrm.getMcc().length; i++) {
				mccString += ("," + repFrm.getMcc()[i]);
			}
			parameters.put("mccString", mccString);
		} else {
			String[] mccs = null;

			if (repFrm.getMccString() != null) {
				mccs = repFrm.getMccString().split(",");
			}
			parameters.put("mcc", mccs);
		}

		if (repFrm.getMerCountry() != null) {
			// With a non-null selection, getRH_MerCountryList returns before touching the request,
			// so passing null for it is accepted.
			parameters.put("merCountry", getRH_MerCountryList(null, repFrm.getMerCountry()));

			String merCountryString = repFrm.getMerCountry()[0];
			for (int i = 1; i < repFrm.getMerCountry().length; i++) {
				merCountryString += ("," + repFrm.getMerCountry()[i]);
			}
			parameters.put("merCountryString", merCountryString);
		} else {
			String[] merCountries = null;
			if (repFrm.getMerCountryString() != null) {
				merCountries = repFrm.getMerCountryString().split(",");
			}
			parameters.put("merCountry", merCountries);
		}

		if (repFrm.getSelReportDate() != null) {
			parameters.put("reportDate", repFrm.getSelReportDate());
		}

		if (repFrm.getSelRuleName() != null) {
			parameters.put("ruleName", repFrm.getSelRuleName());
		}
		if (repFrm.getSelAlertTypeName() != null) {
			parameters.put("alertTypeName", repFrm.getSelAlertTypeName());
		}

		//for rules fired...
		String origVals = "";
		// The orig_* strings come last and replace the array values set above for the same keys.
		// The joined *String entries stay as they were. Example: orig_queues "2,5" sets queues to
		// {"2","5"} whatever queue held.
		if (repFrm.getOrig_businessUnits() != null) {
			origVals = repFrm.getOrig_businessUnits();
			String[] origValues = origVals.split(",");
			parameters.put("businessUnits", origValues);
		}
		if (repFrm.getOrig_strategies() != null) {
			origVals = repFrm.getOrig_strategies();
			String[] origValues = origVals.split(",");
			parameters.put("strategies", origValues);
		}
		if (repFrm.getOrig_queues() != null) {
			origVals = repFrm.getOrig_queues();
			String[] origValues = origVals.split(",");
			parameters.put("queues", origValues);
		}
		if (repFrm.getOrig_rules() != null) {
			origVals = repFrm.getOrig_rules();
			String[] origValues = origVals.split(",");
			parameters.put("rules", origValues);
		}
		if (repFrm.getOrig_multiOrgs() != null) {
			origVals = repFrm.getOrig_multiOrgs();
			String[] origValues = origVals.split(",");
			parameters.put("multiOrgs", origValues);
		}
		if (repFrm.getOrig_alertTypes() != null) {
			origVals = repFrm.getOrig_alertTypes();
			String[] origValues = origVals.split(",");
			parameters.put("alertTypes", origValues);
		}

		// callResults holds the raw array; with no selection the key is left out.
		if (repFrm.getCallResult() != null) {
			parameters.put("callResults", repFrm.getCallResult());
		}

		return parameters;
	}

	// Builds the header values shown above the report: the report-name keys, reportID, and a
	// readable label list for each criterion token, with the "all" label where nothing was chosen.
	// Unlike getParameters, it turns IDs into names through the list helpers, each called with a
	// non-null selection so it returns labels instead of publishing options. Its _rh branches
	// write orig_* values back onto the form's arrays, so the form changes as a side effect.
	private Map getParameterValues(ReportForm repFrm, HttpServletRequest req) throws ApplicationException {
		Map parameters = new HashMap();

		// reportName holds header message keys for the multi-part report types, then the form's
		// report name as the last entry.
		List<String> reportName = new ArrayList<String>();
		if ("viewFraudDetection".equals(repFrm.getReportType())) {
			reportName.add("fraudDetectionByStrategyQueueCard");
			reportName.add("fraudDetectionByStrategyFraudType");
			reportName.add("fraudDetectionByFraudType");
		} else if ("viewFraudSummary".equals(repFrm.getReportType())) {
			reportName.add("fraudSummaryByStrategyQueue");
			reportName.add("fraudSummaryByStrategy");
		} else if ("viewWorkUnitFSR".equals(repFrm.getReportType())) {
			reportName.add("workUnitFraudSummaryByStrategyQueue");
			reportName.add("workUnitFraudSummaryByStrategy");
		} else if ("viewFalsePositives".equals(repFrm.getReportType()) && "multi".equals(repFrm.getReportNum())) {
			reportName.add("fraudQueueFalsePositivesByStrategyQueue");
			reportName.add("fraudQueueFalsePositivesByStrategy");
			reportName.add("fraudQueueFalsePositivesByFraudType");
		} else if ("viewNewCasesSched".equals(repFrm.getReportType())) {
			reportName.add("newAlertsScheduledByStrategyQueue");
			reportName.add("newAlertsScheduledByStrategy");
		} else if ("viewAgentTime".equals(repFrm.getReportType())) {
			reportName.add("agentTimeAnalysisDetail");
			reportName.add("agentTimeAnalysisSummary");
		} else if ("viewAlertsScoreBand".equals(repFrm.getReportType())) {
			// Two keys are added per scoreMulti entry. generateReport likewise runs a summary and
			// a detail report for each recognized score. scoreMulti must be non-null for this
			// type.
			for (int i = 0; i < repFrm.getScoreMulti().length; i++) {
				reportName.add("alertsByScoreBandSummary");
				reportName.add("alertsByScoreBand");
			}
		}
		reportName.add(repFrm.getReportName());
		parameters.put("reportName", reportName);

		// Returns before reportID and the criteria headers are added.
		if ("viewDetailedRulesFired".equals(repFrm.getReportType())) {
			// use params from viewRulesFired
			return parameters;
		}

		if (repFrm.getCallResult() != null) {
			parameters.put("callResult", getCallResultList(req, repFrm.getCallResult()));
		}

		// A reportID posted with the form wins. Otherwise the system property
		// reports.reportID.<reportType> supplies it, for example reports.reportID.viewAgentTime.
		if (repFrm.getReportID() == null) {
			parameters.put("reportID", _configService.getSystemPropertyValue("reports.reportID." + repFrm.getReportType()));
		} else {
			parameters.put("reportID", repFrm.getReportID());
		}

		// all holds the single localized "all" label and is reused for each criterion left empty.
		List all = new ArrayList();
		all.add(resourceBundleUtil.getString("fcm.reports.form.all.txt", req.getLocale()));

		if (!"none".equals(repFrm.getParams())) {
			// A single headerDate takes the place of the start and end pair.
			if (repFrm.getHeaderDate() != null) {
				parameters.put("headerDate", repFrm.getHeaderDate());
			} else {
				parameters.put("headerStartDate", repFrm.getHeaderStartDate());
				parameters.put("headerEndDate", repFrm.getHeaderEndDate());
			}

			String[] params = repFrm.getParams().split(",");
			for (String element : params) {
				if ("time".equals(element)) {
					parameters.put("headerStartTime", repFrm.getHeaderStartTime());
					parameters.put("headerEndTime", repFrm.getHeaderEndTime());
				} else if ("strategy".equals(element)) {
					if (repFrm.getStrategy() != null) {
						if ("viewRulesFired".equals(repFrm.getReportType())) {
							parameters.put("strategies", getRH_StrategyList(req, repFrm.getStrategy(), repFrm.getReportType()));
						} else {
							parameters.put("strategies", getStrategyList(req, repFrm.getStrategy()));
						}
					}

				} else if ("strategy_rh".equals(element)) {
					// for rules fired only
					if (repFrm.getOrig_strategies() != null) {
						// The form's strategy array is replaced by the original selection, so the
						// header shows it and the form keeps the change for later reads.
						repFrm.setStrategy(repFrm.getOrig_strategies().split(","));
					}

					if (repFrm.getStrategy() != null) {
						parameters.put("strategies", getRH_StrategyList(req, repFrm.getStrategy(), repFrm.getReportType()));
					} else {
						String[] strategy = null;
						if (repFrm.getStrategyString() != null) {
							strategy = repFrm.getStrategyString().split(",");
						}
						parameters.put("strategies", getRH_StrategyList(req, strategy, repFrm.getReportType()));
					}
				} else if ("queue".equals(element)) {
					if (repFrm.getQueue() != null) {
						if ("viewRulesFired".equals(repFrm.getReportType())) {
							parameters.put("queues", getRH_QueueList(req, repFrm.getQueue(), repFrm.getReportType()));
						} else {
							parameters.put("queues", getQueueList(req, repFrm.getQueue()));
						}
					}
				} else if ("queue_rh".equals(element)) {
					// for rules fired only
					if (repFrm.getOrig_queues() != null) {
						repFrm.setQueue(repFrm.getOrig_queues().split(","));
					}

					if (repFrm.getQueue() != null) {
						parameters.put("queues", getRH_QueueList(req, repFrm.getQueue(), repFrm.getReportType()));
					} else {
						String[] queue = null;
						if (repFrm.getQueueString() != null) {
							queue = repFrm.getQueueString().split(",");
						}
						// With no array set, the labels from queueString are stored under the key
						// "queue".
						parameters.put("queue", getRH_QueueList(req, queue, repFrm.getReportType()));
					}
				} else if ("group".equals(element)) {
					if (repFrm.getGroup() != null) {
						parameters.put("groups", getGroupList(req, repFrm.getGroup()));
					}
				} else if ("supervisor".equals(element)) {
					if (repFrm.getSupervisor() != null) {
						parameters.put("supervisors", getSupervisorList(req, repFrm.getSupervisor()));
					}
				} else if ("agent".equals(element)) {
					if (repFrm.getAgent() != null) {
						parameters.put("agents", getAgentList(req, repFrm.getAgent()));
					}
				} else if ("fraudType".equals(element)) {
					// Fraud types are shown only when both the array and selFraudTypes are set,
					// and the labels are then taken from the selFraudTypes string.
					if (repFrm.getFraudType() != null && repFrm.getSelFraudTypes() != null) {
						if (repFrm.getSelFraudTypes() != null) {
							String selFrauds = repFrm.getSelFraudTypes();
							String[] selFraudValues = selFrauds.split(",");
							parameters.put("fraudTypes", getFraudTypeList(req, selFraudValues));
						} else {
							parameters.put("fraudTypes", getFraudTypeList(req, repFrm.getFraudType()));
						}
					}
				} else if ("blockCode".equals(element)) {
					if (repFrm.getSysBlockCode() != null) {
						parameters.put("sysBlockCodes", repFrm.getSysBlockCode());
					}
					if (repFrm.getTransBlockCode() != null) {
						parameters.put("transBlockCodes", repFrm.getTransBlockCode());
					}
				} else if ("countryCode".equals(element)) {
					// A null or blank country code shows the "all" label.
					if (repFrm.getCountryCode() == null || repFrm.getCountryCode().trim().equalsIgnoreCase("")) {
						parameters.put("country", all);
					} else {
						parameters.put("country", getCountryCodeList(req, repFrm.getCountryCode()));
					}
				} else if ("bu".equals(element)) {
					if ("viewRulesFired".equals(repFrm.getReportType())) {
						parameters.put("businessUnit", getRH_BUList(req, repFrm.getBusinessUnit(), repFrm.getReportType()));
					} else {
						parameters.put("businessUnit", getBUList(req, repFrm.getBusinessUnit()));
					}
				} else if ("bu_rh".equals(element)) {
					// for rules fired only
					if (repFrm.getOrig_businessUnits() != null) {
						repFrm.setBusinessUnit(repFrm.getOrig_businessUnits().split(","));
					}

					if (repFrm.getBusinessUnit() != null) {
						parameters.put("businessUnit", getRH_BUList(req, repFrm.getBusinessUnit(), repFrm.getReportType()));
					} else {
						String[] businessUnit = null;
						if (repFrm.getBusinessUnitString() != null) {
							businessUnit = repFrm.getBusinessUnitString().split(",");
						}
						parameters.put("businessUnit", getRH_BUList(req, businessUnit, repFrm.getReportType()));
					}
				} else if ("multiOrg".equals(element)) {
					if (repFrm.getMultiOrg() != null) {
						if ("viewRulesFired".equals(repFrm.getReportType())) {
							parameters.put("multiOrg", getRH_MultiOrgList(req, repFrm.getMultiOrg(), repFrm.getReportType()));
						} else {
							parameters.put("multiOrg", getMultiOrgList(req, repFrm.getMultiOrg()));
						}
					} else {
						String[] multiOrg = null;
						if (repFrm.getMultiOrgString() != null) {
							multiOrg = repFrm.getMultiOrgString().split(",");
						}
						if ("viewRulesFired".equals(repFrm.getReportType())) {
							parameters.put("multiOrg", getRH_MultiOrgList(req, multiOrg, repFrm.getReportType()));
						} else {
							parameters.put("multiOrg", getMultiOrgList(req, multiOrg));
						}
					}

				} else if ("multiOrg_rh".equals(element)) {
					// for rules fired only

					if (repFrm.getOrig_multiOrgs() != null) {
						repFrm.setMultiOrg(repFrm.getOrig_multiOrgs().split(","));
					}

					if (repFrm.getMultiOrg() != null) {
						parameters.put("multiOrg", getRH_MultiOrgList(req, repFrm.getMultiOrg(), repFrm.getReportType()));
					} else {
						String[] multiOrg = null;
						if (repFrm.getMultiOrgString() != null) {
							multiOrg = repFrm.getMultiOrgString().split(",");
						}
						parameters.put("multiOrg", getRH_MultiOrgList(req, multiOrg, repFrm.getReportType()));
					}
				}

				else if ("alertType".equals(element)) {
					if ("viewRulesFired".equals(repFrm.getReportType()) || "viewAlertsScoreBand".equals(repFrm.getReportType())) {
						parameters.put("alertType", getRH_AlertTypeList(req, repFrm.getAlertType(), repFrm.getReportType()));
					} else {
						parameters.put("alertType", getAlertTypeList(repFrm.getAlertType()));
					}
				} else if ("alertType_rh".equals(element)) {
					// for rules fired only

					if (repFrm.getOrig_alertTypes() != null) {
						repFrm.setAlertType(repFrm.getOrig_alertTypes().split(","));
					}

					if (repFrm.getAlertType() != null) {
						parameters.put("alertType", getRH_AlertTypeList(req, repFrm.getAlertType(), repFrm.getReportType()));
					} else {
						String[] alertType = null;
						if (repFrm.getAlertTypeString() != null) {
							alertType = repFrm.getAlertTypeString().split(",");
						}
						parameters.put("alertType", getRH_AlertTypeList(req, alertType, repFrm.getReportType()));
					}
				} else if ("activityType".equals(element)) {
					parameters.put("activityType", getActivityTypeList(req, repFrm.getActivityType()));
				} else if ("entity".equals(element)) {
					if (repFrm.getEntity() == null) {
						parameters.put("entity", all);
					} else {
						parameters.put("entity", repFrm.getEntity());
					}
				} else if ("serviceMode".equals(element)) {
					// The literal "all" is used only when neither outIn nor selOutIn is set;
					// otherwise the outIn value is shown.
					if (repFrm.getOutIn() == null && repFrm.getSelOutIn() == null) {
						parameters.put("serviceMode", "all");
					} else {
						parameters.put("serviceMode", repFrm.getOutIn());
					}
				} else if ("rule_rh".equals(element) || "rule".equals(element)) {
					// handles both as only viewRulesFired has just these vals

					if (repFrm.getOrig_rules() != null) {
						repFrm.setRule(repFrm.getOrig_rules().split(","));
					}

					if (repFrm.getRule() != null) {
						parameters.put("rule", getRH_RuleList(req, repFrm.getRule(), repFrm.getReportType()));
					} else {
						String[] rule = null;
						if (repFrm.getRuleString() != null) {
							rule = repFrm.getRuleString().split(",");
						}
						parameters.put("rule", getRH_RuleList(req, rule, repFrm.getReportType()));
					}
				} else if ("ruleState_rh".equals(element) || "ruleState".equals(element)) {
					// handles both as only viewRulesFired has just these vals

					parameters.put("ruleState", repFrm.getRuleState());
				} else if ("mcc_rh".equals(element) || "mcc".equals(element)) {
					// handles both as only viewRulesFired has just these vals

					if (repFrm.getMcc() != null) {
						parameters.put("mcc", repFrm.getMcc());
					} else {
						String[] mcc = null;

						if (repFrm.getMccString() != null) {
							mcc = repFrm.getMccString().split(",");
						}
						parameters.put("mcc", mcc);
					}
				} else if ("merCountry_rh".equals(element) || "merCountry".equals(element)) {
					// handles both as only viewRulesFired has just these vals

					if (repFrm.getMerCountry() != null) {
						parameters.put("merCountry", repFrm.getMerCountry());
					} else {
						String[] merCountry = null;
						if (repFrm.getMerCountryString() != null) {
							merCountry = repFrm.getMerCountryString().split(",");
						}
						parameters.put("merCountry", merCountry);
					}
				} else if ("scoreMulti".equals(element)) {
					if (repFrm.getScoreMulti() != null) {
						parameters.put("scoreMulti", repFrm.getScoreMulti());
					}

				}
			}

			// These selected single values are copied for every report with criteria, whatever its
			// tokens. The mcc and merCountry arrays here overwrite the entries the token branches
			// put.
			if (repFrm.getSelStrategy() != null) {
				parameters.put("selStrategy", repFrm.getSelStrategy());
			}
			if (repFrm.getSelQueue() != null) {
				parameters.put("selQueue", repFrm.getSelQueue());
			}
			if (repFrm.getSelGroup() != null) {
				parameters.put("selGroup", repFrm.getSelGroup());
			}
			if (repFrm.getSelAgent() != null) {
				parameters.put("selAgent", repFrm.getSelAgent());
			}
			if (repFrm.getSelSupervisor() != null) {
				parameters.put("selSupervisor", repFrm.getSelSupervisor());
			}
			if (repFrm.getSelAlert() != null) {
				parameters.put("selAlert", repFrm.getSelAlert());
			}
			if (repFrm.getSelBusinessUnit() != null) {
				parameters.put("selBusinessUnit", repFrm.getSelBusinessUnit());
			}
			if (repFrm.getSelalertType() != null) {
				parameters.put("selAlertType", repFrm.getSelalertType());
			}
			if (repFrm.getSelmultiOrg() != null) {
				parameters.put("selMultiOrg", repFrm.getSelmultiOrg());
			}
			if (repFrm.getMinScore() != null) {
				parameters.put("minScore", repFrm.getMinScore());
			}
			if (repFrm.getMaxScore() != null) {
				parameters.put("maxScore", repFrm.getMaxScore());
			}
			if (repFrm.getMcc() != null) {
				parameters.put("mcc", repFrm.getMcc());
			}
			if (repFrm.getMerCountry() != null) {
				parameters.put("merCountry", repFrm.getMerCountry());
			}
			if (repFrm.getResultNames() != null) {
				parameters.put("resultNames", repFrm.getResultNames());
			}
		}

		// Contacts reports add agent, supervisor and group headers. indexOf > 1 requires
		// "Contacts" to start at position 2 or later, as in "viewContacts" at index 4, and
		// reportType must be non-null. A present flag (agents, sups, groups) means the criterion
		// applies; with nothing selected the "all" label is shown.
		if (repFrm.getReportType().indexOf("Contacts") > 1) {
			if (repFrm.getAgents() != null) {
				if (repFrm.getAgent() == null) {
					parameters.put("agents", all);
				} else {
					parameters.put("agents", getAgentList(req, repFrm.getAgent()));
				}
			}
			if (repFrm.getSups() != null) {
				if (repFrm.getSupervisor() == null) {
					parameters.put("supervisors", all);
				} else {
					parameters.put("supervisors", getSupervisorList(req, repFrm.getSupervisor()));
				}
			}
			if (repFrm.getGroups() != null) {
				if (repFrm.getGroup() == null) {
					parameters.put("groups", all);
				} else {
					parameters.put("groups", getGroupList(req, repFrm.getGroup()));
				}
			}
		}

		return parameters;
	}

	// Publish mode stores supervisorList and returns null. Select mode maps IDs to names through
	// matchIDToLabel with the supervisorID and supervisorName keys.
	private List getSupervisorList(HttpServletRequest req, String[] selectedSupervisors) throws ApplicationException {
		List supervisorList = _reportingService.getSupervisorList();
		if (selectedSupervisors != null) {
			return matchIDToLabel(selectedSupervisors, supervisorList, "supervisor");
		} else {
			req.setAttribute("supervisorList", supervisorList);
		}
		return null;
	}

	// Matches Strategy objects by numeric ID rendered as text and returns their names in
	// service-list order; a selected ID listed twice adds the name twice. Publish mode sorts with
	// StrategyService.strategyNameComparator before storing strategyListR, and returns an empty
	// list rather than null.
	private List getStrategyList(HttpServletRequest req, String[] selectedStrategies) throws ApplicationException {
		List strategyList = _strategyService.getStrategyList();
		List selectedStrats = new ArrayList();
		if (selectedStrategies != null) {
			for (int i = 0; i < strategyList.size(); i++) {
				Strategy strat = (Strategy)strategyList.get(i);
				String strategyId = Long.toString(strat.getId());
				for (String element : selectedStrategies) {
					if (element.equals(strategyId)) {
						selectedStrats.add(strat.getName());
					}
				}
			}
		} else {
			ListUtil.sort(strategyList, StrategyService.strategyNameComparator);
			req.setAttribute("strategyListR", strategyList);
		}
		return selectedStrats;
	}

	// Same matching as strategies, on queue IDs. Publish mode stores queueList unsorted and
	// returns an empty list.
	private List getQueueList(HttpServletRequest req, String[] selectedQueues) throws ApplicationException {
		List queuesList = _queueService.getQueueList();
		List selectedQueue = new ArrayList();

		if (selectedQueues != null) {
			for (int i = 0; i < queuesList.size(); i++) {
				Queue queue = (Queue)queuesList.get(i);
				String queueId = Long.toString(queue.getId());

				for (String element : selectedQueues) {
					if (element.equals(queueId)) {
						selectedQueue.add(queue.getName());
					}
				}
			}
		} else {
			req.setAttribute("queueList", queuesList);
		}
		return selectedQueue;
	}

	// Agents are matched through matchIDToLabel with the agentID and agentName keys; publish mode
	// stores agentList.
	private List getAgentList(HttpServletRequest req, String[] selectedAgents) throws ApplicationException {
		List agentList = _reportingService.getAgentList();
		if (selectedAgents != null) {
			return matchIDToLabel(selectedAgents, agentList, "agent");
		} else {
			req.setAttribute("agentList", agentList);
		}

		return null;
	}

	// Has no selection mode: block codes are always published under blockCodeList.
	public void getBlockCodeList(HttpServletRequest req) throws ApplicationException {
		List blockCodeList = _reportingService.getBlockCodeList();
		req.setAttribute("blockCodeList", blockCodeList);
	}

	// The service does the filtering for a selection; publish mode stores the full list under
	// fraudTypeList and returns null.
	public List getFraudTypeList(HttpServletRequest req, String[] selectedFraudTypes) throws ApplicationException {
		if (selectedFraudTypes != null) {
			List fraudTypeList = _reportingService.getFraudTypeList(selectedFraudTypes);
			return fraudTypeList;
		} else {
			List fraudTypeList = _reportingService.getFraudTypeList(null);
			req.setAttribute("fraudTypeList", fraudTypeList);
		}
		return null;
	}

	// Takes one country code rather than an array; the service returns the matching rows as a
	// list.
	public List getCountryCodeList(HttpServletRequest req, String selectedCountry) throws ApplicationException {
		if (selectedCountry != null) {
			List countryCodeList = _reportingService.getCountryCodeList(selectedCountry);
			return countryCodeList;
		} else {
			List countryCodeList = _reportingService.getCountryCodeList(null);
			req.setAttribute("countryCodeList", countryCodeList);
		}
		return null;
	}

	// Groups are matched with the groupID and groupName keys; publish mode stores groupList.
	public List getGroupList(HttpServletRequest req, String[] selectedGroups) throws ApplicationException {
		List groupList = _reportingService.getGroupList();
		if (selectedGroups != null) {
			return matchIDToLabel(selectedGroups, groupList, "group");
		} else {
			req.setAttribute("groupList", groupList);
		}
		return null;
	}

	// A selected type is looked up by the service and returned. Publish mode stores
	// activityTypeList.
	public List getActivityTypeList(HttpServletRequest req, String selectedTransactionType) throws ApplicationException {
		if (selectedTransactionType != null) {
			List transactionTypeList = _reportingService.getActivityTypeList(selectedTransactionType);
			return transactionTypeList;
		} else {
			List transactionTypeList = _reportingService.getActivityTypeList(null);
			req.setAttribute("activityTypeList", transactionTypeList);
			return null;
		}
	}

	// The service fetch already receives the selection. matchIDToLabel, with the buID and buName
	// keys, then keeps only rows whose ID is selected. Publish mode uses the attribute name
	// businessUnit, which getRH_BUList also uses.
	public List getBUList(HttpServletRequest req, String[] SelectedbuList) throws ApplicationException {
		if (SelectedbuList != null) {
			List buList = _reportingService.getBUList(SelectedbuList);
			return matchIDToLabel(SelectedbuList, buList, "bu");
		} else {
			List buList = _reportingService.getBUList(null);
			req.setAttribute("businessUnit", buList);
			return null;
		}
	}

	// Same two steps as business units, with the multiOrgID and multiOrgName keys. Publish mode
	// stores under multiOrg, shared with getRH_MultiOrgList.
	public List getMultiOrgList(HttpServletRequest req, String[] SelectedMultiOrgList) throws ApplicationException {
		if (SelectedMultiOrgList != null) {
			List multiOrgList = _reportingService.getMultiOrgList(SelectedMultiOrgList);
			return matchIDToLabel(SelectedMultiOrgList, multiOrgList, "multiOrg");
		} else {
			List multiOrgList = _reportingService.getMultiOrgList(null);
			req.setAttribute("multiOrg", multiOrgList);
			return null;
		}
	}

	// Passes the codes straight to the service; getReportFrm passes null for the form's option
	// list.
	public List<String> getAlertTypeList(String[] alertTypeCodes) throws ApplicationException {
		return _reportingService.getAlertTypeList(alertTypeCodes);
	}

	// Turns selected IDs into display names. Each row of nameList is a map holding <paramName>ID
	// and <paramName>Name, for example agentID and agentName.
	public List matchIDToLabel(String[] selectedValues, List nameList, String paramName) {
		HashMap values = new HashMap();
		List selectedValue = new ArrayList();
		// convert list of id values to formatted name values
		for (int i = 0; i < nameList.size(); i++) {
			Map fmt = (Map)nameList.get(i);
			// The ID's runtime class picks the key type. String IDs keep their text and have their
			// names trimmed. Anything else is cast to Integer, so other types throw
			// ClassCastException, and a null ID throws NullPointerException at getClass.
			String retClass = fmt.get(paramName + "ID").getClass().toString();
			String parameterName = (String)fmt.get(paramName + "Name");
			if (retClass.equals("class java.lang.String")) {
				String parameterValue = (String)fmt.get(paramName + "ID");
				values.put(parameterValue, parameterName.trim());
			} else {
				Integer parameterValue = (Integer)fmt.get(paramName + "ID");
				values.put(parameterValue, parameterName);
			}
		}

		// match incoming values to ids
		Set keySet = values.keySet();
		Iterator iter = keySet.iterator();

		while (iter.hasNext()) {
			Object key = iter.next();
			for (String element : selectedValues) {
				if (element.equals(key.toString())) {
					selectedValue.add(values.get(key)); // formatted value of key
				}
			}
		}
		return selectedValue;
	}

	// One token gives 20 rows, two or three give 12, and four or more give 4.
	// "time,strategy,queue" is three tokens, so 12. A split always yields at least one token, so
	// zero never reaches this.
	private void setSelectionSize(HttpServletRequest req, int numParameters) {
		// size of the large select lists depends on how many parameters the form shows
		if (numParameters == 1) {
			req.setAttribute("lrgSelSize", new Integer(20));
		} else if (numParameters < 4) {
			req.setAttribute("lrgSelSize", new Integer(12));
		} else {
			req.setAttribute("lrgSelSize", new Integer(4));
		}
	}

	// Generates the reports as getReport does, then hands the request, response, header values,
	// form and report list to ExportPdfModel. getParameterValues runs a second time here, after
	// generateReport's call has already copied any orig_* values onto the form. An exception from
	// the export is audited and rethrown as ApplicationException carrying only its message.
	// Returning null means Struts performs no forward.
	@Audit(action = "VIEW")
	public ActionForward openPDF(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res) throws ApplicationException {
		ReportForm repFrm = (ReportForm)form;
		generateReport(form, req);

		Map param = getParameterValues(repFrm, req);
		// Get report list
		List report = repFrm.getReportList();
		Document document = new Document();
		try {
			ExportPdfModel model = new ExportPdfModel(req, res, param, repFrm, report);
		}

		catch (Exception e) {
			if (audit.isErrorEnabled()) {
				audit.error("Failed to open report {} as PDF with criteria {}.", repFrm.getReportName(), repFrm.getReportCriteria());
			}
			throw new ApplicationException(e.getMessage());
		}

		document.close();
		return null;
	}

	// The _RH_ helpers match the "name" field of each service row against the selection and return
	// the matching names in service-list order. Here the selection is also passed to the service.
	// Publish mode stores under businessUnit.
	public List getRH_BUList(HttpServletRequest req, String[] selectedBUList, String reportType) throws ApplicationException {
		List buList = _reportingService.getRH_BUList(selectedBUList, reportType);
		List selectedBUs = new ArrayList();
		if (selectedBUList != null) {
			for (int i = 0; i < buList.size(); i++) {
				Map bu = (HashMap)buList.get(i);
				String name = (String)bu.get("name");
				for (String element : selectedBUList) {
					if (element.equals(name)) {
						selectedBUs.add(bu.get("name"));
					}
				}
			}
			return selectedBUs;
		} else {
			req.setAttribute("businessUnit", buList);
			return null;
		}
	}

	// The service is always called with a null selection, so the full list is filtered here.
	// Publish mode stores under multiOrg.
	public List getRH_MultiOrgList(HttpServletRequest req, String[] selectedMultiOrgList, String reportType) throws ApplicationException {
		List multiOrgList = _reportingService.getRH_MultiOrgList(null, reportType);

		List selectedMultiOrgs = new ArrayList();
		if (selectedMultiOrgList != null) {
			for (int i = 0; i < multiOrgList.size(); i++) {
				Map multiOrg = (HashMap)multiOrgList.get(i);
				String name = (String)multiOrg.get("name");
				for (String element : selectedMultiOrgList) {
					if (element.equals(name)) {
						selectedMultiOrgs.add(multiOrg.get("name"));
					}
				}
			}
			return selectedMultiOrgs;
		} else {
			req.setAttribute("multiOrg", multiOrgList);
			return null;
		}
	}

	// Filters the full list locally by name. Publish mode stores strategyListR, the same attribute
	// getStrategyList uses.
	public List getRH_StrategyList(HttpServletRequest req, String[] selectedStrategies, String reportType) throws ApplicationException {
		List strategyList = _reportingService.getRH_StrategyList(null, reportType);
		List selectedStrats = new ArrayList();
		if (selectedStrategies != null) {
			for (int i = 0; i < strategyList.size(); i++) {
				Map strategy = (HashMap)strategyList.get(i);
				String name = (String)strategy.get("name");
				for (String element : selectedStrategies) {
					if (element.equals(name)) {
						selectedStrats.add(strategy.get("name"));
					}
				}
			}
			return selectedStrats;
		} else {
			req.setAttribute("strategyListR", strategyList);
			return null;
		}
	}

	// Filters the full list locally by name. Publish mode stores queueList, as getQueueList does.
	public List getRH_QueueList(HttpServletRequest req, String[] selectedQueues, String reportType) throws ApplicationException {
		List queueList = _reportingService.getRH_QueueList(null, reportType);
		List selectedQueue = new ArrayList();

		if (selectedQueues != null) {
			for (int i = 0; i < queueList.size(); i++) {
				Map queue = (HashMap)queueList.get(i);
				String name = (String)queue.get("name");

				for (String element : selectedQueues) {
					if (element.equals(name)) {
						selectedQueue.add(queue.get("name"));
					}
				}
			}
			return selectedQueue;
		} else {
			req.setAttribute("queueList", queueList);
			return null;
		}
	}

	// The selection goes to the service as well, and the (String) cast requires each name to be a
	// String.
	public List getRH_RuleList(HttpServletRequest req, String[] selectedRules, String reportType) throws ApplicationException {
		List ruleList = _reportingService.getRH_RuleList(selectedRules, reportType);
		List selectedRule = new ArrayList();

		if (selectedRules != null) {
			for (int i = 0; i < ruleList.size(); i++) {
				Map rule = (HashMap)ruleList.get(i);
				String name = (String)rule.get("name");
				for (String element : selectedRules) {
					if (element.equals(name)) {
						selectedRule.add((String)rule.get("name"));
					}
				}
			}
			return selectedRule;
		} else {
			req.setAttribute("ruleList", ruleList);
			return null;
		}
	}

	// Matches on the "code" field but returns "name", so the selection holds codes and the result
	// holds labels. Publish mode stores under alertType.
	public List getRH_AlertTypeList(HttpServletRequest req, String[] selectedAlertTypeList, String reportType) throws ApplicationException {
		List alertTypeList = _reportingService.getRH_AlertTypeList(selectedAlertTypeList, reportType);

		List selectedAlertTypes = new ArrayList();
		if (selectedAlertTypeList != null) {
			for (int i = 0; i < alertTypeList.size(); i++) {
				Map alertType = (HashMap)alertTypeList.get(i);
				String code = (String)alertType.get("code");
				for (String element : selectedAlertTypeList) {
					if (element.equals(code)) {
						selectedAlertTypes.add((String)alertType.get("name"));
					}
				}
			}
			return selectedAlertTypes;
		} else {
			req.setAttribute("alertType", alertTypeList);
			return null;
		}
	}

	// Copies the selection into a list. With a null selection nothing is published, so the mcc_rh
	// token adds no option list to the form.
	public List getRH_MccList(HttpServletRequest req, String[] selectedMccList) throws ApplicationException {
		List selectedMcc = new ArrayList();

		if (selectedMccList != null) {
			for (int i = 0; i < selectedMccList.length; i++) {
				selectedMcc.add(selectedMccList[i]);
			}
			return selectedMcc;
		} else {
			return null;
		}
	}

	// Copies the selection into a list; publish mode stores the service's merCountryList.
	public List getRH_MerCountryList(HttpServletRequest req, String[] selectedMerCountryList) throws ApplicationException {
		List selectedMerCountry = new ArrayList();
		if (selectedMerCountryList != null) {
			for (int i = 0; i < selectedMerCountryList.length; i++) {
				selectedMerCountry.add(selectedMerCountryList[i]);
			}
			return selectedMerCountry;
		} else {
			req.setAttribute("merCountryList", _reportingService.getRH_MerCountryList());
			return null;
		}
	}

	// Copies the selection into a list; publish mode stores resultNameList from the service.
	public List getRH_resultNameList(HttpServletRequest req, String[] selectedResultNameList) throws ApplicationException {
		List selectedResultName = new ArrayList();
		if (selectedResultNameList != null) {
			for (int i = 0; i < selectedResultNameList.length; i++) {
				selectedResultName.add(selectedResultNameList[i]);
			}
			return selectedResultName;
		} else {
			req.setAttribute("resultNameList", _reportingService.getRH_ResultNameList());
			return null;
		}
	}

	// Copies the selection into a list. Publish mode passes the null selection to the service and
	// stores callResultList, the attribute generateReport also sets for report pages.
	public List getCallResultList(HttpServletRequest req, String[] selectedCallResults) throws ApplicationException {
		List selectedCallResultName = new ArrayList();
		if (selectedCallResults != null) {
			for (int i = 0; i < selectedCallResults.length; i++) {
				selectedCallResultName.add(selectedCallResults[i]);
			}
			return selectedCallResultName;
		} else {
			req.setAttribute("callResultList", _reportingService.getCallResultList(selectedCallResults));
			return null;
		}
	}

	// Only four report types have a name key; any other type gives null. A null reportType throws
	// NullPointerException, as a switch on a String does.
	String getReportNameMessageKey(String reportType) {
		String messageKey = null;

		switch (reportType) {
			case "viewCallControl":
				messageKey = "fcm.reports.callControlMonitor.txt";
				break;
			case "viewIvrAlerts":
				messageKey = "fcm.reports.ivrAlerts.txt";
				break;
			case "viewIvrAlertsByQueue":
				messageKey = "fcm.reports.ivrAlertsByQueue.txt";
				break;
			case "viewIvrAlertsByAlertId":
				messageKey = "fcm.reports.ivrAlertsByAlerts.txt";
				break;
			default:
				messageKey = null;
				break;
		}

		return messageKey;
	}

	// Returns the localized report name, or an empty string when the type has no key.
	String getReportName(String reportType, Locale locale) {
		String messageKey = getReportNameMessageKey(reportType);
		return messageKey != null ? resourceBundleUtil.getString(messageKey, locale) : "";
	}
}
