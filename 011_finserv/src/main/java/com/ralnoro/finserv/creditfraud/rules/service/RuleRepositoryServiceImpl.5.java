package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

  private final Logger log = LogManager.getLogger(getClass().getName());
  /**
   * The trace level is read once when the service is built, so later logging changes do not switch
   * these messages on or off. When enabled, the messages are written at info or error level.
   */
  private final boolean _isDebug = log.isTraceEnabled();

  private NoteHelper noteHelper;

  @Override
  public RuleImportStatus importRules(Document ruleDoc, BusinessUnitItem workingBusinessUnitItem,
      Locale locale, RuleImportStatus ruleImportStatus) throws ServiceException, OptimisticLockException {
    // A new helper is built for each import and wired back to this service, so the import saves
    // through this repository.
    RuleImportExportHelper importer = new RuleImportExportHelper(locale);
    importer.setMultiOrgService(_multiOrgService);
    importer.setAuthorizationManager(_authorizationManager);
    importer.setRulesRepositoryService(this);
    importer.setNoteHelper(noteHelper);
    importer.setConfigurationService(_configurationService);

    RuleImportStatus results = importer.importRules(ruleDoc, workingBusinessUnitItem, locale);

    ruleImportStatus.setNumberRulesImporting(results.nRules);
    ruleImportStatus.setNumberVariablesImporting(results.nVariables);

    ruleImportStatus.setUnsupportedVersion(results.getUnsupportedVersion());

    ruleImportStatus.setMigratedMultiOrgNodes(results.getMigratedMultiOrgNodes());

    List<VariableImportResult> vir = results.getVariableImportedResults();
    for (VariableImportResult varImportElement : vir) {
      ruleImportStatus.addVariableImportResult(varImportElement);
    } // for

    List<RuleImportResult> ruleImportResultList = results.getRuleImportedResults();
    for (RuleImportResult ruleImportElement : ruleImportResultList) {
      ruleImportStatus.addRuleImportResult(ruleImportElement);
    } // for
    // The helper's status is returned. The caller's ruleImportStatus only receives copies of its
    // counts and per-item results.
    return results;
  }

  @Override
  public RuleVariable newRuleVariable(Integer variableId, String updateInd, String userVarInd) throws ServiceException {
    return new RuleVariableImpl(variableId, updateInd, userVarInd, _authorizationManager.getUsername());
  }

  /**
   * lstupdt_nbr is passed to the update. When no row is updated, the failure is reported as an
   * OptimisticLockException. lastTimestamp is supplied only when the timestamp is not to be
   * refreshed.
   */
  private void updateRulePriority(RuleItemListEntry rule, boolean doUpdateTimestamp) throws ServiceException, OptimisticLockException {
    try {
      Map params = new HashMap();
      params.put("ruleOrderType", rule.getExecutionOrderType());
      params.put("priority", rule.getExecutionOrderPriority());
      params.put("user", getUser());
      params.put("rule_id", rule.getId());
      params.put("lstupdt_nbr", rule.getRuleOrderLastUpdateNumber());

      if (!doUpdateTimestamp) {
        params.put("lastTimestamp", rule.getLastUpdateTimestamp());
      }
      
      _dao.update("updateRulePriority", params);

      // The priority note is added only after the update has succeeded.
      noteHelper.addNote(rule, new Date(), SystemNoteCodes.PRIORITY_CHANGED.getCode(), getUser(), null);
    } catch (NoRecordsUpdatedException dar) {
      throw new OptimisticLockException(new ResourceEntry(
          "rules.ruleAction.ruleRepoService.cannotSavePrioritiesLocked.fmt.txt")); //$NON-NLS-1$
    }
  }

  @Override
  public RuleItem saveItem(RuleItem item) throws ServiceException, OptimisticLockException {
    return saveItem(item, null);
  }

  @Override
  public RuleItem saveItem(RuleItem item, String user) throws ServiceException, OptimisticLockException {
    // A rule that no longer matches its stored lock version is not updated,
    // which is reported as an OptimisticLockException.

    RuleItem ruleItem = item;
    ruleItem.setLastUpdateTimestamp(new Date());
    // Characters # % & < > and comma are stripped from the name before saving, so "A&B, C<1>" is
    // stored as "AB C1".
    ruleItem.setName(ruleItem.getName().replaceAll("[#%&<>,]", "")); //$NON-NLS-1$
    if (user != null) {
      ruleItem.setLastUpdateUser(user);
    } else {
      ruleItem.setLastUpdateUser(getUser());
    }
    try {

      _dao.update("updateRule", ruleItem);

      // The in-memory lock version is raised only after updateRule has matched a row. The short
      // cast wraps, so 32767 becomes -32768. If a later step throws NoRecordsUpdatedException, the
      // message shows this raised value.
      short lockVersion = (short) (ruleItem.getLockVersion().shortValue() + 1);
      ruleItem.setLockVersion(new Short(lockVersion));

      _dao.updateAssociations("updateRuleDependencies", ruleItem);

      // Template rows are deleted here and re-added from getTemplateRows() below. Running the add
      // without this delete would duplicate existing rows.
      _dao.deleteMultiple("deleteRuleTemplates", ruleItem);

      _dao.updateAssociations("updateRuleMultiOrgs", ruleItem);

      acquireRuleSlots(ruleItem);
      
      _dao.updateAssociations("updateRuleUsedVariables", ruleItem);

      _dao.updateMultiple("updateRuleUpdatedVariables", ruleItem);

      _dao.updateAssociations("updateRuleUsedLookupLists", ruleItem);

      _dao.updateAssociations("updateRuleUsedActions", ruleItem);

      // An expression that cannot be rendered stops the save as a ServiceException, after the
      // association updates above have already been issued.
      String expressionJson;
      try {
        expressionJson = ruleItem.getExpressionJson();
      } catch (ExpressionException e) {
         throw new ServiceException(e.getLocalizedMessage(), e);
      }

      // A non-null expression JSON writes the guided-rule rows, and a null one deletes them.
      if (expressionJson != null) {
        _dao.updateAssociations("updateGuidedRule", ruleItem);
      } else {
        _dao.deleteMultiple("updateGuidedRule_delete", ruleItem);
      }

      // The cast fails for any RuleItem that is not a RuleItemImpl. TEMPLATE_TEXT must hold an
      // Integer, and a null row list adds no templates.
      List<Map<String, Object>> templates = ((RuleItemImpl) ruleItem).getTemplateRows();
      if (templates != null) {
        for (Map<String, Object> row : templates) {
          String acronym = (String) row.get("TRANSACTION_ACRONYM");
          Integer templateText = (Integer) row.get("TEMPLATE_TEXT");
          
          Map params = new HashMap();
          params.put("ruleId", ruleItem.getId());
          params.put("transactionAcronym", acronym);
          params.put("templateText", templateText);
          _dao.update("addRuleTemplate", params);
        }
      }

    } catch (NoRecordsUpdatedException dar) {
      throw new OptimisticLockException(new ResourceEntry(
          "rules.ruleAction.ruleRepoService.cannotSaveRuleLocked.fmt.txt", new String[] { ruleItem.getBaseRuleId() //$NON-NLS-1$
              + "." + ruleItem.getVersion(), ruleItem.getId() + "." + ruleItem.getLockVersion() })); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The same object that was passed in is returned, now updated with the new timestamp, user,
    // name and lock version.
    return item;
  }

  @Override
  public void testSourceWorkflowForUnsatisfiedDependencies(Collection rulesOfInterest,
      Workflow targetWorkflow) throws ServiceException {

    // Set to 2 for a Coding source and to 1 for Testing or Production. It stays 0 when a Coding
    // rule goes to a target other than Testing or Trash, and ruleList then stays null.
    int lookthru_vs_override = 0;

    int[] ruleIds = new int[rulesOfInterest.size()];

    Workflow sourceWorkflow = null;
    RuleType ruleType = null;
    int ii = 0;
    Long businessUnitId = null;

    Iterator it = rulesOfInterest.iterator();
    while (it.hasNext()) {
      RuleItem rule = (RuleItem) it.next();
      ruleIds[ii++] = rule.getId();

      // All rules must share one workflow, compared by identity, and one business unit. The first
      // rule sets both values.
      if (sourceWorkflow == null) {
        sourceWorkflow = rule.getWorkflow();
      } else if (rule.getWorkflow() != sourceWorkflow) {
        throw new ServiceException(new ResourceEntry(
            "rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.txt")); //$NON-NLS-1$
      }

      if (businessUnitId == null) {
        businessUnitId = rule.getBusinessUnitId();
      } else if (!businessUnitId.equals(rule.getBusinessUnitId())) {
        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameBusinessUnit.fmt.txt", new String[] { rule //$NON-NLS-1$
                .getBaseRuleId()
                + "." + rule.getVersion(), rule.getBusinessUnitId() + "", businessUnitId + "" })); //$NON-NLS-1$         

      }

      RuleType nextRuleType = rule.getRuleType();
      // Keeps the rule type with the highest execution order among the rules. That order is the
      // one passed to the dependency query.
      if (ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder()) {
        ruleType = nextRuleType;
      }
    }

    // An empty collection leaves businessUnitId null and is rejected here. Without this check,
    // ruleType would be null below.
    if (businessUnitId == null) {
      throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNoBusinessUnit.txt")); //$NON-NLS-1$
    }

    Map params = new HashMap();
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    params.put("ruleIds", ruleIds);
    params.put("businessUnitId", businessUnitId);

    if (_isDebug) {
      log.info("testSourceWorkflowForUnsatisfiedDependencies: from=" + sourceWorkflow.getState() + " to=" //$NON-NLS-1$ //$NON-NLS-2$
          + (targetWorkflow == null ? null : targetWorkflow.getState()));
    }
    
    List ruleList = null;

    if (sourceWorkflow == Workflow.CODING) {
      if (targetWorkflow == Workflow.TESTING) {

        Workflow[] workflows = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

        ruleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);

      } else if (targetWorkflow == Workflow.TRASH) {

        // same query as above
        Workflow[] workflows = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        ruleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);
      }
      lookthru_vs_override = 2;

    } else if (sourceWorkflow == Workflow.TESTING) {

      // Moving from Testing to Production returns before any dependency query runs.
      if (targetWorkflow == Workflow.PRODUCTION) {

        // no check is made when moving from testing to production
        return;

      } else { // all other targets

        Workflow[] workflows = { Workflow.TESTING, Workflow.PRODUCTION };
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

        if (_isDebug) {
          log.info("getRuleDependencyAfter: " + params);
        }
        
        List<DependencyGraphInputValues> fullRuleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);

        if (_isDebug) {
          log.info("getRuleDependencyAfter:\n" + StringUtils.join(fullRuleList, "\n")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // keep only the rules that are in testing
        ruleList = new ArrayList<DependencyGraphInputValues>();
        for( DependencyGraphInputValues rule : fullRuleList ) {
          
          // The query covers Testing and Production, but only rows at Testing's look-through order
          // are kept for the graph.
          if( rule.getWorkflowOrder() == Workflow.TESTING.getLookThruOrder() ) {
            ruleList.add(rule);
          }
        }

        lookthru_vs_override = 1;
      }

    } else if (sourceWorkflow == Workflow.PRODUCTION || targetWorkflow == null) {

      Workflow[] workflows = { Workflow.PRODUCTION, Workflow.TESTING };
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
      if (targetWorkflow == null) {
        params.put("operationalState", IRule.OperationalState.ACTIVE.getValue());
      }

      ruleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);
      lookthru_vs_override = 1;
    }

    UnsatisfiedDependencyException e = null;

    // check each rule of interest against the dependency graph
    it = rulesOfInterest.iterator();
    while (it.hasNext()) {
      RuleItem rule = (RuleItem) it.next();

      if( _isDebug ) {
        log.info("ruleList=" + ruleList + " lookThruVsOverride=" + lookthru_vs_override);
      }
      
      // The graph is rebuilt for every rule of interest from the same ruleList.
      List dependerIds = new DependencyGraph(ruleList, lookthru_vs_override).getUnsatisfiedAfters(rule);

      // look at the depend upon graph if we have a problem
      if (dependerIds != null) {

        // A Testing rule's dependers may still be satisfied by the Production version of the same
        // base rule. Only dependers that fail checkForBadDependency against that version stay in
        // the list.
        if (rule.getWorkflow() == Workflow.TESTING) {
          // a depender may still rely on the version of the rule that is in production
          RuleItem prodBrother = getRepositoryRuleInWorkflow(rule.getBaseRuleId(), Workflow.PRODUCTION);
          
          if( prodBrother != null ) {
          
            List<RuleItem> dependerRules = getRuleItems(dependerIds);
            
            // reset the list of bad dependers
            dependerIds = new ArrayList();
            
            for( RuleItem dependerRule : dependerRules ) {
              try {
                checkForBadDependency(dependerRule, prodBrother);
                if( _isDebug ) {
                  log.info("Rule " + dependerRule.getBaseRuleId() + "." + dependerRule.getVersion() + " in Testing can depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion() + " in Production so moving rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " to Coding is not a problem");
                }
              } catch ( MismatchedAttributeDependencyException mdx ) {
                if( _isDebug ) {
                  log.error("Rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " in Testing may not depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion() + " in Production: " + mdx.getType());
                }
                dependerIds.add(dependerRule.getId());
              }              
            }
          }
        }        
        
        Map unsatisfiedDependencies = new HashMap(); // clear for this cycle
        
        if (dependerIds.size() > 0) {
          if( sourceWorkflow == null ) {
            unsatisfiedDependencies.put(rule.getBaseRuleId(), dependerIds);
          } else {
  
            // Failures are collected for every rule of interest and thrown together once the loop
            // ends, so one call reports all problems.
            if (e == null) {
              e = new UnsatisfiedDependencyException();
            }
          
            e.addRule(rule, dependerIds);
          }
          
        }
      }
    }

    if (e != null) {
      throw e;
    } // if
  }

  @Override
  public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rulesOfInterest,
      Workflow targetWorkflow) throws ServiceException {

    if (_isDebug) {
      log.info("Enter testTargetWorkflowForBadDependencies: " + targetWorkflow + display(rulesOfInterest)); //$NON-NLS-1$
    }

    // Both maps are looked up by base rule id.
    Map<Integer, RuleItem> rulesInTargetMap = getRuleItemsForWorkflow(targetWorkflow);
    Map<Integer, RuleItem> rulesOfInterestMap = getRulesOfInterestMap(rulesOfInterest);

    for (RuleItem ruleOfInterest : rulesOfInterest) {
      Integer ruleOfInterestBaseId = ruleOfInterest.getBaseRuleId();
      if (rulesInTargetMap.containsKey(ruleOfInterestBaseId)) {
        if (_isDebug) {
          log.info(ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId //$NON-NLS-1$
              + " replaces/supercedes itself in " + rulesInTargetMap.get(ruleOfInterestBaseId).getWorkflow().getState()); //$NON-NLS-1$
        }

        for (RuleItem ruleInTarget : rulesInTargetMap.values()) {
          Integer ruleInTargetBaseId = ruleInTarget.getBaseRuleId();
          if (ruleInTarget.getRuleDependenciesAsIds().contains(ruleOfInterestBaseId) &&
              ruleInTarget.getWorkflow().getLookThruOrder() <= (ruleOfInterest.getWorkflow().getLookThruOrder() + 1)) {
            if (_isDebug) {
              log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId //$NON-NLS-1$
                  + " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId); //$NON-NLS-1$
            }

            // A depender that is moving in the same transition is skipped, because its own
            // dependencies are checked when it is the rule of interest.
            if (rulesOfInterestMap.containsKey(ruleInTargetBaseId)) {
              if (_isDebug) {
                log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId + //$NON-NLS-1$
                    " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId + //$NON-NLS-1$
                    " but a version of " + ruleInTargetBaseId + " is being transitioned with " + ruleOfInterestBaseId); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

              }

              continue;
            }

            checkForBadDependency(ruleInTarget, ruleOfInterest);
          } else {
            if (_isDebug) {
              log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId //$NON-NLS-1$
                  + " does not depend on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId //$NON-NLS-1$ 
                  + " or is more than one Workflow after it"); //$NON-NLS-1$
            }
          }
        }
      } else {
        if (_isDebug) {
          log.info(ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId //$NON-NLS-1$
              + " does not replace/supercede a version of itself in " + targetWorkflow.getState()); //$NON-NLS-1$
        }
      }

      // if you depend on something in the targetState and it is not in the rulesOfInterest, then check up
      for (Integer ruleOfInterestDependeeBaseId : ruleOfInterest.getRuleDependenciesAsIds()) {
        if (rulesInTargetMap.containsKey(ruleOfInterestDependeeBaseId) &&
            !rulesOfInterestMap.containsKey(ruleOfInterestDependeeBaseId)) {
          checkForBadDependency(ruleOfInterest, rulesInTargetMap.get(ruleOfInterestDependeeBaseId));
        }
      }
    }

    if (_isDebug) {
      log.info("Exit testTargetWorkflowForBadDependencies"); //$NON-NLS-1$
    }

  }

}
