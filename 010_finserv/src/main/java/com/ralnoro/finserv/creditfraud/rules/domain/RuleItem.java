package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.webapp.domain.Transaction;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the rule information as required by the Repository tool.
 * 
 */
public interface RuleItem extends RuleRepositoryItem {

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setId(java.lang.Integer)
	 */
	public void setId (Integer id);

	/** 
	 * returns the BaseRuleID 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getBaseRuleId
	 */
	public Integer getBaseRuleId();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getVersion()
	 */
	public int getVersion();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getRuleType()
	 */
	public RuleType getRuleType();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getCode()
	 */
	public String getCode();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setCode(java.lang.String)
	 */
	public void setCode(String code);

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setWorkflow(com.ralnoro.finserv.creditfraud.rules.domain.Workflow)
	 */
	public void setWorkflow (Workflow workflow);

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getQueueId()
	 */
	public Integer getQueueId();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setQueueId(java.lang.Integer)
	 */
	public void setQueueId(Integer queueId);

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getCheckoutUser()
	 */
	public String getCheckoutUser();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getCheckoutTime()
	 */
	public Date getCheckoutTime();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getCheckoutTimeUtcMillis()
	 */
	public long getCheckoutTimeUtcMillis();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getDateDeployed()
	 */
	public Date getDateDeployed();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getDateDeployedUtcMillis()
	 */
	public long getDateDeployedUtcMillis();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#isPendingApproval()
	 */
	public Boolean isPendingApproval();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getWorkflow()
	 */
	public Workflow getWorkflow();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setRuleType (RuleType)
	 */
	public void setRuleType (RuleType ruleType);

	/** 
	 * @return the template text
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getTemplateTexts 
	 */
	public List <String> getTemplateTexts();

	/** 
	 * @return the set of component ids used for drafting
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem#getComponentIds ()
	 */
	public String getComponentIds();

	/** 
	 * @return the set of components used for drafting
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem#getComponents
	 */
	public List <Component> getComponents();

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem#setComponents(java.util.List)
	 */
	public void setComponents(List<Component> components);


	/**
	 * @return a List of transactions
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getTransactions()
	 */
	public List <Transaction> getTransactions();

	/**
	 * @param transactions The transactions to set.
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setTransactions(List)
	 */
	public void setTransactions(List<Transaction> transactions);

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getComponentPreSetLabel()
	 */
	public String getComponentPreSetLabel();


	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setComponentPreSetLabel(java.lang.String)
	 */
	public void setComponentPreSetLabel(String componentPreSetLabel);

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getRuleDependencies
	 */
	public Set getRuleDependencies();

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setRuleDependencies (java.util.Set)
	 */
	public void setRuleDependencies(Set ruleDependencies);

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getRuleDependenciesAsIds()
	 */
	public List getRuleDependenciesAsIds();

	/**
	 * @param ruleDependentIds a list of ids as String objects
	 */
	public void setRuleDependenciesFromIds(List ruleDependentIds);
	/**
	 * @param ruleDependencyList list of the RuleDependency objects for this rule
	 */
	public void setRuleDependencyList(List ruleDependencyList);
	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getRuleDependencyList()
	 */
	public List getRuleDependencyList ();

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getWeakDependencies()
	 */
	public Collection getWeakDependencies ();

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setWeakDependencies(java.util.Collection)
	 */
	public void setWeakDependencies (Collection<RuleItemListEntry> weakDependencies);

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getWorkflowOrder()
	 */
	public int getWorkflowOrder();

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setLockVersion(java.lang.Short)
	 */
	public void setLockVersion(Short lockVersion);

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getLockVersion()
	 */
	public Short getLockVersion();

	/**
	 * @return the Variables the rule uses
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getUsedVariables()
	 */
	public Set getUsedVariables ();

	/** 
	 * @return the ids of the used variables
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getUsedVariableIds()
	 */
	public List getUsedVariableIds ();

	/**
	 * @return the Variables the rule updates
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getUpdatedVariables()
	 */
	public Set getUpdatedVariables ();


	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getUpdatedVariableList()
	 */
	public List getUpdatedVariableList ();

