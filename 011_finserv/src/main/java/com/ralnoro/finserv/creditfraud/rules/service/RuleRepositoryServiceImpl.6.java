package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
		RuleRepositoryService {

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger log = LogManager.getLogger(this.getClass().getName());
	/**
	 * This is read once when the service is built, so changing the log level at runtime does not
	 * turn these messages on or off.
	 */
	private final boolean _isDebug = log.isTraceEnabled();

	private NoteHelper noteHelper;

	/**
	 * Checks that the dependee rule can be depended on by the depender rule:
	 * the multi-org nodes must be on one branch, the dependee must not run
	 * after the depender, and for every component type both rules share, at
	 * least one component value must match.
	 */
	private void checkForBadDependency(RuleItem dependerRule, RuleItem dependeeRule)
			throws MismatchedAttributeDependencyException, ServiceException {
		Integer dependerBaseId = dependerRule.getBaseRuleId();
		Integer dependeeBaseId = dependeeRule.getBaseRuleId();
		String dependeeMorg = dependeeRule.getMultiOrgNode().getKey().trim();
		String dependerMorg = dependerRule.getMultiOrgNode().getKey().trim();
		// Two multi-org keys are on one branch when either trimmed key is a prefix of the other,
		// so "A.B" and "A.B.C" pass in both directions while "A.B" and "A.C" fail. Trailing blanks
		// in the keys never affect the result.
		if (!dependeeMorg.startsWith(dependerMorg) && !dependerMorg.startsWith(dependeeMorg))
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.MULTI_ORG_TYPE);
		}
		if (_isDebug)
		{
			log.info("Morgs match: dependeeRule " + dependeeBaseId + "=" + dependeeMorg + " dependerRule "
					+ dependerBaseId + "=" + dependerMorg);
		}
		int dependeeRuleTypeOrder = dependeeRule.getRuleType().getExecutionOrder();
		int dependerRuleTypeOrder = dependerRule.getRuleType().getExecutionOrder();
		// The checks form a cascade. Order type is compared only when the rule type orders are
		// equal, and priority only when the order types are also equal. A dependee that ties the
		// depender at every level passes.
		if (dependeeRuleTypeOrder > dependerRuleTypeOrder)
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_TYPE_ORDER);
		}
		if (_isDebug)
		{
			log.info("Rule type order OK: dependeeRule " + dependeeBaseId + "=" + dependeeRuleTypeOrder
					+ " dependerRule " + dependerBaseId + "=" + dependerRuleTypeOrder);
		}
		int dependeeOrderType = dependeeRule.getExecutionOrderType();
		int dependerOrderType = dependerRule.getExecutionOrderType();
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder && dependeeOrderType > dependerOrderType)
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_ORDER_TYPE);
		}
		if (_isDebug)
		{
			log.info("Order type OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderType + " dependerRule "
					+ dependerBaseId + "=" + dependerOrderType);
		}
		int dependeeOrderPrty = dependeeRule.getExecutionOrderPriority();
		int dependerOrderPrty = dependerRule.getExecutionOrderPriority();
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder && dependeeOrderType == dependerOrderType
				&& dependeeOrderPrty > dependerOrderPrty)
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_ORDER_PRTY);
		}
		if (_isDebug)
		{
			log.info("Order prty OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderPrty + " dependerRule "
					+ dependerBaseId + "=" + dependerOrderPrty);
		}
		Map<String, Set<String>> dependeeCompTypes = getDependeeComponentTypesMap(dependeeRule);
		Map<String, Set<String>> dependerCompTypes = getDependeeComponentTypesMap(dependerRule);
		// Only component types present in both rules are compared. A type used by just one of them
		// never causes a mismatch. For each shared type, one common value is enough: depender MCC
		// {5411, 5812} with dependee MCC {5812} passes, but with dependee MCC {7995} it fails with
		// COMPONENTS_TYPE.
		componentTypes:
		for (String dependerCompType : dependerCompTypes.keySet())
		{
			Set<String> dependeeCompValues = dependeeCompTypes.get(dependerCompType);
			if (dependeeCompValues == null)
			{
				// component type not used by the dependee, nothing to compare
				continue;
			}
			Set<String> dependerCompValues = dependerCompTypes.get(dependerCompType);
			for (String dependerCompValue : dependerCompValues)
			{
				if (dependeeCompValues.contains(dependerCompValue))
				{
					// The labeled continue skips the exception and moves on to the next component
					// type as soon as one value matches.
					continue componentTypes;
				}
			}
			MismatchedAttributeDependencyException madx = new MismatchedAttributeDependencyException(dependeeRule,
					dependerRule, MismatchedAttributeDependencyException.Type.COMPONENTS_TYPE);
			madx.setMismatchedComponentType(dependerCompType);
			madx.setDependeeComponentValues(dependeeCompValues);
			madx.setDependerComponentValues(dependerCompValues);
			throw madx;
		}
	}

	private Map<Integer, RuleItem> getRulesOfInterestMap(Collection<RuleItem> rulesOfInterest)
	{
		Map<Integer, RuleItem> rulesOfInterestMap = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleOfInterest : rulesOfInterest)
		{
			// A later rule with the same base rule id replaces an earlier one.
			rulesOfInterestMap.put(ruleOfInterest.getBaseRuleId(), ruleOfInterest);
		}
		return rulesOfInterestMap;
	}

	/**
	 * Groups the component values of a rule by component type.
	 */
	private Map<String, Set<String>> getDependeeComponentTypesMap(RuleItem dependeeRule)
	{
		Map<String, Set<String>> dependeeCompTypes = new HashMap<String, Set<String>>();
		for (Component dependeeComp : dependeeRule.getComponents())
		{
			String dependeeCompType = dependeeComp.getComponentType();
			Set<String> compValues = dependeeCompTypes.get(dependeeCompType);
			if (compValues == null)
			{
				// The assignment inside put keeps a reference to the new set, so the add below
				// fills the set stored in the map. Duplicate values collapse into one entry.
				dependeeCompTypes.put(dependeeCompType, compValues = new HashSet<String>());
			}
			compValues.add(dependeeComp.getComponentValue());
		}
		return dependeeCompTypes;
	}

	/**
	 * Returns the rules of the working business unit, keyed by base rule id, in the
	 * target workflow and in the workflows that follow it.
	 */
	private Map<Integer, RuleItem> getRuleItemsForWorkflow(Workflow targetWorkflow) throws ServiceException
	{
		// Coding gives CODING, TESTING and PRODUCTION. Production gives PRODUCTION only. Any other
		// state gives TESTING and PRODUCTION. The state must be non-null, because equals is called
		// on it.
		List<Workflow> workflows = new ArrayList<Workflow>();
		String targetState = targetWorkflow.getState();
		if (targetState.equals("Coding"))
		{
			workflows.add(Workflow.CODING);
		}
		if (!targetState.equals("Production"))
		{
			workflows.add(Workflow.TESTING);
		}
		workflows.add(Workflow.PRODUCTION);
		Map params = new HashMap();
		params.put("workflows", workflows.toArray(new Workflow[0]));
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		List<RuleItem> targetRuleItems = _dao.getAll("getRules", params, RuleItem.class);
		Map<Integer, RuleItem> rulesInTarget = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleInTarget : targetRuleItems)
		{
			// When several workflows hold a rule with the same base rule id, the one returned last
			// by getRules is kept.
			rulesInTarget.put(ruleInTarget.getBaseRuleId(), ruleInTarget);
		}
		return rulesInTarget;
	}

	/**
	 * Collects the unresolved immediate priors and the circular dependency path of
	 * the rule for the target workflow.
	 * @throws ServiceException 
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#testTargetWorkflowDependencies(RuleItem, Workflow, boolean, List, List)
	 */
	@Override
	public void testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow, boolean includeRequested,
			List missingPriors, List circularPath) throws ServiceException{
		RuleItemImpl ruleItem = (RuleItemImpl) rule;
		Set ruleDependencies = rule.getRuleDependencies();
		// With no dependencies, missingPriors and circularPath are left untouched.
		if (ruleDependencies.size() == 0) {
			return;
		}
		List<DependencyGraphInputValues> ruleList = null;
		Integer executionOrder = rule.getRuleType().getExecutionOrder();
		Integer ruleId = rule.getId();
		String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();

		Map params = new HashMap();
		params.put("ruleTypeExecutionOrder", executionOrder);
		params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
		params.put("ruleId", ruleId);
		params.put("user", rule.getCheckoutUser());

		// A target outside these three workflows returns before any query, leaving both lists
		// untouched.
		if (targetWorkflow == Workflow.CODING)
		{
			Workflow[] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		}
		else if (targetWorkflow == Workflow.TESTING)
		{
			Workflow[] workflows = {Workflow.TESTING, Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));				
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		}
		else if (targetWorkflow == Workflow.PRODUCTION)
		{
			Workflow[] workflows = {Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));				
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		}
		else
		{
			return;
		}

		DependencyGraph dag = new DependencyGraph(ruleList, 2);

		// A null list means the caller does not want this result. Results are appended to what the
		// list already holds.
		if (missingPriors != null)
		{
			List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
			if (elements != null)
			{
				missingPriors.addAll(elements);
			}
		}

		if (circularPath != null)
		{
			List elements = dag.testForCircularDependencies(ruleItem.getId());
			if (elements != null)
			{
				circularPath.addAll(elements);
			}
		}
	}

	public final NoteHelper getNoteHelper() {
		return noteHelper;
	}

	public final void setNoteHelper(NoteHelper noteHelper) {
		this.noteHelper = noteHelper;
	}

	@Override
	public void setRuleDeployedDate(List<RuleItemListEntry> rules) {
		// A rule with no row here gets a null date and is marked not deployed. Ids are matched
		// with equals, so the ruleId values in the rows must be the same type as item.getId().
		// Otherwise no rule would ever match. If one ruleId appears in several rows, the last row
		// wins.
		List<Map<String,Object>> deployedRules = _dao.getAll("getLastDeployedDateForRules", Collections.emptyMap(), ITypeLiteral.MAP_SO.refClass());
		Map deploymentMap = new HashMap();
		Iterator iter = deployedRules.iterator();
		while (iter.hasNext()) {
			Map deployment = (Map) iter.next();
			deploymentMap.put(deployment.get("ruleId"), deployment.get("lastDeployedDate"));
		}
		iter = rules.iterator();
		while (iter.hasNext()) {
			RuleItemListEntry item = (RuleItemListEntry) iter.next();
			Date deploymentDate = (Date) deploymentMap.get(item.getId());
			item.setDateDeployed(deploymentDate);
			item.setIsDeployed(deploymentDate != null);
		}
	}

	private String display(Collection c)
	{
		return StringUtils.toString(c, "\n");
	}

	private String display(Map m)
	{
		return StringUtils.toString(m, "\n");
	}

	/**
	 * Defines an inner class for comparing the execution order of 2 rules. Rules are
	 * compared by rule type execution order, execution order type, execution order
	 * priority, exit rule flag, base rule id and workflow order, in that sequence.
	 * compare returns -1 if rule 1 comes first, 1 if rule 2 comes first and 0 if all
	 * of these are equal.
	 */
	class RuleExecutionOrderComparator implements Comparator
	{
		/**
		 * Each key is compared in turn and the first difference decides the result. The method
		 * returns 0 only when all six keys are equal, so a sort keeps such rules in their incoming
		 * order.
		 */
		@Override
		public int compare(Object o1, Object o2)
		{
			RuleItemImpl rule1 = (RuleItemImpl) o1;
			RuleItemImpl rule2 = (RuleItemImpl) o2;
			int order1 = rule1.getRuleType().getExecutionOrder();
			int order2 = rule2.getRuleType().getExecutionOrder();
			if (order1 > order2)
			{
				return 1;
			}
			else if (order1 < order2)
			{
				return -1;
			}
			else
			{
				order1 = rule1.getExecutionOrderType();
				order2 = rule2.getExecutionOrderType();
				if (order1 > order2)
				{
					return 1;
				}
				else if (order1 < order2)
				{
					return -1;
				}
				else
				{
					// A null priority sorts as 0.
					order1 = ((rule1.getExecutionOrderPriority()==null)?0:rule1.getExecutionOrderPriority());
					order2 = ((rule2.getExecutionOrderPriority()==null)?0:rule2.getExecutionOrderPriority());
					if (order1 > order2)
					{
						return 1;
					}
					else if (order1 < order2)
					{
						return -1;
					}
					else
					{
						// Exit rules sort before the other rules at this point.
						order1 = (rule1.getActionExitRules()?0:1);
						order2 = (rule2.getActionExitRules()?0:1);
						if (order1 > order2)
						{
							return 1;
						}
						else if (order1 < order2)
						{
							return -1;
						}
						else
						{
							order1 = rule1.getBaseRuleId();
							order2 = rule2.getBaseRuleId();
							if (order1 > order2)
							{
								return 1;
							}
							else if (order1 < order2)
							{
								return -1;
							}
							else
							{
								order1 = rule1.getWorkflowOrder();
								order2 = rule2.getWorkflowOrder();
								if (order1 > order2)
								{
									return 1;
								}
								else if (order1 < order2)
								{
									return -1;
								}
								else
								{
									return 0;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public List<RuleItemListEntry> getRulesInBuild(Integer buildID)
			throws ServiceException {
		Map params = new HashMap();
		params.put("buildID", buildID);
		params.put("businessUnitIds",
				_authorizationManager.getBusinessUnitIds());
		// The page size is read as a string property and falls back to "1000".
		params.put("rule_max_rows_per_page", getRulesService().getProperty(
				"rule_max_rows_per_page", "1000"));
		return _dao.getAll("getRulesInBuild", params,
				RuleItemListEntry.class);
	}

	@Override
	public List<Map<String, Object>> getListOfFields(String ruleID,
			String getUserVariables) throws AuthorizationException {
		Map params = new HashMap();
		params.put("ruleID", ruleID);
		// Any non-null value, even "n", sends "y" to the query.
		if (getUserVariables != null)
			params.put("getUserVariables", "y");
		List<Map<String, Object>> listOfFields = _dao.getAll(
				"getRuleFields", params, ITypeLiteral.MAP_SO.refClass());
		return listOfFields;
	}
	
	@SuppressWarnings("unchecked")
	public List getTxnTables(String ruleID) throws ServiceException {
		/*
		 * Looks up the transaction tables of the rule. If none are found, the
		 * table names of the rule's transaction definition are used, with the
		 * _VXX suffix, plus the _IXX and _OXX suffixes when the interim input
		 * and outbound Xxx data sources exist.
		 */
		Map params = new HashMap();
		params.put("ruleID", ruleID);
		// A data source counts as present only when the result is exactly "true". Null or any
		// other value leaves out that suffix below.
		String oxxExists = (String) _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = (String) _dao.get("xxxExists", "1400##00", String.class);
		params.put("oxxExists", oxxExists);
		params.put("ixxExists", ixxExists);
		List<Map<String, Object>> txnTables = new ArrayList<Map<String, Object>>();
		txnTables = _dao.getAll("getTxnTables", params, ITypeLiteral.MAP_SO.refClass());
		// Table names come from the transaction definition only when the query finds no rows. A
		// name "TXN " yields TDRTABLENAME "TXN" and TDRTABLENAMEVXX "TXN_VXX".
		if (txnTables.size() == 0) {
			TransactionDefinition transaction = (TransactionDefinition) _dao.get("getTxnDefinitionForRule", params, TransactionDefinition.class);
			// Lookup tables for transaction definition
			List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
			for (int i = 0; i < tableNames.size(); i++) {
				Map tableName = new HashMap();
				String tableNameStr = tableNames.get(i).trim();
				tableName.put("TDRTABLENAME", tableNameStr);
				tableName.put("TDRTABLENAMEVXX", tableNameStr + "_VXX");
				if ("true".equals(ixxExists)) {
					tableName.put("TDRTABLENAMEIXX", tableNameStr + "_IXX");
				}
				if ("true".equals(oxxExists)) {
					tableName.put("TDRTABLENAMEOXX", tableNameStr + "_OXX");
				}
				txnTables.add(tableName);
			}
		}
		return txnTables;
	}

	/*
	 * Get rules that use a user variable
	 */
	@Override
	public List getUVRules(String buildId, String uv) {
		Map params = new HashMap();
		params.put("buildId", buildId);
		params.put("field_businessname", uv);
		return _dao.getAll("getUVRules", params, ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * A null list is replaced by a new one. Otherwise the caller's list is extended and returned.
	 */
	private List<Map<String,String>> getUserVariableFieldNames(List<Map<String,String>> listOfFields) throws ServiceException {
		
		if (listOfFields == null){
			listOfFields = new ArrayList<Map<String,String>>();
		}

		String engine = getRulesService().getSasAccessEngineName (RulesConstants.TransactionSource.TDR);
		// The engine name must match "DB2" exactly. That engine gets the single SEGMENT_DATA
		// field, and every other engine gets variable_data_00 through variable_data_07.
		if ("DB2".equals(engine)) {
			Map<String, String> variableData = new HashMap<String,String>();
			variableData.put("FIELDNAME", "SEGMENT_DATA");
			listOfFields.add(variableData);
		} else {
			Map<String,String> variable_data_00 = new HashMap<String,String>();
			variable_data_00.put("FIELDNAME", "variable_data_00");
			listOfFields.add(variable_data_00);
			Map<String,String> variable_data_01 = new HashMap<String,String>();
			variable_data_01.put("FIELDNAME", "variable_data_01");
			listOfFields.add(variable_data_01);
			Map<String,String> variable_data_02 = new HashMap<String,String>();
			variable_data_02.put("FIELDNAME", "variable_data_02");
			listOfFields.add(variable_data_02);
			Map<String,String> variable_data_03 = new HashMap<String,String>();
			variable_data_03.put("FIELDNAME", "variable_data_03");
			listOfFields.add(variable_data_03);
			Map<String,String> variable_data_04 = new HashMap<String,String>();
			variable_data_04.put("FIELDNAME", "variable_data_04");
			listOfFields.add(variable_data_04);
			Map<String,String> variable_data_05 = new HashMap<String,String>();
			variable_data_05.put("FIELDNAME", "variable_data_05");
			listOfFields.add(variable_data_05);
			Map<String,String> variable_data_06 = new HashMap<String,String>();
			variable_data_06.put("FIELDNAME", "variable_data_06");
			listOfFields.add(variable_data_06);
			Map<String,String> variable_data_07 = new HashMap<String,String>();
			variable_data_07.put("FIELDNAME", "variable_data_07");
			listOfFields.add(variable_data_07);
		}
		return listOfFields;
	}
}
