/*
 * Carries a subset of a rule's attributes (id, name, base rule id, rule type name and execution
 * order, workflow name and order) as a serializable value passed to services. Every field is
 * settable through the full constructor or a setter, and the workflow name is reachable under two
 * accessor pairs that read and write one field. toString renders the fields as name=value pairs
 * for logging.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * Data holder used to pass subselect of items to a service.
 */

public class RuleItemSelectionImpl
        implements Serializable, RuleItemSelection
{
    // -------------------- members --------------------
    private Integer id;
    private String name;
    private Integer baseRuleId;
    private String ruleTypeName;
    private String ruleWorkflowName;
    /**
     * The orders are Integer rather than int, so they stay null when the default constructor is
     * used or no value is given.
     */
    private Integer ruleTypeExecutionOrder;
    private Integer ruleWorkflowOrder;
    // ==================== constructors and initializers ====================
    // -------------------- base constructors --------------------

    /**
     * Constructs a default.
     */
    public RuleItemSelectionImpl()
    {
    }

    /**
     * Constructs with a base constructor.
     */
    public RuleItemSelectionImpl(Integer id, String ruleName, Integer baseRuleId, String ruleTypeName,
                                 Integer ruleTypeExecutionOrder, String ruleWorkflowName,
                                 Integer ruleWorkflowOrder)
    {
        this.id = id;
        this.name = ruleName;
        this.baseRuleId = baseRuleId;
        this.ruleTypeName = ruleTypeName;
        // Parameters arrive as type name, type execution order, workflow name, workflow order;
        // these assignments follow field order instead, so match callers to the parameter list,
        // not to this block.
        this.ruleWorkflowName = ruleWorkflowName;
        this.ruleTypeExecutionOrder = ruleTypeExecutionOrder;
        this.ruleWorkflowOrder = ruleWorkflowOrder;
    }

    // ==================== business methods ====================
    public String toString()
    {
        // The id is not part of this text; each field appears as name=value followed by a comma.
        StringBuffer sb = new StringBuffer();
        sb.append("name=" + name).append(",");
        sb.append("baseRuleId=" + baseRuleId).append(",");
        sb.append("ruleTypeName=" + ruleTypeName).append(",");
        sb.append("ruleWorkflowName=" + ruleWorkflowName).append(",");
        sb.append("ruleTypeExecutionOrder=" + ruleTypeExecutionOrder).append(",");
        sb.append("ruleWorkflowOrder=" + ruleWorkflowOrder).append(",");
        return sb.toString();
    }


    // ==================== property helpers ====================
    public Integer getId()
    {
        return id;
    }


    public String getName()
    {
        return name;
    }


    public Integer getBaseRuleId()
    {
        return baseRuleId;
    }


    public String getRuleTypeName()
    {
        return ruleTypeName;
    }


    public Integer getRuleTypeExecutionOrder()
    {
        return ruleTypeExecutionOrder;
    }


    public Integer getRuleWorkflowOrder()
    {
        return ruleWorkflowOrder;
    }


    /**
     * Alias of getRuleWorkflowName: both return ruleWorkflowName, so a workflow state and a
     * workflow name are the same value here.
     */
    public String getWorkflowState()
    {
        return this.ruleWorkflowName;
    }


    /**
     * Writes the same field as setRuleWorkflowName; whichever setter runs last wins.
     */
    public void setWorkflowState(String workflow)
    {
        this.ruleWorkflowName = workflow;
    }

    /**
     * Return the current state of the rule.
     */
    public String getRuleWorkflowName()
    {
        return ruleWorkflowName;
    }


    public void setRuleWorkflowName(String ruleWorkflowName)
    {
        this.ruleWorkflowName = ruleWorkflowName;
    }

    public void setBaseRuleId(Integer baseRuleId)
    {
        this.baseRuleId = baseRuleId;
    }


    public void setId(Integer id)
    {
        this.id = id;
    }


    public void setName(String name)
    {
        this.name = name;
    }

    public void setRuleTypeExecutionOrder(Integer ruleTypeExecutionOrder)
    {
        this.ruleTypeExecutionOrder = ruleTypeExecutionOrder;
    }

    public void setRuleTypeName(String ruleTypeName)
    {
        this.ruleTypeName = ruleTypeName;
    }


    public void setRuleWorkflowOrder(Integer ruleWorkflowOrder)
    {
        this.ruleWorkflowOrder = ruleWorkflowOrder;
    }
}
