/*
 * Reads and assembles rule-repository data for the credit-fraud rules: candidate prior rules of a
 * rule, rule list entries and notes, alert types, components and the transaction types they imply,
 * and batch header and trailer settings from a resource bundle. Most methods build a parameter map
 * and pass a named query to _dao. A few results are cached lazily: alert types, the component
 * field/value dictionary and the transaction-field map per instance, and the batch data in static
 * fields that every instance shares. One pass over the batchKeys bundle in
 * getBatchHeaderTrailerExpressions fills all four static batch fields together, and the other
 * batch getters trigger that pass while their own field is still null. Requisite-component lookups
 * chain: the List overload turns components into an id string, the String overload finds the
 * missing ids through the static requisite map, and getStockTransactionsForTransactionType adds
 * those components before it queries transaction types.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDeploymentNote;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * Holds per-instance caches for alert types, the component dictionary and the transaction-field
 * map, and reads the static batch data, which whichever instance runs first fills.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService
{
  private final Log log						 = LogFactory.getLog(getClass().getName());
  /**
   * Read once when the instance is built. Trace level gates these messages, but they are written
   * at info level, and a later change to the log level does not change the flag.
   */
  private final boolean		_isDebug		 = log.isTraceEnabled();

  // Need to track batch info and header and trailer content during processing
  private static List<String>	batchKeysWrapped			= null;
  /**
   * Batch key names plus the fields found in the header and trailer expressions; null until
   * getBatchHeaderTrailerExpressions runs.
   */
  private static Set<String> batchRelatedFields			= null;
  /**
   * A single-element list holding the generated macro text for all batches; as the null check in
   * getBatchHeaderTrailerExpressions, it decides whether the bundle is read again.
   */
  private static List<String>	batchHeaderTrailerExpressions	= null;

  // key is a component id, value the ids of the components it requires
  private static Map<String,Set<String>> requisiteComponents = null;

  // component ids by "tranAcronym:fieldName"
  Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<String, List<Long>>();

  /**
   * Null until the first getAllAlertTypeInfo call without a transaction id; calls with one never
   * fill it.
   */
  Map<String, AlertType> alertTypeCache;

  private static Pattern NAMES_PATTERN = Pattern.compile("\\w+");

  /**
   *  So we can quick look up components by field:value pair
   */
  private Map<String,Component> componentFromFieldValueCache;

  /**
   * Determines which rules may need to come before the given rule and groups them by how
   * they relate to it (see the DependencyGraph class). Rules of a base rule that can no
   * longer be resolved are looked up among the trashed versions.
   */
  @Override
  public void getPossibleRulePriors(RuleItem rule, List<RuleItemImpl> directlyRelated, List<RuleItemImpl> closelyRelated, List<RuleItemImpl> unRelated, List<RuleItemImpl> unResovleableDirectlyRelated) throws ServiceException
  {
    if (_isDebug)
    {
      log.info("Get possible priors for rule: " + rule);
    }
    // The workflows searched depend on the rule's state: Coding gives CODING, TESTING and
    // PRODUCTION, Production gives only PRODUCTION, and any other state gives TESTING and
    // PRODUCTION.
    List workflows = new ArrayList();
    if (rule.getWorkflow().getState().equals("Coding"))
      workflows.add(Workflow.CODING);
    if (!rule.getWorkflow().getState().equals("Production"))
      workflows.add(Workflow.TESTING);

    // always get production versions
    workflows.add(Workflow.PRODUCTION);

    // executionOrder, order type and order number
    Integer ruleTypeExecutionOrder = new Integer(rule.getRuleType().getExecutionOrder());
    Integer ruleId = rule.getId();

    Map params = new HashMap();
    params.put("workflows", workflows);
    params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
    params.put("ruleId", ruleId);
    // A null checkout user is sent as an empty string, so the query always gets a value for this
    // key.
    params.put("user", rule.getCheckoutUser() == null ? "" : rule.getCheckoutUser().trim());
    // select on business area
    params.put("businessUnitId", rule.getBusinessUnitId());

    // retrieve versions and their dependency lists of priors and later dependents

    List<DependencyGraphInputValues> ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
    if (_isDebug)
    {
      log.info("Possible priors for " + params + ": " + StringUtils.join(ruleList, "\n\t"));
    }

    List<Integer> directlyRelatedIds = new ArrayList<Integer>();
    List<Integer> closelyRelatedIds = new ArrayList<Integer>();
    List<Integer> unRelatedIds = new ArrayList<Integer>();
    List<Integer> unResolveableDirectlyRelatedBaseIds = new ArrayList<Integer>();
    // DependencyGraph sorts the prior rows into the four id lists passed in; they start empty and
    // are filled only by this call.
    DependencyGraph dependencyGraph = new DependencyGraph(ruleList, 2);
    dependencyGraph.getPossiblePriors(rule, directlyRelatedIds, closelyRelatedIds, unRelatedIds, unResolveableDirectlyRelatedBaseIds);

    // Load the eligible rules for each group of ids

    String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
    // Computed once and reused as filter parameters for the three eligible-rule loads and the
    // trash lookup below.
    Map<String, List<Long>> componentParams = getComponentParamsForRule(rule);

    // execution order type and priority
    int preMainPostType = rule.getExecutionOrderType();
    int preMainPostPrty = rule.getExecutionOrderPriority();

    // A null output list means the caller does not want that group, and its query is skipped.
    if (directlyRelated != null)
    {
      directlyRelated.addAll(getEligibleRules(directlyRelatedIds, multiOrgNodeKey, componentParams, ruleTypeExecutionOrder.intValue(), preMainPostType, preMainPostPrty));
    }
    if (closelyRelated != null)
    {
      closelyRelated.addAll(getEligibleRules(closelyRelatedIds, multiOrgNodeKey, componentParams, ruleTypeExecutionOrder.intValue(), preMainPostType, preMainPostPrty));
    }
    if (unRelated != null)
    {
      unRelated.addAll(getEligibleRules(unRelatedIds, multiOrgNodeKey, componentParams, ruleTypeExecutionOrder.intValue(), preMainPostType, preMainPostPrty));
    }

    // For each base id whose direct relative could not be resolved, versions in TRASH are looked
    // up first, filtered by the rule's node, components and execution order; only when some exist
    // is the deleted version queried, and its first row is added. A base id with no trashed
    // versions adds nothing.
    if (unResovleableDirectlyRelated != null)
    {
      Workflow[] workflowList =
      {
        Workflow.TRASH
      };
      // A fresh map, so the workflows, rule id and user of the first query are not carried over;
      // baseRuleId is overwritten on each pass of the loop below.
      params = new HashMap();
      params.put("workflows", Arrays.asList(workflowList));
      params.put("multiOrgNodeKey", multiOrgNodeKey);
      params.putAll(componentParams);
      params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
      params.put("preMainPostType", preMainPostType);
      params.put("preMainPostPrty", preMainPostPrty); 
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

      for (Iterator it = unResolveableDirectlyRelatedBaseIds.iterator(); it.hasNext();)
      {
        Integer baseRuleId = (Integer) it.next();
        params.put("baseRuleId", baseRuleId);
        List<RuleItemImpl> rules = _dao.getAll("getRuleSelectionVersionsInWorkflow", params, RuleItemImpl.class);
        if (rules != null && !rules.isEmpty())
        {
          // versions are in the trash, use the deleted version
          rules = _dao.getAll("getRuleSelectionDeletedVersion", params, RuleItemImpl.class);
        }
        if (rules != null && !rules.isEmpty())
        {
          unResovleableDirectlyRelated.add(rules.get(0));
        }
      }

    }

    if (_isDebug)
    {
      log.info("PossibleRulePriors for rule " + rule + ":\n" + "directlyRelated=" + StringUtils.toString(directlyRelated) + "\n" + "closelyRelated=" + StringUtils.toString(closelyRelated) + "\n" + "unRelated=" + StringUtils.toString(unRelated) + "\n" + "unResovleableDirectlyRelated=" + unResovleableDirectlyRelated);
    }
  }

  // Loads the rules for the given ids that fit the node, components and execution order

  private List<RuleItemImpl> getEligibleRules(List ruleIds, String multiOrgNodeKey, Map<String, List<Long>> componentParams, int ruleTypeExecutionOrder, int preMainPostType, int preMainPostPrty)
  {
    Map params = new HashMap();
    params.put("ruleIds", ruleIds);
    params.put("multiOrgNodeKey", multiOrgNodeKey);
    // The component groups are merged in with their field names as keys, beside the fixed keys set
    // around them.
    params.putAll(componentParams);
    params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
    params.put("preMainPostType", preMainPostType);
    params.put("preMainPostPrty", preMainPostPrty); 
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

    return _dao.getAll("getRuleItemSelectionForIds", params, RuleItemImpl.class);
  }

  //comp ids will be mutually exclusive only if they have the same field name, so group them by field name

  private Map<String, List<Long>> getComponentParamsForRule(RuleItem rule)
  {
    // Components with ids 5 and 7 on field F and id 9 on field G give {F=[5, 7], G=[9]}; ids keep
    // the order of the rule's component list.
    Map<String, List<Long>> compParms = new HashMap<String, List<Long>>();
    Iterator it;

    List<Long> compValues = null;
    for (it = rule.getComponents().iterator(); it.hasNext();)
    {
      Component comp = (Component) it.next();
      String paramKey = comp.getComponentFieldName();
      compValues = compParms.get(paramKey);
      if (compValues == null)
        compParms.put(paramKey, compValues = new ArrayList<Long>());
      compValues.add(new Long(comp.getId()));
    }
    // The id list is built only for this log message.
    if (_isDebug)
    {
      List<String> componentIds = new ArrayList<String>();
      List<Component> components = rule.getComponents();
      for (Component component : components)
      {
        componentIds.add(Long.toString(component.getId()));
      }
      log.info("Exiting getComponentParamsForRule: rule=" + rule.getBaseRuleId() + "." + rule.getVersion() + " " + rule.getName() + " rule.componentIds()=" + componentIds + " compParms=\n" + StringUtils.join(compParms, "\n"));
    }
    return compParms;
  }

  @Override
  public RuleItemListEntry getRepositoryRule(Integer baseRuleId, Integer version) throws ServiceException
  {
    // Looks up one version of a base rule; the single-row query's result is cast and returned as
    // it comes.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("baseRuleId", baseRuleId);
    params.put("version", version);
    RuleItemListEntry rule = (RuleItemListEntry) _dao.get("getBaseRuleForVersion", params, RuleItemListEntry.class);
    return rule;
  }

  @Override
  public RuleItemListEntry getRepositoryRuleById(Integer ruleId) throws ServiceException
  {
    // Reuses the list query with a one-element id list and returns its first entry, or null when
    // it finds none.
    List<RuleItemListEntry> ruleListEntryForIds = getRuleListEntryForIds(Arrays.asList(new Integer[]
    {
      ruleId
    }));
    return CollectionUtils.isEmpty(ruleListEntryForIds) ? null : ruleListEntryForIds.get(0);
  }

  /**
   * Get a map of all the AlertTypes. The key is the AlertType code. Every invocation of this routine will
   * return a new LinkedHashMap instance.
   *
   * @return
   *                map of AlertTypes.
   */
  @Override
  public synchronized Map<String, AlertType> getAllAlertTypeInfo(Integer transactionId)
  {
    // A missing property counts as false; when it is true the query gets enableXams set to 1.
    Boolean enableXams = _configurationService.getSystemPropertyValueAsBoolean("webapp.enableXAMS");
    if (enableXams == null)
      enableXams = false;
    if (_isDebug)
      log.info(" enableXams=" + enableXams);
    // A call with a transactionId always reloads its own set and leaves the cache of all alert
    // types untouched.
    Map<String, AlertType> alertTypes = alertTypeCache;
    // With a transaction id the query is filtered to it and the result is returned without
    // touching alertTypeCache; without one the cache is filled on the first call and reused
    // afterwards.
    if (alertTypeCache == null || transactionId != null)
    {
      Map params = new HashMap();
      if (enableXams)
        params.put("enableXams", "1");
      if (transactionId != null)
        params.put("transactionId", transactionId);
      List<AlertType> alertTypesList = _dao.getAll("getAllAlertTypeInfo", params, AlertType.class);
      // LinkedHashMap keeps the query's row order; if two rows share a code, the later row
      // replaces the earlier.
      alertTypes = new LinkedHashMap<String, AlertType>();
      for (Iterator<AlertType> it = alertTypesList.iterator(); it.hasNext();)
      {
        AlertType alertType = it.next();
        alertTypes.put(alertType.getCode(), alertType);

      }
      if (transactionId == null)
        alertTypeCache = alertTypes;
    }
    if (_isDebug)
      log.info("alertTypeInfo=" + display(alertTypes));
    return new LinkedHashMap<String, AlertType>(alertTypes);
  }

  /**
   * Find all the Transaction types that can implement a specific transaction type.
   */
  @Override
  public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transaction) throws ServiceException
  {
    // A null transaction gives an empty list without any query.
    if (transaction == null)
    {
      return new ArrayList<TransactionDefinition>();
    }
    List<Component> baseComponents = transaction.getComponents();
    // A copy, so adding the requisite components does not alter the transaction's own list.
    List<Component> components = new ArrayList<Component>(baseComponents);
    components.addAll(getRequisiteComponents(baseComponents));
    Map<String, String> compTypeNumbers = new HashMap<String, String>();
    Map<String, Object> params = new HashMap<String, Object>();
    for (Iterator<Component> it = components.iterator(); it.hasNext();)
    {
      Component comp = it.next();
      String fieldName = comp.getComponentFieldName().trim();
      // skip fields that are not worth filtering on
      if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName))
      {
        continue;
      }
      // Each distinct filter-worthy field name gets the next numbered key in order of first
      // appearance: components on fields F, G, F with ids 1, 2, 3 give compType_0=[1, 3] and
      // compType_1=[2]. Skipped fields take no number.
      String compTypeNumber = compTypeNumbers.get(fieldName);
      List<Object> compIds;
      if (compTypeNumber == null)
        compTypeNumbers.put(fieldName, compTypeNumber = "compType_" + Integer.toString(compTypeNumbers.size()));
      compIds = (List<Object>) params.get(compTypeNumber);
      if (compIds == null)
        params.put(compTypeNumber, compIds = new ArrayList<Object>());
      compIds.add(new Long(comp.getId()));
    }
    if (_isDebug)
      log.info("Search for tranTypes for components: " + StringUtils.join(compTypeNumbers, " ") + "\n" + StringUtils.join(params, " "));
    List<TransactionDefinition> transactions;

    // Only an empty component list avoids the query and yields an empty result.
    if (components.size() > 0)
    {
      transactions = _dao.getAll("getStockTransactionTypesForComponents", params, TransactionDefinition.class);
    }
    else
      transactions = new ArrayList<TransactionDefinition>();

    if (_isDebug)
      log.info("Transactions: " + display(transactions));
    return transactions;
  }

  @Override
  public List<String> getSavedTemplateTextsForRule(RuleItem rule)
  {
    Map params = new HashMap();
    // Keyed by the rule's id rather than its base rule id.
    params.put("ruleId", rule.getId());
    return _dao.getAll("getTemplateTextsForRule", params, String.class);
  }

  /**
   * Returns the notes of a rule together with its deployment notes, labelled for the given locale.
   *
   * @param baseRuleId
   * @param locale
   * @return
   * @throws ServiceException
   */
  @Override
  public List<RuleItemNoteImpl> getRuleHistory(Integer baseRuleId, Locale locale) throws ServiceException
  {
    Map params = new HashMap();
    params.put("baseRuleId", baseRuleId);
    // Both queries use the same base rule id; the deployment notes are appended after the regular
    // notes.
    List<RuleItemNoteImpl> notes = _dao.getAll("getRuleHistory", params, RuleItemNoteImpl.class);
    List<RuleDeploymentNote> ruleDeployments = _dao.getAll("getRuleDeploymentHistory", params, RuleDeploymentNote.class);
    for (RuleDeploymentNote deploymentNote : ruleDeployments)
    {
      // Each deployment note's text is formatted for the locale from its workflow state and build
      // id.
      String note = resourceBundleUtil.getString("SystemNote.userText.Deployed.fmt.txt", new String[]
      {
        deploymentNote.getWorkflowState(), deploymentNote.getBuildId().toString()
      }, locale);
      deploymentNote.setDetails(note);
      notes.add(deploymentNote);
    }
    for (RuleItemNoteImpl note : notes)
    {
      // Every note, deployment notes included, gets a label looked up by its system code; code X
      // reads key SystemNote.noteCode_X.txt.
      String label = resourceBundleUtil.getString("SystemNote.noteCode_" + note.getSystemCode() + ".txt", locale);
      note.setSystemCodeLabel(label);
    }

    // With deployment notes merged in, order all notes newest first
    if (ruleDeployments != null && !ruleDeployments.isEmpty())
    {
      // An ascending sort followed by a reverse; with no deployment notes, the list keeps the
      // order the history query returned.
      Collections.sort(notes, new Comparator()
      {
        /**
         * Sort notes by time order.
         */
        @Override
        public int compare(Object o1, Object o2)
        {
          Date createTimestamp = ((RuleItemNoteImpl) o1).getCreateTimestamp();
          Date createTimestamp2 = ((RuleItemNoteImpl) o2).getCreateTimestamp();
          return createTimestamp.compareTo(createTimestamp2);
        }
      });
      Collections.reverse(notes);
    }

    return notes;
  }

  @Override
  public List<RuleItem> getRuleItems(Collection<Integer> ruleIds) throws ServiceException
  {
    // A null or empty id collection gives an empty list without any query.
    if (ruleIds != null && !ruleIds.isEmpty())
    {
      Map params = new HashMap();
      params.put("ruleIds", ruleIds);
      return _dao.getAll("getRulesForId", params, RuleItem.class);
    }
    else
    {
      return new ArrayList<RuleItem>();
    }
  }

  @Override
  public List<RuleItemListEntry> getRuleListEntryForIds(List<Integer> ruleIds)
  {
    Map params = new HashMap();
    // The id list goes to the query as given, without the empty check that getRuleItems makes.
    params.put("ruleIds", ruleIds);
    return _dao.getAll("getRuleListEntryForIds", params, RuleItemListEntry.class);
  }

  /**
   * We cache the component-field-to-component dictionary here.
   */
  @Override
  public Component getComponent(String fieldName, String componentValue)
  {
    // Initialize the field/value map
    if (componentFromFieldValueCache == null)
    {
      // Built once per instance from all components. Keys are the trimmed field name and value
      // joined by a colon, and a later component with the same key replaces an earlier one.
      componentFromFieldValueCache = new HashMap<String, Component>();
      for (Iterator<Component> it = getComponents().iterator(); it.hasNext();)
      {
        Component comp = it.next();
        componentFromFieldValueCache.put(comp.getComponentFieldName().trim() + ":" + comp.getComponentValue().trim(), comp);
      }

      if (_isDebug)
        log.info("Component field/value map:\n" + StringUtils.join(componentFromFieldValueCache, "\n"));
    }
    // The lookup trims the same way, so field " F " with value "V" finds the entry stored as F:V;
    // it is null when no component matches.
    return componentFromFieldValueCache.get(fieldName.trim() + ":" + componentValue.trim());
  }

  @Override
  public List<Long> getComponentIdsForRuleId(String ruleId)
  {
    Map<String, String> params = new HashMap<String, String>();
    // Here the rule id travels as a String.
    params.put("ruleId", ruleId);
    return _dao.getAll("getComponentIdsForRuleId", params, Long.class);
  }

  /** 
   * Map from a component id to the set of ids of the components it requires.
   */
  @Override
  public synchronized Map<String,Set<String>> getRequisiteComponents() throws ServiceException
  {
    // requisiteComponents is set together with the other batch fields, so one bundle read fills
    // them all.
    if (requisiteComponents == null) 
    {
      getBatchHeaderTrailerExpressions();       // This initializes
    }
    if (_isDebug)
    {
      log.info("requisiteComponents=" + requisiteComponents);
    }
    return requisiteComponents;
  }

  /** 
   * Assumes componentIds is a space delimited list of unique String which are component ids
   * @return A space delimited list of String which is the list of componentIds which are required
   * based on the list passed in and are not in it.
   */
  @Override
  public String getRequisiteComponents(String componentIds) throws ServiceException
  {
    // Duplicate ids in the input collapse in the set. Example: input "10 20" with requisites 10 ->
    // {20, 30} yields "30", since 20 is already present; ids with no entry in the map add nothing.
    Set<String> availableCompIds = new HashSet(Arrays.asList(componentIds.split(" ")));

    Map<String,Set<String>> compReqs = getRequisiteComponents(); // componentId -> ids of the components it needs
    Set<String> missingCompIds = new HashSet<String>();

    for (String availCompId :availableCompIds)
    {
      Set<String> neededCompIds = compReqs.get(availCompId);
      if (neededCompIds != null)
      {
        for (String neededCompId : neededCompIds)
        {
          if (!availableCompIds.contains(neededCompId))
            missingCompIds.add(neededCompId);
        }
      }
    }
    if (_isDebug)
    {
      log.info("missingCompIds=" + StringUtils.join(missingCompIds," "));
    }
    // The order of ids in the result follows HashSet iteration, so it is not fixed.
    return StringUtils.join(missingCompIds," ");
  }
  /**
   * Returns the component ids stored under the trimmed "acronym:field" key as one space-separated
   * string, or an empty string when that pair has no entry; ids 4 and 8 give "4 8".
   */
  public String getRequisiteComponentsForAcronym(String acronym, String fieldName)
  {
    //return space delim compids
    Map<String, List<Long>> compMap = getComponentMapByTranTypeField();
    List<Long> comps = compMap.get(acronym.trim() + ":" + fieldName.trim());
    if (comps == null)
      return "";
    List<String> compIds = new ArrayList<String>(comps.size());
    for (Long id : comps)
    {
      compIds.add(id.toString());
    }
    String reqCompIds = StringUtils.join(compIds, " ").toString();

    return reqCompIds;
  }

  @Override
  public synchronized Map<String, List<Long>> getComponentMapByTranTypeField()
  {
    // An empty map counts as not loaded, so if the query returns no rows it runs again on the next
    // call.
    if (tranAcronynmFieldComps.isEmpty())
    {
      Map<String, Object> parms = new HashMap<String,Object>();
      List<Map<String,Object>> results = _dao.getAll("getComponentsByTranType", parms, ITypeLiteral.MAP_SO.refClass());
      if (results != null)
      {
        for (Map<String, Object> result : results)
        {
          // Each row carries the combined acronym-and-field key built by the query and one
          // component id; rows with the same key collect into one list in row order.
          String acronymField = (String) result.get("TRANACRO_FIELDNAME");
          List<Long> compIds = tranAcronynmFieldComps.get(acronymField);
          if (compIds == null)
          {
            compIds = new ArrayList<Long>();
            tranAcronynmFieldComps.put(acronymField, compIds);
          }
          Long id = (Long) result.get("COMPONENT_VALUE_ID");
          compIds.add(id);
        }
      }

    }

    // Returns the cached map itself, so callers share it with this instance.
    return tranAcronynmFieldComps;
  }

  /** 
   * @param baseComponents says who you are (who is requiring others)
   * @return the components required by the passed in components that are not among them
   */
  @Override
  public List<Component> getRequisiteComponents(List<Component> baseComponents) throws ServiceException
  {
    // Ids become strings because the requisite map is keyed by string ids.
    List<String> baseComponentIds = new ArrayList<String>();
    for (Component component : baseComponents) 
    {
      baseComponentIds.add(Long.toString(component.getId()));
    }
    String reqCompIds = getRequisiteComponents(StringUtils.join(baseComponentIds," "));
    // A blank result means nothing is missing; otherwise the ids are split back out and loaded as
    // components.
    if (StringUtil.isEmptyIgnoreSpace(reqCompIds))
      return new ArrayList<Component>();
    else
     return getComponents(reqCompIds.split(" "));
  }
  /**
   * Returns the components associated with a particular rule Id
   * @param ruleId
   * @return
   */
  public List<Component> getRuleComponents(Integer ruleId)
  {
    Map<String, Integer> ruleIdParamMap = new HashMap<String, Integer>();
    // This query takes rule_id, a different key from the ruleId used by other queries here.
    ruleIdParamMap.put("rule_id", ruleId);
    List<Component> comps = _dao.getAll("getRuleComponents", ruleIdParamMap, Component.class);

    // A null query result becomes an empty list, so callers can iterate without a check.
    if (comps == null)
      comps = new ArrayList<Component>(0);

    return comps;
  }
  
  /**
   * These are the names of the unique field names that are used with in the expressions
   * references within the components BatchHeader and BatchTrailer
   * 
   * @return
   * @throws ServiceException
   */
  @Override
  public synchronized Set<String> getBatchRelatedFields() throws ServiceException
  {
    if (batchRelatedFields == null)
    {
      // Called for its side effect of filling this field; its return value is not needed here.
      getBatchHeaderTrailerExpressions(); // This initializes
    }
    return batchRelatedFields;
  }

  /**
   * The batch key names, wrapped into a single string.
   * 
   * @return
   * @throws ServiceException
   */
  @Override
  public synchronized List<String> getBatchKeysWrapped() throws ServiceException
  {
    if (batchKeysWrapped == null)
    {
      getBatchHeaderTrailerExpressions(); // This initializes
    }
    return batchKeysWrapped;
  }

  @Override
  public synchronized List<String> getBatchHeaderTrailerExpressions() throws ServiceException
  {
    if (batchHeaderTrailerExpressions == null)
    {
      // The bundle base name is fixed; each batch key is expected with key.header, key.trailer and
      // key.requisites entries.
      ResourceBundle bundle = ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.rules.batchKeys");

      Enumeration<String> bundleKeys = bundle.getKeys();

      // LinkedHashSet keeps each prefix once, in the order the bundle enumerates its keys, and
      // that order also sets the batch numbers below.
      Set<String> batchKeys = new LinkedHashSet<String>();

      while (bundleKeys.hasMoreElements())
      {
        String key = bundleKeys.nextElement();
        // Blank keys and keys starting with # are skipped.
        if (StringUtil.isEmptyIgnoreSpace(key) || key.startsWith("#")) /* skip comments */
        {
          continue;
        }
        // Only add the part before the first period
        
        batchKeys.add(key.split("\\.")[0]);
      }

      StringBuffer sb = new StringBuffer();
      // Seeded with the batch key names themselves, then extended with the fields of each header
      // and trailer pair.
      Set<String> relatedFields = new HashSet<String>(batchKeys);

      Map<String,Set<String>> requisites = new HashMap<String,Set<String>>();

      // Batch numbers start at 1: the first key's expressions go into RUL_BATCH_HEADER_1 and
      // RUL_BATCH_TRAILER_1, the second's use 2, and so on, all appended into one text.
      int batNum = 1;
      for (String key : batchKeys)
      {
        // getString throws MissingResourceException when a key lacks its .header, .trailer or
        // .requisites entry, so every prefix needs all three.
        String headerExpression = bundle.getString(key +".header");
        String trailerExpression = bundle.getString(key +".trailer"); 
        sb.append(setGlobalMacroVariable("RUL_BATCH_HEADER_" + batNum, headerExpression));
        sb.append(setGlobalMacroVariable("RUL_BATCH_TRAILER_" + batNum, trailerExpression));

        relatedFields.addAll(getBatchExpressionFields(headerExpression + " " + trailerExpression));
        batNum++;

        // Requisites are space-separated needer=needed pairs, each side a type:value that must
        // match a component; A:1=B:2 records that the component with type A and value 1 needs the
        // one with type B and value 2.
        String[] newRequisitePairs = bundle.getString(key + ".requisites").split(" ");
        for (int i = 0; i < newRequisitePairs.length; i++)
        {
          String[] neederNeeded = newRequisitePairs[i].split("=");
          String neederId = Long.toString(getComponent(neederNeeded[0]).getId());
          String neededId = Long.toString(getComponent(neederNeeded[1]).getId());
            // Needs from several pairs, or from several batch keys, for the same needer accumulate
            // into one set.
            Set<String> neededIds = requisites.get(neederId);
            if (neededIds == null)
            {
              neededIds = new HashSet<String>();
            }
            neededIds.add(neededId);
            requisites.put(neederId, neededIds);
        }
      }
      // Initialize these variables while we have the data from the file
      batchKeysWrapped = new ArrayList<String>();
      // The wrapped key names are stored as the list's only element.
      batchKeysWrapped.add(StringUtils.getWrappedNames("        ",new ArrayList<String>(batchKeys),72));
      batchRelatedFields = relatedFields;
      requisiteComponents = requisites;
      batchHeaderTrailerExpressions = new ArrayList<String>();

      // Also a one-element list, holding the concatenated macro text for every batch.
      batchHeaderTrailerExpressions.add(sb.toString());
    }
    return batchHeaderTrailerExpressions;
  }
  /**
   * Scans all components for an exact type and value match, without the trimming the field/value
   * cache uses, and returns the first match or null. The string must contain a colon, since
   * parts[1] is read.
   */
  private Component getComponent(String componentTypeValue)
  {
    String[] parts = componentTypeValue.split(":");
    List<Component> components = getComponents();
    for (Component component : components) 
    {
      if (component.getComponentType().equals(parts[0]) && component.getComponentValue().equals(parts[1]))
      {
        return component;
      }
    }
    return null;
  }
}
