package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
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

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

/**
 * Contract for reading and changing rules, components, segments, fields and transaction types.
 * Most methods declare ServiceException. Many that save, update or delete also declare
 * OptimisticLockException, which callers must handle on its own.
 */
public interface RuleRepositoryService {

	/**
	 * Lookups of this service by name must use this exact string. Changing it changes the name
	 * every such lookup needs.
	 */
	public static final String BEAN_NAME = "ruleRepositoryService";

	/**
	 * Fetch a repository rule for a given rule identifier.
	 */
	public RuleItemImpl getRepositoryRule(Integer ruleId) throws ServiceException;

	/**
	 * Fetch the ancestor rules of a given rule.
	 * 
	 * @param ruleId The rule identifier
	 * @return A collection of returned {@link RuleDependencyImpl} items
	 * @throws ServiceException if a problem occurs while accessing the repository
	 */
	public List<RuleDependencyImpl> getRuleDependencies(Integer ruleId) throws ServiceException;

	/**
	 * Add a rule to the rules repository.
	 * 
	 * @param ruleName The rule name
	 * @param ruleType The rule type
	 * @param businessUnitItem The business unit to associate with the rule
	 * @param linkedRuleId The linked rule ID
	 * @return A RuleItem instance
	 * @throws ServiceException if a problem occurs while accessing the repository or adding the rule
	 */
	public RuleItem addRule(String ruleName, RuleType ruleType, BusinessUnitItem businessUnitItem, Integer linkedRuleId) throws ServiceException;

	/**
	 * Save a rule item to the repository.
	 * 
	 * @param ruleItem The rule item to be saved
	 * @return The saved (persistent) rule item
	 * @throws ServiceException if a problem occurs while accessing the repository or saving the rule item
	 * @throws OptimisticLockException if an optimistic lock occurred while changing the item in the repository
	 */
	public RuleItem saveItem(RuleItem ruleItem) throws ServiceException, OptimisticLockException;

	/**
	 * Save a rule item to the repository.
	 * 
	 * @param ruleItem The rule item to be saved
	 * @param note The text of a note to be saved
	 * @return The saved (persistent) rule item
	 * @throws ServiceException if a problem occurs while accessing the repository or saving the rule item
	 * @throws OptimisticLockException if an optimistic lock occurred while changing the item in the repository
	 */
	public RuleItem saveItem(RuleItem ruleItem, String note) throws ServiceException, OptimisticLockException;

	/**
	 * Rule id and both rule types are passed as strings, not as Integer and RuleType like most
	 * methods here. executionOrderChanged is passed by the caller rather than worked out from the
	 * arguments.
	 */
	public String updateRulePriority(String ruleId, String ruleType, String targetRuleType, boolean executionOrderChanged) throws ServiceException;

	/**
	 * Acquire the rule fired slots for a rule item that is being saved to the repository.
	 * 
	 * @param ruleItem The rule item for which rule fired slots are to be acquired 
	 * @throws ServiceException if a problem occurs while accessing the repository or acquiring its rule fired slots
	 */
	public void acquireRuleSlots(RuleItem ruleItem) throws ServiceException;

	/**
	 * Fetch the saved template texts used by a given rule.
	 * 
	 * @param ruleItem The rule whose templates are to be fetched
	 * @return A list of template texts
	 */
	public List<String> getSavedTemplateTextsForRule(RuleItem ruleItem);

	/**
	 * Fetch a business unit item for a given business unit identifier.
	 */
	public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws ServiceException;

	/**
	 * Fetch the change history of a given rule.
	 * 
	 * @param ruleHeaderId A numeric unique identifier (header identifier) of the rule
	 * @param locale The locale to use
	 * @return A list of {@link RuleItemNoteImpl} items 
	 * @throws ServiceException if a problem occurs while accessing the repository or fetching the rule history
	 */
	public List<RuleItemNoteImpl> getRuleHistory(Integer ruleHeaderId, Locale locale) throws ServiceException;

	/**
	 * Fetch a list containing one entry per rule that satisfies the specified search parameters.
	 * 
	 * @param defaultSortOrder The default sort order
	 * @param matchConstraints The search constraints
	 * @return The matching rule list entries
	 */
	public List<RuleItemListEntry> getAllRulesMatching(String defaultSortOrder, MatchConstraints matchConstraints) throws ServiceException;

