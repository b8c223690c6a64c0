/*
 * Serves the rule-estimation screens as a Struts dispatch action. It lists estimate folders and
 * estimates, renders the summary, alert-detail, redistribution and drill-down reports, shows an
 * estimate's SAS log and code, streams result tables as spreadsheets, and creates, cancels and
 * deletes estimates. Each public handler first checks the UPDTRULE privilege through the rules
 * service and reads the working business unit from the authorization manager. It then loads data
 * through the rules and repository services into request attributes and ends with a named forward,
 * a redirect carrying message keys, or null after writing the response itself. The report handlers
 * fetch the estimate through setEstimateStatusAndFetch, and a null result sends the user back to
 * the estimate list or raises an ApplicationException. The service references are looked up once,
 * in the constructor, and every request shares them.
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
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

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
import org.owasp.esapi.ESAPI;

/**
 * DispatchAction calls the public method whose name arrives in the request parameter configured on
 * the mapping. Every handler here therefore has the execute signature and returns the forward, a
 * redirect, or null when it has written the response itself.
 */
public class RuleEstimatesAction extends DispatchAction
{

	/**
	 * Service references are resolved by bean name in the constructor and never reassigned. Struts
	 * 1 normally reuses one action instance for all requests, so these fields hold no per-request
	 * state.
	 */
	private RuleRepositoryService _ruleReposService;
	private RulesService _rulesService;
	private AuthorizationManager _authManager;
	private UserAdminService _userAdminService;
	private ConfigurationService _configService;

	private final Log log = LogFactory.getLog(this.getClass().getName());
	boolean _isDebug = log.isDebugEnabled();

	private final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	/**
	 * Pattern "0" prints a number with no fraction digits. viewEstimateDetailReport uses it to
	 * turn EST_RIX into the rule index string, so 12.0 becomes "12".
	 */
	private final static DecimalFormat NUMERIC_FORMAT = new DecimalFormat("0");

	/**
	 * Filter choices for the ACTION column of the redistribution detail page. Each value is the
	 * code stored in the table, and the label explains it. The R_ and E_ prefixes seen here are
	 * the ones the apply clause in viewAlertDetailReport excludes.
	 */
	private final static List<LabelValueBean> ACTIONS_LABEL_VALUES = new ArrayList<LabelValueBean>(Arrays
			.asList(new LabelValueBean[] { new LabelValueBean("CLOSE (close existing alert)", "CLOSE"),
					new LabelValueBean("CREATE (create new alert)", "CREATE"),
					new LabelValueBean("MOVE (move existing alert to another queue)", "MOVE"),
					new LabelValueBean("E_CHECKOUT (ineligible because existing alert checked out)", "E_CHECKOUT"),
					new LabelValueBean("E_CLOSED (ineligible because existing alert closed)", "E_CLOSED"),
					new LabelValueBean("E_FRAUD (ineligible because existing alert confirmed fraud)", "E_FRAUD"),
					new LabelValueBean("E_MATCH (ineligible because existing alert queue matches)", "E_MATCH"),
					new LabelValueBean("E_OK (ineligible because existing alert verified OK)", "E_OK"),
					new LabelValueBean("E_NEWTRANS (ineligible because existing alert had new transactions)", "E_NEWTRANS"),
					new LabelValueBean("R_CLOSED (alert has been closed by redistribution)", "R_CLOSED"),
					new LabelValueBean("R_CREATED (alert has been created by redistribution)", "R_CREATED"),
					new LabelValueBean("R_MOVED (alert has been moved to another queue by redistribution)", "R_MOVED"),
					new LabelValueBean("R_NOCLOSE (unable to CLOSE because alert was modified or removed)", "R_NOCLOSE"),
					new LabelValueBean("R_NOCREATE (unable to CREATE because alert already exists)", "R_NOCREATE"),
					new LabelValueBean("R_NOMOVE (unable to MOVE because alert was modified or removed)", "R_NOMOVE") }));

	/**
	 * Filter choices for the sticky-queue indicator column, whose values are the strings "0" and
	 * "1".
	 */
	private final static List<LabelValueBean> STICKY_LABEL_VALUES = new ArrayList<LabelValueBean>(Arrays.asList(new LabelValueBean[] { new LabelValueBean(
			"0 (queue is not sticky)", "0"), new LabelValueBean("1 (queue is sticky)", "1") }));

	/**
	 * Filter choices for the CHECKED column of the alert detail and redistribution pages.
	 */
	private final static List<LabelValueBean> CHECKED_LABEL_VALUES = new ArrayList<LabelValueBean>(Arrays
			.asList(new LabelValueBean[] { new LabelValueBean("Yes (row is selected)", "Yes"), new LabelValueBean("No (row is not selected)", "No") }));

	/**
	 * Filter choices for the existing alert status column. Label and value are the same code.
	 */
	private final static List<LabelValueBean> STATUS_LABEL_VALUES = new ArrayList<LabelValueBean>(Arrays
			.asList(new LabelValueBean[] { new LabelValueBean("ACTIVE", "ACTIVE"), new LabelValueBean("CLOSED", "CLOSED"), new LabelValueBean("CHECKOUT", "CHECKOUT"),
					new LabelValueBean("INITCLOSED", "INITCLOSED"), new LabelValueBean("TRANSFER", "TRANSFER") }));

	private final static Map<String, String> HIGHLIGHT_TABLE_LABELS = new HashMap<String, String>();
	static {
		HIGHLIGHT_TABLE_LABELS.put(com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl.HIGHLIGHT_TABLE_TYPE, "Transaction Highlights");
		HIGHLIGHT_TABLE_LABELS.put(com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl.NOTE_TABLE_TYPE, "Transaction Notes");
		HIGHLIGHT_TABLE_LABELS.put(com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl.LINK_TABLE_TYPE, "Related Transactions");
	}

