/*
 * Struts dispatch action behind the rule-estimation screens: it lists estimates, renders summary,
 * alert and detail reports, shows a job's log and code, and creates, cancels and deletes
 * estimation jobs. Each public method checks the UPDTRULE privilege, resolves the working business
 * unit from the authorization manager, and passes request parameters to the rules and repository
 * services. The results go into request attributes for the mapping forward it returns, or into the
 * parameters of a redirect back to a list page. The four service beans are looked up once in the
 * constructor and shared by all requests. Creating an estimate can take two requests: the first
 * may stop at a slow-path prompt after saving its inputs in the session, and a confirming request
 * reads them back and submits the job.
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
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.service.Estimator;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.service.SasBuffer;
import com.ralnoro.finserv.creditfraud.rules.web.EstimationControllerHelper;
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
import java.util.Iterator;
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
 * DispatchAction picks one public method per request by name. Each method receives the mapping,
 * form, request and response, and returns a forward, a redirect, or null once the response has
 * been written directly.
 */
public class RuleEstimatesAction extends DispatchAction {

	/**
	 * Service references are set only in the constructor and never reassigned, so every request
	 * handled by this instance uses the same beans.
	 */
	private RuleRepositoryService _ruleReposService;
	private RulesService _rulesService;
	private AuthorizationManager _authManager;
	private UserAdminService _userAdminService;
	
    private final Log log = LogFactory.getLog(this.getClass().getName());
    /**
     * Read once when the action is created, so a log level changed later does not switch the debug
     * output on or off. The debug messages guarded by this flag are logged at info level.
     */
    boolean _isDebug = log.isDebugEnabled();

    private static final DecimalFormat NUMERIC_FORMAT = new DecimalFormat("0");
    /**
     * Label/value choices for the ACTION column filter on the alert detail page. The values are
     * the codes stored in that column, and the labels add the explanation shown in the dropdown.
     */
    private static final List<LabelValueBean> ACTIONS_LABEL_VALUES = Arrays.asList(
    		new LabelValueBean("CLOSE (close existing alert)", "CLOSE")
    		, new LabelValueBean("CREATE (create new alert)", "CREATE")
    		, new LabelValueBean("MOVE (move existing alert to another queue)", "MOVE")
    		, new LabelValueBean("E_CHECKOUT (ineligible because existing alert checked out)", "E_CHECKOUT")
    		, new LabelValueBean("E_CLOSED (ineligible because existing alert closed)", "E_CLOSED")
    		, new LabelValueBean("E_FRAUD (ineligible because existing alert confirmed fraud)", "E_FRAUD")
    		, new LabelValueBean("E_MATCH (ineligible because existing alert queue matches)", "E_MATCH")
    		, new LabelValueBean("E_OK (ineligible because existing alert verified OK)", "E_OK")
    		, new LabelValueBean("E_NEWTRANS (ineligible because existing alert had new transactions)", "E_NEWTRANS")
    		, new LabelValueBean("R_CLOSED (alert has been closed by redistribution)", "R_CLOSED")
    		, new LabelValueBean("R_CREATED (alert has been created by redistribution)", "R_CREATED")
    		, new LabelValueBean("R_MOVED (alert has been moved to another queue by redistribution)", "R_MOVED")
    		, new LabelValueBean("R_NOCLOSE (unable to CLOSE because alert was modified or removed)", "R_NOCLOSE")
    		, new LabelValueBean("R_NOCREATE (unable to CREATE because alert already exists)", "R_NOCREATE")
    		, new LabelValueBean("R_NOMOVE (unable to MOVE because alert was modified or removed)", "R_NOMOVE")
    		);
    /**
     * Filter choices for the existing alert queue's sticky indicator column, which holds "0" or
     * "1".
     */
    private static final List<LabelValueBean> STICKY_LABEL_VALUES = Arrays.asList(
    		new LabelValueBean("0 (queue is not sticky)", "0")
    		, new LabelValueBean("1 (queue is sticky)", "1")
    		);
    /**
     * Filter choices for the CHECKED column of the alert detail grid, whose values are "Yes" and
     * "No".
     */
    private static final List<LabelValueBean> CHECKED_LABEL_VALUES = Arrays.asList(
    		new LabelValueBean("Yes (row is selected)", "Yes")
    		, new LabelValueBean("No (row is not selected)", "No")
    		);
    /**
     * Fixed status values offered as filter choices for the existing alert's status column.
     */
    private static final List<LabelValueBean> STATUS_LABEL_VALUES = Arrays.asList(
    		new LabelValueBean("ACTIVE", "ACTIVE")
    		, new LabelValueBean("CLOSED", "CLOSED")
    		, new LabelValueBean("CHECKOUT", "CHECKOUT")
    	    , new LabelValueBean("INITCLOSED","INITCLOSED")
    		, new LabelValueBean("TRANSFER", "TRANSFER")
    		);

    // Maps values for validation
    private static final Map<String, String> HIGHLIGHT_TABLE_LABELS = new HashMap<String, String>();
    static {
    	// The keys double as the set of accepted tableType values. In viewEstimateDetailReport, a
    	// tableType found here selects table RESULTS.<tableType> for spreadsheet export and
    	// supplies the grid title; any other value falls back to RESULTS.DETAIL with no title.
    	HIGHLIGHT_TABLE_LABELS.put(RulesServiceImpl.HIGHLIGHT_TABLE_TYPE, "Transaction Highlights");
    	HIGHLIGHT_TABLE_LABELS.put(RulesServiceImpl.NOTE_TABLE_TYPE, "Transaction Notes");
    	HIGHLIGHT_TABLE_LABELS.put(RulesServiceImpl.LINK_TABLE_TYPE, "Related Transactions");
    }

    public RuleEstimatesAction() {
        // Beans are fetched by name from the application registry. A missing name or the wrong
        // type fails here, when the action is constructed, rather than on the first request.
        _ruleReposService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _authManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
        _userAdminService = (UserAdminService)AppRegistryFactory.getAppRegistry().getBean("userAdminService");
    }

