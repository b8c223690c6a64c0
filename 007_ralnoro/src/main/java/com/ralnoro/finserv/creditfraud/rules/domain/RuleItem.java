package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rule Item interface (base class) for all rule types.
 * 
 * RuleRepository stores rule items.
 * 
 *
 */
public interface RuleItem extends RuleRepositoryItem
{
	@Override
	public void setId(Integer id);
	
	/**
	 * get the base rule id. 
	 * 
	 * Primary id changes each time a new version is saved.
	 * Base id stays the same across versions.
	 * 
	 * @return baseId
	 */
	public Integer getBaseRuleId(); 
	
	@Override
	public int getVersion();
		
	/**
	 * get the rule type.
	 * @return ruleType 
	 */
	public RuleType getRuleType();
	
	/**
	 * Generate the rule code from the current metadata
	 * and returns the code. Does not save the copy.
	 * 
	 * @return code
	 * @throws ServiceException - if something is wrong in the metadata
	 */
	public String getCode() throws ServiceException;
	
	
	/**
	 * Set the rule code (use with caution)
	 * @param code
	 */
	public void setCode(String code);
	
	public void setWorkflow(Workflow workflow);

	public Integer getQueueId();

	public void setQueueId(Integer queueId);
	
	public String getCheckoutUser();

	public Date getCheckoutTime();

	public long getCheckoutTimeUtcMillis();

	public Date getDateDeployed();
	
	public long getDateDeployedUtcMillis();

	/**
	 * Returns a boxed Boolean, so unboxing it directly throws NullPointerException if an
	 * implementation returns null. The same holds for isGuidedRule.
	 */
	public Boolean isPendingApproval();
	
	public Workflow getWorkflow();
	
	/**
	 * set the new rule type.
	 * @param ruleType
	 */
	public void setRuleType(RuleType ruleType);
	
	public String getTransactionTypeLabel();
		
	/**
	 * get the rule dependency set
	 * @return ruleDependencies
	 */
	public Set getRuleDependencies();
	
	/**
	 * This is a raw Set here, but RuleItemListEntry declares getRuleDependencies with a List
	 * return type. Because those return types conflict, one class cannot implement both
	 * interfaces.
	 */
	public void setRuleDependencies(Set ruleDependencies);
	
	/**
	 * get the rule dependency set as a list of ids
	 * @return ruleDependencies
	 */
	public List getRuleDependenciesAsIds();
	
	/**
	 * set the rule dependency set as a list of ids
	 * @param ids
	 */
	public void setRuleDependenciesFromIds(List ids);
	
	
	/**
	 * This List property sits alongside the Set from getRuleDependencies. The interface does not
	 * tie the two together.
	 */
	public void setRuleDependencyList(List ruleDependencyList);
	public List getRuleDependencyList();
	
	/**
	 * get the weak dependencies list
	 * @return weakDependencies
	 */
	public Collection getWeakDependencies();
	
	/**
	 * The setter takes RuleItemListEntry elements, but getWeakDependencies returns a raw
	 * Collection, so elements read back need a cast.
	 */
	public void setWeakDependencies(Collection<RuleItemListEntry> weakDependencies);
	
	
	
	/** workflow order (sequence) for function processing */
	public int getWorkflowOrder();
	
	
	@Override
	public void setLockVersion(Short lockVersion);
	@Override
	public Short getLockVersion();


	/**
	 * get the used variables
	 */
	public Set getUsedVariables();

	public List getUsedVariableIds();
	
	public Set getUpdatedVariables();
	
	public List getUpdatedVariableList();
	
	public List getUpdatedVariableIds();

	public void setUsedVariables(Set usedVariables);

	/**
	 * @param usedVariables - list of usedVariables,as comma-separated string
	 * @param updatedVariables - list of updatedVariables, as comma-separated string
	 */
	public void setUsedAndChangedVariables(String usedVariables, String updatedVariables);
	/**
	 * get alert reason code
	 * @return alertReason
	 */
	public String getAlertReason();

	public void setAlertReason(String alertReason);
	
	/**
	 * get alert type code.
	 * @return code
	 */
	public String getAlertTypeCode();
	
	/**
	 * set alert type code.
	 * @param alertTypeCode
	 */
	public void setAlertTypeCode(String alertTypeCode);
	
