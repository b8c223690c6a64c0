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
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.validators.UpdateRulePreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRuleImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Repository-side rule operations: reading rule versions, creating base rules and rules, batch
 * updates and deleting trashed rules. Collaborating services are looked up lazily from the app
 * registry.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

    private final Logger log = LogManager.getLogger(getClass().getName());
    /**
     * Read once when the instance is built; a later change to the trace level is not seen through
     * this flag.
     */
    private final boolean _isDebug = log.isTraceEnabled();
    private NoteHelper noteHelper;

    private static List<String> batchKeysWrapped = null;

    private static Set<String> batchRelatedFields = null;
    private static List<String> batchHeaderTrailerExpressions = null;
    private static Map<String, Set<String>> requisiteComponents = null;
    private static final String DSEP = "\n\t";
    private static final String NEWLINE = "\n";

    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<>();
    Map<String, FieldDefinition> fieldMap = new HashMap<>();

    Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<>();
    Map<String, SegmentDefinition> segAcronymSegmentMap = new HashMap<>();

    Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<>();

    List<Integer> builds;
    private List<Component> componentCache;

    private Map<String, Component> componentFromFieldValueCache;

    private RulesService theRulesService = null;
    private LookupListService theLookupListService = null;
    private ModelScoreService theModelScoreService = null;

    private final TASRepository repo;
    protected DataMapper _mapper;

    @Inject
    public RuleRepositoryServiceImpl(final TASRepository repo1) {
        super();
        this.repo = repo1;
    }

    /**
     * Per-call cache for syntax checking. A null BusinessUnitId means nothing has been loaded yet;
     * the lists belong to the unit stored there.
     */
    class SyntaxCheckerConfig {

        public Long BusinessUnitId;
        public List legalLookupListList;
        public List<MultiOrgNode> multiOrgNodeList;
        @SuppressWarnings("rawtypes")
        public Map legalVarByRuleType = new HashMap();
    }

    // Lazily create the DataMapper
    protected DataMapper getDataMapper() {
        if (_mapper == null) {
            this._mapper = new DataMapper();
        }
        return _mapper;
    }

    /**
     * get a rule given an id
     *
     * @param id of the rule
     * @return rule if found else null if not found
     * @throws ServiceException
     */
    @Override
    public RuleItemImpl getRepositoryRule(final Integer id) throws ServiceException {
        // Deleted rules are excluded; use getRepositoryRuleItem(id, false) to include them.
        return this.getRepositoryRuleItem(id, true);
    }

    /**
     * get a rule given an id and excludeDeleted
     *
     * @param id of the rule
     * @param excludeDeleted
     * @return rule if found else null if not found
     * @throws ServiceException
     */
    @Override
    public RuleItemImpl getRepositoryRuleItem(final Integer id, final boolean excludeDeleted) throws ServiceException {
        Map<String, Object> params = new HashMap<>();
        params.put("rule_id", id);
        params.put("excludeDeleted", excludeDeleted);
        RuleItemImpl rule = (RuleItemImpl) _dao.get("getRule", params, RuleItemImpl.class);
        return rule;
    }

    /**
     * get a rule given a base rule id and a version
     *
     * @param baseRuleId of the rule
     * @param version of the rule
     * @return rule if found else null if not found
     * @throws ServiceException
     */
    @Override
    public RuleItem getRepositoryRuleItem(final Integer baseRuleId, final Integer version) throws ServiceException {
        Map<String, Object> params = new HashMap<>();
        params.put("baseRuleId", baseRuleId);
        params.put("version", version);
        // Same statement as the lookup by id, keyed by base rule id and version instead.
        RuleItem rule = (RuleItem) _dao.get("getRule", params, RuleItem.class);
        return rule;
    }

    /**
     * get list of rule dependencies given an id
     *
     * @param id of the rule
     * @return list of the rule's dependencies
     * @throws ServiceException
     */
    @Override
    public List<RuleDependencyImpl> getRuleDependencies(final Integer id) throws ServiceException {
        Map<String, Object> params = new HashMap<>();
        params.put("rule_id", id);
        return _dao.getAll("getRuleDependencies", params, RuleDependencyImpl.class);
    }

    /**
     * get a rule given a base rule id and in the workflow state
     *
     * @param baseRuleId of the rule
     * @param workflow state of the rule
     * @return rule if found else null if not found
     * @throws ServiceException
     */
    private RuleItem getRepositoryRuleInWorkflow(final Integer baseRuleId, final Workflow workflow)
        throws ServiceException {
        Map<String, Object> params = new HashMap<>();
        params.put("baseRuleId", baseRuleId);
        // workflow must not be null, since its state is read directly.
        params.put("ruleState", workflow.getState());
        RuleItem rule = (RuleItem) _dao.get("getRuleInWorkflow", params, RuleItem.class);
        return rule;

    }

    @Override
    public RuleDependency addDependentRule(final RuleItem rule) throws ServiceException {
        // Built in memory only; nothing is written by this method.
        return new RuleDependencyImpl(rule.getBaseRuleId(), this._authorizationManager.getUsername());
    }

    @Override
    public void deleteRules(final Collection<RuleItem> rules, final Enumeration<Locale> locales)
        throws ServiceException,
            OptimisticLockException {
        // A null or empty collection does nothing.
        if (rules != null && !rules.isEmpty()) {
            // The list copies only the references, so the caller's rule objects are still the ones
            // modified below.
            List<RuleItem> ruleList = new ArrayList<>(rules);
            Iterator<RuleItem> iter = ruleList.iterator();
            while (iter.hasNext()) {
                RuleItem rule = iter.next();
                // Only rules already in TRASH can be deleted. The first other rule aborts the
                // batch before any database write, but earlier rules in the list have already had
                // their dependencies, user and timestamp reset in memory.
                if (rule.getWorkflow() != Workflow.TRASH) {
                    RuleItem ruleItem = getRepositoryRule(rule.getId());
                    ResourceEntry r = new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt", new String[] {
                        getLocalizedState(rule.getWorkflow(), locales),
                        ruleItem.getName()
                    });
                    throw new ServiceException(r);
                }
                // Dependencies are emptied before the rows are deleted.
                rule.setRuleDependencies(new TreeSet<>());
                rule.setLastUpdateUser(this.getUser());
                rule.setLastUpdateTimestamp(new Date());
            }
            // First delete all templates for the rules to be deleted.
            _dao.updateMultiple("deleteRuleTemplates", ruleList);
            // Second delete rules
            _dao.updateMultiple("deleteRule", ruleList);
        }
    }

    @Override
    public RuleItem addRule(final String ruleName,
        final RuleType type,
        final BusinessUnitItem workingBusinessUnitItem,
        final Integer transactionTypeId) throws ServiceException {
        // Each call makes a fresh base rule, so the result is always a new rule rather than a new
        // version of an existing one.
        BaseRule baseRule = this.addBaseRule();
        return addRule(ruleName, baseRule, type, null, workingBusinessUnitItem, transactionTypeId);
    }

    @Override
    public BaseRule addBaseRule() throws ServiceException {
        BaseRuleImpl baseRule = new BaseRuleImpl();
        baseRule.setCreateUser(this.getUser());
        baseRule.setCreateTimestamp(new Date());
        baseRule.setDeleted(false);
        // Callers read getId() right after this call, so the create must leave the assigned id on
        // the returned object.
        _dao.create("createBaseRule", baseRule);

        return baseRule;
    }

    /**
     * Unlike addRule, this keeps the caller's rule fields and only fills in the base rule id,
     * audit data and checkout. It then acquires slots, adds the creation note and saves, in that
     * order, after the insert.
     */
    @Override
    public RuleItemImpl createRule(RuleItemImpl rule) throws ServiceException, OptimisticLockException {

        // get base rule
        BaseRule baseRule = addBaseRule();

        // Use Base Rule ID from base Rule
        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);

        Date date = new Date();
        rule.setCreateUser(this.getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(this.getUser());
        rule.setCheckoutUser(this.getUser());
        rule.setCheckoutTime(date);

        _dao.create("createRule", rule);

        this.acquireRuleSlots(rule);
        this.noteHelper.addNote(rule, date, SystemNoteCodes.CREATED.getCode(), this.getUser(), null);

        this.saveItem(rule, this.getUser());

        return rule;
    }

    /**
     * @param updateItems list of RuleItemListEntries that represent updated rules
     * @return List of rule items that were updated in the repository.
     * @throws ServiceException
     * @throws ValidatorException
     * @throws OptimisticLockException
     */
    @Override
    public List<RuleItem> updateRules(RuleItemListEntryImpl... updateItems)
        throws ServiceException,
            ValidatorException,
            OptimisticLockException {

        List<RuleItem> modifiedRules = new ArrayList<>();
        // Kept across all items, so one real state change makes the live-status refresh below
        // cover every modified rule in the list.
        boolean operationalStateChange = false;
        RuleItem modifiedRule = null;
        // Fetched once for the working business unit, on the first item that carries a priority,
        // and written back once after the loop.
        Map<String, Object> executionOrderSemaphore = null;

        for (RuleItemListEntry updates : updateItems) {
            boolean executionOrderChanged = false;
            boolean getDbRuleRequired = false;
            boolean getDbRuleAssociations = true;

            if (updates.getExecutionOrderPriority() != null) {
                executionOrderChanged = true;
                // A priority change must carry the rule-order update number; without it the call
                // fails with a ServiceException that has no message.
                if (updates.getRuleOrderLastUpdateNumber() == null) {
                    throw new ServiceException();
                }
                if (executionOrderSemaphore == null) {
                    Integer businessUnitId =
                        this._authorizationManager.getWorkingBusinessUnitItem().getBuId().intValue();
                    executionOrderSemaphore = getRulesService().getSemaphoreById(businessUnitId);
                }
            }
            // Decides how much of the stored rule to load. A code change or a state-only change
            // uses the partial query, since associations are rebuilt from the new wording anyway.
            // Any other property change loads the full rule.
            if (updates.isAnyPropertyChanged() || updates.isOperationalStateChange()) {
                getDbRuleRequired = true;
                if (updates.isRuleCodeChanged()) {
                    getDbRuleAssociations = false;
                } else if (!updates.isAnyPropertyChanged()) {
                    getDbRuleAssociations = false;
                }
            }

            RuleItemImpl dbRuleItem = null;
            RuleItem ruleItem = null;
            if (getDbRuleRequired) {
                // The partial query needs a rule id; the base rule id plus version path always
                // loads the full rule.
                if (!getDbRuleAssociations && updates.getId() != null) {
                    // we don't need all the rule associations.
                    // Use getRulesPartial + sql to get components of the associated transaction.
                    Map<String, Object> params = new HashMap<>();
                    params.put("ruleId", updates.getId());
                    dbRuleItem = (RuleItemImpl) _dao.get("getRulesPartial", params, RuleItemImpl.class);
                    if (dbRuleItem != null) {
                        params.clear();
                        // The partial row lacks the transaction's components, so they are fetched
                        // separately and attached.
                        params.put("transaction_id", dbRuleItem.getTransactionType().getId());
                        List<Component> components = _dao.getAll("getTxnComponents", params, Component.class);
                        dbRuleItem.getTransactionType().setComponents(components);
                    }
                } else if (updates.getId() != null) {
                    dbRuleItem = getRepositoryRuleItem(updates.getId(), false);
                } else if (updates.getBaseRuleId() != null && updates.getVersion() != null) {
                    dbRuleItem = (RuleItemImpl) getRepositoryRuleItem(updates.getBaseRuleId(), updates.getVersion());
                }
                // A missing stored rule ends the whole call. It returns only what was collected so
                // far, leaves the remaining items unprocessed, and skips the semaphore and
                // live-status updates after the loop.
                if (dbRuleItem == null) {
                    // no db info to update
                    return modifiedRules;
                }
            }
            if (updates.isOperationalStateChange()) {
                // The privilege is checked only when the requested state really differs from the
                // stored one; resending the same state needs no privilege.
                if (updates.getConfiguredOperationalState()
                    .compareTo(dbRuleItem.getConfiguredOperationalState()) != 0) {
                    getRulesService().checkForPrivilege(
                        "DISENARULE",
                        "updateRules.ChangeOperationalState");
                    operationalStateChange = true;
                }
            }
            // With a priority change the mapper is skipped entirely, so the item carries only its
            // id.
            if (executionOrderChanged) {
                // Only need the next 2 fields to pass the validation check on the datamapper
                ruleItem = new RuleItemImpl();
                ruleItem.setId(updates.getId());
                ruleItem.setLockVersion(null);
            } else {
                // do the prevalidation on the updates
                DataMapper mapper = this.getDataMapper();
                UpdateRulePreValidator v = new UpdateRulePreValidator();
                ruleItem = mapper.map(updates, dbRuleItem, v);
                if (ruleItem == null) {
                    // problem mapping throw an exception
                    throw new AuthorizationException();
                }
            }
            if (updates.isRuleCodeChanged()) {
                // A new config per item means lookup lists and org nodes are loaded again for
                // every rule whose code changed.
                SyntaxCheckerConfig syntaxCheckerConfig = new SyntaxCheckerConfig();
                this.updateRuleAssociations(ruleItem, syntaxCheckerConfig);
            }

            if (updates.isAnyPropertyChanged()) {
                // property changes are only allowed while the rule is in the coding workflow
                if (!dbRuleItem.getWorkflowState().equals(Workflow.CODING.toString())) {
                    String[] args =
                        new String[] {
                            ruleItem.getBaseRuleId().toString(),
                            Integer.toString(ruleItem.getVersion().intValue())
                        };
                    throw new OptimisticLockException(
                        new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
                }
                modifiedRule = this.saveItem(ruleItem);
            } else {
                if (operationalStateChange) {
                    try {
                        // The field is already set here, because getRulesService() ran for the
                        // privilege check that set operationalStateChange.
                        modifiedRule = this.theRulesService.updateOperationalState(ruleItem);
                    } catch (NoRecordsUpdatedException e) {
                        String[] args =
                            new String[] {
                                ruleItem.getBaseRuleId().toString(),
                                Integer.toString(ruleItem.getVersion().intValue())
                            };
                        throw new OptimisticLockException(
                            new ResourceEntry("rules.OptimisticLockException.ruleAction.fmt.txt", args));
                    }
                }
                if (executionOrderChanged) {
                    this.updateRulePriority(updates, false);
                    modifiedRule = ruleItem;
                }
            }
            if (modifiedRule != null) {
                modifiedRules.add(modifiedRule);
            }
        } // end for loop

        // The semaphore is saved once, after every item has been processed.
        if (executionOrderSemaphore != null) {
            getRulesService().updateSemaphore(executionOrderSemaphore);
        }
        if (operationalStateChange) {
            getRulesService().updateLiveRulesStatus(modifiedRules);
        }

        return modifiedRules;
    }

    /**
     * Update variables, lookup lists,... associated with a rule after the ruleWording column changed
     *
     * @param ruleItem
     * @param syntaxCheckerConfig
     * @throws ServiceException
     */
    private void updateRuleAssociations(RuleItem ruleItem, SyntaxCheckerConfig syntaxCheckerConfig)
        throws ServiceException {
        // do syntax check on edited rule
        RuleSyntaxChecker checker = new RuleSyntaxChecker(ruleItem, false);
        checker.setCheckoutUser(ruleItem.getCheckoutUser());
        // Lookup lists and org nodes are reloaded only when no business unit is cached yet or the
        // rule's unit differs. The rule's business unit id must not be null, since it is unboxed.
        if (syntaxCheckerConfig.BusinessUnitId == null
            || syntaxCheckerConfig.BusinessUnitId.longValue() != ruleItem.getBusinessUnitId().longValue()) {
            syntaxCheckerConfig.legalLookupListList = this.getLookupListService().getRecognizedLookupListList();
            syntaxCheckerConfig.multiOrgNodeList =
                this._multiOrgService.getMultiOrgNodeList(
                    ruleItem.getBusinessUnitItem(),
                    MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER,
                    MultiOrgService.MultiOrgOrder.HIERARCHICAL_ORDER);
            syntaxCheckerConfig.BusinessUnitId = ruleItem.getBusinessUnitId();
        }
        checker.setLegalLookupListList(syntaxCheckerConfig.legalLookupListList);
        checker.setMultiOrgDictionary(syntaxCheckerConfig.multiOrgNodeList);
        checker.setLegalVarByRuleType(syntaxCheckerConfig.legalVarByRuleType);

        // check rules
        checker.check();

        // set error messages
        List<String> errorMessages = new ArrayList<>();
        String[] messages = checker.getMessages();
        for (String msg : messages) {
            errorMessages.add(msg);
        }
        ruleItem.setErrorMessages(errorMessages);

        // Dependencies are rebuilt only from the prerequisites the checker found in the current
        // wording.
        ruleItem.setRuleDependenciesFromIds(checker.getPreRequisiteIds());

        // update used Lookup Lists of ruleItem
        ruleItem.setUsedLookupLists(checker.getLookupListUsed());

        // update used Actions of ruleItem
        ruleItem.setUsedActions(new ArrayList<>(checker.getActionsUsed()));

        // update used and changed Fields of ruleItem
        String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
        String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
        ruleItem.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);

        // update exit remaining rules flag
        Boolean exitRuleFlag = checker.hasExitRemainingRules();
        ruleItem.setActionExitRules(exitRuleFlag);
    }

    /**
     * creates a rule
     *
     * @param ruleName name of the rule
     * @param baseRule base rule for new rule
     * @param type rule type of the new rule
     * @param importInd when not null, no creation note is added to the rule
     * @param transactionTypeId transaction type id.
     * @return the rule that was just created.
     * @throws ServiceException something went wrong
     */
    public RuleItem addRule(final String ruleName,
        final BaseRule baseRule,
        final RuleType type,
        final String importInd,
        final BusinessUnitItem workingBusinessUnitItem,
        final Integer transactionTypeId) throws ServiceException {
        RuleItemImpl rule = new RuleItemImpl();
        Date date = new Date();
        rule.setCreateUser(this.getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(this.getUser());
        rule.setRuleType(type);
        rule.setCheckoutUser(this.getUser());
        rule.setCheckoutTime(date);

        // New rules start checked out to the creator in CODING, not pending approval, with order
        // type 0 and no priority or time limit.
        rule.setWorkflow(Workflow.CODING);
        rule.setPendingApproval(Boolean.FALSE);
        rule.setExecutionOrderType(Integer.valueOf(0));
        rule.setExecutionOrderPriority(null);
        rule.setOperationalTimeLimit(null);

        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        // The new rule becomes the next version of the given base rule; a base rule made by
        // addBaseRule gets its first version.
        rule.setVersion(this.getNextRuleVersion(baseRuleId));
        rule.setLockVersion(new Short(Short.parseShort("0")));

        // rule business unit items
        rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());
        rule.setBusinessUnitItem(workingBusinessUnitItem);

        // rule transaction type
        TransactionDefinition transactionType =
            this.getTransactionDefinition((long) transactionTypeId.intValue());
        rule.setTransactionType(transactionType);
        rule.setName(ruleName);

        // The row is inserted before the multi-org node is assigned, which is then written with a
        // separate update against the existing row.
        _dao.create("createRule", rule);

        MultiOrgNode node = getRulesService().getUsableTenantNode();
        rule.setMultiOrgNodeId(node.getId());
        rule.setMultiOrgNode(node);
        _dao.updateMultiple("updateRuleMultiOrgs", rule);

        // Slots are acquired only after the rule row exists.
        this.acquireRuleSlots(rule);

        // Imported rules get no creation note.
        if (importInd == null) {
            this.noteHelper.addNote(rule, date, SystemNoteCodes.CREATED.getCode(), this.getUser(), null);
        }

        return rule;
    }

    /**
     * Looked up by bean name on first use. A bean of another type fails at the cast.
     */
    private RulesService getRulesService() {
        if (this.theRulesService == null) {
            this.theRulesService =
                (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }
        return this.theRulesService;
    }

    private LookupListService getLookupListService() {
        if (this.theLookupListService == null) {
            this.theLookupListService =
                (LookupListService) AppRegistryFactory.getAppRegistry().getBean("lookupListService");
        }
        return this.theLookupListService;
    }

    private ModelScoreService getModelScoreService() {
        if (this.theModelScoreService == null) {
            this.theModelScoreService =
                (ModelScoreService) AppRegistryFactory.getAppRegistry().getBean("modelScoreService");
        }
        return this.theModelScoreService;
    }
}
