/*
 * Declares the operations of the rule repository service: loading, creating, saving, deleting,
 * importing and exporting rule items; ordering rules for execution, estimation, testing, export
 * and promotion; checking rule dependencies against workflows; and reading transaction types,
 * segments, field types, components and actions. Nothing is implemented here, so all behaviour
 * lies in implementing classes. Several methods return void and write their results into lists the
 * caller supplies, so the caller owns and reads those lists. Methods that write data mostly
 * declare OptimisticLockException beside ServiceException, so callers must handle a conflicting
 * concurrent update as well as a general service failure.
 */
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

import javax.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * The rule repository service interface
 */
public interface RuleRepositoryService {

    /**
     * As an interface field this name string is implicitly public, static and final.
     */
    String BEAN_NAME                = "ruleRepositoryService";


    /**
     * The one-argument form returns a RuleItemImpl, while the overload that also takes a model id
     * returns a RuleItemListEntry.
     */
    RuleItemImpl getRepositoryRule(Integer ruleId) throws ServiceException;

    List<RuleDependencyImpl> getRuleDependencies(Integer ruleId) throws ServiceException;

    RuleItem addRule(String comments, RuleType ruleType, BusinessUnitItem currentBusinessUnitItem,
                     Integer modelId) throws ServiceException;

    /**
     * This form takes no editor name, while the overload below passes one in; both can fail with
     * an optimistic lock conflict.
     */
    RuleItem saveItem(RuleItem ruleItem) throws ServiceException, OptimisticLockException;

    RuleItem saveItem(RuleItem ruleItem, String editor) throws ServiceException, OptimisticLockException;

    /**
     * Declares only ServiceException, whereas createItem also declares
     * UnavailableRuleFiredSlotException.
     */
    void acquireRuleSlots(RuleItem ruleItem) throws ServiceException;

    List<String> getSavedTemplateTextsForRule(RuleItem rule);

    BusinessUnitItem getBusinessUnitItem(Long id) throws ServiceException;

    List<RuleItemNoteImpl> getRuleHistory(Integer ruleId, Locale locale) throws ServiceException;

    List<RuleItemListEntry> getAllRulesMatching(String match, MatchConstraints constraints) throws ServiceException;

    /**
     * Returns nothing: the ordered result is written into the caller's orderedRules list, with
     * rules as the input.
     */
    void getRuleListEntriesInExecutionOrder(List<RuleItemListEntry> rules, List<RuleItemListEntry> orderedRules,
                                            String eventPoint, Long model) throws AuthorizationException;

    /**
     * Works like the list entry form above but on RuleItem lists and with a RuleType; the result
     * again goes into orderedRules.
     */
    void getRulesInExecutionOrder(RuleType ruleType, List<RuleItem> ruleItems, List<RuleItem> orderedRules,
                                  String executionPoint) throws AuthorizationException;

    /**
     * ruleList is a raw Collection, so its element type is not checked at compile time.
     */
    void testSourceWorkflowForUnsatisfiedDependencies(Collection ruleList, Workflow workflow) throws ServiceException;

    void testTargetWorkflowForBadDependencies(Collection<RuleItem> ruleList, Workflow workflow) throws ServiceException;

    /**
     * Checks a single rule, unlike the two collection tests above, and writes into caller-supplied
     * raw problems and warnings lists.
     */
    void testTargetWorkflowDependencies(RuleItem rule, Workflow workflow, boolean testAll, List problems,
                                        List warnings) throws ServiceException;

