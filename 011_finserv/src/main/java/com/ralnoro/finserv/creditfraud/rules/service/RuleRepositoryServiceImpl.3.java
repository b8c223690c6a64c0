package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDeploymentNote;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {
	private final Logger log = LogManager.getLogger(getClass().getName());

	/**
	 * Evaluated once, when the instance is created. Debug output is gated on the trace level but
	 * written at info level.
	 */
	private final boolean _isDebug = log.isTraceEnabled();

	// Cache for components
	private List<Component> componentCache;

	private Map<String, Component> componentFromFieldValueCache;

	private static List<String> batchKeysWrapped = null;

	private static Set<String> batchRelatedFields = null;

	private static List<String> batchHeaderTrailerExpressions = null;

	/** List of all component IDs required by another component. */
	private static Map<String, Set<String>> requisiteComponents = null;

	/** List of components grouped by transaction acronym and field. */
	Map<String, List<Long>> tranAcronynmFieldComps =
			new HashMap<String, List<Long>>();

	@Override
	public List<RuleItemNoteImpl> getRuleHistory(Integer baseRuleId,
			Locale locale) throws ServiceException {

		Map params = new HashMap();
		params.put("baseRuleId", baseRuleId);
		List<RuleItemNoteImpl> notes = _dao.getAll("getRuleHistory", params,
				RuleItemNoteImpl.class);
		List<RuleDeploymentNote> ruleDeployments = _dao.getAll(
				"getRuleDeploymentHistory", params, RuleDeploymentNote.class);
		for (RuleDeploymentNote deploymentNote : ruleDeployments) {
			String note = resourceBundleUtil.getString(
					"SystemNote.userText.Deployed.fmt.txt",
					new String[] { deploymentNote.getWorkflowState(),
							deploymentNote.getBuildId().toString() }, locale);
			deploymentNote.setDetails(note);
			notes.add(deploymentNote);
		}

		// Labels are applied after the merge, so deployment notes get a system code label too.
		for (RuleItemNoteImpl note : notes) {
			String label = resourceBundleUtil.getString("SystemNote.noteCode_"
					+ note.getSystemCode() + ".txt", locale);
			note.setSystemCodeLabel(label);
		}

		// Deployment notes arrive in a separate list, so sorting is done only when some were
		// merged. Ascending by create timestamp and then reversed puts the newest first. A null
		// timestamp fails the comparison.
		if (ruleDeployments != null && !ruleDeployments.isEmpty()) {
			Collections.sort(notes, new Comparator() {
				public int compare(Object o1, Object o2) {
					Date createTimestamp = ((RuleItemNoteImpl) o1)
							.getCreateTimestamp();
					Date createTimestamp2 = ((RuleItemNoteImpl) o2)
							.getCreateTimestamp();
					return createTimestamp.compareTo(createTimestamp2);
				}
			});

			Collections.reverse(notes);
		}
		return notes;
	}

	@Override
	public List<RuleItem> getRuleItems(Collection<Integer> ruleIds)
			throws ServiceException {
		if (ruleIds != null && !ruleIds.isEmpty()) {
			Map params = new HashMap();
			params.put("ruleIds", ruleIds);
			return _dao.getAll("getRulesForId", params, RuleItem.class);
		}
		// An empty list is returned without querying when there are no IDs.
		return new ArrayList<RuleItem>();
	}

	@Override
	public List<RuleItemListEntry> getRuleListEntryForIds(List<Integer> ruleIds) {
		Map params = new HashMap();
		params.put("ruleIds", ruleIds);
		return _dao.getAll("getRuleListEntryForIds", params,
				RuleItemListEntry.class);
	}

	@Override
	public Component getComponent(String fieldName, String componentValue) {
		// Built once from the component cache, keyed by trimmed "field:value". When two components
		// share a key, the later one wins. Components changed after the first call are not seen.
		if (componentFromFieldValueCache == null) {
			componentFromFieldValueCache = new HashMap<String, Component>();
			for (Iterator<Component> it = getComponents().iterator(); it
					.hasNext();) {
				Component comp = it.next();
				componentFromFieldValueCache.put(comp.getComponentFieldName()
						.trim()
						+ ":" + comp.getComponentValue().trim(), comp);
			}
			if (_isDebug)
				log.info("Component field/value map:\n"
						+ StringUtils.join(componentFromFieldValueCache, "\n"));
		}
		return componentFromFieldValueCache.get(fieldName.trim() + ":"
				+ componentValue.trim());
	}

	@Override
	public List<Long> getComponentIdsForRuleId(String ruleId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ruleId", ruleId);
		return (List<Long>) _dao.getAll("getComponentIdsForRuleId", params,
				Long.class);
	}

	@Override
	public Map<String, Set<String>> getRequisiteComponents()
			throws ServiceException {
		// Requisite components are loaded together with the batch expressions.
		if (requisiteComponents == null) {
			getBatchHeaderTrailerExpressions();
		}

		if (_isDebug)
			log.info("requisiteComponents=" + requisiteComponents);
		return requisiteComponents;
	}

	@Override
	public String getRequisiteComponents(String componentIds)
			throws ServiceException {
		// Splitting on single spaces turns doubled spaces into empty entries, which match no key.
		// An empty input gives an empty result.
		Set<String> availableCompIds = new HashSet<String>(Arrays
				.asList(componentIds.split(" ")));
		Map<String, Set<String>> compReqs = getRequisiteComponents();
		Set<String> missingCompIds = new HashSet<String>();

		// Gather all the missing requisite component IDs.
		for (String availCompId : availableCompIds) {
			Set<String> neededCompIds = compReqs.get(availCompId);
			if (neededCompIds != null) {
				for (String neededCompId : neededCompIds) {
					// If a needed component ID is not among the available
					// component IDs, then it is a missing requisite component
					// ID.
					if (!availableCompIds.contains(neededCompId)) {
						missingCompIds.add(neededCompId);
					}
				}
			}
		}
		if (_isDebug)
			log.info("missingCompIds=" + StringUtils.join(missingCompIds, " "));
		return StringUtils.join(missingCompIds, " ");
	}

	/**
	 * Returns the component IDs required to aggregate the given field for the
	 * given transaction acronym.
	 * 
	 * @param acronym
	 *            Transaction acronym.
	 * @param fieldName
	 *            Transaction acronym's field name.
	 * @return Space-separated aggregation component IDs.
	 */
	public String getRequisiteComponentsForAcronym(String acronym,
			String fieldName) {
		Map<String, List<Long>> compMap = getComponentMapByTranTypeField();
		// The acronym and field pair must be present in the map. There is no null check before
		// comps.size().
		List<Long> comps = compMap.get(acronym.trim() + ":" + fieldName.trim());
		List<String> compIds = new ArrayList(comps.size());
		for (Long id : comps) {
			compIds.add(id.toString());
		}
		String reqCompIds = StringUtils.join(compIds, " ");
		return reqCompIds;
	}

	@Override
	synchronized public Map<String, List<Long>> getComponentMapByTranTypeField() {
		// The map is cached only once it holds data. If the query returns no rows, it is queried
		// again on every call. Lookups use "acronym:field" keys, so TRANACRO_FIELDNAME values must
		// have that form.
		if (tranAcronynmFieldComps.isEmpty()) {
			Map<String, Object> parms = new HashMap<String, Object>();
			List<Map<String, Object>> results = _dao.getAll(
					"getComponentsByTranType", parms, ITypeLiteral.MAP_SO.refClass());

			if (results != null) {
				for (Map<String, Object> result : results) {
					String acronymField = (String) result
							.get("TRANACRO_FIELDNAME");
					List<Long> compIds = tranAcronynmFieldComps
							.get(acronymField);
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

	@Override
	public List<Component> getRequisiteComponents(List<Component> baseComponents)
			throws ServiceException {
		List<String> baseComponentIds = new ArrayList<String>();
		for (Component component : baseComponents) {
			baseComponentIds.add(Long.toString(component.getId()));
		}

		// Base IDs are joined with spaces to reuse the string form. The missing requisite IDs are
		// then loaded as components, and none yields an empty list.
		String reqCompIds = getRequisiteComponents(StringUtils.join(
				baseComponentIds, " "));
		if (StringUtil.isEmptyIgnoreSpace(reqCompIds)) {
			return new ArrayList<Component>();
		} else {
			return getComponents(reqCompIds.split(" "));
		}
	}

	public List<Component> getRuleComponents(Integer ruleId) {
		Map<String, Integer> ruleIdParamMap = new HashMap<String, Integer>();
		ruleIdParamMap.put("rule_id", ruleId);
		List<Component> comps = _dao.getAll("getRuleComponents",
				ruleIdParamMap, Component.class);
		// Callers always receive a list, never null.
		if (comps == null) {
			comps = new ArrayList<Component>(0);
		}
		return comps;
	}

	@Override
	public synchronized Set<String> getBatchRelatedFields()
			throws ServiceException {
		if (batchRelatedFields == null) {
			getBatchHeaderTrailerExpressions();
		}
		return batchRelatedFields;
	}

	@Override
	public synchronized List<String> getBatchKeysWrapped()
			throws ServiceException {
		if (batchKeysWrapped == null) {
			getBatchHeaderTrailerExpressions();
		}
		return batchKeysWrapped;
	}

	@Override
	public synchronized List<String> getBatchHeaderTrailerExpressions()
			throws ServiceException {
		// Builds all four static batch caches in one pass, so the first caller in any instance
		// fills them for every instance. Each bundle key "name.part" is reduced to "name", and
		// each name must have ".header", ".trailer" and ".requisites" entries, or getString
		// throws.
		if (batchHeaderTrailerExpressions == null) {
			ResourceBundle bundle = ResourceBundle
					.getBundle("com.ralnoro.finserv.creditfraud.rules.batchKeys");
			Enumeration<String> bundleKeys = bundle.getKeys();
			// Insertion order keeps the first-seen bundle key order, so RUL_BATCH_HEADER_1, _2,
			// and so on are numbered in that order.
			Set<String> batchKeys = new LinkedHashSet<String>();
			while (bundleKeys.hasMoreElements()) {
				String key = bundleKeys.nextElement();
				if (StringUtil.isEmptyIgnoreSpace(key) || key.startsWith("#")) {
					continue;
				}
				batchKeys.add(key.split("\\.")[0]);
			}

			StringBuffer sb = new StringBuffer();
			// Related fields start with the batch key names themselves. Fields found in the header
			// and trailer expressions are added to them.
			Set<String> relatedFields = new HashSet<String>(batchKeys);
			requisiteComponents = new HashMap<String, Set<String>>();
			int batNum = 1;
			for (String key : batchKeys) {
				String headerExpression = bundle.getString(key + ".header");
				String trailerExpression = bundle.getString(key + ".trailer");
				sb
						.append(setGlobalMacroVariable("RUL_BATCH_HEADER_"
								+ batNum, headerExpression));
				sb
						.append(setGlobalMacroVariable("RUL_BATCH_TRAILER_"
								+ batNum, trailerExpression));
				relatedFields.addAll(getBatchExpressionFields(headerExpression
						+ " " + trailerExpression));
				batNum++;

				// Handle requisite components.
				String[] newRequisitePairs = bundle.getString(key
						+ ".requisites").split(" ");
				for (int i = 0; i < newRequisitePairs.length; ++i) {
					String[] neederNeeded = newRequisitePairs[i].split("=");
					String neederId = Long.toString(getComponent(
							neederNeeded[0]).getId());
					String neededId = Long.toString(getComponent(
							neederNeeded[1]).getId());
					Set<String> neededIds = requisiteComponents.get(neederId);
					if (neededIds == null) {
						neededIds = new HashSet<String>();
					}
					neededIds.add(neededId);
					requisiteComponents.put(neederId, neededIds);
				}
			}
			batchKeysWrapped = new ArrayList<String>();
			batchKeysWrapped.add(StringUtils.getWrappedNames("        ",
					new ArrayList<String>(batchKeys), 72));
			batchRelatedFields = relatedFields;
			// This cache is assigned last because it is the one the null check tests. If an
			// earlier step throws, it stays null and the whole build runs again on the next call.
			batchHeaderTrailerExpressions = new ArrayList<String>();
			batchHeaderTrailerExpressions.add(sb.toString());
		}
		return batchHeaderTrailerExpressions;
	}

	/**
	 * Return a component given its component type and value.
	 * 
	 * @param componentTypeValue
	 *            Component's type and value, separated by a colon.
	 * @return The component, or null if no component matches the given type
	 *         and value.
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

	private List<String> getBatchExpressionFields(String expression)
			throws ServiceException {
		Set<String> names = new HashSet<String>();
		// Every word token is collected in lower case, including keywords and literals. Only the
		// names that getDefinedFields recognises come back as fields.
		Matcher matcher = NAMES_PATTERN.matcher(expression);
		while (matcher.find()) {
			names.add(matcher.group(0).toLowerCase());
		}
		List<Map<String, Object>> fieldDefs = this.getRulesService()
				.getDefinedFields(names);
		List<String> expressionFields = new ArrayList<String>();
		for (Map<String, Object> fieldDefinition : fieldDefs) {
			expressionFields.add((String) fieldDefinition.get("fieldName"));
		}

		return expressionFields;
	}

	private String setGlobalMacroVariable(String name, String value) {
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("%global " + name);
		// The value is read as CARDS4 data. The lines of four semicolons close that data block, so
		// the value itself is split at width 71 by getContinuedString.
		sb.appendSasStmt("%UTL_Set_Macro_Variable(" + name + ")");
		sb.appendSasStmt("CARDS4");
		sb.appendLineEnd(StringUtils.getContinuedString(value, 71));
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		return sb.toString();
	}

	@Override
	public List<Component> getComponents(String[] componentIds) {
		if (_isDebug)
			log.info("componentIds=" + StringUtils.toString(componentIds));

		List<Component> comps;
		// A single blank element, as produced by splitting an empty string, counts as no IDs, so
		// the query is skipped.
		if (componentIds.length > 1
				|| (componentIds.length == 1 && !StringUtil
						.isEmptyIgnoreSpace(componentIds[0]))) {
			Map<String, List> params = new HashMap<String, List>();
			params.put("componentIds", Arrays.asList(componentIds));
			comps = (List<Component>) _dao.getAll("getComponents", params,
					Component.class);
		} else {
			comps = new ArrayList<Component>();
		}
		return comps;
	}

	@Override
	public List<Component> getComponents() {
		// Ensure component cache is loaded
		if (componentCache == null) {
			componentCache = (List<Component>) _dao.getAll("getComponents",
					new HashMap<String, Object>(), Component.class);
		}
		return componentCache;
	}

	@Override
	public void getRuleListEntriesInExecutionOrder(
			List<RuleItemListEntry> productionRules,
			List<RuleItemListEntry> testingRules, String multiOrgNodeKey,
			Long businessUnitId) throws AuthorizationException {

		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = new Workflow[] { Workflow.PRODUCTION };
		Workflow[] workflows;
		// A null testingRules list limits the query to production workflows.
		if (testingRules != null) {
			workflows = bothWorkflows;
		} else
			workflows = productionOnlyWorkflow;
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority",
				RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		List<DependencyGraphInputValues> ruleList;
		if (businessUnitId != null) {
			params.put("businessUnitId", businessUnitId);
		}
		if (multiOrgNodeKey != null) {
			params.put("multiOrgNodeKey", multiOrgNodeKey);
		}
		ruleList = _dao.getAll("getRuleDependencyInfo", params,
				DependencyGraphInputValues.class);
		// The graph returns rule IDs in dependency-resolved execution order. The loop below keeps
		// that order when filling the two lists.
		List<DependencyGraphInputValues> allRuleIds = new DependencyGraph(
				ruleList, 1).getSorted();

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItemListEntry> dependencyRuleIds = _dao.getAll(
				"getRuleListEntryForIds", params, RuleItemListEntry.class);

		Map ruleMap = new HashMap();

		// Add Rules to Map
		for (Iterator rulesIter = dependencyRuleIds.iterator(); rulesIter
				.hasNext();) {
			RuleItemListEntry rule = (RuleItemListEntry) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}

		// Walk through the ordered rule list and assign production and testing
		// rules.
		for (Iterator ruleIdIter = allRuleIds.iterator(); ruleIdIter.hasNext();) {
			Integer ruleId = (Integer) ruleIdIter.next();
			RuleItemListEntry rule = (RuleItemListEntry) ruleMap.get(ruleId);
			// IDs from the sorted graph with no matching list entry are skipped.
			if (rule == null) {
				continue;
			}

			if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
				testingRules.add(rule);
			} else {
				productionRules.add(rule);
			}
		}
		// Acts on the same entry objects that were added to the output lists, so they carry the
		// deployed date.
		setRuleDeployedDate(dependencyRuleIds);
	}

	@Override
	public void getRulesInExecutionOrder(RuleType ruleType,
			List<RuleItem> productionRules, List<RuleItem> testingRules,
			String multiOrgNodeKey) throws AuthorizationException {

		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = new Workflow[] { Workflow.PRODUCTION };
		Workflow[] workflows = null;

		if (testingRules != null) {
			workflows = bothWorkflows;
		} else
			workflows = productionOnlyWorkflow;

		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority",
				RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		if (multiOrgNodeKey != null) {
			params.put("multiOrgNodeKey", multiOrgNodeKey);
		}
		params.put("ruleTypeExecutionOrder", new Integer(ruleType
				.getExecutionOrder()));

		List<DependencyGraphInputValues> ruleList = _dao.getAll(
				"getRuleDependencyInfo", params,
				DependencyGraphInputValues.class);

		// Sorting is restricted to the given rule type. Its execution order was also passed to the
		// dependency query.
		List allRuleIds = new DependencyGraph(ruleList, 1).getSorted(ruleType,
				null);

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItem> rules = _dao.getAll("getRulesForId", params,
				RuleItem.class);

		Map ruleMap = new HashMap();
		// Add Rules to Map
		for (Iterator rulesIter = rules.iterator(); rulesIter.hasNext();) {
			RuleItem rule = (RuleItem) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}

		for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext();) {
			Integer ruleId = (Integer) order_iter.next();
			// Every sorted ID must have a fetched rule. Unlike the list-entry variant, a missing
			// one is not skipped.
			RuleItemImpl rule = (RuleItemImpl) ruleMap.get(ruleId);

			if (rule.getId().intValue() == ruleId.intValue()) {
				if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
					testingRules.add(rule);
				} else {
					productionRules.add(rule);
				}
			}

		}
		return;
	}
}
