package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

	private static Pattern NAMES_PATTERN = Pattern.compile("\\w+");

	private List<String> getBatchExpressionFields(String expression) throws ServiceException {
		Set<String> names = new HashSet<String>();
		// Every run of word characters is taken as a candidate field name, numbers and keywords
		// included. Names are lowercased and de-duplicated, so "Amt" and "amt" become one name.
		Matcher matcher = NAMES_PATTERN.matcher(expression);
		while (matcher.find()) {
			names.add(matcher.group(0).toLowerCase());
		}

		// we have a list of potential rule fields, see which match to fields available in creditfraud metadata
		List<Map<String, Object>> fieldDefs = getRulesService().getDefinedFields(names);

		List<String> expressionFields = new ArrayList<String>();
		for (Map<String, Object> fieldDefinition : fieldDefs) {
			expressionFields.add((String) fieldDefinition.get("fieldName"));
		}
		return expressionFields;
	}


	// ------------------------------------------------------------------------
	// misc top level transactions on this file
	// ------------------------------------------------------------------------

	private String setGlobalMacroVariable(String name, String value) {
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("%global " + name);
		sb.appendSasStmt("%UTL_Set_Macro_Variable(" + name + ")");
		// CARDS4 in-stream data ends at a line of four semicolons, so the value itself may contain
		// single semicolons.
		sb.appendSasStmt("CARDS4");
		// The value is split into continued lines of at most 71 characters. A value of 150
		// characters takes three lines.
		sb.appendLineEnd(StringUtils.getContinuedString(value, 71));
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		return sb.toString();
	}

	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Read once when the object is created, so later changes to the log level do not turn this
	 * logging on or off.
	 */
	private final boolean _isDebug = log.isTraceEnabled();


	// -------------------------------------------------------------------------------------------------------------------
	// public methods
	// --------------------------------------------------------------------------------------------------------------------

	private List<Component> componentCache;


	@Override
	public List<Component> getComponents(String[] componentIds) {
		if (_isDebug) {
			log.info("componentIds=" + StringUtils.toString(componentIds));
		}
		List<Component> comps;

		// An empty array, or a single blank id, returns a new empty list without a query. Two or
		// more ids always go to the database, even if some are blank.
		if (componentIds.length <= 1 && (componentIds.length != 1 || StringUtil.isEmptyIgnoreSpace(componentIds[0]))) {
			comps = new ArrayList<Component>();
		}
		else {
			Map<String, List> params = new HashMap<String, List>();
			params.put("componentIds", Arrays.asList(componentIds));
			comps = _dao.getAll("getComponents", params, Component.class);
		}
		return comps;
	}

	@Override
	public List<Component> getComponents() {
		// Loaded on the first call only and never reloaded, so later calls return the same list
		// object. Changes to it are seen by every later caller.
		if ( componentCache == null ) {
			componentCache = _dao.getAll("getComponents", new HashMap<String, List>(), Component.class);
		}
		return componentCache;
	}

	@Override
	public void getRuleListEntriesInExecutionOrder(List<RuleItemListEntry> productionRules, List<RuleItemListEntry> testingRules,
												   String multiOrgNodeKey, Long businessUnitId) throws AuthorizationException {

		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = { Workflow.PRODUCTION };

		// A null testingRules list means only production rules are queried. Only then is it safe
		// for testingRules to be null.
		Workflow workflows[] = (testingRules != null) ? bothWorkflows : productionOnlyWorkflow; 

		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

		if (businessUnitId != null) {
		    params.put("businessUnitId", businessUnitId);
		}

		if (multiOrgNodeKey != null) {
			params.put("multiOrgNodeKey", multiOrgNodeKey);
		}

		List<DependencyGraphInputValues> ruleList = _dao.getAll("getRuleDependencyInfo", params, DependencyGraphInputValues.class);

		// The graph is built from every rule returned for the queried workflows, not from a
		// selection.
		DependencyGraph dag = new DependencyGraph(ruleList, 1);

		List<DependencyGraphInputValues> allRuleIds = dag.getSorted();

		// At this point, we have an integer list of the rules ids in a sorted order.
		// Now, let's get those rules and pass them out as ruleItemListEntry sets.

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItemListEntry> dependencyRuleIds = _dao.getAll("getRuleListEntryForIds", params, RuleItemListEntry.class);
		// Rows are keyed by id so they can be emitted in the sorted order of allRuleIds rather
		// than query order.
		Map ruleMap = new HashMap();
		for(Iterator rulesIter = dependencyRuleIds.iterator(); rulesIter.hasNext(); ) {
			RuleItemListEntry rule = (RuleItemListEntry) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}
		for (Iterator ruleIdIter = allRuleIds.iterator(); ruleIdIter.hasNext();) {
			Integer ruleId = (Integer) ruleIdIter.next();
			RuleItemListEntry rule = (RuleItemListEntry) ruleMap.get(ruleId);

			// Sorted ids with no matching row are skipped.
			if (rule != null) {
			    if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
				testingRules.add(rule);
			    } else {
				productionRules.add(rule);
			    }
			}
		}

		// Runs on the same entry objects already placed in productionRules and testingRules.
		setRuleDeployedDate (dependencyRuleIds);
	}

	/**
	 * Get rules in execution order, according to their rule type.  Results are split into production
	 * or testing groups, depending on the specified rule filter.
	 */
	@Override
	public void getRulesInExecutionOrder(RuleType ruleType, List<RuleItem> productionRules, List<RuleItem> testingRules,
			String multiOrgNodeKey) throws AuthorizationException {

		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = { Workflow.PRODUCTION };

		Workflow workflows[] = (testingRules != null) ? bothWorkflows : productionOnlyWorkflow; 

		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

		if (multiOrgNodeKey != null) {
		    params.put("multiOrgNodeKey", multiOrgNodeKey);
		}
		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));

		List<DependencyGraphInputValues> ruleList = _dao.getAll("getRuleDependencyInfo", params, DependencyGraphInputValues.class);

		DependencyGraph dag = new DependencyGraph(ruleList, 1);

		// Sorting is limited to the given rule type.
		List allRuleIds = dag.getSorted(ruleType, null);

		// At this point, we have an integer list of the rules ids in a sorted order.
		// Now, let's get those rules and pass them out as ruleItems.

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItem> rules = _dao.getAll("getRulesForId", params, RuleItem.class);
		Map ruleMap = new HashMap();
		for(Iterator rulesIter = rules.iterator(); rulesIter.hasNext(); ) {
			RuleItem rule = (RuleItem) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}
		for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext();) {
			Integer ruleId = (Integer) order_iter.next();
			RuleItemImpl rule = (RuleItemImpl) ruleMap.get(ruleId);

			if (rule != null && rule.getId().intValue() == ruleId.intValue() ) {
			    if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
				testingRules.add(rule);
			    } else {
				productionRules.add(rule);
			    }
			}
		}
	}

	private List getRulesOfInterestInExectionOrder(Collection rulesOfInterest, Workflow lookthruFrom, Workflow lookthruTo,
												   boolean expandSelection, Long businessUnitId)  throws ServiceException {
		// An empty selection returns an empty list before any query or workflow checks.
		if (rulesOfInterest.size() == 0) {
			return new ArrayList();
		}
		int ruleIds[] = new int[rulesOfInterest.size()];
		boolean hasDependencies = false;
		Workflow found = null;
		RuleType ruleType = null;  // starting rule type is the latest type of all in the user selection 

		// figure out whether there are dependencies and the from workflow to find dependencies
		// check for rules in different workflows if no lookthruFrom is given
		int ii = 0 ;
		for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
			RuleItem rule = (RuleItem) it.next();
			ruleIds[ii++] = rule.getId();
			Set ruleDependencies = rule.getRuleDependencies();
			// getRuleDependencies must not return null. One non-empty set is enough to take the
			// graph path for the whole selection.
			if (ruleDependencies.size() != 0) {
				hasDependencies = true;
			}

			if (found == null) {
				found = rule.getWorkflow();
			} else if (rule.getWorkflow() != found && lookthruFrom == null) {
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.noLookthruFrom.txt"));
			}

			RuleType nextRuleType = rule.getRuleType();
			// The starting rule type is the one with the highest execution order in the selection.
			// It limits which dependency rows the query returns.
			if ( ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder() ) {
				ruleType = nextRuleType; // found the latest rule
			}
		}

		List allRuleIds = new ArrayList();
		for (Iterator it2 = rulesOfInterest.iterator(); it2.hasNext();) {
			RuleItem rule = (RuleItem) it2.next();
			allRuleIds.add(rule.getId());
		}

		// if no dependencies, get rules from db and sort them in execution order
		if (!hasDependencies) {
			Map params = new HashMap();
			params = new HashMap();
			params.put("ruleIds", allRuleIds);
			List rules = _dao.getAll("getRulesForId", params, RuleItem.class);

			Collections.sort(rules, new RuleExecutionOrderComparator());

			return rules;
		} 
		if (_isDebug) {
			log.info("HasDependencies: " + allRuleIds);
		}

		// there are dependencies, so we try to build an ordered lightweight dag

		// create list of rule workflows we are checking
		Workflow lookthru[] = null;
		if (lookthruFrom == null) {
			lookthru = found.getLookThruPath(lookthruTo);
		} else {
			lookthru = lookthruFrom.getLookThruPath(lookthruTo);
		}

		Map params = new HashMap();
		params.put("workflows", Arrays.asList(lookthru));
		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
		params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		params.put("ruleIds", allRuleIds);

		// Put even when null, unlike the optional keys in getRuleListEntriesInExecutionOrder.
		params.put("businessUnitId", businessUnitId);

		List ruleList = _dao.getAll("getRuleDependencyInfo", params, DependencyGraphInputValues.class);

		if (_isDebug) {
			log.info("Unordered rules with dependencies: " + display(ruleList));
		}

		// build the dependency graph from the rules' dependency info
		DependencyGraph dag = new DependencyGraph(ruleList, rulesOfInterest, 2);

		// see if any rules ready for promotion have unsatisfied dependencies
		// if so throw exception with list of phantom dependencies

		UnsatisfiedDependencyException unsatisfiedDependencyException = new UnsatisfiedDependencyException();

		// Every rule of interest is checked before throwing, so one exception lists all unresolved
		// prerequisites. This check runs before the circular check, so unresolved rules are
		// reported first.
		for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
			RuleItem ruleItem = (RuleItem) it.next();
			List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
			if (elements != null) {
				unsatisfiedDependencyException.addRule(ruleItem, elements);
			}
		}

		if (unsatisfiedDependencyException.hasRules()) {
			throw unsatisfiedDependencyException;
		}

		// see if any rule dependencies are circular
		CircularDependencyException circularDependencyException = new CircularDependencyException();

		for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
			RuleItem ruleItem = (RuleItem) it.next();
			List elements = dag.testForCircularDependencies(ruleItem.getId());
			if (elements != null) {
				circularDependencyException.addRule(ruleItem, elements);
			}
		}

		if (circularDependencyException.hasRules()) {
			throw circularDependencyException;
		}

		// Without expansion only the selected ids are ordered. With expansion every rule in the
		// graph is returned, including prerequisites and co-conditions outside the selection.
		if (!expandSelection) {
			allRuleIds = dag.getOnlyTheseRulesSorted(ruleIds);
		} else {
			allRuleIds = dag.getSorted();
		}

		// get the rules needed from the database
		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItemImpl> rules = _dao.getAll("getRulesForId", params, RuleItemImpl.class);

		if (_isDebug) {
			log.info("Retrieved unsorted rules: " + StringUtils.join(rules, "\n"));
		}

		List returnedRules = new ArrayList();

		// The rows are not fetched in graph order, so each id is matched to its row to rebuild
		// that order. An id with no row is dropped. This is a nested scan, for example 50 ids
		// times 50 rows gives up to 2,500 comparisons.
		for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext();) {
			Integer rule_id = (Integer) order_iter.next();
			for (Iterator iter = rules.iterator(); iter.hasNext();) {
				RuleItemImpl returnable_rule = (RuleItemImpl) iter.next();
				if (returnable_rule.getId().intValue() == rule_id.intValue()) {
					returnedRules.add(returnable_rule);
					break;
				}
			}
		}

		return returnedRules;

	}

	
	/**
	 * Find the rules and pre-requiste/co-condition rules for the given rules of interest
	 * in production in execution order
	 */	
	@Override
	public List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest, Long businessUnitId)
			throws ServiceException {
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest, Workflow.PRODUCTION, Workflow.PRODUCTION, null, businessUnitId);
	}

	
	/**
	 * Find the rules and pre-requiste/co-condition rules for the given rules of interest in testing in execution order
	 */
	@Override
	public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest, Long businessUnitId)
			throws ServiceException {
		// this is used by rule estimation with TESTING lookup thru. 
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId);
	}

	
	/**
	 * Get rules, along with their pre-requisites/co-conditions, in execution order. This
	 * is used by rule testing.
	 */
	@Override
	public List<RuleItem> getRulesInRuleTestExecutionOrder(String ruleIdStr, Long businessUnitId)
			throws ServiceException {
		// A non-numeric ruleIdStr throws NumberFormatException before any lookup.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(Arrays.asList(new Integer[] { new Integer(ruleIdStr) }),
																  Workflow.CODING, Workflow.PRODUCTION, getUser(), businessUnitId);
	}

	
	@Override
	public List<RuleItem> getRulesInExportFamily(Collection<RuleItem> rulesOfInterest, Workflow lookThruFrom, Long businessUnitId) 
			throws ServiceException {
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder((List) rulesOfInterest, lookThruFrom, Workflow.PRODUCTION, null, businessUnitId);
	}

	
	@Override
	public List<RuleItem> getRulesInPromotionOrder(Collection rules, Workflow targetWorkflow, Long businessUnitId)
			throws ServiceException {
		// Promotion does not expand the selection. Only the given rules are returned, ordered and
		// checked for unresolved and circular dependencies.
		return getRulesOfInterestInExectionOrder(rules, targetWorkflow, Workflow.PRODUCTION, false, businessUnitId);
	}

    
    @Override
    public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException {
        return _dao.getAll("getAllMultiOrgNodes", null, ITypeLiteral.MAP_SO.refClass());
    }

}
