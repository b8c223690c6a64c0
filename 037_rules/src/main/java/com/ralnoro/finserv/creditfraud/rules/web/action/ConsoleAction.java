/*
 * Serves the Struts operations console for the alert engine (AGS instances) and the scoring engine
 * (OSE servers): it shows and performs rule deployments, starts, stops, quiesces and traces
 * engines, lists and renders engine logs, and views and saves configuration properties.
 * DispatchAction routes each request to a public method by name, and agsAction and oseAction
 * dispatch further on the query parameter. Every public handler checks a privilege through the
 * rules service, and the state-changing ones also run the CSRF advice. Command handlers leave a
 * timestamped message in the response request attribute and then call pingAgs or pingOse, which
 * fold that message into fresh status data for the control page. The scoring-engine server list is
 * kept in an instance field between calls.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.startup.AgsCommand;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.ResourceStats;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.service.AgsService;
import com.ralnoro.finserv.creditfraud.rules.service.EtlService;
import com.ralnoro.finserv.creditfraud.rules.service.MehConfigService;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.RhConfigService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasLog;
import com.ralnoro.finserv.creditfraud.rules.service.SasLogOseImpl;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Actions for operational activities. ie start/stop/deploy alert engine, view logs, view properties and queues.
 */
public class ConsoleAction extends DispatchAction implements Constants 
{

	/**
	 * Repository service used by the deployment pages to fill rule lists in execution order, load
	 * rule entries by id, stamp deployed dates and read alert type info.
	 */
	private RuleRepositoryService _ruleRepositoryService;
	/**
	 * Central service for privilege checks, property lookups, running operating system commands,
	 * listing directories and performing deployments; almost every handler starts with its
	 * checkForPrivilege call.
	 */
	private RulesService _rulesService;
	/**
	 * Formatter built from the webapp.date.time.format property; every timestamp placed in console
	 * messages and in the start and end attributes goes through it, so all handlers on this
	 * instance share one date layout.
	 */
	private SimpleDateFormat dt;
	
	/**
	 * Registry the constructor fetches beans from; only the configuration and multi-org services
	 * are read through this field, the rest through a fresh registry lookup.
	 */
	private AppRegistry _appRegistry;
	
	/**
	 * Supplies the tenant-install flag shown on the deployment page.
	 */
	private MultiOrgService _multiOrgService;
	
	/**
	 * Reads and saves system properties when the dataSource parameter is neither MEH nor RH.
	 */
	private ConfigurationService _configurationService;
	
	/**
	 * Alert engine service: lists instances, starts them, reports their ResourceStats and sends
	 * control commands.
	 */
	private AgsService _agsService;
	
	/**
	 * Scoring engine service: lists servers, updates their status, and starts, stops, restarts
	 * them or reads their logs.
	 */
	private OseService _oseService;
	
	private EtlService _etlService;
	
	/**
	 * Property store selected by dataSource MEH in viewProperties and saveProperties, and probed
	 * for property types in showOverview.
	 */
	private MehConfigService _mehConfigService;
	
	/**
	 * Property store selected by dataSource RH; its saves also need the JNDI path held in
	 * _jndiName.
	 */
	private RhConfigService _rhConfigService;
	
	/**
	 * Lookup keys for the per-instance status map pingAgs builds and, suffixed with an underscore
	 * and an instance name, for the request attributes pingServers sets; they are the names handed
	 * to the view, so a rename must be matched wherever the values are read.
	 */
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
	private final String OSESELECTEDSERVER = "oseSelectedServer";
	private final String OSESERVERS = "oseServers";
	
	/**
	 * Platform path separator used in showOverview to join the console results directory and the
	 * system-of-record id into one path.
	 */
	private final static String FILE_SEPARATOR = System.getProperty("file.separator");
	
	/**
	 * Scoring-engine server list cached on the action instance: pingOse refetches it on every
	 * call, while the start, stop, restart and log handlers fetch it only when it is still null,
	 * so they can work from the list an earlier request loaded.
	 */
	private Collection oseServers;
	
	private final Log log = LogFactory.getLog(this.getClass().getName());
	
	/**
	 * Debug flag read once in the constructor; the enter and exit logging follows this snapshot,
	 * not later changes to the logger level.
	 */
	private boolean _isDebug;
	
	/**
	 * Instance-level availability flags; showOverview computes its own local flags with the same
	 * names and leaves these untouched.
	 */
	private boolean rhAvail = true;
	private boolean mehAvail = true;
	/**
	 * JNDI path read from reporting_history_jndi_path at construction and passed along when RH
	 * properties are saved.
	 */
	private String _jndiName;
	
	void enterMethod(Log log, HttpServletRequest req, HttpServletResponse res, String extraMsg)
	{
	    // An exception is created only to read its stack trace: element 0 is this method and
	    // element 1 is the caller, so the log names the calling handler without it being passed
	    // in.
	    Exception e = new Exception();
	    String methodName = e.getStackTrace()[1].getMethodName();
	    // With extra text that text is logged; otherwise the request URL, a question mark and the
	    // query string are logged, and a request without a query string prints null after the
	    // question mark.
	    if(extraMsg != null){
	        log.info("Enter "+methodName+","+extraMsg);
	    }else{
	        log.info("Enter "+methodName+",requestURL="+req.getRequestURL()+"?"+req.getQueryString());
	    }
	}
	
	void exitMethod(Log log, HttpServletRequest req, HttpServletResponse res, String extraMsg)
	{
	    // Same stack-trace lookup as enterMethod to name the calling handler; the request and
	    // response are not used here.
	    Exception e = new Exception();
	    String methodName = e.getStackTrace()[1].getMethodName();
	    if(extraMsg != null){
	        log.info("Exit "+methodName+","+extraMsg);
	    }else{
	        log.info("Exit "+methodName);
	    }
	}
    
