package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Service for rule repository access: slot acquisition, rule searches and lookups, prior-rule
 * candidates, alert types and stock transaction matching.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
	    RuleRepositoryService {

	private final Logger log = LogManager.getLogger(this.getClass().getName());
	/**
	 * Trace level is read once, when the instance is built. A later change to the logger level
	 * does not affect the _isDebug checks.
	 */
	private final boolean _isDebug = log.isTraceEnabled();
	private NoteHelper noteHelper;

	@Override
	public void acquireRuleSlots(RuleItem rule) throws AuthorizationException,
		UnavailableRuleFiredSlotException, ServiceException {
    	
    	// Slots are requested only for the tenant that owns the rule's multi-org node.
    	List<Integer> tenantMultiOrgIdList = new ArrayList<Integer>();
    	tenantMultiOrgIdList.add(rule.getMultiOrgNode().getTenantMultiOrgId());

    	// When the rule_slot_limit property is unset, the limit is 3000. A non-numeric value
    	// throws NumberFormatException before any slot is requested.
    	String ruleSlotLimit = getConfigurationService().getSystemPropertyValue("rule_slot_limit");
    	int ruleSlotLimitInt = 0;
    	if (ruleSlotLimit != null) {
		    ruleSlotLimitInt = Integer.parseInt(ruleSlotLimit);
    	}
    	else {
		    ruleSlotLimitInt = 3000;
    	}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ruleId", rule.getId());
		params.put("tenantList", tenantMultiOrgIdList);
		params.put("createUser", getUser());
		params.put("ruleSlotLimit", ruleSlotLimitInt);

    	// retry the slot acquisition on data access failures
    	int count = 0;
    	int maxLoop = getConfigurationService().getSystemPropertyValueAsInteger("rule_acquire_slot_max_retries", 10);
    	// Each DataAccessRuntimeException counts as one attempt, and the update is retried at once
    	// with no delay. On the attempt that reaches the limit, a new exception carrying only the
    	// original message is thrown. With the default of 10, the tenth failure ends the loop.
    	while (count < maxLoop) {
    		try {
    			_dao.updateAssociations("acquireRuleFiredSlot", params);
    			break;
    		}
    		catch (DataAccessRuntimeException dae) {
    			if (++count == maxLoop) {
    				throw new DataAccessRuntimeException(dae.getMessage());
    			}
    			else {
    				continue;
    			}
    		}
    		
    	}
		
		// The slots are read back instead of assuming the update granted them, because acquisition
		// can succeed at the data layer and still grant nothing, for example once the slot limit
		// is reached.
		List<RuleFiredSlotImpl> slots =
		    _dao.getAll("getRuleSlotList", params, RuleFiredSlotImpl.class);
		if (log.isDebugEnabled()) {
			log.info("Slots for rule " + rule.getBaseRuleId() + "." +
				    rule.getVersion() + ":\n" + StringUtils.join(slots, ",\n"));
		}
		List<Integer> acquiredForTenant = new ArrayList<Integer>();
		for (RuleFiredSlotImpl slot : slots) {
			acquiredForTenant.add(slot.getTenantMultiOrgId());
		}
		boolean slotMissingForMultiOrg = false;
		// Every tenant in the list must own a slot for this rule, or the whole call fails.
		for (Integer multiOrgId : tenantMultiOrgIdList) {
			if (!acquiredForTenant.contains(multiOrgId)) {
				slotMissingForMultiOrg = true;
				break;
			}
		}
		
		// The message names the rule as "baseRuleId.version", for example "42.3", plus the trimmed
		// multi-org key.
		if (slotMissingForMultiOrg) {
			throw new UnavailableRuleFiredSlotException(
				    new ResourceEntry(
					        "rules.ruleAction.ruleRepoService.unavailableSlot.fmt.txt",
					        new String[] { rule.getBaseRuleId() + "." +
						        rule.getVersion(),
						        rule.getMultiOrgNode().getKey().trim() }));
		}
	}

	@Override
	public BusinessUnitItem getBusinessUnitItem(Long businessUnitId)
		    throws ServiceException {
		return (BusinessUnitItem) _dao.get("getBusinessUnitItem",
				    businessUnitId, BusinessUnitItem.class);
	}

	private int getNextRuleVersion(Integer baseRuleId) {
		Integer version =
			    (Integer) _dao.get("getLastRuleVersion", baseRuleId,
				        Integer.class);
		// When no version exists yet, the next version is 1. A last version of 4 gives 5.
		return (version != null) ? version.intValue() + 1 : 1;
	}
	
	@Override
	public String exportRules(Collection<RuleItem> rules,
		    Workflow lookThruFrom, Long businessUnitId)
		    throws ServiceException, UnsatisfiedDependencyException,
		    CircularDependencyException {
		// A new export helper is built for each call and wired with this service's collaborators
		// before use.
		RuleImportExportHelper builder = new RuleImportExportHelper(null);
		builder.setMultiOrgService(_multiOrgService);
		builder.setAuthorizationManager(_authorizationManager);
		builder.setRulesRepositoryService(this);
		builder.setNoteHelper(noteHelper);
		builder.setConfigurationService(_configurationService);
		return builder.exportRules(rules, lookThruFrom, businessUnitId);
	}

	@Override
	public List<RuleItemListEntry> getAllRulesMatching(String pattern,
		    MatchConstraints constraints) throws ServiceException {
		Map params = new HashMap();
		String searchText = pattern;
		// The pattern is widened on both sides. "abc" becomes "%abc%", and "%abc%" becomes
		// "%/%abc%/%". The raw pattern is also passed on unchanged. A null pattern throws
		// NullPointerException here.
		if (searchText.startsWith("%")) {
			searchText = "%/" + searchText;
		}
		else {
			searchText = "%" + searchText;
		}
		if (pattern.endsWith("%")) {
			searchText += "/%";
		}
		else {
			searchText += "%";
		}
		params.put("searchText", searchText);
		params.put("pattern", pattern);
		Workflow[] workflows = constraints.getWorkflows();
		// A null or empty workflow constraint searches all five workflows, including Trash and
		// Archive.
		if (workflows == null || workflows.length == 0) {
			workflows =
				    new Workflow[] { Workflow.CODING, Workflow.TESTING,
					        Workflow.PRODUCTION, Workflow.TRASH,
					        Workflow.ARCHIVE };
		}
		params.put("workflows", Arrays.asList(workflows));
		// The flags are passed as the strings "true" or "false", not as booleans.
		params.put("allContents", "" + constraints.isAllContents());
		params.put("code", "" + constraints.isCode());
		Long buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
		// The business unit filter applies only when the working unit has a non-null, non-zero id.
		// Otherwise all units are searched.
		if (buId != null && buId != 0) {
			params.put("businessUnitId", buId);
		}
		return _dao.getAll("searchRules", params, RuleItemListEntry.class);
	}

	@Override
	public List getItems(Workflow[] workflow, String userId,
		    Long businessUnitId, boolean excludeVariableRules,
		    String multiOrgNodeKey) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info(new StringBuilder().append("getItems(")
				    .append(workflow).append(")").append(" userId=")
				    .append(userId)
				    .append(" businessUnitId=")
				    .append(businessUnitId)
				    .toString());
		}
		// A null or empty workflow array returns an empty list without querying.
		if (workflow == null || workflow.length == 0) {
			return new ArrayList();
		}
		Map<String, Object> params;
		params = new HashMap<String, Object>();
		params.put("workflows", workflow);
		// Each filter is added only when its value is present. A blank userId counts as absent.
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

		List<RuleItemListEntry> rules;
		rules = _dao.getAll("getRulesInWorkflow", params, RuleItemListEntry.class);
		// Deployed dates are filled in on the entries before they are returned.
		setRuleDeployedDate(rules);
		return rules;
	}

	@Override
	public List<RuleItemImpl> getRuleItemSelectionForIds(List<Integer> ruleIds) {
        // Always returns a new, non-null list, which is empty when the query yields null.
        List<RuleItemImpl> ruleIdList = new ArrayList<RuleItemImpl>();
        Map params = new HashMap();
        params.put("ruleIds", ruleIds);
        List<RuleItemImpl> rules = (List<RuleItemImpl>) _dao.getAll("getRuleItemSelectionForIds", params, RuleItemImpl.class);
        if (rules != null) {
            ruleIdList.addAll(rules);
        }
        return ruleIdList;
	}

	/**
	 * Given a rule, get the list of possible-prior rules related to it via its components.
	 * 
	 * @param rule
	 *            The rule for which we want prior info.
	 * @param directlyRelated
	 *            Receives the directly related possible priors.
	 * @param closelyRelated
	 *            Receives the closely related possible priors.
	 * @param unRelated
	 *            Receives the unrelated possible priors.
	 * @param unResovleableDirectlyRelated
	 *            Receives the directly related rules that could not be resolved.
	 */
	@Override
	public void getPossibleRulePriors(RuleItem rule,
		    List<RuleItemImpl> directlyRelated, List<RuleItemImpl> closelyRelated,
		    List<RuleItemImpl> unRelated, List<RuleItemImpl> unResovleableDirectlyRelated) throws ServiceException {
		if (_isDebug) {
			log.info("Get possible priors for rule: " + rule);
		}
		List<Workflow> workflows = new ArrayList<Workflow>();
		// The workflows to search depend on the rule's state. "Coding" searches Coding, Testing
		// and Production. "Production" searches only Production. Any other state searches Testing
		// and Production.
		if (rule.getWorkflow().getState()
			    .equals("Coding")) {
			workflows.add(Workflow.CODING);
		}
		if (!rule
			    .getWorkflow()
			    .getState()
			    .equals("Production")) {
			workflows.add(Workflow.TESTING);
		}
		workflows.add(Workflow.PRODUCTION);
		Integer executionOrder =
			    new Integer(rule.getRuleType().getExecutionOrder());
		Integer ruleId = rule.getId();
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("ruleTypeExecutionOrder", executionOrder);
		params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		params.put("ruleId", ruleId);
		// A rule with no checkout user is queried with an empty user string, otherwise with the
		// trimmed user.
		params.put("user", rule.getCheckoutUser() == null ? "" : rule
			    .getCheckoutUser().trim());
		params.put("businessUnitId", rule.getBusinessUnitId());
		List<DependencyGraphInputValues> ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		if (_isDebug) {
			log.info("Possible priors for " + params + ": " + StringUtils.join(ruleList, "\n\t"));
		}
		List<Integer> directlyRelatedIds = new ArrayList<Integer>();
		List<Integer> closelyRelatedIds = new ArrayList<Integer>();
		List<Integer> unRelatedIds = new ArrayList<Integer>();
		List<Integer> unResolveableDirectlyRelatedBaseIds = new ArrayList<Integer>();
		DependencyGraph dag = new DependencyGraph(ruleList, 2);
		dag.getPossiblePriors(rule, directlyRelatedIds , closelyRelatedIds, unRelatedIds, unResolveableDirectlyRelatedBaseIds);
		// The multi-org key, component filters and execution ordering computed here are shared by
		// all three eligibility queries below.
		String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
		Map<String, List<Long>> componentParams = getComponentParamsForRule(rule);
        int preMainPostType = rule.getExecutionOrderType();
        int preMainPostPrty = rule.getExecutionOrderPriority();
        // The output lists are optional. A null list is skipped, and its query is not run.
        if (directlyRelated != null) {
            directlyRelated.addAll(getEligibleRules(directlyRelatedIds, multiOrgNodeKey, componentParams, executionOrder, preMainPostType, preMainPostPrty));
        }
		if (closelyRelated != null) {
		    closelyRelated.addAll(getEligibleRules(closelyRelatedIds, multiOrgNodeKey, componentParams, executionOrder, preMainPostType, preMainPostPrty));
		}
		if (unRelated != null) {
		    unRelated.addAll(getEligibleRules(unRelatedIds, multiOrgNodeKey, componentParams, executionOrder, preMainPostType, preMainPostPrty));
		}
		if (unResovleableDirectlyRelated != null && ! unResovleableDirectlyRelated.isEmpty()) {
		    Workflow[] workflowList = { Workflow.TRASH };
		    params = new HashMap();
		    params.put("workflows", Arrays.asList(workflowList));
		    params.put("multiOrgNodeKey", multiOrgNodeKey);
		    params.putAll(componentParams);
		    params.put("ruleTypeExecutionOrder", executionOrder);
		    params.put("preMainPostType", preMainPostType);
            params.put("preMainPostPrty", preMainPostPrty);
            params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		    Iterator it = unResolveableDirectlyRelatedBaseIds.iterator();
		    while (it.hasNext()) {
	            Integer baseRuleId = (Integer)it.next();
                params.put("baseRuleId", baseRuleId);
                List<RuleItemImpl> rules = (List) _dao.getAll("getRuleSelectionVersionsInWorkflow", params, RuleItemImpl.class);
                if (rules != null && ! rules.isEmpty()) {
                    rules = (List) _dao.getAll("getRuleSelectionDeletedVersion", params, RuleItemImpl.class);
                }
                if (rules != null && ! rules.isEmpty()) {
                    unResovleableDirectlyRelated.add((RuleItemImpl)rules.get(0));
                }
		    }
		}
		if (_isDebug) {
			log.info("PossibleRulePriors for rule " + rule + ":\n" +
			    "directlyRelated=" + StringUtils.toString(directlyRelated) +
			        "\ncloselyRelated=" +
			        StringUtils.toString(closelyRelated) +
			        "\nunRelated=" + StringUtils.toString(unRelated) +
			        "\nunResovleableDirectlyRelated=" + unResovleableDirectlyRelated);
		}
	}
	
	/**
	 * Reduces the candidate ids to those matching the multi-org key, the component filters and the
	 * execution ordering of the rule being placed.
	 */
	private List<RuleItemImpl> getEligibleRules(List ruleIds, String multiOrgNodeKey, Map<String, List<Long>> componentParams, int ruleTypeExecutionOrder, int preMainPostType, int preMainPostPrty) {
	    Map params = new HashMap();
        params.put("ruleIds", ruleIds);
        params.put("multiOrgNodeKey", multiOrgNodeKey);
        params.putAll(componentParams);
        params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
        params.put("preMainPostType", preMainPostType);
        params.put("preMainPostPrty", preMainPostPrty);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        return  (List<RuleItemImpl>)_dao.getAll("getRuleItemSelectionForIds", params, RuleItemImpl.class);
	}

	/**
	 * Groups component ids by component field name. Two components on field X with ids 5 and 7
	 * give {X=[5, 7]}. The keys are merged straight into query parameters, so each field name
	 * becomes a parameter name. A rule with no components gives an empty map.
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
                compValues = new ArrayList<Long>();
                compParms.put(paramKey, compValues);
            }
            compValues.add(new Long(comp.getId()));
		}
        if (_isDebug) {
            List<String> componentIds = new ArrayList<String>();
            List<Component> components = rule.getComponents();
            for (Component component : components) {
                componentIds.add(Long.toString(component.getId()));
            }
    		log.info("Exiting getComponentParamsForRule: " +
    			    "rule=" + rule.getBaseRuleId() +
    			        "." + rule.getVersion() + " " + rule.getName() +
    			        " rule.componentIds()=" + componentIds + " compParms="
    			        + "\n" + StringUtils.join(compParms, "\n") );
		}
        return compParms;
	}

	/**
	 * A method to get the database entry for a rule from the base rule id and version.
	 * 
	 * @param baseRuleId
	 *            The base rule id to get.
	 * @param version
	 *            The version to get.
	 * @return The matching database entry.
	 * @throws ServiceException
	 *             If there was a problem getting the matching version.
	 */
	@Override
	public RuleItemListEntry getRepositoryRule(Integer baseRuleId,
		    Integer version) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("baseRuleId", baseRuleId);
		params.put("version", version);
		RuleItemListEntry rule =
			    (RuleItemListEntry) _dao.get("getBaseRuleForVersion", params,
				        RuleItemListEntry.class);
		return rule;
	}

	@Override
	public RuleItemListEntry getRepositoryRuleById(Integer ruleId)
		    throws ServiceException {
		List<RuleItemListEntry> ruleListEntryForIds = getRuleListEntryForIds(Arrays
			    .asList(ruleId));
		// Returns null when no entry exists for the id.
		return CollectionUtils.isEmpty(ruleListEntryForIds) ? null
			    : ruleListEntryForIds.get(0);
	}

	@Override
	public Map<String, AlertType> getAllAlertTypeInfo(Integer transactionId) {
	    
		Boolean enableXams = _configurationService.getSystemPropertyValueAsBoolean("webapp_enable_xams");
		// When the webapp_enable_xams property is unset, it counts as false. Only a true value
		// adds the enableXams filter.
		if (enableXams == null) {
			enableXams = false;
		}
		if (_isDebug) {
			log.info( " enableXams=" + enableXams);
		}
		Map<String, AlertType> result =
		    new LinkedHashMap<String, AlertType>();
		Map params = new HashMap();
		if (enableXams) {
			params.put("enableXams", "1");
		}
		// A null transactionId leaves the alert types unfiltered by transaction.
		if (transactionId != null) {
			params.put("transactionId", transactionId);
		}
		List<AlertType> alertTypesList = (List<AlertType>) _dao.getAll("getAllAlertTypeInfo", params, AlertType.class);
		Iterator<AlertType> it = alertTypesList.iterator();
		while (it.hasNext()) {
		    AlertType alertType = (AlertType)it.next();
			// Entries are keyed by code in query order. A repeated code replaces the earlier value
			// but keeps its original position.
			result.put(alertType.getCode(), alertType);
		}
		if (_isDebug) {
			log.info("alertTypeInfo=" +  display(result) );
		}
		// The caller gets its own insertion-ordered copy of the map.
		return new LinkedHashMap<String, AlertType>(result);
	}

	@Override
	public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transaction) throws ServiceException {
	    // A null transaction yields an empty list. A stock transaction yields a list holding only
	    // itself.
	    if (transaction == null) {
	        return new ArrayList<TransactionDefinition>(); // empty list.
	    }
        if (transaction.isStock()) {
            List<TransactionDefinition> transactions = new ArrayList<TransactionDefinition>();
            transactions.add(transaction);
            return transactions;
        }
        List<Component> baseComponents = transaction.getComponents();
        // The search uses the base components together with their requisite components.
        List<Component> components = new ArrayList(baseComponents);   // base components plus their requisites.
        components.addAll( getRequisiteComponents(baseComponents));
        Component comp;
        Map<String, String> compTypeNumbers = new HashMap<String, String>();   // maps each field name to its query parameter name.
        Map<String, Object> params = new HashMap<String, Object>();
        Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            comp = it.next();
            String fieldName = comp.getComponentFieldName().trim();
            // Fields in NON_FILTERWORTHY_COMPONENT_FIELDS add no filter. Their components are
            // skipped before a parameter name is assigned.
            if ( Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName)) {
                continue;
            }
            String compTypeNumber = compTypeNumbers.get( fieldName);    // is the field key already in use in this parameter list?
            if (compTypeNumber == null) {
                // Query parameter names are handed out in order of first appearance. Fields A, B,
                // A give compType_0 for A with two ids and compType_1 for B with one id.
                compTypeNumber = "compType_" + Integer.toString(compTypeNumbers.size());
                compTypeNumbers.put(fieldName, compTypeNumber);
            }
            @SuppressWarnings("unchecked")
            List<Object> compIds = ( List<Object>) params.get(compTypeNumber);
            if (compIds == null) { 
                params.put(compTypeNumber, compIds = new ArrayList<Object>());
            }
            compIds.add(new Long(comp.getId()));
        }

        if (_isDebug) {
            log.info("Search for tranTypes for components: " + StringUtils.join(compTypeNumbers, " ") + "\n" + StringUtils.join(params, " ") );
        }
        List<TransactionDefinition> transactions = components.size() > 0 ?  _dao.getAll("getStockTransactionTypesForComponents", params, TransactionDefinition.class)
                                                                 :  new ArrayList<TransactionDefinition>(); // empty list.
        if (_isDebug) {
            log.info("Transactions: " +  display(transactions));
        }
        return transactions;
	}

    @Override
    public List<String> getSavedTemplateTextsForRule(RuleItem rule) {
        Map params = new HashMap();
        params.put("ruleId", rule.getId());
        return (List<String>) _dao.getAll("getTemplateTextsForRule", params, String.class);
    }

}
