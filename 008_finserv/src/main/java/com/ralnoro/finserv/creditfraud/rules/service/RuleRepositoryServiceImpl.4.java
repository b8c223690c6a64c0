package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNote;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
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

/**
 * Service that saves rule repository items and checks whether moving rules between workflows would
 * break rule dependencies.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes
{
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * This flag is read once, when the instance is created, so later changes to the log level do
	 * not affect checks that use it; some methods call log.isDebugEnabled() directly instead.
	 */
	private final boolean _isDebug = log.isDebugEnabled();
	
	private NoteHelper noteHelper;

	public RuleRepositoryItem saveItem(RuleRepositoryItem item) throws ServiceException, OptimisticLockException
	{
		return saveItem(item, null);
	}
	
	
	/**
	 * Every failure, including a rule_id that is not a number, is caught and returned as an error
	 * string, so callers must check the returned text rather than expect an exception.
	 */
	@Override
	public String saveItem(final String priority, final String user, final String rule_id, final boolean doUpdateTimestamp) throws ServiceException
	{
		String response = "";
		try {
			RuleRepositoryItem rule = this.getRepositoryRule(new Integer(rule_id));
			Map params = new HashMap();
			params.put("priority", priority);
			params.put("user", user);
			params.put("rule_id", rule_id);
			// When the timestamp is not to be updated, the rule's current timestamp is passed back
			// so the update keeps it.
			if(!doUpdateTimestamp)
				params.put("lastTimestamp", rule.getLastUpdateTimestamp());
			_dao.update("updateRulePriority", params);
			ResourceFactory.getString(SystemNote.class, "systemNote12");
			noteHelper.addNote(rule, new Date(), 12, user, null);
			response = "Rule(s) priority updated";
		} catch (Exception dar) {
			response = "Error updating rule priority";
		}
		
		return response;
	}
	
	/**
	 * Items that are not RuleItem are not saved and give null. A null user falls back to
	 * getUser().
	 */
	public RuleRepositoryItem saveItem(RuleRepositoryItem item, String user) throws ServiceException, OptimisticLockException
	{
		if (!RuleItem.class.isAssignableFrom(item.getClass())) {
			return null;
		}

		RuleItem ruleItem = (RuleItem) item;
		ruleItem.setLastUpdateTimestamp(new Date());
		if (user == null) {
			ruleItem.setLastUpdateUser(getUser());
		} else {
			ruleItem.setLastUpdateUser(user);
		}

		try {

			_dao.update("updateRule", ruleItem);

			// update lock version. This assumes that the query returned successfully
			short lockVersion = ruleItem.getLockVersion().shortValue();
			lockVersion += 1;
			ruleItem.setLockVersion(new Short(lockVersion));

			// Now that the rule saved, save this rule's dependencies
			_dao.updateMultiple("updateRuleDependencies", ruleItem);

			// Templates are deleted before the addRuleTemplate loop below re-inserts them from the
			// template rows, so this order must be kept.
			_dao.updateMultiple("deleteRuleTemplates", ruleItem);

			// Now that the rule saved, save this rule's multiorgs
			_dao.updateMultiple("updateRuleMultiOrgs", ruleItem);

			acquireRuleSlots(ruleItem);
			
			// This must run before updateRuleUsedVariables, because it may replace the used
			// variable list that that update writes. The cast fails for RuleItem types other than
			// RuleItemImpl.
			addReplicatedUserVariablesToRule((RuleItemImpl) ruleItem);

			_dao.updateMultiple("updateRuleUsedVariables", ruleItem);
			_dao.updateMultiple("updateRuleUpdatedVariables", ruleItem);

			// Skipped when the list is null or empty.
			if (ruleItem.getUsedLookupLists() != null && ruleItem.getUsedLookupLists().size() > 0) {
				_dao.updateMultiple("updateRuleUsedLookupLists", ruleItem);
			}

			// update guided/expression data only if the rule has been guided, otherwise remove it
			byte[] expressionBytes = ruleItem.getExpressionBytes();
			// A rule with no expression bytes has its guided data deleted instead of updated.
			if (expressionBytes != null) {
				_dao.updateMultiple("updateGuidedRule", ruleItem);
			} else {
				_dao.deleteMultiple("updateGuidedRule_delete", ruleItem);
			}
			
			List<Map<String, Object>> templates = ((RuleItemImpl) ruleItem).getTemplateRows();
			if(templates != null) {
				for(Map<String, Object> row : templates) {
					String acronym = (String) row.get("TRANSACTION_ACRONYM");
					Integer templateText = (Integer) row.get("TEMPLATE_TEXT");
					Map params = new HashMap();
					params.put("ruleId", ruleItem.getId());
					params.put("transactionAcronym", acronym);
					params.put("templateText", templateText);
					
					_dao.update("addRuleTemplate", params);
				}
			}

			return item;

		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("rules.ruleAction.ruleRepoService.cannotSaveRuleLocked.fmt.txt",
					new String[] {
							ruleItem.getBaseRuleId() + "." + ruleItem.getVersion(),
							ruleItem.getId() + "." + ruleItem.getLockVersion() }));
		}
	}
	
	/**
	 * Only acts when the rule's multi-org node has more than one usable tenant node. In that case
	 * the rule's used variable list is fully replaced by one entry per replicated user variable.
	 */
	public void addReplicatedUserVariablesToRule(RuleItemImpl rule) throws ServiceException 
	{
		List<MultiOrgNode> tenantMultiOrgNodeList = getRulesService().getUsableTenantNodes(rule.getMultiOrgNode());
		if(tenantMultiOrgNodeList.size() > 1) {
			if(log.isDebugEnabled()) {
				log.info("Before rule.usedVariableList:\n" + StringUtils.toString(rule.getUsedVariableList(), "\n"));
				log.info("Before rule.updatedVariableList:\n" +  StringUtils.toString(rule.getUpdatedVariableList(), "\n"));
			}
			rule.setTenantMultiOrgNodes(tenantMultiOrgNodeList);
			rule.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
			
			List<UserVariable> replicatedUsedVariables = (List<UserVariable>)_dao.retrieveList("getReplicatedUserVariables", rule);
			if(log.isDebugEnabled())
				log.info("replicatedUsedVariables:\n" + StringUtils.toString(replicatedUsedVariables, "\n"));
			
			Set<String> updatedVariableNames = new HashSet<String>();
			Set updatedVariables = rule.getUpdatedVariables();
			// Variables are matched to updated ones by segment field id and then grouped by
			// trimmed business name. So every replicated copy that shares a business name with an
			// updated variable counts as updated. For example, if the updated id 7 has business
			// name "Amt", each copy named "Amt" that matches the pattern gets "1".
			for(UserVariable var : replicatedUsedVariables ) {
				if(updatedVariables.contains( var.getSegmentFieldId() ) ) {
					updatedVariableNames.add(var.getFieldBusinessName().trim());
				}
			}
			
			List<RuleVariable> newUsedVariableList = new ArrayList<RuleVariable>();
			for(UserVariable uvar : replicatedUsedVariables) {
				RuleVariable ruleVar;
				if(RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(uvar.getFieldName()).matches()
						&& updatedVariableNames.contains(uvar.getFieldBusinessName().trim())) {
					ruleVar = new RuleVariableImpl(Integer.valueOf(uvar.getSegmentFieldId()), "1", "1");
				} else {
					ruleVar = new RuleVariableImpl(Integer.valueOf(uvar.getSegmentFieldId()), "0", "1");
				}
				newUsedVariableList.add(ruleVar);
			}
			rule.setUsedVariableList(newUsedVariableList);
			
			if(log.isDebugEnabled()) {
				log.info("After rule.usedVariableList:\n" + StringUtils.toString(rule.getUsedVariableList(), "\n"));
				log.info("After rule.updatedVariableList:\n" +  StringUtils.toString(rule.getUpdatedVariableList(), "\n"));
			}
		} else if(log.isDebugEnabled()) {
			log.info("No replicated vars because tenantMultiorgs=" +
					StringUtils.join(tenantMultiOrgNodeList, " "));
		}	
	}
	
	/**
	 * Determine whether moving the passed-in rules out of the source workflow
     * (via a set transition) altogether into the target worlflow would mean that
     * some dependees remaining in the source workflow will no longer be there
     * as (or more than one step later) the dependers; that is, would the
     * "after" dependencies within the source workflow be left unsatisfied
     * because all rules of interest were to be moved into the target workflow.
	 * @param rulesOfInterest List of RuleItem's.
	 * @param targetWorkflow destination workflow
	 * @throws ServiceException
	 */
	public void testSourceWorkflowForUnsatisfiedDependencies(
			Collection rulesOfInterest,
			Workflow targetWorkflow) throws ServiceException
	{
		// Set to 2 for Coding, which checks against after rules, and to 1 for Testing and
		// Production, which check against override rules. It is passed to DependencyGraph.
		int lookthru_vs_override = 0;
		int ii;
		int[] ruleIds;

		List ruleList;

		/*
		 * Determine source workflow by scanning all the rules.
		 */
		Workflow sourceWorkflow = null;

		ruleIds = new int[rulesOfInterest.size()];
		/*
		 * The rule type to be used is the one of highest
		 * precedence among the list
		 */
		RuleType ruleType = null;
		RuleType nextRuleType;
		RuleItem rule;

		ii=0;

		/*
		 * All rules to be transitioned must be in the same
		 * business unit.
		 */
		Long businessUnitId = null;

		Iterator it = rulesOfInterest.iterator();
		while (it.hasNext())
		{
			rule = (RuleItem)it.next();

			// The ids array is sized to the collection, so each rule fills exactly one slot.
			ruleIds[ii++] = rule.getId().intValue();

			// Workflows are compared by identity, so every rule must carry the same Workflow
			// instance.
			if (sourceWorkflow == null)
				sourceWorkflow = rule.getWorkflow();
			else if (rule.getWorkflow() != sourceWorkflow)
				throw new ServiceException(
					new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.txt"));

			if (businessUnitId == null)
				businessUnitId = rule.getBusinessUnitId();
			else if (!businessUnitId.equals(rule.getBusinessUnitId()))
				throw new ServiceException(
						new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameBusinessUnit.fmt.txt",
								new String[] {
										rule.getBaseRuleId() + "." + rule.getVersion(),
										rule.getBusinessUnitId() + "",
										businessUnitId + ""}));

			nextRuleType = rule.getRuleType();
			// The rule type with the highest execution order wins. For example, types with orders
			// 1 and 3 give 3.
			if (ruleType == null  ||
				nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder())
				ruleType = nextRuleType;
		}

		// An empty collection, or rules whose business unit ids are all null, ends here. This also
		// keeps ruleType and sourceWorkflow from being null below.
		if (businessUnitId == null)
			throw new ServiceException(
					new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNoBusinessUnit.txt"));

		Map params = new HashMap();
		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
		params.put("ruleIds", ruleIds);
		params.put("businessUnitId", businessUnitId);

		if (_isDebug) {
			log.info("testSourceWorkflowForUnsatisfiedDependencies: from="+sourceWorkflow.getState()+" to="+targetWorkflow.getState());
		}
		ruleList = null;
		if (sourceWorkflow == Workflow.CODING)
		{
			if (targetWorkflow==Workflow.TESTING)
			{
				Workflow[] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};

				params.put("workflows", Arrays.asList(workflows));
				params.put("defaultRuleExecutionPriority",
						RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

				ruleList = _dao.retrieveList("getRuleDependencyAfter", params);
			}
			else if (targetWorkflow==Workflow.TRASH)
			{
				Workflow[] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};

				params.put("workflows", Arrays.asList(workflows));
				params.put("defaultRuleExecutionPriority",
						RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

				ruleList = _dao.retrieveList("getRuleDependencyAfter", params);
			}
			/* Check against all *after* rules */
			lookthru_vs_override = 2;

		}
		else if (sourceWorkflow == Workflow.TESTING)
		{
			// Moving from Testing to Production needs no source-side check.
			if (targetWorkflow==Workflow.PRODUCTION)
			{
				return;
			}
			Workflow[] workflows = {Workflow.TESTING, Workflow.PRODUCTION};

			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority",
					RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			if(_isDebug)
				log.info("getRuleDependencyAfter: "+params);
			List fullRuleList = _dao.retrieveList("getRuleDependencyAfter", params);
			if(_isDebug)
				log.info("getRuleDependencyAfter:\n"+StringUtils.join(fullRuleList, "\n"));
			/**
			 * Note that Testing rules depending on Production rules (which can occur
			 * as a result of transitioning a Production rule to Testing) is indeed
			 * a problem, but it's checked as part of checkForBadDependency with a 
			 * MismatchedAttributeDependencyException. 
			 * In order to not throw an UnsatisfiedDependencyException when simply 
			 * moving an in-Testing rule dependent on a Production rule back to Coding,
			 * exclude "odd lookThru" rules here (i.e., those that are in Production 
			 * and dependent by being after one currently in Testing).
			 */
			ruleList = new ArrayList();
			// Only rows at Testing's look-thru order are kept. This drops Production rules that
			// are after a Testing rule, as the note above explains.
			for (DependencyGraphInputValues r: (List<DependencyGraphInputValues>)fullRuleList) { 
				if (r.getWorkflowOrder() == Workflow.TESTING.getLookThruOrder()) {
					ruleList.add(r);
				}
			}	
			/* Check against all *override* rules */
			lookthru_vs_override = 1;

		}
		else if (sourceWorkflow == Workflow.PRODUCTION)
		{
			Workflow[] workflows = {Workflow.PRODUCTION, Workflow.TESTING};

			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority",
					RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

			ruleList = _dao.retrieveList("getRuleDependencyAfter", params);

			/* Check against all *override* rules */
			lookthru_vs_override = 1;

		}
		else if (sourceWorkflow == Workflow.DEACTIVATED)
		{
			// Deactivated rules, and any other source workflow, skip the check entirely.
			return;
		}
		else // any other source workflow
		{
			return;
		}

		it = rulesOfInterest.iterator();
		while (it.hasNext())
		{
			rule = (RuleItem)it.next();

			DependencyGraph depGraph;

			if(_isDebug)
				log.info("ruleList="+ruleList+" lookThruVsOverride="+lookthru_vs_override);
			
			// The graph is rebuilt for each rule from the same ruleList and mode.
			depGraph = new DependencyGraph(ruleList, lookthru_vs_override);
			List dependerIds = depGraph.getUnsatisfiedAfters(rule);

			if (dependerIds != null)
			{
				// Check to see if these 'afters' are ok or not
				if(rule.getWorkflow() == Workflow.TESTING) {
					RuleItem prodBrother = getRepositoryRuleInWorkflow(rule.getBaseRuleId(), 
							Workflow.PRODUCTION);
					if(prodBrother != null) {
						List<RuleItem> dependerRules = this.getRuleItems(dependerIds);
						dependerIds = new ArrayList<Integer>();
						for(RuleItem dependerRule : dependerRules) {
							try {			
								// Note the dependee rule in checkForBadDependency will be the
								// production brother	
								checkForBadDependency(dependerRule, prodBrother);
								if(_isDebug)
									log.info("Rule " + dependerRule.getBaseRuleId() + "."
										 + dependerRule.getVersion() + 
										 " in Testing can depend on "
										 + prodBrother.getBaseRuleId() + "." +
										 prodBrother.getVersion() + 
										 " in Production so moving rule " + 
										 rule.getBaseRuleId() + "." +
									     rule.getVersion() + " to Coding is not a problem");
							} catch (MismatchedAttributeDependencyException mdx) {
								if(_isDebug)
									log.error("Rule "
											 + rule.getBaseRuleId() + "." + 
											 rule.getVersion() + " in Testing may not depend on "
											 + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion() + 
											 " in Production: " + mdx.getType());
								dependerIds.add(dependerRule.getId());
							}
						}
					}
				}

				// The check stops at the first rule with unsatisfied dependers, so only that rule
				// is reported.
				if (dependerIds.size() > 0)
				{
					// Report the rule together with the rules left with unsatisfied dependencies
					UnsatisfiedDependencyException e =
						new UnsatisfiedDependencyException();
					e.addRule(rule, dependerIds);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Does the rule transition pass the final test, of not
	 * making any after/preceeding relationship obsolete?
	 * No diff between override and after, since override dependencies are
	 * closer than after, and as an extension what's true for after
	 * is true for override as well.
	 * @param rulesOfInterest
	 * @param targetWorkflow destination workflow
	 * @throws ServiceException
	 */
	public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rulesOfInterest,
			Workflow targetWorkflow) throws ServiceException {
		if(_isDebug)
			log.info("Enter testTargetWorkflowForBadDependencies: "+targetWorkflow+
					display(rulesOfInterest));
		// Retrieve the list of rules in the target workflow
		Map<Integer, RuleItem> rulesInTargetMap = getRuleItemsForWorkflow(targetWorkflow);
		// Prepare an id-based list of rules of interest for subsequent steps
		Map<Integer, RuleItem> rulesOfInterestMap = getRulesOfInterestMap(rulesOfInterest);
		for(RuleItem ruleOfInterest : rulesOfInterest ) {
			Integer ruleOfInterestBaseId = ruleOfInterest.getBaseRuleId();
			// 1) Is this rule of interest in the target workflow
			if(rulesInTargetMap.containsKey(ruleOfInterestBaseId)) {
				if(_isDebug)
					log.info(ruleOfInterest.getWorkflow().getState() + " rule " +
							ruleOfInterestBaseId + " replaces/supercedes itself in "+
							rulesInTargetMap.get(ruleOfInterestBaseId).getWorkflow().getState());
				// 1.a) Find rules that depend on this rule of interest
				for(RuleItem ruleInTarget : rulesInTargetMap.values()) {
					Integer ruleInTargetBaseId = ruleInTarget.getBaseRuleId();
					// Only dependers at most one workflow after the rule of interest count
					if(ruleInTarget.getRuleDependenciesAsIds().contains(ruleOfInterestBaseId) &&
					   ruleInTarget.getWorkflow().getLookThruOrder() <= ruleOfInterest.getWorkflow().getLookThruOrder() + 1) {
						if(_isDebug)
							log.info(ruleInTarget.getWorkflow().getState() + " rule " +
									ruleInTargetBaseId + " depends on " + 
									ruleOfInterest.getWorkflow().getState() + " rule " + 
									ruleOfInterestBaseId);
						// 1.a.i) test if a new version of this dependent-ruleInTarget
						// of interest is in the rulesOfInterest find by ruleInTargetBaseId
						if(rulesOfInterestMap.containsKey(ruleInTargetBaseId)) {
							if(_isDebug)
								log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId + 
										 " depends on " + 
										 ruleOfInterest.getWorkflow().getState() + " rule " +
										 ruleOfInterestBaseId +
										 " but a version of " + ruleInTargetBaseId + 
										 " is being transitioned with " + ruleOfInterestBaseId);
						} else {
							// 1.a.ii)
							checkForBadDependency(ruleInTarget, ruleOfInterest);
						}
					} else {
						if(_isDebug)
							log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId + 
							 " does not depend on " + 
							 ruleOfInterest.getWorkflow().getState() + " rule " +
							 ruleOfInterestBaseId + " or is more than one Workflow after it");
					}
				}
			} else {
				if(_isDebug)
					log.info(ruleOfInterest.getWorkflow().getState() + " rule " +
						ruleOfInterestBaseId + " does not replace/supercede a version of itself in "+
						targetWorkflow.getState());
			}
			
			// 2)
			/**
			 * Next, consider each dependee of this rule of interest.
			 * If it's in the target workflow but not in the rules of
			 * interest  (i.e., it's not about to be transitioned
			 * itself), then we must consult the graph dependencies.
			 */
			for(Integer ruleOfInterestDependeeBaseId : (List<Integer>) ruleOfInterest.getRuleDependenciesAsIds()) {
				// Dependees that are being transitioned in the same batch are skipped here, since
				// their target-side conflicts are checked in step 1.
				if(rulesInTargetMap.containsKey(ruleOfInterestDependeeBaseId) &&
						!rulesOfInterestMap.containsKey(ruleOfInterestDependeeBaseId)) {
					// This checks that ruleOfInterest can reference ruleInTarget
					// NOTE: Same MismatchedAttributeDependencyException can occur
					checkForBadDependency(ruleOfInterest, rulesInTargetMap.get(ruleOfInterestDependeeBaseId));
				}
			}
		}
		if(_isDebug)
			log.info("Exit testTargetWorkflowForBadDependencies");
	}
	
}