    /**
     * Default constructor
     * 
     * @throws ApplicationException
     */
    public ConsoleAction() throws ApplicationException
    {
        // Collaborators are fetched by bean name from the application registry once, so every
        // request handled by this instance uses the same service objects.
        super();
        _isDebug = log.isDebugEnabled();
        _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _configurationService = (ConfigurationService) _appRegistry.getBean("configurationService");
        _multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService"); 
        _agsService = (AgsService)AppRegistryFactory.getAppRegistry().getBean("agsService");
        _oseService = (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService");
        _etlService = (EtlService)AppRegistryFactory.getAppRegistry().getBean("etlService");
        _mehConfigService = (MehConfigService) AppRegistryFactory.getAppRegistry().getBean("mehConfigService");
        _rhConfigService = (RhConfigService) AppRegistryFactory.getAppRegistry().getBean("rhConfigService");
        // The date pattern comes from configuration, so message timestamps follow the install's
        // format; a pattern SimpleDateFormat rejects makes the constructor throw.
        dt = new SimpleDateFormat(_rulesService.getProperty("webapp.date.time.format"));
        _jndiName = _rulesService.getProperty("reporting_history_jndi_path");
    }

    /**
     * Show deployments
     * 
     *
     * @throws ApplicationException
     */
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        
    	// Viewing the deployment page needs the UPDTCON privilege, checked before any request data
    	// is read.
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showDeployment");
    	
    	// multiOrgNodeKey scopes which rules and which deployment package are loaded;
    	// deployableTarget is only echoed back to the page.
    	String deployableTarget = req.getParameter("deployableTarget");
    	String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
        
    	//      determine where we're supposed to deploy
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");
        // These lists are handed to the repository below and its return value is not used, so the
        // entries it adds to them are what the page receives.
        List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
        List deactivatedRules = new ArrayList();
        Map<String, AlertType> alertTypeInfo = new LinkedHashMap<String, AlertType>();//Alert type info needed for deployment
        
        // testingRules stays null unless deploy_testing_rules_ind equals true ignoring case, as
        // Boolean.valueOf requires; the repository then receives null instead of a testing list.
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));//Checking to see if we need to deploy Testing rules
        List<RuleItemListEntry> testingRules = null;
        if (deployTestingRules)    
            testingRules = new ArrayList<RuleItemListEntry>();
        //      get rules matching criteria in correct order
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, null);
        // Only the deactivated entries of the package are used: their ids are collected, reloaded
        // as full rule entries and stamped with their deployed dates.
        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(multiOrgNodeKey, null);
        List<RuleItemListEntry> deactivated = deploymentPackage.getDeactivated();
        List<Integer> ruleIds = new ArrayList<Integer>();
        for (RuleItemListEntry item: deactivated) {
        	ruleIds.add(item.getId());
        }
        // Replaces the empty list created above with the repository's entries for the collected
        // ids; an empty id list is still passed through.
        deactivatedRules = _ruleRepositoryService.getRuleListEntryForIds(ruleIds);
        _ruleRepositoryService.setRuleDeployedDate(deactivatedRules);//Setting the deployed Date of retired rules which have deployments         
        // The LinkedHashMap created above is replaced by the repository's own map of all alert
        // types.
        alertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo();//Getting all AlertType Info
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableTarget", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);
        // showBU true and showDescription false are fixed display switches for the deployment
        // page, set the same way in performDeployment.
        req.setAttribute("showBU", true);//whether "Business Unit" is to be shown
        req.setAttribute("showDescription", false);
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        ActionForward forward = mapping.findForward("showDeployment");
        return forward;
    }

    /**
     * show overview information
     *
     * @throws ApplicationException
     */
    public ActionForward showOverview(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        // Start time is taken before the privilege check so the debug exit message reports the
        // whole handler duration in milliseconds.
        long start = (new Date()).getTime();
        if (_isDebug)
            enterMethod(log, req, res, null);
        
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showOverview");
    	
    	List<DeploymentPackage> deployments = _rulesService.getDeploymentList();
    	req.setAttribute("deploymentPackages", deployments);
    	
    	List<EngineInstance> agsInstances = _agsService.getInstances();
    	List jvmLogs = new ArrayList();
    	List sasLogs = new ArrayList();
    	    	
    	// For each alert engine instance one JVM and one SAS file-name array are added, so jvmLogs
    	// and sasLogs line up index for index with agsInstances; three instances give three arrays
    	// in each list.
    	for (int i=0; i<agsInstances.size(); i++) {
            EngineInstance agsInstance = (EngineInstance)agsInstances.get(i);        
            String propertySubType = agsInstance.getInstanceName();
    	    jvmLogs.add(getFileNames("jvm", "log", "ags_list_jvm_log_command_from_webapp", propertySubType, "JVM log"));
	    	sasLogs.add(getFileNames("sas", "log", "ags_list_sas_log_command_from_webapp", propertySubType, "SAS log"));
    	}
    	
    	req.setAttribute("agsInstances", agsInstances);
    	req.setAttribute("jvmLogs", jvmLogs);
    	req.setAttribute("sasLogs", sasLogs);
    	// Recordings are listed from the console results directory joined by the separator with
    	// the system-of-record id, passing serv and csv to getDirList.
    	req.setAttribute("recordings", _rulesService.getDirList(_rulesService.getProperty("console_results_dir_webapp")+FILE_SEPARATOR+_rulesService.getSystemOfRecordID(), "serv", "csv"));
    	// Local flags start true and are cleared only when the matching property-type lookup
    	// throws; each lookup has its own try, so a failing MEH lookup does not prevent the RH
    	// one.
    	boolean mehAvail = true;
    	boolean rhAvail = true;
    	try {
    		try {
    			req.setAttribute("mehPropertyTypes", _mehConfigService.getMehPropertyTypes());
    		}catch(Exception e) {
    			mehAvail = false;
    		}
    		try {
    			req.setAttribute("rhPropertyTypes", _rhConfigService.getRhPropertyTypes());
    		}catch(Exception e) {
    			rhAvail = false;

    		}
    	}
    	finally {
    		// The finally block makes sure both flags reach the page even when an Error, which the
    		// inner catches do not handle, escapes a lookup.
    		req.setAttribute("mehAvail", mehAvail);
    		req.setAttribute("rhAvail", rhAvail);
    	}
        ActionForward forward = mapping.findForward("overview");
        // Elapsed time is the difference of two millisecond clock readings, e.g. start 1000 and
        // end 1250 give took 250msec.
        long elapsedTime = (new Date()).getTime() - start;
        if (_isDebug)
            exitMethod(log, req, res, "took " + Long.toString(elapsedTime) + "msec");
        return forward;
    }
    
    /**
     * Reads the list command from the property named commandPropertyName for type AGS and the
     * given instance, appends a log pattern and -dirlist (e.g. -logpattern jvm*.log -dirlist),
     * runs it and returns one array element per output line.
     */
    private String[] getFileNames(String prefix, String suffix, String commandPropertyName, String propertySubType, String label) {
    
        StringBuffer command = null;
    	String[] fileNames = null;
    	try {
	        command = new StringBuffer(_rulesService.getProperty(commandPropertyName, "AGS", propertySubType));
	        command.append(" -logpattern "+prefix+"*."+suffix+" -dirlist");
	        try {
	            // The output is split on newlines; when the command reports failure its log
	            // messages are split the same way, so the caller gets whatever the command printed
	            // in either case.
	            fileNames = _rulesService.runOperatingSystemCommand(command.toString(), 5000, "EOF").split("\n");
	        } catch (OperatingSystemCommandFailedException osx) {
	            fileNames = osx.getLogMessages().split("\n");
	        }
	        // Carriage returns left from CRLF output are stripped from every element, so a line
	        // jvm1.log followed by a carriage return becomes jvm1.log.
	        for (int i=0; i<fileNames.length; i++) {
	            fileNames[i] = fileNames[i].replaceAll("\r","");  // reformat to get rid of carriage returns
	        }
    	}
	    catch (Throwable th) {
    		// Any other failure yields a one-element array naming the label and the command text;
    		// if the failure came before the command was built, the command prints as null.
    		fileNames = new String[] {"Bad list " + label + " files command: " + command};
    	}
    	return fileNames;
    }    	
    
    /**
     * Alert Engine Actions
     *
     * @throws ApplicationException
     */
    public ActionForward agsAction(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	
    	// Enter logging happens before the privilege check, so denied requests are logged too when
    	// debugging is on.
    	if (_isDebug)
            enterMethod(log, req, res, null);        
    	
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.agsAction");
    	ActionForward forward;
    	// user clicked a button
    	if (req.getParameter("query")==null) {
    		// No query parameter means a plain status refresh through pingAgs; an unrecognised
    		// value takes the same path at the end of the chain.
    		forward = pingAgs(mapping, form, req, res);
    	}
    	else if (req.getParameter("query").equals("restartAgs")) {
    		// Each query value is matched exactly and case-sensitively; the target methods repeat
    		// the privilege check and, where they change engine state, run their own CSRF advice.
    		forward = restartAgs(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("startAgs")) {
    		forward = startAgs(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("stopAgs")) {
    		forward = stopAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("abortAgs")) {
            forward = abortAgs(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("traceAgs")) {
    		forward = traceAgs(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("enableTraceAgs")) {
    		forward = enableTrace(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("disableTraceAgs")) {
    		forward = disableTrace(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("showJvmLog")) {
    		// Log queries change nothing, so showJvmLog and showSasLog carry no CSRF advice and
    		// forward to the log page instead of the control page.
    		forward = showJvmLog(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("showSasLog")) {
    		forward = showSasLog(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("resumeAgs")) {
    		forward = resumeAgs(mapping, form, req, res);
    	} else if (req.getParameter("query").equals("quiesceAgs")) {
    		forward = quiesceAgs(mapping, form, req, res);
        } else if (req.getParameter("query").equals("disableEtl")) {
            forward = disableEtl(mapping, form, req, res);
        } else if (req.getParameter("query").equals("enableEtl")) {
            forward = enableEtl(mapping, form, req, res);
        } else {
    		forward = pingAgs(mapping, form, req, res);
    	}    	
    	if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }
    
    /**
     * scoring engine actions
     *
     * @throws ApplicationException
     */
    public ActionForward oseAction(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.oseAction");
    	
    	// The server list is put on the request before dispatch; pingOse, which every branch
    	// except oseLog ends in, replaces it with a freshly fetched and status-updated list.
    	Collection oseServers = _oseService.getServers();
	    req.setAttribute("oseServers", oseServers);
    	
    	// Unlike agsAction, enter logging runs only after the privilege check and the server fetch
    	// have succeeded.
    	if (_isDebug)
            enterMethod(log, req, res, null);
    	
        ActionForward forward;
    	// user clicked a button
    	if (req.getParameter("query")==null) {
    		forward = pingOse(mapping, form, req, res);
    	}
    	else if (req.getParameter("query").equals("restartOse")) {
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
    	
    	if (_isDebug)
            exitMethod(log, req, res, null);
		return forward;
    }
    
    /**
     * Start Alert Engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward startAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        // CSRF advice runs first, then the privilege check; both are repeated in every
        // state-changing handler because each can also be reached directly by method name.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.startAgs");
    	// restart false and trace false select a plain start in _startAgs.
    	ActionForward forward = _startAgs(mapping, form, req, res, false, false);
        return forward;
    }
    
    /**
     * Restart Alert Engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward restartAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.restartAgs");
    	
    	// restart true asks the service to restart the instance instead of starting it.
    	ActionForward forward = _startAgs(mapping, form, req, res, true, false);
        return forward;
    }
    
    /**
     * Trace Alert Engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward traceAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.traceAgs");
    	
    	// trace true starts the instance with tracing requested; restart stays false.
    	ActionForward forward = _startAgs(mapping, form, req, res, false, true);
        return forward;
    }
    
    /**
     * Start/Restart/Trace Alert Engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    private ActionForward _startAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res, 
                                      boolean restart, boolean trace)
          throws ApplicationException
    {
        // The ags parameter names the instance to act on and is passed to the service unchanged,
        // null included.
        String agsInstance = req.getParameter("ags");
        StringBuffer response = new StringBuffer();
        try {
            // A ServiceException's message takes the place of the service reply, so the page
            // always gets a single line of the form timestamp, space, reply or error text.
            response = response.append(_agsService.startAgs(restart, trace, agsInstance));
        }catch(ServiceException sx) {
            response = response.append(sx.getMessage());
        }
        req.setAttribute("response", dt.format(new Date()) + " " + response);
    	
    	// pingAgs then puts this response in front of each instance's fresh status text.
    	ActionForward forward = pingAgs(mapping, form, req, res);    
        return forward;
    }
    
    /**
     * Restart scoring engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward restartOse(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.restartOse");
        
        // The selected id is looked up in the cached server list, which is fetched here only when
        // no earlier call has filled it.
        String selectedServerId = req.getParameter(OSESELECTEDSERVER);
        StringBuffer response = new StringBuffer();
        if (oseServers == null)
        	oseServers = _oseService.getServers();
        OseServer oseSelectedServer = null;
        Iterator it = oseServers.iterator();
        // The first server whose id equals the parameter is used; with no match or no parameter
        // oseSelectedServer stays null and null is handed to the service.
        while (it.hasNext()) {
        	OseServer oseServer = (OseServer) it.next();
	        if (oseServer.getServerId().equals(selectedServerId)) {
	        	oseSelectedServer = oseServer;
	        	break;
	        }
        }
		// Any Throwable from the service becomes a fixed plain-text error line, so the page shows
		// a message; the leading newline becomes a line break when pingOse converts the response.
		try {
			response.append("\n" + dt.format(new Date()) + " " + _oseService.restartServer(oseSelectedServer));
		}
		catch (Throwable th) {
			response.append("\n" + dt.format(new Date())+" An error was encountered while attempting to contact the scoring engine");
		}
    	req.setAttribute("response", response.toString());
    	ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
    }
    
    
    /**
     * Stop Alert Engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward stopAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.stopAgs");
        // controlAgs sends SHUTDOWN to the instance named by the ags parameter and leaves the
        // timestamped reply in the response attribute that pingAgs folds into the status view.
        controlAgs(AgsCommand.SHUTDOWN, req);
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Abort Alert Engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward abortAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.abortAgs");
    	// Same flow as stopAgs with the ABORT command.
    	controlAgs(AgsCommand.ABORT, req);
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }

    /**
     * Start scoring engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward startOse(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.startOse");
        String selectedServerId = req.getParameter(OSESELECTEDSERVER);
        StringBuffer response = new StringBuffer();
        // Same cached-list lookup as restartOse: the first server with a matching id, or null when
        // none matches.
        if (oseServers == null)
        	oseServers = _oseService.getServers();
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
			response.append("\n" + dt.format(new Date()) + " " + _oseService.startServer(oseSelectedServer));
		}
		catch (Throwable th) {
			// Here the failure text is wrapped in a red font tag, while the restart and stop
			// handlers show plain text.
			response.append("\n" + dt.format(new Date()) + "<FONT color=#ff0000> An error was encountered while attempting to contact the scoring engine" +"</FONT>");
		}
    	req.setAttribute("response", response.toString());
    	
    	ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
        
    }
    
    /**
     * Show scoring engine log
     *
     * @throws ApplicationException
     */
    public ActionForward OseLogs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	// Log viewing carries no CSRF advice, only the UPDTCON privilege check.
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.OseLogs");
    	String selectedServerId = req.getParameter(OSESELECTEDSERVER);
    	StringBuffer response = new StringBuffer();
    	String rc = "success";
    	// Holds the raw log lines and renders them as decorated markup for the page.
    	SasLogOseImpl oseSASLog = new SasLogOseImpl();
    	
    	if (oseServers == null)
        	oseServers = _oseService.getServers();
        OseServer oseSelectedServer = null;
        // This loop has no break, so when several servers share the id the last one in the list is
        // used.
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
        	OseServer oseServer = (OseServer) it.next();
	        if (oseServer.getServerId().equals(selectedServerId)) {
	        	oseSelectedServer = oseServer;    	
	        }
        }
        // Every outcome forwards to control; the catch blocks reassign that same forward.
        ActionForward forward = mapping.findForward("control");
        try {
        	String[] logLines = _oseService.getServerLog(oseSelectedServer);
        	// A null log leaves the response empty while rc stays success.
        	if (logLines != null) {
    		oseSASLog.setLogLines(logLines);
    			response.append("\n" + dt.format(new Date()) + "\n");
    			response.append("<pre>" +  oseSASLog.getDecoratedLog()+ "</pre>");
    		}
    	}
        catch (OutOfMemoryError th) {
        	response.setLength(0);
    		response.append("\n" + dt.format(new Date()) + "<FONT color=#ff0000> Log is too large to display </FONT>"); 
    		rc = "failure";
    		forward = mapping.findForward("control");
    	}
    	catch (ServiceException th) {
    		// A ServiceException's own message is shown in red; the final catch gives every other
    		// failure a generic text.
    		response.setLength(0);
    		response.append("\n" + dt.format(new Date()) + "<FONT color=#ff0000> " + th.getMessage() + "</FONT>"); 
    		rc = "failure";
    		forward = mapping.findForward("control");
    	}
    	catch (Throwable th) {
    		response.setLength(0);
    		response.append("\n" + dt.format(new Date()) + "<FONT color=#ff0000> An error was encountered while attempting to contact the scoring engine </FONT>"); 
    		rc = "failure";
    		forward = mapping.findForward("control");
    	}
    	req.setAttribute("response", response.toString());
    	// rc tells the page whether the log was read, success or failure.
    	req.setAttribute("rc", rc);
		return forward;
	}
    
    /**
     * Stop scoring engine
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward stopOse(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.stopOse");
    	
    	String selectedServerId = req.getParameter(OSESELECTEDSERVER);
    	StringBuffer response = new StringBuffer();
    	// Same cached-list lookup as restartOse and startOse, with null passed on when no id
    	// matches.
    	if (oseServers == null)
        	oseServers = _oseService.getServers();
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
			// The service's reply text is timestamped and shown; any Throwable is replaced by a
			// fixed error line.
			String messages = _oseService.stopServer(oseSelectedServer);
			response.append("\n" + dt.format(new Date()) + " " + messages);
    	 }
		
    	catch (Throwable th) {
			response.append("\n" + dt.format(new Date()) + " An error was encountered while attempting to contact the scoring engine");
		}
    	req.setAttribute("response", response.toString());
    	ActionForward forward = pingOse(mapping, form, req, res);
        return forward;
        
    }
  
    /**
     * Disable Alert Engine Tracing
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward disableTrace(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.disableTrace");
    	
    	// Sends DISABLE_TRACE to the selected instance, then shows refreshed status through
    	// pingAgs.
    	controlAgs(AgsCommand.DISABLE_TRACE, req);
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }
    
    /**
     * Enable Alert Engine Tracing
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward enableTrace(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.enableTrace");
    	
    	// Sends ENABLE_TRACE to the selected instance, then shows refreshed status through
    	// pingAgs.
    	controlAgs(AgsCommand.ENABLE_TRACE, req);
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }
    
    /**
     * Ping Alert Engine
     *
     * @throws ApplicationException
     */
    public ActionForward pingAgs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingAgs");
    	 	
        List<EngineInstance> agsInstances = new ArrayList<EngineInstance>();
        // With an ags parameter only that instance is checked, built from the ags and agsLabel
        // parameters so its label matches what the page sent; otherwise every configured instance
        // is pinged.
        if(req.getParameter("ags") != null){
            EngineInstance agsInstance = new EngineInstance("AGS", req.getParameter("ags"), req.getParameter("agsLabel"));
            agsInstances.add(agsInstance);
        }else{
            agsInstances = _agsService.getInstances();
        }
        req.setAttribute("start", dt.format(new Date()));
        List<HashMap<String, Object>> server = new ArrayList<HashMap<String, Object>>();
        for (int i=0; i<agsInstances.size(); i++) {
            // Each instance gets its own map and message buffers, and the maps are added to the
            // server list in the same order as agsInstances.
            HashMap<String, Object> hash = new HashMap<String, Object>();
            StringBuffer response = new StringBuffer();
            StringBuffer buf = new StringBuffer();
            String agsInstance = agsInstances.get(i).getInstanceName();
            String agsInstanceLabel = agsInstances.get(i).getInstanceLabel();
            try {
                ResourceStats stats = _agsService.getAgsStatus(agsInstance);
                // Default values are entered first and the stats-derived values below overwrite
                // them key by key.
                hash.put(ISSERVERQUIESCING, new Boolean("false"));
                hash.put(MESSAGEPROCACTIVE, "0");
                hash.put(TRANSWRITER, "-1");
                hash.put(ISSAFERACTIVE,"false");
                // SAFERACTIVE and SAFERSTOPED are complementary 0/1 strings; with stats,
                // isSaferActive true gives 1 and 0, false gives 0 and 1.
                hash.put(SAFERACTIVE, "0");
                hash.put(SAFERSTOPED, "1");
                hash.put(UNSAFERACTIVE, "0");
                hash.put(UNSAFERSTOPED, "1");
                hash.put(ETLWRITER, "false");
                hash.put(AGSHOST, stats.getControllerHost());
                hash.put(AGSPORT, new String(new Integer(stats.getControllerPort()).toString()));
                hash.put(AGSSTATUS, "false");
                hash.put(REJECTQUEUE, "");
                hash.put(SAFQUEUE, "");
                hash.put(USCQUEUE , "");
                
                if (stats != null) {
                	// The stats' text form becomes the instance message shown on the page.
                	buf.append(stats.toString());
                    hash.put(ISSERVERQUIESCING, new Boolean(stats.isServerQuiescing()));
                    hash.put(MESSAGEPROCACTIVE, new Integer(stats.getActiveUscProcessors()).toString());
                    hash.put(TRANSWRITER, new Integer(stats.getActiveTransactionWriters()).toString());
                    hash.put(ISSAFERACTIVE, new Boolean(stats.isSaferActive()));
                    hash.put(SAFERACTIVE, (stats.isSaferActive() ? "1" : "0"));
                    hash.put(SAFERSTOPED, (stats.isSaferActive() ? "0" : "1"));
                    hash.put(UNSAFERACTIVE, new Integer(stats.getActiveSafProcesssors()).toString());
                    hash.put(UNSAFERSTOPED, new Integer(stats.getStoppedSafProcessors()).toString());
                    hash.put(ETLWRITER, new Boolean(stats.isEtlActive()));
                    hash.put(AGSHOST, stats.getControllerHost());
                    hash.put(AGSPORT, new String(new Integer(stats.getControllerPort()).toString()));
                    hash.put(AGSSTATUS, new Boolean(stats.isControllerActive()));
                    hash.put(REJECTQUEUE, stats.getRejectQueue());
                    hash.put(SAFQUEUE, stats.getSafQueue());
                    hash.put(USCQUEUE , stats.getUscQueue());
                } else {
                	// Without stats the message says the instance is not responding, and
                	// agsStatus_ plus the instance name, e.g. agsStatus_ags1, is set false on the
                	// request.
                	buf.append(dt.format(new Date()) + " The alert engine " + agsInstanceLabel + " is not responding \n");
                	req.setAttribute(AGSSTATUS + "_" + agsInstance, new Boolean("false"));
                }
            } catch (Throwable th) {
            	// Any failure contacting the instance becomes a message in buf plus the same false
            	// status attribute, and the loop continues with the next instance.
            	buf.append(dt.format(new Date()) + " An error was encountered while attempting to contact the alert engine" + agsInstanceLabel + " \n");
            	req.setAttribute(AGSSTATUS + "_" + agsInstance, new Boolean("false"));
            }
            // A response left by a preceding control command is put in front of every instance's
            // text with a <br> between, e.g. stopped and stats give stopped<br>stats.
            if (req.getAttribute("response") != null) {
            	response.append((String)req.getAttribute("response") + "<br>" + buf.toString());
            }
            else {
            	response.append(buf.toString());
            }
            // Newlines become <br> and carriage returns are dropped, so a CRLF pair turns into a
            // single break.
            hash.put("response",response.toString().replaceAll("\n","<br>").replaceAll("\r",""));
            hash.put("PROPERTY_SUB_TYPE", agsInstance);
            hash.put("PROPERTY_SUB_TYPE_LABEL", agsInstanceLabel);
            server.add(hash);
        }
        // The page receives one map per instance under server, with the status keys plus response,
        // PROPERTY_SUB_TYPE and PROPERTY_SUB_TYPE_LABEL.
        req.setAttribute("server", server);

        ActionForward forward = mapping.findForward("control");
        return forward;    	    	
    }

    
    /**
     * Ping Alert Engines
     *
     * @throws ApplicationException
     */
    public ActionForward pingServers(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingServers");
    	
        req.setAttribute("start", dt.format(new Date()));
        StringBuffer response = new StringBuffer();
        // Every configured instance is listed and put on the request; for each one the status
        // attributes named key_instance, e.g. agsStatus_ags1, are set to null.
        List<EngineInstance> agsInstances = _agsService.getInstances();
        req.setAttribute("agsInstances", agsInstances);
        for (int i=0; i<agsInstances.size(); i++) {
            EngineInstance agsInstance = (EngineInstance)agsInstances.get(i);        
            try {
            	ResourceStats stats = new ResourceStats();
                if (stats != null) {
                    req.setAttribute(ISSERVERQUIESCING + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(MESSAGEPROCACTIVE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(TRANSWRITER + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(ISSAFERACTIVE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(SAFERACTIVE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(SAFERSTOPED + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(UNSAFERACTIVE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(UNSAFERSTOPED + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(ETLWRITER + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(AGSHOST + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(AGSPORT + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(AGSSTATUS + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(ETLQUEUE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(REJECTQUEUE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(SAFQUEUE + "_" + agsInstance.getInstanceName(), null);
                    req.setAttribute(USCQUEUE + "_" + agsInstance.getInstanceName() , null);
                } else {
                    response.append(dt.format(new Date()) + " The alert engine+"+ agsInstance.getInstanceLabel() +" is not responding \n");
                    req.setAttribute(AGSSTATUS + "_" + agsInstance.getInstanceName(), new Boolean("false"));
                }
            } catch (Throwable th) {
                response.append(dt.format(new Date()) + " An error was encountered while attempting to contact the alert engine \n");
                req.setAttribute(AGSSTATUS + "_" + agsInstance.getInstanceName(), new Boolean("false"));
            }
        }
        
        try {
	    	// Scoring-engine servers are fetched separately; a failure there sets oseStatus false
	    	// and leaves the alert engine attributes as they are.
	    	Collection oseServers = _oseService.getServers();
	    	req.setAttribute(OSESERVERS, oseServers);
        }
        catch (Throwable th) {
			response.append(dt.format(new Date()) + " An error was encountered while attempting to contact the scoring engine");
			req.setAttribute(OSESTATUS, new Boolean("false"));
	    }
        

        // start and end timestamps bracket the whole ping pass for the page.
        req.setAttribute("end", dt.format(new Date()));
        if (req.getAttribute("response") != null) {
            req.setAttribute("response", "");
        } else {
            req.setAttribute("response", "");
        }
        ActionForward forward = mapping.findForward("control");
        return forward;    	    	
    }
    /**
     * Ping scoring engine
     *
     * @throws ApplicationException
     */
    public ActionForward pingOse(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.pingOse");
    	
    	StringBuffer response = new StringBuffer();
    	// The servers are always refetched and their status updated, then stored in the shared
    	// field, so later start, stop, restart and log calls reuse this list.
    	oseServers = _oseService.getServers();
    	//Update ose status 
    	_oseService.updateStatus(oseServers);
    	req.setAttribute(OSESERVERS, oseServers);
    	// Only with initialLoad does it add one line per server of the form timestamp Scoring
    	// Engine id is status, and set oseStatus true once any server is listed.
    	if (req.getParameter("initialLoad") != null) {
	    	Iterator it = oseServers.iterator();
	    	while (it.hasNext()) {
	    		OseServer oseServer = (OseServer) it.next();
		    	response.append(dt.format(new Date()) + " Scoring Engine " + oseServer.getServerId() + " is " +  oseServer.getStatus() + "\n");
		        req.setAttribute(OSESTATUS, new Boolean("true"));
	    	}
    	}
    	// An earlier response from start, stop or restart is kept first, followed by <br> and
    	// these lines; both parts have newlines turned into <br> and carriage returns removed.
    	if (req.getAttribute("response") != null) {
            req.setAttribute("response", ((String)req.getAttribute("response")).replaceAll("\n","<br>").replaceAll("\r","") + "<br>" + response.toString().replaceAll("\n","<br>").replaceAll("\r",""));
        } else {
            req.setAttribute("response", response.toString().replaceAll("\n","<br>").replaceAll("\r",""));
        }
		ActionForward forward = mapping.findForward("control");
        return forward;
    }
    
    /**
     * Show alert engine JVM log
     *
     * @throws ApplicationException
     */
    public ActionForward showJvmLog(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showJvmLog");
        
    	// showLog builds, runs and decorates the JVM log command for the instance in the ags
    	// parameter.
    	ActionForward forward = showLog("jvm", mapping, req);
        return forward;
    }
    
    /**
     * Show alert engine SAS log
     *
     * @throws ApplicationException
     */
    public ActionForward showSasLog(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showSasLog");
    	// Same as showJvmLog but with the SAS list command and SAS colouring rules.
    	ActionForward forward = showLog("sas", mapping, req);
        return forward;
    }
    
    /**
     * HTML wrappers for log lines: red bold marks errors, green bold warnings, blue notes and
     * debug lines; UNSHIFT closes each wrapper and CRLF ends every output line.
     */
    private static String SHIFT_RED = "<font color='red' style='font-weight:bold;'>";
    private static String SHIFT_GREEN = "<font color='green' style='font-weight:bold;'>";
    private static String SHIFT_BLUE = "<font color='blue'>";
    private static String UNSHIFT = "</font>";
    private static String CRLF = "\r\n";
    
    /**
     * JVM level patterns: a line must start with one- or two-digit fields in the form M/D H:M:S,
     * then a space, the level word and a space; matches() requires the whole line to fit.
     */
    public static final Pattern JVM_FATAL_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d FATAL .*$");
    public static final Pattern JVM_ERROR_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d ERROR .*$");
    public static final Pattern JVM_WARN_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d WARN .*$");
    public static final Pattern JVM_DEBUG_PATTERN = Pattern.compile("^\\d?\\d/\\d?\\d \\d?\\d:\\d?\\d:\\d?\\d DEBUG .*$");
    
    private ActionForward showLog(String env, ActionMapping mapping, HttpServletRequest req)
          throws ApplicationException
    {
        req.setAttribute("start", dt.format(new Date()));

        StringBuffer command;
        
        // Only jvm picks the JVM command and label; the only other value passed here, sas, uses
        // the SAS ones.
        if (env.equals("jvm")) {
        	command = new StringBuffer(_rulesService.getProperty("ags_list_jvm_log_command_from_webapp", "AGS", req.getParameter("ags")));
        	req.setAttribute("logType", "Java Virtual Machine");
        } else {
        	command = new StringBuffer(_rulesService.getProperty("ags_list_sas_log_command_from_webapp", "AGS", req.getParameter("ags")));
        	req.setAttribute("logType", "SAS");
        }
        	
        // request values go into an OS command line, so only plain numbers and file patterns are passed on
        String maxlines = (String)req.getParameter("maxlines");
        // maxlines is added only when it is all digits after trimming, e.g. a padded 200 adds
        // -maxlines 200, while 20x or a blank value adds nothing.
        if (! StringUtil.isEmptyIgnoreSpace(maxlines) && maxlines.trim().matches("\\d+"))
        command.append(" -maxlines "+maxlines.trim());
        
        String logFile = (String)req.getParameter("type");
        // The type parameter becomes the log pattern only if it consists entirely of word
        // characters, dots, asterisks and hyphens; jvm2*.log passes, while a value with a space or
        // slash falls back to env*.log.
        if (StringUtil.isEmptyIgnoreSpace(logFile) || !logFile.matches("[\\w.*-]+"))
        command.append(" -logpattern "+env+"*.log");
        else
        command.append(" -logpattern "+logFile);
        
        // The command text is put on the request so the page can show what was run.
        req.setAttribute("command", command);
        String lines = "";
        try {
            // Output of a failed command is taken from its log messages and decorated the same way
            // as normal output.
            lines = _rulesService.runOperatingSystemCommand(command.toString(), 5000, "EOF");
        } catch (OperatingSystemCommandFailedException osx) {
            lines = osx.getLogMessages();
        }

        StringBuffer decoratedLines = new StringBuffer();
        // Lines are split on CRLF only, so output that uses bare newlines stays in one element.
        String[] linesSplit = lines.split(CRLF);
        for (int i=0; i<linesSplit.length; i++) {
            
            if (env.equals("jvm")) {
                // JVM lines use full-line matches with ERROR and FATAL checked first, so they take
                // precedence over the WARN and DEBUG colours.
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
                // SAS lines use lookingAt, which only needs the pattern to match at the start of
                // the line; the order NOTE, WARNING, ERROR decides the colour when more than one
                // would match.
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
        // The response attribute holds the StringBuffer itself, and the ags and agsLabel
        // parameters are echoed back as attributes.
        req.setAttribute("response", decoratedLines);
        req.setAttribute("end", dt.format(new Date()));
        req.setAttribute("ags", req.getParameter("ags"));
        req.setAttribute("agsLabel", req.getParameter("agsLabel"));
        ActionForward forward = mapping.findForward("showLog");
        return forward;
    }
    
    /**
     * Show properties of the given type.
     * 
     *
     * @throws ApplicationException
     */
    public ActionForward viewProperties(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        if (_isDebug)
            enterMethod(log, req, res, null);
        
    	// Viewing needs VIEWADMIN, a different privilege from the console actions.
    	_rulesService.checkForPrivilege("VIEWADMIN", "ConsoleAction.viewProperties");
    	String type = req.getParameter("type");
    	List<SystemProperty> properties = new ArrayList<SystemProperty>();
    	String dataSource = req.getParameter("dataSource");
    	// dataSource picks the store by exact match: MEH or RH, while anything else, null
    	// included, reads system properties.
    	if("MEH".equals(dataSource)) {
		    properties = _mehConfigService.getMehPropertiesByType(type); 		
    	}else if("RH".equals(dataSource)) {
		    properties = _rhConfigService.getRhPropertiesByType(type); 		
    	}else {
    		properties = _configurationService.getSystemPropertiesByType(type);
    	}
    	// Sorts in place by label with null labels first, so labels b, null, a become null, a, b;
    	// the list returned by the service must therefore be modifiable.
    	Collections.sort(properties, new Comparator() {
    	    @Override
    	    public int compare(Object o1, Object o2) {
		String lab1 = ((SystemProperty) o1).getLabel();
		String lab2 = ((SystemProperty) o2).getLabel();
		if(lab1 == null) {
		    if(lab2 == null)
			return 0;
		    return -1;
		}else {
		    return (lab2 == null ? 1 : lab1.compareTo(lab2));
		}		
    	    }
    	});
    	req.setAttribute("properties", properties);
    	req.setAttribute("propertyType",type);
    	req.setAttribute("dataSource", dataSource);
    	// The method and propertyType names are passed to WebUtil together with the request before
    	// forwarding to the property list.
    	WebUtil.setParametersAsAttributes(req, new String[]{"method", "propertyType"});
    	    	
    	ActionForward forward = mapping.findForward("viewProperties");
        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }
    
    /**
     * Save changes to properties and redirect to property list.
     * 
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward saveProperties(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        if (_isDebug)
            enterMethod(log, req, res, null);
        
    	// Saving needs UPDTADMIN, checked after the CSRF advice.
    	_rulesService.checkForPrivilege("UPDTADMIN", "ConsoleAction.saveProperties");
    	// Form fields arrive as parallel arrays: entry i of name, value, subType, subTypeLabel and
    	// version describes one property, so the request must carry name and every other array
    	// must be at least as long.
    	Map parms = req.getParameterMap();
    	String[] name = (String[]) parms.get("name");
    	String[] value = (String[]) parms.get("value");
    	String[] subType = (String[]) parms.get("subType");
    	String[] subTypeLabel = (String[]) parms.get("subTypeLabel");    	
    	String[] version = (String[]) parms.get("version");
    	
    	List properties = new ArrayList();
    	for (int i=0; i<name.length; i++) {
    		SystemProperty property = new SystemProperty();
    		property.setName(name[i]);
    		property.setType(req.getParameter("type"));
    		property.setSubType(subType[i]);
    		property.setSubTypeLabel(subTypeLabel[i]);    		
    		property.setValue(value[i]);
    		// version must parse as a long, e.g. 3 becomes 3L, and is set as the property's
    		// version; the type parameter is shared by every property.
    		property.setVersion(Long.parseLong(version[i]));
    		properties.add(property);
    	}
    	// The redirect targets reviewProperties and carries type and dataSource so the list page
    	// reloads the same set.
    	ActionRedirect redirect = new ActionRedirect(mapping.findForward("reviewProperties"));
    	
    	String type = req.getParameter("type");
    	// Slashes are removed to form a resource key, e.g. type a/b gives
    	// fcm.preferences.property.type.ab.txt.
    	String strippedType = type.replaceAll("/", "");
    	String dataSource = req.getParameter("dataSource");
    	redirect.addParameter("type", type);
    	redirect.addParameter("dataSource", dataSource);
    	try {
    		if("MEH".equals(dataSource)) {
			_mehConfigService.saveMehProperties(properties);	
			// For MEH and RH the confirmation uses the localized type name looked up with the
			// request locales; system properties keep the raw type.
			type = ResourceBundleUtil.getString("fcm.preferences.property.type."+strippedType+".txt", req.getLocales());
    		}else if("RH".equals(dataSource)) {
			// RH saves additionally take the JNDI path read at construction.
			_rhConfigService.saveRhProperties(properties, _jndiName);	
			type = ResourceBundleUtil.getString("fcm.preferences.property.type."+strippedType+".txt", req.getLocales());

    		}else {
    			_configurationService.saveSystemProperties(properties);
    		}
			// Success redirects with a confirmation naming the type, e.g. AGS configuration
			// properties were successfully updated.
			redirect.addParameter("confirmationMessage", type + " configuration properties were successfully updated");
	    	if (_isDebug)
	            exitMethod(log, req, res, null);
	    	return redirect;
    	}
    	catch (ServiceException e) {
    		// Both failures still redirect to the same page; a ServiceException and an optimistic
    		// lock conflict differ only in the confirmation text, and each passes the exception
    		// message as errorMessage.
    		redirect.addParameter("errorMessage", e.getMessage());
			redirect.addParameter("confirmationMessage", "An error occurred while saving properties. Please try again.");
			if (_isDebug)
	            exitMethod(log, req, res, null);
			return redirect;
    	}
    	catch (OptimisticLockException e) {
    		redirect.addParameter("confirmationMessage", "Properties were updated by someone else while you were reading. Please try again.");
			redirect.addParameter("errorMessage", e.getMessage());
			if (_isDebug)
	            exitMethod(log, req, res, null);
			return redirect;
    	}
    }    
    
    /**
     * Connect to alert engine and get values.
     * 
     * @throws ApplicationException
     */
    public ActionForward showValues(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        if (_isDebug)
            enterMethod(log, req, res, null);
        
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showValues");
    	
    	req.setAttribute("start", dt.format(new Date()));
    	try {
            //If the Alert engine Controller is listening then only process command.  
    	    if(Controller.isListening(getHost(), getPort())){
                String valueName = req.getParameter("valueName");
                // valueName is sent as given and echoed back together with the reply object.
                Object response = Controller.sendCommandToListener(AgsCommand.SHOW, valueName, getHost(), getPort());
                req.setAttribute("valueName", valueName);
                req.setAttribute("values", response);
    	    }else{
    	        req.setAttribute("error", "The alert engine is not responding");
    	    }
    	}
    	catch(ServiceException sx) {
            // A ServiceException, including one from reading the host or port properties, becomes
            // the error attribute instead of propagating.
            req.setAttribute("error", sx.getMessage());
    	}
    	WebUtil.setParametersAsAttributes(req, new String[]{"method"});

    	ActionForward forward = mapping.findForward("showValues");
        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }
    
    /**
     * Enable etl
     * 
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward enableEtl(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.enableEtl");
    	
    	// Sends ENABLE_ETL to the selected instance, then shows refreshed status through pingAgs.
    	controlAgs(AgsCommand.ENABLE_ETL, req);
    	
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    } 
    
    
    /**
     * Disable etl
     * 
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward disableEtl(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.disableEtl");
    	
    	// Sends DISABLE_ETL to the selected instance, then shows refreshed status through pingAgs.
    	controlAgs(AgsCommand.DISABLE_ETL, req);
    	
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    } 
    
    /**
     * Reload queue
     * 
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward reloadQueue(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.reloadQueue");
    	
    	// reloadQueue and reloadQueueRule have no query value in agsAction, so they are reached
    	// only by method name.
    	controlAgs(AgsCommand.RELOAD_QUEUE, req);
    	
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    } 
    
    /**
     * Reload queue rule
     * 
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward reloadQueueRule(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.reloadQueueRule");
    	
    	controlAgs(AgsCommand.RELOAD_QUEUE_RULE, req);
    	
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    } 
    
    /**
     * Quiesce alert engine.
     * 
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward quiesceAgs(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.quiesceAgs");
    	
    	// Sends QUIESCE to the selected instance; pingAgs then reports its quiescing flag.
    	controlAgs(AgsCommand.QUIESCE, req);
    	
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }    
    
    /**
     * Resume alert engine.
     * 
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward resumeAgs(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.resumeAgs");
    	
    	// Sends RESUME to the selected instance, the counterpart of quiesceAgs.
    	controlAgs(AgsCommand.RESUME, req);
    	
    	ActionForward forward = pingAgs(mapping, form, req, res);
        return forward;
    }       
    
    /**
     * Show view servers page
     * 
     * @throws ApplicationException
     */
    public ActionForward showView(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
    	_rulesService.checkForPrivilege("UPDTCON", "ConsoleAction.showView");
    	
    	// Only checks the privilege and forwards; the view page gets no data from here.
    	ActionForward forward = mapping.findForward("view");
        return forward;
    }     
    
    /**
     * Sends one AgsCommand to the instance named by the ags parameter and records the start time,
     * the command and a timestamped reply on the request for pingAgs to display.
     */
    private String controlAgs(AgsCommand command, HttpServletRequest req)
            throws ApplicationException
    {
        
        // The instance object is built here only to supply its label for the error text.
        EngineInstance agsInstance = new EngineInstance("AGS", req.getParameter("ags"), req.getParameter("agsLabel"));
        req.setAttribute("start", dt.format(new Date()));
        req.setAttribute("command", command);
        String obj = new String();
        try{
            // A ServiceException becomes a text with the instance label, the message and the stack
            // frames joined by newlines, which pingAgs later turns into <br> breaks.
            obj = _agsService.controlAgs(command, req.getParameter("ags"));
        }catch(ServiceException sx){
            obj = " Error encountered contacting the alert engine " + agsInstance.getInstanceLabel() + ": "+ sx.getMessage() + "\n"+ StringUtils.toString(sx.getStackTrace(),"\n");
        }
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        req.setAttribute("response", dt.format(new Date()) + obj);
        return "control";
    }
    
    
    /**
     * Perform deployment and redirect to deployments list page.
     *
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward performDeployment(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException
    {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        if (_isDebug)
            enterMethod(log, req, res, null);
        
    	// Deployment needs DEPLRULE; the label passed to the check names DeploymentsAction.
    	_rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.performDeployment");
    	// The form must be a DeploymentForm, which supplies the target and the node key.
    	DeploymentForm myForm = (DeploymentForm)form;
    	String deployableTarget = myForm.getDeployableTarget();
    	String multiOrgNodeKey = myForm.getMultiOrgNodeKey();
    	ActionRedirect redirect = new ActionRedirect(mapping.findForward("showDeployment"));
        redirect.addParameter("deployableTarget",deployableTarget);
        redirect.addParameter("multiOrgNodeKey",multiOrgNodeKey);
    	try {
    		// Deploys the rules for the node key and lists the resulting builds: builds 12 and 13
    		// give Package(s) #12,#13, a single build gives Package #12, and a null entry prints
    		// as null.
    		Collection buildPackages = _rulesService.deploy(multiOrgNodeKey);
    		StringBuilder buildNumbers = new StringBuilder();
    		for (Iterator it = buildPackages.iterator(); it.hasNext();) {
    			Build b = (Build)it.next();
    			buildNumbers.append(b == null ? "null" : "#"+b.getId());
    			if (it.hasNext())
    				buildNumbers.append(",");
    			
    		}
    		req.setAttribute("confirmationMessage","Rules were successfully deployed in Package" + (buildPackages.size() > 1 ? "(s) " : " ") + buildNumbers);
    		
    	} catch (ServiceException e) {
    		// On ServiceException the page shows the target name in the failure text and the
    		// exception message; the lists below are rebuilt either way so the page reflects the
    		// state after the attempt.
    		req.setAttribute("confirmationMessage", "'" + myForm.getDeployableTarget() + "'" + " rules could not be deployed");
            req.setAttribute("errorMessage",e.getMessage());
    	}
    	
    	
        //determine where we're supposed to deploy
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");
        // The same lists as showDeployment are rebuilt here, without alert type info, the tenant
        // flag or deployed-date stamping.
        List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
        List deactivatedRules = new ArrayList();
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));
        List<RuleItemListEntry> testingRules = null;
        if (deployTestingRules)    testingRules = new ArrayList<RuleItemListEntry>();
        //get rules matching criteria in correct order
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, null);
        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo(multiOrgNodeKey, null);    
        List deactivated = deploymentPackage.getDeactivated();
        List ruleIds = new ArrayList();
        for (Iterator it = deactivated.iterator(); it.hasNext(); ) {
        	RuleItemListEntry item = (RuleItemListEntry)it.next();
        	ruleIds.add(item.getId());
        }
        deactivatedRules = _ruleRepositoryService.getRuleListEntryForIds(ruleIds);
        
        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableTarget", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("showBU", true);//whether "Business Unit" is to be shown
        req.setAttribute("showDescription", false);
        
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
    	// Forwards straight to the deployment page so the confirmation and error attributes set on
    	// this request are visible there.
    	ActionForward forward = mapping.findForward("showDeployment");
        if (_isDebug)
            exitMethod(log, req, res, null);
        return forward;
    }
    
    //* Start private utility methods    
        
    /**
     * Get host key from Properties
     * 
     * @return String
     * @throws ServiceException
     * 
     */
	private String getHost() throws ServiceException {
	    // Reads ags_host on each call, so a changed property takes effect on the next showValues
	    // request.
	    String host = _rulesService.getProperty("ags_host");
	    return host;
	}//getHost


    /**
     * Get port key from Properties
     * 
     * @return int
     * @throws ServiceException
     * 
     */
	private int getPort()throws ServiceException{
	    // parseInt throws NumberFormatException for a non-numeric or missing value of
	    // ags_listener_port.
	    String listenerPortStr = _rulesService.getProperty("ags_listener_port");
	    return Integer.parseInt(listenerPortStr);
	}//getPort
	
	
	
}//ConsoleAction
