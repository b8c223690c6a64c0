/*
 * Serves the preferences administration screens. These are a tree page, read-only views and save
 * handlers for grid templates, account types, activity types, call results, case management
 * events, system properties and transaction field masking, plus a grid cache flush. Each view
 * handler checks its request parameters, loads data through services looked up from the
 * application registry, puts the data in request attributes and returns a view name. Each save
 * handler copies bound form data into domain objects, calls the matching service and redirects
 * back to the matching view handler with a confirmation key. On a ServiceException or
 * OptimisticLockException the save handlers instead set error attributes on the request and render
 * the page directly, several by calling the view handler themselves, so freshly loaded stored data
 * appears beside the message. Audit messages go to a separate named logger, and change summaries
 * are built only when its warn level is enabled.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.GridTemplateService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.web.model.CallResults;
import com.ralnoro.finserv.creditfraud.fcm.web.model.CaseMgtEvents;
import com.ralnoro.finserv.creditfraud.fcm.web.model.GridTemplateDefinition;
import com.ralnoro.finserv.creditfraud.fcm.web.model.SystemProperties;
import com.ralnoro.finserv.creditfraud.fcm.web.model.TransactionDataMaskTypes;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/*
 * Preference page actions.
 * 
 */
@Controller
public class PreferenceActions {

    /**
     * Audit events are written to this named category rather than the class logger, so they can be
     * routed apart from ordinary debug and error output.
     */
    private static final Logger audit = LogManager
            .getLogger("Audit.Manager.PreferenceActions");
    
    /**
     * Class logger for diagnostics such as step timings and serialization failures.
     */
    private static final Logger log = LogManager
            .getLogger(PreferenceActions.class);

    /**
     * Registry from which the constructor looks up every service bean below; it is read only in
     * the constructor.
     */
    private AppRegistry _appRegistry;

    /**
     * Service for grid templates and their account types, activity types and field configurations;
     * it also flushes the grid cache.
     */
    private GridTemplateService _gridTemplateService;
    /**
     * Source of system properties, both for the properties pages and for flags that steer this
     * controller, such as the binding collection limit and the extra hidden property types.
     */
    private ConfigurationService _configurationService;
    /**
     * Supplies masking types, per-field display settings and segment descriptions for the masking
     * page, and saves changed field settings.
     */
    private DataMaskingService _dataMaskingService;
    
    /**
     * Privilege checks; only the tree page handler calls it.
     */
    private AuthorizationManager _authManager;
    /**
     * Loads and saves call result settings, blocks, usage data and case management events.
     */
    private QueueService _queueService;

    /**
     * Initialized in the field declaration, before the constructor body runs, from the same
     * registry the constructor uses; it supplies the localized default name for new grid
     * templates.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory
            .getAppRegistry().getResourceBundleUtil();

    /**
     * Each service is fetched by bean name from the registry and cast, so a name that maps to a
     * bean of another type fails with ClassCastException when the controller is constructed.
     */
    public PreferenceActions() {
        _appRegistry = AppRegistryFactory.getAppRegistry();

        _gridTemplateService = (GridTemplateService) _appRegistry
                .getBean("gridTemplateService");
        _configurationService = (ConfigurationService) _appRegistry
                .getBean("configurationService");
        _dataMaskingService = (DataMaskingService) _appRegistry
                .getBean("dataMaskingService");
        _authManager = (AuthorizationManager) _appRegistry
                .getBean("authorizationManager");
        _queueService = (QueueService) _appRegistry
                .getBean("queueService");
    }
    
    /**
     * Sets how far Spring may grow indexed collections while binding request parameters for this
     * controller's forms. The limit starts at 500; the property webapp_max_grid_fields replaces
     * it, with a floor of 256. For example, "100" gives 256 and "1200" gives 1200.
     */
    @InitBinder
	public void initBinder(WebDataBinder dataBinder) {
		final int DEFAULT_ALLOWED_SIZE = 500;
		int allowedSize = DEFAULT_ALLOWED_SIZE; 
		try {
			SystemProperty prop = _configurationService.getSystemProperty("webapp_max_grid_fields");
			allowedSize = Integer.parseInt(prop.getValue());
			if (allowedSize < 256) allowedSize = 256;
		}
		catch (Exception e) {
			// Reached when the lookup, getValue or parseInt throws, e.g. for "abc"; the error is
			// printed and swallowed, and allowedSize still holds 500, because every throwing step
			// comes before the assignment.
			System.out.println(e.getMessage());
		}	
		// allowed size for collection request parameter in spring mvc
		dataBinder.setAutoGrowCollectionLimit(allowedSize);
	}

    /**
     * Builds the preferences tree page. The caller must hold VIEWPREF, otherwise an
     * ApplicationException with the main action message is thrown. Grid templates are split into
     * analyst and system lists, and callers who also hold VIEWADMIN get the filtered list of
     * system property types.
     */
    @RequestMapping(value = "/viewPreferencesTree.action", method = {
            RequestMethod.GET, RequestMethod.POST })
    public String viewPreferencesTree(HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

    	if (!_authManager.isAuthorizedForPrivilege("VIEWPREF")) {
			ApplicationException ue = new ApplicationException(
				new ResourceEntry("fcm.appException.mainAction.msg.txt")
			);
			throw ue;
		}
    	
        // The returned list is modified in place below, so it must support Iterator.remove or the
        // loop throws UnsupportedOperationException.
        List<GridTemplate> gridTemplates = _gridTemplateService
                .getGridTemplateList();

        // Get system templates
        List<GridTemplate> systemTemplates = new ArrayList<>();
        // Moves every template whose type is not "ANALYST" into systemTemplates, leaving only
        // ANALYST ones in gridTemplates; a null type counts as system, since
        // "ANALYST".equals(null) is false. For example, types [ANALYST, XAMS, ANALYST] leave two
        // in gridTemplates and one in systemTemplates.
        for (Iterator<GridTemplate> iter = gridTemplates.iterator(); iter
                .hasNext();) {
            GridTemplate grid = iter.next();
            if (!"ANALYST".equals(grid.getType())) {
                systemTemplates.add(grid);
                iter.remove();
            }
        }
        
        req.setAttribute("gridTemplates", gridTemplates);
        req.setAttribute("systemTemplates", systemTemplates);
        // The privilege code itself is stored as the attribute value; the VIEWADMIN branch does
        // the same through the callResults attribute.
        req.setAttribute("hasPrivilege", "VIEWPREF");

        // Property types are loaded only for VIEWADMIN holders; without it, property_types and
        // callResults are absent from the request.
        if (_authManager.isAuthorizedForPrivilege("VIEWADMIN")) {
            List<SystemProperty> pTypes = _configurationService
                    .getSystemPropertyTypes();

            // Removes hidden types from pTypes in place before it is exposed to the view.
            filterSystemPropertyTypes(pTypes);
            // An empty list is only logged at debug level; the attribute is still set, holding the
            // empty list.
            if (pTypes.size() <= 0) {
                log.debug("No system property types found.");
            }

            req.setAttribute("property_types", pTypes);
            req.setAttribute("callResults", "VIEWADMIN");
        }

        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        return "fcmPreferenceOverview";
    }

