/*
 * Declares the contract of a rule repository service: reading, saving, importing, exporting and
 * ordering rules, plus lookups of alert types, components, segments, field types and transaction
 * definitions. Callers hold the service through this interface and find it by the registered name
 * constant, so they never depend on a concrete class. Most methods report failure through the
 * checked ServiceException, and many that write also declare OptimisticLockException, so a caller
 * saving stale data must catch it. Several ordering methods return void and take old and new
 * lists, so their results reach the caller only through those lists or through side effects.
 */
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

public interface RuleRepositoryService {

    // The bean name of this service
    public static final String BEAN_NAME = "ruleRepositoryService";

    /**
     * Takes only a rule list id and returns a full RuleItem; the overload further down also takes
     * a workflow id and returns a RuleItemListEntry, so the two results are not interchangeable.
     */
    public RuleItem getRepositoryRule(Integer ruleItemListId) throws ServiceException;

    /**
     * Creation needs the build name, rule type, owning business unit and workflow id in one call;
     * the returned RuleItem is the type that calls such as acquireRuleSlots and deleteRule accept.
     */
    public RuleItem addRule(
        String              buildName,
        RuleType            ruleType,
        BusinessUnitItem    buItem,
        Integer             workflowId
    ) throws ServiceException;

    /**
     * Both saveItem overloads return a RuleRepositoryItem, and the signature does not promise it
     * is the instance passed in, so callers should carry on with the returned one; the second
     * overload adds an action string.
     */
    public RuleRepositoryItem saveItem(RuleRepositoryItem item) throws ServiceException, OptimisticLockException;

    public RuleRepositoryItem saveItem(RuleRepositoryItem item, String action) throws ServiceException, OptimisticLockException;

    /**
     * Works on the item as an XML string and returns a String, with the old and new build names
     * passed separately alongside the pasteAtSlot flag.
     */
    public String updateItem(String itemXML, String oldBuildName, String newBuildName, boolean pasteAtSlot) throws ServiceException, OptimisticLockException;

    public void addReplicatedUserVariablesToRule(RuleItemImpl rule) throws ServiceException;

    /**
     * Three checked exceptions keep a permission failure, an unavailable rule-fired slot and a
     * general service failure apart, so callers can report each one differently.
     */
    public void acquireRuleSlots(RuleItem ruleItem)
        throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException;

    /**
     * Takes the locales as an Enumeration, the type a servlet request returns for its accepted
     * locales; deleteRules below applies the same shape to a collection of rules.
     */
    public void deleteRule(RuleItem ruleItem, Enumeration<Locale> locales) throws ServiceException, OptimisticLockException;

    public List<String> getSavedTemplateTextsForRule(RuleItem rule);

    public BusinessUnitItem getBusinessUnitItem(Long businessUnitItemId) throws ServiceException;

    public List<RuleItemListEntry> getRuleHistory(Integer ruleItemListId) throws ServiceException;

    /**
     * Overload of the Integer version that returns a raw List, so callers must cast its elements.
     */
    public List getRuleHistory(RuleItem ruleItem) throws ServiceException;

    /**
     * The rule ids arrive as one String rather than a list, and the matching conditions arrive in
     * a MatchConstraints object; the raw List result needs casting.
     */
    public List getAllRulesMatching(String ruleIds, MatchConstraints constraints) throws ServiceException;

    /**
     * Returns void, so the ordered entries can reach the caller only through the passed lists or
     * side effects; here the rule type is a String and the workflow a Long, unlike the
     * RuleType-based variant below.
     */
    public void getRuleListEntriesInExecutionOrder(
        List<RuleItemListEntry> oldRules,
        List<RuleItemListEntry> newRules,
        String ruleType,
        Long   workflowId
    ) throws AuthorizationException;

    /**
     * Same out-list shape as above but over RuleItem objects, with a priorRuleId string as a
     * further input.
     */
    public void getRulesInExecutionOrder(
        RuleType ruleType,
        List<RuleItem> oldRules,
        List<RuleItem> newRules,
        String priorRuleId
    ) throws AuthorizationException;

