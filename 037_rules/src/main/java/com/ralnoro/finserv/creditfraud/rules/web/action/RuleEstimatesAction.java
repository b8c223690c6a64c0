/*
 * Handles the web requests for rule estimations: listing estimates by user, showing the summary
 * report and its drill-down pages, streaming results as spreadsheets, showing the SAS log and
 * code, and creating, cancelling and deleting estimates. Struts picks the public handler method
 * from a request parameter, and every handler first calls the rules service's privilege check.
 * Handlers read and change estimates through the rules and repository services looked up once in
 * the constructor, and most resolve the working business unit through the authorization manager.
 * Read-only handlers hand their results to JSP pages as request attributes. Handlers that change
 * data end with a redirect to the estimate or rule list, carrying confirmation and error messages
 * as parameters. The drill-down pages build SAS-style where clauses from request parameters and
 * use them for row counts, paging, spreadsheet export and, for redistribution, a generated SAS
 * program.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.service.Estimator;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.service.SasBuffer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

/**
 * Struts shares one action instance across concurrent requests, so per-request data stays in
 * locals and request attributes. The instance fields only hold the services and logging settings
 * fixed at construction.
 */
public class RuleEstimatesAction extends DispatchAction
{
	/**
	 * Service references are set only by the constructor and shared by every handler method; none
	 * of them is reassigned afterwards.
	 */
	private RuleRepositoryService _ruleReposService;
	private RulesService _rulesService;
	private AuthorizationManager _authManager;
	private UserAdminService _userAdminService;
	
	/**
	 * Debug output below is written at info level, but only when debug is enabled for this logger.
	 */
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * The debug flag is read once, when the action is constructed, so later changes to the log
	 * level do not change which debug lines are written or whether redistribution runs in debug
	 * mode.
	 */
	boolean _isDebug = log.isDebugEnabled();
	
	/**
	 * Shared by parseDateTime for both formatting and parsing the estimation range; it relies on
	 * the default lenient parsing so that hour 24 and second 60 roll over into the next day or
	 * minute.
	 */
	private static final SimpleDateFormat DATETIME_FORMAT =
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	/**
	 * Formatter for presenting whole numbers, such as rule indexes.
	 */
	private static final DecimalFormat NUMERIC_FORMAT =
		new DecimalFormat("0");
	
	// Filter choices for the ACTION column of the redistribution detail report.
	private static final List<LabelValueBean> ACTIONS_LABEL_VALUES =
		new ArrayList<LabelValueBean>(Arrays.asList(new LabelValueBean[]
		{
			new LabelValueBean("CLOSE (close existing alert)",
				            		           "CLOSE"),
			new LabelValueBean("CREATE (create new alert)",
				                               "CREATE"),
			new LabelValueBean("MOVE (move existing alert to another queue)",
				                     	       "MOVE"),
		    new LabelValueBean("E_CHECKOUT (ineligible because existing alert checked out)",
				                                                       "E_CHECKOUT"),
		    new LabelValueBean("E_CLOSED (ineligible because existing alert closed)",
		                                                       "E_CLOSED"),
		    new LabelValueBean("E_FRAUD (ineligible because existing alert confirmed fraud)",
                                                                       "E_FRAUD"),
		    new LabelValueBean("E_MATCH (ineligible because existing alert queue matches)",
				                                                       "E_MATCH"),
		    new LabelValueBean("E_OK (ineligible because existing alert verified OK)",
                                                                       "E_OK"),
		    new LabelValueBean("E_NEWTRANS (ineligible because existing alert had new transactions)",
                                                                       "E_NEWTRANS"),
			new LabelValueBean("R_CLOSED (alert has been closed by redistribution)",
						                                       "R_CLOSED"),
            new LabelValueBean("R_CREATED (alert has been created by redistribution)",
						                                       "R_CREATED"),
            new LabelValueBean("R_MOVED (alert has been moved to another queue by redistribution)",
						                                       "R_MOVED"),
            new LabelValueBean("R_NOCLOSE (unable to CLOSE because alert was modified or removed)",
						                                       "R_NOCLOSE"),
            new LabelValueBean("R_NOCREATE (unable to CREATE because alert already exists)",
						                                       "R_NOCREATE"),
            new LabelValueBean("R_NOMOVE (unable to MOVE because alert was modified or removed)",
						                                       "R_NOMOVE")
		}));
	
	// Filter choices for the existing alert queue sticky indicator.
	private static final List<LabelValueBean> STICKY_LABEL_VALUES =
		new ArrayList<LabelValueBean>(Arrays.asList(new LabelValueBean[]
		{
			new LabelValueBean("0 (queue is not sticky)", "0"),
			new LabelValueBean("1 (queue is sticky)", "1")
		}));
	
	// Filter choices for the row selection column.
	private static final List<LabelValueBean> CHECKED_LABEL_VALUES =
		new ArrayList<LabelValueBean>(Arrays.asList(new LabelValueBean[]
		{
			new LabelValueBean("Yes (row is selected)", "Yes"),
			new LabelValueBean("No (row is not selected)", "No")
		}));
	
	// Filter choices for the existing alert status.
	private static final List<LabelValueBean> STATUS_LABEL_VALUES =
		new ArrayList<LabelValueBean>(Arrays.asList(new LabelValueBean[]
		{
			new LabelValueBean("ACTIVE",     "ACTIVE"),
			new LabelValueBean("CLOSED",     "CLOSED"),
			new LabelValueBean("CHECKOUT",   "CHECKOUT"),
		    new LabelValueBean("INITCLOSED", "INITCLOSED"),
		    new LabelValueBean("TRANSFER",   "TRANSFER")
		}));
	
	/**
	 * Keys are the table types the detail report can show besides the plain detail table; a key's
	 * presence decides both which results table a spreadsheet is exported from and whether a tab
	 * header label is shown.
	 */
	private static final Map<String, String> HIGHLIGHT_TABLE_LABELS =
		new HashMap<String, String>();
	/**
	 * Filled once when the class loads; nothing in this class changes the map afterwards.
	 */
	static
	{
		// Each key is a table-type constant from the rules service implementation, so the
		// request's tableType parameter must carry exactly that constant to match.
		HIGHLIGHT_TABLE_LABELS.put(RulesServiceImpl.HIGHLIGHT_TABLE_TYPE,
				                   "Transaction Highlights");
		HIGHLIGHT_TABLE_LABELS.put(RulesServiceImpl.NOTE_TABLE_TYPE,
		                           "Transaction Notes");
		HIGHLIGHT_TABLE_LABELS.put(RulesServiceImpl.LINK_TABLE_TYPE,
                                           "Related Transactions");
	}
	
	/**
	 * Looks up the four services by bean name from the application registry; a bean of another
	 * type fails here with a ClassCastException, so the action cannot be created at all.
	 */
	public RuleEstimatesAction()
	{
		_ruleReposService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
		_rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_authManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
		_userAdminService = (UserAdminService)AppRegistryFactory.getAppRegistry().getBean("userAdminService");
	}
	
	/**
	 * Prepares the estimate overview page: the rule writer list, the estimate counts per user and
	 * the values set by the rules service for the working business unit.
	 */
	public ActionForward listRuleEstimateFolders(ActionMapping mapping,
			                                     ActionForm form,
			                                     HttpServletRequest req,
			                                     HttpServletResponse res)
		throws ApplicationException
	{
		// The privilege check runs before any session or service data is read.
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimateFolders");
		
		List ruleWriters = new ArrayList();
		
		// Create the list of available Rule Writers (the logged in user)
		AuthorizedPrincipal principal = (AuthorizedPrincipal) req.getSession().getAttribute("PRINCIPAL");
		if (principal != null) {
			User ruleWriter = _userAdminService.getUser(principal.getUsername());
			ruleWriters.add(ruleWriter);
		}
		req.setAttribute("ruleWriters", ruleWriters);
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		
		// Set the map of estimate counts by user
		boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
		Map estimateCounts = _rulesService.getEstimateCountsByUser(listForeignBusinessUnits ? null : businessUnit);
		req.setAttribute("estimateCount", estimateCounts);
		// Called with the request and the working unit; it is called the same way in every report
		// handler before the page is rendered.
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		ActionForward forward = mapping.findForward("overview");
		return forward;
	}
	
