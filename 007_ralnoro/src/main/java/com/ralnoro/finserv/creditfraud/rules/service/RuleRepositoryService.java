package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * The RuleRepositoryService is the primary interface for extracting data for the rule repository.
 * The rule repository should only hold the metadata needed to administer generation and deployment of a ruleset and
 * to present the rule repository as a user interface.
 */
public interface RuleRepositoryService
{
	/**
	 * Interface fields are implicitly public, static and final, and a String constant like this is
	 * inlined into the classes that read it. Changing the value takes effect only in callers that
	 * are recompiled.
	 */
	final public static String BEAN_NAME = "ruleRepositoryService";

	// Rule data interface.
	public RuleItem getRepositoryRule(final Integer ruleId) throws ServiceException;

	/**
	 * Create a new rule with a name, essentially blank.
	 *
	 * @param ruleName to be used.
	 * @param ruleType to be used.
	 * @param ruleBusinessUnit to be used.
	 * @param folderId into which the rule should be initially stored.
	 * @exception ServiceException if the rule was not saved or added for some reason.
	 */
	public RuleItem addRule(final String ruleName, final RuleType ruleType, final BusinessUnitItem ruleBusinessUnit, final Integer folderId) throws ServiceException;

	/**
	 * Saves the given item directly to the repository.
	 *
	 * @param item to be saved.
	 * @return the item as saved.
	 */
	public RuleRepositoryItem saveItem(final RuleRepositoryItem item) throws ServiceException, OptimisticLockException;

	/**
	 * Saves the given item directly to the repository, recording the given comment to rule history, if given.
	 *
	 * @param item to be saved.
	 * @param comment to be saved with the item, if not null.
	 * @return the item as saved.
	 */
	public RuleRepositoryItem saveItem(final RuleRepositoryItem item, final String comment) throws ServiceException, OptimisticLockException;

	/**
	 * Saves the item at the specified path with the specified type and content, returning the repository ID of the saved item.
	 * @param path of the item to save.
	 * @param itemType to save.
	 * @param itemContent to be used.
	 * @return the internal repository ID of the saved item.
	 */
	public String saveItem(final String path, final String itemType, final String itemContent) throws ServiceException, OptimisticLockException;

	/**
	 * Adds all the known replicated variables (those defined at Tenant, projection) to the rule as user variables. Nothing is returned or performed if
	 * there are no tenant, segment and field defaults in the rule.
	 *
	 * @param rule to which replicated user variables should be added.
	 * @throws ServiceException in case of an error finding replicated variables for the given rule's tenant.
	 */
	public void addReplicatedUserVariablesToRule(final RuleItemImpl rule) throws ServiceException;

	/**
	 * Called to acquire the rule fired slots for a rule that is being activated. The addition of a rule to a workflow
	 * cannot be done if there is no available rule fired slot for the rule at a position less than the new rule being
	 * added. This method will throw an exception in this case.
	 * @param rule to which rule slots should be assigned.
	 * @throws AuthorizationException if the action is not allowed on the given rule.
	 * @throws UnavailableRuleFiredSlotException if a rule slot could not be acquired for the given rule.
	 * @throws ServiceException if something goes wrong while assigning rule slots.
	 */
	public void acquireRuleSlots(final RuleItem rule) throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException;

	/**
	 * Updates deleted flag for given rule - doesn't actually delete item from repository
	 *
	 * @param p_rule				RuleItem object to delete
	 * @param p_workflowLocales		Enumeration of the locales associated with this rule
	 * @exception					ServiceException - thrown if there is a problem accessing the database
	 *								or if the delete is unsuccessful
	 */
	public void deleteRule(final RuleItem p_rule, final Enumeration<Locale> p_workflowLocales) throws ServiceException, OptimisticLockException;

	/**
	 * Gets a list of the names of templates saved with the given rule.
	 * @param rule to fetch template names from.
	 */
	public List<String> getSavedTemplateTextsForRule(final RuleItem rule);

