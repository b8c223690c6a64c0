package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntitySearchService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutManager;
import com.ralnoro.finserv.creditfraud.fcm.web.AlertSessionActivationListener;
import com.ralnoro.finserv.creditfraud.fcm.web.AnalystSession;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.WorkListItem;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.Tab;
import com.ralnoro.finserv.creditfraud.webapp.web.TabList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Action implementation providing business logic to the Main Action of the
 * Analyst Workstation.
 */
@Controller
public class MainAction {
    /** Audit logger for the class. */
    private static final Logger audit = LogManager.getLogger("Audit.Analyst.MainActions");

    private static final Logger log = LogManager.getLogger(MainAction.class);

    private static final boolean DEBUG = log.isDebugEnabled();

    private static final boolean ERROR = log.isErrorEnabled();

    private AppRegistry _appRegistry;

    private StrategyService _strategyService;

    private AlertService _alertService;

    private EntitySearchService _entitySearchService;

    private GroupService _groupService;

    private AuthorizationManager _authorizationManager;

    private ConfigurationService _configService;

    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Constructor for this action class.
     */
    public MainAction() {

        _appRegistry = AppRegistryFactory.getAppRegistry();
        _strategyService = (StrategyService) _appRegistry.getBean("strategyService");
        _groupService = (GroupService) _appRegistry.getBean("groupService");
        _alertService = (AlertService) _appRegistry.getBean("alertService");
        _entitySearchService = (EntitySearchService) _appRegistry.getBean("entitySearchService");
        _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
        _configService = (ConfigurationService) _appRegistry.getBean("configurationService");
    }