	/**
	 * Lists the estimates for one user, or whatever the rules service returns for a missing
	 * userId, and marks the ones that belong to other business units.
	 */
	public ActionForward listRuleEstimates(ActionMapping mapping,
			                               ActionForm form,
			                               HttpServletRequest req,
			                               HttpServletResponse res)
		throws ApplicationException
	{
		if (_isDebug)
		{
			log.info("Entering listRuleEstimates: "
					 + StringUtils.toString(req.getParameterMap()));
		}
		
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimates");
		
		// The userId parameter may be absent or empty; it is passed to the service unchanged.
		String userId = req.getParameter("userId");
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
		List estimates = _rulesService.getEstimates(userId, listForeignBusinessUnits ? null : businessUnit);
		req.setAttribute("estimates", estimates);
		
		// Keep the selected user, if any, for the page
		if (!StringUtil.isEmpty(userId))
		{
			req.setAttribute("userId", userId);
		}
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
		List<Integer> estimateIdsFromForeignBusinessUnits = new ArrayList<Integer>();
		// Foreign estimate ids are collected only when foreign units are listed; otherwise the
		// service was asked for the working unit only and the list stays empty. For example, with
		// working unit 7 and estimates in units 7 and 9, only the id of the unit 9 estimate is
		// added.
		if (listForeignBusinessUnits) {
			Long businessUnitId = businessUnit.getBuId();
			for (RuleEstimate estimate : (List<RuleEstimate>)estimates) {
				if (!businessUnitId.equals(estimate.getBusinessUnitId())) {
					estimateIdsFromForeignBusinessUnits.add(estimate.getId());
				}
			}
		}
		req.setAttribute("estimateIdsFromForeignBusinessUnits", estimateIdsFromForeignBusinessUnits);
		
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});

		ActionForward forward = mapping.findForward("detail");
		return forward;
	}
	
	/**
	 * Builds the estimate summary report page from the displayList parameter, which names the
	 * report components to load.
	 */
	public ActionForward viewEstimateReport(ActionMapping mapping,
			                                ActionForm form,
			                                HttpServletRequest req,
			                                HttpServletResponse res)
		throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE",  "RuleEstimatesAction.viewEstimateReport");
		
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		String estimateIdStr = req.getParameter("estimateId");
		// A missing or blank estimate id is rejected; a non-numeric one fails later in new Integer
		// with a NumberFormatException.
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException("Unexpected exception: Estimate ID is empty");
		}
		
		String userId = req.getParameter("userId");
		
		// displayList is a space-separated list, so "trxArdRows keyQueRows" asks for two
		// components; the set removes duplicates.
		Set<String> displayList = StringUtil.isEmptyIgnoreSpace(req.getParameter("displayList"))
			                    ? new HashSet<String>()
			                    : new HashSet<String>(Arrays.asList(
			                    		req.getParameter("displayList").trim().split( " ")));
		// Must always display something
		if (displayList.size() == 0)
		{
			// With nothing requested, the total-count table is shown, because
			// setEstimateResultsInRequest names that table trxRows.
			displayList.add("trxRows");
		}
		
		ActionForward forward = null;
		RuleEstimate estimate = null;
		
	    // The service returns null for an estimate that was deleted or is outside the accessible
	    // business units; the handler then redirects to the estimate list instead of failing.
	    estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), userId, businessUnit);

		if (estimate == null)
		{
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
			redirect.addParameter("confirmationMessage",
						          "The estimate report for estimate " + estimateIdStr + " could not retrieved:");
			redirect.addParameter("errorMessage",
								  "This estimate has been deleted by another user or is in an inaccessible business unit. An updated listing of the estimates is shown below");
			// The userId is carried back so the refreshed list shows the same user's estimates.
			redirect.addParameter("userId", userId);
			return redirect;
		}
	    
	    // The options map is read below for the "Redist" key and is passed to the metric-name
	    // lookup for each subtable.
	    Map<String, String> options = estimate.getOptionsMap();
	    Integer estimateId = new Integer(estimateIdStr);
	    String userName = (String)req.getSession().getAttribute("username");
	    
	    try
	    {
	    	// Each call sets the Rows, Size and Names attributes of one subtable: trxArd, trxQue,
	    	// keyArd and keyQue here, and plain trx for the totals on the blank fire type below.
	    	setEstimateResultsInRequest("trx", "ard", req, estimate, userName, options, displayList); // fired alerts
	    	setEstimateResultsInRequest("trx", "que", req, estimate, userName, options, displayList); // existing alerts
	    	setEstimateResultsInRequest("key", "ard", req, estimate, userName, options, displayList); // fired alerts
	    	setEstimateResultsInRequest("key", "que", req, estimate, userName, options, displayList); // existing alerts
		    setEstimateResultsInRequest("trx", " ",   req, estimate, userName, options, displayList); // total counts
		    
			// Redistribution starts as allowed only if the user holds RDISTALERT and the estimate
			// was created with the Redist option; the selected-rules check below can still turn it
			// off.
			boolean isEligibleForRedistribution = _rulesService.hasPrivilege("RDISTALERT")
		                                       && options.containsKey("Redist");
					
		    // Get alert tables
			
		    if (displayList.contains("ALL") || displayList.contains("selectedRules") || displayList.contains("alertRows"))
		    {
		    	List<Map<String, Object>> selectedRules =
		    			_rulesService.getTableRows("RESULTS.SELECTED_RULES", 1, null, null, "estimation", estimateId, userName);
		    	// Any selected rule whose state is not Production, ignoring case and including a
		    	// missing state, disables redistribution. This check runs only when selected rules
		    	// or alert rows are requested.
		    	for (Map<String, Object> row : selectedRules)
		    	{
		    		if (!"Production".equalsIgnoreCase((String)row.get("RULE_STATE")))
		    		{
		    			isEligibleForRedistribution = false;
		    		}
		    	}
		    	req.setAttribute("selectedRules", selectedRules);
		    	req.setAttribute("selectedRulesSize", selectedRules.size());
		    }
		    if (displayList.contains("ALL") || displayList.contains("alertRows"))
		    {
		    	String summaryWhere = null;
		    	// When redistribution is not allowed, the summary queue rows are limited to those
		    	// with alerts above zero or a queue_id equal to "."; otherwise every summary row
		    	// is read.
		    	if (!isEligibleForRedistribution)
		    	{
		    		summaryWhere = "where alerts GT 0 or queue_id EQ .";
		    	}
	    		List alertRows = _rulesService.getTableRows("RESULTS.SUMMARY_QUEUE", 1, null, summaryWhere, "estimation", estimateId, userName);
	    		req.setAttribute("alertRows", alertRows);
			    req.setAttribute("alertRowsSize", alertRows.size());
			    List names = new ArrayList();
			    // Column names for the alert summary are each alert type's long name with
			    // "_ALERTS" appended, so a type with long name ACCOUNT gives ACCOUNT_ALERTS.
			    Iterator<AlertType> it = _ruleReposService.getAllAlertTypeInfo().values().iterator();
			    while (it.hasNext())
			    {
				    names.add(it.next().getLongName() + "_ALERTS");
			    }
			    req.setAttribute("alertRowsNames", names);
		    }
		    
		    req.setAttribute("isEligibleForRedistribution", isEligibleForRedistribution);
		    // The thread-count properties are read with "1" as the second argument, and the random
		    // digit map and default split field name are set alongside them for the estimation
		    // form on the page.
		    req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
		    req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
		    req.setAttribute("randDigMap", _rulesService.getRandomDigitMap());
		    req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name"));    
	    }
	    catch (ServiceException sx)
	    {
	    	// A failure reading a report table is only logged; the page still renders, but without
	    	// the attributes the try block had not yet set.
	    	log.error("Error accessing report table for estimate "
	    			  + estimateId + " results: " + sx.getMessage());
	    }
	    
	    // Get transaction alerts and notes counts
	    
	    if (!StringUtil.isEmptyIgnoreSpace(_rulesService.getHighlightAlertTypeCode()))
	    {
		    req.setAttribute("transactionHighlightCount",
					     _rulesService.getTableRowCount("RESULTS." + RulesServiceImpl.HIGHLIGHT_TABLE_TYPE,
							 		    null, "estimation", estimateId, userName));
		    req.setAttribute("transactionNoteCount",
					     _rulesService.getTableRowCount("RESULTS." + RulesServiceImpl.NOTE_TABLE_TYPE,
							 		    null, "estimation", estimateId, userName));
	    }
	    req.setAttribute("estimate", estimate);
	    
	    req.setAttribute("reportType", "summary");
	    // The set is joined back into a space-separated string so the page can send the same
	    // selection again; its order follows the set's iteration order, not the request.
	    req.setAttribute("displayList", StringUtils.join(displayList, " "));
	    Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
	    req.setAttribute("alertTypes", alertTypes);
	    // The map is keyed by each alert type's long name, matching the _ALERTS column names built
	    // above.
	    Map<String, AlertType> alertTypeCodes = new HashMap<String, AlertType>();
	    for (AlertType aType : alertTypes.values())
	    {
	    	alertTypeCodes.put(aType.getLongName(), aType);
	    }
	    req.setAttribute("alertTypeCodes", alertTypeCodes);
	    forward = mapping.findForward("report");

		WebUtil.setParametersAsAttributes(req, new String[] {"method", "displayList"});
	    
        return forward;
	}
	
	/**
	 * Streams an already created spreadsheet, named by the fileName parameter, for the estimate in
	 * the estimateId parameter. It returns null because the response has been written and Struts
	 * must not forward.
	 */
	public ActionForward viewEstimateReportAsXls(ActionMapping mapping, ActionForm form,
								                 HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReportAsXls");
		
	    streamXlsFile(req, response, req.getParameter("fileName"));
		return null;
	}
	
	/**
	 * The response is reset first so no earlier headers or buffered output precede the
	 * spreadsheet; under the servlet API this throws IllegalStateException if the response is
	 * already committed.
	 */
	private void streamXlsFile(HttpServletRequest req, HttpServletResponse response,
                               String fileName)
        throws ServiceException
    {
        response.reset();
        response.addHeader("cache-control", "must-revalidate");
        response.setHeader("Content-type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	    response.setHeader("Content-disposition",
		                   "attachment; filename=" + fileName);
	    try
	    {
            // The rules service writes the file for the estimateId request parameter through the
            // response writer; any IOException is wrapped in a ServiceException that keeps the
            // cause.
            _rulesService.streamXlsFile(req.getParameter("estimateId"), fileName, response.getWriter());
	    }
        catch (IOException ioe)
        {
            throw new ServiceException("Error attempting to access " + fileName
				                       + ": " + ioe.getMessage(), ioe);
        }
    }
	
	/**
	 * Tells the estimate service to set all the relevant attributes to
	 * generate a single subtable (fired report or existing queue report).
	 *
	 * @param trxOrKey "trx" for the transaction report or "key" for the key report
	 * @param fireTypeName "ard" for the fired report, "que" for the existing queue report
	 * @param req the http request
	 * @param estimate the estimate object that holds the options
	 * @param userName the name of the current user
	 * @param options the estimate options from the estimate object
	 * @param displayList the list of all components that the user wants to see
	 */
	private void setEstimateResultsInRequest(String trxOrKey, String fireTypeName,
		                                     HttpServletRequest req, RuleEstimate estimate,
			                                 String userName, Map options, Set displayList)
			throws ServiceException
	{
		// The attribute base name is the report kind plus the capitalized fire type, e.g. "trx"
		// and "ard" give trxArd, and the page gets trxArdRows, trxArdSize and trxArdNames. The
		// trim lets the blank fire type used for totals yield plain trx.
		String attributeName = trxOrKey + StringUtils.capitalizeFirstChar(fireTypeName).trim();
		Collection<Map<String, Object>> resultRows;
		// Rows are fetched only for a null display list, for ALL, or when this subtable's Rows
		// name is listed; otherwise an empty list is stored so the page sees a size of zero.
		if (displayList == null || displayList.contains("ALL") || displayList.contains(attributeName + "Rows"))
		{
			resultRows = _rulesService.getEstimateReport(estimate, trxOrKey, fireTypeName, userName);
		}
		else
		{
			resultRows = new ArrayList<Map<String, Object>>();
		}
		req.setAttribute(attributeName + "Rows", resultRows);
		req.setAttribute(attributeName + "Size", resultRows.size());
		// Metric names are set even when rows were skipped, so the column headers are always
		// available.
		req.setAttribute(attributeName + "Names",
				         _rulesService.getEstimationMetricNames(fireTypeName, options, trxOrKey));
	}
	
	/**
	 * Handles estimate drill down for fired/proposed alerts (not to mention redistribution).
	 */
	public ActionForward viewAlertDetailReport(ActionMapping mapping, ActionForm form,
			                                   HttpServletRequest req,
			                                   HttpServletResponse res)
		throws ApplicationException
	{
		// Serves the alert drill-down in two modes: estimation alerts, when tableType is
		// "estimationAlerts", and redistribution for any other value, including a missing one. It
		// can also export the rows or apply the selected redistribution actions.
		if (_isDebug)
		{
			log.info("Entering viewAlertDetailReport: "
					 + StringUtils.toString(req.getParameterMap()));
		}
		
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewAlertDetailReport");
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

	    String estimateIdStr = req.getParameter("estimateId");
	    String queueId = req.getParameter("queueId");
	    String alertType = req.getParameter("alertType");
	    String totalRowsStr = req.getParameter("totalRows");
		// Any tableType other than "estimationAlerts", including a missing parameter, selects
		// redistribution mode.
		boolean isRedist = !"estimationAlerts".equals(req.getParameter("tableType"));
		if (_isDebug)
		{
			log.info("isRedist=" + isRedist + " tableType=" + req.getParameter("tableType"));
		}

		if (isRedist)
		{
			// Redistribution mode needs RDISTALERT on top of UPDTRULE.
			_rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_redist");
		}
		
	    String userName = (String)req.getSession().getAttribute("username");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException("Unexpected exception: Estimate ID is empty");
		}
		
		Integer estimateId = new Integer(estimateIdStr);
		RuleEstimate estimate = null;
		ActionForward forward = null;
		
		// The estimate is fetched with the session username, not a userId parameter; null means
		// deleted or inaccessible and leads back to the list.
		estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String)req.getSession().getAttribute("username"), businessUnit);
		if (estimate == null)
		{
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
			redirect.addParameter("errorMessage", "The estimate " + estimateId + " has been deleted by another user or is in an inaccessible business unit. "
					                              + "An updated listing of the estimates is shown below");
			return redirect;
		}
	    req.setAttribute("estimate", estimate);
		
		// Get the where clause for the summary table panel
		
	    String displayWhereClause;
		String applyWhereClause;
		if (!isRedist)
	    {
		    // Summary table panel for estimation alerts
			
		    displayWhereClause = _rulesService.getWhereExpressionForAlertDetails(alertType, queueId);
		    applyWhereClause = null;
	    }
	    else
	    {
	    	// Summary table panel for "fired alerts to close, move or create"
	    	
	    	displayWhereClause = _rulesService.getWhereExpressionForRedistribution(queueId, req.getParameterMap());
	    	if (_isDebug)
			{
				log.info("Prelim  where clause: " + displayWhereClause);
			}
	    	// With YES, the three marker characters are removed and the rows displayed are those
	    	// matching the selected actions. The same rows, minus the E_ and R_ result rows, are
	    	// the ones actions are applied to.
	    	if (displayWhereClause.startsWith("YES"))
	    	{
	    		// drop the YES and add the where clause containing action commands
	    		displayWhereClause = displayWhereClause.substring(3)
	    						   + " and " + _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"));
	    		
	    		// Filter the filtered alerts (E_XXXXX) and redistribution notes (R_XXXXX)
	    		applyWhereClause = displayWhereClause + " and action not in: ('R_','E_')";
	    	}
	    	else if (displayWhereClause.startsWith("NO"))
	    	{
	    		// drop the NO and add the where clause NOT containing action commands
	    		displayWhereClause = displayWhereClause.substring(2)
	    						   + " and not " + _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"));
	    		applyWhereClause = "0";  // none of them
	    	}
	    	else
	    	{
	    		// Without a marker, the display clause is left as built, while the apply clause
	    		// adds the selected actions and drops the E_ and R_ rows by prefix through SAS's
	    		// "in:" operator.
	    		applyWhereClause = displayWhereClause
	    				         + " and " + _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"))
	    						 + " and action not in: ('R_','E_')";
	    	}
	    }
		if (_isDebug)
		{
			log.info("Display where clause: " + displayWhereClause);
			log.info("Apply   where clause: " + applyWhereClause);
		}
		
		// Use the hit count if possible
		
		int totalRows = 0;
		
		// Redistribution rows live in RESULTS.DETAIL_REDIST and estimation alerts in
		// RESULTS.DETAIL_ALERT; the same name is used for counting and export.
		String libMem = isRedist ? "RESULTS.DETAIL_REDIST" : "RESULTS.DETAIL_ALERT";

		// A row count passed by the page is reused only in estimation-alert mode; redistribution
		// always recounts with the current display clause.
		if (!StringUtil.isEmptyIgnoreSpace(totalRowsStr) && !isRedist)
		{
			totalRows = Integer.parseInt(totalRowsStr);
		}
		else
		{
			// Counts rows in RESULTS.DETAIL_REDIST or RESULTS.DETAIL_ALERT
			totalRows = _rulesService.getTableRowCount(libMem, "where " + displayWhereClause,
					 				               "estimation", estimateId, userName);
		}
		req.setAttribute("totalRows", totalRows);
		
		if (_isDebug)
		{
			log.info("totalRows=" + totalRows + " libmem=" + libMem);
		}
		
		// With xls=true, a spreadsheet of the displayed rows is created with the requested
		// favoured and dropped columns, then streamed. Null is returned so no page is rendered on
		// top of it.
		if ("true".equals(req.getParameter("xls")))
		{
			String vipColumns = req.getParameter("excelVipColumns");
			String uselessColumns = req.getParameter("excelUselessColumns");
			String fileName = _rulesService.createXlsFile(libMem,
					                                      "where " + displayWhereClause,
					                                      estimateId, userName,
					                                      vipColumns, uselessColumns);
		    // Streams the spreadsheet file
			streamXlsFile(req, res, fileName);
			return null;
		}
		
		// Actually performs the action command for alerts
		
		if (!StringUtil.isEmptyIgnoreSpace(req.getParameter("executeActionCommands")))
		{
			_rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_executeActionCommand");
			
		    // The action selection is cleared so the reloaded page does not show the actions just
		    // applied as still pending.
		    req.setAttribute("actionCommands", "");
		    RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
		    SasBuffer sb = new SasBuffer();
		    
		    // Declare the debug flag and set it when debugging or for a "DEBUG" estimate
		    
		    sb.appendSasStmt("%global RUL_DEBUG_FLAG");
		    if (_isDebug || estimate.getName() != null && estimate.getName().startsWith("DEBUG"))
		    {
		    	sb.appendSasStmt("%let RUL_DEBUG_FLAG=1");
		    	sb.appendSasStmt("options mprint source2");
		    }
		    
		    // Pass the apply where clause to SAS and run the redistribution
		    
		    sb.appendSasStmt("%global RED_REDIST_WHERE_CLAUSE");
		    sb.appendSasStmt("%UTL_Set_Macro_Variable(RED_REDIST_WHERE_CLAUSE)");
		    sb.appendSasStmt("CARDS4");
		    sb.appendLineEnd(StringUtils.getContinuedString("where " + applyWhereClause, 71));
		    sb.appendLineEnd(";;;;");
		    sb.appendLineEnd(";;;;");
		    sb.appendSasStmt("run");
		    // The redistribution macro is called in APPLY mode for this estimate, with the current
		    // user's name written into the call.
		    sb.appendLineEnd("%RED_REDISTRIBUTE_ALERTS(estimate_id=" + estimateId);
		    sb.appendLineEnd("                        ,mode=APPLY");
		    sb.appendSasStmt("                        ,username=" + userName + ")");
		    sasServer.setDebugFlag(_isDebug ? "1" : "0");
		    sasServer.runStatements(sb.toString());

		    // Error and warning counts and the decorated SAS log are exposed so the page can
		    // report how the run went.
		    req.setAttribute("errorCount", sasServer.getErrorCount());
		    req.setAttribute("warningCount", sasServer.getWarningCount());
		    req.setAttribute("redistLog", sasServer.getDecoratedLog());
		    if (_isDebug)
		    {
		    	log.info("Redistribution log: errorCount=" + sasServer.getErrorCount() +
		    			                       " warningCount=" + sasServer.getWarningCount());
		    }
		}
		
		// Display the paged subtable panel
		
		_rulesService.loadPageFromTable(req,
				                        "where " + displayWhereClause,
				                        estimateId, Integer.toString(totalRows));
		List rows = (List)req.getAttribute("rows");
		if (_isDebug)
		{
			log.info("Read " + rows.size() + " rows from " + libMem);
		}
		
		// Each attribute name ends with the column it filters, so the page can find the choices by
		// column name; the existing and proposed queue filters share one list.
		req.setAttribute("filterChoices_ACTION",                    ACTIONS_LABEL_VALUES);
		req.setAttribute("filterChoices_EXISTING_ALERT_RESULT_ID",  getCallResultLabelValues());
		req.setAttribute("filterChoices_EXISTING_ALERT_STATUS",     STATUS_LABEL_VALUES);
		req.setAttribute("filterChoices_EXISTING_ALERT_QUEUE_STICKY_IND", STICKY_LABEL_VALUES);
		req.setAttribute("filterChoices_CHECKED",                   CHECKED_LABEL_VALUES);
		List<LabelValueBean> queues = getQueueLabelValues(estimateId, userName);
		req.setAttribute("filterChoices_EXISTING_ALERT_QUEUE",      queues);
		req.setAttribute("filterChoices_PROPOSED_ALERT_QUEUE",      queues);
		req.setAttribute("filterChoices_ALERT_TYPE",                getAlertTypeLabelValues());
		_rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		// Display the filtered or unfiltered alerts for redistribution or not
		
		forward = isRedist
		        ? mapping.findForward("reportAlertRedist")
		        : mapping.findForward("reportAlertDetail"); 
		return forward;
	}
	
	/**
	 * Creates the call result choices (RESULT_ID - RESULT_NAME) for the
	 * drop-list in the estimate drill-down page, led by a blank choice.
	 */
	private List<LabelValueBean> getCallResultLabelValues()
		throws ServiceException
	{
		List<LabelValueBean> callResults = new ArrayList<LabelValueBean>();
		callResults.add(new LabelValueBean("Blank - No result has been set)", "."));
		for (Map<String, Object> callResult : (List<Map<String, Object>>)_rulesService.getCallResults())
		{
			callResults.add(new LabelValueBean(callResult.get("RESULT_ID") + " - " + callResult.get("RESULT_NAME"),
					                           callResult.get("RESULT_ID").toString()));
		}
		return callResults;
	}
	
	/**
	 * Lists every alert type as "CODE (long name)" with the code as value, in the order the
	 * repository map returns them.
	 */
	private List<LabelValueBean> getAlertTypeLabelValues()
		throws ServiceException
	{
		List<LabelValueBean> alertTypes = new ArrayList<LabelValueBean>();
		for (AlertType aType : _ruleReposService.getAllAlertTypeInfo().values())
		{
		    alertTypes.add(new LabelValueBean(aType.getCode() + " (" + aType.getLongName() + ")",
		    								  aType.getCode()));
		}
		return alertTypes;
	}
	
	/**
	 * Returns the list of queue to which proposed alerts and existing
	 * alerts can be assigned.
	 *
	 * @param estimateId an estimate with alerts for redistribution
	 * @param userName the name of the current user
	 * @return the queue choices, led by a blank choice
	 */
	private List<LabelValueBean> getQueueLabelValues(Integer estimateId, String userName)
		throws ServiceException
	{
		// The blank choice carries a single space as its value; every queue name from the
		// estimate's detail_queue results is then used as both label and value.
		List<LabelValueBean> queues = new ArrayList<LabelValueBean>();
		queues.add(new LabelValueBean("Blank (none)", " "));
		for (Map<String, Object> queue : (List<Map<String, Object>>)_rulesService.getEstimateResults(estimateId,
						                  new Integer(1),
						                  null,
						                  "detail_queue", userName))
		{
			queues.add(new LabelValueBean(queue.get("QUEUE_NAME").toString(),
					                      queue.get("QUEUE_NAME").toString()));
		}
		return queues;
	}
	
	/**
	 * Handles estimate metric and rule drill downs for fired/proposed alerts.
	 */
	public ActionForward viewEstimateDetailReport(ActionMapping mapping, ActionForm form,
			                                      HttpServletRequest req,
			                                      HttpServletResponse res)
		throws ApplicationException
	{
		if (_isDebug)
		{
			log.info("Entering viewEstimateDetailReport: "
					 + StringUtils.toString(req.getParameterMap()));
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
	    
		// A missing or blank estimate id is rejected before any service call.
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException("Unexpected exception: Estimate ID is empty");
		}
		
		Integer estimateId = new Integer(estimateIdStr);
		RuleEstimate estimate = null;
		ActionForward forward = null;
		
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String)req.getSession().getAttribute("username"), businessUnit);
		if (estimate == null)
		{
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
			redirect.addParameter("errorMessage", "The estimate " + estimateId + " has been deleted by another user or is in an inaccessible business unit. "
					                              + "An updated listing of the estimates is shown below");
			return redirect;
		}
	    req.setAttribute("estimate", estimate);
		
		// Message key of the entity for the highlight alert type, empty when there is none
		AlertType alertTypeInfo = _ruleReposService.getAllAlertTypeInfo().get(_rulesService.getHighlightAlertTypeCode());
		if (alertTypeInfo != null)
		{
			String highlightEntityKey = alertTypeInfo.getMessageKey();
			req.setAttribute("highlightEntityKey", highlightEntityKey);
		}
		else
		{
			req.setAttribute("highlightEntityKey", "");
		}
	    
	    String userName = (String)req.getSession().getAttribute("username");
		// rix and alertTypeCode stay empty when nothing matches below, and are passed to the
		// where-clause builder that way.
		String rix = "";
		String alertTypeCode = "";
	    
	    // The labeled block lets the rule search leave the whole block at the first matching rule,
	    // not just the inner loop.
	    lookup:
	    {
	    	if (!StringUtil.isEmptyIgnoreSpace(ruleIdVer))
	    	{
	    		// Rule drill-down: find the rule's index, name and alert type
	    		List<Map<String, Object>> selectedRules = _rulesService.getTableRows("RESULTS.SELECTED_RULES", 1, null, null, "estimation", estimateId, userName);
	    		for (Map<String, Object> row : selectedRules)
	    		{
	    			// The stored rule id-version is trimmed before comparison, so padding in the
	    			// table value does not prevent a match with the request parameter.
	    			String riv = ((String)row.get("RULE_ID_VER")).trim();
	    			if (riv.equals(ruleIdVer))
	    			{
	    				rix = NUMERIC_FORMAT.format(row.get("EST_RIX"));
	    				req.setAttribute("ruleName", row.get("RULE_NAME"));
	    				String rt = (String)row.get("RULE_TYPE");
	    				// For rule types starting with Q, the alert type code is the text between
	    				// the first parentheses, e.g. "Q (AB)" gives AB; other rule types leave
	    				// the code empty.
	    				if (rt != null && rt.startsWith("Q"))
	    				{
	    					alertTypeCode = rt.substring(rt.indexOf("(") + 1, rt.indexOf(")"));
	    				}
	    				break lookup;
	    			}
	    		}
	    	}
	    	else // metric drill-down
	    	{
	    		Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
	    		for (AlertType at : alertTypes.values())
	    		{
	    			// The metric drill-down matches the alertTypeName parameter against long names
	    			// and takes the first match; a missing parameter matches nothing.
	    			if (at.getLongName().equals(alertTypeName))
	    			{
	    				alertTypeCode = at.getCode();
	    				break;
	    			}
	    		}
	    	}
	    }
	    
	    _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
		
		// Build the where clause on the server side
		
	    String whereClause = null;
	    if (StringUtil.isEmptyIgnoreSpace(whereClause))
	    {
		    // Calculate where clause
	    	
	    	if (_isDebug)
	    	{
	    		log.info("Get where clause: rix=" + rix + " fraudTypeCode=" + fraudTypeCode + " fireTypeName=" + fireTypeName +
        		         " alertType=" + alertTypeCode + " column=" + column + " estimateId=" + estimateId);
	    	}
		    // The where clause is always computed here by the rules service from the rule index,
		    // fraud type, fire type, column, table type and alert type code.
		    whereClause = _rulesService.getWhereExpressionForEstimationDrillToDetail(rix, fraudTypeCode,
		    		                                                                fireTypeName, column,
		    		                                                                estimateId, userName, tableType, alertTypeCode);
		    // An empty parenthesised expression means no filter, so no where keyword is added; any
		    // other expression x becomes "where x".
		    if (whereClause.equals("()"))
		    {
		    	whereClause = ""; // no rows to filter
		    }
		    else
		    {
		    	whereClause = "where " + whereClause;
		    }
	    }
	    if (_isDebug)
        {
            log.info("Got where clause: " + whereClause);
        }
	    
	    // Use the row count passed in, if any, instead of counting again
	    
		int totalRows = 0;
		// The count is taken from RESULTS.DETAIL unless the page passed one back; a non-numeric
		// passed value fails in parseInt.
		if (StringUtil.isEmptyIgnoreSpace(totalRowsStr))
		{
			totalRows = _rulesService.getTableRowCount("RESULTS.DETAIL", whereClause,
					 						           "estimation", estimateId, userName);
		}
		else
		{
			totalRows = Integer.parseInt(totalRowsStr);
		}
		
		req.setAttribute("totalRows", totalRows);
		if (_isDebug)
		{
			log.info("totalRows=" + totalRows + " RESULTS.DETAIL");
		}
	    
	    if ("true".equals(req.getParameter("xls")))
		{
	    	String vipColumns = req.getParameter("excelVipColumns");
			String uselessColumns = req.getParameter("excelUselessColumns");
			String fileName = null;
			// Export reads RESULTS.<tableType> for the highlight, note and link table types, and
			// RESULTS.DETAIL for any other type.
			if (HIGHLIGHT_TABLE_LABELS.containsKey(tableType))
			{
			    fileName = _rulesService.createXlsFile("RESULTS." + tableType,
					                                   whereClause, estimateId, userName, vipColumns, uselessColumns);
			}
			else
			{
				fileName = _rulesService.createXlsFile("RESULTS.DETAIL",
		                                               whereClause, estimateId, userName, vipColumns, uselessColumns);
			}
		    // Streams the spreadsheet file
			streamXlsFile(req, res, fileName);
			return null;
		}
	    
	    // The page of rows is loaded with the same clause used for counting; the column names are
	    // then loaded for the fire type, alert type code and table type.
	    _rulesService.loadPageFromTable(req, whereClause, estimateId, Integer.toString(totalRows));
	    _rulesService.loadColumnNamesForDetailRows(req, null, fireTypeName, alertTypeCode, new HashSet<String>(), tableType);
	    
		// Show the tab-specific table header
	    String tableLabel;
		// The tab label and table type are set only for the highlight, note and link tables; plain
		// detail rows get neither.
		if ((tableLabel = HIGHLIGHT_TABLE_LABELS.get(tableType)) != null)
		{
			req.setAttribute("tableLabel", tableLabel);
			req.setAttribute("tableType", tableType);
		}
		
	    // popup=true picks the popup layout of the same detail page.
	    if ("true".equals(req.getParameter("popup")))
	    {
	        forward = mapping.findForward("reportDetailPopup");
	    }
	    else
	    {
	    	forward = mapping.findForward("reportDetail");
	    }
	    if (_isDebug)
		{
			log.info("tableType=" + req.getAttribute("tableType") + " tableLabel=" + req.getAttribute("tableLabel"));
		}
	    return forward;
	}

	/**
	 * Shows the SAS log for one estimate; logNum selects which log and defaults to 1 on the first
	 * visit.
	 */
	public ActionForward viewLog(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException
    {
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewLog");

        String estimateIdStr = req.getParameter("estimateId");
        String userId = req.getParameter("userId");
        String logNum = req.getParameter("logNum"); // current log number
        if (StringUtil.isEmptyIgnoreSpace(logNum))
        {
            logNum = "1"; // first time
        }
        
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // The thread count is exposed as logCount for the page; the estimate must exist here,
        // because its thread count is read straight away.
        RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), userId, businessUnit);
        Integer threadCount = estimate.getThreadCount();
        req.setAttribute("logCount", threadCount);
        // The log is read through Estimator from the web application and SAS result directories
        // named by the two configuration keys.
        req.setAttribute ("sasLog",
                          new Estimator().getSasLog(new Integer(estimateIdStr),
			                                    _rulesService.getResultDirectory("estimate_results_dir_webapp"),
			                                    _rulesService.getResultDirectory("estimate_results_dir_sasiom"),
			                                    _rulesService, logNum));
	    req.setAttribute("reportType", "sasLog");
        req.setAttribute("estimateId", estimateIdStr);
        ActionForward forward = mapping.findForward("reportLog");
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }
	
	/**
	 * Shows the SAS code generated for one estimate, read through Estimator from the same two
	 * result directories as the log.
	 */
	public ActionForward viewCode(ActionMapping mapping, ActionForm form,
                                  HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewCode");
		
		String estimateIdStr = req.getParameter("estimateId");
		String userId = req.getParameter("userId");
		
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), userId, businessUnit);
		// Unlike the report pages, a deleted or inaccessible estimate ends in an exception here
		// instead of a redirect.
		if (estimate == null)
		{
			throw new ApplicationException("Estimation has been deleted or is from an inaccessble business unit.");
		}
		
	    req.setAttribute ("sasCode",
		                  new Estimator().getSasCode(new Integer(estimateIdStr),
			                                     _rulesService.getResultDirectory("estimate_results_dir_webapp"),
			                                     _rulesService.getResultDirectory("estimate_results_dir_sasiom"),
			                                     _rulesService));
	    req.setAttribute("reportType", "sasCode");
		req.setAttribute("estimateId", estimateIdStr);
		ActionForward forward = mapping.findForward("reportCode");
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});
		return forward;
	}
	
	/**
	 * Creates an estimate from the rules selected in the rule list and the estimation options in
	 * the request. It redirects to the estimate list on success and back to the rule list when
	 * anything is wrong.
	 */
	@CSRFProtect
	public ActionForward createEstimate(ActionMapping mapping, ActionForm form,
			                            HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException
	{
		// The protection advice is applied explicitly before any request data is read.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (_isDebug)
		{
			log.info("Entering createEstimate: "
					 + StringUtils.toString(req.getParameterMap()));
		}
		
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.createEstimate");
		
		MessageResources msgs =
			MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        String estimationCreationDatetimes = req.getParameter("estimationCreationDatetimes");
        String estimateName =  req.getParameter("estimateName");
        boolean excludeTestingRules = "true".equals(req.getParameter("excludeTestingRules"));
        
        try
        {
			if (estimateName != null)
			{
				 // The name arrives URL-encoded; a missing name becomes empty. UTF-8 is always
				 // supported by the platform, so the catch below only satisfies the checked
				 // exception.
				 estimateName = URLDecoder.decode(estimateName, "UTF-8");
			}
			else
			{
				estimateName = "";
			}
        }
        catch(UnsupportedEncodingException ex)
        {
        	String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
			log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
        	throw new ApplicationException(msg, ex);
        }
        // Option flags are true only for the exact string "true"; any other value, or none, means
        // false.
        boolean reportRedistributableAlerts = "true".equals(req.getParameter("reportRedistributableAlerts"));
        boolean dampenFirings = "true".equals(req.getParameter("dampenFirings"));
 	    boolean reportTotalCounts = "true".equals(req.getParameter("reportTotalCounts"));
 	    boolean pipeResultsToSummary = "true".equals(req.getParameter("pipeResultsToSummary"));
        boolean cacheUserVars = "true".equals(req.getParameter("cacheUserVars"));
        boolean sortInSas = "true".equals(req.getParameter("sortInSas"));
        String sample = "";
        if ("true".equals(req.getParameter("splitTransactions")))
        {
        	// The sample spec packs four parameters as percent%key#bucket/threads, e.g. 10, ACCT,
        	// 3 and 4 give "10%ACCT#3/4"; without splitTransactions it stays empty.
        	sample = req.getParameter("samplePercent") + "%" + req.getParameter("sampleKey") +
                	 "#" + req.getParameter("sampleBucket") + "/" + req.getParameter("sampleThreads");
        }
        String filterAccount = req.getParameter("filterAccount");
        String noRecontactStr = req.getParameter("noRecontactDays"); // an integer
        if (StringUtil.isEmptyIgnoreSpace(noRecontactStr))
        {
        	// A blank no-recontact value means 0 days.
        	noRecontactStr = "0";
        }
        
        boolean reportPerRule = "true".equals(req.getParameter("reportPerRule"));
	    boolean reportPerFraudType = "true".equals(req.getParameter("reportPerFraudType"));
	    
	    Map alertTypes = _ruleReposService.getAllAlertTypeInfo();
	    // codes of the alert types requested for per-key reporting
	    StringBuffer requestedKeyTypes = new StringBuffer();
	    // The codes of the alert types whose reportPer<long name> box is checked are concatenated
	    // without separators, so codes A and C give "AC".
	    Iterator it = alertTypes.values().iterator();
	    while (it.hasNext())
	    {
    	    AlertType alertType = (AlertType)it.next();
    	    if ("true".equals(req.getParameter("reportPer" + alertType.getLongName())))
    	    {
    	    	    requestedKeyTypes.append(alertType.getCode());
    	    }
	    }
	    
	    if (_isDebug)
	    {
		    log.info("requestedKeyTypes=" + requestedKeyTypes);
	    }
	    
		List ruleItems = new ArrayList();
		// Failure paths keep this redirect to the rule list in the Estimations workflow; only a
		// successful run replaces it.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
		redirect.addParameter("workflow", "Estimations");

		// Optimistic lock check on the rule items in the id map
		if (!StringUtil.isEmptyIgnoreSpace(ruleIdStr))
		{
			// The form sends parallel comma-separated lists of rule ids and lock versions; they
			// are paired into a map keyed by rule id.
			Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
			if (_isDebug)
			{
				log.info("ruleMap size " + ruleMap.size());
			}
			List ruleIds = new ArrayList(ruleMap.keySet());
			ruleItems = _ruleReposService.getRuleItems(ruleIds);
			Iterator iter = ruleItems.iterator();
			while (iter.hasNext())
			{
				RuleItem ruleItem = (RuleItem)iter.next();
				RuleItemListEntry ruleItemFromForm = (RuleItemListEntry)ruleMap.get(ruleItem.getId());
				if (_isDebug)
				{
					log.info("Rule item from form: " + ruleItemFromForm.getId());
				}
			    // Fail if the lock versions do not match.
				if (ruleItem == null ||
					ruleItem.getLockVersion().shortValue() != ruleItemFromForm.getLockVersion().shortValue())
				{
					setOptimisticLockFailureMessagesForMultiSelectList(redirect);
					return redirect;
				}
			}
		}
		
		// The range parameter holds start date, start time, end date and end time separated by
		// spaces; parts 0 and 1 give the start and parts 2 and 3 the end.
		String[] parts = estimationCreationDatetimes.split(" ");
		Date startDate = parseDateTime(parts, false);
		Date endDate = parseDateTime(parts, true);
		try
		{
			// Parsing inside the try routes a non-numeric value to the NumberFormatException
			// handler below.
			int noRecontactDays = Integer.parseInt(noRecontactStr);
			if (noRecontactDays < 0)
			{
				// A negative value is turned into the same exception, so it gets the same error
				// message as a non-number.
				throw new NumberFormatException();
			}
			// Without a selected rule, no estimate is started and the user stays on the rule list
			// with a prompt.
			if (ruleItems.size() == 0)
			{
				redirect.addParameter("confirmationMessage",
						              "Unable to run estimation because no rules have been selected.");
				redirect.addParameter("errorMessage",
						              "Please select a rule.");
			}
			else
			{
				if (_isDebug)
				{
					log.info("Rule item: " + ruleItems.size()
						+ " Estimation: name=" + estimateName
						+ " noRecontactDays=" + noRecontactDays
						+ " dampenFirings=" + dampenFirings
						+ " reportPerRule=" + reportPerRule + " "
                        + " reportPerFraudTyep=" + reportPerFraudType
                        + " reportTotalCounts=" + reportTotalCounts
                        + " pipeResultsToSummary=" + pipeResultsToSummary
                        + " excludeTestingRules=" + excludeTestingRules
                        + " sample=" + sample
                        + " cacheUserVars=" + cacheUserVars
                        + " sortInSas=" + sortInSas
                        + " reportRedistributableAlerts=" + reportRedistributableAlerts
                        + " requestedKeyTypes=" + requestedKeyTypes);
				}
				// All options go to the rules service, which starts the estimate; dependency
				// problems among the selected rules come back as the exceptions handled below.
				RuleEstimate estimate = _rulesService.estimate(estimateName, noRecontactDays, dampenFirings,
					                                           reportPerRule, reportPerFraudType,
					                                           reportTotalCounts, pipeResultsToSummary,
					                                           sample, cacheUserVars, sortInSas,
											                   reportRedistributableAlerts, requestedKeyTypes.toString(),
											                   ruleItems, startDate, endDate,
					                                           excludeTestingRules, filterAccount);

				redirect = new ActionRedirect(mapping.findForward("listEstimates"));

				// On success, the estimate list opens for the logged-in user, taken from the
				// session principal.
				String userId = ((AuthorizedPrincipal)req.getSession().getAttribute("PRINCIPAL")).getUsername();
				redirect.addParameter("userId", userId);
				redirect.addParameter("confirmationMessage",
						              "The estimate '" + estimate.getName() + "'"
						              + " was successfully created for " + ruleItems.size() + " selected rules");
			}
		}
		catch (UnsatisfiedDependencyException ude)
		{
			// The message names each rule with its missing prerequisites, e.g. "Rule 12 requires
			// [7, 9]. ", using the list's own string form.
			StringBuffer message = new StringBuffer();
			List disatisfiedRules = ude.getRules();
			if (disatisfiedRules != null)
			{
				Iterator ruleIter = disatisfiedRules.iterator();
				while (ruleIter.hasNext())
				{
					RuleItem rule = (RuleItem)ruleIter.next();
					message.append("Rule " + rule.getBaseRuleId() + " requires ");
					List missingPriors = ude.getMissingPriors(rule);
					message.append(missingPriors + ". ");
				}
			}
			redirect.addParameter("confirmationMessage",
				                  "Unable to run estimation because the following rules have prerequisites that are not available: ");
			redirect.addParameter("errorMessage", message.toString());
		}
		catch (CircularDependencyException cde)
		{
			// Each rule in the cycle is listed with its circular dependencies, or with nothing
			// when the exception has none for it.
			StringBuffer message = new StringBuffer();
			List disatisfiedRules = cde.getRules();
			if (disatisfiedRules != null)
			{
				Iterator ruleIter = disatisfiedRules.iterator();
				while (ruleIter.hasNext())
				{
					RuleItem rule = (RuleItem)ruleIter.next();
					message.append("Rule " + rule.getBaseRuleId());
					List missingPriors = cde.getCircularDependencies(rule);
					message.append((missingPriors == null ? "" : missingPriors.toString()) + ". ");
				}
			}
			redirect.addParameter("confirmationMessage",
				                  "Unable to run estimation because the following rules cause a circular dependency chain: ");
			redirect.addParameter("errorMessage", message.toString());
		}
		catch (NumberFormatException nfx)
		{
			// The error shows the raw value entered, with the allowed range running up to
			// Integer.MAX_VALUE.
			redirect.addParameter("confirmationMessage",
				                  "Unable to run estimation.");
			redirect.addParameter("errorMessage",
				                  "No-Recontact days=" + noRecontactStr
				                  + " which is not an integer from 0 to " + Integer.MAX_VALUE + ".");
		}

		return redirect;
	}
	
	/**
	 * Deletes the listed estimates after cancelling any that are running; all of them must still
	 * exist and be accessible, or none is deleted.
	 */
	@CSRFProtect
	public ActionForward deleteEstimates(ActionMapping mapping, ActionForm form,
			                             HttpServletRequest req, HttpServletResponse response)
		throws ApplicationException
	{
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.deleteEstimates");
		
		String estimateIdStr = req.getParameter("idList");
		String userId = req.getParameter("userId");
		
		// An empty id list is treated as an error, not as nothing to delete.
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException("Unexpected exception: Estimate Id list is empty");
		}
		
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
		if (!StringUtil.isEmptyIgnoreSpace(userId))
		{
			redirect.addParameter("userId", userId);
		}
		
		// The idList is a comma-separated list of estimate ids, parsed in order.
		List estimateIds = tokenize(estimateIdStr);
		List estimates = null;
		
		// Every requested estimate must still exist and be accessible
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem(); 
		estimates = _rulesService.getEstimates(estimateIds, businessUnit);
		
		// The check runs before the loop, so when the service returns fewer estimates than ids
		// requested, nothing is deleted and an exception is raised.
		if (estimates.size() != estimateIds.size())
		{
			throw new ApplicationException("Some estimates have been deleted or are in an inaccessible business unit.");
		}
		
		String sep = "";
		StringBuffer sb = new StringBuffer();
		Iterator iter = estimates.iterator();
		while (iter.hasNext())
		{
		    RuleEstimate estimate = (RuleEstimate)iter.next();
		    
		    // If an estimate is running, cancel it first.
		    try
		    {
		    	// A running estimate is cancelled first; any failure, of whatever type, is only
		    	// logged so the delete still goes ahead.
		    	_rulesService.cancelEstimate(estimate);
		    }
		    catch (Throwable th)
		    {
		    	log.warn("Unable to cancel estimate " + estimate.getId() + " prior to deleting it. " + th.getMessage());
		    }
		    
		    // Delete the estimate even if the cancel failed
		    _rulesService.deleteEstimate(estimate, false);
			// Each deleted estimate is listed as "#id" with its job id in parentheses when it has
			// one, e.g. "#12 (4711), #15".
			sb.append(sep).append("#").append(estimate.getId());
			if (estimate.getJobId() != null)
			{
				sb.append(" (").append(estimate.getJobId()).append(")");
			}
			sep = ", ";
		}
		redirect.addParameter("confirmationMessage",
							  "The following estimates (with process ID if available) were deleted: " + sb);

		return redirect;
	}
	
	/**
	 * Cancels the listed estimates and reports which were running and which were not; ids the
	 * service does not return appear in neither list.
	 */
	@CSRFProtect
	public ActionForward cancelEstimates(ActionMapping mapping,
			                             ActionForm form,
			                             HttpServletRequest req,
			                             HttpServletResponse response)
		throws ApplicationException
	{
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.cancelEstimates");
		
		String estimateIdStr = req.getParameter("idList");
		String userId = req.getParameter("userId");
		
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException("Unexpected exception: Estimate ID list is empty");
		}
		
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
		if (!StringUtil.isEmptyIgnoreSpace(userId))
		{
			redirect.addParameter("userId", userId);
		}

		List estimateIds = tokenize(estimateIdStr);
		List estimates = null;
		StringBuffer wereRunning = new StringBuffer();
		StringBuffer notRunning = new StringBuffer();
		String runSep = "";
		String notSep = "";
		
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		estimates = _rulesService.getEstimates(estimateIds, businessUnit);
		Iterator iter = estimates.iterator();
		while (iter.hasNext())
		{
		    RuleEstimate estimate = (RuleEstimate)iter.next();
		    // The service's boolean tells whether the estimate was running and has been cancelled;
		    // only those are listed with a job id.
		    if (_rulesService.cancelEstimate(estimate))
		    {
			    wereRunning.append(runSep).append("#").append(estimate.getId());
			    if (estimate.getJobId() != null)
			    {
			    	wereRunning.append(" (").append(estimate.getJobId()).append(")");
			    }
			    runSep = ", ";
		    }
		    else
		    {
		    	notRunning.append(notSep).append("#").append(estimate.getId());
		    	notSep = ", ";
		    }
		}
		// The confirmation always says something, either listing the cancelled estimates or saying
		// that none were; the error message appears only when some estimates were not running.
		if (wereRunning.length() > 0)
		{
		    redirect.addParameter("confirmationMessage",
						          "The following estimates (with process ID if available) were canceled: " + wereRunning);
		}
		else
		{
			redirect.addParameter("confirmationMessage", "No estimates were canceled.");
		}
		if (notRunning.length() > 0)
		{
			redirect.addParameter("errorMessage",
					              "These estimates were not canceled because they were not running: " + notRunning);
		}
		return redirect;
	}
	
	/**
	 * Puts the optimistic lock failure text in the errorMessage parameter of the given redirect.
	 */
	private void setOptimisticLockFailureMessagesForMultiSelectList(ActionRedirect redirect)
	{
		redirect.addParameter("errorMessage", "This operation could not be completed because one or more objects in the user "
							  + "selection have been deleted or modified by another user. " + "Refresh the list of rules and select again.");
	}

	/**
	 * Splits a comma-separated id list into Integers in order; empty tokens are skipped by
	 * StringTokenizer, so "3,,5" gives [3, 5], and a non-numeric token throws
	 * NumberFormatException.
	 */
	private List tokenize(String estimateIdStr)
	{
		List estimateIds = new ArrayList();
		StringTokenizer idTok = new StringTokenizer(estimateIdStr, ",");
		while (idTok.hasMoreTokens())
		{
			Integer estimateId = new Integer(idTok.nextToken());
			estimateIds.add(estimateId);
		}
		
		return estimateIds;
	}

	/**
	 * Pairs the ids and lock versions by position into entries keyed by rule id. Pairing stops
	 * when the shorter list runs out, and a repeated id keeps its last lock version. For example,
	 * "4,8" and "2,5" map 4 to version 2 and 8 to version 5.
	 */
	private Map tokenize(String ruleIdStr, String lockVersionStr)
	{
		Map ruleMap = new HashMap();
		StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
		StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr,
															 ",");
		while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens())
		{
			Integer ruleId = new Integer(ruleIdtok.nextToken());
			// Lock versions are parsed as Short, so a value above 32767 throws
			// NumberFormatException.
			Short lockVersion = new Short(lockVersiontok.nextToken());
			RuleItemListEntry ruleEntry = new RuleItemListEntryImpl();
			ruleEntry.setId(ruleId);
			ruleEntry.setLockVersion(lockVersion);
			ruleMap.put(ruleId, ruleEntry);
		}

		return ruleMap;
	}
	
	/**
	 * Parses the start (parts 0 and 1) or end (parts 2 and 3) date/time of
	 * the estimation range. With no parts, the start defaults to the epoch
	 * and the end to the current time. Missing time or seconds are filled
	 * in so that the end covers the whole day or minute given.
	 *
	 * @return the parsed date
	 */
	private Date parseDateTime(String[] dateTimeParts, boolean isEndDateTime)
		throws ApplicationException
	{
		String dateTimeStr;
		
		// With no parts, the range runs from the epoch to the current time, formatted first so
		// both paths go through the same parse below.
		if (dateTimeParts.length == 0)
		{
			if (isEndDateTime)
			{
				dateTimeStr = DATETIME_FORMAT.format(new Date());
			}
			else
			{
				dateTimeStr = DATETIME_FORMAT.format(new Date(0));
			}
		}
		else
		{
			dateTimeStr = isEndDateTime
			            ? (dateTimeParts[2] + " " + dateTimeParts[3])
			            : (dateTimeParts[0] + " " + dateTimeParts[1]);
		}
		Date date = null;
		dateTimeStr = StringUtils.compress(dateTimeStr);
		try
		{
			String[] parts = dateTimeStr.split(" ");
			// The switch branches on how many space-separated tokens are left: a date alone, a
			// date and a time, or more, which is rejected.
			switch (parts.length)
			{
		        case 0:
			    {
				    date = null;
				    break;
			    }
		        // The date alone gets 00:00:00 for the start and 24:00:00 for the end; the lenient
		        // format turns 24:00:00 into midnight of the next day.
		        case 1:
		        {
		    	    // For no time, the start is midnight and the end is
		    	    // 24:00:00, which is midnight of the following day.
		    	    date = DATETIME_FORMAT.parse(dateTimeStr
		    			 + (isEndDateTime ? " 24:00:00" : " 00:00:00"));
		    	    break;
		        }
		        // A colon at index 2 or earlier means hours and minutes only, so "10:30" becomes
		        // 10:30:00 for the start and 10:30:60 for the end, which lenient parsing rolls to
		        // 10:31:00. "10:30:15" has its last colon at 5 and is parsed as given.
		        case 2:
		        {
			    // For no seconds, use 60 seconds to include transactions
			    // up to and including the last minute specified.
			    date = parts[1].lastIndexOf(":") <= 2
			         ? DATETIME_FORMAT.parse(dateTimeStr
			        	 + (isEndDateTime ? ":60" : ":00"))
			         : DATETIME_FORMAT.parse(dateTimeStr);
			    break;
		        }
		        // Three or more tokens mean an unexpected format and end the estimate creation
		        // with an exception.
		        default:
		        {
		    	    throw new ApplicationException("Unexpected estimate "
						                           + "date value: " + dateTimeStr);
		        }
			}
		}
		catch (ParseException e)
		{
			throw new ApplicationException("Unexpected exception parsing " +
								           "estimate date: " + dateTimeStr, e);
		}
		if (_isDebug)
		{
			log.info((isEndDateTime ? "Late" : "Early")
					 + " date for estimation: "
		             + DATETIME_FORMAT.format(date));
		}
		return date;
	}
}