	/**
	 * Gets a business unit item
	 * @param businessUnitId The ID of the business unit to be retrieved.
	 * @return the business unit item for the given ID
	 */
	public BusinessUnitItem getBusinessUnitItem(final Long businessUnitId) throws ServiceException;


	/**
	 * Returns the history for the given rule ID as a List of RuleHistory objects from the GIF context.
	 * @param ruleID the rule ID to find the history for.
	 * @return a list of the previous versions of the rule in RuleHistory objects.
	 * @throws ServiceException if any issues are encountered while getting rules.
	 */
	public List getRuleHistory(final Integer ruleID) throws ServiceException;

	/**
	 * Returns the history for the given rule ID as a List of RuleHistory objects from the GIF context.
	 * @param rule the rule in question to find the history for.
	 * @return a list of the previous versions of the rule in RuleHistory objects.
	 * @throws ServiceException if any issues are encountered while getting rules.
	 */
	public List getRuleHistory(final RuleItem rule) throws ServiceException;

	/**
		 * returns List of rules with names containing a string and matching id if id is defined
		 *
		 * @param name -- String- all or part of the name of the rule(s) to return
		 * @param p_matchConstraints -- MatchConstraints
		 * @return List of rules with names containing a string and matching id if id is defined
		 * @throws ServiceException
		 */
		public List getAllRulesMatching(final String name, final MatchConstraints p_matchConstraints) throws ServiceException;

	/**
	 * Gets the provided list in execution order as defined by the firing order using each rule item list entry's
	 * firing order for the named workflow.
	 *
	 * @param p_slotRules is the unsorted input rule collection in slot number order.
	 * @param p_results is the sorted output collection of rules in firing order.
	 * @param p_workflowName to which the firing order applies.
	 */
	public void getRuleListEntriesInExecutionOrder(final List<RuleItemListEntry> p_slotRules, final List<RuleItemListEntry> p_results, String p_workflowName, Long p_stepId) throws AuthorizationException;

	/**
	 * Gets the provided list in execution order as defined by the firing order using each rule item's firing order
	 * for the named workflow.
	 *
	 * @param p_slotRules is the unsorted input rule collection in slot number order.
	 * @param p_results is the sorted output collection of rules in firing order.
	 * @param p_workflowName to which the firing order applies.
	 */
	public void getRulesInExecutionOrder(final RuleType p_ruleType, final List<RuleItem> p_slotRules, final List<RuleItem> p_results, String p_workflowName) throws AuthorizationException;

	/**
	 * For a rule or rule family, this tests to see whether all dependencies are checked and enabled. If a rule is found
	 * that depends on a rule that is not checked, we cannot export the rule / family because it depends on something
	 * that will not be in the export.
	 *
	 * @param p_failure the collection of rule dependency objects representing unsatisfied dependencies.
	 * @param p_workflowName to which the unsatisfied dependencies apply.
	 */
	public void testSourceWorkflowForUnsatisfiedDependencies(final Collection p_failure, Workflow p_workflowName) throws ServiceException;

	/**
	 * For a rule or rule family, this test to see whether all dependencies in the source workflow have
	 * related rules in the target workflow. This method was added to test for unsatisfied/bad dependencies
	 * before attempting to export a set of rules in a family.
	 * Unlike testSourceWorkflowForUnsatisfiedDependencies(Collection p_failure, String p_workflowName),
	 * this method does not check for uncheckedness (Was that the word I meant?), because we aren't selecting
	 * dependent rules here.
	 *
	 * @param p_failure the collection of rule dependency objects representing unsatisfied dependencies.
	 * @param p_targetWorkflow is the target workflow to which the export will be made.
	 * @throws ServiceException for any issue encountered creating the target workflow rule load information.
	 */
	public void testTargetWorkflowForBadDependencies(final Collection<RuleItem> p_failure, Workflow p_targetWorkflow) throws ServiceException;