    /**
     * Find appropriate forward that will be used to render the estimation screen
     * 
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward listRuleEstimateFolders(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        // Privilege failures are left to checkForPrivilege; nothing after this line runs unless it
        // returns normally.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimateFolders");
        List<User> ruleWriters = new ArrayList<User>();
        // The folder list holds only the current user's User record, so the overview shows just
        // the caller as rule writer.
        AuthorizedPrincipal principal = (new EstimationControllerHelper().getAuthorizedPrincipal(req));
        User ruleWriter = _userAdminService.getUser(principal.getUsername());
        ruleWriters.add(ruleWriter);
        req.setAttribute("ruleWriters", ruleWriters);
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // With the wildcard business unit selected, a null business unit is passed so the counts
        // are not restricted to a single unit.
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
        Map<String, Integer> estimateCounts = _rulesService.getEstimateCountsByUser(isUsingWildBu ? null : businessUnit);
        req.setAttribute("estimateCount", estimateCounts);
        // Request attributes are filled by the service from the request and business unit. Every
        // report and list method in this class makes the same call before it forwards.
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
        return mapping.findForward("overview");

    }
	
    /**
     * List rule estimates.  This is largely a table of estimates that can be
     * used to drill into the details.
     * 
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward listRuleEstimates(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        if (_isDebug) log.info("Entering listRuleEstimates: "+StringUtils.toString(req.getParameterMap()));
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.listRuleEstimates");
        // Boolean.valueOf returns false for a missing parameter or any text other than "true"
        // (ignoring case). The default view is therefore limited to the caller's own estimates.
        Boolean showAll = Boolean.valueOf(req.getParameter("showAll"));
        // A null userId asks getEstimates for estimates of all users. Otherwise the list is
        // restricted to the authenticated user's name.
        String userId = showAll ? null : (new EstimationControllerHelper().getAuthorizedPrincipal(req).getUsername());
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
        List<RuleEstimate> estimates = _rulesService.getEstimates(userId, isUsingWildBu ? null : businessUnit);
        req.setAttribute("estimates", estimates);
        req.setAttribute("showAll", showAll);
        // The user name is HTML-encoded before it is exposed, because the page renders the
        // attribute as markup. With showAll the attribute is not set at all.
        if (!StringUtil.isEmpty(userId)) {
        	req.setAttribute("userId", ESAPI.encoder().encodeForHTML(userId));
        }
        _rulesService.getValuesToPreventLandlordEstimation(req, businessUnit);
        req.setAttribute("isUsingWildBu", isUsingWildBu);
        List<Integer> estimateIdsFromForeignBusinessUnits = new ArrayList<Integer>();
        // Only under the wildcard unit can the list mix units. Each estimate whose business unit
        // id differs from the working unit's id is collected so the page can treat it differently.
        if (isUsingWildBu) {
	        Long businessUnitId = businessUnit.getBuId();
	        for (RuleEstimate estimate : estimates) {
	        	// Compared with equals on the Long id. If the working unit's id were 7 and an
	        	// estimate reported 12, that estimate's id would be added to the list.
	        	if (!businessUnitId.equals(estimate.getBusinessUnitId())) {
	        		estimateIdsFromForeignBusinessUnits.add(estimate.getId());
	        	}
	        }
        }
        req.setAttribute("estimateIdsFromForeignBusinessUnits", estimateIdsFromForeignBusinessUnits);
        // Request parameters, except "method", are copied into attributes so the page can echo the
        // current filter state.
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        return mapping.findForward("detail");
    }
	
	/**
	 * Gets a high level summary report for an estimation job result, which is
	 * presented as an HTML page
	 * 
	 * @param anActionMapping
	 * @param anActionForm
	 * @param aServletRequest
	 * @param aServletResponse
	 * @return The page on which the report will be rendered
	 * @throws ApplicationException
	 */
	public ActionForward viewEstimateReport(
			ActionMapping anActionMapping,
			ActionForm anActionForm,
			HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {

        // Builds the summary report in blocks. The displayList parameter names which blocks to
        // compute; "ALL" or a block's "<name>Rows" entry enables it, and the other blocks get
        // empty row lists so the page still finds every attribute.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReport");
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        _rulesService.getValuesToPreventLandlordEstimation(aServletRequest, businessUnit);
		String estimateIdStr = aServletRequest.getParameter("estimateId");
		// Checked before parsing, so a blank id raises the localized missing-id error instead of a
		// NumberFormatException. A non-numeric id still throws from Integer.valueOf below.
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		}
		String userId = (new EstimationControllerHelper().getAuthorizedPrincipal(aServletRequest)).getUsername();

		// Grab list of blocks that should be filtered onto page
		Set<String> displayList = null;
		// The list is split on single spaces after trimming. For example, "trxRows alertRows"
		// becomes the set {trxRows, alertRows}, and two consecutive spaces would add an empty
		// entry.
		if (!StringUtil.isEmptyIgnoreSpace(aServletRequest.getParameter("displayList"))) {
			displayList = new HashSet<String>(Arrays.asList(aServletRequest.getParameter("displayList").trim().split(" ")));
		}
		else {
			displayList = new HashSet<String>();
		}
		// With no list, only the transaction summary block (attribute trxRows) is rendered.
		if (displayList.isEmpty()) displayList.add("trxRows");

		RuleEstimate estimate = null;
		Integer estimateId = Integer.valueOf(estimateIdStr);
		// The helper refreshes the estimate's status and returns it. A null result is treated as a
		// deleted or inaccessible estimate and sends the user back to the list.
		estimate = _rulesService.setEstimateStatusAndFetch(estimateId, userId, businessUnit); // Get status, if available

		// Bail if the estimate object could not be retrieved
		if (estimate == null) {
			// Re-list estimates
			ActionRedirect redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
			// The confirmation message goes as a key plus its parameters, while errorMessage is
			// resolved to text here in the request locale with the id substituted.
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.reportNotRetrieved.fmt.txt");
			redirect.addParameter("confirmationMsgParams", estimateIdStr);
			redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt",
					new String[]{estimateIdStr}, aServletRequest.getLocale()));
			return redirect;
		}

		// Get estimate details
		Map<String, String> options = estimate.getOptionsMap();
		try {
	        // Fetch report summary information from table in estimate libname
			// Set requested parameters
			setEstimateResultsInRequest("trx", "ard", aServletRequest, estimate, userId, options, displayList);
			// Each call fills one block from a data kind ("trx" or "key") and a fire type. The
			// block's Rows, Size and Names attributes are named from both; for example, "key" with
			// "que" gives keyQue.
			setEstimateResultsInRequest("trx", "que", aServletRequest, estimate, userId, options, displayList);
			setEstimateResultsInRequest("key", "ard", aServletRequest, estimate, userId, options, displayList);
			setEstimateResultsInRequest("key", "que", aServletRequest, estimate, userId, options, displayList);
			// A blank fire type trims away in the attribute name, so the overall transaction
			// summary lands in trxRows, trxSize and trxNames, which matches the default display
			// list entry.
			setEstimateResultsInRequest("trx",  " ", aServletRequest, estimate, userId, options, displayList); // Trx Summary

			// Set redistributable flag
			boolean isEligibleForRedistribution = _rulesService.hasPrivilege("RDISTALERT") && options.containsKey("Redist");
			// Redistribution requires every selected rule to be in production
			if (displayList.contains("ALL") || displayList.contains("selectedRules") || displayList.contains("alertRows")) {
				// Rules are loaded only when a block that shows them or the alert rows is
				// requested. Only then can a rule whose workflow state is not "Production"
				// (case-insensitive) clear the redistribution flag.
				List<RuleEstimateRuleItem> selectedRules = _rulesService.getEstimateRules(estimateId);
				for (RuleEstimateRuleItem rule : selectedRules) {
					if (!"Production".equalsIgnoreCase(rule.getWorkflowState())) {
						isEligibleForRedistribution = false;
						break;
					}
				}
				aServletRequest.setAttribute("selectedRules", selectedRules);
				aServletRequest.setAttribute("selectedRulesSize", selectedRules.size());
			}

			if (displayList.contains("ALL") || displayList.contains("alertRows")) {
				// Logic to determine whether alert types should be included in the output
				String summaryWhere = null;
				// When redistribution is not possible, a row filter is passed to getTableRows.
				// With redistribution allowed, no filter is passed and every summary queue row is
				// returned.
				if (!isEligibleForRedistribution) summaryWhere = "where alerts GT 0 or queue_id EQ .";
				// Reads page 1 of RESULTS.SUMMARY_QUEUE for this estimate and user; the null
				// argument is passed through unchanged.
				List alertRows = _rulesService.getTableRows("RESULTS.SUMMARY_QUEUE", 1, null, summaryWhere, "estimation", estimateId, userId);
				aServletRequest.setAttribute("alertRows", alertRows);
				aServletRequest.setAttribute("alertRowsSize", alertRows.size());

				// Build a list of names for the fields in matrix (table)
				List<String> names = new ArrayList<String>();
				// For each alert type, add template string
				Iterator<AlertType> it = _ruleReposService.getAllAlertTypeInfo().values().iterator();
				while (it.hasNext()) {
					// Column names for the alert matrix are built as "<long name>_ALERTS" for each
					// alert type, in the iteration order of the map returned by the repository.
					names.add(it.next().getLongName()+ "_ALERTS");
				}
				aServletRequest.setAttribute("alertRowsNames", names);

			}

			// Set after both possible downgrades, so the page sees the final value. It is true
			// only with the RDISTALERT privilege, a "Redist" estimate option and, when rules were
			// checked, all of them in production.
			aServletRequest.setAttribute("isEligibleForRedistribution", isEligibleForRedistribution);
			aServletRequest.setAttribute("estimationMaxThreadCount",
					_rulesService.getProperty("estimation_max_thread_count", "1"));
			aServletRequest.setAttribute("estimationDefaultThreadCount",
					_rulesService.getProperty("estimation_default_thread_count", "1"));
			// Set random digit label
			String randomDigitLabel = new EstimationControllerHelper().getEstimationRandomDigitLabel(_rulesService, estimate, aServletRequest.getLocale());
			aServletRequest.setAttribute("randomDigitLabel", randomDigitLabel);

		} catch (ServiceException sx) {
			// A service failure while reading report tables is logged, not rethrown. The page
			// still renders with whatever attributes were set before the failure.
			log.error("Error accessing report table for estimate "+estimateId+" results: "+sx.getMessage());
		}

		aServletRequest.setAttribute("estimate", estimate);
		aServletRequest.setAttribute("reportType", "summary");
		// The set is joined back with spaces so links on the page can carry the same block
		// selection to the next request.
		aServletRequest.setAttribute("displayList", StringUtils.join(displayList, " "));
		Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
		aServletRequest.setAttribute("alertTypes", alertTypes);

		// Builds a second view of the alert types keyed by long name. If two types shared a long
		// name, the later one in iteration order would replace the earlier.
		Map<String, AlertType> alertTypeCodes = new HashMap<String, AlertType>();
		for (AlertType aType : alertTypes.values()) {
			alertTypeCodes.put(aType.getLongName(), aType);
		}
		aServletRequest.setAttribute("alertTypeCodes", alertTypeCodes);
        // Both "method" and "displayList" are excluded because they were already handled or
        // reformatted above.
        WebUtil.setParametersAsAttributes(aServletRequest, new String[]{"method","displayList"});
		return anActionMapping.findForward("report");
	}

	public ActionForward viewEstimateReportAsXls(
			ActionMapping anActionMapping,
			ActionForm anActionForm,
			HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateReportAsXls");
        return null;
	}

	/**
	 * Writes a generated spreadsheet straight to the response. Callers return null afterwards so
	 * Struts does not also forward to a page.
	 */
	private void streamXlsFile(HttpServletRequest aServletReq, HttpServletResponse aServletResp, String anXlsFilename) throws ServiceException {
		// Reset discards any buffered output and headers, so only the spreadsheet headers and body
		// below reach the client.
		aServletResp.reset();
		aServletResp.addHeader("cache-control", "must-revalidate");
		aServletResp.setHeader("Content-type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		// The file name produced by createXlsFile is used as the download name without quoting.
		aServletResp.setHeader("Content-disposition", "attachment; filename=" + anXlsFilename);
		try {

			// The service streams the file for the estimateId request parameter through the
			// response writer, not the output stream.
			_rulesService.streamXlsFile(aServletReq.getParameter("estimateId"), anXlsFilename, aServletResp.getWriter());

		} catch (IOException ioe) {
			// I/O failures are wrapped in a ServiceException carrying the file name and the
			// cause's message for a localized text.
			throw new ServiceException(new com.ralnoro.finserv.common.util.ResourceEntry(
					"rules.ruleEstimatesAction.fileAccessError.fmt.txt",
					new String[]{anXlsFilename, ioe.getMessage()}
					), ioe);
		}
	}

	/**
	 * Fills one report block on the request. The Names attribute is always set from
	 * getEstimationMetricNames, even when the rows are skipped, so the page can draw column
	 * headings for an empty block.
	 */
	private void setEstimateResultsInRequest(String aTrxOrKey, String aFireTypeName, HttpServletRequest aServletReq, RuleEstimate anEstimate, String aUserId, Map<String, String> anEstimateOptions, Set<String> aDisplayList) throws ServiceException {
		// The attribute prefix is the data kind followed by the fire type with its first character
		// capitalized and surrounding blanks trimmed. For example, "trx" with "que" gives
		// "trxQue", and its rows go to trxQueRows.
		String attributeName = aTrxOrKey+StringUtils.capitalizeFirstChar(aFireTypeName).trim();
		Collection<Map<String, Object>> resultRows = null;
		// Only render requested blocks onto the page.
		if (aDisplayList != null && !aDisplayList.contains("ALL") && !aDisplayList.contains(attributeName+"Rows")) {
			// A block the user did not ask for gets an empty list instead of a service call, which
			// skips the report query for it.
			resultRows = new ArrayList<Map<String, Object>>();
		}
		else {

			// A null display list means no filtering, so the report is always fetched. The
			// request's locales are passed so the service can localize its rows.
			resultRows =
				_rulesService.getEstimateReport(
						anEstimate,
						aTrxOrKey, // total, trx, key,
						aFireTypeName, // total, rule, ruleset, fraudtype,
						aUserId, aServletReq.getLocales());
		}
		// The size is stored separately so the page can test for an empty block without walking
		// the collection.
		aServletReq.setAttribute(attributeName+"Rows", resultRows);
		aServletReq.setAttribute(attributeName+"Size", resultRows.size());
		// The fire type and data kind are passed in the opposite order to the attribute name, as
		// this service method expects.
		aServletReq.setAttribute(attributeName+"Names",
				_rulesService.getEstimationMetricNames(aFireTypeName, anEstimateOptions, aTrxOrKey));
	}

	public ActionForward viewAlertDetailReport(
			ActionMapping anActionMapping,
			ActionForm anActionForm,
			HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        if (_isDebug) log.info("Entering viewAlertDetailReport: "+StringUtils.toString(aServletRequest.getParameterMap()));
        // Set standard fields as request attributes
        WebUtil.setParametersAsAttributes(aServletRequest, new String[]{"method"});
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewAlertDetailReport");
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		// Obtain estimate and queue id
		String estimateIdStr = aServletRequest.getParameter("estimateId");
		// The queue id can also carry an action code such as E_MATCH when the user arrived by
		// clicking an action row.
		String queueId = aServletRequest.getParameter("queueId"); // queue id or action (e.g. E_MATCH)
		String alertType = aServletRequest.getParameter("alertType"); // alert type long name (PROPOSED)
		String totalRowsStr = aServletRequest.getParameter("totalRows");
		// Any tableType other than exactly "estimationAlerts", including a missing one, is treated
		// as the redistribution view and needs the RDISTALERT privilege.
		boolean isRedist = !"estimationAlerts".equals(aServletRequest.getParameter("tableType"));

		if (_isDebug) log.info("isRedist="+isRedist+" tableType="+aServletRequest.getParameter("tableType"));
		if (isRedist) {
			_rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_redist");
		}

		// The user name comes from the session attribute "username" here, not from the authorized
		// principal used in viewEstimateReport.
		String userName = (String)aServletRequest.getSession().getAttribute("username");

		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		}
		// Parsed with new Integer, so a non-numeric id throws NumberFormatException out of the
		// action.
		Integer estimateId = new Integer(estimateIdStr);

		RuleEstimate estimate = null;
		ActionForward forward = null;

        // Same fetch-or-redirect pattern as the summary report, keyed by the session user name.
        estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String)aServletRequest.getSession().getAttribute("username"), businessUnit); // Get status, if available
        // Bail if the estimate object could not be retrieved
        if (estimate == null) {
        	// Re-list estimates
            ActionRedirect redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
            redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt",
            		new String[]{estimateIdStr}, aServletRequest.getLocale()));
            return redirect;
        }
        aServletRequest.setAttribute("estimate", estimate);

		// Construct WHERE expression based on route from report summary, pin location
		String displayWhereClause;
		String applyWhereClause;
		// Two clauses are kept. The display clause selects rows to show, count and export. The
		// apply clause selects rows that redistribution may act on, and it stays null for the
		// plain alert view, which cannot execute anything.
		if (!isRedist) {
			displayWhereClause = _rulesService.getWhereExpressionForAlertDetails(alertType, queueId);
			applyWhereClause = null;
		}
		else {
			// The service may prefix the clause with "YES" or "NO" to say how the selected actions
			// combine with it. The prefix is stripped before the clause is used.
			displayWhereClause = _rulesService.getWhereExpressionForRedistribution(queueId, aServletRequest.getParameterMap());
			if (_isDebug) log.info("Prelim  where clause: "+displayWhereClause);
			// YES: the display rows are restricted to the chosen actions, and the apply clause
			// further excludes the status actions with R_ or E_ prefixes, which cannot be
			// executed. For example, "YESqueue_id eq 5" becomes "queue_id eq 5 and <actions>".
			if (displayWhereClause.startsWith("YES")) {
				displayWhereClause = displayWhereClause.substring(3) +" and "+
					_rulesService.getWhereExpressionFromActions(aServletRequest.getParameter("actionCommands"));
				applyWhereClause = displayWhereClause +
					" and action not in: ('R_','E_')"; // Exclude status results
			}
			else if (displayWhereClause.startsWith("NO")) {
				// NO: the chosen actions are excluded from the display, and the apply clause is
				// the literal "0" in place of a filter.
				displayWhereClause = displayWhereClause.substring(2) +" and not "+
					_rulesService.getWhereExpressionFromActions(aServletRequest.getParameter("actionCommands"));
				applyWhereClause = "0";
			}
			else {
				// No prefix: the display clause is left unfiltered by action, while the apply
				// clause keeps only the chosen actions without the status results.
				applyWhereClause = displayWhereClause +
					" and "+_rulesService.getWhereExpressionFromActions(aServletRequest.getParameter("actionCommands")) +
					" and action not in: ('R_','E_')"; // Exclude status results
			}
		}

		if (_isDebug) {
			log.info("Display where clause: "+displayWhereClause);
			log.info("Apply   where clause: "+applyWhereClause);
		}

		// Get total number of rows in result set
		int totalRows = 0;
		// Redistribution and plain alert rows live in different result tables. The same choice
		// drives the row count, the export and the debug log.
		String libMem = isRedist ? "RESULTS.DETAIL_REDIST" : "RESULTS.DETAIL_ALERT";
		// A totalRows value passed back from the page saves a count query, but the redistribution
		// view always recounts because executing commands may change the rows.
		if (StringUtil.isEmptyIgnoreSpace(totalRowsStr) || isRedist) {
			totalRows = _rulesService.getTableRowCount(
					libMem,
					"where "+displayWhereClause,
					"estimation",
					estimateId,
					userName);
		}
		else {
			totalRows = Integer.parseInt(totalRowsStr);
		}
		aServletRequest.setAttribute("totalRows", totalRows);
		if (_isDebug) log.info("totalRows="+totalRows+" libmem="+libMem);
		// With xls=true the filtered rows are exported with the requested priority and skipped
		// columns and streamed. Returning null ends the request without a forward.
		if ("true".equals(aServletRequest.getParameter("xls"))) {
			String vipColumns = aServletRequest.getParameter("excelVipColumns");
			String uselessColumns = aServletRequest.getParameter("excelUselessColumns");
			String fileName = _rulesService.createXlsFile(libMem,"where "+displayWhereClause,
					estimateId, userName, vipColumns, uselessColumns);
			streamXlsFile(aServletRequest, aServletResponse, fileName);
			// Nothing after this point runs for an export, including any action execution.
			return null;
		}

		// Check for execution request
		if (!StringUtil.isEmptyIgnoreSpace(aServletRequest.getParameter("executeActionCommands"))) {
			// The user has requested action submission
			_rulesService.checkForPrivilege("RDISTALERT", "RuleEstimatesAction.viewAlertDetailReport_executeActionCommand");
			// Clear contents of action commands
			aServletRequest.setAttribute("actionCommands", "");
			// Executing commands builds a statement script and runs it as this user. The resulting
			// error and warning counts and the log are shown on the page before the rows are
			// reloaded.
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
			SasBuffer sb = new SasBuffer();
			// The debug macro variable is switched on either by this action's debug logging or by
			// an estimate whose name starts with "DEBUG".
			sb.appendSasStmt("%global RUL_DEBUG_FLAG");
			if (_isDebug || (estimate.getName()!=null && estimate.getName().startsWith("DEBUG"))) {
				sb.appendSasStmt("%let RUL_DEBUG_FLAG=1");
				sb.appendSasStmt("options mprint source2");
			}
			sb.appendSasStmt("%global RED_REDIST_WHERE_CLAUSE");
			sb.appendSasStmt("%UTL_Set_Macro_Variable(RED_REDIST_WHERE_CLAUSE)");
            sb.appendSasStmt("CARDS4");
            // The apply clause is embedded as inline data between CARDS4 and the terminating
            // ";;;;" lines. getContinuedString splits it with a width of 71 so that long clauses
            // fit.
            sb.appendLineEnd(StringUtils.getContinuedString("where "+applyWhereClause, 71));
            sb.appendLineEnd(";;;;");
            sb.appendLineEnd(";;;;");
            sb.appendSasStmt("run");
            // The macro call runs in APPLY mode for this estimate and user; its last line is
            // closed by appendSasStmt.
            sb.appendLineEnd("%RED_REDISTRIBUTE_ALERTS(estimate_id="+estimateId);
            sb.appendLineEnd("                        ,mode=APPLY");
            sb.appendSasStmt("                        ,username="+userName+")");
			sasServer.setDebugFlag(_isDebug ? "1" : "0");
            // The runner's own debug flag follows only the action's log level, not the estimate
            // name check above.
            sasServer.runStatements(sb.toString());
            aServletRequest.setAttribute("errorCount", sasServer.getErrorCount());
            aServletRequest.setAttribute("warningCount", sasServer.getWarningCount());
            aServletRequest.setAttribute("redistLog", sasServer.getDecoratedLog());
            if (_isDebug) {
            	log.info("Redistribution log: errorCount="+sasServer.getErrorCount()+" warningCount="+sasServer.getWarningCount());
            }

		}

		// Load the requested page of rows from the table
		_rulesService.loadPageFromTable(aServletRequest, "where "+displayWhereClause, estimateId,
				Integer.toString(totalRows));
		// loadPageFromTable leaves the page of rows in the "rows" attribute. This read assumes
		// that attribute is present.
		List rows = (List)aServletRequest.getAttribute("rows");
		if (_isDebug) log.info("Read "+rows.size()+" rows from "+libMem);

		// Each "filterChoices_<COLUMN>" attribute supplies the dropdown options for the grid
		// column of that name.
		aServletRequest.setAttribute("filterChoices_ACTION", ACTIONS_LABEL_VALUES);
		aServletRequest.setAttribute("filterChoices_EXISTING_ALERT_RESULT_ID", getCallResultLabelValues());
		aServletRequest.setAttribute("filterChoices_EXISTING_ALERT_STATUS", STATUS_LABEL_VALUES);
		aServletRequest.setAttribute("filterChoices_EXISTING_ALERT_QUEUE_STICKY_IND", STICKY_LABEL_VALUES);
		aServletRequest.setAttribute("filterChoices_CHECKED", CHECKED_LABEL_VALUES);
		// The same queue list serves both the existing and the proposed queue filters.
		List<LabelValueBean> queues = getQueueLabelValues(estimateId, userName);
		aServletRequest.setAttribute("filterChoices_EXISTING_ALERT_QUEUE", queues);
		aServletRequest.setAttribute("filterChoices_PROPOSED_ALERT_QUEUE", queues);
		aServletRequest.setAttribute("filterChoices_ALERT_TYPE", getAlertTypeLabelValues());

		_rulesService.getValuesToPreventLandlordEstimation(aServletRequest, businessUnit);

		// The forward name follows the same isRedist decision as the table and the privilege
		// check.
		forward = isRedist ? anActionMapping.findForward("reportAlertRedist") : anActionMapping.findForward("reportAlertDetail");
		return forward;
	}

	/**
	 * @return List of LabelValueBeans for call results used to filter call results
	 * @throws ServiceException
	 */
	private List<LabelValueBean> getCallResultLabelValues() throws ServiceException {
		// Builds call-result filter options. The first entry uses "." as its value for rows with
		// no result set, followed by one "<id> - <name>" entry per call result. A null RESULT_ID
		// in a row would throw on toString.
		List<LabelValueBean> callResults = new ArrayList<LabelValueBean>();
		callResults.add(new LabelValueBean("Blank - No result has been set)", "."));
		for (Map<String, Object> callResult : _rulesService.getCallResults()) {
			callResults.add(new LabelValueBean(callResult.get("RESULT_ID")+" - "+callResult.get("RESULT_NAME"), callResult.get("RESULT_ID").toString()));
		}
		return callResults;
	}

	/**
	 * @return List of LabelValueBeans for alert types used to filter alerts
	 * @throws ServiceException
	 */
	private List<LabelValueBean> getAlertTypeLabelValues() throws ServiceException {
		// One option per alert type, labelled "<code> (<long name>)" with the code as value, in
		// the repository map's order.
		List<LabelValueBean> alertTypes = new ArrayList<LabelValueBean>();
		for (AlertType aType : _ruleReposService.getAllAlertTypeInfo().values()) {
			alertTypes.add(new LabelValueBean(aType.getCode()+" ("+aType.getLongName()+")", aType.getCode()));
		}
		return alertTypes;
	}

	/**
	 * @return List of Label Value Beans for queues used to filter queues in redistribution
	 * @param estimateId
	 * @param userName
	 * @throws ServiceException
	 */
	private List<LabelValueBean> getQueueLabelValues(Integer estimateId, String userName) throws ServiceException {
		// The leading option's value is a single space, which stands for a blank queue in the
		// filter. The remaining entries use the QUEUE_NAME from page 1 of the estimate's
		// detail_queue results as both label and value.
		List<LabelValueBean> queues = new ArrayList<LabelValueBean>();
		queues.add(new LabelValueBean("Blank (none)", " "));
		for (Map<String, Object> queue : _rulesService.getEstimateResults(estimateId, Integer.valueOf(1), null, "detail_queue", userName)) {
			queues.add(new LabelValueBean(queue.get("QUEUE_NAME").toString(), queue.get("QUEUE_NAME").toString()));
		}
		return queues;
	}

	/**
	 * Drill-down from a summary cell to detail rows. The request carries the rule (ruleIdVer) or
	 * alert type, plus fraud type, fire type and column; these become a where clause over
	 * RESULTS.DETAIL or one of the highlight tables.
	 */
	public ActionForward viewEstimateDetailReport(
			ActionMapping anActionMapping,
			ActionForm anActionForm,
			HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        if (_isDebug) log.info("Entering viewEstimateDetailReport: "+StringUtils.toString(aServletRequest.getParameterMap()));
        // Set standard fields as request attributes
        WebUtil.setParametersAsAttributes(aServletRequest, new String[]{"method"});
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewEstimateDetailReport");
		// Obtain estimate and queue id
		String estimateIdStr = aServletRequest.getParameter("estimateId");
		String ruleIdVer = aServletRequest.getParameter("ruleIdVer");
		String fraudTypeCode = aServletRequest.getParameter("fraudTypeCode");
		String fireTypeName = aServletRequest.getParameter("fireTypeName");
		String column = aServletRequest.getParameter("column");
		String totalRowsStr = aServletRequest.getParameter("totalRows");
		String tableType = aServletRequest.getParameter("tableType"); // xx1 tables for highlights, notes and links
		String alertTypeName = aServletRequest.getParameter("alertTypeName");

		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
			throw new ApplicationException("Unexpected exception: Estimate ID is empty");
		}
		// Parsed with new Integer, so a non-numeric id throws NumberFormatException after the
		// blank check above.
		Integer estimateId = new Integer(estimateIdStr);
		RuleEstimate estimate = null;
		ActionForward forward = null;

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        estimate = _rulesService.setEstimateStatusAndFetch(estimateId, (String)aServletRequest.getSession().getAttribute("username"), businessUnit); // Get status, if available
        // Bail if the estimate object could not be retrieved
        if (estimate == null) {
        	// Re-list estimates
            ActionRedirect redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
            redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateWasDeleted.fmt.txt",
            		new String[]{estimateIdStr}, aServletRequest.getLocale()));
            return redirect;
        }
        aServletRequest.setAttribute("estimate", estimate);

        // Set popup title
        AlertType alertTypeInfo = _ruleReposService.getAllAlertTypeInfo().get(_rulesService.getHighlightAlertTypeCode());
		if (alertTypeInfo != null) {
	        String highlightEntityKey = alertTypeInfo.getMessageKey();
			aServletRequest.setAttribute("highlightEntityKey", highlightEntityKey);
		}
		else {
			aServletRequest.setAttribute("highlightEntityKey", "");
		}

		String userName = (String)aServletRequest.getSession().getAttribute("username");
		String rix = "";
		String alertTypeCode = "";
        String[] parts = null;

		// Resolve alert type code of rule or alert type being reviewed
		if (StringUtil.isEmptyIgnoreSpace(ruleIdVer)) {
			// Report IX on an alert type
			Map<String, AlertType> alertTypes = _ruleReposService.getAllAlertTypeInfo();
			// With no rule, the alert type is matched by long name. If nothing matches,
			// alertTypeCode stays "".
			for (AlertType candidate : alertTypes.values()) {
				if (candidate.getLongName().equals(alertTypeName)) {
					alertTypeCode = candidate.getCode();
					break;
				}
			}
		}
		else {
			// Report IX on a rule, extract alert type code
	        parts = StringUtil.split(ruleIdVer, ".");
	        // ruleIdVer is "<base rule id>.<version>". For example, "1203.4" matches the selected
	        // rule with base id 1203 and version 4. Any other number of parts leaves alertTypeCode
	        // as "", and a non-numeric part throws NumberFormatException.
	        if (parts.length == 2) {
				Integer baseRuleId = Integer.parseInt(parts[0]);
				Integer ruleVersion = Integer.parseInt(parts[1]);
				// Find the selected rule
				List<com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem> selectedRules =
					_rulesService.getEstimateRules(estimateId);
				for (com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem rule : selectedRules) {
					// Compared as int values so that distinct Integer objects with equal values
					// still match. The first match supplies the rule name and alert type, and the
					// search stops.
					if (
							baseRuleId.intValue() == rule.getBaseRuleId().intValue() &&
							ruleVersion.intValue() == rule.getVersion().intValue())
								{
						// Get name as a convenience to show the user some info
						aServletRequest.setAttribute("ruleName", rule.getName());
						alertTypeCode = rule.getAlertTypeCode();
						break;
					}
				}
	        }

		}
		_rulesService.getValuesToPreventLandlordEstimation(aServletRequest, businessUnit);


		String whereClause = null;
		if (StringUtil.isEmptyIgnoreSpace(whereClause)) {
			if (_isDebug) {
				log.info("Get where clause: rix="+rix+
						" fraudTypeCode="+fraudTypeCode+" fireTypeName="+fireTypeName+
						" alertType="+alertTypeCode+" column="+column+" estimateId="+estimateId);
			}
			// Where clause is part of the request if the user has modified it
			whereClause = _rulesService.getWhereExpressionForEstimationDrillToDetail(
					rix, fraudTypeCode, fireTypeName, column, estimateId, userName, tableType, alertTypeCode);
			// An empty parenthesised expression from the service means no criteria, so no where
			// prefix is added and every detail row qualifies.
			if (whereClause.equals("()")) {
				whereClause = "";
			}
			else {
				whereClause = "where "+whereClause;
			}
		}

		if (_isDebug) {
			log.info("Got where clause: "+whereClause);
		}

		// Get total number of rows in result set
		int totalRows = 0;
		// A count from the page avoids recounting RESULTS.DETAIL. It is used as given, and a
		// non-numeric value throws NumberFormatException.
		if (StringUtil.isEmptyIgnoreSpace(totalRowsStr)) {
			totalRows = _rulesService.getTableRowCount(
					"RESULTS.DETAIL",
					whereClause,
					"estimation",
					estimateId,
					userName);
		}
		else {
			totalRows = Integer.parseInt(totalRowsStr);
		}
		aServletRequest.setAttribute("totalRows", totalRows);
		if (_isDebug) log.info("totalRows="+totalRows+" RESULTS.DETAIL");
		if ("true".equals(aServletRequest.getParameter("xls"))) {
			String vipColumns = aServletRequest.getParameter("excelVipColumns");
			String uselessColumns = aServletRequest.getParameter("excelUselessColumns");
			String fileName;
			// Only a known highlight, note or link table type changes the export source. The same
			// where clause is applied to that table.
			if (HIGHLIGHT_TABLE_LABELS.containsKey(tableType)) {
				fileName = _rulesService.createXlsFile("RESULTS."+tableType, whereClause,
					estimateId, userName, vipColumns, uselessColumns);
			}
			else {
				fileName = _rulesService.createXlsFile("RESULTS.DETAIL", whereClause,
					estimateId, userName, vipColumns, uselessColumns);
			}
			streamXlsFile(aServletRequest, aServletResponse, fileName);
			return null;
		}

		// Load the requested page of rows from the table
		_rulesService.loadPageFromTable(aServletRequest, whereClause, estimateId, Integer.toString(totalRows));

		// Map rix, column to field names
		_rulesService.loadColumnNamesForDetailRows(aServletRequest, null, fireTypeName, alertTypeCode, new HashSet<String>(), tableType);
		// Add title for datagrid if printing highlights
		String tableLabel = null;
		// The label and type are set only for the highlight table types, so the page shows a grid
		// title just for those.
		if ((tableLabel = HIGHLIGHT_TABLE_LABELS.get(tableType)) != null) {
			aServletRequest.setAttribute("tableLabel", tableLabel);
			aServletRequest.setAttribute("tableType", tableType);
		}
		// Respond as a popup vs. inline within tabbed view
		if ("true".equals(aServletRequest.getParameter("popup"))) {
			// popup=true selects the popup layout, and any other value renders inside the tabbed
			// report view.
			forward = anActionMapping.findForward("reportDetailPopup");
		}
		else {
			forward = anActionMapping.findForward("reportDetail");
		}
		if (_isDebug) log.info("tableType="+aServletRequest.getAttribute("tableType")+" tableLabel="+aServletRequest.getAttribute("tableLabel"));

		return forward;
	}

	/**
	 * Fetch the SAS System Log for the selected estimation job
	 * 
	 * @param anActionMapping
	 * @param anActionForm
	 * @param aServletRequest
	 * @param aServletResponse
	 * @return The SAS System log
	 * @throws ApplicationException
	 */
	public ActionForward viewLog(ActionMapping anActionMapping,
			ActionForm anActionForm, HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        // Shows one of the job's logs. The attribute logCount is the estimate's thread count, and
        // logNum selects which log, starting at 1 by default.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewLog");
		String estimateIdStr = aServletRequest.getParameter("estimateId");
		String logNum = aServletRequest.getParameter("logNum");
		if (StringUtil.isEmptyIgnoreSpace(logNum)) logNum = "1";
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // A null user name is passed here, and new Integer throws NumberFormatException on a
        // missing or non-numeric id.
        RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), null, businessUnit);
        if (estimate == null)
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateWasDeleted.txt"));
        Integer threadCount = estimate.getThreadCount();
        aServletRequest.setAttribute("logCount", threadCount);
		// The log is read through both result directory settings, the one named for the web
		// application and the one named for the SAS IOM side, together with the selected log
		// number.
		aServletRequest.setAttribute("sasLog", new Estimator().getSasLog(new Integer(estimateIdStr), _rulesService.getResultDirectory("estimate_results_dir_webapp"), _rulesService.getResultDirectory("estimate_results_dir_sasiom"), _rulesService, logNum));
		aServletRequest.setAttribute("reportType", "sasLog");
		aServletRequest.setAttribute("estimateId", estimateIdStr);
        WebUtil.setParametersAsAttributes(aServletRequest, new String[]{"method"});
		return anActionMapping.findForward("reportLog");
	}

	/**
	 * Retrieve SAS code used to defining the estimate
	 * 
	 * @param anActionMapping
	 * @param anActionForm
	 * @param aServletRequest
	 * @param aServletResponse
	 * @return
	 * @throws ApplicationException
	 */
	public ActionForward viewCode(ActionMapping anActionMapping,
			ActionForm anActionForm, HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        // Same lookup and deleted-estimate check as viewLog, but it loads the generated code
        // without a log number.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.viewCode");
		String estimateIdStr = aServletRequest.getParameter("estimateId");
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        RuleEstimate estimate = _rulesService.setEstimateStatusAndFetch(new Integer(estimateIdStr), null, businessUnit);
        if (estimate == null)
            throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateWasDeleted.txt"));
		aServletRequest.setAttribute("sasCode", new Estimator().getSasCode(new Integer(estimateIdStr), _rulesService.getResultDirectory("estimate_results_dir_webapp"), _rulesService.getResultDirectory("estimate_results_dir_sasiom"), _rulesService));
		aServletRequest.setAttribute("reportType", "sasCode");
		aServletRequest.setAttribute("estimateId", estimateIdStr);
        WebUtil.setParametersAsAttributes(aServletRequest, new String[]{"method"});
		return anActionMapping.findForward("reportCode");
	}

	/**
	 * Kick off estimation job in a separate thread
	 * 
	 * Request parameters:
	 * idList - list of rule IDs (which are actually base rule IDs) separated by commas
	 * lockVersionList - corresponding lock versions of rules, separated by commas
	 * 
	 * @param anActionMapping
	 * @param anActionForm
	 * @param aServletRequest
	 * @param aServletResponse
	 * @return
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward createEstimate(ActionMapping anActionMapping,
			ActionForm anActionForm, HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        // Creates an estimation job. The normal pass validates the form, builds the estimation and
        // either submits it or stops with a slow-path prompt. A request carrying confirmedSlowPath
        // skips validation and submits the inputs saved by that prompt.
        if (_isDebug) log.info("Entering createEstimate: "+StringUtils.toString(aServletRequest.getParameterMap()));
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.createEstimate");
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        // The default redirect returns to the rule list in the Estimations workflow. It is
        // replaced by the estimate list only after a successful submission.
        ActionRedirect redirect = new ActionRedirect(anActionMapping.findForward("listRules"));
        redirect.addParameter("workflow", "Estimations");
        Boolean showAll = Boolean.valueOf(aServletRequest.getParameter("showAll"));
        redirect.addParameter("showAll", showAll);
        Locale locale = aServletRequest.getLocale();
        String noRecontactStr = "";
		try {
            HttpSession session = aServletRequest.getSession();
            // Only the presence of the parameter matters, not its value.
            Boolean confirmedSlowPath = (aServletRequest.getParameter("confirmedSlowPath") != null);
            if (confirmedSlowPath) {
                if (confirmedSlowPath) {
                    // These parameters must have been stored in the session by an earlier
                    // slow-path prompt in the same session; they are read back field by field.
                    EstimationControllerHelper.EstimationParameters estimationParameters = (EstimationControllerHelper.EstimationParameters) session.getAttribute("estimationParameters");
                    String estimateName = estimationParameters.getEstimationName();
                    int noRecontactDays = estimationParameters.getNoRecontactDays();
                    boolean dampenFirings = estimationParameters.isToDampenFirings();
                    boolean reportPerRule = estimationParameters.isToReportPerRule();
                    boolean reportPerFraudType = estimationParameters.isToReportPerFraudType();
                    boolean reportTotalCounts = estimationParameters.isToReportTotalCounts();
                    boolean pipeResultsToSummary = estimationParameters.isToPipeResultsToSummary();
                    String sample = estimationParameters.getSample();
                    boolean cacheUserVars = estimationParameters.isToCacheUserVars();
                    boolean sortInSas = estimationParameters.isToSortInSas();
                    boolean reportRedistributableAlerts = estimationParameters.isToReportRedistributableAlerts();
                    String requestedKeyTypes = estimationParameters.getRequestedKeyTypes();
                    List ruleItems = estimationParameters.getRuleItems();
                    Date startGMTDate = estimationParameters.getStartGMTDate();
                    Date endGMTDate = estimationParameters.getEndGMTDate();
                    boolean excludeTestingRules = estimationParameters.isToExcludeTestingRules();
                    String filterAccount = estimationParameters.getFilterAccount();
                    long businessUnitId = estimationParameters.getBusinessUnitId();
                    noRecontactStr = estimationParameters.getNoRecontactStr();
                    boolean isDebug = estimationParameters.isDebug();

				    // The estimation is rebuilt from the saved inputs and submitted without
				    // checking the execution plan again, because the user has already accepted the
				    // slow path.
				    Estimator estimate = _rulesService.createEstimation(
                        estimateName,
                        noRecontactDays,
                        dampenFirings,
                        reportPerRule,
                        reportPerFraudType,
                        reportTotalCounts,
                        pipeResultsToSummary,
                        sample,
                        cacheUserVars,
                        sortInSas,
                        reportRedistributableAlerts,
                        requestedKeyTypes,
                        ruleItems,
                        startGMTDate,
                        endGMTDate,
                        excludeTestingRules,
                        filterAccount,
                        businessUnitId,
                        isDebug,
                        locale);

                    // Submit to another thread for execution
                    _rulesService.submitEstimationInBackground(estimate);
                    // Re-list estimates
                    redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
                    // On success the user lands on the estimate list, with the confirmation
                    // parameters "<name>|<rule count>".
                    redirect.addParameter("showAll", showAll);
                    redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.estimateCreated.fmt.txt");
                    redirect.addParameter("confirmationMsgParams", estimate.getName()+"|"+ruleItems.size());
                }
                return redirect;
            }
			// idList and lockVersionList are parallel comma lists, and the nth lock version
			// belongs to the nth rule id.
			String ruleIdStr = aServletRequest.getParameter("idList");
			String lockVersionStr = aServletRequest.getParameter("lockVersionList");
			String estimationStartDateStr = aServletRequest.getParameter("estimationStartDate");
			String estimationEndDateStr = aServletRequest.getParameter("estimationEndDate");
			boolean excludeTestingRules = "true".equals(aServletRequest.getParameter("excludeTestingRules"));
			String estimateName = aServletRequest.getParameter("estimateName");
			try {
				// The estimate name arrives URL-encoded and is decoded as UTF-8. A missing name
				// becomes "".
				estimateName = (estimateName != null) ? URLDecoder.decode(estimateName, StandardCharsets.UTF_8.name()) : "";
			} catch (UnsupportedEncodingException ex) {
			    String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
	            log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
	            throw new ApplicationException(msg, ex);
			}
			boolean reportRedistributableAlerts = "true".equals(aServletRequest.getParameter("reportRedistributableAlerts"));
			boolean dampenFirings = "true".equals(aServletRequest.getParameter("dampenFirings"));
			boolean reportTotalCounts = "true".equals(aServletRequest.getParameter("reportTotalCounts"));
			boolean pipeResultsToSummary = "true".equals(aServletRequest.getParameter("pipeResultsToSummary"));
			boolean cacheUserVars = "true".equals(aServletRequest.getParameter("cacheUserVars"));
			boolean sortInSas = "true".equals(aServletRequest.getParameter("sortInSas"));
			String sample = "";
			if ("true".equals(aServletRequest.getParameter("splitTransactions"))) {
				// The sample spec joins four parameters with fixed separators. For example,
				// percent 10, key ACCT, bucket 3 and threads 4 give "10%ACCT#3/4". Without
				// splitTransactions the sample is "".
				sample = aServletRequest.getParameter("samplePercent")+"%"+aServletRequest.getParameter("sampleKey")+"#"+aServletRequest.getParameter("sampleBucket")+"/"+aServletRequest.getParameter("sampleThreads");
			}
			String filterAccount = aServletRequest.getParameter("filterAccount");
			noRecontactStr = aServletRequest.getParameter("noRecontactDays");
			// A blank value defaults to 0 days. A non-numeric or negative value is turned into the
			// no-recontact error by the NumberFormatException handler below.
			if (StringUtil.isEmptyIgnoreSpace(noRecontactStr)) noRecontactStr = "0"; // Default to zero
			boolean reportPerRule = "true".equals(aServletRequest.getParameter("reportPerRule"));
			boolean reportPerFraudType = "true".equals(aServletRequest.getParameter("reportPerFraudType"));
			// The helper reads the selected key types from the request using the repository
			// service; the result is passed on as one string.
			String requestedKeyTypes = (new EstimationControllerHelper()).getRequestedKeyTypes(aServletRequest,_ruleReposService);
			if (_isDebug) log.info("requestedKeyTypes="+requestedKeyTypes);
			List ruleItems = new ArrayList();
			if (!StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
                // The map is keyed by rule id, so a repeated id keeps only its last lock version.
                // Only the ids reach the repository lookup.
                Map ruleMap = tokenize(ruleIdStr, lockVersionStr);
                if (_isDebug) log.info("ruleMap size "+ruleMap.size());
                List ruleIds = new ArrayList(ruleMap.keySet());

                ruleItems = _ruleReposService.getRuleItems(ruleIds);
                for (Iterator it = ruleItems.iterator(); it.hasNext();) {
                    RuleItem ruleItem = (RuleItem) it.next();
                    RuleItemListEntry ruleItemFromForm = (RuleItemListEntry) ruleMap.get(ruleItem.getId());
                    if (_isDebug) log.info("Rule item from form: "+ruleItemFromForm.getId());

                    // Optimistic lock check: a rule whose stored lock version differs from the one
                    // the form was built with aborts creation with an error redirect. The
                    // comparison uses short values, matching how the form's versions are parsed.
                    if (ruleItem == null || ruleItem.getLockVersion().shortValue() != ruleItemFromForm.getLockVersion().shortValue()) {
                        redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.objectDeletedOrModied.txt",locale));
                        return redirect;
                    }
                }
            }

			Date startGMTDate = null;
			Date endGMTDate = null;
			if (!StringUtil.isEmpty(estimationStartDateStr)) {
				// Dates must match "MM/dd/yyyy HH:mm:ss z". The zone in the text sets the instant,
				// and a parse failure returns to the rule list with a localized error.
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				try {
					startGMTDate = df.parse(estimationStartDateStr);
				} catch (ParseException e) {
					redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateStartDateParsingError.txt",locale));
					return redirect;
				}

			}

			if (!StringUtil.isEmpty(estimationEndDateStr)) {
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				try {
					endGMTDate = df.parse(estimationEndDateStr);
				} catch (ParseException e) {
					redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.estimateEndDateParsingError.txt",locale));
					return redirect;
				}

			}

            // The job is tied to the working business unit's id; the wildcard id is not treated
            // specially here.
            Long businessUnitId = _authManager.getWorkingBusinessUnitItem().getBuId();

            int noRecontactDays = Integer.parseInt(noRecontactStr);
			// A negative day count is turned into a NumberFormatException on purpose, so it shares
			// the invalid no-recontact message.
			if (noRecontactDays<0) throw new NumberFormatException();
			// Checked after the lock and date checks, so a request with no rules still reports bad
			// dates first.
			if (ruleItems.size() == 0) {
		        // Re-list estimates
		        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.noRulesSelected.txt");
		        redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.selectRules.txt",locale));
		        return redirect;
			}

			if (_isDebug) log.info(
					"Rule item: "+ruleItems.size()+
					" Estimation: name="+estimateName+
					" noRecontactDays="+noRecontactDays+
					" dampenFirings="+dampenFirings+
					" reportPerRule="+reportPerRule+" "+
					" reportPerFraudTyep="+reportPerFraudType+
					" reportTotalCounts="+reportTotalCounts+
					" pipeResultsToSummary="+pipeResultsToSummary+
					" excludeTestingRules="+excludeTestingRules+
					" sample="+sample+
					" cacheUserVars="+cacheUserVars+
					" sortInSas="+sortInSas+
					" reportRedistributableAlerts="+reportRedistributableAlerts+
					" requestedKeyTypes="+requestedKeyTypes
			);
			// Boolean.valueOf yields false unless the debug parameter is "true", ignoring case.
			Boolean isDebug = Boolean.valueOf(aServletRequest.getParameter("debug"));

			// createEstimation may throw the dependency exceptions handled below. It returns an
			// Estimator whose execution plan is inspected before anything is submitted.
			Estimator estimate = _rulesService.createEstimation(
					estimateName,
					noRecontactDays,
					dampenFirings,
					reportPerRule,
					reportPerFraudType,
					reportTotalCounts,
					pipeResultsToSummary,
					sample,
					cacheUserVars,
					sortInSas,
					reportRedistributableAlerts,
					requestedKeyTypes,
					ruleItems,
					startGMTDate,
					endGMTDate,
					excludeTestingRules,
					filterAccount,
					businessUnitId,
					isDebug,
					locale);

			// Bail if suggesting slow path
			Estimator.EstimationExecutionPlan executionPlan = estimate.executionPlan;
			// The slow path is taken when historical transactions cannot be used and there are no
			// unsatisfied dependencies. If either condition fails, the job is submitted directly.
			if (!(executionPlan.canUseHistoricalTransactions ||
					!executionPlan.unsatisfiedDependenciesBaseRuleIds.isEmpty())) {
				// The first matching reason wins, in this order: no transactions, a name
				// containing NO_UV_OPT in any case, variables set by auth rules, variables missing
				// from the sample, variables set by testing rules, rules depending on rules in
				// testing. With none of these the cause stays "unknown".
				String cause = "unknown";
				if (executionPlan.transactionCount.intValue() == 0) {
					cause = ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPath.transactionsNotFound.txt",locale);
				}
				else if (estimateName.toUpperCase().contains("NO_UV_OPT")) {
					cause = ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPath.nameContainsNOUVOPT.txt",locale);
				}
				else if (!executionPlan.variablesSetbyAuthRules.isEmpty()) {
					cause = ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase1.variablesSetByAuthRule.fmt.txt",
							new String[]{executionPlan.getVariableString(executionPlan.variablesSetbyAuthRules)},locale);
				}
				else if (!executionPlan.variablesNotAvailableInSample.isEmpty()) {
					cause = ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase2.variablesNotAvailableInSample.fmt.txt",
							new String[]{executionPlan.getVariableString(executionPlan.variablesNotAvailableInSample)},locale);
				}
				else if (!executionPlan.variablesSetbyTestingRules.isEmpty()) {
					cause = ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase4.variablesSetByTestingRule.fmt.txt",
							new String[]{executionPlan.getVariableString(executionPlan.variablesSetbyTestingRules)},locale);
				}
				else if (!executionPlan.satisfiedByRuleInTesting.isEmpty()) {
					cause = ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPathCase5.hasRuleFiredCalledToTestRules.fmt.txt",
							new String[]{executionPlan.getRuleIdString(executionPlan.satisfiedByRuleInTesting)},locale);
				}
				// When the plan suggests a start date, it is formatted in long style in GMT and
				// appended to the cause as a suggestion.
				if (executionPlan.startDate != null) {
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					cause += ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.estimateSlowPath.dateSuggestion.fmt.txt",
							new String[]{df.format(executionPlan.startDate)},locale);
				}
				// With zero transactions the job cannot run, so the cause is shown as an error.
				// Otherwise it is sent as a prompt that lets the user confirm the slow path.
				if (executionPlan.transactionCount.intValue() == 0) {
					redirect.addParameter("errorMessage", cause);
				}
				else {
					redirect.addParameter("promptForPath", cause);
				}

				// Every validated input is captured so the confirmedSlowPath branch can recreate
				// the same estimation without resubmitting the form.
				EstimationControllerHelper.EstimationParameters estimationParameters = new EstimationControllerHelper.EstimationParameters()
						.setBusinessUnitId(businessUnitId)
						.setEndGMTDate(endGMTDate)
						.setEstimationName(estimateName)
						.setFilterAccount(filterAccount)
						.setDebug(isDebug)
						.setNoRecontactDays(noRecontactDays)
						.setNoRecontactStr(noRecontactStr)
						.setRequestedKeyTypes(requestedKeyTypes)
						.setRuleItems(ruleItems)
						.setSample(sample)
						.setStartGMTDate(startGMTDate)
						.setToCacheUserVars(cacheUserVars)
						.setToDampenFirings(dampenFirings)
						.setToExcludeTestingRules(excludeTestingRules)
						.setToPipeResultsToSummary(pipeResultsToSummary)
						.setToReportPerFraudType(reportPerFraudType)
						.setToReportPerRule(reportPerRule)
						.setToReportRedistributableAlerts(reportRedistributableAlerts)
						.setToReportTotalCounts(reportTotalCounts)
						.setToSortInSas(sortInSas);
				// Stored under the session key the confirming request reads. A later prompt in the
				// same session replaces it.
				session.setAttribute("estimationParameters", estimationParameters);
				return redirect;
			}

			// Submit to another thread for execution
			_rulesService.submitEstimationInBackground(estimate);
			// Re-list estimates
	        redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
	        // Reached only when the plan allows the fast path. The redirect replaces the rule-list
	        // redirect built at the start.
	        redirect.addParameter("showAll", showAll);
	        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.estimateCreated.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", estimate.getName()+"|"+ruleItems.size());

		} catch (UnsatisfiedDependencyException ude) {
			// Builds one localized sentence per rule with unmet prerequisites, naming its base
			// rule id and missing prior rules. The text is escaped for JavaScript before it goes
			// into the redirect.
			StringBuffer message = new StringBuffer();
			List disatisfiedRules = ude.getRules();
			for (Iterator it = disatisfiedRules.iterator(); it.hasNext(); ) {
				RuleItem rule = (RuleItem) it.next();
				List missingPriors = ude.getMissingPriors(rule);
				message.append(ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.rulePrerequiste.fmt.txt",
						new String[]{rule.getBaseRuleId().toString(),
							missingPriors.toString()},locale));
				message.append(" ");
			}
	        // The confirmation key and the detailed error message are sent together, so the list
	        // page can show both.
	        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.rulesPrerequitesNotAvailable.txt");
	        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message.toString()));

		} catch (NumberFormatException nfx) {
	        // Reached for a bad or negative no-recontact value. The rejected text is echoed back
	        // as the message parameter.
	        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.invalidNorecontactDays.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", noRecontactStr);
	        redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.setNorecontactDays.txt",locale));

		} catch (CircularDependencyException cde) {
			// Same message layout as the unsatisfied case, but a rule without recorded circular
			// dependencies contributes an empty list instead of throwing.
			StringBuffer message = new StringBuffer();
			List disatisfiedRules = cde.getRules();
			for (Iterator it = disatisfiedRules.iterator(); it.hasNext(); ) {
				RuleItem rule = (RuleItem) it.next();
				List missingPriors = cde.getCircularDependencies(rule);
				message.append(ResourceBundleUtil.getString("rules.ruleEstimatesAction.runEstimate.rulePrerequiste.fmt.txt",
						new String[]{rule.getBaseRuleId().toString(),
							missingPriors == null ? "" : missingPriors.toString()},locale));
				message.append(" ");
			}
	        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.runEstimate.circularDependency.txt");
	        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message.toString()));

		} catch (Exception e) {
	        // Any other failure during creation goes back to the rule list with the exception's
	        // message as the error text.
	        redirect.addParameter("errorMessage", e.getMessage());

		}
        return redirect;
	}

	/**
	 * Delete estimate jobs
	 * @param anActionMapping
	 * @param anActionForm
	 * @param aServletRequest
	 * @param aServletResponse
	 * @return
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward deleteEstimates(ActionMapping anActionMapping,
			ActionForm anActionForm, HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        // Deletes all listed estimates or none. The count check below stops the request before any
        // estimate is cancelled or deleted when the service returns a different number of
        // estimates than ids were given.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.deleteEstimates");
		String estimateIdStr = aServletRequest.getParameter("idList");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		}
		// A non-numeric id throws NumberFormatException from tokenize before any lookup.
		List estimateIds = tokenize(estimateIdStr);
		List estimates = null;
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		// Estimates are looked up within the working business unit only.
		estimates = _rulesService.getEstimates(estimateIds, businessUnit);
		if (estimates.size() != estimateIds.size())
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimatesWereDeleted.txt"));

		String sep = "";
		StringBuilder sb = new StringBuilder();
		for (Iterator it = estimates.iterator(); it.hasNext(); ) {
			RuleEstimate estimate = (RuleEstimate) it.next();

			// Cancel estimate regardless of status
			try {
				// Cancellation is attempted for every estimate whatever its state. A failure is
				// only logged, so the deletion still goes ahead.
				_rulesService.cancelEstimate(estimate);
			} catch (Exception e) {
				log.warn("Unable to cancel estimate "+estimate.getId()+" prior to deleting it. "+e.getMessage());
			}

			// The false flag is passed through to the service unchanged.
			_rulesService.deleteEstimate(estimate, false);
			// Builds the confirmation text. For example, estimates 5 and 6, where only 5 has a job
			// id J, give "#5 (J), #6".
			sb.append(sep).append("#").append(estimate.getId());
			if (estimate.getJobId() != null) sb.append(" (").append(estimate.getJobId()).append(")");
			sep = ", ";
		}

		ActionRedirect redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
        redirect.addParameter("showAll", aServletRequest.getParameter("showAll"));
        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.deleteEstimates.fmt.txt");
        redirect.addParameter("confirmationMsgParams", sb.toString());
		return redirect;
	}

	/**
	 * Cancel estimates
	 * 
	 * @param anActionMapping
	 * @param anActionForm
	 * @param aServletRequest
	 * @param aServletResponse
	 * @return Redirect to the estimate list
	 * @throws ApplicationException
	 */
	@CSRFProtect
	public ActionForward cancelEstimates(ActionMapping anActionMapping,
			ActionForm anActionForm, HttpServletRequest aServletRequest,
			HttpServletResponse aServletResponse) throws ApplicationException {
        // Cancels each listed estimate and reports which were cancelled and which were not. Unlike
        // deleteEstimates, ids missing from the lookup are silently ignored.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleEstimatesAction.cancelEstimates");
		String estimateIdStr = aServletRequest.getParameter("idList");
		if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
			throw new ApplicationException(new ResourceEntry("rules.ruleEstimatesAction.estimateIDMissing.txt"));
		}
		List estimateIds = tokenize(estimateIdStr);
		List estimates = null;
		StringBuilder wereRunning = new StringBuilder();
		StringBuilder notRunning = new StringBuilder();

		String runSep = "";
		String notSep = "";
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		estimates = _rulesService.getEstimates(estimateIds, businessUnit);
		for (Iterator it = estimates.iterator(); it.hasNext(); ) {
			RuleEstimate estimate = (RuleEstimate) it.next();
			// A true result from cancelEstimate puts the estimate, with its job id when present,
			// in the cancelled list. Any other estimate is reported as not running, without a job
			// id.
			if (_rulesService.cancelEstimate(estimate)) {
				wereRunning.append(runSep).append("#").append(estimate.getId());
				if (estimate.getJobId() != null) wereRunning.append(" (").append(estimate.getJobId()).append(")");
				runSep = ", ";
			}
			else {
				notRunning.append(notSep).append("#").append(estimate.getId());
				notSep = ", ";
			}
		}
		ActionRedirect redirect = new ActionRedirect(anActionMapping.findForward("listEstimates"));
        redirect.addParameter("showAll", aServletRequest.getParameter("showAll"));
		// When nothing was cancelled, a fixed message replaces the parameterised one.
		if (wereRunning.length() >0) {
	        redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.cancelEstimates.fmt.txt");
	        redirect.addParameter("confirmationMsgParams", wereRunning);
		}
		else {
			redirect.addParameter("confirmationMessage", "rules.ruleEstimatesAction.noCanceledEstimates.txt");
		}
		// The not-running list is added as a separate localized error, so one redirect can carry
		// both a success and an error message.
		if (notRunning.length()>0) {
			redirect.addParameter("errorMessage",
				ResourceBundleUtil.getString("rules.ruleEstimatesAction.notRunningEstimates.fmt.txt",
					new String[]{notRunning.toString()},aServletRequest.getLocale()));
		}
		return redirect;
	}

	/**
	 * Takes estimate ID's as a string (comma separated) and return list of integers
	 */
	private List<Integer> tokenize(String estimateIdStr) {
		// For example, "12,15" becomes [12, 15]. Empty tokens from ",," are skipped by
		// StringTokenizer, but a token with spaces such as " 15" makes Integer.valueOf throw
		// NumberFormatException.
		List<Integer> estimateIds = new ArrayList<Integer>();
		StringTokenizer idTok = new StringTokenizer(estimateIdStr, ",");
		while (idTok.hasMoreTokens()) {
			estimateIds.add(Integer.valueOf(idTok.nextToken()));
		}
		return estimateIds;
	}
	
	/* Turns lists of rule id's and associated lock version into a hashmap
	 * keyed by rule id value
	 */
	private Map<Integer, RuleItemListEntry> tokenize(String ruleIdStr, String lockVersionStr) {
		// A null lock version string would make the StringTokenizer constructor throw, so callers
		// pass both lists together.
		Map<Integer, RuleItemListEntry> ruleMap = new HashMap<Integer, RuleItemListEntry>();
		StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
		StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
		// Pairing stops at the shorter list. Ids "4,7,9" with versions "1,2" give entries for 4
		// and 7 only, and rule 9 is dropped.
		while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
			Integer ruleId = Integer.valueOf(ruleIdtok.nextToken());
			Short lockVersion = Short.valueOf(lockVersiontok.nextToken());
			RuleItemListEntry ruleEntry = new RuleItemListEntryImpl();
			ruleEntry.setId(ruleId);
			ruleEntry.setLockVersion(lockVersion);
			// A repeated rule id overwrites its earlier entry, so the last lock version given for
			// it is kept.
			ruleMap.put(ruleId, ruleEntry);
		}
		return ruleMap;
	}

}
