/*
 * Manages the rule repository: it creates base rules and versioned rule items, reserves rule-fired
 * slots for each rule across the usable tenant multi-org nodes, moves trashed rules out with their
 * dependencies and templates, searches rules by text pattern, and sorts candidate prior rules
 * using a dependency graph. All persistence goes through named statements on the inherited _dao,
 * so each method is mostly a parameter map plus one or more statement calls. Creating a rule
 * follows a fixed order: insert the row, attach its multi-org node, acquire its slots, then add a
 * note. The RulesService bean is looked up lazily and cached on the instance.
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
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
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
     * Captured once when the instance is built, so a later change to the log level does not affect
     * getPossibleRulePriors. The other methods check log.isDebugEnabled() on every call. In both
     * cases the debug text is written with log.info.
     */
    private final boolean _isDebug = log.isDebugEnabled();

    private NoteHelper noteHelper;

    private static List<String> batchKeysWrapped = null;
    private static Set<String> batchRelatedFields = null;
    private static List<String> batchHeaderTrailerExpressions = null;
    private static Map<String, Set<String>> requisiteComponents = null;



    //Common separators
    private static final String DSEP =  "\n\t";

    private static final String NEWLINE = "\n";


    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
    Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();
    Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();
    Map<String, SegmentDefinition> segAcronymSegmentMap = new HashMap<String, SegmentDefinition>();
    Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<String, List<Long>>();
    List<Integer> builds;
    Map<String, AlertType> alertTypeCache;
    private List<Component> componentCache;
    private Map<String, Component> componentFromFieldValueCache;



    /**
     * Loads one rule version by its own id. The excludeDeleted flag asks the getRule statement to
     * leave out deleted rows, so the caller gets whatever _dao.get returns when there is no match.
     */
    public RuleItem getRepositoryRule(Integer id) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("rule_id", id);
        params.put("excludeDeleted", true);
        RuleItem rule = (RuleItem)_dao.get("getRule", params, RuleItem.class);
        return rule;
    }

    private RuleItem getRepositoryRuleInWorkflow(Integer baseRuleId, Workflow workflow) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("baseRuleId", baseRuleId);
        params.put("ruleState", workflow.getState());
        RuleItem rule = (RuleItem)_dao.get("getRuleInWorkflow", params, RuleItem.class);
        return rule;
    }

    /**
     * Builds a dependency edge in memory keyed by the base rule id rather than the version id, so
     * the edge covers the rule's lineage. Nothing is written to the database here.
     */
    public RuleDependency addDependentRule(RuleItem rule) throws ServiceException {
   		RuleDependencyImpl edge = new RuleDependencyImpl(rule.getBaseRuleId());
        return edge;
    }

    /**
     * Every rule in the collection must be in TRASH; the first one that is not aborts the whole
     * call before any bulk update runs. A null or empty collection returns without touching the
     * database.
     */
    public void deleteRules(Collection<RuleItem> rules, Enumeration<Locale> locales) throws ServiceException, OptimisticLockException {
        if(rules==null || rules.size()==0)return;
        // The copy holds the same RuleItem objects as the caller's collection, so the dependency
        // and audit changes below are visible to the caller. Rules handled before a failing one
        // keep those in-memory changes even though nothing is saved.
        List<RuleItem> ruleList=new ArrayList<RuleItem>(rules);
        Iterator<RuleItem> iter=ruleList.iterator();
        while(iter.hasNext()) {
        	RuleItem rule = iter.next();
	        if(rule.getWorkflow()!=Workflow.TRASH) {
	            RuleItem ruleItem = getRepositoryRule(rule.getId());
	            // The error message uses the name reloaded from the repository by id, not the name
	            // on the passed-in object.
	            ResourceEntry r = new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt", new String[]{RuleResourceUtil.getLocalizedState(rule.getWorkflow(), locales), ruleItem.getName()});
	            throw new ServiceException(r);
	        }
            rule.setRuleDependencies(new TreeSet<RuleDependency>());  // delete the dependencies, since it's move to trash
            rule.setLastUpdateUser(getUser());
            rule.setLastUpdateTimestamp(new Date());
    	}
        //do a bulk update.
        _dao.updateMultiple("deleteRuleTemplates",ruleList);  //delete the templates
        _dao.updateMultiple("deleteRule",ruleList);
    }



    /**
     * Convenience path for a brand-new rule: it makes a fresh base rule, so the version lookup
     * normally starts at 1. It passes a null import indicator, so a creation note is always added.
     */
    public RuleItem addRule(String ruleName, RuleType type,BusinessUnitItem workingBusinessUnitItem,Integer transactionTypeId) throws ServiceException {
        BaseRule baseRule = addBaseRule();
        return addRule(ruleName, baseRule, type, null, workingBusinessUnitItem,transactionTypeId);
    }

    /**
     * Callers read baseRule.getId() right after this returns, so they rely on the createBaseRule
     * statement to fill in the id.
     */
    public BaseRule addBaseRule() throws ServiceException {
        BaseRuleImpl baseRule = new BaseRuleImpl();
        baseRule.setCreateUser(getUser());
        baseRule.setCreateTimestamp(new Date());
        baseRule.setDeleted(false);
        _dao.create("createBaseRule", baseRule);
        return baseRule;
    }

    /**
     * Persists a rule the caller has already populated. It links the rule to a new base rule and
     * stamps the create, update and checkout fields with one shared timestamp. The caller must
     * already have set the rule's multi-org node or node id, because acquireRuleSlots reads it and
     * nothing here sets it.
     */
    public RuleItemImpl createRule(RuleItemImpl rule) throws ServiceException,OptimisticLockException {
        BaseRule baseRule = addBaseRule();
        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        Date date = new Date();
        rule.setCreateUser(getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(getUser());
        rule.setCheckoutUser(getUser());
        rule.setCheckoutTime(date);
        _dao.create("createRule", rule);
        // Slots are acquired after the insert because the slot statements are keyed by
        // rule.getId(). An UnavailableRuleFiredSlotException here stops the method before the note
        // and saveItem run.
        acquireRuleSlots(rule);
        noteHelper.addNote(rule, date, 1, getUser(), null);
        saveItem(rule,getUser());        
        return rule;
    }
    
    public RuleItemImpl updateRule(RuleItemImpl rule) throws ServiceException,OptimisticLockException {
        return (RuleItemImpl)saveItem(rule,getUser());        
    }

    /**
     * Builds a new rule version in CODING, checked out to the current user, with no pending
     * approval. A non-null importInd suppresses the creation note, which is the only difference
     * for imports.
     */
    public RuleItem addRule(String ruleName, BaseRule baseRule, RuleType type, String importInd, BusinessUnitItem workingBusinessUnitItem, Integer transactionTypeId) throws ServiceException {
        RuleItemImpl rule = new RuleItemImpl();

        Date date = new Date();
        rule.setCreateUser(getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(getUser());
        rule.setRuleType(type);
        rule.setCheckoutUser(getUser());
        rule.setCheckoutTime(date);
        rule.setWorkflow(Workflow.CODING);
        rule.setPendingApproval(Boolean.FALSE);

        //set the defaults for the pre/main/post and the ruletype execution order priority
        rule.setExecutionOrderType(new Integer(0));
        rule.setExecutionOrderPriority(null);

        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        // Example: if the base rule's highest stored version is 3, this rule becomes version 4;
        // with no stored versions it becomes 1.
        rule.setVersion(getNextRuleVersion(baseRuleId));
        // The lock version starts at zero for each newly created rule version.
        rule.setLockVersion(new Short(Short.parseShort("0")));
        rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());
        rule.setBusinessUnitItem(workingBusinessUnitItem);
        
        //set transaction Type
        TransactionDefinition transactionType = getTransactionDefinition((long) transactionTypeId.intValue());
        rule.setTransactionType(transactionType);
        
        rule.setName(ruleName);
        // The row is inserted before the multi-org node is known, and a separate update then
        // records the node. That update relies on the id the insert has just assigned.
        _dao.create("createRule", rule);
        MultiOrgNode node = getRulesService().getUsableTenantNode();
        rule.setMultiOrgNodeId(node.getId());
		rule.setMultiOrgNode(node);
        _dao.updateMultiple("updateRuleMultiOrgs", rule);

        // This must come after the node is set on the rule object, because acquireRuleSlots reads
        // rule.getMultiOrgNode() first and only falls back to a lookup by id when that is null.
        acquireRuleSlots(rule);

        if(importInd==null)
            noteHelper.addNote(rule, date, 1, getUser(), null);
        return rule;
    }
    
    private RulesService theRulesService = null;    
    /**
     * Fetches the rulesService bean from the application registry on first use and reuses it
     * afterwards.
     */
    private RulesService getRulesService() {
        if(theRulesService==null)
            theRulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        return theRulesService;
    }
    
    /**
     * Reserves a rule-fired slot in each tenant node that is usable from the rule's multi-org
     * node. The acquireRuleFiredSlot update and the getRuleSlotList query share one parameter map:
     * rule id, tenant list and creating user.
     */
    public void acquireRuleSlots(RuleItem rule) throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException {
        // get MultiOrg
        MultiOrgNode ruleMultiOrgNode = rule.getMultiOrgNode();
		if(ruleMultiOrgNode==null) {
			ruleMultiOrgNode = _multiOrgService.getMultiOrgNode(rule.getMultiOrgNodeId());
		}
        if (log.isDebugEnabled())log.info("MultiOrg selected for rule " + rule.getBaseRuleId() + "." + rule.getVersion() + ": " + ruleMultiOrgNode);
        List<MultiOrgNode> tenantMultiOrgNodeList = getRulesService().getUsableTenantNodes(ruleMultiOrgNode);
        if(log.isDebugEnabled())log.info("MultiOrgNodeKeys to request slots for in rule " + rule.getBaseRuleId() + "." + rule.getVersion() + "; " + StringUtils.join(tenantMultiOrgNodeList, ", "));
        // With no usable tenant nodes there is nothing to reserve, so the rule, shown as
        // baseRuleId.version such as "12.3", is rejected before any update runs.
        if(tenantMultiOrgNodeList.size()==0) {
            throw new UnavailableRuleFiredSlotException(new ResourceEntry("rules.ruleAction.ruleRepoService.noLegalTenantMultiOrgs.fmt.txt", new String[]{ rule.getBaseRuleId () + "." + rule.getVersion() }));
        }
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("ruleId",rule.getId());
        params.put("tenantList",tenantMultiOrgNodeList);
        params.put("createUser",getUser());
        _dao.updateMultiple("acquireRuleFiredSlot",params);
        // Query for slots assigned
        List<RuleFiredSlotImpl> slots = (List<RuleFiredSlotImpl>) _dao.getAll("getRuleSlotList", params, RuleFiredSlotImpl.class);
        if(log.isDebugEnabled()) log.info("Slots for rule " + rule.getBaseRuleId() + "." + rule.getVersion() + ":\n" + StringUtils.join(slots, ",\n"));

        // If all slots are not filled, that signifies that no rule_fired_slots were available in one or more of the applicable
        // MultiOrg nodes.
        for (RuleFiredSlotImpl slot : slots) {
            if(slot.getRuleId()==null) {
                throw new UnavailableRuleFiredSlotException(new ResourceEntry("rules.ruleAction.ruleRepoService.unavailableSlot.fmt.txt", 
                        new String[]{ rule.getBaseRuleId () + "." + rule.getVersion(), ruleMultiOrgNode.getKey().trim() }));
            }
        }
    }

    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws ServiceException {
        return (BusinessUnitItem) _dao.get("getBusinessUnitItem", businessUnitId, BusinessUnitItem.class);
    }

    /**
     * getLastRuleVersion returns the highest existing version or null. Null maps to 1, and
     * otherwise the result is one more, so 5 gives 6.
     */
    private int getNextRuleVersion(Integer baseRuleId) {
        Integer version = (Integer) _dao.get("getLastRuleVersion", baseRuleId, Integer.class);
        return (version!=null) ? version.intValue() + 1 : 1; // If no rules exist yet for this baseRuleId, start at version 1
    }

    /**
     * Only a TRASH rule can be deleted. The object must be a RuleItemImpl; any other RuleItem
     * fails the cast.
     */
    public void deleteRule(RuleItem rule,  Enumeration<Locale> locales) throws ServiceException, OptimisticLockException {
        if(rule.getWorkflow()!=Workflow.TRASH) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt", new String[]{RuleResourceUtil.getLocalizedState(rule.getWorkflow(), locales), rule.getName()}));
        }
        // Runs three statements in order: save the now-empty dependency set, delete the templates,
        // delete the rule. A NoRecordsUpdatedException from any of them is reported as an
        // optimistic lock conflict, meaning the rule was changed or removed by someone else.
        try {
            RuleItem ruleImpl = (RuleItemImpl)rule;
            ruleImpl.setRuleDependencies(new TreeSet<RuleDependency>());  // delete the dependencies, since it's move to trash
            ruleImpl.setLastUpdateUser(getUser());
            ruleImpl.setLastUpdateTimestamp(new Date());
            _dao.updateMultiple("updateRuleDependencies", ruleImpl);
            _dao.updateMultiple("deleteRuleTemplates", ruleImpl);  //delete the templates
            _dao.update("deleteRule", rule);
        }
        catch (NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.txt"));
        }
    }
    
    /**
     * Uses a new RuleBuilder on each call, so no export state carries over between calls.
     */
    public String exportRules(Collection rules, Workflow lookThruFrom, Long businessUnitId) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException {
        RuleBuilder builder = new RuleBuilder();
        return builder.exportRules(rules, lookThruFrom, businessUnitId);
    }

    /**
     * Wraps the pattern in % wildcards for a contains-style search and also passes the raw
     * pattern. A leading or trailing % in the pattern gets a / placed beside it. Traced: "abc"
     * becomes "%abc%", "%abc" becomes "%/%abc%", "a%" becomes "%a%/%", and "" becomes "%%". A null
     * pattern fails at startsWith.
     */
    public List getAllRulesMatching(String pattern, MatchConstraints constraints) throws ServiceException {
        Map params = new HashMap();
        String searchText = pattern;
        if (searchText.startsWith("%"))
            searchText = "%/" + searchText; //insert / in front of % to escape
        else
            searchText = "%" + searchText;
        if (pattern.endsWith("%"))
            searchText = searchText + "/%"; //insert / in front of % to escape
        else
            searchText = searchText + "%";
        params.put("searchText", searchText);
        params.put("pattern", pattern);

        Workflow[] workflows = constraints.getWorkflows();
        // With no workflow constraint, the search covers all six listed states.
        if (workflows == null || workflows.length==0) {
            workflows = new Workflow[]{Workflow.CODING, Workflow.TESTING,Workflow.PRODUCTION,Workflow.DEACTIVATED,Workflow.TRASH,Workflow.ARCHIVE};
        }
        params.put("workflows", Arrays.asList(workflows));
        // The two flags are passed as the strings "true" or "false", not as Boolean values.
        params.put("allContents", "" + constraints.isAllContents());
        params.put("code", "" + constraints.isCode());

        // A null or zero working business unit id means no business-unit filter is added, so every
        // unit's rules are searched.
        Long buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
        if (buId != null && buId.longValue() != 0L)
            params.put("businessUnitId", buId);

        List<RuleItemListEntry> rules = _dao.getAll("searchRules", params, RuleItemListEntry.class);
        return rules;
    }

    /**
     * An empty or null workflow array returns a new empty list without querying. Each optional
     * filter is added only when it has a value: a blank userId, a null business unit or a null
     * node key leaves that filter out. The result list passes through setRuleDeployedDate before
     * it is returned.
     */
    public List getItems(Workflow[] workflow, String userId, Long businessUnitId, boolean excludeVariableRules, String multiOrgNodeKey) throws ServiceException {
        if (log.isDebugEnabled())log.info(
                new StringBuilder().append("getItems(").append(workflow).append(")").append(" userId=").append(
                        userId).append(" businessUnitId=").append(businessUnitId).toString());
        if (workflow == null || workflow.length == 0)
            return new ArrayList();
        Map params = new HashMap();
        params.put("workflows", workflow);
        if (!StringUtil.isEmptyIgnoreSpace(userId))params.put("userId", userId);
        if (businessUnitId != null)params.put("businessUnitId", businessUnitId);
        if (multiOrgNodeKey != null)params.put("multiOrgNodeKey", multiOrgNodeKey);
        if(excludeVariableRules)params.put("excludeVariableRules", Boolean.TRUE);

        List rules = _dao.retrieveList("getRulesInWorkflow", params);
        setRuleDeployedDate(rules);
        return rules;
    }
    
    
 	/**
 	 * Always returns a new list, even when the statement returns null; in that case the list is
 	 * empty.
 	 */
 	public List getRuleItemSelectionForIds(List ruleIds){
 		List ruleIdList = new ArrayList();
  		Map params = new HashMap();
  		params.put("ruleIds", ruleIds);
  		List rules = _dao.retrieveList("getRuleItemSelectionForIds", params);
  	 	if(rules!=null){
  	 		ruleIdList.addAll(rules);
  	 	}
         return ruleIdList;
 	}

	/**
	 * Fills the caller's lists with rules that could run before this rule. Any output list may be
	 * null to skip that category. The candidate workflows depend on the rule's own state: a Coding
	 * rule looks at CODING, TESTING and PRODUCTION. A Production rule looks only at PRODUCTION,
	 * and any other state looks at TESTING and PRODUCTION.
	 */
	public void getPossibleRulePriors(RuleItem rule, List directlyRelated, List closelyRelated, List unRelated, List unResovleableDirectlyRelated) throws ServiceException {
        if(_isDebug)log.info("Get possible priors for rule: " + rule);
        List<Workflow> workflows = new ArrayList<Workflow>();
        if (rule.getWorkflow().getState().equals("Coding")) {
            workflows.add(Workflow.CODING);
        }
        if (!rule.getWorkflow().getState().equals("Production")) {
            workflows.add(Workflow.TESTING);
        }
        workflows.add(Workflow.PRODUCTION);
        Integer executionOrder = new Integer(rule.getRuleType().getExecutionOrder());
        Integer ruleId = rule.getId();
        Map params = new HashMap();
        params.put("workflows", workflows);
        params.put("ruleTypeExecutionOrder", executionOrder);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        params.put("ruleId", ruleId);
        // A null checkout user is sent as an empty string, so the query always gets a non-null
        // user value.
        params.put("user", rule.getCheckoutUser()==null?"":rule.getCheckoutUser().trim());
        params.put("businessUnitId", rule.getBusinessUnitId());

        List ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
        if(_isDebug) log.info("Possible priors for " + params + ": " + StringUtils.join(ruleList, DSEP));

        List directlyRelatedIds = new ArrayList();
        List closelyRelatedIds = new ArrayList();
        List unRelatedIds = new ArrayList();
        List unResovleableDirectlyRelatedBaseIds = new ArrayList();
        // The graph splits the candidate rules into four id lists. The first three are filtered
        // below, and the fourth holds base rule ids that need separate resolution.
        new DependencyGraph(ruleList, 2).getPossiblePriors(rule, directlyRelatedIds, closelyRelatedIds, unRelatedIds, unResovleableDirectlyRelatedBaseIds);

        // The rule must already carry its MultiOrgNode object. Unlike acquireRuleSlots, there is
        // no fallback lookup by id here.
        String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
        Map<String,List<Long>> componentParams = getComponentParamsForRule(rule);
		int preMainPostType = rule.getExecutionOrderType();
		// The execution order priority is unboxed to int, so the rule must have a non-null value
		// here.
		int preMainPostPrty = rule.getExecutionOrderPriority();
        // Each category is narrowed by the same criteria: node key, component parameters,
        // rule-type execution order and pre/main/post type and priority. Only the id list changes
        // between the three calls.
        if(directlyRelated != null)
            directlyRelated.addAll(getEligibleRules(directlyRelatedIds, multiOrgNodeKey, componentParams, executionOrder.intValue(), preMainPostType, preMainPostPrty));
        if(closelyRelated != null)
            closelyRelated.addAll(getEligibleRules(closelyRelatedIds, multiOrgNodeKey, componentParams, executionOrder.intValue(), preMainPostType, preMainPostPrty));
        if(unRelated != null)
             unRelated.addAll(getEligibleRules(unRelatedIds, multiOrgNodeKey, componentParams, executionOrder.intValue(), preMainPostType, preMainPostPrty));
        // For base rules that could not be resolved among the candidates, this looks for versions
        // in DEACTIVATED or TRASH. The parameter map is reused, and only baseRuleId changes on
        // each pass.
        if(unResovleableDirectlyRelated != null) {
            Workflow[] workflowList  = new Workflow[]{Workflow.DEACTIVATED, Workflow.TRASH};
            params = new HashMap();
            params.put("workflows", Arrays.asList(workflowList));
            params.put("multiOrgNodeKey", multiOrgNodeKey);
            params.putAll(componentParams);
            params.put("ruleTypeExecutionOrder", executionOrder);
			params.put("preMainPostType", preMainPostType);
			params.put("preMainPostPrty", preMainPostPrty);
            params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
            Iterator it = unResovleableDirectlyRelatedBaseIds.iterator();
            while(it.hasNext()) {
                Integer baseRuleId = (Integer)it.next();
                params.put("baseRuleId", baseRuleId);
                List rules = _dao.retrieveList("getRuleSelectionVersionsInWorkflow", params);
                // When any version exists in those workflows, the list is replaced by the
                // deleted-version query. The first row of the resulting list is added, so each
                // base rule contributes at most one entry.
                if(rules != null && rules.size() > 0) {
                    rules = _dao.retrieveList("getRuleSelectionDeletedVersion", params);   // got the latest version of deleted rule or the latest previous deleted rule
                }
                if(rules != null && rules.size() > 0) {
                    unResovleableDirectlyRelated.add(rules.get(0));
                }
            }
        }
         if(_isDebug)
            log.info("PossibleRulePriors for rule " + rule + ":\n" +
                "directlyRelated=" + StringUtils.toString(directlyRelated) + NEWLINE +
                "closelyRelated="  + StringUtils.toString(closelyRelated) + NEWLINE +
                "unRelated="       + StringUtils.toString(unRelated) + NEWLINE +
            	"unResovleableDirectlyRelated=" + unResovleableDirectlyRelated
            );
	}
}
