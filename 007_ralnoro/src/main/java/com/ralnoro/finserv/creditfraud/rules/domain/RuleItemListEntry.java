/*
 * Declares what a rule must expose to be shown as an entry in a rule list, on top of
 * RuleItemCommon: checkout, approval and deployment state, multi-org node labels and key,
 * execution order, dependencies, alert and queue settings, business unit, and transaction and rule
 * type names. RuleItem keeps its weak dependencies as a collection of these entries. Date getters
 * are paired with UtcMillis variants that return a long.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Interface for Rule list
 * 
 * Implement this in any classes that are supposed to be rule list items.
 * 
 *
 */
public interface RuleItemListEntry extends RuleItemCommon
{
	public Date getCheckoutTime();
	public long getCheckoutTimeUtcMillis();
	public void setCheckoutTime(Date checkoutTime);
	
	public String getCheckoutUser();
	public void setCheckoutUser(String checkoutUser);
	
	/**
	 * The annotation keeps this Boolean accessor out of Jackson JSON handling, leaving
	 * getPendingApproval as the unannotated getter for the pendingApproval property.
	 */
	@JsonIgnore
	public Boolean isPendingApproval();
	public Boolean getPendingApproval();
	public void setPendingApproval(Boolean pendingApproval);
	
	public Integer getBaseRuleId();
	
	public String getRuleId();
	
	public String getShortDescription();
	
	public void setBaseRuleId(Integer baseRuleId);
	
	
	public boolean getIsDeployed();
	public void setIsDeployed(boolean isDeployed);
	
	public Date getDateDeployed();
	public long getDateDeployedUtcMillis();

	
	public String getMultiOrgNodeName();
	public String getMultiOrgLabel();
	public void setMultiOrgLabel(String multiOrgLabel);
	public void setMultiOrgNodeName(String multiOrgNodeName);
	
	public void setMultiOrgNodeKey(String multiOrgNodeKey);
		
	public void setExecutionOrderType(Integer executionOrderType);
	public Integer getExecutionOrderType();
	
	public void setExecutionOrderPriority(Integer executionOrderPriority);
	public Integer getExecutionOrderPriority();
	
	/**
	 * Dependencies are a raw List here, whereas RuleItem returns them as a Set and offers the List
	 * form through getRuleDependencyList.
	 */
	public void setRuleDependencies(List ruleDependencies);
	public List getRuleDependencies();
	
	public String getTransactionTypeDesc();
	
	public void setDateDeployed(Date dateDeployed);
	
	public void setRuleTypeName(String ruleTypeName);
	
	public String getAlertReason();
	public void setAlertReason(String alertReason);
	
	public Integer getQueueId();
	public void setQueueId(Integer queueId);
	
	/** Alert Type Code */
	public String getAlertTypeCode();
	public void setAlertTypeCode(String alertTypeCode);

	public String getBusinessUnitName();
	public void setBusinessUnitName(String businessUnitName);
	
	/** indicates if the rule was created with the guided rule builder */
	public Boolean getGuidedRule();
	public void setGuidedRule(Boolean guided);
	
	/**
	 * Through this interface the note text is only written and the note code is only read.
	 */
	public void setNoteUserText(String noteUserText);
	public Integer getNoteCode();
	
	public String getTransactionAcronym();
	public void setTransactionAcronym(String transactionAcronym);
	
	public String getMultiOrgNodeKey();
	
	public String getRuleTypeName();
	
	/** is this a production status rule? */
	public boolean isProductionRule();
}
