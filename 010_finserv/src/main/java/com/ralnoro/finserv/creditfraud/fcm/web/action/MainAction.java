/*
 * Serves the analyst and manager workstation pages as Struts dispatch actions, keeping per-user
 * state in HTTP session attributes. viewAnalystMain checks privileges and group membership, then
 * fills request and session attributes with checked-out alerts, strategies, serviced alerts,
 * notifications and search types, and writes an audit line. On each visit it also creates or
 * empties the session's SensitiveDataRequestCache, which the work-list actions read through a
 * "dataKey" parameter. The tab actions share the "popoutTab" session attribute: popoutTab sets it,
 * refreshPopoutTab reads it, and popinTab removes it. viewAnalystMain also resets the
 * "pollNotifications" and "newNotifications" attributes that NotificationActions.pollNotifications
 * uses.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class MainAction extends DispatchAction {
   /**
    * Audit events go to this named log4j category, kept apart from the diagnostic commons-logging
    * log below.
    */
   private static final Logger audit = LogManager.getLogger("Audit.Analyst.MainActions");
   private static final Log log = LogFactory.getLog(MainAction.class);
   /**
    * The DEBUG and ERROR flags are read once when the class loads, so a later change to the log
    * level at runtime does not change which guarded messages are written.
    */
   private static final boolean DEBUG = log.isDebugEnabled();
   private static final boolean ERROR = log.isErrorEnabled();
   
   /**
    * Services are looked up by bean name from the registry when the action instance is built, and
    * each request reuses them.
    */
   private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
   private StrategyService _strategyService = (StrategyService) _appRegistry.getBean("strategyService");
   private AlertService  _alertService = (AlertService) _appRegistry.getBean("alertService");
   private EntitySearchService  _entitySearchService = (EntitySearchService) _appRegistry.getBean("entitySearchService");
   private GroupService         _groupService = (GroupService) _appRegistry.getBean("groupService");
   private AuthorizationManager _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
   private ConfigurationService _configService = (ConfigurationService) _appRegistry.getBean("configurationService");
   
    /**
     * Either privilege leads to the same "managerMain" forward, and GENMANAGER is checked first. A
     * user with neither privilege gets an ApplicationException carrying a resource key, not a
     * forward.
     */
    public ActionForward viewAppMain(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
    	
		if(_authorizationManager.isAuthorizedForPrivilege("GENMANAGER")) {
			return mapping.findForward("managerMain");
		}
		else if(_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")) {
			return mapping.findForward("managerMain");
		} else {
			throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
		}
    }
    
    @SuppressWarnings("unchecked")
	@Audit(action="VIEW")
    public ActionForward viewAnalystMain(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
    	audit.debug("Opening sumamry ...");
    	if (!_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")){
    		throw new NavigationException();
    	}
    	
    	// get the analyst workstation settings from the config
    	DataTransferMap config = _configService.getSystemPropertyValuesByType("AnalystWorkstation");
    	 
    	
    	// A user without a group code is sent to the exception page before any session attribute
    	// is created or changed. The confirmation attribute holds a bare resource key, while the
    	// error text is resolved here against the request's locales.
    	if (StringUtil.isEmpty(_groupService.getUserGroupCode())) {
    		// error - user does not belong to group
    		audit.error("Open analyst workstation failed, no group assigned.");
    		
			req.setAttribute("confirmationMessage", "fcm.mainAction.viewAnalystMain.msg1.txt");
			req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.mainAction.viewAnalystMain.msg2.txt", Collections.list(req.getLocales())));
			
			return mapping.findForward("analystMainException");			
    	}
    
		// The response may be cached for two seconds, after which the client must revalidate it.
		res.addHeader("Cache-Control", "max-age=2, must-revalidate");

    	HttpSession session = req.getSession();
    	
    	// create a session activation listener and store it in the session.
    	if (session.getAttribute("alertSessionActivationListener") == null) {
    		session.setAttribute("alertSessionActivationListener", new AlertSessionActivationListener());
    	}

    	if (session.getAttribute("analystSession") == null) {
    		session.setAttribute("analystSession", new AnalystSession());
    	}

    	if (DEBUG) {
    		log.debug("Fetching checked out alerts.");
    	}
    	
		// Without VIEWALERT, none of the alert attributes, checkoutAlertIDSet or checkoutAvailable
		// is set, and the page gets only notifications and search data.
		if(_authorizationManager.isAuthorizedForPrivilege("VIEWALERT")) {
			List cAlerts;
			Set  cAlertIDSet = new HashSet();
			int  cAlertsNum = 0;
			
			cAlerts = _alertService.getCheckedOutAlerts();		
			
			// When nothing is checked out, the strategy session and current alert are dropped. For
			// a DIRECT user the strategy list is refreshed, and it is removed if the service
			// returns none.
			if(ListUtil.isEmpty(cAlerts)) {
				// Clear the strategy session and current alert from session since no alerts are checked-out
				session.removeAttribute("strategySession");
				session.removeAttribute("currentAlert");
				// Fetch the Strategy List if the user can use direct assignment
				if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")){
					List strategyList;
					
					if (DEBUG) {
						log.debug("Fetching strategy list.");
					}			
				
					strategyList = _strategyService.getAlertServicingStrategyList();
					
					if (!ListUtil.isEmpty(strategyList)) {
						session.setAttribute("strategyList", strategyList);
						
						// Suspended-alert counts are shown only when the system property says so,
						// and they default to false if it is missing.
						req.setAttribute("showSuspendedAlertCount", _configService.getSystemPropertyValueAsBoolean("analyst.alert.suspend.enabled",
								  																				   Boolean.FALSE));
					} else {
						session.removeAttribute("strategyList");
						if (DEBUG) {
							log.debug("No strategies found for user.");
						}
					}
				}
			} else {
	    		req.setAttribute("checkedOutAlerts", cAlerts);				

				// The ID set goes into the session, and cAlertsNum feeds the checkout limit below.
				// In the empty branch cAlertsNum stays 0 and the set stays empty.
				for(DataTransferMap alert : (List<DataTransferMap>)cAlerts){
					cAlertIDSet.add(alert.getLong("alertID"));
				}
				
				cAlertsNum = cAlerts.size();				
			}
			
			// Store the checked-out alert IDs in the session.
			session.setAttribute("checkoutAlertIDSet", cAlertIDSet); 

			// With a limit of 5, holding 3 alerts gives "true" and holding 5 gives "false". A
			// limit of 0 always gives "true". A missing limit gives "false".
			if(isCheckoutAvailable(cAlertsNum, config.getInt("analyst.maxNumberOfAlerts"))) {
				req.setAttribute("checkoutAvailable", Boolean.TRUE.toString());
			} else {
				req.setAttribute("checkoutAvailable", Boolean.FALSE.toString());			
			}
			
			if (DEBUG) {
				log.debug("Fetching Alerts Serviced List.");
			}

			List alertsServicedList = _alertService.getAlertsServiced();
			
			// size() is called without a null check, so getAlertsServiced must return a list. An
			// empty list only produces a debug message and is still put on the request.
			if (alertsServicedList.size() <= 0 && DEBUG) {
				log.debug("No alerts reviewed by user.");
		    }
			
		    req.setAttribute("alertsServicedList", alertsServicedList);
		    
		}
		
	    // Fetch Notifications
		Integer days = config.getInt("analyst.notifications.expirationDays");
		
		// Notifications older than the configured number of days are not fetched, and the value
		// falls back to 7 when the property is unset.
		if (days == null) {
			days = new Integer(7);
		}
		
		List notifications =_groupService.getNotifications(days);
		req.setAttribute("notifications", notifications);
		// reset the new notifications flag
		session.removeAttribute("newNotifications");
		// reset the poll notifications time
		Date pollNotificationsTime = new Date();
		// Removing newNotifications and moving the poll time to now means
		// NotificationActions.pollNotifications only raises its flag for notifications that arrive
		// after this page is shown.
		session.setAttribute("pollNotifications", pollNotificationsTime);
		
		// Clear out search results unless they are to be kept.
		String keepSearchResults = req.getParameter("keepSearchResults");
		
		// Boolean.valueOf is true only for "true" in any case. So "TRUE" keeps the search results,
		// but "yes", "1" or a missing parameter clears all four search attributes.
		if(StringUtil.isEmpty(keepSearchResults) || !Boolean.valueOf(keepSearchResults)) {
			session.removeAttribute("searchParams");	
			session.removeAttribute("searchResultsList");
			session.removeAttribute("searchType");			
			session.removeAttribute("alertId");
		}
		
		List searchTypes = _entitySearchService.getSearchTypes();
		
		session.setAttribute("searchTypes", searchTypes);
		
		LocalizedCalendarUtil.configureRequest(req);
		
		// Configure caching on the request and/or clear the cache
		SensitiveDataRequestCache cache =
				(SensitiveDataRequestCache) session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
		// The first visit in a session creates the cache. Every later visit empties it through
		// clearSensitiveData before the page is built.
		if(cache == null) {
			// Create a cache in the session
			session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
		} else {
			// Clear existing contents from the cache
			cache.clearSensitiveData();
		}

		// The returned flag says whether this page shows sensitive data masked, and it feeds the
		// audit line below.
		boolean masked = MaskingWebUtil.configureRequest(req);
		
		if (audit.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("Opened summary with sensitive data %s.", AuditUtil.formatMasked(masked)));
			boolean viewSensitiveData = _authorizationManager.isAuthorizedForPrivilege("VWSENSDATA");
			// Revealed entities are listed only when the user lacks VWSENSDATA but the page is
			// unmasked. The lists are read back from attributes set earlier, and any may be null,
			// for example checkedOutAlerts when nothing is checked out.
			if (!viewSensitiveData && !masked) {
				// list what fields appear revealed on the summary so they may be audited later
				// alerts checked out
				appendDTMListItems(sb, "\nRevealed checked out alerts: ", (List<DataTransferMap<String, Object>>) req.getAttribute("checkedOutAlerts"));
				// alerts serviced
				appendDTMListItems(sb, "\nRevealed serviced alerts: ", (List<DataTransferMap<String, Object>>) req.getAttribute("alertsServicedList"));
				// searched results (if there are some because the page was reentered)
				appendDTMListItems(sb, "\nRevealed searched results: ", (List<DataTransferMap<String, Object>>) session.getAttribute("searchResultsList"));
				// work list
				appendWorkListItems(sb, "\nRevealed work list items: ", (List<WorkListItem>) session.getAttribute("workList"));
			}
			audit.info(sb.toString());
		}
		
    	return mapping.findForward("analystMain");
    }
    
    /**
     * The entity type is taken from "type" if that value is an EntityType, otherwise from
     * "entityType". An entry where neither is an EntityType is skipped. Entries are appended one
     * after another with no separator added here.
     */
    private void appendDTMListItems(StringBuilder sb, String preText, List<DataTransferMap<String,Object>> list) {
    	if (list != null && !list.isEmpty()) {
    		sb.append(preText);
    		for (DataTransferMap<String,Object> dtm : list) {
    			if(dtm.get("type") instanceof EntityType) {
    				sb.append(AuditUtil.formatEntity((EntityType)dtm.get("type"), dtm.getString("entityID")));
    			} else if(dtm.get("entityType") instanceof EntityType){
    				sb.append(AuditUtil.formatEntity((EntityType)dtm.get("entityType"), dtm.getString("entityID")));
    			}
    		}
    	}
    }
    
    /**
     * Appends each work-list item's formatted entity after preText. Nothing, including preText, is
     * written for a null or empty list.
     */
    private void appendWorkListItems(StringBuilder sb, String preText, List<WorkListItem> list) {
    	if (list != null && !list.isEmpty()) {
    		sb.append(preText);
    		for (WorkListItem wli : list) {
    			sb.append(AuditUtil.formatEntity(wli.getEntityType(), wli.getEntityID()));
    		}
    	}
    }
    
	@CSRFProtect
    public ActionForward addToWorkList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		// The CSRF check runs before the session or form is touched.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		HttpSession session = req.getSession();
        // The work list is created on demand and stored in the session right away, so it exists
        // even if adding the item fails below.
        List workList = (List) session.getAttribute("workList");
        
        if(workList == null) {
            workList = new ArrayList();
            session.setAttribute("workList", workList);        	
        }

        
        WorkListForm wForm = (WorkListForm) form;
        WorkListItem item = new WorkListItem();
        // The status starts as "failure" and becomes "success" only when a new item is actually
        // appended.
        req.setAttribute("actionStatus", "failure");
        
        try {
        	// Form properties are copied first, and the values from the sensitive-data cache then
        	// overwrite the entity and contact fields. The cache entry is looked up by the
        	// request's "dataKey".
        	BeanUtils.copyProperties(item, wForm);
        	Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        	
			// The parent entityID and type may be null
			if (entityData.get("parentEntityID") != null &&
				entityData.get("parentEntityType") != null) {
				item.setParentEntityID((String)entityData.get("parentEntityID"));
				item.setParentEntityType(EntityType.valueOf((String)entityData.get("parentEntityType")));
			}
			item.setContactID((String)entityData.get("contactID"));
			item.setContactType(EntityType.valueOf((String)entityData.get("contactType")));
			item.setEntityID((String)entityData.get("entityID"));
			item.setEntityType((String)entityData.get("entityType"));
			item.setOrgNodeName((String)entityData.get("orgNodeName"));
			
        	// An item that equals one already in the list is not added again, so the status stays
        	// "failure".
        	if (!workList.contains(item)) {
        		workList.add(item);
        		req.setAttribute("actionStatus", "success");
        	}
		} catch (Exception e) {
			// Any failure is caught here, so the client sees "failure" rather than an error page.
			// This includes a cache lookup failure and a contact type that EntityType.valueOf
			// rejects.
			e.printStackTrace();
			if (ERROR) {
				log.error("Error fetching work list from form:" + e.getMessage());
			}
		}  

        return mapping.findForward("actionStatus");   	
    }
    
	@CSRFProtect
    public ActionForward removeFromWorkList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		// The CSRF check runs first. Without an existing work list the request is treated as a
		// navigation error.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	
		HttpSession session = req.getSession();
        List workList = (List) session.getAttribute("workList");

        if(workList == null) {
        	throw new NavigationException();
        }
        
        // The probe carries only the entity ID and type. remove() drops the first stored item that
        // WorkListItem.equals matches to it, and does nothing when none matches.
        WorkListItem temp = new WorkListItem();
        Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        temp.setEntityID((String)entityData.get("entityID"));
        temp.setEntityType((String)entityData.get("entityType"));
        
        workList.remove(temp);

        return mapping.findForward("analystMainMenu");
    }	
	
	/**
	 * A missing limit disables checkout, and a limit of 0 means there is no cap. Otherwise
	 * checkout is allowed while the number held is below the limit.
	 */
	private boolean isCheckoutAvailable(int cAlertsNum, Integer maxAlerts) {
		return (maxAlerts != null && (maxAlerts == 0 || maxAlerts > cAlertsNum ));
	}
	/**
	 * Pops the named tab out, remembering it in the session, and redirects to the tab's URL.
	 */
	public ActionForward popoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
    	HttpSession session = getExistingSession(req);
    	TabList tabList = getTabList(session);
    	
		String tabName = req.getParameter("tabName");

		String path = "";
		// The loop does not stop at the first match, so if names repeat the last matching tab's
		// URL is used. "popoutTab" is recorded only when a name matches.
		for (Tab tab : tabList) {
			if (tab.getName().equals(tabName)) {
				session.setAttribute("popoutTab", tabName);
				path = tab.getUrl();
			}
		}
		
		// An unknown or missing tabName leaves path empty and raises NavigationException. In that
		// case no redirect happens and "popoutTab" is unchanged.
		if (StringUtils.isEmpty(path)) {
			throw new NavigationException();
		}
		
		// The tab URL is redirected to as a path beginning with "/".
		return new ActionRedirect("/" + path);
	}
	
	public ActionForward popinTab(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
    	HttpSession session = getExistingSession(req);
    	TabList tabList = getTabList(session);
		
		// Get the tab to be popped in, if none exists, it isn't a popped tab and we should not go further.
		String tabName = (String)session.getAttribute("popoutTab");
		// The stored tab name is removed before either branch runs, so a pop-in ends the pop-out
		// state even when the blank page is chosen or the URL lookup fails.
		session.removeAttribute("popoutTab");

		String preventDefault = req.getParameter("preventDefault");
		
		// A non-blank preventDefault sends the user to the blank page instead of the tab's URL.
		if (StringUtils.isBlank(preventDefault)) {
			// With no stored tab name, no tab matches, and getTabURL throws NavigationException.
			String path = getTabURL(tabList, tabName);
			
			return new ActionRedirect("/" + path);
		}
		else{
			return new ActionRedirect(mapping.findForward("showBlankPage"));
		}
	}
	
	public ActionForward refreshPopoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		HttpSession session = getExistingSession(req);
    	TabList tabList = getTabList(session);
		
		// Get the tab to be refreshed, if none exists, it isn't a popped tab and we should not go further.
		String tabName = (String)session.getAttribute("popoutTab");
		// Unlike popinTab, this leaves "popoutTab" in the session, so the popped-out tab can be
		// refreshed any number of times.
		String path = getTabURL(tabList, tabName);
		
		return new ActionRedirect("/" + path);
	}
	
	/**
	 * getSession(false) does not create a session, so a request without one becomes a
	 * NavigationException.
	 */
	private HttpSession getExistingSession(HttpServletRequest req) throws NavigationException {

		HttpSession session = req.getSession(false);
		if (session == null) {
			throw new NavigationException();
		}
		return session;
	}
	
	/**
	 * Every tab action needs a TabList in the session and treats its absence as a navigation
	 * error.
	 */
	private TabList getTabList(HttpSession session) throws NavigationException {
    	
    	TabList tabList = (TabList) session.getAttribute("tabList");
    	
    	if (tabList == null) {
    		throw new NavigationException();
    	}
    	
    	return tabList;
	}
	
	/**
	 * Uses the same last-match rule as popoutTab. A null or unknown name, or a tab whose URL is
	 * empty, results in NavigationException.
	 */
	private String getTabURL(TabList tabList, String tabName) throws NavigationException {

		String path = "";
		for (Tab tab : tabList) {
			if (tab.getName().equals(tabName)) {
				path = tab.getUrl();
			}
		}
		if (StringUtils.isEmpty(path)) {
			throw new NavigationException();
		}
		return path;
	}
}
