package com.ralnoro.finserv.creditfraud.rules.service.criteria;

import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a default set of IRuleCriteria implementations.
 * <p>
 * The standard set of Workflows is only the non-Archive values, i.e., coding, testing,
 * and production.
 * <p>
 * Empty fields are included, none of the optional attributes (rule code, expressions, queue,
 * dependencies, metrics, operational state and time limit, legal prerequisite rules) are requested,
 * and the business unit id is -1.
 * <p>
 * The No-arg constructor indicates that all rule ids offered by the caller are to be used.
 * Optionally specifying the primary key (id) values for a set of rules restricts the rules
 * to those ids.
 *
 * @see  IRuleCriteria
 */
public class DefaultRuleCriteria implements IRuleCriteria {

   /**
    * Empty means no restriction, and withRuleIds then passes the caller's defaults through.
    */
   private final List<Integer> ruleIds;

   /**
    * vanilla no-arg constructor
    */
   public DefaultRuleCriteria() {
      ruleIds = Collections.emptyList();
   }

   /**
    * specifying which rule ids to return
    *
    * @param ruleIds  all of the desired rule ids
    */
   public DefaultRuleCriteria(final Integer... ruleIds) {
      // A null array and a call with no arguments both give an empty list, so either behaves like
      // the no-arg constructor.
      this.ruleIds = (ruleIds == null) ? Collections.emptyList() : Arrays.asList(ruleIds);
   }

   @Override
   public List<Workflow> withWorkflows(final Workflow[] defaultValues) {
      // Ignores defaultValues, so archive workflows are always left out.
      return Arrays.asList(Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION);
   }

   @Override
   public List<Integer> withRuleIds(final Integer[] defaultValues) {
      // Arrays.asList needs a non-null array, so a null defaultValues throws NullPointerException
      // when no ids were given.
      return (ruleIds.isEmpty()) ? Arrays.asList(defaultValues) : ruleIds;
   }

   @Override
   public Integer withRuleSetId(final Integer defaultValue,
         final String namespaceOverride) {
      // Ignores both arguments, so no ruleset id is ever requested.
      return null;
   }

   @Override
   public boolean withRuleCode() {
      return false;
   }

   @Override
   public boolean withExpressions() {
      return false;
   }

   @Override
   public boolean withQueueId() {
      return false;
   }

   @Override
   public boolean withQueueName() {
      return false;
   }

   @Override
   public boolean withRuleDependencies() {
      return false;
   }

   @Override
   public boolean withMetrics() {
      return false;
   }

   @Override
   public boolean withOperationalState() {
      return false;
   }

   @Override
   public boolean withOperationalTimeLimit() {
      return false;
   }

   @Override
   public boolean withEmptyFields() {
      return true;
   }

   @Override
   public Integer withBusinessUnitId(final Integer defaultValue) {
      // Ignores defaultValue and always returns -1.
      return -1;
   }

   @Override
   public boolean withLegalPreReqRules() {
      return false;
   }

   @Override
   public Integer withRuleId(final Integer defaultValue) {
      return null;
   }

   @Override
   public String withRuleTypeName(final String defaultValue) {
      return null;
   }
}
