/*
 * Answers rule-query questions from a filtered query string and a requested field list. Value
 * lookups build a ParamValueExtractor over the query, keyed by a field name that may carry a
 * namespace prefix. They convert raw values through an overridden extract, then pass the caller's
 * defaults to inList. The boolean with* flags only ask the include filter whether a field name was
 * requested. The namespace is fixed at construction, and only the rule set id lookup can override
 * it per call.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder.criteria;

import com.ralnoro.finserv.common.model.domain.filters.ParamValueExtractor;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.criteria.IRuleCriteria;

import java.util.List;

public class RuleCriteria implements IRuleCriteria {

   private final String filteredQuery;
   private final FieldFilter.DefaultIncludeAttributeFilter includeFilter;
   /**
    * May be null, in which case field keys are used without a prefix.
    */
   private final String namespace;
   
   public RuleCriteria(Integer id, String[] fields) {
      // Builds a query on the bare id key, e.g. id 42 gives "id==42", with no namespace.
      this("id=="+id, fields);
   }

   public RuleCriteria(String filteredQuery, String[] fields) {
      this(null, filteredQuery, fields);
   }
   
   public RuleCriteria(String namespace, String filteredQuery, String[] fields) {
      this.filteredQuery = filteredQuery;
      this.includeFilter = new FieldFilter.DefaultIncludeAttributeFilter(fields);
      this.namespace = namespace;
   }
   
   private String getNamespacedField(String field) {
      return getNamespacedField(field, null);
   }

   private String getNamespacedField(String field, String namespaceOverride) {
      String appliedNamespace = namespaceOverride != null ? namespaceOverride : namespace;
      // With namespace "rule", "id" becomes "rule.id"; an override "ruleSet" gives "ruleSet.id";
      // with neither, the key stays "id".
      return appliedNamespace == null ? field : appliedNamespace + "." + field;
   }

   @Override
   public List<Workflow> withWorkflows(Workflow[] defaultValues) {
         return new ParamValueExtractor<Workflow>(filteredQuery, getNamespacedField("state")){
            @Override public Workflow extract(Object value) { return Workflow.fromString(String.valueOf(value)); }
        }.inList(defaultValues);
   }

   @Override
   public Integer withRuleId(Integer defaultValue) {
      Integer ret = null;
      // Wraps the single default in an array and reuses the list lookup; a null list yields null,
      // otherwise the first element is returned.
      List<Integer> withRuleIds = withRuleIds(new Integer[] {defaultValue});
      if(withRuleIds != null) {
         ret = withRuleIds.get(0);
      }
      return ret;
   }

   @Override
   public String withRuleTypeName(String defaultValue) {
      return new ParamValueExtractor<String>(filteredQuery, getNamespacedField("ruleTypeName")){
         @Override public String extract(Object value) { return String.valueOf(String.valueOf(value)); }
     }.inList(new String[]{defaultValue}).get(0);      
   }
   
   @Override
   public List<Integer> withRuleIds(Integer[] defaultValues) {
         return new ParamValueExtractor<Integer>(filteredQuery, getNamespacedField("id")){
            // Integer.valueOf throws NumberFormatException for a non-numeric value.
            @Override public Integer extract(Object value) { return Integer.valueOf(String.valueOf(value)); }
        }.inList(defaultValues);
   }
   
   @Override
   public Integer withBusinessUnitId(Integer defaultValue) {
      return new ParamValueExtractor<Integer>(filteredQuery, getNamespacedField("businessUnitId")){
         // Only the first element of the extracted list is returned.
         @Override public Integer extract(Object value) { return Integer.valueOf(String.valueOf(value)); }
     }.inList(new Integer[]{defaultValue}).get(0);      
   }

   @Override
   public Integer withRuleSetId(Integer defaultValue, String namespaceOverride) {
      // Reads the "id" key under the override namespace, so a rule set id can come from a
      // different prefix than the rule id read by withRuleIds.
      return new ParamValueExtractor<Integer>(filteredQuery, getNamespacedField("id", namespaceOverride)){
         @Override public Integer extract(Object value) { return Integer.valueOf(String.valueOf(value)); }
     }.inList(new Integer[]{defaultValue}).get(0);      
   }
   
   @Override public boolean withRuleCode() { return includeFilter.exists("ruleCode"); }
   @Override public boolean withExpressions() { return includeFilter.exists("expressions"); }
   @Override public boolean withQueueId() { return includeFilter.exists("queueId"); }
   @Override public boolean withQueueName() { return includeFilter.exists("queueName"); }
   @Override public boolean withRuleDependencies() { return includeFilter.exists("ruleDependencies"); }
   @Override public boolean withMetrics() { return includeFilter.exists("metrics"); }
   @Override public boolean withOperationalState() { return includeFilter.exists("operationalState"); }
   @Override public boolean withOperationalTimeLimit() { return includeFilter.exists("operationalTimeLimit"); }
   
   /**
    * True when the field list is empty, unlike the other flags, which test for one named field.
    */
   @Override public boolean withEmptyFields() { return includeFilter.fields().isEmpty(); }
   @Override public boolean withLegalPreReqRules() { return includeFilter.exists("legalPreReqRules"); }   
   
}
