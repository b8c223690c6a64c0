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

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl
    implements RuleRepositoryService, SystemNoteCodes {

	private final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * This flag is read once, when the instance is created, so a later change of log level is not
	 * picked up.
	 */
	private final boolean _isDebug = log.isDebugEnabled();
	
	private NoteHelper noteHelper;
	

	
	
	/**
	 * Determine whether the specified dependee rule can be valid for
	 * meeting dependencies of the specified depender rule.  A MismatchedAttributeDependencyException
	 * is thrown if the "dependency attributes" of the dependee rule do not satisfy
	 * the needs of the depender rule.  "dependency attributes" here are defined as:
	 * <br>&nbsp;&nbsp;&nbsp;Multi-Organization
	 * <br>&nbsp;&nbsp;&nbsp;Rule Type execution order
	 * <br>&nbsp;&nbsp;&nbsp;Rule execution type
	 * <br>&nbsp;&nbsp;&nbsp;Rule execution priority
	 * <br>&nbsp;&nbsp;&nbsp;For each rule component, specified component values.  For example,
	 * 		if both rules have a "Currency" component, the dependee's values
	 * 		must include at least one of the depender's values.  Likewise for
	 * 		an "Activity Type" component.
	 * 
	 * @param dependerRule - the rule that needs a dependency fulfilled.
	 * @param dependeeRule - the prior rule that will be examined validate the
	 * 		dependency of the dependerRule.
	 * @throws MismatchedAttributeDependencyException if an inconsistency is found
	 * @throws ServiceException 
	 */
	private void checkForBadDependency(final RuleItem dependerRule, final RuleItem dependeeRule)
			throws MismatchedAttributeDependencyException, ServiceException {
		
		/* - - -
		 * Prerequisite dependency checks
		 */
		// Make sure rules' multi-organizations match:
		final Integer dependerBaseId = dependerRule.getBaseRuleId();
		final Integer dependeeBaseId = dependeeRule.getBaseRuleId();
		
		final String dependeeMorg = dependeeRule.getMultiOrgNode().getKey().trim();
		final String dependerMorg = dependerRule.getMultiOrgNode().getKey().trim();

		// Orgs are compatible when either trimmed key is a prefix of the other, so a parent node
		// and its descendants can depend on each other both ways. For example, "A01" and "A0102"
		// pass, while "A01" and "A02" throw.
		if (((!(dependeeMorg.startsWith(dependerMorg))) && (!(dependerMorg.startsWith(dependeeMorg))))) {
			throw new MismatchedAttributeDependencyException(
					dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.MULTI_ORG_TYPE);
		}
		
		if (_isDebug) log.info("Morgs match: dependeeRule "+dependeeBaseId+"="+dependeeMorg+" dependerRule "+dependerBaseId+"="+dependerMorg);
		
		// Make sure rules' rule type "order" match:
		// NOTE that the rule type execution order is more important than the
		// rule execution order.  That is, a rule of type "order=100" must
		// execute *after* a rule of type "order=95" regardless of priority.
		final int dependeeRuleTypeOrder = dependeeRule.getRuleType().getExecutionOrder();
		final int dependerRuleTypeOrder = dependerRule.getRuleType().getExecutionOrder();
		// Rule type order dominates: a dependee whose type order is greater always fails here,
		// whatever its order type or priority. A smaller dependee type order passes this and both
		// later ordering checks.
		if (dependeeRuleTypeOrder > dependerRuleTypeOrder) {
			throw new MismatchedAttributeDependencyException(
					dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_TYPE_ORDER);
		}
		
		if (_isDebug) log.info("Rule type order OK: dependeeRule "+dependeeBaseId+"="+dependeeRuleTypeOrder+" dependerRule "+dependerBaseId+"="+dependerRuleTypeOrder);
				
		/*
		 *  Make sure rules' execution orders match.  Note that rules of lower orders
		 *  may not have dependencies on rules of higher order (order=1 occurs before order=2, etc.)
		 */
		final int dependeeOrderType = dependeeRule.getExecutionOrderType();
		final int dependerOrderType = dependerRule.getExecutionOrderType();
		// Order type is compared only when the rule type orders are equal. A lower order type runs
		// first, so a dependee may not have a greater one.
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder 
				&& dependeeOrderType > dependerOrderType) {
			throw new MismatchedAttributeDependencyException(
					dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_ORDER_TYPE);
		}
		
		if (_isDebug) log.info("Order type OK: dependeeRule "+dependeeBaseId+"="+dependeeOrderType+" dependerRule "+dependerBaseId+"="+dependerOrderType);
		
		/*
		 *  Make sure rules' priorities match.  Note that rules of lower priority may
		 *  not have dependencies on rules of higher priority (priority=10 occurs before priority=20, etc.)
		 */
		final int dependeeOrderPrty = dependeeRule.getExecutionOrderPriority() == null ? RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY : dependeeRule.getExecutionOrderPriority();
		final int dependerOrderPrty = dependerRule.getExecutionOrderPriority() == null ? RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY : dependerRule.getExecutionOrderPriority();
		// Priority decides only when type order and order type both tie. For example, with both at
		// type order 100 and order type 1, a dependee at priority 20 cannot serve a depender at
		// priority 10.
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder 
				&& dependeeOrderType == dependerOrderType 
				&& dependeeOrderPrty > dependerOrderPrty) {
			throw new MismatchedAttributeDependencyException(
					dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_ORDER_PRTY);
		}
		
		if (_isDebug) log.info("Order prty OK: dependeeRule "+dependeeBaseId+"="+dependeeOrderPrty+" dependerRule "+dependerBaseId+"="+dependerOrderPrty);
		
		
		/*
		 *  Make sure that the component values of the two rules are "compatible".
		 *  For each component type present in both rules, at least one of the
		 *  depender rule's values must exist in the dependee rule, as well.
		 *  Component types the dependee rule does not have are skipped.
		 */
		
		// First, separate the dependency rule components into collections by component type:
		final Map<String,Set<String>> dependeeCompTypes = getDependeeComponentTypesMap(dependeeRule);
		// The same grouping helper is applied to the depender. It groups any rule's component
		// values by component type.
		final Map<String,Set<String>> dependerCompTypes = getDependeeComponentTypesMap(dependerRule);
		
		//  Now, check for matches between the depender's values with 
		//  corresponding component values of the dependee rule:
		for (String dependerCompType : dependerCompTypes.keySet()) {
			// Only types present in both rules are compared. A type only the depender has is
			// skipped here, and a type only the dependee has is never visited.
			final Set<String> dependeeCompValues = dependeeCompTypes.get(dependerCompType);
			if (dependeeCompValues == null) {
				continue;
			}
			final Set<String> dependerCompValues = dependerCompTypes.get(dependerCompType);
			boolean fulfilled = false;
			// One shared value is enough. For example, depender Currency {USD, EUR} against
			// dependee {EUR} passes, but against {GBP} it fails, and the exception records the
			// type and both value sets.
			for (String dependerCompValue : dependerCompValues) {
				if (dependeeCompValues.contains(dependerCompValue)) {
					fulfilled = true;
					break;
				}
			}
			if (!fulfilled) {
				MismatchedAttributeDependencyException madx = 
					new MismatchedAttributeDependencyException(
							dependeeRule, dependerRule,
							MismatchedAttributeDependencyException.Type.COMPONENTS_TYPE);
				madx.setMismatchedComponentType(dependerCompType);
				madx.setDependeeComponentValues(dependeeCompValues);
				madx.setDependerComponentValues(dependerCompValues);
				throw madx;
			}
		}

	}

	private Map<Integer, RuleItem> getRulesOfInterestMap(Collection<RuleItem> rulesOfInterest) {
		final Map<Integer, RuleItem> rulesOfInterestMap = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleOfInterest : rulesOfInterest) {
			// Keyed by base rule id, so a later rule with the same base id replaces an earlier
			// one.
			rulesOfInterestMap.put(ruleOfInterest.getBaseRuleId(),ruleOfInterest);
		}
		return rulesOfInterestMap;
	}

	private Map<String, Set<String>> getDependeeComponentTypesMap(final RuleItem dependeeRule) {
		final Map<String, Set<String>> dependeeCompTypes = new HashMap<String, Set<String>>();
		for (Component dependeeComp : dependeeRule.getComponents()) {
			final String dependeeCompType = dependeeComp.getComponentType();
			Set<String> compValues = dependeeCompTypes.get(dependeeCompType);
			if (compValues == null) {
				// A set is created the first time a component type is seen. Repeated values of the
				// same type collapse into one entry.
				dependeeCompTypes.put(dependeeCompType, compValues = new HashSet<String>());
			}
			compValues.add(dependeeComp.getComponentValue());
		}
		return dependeeCompTypes;
	}

	/**
	 * Collects rules visible from the target state, matched case-sensitively. "Coding" sees
	 * CODING, TESTING and PRODUCTION, "Production" sees only PRODUCTION, and any other state sees
	 * TESTING and PRODUCTION.
	 */
	private Map<Integer, RuleItem> getRuleItemsForWorkflow(Workflow targetWorkflow) throws ServiceException {
		final List<Workflow> workflows = new ArrayList<Workflow>();
		final String targetState = targetWorkflow.getState();
		if (targetState.equals("Coding")) {
			workflows.add(Workflow.CODING);
		}
		if (!targetState.equals("Production")) {
			workflows.add(Workflow.TESTING);
		}
		workflows.add(Workflow.PRODUCTION);
		final List<RuleItemListEntry> targetRuleList = getItems(workflows.toArray(new Workflow[0]), null, null, false, null);
		final List<Integer> ruleIds = new ArrayList<Integer>();
		for (RuleItemListEntry ruleInTarget : targetRuleList) {
			ruleIds.add(ruleInTarget.getId());
		}
		final List<RuleItem> targetRuleItems = getRuleItems(ruleIds);
		final Map<Integer,RuleItem> rulesInTarget = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleInTarget : targetRuleItems) {
			// Keyed by base rule id, so when several returned items share a base id, the last one
			// returned replaces the earlier ones.
			rulesInTarget.put(ruleInTarget.getBaseRuleId(), ruleInTarget);
		}
		return rulesInTarget;
	}
   
    @Override
    public void testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow, boolean includeRequested, List missingPriors, List circularPath) throws ServiceException {
        // The cast throws ClassCastException for any RuleItem that is not a RuleItemImpl. It runs
        // before the empty-dependency return.
        RuleItemImpl ruleItem = (RuleItemImpl)rule;
        Set ruleDependencies = rule.getRuleDependencies();
        // With no dependencies, the method returns before any query, and missingPriors and
        // circularPath are left untouched.
        if (ruleDependencies.size() == 0)
            return;
        List ruleList = null;
        Integer executionOrder = new Integer(rule.getRuleType().getExecutionOrder());
        Integer ruleId = rule.getId();
        String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
        
        Map params = new HashMap();
        params.put("ruleTypeExecutionOrder", executionOrder);
        params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
        params.put("ruleId", ruleId);
        params.put("user",rule.getCheckoutUser());
        
        // Each target workflow searches itself plus the workflows after it. CODING searches all
        // three, and PRODUCTION searches only itself.
        if (targetWorkflow == Workflow.CODING) {
            Workflow workflows[] = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
            params.put("workflows", Arrays.asList(workflows));
            params.put("defaultRuleExecutionPriority",RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
            ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
        }
        else {
            if (targetWorkflow == Workflow.TESTING) {
                Workflow workflows[] = { Workflow.TESTING, Workflow.PRODUCTION };
                params.put("workflows", Arrays.asList(workflows));
                params.put("defaultRuleExecutionPriority",RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
                ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
            }
            else {
                if (targetWorkflow == Workflow.PRODUCTION) {
                    Workflow workflows[] = { Workflow.PRODUCTION };
                    params.put("workflows", Arrays.asList(workflows));
                    params.put("defaultRuleExecutionPriority",RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
                    ruleList = _dao.retrieveList("getRuleDependencyPrior", params);
                }
                else {
                	// targetWorkflow must be CODING, TESTING, or PRODUCTION.
                    return;
                }
            }
        }
        DependencyGraph dag = new DependencyGraph(ruleList, 2);
      
        // A null list skips that check. Results are appended to whatever the caller's list already
        // holds.
        if (missingPriors != null) {
            List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
            if (elements != null)
                missingPriors.addAll(elements);
        }
        
        if (circularPath != null) {
            List elements = dag.testForCircularDependencies(ruleItem.getId());
            if (elements != null)
                circularPath.addAll(elements);
        }
    }
   	

   
    
	

	
	/**
	 * @return the noteHelper
	 */
	public final NoteHelper getNoteHelper() {
		return noteHelper;
	}
	/**
	 * @param noteHelper the noteHelper to set
	 */
	public final void setNoteHelper(final NoteHelper noteHelper) {
		this.noteHelper = noteHelper;
	}
	
	/**
     * Will set the ruleDeployedDate on the RuleItemListEntry
     * from the list of deployed rules.
     */
	@Override
	public void setRuleDeployedDate(List<RuleItemListEntry> rules) {
		// Every entry is reassigned. A rule with no deployment row gets a null date, replacing any
		// date it already had.
		List<Map<String, Object>> deployedRules = (List<Map<String, Object>>)_dao.retrieveList(
                 "getLastDeployedDateForRules", new HashMap<String, Object>());
                 
    	Map deploymentMap = new HashMap();
        for (Iterator iter = deployedRules.iterator(); iter.hasNext();) {
            Map deployment = (Map) iter.next();
            // If several rows share a ruleId, the last one wins. The lookup below matches only
            // when the stored "ruleId" value equals the value from getId(), so both must be of the
            // same type.
            deploymentMap.put(deployment.get("ruleId"), deployment.get("lastDeployedDate"));
        }
        for (Iterator iter = rules.iterator(); iter.hasNext();) {
	        RuleItemListEntry item = (RuleItemListEntry) iter.next();
	        Date deploymentDate = (Date)deploymentMap.get(item.getId());
	        item.setDateDeployed(deploymentDate);
        }
	}
	
	/**
	 * Prepare a Collection for display with log messages.
	 * @param c Collection
	 * @return String
	 */
    private String display(Collection c)
    {
        // Joins the elements with newlines for multi-line log output.
        return StringUtils.toString(c, "\n");
    }
    
    /**
     * Prepare a Map for display with log messages.
     * @param m Map
     * @return String
     */
    private String display(Map m)
    {
        return StringUtils.toString(m, "\n");
    }
    
    
    /**
     * Sorts rules in ascending execution order. Ties on each key fall through to the next one, and
     * the result is 0 only when all six keys match.
     */
    class RuleExecutionOrderComparator implements Comparator {

        /*
         *  Two rules are equal (return 0) if and only if they have the same value 
         *  for all the following:
         * Rule Type execution order
         * Execution order type
         * Execution order priority
         * Exit rules flag
         * baseRuleId
         * workflow order
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments must be RuleItemImpl, or the cast throws ClassCastException.
            RuleItemImpl rule1 = (RuleItemImpl) o1;
            RuleItemImpl rule2 = (RuleItemImpl) o2;
            int order1;
            int order2;
            
            order1 = rule1.getRuleType().getExecutionOrder();
            order2 = rule2.getRuleType().getExecutionOrder();
            if (order1 > order2) {
                return 1;
            }
            if (order1 < order2) {
                return -1;
            }
            /* Rule types are the same */
            
            order1 = rule1.getExecutionOrderType();
            order2 = rule2.getExecutionOrderType();
            if (order1 > order2) {
                return 1;
            }
            if (order1 < order2) {
                return -1;
            }
            /* Execution order types are the same */
            
            order1 = rule1.getExecutionOrderPriority() == null ? 0 : rule1.getExecutionOrderPriority().intValue();
            order2 = rule2.getExecutionOrderPriority() == null ? 0 : rule2.getExecutionOrderPriority().intValue();
            
            if (order1 > order2) {
                return 1;
            }
            if (order1 < order2) {
                return -1;
            }
            /* Execution order priorities are the same */
            
            // Rules that exit sort before those that do not
            order1 = rule1.getActionExitRules().booleanValue() ? 0 : 1;
            order2 = rule2.getActionExitRules().booleanValue() ? 0 : 1;
            if (order1 > order2) {
                return 1;
            }
            if (order1 < order2) {
                return -1;
            }
            /* Both rules exit or both do not exit */
            
            order1 = rule1.getBaseRuleId();
            order2 = rule2.getBaseRuleId();
            if (order1 > order2) {
                return 1;
            }
            if (order1 < order2) {
                return -1;
            }
            /* Same base rule */
            
            order1 = rule1.getWorkflowOrder();
            order2 = rule2.getWorkflowOrder();
            if (order1 > order2) {
                return 1;
            }
            if (order1 < order2) {
                return -1;
            }
            
            return 0;
        }
        
    }
	
    /**
     * Both services are fetched from the application registry when a builder is created, not when
     * it is first used.
     */
    class RuleBuilder {
        private static final String RULE_LIST_ELEM = "RuleList"; //$NON-NLS-1$
        public static final String RULE_ELEM = "Rule"; //$NON-NLS-1$
        private static final String RULE_NAME_ELEM = "name"; //$NON-NLS-1$
        private static final String RULE_ID_ATTR = "ruleId"; //$NON-NLS-1$
        private static final String RULE_ALERT_REASON_ELEM = "alertReason"; //$NON-NLS-1$
        private static final String RULE_ALERT_TYPE_ELEM = "alertType"; //$NON-NLS-1$
        private static final String RULE_BASEID_ATTR = "baseRuleId";
        private static final String RULE_VERSION_ATTR = "version"; //$NON-NLS-1$
        private static final String RULE_MULTIORG_ATTR = "multiOrgKey"; //$NON-NLS-1$
        private static final String RULE_MULTIORG_NAME_ATTR = "multiOrgName"; //$NON-NLS-1$
        private static final String RULE_CODE_ELEM = "code"; //$NON-NLS-1$
        private static final String RULE_DESC_ELEM = "desc"; //$NON-NLS-1$
        private static final String RULE_WORKFLOW_ATTR = "workflow"; //$NON-NLS-1$
        private static final String RULE_QUEUE_ATTR = "queue"; //$NON-NLS-1$
        private static final String RULE_TYPE_ATTR = "type"; //$NON-NLS-1$
        private static final String RULE_COMPONENT_ELEM = "component"; //$NON-NLS-1$
        private static final String RULE_COMPONENT_FIELD_ATTR = "componentField"; //$NON-NLS-1$
        private static final String RULE_COMPONENT_VALUE_ATTR = "componentValue"; //$NON-NLS-1$
        private static final String RULE_COMPONENT_DEFAULT_FIELD = "smh_tran_type";
        private static final String RULE_COMPONENT_DEFAULT_VALUE = "TRX";
        private static final String RULE_COMPONENT_ACTIVITY_TYPE ="smh_activity_type";
        private static final String RULE_COMPONENT_ACCOUNT_TYPE ="smh_acct_type";
        private static final String RULE_COMPONENT_ACTIVITY_DETAIL1 ="smh_activity_detail1";
        private static final String RULE_DEPENDENCY_ELEM = "dependency"; //$NON-NLS-1$
        private static final String RULE_GUIDED_EXPR_ELEM = "expressions"; //$NON-NLS-1$
        private static final String RULE_EXECUTION_ORDER_TYPE = "executionOrderType";
        private static final String RULE_EXECUTION_ORDER_PRIORITY = "executionOrderPriority";
        private static final String RULE_GUIDED_RULE_TYPE = "guidedRuleType";
        public static final String MSG_API_VERSION_ATTR = "messageAPIVersion";
        public static final String RULESTUDIO_VERSION_ATTR = "applicationVersion";
        public static final String RULES_CATALOG_VERSION_ATTR = "rulesCatalogVersion";
        // Control characters that are safe to keep in XML output:
        private static final String XML_SAFE_CNTL_CHARS = "\t\n\r\u0085";        
        
        
        public static final String RULE_EXPORT_VERSION_ATTR="ruleExportVersion";
        public static final String RULE_EXPORT_VERSION_DEFAULT_VALUE="3.0";
        
        Map ruleMap = new HashMap();
        Map ruleDependencyMap = new HashMap();
        Map baseRuleMap = new HashMap();
        Map multiOrgMap = new HashMap();
        Map ruleTypeMap = new HashMap();
        Map<String,List<String>> transactionComponentMap =null;
        
        private RuleRepositoryService repositoryService = null;
        private RulesService rulesService = 
            (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
            
        RuleBuilder() {
            repositoryService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        }
    }
   
}