	/**
	 * Fetch an ordered list of rules, using the implicit execution sequence among the rules in the set of input rules.
	 * 
	 * @param ruleItems A list of input rules
	 * @param orderedRules A list to which the ordered rules are to be appended
	 * @throws AuthorizationException if the user does not have permission to access the target rule collection
	 */
	public void getRuleListEntriesInExecutionOrder(List<RuleItemListEntry> ruleItems, List<RuleItemListEntry> orderedRules, String exportFolder, Long immediateSourceWorkflowId) throws AuthorizationException;

	/**
	 * Fetch an ordered list of rules, using the implicit execution sequence among the rules in the set of input rules.
	 * 
	 * @param ruleItems A list of input rules
	 * @param orderedRules A list to which the ordered rules are to be appended
	 * @throws AuthorizationException if the user does not have permission to access the target rule collection
	 */
	public void getRulesInExecutionOrder(RuleType ruleType, List<RuleItem> ruleItems, List<RuleItem> orderedRules, String exportFolder) throws AuthorizationException;

	/**
	 * Test the specified source workflow for unsatisfied rule dependencies.
	 * 
	 * @param ruleIds A Collection of rules to be checked
	 * @param sourceWorkflow The source workflow
	 * @throws ServiceException in case of a problem testing the specified workflow
	 */
	public void testSourceWorkflowForUnsatisfiedDependencies(Collection ruleIds, Workflow sourceWorkflow) throws ServiceException;

	/**
	 * Test the specified target workflow for bad dependencies.
	 *
	 * @param ruleItems A collection of rule items to check for bad dependencies
	 * @param targetWorkflow The target workflow
	 * @throws ServiceException in case of a problem testing the specified workflow
	 */
	public void testTargetWorkflowForBadDependencies(Collection<RuleItem> ruleItems, Workflow targetWorkflow) throws ServiceException;

	/**
	 * Test the dependencies of a rule against the specified target workflow.
	 *
	 * @param ruleItem A <tt>RuleItem</tt> instance
	 * @param targetWorkflow The target workflow
	 * @param stopAfterFirstFailure Whether to stop searching for errors after finding the first one
	 * @param failures A place to store rules that contain broken rule dependencies
	 * @param dependenciesTested A place to store the dependent rules that have been tested
	 */
	public void testTargetWorkflowDependencies(RuleItem ruleItem, Workflow targetWorkflow, boolean stopAfterFirstFailure, List failures, List dependenciesTested) throws ServiceException;

