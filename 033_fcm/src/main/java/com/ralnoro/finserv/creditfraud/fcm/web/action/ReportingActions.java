/*
 * Serves the reporting screens as a Struts dispatch action: one call shows the report tree, one
 * builds the parameter form, and two run reports to an HTML page or a PDF. getReportFrm reads the
 * form's comma-separated selector names and, for each one, loads the full choice list onto the
 * request. Running a report goes through generateReport, which turns the submitted form into a
 * query map (getParameters), runs one or several reports through the reporting service, and stores
 * the results on both the request and the form. It then builds header display values
 * (getParameterValues), which turn selected IDs, codes or names back into labels. Most lookup
 * helpers work in two modes: given a null selection they place the full list on the request and
 * return null (strategies and queues return an empty list), and given a selection they return only
 * the matching labels. The only instance fields are the registry and service references; all
 * per-request data travels through the request and the form.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.lowagie.text.Document;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.ReportingService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core.ExportPdfModel;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
 * Struts DispatchAction calls the public method with the (mapping, form, request, response)
 * signature whose name arrives in the request parameter named by the action mapping, so each such
 * method here is a separate entry point.
 */
public class ReportingActions extends DispatchAction {

    private final static Log log = LogFactory.getLog(ReportingActions.class);

    /**
     * Field initializers run in declaration order, so this registry must be declared before the
     * service fields below that look up their beans from it during initialization.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

    /**
     * Assigned in the constructor rather than inline; it is used by getStrategyList to load
     * Strategy objects.
     */
    private StrategyService _strategyService;
	/**
	 * Runs every report and supplies most lookup lists (supervisors, agents, groups, fraud types,
	 * countries, business units, and the reporting-history variants).
	 */
	private ReportingService _reportingService = (ReportingService) _appRegistry.getBean("reportingService");
	/**
	 * Assigned in the constructor; getQueueList reads Queue objects from it.
	 */
	private QueueService _queueService;
	/**
	 * Supplies system property values: the warehouse flag, report IDs, header division and footer
	 * text.
	 */
	private ConfigurationService _configService = (ConfigurationService) _appRegistry.getBean("configurationService"); 

	/**
	 * The constructor body runs after the field initializers, so _appRegistry is already set when
	 * these two beans are fetched.
	 */
	public ReportingActions() {
        _strategyService = (StrategyService) _appRegistry.getBean("strategyService");
		_queueService = (QueueService) _appRegistry.getBean("queueService");

    }

    /**
     * Copies the reporting_history_warehouse_ind system property onto the request as "rhAvail" for
     * the tree page, unchanged, then forwards to "treeView".
     */
    public ActionForward treeView(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        String rhAvail = _configService.getSystemPropertyValue("reporting_history_warehouse_ind");
        req.setAttribute("rhAvail", rhAvail);

        return mapping.findForward("treeView");

    }