    /**
     * This method sets up the model information for the Analyst Main view. The
     * entry point for navigation into the AnalystWorkstation is this action
     * implementation. On success the view named "fcmAnalystMain" is returned.
     * <p/>
     * This implementation provides model related information required by the
     * view including:
     * <ul>
     * <li>A list of shared open alerts which the user has already checked out.
     * <li>The listing of strategies which service alerts for which the user has
     * privileges.
     * <li>A list of entities for which the user has alert reviews.
     * <li>List of the notifications from other users or supervisors
     * </ul>
     * <p/>
     * Note - if the analyst has no group assignment, a confirmation and an error
     * message are set and the exception view is returned. Then, no strategy,
     * alert or notification data are processed in the Analyst Summary.
     *
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return redirect page identifier to go to
     * @throws ApplicationException
     *           ...
     */
    @Audit(action = "VIEW")
    @RequestMapping("/viewAnalystMain.action")
    public String viewAnalystMain(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
	// Requires VIEWACCT; without it a NavigationException is thrown and nothing is read or
	// written. The system properties are read before the group check even though only the success
	// path uses them.
	String jspReturn;

	audit.debug("Opening sumamry ...");

	if (_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")) {
	    DataTransferMap config = _configService.getSystemPropertyValuesByType("AnalystWorkstation");
	    String currentUsersGroupCode = _groupService.getUserGroupCode();
	    if (StringUtil.isEmpty(currentUsersGroupCode)) {
		// no group assigned
		audit.error("Open analyst workstation failed, no group assigned.");
		// confirmationMessage carries a bundle key for the view to resolve, while errorMessage is
		// resolved here against the request's preferred locales.
		req.setAttribute("confirmationMessage", "fcm.mainAction.viewAnalystMain.msg1.txt");
		req.setAttribute("errorMessage", resourceBundleUtil.getString(
			"fcm.mainAction.viewAnalystMain.msg2.txt", Collections.list(req.getLocales())));
		jspReturn = "fcmAnalystMainException";
	    } else {
		// Lets the browser reuse this page for at most 2 seconds before it must revalidate.
		res.addHeader("Cache-Control", "max-age=2, must-revalidate");
		HttpSession session = req.getSession();
		// Both session objects are created only on the first visit and are reused on later visits
		// to the summary.
		if (session.getAttribute("alertSessionActivationListener") == null) {
		    // Adding a AlertSessionActivationListener to any session. Leave this.
		    session.setAttribute("alertSessionActivationListener", new AlertSessionActivationListener());
		}
		if (session.getAttribute("analystSession") == null) {
		    session.setAttribute("analystSession", new AnalystSession());
		}

		// Uncheckout scObject and AlertHeader objects from users
		// previous session.
		uncheckoutAndUnsuspand(session);

		// Get AlertHeader objects that are checked out to user. Put a
		// limit on the amount of objects that can be checked out.
		if (DEBUG) {
		    log.debug("Fetching checked out alerts.");
		}
		// Without VIEWALERT no checkout manager is stored, so the next visit has nothing to
		// uncheckout, and checkedOutAlerts and alertsServicedList stay unset.
		if (_authorizationManager.isAuthorizedForPrivilege("VIEWALERT")) {
		    AlertCheckoutManager checkouts = new AlertCheckoutManager(config.getInt("analyst_max_number_of_checkouts"),
			    _authorizationManager.getUsername());
		    List cAlerts = _alertService.getCheckedOutAlerts();
		    // Strategies, the priority count and the refresh settings are loaded only when the
		    // user has no checked-out alerts. Otherwise the view lists the checked-out alerts
		    // instead.
		    if (ListUtil.isEmpty(cAlerts)) {
			session.removeAttribute("strategySession");
			if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")) {
			    // Fetch strategies.
			    if (DEBUG) {
				log.debug("Fetching strategy list.");
			    }
			    List<Map<String, Object>> strategyList = _strategyService.getAlertServicingStrategyList();
			    if (!ListUtil.isEmpty(strategyList)) {
				session.setAttribute("strategyList", strategyList);
			    } else {
				session.removeAttribute("strategyList");
				if (DEBUG) {
				    log.debug("No strategies found for user.");
				}
			    }
			}

			// Fetch priority alert count.
			if (_authorizationManager.isAuthorizedForPrivilege("PRIORITY")) {
			    Long count = _strategyService.getAlertServicingPriorityCount();
			    req.setAttribute("priorityCount", count);
			}

			Integer interval = _configService.getSystemPropertyValueAsInteger(
				"analyst_summary_strategies_refresh_interval", 0);
			// A value of 0 turns auto-refresh off. Any other value below 30, negatives included,
			// is raised to 30, so 10 becomes 30 and 45 stays 45.
			if (interval != 0 && interval < 30) {
			    interval = 30;
			}
			req.setAttribute("strategiesRefreshInterval", interval);

			Boolean showManualRefresh = _configService.getSystemPropertyValueAsBoolean(
				"analyst_summary_strategies_show_manual_refresh", false);
			req.setAttribute("showManualRefresh", showManualRefresh);
		    } else {
			req.setAttribute("checkedOutAlerts", cAlerts);
			checkouts.addInitialCheckouts(cAlerts);
		    }
		    // Place the list of checked out AlertHeader objects in
		    // the session to keep track of when users add/remove
		    // alerts.
		    session.setAttribute("checkoutManager", checkouts);
		    // Fetch alert serviced list.
		    if (DEBUG) {
			log.debug("Fetching Alerts Serviced List.");
		    }
		    List alertsServicedList = _alertService.getAlertsServiced();
		    if ((alertsServicedList.size() <= 0) && DEBUG) {
			log.debug("No alerts reviewed by user.");
		    }
		    req.setAttribute("alertsServicedList", alertsServicedList);
		}

		Integer days = config.getInt("analyst_notifications_expiration_days");
		// When the property is unset, notifications from the last 7 days are shown.
		if (days == null) {
		    days = 7;
		}
		// Fetch active notifications.
		List<Map<String, Object>> notifications = _groupService.getNotifications(days);
		req.setAttribute("notifications", notifications);

		// Clearing the pending flag and resetting the poll time makes pollNotifications look only
		// for notifications newer than this visit.
		session.removeAttribute("newNotifications");

		Date pollNotificationsTime = new Date();
		session.setAttribute("pollNotifications", pollNotificationsTime);

		// Clear the search state, unless it is to be kept explicitly
		String keepSearchResults = req.getParameter("keepSearchResults");
		// The search state is kept only when the parameter parses as true, case-insensitively.
		// Values such as "yes" or "1" clear it.
		if (StringUtil.isEmpty(keepSearchResults) ||
			!Boolean.valueOf(keepSearchResults).booleanValue()) {
		    session.removeAttribute("searchParams");
		    session.removeAttribute("searchResultsList");
		    session.removeAttribute("searchType");
		    session.removeAttribute("alertId");
		}

		List<EntityType> searchTypes = _entitySearchService.getSearchTypes();
		session.setAttribute("searchTypes", searchTypes);

		LocalizedCalendarUtil.configureRequest(req);

		// Fetch sensitive data cache
		SensitiveDataRequestCache cache = (SensitiveDataRequestCache) session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
		// There is one cache per session. It is created on the first visit and emptied on every
		// later visit.
		if (cache == null) {
		    session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
		} else {
		    cache.clearSensitiveData();
		}

		// Configure view to apply data masking if it is enabled, and if
		// the user is not authorized to see masked data
		boolean masked = MaskingWebUtil.configureRequest(req);

		// This must stay after the attributes above are set, because it audits what they hold.
		// Note that checkedOutAlerts exists only when alerts are checked out, and
		// searchResultsList may have just been removed.
		if (audit.isInfoEnabled()) {
		    StringBuilder sb = new StringBuilder();
		    sb.append(String.format("Opened summary with sensitive data %s.", AuditUtil.formatMasked(masked)));

		    // Log the unmasked data displayed to users who lack the sensitive data privilege
		    boolean viewSensitiveData = _authorizationManager.isAuthorizedForPrivilege("VWSENSDATA");
		    // Item lists are written only when the user lacks VWSENSDATA and masking was not
		    // applied. Either condition alone writes just the summary line.
		    if (!viewSensitiveData && !masked) {
			appendDTMListItems(sb, "\nRevealed checked out alerts: ", (List<DataTransferMap<String, Object>>) req.getAttribute("checkedOutAlerts"));
			appendDTMListItems(sb, "\nRevealed serviced alerts: ", (List<DataTransferMap<String, Object>>) req.getAttribute("alertsServicedList"));
			appendDTMListItems(sb, "\nRevealed searched results: ", (List<DataTransferMap<String, Object>>) session.getAttribute("searchResultsList"));
			appendWorkListItems(sb, "\nRevealed work list items: ", (List<WorkListItem>) session.getAttribute("workList"));
		    }

		    audit.info(sb.toString());
		}

		jspReturn = "fcmAnalystMain";
	    }
	} else {
	    throw new NavigationException();
	}
	return jspReturn;
    }

    /**
     * Append a list of DataTransferMap entity items for logging.
     *
     * @param sb
     *          StringBuilder object
     * @param preText
     *          Text to be prepended for non-empty lists
     * @param list
     *          list of DataTransferMap objects containing entity information
     */
    private void appendDTMListItems(StringBuilder sb, String preText, List<DataTransferMap<String, Object>> list) {
	// Null and empty lists add nothing, not even preText.
	if (list != null && !list.isEmpty()) {
	    sb.append(preText);
	    for (DataTransferMap<String, Object> dtm : list) {
		// The "type" key is checked first and "entityType" second. Entries that have neither as an
		// EntityType are skipped without notice.
		if (dtm.get("type") instanceof EntityType) {
		    sb.append(AuditUtil.formatEntity((EntityType) dtm.get("type"), dtm.getString("entityID")));
		} else if (dtm.get("entityType") instanceof EntityType) {
		    sb.append(AuditUtil.formatEntity((EntityType) dtm.get("entityType"), dtm.getString("entityID")));
		}
	    }
	}
    }

    /**
     * Append a list of WorkListItem entity items for logging.
     *
     * @param sb
     *          StringBuilder object
     * @param preText
     *          Text to be prepended for non-empty lists
     * @param list
     *          list of WorkListItem objects containing dynamic entity information
     */
    private void appendWorkListItems(StringBuilder sb, String preText, List<WorkListItem> list) {
	if (list != null && !list.isEmpty()) {
	    sb.append(preText);
	    for (WorkListItem wli : list) {
		sb.append(AuditUtil.formatEntity(wli.getEntityType(), wli.getEntityID()));
	    }
	}
    }

    /**
     * This method adds the work list item on a form submission action.
     *
     * @param item
     *          WorkListItem
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return redirect page identifier to go to
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping(value = "/addToWorkList.action", method = RequestMethod.POST)
    @CSRFProtect
    public String addToWorkList(@ModelAttribute WorkListItem item, HttpServletRequest req, HttpServletResponse res)
	    throws ApplicationException, UnsupportedEncodingException {

	// The CSRF advice runs before any session or work list state is touched.
	CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod(req, res);

	HttpSession session = req.getSession();
	List<WorkListItem> workListList = (List<WorkListItem>) session.getAttribute("workList");
	// The list is stored in the session before the lookup, so a failed add still leaves an empty
	// work list behind.
	if (workListList == null) {
	    workListList = new ArrayList<>();
	    session.setAttribute("workList", workListList);
	}
	// Preset to failure, so an exception or a duplicate item both report failure. Only a new item
	// switches it to success.
	req.setAttribute("actionStatus", "failure");

	try {
	    // Retreive the sensitive data from the request and populate entity information in the WorkListItem
	    Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
	    // Parent fields are copied only when both ID and type are present.
	    if (entityData.get("parentEntityID") != null && entityData.get("parentEntityType") != null) {
		item.setParentEntityID(entityData.get("parentEntityID"));
		item.setParentEntityType(EntityType.valueOf(entityData.get("parentEntityType")));
	    }
	    item.setContactID(entityData.get("contactID"));
	    // Enum valueOf throws when contactType is missing or unknown. The catch below then leaves
	    // the status at failure.
	    item.setContactType(EntityType.valueOf(entityData.get("contactType")));
	    item.setEntityID(entityData.get("entityID"));
	    item.setEntityType(entityData.get("entityType"));
	    item.setOrgNodeName(entityData.get("orgNodeName"));

	    // Duplicates are detected with WorkListItem equality, and a duplicate leaves the list
	    // unchanged.
	    if (!workListList.contains(item)) {
		workListList.add(item);
		req.setAttribute("actionStatus", "success");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    if (ERROR) {
		log.error("Error fetching work list from form:" + e.getMessage());
	    }
	}

	return "fcmAnalystWorkItemList";
    }

    /**
     * This method removes the work list item on a form submission action.
     *
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return redirect page identifier to go to
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping(value = "/removeFromWorkList.action", method = RequestMethod.POST)
    @CSRFProtect
    public String removeFromWorkList(HttpServletRequest req, HttpServletResponse res) throws ApplicationException, UnsupportedEncodingException {

	CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod(req, res);

	HttpSession session = req.getSession();
	List<WorkListItem> workListList = (List<WorkListItem>) session.getAttribute("workList");
	// A session that never received an add has no work list and is treated as a navigation error.
	if (workListList == null) {
	    throw new NavigationException();
	}

	// The probe carries only entityID and entityType. List.remove drops the first item equal to
	// it, and nothing happens if no item matches.
	WorkListItem temp = new WorkListItem();
	Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
	temp.setEntityID(entityData.get("entityID"));
	temp.setEntityType(entityData.get("entityType"));
	workListList.remove(temp);

	return "fcmAnalystMain";
    }

    /**
     * This method assigns the popped out tab as a session attribute, and returns
     * the page that JS will use to open the window. Refreshes are handled via a
     * different action method.
     *
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return page to open
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping("/popoutTab.action")
    public String popoutTab(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

	HttpSession session = getExistingSession(req);
	TabList tabList = getTabList(session);

	String tabName = req.getParameter("tabName");

	// find tab name
	for (Tab tab : tabList) {
	    // The first tab with a matching name wins. A null or unknown tabName falls through to the
	    // exception.
	    if (tab.getName().equals(tabName)) {
		session.setAttribute("popoutTab", tab);
		return "fcmAdminDefault";
	    }
	}

	throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
    }

    /**
     * This method handles the popin tab action. It reads the tab from the
     * session, removes it from the session, and then loads the tab's URL unless
     * the default behaviour is prevented.
     *
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return page to redirect page
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping("/popinTab.action")
    public ModelAndView popinTab(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

	HttpSession session = getExistingSession(req);
	TabList tabList = getTabList(session);

	String tabName = session.getAttribute("popoutTab") instanceof Tab ? ((Tab) session.getAttribute("popoutTab")).getName() : null;
	// The attribute is removed before the URL lookup, so it is cleared even when the lookup
	// throws.
	session.removeAttribute("popoutTab");

	String preventDefault = req.getParameter("preventDefault");
	// Any non-blank preventDefault returns the blank page instead of reloading the tab.
	if (StringUtils.isBlank(preventDefault)) {
	    String path = getTabURL(tabList, tabName);
	    return new ModelAndView("/" + path);
	} else {
	    return new ModelAndView("fcmCommonBlankPage");
	}
    }

    /**
     * This method handles the popout tab refresh action. It reads the tab from
     * the session, and then forwards on to the tab's URL.
     *
     * @param req
     *          HttpServletRequest
     * @param res
     *          HttpServletResponse
     * @return page to redirect page
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping("/refreshPopoutTab.action")
    public ModelAndView refreshPopoutTab(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

	HttpSession session = getExistingSession(req);
	TabList tabList = getTabList(session);

	// Unlike popin, the attribute is left in place, so repeated refreshes keep resolving the same
	// tab.
	String tabName = session.getAttribute("popoutTab") instanceof Tab ? ((Tab) session.getAttribute("popoutTab")).getName() : null;

	String path = getTabURL(tabList, tabName);
	return new ModelAndView("/" + path);
    }

    /**
     * Refreshes and returns the strategy list page.
     *
     * @param req
     *          request object
     * @param res
     *          response object
     * @return return page
     * @throws ApplicationException
     *           ...
     */
    @RequestMapping(value = "/refreshStrategyList.action", method = RequestMethod.POST)
    public String refreshStrategyList(HttpServletRequest req, HttpServletResponse res)
	    throws ApplicationException {

	// This fails when no session exists. The refresh interval is not set here, only the strategy
	// data and the manual-refresh flag.
	HttpSession session = getExistingSession(req);

	if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")) {
	    List<Map<String, Object>> strategyList = _strategyService.getAlertServicingStrategyList();
	    if (!ListUtil.isEmpty(strategyList)) {
		session.setAttribute("strategyList", strategyList);
	    } else {
		session.removeAttribute("strategyList");
		log.debug("No strategies found for user.");
	    }
	}

	// Fetch priority alert count.
	if (_authorizationManager.isAuthorizedForPrivilege("PRIORITY")) {
	    Long count = _strategyService.getAlertServicingPriorityCount();
	    req.setAttribute("priorityCount", count);
	}

	Boolean showManualRefresh = _configService.getSystemPropertyValueAsBoolean(
		"analyst_summary_strategies_show_manual_refresh", false);
	req.setAttribute("showManualRefresh", showManualRefresh);

	return "fcmAnalystStrategyList";
    }

    private HttpSession getExistingSession(HttpServletRequest req) throws NavigationException {
	// Passing false means no session is ever created here, so an expired session ends in a
	// NavigationException.
	HttpSession session = req.getSession(false);
	if (session == null) {
	    throw new NavigationException();
	}
	return session;
    }

    private TabList getTabList(HttpSession session) throws NavigationException {
	TabList tabList = (TabList) session.getAttribute("tabList");
	if (tabList == null) {
	    throw new NavigationException();
	}
	return tabList;
    }

    private String getTabURL(TabList tabList, String tabName) throws NavigationException {
	String path = "";
	// The loop does not stop at a match, so if several tabs share a name the last one's URL is
	// used.
	for (Tab tab : tabList) {
	    if (tab.getName().equals(tabName)) {
		path = tab.getUrl();
	    }
	}

	// A tab with an empty URL is treated the same as a missing tab.
	if (StringUtils.isEmpty(path)) {
	    throw new NavigationException();
	}
	return path;
    }

    private void uncheckoutAndUnsuspand(HttpSession session) {
	AlertCheckoutManager checkouts = (AlertCheckoutManager) session.getAttribute("checkoutManager");
	if (checkouts != null) {
	    checkouts.uncheckoutAlerts(_alertService);
	}

	// Unsuspend failures are only logged, so opening the summary does not depend on them.
	try {
	    _alertService.unsuspendAll();
	} catch (Exception e) {
	    log.error("Failed to release contact suspensions by user.", e);
	}
    }
}
