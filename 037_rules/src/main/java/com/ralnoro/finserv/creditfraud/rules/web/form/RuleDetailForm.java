/*
 * Holds the rule detail page's input as strings, which Struts fills through the setters when a
 * request is bound and the page reads back through the getters. Most properties are stored and
 * returned unchanged. The prerequisite ids are kept as one space-separated string, and a second
 * getter splits that same string into a list. The two execution order setters trim their input,
 * and the order type starts at "0" so it is never null before a request sets it.
 */
package com.ralnoro.finserv.creditfraud.rules.web.form;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
* This class keeps track of the data shown in the form on the rule detail page
*/
public class RuleDetailForm extends ActionForm {

    /**
     * ActionForm is Serializable, so a fixed id keeps the serialized form matching across rebuilds
     * of this class.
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
    private String componentIds;
    private String componentFieldValuePairs;
    private String lockVersion;
    private String version;
    private String preRequisiteIds;
    private String usedVariableIds;
    private String changedVariableIds;
    private String alertReason;
    private String alertType;
    /**
     * Starts at "0" rather than null, so getExecutionOrderType returns a value even when the
     * request carried no order type.
     */
    private String executionOrderType = "0";
    private String executionOrderPriority;
    private String nextOp;
    
    /** Space-separated prerequisite ids as a list. */
    public List getPreRequisiteIdList() {
    	// Returns a new, mutable, empty list instead of splitting a blank string, which would give
    	// a single empty id.
    	if (StringUtil.isEmptyIgnoreSpace(preRequisiteIds)) return new ArrayList();
    	// The string is trimmed and then split on a single space, so " 12 34 " gives ["12","34"],
    	// but "12  34" gives ["12","","34"] because the doubled space leaves an empty entry.
    	// Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
    	return Arrays.asList(preRequisiteIds.trim().split(" "));
    }
    
	public String getPreRequisiteIds() {
		// A null field is turned into "" so the page always gets a string to render. The list
		// getter above does its own blank check and does not rely on this.
		return (preRequisiteIds == null) ? "" : preRequisiteIds;
	}

	public void setPreRequisiteIds(String prereqIds) {
		this.preRequisiteIds = prereqIds;
	}

	public String getUsedVariableIds() {
		return usedVariableIds;
	}
	
	public void setUsedVariableIds(String usedVariableIds) {
		this.usedVariableIds = usedVariableIds;
	}
 
    public String getChangedVariableIds() {
        return changedVariableIds;
    }

    public void setChangedVariableIds( String changedVariableIds ){
        this.changedVariableIds = changedVariableIds;
    }
			 
	public String getLockVersion() {
		return lockVersion;
	}

	public void setLockVersion(String lockVersion) {
		this.lockVersion = lockVersion;
	}

	public String getComponentIds() {
		return componentIds;
	}

	public void setComponentIds(String componentIds) {
		this.componentIds = componentIds;
	}

	public String getComponentFieldValuePairs() {
		return componentFieldValuePairs;
	}

	public void setComponentFieldValuePairs(String componentFieldValuePairs) {
		this.componentFieldValuePairs = componentFieldValuePairs;
	}

	public String getCode() {
        return code;
    }

    public void setCode( String code ){
        this.code = code;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription( String desc ){
        this.description = desc;
    }

    public String getMultiOrgId() {
        return multiOrgId;
    }

    public void setMultiOrgId( String multiOrgId ){
        this.multiOrgId = multiOrgId;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ){
        this.name = name;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId( String queueId ){
        this.queueId = queueId;
    }

    public String getRuleId() {
        return ruleId;
    }
    
    public void setRuleId( String productRuleId ){
        this.ruleId = productRuleId;
    }

    public String getBaseRuleId() {
        return baseRuleId;
    }
    
    public void setBaseRuleId( String baseRuleId ){
        this.baseRuleId = baseRuleId;
    }

    public String getRuleState() {
        return ruleState;
    }
    
    public void setRuleState ( String ruleState ){
    	this.ruleState = ruleState;
    }

    public String getRuleTypeId() {
        return ruleTypeId;
    }
    
    public void setRuleTypeId( String productRuleTypeId ){
        this.ruleTypeId = productRuleTypeId;
    }
    
    public String getVersion(){
    	return this.version;
    }
    
    public void setVersion(String value){
    	this.version=value;
    }

    public String getAlertReason() {
        return alertReason;
    }

    public void setAlertReason( String alertReason ){
        this.alertReason = alertReason;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType( String alertType ){
        this.alertType = alertType;
    }

    // =================================================================
    // Execution order fields
    // =================================================================

    public String getExecutionOrderPriority() {
        return executionOrderPriority;
    }

    public void setExecutionOrderPriority( String orderPriority ){
        if( orderPriority != null ) {
            // Surrounding whitespace is removed, so " 5 " is stored as "5", while a null value
            // stays null.
            executionOrderPriority = orderPriority.trim();
        } else {
            executionOrderPriority = null;
        }
    }

    public String getExecutionOrderType() {
        return executionOrderType;
    }

    public void setExecutionOrderType( String orderType ){
        // orderType must not be null, because it is trimmed without a check and null would throw a
        // NullPointerException. Trimming turns " 1 " into "1".
        executionOrderType = orderType.trim();
    }

    /**
    * Request parameter naming the next operation to perform
    */
    public String getNextOp() {
        return nextOp;
    }

    public void setNextOp( String nextOp ){
        this.nextOp = nextOp;
    }
    
}