    /**
     * The source check takes a raw Collection and the target check below a Collection<RuleItem>;
     * both return void and can report a problem only by throwing ServiceException.
     */
    public void testSourceWorkflowForUnsatisfiedDependencies(Collection rules, Workflow sourceWorkflow) throws ServiceException;

    public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rules, Workflow targetWorkflow) throws ServiceException;

    /**
     * The bothWays flag and the raw prior and posterior lists are the only channels besides an
     * exception through which this void check can hand anything back.
     */
    public void testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow, boolean bothWays, List priorRules, List posteriorRules)
            throws ServiceException;

    public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition tt) throws ServiceException;

    public Map<String, AlertType> getAllAlertTypeInfo() throws ServiceException;

    /**
     * Unlike most lookups in this interface, the component methods here declare no checked
     * exception.
     */
    public Component getComponent(String alertCode, String maxAlertCategory);

    public List<Long> getComponentIdsForRuleId(String ruleId);

    public List<Component> getComponents(String [] componentIds);

    public List<Component> getComponents();

    /**
     * getRequisiteComponents has three overloads with different results: a map from id to a set of
     * ids, a String for one component id, and a component list for a given list.
     */
    public Map<String, Set<String>> getRequisiteComponents() throws ServiceException;

    public Set<String> getBatchRelatedFields() throws ServiceException;

    public List<String> getBatchKeysWrapped() throws ServiceException;

    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException;

    public String getRequisiteComponents(String componentId) throws ServiceException;

    public List<Component> getRequisiteComponents(List<Component> components) throws ServiceException;

    public List getRuleItemSelectionForIds(List ruleIdObjs);

    /**
     * Returns void and takes four raw lists, old and new priors and their ids, which are its only
     * channel for results apart from side effects.
     */
    public void getPossibleRulePriors(
        RuleItem rule,
        List     oldPriors,
        List     newPriors,
        List     oldPriorIds,
        List     newPriorIds
    ) throws ServiceException;

    public RuleDependency addDependentRule(RuleItem ruleItem) throws ServiceException;

    /**
     * The plain and Prod estimation orderings have identical signatures, and both return a list
     * rather than filling one passed in.
     */
    public List<RuleItem> getRulesInEstimationExecutionOrder(
        List<RuleItem> newRules,
        Long    workflowId
    ) throws ServiceException;

    public List<RuleItem> getProdRulesInEstimationExecutionOrder(
        List<RuleItem> newRules,
        Long workflowId
    ) throws ServiceException;

    public List getRulesInRuleTestExecutionOrder(String ruleClassGroupExpression, Long workflowId) throws ServiceException;

    /**
     * Export family and promotion order both take a source Workflow object but only a Long id for
     * the target workflow.
     */
    public List getRulesInExportFamily(
        Collection rules,
        Workflow   sourceWorkflow,
        Long       targetWorkflowId
    ) throws ServiceException;

    public List getRulesInPromotionOrder(
        Collection rulesInFamily,
        Workflow   sourceWorkflow,
        Long       targetWorkflowId
    ) throws ServiceException;

    public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException;

    public RuleVariable newRuleVariable(Integer ruleId, String name, String description) throws ServiceException;

    public List<RuleItem> getRuleItems(Collection ruleItemListIds) throws ServiceException;

    public List getRuleListEntryForIds(List ruleIdObjs);

    public void deleteRules(Collection<RuleItem> rules, Enumeration<Locale> locales) throws ServiceException, OptimisticLockException;

    /**
     * Adds a workflow id to the lookup and returns a list entry rather than the full RuleItem
     * returned by the one-argument overload.
     */
    public RuleItemListEntry getRepositoryRule(
        Integer  ruleId,
        Integer workflowId
    ) throws ServiceException;

    /**
     * Takes an array of workflows, so one call can cover several of them; the result is a raw
     * List.
     */
    public List getItems(
        Workflow[] workflows,
        String     ruleType,
        Long       buId,
        boolean getInactive,
        String userId
    ) throws ServiceException;

    /**
     * Unsatisfied and circular dependencies are distinct checked exceptions, so callers can tell a
     * dependency problem from a general service failure.
     */
    public String exportRules(Collection rulesToExport, Workflow workflow, Long targetWorkflowId)
        throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException;

    public Collection importRules(Document xmlDoc, BusinessUnitItem businessUnitItem)
        throws ServiceException, OptimisticLockException;

    public void setRuleDeployedDate(List<RuleItemListEntry> rules);

    public List getRulesInBuild(Integer ruleBuildId) throws ServiceException;

    public List getListOfFields(String tn, String userId) throws ServiceException;

    public List getUVRules(String alert, String userId) throws ServiceException;

    /**
     * The caller supplies its own RulesService, and the limit arrives as a String rather than a
     * number.
     */
    public List getTxns(String limit, String segType, String name, String schName, String userId, RulesService rulesService)
            throws ServiceException;

    /**
     * Get segment length.
     *
     * @param segId
     */
    public Integer getSegmentLength(String segId) throws ServiceException;

    /**
     * Return the segment entity object for the specified tenant.
     *
     * @param tenantId
     */
    public SegmentDefinition getSegmentForTenant(String tenantId) throws ServiceException;

    /**
     * Return the segment entity object for the specified segment id.
     *
     * @param segId
     */
    public SegmentDefinition getSegmentForSegId(String segId);

    /**
     * Retrieves the field definitions for this tenant and segment, limited by the <code>start</code> and
     * <code>size</code> properties.
     *
     * @param tenantId
     * @param segmentDefinition
     * @param start
     * @param size
     * @throws AuthorizationException
     */
    public List<FieldDefinition> getFieldsForSegmentDefinition(
        String            tenantId,
        SegmentDefinition segmentDefinition,
        int               start,
        int               size
    ) throws AuthorizationException;

    /**
     * Get the field types for the specified transaction type.
     *
     * @param transactionType
     */
    public List<FieldType> getFieldTypes(
        TransactionType transactionType,
        Integer         segmentIndex,
        Filter<FieldType> filter,
        String userName
    ) throws ServiceException;

    /**
     * This overload pages by Integer start and size over an id object, while the one that follows
     * takes a plain list of ids.
     */
    public List<FieldType> getFieldTypes(
            Long    idObject,
            Integer start,
            Integer size,
            Filter<FieldType> filter,
            String userName
        ) throws ServiceException;

    public List<FieldType> getFieldTypes(List<Long> ids) throws ServiceException;

    public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException;

    public List<HashMap> getTransactionList(String userId, Long buId) throws ServiceException;

    public TransactionDefinition getTransactionDefinition(Long transactionDefinitionId) throws ServiceException;

    public void saveStockTransactionBusinessUnit(List<String> transactions) throws ServiceException, OptimisticLockException;

    /**
     * createTransactionType is overloaded in mirror image: from a business unit name it returns a
     * TransactionDefinition, from a TransactionDefinition it returns a String, and only the second
     * declares OptimisticLockException.
     */
    public TransactionDefinition createTransactionType(String businessUnitName) throws ServiceException;

    public String createTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

    public void saveTransactionType(TransactionDefinition updatedTransaction) throws ServiceException, OptimisticLockException;

    public List deleteTransactionType(TransactionDefinition transactionDefinition) throws ServiceException, OptimisticLockException;

    public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transactionDefinition) throws ServiceException;

    /**
     * createRule and updateRule each return a RuleItemImpl, which callers should use in place of
     * the one they passed.
     */
    public RuleItemImpl createRule(RuleItemImpl ruleItemImpl) throws ServiceException, OptimisticLockException;

    public RuleItemImpl updateRule(RuleItemImpl ruleItemImpl) throws ServiceException, OptimisticLockException;

    /**
     * The varargs transaction types come last, so callers may pass none, one or many, and the
     * implementation receives them as an array that is empty when none are given.
     */
    public List<HashMap<String, Object>> getDecodedTransactions(
            Collection<String> fields,
            Collection<String> fieldValues,
            Collection<String> fieldNames,
            int limit,
            TransactionType...transactionTypes
    ) throws ServiceException;

    /**
     * Both action-list calls declare OptimisticLockException too, so callers must handle it even
     * for these.
     */
    public List getActionList() throws ServiceException, OptimisticLockException;

    public List getTransactionActionList(String userId) throws ServiceException, OptimisticLockException;

    public void saveTransactionActions(List<String> actions, String transactionDefinition) throws ServiceException, OptimisticLockException;
}
