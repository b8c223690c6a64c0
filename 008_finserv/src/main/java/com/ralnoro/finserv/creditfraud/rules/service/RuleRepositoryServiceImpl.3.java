/*
 * Collects rules, expands a selection with the rules it relies on, and returns them in
 * dependency-respecting execution order. Rule data comes from named `_dao` queries;
 * `DependencyGraph` does the sorting and the checks for missing or circular dependencies. Most
 * public entry points go through `getRulesOfInterestWithCoAndPreReqsInExecutionOrder`. That method
 * builds the closure of selected rules, their pre-requisites and the rules that set variables they
 * use. It then hands the result to `getRulesOfInterestInExectionOrder` for validation and
 * ordering. Debug logging depends on `_isDebug`.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemSelection;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl
	implements RuleRepositoryService, SystemNoteCodes {

	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Read once when the instance is built, so a later change to the log level is not seen by this
	 * object.
	 */
	private final boolean _isDebug = log.isDebugEnabled();

	@Override
	public void getRulesInExecutionOrder(RuleType ruleType, List<RuleItem> productionRules, List<RuleItem> testingRules, String multiOrgNodeKey) throws AuthorizationException {

		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = { Workflow.PRODUCTION };
		Workflow[] workflows;

		// A null `testingRules` restricts the dependency query to the `PRODUCTION` workflow, while
		// a non-null list adds `TESTING` as well.
		if(testingRules != null) workflows = bothWorkflows;
		else workflows = productionOnlyWorkflow;

		Map params = new HashMap();
    	params.put("workflows", workflows);
    	params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        // The node key is put in the query parameters only when one is given.
        if(multiOrgNodeKey != null) params.put("multiOrgNodeKey", multiOrgNodeKey);
        params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
		List ruleList = _dao.retrieveList("getRuleDependencyInfo", params);
		// The graph turns the dependency rows into a sorted list of rule ids, and that list alone
		// fixes the order of both output lists.
		List allRuleIds = (new DependencyGraph(ruleList, 1)).getSorted(ruleType, null);

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List rules = _dao.retrieveList("getRulesForId", params);


		// `getRulesForId` does not return rows in graph order, so rules are indexed by id here and
		// then re-read in `allRuleIds` order below.
		Map ruleMap = new HashMap();
		for(Iterator rulesIter = rules.iterator(); rulesIter.hasNext(); ) {
			RuleItem rule = (RuleItem)rulesIter.next();
			ruleMap.put(rule.getId(), rule);
			}


		for(Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext(); ) {
			Integer ruleId = (Integer)order_iter.next();
			RuleItemImpl rule = (RuleItemImpl)ruleMap.get(ruleId);
			if(rule.getId().intValue() == ruleId.intValue()) {
				// Membership is decided by comparing the rule's workflow state string with the
				// `TESTING` state. Every other state goes to `productionRules`, and each list
				// keeps the graph order.
				if(Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
					testingRules.add(rule);
					}
				else productionRules.add(rule);
				}
			}
		}

	/**
	 * Requires a non-null collection of `RuleItem`. Without dependencies it returns the rules
	 * sorted by `RuleExecutionOrderComparator`. Otherwise it queries dependency rows and builds a
	 * graph. It gathers every unresolved or circular case into one exception before throwing, then
	 * returns the rules in graph order. With `expandSelection` the whole graph is returned, not
	 * just the given ids.
	 */
	private List getRulesOfInterestInExectionOrder(Collection rulesOfInterest,  Workflow lookthruFrom, Workflow lookthruTo, boolean expandSelection, Long businessUnitId) throws ServiceException {

		if(rulesOfInterest.size() == 0) return new ArrayList();

		// Keeps the ids in input order for `getOnlyTheseRulesSorted` when the selection is not
		// expanded.
		int[] ruleIds = new int[rulesOfInterest.size()];

		boolean hasDependencies = false;
		Workflow found = null;
		RuleType ruleType = null;
		int ii = 0;
		for(Iterator it = rulesOfInterest.iterator(); it.hasNext(); ) {
			RuleItem rule = (RuleItem)it.next();
			ruleIds[ii++] = rule.getId();
			Set ruleDependencies = rule.getRuleDependencies();
    		if( ruleDependencies.size() != 0 ) hasDependencies = true;

			// `found` is the first rule's workflow. A later rule with a different workflow is an
			// error only when no explicit `lookthruFrom` is given.
			if(found == null) found = rule.getWorkflow();
			else if(rule.getWorkflow() != found) {
				if(lookthruFrom == null) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.noLookthruFrom.txt"));
					}
				}

			RuleType nextRuleType = rule.getRuleType();
			// Keeps the rule type with the highest execution order. For example, rules whose types
			// have orders 2, 5 and 3 leave `ruleType` at the order-5 type, and that value bounds
			// the dependency query.
			if(ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder()) ruleType = nextRuleType;
			}

		List ruleList;
		List allRuleIds = new ArrayList();
		for(Iterator it = rulesOfInterest.iterator(); it.hasNext(); ) {
			RuleItem rule = (RuleItem)it.next();
			allRuleIds.add(rule.getId());
			}

		// If no rule of interest has dependencies, the graph is skipped and the fetched rows are
		// sorted by comparator alone.
		if(! hasDependencies) {
			Map params = new HashMap();
			// First get the rule into a list
			params = new HashMap();
			params.put("ruleIds", allRuleIds);
			List rules = _dao.retrieveList("getRulesForId", params);
			Collections.sort(rules, new RuleExecutionOrderComparator());
			return rules;
			}
		else if(_isDebug) log.info("HasDependencies: "+allRuleIds);

		Workflow[] lookthru = null;
		// The look-thru path starts at the caller's `lookthruFrom` when given, otherwise at the
		// workflow shared by all rules.
		if(lookthruFrom == null) {
			lookthru = found.getLookThruPath(lookthruTo);
			}
		else {
			lookthru = lookthruFrom.getLookThruPath(lookthruTo);
			}

		Map params = new HashMap();
    	params.put("workflows", Arrays.asList(lookthru));
    	params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    	params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        params.put("ruleIds", allRuleIds);
    	params.put("businessUnitId",businessUnitId);
		ruleList = _dao.retrieveList("getRuleDependencyInfo", params);
		if(_isDebug)log.info("Unordered rules with dependencies: "+display(ruleList));

		DependencyGraph dag = new DependencyGraph(ruleList, rulesOfInterest, 2);

		// All rules with unresolved immediate priors are collected first, so one exception reports
		// every such rule at once. The circular check further down runs only after this one
		// passes.
		UnsatisfiedDependencyException unsatisfiedDependencyException = new UnsatisfiedDependencyException();
		for(Iterator it = rulesOfInterest.iterator(); it.hasNext(); ) {
			RuleItem ruleItem = (RuleItem)it.next();
			List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
			if(elements != null) {
				unsatisfiedDependencyException.addRule(ruleItem, elements);
				}
			}
		if(unsatisfiedDependencyException.hasRules()) {
			throw unsatisfiedDependencyException;
			}

		CircularDependencyException circularDependencyException = new CircularDependencyException();
		for(Iterator it = rulesOfInterest.iterator(); it.hasNext(); ) {
			RuleItem ruleItem = (RuleItem)it.next();
			List elements = dag.testForCircularDependencies(ruleItem.getId());
			if(elements != null) {
				circularDependencyException.addRule(ruleItem, elements);
				}
			}
		if(circularDependencyException.hasRules()) {
			throw circularDependencyException;
			}

		// Without expansion only the original ids are sorted. With it, every rule in the graph,
		// including extra rows from the query, is returned.
		if(! expandSelection) allRuleIds = dag.getOnlyTheseRulesSorted(ruleIds);
		else allRuleIds = dag.getSorted();

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List rules = _dao.retrieveList("getRulesForId", params);
		if(_isDebug) log.info("Retrieved unsorted rules: "+StringUtils.join(rules, "\n"));

		List returnedRules = new ArrayList();
		// Rebuilds the fetched rules in graph order by a linear search for each id. An id with no
		// fetched row is silently left out.
		for(Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext(); ) {
			Integer ruleID = (Integer)order_iter.next();
			for(Iterator iter = rules.iterator(); iter.hasNext(); ) {
				RuleItemImpl returnable_rule = (RuleItemImpl)iter.next();
				if(returnable_rule.getId().intValue() == ruleID.intValue()) {
					returnedRules.add(returnable_rule);
					break;
					}
				}
			}

		return returnedRules;
		}

	@Override
	public List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest, Long businessUnitId) throws ServiceException {
		// Estimation on production looks through the `PRODUCTION` workflow only and ignores
		// checkouts, since no checkout user is passed.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest, Workflow.PRODUCTION,Workflow.PRODUCTION, null, businessUnitId);
		}

	@Override
	public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest, Long businessUnitId) throws ServiceException {
		// Same as the production variant, but looks through from `TESTING` up to `PRODUCTION`.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId);
		}


	/**
	 * Get the Rules in execution order required for testing the given rule.
	 * This will get the rule, plus any required pre-requisite rules that are further up the workflow hierarchy (eg Testing, Production)
	 */
	@Override
	public List<RuleItem> getRulesInRuleTestExecutionOrder(String ruleIdStr, Long businessUnitId) throws ServiceException {
		// `ruleIdStr` must parse as an integer, or `new Integer` throws `NumberFormatException`.
		// The look-through starts at `CODING` and passes the current user so that user's
		// checked-out rules can be included.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(Arrays.asList(new Integer[] { new Integer(ruleIdStr) }), Workflow.CODING, Workflow.PRODUCTION, getUser(), businessUnitId);
		}


	@Override
	public List getRulesInExportFamily(Collection rulesOfInterest, Workflow lookThruFrom, Long businessUnitId) throws ServiceException {
		// The collection is cast, so callers must pass a `List`.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder((List)rulesOfInterest, lookThruFrom, Workflow.PRODUCTION, null, businessUnitId);
		}


	@Override
	public List getRulesInPromotionOrder(Collection rules, Workflow targetWorkflow, Long businessUnitId) throws ServiceException {
		// Promotion orders only the given rules: there is no pre-requisite or variable expansion
		// and `expandSelection` is false.
		return getRulesOfInterestInExectionOrder(rules, targetWorkflow, Workflow.PRODUCTION, false, businessUnitId);
		}

	@Override
    public List getMultiOrgNodes() throws ServiceException {
    	return _dao.retrieveList("getAllMultiOrgNodes", null);
    	}

	/**
	 * Builds the set of rules needed to run the selection: each selected rule, its pre-requisites,
	 * and every rule that sets a variable a rule in the set uses, applied transitively. It orders
	 * that set, records variable setters as weak dependencies, and checks the ordered list against
	 * the unordered one.
	 */
	private List<RuleItem> getRulesOfInterestWithCoAndPreReqsInExecutionOrder(List selectedRules, Workflow lookthruFrom, Workflow lookthruTo, String checkoutUser, Long businessUnitId) throws ServiceException {

		if(_isDebug) log.info("getRulesOfInterestWithCoAndPreReqsInExecutionOrder: selectedRuleIds="+ StringUtils.join(selectedRules, " ")+" lookthruFrom="+lookthruFrom+" lookthruTo="+lookthruTo+" checkoutUser="+checkoutUser);

		List<RuleItem> orderedRuleItems;
		// Null or empty input gives an empty list without touching the database.
		if ((selectedRules == null) || (selectedRules.size() == 0)) {
			orderedRuleItems = new ArrayList<RuleItem>();
			return orderedRuleItems;
			}

		// convert input list to string list if needed
		List<String> selectedRuleIds = new ArrayList<String>();
		Iterator it = selectedRules.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			// A `String` element makes the whole input list be used unchanged, and ids gathered
			// before it are dropped. Any element not matched by the checks below is cast to
			// `Integer`.
			if (obj instanceof String) {
				selectedRuleIds = (List<String>)selectedRules;
				break;
				}
			else if (obj instanceof RuleItem) {
				selectedRuleIds.add(((RuleItem)obj).getId().toString());
				}
			else if (obj instanceof RuleItemSelection) {
				selectedRuleIds.add(((RuleItemSelection)obj).getId().toString());
				}
			else if (obj instanceof RuleItemListEntry) {
				selectedRuleIds.add(((RuleItemListEntry)obj).getId().toString());
				}
			else selectedRuleIds.add(((Integer)obj).toString());
			}

		Map params = new HashMap();
		// The workflows travel to the queries as their look-thru order numbers, and `checkoutUser`
		// may be null.
		params.put("lookthruFrom", new Integer(lookthruFrom.getLookThruOrder()));
		params.put("lookthruTo", new Integer(lookthruTo.getLookThruOrder()));
		params.put("checkoutUser", checkoutUser);
		params.put("selectedRuleIds", selectedRuleIds);

		// Ids are turned into strings so they match the string ids in `selectedRuleIds`. Rows
		// missing either id are skipped, and the set removes duplicate pre-requisites.
		List<Map<String, Integer>> rulePreList = _dao.retrieveList("getRulePreReqsForState", params);
		Map<String, Set<String>> ruleToPreRules = new HashMap<String, Set<String>>();
		it = rulePreList.iterator();
		while(it.hasNext()) {
			Map<String, Object> row = (Map<String, Object>)it.next();
			String ruleId = row.get("RULE_ID") == null ? null : row.get("RULE_ID").toString();
			if (ruleId == null) continue;
			String preRuleId = row.get("PRE_RULE_ID") == null ? null : row.get("PRE_RULE_ID").toString();
			if (preRuleId == null) continue;

			Set<String> preRules = (Set<String>)ruleToPreRules.get(ruleId);
			if (preRules == null) {
				preRules = new HashSet<String>();
				ruleToPreRules.put(ruleId, preRules);
				}
			preRules.add(preRuleId);
			}
		if(_isDebug) log.info("ruleToPreRulesMap: "+StringUtils.join(ruleToPreRules, "\n\t"));

		List<Map<String, Integer>> ruleVarList = _dao.retrieveList("getRuleVariablesForState", params);
		if(_isDebug) log.info("ruleVarList: "+StringUtils.join(ruleVarList, "\n\t"));
		Map<Integer, Set<String>> varToSettingRules = new HashMap<Integer, Set<String>>();
		Map<String, Set<Integer>> ruleToUsedVars = new HashMap<String, Set<Integer>>();

		it = ruleVarList.iterator();
		while(it.hasNext()) {
			Map<String, Integer> row = (Map<String, Integer>)it.next();
			Integer varId = null;
			// FIELD_ID comes back as a Long
			Object fid = row.get("FIELD_ID");
			if (fid != null) {
				// A non-null `FIELD_ID` is cast to `Long`, so another numeric type here would
				// throw `ClassCastException`.
				varId = ((Long)fid).intValue();
				}
			String ruleId = row.get("RULE_ID") == null ? null : row.get("RULE_ID").toString();

			if (ruleId == null || varId == null) continue;

			// Only `UPDATE_IND` equal to "1" makes the rule a setter of the variable. Every row,
			// setter or not, still records the variable as used by the rule just below.
			if ("1".equals(row.get("UPDATE_IND"))) {
				Set<String> settingRules = (Set<String>)varToSettingRules.get(varId);
				if (settingRules == null) {
					settingRules = new HashSet<String>();
					varToSettingRules.put(varId, settingRules);
					}
				settingRules.add(ruleId);
				}

			Set<Integer> setVars = (Set<Integer>)ruleToUsedVars.get(ruleId);
			if (setVars == null) {
				setVars = new HashSet<Integer>();
				ruleToUsedVars.put(ruleId, setVars);
				}
			setVars.add(varId);
			}
		if(_isDebug) log.info("ruleToSetVarsMap: "+StringUtils.join(ruleToUsedVars, "\n\t"));
		if(_isDebug) log.info("varToSettingRulesMap: "+StringUtils.join(varToSettingRules, "\n\t"));

		// Worklist closure. Each pass moves one id from unresolved to resolved and queues its
		// pre-requisites and the setters of its variables unless already seen, so every id is
		// handled once and the loop ends. Example: selected 7 uses variable 3 set by rule 9, and 9
		// has pre-requisite 4, giving resolved {7, 9, 4}.
		Set<String> resolvedRuleIds = new HashSet<String>();
		Set<String> unresolvedRuleIds = new HashSet<String>();
		unresolvedRuleIds.addAll(selectedRuleIds);

		// These counters only feed the debug log lines.
		int outerLoop = 0;
		int preLoop = 0;
		int varLoop = 0;
		int ruleLoop = 0;
		while (unresolvedRuleIds.size() > 0) {
			String ruleId = (String)unresolvedRuleIds.iterator().next();
			unresolvedRuleIds.remove(ruleId);
			resolvedRuleIds.add(ruleId);

			Set<String> preRuleIds = ruleToPreRules.get(ruleId);
			if(_isDebug) log.info("Unresolved="+unresolvedRuleIds+" resolved="+resolvedRuleIds+" preRuleIds="+preRuleIds);
			if (preRuleIds != null && preRuleIds.size() > 0) {
				for (Iterator it1 = preRuleIds.iterator(); it1.hasNext();) {
					String rid = (String)it1.next();
					if ((! resolvedRuleIds.contains(rid))
							&& (! unresolvedRuleIds.contains(rid)))
						unresolvedRuleIds.add(rid);
					if(_isDebug) log.info("Outer="+outerLoop+",pre="+preLoop+",var="+varLoop+",rule="+ruleLoop+": "+unresolvedRuleIds+" / "+resolvedRuleIds);
					preLoop++;
					}
				}

			Set<Integer> setVars = ruleToUsedVars.get(ruleId);
			if (setVars != null && setVars.size() > 0) {
				for (Iterator it1 = setVars.iterator(); it1.hasNext();) {
					Integer vid = (Integer)it1.next();
					Set settingRuleIds = (Set)varToSettingRules.get(vid);
					if (settingRuleIds != null && settingRuleIds.size() > 0) {
						for (Iterator it2 = settingRuleIds.iterator(); it2.hasNext();) {
							String rid = (String)it2.next();
							if ((! resolvedRuleIds.contains(rid))
									&& (! unresolvedRuleIds.contains(rid)))
								unresolvedRuleIds.add(rid);
							if(_isDebug) log.info("Outer="+outerLoop+",pre="+preLoop+",var="+varLoop+",rule="+ruleLoop+": "+unresolvedRuleIds+" / "+resolvedRuleIds);
							ruleLoop++;
							}
						} 
					varLoop++;
					}
				}
			outerLoop++;
			} 
		if(_isDebug) log.info("resolvedRuleIds (Outer="+outerLoop + ",pre=" + preLoop
				+ ",var=" + varLoop + ",rule=" + ruleLoop + ": "
				+ resolvedRuleIds);

		List unorderedRuleItems  = getRuleItems(new ArrayList(resolvedRuleIds));

		if(_isDebug) log.info("unorderedRuleItems: \n\t"+StringUtils.join(unorderedRuleItems, "\n\t"));

		// The closure is already complete, so it is ordered without further expansion, using the
		// caller's `lookthruFrom`.
		orderedRuleItems = getRulesOfInterestInExectionOrder(unorderedRuleItems, lookthruFrom, Workflow.PRODUCTION, false, businessUnitId);

		if(_isDebug) log.info("orderedRuleItems: \n\t"+StringUtils.join(orderedRuleItems, "\n\t"));
		// Indexes the ordered rules by id so that setters can be looked up in the loop below.
		Map<Integer, RuleItem> orderRuleItemMap = new HashMap<Integer, RuleItem>();
        for (Iterator it2 = orderedRuleItems.iterator(); it2.hasNext();) {
        	RuleItem rule = (RuleItem)it2.next();
        	orderRuleItemMap.put(rule.getId(), rule);
        }

        // For each ordered rule, every rule in the ordered list that sets one of its variables is
        // added to its weak dependencies. Setters outside the ordered list are skipped.
        for (Iterator it2 = orderedRuleItems.iterator(); it2.hasNext();) {
        	RuleItem rule = (RuleItem)it2.next();
        	String ruleId = rule.getId().toString();

			Set setVars = ruleToUsedVars.get(ruleId);
			if (setVars != null && setVars.size() > 0) {
				for (Iterator it1 = setVars.iterator(); it1.hasNext();) {
					Integer vid = (Integer)it1.next();
					Set settingRuleIds = (Set)varToSettingRules.get(vid);
					if (settingRuleIds != null && settingRuleIds.size() > 0) {
						for (Iterator it3 = settingRuleIds.iterator(); it3.hasNext();) {
							String rid = (String)it3.next();
							// Setter ids were kept as strings and are parsed back to match the
							// `Integer` keys of the map.
							Integer rId = Integer.parseInt(rid);
							RuleItem settingRule = (RuleItem) orderRuleItemMap.get(rId);
							if(settingRule != null) {
								Collection weakDependencies = rule.getWeakDependencies();
								weakDependencies.add(settingRule);
							}
						}
					}
				}
			}
        }

		// With equal sizes, every unordered rule must be in the ordered list by `equals`,
		// otherwise a `ServiceException` reports the rule id and both lists. With different sizes,
		// the mismatch is only logged and the ordered list is still returned.
		if (unorderedRuleItems.size() == orderedRuleItems.size() ) {
			for(Iterator it1 = unorderedRuleItems.iterator(); it1.hasNext(); ) {
				RuleItem uorderedRule = (RuleItem)it1.next();
				if(! orderedRuleItems.contains(uorderedRule)) {
					throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.ruleNotInOrderedList.fmt.txt", new String[] { (uorderedRule.getId() + ""), ("\n\t" + StringUtils.join(orderedRuleItems, "\n\t")), ("\n\t" + StringUtils.join(unorderedRuleItems, "\n\t")) }));
					}
				}
			if(_isDebug) log.info("Ordered and unordered lists of rules match");
			return orderedRuleItems;
		}
		log.error(new StringBuilder().append("Different number of rules from pre-req service than from co-req service:\norderedRuleItems: \n\t").append(StringUtils.join(orderedRuleItems, "\n\t")).append("unorderedRuleItems: ").append("\n\t").append(StringUtils.join(unorderedRuleItems, "\n\t")).toString());
		return orderedRuleItems;
	}

	@Override
	public Collection importRules(Document ruleDoc, BusinessUnitItem workingBusinessUnitItem) throws ServiceException, OptimisticLockException {
		if(_isDebug) log.info("Enter importRules: "+ruleDoc);
		// A new `RuleBuilder` is made for each call, and the builder does all the parsing and
		// storing.
		RuleBuilder builder = new RuleBuilder();
		Collection rules = builder.importRules(ruleDoc, workingBusinessUnitItem);
		if(_isDebug) log.info("Exit importRules: "+rules);
		return rules;
	}

	@Override
    public RuleVariable newRuleVariable(Integer variableId, String updateInd, String userVarInd) throws ServiceException {
    	// Builds the variable from the three given values.
    	RuleVariableImpl ruleVariable = new RuleVariableImpl(variableId, updateInd, userVarInd);
    	return ruleVariable;
       	}

}
