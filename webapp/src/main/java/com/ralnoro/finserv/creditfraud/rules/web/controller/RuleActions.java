/*
 * Builds the printable page for a list of rules chosen on screen. The constructor takes all its
 * services from the app registry once. printRules parses comma-separated rule ids and lock
 * versions, then loads the rules. For rules outside the user's business units it replaces the
 * code. It puts the rules back in the order they were displayed, then collects queues, dependent
 * rules, field names and alert types into maps for the view. A ServiceException is turned into
 * error attributes on the same view instead of being thrown.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasEditorServiceImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This controller handles the part of Spring MVC handler for all actions related
 * to rules.
 */
@Controller
public class RuleActions {
    /**
     * logging
     */
    protected final Logger log = LogManager.getLogger(getClass().getName());

    /**
     * ResourceBundleUtil to retrieve values in properties / ini files
     * like rules.properties
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    /**
     * The RuleRepositoryService to do business logic
     */
    private RuleRepositoryService _ruleReposService;

    /**
     * The RulesService to do business logic
     */
    private RulesService _rulesService;

    /**
     * The QueueService to do business logic
     */
    private QueueService _queueService;

    /**
     * AuthorizationManager for querying user authorization for job functions
     * within business units
     */
    private AuthorizationManager _authorizationManager;

    /**
     * Used for the tenant-install flag and to look up the root org node of each rule's business
     * unit.
     */
    private MultiOrgService _multiOrgService;

    /**
     * Every service is looked up by bean name here, so the app registry must be ready before this
     * controller is built.
     */
    public RuleActions() {
        AppRegistry ar = AppRegistryFactory.getAppRegistry();

        this._ruleReposService = (RuleRepositoryService) ar.getBean("ruleRepositoryService");
        this._rulesService = (RulesService) ar.getBean("rulesService");
        this._queueService = (QueueService) ar.getBean("queueService");
        this._authorizationManager = (AuthorizationManager) ar.getBean("authorizationManager");
        this._multiOrgService = (MultiOrgService) ar.getBean("multiorgService");
    }