	/**
	 * For a rule, this method tests to see whether all dependencies in the source workflow have
	 * related rules in the target workflow. This method was added to test for unsatisfied/bad dependencies
	 * before attempting to export a set of rules in a family.
	 * Unlike testSourceWorkflowForUnsatisfiedDependencies(Collection p_failure, String p_workflowName),
	 * this method does not check for uncheckedness (Was that the word I meant?), because we aren't selecting
	 * dependent rules here.
	 *
	 * @param p_rule to be checked.
	 * @param p_targetWorkflow is the target workflow to which the export will be made.
	 * @param p_checkUninitializedRules is a flag indicating whether to look for unsatisfied dependencies (those just don't
	 * exist in the given target workflow) or bad dependencies (the dependent rule is in the workflow, but the wrong order).
	 * When p_checkUninitializedRules is true, only unsatisfied dependencies are checked.
	 * @param p_unsatisfiedDependencyNames is the list of unsatisfied dependencies found.
	 * @param p_badDependencyNames is the list of incorrectly ordered dependencies found.
	 * @throws ServiceException for any issue encountered creating the target workflow rule load information.
	 */
	public void testTargetWorkflowDependencies(final RuleItem p_rule, Workflow p_targetWorkflow, boolean p_checkUninitializedRules, final List p_unsatisfiedDependencyNames, final List p_badDependencyNames) throws ServiceException;

	/**
	 * Given a transactionType definition, this method creates a list of the objects corresponding to it
	 * in the Credit Rules sample transactions.
	 *
	 * @param p_transactionDefinitions is the transactionType definition for which we wish to find the sample
	 * transactionType objects.
	 *
	 * @return a list of the objects in the Credit Rules sample transactions for this transactionType definition.
	 */
	public List<TransactionDefinition> getStockTransactionsForTransactionType(final TransactionDefinition p_transactionDefinitions) throws ServiceException;

	/**
	 * Method to return all AlertType objects in the system as a Map of alert type ID to AlertType.
	 *
	 * @return all alert types as a Map of alert type ID to AlertType
	 * @throws ServiceException if any ColdFusion exception occurs.
	 */
	public Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException;

	/**
	 * Get the component corresponding to the rule variable or user variable name, and user variable field name. If the var name does not correspond to a component, then null is returned.
	 *
	 * @param ruleVarOrUserVarName of the name of the field for which a component is to be found.
	 * @return the component corresponding to the var name if any.
	 */
	public Component getComponent(final String ruleVarOrUserVarName, String ruleVarOrUserVarType);

	/**
	 * returns list of components that are used in a rule
	 *
	 * @param rule_id -- String -- id of the rule in question
	 * @return List of components associated with this rule
	 */
	public List<Long> getComponentIdsForRuleId(final String rule_id);

	/**
	 * Takes component names as Strings, unlike getComponentIdsForRuleId, which yields Long IDs.
	 * The two cannot be fed into each other without a lookup.
	 */
	public List<Component> getComponents(final String[] componentNames);

	/**
	 * No-argument overload of getComponents. A call with a null argument resolves to the String[]
	 * overload, not to this one.
	 */
	public List<Component> getComponents();

	/**
	 * No-argument form of getRequisiteComponents, keyed by String with a Set of Strings per key.
	 */
	public Map<String, Set<String>> getRequisiteComponents() throws ServiceException;

	public Set<String> getBatchRelatedFields() throws ServiceException;

	public List<String> getBatchKeysWrapped() throws ServiceException;

	public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

	/**
	 * Overloads of getRequisiteComponents differ only by parameter type, and their return types
	 * differ too. A call passing a bare null literal matches both this String form and the List
	 * form below, so it does not compile; cast the null to pick one.
	 */
	public String getRequisiteComponents(final String fieldName) throws ServiceException;

	/**
	 * List form of getRequisiteComponents. It takes and returns Component objects, whereas the
	 * no-argument form maps names to sets of names and the String form takes one field name.
	 */
	public List<Component> getRequisiteComponents(final List<Component> components) throws ServiceException;

