/*
 * Declares a flat, JSON-serializable summary of a rule. It combines RuleRepositoryItemListEntry
 * and RuleItemCommon with checkout, approval, deployment, multi-org, execution-order, alert,
 * business-unit and guided-rule fields. @JsonAutoDetect lets Jackson serialize it from its
 * getters.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public interface RuleItemListEntry
	extends RuleRepositoryItemListEntry, RuleItemCommon
{
	public Date getCheckoutTime() ;

	public long getCheckoutTimeUtcMillis() ;

	public void setCheckoutTime(Date checkoutTime) ;

	public String getCheckoutUser() ;

	public void setCheckoutUser(String checkoutUser) ;

    /**
     * Hidden from JSON so that the pending-approval flag is written once, through
     * getPendingApproval.
     */
    @JsonIgnore
	public Boolean isPendingApproval() ;

	public Boolean getPendingApproval() ;

	public void setPendingApproval(Boolean pendingApproval) ;

	public Integer getBaseRuleId() ;

	public String getRuleId() ;

	public String getShortDescription() ;

	public void setBaseRuleId(Integer baseRuleId) ;

	public Date getDateDeployed() ;

	public long getDateDeployedUtcMillis() ;

	public String getMultiOrgNodeName() ;

	public String getMultiOrgLabel() ;

	public String getMultiOrgNodeKey() ;

	public void setMultiOrgLabel(String multiOrgLabel) ;

	public void setMultiOrgNodeName(String multiOrgNodeName) ;
	
	public void setMultiOrgNodeKey(String multiOrgNodeKey) ;

	public void setExecutionOrderType(Integer executionOrderType) ;

	public Integer getExecutionOrderType() ;

	public void setExecutionOrderPriority(Integer executionOrderPriority) ;

	public Integer getExecutionOrderPriority() ;

	/**
	 * Dependencies here are a raw List, whereas RuleItem holds them as a Set.
	 */
	public void setRuleDependencies(List ruleDependencies) ;

	public List getRuleDependencies() ;

	public void setTransactionTypeDesc(String transactionTypeDesc) ;

	public String getTransactionTypeDesc() ;

	public void setDateDeployed(Date dateDeployed) ;
	
	public void setRuleTypeName(String ruleTypeName) ;
	
	public String getRuleTypeName() ;
	
	public String getAlertReason() ;

	public void setAlertReason(String alertReason) ;

	public String getAlertTypeCode() ;

	public void setAlertTypeCode(String alertTypeCode) ;

	public String getBusinessUnitName() ;

	public void setBusinessUnitName(String businessUnitName) ;

	public Boolean getGuidedRule() ;

	/**
	 * Excluded like isPendingApproval, leaving getGuidedRule as the only JSON source of this flag.
	 */
	@JsonIgnore
	public Boolean isGuidedRule() ;

	public void setGuidedRule(Boolean guidedRule) ;
	
	/**
	 * @param noteUserText The noteUserText to set.
	 */
	public void setNoteUserText(String noteUserText) ;
	
	/**
	 * Only the note code can be read through this interface. The note text has a setter but no
	 * getter here.
	 */
	public Integer getNoteCode();
}
