/*
 * Serves the credit fraud rule repository: it looks up rules, rule history, components, alert
 * types and stock transaction definitions through the inherited `_dao`, and keeps several lazily
 * built lookup caches. Component data flows through two caches, the full component list and a
 * field:value index built from it, and both feed the requisite and batch logic. One method reads
 * the batchKeys resource bundle once and, in that single pass, fills four static caches: the SAS
 * macro text for batch headers and trailers, the requisite component map, the batch field set and
 * the wrapped key list. Rule list entries are split into testing and production lists in the order
 * a dependency graph gives.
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

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {
    private final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Captured once at construction, so changing the log level later does not turn the debug
     * logging in this instance on or off.
     */
    private final boolean _isDebug = log.isDebugEnabled();

    /**
     * These four static caches are shared by all instances and are filled together by
     * `getBatchHeaderTrailerExpressions`; each getter triggers that method while its own cache is
     * null.
     */
    private static List<String> batchKeysWrapped = null;
    private static Set<String> batchRelatedFields = null;
    private static List<String> batchHeaderTrailerExpressions = null;
    private static Map<String, Set<String>> requisiteComponents = null;

    /**
     * Keyed by the `TRANACRO_FIELDNAME` value of each row, holding that row's component value ids;
     * filled on first use by `getComponentMapByTranTypeField`.
     */
    Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<String, List<Long>>();

    /**
     * Maps alert type code to type in the order the query returned them; loaded once and handed
     * out only as copies.
     */
    Map<String,AlertType> alertTypeCache;
    private List<Component> componentCache;
    /**
     * Index from "fieldName:value", both trimmed, to the component, built from `componentCache` on
     * the first `getComponent(String, String)` call.
     */
    private Map<String, Component> componentFromFieldValueCache;


    /**
     * Component field lists are merged with `putAll` after `ruleIds` and `multiOrgNodeKey`, so a
     * component field named like either key would replace it, while the keys put afterwards always
     * win over component keys.
     */
    private List getEligibleRules(List ruleIds, String multiOrgNodeKey,
            Map<String, List<Long>> componentParams, int ruleTypeExecutionOrder, int preMainPostType, int preMainPostPrty) {
        Map params = new HashMap();
        params.put("ruleIds", ruleIds);
        params.put("multiOrgNodeKey", multiOrgNodeKey);
        params.putAll(componentParams);
        params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
        params.put("preMainPostType", preMainPostType);
        params.put("preMainPostPrty", preMainPostPrty);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

        List ruleItemSelections = _dao.retrieveList("getRuleItemSelectionForIds", params);
        return ruleItemSelections;
    }

    /**
     * Groups the rule's component ids by component field name; for example, ids 5 and 7 on field F
     * and id 9 on field G give {F=[5,7], G=[9]}, and a rule with no components gives an empty map.
     */
    private Map<String, List<Long>> getComponentParamsForRule(RuleItem rule) {
        Map<String, List<Long>> compParms = new HashMap<String, List<Long>>();
        List<Long> compValues = null;
        Component comp;
        String paramKey;
        Iterator<Component> it = rule.getComponents().iterator();
        while (it.hasNext()) {
            comp = it.next();
            paramKey = comp.getComponentFieldName();
            compValues = compParms.get(paramKey);
            if (compValues == null) {
                // The new list is stored and assigned in one expression, so later components with
                // the same field append to it.
                compParms.put(paramKey, compValues = new ArrayList<Long>());
            }
            compValues.add(new Long(comp.getId()));
        }
        if (_isDebug) {
            List<String> componentIds = new ArrayList<String>();
            List<Component> components = rule.getComponents();
            for (Component component : components) {
                componentIds.add(Long.toString(component.getId()));
            }
            log.info("Exiting getComponentParamsForRule: rule=" + rule.getBaseRuleId() + "." + rule.getVersion() + " " +
                    rule.getName() + " rule.componentIds()=" + componentIds + " compParms=\n" + StringUtils.join(compParms, "\n"));
        }
        return compParms;
    }

    @Override
    public RuleItemListEntry getRepositoryRule(Integer baseRuleId, Integer version) throws ServiceException {
        Map params = new HashMap();
        params.put("baseRuleId", baseRuleId);
        params.put("version", version);

        RuleItemListEntry rule = (RuleItemListEntry) _dao.retrieve("getBaseRuleForVersion", params);
        return rule;
    }

    @Override
    public synchronized Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException {
		// The property is read on every call but only affects the first load, because the cached
		// map is reused afterwards regardless of its value.
		boolean enableXams = getRulesService().getBooleanProperty(
				"webapp.enableXAMS");
		if (_isDebug)
			log.info(" enableXams=" + enableXams);
        if (alertTypeCache == null) {
	        Map params = new HashMap();	
	        // The flag is only added when true; when false the query gets an empty parameter map.
	        if (enableXams) 
	            params.put("enableXams","1");
        		
	        List<AlertType> alertTypesList = _dao.retrieveList("getAllAlertTypeInfo", params);
	
	        alertTypeCache = new LinkedHashMap<String,AlertType>();
	        Iterator<AlertType> it = alertTypesList.iterator();
	        while (it.hasNext()) {
	            AlertType alertType = it.next();
	            alertTypeCache.put(alertType.getCode(), alertType);
	        }
        }
        if (_isDebug)
            log.info("alertTypeInfo="+display(alertTypeCache));
        // Returns a fresh copy so that callers who modify the result cannot alter the shared
        // cache.
        return new LinkedHashMap<String,AlertType>(alertTypeCache);
    }

    @Override
    public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transaction)
			throws ServiceException {
    	if (transaction == null) {
    		return new ArrayList<TransactionDefinition>();
    	}
    	List<TransactionDefinition> transactions;
    	List<Component> baseComponents = transaction.getComponents();

    	List<Component> components =
    			new ArrayList<Component>(baseComponents);
    	// Requisite components are appended so the search also filters on components that the base
    	// components depend on.
    	components.addAll(getRequisiteComponents(baseComponents));
    	Map<String, String> compTypeNumbers =
                    new HashMap<String, String>();
        Map<String, Object> params = new HashMap<String, Object>();
        Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            Component comp = it.next();
            String fieldName = comp.getComponentFieldName().trim();
            // If a field is found in this list, filtering on it is not needed.
            if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName)) {
            	continue;
            }
            String compTypeNumber = compTypeNumbers.get(fieldName);
            if (compTypeNumber == null) {
            // Keys are numbered in first-seen order: fields A, B, A produce compType_0 for A and
            // compType_1 for B, and the second A reuses compType_0.
            compTypeNumbers.put(fieldName, compTypeNumber =
                        "compType_"+Integer.toString(compTypeNumbers.size()));
            }
            List<Object> compIds =
            		(List<Object>) params.get(compTypeNumber);
            if (compIds == null) {
            params.put(compTypeNumber, compIds = new ArrayList<Object>());
            }
            compIds.add(Long.valueOf(comp.getId()));
        }

        if (_isDebug)
            log.info("Search for tranTypes for components: "+
                StringUtils.join(compTypeNumbers, " ")+
                "\n"+StringUtils.join(params, " "));

        // The query runs whenever any component exists, even when every one was skipped as
        // non-filterworthy and the parameter map is empty.
        if (components.size() > 0) {
            transactions = _dao.retrieveList("getStockTransactionTypesForComponents", params);
        } else {
            transactions = new ArrayList<TransactionDefinition>();
        }
        if (_isDebug)
            log.info("Transactions: "+display(transactions));
    	return transactions;
    }

    @Override
    public List<String> getSavedTemplateTextsForRule(RuleItem rule) {
        Map params = new HashMap();
        params.put("ruleId", rule.getId());

        List<String> templateTexts = (List<String>) _dao.retrieveList("getTemplateTextsForRule", params);
        return templateTexts;
    }

    @Override
    public List getRuleHistory(Integer baseRuleId) throws ServiceException {
        Map params = new HashMap<String, Integer>();
        params.put("baseRuleId", baseRuleId);
        List rules = _dao.retrieveList("getRuleHistory", params);

        List ruleDeployments = _dao.retrieveList("getRuleDeploymentHistory", params);
        if (ruleDeployments != null && ruleDeployments.size() > 0) {
            rules.addAll(ruleDeployments);
            // sort the combined list by create timestamp, newest first
            Collections.sort(rules, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Date createTimestamp = ((RuleItemListEntryImpl) o1).getNoteCreateTimestamp();
                    Date createTimestamp2 = ((RuleItemListEntryImpl) o2).getNoteCreateTimestamp();
                    // Compares ascending by note timestamp; the reverse below turns this into
                    // descending order.
                    return (createTimestamp.compareTo(createTimestamp2));
                }
            });

            Collections.reverse(rules);
        }

        return rules;
    }

    @Override
    public List getRuleHistory(RuleItem rule) throws ServiceException {
        return getRuleHistory(rule.getBaseRuleId());
    }

    @Override
    public List getRuleItems(Collection ruleIds) throws ServiceException {

        // Null or empty input returns a new empty list without querying.
        if (ruleIds == null || ruleIds.size() == 0) {
            return new ArrayList();
        }

        Map params = new HashMap<String, Integer>();
        params.put("ruleIds", ruleIds);
        List ruleItems = _dao.retrieveList("getRulesForId", params);
        return ruleItems;
    }

    @Override
    public List getRuleListEntryForIds(List ruleIds) {
        Map params = new HashMap();
        params.put("ruleIds", ruleIds);
        return _dao.retrieveList("getRuleListEntryForIds", params);
    }

    @Override
    public Component getComponent(String fieldName, String componentValue) {
    	if (componentFromFieldValueCache == null) {
    		componentFromFieldValueCache =
    				new HashMap<String, Component>();
	    	Iterator<Component> it =
	    			getComponents().iterator();
	    	while (it.hasNext()) {
	    		Component comp = it.next();
	    		// When two components share a trimmed field and value, the later one in the list
	    		// overwrites the earlier entry.
	    		componentFromFieldValueCache.put(comp.getComponentFieldName().trim()+":"+
	    				comp.getComponentValue().trim(), comp);
	    	}
	    	if (_isDebug)
	    		log.info("Component field/value map:\n"+StringUtils.join(componentFromFieldValueCache, "\n"));
    	}
    	return componentFromFieldValueCache.get(fieldName.trim()+":"+componentValue.trim());
    }

	@Override
	public List<Long> getComponentIdsForRuleId(String ruleId) {
        Map<String,String> params =
                new HashMap<String, String>();
        params.put("ruleId", ruleId);
        List<Long> compIds = (List<Long>)
        		_dao.retrieveList("getComponentIdsForRuleId", params);

        return compIds;
	}

	@Override
	public Map<String, Set<String>> getRequisiteComponents() throws ServiceException {
    	// Cached - initiated when getBatchHeaderTrailerExpressions is run
    	if (requisiteComponents == null) {
    		getBatchHeaderTrailerExpressions();
    	}
    	if (_isDebug)
    		log.info("requisiteComponents="+requisiteComponents);
    	return requisiteComponents;
	}

    @Override
    public String getRequisiteComponents(String componentIds) throws ServiceException {
    	Set<String> availableCompIds = new
    		HashSet<String>(Arrays.asList(componentIds.split(" ")));
    	Map<String, Set<String>> compReqs = getRequisiteComponents();
    	Set<String> missingCompIds = new HashSet<String>();
    	for (String availCompId : availableCompIds) {
    		Set<String> neededCompIds =
    				compReqs.get(availCompId);
    		if (neededCompIds != null) {
	    		for (String neededCompId : neededCompIds) {
	    			if (!availableCompIds.contains(neededCompId)) {
	    				missingCompIds.add(neededCompId);
	    			}
	    		}
    		}
    	}
    	if (_isDebug)
    		log.info("missingCompIds="+StringUtils.join(missingCompIds," "));
    	return StringUtils.join(missingCompIds, " ");
    }
    // Gets the component ids, space separated, for a transaction acronym and field name
	public String getRequisiteComponentsForAcronym(String acronym, String fieldName) {
    	// The map holds all acronym/field combinations, queried all at once.
    	Map<String,List<Long>> compMap = getComponentMapByTranTypeField();

		// Only matches if the stored `TRANACRO_FIELDNAME` values have the same trimmed
		// "acronym:field" form.
		List<Long> comps = compMap.get(acronym.trim()+":"+fieldName.trim());
		if (comps == null) {
			comps = new ArrayList<Long>(0);
		}

    	List<String> compIds = new ArrayList<String>(comps.size());
    	for (Long id : comps) {
    		compIds.add(id.toString());
    	}
    	String reqCompIds =
    			StringUtils.join(compIds, " ");
		return reqCompIds;
	}

	private synchronized Map<String,List<Long>> getComponentMapByTranTypeField() {
	        // Reload is keyed on emptiness, so a query that returns no rows leaves the map empty
	        // and is repeated on the next call.
	        if (tranAcronynmFieldComps.isEmpty()) {

	            Map<String,Object> parms = new HashMap<String, Object>();

	            List<Map<String,Object>> results = _dao.retrieveList("getComponentsByTranType", parms);

	            if (results != null) {
	                for (Map<String,Object> result : results) {
	                   String acronymField = (String) result.get("TRANACRO_FIELDNAME");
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

	@Override
	public List<Component> getRequisiteComponents(List<Component> baseComponents) throws ServiceException {
		List<String> baseComponentIds =
				new ArrayList<String>();
		for (Component component : baseComponents) {
			baseComponentIds.add(Long.toString(component.getId()));
		}
		String reqCompIds = getRequisiteComponents(StringUtils.join(baseComponentIds, " "));
		if (StringUtil.isEmptyIgnoreSpace(reqCompIds)) {
			return new ArrayList<Component>();
		}
		return getComponents(reqCompIds.split(" "));
	}

    /**
     * Rules with no components, or a null DAO result, yield an empty list.
     */
    public List<Component> getRuleComponents(Integer ruleId) {
        Map<String, Integer> ruleIdParamMap = new HashMap<String, Integer> ();
        ruleIdParamMap.put("rule_id", ruleId);

        List<Component> comps =  _dao.getAll("getRuleComponents", ruleIdParamMap, Component.class);
        if (comps == null) {
            comps = new ArrayList<Component>(0);
        }

        return comps;
    }

    @Override
    public synchronized Set<String> getBatchRelatedFields() throws ServiceException {
    	// Cached - initiated when getBatchHeaderTrailerExpressions is run
    	if (batchRelatedFields == null) {
    		getBatchHeaderTrailerExpressions();
    	}
		return batchRelatedFields;
	}

    @Override
    public synchronized List<String> getBatchKeysWrapped() throws ServiceException {
        // Cached - initiated when getBatchHeaderTrailerExpressions is run
        if (batchKeysWrapped == null) {
            getBatchHeaderTrailerExpressions();
        }
        return batchKeysWrapped;
    }

    /**
     * Return header and trailer definitions for batch types.  This returns only a
     * single array element.  This looks funny, but you get a string (typically very
     * long) for all of the batch types in the single string.
     */
	@Override
	public synchronized List<String> getBatchHeaderTrailerExpressions() throws ServiceException {
        // Cached - also fills requisiteComponents, batchKeysWrapped and batchRelatedFields
        if (batchHeaderTrailerExpressions == null) {
            ResourceBundle bundle =
                    ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.rules.batchKeys");
            Enumeration<String> bundleKeys =
                    bundle.getKeys();
            Set<String> batchKeys = new LinkedHashSet<String>();
            while(bundleKeys.hasMoreElements()) {
                String key = bundleKeys.nextElement();

                /*
                 * if empty string, ignore
                 * if key starts with #, ignore
                 * otherwise, add the part of the key before the first dot to the set
                 */
                if (StringUtil.isEmptyIgnoreSpace(key) || key.startsWith("#"))
                {
                    continue;
                }

                // Keeps the text before the first dot, so "k.header", "k.trailer" and
                // "k.requisites" collapse to one batch key "k"; the LinkedHashSet keeps bundle
                // enumeration order and drops duplicates.
                batchKeys.add(key.split("\\.")[0]);
            }

            StringBuffer sb = new StringBuffer();
            Set<String> relatedFields =
                    new HashSet<String>(batchKeys);
            requisiteComponents =
            		new HashMap<String, Set<String>>();
            int batNum = 1;
            for (String key : batchKeys) {
                // Each batch key must also have `.header`, `.trailer` and `.requisites` entries;
                // `ResourceBundle.getString` throws `MissingResourceException` when one is absent.
                String headerExpression =
                        bundle.getString(key+".header");
                String trailerExpression =
                        bundle.getString(key+".trailer");
                // Macro variables are numbered from 1 in batch key order, so the second key
                // produces `RUL_BATCH_HEADER_2` and `RUL_BATCH_TRAILER_2`.
                sb.append(setGlobalMacroVariable("RUL_BATCH_HEADER_"+batNum, headerExpression));
                sb.append(setGlobalMacroVariable("RUL_BATCH_TRAILER_"+batNum, trailerExpression));
                relatedFields.addAll(getBatchExpressionFields(headerExpression+" "+trailerExpression));
                batNum++;
                String[] newRequisitePairs =
                		bundle.getString(key+".requisites").split(" ");
                for (int i=0; i<newRequisitePairs.length; i++) {
                	String[] neederNeeded =
                			newRequisitePairs[i].split("=");
                	String neederId = Long.toString(getComponent(neederNeeded[0]).getId());
                	String neededId = Long.toString(getComponent(neederNeeded[1]).getId());
                	Set<String> neededIds =
                			requisiteComponents.get(neederId);
                	if (neededIds == null) {
                		neededIds = new HashSet<String>();
                	}
                	// Several pairs with the same needer accumulate into one set, and a repeated
                	// needed id is stored only once.
                	neededIds.add(neededId);
                	requisiteComponents.put(neederId, neededIds);
                }
            }
            batchKeysWrapped = new ArrayList<String>();
            batchKeysWrapped.
                add(StringUtils.getWrappedNames("        ", new ArrayList<String>(batchKeys), 72));
			batchRelatedFields = relatedFields;
	    	batchHeaderTrailerExpressions = new ArrayList<String>();
	        batchHeaderTrailerExpressions.add(sb.toString());
		}
		return batchHeaderTrailerExpressions;
	}

    /**
     * Return the single component from the type & value that is passed in
     * @param componentTypeValue - type and then value. WITHOUT a space
     * between type and value: <br/> type:value
     */
    private Component getComponent(String componentTypeValue) {
    	// Text after a second colon is ignored, since only `parts[0]` and `parts[1]` are compared.
    	String[] parts = componentTypeValue.split(":");
    	List<Component> components =
    			getComponents();
    	for (Component component : components) {
    		if (component.getComponentType().equals(parts[0]) &&
    			component.getComponentValue().equals(parts[1])) {
    			return component;
    		}
    	}
    	return null;
    }
    /**
     * Matches runs of word characters, so numbers and keywords in an expression are picked up
     * along with field names.
     */
    private static Pattern NAMES_PATTERN = Pattern.compile("\\w+");
    private List<String> getBatchExpressionFields(String expression) throws ServiceException {
        // Tokens are lowercased and deduplicated; for example, "amt > 100 and Mcc" gives {amt,
        // 100, and, mcc}, and only those the rules service knows as defined fields come back.
        Set<String> names = new HashSet<String>();
        Matcher matcher = NAMES_PATTERN.matcher(expression);
        while (matcher.find()) {
            names.add(matcher.group(0).toLowerCase());
        }

        List<Map<String, String>> fieldDefs =
                getRulesService().getDefinedFields(names);
        List<String> expressionFields = new ArrayList<String>();
        for (Map<String, String> fieldDefinition : fieldDefs) {
            expressionFields.add(fieldDefinition.get("fieldName"));
        }
        return expressionFields;
    }

    /**
     * Emits SAS code that declares a global macro variable, calls `%UTL_Set_Macro_Variable` with
     * its name, and feeds the value as CARDS4 data lines continued at width 71; the ";;;;" lines
     * end the CARDS4 data.
     */
    private String setGlobalMacroVariable(String name, String value) {
        SasBuffer sb = new SasBuffer();
        sb.appendSasStmt("%global "+name);
        sb.appendSasStmt("%UTL_Set_Macro_Variable("+name+")");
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
    		log.info("componentIds="+StringUtils.toString(componentIds));
    	List comps;
      	// Splitting an empty string gives a one-element array holding "", which this test sends to
      	// the empty-list branch instead of querying with a blank id.
      	if (componentIds.length > 1 ||
      		(componentIds.length == 1 && !StringUtil.isEmptyIgnoreSpace(componentIds[0]))) {
    		Map<String, List> params = new HashMap<String, List>();
	    	params.put("componentIds", Arrays.asList(componentIds));
	        comps = _dao.retrieveList("getComponents", params);
    	} else {
    		comps = new ArrayList();
    	}
		return comps;
    }

    @Override
    public List<Component> getComponents() {
    	// Loaded once with no filter and returned as the same list instance on every call, so
    	// changes a caller makes to it are seen by every later lookup.
    	if (componentCache == null) {
    		componentCache =
    				_dao.retrieveList("getComponents", new HashMap());
    	}
    	return componentCache;
    }

	@Override
	public void getRuleListEntriesInExecutionOrder(
    		List<RuleItemListEntry> productionRules,
    		List<RuleItemListEntry> testingRules, String multiOrgNodeKey,
			Long businessUnitId) throws AuthorizationException {

    	Workflow[] bothWorkflows =
    			new Workflow[]{
					Workflow.TESTING,
					Workflow.PRODUCTION};
    	Workflow[] productionOnlyWorkflow =
    			new Workflow[]{
					Workflow.PRODUCTION};
    	Workflow[] workflows;

    	if (testingRules != null) {
    		workflows = bothWorkflows;
    	} else {
    		workflows = productionOnlyWorkflow;
    	}

		Map params = new HashMap();
		params.put("workflows", workflows);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        // Business unit and multi-org node filters are only added when non-null, so a null value
        // means the query runs without that filter.
        if (businessUnitId != null) {
            params.put("businessUnitId", businessUnitId);
        }
        if (multiOrgNodeKey != null) {
        	params.put("multiOrgNodeKey", multiOrgNodeKey);
        }

        List<DependencyGraphInputValues> ruleList = (List<DependencyGraphInputValues>) _dao.retrieveList("getRuleDependencyInfo", params);

        // The execution order comes from the dependency graph's sorted result; the entry lookup
        // below does not preserve any order, so the walk over the sorted ids restores it.
        List<DependencyGraphInputValues> allRuleIds = new DependencyGraph(ruleList, 1).getSorted();

        params = new HashMap();
        params.put("ruleIds",allRuleIds);
        List<RuleItemListEntry> dependencyRuleIds = _dao.retrieveList("getRuleListEntryForIds", params);

        Map ruleMap = new HashMap();
        Iterator rulesIter = dependencyRuleIds.iterator();
        while (rulesIter.hasNext()) {
            RuleItemListEntry rule = (RuleItemListEntry) rulesIter.next();
            ruleMap.put(rule.getId(), rule);
        }

        Iterator ruleIdIter = allRuleIds.iterator();
        while (ruleIdIter.hasNext()) {
            Integer ruleId = (Integer) ruleIdIter.next();

            RuleItemListEntry rule = (RuleItemListEntry) ruleMap.get(ruleId);

            // Sorted ids with no fetched entry are skipped silently.
            if (rule != null) {
                // Only entries whose workflow state equals the TESTING state go to the testing
                // list; every other state goes to production.
                if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
                    testingRules.add(rule);
                }
                else {
                    productionRules.add(rule);
                }
            }
        }
        // set date deployed
        setRuleDeployedDate(dependencyRuleIds);
	}
}
