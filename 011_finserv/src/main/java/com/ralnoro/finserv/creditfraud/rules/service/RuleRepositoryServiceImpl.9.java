package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.analysis.tas.TASRepository;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleCollectedMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and updates rules, their dependencies, model score links and operational metrics through
 * the DAO and the search repository.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

   private final Logger log = LogManager.getLogger(this.getClass().getName());
   private final TASRepository repo;

   @Override
   public void saveNewRuleModelScore(RuleItem rule, Long oldModelId, Long newModelId) throws ServiceException {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("rule", rule);
      _dao.update("updateRuleCode", params);
      params.put("ruleId", rule.getId());
      params.put("newModelId", newModelId);
      params.put("oldModelId", oldModelId);
      ModelScore oldModel = getModelScoreService().getModelScore(oldModelId);
      ModelScore newModel = getModelScoreService().getModelScore(newModelId);
      int oldScoreId = oldModel.getResultFieldId(0);
      int newScoreId = newModel.getResultFieldId(0);

      try {
         // The delete runs only when the model's first result field changes. A missing row is
         // logged, not rethrown, so the update below still runs.
         if (oldScoreId != newScoreId) {
            params.put("oldScoreId", oldScoreId);
            params.put("newScoreId", newScoreId);
            _dao.delete("deleteIfExists", params);
         }
      } catch (NoRecordsUpdatedException e) {
         log.error("No existing association with the new score field.");
      }

      try {
         this._dao.update("updateRuleModelScore", params);
      } catch (NoRecordsUpdatedException e) {
         log.error("This rule is already associated with the new model's score field. No records were updated");
      }


      // The params are cleared so the guided-rule update receives only the expression JSON and id.
      // Building the JSON can fail with ExpressionException, which is wrapped as a
      // ServiceException.
      if (rule.isGuidedRule()) {
         try {
            params.clear();
            params.put("expressionJson", rule.getExpressionJson());
            params.put("id", rule.getId());
         } catch (ExpressionException e) {
            throw new ServiceException(e.getLocalizedMessage(), e);
         }
         this._dao.updateAssociations("updateGuidedRule", params);
      }

   }



   @Override
   public Map<Integer, List<Integer>> getTransactionTypeDictionary(Long buId) {
      Map params = new HashMap();
      params.put("businessUnitId", buId);

      List<Integer> tranIds = this._dao.getAll("getTransactionsAssociatedWithComponents", params, Integer.class);

      Map<Integer, List<Integer>> transactionDefinitionDictionary = new HashMap<>();

      // The params map is reused, so "businessUnitId" stays and "id" is overwritten on each pass.
      // That makes one query per transaction type, and no ids yields an empty map.
      for (int i = 0; i < tranIds.size(); ++i) {
         params.put("id", tranIds.get(i));
         List<Integer> components = this._dao.getAll("getComponentValues", params, Integer.class);
         transactionDefinitionDictionary.put(tranIds.get(i), components);
      }

      return transactionDefinitionDictionary;
   }


   @Override
   public void createItem(RuleItemImpl rule) throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException {
      // A rule without a base rule gets a newly added base rule before it is stored.
      if (rule.getBaseRuleId() == null) {
         rule.setBaseRuleId(this.addBaseRule().getId());
      }

      Date date = new Date();
      rule.setCreateUser(this.getUser());
      rule.setLastUpdateUser(this.getUser());
      rule.setCheckoutUser(this.getUser());
      rule.setCheckoutTime(date);
      rule.setWorkflow(Workflow.CODING);
      rule.setPendingApproval(Boolean.FALSE);
      // New rules start in CODING, checked out to the current user, with lock version 0.
      rule.setLockVersion(new Short(Short.parseShort("0")));
      _dao.create("createRule", rule);

      // These steps run after createRule. If slot acquisition throws
      // UnavailableRuleFiredSlotException, the rule row has already been created.
      _dao.updateMultiple("updateRuleMultiOrgs", rule);

      this.acquireRuleSlots(rule);
   }

   @SuppressWarnings({"rawtypes", "unchecked"})
   @Override
   public void setOnlyStrongDependencies(Collection<RuleItemImpl> rules) throws ServiceException {
      // A null or empty collection leaves every rule untouched.
      if (rules != null && !rules.isEmpty()) {
         List<Integer> ruleIds = new ArrayList<Integer>();

         for (RuleItemImpl ruleItem : rules) {
            ruleIds.add(ruleItem.getId());
         }

         Map<String, Object> params = new HashMap<String, Object>();
         params.put("ruleIds", ruleIds);
         List<Map<String, Object>> rows = (List<Map<String, Object>>) this._dao.getAll("getAllRuleDependencies", params, ITypeLiteral.MAP_SO.refClass());
         if (rows != null && !rows.isEmpty()) {
            Map<Integer, Set<RuleDependencyImpl>> xref = new HashMap<Integer, Set<RuleDependencyImpl>>();
            Iterator iterator = rows.iterator();

            Set dependencies;
            while (iterator.hasNext()) {
               Map<String, Object> row = (Map<String, Object>) iterator.next();
               Integer ruleId = (Integer) row.get("rule_id");
               dependencies = xref.get(ruleId);
               if (dependencies == null) {
                  dependencies = new HashSet<RuleDependencyImpl>();
                  xref.put(ruleId, (Set<RuleDependencyImpl>) dependencies);
               }

               RuleDependencyImpl dependency = new RuleDependencyImpl();
               dependency.setBaseRuleId((Integer) row.get("base_rule_id"));
               dependency.setCreateUser(((String) row.get("create_user")));
               dependency.setCreateTimestamp((Date) row.get("create_timestamp"));
               dependencies.add(dependency);
            }

            iterator = rules.iterator();

            while (iterator.hasNext()) {
               RuleItemImpl ruleItem = (RuleItemImpl) iterator.next();
               dependencies = xref.get(ruleItem.getId());
               // Rules without dependency rows keep whatever dependencies they already hold.
               if (dependencies != null && !dependencies.isEmpty()) {
                  List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
                  this.getPossibleRulePriors(ruleItem, directlyRelated, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null);
                  Iterator dependencyIterator = dependencies.iterator();

                  while (dependencyIterator.hasNext()) {
                     RuleDependencyImpl ruleDependency = (RuleDependencyImpl) dependencyIterator.next();
                     Iterator relatedIterator = directlyRelated.iterator();

                     while (relatedIterator.hasNext()) {
                        RuleItemImpl relatedRule = (RuleItemImpl) relatedIterator.next();
                        // Base rule ids are compared as strings. The first matching directly
                        // related rule is linked, and unmatched dependencies keep no rule.
                        if (ruleDependency.getBaseRuleId().toString().equals(relatedRule.getBaseRuleId().toString())) {
                           ruleDependency.setRule(relatedRule);
                           break;
                        }
                     }
                  }

                  ruleItem.setRuleDependencies((Set) null);
                  ruleItem.setRuleDependencies(dependencies);
               }
            }

         }
      }
   }

   private void setStrongDependencies(RuleItemImpl rule) throws ServiceException {
      List<RuleDependencyImpl> ruleDependencies = rule.getRuleDependencyList();
      // Dependencies are read from storage only when the rule holds none. The set given to the
      // rule holds the same objects as this list, so the changes in the loop below reach the rule.
      if (ruleDependencies == null || ruleDependencies.isEmpty()) {
         ruleDependencies = this.getRuleDependencies(rule.getId());
         rule.setRuleDependencies(new HashSet<RuleDependencyImpl>(ruleDependencies));
      }

      List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
      this.getPossibleRulePriors(rule, directlyRelated, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null);
      Iterator dependencyIterator = ruleDependencies.iterator();

      while (dependencyIterator.hasNext()) {
         RuleDependencyImpl ruleDependency = (RuleDependencyImpl) dependencyIterator.next();
         // Every dependency handled here is marked STRONG. setOnlyStrongDependencies does not set
         // the type.
         ruleDependency.setDependencyType(RuleDependencyImpl.DependencyTypes.STRONG);
         Iterator relatedIterator = directlyRelated.iterator();

         while (relatedIterator.hasNext()) {
            RuleItemImpl relatedRule = (RuleItemImpl) relatedIterator.next();
            if (ruleDependency.getBaseRuleId().toString().equals(relatedRule.getBaseRuleId().toString())) {
               ruleDependency.setRule(relatedRule);
               break;
            }
         }
      }

   }

   @Override
   public void setLegalPreReqRules(List<RuleItemImpl> xRules) throws ServiceException {
      for (int i = 0; i < xRules.size(); i++) {
         RuleItemImpl rule = xRules.get(i);
         // Each rule is re-read by id so the possible priors are worked out from the stored rule
         // with its components.
         RuleItem ruleWithComponents = this.getRepositoryRule((xRules.get(i)).getId());
         List<RuleItemImpl> possibles = this.getPossibles(ruleWithComponents);
         rule.addAllLegalPreReqRules(possibles);
      }
   }

   @Override
   public void setWeakDependencyRules(RuleItemImpl rule) {
      Map<String, Object> params = new HashMap<String, Object>();
      List variableIds = rule.getUsedVariableIds();
      // Rules that use no variables get no weak dependencies.
      if (variableIds != null && !variableIds.isEmpty()) {
         params.put("variableIds", variableIds);
         params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
         List<RuleItemImpl> rulesWithSetters = this._dao.getAll("getVariableSetterRules", params, RuleItemImpl.class);
         Map<Integer, RuleItemImpl> setters = new LinkedHashMap<Integer, RuleItemImpl>();
         Iterator setterIterator = rulesWithSetters.iterator();

         // Nested loop: every setter row except those with this rule's own base rule id is kept.
         // The method returns only once the iterator is exhausted.
         while (true) {
            while (true) {
               RuleItemImpl ruleWithSetter;
               do {
                  if (!setterIterator.hasNext()) {
                     if (this.log.isDebugEnabled()) {
                        this.log.debug("Weak dependencies for " + params + ": " + StringUtils.toString(rulesWithSetters, "\r\n"));
                     }

                     rule.addAllWeakDependencyRules(setters.values());
                     return;
                  }

                  ruleWithSetter = (RuleItemImpl) setterIterator.next();
               } while (rule.getBaseRuleId() != null && rule.getBaseRuleId().equals(ruleWithSetter.getBaseRuleId()));

               // Only the first row per base rule id is kept, in query order, since the
               // LinkedHashMap preserves insertion order. Later rows of the same version add their
               // keywords comma-joined, and rows of another version are dropped.
               RuleItemImpl existingSetter = setters.get(ruleWithSetter.getBaseRuleId());
               if (existingSetter == null) {
                  setters.put(ruleWithSetter.getBaseRuleId(), ruleWithSetter);
               } else if (existingSetter.getVersion() == ruleWithSetter.getVersion()) {
                  existingSetter.setKeywords(existingSetter.getKeywords().trim() + ", " + ruleWithSetter.getKeywords().trim());
               }
            }
         }
      }
   }

   @Override
   public void setRuleDependencies(Collection<RuleItemImpl> rules) throws ServiceException {
      Iterator ruleIterator = rules.iterator();

      while (ruleIterator.hasNext()) {
         RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
         this.setRuleDependencies(rule);
      }

   }

   public void setRuleDependencies(RuleItemImpl rule) throws ServiceException {
      // Strong dependencies are set before weak ones.
      this.setStrongDependencies(rule);
      rule.getRuleDependencyList();
      this.setWeakDependencyRules(rule);
      rule.getWeakDependencies();
   }

   @Override
   public String getRuleVariables(String businessUnitId, Integer ruleId, HttpServletRequest req) throws RestException, ServiceException {
      Enumeration<Locale> locales = req.getLocales();
      new HashMap<String, Object>();
      RuleItem rule = this.getRepositoryRule(new Integer(ruleId));
      String usedVariableIds = "";
      String changedVariableIds = "";
      usedVariableIds = StringUtils.join(rule.getUsedVariableIds(), " ");
      changedVariableIds = StringUtils.join(rule.getUpdatedVariableIds(), " ");
      String retList = this.convertVariableIdsToDisplayable(usedVariableIds, changedVariableIds);
      // With no variables, the localized "none" text is returned instead.
      if ("".equals(retList)) {
         retList = this.resourceBundleUtil.getString("rules.rule.dependency.none.txt", locales);
      } else {
         // Each name carries a trailing ", ", so this strips the last one. For example, "AMT,
         // AMT*, " becomes "AMT, AMT*".
         int end = retList.lastIndexOf(",");
         retList = retList.substring(0, end);
      }

      return retList;
   }

   private List convertVariableIdsToNames(String ids, String sep, List varnames) throws ServiceException {
      List<Map<String, Object>> fieldNameMap;
      try {
         String varids = ids;
         if (varids == "") {
            return varnames;
         }

         // Ids arrive space-separated, as produced by StringUtils.join in getRuleVariables.
         List<String> varidsArr = new ArrayList<String>(Arrays.asList(varids.split(" ")));
         fieldNameMap = this.getRulesService().getFieldDefinitionById(varidsArr);
         String fieldName = "";

         for (int i = 0; i < fieldNameMap.size(); ++i) {
            fieldName = (String) ((Map) fieldNameMap.get(i)).get("fieldBusinessName");
            // A business name starting with "_" is shown as is. Otherwise the field name is used,
            // and both are upper-cased.
            if (!fieldName.startsWith("_")) {
               fieldName = (String) ((Map) fieldNameMap.get(i)).get("fieldName");
            }

            // A variable that is both used and changed is first added bare by the used pass, then
            // removed here and re-added with "*". For example, "AMT" becomes "AMT*", so each
            // variable is listed once.
            if (varnames.contains(fieldName.toUpperCase())) {
               varnames.remove(fieldName.toUpperCase());
            }

            varnames.add(fieldName.toUpperCase() + sep);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return varnames;
   }

   private String convertVariableIdsToDisplayable(String usedVariables, String changedVariables) throws ServiceException {
      List varnames = new ArrayList();
      varnames = this.convertVariableIdsToNames(usedVariables, "", varnames);
      varnames = this.convertVariableIdsToNames(changedVariables, "*", varnames);
      // Sorting puts a changed variable right after any name it prefixes, for example "AMT" before
      // "AMT*" and "AMT2".
      Collections.sort(varnames);
      String vars = "";

      int i;
      for (i = 0; i < varnames.size(); ++i) {
         if (varnames.get(i) != "") {
            vars = vars + varnames.get(i) + ", ";
         }
      }

      return vars;
   }

   private List<RuleItemImpl> getPossibles(RuleItem rule) throws ServiceException {
      List<RuleItemImpl> closelyRelated = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> unRelated = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> unResolved = new ArrayList<RuleItemImpl>();
      // Possible priors are listed in this order: unrelated, directly related, closely related,
      // unresolved.
      List<RuleItemImpl> possibles = new ArrayList<RuleItemImpl>();
      this.getPossibleRulePriors(rule, directlyRelated, closelyRelated, unRelated, unResolved);
      Iterator iterator = unRelated.iterator();

      RuleItemImpl ruleItemSelection;
      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      iterator = directlyRelated.iterator();

      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      iterator = closelyRelated.iterator();

      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      iterator = unResolved.iterator();

      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      return possibles;
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<RuleItemImpl> getRuleMetricList(String query, List<RuleItemImpl> ruleEntries) {

      // Without a repository the entries are returned unchanged. Matches are made on the rule id
      // as a string.
      if (repo != null) {

         Map<String, RuleCollectedMetrics> rulesMetrics = getRuleMetricsByRule(query);

         if (rulesMetrics != null && !rulesMetrics.isEmpty()) {

            for (RuleItemImpl ruleEntry : ruleEntries) {
               RuleCollectedMetrics collectedMetrics = rulesMetrics.get(String.valueOf(ruleEntry.getId()));
               if (collectedMetrics != null) {
                  ruleEntry.setOperationalRuleMetrics(collectedMetrics);
               }
            }
         }
      }

      return ruleEntries;

   }

   @SuppressWarnings("unchecked")
   public Map<String, RuleCollectedMetrics> getRuleMetricsByRule(String query) {

      // Stays null when no repository is set.
      Map<String, RuleCollectedMetrics> rulesMetrics = null;

      if (repo != null) {

         // build the search request
         TASSearchRequest.Builder reqBuilder = new TASSearchRequest.Builder().setQueryString(query).setName("rules")
               .setPageSize(9000).setSchema("FMCORE");

         TASSearchResponse response = repo.search(reqBuilder.build());

         // A null response turns into an empty map and therefore an empty metrics map. Only a null
         // result leaves the return value null.
         Map<String, ?> result = response == null ? Collections.EMPTY_MAP : (Map<String, ?>) response.getResult();

         if (result != null) {

            // the matching rows are held in the "items" list under the "*" entry
            Map<String, ?> statResult = (Map<String, ?>) result.get("*");
            List<Map<String, ?>> statValues = statResult == null ? null : (List<Map<String, ?>>) statResult.get("items");
            rulesMetrics = getRulesMetrics(statValues);

         }

      }

      return rulesMetrics;

   }

   /**
    * Never returns null. A missing or empty list gives an empty map.
    */
   private Map<String, RuleCollectedMetrics> getRulesMetrics(List<Map<String, ?>> statValues) {

      Map<String, RuleCollectedMetrics> rulesMetricList = new HashMap<String, RuleCollectedMetrics>();

      if (statValues != null && !statValues.isEmpty()) {
         // Several rows can share an "_id". Each row is folded into the metrics already gathered
         // for that id, so one entry per rule remains.
         for (Map<String, ?> statValue : statValues) {
            String rulId = String.valueOf(statValue.get("_id"));
            RuleCollectedMetrics metricList = rulesMetricList.get(rulId);
            RuleCollectedMetrics ml1 = RuleCollectedMetrics.valueOf(statValue, metricList);
            rulesMetricList.put(rulId, ml1);
         }
         return rulesMetricList;
      } else {
         return rulesMetricList;
      }

   }

   @Override
   public Integer getTransactionTypeIdByAcronym(String transactionAcronym){
      Map params = new HashMap();
      // A null acronym is passed as a query with no "transactionAcronym" parameter.
      if(transactionAcronym != null){
         params.put("transactionAcronym",transactionAcronym);
      }
		return this._dao.getTransactionTypeIdByAcronym("getTransactionTypeIdByAcronym", params,Integer.class);
	}

}
