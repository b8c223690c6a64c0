/*
 * Describes a rule type: fixed names and numeric ids for the variable, authorization and queue
 * types, plus accessors for its actions, action categories, type checks and execution order.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.List;

public interface RuleType
{
  public static final String RULE_TYPE_VAR_NAME = "Variable";
  public static final String RULE_TYPE_AUTH_NAME = "Authorization";
  public static final String RULE_TYPE_QUEUE_NAME = "Queue";

  /**
   * These are boxed Integer ids above the small-value cache, so compare them with equals, not ==.
   */
  public static final Integer RULE_TYPE_VAR_ID = 201;
  public static final Integer RULE_TYPE_AUTH_ID = 202;
  public static final Integer RULE_TYPE_QUEUE_ID = 203;

  public Integer getId();
  public String getName();
  public String getDescription();
  public List<RuleAction> getRuleActions(RuleActionCategory ruleAction);
  public void setActionList(List<RuleAction> actionList);
  public List<RuleAction> getActionList();
  public List<RuleActionCategory> getActionCategories();
  public boolean isAuthType();
  public boolean isQueueType();
  public boolean isVariableType();
  public int getExecutionOrder();
}
