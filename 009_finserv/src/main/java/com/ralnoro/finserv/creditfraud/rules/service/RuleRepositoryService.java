package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.ItemImportMessage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * Repository access for rules, components, segments and transaction types, registered under
 * BEAN_NAME.
 */
public interface RuleRepositoryService
{

	public static final String BEAN_NAME = "ruleRepositoryService";


    /**
     * Moves ruleId to follow priorRuleId within ruleSetId and returns a String result.
     */
    public String updateRulePriority(String ruleId, String priorRuleId, String ruleSetId, boolean disableAuthorizationCheck) throws ServiceException;

    public List<RuleDependencyImpl> getRuleDependencies(Integer ruleId) throws ServiceException;

    /**
     * Adds the rule item to the repository.
     * @param ruleName The rule item name
     * @param ruleType The rule item rule type
     * @param businessUnitItem The business unit
     * @param familyId the ID of the family into which the rule should be added
     * @return RuleItem
     * @throws ServiceException
     */
    public RuleItem addRule(String ruleName, RuleType ruleType,
            BusinessUnitItem businessUnitItem, Integer familyId) throws ServiceException;

    /**
     * Retrieve the rule to edit from the repository.
     * @param ruleId
     * @return ruleItem
     * @throws ServiceException
     */
    public RuleItem getRepositoryRule(Integer ruleId) throws ServiceException;

    /**
     * Save the rule item to the repository.
     * @param ruleItem
     * @return RuleItem
     * @throws ServiceException, OptimisticLockException
     */
	public RuleItem saveItem(RuleItem ruleItem) throws ServiceException, OptimisticLockException;
	        
    /**
     * Save the rule item to the repository.
     * @param ruleItem
     * @param username Username performing the save
     * @return RuleItem
     * @throws ServiceException, OptimisticLockException
     */
    public RuleItem saveItem(RuleItem ruleItem, String username) throws ServiceException, OptimisticLockException;

    /**
     * Takes the concrete RuleItemImpl rather than the RuleItem interface, so callers holding only
     * the interface must have an implementation instance.
     */
    public void addReplicatedUserVariablesToRule(RuleItemImpl ruleItem) throws ServiceException;

    /**
     * Declares only ServiceException. createItem declares UnavailableRuleFiredSlotException
     * separately.
     */
    public void acquireRuleSlots(RuleItem ruleItem) throws ServiceException;

    /**
     * Fails with OptimisticLockException when the stored rule has changed since the caller read
     * it. deleteRules is the bulk form.
     */
    public void deleteRule(RuleItem ruleItem, Enumeration<Locale> locales) throws ServiceException,
        OptimisticLockException;

    public List<String> getSavedTemplateTextsForRule(RuleItem ruleItem);
    
    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws ServiceException;
    
    public List<RuleItemListEntry> getRuleHistory(Integer ruleId) throws ServiceException;

    public List<RuleItemListEntry> getAllRulesMatching(String username, MatchConstraints
        matchConstraints) throws ServiceException;

    /**
     * Returns nothing: the ordered result is written into orderedEntries, which the caller
     * supplies; ruleEntries is the input. Declares only AuthorizationException.
     */
    public void getRuleListEntriesInExecutionOrder(List<RuleItemListEntry> ruleEntries,
        List<RuleItemListEntry> orderedEntries, String username, Long businessUnitId)
        throws AuthorizationException;

    /**
     * Same output-list pattern as above: orderedRules receives the result for rules of the given
     * ruleType.
     */
    public void getRulesInExecutionOrder(RuleType ruleType, List<RuleItem> rules, List<RuleItem>
        orderedRules, String username) throws AuthorizationException;

    /**
     * Reports problems only by throwing ServiceException; there is no return value to check.
     */
    public void testSourceWorkflowForUnsatisfiedDependencies(Collection rules, Workflow workflow)
        throws ServiceException;