	/**
	 * Raw List in and out, so the ID type and the element type of the result are not checked at
	 * compile time.
	 */
	public List getRuleItemSelectionForIds(List p_selectedIDs);

	/**
	 * Returns void, so every result of this method reaches the caller through the list arguments.
	 * Pass mutable lists, because an immutable list cannot receive entries. The raw List types
	 * leave the element types unchecked at compile time.
	 */
	public void getPossibleRulePriors(final RuleItem p_rule, final List p_currentDependents,
		final List p_currentPriors, final List p_possiblePriors, final List p_unavailablePriors) throws ServiceException;

	public RuleDependency addDependentRule(final RuleItem p_rule) throws ServiceException;

	/**
	 * Called to get a list of the given rules in the order that they should be executed for estimations to produce valid results,
	 * with any dependency issues satisfied.
	 *
	 * @param p_selectedRules to be placed in execution order for estimation.
	 * @param p_workflowName
	 * @return List<RuleItem> object containing a list of estimation rules in execution order.
	 * @throws ServiceException to indicate any encountered error.
	 */
	public List<RuleItem> getRulesInEstimationExecutionOrder(final List<RuleItem> p_selectedRules, Long p_workflowName) throws ServiceException;

	/**
	 * Production-rule counterpart of getRulesInEstimationExecutionOrder. It takes the workflow as
	 * a Long ID.
	 */
	public List<RuleItem> getProdRulesInEstimationExecutionOrder(final List<RuleItem> p_rules, Long p_workflowId) throws ServiceException;

	/**
	 * Takes the test ID as a String, while getRulesInExportFamily and getRulesInPromotionOrder
	 * take the rule test as a Long. Convert accordingly when passing the same test between them.
	 */
	public List getRulesInRuleTestExecutionOrder(final String p_testID, Long p_workflowId) throws ServiceException;

	/**
	 * The selected rule IDs arrive as a raw Collection, so the element type is not checked at
	 * compile time. Unlike exportRules, this declares only ServiceException.
	 */
	public List getRulesInExportFamily(final Collection p_selectedRuleIDs, final Workflow p_workflowName, final Long p_ruleTest) throws ServiceException;

	/**
	 * Same shape as getRulesInExportFamily: a raw Collection of dependents, a Workflow and a Long
	 * rule test.
	 */
	public List getRulesInPromotionOrder(final Collection p_dependents, final Workflow p_workflowName, final Long p_ruleTest) throws ServiceException;

	/**
	 * Each node is a Map of String to Object. The key set and value types are not fixed by the
	 * signature.
	 */
	public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException;

	/**
	 * The rule ID is an Integer, matching getRepositoryRule.
	 */
	public RuleVariable newRuleVariable(final Integer ruleId, final String name, final String type) throws ServiceException;

	/**
	 * The repository IDs arrive as a raw Collection, so mismatched element types are not caught at
	 * compile time.
	 */
	public List<RuleItem> getRuleItems(final Collection repositoryIds) throws ServiceException;

	/**
	 * Raw List in and out, as in getRuleItemSelectionForIds.
	 */
	public List getRuleListEntryForIds(List p_ruleIDs);

	/**
	 * Batch form of deleteRule. An Enumeration is single-pass and cannot be reset, so a caller
	 * that deletes in several calls needs a fresh Enumeration of the locales for each call.
	 */
	public void deleteRules(final Collection<RuleItem> p_selectedRules, final Enumeration<Locale> p_workflowLocales) throws ServiceException, OptimisticLockException;

	/**
	 * Overload of getRepositoryRule(Integer) that also takes a workflow ID. It returns a
	 * RuleItemListEntry rather than a RuleItem, so the two overloads are not interchangeable for
	 * callers that need RuleItem.
	 */
	public RuleItemListEntry getRepositoryRule(final Integer ruleId, final Integer p_workflowId) throws ServiceException;

