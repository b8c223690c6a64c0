package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for a rule item.
 */
public interface RuleItem extends IRule {

	Integer getBaseRuleId();

	RuleType getRuleType();

	/**
	 * Retrieves the rule code.
	 * 
	 * @return {@code String} with the rule code
	 */
	String getCode() throws ServiceException;

	void setCode(String code);

	void setWorkflow(Workflow w);

	Integer getQueueId();

	void setQueueId(Integer i);

	String getCheckoutUser();

	Date getCheckoutTime();

	/**
	 * Returns a primitive long, which cannot be null. Unlike getCheckoutTime, it has no null value
	 * to mark a rule that is not checked out.
	 */
	long getCheckoutTimeUtcMillis();

	Date getDateDeployed();

	/**
	 * Returns a primitive long, which cannot be null, so an undeployed rule cannot be reported as
	 * null here the way a Date could be.
	 */
	long getDateDeployedUtcMillis();

	/**
	 * Returns the Boolean wrapper, so the result may be null. Unboxing it in a boolean condition
	 * throws NullPointerException in that case. JavaBeans introspection accepts an is-prefix only
	 * for primitive boolean, so this is not exposed as a bean property.
	 */
	Boolean isPendingApproval();

	/**
	 * Retrieves the state (abstract state) in the workflow.
	 * 
	 * @return Workflow {@code Workflow} object containing the state of the rule
	 *         in the workflow
	 */
	Workflow getWorkflow();

	void setRuleType(RuleType ruleType);

	String getTransactionTypeLabel();
	

	/**
	 * Retrieves the strong rule dependencies defined for this rule.
	 * 
	 * @return Set of ruleDependency {@code Set} the set of strong rule
	 *         dependencies
	 */
	Set getRuleDependencies();

	/**
	 * Raw Set: the element type is not checked at compile time, so callers and implementations
	 * must agree on what the elements are.
	 */
	void setRuleDependencies(Set usedRuleIds);

	List<Integer> getRuleDependenciesAsIds();

	/**
	 * Creates the rule dependencies from an input list of IDs.
	 * 
	 * @param ruleDependenciesIDList
	 *            id list of the rule dependencies to set
	 */
	void setRuleDependenciesFromIds(List ruleDependenciesIDList);

	/**
	 * Raw List: elements are unchecked at compile time, while getRuleDependencyList returns
	 * List<RuleDependency>.
	 */
	void setRuleDependencyList(List ruleDependencyList);

	List<RuleDependency> getRuleDependencyList();

	/**
	 * Retrieves the weak dependencies for this rule.
	 * 
	 * @return Collection with ruleItemListEntries objects representing the weak
	 *         dependencies
	 */
	Collection getWeakDependencies();

	void setWeakDependencies(Collection<RuleItemListEntry> weakDeps);

	int getWorkflowOrder();

	/**
	 * Retrieves the used variables for this rule.
	 * 
	 * @return set containing the variables used in this rule.
	 */
	Set<RuleVariable> getUsedVariables();
	
	List<RuleVariable> getUsedVariableIds();

	Set<RuleVariable> getUpdatedVariables();

	/**
	 * Raw List, so element types are not checked at compile time.
	 */
	List getUpdatedVariableList();

	/**
	 * Retrieves the ids of the updated (changed) variables for this rule.
	 * 
	 * @return List containing the ids of the variables changed (updated)
	 *         within this rule.
	 */
	List<Integer> getUpdatedVariableIds();

	/**
	 * Set the used variables for this rule.
	 * 
	 * @param usedVariables
	 *            Set {@code Set} with rule variables
	 */
	void setUsedVariables(Set usedVariables);

	/**
	 * Method needed to set the used and created variable names for this rule.
	 * Implementations of this method must transform the variable name to the
	 * internal data structure to store the used and changed variables. The
	 * variable id has to be retrieved from all variables available for the
	 * rules in conjunction.
	 * 
	 * @param usedVariables
	 *            String
	 * @param updatedVariables
	 *            String
	 */
	void setUsedAndChangedVariables(String usedVariables,
			String updatedVariables);

