/*
 * Holds the fields of one rule as Strings for a Struts ActionForm, with one getter and one setter
 * per field and no validation or reset logic. Most accessors store and return values unchanged.
 * transactionId and preRequisiteIds read as empty strings instead of null, getPreRequisiteIdList
 * turns the space-separated preRequisiteIds into a List, and both execution-order setters trim
 * their input.
 */
package com.ralnoro.finserv.creditfraud.rules.web.form;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts.action.ActionForm;

public class RuleDetailForm extends ActionForm
{
    /**
     * ActionForm implements Serializable, and a fixed id lets serialized instances still be read
     * after compatible edits to this class.
     */
    private static final long serialVersionUID = 1L;
    
    private String ruleId;
    private String baseRuleId;
    private String ruleState;
    private String queueId;
    private String ruleTypeId;
    private String multiOrgId;
    private String name;
    private String description;
    private String code;
    private String transactionId;
    private String componentFieldValuePairs;
    private String lockVersion;
    private String version;
    // value is a list with ids of rules separated by space
    private String preRequisiteIds;
    private String usedVariableIds;
    private String changedVariableIds;
    private String alertReason;
    private String alertType;
    /**
     * Starts at "0", so getExecutionOrderType returns "0" until a setter call replaces it.
     */
    private String executionOrderType = "0";
    private String executionOrderPriority;
    private String nextOp;
        
	public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }
	public String getTransactionId()
	{
        // Null reads as "", so callers can use the result without a null check, while most other
        // getters here return null as stored.
        return transactionId == null ? "" : transactionId;
	}
    public List getPreRequisiteIdList()
    {
        // Blank input, as judged by StringUtil.isEmptyIgnoreSpace, yields a new, growable
        // ArrayList. Otherwise the trimmed string is split on each single space, giving a
        // fixed-size Arrays.asList view on which add or remove throws
        // UnsupportedOperationException. Example: " 12 34 " trims to "12 34" and splits to ["12",
        // "34"], while "12  34" with two spaces splits to ["12", "", "34"].
        return StringUtil.isEmptyIgnoreSpace(preRequisiteIds) ? new ArrayList() : Arrays
            .asList(preRequisiteIds.trim().split(" "));
    }
    public String getPreRequisiteIds()
    {
        // Same null-to-empty rule as getTransactionId; getPreRequisiteIdList reads the raw field,
        // not this getter.
        return preRequisiteIds ==null ? "" : preRequisiteIds;
    }
	public void setPreRequisiteIds(String ids)
	{
		preRequisiteIds = ids;
	}
    public String getUsedVariableIds()
    {
        return usedVariableIds;
    }
    public void setUsedVariableIds(String ids)
    {
        usedVariableIds = ids;
    }
	public String getChangedVariableIds()
	{
		return changedVariableIds;
	}
	public void setChangedVariableIds(String ids)
	{
		changedVariableIds = ids;
	}

	public String getLockVersion() {
		return lockVersion;
	}
	public void setLockVersion(String lockVersion) {
		this.lockVersion = lockVersion;
	}
	public String getComponentFieldValuePairs() {
		return componentFieldValuePairs;
	}	
	public void setComponentFieldValuePairs(String values)
	{
		componentFieldValuePairs = values;
	}
    public String getCode()
    {
        return code;
    }
    public void setCode(String code)
    {
        this.code = code;
    }
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public String getMultiOrgId()
    {
        return multiOrgId;
    }
    public void setMultiOrgId(String multiOrgId)
    {
        this.multiOrgId = multiOrgId;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getQueueId()
    {
        return this.queueId;
    }
    public void setQueueId(String queueId)
    {
        this.queueId = queueId;
    }
    public String getRuleId()
    {
        return ruleId;
    }
    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }
    public String getBaseRuleId()
    {
        return baseRuleId;
    }
    public void setBaseRuleId(String baseRuleId)
    {
        this.baseRuleId = baseRuleId;
    }
    public String getRuleState()
    {
        return ruleState;
    }
    public void setRuleState(String ruleState)
    {
        this.ruleState = ruleState;
    }
    public String getRuleTypeId()
    {
        return ruleTypeId;
    }
    public void setRuleTypeId(String ruleTypeId)
    {
        this.ruleTypeId = ruleTypeId;
    }
    public String getVersion()
    {
        return version;
    }
    public void setVersion(String version)
    {
        this.version = version;
    }
    public String getAlertReason()
    {
        return alertReason;
    }
    public void setAlertReason(String alertReason)
    {
        this.alertReason = alertReason;
    }
    public String getAlertType()
    {
        return alertType;
    }
    public void setAlertType(String alertType)
    {
        this.alertType = alertType;
    }
    public String getExecutionOrderPriority()
    {
        return executionOrderPriority;
    }
    public void setExecutionOrderPriority(String orderPriority)
    {
        // Null stays null and any other value is stored trimmed, so " 5 " becomes "5".
        if (orderPriority != null)
        {
        	executionOrderPriority = orderPriority.trim();
        }
        else
        {
        	executionOrderPriority = null;
        }
    }
    public String getExecutionOrderType()
    {
        return executionOrderType;
    }
    public void setExecutionOrderType(String orderType)
    {
    	// There is no null check here: a null argument throws NullPointerException from trim, and
    	// the field keeps its previous value.
    	executionOrderType = orderType.trim();
    }
    public String getNextOp()
    {
        return nextOp;
    }
    public void setNextOp(String nextOp)
    {
        this.nextOp = nextOp;
    }
    
}
