/*
 * Works out what deploying rules would change for a multi-org node by comparing the current
 * production and testing rules from _ruleRepositoryService with the rules stored for that node's
 * most recent deployment, and builds that comparison for every tenant root. It also finds the
 * segment and variable ids shared by a set of tenants: it groups the DAO rows per tenant into key
 * strings, then keeps the first tenant's keys that every other tenant also has. Other methods
 * create a directory by running a macro statement through a RuleTestRaptorImpl and then polling
 * the file system, collect builds for a transaction period into a caller's list, check rule
 * variables for names starting with "rob", and cache expression actions in a field on first use.
 * Queries go through the inherited _dao, _transactionRepositoryDAO and _multiOrgService.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	/**
	 * Must be set before getDeploymentInfo runs; it fills the caller's production and testing
	 * lists with the node's current rules.
	 */
	private RuleRepositoryService _ruleRepositoryService;
	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Null until the first getExpressionActions call loads it from the DAO; after that the same
	 * list is returned and never reloaded.
	 */
	private List<ExpressionAction> expressionActions;




	// Get differences between the current production and testing rules and the last deployed rules.
	@Override
	public DeploymentPackage getDeploymentInfo(String multiOrgNodeKey, Long businessUnitId) throws ServiceException {
		DeploymentPackage deploymentPackage = new DeploymentPackage();
		List<RuleItemListEntry> additions = new ArrayList<RuleItemListEntry>();
		List<RuleItemListEntry> updates = new ArrayList<RuleItemListEntry>();
		List<RuleItemListEntry> deactivations = new ArrayList<RuleItemListEntry>();

		deploymentPackage.setKey(multiOrgNodeKey);

		// get the most recent deployment for this multiOrgNodeKey
		Map map = (Map)_dao.retrieve("getMostRecentDeployment", multiOrgNodeKey);
		List<RuleItemListEntry> lastDeploymentPackageRules;
		if (map != null) {
			deploymentPackage.setLastDeploymentTimestamp((Date) map.get("createTimestamp"));

			// get the rules from last deployment
			HashMap params = new HashMap();
			params.put("id", map.get("id"));
			// A null businessUnitId leaves the filter out of the query; getDeploymentList always
			// passes null.
			if(businessUnitId != null){
				params.put("businessUnitId", businessUnitId);
			}
			lastDeploymentPackageRules = _dao.retrieveList("getBuildRules", params);
		} else
			lastDeploymentPackageRules = new ArrayList<RuleItemListEntry>();

		// separate the last deployment rules into last production and testing sets.
		HashMap<Integer, RuleItemListEntry> lastDeploymentProductionRuleMap = new HashMap<Integer, RuleItemListEntry>();
		HashMap<Integer, RuleItemListEntry> lastDeploymentTestingRuleMap = new HashMap<Integer, RuleItemListEntry>();
		// Any workflow state other than "Production" goes into the testing map, and when two
		// entries share a base rule id the later one replaces the earlier.
		for (RuleItemListEntry item : lastDeploymentPackageRules)
			if (item.getWorkflowState().compareTo("Production") == 0)
				lastDeploymentProductionRuleMap.put(item.getBaseRuleId(), item);
			else
				lastDeploymentTestingRuleMap.put(item.getBaseRuleId(), item);

		// separate the current production and testing rules
		List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
		List<RuleItemListEntry> testingRules = new ArrayList<RuleItemListEntry>();

		// Both lists are out parameters that this call fills.
		_ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, businessUnitId);

		// put the current testing and production rules into maps to find differences
		HashMap<Integer, RuleItemListEntry> thisDeploymentTestingRuleMap = new HashMap<Integer, RuleItemListEntry>();
		for (RuleItemListEntry item : testingRules)
			thisDeploymentTestingRuleMap.put(item.getBaseRuleId(), item);
		HashMap<Integer, RuleItemListEntry> thisDeploymentProdcutionRuleMap = new HashMap<Integer, RuleItemListEntry>();
		for (RuleItemListEntry item : productionRules)
			thisDeploymentProdcutionRuleMap.put(item.getBaseRuleId(), item);

		// find deactivated (rules moved out of production)
		for (RuleItemListEntry oldDeploymentRuleVersion : lastDeploymentPackageRules)
			if (oldDeploymentRuleVersion.getWorkflowState().compareTo("Production") == 0) {
				// A rule that was in production last time but whose base rule id is missing from
				// current production counts as deactivated, even if it now sits in testing.
				RuleItemListEntry newDeploymentRuleVersion = thisDeploymentProdcutionRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
				if (newDeploymentRuleVersion == null)
					deactivations.add(oldDeploymentRuleVersion);
			}

		// find additions and version updates
		for (RuleItemListEntry newDeploymentRuleVersion : productionRules) {
			// Example: last production held base rule 7 at version 3 and current production holds
			// 7 at version 4, so 7 is an update; base rule 9 is missing from last production, so
			// it is an addition.
			RuleItemListEntry oldDeploymentRuleVersion = lastDeploymentProductionRuleMap.get(newDeploymentRuleVersion.getBaseRuleId());
			if (oldDeploymentRuleVersion == null)
				additions.add(newDeploymentRuleVersion);
			else if (oldDeploymentRuleVersion.getVersion() != newDeploymentRuleVersion.getVersion())
				updates.add(newDeploymentRuleVersion);
		}

		// find testing updates
		for (RuleItemListEntry oldDeploymentRuleVersion : lastDeploymentPackageRules)
			if (oldDeploymentRuleVersion.getWorkflowState().compareTo("Testing") == 0) {
				// For a rule last deployed in testing: if it is still in testing, a changed
				// last-update timestamp marks it updated; if it has moved to production it is
				// added to updates; if it is in neither, nothing is recorded.
				RuleItemListEntry newDeploymentRuleVersion = thisDeploymentTestingRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
				if (newDeploymentRuleVersion == null) {
					// was it moved into production and need to be updated?
					newDeploymentRuleVersion = thisDeploymentProdcutionRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
					if (newDeploymentRuleVersion != null)
						updates.add(newDeploymentRuleVersion);
				} else if (newDeploymentRuleVersion.getLastUpdateTimestampUtcMillis() != oldDeploymentRuleVersion.getLastUpdateTimestampUtcMillis())
					updates.add(newDeploymentRuleVersion);
			}

		deploymentPackage.setAdditions(additions);
		deploymentPackage.setUpdates(updates);
		deploymentPackage.setDeactivated(deactivations);

		return deploymentPackage;
	}

	@Override
	public List<DeploymentPackage> getDeploymentList() throws ServiceException {
		List<DeploymentPackage> deployments = new ArrayList<DeploymentPackage>();
		// One package per tenant root, with no business unit filter, so the result keeps the
		// alphabetical order of the roots; name and id are set on the same object after it is
		// added.
		List<MultiOrgNode> MultiOrgNodeList = _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
		for (MultiOrgNode node : MultiOrgNodeList) {
			DeploymentPackage deploymentPackage = getDeploymentInfo(node.getKey(), null);
			deployments.add(deploymentPackage);
			deploymentPackage.setName(node.getLabel());
			deploymentPackage.setId(node.getId());
		}
		return deployments;
	}

	@Override
	public List<Long> getMatchingUserVarSegmentIdsForTenants(List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException {
		// tenantMultiOrgNodes must not be empty, because get(0) below is used as the reference
		// tenant and would throw on an empty list.
		if (log.isDebugEnabled()) log.info("Enter getMatchingUserSegmentsForTenants: " + StringUtils.join(tenantMultiOrgNodes, "\n"));
		Map params = new HashMap();
		params.put("segmentMultiOrgNodes", tenantMultiOrgNodes);
		List<Map<String, Object>> matchingSegmentList = _dao.retrieveList("getMatchingSegmentsForTenants", params);

		// divide out rows by morg ids
		Map<Integer, Map<String, Long>> morgIdToCharKeys = new HashMap<Integer, Map<String, Long>>();
		for (Map<String, Object> segmentRow : matchingSegmentList) {
			Integer morgId = ((Number) segmentRow.get("TENANT_MULTI_ORG_ID")).intValue();
			Map<String, Long> charKeys = morgIdToCharKeys.get(morgId);
			if (charKeys == null) morgIdToCharKeys.put(morgId, charKeys = new HashMap<String, Long>());
			// The key is the prefix char joined directly to the key field names; for example "C"
			// and "ACCT" give "CACCT". If a tenant has two rows with the same key, the last row's
			// segment id wins.
			charKeys.put("" + segmentRow.get("SEGMENT_PREFIX_CHAR") + segmentRow.get("SEGMENT_KEY_FIELD_NAMES"), ((Number) segmentRow.get("SEGMENT_ID")).longValue());
		}

		// now match the segments
		Collection<Long> matchingSegments = new ArrayList<Long>(); // return the matching segments
		// Returned ids always belong to this first tenant; the other tenants are only checked for
		// having the same key.
		Map<String, Long> referenceCharKeys = morgIdToCharKeys.get(tenantMultiOrgNodes.get(0).getId());
		if (referenceCharKeys == null || referenceCharKeys.size() == 0) ; // no characteristics at all
		else if (tenantMultiOrgNodes.size() == 1) matchingSegments = referenceCharKeys.values(); // single tenant includes all characteristics (segment values may not match)
		else if (tenantMultiOrgNodes.size() > 1) { // skip first tenant since it was used as the reference for the char/keys
			// Example: tenant A maps X to 1 and Y to 2, tenant B maps only X to 5, so only 1 is
			// returned.
			for (String charKey : referenceCharKeys.keySet()) {
				boolean segmentIsInAllTenants = true;
				for (int ii = 1; ii < tenantMultiOrgNodes.size(); ii++) {
					MultiOrgNode tenantMultiOrgNode = tenantMultiOrgNodes.get(ii);
					Map<String, Long> tenantCharKeys = morgIdToCharKeys.get(tenantMultiOrgNode.getId());
					if (tenantCharKeys == null || !tenantCharKeys.containsKey(charKey)) { segmentIsInAllTenants = false; break; }
				}
				if (segmentIsInAllTenants) matchingSegments.add(referenceCharKeys.get(charKey));
			}
		}
		if (log.isDebugEnabled()) log.info("Exit getMatchingUserSegmentsForTenants: " + StringUtils.toString(matchingSegments));
		// Copied into a new list because the single-tenant case holds the map's values view.
		return new ArrayList<Long>(matchingSegments);
	}

	@Override
	public List<Long> getMatchingUserVarFieldIdsForTenants(List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException {
		if (log.isDebugEnabled()) log.info("Enter getMatchingUserVariablesForTenants: " + StringUtils.join(tenantMultiOrgNodes, "\n"));
		Map params = new HashMap();
		params.put("segmentMultiOrgNodes", tenantMultiOrgNodes);
		List<Map<String, Object>> matchingVariableList = _dao.retrieveList("getMatchingVariablesForTenants", params);

		if (log.isDebugEnabled()) log.info("matchingVariableList: " + StringUtils.join(matchingVariableList, "\n"));

		// divide out rows by morg ids
		Map<Integer, Map<String, Long>> morgIdToCharKeyTypeNames = new HashMap<Integer, Map<String, Long>>();
		for (Map<String, Object> fieldRow : matchingVariableList) {
			Long fieldId = ((Number) fieldRow.get("FIELD_ID")).longValue();
			String prefixChar = (String) fieldRow.get("SEGMENT_PREFIX_CHAR");
			// Key names, type and field name are trimmed before building the key, but the prefix
			// char is not; a null in any of these columns fails here.
			String keyFieldNames = ((String) fieldRow.get("SEGMENT_KEY_FIELD_NAMES")).trim();
			String variableType = ((String) fieldRow.get("VARIABLE_TYPE")).trim();
			Integer fieldLength = ((Number) fieldRow.get("FIELD_LENGTH")).intValue();
			String fieldName = ((String) fieldRow.get("FIELD_NAME")).trim();
			Integer morgId = ((Number) fieldRow.get("TENANT_MULTI_ORG_ID")).intValue();

			Map<String, Long> charKeyTypeNames = morgIdToCharKeyTypeNames.get(morgId);
			if (charKeyTypeNames == null) morgIdToCharKeyTypeNames.put(morgId, charKeyTypeNames = new HashMap<String, Long>());
			// Example: prefix "C", key names "ACCT", type "NUM", length 8, name "BAL" give "C ACCT
			// NUM8 BAL", so variables match across tenants only when all five parts agree.
			charKeyTypeNames.put(prefixChar + " " + keyFieldNames + " " + variableType + fieldLength + " " + fieldName, fieldId);
		}

		if (log.isDebugEnabled()) log.info("morgIdToCharKeyTypeNames: " + StringUtils.join(morgIdToCharKeyTypeNames, "\n"));

		// now match the variables
		Collection<Long> matchingVariables = new ArrayList<Long>(); // return the matching variables
		// Same reference-tenant intersection as for segments, returning the first tenant's field
		// ids.
		Map<String, Long> referenceCharKeyTypeNames = morgIdToCharKeyTypeNames.get(tenantMultiOrgNodes.get(0).getId());
		if (referenceCharKeyTypeNames == null || referenceCharKeyTypeNames.size() == 0) ; // no characteristics at all
		else if (tenantMultiOrgNodes.size() == 1) matchingVariables = referenceCharKeyTypeNames.values(); // single tenant includes all characteristics (segment values may not match)
		else if (tenantMultiOrgNodes.size() > 1) { // skip first tenant since it was used as the reference for the char/keys
			for (String charKeyTypeName : referenceCharKeyTypeNames.keySet()) {
				boolean variableIsInAllTenants = true;
				for (int ii = 1; ii < tenantMultiOrgNodes.size(); ii++) {
					MultiOrgNode tenantMultiOrgNode = tenantMultiOrgNodes.get(ii);
					Map<String, Long> tenantCharKeyTypeNames = morgIdToCharKeyTypeNames.get(tenantMultiOrgNode.getId());
					if (tenantCharKeyTypeNames == null || !tenantCharKeyTypeNames.containsKey(charKeyTypeName)) { variableIsInAllTenants = false; break; }
				}
				if (variableIsInAllTenants) matchingVariables.add(referenceCharKeyTypeNames.get(charKeyTypeName));
			}
		}
		if (log.isDebugEnabled()) log.info("Exit getMatchingUserVariablesForTenants: " + StringUtils.toString(matchingVariables, "\n"));
		return new ArrayList<Long>(matchingVariables);
	}

	@Override
	public void createDirectoryViaSAS(String directory, boolean enableGlobalWrite)
			throws ServiceException {
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
		SasBuffer sasStmts = new SasBuffer();

		// The flag becomes the macro's second argument; the directory is put into the statement as
		// given, without quoting.
		String globalWrite = "global_write=N";
		if (enableGlobalWrite)
			globalWrite = "global_write=Y";
		sasStmts.appendSasStmt("%utl_create_directory(" + directory + "," + globalWrite + ");");

		log.info("Creating directory " + directory + " using SAS: " + sasStmts.toString());

		sasServer.runStatements(sasStmts.toString());
		int errorCount = sasServer.getErrorCount();
		// Any error count logs the messages and the full log lines, then fails with the directory
		// as the message's format argument.
		if (errorCount > 0) {
			String msg = "Error creating directory " + directory;
			log.warn(msg + ": " + sasServer.getErrorMessages());
			log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createDirectoryFailed.fmt.txt", new String[] { directory }));
		}

		// Warnings are only logged and do not stop the method.
		int warningCount = sasServer.getWarningCount();
		if (warningCount > 0) {
			log.info("Warnings issued creating directory " + directory + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
		}

		// even without SAS errors the directory may not be visible yet, so wait for it
		File f = null;
		boolean found = false;
		// Checks up to 10 times with a one-second sleep after each miss, so the wait is about 10
		// seconds at most; an interrupt just moves on to the next check.
		for (int retryCount = 0; retryCount < 10; retryCount++) {
			f = new File(directory);
			if (f.exists()) {
				found = true;
				break;
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
		if (!found) {
			log.warn("Directory " + directory + " not visable after 10 seconds!");
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createDirectoryFailed.fmt.txt", new String[] { directory }));
		}
	}

	@Override
	public List getDeploymentBuilds() throws ServiceException {
		// Runs the query with no parameters.
		return _dao.retrieveList("getDeploymentBuilds", null);
	}

	@Override
	public void getBuildsForTransactionPeriod(List<RuleItem> rules, Date startUTCDateTime, Date endUTCDateTime, List<Build> builds) throws ServiceException {
		// First get a list of application model tables from the rules
		List<String> tables = getTransactionTableNamesForRules(rules);
		if (tables != null && !tables.isEmpty()) {
			// Get min build id inside the start and end dates provided
			Map params = new HashMap();
			params.put("startUTCDateTime", startUTCDateTime);
			params.put("endUTCDateTime", endUTCDateTime);
			params.put("tables", tables);
			// The start id comes from the transaction repository DAO and the end id from _dao,
			// both using the same dates and tables.
			Integer startBuildId = (Integer) _transactionRepositoryDAO.retrieve("getMinBuildIdForTransactionPeriod", params);
			if (startBuildId != null) {
				// Get max build id inside the start and end dates provided
				Integer endBuildId = (Integer) _dao.retrieve("getMaxBuildIdForTransactionPeriod", params);
				// get all builds between and inclusive
				params.clear();
				params.put("startBuildId", startBuildId);
				params.put("endBuildId", endBuildId);
				params.put("includeDeleted", true);
				builds.addAll(_dao.retrieveList("getBuilds", params));
				// get the earliest one
				if (builds != null && builds.size() > 0) {
					Build earliestBuild = builds.get(0);

					log.info("Use the follow build information for estimation: ");
					// Logs each build's id and create timestamp so the builds used for the
					// estimate can be traced.
					for (Build build : builds) {
						log.info("Build " + build.getId() + " occured on " + build.getCreateTimestamp());
					}
				}
			}
		}

	}

	@Override
	public boolean hasROBUsage(List<RuleItem> ruleItems) throws ServiceException {
		// Collects the union of used variable ids over all rules, so a variable shared by several
		// rules is queried once.
		Set variableIdSet = new HashSet();
		for (RuleItem ruleItem : ruleItems) {
			variableIdSet.addAll(ruleItem.getUsedVariableIds());
		}
		if (log.isDebugEnabled()) {
			log.debug("Deployable variableIdSet: " + variableIdSet);
		}

		// With no variable ids the query is skipped and the method returns false.
		if (variableIdSet.size() > 0) {
			Map params = new HashMap();
			params.put("segmentFieldIds", Arrays.asList(variableIdSet.toArray()));
			params.put("sortByBuildId", "1");
			params.put("needKeyField", "1");
			List variables = _dao.retrieveList("getSystemVariable", params);
			for (Iterator it = variables.iterator(); it.hasNext(); ) {
				SystemVariable var = (SystemVariable) it.next();
				// Returns at the first variable whose name starts with lowercase "rob"; the check
				// is case-sensitive.
				if (var.getName().startsWith("rob")) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public ExpressionAction getExpressionAction(int actionId) throws ServiceException {
		// Loads the cache first if needed, then searches it in order; returns null when no action
		// has the id.
		getExpressionActions();
		for (ExpressionAction expressionAction : expressionActions) {
			if (expressionAction.getActionId() == actionId) return expressionAction;
		}
		return null;
	}

	@Override
	public List<ExpressionAction> getExpressionActions() throws ServiceException {
		if (expressionActions == null) {
			expressionActions = _dao.retrieveList("getExpressionActions", new HashMap());
		}
		return expressionActions;
	}
}
