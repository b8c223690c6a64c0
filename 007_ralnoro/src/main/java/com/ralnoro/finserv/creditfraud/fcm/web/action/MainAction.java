/*
 * Serves the analyst and manager portal screens as a Struts DispatchAction, so each public method
 * is one dispatch target with the standard mapping, form, request and response arguments.
 * viewAnalystMain prepares the analyst summary: it checks privileges, releases earlier checkouts,
 * loads alerts, strategies, notifications and search types, resets per-view session state and
 * writes an audit line. The work-list methods keep a List of WorkListItem in the session under
 * "workList", filled from the sensitive-data cache that viewAnalystMain creates or clears. The tab
 * methods read the session "tabList" and store or clear the "popoutTab" attribute to pop a manager
 * tab out and back in. Services are looked up from the AppRegistry once per action instance.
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
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutCount;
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
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.Tab;
import com.ralnoro.finserv.creditfraud.webapp.web.TabList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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

public class MainAction extends DispatchAction
{
    /** The Constant audit. */
    private static final Logger audit = LogManager.getLogger("Audit.Analyst.MainActions");

    private static final Log log = LogFactory.getLog(MainAction.class);
    
    /** if debug is enabled from the logging level */
    private static final boolean DEBUG = log.isDebugEnabled();

    private static final boolean ERROR = log.isErrorEnabled();

    /**
     * Field initializers run before the constructor body, so _appRegistry is set before the
     * strategy and group lookups below and before the lookups in the constructor.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    
    private StrategyService _strategyService = (StrategyService) _appRegistry.getBean("strategyService");

    private AlertService _alertService;
    
    private EntitySearchService _entitySearchService;
    
    private GroupService _groupService = (GroupService) _appRegistry.getBean("groupService");
    
    private AuthorizationManager _authorizationManager;
    
    private ConfigurationService _configService;

    /** Cached audit annotation of viewAnalystMain, handed to the audit context. */
    private static Audit viewAnalystMainAudit;
   
    /**
     * constructor
     */
    public MainAction()
    {
        // Each bean is cast to its service type, so a registry entry of another type fails here
        // with ClassCastException when the action is constructed.
        _alertService = (AlertService) _appRegistry.getBean("alertService");
        _entitySearchService = (EntitySearchService) _appRegistry.getBean("entitySearchService");
        _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
        _configService = (ConfigurationService) _appRegistry.getBean("configurationService");
    }
    
    /**
     * Routes the user to the manager portal
     * 
     * @throws ApplicationException if the user has neither manager nor view privilege
     */
    public ActionForward viewAppMain(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest req,
                                     HttpServletResponse res) throws ApplicationException
    {
        // Both GENMANAGER and VIEWACCT lead to the same "managerMain" forward; this method does
        // not tell full access from read-only access, it only refuses users who hold neither
        // privilege.
        if (_authorizationManager.isAuthorizedForPrivilege("GENMANAGER")) {
            // ensure the user has the right privilege and route to the manager area
            return mapping.findForward("managerMain");
        }else if(_authorizationManager.isAuthorizedForPrivilege("VIEWACCT")){
            // just provide a read only access
            return mapping.findForward("managerMain");
        }else {
            // else throw error on missing privileges
            throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
        }
    }
    
    /**
     * Populate details needed for the analyst portal
     * 
     * @throws ApplicationException
     */
    @Audit(action="VIEW")
    public ActionForward viewAnalystMain(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest req,
                                     HttpServletResponse res) throws ApplicationException
    {
        // The finally block clears the audit context on every exit, including the
        // NavigationException and the early "analystMainException" return, so the context added
        // next never outlives the request.
        try
        {
	        // Add the audit context
	        AuditContextAspect.aspectOf().addAuditContext(req, getViewAnalystMainAudit());

	        audit.debug("Opening sumamry ...");
	        
	        // Checked after the audit context is added, so a refused view still runs inside that
	        // context until the finally block clears it.
	        if (!_authorizationManager.isAuthorizedForPrivilege("VIEWACCT"))
	        {
	            throw new NavigationException();
	        }
	        
	        // Holds the AnalystWorkstation system properties; it supplies the checkout limit and
	        // the notification expiry days read further down.
	        DataTransferMap config = _configService.getSystemPropertyValuesByType("AnalystWorkstation");
	        
	        // A user with no group code goes to the error page: the message key goes on the
	        // request as is, while errorMessage is resolved now against the request's preferred
	        // locales.
	        if (StringUtil.isEmpty(_groupService.getUserGroupCode()))
	        {
	            audit.error("Open analyst workstation failed, no group assigned.");
	            req.setAttribute("confirmationMessage", "fcm.mainAction.viewAnalystMain.msg1.txt");
	    		req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.mainAction.viewAnalystMain.msg2.txt", 
	    									Collections.list(req.getLocales())));
	            return mapping.findForward("analystMainException");
	        }
	
	        // Lets a browser reuse the page for at most two seconds before it must revalidate.
	        res.addHeader("Cache-Control", "max-age=2, must-revalidate");
	        
	        // make sure that all the analyst session holders are active
	        HttpSession session = req.getSession();
	        // Listener and AnalystSession are created only when absent, so state they already hold
	        // in this session is kept across repeated visits to the summary.
	        if (session.getAttribute("alertSessionActivationListener") == null)
	            session.setAttribute("alertSessionActivationListener", new AlertSessionActivationListener());
	        
	        if (session.getAttribute("analystSession") == null)
	            session.setAttribute("analystSession", new AnalystSession());
	        
	        // release the currently checked out alerts
	        uncheckoutAndUnsuspand(session);
	        
	        // clear the serviceMode flag
	        session.removeAttribute("serviceMode");
	
	        // check if there are any alerts checked out AND fetch them
	        if (DEBUG)
	            log.debug("Fetching checked out alerts.");
	        
	        // Without VIEWALERT none of the checked-out, serviced or checkout-count attributes are
	        // set, and the audit block below then finds null lists and skips them.
	        if (_authorizationManager.isAuthorizedForPrivilege("VIEWALERT"))
	        {
	            Set checkedOutAlerts = new HashSet();
	            List cAlerts = _alertService.getCheckedOutAlerts();
	            // Capacity comes from analyst.maxNumberOfCheckouts; with an empty checked-out list
	            // nothing is added, so checkoutAvailable depends only on that configured limit.
	            AlertCheckoutCount checkouts = new AlertCheckoutCount(config.getInt("analyst.maxNumberOfCheckouts"));
	            int cAlertsNum = 0;
	            // No alerts checked out: strategy and current-alert state are dropped, and users
	            // with DIRECT get a fresh strategy list, or lose the stale one when the service
	            // returns none.
	            if(ListUtil.isEmpty(cAlerts)){
	                session.removeAttribute("strategySession");
	                session.removeAttribute("currentAlert");
	                if (_authorizationManager.isAuthorizedForPrivilege("DIRECT")){
		                if (DEBUG)
		                    log.debug("Fetching strategy list.");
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
	            }else{
	                // Alerts are still checked out: they are shown on the page and counted toward
	                // the limit, and currentAlert is dropped in this branch too.
	                req.setAttribute("checkedOutAlerts", cAlerts);
	                checkouts.addCheckoutCounts(cAlerts);
	                session.removeAttribute("currentAlert");
	            }
	            // Replaces the count object that uncheckoutAndUnsuspand just read, so the next
	            // visit releases the alerts counted here.
	            session.setAttribute("checkoutAlertIDSet", checkouts);
	            req.setAttribute("checkoutAvailable", checkouts.isCheckoutAvailable());
	            // fetch alerts serviced
	            if (DEBUG)
	                log.debug("Fetching Alerts Serviced List.");
	            List alertsServicedList = _alertService.getAlertsServiced();
	            if (alertsServicedList.size() <= 0 && DEBUG)
	                log.debug("No alerts reviewed by user.");
	    
	            req.setAttribute("alertsServicedList", alertsServicedList);
	        }
	        
	        // Falls back to 7 when the property is unset, so getNotifications(7) fetches the
	        // notifications within the default expiry window.
	        Integer days = config.getInt("analyst.notifications.expirationDays");
	        if(days == null){
	            days = new Integer(7);
	        }
	        List notifications = _groupService.getNotifications(days);
	        req.setAttribute("notifications", notifications);
	
	        // reset the notifications hit flag
	        session.removeAttribute("newNotifications");
	
	        // start fresh for new polling
	        Date pollNotificationsTime = new Date();
	        // NotificationActions.pollNotifications reads this timestamp and the newNotifications
	        // flag removed above, so polling restarts from this moment without a stale alert.
	        session.setAttribute("pollNotifications", pollNotificationsTime);
	
	        String keepSearchResults = req.getParameter("keepSearchResults");
	        // Boolean.valueOf is true only for "true" in any case; a missing value or something
	        // like "yes" or "1" clears all four search attributes.
	        if (StringUtil.isEmpty(keepSearchResults) || !Boolean.valueOf(keepSearchResults)) {
	            session.removeAttribute("searchParams");
	            session.removeAttribute("searchResultsList");
	            session.removeAttribute("searchType");
	            session.removeAttribute("alertId");
	        }
	        
	        List searchTypes = _entitySearchService.getSearchTypes();
	        session.setAttribute("searchTypes", searchTypes);
	
	        // Add localized calendar settings to the request
	        LocalizedCalendarUtil.configureRequest(req);
	        // Add sensitive data request cache to the session
	        SensitiveDataRequestCache cache = (SensitiveDataRequestCache) session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
	        // A new cache is made on first visit and an existing one is emptied, so dataKey values
	        // from an earlier view no longer resolve in addToWorkList or removeFromWorkList.
	        if(cache == null) {
	        	session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
	        }
	        else{
	        	cache.clearSensitiveData();
	        }
	        // Configure sensitive data masking for the request
	        boolean masked = MaskingWebUtil.configureRequest(req);
	        
	        // The message is built only when audit INFO is on, so the privilege check and list
	        // walks cost nothing otherwise.
	        if(audit.isInfoEnabled()) {
	        	StringBuilder sb = new StringBuilder();
	        	sb.append(String.format("Opened summary with sensitive data %s.", AuditUtil.formatMasked(masked)));
	        	boolean viewSensitiveData = _authorizationManager.isAuthorizedForPrivilege("VWSENSDATA");
	        	// Entities are listed only when data was shown unmasked to a user without
	        	// VWSENSDATA; e.g. masked=false and no VWSENSDATA appends each non-empty list
	        	// below under its own heading.
	        	if(!viewSensitiveData && !masked){
		        	appendDTMListItems(sb, "\nRevealed checked out alerts: ", (List<DataTransferMap<String, Object>>)req.getAttribute("checkedOutAlerts"));
		        	appendDTMListItems(sb, "\nRevealed serviced alerts: ", (List<DataTransferMap<String, Object>>)req.getAttribute("alertsServicedList"));
		        	// searchResultsList is read after the possible removal above, so it is listed
		        	// only when keepSearchResults was true.
		        	appendDTMListItems(sb, "\nRevealed searched results: ", (List<DataTransferMap<String, Object>>)session.getAttribute("searchResultsList"));
		        	appendWorkListItems(sb, "\nRevealed work list items: ", (List<WorkListItem>)session.getAttribute("workList"));
	        	}
	        	audit.info(sb.toString());
	        }
	        
	        return mapping.findForward("analystMain");
        }finally{
        	// Remove audit context
        	AuditContextAspect.aspectOf().clearAuditContext(req);
        }
    }

    private static Audit getViewAnalystMainAudit()
    {
        if (viewAnalystMainAudit == null)
        {
            try
            {
                viewAnalystMainAudit = MainAction.class.getDeclaredMethod("viewAnalystMain", ActionMapping.class, ActionForm.class,
                        HttpServletRequest.class, HttpServletResponse.class).getAnnotation(Audit.class);
            }
            catch (NoSuchMethodException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return viewAnalystMainAudit;
    }
    
    /**
     * A null or empty list adds nothing, not even the heading. Each map is named by its "type" key
     * when that holds an EntityType, else by "entityType"; maps with neither are skipped, so the
     * heading can appear with no entries after it. No separator is added between entries here.
     */
    private void appendDTMListItems(StringBuilder sb, String preText, List<DataTransferMap<String, Object>> list){
    	if(list == null || list.isEmpty()){
    		return;
    	}
    	sb.append(preText);
    	for(DataTransferMap<String, Object> dtm: list){
    		if(dtm.get("type") instanceof EntityType){
    			sb.append(AuditUtil.formatEntity((EntityType)dtm.get("type"), dtm.getString("entityID")));
    		}else if (dtm.get("entityType") instanceof EntityType){
    			sb.append(AuditUtil.formatEntity((EntityType)dtm.get("entityType"), dtm.getString("entityID")));
    		}
    	}
    }
    
    /**
     * Every item is formatted from its own entity type and ID, with nothing skipped; as above, an
     * empty or null list adds no heading.
     */
    private void appendWorkListItems(StringBuilder sb, String preText, List<WorkListItem> list){
    	if(list == null || list.isEmpty()){
    		return;
    	}
    	sb.append(preText);
    	for(WorkListItem wli: list){
    		sb.append(AuditUtil.formatEntity(wli.getEntityType(), wli.getEntityID()));
    	}
    }
    
    /**
     * The aspect check runs first, before the session is touched or the form is read.
     */
    @CSRFProtect
    public ActionForward addToWorkList(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest req,
                                       HttpServletResponse res) throws ApplicationException
    {
        // Check CSRF attacks
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
        // The list is created and stored in the session before it is filled, so the add below
        // changes the list the session already holds.
        HttpSession session = req.getSession();
        List workList = (List) session.getAttribute("workList");
        if (workList == null)
        {
            workList = new ArrayList();
            session.setAttribute("workList", workList);
        }

        WorkListForm wForm = (WorkListForm) form;
        WorkListItem item = new WorkListItem();
        // Starts as "failure" and turns to "success" only when a new item is added; a duplicate
        // item or any exception while building it leaves "failure" in place.
        req.setAttribute("actionStatus", "failure");
        try
        {
            // Form values are copied first; the cache values set below then replace the contact,
            // entity and org-node fields on the item.
            BeanUtils.copyProperties(item, wForm);
            // Entity values come from the session cache under the request's dataKey, not from
            // request parameters; getSession(false) does not create a session.
            Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
            // Parent fields are set only when both parent ID and type exist. The contact type has
            // no such check, so a missing contactType makes valueOf throw, which the catch below
            // reduces to "failure".
            if (entityData.get("parentEntityID")!=null && entityData.get("parentEntityType")!=null) {
                item.setParentEntityID((String) entityData.get("parentEntityID"));
                item.setParentEntityType(EntityType.valueOf((String) entityData.get("parentEntityType")));
            }
            item.setContactID((String) entityData.get("contactID"));
            item.setContactType(EntityType.valueOf((String) entityData.get("contactType")));
            item.setEntityID((String) entityData.get("entityID"));
            item.setEntityType((String) entityData.get("entityType"));
            
            item.setOrgNodeName((String) entityData.get("orgNodeName"));
            
            // contains uses WorkListItem.equals, so an item equal to one already listed is not
            // added twice.
            if (!workList.contains(item))
            {
                workList.add(item);
                req.setAttribute("actionStatus", "success");
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            if (ERROR){
            	log.error("Error fetching work list from form:" + e.getMessage());
            }
        }
        return mapping.findForward("actionStatus");
    }

    @CSRFProtect
    public ActionForward removeFromWorkList(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest req,
                                            HttpServletResponse res) throws ApplicationException
    {
        // Check CSRF attacks
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
        HttpSession session = req.getSession();

        // taint checking, make sure the workList exists in session
        List workList = (List) session.getAttribute("workList");
        // A missing work list ends in NavigationException instead of silently doing nothing.
        if (workList == null)
        {
            throw new NavigationException();
        }
        
        // Only entityID and entityType are set on this probe item, and List.remove(Object) drops
        // the first element equal to it by WorkListItem.equals; when none matches the list stays
        // as is and the same forward is returned.
        WorkListItem temp = new WorkListItem();
        Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        temp.setEntityID((String) entityData.get("entityID"));
        temp.setEntityType((String) entityData.get("entityType"));
        workList.remove(temp);
        return mapping.findForward("analystMainMenu");
    }

    public ActionForward popoutTab(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest req,
                                   HttpServletResponse res) throws ApplicationException
    {
        // Like the other tab methods, this needs an existing session and its "tabList"; if either
        // is missing it throws NavigationException.
        HttpSession session = getExistingSession(req); 
        
        TabList tabList = getTabList(session);
        
        String tabName = req.getParameter("tabName");
        
        // The first tab whose name matches is stored whole as "popoutTab"; a tabName that matches
        // no tab, null included, ends in the same ApplicationException key used by viewAppMain.
        for (Iterator i = tabList.iterator(); i.hasNext();)
        {
            Tab tab = (Tab) i.next();
            if (tab.getName().equals(tabName))
            {
                session.setAttribute("popoutTab", tab);
                return mapping.findForward("managerMain");
            }
        }
        throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
    }

    public ActionForward popinTab(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res) throws ApplicationException
    {
        HttpSession session = getExistingSession(req);

        TabList tabList = getTabList(session);

        // popoutTab stores the Tab itself
        Object popoutTab = session.getAttribute("popoutTab");
        // The attribute may hold a Tab or a String name; if it is absent, tabName is null and
        // getTabURL throws NavigationException.
        String tabName = popoutTab instanceof Tab ? ((Tab) popoutTab).getName() : (String) popoutTab;
        
        // Removed before the URL lookup, so the popout state is cleared even when the lookup then
        // throws.
        session.removeAttribute("popoutTab");
        
        // if the preventDefault is set, just display the blank page.  This allows 
        // popins to happen to simulate the refresh of popouts with out actually having
        // the popin occur
        String preventDefault = req.getParameter("preventDefault");
        
        // A blank or missing preventDefault redirects to the tab's URL; any other value redirects
        // to the showBlankPage forward instead.
        if (StringUtils.isBlank(preventDefault))
        {
	        String path = getTabURL(tabList, tabName);
	        
	        // Tab URLs are joined to a leading slash; a tab named "reports" with URL "reports.do"
	        // would redirect to "/reports.do".
	        return new ActionRedirect("/" + path);
        }
        
        return new ActionRedirect(mapping.findForward("showBlankPage"));
    }
    
    public ActionForward refreshPopoutTab(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException
    {
        HttpSession session = getExistingSession(req);
        
        TabList tabList = getTabList(session);

        // popoutTab stores the Tab itself
        Object popoutTab = session.getAttribute("popoutTab");
        // Same lookup as popinTab but "popoutTab" is left in the session, so the tab stays popped
        // out after the refresh.
        String tabName = popoutTab instanceof Tab ? ((Tab) popoutTab).getName() : (String) popoutTab;
        
        String path = getTabURL(tabList, tabName);
        
        return new ActionRedirect("/" + path);
    }
    
    private HttpSession getExistingSession(HttpServletRequest req) throws NavigationException 
    {
        // getSession(false) returns null rather than creating a session, so a request without a
        // session throws NavigationException.
        HttpSession session = req.getSession(false);
        if (session == null) 
        {
            throw new NavigationException();
        }
        return session;
    }
    
    private TabList getTabList(HttpSession session) throws NavigationException 
    {
        TabList tabList = (TabList) session.getAttribute("tabList");
        if (tabList == null)
        {
            throw new NavigationException();
        }
        return tabList;
    }

    private String getTabURL(TabList tabList, String tabName) throws NavigationException 
    {
        String path = "";
        
        // The loop does not stop at a match, so when several tabs share a name the last one's URL
        // wins.
        for (Iterator i = tabList.iterator(); i.hasNext();)
        {
            Tab tab = (Tab) i.next();
            if (tab.getName().equals(tabName))
            {
                path = tab.getUrl();
            }
        }
        
        // Covers both no matching tab and a matching tab with an empty URL.
        if (StringUtils.isEmpty(path))
        {
            throw new NavigationException();
        }
        return path;
    }

    /**
     * Releases the alerts checked out in this session and the user's contact suspensions.
     */
    private void uncheckoutAndUnsuspand(HttpSession session)
    {
        // check to see if we have any existing checked out alerts in this session
        AlertCheckoutCount checkouts = (AlertCheckoutCount) session.getAttribute("checkoutAlertIDSet");
        // A session that never reached the VIEWALERT step has no count object and releases no
        // alerts here.
        if (checkouts != null){
        	checkouts.uncheckoutAlerts(_alertService);
        }
        
        // release contact suspensions held by this user
        try
        {
            // A failure here is only logged, so a suspension error never stops the summary page
            // from opening.
            _alertService.unsuspendAll();
        }
        catch (Exception e)
        {
            log.error("Failed to release contact suspensions by user.", e);
        }
    }
}