	/** update who - overridden */
	@Override
	public void setLastUpdateUser(String lastUpdateUser);

	/** update timestamp - overridden */
	@Override
	public void setLastUpdateTimestamp(Date lastUpdatedTimestamp);
	
	public void setExecutionOrderType(Integer executionOrderType);
	/**
	 * Execution order type and priority are boxed Integers and may be null.
	 */
	public Integer getExecutionOrderType();
	
	public void setExecutionOrderPriority(Integer executionOrderPriority);
	public Integer getExecutionOrderPriority();
	/**
	 * get messages describing changes to the item as a result of the import
	 * @return import messages
	 */
	public Set<String> getImportMessages();
	/**
	 * set all messages describing changes to the item as a result of the import
	 * @param importMessages
	 */
	public void setImportMessages(Set<String> importMessages);
	
	/**
	 * add a message describing changes to the item as a result of the import
	 * @param importMessage
	 */
	public void addImportMessage(String importMessage);
	
	/**
	 * get the name prefix of the execution order type
	 * @return name prefix
	 */
	public String getExecutionOrderTypeNamePrefix();
	
	/** get rule syntax checker */
	public RuleSyntaxChecker getChecker();
	public void setChecker(RuleSyntaxChecker checker);
	
	/******************** Business Unit information *****************/
	
	/** set multi org node id */
	public void setMultiOrgNodeId(Integer multiOrgNodeId);
	public Integer getMultiOrgNodeId();
	
	/** get the business unit id */
	public Long getBusinessUnitId();
	public void setBusinessUnitId(Long businessUnitId);
	
	/** get the business unit item */
	public BusinessUnitItem getBusinessUnitItem();
	public void setBusinessUnitItem(BusinessUnitItem businessUnitItem);
		
	/************ END of Business Unit information **********************/
	
	/** get and set the rule actions member variable */
	public List<RuleFiredSlot> getRuleFiredSlots();
	public void setRuleFiredSlots(List<RuleFiredSlot> ruleFiredSlots);
	public RuleFiredSlot getRuleFiredSlot(Integer ruleFiredSlotId);
	
	/** return rule actions for this MO node, organized by TenantMultiOrgNodeId */
	public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId();
	
	/**
	 * Indicates if the rule was created with the guided rule builder.
	 */
	public Boolean isGuidedRule();
	public void setGuidedRule(Boolean guidedRule);

	/**
	 * The rule expressions represented as JSON.
	 * @param expressionJson
	 * @throws ExpressionException
	 */
	public void setExpressionJson(String expressionJson) throws ExpressionException;
	/**
	 * Reading the JSON form declares ExpressionException as well, so both directions of the
	 * conversion can fail.
	 */
	public String getExpressionJson() throws ExpressionException;
	
	/**
	 * Returns the ExpressionList object (containing Expressions and ActionFragements)
	 * for the guided rule. 
	 */
	public ExpressionList getRuleExpressions();
	/**
	 * Takes the ExpressionList form directly, while setExpressionJson takes the same expressions
	 * as JSON.
	 */
	public void setRuleExpressions(ExpressionList expressionList);
	
	/**
	 * Maintains a list of used lookup lists or null if none are used.
	 * @param usedLookupListIds
	 */
	public void setUsedLookupLists(List<Integer> usedLookupListIds);
	
	/**
	 * Returns a list of used lookup lists or null if none are used.
	 * @return usedLookupListIds
	 */
	public List<Integer> getUsedLookupLists();
	
	public TransactionDefinition getTransactionType();
	public void setTransactionType(TransactionDefinition transactionType);
	
	public List<Component> getComponents();

	/**
	 * Unlike getMultiOrgNodeId, this accessor declares ServiceException, so callers must handle
	 * it.
	 */
	public MultiOrgNode getMultiOrgNode() throws ServiceException;
	
	/**
	 * Sets the multiorgnode and multiorgnodeid of the rule item.
	 * Note that this does NOT alter the multi org hierarchy.  Rather, it
	 * indicates where this mo copy will belong in the existing multi
	 * org hierarchy.
	 * 
	 * @param multiOrgNode
	 */
	public void setMultiOrgNode(MultiOrgNode multiOrgNode);
}
