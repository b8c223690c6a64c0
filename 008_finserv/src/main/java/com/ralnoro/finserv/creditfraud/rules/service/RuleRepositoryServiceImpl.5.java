/*
 * Checks whether rule dependencies are consistent with rule ordering and scope, for rules that
 * move through Coding, Testing and Production workflows. A dependee and depender pair is compared
 * on multi-org key, rule type order, order type, order priority and shared component values, and
 * the first failed check throws a typed mismatch exception. Target-workflow testing runs a DAO
 * query for candidate prior rules, builds a DependencyGraph from the result, and appends
 * unresolved priors and circular paths to lists the caller supplies. The rest stamps last-deployed
 * dates on list entries, orders rules by execution attributes, and holds XML names and lookup maps
 * for building rules.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl
	extends RulesBaseServiceImpl
	implements RuleRepositoryService, SystemNoteCodes
{ 
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Read once when the instance is created, so changing the log level later does not change
	 * which messages below are written.
	 */
	private final boolean _isDebug = log.isDebugEnabled();
	
	private NoteHelper noteHelper;
	
	/**
	 * Checks run in a fixed order and stop at the first failure, so a pair that breaks several
	 * rules reports only the earliest one. A pair that passes returns normally.
	 */
	private void checkForBadDependency(RuleItem dependerRule, RuleItem dependeeRule) 
		throws MismatchedAttributeDependencyException, ServiceException {
		
		Integer dependerBaseId = dependerRule.getBaseRuleId();
		Integer dependeeBaseId = dependeeRule.getBaseRuleId();
		
		// Multi-org check
		//  one multi-org key must be a prefix of the other
		String dependeeMorg = dependeeRule.getMultiOrgNode().getKey().trim();
		String dependerMorg = dependerRule.getMultiOrgNode().getKey().trim();
		// Keys are trimmed first and pass when either one starts with the other, so "AB" and "ABC"
		// pass and equal keys pass, but "AB" and "AC" throw MULTI_ORG_TYPE.
		if (!dependeeMorg.startsWith(dependerMorg) && !dependerMorg.startsWith(dependeeMorg) ) {
			throw new MismatchedAttributeDependencyException(dependeeRule,dependerRule, MismatchedAttributeDependencyException.Type.MULTI_ORG_TYPE);
		}
		if (_isDebug) log.info("Morgs match: dependeeRule " + dependeeBaseId + "=" + dependeeMorg +
			" dependerRule " + dependerBaseId + "=" + dependerMorg);
		
		// Rule Type Execution Order Check
		//  dependee must execute before depender
		int dependeeRuleTypeOrder = dependeeRule.getRuleType().getExecutionOrder();
		int dependerRuleTypeOrder = dependerRule.getRuleType().getExecutionOrder();
		// Equal orders pass. A dependee with order 2 and a depender with order 1 throws, because
		// the dependee would run after the rule that needs it.
		if (dependeeRuleTypeOrder > dependerRuleTypeOrder){
			throw new MismatchedAttributeDependencyException(dependeeRule,dependerRule, MismatchedAttributeDependencyException.Type.RULE_TYPE_ORDER);
		}
		if (_isDebug) log.info("Rule type order OK: dependeeRule " + dependeeBaseId + "=" + dependeeRuleTypeOrder +
			" dependerRule " + dependerBaseId + "=" + dependerRuleTypeOrder);
		
		// Rule Order Type Check
		//  dependee must be less or equal priority than depender if in same Rule Type
		int dependeeOrderType = dependeeRule.getExecutionOrderType();
		int dependerOrderType = dependerRule.getExecutionOrderType();
		// Order type is compared only when the rule type orders are equal. Across different rule
		// types, the rule type check above has already settled the order.
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder && dependeeOrderType > dependerOrderType){
			throw new MismatchedAttributeDependencyException(dependeeRule,dependerRule, MismatchedAttributeDependencyException.Type.RULE_ORDER_TYPE);
		}
		if (_isDebug) log.info("Order type OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderType +
			" dependerRule " + dependerBaseId + "=" + dependerOrderType);
		
		// Rule Order Priority Check
		//  dependee must be less or equal priority than depender if in same Rule Type and Rule Order Type
		int dependeeOrderPrty = (dependeeRule.getExecutionOrderPriority() == null) ? 0 : dependeeRule.getExecutionOrderPriority().intValue();
		int dependerOrderPrty = (dependerRule.getExecutionOrderPriority() == null) ? 0 : dependerRule.getExecutionOrderPriority().intValue();
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder && dependeeOrderType == dependerOrderType 
			&& dependeeOrderPrty > dependerOrderPrty){
			throw new MismatchedAttributeDependencyException(dependeeRule,dependerRule, MismatchedAttributeDependencyException.Type.RULE_ORDER_PRTY);
		}
		if (_isDebug) log.info("Order prty OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderPrty +
			" dependerRule " + dependerBaseId + "=" + dependerOrderPrty);
		
		// Check Components
		//  for every component type both rules have, they must share at least one value
		Map<String, Set<String>> dependeeCompTypes = getDependeeComponentTypesMap(dependeeRule);
		// The same grouping helper builds both maps even though its name mentions only the
		// dependee.
		Map<String, Set<String>> dependerCompTypes = getDependeeComponentTypesMap(dependerRule);
		// Only component types that both rules have are compared. A type found on just one side is
		// skipped, and so is a rule with no components.
		for (String dependerCompType: dependerCompTypes.keySet()) {
			Set<String> dependeeCompValues = dependeeCompTypes.get(dependerCompType);    // dependee values of this component type
			if (dependeeCompValues == null) {
				continue;     // dependee has no component of this type ==> continue to next depender component type
			}
			Set<String> dependerCompValues = dependerCompTypes.get(dependerCompType);    // depender values of this component type
			boolean dependerCompValueFound = false;
			for (String dependerCompValue: dependerCompValues) {
				if (dependeeCompValues.contains(dependerCompValue)) {
					dependerCompValueFound = true;
					break;
				}
			}
			// For example, depender state={CA,NY} and dependee state={TX} share no value, so the
			// exception carries the type "state" and both value sets.
			if (!dependerCompValueFound) {
				MismatchedAttributeDependencyException madx = new MismatchedAttributeDependencyException(dependeeRule,dependerRule, MismatchedAttributeDependencyException.Type.COMPONENTS_TYPE);
				madx.setMismatchedComponentType(dependerCompType);
				madx.setDependeeComponentValues(dependeeCompValues);
				madx.setDependerComponentValues(dependerCompValues);
				throw madx;
			}
		}
	}

	/**
	 * Rules are keyed by base rule id, so when two rules share a base id only the last one seen
	 * stays in the map.
	 */
	private Map<Integer, RuleItem> getRulesOfInterestMap(Collection<RuleItem> rulesOfInterest) {
		Map<Integer, RuleItem> rulesOfInterestMap = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleOfInterest: rulesOfInterest) {
			rulesOfInterestMap.put(ruleOfInterest.getBaseRuleId(), ruleOfInterest);
		}
		return rulesOfInterestMap;
	}
	/**
	 * Groups component values by component type. Repeated values within one type collapse into one
	 * entry of the set.
	 */
	private Map<String, Set<String>> getDependeeComponentTypesMap(RuleItem dependeeRule) {
		Map<String, Set<String>> dependeeCompTypes = new HashMap<String, Set<String>>();
		for (Component dependeeComp : dependeeRule.getComponents()) {
			String dependeeCompType = dependeeComp.getComponentType();
			Set<String> compValues = dependeeCompTypes.get(dependeeCompType);
			if (compValues == null) {
				dependeeCompTypes.put(dependeeCompType, (compValues = new HashSet<String>()));
			}
			compValues.add(dependeeComp.getComponentValue());
		}
		return dependeeCompTypes;
	}
	/**
	 * For state "Coding" the list is CODING, TESTING, PRODUCTION. For "Production" it is
	 * PRODUCTION only. Any other state, such as "Testing", gives TESTING and PRODUCTION. The state
	 * is compared as an exact string, so a null state throws NullPointerException.
	 */
	private Map<Integer, RuleItem> getRuleItemsForWorkflow(Workflow targetWorkflow) throws ServiceException {
		List<Workflow> workflows = new ArrayList<Workflow>();
		String targetState = targetWorkflow.getState();
		if (targetState.equals("Coding")) {
			workflows.add(Workflow.CODING);
		}
		if (!targetState.equals("Production")) {
			workflows.add(Workflow.TESTING);
		}
		workflows.add(Workflow.PRODUCTION);
		List<RuleItemListEntry> targetRuleList = getItems(workflows.toArray(new Workflow[0]), null, null, false, null);
		
		List<Integer> ruleIds = new ArrayList<Integer>();
		for (RuleItemListEntry ruleInTarget: targetRuleList) {
			ruleIds.add(ruleInTarget.getId());
		}
		// Full rule items are loaded by the ids of the list entries and then keyed by base rule
		// id. If several loaded items share a base id, the last one returned overwrites the
		// others.
		List<RuleItem> targetRuleItems = getRuleItems(ruleIds);
		
		Map<Integer, RuleItem> rulesInTarget = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleInTarget: targetRuleItems) {
			rulesInTarget.put(ruleInTarget.getBaseRuleId(), ruleInTarget);
		}
		return rulesInTarget;
	}

	//  Collects the unresolved immediate priors and circular dependency paths of the rule
	//  among the rules of its target workflow
	@Override
	public void testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow, boolean includeRequested, List missingPriors, List circularPath)
		throws ServiceException
	{
		// Callers must pass a RuleItemImpl, otherwise the cast throws ClassCastException.
		RuleItemImpl ruleItem = (RuleItemImpl) rule;
		Set ruleDependencies = rule.getRuleDependencies();
		
		// A rule with no dependencies returns at once and leaves both caller lists unchanged.
		if (ruleDependencies.size() == 0) return;
		
		List ruleList = null;
		
		Integer executionOrder = new Integer(rule.getRuleType().getExecutionOrder());
		Integer ruleId = rule.getId();
		String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
		// These keys, together with "workflows" and "defaultRuleExecutionPriority" added below,
		// are the parameters of the "getRuleDependencyPrior" query.
		Map params = new HashMap();
		params.put("ruleTypeExecutionOrder", executionOrder);
		params.put("multiOrgNodeKey", multiOrgNodeKey.trim());  // just to be sure
		params.put("ruleId", ruleId);
		params.put("user", rule.getCheckoutUser());

		// Each target includes itself and every later workflow: CODING queries all three, TESTING
		// two, PRODUCTION one. The constants are compared by reference, and any other workflow
		// returns without touching the lists.
		if (targetWorkflow == Workflow.CODING) {
			Workflow[] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			
			ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
		}
		else if (targetWorkflow == Workflow.TESTING) {
			Workflow[] workflows = {Workflow.TESTING, Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
	
			ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
		}
		else if (targetWorkflow == Workflow.PRODUCTION) {
			Workflow[] workflows = {Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
	
			ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
		}
		else {
			return;
		}
	
		// The graph is built only from the rows the query returned, so it covers only the
		// workflows chosen above.
		DependencyGraph dag = new DependencyGraph(ruleList, 2);
	
		// first look for problems
		if (missingPriors != null) {
			List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
			if (elements != null) missingPriors.addAll(elements);
		}
	
		if (circularPath != null) {
			List elements = dag.testForCircularDependencies(ruleItem.getId());
			if (elements != null) circularPath.addAll(elements);
		}
	}
	public final NoteHelper getNoteHelper() {
		return noteHelper;
	}
	public final void setNoteHelper(NoteHelper noteHelper) {
		this.noteHelper = noteHelper;
	}
	
	/**
	 * Sets on each entry the date its rule was last deployed, or null if none.
	 * @param rules the rule list entries to update
	 */
	@Override
	public void setRuleDeployedDate(List<RuleItemListEntry> rules) {
		// Every rule's last deployed date is fetched in one query with no parameters, then indexed
		// by "ruleId". If the same ruleId appears in more than one row, the last row wins.
		List<Map<String, Object>> deployedRules = _dao.retrieveList("getLastDeployedDateForRules", new HashMap());
		Map deploymentMap = new HashMap();
		for (final Iterator iter = deployedRules.iterator(); iter.hasNext();) {
			final Map deployment = (Map) iter.next();
			deploymentMap.put(deployment.get("ruleId"), deployment.get("lastDeployedDate"));
		}
		for (final Iterator iter = rules.iterator(); iter.hasNext();) {
			final RuleItemListEntry item = (RuleItemListEntry) iter.next();
			// The lookup works only when a row's ruleId value is equal() to the entry id. Entries
			// with no matching row get null, which overwrites any date they held before.
			final Date deploymentDate = (Date)deploymentMap.get(item.getId());
			item.setDateDeployed(deploymentDate);
		}
	}
	
	private String display(Collection c) {
		return StringUtils.toString(c, "\n");
	}
	
	private String display(Map m) {
		return StringUtils.toString(m, "\n");
	}
	
	/**
	 * Sorts in ascending order by rule type order, order type, priority (null counts as 0),
	 * action-exit flag, base rule id, then workflow order. Any element that is not a RuleItemImpl
	 * throws ClassCastException.
	 */
	class RuleExecutionOrderComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
	
			RuleItemImpl rule1 = (RuleItemImpl)o1;
			RuleItemImpl rule2 = (RuleItemImpl)o2;
	
			// First compare rule types
			int order1 = rule1.getRuleType().getExecutionOrder();
			int order2 = rule2.getRuleType().getExecutionOrder();
			if ( order1 > order2 ) {
				return 1;
			}
			else if ( order1 < order2 ) {
				return -1;
			}
	
			// Rule types match, therefore compare order types
			order1 = rule1.getExecutionOrderType();
			order2 = rule2.getExecutionOrderType();
			if ( order1 > order2 ) {
				return 1;
			}
			else if ( order1 < order2 ) {
				return -1;
			}
	
			// Rule types/Order types match, therefore compare order priority
			order1 = (rule1.getExecutionOrderPriority() == null) ? 0 : rule1.getExecutionOrderPriority().intValue();
			order2 = (rule2.getExecutionOrderPriority() == null) ? 0 : rule2.getExecutionOrderPriority().intValue();
			if ( order1 > order2 ) {
				return 1;
			}
			else if ( order1 < order2 ) {
				return -1;
			}
			
			// Rule types/Order types/Order priority match, therefore compare Action exit
			order1 = (rule1.getActionExitRules()) ? 0 : 1;
			order2 = (rule2.getActionExitRules()) ? 0 : 1;
			if ( order1 > order2 ) {
				return 1;
			}
			else if ( order1 < order2 ) {
				return -1;
			}
			
			// otherwise compare by base rule id (constant)
			order1 = rule1.getBaseRuleId();
			order2 = rule2.getBaseRuleId();
			if ( order1 > order2 ) {
				return 1;
			}
			else if ( order1 < order2 ) {
				return -1;
			}
	
			order1 = rule1.getWorkflowOrder();
			order2 = rule2.getWorkflowOrder();
			if ( order1 > order2 ) {
				return 1;
			}
			else if ( order1 < order2 ) {
				return -1;
			}
			
			// Returns 0 only when all six keys match, so two versions of one base rule are told
			// apart only by workflow order.
			return 0;
		}
	}	
	/**
	 * Holds the element and attribute names used for rule XML, plus maps that start empty. Because
	 * it is a non-static inner class, it needs an enclosing service instance to be created.
	 */
	class RuleBuilder {
		private static final String RULE_LIST_ELEM = "RuleList";
		public static final String RULE_ELEM = "Rule";
		private static final String RULE_NAME_ELEM = "name";
		private static final String RULE_ID_ATTR = "ruleId";
		private static final String RULE_ALERT_REASON_ELEM = "alertReason";
		private static final String RULE_ALERT_TYPE_ELEM = "alertType";
		private static final String RULE_BASEID_ATTR = "baseRuleId";
		private static final String RULE_VERSION_ATTR = "version";
		private static final String RULE_MULTIORG_ATTR = "multiOrgKey";
	    private static final String RULE_MULTIORG_NAME_ATTR = "multiOrgName";
		private static final String RULE_CODE_ELEM = "code";
		private static final String RULE_DESC_ELEM = "desc";
		private static final String RULE_WORKFLOW_ATTR = "workflow";
		private static final String RULE_QUEUE_ATTR = "queue";
		private static final String RULE_TYPE_ATTR = "type";
		private static final String RULE_COMPONENT_ELEM = "component";
		private static final String RULE_COMPONENT_FIELD_ATTR = "componentField";
		private static final String RULE_COMPONENT_VALUE_ATTR = "componentValue";
		/**
		 * This field and value pair is the default component for a rule.
		 */
		private static final String RULE_COMPONENT_DEFAULT_FIELD = "smh_tran_type";
		private static final String RULE_COMPONENT_DEFAULT_VALUE = "TRX";
		private static final String RULE_COMPONENT_ACTIVITY_TYPE = "smh_activity_type";
		private static final String RULE_COMPONENT_ACCOUNT_TYPE = "smh_acct_type";
		private static final String RULE_COMPONENT_ACTIVITY_DETAIL1 = "smh_activity_detail1";
	    private static final String RULE_DEPENDENCY_ELEM = "dependency";
		private static final String RULE_GUIDED_EXPR_ELEM = "expressions";
		private static final String RULE_EXECUTION_ORDER_TYPE = "executionOrderType";
		private static final String RULE_EXECUTION_ORDER_PRIORITY = "executionOrderPriority";
		private static final String RULE_GUIDED_RULE_TYPE = "guidedRuleType";
		public static final String MSG_API_VERSION_ATTR = "messageAPIVersion";
		public static final String RULESTUDIO_VERSION_ATTR = "applicationVersion";

		public static final String RULES_CATALOG_VERSION_ATTR = "rulesCatalogVersion";
		/**
		 * Lists the tab, line feed, carriage return and next-line characters.
		 */
		private static final String XML_SAFE_CNTL_CHARS = "\t\n\r\u0085";
		public static final String RULE_EXPORT_VERSION_ATTR = "ruleExportVersion";
		public static final String RULE_EXPORT_VERSION_DEFAULT_VALUE = "3.0";
		
		Map ruleMap = new HashMap();
		Map ruleDependencyMap = new HashMap();
		Map baseRuleMap = new HashMap();
	    Map multiOrgMap = new HashMap();
	    Map ruleTypeMap = new HashMap();
	
		/**
		 * Starts as null, unlike the maps above, so it must be assigned before it is read.
		 */
		Map<String, List<String>> transactionComponentMap = null;
	
		private RuleRepositoryService repositoryService;
		private RulesService rulesService;
	
		/**
		 * The application registry must already be set up, because both services are fetched from
		 * it here, by the bean names "rulesService" and "ruleRepositoryService", when the builder
		 * is created.
		 */
		RuleBuilder() {
			rulesService =  (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
			repositoryService =  (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
	
		}
	}
}
