package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.BeanUtils;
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
import com.ralnoro.finserv.creditfraud.fcm.web.form.WorkListForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.Tab;
import com.ralnoro.finserv.creditfraud.webapp.web.TabList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * This is a catch-all action for "main" methods called when users first start
 * looking at the application.
 */
public class MainAction extends DispatchAction {

	// define a logger for auditing
	private static final Logger audit = LogManager.getLogger("Audit.Analyst.MainActions");

	private static final Log log = LogFactory.getLog(MainAction.class);
	/**
	 * These are evaluated once at class load, so later log level changes do not affect these
	 * guards.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	private static final boolean ERROR = log.isErrorEnabled();

	private AppRegistry _appRegistry;

	private StrategyService _strategyService;
	private AlertService _alertService;
	private EntitySearchService _entitySearchService;
	private GroupService _groupService;
	private AuthorizationManager _authorizationManager;
	private ConfigurationService _configService;
	
	/**
	 * Field initializers run before the constructor body, so this registry lookup happens ahead of
	 * the one in the constructor.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	
	/**
	 * Constructor.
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
	 * This action handles the post login state and determines if analysts are
	 * to be directed to the "management" page or the "analyst" page.
	 * 
	 * @param mapping the ActionMapping used to select this instance.
	 * @param form the ActionForm bean for this request (if any).
	 * @param req the HTTP Request we are processing.
	 * @param res the HTTP response we are generating.
	 * @return destination if the user has rights to a plugin.
	 * @throws ApplicationException if nothing else works
	 */
	public ActionForward viewAppMain(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		// Both privileges lead to the same forward. A user with neither gets an
		// ApplicationException.
		if (_authorizationManager.isAuthorizedForPrivilege("GENMANAGER")) {
			return mapping.findForward("managerMain");
		} else if (_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")) {
			return mapping.findForward("managerMain");
		}
		throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
	}

