/*
 * Spring MVC controller for the rules console. It shows the deployment overview and detail
 * screens, runs a rule deployment, lists and controls scoring-engine servers, views and saves
 * system properties, and lists or resubmits failed messages. All handlers except the two
 * message-failure ones first call _rulesService.checkForPrivilege with a privilege code; each
 * handler then fills request attributes or a ModelAndView and returns a view or action name.
 * Services are looked up by bean name in the constructor and kept in fields. The oseServers list
 * and the isJOSE flag are fields, so a value written by one handler is seen by later calls;
 * oseAction dispatches a posted command to startOse, stopOse, restartOse or pingOse, and each of
 * these ends in pingOse.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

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
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.service.AgsService;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.model.Deployment;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ConsoleActions {
    /**
     * Two loggers with different roles: log carries the optional enter/exit trace and error
     * output, while audit is a separately named logger that records what the user viewed or
     * changed. Handlers log to audit at debug before an operation, at info or warn when it
     * succeeds, and at error when it fails.
     */
    private static final Logger log = LogManager.getLogger(ConsoleActions.class);
    private static final Logger audit = LogManager.getLogger("Audit.Admin.ConsoleActions");
    
    /**
     * Read from the application registry when the instance is built; it turns message keys into
     * text for the request's locale or locale list.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    
    /**
     * Each service reference is filled once in the constructor and never reassigned afterwards.
     */
    private RuleRepositoryService _ruleRepositoryService;
    private RulesService _rulesService;
    private AppRegistry _appRegistry;
	private MultiOrgService _multiOrgService;
    private ConfigurationService _configurationService;
    private AgsService _agsService;
    private OseService _oseService;
    private ModelScoreService _modelScoreService;
    private MessageRecoveryService _messageRecoveryService;
    /**
     * Request attribute and parameter names shared by the ping, command and start/stop/restart
     * handlers.
     */
    private final String OSESTATUS = "oseStatus";
    private final String OSESELECTEDSERVER = "oseSelectedServer";
    private final String OSESERVERS = "oseServers";
    /**
     * Platform path separator, used to join the recordings directory and the system-of-record ID
     * in showConsoleOverview.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    
    /**
     * Server list from the most recent overview, ping or pingOse call. startOse, stopOse and
     * restartOse fetch from _oseService only when it is still null, otherwise they search this
     * list. oseAction declares a local variable with the same name, so it never updates this
     * field.
     */
    private Collection oseServers;
    /**
     * Debug state is read once, in the constructor, so changing the log level later does not
     * switch the enter/exit trace on or off for this instance.
     */
    private boolean _isDebug;
    /**
     * Starts true; showConsoleOverview and pingServers set it to false when a console MQ host and
     * a positive port are configured, and no code here sets it back to true.
     */
    private boolean isJOSE = true;
    /**
     * Built from the webapp_date_time_format property at construction; stamps the ping start and
     * end times and every line of server-command output.
     */
    private SimpleDateFormat configDt;
    
    /**
     * Finds the caller's name from a fresh exception's stack trace: frame 0 is enterMethod itself
     * and frame 1 is the handler that called it. Without extraMsg it logs the request URL plus
     * query string, and an absent query string is printed as the text null by string
     * concatenation.
     */
    void enterMethod(Logger log, HttpServletRequest req,HttpServletResponse res, String extraMsg){
    	Exception e = new Exception();
    	String methodName = e.getStackTrace()[1].getMethodName();
    	if (extraMsg != null)
    		log.info("Enter " + methodName + "," + extraMsg);
    	else
    		log.info("Enter " + methodName + ",requestURL=" + req.getRequestURL() + "?" + req.getQueryString());
    }
    /**
     * Same caller lookup as enterMethod; callers pass either null or an elapsed-time note such as
     * "took 35msec".
     */
    void exitMethod(Logger log, HttpServletRequest req,HttpServletResponse res, String extraMsg){
    	Exception e = new Exception();
    	String methodName = e.getStackTrace()[1].getMethodName();
    	if (extraMsg != null)
    		log.info("Exit " + methodName + "," + extraMsg);
       	else
    		log.info("Exit " + methodName);
    }
    
    /**
     * Key extractor handed to ListUtil.listToMap in saveProperties, so current properties can be
     * looked up by the submitted property name.
     */
    private class MapKey implements ListUtil.ListItemKey<String,SystemProperty> {
         public String getKey(SystemProperty item) {
             return item.getName();
         }
    }

    /**
     * Default constructor
     * @throws ApplicationException
     */
    public ConsoleActions() throws ApplicationException {
    	// Every bean is fetched by name and cast to its service type, so a bean of another type
    	// makes construction fail with a ClassCastException.
    	_isDebug = log.isDebugEnabled();
        _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _configurationService = (ConfigurationService) _appRegistry.getBean("configurationService");
		_multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");
        _agsService = (AgsService)AppRegistryFactory.getAppRegistry().getBean("agsService");
        _oseService = (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService");
        _messageRecoveryService = (MessageRecoveryService)_appRegistry.getBean("messageRecoveryService");
        _modelScoreService = (ModelScoreService) _appRegistry.getBean("modelScoreService");
        // The date pattern is read from configuration only here, so a later change to
        // webapp_date_time_format takes effect only when a new instance is created.
        configDt = new SimpleDateFormat(_configurationService.getSystemPropertyValue("webapp_date_time_format"));
    }

    /**
     * Shows the available OSE servers and the deployment options
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return consoleOverviewLayout
     * @throws ApplicationException
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/showConsoleOverview.action")
    public String showConsoleOverview(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {
        // Start time in milliseconds for the elapsed figure passed to exitMethod.
        long start = new Date().getTime();
        audit.debug("Openning console summary ...");
    	 if(_isDebug) enterMethod(log, req,res, null);
        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.showConsoleOverview");

        //Get the deployment list
        List deployments = _rulesService.getDeploymentList();
        req.setAttribute("deploymentPackages", deployments);
        
        try {
        	
            // A non-blank console MQ host together with a port above 0 selects the non-JOSE path;
            // a missing port defaults to 0, which leaves the flag as it was.
            String mqHost= _rulesService.getProperty("ose_console_mq_host");
            long   port=  _rulesService.getNumericProperty("ose_console_mq_port", 0);
            if( (!StringUtil.isEmptyIgnoreSpace(mqHost)) && (port>0) )
            	isJOSE = false;
            
        	// Inside the try, so a ServiceException from the property or instance lookups is
        	// logged and the page still renders, just without the agsServers attribute.
        	List agsServers = _agsService.getInstances();
            req.setAttribute("agsServers", agsServers);
        } catch ( ServiceException se) {
        	log.error(se);
        }
        
        req.setAttribute("isJOSE", isJOSE);
        // JOSE mode shows the AGS instances as the server list, otherwise the OSE service's own
        // servers are shown. This second lookup sits outside the try, so a failure here propagates
        // out of the handler. The result is also kept in the field for the later command handlers.
        if(isJOSE) {
        	oseServers = _agsService.getInstances();
        } else {
        	oseServers = _oseService.getServers();
        }
        req.setAttribute(OSESERVERS, oseServers);
        // Recordings are listed from the console_results_dir_webapp directory joined with the
        // system-of-record ID; for example a directory of /rec and an ID of 12 on a Unix-like host
        // gives /rec/12. The "serv" and "csv" arguments are passed to getDirList as given.
        req.setAttribute("recordings", _rulesService.getDirList(
              _rulesService.getProperty("console_results_dir_webapp") + FILE_SEPARATOR + _rulesService.getSystemOfRecordID(),
              "serv", "csv"));
        
        long elapsedTime = new Date().getTime() - start;
        if(_isDebug) exitMethod(log, req,res,"took " + Long.toString(elapsedTime) + "msec");
        //Successful render the items
        audit.info("Opened console summary.");
        return "consoleOverviewLayout";
    }

    /**
     * Shows the deployment screen, with product items and description.
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return "consoleDeploymentDetailLayout"
     * @throws ApplicationException
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/showConsoleDeployment.action")
    public String showDeployment(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.showDeployment");

        // The key is wrapped in a one-element list because the multi-org lookup takes a list; only
        // element 0 of the result is used, so an unknown key yields an empty list and get(0)
        // throws.
        String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
        audit.debug("Viewing the deployment of {} ...",multiOrgNodeKey);

        List<String> mardk = new ArrayList<>();
        mardk.add(multiOrgNodeKey);
        List multiOrgNodes = _multiOrgService.getMultiOrgNodeByKey(mardk);

        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");
        // Boolean.valueOf gives true only for the text "true" in any letter case; any other value,
        // or null, gives false.
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));

        Map alertTypeInfo = new LinkedHashMap();
        // The empty LinkedHashMap created above is discarded; the view gets whatever map the
        // repository returns for a null argument.
        alertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo(null);
        
        // getDeploymentDetails supplies the rule lists, models and the decorated display name in
        // one object; performDeployment calls getDeploymentInfo instead and builds its rule lists
        // separately.
        DeploymentPackage deploymentPackage = _rulesService.getDeploymentDetails((MultiOrgNode)multiOrgNodes.get(0), null);
        String deployableTargetToDisplay = deploymentPackage.getDecoratedName();

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        req.setAttribute("deployableProductionRules", deploymentPackage.getProductionRules());
        req.setAttribute("deployableTestingRules", deploymentPackage.getTestingRules());
        req.setAttribute("deactivatedRules", deploymentPackage.getDeactivated());
        req.setAttribute("deployableModels", deploymentPackage.getDeployableModels());
        req.setAttribute("scoreFields", _modelScoreService.getScoreFields());
        req.setAttribute("removedModels", deploymentPackage.getRemovedModels());
        req.setAttribute("addedModels", deploymentPackage.getAddedModels());
        req.setAttribute("deployableTargetToDisplay", deployableTargetToDisplay);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("alertTypeInfo", alertTypeInfo);
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});

        //Successful render the items
        audit.info("Viewed the deployment of {}.",deployableTargetToDisplay);
        return "consoleDeploymentDetailLayout";

    }

    /**
     * Performs the deployment and return the deployment detail screen.
     * @param deployment the deployment to perform
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return "consoleDeploymentDetailLayout"
     * @throws ApplicationException
     */
    @Audit(action = "EXECUTE")
    @RequestMapping(value = "/performDeployment.action",method = RequestMethod.POST)
    @CSRFProtect
    public String performDeployment(@ModelAttribute Deployment deployment, HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        //Perform access check for this use case
        _rulesService.checkForPrivilege("DEPLRULE", "ConsoleActions.performDeployment");

        // Both values come from the bound Deployment form object; the org key drives the deploy
        // and the re-read of rule lists, while the target is used only in audit text and on
        // screen.
        String deployableTarget = deployment.getDeployableTarget();
        String multiOrgNodeKey = deployment.getMultiOrgNodeKey();

        audit.debug("Deploying rules to {} for multi-org {} ...",deployableTarget, multiOrgNodeKey);

        try {
            // call deployment service to deploy the rules
            Build bi = _rulesService.deploy(multiOrgNodeKey);
            // The reload notice uses the new build's ID as an int and is sent only after deploy
            // returns; if deploy throws ServiceException, neither the notice nor the success
            // message is produced.
            OseAdmin.notifyOseReload(OseAdmin.ReloadType.BUILD, bi.getId().intValue());
            
            // Maps a segment number (cast to Integer below) to a list of row maps describing
            // client-segment fields the deployment added or deleted; when it has entries it is
            // rendered as an HTML summary, one table per segment.
            Map updatedClientSegmentAcronyms = bi.getUpdatedClientSegmentMap();
            if (updatedClientSegmentAcronyms != null && !updatedClientSegmentAcronyms.isEmpty()) {
                
                //Segment changes made, show details of changes
                String updatedClientSegments = "<div id='copy' style='max-height:375px;max-width:600px;overflow-y:auto;overflow-x:hidden;'>";
                // Sort the changed segments by key
                SortedSet sortedSegs = new TreeSet();;
                sortedSegs.addAll(updatedClientSegmentAcronyms.keySet());
                
                // The three labels are resolved once for the request's locale list and reused for
                // every segment.
                String changes = resourceBundleUtil.getString("console.message.Changes.txt",
                		Collections.list(req.getLocales()));
                String added = resourceBundleUtil.getString("console.message.Added.txt",
                		Collections.list(req.getLocales()));
                String deleted =resourceBundleUtil.getString("console.message.Deleted.txt",
                		Collections.list(req.getLocales()));
                for (Iterator it = sortedSegs.iterator(); it.hasNext(); ) {
                    Integer seg = (Integer) it.next();
                    List segmentFields = (List) updatedClientSegmentAcronyms.get(seg);
                    // First pass over a segment's rows counts deleted rows (DELETED_IND equal to
                    // "1") and added rows (any other value, including null), so each label cell
                    // can span that many rows.
                    int addedCnt = 0;
                    int deletedCnt = 0;
                    String prevAddDelete = "";
                    //Get add and delete row counts
                    for (int j=0; j < segmentFields.size(); j++) {
                        Map fieldMap = (Map) segmentFields.get(j);
                        if ("1".equals(fieldMap.get("DELETED_IND"))) {
                            deletedCnt++;
                        } else {
                            addedCnt++;
                        }
                    }
                    for (int j=0; j < segmentFields.size(); j++) {
                        Map fieldMap = (Map) segmentFields.get(j);
                        String field = (String) fieldMap.get("FIELD_BUSINESSNAME");
                        String addDelete = (String) fieldMap.get("DELETED_IND");
                        String tenantName = (String) fieldMap.get("NODE_NAME");
                        String segmentDesc = (String) fieldMap.get("SEGMENT_DESC");
                        String segAcr = (String) fieldMap.get("SEGMENT_ACRONYM");
                        
                        String rowspan;
                        // From here addDelete holds the localized label rather than the raw flag,
                        // so the comparisons with prevAddDelete below compare labels.
                        if ("1".equals(addDelete)) {
                            addDelete = deleted;
                            rowspan = Integer.toString(deletedCnt);
                        } else {
                            addDelete = added;
                            rowspan = Integer.toString(addedCnt);
                        }
                        //Output Headers
                        if (j == 0) {
                            // The header is written once per segment, on its first row; in a
                            // tenant install it is prefixed with that row's tenant name.
                            prevAddDelete = addDelete;
                            updatedClientSegments += "<table>";
                            if (_multiOrgService.getIsTenantInstall()) {
                                updatedClientSegments += "<thead><tr><th colspan='2'>"+tenantName+"-"+changes+" '"+segmentDesc+"' ("+ segAcr +")</th></tr></thead><tbody>";
                            } else {
                                    updatedClientSegments += "<thead><tr><th colspan='2'>"+changes+" '"+segmentDesc+"' ("+  segAcr +")</th></tr></thead><tbody>";
                            }
                        }
                        //Output the added/deleted label, or the field row under it
                        if ( (j > 0 && !addDelete.equals(prevAddDelete)) || j == 0) {
                            // Reached on the first row or when the label changes: opens a row
                            // whose label cell spans the group's count; other rows get a
                            // field-only row under that spanning cell.
                            updatedClientSegments += "<tr><td rowspan='" + rowspan + "' style='width:30%;'>" + addDelete + "</td>";
                        } else {
                            updatedClientSegments += "<tr><td>" + field + "</td></tr>";
                        }
                        //Output field value if first entry of a group or there is only 1 property to add/delete
                        if (j == 0 || !addDelete.equals(prevAddDelete) || "1".equals(rowspan)) {
                            // Closes a row opened with a label by adding its field cell. Trace for
                            // two added rows then one deleted: j=0 writes the Added label with
                            // rowspan 2 plus field 1; j=1 keeps the label and writes a field-only
                            // row; j=2 switches label and writes Deleted with rowspan 1 plus field
                            // 3.
                            updatedClientSegments += "<td>" + field + "</td></tr>";
                        }
                        //Output footer
                        if (j == segmentFields.size() -1) {
                            // The last row of a segment closes its table and adds a line break
                            // before the next segment's table.
                            updatedClientSegments += "</tbody></table><br>";
                        }
                        prevAddDelete = addDelete;
                    } //End of for each segmentField
                } //End of for each segment
                // Set only when segment changes exist; the view receives this ready-built HTML
                // string.
                req.setAttribute("updatedClientSegments", updatedClientSegments);
            } //End of if UpdatedClientSegmentAcronyms is not empty
            
            // The view receives message keys rather than text; the parameter is the build ID
            // prefixed with "#", for example "#42".
            req.setAttribute("confirmationMessage", "rules.ruleDeploymentDetailContent.sucessfullyDeployed.fmt.txt");
            req.setAttribute("confirmationMsgParams", "#" + bi.getId());
            
            // Successful deployments are written to the audit log at warn level, above the info
            // level used for views.
            audit.warn("Deployed rules to {} for multi-org {}.",deployableTarget, multiOrgNodeKey);
        } catch (ServiceException e) {
        	// On ServiceException the failure keys and the exception message are set and the
        	// method goes on to rebuild the detail lists, so the same view is returned on success
        	// and failure.
        	audit.error("Failed to deploy rules to {} for multi-org {}.",deployableTarget, multiOrgNodeKey);
            req.setAttribute("confirmationMessage", "rules.ruleDeploymentDetailContent.rulesCouldNotBeDeployed.fmt.txt");
            req.setAttribute("confirmationMsgParams", deployableTarget);
            req.setAttribute("errorMessage", e.getMessage());
        }

        // Rule lists are rebuilt after the deploy attempt whether it succeeded or not, so the
        // screen reflects the repository as it is now.
        String deploymentDirectory = _rulesService.getProperty("deployment_location_webapp");
        List productionRules = new ArrayList();
        List deactivatedRules = new ArrayList();
        Boolean deployTestingRules = Boolean.valueOf(_rulesService.getProperty("deploy_testing_rules_ind"));
        // testingRules stays null unless deploy_testing_rules_ind is true, and null is what the
        // repository call and the view receive in that slot; the other lists are passed in empty
        // and put on the request as they stand after the call.
        List testingRules = null;
        if( deployTestingRules ){
            testingRules = new ArrayList();
        }
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, null);

        List<String> mulorgnodkLst = new ArrayList();
        mulorgnodkLst.add(multiOrgNodeKey);
        List multiOrgNodes = _multiOrgService.getMultiOrgNodeByKey(mulorgnodkLst);

        // Only the IDs of the deactivated entries are taken from the package; full rule entries
        // for those IDs are re-read from the repository below.
        DeploymentPackage deploymentPackage = _rulesService.getDeploymentInfo((MultiOrgNode)multiOrgNodes.get(0), null);
        List deactivated = deploymentPackage.getDeactivated();
        List ruleIds = new ArrayList();
        for(Iterator i = deactivated.iterator(); i.hasNext();){
            RuleItemListEntry item = (RuleItemListEntry)i.next();
            ruleIds.add(item.getId());
        }
        // Replaces the empty list created above with the entries found for the collected IDs.
        deactivatedRules = _ruleRepositoryService.getRuleListEntryForIds(ruleIds);

        req.setAttribute("deployableProductionRules",productionRules);
        req.setAttribute("deployableTestingRules",testingRules);
        req.setAttribute("deactivatedRules",deactivatedRules);
        req.setAttribute("deployableTargetToDisplay", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);
        req.setAttribute("deployableModels", deploymentPackage.getDeployableModels());
        req.setAttribute("scoreFields", _modelScoreService.getScoreFields());
        req.setAttribute("removedModels", deploymentPackage.getRemovedModels());
        req.setAttribute("addedModels", deploymentPackage.getAddedModels());
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        if(_isDebug) exitMethod(log, req,res,null);
        return "consoleDeploymentDetailLayout";

    }

    /**
     * Perform a ping for the OSE servers
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return consoleControlDetailLayout
     * @throws ApplicationException
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/pingServers.action")
    @SuppressWarnings("unchecked")
    public String pingServers(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.pingServers");

        // Pass start time to the client before calling ping
        req.setAttribute("start",configDt.format(new Date()));

        StringBuffer oseResponse = new StringBuffer();
        StringBuffer agsResponse = new StringBuffer();
        
        try {
            // Same MQ host and port test as showConsoleOverview; it can switch the shared isJOSE
            // flag to false but never back to true.
            String mqHost= _rulesService.getProperty("ose_console_mq_host");
            long   port=  _rulesService.getNumericProperty("ose_console_mq_port", 0);
            if( (!StringUtil.isEmptyIgnoreSpace(mqHost)) && (port>0) )
            	isJOSE = false;
            
        	List agsServers = _agsService.getInstances();
            req.setAttribute("agsServers", agsServers);
        } catch ( ServiceException se) {
        	log.error(se);
        }

        req.setAttribute("isJOSE", isJOSE);
        try{
        
            // In JOSE mode the AGS instances get a status refresh through _oseService.updateStatus
            // before display; the non-JOSE list is shown as returned. Any Throwable sets oseStatus
            // to false, and because the attribute is set last, oseServers then stays off the
            // request.
            if(isJOSE) {
            	oseServers = _agsService.getInstances();
            	_oseService.updateStatus(oseServers);
            } else {
               	oseServers = _oseService.getServers();
            }
            req.setAttribute(OSESERVERS, oseServers);
        } catch (Throwable t) {
            oseResponse.append(configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt",req.getLocale()));
            req.setAttribute(OSESTATUS,new Boolean("false"));
        }

        // Pass end time to the client after call to ping
        req.setAttribute("end",configDt.format(new Date()));

        // Both branches set an empty string, so this view always starts with empty agsResponse and
        // oseResponse text.
        if (req.getAttribute("agsResponse") != null ){
            req.setAttribute("agsResponse", "");
        }else{
            req.setAttribute("agsResponse", "");
        }
        if (req.getAttribute("oseResponse") != null ){
            req.setAttribute("oseResponse", "");
        }else{
            req.setAttribute("oseResponse", "");
        }

        return "consoleControlDetailLayout";
    }
    /**
     * Runs the requested command on the selected OSE server
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return the view of the executed command
     * @throws ApplicationException
     */
    @Audit(action= "EXECUTE")
    @RequestMapping(value = "/oseCommand.action", method = RequestMethod.POST)
    @CSRFProtect
    public String oseAction(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        // Get Action
        String cmd = req.getParameter("query");
        // The selected server ID is read here only for the audit lines; the command methods read
        // it again themselves.
        String serverId = req.getParameter(OSESELECTEDSERVER);
        
        audit.debug("Running command {} on OSE instance {} ...",cmd,serverId);

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.oseAction");

        // A freshly fetched and status-refreshed list is shown, independent of the isJOSE setting;
        // it lives in a local variable, while the command methods search the oseServers field.
        Collection oseServers = _oseService.getServers();
        _oseService.updateStatus(oseServers);
        req.setAttribute(OSESERVERS, oseServers);

        if(_isDebug) enterMethod(log, req,res, null);
        
        // "restartOse", "startOse" and "stopOse" pick those methods; any other value, including a
        // missing query parameter, falls through to a ping. Each path ends in pingOse, so the
        // returned view is always consoleControlDetailLayout unless an exception propagates.
        String view;
        if ("restartOse".equals(cmd)) {
            view = this.restartOse(req, res);

        } else if ("startOse".equals(cmd)) {
            view = this.startOse(req, res);

        }  else if ("stopOse".equals(cmd)) {
            view = this.stopOse(req, res);

        } else {
            view = this.pingOse(req, res);
        }

        if(_isDebug) exitMethod(log, req,res,null);

        audit.debug("Completed command {} on OSE instance {}.",cmd,serverId);
        return view;
    }
    /**
     * Perform a ping for the OSE servers
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return consoleControlDetailLayout
     * @throws ApplicationException
     */
    @Audit(action= "VIEW")
    public String pingOse(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        // Also called at the end of startOse, stopOse and restartOse, so it must run after they
        // have stored their command output in oseResponse.
        String serverId = req.getParameter(OSESELECTEDSERVER);
        
        audit.debug("Pinging OSE instance {} ...",serverId);
        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.pingOse");

        StringBuffer oseResponse = new StringBuffer();
        
        // Refreshes the shared field with status-updated servers; the next start, stop or restart
        // searches this list.
        oseServers = _oseService.getServers();
        _oseService.updateStatus(oseServers);
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
            OseServer oseServer = (OseServer) it.next();
            // Changes the server objects held in the field: the leader's description gets a
            // localized suffix and the leader is marked restartable.
            if (oseServer.isLeader()) {
                oseServer.setDescription(oseServer.getDescription()+" ("+resourceBundleUtil.getString("console.consoleActivity.leader.txt",req.getLocale())+")");
                oseServer.setRestartable(true);
            }
            // Status lines are written only when an initialLoad parameter is present. Active,
            // Down, Idle and Not Responding each add one timestamped, localized line; any other
            // status adds none. oseStatus is set to true once per server in this branch.
            if (req.getParameter("initialLoad") != null ) {
                if (oseServer.getStatus() == "Active") {
                    oseResponse.append(configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt",req.getLocale())+" "+oseServer.getServerId()+" "+resourceBundleUtil.getString("console.console.js.is.txt",req.getLocale())+" "+ resourceBundleUtil.getString("console.console.js.active.txt",req.getLocale())+"\n");
                } else if (oseServer.getStatus() == "Down") {
                    oseResponse.append(configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt",req.getLocale())+" "+oseServer.getServerId()+" "+resourceBundleUtil.getString("console.console.js.is.txt",req.getLocale())+" "+ resourceBundleUtil.getString("console.console.js.down.txt",req.getLocale())+"\n");
                } else if (oseServer.getStatus() == "Idle") {
                    oseResponse.append(configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt",req.getLocale())+" "+oseServer.getServerId()+" "+resourceBundleUtil.getString("console.console.js.is.txt",req.getLocale())+" "+ resourceBundleUtil.getString("console.console.js.idle.txt",req.getLocale())+"\n");
                } else if (oseServer.getStatus() == "Not Responding") {
                    oseResponse.append(configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.scoringengine.txt",req.getLocale())+" "+oseServer.getServerId()+" "+resourceBundleUtil.getString("console.console.js.is.txt",req.getLocale())+" "+ resourceBundleUtil.getString("console.console.js.notresponding.txt",req.getLocale())+"\n");
                }
                req.setAttribute(OSESTATUS,new Boolean("true"));
            }
        }
        req.setAttribute(OSESERVERS, oseServers);
        // Command output stored by start, stop or restart is kept and the new status lines are
        // appended after a <br>. Newlines become <br> and carriage returns are dropped, so a
        // leading newline in command output turns into a leading <br>.
        if (req.getAttribute("oseResponse") != null ){
            //restore original oseResponse and append new data
            req.setAttribute("oseResponse", ((String)req.getAttribute("oseResponse")).replaceAll("\n","<br>").replaceAll("\r","")+"<br>"+oseResponse.toString().replaceAll("\n","<br>").replaceAll("\r",""));
        }else{
            req.setAttribute("oseResponse", oseResponse.toString().replaceAll("\n","<br>").replaceAll("\r",""));
        }

        audit.info("Completed pinging OSE instance {}.",serverId);
        return "consoleControlDetailLayout";
    }
    /**
     * Execute a start for the OSE servers
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return consoleControlDetailLayout
     * @throws ApplicationException
     */
    @Audit(action= "EXECUTE")
    public String startOse(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.startOse");

        // The server ID to act on comes from the posted form's selected-server field.
        String serverId = req.getParameter(OSESELECTEDSERVER);
        
        audit.debug("Starting OSE instance {} ...",serverId);

        StringBuffer oseResponse = new StringBuffer();
        // Reuses the server list from an earlier handler when there is one; otherwise it fetches
        // servers without a status refresh.
        if(oseServers==null ){
            oseServers = _oseService.getServers();
        }

        OseServer oseSelectedServer = null;
        // Linear search by server ID, stopping at the first match; with no match,
        // oseSelectedServer stays null and is passed to the service as is.
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
                OseServer oseServer = (OseServer) it.next();
                if (oseServer.getServerId().equals(serverId)) {
                    oseSelectedServer = oseServer;
                    break;
                }
        }

        // Any Throwable from the service is turned into a localized error line, so the handler
        // itself does not fail. Each output line starts with a newline and a timestamp, followed
        // by the service's returned text.
        try {
        	oseResponse.append("\n"+configDt.format(new Date())+" "+_oseService.startServer(oseSelectedServer));
        	audit.warn("Started OSE instance {}.",serverId);
        } catch (Throwable t) {
        	audit.error("Failed to start OSE instance {}.",serverId);
            oseResponse.append("\n"+configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt",req.getLocale()));
        }

        // Stored for pingOse, which converts it to HTML and appends the refreshed status lines.
        req.setAttribute("oseResponse",oseResponse.toString());
        return this.pingOse(req, res);
    }
    /**
     * Execute a restart for the OSE servers
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return consoleControlDetailLayout
     * @throws ApplicationException
     */
    @Audit(action= "EXECUTE")
    public String restartOse(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.restartOse");

        String serverId = req.getParameter(OSESELECTEDSERVER);

        audit.debug("Restarting OSE instance {} ...",serverId);
        StringBuffer oseResponse = new StringBuffer();
        // Same list reuse, server lookup and error handling as startOse, calling restartServer
        // instead.
        if(oseServers==null ){
            oseServers = _oseService.getServers();
        }

        OseServer oseSelectedServer = null;
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
                OseServer oseServer = (OseServer) it.next();
                if (oseServer.getServerId().equals(serverId)) {
                    oseSelectedServer = oseServer;
                    break;
                }
        }

       // The service's text, or the localized error line, ends up in oseResponse for pingOse to
       // extend.
       try {
        	oseResponse.append("\n"+configDt.format(new Date())+" "+_oseService.restartServer(oseSelectedServer));
        	audit.warn("Restarted OSE instance {}.",serverId);
        } catch (Throwable t) {
        	audit.error("Failed to restart OSE instance {}.",serverId);
            oseResponse.append("\n"+configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt",req.getLocale()));
        }

        req.setAttribute("oseResponse", oseResponse.toString());
        return this.pingOse(req, res);
    }
    /**
     * Execute a stop for the OSE servers
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return consoleControlDetailLayout
     * @throws ApplicationException
     */
    @Audit(action= "EXECUTE")
    public String stopOse(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTCON", "ConsoleActions.stopOse");

        String serverId = req.getParameter(OSESELECTEDSERVER);
        
        audit.debug("Stopping OSE instance {} ...",serverId);

        StringBuffer oseResponse = new StringBuffer();
        // Same list reuse, server lookup and error handling as startOse, calling stopServer
        // instead.
        if(oseServers==null ){
            oseServers = _oseService.getServers();
        }

        OseServer oseSelectedServer = null;
        Iterator it = oseServers.iterator();
        while (it.hasNext()) {
                OseServer oseServer = (OseServer) it.next();
                if (oseServer.getServerId().equals(serverId)) {
                    oseSelectedServer = oseServer;
                    break;
                }
        }

        // A Throwable from stopServer is audited and shown as the localized error line; the
        // handler then still goes on to pingOse.
        try {
        	String messages = _oseService.stopServer(oseSelectedServer);
        	oseResponse.append("\n"+configDt.format(new Date())+" "+messages );
        	audit.warn("Stopped OSE instance {}.",serverId); 
        } catch (Throwable t) {
        	audit.error("Failed to stop OSE instance {}.",serverId);
            oseResponse.append("\n"+configDt.format(new Date())+" "+resourceBundleUtil.getString("console.consoleActivity.errorContactScoringEngine.txt",req.getLocale()));
        }

        req.setAttribute("oseResponse", oseResponse.toString());
        return this.pingOse(req, res);
    }

    /**
     * Lists the system properties of the requested type, sorted by label, on the configure screen;
     * dataSource is passed back to the view unchanged.
     */
    @Audit(action= "VIEW")
    @RequestMapping(value = "/viewConsoleProperties.action")
    public String viewProperties(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

    	if(_isDebug) enterMethod(log, req,res, null);

		//Perform access check for this use case
		_rulesService.checkForPrivilege("VIEWADMIN", "ConsoleActions.viewProperties");

        String type = req.getParameter("type");
        
        audit.debug("Viewing properties of {type:{}} ... ",type);

        // The empty list is replaced by the service result below; the sort reorders that returned
        // list in place.
        List properties = new ArrayList();
        String dataSource = req.getParameter("dataSource");

        properties = _configurationService.getSystemPropertiesByType(type);

        // Sort properties by label
        Collections.sort(properties, new Comparator(){
            // Null labels sort first and two nulls compare equal; non-null labels use
            // String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
            public int compare(Object o1, Object o2){
                String lab1 = ((SystemProperty)o1).getLabel();
                String lab2 = ((SystemProperty)o2).getLabel();
                if (lab1 == null) {
                    if (lab2 == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return (lab2 == null) ? 1 : lab1.compareTo(lab2);
                }
            }
        });

        req.setAttribute("properties", properties);
        req.setAttribute("propertyType", type);
        req.setAttribute("dataSource", dataSource);
        WebUtil.setParametersAsAttributes(req, new String[]{"method","propertyType"});

        if(_isDebug) exitMethod(log, req,res, null);

        //Successful render the items
        audit.info("Viewed properties of {type:{}}.",type);
        return "consoleConfigureDetailLayout";
    }

    /**
     * Saves the changed properties of one type and returns to the properties view with a
     * confirmation or error message.
     */
    @Audit(action= "UPDATE")
    @RequestMapping(value = "/saveConsoleProperties.action",method = RequestMethod.POST)
    @CSRFProtect
    public ModelAndView saveProperties(HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

    	if(_isDebug) enterMethod(log, req,res, null);

        //Perform access check for this use case
        _rulesService.checkForPrivilege("UPDTADMIN", "ConsoleActions.saveProperties");

        String type = req.getParameter("type");
        
        audit.debug("Saving properties of {type:{}} ... ",type);

        // The form posts parallel arrays: index i of name, value, subType, subTypeLabel and
        // version describes one property, so each array must be at least as long as name.
        Map parms = req.getParameterMap();
        String[] name = (String[]) parms.get("name");
        String[] value = (String[]) parms.get("value");
        String[] subType= (String[]) parms.get("subType");
        String[] subTypeLabel=(String[]) parms.get("subTypeLabel");
        String[] version = (String[]) parms.get("version");

        StringBuilder sb = new StringBuilder();
        List properties = new ArrayList();
        // The result is named after the view action, and type, dataSource and the messages are
        // added to it below.
        ModelAndView mav = new ModelAndView("viewConsoleProperties.action");
        
        // get attributes from current properties
        String propertyType = type;
        // Current properties are loaded per subtype, and the map is reloaded only when a row's
        // subtype differs (ignoring case) from the previous row's, so rows grouped by subtype cost
        // one lookup per group.
        String propertySubType =subType[0];
        List currProperties = _configurationService.getSystemPropertiesBySubType(propertyType, propertySubType);
        Map mapProperties = ListUtil.listToMap(currProperties, new MapKey());

		for (int i = 0; i < name.length; i++) {
			if (!propertySubType.equalsIgnoreCase(subType[i])){
				propertySubType=subType[i];
				currProperties = _configurationService.getSystemPropertiesBySubType(propertyType, propertySubType);
				mapProperties = ListUtil.listToMap(currProperties, new MapKey());
			}
			// Submitted names not found in the current subtype's properties are skipped without
			// any message.
			SystemProperty currProperty = (SystemProperty)mapProperties.get(name[i]);
			if (currProperty != null) {
			    String newValue = value[i];
			    // A row is saved only when at least one of the old and new values is non-empty and
			    // StringUtil.equalsIgnoreTrailingSpaces reports them different; two empty values
			    // are never saved.
			    if ( (!StringUtil.isEmpty(newValue) || !StringUtil.isEmpty(currProperty.getValue()))
	                    && !StringUtil.equalsIgnoreTrailingSpaces(newValue, currProperty.getValue())) {
	                SystemProperty property = new SystemProperty();
					property.setName(name[i]);
					property.setType(type);
					property.setSubType(subType[i]);
					property.setSubTypeLabel(subTypeLabel[i]);
					property.setValue(value[i]);
					// The submitted version is parsed with Long.parseLong, so a non-numeric
					// version throws NumberFormatException before anything is saved; the version
					// is sent along with the property to the save call.
					property.setVersion(Long.parseLong(version[i]));
					properties.add(property);
					// The audit detail text is built only when warn is enabled, recording each
					// name with its new and previous value.
					if (audit.isWarnEnabled())
						sb.append("{").append(name[i]).append(":").append(property.getValue()).append(" (was:").append(currProperty.getValue()).append(")} ");
			    }
			}
		}

        try {
        	// With no changed rows nothing is saved, yet the success message is still reported.
        	if (!properties.isEmpty()) {
        	    _configurationService.saveSystemProperties(properties);
        	    if (audit.isWarnEnabled())
        	    	audit.warn("Saved {} properties of type:{} as follows: \n{}.",properties.size(),propertyType,sb.toString());
        	} else {
        		if (audit.isWarnEnabled())
        			audit.warn("No changes are made to properties of type:{}.",propertyType);
        	}
        	mav.addObject("confirmationMessage", "fcm.preferences.configurationProperties.successfullyUpdated.fmt.txt");
        	mav.addObject("confirmationMsgParams", type);
        } catch (ServiceException e) {
        	audit.error("Failed to save properties of type:{}.",propertyType);
            mav.addObject("errorMessage", e.getMessage());
            mav.addObject("confirmationMessage", "fcm.preferences.configurationProperties.errorOccuredWhileSaving.txt");
        } catch (OptimisticLockException oe) {
        	// An OptimisticLockException gets its own message key; both failure paths put the
        	// exception message into errorMessage.
        	audit.error("Failed to save properties of type:{}.",propertyType);
            mav.addObject("confirmationMessage", "fcm.preferences.configurationProperties.propertiesUpdatedBySomeoneElse.txt");
            mav.addObject("errorMessage", oe.getMessage());
        }

        String dataSource = req.getParameter("dataSource");
        mav.addObject("type", type);
        mav.addObject("dataSource", dataSource);
        
        if(_isDebug) exitMethod(log, req,res,null);
        return mav;
    }

    /**
     * View the message failures for a particular type of message.
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return layout to view the message failures
     * @throws ApplicationException
     */
    @Audit(action = "VIEW")
    @RequestMapping(value = "/viewMessageFailures.action")
    public String viewMessageFailures(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        // Shows failed messages of one type together with any per-ID errors left by
        // resubmitMessage.
        audit.debug("Viewing {} failures ...",req.getParameter("type"));

        //Move any errors left in the session to the request
        HttpSession session = req.getSession();
        // resubmitMessage leaves its error list in the session; it is moved onto the request and
        // removed from the session so it shows only once.
        Object errs = session.getAttribute("errorDetails");
        session.removeAttribute("errorDetails");
        req.setAttribute("errorDetails", errs);
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when type is absent; the catch turns any exception in this block into the localized
            // error message, and the same layout is returned either way.
            MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("type"));
            Integer total = _messageRecoveryService.getMessageFailuresCount(msgType);
            List failedActions = _messageRecoveryService.getMessageFailures(msgType);
            req.setAttribute("messageFailures", failedActions);
            req.setAttribute("type", msgType.name());
            req.setAttribute("total", total);
            MaskingWebUtil.configureRequest(req);
            WebUtil.setParametersAsAttributes(req, new String[]{"method"});
            
            audit.info("Viewed {} failures.",req.getParameter("type"));
        } catch (Exception e) {
            // bad type
            String errorMessage = resourceBundleUtil.getString("console.messageFailures.error.txt",Collections.list(req.getLocales()));
            req.setAttribute("errorMessage", errorMessage);
        }
        return "consoleMessageFailuresLayout";
    }

    /**
     * Invoke action for the messages being processed
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return ModelAndView to return, and any errors that occur
     * @throws ApplicationException
     */
    @Audit(action= "EXECUTE")
    @RequestMapping(value = "/resubmitMessage.action",method = RequestMethod.POST)
    @CSRFProtect
    public ModelAndView resubmitMessage(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        //Remove any errors that are hanging around
        req.getSession().removeAttribute("errorDetails");

        // Named after the failures view action; type is added below so the same list can be shown
        // again.
        ModelAndView mav = new ModelAndView("viewMessageFailures.action");

        String action = req.getParameter("messageAction");
        // With no IDs selected nothing is processed and no type or message is added.
        String[] ids = req.getParameterValues("messageIDs");
        String type = req.getParameter("type");
        
        audit.debug("Resubmitting {} {} messages for {} ...",ids == null ? 0 : ids.length,type,action);

        List errors = new ArrayList();
        if (ids != null) {
            // IDs arrive as strings and are converted to Long, then passed through ListUtil.sort
            // before processing.
            List idl = ListUtil.convertItemsToNewType(Arrays.asList(ids), Long.class);

            ListUtil.sort(idl);

            // This valueOf is outside any try, so an unknown or missing type propagates out of the
            // handler.
            MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(type);
            mav.addObject("type", msgType.name());
            // "ignore" handles all IDs in one call and reports any shortfall, for example 5 IDs
            // with 3 ignored gives "2 of 5 messages were not updated"; any exception adds one
            // general error line instead.
            if ("ignore".equals(action)) {
                try {
                    int ignoredMessages = _messageRecoveryService.ignoreMessageFailure(msgType, idl);
                    if (ignoredMessages != idl.size()) {
                        errors.add((idl.size()-ignoredMessages) + " of " + idl.size() + " messages were not updated");
                    }
                    audit.warn("Ignored {} of {} messages of {}.",ignoredMessages,idl.size(),type);
                    
                } catch (Exception e) {
                	audit.error("Failed to ignore {} messages of {}.",idl.size(),type);
                    errors.add("One or more problems encountered when attempting to ignore messages");
                }
            } else {
                // retry
                for (int i=0; i < idl.size(); i++) {
                    // Any action other than "ignore", including none, retries each ID separately;
                    // a failure is recorded for that ID and the loop continues, with
                    // PartialUpdateException also contributing its error code.
                    Long id = (Long)idl.get(i);
                    try {
                        _messageRecoveryService.retryMessage(msgType, id);
                    } catch (PartialUpdateException pue) {
                        errors.add("Message ID("+id+"):  "+pue.getErrorCode()+"- "+pue.getMessage());
                    } catch (Exception e) {
                        errors.add("Message ID("+id+"):  "+e.getMessage());
                    }
                }
            }

            // The retry audit count is IDs minus error lines, so 10 IDs with 2 failures logs 8 of
            // 10. Only the ECMI type gets confirmation and error keys; the error list goes into
            // the session for viewMessageFailures to display.
            if (!errors.isEmpty()) {
            	if (!"ignore".equals(action)){ 
            		audit.warn("Resubmitted {} of {} {} messages for retry.",idl.size()-errors.size(),idl.size(),type);
            	}
                if (msgType == MessageRecoveryService.MessageType.ECMI) {
                    mav.addObject("confirmationMessage", "fcm.ECMI.failures.resubmit.failed.txt");
                    mav.addObject("errorMessage",  resourceBundleUtil.getString("fcm.ECMI.failures.resubmit.msg.txt",Collections.list(req.getLocales())));
                }
                req.getSession().setAttribute("errorDetails",errors);
            } else {
            	// No errors means every ID succeeded, so ids.length equals the number processed;
            	// again only ECMI gets a confirmation key.
            	if (!"ignore".equals(action)){
            		audit.warn("Resubmitted {} {} messages for retry.",ids.length,type);
            	}
                if (msgType == MessageRecoveryService.MessageType.ECMI) {
                    mav.addObject("confirmationMessage", "fcm.ECMI.failures.resubmit.success.txt");
                }
            }
        }

       return mav;
    }
}