    /**
     * Removes property types from pTypes in place by matching getType() against fixed names.
     * Console and AGS are always removed, and when webapp_enable_xams is true (default false)
     * AnalystWorkstation, AlertAutomation, JMS, ManagerWorkbench and Reports are removed as well.
     * Matching is exact and case-sensitive, so a type "console" would stay.
     */
    private void filterSystemPropertyTypes(List<SystemProperty> pTypes) {
        // Remove "Console" and "AGS" property types.
        String[] consolePropertyTypes = new String[] {
                "Console",
                "AGS" };
        // HashSet.contains returns false for a null type, so entries without a type are kept.
        Set<String> consolePropertyTypeSet = new HashSet<>(Arrays.asList(consolePropertyTypes));
        Iterator<SystemProperty> iterator = pTypes.iterator();
        // Removal goes through the iterator; calling pTypes.remove inside this loop would throw
        // ConcurrentModificationException.
        for(; iterator.hasNext();) {
            if( consolePropertyTypeSet.contains(iterator.next().getType()) ) {
                iterator.remove();
            }
        }
        
        // Hide further property types when XAMS is enabled
        final boolean xamsEnabled = _configurationService.getSystemPropertyValueAsBoolean("webapp_enable_xams", false);
        if(xamsEnabled ) {
            String[] hiddenPropertyTypes = new String[] {
                    "AnalystWorkstation",
                    "AlertAutomation",
                    "JMS",
                    "ManagerWorkbench",
                    "Reports" };
            Set<String> hiddenPropertyTypeSet = new HashSet<>(Arrays.asList(hiddenPropertyTypes));
            // Second pass over what the first pass left, dropping any entry whose type is one of
            // the five hidden names.
            Iterator<SystemProperty> iter = pTypes.iterator();
            for(; iter.hasNext();) {
                if( hiddenPropertyTypeSet.contains(iter.next().getType() ) ) {
                    iter.remove();
                }
            }            
        }

    }   
    
    /*
     * action for creating a grid template.
     */
    @Audit(action = "CREATE")
    @RequestMapping(value = "/createGridTemplate.action", method = RequestMethod.POST)
	@CSRFProtect
    public ModelAndView create(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        audit.debug("Creating a grid template ... ");

        // Success and failure both redirect to the tree page; simple model values such as the id
        // and message keys travel with the redirect as query parameters.
        ModelAndView mav = new ModelAndView(
                "redirect:/viewPreferencesTree.action");

        try {
            // The name is the localized label for the request's accepted locales, followed by
            // DateUtil.currentTimeInMillisUTC() in parentheses, e.g. label(1234567890123).
            String newGTName = resourceBundleUtil.getString(
                    "fcm.preferences.new.gridTemplateName.txt",
                    Collections.list(req.getLocales()))
                    + "("
                    + DateUtil.currentTimeInMillisUTC()
                    + ")";

            GridTemplate newGridTemplate = _gridTemplateService
                    .createGridTemplate(newGTName);
            // The id is boxed explicitly to Long; grid_template carries the whole new object
            // alongside it.
            mav.addObject("grid_templateId", new Long(newGridTemplate.getId()));
            mav.addObject("grid_template", newGridTemplate);            
            audit.warn("Created grid template {id:{}, name:{}}.",
                    newGridTemplate.getId(), newGridTemplate.getName());
        } catch (ServiceException e) {
            // On failure an empty grid_templateId replaces the new id, and the message key and the
            // exception's text for the request locale are added.
            audit.error("Failed to create a grid template.");
            mav.addObject("grid_templateId", "");
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.create.notCreated.txt");
            mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
        }

        return mav;
    }


