/*
 * Serves the rules administration console as a Struts dispatch action: it shows and performs rules
 * deployments, reports on and controls OSE and AGS server instances, views and saves system
 * properties, and lists and resubmits failed messages. The constructor pulls each service from the
 * AppRegistry and builds the shared date format. Every handler then checks a privilege through
 * RulesService where it needs one, puts its results on the request and returns a forward or a
 * redirect. Start, stop and restart handlers write a timestamped line to an oseResponse or
 * agsResponse request attribute and then call pingOse or pingAgs. Those two append status lines,
 * turn newlines into <br> and pick the control page. The fields isJOSE, oseServers and agsServers
 * live on the instance, so what one request stores there is what the next request on the same
 * instance sees.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.Constants;
import com.ralnoro.finserv.common.ags.startup.ControllerClient;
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
import com.ralnoro.finserv.creditfraud.rules.service.EtlService;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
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

/**
 * Struts calls the public method whose name arrives in the request parameter configured on the
 * action mapping; each such method takes the mapping, form, request and response and returns where
 * to go next.
 */
public class ConsoleAction extends DispatchAction implements Constants {
    /**
     * Audit trail for console operations, kept apart from the per-class commons-logging log below;
     * its {} placeholders are filled from the trailing arguments, so a message is only formatted
     * when its level is enabled.
     */
    private static final Logger audit = LogManager.getLogger("Audit.Admin.ConsoleActions");


    // rule repository service
    private RuleRepositoryService _ruleRepositoryService;

    // rules service dependency
    private RulesService _rulesService;

    /**
     * Registry handle kept from the constructor, so some of the later bean lookups there reuse it
     * instead of asking AppRegistryFactory again.
     */
    private AppRegistry _appRegistry;

    /**
     * Answers whether this is a tenant install; the deployment page gets that as isTenantInstall,
     * and performDeployment uses it to put the tenant name into segment change headers.
     */
    private MultiOrgService _multiOrgService;

    /**
     * Source of the date pattern read in the constructor and of the system property lists that
     * viewProperties reads and saveProperties writes.
     */
    private ConfigurationService _configurationService;

    // ags service dependency
    private AgsService _agsService;

    // ose service dependency
    private OseService _oseService;

    private EtlService _etlService;


    /**
     * Reads, counts, ignores and retries failed messages for viewMessageFailures and
     * resubmitMessage.
     */
    private MessageRecoveryService _messageRecoveryService;

    // Constant Strings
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

    /**
     * Request attribute flag for the view: pingOse sets it true when reporting on an initial load,
     * and pingServers sets it false when the server lookup fails.
     */
    private final String OSESTATUS = "oseStatus";

    private final String ETLQUEUE = "EtlQueue";

    private final String REJECTQUEUE = "RejectQueue";

    private final String SAFQUEUE = "SafQueue";

    private final String USCQUEUE = "UscQueue";

    /**
     * Request parameter carrying the server id that startOse, restartOse and stopOse look up in
     * the server list; AGSSELECTEDSERVER plays the same part for stopAgs.
     */
    private final String OSESELECTEDSERVER = "oseSelectedServer";

    private final String AGSSELECTEDSERVER = "agsSelectedServer";

    /**
     * Request attribute under which server collections go to the page; several handlers set it
     * more than once, so the last setAttribute before the forward decides what is shown.
     */
    private final String OSESERVERS = "oseServers";

    private final String AGSSERVERS = "agsServers";

    /**
     * Platform path separator, used in showOverview to join the results directory and the system
     * of record id, e.g. "/data/console" and "12" become "/data/console/12" on a Unix-like host.
     */
    private static final String FILE_SEPARATOR = System
            .getProperty("file.separator");

    /**
     * Server list cached on the instance. pingOse replaces it with a fresh OSE list on every call,
     * and showOverview and pingServers may fill it with AGS instances when isJOSE is true. Start,
     * restart and stop reuse whatever is here and fetch a list only when it is still null.
     */
    private Collection oseServers;

    /**
     * Last AGS instance list fetched by stopAgs, which refreshes it on every call before searching
     * for the selected id.
     */
    private Collection agsServers;

    /**
     * Logs entry into the calling handler, with extraMsg when given and otherwise the request URL
     * plus query string; handlers call it only when _isDebug is set, though the message itself
     * goes out at info level.
     */
    void enterMethod(Log log, HttpServletRequest req, HttpServletResponse res,
                     String extraMsg) {
        // Created only to read the current stack; it is never thrown.
        Exception e = new Exception();
        // Frame 0 is enterMethod itself, so frame 1 is the handler that called it, e.g. a call
        // from showOverview logs "Enter showOverview,requestURL=...".
        String methodName = e.getStackTrace()[1].getMethodName();
        if (extraMsg != null) {
            log.info("Enter " + methodName + "," + extraMsg);
        } else {
            log.info("Enter " + methodName + ",requestURL="
                    + req.getRequestURL() + "?" + req.getQueryString());
        }
    }

    /**
     * Mirror of enterMethod for the exit side; showOverview passes its elapsed time as extraMsg,
     * which yields lines such as "Exit showOverview,took 42msec".
     */
    void exitMethod(Log log, HttpServletRequest req, HttpServletResponse res,
                    String extraMsg) {
        Exception e = new Exception();
        String methodName = e.getStackTrace()[1].getMethodName();
        if (extraMsg != null) {
            log.info("Exit " + methodName + "," + extraMsg);
        } else {
            log.info("Exit " + methodName);
        }
    }

    /**
     * Per-class logger; it has to be declared before _isDebug, whose initializer reads it, because
     * Java runs field initializers in source order.
     */
    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Read once when the action is built, so turning on debug logging later does not start the
     * enter and exit traces for this instance.
     */
    private boolean _isDebug = log.isDebugEnabled();

    private boolean rhAvail = true;

    private boolean mehAvail = true;

    /**
     * Chooses where the OSE server list comes from: true means it is filled from AgsService, false
     * means from OseService. It starts true, and code here only ever sets it to false, when both
     * the MQ host and a positive MQ port are configured.
     */
    private boolean isJOSE = true;

    /**
     * Names of the two properties whose values decide isJOSE; the port is read numerically with 0
     * passed as the fallback.
     */
    private String OSE_CONSOLE_MQ_HOST = "ose_console_mq_host";

    private String OSE_CONSOLE_MQ_PORT = "ose_console_mq_port";

    private static String OVERRIDE = "chooseJOSE";

