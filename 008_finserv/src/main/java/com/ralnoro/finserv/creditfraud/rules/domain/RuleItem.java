/*
 * Declares the editable view of one versioned rule on top of RuleRepositoryItem. This covers its
 * code, its parsed expression list and serialized expression bytes, workflow, queue and checkout
 * state, and deployment time. It also covers execution order, alert settings, business unit,
 * multi-org node, fired slots, and the variables, lookup lists, transaction type and components
 * the rule refers to. Each Date getter has a long UtcMillis twin. Rule dependencies are offered in
 * several forms: a Set, a List, a list of ids and a Collection of weak dependencies.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.expression.Expression;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RuleItem
	extends RuleRepositoryItem
{
	void setId(Integer id) ;

	public Integer getBaseRuleId() ;

	public int getVersion() ;

	public RuleType getRuleType() ;

	/**
	 * Reading the code can fail with ServiceException, as can reading or writing the expression
	 * bytes, so callers must handle that checked exception.
	 */
	public String getCode() throws ServiceException ;

	public void setCode(String code) ;

	public void setWorkflow(Workflow workflow) ;

	public Integer getQueueId() ;

	public void setQueueId(Integer queueId) ;

	public String getCheckoutUser() ;

	public Date getCheckoutTime() ;

	public long getCheckoutTimeUtcMillis() ;

	public Date getDateDeployed() ;

	public long getDateDeployedUtcMillis() ;

	public Boolean isPendingApproval() ;

	public Workflow getWorkflow() ;

	public void setRuleType(RuleType ruleType) ;

	public String getTransactionTypeLabel() ;

	public Set getRuleDependencies() ;

	public void setRuleDependencies(Set ruleDependencies) ;

	public List getRuleDependenciesAsIds() ;

	/**
	 * Takes a List of rule ids, the counterpart of getRuleDependenciesAsIds. The raw types leave
	 * the element types to the implementation.
	 */
	public void setRuleDependenciesFromIds(List ruleDependencyIds) ;

	public void setRuleDependencyList(List ruleDependencyList) ;

	public List getRuleDependencyList() ;

	public Collection getWeakDependencies() ;

	/**
	 * The getter returns a raw Collection while the setter takes RuleItemListEntry elements, so
	 * callers reading weak dependencies need to cast.
	 */
	public void setWeakDependencies(Collection<RuleItemListEntry> weakDependencies) ;

	// get workflow order for the rule
	public int getWorkflowOrder() ;

	public void setLockVersion(Short lockVersion) ;

	public Short getLockVersion() ;

	public Set getUsedVariables() ;

	public List getUsedVariableIds() ;

	public Set getUpdatedVariables() ;

	public List getUpdatedVariableList() ;

	public List getUpdatedVariableIds() ;

	public void setUsedVariables(Set usedVariables) ;

	/**
	 * Takes the used and changed variables as strings, rather than the Set form accepted by
	 * setUsedVariables.
	 */
	public void setUsedAndChangedVariables(String usedVariables, String changedVariables) ;

	public String getAlertReason() ;

	public void setAlertReason(String alertReason) ;

	public String getAlertTypeCode() ;

	public void setAlertTypeCode(String alertTypeCode) ;

	public void setLastUpdateUser(String lastUpdateUser) ;

	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) ;

	public void setExecutionOrderType(Integer executionOrderType) ;

	public Integer getExecutionOrderType() ;

	public void setExecutionOrderPriority(Integer executionOrderPriority) ;

	public Integer getExecutionOrderPriority() ;

	public Set<String> getImportMessages() ;

	public void setImportMessages(Set<String> importMessages) ;

	public void addImportMessage(String importMessage) ;

	public String getExecutionOrderTypeNamePrefix() ;

	public RuleSyntaxChecker getChecker() ;

	public void setChecker(RuleSyntaxChecker checker) ;

	public void setMultiOrgNodeId(Integer multiOrgNodeId) ;

	public Integer getMultiOrgNodeId() ;

	public Long getBusinessUnitId() ;

	public void setBusinessUnitId(Long businessUnitId) ;

	public BusinessUnitItem getBusinessUnitItem() ;

	public void setBusinessUnitItem(BusinessUnitItem businessUnitItem) ;

	public List<RuleFiredSlot> getRuleFiredSlots() ;

	public void setRuleFiredSlots(List<RuleFiredSlot> ruleFiredSlots) ;

	public RuleFiredSlot getRuleFiredSlot(Integer slotId) ;

	/**
	 * Keyed by Integer and returning the concrete RuleFiredSlotImpl, unlike getRuleFiredSlot,
	 * which looks up one RuleFiredSlot by slot id.
	 */
	public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId() ;

	public Boolean isGuidedRule() ;

	public void setGuidedRule(Boolean guidedRule) ;

	public void setExpressionBytes(byte[] expressionBytes) throws ServiceException ;

	public byte[] getExpressionBytes() throws ServiceException ;

	/**
	 * @return Returns the ruleExpressions.
	 */
	public List<Expression> getRuleExpressions() ;

	/**
	 * @param ruleExpressions The ruleExpressions to set.
	 */
	public void setRuleExpressions(List<Expression> ruleExpressions) ;

	public void setUsedLookupLists(List<Integer> usedLookupLists) ;

	public List<Integer> getUsedLookupLists() ;

	public TransactionDefinition getTransactionType() ;

	public void setTransactionType(TransactionDefinition transactionType) ;

	public List<Component> getComponents() ;

}