	/**
	 * Fetch the stock transaction types that are associated with a given transaction type.
	 * 
	 * @param transactionDefinitionItem A transaction definition item for which stock transaction types are to be fetched 
	 * @return A list of transaction definition items for the stock transaction types
	 * @throws ServiceException if a problem occurs while fetching the transaction types
	 */
	public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transactionDefinitionItem) throws ServiceException;

	/**
	 * @param businessUnitId The business unit identifier
	 * @return A Map containing AlertType items
	 */
	public Map<String, AlertType> getAllAlertTypeInfo(Integer businessUnitId);

	/**
	 * Fetch a component item for a given component name or id.
	 * 
	 * @param name The component name
	 * @param id The component id
	 * @return A component item
	 */
	public Component getComponent(String name, String id);

	/**
	 * Fetch a list of component identifiers for a given rule.
	 *
	 * @param ruleId The rule identifier
	 * @return A List of component identifiers
	 */
	public List<Long> getComponentIdsForRuleId(String ruleId);

	/**
	 * Fetch a list of components with given names.
	 * 
	 * @param names An array of Strings, each containing the name of a component
	 * @return A list of components
	 */
	public List<Component> getComponents(String[] names);

	/**
	 * Fetch a list containing <tt>Component</tt> items for all components in the repository.
	 * 
	 * @return A list containing a <tt>Component</tt> item for each component in the repository
	 */
	public List<Component> getComponents();

	/**
	 * Fetch a Map of Sets containing the components required to reference a given component.
	 * 
	 * @return A Map with a component name as a key and the set of components it requires as a value
	 */
	public Map<String, Set<String>> getRequisiteComponents() throws ServiceException;

	/**
	 * Fetch a Set containing batch-related fields.
	 * 
	 * @return A set of strings containing field names 
	 */
	public Set<String> getBatchRelatedFields() throws ServiceException;

	/**
	 * Fetch a list of wrapped batch keys.
	 * 
	 * @return A list of strings containing batch keys
	 */
	public List<String> getBatchKeysWrapped() throws ServiceException;

	/**
	 * Fetch the expressions that identify batch header and trailer records.
	 *
	 * @return A List of Strings containing batch header-trailer expressions
	 */
	public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

	/**
	 * Fetch the components on which a given component depends.
	 * 
	 * @param name A component name
	 * @return A string describing the referenced components
	 */
	public String getRequisiteComponents(String name) throws ServiceException;

	/**
	 * Fetch the components on which the given components depend.
	 * 
	 * @param components A list of components
	 * @return A list of the referenced components
	 */
	public List<Component> getRequisiteComponents(List<Component> components) throws ServiceException;

	/**
	 * Fetch the rule items for the selected rule ids.
	 * @param ruleItemSelectionList List of rule ids to be searched
	 * @return List of rule items
	 */
	public List<RuleItemImpl> getRuleItemSelectionForIds(List<Integer> ruleItemSelectionList);

	/**
	 * Identify a set of rules that may be set as prior rules on the given rule.
	 * 
	 * @param ruleItem The rule for which prior rules are searched
	 * @throws ServiceException in case of a data access problem
	 */
	public void getPossibleRulePriors(RuleItem ruleItem, List<RuleItemImpl> possibleRulePriors, List<RuleItemImpl> availableRulePriors, 
			List<RuleItemImpl> ruleDependencyNotValid, List<RuleItemImpl> rulesInPromotionOrder) throws ServiceException;

	/**
	 * Add a rule to the dependent rule list of an ancestor rule.
	 * 
	 * @param ruleItem The dependent rule
	 * @return The added dependency
	 * @throws ServiceException in case of a problem accessing the business rules repository
	 */
	public RuleDependency addDependentRule(RuleItem ruleItem) throws ServiceException;

	/**
	 * Return the rules in estimation execution order.
	 *
	 * @param ruleItems The rules to order
	 * @return A list of rules in the estimation execution order
	 */
	public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> ruleItems, Long rulestePilotId) throws ServiceException;

	/**
	 * Return the production rules in estimation execution order.
	 *
	 * @param ruleItems The rules to order
	 * @return A list of rules in the estimation execution order
	 */
	public List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> ruleItems, Long modelId) throws ServiceException;


	/**
	 * Return the rule test execution order for the specified workflow.
	 * 
	 * @param workflowName A workflow name
	 * @param workflowId The selected workflow
	 * @return A list of rules in the rule test execution order
	 */
	public List<RuleItem> getRulesInRuleTestExecutionOrder(String workflowName, Long workflowId) throws ServiceException;

	/**
	 * Return the list of rules together with the rules they depend on, for export.
	 * 
	 * @param rules A collection of rules
	 * @return A list of rules in the export family
	 */
	public List<RuleItem> getRulesInExportFamily(Collection<RuleItem> rules, Workflow exportWorkflow, Long workflowId) throws ServiceException;

	/**
	 * Return the rules in promotion order.
	 *
	 * @param rules A collection of rules
	 * @return A list of rules in promotion order
	 */
	public List<RuleItem> getRulesInPromotionOrder(Collection rules, Workflow promotionWorkflow, Long workflowId) throws ServiceException;

	/**
	 * @return A List of Maps representing the organization nodes
	 */
	public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException;

	/**
	 * Create a new rule variable object.
	 */
	public RuleVariable newRuleVariable(Integer ruleHeaderId, String parameterName, String variableName) throws ServiceException;

	/**
	 * Given a collection of rule ids, return a list of RuleItems.
	 *
	 * @param ruleItemsIds The rule item ids to retrieve
	 * @return A list of RuleItems
	 */
	public List<RuleItem> getRuleItems(Collection<Integer> ruleItemsIds) throws ServiceException;

	/**
	 *  Used to get a list of RuleItemListEntrys for the given list of rule ids.
	 *
	 * @param ruleIdsList rule IDs
	 * @return a list of RuleItemListEntrys
	 */
	public List<RuleItemListEntry> getRuleListEntryForIds ( List<Integer> ruleIdsList );

	/**
	 * Delete the specified rules from the repository.
	 *
	 * @throws ServiceException in case of a problem accessing the repository or deleting any of the selected items
	 */
	public void deleteRules(Collection<RuleItem> repositoryRules, Enumeration<Locale> userLocales) throws ServiceException, OptimisticLockException;

	/**
	 * Return a RuleItemListEntry object
	 *
	 * @param ruleHeaderId item header identifier
	 * @param ruleId item identifier
	 */
	public RuleItemListEntry getRepositoryRule(Integer ruleHeaderId, Integer ruleId) throws ServiceException;


    /**
     * This overload takes only the rule id and returns a RuleItemListEntry.
     * getRepositoryRule(Integer) returns a RuleItemImpl for the same kind of id, and
     * getRepositoryRule(Integer, Integer) also needs the header id.
     */
    public RuleItemListEntry getRepositoryRuleById (Integer ruleId) throws ServiceException;

	 /**
	  * Fetch the repository rule items matching the given criteria.
	  * 
	  * @param workflows The workflows to search
	  * @param searchConditions The selection criteria
	  * @param orderBy The sort order
	  * @param getTotalOnly A boolean flag indicating if only the total should be fetched
	  * @param businessUnitList The related business units
	  * @return List of RuleItems for the UI to display in the repository
	  */
	 public List getItems (Workflow[] workflows, String searchConditions, Long orderBy, boolean getTotalOnly, String businessUnitList) throws ServiceException;


	/**
	 * Export the specified rules. 
	 * 
	 * @param rules A collection of RuleItem items to be exported 
	 * @return String This String contains the archive
	 * @throws ServiceException if a problem occurs while constructing the export document.
	 */
	public String exportRules(Collection<RuleItem> rules, Workflow workflow, Long workflowId) throws ServiceException;

	/**
	 * Import an XML export document into the repository.
	 *
	 * @return Status information about any errors found when importing an archive
     */
	public RuleImportStatus importRules(Document document, BusinessUnitItem businessUnitItemFromUser, Locale locale)
		throws ServiceException, OptimisticLockException;

	/**
	 * Sets the last deployed date for the given rules
	 */
	public void setRuleDeployedDate(List<RuleItemListEntry> rules);	

	/**
	 * Get the rules belonging to a build id.
	 *
	 * @param buildId The build id for the rules to be searched for
	 * @return List of rules in the build
	 * @throws ServiceException if a problem occurs accessing the repository
	 */
	public List<RuleItemListEntry> getRulesInBuild( Integer buildId ) throws ServiceException;

	/**
	 * Takes the same two transaction type strings as getTxns, as strings rather than
	 * TransactionType items.
	 */
	public List<Map<String, Object>> getListOfFields(String selectedTransactionType, String selectedCRPTransactionType) throws ServiceException;

	/**
	 * Both segment and field are plain strings. The raw List return type leaves the element type
	 * to the implementation, so callers must cast.
	 */
	public List getUVRules(String segment, String field) throws ServiceException;

	/**
	 * Fetch the transactions for the segment and period selected by the user.
	 * @param segmentId The code for the segment to fetch
	 * @param reviewStatusId The review status id
	 * @param startDate The start date of the interval of interest
	 * @param endDate The end date of the interval of interest
	 * @return A List of Maps where each map is a transaction record.
	 */
	public List<Map<String, Object>> getTxns(String selectedTransactionType,
											 String selectedCRPTransactionType,
											 String segmentId,
											 String reviewStatusId,
											 String startDate,
											 String endDate,
											 RulesService rulesService) throws ServiceException;


	/**
	 * Return the length of a segment
	 */
	public Integer getSegmentLength(String segmentId) throws ServiceException;

	/**
	 * Fetch a segment definition item for a given segment.
	 *
	 * @param segmentId A segment id
	 * @return A {@link com.ralnoro.finserv.common.ags.metadata.SegmentDefinition} item
	 */
	public SegmentDefinition getSegmentForTenant(String segmentId) throws ServiceException;

	/**
	 * Fetch a segment definition item for a given segment ID.
	 * @param segmentId A segment id
	 * @return A segment definition item
	 */
	public SegmentDefinition getSegmentForSegId(String segmentId);

	/**
	 * Construct a List of FieldDefinition items for the specified range of fields of a segment.
	 *
	 * @param segmentDefinition (in) - A segment definition item
	 * @param startIndex (in) - The start index in the list of fields
	 * @param count (in) - The number of fields to process
	 * @return List of FieldDefinitions
	 */
	public List<FieldDefinition> getFieldsForSegmentDefinition(String segmentId, SegmentDefinition segmentDefinition, int startIndex, int count) throws com.ralnoro.finserv.common.security.authorization.AuthorizationException;

	/**
	 * Of the getFieldTypes overloads, only this one takes a String segment id. It is also the only
	 * one that declares no ServiceException, so callers are not made to handle one.
	 */
	public List<FieldType> getFieldTypes(String segmentId);

	/**
	 * Fetch a List of FieldType items for a given transaction type.
	 *
	 * @param transactionType (in) - A transaction type whose fields are to be fetched
	 * @return List of FieldType items found for the transaction type
	 * @throws ServiceException in case of any problem fetching the field types
	 */
	public List<FieldType> getFieldTypes(TransactionType transactionType, Integer segmentId, Long orderBy, Filter<FieldType> filter, String businessUnitList) throws ServiceException ;

	/**
	 * Fetch a List of FieldType items for a given transaction type.
	 *
	 * @param transactionTypeId The ID of the transaction type
	 * @param filter Filter for the field types
	 * @return List of FieldTypes found
	 * @throws ServiceException in case of any problem fetching the fields
	 */
	public List<FieldType> getFieldTypes(Long transactionTypeId, Integer segmentId, Integer businessUnitId, Filter<FieldType> filter, String businessUnitList)
			throws ServiceException ;

	/**
	 * Fetch the fields given the field ids
	 * @param fieldIds List of field ids to fetch
	 * @return List of FieldType items
	 * @throws ServiceException
	 */
	public List<FieldType> getFieldTypes(List<Long> fieldIds) throws ServiceException;

	/**
	 * Fetch a List of TransactionType items for a given Business Unit id.
	 *
	 * @param businessUnitId A Business Unit id
	 * @return List of transaction types
	 * @throws ServiceException in case of any problem fetching the transaction types
	 */
	public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException;

	/**
	 * Transaction types come in as a single string, unlike getTransactionTypes, which takes only
	 * the business unit id.
	 */
	public List<Map<String, Object>> getTransactionList(String allTransactionTypes, Long businessUnitId) throws ServiceException;

	/**
	 * Fetch a TransactionDefinition item.
	 *
	 * @param transactionDefinitionId The ID of a transaction type
	 * @return A TransactionDefinition item
	 * @throws ServiceException in case of a problem fetching the transaction item
	 */
	public TransactionDefinition getTransactionDefinition(Long transactionDefinitionId) throws ServiceException;

	/**
	 * Set the Business Unit for the given stock transaction types.
	 *
	 * @param mergeTranNames Transaction names whose Business Unit is to be set
	 * @throws ServiceException on failure
	 * @throws OptimisticLockException on an optimistic lock failure
  	 */
	public void saveStockTransactionBusinessUnit(List<String> mergeTranNames) throws ServiceException, OptimisticLockException;

	/**
	 * Create a TransactionDefinition for a new transaction type.
	 *
	 * @param businessUnit The Business Unit belonging to this new transaction type
	 * @param newTransactionName The name of the new transaction to create under the given business unit
	 * @return The created TransactionDefinition item
	 * @throws ServiceException in case of a problem creating the transaction item
	 */
	public TransactionDefinition createTransactionType(BusinessUnitItem businessUnit, String newTransactionName) throws ServiceException;

	/**
	 * Create a transaction type for a given TransactionDefinition.
	 *
	 * @param transactionDefinition The transaction definition item to create
	 * @throws ServiceException in case of a problem creating the transaction item
	 * @throws OptimisticLockException on an optimistic lock failure
	 */
	public String createTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

	/**
	 * Update an existing transaction type.
	 *
	 * @param transactionDefinition The transaction type to update
	 * @throws ServiceException in case of a problem updating the transaction item
	 * @throws OptimisticLockException on an optimistic lock failure
	 */
	public void saveTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

	/**
	 * Delete a transaction type.
	 *
	 * @param transactionDefinition The transaction type to delete
	 * @throws ServiceException in case of a problem deleting the transaction definition
	 * @throws OptimisticLockException on an optimistic lock failure
	 */
	public List deleteTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

	/**
	 * Fetch the table names associated with a transaction definition item.
	 *
	 * @param transactionDefinitionId The transaction definition to examine
	 * @return A list containing the table names
	 * @throws ServiceException in case of a problem fetching the table names
	 */
	public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transactionDefinitionId)  throws ServiceException;

	/**
	 * Create a repository rule from a rule item.
	 *
	 * @param ruleItem The rule item to be created
	 * @throws ServiceException if a problem occurs while saving the rule item
	 * @throws OptimisticLockException on an optimistic lock failure
	 * @return The created rule item
	 */
	public RuleItemImpl createRule(RuleItemImpl ruleItem) throws ServiceException, OptimisticLockException;


	/**
	 * Fetch decoded transactions.
	 *
	 * @return A List of Maps containing transaction details
	 * @throws ServiceException on failure
	 */
	public List<Map<String, Object>> getDecodedTransactions(Collection<String> segmentId,Collection<String> startDate,Collection<String> endDate, int totalCount,TransactionType... transactionTypeId) throws ServiceException;

	/**
	 * Fetch the action list.
	 *
	 * @throws ServiceException on failure
	 * @throws OptimisticLockException on an optimistic lock failure
  	 */
	public List getActionList() throws ServiceException, OptimisticLockException;

	/**
	 * Fetch the actions for a transaction type.
	 *
	 * @param transactionTypeId The ID of the transaction type
	 * @throws ServiceException on failure
	 * @throws OptimisticLockException on an optimistic lock failure
  	 */
	public List getTransactionActionList(Long transactionTypeId) throws ServiceException, OptimisticLockException;

	/**
	 * Save the selected action values for a transaction type.
	 *
	 * @throws ServiceException on failure
	 * @throws OptimisticLockException on an optimistic lock failure
  	 */
	public void saveTransactionActions(List<String> actionList, Long transactionTypeId) throws ServiceException, OptimisticLockException;

	/**
	 * Fetch the actions used by rules.
	 *
	 * @throws ServiceException on failure
  	 */
	public List getActionsUsedByRules(Long businessUnitId)  throws ServiceException;

	/**
	 * Fetch the transaction types used by rules.
	 *
	 * @throws ServiceException on failure
  	 */
	public List getTxnTypesUsedByRules(Long txnTypeId, Long lockedBy) throws ServiceException;

	/**
	 * Save the model and model score of a rule.
	 *
	 * @param ruleItem The rule whose model score is to be saved
	 * @throws ServiceException on failure
  	 */
	public void saveNewRuleModelScore(RuleItem ruleItem, Long analyticFunctionId, Long analyticScoreId) throws ServiceException;


	/**
	 * Add a base rule.
	 *
	 * @return The added base rule
	 * @throws ServiceException on failure
	 */
	public BaseRule addBaseRule() throws ServiceException;


	/**
	 * Fetch the transaction type dictionary for a business unit.
	 */
	public Map<Integer, List<Integer>> getTransactionTypeDictionary(Long businessUnitId);


	/**
	 * Unlike createRule, this returns nothing and declares no OptimisticLockException. It may
	 * throw UnavailableRuleFiredSlotException as a separate checked exception, and
	 * AuthorizationException is named by its full package.
	 */
	public void createItem(RuleItemImpl ruleItem) throws com.ralnoro.finserv.common.security.authorization.AuthorizationException, UnavailableRuleFiredSlotException, ServiceException;


	/**
	 * Check whether a transaction type duplicates an existing one.
	 *
	 * @param transactionDefinition The transaction definition to check
	 * @param businessUnitIdFromUser The selected business unit
	 * @return The resulting TransactionDefinition item
	 * @throws ServiceException in case of a problem fetching any item from the repository
	 */
	public TransactionDefinition checkForDuplicates(TransactionDefinition transactionDefinition, BusinessUnitItem businessUnitIdFromUser, Map<Integer,List<Integer>> stockRuleIdsBySomething) throws ServiceException;

	/**
	 * Fetch a Map of component ids by transaction type field.
	 */
	public Map<String, List<Long>> getComponentMapByTranTypeField();

	/**
	 * Create a transaction type.
	 *
	 * @param transactionDefinition The transaction definition
	 * @param businessUnitIdFromUser The selected business unit
	 * @param options Creation options
	 * @throws ServiceException
	 */
	public String createTransactionType(TransactionDefinition transactionDefinition, BusinessUnitItem businessUnitIdFromUser, Map options) throws ServiceException;

	/**
	 * Fetch a RuleItem for a given rule and optionally add edit tracking attributes to it.
	 *
	 * @param ruleId The identifier of the rule to be fetched
	 * @param addEditTracking A flag indicating whether the rule is being fetched for editing
	 * @return A RuleItem instance
	 * @throws ServiceException if a problem occurs while accessing the repository
	 */
	public RuleItemImpl getRepositoryRuleItem(Integer ruleId, boolean addEditTracking) throws ServiceException;

	/**
	 * Fetch a RuleItem for a given rule.
	 *
	 * @param headerId The header identifier of the rule to be fetched
	 * @param ruleId The rule identifier
	 * @return A RuleItem instance
	 * @throws ServiceException if a problem occurs while accessing the repository
	 */
	public RuleItem getRepositoryRuleItem(Integer headerId, Integer ruleId) throws ServiceException;

	/**
	 * Update the rules described by the given list entries.
	 *
	 * @param ruleListEntries The rule list entries
	 * @return The updated rule items
	 * @throws ServiceException if a problem occurs while accessing the repository
	 * @throws OptimisticLockException if the rule has been previously modified
	 */
	 public List<RuleItem> updateRules(RuleItemListEntryImpl... ruleListEntries) throws ServiceException,ValidatorException, OptimisticLockException;


	/**
	 * Set the weak dependency rules of a rule.
	 *
	 * @param ruleId The rule item for which weak dependencies are to be set
	 */
	public void setWeakDependencyRules(RuleItemImpl ruleId);

	/**
	 * To get the collection of rule dependencies.
	 *
	 * @param workflowName The selected workflow name
	 * @param ruleId The rule ID
	 * @return A Collection of RuleDependencyImpl object
	 * @throws RestException on failure
	 * @throws ServiceException on failure
	 */
	public Collection<RuleDependencyImpl> getRuleDependencies(String workflowName, Integer ruleId)
			throws RestException, ServiceException;

	/**
	 * Fetch the rule variables of the selected rule.
	 *
	 * @param ruleId Rule ID
	 * @throws RestException on failure
	 * @throws ServiceException on failure
	 */
	public String getRuleVariables(String target, Integer ruleId, HttpServletRequest workflowIdReq)
			throws RestException, ServiceException;




    /**
     * Update the metric list of the given rules.
     * 
     * @param metricName The metric name
     * @param rules The rules to update
     */
     public List<RuleItemImpl> updateRuleMetricList(String metricName, List<RuleItemImpl> rules);


	/**
	 * Set the rule dependencies for a collection of rule items
	 *
	 * @param ruleItems The rule items for which rule dependencies are to be set
	 */
	 public void setRuleDependencies(Collection<RuleItemImpl> ruleItems) throws ServiceException;

	/**
	 * Set the legal prerequisite rules for the given rule items.
	 *
	 * @param ruleItems The rule items to process
	 * @throws ServiceException if a problem occurs while accessing the repository
	 */
	 public void setLegalPreReqRules(List<RuleItemImpl> ruleItems) throws ServiceException;

}
