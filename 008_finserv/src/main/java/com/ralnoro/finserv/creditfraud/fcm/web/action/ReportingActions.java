/*
 * Struts dispatch action that builds report parameter pages, runs reports and prepares their
 * display or PDF output. getReportFrm splits the form's comma-separated parameter tokens and, for
 * each one, either sets a flag attribute or loads an option list onto the request. getReport and
 * openPDF both go through generateReport. It turns the form into a parameter map with
 * getParameters, runs one or several reports through the reporting service, and stores the results
 * and the header values from getParameterValues on the request and on the form. The lookup helpers
 * share one pattern: with no selection they put the full option list on the request, and with a
 * selection they return the display labels for the selected ids, codes or names.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.lowagie.text.Document;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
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
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;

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

/** Dispatch action for the reports.
 * 	It creates a map of the data which the user selects (the strategy, the queue they checked)
 * 	and their labels, runs the reports with those parameters
 * 	and sets the values for the report pages to display.
 */
public class ReportingActions extends DispatchAction {

	/**
	 * Audit logger named "Audit.Manager." plus the simple class name; it logs report retrieval at
	 * debug and info, and PDF failures at error.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager." + ReportingActions.class.getSimpleName());
	private static final Log log = LogFactory.getLog(ReportingActions.class);

	/**
	 * Field initializers run before the constructor body, so the registry is already available
	 * when the constructor looks up the service beans.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private StrategyService _strategyService;
	private ReportingService _reportingService;
	private QueueService _queueService;
	private ConfigurationService _configService;

	
	/**
	 * Looks up four service beans by name; each cast fails with ClassCastException if the registry
	 * returns a bean of another type under that name.
	 */
	public ReportingActions() { 
		_reportingService = (ReportingService) _appRegistry.getBean("reportingService");
		_configService = (ConfigurationService) _appRegistry.getBean("configurationService");
		_strategyService = (StrategyService) _appRegistry.getBean("strategyService");
		_queueService = (QueueService)_appRegistry.getBean("queueService");
	}

	/**
	 * Forwards straight to the "treeView" mapping without reading the form or the request.
	 */
	public ActionForward treeView(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException {

			return mapping.findForward("treeView");
		}
	
	/**
	 * Prepares the parameter entry page; the form's params value must be non-null because it is
	 * split without a check.
	 */
	public ActionForward getReportFrm(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException {
		ReportForm repFrm = (ReportForm) form;
		
		// The form is reset before its report specs and params are read, so the page is built from
		// the values the form holds after reset.
		repFrm.reset(mapping, req);
		
		req.setAttribute("reportSpecs", repFrm.getReportSpecs());
			/*
			 * handles the specific parameters for each report in cases where
			 * certain reports have combinations of parameters not required in others
			 */		
			String[] params = repFrm.getParams().split(",");
			
			// The token count decides the list box size; for example "time,strategy,queue" gives
			// three tokens and a size of 12.
			setSelectionSize(req, params.length);
			// Each token takes at most one branch and unknown tokens are ignored; helpers get a
			// null selection here, so they put full option lists on the request instead of
			// returning labels.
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
					
					// Unlike the other list tokens, this branch stores the service's return value
					// directly under "alertType" rather than letting a helper set the attribute.
					req.setAttribute("alertType", getAlertTypeList(null));
				
				} else if ("multiOrg".equals(element)) {
					getMultiOrgList(req, null);
				} else if ("bu_rh".equals(element)) {
					
					// The _rh helpers also receive the report type, which they pass to the
					// reporting service together with the selection.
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
					// The "ruleState_rh" token sets a "ruleState" attribute rather than loading a
					// list.
					req.setAttribute("ruleState", "true");
				} else if ("mcc_rh".equals(element)) {
					getRH_MccList(req, null);
				} else if ("country_rh".equals(element)) {
					getRH_MerCountryList(req, null);
				} 
				
				else if ("tdr".equals(element)) {
					// The "tdr" token sets reportDataSource to "sor" for the page.
					req.setAttribute("reportDataSource", "sor");
				} else if ("scoreMulti".equals(element)) {
					req.setAttribute("scoreMulti", "true");
				} else if ("scoreSingle".equals(element)) {
					req.setAttribute("scoreSingle", "true");
				} else if ("callResult".equals(element)) {
					getCallResultList(req, null);			
				} 

			}
			
			// The calendar settings are added after all parameter attributes, just before
			// forwarding to the entry page.
			LocalizedCalendarUtil.configureRequest(req);
			return mapping.findForward("viewReportFrm");
	}
	
