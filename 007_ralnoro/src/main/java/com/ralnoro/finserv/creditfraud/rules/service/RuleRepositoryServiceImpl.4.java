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
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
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
import org.dom4j.Document;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {

	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Read once per instance, so a later change to the log level does not affect these guards.
	 * Debug output is written at info level.
	 */
	private final boolean _isDebug = log.isDebugEnabled();

    private NoteHelper noteHelper;

	public Collection importRules(Document ruleDoc, BusinessUnitItem workingBusinessUnitItem)
			throws ServiceException, OptimisticLockException
	{
		if (_isDebug)
		{
			log.info("Enter importRules: " + ruleDoc);
		}

		RuleBuilder builder = new RuleBuilder();

		Collection rules = builder.importRules(ruleDoc, workingBusinessUnitItem);

		if (_isDebug)
		{
			log.info("Exit importRules: " + rules);
		}

		return rules;
	}

	public RuleVariable newRuleVariable(Integer variableId, String updateInd, String userVarInd)
		throws ServiceException
	{
		RuleVariableImpl ruleVariable = new RuleVariableImpl(
				variableId, updateInd, userVarInd);

		return ruleVariable;
	}

	public RuleRepositoryItem saveItem(RuleRepositoryItem item)
		throws ServiceException , OptimisticLockException
	{
		// A null user makes the save record getUser() as the last update user.
		return saveItem(item,null);
	}

	/**
	 * Every exception is swallowed and reported only through the returned text. A rule_id that
	 * does not parse as an integer yields the error text, though by then the priority update has
	 * already been issued.
	 */
	public String saveItem(String priority, String user, String rule_id)
		throws ServiceException
	{
		String response = "";
		try {
			Map params = new HashMap();
			params.put("priority", priority);
			params.put("user", user);
			params.put("rule_id", rule_id);
			_dao.update("updateRulePriority", params);
			RuleRepositoryItem rule = getRepositoryRule(new Integer(rule_id));
			ResourceFactory.getString(SystemNote.class , "systemNote12");
		    noteHelper.addNote(rule, new Date(), 12, user, null);
			response = "Rule(s) priority updated";
		} catch (Exception e) {
			response = "Error updating rule priority";
		}

		return response;

	}

	public RuleRepositoryItem saveItem(RuleRepositoryItem item, String user)
			throws ServiceException , OptimisticLockException
	{
		// Only RuleItem instances are saved; any other item returns null without touching the
		// database.
		if (!RuleItem.class.isAssignableFrom(item.getClass()))
		{
			return null;
		}

		RuleItem ruleItem = (RuleItem) item;

		ruleItem.setLastUpdateTimestamp(new Date());
		//remove the escaping character if exist in name
		ruleItem.setName(ruleItem.getName().replaceAll("[#%&<>,]","")); 
		if(user == null){
			ruleItem.setLastUpdateUser(getUser());
		}else{
			ruleItem.setLastUpdateUser(user);
		}

		try
		{
			// Any NoRecordsUpdatedException from this block becomes an OptimisticLockException
			// below. Other failures, including a wrapped ExpressionException, pass through as they
			// are.
			_dao.update("updateRule", ruleItem);

			// Increment the local version so that we can do another update later without
			// getting an optimistic lock violation.
			short lockVersion = (short) (ruleItem.getLockVersion().shortValue() + 1);
			ruleItem.setLockVersion(new Short(lockVersion));

			_dao.updateMultiple("updateRuleDependencies", ruleItem);
			// Existing template rows are deleted here and then added again one by one at the end.
			// This delete must stay before that loop, or the rows would be duplicated.
			_dao.updateMultiple("deleteRuleTemplates", ruleItem);
			_dao.updateMultiple("updateRuleMultiOrgs", ruleItem);


			acquireRuleSlots(ruleItem);

        	// This must run before updateRuleUsedVariables, because it can replace the used
        	// variable list that call writes.
        	addReplicatedUserVariablesToRule((RuleItemImpl) ruleItem);

			_dao.updateMultiple("updateRuleUsedVariables", ruleItem);
			_dao.updateMultiple("updateRuleUpdatedVariables", ruleItem);

			// Lookup list rows are written only when the list is non-empty; a null or empty list
			// leaves them untouched.
			if (ruleItem.getUsedLookupLists() != null && ruleItem.getUsedLookupLists().size() > 0)
			{
				_dao.updateMultiple("updateRuleUsedLookupLists", ruleItem);
			}

			String expressionJson;
			try
			{
				expressionJson = ruleItem.getExpressionJson();
			}
			catch(ExpressionException e)
			{
				throw new ServiceException(e.getLocalizedMessage(), e);
			}
			// A non-null expression JSON writes the guided rule rows; a null one deletes them.
			if (expressionJson != null)
			{
				_dao.updateMultiple("updateGuidedRule", ruleItem);
			}
			else
			{
				_dao.deleteMultiple("updateGuidedRule_delete", ruleItem);
			}

			List<Map<String,Object>>templates = ((RuleItemImpl)ruleItem).getTemplateRows();
			if(templates != null)
			{
				for(Map<String,Object>row : templates)
				{
					String acronym = (String)row.get("TRANSACTION_ACRONYM");
					// TEMPLATE_TEXT must hold an Integer, or the cast fails.
					Integer templateText = (Integer)row.get("TEMPLATE_TEXT");
					Map params = new HashMap();
					params.put("ruleId", ruleItem.getId());
					params.put("transactionAcronym", acronym);
					params.put("templateText", templateText);
					_dao.update("addRuleTemplate", params);
				}
			}
		}
		catch(NoRecordsUpdatedException dar)
		{
			throw new OptimisticLockException(new ResourceEntry(
					"rules.ruleAction.ruleRepoService.cannotSaveRuleLocked.fmt.txt" ,
						new String[]{ ruleItem.getBaseRuleId() + "." + ruleItem.getVersion() ,
									  ruleItem.getId() + "." + ruleItem.getLockVersion()
									}
					)
			    );
		}
		return item;
	}


	/**
	 * Only acts when more than one usable tenant node exists; otherwise the rule's variable lists
	 * are left as they were. The tenant nodes and business unit are set on the rule first because
	 * the query takes the rule as its parameter.
	 */
	@SuppressWarnings("unchecked")
	public void addReplicatedUserVariablesToRule(RuleItemImpl rule) throws ServiceException
    {
        List<MultiOrgNode> tenantMultiOrgNodeList = getRulesService().getUsableTenantNodes(rule.getMultiOrgNode());

        if (tenantMultiOrgNodeList.size() > 1) {
            if (log.isDebugEnabled())
            {
               log.info("Before rule.usedVariableList:\n" + StringUtils.toString(rule.getUsedVariableList(), "\n"));
               log.info("Before rule.updatedVariableList:\n" + StringUtils.toString(rule.getUpdatedVariableList(), "\n"));
            }

            rule.setTenantMultiOrgNodes(tenantMultiOrgNodeList);
            rule.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());

            List<UserVariable> replicatedUsedVariables = (List<UserVariable>) _dao.getAll("getReplicatedUserVariables", rule, UserVariable.class);

            if (log.isDebugEnabled())
            {
               log.info("replicatedUsedVariables:\n" + StringUtils.toString(replicatedUsedVariables, "\n"));
            }

            //Get the updated variable names
            Set<String> updatedVariableNames = new HashSet<String>();
            // These are compared against segment field ids, while the matching below is by trimmed
            // business name. So one updated variable flags every replicated copy that shares its
            // business name.
            Set updatedVariables = rule.getUpdatedVariables();
            for (UserVariable var : replicatedUsedVariables)
            {
                if (updatedVariables.contains(var.getSegmentFieldId()))
                	updatedVariableNames.add(var.getFieldBusinessName().trim());
            }

            // Rebuild the used variable list from the replicated variables, flagging the updated ones.
            List<RuleVariable> newUsedVariableList = new ArrayList<RuleVariable>();
            for (UserVariable var : replicatedUsedVariables)
            {
                RuleVariable ruleVar;
                // Every rebuilt entry carries userVarInd "1". updateInd is "1" only when the field
                // name matches the variable pattern and the business name is among the updated
                // ones.
                if (RulesConstants.VARIABLE_NAME_PATTERN.matcher(var.getFieldName()).matches() 	// matches the variable name pattern
                		&& updatedVariableNames.contains(var.getFieldBusinessName().trim()))		// and is in list of updated variables
                {
                	ruleVar = new RuleVariableImpl(Integer.valueOf(var.getSegmentFieldId()), "1" , "1");
                }
                else 
                {
                	ruleVar = new RuleVariableImpl(Integer.valueOf(var.getSegmentFieldId()), "0" , "1");
                }
                newUsedVariableList.add(ruleVar);
            }
            // Replaces the used list outright; the updated variable list is not changed here.
            rule.setUsedVariableList(newUsedVariableList);
            
            
            if (log.isDebugEnabled())
            {
                log.info("After rule.usedVariableList:\n" + StringUtils.toString(rule.getUsedVariableList(), "\n"));
                log.info("After rule.updatedVariableList:\n" + StringUtils.toString(rule.getUpdatedVariableList(), "\n"));
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.info("No replicated vars because tenantMultiorgs=" + StringUtils.join(tenantMultiOrgNodeList, " "));
            }
        }

    }
	
	/**
	 * Tests the rulesOfInterest against the current rules in targetWorkflow.
	 * If any rule in targetWorkflow depends on a rule of interest,
	 *     then throw an error that the rule of interest cannot be moved or copied from its current
	 *          sourceWorkflow to this targetWorkflow.
	 *
	 * @param rulesOfInterest   a Collection of RuleItems that is to be tested.
	 *
	 * @param targetWorkflow   a Workflow that defines a set of Rules in the same business unit
	 *   as the rulesOfInterst.  Tests to see if any depends on a ruleOfInterest thereby
	 *   prohibiting the transfer of the ruleOfInterest out of its current sourceWorkflow
	 *   and into the targetWorkflow.
	 */
	@SuppressWarnings("unchecked")
	public void testSourceWorkflowForUnsatisfiedDependencies(Collection rulesOfInterest, Workflow targetWorkflow)
		throws ServiceException
	{
	    // 2 is strict and 1 is lenient; it stays 0 only on paths that return early. It is passed
	    // to DependencyGraph.
	    int lookthru_vs_override = 0;

		//Turn rules of interest into ruleIds
		int[] ruleIds = new int[rulesOfInterest.size()];

		//Workflow of the rules of interest: require that all rules of interest are in the same workflow.
		Workflow sourceWorkflow = null;

		//Get highest RuleType of the rules of interest.
		RuleType ruleType = null;

		int ii = 0;

		//Business unit of the rules of interest: require that all are in the same business unit.
		Long businessUnitId = null;

		// All rules must share one workflow (compared by identity) and one business unit. The rule
		// type kept is the one with the highest execution order.
		for (Iterator it = rulesOfInterest.iterator(); it.hasNext(); ) //RuleItem
		{
			RuleItem rule = (RuleItem) it.next();
			ruleIds[ii++] = rule.getId().intValue();

			if(sourceWorkflow == null)
			{
				//set source workflow
				sourceWorkflow = rule.getWorkflow();
			}
			else if (rule.getWorkflow() != sourceWorkflow)
			{
				throw new ServiceException(
						new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.txt"
								));
			}

			if(businessUnitId == null)
			{
				//Set business unit id if not already set.
				businessUnitId = rule.getBusinessUnitId();
			}
			else if (! businessUnitId.equals(rule.getBusinessUnitId()))
			{
				throw new ServiceException(
						new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameBusinessUnit.fmt.txt",
						 new String[]{ rule.getBaseRuleId() + "." + rule.getVersion() ,
						 				rule.getBusinessUnitId() + "", businessUnitId + "" }
						 				)
						)  ;
			}

			RuleType nextRuleType = rule.getRuleType();

			if (ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder())
			{
				ruleType = nextRuleType;
			}
		}

		// An empty collection, or rules with no business unit, end here. Reaching the next step
		// means at least one rule was read, so ruleType is set.
		if(businessUnitId == null)
		{
			throw new ServiceException( new ResourceEntry(
					"rules.ruleAction.ruleRepoService.rulesNoBusinessUnit.txt" ));
		}

		Map params = new HashMap();

		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
		params.put("ruleIds", ruleIds);
		params.put("businessUnitId", businessUnitId);

		if (_isDebug)
		{
			log.info("testSourceWorkflowForUnsatisfiedDependencies: from=" + sourceWorkflow.getState() + " to=" + targetWorkflow.getState());
		}
		
		
		List ruleList = null; //DependencyGraphInputValues
		if (sourceWorkflow == Workflow.CODING )
		{
			lookthru_vs_override = 2; //strict
			if (targetWorkflow == Workflow.TESTING)
			{
				//Look for problems in all rules that are in coding or later.
				Workflow[] workflows = {
						Workflow.CODING,
						Workflow.TESTING,
						Workflow.PRODUCTION
					};
				params.put("workflows", Arrays.asList(workflows));
				params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
				ruleList = (List)_dao.retrieveList("getRuleDependencyAfter", params);
			}
			else if (targetWorkflow == Workflow.TRASH)
			{
				//Look for problems in all rules that are in coding or later.
				Workflow[] workflows = {
						Workflow.CODING,
						Workflow.TESTING,
						Workflow.PRODUCTION
					};
				params.put("workflows", Arrays.asList(workflows));
				params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
				ruleList = (List)_dao.retrieveList("getRuleDependencyAfter", params);
			}
		}
		else if (sourceWorkflow == Workflow.TESTING)
		{
			lookthru_vs_override = 1; //lenient
			// Moving from Testing to Production needs no check here.
			if (targetWorkflow == Workflow.PRODUCTION)
			{
				return;
			}

			Workflow[] workflows = {
					Workflow.TESTING,
					Workflow.PRODUCTION
				};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			
			if (_isDebug)
			{
				log.info("getRuleDependencyAfter: " + params);
			}
			
			List fullRuleList = (List)_dao.retrieveList("getRuleDependencyAfter", params);

			if (_isDebug)
			{
				log.info("getRuleDependencyAfter:\n" + StringUtils.join(fullRuleList, "\n"));
			}
			
			// restrict ruleList to be testing
			ruleList = new ArrayList();
			// The query spans Testing and Production, but only rows at Testing's look-thru order
			// are kept.
			for (DependencyGraphInputValues rule: (List<DependencyGraphInputValues>)fullRuleList)
			{
				if (rule.getWorkflowOrder() == Workflow.TESTING.getLookThruOrder())
					{ruleList.add(rule);}
			}
		}
		else if (sourceWorkflow == Workflow.PRODUCTION)
		{
			Workflow[] workflows = {
					Workflow.PRODUCTION,
					Workflow.TESTING
				};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = (List)_dao.retrieveList("getRuleDependencyAfter", params);
			lookthru_vs_override = 1;
		}
		else
		{
			//Nothing to check for other source workflows.
			return;
		}

		for (Iterator it = rulesOfInterest.iterator(); it.hasNext(); ) //RuleItem
		{
			//Do test on a rule of interest against rules to determine if target workflow contains at least
			//   one rule that depends on this rule.
			RuleItem rule = (RuleItem)it.next();
			if (_isDebug)
			{
				log.info("ruleList=" + ruleList + " lookThruVsOverride=" + lookthru_vs_override);
			}
			// The graph is rebuilt for each rule of interest from the same list and mode.
			DependencyGraph dg = new DependencyGraph(ruleList, lookthru_vs_override);

			List dependerIds = dg.getUnsatisfiedAfters(rule);

            // Null means no rule depends on this one unsatisfied.
            if (dependerIds != null)
            {
                // for a Testing rule with a Production version, keep only the dependers
                // that may not depend on that Production version
                if (rule.getWorkflow() == Workflow.TESTING)
                {
                    RuleItem prodBrother = getRepositoryRuleInWorkflow(rule.getBaseRuleId(), Workflow.PRODUCTION);
                    if (prodBrother != null)
                    {
                        List<RuleItem> dependerRules = getRuleItems(dependerIds);
                        dependerIds = new ArrayList();
                        for (RuleItem dependerRule : dependerRules)
                        {
                            try
                            {
                                checkForBadDependency(dependerRule, prodBrother);
                                if (_isDebug)
                                {
                                    log.info("Rule " + dependerRule.getBaseRuleId() + "." + dependerRule.getVersion()
                                        + " in Testing can depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion()
                                        + " in Production so moving rule " + rule.getBaseRuleId() + "." + rule.getVersion()
                                        + " to Coding is not a problem");
                                }
                            }
                            catch(MismatchedAttributeDependencyException mdx)
                            {
                                if (_isDebug)
                                {
                                    log.error("Rule " + rule.getBaseRuleId() + "." + rule.getVersion()
                                        + " in Testing may not depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion()
                                        + " in Production: " + mdx.getType());
                                }
                                dependerIds.add(dependerRule.getId());
                            }
                        }
                    }
                }
                // Throws for the first rule with remaining dependers, so later rules of interest
                // are not examined.
                if (dependerIds.size() > 0)
                {
                    // we have at least one problem
                    UnsatisfiedDependencyException e = new UnsatisfiedDependencyException();
                    e.addRule(rule, dependerIds);
                    throw e;
                }
			}
		}

	}

    /**
     * Tests the RuleItems for dependency problems with themselves and all the Rules of this workflow.
     *
     * If the target workflow contains at least one rule that will cause a
     * dependency problem if the rules of interest are moved, then throw an error with the
     * information about the offending rule.
     * This offending rule could be one of the rules of interest or it could be in the target workflow.
     * In either case, the transfer is prohibited.
     *
     * @param rulesOfInterest   a Collection of RuleItems that is to be tested.
     *
     * @param targetWorkflow   a Workflow that defines a set of Rules in the same business unit
     *   as the rulesOfInterest.  Tests to see if any depends on a ruleOfInterest or has a version
     *   that is superceded by or replaced by one of the rulesOfInterest
     *   thereby prohibiting the transfer of the ruleOfInterest out of its current sourceWorkflow
     *   and into the targetWorkflow or visa verse.
     */
    public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rulesOfInterest, Workflow targetWorkflow)
            throws ServiceException
    {
        if (_isDebug)
        {
            log.info("Enter testTargetWorkflowForBadDependencies: " + targetWorkflow + display(rulesOfInterest));
        }

        // Both maps are keyed by base rule id, so different versions of one rule share a key.
        Map<Integer, RuleItem> rulesInTargetMap = getRuleItemsForWorkflow(targetWorkflow);
        Map<Integer, RuleItem> rulesOfInterestMap = getRulesOfInterestMap(rulesOfInterest);

        // roi = rule of interest
        for (RuleItem roi : rulesOfInterest)
        {
            Integer roiBaseId = roi.getBaseRuleId();

            // does the target hold a version of the rule of interest?
            if (rulesInTargetMap.containsKey(roiBaseId))
            {

                if (_isDebug)
                {
                    log.info(roi.getWorkflow().getState() + " rule " + roiBaseId
                            + " replaces/supercedes itself in " + rulesInTargetMap.get(roiBaseId).getWorkflow().getState());
                }

                // does the target rule depend on the rule of interest?
                for (RuleItem rit : rulesInTargetMap.values())
                {
                    //rit = rule in target
                    Integer ritBaseId = rit.getBaseRuleId();
                    // ask if the rule in target refers to the rule of interest itself
                    if (rit.getRuleDependenciesAsIds().contains(roiBaseId)
                            // and the rule in target is at most one Workflow after the rule of interest
                            && rit.getWorkflow().getLookThruOrder() <= roi.getWorkflow().getLookThruOrder() + 1)
                    {

                        if (_isDebug)
                        {
                            log.info(rit.getWorkflow().getState() + " rule " + ritBaseId
                                + " depends on " + roi.getWorkflow().getState() + " rule " + roiBaseId);
                        }

                        // a version of the rule in target is being transitioned with the rule of interest
                        if (rulesOfInterestMap.containsKey(ritBaseId))
                        {
                            if (_isDebug)
                            {
                                log.info(rit.getWorkflow().getState() + " rule " + ritBaseId
                                    + " depends on " + roi.getWorkflow().getState() 
                                    + " rule " + roiBaseId
                                    + " but a version of " + ritBaseId + " is being transitioned"
                                    + " with " + roiBaseId);
                            }
                            continue;
                        }

                        // the rule in target depends on the rule of interest
                        checkForBadDependency(rit, roi);
                    }
                    else
                    {
                        if (_isDebug)
                        {
                            log.info(rit.getWorkflow().getState() + " rule " + ritBaseId
                                + " does not depend on " + roi.getWorkflow().getState() 
                                + " rule " + roiBaseId
                                + " or is more than one Workflow after it");
                        }
                    }
                }  // end for rulesInTarget
            }
            else
            {
                if (_isDebug)
                {
                    log.info(roi.getWorkflow().getState() + " rule " + roiBaseId
                            + " does not replace/supercede a version of itself in " + targetWorkflow.getState());
                }
            }

            // does rule of interest depend on a rule in target?
            for (Integer roiDependeeBaseId : (List<Integer>) roi.getRuleDependenciesAsIds())
            {
                // Only dependees that stay in the target are checked. A dependee moving with the
                // rule of interest is skipped, the counterpart of the check above.
                if (rulesInTargetMap.containsKey(roiDependeeBaseId)
                    && !rulesOfInterestMap.containsKey(roiDependeeBaseId))
                {
                    checkForBadDependency(roi, rulesInTargetMap.get(roiDependeeBaseId));
                }
            }

        }  // end for rulesOfInterest 

        if (_isDebug)
        {
            log.info("Exit testTargetWorkflowForBadDependencies");
        }
    }
}
