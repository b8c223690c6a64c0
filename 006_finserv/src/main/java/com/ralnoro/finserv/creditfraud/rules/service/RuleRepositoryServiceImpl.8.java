/*
 * Builds the dependency lists and display data for fraud rules, and attaches operational metrics
 * to rules. setRuleDependencies first adds strong dependencies, then finds weak ones: other rules
 * that set variables this rule reads. Each weak one is wrapped in a WEAK RuleDependencyImpl and
 * appended to the rule's dependency list. getRuleVariables turns the rule's used and changed
 * variable ids into a sorted, comma-separated list of upper-case field names, with changed ones
 * marked by "*". Metrics come from a TAS search, are merged per rule id, and are copied onto rule
 * entries by id; these steps run only when repo is set.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.analysis.tas.TASRepository;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleCollectedMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {
	private final Log log = LogFactory.getLog(getClass().getName());
	private final TASRepository repo;
		
	/**
	 * Asks the DAO for rules that set any variable this rule uses, within the workflow's
	 * look-through order. It keeps one setter per base rule id and adds those setters to the rule
	 * as weak dependencies.
	 */
	@Override
	public void setWeakDependencyRules(final RuleItemImpl rule) {
		Map<String, Object> params = new HashMap<String, Object>();
		List variableIds = rule.getUsedVariableIds();
		// A rule that reads no variables gets no weak dependencies, and the query is not run.
		if(variableIds == null || variableIds.isEmpty()) return;
		params.put("variableIds", variableIds);
		params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
		List<RuleItemImpl> rulesWithSetters = (List<RuleItemImpl>) _dao.getAll("getVariableSetterRules", params, RuleItemImpl.class);
		// LinkedHashMap keeps the setters in the order the query first returned each base rule.
		Map<Integer, RuleItemImpl> setters = new LinkedHashMap<Integer, RuleItemImpl>();
		for(RuleItemImpl ruleWithSetter: rulesWithSetters) {
			// Rows of the rule's own base rule are skipped, so a rule never depends weakly on
			// itself. When the rule has no base id, no row is skipped.
			if(!(rule.getBaseRuleId() != null && rule.getBaseRuleId().equals(ruleWithSetter.getBaseRuleId()))) {
				RuleItemImpl existingSetter = setters.get(ruleWithSetter.getBaseRuleId());
				// The first row seen for a base id wins. A later row with the same version only
				// merges its keywords; a row with another version is dropped. Example: rows (base
				// 7, v3, "a") and (base 7, v3, "b") leave one setter with keywords "a, b".
				if(existingSetter == null)  setters.put(ruleWithSetter.getBaseRuleId(), ruleWithSetter);
				else if(existingSetter.getVersion() == ruleWithSetter.getVersion()){
					existingSetter.setKeywords(existingSetter.getKeywords().trim()+", "+ruleWithSetter.getKeywords().trim());
				}
			}
		}//end for
		if(log.isDebugEnabled())	log.debug("Weak dependencies for "+params+": "+StringUtils.toString(rulesWithSetters,"\r\n"));
		rule.addAllWeakDependencyRules(setters.values());
	}

    @Override
    public Collection<RuleDependencyImpl> getRuleDependencies(String businessUnitId, Integer ruleId) throws RestException, ServiceException {
        RuleItemImpl rule = getRepositoryRule(ruleId);
        return setRuleDependencies(rule);
    }
    
    @Override
    public void setRuleDependencies(final Collection<RuleItemImpl> rules) throws ServiceException {
    	for(RuleItemImpl rule: rules) setRuleDependencies(rule);
    }
    
    /**
     * Strong dependencies must be set before the list is read. Weak setters are then found and
     * turned into WEAK dependency entries, which are added both to the rule and to the returned
     * list.
     */
    public Collection<RuleDependencyImpl> setRuleDependencies(final RuleItemImpl rule) throws ServiceException {
    	setStrongDependencies(rule);
        List<RuleDependencyImpl> ruleDependencies = rule.getRuleDependencyList();
        setWeakDependencyRules(rule);
        Collection<RuleItemImpl> weakDependencyRules = rule.getWeakDependencies();
        // Maps rule type names to the instances from the rules service, so each dependency's rule
        // carries that service's RuleType object.
        Map ruleTypeMap = new HashMap();
        for(RuleType ruleType : getRulesService().getRuleTypes()){
        	ruleTypeMap.put(ruleType.getName(),ruleType);
        }
        for(RuleItemImpl weakDependencyRule : weakDependencyRules) {
        	  RuleDependencyImpl weakDependency = new RuleDependencyImpl();
        	  weakDependency.setBaseRuleId(weakDependencyRule.getBaseRuleId());
        	  weakDependency.setDependencyType(RuleDependencyImpl.DependencyTypes.WEAK);
        	  RuleItemImpl ruleItem = new RuleItemImpl();
        	  ruleItem.setBaseRuleId(weakDependencyRule.getBaseRuleId());
        	  // Outside the Coding, Testing and Production states, the dependency's rule holds
        	  // only the base id and version. In those three states it holds name, state, keywords
        	  // and type instead, with no version. An unknown type name maps to a null type.
        	  if(!"Coding".equals(rule.getWorkflowState()) &&
        		 !"Testing".equals(rule.getWorkflowState())&&
        		 !"Production".equals(rule.getWorkflowState())) {
        		  ruleItem.setVersion(weakDependencyRule.getVersion());
        	  }else{
					ruleItem.setName(weakDependencyRule.getName());
					ruleItem.setWorkflowState(weakDependencyRule.getWorkflowState());
					ruleItem.setKeywords(weakDependencyRule.getKeywords());
					ruleItem.setRuleType((RuleType)ruleTypeMap.get(weakDependencyRule.getRuleType().getName()));
        }
        	  weakDependency.setRule(ruleItem);
        	  rule.addRuleDependency(weakDependency);
        	  ruleDependencies.add(weakDependency);
        	}
        return ruleDependencies;
    }

	@Override
	public String getRuleVariables(String businessUnitId, Integer ruleId, HttpServletRequest req) throws RestException, ServiceException {

		// The request's locales pick the language of the "no dependencies" message.
		Enumeration<Locale> locales = req.getLocales();
	    Map<String, Object> params = new HashMap<String, Object>();
		RuleItem rule = getRepositoryRule(new Integer(ruleId)); 
		String usedVariableIds = "";
		String changedVariableIds = "";
		usedVariableIds = StringUtils.join(rule.getUsedVariableIds(), " ");
		changedVariableIds = StringUtils.join(rule.getUpdatedVariableIds(), " ");
		String ret = convertVariableIdsToDisplayable(usedVariableIds,changedVariableIds);
		if("".equals(ret)) ret = resourceBundleUtil.getString("rules.rule.dependency.none.txt", locales);
		else {
			// Cuts the trailing ", " left by convertVariableIdsToDisplayable, e.g. "ACCT, AMT*, "
			// becomes "ACCT, AMT*".
			int end = ret.lastIndexOf(",");
			ret = ret.substring(0, end);
		}
		return ret;
	}
	
	/**
	 * Splits space-separated ids and looks up their field definitions. It appends each name,
	 * upper-cased with sep added, to varnames and returns that same list.
	 */
	private List convertVariableIdsToNames (String ids,String sep, List varnames) throws ServiceException {
		try {
			//now get field name for field ids to list as dependencies
			String varids = ids;
			if(varids == "" ) {
				return varnames;
			}
			List<String> varidsArr = new ArrayList<String>(Arrays.asList(varids.split(" ")));
			List<Map<String,Object>> fieldNameMap = getRulesService().getFieldDefinitionById(varidsArr);
			String fieldName = "";
			for(int i=0; i<fieldNameMap.size();i++) {
				fieldName = (String) fieldNameMap.get(i).get("fieldBusinessName");
   				// A business name is used only when it starts with "_"; otherwise the plain field
   				// name is used.
   				if(!fieldName.startsWith("_")) {
					fieldName =(String) fieldNameMap.get(i).get("fieldName");
				}
   				// Removes a plain entry for the same name, so a variable that is both used and
   				// changed appears once, as "ACCT*" rather than "ACCT" and "ACCT*".
   				if(varnames.contains(fieldName.toUpperCase())) {
   					varnames.remove(fieldName.toUpperCase());
   				}
				varnames.add(fieldName.toUpperCase()+sep);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return varnames;		
	}
	
	private String convertVariableIdsToDisplayable(String usedVariables, String changedVariables) throws ServiceException {
		List varnames = new ArrayList();
		// Used names go in first, with no marker, so the changed pass can replace them with
		// starred entries.
		varnames = convertVariableIdsToNames(usedVariables,"",varnames);
		varnames = convertVariableIdsToNames(changedVariables,"*",varnames);

		// Sorting puts the names in alphabetical order. Each entry, starred or not, is followed by
		// ", ".
		Collections.sort(varnames);
		String vars = "";
		int i = 0;
		for(i=0; i<varnames.size(); i++) {
			if(varnames.get(i) != "")
				vars = vars+varnames.get(i)+", ";

		}
		return vars;		
	}
	
	/**
	 * Sorts rules into four lists via getPossibleRulePriors, then joins them in a fixed order:
	 * unrelated, directly related, closely related, unresolved.
	 */
	private List<RuleItemImpl> getPossibles(RuleItem rule) throws ServiceException {

		List<RuleItemImpl> closelyRelated = new ArrayList<RuleItemImpl>();
		List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
		List<RuleItemImpl> unRelated= new ArrayList<RuleItemImpl>();
		List<RuleItemImpl> unResolved= new ArrayList<RuleItemImpl>();
		List<RuleItemImpl> possibles= new ArrayList<RuleItemImpl>();

		getPossibleRulePriors(rule,directlyRelated,closelyRelated,unRelated,unResolved);
		Iterator<RuleItemImpl> iter = unRelated.iterator();
		while (iter.hasNext()) {
			RuleItemImpl ruleItemSelection = iter.next();
			possibles.add(ruleItemSelection);
		}
		iter = directlyRelated.iterator();
		while (iter.hasNext()) {
			RuleItemImpl  ruleItemSelection = iter.next();
			possibles.add(ruleItemSelection);
		}
		iter = closelyRelated.iterator();
		while (iter.hasNext()) {
			RuleItemImpl  ruleItemSelection = iter.next();
			possibles.add(ruleItemSelection);
		}
		iter = unResolved.iterator();
		while (iter.hasNext()) {
			RuleItemImpl  ruleItemSelection = iter.next();
			possibles.add(ruleItemSelection);
		}
		return possibles;
	}
	
	/**
	 * @param query the query that will use collect the rule metrics.
	 * @param ruleEntries the list of rules entry to add metric.
	 */
	@Override
	public List<RuleItemImpl> updateRuleMetricList(String query, List<RuleItemImpl> ruleEntries) {
		// Without a repository the entries come back unchanged.
		if (repo != null) {
			Map<String, RuleCollectedMetrics> rulesMetrics = 
					getRuleMetricsByRule(query);
			if (rulesMetrics != null && !rulesMetrics.isEmpty()) {
				for (RuleItemImpl ruleEntry : ruleEntries) {
					// Metrics are keyed by the string form of the rule id. Entries with no match
					// keep their current metrics.
					RuleCollectedMetrics collectedMetrics = rulesMetrics.get(String.valueOf(ruleEntry.getId()));
					if (collectedMetrics != null) {
						ruleEntry.setOperationalRuleMetrics(collectedMetrics);
					}
				}
			}
		}
		return ruleEntries;
	}

	public Map<String, RuleCollectedMetrics> getRuleMetricsByRule(String query) {
	    Map<String, RuleCollectedMetrics> rulesMetrics = null;
	    if (repo != null) {
	        // Searches the "rules" index in the FMCORE schema for the given query string, with a
	        // page size of 9000.
	        TASSearchRequest.Builder reqBuilder = new TASSearchRequest.Builder()
	            .setQueryString(query)
	            .setName("rules")
	            .setPageSize(9000)
	            .setSchema("FMCORE");
	        TASSearchResponse response = repo.search(reqBuilder.build());
	        // A null response is treated as an empty result, so the method returns null.
	        Map<String, ?> result = response == null ? Collections.<String, Object>emptyMap() : (Map<String, ?>) response.getResult();
	        if (result != null && result.get("*") != null) {
	            // Per-rule rows are read from the "items" list under the "*" key of the result.
	            List<Map<String,?>> statValues = (List<Map<String, ?>>) ((Map<String, Object>)result.get("*")).get("items");
	            rulesMetrics = getRulesMetrics(statValues);
	        }
	    }
	    // Null when there is no repository or no "*" result. An empty map when the items list is
	    // empty or missing.
	    return rulesMetrics;
	}
	
	private Map<String, RuleCollectedMetrics> getRulesMetrics(
			List<Map<String, ?>> statValues) {
		Map<String, RuleCollectedMetrics> rulesMetricList = 
				new HashMap<String, RuleCollectedMetrics>();
		
		if (statValues == null || statValues.isEmpty()) return rulesMetricList;
	
		for (Map<String, ?> statValue : statValues) {
			String rulId = String.valueOf(statValue.get("_id"));
			RuleCollectedMetrics metricList = rulesMetricList.get(rulId);
			// Merges each row into the metrics already collected for the same "_id" (null for the
			// first row), so several rows for one rule combine into one entry.
			RuleCollectedMetrics mergedMetrics = RuleCollectedMetrics
					.valueOf(statValue, metricList);
			rulesMetricList.put(rulId, mergedMetrics);
		}
		return rulesMetricList;
	}

}