	/**
	 * The deleted flag is a Long and the folder ID a String, so callers pass them in those types
	 * rather than as a boolean and a number.
	 */
	public List getItems(final Workflow[] workflows, final String folderID, final Long isDeleted, final boolean hasType, final String nameOrID) throws ServiceException;

	/**
	 * Given a collection of rules, get the list of rules in a deployment-friendly XML format.
	 *
	 * @param p_exportRules to be exported.
	 * @param p_workflowName from which rules should be exported.
	 * @param p_ruleBaseType to identify a RuleIF implementation for rule export.
	 * @return an XML document for the given rules conforming to the Rule DTD.
	 * @throws ServiceException if any error occurs getting rules.
	 */
	public String exportRules(final Collection p_exportRules, final Workflow p_workflowName, final Long p_ruleBaseType) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException;

	/**
	 * Called to import the set of rules in the given document in RuleML (rules.dtd), into the specified business unit as the owner.
	 *
	 * @param p_rulesDocument of RuleML to import.
	 * @param p_ruleImportBusinessUnit into which the new rules should be added.
	 * @return the list of the runtime IDs of the added rules.
	 */
	public Collection importRules(final Document p_rulesDocument, final BusinessUnitItem p_ruleImportBusinessUnit) throws ServiceException, OptimisticLockException;

	/**
	 * Given a list of rule list entries, this method sets their deployed-to-dev
	 * and deployed-to-prod dates, if those dates are null.
	 *
	 * @param p_ruleListEntries  List of RuleItemListEntry objects
	 */
	public void setRuleDeployedDate(List<RuleItemListEntry>  p_ruleListEntries);

	/**
	 * This rule expects a numeric build table ID
	 *
	 * @param p_buildTableID as the ID for which rules should be returned for the given observation table.
	 * @return the rules in the given observation table from the rule table.
	 * @throws ServiceException if there was an exception accessing ColdFusion information.
	 */
	public List getRulesInBuild(final Integer p_buildTableID) throws ServiceException;

	/**
	 * Takes the segment name and table name as Strings and returns a raw List.
	 */
	public List getListOfFields(final String p_segName, final String p_tableName) throws ServiceException;

	/**
	 * Takes node and segment names, like getTxns.
	 */
	public List getUVRules(final String p_nodeName,final String p_segName) throws ServiceException;

	/**
	 * The caller supplies the RulesService instance that this method works with. EndCond is a
	 * String, like the other criteria.
	 */
	public List getTxns(final String p_nodeName, final String p_segName,final String p_txnField, final String EndCond, final String p_txnValue, final RulesService ruleService) throws ServiceException;

	/**
	 * java.lang.String here is the same type as String elsewhere.
	 */
	public Integer getSegmentLength(final java.lang.String segLabel) throws ServiceException;

	/**
	 * Looks up a segment by tenant name.
	 */
	public SegmentDefinition getSegmentForTenant(final String tenantName) throws ServiceException;

	/**
	 * Looks up a segment by segment ID. Unlike getSegmentForTenant, it declares no checked
	 * exception.
	 */
	public SegmentDefinition getSegmentForSegId(final String p_segId);

	/**
	 * Paging is by offset and count as primitive ints, so neither can be null. Unlike most methods
	 * here, this declares AuthorizationException and not ServiceException.
	 */
	public List<FieldDefinition> getFieldsForSegmentDefinition(final String segmentName, final SegmentDefinition segmentDefinition,
															   final int offset, int count) throws AuthorizationException;

	/**
	 * Overloads of getFieldTypes have four, five and one parameters, so calls never become
	 * ambiguous between them. This form takes a TransactionType object, and the next takes its
	 * Long ID plus a transaction ID.
	 */
	public List<FieldType> getFieldTypes(final TransactionType transactionType, final Integer startRow, final Filter<FieldType> filter, final String sortCol) throws ServiceException;

	/**
	 * The startRow and transID parameters are boxed Integers, so callers may pass null here,
	 * unlike the int paging of getFieldsForSegmentDefinition.
	 */
	public List<FieldType> getFieldTypes(final Long transactionTypeID, final Integer startRow, final Integer transID,
									final Filter<FieldType> filter, final String sortCol) throws ServiceException ;

