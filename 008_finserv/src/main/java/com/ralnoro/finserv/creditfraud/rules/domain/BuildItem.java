/*
 * Links one rule into a build by holding the RuleItem, the owning build's id, rule state,
 * execution order, slot and business unit ids, and creation audit fields. Identity rests only on
 * the rule's id: equals and hashCode both read rule.getId(). Two items for the same rule are
 * therefore equal whatever their build, order or state.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BuildItem implements Serializable {
    private RuleItem rule; 
    private String createUser;
    private Date createTimestamp;
    private String ruleState;
    private Integer buildId;
    private int executionOrder;     // order number to use when executing the rule
    private Integer ruleSlotId;
    private Long businessUnitId;
    
    public Integer getBuildId() {
    	return buildId;
    }
    
    public void setBuildId(Integer value) {
    	this.buildId = value;
    }
    
    public void setRuleState(String value) {
    	this.ruleState = value;
    }
    
    public void setCreateTimestamp(Date value) {
    	this.createTimestamp = value;
    }
    
    public RuleItem getRule() {
    	return this.rule;
    }
    
    public void setRule(RuleItem value) {
    	this.rule = value;
    }
    
    public String getRuleState() {
    	return this.ruleState;
    }
    
    public Date getCreateTimestamp() {
        return this.createTimestamp;
    }
    
    public String getCreateUser() {
        return this.createUser;
    }
    
    public void setCreateUser(String value) {
        this.createUser = value;
    }
    
    public boolean equals(Object o) {
    	boolean eq = o == this;
    	
    	// Requires the exact same runtime class, so a subclass instance never equals a BuildItem.
    	// A null or another type gives false.
    	if (!eq && o != null && o.getClass() == this.getClass()) {
    	    BuildItem item = (BuildItem)o;
    	    // Objects.equals lets two null rule ids match, but a null rule on either item throws
    	    // NullPointerException here.
    	    eq = Objects.equals(item.rule.getId(), this.rule.getId());
    	}
    	
    	return eq;
    }
    
    public int hashCode() {
    	int result = 23;
    	
    	// Hashes only the rule id, which keeps it consistent with equals. Like equals, it throws
    	// if rule is null.
    	result = HashCodeUtil.hash(result, this.rule.getId());
    	
    	return result;
    }
    
    public void setExecutionOrder(int value) {
        this.executionOrder = value;
    }
    
    public int getExecutionOrder() {
        return this.executionOrder;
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

	@Override
	public String toString() {
		// Prints ? for a missing rule instead of failing.
		return "BuildItem [ruleId=" + (this.rule == null ? "?" : this.rule.getId()) + ", createUser=" + createUser
				+ ", createTimestamp=" + createTimestamp + ", ruleState=" + ruleState + ", buildId=" + buildId
				+ ", executionOrder=" + executionOrder + ", ruleSlotId=" + ruleSlotId + ", businessUnitId="
				+ businessUnitId + "]";
	}
    
}
