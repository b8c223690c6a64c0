/*
 * Serves an administration console as a Struts DispatchAction, so each public handler is picked by
 * the request parameter that the mapping names. The handlers show and run rule deployments, start,
 * stop, ping and read logs of alert-engine (AGS) and scoring-server (OSE) instances, view and save
 * system properties, and ignore or retry failed messages. Service beans are fetched once in the
 * constructor. Most handlers check a privilege through the rules service, fill request attributes
 * and return a forward or redirect. Command handlers put their result text on the request and then
 * call pingAgs or pingOse, which add status text and choose the "control" forward. The server
 * lists, the JOSE flag and the date format are instance fields, so they carry over from one
 * request to the next on the same action instance.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.Constants;
import com.ralnoro.finserv.common.ags.startup.AgsCommand;
import com.ralnoro.finserv.common.ags.startup.ControllerClient;
import com.ralnoro.finserv.common.ags.util.StringUtils;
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
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.service.AgsService;
import com.ralnoro.finserv.creditfraud.rules.service.EtlService;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasLog;
import com.ralnoro.finserv.creditfraud.rules.service.SasLogOseImpl;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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

/**
 * Implements Constants so that the constants it declares can be used here without qualification.
 * Struts calls the public handlers on whatever ActionForm, request and response it passes in.
 */
public class ConsoleAction extends DispatchAction implements Constants {
    /**
     * Audit trail of console operations on a log4j logger that is separate from the
     * commons-logging log below. Messages use {} placeholders, which log4j fills from the
     * following arguments.
     */
    private static final Logger audit = LogManager.getLogger("Audit.Admin.ConsoleActions");
    /**
     * Service references are assigned in the constructor and not reassigned afterwards, so every
     * handler shares the same bean instances.
     */
    private RuleRepositoryService _ruleRepositoryService;
    private RulesService _rulesService;
    private AppRegistry _appRegistry;
    private MultiOrgService _multiOrgService;
    private ConfigurationService _configurationService;
    private AgsService _agsService;
    private OseService _oseService;
    private EtlService _etlService;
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
     * Request parameter names that carry the server id chosen on the page, read by the OSE and AGS
     * start and stop handlers.
     */
    private final String OSESELECTEDSERVER = "oseSelectedServer";
    private final String AGSSELECTEDSERVER = "agsSelectedServer";
    /**
     * Request attribute names under which the server lists are published for the view.
     */
    private final String OSESERVERS = "oseServers";
    private final String AGSSERVERS = "agsServers";

    /**
     * Platform path separator, used to join the console results directory with the
     * system-of-record id when listing recordings.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * OSE server list kept across requests. showOverview, pingServers and pingOse overwrite it,
     * and the first two may fill it with AGS instances when isJOSE is true. startOse, restartOse,
     * stopOse and OseLogs load it only when it is still null, so they search whatever list was
     * stored last.
     */
    private Collection oseServers;
    /**
     * AGS server list, reloaded from the AGS service on every stopAgs call before the selected
     * server is looked up.
     */
    private Collection agsServers;

    /**
     * Commons-logging logger used only for the enter and exit trace lines, which run only when
     * _isDebug is set.
     */
    private final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Captured once in the constructor, so raising or lowering the log level later does not switch
     * the enter and exit tracing on or off for this instance.
     */
    private boolean _isDebug;
    private boolean rhAvail = true;
    private boolean mehAvail = true;
    /**
     * Starts true. showOverview, pingAgs and pingServers set it to false when the console MQ host
     * is non-blank and the MQ port is above zero. Nothing shown sets it back to true, and because
     * it is a field its value persists for later requests on this instance.
     */
    private boolean isJOSE = true;
    /**
     * Names of the rules-service properties that hold the console MQ host and port, checked to
     * decide isJOSE.
     */
    private String OSE_CONSOLE_MQ_HOST = "ose_console_mq_host";
    private String OSE_CONSOLE_MQ_PORT = "ose_console_mq_port";
    private static String OVERRIDE = "chooseJOSE";


    /**
     * Formatter built from the webapp.date.time.format system property. It puts the time stamp on
     * every console response line and on the start and end attributes.
     */
    private SimpleDateFormat configDt;

    /**
     * Logs an "Enter" line naming the calling method, which lets callers trace themselves without
     * passing their own name. When extraMsg is null the line also carries the request URL and
     * query string. A request without a query string therefore logs the text null after the
     * question mark.
     */
    void enterMethod(Log log,
            HttpServletRequest req,
            HttpServletResponse res, String extraMsg) {
        // The new Exception is never thrown; it only captures the stack. Frame 0 is this method,
        // so frame 1 is the handler that called it, for example showOverview.
        Exception e = new Exception();
        String methodName = e.getStackTrace()[1].getMethodName();

        if (null != extraMsg) {
            log.info("Enter " + methodName + "," + extraMsg);
        } else {
            log.info("Enter " + methodName
                    + ",requestURL=" + req.getRequestURL()
                    + "?" + req.getQueryString());
        }
    }

    /**
     * Logs the matching "Exit" line for the caller found the same way as in enterMethod. extraMsg,
     * when given, is appended after a comma, as showOverview does with its elapsed time.
     */
    void exitMethod(Log log,
            HttpServletRequest req,
            HttpServletResponse res, String extraMsg) {
        Exception e = new Exception();
        String methodName = e.getStackTrace()[1].getMethodName();

        if (null != extraMsg) {
            log.info("Exit " + methodName + "," + extraMsg);
        } else {
            log.info("Exit " + methodName);
        }
    }

    /**
     * Looks up every service bean by name in the application registry and builds the date
     * formatter. A bean missing from the registry or an invalid date pattern would make
     * construction fail, so no handler of this action could run.
     */
    public ConsoleAction() throws ApplicationException {

		_isDebug = log.isDebugEnabled();
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _configurationService = (ConfigurationService) _appRegistry.getBean("configurationService");
        _multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");
        _agsService = (AgsService) AppRegistryFactory.getAppRegistry().getBean("agsService");
        _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
        _etlService = (EtlService) AppRegistryFactory.getAppRegistry().getBean("etlService");
        _messageRecoveryService = (MessageRecoveryService)_appRegistry.getBean("messageRecoveryService");

        // SimpleDateFormat rejects a malformed pattern with IllegalArgumentException, so the
        // webapp.date.time.format property must hold a valid pattern when the action is created.
        configDt = new SimpleDateFormat(_configurationService.getSystemPropertyValue("webapp.date.time.format"));
    }


    /**
     * Builds the deployment page for one multi-org node. It gathers production rules, testing
     * rules when enabled, deactivated rules with their deployed dates, and alert type information.
     * performDeployment repeats most of this after a deploy, but it leaves out the deployed dates,
     * the alert type information and the tenant flag.
     */
    @Audit(action = "VIEW")
    public ActionForward showDeployment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        audit.debug("Viewing rules deployment ...");
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showDeployment");

