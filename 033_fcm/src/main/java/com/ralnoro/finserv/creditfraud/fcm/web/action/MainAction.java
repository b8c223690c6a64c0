package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.common.web.Tab;
import com.ralnoro.finserv.creditfraud.common.web.TabList;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class MainAction extends DispatchAction {
	private static final Log log = LogFactory.getLog(MainAction.class);
	private static final boolean DEBUG = log.isDebugEnabled();
	private static final boolean ERROR = log.isErrorEnabled();

	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private StrategyService _strategyService = (StrategyService) _appRegistry.getBean("strategyService");
	private AlertService _alertService;
	private EntitySearchService _entitySearchService;
	private GroupService _groupService = (GroupService) _appRegistry.getBean("groupService");
	private AuthorizationManager _authorizationManager;
	private ConfigurationService _configService;

	public MainAction() {
		_alertService = (AlertService) _appRegistry.getBean("alertService");
		_entitySearchService = (EntitySearchService) _appRegistry.getBean("entitySearchService");
		_authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
		_configService = (ConfigurationService) _appRegistry.getBean("configurationService");
	}
	
	/**
	 * An action method for viewing the initial Application Main Menu page
	 */
	public ActionForward viewAppMain(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		if (_authorizationManager.isAuthorizedForPrivilege("GENMANAGER")) {
			return mapping.findForward("managerMain");
		}
		if (_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")) {
			return mapping.findForward("managerMain");
		}

		throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
	}

	/**
	 * An action method for viewing the initial Analyst Main Menu page
	 */
	public ActionForward viewAnalystMain(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		if (!_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")) { //for non-analysts, this URL doesn't exist
			throw new NavigationException();
		}
	
		final DataTransferMap<String, String> config = _configService.getSystemPropertyValuesByType("AnalystWorkstation");
		
		if (StringUtil.isEmpty(_groupService.getUserGroupCode())) {
			req.setAttribute("confirmationMessage", "fcm.mainAction.viewAnalystMain.msg1.txt");

			req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.mainAction.viewAnalystMain.msg2.txt", Collections.list(req.getLocales())));
			return mapping.findForward("analystMainException");
		}
		
		res.addHeader("Cache-Control", "max-age=2, must-revalidate");

		HttpSession session = req.getSession();
		
		/*
		 * Adds an alertSessionActivationListener to session if it doesn't exist
		 */
		if (session.getAttribute("alertSessionActivationListener") == null) session.setAttribute("alertSessionActivationListener", new AlertSessionActivationListener());

		/*
		 * Creates the analyst session attribute if it doesn't exist in the session
		 */
		if (session.getAttribute("analystSession") == null) session.setAttribute("analystSession", new AnalystSession());
			
		//list checked out alerts (only if authorized for VIEWALERT)
		if (DEBUG) log.debug("Fetching checked out alerts.");
		if (_authorizationManager.isAuthorizedForPrivilege("VIEWALERT")) {
			Set<Long> cAlertIDSet = new HashSet<Long>();
			
			final List<DataTransferMap<String, Object>> cAlerts = _alertService.getCheckedOutAlerts();
			
			int cAlertsNum = 0;
			
			// check to see if there are alerts checked out
			if (ListUtil.isEmpty(cAlerts)) {
				session.removeAttribute("strategySession");
				session.removeAttribute("currentAlert");
				// get strategy list if authorized for DIRECT
				if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")) {
					if (DEBUG) log.debug("Fetching strategy list.");
					final List<Map<String, Object>> strategyList = _strategyService.getAlertServicingStrategyList();
					
					if (!ListUtil.isEmpty(strategyList)) {
						session.setAttribute("strategyList", strategyList);
						req.setAttribute("showSuspendedAlertCount", _configService.getSystemPropertyValueAsBoolean("analyst.alert.suspend.enabled", false));
					} else {
						session.removeAttribute("strategyList");
						if (DEBUG) log.debug("No strategies found for user.");
					}
				}
				
			} else {
				// display checked out alerts if they exist
				req.setAttribute("checkedOutAlerts", cAlerts);
				for (DataTransferMap<String, Object> alert : cAlerts) {
					cAlertIDSet.add(alert.getLong("alertID"));
				}
				
				cAlertsNum = cAlerts.size();
			}
			
			//list of all alertIDs currently checked out by the analyst.
			session.setAttribute("checkoutAlertIDSet", cAlertIDSet);
			
			final Integer maxAlerts = config.getInt("analyst.maxNumberOfAlerts");
			if (isCheckoutAvailable(cAlertsNum, maxAlerts)) {
				req.setAttribute("checkoutAvailable", "true");
			} else req.setAttribute("checkoutAvailable", "false");
			
			//list alerts serviced by the current user
			if (DEBUG) log.debug("Fetching Alerts Serviced List.");
			List<DataTransferMap<String, Object>> alertsServicedList = _alertService.getAlertsServiced();
			if (alertsServicedList.size() <= 0 && DEBUG) {				
				log.debug("No alerts reviewed by user.");				
			}
			req.setAttribute("alertsServicedList", alertsServicedList);
		}

		
		Integer days = config.getInt("analyst.notifications.expirationDays");
		if (days == null) {
			days = new Integer(7); //default to 7 days
		}
		List<Map<String, Object>> notifications = _groupService.getNotifications(days);
		req.setAttribute("notifications", notifications);
		session.removeAttribute("newNotifications");

		Date pollNotificationsTime = new Date();
		session.setAttribute("pollNotifications", pollNotificationsTime);
			
		/*
		 * Clear the previously searched entity info if the request did not specify to keep the search results
		 */
		String keepSearchResults = req.getParameter("keepSearchResults");
		if (StringUtil.isEmpty(keepSearchResults) || !Boolean.valueOf(keepSearchResults)) {
			session.removeAttribute("searchParams");
			session.removeAttribute("searchResultsList");
			session.removeAttribute("searchType");
			session.removeAttribute("alertId");
		}
		
		List<EntityType> searchTypes = _entitySearchService.getSearchTypes();
		session.setAttribute("searchTypes", searchTypes);
		
		LocalizedCalendarUtil.configureRequest(req);
		SensitiveDataRequestCache cache = (SensitiveDataRequestCache) session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
		if(cache == null){
			session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
		}else{
			cache.clearSensitiveData();
		}

		MaskingWebUtil.configureRequest(req);
		
		return mapping.findForward("analystMain");
	}

	/**
     * Add an entity to the analyst work list.
     * 
     * @param form The WorkListForm which is used to add entity information.
     */
    @CSRFProtect
    public ActionForward addToWorkList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse response)
            throws ApplicationException {
    	//Check the CSRF protection to handle a malicious form submissions
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        final HttpSession session = req.getSession();
        List workList = (List) session.getAttribute("workList"); //this is the list of WorkListItems
        if (workList == null) {
            workList = new ArrayList();
            session.setAttribute("workList", workList);
        }

        final WorkListForm wForm = (WorkListForm) form;
        final WorkListItem item = new WorkListItem();

        //set the default status as failure...we'll set it to success later in the method if successful.
        req.setAttribute("actionStatus", "failure");

        try {
            BeanUtils.copyProperties(item, wForm);
            
            Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
            
            if(entityData.get("parentEntityID") != null && entityData.get("parentEntityType") != null) {
            	item.setParentEntityID((String) entityData.get("parentEntityID"));
            	item.setParentEntityType(EntityType.valueOf((String) entityData.get("parentEntityType")));
            }
            item.setContactID((String) entityData.get("contactID"));
            item.setContactType(EntityType.valueOf((String) entityData.get("contactType")));
            item.setEntityID((String) entityData.get("entityID"));
            item.setEntityType((String) entityData.get("entityType"));
            item.setOrgNodeName((String) entityData.get("orgNodeName"));
            

            //don't add the added contact if it's already in the work list
            if (!workList.contains(item)) {
                workList.add(item);
                req.setAttribute("actionStatus", "success");
            }
        } catch (final Exception e) {
        	e.printStackTrace();
            if (ERROR) log.error("Error fetching work list from form:" + e.getMessage());
        }

        return mapping.findForward("actionStatus");
    }

    @CSRFProtect
    public ActionForward removeFromWorkList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse response) throws ApplicationException {
    	//Check the CSRF protection to handle a malicious form submissions
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        final HttpSession session = req.getSession();
        final List workList = (List) session.getAttribute("workList");
        if (workList == null) {
            throw new NavigationException();
        }
        final WorkListItem temp = new WorkListItem();
        
        Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        
        temp.setEntityID((String) entityData.get("entityID"));
        temp.setEntityType((String) entityData.get("entityType"));
        workList.remove(temp);

        return mapping.findForward("analystMainMenu");
    }
    
    private boolean isCheckoutAvailable(int cAlertsNum, Integer maxAlerts) {
    	//checkout is available if unlimited alerts may be checked out (maxAlerts == 0)
    	//or fewer than the maximum number of alerts are checked out
    	return (maxAlerts != null && (maxAlerts == 0 || maxAlerts > cAlertsNum));
    }
    
    /**
     * Pops out the tab named by the request parameter tabName.
     */
    public ActionForward popoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException{
    	
    	HttpSession session = getExistingSession(req);
    	TabList tabList = getTabList(session);
    	
    	String tabName = req.getParameter("tabName");
    	String path = "";
    	
    	//look for the tab URL
    	for(Tab tab : tabList){
    		
    		if(tab.getName().equals(tabName)){
    			//set the popout tab name in the session so that
    			//we can find it when we return
    			session.setAttribute("popoutTab", tabName);
    			
    			//get the path from the tab
    			path = tab.getUrl();
    		}
    	}
    	
    	//if we can't find a matching tab, then throw
    	if(StringUtils.isEmpty(path))
    		throw new NavigationException();
    	
    	return new ActionRedirect("/"+path);
    	
    }
    
    /**
     * Allows for pop in of a tab.  The tab name is saved in a session attribute.
     * Only one tab may be popped out at a time.  Once popped in, that attribute
     * is removed.
     */
    public ActionForward popinTab(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException{
    	
    	HttpSession session = getExistingSession(req);
    	TabList tabList = getTabList(session);
    	
    	//get the name of the tab to pop in
    	String tabName = (String)session.getAttribute("popoutTab");
    	
    	//remove the session attribute
    	session.removeAttribute("popoutTab");
    	
    	String preventDefault = req.getParameter("preventDefault");
    	
    	//if no preventDefault param, then just redirect
    	if(StringUtils.isBlank(preventDefault) ){
    	
    		//look for the tab URL
    		String path = getTabURL(tabList, tabName);
    		
    		return new ActionRedirect("/"+path);
    	}else{
    		return new ActionRedirect(mapping.findForward("showBlankPage"));
    	}
    }
    
    public ActionForward refreshPopoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException{
    	
    	HttpSession session = getExistingSession(req);
    	TabList tabList = getTabList(session);
    	
    	//get the name of the popped out tab
    	String tabName = (String)session.getAttribute("popoutTab");
    	
    	//look for the tab URL
		String path = getTabURL(tabList, tabName);
		
    	return new ActionRedirect("/"+path);
    }
    
    private HttpSession getExistingSession(HttpServletRequest req) throws NavigationException{
    	HttpSession session = req.getSession(false);
    	
    	if(session == null) throw new NavigationException();
    	
    	return session;
    }
    
    private TabList getTabList(HttpSession session) throws NavigationException{
    	//if no tab list, then throw
    	TabList tabList = (TabList)session.getAttribute("tabList");
    	if(tabList == null)
    		throw new NavigationException();
    	
    	return tabList;
    }
    
    private String getTabURL(TabList tabList, String tabName) throws NavigationException{
    	String path = "";
    	
    	//look for the tab URL
    	for(Tab tab : tabList){
    		
    		if(tab.getName().equals(tabName)){
    			//get the path from the tab
    			path = tab.getUrl();
    		}
    	}
    	
    	//if we can't find a matching tab, then throw
    	if(StringUtils.isEmpty(path))
    		throw new NavigationException();
    	
    	return path;
    	
    }
}
