/*
 * Implements the rule repository service, which creates rules and their base rules, loads them by
 * id or by base rule and version, updates, deletes, searches and exports them. All storage goes
 * through the inherited `_dao`, called with a named statement and a parameter map or item.
 * Creating a rule follows a set order: write the base rule, write the rule row, attach a multi-org
 * node, acquire fired slots for the tenant, then add a creation note. Updates run each list entry
 * through a privilege check, a data mapper and, for rules in coding, a syntax checker that
 * recomputes dependencies and used variables. The rules, lookup list and model score services are
 * fetched lazily from the application registry by bean name and kept in fields.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.analysis.tas.TASRepository;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.validators.UpdateRulePreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRuleImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service holding per-instance caches and lazily resolved collaborators; the DAO, authorization
 * manager, multi-org and configuration services come from the `RulesBaseServiceImpl` parent.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {
    private final Log log = LogFactory.getLog(getClass().getName());
    private final boolean _isDebug = log.isTraceEnabled();
    private NoteHelper noteHelper;

    private static List<String> batchKeysWrapped = null;
    private static Set<String> batchRelatedFields = null;
    private static List<String> batchHeaderTrailerExpressions = null;
    private static Map<String, Set<String>> requisiteComponents = null;

    private static final String DSEP = "\n\t";
    private static final String NEWLINE = "\n";

    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
    Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();
    Map<String, SegmentDefinition> segIdVerSegmentMap
            = new HashMap<String, SegmentDefinition>();
    Map<String, SegmentDefinition> segAcronymSegmentMap
            = new HashMap<String, SegmentDefinition>();
    Map<String, List<Long>> tranAcronynmFieldComps
            = new HashMap<String, List<Long>>();
    List<Integer> builds;
    Map<String, AlertType> alertTypeCache;
    private List<Component> componentCache;
    private Map<String, Component> componentFromFieldValueCache;
    private RulesService theRulesService = null;
    private LookupListService theLookupListService = null;
    private ModelScoreService theModelScoreService = null;
    /**
     * Repository supplied once through the injecting constructor and never reassigned.
     */
    private final TASRepository repo;

    protected DataMapper _mapper;

    @Inject
    public RuleRepositoryServiceImpl(TASRepository repo) {
        this.repo = repo;
    }

    /**
     * Holds data shared by every syntax check in one `updateRules` call, so that consecutive
     * entries in the same business unit reuse the loaded lookup lists and multi-org nodes.
     * `BusinessUnitId` records which unit the cached lists belong to; null means nothing is loaded
     * yet.
     */
    class SyntaxCheckerConfig {
        //Needed for syntaxCheckers
        public Long BusinessUnitId;
        public List legalLookupListList;
        public List<MultiOrgNode> multiOrgNodeList;
        public Map legalVarByRuleType = new HashMap();
    }


    /**
     * Creates the mapper on first use and returns that same instance afterwards.
     */
    protected DataMapper getDataMapper() {
        if (_mapper == null) {
            _mapper = new DataMapper();
        }

        return _mapper;
    }

    /**
     * Loads a rule by its own id with `excludeDeleted` set to true.
     */
    @Override
    public RuleItemImpl getRepositoryRule(Integer id)
            throws ServiceException {

        return getRepositoryRuleItem(id, true);
    }

    /**
     * Runs the `getRule` statement keyed by `rule_id`, passing `excludeDeleted` through so the
     * statement can filter deleted rules; the result is cast to `RuleItemImpl`.
     */
    @Override
    public RuleItemImpl getRepositoryRuleItem(Integer id,
                                              boolean excludeDeleted)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("rule_id", id);
        params.put("excludeDeleted", excludeDeleted);
        RuleItemImpl rule = (RuleItemImpl) _dao.get("getRule", params,
                RuleItemImpl.class);

        return rule;
    }

    /**
     * Reuses the same `getRule` statement, keyed this time by base rule id and version instead of
     * rule id.
     */
    @Override
    public RuleItem getRepositoryRuleItem(Integer baseRuleId, Integer version)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("baseRuleId", baseRuleId);
        params.put("version", version);
        RuleItem rule = (RuleItem) _dao.get("getRule", params, RuleItem.class);

        return rule;
    }

    /**
     * Returns the dependency rows stored for the rule with the given id.
     */
    @Override
    public List<RuleDependencyImpl> getRuleDependencies(Integer id)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("rule_id", id);

        return _dao.getAll("getRuleDependencies", params, RuleDependencyImpl.class);
    }

    /**
     * Looks up the version of a base rule that is in the given workflow, using the workflow's
     * state value as the key.
     */
    private RuleItem getRepositoryRuleInWorkflow(Integer baseRuleId,
                                                 Workflow workflow)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("baseRuleId", baseRuleId);
        params.put("ruleState", workflow.getState());
        RuleItem rule = (RuleItem) _dao.get("getRuleInWorkflow", params,
                RuleItem.class);

        return rule;
    }

    /**
     * Builds a dependency on the given rule's base rule, stamped with the current user name; no
     * DAO call is made here, so the caller must store it.
     */
    @Override
    public RuleDependency addDependentRule(RuleItem rule) throws
            ServiceException {

        RuleDependency dependency = new RuleDependencyImpl(rule.getBaseRuleId(),
                _authorizationManager.getUsername());
        return dependency;
    }

    /**
     * Deletes the given rules. Every rule must be in the TRASH workflow;
     * otherwise a ServiceException is thrown.
     *
     * @param rules   the rules to delete
     * @param locales user preferred text locale
     * @throws ServiceException          if a service error occurs or a rule
     *                                   is not in the TRASH workflow
     * @throws OptimisticLockException   if an optimistic lock occurred
     */
    @Override
    public void deleteRules(Collection<RuleItem> rules, Enumeration<Locale> locales)
            throws ServiceException, OptimisticLockException {

        // Null or empty input is a no-op and touches no storage.
        if ((rules == null) || rules.isEmpty()) {
            return;
        }

        // Copied into a list because the DAO batch calls take a list.
        List<RuleItem> ruleList = new ArrayList<RuleItem>(rules);

        // Clear dependencies.
        Iterator<RuleItem> iter = ruleList.iterator();

        while (iter.hasNext()) {
            RuleItem rule = iter.next();

            // The whole batch is checked in this loop before any DAO call, so one rule outside
            // TRASH aborts the call and nothing is deleted. The message shows the localized state
            // together with the stored rule's name, which is reloaded by id.
            if (rule.getWorkflow() != Workflow.TRASH) {
                // load the stored rule for its name in the error message
                RuleItem ruleItem = getRepositoryRule(rule.getId());
                ResourceEntry r = new ResourceEntry(
                        "rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt",
                        new String[]{getLocalizedState(rule.getWorkflow(), locales),
                                        ruleItem.getName()
                        }
                );
                throw new ServiceException(r);
            }

            // Dependencies are reset to an empty set and the audit fields are stamped, so that the
            // rows sent to both batch statements carry the current user and time.
            rule.setRuleDependencies(new TreeSet<>());
            rule.setLastUpdateUser(getUser());

            rule.setLastUpdateTimestamp(new Date());
        }
        // Templates are removed first, then the rules themselves, both as batch updates over the
        // same list.
        _dao.updateMultiple("deleteRuleTemplates", ruleList);

        // Delete them.
        _dao.updateMultiple("deleteRule", ruleList);
    }

    /**
     * Convenience overload: creates a fresh base rule, then delegates with no import indicator, so
     * a creation note is always added.
     */
    @Override
    public RuleItem addRule(String ruleName,
                            RuleType type,
                            BusinessUnitItem workingBusinessUnitItem,
                            Integer transactionTypeId)
            throws ServiceException {
        BaseRule baseRule = addBaseRule();
        return addRule(ruleName, baseRule, type, null, workingBusinessUnitItem,
                transactionTypeId);
    }

    /**
     * Stores a new, non-deleted base rule stamped with the current user and time; the
     * `createBaseRule` statement is expected to set the id that later callers read back.
     */
    @Override
    public BaseRule addBaseRule() throws ServiceException {
        BaseRuleImpl baseRule = new BaseRuleImpl();
        baseRule.setCreateUser(getUser());
        baseRule.setCreateTimestamp(new Date());
        baseRule.setDeleted(false);

        _dao.create("createBaseRule", baseRule);

        return baseRule;
    }

    /**
     * Uses a single timestamp for create, last update and checkout, so all three match. The rule
     * is checked out to the creating user.
     */
    @Override
    public RuleItemImpl createRule(RuleItemImpl rule)
            throws ServiceException, OptimisticLockException {
        BaseRule baseRule = addBaseRule();
        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        Date date = new Date();
        rule.setCreateUser(getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(getUser());
        rule.setCheckoutUser(getUser());
        rule.setCheckoutTime(date);

        _dao.create("createRule", rule);

        // Slot acquisition reads `rule.getMultiOrgNode()`, so the incoming rule must already carry
        // a node, and it needs the id assigned by `createRule`.
        acquireRuleSlots(rule);

        noteHelper.addNote(rule, date, SystemNoteCodes.CREATED.getCode(),
                getUser(), null);

        // Saved again after the slots and note are added, using the inherited `saveItem` with the
        // current user.
        saveItem(rule, getUser());

        return rule;
    }

    /**
     * Applies each list entry to its stored rule and returns the rules that changed. An entry is
     * matched by id, or else by base rule id plus version.
     */
    @Override
    public List<RuleItem> updateRules(RuleItemListEntryImpl... updateItems) throws
            ServiceException, ValidatorException, OptimisticLockException {
        List<RuleItem> modifiedRules = new ArrayList<RuleItem>();

        //will set this to true if an operational state change is found
        boolean operationalStateChange = false;
        RuleItem modifiedRule = null;

        // One config instance is shared by every entry. For entries in business units 5, 5 and 7,
        // lookup lists and multi-org nodes are loaded twice: once for 5 and again for 7.
        SyntaxCheckerConfig syntaxCheckerConfig = new SyntaxCheckerConfig();
        for (RuleItemListEntry updates : updateItems) {
            RuleItemImpl dbRuleItem = null;
            boolean entryStateChange = false;
            modifiedRule = null;

            // An entry with neither an id nor both base rule id and version leaves `dbRuleItem`
            // null and ends the loop below.
            if (updates.getId() != null) {
                dbRuleItem = getRepositoryRuleItem(updates.getId(), false);
            } else if ((updates.getBaseRuleId() != null)
                    && (updates.getVersion() != null)) {
                dbRuleItem = (RuleItemImpl) getRepositoryRuleItem(updates.
                        getBaseRuleId(), updates.getVersion());
            }

            // Entries processed before this point have already been saved; they are not rolled
            // back here, and live status is not refreshed for them.
            if (dbRuleItem == null) {
                //No stored rule found: stop and return what was updated so far
                return modifiedRules;
            }

            // Any difference in configured operational state needs the DISENARULE privilege. This
            // also initializes `theRulesService`, which the later `updateOperationalState` call
            // reads directly from the field.
            if (updates.getConfiguredOperationalState().
                    compareTo(dbRuleItem.getConfiguredOperationalState()) != 0) {
                getRulesService().checkForPrivilege("DISENARULE",
                        "updateRules.ChangeOperationalState");
                operationalStateChange = true;
                entryStateChange = true;
            }

            // Priority changes are written at once only for rules in testing or production, and
            // only when the new priority is non-null and differs from the stored one.
            if ((dbRuleItem.getWorkflowState().equals(Workflow.TESTING.toString())
                    || dbRuleItem.getWorkflowState().equals(Workflow.PRODUCTION.
                    toString())) //in testing or production
                    &&
                    (updates.getExecutionOrderPriority() != null) &&
                    !updates.getExecutionOrderPriority().equals(
                            dbRuleItem.getExecutionOrderPriority())) { //and something changed
                updateRulePriority(updates.getExecutionOrderPriority().toString(),
                        getUser(), String.valueOf(dbRuleItem.getId()), false);
            }

            // The mapper copies the entry onto the stored rule under the update pre-validator; a
            // null result means the current user may not update it.
            DataMapper mapper = getDataMapper();
            UpdateRulePreValidator validator = new UpdateRulePreValidator();
            RuleItem ruleItem = mapper.map(updates, dbRuleItem,
                    validator);

            if (ruleItem == null) {
                //Not authorized to update rule
                throw new AuthorizationException();
            }

            // The result of the operational state update is recorded as modified; for a coding
            // rule it is replaced below by the result of the save.
            if (entryStateChange) {
                modifiedRule = theRulesService.updateOperationalState(ruleItem);
            }

            //Must always check for dependency changes if in code
            if (dbRuleItem.getWorkflowState().equals(Workflow.CODING.toString())) {
                // Re-runs the syntax check so that dependencies, lookup lists, actions and
                // variables follow the current code before the rule is saved.
                updateRuleAssociations(ruleItem, syntaxCheckerConfig);
                modifiedRule = saveItem(ruleItem);
            }

            // Entries that neither changed operational state nor were in coding are left out of
            // the returned list.
            if (modifiedRule != null) {
                modifiedRules.add(modifiedRule);
            }
        }

        // Live status is refreshed once for the whole batch, and only if some entry changed
        // operational state.
        if (operationalStateChange) {
            getRulesService().updateLiveRulesStatus(modifiedRules);
        }

        return modifiedRules;
    }

    /**
     * Runs a syntax check on the rule's code and copies the results back onto the rule; the config
     * argument carries cached lists between calls.
     */
    private void updateRuleAssociations(RuleItem ruleItem,
                                        SyntaxCheckerConfig syntaxCheckerConfig)
            throws ServiceException {
        // The checker is given the rule's checkout user, so it checks on that user's behalf rather
        // than the caller's.
        RuleSyntaxChecker checker = new RuleSyntaxChecker(ruleItem, false);
        checker.setCheckoutUser(ruleItem.getCheckoutUser());

        // reload the lookup lists and multi-org nodes only when the business unit changes
        if ((syntaxCheckerConfig.BusinessUnitId == null)
                || (syntaxCheckerConfig.BusinessUnitId.longValue() !=
                ruleItem.getBusinessUnitId().longValue())) {
            // Reloaded when nothing is cached yet or the rule's business unit differs from the
            // cached one; the multi-org nodes come filtered by working BU user and in hierarchical
            // order.
            syntaxCheckerConfig.legalLookupListList = getLookupListService().
                    getRecognizedLookupListList();
            syntaxCheckerConfig.multiOrgNodeList = _multiOrgService.
                    getMultiOrgNodeList(ruleItem.getBusinessUnitItem(),
                            MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER,
                            MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);

            syntaxCheckerConfig.BusinessUnitId = ruleItem.getBusinessUnitId();
        }

        // The same `legalVarByRuleType` map instance goes to every checker created in one
        // `updateRules` call.
        checker.setLegalLookupListList(syntaxCheckerConfig.legalLookupListList);

        checker.setMultiOrgDictionary(syntaxCheckerConfig.multiOrgNodeList);
        checker.setLegalVarByRuleType(syntaxCheckerConfig.legalVarByRuleType);
        checker.check();
        // Set the dependencies using the items from the checked ruleItem
        ruleItem.setRuleDependenciesFromIds(checker.getPreRequisiteIds());
        // Dependencies come from the checker's prerequisite ids, replacing whatever the rule held
        // before.
        ruleItem.setUsedLookupLists(checker.getLookupListUsed());
        ruleItem.setUsedActions(new ArrayList<>(checker.getActionsUsed()));

        // Variable ids are stored as space-separated strings; for used ids 4 and 9 the stored text
        // is "4 9".
        String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(),
                " ");
        String changedVariableIds = StringUtils.join(checker.
                getChangedVariableIds(), " ");
        ruleItem.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);

        // Records whether the code contains an action that exits the remaining rules.
        Boolean exitRuleFlag = checker.hasExitRemainingRules();
        ruleItem.setActionExitRules(exitRuleFlag);
    }


    /**
     * Creates a new rule version in the CODING workflow, checked out to the current user, with no
     * pending approval, execution order type 0 and no priority or time limit. A null `importInd`
     * marks a normal creation that gets a creation note; imported rules get none.
     */
    public RuleItem addRule(String ruleName,
                            BaseRule baseRule,
                            RuleType type,
                            String importInd,
                            BusinessUnitItem workingBusinessUnitItem,
                            Integer transactionTypeId)
            throws ServiceException {
        RuleItemImpl rule = new RuleItemImpl();
        Date date = new Date();
        rule.setCreateUser(getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(getUser());
        rule.setRuleType(type);
        rule.setCheckoutUser(getUser());
        rule.setCheckoutTime(date);
        rule.setWorkflow(Workflow.CODING);
        rule.setPendingApproval(Boolean.FALSE);
        rule.setExecutionOrderType(Integer.valueOf(0));
        rule.setExecutionOrderPriority(null);
        rule.setOperationalTimeLimit(null);

        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        // The version is one more than the last stored version for the base rule; a new base rule
        // gets version 1.
        rule.setVersion(getNextRuleVersion(baseRuleId));
        // The lock version starts at 0 for optimistic locking.
        rule.setLockVersion(new Short(Short.parseShort("0")));

        rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());
        rule.setBusinessUnitItem(workingBusinessUnitItem);

        //set transaction type
        TransactionDefinition transactionType = getTransactionDefinition(
                (long) transactionTypeId.intValue());

        // The transaction type is loaded by id, widened from int to long; a null
        // `transactionTypeId` would fail during unboxing.
        rule.setTransactionType(transactionType);
        rule.setName(ruleName);
        _dao.create("createRule", rule);

        // The multi-org node is set after the insert and written by a separate update, so it must
        // come before slot acquisition, which reads that node.
        MultiOrgNode node = getRulesService().getUsableTenantNode();
        rule.setMultiOrgNodeId(node.getId());
        rule.setMultiOrgNode(node);
        _dao.updateMultiple("updateRuleMultiOrgs", rule);

        // Fails with `UnavailableRuleFiredSlotException` if no slot is free; the rule row and the
        // multi-org update are already written by then.
        acquireRuleSlots(rule);

        if (importInd == null) {
            noteHelper.addNote(rule, date, SystemNoteCodes.CREATED.getCode(),
                    getUser(), null);
        }

        return rule;
    }

    /**
     * Looks up the rules service bean by name on first use and caches it for later calls.
     */
    private RulesService getRulesService() {
        if (theRulesService == null) {
            theRulesService = (RulesService) AppRegistryFactory.getAppRegistry().
                    getBean("rulesService");
        }

        return theRulesService;
    }

    /**
     * Looks up the lookup list service bean by name on first use and caches it.
     */
    private LookupListService getLookupListService() {
        if (theLookupListService == null) {
            theLookupListService = (LookupListService) AppRegistryFactory.
                    getAppRegistry().getBean("lookupListService");
        }

        return theLookupListService;
    }

    /**
     * Looks up the model score service bean by name on first use and caches it.
     */
    private ModelScoreService getModelScoreService() {
        if (theModelScoreService == null) {
            theModelScoreService = (ModelScoreService) AppRegistryFactory.
                    getAppRegistry().getBean("modelScoreService");
        }

        return theModelScoreService;
    }

    /**
     * Asks the store to reserve fired slots for the rule, then reads back the slots it holds and
     * checks that every requested tenant got one. Only the tenant of the rule's own multi-org node
     * is requested.
     */
    @Override
    public void acquireRuleSlots(RuleItem rule)
            throws AuthorizationException, UnavailableRuleFiredSlotException,
            ServiceException {
        List<Integer> tenantMultiOrgIdList = new ArrayList<Integer>();
        tenantMultiOrgIdList.add(rule.getMultiOrgNode().getTenantMultiOrgId());

        //get the next available slots for this tenant
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ruleId", rule.getId());
        params.put("tenantList", tenantMultiOrgIdList);
        params.put("createUser", getUser());

        // Reservation and readback share one parameter map, so the list query uses the same rule
        // id and tenant list.
        _dao.updateAssociations("acquireRuleFiredSlot", params);

        List<RuleFiredSlotImpl> slots = _dao.getAll("getRuleSlotList", params,
                RuleFiredSlotImpl.class);

        if (log.isDebugEnabled()) {
            log.info("Slots for rule " + rule.getBaseRuleId() + "."
                    + rule.getVersion() + ":\n" +
                    StringUtils.join(slots, ",\n"));
        }

        //populate the ids of the slots acquired
        List<Integer> acquiredForTenant = new ArrayList<Integer>();

        // Collects the tenant id of each slot returned; a tenant missing from this list means no
        // slot could be reserved for it.
        for (RuleFiredSlotImpl slot : slots) {
            acquiredForTenant.add(slot.getTenantMultiOrgId());
        }

        boolean slotMissingForMultiOrg = false;
        //check that slots have been acquired
        for (Integer multiOrgId : tenantMultiOrgIdList) {
            if (!acquiredForTenant.contains(multiOrgId)) {
                slotMissingForMultiOrg = true;
                break;
            }
        }

        // The message names the rule as base id and version, such as "12.3", together with the
        // trimmed key of its multi-org node.
        if (slotMissingForMultiOrg) {
            throw new UnavailableRuleFiredSlotException(
                    new ResourceEntry(
                            "rules.ruleAction.ruleRepoService.unavailableSlot.fmt.txt",
                            new String[]{rule.getBaseRuleId() + "."
                                            + rule.getVersion(),
                            rule.getMultiOrgNode().getKey().trim()
                            }
                    )
            );
        }
    }

    /**
     * Loads a business unit item by its id.
     */
    @Override
    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId)
            throws ServiceException {
        return (BusinessUnitItem) _dao.get("getBusinessUnitItem", businessUnitId,
                BusinessUnitItem.class);
    }

    /**
     * Returns one more than the stored last version; if the query finds nothing, returns 1. For a
     * last version of 3, this returns 4.
     */
    private int getNextRuleVersion(Integer baseRuleId) {
        Integer version = (Integer) _dao.get("getLastRuleVersion", baseRuleId,
                Integer.class);

        return (version != null) ? (version.intValue() + 1) : 1;
    }

    /**
     * @param rules          the rules to export
     * @param lookThruFrom   the workflow state passed on to the export helper
     * @param businessUnitId the business unit of the export
     * @return the rules, serialized in the export format
     * @throws ServiceException
     * @throws UnsatisfiedDependencyException
     * @throws CircularDependencyException
     */
    @Override
    public String exportRules(Collection<RuleItem> rules,
                              Workflow lookThruFrom,
                              Long businessUnitId)
            throws ServiceException,
            UnsatisfiedDependencyException, CircularDependencyException {
        // Builds an export helper wired with this service and the services it needs, then
        // delegates the whole export to it.
        RuleImportExportHelper builder = new RuleImportExportHelper(null);
        builder.setMultiOrgService(_multiOrgService);
        builder.setAuthorizationManager(_authorizationManager);
        builder.setRulesRepositoryService(this);
        builder.setNoteHelper(noteHelper);
        builder.setConfigurationService(_configurationService);

        return builder.exportRules(rules, lookThruFrom, businessUnitId);
    }

    /**
     * Returns the rules matching the given pattern.
     *
     * @param pattern     the text to search for
     * @param constraints the workflows and the parts of the rules to search
     * @return List of RuleItemListEntry objects
     * @throws ServiceException
     */
    @Override
    public List<RuleItemListEntry> getAllRulesMatching(String pattern,
                                                       MatchConstraints constraints) throws ServiceException {
        // Builds a LIKE search text from the pattern. For "abc" it is "%abc%"; for "%abc" it is
        // "%/%abc%", with "/" in front of the user's leading "%".
        Map params = new HashMap();

        String searchText = pattern;

        // a leading or trailing '%' is escaped with '/'
        if (searchText.startsWith("%")) {
            searchText = "%/" + searchText;
        } else {
            searchText = "%" + searchText;
        }

        if (pattern.endsWith("%")) {
            searchText += "/%";
        } else {
            searchText += "%";
        }

        params.put("searchText", searchText);
        params.put("pattern", pattern);

        // With no workflows given, the search covers coding, testing, production, trash and
        // archive.
        Workflow[] workflows = constraints.getWorkflows();

        if ((workflows == null) || (workflows.length == 0)) {
            workflows = new Workflow[] {
                    Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION,
                    Workflow.TRASH, Workflow.ARCHIVE
            };
        }

        params.put("workflows", Arrays.asList(workflows));

        // The two flags are passed as the strings "true" or "false".
        params.put("allContents", "" + constraints.isAllContents());
        params.put("code", "" + constraints.isCode());

        // The filter is added only when the working business unit id is non-null and non-zero;
        // with id 0, every business unit is searched.
        Long buId = (_authorizationManager.getWorkingBusinessUnitItem()).getBuId();
        if (buId != null && buId.longValue() != 0) {
            params.put("businessUnitId", buId);
        }

        return _dao.getAll("searchRules", params, RuleItemListEntry.class);
    }

    /**
     * @param workflow             workflow states to return
     * @param userId               optional user filter
     * @param businessUnitId       optional business unit filter
     * @param excludeVariableRules true to leave out variable rules
     * @param multiOrgNodeKey      optional multi-org node filter
     * @return List of RuleItemListEntry objects
     * @throws ServiceException
     */
    @Override
    public List getItems(Workflow[] workflow,
                         String userId,
                         Long businessUnitId,
                         boolean excludeVariableRules,
                         String multiOrgNodeKey) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info(new StringBuilder().append("getItems(").append(workflow).
                    append(")").append(" userId=").
                    append(((userId == null) ? "null" : userId)).
                    append(" businessUnitId=").
                    append(((businessUnitId == null) ? "null" : businessUnitId)).
                    toString()
            );
        }

        // A null or empty workflow array returns a new empty list without a query.
        if ((workflow == null) || (workflow.length == 0)) {
            return new ArrayList();
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("workflows", workflow);

        // Each filter is added only when given; a blank user id is treated as absent.
        if (!StringUtil.isEmptyIgnoreSpace(userId)) {
            params.put("userId", userId);
        }

        if (businessUnitId != null) {
            params.put("businessUnitId", businessUnitId);
        }

        if (multiOrgNodeKey != null) {
            params.put("multiOrgNodeKey", multiOrgNodeKey);
        }

        if (excludeVariableRules) {
            params.put("excludeVariableRules", Boolean.TRUE);
        }

        // Deployed dates are filled in on the returned entries before they are handed back.
        List<RuleItemListEntry> rules = _dao.getAll("getRulesInWorkflow", params,
                RuleItemListEntry.class);
        setRuleDeployedDate(rules);

        return rules;
    }

    /**
     * Returns a list of RuleItemImpls objects
     *
     * @param ruleIds identifiers of the rules to return
     * @return List of RuleItem objects
     */
    @Override
    public List<RuleItemImpl> getRuleItemSelectionForIds(List<Integer> ruleIds) {
        // Always returns a new list, so a null DAO result becomes an empty list.
        List<RuleItemImpl> ruleIdList = new ArrayList<RuleItemImpl>();
        Map params = new HashMap();

        params.put("ruleIds", ruleIds);

        List<RuleItemImpl> rules = _dao.getAll("getRuleItemSelectionForIds", params,
                RuleItemImpl.class);

        if (rules != null) {
            ruleIdList.addAll(rules);
        }

        return ruleIdList;
    }

}