        String deployableTarget = req.getParameter("deployableTarget");
        String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");

        //Get the deployment directory from the configuration file
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");

        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();
        Map alertTypeInfo = new LinkedHashMap();
        // Boolean.valueOf yields true only for the text "true" in any letter case. A missing
        // property or any other value turns testing-rule deployment off.
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));

        // When testing rules are off, this stays null rather than empty. It is passed to the
        // repository and published as the deployableTestingRules attribute as null.
        List testingRules = null;

        if (deployTestingRules) {
			testingRules = new ArrayList();
        }
        // Fills the two lists passed in, rather than returning them, with the node's rules in
        // execution order.
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules,testingRules,multiOrgNodeKey,null);

        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(multiOrgNodeKey,null);

        // The deployment package supplies only list entries for deactivated rules. Their ids are
        // collected so that full entries can be read again from the repository.
        List deactivated = deploymentPackage.getDeactivated();
        List ruleIds = new ArrayList();

        for (RuleItemListEntry item : (List<RuleItemListEntry>)deactivated) {
			ruleIds.add(item.getId());
        }

		// Replaces the empty list created above with the entries that the repository returns for
		// the collected ids.
		deactivatedRules = _ruleRepositoryService.getRuleListEntryForIds(ruleIds);
        // Stamps deployed dates onto the deactivated entries before they are shown.
        _ruleRepositoryService.setRuleDeployedDate(deactivatedRules);
        // get the alert type information of all rules
        alertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo();

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableTarget", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);

        // show the BU name column, hide the description column
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);

        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        audit.info("Viewed rules deployment.");
        return mapping.findForward("showDeployment");

    } // showDeployment

    /**
     * Opens the console summary. It lists deployment packages, decides the JOSE mode, and loads
     * AGS instances and OSE servers into request attributes. It then lists recording files from
     * the console results directory of this system of record. When debug is on, it logs how many
     * milliseconds the whole call took.
     */
    @Audit(action = "VIEW")
    public ActionForward showOverview(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Wall-clock start in milliseconds. The difference taken just before returning is reported
        // in the exit trace, for example "took 42msec".
        long start = new java.util.Date().getTime();
        audit.debug("Openning console summary ...");
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showOverview");
        List deployments = _rulesService.getDeploymentList();
        req.setAttribute("deploymentPackages", deployments);

        // A ServiceException while reading the MQ properties or loading AGS instances is only
        // logged. The page still renders, the agsServers attribute may then be absent, and isJOSE
        // keeps its earlier value.
        try {
            String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService.getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
            List agsServers = _agsService.getInstances();
            req.setAttribute(AGSSERVERS, agsServers);
        } catch (ServiceException e) {
            log.error(e);
        }
        req.setAttribute("isJOSE", isJOSE);
        // In JOSE mode the OSE list is the same AGS instance list, so both attributes describe the
        // same engines. Otherwise the OSE service supplies its own servers. Either result is
        // stored in the shared field.
        if (isJOSE) {
            oseServers = _agsService.getInstances();
        } else {
            oseServers = _oseService.getServers();
        }
        req.setAttribute(OSESERVERS, oseServers);

        // The directory is the console_results_dir_webapp property, then the file separator, then
        // the system-of-record id. For example, "/data/console" and "R1" give "/data/console/R1"
        // on Unix. "serv" and "csv" are passed to select the files listed.
        req.setAttribute("recordings",
                _rulesService.getDirList(_rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR + _rulesService.getSystemOfRecordID(), "serv", "csv"));

        ActionForward forward = mapping.findForward("overview");
        long elapsedTime = new java.util.Date().getTime() - start;
        if (_isDebug) {
            exitMethod(log, req, res, "took " + Long.toString(elapsedTime) + "msec");
        }
        audit.info("Opened console summary.");
        return forward;
    }

    /**
     * Lists log files on an engine host by running an operating-system command taken from a
     * property. The property is looked up by name, the type "AGS" and the given subtype. The
     * method appends a log pattern and a directory-list switch and returns one array entry per
     * output line. For prefix "jvm" and suffix "log", the text appended is " -logpattern jvm*.log
     * -dirlist".
     */
    private String[] getFileNames(String prefix,
            String suffix,
            String commandPropertyName,
            String propertySubType, String label) {
        StringBuffer command = null;

        String[] fileNames = null;
        try {
            command = new StringBuffer(_rulesService.getProperty(commandPropertyName, "AGS", propertySubType));
            command.append(" -logpattern " + prefix + "*." + suffix + " -dirlist");

            try {
                // 5000 and "EOF" are passed through to the command runner. Output is split on line
                // feeds only, and carriage returns are removed in the loop below.
                fileNames = _rulesService.runOperatingSystemCommand(command.toString(), 5000, "EOF").split("\n");
            } catch (OperatingSystemCommandFailedException osx) {
                // A failed command still yields whatever log messages it produced, so the caller
                // receives those lines instead of an exception.
                fileNames = osx.getLogMessages().split("\n");
            }

            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = fileNames[i].replaceAll("\r", "");
            }
        } catch (Throwable th) {
            // Any other failure, including the property lookup, is turned into a single entry that
            // names the label and the command. If the lookup itself failed, the command prints as
            // null.
            fileNames = new String[]{"Bad list " + label + " files command: " + command};
        }

        return fileNames;

    }

    /**
     * Routes an AGS request on its "query" parameter. "restartAgs", "startAgs" and "stopAgs" go to
     * the matching handler, and a missing or unknown value falls back to pingAgs. Each target
     * repeats the UPDTCON check, so a call through this method checks twice.
     */
    public ActionForward agsAction(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.agsAction");
        ActionForward forward;

        if (req.getParameter("query") == null) {
            forward = pingAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("restartAgs")) {
            forward = restartAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("startAgs")) {
            forward = startAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("stopAgs")) {
            forward = stopAgs(mapping, form, req, res);
        } else {
            forward = pingAgs(mapping, form, req, res);
        }

        if (_isDebug) {
            exitMethod(log, req, res, null);
        }

        return forward;

    }

    // agsAction

    public ActionForward oseAction(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Routes an OSE request on "query" in the same way as agsAction, with "oseLog" added for
        // the log viewer and pingOse as the fallback. The server list is fetched and published
        // before dispatch, and the handlers that ping reload it again.
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.oseAction");

        // A local variable that hides the field of the same name, so this fetch does not change
        // the cached list used by the start and stop handlers.
        Collection oseServers = _oseService.getServers();
        req.setAttribute(OSESERVERS, oseServers);
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }

        ActionForward forward;
        if (req.getParameter("query") == null) {
            forward = pingOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("restartOse")) {
            forward = restartOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("startOse")) {
            forward = startOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("stopOse")) {
            forward = stopOse(mapping, form, req, res);
        } else if (req.getParameter("query").equals("oseLog")) {
            forward = OseLogs(mapping, form, req, res);
        } else {
            forward = pingOse(mapping, form, req, res);
        }
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }

        return forward;
    }

    /**
     * Starts the AGS instance named by the "ags" parameter, with no restart and no trace, then
     * shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward startAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.startAgs");
        return _startAgs(mapping, form, req, res, false, false);
    }

    /**
     * Same path as startAgs, with the restart flag set.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward restartAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.restartAgs");
        return _startAgs(mapping, form, req, res, true, false);
    }

    /**
     * Same path as startAgs, with tracing turned on and no restart.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward traceAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.traceAgs");
        return _startAgs(mapping, form, req, res, false, true);
    }

    /**
     * Shared body of the three start handlers. It asks the AGS service to start the instance,
     * records success or failure in the audit log, and stores the outcome text time-stamped under
     * "agsResponse". pingAgs then merges that text with its own status lines. A ServiceException
     * does not fail the request: its message becomes the response text.
     */
    @CSRFProtect
    private ActionForward _startAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res, boolean restart, boolean trace) throws ApplicationException {
        String agsInstance = req.getParameter("ags");
        StringBuffer agsResponse = new StringBuffer();

        // The guard skips building the message arguments when debug is off. For restart=true and
        // trace=false on instance A1, it logs "Restarting AGS instance A1 ...".
        if (audit.isDebugEnabled()) {
            audit.debug("{} AGS instance {}{} ...", restart ? "Restarting" : "Starting", agsInstance,
                    trace ? " with trace on" : "");
        }

        try {
            agsResponse = agsResponse.append(_agsService.startAgs(restart, trace, agsInstance));
            
            if (audit.isWarnEnabled()) {
                audit.warn("{} AGS instance {}{}.", restart ? "Restarted" : "Started", agsInstance,
                        trace ? " with trace on" : "");
            }
        } catch (ServiceException sx) {
            if (audit.isErrorEnabled()) {
                audit.error("Failed to {} AGS instance {}{}.", restart ? "restart" : "start", agsInstance,
                        trace ? " with trace on" : "");
            }

            agsResponse = agsResponse.append(sx.getMessage());
        }


        // The raw text may still contain line breaks. pingAgs turns them into <br> when it merges
        // this attribute.
        req.setAttribute("agsResponse", configDt.format(new java.util.Date()) + " " + agsResponse);
        ActionForward forward = pingAgs(mapping, form, req, res);

        return forward;
    }

    /**
     * Refreshes AGS status and renders the control page. It decides the JOSE mode, loads the
     * instances, asks the AGS service to update their status, and publishes them. When the
     * "initialLoad" parameter is present, it writes one time-stamped status line per instance. It
     * then merges any response text a command handler left on the request.
     */
    public ActionForward pingAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingAgs");
        StringBuffer agsResponse = new StringBuffer();

        try {
            String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService.getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
        } catch (ServiceException e) {
            log.error(e);
        }
        req.setAttribute("isJOSE", isJOSE);


        // The same list object is published both before and after updateStatus, so the attribute
        // refers to the list as updateStatus leaves it.
        List agsInstances = _agsService.getInstances();

        req.setAttribute("start", configDt.format(new java.util.Date()));
        req.setAttribute(AGSSERVERS, agsInstances);

        _agsService.updateStatus(agsInstances);

        req.setAttribute(AGSSERVERS, agsInstances);

        // Any value of "initialLoad", even an empty one, switches on the per-instance status
        // lines.
        if (req.getParameter("initialLoad") != null) {

            Iterator it = agsInstances.iterator();
            while (it.hasNext()) {
                // Each instance is expected to be an OseServer. Any other element type would throw
                // ClassCastException here.
                OseServer agsServer = (OseServer) it.next();
                agsResponse.append(configDt.format(new java.util.Date()) + " Alert Engine " + agsServer.getServerId() + " is " + agsServer.getStatus() + "\n");
                // Set inside the loop, so agsStatus is set only when at least one instance exists.
                req.setAttribute(AGSSTATUS, new Boolean("true"));
            }

        }

        // Text from an earlier handler comes first, with line feeds turned into <br> and carriage
        // returns removed, followed by "<br>" and this call's lines. For example, a prior "T
        // Started" with no new lines becomes "T Started<br>".
        if (req.getAttribute("agsResponse") != null) {
            req.setAttribute("agsResponse", ((String) req.getAttribute("agsResponse")).replaceAll("\n", "<br>").replaceAll("\r", "") + "<br>" + agsResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        } else {
            req.setAttribute("agsResponse", agsResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        }

        ActionForward forward = mapping.findForward("control");
        return forward;
    }


    /**
     * Loads both server lists for the control page without updating their status. In JOSE mode the
     * OSE list is taken from the AGS instances. The start and end time stamps bracket the work,
     * and both response texts are set empty.
     */
    public ActionForward pingServers(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingServers");

        req.setAttribute("start", configDt.format(new java.util.Date()));
        StringBuffer oseResponse = new StringBuffer();
        StringBuffer agsResponse = new StringBuffer();

        try {
            String mqHost = _rulesService.getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService.getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
            List agsServers = _agsService.getInstances();
            req.setAttribute(AGSSERVERS, agsServers);
        } catch (ServiceException e) {
            log.error(e);
        }
        req.setAttribute("isJOSE", isJOSE);

        // Any failure while loading the OSE list marks oseStatus false, and the page still
        // renders.
        try {
            if (isJOSE) {
                oseServers = _agsService.getInstances();
            } else {
                oseServers = _oseService.getServers();
            }

            req.setAttribute(OSESERVERS, oseServers);
        } catch (Throwable th) {
            oseResponse.append(configDt.format(new java.util.Date()) + " " + ResourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req.getLocale()));
            req.setAttribute(OSESTATUS, new Boolean("false"));
        }

        req.setAttribute("end", configDt.format(new java.util.Date()));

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


    /**
     * Refreshes OSE status and renders the control page. It reloads the servers from the OSE
     * service, even in JOSE mode, stores them in the shared field, updates their status and
     * publishes them. With "initialLoad" it writes one localized, time-stamped status line per
     * server. It then merges any earlier oseResponse text in the same way pingAgs does.
     */
    public ActionForward pingOse(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingOse");
        StringBuffer oseResponse = new StringBuffer();

        // Overwrites the shared list, so a later start, restart, stop or log request on this
        // instance searches these servers.
        oseServers = _oseService.getServers();
        _oseService.updateStatus(oseServers);
        req.setAttribute(OSESERVERS, oseServers);

        if (req.getParameter("initialLoad") != null) {
            Iterator it = oseServers.iterator();
            while (it.hasNext()) {
                OseServer oseServer = (OseServer) it.next();
                if (oseServer.getStatus() == "Active") {
                    oseServer.setStatus(ResourceBundleUtil.getString("console.console.js.active.txt", req.getLocale()));
                } else if (oseServer.getStatus() == "Down") {
                    oseServer.setStatus(ResourceBundleUtil.getString("console.console.js.down.txt", req.getLocale()));
                } else if (oseServer.getStatus() == "Idle") {
                    oseServer.setStatus(ResourceBundleUtil.getString("console.console.js.idle.txt", req.getLocale()));
                } else if (oseServer.getStatus() == "Not Responding") {
                    oseServer.setStatus(ResourceBundleUtil.getString("console.console.js.notresponding.txt", req.getLocale()));
                }
                // Each line reads as time stamp, localized engine label, server id, localized "is"
                // and status, and ends with a line feed that becomes <br> below.
                oseResponse.append(configDt.format(new java.util.Date()) + " " + ResourceBundleUtil.getString("console.consoleActivity.scoringengine.txt", req.getLocale()) + " " + oseServer.getServerId() + " " + ResourceBundleUtil.getString("console.console.js.is.txt", req.getLocale()) + " " + oseServer.getStatus() + "\n");
                req.setAttribute(OSESTATUS, new Boolean("true"));
            }

        }
        if (req.getAttribute("oseResponse") != null) {
            req.setAttribute("oseResponse", ((String) req.getAttribute("oseResponse")).replaceAll("\n", "<br>").replaceAll("\r", "") + "<br>" + oseResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        } else {
            req.setAttribute("oseResponse", oseResponse.toString().replaceAll("\n", "<br>").replaceAll("\r", ""));
        }

        ActionForward forward = mapping.findForward("control");
        return forward;
    }

    /**
     * Starts the OSE server whose id is in the selected-server parameter, then shows status
     * through pingOse. The server is looked up in the cached list, which is loaded only when
     * nothing is cached yet. If no id matches, null is passed to startServer. Any Throwable from
     * the service is reduced to a localized error line.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward startOse(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.startOse");
        String serverId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Starting OSE instance {} ...", serverId);
        StringBuffer oseResponse = new StringBuffer();

        // The cached list may hold AGS instances if showOverview or pingServers last ran in JOSE
        // mode.
        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }
        Iterator it = oseServers.iterator();
        OseServer oseSelectedServer = null;
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(serverId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }

        try {
            // The leading line feed separates this result from text that pingOse adds after it.
            oseResponse.append("\n" + configDt.format(new java.util.Date()) + " " + _oseService.startServer(oseSelectedServer));
            audit.warn("Started OSE instance {}.", serverId);
        } catch (Throwable th) {
            audit.error("Failed to start OSE instance {}.", serverId);
            oseResponse.append("\n" + configDt.format(new java.util.Date()) + " " + ResourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req.getLocale()));
        }

        req.setAttribute("oseResponse", oseResponse.toString());

        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }


    /**
     * Shows the log of one OSE server. It finds the server by id, fetches its log lines and wraps
     * the decorated log in <pre>. The text goes to the "response" attribute, and "rc" is set to
     * success or failure. Every outcome forwards to "control".
     */
    @Audit(action = "VIEW")
    public ActionForward OseLogs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.OseLogs");

        String serverId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Retrieving log of OSE instance {} ...", serverId);

        StringBuffer response = new StringBuffer();
        String resultCode = "success";

        SasLogOseImpl oseSASLog = new SasLogOseImpl();

        ActionForward forward;

        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }
        Iterator it = oseServers.iterator();
        OseServer oseSelectedServer = null;
        // The loop has no break, so if several servers share the id, the last one wins. If none
        // matches, null is passed to getServerLog.
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(serverId)) {
                oseSelectedServer = oseServer;
            }
        }

        forward = mapping.findForward("control");
        try {
            String[] logLines = _oseService.getServerLog(oseSelectedServer);
            // A null result leaves the response empty, and rc still reads success.
            if (null != logLines) {
                oseSASLog.setLogLines(logLines);
				response.append("\n" + configDt.format(new java.util.Date()) + "\n");
				response.append("<pre>" + oseSASLog.getDecoratedLog() + "</pre>");
            }
            audit.info("Retrieved log of OSE instance {}.", serverId);
        } catch (OutOfMemoryError th) {
            audit.error("Failed to retrieve log of OSE instance {}.", serverId);
            response.setLength(0);
            response.append("\n" + configDt.format(new java.util.Date()) + "<FONT color=#ff0000> Log is too large to display </FONT>");
            resultCode = "failure";
            forward = mapping.findForward("control");

        } catch (ServiceException th) {
            audit.error("Failed to retrieve log of OSE instance {}.", serverId);
            response.setLength(0);
            response.append("\n" + configDt.format(new java.util.Date()) + "<FONT color=#ff0000> " + th.getMessage() + "</FONT>");
            resultCode = "failure";
            forward = mapping.findForward("control");
        } catch (Throwable th) {
            audit.error("Failed to retrieve log of OSE instance {}.", serverId);
            response.setLength(0);
            response.append("\n" + configDt.format(new java.util.Date()) + " " + ResourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req.getLocale()));
            resultCode = "failure";
            forward = mapping.findForward("control");
        }

        req.setAttribute("response", response.toString());
        req.setAttribute("rc", resultCode);

        return forward;

    }


    /**
     * Restarts the selected OSE server, with the same lookup, error handling and pingOse follow-up
     * as startOse.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward restartOse(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.restartOse");
        String serverId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Restarting OSE instance {} ...", serverId);
        StringBuffer oseResponse = new StringBuffer();

        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }
        Iterator it = oseServers.iterator();
        OseServer oseSelectedServer = null;
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(serverId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }

        try {
            oseResponse.append("\n" + configDt.format(new java.util.Date()) + " " + _oseService.restartServer(oseSelectedServer));
            audit.warn("Restarted OSE instance {}.", serverId);
        } catch (Throwable th) {
            audit.error("Failed to restart OSE instance {}.", serverId);
            oseResponse.append("\n" + configDt.format(new java.util.Date()) + " " + ResourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req.getLocale()));
        }
        req.setAttribute("oseResponse", oseResponse.toString());

        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }

    /**
     * Stops the selected OSE server, with the same lookup, error handling and pingOse follow-up as
     * startOse.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward stopOse(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.stopOse");
        String serverId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Stopping OSE instance {} ...", serverId);
        StringBuffer oseResponse = new StringBuffer();

        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }
        Iterator it = oseServers.iterator();
        OseServer oseSelectedServer = null;
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            if (oseServer.getServerId().equals(serverId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }

        try {
            String messages = _oseService.stopServer(oseSelectedServer);
            oseResponse.append("\n" + configDt.format(new java.util.Date()) + " " + messages);
            audit.warn("Stopped OSE instance {}.", serverId);
        } catch (Throwable th) {
            audit.error("Failed to stop OSE instance {}.", serverId);
            oseResponse.append("\n" + configDt.format(new java.util.Date()) + " " + ResourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt", req.getLocale()));
        }

        req.setAttribute("oseResponse", oseResponse.toString());

        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;

    }


    /**
     * Shows the Java VM log of the AGS instance named by "ags".
     */
    @Audit(action = "VIEW")
    public ActionForward showJvmLog(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showJvmLog");
        return showLog("jvm", mapping, req);
    }


    /**
     * Shows the SAS log of the AGS instance named by "ags".
     */
    @Audit(action = "VIEW")
    public ActionForward showSasLog(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showSasLog");
        return showLog("sas", mapping, req);
    }

    /**
     * HTML wrappers used to colour log lines: red and bold for errors, green and bold for
     * warnings, blue for debug and note lines. Every wrapped line is closed with UNSHIFT.
     */
    private static String SHIFT_RED = "<font color='red' style='font-weight:bold;'>";
    private static String SHIFT_GREEN = "<font color='green' style='font-weight:bold;'>";
    private static String SHIFT_BLUE = "<font color='blue'>";
    private static String UNSHIFT = "</font>";
    private static String CRLF = "\r\n";
    /**
     * These match a whole JVM log line that starts with one or two digits, a slash and one or two
     * digits, then a time whose three parts each have one or two digits. The level word and a
     * space follow. A line whose level is not directly after the time is left undecorated.
     */
    public static final Pattern JVM_FATAL_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d FATAL .*$");
    public static final Pattern JVM_ERROR_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d ERROR .*$");
    public static final Pattern JVM_WARN_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d WARN .*$");
    public static final Pattern JVM_DEBUG_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d DEBUG .*$");

    /**
     * Runs the log-listing command configured for the environment, jvm or sas, on the chosen AGS
     * instance and colours each line by severity. It publishes the result with start and end time
     * stamps, the command used, the instance id and its label.
     */
    private ActionForward showLog(String env,
            ActionMapping mapping,
            HttpServletRequest req) throws ApplicationException {
        String ags = req.getParameter("ags");
        audit.debug("Retrieving {} log of AGS instance {} ...", env, ags);

        req.setAttribute("start", configDt.format(new java.util.Date()));

        StringBuffer command;

        if (env.equals("jvm")) {
            command = new StringBuffer(_rulesService.getProperty("ags_list_jvm_log_command_from_webapp", "AGS", req.getParameter("ags")));
            req.setAttribute("logType", "Java Virtual Machine");
        } else {
            command = new StringBuffer(_rulesService.getProperty("ags_list_sas_log_command_from_webapp", "AGS", req.getParameter("ags")));
            req.setAttribute("logType", "SAS");
        }

        String maxlines = req.getParameter("maxlines");

        // only plain numbers may be passed on to the command line
        if (!StringUtil.isEmptyIgnoreSpace(maxlines) && maxlines.matches("\\d+")) {
            command.append(" -maxlines " + maxlines);
        }


        String logFile = req.getParameter("type");
        // a log file pattern with other characters falls back to the default pattern
        if (StringUtil.isEmptyIgnoreSpace(logFile) || !logFile.matches("[\\w.*?\\-]+")) {
            command.append(" -logpattern " + env + "*.log");
        } else {
            command.append(" -logpattern " + logFile);
        }
        // The StringBuffer itself is published, and the view renders its text.
        req.setAttribute("command", command);
        String lines = "";

        try {
            lines = _rulesService.runOperatingSystemCommand(command.toString(), 5000, "EOF");
        } catch (OperatingSystemCommandFailedException osx) {
            // A failed command still shows the log messages it produced.
            lines = osx.getLogMessages();
        }

        StringBuffer decoratedLines = new StringBuffer();
        // The split is on carriage return plus line feed only. Output separated by bare line feeds
        // stays one element, and since the JVM patterns must match the whole element, such a block
        // is appended unmarked.
        String[] linesSplit = lines.split(CRLF);
        for (int i = 0; i < linesSplit.length; i++) {
            if (env.equals("jvm")) {
                if (JVM_ERROR_PATTERN.matcher(linesSplit[i]).matches() || JVM_FATAL_PATTERN.matcher(linesSplit[i]).matches()) {
					decoratedLines.append(SHIFT_RED).append(linesSplit[i]).append(UNSHIFT).append(CRLF);
                } else if (JVM_WARN_PATTERN.matcher(linesSplit[i]).matches()) {
					decoratedLines.append(SHIFT_GREEN).append(linesSplit[i]).append(UNSHIFT).append(CRLF);
                } else if (JVM_DEBUG_PATTERN.matcher(linesSplit[i]).matches()) {
					decoratedLines.append(SHIFT_BLUE).append(linesSplit[i]).append(UNSHIFT).append(CRLF);
                } else {
                    decoratedLines.append(linesSplit[i]).append(CRLF);
                }
            } else {
                // SAS lines are tested with lookingAt, so only the start of the line must match.
                // NOTE is checked first, then WARNING, then ERROR.
                if (SasLog.NOTE_PATTERN.matcher(linesSplit[i]).lookingAt()) {
					decoratedLines.append(SHIFT_BLUE).append(linesSplit[i]).append(UNSHIFT).append(CRLF);
                } else if (SasLog.WARNING_PATTERN.matcher(linesSplit[i]).lookingAt()) {
					decoratedLines.append(SHIFT_GREEN).append(linesSplit[i]).append(UNSHIFT).append(CRLF);
                } else if (SasLog.ERROR_PATTERN.matcher(linesSplit[i]).lookingAt()) {
					decoratedLines.append(SHIFT_RED).append(linesSplit[i]).append(UNSHIFT).append(CRLF);
                } else {
                    decoratedLines.append(linesSplit[i]).append(CRLF);
                }
            }

        }

        req.setAttribute("response", decoratedLines);
        req.setAttribute("end", configDt.format(new java.util.Date()));
        req.setAttribute("ags", req.getParameter("ags"));
        req.setAttribute("agsLabel", req.getParameter("agsLabel"));

        ActionForward forward = mapping.findForward("showLog");
        audit.info("Retrieved {} log of AGS instance {}.", env, ags);
        return forward;
    }

    /**
     * Shows the system properties of one type, read from the database, sorted by label. It
     * requires VIEWADMIN rather than UPDTCON, and the dataSource parameter is echoed back for the
     * view.
     */
    @Audit(action = "VIEW")
    public ActionForward viewProperties(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        _rulesService.checkForPrivilege("VIEWADMIN", "ConsoleAction.viewProperties");
		String type = req.getParameter("type");
        audit.debug("Viewing properties of {type:{}} ... ", type);
		List properties = new ArrayList();
        // Retrieve the configuration properties from the database
        // for presentation to the user
        String dataSource = req.getParameter("dataSource");
        // Replaces the empty list created above with the list from the configuration service,
        // which is then sorted in place.
        properties = _configurationService.getSystemPropertiesByType(type);
        // sort the properties alphabetically by label
        java.util.Collections.sort(properties, new Comparator() {
            // Orders properties by label, with null labels first. Labels [null, "b", "a"] sort to
            // [null, "a", "b"]. compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            public int compare(Object o1, Object o2) {

                String lab1 = ((SystemProperty) o1).getLabel();
                String lab2 = ((SystemProperty) o2).getLabel();

                if (lab1 == null) {
                    if (lab2 == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return lab2 == null ? 1 : lab1.compareTo(lab2);
                }
            }
        });

		req.setAttribute("properties", properties);
        req.setAttribute("propertyType", type);
        req.setAttribute("dataSource", dataSource);
        WebUtil.setParametersAsAttributes(req, new String[]{"method", "propertyType"});

        ActionForward forward = mapping.findForward("viewProperties");
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }
        audit.info("Viewed properties of {type:{}}.", type);
		return forward;
    }

    /**
     * Saves edited properties of one type and redirects to reviewProperties with a message key.
     * The form posts parallel arrays name, value, subType, subTypeLabel and version, where entry i
     * of each describes property i. The "type" parameter is required.
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveProperties(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        _rulesService.checkForPrivilege("UPDTADMIN", "ConsoleAction.saveProperties");
        String type = req.getParameter("type");
        audit.debug("Saving properties of {type:{}} ... ", type);
        Map parms = req.getParameterMap();
        // Every array must be present and at least as long as name. A missing array throws
        // NullPointerException, and a shorter one throws ArrayIndexOutOfBoundsException in the
        // loop.
        String[] name = (String[]) ((String[]) parms.get("name"));
        String[] value = (String[]) ((String[]) parms.get("value"));
        String[] subType = (String[]) ((String[]) parms.get("subType"));
        String[] subTypeLabel = (String[]) ((String[]) parms.get("subTypeLabel"));
        String[] version = (String[]) ((String[]) parms.get("version"));
        StringBuilder sb = new StringBuilder();
        List properties = new ArrayList();

        for (int i = 0; i < name.length; i++) {
            SystemProperty property = new SystemProperty();

            property.setName(name[i]);
            property.setType(req.getParameter("type"));
            property.setSubType(subType[i]);
            property.setSubTypeLabel(subTypeLabel[i]);
            property.setValue(value[i]);
            // The version is posted back with each property and must parse as a long, otherwise
            // NumberFormatException ends the request. A version that no longer matches is reported
            // as OptimisticLockException by the save.
            property.setVersion(Long.parseLong(version[i]));
            properties.add(property);
            // The audit summary, such as "{name:value} ", is built only when warn-level auditing
            // is on, so values are not collected when nobody will log them.
            if (audit.isWarnEnabled())
				sb.append("{").append(name[i]).append(":").append(property.getValue()).append("} ");
        }

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("reviewProperties"));
        // Slashes are removed only for the redirect parameters. For example, "ags/core" becomes
        // "agscore". The saved properties keep the raw type read again from the request.
        type = type.replaceAll("/", "");
        String dataSource = req.getParameter("dataSource");
        redirect.addParameter("type", type);
        redirect.addParameter("dataSource", dataSource);

        try {
            // save the properties to the database
            _configurationService.saveSystemProperties(properties);
            redirect.addParameter("confirmationMessage", "fcm.preferences.configurationProperties.successfullyUpdated.fmt.txt");
            redirect.addParameter("confirmationMsgParams", type);
            if (_isDebug) {
                exitMethod(log, req, res, null);
            }
            if (audit.isWarnEnabled()) {
                audit.warn("Saved {} properties of {type:{}} as follows: \n{}.", properties.size(), type, sb.toString());
            }
            return redirect;
        } catch (ServiceException e) {
            audit.error("Failed to save properties of {type:{}}.", type);
			redirect.addParameter("errorMessage", e.getMessage());
            redirect.addParameter("confirmationMessage", "fcm.preferences.configurationProperties.errorOccuredWhileSaving.txt");
            if (_isDebug) {
                exitMethod(log, req, res, null);
            }
            return redirect;
        } catch (OptimisticLockException e) {
            audit.error("Failed to save properties of {type:{}}.", type);
            redirect.addParameter("confirmationMessage", "fcm.preferences.configurationProperties.propertiesUpdatedBySomeoneElse.txt");
            redirect.addParameter("errorMessage", e.getMessage());

            if (_isDebug) {
                exitMethod(log, req, res, null);
            }

            return redirect;

        }
    }


    /**
     * Checks whether the AGS controller listens on the host and port taken from properties. If it
     * does, it echoes the requested value name with a fixed "Not Supported" answer. Otherwise it
     * reports that the engine is not responding. A ServiceException from the property lookup
     * becomes the error text.
     */
    public ActionForward showValues(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showValues");

        req.setAttribute("start", configDt.format(new java.util.Date()));

        try {
            if (ControllerClient.isListening(getHost(), getPort())) {
                String valueName = req.getParameter("valueName");

                Object response = "Not Supported";


                req.setAttribute("valueName", valueName);
                req.setAttribute("values", response);
            } else {
                req.setAttribute("error", "The alert engine is not responding");
            }
        } catch (ServiceException sx) {
            req.setAttribute("error", sx.getMessage());
        }

        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        ActionForward forward = mapping.findForward("showValues");
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }
        return forward;
    }

    /**
     * Enables ETL on the AGS instance named by "ags", then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward enableEtl(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.enableEtl");

        // controlAgs leaves its result under "response", not "agsResponse", so the pingAgs merge
        // does not include it.
        controlAgs(AgsCommand.ENABLE_ETL, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Disables ETL on the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward disableEtl(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.disableEtl");

        controlAgs(AgsCommand.DISABLE_ETL, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Turns tracing on for the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward enableTrace(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.enableTrace");

        controlAgs(AgsCommand.ENABLE_TRACE, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Turns tracing off for the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward disableTrace(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.disableTrace");

        controlAgs(AgsCommand.DISABLE_TRACE, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Sends the reload-queue command to the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward reloadQueue(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.reloadQueue");

        controlAgs(AgsCommand.RELOAD_QUEUE, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Sends the reload-queue-rule command to the named AGS instance, then shows status through
     * pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward reloadQueueRule(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.reloadQueueRule");

        controlAgs(AgsCommand.RELOAD_QUEUE_RULE, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Sends the quiesce command to the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward quiesceAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.quiesceAgs");

        controlAgs(AgsCommand.QUIESCE, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Sends the resume command to the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward resumeAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.resumeAgs");

        controlAgs(AgsCommand.RESUME, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Stops the AGS server whose id is in the agsSelectedServer parameter. The instance list is
     * reloaded on every call, so the lookup does not depend on earlier requests. If no id matches,
     * null is passed to stopServer, and any Throwable becomes a fixed error line. The text goes to
     * "agsResponse" and is merged by pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward stopAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.stopOse");
        String serverId = req.getParameter(AGSSELECTEDSERVER);
        audit.debug("Stopping AGS instance {} ...", serverId);
        StringBuffer agsResponse = new StringBuffer();

        agsServers = _agsService.getInstances();

        Iterator it = agsServers.iterator();
        OseServer agsSelectedServer = null;
        while (it.hasNext()) {
            OseServer agsServer = (OseServer) it.next();
            if (agsServer.getServerId().equals(serverId)) {
                agsSelectedServer = agsServer;
                break;
            }
        }

        try {
            String messages = _agsService.stopServer(agsSelectedServer);
            agsResponse.append("\n" + configDt.format(new java.util.Date()) + " " + messages);
            audit.warn("Stopped AGS instance {}.", serverId);
        } catch (Throwable th) {
            audit.error("Failed to stop OSE instance {}.", serverId);
            agsResponse.append("\n" + configDt.format(new java.util.Date()) + " An error was encountered while attempting to contact the scoring engine");
        }

        req.setAttribute("agsResponse", agsResponse.toString());

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;

    }

    /**
     * Sends the abort command to the named AGS instance, then shows status through pingAgs.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward abortAgs(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.abortAgs");

        controlAgs(AgsCommand.ABORT, req);

        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }


    /**
     * Only checks UPDTCON and forwards to the "view" page, with no attributes set.
     */
    public ActionForward showView(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showView");

        ActionForward forward = mapping.findForward("view");
        return forward;
    }

    /**
     * Sends one AgsCommand to the instance named by "ags" and records the command, a start time
     * stamp and the time-stamped result on the request. On ServiceException the result holds the
     * instance label, the message and the stack frames joined by line feeds, so the page shows the
     * full failure.
     */
    private String controlAgs(AgsCommand command, HttpServletRequest req) throws ApplicationException {
        String ags = req.getParameter("ags");
        audit.debug("Executing command {} on AGS instance {} ...", command.name(), ags);

        // Built only so that the error text can name the instance by its label, taken from the
        // agsLabel parameter.
        EngineInstance agsInstance = new EngineInstance("AGS", req.getParameter("ags"), req.getParameter("agsLabel"));

        req.setAttribute("start", configDt.format(new java.util.Date()));
        req.setAttribute("command", command);

        String result = new String();
        try {
            result = _agsService.controlAgs(command, req.getParameter("ags"));
            audit.warn("Executed command {} on AGS instance {}.", command.name(), ags);
        } catch (ServiceException sx) {
            audit.error("Failed to execute command {} on AGS instance {}.", command.name(), ags);
            result = " Error encountered contacting the alert engine " + agsInstance.getInstanceLabel() + ": " + sx.getMessage() + "\n" + StringUtils.toString(sx.getStackTrace(), "\n");
        }

        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        // The time stamp and result are joined with no separator. The success text comes straight
        // from the service, and the error text starts with a space.
        req.setAttribute("response", configDt.format(new java.util.Date()) + result);

        return "control";
    }

    /**
     * Deploys the rules of the multi-org node named in the DeploymentForm and rebuilds the
     * deployment page attributes. For each build the deploy returns, the OSE side is told to
     * reload that build. Build numbers are then joined into the confirmation parameters, and a
     * ServiceException becomes an error message on the same page.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward performDeployment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        if (_isDebug) {
            enterMethod(log, req, res, null);
        }
        // The privilege is DEPLRULE, not the console privilege, and the caller label passed is the
        // deployments action name.
        _rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.performDeployment");

        // The form must be a DeploymentForm, otherwise the cast throws ClassCastException before
        // anything is deployed.
        DeploymentForm myForm = (DeploymentForm) form;
        String deployableTarget = myForm.getDeployableTarget();
        String multiOrgNodeKey = myForm.getMultiOrgNodeKey();
        audit.debug("Deploying rules to {} for multi-org {} ...", deployableTarget, multiOrgNodeKey);

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("showDeployment"));
        redirect.addParameter("deployableTarget", deployableTarget);
        redirect.addParameter("multiOrgNodeKey", multiOrgNodeKey);

        try {
            Collection buildPackages = _rulesService.deploy(multiOrgNodeKey);
            StringBuilder buildNumbers = new StringBuilder();
            Iterator it = buildPackages.iterator();

            while (it.hasNext()) {
                Build b = (Build) it.next();
                // The reload notice for each build is sent while iterating, before its number is
                // appended, using the build id as an int.
                OseAdmin.notifyOseReload(OseAdmin.ReloadType.BUILD, b.getId().intValue());
                buildNumbers.append(b == null ? "null" : "#" + b.getId());
                // A comma is added only when more builds follow. Builds 12 and 13 give "#12,#13".
                if (it.hasNext()) {
					buildNumbers.append(",");
                }
            }

			req.setAttribute("confirmationMessage", "rules.ruleDeploymentDetailContent.sucessfullyDeployed.fmt.txt");
            req.setAttribute("confirmationMsgParams", buildNumbers);

            audit.warn("Deployed rules to {} for multi-org {}.", deployableTarget, multiOrgNodeKey);
        } catch (ServiceException e) {
			audit.error("Failed to deploy rules to {} for multi-org {}.", deployableTarget, multiOrgNodeKey);
            req.setAttribute("confirmationMessage", "rules.ruleDeploymentDetailContent.rulesCouldNotBeDeployed.fmt.txt");
            req.setAttribute("confirmationMsgParams", myForm.getDeployableTarget());
            req.setAttribute("errorMessage", e.getMessage());
        }

        //Get the deployment directory from the configuration file
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");

        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));

        List testingRules = null;
        if (deployTestingRules) {
			testingRules = new ArrayList();
		}

        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, null);

		DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(multiOrgNodeKey, null);

		List deactivated = deploymentPackage.getDeactivated();
        List ruleIds = new ArrayList();

        for (RuleItemListEntry item : (List<RuleItemListEntry>)deactivated) {
			ruleIds.add(item.getId());
        }
        deactivatedRules = _ruleRepositoryService.getRuleListEntryForIds(ruleIds);


        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableTarget", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);

        // show the BU name column, hide the description column
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);

        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        ActionForward forward = mapping.findForward("showDeployment");
        if (_isDebug) {
            exitMethod(log, req, res, null);
        }
        return forward;

    } // performDeployment

    /**
     * AGS host read from the ags_host property, used only for the controller listening check.
     */
    private String getHost() throws ServiceException {
        return _rulesService.getProperty("ags_host");
    }

    /**
     * ags_listener_port must hold a plain integer. A missing or non-numeric value throws
     * NumberFormatException, which showValues does not catch.
     */
    private int getPort() throws ServiceException {
        String listenerPortStr = _rulesService.getProperty("ags_listener_port");
        return Integer.parseInt(listenerPortStr);
    }

    /**
     * Lists failed messages of the type named by the "type" parameter, with their total count. It
     * also moves any error details left in the session by resubmitMessage onto this request, so
     * they are shown once. MaskingWebUtil then prepares the request before rendering.
     */
    @Audit(action = "VIEW")
    public ActionForward viewMessageFailures(ActionMapping mapping,
		      ActionForm form,
              HttpServletRequest req,
              HttpServletResponse res)
            throws ApplicationException {

    	audit.debug("Viewing {} failures ...", req.getParameter("type"));
    	// Reading the details and removing them at once keeps them from showing again on a later
    	// page load.
    	HttpSession session = req.getSession();
        Object errs = session.getAttribute("errorDetails");
        session.removeAttribute("errorDetails");
        req.setAttribute("errorDetails", errs);

        // The type must exactly match a MessageType constant name. An unknown name throws
        // IllegalArgumentException and a missing one throws NullPointerException.
        MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("type"));
        Integer total = _messageRecoveryService.getMessageFailuresCount(msgType);
        List failedActions = _messageRecoveryService.getMessageFailures(msgType);
        req.setAttribute("messageFailures", failedActions);
        req.setAttribute("type", msgType);
        req.setAttribute("total", total);
        MaskingWebUtil.configureRequest(req);
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        audit.info("Viewed {} failures.", req.getParameter("type"));
        return mapping.findForward("viewMessageFailuresDetails");
    }

    /**
     * Ignores or retries the selected failed messages, then redirects to the failures list of the
     * same type. Per-message errors are left in the session for viewMessageFailures to show. When
     * no ids are sent, only the type is added to the redirect.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward resubmitMessage(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

        // Clears details from any earlier run first, so stale errors never appear beside this
        // result.
        req.getSession().removeAttribute("errorDetails");
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewMessageFailures"));
        String action = req.getParameter("messageAction");
        String[] ids = req.getParameterValues("messageIDs");
        String type = req.getParameter("type");
        audit.debug("Resubmitting {} {} messages for {} ...", ids == null ? 0 : ids.length, type, action);
        // Ids are converted to a list of Long and then sorted with ListUtil.sort. A missing id
        // parameter gives an empty list.
        List idl = ids == null ? new ArrayList() : ListUtil.convertItemsToNewType(Arrays.asList(ids), Long.class);
        ListUtil.sort(idl);

    	List errors = new ArrayList();
    	MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("type"));
    	redirect.addParameter("type", msgType);

        if (ids != null) {
            if ("ignore".equals(action)) {
                try {
                    // Ignore is a single bulk call. For 5 ids with 3 updated, the error reads "2
                    // of 5 messages were not updated". An exception instead adds one general
                    // error.
                    int ignoredMessages = _messageRecoveryService.ignoreMessageFailure(msgType, idl);
                    if (ignoredMessages != idl.size()) {
		        errors.add((idl.size() - ignoredMessages) + " of " + idl.size() + " messages were not updated");
                    }
                    audit.warn("Ignored {} of {} messages of {}.", ignoredMessages, idl.size(), type);
                } catch (Exception e) {
                    audit.error("Failed to ignore {} messages of {}.", idl.size(), type);
                    errors.add("One or more problems encountered when attempting to ignore messages");
                }
            } else {
            	// Retry goes one id at a time, so one failure does not stop the rest. Each failing
            	// id adds one error, and a PartialUpdateException also contributes its error code.
            	for (int i = 0; i < idl.size(); i++) {
            		Long messageID = (Long) idl.get(i);
                    try {                    	
                        _messageRecoveryService.retryMessage(msgType, messageID);
                    } catch (PartialUpdateException pue) {
                    	errors.add("Message ID(" + messageID + "):  " + pue.getErrorCode() + "- " + pue.getMessage());
                    } catch (Exception e) {
                        errors.add("Message ID(" + messageID + "):  " + e.getMessage());
                    }
                }
            }

            if (!errors.isEmpty()) {
                if (!"ignore".equals(action)) {
                    // On the retry path the error count equals the number of failed ids. With 4
                    // ids and 1 failure, the audit line says 3 of 4 were resubmitted.
                    audit.warn("Resubmitted {} of {} {} messages for retry.", idl.size() - errors.size(), idl.size(), type);
                }
            	
            	// Only FULFILLMENT and ECMI get a confirmation key and an error message. For other
            	// types the errors reach the page only through the session details.
            	if(msgType == MessageRecoveryService.MessageType.FULFILLMENT){
            		redirect.addParameter("confirmationMessage", "fcm.ff.failures.resubmit.failed.txt");
            		redirect.addParameter("errorMessage", ResourceBundleUtil.getString("fcm.ff.failures.resubmit.msg.txt",Collections.list(req.getLocales())));
            	} 
            	if(msgType == MessageRecoveryService.MessageType.ECMI){
            		redirect.addParameter("confirmationMessage", "fcm.ECMI.failures.resubmit.failed.txt");
            		redirect.addParameter("errorMessage", ResourceBundleUtil.getString("fcm.ECMI.failures.resubmit.msg.txt",Collections.list(req.getLocales())));
                }
                req.getSession().setAttribute("errorDetails", errors);
            } else {
                if (!"ignore".equals(action)) {
                    audit.warn("Resubmitted {} {} messages for retry.", ids.length, type);
                }
                // Compares by the constant's name, which matches the same FULFILLMENT constant the
                // failure branch tests directly.
                if(msgType.toString().equals("FULFILLMENT")){ 
                	redirect.addParameter("confirmationMessage", "fcm.ff.failures.resubmit.success.txt");
                } 
            	if(msgType == MessageRecoveryService.MessageType.ECMI){
                	redirect.addParameter("confirmationMessage", "fcm.ECMI.failures.resubmit.success.txt");                		
                }
            }
        }

        return redirect;
    }
} // ConsoleAction