	/**
	 * Constructor for RuleEstimatesAction.
	 */
	public RuleEstimatesAction()
	{
		super();
		// Each bean is fetched by name and cast. A missing bean or one of the wrong type therefore
		// fails when the action is constructed, not on the first request that uses it.
		_ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
		_userAdminService = (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
		_configService = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
	}

	/**
	 * Retrieves the list of estimate folders for the current user.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward listRuleEstimateFolders(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		// Only rule Writer can view this.
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimateFolders");

		// Holds at most one user, the one behind the session principal. The list stays empty when
		// the session has no PRINCIPAL attribute.
		List ruleWriters = new ArrayList();

		AuthorizedPrincipal principal = (AuthorizedPrincipal) req.getSession().getAttribute("PRINCIPAL");
		if (principal != null)
		{
			User ruleWriter = _userAdminService.getUser(principal.getUsername());
			ruleWriters.add(ruleWriter);
		}
		req.setAttribute("ruleWriters", ruleWriters);
		
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());

		Map estimateCounts = _rulesService.getEstimateCountsByUser(isUsingWildBu ? null: businessUnit);
		req.setAttribute("estimateCount", estimateCounts);

		// Receives the request and the real unit item, not the null substitute, so it still sees
		// the working unit under the wildcard id. Almost every view handler here makes the same
		// call before forwarding.
		_rulesService.getValuesToPreventLandlordEstimation(req,businessUnit);		
		
		ActionForward forward = mapping.findForward("overview");
		return forward;
	}

	/**
	 * Retrieves the list of estimates for the given user.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward listRuleEstimates(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		// Logs the whole parameter map, but only when debug logging was enabled at construction.
		if(_isDebug) log.info("Entering listRuleEstimates: "+StringUtils.toString(req.getParameterMap()));
		
		// Only rule Writer can view this.
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimates");

		// May be null or empty. It goes to getEstimates unchanged and is echoed back only when
		// non-empty.
		String userId = req.getParameter("userId");
		
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		
		List estimates = _rulesService.getEstimates(userId, isUsingWildBu ? null: businessUnit);

		req.setAttribute("estimates", estimates);
		if (!StringUtil.isEmpty(userId))
		{
			// The user id is HTML-encoded with ESAPI before it is stored as an attribute for the
			// page.
			req.setAttribute("userId", ESAPI.encoder().encodeForHTML(userId));
		}
		_rulesService.getValuesToPreventLandlordEstimation(req,businessUnit);
		
		req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
		// if we are not working in a BU create a lits of estimate ids that were created in another BU
		List<Integer> estimateIdsFromForeignBusinessUnits = new ArrayList<Integer>();
		// Only under the wildcard id. Here businessUnitId is that wildcard id itself, so every
		// estimate whose unit id differs from it is listed. For estimates in units 5 and W, with W
		// the wildcard, only the unit-5 estimate's id is collected.
		if(isUsingWildBu)
		{
			Long businessUnitId = ((BusinessUnitItem)businessUnit).getBuId();
			for(com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate estimate : (List<com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate>)estimates)
			{
				// Long.equals returns false for null or for a non-Long value, so an estimate with
				// no business unit id also counts as foreign.
				if(! businessUnitId.equals(((com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate)estimate).getBusinessUnitId()))
				{
					estimateIdsFromForeignBusinessUnits.add(estimate.getId());
				}
			}
		}
		// Set even when the unit is not the wildcard, so the page always finds a list, possibly
		// empty.
		req.setAttribute("estimateIdsFromForeignBusinessUnits", (List<Integer>)estimateIdsFromForeignBusinessUnits);
		
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		ActionForward forward = mapping.findForward("detail");
		
		
		
		return forward;
	}

	/**
	 * Displays the summary report of an estimate.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward viewEstimateReport(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReport");

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		
		_rulesService.getValuesToPreventLandlordEstimation(req,businessUnit);
		
		String estimateIdStr = req.getParameter("estimateId");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		}
		String userId = req.getParameter("userId");
		// displayList is a space-separated list of section names, such as "ALL" or "alertRows
		// trxRows". Consecutive spaces yield an empty-string entry, which matches no section.
		Set<String> displayList = StringUtil.isEmptyIgnoreSpace(req.getParameter("displayList")) ? new HashSet<String>() : new HashSet<String>(Arrays.asList(req
				.getParameter("displayList").trim().split(" ")));
		// With no sections requested, only the plain transaction rows (attribute base "trx") are
		// loaded. This keeps the default report light.
		if (displayList.size() == 0)
			displayList.add("trxRows");

		ActionForward forward = null;
		RuleEstimate estimate = null;
		// The userId comes from the request, while the report tables below are read with the
		// session username. A null return means the estimate is gone for this user and unit.
		estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), userId, businessUnit);

		if (estimate == null)
		{
			// Back to the estimate list with a localized error. The userId is carried over so the
			// list reopens on the same folder.
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.reportNotRetrieved.fmt.txt");
			redirect.addParameter("confirmationMsgParams", estimateIdStr);
			redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] { estimateIdStr },
					req.getLocales()));
			redirect.addParameter("userId", userId);
			return redirect;
		}
		// Options stored with the estimate. The Redist key enables redistribution, and the whole
		// map goes to the metric-name lookup for each result section.
		Map<String, String> options = estimate.getOptionsMap();
		Integer estimateId = new Integer(estimateIdStr);
		String userName = (String) req.getSession().getAttribute("username");

		// A ServiceException anywhere in this block is logged and swallowed. The page still
		// renders, with whatever attributes were set before the failure plus the ones set after
		// the block.
		try
		{
			// Set trx attributes for each type of firing that may be available
			setEstimateResultsInRequest("trx", "ard", req, estimate, userName, options, displayList);
			// Each call stores Rows, Size and Names attributes under a base name of trxOrKey plus
			// the capitalized fire type. The five calls give trxArd, trxQue, keyArd, keyQue and
			// trx.
			setEstimateResultsInRequest("trx", "que", req, estimate, userName, options, displayList);
			setEstimateResultsInRequest("key", "ard", req, estimate, userName, options, displayList);
			setEstimateResultsInRequest("key", "que", req, estimate, userName, options, displayList);
			// A single-space fire type capitalizes to " ", which trims to nothing. The base name
			// is therefore just "trx", giving trxRows, the section loaded by default.
			setEstimateResultsInRequest("trx", " ", req, estimate, userName, options, displayList);

			// Redistribution needs both the RDISTALERT privilege and a Redist option. Below, it is
			// cleared again if any selected rule is not in production.
			boolean isEligibleForRedistribution = _rulesService.hasPrivilege("RDISTALERT") && options.containsKey("Redist");

			if (displayList.contains("ALL") || displayList.contains("selectedRules") || displayList.contains("alertRows"))
			{

				List<Map<String, Object>> selectedRules = _rulesService.getTableRows("RESULTS.SELECTED_RULES", 1, null, null, "estimation", estimateId, userName);

				for (Map<String, Object> row : selectedRules)
				{
					String state = (String) row.get("RULE_STATE");
					// The comparison ignores case. A null RULE_STATE also fails it and
					// disqualifies the estimate.
					if (!"Production".equalsIgnoreCase(state))
					{
						isEligibleForRedistribution = false;
					}
				}
				req.setAttribute("selectedRules", selectedRules);
				req.setAttribute("selectedRulesSize", Integer.valueOf(selectedRules.size()));
			}

			if (displayList.contains("ALL") || displayList.contains("alertRows"))
			{
				/* If there is no redistribution, suppress empty queue displays */
				String summaryWhere = null;
				// A null clause keeps every queue row when redistribution is possible. Otherwise
				// rows with no alerts are dropped, except the one whose queue_id is the SAS
				// missing value ".".
				if (!isEligibleForRedistribution)
					summaryWhere = "where alerts GT 0 or queue_id EQ .";

				List alertRows = _rulesService.getTableRows("RESULTS.SUMMARY_QUEUE", 1, null, summaryWhere, "estimation", estimateId, userName);
				req.setAttribute("alertRows", alertRows);
				req.setAttribute("alertRowsSize", Integer.valueOf(alertRows.size()));

				List names = new ArrayList();

				Iterator<AlertType> it = _ruleReposService.getAllAlertTypeInfo().values().iterator();
				while (it.hasNext())
				{
					// Column names for the summary: each alert type's long name plus "_ALERTS", so
					// a long name of ACCT yields ACCT_ALERTS. The order follows the repository
					// map's iteration order.
					names.add(it.next().getLongName() + "_ALERTS");
				}

				req.setAttribute("alertRowsNames", names);
			}

