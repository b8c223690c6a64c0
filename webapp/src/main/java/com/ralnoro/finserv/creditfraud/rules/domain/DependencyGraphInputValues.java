/*
 * Groups the ids and ordering numbers for one rule: the rule id, its base rule id, an optional
 * prior base rule id, and the workflow order, rule type execution order, and pre/main/post type
 * and priority. The fields are public as well as reachable through the getters and setters, so
 * either path can change them.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class DependencyGraphInputValues
  {

  public int ruleID;
  // business rule id
  public int baseRuleID;
  // this is a business rule, not a rule "instance" ID.
  public Integer priorBaseRuleID;
  public int workflowOrder;
  public int ruleTypeExecutionOrder;
  public int preMainPostType;
  public int preMainPostPrty;

  /**
   * Leaves every int field at 0 and priorBaseRuleID null.
   */
  public DependencyGraphInputValues()
    {

    }

  public DependencyGraphInputValues(Integer ruleID, Integer baseRuleID, Integer priorBaseRuleID, Integer workflowOrder,
      Integer ruleTypeExecutionOrder, Integer preMainPostType, Integer preMainPostPrty)
    {
    // Each Integer except priorBaseRuleID is unboxed, so passing null for any of them throws a
    // NullPointerException here. priorBaseRuleID alone may be null.
    this.ruleID = ruleID.intValue();
    this.baseRuleID = baseRuleID.intValue();
    this.priorBaseRuleID = priorBaseRuleID;
    this.workflowOrder = workflowOrder.intValue();
    this.ruleTypeExecutionOrder = ruleTypeExecutionOrder.intValue();
    this.preMainPostType = preMainPostType.intValue();
    this.preMainPostPrty = preMainPostPrty.intValue();
    }

  public String toString()
    {
    StringBuffer sb = new StringBuffer();
    sb.append("ruleId=" + ruleID);
    sb.append(", baseRuleId=" + baseRuleID);
    sb.append(", priorBaseRuleId=" + priorBaseRuleID);
    sb.append(", workflowOrder=" + workflowOrder);
    sb.append(", preMainPostType=" + preMainPostType);
    sb.append(", preMainPostPrty=" + preMainPostPrty);
    sb.append(", ruleTypeExecutionOrder=" + ruleTypeExecutionOrder);
    return sb.toString();
    }

  public int getBaseRuleID()
    {
    return this.baseRuleID;
    }

  public void setBaseRuleID(int baseRuleID)
    {
    this.baseRuleID = baseRuleID;
    }

  public Integer getPriorBaseRuleID()
    {
    return this.priorBaseRuleID;
    }

  public void setPriorBaseRuleID(Integer priorBaseRuleID)
    {
    this.priorBaseRuleID = priorBaseRuleID;
    }

  public int getRuleID()
    {
    return this.ruleID;
    }

  public void setRuleID(int ruleID)
    {
    this.ruleID = ruleID;
    }

  public int getRuleTypeExecutionOrder()
    {
    return this.ruleTypeExecutionOrder;
    }

  public void setRuleTypeExecutionOrder(int ruleTypeExecutionOrder)
    {
    this.ruleTypeExecutionOrder = ruleTypeExecutionOrder;
    }

  public int getWorkflowOrder()
    {
    return workflowOrder;
    }

  public void setWorkflowOrder(int workflowOrder)
    {
    this.workflowOrder = workflowOrder;
    }

  public int getPreMainPostType()
    {
    return preMainPostType;
    }

  public void setPreMainPostType(int preMainPostType)
    {
    this.preMainPostType = preMainPostType;
    }

  public int getPreMainPostPrty()
    {
    return preMainPostPrty;
    }

  public void setPreMainPostPrty(int preMainPostPrty)
    {
    this.preMainPostPrty = preMainPostPrty;
    }

  }