	/**
	 * Sets up and fetches attributes used in viewing the analyst page.
	 * 
	 * @param mapping the ActionMapping used to select this instance.
	 * @param form the ActionForm bean for this request (if any).
	 * @param req the HTTP Request we are processing.
	 * @param res the HTTP response we are generating.
	 * @return destination
	 * @throws ApplicationException if nothing else works
	 */
	@Audit(action = "VIEW")
	public ActionForward viewAnalystMain(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		audit.debug("Opening sumamry ...");
		
		// make sure the user has priviledges to work a queue
		if (!_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")) {
			// This check happens before any session or response change, so an unauthorized user
			// leaves no state behind.
			throw new NavigationException();
		}

		ActionForward destination;

		// get configuration properties
		DataTransferMap config = _configService.getSystemPropertyValuesByType("AnalystWorkstation");

		// check if the user has a group assigned
		if (StringUtil.isEmpty(_groupService.getUserGroupCode())) {
			
			// user has no group assigned -- can't continue
			audit.error("Open analyst workstation failed, no group assigned.");
			
			// tell user
			req.setAttribute("confirmationMessage", "fcm.mainAction.viewAnalystMain.msg1.txt");
			// confirmationMessage holds a bundle key, while errorMessage holds text already
			// resolved for the request locales.
			req.setAttribute("errorMessage", resourceBundleUtil.getString(
					"fcm.mainAction.viewAnalystMain.msg2.txt", 
					Collections.list(req.getLocales())));
			// On this path no session attributes are touched and no checkouts are released.
			destination = mapping.findForward("analystMainException");
		}
		else {
			
			// this header limits browser caching, so the notifications will not
			// be stale
			res.addHeader("Cache-Control", "max-age=2, must-revalidate");

			// getSession() creates a session if none exists. The pop-out handlers use
			// getExistingSession instead and fail without one.
			HttpSession session = req.getSession();

			// register an activation listener in the session to undo checkouts
			// and
			// suspensions on session timeout
			if (session.getAttribute("alertSessionActivationListener") == null) {
				// The listener is added only once per session, so repeat visits do not replace it.
				session.setAttribute("alertSessionActivationListener", new AlertSessionActivationListener());
			}
			
			// make sure there is an analyst session object in the session scope
			if (session.getAttribute("analystSession") == null) {
				session.setAttribute("analystSession", new AnalystSession());
			}

			// This must run before the new checkout manager is stored further down. It releases
			// alerts held by the manager left from the previous visit, and storing first would
			// overwrite that manager without releasing them.
			uncheckoutAndUnsuspand(session);

			// only shove in the other data if we have rights to process work
			// queues
			if (DEBUG) {
				log.debug("Fetching checked out alerts.");
			}
			if (_authorizationManager.isAuthorizedForPrivilege("VIEWALERT")) {
				// get the max number of checkouts from the config
				AlertCheckoutManager checkouts = new AlertCheckoutManager(config.getInt("analyst.maxNumberOfCheckouts"), _authorizationManager.getUsername());

				// try to fetch any alerts which this user already has checked out
				List cAlerts = _alertService.getCheckedOutAlerts();

				if (ListUtil.isEmpty(cAlerts)) // no check-outs exist
				{
					// The strategy session is dropped only when the user holds no checkouts.
					session.removeAttribute("strategySession");

					// get servicing strategies list if user has direct
					// alert assignment privileges
					if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")) {
						if (DEBUG) {
							log.debug("Fetching strategy list.");
						}
						List strategyList = _strategyService.getAlertServicingStrategyList();
						if (!ListUtil.isEmpty(strategyList)) {
							session.setAttribute("strategyList", strategyList);
						} else {
							session.removeAttribute("strategyList");
							if (DEBUG) {
								log.debug("No strategies found for user.");
							}
						}
					}

					// get count of priority alerts if user has priority
					// handling privileges
					if (_authorizationManager.isAuthorizedForPrivilege("PRIORITY")) {
						Long count = _strategyService.getAlertServicingPriorityCount();
						req.setAttribute("priorityCount", count);
					}
					
					Integer interval = _configService.getSystemPropertyValueAsInteger(
							"analyst.summary.strategiesRefreshInterval", 0); 
							
					// Zero is left as is and any other value below 30 is raised to 30. For
					// example, 0 stays 0, while 10 or -5 become 30.
					if (interval != 0 && interval < 30) {
						interval = 30;	// minimum supported interval is 30 seconds
					}
					
					req.setAttribute("strategiesRefreshInterval", interval);
					
					Boolean showManualRefresh = _configService.getSystemPropertyValueAsBoolean(
							"analyst.summary.strategiesShowManualRefresh", false);
					
					req.setAttribute("showManualRefresh", showManualRefresh);
					
				} else {
					// entities checked-out
					req.setAttribute("checkedOutAlerts", cAlerts);
					// Existing checkouts are seeded into the new manager so it starts from the
					// alerts the user already holds, not from zero.
					checkouts.addInitialCheckouts(cAlerts);
				}

				// store this in the session for later use
				session.setAttribute("checkoutManager", checkouts);

				// get list of alerts serviced
				if (DEBUG) {
					log.debug("Fetching Alerts Serviced List.");
				}
				List alertsServicedList = _alertService.getAlertsServiced();
				if (alertsServicedList.size() <= 0) {
					if (DEBUG) {
						log.debug("No alerts reviewed by user.");
					}
				}
				req.setAttribute("alertsServicedList", alertsServicedList);
			}

			// get notifications to display on summary screen
			Integer days = config.getInt("analyst.notifications.expirationDays");
			if (days == null) {
				// Without a configured value, notifications from the last 7 days are shown.
				days = 7; // default to 1 week
			}
			List notifications = _groupService.getNotifications(days);
			req.setAttribute("notifications", notifications);

			// remove flag from the session to indicate we no longer have
			// to display the new notifications
			session.removeAttribute("newNotifications");

			// store the time that new notifications were polled so we don't
			// have to keep going to the DB over and over and over and over and
			// over and over and over and over to get notifications
			Date pollNotificationsTime = new Date();
			// The poll time is stored so later requests can compare against it instead of querying
			// again.
			session.setAttribute("pollNotifications", pollNotificationsTime);

			// check to see if we have data from a previous contact / organization
			// search passed in
			String keepSearchResults = req.getParameter("keepSearchResults");
			
			// if so, do not clear persisted search results from session
			if (StringUtil.isEmpty(keepSearchResults) || !Boolean.valueOf(keepSearchResults)) {
				
				// if not, clear persisted search results from session
				session.removeAttribute("searchParams");
				session.removeAttribute("searchResultsList");
				session.removeAttribute("searchType");
				session.removeAttribute("alertId");
			}
			
			// make sure search types get initialized to session for JSP
			List searchTypes = _entitySearchService.getSearchTypes();
			session.setAttribute("searchTypes", searchTypes);
			
			LocalizedCalendarUtil.configureRequest(req);

			SensitiveDataRequestCache cache = (SensitiveDataRequestCache) session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
			// The cache is created on first visit and emptied on every later visit to the summary,
			// so sensitive data fetched earlier does not outlive it.
			if (cache == null) {
				session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
			}
			else {
				cache.clearSensitiveData();
			}
			
			// The masking state returned here drives the audit text below.
			boolean masked = MaskingWebUtil.configureRequest(req);

			// This reads the checkedOutAlerts and alertsServicedList request attributes set
			// earlier, so it must stay after them. checkedOutAlerts is only set when the user
			// already had checkouts.
			if (audit.isInfoEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("Opened summary with sensitive data %s.", AuditUtil.formatMasked(masked)));

				// check if user is authorized to view sensitive data
				boolean viewSensitiveData = _authorizationManager.isAuthorizedForPrivilege("VWSENSDATA");

				// if user does not have VWSENSDATA privilege then audit any revealed sensitive data
				if (!viewSensitiveData && !masked) {
					// audit revealed sensitive data in checked out alerts list
					@SuppressWarnings("unchecked")
					List<DataTransferMap<String, Object>> checkedOutAlertList = (List<DataTransferMap<String, Object>>) req.getAttribute("checkedOutAlerts");
					appendDTMListItems(sb, "\nRevealed checked out alerts: ", checkedOutAlertList);

					// audit revealed sensitive data in serviced alerts list
					@SuppressWarnings("unchecked")
					List<DataTransferMap<String, Object>> servicedAlertList = (List<DataTransferMap<String, Object>>) req.getAttribute("alertsServicedList");
					appendDTMListItems(sb, "\nRevealed serviced alerts: ", servicedAlertList);

					// audit revealed sensitive data in searched result list
					@SuppressWarnings("unchecked")
					List<DataTransferMap<String, Object>> resultsList = (List<DataTransferMap<String, Object>>) session.getAttribute("searchResultsList");
					appendDTMListItems(sb, "\nRevealed searched results: ", resultsList);

					// audit revealed sensitive data in work list
					@SuppressWarnings("unchecked")
					List<WorkListItem> workList = (List<WorkListItem>) session.getAttribute("workList");
					appendWorkListItems(sb, "\nRevealed work list items: ", workList);
				}

				audit.info(sb.toString());
			}