			req.setAttribute("isEligibleForRedistribution", Boolean.valueOf(isEligibleForRedistribution));
			// Thread-count settings fall back to "1" when the property is absent. The default
			// split-field name has no fallback.
			req.setAttribute("estimationMaxThreadCount", _rulesService.getProperty("estimation_max_thread_count", "1"));
			req.setAttribute("estimationDefaultThreadCount", _rulesService.getProperty("estimation_default_thread_count", "1"));
			req.setAttribute("randDigMap", _rulesService.getRandomDigitMap());
			req.setAttribute("defaultRandDigName", _rulesService.getProperty("estimation_default_transaction_split_field_name"));

		}
		catch (ServiceException sx)
		{
			// Only the message is logged, not the stack trace.
			log.error("Error accessing report table for estimate " + estimateId + " results: " + sx.getMessage());
		}
		// Highlight and note counts are read only when a highlight alert type code is configured
		// (not blank).
		if (!StringUtil.isEmptyIgnoreSpace(_rulesService.getHighlightAlertTypeCode()))
		{
			req.setAttribute("transactionHighlightCount", _rulesService.getTableRowCount("RESULTS."
					+ RulesServiceImpl.HIGHLIGHT_TABLE_TYPE, null, "estimation", estimateId, userName));

			req.setAttribute("transactionNoteCount", _rulesService.getTableRowCount("RESULTS." + RulesServiceImpl.NOTE_TABLE_TYPE, null, "estimation", estimateId,
					userName));
		}

		req.setAttribute("estimate", estimate);
		req.setAttribute("reportType", "summary");
		// The effective section set, including the trxRows default, is joined back with spaces so
		// the page can send it on the next request.
		req.setAttribute("displayList", StringUtils.join(displayList, " "));

		Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
		req.setAttribute("alertTypes", alertTypes);

		// maps each alert type's long name to the alert type
		Map alertTypeCodes = new HashMap();
		for (AlertType aType : alertTypes.values())
			alertTypeCodes.put(aType.getLongName(), aType);
		req.setAttribute("alertTypeCodes", alertTypeCodes);
		forward = mapping.findForward("report");
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "displayList" });
		return forward;
	}

	/**
	 * Forwards a stream of the xls file for the given estimate results to the browser
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param response The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward viewEstimateReportAsXls(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReportAsXls");

		// Returns null because the response body has already been written. Struts then does no
		// forwarding.
		streamXlsFile(req, response, req.getParameter("fileName"));
		return null;
	}

	private void streamXlsFile(HttpServletRequest req, HttpServletResponse response, String fileName) throws ServiceException
	{
		// Clears any buffered output and headers before the spreadsheet headers are set. The
		// servlet API throws IllegalStateException if the response is already committed.
		response.reset();
		response.addHeader("cache-control", "must-revalidate");
		response.setHeader("Content-type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		// The file name is placed in the header as given. viewEstimateReportAsXls takes it from
		// the request, while the report handlers take it from createXlsFile.
		response.setHeader("Content-disposition", "attachment; filename=" + fileName);

		try
		{
			// The estimate id is read from the current request, not passed in. Every caller must
			// therefore be handling a request that carries estimateId.
			_rulesService.streamXlsFile(req.getParameter("estimateId"), fileName, response.getWriter());
		}
		catch (IOException ioe)
		{
			// An IOException while writing becomes a ServiceException whose message carries the
			// file name and the I/O error text.
			throw new ServiceException(new ResourceEntry("rules.ruleEstimatesAction.fileAccessError.fmt.txt", new String[] { fileName, ioe.getMessage() }), ioe);
		}
	}

	/**
	 * Loads one result section of the summary report into the request. Rows are fetched only when
	 * the section was asked for, but the Size and Names attributes are set in every case.
	 */
	@SuppressWarnings("unchecked")
	private void setEstimateResultsInRequest(String trxOrKey, String fireTypeName, HttpServletRequest req, RuleEstimate estimate, String userName, Map options, Set displayList)
			throws ServiceException
	{
		// Builds the attribute base name. For "key" and "que" the base is keyQue, and the
		// attributes become keyQueRows, keyQueSize and keyQueNames.
		String attributeName = trxOrKey + StringUtils.capitalizeFirstChar(fireTypeName).trim();
		Collection<Map<String, Object>> resultRows;
		// A null display set loads every section, as "ALL" does.
		if (displayList == null || displayList.contains("ALL") || displayList.contains(attributeName + "Rows"))
		{
			resultRows = _rulesService.getEstimateReport(estimate, trxOrKey, fireTypeName, userName);
		}
		else
		{
			// Don't load the data if it was not requested
			resultRows = new ArrayList<Map<String, Object>>();
		}
		// An unrequested section still gets an empty list, so the page finds Rows and Size (0)
		// whatever was requested.
		req.setAttribute(attributeName + "Rows", resultRows);
		req.setAttribute(attributeName + "Size", Integer.valueOf(resultRows.size()));
		// Metric names are looked up even for sections that were not loaded.
		req.setAttribute(attributeName + "Names", _rulesService.getEstimationMetricNames(fireTypeName, options, trxOrKey));
	}

	/**
	 * Retrieves the alert detail or redistribution rows of an estimate with the selected filters
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward viewAlertDetailReport(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		
		if(_isDebug) log.info("Entering viewAlertDetailReport: "+StringUtils.toString(req.getParameterMap()));
		
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewAlertDetailReport");

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		
		
		String estimateIdStr = req.getParameter("estimateId");
		String queueId = req.getParameter("queueId");
		String alertType = req.getParameter("alertType");
		String totalRowsStr = req.getParameter("totalRows");
		// Any tableType other than "estimationAlerts", including a missing one, selects the
		// redistribution view, which needs RDISTALERT as well.
		boolean isRedist = !"estimationAlerts".equals(req.getParameter("tableType"));
		
		if(_isDebug) log.info("isRedist=" + isRedist + " tableType=" + ((String) req.getParameter("tableType")));
		if (isRedist)
		{
			_rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_redist");
		}
		String userName = (String) req.getSession().getAttribute("username");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		Integer estimateId = new Integer(estimateIdStr);
		RuleEstimate estimate = null;
		ActionForward forward = null;

		// Unlike viewEstimateReport, the estimate is fetched with the session username rather than
		// a userId parameter.
		estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String) req.getSession().getAttribute("username"), businessUnit);
		if (estimate == null)
		{
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));

			redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] { estimateIdStr },
					req.getLocales()));
			return redirect;
		}
		req.setAttribute("estimate", estimate);

		String displayWhereClause;
		String applyWhereClause;
		if (!isRedist)
		{
			// The plain alert view filters by alert type and queue. It has no apply clause,
			// because actions are applied only from the redistribution view.
			displayWhereClause = _rulesService.getWhereExpressionForAlertDetails(alertType, queueId);
			applyWhereClause = null;
		}
		else
		{
			// Build up a where clause for the status of an alert as well as for the actions being applied
			displayWhereClause = _rulesService.getWhereExpressionForRedistribution(queueId, req.getParameterMap());
			if(_isDebug) log.info("Prelim  where clause: "+displayWhereClause);
			
			if (displayWhereClause.startsWith("YES"))
			{
				// YES case: for a clause X and an action expression A, the display clause becomes
				// "X and A". The apply clause adds the prefix exclusion, where the colon in SAS
				// "in:" makes it a starts-with comparison on R_ and E_.
				displayWhereClause = displayWhereClause.substring(3) + " and "
						+ _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"));
				applyWhereClause = displayWhereClause + " and action not in: ('R_','E_')";
			}
			else if (displayWhereClause.startsWith("NO"))
			{
				// NO case: the display clause becomes "X and not A", and the apply clause becomes
				// the constant 0, a condition that selects no rows.
				displayWhereClause = displayWhereClause.substring(2) + " and not "
						+ _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"));
				applyWhereClause = "0";
			}
			else
			{
				// Without a prefix, the display clause stays X and only the apply clause gets the
				// actions and the R_/E_ exclusion.
				applyWhereClause = displayWhereClause + " and "
						+ _rulesService.getWhereExpressionFromActions(req.getParameter("actionCommands"))
						+ " and action not in: ('R_','E_')";
			}
		}
		
		if(_isDebug) log.info("Display where clause: "+displayWhereClause);
		if(_isDebug) log.info("Apply   where clause: "+applyWhereClause);
		
		int totalRows = 0;
		// The redistribution and plain alert views read different result tables.
		String libMem = isRedist ? "RESULTS.DETAIL_REDIST" : "RESULTS.DETAIL_ALERT";
		// Only the plain alert view reuses a totalRows parameter from the previous page, and
		// parseInt throws on non-numeric text. The redistribution view always recounts with the
		// display clause.
		if (!StringUtil.isEmptyIgnoreSpace(totalRowsStr) && !isRedist)
		{
			totalRows = Integer.parseInt(totalRowsStr);
		}
		else
		{
			totalRows = _rulesService.getTableRowCount(libMem, "where " + displayWhereClause, "estimation", estimateId, userName);
		}
		req.setAttribute("totalRows", Integer.valueOf(totalRows));
		if(_isDebug) log.info("totalRows=" + totalRows + " libmem=" + libMem);

		// The spreadsheet branch exports the whole filtered table, with the optional vip and
		// useless column lists. It returns before any action commands run or any page is read.
		if ("true".equals(req.getParameter("xls")))
		{
			String vipColumns = req.getParameter("excelVipColumns");
			String uselessColumns = req.getParameter("excelUselessColumns");
			String fileName = _rulesService.createXlsFile(libMem, "where " + displayWhereClause, estimateId, userName, vipColumns, uselessColumns);

			this.streamXlsFile(req, res, fileName);
			return null;
		}
		else
		{
			// Running action commands needs RDISTALERT again, because the plain alert view reaches
			// this point without that check. The actionCommands attribute is then emptied for the
			// page that follows.
			if (!StringUtil.isEmptyIgnoreSpace(req.getParameter("executeActionCommands")))
			{
				_rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_executeActionCommand");
				req.setAttribute("actionCommands", "");
				// Re-run with the real actions
				RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
				SasBuffer sb = new SasBuffer();
				sb.appendSasStmt("%global RUL_DEBUG_FLAG");
				// && binds tighter than ||. Debug output is on when debug logging is enabled, or
				// when the estimate name is non-null and starts with "DEBUG".
				if (_isDebug || estimate.getName() != null && estimate.getName().startsWith("DEBUG"))
				{
					sb.appendSasStmt("%let RUL_DEBUG_FLAG=1");
					sb.appendSasStmt("options mprint source2");
				}
				sb.appendSasStmt("%global RED_REDIST_WHERE_CLAUSE");
				sb.appendSasStmt("%UTL_Set_Macro_Variable(RED_REDIST_WHERE_CLAUSE)");
				// The where clause is passed as CARDS4 inline data, wrapped by getContinuedString
				// at width 71. It sets the RED_REDIST_WHERE_CLAUSE macro variable, and the first
				// ";;;;" line ends the data.
				sb.appendSasStmt("CARDS4");
				sb.appendLineEnd(StringUtils.getContinuedString("where " + applyWhereClause, 71));
				sb.appendLineEnd(";;;;");
				sb.appendLineEnd(";;;;");
				sb.appendSasStmt("run");
				sb.appendLineEnd("%RED_REDISTRIBUTE_ALERTS(estimate_id=" + estimateId);
				sb.appendLineEnd("                        ,mode=APPLY");
				sb.appendSasStmt("                        ,username=" + userName + ")");
				sasServer.setDebugFlag(_isDebug ? "1" : "0");
				// Runs synchronously. Error and warning counts and the decorated log are put on
				// the request for the page to show.
				sasServer.runStatements(sb.toString());
				req.setAttribute("errorCount", Integer.valueOf(sasServer.getErrorCount()));
				req.setAttribute("warningCount", Integer.valueOf(sasServer.getWarningCount()));
				req.setAttribute("redistLog", sasServer.getDecoratedLog());
				
				if(_isDebug) log.info("Redistribution log: errorCount=" + sasServer.getErrorCount() + " warningCount=" + sasServer.getWarningCount());
			}

		}
		// Now read the records of the current page.
		_rulesService.loadPageFromTable(req, "where " + displayWhereClause, estimateId, Integer.toString(totalRows));
		List rows = (List) req.getAttribute("rows");
		if(_isDebug) log.info("Read " + rows.size() + " rows from " + libMem);

		req.setAttribute("filterChoices_ACTION", ACTIONS_LABEL_VALUES);
		req.setAttribute("filterChoices_EXISTING_ALERT_RESULT_ID", this.getCallResultLabelValues());
		req.setAttribute("filterChoices_EXISTING_ALERT_STATUS", STATUS_LABEL_VALUES);
		req.setAttribute("filterChoices_EXISTING_ALERT_QUEUE_STICKY_IND", STICKY_LABEL_VALUES);
		req.setAttribute("filterChoices_CHECKED", CHECKED_LABEL_VALUES);
		// One queue list serves both the existing and the proposed queue filters.
		List<LabelValueBean> queues = this.getQueueLabelValues(estimateId, userName);
		req.setAttribute("filterChoices_EXISTING_ALERT_QUEUE", queues);
		req.setAttribute("filterChoices_PROPOSED_ALERT_QUEUE", queues);
		req.setAttribute("filterChoices_ALERT_TYPE", this.getAlertTypeLabelValues());
		
		_rulesService.getValuesToPreventLandlordEstimation(req,businessUnit);

		forward = isRedist ? mapping.findForward("reportAlertRedist") : mapping.findForward("reportAlertDetail");
		return forward;
	}

	/**
	 * Builds the call-result filter choices. A leading "." entry stands for the SAS missing value
	 * (no result set), followed by one entry per call result, labelled "id - name" with the id as
	 * value.
	 */
	private List<LabelValueBean> getCallResultLabelValues() throws ServiceException
	{
		List<LabelValueBean> callResults = new ArrayList<LabelValueBean>();
		callResults.add(new LabelValueBean("Blank - No result has been set)", "."));
		for (Map<String, Object> callResult : (List<Map<String, Object>>) _rulesService.getCallResults())
		{
			callResults.add(new LabelValueBean(callResult.get("RESULT_ID") + " - " + callResult.get("RESULT_NAME"), callResult.get("RESULT_ID").toString()));
		}

		return callResults;
	}

	/**
	 * One choice per alert type, labelled "code (long name)" with the code as value, in the
	 * repository map's iteration order.
	 */
	private List<LabelValueBean> getAlertTypeLabelValues() throws ServiceException
	{
		List<LabelValueBean> alertTypes = new ArrayList<LabelValueBean>();
		for (AlertType aType : (Collection<AlertType>) _ruleReposService.getAllAlertTypeInfo().values())
		{
			alertTypes.add(new LabelValueBean(aType.getCode() + " (" + aType.getLongName() + ")", aType.getCode()));
		}
		return alertTypes;
	}

	/**
	 * Queue filter choices. A single-space entry comes first for a blank queue, then each
	 * QUEUE_NAME from the detail_queue results, used as both label and value.
	 */
	private List<LabelValueBean> getQueueLabelValues(Integer estimateId, String userName) throws ServiceException
	{
		List<LabelValueBean> queues = new ArrayList<LabelValueBean>();
		queues.add(new LabelValueBean("Blank (none)", " "));
		for (Map<String, Object> queue : (List<Map<String, Object>>) _rulesService.getEstimateResults(estimateId, new Integer(1), null, "detail_queue", userName))
		{
			queues.add(new LabelValueBean(queue.get("QUEUE_NAME").toString(), queue.get("QUEUE_NAME").toString()));
		}
		return queues;
	};

	/**
	 * Retrieves the transactions that will alert or match the rule
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward viewEstimateDetailReport(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		
		if(_isDebug) log.info("Entering viewEstimateDetailReport: "+StringUtils.toString(req.getParameterMap()));
		
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateDetailReport");

		String estimateIdStr = req.getParameter("estimateId");
		String ruleIdVer = req.getParameter("ruleIdVer");
		String fraudTypeCode = req.getParameter("fraudTypeCode");
		String fireTypeName = req.getParameter("fireTypeName");
		String column = req.getParameter("column");
		String totalRowsStr = req.getParameter("totalRows");
		String tableType = req.getParameter("tableType");
		String alertTypeName = req.getParameter("alertTypeName");

		// Unlike the other report handlers, this one throws a plain message rather than a resource
		// key when the id is missing.
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
			throw new ApplicationException("Unexpected exception: Estimate ID is empty");
		Integer estimateId = new Integer(estimateIdStr);
		RuleEstimate estimate = null;
		ActionForward forward = null;

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		
		estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String) req.getSession().getAttribute("username"), businessUnit);
		if (estimate == null)
		{
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));

			redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt", new String[] { estimateIdStr },
					req.getLocales()));
			return redirect;
		}
		req.setAttribute("estimate", estimate);

		// Looks up the configured highlight alert type. When none is configured or found, the page
		// receives an empty entity key instead of no attribute.
		AlertType alertTypeInfo = (AlertType) _ruleReposService.getAllAlertTypeInfo().get(_rulesService.getHighlightAlertTypeCode());
		if (alertTypeInfo != null)
		{
			String highlightEntityKey = alertTypeInfo.getMessageKey();
			req.setAttribute("highlightEntityKey", highlightEntityKey);
		}
		else
		{
			req.setAttribute("highlightEntityKey", "");
		}

		// Get the ruleIx for this ruleIdVer in the current estimate

		String userName = (String) req.getSession().getAttribute("username");
		String rix = "";
		String alertTypeCode = "";
		// When a rule is given, the labelled block is left at the first selected rule whose
		// trimmed RULE_ID_VER matches. Without a match, rix and alertTypeCode stay empty strings.
		find: if (!StringUtil.isEmptyIgnoreSpace(ruleIdVer))
		{
			List<Map<String, Object>> selectedRules = _rulesService.getTableRows("RESULTS.SELECTED_RULES", 1, null, null, "estimation", estimateId, userName);
			for (Map<String, Object> row : selectedRules)
			{
				String riv = ((String) row.get("RULE_ID_VER")).trim();
				if (riv.equals(ruleIdVer))
				{
					// EST_RIX is formatted with no decimals, so 3.0 becomes "3".
					rix = NUMERIC_FORMAT.format(row.get("EST_RIX"));
					req.setAttribute("ruleName", row.get("RULE_NAME"));
					String rt = (String) row.get("RULE_TYPE");
					if (rt != null && rt.startsWith("Q"))
					{
						// For queue rule types, the code between the first parentheses is taken,
						// so "Q (ACCT)" yields "ACCT". Rule types without "Q" leave the code
						// empty.
						alertTypeCode = rt.substring(rt.indexOf("(") + 1, rt.indexOf(")"));
					}
					break find;
				}
			}
		}
		else
		{ // Get the alert type code
			Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
			for (AlertType at : alertTypes.values())
			{
				// Without a rule, the code comes from the first alert type whose long name equals
				// alertTypeName. A null name matches nothing.
				if (at.getLongName().equals(alertTypeName))
				{
					alertTypeCode = at.getCode();
					break;
				}
			}
		}
		
		_rulesService.getValuesToPreventLandlordEstimation(req,businessUnit);

		// Construct the where clause for the detail report
		String whereClause = null;
		if (StringUtil.isEmptyIgnoreSpace(whereClause))
		{
			if(_isDebug) log.info("Get where clause: rix="+rix+" fraudTypeCode="+fraudTypeCode+" fireTypeName="+fireTypeName
					+" alertType="+alertTypeCode+" column="+column+" estimateId="+estimateId);
			// The service builds the drill-down condition from the rule index, fraud type, fire
			// type, column, table type and alert type.
			whereClause = _rulesService.getWhereExpressionForEstimationDrillToDetail(rix, fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeCode);
			// "()" stands for an empty condition, which becomes no where clause at all. Anything
			// else gets the "where " prefix expected by the count and page readers.
			if (whereClause.equals("()"))
				whereClause = "";
			else
				whereClause = "where " + whereClause;
		}
		if(_isDebug) log.info("Got where clause: "+whereClause);
		
		int totalRows = 0;
		// A totalRows parameter from the previous page skips the count, and a non-numeric value
		// makes parseInt throw.
		if (StringUtil.isEmptyIgnoreSpace(totalRowsStr))
			totalRows = _rulesService.getTableRowCount("RESULTS.DETAIL", whereClause, "estimation", estimateId, userName);
		else
			totalRows = Integer.parseInt(totalRowsStr);
		req.setAttribute("totalRows", Integer.valueOf(totalRows));
		if(_isDebug) log.info("totalRows=" + totalRows + " RESULTS.DETAIL");

		if ("true".equals(req.getParameter("xls")))
		{
			String vipColumns = req.getParameter("excelVipColumns");
			String uselessColumns = req.getParameter("excelUselessColumns");
			String fileName;
			// The three labelled table types export from their own RESULTS table, and any other
			// type exports from RESULTS.DETAIL.
			if (HIGHLIGHT_TABLE_LABELS.containsKey(tableType))
			{
				fileName = _rulesService.createXlsFile("RESULTS." + tableType, whereClause, estimateId, userName, vipColumns, uselessColumns);
			}
			else
			{
				fileName = _rulesService.createXlsFile("RESULTS.DETAIL", whereClause, estimateId, userName, vipColumns, uselessColumns);
			}
			this.streamXlsFile(req, res, fileName);
			return null;
		}

		// Now read the records of the current page.
		_rulesService.loadPageFromTable(req, whereClause, estimateId, Integer.toString(totalRows));

		// Now we need to get the metric names for the detail view drilled from a single rule.
		_rulesService.loadColumnNamesForDetailRows(req, null, fireTypeName, alertTypeCode, new HashSet<String>(), tableType);
		String tableLabel;
		// tableLabel and tableType are set only for the three labelled table types. The debug line
		// below logs null for other types.
		if ((tableLabel = HIGHLIGHT_TABLE_LABELS.get(tableType)) != null)
		{
			req.setAttribute("tableLabel", tableLabel);
			req.setAttribute("tableType", tableType);
		}

		// Set return as pop-up window or full page
		if ("true".equals(req.getParameter("popup")))
		{
			forward = mapping.findForward("reportDetailPopup");
		}
		else
		{
			forward = mapping.findForward("reportDetail");
		}
		if(_isDebug) log.info("tableType=" + req.getAttribute("tableType") + " tableLabel=" + req.getAttribute("tableLabel"));
		return forward;
	}

	/**
	 * Displays the SAS log of an estimate.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward viewLog(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewLog");
		String estimateIdStr = req.getParameter("estimateId");
		String userId = req.getParameter("userId");
		String logNum = req.getParameter("logNum");
		// The first log is shown when no log number is given. The value is passed on as text
		// without parsing.
		if (StringUtil.isEmptyIgnoreSpace(logNum))
			logNum = "1";
		RuleEstimate estimate = null;
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		// A missing or non-numeric estimateId fails in the Integer constructor before the fetch.
		estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), userId, businessUnit);
		if (estimate == null)
		{
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateWasDeleted.txt"));
		}

		Integer threadCount = estimate.getThreadCount();
		// The thread count becomes the number of logs the page can offer.
		req.setAttribute("logCount", threadCount);

		Estimator estimator = new Estimator();
		// The log is read through a new Estimator from two result directories, one named for the
		// web application and one for the SAS side, with the service and the chosen log number.
		req.setAttribute("sasLog", estimator.getSasLog(new Integer(estimateIdStr), _rulesService.getResultDirectory("estimate_results_dir_webapp"), _rulesService.getResultDirectory("estimate_results_dir_sasiom"), _rulesService, logNum));

		req.setAttribute("reportType", "sasLog");
		req.setAttribute("estimateId", estimateIdStr);

		ActionForward forward = mapping.findForward("reportLog");
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		return forward;
	}

	/**
	 * Displays the SAS code generated for an estimate.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	public ActionForward viewCode(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewCode");
		String estimateIdStr = req.getParameter("estimateId");
		String userId = req.getParameter("userId");

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		RuleEstimate estimate = null;
		estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), userId, businessUnit);
		if (estimate == null)
		{
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateWasDeleted.txt"));
		}
		Estimator estimator = new Estimator();
		// Same inputs as the log view, without a log number, since the generated code is a single
		// text.
		req.setAttribute("sasCode", estimator.getSasCode(new Integer(estimateIdStr), _rulesService.getResultDirectory("estimate_results_dir_webapp"),
				_rulesService.getResultDirectory("estimate_results_dir_sasiom"), _rulesService));
		req.setAttribute("reportType", "sasCode");
		req.setAttribute("estimateId", estimateIdStr);

		ActionForward forward = mapping.findForward("reportCode");
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		return forward;
	}

	/**
	 * Creates a new estimate
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	@CSRFProtect
	public ActionForward createEstimate(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		// The CSRF aspect is invoked by hand as the first statement, before any parameter is read
		// or privilege checked. The same holds in deleteEstimates and cancelEstimates.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		
		if(_isDebug) log.info("Entering createEstimate: "+StringUtils.toString(req.getParameterMap()));
		
		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.createEstimate");

		// Used only for the message on the decode failure below.
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

		String ruleIdStr = req.getParameter("idList");
		String lockVersionStr = req.getParameter("lockVersionList");
		String estimationStartDateStr = req.getParameter("estimationStartDate");
		String estimationEndDateStr = req.getParameter("estimationEndDate");

		String estimateName = req.getParameter("estimateName");
		boolean excludeTestingRules = "true".equals(req.getParameter("excludeTestingRules"));
		try
		{
			if (estimateName != null)
			{
				// The name arrives URL-encoded, so "Q1%20test" or "Q1+test" becomes "Q1 test". A
				// missing name becomes the empty string.
				estimateName = URLDecoder.decode(estimateName, "UTF-8");
			}
			else
			{
				estimateName = "";
			}
		}
		catch (UnsupportedEncodingException ex)
		{ // this exception should never happen because utf-8 is a standard encoding supported by every Java VM.

			String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
			log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
			throw new ApplicationException(msg, ex);
		}

		// Each flag is true only when its parameter is exactly the string "true". Anything else,
		// including absence, means false.
		boolean reportRedistributableAlerts = "true".equals(req.getParameter("reportRedistributableAlerts"));
		boolean dampenFirings = "true".equals(req.getParameter("dampenFirings"));
		boolean reportTotalCounts = "true".equals(req.getParameter("reportTotalCounts"));
		boolean pipeResultsToSummary = "true".equals(req.getParameter("pipeResultsToSummary"));
		boolean cacheUserVars = "true".equals(req.getParameter("cacheUserVars"));

		boolean sortInSas = "true".equals(req.getParameter("sortInSas"));

		String sample = "";
		if ("true".equals(req.getParameter("splitTransactions")))
		{
			// Packs the split settings as percent%key#bucket/threads, so 10, ACCT, 3 and 4 give
			// "10%ACCT#3/4". A missing parameter shows up as "null" in its slot.
			sample = req.getParameter("samplePercent") + "%" + req.getParameter("sampleKey") + "#" + req.getParameter("sampleBucket") + "/" + req.getParameter("sampleThreads");
		}

		String filterAccount = req.getParameter("filterAccount");

		String noRecontactStr = req.getParameter("noRecontactDays");
		if (StringUtil.isEmptyIgnoreSpace(noRecontactStr))
			noRecontactStr = "0";
		boolean reportPerRule = "true".equals(req.getParameter("reportPerRule"));
		boolean reportPerFraudType = "true".equals(req.getParameter("reportPerFraudType"));

		Map alertTypes = _ruleReposService.getAllAlertTypeInfo();
		StringBuffer requestedKeyTypes = new StringBuffer();
		Iterator it = alertTypes.values().iterator();
		while (it.hasNext())
		{
			AlertType alertType = (AlertType) it.next();
			// For each alert type whose reportPer<LongName> flag is "true", its code is appended
			// with no separator. Codes A and K give "AK", in map iteration order.
			if ("true".equals(req.getParameter("reportPer" + alertType.getLongName())))
			{
				// Place the code for each requested type in the string (no spaces)
				requestedKeyTypes.append(alertType.getCode());
			}
		}
		if(_isDebug) log.info("requestedKeyTypes=" + requestedKeyTypes);


		List ruleItems = new ArrayList();
		// Failure paths go back to the rules list in the Estimations workflow. Only a successful
		// estimate replaces this redirect with the estimate list.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listRules"));
		redirect.addParameter("workflow", "Estimations");

		if (!StringUtil.isEmptyIgnoreSpace(ruleIdStr))
		{
			// Pairs each selected rule id with the lock version the form saw.
			Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
			if(_isDebug) log.info("ruleMap size " + ruleMap.size());
			
			List ruleIds = new ArrayList(ruleMap.keySet());
			ruleItems = _ruleReposService.getRuleItems(ruleIds);

			Iterator iter = ruleItems.iterator();
			while (iter.hasNext())
			{
				com.ralnoro.finserv.creditfraud.rules.domain.RuleItem ruleItem = (com.ralnoro.finserv.creditfraud.rules.domain.RuleItem) iter.next();
				

				RuleItemListEntry ruleItemFromForm = (RuleItemListEntry) ruleMap.get(ruleItem.getId());
				if(_isDebug) log.info("Rule item from form: "+ruleItemFromForm.getId());

				// A lock version that differs from the form's means the rule changed after the
				// page was drawn. The whole request is then refused and no estimate is started.
				if (ruleItem == null || ruleItem.getLockVersion().shortValue() != ruleItemFromForm.getLockVersion().shortValue())
				{
					redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.objectDeletedOrModied.txt", req.getLocales()));

					return redirect;
				}
			}
		}

		// validate estimation periods
		Date startGMTDate = null;
		Date endGMTDate = null;

		// Dates use month/day/year, a 24-hour time and a time-zone name. An empty value stays null
		// and is passed to the service as null.
		if (!StringUtil.isEmpty(estimationStartDateStr))
		{
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
			try
			{
				startGMTDate = df.parse(estimationStartDateStr);
			}
			catch (ParseException e)
			{
				// A date that cannot be parsed ends the request on the rules list with a localized
				// error.
				redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateStartDateParsingError.txt", req.getLocales()));
				return redirect;
			}
		}

		if (!StringUtil.isEmpty(estimationEndDateStr))
		{
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
			try
			{
				endGMTDate = df.parse(estimationEndDateStr);
			}
			catch (ParseException e)
			{
				redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateEndDateParsingError.txt", req.getLocales()));
				return redirect;
			}
		}

		// The estimate is recorded against the working unit's id, even under the wildcard unit.
		Long businessUnitId = ((BusinessUnitItem) _authManager.getWorkingBusinessUnitItem()).getBuId();
		try
		{
			int noRecontactDays = Integer.parseInt(noRecontactStr);
			// A negative day count is rejected through the same NumberFormatException path as
			// non-numeric text, so "-3" and "abc" get the same message.
			if (noRecontactDays < 0)
				throw new NumberFormatException();

			// With no rule ids, or none found, the user stays on the rules list with a prompt to
			// select rules.
			if (ruleItems.size() == 0)
			{
				redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.noRulesSelected.txt");
				redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.selectRules.txt", req.getLocales()));
			}
			else
			{
				if(_isDebug) log.info(
						
						"Rule item: " + ruleItems.size() + " Estimation: name=" + estimateName + " noRecontactDays=" + noRecontactDays + " dampenFirings=" + dampenFirings
								+ " reportPerRule=" + reportPerRule + " " 
								+ " reportPerFraudTyep=" + reportPerFraudType + " reportTotalCounts="
								+ reportTotalCounts + " pipeResultsToSummary=" + pipeResultsToSummary + " excludeTestingRules="
								+ excludeTestingRules + " sample=" + sample + " cacheUserVars=" + cacheUserVars + " sortInSas=" + sortInSas + " reportRedistributableAlerts="
								+ reportRedistributableAlerts + " requestedKeyTypes=" + requestedKeyTypes);

				// Throws the dependency exceptions caught below before the redirect is replaced,
				// so those messages appear on the rules list.
				RuleEstimate estimate = _rulesService.estimate(estimateName, noRecontactDays, dampenFirings, reportPerRule, reportPerFraudType, reportTotalCounts, pipeResultsToSummary, sample,
						cacheUserVars, sortInSas, reportRedistributableAlerts, requestedKeyTypes.toString(), ruleItems, startGMTDate, endGMTDate, excludeTestingRules,
						filterAccount, businessUnitId);

				redirect = new ActionRedirect(mapping.findForward("listEstimates"));
				// On success the estimate list opens on the current user's folder. The message
				// parameters are "name|count", for example "Nightly|3".
				String userId = ((AuthorizedPrincipal) req.getSession().getAttribute("PRINCIPAL")).getUsername();
				redirect.addParameter("userId", userId);
				redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.estimateCreated.fmt.txt");
				redirect.addParameter("confirmationMsgParams", estimate.getName() + "|" + ruleItems.size());
			}
		}
		catch (UnsatisfiedDependencyException ude)
		{
			// Lists each rule lacking prerequisites by base rule id, with its missing prior rules,
			// separated by spaces. The text is made safe for JavaScript because it travels as a
			// redirect parameter.
			StringBuffer message = new StringBuffer();
			List disatisfiedRules = ude.getRules();
			if (disatisfiedRules != null)
			{
				Iterator ruleIter = disatisfiedRules.iterator();
				while (ruleIter.hasNext())
				{
					RuleItem rule = (RuleItem) ruleIter.next();
					List missingPriors = ude.getMissingPriors(rule);
					message.append(ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.rulePrerequiste.fmt.txt", new String[] { rule.getBaseRuleId().toString(),
							missingPriors.toString() }, req.getLocales()));
					message.append(" ");
				}
			}
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.rulesPrerequitesNotAvailable.txt");
			redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message.toString()));
		}
		catch (CircularDependencyException cde)
		{
			StringBuffer message = new StringBuffer();
			List disatisfiedRules = cde.getRules();
			if (disatisfiedRules != null)
			{
				Iterator ruleIter = disatisfiedRules.iterator();
				while (ruleIter.hasNext())
				{
					RuleItem rule = (RuleItem) ruleIter.next();
					// Reuses the prerequisite message format, filling the second slot with the
					// rule's circular dependencies, or an empty string when none are returned.
					List missingPriors = cde.getCircularDependencies(rule);
					message.append(ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.rulePrerequiste.fmt.txt", new String[] { rule.getBaseRuleId().toString(),
							missingPriors == null ? "" : missingPriors.toString() }, req.getLocales()));
					message.append(" ");
				}
			}
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.circularDependency.txt");
			redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message.toString()));
		}
		catch (NumberFormatException nfx)
		{
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.invalidNorecontactDays.fmt.txt");
			// The raw day text is echoed back in the confirmation parameters.
			redirect.addParameter("confirmationMsgParams", noRecontactStr);
			redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.setNorecontactDays.txt", req.getLocales()));
		}
		catch (ServiceException se)
		{
			// Any other service failure shows its message as is and keeps the rules-list redirect.
			redirect.addParameter("errorMessage", se.getMessage());
		}
		return redirect;
	}

	/**
	 * Deletes the given estimates.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	@CSRFProtect
	public ActionForward deleteEstimates(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.deleteEstimates");

		String estimateIdStr = req.getParameter("idList");
		String userId = req.getParameter("userId");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		}
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listEstimates"));
		if (!StringUtil.isEmptyIgnoreSpace(userId))
		{
			redirect.addParameter("userId", userId);
		}

		// Ids are comma separated, and a non-numeric token throws NumberFormatException.
		List estimateIds = tokenize(estimateIdStr);
		List estimates = null;
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		estimates = _rulesService.getEstimates(estimateIds, businessUnit);

		// Any requested id that the service does not return, for this unit, aborts the whole batch
		// before a single estimate is deleted.
		if (estimates.size() != estimateIds.size())
		{
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimatesWereDeleted.txt"));
		}
		else
		{
			String sep = "";
			StringBuffer sb = new StringBuffer();
			Iterator iter = estimates.iterator();
			while (iter.hasNext())
			{
				RuleEstimate estimate = (RuleEstimate) iter.next();
				// Stop it in case it is running
				try
				{
					// Cancelling first stops a running estimate. Any Throwable here is logged and
					// ignored, so deletion goes ahead either way.
					_rulesService.cancelEstimate(estimate);
				}
				// This may have been cancelled already, so it is ok if an exception is thrown
				catch (Throwable th)
				{
					log.warn("Unable to cancel estimate " + estimate.getId() + " prior to deleting it. " + th.getMessage());
				}
				// The second argument is passed as false.
				_rulesService.deleteEstimate(estimate, false);

				// Builds the confirmation text, for example "#12 (job7), #13", with the job id in
				// parentheses when there is one.
				sb.append(sep).append("#").append(estimate.getId());
				if (estimate.getJobId() != null)
				{
					sb.append(" (").append(estimate.getJobId()).append(")");
				}
				sep = ", ";
			}

			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.deleteEstimates.fmt.txt");
			redirect.addParameter("confirmationMsgParams", sb.toString());

		}
		return redirect;
	}

	/**
	 * Cancels the given estimates.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param req The HTTP request we are processing.
	 * @param res The HTTP response we are creating.
	 * 
	 * @return <code>ActionForward</code> instance describing where and how control should be forwarded
	 */
	@CSRFProtect
	public ActionForward cancelEstimates(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		_rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.cancelEstimates");

		String estimateIdStr = req.getParameter("idList");
		String userId = req.getParameter("userId");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
		{
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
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
		// Unlike delete, this has no count check. Ids the service does not return are silently
		// absent from both result lists.
		estimates = _rulesService.getEstimates(estimateIds, businessUnit);

		Iterator iter = estimates.iterator();
		while (iter.hasNext())
		{
			RuleEstimate estimate = (RuleEstimate) iter.next();
			// true means the estimate was running and has been cancelled. false sends it to the
			// not-running list, which lists ids without job ids.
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

		// The confirmation names the cancelled estimates. When none were running, a fixed message
		// is shown instead.
		if (wereRunning.length() > 0)
		{
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.cancelEstimates.fmt.txt");
			redirect.addParameter("confirmationMsgParams", wereRunning);
		}
		else
		{
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.noCanceledEstimates.txt");
		}

		// The error message is added only when at least one estimate was not running. It can
		// appear alongside the confirmation.
		if (notRunning.length() > 0)
			redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.notRunningEstimates.fmt.txt", new String[] { notRunning.toString() },
					req.getLocales()));

		return redirect;
	}

	/**
	 * Splits a comma list into Integer ids. StringTokenizer skips empty tokens, so "3,,5" gives
	 * [3, 5]. Spaces are not trimmed, so " 5" throws NumberFormatException.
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
	 * Pairs ids and lock versions by position and stops at the shorter list. "4,7" with "2,1"
	 * gives 4 at version 2 and 7 at version 1, and a repeated id keeps its last pairing.
	 */
	private Map tokenize(String ruleIdStr, String lockVersionStr)
	{
		Map ruleMap = new HashMap();
		StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
		StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");

		while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens())
		{
			Integer ruleId = new Integer(ruleIdtok.nextToken());
			// Lock versions are parsed as Short, matching the shortValue comparison in
			// createEstimate, and a value outside the short range throws.
			Short lockVersion = new Short(lockVersiontok.nextToken());
			RuleItemListEntry ruleEntry = new RuleItemListEntryImpl();
			ruleEntry.setId(ruleId);
			ruleEntry.setLockVersion(lockVersion);
			ruleMap.put(ruleId, ruleEntry);
		}

		return ruleMap;
	}
}