    /**
     * Initialize encoding - an action-level that does not change any request
     * parameters, just determines the encoding.
     */
    public void initEncoding() {
        try {
            // The returned encoding is discarded; only a failure matters, and it is turned into an
            // IllegalArgumentException that keeps the message and cause.
            _rulesService.getEncoding();
        } catch (ServiceException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Generates printable page of rules. Method that reads idList from the HttpServletRequest,
     *   then gets the list of rules, sets it into the request as an attribute, and returns the
     *   "printableRulesLayout" view.
     */
    @RequestMapping("/printRules.action")
    public String printRules(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

        if (log.isDebugEnabled()) {
            // The parameter map is turned into a string only when debug logging is on.
            log.info("Entering printRules: " + StringUtils.toString((Map) req.getParameterMap()));
        }
        // The privilege is checked before any parameter is read.
        _rulesService.checkForPrivilege("VIEWRULE", "RuleActions.printRules");

        String ruleIdStr = req.getParameter("idList");
        // idList and lockVersionList are parallel comma lists: "12,7" with "3,1" means rule 12 at
        // version 3, then rule 7 at version 1.
        String lockVersionStr = req.getParameter("lockVersionList");

        String workflow = req.getParameter("workflow");

        // The maps start empty, so the view still gets empty maps when no rule matches or a
        // ServiceException occurs.
        Map<Integer, Queue>      queueMap = new HashMap<Integer, Queue>();
        Map<Integer, RuleItem>   dependentRulesMap = new HashMap<Integer, RuleItem>();
        Map<Integer, String>     fieldNameMap = new HashMap<Integer, String>();
        Map<String, AlertType>   alertTypeMap = new HashMap<String, AlertType>();

        // If ruleIdStr is null or empty, raise an error...
        if (StringUtil.isEmptyIgnoreSpace(ruleIdStr)) {
            // A null, empty or blank id list stops the request before any service call.
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDListMissing.txt"));
        }

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());        

        List<Integer> ruleIds = new ArrayList<Integer>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while (ruleIdtok.hasMoreTokens()) {
            // A non-numeric token throws NumberFormatException here, outside the ServiceException
            // handler below.
            ruleIds.add(new Integer(ruleIdtok.nextToken()));
        }

        // Avoid rethrowing ServiceException...
        try {

            // The repository returns rules in no promised order; the displayed order is rebuilt
            // below.
            List<RuleItem> unorderedRuleItems = 
            	_ruleReposService.getRuleItems(ruleIds);
            
            // check to make sure the user is in the business unit for this
            // rule
            List<Long> businessUnitIds = 
            	_authorizationManager.getBusinessUnitIds();
            for (RuleItem ruleItem : unorderedRuleItems) {
            	// A rule in a business unit the user does not belong to stays on the page, but its
            	// code is replaced by a localized message.
            	if (!businessUnitIds.contains(ruleItem.getBusinessUnitId())) {
            		String code = resourceBundleUtil.getString("rules.printRule.authorization.txt");
            		ruleItem.setCode(code);
            	}
            }

            // Rules are matched on id and lock version together, so a rule whose stored version
            // differs from the listed one is left off the page.
            List<RuleItem> ruleItems = 
            	getRulesInDisplayedOrder(
        			unorderedRuleItems, ruleIdStr, lockVersionStr);

            if (ruleItems != null && !ruleItems.isEmpty()) {

                // Get Queues
                List<Queue> queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);

                if (log.isDebugEnabled()) {
                    for (Queue q : queues) {
                        log.info("Queue "+q.getId()+" " + q.getStatus() + ": " + q.getName());
                    }
                }

                // Add queue to each rule if it is assigned.
                for (RuleItem rule : ruleItems) {
                    if (rule != null) {
                        if (log.isDebugEnabled()) {
                            log.info("Rule: " + StringUtils.toString(rule + " " + rule.getQueueId()));
                        }
                        Integer ruleQueueId = rule.getQueueId();
                        if (ruleQueueId != null && queues != null) {
                            for (Queue queue : queues) {
                                // The rule's queue is found by a linear scan on the int id; the
                                // map is keyed by rule id, and if queues share an id the last one
                                // found wins.
                                if (queue.getId() == ruleQueueId.intValue()) {
                                    queueMap.put(rule.getId(), queue);
                                }
                            }
                        }
                    }
                }

                // Get Pre-Req Rules
                if (workflow.equals("Coding") || workflow.equals("Testing") || workflow.equals("Production")) {
                    try {
                        // This list grows across the loop, so each export-family lookup sees every
                        // eligible rule met so far, scoped to the current rule's business unit.
                        List<RuleItem> ruleItemsInCodeTestProd = new ArrayList<RuleItem>();  
                        for (RuleItem rItem : ruleItems) { 
                            // Weak dependencies are loaded onto each rule before its family is
                            // computed; the cast assumes the implementation class, and a failure
                            // lands in the catch below.
                            _ruleReposService.setWeakDependencyRules((RuleItemImpl)rItem);
                            String rState = rItem.getWorkflow().getState();
                            if (rState.equals("Coding") || rState.equals("Testing") || rState.equals("Production")) {
                                ruleItemsInCodeTestProd.add(rItem);
                            }
                            List<RuleItem> ruleFamily = _ruleReposService.getRulesInExportFamily(
                                    ruleItemsInCodeTestProd, Workflow.fromString(workflow), rItem.getBusinessUnitId());
                            for (RuleItem depRule : ruleFamily) {
                                // Only the first rule seen for each base rule id is kept: if the
                                // families of rules A and B both contain base id 40, the entry
                                // found while processing A stays.
                                if (dependentRulesMap.get(depRule.getBaseRuleId()) == null) {
                                    dependentRulesMap.put(depRule.getBaseRuleId(), depRule);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any failure here is logged and ignored; the page prints with whatever
                        // dependent rules were collected before it.
                        log.warn("Ignoring exception while getting pre-req rule for printed rules: " + e.getMessage());
                        log.warn("dependentRulesMap=" + dependentRulesMap);
                        log.warn(StringUtils.getPartialStackTrace(e, 24));
                    }
                }

                // Get Field Names
                Map staticSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
                for (RuleItem rItem : ruleItems) { 
                    BusinessUnitItem businessUnit = rItem.getBusinessUnitItem();
                    // Each rule's selector maps are built with one tenant node: the root org node
                    // of its business unit.
                    MultiOrgNode node = _multiOrgService.getNode(businessUnit.getRootMultiOrgId());
                    List<MultiOrgNode> usableTenantNodes = new ArrayList<MultiOrgNode>();
                    usableTenantNodes.add(node);
                    Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(businessUnit, usableTenantNodes, staticSelectorMaps);                    
                    Map fieldLabelMap = (Map) sasEditorSelectorMaps.get("fieldLabelMap");
                    for (Iterator it = fieldLabelMap.keySet().iterator(); it.hasNext(); ) {
                        String idStr = (String) it.next();
                        // Only the text before the first colon of a label is kept, e.g.
                        // "ACCT_BAL:Account balance" becomes "ACCT_BAL"; the map is shared by all
                        // rules, so a later rule overwrites an equal field id.
                        fieldNameMap.put(new Integer(idStr), ((String) fieldLabelMap.get(idStr)).split(":")[0]);
                    }
                }

                // Get XAMS ALERT Types
                alertTypeMap = _ruleReposService.getAllAlertTypeInfo(null); 
            }
            req.setAttribute("rules", ruleItems);
            // The count is 0 when no listed rule matched.
            req.setAttribute("ruleCount", ruleItems == null ? 0 : ruleItems.size());
            req.setAttribute("queueMap", queueMap);
            req.setAttribute("enableXAMS", getXAMSEnabledFlag());
            req.setAttribute("alertTypeMap", alertTypeMap);
            req.setAttribute("depRulesMap", dependentRulesMap);
            req.setAttribute("fieldNameMap", fieldNameMap);
            if (log.isDebugEnabled()) {
                log.info("Exiting printRules: rules:\n" + ruleItems +
                         "\nqueueMap=" + queueMap +
                         "\ndepRulesMap=" + dependentRulesMap +
                         "\nfieldNameMap=" + fieldNameMap
                );
            }
        } catch (ServiceException e) {
            // confirmationMessage holds a resource key, not text; the error text is localized with
            // the request's locale and escaped for JavaScript.
            req.setAttribute("confirmationMessage", "rules.ruleAction.printFailed.txt");
            req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(req.getLocale())));
        }

        // The same view is returned on success and on a service failure.
        return "printableRulesLayout";
    }

    /**
     * Returns "1" if the XAMS feature is enabled, otherwise an empty string.
     */
    private String getXAMSEnabledFlag() throws ServiceException {
        // The view receives "1" or an empty string, not a boolean.
        return _rulesService.getBooleanProperty("webapp_enable_xams") ? "1" : "";
    }

    /*
     * Sorts rules based on the order in which their id and lockVersion
     * keys appear in the input strings.  This lets us print
     * rules in the same order in which they were displayed
     * wherever this method is called.
     */
    private List<RuleItem> getRulesInDisplayedOrder(List<RuleItem> ruleList, String ruleIdStr, String lockVersionStr) {

        // The input strings come from the request and list rules in their on-screen order.
        List<RuleItem> orderedRuleList = new ArrayList<RuleItem>();
        // Keys take the form "id.version", e.g. "12.3", so a pair listed twice is printed once.
        Set<String> gotSoFar = new HashSet<String>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");

        // Stops at the end of the shorter token list; pairs without a partner are ignored.
        while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
            Integer ruleId = Integer.valueOf(ruleIdtok.nextToken());
            // A non-numeric or out-of-range version token throws NumberFormatException.
            Short lockVersion = Short.valueOf(lockVersiontok.nextToken());
            for (RuleItem rule : ruleList) {
                if (rule.getId().equals(ruleId) 
                		&& rule.getLockVersion().equals(lockVersion) 
                		&& !gotSoFar.contains(ruleId + "." + lockVersion)) {
                    // The first unused rule matching both id and version is taken and the search
                    // moves on to the next pair.
                    orderedRuleList.add(rule);
                    gotSoFar.add(ruleId + "." + lockVersion);
                    break;
                }
            }
        }

        // Rules never named in the input strings are not in the result, so it can be shorter than
        // the loaded list.
        return orderedRuleList;
    }
}
