/*
 * Checks whether rules can move between the Coding, Testing and Production workflows without
 * breaking rule dependencies, and runs several rule repository lookups through the inherited _dao.
 * testTargetWorkflowForBadDependencies loads the rules visible from a target workflow and indexes
 * them, and the rules being moved, by base rule id. It then hands each depender/dependee pair to
 * checkForBadDependency, which throws a MismatchedAttributeDependencyException on the first
 * multi-org, execution-order or component disagreement. testTargetWorkflowDependencies instead
 * queries dependency rows and builds a DependencyGraph, appending unresolved priors and circular
 * paths to lists the caller supplies. The remaining methods fill parameter maps for named queries
 * and shape the returned rows, such as deployment dates and transaction table names.
 */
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on _dao, _authorizationManager, getItems, getRuleItems and getRulesService from
 * RulesBaseServiceImpl; apart from the injected note helper, no state is kept between calls.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

  /**
   * The logger is named after the runtime class, so a subclass logs under its own name.
   */
  private final Log log = LogFactory.getLog(getClass().getName());
  /**
   * The trace level is read once, when the object is built; later changes to the log level do not
   * switch the info-level tracing in this class on or off.
   */
  private final boolean _isDebug = log.isTraceEnabled();
  /**
   * Injected through setNoteHelper.
   */
  private NoteHelper noteHelper;

  /**
   * Throws on the first bad pair, so a normal return means every checked pair agreed. Two
   * directions are checked: target rules that depend on a version a moving rule will supersede,
   * and target rules that a moving rule depends on. In both directions, a pair is skipped when the
   * other rule is also in the moving set, because both sides change together.
   */
  @Override
  public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rulesOfInterest,
                                                   Workflow targetWorkflow)
      throws ServiceException {

    if (_isDebug)
      log.info("Enter testTargetWorkflowForBadDependencies: " + targetWorkflow + display(rulesOfInterest));

    // Keyed by base rule id, so each base rule has at most one target version to compare against.
    Map<Integer, RuleItem> rulesInTargetMap = getRuleItemsForWorkflow(targetWorkflow);
    Map<Integer, RuleItem> rulesOfInterestMap = getRulesOfInterestMap(rulesOfInterest);

    for (RuleItem ruleOfInterest : rulesOfInterest) {
      Integer ruleOfInterestBaseId = ruleOfInterest.getBaseRuleId();
      // A target entry with the same base id means this rule will supersede that version.
      if (rulesInTargetMap.containsKey(ruleOfInterestBaseId)) {
        if (_isDebug)
          log.info(ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId +
                   " replaces/supercedes itself in " +
                   rulesInTargetMap.get(ruleOfInterestBaseId).getWorkflow().getState());
        //  there is a rule in the target workflow which will be replaced/superceded by this rule
        //  therefore, see if any other rule depends on this rule (i.e., an older version of this rule)
        
        for (RuleItem ruleInTarget : rulesInTargetMap.values()) {
          Integer ruleInTargetBaseId  = ruleInTarget.getBaseRuleId();
          // Look-through order limits the check to dependers in the moving rule's workflow or the
          // next one; for example, a moving rule at order 1 checks dependers at order 2 or lower,
          // but not at 3.
          if (ruleInTarget.getRuleDependenciesAsIds().contains(ruleOfInterestBaseId)
                  && 
              ruleInTarget.getWorkflow().getLookThruOrder() <= (ruleOfInterest.getWorkflow().getLookThruOrder())+1){
            //  rule depends on this rule and is at most one workflow after it

            if (_isDebug)
              log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId +
                   " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId);
              
            // Skipping here avoids comparing against a version of the depender that is itself
            // being replaced in the same move.
            if (rulesOfInterestMap.containsKey(ruleInTargetBaseId)) {
              if (_isDebug)
                log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId +
                     " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId +
                     " but a version of " + ruleInTargetBaseId + " is being transitioned with " + ruleOfInterestBaseId);
              //  a version of the dependent rule is in the set of rules being transitioned as well
              continue;
            }
  
            //  check that the rule components of this rule agree with the rules depending on this rule
            checkForBadDependency(ruleInTarget, ruleOfInterest);

          } else {
            //  rule does not depend on this rule, or is more than one workflow after it
            if (_isDebug)
              log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId +
                      " does not depend on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId +
                      " or is more than one Workflow after it");
          }
        }

      } else {
        if (_isDebug)
          log.info(ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId +
                   " does not replace/supercede a version of itself in " + targetWorkflow.getState());

      }  
      //  check as well whether this rule depends on a rule in the target workflow that is not being transitioned
      for (Integer ruleOfInterestDependeeBaseId : ruleOfInterest.getRuleDependenciesAsIds()) {
        // Only a dependee that stays unchanged in the target is compared. The moving rule is the
        // depender here, so the argument order is the reverse of the check above.
        if (rulesInTargetMap.containsKey(ruleOfInterestDependeeBaseId)
                && !rulesOfInterestMap.containsKey(ruleOfInterestDependeeBaseId)) {
          //  dependee not in rules of interest, but is in target workflow
          checkForBadDependency(ruleOfInterest,
                  rulesInTargetMap.get(ruleOfInterestDependeeBaseId));
        }
      }
    }

    if (_isDebug)
      log.info("Exit testTargetWorkflowForBadDependencies");
  }
  /**
   * Runs its checks in a fixed order and throws on the first failure, tagging the exception with a
   * Type: multi-org prefix, then execution order (rule type, order type, priority), then shared
   * component values. A passing check is only logged, and only when tracing.
   */
  private void checkForBadDependency(RuleItem dependerRule, RuleItem dependeeRule)
          throws MismatchedAttributeDependencyException, ServiceException {
    Integer dependerBaseId = dependerRule.getBaseRuleId();
    Integer dependeeBaseId = dependeeRule.getBaseRuleId();

    //  Check for legal morg tree relations between depender and dependee--the morgs should match, or
    //  one should be below (have the name of) the other in the tree
    String dependeeMorg = dependeeRule.getMultiOrgNode().getKey().trim();
    String dependerMorg = dependerRule.getMultiOrgNode().getKey().trim();
    // The keys pass when, after trimming, either one is a prefix of the other: "A1" and "A1B" pass
    // in either role, while "A1" and "A2" fail.
    if (!dependeeMorg.startsWith(dependerMorg) && (!dependerMorg.startsWith(dependeeMorg))) {
      throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.MULTI_ORG_TYPE);
    } else if(_isDebug) {
      log.info("Morgs match: dependeeRule " + dependeeBaseId + "=" + dependeeMorg +
              " dependerRule " + dependerBaseId + "=" + dependerMorg);
    }

    //  Check that depender is "after" dependee in execution order
    int dependeeRuleTypeOrder = dependeeRule.getRuleType().getExecutionOrder();
    int dependerRuleTypeOrder = dependerRule.getRuleType().getExecutionOrder();
    // The three order checks compare (rule type order, order type, priority) as a tuple. A later
    // field is compared only when all earlier fields tie, and the dependee may equal the depender
    // but not exceed it. For example, dependee type order 2 against depender 1 fails here, and 3
    // against 3 with order types 1 against 0 fails at the next check.
    if (dependeeRuleTypeOrder > dependerRuleTypeOrder) {
      throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.RULE_TYPE_ORDER);
    } else if(_isDebug) {
      log.info("Rule type order OK: dependeeRule " + dependeeBaseId + "=" + dependeeRuleTypeOrder +
              " dependerRule " + dependerBaseId + "=" + dependerRuleTypeOrder);
    }
    int dependeeOrderType= dependeeRule.getExecutionOrderType();
    int dependerOrderType= dependerRule.getExecutionOrderType();
    if (dependeeRuleTypeOrder==dependerRuleTypeOrder && dependeeOrderType > dependerOrderType) {
      throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.RULE_ORDER_TYPE);
    } else if(_isDebug) {
      log.info("Order type OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderType +
              " dependerRule " + dependerBaseId + "=" + dependerOrderType);
    }
    int dependeeOrderPrty = dependeeRule.getExecutionOrderPriority();
    int dependerOrderPrty = dependerRule.getExecutionOrderPriority();
    // With type order and order type both tied, a dependee priority of 5 against a depender
    // priority of 3 fails; 3 against 5, or 3 against 3, passes.
    if (dependeeRuleTypeOrder==dependerRuleTypeOrder && dependeeOrderType == dependerOrderType
            && dependeeOrderPrty > dependerOrderPrty) {
      throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.RULE_ORDER_PRTY);
    } else if(_isDebug) {
      log.info("Order prty OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderPrty +
              " dependerRule " + dependerBaseId + "=" + dependerOrderPrty);
    }

    //  check that the rules agree on the component types of the dependee
    Map<String, Set<String>> dependeeCompTypes = getDependeeComponentTypesMap(dependeeRule);
    Map<String, Set<String>> dependerCompTypes = getDependeeComponentTypesMap(dependerRule);
    // The label lets a match found in the inner loop jump straight to the next component type.
    l1:
    for (String dependerCompType : dependerCompTypes.keySet()) {
      Set<String> dependeeCompValues = dependeeCompTypes.get(dependerCompType);
      if (dependeeCompValues == null)
        //  rule does not contain component type, move to the next
        continue;
      //  see if the dependee component values contain the depender components
      Set<String> dependerCompValues = dependerCompTypes.get(dependerCompType);
      for (String dependerCompValue : dependerCompValues) {
        if (dependeeCompValues.contains(dependerCompValue))
          //  rule contains a dependee component value, move to next type
          continue l1;
      }
      //  type mismatch
      MismatchedAttributeDependencyException madx = new MismatchedAttributeDependencyException(dependeeRule, dependerRule, MismatchedAttributeDependencyException.Type.COMPONENTS_TYPE);
      madx.setMismatchedComponentType(dependerCompType);
      madx.setDependeeComponentValues(dependeeCompValues);
      madx.setDependerComponentValues(dependerCompValues);

      throw madx;
    }
  }
  /**
   * A later rule overwrites an earlier one with the same base id, so callers rely on this map only
   * for membership by base id.
   */
  private Map<Integer, RuleItem> getRulesOfInterestMap(Collection<RuleItem> rulesOfInterest) {
    Map<Integer, RuleItem> rulesOfInterestMap = new HashMap<Integer, RuleItem>();
    for (RuleItem ruleOfInterest : rulesOfInterest)
      rulesOfInterestMap.put(ruleOfInterest.getBaseRuleId(), ruleOfInterest);
    return rulesOfInterestMap;
  }
  /**
   * Groups component values by type, creating each set the first time its type appears; duplicate
   * values collapse into one set entry.
   */
  private Map<String, Set<String>> getDependeeComponentTypesMap(RuleItem dependeeRule) {
    Map<String, Set<String>> dependeeCompTypes = new HashMap<String, Set<String>>();
    for (Component dependeeComp : dependeeRule.getComponents()) {
      String dependeeCompType = dependeeComp.getComponentType();
      Set<String> compValues = dependeeCompTypes.get(dependeeCompType);
      if (compValues == null) {
        dependeeCompTypes.put(dependeeCompType, compValues = new HashSet<String>());
      }
      compValues.add(dependeeComp.getComponentValue());
    }
    return dependeeCompTypes;
  }
  /**
   * Chooses the workflows whose rules are visible from the target: Coding yields Coding, Testing
   * and Production; Production yields only Production; any other state, such as Testing, yields
   * Testing and Production. State names must match exactly, including case.
   */
  private Map<Integer, RuleItem> getRuleItemsForWorkflow(Workflow targetWorkflow) throws ServiceException {

    //  get all rules in target workflow
    List<Workflow> workflows = new ArrayList<Workflow>();
    String targetState = targetWorkflow.getState();
    if (targetState.equals("Coding"))
      workflows.add(Workflow.CODING);
    if (!targetState.equals("Production"))
      workflows.add(Workflow.TESTING);
    workflows.add(Workflow.PRODUCTION);
    // The dependency checks call getRuleDependenciesAsIds and getComponents on RuleItem, so the
    // ids of these list entries are loaded again through getRuleItems.
    List<RuleItemListEntry>  targetRuleList =
            getItems(workflows.toArray(new Workflow[workflows.size()]), null, null, false,null);
    List<Integer> ruleIds = new ArrayList<Integer>();
    for (RuleItemListEntry ruleInTarget : targetRuleList)
      ruleIds.add(ruleInTarget.getId());
    List<RuleItem>  targetRuleItems = getRuleItems(ruleIds);
    //  target rules indexed by base rule id to compare with rules in source workflow
    Map<Integer, RuleItem> rulesInTarget = new HashMap<Integer, RuleItem>();
    // When several workflows hold a version of the same base rule, the version appearing last in
    // targetRuleItems is the one kept.
    for (RuleItem ruleInTarget : targetRuleItems) {
      rulesInTarget.put(ruleInTarget.getBaseRuleId(), ruleInTarget);
    }
    return rulesInTarget;
  }
  /**
   * Reports problems by appending to the two output lists instead of throwing; passing null for
   * either list skips that analysis. The rule must be a RuleItemImpl, or the cast below throws
   * ClassCastException.
   */
  @Override
  @SuppressWarnings({"unchecked"})
  public void  testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow,
                  boolean includeRequested, List missingPriors, List circularPath)
      throws ServiceException {

    RuleItemImpl ruleItem = (RuleItemImpl)rule;

    //  if no dependencies, no point  in continuing.
    Set ruleDependencies = rule.getRuleDependencies();
    // With no dependencies there is nothing to resolve or to cycle through, so both lists are left
    // untouched.
    if (ruleDependencies.size()==0)
      return;

    List<DependencyGraphInputValues> ruleList = null;
    Integer executionOrder = rule.getRuleType().getExecutionOrder();
    Integer ruleId = rule.getId();
    String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();

    //  input parms for the dependency query
    Map params = new HashMap();
    // The three branches build the same parameters and differ only in the workflow list: the
    // target plus every later workflow. Workflows are compared by identity, so only the shared
    // constants match; any other value returns without querying.
    if (targetWorkflow == Workflow.CODING) {
      //  all rules coding and above
      params.put("ruleTypeExecutionOrder", executionOrder);
      params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
      params.put("ruleId", ruleId);
      params.put("user", rule.getCheckoutUser());

      //  same input parm list for each target, just a different workflow list
      Workflow[] workflows = new Workflow[] {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
      ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);


    } else if (targetWorkflow == Workflow.TESTING) {
      //  all rules testing and above
      params.put("ruleTypeExecutionOrder", executionOrder);
      params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
      params.put("ruleId", ruleId);
      params.put("user", rule.getCheckoutUser());

      //  same input parm list for each target, just a different workflow list
      Workflow[] workflows = new Workflow[] {Workflow.TESTING, Workflow.PRODUCTION};
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
      ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
    } else if (targetWorkflow == Workflow.PRODUCTION) {
      //  all rules production and above
      params.put("ruleTypeExecutionOrder", executionOrder);
      params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
      params.put("ruleId", ruleId);
      params.put("user", rule.getCheckoutUser());

      //  same input parm list for each target, just a different workflow list
      Workflow[] workflows = new Workflow[] {Workflow.PRODUCTION};
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
      ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
    }
    else {
      //  invalid target workflow, exit without checking
      return;
    }

    //  generate the dependency graph
    DependencyGraph dag = new DependencyGraph(ruleList, 2);

    // Results are appended, so entries already in the caller's list stay; a null result adds
    // nothing.
    if (missingPriors != null) {
      List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
      if (elements != null)
        missingPriors.addAll(elements);
    }

    if (circularPath != null) {
      List elements = dag.testForCircularDependencies(ruleItem.getId());
      if (elements != null)
        circularPath.addAll(elements);
    }
  }


  public final NoteHelper getNoteHelper() {
    return noteHelper;
  }

  public final void setNoteHelper(NoteHelper noteHelper) {
    this.noteHelper = noteHelper;
  }

  /**
   * Loads the last deployment dates for all rules in one query and matches them to the given
   * entries by id. An entry with no match gets a null date and is marked not deployed. The lookup
   * relies on equals between the query's ruleId value and getId(), so both must be of the same
   * type to match.
   */
  @Override
  @SuppressWarnings({"unchecked"})
  public void setRuleDeployedDate(List<RuleItemListEntry> rules) {
    // An empty parameter map is passed, so nothing narrows the query to the given rules.
    List<Map<String,Object>> deployedRules = _dao.getAll("getLastDeployedDateForRules",
    		Collections.emptyMap(),
    		ITypeLiteral.MAP_SO.refClass());
    Map deploymentMap = new HashMap();
    for (Iterator iter=deployedRules.iterator(); iter.hasNext();) {
      Map deployment = (Map) iter.next();
      deploymentMap.put(deployment.get("ruleId"), deployment.get("lastDeployedDate"));
    }
    for (Iterator iter=rules.iterator(); iter.hasNext();) {
      RuleItemListEntry item = (RuleItemListEntry) iter.next();
      Date deploymentDate = (Date) deploymentMap.get(item.getId());
      item.setDateDeployed(deploymentDate);
      item.setIsDeployed(deploymentDate != null);
    }
  }
  /**
   * Joins the collection with newlines for the trace message logged on entry.
   */
  private String display(Collection c) {
    return StringUtils.toString(c, "\n");
  }
  private String display(Map m) {
    return StringUtils.toString(m, "\n");
  }
  /**
   * Orders RuleItemImpl objects ascending by rule type execution order, order type, priority,
   * exit-rules flag (true first), base id and finally workflow order. For example, two rules tied
   * through priority sort with the exit-rules rule first. Any other argument type throws
   * ClassCastException.
   */
  class RuleExecutionOrderComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

      RuleItemImpl rule1 = (RuleItemImpl) o1;
      RuleItemImpl rule2 = (RuleItemImpl) o2;

      int order1 = rule1.getRuleType().getExecutionOrder();
      int order2 = rule2.getRuleType().getExecutionOrder();
      if (order1 > order2) return 1;
      if (order1 < order2) return -1;

      order1 = rule1.getExecutionOrderType();
      order2 = rule2.getExecutionOrderType();
      if (order1 > order2) return 1;
      if (order1 < order2) return -1;

      // A null priority counts as 0, so it sorts before any positive priority.
      order1 = (rule1.getExecutionOrderPriority() == null ? 0 : rule1.getExecutionOrderPriority().intValue());
      order2 = (rule2.getExecutionOrderPriority() == null ? 0 : rule2.getExecutionOrderPriority().intValue());
      if (order1 > order2) return 1;
      if (order1 < order2) return -1;

      order1 = (rule1.getActionExitRules().booleanValue() ? 0 : 1);
      order2 = (rule2.getActionExitRules().booleanValue() ? 0 : 1);
      if (order1 > order2) return 1;
      if (order1 < order2) return -1;

      order1 = rule1.getBaseRuleId();
      order2 = rule2.getBaseRuleId();
      if (order1 > order2) return 1;
      if (order1 < order2) return -1;

      //  arbitrarily, consider a rule higher in the order if it is further along the workflow.
      order1 = rule1.getWorkflowOrder();
      order2 = rule2.getWorkflowOrder();
      if (order1 > order2) return 1;
      if (order1 < order2) return -1;
      //  same type, order, prty, exit, id and workflow: equal in order
      return 0;
    }
  }

  /**
   * Passes the caller's business unit ids from the authorization manager, and the
   * rule_max_rows_per_page property (falling back to "1000" when unset), as query parameters along
   * with the build id.
   */
  @Override
  public List<RuleItemListEntry> getRulesInBuild(Integer buildID) throws ServiceException{
      Map params = new HashMap();
      params.put("buildID", buildID);
      params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
      params.put("rule_max_rows_per_page",getRulesService().getProperty("rule_max_rows_per_page", "1000"));
      return _dao.getAll("getRulesInBuild",params, RuleItemListEntry.class );
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>>  getListOfFields(String ruleID, String getUserVariables)  throws AuthorizationException{
      Map params = new HashMap();
      params.put("ruleID", ruleID);

      // Any non-null value, even "n", sets the flag to "y"; null leaves the flag out of the
      // parameters.
      if (getUserVariables!=null)
          params.put("getUserVariables", "y");

      return _dao.getAll("getRuleFields",params, ITypeLiteral.MAP_SO.refClass());
  }


  /**
   * Returns the getTxnTables query rows when there are any. Otherwise it derives rows from the
   * rule's transaction definition: each table name is trimmed and gets TDRTABLENAME and
   * TDRTABLENAMEVXX entries, plus IXX and OXX variants only when the matching existence lookup
   * returned exactly "true". For example, " ABC " becomes ABC and ABC_VXX, and also ABC_IXX only
   * if ixxExists is "true".
   */
  @SuppressWarnings({"unchecked"})
  public List getTxnTables(String ruleID)  throws ServiceException{
      Map params = new HashMap();
      params.put("ruleID", ruleID);
      String oxxExists  = (String)_dao.get("xxxExists","1500##00",  String.class);
      String ixxExists  = (String)_dao.get("xxxExists","1400##00",  String.class);
      // Both existence results go to the query and are also used by the fallback below.
      params.put("oxxExists", oxxExists);
      params.put("ixxExists", ixxExists);
      List<Map<String,Object>> txnTables = new ArrayList<Map<String,Object>>();
      txnTables = _dao.getAll("getTxnTables",params,ITypeLiteral.MAP_SO.refClass());
      if (txnTables.size()==0){
    	 TransactionDefinition transaction = (TransactionDefinition)_dao.get("getTxnDefinitionForRule",params, TransactionDefinition.class);
         List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
         for (int i=0; i<tableNames.size(); i++){
        	 Map tableName = new HashMap<String,Object>();
        	 String tableNameStr = ((String)tableNames.get(i)).trim();
        	 tableName.put("TDRTABLENAME", tableNameStr);
        	 tableName.put("TDRTABLENAMEVXX", tableNameStr +"_VXX");
        	 if("true".equals(ixxExists))
        	   tableName.put("TDRTABLENAMEIXX", tableNameStr +"_IXX");
        	 if("true".equals(oxxExists))
        	   tableName.put("TDRTABLENAMEOXX", tableNameStr +"_OXX");
        	 txnTables.add(tableName);
         }
      }
      return txnTables;
  }

  /**
   * Passes the user variable name as field_businessname, together with the build id.
   */
  @Override
  @SuppressWarnings({"unchecked"})
  public List getUVRules(String buildId, String uv){
      Map params = new HashMap();
      params.put("buildId", buildId);
      params.put("field_businessname", uv);
      return _dao.getAll("getUVRules",params, ITypeLiteral.MAP_SO.refClass());

  }

  /**
   * Appends to and returns the given list, creating a new one when it is null, so the caller's
   * list is changed in place. A DB2 access engine gets the single field SEGMENT_DATA; any other
   * engine gets eight fields, variable_data_00 through variable_data_07, each as a one-entry map
   * keyed FIELDNAME.
   */
  @SuppressWarnings({"unchecked"})
  private List<Map<String,String>> getUserVariableFieldNames(List<Map<String,String>> listOfFields) throws ServiceException{
      if(listOfFields==null)
          listOfFields = new ArrayList<Map<String,String>>();

      String engine = getRulesService().getSasAccessEngineName(RulesConstants.TransactionSource.TDR);

      if("DB2".equals(engine)){
          Map variableData = new HashMap<String,String>();
          variableData.put("FIELDNAME","SEGMENT_DATA");
          listOfFields.add(variableData);
      }
      else{
          Map variable_data_00 = new HashMap<String,String>();
          variable_data_00.put("FIELDNAME","variable_data_00");
          listOfFields.add(variable_data_00);
          Map variable_data_01 = new HashMap<String,String>();
          variable_data_01.put("FIELDNAME","variable_data_01");
          listOfFields.add(variable_data_01);
          Map variable_data_02 = new HashMap<String,String>();
          variable_data_02.put("FIELDNAME","variable_data_02");
          listOfFields.add(variable_data_02);
          Map variable_data_03 = new HashMap<String,String>();
          variable_data_03.put("FIELDNAME","variable_data_03");
          listOfFields.add(variable_data_03);
          Map variable_data_04 = new HashMap<String,String>();
          variable_data_04.put("FIELDNAME","variable_data_04");
          listOfFields.add(variable_data_04);
          Map variable_data_05 = new HashMap<String,String>();
          variable_data_05.put("FIELDNAME","variable_data_05");
          listOfFields.add(variable_data_05);
          Map variable_data_06 = new HashMap<String,String>();
          variable_data_06.put("FIELDNAME","variable_data_06");
          listOfFields.add(variable_data_06);
          Map variable_data_07 = new HashMap<String,String>();
          variable_data_07.put("FIELDNAME","variable_data_07");
          listOfFields.add(variable_data_07);
      }

      return listOfFields;
  }

}
