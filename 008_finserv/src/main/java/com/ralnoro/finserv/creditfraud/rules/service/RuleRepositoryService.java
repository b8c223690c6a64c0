package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * Service layer interface to handle rule repository functions.
 */
public interface RuleRepositoryService {
    /**
     * Name under which this service is looked up as a bean, in the same way getUser in
     * RulesBaseServiceImpl fetches "authorizationManager" by name from the AppRegistry. Any lookup
     * that uses the literal string instead of this constant stops finding the bean if the value
     * changes, and the compiler will not catch it.
     */
    public static final String BEAN_NAME = "ruleRepositoryService";

    /**
     * Fills in the dates bounding the last 24 hour period.
     *
     * @param current Reference date.
     * @param periodStart Start of the period.
     * @param periodEnd End of the period.
     * @param previousStart Start of the preceding period.
     */
    public void getLast24HourPeriod(Date current, Date periodStart, Date periodEnd, Date previousStart);

    /**
     * Retrieves an existing rule stored in the repository.
     *
     * @param ruleId Rule to be retrieved.
     * @return Matching rule.
     * @throws ServiceException If any error occurs.
     */
    public RuleItem getRepositoryRule(Integer ruleId) throws ServiceException;

    /**
     * Adds a new rule to the repository.
     *
     * @param ruleType Type of the new rule.
     * @param businessUnit Business unit of the new rule.
     * @param ruleOwnerId Owner of the new rule.
     * @return The new rule.
     * @throws ServiceException If any error occurs.
     */
    public RuleItem addRule(RuleType ruleType, BusinessUnitItem businessUnit, Integer ruleOwnerId) throws ServiceException;

    /**
     * Saves an item in the rule repository with no alert element properties. On success the
     * returned object, not the argument, is the one to keep using, because its optimistic lock
     * version and primary key are the ones stored. OptimisticLockException means the item was
     * saved by someone else since it was read. The javadoc below belongs to the two-argument
     * overload, not to this method.
     */
    public RuleRepositoryItem saveItem(RuleRepositoryItem item) throws ServiceException, OptimisticLockException;
    /**
     * Saves an item in the rule repository if the item is an alertExpression
     *
     * @param item Item to be saved.
     * @param alertElementProperties Properties of the alert element to save, if any.
     * @return The saved object with both optimistic lock version and primary key set, if saving succeeded.
     * @throws ServiceException If an unexpected error occurs.
     * @throws OptimisticLockException If optimistic locking is being used and the item was edited concurrently.
     */
    public RuleRepositoryItem saveItem(RuleRepositoryItem item, String alertElementProperties) throws ServiceException, OptimisticLockException;

    /**
     * Saves an item in the rule repository.
     *
     * @param o Item to be saved.
     * @param permission Permission for the item.
     * @param groupType Group type of the item.
     * @param updateAlertRules True to update the alert rules.
     * @return The result of saving.
     * @throws ServiceException If an unexpected error occurs.
     * @throws OptimisticLockException If optimistic locking is being used and the item was edited concurrently.
     */
    public String saveItem(String o, String permission, String groupType, boolean updateAlertRules)
                    throws ServiceException, OptimisticLockException;


    /**
     * Takes the concrete RuleItemImpl rather than the RuleItem interface used everywhere else
     * here, so a caller holding only a RuleItem must have the implementation type before calling.
     * Nothing is returned, so any variables added can reach the caller only through the passed
     * rule or through stored state.
     */
    public void addReplicatedUserVariablesToRule(RuleItemImpl rule) throws ServiceException;

    /**
     * Acquire any slots that the rule needs. Acquires slots on the same system
     * as the rule.
     *
     * @param rule Item to acquire slots for.
     * @throws com.ralnoro.finserv.common.security.authorization.AuthorizationException
     * @throws com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public void acquireRuleSlots(RuleItem rule)
            throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException;

    /**
     * Delete a rule.
     *
     * @param rule Rule to delete.
     * @param allLocales Available locales.
     * @throws ServiceException If any error occurs.
     * @throws com.ralnoro.finserv.common.service.OptimisticLockException
     */
    public void deleteRule(RuleItem rule, Enumeration<Locale> allLocales)
            throws ServiceException, OptimisticLockException;

    /**
     * Given a rule, returns all saved template text revisions in descending order by date.
     *
     * @param rule Rule whose saved text should be retrieved.
     * @return All saved template text for the rule, in descending order by date.
     */
    public List<String> getSavedTemplateTextsForRule(RuleItem rule);

