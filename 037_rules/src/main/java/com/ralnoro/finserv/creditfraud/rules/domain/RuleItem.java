package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.common.domain.Transaction;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A versioned rule together with its code, workflow, dependencies, variables, alert settings and
 * firing slots.
 */
public interface RuleItem extends RuleRepositoryItem {

    /**
     * Warning: 'id' is not the rule id, the rule id is baseRuleId.
     *
     * @param id
     */
    public void setId(Integer id);

    /**
     * The rule id proper; RuleDependencyImpl stores this value, not the item id, to refer to a
     * prerequisite rule.
     */
    public Integer getBaseRuleId();

    /**
     * The version of this rule; separate from both the item id and baseRuleId.
     */
    public int getVersion();

    public RuleType getRuleType();

    public String getCode();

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
     * Declared as a boxed Boolean, so callers that unbox it must allow for null.
     */
    public Boolean isPendingApproval();

    public Workflow getWorkflow();

    /**
     * Sets the type of this rule item.
     *
     * @param ruleType the new rule type
     */
    public void setRuleType(RuleType ruleType);

    public List<String> getTemplateTexts();

    public String getComponentIds();

    /**
     * @return List of components in this rule.
     */
    public List<Component> getComponents();

    /**
     * @param components
     */
    public void setComponents(List<Component> components);

    /**
     * @return transactions
     */
    public List<Transaction> getTransactions();

    /**
     * @param transactions
     */
    public void setTransactions(List<Transaction> transactions);

    /**
     * @return the componentPreSetLabel
     */
    public String getComponentPreSetLabel();

    /**
     * @param componentPreSetLabel the componentPreSetLabel to set
     */
    public void setComponentPreSetLabel(String componentPreSetLabel);

    /**
     * Raw Set. For RuleDependencyImpl elements, equality uses baseRuleId alone, so the set keeps
     * at most one dependency per base rule.
     */
    public Set getRuleDependencies();

    public void setRuleDependencies(Set ruleDependencies);

    /**
     * Get the IDs of all rules this rule depends on.
     *
     * @return List containing all IDs of dependent rules.
     */
    public List getRuleDependenciesAsIds();

    /**
     * The list holds base rule ids, the same values getRuleDependenciesAsIds returns.
     */
    public void setRuleDependenciesFromIds(List ruleDependencyIds);

    public void setRuleDependencyList(List ruleDependencyList);

    public List getRuleDependencyList();

    /**
     * Held as RuleItemListEntry values, apart from the RuleDependency set above.
     */
    public Collection<RuleItemListEntry> getWeakDependencies();

    public void setWeakDependencies(Collection<RuleItemListEntry> weakDependencies);

    /**
     * @return order of this item in the Workflow
     */
    public int getWorkflowOrder();

    public void setLockVersion(Short lockVersion);

    public Short getLockVersion();

    public Set getUsedVariables();

    public List getUsedVariableIds();

    public Set getUpdatedVariables();

    public List getUpdatedVariableList();

    public List getUpdatedVariableIds();

    public void setUsedVariables(Set usedVariables);

    /**
     * Both id lists are passed as strings instead of collections.
     */
    public void setUsedAndChangedVariables(String usedVariableIds, String updatedVariableIds);

    public String getAlertReason();

    public void setAlertReason(String alertReason);

    public String getAlertTypeCode();

    public void setAlertTypeCode(String alertTypeCode);

    public void setLastUpdateUser(String lastUpdateUser);

    public void setLastUpdateTimestamp(Date lastUpdateTimestamp);

    public void setExecutionOrderType(Integer executionOrderType);

    public Integer getExecutionOrderType();

    public void setExecutionOrderPriority(Integer executionOrderPriority);

    public Integer getExecutionOrderPriority();

    /**
     * return a set of messages that has been generated during import.
     *
     * @return set of messages
     */
    public Set<String> getImportMessages();

    /**
     * sets a complete list of messages.
     *
     * @param importMessages a Message list
     */
    public void setImportMessages(Set<String> importMessages);

    /**
     * add one import message to the set.
     *
     * @param message the msg item
     */
    public void addImportMessage(String message);

    public String getExecutionOrderTypeNamePrefix();

    public RuleSyntaxChecker getChecker();

    public void setChecker(RuleSyntaxChecker checker);

    public void setMultiOrgNodeId(Integer multiOrgNodeId);

    public Integer getMultiOrgNodeId();


    public Long getBusinessUnitId();

    public void setBusinessUnitId(Long businessUnitId);

    public BusinessUnitItem getBusinessUnitItem();

    public void setBusinessUnitItem(BusinessUnitItem businessUnitItem);

    /**
     * Gets all the fired slots of the rule.
     *
     * @return list of slots
     */
    public abstract List<RuleFiredSlot> getRuleFiredSlots();

    public abstract void setRuleFiredSlots(List<RuleFiredSlot> ruleFiredSlots);

    /**
     * Returns the RuleFiredSlot identified by the given key.
     *
     * @param slotKey
     * @return the matching slot
     */
    public abstract RuleFiredSlot getRuleFiredSlot(Integer slotKey);

    /**
     * Returns all RuleFiredSlots keyed by tenantMultiOrgId.
     *
     * @return map of slots
     */
    public abstract Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId();


}