    /*
     * action for copying a grid template.
     */
    @Audit(action = "CREATE")
    @RequestMapping(value = "/copyGridTemplate.action", method = RequestMethod.POST)
	@CSRFProtect
    public ModelAndView copy(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        ModelAndView mav = new ModelAndView(
                "redirect:/viewPreferencesTree.action");

        // The raw id parameter is logged before it is validated, so a missing id is logged as
        // null.
        audit.debug("Copying grid template {id:{}} ...", req.getParameter("id"));

        // Without an id the request is treated as a navigation error; a non-numeric id makes
        // Long.valueOf throw NumberFormatException instead.
        if (req.getParameter("id") == null) {
            throw new NavigationException();
        }

        Long id = Long.valueOf(req.getParameter("id"));

        try {
            GridTemplate gridTemplate = _gridTemplateService
                    .getGridTemplateByID(id);

            // A missing template is reported as an ApplicationException with the not-exist message
            // before doCopy is reached.
            if (gridTemplate == null) {
                ResourceEntry re = new ResourceEntry(
                        "fcm.preferences.action.copyGridTemplate.notExist.txt");
                throw new ApplicationException(re);
            }

            // The template makes its own copy and receives the request for it; the copy's id and
            // object are passed on the redirect.
            GridTemplate copy = gridTemplate.doCopy(req);
            mav.addObject("grid_templateId", copy.getId());
            mav.addObject("grid_template", copy);
            audit.warn("Copied from {id:{}}, created grid template {id:{}, name:{}}.", 
                    id, copy.getId(), copy.getName());
            
        } catch (ServiceException e) {
            // Both failure branches reload the source template by id to put its name into the
            // message, and the redirect carries the source id rather than a new one.
            audit.error("Failed to copy from grid template {id:{}}.", id);
            mav.addObject("grid_templateId", id);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.copy.notCopied.fmt.txt");
            mav.addObject("confirmationMsgParams",
                    _gridTemplateService.getGridTemplateByID(id).getName());
            mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException oe) {
            audit.error("Failed to copy from grid template {id:{}}.", id);
            mav.addObject("grid_templateId", id);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.copy.notCopied.fmt.txt");
            mav.addObject("confirmationMsgParams", 
                    _gridTemplateService.getGridTemplateByID(id).getName());
            mav.addObject("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            // Only the version-conflict branch sets lockingError, so the page can tell a
            // concurrent change apart from other service failures.
            mav.addObject("lockingError", Boolean.TRUE);
        }
        return mav;
    }
    
    /*
     * action for deleting a grid template.
     */
    @Audit(action = "DELETE")
    @RequestMapping(value = "/deleteGridTemplate.action", method = RequestMethod.POST)
	@CSRFProtect
    public ModelAndView delete(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        ModelAndView mav = new ModelAndView(
                "redirect:/viewPreferencesTree.action");

        audit.debug("Deleting grid template {id:{}} ...", req.getParameter("id"));

        if (req.getParameter("id") == null) {
            throw new NavigationException();
        }

        Long id = Long.valueOf(req.getParameter("id"));
       	// Loaded before the try so both catch blocks can log and report its id, version and name;
       	// the version logged is the one read here.
       	GridTemplate gridTemplate = _gridTemplateService.getGridTemplateByID(id);
                
        try {
            // A version conflict raised by the service lands in the second catch, which also sets
            // lockingError.
            _gridTemplateService.deleteGridTemplate(gridTemplate);
            audit.warn("Deleted grid template {id:{}, version:{}, name:{}}.",
                    gridTemplate.getId(), gridTemplate.getVersion(), gridTemplate.getName());
        } 
        catch (ServiceException e) {
        	audit.error("Failed to delete grid template {id:{}, version:{}, name:{}}.",
                    gridTemplate.getId(), gridTemplate.getVersion(), gridTemplate.getName());
            mav.addObject("grid_templateId", id);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.delete.notDeleted.fmt.txt");
            mav.addObject("confirmationMsgParams", gridTemplate.getName());
            mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
        } 
        catch (OptimisticLockException oe) {
            audit.error("Failed to delete grid template {id:{}, version:{}, name:{}}.",
                    gridTemplate.getId(), gridTemplate.getVersion(), gridTemplate.getName());
            mav.addObject("grid_templateId", id);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.delete.notDeleted.fmt.txt");
            mav.addObject("confirmationMsgParams", gridTemplate.getName());
            mav.addObject("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            mav.addObject("lockingError", Boolean.TRUE);
        }
        
        return mav;
    }

    /**
     * Shows one grid template by its id parameter, together with whether a strategy is assigned to
     * it. A missing id gives a NavigationException; a non-numeric one makes the Long constructor
     * throw NumberFormatException.
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/viewGridTemplate.action", method = {
            RequestMethod.GET, RequestMethod.POST })
    public String viewGridTemplate(HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        
        audit.debug("Viewing grid template {id:{}} ... ", req.getParameter("id"));
        
		if (req.getParameter("id") == null) {
			throw new NavigationException();
		}

		Long gridTemplateId = new Long(req.getParameter("id"));

		GridTemplate gridTemplate = _gridTemplateService
				.getGridTemplateByID(gridTemplateId);

        req.setAttribute("gridTemplate", gridTemplate);
		req.setAttribute("hasAssignedStrategy",
				_gridTemplateService.hasAssignedStrategy(gridTemplateId));

        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        audit.info("Viewed grid template {id:{}, name:{}}.", 
                gridTemplate.getId(), gridTemplate.getName());
		return "fcmViewGridTemplate";
	}
	
	/**
	 * Shows one account type, looked up by both the grid template id and the account type id. A
	 * missing parameter gives a NavigationException, and non-numeric values make Long.parseLong
	 * throw NumberFormatException.
	 */
	@Audit(action = "VIEW")
	@RequestMapping(value = "/viewAccountType.action", method = {
	        RequestMethod.GET, RequestMethod.POST })
	 public String viewAccountType(HttpServletRequest req,
	         HttpServletResponse res) throws ApplicationException {
	     
        audit.debug("Viewing account type {id:{}} ... ", req.getParameter("accountTypeId"));

	     if (req.getParameter("gridTemplateId") == null || req.getParameter("accountTypeId") == null) {
	         throw new NavigationException();
	     }
	     
	     // parseLong returns a primitive that is autoboxed into the Long variables.
	     Long gridTemplateId = Long.parseLong(req.getParameter("gridTemplateId"));
	     Long accountTypeId = Long.parseLong(req.getParameter("accountTypeId"));
	     
	     AccountType accountType = _gridTemplateService.getAccountTypeByID(gridTemplateId, accountTypeId);
	     
	     req.setAttribute("accountType", accountType);

	     WebUtil.setParametersAsAttributes(req, new String[] { "method" });	 
	     audit.info("Viewed account type {id:{}, name:{}}.", 
	             accountType.getId(), accountType.getName());	 
	     return "fcmViewAccountType";
	 }	
	
    /**
     * Shows one activity type addressed by three required ids: grid template, account type and
     * activity type. The template's type and the webapp_sys_grid_xml_name_editable flag (default
     * false) go to the view with it.
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/viewActivityType.action", method = {
            RequestMethod.GET, RequestMethod.POST })
     public String viewActivityType(HttpServletRequest req,
             HttpServletResponse res) throws ApplicationException {
        
        audit.debug("Viewing activity type {id:{}} ... ", req.getParameter("activityTypeId"));

         if (req.getParameter("gridTemplateId") == null || req.getParameter("accountTypeId") == null || 
                 req.getParameter("activityTypeId") == null) {
             throw new NavigationException();
         }
         
         Long gridTemplateId = new Long(req.getParameter("gridTemplateId"));
         Long accountTypeId = new Long(req.getParameter("accountTypeId"));
         Long transActivityId = new Long(req.getParameter("activityTypeId"));
         // The template type is fetched by template id alone, separately from the activity type
         // lookup below.
         String gridTemplateType = _gridTemplateService.getGridTemplateType(gridTemplateId);
         
         TransactionActivityType activityType = _gridTemplateService.getActivityTypeByID(gridTemplateId, accountTypeId, transActivityId);
         
         boolean xmlEditable = _configurationService.getSystemPropertyValueAsBoolean("webapp_sys_grid_xml_name_editable", false);
         req.setAttribute("activityType", activityType);
         req.setAttribute("templateType", gridTemplateType);
         req.setAttribute("xmlEditable", xmlEditable);
  		
         WebUtil.setParametersAsAttributes(req, new String[] { "method" });     
       
         audit.info("Viewed account type {id:{}, name:{}}.", 
                 activityType.getId(), activityType.getName());
         
         return "fcmViewActivityType";
     }  
	
    /**
     * Loads call result settings, blocks and usage data for the call results page. The settings
     * are exposed three ways: as a list, as a map keyed "cr" plus id, and as pretty-printed JSON.
     * Debug lines record the elapsed whole seconds between steps.
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/viewCallResultsConfig.action", method = {
            RequestMethod.GET, RequestMethod.POST })
     public String viewCallResultsConfig(HttpServletRequest req,
             HttpServletResponse res) throws ApplicationException {
        
        audit.debug("Viewing settings of call results ... ");

        Date dt0 = new Date();
        
        // Raw List; each element is cast to ResultSetting in the map loop below, so another
        // element type would fail there with ClassCastException.
        List callResultSettings = _queueService.getCallResultConfigs();
        
        Date dt1 = new Date();
        // Integer division truncates to whole seconds, e.g. 1999 ms logs as 1 and anything under
        // 1000 ms logs as 0.
        log.debug("dt1-dt0=" + ((dt1.getTime() - dt0.getTime()) / 1000));        
        
        req.setAttribute("callResults", callResultSettings);
        // Blocks are fetched by a one-letter code: "S" feeds systemBlocks and "T" feeds
        // transactionBlocks.
        req.setAttribute("systemBlocks", _queueService.getBlocks("S"));
        req.setAttribute("transactionBlocks", _queueService.getBlocks("T"));
        
        req.setAttribute("usageCounts", _queueService.getCallResultUsageCounts());
        req.setAttribute("usageDetails", _queueService.getCallResultUsage(null));
        
        Date dt2 = new Date();
        log.debug("dt2-dt1=" + ((dt2.getTime() - dt1.getTime()) / 1000));        
        
// Map used to setup the UI.        
        Map callResultSettingsMap = new HashMap();
        // Keys are "cr" followed by the setting id, e.g. id 42 gives "cr42"; HashMap.put keeps
        // only the last setting for a repeated id.
        for (Iterator it = callResultSettings.iterator(); it.hasNext();) {
            ResultSetting rs = (ResultSetting)it.next();
            callResultSettingsMap.put((Object)("cr" + rs.getId()), (Object)rs);
        }
        req.setAttribute("initCallResultSettings_Map", callResultSettingsMap);
        
        Date dt3 = new Date();
        log.debug("dt3-dt2=" + ((dt3.getTime() - dt2.getTime()) / 1000));        
    
// Convert to JSON and store in request attribute.
        ObjectMapper mapper = new ObjectMapper();
        // With FAIL_ON_EMPTY_BEANS off, a bean with no serializable properties is written as {}
        // instead of making Jackson throw.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        
        // Any serialization error is logged and turned into a ServiceException with a resource
        // message, so the handler returns no view; attributes already set stay on the request.
        try {
            req.setAttribute("initCallResultSettings_JSON",
                    writer.writeValueAsString(callResultSettings));
        } catch (Exception e) {
            log.error(e);
            throw new ServiceException(
                    new ResourceEntry("fcm.serviceException.queue.convertResultSettings.failed.txt"));
        }
        
        Date dt4 = new Date();
        log.debug("dt4-dt3=" + ((dt4.getTime() - dt3.getTime()) / 1000));        
        // Total time from the first service call to the end of serialization, in whole seconds.
        log.debug("dt4-dt0=" + ((dt4.getTime() - dt0.getTime()) / 1000));        

        WebUtil.setParametersAsAttributes(req, new String[] { "method" });     
        audit.info("Viewed settings of call results.");
        
        return "fcmViewCallResults";
     } 

    /**
     * Same pattern as the call results page, for case management events: a list, a map keyed "evt"
     * plus id, and pretty-printed JSON, without timings, blocks or usage data.
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/viewCaseMgtEventsConfig.action", method = {
            RequestMethod.GET, RequestMethod.POST })
     public String viewCaseMgtEventsConfig(HttpServletRequest req,
             HttpServletResponse res) throws ApplicationException {
        
        audit.debug("Viewing settings of Case Mgt Event ... ");

        List caseMgtEvents = _queueService.getCaseMgtEventConfigs();
        
        req.setAttribute("caseMgtEvents", caseMgtEvents);
    
// Map used to setup the UI.        
        Map caseMgtEventsMap = new HashMap();
        for (Iterator it = caseMgtEvents.iterator(); it.hasNext();) {
            CaseMgtEvent cme = (CaseMgtEvent)it.next();
            // For example, id 7 gives key "evt7"; a repeated id keeps only the last event.
            caseMgtEventsMap.put((Object)("evt" + cme.getId()), (Object)cme);
        }
        req.setAttribute("initCaseMgtEvents_Map", caseMgtEventsMap);
        
// Convert to JSON and store in request attribute.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        
        try {
            // A serialization failure becomes a ServiceException with the case management events
            // conversion message.
            req.setAttribute("initCaseMgtEvents_JSON", writer.writeValueAsString(caseMgtEvents));
        } catch (Exception e) {
            log.error(e);
            throw new ServiceException(
                    new ResourceEntry("fcm.serviceException.queue.convertCaseMgtEvents.failed.txt"));
        }
        
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });     
        audit.info("Viewed case management events.");
        
        return "fcmViewCaseMgtEvents";
     } 
	
    /**
     * Shows the system properties of one type and subtype. The propertyType and propertySubType
     * parameters are both required; the label and the isSubTypeNode flag are passed through for
     * the view. saveProperties calls this method directly on failure, so it then reads these
     * values from that save request's parameters.
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/viewSystemProperties.action", method = {
            RequestMethod.GET, RequestMethod.POST })
     public String viewProperties(HttpServletRequest req,
             HttpServletResponse res) throws ApplicationException {
        
        audit.debug("Viewing properties of {type:{}} ... ", req.getParameter("propertyType"));

         if (req.getParameter("propertyType") == null || req.getParameter("propertySubType") == null) {
             throw new NavigationException();
         }
         
         String propertyType = req.getParameter("propertyType");
         String propertySubType = req.getParameter("propertySubType");
         // Boolean.valueOf gives true only for "true" in any letter case; a missing or any other
         // value gives false.
         boolean isSubTypeNode = Boolean.valueOf(req.getParameter("isSubTypeNode"));
         List properties = new ArrayList();

         // The service result replaces the placeholder list; the audit line below logs its size.
         properties = _configurationService.getSystemPropertiesBySubType(propertyType, propertySubType);
         
         req.setAttribute("propertyType", req.getParameter("propertyType"));
         req.setAttribute("propertySubType", req.getParameter("propertySubType"));
         req.setAttribute("propertySubTypeLabel", req.getParameter("propertySubTypeLabel"));
         req.setAttribute("isSubTypeNode", isSubTypeNode);
         req.setAttribute("properties", properties);
  		
         WebUtil.setParametersAsAttributes(req, new String[] { "method" });     
        audit.info("Viewed {} properties of {type:{}, subtype:{}}.", 
                properties.size(), propertyType, propertySubType);
         return "fcmViewProperties";
     }
	
	/**
	 * Loads the masking type choices, the current per-field masking settings and the segment
	 * descriptions for the masking page; saveTransactionDataMaskTypes also calls it on failure.
	 */
	@Audit(action = "VIEW")
    @RequestMapping(value = "/viewTransactionDataMaskTypes.action", method = {
            RequestMethod.GET, RequestMethod.POST })
     public String viewTransactionDataMaskTypes(HttpServletRequest req,
             HttpServletResponse res) throws ApplicationException {
        
	    audit.debug("Viewing settings of transaction field data masking ... ");

        List dataMaskingTypes = new ArrayList();
        List transactionDataMaskType = new ArrayList();
        dataMaskingTypes = _dataMaskingService
                .getDataMaskingList();
        transactionDataMaskType = _dataMaskingService
                .getTransactionDataMaskTypes();

        req.setAttribute("dataMaskingObjs", dataMaskingTypes);
        req.setAttribute("transDataMaskTypes", transactionDataMaskType);  
		
        // The boolean argument selects the list: true is stored as systemSegments and false as
        // flexSegments.
        List systemSegments = _dataMaskingService
                .getSegmentDescriptions(true);
        List flexSegments = _dataMaskingService.getSegmentDescriptions(false);
        req.setAttribute("systemSegments", systemSegments);
        req.setAttribute("flexSegments", flexSegments);
        
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });     
        audit.info("Viewed settings of transaction field data masking.");
	    return "fcmViewTransactionDataMasking";
	}
    
