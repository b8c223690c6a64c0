/*
 * Serves the fraud-rule repository by running named queries through the inherited _dao and caching
 * what it reads: alert types by code, components, and components grouped by transaction acronym
 * and field. A batch-key resource bundle is read once by getBatchHeaderTrailerExpressions, which
 * sets four static fields together: the SAS macro text, the wrapped batch-key names, the
 * batch-related field names and the requisite-component map. getBatchRelatedFields,
 * getBatchKeysWrapped and getRequisiteComponents call it when their field is still null.
 * getRuleListEntriesInExecutionOrder orders rules with a DependencyGraph, then splits them into
 * the caller's testing and production lists.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the repository of fraud rules: looking up rules, alert types,
 * components and their requisites, batch keys, and the ordering of rules for
 * execution.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
		RuleRepositoryService, SystemNoteCodes {
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Captured once per instance, so the debug logging below, written at info level, ignores later
	 * changes to the log level.
	 */
	private final boolean _isDebug = log.isDebugEnabled();

	/**
	 * These static fields are shared by every instance. Null means the bundle has not been loaded
	 * yet, and all of them are assigned together at the end of getBatchHeaderTrailerExpressions.
	 */
	private static List<String> batchKeysWrapped = null;
	private static Set<String> batchRelatedFields = null;
	private static List<String> batchHeaderTrailerExpressions = null;
	private static volatile Map<String,Set<String>> requisiteComponents = null;
    /**
     * Keyed by the query's TRANACRO_FIELDNAME value, so lookups only hit when that value has the
     * form "acronym:field" that getRequisiteComponentsForAcronym builds. An empty map means "not
     * loaded", so an empty query result is fetched again on the next call.
     */
    Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<String, List<Long>>();

	/**
	 * Keyed by alert type code in query order. It is built on first use and never rebuilt, so a
	 * later change to webapp.enableXams has no effect on it.
	 */
	Map<String, AlertType> alertTypeCache;

	private List<Component> componentCache;

	/**
	 * Key is trimmed field name + ":" + trimmed value. It is built from componentCache on first
	 * lookup.
	 */
	private Map<String, Component> componentFromFieldValueCache;

	/**
	 * Merges the fixed keys and the per-field component id lists into one parameter map. A
	 * component field name matching "ruleIds" or "multiOrgNodeKey" would replace them, while keys
	 * put after putAll override a field of the same name.
	 */
	private List getEligibleRules(List ruleIds, String multiOrgNodeKey,
			Map<String, List<Long>> componentParams,
			int ruleTypeExecutionOrder, int preMainPostType,
			int preMainPostPrty) {
		Map params = new HashMap();
		params.put("ruleIds", ruleIds);
		params.put("multiOrgNodeKey", multiOrgNodeKey);

		// This is a collection of lists of IDs, one list per component type.
		params.putAll(componentParams);

		params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
		params.put("preMainPostType", preMainPostType);
		params.put("preMainPostPrty", preMainPostPrty);
		params.put("defaultRuleExecutionPriority",
				RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
				
		List ruleItemSelections = _dao.retrieveList(
				"getRuleItemSelectionForIds", params);

		return ruleItemSelections;
	}

	/**
	 * Groups the rule's component ids by component field name. For example, ids 5 and 9 on field A
	 * and id 12 on field B give {A=[5,9], B=[12]}.
	 */
	private Map<String, List<Long>> getComponentParamsForRule(RuleItem rule) {
		Map<String, List<Long>> compParms = new HashMap<String, List<Long>>();
		{
			List<Long> compValues = null;
			for (Iterator it = rule.getComponents().iterator(); it.hasNext();) {
				Component comp = (Component) it.next();
				String paramKey = comp.getComponentFieldName();
				compValues = compParms.get(paramKey);
				if (compValues == null) {
					// The assignment inside put lets the same list be filled on this pass and
					// found on later ones.
					compParms.put(paramKey, compValues = new ArrayList<Long>());
				}
				compValues.add(new Long(comp.getId()));
			}
		}

		if (_isDebug) {
			List<String> componentIds = new ArrayList<String>();
			List<Component> components = rule.getComponents();
			for (Component component : components) {
				componentIds.add(Long.toString(component.getId()));
			}
			log.info("Exiting getComponentParamsForRule: rule="
					+ rule.getBaseRuleId() + "." + rule.getVersion() + " "
					+ rule.getName() + " rule.componentIds()=" + componentIds
					+ " compParms=\n" + StringUtils.join(compParms, "\n"));
		}
		return compParms;
	}

	public RuleItemListEntry getRepositoryRule(Integer baseRuleId, Integer version)
	throws ServiceException {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("baseRuleId", baseRuleId);
	    params.put("version", version);
		RuleItemListEntry rule =  (RuleItemListEntry) _dao.get("getBaseRuleForVersion", params,
				RuleItemListEntry.class);
		return rule;
	}

	/**
	 * Synchronized so only one thread builds alertTypeCache. The property is read on every call,
	 * but only the first call's value shapes the query, and a null property counts as false.
	 */
	public synchronized Map<String, AlertType> getAllAlertTypeInfo()
			throws ServiceException {

		Boolean enableXams = _configurationService.getSystemPropertyValueAsBoolean(
				"webapp.enableXAMS");
		
		if (enableXams == null) {
			enableXams = false;
		}
	
		if (_isDebug) log.info(" enableXams=" + enableXams);

		if (alertTypeCache == null) {
			Map params = new HashMap();
			if (enableXams) {
				params.put("enableXams", "1");
			}
			List<AlertType> alertTypesList = _dao.getAll("getAllAlertTypeInfo",
					params, AlertType.class);
			alertTypeCache = new LinkedHashMap<String, AlertType>();
			for (Iterator<AlertType> it = alertTypesList.iterator(); it
					.hasNext();) {
				AlertType alertType = it.next();
				alertTypeCache.put(alertType.getCode(), alertType);
			}
		}
		if (_isDebug) 	log.info("alertTypeInfo=" + display(alertTypeCache));
        // Returns a copy, so callers can change the map without touching the cache.
        return new LinkedHashMap<String, AlertType>(alertTypeCache);
	}

	/**
	 * Finds transaction types for the transaction's components plus their requisites. Ids are
	 * grouped into params named compType_0, compType_1 and so on, one per distinct field name in
	 * first-seen order; components on non-filterworthy fields are left out.
	 */
	public List<TransactionDefinition> getStockTransactionsForTransactionType(
			TransactionDefinition transaction) throws ServiceException {
		if (transaction == null) {
			return new ArrayList<TransactionDefinition>();
		}
		List<Component> baseComponents = transaction.getComponents();
		List<Component> components = new ArrayList<Component>(baseComponents);
		components.addAll(getRequisiteComponents(baseComponents));
		Map<String, String> compTypeNumbers = new HashMap<String, String>();
		Map<String, Object> params = new HashMap<String, Object>();
		for (Iterator<Component> it = components.iterator(); it.hasNext();) {
			Component comp = it.next();
			String fieldName = comp.getComponentFieldName().trim();
			if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS
					.contains(fieldName)) {
				continue;
			}

			String compTypeNumber = compTypeNumbers.get(fieldName);
			if (compTypeNumber == null) {
				// The number comes from the map size before insertion. For example, fields A, A, B
				// give A→compType_0 and B→compType_1, with A's list holding two ids.
				compTypeNumbers.put(fieldName, compTypeNumber = "compType_"
						+ Integer.toString(compTypeNumbers.size()));
			}
			List<Object> compIds = (List<Object>) params.get(compTypeNumber);
			if (compIds == null) {
				params.put(compTypeNumber, compIds = new ArrayList<Object>());
			}
			compIds.add(Long.valueOf(comp.getId()));
		}
		if (_isDebug) {
			log
					.info("Search for tranTypes for components: "
							+ StringUtils.join(compTypeNumbers, " ") + "\n"
							+ StringUtils.join(params, " "));
		}
		List<TransactionDefinition> transactions;
		// The size check counts skipped non-filterworthy components too, so the query can still
		// run with no compType entries in params.
		if (components.size() > 0) {
			transactions = _dao.retrieveList(
					"getStockTransactionTypesForComponents", params);
		} else {
			transactions = new ArrayList<TransactionDefinition>();
		}
		if (_isDebug)
			log.info("Transactions: " + display(transactions));
		return transactions;
	}

	public List<String> getSavedTemplateTextsForRule(RuleItem rule) {
		Map params = new HashMap();
		params.put("ruleId", rule.getId());
		List<String> templateTexts = _dao.retrieveList(
				"getTemplateTextsForRule", params);
		return templateTexts;
	}

	/**
	 * Merges deployment notes into the rule versions and sorts them by note timestamp ascending,
	 * then reverses to newest first. With no deployment notes, the query's own order is kept. The
	 * comparator casts every element to RuleItemListEntryImpl and calls compareTo on the first
	 * timestamp.
	 */
	public List getRuleHistory(Integer baseRuleId) throws ServiceException {
		Map params = new HashMap();
		params.put("baseRuleId", baseRuleId);
		List rules = _dao.retrieveList("getRuleHistory", params);
		// this call gets the rule deployment notes.
		List ruleDeployments = _dao.retrieveList(
				"getRuleDeploymentHistory", params);
		if (ruleDeployments != null && ruleDeployments.size() > 0) {
			rules.addAll(ruleDeployments);
			Collections.sort(rules,
					new Comparator() {
						public int compare(Object o1, Object o2) {
							Date createTimestamp = ((RuleItemListEntryImpl) o1)
									.getNoteCreateTimestamp();
							Date createTimestamp2 = ((RuleItemListEntryImpl) o2)
									.getNoteCreateTimestamp();

							return (createTimestamp.compareTo(createTimestamp2));
						}

					});
			Collections.reverse(rules);

		}

		return rules;
	}

	public List getRuleHistory(RuleItem rule) throws ServiceException {
		return getRuleHistory(rule.getBaseRuleId());
	}

	public List getRuleItems(Collection ruleIds) throws ServiceException {
		// Null or empty input returns a new empty list without calling the database.
		if (ruleIds == null || ruleIds.size() == 0) {
			return new ArrayList();
		}
		Map params = new HashMap();
		params.put("ruleIds", ruleIds);
		List ruleItems = _dao.retrieveList("getRulesForId", params);
		return ruleItems;
	}

	public List getRuleListEntryForIds(List ruleIds) {
		Map params = new HashMap();
		params.put("ruleIds", ruleIds);
		return _dao.retrieveList("getRuleListEntryForIds", params);
	}

	/**
	 * Both the lookup and the cache keys trim their parts. For example, field " A" and value "B "
	 * look up "A:B". Components sharing a trimmed field/value pair keep only the last one loaded.
	 */
	public Component getComponent(String fieldName, String componentValue) {
		if (componentFromFieldValueCache == null) {
			componentFromFieldValueCache = new HashMap<String, Component>();
			for (Iterator<Component> it = getComponents().iterator(); it
					.hasNext();) {
				Component comp = it.next();
				componentFromFieldValueCache.put(comp.getComponentFieldName()
						.trim()
						+ ":" + comp.getComponentValue().trim(), comp);
			}
			if (_isDebug) {
				log
						.info("Component field/value map:\n"
								+ StringUtils.join(
										componentFromFieldValueCache, "\n"));
			}
		}

		return componentFromFieldValueCache.get(fieldName.trim() + ":"
				+ componentValue.trim());
	}

	public List<Long> getComponentIdsForRuleId(String ruleId) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("ruleId", ruleId);
		final List<Long> compIds = _dao.getAll("getComponentIdsForRuleId",
				params, Long.class);
		return compIds;
	}

	/**
	 * Get the components that must be included in every rule that uses the
	 * component as a key.
	 */
	public Map<String, Set<String>> getRequisiteComponents() throws ServiceException {
		// Nothing here loads the map directly; it is filled as a side effect of the bundle load.
		// The shared map itself is returned, not a copy.
		if (requisiteComponents == null) {
			getBatchHeaderTrailerExpressions();
		}
		if (_isDebug) 	log.info("requisiteComponents=" + requisiteComponents);
		return requisiteComponents;
	}

	/**
	 * Evaluates the components in componentIds to determine which requisite
	 * components should be included and returns their IDs as a space-separated
	 * string.
	 * 
	 * @param componentIds
	 *            - space-separated list of component IDs.
	 * @return Space-separated list of requisite components.
	 */
	public String getRequisiteComponents(String componentIds)
			throws ServiceException {
		// Splitting on a single space means that doubled spaces yield empty ids, which match no
		// requisite.
		Set<String> availableCompIds = new HashSet<String>(Arrays
				.asList(componentIds.split(" ")));
		Map<String, Set<String>> compReqs = getRequisiteComponents();

		// Logical order of operations:
		// 1) Identify all requisite components.
		// 2) Include all requisite components not already included.
		// Order of operations in steps 1 and 2 don't matter.
		Set<String> missingCompIds = new HashSet<String>();
		// Only ids that are needed but absent are collected, and the set removes duplicates. For
		// example, input "1 2" with requisites {1=[2,3]} yields "3". Output order follows the
		// HashSet and is not fixed.
		for (String availCompId : availableCompIds) {
			Set<String> neededCompIds = compReqs.get(availCompId);
			if (neededCompIds != null) {
				for (String neededCompId : neededCompIds) {
					if (!availableCompIds.contains(neededCompId)) {
						missingCompIds.add(neededCompId);
					}
				}
			}
		}
		if (_isDebug)	log.info("missingCompIds=" + StringUtils.join(missingCompIds, " "));
		return StringUtils.join(missingCompIds, " ");
	}

	public String getRequisiteComponentsForAcronym(String acronym,
			String fieldName) {
		Map<String, List<Long>> compMap = this.getComponentMapByTranTypeField();

		// A pair missing from the map gives an empty result.
		List<Long> comps = compMap.get(acronym.trim() + ":"
				+ fieldName.trim());
		if (comps == null)
			return "";
		// Converts the Long ids to strings so they join into the same space-separated form that
		// getRequisiteComponents(String) returns.
		List<String> compIds = new ArrayList<String>(comps.size());
		for (Long id : comps) {
			compIds.add(id.toString());
		}
		String reqCompIds = StringUtils.join(compIds, " ");
		return reqCompIds;
	}

	/**
	 * Synchronized so only one thread fills the shared map. Ids append in query row order under
	 * each key.
	 */
	private synchronized Map<String, List<Long>> getComponentMapByTranTypeField() {
		if (tranAcronynmFieldComps.isEmpty()) {
			Map<String, Object> parms = new HashMap<String, Object>();
			List<Map<String, Object>> results = _dao.retrieveList(
					"getComponentsByTranType", parms);
			if (results != null) {
            for (Map<String, Object> result : results) {
                String acronymField = (String)result.get("TRANACRO_FIELDNAME");
                List<Long> compIds = tranAcronynmFieldComps.get(acronymField);
                if (compIds == null) {
                    compIds = new ArrayList<Long>();
                    tranAcronynmFieldComps.put(acronymField, compIds);
                }
                Long id = (Long) result.get("COMPONENT_VALUE_ID");
                compIds.add(id);
            }
            }
        }
		return tranAcronynmFieldComps;
	}

	/**
	 * Returns a list of components required to fully resolve transactions that
	 * match baseComponents
	 */
	public List<Component> getRequisiteComponents(List<Component> baseComponents)
			throws ServiceException {
		List<String> baseComponentIds = new ArrayList<String>();
		for (Component component : baseComponents) {
			baseComponentIds.add(Long.toString(component.getId()));
		}
		String reqCompIds = getRequisiteComponents(StringUtils.join(
				baseComponentIds, " "));
		if (StringUtil.isEmptyIgnoreSpace(reqCompIds)) {
			return new ArrayList<Component>();
		}
		return getComponents(reqCompIds.split(" "));
	}
	
	public List<Component> getRuleComponents(Integer ruleId) {
		
        // set up the param map for the sql call.
        Map<String, Integer>ruleIdParamMap = new HashMap<String, Integer>();
        ruleIdParamMap.put("rule_id", ruleId);
		
		List<Component> comps = _dao.getAll("getRuleComponents", ruleIdParamMap, Component.class);
		// A null result from the DAO becomes an empty list, so callers can iterate without a null
		// check.
		if(comps == null) {
			comps = new ArrayList<Component>(0);
		}
		return comps;
	}

	public synchronized Set<String> getBatchRelatedFields()
			throws ServiceException {
		if (batchRelatedFields == null) {
			getBatchHeaderTrailerExpressions();
		}
		return batchRelatedFields;
	}

	public synchronized List<String> getBatchKeysWrapped()
			throws ServiceException {
		if (batchKeysWrapped == null) {
			getBatchHeaderTrailerExpressions();
		}
		return batchKeysWrapped;
	}

	/**
	 * Each batch key needs .header, .trailer and .requisites entries in the bundle, or getString
	 * throws. The static fields are assigned only after the loop, so an exception leaves them null
	 * and the next call retries the whole load.
	 */
	public synchronized List<String> getBatchHeaderTrailerExpressions()
			throws ServiceException {
		if (batchHeaderTrailerExpressions == null) {

			java.util.ResourceBundle bundle = ResourceBundle
					.getBundle("com.ralnoro.finserv.creditfraud.rules.batchKeys");
			Enumeration<String> bundleKeys = bundle.getKeys();
			Set<String> batchKeys = new LinkedHashSet<String>();
			while (bundleKeys.hasMoreElements()) {
				String key = bundleKeys.nextElement();
				// Blank keys and keys starting with "#" are skipped.
				if (StringUtil.isEmptyIgnoreSpace(key) || key.startsWith("#")) {
					continue;
				}
				// The batch key is the text before the first dot, so "k.header" and "k.trailer"
				// both give "k". The LinkedHashSet keeps first-seen order, which sets the macro
				// numbers.
				batchKeys.add(key.split("\\.")[0]);
			}
			StringBuffer sb = new StringBuffer();
			// Related fields start with the batch key names themselves, then gain the defined
			// fields named in each header and trailer expression.
			Set<String> relatedFields = new HashSet<String>(batchKeys);
			Map<String, Set<String>> requisites = new HashMap<String, Set<String>>();
			// Numbering starts at 1 and follows batchKeys order, giving RUL_BATCH_HEADER_1,
			// RUL_BATCH_TRAILER_1 and so on.
			int batNum = 1;
			for (String key : batchKeys) { // Each loop creates one batch key
											// array of headers and trailers.
				String headerExpression = bundle.getString(key + ".header");
				String trailerExpression = bundle.getString(key + ".trailer");
				sb.append(setGlobalMacroVariable("RUL_BATCH_HEADER_" + batNum,
						headerExpression));
				sb.append(setGlobalMacroVariable("RUL_BATCH_TRAILER_" + batNum,
						trailerExpression));

				relatedFields.addAll(getBatchExpressionFields(headerExpression
						+ " " + trailerExpression));

				batNum++;

				// Build component numbers for requisite components
				String[] newRequisitePairs = bundle.getString(
						key + ".requisites").split(" ");
				for (int i = 0; i < newRequisitePairs.length; i++) {
					String[] neederNeeded = newRequisitePairs[i].split("=");
					// A pair naming no known component gets null from getComponent, and getId then
					// throws.
					String neederId = Long.toString(getComponent(neederNeeded[0]).getId());
					String neededId = Long.toString(getComponent(neederNeeded[1]).getId());
					Set<String> neededIds = requisites.get(neederId);
					if (neededIds == null) {
						neededIds = new HashSet<String>();
					}
					neededIds.add(neededId);
					requisites.put(neederId, neededIds);
				}
			}

			batchKeysWrapped = new ArrayList<String>();

			// All batch keys are wrapped into a single string with an eight-space indent at width
			// 72, so the list holds one element.
			batchKeysWrapped.add(StringUtils.getWrappedNames("        ",
					new ArrayList<String>(batchKeys), 72));
			batchRelatedFields = relatedFields;
			requisiteComponents = requisites;
			batchHeaderTrailerExpressions = new ArrayList<String>();
			batchHeaderTrailerExpressions.add(sb.toString());
		}
		return batchHeaderTrailerExpressions;
	}

	/**
	 * Unlike the two-argument lookup, this matches component type, not field name, and compares
	 * both parts exactly without trimming. It returns the first match or null. The input must
	 * contain a ":" or parts[1] throws.
	 */
	private Component getComponent(String componentTypeValue) {
		String[] parts = componentTypeValue.split(":");
		List<Component> components = getComponents();
		for (Component component : components) {
			if (component.getComponentType().equals(parts[0])
					&& component.getComponentValue().equals(parts[1])) {
				return component;
			}
		}
		return null;
	}

	private static Pattern NAMES_PATTERN = Pattern.compile("\\w+");

	/**
	 * Lowercases every word token, so "Amt > 0" gives {amt, 0}. It then keeps only the names that
	 * the rules service reports as defined fields, returning their fieldName values.
	 */
	private List<String> getBatchExpressionFields(String expression)
			throws ServiceException {
		Set<String> names = new HashSet<String>();
		Matcher matcher = NAMES_PATTERN.matcher(expression);
		while (matcher.find()) {
			names.add(matcher.group(0).toLowerCase());
		}
		List<Map<String, Object>> fieldDefs = this.getRulesService().getDefinedFields(names);
		List<String> expressionFields = new ArrayList<String>();
		for (Map<String, Object> fieldDefinition : fieldDefs) {
			expressionFields.add((String) fieldDefinition.get("fieldName"));
		}
		return expressionFields;
	}

	/**
	 * Builds SAS code that declares a global macro variable and sets it from CARDS4 data lines.
	 * The value is split into continued lines at width 71, followed by ";;;;" terminator lines.
	 */
	private String setGlobalMacroVariable(String name, String value) {
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("%global " + name);
		sb.appendSasStmt("%UTL_Set_Macro_Variable(" + name + ")");
		sb.appendSasStmt("CARDS4");
		// Be sure value is continued properly
		sb.appendLineEnd(StringUtils.getContinuedString(value, 71));
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public List<Component> getComponents(String[] componentIds) {
		if (_isDebug) log.info("componentIds=" + StringUtils.toString(componentIds));
		List<Component> comps;
		// Queries only when there are several ids or one non-blank id; an empty array or a single
		// blank id returns an empty list. A blank id among several is still sent to the query.
		if (componentIds.length > 1
				|| (componentIds.length == 1 && !StringUtil
						.isEmptyIgnoreSpace(componentIds[0]))) {
			Map<String, List> params = new HashMap<String, List>();
			params.put("componentIds", Arrays.asList(componentIds));
			comps = _dao.getAll("getComponents", params, Component.class);
		} else {
			comps = new ArrayList<Component>();
		}
		return comps;
	}

	@SuppressWarnings("unchecked")
	public List<Component> getComponents() {
		if (componentCache == null) {
			componentCache = _dao.retrieveList(	"getComponents", new HashMap<String, Object>());
		}
		return componentCache;
	}

	/**
	 * Fills the caller's lists in dependency order instead of returning them. A null testingRules
	 * restricts the query to the production workflow; businessUnitId and multiOrgNodeKey are added
	 * as filters only when non-null.
	 */
	public void getRuleListEntriesInExecutionOrder(
			List<RuleItemListEntry> productionRules,
			List<RuleItemListEntry> testingRules, String multiOrgNodeKey,
			Long businessUnitId) throws AuthorizationException {
		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = { Workflow.PRODUCTION };
		Workflow[] workflows;
		if (testingRules != null) {
			workflows = bothWorkflows;
		} else {
			workflows = productionOnlyWorkflow;
		}

		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority",
				RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

		if (businessUnitId != null) {
			params.put("businessUnitId", businessUnitId);
		}

		if (multiOrgNodeKey != null) {
			params.put("multiOrgNodeKey", multiOrgNodeKey);
		}

		List<DependencyGraphInputValues> ruleList = _dao.retrieveList(
				"getRuleDependencyInfo", params);

		// Order the rule ids so that dependencies are taken into account.
		List<DependencyGraphInputValues> allRuleIds = new DependencyGraph(
				ruleList, 1).getSorted();

		params = new HashMap();
		params.put("ruleIds", allRuleIds);

		List<RuleItemListEntry> dependencyRuleIds = _dao.retrieveList(
				"getRuleListEntryForIds", params);

		// Indexes the loaded entries by id so they can be emitted in the sorted order rather than
		// the query's order.
		Map ruleMap = new HashMap();
		for (Iterator rulesIter = dependencyRuleIds.iterator(); rulesIter
				.hasNext();) {
			RuleItemListEntry rule = (RuleItemListEntry) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}

		for (Iterator ruleIdIter = allRuleIds.iterator(); ruleIdIter.hasNext();) {
			Integer ruleId = (Integer) ruleIdIter.next();
			RuleItemListEntry rule = (RuleItemListEntry) ruleMap.get(ruleId);
			// Ids from the sorted list that the second query did not return are skipped.
			if (rule == null) {
				continue;
			}
			// Any state other than testing goes to production. Testing rules are expected only
			// when testingRules was supplied, since otherwise only the production workflow was
			// requested.
			if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
				testingRules.add(rule);
			} else {
				productionRules.add(rule);
			}
		}

		// Passes every loaded entry to setRuleDeployedDate, including the same objects now held in
		// the caller's lists.
		setRuleDeployedDate(dependencyRuleIds);
	}
}