    /**
     * @param businessUnitId
     * @return
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws ServiceException;

    /**
     * @param ruleId
     * @return
     * @throws ServiceException
     */
    List getRuleHistory(Integer ruleId) throws ServiceException;

    /**
     * @param rule
     * @return
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    List getRuleHistory(RuleItem rule) throws ServiceException;

    /**
     * @param searchString    the search string
     * @param constraints    a MatchConstraints object defining the desired constraints
     * @return a List of matching RuleItems
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public List getAllRulesMatching(String searchString, MatchConstraints constraints) throws ServiceException;

    /**
     * Given a list of rule list entries, returns a new list with the rules in repository order such that no rule
     * in the list depends on a rule that appears later in the list.
     *
     * @param ruleList        an unordered List of RuleItemList entries
     * @param orderedList    destination list for the output, which is in execution order
     * @param ruleCategory    the rule category
     * @param access        the access level
     * @throws AuthorizationException     if the entries don't exist or belong to a folder you can't access
     */
    public void getRuleListEntriesInExecutionOrder(List<RuleItemListEntry> ruleList,
            List<RuleItemListEntry> orderedList, String ruleCategory, Long access)
            throws AuthorizationException;

    /**
     * Given a list of rules, returns a new list with the rules in repository order such that no rule
     * in the list depends on a rule that appears later in the list.
     *
     * @param category        the rule type
     * @param ruleList        an unordered List of rules
     * @param orderedList    destination list for the output, which is in execution order
     * @param ruleCategory    the rule category
     * @throws AuthorizationException     if any of the rules don't exist in your private clone, or you don't have permissions to use it
     */
    public void getRulesInExecutionOrder(RuleType category, List<RuleItem> ruleList, List<RuleItem> orderedList, String ruleCategory)
            throws AuthorizationException;

    /**
     * Confirms that the rules depended upon by the given ruleList are available
     * in the source workflow.
     *
     * @param ruleList        a List of RuleItems to import
     * @param sourceWorkflow
     * @throws ServiceException if an error occurs
     */
    public void testSourceWorkflowForUnsatisfiedDependencies(Collection ruleList, Workflow sourceWorkflow)
            throws ServiceException;

