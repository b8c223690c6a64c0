/*
 * Declares the full, editable contract for a rule, extending IRule with its code, workflow and
 * queue, checkout and deployment state, dependencies, read and updated variables, alert and
 * execution-order settings, import messages, multi-org and business-unit ownership, fired slots,
 * guided-rule expressions and operational state. Several properties come in pairs, as an id and as
 * the object it names (queue, multi-org node, business unit). The rule code, multi-org node and
 * expression JSON accessors declare checked exceptions, so callers of those must handle failure
 * while the other accessors need no handling.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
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
 * RuleItem interface
 */
public interface RuleItem extends IRule {

	Integer getBaseRuleId();

	RuleType getRuleType();

	/**
	 * Reading the code declares ServiceException, while setCode declares none, so only reads can
	 * fail at the service level.
	 */
	String getCode() throws ServiceException;

	void setCode(String code);

	void setWorkflow(Workflow flows);

	Integer getQueueId();

	void setQueueId(Integer queueId);

	String getCheckoutUser();

	Date getCheckoutTime();

	/**
	 * Checkout time comes both as a Date and as a primitive UTC millisecond value; the long form
	 * has no way to carry a missing time.
	 */
	long getCheckoutTimeUtcMillis();

	Date getDateDeployed();

	long getDateDeployedUtcMillis();

	Boolean getPendingApproval();

	Workflow getWorkflow();

	void setRuleType(RuleType rType);

	String getTransactionTypeLabel();

	/**
	 * Dependencies are held in three forms: a raw Set, a list of ids and a typed list, and each
	 * form has its own setter.
	 */
	Set getRuleDependencies();

	void setRuleDependencies(Set ruleDeps);

	List<Integer> getRuleDependenciesAsIds();
	
	void setRuleDependenciesFromIds(List ruleDeps);
	
	void setRuleDependencyList(List depList);

	List<RuleDependencyImpl> getRuleDependencyList();

	Collection getWeakDependencies();

	Collection getLegalPreReqRules();

	int getWorkflowOrder();

	Set<RuleVariable> getUsedVariables();

	List<Integer> getUsedVariableIds();

	Set<RuleVariable> getUpdatedVariables();
	
	List getUpdatedVariableList();

	List<Integer> getUpdatedVariableIds();

	void setUsedVariables(Set usedVars);

	/**
	 * Used and changed variables are set together in one call, each passed as a single String.
	 */
	void setUsedAndChangedVariables(String uvl, String cvl);

	String getAlertReason();

	void setAlertReason(String ar);

	String getAlertTypeCode();

	void setAlertTypeCode(String at);

	void setExecutionOrderType(Integer i);

	Integer getExecutionOrderType();

	void setExecutionOrderPriority(Integer p);

	Integer getExecutionOrderPriority();

	Set<String> getImportMessages();

	void setImportMessages(Set<String> set);

	void addImportMessage(String m);

	String getExecutionOrderTypeNamePrefix();

	RuleSyntaxChecker getChecker();

	void setChecker(RuleSyntaxChecker checker);

	void setMultiOrgNodeId(Integer multiOrgNodeId);

	Integer getMultiOrgNodeId();

	Long getBusinessUnitId();

	void setBusinessUnitId(Long businessUnitId);

	BusinessUnitItem getBusinessUnitItem();

	void setBusinessUnitItem(BusinessUnitItem businessUnitItem);
	
	List<RuleFiredSlot> getRuleFiredSlots();

	void setRuleFiredSlots(List<RuleFiredSlot> ruleFiredSlots);
	
	/**
	 * Fired slots are looked up per multi-org id; the map form below is keyed by the tenant's
	 * multi-org id and holds the concrete slot type.
	 */
	public RuleFiredSlot getRuleFiredSlot(Integer multiorgId);
	
	public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId();

	Boolean isGuidedRule();

	void setGuidedRule(Boolean var);

	/**
	 * Both JSON accessors declare ExpressionException, while the ExpressionList accessors below
	 * carry the same expressions with no checked exception.
	 */
	void setExpressionJson(String expressionJson) throws ExpressionException;

	String getExpressionJson() throws ExpressionException;

	ExpressionList getRuleExpressions();

	void setRuleExpressions(ExpressionList ruleExpressions);

	void setUsedLookupLists(List<Integer> lookupListIds);

	List<Integer> getUsedLookupLists();

	TransactionDefinition getTransactionType();

	void setTransactionType(TransactionDefinition transactionType);

	List<Component> getComponents();

	void setActionExitRules(Boolean itemChecked);

	/**
	 * FCM related operational state and time limit
	 */
	@Override
	String getOperationalState();

	@Override
	void setOperationalState(String operationalState);

	@Override
	Integer getOperationalTimeLimit();

	@Override
	void setOperationalTimeLimit(Integer integerValue);

	/**
	 * Unlike getMultiOrgNodeId, resolving the node object declares ServiceException.
	 */
	MultiOrgNode getMultiOrgNode() throws ServiceException;
	
	void setMultiOrgNode(MultiOrgNode multiOrgNode);

	/**
	 * Used actions are read back as a Collection but written as a List of action ids.
	 */
	Collection<Long> getUsedActions();
	void setUsedActions(List<Long> usedActionIds);

	Queue getQueue();

	/**
	 * Error messages are a plain String list, separate from the Set of import messages above.
	 */
	public List<String> getErrorMessages();

	public void setErrorMessages(List<String> errorMessages);
}