	/**
	 * Looks up field types by a list of Long field IDs.
	 */
	public List<FieldType> getFieldTypes(final List<Long> fieldIDs) throws ServiceException;

	/**
	 * Takes a Long business unit ID, like getBusinessUnitItem.
	 */
	public List<TransactionType> getTransactionTypes(final Long businessUnitID) throws ServiceException;

	/**
	 * Each entry is a raw HashMap, so keys and values are unchecked at compile time.
	 */
	public List<HashMap> getTransactionList(final String segmentName, final Long buId) throws ServiceException;

	/**
	 * Looks up a definition by its Long ID.
	 */
	public TransactionDefinition getTransactionDefinition(final Long p_transactionDefinitionId) throws ServiceException;

	/**
	 * Takes the selected transactions as Strings.
	 */
	public void saveStockTransactionBusinessUnit(final List<String> p_selectedTxns) throws ServiceException, OptimisticLockException;

	/**
	 * Called to create a new TransactionDefinition in the data.
	 * @param name to be used for the new object.
	 * @return the TransactionDefinition initialized with the given name and the default values (field count: 0, segment name: 'TRANSACTION', seg type: 'TRANSACTION', related: false)
	 * @throws ServiceException for any CRDO-related issue encountered creating the new object.
	 */
	public TransactionDefinition createTransactionType(final String name) throws ServiceException;

	/**
	 * Called to create a new TransactionDefinition in the data.
	 * @param transactionDefinition to be used in the reset of the new object if not null.
	 * @return the string result of creating the new object.
	 * @throws ServiceException for any CRDO-related issue encountered creating the new object.
	 */
	public String createTransactionType(final TransactionDefinition transactionDefinition)	throws ServiceException, OptimisticLockException;

	/**
	 * Called to save the given TransactionDefinition group.
	 * @param transactionDefinition to be saved.
	 * @throws ServiceException for any CRDO-related issue encountered.
	 */
	public void saveTransactionType(final TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

	/**
	 * Called to delete a TransactionDefinition.
	 * @param transactionDefinition to delete.
	 * @throws ServiceException for any CRDO related issue encountered.
	 */
	public List deleteTransactionType(final TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

	/**
	 * Get all table names for the given transaction.
	 */
	public List<String> getTableNamesForTransactionDefinition(final TransactionDefinition transactionDefinition) throws ServiceException;

	/**
	 * Create and update both take and return RuleItemImpl, and both can throw
	 * OptimisticLockException.
	 */
	public RuleItemImpl createRule(final RuleItemImpl rule) throws ServiceException, OptimisticLockException;

	/**
	 * Update counterpart of createRule with the same parameter and return types.
	 */
	public RuleItemImpl updateRule(final RuleItemImpl rule) throws ServiceException, OptimisticLockException;

	/**
	 * The varargs parameter must stay last. Calling with no transaction types passes an empty
	 * array, not null. Passing an explicit null passes a null array, so the method sees two
	 * different shapes for "no types".
	 */
	public List<HashMap<String, Object>> getDecodedTransactions(final Collection<String> txnIDs, final Collection<String> segFields, final Collection<String> flattenedSegs, final int cutoff,final TransactionType... tranTypes) throws ServiceException;

	/**
	 * Declares OptimisticLockException even though it only reads a list, like
	 * getTransactionActionList.
	 */
	public List getActionList() throws ServiceException, OptimisticLockException;

	/**
	 * Reads the actions for one transaction by name. saveTransactionActions writes them.
	 */
	public List getTransactionActionList (final String txnName) throws ServiceException, OptimisticLockException;

	/**
	 * Saves the selected actions under the given transaction name, the same name
	 * getTransactionActionList reads by.
	 */
	public void saveTransactionActions(final List<String> p_selActionList, final String TxnName)throws ServiceException, OptimisticLockException;

}
