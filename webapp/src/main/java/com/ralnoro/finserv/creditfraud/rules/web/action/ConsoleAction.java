/*
 * Serves the rules webapp's administrative console as a Struts DispatchAction: each public method
 * taking (mapping, form, req, res) is one action, picked by the dispatch parameter of its mapping.
 * The actions show and perform rule deployments, read and control the alert generation and scoring
 * engine servers, list and save system properties, and view or resubmit failed messages. Each
 * action checks a privilege through the rules service and calls services that the constructor
 * fetched from the application registry. It then puts its results on the request as attributes and
 * forwards or redirects to a named mapping. The start, stop and restart actions do their work and
 * then call the matching ping action, which merges any response text already on the request with
 * fresh status lines. Struts reuses one action instance, so the cached server lists, the isJOSE
 * flag and the date format held in fields are shared by all requests.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.service.AgsService;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class ConsoleAction extends DispatchAction {
    /**
     * Audit trail logger, kept apart from the commons-logging trace log below; it uses log4j {}
     * placeholders, so argument values are only formatted when the level is enabled.
     */
    private static final Logger audit = LogManager
            .getLogger("Audit.Admin.ConsoleActions");
    
    /**
     * Fetched from the registry when the action is created; supplies the localized console texts
     * used in response lines and messages.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry()
            .getResourceBundleUtil();
    
    private RuleRepositoryService _ruleRepositoryService;
    private RulesService _rulesService;
    private AppRegistry _appRegistry;
    private MultiOrgService _multiOrgService;
    private ConfigurationService _configurationService;
    private AgsService _agsService;
    private OseService _oseService;
    private ModelScoreService _modelScoreService;
    private MessageRecoveryService _messageRecoveryService;
    
    private final String ISSERVERQUIESCING = "isServerQuiescing";
    private final String MESSAGEPROCACTIVE = "MessageProcActive";
    private final String TRANSWRITER = "TransWriter";
    private final String ISSAFERACTIVE = "isSaferActive";
    private final String SAFERACTIVE = "SaferActive";
    private final String SAFERSTOPED = "Saferstoped";
    private final String UNSAFERACTIVE = "UnSaferActive";
    private final String UNSAFERSTOPED = "UnSaferstoped";
    private final String ETLWRITER = "etlWriter";
    private final String AGSHOST = "agsHost";
    private final String AGSPORT = "agsPort";
    private final String AGSSTATUS = "agsStatus";
    private final String OSESTATUS = "oseStatus";
    private final String ETLQUEUE = "EtlQueue";
    private final String REJECTQUEUE = "RejectQueue";
    private final String SAFQUEUE = "SafQueue";
    private final String USCQUEUE = "UscQueue";
    
    /**
     * Request parameter holding the server id chosen for startOse, restartOse and stopOse; it is
     * matched against OseServer.getServerId().
     */
    private final String OSESELECTEDSERVER = "oseSelectedServer";
    
    /**
     * Same role for stopAgs, matched against the ids of the AGS instances.
     */
    private final String AGSSELECTEDSERVER = "agsSelectedServer";
    
    private final String OSESERVERS = "oseServers";
    
    private final String AGSSERVERS = "agsServers";
    
    /**
     * Platform path separator, used in showOverview to join the results directory and the
     * system-of-record id.
     */
    private static final String FILE_SEPARATOR = System
            .getProperty("file.separator");
    
    /**
     * Last scoring engine server list loaded by showOverview, pingServers or pingOse. The start,
     * restart and stop actions reuse it when it is set, so a selected server is looked up in the
     * list as last loaded by any request on this shared instance.
     */
    private Collection oseServers;
    
    /**
     * Reloaded by stopAgs on every call before it searches for the selected instance.
     */
    private Collection agsServers;

    /**
     * Trace log for enterMethod and exitMethod, which callers invoke only when _isDebug is set.
     */
    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Read once in the constructor, so changing the log level later does not switch the enter/exit
     * tracing on or off for this instance.
     */
    private boolean _isDebug;

    private boolean rhAvail = true;
    
    private boolean mehAvail = true;
    
    /**
     * Starts true. showOverview, pingAgs and pingServers set it to false once both MQ properties
     * are configured, and no code in this class sets it back to true, so on this shared instance
     * that choice holds for every later request.
     */
    private boolean isJOSE = true;
    
    /**
     * Property names read through _rulesService; a non-blank host together with a port above zero
     * selects MQ mode, meaning isJOSE becomes false.
     */
    private String OSE_CONSOLE_MQ_HOST = "ose_console_mq_host";
    private String OSE_CONSOLE_MQ_PORT = "ose_console_mq_port";
    private static String OVERRIDE = "chooseJOSE";
    
    /**
     * Key extractor for ListUtil.listToMap that keys each SystemProperty by its name, so
     * saveProperties can find the stored copy of a submitted property with one map lookup.
     */
    private class MapKey implements ListUtil.ListItemKey<String, SystemProperty> {
    	public  String getKey(SystemProperty  item) {
    	   return item.getName();
    	}
    }
    
    /**
     * Logs the caller's name. A new Exception's stack trace has this method at index 0 and its
     * caller at index 1, so a call from showOverview logs 'Enter showOverview,requestURL=...'.
     * With extraMsg null the URL and query string are joined by '?', and a missing query string is
     * printed as 'null'.
     */
    void enterMethod(Log log, HttpServletRequest req,
            HttpServletResponse res, String extraMsg) {
        Exception e = new Exception();
        String methodName = e.getStackTrace()[1].getMethodName();
        if (extraMsg != null) {
            log.info("Enter " + methodName + "," + extraMsg);
        } else {
            log.info("Enter " + methodName + ",requestURL="
                    + req.getRequestURL() + "?" + req.getQueryString());
        }
    }

    /**
     * Mirror of enterMethod for the exit line; callers pass timing or other text as extraMsg, for
     * example 'took 42msec'.
     */
    void exitMethod(Log log, HttpServletRequest req,
            HttpServletResponse res, String extraMsg) {
        Exception e = new Exception();
        String methodName = e.getStackTrace()[1].getMethodName();
        if (extraMsg != null) {
            log.info("Exit " + methodName + "," + extraMsg);
        } else {
            log.info("Exit " + methodName);
        }
    }

    /**
     * Formatter for the timestamps that start every console response line and fill the start/end
     * attributes; its pattern comes from the webapp.date.time.format system property.
     */
    private SimpleDateFormat configDt;

    /**
     * Resolves each service bean by name from the application registry once and casts it to its
     * service type; a bean of another type makes construction fail with a ClassCastException. The
     * date format is built last because it needs the configuration service.
     */
    public ConsoleAction() throws ApplicationException {
        _isDebug = log.isDebugEnabled();
        _rulesService = (RulesService) AppRegistryFactory.getAppRegistry()
                .getBean("rulesService");
        _ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory
                .getAppRegistry().getBean("ruleRepositoryService");
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _configurationService = (ConfigurationService) _appRegistry
                .getBean("configurationService");

        _multiOrgService = (MultiOrgService) _appRegistry
                .getBean("multiorgService");

        _agsService = (AgsService) AppRegistryFactory
                .getAppRegistry().getBean("agsService");
        
        _oseService = (OseService) AppRegistryFactory
                .getAppRegistry().getBean("oseService");
        
        _messageRecoveryService = (MessageRecoveryService) 
            _appRegistry.getBean("messageRecoveryService");
        
        _modelScoreService = (ModelScoreService) _appRegistry
                .getBean("modelScoreService");

        configDt = new SimpleDateFormat(_configurationService
                .getSystemPropertyValue("webapp.date.time.format"));
    }

    /**
     * Gathers the production rules, the optional testing rules, the deactivated rules and the
     * model changes for the node named by multiOrgNodeKey, and puts them on the request for the
     * showDeployment page. The UPDTCON privilege is checked before any data is read.
     */
    @Audit(action="VIEW")
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        audit.debug("Viewing rules deployment ...");
        
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.showDeployment");
        
        // deployableTarget is an index into the deployment list: '2' picks the third package's
        // decorated name. A non-numeric value throws NumberFormatException, and an index past the
        // end throws IndexOutOfBoundsException, before anything is set on the request.
        Integer count = Integer.parseInt(req.getParameter("deployableTarget"));
        
        String deployableTargetToDisplay = (_rulesService
                .getDeploymentList().get(count).getDecoratedName());
        
        // get the muli-org key from the request
        String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");

        String deploymentDirectory = _rulesService
                .getProperty("deployment_location_webapp");

        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();
        Map alertTypeInfo = new LinkedHashMap();

        // Boolean.valueOf is true only for 'true' in any case, so a missing or other value leaves
        // testingRules null; that null is passed to the rule service and is also what the page
        // gets as deployableTestingRules.
        Boolean deployTestingRules = Boolean.valueOf(_rulesService
                .getProperty("deploy_testing_rules_ind"));
        List testingRules = null;
        if (deployTestingRules) {
            testingRules = new ArrayList();
        }

        // The two lists passed in are outputs that the service fills in rule execution order,
        // which is why they are created empty above.
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(
                productionRules, testingRules, multiOrgNodeKey, null);

        // getDeploymentInfo takes a multi-org node, so look it up by key.

        ArrayList keys = new ArrayList();
        keys.add(multiOrgNodeKey);

        // The lookup takes a list of keys, so the single key is wrapped in one. Only the first
        // node returned is used, and an empty result throws IndexOutOfBoundsException.
        List multiOrgNodes = _multiOrgService.getMultiOrgNodeByKey(keys);
        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(
                (MultiOrgNode) multiOrgNodes.get(0), null);
        // The deactivated entries from the package only supply ids; the full list entries are
        // reloaded by id just below.
        List deactivated = deploymentPackage.getDeactivated();

        // collect the ids of the deactivated rules
        List ruleIds = new ArrayList();
        for (Iterator iter = deactivated.iterator(); iter.hasNext();) {
            RuleItemListEntry item = ((RuleItemListEntry) iter.next());
            ruleIds.add(item.getId());

        }
        deactivatedRules = _ruleRepositoryService
                .getRuleListEntryForIds(ruleIds);

        // Sets the deployed date on each deactivated entry in place before the list goes on the
        // request.
        _ruleRepositoryService.setRuleDeployedDate(deactivatedRules);

        alertTypeInfo = _ruleRepositoryService
                .getAllAlertTypeInfo(null);

        req.setAttribute("isTenantInstall",
                _multiOrgService.getIsTenantInstall());

        req.setAttribute("deployableProductionRules", productionRules);

        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableModels",
                deploymentPackage.getDeployableModels());
        req.setAttribute("scoreFields", _modelScoreService.getScoreFields());
        req.setAttribute("removedModels", deploymentPackage.getRemovedModels());
        req.setAttribute("addedModels", deploymentPackage.getAddedModels());

        req.setAttribute("deployableTargetToDisplay",
                deployableTargetToDisplay);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);
        // Attributes for the deployment table
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);

        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        audit.info("Viewed rules deployment.");

        return mapping.findForward("showDeployment");
    }
    
    /**
     * Builds the console summary from four sources: the deployment packages, the AGS instances,
     * the scoring engine servers and the recording files. A ServiceException while reading the MQ
     * properties or the AGS list is only logged, so the page still renders with the attributes set
     * so far.
     */
    @Audit(action="VIEW")
    public ActionForward showOverview(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        long start = new Date().getTime();
        audit.debug("Openning console summary ...");
        
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.showOverview");
        // get the list of deployment packages
        List deployments = _rulesService.getDeploymentList();

        // send the deployment packages to the JSP
        req.setAttribute("deploymentPackages", deployments);
 
        try {
            String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService
                    .getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            // Example: a host 'mq1' with port 1414 switches to MQ mode. A blank host, or port 0
            // (the default when the property is missing), leaves isJOSE as it was.
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
          
            
            List agsServers = _agsService.getInstances();
            req.setAttribute("agsServers", agsServers);
        } catch (ServiceException e) {
            log.error(e);
        }
        
        // In JOSE mode the scoring engine list is the AGS instance list; otherwise it comes from
        // the OSE service. The result is kept in the shared oseServers field for the start, stop
        // and restart actions.
        req.setAttribute("isJOSE", isJOSE);
        if (isJOSE) {
            oseServers = _agsService.getInstances();
        } else {
            oseServers = _oseService.getServers();
        }
        req.setAttribute("oseServers", oseServers);
        
        // Lists the files in <console_results_dir_webapp><separator><system-of-record id>,
        // narrowed by the 'serv' and 'csv' arguments passed to getDirList.
        req.setAttribute("recordings", _rulesService
                    .getDirList(
                            _rulesService
                                    .getProperty("console_results_dir_webapp")
                                    + FILE_SEPARATOR
                                    + _rulesService.getSystemOfRecordID(),
                            "serv", "csv"));

        ActionForward forward = mapping.findForward("overview");
        // The elapsed time covers the whole method up to finding the forward, and is logged only
        // in debug.
        long elapsedTime = (new Date()).getTime() - start;
        if (_isDebug) {
            exitMethod(log, req, res, "took " + Long.toString(elapsedTime)
                    + "msec");
        }
        audit.info("Opened console summary.");
        
        return forward;
    }

    /**
     * Builds an OS command from a property read under type AGS and the given sub-type, appends a
     * log pattern, and splits the output into one name per line. With prefix 'serv' and suffix
     * 'csv', the appended text is ' -logpattern serv*.csv -dirlist'.
     */
    private String[] getFileNames(String prefix, String suffix,
            String commandPropertyName, String propertySubType, String label) {
        StringBuffer command = null;
        String[] fileNames = null;
        try {
            command = new StringBuffer(_rulesService.getProperty(
                    commandPropertyName, "AGS", propertySubType));
            command.append(" -logpattern " + prefix + "*." + suffix
                    + " -dirlist");

            // The command runs with 5000 and 'EOF' as its other arguments. If it reports failure,
            // the log messages held by the exception are split into lines and returned in place of
            // a listing.
            try {
                fileNames = _rulesService.runOperatingSystemCommand(
                        command.toString(), 5000, "EOF").split("\n");
            } catch (OperatingSystemCommandFailedException osx) {
                fileNames = osx.getLogMessages().split("\n");
            }

            // Strips carriage returns so that output with CRLF line ends yields the same names as
            // LF output.
            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = fileNames[i].replaceAll("\r", "");
            }
        } catch (Throwable th) {
            fileNames = new String[] { "Bad list " + label + " files command: "
                    + command };
        }
        
        return fileNames;
    }
    
    // This actions chooses the request action based on the parameter query
    public ActionForward agsAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        ActionForward forward;

        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        
        _rulesService.checkForPrivilege("UPDTCON",
        "ConsoleAction.agsAction");
        
        // Only 'stopAgs' stops an instance; a missing query or any other value just refreshes the
        // status. stopAgs itself ends by calling pingAgs, so both routes render the control page,
        // and both check the privilege a second time.
        if (req.getParameter("query") == null) {
            forward =  pingAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("stopAgs")) {
            forward = stopAgs(mapping, form, req, res);
        } else {
            forward =  pingAgs(mapping, form, req, res);            
        }
        
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }
        
        return forward;
    }

    // This actions chooses the request action based on the parameter query
    public ActionForward oseAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.oseAction");   
        
        // Refreshes the status of the OSE servers before dispatching. This list is local, and
        // pingOse loads its own list, so the oseServers attribute set here is replaced by the one
        // the chosen action sets last.
        Collection oseServers = _oseService.getServers();
        _oseService.updateStatus(oseServers);
        req.setAttribute("oseServers", oseServers);
        
        ActionForward forward;

        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        // Routes on the query parameter: 'restartOse', 'startOse' and 'stopOse' run that action,
        // and a missing or unknown value pings. Every route ends in pingOse.
        if (req.getParameter("query") == null) {
            forward =  pingOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("restartOse")) {
            forward =  restartOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("startOse")) {
            forward =  startOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("stopOse")) {
            forward = stopOse(mapping, form, req, res);
        } else {
            forward =  pingOse(mapping, form, req, res);
        }
        
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }
        
        return forward;
    }
    
    // This action retrieves the status of the alert engine instances
    public ActionForward pingAgs(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
            
        _rulesService.checkForPrivilege("UPDTCON",
        "ConsoleAction.pingAgs");
        
        // Collects this request's status lines; they are appended after any agsResponse text an
        // earlier step, such as stopAgs, left on the request.
        StringBuffer agsResponse = new StringBuffer();

        
 
        // Same MQ test as in showOverview; it can only switch isJOSE to false.
        try {
            String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService
                    .getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            } 
        } catch (ServiceException e) {
            log.error(e);
        }
        
        req.setAttribute("isJOSE", isJOSE);
        List agsInstances = _agsService.getInstances();
        
        req.setAttribute("start", configDt.format(new Date()));
        req.setAttribute("agsServers", agsInstances);
        // Updates each instance's status in place on the same list object, so setting the
        // attribute again below shows the refreshed statuses.
        _agsService.updateStatus(agsInstances);
        req.setAttribute("agsServers", agsInstances);
        // the alert generation server on its controller port (ags_host, ags_listener_port)
        try {
            // Queries the alert generation server itself. A null result is reported as 'Not
            // Responding', while a ServiceException puts its message in the line instead.
            com.ralnoro.finserv.common.ags.startup.ResourceStats agsStats = _agsService.getAgsStatus(null);
            req.setAttribute("agsStats", agsStats);
            agsResponse.append(configDt.format(new Date()) + " Alert generation server is "
                    + (agsStats == null ? "Not Responding" : "Active") + "\n");
        } catch (ServiceException e) {
            log.error(e);
            agsResponse.append(configDt.format(new Date()) + " Alert generation server: " + e.getMessage() + "\n");
        }

        // Only on the page's first load, one line per instance is added and agsStatus is set to
        // true; with no instances the attribute stays unset.
        if (req.getParameter("initialLoad") != null){
            Iterator it = agsInstances.iterator();
            while (it.hasNext()) {
                OseServer agsServer = (OseServer) it.next();
                
                agsResponse.append(configDt.format(new Date()) + " " +         
                        "Alert Engine " + agsServer.getServerId() + " is " + agsServer.getStatus() +"\n");
                req.setAttribute("agsStatus", new Boolean("true"));
            }
        
            
              
        }
        // In both parts, newlines become <br> and carriage returns are dropped. Example: stopAgs
        // left '\n10:05 stopped' and this call built '10:05 Alert generation server is Active\n',
        // giving '<br>10:05 stopped<br>10:05 Alert generation server is Active<br>'.
        if (req.getAttribute("agsResponse") != null) {
            req.setAttribute("agsResponse", ((String) req
                    .getAttribute("agsResponse"))
                    .replaceAll("\n", "<br>").replaceAll("\r", "")
                    + "<br>" + agsResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        } else {
            req.setAttribute("agsResponse", agsResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        }
        
 
        ActionForward forward = mapping.findForward("control");
        return forward;
    }
    
    // This action loads the AGS and OSE server lists for the control page
    public ActionForward pingServers(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTCON",
                    "ConsoleAction.pingServers");     
        // Brackets the server calls with a start timestamp here and an end timestamp after them.
        req.setAttribute("start", configDt.format(new Date()));
        StringBuffer oseResponse = new StringBuffer();
        StringBuffer agsResponse = new StringBuffer();

        try {
            String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService
                    .getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
            List agsServers = _agsService.getInstances();
            req.setAttribute("agsServers", agsServers);
        } catch (ServiceException e) {
            log.error(e);
        }
        
        req.setAttribute("isJOSE", isJOSE);
        
             
        try {
            // In JOSE mode the AGS instances stand in for the scoring engines, and their status is
            // refreshed through the OSE service. In MQ mode the OSE list is used as returned,
            // without a status update.
            if (isJOSE) {
                oseServers = _agsService.getInstances();
                _oseService.updateStatus(oseServers);
            } else {
                oseServers = _oseService.getServers();                
            }     
            req.setAttribute("oseServers", oseServers);
        }
        catch (Throwable th) {
            oseResponse.append(configDt.format(new Date()) + " " +             resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req
                    .getLocale()));
            req.setAttribute("oseStatus", new Boolean("false"));
        }

        req.setAttribute("end", configDt.format(new Date()));
        
        // Whichever branch runs, both response attributes end up as empty strings, so this page
        // shows no response text from earlier steps.
        if (req.getAttribute("agsResponse") != null) {
            req.setAttribute("agsResponse", "");
        } else {
            req.setAttribute("agsResponse", "");
        }
        if (req.getAttribute("oseResponse") != null) {
            req.setAttribute("oseResponse", "");
        } else {
            req.setAttribute("oseResponse", "");
        }
        
 
        ActionForward forward = mapping.findForward("control");
        return forward;
    }
    
    // This action executes a ping on the ose server, and thus retrieves the status of the 
    // scoring engine
    public ActionForward pingOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingOse");            
        StringBuffer oseResponse = new StringBuffer();

        // Loads a fresh list into the shared field whatever isJOSE holds, then refreshes the
        // statuses in place.
        oseServers = _oseService.getServers();
        
        
        _oseService.updateStatus(oseServers);
       
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            // The leader gets a localized leader suffix on its description and is marked
            // restartable here.
            if (oseServer.isLeader()) {               
                oseServer.setDescription(oseServer.getDescription() + " ("+ resourceBundleUtil.getString("console.consoleActivity.leader.txt", req.getLocale()) +")");
                oseServer.setRestartable(true);
            }
            
            // Status lines are written only on the first load. Each of the four known status
            // strings maps to a localized word, and any other status adds no line. oseStatus is
            // set to true for each server processed, whatever its status.
            if (req.getParameter("initialLoad") != null) {
                if ("Active".equals(oseServer.getStatus())) {                    
                    oseResponse.append(configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt", req
                            .getLocale())+ " " + 
                            oseServer.getServerId() + " "+ resourceBundleUtil.getString("console.console.js.is.txt", req
                                    .getLocale())+" " +	resourceBundleUtil.getString("console.console.js.active.txt", req
                                            .getLocale())+"\n");
                } else if ("Down".equals(oseServer.getStatus())) {
                    oseResponse.append(configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt", req
                            .getLocale()) + " " + 
                            oseServer.getServerId() + " "+ resourceBundleUtil.getString("console.console.js.is.txt", req
                                    .getLocale())+" " +	resourceBundleUtil.getString("console.console.js.down.txt", req
                                            .getLocale())+"\n");
                } else if ("Idle".equals(oseServer.getStatus())) {
                    oseResponse.append(configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt", req
                            .getLocale()) +" " + 
                            oseServer.getServerId() + " "+ resourceBundleUtil.getString("console.console.js.is.txt", req
                            .getLocale())+" " +	resourceBundleUtil.getString("console.console.js.idle.txt", req
                            .getLocale())+"\n");
                } else if ("Not Responding".equals(oseServer.getStatus())){
                    oseResponse.append(configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt", req
                            .getLocale()) + " " + 
                            oseServer.getServerId() + " "+ resourceBundleUtil.getString("console.console.js.is.txt", req
                            .getLocale())+" " +	resourceBundleUtil.getString("console.console.js.notresponding.txt", req
                            .getLocale())+"\n");
                }
                req.setAttribute("oseStatus", new Boolean("true"));                 
            }
            
        }
        
        req.setAttribute("oseServers", oseServers);
        
        // Same merge as in pingAgs: text left by startOse, restartOse or stopOse comes first, then
        // a <br>, then these status lines.
        if (req.getAttribute("oseResponse") != null) {
            req.setAttribute("oseResponse", ((String) req
                    .getAttribute("oseResponse"))
                    .replaceAll("\n", "<br>").replaceAll("\r", "")
                    + "<br>" + oseResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        } else {
            req.setAttribute("oseResponse", oseResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        }
        
 
        ActionForward forward = mapping.findForward("control");
        return forward;
    }
    
    /**
     * Starts the server whose id is in the oseSelectedServer parameter, then renders the control
     * page through pingOse, which appends fresh status lines after the start message.
     */
    @Audit(action="EXECUTE")
    @CSRFProtect
    public ActionForward startOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.startOse");
        String selectedServerId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Starting OSE instance {} ...", selectedServerId);
        
        StringBuffer oseResponse = new StringBuffer();
        
        // Reuses the list cached by an earlier page load on this shared action, and loads one only
        // when none has been loaded yet.
        if (oseServers == null) {
            oseServers = _oseService.getServers();
            
        }
        
        OseServer oseSelectedServer = null;
        // Linear search by id. With no match or no parameter, oseSelectedServer stays null and is
        // still passed to the service; anything it throws is caught below.
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(selectedServerId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }
        
        // Any throwable, not just service errors, becomes a localized 'could not contact' line
        // plus an audit error, so a failed start still goes on to the status refresh.
        try {
            oseResponse.append("\n" + configDt.format(new Date()) + " " +
                    _oseService.startServer(oseSelectedServer));
            audit.warn("Started OSE instance {}.", selectedServerId);
        } catch (Throwable th) {
            audit.error("Failed to start OSE instance {}.", selectedServerId);
            oseResponse.append("\n" + configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req
                    .getLocale()));
        }
        
        // Set before pingOse runs, so pingOse finds it and puts it ahead of its own lines; the
        // leading '\n' turns into a leading <br> there.
        req.setAttribute("oseResponse", oseResponse.toString());
        
        
        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }
    
    /**
     * Same flow as startOse, calling restartServer for the selected server; pingOse then shows the
     * new statuses.
     */
    @Audit(action="EXECUTE")
    @CSRFProtect
    public ActionForward restartOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
        "ConsoleAction.restartOse");
        String selectedServerId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Restarting OSE instance {} ...", selectedServerId);
        
        StringBuffer oseResponse = new StringBuffer();
        
        if (oseServers == null) {
            oseServers = _oseService.getServers();
            
        }
        
        OseServer oseSelectedServer = null;
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(selectedServerId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }
        
        // The text returned by restartServer follows the timestamp; a failure is reported with the
        // same localized text as a failed start.
        try {
            oseResponse.append("\n" + configDt.format(new Date()) + " " +
                    _oseService.restartServer(oseSelectedServer));
            audit.warn("Restarted OSE instance {}.", selectedServerId);
        } catch (Throwable th) {
            audit.error("Failed to restart OSE instance {}.", selectedServerId);
            oseResponse.append("\n" + configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req
                    .getLocale()));
        }
        
        req.setAttribute("oseResponse", oseResponse.toString());
        
        
        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }
    
    /**
     * Same flow as startOse. The stop result is held in messages so the audit line is written only
     * after the call returns.
     */
    @Audit(action="EXECUTE")
    @CSRFProtect
    public ActionForward stopOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
        "ConsoleAction.stopOse");
        String selectedServerId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Stopping OSE instance {} ...", selectedServerId);
        
        StringBuffer oseResponse = new StringBuffer();
        
        if (oseServers == null) {
            oseServers = _oseService.getServers();
            
        }
        
        OseServer oseSelectedServer = null;
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(selectedServerId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }
        
        try {
            String messages = _oseService.stopServer(oseSelectedServer);
            oseResponse.append("\n" + configDt.format(new Date()) + " " + messages);
            audit.warn("Stopped OSE instance {}.", selectedServerId);
            
        } catch (Throwable th) {
            audit.error("Failed to stop OSE instance {}.", selectedServerId);
            oseResponse.append("\n" + configDt.format(new Date()) + " " +resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req
                    .getLocale()));
        }
        req.setAttribute("oseResponse", oseResponse.toString());
        
        
        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }

    //This action fetches the system properties and lists them on the console properties page
    @Audit(action="VIEW")
    public ActionForward viewProperties(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        // Viewing needs VIEWADMIN, while saveProperties below needs UPDTADMIN.
        _rulesService.checkForPrivilege("VIEWADMIN",
                "ConsoleAction.viewProperties");
        String type = req.getParameter("type");
        audit.debug("Viewing properties of {type:{}} ... ", type);

        List properties = new ArrayList();
        String dataSource = req.getParameter("dataSource");
        
        
        // Replaces the empty list created above with the properties of the requested type;
        // dataSource is only passed back to the page.
        properties = _configurationService.getSystemPropertiesByType(type);

        // sort list alphabetically 
        Collections.sort(properties, new Comparator() {
            // Orders by label with null labels first: labels null, 'B', 'A' sort as null, 'A',
            // 'B'. compareTo is case-sensitive, so 'Zeta' sorts before 'alpha'.
            public int compare(Object o1, Object o2) {
                String lab1 = ((SystemProperty) o1).getLabel();
                String lab2 = ((SystemProperty) o2).getLabel();

                if (lab1 == null) {
                    if (lab2 == null) {
                        return 0;
                    }
                    return -1;
                } else if (lab2 == null) {
                    return 1;
                }                
                return lab1.compareTo(lab2);
            }
        });
        
        req.setAttribute("properties", properties);
        req.setAttribute("propertyType", type);
        req.setAttribute("dataSource", dataSource);

        WebUtil.setParametersAsAttributes(req, new String[] { "method",
                "propertyType" });

        ActionForward forward = mapping.findForward("viewProperties");

        if (_isDebug) {
            exitMethod(log, req, res, null);
        }
        audit.info("Viewed properties of {type:{}}.", type);
        
        return forward;
    }
    
    //This action saves the properties of the selected System property type
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward saveProperties(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        // Saves, in one call, only the properties whose submitted value differs from the stored
        // one, then redirects the browser to reviewProperties with a message key.
        _rulesService.checkForPrivilege("UPDTADMIN",
                "ConsoleAction.saveProperties");
        
        String type = req.getParameter("type");
        audit.debug("Saving properties of {type:{}} ... ", type);

        // The form posts parallel arrays: entry i of name, value, subType, subTypeLabel and
        // version describe one property. All five must be the same length with at least one entry,
        // since subType[0] is read below.
        Map parms = req.getParameterMap();
        String[] name = (String[]) parms.get("name");
        String[] value = (String[]) parms.get("value");
        String[] subType = (String[]) parms.get("subType");
        String[] subTypeLabel = (String[]) parms.get("subTypeLabel");
        String[] version = (String[]) parms.get("version");
        
        StringBuilder sb = new StringBuilder();
        List properties = new ArrayList();
        
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward("reviewProperties"));
 
        // get the current properties of each sub type from the DB
        String propertyType = type;
        String propertySubType = subType[0];
        
        // Stored properties are loaded one sub-type at a time and reloaded only when the sub-type
        // differs, ignoring case, from the previous entry's. Entries grouped by sub-type therefore
        // cost one query per group.
        List currProperties = _configurationService
                .getSystemPropertiesBySubType(propertyType,
                        propertySubType);
 
        Map mapProperties = ListUtil.listToMap(currProperties,
                new MapKey());
        
        for (int i = 0; i < name.length; i++) {
            
            if (!propertySubType.equalsIgnoreCase(subType[i])) {
                // Get next property sub type
 
                propertySubType = subType[i];
                currProperties = _configurationService
                        .getSystemPropertiesBySubType(propertyType,
                                propertySubType);
                mapProperties =
                        ListUtil.listToMap(currProperties,
                                new MapKey());
            }
            // A name not found among the stored properties of its sub-type is skipped without
            // notice.
            SystemProperty currProperty = (SystemProperty) mapProperties
                    .get(name[i]);
            if (currProperty != null) {
                String newValue = value[i];
                // A value counts as unchanged when both values are empty, or when
                // StringUtil.equalsIgnoreTrailingSpaces finds them equal; such entries are left
                // out of the save.
                if ((StringUtil.isEmpty(newValue) && StringUtil.isEmpty(currProperty.getValue())) 
                        || StringUtil.equalsIgnoreTrailingSpaces(newValue, currProperty.getValue())
                        ) {

                    // no need to update

                } else {
                    // Builds a new property from the submitted fields rather than editing the
                    // stored one. The version comes from the form, and a non-numeric version
                    // throws NumberFormatException out of the action.
                    SystemProperty property = new SystemProperty();
                    property.setName(name[i]);
                    property.setType(type);
                    property.setSubType(subType[i]);
                    property.setSubTypeLabel(subTypeLabel[i]);
                    property.setValue(value[i]);
                    property.setVersion(Long.parseLong(version[i]));
                    properties.add(property);
                    
                    // The audit summary is built only when warn is enabled and reads, for example,
                    // '{timeout:30 (was:20)} '.
                    if (audit.isWarnEnabled()) {
                        sb.append("{").append(name[i]).append(":").append(property.getValue())
                          .append(" (was:").append(currProperty.getValue()).append(")} ");
                    }
                }
            }
        }

        // save it in db
        try {
            // An empty change list skips the save but still redirects with the success message.
            if (!properties.isEmpty()) {
                _configurationService.saveSystemProperties(properties);
                if (audit.isWarnEnabled()) {
                    audit.warn("Saved {} properties of type:{} as follows: \n{}.", properties.size(), propertyType, sb.toString());
                }
            }
            else {
                if (audit.isWarnEnabled()) {
                    audit.warn("No changes are made to properties of type:{}.", propertyType);
                }
            }
            redirect
                    .addParameter(
                            "confirmationMessage",
                            "fcm.preferences.configurationProperties.successfullyUpdated.fmt.txt");
            redirect.addParameter("confirmationMsgParams", type);
        } catch (ServiceException e) {
            // The success parameters are added after the save call, so on failure the redirect
            // carries only the error key and the raw exception message.
            audit.error("Failed to save properties of type:{}.", propertyType);
            redirect.addParameter("errorMessage", e.getMessage());
            redirect
                    .addParameter(
                            "confirmationMessage",
                            "fcm.preferences.configurationProperties.errorOccuredWhileSaving.txt");
        } catch (OptimisticLockException oe) {
            // The user gets the message key saying the properties were changed by someone else,
            // plus the exception text.
            audit.error("Failed to save properties of type:{}.", propertyType);
            redirect.addParameter("confirmationMessage",
                    "fcm.preferences.configurationProperties.propertiesUpdatedBySomeoneElse.txt");
            redirect.addParameter("errorMessage", oe.getMessage());
        }
        // redirect to another action on the client and that action's jsp will
        // display this message.
        // pass type so the reviewProperties page is refreshed
        String dataSource = req.getParameter("dataSource");
        // type and dataSource are sent back so that reviewProperties reloads the same set of
        // properties.
        redirect.addParameter("type", type);
        redirect.addParameter("dataSource", dataSource);
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }

        return redirect;
    }

    /**
     * Stops the AGS instance named by agsSelectedServer, then renders the control page through
     * pingAgs, which appends fresh status lines after this response.
     */
    @Audit(action="EXECUTE")
    @CSRFProtect
    public ActionForward stopAgs(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTCON",
        "ConsoleAction.stopOse");
        String selectedServerId = req.getParameter(AGSSELECTEDSERVER);
        audit.debug("Stopping AGS instance {} ...", selectedServerId);
        
        StringBuffer agsResponse = new StringBuffer();
        
        // The instance list is reloaded on every call rather than taken from a cache. No match
        // leaves agsSelectedServer null, and it is still passed to stopServer.
        agsServers = _agsService.getInstances();
        OseServer agsSelectedServer = null;
        Iterator it = agsServers.iterator();
        while (it.hasNext()) {
            OseServer agsServer = (OseServer) it.next();
            if (agsServer.getServerId().equals(selectedServerId)) {
                agsSelectedServer = agsServer;
                break;
            }
        }
        
        // Any throwable becomes an audit error and a fixed English line, and control still goes on
        // to pingAgs.
        try {
            String messages = _agsService.stopServer(agsSelectedServer);
            agsResponse.append("\n" + configDt.format(new Date()) + " " + messages);
            audit.warn("Stopped AGS instance {}.", selectedServerId);
            
        } catch (Throwable th) {
            audit.error("Failed to stop OSE instance {}.", selectedServerId);
            
            agsResponse.append("\n" + configDt.format(new Date()) + " " +"An error was encountered while attempting to contact the scoring engine");
        }
        req.setAttribute("agsResponse", agsResponse.toString());
        
        
        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }
    
  //This methods shows the view page
    public ActionForward showView(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // Only checks UPDTCON and forwards to the view mapping; nothing is put on the request.
        _rulesService.checkForPrivilege("UPDTCON",
        "ConsoleAction.showView");
        ActionForward forward = mapping.findForward("view");
        return forward;
    }

    /**
     * Deploys the rules of one multi-org node and tells the scoring engines to reload the new
     * build. It then builds an HTML summary of changed client segments and rebuilds the rule and
     * model attributes that showDeployment sets, so the page renders straight from this request.
     */
    @Audit(action="EXECUTE")
    @CSRFProtect
    public ActionForward performDeployment(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        if (_isDebug) {
            enterMethod(log, req, res, null);
        }

        // Needs DEPLRULE, a different privilege from the one the console view actions check.
        _rulesService.checkForPrivilege("DEPLRULE",
                "DeploymentsAction.performDeployment");
        // Get deploymentForm
        final DeploymentForm myForm = (DeploymentForm) form;

        // Get the deployment target value from the form
        String deployableTarget = myForm.getDeployableTarget();

        // Get the multi-org node key from the form
        String multiOrgNodeKey = myForm.getMultiOrgNodeKey();
        
        audit.debug("Deploying rules to {} for multi-org {} ...", deployableTarget, multiOrgNodeKey);

        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward("showDeployment"));
        redirect.addParameter("deployableTarget", deployableTarget);
        redirect.addParameter("multiOrgNodeKey", multiOrgNodeKey);
        try {
            // Deploy the rules.
            Build buildPackage = _rulesService.deploy(multiOrgNodeKey);

            // The new build's id is narrowed to int for the BUILD reload notice, which is sent
            // before the segment summary is built.
            OseAdmin.notifyOseReload(OseAdmin.ReloadType.BUILD, buildPackage.getId().intValue());

            Map updatedClientSegmentAcronyms = buildPackage
                    .getUpdatedClientSegmentMap();

            // The segment summary is built only when the build reports changed segments; otherwise
            // updatedClientSegments is not set.
            if (updatedClientSegmentAcronyms != null
                    && !updatedClientSegmentAcronyms.isEmpty()) {

                String updatedClientSegments = "<div id='copy' style='max-height:375px;max-width:600px;overflow-y:auto;overflow-x:hidden;'>";

                // The map keys are cast to Integer segment ids and sorted ascending by the
                // TreeSet, so segments appear in id order; a key of another type throws
                // ClassCastException at the cast below.
                SortedSet sortedSegs = new TreeSet();
                sortedSegs.addAll(updatedClientSegmentAcronyms.keySet());
                int i = 0;

                // Localized labels for the change summary
                String changes = resourceBundleUtil.getString(
                        "console.message.Changes.txt", Collections.list(req
                                .getLocales()));
                // Labels are resolved against the request's full list of accepted locales, not
                // only the first.
                String added = resourceBundleUtil.getString(
                        "console.message.Added.txt", Collections.list(req
                                .getLocales()));
                String deleted = resourceBundleUtil.getString(
                        "console.message.Deleted.txt", Collections.list(req
                                .getLocales()));

                for (Iterator iter = sortedSegs.iterator(); iter.hasNext();) {

                    Integer seg = (Integer) iter.next();

                    List segmentFields = (List) updatedClientSegmentAcronyms
                            .get(seg);
                    // A first pass counts added and deleted fields; the two counts become the
                    // rowspans of each group's label cell.
                    int addedCnt = 0;
                    int deletedCnt = 0;
                    String prevAddDelete = "";
                    for (int j = 0; j < segmentFields.size(); j++) {
                        Map fieldMap = (Map) segmentFields.get(j);
                        // DELETED_IND '1' means deleted; any other value, including null, counts
                        // as added.
                        if ("1".equals((String) fieldMap.get("DELETED_IND"))) {

                            deletedCnt++;
                        } else {
                            addedCnt++;
                        }
                    }
                    for (int j = 0; j < segmentFields.size(); j++) {
                        Map fieldMap = (Map) segmentFields.get(j);

                        String field = (String) fieldMap
                                .get("FIELD_BUSINESSNAME");
                        String addDelete = (String) fieldMap.get("DELETED_IND");
                        String tenantName = (String) fieldMap.get("NODE_NAME");
                        String segmentDesc = (String) fieldMap
                                .get("SEGMENT_DESC");
                        String segAcr = (String) fieldMap
                                .get("SEGMENT_ACRONYM");
                        String rowspan;
                        if ("1".equals(addDelete)) {
                            addDelete = deleted;
                            rowspan = Integer.toString(deletedCnt);
                        } else {
                            addDelete = added;
                            rowspan = Integer.toString(addedCnt);
                        }

                        // The first field opens a table whose header names the segment; on tenant
                        // installs the node name is put in front.
                        if (j == 0) {
                            prevAddDelete = addDelete;
                            updatedClientSegments += "<table>";
                            if (_multiOrgService.getIsTenantInstall()) {
                                updatedClientSegments += "<thead><tr><th colspan='2'>"
                                        + tenantName
                                        + "-"
                                        + changes
                                        + " '"
                                        + segmentDesc + "' (" + segAcr + ")</th></tr></thead><tbody>";
                            } else {
                                updatedClientSegments += "<thead><tr><th colspan='2'>"
                                        + changes
                                        + " '"
                                        + segmentDesc + "' (" + segAcr + ")</th></tr></thead><tbody>";
                            }
                        }

                        // Example with fields A added, B added, C deleted. A opens a row with an
                        // 'Added' cell spanning 2, then its own cell. B has the same label as the
                        // previous row and gets a one-cell row. C changes label, so it opens a
                        // 'Deleted' cell spanning 1 plus its own cell, and as the last field it
                        // closes the table. The rowspans line up only when the fields arrive
                        // grouped by indicator.
                        if ((j > 0 && !addDelete.equals(prevAddDelete)) || j==0) {
                            updatedClientSegments += "<tr><td rowspan='" + rowspan + "' style='width:30%;'>"
                                    + addDelete + "</td>";
                        } else {
                            updatedClientSegments += "<tr><td>" + field
                                    + "</td></tr>";
                        }
                        
                        // Completes the row opened above when a label cell was written; this test
                        // and the previous one are true for the same fields.
                        if (j == 0 || !addDelete.equals(prevAddDelete)) {
                             updatedClientSegments += "<td>" + field + "</td></tr>";
                        }

                        if (j == segmentFields.size() - 1) {
                            updatedClientSegments += "</tbody></table><br>";
                        }
                        prevAddDelete = addDelete;

                    }
                }
                req.setAttribute("updatedClientSegments", updatedClientSegments);
            }

            // On success the message key and '#<build id>' go on the request, for example '#57'
            // for build 57, because this method forwards within the same request.
            req.setAttribute("confirmationMessage",
                    "rules.ruleDeploymentDetailContent.sucessfullyDeployed.fmt.txt");
            req.setAttribute("confirmationMsgParams", "#"+buildPackage.getId());
            
            audit.warn("Deployed rules to {} for multi-org {}.", deployableTarget, multiOrgNodeKey);
        } catch (ServiceException e) {
            // Contruct an error message
            audit.error("Failed to deploy rules to {} for multi-org {}.", deployableTarget, multiOrgNodeKey);
            
 
            // Here confirmationMessage holds already localized text with the target filled in,
            // unlike the success path, which sets a key; confirmationMsgParams carries the raw
            // target as well.
            req.setAttribute("confirmationMessage", resourceBundleUtil
                    .getString(
                            "rules.ruleDeploymentDetailContent.rulesCouldNotBeDeployed.fmt.txt",
                            new String[] { deployableTarget }, req
                                    .getLocale()));
            // Pass the parameter used to construct the error message
            req
                    .setAttribute("confirmationMsgParams", myForm
                            .getDeployableTarget());
            // Pass the exception message to the user
            req.setAttribute("errorMessage", e.getMessage());
        }

        // Set up the input to display the showDeployment template
        String deploymentDirectory = _rulesService
                .getProperty("deployment_location_webapp");

        // From here on, the showDeployment attributes are rebuilt for the same node whether or not
        // the deploy succeeded, so the lists reflect the state after the attempt.
        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();

        Boolean deployTestingRules = Boolean.valueOf(_rulesService
                .getProperty("deploy_testing_rules_ind"));
        List testingRules = null;
        if (deployTestingRules) {
            testingRules = new ArrayList();
        }

        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(
                productionRules, testingRules, multiOrgNodeKey, null);

        List keys = new ArrayList();
        keys.add(multiOrgNodeKey);
        // As in showDeployment, only the first node returned for the key is used.
        List multiOrgNodes = _multiOrgService.getMultiOrgNodeByKey(keys);

        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(
                (MultiOrgNode) multiOrgNodes.get(0), null);
        List deactivated = deploymentPackage.getDeactivated();

        // collect the ids of the deactivated rules
        List ruleIds = new ArrayList();
        for (Iterator iter = deactivated.iterator(); iter.hasNext();) {
            RuleItemListEntry item = ((RuleItemListEntry) iter.next());
            ruleIds.add(item.getId());

        }
        deactivatedRules = _ruleRepositoryService
                .getRuleListEntryForIds(ruleIds);

        req.setAttribute("deployableProductionRules", productionRules);

        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);

        // The raw form value is set as deployableTarget; the decorated display name that
        // showDeployment sets is not set on this path.
        req.setAttribute("deployableTarget", deployableTarget);

        req.setAttribute("deploymentDirectory", deploymentDirectory);

        req.setAttribute("deployTestingRules", deployTestingRules);

        // Attributes for the deployment table
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);

        // Populate the list of models for the template
        req.setAttribute("deployableModels",
                deploymentPackage.getDeployableModels());
        req.setAttribute("scoreFields", _modelScoreService.getScoreFields());
        req.setAttribute("removedModels", deploymentPackage.getRemovedModels());
        req.setAttribute("addedModels", deploymentPackage.getAddedModels());

        // Send the parameters in the original request back to the new request.
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        ActionForward forward = mapping.findForward("showDeployment");
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }

        return forward;
    }
    
    @Audit(action="VIEW")
    public ActionForward viewMessageFailures(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        audit.debug("Viewing {} failures ...", req.getParameter("type"));

        // check if any detail errors were left behind by any previous action 
        // - for example, failed retry attempt and this is how the user has
        //   been redirected here to see those.
        HttpSession session = req.getSession();
        // Moves errorDetails from the session to the request and removes it, so details left by
        // resubmitMessage are shown once and are gone on the next view.
        Object errs = session.getAttribute("errorDetails");
        session.removeAttribute("errorDetails");
        req.setAttribute("errorDetails", errs);

        // valueOf runs outside the try, so an unknown type name throws IllegalArgumentException
        // and a missing one NullPointerException out of the action.
        MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req
                .getParameter("type"));
        String errorMessage;
        // Any exception while loading becomes a localized error message, and the same details page
        // is still shown with the attributes set before the failure.
        try {
            // Request the failures from the service.
            Integer total =
                    _messageRecoveryService.getMessageFailuresCount(msgType);
            List failedActions =
                    _messageRecoveryService.getMessageFailures(msgType);

            // Display the failures to the user
            req.setAttribute("messageFailures", failedActions);
            req.setAttribute("type", msgType);
            req.setAttribute("total", total);
            MaskingWebUtil.configureRequest(req);

            WebUtil.setParametersAsAttributes(req, new String[] { "method" });
            audit.info("Viewed {} failures.", req.getParameter("type"));
        } catch (Exception e) {
            // Failure occurred, display flash message
            errorMessage = resourceBundleUtil.getString(
                        "console.messageFailures.error.txt", Collections.list(req
                                .getLocales()));
            req.setAttribute("errorMessage", errorMessage);
        }

        return mapping.findForward("viewMessageFailuresDetails");
    }
    
    /**
     * Ignores or retries the selected failed messages and collects per-message errors in the
     * session. It then redirects to viewMessageFailures, which shows those errors once and clears
     * them.
     */
    @Audit(action="EXECUTE")
    @CSRFProtect
    public ActionForward resubmitMessage(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        
        // Clears details from an earlier attempt so that only this attempt's errors can be shown.
        req.getSession().removeAttribute("errorDetails");
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward("viewMessageFailures"));

        String action = req.getParameter("messageAction");
        String[] ids = req.getParameterValues("messageIDs");
        String type = req.getParameter("type");
        audit.debug("Resubmitting {} {} messages for {} ...", ids == null ? 0 : ids.length, type, action);
        
        List idl = new ArrayList();
        if (ids != null) {
            // Ids are converted to Long and sorted, so retries run in ascending id order.
            idl = ListUtil.convertItemsToNewType(Arrays.asList(ids),
                    Long.class);
            ListUtil.sort(idl);
        }

        List errors = new ArrayList();
        // Same valueOf rule as in viewMessageFailures: an unknown or missing type fails here,
        // before any message is touched.
        MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("type"));
        redirect.addParameter("type", msgType);

        // If one or more actions have been selected, pass them to service
        if (ids != null) {
            // Any messageAction other than 'ignore', including none, is treated as a retry.
            if ("ignore".equals(action)) {
                try {
                    int ignoredMessages = _messageRecoveryService
                            .ignoreMessageFailure(msgType, idl);
                    
                    // The service returns how many messages it ignored: with 5 selected and 3
                    // ignored, this adds '2 of 5 messages were not updated'.
                    if (ignoredMessages != idl.size()) {
                        errors.add((idl.size() - ignoredMessages)
                                + " of "
                                + idl.size()
                                + " messages were not updated");
                    }
                    audit.warn("Ignored {} of {} messages of {}.", ignoredMessages, idl.size(), type);
                } catch (Exception e) {
                    audit.error("Failed to ignore {} messages of {}.", idl.size(), type);
                    errors
                            .add("One or more problems encountered when attempting to ignore messages");
                }
            } else { // retry
                // Each id is retried on its own, so one failure does not stop the rest; a
                // PartialUpdateException also adds its error code to the line.
                for (int i = 0; i < idl.size(); i++) {
                    Long messageID = (Long)idl.get(i);
                    try {
                        _messageRecoveryService.retryMessage(msgType, 
                                messageID);
                    } catch (PartialUpdateException pue) {
                        errors.add("Message ID(" + messageID + "):  " +
                                pue.getErrorCode() + "- " +
                                pue.getMessage());
                    } catch (Exception e) {
                        errors.add("Message ID(" + messageID + "):  " +
                                e.getMessage());
                    }
                }
            }

            // The retry count assumes one error per failed id: with 5 ids and 2 errors, the audit
            // says 3 of 5 were resubmitted.
            if (!errors.isEmpty()) {
                // Failure occurred, display flash message
                if (!"ignore".equals(action)) {
                    audit.warn("Resubmitted {} of {} {} messages for retry.", idl.size() - errors.size(), idl.size(), type);
                }
                // Only ECMI messages get confirmation and error texts on the redirect; other types
                // rely on the session error details alone.
                if (msgType == MessageRecoveryService.MessageType.ECMI) {
                    redirect
                            .addParameter("confirmationMessage",
                                    "fcm.ECMI.failures.resubmit.failed.txt");
                    redirect
                            .addParameter("errorMessage", resourceBundleUtil.getString(
                                    "fcm.ECMI.failures.resubmit.msg.txt", Collections.list(req
                                            .getLocales())));
                }
                // Kept in the session because the redirect starts a new request;
                // viewMessageFailures moves it to the request and removes it.
                req.getSession().setAttribute("errorDetails", errors);
            } else {
                if (!"ignore".equals(action)) {
                    audit.warn("Resubmitted {} {} messages for retry.", ids.length, type);
                }
                if (msgType == MessageRecoveryService.MessageType.ECMI) {
                    redirect
                            .addParameter("confirmationMessage",
                                    "fcm.ECMI.failures.resubmit.success.txt");
                }
            }
        }

        // With no ids selected nothing is done, and the redirect carries only the type.
        return redirect;
    }
    
}