    /**
     * Saves a grid template with its account and activity selections from the bound form. Only id,
     * version, name, description, type, look-back days and history days are copied onto a fresh
     * GridTemplate, and the submitted version goes to the service with the id; a conflict surfaces
     * as OptimisticLockException. Success redirects to the template view with the id, and failure
     * renders that view directly with the stored template reloaded.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveGridTemplate.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveGridTemplate(
            @ModelAttribute GridTemplateDefinition input,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        audit.debug("Saving grid template {id:{}} ... ", input.getId());

        GridTemplate gridTemp = new GridTemplate();
        // Both config lists are passed to the service as bound and reused for the audit summary.
        List accountConfigs = input.getAccountConfigs();
        List activityConfigs = input.getActivityConfigs();
        ModelAndView mav = new ModelAndView("redirect:/viewGridTemplate.action");

        gridTemp.setDescription(input.getDescription());
        gridTemp.setId(input.getId());
        gridTemp.setName(input.getName());
        gridTemp.setVersion(input.getVersion());
        gridTemp.setType(input.getType());
        gridTemp.setLookBackDays(input.getLookBackDays());
        gridTemp.setHistoryDays(input.getHistoryDays());
        
        try {
            _gridTemplateService.saveGridTemplate(gridTemp, accountConfigs,
                    activityConfigs);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.saveGridTemplate.success.txt");
            // Only after a successful save of a template whose type is XAMS, in any letter case,
            // is OseAdmin.notifyOseReload called with the XAMS reload type and 0L; other types
            // skip it.
            if ("XAMS".equalsIgnoreCase(gridTemp.getType())) {
                OseAdmin.notifyOseReload(OseAdmin.ReloadType.XAMS, 0L);
            }

            // The summary strings are built only when warn is enabled, which avoids two passes
            // over the configs otherwise.
            if (audit.isWarnEnabled()) {
                StringBuilder sbAccounts = new StringBuilder(
                        "Selected accounts: [");
                // Lists the ids of selected entries with a trailing comma, e.g. accounts 3 and 5
                // give "Selected accounts: [3,5,]"; no selections give "Selected accounts: []".
                for (Iterator it = accountConfigs.iterator(); it.hasNext();) {
                    GridTemplateConfig config = (GridTemplateConfig) it.next();
                    if (config.isAccountSelected()) {
                        sbAccounts.append(config.getAccountTypeId()).append(",");
                    }
                }
                sbAccounts.append("]");

                StringBuilder sbActivities = new StringBuilder(
                        "Selected activities: [");
                for (Iterator it = activityConfigs.iterator(); it.hasNext();) {
                    GridTemplateConfig config = (GridTemplateConfig) it.next();
                    if (config.isActivitySelected()) {
                        sbActivities.append(config.getTransActivityId())
                                .append(",");
                    }
                }
                sbActivities.append("]");

                audit.warn(
                        "Saved grid template {id:{}, version:{}, name:{}} with \n{} \n{}",
                        gridTemp.getId(), gridTemp.getVersion(),
                        gridTemp.getName(), sbAccounts.toString(),
                        sbActivities.toString());
            }
        } catch (ServiceException e) {
            audit.error("Failed to save grid template {id:{}, version:{}, name:{}}.",
                    gridTemp.getId(), gridTemp.getVersion(), gridTemp.getName());
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveGridTemplate.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            // The stored template is reloaded rather than echoing the form, and a plain view name
            // is returned instead of a redirect so these request attributes reach the page.
            req.setAttribute("gridTemplate",
                    _gridTemplateService.getGridTemplateByID(gridTemp.getId()));
            req.setAttribute("hasAssignedStrategy",
                    _gridTemplateService.hasAssignedStrategy(gridTemp.getId()));
            return new ModelAndView("fcmViewGridTemplate");
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save grid template {id:{}, version:{}, name:{}}.",
                    gridTemp.getId(), gridTemp.getVersion(), gridTemp.getName());            
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveGridTemplate.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            // lockingError is added only in the version-conflict branch.
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("gridTemplate",
                    _gridTemplateService.getGridTemplateByID(gridTemp.getId()));
            req.setAttribute("hasAssignedStrategy",
                    _gridTemplateService.hasAssignedStrategy(gridTemp.getId()));
            return new ModelAndView("fcmViewGridTemplate");
        }

        // Reached only after a successful save; the id becomes a parameter of the redirect to
        // viewGridTemplate.action, which requires it.
        mav.addObject("id", gridTemp.getId());
        return mav;
    }

    /**
     * Saves an account type and its activity selections, built from the same
     * GridTemplateDefinition form type as grid templates. Success redirects to the account type
     * view with both ids it requires. Failure reloads the stored account type and renders that
     * view directly.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveAccountType.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveAccountType(
            @ModelAttribute GridTemplateDefinition input,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        audit.debug("Saving account type {id:{}} ... ", input.getId());

        AccountType accountType = new AccountType();

        accountType.setId(input.getId());
        accountType.setVersion(input.getVersion());
        accountType.setName(input.getName());
        accountType.setDescription(input.getDescription());
        // The grid template id is needed by the service, by the reload on failure and by the
        // redirect on success.
        accountType.setGridTemplateId(input.getGridTemplateId());

        List activityConfigs = input.getActivityConfigs();
        ModelAndView mav = new ModelAndView("redirect:/viewAccountType.action");

        try {
            _gridTemplateService.saveAccountType(accountType, activityConfigs);

            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.saveAccount.success.txt");

            if (audit.isWarnEnabled()) { // record changes
                StringBuilder sbActivities = new StringBuilder(
                        "Selected activities: [");
                // Uses the same trailing-comma format, e.g. activities 8 and 12 give "Selected
                // activities: [8,12,]".
                for (Iterator it = activityConfigs.iterator(); it.hasNext();) {
                    GridTemplateConfig config = (GridTemplateConfig) it.next();
                    if (config.isActivitySelected()) {
                        sbActivities.append(config.getTransActivityId())
                                .append(",");
                    }
                }
                sbActivities.append("]");

                audit.warn("Saved account type {id:{}, version:{}, name:{}} with \n{}.",
                        accountType.getId(), accountType.getVersion(), accountType
                                .getName(), sbActivities.toString());
            }
        } catch (ServiceException e) {
            audit.error("Failed to save account type {id:{}, version:{}, name:{}}.",
                    accountType.getId(), accountType.getVersion(), accountType.getName());
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveAccount.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("accountType", _gridTemplateService
                    .getAccountTypeByID(accountType.getGridTemplateId(),
                            accountType.getId()));
            // Repeats the call viewAccountType makes, because this path renders that view without
            // passing through it.
            WebUtil.setParametersAsAttributes(req, new String[] { "method" });
            return new ModelAndView("fcmViewAccountType");
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save account type {id:{}, version:{}, name:{}}.",
                    accountType.getId(), accountType.getVersion(), accountType.getName());
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveAccount.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("accountType", _gridTemplateService
                    .getAccountTypeByID(accountType.getGridTemplateId(),
                            accountType.getId()));
            WebUtil.setParametersAsAttributes(req, new String[]{ "method" });
            return new ModelAndView("fcmViewAccountType");
        }

        // viewAccountType throws NavigationException unless both ids arrive, so both are added to
        // the redirect.
        mav.addObject("gridTemplateId", accountType.getGridTemplateId());
        mav.addObject("accountTypeId", accountType.getId());
        return mav;
    }

    /**
     * Saves an activity type and its field selections, including the field propagation policy and
     * the three propagate flags. On success the redirect carries the three ids plus those
     * settings. On failure the stored activity type is reloaded by the submitted ids and its view
     * is rendered directly.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveActivityType.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveActivityType(
            @ModelAttribute GridTemplateDefinition input,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        audit.debug("Saving activity type {id:{}} ... ", input.getId());

        TransactionActivityType activityType = new TransactionActivityType();
        List fieldConfigs = input.getFieldConfigs();
        ModelAndView mav = new ModelAndView("redirect:/viewActivityType.action");

        activityType.setId(input.getId());
        // The name is trimmed before saving, so " Cash " is stored as "Cash".
        activityType.setName(input.getName().trim());
        activityType.setVersion(input.getVersion());
        activityType.setGridTemplateId(input.getGridTemplateId());
        activityType.setAccountTypeId(input.getAccountTypeId());
        activityType.setFieldPropagationPolicy(input.getFieldPropagationPolicy());
        activityType.setPropagateFieldEdits(input.isPropagateFieldEdits());
        activityType.setPropagateFieldSelections(input.isPropagateFieldSelections());
        activityType.setPropagateFieldDeselections(input.isPropagateFieldDeselections());
        
        try {
            _gridTemplateService.saveActivityType(activityType, fieldConfigs);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.saveActivity.success.txt");

            // record the changes
            if (audit.isWarnEnabled()) {
                StringBuilder sbFields = new StringBuilder(
                        "Selected fields: [");
                for (Iterator it = fieldConfigs.iterator(); it.hasNext();) {
                    GridTemplateConfig config = (GridTemplateConfig) it.next();
                    // Field ids are listed in the same trailing-comma form, e.g. "Selected fields:
                    // [21,22,]".
                    if (config.isFieldSelected()) {
                        sbFields.append(config.getGridFieldId()).append(",");
                    }
                }
                sbFields.append("]");
                audit.warn("Saved activity type {id:{}, version:{}, name:{}} with \n{}.",
                        activityType.getId(), activityType.getVersion(), activityType
                                .getName(), sbFields.toString());
            }

        } catch (ServiceException e) {
            audit.error("Failed to save activity type {id:{}, version:{}, name:{}}.",
                    activityType.getId(), activityType.getVersion(), activityType.getName());
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveActivity.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            // The reload takes its ids from input rather than from activityType; both hold the
            // same values.
            req.setAttribute("activityType", _gridTemplateService
                    .getActivityTypeByID(input.getGridTemplateId(),
                            input.getAccountTypeId(), input.getId()));
            WebUtil.setParametersAsAttributes(req, new String[] { "method" });
            return new ModelAndView("fcmViewActivityType");
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save activity type {id:{}, version:{}, name:{}}.",
                    activityType.getId(), activityType.getVersion(), activityType.getName());
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveActivity.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("activityType", _gridTemplateService
                    .getActivityTypeByID(input.getGridTemplateId(),
                            input.getAccountTypeId(), input.getId()));
            WebUtil.setParametersAsAttributes(req, new String[] { "method" });
            return new ModelAndView("fcmViewActivityType");
        }

        mav.addObject("gridTemplateId", input.getGridTemplateId());
        mav.addObject("accountTypeId", input.getAccountTypeId());
        mav.addObject("activityTypeId", input.getId());
        
        // The propagation settings are sent back as redirect parameters, although viewActivityType
        // itself reads only the three ids.
        mav.addObject("fieldPropagationPolicy", input.getFieldPropagationPolicy());
        mav.addObject("propagateFieldEdits", input.isPropagateFieldEdits());
        mav.addObject("propagateFieldSelections", input.isPropagateFieldSelections());
        mav.addObject("propagateFieldDeselections", input.isPropagateFieldDeselections());
        return mav;
    }    
    
    /**
     * Saves the edited call results and deletes the listed ones in a single service call, with the
     * list taken from the form's getCleanedCallResults. On failure the view handler is called
     * directly; it reloads everything from the service, and its view name is wrapped in a
     * ModelAndView. The error attributes set first stay on the same request.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveCallResultsConfig.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveCallResults(
            @ModelAttribute CallResults input, 
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        audit.debug("Saving settings of call results ... ");

        List resultSettings = input.getCleanedCallResults();
        List deletionList = input.getDeletions();
        ModelAndView mav = new ModelAndView("redirect:/viewCallResultsConfig.action");
            
        try {
            _queueService.saveCallResults(resultSettings, deletionList);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.saveCallResults.success.txt");

            if (audit.isWarnEnabled()) {
                StringBuilder sb = new StringBuilder();
                for (Iterator it = resultSettings.iterator(); it.hasNext();) {
                    ResultSetting rs = (ResultSetting) it.next();
                    sb.append("{id:").append(rs.getId())
                            .append(", name:").append(rs.getCallResult()).append("} ");
                }
                // The count adds saved and deleted entries, e.g. 3 saved and 2 deleted logs 5;
                // deletions are printed with the list's own toString.
                audit.warn("Changed {} call results as follows: \nSaved {}. \nDeleted {}", 
                        (resultSettings.size() + deletionList.size()), sb.toString(), deletionList.toString());
            }

        } catch (ServiceException e) {
            audit.error("Failed to save settings of call result.");
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveCallResults.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            // viewCallResultsConfig can itself throw ServiceException if JSON conversion fails,
            // and that exception then propagates out of this handler.
            return new ModelAndView(viewCallResultsConfig(req, res));
            
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save settings of call result.");
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveCallResults.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return new ModelAndView(viewCallResultsConfig(req, res));
        }

        return mav;
    }
    
    /**
     * Saves the submitted case management events in one service call, with no separate deletion
     * list. Success redirects to the events page; failure re-runs its view handler on the same
     * request, with the error attributes already set.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveCaseMgtEventsConfig.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveCaseMgtEvents(
            @ModelAttribute CaseMgtEvents input, 
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        audit.debug("Saving case management events ... ");

        List caseMgtEvents = input.getCaseMgtEvents();
        ModelAndView mav = new ModelAndView("redirect:/viewCaseMgtEventsConfig.action");

        try {
            _queueService.saveCaseMgtEvents(caseMgtEvents);
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.saveCaseMgtEvents.success.txt");

            if (audit.isWarnEnabled()) {
                StringBuilder sb = new StringBuilder();
                for (Iterator it = caseMgtEvents.iterator(); it.hasNext();) {
                    CaseMgtEvent cme = (CaseMgtEvent) it.next();
                    sb.append("{id:").append(cme.getId())
                            .append(", name:").append(cme.getEventName()).append("} ");
                }
                // The count is the number of submitted events, all of which were passed to the
                // service.
                audit.warn("Changed {} case management events as follows: \nSaved {}.", 
                        caseMgtEvents.size(), sb.toString());
            }

        } catch (ServiceException e) {
            audit.error("Failed to save case management events.");
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveCaseMgtEvents.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            return new ModelAndView(viewCaseMgtEventsConfig(req, res));
            
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save case management events.");
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveCaseMgtEvents.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return new ModelAndView(viewCaseMgtEventsConfig(req, res));
        }

        return mav;
    }

    /**
     * Saves only those submitted properties of one type and subtype that changed. Stored
     * properties are loaded and keyed by name, and submitted names that are not stored are
     * ignored. Each change is written as a new bean filled from the stored property, with the new
     * value and subtype label. An empty change list skips the service call but still reports
     * success. The redirect carries type, subtype, label and node flag back to the properties
     * view.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveSystemProperties.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveProperties(@ModelAttribute SystemProperties input,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        audit.debug("Saving properties of property type {id:{}} ... ", 
                req.getParameter("propertyType"));

        List properties = new ArrayList();
        ModelAndView mav = new ModelAndView(
                "redirect:/viewSystemProperties.action");

        String propertyType = input.getPropertyType();
        String propertySubType = input.getPropertySubType();
        String propertySubTypeLabel = input.getPropertySubTypeLabel();
        Boolean isSubTypeNode = input.getIsSubTypeNode();


        List currProperties = _configurationService
                .getSystemPropertiesBySubType(propertyType, propertySubType);
        // Keyed by property name through MapKeySystemProperty, so the lookup below uses the
        // submitted property's name.
        Map mapProperties = ListUtil.listToMap(currProperties, 
                           new MapKeySystemProperty());

        StringBuilder sb = new StringBuilder();
        for (Iterator it = input.getProperties().iterator(); it.hasNext();) {

            SystemProperty property = (SystemProperty) it.next();
            SystemProperty currProperty = (SystemProperty) mapProperties
                    .get(property.getName());
            if (currProperty == null) {
                // Skip submitted properties that are not stored
                continue;
            }

            String newValue = property.getValue();
            // A given label is trimmed; without one, the subtype itself serves as the label, e.g.
            // subtype "X" with no label gives "X".
            String newSubTypeLabel = propertySubTypeLabel != null ? propertySubTypeLabel.trim() : propertySubType;
            // A property counts as changed in either of two cases. In the first, it is editable,
            // the new and stored values are not both empty, and they differ under
            // equalsIgnoreTrailingSpaces. In the second, the page is a subtype node and the label
            // differs from the stored one, so a non-editable property on a subtype node is still
            // written when only the label changes.
            if ((currProperty.isEditable() && 
                    (!(StringUtil.isEmpty(newValue) && StringUtil.isEmpty(currProperty.getValue()))) && 
                    (!StringUtil.equalsIgnoreTrailingSpaces(newValue, currProperty.getValue())))
                || (isSubTypeNode && !StringUtil.equalsIgnoreTrailingSpaces(newSubTypeLabel, currProperty.getSubTypeLabel())) ) {

                // Filled from the stored property first, then only value and subtype label are
                // overwritten, so every other field comes from what was read above.
                SystemProperty update = new SystemProperty();
                try {
                    BeanUtils.copyProperties(update, currProperty);
                } catch (Exception e) {
                	log.debug("Copy property error: " + e.getMessage());
                    e.printStackTrace();
                    // A property whose fields cannot be copied is left out of the save, and the
                    // remaining properties are still processed.
                    continue;
                }
                // The saved value is the submitted value trimmed.
                update.setValue(newValue.trim());
                update.setSubTypeLabel(newSubTypeLabel);
                properties.add(update);
                
                if (audit.isWarnEnabled()) {
                    // The audit text shows the submitted value untrimmed beside the stored one.
                    sb.append("{").append(property.getName())
                            .append(":").append(property.getValue()).append(" (was:")
                            .append(currProperty.getValue()).append(")} ");
                }
            }
        }

        try {
            // With no changes the service is not called, and the success message below is still
            // added.
            if (!properties.isEmpty()) {
                _configurationService.saveSystemProperties(properties);
                if (audit.isWarnEnabled()) {
                    audit.warn("Saved {} properties of {type:{}, subtype:{}} as follows: \n{}.", 
                            properties.size(), propertyType, propertySubType, sb.toString());
                }
            }	else {
                if (audit.isWarnEnabled()) {
                    audit.warn("No changes are made to properties of {type:{}, subtype:{}}.", 
                        propertyType, propertySubType);
                }
            }
            
            mav.addObject("confirmationMessage",
                    "fcm.preferences.action.saveProperties.success.txt");

        } catch (ServiceException e) {
            audit.error("Failed to save properties of {type:{}, subtype:{}}.", 
                    propertyType, propertySubType);
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveProperties.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            // viewProperties reads propertyType and propertySubType from request parameters, not
            // from input, and throws NavigationException when they are missing.
            return new ModelAndView(viewProperties(req, res));
            
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save properties of {type:{}, subtype:{}}.", 
                    propertyType, propertySubType);
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveProperties.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return new ModelAndView(viewProperties(req, res));
        }

        // viewProperties requires the type and subtype, so these four values let the redirect
        // reopen the same node.
        mav.addObject("propertyType", propertyType);
        mav.addObject("propertySubType", propertySubType); 
        mav.addObject("propertySubTypeLabel", propertySubTypeLabel); 
        mav.addObject("isSubTypeNode", isSubTypeNode); 

        return mav;
    }

    /**
     * Saves per-field masking type and hyperlink template changes, submitted as parallel arrays
     * read by the same index: ids, versions, masking types and hyperlink templates. A field is
     * saved only when it exists, its submitted version equals the stored one, and either value
     * differs; other fields are skipped without error. Success and no change both redirect to the
     * masking page with the node id, and failure renders that page directly.
     */
    @Audit(action = "UPDATE")
    @RequestMapping(value = "/saveTransactionDataMaskTypes.action", method = { RequestMethod.POST })
	 @CSRFProtect
    public ModelAndView saveTransactionDataMaskTypes(
    		@ModelAttribute TransactionDataMaskTypes input, 
    		HttpServletRequest req,
    		HttpServletResponse res)
            throws ApplicationException {
        
        audit.debug("Saving settings of transaction field display option ... ");
        
        String transDataMaskingNodeId = input.getTransDataMaskingNodeId();
        ModelAndView mav = new ModelAndView(
                "redirect:/viewTransactionDataMaskTypes.action");

        try {
            List fieldDisplaySettings = new ArrayList();
            Map mapCurrFieldDefs = null;

            List currFieldDefs = _dataMaskingService
                    .getTransactionDataMaskTypes();
            // Keyed by field id through MapKeyFieldDefinition, so each submitted id finds its
            // stored definition.
            mapCurrFieldDefs = ListUtil.listToMap(currFieldDefs, 
                               new MapKeyFieldDefinition());

            StringBuilder sb = new StringBuilder("Updated fields: ");

            // The ids array drives the loop, so versions must be at least as long. Shorter or
            // missing masking and hyperlink arrays yield null for the remaining indexes. For
            // example, ids [4,9], versions [2,1] and maskingTypes ["A"] give masking "A" for field
            // 4 and null for field 9.
            for (int i = 0; i < input.getIds().length; i++) {
                Long id = input.getIds()[i];
                int version = input.getVersions()[i];
                String maskingType = (input.getMaskingTypes() != null && 
                                      input.getMaskingTypes().length > i) ? 
                                      input.getMaskingTypes()[i] : null;
                String hyperlinkTemplate = (input.getHyperlinkTemplates() != null && 
                                            input.getHyperlinkTemplates().length > i) ?
                                            input.getHyperlinkTemplates()[i] : null;
                // Blank values become null and the others are trimmed, so a blank entry clears the
                // setting rather than storing spaces.
                maskingType = (StringUtil.isEmptyIgnoreSpace(maskingType)) ? null : maskingType.trim();
                hyperlinkTemplate = (StringUtil.isEmptyIgnoreSpace(hyperlinkTemplate)) ? null : hyperlinkTemplate.trim();

                FieldDefinition currFieldDef = (FieldDefinition) mapCurrFieldDefs
                        .get(id);

                // A stale version, e.g. 2 submitted while 3 is stored, silently drops that field
                // instead of raising a conflict; unchanged fields are dropped as well.
                if (currFieldDef != null
                        && currFieldDef.getVersion() == version
                        && (!StringUtil.contentEquals(maskingType, currFieldDef.getMaskingType()) || 
                                                        !StringUtil.contentEquals(hyperlinkTemplate, currFieldDef.getHyperlinkTemplate()))) {
                    // The fresh FieldDefinition carries only the id, the submitted version, the
                    // stored name and the two new values.
                    FieldDefinition setting = new FieldDefinition();
                    setting.setId(id);
                    setting.setVersion(version);
                    setting.setName(currFieldDef.getName());
                    setting.setMaskingType(maskingType);
                    setting.setHyperlinkTemplate(hyperlinkTemplate);
                    fieldDisplaySettings.add(setting);
                    
                    if (audit.isWarnEnabled()) {
                        sb.append("{").append(setting.getName())
                          .append(":").append(setting.getMaskingType())
                          .append(",").append(setting.getHyperlinkTemplate()).append("} ");
                    }
                }
            }

            // With no qualifying change the service is not called, and the no-change message
            // replaces the success message.
            if (!fieldDisplaySettings.isEmpty()) {
                _dataMaskingService
                        .saveTransactionDataMaskTypes(fieldDisplaySettings);

                mav.addObject("confirmationMessage",
                        "fcm.preferences.action.saveTransDataMaskType.success.txt");
            } else {
                mav.addObject("confirmationMessage",
                        "fcm.preferences.action.saveTransDataMaskType.noDataChange.txt");
            }

            // Carried back on the redirect in both branches.
            mav.addObject("transDataMaskingNodeId", transDataMaskingNodeId);

            if (audit.isWarnEnabled()) {
                // Logged even when nothing changed, with a count of 0 in that case.
                audit.warn("Saved {} settings of transaction field display option. \n{}.", 
                        fieldDisplaySettings.size(), sb.toString());
            }
            
        } catch (OptimisticLockException oe) {
            audit.error("Failed to save transaction field data display options.");
            log.error("Failed to save transaction field data display options.", oe);
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveTransDataMaskType.notSaved.txt");
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            // Runs the view handler to reload the masking data; unlike most other save handlers
            // here, these branches also log the full exception to the class logger.
            return new ModelAndView(viewTransactionDataMaskTypes(req, res));

        } catch (ServiceException e) {
            audit.error("Failed to save transaction field data display options.");
            log.error("Failed to save transaction field data display options.", e);
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveTransDataMaskType.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            return new ModelAndView(viewTransactionDataMaskTypes(req, res));

        }

        return mav;
    }