	/**
	 * Applies the masking settings to the request, then runs the report so the "getReport" view
	 * finds its data as request attributes.
	 */
	@Audit(action="VIEW")
	public ActionForward getReport(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException {
		MaskingWebUtil.configureRequest(req);
		generateReport(form, req);
		return mapping.findForward("getReport");		
	}

	/**
	 * Runs the reports the form names and fills the request with everything the report view needs;
	 * it also stores the results and type names on the form for later reads by openPDF.
	 */
	private void generateReport(final ActionForm form, final HttpServletRequest req) throws ApplicationException, ServiceException {
		ActionServlet as = getServlet();
		ServletContext application = as.getServletConfig().getServletContext();
		// Real path of the web application root, for example "C:\app\web" becomes "C:/app/web"
		// after the backslash replacement, and is exposed to the view as basePath.
		String basePath = application.getRealPath("");
		//set base path PC
		if (StringUtils.contains(basePath,"\\")) basePath = StringUtils.replace(basePath,"\\","/");
		
		req.setAttribute("basePath", basePath);
		ReportForm repFrm = (ReportForm) form;
		List report = new ArrayList();
		List reportTypes = new ArrayList();

		// The map stays null when params is "none"; the score band loop and the viewTransByCountry
		// branch below write into it and need a non-null map.
		Map parameterList = null;
		audit.debug("Retrieving report {} ...",repFrm.getReportName());
					
		if (!"none".equals(repFrm.getParams())) {

			parameterList = getParameters(repFrm);
			
			// data source is sor unless the tdr parameter is given
			parameterList.put("db", "sor");
			// The check looks for ",tdr", so the token switches the source only when it is not
			// first: "time,tdr" selects "tdr", while "tdr" alone keeps "sor".
			if (repFrm.getParams().contains(",tdr")) {
				parameterList.put("db", "tdr");
			}
		}
		report.clear();
		// In "multi" mode every comma-separated report type is run in turn; report and reportTypes
		// grow in step, so index i of one describes index i of the other.
		if ("multi".equals(repFrm.getReportNum())) {
			String[] reports = repFrm.getReportTypes().split(",");
			for (String element : reports) {
				
				// For each selected score option scoreN, FRAUD_SCORE_INDEX is set to N and the
				// report runs twice, first with summary "y" and then without it;
				// {"score1","score3"} yields four results. getScoreMulti must be non-null here.
				if ("viewAlertsScoreBand".equals(element)) {
					for (int i = 0; i < repFrm.getScoreMulti().length; i++) {
						if ("score1".equals(repFrm.getScoreMulti()[i])) {
							// The same map is reused across iterations, so after the loop
							// FRAUD_SCORE_INDEX holds the last matched index and "summary" has
							// been removed.
							parameterList.put("FRAUD_SCORE_INDEX", "1");
							element = "viewAlertsScoreBand";
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
						if ("score2".equals(repFrm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "2");
							element = "viewAlertsScoreBand";
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
						if ("score3".equals(repFrm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "3");
							element = "viewAlertsScoreBand";
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
						if ("score4".equals(repFrm.getScoreMulti()[i])) {
							parameterList.put("FRAUD_SCORE_INDEX", "4");
							element = "viewAlertsScoreBand";
							parameterList.put("summary", "y");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
							parameterList.remove("summary");
							report.add(_reportingService.runReport(element, parameterList));
							reportTypes.add(element);
						}
					}
				} else {
					report.add(_reportingService.runReport(element, parameterList));
					reportTypes.add(element);
				}
			}
		} else {
			// The row cap is five times extremecomponents' table.rowsDisplayed preference; a
			// preference of 15 gives maxRows 75. The preference must parse as an integer.
			if ("viewTransByCountry".equals(repFrm.getReportType())) {
				Preferences preferences = new TableProperties();
				HttpServletRequestContext context = new HttpServletRequestContext(req);
				preferences.init(null, TableModelUtils.getPreferencesLocation(context));
				int maxRows = Integer.parseInt(preferences.getPreference("table.rowsDisplayed")) * 5;
				parameterList.put("maxRows", maxRows); // five times the number of rows displayed by extremecomponents
			}

			// A single report run still goes into lists, so the view handles one or several
			// results the same way.
			report.add(_reportingService.runReport(repFrm.getReportType(), parameterList));
			reportTypes.add(repFrm.getReportType());
		}
		
		// The results are kept on the form as well as the request; openPDF reads the form copy
		// after this method returns.
		req.setAttribute("report", report);
		repFrm.setReportList(report);
		req.setAttribute("reportType", reportTypes);
		repFrm.setFrmReportTypes(reportTypes);
		// Header values are computed after the reports run; getParameterValues may overwrite the
		// form's selection arrays from its orig_ strings.
		req.setAttribute("headerParams", getParameterValues(repFrm, req));
		req.setAttribute("params", parameterList);
		// Only the two rules fired report types get a second copy of the parameter map under
		// rulesFiredParams.
		if ("viewRulesFired".equals(repFrm.getReportType()) || "viewDetailedRulesFired".equals(repFrm.getReportType()))
			req.setAttribute("rulesFiredParams", parameterList);
		// Division and footer texts come from the system properties "reports.header.division" and
		// "reports.company.footer".
		req.setAttribute("division", _configService.getSystemPropertyValue("reports.header.division"));
		req.setAttribute("reportFooter", _configService.getSystemPropertyValue("reports.company.footer"));
		req.setAttribute("headerTranslations", repFrm.getHeaderTranslations(req));
		req.setAttribute("translations", repFrm.getTranslations());
		req.setAttribute("labels",repFrm.getLabels());	
		req.setAttribute("reportSpecs", repFrm.getReportSpecs());
		req.setAttribute("scoreMulti", repFrm.getScoreMulti());
		req.setAttribute("scoreSingle", repFrm.getScoreSingle());
		// The call result list is fetched from the service directly here, using the form's
		// selection, rather than through the request-based helper.
		req.setAttribute("callResultList", _reportingService.getCallResultList(repFrm.getCallResult()));	
		
		req.setAttribute("reportHeaderDate", repFrm.getReportHeaderDate());
		// The info message is built only when info logging is enabled for the audit logger.
		if(audit.isInfoEnabled())
		audit.info("Retrieved report {} with criteria {}.",repFrm.getReportName(),repFrm.getReportCriteria());
		
	}

	/** Builds the map of report parameters from the form.
	 */
	private Map getParameters(final ReportForm repFrm) throws ApplicationException {
		// Keys are added mostly when the form value is non-null, and later puts replace earlier
		// ones; this is how the orig_ values at the end override the arrays set above.
		Map parameters = new HashMap();
		
		parameters.put("dateType", repFrm.getDateType());
		// endDate is copied only together with startDate, so a form with an end date but no start
		// date passes neither.
		if (repFrm.getStartDate() != null) {
			parameters.put("startDate", repFrm.getStartDate());
			parameters.put("endDate", repFrm.getEndDate());
		}
		
		// The agent time report is marked sameDay when the first ten characters of start and end
		// match; both dates must be non-null and at least ten characters long.
		if ("viewAgentTime".equals(repFrm.getReportType())) {
			String startDate = repFrm.getStartDate().substring(0, 10);
			String endDate = repFrm.getEndDate().substring(0, 10);
			if (startDate.equals(endDate)) {
				parameters.put("sameDay", "true");

			}
		}
		if ("viewTransByCountry".equals(repFrm.getReportType())) {
			// The column list for the country report comes from the service, based on the selected
			// activity type.
			parameters.put("cols", _reportingService.getAvailCols(repFrm.getActivityType()));
		}

		if ("viewNewAvailInventory".equals(repFrm.getReportType()) || "viewSchedAvailInventory".equals(repFrm.getReportType())) {
			// Builds the inclusive hour range as strings; start 8 and end 11 give
			// "8","9","10","11", and a start greater than the end gives an empty list. Non-numeric
			// input throws NumberFormatException.
			List time = new ArrayList();
			for (int i = Integer.parseInt(repFrm.getStartTime()); i <= Integer
					.parseInt(repFrm.getEndTime()); i++)
				time.add(String.valueOf(i));
			parameters.put("time", time);
		}

		// A selected array goes in under the plural key, together with its comma-joined form, so
		// {"3","7"} gives "3,7". Reading element 0 requires a non-empty array. Without an array,
		// the comma string carried from an earlier request is split, or null is stored.
		if(repFrm.getStrategy()!=null){
		parameters.put("strategies", repFrm.getStrategy());
		String strategyString = ((String[]) repFrm.getStrategy())[0];
		for (int i = 1; i < repFrm.getStrategy().length; i++){
			strategyString = strategyString + "," + repFrm.getStrategy()[i];							
		}
		parameters.put("strategyString",strategyString);
		}else {
			String[] strategies=null;
			if(repFrm.getStrategyString()!=null){
				strategies= repFrm.getStrategyString().split(",");
			}		
			parameters.put("strategies",strategies  );

		}
		
		// The sel values are display text from the page and pass through unchanged.
		if (repFrm.getSelStrategy() != null) {
			parameters.put("selStrategy", repFrm.getSelStrategy());
		}
		
		if(repFrm.getBusinessUnit()!=null){
		parameters.put("businessUnits", repFrm.getBusinessUnit());
		String businessUnitString = ((String[]) repFrm.getBusinessUnit())[0];
		for (int i = 1; i < repFrm.getBusinessUnit().length; i++){
			businessUnitString = businessUnitString + "," + repFrm.getBusinessUnit()[i];							
		}
		parameters.put("businessUnitString",businessUnitString);
		}else {
			String[] businessUnits=null;
			if(repFrm.getBusinessUnitString()!=null){
				businessUnits= repFrm.getBusinessUnitString().split(",");
			}		
			parameters.put("businessUnits",businessUnits  );
		}
		
		if (repFrm.getSelBusinessUnit() != null) {
			parameters.put("selBusinessUnit", repFrm.getSelBusinessUnit());
		}
		
		if(repFrm.getMultiOrg()!=null){
		parameters.put("multiOrgs", repFrm.getMultiOrg());
		String multiOrgString = ((String[]) repFrm.getMultiOrg())[0];
		for (int i = 1; i < repFrm.getMultiOrg().length; i++){
			multiOrgString = multiOrgString + "," + repFrm.getMultiOrg()[i];							
		}
		parameters.put("multiOrgString",multiOrgString);
		}else {
			String[] multiOrgs=null;
			if(repFrm.getMultiOrgString()!=null){
				multiOrgs= repFrm.getMultiOrgString().split(",");
			}		
			parameters.put("multiOrgs",multiOrgs  );
		}
		if (repFrm.getSelmultiOrg() != null) {
			parameters.put("selmultiOrg", repFrm.getSelmultiOrg());
		}
		
		if(repFrm.getAlertType()!=null){
		parameters.put("alertTypes", repFrm.getAlertType());
		String alertTypeString = ((String[]) repFrm.getAlertType())[0];
		for (int i = 1; i < repFrm.getAlertType().length; i++){
			alertTypeString = alertTypeString + "," + repFrm.getAlertType()[i];							
		}
		parameters.put("alertTypeString",alertTypeString);
		}else {
			String[] alertTypes=null;
			if(repFrm.getAlertTypeString()!=null){
				alertTypes= repFrm.getAlertTypeString().split(",");
			}		
			parameters.put("alertTypes",alertTypes  );
		}
		if (repFrm.getSelalertType() != null) {
			parameters.put("selalertType", repFrm.getSelalertType());
		}
		
		if (repFrm.getQueue() != null) {
			parameters.put("queues", repFrm.getQueue());
			String queueString = ((String[]) repFrm.getQueue())[0];
			for (int i = 1; i < repFrm.getQueue().length; i++){
				queueString = queueString + "," + repFrm.getQueue()[i];
			}
			parameters.put("queueString", queueString);
		} else {
			String[] queues=null;
			if(repFrm.getQueueString()!=null){
				queues= repFrm.getQueueString().split(",");
			}		
			parameters.put("queues", queues);
		}
		if (repFrm.getSelQueue() != null) {
			parameters.put("selQueue", repFrm.getSelQueue());
		}
		
		if (repFrm.getGroup() != null) {
			parameters.put("groups", repFrm.getGroup());
		}
		// Unlike the other sel values, selGroup is left out when it is an empty string.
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
			// Only selAgent is trimmed before it is stored.
			parameters.put("selAgent", repFrm.getSelAgent().trim());
		}
		
		if (repFrm.getCountryCode() != null) {
			parameters.put("countryCode", repFrm.getCountryCode());
		}
		if (repFrm.getActivityType() != null) {
			parameters.put("transactionType",repFrm.getActivityType());
		}
		// With a fraud type array, the array is stored, copied into the form's fraud type values,
		// and selFraudTypes is put alongside it. Without an array, the selFraudTypes string is
		// split and its pieces become the fraud types.
		if (repFrm.getFraudType() != null) {
			parameters.put("fraudTypes", repFrm.getFraudType());
			
			repFrm.setFraudTypeValues(repFrm.getFraudType());
			parameters.put("selFraudTypes", repFrm.getSelFraudTypes());
		} else if (repFrm.getSelFraudTypes() != null) {
			String selFrauds = repFrm.getSelFraudTypes();
			String[] selFraudValues = selFrauds.split(",");
			parameters.put("fraudTypes", selFraudValues);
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
		// selOutIn is put after outIn under the same "serviceMode" key, so it wins when both are
		// set.
		if (repFrm.getSelOutIn() != null) {
			parameters.put("serviceMode", repFrm.getSelOutIn());
		}
		if (repFrm.getTz() != null) {
			parameters.put("tz", repFrm.getTz());
		}

		// Rules follow the same array-or-string pattern as strategies and queues, with the joined
		// form under ruleString.
		if(repFrm.getRule()!=null){
			parameters.put("rules", repFrm.getRule());
			String ruleString = ((String[]) repFrm.getRule())[0];
			for (int i = 1; i < repFrm.getRule().length; i++){
				ruleString = ruleString + "," + repFrm.getRule()[i];							
			}
			parameters.put("ruleString",ruleString);
			}else {
				String[] rules=null;
				if(repFrm.getRuleString()!=null){
					rules= repFrm.getRuleString().split(",");
				}		
				parameters.put("rules",rules  );
			}
		

		if (repFrm.getRuleState() != null) {
			parameters.put("ruleState", repFrm.getRuleState());
		}
		
		if (repFrm.getScoreSingle() != null) {
			
			// Every entry is checked and each match overwrites the key, so FRAUD_SCORE_INDEX ends
			// at the last match in array order; {"score2","score4"} gives "4".
			for(int i = 0; i < repFrm.getScoreSingle().length; i++){
				  	if("score1".equals(repFrm.getScoreSingle()[i])){			  		
				  		 parameters.put("FRAUD_SCORE_INDEX","1");				  				  		
				  	}
				  	if("score2".equals(repFrm.getScoreSingle()[i])){			  		
				  		parameters.put("FRAUD_SCORE_INDEX","2");				  				  		
				  	}
				  	if("score3".equals(repFrm.getScoreSingle()[i])){			  		
				  		 parameters.put("FRAUD_SCORE_INDEX","3");				  				  		
				  	}
				  	if("score4".equals(repFrm.getScoreSingle()[i])){			  		
				  		parameters.put("FRAUD_SCORE_INDEX","4");				  				  		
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
			// mcc is stored as a list copy made by getRH_MccList; the null request works because
			// that helper reads the request only when the selection is null.
			parameters.put("mcc", getRH_MccList(null, repFrm.getMcc()));
			String mccString = ((String[]) repFrm.getMcc())[0];
			for (int i = 1; i < repFrm.getMcc().length; i++){
				mccString = mccString + "," + repFrm.getMcc()[i];							
			}
			parameters.put("mccString",mccString);
		} else {
			String[] mccs=null;
			if(repFrm.getMccString()!=null){
				mccs= repFrm.getMccString().split(",");
			}		
			parameters.put("mcc", mccs);
		}
		if (repFrm.getMerCountry() != null) {
			// The merchant country selection is copied the same way; with a non-null selection
			// that helper does not use the null request.
			parameters.put("merCountry", getRH_MerCountryList(null, repFrm.getMerCountry()));
			String merCountryString = ((String[]) repFrm.getMerCountry())[0];
			for (int i = 1; i < repFrm.getMerCountry().length; i++){
				merCountryString = merCountryString + "," + repFrm.getMerCountry()[i];							
			}
			parameters.put("merCountryString",merCountryString);
		} else {
			String[] merCountries=null;
			if(repFrm.getMerCountryString()!=null){
				merCountries= repFrm.getMerCountryString().split(",");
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
		// Each orig_ string that is set is split and replaces the earlier entry for its key; for
		// example orig_strategies "1,2" makes strategies {"1","2"} whatever array the form held.
		String origVals = "";
		if (repFrm.getOrig_businessUnits() != null) {
			origVals = repFrm.getOrig_businessUnits();
			String[] origValues = origVals.split(",");
			parameters.put("businessUnits",origValues);
		}
		if (repFrm.getOrig_strategies() != null) {
			origVals = repFrm.getOrig_strategies();
			String[] origValues = origVals.split(",");
			parameters.put("strategies",origValues);
		}
		if (repFrm.getOrig_queues() != null) {
			origVals = repFrm.getOrig_queues();
			String[] origValues = origVals.split(",");
			parameters.put("queues",origValues);
		}
		if (repFrm.getOrig_rules() != null) {
			origVals = repFrm.getOrig_rules();
			String[] origValues = origVals.split(",");
			parameters.put("rules",origValues);
		}
		if (repFrm.getOrig_multiOrgs() != null) {
			origVals = repFrm.getOrig_multiOrgs();
			String[] origValues = origVals.split(",");
			parameters.put("multiOrgs",origValues);		
		}
		if (repFrm.getOrig_alertTypes() != null) {
			origVals = repFrm.getOrig_alertTypes();
			String[] origValues = origVals.split(",");
			parameters.put("alertTypes",origValues);
		}
		
		// Call results are passed as the raw array from the form.
		if (repFrm.getCallResult() != null) {
			parameters.put("callResults", repFrm.getCallResult());
		}
		
		return parameters;
	}
	
	/**
	 * Builds the header map for the report view and PDF. For composite report types it first lists
	 * their sub-report names in a fixed order, then appends the form's report name last.
	 */
	private Map getParameterValues(final ReportForm repFrm, final HttpServletRequest req) throws ApplicationException {
		Map parameters = new HashMap();

		List<String> reportName=new ArrayList<String>();
		
		if(("viewFraudDetection").equals(repFrm.getReportType())){
			reportName.add("fraudDetectionByStrategyQueueCard");
			reportName.add("fraudDetectionByStrategyFraudType");
			reportName.add("fraudDetectionByFraudType");
		}else if(("viewFraudSummary").equals(repFrm.getReportType())){
			reportName.add("fraudSummaryByStrategyQueue");
			reportName.add("fraudSummaryByStrategy");
		}else if(("viewWorkUnitFSR").equals(repFrm.getReportType())){
			reportName.add("workUnitFraudSummaryByStrategyQueue");
			reportName.add("workUnitFraudSummaryByStrategy");
		}else if(("viewFalsePositives").equals(repFrm.getReportType()) && "multi".equals(repFrm.getReportNum())){
			reportName.add("fraudQueueFalsePositivesByStrategyQueue");
			reportName.add("fraudQueueFalsePositivesByStrategy");
			reportName.add("fraudQueueFalsePositivesByFraudType");
		}else if(("viewNewCasesSched").equals(repFrm.getReportType())){
			reportName.add("newAlertsScheduledByStrategyQueue");
			reportName.add("newAlertsScheduledByStrategy");
		}else if(("viewAgentTime").equals(repFrm.getReportType())){
			reportName.add("agentTimeAnalysisDetail");
			reportName.add("agentTimeAnalysisSummary");
		}else if(("viewAlertsScoreBand").equals(repFrm.getReportType())){
			// Adds a summary and a band name for each selected score option, so two options give
			// four names before the report name. getScoreMulti must be non-null for this type.
			for(int i = 0; i < repFrm.getScoreMulti().length; i++){
			  	
			  	
			  		reportName.add("alertsByScoreBandSummary");
			  		reportName.add("alertsByScoreBand");
			  						  				  		
			  }
			
		}
		reportName.add(repFrm.getReportName());
		parameters.put("reportName", reportName);
		
		// The detailed rules fired report needs only the names list, so it returns before any
		// lookup.
		if (("viewDetailedRulesFired").equals(repFrm.getReportType()))return parameters;
			
		if (repFrm.getCallResult() != null) {
			parameters.put("callResult", getCallResultList(req, repFrm.getCallResult()));
		}
		
		// With no reportID on the form, the ID is read from the system property
		// "reports.reportID." followed by the report type.
		if (repFrm.getReportID() == null) {
			parameters.put("reportID", _configService.getSystemPropertyValue("reports.reportID." + repFrm.getReportType()));
		} else {
			parameters.put("reportID", repFrm.getReportID());
		}

		// Single-element list holding the translated "all" header text; it stands for an
		// unfiltered choice in the country, entity and contact entries.
		List all = new ArrayList();
		all.add(repFrm.getHeaderTranslations(req).get("all"));
				
		if (!"none".equals(repFrm.getParams())) {

			// A single headerDate takes precedence; without one, the start and end header dates
			// are used.
			if (repFrm.getHeaderDate() != null) {
				parameters.put("headerDate", repFrm.getHeaderDate());
			} else {
				parameters.put("headerStartDate", repFrm.getHeaderStartDate());
				parameters.put("headerEndDate", repFrm.getHeaderEndDate());
			}

			// Walks the same tokens as getReportFrm, but passes the form's selections to the
			// helpers so they return labels instead of filling option lists.
			String[] params = repFrm.getParams().split(",");
			for (String element : params) {
				if ("time".equals(element)) {
					parameters.put("headerStartTime", repFrm
							.getHeaderStartTime());
					parameters.put("headerEndTime", repFrm.getHeaderEndTime());
				} else if ("strategy".equals(element)) {
					if (repFrm.getStrategy() != null) {
						if ("viewRulesFired".equals(repFrm.getReportType())) {
							// For the rules fired report the strategy labels come from the _rh
							// lookup, which matches on names rather than numeric ids.
							parameters.put("strategies", getRH_StrategyList(req, repFrm.getStrategy(), repFrm.getReportType()));
						} else {
							parameters.put("strategies", getStrategyList(req,
									repFrm.getStrategy()));
						}
					}
				} else if ("strategy_rh".equals(element)) {
					// When orig_strategies is set, the setter overwrites the form's strategy array
					// first, so the labels reflect the original selection; this changes form state
					// that later reads see.
					if (repFrm.getOrig_strategies() != null) {
						repFrm.setStrategy(repFrm.getOrig_strategies().split(","));
					}
					if (repFrm.getStrategy() != null) {
						parameters.put("strategies", getRH_StrategyList(req,repFrm.getStrategy(), repFrm.getReportType()));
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
					// The same override from the orig_ string is applied to queues before their
					// labels are looked up.
					if (repFrm.getOrig_queues() != null) {
						repFrm.setQueue(repFrm.getOrig_queues().split(","));
					}
					if (repFrm.getQueue() != null) {
						parameters.put("queues", getRH_QueueList(req,repFrm.getQueue(), repFrm.getReportType()));
					} else {
						String[] queue = null;
						if (repFrm.getQueueString() != null) {
							queue = repFrm.getQueueString().split(",");
						}
						parameters.put("queue", getRH_QueueList(req,queue, repFrm.getReportType()));
					}
				} else if ("group".equals(element)) {
					if (repFrm.getGroup() != null)
						parameters
								.put("groups", getGroupList(req, repFrm.getGroup()));
				} else if ("supervisor".equals(element)) {
					if (repFrm.getSupervisor() != null)
						parameters.put("supervisors", getSupervisorList(req,
								repFrm.getSupervisor()));
				} else if ("agent".equals(element)) {
					if (repFrm.getAgent() != null)
						parameters.put("agents", getAgentList(req, repFrm.getAgent()));
				} else if ("fraudType".equals(element)) {
					// Fraud type labels are looked up only when both the array and the
					// selFraudTypes string are set, and then they come from the split string.
					if (repFrm.getFraudType() != null&& repFrm.getSelFraudTypes() != null) {
						if (repFrm.getSelFraudTypes() != null) {
							String selFrauds = repFrm.getSelFraudTypes();
							String[] selFraudValues = selFrauds.split(",");
							parameters.put("fraudTypes", getFraudTypeList(req,selFraudValues));
						} else
							parameters.put("fraudTypes", getFraudTypeList(req,repFrm.getFraudType()));
					}
				} else if ("blockCode".equals(element)) {
					if (repFrm.getSysBlockCode() != null)
						parameters
								.put("sysBlockCodes", repFrm.getSysBlockCode());
					if (repFrm.getTransBlockCode() != null)
						parameters.put("transBlockCodes",
								repFrm.getTransBlockCode());
				} else if ("countryCode".equals(element)) {
					// A null or blank country code is shown as the translated "all" text.
					if (repFrm.getCountryCode()!= null && !repFrm.getCountryCode().trim().equalsIgnoreCase("")){
						parameters.put("country", getCountryCodeList(req, repFrm.getCountryCode()));}
					else
						parameters.put("country", all );
				} else if ("bu".equals(element)) {
					// Business unit labels use the _rh lookup only for the rules fired report.
					if ("viewRulesFired".equals(repFrm.getReportType())) {
					parameters.put("businessUnit", getRH_BUList(req, repFrm.getBusinessUnit(), repFrm.getReportType()));
					} 
					else parameters.put("businessUnit", getBUList(req, repFrm.getBusinessUnit()));
				} else if ("bu_rh".equals(element)) {
					// orig_businessUnits overwrites the form's business unit array before the
					// lookup.
					if (repFrm.getOrig_businessUnits() != null) {
						repFrm.setBusinessUnit(repFrm.getOrig_businessUnits().split(","));
					}
					if (repFrm.getBusinessUnit() != null) {
						parameters.put("businessUnit", getRH_BUList(req, repFrm.getBusinessUnit(), repFrm.getReportType()));
					} else {
					String[] businessUnit = null;
					if(repFrm.getBusinessUnitString() != null) {
						businessUnit = repFrm.getBusinessUnitString().split(",");
					}
					parameters.put("businessUnit", getRH_BUList(req, businessUnit, repFrm.getReportType()));
					}
				} else if ("multiOrg".equals(element)) {
					if (repFrm.getMultiOrg()!= null) {
						if ("viewRulesFired".equals(repFrm.getReportType())) {
							parameters.put("multiOrg", getRH_MultiOrgList(req, repFrm.getMultiOrg(), repFrm.getReportType()));
						} else {
							parameters.put("multiOrg", getMultiOrgList(req, repFrm.getMultiOrg()));
						}
					} else {
					// Without a multi-org array, the comma string from an earlier request is split
					// and looked up in the same way.
					String[] multiOrg = null;
					if(repFrm.getMultiOrgString() != null) {
						multiOrg = repFrm.getMultiOrgString().split(",");
					}
					if ("viewRulesFired".equals(repFrm.getReportType())) {
						parameters.put("multiOrg", getRH_MultiOrgList(req, multiOrg, repFrm.getReportType()));
					} else {
						parameters.put("multiOrg", getMultiOrgList(req, multiOrg));
					}
				
					}
				} else if ("multiOrg_rh".equals(element)) {
					if (repFrm.getOrig_multiOrgs() != null) {
						repFrm.setMultiOrg(repFrm.getOrig_multiOrgs().split(","));
					}
					if (repFrm.getMultiOrg() != null) {
						parameters.put("multiOrg", getRH_MultiOrgList(req,repFrm.getMultiOrg(), repFrm.getReportType()));
					} else {
					String[] multiOrg = null;
					if(repFrm.getMultiOrgString() != null) {
						multiOrg = repFrm.getMultiOrgString().split(",");
					}
					parameters.put("multiOrg", getRH_MultiOrgList(req, multiOrg, repFrm.getReportType()));
					}
				} else if ("alertType".equals(element)) {
					// Alert types use the _rh lookup for the rules fired and score band reports,
					// which maps codes to names; other report types use the plain service list.
					if (!"viewRulesFired".equals(repFrm.getReportType()) && !"viewAlertsScoreBand".equals(repFrm.getReportType())) {
						parameters.put("alertType", getAlertTypeList(repFrm.getAlertType()));
					}else {					
					parameters.put("alertType", getRH_AlertTypeList(req, repFrm.getAlertType(), repFrm.getReportType()));
				}
				} else if ("alertType_rh".equals(element)) {
					if (repFrm.getOrig_alertTypes() != null) {
						repFrm.setAlertType(repFrm.getOrig_alertTypes().split(","));
					}
					if (repFrm.getAlertType() != null) {
						parameters.put("alertType", getRH_AlertTypeList(req, repFrm.getAlertType(), repFrm.getReportType()));
					} else {
						String[] alertType = null;
						if(repFrm.getAlertTypeString() != null) {
							alertType = repFrm.getAlertTypeString().split(",");
						}
						parameters.put("alertType", getRH_AlertTypeList(req, alertType ,repFrm.getReportType()));
					}
				} else if ("activityType".equals(element)) {
					
					parameters.put("activityType", getActivityTypeList(req, repFrm.getActivityType()));			
				
				} else if ("entity".equals(element)) {
					// A missing entity is shown as the translated "all" text; otherwise the form's
					// value is shown.
					if (repFrm.getEntity() == null) {
						
						parameters.put("entity", all);
					
					} else {
						
						parameters.put("entity", repFrm.getEntity());
					
					}
				} else if ("serviceMode".equals(element)) {
					// The literal "all" is used only when both outIn and selOutIn are null;
					// otherwise the outIn value is used.
					if (repFrm.getOutIn() == null && repFrm.getSelOutIn() == null) {
						parameters.put("serviceMode", "all");
					} else
						parameters.put("serviceMode", repFrm.getOutIn());
				} else if ("rule_rh".equals(element) || "rule".equals(element)) {
					// "rule" and "rule_rh" share this branch, including the override from
					// orig_rules.
					if (repFrm.getOrig_rules() != null) {
						repFrm.setRule(repFrm.getOrig_rules().split(","));
					}
					if (repFrm.getRule() != null) {
						parameters.put("rule", getRH_RuleList(req,repFrm.getRule(), repFrm.getReportType()));
					} else {
						String[] rule = null;
						if(repFrm.getRuleString() != null) {
							rule = repFrm.getRuleString().split(",");
						}
						parameters.put("rule", getRH_RuleList(req, rule, repFrm.getReportType()));
					}
				} else if ("ruleState_rh".equals(element) || "ruleState".equals(element)) {
						parameters.put("ruleState", repFrm.getRuleState());
					
				} else if ("mcc_rh".equals(element) || "mcc".equals(element)) {
					// MCC and merchant country values are shown as given, with no label lookup.
					if (repFrm.getMcc() != null) {
						parameters.put("mcc", repFrm.getMcc());
					} else {
						String[] mcc = null;
						if(repFrm.getMccString() != null) {
							mcc = repFrm.getMccString().split(",");
						}
						parameters.put("mcc", mcc);
					}
					
				} else if ("merCountry_rh".equals(element) || "merCountry".equals(element)) {
				if (repFrm.getMerCountry() != null) {
						parameters.put("merCountry", repFrm.getMerCountry());	
				                          
					} else {
						String[] merCountry = null;
						if(repFrm.getMerCountryString() != null) {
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
			/*Add selected values for each parameter
			 * So the values that appear on the UI will show up on the report
			 * selStrategy = Selected Strategies
			 */
			if (repFrm.getSelStrategy() != null) {
				// Each sel value overwrites any list stored under the same key by the token loop
				// above.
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
			// selAlert is stored a second time under the selAlertType key.
			if (repFrm.getSelAlert() != null) {
				parameters.put("selAlertType", repFrm.getSelAlert());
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
		// contact reports
		if (repFrm.getReportType().indexOf("Contacts") > 1) {
			// The agents, sups and groups flags decide whether each header entry appears; with the
			// flag set and no selection, the "all" text is shown.
			if (repFrm.getAgents() != null) {
				if (repFrm.getAgent() == null)
					parameters.put("agents", all);
				else
					parameters.put("agents", getAgentList(req, repFrm
							.getAgent()));
			}
			if (repFrm.getSups() != null) {
				if (repFrm.getSupervisor() == null)
					parameters.put("supervisors", all);
				else
					parameters.put("supervisors", getSupervisorList(req, repFrm
							.getSupervisor()));
			}
			if (repFrm.getGroups() != null) {
				if (repFrm.getGroup() == null)
					parameters.put("groups", all);
				else
					parameters.put("groups", getGroupList(req, repFrm.getGroup()));
			}
		}
		return parameters;
	}

	private List getSupervisorList(final HttpServletRequest req, final String[] selectedSupervisors) throws ApplicationException {
		// gets the supervisor ids that correspond a name
		// putting the name into the list
		List supervisorList = _reportingService.getSupervisorList();
		// A selection returns labels keyed by supervisorID and supervisorName; with no selection
		// the full list goes to the request as supervisorList and the method returns null.
		if (selectedSupervisors != null) {
			return matchIDToLabel(selectedSupervisors, supervisorList,"supervisor");
		} else {
			req.setAttribute("supervisorList", supervisorList);
			return null;
		}
	}

	/**
	 * With a selection, the selected values are compared to each Strategy id written as a decimal
	 * string and the matching names are returned in the service's list order. A value selected
	 * twice adds the name twice.
	 */
	private List getStrategyList(final HttpServletRequest req, final String[] selectedStrategies) throws ApplicationException {
		List strategyList = _strategyService.getStrategyList();		
		List selectedStrats = new ArrayList();
		
		if (selectedStrategies != null) {
			for (int i = 0; i < strategyList.size(); i++) {
				Strategy strat = (Strategy) strategyList.get(i);
				String strategyId = Long.toString(strat.getId()); 

				for (String element : selectedStrategies) {
					if (element.equals(strategyId)) {
						selectedStrats.add(strat.getName());
					}
				}
			}
		} else {
			// With no selection the service's list is sorted by name and stored as strategyListR;
			// the method then returns an empty list rather than null.
			ListUtil.sort(strategyList, StrategyService.strategyNameComparator);
			
			req.setAttribute("strategyListR", strategyList);
		}
		return selectedStrats;
	}

	/**
	 * Same id-to-name matching as for strategies, using Queue ids. With no selection the unsorted
	 * list goes to the request as queueList and an empty list is returned.
	 */
	private List getQueueList(final HttpServletRequest req, final String[] selectedQueues) throws ApplicationException {
		List queuesList=_queueService.getQueueList();
		
		List selectedQueue=new ArrayList();
		if (selectedQueues != null) {		
			
			for (int i=0; i < queuesList.size();i++) {
				Queue queue = (Queue) queuesList.get(i);
				String queueId= Long.toString(queue.getId()); 
				
				for (String element : selectedQueues) {
					if (element.equals(queueId)) {
						selectedQueue.add( queue.getName());
					}
				}
			}
		} else {
			
			req.setAttribute("queueList", queuesList);
		}
		return selectedQueue;
		
		
		
	}
	// does the same thing getSupervisorList does, only with agents

	private List getAgentList(final HttpServletRequest req, final String[] selectedAgents) throws ApplicationException {
		// Labels are matched through the agentID and agentName keys of each map.
		List agentList = _reportingService.getAgentList();
		if (selectedAgents != null) {
			return matchIDToLabel(selectedAgents, agentList, "agent");
		} else {
			req.setAttribute("agentList", agentList);
			return null;
		}
	}

	// puts the block codes into the request so they can be used in the view layer

	public void getBlockCodeList(final HttpServletRequest req) throws ApplicationException {
		// Always stores the list on the request and returns nothing, whatever was selected.
		List blockCodeList = _reportingService.getBlockCodeList();
		req.setAttribute("blockCodeList", blockCodeList);
	}

	// see getBlockCodeList
	public List getFraudTypeList(final HttpServletRequest req, final String[] selectedFraudTypes) throws ApplicationException {
		// With a selection, the service's list for those types is returned as the labels; without
		// one, the full list is stored as fraudTypeList and null is returned.
		if (selectedFraudTypes != null) {
			List fraudTypeList = _reportingService.getFraudTypeList(selectedFraudTypes);
			
			return fraudTypeList;
		} else {
			List fraudTypeList = _reportingService.getFraudTypeList(null);
			req.setAttribute("fraudTypeList", fraudTypeList);
			return null;
		}
	}

	public List getCountryCodeList(final HttpServletRequest req, final String selectedCountry) throws ApplicationException {
		// Takes a single country value, not an array, and returns the service's list for it as the
		// labels.
		if (selectedCountry != null) {
			List countryCodeList = _reportingService.getCountryCodeList(selectedCountry);
			return countryCodeList;
		} else {
			List countryCodeList = _reportingService.getCountryCodeList(null);
			req.setAttribute("countryCodeList", countryCodeList);
			return null;
		}
	}

	public List getGroupList(final HttpServletRequest req, final String[] selectedGroups) throws ApplicationException {
		// Labels are matched through the groupID and groupName keys.
		List groupList = _reportingService.getGroupList();
		if (selectedGroups != null) {
			return matchIDToLabel(selectedGroups, groupList, "group");
		} else {
			req.setAttribute("groupList", groupList);
			return null;
		}
	}
	
	public List getActivityTypeList(final HttpServletRequest req, final String selectedTransactionType) throws ApplicationException {
		// Takes a single activity type; with no selection the full list is stored as
		// activityTypeList.
		if (selectedTransactionType != null) {
			List transactionTypeList = _reportingService.getActivityTypeList(selectedTransactionType);
			return transactionTypeList;
		} else {
			List transactionTypeList = _reportingService.getActivityTypeList(null);
			req.setAttribute("activityTypeList", transactionTypeList);
			return null;
		}
	}
	
	public List getBUList(final HttpServletRequest req, final String[] SelectedbuList) throws ApplicationException {
		// The service receives the selection too; its result is then narrowed to labels through
		// the buID and buName keys. With no selection the list is stored under businessUnit.
		if (SelectedbuList != null) {
			List buList = _reportingService.getBUList(SelectedbuList);		
			return  matchIDToLabel(SelectedbuList, buList,"bu");
		} else {
			List buList = _reportingService.getBUList(null);
			req.setAttribute("businessUnit", buList);
			return null;
		}
	}
	
	public List getMultiOrgList(final HttpServletRequest req, final String[] SelectedMultiOrgList) throws ApplicationException {
		// Same pattern as getBUList, using the multiOrgID and multiOrgName keys and the "multiOrg"
		// request attribute.
		if (SelectedMultiOrgList!=null) {
			List multiOrgList = _reportingService.getMultiOrgList(SelectedMultiOrgList);
			return  matchIDToLabel(SelectedMultiOrgList, multiOrgList,"multiOrg");
		} else {
			List multiOrgList = _reportingService.getMultiOrgList(null);
			req.setAttribute("multiOrg", multiOrgList);
			return null;
		}
	}
	
	/**
	 * Passes the codes straight to the service; getReportFrm calls it with null, and
	 * getParameterValues with the form's alert types.
	 */
	public List<String> getAlertTypeList(final String[] alertTypeCodes) throws ApplicationException {
		return  _reportingService.getAlertTypeList(alertTypeCodes);		
	}
	
	/** Maps the selected ids to their labels, using the "ID" and "Name" entries
	 * of the maps in the name list.
	 */

	public List matchIDToLabel(final String[] selectedValues, final List nameList, final String paramName) {

		// First builds an ID-to-name map from the list; String IDs get trimmed names and Integer
		// IDs keep names as given. A later entry with the same ID replaces the earlier one.
		HashMap values = new HashMap();
		String retClass = "";
		String parameterName = "";
		List selectedValue = new ArrayList();
		for (int i = 0; i < nameList.size(); i++) {
			Map fmt = (Map) nameList.get(i);
			// The ID type is decided by comparing the class name text; an ID that is neither
			// String nor Integer fails the Integer cast, and a null ID throws
			// NullPointerException.
			retClass = fmt.get(paramName + "ID").getClass().toString();
			parameterName = (String) fmt.get(paramName + "Name");
			if (retClass.equals("class java.lang.String")) {
				String parameterValue = (String) fmt.get(paramName + "ID");
				values.put(parameterValue, parameterName.trim());
			} else {
				Integer parameterValue = (Integer) fmt.get(paramName + "ID");
				values.put(parameterValue, parameterName);
			}
		}
		Set keySet = values.keySet();
		Iterator iter = keySet.iterator();
		// Compares each key's text form with every selected value, so Integer 10 matches "10".
		// Results follow HashMap iteration order, not selection order; for example an ID "10" with
		// name "East " and selection {"10"} gives ["East"].
		while (iter.hasNext()) {
			Object key = iter.next();
			for (String element : selectedValues) {
				if (element.equals(key.toString())) {
					selectedValue.add(values.get(key));
				}
			}
		}
		return selectedValue;
	}

	/**
	 * One parameter gives a list size of 20, two or three give 12, and zero or four or more give
	 * 4. String.split always returns at least one element, so getReportFrm never passes zero.
	 */
	private void setSelectionSize(final HttpServletRequest req, final int numParameters) {
		if (numParameters == 1) {
			req.setAttribute("lrgSelSize", new Integer(20));
		} else if (numParameters < 4) {
			req.setAttribute("lrgSelSize", new Integer(12));
		}else {
			req.setAttribute("lrgSelSize", new Integer(4));
		}
	}
	
	@Audit(action="VIEW")
	public ActionForward openPDF(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException {
		// Runs the report again so the form holds a fresh report list, then builds the header map
		// a second time for the PDF.
		ReportForm repFrm = (ReportForm) form;
		
		generateReport(form, req);			
		
		Map param= getParameterValues(repFrm, req);
		List report= repFrm.getReportList();
		
		Document document = new  Document();
        
		try {									
		// Any exception from building the PDF model is logged with the report name and criteria,
		// then rethrown as ApplicationException carrying only its message.
		new ExportPdfModel(req,res, param,repFrm,report);		
		
		} catch (Exception e) {
			if(audit.isErrorEnabled())
			audit.error("Failed to open report {} as PDF with criteria {}.",repFrm.getReportName(),repFrm.getReportCriteria());
			throw new ApplicationException(e.getMessage());
		}
		
		 document.close();
        // Returning null tells Struts not to forward, since the response is handled in this
        // action.
        return null;
	}
	
	public List getRH_BUList(final HttpServletRequest req, final String[] selectedBUList, final String reportType) throws ApplicationException {
		// The service receives both the selection and the report type. Selected values are
		// compared with each map's "name", so labels are names that appear in the selection. With
		// no selection the list is stored as businessUnit.
		List buList = _reportingService.getRH_BUList(selectedBUList, reportType);
		List selectedBUs = new ArrayList();
		if (selectedBUList != null) {
			for(int i = 0; i < buList.size(); i++){
				
				Map bu = (HashMap) buList.get(i);
				String name = (String)bu.get("name");
				for (String element : selectedBUList) {
					if(element.equals(name)){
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
	
	public List getRH_MultiOrgList(final HttpServletRequest req, final String[] selectedMultiOrgList, final String reportType) throws ApplicationException {
		// The service is always asked for the full list for the report type, and the selection is
		// filtered here by name.
		List multiOrgList = _reportingService.getRH_MultiOrgList(null, reportType);
		List selectedMultiOrgs = new ArrayList();
		if (selectedMultiOrgList != null) {
			for(int i = 0; i < multiOrgList.size(); i++){
				
				Map multiOrg = (HashMap) multiOrgList.get(i);
				String name = (String)multiOrg.get("name");
				for (String element : selectedMultiOrgList) {
					if(element.equals(name)){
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
	
	public List getRH_StrategyList(final HttpServletRequest req, final String[] selectedStrategies, final String reportType) throws ApplicationException {
		// Same full-list-then-filter approach for strategies; with no selection the list goes to
		// strategyListR, as in getStrategyList.
		List strategyList = _reportingService.getRH_StrategyList(null, reportType);
		List selectedStrats = new ArrayList();
		if (selectedStrategies != null) {
			for(int i = 0; i < strategyList.size(); i++){
				
				Map strategy = (HashMap) strategyList.get(i);
				String name = (String)strategy.get("name");
				for (String element : selectedStrategies) {
					if(element.equals(name)){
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
	
	public List getRH_QueueList(final HttpServletRequest req, final String[] selectedQueues, final String reportType) throws ApplicationException {
		// Queue names are matched against the full list for the report type; with no selection
		// that list is stored as queueList.
		List queueList = _reportingService.getRH_QueueList(null, reportType);
		List selectedQueue = new ArrayList();
		if (selectedQueues != null) {
			for(int i = 0; i < queueList.size(); i++){
				
				Map queue = (HashMap) queueList.get(i);
				String name = (String)queue.get("name");
				for (String element : selectedQueues) {
					if(element.equals(name)){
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

	public List getRH_RuleList(final HttpServletRequest req,final String[] selectedRules, final String reportType) throws ApplicationException {
		// Unlike the strategy and queue variants, the service receives the selection; matching is
		// still done here by "name".
		List ruleList = _reportingService.getRH_RuleList(selectedRules, reportType);
		List selectedRule = new ArrayList();
		if (selectedRules != null) {
			for(int i = 0; i < ruleList.size(); i++){
				
				Map rule = (HashMap) ruleList.get(i);
				String name = (String)rule.get("name");
				for (String element : selectedRules) {
					if(element.equals(name)){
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
	
	public List getRH_AlertTypeList(final HttpServletRequest req,final String[] selectedAlertTypeList, final String reportType) throws ApplicationException {
		// Matches the selection against each map's "code" but returns the "name", so this helper
		// turns alert type codes into display names.
		List alertTypeList = _reportingService.getRH_AlertTypeList(selectedAlertTypeList, reportType);
		List selectedAlertTypes = new ArrayList();
		if (selectedAlertTypeList != null) {
			for(int i = 0; i < alertTypeList.size(); i++){
				
				Map alertType = (HashMap) alertTypeList.get(i);
				String code = (String)alertType.get("code");
				for (String element : selectedAlertTypeList) {
					if(element.equals(code)){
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
	
	public List getRH_MccList(final HttpServletRequest req, final String[] selectedMccList) throws ApplicationException { 
		// Copies the selection into a list without a lookup. With no selection it returns null and
		// sets no request attribute, so the mcc_rh token loads no option list.
		List selectedMcc = new ArrayList();
		if (selectedMccList != null) {
			for(int i = 0; i < selectedMccList.length; i++){
				selectedMcc.add(selectedMccList[i]);
			}
			return selectedMcc;
		} else {
			return null;
		}
	}
	
	public List getRH_MerCountryList(final HttpServletRequest req, final String[] selectedMerCountryList) throws ApplicationException { 
		// Copies the selection; with no selection the service's merchant country list is stored as
		// merCountryList.
		List selectedMerCountry = new ArrayList();
		if (selectedMerCountryList != null) {
			for(int i = 0; i < selectedMerCountryList.length; i++){
				selectedMerCountry.add(selectedMerCountryList[i]);
			}
			return selectedMerCountry;
		} else {
			req.setAttribute("merCountryList", _reportingService.getRH_MerCountryList());
			return null;
		}
	}
	
	public List getRH_resultNameList(final HttpServletRequest req, final String[] selectedResultNameList) throws ApplicationException { 
		// Copies the selection; with no selection the service's result names are stored as
		// resultNameList.
		List selectedResultName = new ArrayList();
		if (selectedResultNameList != null) {
			for(int i = 0; i < selectedResultNameList.length; i++){
				selectedResultName.add(selectedResultNameList[i]);
			}
			return selectedResultName;
		} else {
			req.setAttribute("resultNameList", _reportingService.getRH_ResultNameList());
			return null;
		}
	}
	
	
	public List getCallResultList(final HttpServletRequest req, final String[] selectedCallResults) throws ApplicationException { 
		// Copies the selection as labels; with no selection the service is called with that null
		// and its list is stored as callResultList.
		List selectedCallResultName = new ArrayList();
		if (selectedCallResults != null) {
			for(int i = 0; i < selectedCallResults.length; i++){
				selectedCallResultName.add(selectedCallResults[i]);
			}
			return selectedCallResultName;
		} else {
			req.setAttribute("callResultList", _reportingService.getCallResultList(selectedCallResults));
			return null;
		}
	}
	
}
