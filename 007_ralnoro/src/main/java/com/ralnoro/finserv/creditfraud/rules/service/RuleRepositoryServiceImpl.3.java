package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemSelection;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl
    extends RulesBaseServiceImpl
    implements RuleRepositoryService, SystemNoteCodes
{
  /**
   * Named after the runtime class, so subclasses log under their own name.
   */
  private final Log log = LogFactory.getLog(getClass().getName());

  /**
   * Read once at construction, so a later change of log level has no effect here. Debug messages
   * in this class are written at info level, gated by this flag.
   */
  private final boolean _isDebug = log.isDebugEnabled();

  /////////////////// Rule Action Methods \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

  /**
   * Sorts the rules of the given rule type into execution order and splits them
   * into production and testing rules.
   *
   * @param ruleType - the rule type whose execution order bounds the rules.
   * @param productionRules - receives the production rules in execution order.
   * @param testingRules - receives the testing rules in execution order; if null, only production rules are read.
   * @param multiOrgNodeKey - if not null, passed on to the dependency query.
   */
  @Override
  public void getRulesInExecutionOrder(RuleType ruleType, List<RuleItem> productionRules, List<RuleItem> testingRules,
      String multiOrgNodeKey)
    throws AuthorizationException
  {
    Workflow[] bothWorkflows = {Workflow.TESTING, Workflow.PRODUCTION};
    Workflow[] productionOnlyWorkflow = {Workflow.PRODUCTION};

    Workflow[] workflows;
    // Testing workflows are queried only when there is a list to receive testing rules.
    if (testingRules != null)
      workflows = bothWorkflows;
    else
      workflows = productionOnlyWorkflow;

    Map params = new HashMap();
    params.put("workflows", workflows);
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
    if (multiOrgNodeKey != null)
      params.put("multiOrgNodeKey", multiOrgNodeKey);
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    List<DependencyGraphInputValues> ruleList = _dao.getAll("getRuleDependencyInfo",
        params, DependencyGraphInputValues.class);

    DependencyGraph dag = new DependencyGraph(ruleList, 1);
    List allRuleIds = dag.getSorted(ruleType, null);
    params = new HashMap();
    params.put("ruleIds", allRuleIds);
    List<RuleItem> rules = _dao.getAll("getRulesForId", params, RuleItem.class);

    // getRulesForId returns rules in no set order, so they are indexed by id to follow the order
    // from the graph.
    Map<Integer, RuleItem> ruleMap = new HashMap<Integer, RuleItem>(); // for reordering
    RuleItem rule;
    for (Iterator rulesIter = rules.iterator(); rulesIter.hasNext();)
    {
      rule = (RuleItem) rulesIter.next();
      ruleMap.put(rule.getId(), rule);
    }

    Integer ruleId;
    // Output lists receive rules in the sorted id order, split on the workflow state of each rule.
    for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext();)
    {
      ruleId = (Integer) order_iter.next();
      rule = (RuleItemImpl) ruleMap.get(ruleId);
      if (rule.getId().intValue() == ruleId.intValue())
      {
        if (Workflow.TESTING.getState().equals(rule.getWorkflowState()))
          testingRules.add(rule);
        else
          productionRules.add(rule);
      }
    }
  }

  /**
   * Returns the rules of interest sorted into execution order. If none of the rules has
   * rule dependencies, they are sorted by rule type execution order; otherwise they are
   * sorted through a dependency graph built along the lookthru path.
   *
   * @param rulesOfInterest is a Collection of RuleItems
   * @param lookthruFrom - the workflow to look thru initially, required if the rules are in different workflows
   * @param lookthruTo - the workflow the lookthru path ends at
   * @param expandSelection - if true, all sorted rules of the graph are returned, not only the rules of interest
   * @param businessUnitId - the business unit passed to the dependency query
   * @return Returns a List of RuleItems, sorted into execution order.
   * @throws ServiceException - domain service layer exceptions
   */
  private List getRulesOfInterestInExectionOrder(Collection rulesOfInterest, Workflow lookthruFrom, Workflow lookthruTo,
      boolean expandSelection, Long businessUnitId)
    throws ServiceException
  {
    // Empty input returns a new mutable list without any query.
    if (rulesOfInterest.size() == 0)
      return new ArrayList(); // empty list

    // Find the highest rule type and the workflow and extract the rule ids
    int[] ruleIds = new int[rulesOfInterest.size()];
    boolean hasDependencies = false;
    Workflow found = null;
    RuleType ruleType = null;
    int i = 0;
    for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
      RuleItem rule = (RuleItem) it.next();
      // ruleIds keeps the input order and is used only when expandSelection is false, to limit the
      // sorted output to these rules.
      ruleIds[i++] = rule.getId();
      Set ruleDependencies = rule.getRuleDependencies();
      if (ruleDependencies.size() != 0)
        hasDependencies = true;
      // Rules may span workflows only when lookthruFrom is given. Workflows are compared by
      // reference.
      if (found == null)
        found = rule.getWorkflow();
      else
      if (rule.getWorkflow() != found && lookthruFrom == null)
        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.noLookthruFrom.txt"));
      // The highest execution order among the rule types is the bound for the dependency query.
      // Example: types with orders 2 and 5 give 5.
      RuleType nextRuleType = rule.getRuleType();
      if (ruleType == null ||
          nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder())
        ruleType = nextRuleType;
    }

    List allRuleIds = new ArrayList();
    for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
      RuleItem rule = (RuleItem) it.next();
      allRuleIds.add(rule.getId());
    }

    // With no rule dependencies the graph is skipped, and the comparator alone gives the order.
    if (!hasDependencies) // special case, no need to do a lot of work
    {
      Map params = new HashMap();
      params = new HashMap();
      params.put("ruleIds", allRuleIds);
      List rules = _dao.retrieveList("getRulesForId", params);
      // sort by execution order, not dependencies
      Collections.sort(rules, new RuleExecutionOrderComparator());
      return rules;
    }

    if (_isDebug)
      log.info("HasDependencies: " + allRuleIds);

    // The lookthru path starts at lookthruFrom when given, else at the workflow shared by all
    // rules.
    Workflow[] lookthru = null;
    if (lookthruFrom == null)
      lookthru = found.getLookThruPath(lookthruTo);
    else
      lookthru = lookthruFrom.getLookThruPath(lookthruTo);
    Map params = new HashMap();
    params.put("workflows", Arrays.asList(lookthru));
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
    params.put("ruleIds", allRuleIds);
    params.put("businessUnitId", businessUnitId);
    List ruleList = _dao.retrieveList("getRuleDependencyInfo", params);
    if (_isDebug)
      log.info("Unordered rules with dependencies: " + display(ruleList));

    // Create a dependency graph over the rules of interest
    DependencyGraph dag = new DependencyGraph(ruleList, rulesOfInterest, 2);

    // check for unsatisfied dependent rule items and throw exception
    UnsatisfiedDependencyException unsatisfiedDependencyException = new UnsatisfiedDependencyException();
    // All unsatisfied rules are collected before throwing, so one exception reports every
    // offender. Circular checks run only once no dependency is unsatisfied.
    for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
      RuleItem ruleItem = (RuleItem) it.next();
      List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
      if (elements != null)
        unsatisfiedDependencyException.addRule(ruleItem, elements);
    }
    if (unsatisfiedDependencyException.hasRules())
      throw unsatisfiedDependencyException;

    // test for circular dependencies and throw exception
    CircularDependencyException circularDependencyException = new CircularDependencyException();
    // As above, every rule in a cycle is gathered before the exception is thrown.
    for (Iterator it = rulesOfInterest.iterator(); it.hasNext();) {
      RuleItem ruleItem = (RuleItem) it.next();
      List elements = dag.testForCircularDependencies(ruleItem.getId());
      if (elements != null)
        circularDependencyException.addRule(ruleItem, elements);
    }
    if (circularDependencyException.hasRules())
      throw circularDependencyException;

    // now get the topologically sorted list of rule ids, either of the selected rules only or of the whole graph
    if (!expandSelection)
      allRuleIds = dag.getOnlyTheseRulesSorted(ruleIds);
    else
      allRuleIds = dag.getSorted();

    // now go get the whole list of full rule items
    params = new HashMap();
    params.put("ruleIds", allRuleIds);
    List rules = _dao.retrieveList("getRulesForId", params);
    RuleItemImpl returnable_rule;
    if (_isDebug)
      log.info("Retrieved unsorted rules: " + StringUtils.join(rules, "\n"));
    List returnedRules = new ArrayList();
    Integer ruleID;
    // order the rules as the graph sorted their ids
    for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext();) {
      ruleID = (Integer) order_iter.next();
      for (Iterator iter = rules.iterator(); iter.hasNext();) {
        returnable_rule = (RuleItemImpl) iter.next();
        if (returnable_rule.getId().intValue() == ruleID.intValue())
        {
          returnedRules.add(returnable_rule);
          break;
        }
      }
    }
    return returnedRules;
  }

  @Override
  public List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest, Long businessUnitId)
    throws ServiceException
  {
    return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest,
        Workflow.PRODUCTION, Workflow.PRODUCTION, null, businessUnitId);
  }

  @Override
  public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> rulesOfInterest, Long businessUnitId)
    throws ServiceException
  {
    return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(rulesOfInterest,
        Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId);
  }

  /**
   * Returns the List of rules with co-requisites and pre-requisites for the passed ruleId,
   * looking thru from coding to production and including the current user's checked-out rules.
   *
   * @param ruleIdStr is a stringified Integer, integer id of the rule to check.
   * @param businessUnitId is the business unit passed to the dependency query.
   * @return Returns a List of RuleItems.
   */
  @Override
  public List<RuleItem> getRulesInRuleTestExecutionOrder(String ruleIdStr, Long businessUnitId)
    throws ServiceException
  {
    // ruleIdStr must be numeric, or the Integer constructor throws NumberFormatException. Passing
    // the current user takes that user's checked-out rules into the pre-req and variable queries.
    return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(Arrays.asList(new Integer[] {new Integer(ruleIdStr)}), Workflow.CODING, Workflow.PRODUCTION, getUser(), businessUnitId);
  }

  @Override
  public List getRulesInExportFamily(Collection rulesOfInterest, Workflow lookThruFrom, Long businessUnitId)
    throws ServiceException
  {
    // rulesOfInterest must be a List, or the cast fails.
    return getRulesOfInterestWithCoAndPreReqsInExecutionOrder((List)rulesOfInterest,
        lookThruFrom, Workflow.PRODUCTION /* to production */, null, businessUnitId);
  }

  @Override
  public List getRulesInPromotionOrder(Collection rules, Workflow targetWorkflow, Long businessUnitId)
    throws ServiceException
  {
    // Promotion looks thru from the target workflow to production and returns only the given
    // rules, not the expanded graph.
    return getRulesOfInterestInExectionOrder(rules, targetWorkflow, Workflow.PRODUCTION, false,
        businessUnitId);
  }

  @Override
  public List<Map<String, Object>> getMultiOrgNodes()
    throws ServiceException
  {
    return _dao.getAll("getAllMultiOrgNodes", null, ITypeLiteral.MAP_SO.refClass());
  }

  private List<RuleItem> getRulesOfInterestWithCoAndPreReqsInExecutionOrder(List selectedRules, Workflow lookthruFrom,
      Workflow lookthruTo, String checkoutUser, Long businessUnitId)
    throws ServiceException
  {
    if (_isDebug)
      log.info("getRulesOfInterestWithCoAndPreReqsInExecutionOrder: selectedRuleIds="
        + StringUtils.join(selectedRules, " ") + " lookthruFrom=" + lookthruFrom
        + " lookthruTo=" + lookthruTo + " checkoutUser=" + checkoutUser);

    // Null or empty input gives a new empty list without querying.
    if (selectedRules == null || selectedRules.size() == 0)
    {
      return new ArrayList();
    }

    // selected rules may be given as ids, rule items, selections or list entries
    List<String> selectedRuleIds = new ArrayList<String>();
    // A String anywhere in the list makes the whole input list be used as the id list, and ids
    // already collected are dropped. Inputs are expected to hold one element type. Elements of no
    // listed type are cast to Integer and fail otherwise.
    for(Iterator it = selectedRules.iterator(); it.hasNext();)
    {
      Object obj = it.next();
      if (obj instanceof String)
      {
        selectedRuleIds = selectedRules;
        break;
      }
      else
      if (obj instanceof RuleItem)
        selectedRuleIds.add(((RuleItem) obj).getId().toString());
      else
      if (obj instanceof RuleItemSelection)
        selectedRuleIds.add(((RuleItemSelection) obj).getId().toString());
      else
      if (obj instanceof RuleItemListEntry)
        selectedRuleIds.add(((RuleItemListEntry) obj).getId().toString());
      else
        selectedRuleIds.add(((Integer) obj).toString());
    }

    // Retrieve the master set of pre-req rules with their relationships from the db
    Map params = new HashMap();
    // The same params feed both the pre-req query and the variable query, so both see the same
    // lookthru range, user and selection.
    params.put("lookthruFrom", new Integer(lookthruFrom.getLookThruOrder()));
    params.put("lookthruTo", new Integer(lookthruTo.getLookThruOrder()));
    params.put("checkoutUser", checkoutUser);
    params.put("selectedRuleIds", selectedRuleIds);
    List<Map<String, Integer>> rulePreList = _dao.retrieveList("getRulePreReqsForState", params);
    Map<String, Set<String>> ruleToPreRules = new HashMap<String, Set<String>>(); // Map(ruleId -> Set(preRuleIds))
    for (Iterator it = rulePreList.iterator(); it.hasNext();) {
      Map<String, Object> row = (Map<String, Object>) it.next();
      String ruleId = row.get("RULE_ID").toString();
      if (ruleId != null) {
        String preRuleId = row.get("PRE_RULE_ID").toString();
        if (preRuleId != null) {
          Set<String> preRules = (Set<String>) ruleToPreRules.get(ruleId);
          if (preRules == null)
            ruleToPreRules.put(ruleId, preRules = new HashSet<String>());
          preRules.add(preRuleId);
        }
      }
    }
    if (_isDebug)
      log.info("ruleToPreRulesMap: " + StringUtils.join(ruleToPreRules, "\n\t"));

    // Retrieve the variables used and set by the rules
    List<Map<String, Integer>> ruleVarList = _dao.retrieveList("getRuleVariablesForState", params);
    if (_isDebug)
      log.info("ruleVarList: " + StringUtils.join(ruleVarList, "\n\t"));
    Map<Integer, Set<String>> varToSettingRules = new HashMap<Integer, Set<String>>(); // Map(varId -> Set(settingRuleId))
    Map<String, Set<Integer>> ruleToUsedVars = new HashMap<String, Set<Integer>>(); // Map(ruleId -> Set(varIds))
    for (Iterator it = ruleVarList.iterator(); it.hasNext();) {
      Map<String, Integer> row = (Map<String, Integer>) it.next();
      Object fid = row.get("FIELD_ID");
      // FIELD_ID is expected as a Long and is narrowed to int to key the variable maps.
      Integer varId = fid != null ? Integer.valueOf(((Long) fid).intValue()) : null;
      String ruleId = row.get("RULE_ID").toString();
      if (ruleId != null && varId != null) {
        // Only rows with UPDATE_IND "1" register a setting rule. Every row, setting or not,
        // records the variable as used by the rule, so a rule also "uses" the variables it sets.
        if ("1".equals(row.get("UPDATE_IND"))) {
          Set<String> settingRules = (Set<String>) varToSettingRules.get(varId);
          if (settingRules == null)
            varToSettingRules.put(varId, settingRules = new HashSet<String>());
          settingRules.add(ruleId);
        }
        Set<Integer> setVars = (Set<Integer>) ruleToUsedVars.get(ruleId);
        if (setVars == null)
          ruleToUsedVars.put(ruleId, setVars = new HashSet<Integer>());
        setVars.add(varId);
      }
    }
    if (_isDebug)
    {
      log.info("ruleToSetVarsMap: " + StringUtils.join(ruleToUsedVars, "\n\t"));
      log.info("varToSettingRulesMap: " + StringUtils.join(varToSettingRules, "\n\t"));
    }

    Set<String> resolvedRuleIds = new HashSet<String>();
    Set<String> unresolvedRuleIds = new HashSet<String>();
    unresolvedRuleIds.addAll(selectedRuleIds);

    // Walk through pre-reqs and the rules setting used variables, resolving each rule only once.
    // The unresolved set works as a queue.
    int outerLoop = 0, preLoop = 0, varLoop = 0, ruleLoop = 0;
    // Worklist closure over the selected ids. Each id moves from unresolved to resolved exactly
    // once, and a new id is queued only if it is in neither set, so the loop ends even when
    // pre-reqs or variables form a cycle. Example: selected A uses variable 7, B sets 7, and B has
    // pre-req C, so the resolved set is {A, B, C}.
    while (unresolvedRuleIds.size() > 0) {
      String ruleId = (String) unresolvedRuleIds.iterator().next(); // dequeue (removing also)
      unresolvedRuleIds.remove(ruleId);
      resolvedRuleIds.add(ruleId);
      // gather prereqs
      Set<String> preRuleIds = (Set<String>) ruleToPreRules.get(ruleId);
      if (_isDebug)
        log.info("Unresolved=" + unresolvedRuleIds + " resolved=" + resolvedRuleIds + " preRuleIds=" + preRuleIds);
      if (preRuleIds != null && preRuleIds.size() > 0)
      {
        for (Iterator it = preRuleIds.iterator(); it.hasNext();) {
          String rid = (String) it.next();
          if (!resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid))
            unresolvedRuleIds.add(rid);
          if (_isDebug)
            log.info("Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds);
          preLoop++;
        }
      }
      // gather vars
      Set<Integer> setVars = (Set<Integer>) ruleToUsedVars.get(ruleId);
      if (setVars != null && setVars.size() > 0) {
        for (Iterator vit = setVars.iterator(); vit.hasNext();) {
          Integer vid = (Integer)vit.next();
          Set<String> settingRuleIds = (Set<String>)varToSettingRules.get(vid);
          if (settingRuleIds != null && settingRuleIds.size() > 0) {
            for (Iterator rit = settingRuleIds.iterator(); rit.hasNext();) {
              String rid = (String)rit.next();
              if (!resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid))
                unresolvedRuleIds.add(rid);
              if (_isDebug)
                log.info("Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds);
              ruleLoop++;
            }
          }
          varLoop++;
        }
      }
      outerLoop++;
    }
    if (_isDebug)
      log.info("resolvedRuleIds (Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + resolvedRuleIds);

    // now go get the whole list of full rule items
    List unorderedRuleItems = getRuleItems(new ArrayList<String>(resolvedRuleIds));
    if (_isDebug)
      log.info("unorderedRuleItems: \n\t" + StringUtils.join(unorderedRuleItems, "\n\t"));

    // sort the resolved rules into execution order
    List<RuleItem> orderedRuleItems = getRulesOfInterestInExectionOrder(unorderedRuleItems,
      lookthruFrom, Workflow.PRODUCTION, false, businessUnitId);

    if (_isDebug)
      log.info("orderedRuleItems: \n\t" + StringUtils.join(orderedRuleItems, "\n\t"));

    // update any weak dependencies based on set and used variables
    Map<Integer, RuleItem> orderRuleItemMap = new HashMap<Integer, RuleItem>();
    // Indexes the ordered rules by id so setting rules can be matched against this list only.
    for (RuleItem rule: orderedRuleItems)
      orderRuleItemMap.put(rule.getId(), rule);

    // Adds weak dependencies. For each ordered rule, every other rule in the ordered list that
    // sets a variable this rule uses is added to its weak dependencies. Setting rules outside the
    // list and the rule itself are skipped.
    for (RuleItem rule: orderedRuleItems)
    {
      String ruleId = rule.getId().toString();
      Set setVars = ruleToUsedVars.get(ruleId);
      if (setVars != null && setVars.size() > 0) {
        for (Iterator vit = setVars.iterator(); vit.hasNext();) {
          Object vid = vit.next();
          Set settingRuleIds = varToSettingRules.get(vid);
          if (settingRuleIds != null && settingRuleIds.size() > 0) {
            for (Iterator rit = settingRuleIds.iterator(); rit.hasNext();) {
              String rid = (String)rit.next();
              // The variable maps hold ids as Strings while orderRuleItemMap is keyed by Integer,
              // so the id is parsed before the lookup.
              Integer rId = Integer.parseInt(rid);
              // skip setting rules that are not in the ordered list
              RuleItem settingRule = (RuleItem)orderRuleItemMap.get(rId);
              if (settingRule != null && !settingRule.getId().equals(rule.getId()))
              {
                // then we have a weak dependency to add to the rule.
                Collection weakDependencies = rule.getWeakDependencies();
                weakDependencies.add(settingRule);
              }
            }
          }
        }
      }
    }

    // A count mismatch is only logged. A rule missing from the ordered list is treated as an error
    // only when the counts agree; contains relies on RuleItem equality.
    if (unorderedRuleItems.size() == orderedRuleItems.size())
    {
      RuleItem ruleItem;
      for (Iterator it = unorderedRuleItems.iterator(); it.hasNext();) {
        ruleItem = (RuleItem) it.next();
        if (!orderedRuleItems.contains(ruleItem)) {
          throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.ruleNotInOrderedList.fmt.txt", new String[] { ruleItem.getId() + "", "\n\t" +  StringUtils.join(orderedRuleItems, "\n\t"),"\n\t" +  StringUtils.join(unorderedRuleItems, "\n\t")}));
        }
      }
      if (_isDebug)
        log.info("Ordered and unordered lists of rules match");
    }
    else
      log.error("Different number of rules from pre-req service than from co-req service:\n"
        + "orderedRuleItems: \n\t" +  StringUtils.join(orderedRuleItems, "\n\t")
        + "unorderedRuleItems: " + "\n\t" +  StringUtils.join(unorderedRuleItems, "\n\t"));

    // and we have our sorted list of rules!
    return orderedRuleItems;
  }
}
