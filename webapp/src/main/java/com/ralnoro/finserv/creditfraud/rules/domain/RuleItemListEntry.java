/*
 * Declares the lighter read model of one row in a rule list result: checkout and deployment state,
 * multi-org and business-unit names, queue and alert fields, execution order, build id,
 * operational state and dependency DTOs. Several values are display names or labels rather than
 * the objects RuleItem exposes. The change flags and rule-order update number let callers see what
 * changed on the entry.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.mapper.dto.RuleDependencyDTO;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Date;
import java.util.List;

/**
 * Rule Item List result set entry interface
 */
public interface RuleItemListEntry extends IRule {
	

	public Date getCheckoutTime();

	/**
	 * Primitive UTC milliseconds, so unlike the Date form it cannot be null.
	 */
	public long getCheckoutTimeUtcMillis();

	public void setCheckoutTime(Date checkoutTime);

	public String getCheckoutUser();

	public void setCheckoutUser(String checkoutUser);

	public Boolean getPendingApproval();

	public void setPendingApproval(Boolean pendingApproval);

	public Integer getBaseRuleId();

	/**
	 * The rule id is a String here, while the base rule id is an Integer.
	 */
	public String getRuleId();

	public void setBaseRuleId(Integer baseRuleId);

	public boolean getIsDeployed();

	public void setIsDeployed(boolean isDeployed);
	
	public Date getDateDeployed();

	public long getDateDeployedUtcMillis();

	public String getMultiOrgNodeName();

	public String getMultiOrgLabel();

	public void setMultiOrgLabel(String multiOrgLabel);

	public void setMultiOrgNodeName(String multiOrgNodeItemName);

	public void setMultiOrgNodeKey(String multiOrgNodeKey);

	public void setExecutionOrderType(Integer executionOrderType);

	public Integer getExecutionOrderType();

	public void setExecutionOrderPriority(Integer executionOrderPriority);

	public Integer getExecutionOrderPriority();

	/**
	 * Dependencies here are a List of RuleDependencyDTO, not the Set RuleItem uses.
	 */
	List<RuleDependencyDTO> getRuleDependencies();

	/**
	 * A convenience method that returns the transaction typeDesc.
	 */
	String getTransactionTypeDesc();

	public void setDateDeployed(Date dateDeployed);

	public boolean isProductionRule();

	public void setRuleTypeName(String ruleTypeName); 

	public String getAlertReason();

	public void setAlertReason(String alertReason);

	public Integer getQueueId();

	public void setQueueId(Integer queueId);

	public String getQueueName();

	public void setQueueName(String queueName);

	public String getAlertTypeCode();

	public void setAlertTypeCode(String alertTypeCode);

	public String getBusinessUnitName();

	public void setBusinessUnitName(String businessUnitName);

	public Boolean getGuidedRule();

	public void setGuidedRule(Boolean b);

	void setNoteUserText(String userText);

	Integer getNoteCode();

	String getTransactionAcronym();

	void setTransactionAcronym(String acronym);

	String getMultiOrgNodeKey();

	String getRuleTypeName();

	void setBuildId(Integer buildId);

	Integer getBuildId();

	/** 
	 * FCM Related Operational State
	 */
	@Override
	public String getOperationalState();
	@Override
	public void setOperationalState(String operationalState);
	@Override
	public Integer getOperationalTimeLimit();
	@Override
	public void setOperationalTimeLimit(Integer integer);

	void setRuleDependencies(List<RuleDependencyDTO> ruleDeps);

	/**
	 * Prerequisite rules are typed as the concrete entry implementation, not as this interface.
	 */
	List<RuleItemListEntryImpl> getLegalPreReqRules();

	void setLegalPreReqRules(List<RuleItemListEntryImpl> preReqRules);

	public Integer getRuleOrderLastUpdateNumber();

	/**
	 * These change flags have no setters in this interface, so they can only be read through it.
	 */
	public boolean isAnyPropertyChanged();

	public boolean isRuleCodeChanged();

	public boolean isOperationalStateChange();

	public void setRuleOrderLastUpdateNumber(Integer ruleOrderLastUpdateNumber);

	/**
	 * Returns the strong dependencies as a list separate from the full dependency list above.
	 */
	public List<RuleDependencyDTO> getStrongRuleDependencies();
}