    /**
     * Given a collection of rules being proposed for import,
     * tests whether any of the rules have direct or indirect dependencies on targetWorkflow
     * @param rules the rules to be deployed
     * @param targetWorkflow
     * @throws ServiceException if an error occurs. Error describes the first dependency found.
     */
    public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rules, Workflow targetWorkflow)
            throws ServiceException;

    /**
     * Tests whether rule can be deployed to target workflow without failing any dependencies.
     * Details are given in errors and warnings.
     *
     * @param rule the rule to be deployed
     * @param targetWorkflow the workflow into which 'rule' is being deployed
     * @param allowBadCandidates true if candidates with bad dependencies are allowed
     * @param errors a list that, if passed, is populated with <String> errors describing dependency failures
     * @param warnings a list that, if passed, is populated with <String> warnings describing dependency issues perhaps
     *                                                        acceptable
     */
    public void testTargetWorkflowDependencies(RuleItem rule,
                                               Workflow targetWorkflow,
                                               boolean allowBadCandidates,
                                               List errors,
                                               List warnings)
            throws ServiceException;

    /**
     * Get list of stockTransactions of same transaction type
     * @param transactionDefinition
     * @return
     */
    public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transactionDefinition)
            throws ServiceException;

    /**
     *    Get alert types information in a map
     */
    public Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException ;

    /**
     * Get the component with given name and type.
     *
     * @param name The name.
     * @param type The type.
     * @return The component.
     */
    public Component getComponent(String name, String type);

    /**
     * Get list of Component id for given ruleExpressionId.
     *
     * @param ruleExpressionId
     * @return
     *
     */
    public List<Long> getComponentIdsForRuleId(String ruleExpressionId);

    /**
     * Get the components with given names.
     *
     * @param names The names and types.
     * @return The components.
     */
    public List<Component> getComponents(final String[] names);

    /**
     * Get the components from Sas.Components.
     *
     * @return The components.
     */
    public List<Component> getComponents();

    /**
     * Get required componentNames
     *
     * @return The requisite components.
     */
    public Map<String, Set<String>> getRequisiteComponents() throws ServiceException;

    /**
     * Get required batch fields, for rule
     *
     * @return The set of batch fields
     */
    public Set<String> getBatchRelatedFields() throws ServiceException;

    /**
     * Get batch fields as wrapped javadocs
     *
     * @return The list of batch keys in XHTML
     */
    public List<String> getBatchKeysWrapped() throws ServiceException;

    /**
     * Get batch header and trailer fields as wrapped javadocs
     *
     * @return The list of batch fields in XHTML
     */
    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

    /**
     * Get required components, for producing EDS out of rule
     *
     * @param ruleText the expression for which the EDS will be generated
     * @return The requisite components.
     */
    public String getRequisiteComponents(String ruleText) throws ServiceException;

    /**
     * Get list of RuleExpressions associated with given components
     *
     * @param components
     * @return
     */
    public List<Component> getRequisiteComponents(List<Component> components) throws ServiceException;

    /**
     * Given a list of ruleIds, returns a list of RuleItemSelectionHelper objects
     * that contain essential information about the rules.
     *
     * @param ruleIds
     * @return a List of RuleItemSelectionHelper objects, one per id
     */
    public List getRuleItemSelectionForIds(final List ruleIds);

    /**
     * Retrieve the possible prerequisite rules to a given targetRule and the possible reasons for why.
     * <p/>
     * The output reasons can include: perm variables; rule priors (includes udv, udt,...);rule priors indirect;
     * rule priors circular; already has prior; can cause transitive circularity
     *
     * @param targetRule        The target rule whose possible priors we are seeking
     * @param possibleRules        An input List<RuleItem> of rules which are candidates to be priors
     * @param possibleRuleDeps    An ordered output List<RuleItemDeps> of rules which may be made priors along with their deps
     * @param discardedRuleList    An ordered output List<RuleItem> of rules which may not be made priors
     * @param reasonslist        An ordered output List<String> of reasons of same length as discardedRuleList
     * @throws ServiceException
     */
    void getPossibleRulePriors(RuleItem targetRule, List possibleRules, List possibleRuleDeps,
            List discardedRuleList, List reasonslist) throws ServiceException;

    /**
     * Adds the rule as a dependency.
     *
     * @param rule the rule to add
     * @return the rule dependency
     * @throws ServiceException if an error occurs
     */
    public RuleDependency addDependentRule(RuleItem rule) throws ServiceException;

    /**
     * Given a List of RuleItems, returns the rules in a correct execution order so that
     * rules that must run after other "dependent" rules are guaranteed not to be loaded before
     * their dependents are loaded.
     *
     * @param ruleItems the list of rules to order
     * @param ruleOwnerId the rule owner id
     * @return a List of ordered Rules
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> ruleItems, Long ruleOwnerId)
            throws ServiceException;

    /**
     * Given a List of rules, returns the rules that are in LIVE state in an order such that
     * no rule depends on another later in the List.
     *
     * @param ruleItems A List of rules to order
     * @param transactionId the transaction id
     * @return a List of Rules in execution order
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public List<RuleItem>  getProdRulesInEstimationExecutionOrder(List<RuleItem> ruleItems, Long transactionId) throws ServiceException;

    /**
     * Given a rule name the method will return the dependent rules in a list with the rules in execution order
     * this is used for the rules test dialog.
     *
     * @param ruleName A search string for a rule name
     * @param transactionId the transaction id
     * @return a List of Rules in execution order
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public List getRulesInRuleTestExecutionOrder(String ruleName, Long transactionId) throws ServiceException;

    /**
     * Given a Collection of rules to publish and a targetWorkflow, returns a new List containing all of the
     * rules and their dependencies, sorted and de-duped
     *
     * @param ruleList        a List of RuleItems
     * @param targetWorkflow a folder, used to test for conflicts with transitive dependency
     * @param transactionId
     * @return a List of RuleItemListEntry
     * @throws com.ralnoro.finserv.common.service.ServiceException
     *          possibly upon failure to access private entities or listEntries
     */
    List getRulesInExportFamily(Collection ruleList, Workflow targetWorkflow, Long transactionId)
            throws ServiceException;

    /**
     * Given a Collection of rules and a targetWorkflow, constructs and returns a new List containing ordered exportSteps, one per
     * target workflow, used later to allow the GUI to help the user to publish the rules as a group
     *
     * @param ruleList        a List of RuleItems
     * @param targetWorkflow a folder, used to test for conflicts with transitive dependency
     * @param transactionId
     * @return a List of ExportStep
     * @throws com.ralnoro.finserv.common.service.ServiceException
     *          possibly upon failure to access private entities or listEntries
     */
    List getRulesInPromotionOrder(Collection ruleList, Workflow targetWorkflow, Long transactionId)
            throws ServiceException;

    /**
     * Provides a list of all organizations with nodes beneath them for use by the multi-org objects
     *
     * @throws ServiceException if an error occurs
     */
    List getMultiOrgNodes() throws ServiceException;

    /**
     * Get a new rule variable.
     *
     * @param ruleId Rule id.
     * @param name Variable or datatable name.
     * @param type Variable or datatable type.
     * @return A new rule variable.
     */
    public RuleVariable newRuleVariable(Integer ruleId, String name, String type) throws ServiceException;

    /**
     * Returns a List of RuleItems matching items in the given list. No
     * exception is thrown if any of the ruleIds are not represented in the
     * table. Fails silently.
     *
     * @param ruleIds a List of Integer ruleIds
     * @return a List of RuleItemImpl objects
     * @throws ServiceException if an error occurs.
     */
    public List<RuleItem> getRuleItems(Collection ruleIds) throws ServiceException;

    /**
     * Returns a List of RuleItemListEntries suitable for display in a browser
     * table. The objects should have enough information to display the table.
     * No commitment is made that any include e.g. rule body.
     *
     * @param ruleIds a List of Integer ruleIds
     * @return a List of RuleItemListEntries
     */
    public List getRuleListEntryForIds(List ruleIds);

    /**
     * Delete rules. Ignores IDs that can't be found. Otherwise just calls deleteRule().
     *
     * @param ids IDs of rules to delete.
     * @param allLocales Available locales.
     * @throws ServiceException
     * @throws com.ralnoro.finserv.common.service.OptimisticLockException
     */
    public void deleteRules(Collection ids, Enumeration<Locale> allLocales)
        throws ServiceException, OptimisticLockException;

    /**
     * Returns a RuleItemListEntry corresponding to a rule itself. The entry is suitable
     * for display in a browser table. The RuleItemListEntry object should have enough
     * information to display the table.  No commitment is made that it includes e.g. rule body.
     *
     * @param ruleId a the integer rule ID
     * @param accessLevel the access level.
     * @return a RuleItemListEntry
     * @throws ServiceException if an error occurs.
     */
    public RuleItemListEntry getRepositoryRule(Integer ruleId, Integer accessLevel)
            throws ServiceException;

    /**
     * Returns a List of RuleItemListEntries corresponding to specified types under specified folders.
     *
     *
     * @param folders        one or more folders
     * @param type        one of the folder types: RepositoryFolder.TYPE_RULE, _COMPLEX_FUNCTION, etc.
     * @param transactionId the transaction id
     * @param suppressSystemItems     true if the entries should exclude system items
     * @param systemItemKey the key identifying system items
     * @return a List of RuleItemListEntries matching requests
     * @throws ServiceException if an error occurs.
     */
    public List getItems(Workflow[] folders, String type, Long transactionId,
                                    boolean suppressSystemItems, String systemItemKey) throws ServiceException;

    /**
     * Exports the given rules.
     *
     * @param rules
     * @param targetExportFolder
     * @param transactionId 
     * @return
     * @throws ServiceException
     * @throws UnsatisfiedDependencyException 
     * @throws CircularDependencyException 
     */
    String exportRules(Collection rules, Workflow targetExportFolder, Long transactionId)
            throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException;

    /**
     * Imports rules saved using exportRules.
     *
     * @param document
     * @param businessUnit
     * @return
     * @throws ServiceException if there were any errors
     */
    Collection importRules(Document document, BusinessUnitItem businessUnit) throws ServiceException, OptimisticLockException;

    /**
     * Helper for ViewRuleList view templates to set the deployed date of the
     * rules in the list.
     *
     * @param rules A List<RuleItemListEntry> as produced by getItems or getRuleListEntryForIds
     */
    public void setRuleDeployedDate(List<RuleItemListEntry> rules);

    /**
     * Given a buildId argument, returns a list of objects
     * representing the rules in the build.
     *
     * @param buildId
     * @return a List of rules in the build
     * @throws ServiceException
     */
    public List getRulesInBuild(Integer buildId) throws ServiceException;

    /**
     * Returns a list of field objects describing what fields are available
     *
     * @param organization is a physical organization identifier
     * @param transactionType is the transaction type identifier
     * @return a List of FieldDefinition objects
     * @throws ServiceException if we can't determine the types
     */
    List getListOfFields(final String organization, final String transactionType) throws ServiceException;

    /**
     * Returns the User Variable rules.
     *
     * @param tableName the table name
     * @param eqname the name
     * @return a List of rules
     * @throws ServiceException upon a database access failure
     */
    List getUVRules(final String tableName, final String eqname) throws ServiceException;

    /**
     * Returns a List of transactions.
     *
     * @param organization is a physical organization identifier
     * @param transactionType is the transaction type identifier
     * @param count is the max number of transactions to retrieve
     * @param start the date of the earliest transaction to retrieve
     * @param days the number of days to go forward
     * @param rulesService the rules service
     * @return a list containing the requested transactions and their field values
     * @throws ServiceException if the call fails
     */
    List getTxns(String organization, String transactionType,
                        String count, String start, String days, RulesService rulesService)
            throws ServiceException;


    /**
     * @return the length of a segment
     */
    Integer getSegmentLength() throws ServiceException;

    /**
     * @param organization the organization
     * @return a SegmentDefinition implementing the transaction type segmentation method
     */
    SegmentDefinition getSegmentForTenant(String organization) throws ServiceException;

    /**
     * @param segId the segment id
     * @return a SegmentDefinition implementing the transaction type segmentation method
     */
    SegmentDefinition getSegmentForSegId(final String segId);

    /**
     * Given a transaction, this method unwraps the segmentDefinition containing the encoded fields
     *
     * @param transaction the transaction
     * @param segment the segment definition
     * @param limit the maximum number of fields
     * @param offset the offset of the first field
     * @return a List of FieldDefinitions
     */
    List<FieldDefinition> getFieldsForSegmentDefinition(String transaction,
                                                        SegmentDefinition segment,
                                                        int limit,
                                                        int offset)
            throws AuthorizationException;


    /**
     * Given an organization and transaction id, returns a list of FieldType representing the fields.
     *
     * @param organization the organization
     * @param transactionId the transaction id
     * @param filter the filter for the fields
     * @param tasClient the TAS client
     * @param locale the locale
     * @return a List of FieldTypes
     */
    List<FieldType> getFieldTypes(final String organization,
                                         final Long transactionId,
                                         final Filter<FieldType> filter,
                                         final TASClient tasClient,
                                         final String locale) throws ServiceException;

    /**
     * Given a transactionDefinition id and offset and limit retrieve a List of fields.
     *
     * @param transactionTypeDefinitionId the transaction type definition id
     * @param offset the offset of the first field
     * @param limit number of columns to be returned. 
     * @param filter the filter for the fields
     * @param tasClient the TAS client
     * @param locale the locale
     * @return a List of FieldTypes
     */
     public List<FieldType> getFieldTypes(final Long transactionTypeDefinitionId, final Integer offset, final Integer limit,
               final Filter<FieldType> filter, final TASClient tasClient, final String locale)throws ServiceException;
			
    /**
     * Gets and returns the list of transaction types.
     *
     * @return the list of transaction types.
     */
		public List<TransactionType> getTransactionTypes() throws ServiceException;
		
		 /**
     * Returns the list of transactions.
     *
     * @param organization the organization
     * @param transactionId the transaction id
     * @return a list of maps
     * @throws ServiceException if the call fails
     */
    List<HashMap> getTransactionList(final String organization, final Long transactionId) throws ServiceException;
    
     /**
      * 
      * @param feddataTypeDefinitionId
      * @return
      * @throws ServiceException
      */
     public TransactionDefinition getTransactionDefinition(Long feddataTypeDefinitionId) throws ServiceException;
     
    /**
     * For all the stock transactions whose ids are given, saves the stock transaction business unit.
     *
     * @param ids  the stock transaction id list
     * @throws ServiceException 
     * @throws OptimisticLockException 
     */
     public void saveStockTransactionBusinessUnit(List<String> ids) throws ServiceException, OptimisticLockException;
     
    
     /**
      * 
      * @param defName
      * @return
      * @throws ServiceException 
      */
     public TransactionDefinition createTransactionType(String defName) throws ServiceException;
     
     /**
      * 
      * @param def
      * @return
      * @throws ServiceException
      * @throws OptimisticLockException 
      */
     public String createTransactionType(TransactionDefinition def) throws ServiceException, OptimisticLockException;
     
     /**
      * 
      * @param def
      * @throws ServiceException 
      */
     void saveTransactionType(TransactionDefinition def) throws ServiceException, OptimisticLockException;
     
     /**
      * 
      * @param def
      * @return
      * @throws ServiceException
      * @throws OptimisticLockException 
      */
     public List deleteTransactionType(TransactionDefinition def) throws ServiceException, OptimisticLockException;
    
    /**
     * 
     * @param def
     * @return
     * @throws ServiceException 
     */
    public List<String> getTableNamesForTransactionDefinition(TransactionDefinition def) throws ServiceException;
}