			// allow this request to proceed, sending it to the analystMain page
			destination = mapping.findForward("analystMain");
		}
		return destination;
	}

	/**
	 * Helper function that appends the entities of the given DTMs to an audit message.
	 * 
	 * @param sb StringBuilder holding message from a string or sensitive data
	 * @param preText short description of origin of the DTMs
	 * @param list DTMs to add to message
	 */
	private void appendDTMListItems(StringBuilder sb, String preText, List<DataTransferMap<String, Object>> list) {
		// A null or empty list appends nothing, not even the prefix. A non-empty list always gets
		// the prefix, even if no item has an entity type.
		if (list == null || list.isEmpty()) {
			return;
		}
		
		sb.append(preText);
		for (DataTransferMap<String, Object> dtm: list) {
			// The "type" key is checked before "entityType". Maps holding neither as an EntityType
			// are skipped.
			if (dtm.get("type") instanceof EntityType) {
				sb.append(AuditUtil.formatEntity((EntityType) dtm.get("type"), dtm.getString("entityID")));
			}
			else if (dtm.get("entityType") instanceof EntityType) {
				sb.append(AuditUtil.formatEntity((EntityType) dtm.get("entityType"), dtm.getString("entityID")));
			}
		}
	}

	/**
	 * Helper function that appends the entities of the given work list items to an audit message.
	 * 
	 * @param sb StringBuilder holding message from a string or sensitive data
	 * @param preText short description of origin of the DTMs
	 * @param list Work list WorkListItems to add to message
	 */
	private void appendWorkListItems(StringBuilder sb, String preText, List<WorkListItem> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		
		sb.append(preText);
		for (WorkListItem wli: list) {
			sb.append(AuditUtil.formatEntity(wli.getEntityType(), wli.getEntityID()));
		}
	}

	/**
	 * Adds a new entry to the workList
	 */
	// TODO Add audit for adding to work list
	@CSRFProtect
	public ActionForward addToWorkList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// Execute CSRF protection by common asn joinpoint method
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		HttpSession session = req.getSession();

		// get work list from session
		List workList = (List) session.getAttribute("workList");
		if (workList == null) {
			workList = new ArrayList();
			session.setAttribute("workList", workList);
		}

		WorkListForm wForm = (WorkListForm) form;

		// if the work list item is not already in the list,
		// add it to the list
		WorkListItem item = new WorkListItem();

		// Status starts as failure and becomes success only when a new item is added. A duplicate
		// item or any exception leaves the failure status.
		req.setAttribute("actionStatus", "failure");

		try {
			// Form values are copied first, so the cache values set below overwrite any matching
			// fields from the form.
			BeanUtils.copyProperties(item, wForm);

			// load sensitive data from cache to update item
			Map data = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));

			// If a parent entity is setup, set the parent entity ID/type
			// If no parent entity exists, the work list item is set as the parent
			if (data.get("parentEntityID") != null && data.get("parentEntityType") != null) {
				// set parent
				item.setParentEntityID((String) data.get("parentEntityID"));
				// Parent fields are set only when both ID and type are present. Otherwise the
				// parent fields on the item are left as they are.
				item.setParentEntityType(EntityType.valueOf((String) data.get("parentEntityType")));
			}

			// set contact data
			item.setContactID((String) data.get("contactID"));
			item.setContactType(EntityType.valueOf((String) data.get("contactType")));

			// set analyze data
			item.setEntityID((String) data.get("entityID"));
			item.setEntityType((String) data.get("entityType"));

			item.setOrgNodeName((String) data.get("orgNodeName"));

			// if the work list item is not already in the list, add it to the
			// list
			if (!workList.contains(item)) {
				// Whether an item counts as already present depends on WorkListItem equality.
				workList.add(item);

				// set action success
				req.setAttribute("actionStatus", "success");
			}
		} catch (Exception e) {

			e.printStackTrace();

			// log exception
			if (ERROR) {
				log.error("Error fetching work list from form:" + e.getMessage());
			}
		}

		return mapping.findForward("actionStatus");
	}

	/**
	 * Removes an entry from the workList based on entity pair.
	 * 
	 * @throws ApplicationException
	 */

	@CSRFProtect
	public ActionForward removeFromWorkList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// Execute CSRF protection by common asn joinpoint method
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		HttpSession session = req.getSession();
		List workList = (List) session.getAttribute("workList");
		// Without a work list in the session, nothing is removed and navigation fails instead.
		if (workList == null) {
			// table is null, go back to summary screen
			throw new NavigationException();
		}

		// make a temporary work list item and set the id and type
		WorkListItem temp = new WorkListItem();

		// load sensitive data from cache to update item
		Map data = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));

		// Always build item from entity data.
		temp.setEntityID((String) data.get("entityID"));
		// Only entity ID and type are set, so removal matches on whatever WorkListItem equality
		// compares. Removing an absent item leaves the list unchanged.
		temp.setEntityType((String) data.get("entityType"));

		// try to remove it
		workList.remove(temp);

		// go back to summary screen
		return mapping.findForward("analystMainMenu");
	}

	/**
	 * This method handles the tasks of popping out a tab into its own browser window.
	 * 
	 * @param mapping An ActionMapping class that will be used by the Action
	 * class to tell the ActionServlet where to send the end-user.
	 * @param form The ActionForm class that will contain any data submitted by
	 * the end user via a form.
	 * @param req The current request object.
	 * @param res The current response object.
	 * @return An ActionForward class that will be returned to the ActionServlet
	 * indicating where the user is to go next.
	 * @exception ApplicationException
	 */
	public ActionForward popoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// Both a session and a tab list must already exist. Otherwise NavigationException is
		// thrown.
		HttpSession session = getExistingSession(req);

		TabList tabList = getTabList(session);

		String tabName = req.getParameter("tabName");

		// find tab in list
		for (Iterator iter = tabList.iterator(); iter.hasNext();) {
			Tab tab = (Tab) iter.next();

			if (tab.getName().equals(tabName)) {
				// The Tab object itself is stored. getPopoutTabName also accepts a plain name
				// string under this key.
				session.setAttribute("popoutTab", tab);
				// The first tab with a matching name is used.
				return mapping.findForward("managerMain");
			}

		}

		// if tab was not found throw an application exception
		throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
	}

	/**
	 * This method will create and redirect the client to the page for this tab
	 * 
	 * @param mapping An ActionMapping class that will be used by the Action
	 * class to tell the ActionServlet where to send the end-user.
	 * @param form The ActionForm class that will contain any data submitted by
	 * the end user via a form.
	 * @param req The current request object.
	 * @param res The current response object.
	 * @return An ActionForward class that will be returned to the ActionServlet
	 * indicating where the user is to go next.
	 * @exception ApplicationException
	 */
	public ActionForward popinTab(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		HttpSession session = getExistingSession(req);

		TabList tabList = getTabList(session);

		String tabName = getPopoutTabName(session);

		// The name is read before the attribute is removed. Swapping these two steps would lose
		// the tab name.
		session.removeAttribute("popoutTab");

		// check to see if this is called from a refresh
		String preventDefault = req.getParameter("preventDefault");

		// A blank preventDefault means a normal pop-in, which redirects to the tab's page. Any
		// value, as on a refresh, redirects to the blank page instead.
		if (StringUtils.isBlank(preventDefault)) {
			// get then go to the page the tab is on
			String path = getTabURL(tabList, tabName);

			// The tab URL is made absolute by prefixing "/" before redirecting.
			return new ActionRedirect("/" + path);
		}
		return new ActionRedirect(mapping.findForward("showBlankPage"));
	}

	/**
	 * This method will create and redirect the client to this tab's page
	 * 
	 * @param mapping An ActionMapping class that will be used by the Action
	 * class to tell the ActionServlet where to send the end-user.
	 * @param form The ActionForm class that will contain any data submitted by
	 * the end user via a form.
	 * @param req The current request object.
	 * @param res The current response object.
	 * @return An ActionForward class that will be returned to the ActionServlet
	 * indicating where the user is to go next.
	 * @exception ApplicationException
	 */
	public ActionForward refreshPopoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		HttpSession session = getExistingSession(req);

		TabList tabList = getTabList(session);

		String tabName = getPopoutTabName(session);

		// An empty or unknown tab name throws NavigationException.
		String path = getTabURL(tabList, tabName);

		return new ActionRedirect("/" + path);
	}

	/**
	 * Helper method which invokes strategyService to obtain an updated list of strategies.
	 * 
	 * @param mapping An ActionMapping class that will be used by the Action
	 * class to tell the ActionServlet where to send the end-user.
	 * @param form The ActionForm class that will contain any data submitted by
	 * the end user via a form.
	 * @param req The current request object.
	 * @param res The current response object.
	 * @return An ActionForward class that will be returned to the ActionServlet
	 * indicating where the user is to go next.
	 * @exception ApplicationException
	 */
	public ActionForward refreshStrategyList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		HttpSession session = getExistingSession(req);

		// Retrieve and place strategy list in the session
		if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")) {

			List<Map<String, Object>> strategyList = _strategyService.getAlertServicingStrategyList();
			if (!ListUtil.isEmpty(strategyList)) {
				session.setAttribute("strategyList", strategyList);
			} else {
				session.removeAttribute("strategyList");
				log.debug("No strategies found for user.");
			}
		}

		// Retrieve and place priority count in the request
		if (_authorizationManager.isAuthorizedForPrivilege("PRIORITY")) {
			Long count = _strategyService.getAlertServicingPriorityCount();
			req.setAttribute("priorityCount", count);
		}

		Boolean showManualRefresh = _configService.getSystemPropertyValueAsBoolean(
				"analyst.summary.strategiesShowManualRefresh", false);

		req.setAttribute("showManualRefresh", showManualRefresh);

		return mapping.findForward("showStrategyList");
	}

	/**
	 * Get reference to the existing session for this request
	 * 
	 * @param req the HTTP Request we are processing.
	 * @return the existing session
	 * @throws NavigationException
	 */
	private HttpSession getExistingSession(HttpServletRequest req) throws NavigationException {

		HttpSession session = req.getSession(false);

		// Missing sessions turn into a navigation error rather than a new, empty session.
		if (session == null) {
			throw new NavigationException();
		}

		return session;
	}

	/**
	 * Helper method to obtain tablist
	 * 
	 * @param session the HTTP Session.
	 * @return tab list
	 * @throws NavigationException
	 */
	private TabList getTabList(HttpSession session) throws NavigationException {
		TabList tabList = (TabList) session.getAttribute("tabList");

		if (tabList == null) {
			// A session without a tab list cannot resolve any tab.
			throw new NavigationException();
		}
		return tabList;
	}

	/**
	 * Helper method to get the name of the popped out tab; the session may hold
	 * either the tab itself or its name.
	 * 
	 * @param session the HTTP Session.
	 * @return tab name
	 */
	private String getPopoutTabName(HttpSession session) {
		Object popoutTab = session.getAttribute("popoutTab");
		if (popoutTab instanceof Tab) {
			return ((Tab) popoutTab).getName();
		}
		// Returns null when no tab is popped out. Callers then reach NavigationException in
		// getTabURL.
		return (String) popoutTab;
	}

	/**
	 * Helper method to get tab URL
	 * 
	 * @param tabList the tab list
	 * @param tabName name
	 * @return tab path
	 * @throws NavigationException
	 */
	private String getTabURL(TabList tabList, String tabName) throws NavigationException {

		String path = "";

		// find tab in list
		for (Iterator iter = tabList.iterator(); iter.hasNext();) {
			Tab tab = (Tab) iter.next();

			// There is no break, so if several tabs share the name, the last match wins. A null or
			// unknown name leaves path empty and leads to NavigationException.
			if (tab.getName().equals(tabName)) {
				path = tab.getUrl();
			}

		}

		// An empty path covers both "no match" and "matching tab with empty URL".
		if (StringUtils.isEmpty(path)) {
			throw new NavigationException();
		}
		return path;
	}

	/**
	 * Forces the release of any <code>Alert</code> entities held via checkout
	 * or suspensions by this user.
	 * 
	 * @param session the HTTP Session.
	 */
	private void uncheckoutAndUnsuspand(HttpSession session) {
		// try to get rid of any checked out or suspended alerts on the way
		// in this will ensure that no paths bring us to their sumary screen
		// skipping this step
		AlertCheckoutManager checkouts = (AlertCheckoutManager) session.getAttribute("checkoutManager");
		// On a first visit there is no manager yet, so there is nothing to release.
		if (checkouts != null) {
			checkouts.uncheckoutAlerts(_alertService);
		}
		try {
			// Suspension release failures are logged and swallowed so the summary still opens. The
			// checkout release above is outside this try, so its exceptions still propagate.
			_alertService.unsuspendAll();
		} catch (Exception e) {
			log.error("Failed to release contact suspensions by user.", e);
		}
	}
}