    /**
     * Prepares the parameter entry page: the form is reset, then its params string decides which
     * selector lists the page gets. Each lookup is called with a null selection, so it works in
     * list mode and writes its full list to a request attribute; the return values are discarded.
     */
    public ActionForward getReportFrm(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        ReportForm repFrm = (ReportForm) form;

        repFrm.reset(mapping, req);

        req.setAttribute("reportSpecs", repFrm.getReportSpecs());

        // For example "time,strategy,queue" gives three names, which also sets the list box size
        // through setSelectionSize.
        String[] params = repFrm.getParams().split(",");

        setSelectionSize(req, params.length);

        // Names not matched by any branch are ignored. Selectors with no list to load ("time",
        // "entity", "serviceMode", "newSched") only set a "y" flag for the page, "ruleState_rh"
        // sets "ruleState" to "true", and "rh" marks the data source as the reporting-history
        // store.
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
            	// getAlertTypeList has no request parameter, so its result is stored here directly
            	// under "alertType".
            	req.setAttribute("alertType", getAlertTypeList(null));
            } else if ("multiOrg".equals(element)) {
            	getMultiOrgList(req, null);
            } else if ("bu_rh".equals(element)) {
            	// The _rh selectors pass the form's report type so the service can return lists
            	// for that report.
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
            } else if ("ruleState_rh".equals(element)) {
                req.setAttribute("ruleState", "true");
            } else if ("rh".equals(element)) {
                req.setAttribute("reportDataSource", "rh");
            }
        }

        // The page always forwards to "viewReportFrm", whatever selectors were found.
        return mapping.findForward("viewReportFrm");

    }

    /**
     * Calls MaskingWebUtil to configure the request before the report is generated, so the setting
     * is in place while generateReport runs, and then forwards to "getReport".
     */
    public ActionForward getReport(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        MaskingWebUtil.configureRequest(req);
        generateReport(form, req);

        return mapping.findForward("getReport");
    }

    /**
     * Shared by getReport and openPDF: builds the query map, runs the report or reports, and puts
     * results, header values and display text on the request and the form.
     */
    private void generateReport(ActionForm form, HttpServletRequest req) throws ApplicationException,
            ServiceException {

        ActionServlet as = getServlet();
        ServletContext application = as.getServletConfig().getServletContext();
        // Windows paths are rewritten with forward slashes, e.g. "C:\app\web" becomes
        // "C:/app/web", before being published as "basePath".
        String basePath = application.getRealPath("");
        if (StringUtils.contains(basePath, "\\")) {
            basePath = StringUtils.replace(basePath, "\\", "/");
        }
        req.setAttribute("basePath", basePath);

        ReportForm repFrm = (ReportForm) form;
        List report = new ArrayList();
        List reportTypes = new ArrayList();

        Map parameterList = null;

        // When params is "none" no query map is built, and parameterList stays null unless the
        // multi-report or viewTransByCountry branch below creates an empty one; otherwise
        // runReport receives null.
        if (!"none".equals(repFrm.getParams())) {
            parameterList = getParameters(repFrm);

            // The database key defaults to "sor" and switches to "rh" only when the params string
            // contains ",rh". The match needs the leading comma, so "time,bu_rh,rh" gives "rh",
            // while "bu_rh" alone does not match.
            parameterList.put("db", "sor");

            if (repFrm.getParams().contains(",rh")) {
                parameterList.put("db", "rh");
            }
        }

        report.clear();
        // In multi mode the comma-separated report types run one after another against the same
        // parameter map, and each result and type is appended in order.
        if ("multi".equals(repFrm.getReportNum())) {
            String[] reports = repFrm.getReportTypes().split(",");
            if (parameterList == null) {
                parameterList = new HashMap();
            }
            for (String element : reports) {
                // The summary variant runs as viewAlertsScoreBand with "summary" set to "y". Any
                // other report removes the flag, so it never carries over from a previous
                // iteration of this shared map. For example
                // "viewAlertsScoreBandSummary,viewFraudSummary" runs the score band report with
                // summary=y and then the fraud summary without it. reportTypes records the renamed
                // type.
                if ("viewAlertsScoreBandSummary".equals(element)) {
                    element = "viewAlertsScoreBand";
                    parameterList.put("summary", "y");
                } else if (parameterList.containsKey("summary")) {
                    parameterList.remove("summary");
                }

                report.add(_reportingService.runReport(element, parameterList));
                reportTypes.add(element);
            }
        } else {

            // This report caps its rows at five pages of the table: the eXtremeComponents
            // preference table.rowsDisplayed is read from the preferences location for this
            // request and multiplied by 5, e.g. 50 rows per page gives maxRows 250. The preference
            // must parse as an integer, or NumberFormatException propagates.
            if ("viewTransByCountry".equals(repFrm.getReportType())) {
                Preferences preferences = new TableProperties();

                HttpServletRequestContext context = new HttpServletRequestContext(req);

                preferences.init(null, TableModelUtils.getPreferencesLocation(context));
                int maxRows = Integer.parseInt(preferences.getPreference("table.rowsDisplayed")) * 5;

                if (parameterList == null) {
                    parameterList = new HashMap();
                }
                parameterList.put("maxRows", maxRows);
            }

            // Single-report mode runs just the form's report type, with whatever map was built
            // above (possibly null).
            report.add(_reportingService.runReport(repFrm.getReportType(), parameterList));
            reportTypes.add(repFrm.getReportType());

        }

        // add all required parameters to request and update form

        req.setAttribute("report", report);
        // Results are kept on the form as well as the request because openPDF reads them back from
        // the form through getReportList.
        repFrm.setReportList(report);

        // Also a list in single mode, so the page can loop over report types the same way in both
        // modes.
        req.setAttribute("reportType", reportTypes);
        repFrm.setFrmReportTypes(reportTypes);

        // Building the header values can call lookup helpers again; any that run in list mode also
        // add their full lists to the request as a side effect.
        req.setAttribute("headerParams", getParameterValues(repFrm, req));
        // The raw query map (null when params is "none" and no branch created one) is exposed so
        // the page can pass it to follow-up requests.
        req.setAttribute("params", parameterList);

        // Both rules-fired reports also receive the query map under a second attribute name.
        if ("viewRulesFired".equals(repFrm.getReportType()) || "viewDetailedRulesFired".equals(repFrm.getReportType())) {
            req.setAttribute("rulesFiredParams", parameterList);
        }

        // Header division and footer text come from system properties, so they can change without
        // editing the pages.
        req.setAttribute("division", _configService.getSystemPropertyValue("reports.header.division"));

        req.setAttribute("reportFooter", _configService.getSystemPropertyValue("reports.company.footer"));
        // The form supplies the translations and labels, and the header translations are resolved
        // against the current request.
        req.setAttribute("headerTranslations", repFrm.getHeaderTranslations(req));
        req.setAttribute("translations", repFrm.getTranslations());
        req.setAttribute("labels", repFrm.getLabels());
        req.setAttribute("reportSpecs", repFrm.getReportSpecs());
    }

    /**
     * Copies the form's filter fields into the query map under the keys the reporting service
     * reads. Some keys are written more than once, and the last write wins: the orig_ comma
     * strings at the end replace the arrays stored earlier under the same keys, and selOutIn
     * replaces outIn for "serviceMode".
     */
    private Map getParameters(ReportForm repFrm) throws ApplicationException {

        Map parameters = new HashMap();

        parameters.put("dateType", repFrm.getDateType());

        // endDate is added only alongside a non-null startDate.
        if (repFrm.getStartDate() != null) {
            parameters.put("startDate", repFrm.getStartDate());
            parameters.put("endDate", repFrm.getEndDate());
        }

        // For viewAgentTime both dates must be non-null and at least ten characters long. Only
        // their first ten characters are compared, and "sameDay" is set when those match.
        if ("viewAgentTime".equals(repFrm.getReportType())) {
            String startDate = repFrm.getStartDate().substring(0, 10);
            String endDate = repFrm.getEndDate().substring(0, 10);
            if (startDate.equals(endDate)) {
                parameters.put("sameDay", "true");
            }
        }

        // The available columns depend on the chosen activity type.
        if ("viewTransByCountry".equals(repFrm.getReportType())) {
            parameters.put("cols", _reportingService.getAvailCols(repFrm.getActivityType()));
        }

        // Both inventory reports get every hour value from startTime to endTime inclusive, as
        // strings. For example 8 and 11 give ["8","9","10","11"], and a start after the end gives
        // an empty list. Both fields must parse as integers.
        if ("viewNewAvailInventory".equals(repFrm.getReportType()) || "viewSchedAvailInventory".equals(repFrm.getReportType())) {
            List time = new ArrayList();
            for (int i = Integer.parseInt(repFrm.getStartTime()); i <= Integer.parseInt(repFrm.getEndTime()); i++) {
                time.add(String.valueOf(i));
            }
            parameters.put("time", time);
        }

        if (repFrm.getStrategy() != null) {
            parameters.put("strategies", repFrm.getStrategy());
        }
        if (repFrm.getSelStrategy() != null) {
            parameters.put("selStrategy", repFrm.getSelStrategy());
        }

        if (repFrm.getBusinessUnit() != null) {
            parameters.put("businessUnits", repFrm.getBusinessUnit());
        }

        if (repFrm.getSelBusinessUnit() != null) {
            parameters.put("selBusinessUnit", repFrm.getSelBusinessUnit());
        }

        // multiOrg may be sent as an array of selected values, or as
        // a single comma-delimited string. convert to array if
        // appropriate
        
        // otherwise also keep the array as a comma-delimited string
        
        if (repFrm.getMultiOrg() != null) {
            // The array must have at least one element, because element 0 seeds the joined string.
            // For example {"A","B","C"} gives "A,B,C".
            parameters.put("multiOrgs", repFrm.getMultiOrg());
            String multiOrgString = repFrm.getMultiOrg()[0];
            for (int i = 1; i < repFrm.getMultiOrg().length; i++) {
                multiOrgString += "," + repFrm.getMultiOrg()[i];
            }
            parameters.put("multiOrgString", multiOrgString);

        } else {

            // "multiOrgs" is always put, even as null when neither the array nor the string was
            // submitted.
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
        }
        if (repFrm.getSelalertType() != null) {
            parameters.put("selalertType", repFrm.getSelalertType());
        }

        if (repFrm.getQueue() != null) {
            parameters.put("queues", repFrm.getQueue());
        }
        if (repFrm.getSelQueue() != null) {
            parameters.put("selQueue", repFrm.getSelQueue());
        }

        if (repFrm.getGroup() != null) {
            parameters.put("groups", repFrm.getGroup());
        }

        // Unlike the other sel fields, an empty selGroup string is left out.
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
            // Only the agent selection is trimmed before use.
            parameters.put("selAgent", repFrm.getSelAgent().trim());
        }

        if (repFrm.getCountryCode() != null) {
            parameters.put("countryCode", repFrm.getCountryCode());
        }

        if (repFrm.getActivityType() != null) {
            parameters.put("transactionType", repFrm.getActivityType());
        }

        // A submitted fraud type array is also stored back on the form through setFraudTypeValues
        // before selFraudTypes is read. Without the array, the comma-separated selFraudTypes
        // string is split to rebuild it, e.g. "1,4" gives {"1","4"}.
        if (repFrm.getFraudType() != null) {

            parameters.put("fraudTypes", repFrm.getFraudType());

            repFrm.setFraudTypeValues(repFrm.getFraudType());
            parameters.put("selFraudTypes", repFrm.getSelFraudTypes());

        } else {
            if (repFrm.getSelFraudTypes() != null) {
                String selFrauds = repFrm.getSelFraudTypes();
                String[] selFraudValues = selFrauds.split(",");
                parameters.put("fraudTypes", selFraudValues);
            }
        }
        
        // Put again only when non-null, replacing the possibly null value stored above.
        if (repFrm.getSelFraudTypes() != null) {
            parameters.put("selFraudTypes", repFrm.getSelFraudTypes());
        }

        if (repFrm.getBlockCode() != null) {
            parameters.put("blockCodes", repFrm.getBlockCode());
        }

        if (repFrm.getEntity() != null) {
            parameters.put("entity", repFrm.getEntity());
        }

        if (repFrm.getOutIn() != null) {
            parameters.put("serviceMode", repFrm.getOutIn());
        }
        // When both service mode fields are set, the selected one wins because it is written last.
        if (repFrm.getSelOutIn() != null) {
            parameters.put("serviceMode", repFrm.getSelOutIn());
        }
        if (repFrm.getTz() != null) {
            parameters.put("tz", repFrm.getTz());
        }
        if (repFrm.getRule() != null) {
            parameters.put("rules", repFrm.getRule());
        }
        if (repFrm.getRuleState() != null) {
            parameters.put("ruleState", repFrm.getRuleState());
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
        // Comma strings carried over from an earlier request replace the corresponding arrays,
        // e.g. orig_queues "3,7" replaces "queues" with {"3","7"}. An empty string splits to a
        // one-element array holding "".
        String origVals = "";
        String[] origValues;
        if (repFrm.getOrig_businessUnits() != null) {
            origVals = repFrm.getOrig_businessUnits();
            origValues = origVals.split(",");

            parameters.put("businessUnits", origValues);
        }
        if (repFrm.getOrig_strategies() != null) {
            origVals = repFrm.getOrig_strategies();
            origValues = origVals.split(",");
            parameters.put("strategies", origValues);
        }
        if (repFrm.getOrig_queues() != null) {
            origVals = repFrm.getOrig_queues();
            origValues = origVals.split(",");
            parameters.put("queues", origValues);
        }
        if (repFrm.getOrig_rules() != null) {
            origVals = repFrm.getOrig_rules();
            origValues = origVals.split(",");
            parameters.put("rules", origValues);
        }
        if (repFrm.getOrig_multiOrgs() != null) {
            origVals = repFrm.getOrig_multiOrgs();
            origValues = origVals.split(",");

            parameters.put("multiOrgs", origValues);
        }
        if (repFrm.getOrig_alertTypes() != null) {
            origVals = repFrm.getOrig_alertTypes();
            origValues = origVals.split(",");

            parameters.put("alertTypes", origValues);
        }
        return parameters;
    }

    /**
     * Unpack ParameterValues from multi-valued keys in ReportForm and return them as a Map.
     * 
     * @param repFrm
     * @param req
     * @return output
     */
    private Map getParameterValues(ReportForm repFrm, HttpServletRequest req) throws ApplicationException {

        Map parameters = new HashMap();
        List<String> reportName = new ArrayList<String>();

        // Report types that render several sub-reports list each sub-report name, and the form's
        // own report name is always appended last. For example viewFraudSummary gives
        // [fraudSummaryByStrategyQueue, fraudSummaryByStrategy, form report name].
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
        } else if ("viewFalsePositives".equals(repFrm.getReportType())) {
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
            reportName.add("alertsByScoreBandSummary");
            reportName.add("alertsByScoreBand");
        }

        reportName.add(repFrm.getReportName());
        parameters.put("reportName", reportName);

        // Detailed Rules Fired only needs the report names
        if ("viewDetailedRulesFired".equals(repFrm.getReportType())) {
            return parameters;
        } else {

            // Without a report ID on the form, the ID comes from a property named after the type,
            // e.g. "reports.reportID.viewFraudSummary".
            if (repFrm.getReportID() == null) {
                // look up reportID from the system properties given reportType
                parameters.put("reportID", _configService.getSystemPropertyValue("reports.reportID."
                        + repFrm.getReportType()));
            } else {
                parameters.put("reportID", repFrm.getReportID());
            }

            // A one-element list holding the translated word for "all", used as the header value
            // wherever a filter was left empty.
            List all = new ArrayList();
            all.add(repFrm.getHeaderTranslations(req).get("all"));

            // With params "none" no date or selector headers are added; only report names, the
            // report ID and the contacts section below apply.
            if (!"none".equals(repFrm.getParams())) {

                // A single header date takes precedence over the start/end pair.
                if (repFrm.getHeaderDate() != null) {
                    parameters.put("headerDate", repFrm.getHeaderDate());
                } else {
                    parameters.put("headerStartDate", repFrm.getHeaderStartDate());
                    parameters.put("headerEndDate", repFrm.getHeaderEndDate());
                }

                String[] params = repFrm.getParams().split(",");
                // Each selector turns the form's selected values into display labels through the
                // lookup helpers in selection mode. For viewRulesFired, even the plain selector
                // names use the reporting-history lookups.
                for (String element : params) {

                    if ("time".equals(element)) {
                        parameters.put("headerStartTime", repFrm.getHeaderStartTime());
                        parameters.put("headerEndTime", repFrm.getHeaderEndTime());
                    } else if ("strategy".equals(element)) { // ============== STRATEGY =========================
                        if (repFrm.getStrategy() != null) {
                            if ("viewRulesFired".equals(repFrm.getReportType())) {
                                parameters.put("strategies", 
                                		getRH_StrategyList(req, repFrm.getStrategy(), repFrm.getReportType()));
                            } else {
                               parameters.put("strategies", 
                            		    getStrategyList(req, repFrm.getStrategy()));
                            }
                        }
                    } else if ("strategy_rh".equals(element)) {
                        // Each _rh selector first copies the comma-separated orig_ value into the
                        // form's array, so the lookup below and any later reader of the form see
                        // the carried-over selection.
                        if (repFrm.getOrig_strategies() != null) {
                            repFrm.setStrategy(repFrm.getOrig_strategies().split(","));
                        }
                        if (repFrm.getStrategy() != null) {
                            parameters.put("strategies", 
                            		getRH_StrategyList(req, repFrm.getStrategy(), repFrm.getReportType()));
                        }
                    } else if ("queue".equals(element)) { // ============= QUEUE ============================
                    	if (repFrm.getQueue() != null) {

                            if ("viewRulesFired".equals(repFrm.getReportType())) {
                                parameters.put("queues", 
                                		getRH_QueueList(req, repFrm.getQueue(), repFrm.getReportType()));
                                } else {
                                parameters.put("queues", getQueueList(req, repFrm.getQueue()));
                                }
                    	}
                    } else if ("queue_rh".equals(element)) {
                            if (repFrm.getOrig_queues() != null) {
                                repFrm.setQueue(repFrm.getOrig_queues().split(","));
                            }
                        if (repFrm.getQueue() != null) {
                                parameters.put("queues", 
                                		getRH_QueueList(req, repFrm.getQueue(), repFrm.getReportType()));
                            }
                        } else if ("group".equals(element)) { // ============= GROUP ========================
                    	if (repFrm.getGroup() != null) {
                    		parameters.put("groups", getGroupList(req, repFrm.getGroup()));
                    	}
                    } else if ("supervisor".equals(element)) { // ============ SUPERVISOR =======================
                    	if (repFrm.getSupervisor() != null) {
                    		parameters.put("supervisors", getSupervisorList(req, repFrm.getSupervisor()));
                    	}
                    } else if ("agent".equals(element)) { // ================ AGENT ========================
                    	if (repFrm.getAgent() != null) {
                    		parameters.put("agents", getAgentList(req, repFrm.getAgent()));
                    	}
                    } else if ("fraudType".equals(element)) { // =========== FRAUD TYPES =======================
                    	// Labels are looked up only when both the fraud type array and the
                    	// selFraudTypes string are present, and then from the split string.
                    	if (repFrm.getFraudType() != null && repFrm.getSelFraudTypes() != null) {
                    		if (repFrm.getSelFraudTypes() != null) {
                    		String selFrauds = repFrm.getSelFraudTypes();
                              String[] selFraudValues = selFrauds.split(",");
                              	parameters.put("fraudTypes", getFraudTypeList(req, selFraudValues));
                              } else {
                    	    
                    	       parameters.put("fraudTypes", getFraudTypeList(req, repFrm.getFraudType()));
                               }
                    	}
                    } else if ("blockCode".equals(element)) { // ============= BLOCK CODES ===================
                        if (repFrm.getBlockCode() != null) {
                            parameters.put("blockCodes", repFrm.getBlockCode());
                        }
                    } else if ("countryCode".equals(element)) { // =========== COUNTRY ========================

                        // A blank or whitespace-only country is treated like no country and shown
                        // as "all".
                        if (repFrm.getCountryCode() != null && !repFrm.getCountryCode().trim().equalsIgnoreCase("")) {

                            parameters
                                    .put("country", getCountryCodeList(req, repFrm.getCountryCode()));
                        } else {
                            parameters.put("country", all);
                        }
                    } else if ("bu".equals(element)) {   // ========== BUSINESS UNIT ===================
                        // The business unit lookup runs even with no selection; the helper then
                        // works in list mode, places the full list on the request and returns
                        // null, so the header value is null.
                        if ("viewRulesFired".equals(repFrm.getReportType())) {
                            parameters.put("businessUnit", 
                                    getRH_BUList(req, repFrm.getBusinessUnit(), repFrm.getReportType()));
                        } else {
                            parameters.put("businessUnit", 
                                    getBUList(req, repFrm.getBusinessUnit()));
                        }
                    } else if ("bu_rh".equals(element)) {
                        if (repFrm.getOrig_businessUnits() != null) {
                            repFrm.setBusinessUnit(repFrm.getOrig_businessUnits().split(","));
                        }
                        parameters.put("businessUnit", 
                                getRH_BUList(req, repFrm.getBusinessUnit(), repFrm.getReportType()));
                        
                    } else if ("multiOrg".equals(element)) {   // ========== MULTI_ORG ===================
                        if (repFrm.getMultiOrg() != null) {
                            if ("viewRulesFired".equals(repFrm.getReportType())) {
                                parameters.put("multiOrg", 
                                        getRH_MultiOrgList(req, repFrm.getMultiOrg(), repFrm.getReportType()));
                            } else {
                                    parameters.put("multiOrg", getMultiOrgList(req, repFrm.getMultiOrg()));
                            }
                        } else {
                            
                            // Without an array, the multi-org selection is rebuilt from the comma
                            // string. If that is absent too, the helper receives null and returns
                            // null after publishing the full list.
                            String[] multiOrg = null;
                            if (repFrm.getMultiOrgString() != null) {
                                multiOrg = repFrm.getMultiOrgString().split(",");
                            } 
                            
                            if ("viewRulesFired".equals(repFrm.getReportType())) {
                                parameters.put("multiOrg", 
                                        getRH_MultiOrgList(req, multiOrg, repFrm.getReportType()));
                            } else {
                                    parameters.put("multiOrg", getMultiOrgList(req, multiOrg));
                            }
                        }
                    } else if ("multiOrg_rh".equals(element)) {
                        if (repFrm.getOrig_multiOrgs() != null) {
                            repFrm.setMultiOrg(repFrm.getOrig_multiOrgs().split(","));
                        } 
                        
                        if (repFrm.getMultiOrg() != null) {
                            parameters.put("multiOrg", 
                                    getRH_MultiOrgList(req, repFrm.getMultiOrg(), repFrm.getReportType()));
                        } else {
                            String[] multiOrg = null;
                            if (repFrm.getMultiOrgString() != null) {
                                multiOrg = repFrm.getMultiOrgString().split(",");
                            }
                            parameters.put("multiOrg", getRH_MultiOrgList(req, multiOrg, repFrm.getReportType()));
                            }
                    } else if ("alertType".equals(element)) {  // ======== ALERT_TYPE =======================
                        if ("viewRulesFired".equals(repFrm.getReportType())
                                || "viewAlertsScoreBand".equals(repFrm.getReportType())) {
                            parameters.put("alertType", 
                                    getRH_AlertTypeList(req, repFrm.getAlertType(), repFrm.getReportType()));
                        } else {
                            parameters.put("alertType", 
                            		getAlertTypeList(repFrm.getAlertType()));
                            }
                    } else if ("alertType_rh".equals(element)) {
                            if (repFrm.getOrig_alertTypes() != null) {
                                repFrm.setAlertType(repFrm.getOrig_alertTypes().split(","));
                            }
                        parameters.put("alertType", 
                                getRH_AlertTypeList(req, repFrm.getAlertType(), repFrm.getReportType()));
                    } else if ("activityType".equals(element)) {   // ==== ACTIVITY TYPE =================
                    	parameters.put("activityType", getActivityTypeList(req, repFrm.getActivityType()));
                    } else if ("entity".equals(element)) {   // ============= ENTITY ===================
                        // Entity has no lookup; the raw form value is shown, or "all" when absent.
                        if (repFrm.getEntity() == null) {
                            parameters.put("entity", all);
                        } else {
                            parameters.put("entity", repFrm.getEntity());
                        }
                    } else if ("serviceMode".equals(element)) {   // ========= SERVICE MODE =================
                        // No service mode at all shows "all", and "OUT" in either field shows
                        // "Outbound". Any other value shows "Inbound", e.g. outIn "IN".
                        if (repFrm.getOutIn() == null && repFrm.getSelOutIn() == null) {
                            parameters.put("serviceMode", all);
                        } else if ("OUT".equals(repFrm.getOutIn()) || ("OUT".equals(repFrm.getSelOutIn()))) {
                            parameters.put("serviceMode", "Outbound");
                        }else {
                            parameters.put("serviceMode", "Inbound");
                            }
                    } else if ("rule_rh".equals(element) || "rule".equals(element)) {   // ====== RULE SVC
                        if (repFrm.getOrig_rules() != null) {
                            repFrm.setRule(repFrm.getOrig_rules().split(","));
                        }
                        parameters.put("rule", 
                                getRH_RuleList(req, repFrm.getRule(), repFrm.getReportType()));
                    } else if ("ruleState_rh".equals(element) || "ruleState".equals(element)) {   // ====== RULE STATE
                        // The rule state value is passed through to the header unchanged.
                        parameters.put("ruleState",repFrm.getRuleState());
                    }
                }  // ============================  END OFF-TAB =======================================
                
                // ===================================== ON TAB ==========================================
                if (repFrm.getSelStrategy() != null) {
                    // The selections for the current tab are copied raw, with no label lookup.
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
                if (repFrm.getSelAlert() != null) {
                    // The alert selection is exposed under a second key as well, so both
                    // "selAlert" and "selAlertType" carry it.
                    parameters.put("selAlertType", repFrm.getSelAlert());
                }
                if (repFrm.getSelmultiOrg() != null) {
                    parameters.put("selMultiOrg", repFrm.getSelmultiOrg());
        }
            } // =============================  END ON-TAB =========================================

            // Runs regardless of params. It needs a report type containing "Contacts" at index 2
            // or later, e.g. "viewContactsByAgent" (index 4). Each of the three filters is shown
            // only when its include flag (agents, sups, groups) is set on the form, with "all"
            // when nothing was selected.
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
        }

        return parameters;
    }

    // ******************************************************************************************
    // *								
    // * Subroutines									
    // *								
    // ******************************************************************************************

    //---------------------------
    // Get List of Supervisors
    //---------------------------
    private List getSupervisorList(HttpServletRequest req, String[] selectedSupervisors) throws ApplicationException {
        // Selection mode turns supervisor IDs into names through matchIDToLabel. List mode
        // publishes "supervisorList" and returns null.
        List supervisorList = _reportingService.getSupervisorList();
        // initialize ArrayList with selected values
        if (selectedSupervisors != null) {
        	return matchIDToLabel(selectedSupervisors, supervisorList, "supervisor");
        } else {
            req.setAttribute("supervisorList", supervisorList);
            return null;
        }
    }

    //---------------------------
    // Get List of Strategies
    //---------------------------
    private List getStrategyList(HttpServletRequest req, String[] selectedStrategies) throws ApplicationException {
    	// Selection mode compares each Strategy's numeric ID, as a string, to the selected values
    	// and collects names in the service list's order, adding a name once per matching selected
    	// value. List mode sorts by name, publishes "strategyListR", and returns the empty list
    	// rather than null.
    	List strategyList = _strategyService.getStrategyList();
        Strategy strat;
        List selectedStrats = new ArrayList();
        if (selectedStrategies != null) {
            for (int i = 0; i < strategyList.size(); i++) {
                strat = (Strategy) strategyList.get(i);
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

    //---------------------------
    // Get List of Queues
    //---------------------------
    private List getQueueList(HttpServletRequest req, String[] selectedQueues) throws ApplicationException {
		// Works like getStrategyList but without sorting: names are matched by queue ID, and list
		// mode publishes "queueList" and returns an empty list.
		List queuesList = _queueService.getQueueList();
    	Queue queue;
    	List selectedQueue = new ArrayList();
        if (selectedQueues != null) {
            for (int i = 0; i < queuesList.size(); i++) {
                queue = (Queue) queuesList.get(i);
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

    //---------------------------
    // Get List of Agents
    //---------------------------
    private List getAgentList(HttpServletRequest req, String[] selectedAgents) throws ApplicationException {
    	// Selection mode maps agent IDs to names. List mode publishes "agentList" and returns
    	// null.
    	List agentList = _reportingService.getAgentList();
    	// initialize ArrayList with selected values
    	if (selectedAgents != null) {
    		return matchIDToLabel(selectedAgents, agentList, "agent");
    	} else {
    		req.setAttribute("agentList", agentList);
    	    return null;
    	}
    }

    //---------------------------
    // Get List of Block Codes
    //---------------------------
    public void getBlockCodeList(HttpServletRequest req) throws ApplicationException {
    	// Block codes have only a list mode; headers show the raw selected codes from the form
    	// instead.
    	List blockCodeList = _reportingService.getBlockCodeList();
    		req.setAttribute("blockCodeList", blockCodeList);
    }    

    //-----------------------------
    // Get List of Fraud Types
    //-----------------------------
    public List getFraudTypeList(HttpServletRequest req, String[] selectedFraudTypes) throws ApplicationException {
    	
    		// In selection mode the service does the filtering, and its result is returned
    		// directly without ID-to-label matching.
    		if (selectedFraudTypes != null) {
    			List fraudTypeList = _reportingService.getFraudTypeList(selectedFraudTypes);
    			return fraudTypeList;
    		} else {

    			List fraudTypeList = _reportingService.getFraudTypeList(null);
    			req.setAttribute("fraudTypeList", fraudTypeList);
    			return null;
    		}
    	}

    //--------------------------------
    // Get List of Country Codes
    //--------------------------------
    public List getCountryCodeList(HttpServletRequest req, String selectedCountry) throws ApplicationException {
    	
    		// Takes one country code, not an array. In selection mode the service's result is
    		// returned as the header value.
    		if (selectedCountry != null) {
    			List countryCodeList = _reportingService.getCountryCodeList(selectedCountry);	
    			return countryCodeList;

    		} else {

    			List countryCodeList = _reportingService.getCountryCodeList(null);	
    			req.setAttribute("countryCodeList", countryCodeList);
    			return null;
    		}

    	}

    //----------------------------
    // get List of Groups
    //---------------------------
    public List getGroupList(HttpServletRequest req, String[] selectedGroups) throws ApplicationException {
    	// Selection mode maps group IDs to names through matchIDToLabel with the "group" key
    	// prefix.
    	List groupList = _reportingService.getGroupList();
    	//initialize ArrayList with selected values
    	if (selectedGroups != null) {
    		return matchIDToLabel(selectedGroups, groupList, "group");
    	} else {	
    		req.setAttribute("groupList", groupList);
    		return null;
    	}

    }

    //--------------------------------
    // Get List of Activity Type
    //--------------------------------
    public List getActivityTypeList(HttpServletRequest req, String selectedTransactionType) throws ApplicationException {
    	
    		// The activity type is a single value. List mode publishes "activityTypeList".
    		if (selectedTransactionType != null) {
    			List transactionTypeList = _reportingService.getActivityTypeList(selectedTransactionType);
    			return transactionTypeList;
    		} else {

    			List transactionTypeList = _reportingService.getActivityTypeList(null);
    			req.setAttribute("activityTypeList", transactionTypeList);
    			return null;
    		}
    	}

    //--------------------------------
    // Get List of Business Units
    //--------------------------------
    public List getBUList(HttpServletRequest req, String[] selectedbuList) throws ApplicationException {
    	// Selection mode asks the service for units filtered by the selection and still maps IDs
    	// to labels, using the "buID" and "buName" keys. List mode publishes "businessUnit".
    	if (selectedbuList != null) {
    		List buList = _reportingService.getBUList(selectedbuList);

    		return matchIDToLabel(selectedbuList, buList, "bu");
    	} else {

    		List buList = _reportingService.getBUList(null);
    		req.setAttribute("businessUnit", buList);

    		return null;
    	}

    }

    //--------------------------------
    // Get List of Multi-Org
    //--------------------------------
    public List getMultiOrgList(HttpServletRequest req, String[] selectedMultiOrgList) throws ApplicationException {
    	
    		// Same two modes as getBUList, with "multiOrgID" and "multiOrgName" keys and the
    		// "multiOrg" attribute.
    		if (selectedMultiOrgList != null) {
    			List multiOrgList = _reportingService.
    		    getMultiOrgList(selectedMultiOrgList);
    			
    			return matchIDToLabel(selectedMultiOrgList, multiOrgList, "multiOrg");
    		} else {

    			List multiOrgList = _reportingService.getMultiOrgList(null);
    			req.setAttribute("multiOrg", multiOrgList);

    			return null;
    		}

    	}

    //--------------------------------
    // Get List of Alert Types
    //--------------------------------
    public List<String> getAlertTypeList(String[] alertTypeCodes) throws ApplicationException {
    	// Returns the service's result directly; getReportFrm calls it with null and stores the
    	// result itself.
    	return _reportingService.getAlertTypeList(alertTypeCodes);
    }
    
    //--------------------------------
    // Match ID with Name
    //--------------------------------
    public List matchIDToLabel(String[] selectedValues, List nameList, String paramName) {
    	
    	Integer parameterValue;
    	String parameterName;
    	HashMap values = new HashMap();
    	List selectedValue = new ArrayList();
    	Map fmt;
    	
    	for (int i = 0; i < nameList.size(); i++) {
     		fmt = (Map)nameList.get(i);
     		String retClass = fmt.get(paramName + "ID").getClass().toString();
             parameterName = (String)fmt.get(paramName + "Name");
                         		
    	    if (retClass.equals("class java.lang.String")) {
    	    	String stringParameterValue;
    	        stringParameterValue = (String)fmt.get(paramName + "ID");
    	        values.put(stringParameterValue, parameterName.trim());
    	    } else {
    	        parameterValue = (Integer)fmt.get(paramName + "ID");
    	        values.put(parameterValue, parameterName);
    	    }
    	}
    	Set keySet = values.keySet();
        Iterator iter = keySet.iterator();

        // Output order follows the HashMap's key iteration order, not the order of the selection
        // or of nameList.
        while (iter.hasNext()) {
        	Object key;
            key = iter.next();
        	for (String element : selectedValues) {
                if (element.equals(key.toString())) {
                	selectedValue.add(values.get(key));
                }
            } 
        }
        
    return selectedValue;
    }
     
    /**
     * Sizes the multi-select boxes by selector count: one selector gives 20 rows, fewer than four
     * gives 12, and four or more gives 4.
     */
    private void setSelectionSize(HttpServletRequest req, int numParameters) {

        if (numParameters == 1) {
            req.setAttribute("lrgSelSize", new Integer(20));
        } else if (numParameters < 4) {
            req.setAttribute("lrgSelSize", new Integer(12));
        } else {
            req.setAttribute("lrgSelSize", new Integer(4));
        }
    }

    /**
     * Builds a PDF of the same report. generateReport runs the reports again and fills the form's
     * report list, the header values are rebuilt, and ExportPdfModel receives the request,
     * response, headers, form and results. Returning null tells Struts the response has already
     * been handled, so no forward follows.
     */
    public ActionForward openPDF(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        ReportForm repFrm = (ReportForm) form;

        generateReport(form, req);

        Map param = getParameterValues(repFrm, req);
        List report = repFrm.getReportList();

        Document document = new Document();

        try {

            new ExportPdfModel(req, res, param, repFrm, report);

        } catch (Exception e) {
            // Any failure while exporting is rethrown as an ApplicationException carrying only the
            // original message.
            throw new ApplicationException(e.getMessage());
        }

        document.close();
        return null;
    }
    
    //--------------------------------
    // Get RH List of Business Units
    //--------------------------------
    public List getRH_BUList(HttpServletRequest req, String[] selectedBUList, String reportType) throws ApplicationException {

        // Reporting-history selections are names, not IDs. The service receives the selection and
        // report type, rows whose "name" equals a selected value are kept, and their names are
        // returned. List mode publishes "businessUnit", the same attribute the non-history lookup
        // uses.
        List buList = _reportingService.getRH_BUList(selectedBUList, reportType);

        List selectedBUs = new ArrayList();

        if (selectedBUList != null) {
            Map bu;
            String name;

            for (int i = 0; i < buList.size(); i++) {
                bu = (HashMap) buList.get(i);
                name = (String) bu.get("name");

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

    //--------------------------------
    // Get RH List of Multi-Org
    //--------------------------------
    public List getRH_MultiOrgList(HttpServletRequest req, String[] selectedMultiOrgList, String reportType)
            throws ApplicationException {

        // The full list for the report type is always fetched, by passing null, and matching by
        // "name" happens here. List mode publishes "multiOrg".
        List multiOrgList = _reportingService.getRH_MultiOrgList(null, reportType);

        List selectedMultiOrgs = new ArrayList();

        if (selectedMultiOrgList != null) {
            Map multiOrg;
            String name;

            for (int i = 0; i < multiOrgList.size(); i++) {
                multiOrg = (HashMap) multiOrgList.get(i);
                name = (String) multiOrg.get("name");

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

    //---------------------------
    // Get RH List of Strategies
    //---------------------------
     public List getRH_StrategyList(HttpServletRequest req, String[] selectedStrategies, String reportType)
            throws ApplicationException {

    	// Fetches the full history strategy list for the report type and keeps the names that
    	// appear in the selection. List mode publishes "strategyListR", the same attribute as
    	// getStrategyList, so one page can render either list.
    	List strategyList = _reportingService.getRH_StrategyList(null, reportType);
        List selectedStrats = new ArrayList();

        if (selectedStrategies != null) {
            Map strategy;
            String name;

            for (int i = 0; i < strategyList.size(); i++) {
                strategy = (HashMap) strategyList.get(i);
                name = (String) strategy.get("name");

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

    //---------------------------
    // Get RH Queue List
    //---------------------------
     public List getRH_QueueList(HttpServletRequest req, String[] selectedQueues, String reportType)
             throws ApplicationException {

    	// Same name matching for history queues; list mode publishes "queueList".
    	List queueList = _reportingService.getRH_QueueList(null, reportType);
        List selectedQueue = new ArrayList();

        if (selectedQueues != null) {
            Map queue;
            String name;

            for (int i = 0; i < queueList.size(); i++) {
                queue = (HashMap) queueList.get(i);
                name = (String) queue.get("name");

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

     //---------------------------
     // Get RH List of Rules
     //---------------------------
      public List getRH_RuleList(HttpServletRequest req, String[] selectedRules, String reportType)
              throws ApplicationException {

     	// The service receives the selected rules as well as the report type, and the returned
     	// rows are then matched by "name". List mode publishes "ruleList".
     	List ruleList = _reportingService.getRH_RuleList(selectedRules, reportType);
         List selectedRule = new ArrayList();

         if (selectedRules != null) {
             Map rule;
             String name;

             for (int i = 0; i < ruleList.size(); i++) {
                 rule = (HashMap) ruleList.get(i);
                 name = (String) rule.get("name");

                 for (String element : selectedRules) {
                     if (element.equals(name)) {
                         selectedRule.add((String) rule.get("name"));
                     }
                 }
             }
             return selectedRule;
         } else {
             req.setAttribute("ruleList", ruleList);

             return null;
         }
     }

     //--------------------------------
     // Get RH List of Alert Types
     //--------------------------------
     public List getRH_AlertTypeList(HttpServletRequest req, String[] selectedAlertTypeList, String reportType)
             throws ApplicationException {

         // The only history lookup that matches on a different field: selected values are compared
         // with each row's "code", and the row's "name" is returned, e.g. a selected code gives
         // that alert type's name. List mode publishes "alertType".
         List alertTypeList = _reportingService.getRH_AlertTypeList(selectedAlertTypeList, reportType);

         List selectedAlertTypes = new ArrayList();

         if (selectedAlertTypeList != null) {
             Map alertType;
             String code;

             for (int i = 0; i < alertTypeList.size(); i++) {
                 alertType = (HashMap) alertTypeList.get(i);
                 code = (String) alertType.get("code");

                 for (String element : selectedAlertTypeList) {
                     if (element.equals(code)) {
                         selectedAlertTypes.add((String) alertType.get("name"));
                     }
                 }
             }
             return selectedAlertTypes;
         } else {
             req.setAttribute("alertType", alertTypeList);

             return null;
         }
     }

}