    /**
     * Same contract as the source check: a failure is signalled by ServiceException, and normal
     * return means no bad dependency was found.
     */
    public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rules, Workflow workflow)
        throws ServiceException;

    /**
     * dependencies and messages are output lists filled by the call. The caller passes them in and
     * reads them afterwards.
     */
    public void testTargetWorkflowDependencies(RuleItem ruleItem, Workflow targetWorkflow,
        boolean checkDependencies, List dependencies, List messages) throws ServiceException;  

    
	

	public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transactionDefinition) throws ServiceException;

	/**
	 * Get hash map of id -> AlertType for all alert types in the db
	 * @return hash map of id -> AlertType
	 * @throws ServiceException
	 */
	public Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException;
		
	/**
	 * @param componentName
	 * @param actionName
	 * @return the matching component
	 */
	public Component getComponent(String componentName, String actionName);
	
	/**
	 * @param ruleId
	 * @return ids for search groups user for selected rule 
	 */
	public List<Long> getComponentIdsForRuleId(String ruleId);

    /**
     * Returns a list of components given their names.
     * @param names The list of component names to return
     * @return the matching components
     */
	public List<Component> getComponents(String[] names);

	/**
	 * @return all components
	 */
	public List<Component> getComponents();

    /**
     * The no-argument form returns component name to requisite names. The String overload below
     * returns a single String, and the List overload returns expanded Component objects.
     */
    public Map<String, Set<String>> getRequisiteComponents() throws ServiceException;

    public Set<String> getBatchRelatedFields() throws ServiceException;
    
    // get batch key tokens (totals-related fields must be folded in if we are batch-aggregate...
    public List<String> getBatchKeysWrapped() throws ServiceException;

    // get tokens representing a header/trailer of a segment
    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

    /**
	 * Given a component name, return the components that are requisite to it
	 * @param component
	 * @return the requisite components for the given component
	 */
	public String getRequisiteComponents(String component) throws ServiceException;


	/**
	 * Given a component list, expand it to include all required components
	 * @param components
	 * @return the expanded component list
	 */
	public List<Component> getRequisiteComponents(List<Component> components) throws ServiceException;

    /**
     * Returns the concrete RuleItemImpl and declares no checked exception, unlike getRuleItems,
     * which takes any Collection.
     */
    public List<RuleItemImpl> getRuleItemForIds(List<Integer> ruleIds);

    /**
     * candidates, priors, ruleSets and errors are all output lists filled in place; nothing is
     * returned.
     */
    public void getPossibleRulePriors(RuleItem ruleItem, List candidates, List priors, List ruleSets, List errors) throws ServiceException;

    public RuleDependency addDependentRule(RuleItem ruleItem) throws ServiceException;

    /**
     * The Prod variant below has the same signature. Both return a new ordered list rather than
     * filling one.
     */
    public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> rules,
        Long businessUnitId) throws ServiceException;

    public List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> rules,
    Long businessUnitId) throws ServiceException;
    
	/**
	 * The first parameter is a String named Workflow, not the Workflow type used by neighbouring
	 * methods.
	 */
	public List<RuleItem> getRulesInRuleTestExecutionOrder(String Workflow, Long businessUnitId) throws ServiceException;
	
	/**
	 * Unlike exportRules, this declares only ServiceException, so it does not report dependency
	 * problems as their own exception types.
	 */
	public List<RuleItem> getRulesInExportFamily(Collection<RuleItem> rules, Workflow workflow, Long businessUnitId)
		throws ServiceException;

	/**
	 * Accepts a raw Collection; elements are expected to be rules, as in the sibling methods.
	 */
	public List<RuleItem> getRulesInPromotionOrder(Collection rules, Workflow workflow, Long businessUnitId)
	    throws ServiceException;
	
	    
    
    /**
     * @return the multi-org nodes
     */
    public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException;

    /**
     * Creates a variable for ruleId from a name and a type given as plain strings.
     */
    public RuleVariable newRuleVariable(Integer ruleId, String varName, String varType) throws ServiceException;  

    /**
     * getRuleItemForIds is the list-based form that declares no checked exception.
     */
    public List<RuleItem> getRuleItems(Collection<Integer> ruleIds) throws ServiceException;

    /**
     * @param ruleIds
     * @return the rule list entries for the given ids
     */
    public List<RuleItemListEntry> getRuleListEntryForIds(List<Integer> ruleIds);
    
    /**
     * @param rules
     * @param locales 
     * @throws ServiceException 
     */
    public void deleteRules(Collection<RuleItem> rules, Enumeration<Locale> locales)
        throws ServiceException, OptimisticLockException;

    
    /**
     * @param ruleId
     * @param businessUnitId
     * @return the rule list entry
     * @throws ServiceException
     */
    public RuleItemListEntry getRepositoryRule(Integer ruleId, Integer businessUnitId) throws ServiceException;
    
    
    /**
     * Keyed by samsRuleId, not the repository rule id used by getRepositoryRule.
     */
    public RuleItemListEntry getRepositoryRuleById(Integer samsRuleId) throws ServiceException;
    
    /**
     * @param workflow
     * @param username
     * @return the matching items
     * @throws ServiceException
     */
    public List getItems(Workflow[] workflow, String username, Long businessUnitId, boolean independentRulesOnly, String sortOrder) throws ServiceException;

    /**
     * Returns the export as a String. Dependency failures arrive as UnsatisfiedDependencyException
     * or CircularDependencyException, separate from ServiceException.
     */
    public String exportRules(Collection<RuleItem> rules, Workflow workflow, Long businessUnitId) throws ServiceException,
    UnsatisfiedDependencyException, CircularDependencyException;

    /**
     * Parses a dom4j Document and returns one message list for the whole import. It can still fail
     * with OptimisticLockException.
     */
    public List<ItemImportMessage> importRules(Document doc, BusinessUnitItem businessUnitItem, Locale locale) throws ServiceException, OptimisticLockException;
    
    /**
     * Sets the rule deployed date on each of the given rule entries.
     * @param ruleEntries
     */
    public void setRuleDeployedDate(List<RuleItemListEntry> ruleEntries);
    
    /**
     * Get all rules in a build and return as List of  RuleItemListEntryImpl
     * @param buildId
     * @return List of rules
     * @throws ServiceException
     */
    public List<RuleItemListEntry> getRulesInBuild(Integer buildId) throws ServiceException;
    
	/**
	 * Get List of fields as maps
	 * @param transactionType
	 * @param segmentName
	 * @return List of fields
	 * @throws ServiceException
	 */
	public List<Map<String,Object>> getListOfFields(String transactionType,String segmentName) throws ServiceException;
	
	/**
	 * Both parameters are passed as raw strings; the result is an untyped List.
	 */
	public List getUVRules(String tableNameWithLibref, String segment_id)throws ServiceException;

	/**
	 * Get the List of Transactions
	 * @param String transactionType, String segmentName, String field, String orderValue, String order, RulesService rService
	 * @return List of Transactions
	 * @throws ServiceException
	 */
	public List<Map<String,Object>> getTxns(String tran_Type, String segId,String field, String orderVal, String order, RulesService rService)
		throws ServiceException;
	

    /**
     * Boxed Integer return for a segment id given as a String.
     */
    public Integer getSegmentLength(String segId) throws ServiceException;

    /**
     * @param segmentName
     * @return the segment definition
     * @throws ServiceException
     */
    public SegmentDefinition getSegmentForTenant(String segmentName) throws ServiceException;

    /**
     * @param segmentId
     * @return the segment definition
     */
    public SegmentDefinition getSegmentForSegId(String segmentId);

    /**
     * Retrieves list of fields for segmentDefinition
     * @param searchString
     * @param segment
     * @param startIndex
     * @param count
     * @return the matching fields
     * @throws AuthorizationException
     */
    public List<FieldDefinition> getFieldsForSegmentDefinition(String searchString,
        SegmentDefinition segment, int startIndex, int count) throws AuthorizationException;
    /**  
     * @param transactionType  
     * @param businessUnitId  
     * @param fieldTypeFilter  
     * @return List<FieldType>  
     * @throws ServiceException  
     */  
    public List<FieldType> getFieldTypes(TransactionType transactionType, Integer businessUnitId, Filter<FieldType> fieldTypeFilter, String sortOrder) throws ServiceException;  

    /**  
     * @param transactionTypeId  
     * @param businessUnitId  
     * @param fieldTypeFilter  
     * @return List<FieldType>  
     * @throws ServiceException  
     */  
    public List<FieldType> getFieldTypes(Long transactionTypeId, Integer businessUnitId, Integer limit, Filter<FieldType> fieldTypeFilter, String sortOrder) throws ServiceException;  

    /**
     * Lookup by id list, separate from the filtered and paged overloads above.
     */
    public List<FieldType> getFieldTypes(List<Long> ids) throws ServiceException;

	/**
	 * @return List of TransactionTypes
	 * @throws ServiceException
	 */
	public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException;
	
	/**
	 * @param segmentName
	 * @return the list of transactions
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getTransactionList(String segmentName, Long businessUnitId) throws ServiceException;
	
	/**
	 * @param id
	 * @return transactionDefinition with id
	 * @throws ServiceException
	 */
	public TransactionDefinition getTransactionDefinition(Long id)throws ServiceException;
	
	/**
	 * Bulk assignment of transactions to a business unit
	 * @param stockTransactionIds list of expanded stock transaction ids
	 * @throws ServiceException 
	 * @throws OptimisticLockException 
	 */
	public void saveStockTransactionBusinessUnit(List<String> stockTransactionIds) throws ServiceException, OptimisticLockException;

	/**
	 * First of three createTransactionType overloads: by name it returns a TransactionDefinition,
	 * while the definition-based forms return a String.
	 */
	public TransactionDefinition createTransactionType(String name)throws ServiceException;
	/**
	 *	Save dynamic transaction component
	 * @param transactionDefinition
	 * @return
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public String createTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

	/**
	 * Declares OptimisticLockException, so a stale definition is rejected rather than overwritten.
	 */
	public void saveTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;
	
	/**
	 * Returns an untyped List rather than void, and can fail on a stale definition.
	 */
	public List deleteTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;
	
	/**
	 * The parameter is spelt transactionDefinion; callers pass it positionally.
	 */
	public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transactionDefinion) throws ServiceException; 

	/**
	 * Add the given rule to the repository.
	 * 
	 * @param ruleItem The rule to add
	 * @return The added rule
	 * @throws ServiceException
	 */
	public RuleItemImpl createRule(RuleItemImpl ruleItem) throws ServiceException,OptimisticLockException;

	/**
	 *  Lookup decoded transactions of the given transaction types
	 * @param fields
	 * @param segIds
	 * @param orderKeys
	 * @param limit
	 * @param tran_types
	 * @return List
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getDecodedTransactions(Collection<String> fields,
	        Collection<String> segIds, Collection<String> orderKeys, int limit, TransactionType... tran_types)
	    throws ServiceException;

	/**
	 * Returns an untyped List and declares OptimisticLockException although it only reads.
	 */
	public List getActionList() throws ServiceException, OptimisticLockException;

	/**
	 * Actions scoped to one segment id, in contrast to the unscoped list above.
	 */
	public List getTransactionActionList(String segId) throws ServiceException, OptimisticLockException;

	/**
	 * Takes the action names for segId; the save can fail with OptimisticLockException.
	 */
	public void saveTransactionActions(List<String> actionNames, String segId) throws ServiceException, OptimisticLockException;

	/**
	 * Scoped by businessUnitId; a List of actions used by rules in that unit.
	 */
	public List getActionsUsedByRules(Long businessUnitId) throws ServiceException;

	/**
	 * Same scope plus a transaction type id.
	 */
	public List getTxnTypesUsedByRules(Long businessUnitId,Long transactionTypeid) throws ServiceException;

    /**
     * Takes no arguments; declares ServiceException only.
     */
    public BaseRule addBaseRule()throws ServiceException;

   	/**
   	 * Declares no checked exception. Its Integer to list-of-Integer map has the same shape
   	 * checkForDuplicates takes.
   	 */
   	public Map<Integer, List<Integer>> getTransactionTypeDictionary(Long businessUnitId);

    /**
     * Separate from createRule: this can fail with UnavailableRuleFiredSlotException or
     * AuthorizationException as well as ServiceException.
     */
    public void createItem(RuleItemImpl ruleItem) throws UnavailableRuleFiredSlotException,
        AuthorizationException, ServiceException;

    /**
     * The dictionary argument has the shape returned by getTransactionTypeDictionary. The result
     * is a TransactionDefinition.
     */
    public TransactionDefinition checkForDuplicates(TransactionDefinition transactionDefinition, Map<Integer, List<Integer>> transactionTypeDictionary)throws ServiceException;

	/**
	 * Maps a String key to a list of Long ids; declares no checked exception.
	 */
	public Map<String, List<Long>> getComponentMapByTranTypeField();
	
    /**
     * Overload that also takes an untyped action map. Unlike the two-argument form, it declares no
     * OptimisticLockException.
     */
    public String createTransactionType(TransactionDefinition transactionDefinition, Map actionList)throws ServiceException;

    /**
     * @param ruleId
     * @return the rule item
     */
	public RuleItem getRepositoryRuleItem(Integer ruleId, boolean b) throws ServiceException;

    /**
     * Method updateRules.
     * @param ruleEntries
     */
    public List<RuleItem> updateRules(RuleItemListEntryImpl... ruleEntries)
        throws ServiceException, ValidatorException, OptimisticLockException;
    
    /**
     * Adds a metric to a RuleItemListEntry.
     * 
     * @param samsRuleId The SAMS metric prefix
     * @param ruleEntries The RuleItemListEntries to which metrics will be added
     * @return The List of updated RuleItemListEntryImpl
     */
    List<RuleItemListEntryImpl> updateRuleMetricList(String samsRuleId, List<RuleItemListEntryImpl> ruleEntries);
}