    /**
     * Looks up every service bean by name and casts it to its interface, so a bean of another type
     * fails here with ClassCastException rather than at first use. The date pattern comes from the
     * webapp.date.time.format property; a pattern that SimpleDateFormat rejects throws
     * IllegalArgumentException and stops the action from being built.
     */
    public ConsoleAction() throws ApplicationException {
        _rulesService = (RulesService) AppRegistryFactory.getAppRegistry()
                .getBean("rulesService");
        _ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory
                .getAppRegistry().getBean("ruleRepositoryService");
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _configurationService = (ConfigurationService) _appRegistry
                .getBean("configurationService");
        _multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");
        _agsService = (AgsService) AppRegistryFactory.getAppRegistry().getBean(
                "agsService");
        _oseService = (OseService) AppRegistryFactory.getAppRegistry()
                .getBean("oseService");
        _etlService = (EtlService) AppRegistryFactory.getAppRegistry().getBean(
                "etlService");
        _messageRecoveryService = (MessageRecoveryService) _appRegistry.getBean("messageRecoveryService");
        // configDt stamps every console activity line and the start and end attributes, so all
        // timestamps on the page share this one configured pattern.
        configDt = new SimpleDateFormat(
                _configurationService
                        .getSystemPropertyValue("webapp.date.time.format"));
    }

    /**
     * Shared by every handler on this instance for the timestamps they write into responses and
     * request attributes.
     */
    private SimpleDateFormat configDt;

    /**
     * Builds the deployment page for one deployable target and multi-org node: production rules in
     * execution order, testing rules when enabled, deactivated rules with their deployed dates,
     * and alert type info.
     */
    @Audit(action = "VIEW")
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        audit.debug("Viewing rules deployment ...");
        // The privilege check runs before any parameter is parsed. Most console handlers use this
        // UPDTCON code; the property handlers and performDeployment use other codes, and the
        // message failure handlers call no check.
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.showDeployment");
        // get lists of rules to deploy
        Integer count = Integer.parseInt(req.getParameter("deployableTarget"));
        String deployableTargetToDisplay = ((DeploymentPackage) (_rulesService
                .getDeploymentList().get(count))).getDecoratedName();
        // Passed unchanged to both repository lookups; it is null when the parameter is absent.
        String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
        String deploymentDirectory = _rulesService
                .getProperty("deployment_location_webapp");
        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();
        Map alertTypeInfo = new LinkedHashMap();
        // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing or
        // misspelled property turns testing rules off.
        Boolean deployTestingRules = Boolean.valueOf(_rulesService
                .getProperty("deploy_testing_rules_ind"));
        // Left null when testing rules are off; the repository call and the page then both receive
        // null instead of an empty list.
        List testingRules = null;

        if (deployTestingRules) {
            testingRules = new ArrayList();
        }

        // The two lists are handed in to be filled; any return value is ignored, and the lists
        // themselves are what go to the page.
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(
                productionRules, testingRules, multiOrgNodeKey, null);
        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(multiOrgNodeKey,
                null);
        List deactivated = deploymentPackage.getDeactivated();
        List ruleIds = new ArrayList();

        // Unchecked cast of the raw deactivated list; an element of another type fails with
        // ClassCastException when the loop reaches it.
        for (RuleItemListEntry item : (List<RuleItemListEntry>)deactivated) {
            ruleIds.add(item.getId());
        }

