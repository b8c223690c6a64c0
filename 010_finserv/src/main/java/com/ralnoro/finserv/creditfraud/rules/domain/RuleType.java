package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.List;

/**
 * Describes an abstraction of the attributes of a web-flow rule.
 */
public interface RuleType
{
  public Integer getId();

  public String getName();

  public String getDescription();

  /**
   * Only actions whose category matches the given one are returned.
   */
  public List getRuleActions (RuleActionCategory category);

  public void setActionList (List list);

  public List getActionList();

  /**
   * Returns the distinct list of categories that actions of this type have.
   */
  public List getActionCategories();

  public boolean isAuthType();

  public boolean isQueueType();

  public boolean isVariableType();
  /**
   * Returns an integer describing the execution order of rules of this type executed in
   * a transaction. Rules execute first by the execution order in which they are
   * defined and then by the workflow order in which they are applied.
   */
  public int getExecutionOrder();


  /**
   * Interface fields are implicitly static and final, so these names are constants.
   */
  public static String RULE_TYPE_VAR_NAME = "Variable";
  public static String RULE_TYPE_AUTH_NAME = "Authorization";
  public static String RULE_TYPE_QUEUE_NAME = "Queue";

  /**
   * Ids of the three types named above, in the same order: Variable, Authorization, Queue.
   */
  public static Integer RULE_TYPE_VAR_ID = 201;
  public static Integer RULE_TYPE_AUTH_ID = 202;
  public static Integer RULE_TYPE_QUEUE_ID = 203;
}