    List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transactionType)
                    throws ServiceException;

    Map<String, AlertType> getAllAlertTypeInfo(Integer alertTypeFilter);

    Component getComponent(String search, String compType);

    List<Long> getComponentIdsForRuleId(String ruleId);

    List<Component> getComponents(String[] search);

    List<Component> getComponents();

    /**
     * getRequisiteComponents is overloaded three ways: no argument returns a map of name sets, a
     * name returns a String, and a component list returns a component list.
     */
    Map<String, Set<String>> getRequisiteComponents() throws ServiceException;

    /**
     * These three batch lookups take no arguments and declare only ServiceException.
     */
    Set<String> getBatchRelatedFields() throws ServiceException; 

    List<String> getBatchKeysWrapped() throws ServiceException; 
    
    List<String> getBatchHeaderTrailerExpressions() throws ServiceException; 

    String getRequisiteComponents(String componentName) throws ServiceException;

    List<Component> getRequisiteComponents(List<Component> components) throws ServiceException;

    List<RuleItemImpl> getRuleItemSelectionForIds(List<Integer> ruleIds);

    //
    // Get the prior rule lists used for the possible rule selection. priorRules holds the
    // rules in execution order; the remaining lists receive the eligible, superseded and
    // other rules.
    //
    void getPossibleRulePriors(RuleItem forRule, List<RuleItemImpl> priorRules,
                               List<RuleItemImpl> eligibleRules,
                               List<RuleItemImpl> suspercededRules,
                               List<RuleItemImpl> otherRules) throws ServiceException;


    /**
     * Returns a RuleDependency built for the given rule.
     */
    RuleDependency addDependentRule (RuleItem rule) throws ServiceException;

    /**
     * The four estimation-order methods share one signature and differ by name: with or without
     * the Prod prefix, and with or without the MinimalInfo suffix.
     */
    List<RuleItem> getRulesInEstimationExecutionOrder(List<RuleItem> rulesForEstimation, Long modelId)
                    throws ServiceException;

    List<RuleItem> getRulesInEstimationExecutionOrderMinimalInfo(List<RuleItem> rulesForEstimation, Long modelId)
                    throws ServiceException;

    List<RuleItem> getProdRulesInEstimationExecutionOrder(List<RuleItem> rulesForEstimation, Long modelId)
                    throws ServiceException;

    List<RuleItem> getProdRulesInEstimationExecutionOrderMinimalInfo(List<RuleItem> rulesForEstimation,
                                                                     Long modelId) throws ServiceException;

    /**
     * Takes a workflow name and rule test id rather than a rule list.
     */
    List<RuleItem> getRulesInRuleTestExecutionOrder(String workflowName, Long ruleTestId) throws ServiceException;

    /**
     * The final on workflow has no effect on implementing methods, which may declare the parameter
     * without it.
     */
    List<RuleItem> getRulesInExportFamily(Collection<RuleItem> selectedRuleItems, final Workflow workflow,
                                          Long modelId) throws ServiceException;

    /**
     * checkRuleItems is a raw Collection, unlike the typed collection in getRulesInExportFamily.
     */
    List<RuleItem> getRulesInPromotionOrder(Collection checkRuleItems, Workflow workflow,
                                            Long modelId) throws ServiceException;

    List<Map<String, Object>> getMultiOrgNodes() throws ServiceException;

    RuleVariable newRuleVariable(Integer modelId, String radioButtonSelection, String parmName)
                    throws ServiceException;

    /**
     * The parameter name clone is kept as declared; the ids are given as a Collection of Integer.
     */
    List<RuleItem> getRuleItems(Collection<Integer> clone) throws ServiceException;

    List<RuleItemListEntry> getRuleListEntryForIds(List<Integer> clone);

    /**
     * locales is an Enumeration, which can be walked only once, so an implementation that reads it
     * consumes it.
     */
    void deleteRules(Collection<RuleItem> items, Enumeration<Locale> locales) throws ServiceException,
                                                                             OptimisticLockException;

    RuleItemListEntry getRepositoryRule(Integer ruleId, Integer modelId) throws ServiceException;

    RuleItemListEntry getRepositoryRuleById(Integer ruleId) throws ServiceException;

    /**
     * Returns a raw List, so callers must cast its elements themselves.
     */
    List getItems(Workflow[] workflows, String filterBy, Long modelId, boolean currentOnly, String sortOrder)
                    throws ServiceException;

    String exportRules(Collection<RuleItem> selectedRules, Workflow workflow, Long modelId)
                    throws ServiceException;

    /**
     * The four-argument overload below also takes an existing RuleImportStatus; both return a
     * status.
     */
    RuleImportStatus importRules(Document document, BusinessUnitItem businessUnit, Locale locale)
                    throws ServiceException, OptimisticLockException;

    RuleImportStatus importRules(Document document, BusinessUnitItem businessUnit, Locale locale, RuleImportStatus status)
                    throws ServiceException, OptimisticLockException;

    void setRuleDeployedDate(List<RuleItemListEntry> rules);

    List<RuleItemListEntry> getRulesInBuild(Integer buildId) throws ServiceException;

    List<Map<String, Object>> getListOfFields(String segmentName, String tenant) throws ServiceException;

    List getUVRules(String tableName, String fieldName) throws ServiceException;

    /**
     * The RulesService is passed in by the caller rather than held by this interface.
     */
    List<Map<String, Object>> getTxns(String txnTypeAcronym, String tableName, String txnDate, String fieldName,
                                      String fieldValue, String tenant, RulesService rulesService)
                    throws ServiceException;

    Integer getSegmentLength(String segId) throws ServiceException;

    SegmentDefinition getSegmentForTenant(String tenant) throws ServiceException;

    SegmentDefinition getSegmentForSegId(String segId);

    /**
     * Declares AuthorizationException only, not ServiceException, unlike most lookups here.
     */
    List<FieldDefinition> getFieldsForSegmentDefinition(String tenant, SegmentDefinition segment, int offset,
                                                        int offsetStop) throws AuthorizationException;

    /**
     * getFieldTypes is overloaded four ways: by segment id, by transaction type with business
     * unit, by transaction type id with offset and limit, and by a list of field type ids.
     */
    List<FieldType> getFieldTypes(String segId);

    List<FieldType> getFieldTypes(TransactionType transactionType, Integer offset, Long businessUnitId,
                                  Filter<FieldType> filter, String sortOrder) throws ServiceException;

    List<FieldType> getFieldTypes(Long transactionTypeId, Integer offset, Integer limit, Filter<FieldType> filter,
                                  String sortOrder) throws ServiceException;

    List<FieldType> getFieldTypes(List<Long> fieldTypeIds) throws ServiceException;

    List<TransactionType> getTransactionTypes(Long businessUnit) throws ServiceException;

    List<Map<String, Object>> getTransactionList(String segId, Long groupId) throws ServiceException;

    TransactionDefinition getTransactionDefinition(Long transactionTypeId) throws ServiceException;

    void saveStockTransactionBusinessUnit(List<String> transTypes) throws ServiceException, OptimisticLockException;

    /**
     * createTransactionType is overloaded three ways; this form returns a TransactionDefinition,
     * while the other two return a String.
     */
    TransactionDefinition createTransactionType(BusinessUnitItem currentBusinessUnitItem, String segmentId)
                    throws ServiceException;

    String createTransactionType(TransactionDefinition tranType) throws ServiceException, OptimisticLockException;

    void saveTransactionType(TransactionDefinition tranType) throws ServiceException, OptimisticLockException;

    /**
     * Returns a raw List and may fail with an optimistic lock conflict.
     */
    List deleteTransactionType(TransactionDefinition tranType) throws ServiceException, OptimisticLockException;

    List<String> getTableNamesForTransactionDefinition(TransactionDefinition transactionType)
                    throws ServiceException;

    RuleItemImpl createRule(RuleItemImpl ruleItem) throws ServiceException, OptimisticLockException;

    /**
     * types is a varargs parameter, so callers may pass zero or more transaction types; limit is a
     * plain int.
     */
    List<Map<String, Object>> getDecodedTransactions(Collection<String> accounts, Collection<String> transactions,
                                                     Collection<String> fields, int limit,
                                                     TransactionType... types) throws ServiceException;

    /**
     * getActionList declares OptimisticLockException although it takes no input.
     */
    List getActionList() throws ServiceException, OptimisticLockException;

    List getTransactionActionList(Long alertTypeId) throws ServiceException, OptimisticLockException;

    /**
     * Saves the given action type names for one alert type id.
     */
    void saveTransactionActions(List<String> actionTypes, Long alertTypeId) throws ServiceException,
                                                                           OptimisticLockException;

    List getActionsUsedByRules(Long buId) throws ServiceException;

    List getTxnTypesUsedByRules(Long buId, Long modelId) throws ServiceException;

    void saveNewRuleModelScore(RuleItem ruleItem, Long ruleId, Long modelId) throws ServiceException;

    BaseRule addBaseRule() throws ServiceException;

    /** Create a dictionary of the transaction types for use in resolving transactions already
     * defined.
     * @param currentBusinessUnitId Id of the current business unit.
     * @return the transaction type dictionary.
     */
    Map<Integer, List<Integer>> getTransactionTypeDictionary(Long currentBusinessUnitId);

    /**
     * Declares UnavailableRuleFiredSlotException, so creating an item can fail when no rule fired
     * slot is free.
     */
    void createItem(RuleItemImpl ruleItem) throws AuthorizationException, UnavailableRuleFiredSlotException,
                                           ServiceException;

    /**
     * The dictionary has the same type that getTransactionTypeDictionary returns, so that result
     * can be passed in directly.
     */
    TransactionDefinition checkForDuplicates(TransactionDefinition tranType, BusinessUnitItem buItem,
                                             Map<Integer, List<Integer>> transactionTypeDictionary)
                    throws ServiceException;

    /**
     * Its result has the map type that the raw componentMap parameter of createTransactionType
     * below can accept.
     */
    Map<String, List<Long>> getComponentMapByTranTypeField();

    String createTransactionType(TransactionDefinition tranType, BusinessUnitItem buItem,
                                        Map componentMap) throws ServiceException;

    /**
     * doBUCheck selects whether a business unit check is applied when loading the rule.
     */
    RuleItemImpl getRepositoryRuleItem(Integer ruleId, boolean doBUCheck) throws ServiceException;

    RuleItem getRepositoryRuleItem(Integer ruleId, Integer modelId) throws ServiceException;

    /**
     * Takes varargs list entries and also declares ValidatorException.
     */
    List<RuleItem> updateRules(RuleItemListEntryImpl... ruleItems)
        throws ServiceException, ValidatorException, OptimisticLockException;

    //
    // Populate the weakDepedencies and badDepedencies lists depending on
    // the nested rules stored in the if, else, else if expressions.
    //
    void setWeakDependencyRules(RuleItemImpl item);

    /**
     * Takes the servlet request and declares RestException beside ServiceException.
     */
    String getRuleVariables(String tenant, Integer ruleId, HttpServletRequest request) throws RestException,
                                                                                      ServiceException;

    List<RuleItemImpl> getRuleMetricList(String tenant, List<RuleItemImpl> availableRules);

    /**
     * These three setters return void and work on the rules passed in.
     */
    void setRuleDependencies(Collection<RuleItemImpl> rules) throws ServiceException;

    void setLegalPreReqRules(List<RuleItemImpl> rules) throws ServiceException;

    void setOnlyStrongDependencies(Collection<RuleItemImpl> rules) throws ServiceException;

    /**
     * Looks up by acronym and returns an Integer id.
     */
    Integer getTransactionTypeIdByAcronym(String workflowTxnType);

    /**
     * All values are passed as strings; doUpdateTimestamp is a separate flag.
     */
    String updateRulePriority(String priority, String user, String ruleId, boolean doUpdateTimestamp)
            throws ServiceException;
}
