package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * The information used to associate a build to rules for reporting purposes.
 */
public class BuildItem
    implements Serializable
{
	/**
	* The identifier for the rule referred to by this class.
	*/
	private Integer ruleId;
	
	/**
	* The referred rule.
	*/
	private RuleItem rule;

	/**
	* A user name.
	*/
	private String createUser;

	/**
	* Timestamp of associating build to rule.
	*/
	private Date createTimestamp;

	/**
	* rule_id is part of snapshot of ruleState and this is state.
	*/
	private String ruleState;

	/**
	 * build_id
	 */
	private Integer buildId;

	/**
	 * precalculated execution order usable for dependency tree
	 */
	private int executionOrder;

	/**
	 * the id of the rule slot 
	 */
	private Integer ruleSlotId;

	private Long businessUnitId;
	
    /**
     * Leaves every reference field null and executionOrder at 0.
     */
    public BuildItem()
    {
    }


    public Integer getBuildId() {
    	return buildId;
    }
    
    public void setBuildId(Integer buildId) {
    	this.buildId = buildId;
    	}
    
    public void setRuleState(String value)
    {
    	this.ruleState=value;
    }
    
    public void setCreateTimestamp(Date value)
    {
    	this.createTimestamp=value;
    }

    public RuleItem getRule()
    {
        return rule;
    }

    
    public String getRuleState() 
    {
    	return ruleState;
    	}
    
    public Date getCreateTimestamp()
    {
    	return this.createTimestamp;
    }
 

    public String getCreateUser()
    {
        return createUser;
    }


    /**
     * set the create user for the object.
     * 
     * @param createUser
     *      a user name.
     */
    public void setCreateUser(String createUser)
    {
        this.createUser = createUser;
    }



    /**
     * Identity rests on ruleId alone. Two items for the same rule are equal even when their build,
     * state, slot or business unit differ, and two items with null ruleIds are equal.
     */
    public boolean equals(Object o) 
    {
        boolean eq = o == this;
        
        // Compares exact classes, so a subclass instance is never equal to a BuildItem.
        if  (eq == false && o != null && o.getClass() == this.getClass())
        {
            BuildItem item = (BuildItem)o;
            eq = item.getRuleId() == null ? getRuleId() == null : item.getRuleId().equals(getRuleId());
        }
    	return eq;
	} 
    

    /**
     * Hashes only ruleId, which keeps it consistent with equals. Adding a field to one of them
     * means adding it to the other.
     */
    @Override
	public int hashCode() 
    {
        int result = 23;
        result = HashCodeUtil.hash(result, getRuleId());
        return result;
	}


	/**
	 * Primitive int, so an item whose order was never set reports 0.
	 */
	public void setExecutionOrder(int executionOrder) 
	{
		this.executionOrder=executionOrder;
	}


	public int getExecutionOrder() {
		return executionOrder;
	}


	public Integer getRuleSlotId() {
		return ruleSlotId;
	}


	public void setRuleSlotId(Integer ruleSlotId) {
		this.ruleSlotId = ruleSlotId;
	}


	public Long getBusinessUnitId() {
		return businessUnitId;
	}


	public void setBusinessUnitId(Long businessUnitId) {
		this.businessUnitId = businessUnitId;
	}


	public Integer getRuleId() {
		return ruleId;
	}


	public void setRuleId(Integer ruleId) {
		this.ruleId = ruleId;
	}


	@Override
	public String toString() {
		return "BuildItem [ruleId=" + ruleId + ", createUser=" + createUser
				+ ", createTimestamp=" + createTimestamp + ", ruleState="
				+ ruleState + ", buildId=" + buildId + ", executionOrder="
				+ executionOrder + ", ruleSlotId=" + ruleSlotId
				+ ", businessUnitId=" + businessUnitId + "]";
	}
	
	
}
