/*
 * Manages rule versions in the rule repository through the `_dao` data-access object: creating,
 * deleting, searching, listing by workflow, and finding candidate prior rules. Creating a rule
 * takes these steps in order: insert a base rule, insert a version in CODING, attach the usable
 * tenant multi-org node, acquire fired slots, then record a note. Deletion works only on rules in
 * the TRASH workflow; the batch form also rejects any rule that is currently deployed. Prior-rule
 * lookup loads candidates and splits them with a DependencyGraph. Each group is then filtered by
 * the rule's multi-org key, components and execution order.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRuleImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.util.RuleResourceUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {
    private final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Read once when the instance is built, so changing the log level afterwards does not change
     * the debug logging done by deleteRules and getPossibleRulePriors.
     */
    private final boolean _isDebug = log.isDebugEnabled();
    
    private NoteHelper noteHelper;
    
    private static List<String> batchKeysWrapped = null;
    private static Set<String> batchRelatedFields = null;
    private static List<String> batchHeaderTrailerExpressions = null;
    private static Map<String, Set<String>> requisiteComponents = null;
    
    private static final String DSEP = "\n\t";
    private static final String NEWLINE = "\n";
    
    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
    Map<String,FieldDefinition> fieldMap = new HashMap<String,FieldDefinition>();
    Map<String,SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();
    Map<String,SegmentDefinition> segAcronymSegmentMap = new HashMap<String, SegmentDefinition>();
    Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<String, List<Long>>();
    List<Integer> builds;
    Map<String, AlertType> alertTypeCache;
    private List<Component> componentCache;
    private Map<String, Component> componentFromFieldValueCache;
    
    /**
     * Filled on first use by getRulesService and reused after that.
     */
    private RulesService theRulesService = null;
    
    @Override
    public void getLast24HourPeriod(Date startGMTDate, Date endGMTDate, Date startLocalDate, Date endLocalDate) {
      // Results go back by calling setTime on the four Date objects the caller passes in, so each
      // must be an existing, non-null instance. Each of the four map values is dereferenced
      // without a check.
      Map result = (Map)_dao.retrieve("getLast24HourPeriod", null);
      
      Date d = (Date)result.get("startTimeGMT");
          
      startGMTDate.setTime(d.getTime());
      
      d = (Date)result.get("endTimeGMT");
      endGMTDate.setTime(d.getTime());
      
      d = (Date)result.get("startTimeLocal");
      startLocalDate.setTime(d.getTime());  
      d = (Date)result.get("endTimeLocal");
      endLocalDate.setTime(d.getTime());   
    }
    
    @Override
    public RuleItem getRepositoryRule(Integer id) throws ServiceException {
        // Looks up one rule version by its id and sets the excludeDeleted flag for the query.
        Map params = new HashMap();
        params.put("rule_id", id);
        params.put("excludeDeleted", true);
        
        RuleItem rule = (RuleItem)_dao.retrieve("getRule", params);

        return rule;
    }

    private RuleItem getRepositoryRuleInWorkflow(Integer baseRuleId, Workflow workflow) throws ServiceException {
        // Finds the version of a base rule that sits in the given workflow, matching on the
        // workflow's state string rather than on a version id.
        Map params = new HashMap();
        params.put("baseRuleId", baseRuleId);
        params.put("ruleState", workflow.getState());
        
        RuleItem rule = (RuleItem)_dao.retrieve("getRuleInWorkflow", params);
        return rule;
    }

    @Override
    public RuleDependency addDependentRule(RuleItem rule)
            throws ServiceException {  
       // Builds an in-memory dependency edge keyed by the rule's base rule id. Nothing is written
       // to the repository here.
       RuleDependencyImpl edge = new RuleDependencyImpl(rule.getBaseRuleId());       
        
        return edge;
    }

    @Override
    public void deleteRules(Collection rules, Enumeration<Locale> locales)
            throws ServiceException, OptimisticLockException {
        // A null or empty collection returns at once, before any query runs.
        if (rules == null || rules.size() == 0) {
            return;
        } 
        
        // The deployed rule ids are read once for the whole batch, and a null result is treated as
        // "no rule deployed".
        List<Integer> deployedRuleIds = (List<Integer>)_dao
            .retrieveList("getDeployedRuleIds", new HashMap());

        
        if (_isDebug) {
            log.info("deployedRuleIds: " + deployedRuleIds);
        }
        
        Set<Integer> deployedRuleSet;
        if (deployedRuleIds == null) {
            deployedRuleSet = new HashSet<Integer>();
        } else {
            deployedRuleSet = new HashSet<Integer>(deployedRuleIds);
        }

        
        // The rules are copied into one List so that the same batch goes to all five
        // updateMultiple statements below.
        List ruleList = new ArrayList(rules);

        
        Iterator iter = ruleList.iterator();
        
        // Every rule is checked before any DAO write. If the third of five rules is not in TRASH,
        // the exception is thrown and no delete statement runs. The first two rules still keep the
        // in-memory changes made to them below.
        while (iter.hasNext()) {
            RuleItem rule = (RuleItem)iter.next();
         
            
            // Only trashed rules may be deleted. The error message uses the rule name reloaded
            // from the repository, together with the localized workflow state.
            if (rule.getWorkflow() != Workflow.TRASH) {
                RuleItem ruleItem = getRepositoryRule(rule.getId()); 
                ResourceEntry r = new ResourceEntry(
                    "rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt",
                    new String[] {
                        RuleResourceUtil.getLocalizedState(rule.getWorkflow(), locales),
                        ruleItem.getName() });
                throw new ServiceException(r);
            }
            
            // A trashed rule that is still deployed is refused as well, using the id set built
            // above.
            if (deployedRuleSet.contains(rule.getId())) {
                RuleItem ruleItem = getRepositoryRule(rule.getId()); 
                ResourceEntry r = new ResourceEntry(
                        "rules.ruleAction.ruleRepoService.cannotDeleteDeployedRule.fmt.txt",
                        new String[] { ruleItem.getName() });
                throw new ServiceException(r);                
            }
            
            
            // Empties the rule's dependencies and stamps the current user and time before the
            // batch statements run.
            rule.setRuleDependencies(new TreeSet());

            
            rule.setLastUpdateUser(getUser());
            rule.setLastUpdateTimestamp(new Date());
            
        }
        
        
        // Used variables, lookup lists, dependencies and templates are removed first. The rule
        // rows are deleted last.
        _dao.updateMultiple("updateRuleUsedVariables_delete", ruleList);
        _dao.updateMultiple("updateRuleUsedLookupLists_delete", ruleList);
        _dao.updateMultiple("updateRuleDependencies_delete", ruleList);
        _dao.updateMultiple("deleteRuleTemplates", ruleList);
        _dao.updateMultiple("deleteRule", ruleList);
    }



    @Override
    public RuleItem addRule(RuleType type, BusinessUnitItem workingBusinessUnitItem, Integer transactionTypeId)
            throws ServiceException   {
        // Creates a fresh base rule, then its first version. No import indicator is passed, so a
        // creation note is recorded.
        BaseRule baseRule = addBaseRule();
        return addRule(baseRule, type, null, workingBusinessUnitItem, transactionTypeId);
    }

    public BaseRule addBaseRule()
        throws ServiceException {

        // The id of the base rule, which addRule reads next, is expected to be set on the object
        // by the create call.
        BaseRuleImpl baseRule = new BaseRuleImpl();
        baseRule.setCreateUser(getUser());
        baseRule.setCreateTimestamp(new Date());
        baseRule.setDeleted(false);
        _dao.create("createBaseRule", baseRule);
        return baseRule;  
    }
    
    public RuleItem addRule(BaseRule baseRule, RuleType type, String importInd,
        BusinessUnitItem workingBusinessUnitItem, Integer transactionTypeId)
        throws ServiceException {
        Date date = new Date();

        // A new version starts in CODING, checked out to the current user and not pending
        // approval. It has execution order type 0, no priority and lock version 0.
        RuleItemImpl rule = new RuleItemImpl();
        rule.setCreateUser(getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);   
        rule.setLastUpdateUser(getUser());
        rule.setRuleType(type);
        
        rule.setCheckoutUser(getUser());
        rule.setCheckoutTime(date);
        rule.setWorkflow(Workflow.CODING);
        rule.setPendingApproval(Boolean.FALSE);
        rule.setExecutionOrderType(new Integer(0));
        rule.setExecutionOrderPriority(null);
        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        // The version number is one more than the last stored version of the base rule. If the
        // last version is 3, this one is 4; a base rule with no versions gets 1.
        rule.setVersion(getNextRuleVersion(baseRuleId));
 
        // Locking
        rule.setLockVersion(new Short(Short.parseShort("0"))); 

        rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());
        rule.setBusinessUnitItem(workingBusinessUnitItem);
        
        // Unboxing transactionTypeId means it must be non-null; the value is widened to long for
        // the lookup.
        TransactionDefinition transactionType = getTransactionDefinition((long) transactionTypeId.intValue());
        rule.setTransactionType(transactionType);

        // The rule row is inserted before the multi-org update and the slot acquisition, which
        // both rely on the rule's id.
        _dao.create("createRule", rule);

        // Assign the rule to the usable tenant multiOrgNode:
        MultiOrgNode node = getRulesService().getUsableTenantNode();
        rule.setMultiOrgNodeId(node.getId());
        rule.setMultiOrgNode(node);
        // Saves the tenant node assignment made on the object just above.
        _dao.updateMultiple("updateRuleMultiOrgs", rule);

        // Acquire the fired slots for the rule:
        acquireRuleSlots(rule);       

        // Imported rules, which pass a non-null importInd, get no creation note.
        if (importInd == null) {
            noteHelper.addNote(rule, date, 1, getUser(), null);
        }
        
        return rule;
    }    
    

    // Looked up lazily from the application registry.
    private RulesService getRulesService() {
        if (theRulesService == null) {
            // Fetched by bean name from the application registry, then kept in theRulesService.
            theRulesService =  (RulesService)AppRegistryFactory.
                getAppRegistry().getBean("rulesService");       
        }
        
        return theRulesService;
    }
  

    /**
     *  Acquire the RuleFiredSlots for the indicated rule on the usable
     *  tenant multiOrg nodes.
     *   
     * @param rule    the RuleItem that is to  be associated with the acquired slots
     * 
     **/
    @Override
    public void acquireRuleSlots(RuleItem rule) 
            throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException {
        MultiOrgNode ruleMultiOrgNode = rule.getMultiOrgNode();
        
        // If the node object is not loaded on the rule, it is fetched by id. That node is used
        // only in the debug log and in the unavailable-slot message.
        if (ruleMultiOrgNode == null) {
            ruleMultiOrgNode = _multiOrgService.getMultiOrgNode(rule.getMultiOrgNodeId());
        }
        
        if (log.isDebugEnabled()) {
            log.info("MultiOrg selected for rule "
                     + rule.getBaseRuleId() + "." + rule.getVersion() 
                     + ": " + ruleMultiOrgNode);        
        }
        
        // Get the usable tenant multiOrg nodes:
        List<MultiOrgNode> tenantMultiOrgNodeList = getRulesService().getUsableTenantNodes(rule.getMultiOrgNode());
         
        if (log.isDebugEnabled()) {
            log.info("MultiOrgNodeKeys to request slots for in rule "
                     + rule.getBaseRuleId() + "." + rule.getVersion() 
                     + "; " + StringUtils.join(tenantMultiOrgNodeList, ", "));        
        }
        
        // With no usable tenant node, the call fails before any slot statement runs. The message
        // names the rule as baseRuleId.version, for example "12.3".
        if (tenantMultiOrgNodeList.size() ==  0) {
            throw new UnavailableRuleFiredSlotException(
                new ResourceEntry(
                    "rules.ruleAction.ruleRepoService.noLegalTenantMultiOrgs.fmt.txt",
                    new String[] {
                        rule.getBaseRuleId() + "." + rule.getVersion() }));  
        }
        
        // The same parameter map (rule id, tenant list, current user) feeds both the acquire
        // statement and the read-back of the slots.
        HashMap params = new HashMap();
        params.put("ruleId", rule.getId());
        params.put("tenantList", tenantMultiOrgNodeList);
        params.put("createUser", getUser());
        _dao.updateMultiple("acquireRuleFiredSlot", params);
        
        List<RuleFiredSlotImpl> slots;
        
        slots = (List<RuleFiredSlotImpl>)_dao.retrieveList("getRuleSlotList", params);
        
        if (log.isDebugEnabled()) {
            log.info("Slots for rule "
                     + rule.getBaseRuleId() + "." + rule.getVersion() 
                     + ":\n" + StringUtils.join(slots, ",\n"));
        }        

        
        // Throw if any requested slot could not be acquired for the rule
        for (RuleFiredSlotImpl slot : slots) {
            // A slot whose rule id is null was not acquired for this rule. The first such slot
            // stops the method with an exception that names the rule and its own trimmed node key.
            if (slot.getRuleId() == null) {
                throw new UnavailableRuleFiredSlotException(
                    new ResourceEntry(
                        "rules.ruleAction.ruleRepoService.unavailableSlot.fmt.txt",
                        new String[] {
                            rule.getBaseRuleId() + "." + rule.getVersion(),
                            ruleMultiOrgNode.getKey().trim() }));                
            }  
       }
    }    
    
    
    @Override
    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws ServiceException {
        // Looks up a business unit by id and returns whatever the query returns.
        return (BusinessUnitItem)_dao.retrieve("getBusinessUnitItem", businessUnitId);
    }

    
    private int getNextRuleVersion(Integer baseRuleId) {
        Integer version = (Integer)_dao.retrieve("getLastRuleVersion",
                baseRuleId);

        // A null result means no version exists yet, which gives version 1.
        if (version != null)
            return version.intValue() + 1;
        else
            return 1;
    }

    @Override
    public void deleteRule(RuleItem rule, Enumeration<Locale> locales) throws ServiceException,
            OptimisticLockException { 
        // Like the batch form, a single delete is allowed only from TRASH. Unlike the batch form,
        // it does not check the deployed rule ids.
        if (rule.getWorkflow() != Workflow.TRASH) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt",
                    new String[] { RuleResourceUtil.getLocalizedState(rule.getWorkflow(), locales), rule.getName() }));
        }  
          
        try {
            // The cast requires a RuleItemImpl; any other RuleItem implementation raises
            // ClassCastException here.
            RuleItem ruleImpl = (RuleItemImpl)rule;
            ruleImpl.setRuleDependencies(new TreeSet<>());
            
            ruleImpl.setLastUpdateUser(getUser());
            ruleImpl.setLastUpdateTimestamp(new Date());
                      
            // Writes the now-empty dependency set and removes the templates before the rule row
            // itself is deleted.
            _dao.updateMultiple("updateRuleDependencies", ruleImpl);
            _dao.updateMultiple("deleteRuleTemplates", ruleImpl);
                        
            _dao.update("deleteRule", rule);
        } catch (NoRecordsUpdatedException dar) {
            // If a statement reports that no row changed, the delete is reported to the caller as
            // an optimistic-lock conflict.
            throw new OptimisticLockException(
                new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.txt"));
        }
    }

    @Override
    public String exportRules(Collection rules, Workflow lookThruFrom, Long businessUnitId) 
            throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException {

        // Each export uses a new RuleBuilder, so no builder state is shared between calls.
        RuleBuilder builder = new RuleBuilder();
        return builder.exportRules(rules, lookThruFrom, businessUnitId);
    }
    
    @Override
    public List getAllRulesMatching(String pattern, MatchConstraints constraints) throws ServiceException {
        Map params = new HashMap();
        
        // Wrap the pattern in wildcards; a leading '%' is preceded by
        // an extra "%/" and a trailing '%' is followed by an extra "/%".
        String searchText = pattern;
        // Worked cases: "abc" becomes "%abc%", "%abc" becomes "%/%abc%", "abc%" becomes "%abc%/%",
        // and "%abc%" becomes "%/%abc%/%". A null pattern fails at the startsWith call.
        if (searchText.startsWith("%"))
            searchText = "%/" + searchText;
        else
            searchText = "%" + searchText;
    
        // The trailing check tests the original pattern. That is the same as testing searchText
        // here, because the prefix added above never changes the end of the string.
        if (pattern.endsWith("%"))
            searchText = searchText + "/%";
        else
            searchText = searchText + "%";
        
        params.put("searchText", searchText);
        params.put("pattern", pattern);
        
        Workflow[] workflows = constraints.getWorkflows();
        if (workflows == null || workflows.length == 0) {
            // If no workflows are given, the search covers all six listed states.
            workflows = new Workflow[] { Workflow.CODING, 
                                         Workflow.TESTING, 
                                         Workflow.PRODUCTION, 
                                         Workflow.DEACTIVATED, 
                                         Workflow.TRASH,
                                         Workflow.ARCHIVE };
            
        }
        
        params.put("workflows", Arrays.asList(workflows));
        // The two flags are passed as the strings "true" or "false", not as Boolean values.
        params.put("allContents", "" + constraints.isAllContents());
        params.put("code", "" + constraints.isCode());
       
        Long buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
        // A working business unit id of null or 0 adds no business unit filter, so the search is
        // not limited to one unit.
        if (buId != null && buId.longValue() != 0) {
            params.put("businessUnitId", buId);
        }
        
        List rules = _dao.retrieveList("searchRules", params);

        return rules;
    }

    @Override
    public List getItems(Workflow[] workflow, String userId, Long businessUnitId, boolean excludeVariableRules, String multiOrgNodeKey)
            throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("getItems(" + workflow + ")" + " userId=" + (userId == null ? "null" : userId)
                    + " businessUnitId=" + (businessUnitId == null ? "null" : businessUnitId));
        } 
        
        // A null or empty workflow array returns a new empty list without querying.
        if (workflow == null || workflow.length == 0) {
            return new ArrayList();
        }
        
        Map params = new HashMap();
        params.put("workflows", workflow);
        // Blank or whitespace-only user ids are left out, as are null business unit ids and null
        // multi-org keys, so each of them adds no filter.
        if (!StringUtil.isEmptyIgnoreSpace(userId)) {
            params.put("userId", userId);
        }
        if (businessUnitId != null) {
            params.put("businessUnitId", businessUnitId);
        }       
        
        if (multiOrgNodeKey != null) {
            params.put("multiOrgNodeKey", multiOrgNodeKey);
        }
        
        if (excludeVariableRules) {
            params.put("excludeVariableRules", Boolean.TRUE);
        }
        

        List rules = (List)_dao.retrieveList("getRulesInWorkflow", params);

        // Set deployed date for the rules:
        setRuleDeployedDate(rules);

        return rules;
    }

    @Override
    public List getRuleItemSelectionForIds(List ruleIds) {
        // Always returns a new, non-null list, even when the query returns null.
        List ruleIdList = new ArrayList();      
        Map params = new java.util.HashMap();
        params.put("ruleIds", ruleIds);
        List rules = (List)_dao.retrieveList("getRuleItemSelectionForIds", params);
        if (rules != null) {
            ruleIdList.addAll(rules);
        }

        return ruleIdList;
    }    

    @Override
    public void getPossibleRulePriors(RuleItem rule, List directlyRelated, List closelyRelated, List unRelated, List unResovleableDirectlyRelated)
            throws ServiceException {
        if (_isDebug) {
            log.info("Get possible priors for rule: " + rule);
        }

        List<Workflow> workflows = new ArrayList<Workflow>();
        
        // The candidate workflows depend on the rule's state. A Coding rule searches CODING,
        // TESTING and PRODUCTION, and a Production rule searches PRODUCTION only. Any other state,
        // such as Testing, searches TESTING and PRODUCTION.
        if (rule.getWorkflow().getState().equals("Coding"))
            workflows.add(Workflow.CODING);
        if (!rule.getWorkflow().getState().equals("Production"))
            workflows.add(Workflow.TESTING);
        workflows.add(Workflow.PRODUCTION);

        // The rule type's execution order is boxed here so it can go in the query map. It is
        // reused below, unboxed, to filter each group.
        Integer executionOrder = new Integer(rule.getRuleType().getExecutionOrder());
        Integer ruleId = rule.getId();
        
        Map params = new HashMap();
        params.put("workflows", workflows);
        params.put("ruleTypeExecutionOrder", executionOrder);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        params.put("ruleId", ruleId);
        // A null checkout user is sent as an empty string; otherwise it is trimmed.
        params.put("user", rule.getCheckoutUser() == null ? "" : rule.getCheckoutUser().trim());
        params.put("businessUnitId", rule.getBusinessUnitId());

        List ruleList = (List)_dao.retrieveList("getRuleDependencyPrior", params);

        if (_isDebug) {
            log.info("Possible priors for " + params + ": " + StringUtils.join(ruleList, "\n\t"));
        }

        // Calculate unrelated vs. directly related:
        List directlyRelatedIds = new ArrayList();
        List closelyRelatedIds = new ArrayList();
        List unRelatedIds = new ArrayList();
        List unResolveableDirectlyRelatedBaseIds = new ArrayList();

        // The graph is built from the candidate rows. It sorts their ids into directly related,
        // closely related and unrelated groups, and also collects base ids of directly related
        // rules that it cannot resolve.
        DependencyGraph g = new DependencyGraph(ruleList, 2);
        
        g.getPossiblePriors(rule, directlyRelatedIds, closelyRelatedIds, unRelatedIds, unResolveableDirectlyRelatedBaseIds);
                
        // The rule's multi-org node must be loaded, since its trimmed key scopes every eligibility
        // query below.
        String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
        
        // Get components associated with this rule - needed to
        // identify eligible rules.
        Map<String, List<Long>> componentParams = getComponentParamsForRule(rule);

        int preMainPostType = rule.getExecutionOrderType();
        // Both execution-order values are unboxed to int, so the rule must have a type and a
        // priority set here.
        int preMainPostPrty = rule.getExecutionOrderPriority();
        
        
        // Each output list is optional: a null list skips its query. Results are appended, so
        // entries already in the caller's lists are kept.
        if (directlyRelated != null) {
            directlyRelated.addAll(getEligibleRules(directlyRelatedIds, multiOrgNodeKey,
                    componentParams, executionOrder.intValue(), preMainPostType, preMainPostPrty));
        }
        
        if (closelyRelated != null) {
            closelyRelated.addAll(getEligibleRules(closelyRelatedIds, multiOrgNodeKey,
                    componentParams, executionOrder.intValue(), preMainPostType, preMainPostPrty));
        }
        
        if (unRelated != null) {
            unRelated.addAll(getEligibleRules(unRelatedIds, multiOrgNodeKey,
                componentParams, executionOrder.intValue(), preMainPostType, preMainPostPrty));            
        }
        
        if (unResovleableDirectlyRelated != null) {
            // Unresolvable base rules are looked for only among DEACTIVATED and TRASH versions,
            // using the same node, component and execution-order filters.
            Workflow[] workflowList = new Workflow[] { Workflow.DEACTIVATED, Workflow.TRASH };
            
            params = new HashMap();
            params.put("workflows", Arrays.asList(workflowList));
            params.put("multiOrgNodeKey", multiOrgNodeKey);
            params.putAll(componentParams);
            params.put("ruleTypeExecutionOrder", executionOrder);
            params.put("preMainPostType", preMainPostType);
            params.put("preMainPostPrty", preMainPostPrty);
            params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
            
            // The same map is reused for each base id, and only baseRuleId is replaced on each
            // pass.
            for (Iterator it = unResolveableDirectlyRelatedBaseIds.iterator(); it.hasNext();) {
                Integer baseRuleId = (Integer)it.next();
                params.put("baseRuleId", baseRuleId);
                List rules = (List)_dao.retrieveList("getRuleSelectionVersionsInWorkflow", params);

                // The deleted version is looked up only when the base rule has no versions in those
                // workflows. Only the first row returned is added.
                if (rules == null || rules.size() == 0) {
                    rules = (List)_dao.retrieveList("getRuleSelectionDeletedVersion", params);
                }

                if (rules != null && rules.size() > 0) {
                    unResovleableDirectlyRelated.add(rules.get(0));
                }
            }
       
        }
        
        if (_isDebug) {
            log.info("PossibleRulePriors for rule " + rule + ":" 
                            + "\ndirectlyRelated=" + StringUtils.toString(directlyRelated)
                            + "\ncloselyRelated=" + StringUtils.toString(closelyRelated)
                            + "\nunRelated=" + StringUtils.toString(unRelated)
                            + "\nunResovleableDirectlyRelated=" + unResovleableDirectlyRelated);
        }
    }
}