    /**
     * Key extractor for ListUtil.listToMap that keys field definitions by their id.
     */
    private class MapKeyFieldDefinition implements
            ListUtil.ListItemKey<Long, FieldDefinition> {

        @Override
        public Long getKey(FieldDefinition item) {
            return item.getId();
        }

    }
    
    /**
     * Key extractor for ListUtil.listToMap that keys system properties by their name.
     */
    private class MapKeySystemProperty implements
            ListUtil.ListItemKey<String, SystemProperty> {

        @Override
        public String getKey(SystemProperty item) {
            return item.getName();
        }
    }
    
    /**
     * Flushes the grid cache through the template service and renders the cache page with a
     * completed or failed confirmation key. A ServiceException is logged and reported on the page,
     * not rethrown. The handler accepts GET as well as POST and is audited as VIEW.
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/refreshGridCache.action", method = {
            RequestMethod.GET, RequestMethod.POST })
     public String refreshGridCache(HttpServletRequest req,
             HttpServletResponse res) throws ApplicationException {
        
        audit.debug("Flushing grid cache ... ");
        
		try {
			_gridTemplateService.flushGridCache();
            // Success is written to both loggers, at warn level on the audit logger and at debug
            // level on the class logger.
            audit.warn("Flushed grid cache.");
            log.debug("Flushed grid cache.");
            req.setAttribute("confirmationMessage", "fcm.preferences.action.refreshCacheCompleted.txt" );
		} catch (ServiceException e) {
            audit.error("Failed to flush grid cache.");
            log.debug("Flush grid cache failed.");
            req.setAttribute( "confirmationMessage", "fcm.preferences.action.refreshCacheFailed.txt" );

		}

       
         return "fcmRefreshGridCache";
        
     }
}