        // Deactivated entries from the deployment info are used only for their ids; the entries
        // shown are reloaded from the repository by those ids.
        deactivatedRules = _ruleRepositoryService
                .getRuleListEntryForIds(ruleIds);
        // Fills in deployed dates on the reloaded entries; performDeployment builds the same lists
        // without this call and without alertTypeInfo.
        _ruleRepositoryService.setRuleDeployedDate(deactivatedRules);
        alertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo();
        req.setAttribute("isTenantInstall", _multiOrgService
                .getIsTenantInstall());
        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableTargetToDisplay",
                deployableTargetToDisplay);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);
        // Fixed display flags for the rule list view shared with performDeployment.
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        ActionForward forward = mapping.findForward("showDeployment");
        audit.info("Viewed rules deployment.");
        return forward;
    }

    /**
     * Builds the console summary: deployment packages, AGS instances, the OSE server list chosen
     * by isJOSE, and recording files under the results directory.
     */
    @Audit(action = "VIEW")
    public ActionForward showOverview(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // Start time for the elapsed figure that goes into the exit trace; e.g. a start of 1000
        // and an end of 1042 give "took 42msec".
        long start = new Date().getTime();
        audit.debug("Openning console summary ...");
        if (_isDebug)
            enterMethod(log, req, res, null);
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.showOverview");
        // get list of deployments
        List deployments = _rulesService.getDeploymentList();
        req.setAttribute("deploymentPackages", deployments);
        try {
            String mqHost = (String) _rulesService
                    .getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService
                    .getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            // MQ mode is chosen only when both values are set: host "mq1" with port 1414 clears
            // isJOSE, while a blank host or a port of 0 leaves it as it was.
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
            // Get the Ags Servers for display
            List agsServers = _agsService.getInstances();
            req.setAttribute(AGSSERVERS, agsServers);

        } catch (ServiceException e) {
            log.error(e);
        }

        req.setAttribute("isJOSE", isJOSE);
        // The chosen list also goes into the shared oseServers field, where startOse, restartOse
        // and stopOse will find it if nothing refreshes it first.
        if (isJOSE)
            oseServers = _agsService.getInstances();
        else
            oseServers = _oseService.getServers();

        req.setAttribute(OSESERVERS, oseServers);

        // Recordings are listed from a per-system-of-record subdirectory of
        // console_results_dir_webapp; the two extra arguments are passed to getDirList as given.
        req.setAttribute("recordings", _rulesService.getDirList(
                _rulesService
                        .getProperty("console_results_dir_webapp")
                        + FILE_SEPARATOR
                        + _rulesService.getSystemOfRecordID(), "serv", "csv"));

        ActionForward forward = mapping.findForward("overview");
        // Elapsed milliseconds, reported only through the debug exit trace.
        long endTime = new Date().getTime();
        long elapsedTime = endTime - start;
        if (_isDebug)
            exitMethod(log, req, res, "took " + Long.toString(elapsedTime)
                    + "msec");
        audit.info("Opened console summary.");
        return forward;
    }

    private String[] getFileNames(String pattern, String extension,
            String commandProperty, String machineID, String label) {
        StringBuffer sb = null; // for in catch block
        String[] filenames = null;

        try {
            sb = new StringBuffer(_rulesService.getProperty(commandProperty, "AGS",
                    machineID));
            sb.append(" -logpattern " + pattern + "*." + extension + " -dirlist");

            try {
                filenames = _rulesService.runOperatingSystemCommand(sb.toString(),
                        5000, "EOF").split("\n");
            } catch (OperatingSystemCommandFailedException osx) {

                filenames = osx.getLogMessages().split("\n");
            }

            // Need to strip \r from each file name
            for (int i = 0; i < filenames.length; i++) {
                filenames[i] = filenames[i].replaceAll("\r", "");
            }
        } catch (Throwable th) {
            filenames = new String[] { "Bad list " + label + " files command: " + sb };
        }
        return filenames;
    }

    /**
     * Routes on the query parameter: only "stopAgs" stops an instance, while a missing or any
     * other value just pings, so an unexpected value never triggers a control operation.
     */
    public ActionForward agsAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (_isDebug)
            enterMethod(log, req, res, null);
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.agsAction");

        ActionForward forward;
        if (req.getParameter("query") == null) {
            forward = pingAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("stopAgs")) {
            forward = stopAgs(mapping, form, req, res);
        } else {
            forward = pingAgs(mapping, form, req, res);
        }
        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }

    /**
     * Refreshes OSE status, then routes on query to restartOse, startOse, stopOse or, for a
     * missing or unknown value, pingOse.
     */
    public ActionForward oseAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.oseAction");
        // This local list hides the oseServers field, so the refreshed list goes only to the
        // request; pingOse later fetches again and overwrites both the field and the attribute.
        Collection oseServers = _oseService.getServers();
        _oseService.updateStatus(oseServers);
        req.setAttribute(OSESERVERS, oseServers);

        ActionForward forward;
        if (_isDebug)
            enterMethod(log, req, res, null);
        // Each routed handler checks the privilege again, so a routed call checks it at least
        // twice.
        if (req.getParameter("query") == null)
            forward = pingOse(mapping, form, req, res);
        else if (req.getParameter("query").equals("restartOse"))
            forward = restartOse(mapping, form, req, res);
        else if (req.getParameter("query").equals("startOse"))
            forward = startOse(mapping, form, req, res);
        else if (req.getParameter("query").equals("stopOse"))
            forward = stopOse(mapping, form, req, res);
        else
            forward = pingOse(mapping, form, req, res);
        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }

    /**
     * Reports AGS instance status on the control page and merges it with any text an earlier step
     * left in agsResponse.
     */
    public ActionForward pingAgs(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.pingAgs");

        StringBuffer agsResponse = new StringBuffer();

        try {
            // Same MQ test as showOverview; it can only clear isJOSE, and a ServiceException here
            // is logged and leaves isJOSE unchanged.
            String mqHost = (String) _rulesService
                    .getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService
                    .getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }
        } catch (ServiceException e) {
            log.error(e);
        }

        req.setAttribute("isJOSE", isJOSE);

        // get the AGS instances for display
        List agsInstances = _agsService.getInstances();
        // Timestamp shown as the start of this status check, in the configured pattern.
        req.setAttribute("start", this.configDt.format(new Date()));

        req.setAttribute(AGSSERVERS, agsInstances);
        _agsService.updateStatus(agsInstances);
        req.setAttribute(AGSSERVERS, agsInstances);

        // iterate over the AGS instances
        if (req.getParameter("initialLoad") != null) {
            Iterator it = agsInstances.iterator();
            while (it.hasNext()) {
                OseServer agsServer = (OseServer) it.next();
                agsResponse.append(this.configDt.format(new Date())
                        + " Alert Engine " + agsServer.getServerId() + " is "
                        + agsServer.getStatus() + "\n");
                req.setAttribute(AGSSTATUS, new Boolean("true"));
            }
        }
        // Text left by a control step such as stopAgs is kept ahead of the new lines and joined
        // with "<br>", with newlines turned into <br> and carriage returns dropped. For example,
        // "\n10:02 stopped" with no initial load becomes "<br>10:02 stopped<br>".
        if (req.getAttribute("agsResponse") != null) {
            req.setAttribute("agsResponse", ((String) req
                    .getAttribute("agsResponse")).replaceAll("\n", "<br>")
                    .replaceAll("\r", "")
                    + "<br>"
                    + agsResponse.toString().replaceAll("\n", "<br>")
                            .replaceAll("\r", ""));
        } else {
            req.setAttribute("agsResponse", agsResponse.toString().replaceAll(
                    "\n", "<br>").replaceAll("\r", ""));
        }
        ActionForward forward = mapping.findForward("control");
        return forward;
    }

    /**
     * Refreshes both server lists for the control page and brackets the lookups with start and end
     * timestamps.
     */
    public ActionForward pingServers(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.pingServers");

        req.setAttribute("start", this.configDt.format(new Date()));
        StringBuffer oseResponse = new StringBuffer();

        StringBuffer agsResponse = new StringBuffer();

        try {

            String mqHost = (String) _rulesService
                    .getProperty(OSE_CONSOLE_MQ_HOST);
            long port = _rulesService
                    .getNumericProperty(OSE_CONSOLE_MQ_PORT, 0);
            if (!StringUtil.isEmptyIgnoreSpace(mqHost) && port > 0) {
                isJOSE = false;
            }

            List agsServers = _agsService.getInstances();

            req.setAttribute(AGSSERVERS, agsServers);

        } catch (ServiceException e) {
            log.error(e);
        }

        req.setAttribute("isJOSE", isJOSE);

        // When isJOSE is true the OSE list is filled from AGS instances and refreshed through
        // OseService; otherwise OseService supplies the list itself. Either way the result is
        // cached in oseServers.
        try {
            if (isJOSE) {
                oseServers = _agsService.getInstances();
                _oseService.updateStatus(oseServers);
            } else {
                oseServers = _oseService.getServers();
            }

            req.setAttribute(OSESERVERS, oseServers);
        } catch (Throwable th) {
            // Any Throwable from these calls, not only ServiceException, is absorbed here:
            // OSESTATUS becomes false and OSESERVERS is left unset.
            oseResponse.append(this.configDt.format(new Date())
                    + " "
                    + ResourceBundleUtil
                            .getString(
                                    "console.consoleActivity.errorContactScoringEngine.txt",
                                    req.getLocale()));
            req.setAttribute(OSESTATUS, new Boolean("false"));
        }

        // Taken after both lookups, so start and end bracket the remote calls.
        req.setAttribute("end", this.configDt.format(new Date()));

        // Both response attributes end up as empty strings whatever an earlier step stored, so
        // this page always opens with empty activity logs.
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
     * Refreshes the OSE servers, marks the leader, writes status lines on an initial load and
     * merges them with any text an earlier step left in oseResponse. startOse, restartOse and
     * stopOse all finish by calling it.
     */
    public ActionForward pingOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.pingOse");

        StringBuffer oseResponse = new StringBuffer();

        // refresh the Ose server list prior to the following activities
        oseServers = _oseService.getServers();
        _oseService.updateStatus(oseServers);

        Iterator i = oseServers.iterator();

        while (i.hasNext()) {
            OseServer oseServer = (OseServer) i.next();
            // The leader's description gains the localized leader text in parentheses, and it is
            // flagged restartable here; other servers keep whatever restartable value the service
            // gave them.
            if (oseServer.isLeader()) {
                oseServer
                        .setDescription(oseServer
                                .getDescription()
                                + " ("
                                + ResourceBundleUtil
                                        .getString(
                                                "console.consoleActivity.leader.txt",
                                                req.getLocale()) + ")");
                oseServer.setRestartable(true);
            }
            // Only on an initial load: one localized line per server for the statuses Active,
            // Down, Idle and Not Responding; a server in any other status adds no line, yet
            // OSESTATUS is still set true for it.
            if (req.getParameter("initialLoad") != null) {
                if (oseServer.getStatus() == "Active") {

                    oseResponse.append(this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil
                                    .getString(
                                            "console.consoleActivity.scoringengine.txt",
                                            req.getLocale()) + " "
                            + oseServer.getServerId() + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.is.txt",
                                    req.getLocale()) + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.active.txt",
                                    req.getLocale()) + "\n");
                } else if (oseServer.getStatus() == "Down") {

                    oseResponse.append(this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil
                                    .getString(
                                            "console.consoleActivity.scoringengine.txt",
                                            req.getLocale()) + " "
                            + oseServer.getServerId() + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.is.txt",
                                    req.getLocale()) + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.down.txt",
                                    req.getLocale()) + "\n");
                } else if (oseServer.getStatus() == "Idle") {

                    oseResponse.append(this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil
                                    .getString(
                                            "console.consoleActivity.scoringengine.txt",
                                            req.getLocale()) + " "
                            + oseServer.getServerId() + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.is.txt",
                                    req.getLocale()) + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.idle.txt",
                                    req.getLocale()) + "\n");
                } else if (oseServer.getStatus() == "Not Responding") {

                    oseResponse.append(this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil
                                    .getString(
                                            "console.consoleActivity.scoringengine.txt",
                                            req.getLocale()) + " "
                            + oseServer.getServerId() + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.is.txt",
                                    req.getLocale()) + " "
                            + ResourceBundleUtil.getString(
                                    "console.console.js.notresponding.txt",
                                    req.getLocale()) + "\n");
                }
                req.setAttribute(OSESTATUS, new Boolean("true"));
            }
        }
        req.setAttribute(OSESERVERS, oseServers);

        // Same merge as in pingAgs: earlier control output first, then "<br>", then the new lines,
        // with newlines turned into <br> and carriage returns dropped.
        if (req.getAttribute("oseResponse") != null) {
            req.setAttribute("oseResponse", ((String) req
                    .getAttribute("oseResponse")).replaceAll("\n", "<br>")
                    .replaceAll("\r", "")
                    + "<br>"
                    + oseResponse.toString().replaceAll("\n", "<br>")
                            .replaceAll("\r", ""));
        } else {
            req.setAttribute("oseResponse", oseResponse.toString().replaceAll(
                    "\n", "<br>").replaceAll("\r", ""));
        }

        ActionForward forward = mapping.findForward("control");
        return forward;
    }

    /**
     * Starts the OSE server named by oseSelectedServer, records the outcome in oseResponse and
     * returns the refreshed control page through pingOse.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward startOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.startOse");
        String oseServerId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Starting OSE instance {} ...", oseServerId);
        StringBuffer oseResponse = new StringBuffer();

        // Uses the cached list when present, so the id is looked up in whatever list an earlier
        // request stored, which may be AGS instances from showOverview; only a null cache triggers
        // a fetch.
        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }

        OseServer oseSelectedServer = null;
        // Linear search by server id; the first match wins, and no match leaves oseSelectedServer
        // null, which is what startServer then receives.
        Iterator i = oseServers.iterator();

        while (i.hasNext()) {
            OseServer oseServer = (OseServer) i.next();
            if (oseServer.getServerId().equals(oseServerId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }

        // Any Throwable, including one caused by a null selection, becomes a timestamped localized
        // error line instead of an error page; the audit log records success or failure.
        try {
            oseResponse.append("\n" + this.configDt.format(new Date()) + " "
                    + _oseService.startServer(oseSelectedServer));
            audit.warn("Started OSE instance {}.", oseServerId);
        } catch (Throwable th) {
            audit.error("Failed to start OSE instance {}.", oseServerId);
            oseResponse
                    .append("\n"
                            + this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil
                                    .getString(
                                            "console.consoleActivity.errorContactScoringEngine.txt",
                                            req.getLocale()));

        }
        // Stored unconverted before pingOse runs, because pingOse reads this attribute and puts it
        // ahead of its own output; the leading "\n" becomes the first <br>.
        req.setAttribute("oseResponse", oseResponse.toString());
        // pingOse re-fetches the servers, so the page shows status after the start attempt and the
        // cache is replaced.
        ActionForward forward = pingOse(mapping, form, req, res);

        return forward;
    }

    /**
     * Same flow as startOse, calling restartServer on the selected OSE server.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward restartOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.restartOse");

        String oseServerId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Restarting OSE instance {} ...", oseServerId);
        StringBuffer oseResponse = new StringBuffer();

        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }

        // find selected server
        OseServer oseSelectedServer = null;
        Iterator i = oseServers.iterator();
        while (i.hasNext()) {
            OseServer oseServer = (OseServer) i.next();
            if (oseServer.getServerId().equals(oseServerId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }

        // do the restart
        try {
            // The restart output and its audit record are written only when restartServer returns;
            // any Throwable goes to the catch below, which audits the failure and writes the
            // localized error line.
            oseResponse.append("\n" + this.configDt.format(new Date()) + " "
                     + _oseService.restartServer(oseSelectedServer));
            audit.warn("Restarted OSE instance {}.", oseServerId);
        } catch (Throwable th) {
            audit.error("Failed to restart OSE instance {}.", oseServerId);
            oseResponse
                    .append("\n"
                            + this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil
                                    .getString(
                                            "console.consoleActivity.errorContactScoringEngine.txt",
                                            req.getLocale()));

        }
        req.setAttribute("oseResponse", oseResponse.toString());
        ActionForward forward = pingOse(mapping, form, req, res);

        return forward;
    }

    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward stopOse(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.stopOse");

        String oseServerId = req.getParameter(OSESELECTEDSERVER);
        audit.debug("Stopping OSE instance {} ...", oseServerId);
        StringBuffer oseResponse = new StringBuffer();

        if (oseServers == null) {
            oseServers = _oseService.getServers();
        }

        // find selected server
        OseServer oseSelectedServer = null;
        Iterator i = oseServers.iterator();
        while (i.hasNext()) {
            OseServer oseServer = (OseServer) i.next();
            if (oseServer.getServerId().equals(oseServerId)) {
                oseSelectedServer = oseServer;
                break;
            }
        }

        try {
            // Calling stopServer before formatting the date makes this timestamp mark when the
            // stop returned; startOse and restartOse evaluate the date first, left to right, so
            // theirs mark when the call began.
            String messages = _oseService.stopServer(oseSelectedServer);
            oseResponse.append("\n" + this.configDt.format(new Date()) + " "
                    + messages);
            audit.warn("Stopped OSE instance {}.", oseServerId);
        } catch (Throwable th) {
            audit.error("Failed to stop OSE instance {}.", oseServerId);
            oseResponse
                    .append("\n"
                            + this.configDt.format(new Date())
                            + " "
                            + ResourceBundleUtil.getString(
                                    "console.consoleActivity.errorContactScoringEngine.txt",
                                    req.getLocale()));

        }
        req.setAttribute("oseResponse", oseResponse.toString());
        ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }

    /**
     * Shows the system properties of one type sorted by label, with the type and data source
     * echoed back for the page and the later save.
     */
    @Audit(action = "VIEW")
    public ActionForward viewProperties(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        if (_isDebug)
            enterMethod(log, req, res, null);

        // Viewing needs VIEWADMIN, while saving needs UPDTADMIN.
        _rulesService.checkForPrivilege("VIEWADMIN",
                "ConsoleAction.viewProperties");
        String type = req.getParameter("type");
        audit.debug("Viewing properties of {type:{}} ... ", type);
        List properties = new ArrayList();
        String dataSource = req.getParameter("dataSource");
        // The empty list created above is replaced by the service result, which must be
        // modifiable, since Collections.sort sorts it in place and an unmodifiable list would
        // throw UnsupportedOperationException.
        properties = _configurationService.getSystemPropertiesByType(type);

        // Sort the list by Label
        Collections.sort(properties, new Comparator() {
            // Null labels sort first and two nulls are equal; others compare lexically, so labels
            // ["b", null, "a"] become [null, "a", "b"]. Collections.sort is stable, so properties
            // with equal labels keep the service order.
            public int compare(Object o1, Object o2) {
                String lab1 = ((SystemProperty) o1).getLabel();
                String lab2 = ((SystemProperty) o2).getLabel();

                if (lab1 == null) {
                    if (lab2 == null)
                        return 0;
                    else
                        return -1;
                } else {
                    if (lab2 == null)
                        return 1;
                    else
                        return lab1.compareTo(lab2);
                }

            }

        });

        req.setAttribute("properties", properties);
        req.setAttribute("propertyType", type);
        req.setAttribute("dataSource", dataSource);

        WebUtil.setParametersAsAttributes(req, new String[] { "method",
                "propertyType" });

        ActionForward forward = mapping.findForward("viewProperties");

        if (_isDebug)
            exitMethod(log, req, res, null);
        audit.info("Viewed properties of {type:{}}.", type);
        return forward;
    }

    /**
     * Rebuilds SystemProperty objects from parallel request arrays, saves them in one call, and
     * redirects to the review page with a confirmation or error key.
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveProperties(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        if (_isDebug)
            enterMethod(log, req, res, null);
        _rulesService.checkForPrivilege("UPDTADMIN",
                "ConsoleAction.saveProperties");

        String type = req.getParameter("type");

        audit.debug("Saving properties of {type:{}} ... ", type);
        Map parms = req.getParameterMap();
        // name, value, subType, subTypeLabel and version are parallel arrays read at the same
        // index; each must have at least as many entries as name, and a missing name array fails
        // on name.length with NullPointerException.
        String[] name = (String[]) parms.get("name");
        String[] value = (String[]) parms.get("value");
        String[] subType = (String[]) parms.get("subType");
        String[] subTypeLabel = (String[]) parms.get("subTypeLabel");
        String[] version = (String[]) parms.get("version");
        StringBuilder sb = new StringBuilder();

        List properties = new ArrayList();
        // Every property takes its type from the single type parameter, so all properties saved in
        // one call share one type.
        for (int i = 0; i < name.length; i++) {

            SystemProperty property = new SystemProperty();
            property.setName(name[i]);
            property.setType(req.getParameter("type"));
            property.setSubType(subType[i]);
            property.setSubTypeLabel(subTypeLabel[i]);
            property.setValue(value[i]);
            // The version travels with each property to the save; a blank or non-numeric value
            // throws NumberFormatException before anything is saved.
            property.setVersion(Long.parseLong(version[i]));
            properties.add(property);
            // Builds the audit summary only when warn is on, e.g. names [a, b] with values [1, 2]
            // give "{a:1} {b:2} ".
            if(audit.isWarnEnabled()) {
                sb.append("{").append(name[i]).append(":")
                    .append(property.getValue()).append("} ");
            }
        }
        // Redirecting after the POST makes the review page a fresh GET; everything it needs
        // travels as redirect parameters.
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward("reviewProperties"));

        type.replaceAll("/", "");
        String dataSource = req.getParameter("dataSource");
        redirect.addParameter("type", type);
        redirect.addParameter("dataSource", dataSource);

        // Both failures redirect with an error key and the exception message instead of throwing.
        // Java rejects a catch for a subclass placed after its superclass, so
        // OptimisticLockException here cannot be a subclass of ServiceException.
        try {

            _configurationService.saveSystemProperties(properties);
            // The confirmation key names a format text, and the type is passed as its parameter.
            redirect.addParameter("confirmationMessage",
                    "fcm.preferences.configurationProperties.successfullyUpdated.fmt.txt");
            redirect.addParameter("confirmationMsgParams", type);
            if (_isDebug)
                exitMethod(log, req, res, null);
            if(audit.isWarnEnabled()) {
                audit.warn("Saved {} properties of {type:{}} as follows: \n{}.",
                           properties.size(), type, sb.toString());
            }
            return redirect;

        } catch (ServiceException e) {
            audit.error("Failed to save properties of {type:{}}.", type);
            redirect.addParameter("errorMessage", e.getMessage());
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.preferences.configurationProperties.errorOccuredWhileSaving.txt");
            if (_isDebug)
                exitMethod(log, req, res, null);
            return redirect;
        }

        catch (OptimisticLockException e) {
            // The concurrent update case gets its own message key, telling the user that someone
            // else changed the properties.
            audit.error("Failed to save properties of {type:{}}.", type);
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.preferences.configurationProperties.propertiesUpdatedBySomeoneElse.txt");
            redirect.addParameter("errorMessage", e.getMessage());
            if (_isDebug)
                exitMethod(log, req, res, null);
            return redirect;
        }

    }

    /**
     * Obtain the values for a named parameter from the ags.
     */
    public ActionForward showValues(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // Checks that the AGS controller listens on ags_host and ags_listener_port, then answers
        // with a fixed text for the requested value name.
        if (_isDebug)
            enterMethod(log, req, res, null);
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.showValues");
        req.setAttribute("start", this.configDt.format(new Date()));
        try {
            // getHost and getPort raise ServiceException for property failures, which the catch
            // below turns into an error attribute; a non-numeric port raises
            // NumberFormatException, which that catch does not handle.
            if (ControllerClient.isListening(this.getHost(), this.getPort())) {
                String valueName = req.getParameter("valueName");
                // The values shown are always this fixed text; valueName is only echoed back.
                Object response = "Not Supported";
                req.setAttribute("valueName", valueName);
                req.setAttribute("values", response);
            } else {
                req.setAttribute("error", "The alert engine is not responding");
            }
        } catch (ServiceException sx) {
            req.setAttribute("error", sx.getMessage());
        }
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        ActionForward forward = mapping.findForward("showValues");
        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }

    // Stop AGS instance based on user's selection
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward stopAgs(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // Stops the AGS instance named by agsSelectedServer and returns the refreshed AGS status
        // through pingAgs.
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.stopOse");
        String agsServerId = req.getParameter(AGSSELECTEDSERVER);
        audit.debug("Stopping AGS instance {} ...", agsServerId);
        StringBuffer agsResponse = new StringBuffer();

        // Unlike the OSE handlers, the AGS list is fetched fresh on every stop before the selected
        // id is searched.
        agsServers = _agsService.getInstances();

        OseServer agsSelectedServer = null;
        Iterator i = agsServers.iterator();
        while (i.hasNext()) {
            OseServer agsServer = (OseServer) i.next();
            if (agsServer.getServerId().equals(agsServerId)) {
                agsSelectedServer = agsServer;
                break;
            }
        }

        try {
            // No matching id passes null to stopServer; like any Throwable from the stop, that
            // ends as a fixed English error line rather than an error page.
            String messages = _agsService.stopServer(agsSelectedServer);
            agsResponse.append("\n" + this.configDt.format(new Date()) + " "
                    + messages);
            audit.warn("Stopped AGS instance {}.", agsServerId);
        } catch (Throwable th) {
            audit.error("Failed to stop OSE instance {}.", agsServerId);
            agsResponse
                    .append("\n"
                            + this.configDt.format(new Date())
                            + " An error was encountered while attempting to contact the scoring engine");
        }

        // Left raw for pingAgs, which puts it ahead of its status lines and converts the newlines.
        req.setAttribute("agsResponse", agsResponse.toString());
        ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Shows the console view after the usual UPDTCON check; nothing is put on the request.
     */
    public ActionForward showView(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTCON",
                "ConsoleAction.showView");
        ActionForward forward = mapping.findForward("view");
        return forward;
    }

    /**
     * Deploys the rules for the form's multi-org node, tells OSE to reload the new build, reports
     * per segment which fields were added or deleted, and then shows the deployment page again
     * with the outcome.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward performDeployment(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (_isDebug)
            enterMethod(log, req, res, null);

        // Deployment needs DEPLRULE rather than the console's UPDTCON.
        _rulesService.checkForPrivilege("DEPLRULE",
                "DeploymentsAction.performDeployment");

        // Struts passes the form bound to this mapping; any other form type fails here with
        // ClassCastException.
        DeploymentForm myForm = (DeploymentForm) form;
        String deployableTarget = myForm.getDeployableTarget();
        String multiOrgNodeKey = myForm.getMultiOrgNodeKey();
        audit.debug("Deploying rules to {} for multi-org {} ...", deployableTarget, multiOrgNodeKey);

        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward("showDeployment"));
        redirect.addParameter("deployableTarget", deployableTarget);
        redirect.addParameter("multiOrgNodeKey", multiOrgNodeKey);

        try {
            // The reload notice is sent only after deploy returns a build, using that build's id;
            // any ServiceException thrown in this try block, from deploy or later, goes to the
            // failure message below.
            Build buildPackage = _rulesService.deploy(multiOrgNodeKey);
            OseAdmin.notifyOseReload(OseAdmin.ReloadType.BUILD,
                        buildPackage.getId().intValue());

            // Keys are segment numbers, cast to Integer below; each value is a list of field maps
            // read through DELETED_IND, FIELD_BUSINESSNAME, NODE_NAME, SEGMENT_DESC and
            // SEGMENT_ACRONYM. A null or empty map adds no segment report.
            Map updatedClientSegmentAcronyms = buildPackage
                    .getUpdatedClientSegmentMap();
            if (updatedClientSegmentAcronyms != null
                    && !updatedClientSegmentAcronyms.isEmpty()) {
                String updatedClientSegments = "<div id='copy' style='max-height:375px;max-width:600px;overflow-y:auto;overflow-x:hidden;'>";
                // A TreeSet orders the segment numbers, so segments 12 and 3 are reported as 3
                // then 12.
                SortedSet sortedSegs = new TreeSet();
                sortedSegs.addAll(updatedClientSegmentAcronyms.keySet());
                int i = 0;
                // The request's whole locale list is passed to each label lookup, not only its
                // first locale.
                String changes = ResourceBundleUtil.getString(
                        "console.message.Changes.txt", Collections.list(req
                                .getLocales()));
                String added = ResourceBundleUtil.getString(
                        "console.message.Added.txt", Collections.list(req
                                .getLocales()));
                String deleted = ResourceBundleUtil.getString(
                        "console.message.Deleted.txt", Collections.list(req
                                .getLocales()));

                Integer seg = null;
                for (Iterator iter = sortedSegs.iterator(); iter.hasNext();) {
                    seg = (Integer) iter.next();
                    List segmentFields = (List) updatedClientSegmentAcronyms
                            .get(seg);
                    // pre-step to get add/delete count
                    int addedCnt = 0;
                    int deletedCnt = 0;
                    String prevAddDelete = "";
                    // The first pass counts the kinds for row spans: DELETED_IND "1" counts as
                    // deleted and any other value, null included, as added. Fields [add, add,
                    // delete] give addedCnt 2 and deletedCnt 1.
                    for (int j = 0; j < segmentFields.size(); j++) {
                        Map fieldMap = (Map) segmentFields.get(j);
                        if ("1".equals(((String) fieldMap.get("DELETED_IND"))))
                            deletedCnt++;
                        else
                            addedCnt++;
                    }

                    // put the fields and their add/deleted changes in message
                    for (int j = 0; j < segmentFields.size(); j++) {
                        Map fieldMap = (Map) segmentFields.get(j);
                        String field = (String) fieldMap
                                .get("FIELD_BUSINESSNAME");
                        String addDelete = (String) fieldMap
                                .get("DELETED_IND");
                        String tenantName = (String) fieldMap
                                .get("NODE_NAME");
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

                        // The first field opens the segment's table; its header uses that field's
                        // segment description and acronym, and on tenant installs its node name
                        // too.
                        if (j == 0) {
                            prevAddDelete = addDelete;
                            updatedClientSegments += "<table>";
                            if (_multiOrgService.getIsTenantInstall()) {
                                updatedClientSegments += "<thead><tr><th colspan='2'>"
                                        + tenantName
                                        + "-"
                                        + changes
                                        + " '"
                                        + segmentDesc
                                        + "' "
                                        + "("
                                        + segAcr + ")</th></tr></thead><tbody>";
                            } else {
                                updatedClientSegments += "<thead><tr><th colspan='2'>"
                                        + changes
                                        + " '"
                                        + segmentDesc
                                        + "' "
                                        + "("
                                        + segAcr
                                        + ")</th></tr></thead><tbody>";
                            }
                        }

                        // A new kind gets a label cell spanning its count, a repeat gets a plain
                        // field row. Tracing [A add, B add, C delete]: A writes the Added cell
                        // with rowspan 2 then its own cell, B writes <tr><td>B</td></tr>, C writes
                        // the Deleted cell with rowspan 1 then its cell. The spans assume fields
                        // of one kind arrive together; [add, delete, add] would write a second
                        // Added cell.
                        if ((j > 0 && !addDelete.equals(prevAddDelete))
                                || j == 0)
                            updatedClientSegments += "<tr><td rowspan='"
                                    + rowspan + "'" + " style='width:30%;'>"
                                    + addDelete + "</td>";
                        else
                            updatedClientSegments += "<tr><td>" + field
                                    + "</td></tr>";

                        // Completes the row opened by the label cell with the field's own cell;
                        // repeat rows were already closed above.
                        if (j == 0 || !addDelete.equals(prevAddDelete))
                            updatedClientSegments += "<td>" + field
                                    + "</td></tr>";

                        // The last field closes the table, so every segment with at least one
                        // field gets one complete table.
                        if (j == segmentFields.size() - 1)
                            updatedClientSegments += "</tbody></table><br>";

                        // Remembering the kind is what lets the next field choose between a label
                        // row and a plain row.
                        prevAddDelete = addDelete;
                    }
                }

                req.setAttribute("updatedClientSegments",
                        updatedClientSegments);
            }

            req.setAttribute("confirmationMessage",
                    "rules.ruleDeploymentDetailContent.sucessfullyDeployed.fmt.txt");
            // Parameter for the success format text, e.g. build 57 gives "#57".
            req.setAttribute("confirmationMsgParams", ("#" + buildPackage.getId()));
            audit.warn("Deployed rules to {} for multi-org {}.", deployableTarget, multiOrgNodeKey);

        } catch (ServiceException e) {
            // A failed deployment is reported on the page rather than thrown; the rule lists below
            // are still rebuilt so the page can render.
            audit.error("Failed to deploy rules to {} for multi-org {}.", deployableTarget, multiOrgNodeKey);
            req.setAttribute("confirmationMessage",
                    "rules.ruleDeploymentDetailContent.rulesCouldNotBeDeployed.fmt.txt");
            req.setAttribute("confirmationMsgParams", myForm
                    .getDeployableTarget());
            req.setAttribute("errorMessage", e.getMessage());

        }

        // Rebuilds the same rule lists as showDeployment so the page can be returned directly.
        String deploymentDirectory = _rulesService
                .getProperty("deployment_location_webapp");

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

        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(multiOrgNodeKey,
                null);
        List deactivated = deploymentPackage.getDeactivated();
        List ruleIds = new ArrayList();

        for (RuleItemListEntry item : (List<RuleItemListEntry>)deactivated) {
            ruleIds.add(item.getId());
        }

        deactivatedRules = _ruleRepositoryService
                .getRuleListEntryForIds(ruleIds);

        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        // The raw deployableTarget from the form is set here, whereas showDeployment sets the
        // decorated name as deployableTargetToDisplay.
        req.setAttribute("deployableTarget", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);

        WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        // Forwards straight to the deployment page, so the confirmation and segment attributes set
        // above reach it in this same request.
        ActionForward forward = mapping.findForward("showDeployment");

        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }

    /**
     * Get the host.
     */
    private String getHost() throws ServiceException {
        // The ags_host value, passed as it is to ControllerClient.isListening.
        return _rulesService.getProperty("ags_host");
    }

    /**
     * Get the port to use to communicate with.
     */
    private int getPort() throws ServiceException {
        String listenerPortStr = _rulesService
                .getProperty("ags_listener_port");
        // Integer.parseInt rejects blank or non-numeric values with NumberFormatException, which
        // is not a ServiceException.
        return Integer.parseInt(listenerPortStr);
    }

    /**
     * Lists failed messages of one type, showing any error details left by the last resubmit.
     */
    @Audit(action = "VIEW")
    public ActionForward viewMessageFailures(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        audit.debug("Viewing {} failures ...", req.getParameter("type"));

        // put the error details into the request to be displayed on the error
        // page even if that is not where the exception occurs
        HttpSession session = req.getSession();
        // Error details from resubmitMessage travel through the session because a redirect drops
        // request attributes; removing them here shows them once, so a page refresh does not
        // repeat them.
        Object errs = session.getAttribute("errorDetails");
        session.removeAttribute("errorDetails");
        req.setAttribute("errorDetails", errs);

        // Parsed outside the try block, so a missing or unknown type is not turned into the
        // localized error message below.
        MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("type"));

        // Any Exception while counting or listing sets a localized error message, and the same
        // details page is still returned.
        try {
            Integer total = _messageRecoveryService.getMessageFailuresCount(msgType);
            List failedActions = _messageRecoveryService.getMessageFailures(msgType);
            req.setAttribute("messageFailures", failedActions);
            req.setAttribute("type", msgType);
            req.setAttribute("total", total);

            MaskingWebUtil.configureRequest(req);
            WebUtil.setParametersAsAttributes(req, new String[] {
                "method"
            });
            audit.info("Viewed {} failures.", req.getParameter("type"));
        }
        catch (Exception e) {

            // get localized message
            String errorMessage = ResourceBundleUtil.getString(
                    "console.messageFailures.error.txt",
                    Collections.list(req.getLocales()));

            // set error message
            req.setAttribute("errorMessage", errorMessage);
        }

        return mapping.findForward("viewMessageFailuresDetails");

    }

    /**
     * Ignores or retries the selected failed messages, then redirects to the failures list with a
     * confirmation key and, on errors, leaves the details in the session.
     */
    @Audit(action = "EXECUTE")
    @CSRFProtect
    public ActionForward resubmitMessage(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Clears details from any earlier run first, so a fully successful run leaves nothing for
        // the next view.
        req.getSession().removeAttribute("errorDetails");
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward("viewMessageFailures"));

        // get the parameters
        String action = req.getParameter("messageAction");
        String[] ids = req.getParameterValues("messageIDs");
        String type = req.getParameter("type");
        audit.debug("Resubmitting {} {} messages for {} ...", ids == null ? 0 : ids.length, type, action);

        // A missing messageIDs parameter becomes an empty list; each id text is converted to Long,
        // so the list holds Long values as the retry loop expects.
        List idl = ListUtil.convertItemsToNewType(Arrays.asList(ids == null ? new String[0] : ids), Long.class);
        // The ids are sorted, and both the bulk ignore and the retry loop work from that order.
        ListUtil.sort(idl);

        List errors = new ArrayList();
        // Same type parsing as viewMessageFailures; the parsed value goes on the redirect so the
        // list page reopens on this type.
        MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("type"));
        redirect.addParameter("type", msgType);

        // With no ids nothing is done, and the redirect carries only the type, with no
        // confirmation message.
        if (ids != null) {
            // "ignore" handles all ids in one call; any other action, null included, retries each
            // message.
            if ("ignore".equals(action)) {
                try {
                    // Do the ignore
                    int ignoredMessages = _messageRecoveryService.ignoreMessageFailure(msgType, idl);
                    // A shortfall is reported as one error, e.g. 5 ids with 3 ignored gives "2 of
                    // 5 messages were not updated".
                    if (ignoredMessages != idl.size()) {
                        errors.add(idl.size() - ignoredMessages + " of " + idl.size()
                                + " messages were not updated");
                    }
                    audit.warn("Ignored {} of {} messages of {}."
                                ,ignoredMessages, idl.size(), type);
                }
                catch (Exception e) {
                    audit.error("Failed to ignore {} messages of {}.",
                                idl.size(), type);
                    // Any failure of the bulk call yields one generic error, with no per-id
                    // detail.
                    errors.add("One or more problems encountered when attempting to ignore messages");
                }
            }
            else {
                // reprocess each message
                for (int i = 0; i < idl.size(); i++) {
                    // Each retry is isolated, so one failing message does not stop the rest;
                    // PartialUpdateException must be caught before Exception and adds its error
                    // code to the entry.
                    Long messageID = (Long) idl.get(i);
                    try {
                        _messageRecoveryService.retryMessage(msgType, messageID);
                    } catch (PartialUpdateException  pue) {
                        errors.add("Message ID(" + messageID + "):  "
                                + pue.getErrorCode() + "- " + pue.getMessage());
                    } catch (Exception e) {
                        errors.add("Message ID(" + messageID + "):  "
                                + e.getMessage());
                    }
                }
            }

            // Errors select the failed confirmation; for retries the success count is ids minus
            // errors, e.g. 10 ids and 2 errors log "Resubmitted 8 of 10".
            if (!errors.isEmpty()) {

                if (!"ignore".equals(action)) {
                    audit.warn("Resubmitted {} of {} {} messages for retry."
                         ,idl.size() - errors.size(), idl.size(), type);
                }
                // Only FULFILLMENT and ECMI set message keys; other types redirect with the error
                // details in the session but no confirmation message.
                if (msgType == MessageRecoveryService.MessageType.FULFILLMENT) {
                    redirect.addParameter("confirmationMessage",
                            "fcm.ff.failures.resubmit.failed.txt");
                    redirect.addParameter("errorMessage",
                            ResourceBundleUtil.getString("fcm.ff.failures.resubmit.msg.txt",
                                    Collections.list(req.getLocales())));
                }
                if (msgType == MessageRecoveryService.MessageType.ECMI) {
                    redirect.addParameter("confirmationMessage",
                            "fcm.ECMI.failures.resubmit.failed.txt");
                    redirect.addParameter("errorMessage",
                            ResourceBundleUtil.getString("fcm.ECMI.failures.resubmit.msg.txt",
                                    Collections.list(req.getLocales())));
                }

                // Read and removed by viewMessageFailures after the redirect.
                req.getSession().setAttribute("errorDetails", errors);
            }
            else {
                // The success log counts the raw ids parameter.
                if (!"ignore".equals(action)) {
                    audit.warn("Resubmitted {} {} messages for retry.", ids.length, type);
                }
                if (msgType.toString().equals("FULFILLMENT")) {
                    redirect.addParameter("confirmationMessage",
                            "fcm.ff.failures.resubmit.success.txt");
                }
                if (msgType == MessageRecoveryService.MessageType.ECMI) {
                    redirect.addParameter("confirmationMessage",
                            "fcm.ECMI.failures.resubmit.success.txt");
                }
            }
        }

        // Redirect after the POST, so reloading the failures page does not resend the ignore or
        // retry.
        return redirect;
    }
}