	/**
	 * @return the ids of the changed variables
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getUpdatedVariableIds()
	 */
	public List getUpdatedVariableIds();

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setUsedVariables(java.util.Set)
	 */
	public void setUsedVariables(Set usedVariables);

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setUsedAndChangedVariables(java.lang.String, java.lang.String)
	 */
	public void setUsedAndChangedVariables (String usedIds, String changedIds);

	/** 
	 * @return the alertType code
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getAlertTypeCode()
	 */
	public String getAlertTypeCode();

	/** 
	 * @return the alertReason
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getAlertReason()
	 */
	public String getAlertReason();

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setAlertReason(java.lang.String)
	 */
	public void setAlertReason(String alertReason);

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setAlertTypeCode(java.lang.String)
	 */
	public void setAlertTypeCode(String alertType);

	/**
	 * @param lastUpdateUser
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setLastUpdateUser(java.lang.String)
	 */
	public void setLastUpdateUser(String lastUpdateUser);

	/**
	 * @param lastUpdateTimestamp
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setLastUpdateTimestamp(java.util.Date)
	 */
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp);

	/**
	 * @param type the order type
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setExecutionOrderType(Integer)
	 */
	public void setExecutionOrderType(Integer type);

	/**
	 * @return the type of field used for ordering
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getExecutionOrderType()
	 */
	public Integer getExecutionOrderType ();

	/**
	 * @param priority the order priority
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setExecutionOrderPriority(Integer)
	 */
	public void setExecutionOrderPriority(Integer priority);

	/**
	 * @return the priority used in the order type
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getExecutionOrderPriority()
	 */
	public Integer getExecutionOrderPriority ();

	/**
	 * @return the import messages from the last rule import
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getImportMessages ()
	 */
	public Set <String> getImportMessages ();

	/**
	 * @param importMessages the messages from the last import of this rule.
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#setImportMessages (Set <String>)
	 */
	public void setImportMessages (Set <String>  importMessages);

	/**
	 * @param message one the message as a string
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#addImportMessage(String)
	 */
	public void addImportMessage (String message);

	/**
	 * @return the name of the execution order type
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getExecutionOrderTypeNamePrefix()
	 */
	public String getExecutionOrderTypeNamePrefix ();

	/**
	 * Gives access to the RuleSyntaxChecker held with this rule item.
	 */
	public RuleSyntaxChecker getChecker ();

	/**
	 * Sets the RuleSyntaxChecker held with this rule item.
	 */
	public void setChecker (RuleSyntaxChecker checker);

    /**
     * @param multiOrgNodeId - the id of the multi-org tenant with which this rule will be
     * associated
     */
    public void setMultiOrgNodeId(Integer multiOrgNodeId);

    /**
	 * @return Returns the multiOrgNodeId.
	 */
	public Integer getMultiOrgNodeId();
	
	/**
	 * @return Returns the businessUnitId.
	 */
	public Long getBusinessUnitId();

	/**
	 * @param businessUnitId The businessUnitId to set.
	 */
	public void setBusinessUnitId(Long businessUnitId);

	/**
	 * @return the businessUnitItem
	 */
	public BusinessUnitItem getBusinessUnitItem();

	/**
	 * @param businessUnitItem
	 */
	public void setBusinessUnitItem(BusinessUnitItem businessUnitItem);		

	/**
	 * @return the multi-org tenant specific rule fired slot list
	 */
	public List<RuleFiredSlot> getRuleFiredSlots();

	/**
	 * @param ruleFiredSlots
	 */
	public void setRuleFiredSlots(List<RuleFiredSlot> ruleFiredSlots);
	
	/**
	 * @param ruleId
	 * @return the multi-org tenant's rule fired slot
	 */
	public RuleFiredSlot getRuleFiredSlot(Integer ruleId);

	/**
	 * @return get the map of multi-org tenant specific RuleFiredSlotItems
	 */
	public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId();
	
}
