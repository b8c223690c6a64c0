package com.ralnoro.finserv.creditfraud.rules.service.criteria;

import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.util.List;

/**
 * The interface determining how to fill-out a rule given default choices
 * by the implementor. It allows callers that do not need all of a rule's info
 * to request only the parts they need.
 *
 * @see DefaultRuleCriteria
 */
public interface IRuleCriteria {

   /**
    * Specification of which RuleWorkflow values are desired.  Default:  All.
    *
    * @param defaultValues  a {@link Workflow[]} containing all of the possible values
    *
    * @return  the desired Workflows
    */
   List<Workflow> withWorkflows(final Workflow[] defaultValues);

   /**
    * Specification of which ruleId's to return. Default:  all.
    *
    * @param defaultValues  a {@code Integer[]} containing all of the ruleId's in the database
    *
    * @return a list of ruleId's
    */
   List<Integer> withRuleIds(final Integer[] defaultValues);

   /**
    * Specification of which ruleId to return. Default:  {@code null}.
    *
    * @param defaultValue  the ruleId of interest
    *
    * @return the given ruleId or {@code null} if there is no matching rule.
    */
   Integer withRuleId(final Integer defaultValue);

   /**
    * Specification of which rule_type to return. Default:  {@code null}.
    *
    * @param defaultValue  the desired rule type
    *
    * @return  the given rule type name
    */
   String withRuleTypeName(final String defaultValue);

   /**
    * Specification whether to retrieve and populate the ruleCode attribute. Default: {@code no}.
    *
    * @return the rule code or not
    */
   boolean withRuleCode();

   /**
    * Specification whether to retrieve and populate the queue id attribute. Default:  {@code no}.
    *
    * @return the queue or not
    */
   boolean withQueueId();

   /**
    * Specification whether to retrieve and populate the queue name attribute. Default:  {@code no}.
    *
    * @return the queue name or not.
    */
   boolean withQueueName();

   /**
    * Specification whether to retrieve and populate a list of the dependencies attribute. Default:  {@code no}.
    *
    * @return the rule dependencies or not
    */
   boolean withRuleDependencies();

   /**
    * Specification whether to retrieve and populate the metrics attributes. Default:  {@code no}.
    *
    * @return the runtime performance or not
    */
   boolean withMetrics();

   /**
    * Specification whether to retrieve and populate the dependencies and operational state attribute. Default:  {@code no}.
    *
    * @return the RuntimeWorkflow or not
    */
   boolean withOperationalState();

   /**
    * Specification whether to retrieve and populate the Operational Time Limit attribute. Default:  {@code no}.
    *
    * @return the Operational Time Limit or not
    */
   boolean withOperationalTimeLimit();

   /**
    * Specification whether to retrieve and populate those Rule attributes which are empty or null. Default:  {@code yes}.
    *
    * @return empty fields or not
    */
   boolean withEmptyFields();

   /**
    * Specification whether to retrieve and populate the expression attributes. Default:  {@code no}.
    *
    * @return whether or not to obtain expressions
    */
   boolean withExpressions();

   /**
    * Specification for which business unit Id will be returned. Default:  -1
    *
    * @param defaultValue  the business unit ID to be returned
    *
    * @return the business unit ID specified by the user
    */
   Integer withBusinessUnitId(final Integer defaultValue);

   /**
    * Specification whether or not to include Legal PreReqs in the list returned. Default: no
    *
    * @return whether or not to return Legal PreReqs
    */
   boolean withLegalPreReqRules();

   /**
    * Returns a ruleset ID for a given <code>namespace</code>.
    *
    * @param defaultValue  the default ruleset ID
    * @param namespace  the namespace of interest
    *
    * @return the ruleset ID
    */
   Integer withRuleSetId(final Integer defaultValue, final String namespace);
}
