package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;

/**
 * A class holding the selected information of a Rule
 */
public class RuleItemSelectionImpl implements Serializable, RuleItemSelection
{
    private Integer id;
    private String name;
    private Integer baseRuleId;
    private String ruleTypeName;
    private String ruleWorkflowName;
    private Integer ruleTypeExecutionOrder;
    private Integer ruleWorkflowOrder;
	
    
    public RuleItemSelectionImpl()
    {
    	super();
    }    

    /**
     * The workflow name comes after the type execution order here, unlike the field order. The two
     * Integer orders, and the String name and type, can be swapped without any compile error.
     */
    public RuleItemSelectionImpl(Integer id, String name, Integer baseRuleId, String ruleTypeName
    		, Integer ruleTypeExecutionOrder, String ruleWorkflowName, Integer ruleWorkflowOrder)
    {
    	super();
    	this.id = id;
    	this.name = name;
    	this.baseRuleId = baseRuleId;
    	this.ruleTypeName = ruleTypeName;
    	this.ruleWorkflowName = ruleWorkflowName;
    	this.ruleTypeExecutionOrder = ruleTypeExecutionOrder;
    	this.ruleWorkflowOrder = ruleWorkflowOrder;
    }    


	/**
	 * Omits id and ends with a trailing comma after the last field.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("name=" +  name).append(",");
		sb.append("baseRuleId=" +  baseRuleId).append(",");
		sb.append("ruleTypeName=" +  ruleTypeName).append(",");
		sb.append("ruleWorkflowName=" +  ruleWorkflowName).append(",");
		sb.append("ruleTypeExecutionOrder=" +  ruleTypeExecutionOrder).append(",");
		sb.append("ruleWorkflowOrder=" +  ruleWorkflowOrder).append(",");
		return sb.toString();
	}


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
	 * Returns the workflow state.
	 * @return the workflow state.
	 */
	public String getWorkflowState()
	{
		// The workflow state and ruleWorkflowName share one field. Setting either one changes both
		// getters.
		return this.ruleWorkflowName;
	}
	
	/**
	 * @param workflow the workflow state.
	 */
	public void setWorkflowState(String workflow)
	{
		// Same effect as setRuleWorkflowName.
		this.ruleWorkflowName = workflow;
	}

	/**
	 * @return the ruleWorkflowName
	 */
	public String getRuleWorkflowName()
	{
		return ruleWorkflowName;
	}


	/**
	 * @param ruleWorkflowName the ruleWorkflowName to set
	 */
	public void setRuleWorkflowName(String ruleWorkflowName)
	{
		this.ruleWorkflowName = ruleWorkflowName;
	}


	/**
	 * @param baseRuleId the baseRuleId to set
	 */
	public void setBaseRuleId(Integer baseRuleId)
	{
		this.baseRuleId = baseRuleId;
	}


	/**
	 * @param id the id to set
	 */
	public void setId(Integer id)
	{
		this.id = id;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}


	/**
	 * @param ruleTypeExecutionOrder the ruleTypeExecutionOrder to set
	 */
	public void setRuleTypeExecutionOrder(Integer ruleTypeExecutionOrder)
	{
		this.ruleTypeExecutionOrder = ruleTypeExecutionOrder;
	}


	/**
	 * @param ruleTypeName the ruleTypeName to set
	 */
	public void setRuleTypeName(String ruleTypeName)
	{
		this.ruleTypeName = ruleTypeName;
	}


	/**
	 * @param ruleWorkflowOrder the ruleWorkflowOrder to set
	 */
	public void setRuleWorkflowOrder(Integer ruleWorkflowOrder)
	{
		this.ruleWorkflowOrder = ruleWorkflowOrder;
	}    
	
}