	/**
	 * Retrieves the alert reason as set for the rule.
	 * 
	 * @return {@code String} contains the alert reason code
	 */
	String getAlertReason();
	

	/**
	 * Method to set the alert reason code (as defined business wide). There
	 * needs to be a transformation of alert reason name to code before this
	 * method is called.
	 * 
	 * @param alertReason
	 *            {@code String} alert reason code as defined
	 */
	void setAlertReason(String alertReason);
	
	/**
	 * Retrieves the alert type code selected for the rule.
	 * 
	 * @return {@code String} contains the code of the alert type selected for
	 *         the rule
	 */
	String getAlertTypeCode();

	void setAlertTypeCode(String alertTypeCode);

	void setExecutionOrderType(Integer executionOrderType);

	Integer getExecutionOrderType();

	void setExecutionOrderPriority(Integer executionOrderPriority);

	Integer getExecutionOrderPriority();
	
	String getExecutionOrderTypeNamePrefix();
	
	RuleSyntaxChecker getChecker();

	void setChecker(RuleSyntaxChecker checker);
	
	/**
	 * Sets the multi-org node ID.
	 */
	void setMultiOrgNodeId(Integer multiOrgNodeId);
	
	/**
	 * Gets the multi-org node ID.
	 */
	Integer getMultiOrgNodeId();
	
	Long getBusinessUnitId();
	
	/**
	 * Sets the business unit ID.
	 */
	void setBusinessUnitId(Long businessUnitId);
	
	BusinessUnitItem getBusinessUnitItem();
	
	void setBusinessUnitItem(BusinessUnitItem buItem);

	List<RuleFiredSlot> getRuleFiredSlots();

	void setRuleFiredSlots(List<RuleFiredSlot> ruleFiredSlots);
	
	RuleFiredSlot getRuleFiredSlot(Integer id);
	
	/**
	 * Values are typed to the concrete RuleFiredSlotImpl, unlike getRuleFiredSlots, so callers of
	 * this map depend on the implementation class and not only on RuleFiredSlot.
	 */
	Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId();
	
	/**
	 * Returns the Boolean wrapper, which may be null. Unboxing a null throws NullPointerException.
	 * Because of the is-prefix on a wrapper type, bean introspection does not treat this as the
	 * getter for guidedRule.
	 */
	Boolean isGuidedRule();
	
	void setGuidedRule(Boolean guidedRule);

	/**
	 * Declares the checked ExpressionException, so setting the JSON can fail and every caller has
	 * to handle that.
	 */
	void setExpressionJson(String json) throws ExpressionException;
	
	/**
	 * Producing the JSON can also throw ExpressionException, so reading it is not a plain accessor
	 * call.
	 */
	String getExpressionJson() throws ExpressionException;
	
	ExpressionList getRuleExpressions();
	
	void setRuleExpressions(ExpressionList expressions);
	
	/**
	 * Set the reference data model (lookup table) usage for this rule as the
	 * ids of the lookup tables being used.
	 */
	void setUsedLookupLists(List<Integer> usedLookups);
	
	List<Integer> getUsedLookupLists();
	
	/** 
	 * Get the type of transaction this rule uses.
	 */
	TransactionDefinition getTransactionType();
	
	/**
	 * Set the transaction type for this rule.
	 */
	void setTransactionType(TransactionDefinition t);
	
	List<Component> getComponents();
	
	/**
	 * Gets the MultiOrgNode for this rule.
	 */
	MultiOrgNode getMultiOrgNode() throws ServiceException;
	
	void setMultiOrgNode(MultiOrgNode node);
	
	/**
	 * Gets the list of action ids that correspond to actions executed by this rule.
	 */
	Collection<Long> getUsedActions();
	
	/**
	 * Sets the list of action ids that correspond to actions executed by this rule.
	 */
	void setUsedActions(List<Long> usedActions);
	
	/**
	 * Redeclares a method of IRule. The annotation makes compilation fail if IRule stops declaring
	 * it.
	 */
	@Override
	String getOperationalState();
	
	@Override
	void setOperationalState(String operationalState);

	@Override
	Integer getOperationalTimeLimit();

	@Override
	void setOperationalTimeLimit(Integer timeLimit);

	
}
