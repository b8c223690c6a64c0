/*
 * Stores, queries and checks fraud rules and their related transaction types, running every read
 * and write through the inherited _dao as named statements with parameter maps. A rule is created
 * as a base rule plus a numbered version, tied to a multi-org node, given a fired slot and a
 * creation note, and is then saved by saveItem, which bumps the lock version and rewrites every
 * association of the rule. Ordering and promotion checks load DependencyGraphInputValues rows,
 * hand them to DependencyGraph, then refetch the rules and put them in the graph's order. Several
 * lazily loaded caches are shared across calls: instance maps of components, segments and fields,
 * and static batch-key data that one synchronized loader fills all at once. Other methods read
 * transaction rows from the transaction repository and decode user-variable bytes through the type
 * model, and getRuleMetricList fetches rule metrics from the injected TAS repository.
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
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.MatchConstraints;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.DependencyGraphInputValues;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import java.util.Arrays;
import java.util.LinkedHashMap;
import org.springframework.util.CollectionUtils;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDeploymentNote;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import org.dom4j.Document;
import com.ralnoro.finserv.creditfraud.rules.MismatchedAttributeDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableImportResult;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.apache.commons.codec.binary.Base64;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.alerts.AlertConstants;
import com.ralnoro.finserv.common.model.domain.TransactionTypeDetachedCollection;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.creditfraud.common.persistence.ColumnMeta;
import java.sql.Types;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleCollectedMetrics;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import javax.servlet.http.HttpServletRequest;

/**
 * _dao, _authorizationManager, _multiOrgService, _configurationService, _transactionRepositoryDAO
 * and resourceBundleUtil are used throughout but not declared here, so they come from
 * RulesBaseServiceImpl; most methods here only build a parameter map and pass it to _dao under a
 * statement name.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {

    private final Logger log = LogManager.getLogger(getClass().getName());
    /**
     * Read once, when the instance is built, from the trace level, so a later change of log level
     * does not switch the many debug blocks on or off; those blocks then write at info level.
     */
    private final boolean _isDebug = log.isTraceEnabled();
    /**
     * Set through setNoteHelper; createRule, addRule, the priority updates and both import and
     * export helpers use it without a null check, so it must be injected before any of them runs.
     */
    private NoteHelper noteHelper;

    /**
     * Static, so shared by every instance; it is written only by getBatchHeaderTrailerExpressions,
     * in the same step as batchRelatedFields, batchHeaderTrailerExpressions and
     * requisiteComponents, and a null value means that step has not yet finished.
     */
    private static List<String> batchKeysWrapped = null;

    private static Set<String> batchRelatedFields = null;
    private static List<String> batchHeaderTrailerExpressions = null;
    /**
     * Maps a component id, as a decimal string, to the ids of the components it needs, as read
     * from the batch-key bundle's requisite pairs.
     */
    private static Map<String, Set<String>> requisiteComponents = null;
    private static final String DSEP = "\n\t";
    private static final String NEWLINE = "\n";

    /**
     * Rebuilt on each getFieldsForSegmentDefinition call (cleared first), so it only ever holds
     * the fields of the last segment asked for, keyed by segment id.
     */
    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<>();
    /**
     * Unlike segFieldsMap this map is never cleared: each getFieldsForSegmentDefinition call adds
     * its fields keyed by upper-cased trimmed name, so a later field with the same name replaces
     * an earlier one.
     */
    Map<String, FieldDefinition> fieldMap = new HashMap<>();

    /**
     * Read by getSegmentForSegId, keyed by the first six characters of a segment id version.
     */
    Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<>();
    Map<String, SegmentDefinition> segAcronymSegmentMap = new HashMap<>();

    /**
     * Filled once by getComponentMapByTranTypeField from the TRANACRO_FIELDNAME column, each key
     * holding the component value ids of all rows with that key in query order.
     */
    Map<String, List<Long>> tranAcronynmFieldComps = new HashMap<>();

    List<Integer> builds;
    /**
     * Holds every component, loaded by getComponents() on first use and never reloaded, so
     * components added later are not seen by this instance.
     */
    private List<Component> componentCache;

    /**
     * Built from componentCache on the first two-argument getComponent call, keyed by trimmed
     * field name, a colon and trimmed component value, and never rebuilt.
     */
    private Map<String, Component> componentFromFieldValueCache;

    /**
     * These three services are fetched from the application registry by bean name on first use
     * through their getters; updateRules also reads theRulesService directly, which is only
     * reached after getRulesService has filled it.
     */
    private RulesService theRulesService = null;
    private LookupListService theLookupListService = null;
    private ModelScoreService theModelScoreService = null;

    /**
     * May be null; getRuleMetricList and getRuleMetricsByRule check it and skip the metric search
     * when it is.
     */
    private final TASRepository repo;
    /**
     * Created on demand by getDataMapper; updateRules uses it to merge list-entry changes onto the
     * stored rule.
     */
    protected DataMapper _mapper;

    /**
     * Only the search repository comes through the constructor; the note helper is set later, the
     * data access and authorization members come from the base class, and the three registry
     * services load lazily.
     */
    @Inject
    public RuleRepositoryServiceImpl(final TASRepository repo1) {
        super();
        this.repo = repo1;
    }

    /**
     * Carries lookup-list and multi-org data between syntax checks so updateRuleAssociations
     * reloads them only when the business unit changes; updateRules creates a new one per entry,
     * so nothing is reused across entries.
     */
    class SyntaxCheckerConfig {

        public Long BusinessUnitId;
        public List legalLookupListList;
        public List<MultiOrgNode> multiOrgNodeList;
        /**
         * Starts as an empty map and is handed as is to each RuleSyntaxChecker; nothing in this
         * class fills it.
         */
        @SuppressWarnings("rawtypes")
        public Map legalVarByRuleType = new HashMap();
    }

    // Lazily create the DataMapper
    protected DataMapper getDataMapper() {
        // Not synchronized, so two threads may each build a mapper on first use; only the last one
        // assigned is kept.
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
        // Delegates with excludeDeleted set to true.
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
        // The getRule statement is given the id and the deleted-rule flag; the same statement name
        // is reused below with base id and version instead.
        Map<String, Object> params = new HashMap<>();
        params.put("rule_id", id);
        params.put("excludeDeleted", excludeDeleted);
        RuleItemImpl rule = _dao.get("getRule", params, RuleItemImpl.class);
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
        // Same getRule statement as above, but with base rule id and version and no excludeDeleted
        // entry, mapped to RuleItem rather than RuleItemImpl.
        Map<String, Object> params = new HashMap<>();
        params.put("baseRuleId", baseRuleId);
        params.put("version", version);
        RuleItem rule = _dao.get("getRule", params, RuleItem.class);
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
        // Returns every stored dependency row of the rule, mapped to RuleDependencyImpl;
        // setStrongDependencies relies on this when the rule has none loaded.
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
        // The workflow is passed as its state string; testSourceWorkflowForUnsatisfiedDependencies
        // uses this to find the production version of a testing rule.
        Map<String, Object> params = new HashMap<>();
        params.put("baseRuleId", baseRuleId);
        params.put("ruleState", workflow.getState());
        RuleItem rule = _dao.get("getRuleInWorkflow", params, RuleItem.class);
        return rule;

    }

    @Override
    public RuleDependency addDependentRule(final RuleItem rule) throws ServiceException {
        // Builds an unsaved dependency on the rule's base id, credited to the current username;
        // nothing is written until the owning rule is saved.
        return new RuleDependencyImpl(rule.getBaseRuleId(), this._authorizationManager.getUsername());
    }

    @Override
    public void deleteRules(final Collection<RuleItem> rules, final Enumeration<Locale> locales)
        throws ServiceException,
            OptimisticLockException {
        // Null or empty input does nothing; otherwise every rule must be in TRASH, and the check
        // runs inside the same loop that stamps the rules, so a non-trash rule later in the list
        // throws before either delete statement has run.
        if (rules != null && !rules.isEmpty()) {
            // Copying into a list gives the two batch statements a List, and lets them run over
            // the same rules in the same order.
            List<RuleItem> ruleList = new ArrayList<>(rules);
            Iterator<RuleItem> iter = ruleList.iterator();
            while (iter.hasNext()) {
                RuleItem rule = iter.next();
                if (rule.getWorkflow() != Workflow.TRASH) {
                    // The stored rule is read only to put its name in the error message, next to
                    // the localized workflow state of the caller's copy.
                    RuleItem ruleItem = getRepositoryRule(rule.getId());
                    ResourceEntry r = new ResourceEntry("rules.ruleAction.ruleRepoService.cannotDeleteRule.fmt.txt", new String[] {
                        getLocalizedState(rule.getWorkflow(), locales),
                        ruleItem.getName()
                    });
                    throw new ServiceException(r);
                }
                // Each rule's dependencies are replaced by an empty set and its update user and
                // time stamped in memory before the batch statements receive the list.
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
        // A new base rule is created first, then the long form runs with importInd null, so the
        // rule gets a creation note.
        BaseRule baseRule = this.addBaseRule();
        return addRule(ruleName, baseRule, type, null, workingBusinessUnitItem, transactionTypeId);
    }

    @Override
    public BaseRule addBaseRule() throws ServiceException {
        // The new base rule is marked not deleted and stamped with the current user and time;
        // callers read its id right after the create statement.
        BaseRuleImpl baseRule = new BaseRuleImpl();
        baseRule.setCreateUser(this.getUser());
        baseRule.setCreateTimestamp(new Date());
        baseRule.setDeleted(false);
        _dao.create("createBaseRule", baseRule);

        return baseRule;
    }

    @Override
    public RuleItemImpl createRule(RuleItemImpl rule) throws ServiceException, OptimisticLockException {

        // get base rule
        BaseRule baseRule = addBaseRule();

        // Use Base Rule ID from base Rule
        Integer baseRuleId = baseRule.getId();
        // The rule always gets a fresh base rule here, whatever base id it carried before.
        rule.setBaseRuleId(baseRuleId);

        Date date = new Date();
        rule.setCreateUser(this.getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(this.getUser());
        rule.setCheckoutUser(this.getUser());
        rule.setCheckoutTime(date);

        // The insert comes before slot acquisition because acquireRuleSlots passes rule.getId()
        // and reads rule.getMultiOrgNode(), which must already be set by the caller.
        _dao.create("createRule", rule);

        // saveItem below calls acquireRuleSlots again with the same rule, so the slot statement
        // runs twice for a created rule.
        this.acquireRuleSlots(rule);
        this.noteHelper.addNote(rule, date, SystemNoteCodes.CREATED.getCode(), this.getUser(), null);

        // The final save runs updateRule and rewrites every association table, and raises the lock
        // version by one in memory on success.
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

        // modifiedRules collects the result of each entry; operationalStateChange and
        // executionOrderSemaphore span all entries and are acted on once after the loop.
        List<RuleItem> modifiedRules = new ArrayList<>();
        boolean operationalStateChange = false;
        RuleItem modifiedRule = null;
        Map<String, Object> executionOrderSemaphore = null;

        // For each entry the flags decide three things: whether and how fully to read the stored
        // rule, which path builds the rule to save, and which write happens.
        for (RuleItemListEntry updates : updateItems) {
            boolean executionOrderChanged = false;
            boolean getDbRuleRequired = false;
            boolean getDbRuleAssociations = true;
            boolean entryStateChange = false;
            modifiedRule = null;

            // A priority change needs the rule-order update number, later passed as lstupdt_nbr so
            // the priority statement can match it; without it a bare ServiceException is thrown.
            if (updates.getExecutionOrderPriority() != null) {
                executionOrderChanged = true;
                if (updates.getRuleOrderLastUpdateNumber() == null) {
                    throw new ServiceException();
                }
                // The semaphore of the working business unit is read at most once per call, on the
                // first entry with a priority, and written back after the loop.
                if (executionOrderSemaphore == null) {
                    Integer businessUnitId =
                        this._authorizationManager.getWorkingBusinessUnitItem().getBuId().intValue();
                    executionOrderSemaphore = getRulesService().getSemaphoreById(businessUnitId);
                }
            }
            // Full read with associations only when a non-code property changed; a partial read
            // when the rule code changed or only the operational state changed. Example: a rename
            // without code change reads fully, while a code edit or a state toggle reads
            // partially.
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
                // The partial path needs the rule id; an entry without one falls through to the
                // base id and version branch, which reads the full rule.
                if (!getDbRuleAssociations && updates.getId() != null) {
                    // we don't need all the rule associations.
                    // Use getRulesPartial + sql to get components of the associated transaction.
                    Map<String, Object> params = new HashMap<>();
                    params.put("ruleId", updates.getId());
                    // getRulesPartial does not include the transaction's components, so they are
                    // loaded by transaction id and set on the rule before mapping.
                    dbRuleItem = _dao.get("getRulesPartial", params, RuleItemImpl.class);
                    if (dbRuleItem != null) {
                        params.clear();
                        params.put("transaction_id", dbRuleItem.getTransactionType().getId());
                        List<Component> components = _dao.getAll("getTxnComponents", params, Component.class);
                        dbRuleItem.getTransactionType().setComponents(components);
                    }
                } else if (updates.getId() != null) {
                    dbRuleItem = getRepositoryRuleItem(updates.getId(), false);
                } else if (updates.getBaseRuleId() != null && updates.getVersion() != null) {
                    dbRuleItem = (RuleItemImpl) getRepositoryRuleItem(updates.getBaseRuleId(), updates.getVersion());
                }
                // A missing stored rule ends the whole call at once, which also skips the
                // semaphore write and the live-status refresh below for entries already handled.
                if (dbRuleItem == null) {
                    // no db info to update
                    return modifiedRules;
                }
            }
            if (updates.isOperationalStateChange()) {
                // Only a real change of configured state needs the DISENARULE privilege; the
                // stored rule is non-null here because a state change always sets
                // getDbRuleRequired.
                if (updates.getConfiguredOperationalState()
                    .compareTo(dbRuleItem.getConfiguredOperationalState()) != 0) {
                    getRulesService().checkForPrivilege(
                        "DISENARULE",
                        "updateRules.ChangeOperationalState");
                    operationalStateChange = true;
                    entryStateChange = true;
                }
            }
            // With a priority change the mapper and pre-validation are skipped for this entry; the
            // stub carries only the id and a null lock version.
            if (executionOrderChanged) {
                // Only need the next 2 fields to pass the validation check on the datamapper
                ruleItem = new RuleItemImpl();
                ruleItem.setId(updates.getId());
                ruleItem.setLockVersion(null);
            } else {
                // do the prevalidation on the updates
                DataMapper mapper = this.getDataMapper();
                // A new pre-validator is made for each entry and handed to the mapper with the
                // changes and the stored rule.
                UpdateRulePreValidator v = new UpdateRulePreValidator();
                // The mapper merges the entry onto the stored rule; a null result is reported as
                // an AuthorizationException.
                ruleItem = mapper.map(updates, dbRuleItem, v);
                if (ruleItem == null) {
                    // problem mapping throw an exception
                    throw new AuthorizationException();
                }
            }
            // After a code change the syntax checker runs again so dependencies, lookup lists,
            // actions, variables and the exit flag are recomputed before saving.
            if (updates.isRuleCodeChanged()) {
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
                // saveItem with no user records the current user as last updater and bumps the
                // lock version.
                modifiedRule = this.saveItem(ruleItem);
            } else {
                // A state change with no property change is written through RulesService;
                // theRulesService is already set here because checkForPrivilege went through
                // getRulesService.
                if (entryStateChange) {
                    try {
                        // NoRecordsUpdatedException means the state update matched no row, which
                        // is reported as an optimistic lock failure naming the rule's base id and
                        // version.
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
                // Passing false sends the entry's last update timestamp to the priority statement;
                // the stub rule is what goes into the result list.
                if (executionOrderChanged) {
                    this.updateRulePriority(updates, false);
                    modifiedRule = ruleItem;
                }
            }
            // An entry that changed nothing produces no result and is left out of the list.
            if (modifiedRule != null) {
                modifiedRules.add(modifiedRule);
            }
        } // end for loop

        // The semaphore is written once for the whole batch, after every priority change has gone
        // through.
        if (executionOrderSemaphore != null) {
            getRulesService().updateSemaphore(executionOrderSemaphore);
        }
        // Live rule status is refreshed for every rule returned when any entry changed its
        // operational state.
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
        // The checker uses the checkout user of the rule being checked.
        checker.setCheckoutUser(ruleItem.getCheckoutUser());
        // The first call always loads, since BusinessUnitId starts null; later calls reload only
        // when the rule's business unit differs from the cached one.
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
        // The checker returns an array, so the messages are copied into a list for the rule; an
        // empty array gives an empty list.
        String[] messages = checker.getMessages();
        for (String msg : messages) {
            errorMessages.add(msg);
        }
        ruleItem.setErrorMessages(errorMessages);

        // Dependencies are replaced by the prerequisite ids found in the code, so a dependency
        // removed from the code disappears on save.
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
        // Records whether the code contains an exit-remaining-rules action;
        // RuleExecutionOrderComparator sorts such rules earlier among ties.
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
        // The rule is built entirely here and inserted with the current user as creator, updater
        // and checkout user.
        RuleItemImpl rule = new RuleItemImpl();
        Date date = new Date();
        rule.setCreateUser(this.getUser());
        rule.setCreateTimestamp(date);
        rule.setLastUpdateTimestamp(date);
        rule.setLastUpdateUser(this.getUser());
        rule.setRuleType(type);
        rule.setCheckoutUser(this.getUser());
        rule.setCheckoutTime(date);

        // Every new rule starts in CODING, not pending approval, with order type 0, no priority
        // and no time limit.
        rule.setWorkflow(Workflow.CODING);
        rule.setPendingApproval(Boolean.FALSE);
        rule.setExecutionOrderType(Integer.valueOf(0));
        rule.setExecutionOrderPriority(null);
        rule.setOperationalTimeLimit(null);

        // The version is one more than the highest version stored for the base rule, or 1 when
        // none exists.
        Integer baseRuleId = baseRule.getId();
        rule.setBaseRuleId(baseRuleId);
        rule.setVersion(this.getNextRuleVersion(baseRuleId));
        // New rules start at lock version 0; each successful saveItem raises it by one.
        rule.setLockVersion(new Short(Short.parseShort("0")));

        // rule business unit items
        rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());
        // The rule takes the business unit the caller is working in.
        rule.setBusinessUnitItem(workingBusinessUnitItem);

        // rule transaction type
        TransactionDefinition transactionType =
            this.getTransactionDefinition((long) transactionTypeId.intValue());
        rule.setTransactionType(transactionType);
        rule.setName(ruleName);

        // The multi-org and slot statements after this pass rule.getId(), so they run after the
        // insert.
        _dao.create("createRule", rule);

        // The rule is tied to the usable tenant node from RulesService; acquireRuleSlots then
        // reads that node's tenant multi-org id.
        MultiOrgNode node = getRulesService().getUsableTenantNode();
        rule.setMultiOrgNodeId(node.getId());
        rule.setMultiOrgNode(node);
        // Writes the node link just set on the rule.
        _dao.updateMultiple("updateRuleMultiOrgs", rule);

        // Throws UnavailableRuleFiredSlotException when no slot could be taken for the tenant,
        // after the rule and its node link are already written.
        this.acquireRuleSlots(rule);

        // Imports pass a non-null indicator, which leaves out the creation note.
        if (importInd == null) {
            this.noteHelper.addNote(rule, date, SystemNoteCodes.CREATED.getCode(), this.getUser(), null);
        }

        return rule;
    }

    /**
     * Looked up by bean name on first use and kept for later calls; the lookup is not
     * synchronized.
     */
    private RulesService getRulesService() {
        if (this.theRulesService == null) {
            this.theRulesService =
                (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }
        return this.theRulesService;
    }

    /**
     * Same lazy registry lookup as getRulesService, for the lookup-list service used by syntax
     * checks.
     */
    private LookupListService getLookupListService() {
        if (this.theLookupListService == null) {
            this.theLookupListService =
                (LookupListService) AppRegistryFactory.getAppRegistry().getBean("lookupListService");
        }
        return this.theLookupListService;
    }

    /**
     * Same lazy lookup, used only by saveNewRuleModelScore.
     */
    private ModelScoreService getModelScoreService() {
        if (this.theModelScoreService == null) {
            this.theModelScoreService =
                (ModelScoreService) AppRegistryFactory.getAppRegistry().getBean("modelScoreService");
        }
        return this.theModelScoreService;
    }

	/**
	 * Asks the store for a slot for the rule in its tenant, retrying on data access errors, then
	 * reads the slots back to confirm one exists.
	 */
	@Override
	public void acquireRuleSlots(RuleItem rule) throws AuthorizationException,
		UnavailableRuleFiredSlotException, ServiceException {
    	
    	// Only the rule's own tenant is in the list, so the confirmation at the end checks exactly
    	// one tenant.
    	List<Integer> tenantMultiOrgIdList = new ArrayList<Integer>();
    	tenantMultiOrgIdList.add(rule.getMultiOrgNode().getTenantMultiOrgId());

    	// The limit comes from the rule_slot_limit property; a non-numeric value throws
    	// NumberFormatException.
    	String ruleSlotLimit = getConfigurationService().getSystemPropertyValue("rule_slot_limit");
    	int ruleSlotLimitInt = 0;
    	if (ruleSlotLimit != null) {
		    ruleSlotLimitInt = Integer.parseInt(ruleSlotLimit);
    	}
    	else {
		    // 3000 is used when the property is not set.
		    ruleSlotLimitInt = 3000;
    	}

		// The same parameter map serves both the acquisition and the slot read, so both are keyed
		// by rule id and tenant list.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ruleId", rule.getId());
		params.put("tenantList", tenantMultiOrgIdList);
		params.put("createUser", getUser());
		params.put("ruleSlotLimit", ruleSlotLimitInt);

    	// retry the slot acquisition on data access failures
    	int count = 0;
    	// Retries default to 10. Example with a limit of 3: the first two failures loop again and
    	// the third rethrows the message. A limit of 0 or less runs the loop zero times, so no
    	// acquisition is tried.
    	int maxLoop = getConfigurationService().getSystemPropertyValueAsInteger("rule_acquire_slot_max_retries", 10);
    	while (count < maxLoop) {
    		try {
    			// Any success leaves the loop at once; only DataAccessRuntimeException is retried,
    			// other exceptions pass straight out.
    			_dao.updateAssociations("acquireRuleFiredSlot", params);
    			break;
    		}
    		catch (DataAccessRuntimeException dae) {
    			if (++count == maxLoop) {
    				throw new DataAccessRuntimeException(dae.getMessage());
    			}
    			else {
    				continue;
    			}
    		}
    		
    	}
		
		// The acquisition can end without granting a slot, so the outcome is checked by reading
		// the rule's slots back.
		List<RuleFiredSlotImpl> slots =
		    _dao.getAll("getRuleSlotList", params, RuleFiredSlotImpl.class);
		// Guarded by the debug level but written at info level.
		if (log.isDebugEnabled()) {
			log.info("Slots for rule " + rule.getBaseRuleId() + "." +
				    rule.getVersion() + ":\n" + StringUtils.join(slots, ",\n"));
		}
		List<Integer> acquiredForTenant = new ArrayList<Integer>();
		for (RuleFiredSlotImpl slot : slots) {
			acquiredForTenant.add(slot.getTenantMultiOrgId());
		}
		boolean slotMissingForMultiOrg = false;
		// Every requested tenant must appear among the tenants of the slots read back.
		for (Integer multiOrgId : tenantMultiOrgIdList) {
			if (!acquiredForTenant.contains(multiOrgId)) {
				slotMissingForMultiOrg = true;
				break;
			}
		}
		
		// The message names the rule as base id dot version and the trimmed key of its multi-org
		// node.
		if (slotMissingForMultiOrg) {
			throw new UnavailableRuleFiredSlotException(
				    new ResourceEntry(
					        "rules.ruleAction.ruleRepoService.unavailableSlot.fmt.txt",
					        new String[] { rule.getBaseRuleId() + "." +
						        rule.getVersion(),
						        rule.getMultiOrgNode().getKey().trim() }));
		}
	}

	/**
	 * The id is passed as the whole parameter, not inside a map.
	 */
	@Override
	public BusinessUnitItem getBusinessUnitItem(Long businessUnitId)
		    throws ServiceException {
		return _dao.get("getBusinessUnitItem",
				    businessUnitId, BusinessUnitItem.class);
	}

	/**
	 * Example: a last stored version of 3 gives 4; no stored version gives 1.
	 */
	private int getNextRuleVersion(Integer baseRuleId) {
		Integer version =
			    _dao.get("getLastRuleVersion", baseRuleId,
				        Integer.class);
		return (version != null) ? version.intValue() + 1 : 1;
	}
	
	/**
	 * Export is handed to RuleImportExportHelper, given a null locale and the same services and
	 * note helper as the import path.
	 */
	@Override
	public String exportRules(Collection<RuleItem> rules,
		    Workflow lookThruFrom, Long businessUnitId)
		    throws ServiceException, UnsatisfiedDependencyException,
		    CircularDependencyException {
		RuleImportExportHelper builder = new RuleImportExportHelper(null);
		builder.setMultiOrgService(_multiOrgService);
		builder.setAuthorizationManager(_authorizationManager);
		builder.setRulesRepositoryService(this);
		builder.setNoteHelper(noteHelper);
		builder.setConfigurationService(_configurationService);
		return builder.exportRules(rules, lookThruFrom, businessUnitId);
	}

	/**
	 * The pattern is wrapped in wildcards on both sides. Example: "abc" becomes "%abc%", "%abc"
	 * becomes "%/%abc%", and "abc%" becomes "%abc/%". Both the wrapped text and the raw pattern go
	 * to the query; a null pattern throws NullPointerException.
	 */
	@Override
	public List<RuleItemListEntry> getAllRulesMatching(String pattern,
		    MatchConstraints constraints) throws ServiceException {
		// Raw map, as in the other query helpers here; values are the search texts, workflow list,
		// flag strings and the optional business unit.
		Map params = new HashMap();
		String searchText = pattern;
		// A leading % in the pattern gets "/" after the added wildcard, and a trailing % gets "/"
		// before the added one.
		if (searchText.startsWith("%")) {
			searchText = "%/" + searchText;
		}
		else {
			searchText = "%" + searchText;
		}
		if (pattern.endsWith("%")) {
			searchText += "/%";
		}
		else {
			searchText += "%";
		}
		params.put("searchText", searchText);
		params.put("pattern", pattern);
		Workflow[] workflows = constraints.getWorkflows();
		// No workflows in the constraints means all five: CODING, TESTING, PRODUCTION, TRASH and
		// ARCHIVE.
		if (workflows == null || workflows.length == 0) {
			workflows =
				    new Workflow[] { Workflow.CODING, Workflow.TESTING,
					        Workflow.PRODUCTION, Workflow.TRASH,
					        Workflow.ARCHIVE };
		}
		params.put("workflows", Arrays.asList(workflows));
		// The two flags are sent as the strings "true" or "false".
		params.put("allContents", "" + constraints.isAllContents());
		params.put("code", "" + constraints.isCode());
		Long buId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
		// A working business unit id of 0 or null sends no business unit filter.
		if (buId != null && buId != 0) {
			params.put("businessUnitId", buId);
		}
		// Entries come back with no deployment dates set, unlike getItems.
		return _dao.getAll("searchRules", params, RuleItemListEntry.class);
	}

	/**
	 * Returns the list entries in the given workflows, narrowed by the optional user, business
	 * unit, node key and variable-rule flag, with deployment info filled in.
	 */
	@Override
	public List getItems(Workflow[] workflow, String userId,
		    Long businessUnitId, boolean excludeVariableRules,
		    String multiOrgNodeKey) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info(new StringBuilder().append("getItems(")
				    .append(workflow).append(")").append(" userId=")
				    .append(userId)
				    .append(" businessUnitId=")
				    .append(businessUnitId)
				    .toString());
		}
		// Null or empty workflows returns an empty list without any query.
		if (workflow == null || workflow.length == 0) {
			return new ArrayList();
		}
		Map<String, Object> params;
		params = new HashMap<String, Object>();
		params.put("workflows", workflow);
		// A blank or spaces-only user id adds no user filter.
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

		List<RuleItemListEntry> rules;
		rules = _dao.getAll("getRulesInWorkflow", params, RuleItemListEntry.class);
		// Fills deployment date and flag on each entry from a query over all deployments.
		setRuleDeployedDate(rules);
		return rules;
	}

	@Override
	public List<RuleItemImpl> getRuleItemSelectionForIds(List<Integer> ruleIds) {
        // Copies the result into a new list, so callers always get a non-null list.
        List<RuleItemImpl> ruleIdList = new ArrayList<RuleItemImpl>();
        Map params = new HashMap();
        params.put("ruleIds", ruleIds);
        List<RuleItemImpl> rules = _dao.getAll("getRuleItemSelectionForIds", params, RuleItemImpl.class);
        if (rules != null) {
            ruleIdList.addAll(rules);
        }
        return ruleIdList;
	}

	/**
	 * Given a rule, get the list of possible-prior rules related to it via its components.
	 * 
	 * @param rule
	 *            The rule for which we want prior info.
	 * @param directlyRelated
	 *            Receives the directly related possible priors.
	 * @param closelyRelated
	 *            Receives the closely related possible priors.
	 * @param unRelated
	 *            Receives the unrelated possible priors.
	 * @param unResovleableDirectlyRelated
	 *            Receives the directly related rules that could not be resolved.
	 */
	@Override
	public void getPossibleRulePriors(RuleItem rule,
		    List<RuleItemImpl> directlyRelated, List<RuleItemImpl> closelyRelated,
		    List<RuleItemImpl> unRelated, List<RuleItemImpl> unResovleableDirectlyRelated) throws ServiceException {
		// Splits the possible prerequisite rules of a rule into four groups found by
		// DependencyGraph, then loads each group filtered by node, components and execution order.
		if (_isDebug) {
			log.info("Get possible priors for rule: " + rule);
		}
		// A Coding rule looks in CODING, TESTING and PRODUCTION; a Production rule only in
		// PRODUCTION; any other state, such as Testing, in TESTING and PRODUCTION.
		List<Workflow> workflows = new ArrayList<Workflow>();
		if (rule.getWorkflow().getState()
			    .equals("Coding")) {
			workflows.add(Workflow.CODING);
		}
		if (!rule
			    .getWorkflow()
			    .getState()
			    .equals("Production")) {
			workflows.add(Workflow.TESTING);
		}
		workflows.add(Workflow.PRODUCTION);
		Integer executionOrder =
			    new Integer(rule.getRuleType().getExecutionOrder());
		Integer ruleId = rule.getId();
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("ruleTypeExecutionOrder", executionOrder);
		params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		params.put("ruleId", ruleId);
		// A null checkout user is sent as an empty string, and others are trimmed.
		params.put("user", rule.getCheckoutUser() == null ? "" : rule
			    .getCheckoutUser().trim());
		params.put("businessUnitId", rule.getBusinessUnitId());
		// The candidates are read for the rule's business unit and rule-type order, with the
		// default priority for rules lacking one.
		List<DependencyGraphInputValues> ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		if (_isDebug) {
			log.info("Possible priors for " + params + ": " + StringUtils.join(ruleList, "\n\t"));
		}
		List<Integer> directlyRelatedIds = new ArrayList<Integer>();
		List<Integer> closelyRelatedIds = new ArrayList<Integer>();
		List<Integer> unRelatedIds = new ArrayList<Integer>();
		List<Integer> unResolveableDirectlyRelatedBaseIds = new ArrayList<Integer>();
		// The graph is built in mode 2 and fills four id lists in one pass.
		DependencyGraph dag = new DependencyGraph(ruleList, 2);
		dag.getPossiblePriors(rule, directlyRelatedIds , closelyRelatedIds, unRelatedIds, unResolveableDirectlyRelatedBaseIds);
		// The node key is trimmed, so stored padding does not affect matching.
		String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();
		// Component ids grouped by component field name; each field name becomes its own query
		// parameter.
		Map<String, List<Long>> componentParams = getComponentParamsForRule(rule);
        // Both values are unboxed into int, so the rule's order type and priority must not be null
        // here.
        int preMainPostType = rule.getExecutionOrderType();
        int preMainPostPrty = rule.getExecutionOrderPriority();
        // Each output list is filled only when the caller passed one; null lists are skipped
        // without a query.
        if (directlyRelated != null) {
            directlyRelated.addAll(getEligibleRules(directlyRelatedIds, multiOrgNodeKey, componentParams, executionOrder, preMainPostType, preMainPostPrty));
        }
		if (closelyRelated != null) {
		    closelyRelated.addAll(getEligibleRules(closelyRelatedIds, multiOrgNodeKey, componentParams, executionOrder, preMainPostType, preMainPostPrty));
		}
		if (unRelated != null) {
		    unRelated.addAll(getEligibleRules(unRelatedIds, multiOrgNodeKey, componentParams, executionOrder, preMainPostType, preMainPostPrty));
		}
		// Base ids the graph could not resolve are looked up only among TRASH versions, using the
		// same filters.
		if (unResovleableDirectlyRelated != null && ! unResolveableDirectlyRelatedBaseIds.isEmpty()) {
		    Workflow[] workflowList = { Workflow.TRASH };
		    params = new HashMap();
		    params.put("workflows", Arrays.asList(workflowList));
		    params.put("multiOrgNodeKey", multiOrgNodeKey);
		    params.putAll(componentParams);
		    params.put("ruleTypeExecutionOrder", executionOrder);
		    params.put("preMainPostType", preMainPostType);
            params.put("preMainPostPrty", preMainPostPrty);
            params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		    // The parameter map is reused across base ids, with only baseRuleId replaced each
		    // time.
		    Iterator it = unResolveableDirectlyRelatedBaseIds.iterator();
		    while (it.hasNext()) {
	            Integer baseRuleId = (Integer)it.next();
                params.put("baseRuleId", baseRuleId);
                // The in-workflow query comes first; if it yields nothing the deleted-version
                // query is tried.
                List<RuleItemImpl> rules = (List) _dao.getAll("getRuleSelectionVersionsInWorkflow", params, RuleItemImpl.class);
                if (rules == null || rules.isEmpty()) {
                    rules = (List) _dao.getAll("getRuleSelectionDeletedVersion", params, RuleItemImpl.class);
                }
                // Only the first row is kept for each base id; ids with no rows from either query
                // are left out.
                if (rules != null && ! rules.isEmpty()) {
                    unResovleableDirectlyRelated.add(rules.get(0));
                }
		    }
		}
		if (_isDebug) {
			log.info("PossibleRulePriors for rule " + rule + ":\n" +
			    "directlyRelated=" + StringUtils.toString(directlyRelated) +
			        "\ncloselyRelated=" +
			        StringUtils.toString(closelyRelated) +
			        "\nunRelated=" + StringUtils.toString(unRelated) +
			        "\nunResovleableDirectlyRelated=" + unResovleableDirectlyRelated);
		}
	}
	
	/**
	 * Loads the rules for the given ids through getRuleItemSelectionForIds, narrowed by node key,
	 * component lists and the ordering values of the rule being checked.
	 */
	private List<RuleItemImpl> getEligibleRules(List ruleIds, String multiOrgNodeKey, Map<String, List<Long>> componentParams, int ruleTypeExecutionOrder, int preMainPostType, int preMainPostPrty) {
	    Map params = new HashMap();
        params.put("ruleIds", ruleIds);
        params.put("multiOrgNodeKey", multiOrgNodeKey);
        // Each component field name becomes a parameter holding its component ids.
        params.putAll(componentParams);
        params.put("ruleTypeExecutionOrder", ruleTypeExecutionOrder);
        params.put("preMainPostType", preMainPostType);
        params.put("preMainPostPrty", preMainPostPrty);
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        // Reuses the statement of getRuleItemSelectionForIds with the extra filter parameters
        // added.
        return  _dao.getAll("getRuleItemSelectionForIds", params, RuleItemImpl.class);
	}

	/**
	 * Groups a rule's component ids by field name. Example: components 5 and 7 on field A and 9 on
	 * field B give {A:[5,7], B:[9]}. Field names are not trimmed here.
	 */
	private Map<String, List<Long>> getComponentParamsForRule(RuleItem rule) {
        Map<String, List<Long>> compParms = new HashMap<String, List<Long>>();
        List<Long> compValues = null;
        Component comp;
        String paramKey;
        // A rule with no components gives an empty map, so no component filters are added.
        Iterator<Component> it = rule.getComponents().iterator();
		while (it.hasNext()) {
            comp = it.next();
            paramKey = comp.getComponentFieldName();
            compValues = compParms.get(paramKey);
            if (compValues == null) {
                compValues = new ArrayList<Long>();
                compParms.put(paramKey, compValues);
            }
            // Ids are widened to Long, matching the parameter type of the eligibility query.
            compValues.add(new Long(comp.getId()));
		}
        if (_isDebug) {
            List<String> componentIds = new ArrayList<String>();
            List<Component> components = rule.getComponents();
            for (Component component : components) {
                componentIds.add(Long.toString(component.getId()));
            }
    		log.info("Exiting getComponentParamsForRule: " +
    			    "rule=" + rule.getBaseRuleId() +
    			        "." + rule.getVersion() + " " + rule.getName() +
    			        " rule.componentIds()=" + componentIds + " compParms="
    			        + "\n" + StringUtils.join(compParms, "\n") );
		}
        return compParms;
	}

	/**
	 * A method to get the database entry for a rule from the base rule id and version.
	 * 
	 * @param baseRuleId
	 *            The base rule id to get.
	 * @param version
	 *            The version to get.
	 * @return The matching database entry.
	 * @throws ServiceException
	 *             If there was a problem getting the matching version.
	 */
	@Override
	public RuleItemListEntry getRepositoryRule(Integer baseRuleId,
		    Integer version) throws ServiceException {
		// Reads the list entry for one version of a base rule; getFieldTypes uses this to resolve
		// a rule id and treats null as an invalid rule.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("baseRuleId", baseRuleId);
		params.put("version", version);
		// Uses getBaseRuleForVersion rather than the getRule statement used for full rule items.
		RuleItemListEntry rule =
			    _dao.get("getBaseRuleForVersion", params,
				        RuleItemListEntry.class);
		return rule;
	}

	@Override
	public RuleItemListEntry getRepositoryRuleById(Integer ruleId)
		    throws ServiceException {
		// Reuses the batch lookup with a one-element list.
		List<RuleItemListEntry> ruleListEntryForIds = getRuleListEntryForIds(Arrays
			    .asList(ruleId));
		// No match gives null; several matches give the first.
		return CollectionUtils.isEmpty(ruleListEntryForIds) ? null
			    : ruleListEntryForIds.get(0);
	}

	@Override
	public Map<String, AlertType> getAllAlertTypeInfo(Integer transactionId) {
	    
		// A missing property counts as false.
		Boolean enableXams = _configurationService.getSystemPropertyValueAsBoolean("webapp_enable_xams");
		if (enableXams == null) {
			enableXams = false;
		}
		if (_isDebug) {
			log.info( " enableXams=" + enableXams);
		}
		Map<String, AlertType> result =
		    new LinkedHashMap<String, AlertType>();
		// With the flag set the query receives enableXams "1"; without a transaction id no
		// transaction filter is sent.
		Map params = new HashMap();
		if (enableXams) {
			params.put("enableXams", "1");
		}
		if (transactionId != null) {
			params.put("transactionId", transactionId);
		}
		List<AlertType> alertTypesList = _dao.getAll("getAllAlertTypeInfo", params, AlertType.class);
		Iterator<AlertType> it = alertTypesList.iterator();
		while (it.hasNext()) {
		    AlertType alertType = it.next();
			// Keyed by alert code in query order; a repeated code keeps its position but takes the
			// later row.
			result.put(alertType.getCode(), alertType);
		}
		if (_isDebug) {
			log.info("alertTypeInfo=" +  display(result) );
		}
		// The caller gets a fresh copy, so changes to the returned map do not touch the map logged
		// above.
		return new LinkedHashMap<String, AlertType>(result);
	}

	@Override
	public List<TransactionDefinition> getStockTransactionsForTransactionType(TransactionDefinition transaction) throws ServiceException {
	    // A null transaction gives an empty list without a query.
	    if (transaction == null) {
	        return new ArrayList<TransactionDefinition>(); // empty list.
	    }
        // A stock transaction matches only itself.
        if (transaction.isStock()) {
            List<TransactionDefinition> transactions = new ArrayList<TransactionDefinition>();
            transactions.add(transaction);
            return transactions;
        }
        // The query is given the transaction's own components together with their requisite
        // components.
        List<Component> baseComponents = transaction.getComponents();
        // A copy is made so adding requisites does not change the transaction's own list.
        List<Component> components = new ArrayList(baseComponents);   // base components plus their requisites.
        components.addAll( getRequisiteComponents(baseComponents));
        Component comp;
        // Each distinct field name gets one parameter name by first appearance. Example: fields
        // ACCT, ACCT, CHAN give compType_0 with two ids and compType_1 with one id.
        Map<String, String> compTypeNumbers = new HashMap<String, String>();   // maps each field name to its query parameter name.
        Map<String, Object> params = new HashMap<String, Object>();
        Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            comp = it.next();
            String fieldName = comp.getComponentFieldName().trim();
            // Components whose trimmed field name is in NON_FILTERWORTHY_COMPONENT_FIELDS are left
            // out of the parameters.
            if ( Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName)) {
                continue;
            }
            String compTypeNumber = compTypeNumbers.get( fieldName);    // is the field key already in use in this parameter list?
            // The counter is the map's size, so names run compType_0, compType_1 and so on with no
            // gaps.
            if (compTypeNumber == null) {
                compTypeNumber = "compType_" + Integer.toString(compTypeNumbers.size());
                compTypeNumbers.put(fieldName, compTypeNumber);
            }
            @SuppressWarnings("unchecked")
            List<Object> compIds = ( List<Object>) params.get(compTypeNumber);
            if (compIds == null) { 
                params.put(compTypeNumber, compIds = new ArrayList<Object>());
            }
            compIds.add(new Long(comp.getId()));
        }

        if (_isDebug) {
            log.info("Search for tranTypes for components: " + StringUtils.join(compTypeNumbers, " ") + "\n" + StringUtils.join(params, " ") );
        }
        // The check is on the combined component list, so a list holding only skipped components
        // still runs the query, with no compType parameters.
        List<TransactionDefinition> transactions = components.size() > 0 ?  _dao.getAll("getStockTransactionTypesForComponents", params, TransactionDefinition.class)
                                                                 :  new ArrayList<TransactionDefinition>(); // empty list.
        if (_isDebug) {
            log.info("Transactions: " +  display(transactions));
        }
        return transactions;
	}

    @Override
    public List<String> getSavedTemplateTextsForRule(RuleItem rule) {
        // Reads by the rule's id only; a null rule throws NullPointerException.
        Map params = new HashMap();
        params.put("ruleId", rule.getId());
        return _dao.getAll("getTemplateTextsForRule", params, String.class);
    }

	@Override
	public List<RuleItemNoteImpl> getRuleHistory(Integer baseRuleId,
			Locale locale) throws ServiceException {

		// Notes and deployment records are read by base rule id, so they cover every version of
		// the rule.
		Map params = new HashMap();
		params.put("baseRuleId", baseRuleId);
		List<RuleItemNoteImpl> notes = _dao.getAll("getRuleHistory", params,
				RuleItemNoteImpl.class);
		// Deployment records are turned into notes so both kinds share one list.
		List<RuleDeploymentNote> ruleDeployments = _dao.getAll(
				"getRuleDeploymentHistory", params, RuleDeploymentNote.class);
		// Each deployment note's text is formatted in the given locale from its workflow state and
		// build id; a null build id throws NullPointerException.
		for (RuleDeploymentNote deploymentNote : ruleDeployments) {
			String note = resourceBundleUtil.getString(
					"SystemNote.userText.Deployed.fmt.txt",
					new String[] { deploymentNote.getWorkflowState(),
							deploymentNote.getBuildId().toString() }, locale);
			deploymentNote.setDetails(note);
			notes.add(deploymentNote);
		}

		// Each note's label is read from the key SystemNote.noteCode_ plus its system code plus
		// .txt.
		for (RuleItemNoteImpl note : notes) {
			String label = resourceBundleUtil.getString("SystemNote.noteCode_"
					+ note.getSystemCode() + ".txt", locale);
			note.setSystemCodeLabel(label);
		}

		// Sorted by create timestamp ascending and then reversed, so the newest note comes first;
		// with no deployments the query's own order is kept.
		if (ruleDeployments != null && !ruleDeployments.isEmpty()) {
			Collections.sort(notes, new Comparator() {
				public int compare(Object o1, Object o2) {
					Date createTimestamp = ((RuleItemNoteImpl) o1)
							.getCreateTimestamp();
					Date createTimestamp2 = ((RuleItemNoteImpl) o2)
							.getCreateTimestamp();
					return createTimestamp.compareTo(createTimestamp2);
				}
			});

			// Reversing after the ascending sort avoids writing a separate descending comparator.
			Collections.reverse(notes);
		}
		return notes;
	}

	@Override
	public List<RuleItem> getRuleItems(Collection<Integer> ruleIds)
			throws ServiceException {
		// Null or empty ids give an empty list without a query.
		if (ruleIds != null && !ruleIds.isEmpty()) {
			Map params = new HashMap();
			params.put("ruleIds", ruleIds);
			return _dao.getAll("getRulesForId", params, RuleItem.class);
		}
		return new ArrayList<RuleItem>();
	}

	@Override
	public List<RuleItemListEntry> getRuleListEntryForIds(List<Integer> ruleIds) {
		// No null check: a null list is passed on to the query as is.
		Map params = new HashMap();
		params.put("ruleIds", ruleIds);
		return _dao.getAll("getRuleListEntryForIds", params,
				RuleItemListEntry.class);
	}

	@Override
	public Component getComponent(String fieldName, String componentValue) {
		// The key map is built once from the component cache and never reloaded.
		if (componentFromFieldValueCache == null) {
			componentFromFieldValueCache = new HashMap<String, Component>();
			for (Iterator<Component> it = getComponents().iterator(); it
					.hasNext();) {
				Component comp = it.next();
				// Key is trimmed field name, a colon and trimmed value; a later component with the
				// same pair replaces an earlier one.
				componentFromFieldValueCache.put(comp.getComponentFieldName()
						.trim()
						+ ":" + comp.getComponentValue().trim(), comp);
			}
			if (_isDebug)
				log.info("Component field/value map:\n"
						+ StringUtils.join(componentFromFieldValueCache, "\n"));
		}
		// Both arguments are trimmed the same way, so padding in stored or given text does not
		// affect the match; no match gives null.
		return componentFromFieldValueCache.get(fieldName.trim() + ":"
				+ componentValue.trim());
	}

	@Override
	public List<Long> getComponentIdsForRuleId(String ruleId) {
		// The id is passed as a string.
		Map<String, String> params = new HashMap<String, String>();
		params.put("ruleId", ruleId);
		return _dao.getAll("getComponentIdsForRuleId", params,
				Long.class);
	}

	@Override
	public synchronized Map<String, Set<String>> getRequisiteComponents()
			throws ServiceException {
		// Requisite components are loaded together with the batch expressions.
		if (requisiteComponents == null) {
			// requisiteComponents is filled only as a side effect of building the batch
			// expressions.
			getBatchHeaderTrailerExpressions();
		}

		if (_isDebug)
			log.info("requisiteComponents=" + requisiteComponents);
		return requisiteComponents;
	}

	@Override
	public String getRequisiteComponents(String componentIds)
			throws ServiceException {
		// Takes space-separated ids and returns space-separated ids of needed components that are
		// absent. Example: requisites {10:{20,30}} and input "10 20" return "30". Output order
		// follows a HashSet and is not fixed.
		Set<String> availableCompIds = new HashSet<String>(Arrays
				.asList(componentIds.split(" ")));
		// Loads the batch data on first use through the synchronized getter.
		Map<String, Set<String>> compReqs = getRequisiteComponents();
		Set<String> missingCompIds = new HashSet<String>();

		// Gather all the missing requisite component IDs.
		for (String availCompId : availableCompIds) {
			// Ids with no entry in the requisite map need nothing.
			Set<String> neededCompIds = compReqs.get(availCompId);
			if (neededCompIds != null) {
				for (String neededCompId : neededCompIds) {
					// If a needed component ID is not among the available
					// component IDs, then it is a missing requisite component
					// ID.
					if (!availableCompIds.contains(neededCompId)) {
						missingCompIds.add(neededCompId);
					}
				}
			}
		}
		if (_isDebug)
			log.info("missingCompIds=" + StringUtils.join(missingCompIds, " "));
		// An empty or blank input gives an empty string, since no id has requisites.
		return StringUtils.join(missingCompIds, " ");
	}

	/**
	 * Returns the component IDs required to aggregate the given field for the
	 * given transaction acronym.
	 * 
	 * @param acronym
	 *            Transaction acronym.
	 * @param fieldName
	 *            Transaction acronym's field name.
	 * @return Space-separated aggregation component IDs.
	 */
	public String getRequisiteComponentsForAcronym(String acronym,
			String fieldName) {
		// Loads the acronym/field map on first use.
		Map<String, List<Long>> compMap = getComponentMapByTranTypeField();
		// A pair missing from the map gives an empty result.
		List<Long> comps = compMap.get(acronym.trim() + ":" + fieldName.trim());
		// No entry for the pair gives an empty string.
		if (comps == null)
			return "";
		List<String> compIds = new ArrayList(comps.size());
		for (Long id : comps) {
			compIds.add(id.toString());
		}
		// Example: stored ids 4 and 9 give "4 9", in stored order.
		String reqCompIds = StringUtils.join(compIds, " ");
		return reqCompIds;
	}

	@Override
	synchronized public Map<String, List<Long>> getComponentMapByTranTypeField() {
		// An empty map is the not-loaded marker, so a query that returns no rows runs again on
		// each call.
		if (tranAcronynmFieldComps.isEmpty()) {
			Map<String, Object> parms = new HashMap<String, Object>();
			// No parameters: every acronym/field row is loaded at once.
			List<Map<String, Object>> results = _dao.getAll(
					"getComponentsByTranType", parms, ITypeLiteral.MAP_SO.refClass());

			if (results != null) {
				for (Map<String, Object> result : results) {
					// The column value is used as the key as is; getRequisiteComponentsForAcronym
					// builds keys as trimmed acronym, colon, trimmed field, so it only hits when
					// the column holds that form.
					String acronymField = (String) result
							.get("TRANACRO_FIELDNAME");
					List<Long> compIds = tranAcronynmFieldComps
							.get(acronymField);
					if (compIds == null) {
						compIds = new ArrayList<Long>();
						tranAcronynmFieldComps.put(acronymField, compIds);
					}
					// The column must come back as Long, since it is cast directly.
					Long id = (Long) result.get("COMPONENT_VALUE_ID");
					compIds.add(id);
				}
			}
		}
		return tranAcronynmFieldComps;
	}

	@Override
	public List<Component> getRequisiteComponents(List<Component> baseComponents)
			throws ServiceException {
		// Ids are turned into strings to reuse the space-separated form of getRequisiteComponents.
		List<String> baseComponentIds = new ArrayList<String>();
		for (Component component : baseComponents) {
			baseComponentIds.add(Long.toString(component.getId()));
		}

		// Only requisites missing from the base list come back, so the result never repeats a base
		// component.
		String reqCompIds = getRequisiteComponents(StringUtils.join(
				baseComponentIds, " "));
		// Nothing missing returns an empty list without a query.
		if (StringUtil.isEmptyIgnoreSpace(reqCompIds)) {
			return new ArrayList<Component>();
		} else {
			return getComponents(reqCompIds.split(" "));
		}
	}

	public List<Component> getRuleComponents(Integer ruleId) {
		// Reads the components stored for one rule id; getFieldTypes uses them to build component
		// type keys.
		Map<String, Integer> ruleIdParamMap = new HashMap<String, Integer>();
		ruleIdParamMap.put("rule_id", ruleId);
		List<Component> comps = _dao.getAll("getRuleComponents",
				ruleIdParamMap, Component.class);
		// A null result becomes an empty list, so callers can loop without a check.
		if (comps == null) {
			comps = new ArrayList<Component>(0);
		}
		return comps;
	}

	@Override
	public synchronized Set<String> getBatchRelatedFields()
			throws ServiceException {
		// Filled as a side effect of building the batch expressions.
		if (batchRelatedFields == null) {
			getBatchHeaderTrailerExpressions();
		}
		return batchRelatedFields;
	}

	@Override
	public synchronized List<String> getBatchKeysWrapped()
			throws ServiceException {
		// Same lazy pattern as getBatchRelatedFields; the list holds one wrapped string.
		if (batchKeysWrapped == null) {
			getBatchHeaderTrailerExpressions();
		}
		return batchKeysWrapped;
	}

	@Override
	public synchronized List<String> getBatchHeaderTrailerExpressions()
			throws ServiceException {
		// Runs once per class loader: it reads the batch-key bundle and builds the header/trailer
		// statements, the related fields and the requisite map, then stores all four static
		// results together.
		if (batchHeaderTrailerExpressions == null) {
			ResourceBundle bundle = ResourceBundle
					.getBundle("com.ralnoro.finserv.creditfraud.rules.batchKeys");
			// Each bundle key names a batch and a part, as in name.header, name.trailer and
			// name.requisites.
			Enumeration<String> bundleKeys = bundle.getKeys();
			Set<String> batchKeys = new LinkedHashSet<String>();
			while (bundleKeys.hasMoreElements()) {
				String key = bundleKeys.nextElement();
				// Blank keys and keys starting with # are skipped.
				if (StringUtil.isEmptyIgnoreSpace(key) || key.startsWith("#")) {
					continue;
				}
				// The part before the first dot is the batch name, so the three keys of one batch
				// give one entry.
				batchKeys.add(key.split("\\.")[0]);
			}

			// All batches' statements go into one buffer and end up as one string.
			StringBuffer sb = new StringBuffer();
			// Related fields start with the batch names themselves, before expression fields are
			// added.
			Set<String> relatedFields = new HashSet<String>(batchKeys);
			// Built locally and stored in the static field only after every batch is processed, so
			// a failure partway leaves the static fields null and the next call starts again.
			Map<String, Set<String>> requisites = new HashMap<String, Set<String>>();
			// Batches are numbered from 1 in set order, giving RUL_BATCH_HEADER_1,
			// RUL_BATCH_TRAILER_1 and so on.
			int batNum = 1;
			for (String key : batchKeys) {
				// ResourceBundle.getString throws MissingResourceException when a batch lacks a
				// header, trailer or requisites key.
				String headerExpression = bundle.getString(key + ".header");
				String trailerExpression = bundle.getString(key + ".trailer");
				// Each expression becomes a global macro variable numbered after its batch.
				sb
						.append(setGlobalMacroVariable("RUL_BATCH_HEADER_"
								+ batNum, headerExpression));
				sb
						.append(setGlobalMacroVariable("RUL_BATCH_TRAILER_"
								+ batNum, trailerExpression));
				// Header and trailer are joined with a space so words at their edges stay
				// separate.
				relatedFields.addAll(getBatchExpressionFields(headerExpression
						+ " " + trailerExpression));
				batNum++;

				// Handle requisite components.
				String[] newRequisitePairs = bundle.getString(key
						+ ".requisites").split(" ");
				// Requisites are space-separated pairs "type:value=type:value", the left side
				// needing the right. Example: if A:1 has id 10 and B:2 has id 20, "A:1=B:2" gives
				// {"10":{"20"}}.
				for (int i = 0; i < newRequisitePairs.length; ++i) {
					// Each pair must contain =; a pair without it throws
					// ArrayIndexOutOfBoundsException.
					String[] neederNeeded = newRequisitePairs[i].split("=");
					// getComponent returns null when no component matches, which throws here, so
					// each requisite must name an existing component.
					String neederId = Long.toString(getComponent(
							neederNeeded[0]).getId());
					String neededId = Long.toString(getComponent(
							neederNeeded[1]).getId());
					// Pairs for the same needer from different batches are merged into one set.
					Set<String> neededIds = requisites.get(neederId);
					if (neededIds == null) {
						neededIds = new HashSet<String>();
					}
					neededIds.add(neededId);
					requisites.put(neederId, neededIds);
				}
			}
			// One entry built by StringUtils.getWrappedNames from the batch names, with an
			// eight-space prefix and width 72.
			batchKeysWrapped = new ArrayList<String>();
			batchKeysWrapped.add(StringUtils.getWrappedNames("        ",
					new ArrayList<String>(batchKeys), 72));
			// Written last, so readers see either nothing or the full set of results.
			batchRelatedFields = relatedFields;
			requisiteComponents = requisites;
			batchHeaderTrailerExpressions = new ArrayList<String>();
			batchHeaderTrailerExpressions.add(sb.toString());
		}
		return batchHeaderTrailerExpressions;
	}

	/**
	 * Return a component given its component type and value.
	 * 
	 * @param componentTypeValue
	 *            Component's type and value, separated by a colon.
	 * @return The component, or null if no component matches the given type
	 *         and value.
	 */
	private Component getComponent(String componentTypeValue) {
		// Expects "type:value"; text without a colon throws ArrayIndexOutOfBoundsException.
		String[] parts = componentTypeValue.split(":");
		// Scans the cached component list; the first match wins.
		List<Component> components = getComponents();
		for (Component component : components) {
			// Compares component type and value exactly, without trimming, unlike the two-argument
			// getComponent, which trims and uses field name.
			if (component.getComponentType().equals(parts[0])
					&& component.getComponentValue().equals(parts[1])) {
				return component;
			}
		}
		return null;
	}

	/**
	 * Matches runs of letters, digits and underscores, the candidate field names in a batch
	 * expression.
	 */
	private static Pattern NAMES_PATTERN = Pattern.compile("\\w+");

	private List<String> getBatchExpressionFields(String expression)
			throws ServiceException {
		// Every word, lower-cased and without duplicates, is a candidate, including numbers and
		// keywords.
		Set<String> names = new HashSet<String>();
		Matcher matcher = NAMES_PATTERN.matcher(expression);
		while (matcher.find()) {
			// Lower-casing makes matching independent of how the expression writes a name.
			names.add(matcher.group(0).toLowerCase());
		}
		// Only candidates that RulesService knows as defined fields come back.
		List<Map<String, Object>> fieldDefs = this.getRulesService()
				.getDefinedFields(names);
		// The stored fieldName of each match is returned, not the lower-cased token.
		List<String> expressionFields = new ArrayList<String>();
		for (Map<String, Object> fieldDefinition : fieldDefs) {
			expressionFields.add((String) fieldDefinition.get("fieldName"));
		}

		return expressionFields;
	}

	private String setGlobalMacroVariable(String name, String value) {
		// Emits the statements that declare a global macro variable and fill it from in-line data
		// holding the value.
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("%global " + name);
		sb.appendSasStmt("%UTL_Set_Macro_Variable(" + name + ")");
		sb.appendSasStmt("CARDS4");
		// The value is split into continued lines of width 71 by StringUtils.getContinuedString.
		sb.appendLineEnd(StringUtils.getContinuedString(value, 71));
		// Two ";;;;" lines follow the data before the run statement.
		sb.appendLineEnd(";;;;");
		sb.appendLineEnd(";;;;");
		sb.appendSasStmt("run");
		return sb.toString();
	}

	@Override
	public List<Component> getComponents(String[] componentIds) {
		if (_isDebug)
			log.info("componentIds=" + StringUtils.toString(componentIds));

		List<Component> comps;
		// Queries when there is more than one id, or one non-blank id; the single empty string
		// from splitting "" gives an empty list without a query.
		if (componentIds.length > 1
				|| (componentIds.length == 1 && !StringUtil
						.isEmptyIgnoreSpace(componentIds[0]))) {
			// Same getComponents statement as the cached load, narrowed by the componentIds
			// parameter.
			Map<String, List> params = new HashMap<String, List>();
			params.put("componentIds", Arrays.asList(componentIds));
			comps = _dao.getAll("getComponents", params,
					Component.class);
		} else {
			comps = new ArrayList<Component>();
		}
		return comps;
	}

	@Override
	public List<Component> getComponents() {
		// Ensure component cache is loaded
		if (componentCache == null) {
			// One query with an empty map loads all components; later calls return the same list.
			componentCache = _dao.getAll("getComponents",
					new HashMap<String, Object>(), Component.class);
		}
		return componentCache;
	}

	@Override
	public void getRuleListEntriesInExecutionOrder(
			List<RuleItemListEntry> productionRules,
			List<RuleItemListEntry> testingRules, String multiOrgNodeKey,
			Long businessUnitId) throws AuthorizationException {

		// Passing a testing list adds TESTING to the queried workflows; without one only
		// PRODUCTION rows are read.
		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = new Workflow[] { Workflow.PRODUCTION };
		Workflow[] workflows;
		// testingRules is only added to when non-null, and TESTING rows are only read in that
		// case.
		if (testingRules != null) {
			workflows = bothWorkflows;
		} else
			workflows = productionOnlyWorkflow;
		// Raw map holding the workflow array, default priority and optional business unit and node
		// key.
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority",
				RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		List<DependencyGraphInputValues> ruleList;
		// Business unit and node key filters are added only when given.
		if (businessUnitId != null) {
			params.put("businessUnitId", businessUnitId);
		}
		if (multiOrgNodeKey != null) {
			params.put("multiOrgNodeKey", multiOrgNodeKey);
		}
		// Dependency rows feed the graph, which decides execution order.
		ruleList = _dao.getAll("getRuleDependencyInfo", params,
				DependencyGraphInputValues.class);
		// The graph in mode 1 returns the sorted rule ids, which are then used to fetch entries
		// and order them.
		List<DependencyGraphInputValues> allRuleIds = new DependencyGraph(
				ruleList, 1).getSorted();

		// A new map is used so the earlier filters do not reach the entry query.
		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItemListEntry> dependencyRuleIds = _dao.getAll(
				"getRuleListEntryForIds", params, RuleItemListEntry.class);

		// Keyed by rule id so each sorted id finds its entry directly.
		Map ruleMap = new HashMap();

		// Add Rules to Map
		for (Iterator rulesIter = dependencyRuleIds.iterator(); rulesIter
				.hasNext();) {
			RuleItemListEntry rule = (RuleItemListEntry) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}

		// Walk through the ordered rule list and assign production and testing
		// rules.
		for (Iterator ruleIdIter = allRuleIds.iterator(); ruleIdIter.hasNext();) {
			// Walking the sorted ids gives the execution order; the query's own row order does not
			// matter.
			Integer ruleId = (Integer) ruleIdIter.next();
			RuleItemListEntry rule = (RuleItemListEntry) ruleMap.get(ruleId);
			// A sorted id with no fetched entry is skipped.
			if (rule == null) {
				continue;
			}

			// Rows whose state is TESTING go to the testing list; every other state goes to
			// production.
			if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
				testingRules.add(rule);
			} else {
				productionRules.add(rule);
			}
		}
		// Deployment info is set on every fetched entry, including any skipped by the walk.
		setRuleDeployedDate(dependencyRuleIds);
	}

	@Override
	public void getRulesInExecutionOrder(RuleType ruleType,
			List<RuleItem> productionRules, List<RuleItem> testingRules,
			String multiOrgNodeKey) throws AuthorizationException {

		// Same split as the list-entry variant, but narrowed to one rule type and filled with full
		// rule items.
		Workflow[] bothWorkflows = { Workflow.TESTING, Workflow.PRODUCTION };
		Workflow[] productionOnlyWorkflow = new Workflow[] { Workflow.PRODUCTION };
		Workflow[] workflows = null;

		// Without a testing list only PRODUCTION rules are read.
		if (testingRules != null) {
			workflows = bothWorkflows;
		} else
			workflows = productionOnlyWorkflow;

		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("defaultRuleExecutionPriority",
				RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		if (multiOrgNodeKey != null) {
			params.put("multiOrgNodeKey", multiOrgNodeKey);
		}
		// Only rules whose type shares the given execution order are read.
		params.put("ruleTypeExecutionOrder", new Integer(ruleType
				.getExecutionOrder()));

		// No business unit filter here, unlike the list-entry variant.
		List<DependencyGraphInputValues> ruleList = _dao.getAll(
				"getRuleDependencyInfo", params,
				DependencyGraphInputValues.class);

		// The graph sorts by type with a null second argument, giving ids in execution order.
		List allRuleIds = new DependencyGraph(ruleList, 1).getSorted(ruleType,
				null);

		// Full rule items are fetched for the sorted ids.
		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItem> rules = _dao.getAll("getRulesForId", params,
				RuleItem.class);

		// Keyed by id so each sorted id finds its rule directly.
		Map ruleMap = new HashMap();
		// Add Rules to Map
		for (Iterator rulesIter = rules.iterator(); rulesIter.hasNext();) {
			RuleItem rule = (RuleItem) rulesIter.next();
			ruleMap.put(rule.getId(), rule);
		}

		// The walk over sorted ids fixes the order of both output lists.
		for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext();) {
			Integer ruleId = (Integer) order_iter.next();
			// A sorted ID without a fetched rule is skipped, as in the list-entry variant.
			RuleItemImpl rule = (RuleItemImpl) ruleMap.get(ruleId);

			// TESTING state goes to the testing list; everything else to production.
			if (rule != null && rule.getId().intValue() == ruleId.intValue()) {
				if (Workflow.TESTING.getState().equals(rule.getWorkflowState())) {
					testingRules.add(rule);
				} else {
					productionRules.add(rule);
				}
			}

		}
		return;
	}

	
	//
	//  Handle sorting rules for exection taking into account the execution order hierarchy and dependencies
	//
	
	private List getRulesOfInterestInExectionOrder( Collection rulesOfInterest, Workflow lookthruFrom, Workflow lookthruTo,
																									boolean expandSelection, Long businessUnitId, boolean returnMinimalInfo) throws ServiceException {
		// Empty input gives an empty list without a query.
		if( rulesOfInterest.size() == 0 ){
			return new ArrayList();
		}
		// Returns the rule from the input set in the appropriate execution order, taking into account weak dependencies.
		// First check for weak dependencies.  If none, sort with the rule execution order comparator.
		int[] ruleIds = new int[rulesOfInterest.size()];
		// Any rule with a non-empty dependency set sends the call down the graph path.
		boolean hasDependencies = false;
		Workflow found = null;
		RuleType ruleType = null;
		int ii = 0;
		// One pass collects ids, finds whether dependencies exist, checks workflows and finds the
		// highest rule-type order.
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem rule = (RuleItem) it.next();
			ruleIds[ii++] = rule.getId();
			Set ruleDependencies = rule.getRuleDependencies();
			if( ruleDependencies.size() != 0 ){
				hasDependencies = true;
			}
			// get the current workflow of the rules
			if( found == null ){
				// The first rule's workflow is the reference the others are compared with.
				found = rule.getWorkflow();
			}else{
				if( rule.getWorkflow() != found ){
					// Mixed workflows are only accepted when a look-through start is given;
					// otherwise the call fails.
					if( lookthruFrom == null ){
						// if we are looking thru, we cannot know if it is ok or not, need to check that later
						throw new ServiceException( new ResourceEntry( "rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.noLookthruFrom.txt" ));
					}
				}
			}

			// find the highest (most restrictive) rule execution order priority for the selected rules.
			RuleType nextRuleType = rule.getRuleType();
			// The highest execution order among the selection goes to the dependency query.
			// Example: types with orders 1 and 3 send 3.
			if( ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder() ){
				ruleType = nextRuleType;
			}

		}

		// Boxed id list for the query parameters.
		List allRuleIds = new ArrayList();
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem rule = (RuleItem) it.next();
			allRuleIds.add( rule.getId());
		}

		// With no dependencies the rules are read in full and sorted with
		// RuleExecutionOrderComparator; expandSelection and returnMinimalInfo have no effect on
		// this path.
		if( !hasDependencies ){
			// There are no weak dependencies, so fetch the rules and sort them by execution order
			Map params = new HashMap();
			params = new HashMap();
			params.put("ruleIds", allRuleIds);
			List rules = _dao.getAll("getRulesForId",
					params, RuleItem.class);

			// The comparator casts each element to RuleItemImpl.
			Collections.sort(rules, new RuleExecutionOrderComparator());
			return rules;
		}
		if( _isDebug ){
			log.info("HasDependencies: " + allRuleIds );
		}

		// There are weak dependencies that need to be handled. 
		// Get the dependency info of the rules along the look-thru path

		Workflow[] lookthru = null;
		// The look-through path starts at the given workflow, or at the selection's own workflow
		// when none is given, and runs to lookthruTo.
		if( lookthruFrom == null ){
			lookthru = found.getLookThruPath(lookthruTo);
		}else{
			lookthru = lookthruFrom.getLookThruPath(lookthruTo);
		}
		// Dependency rows are read over the path for the business unit and rule-type order.
		Map params = new HashMap();
		params.put("workflows", Arrays.asList(lookthru));
		params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY );
    params.put("ruleIds", allRuleIds);
		params.put("businessUnitId", businessUnitId );
	  // Rows are the input of DependencyGraph.
	  List ruleList = _dao.getAll("getRuleDependencyInfo", params, DependencyGraphInputValues.class);

		if(_isDebug ){
			log.info("Unordered rules with dependencies: " + display(ruleList) );
		}
	
		
		// The graph in mode 2 is built from the rows and the selected rules.
		DependencyGraph dag = new DependencyGraph( ruleList, rulesOfInterest, 2 );

		// First, test for unsatisfied dependency errors, concurrently collect all problems.
		UnsatisfiedDependencyException unsatisfiedDependencyException = new UnsatisfiedDependencyException();
		// Each selected rule's unresolved immediate priors are gathered into one exception, so the
		// caller sees every problem at once.
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem ruleItem = (RuleItem) it.next();
			List elements = dag.getUnresolvedImmediatePriors( ruleItem.getId() );
			if( elements != null ){
				unsatisfiedDependencyException.addRule( ruleItem, elements );
			}
		}
		// Unsatisfied dependencies are reported first; the circular check below runs only when
		// none exist.
		if( unsatisfiedDependencyException.hasRules() ){
			throw unsatisfiedDependencyException;
		}

		// Then test for circular dependencies, collecting all problems.
		CircularDependencyException circularDependencyException = new CircularDependencyException();
		// Same gathering for circular paths.
		for( Iterator it = rulesOfInterest.iterator(); it.hasNext(); ){
			RuleItem ruleItem = (RuleItem) it.next();
			List elements = dag.testForCircularDependencies( ruleItem.getId() );
			if( elements != null ){
				circularDependencyException.addRule( ruleItem, elements );
			}
		}

		// Reached only when cycles were found.
		if( circularDependencyException.hasRules() ){
			// can only get here for circular dependency errors
			throw circularDependencyException;
		}
		

		// Without expansion only the selected ids are sorted; with it the graph returns its full
		// sorted list, which can include rules not selected.
		if( !expandSelection ){
			allRuleIds = dag.getOnlyTheseRulesSorted( ruleIds );
		}else{
			allRuleIds = dag.getSorted();
		}

		params = new HashMap();
		params.put("ruleIds", allRuleIds);
		List<RuleItemImpl> rules = null;

		// The minimal form reads with getRulesPartial instead of getRulesForId.
		if (returnMinimalInfo) {
			rules = _dao.getAll("getRulesPartial", params, RuleItemImpl.class);	
		}
		else {
			rules = _dao.getAll("getRulesForId", params, RuleItemImpl.class);
		}
		if( _isDebug ){
			log.info("Retrieved unsorted rules: " + StringUtils.join(rules, "\n") );
		}
		// now sort as required.
		List returnedRules = new ArrayList();

		// Each sorted id is matched by scanning the fetched rules; ids with no fetched rule are
		// dropped. The scan is quadratic in the number of rules.
		for (Iterator order_iter = allRuleIds.iterator(); order_iter.hasNext(); ) {
			Integer ruleID = (Integer)order_iter.next();
			for (Iterator iter = rules.iterator(); iter.hasNext(); ) {
				RuleItemImpl returnable_rule = (RuleItemImpl)iter.next();
				if( returnable_rule.getId().intValue() == ruleID.intValue() ){
					returnedRules.add( returnable_rule );
					break;
				}
			}
		}

		return returnedRules;
	}

	
	//
	// Return rules in execution order, including coordinated and prereq rules.
	//
	
	@Override
	public List<RuleItem> getProdRulesInEstimationExecutionOrder( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		// Production-only range: PRODUCTION to PRODUCTION, full rule data, no checkout user.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.PRODUCTION, Workflow.PRODUCTION, null, businessUnitId, false );
	}

	@Override
	public List<RuleItem> getProdRulesInEstimationExecutionOrderMinimalInfo( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		// Same range as above, but with partial rule data.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.PRODUCTION, Workflow.PRODUCTION, null, businessUnitId, true );
	}
	
	@Override
	public List<RuleItem> getRulesInEstimationExecutionOrder( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		// Looks from TESTING through PRODUCTION with full rule data.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId, false );
	}

	@Override
	public List<RuleItem> getRulesInEstimationExecutionOrderMinimalInfo( List<RuleItem> rulesOfInterest, Long businessUnitId ) 
	throws ServiceException{
		// TESTING to PRODUCTION with partial rule data.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( rulesOfInterest, Workflow.TESTING, Workflow.PRODUCTION, null, businessUnitId, true );
	}

	@Override
	public List<RuleItem> getRulesInRuleTestExecutionOrder( String ruleIdStr, Long businessUnitId ) 
	throws ServiceException{
		// Looks from CODING through PRODUCTION for the current user's checkouts; a non-numeric id
		// throws NumberFormatException.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder( Arrays.asList( new Integer[]{new Integer(ruleIdStr)} ), Workflow.CODING, Workflow.PRODUCTION, getUser(), businessUnitId, false );
	}

	@Override
	public List<RuleItem> getRulesInExportFamily( Collection<RuleItem> rulesOfInterest, Workflow lookThruFrom, Long businessUnitId ) 
	throws ServiceException{
		// The collection is cast to List, so callers must pass a List.
		return getRulesOfInterestWithCoAndPreReqsInExecutionOrder(
										(List) rulesOfInterest, lookThruFrom, Workflow.PRODUCTION, null, businessUnitId, false );
	}

	@Override
	public List<RuleItem> getRulesInPromotionOrder( Collection rules, Workflow targetWorkflow, Long businessUnitId ) 
	throws ServiceException{
		// Promotion order skips the prerequisite and variable-setter expansion and sorts only the
		// given rules.
		return getRulesOfInterestInExectionOrder( rules, targetWorkflow, Workflow.PRODUCTION, false, businessUnitId, false );
	}


	@Override
	public List<Map<String, Object>> getMultiOrgNodes() throws ServiceException
	{
		// No parameters; every node row comes back as a map.
		List<Map<String, Object>> result = _dao.getAll("getAllMultiOrgNodes", null, ITypeLiteral.MAP_SO.refClass());

		return result;
	}

	//
	// Collect the selected rules with their pre-requisite and variable-setting rules, in execution order.
	//
	
  private List<RuleItem> getRulesOfInterestWithCoAndPreReqsInExecutionOrder( List selectedRules, Workflow lookthruFrom, Workflow lookthruTo, String checkoutUser, Long businessUnitId, boolean returnMinimalInfo ) 
  throws ServiceException{
  	// Get all the pre requisite and coordinated rules for the list of rules.
    if (_isDebug) {
      log.info( "getRulesOfInterestWithCoAndPreReqsInExecutionOrder: selectedRuleIds=" + StringUtils.join( selectedRules, " " ) + " lookthruFrom=" + lookthruFrom + " lookthruTo=" + lookthruTo + " checkoutUser=" + checkoutUser);
    }
  	// Builds the closure of the selection: each rule adds its prerequisites and the rules that set
  	// variables it uses, until nothing new appears; the closure is then ordered and each rule gets
  	// its variable setters as weak dependencies.
  	List<RuleItem> orderedRuleItems;   // we will use the unordered list for sorting, but this is the actual return list.
  	// Null or empty selection returns an empty list without a query.
  	if( selectedRules == null || selectedRules.size() == 0 ){
  		orderedRuleItems = new ArrayList<RuleItem>();
  		return orderedRuleItems;
  	}
  	
  	// Initialize the List of Rule IDs for the rules of interest:
  	List<Integer> selectedRuleIds = new ArrayList<Integer>();
  	// Elements may be Strings, rule items, list entries or Integers; anything else is cast to
  	// Integer and throws ClassCastException.
  	for( Iterator it = selectedRules.iterator(); it.hasNext(); ){
  		Object obj = it.next();
  		// String ids are parsed, so a non-numeric string throws NumberFormatException.
  		if( obj instanceof String ){
  			selectedRuleIds.add( new Integer((String) obj) );
  		}else if( obj instanceof RuleItem){
  			selectedRuleIds.add( ((RuleItem) obj).getId() );
  		}else if( obj instanceof RuleItemImpl){
  			selectedRuleIds.add( ((RuleItemImpl) obj).getId() );
  		}else if( obj instanceof RuleItemListEntry){
  			selectedRuleIds.add( ((RuleItemListEntry) obj).getId() );
  		}else{
  			selectedRuleIds.add( (Integer) obj );
  		}
  	}
  	
  	// For each rule of interest, find all of the pre-requisite rules the rule might depend on.
  	final String querySqlId1 = "getRulePreReqsForState";

    // The workflow range is sent as look-through orders; the same map serves both queries below.
    Map params = new HashMap();
    params.put("lookthruFrom", new Integer(lookthruFrom.getLookThruOrder()) );
    params.put("lookthruTo", new Integer(lookthruTo.getLookThruOrder()) );
    params.put("checkoutUser", checkoutUser );
    params.put("selectedRuleIds", selectedRuleIds);

    // One row per rule and prerequisite pair over the look-through range.
    List<Map<String, Integer>> rulePreList = _dao.getAll(querySqlId1, params, ITypeLiteral.MAP_SI.refClass());

    // Create a map of rules to their pre-requisite rules
  	Map<Integer,Set<Integer>> ruleToPreRules = new HashMap<Integer,Set<Integer>>();
    // Rows missing either id are skipped.
    for( Iterator it = rulePreList.iterator(); it.hasNext(); ){
    	Map<String, Object> row = (Map<String, Object>) it.next();
    	Integer ruleId = (Integer) row.get("RULE_ID");
			if( ruleId == null ){
				continue;
			}
    	Integer preRuleId = (Integer) row.get("PRE_RULE_ID");
			if( preRuleId == null ){
				continue;
			}
    	// Builds rule id to set of prerequisite ids; duplicate rows collapse.
    	Set<Integer> preRules = ruleToPreRules.get(ruleId);
   		if( preRules == null ){
   			ruleToPreRules.put( ruleId, preRules = new HashSet<Integer>() );
   		}
   		preRules.add( preRuleId );
    }

		if (_isDebug) {
			log.info("ruleToPreRulesMap: " + StringUtils.join(ruleToPreRules, "\n\t"));
		}

		
		// Find rule variables that are or might be set in the rules of interest, including coordinated rules and pre-req rules.
  	final String querySqlId2 = "getRuleVariablesForState";

    // One row per rule and variable, with UPDATE_IND marking rows where the rule sets the
    // variable.
    List<Map<String, Integer>> ruleVarList = _dao.getAll(querySqlId2, params, ITypeLiteral.MAP_SI.refClass());

		if (_isDebug) {
	  	log.info("ruleVarList: " + StringUtils.join(ruleVarList, "\n\t") );
		}

    // Create a map of set variables to the rules in which they are set and used
  	Map<Integer,Set<Integer>> varToSettingRules = new HashMap<Integer,Set<Integer>>();
  	// Every row, setting or using, records the variable for its rule, so a rule's own set
  	// variables count as used.
  	Map<Integer,Set<Integer>> ruleToUsedVars = new HashMap<Integer,Set<Integer>>();
  	
    for( Iterator it = ruleVarList.iterator(); it.hasNext(); ){
    	Map<String, Integer> row = (Map<String, Integer>) it.next();
    	// FIELD_ID arrives as a Long and is narrowed to int.
    	Object fid = row.get("FIELD_ID");
    	Integer varId = fid != null ? Integer.valueOf(((Long) fid).intValue()) : null;
    	Integer ruleId = row.get("RULE_ID");
			if( ruleId == null || varId == null ){
				continue;
			}
			// Only rows with UPDATE_IND "1" register the rule as a setter of the variable.
			if( "1".equals( row.get("UPDATE_IND") ) ){
	    	Set<Integer> settingRules = varToSettingRules.get(varId);
	   		if( settingRules == null ){
	   			varToSettingRules.put( varId, settingRules = new HashSet<Integer>() );
	   		}
	   		settingRules.add( ruleId );
			}
			// rules both set and/or use variable setting dependencies
    	Set<Integer> setVars = ruleToUsedVars.get(ruleId);
   		// Same grouping as the prerequisite map, keyed by rule id.
   		if( setVars == null ){
   			ruleToUsedVars.put( ruleId, setVars = new HashSet<Integer>() );
   		}
   		setVars.add( varId );
    }

		if (_isDebug) {
			log.info("ruleToSetVarsMap: " + StringUtils.join(ruleToUsedVars, "\n\t")  );
			log.info("varToSettingRulesMap: " + StringUtils.join(varToSettingRules, "\n\t") );
		}

		
		// Get the unordered rules that we will need to checkout.
  	Set<Integer> resolvedRuleIds = new HashSet();
  	// Worklist: one id moves from unresolved to resolved per pass. Example: selection {A}, A needs
  	// B and uses v set by C, giving {A, B, C} plus whatever B and C pull in. An id already in
  	// either set is never added again, so the loop ends.
  	Set<Integer> unresolvedRuleIds = new HashSet();
  	unresolvedRuleIds.addAll(selectedRuleIds);
  	
  	// Counters exist only for the debug log lines.
  	int outerLoop=0, preLoop=0, varLoop=0, ruleLoop=0;
  	// Runs until the worklist is empty.
  	while( unresolvedRuleIds.size() > 0 ){
  		// Which id comes next depends on HashSet order, which does not change the final set.
  		Integer ruleId = unresolvedRuleIds.iterator().next();  // get the first one that comes up.
  		unresolvedRuleIds.remove(ruleId);
  		resolvedRuleIds.add(ruleId);
  		// Add in all of the pre-req rules
  		Set<Integer> preRuleIds = ruleToPreRules.get(ruleId);
			if( _isDebug ){
				log.info( "Unresolved=" + unresolvedRuleIds + " resolved=" + resolvedRuleIds + " preRuleIds=" + preRuleIds );
			}
  		// Prerequisites from the first query are queued.
  		if( preRuleIds != null && preRuleIds.size() > 0 ){
	  		for( Iterator it = preRuleIds.iterator(); it.hasNext(); ){
	  			Integer rid = (Integer) it.next();
	  			// Skipping ids already seen keeps each rule from being processed twice.
	  			if( !resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid) ){
	  				unresolvedRuleIds.add( rid );
	  			}
				if( _isDebug ){
					log.info( "Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds );
				}
	  			preLoop++;
	    	}
  		}
  		// For each set variable used by the rule, find the setting rules.
  		Set<Integer> setVars = ruleToUsedVars.get(ruleId);
  		// For each variable the rule uses, every rule that sets it is queued, including the rule
  		// itself when it is also a setter, which the check below then skips.
  		if( setVars != null && setVars.size() > 0 ){
	  		for( Iterator vit = setVars.iterator(); vit.hasNext(); ){
	  			Object vid = vit.next();
  				// Variables nobody sets give null and are skipped.
  				Set settingRuleIds = varToSettingRules.get(vid);
  				if( settingRuleIds != null && settingRuleIds.size() > 0 ){
			  		for( Iterator rit = settingRuleIds.iterator(); rit.hasNext(); ){
			  			Integer rid = (Integer) rit.next();
		  				// Same dedupe as for prerequisites.
		  				if( !resolvedRuleIds.contains(rid) && !unresolvedRuleIds.contains(rid) ){
		  						unresolvedRuleIds.add( rid );
		  				}
							if( _isDebug ){
								log.info( "Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + unresolvedRuleIds + " / " + resolvedRuleIds );
							}
			  				ruleLoop++;
			    		}
  				}
  				varLoop++;
  			}
  		}
  		outerLoop++;
   	}
		if (_isDebug) {
			log.info("resolvedRuleIds (Outer=" + outerLoop + ",pre=" + preLoop + ",var=" + varLoop + ",rule=" + ruleLoop + ": " + resolvedRuleIds);
		}
  	
		// Re-order the rules by execution order with special handling to make sure that the pre-requisite and write-variable ordering is preserved.
		List unorderedRuleItems = getRuleItems( new ArrayList<Integer>( resolvedRuleIds ));
		if( _isDebug ){
			log.info( "unorderedRuleItems: \n\t" + StringUtils.join(unorderedRuleItems, "\n\t") );
		}
		// Ordering always looks through to PRODUCTION here; the lookthruTo argument only affects
		// the two queries above.
		orderedRuleItems = getRulesOfInterestInExectionOrder( unorderedRuleItems, lookthruFrom, Workflow.PRODUCTION, false, businessUnitId, returnMinimalInfo );
		if( _isDebug ){
			log.info( "orderedRuleItems: \n\t" + StringUtils.join(orderedRuleItems, "\n\t") );
		}
		
		// Declare the setting rules of each rule's used variables as weak dependencies of the rule.
		Map<Integer,RuleItem> orderRuleItemMap = new HashMap<Integer,RuleItem>();
		// Keyed by id so setters can be found among the ordered rules.
		for( RuleItem rule : orderedRuleItems ){
			orderRuleItemMap.put( rule.getId(), rule );
		}
		// For each rule, every other ordered rule that sets a variable it uses is added to its
		// weak dependencies.
		for( RuleItem rule : orderedRuleItems ){
			final Integer ruleId = rule.getId();
  		Set<Integer> setVars = ruleToUsedVars.get(ruleId);
  		if( setVars != null && setVars.size() > 0 ){
	  		for( Iterator vit = setVars.iterator(); vit.hasNext(); ){
	  			Object vid = vit.next();
  				// Variables with no setter give null and are skipped.
  				Set settingRuleIds = varToSettingRules.get(vid);
  				if( settingRuleIds != null && settingRuleIds.size() > 0 ){
			  		for( Iterator rit = settingRuleIds.iterator(); rit.hasNext(); ){
			  			Integer rId = (Integer) rit.next();
	  					RuleItem settingRule = orderRuleItemMap.get(rId);
	  					// Setters outside the ordered list are ignored.
	  					if( settingRule != null ){
		  					// A rule is never made a weak dependency of itself.
		  					if( !settingRule.getId().equals(rule.getId()) ){
		  						final Collection weakDependencies = rule.getWeakDependencies();
		  						weakDependencies.add( settingRule );
		  					}
	  					}
			    		}
  				}
  			}
  		}
		}
  	// The ordered list is returned, now carrying the added weak dependencies.
  	return orderedRuleItems;
  }



  

	/**
	 * Import is handed to RuleImportExportHelper, given the caller's locale and the same services
	 * and note helper as export.
	 */
	@Override
	public RuleImportStatus importRules(  Document ruleDoc, BusinessUnitItem workingBusinessUnitItem, Locale locale ) throws ServiceException, OptimisticLockException{

		// Set up the helper that is going to do most of the work
		RuleImportExportHelper importer = new RuleImportExportHelper(locale);
		// The helper gets the same services the export path gives it.
		importer.setMultiOrgService(_multiOrgService);
		importer.setAuthorizationManager(_authorizationManager);
		importer.setRulesRepositoryService( this );
		importer.setNoteHelper(noteHelper);
		importer.setConfigurationService(_configurationService);
		
		// The helper's status is returned as is.
		RuleImportStatus results = importer.importRules( ruleDoc,  workingBusinessUnitItem, locale);
		return results;
	}

  /**
   * Runs the same import, then copies its counts, version flag, migrated nodes and per-item
   * results into the caller's status object.
   */
  @Override
  public RuleImportStatus importRules(Document ruleDoc, BusinessUnitItem workingBusinessUnitItem,
      Locale locale, RuleImportStatus ruleImportStatus) throws ServiceException, OptimisticLockException {
    // A new helper per import, so nothing carries over between imports.
    RuleImportExportHelper importer = new RuleImportExportHelper(locale);
    importer.setMultiOrgService(_multiOrgService);
    importer.setAuthorizationManager(_authorizationManager);
    importer.setRulesRepositoryService(this);
    importer.setNoteHelper(noteHelper);
    importer.setConfigurationService(_configurationService);

    RuleImportStatus results = importer.importRules(ruleDoc, workingBusinessUnitItem, locale);

    // Counts are read from the helper's public fields.
    ruleImportStatus.setNumberRulesImporting(results.nRules);
    ruleImportStatus.setNumberVariablesImporting(results.nVariables);

    // The unsupported-version flag and migrated nodes are copied unchanged.
    ruleImportStatus.setUnsupportedVersion(results.getUnsupportedVersion());

    ruleImportStatus.setMigratedMultiOrgNodes(results.getMigratedMultiOrgNodes());

    // Each variable result is added one by one through the caller's status.
    List<VariableImportResult> vir = results.getVariableImportedResults();
    for (VariableImportResult varImportElement : vir) {
      ruleImportStatus.addVariableImportResult(varImportElement);
    } // for

    List<RuleImportResult> ruleImportResultList = results.getRuleImportedResults();
    for (RuleImportResult ruleImportElement : ruleImportResultList) {
      ruleImportStatus.addRuleImportResult(ruleImportElement);
    } // for
    // Returns the helper's status, not the one passed in, though both now hold the same results.
    return results;
  }

  @Override
  public RuleVariable newRuleVariable(Integer variableId, String updateInd, String userVarInd) throws ServiceException {
    // Builds an unsaved variable link stamped with the current username; nothing is written here.
    return new RuleVariableImpl(variableId, updateInd, userVarInd, _authorizationManager.getUsername());
  }

  /**
   * Every failure, including a non-numeric rule id or a missing rule, becomes the localized error
   * text, so callers get a message rather than an exception.
   */
  public String updateRulePriority(String priority, String user, String rule_id, boolean doUpdateTimestamp)
      throws ServiceException {
    // Replaced by the success or error text below.
    String response = "";
    try {
      // The rule is read first to supply the last update timestamp and the note target.
      RuleItemImpl rule = this.getRepositoryRule(new Integer(rule_id));
      Map params = new HashMap();
      params.put("priority", priority);
      params.put("user", user);
      params.put("rule_id", rule_id);
      // Without a timestamp update the stored last update timestamp is sent with the priority.
      if (!doUpdateTimestamp) {
        params.put("lastTimestamp", rule.getLastUpdateTimestamp());
      }
      // The id goes into the statement as the original string.
      _dao.update("updateRulePriority", params);
      // A priority note is added for the given user, not the session user.
      noteHelper.addNote(rule, new Date(), SystemNoteCodes.PRIORITY_CHANGED.getCode(), user, null);
      response = resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.updatePriority.success.txt");
    } catch (Exception e) {
      // The exception is logged at info level and the caller gets only the localized error text.
      response = resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.updatePriority.error.txt");
      log.info(e);
    }
    return response;
  }

  /**
   * Writes the order type and priority of one entry for the session user, then adds a priority
   * note; a statement that updates no rows is reported as an optimistic lock failure.
   */
  private void updateRulePriority(RuleItemListEntry rule, boolean doUpdateTimestamp) throws ServiceException, OptimisticLockException {
    try {
      Map params = new HashMap();
      // Order type and priority come from the entry as given, with no lookup of the stored rule.
      params.put("ruleOrderType", rule.getExecutionOrderType());
      params.put("priority", rule.getExecutionOrderPriority());
      params.put("user", getUser());
      params.put("rule_id", rule.getId());
      // The update number checked in updateRules is sent with the change.
      params.put("lstupdt_nbr", rule.getRuleOrderLastUpdateNumber());

      // updateRules passes false, so the entry's last update timestamp goes with the change.
      if (!doUpdateTimestamp) {
        params.put("lastTimestamp", rule.getLastUpdateTimestamp());
      }
      
      // Raises NoRecordsUpdatedException when no row is updated, which is caught below.
      _dao.update("updateRulePriority", params);

      // The note is added only after a successful update.
      noteHelper.addNote(rule, new Date(), SystemNoteCodes.PRIORITY_CHANGED.getCode(), getUser(), null);
    } catch (NoRecordsUpdatedException dar) {
      // The message has no arguments, unlike the rule save failure.
      throw new OptimisticLockException(new ResourceEntry(
          "rules.ruleAction.ruleRepoService.cannotSavePrioritiesLocked.fmt.txt")); //$NON-NLS-1$
    }
  }

  @Override
  public RuleItem saveItem(RuleItem item) throws ServiceException, OptimisticLockException {
    // A null user makes the save record the session user.
    return saveItem(item, null);
  }

  /**
   * Writes the rule and then rewrites all of its association tables; each step goes through the
   * DAO in turn.
   */
  @Override
  public RuleItem saveItem(RuleItem item, String user) throws ServiceException, OptimisticLockException {
    // A rule that no longer matches its stored lock version is not updated,
    // which is reported as an OptimisticLockException.

    RuleItem ruleItem = item;
    // Stamped before the update, so the stored row and the returned item carry the same time.
    ruleItem.setLastUpdateTimestamp(new Date());
    // The characters # % & < > and comma are removed from the name. Example: "Big&Fast, v2"
    // becomes "BigFast v2". A null name throws NullPointerException.
    ruleItem.setName(ruleItem.getName().replaceAll("[#%&<>,]", "")); //$NON-NLS-1$
    // An explicit user wins over the session user.
    if (user != null) {
      ruleItem.setLastUpdateUser(user);
    } else {
      ruleItem.setLastUpdateUser(getUser());
    }
    try {

      // NoRecordsUpdatedException from this statement means no row matched the rule, which becomes
      // an OptimisticLockException below.
      _dao.update("updateRule", ruleItem);

      // The lock version is raised only after the update succeeds, so the association writes below
      // see the new value; a null lock version throws NullPointerException.
      short lockVersion = (short) (ruleItem.getLockVersion().shortValue() + 1);
      ruleItem.setLockVersion(new Short(lockVersion));

      // Every association is rewritten on each save, whether or not it changed.
      _dao.updateAssociations("updateRuleDependencies", ruleItem);

      // Templates are deleted here and added again from the rule's template rows at the end.
      _dao.deleteMultiple("deleteRuleTemplates", ruleItem);

      // The node link is rewritten, and slots are then taken again for the node's tenant.
      _dao.updateAssociations("updateRuleMultiOrgs", ruleItem);

      // A failure to get a slot aborts the save after the rule row is already updated.
      acquireRuleSlots(ruleItem);
      
      // Used variables and updated variables go through separate statements.
      _dao.updateAssociations("updateRuleUsedVariables", ruleItem);

      _dao.updateMultiple("updateRuleUpdatedVariables", ruleItem);

      // Lookup lists and actions found by the syntax checker are written here.
      _dao.updateAssociations("updateRuleUsedLookupLists", ruleItem);

      _dao.updateAssociations("updateRuleUsedActions", ruleItem);

      // Holds the guided-rule expression, or null when the rule has none.
      String expressionJson;
      // A bad expression becomes a ServiceException carrying the expression error.
      try {
        expressionJson = ruleItem.getExpressionJson();
      } catch (ExpressionException e) {
         throw new ServiceException(e.getLocalizedMessage(), e);
      }

      // A rule with an expression gets its guided-rule rows written; one without has them removed.
      if (expressionJson != null) {
        _dao.updateAssociations("updateGuidedRule", ruleItem);
      } else {
        _dao.deleteMultiple("updateGuidedRule_delete", ruleItem);
      }

      // The cast needs the item to be a RuleItemImpl.
      List<Map<String, Object>> templates = ((RuleItemImpl) ruleItem).getTemplateRows();
      // Rules with no template rows keep none, since all were deleted above.
      if (templates != null) {
        for (Map<String, Object> row : templates) {
          String acronym = (String) row.get("TRANSACTION_ACRONYM");
          // TEMPLATE_TEXT must be an Integer, since it is cast directly.
          Integer templateText = (Integer) row.get("TEMPLATE_TEXT");
          
          Map params = new HashMap();
          params.put("ruleId", ruleItem.getId());
          params.put("transactionAcronym", acronym);
          params.put("templateText", templateText);
          // One statement per template row.
          _dao.update("addRuleTemplate", params);
        }
      }

    } catch (NoRecordsUpdatedException dar) {
      // Only no-rows failures are mapped; the message shows base id dot version and id dot lock
      // version, the latter already raised when updateRule succeeded before a later statement
      // failed.
      throw new OptimisticLockException(new ResourceEntry(
          "rules.ruleAction.ruleRepoService.cannotSaveRuleLocked.fmt.txt", new String[] { ruleItem.getBaseRuleId() //$NON-NLS-1$
              + "." + ruleItem.getVersion(), ruleItem.getId() + "." + ruleItem.getLockVersion() })); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The same object passed in is returned, now carrying the new lock version and time.
    return item;
  }

  @Override
  public void testSourceWorkflowForUnsatisfiedDependencies(Collection rulesOfInterest,
      Workflow targetWorkflow) throws ServiceException {

    // The mode handed to DependencyGraph: 2 when the rules come from CODING, 1 for TESTING and
    // PRODUCTION sources.
    int lookthru_vs_override = 0;

    // Ids in input order for the dependency query.
    int[] ruleIds = new int[rulesOfInterest.size()];

    Workflow sourceWorkflow = null;
    RuleType ruleType = null;
    int ii = 0;
    Long businessUnitId = null;

    // One pass checks that all rules share workflow and business unit and finds the highest
    // rule-type order.
    Iterator it = rulesOfInterest.iterator();
    while (it.hasNext()) {
      RuleItem rule = (RuleItem) it.next();
      ruleIds[ii++] = rule.getId();

      // The first rule's workflow is the source workflow for the whole check.
      if (sourceWorkflow == null) {
        sourceWorkflow = rule.getWorkflow();
      } else if (rule.getWorkflow() != sourceWorkflow) {
        throw new ServiceException(new ResourceEntry(
            "rules.ruleAction.ruleRepoService.rulesNotInSameWorkflow.txt")); //$NON-NLS-1$
      }

      // Rules in different business units fail with a message naming the rule and both units.
      if (businessUnitId == null) {
        businessUnitId = rule.getBusinessUnitId();
      } else if (!businessUnitId.equals(rule.getBusinessUnitId())) {
        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNotInSameBusinessUnit.fmt.txt", new String[] { rule //$NON-NLS-1$
                .getBaseRuleId()
                + "." + rule.getVersion(), rule.getBusinessUnitId() + "", businessUnitId + "" })); //$NON-NLS-1$         

      }

      // The highest execution order goes to the query. Example: orders 2 and 5 send 5.
      RuleType nextRuleType = rule.getRuleType();
      if (ruleType == null || nextRuleType.getExecutionOrder() > ruleType.getExecutionOrder()) {
        ruleType = nextRuleType;
      }
    }

    // An empty collection also lands here, since no business unit was found.
    if (businessUnitId == null) {
      throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.rulesNoBusinessUnit.txt")); //$NON-NLS-1$
    }

    // Raw map holding the rule-type order, id array and business unit.
    Map params = new HashMap();
    params.put("ruleTypeExecutionOrder", new Integer(ruleType.getExecutionOrder()));
    // Sent as an int array, not a list.
    params.put("ruleIds", ruleIds);
    params.put("businessUnitId", businessUnitId);

    if (_isDebug) {
      log.info("testSourceWorkflowForUnsatisfiedDependencies: from=" + sourceWorkflow.getState() + " to=" //$NON-NLS-1$ //$NON-NLS-2$
          + (targetWorkflow == null ? null : targetWorkflow.getState()));
    }
    
    List ruleList = null;

    // Source CODING to TESTING or TRASH reads dependers in CODING, TESTING and PRODUCTION; any
    // other target from CODING runs no query.
    if (sourceWorkflow == Workflow.CODING) {
      // TESTING and TRASH targets run the same query.
      if (targetWorkflow == Workflow.TESTING) {

        Workflow[] workflows = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

        ruleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);

      } else if (targetWorkflow == Workflow.TRASH) {

        // same query as above
        Workflow[] workflows = { Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION };
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        ruleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);
      }
      // Set for every CODING source, whether or not a query ran.
      lookthru_vs_override = 2;

    } else if (sourceWorkflow == Workflow.TESTING) {

      // Moving from TESTING to PRODUCTION is not checked.
      if (targetWorkflow == Workflow.PRODUCTION) {

        // no check is made when moving from testing to production
        return;

      } else { // all other targets

        // Other targets from TESTING read dependers in TESTING and PRODUCTION.
        Workflow[] workflows = { Workflow.TESTING, Workflow.PRODUCTION };
        params.put("workflows", Arrays.asList(workflows));
        params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);

        if (_isDebug) {
          log.info("getRuleDependencyAfter: " + params);
        }
        
        // The full depender list is read and then narrowed below.
        List<DependencyGraphInputValues> fullRuleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);

        if (_isDebug) {
          log.info("getRuleDependencyAfter:\n" + StringUtils.join(fullRuleList, "\n")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // keep only the rules that are in testing
        ruleList = new ArrayList<DependencyGraphInputValues>();
        // Only rows whose workflow order equals TESTING's look-through order are kept.
        for( DependencyGraphInputValues rule : fullRuleList ) {
          
          // Rows are compared by look-through order number, not by workflow object.
          if( rule.getWorkflowOrder() == Workflow.TESTING.getLookThruOrder() ) {
            ruleList.add(rule);
          }
        }

        // Mode 1 for the TESTING source.
        lookthru_vs_override = 1;
      }

    } else if (sourceWorkflow == Workflow.PRODUCTION || targetWorkflow == null) {

      // Source PRODUCTION, or any source with a null target, reads dependers in PRODUCTION and
      // TESTING.
      Workflow[] workflows = { Workflow.PRODUCTION, Workflow.TESTING };
      params.put("workflows", Arrays.asList(workflows));
      params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
      // A null target also limits dependers to active rules.
      if (targetWorkflow == null) {
        params.put("operationalState", IRule.OperationalState.ACTIVE.getValue());
      }

      // Mode 1 for this branch as well.
      ruleList = _dao.getAll("getRuleDependencyAfter", params, DependencyGraphInputValues.class);
      lookthru_vs_override = 1;
    }

    // Created on the first problem and thrown after every rule is checked.
    UnsatisfiedDependencyException e = null;

    // check each rule of interest against the dependency graph
    it = rulesOfInterest.iterator();
    // Each rule is checked against a graph built anew from the same rows.
    while (it.hasNext()) {
      RuleItem rule = (RuleItem) it.next();

      if( _isDebug ) {
        log.info("ruleList=" + ruleList + " lookThruVsOverride=" + lookthru_vs_override);
      }
      
      // Returns the ids of rules that come after this one and depend on it, or null when there are
      // none.
      List dependerIds = new DependencyGraph(ruleList, lookthru_vs_override).getUnsatisfiedAfters(rule);

      // look at the depend upon graph if we have a problem
      if (dependerIds != null) {

        // A testing rule with a production version: dependers that may rely on the production
        // version are dropped from the problem list.
        if (rule.getWorkflow() == Workflow.TESTING) {
          // a depender may still rely on the version of the rule that is in production
          RuleItem prodBrother = getRepositoryRuleInWorkflow(rule.getBaseRuleId(), Workflow.PRODUCTION);
          
          // With no production version the depender list is kept as is.
          if( prodBrother != null ) {
          
            // Full items are read so each depender can be checked against the production version.
            List<RuleItem> dependerRules = getRuleItems(dependerIds);
            
            // reset the list of bad dependers
            dependerIds = new ArrayList();
            
            // Only dependers that fail checkForBadDependency stay in the list.
            for( RuleItem dependerRule : dependerRules ) {
              try {
                // Passing means the depender can rely on the production version, so moving this
                // rule is not a problem for it.
                checkForBadDependency(dependerRule, prodBrother);
                if( _isDebug ) {
                  log.info("Rule " + dependerRule.getBaseRuleId() + "." + dependerRule.getVersion() + " in Testing can depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion() + " in Production so moving rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " to Coding is not a problem");
                }
              } catch ( MismatchedAttributeDependencyException mdx ) {
                if( _isDebug ) {
                  log.error("Rule " + rule.getBaseRuleId() + "." + rule.getVersion() + " in Testing may not depend on " + prodBrother.getBaseRuleId() + "." + prodBrother.getVersion() + " in Production: " + mdx.getType());
                }
                // Failing dependers are kept in the problem list.
                dependerIds.add(dependerRule.getId());
              }              
            }
          }
        }        
        
        // Built for each rule but never read after this block.
        Map unsatisfiedDependencies = new HashMap(); // clear for this cycle
        
        // A rule is reported only when some depender remains.
        if (dependerIds.size() > 0) {
          if( sourceWorkflow == null ) {
            unsatisfiedDependencies.put(rule.getBaseRuleId(), dependerIds);
          } else {
  
            if (e == null) {
              e = new UnsatisfiedDependencyException();
            }
          
            e.addRule(rule, dependerIds);
          }
          
        }
      }
    }

    // Thrown once, listing every rule with remaining dependers.
    if (e != null) {
      throw e;
    } // if
  }

  @Override
  public void testTargetWorkflowForBadDependencies(Collection<RuleItem> rulesOfInterest,
      Workflow targetWorkflow) throws ServiceException {

    if (_isDebug) {
      log.info("Enter testTargetWorkflowForBadDependencies: " + targetWorkflow + display(rulesOfInterest)); //$NON-NLS-1$
    }

    // Rules of the working business unit in the target workflow and the ones after it, keyed by
    // base rule id; a base id seen twice keeps the last row.
    Map<Integer, RuleItem> rulesInTargetMap = getRuleItemsForWorkflow(targetWorkflow);
    // Keyed by base id, so a depender being moved with the rule is found by base id.
    Map<Integer, RuleItem> rulesOfInterestMap = getRulesOfInterestMap(rulesOfInterest);

    // For each moving rule, first its dependers in the target set are checked, then its own
    // dependees there.
    for (RuleItem ruleOfInterest : rulesOfInterest) {
      Integer ruleOfInterestBaseId = ruleOfInterest.getBaseRuleId();
      // Dependers are checked only when a version of this rule already exists in the target set.
      if (rulesInTargetMap.containsKey(ruleOfInterestBaseId)) {
        if (_isDebug) {
          log.info(ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId //$NON-NLS-1$
              + " replaces/supercedes itself in " + rulesInTargetMap.get(ruleOfInterestBaseId).getWorkflow().getState()); //$NON-NLS-1$
        }

        // Scans every target rule for dependencies on this base id.
        for (RuleItem ruleInTarget : rulesInTargetMap.values()) {
          Integer ruleInTargetBaseId = ruleInTarget.getBaseRuleId();
          // Only dependers whose workflow's look-through order is at most one more than the moving
          // rule's are checked.
          if (ruleInTarget.getRuleDependenciesAsIds().contains(ruleOfInterestBaseId) &&
              ruleInTarget.getWorkflow().getLookThruOrder() <= (ruleOfInterest.getWorkflow().getLookThruOrder() + 1)) {
            if (_isDebug) {
              log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId //$NON-NLS-1$
                  + " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId); //$NON-NLS-1$
            }

            // A depender moving in the same batch is skipped, since it moves together with the
            // rule.
            if (rulesOfInterestMap.containsKey(ruleInTargetBaseId)) {
              if (_isDebug) {
                log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId + //$NON-NLS-1$
                    " depends on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId + //$NON-NLS-1$
                    " but a version of " + ruleInTargetBaseId + " is being transitioned with " + ruleOfInterestBaseId); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

              }

              // Moves on to the next target rule.
              continue;
            }

            // The first failed check ends the whole call with its exception.
            checkForBadDependency(ruleInTarget, ruleOfInterest);
          } else {
            if (_isDebug) {
              log.info(ruleInTarget.getWorkflow().getState() + " rule " + ruleInTargetBaseId //$NON-NLS-1$
                  + " does not depend on " + ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId //$NON-NLS-1$ 
                  + " or is more than one Workflow after it"); //$NON-NLS-1$
            }
          }
        }
      } else {
        if (_isDebug) {
          log.info(ruleOfInterest.getWorkflow().getState() + " rule " + ruleOfInterestBaseId //$NON-NLS-1$
              + " does not replace/supercede a version of itself in " + targetWorkflow.getState()); //$NON-NLS-1$
        }
      }

      // if you depend on something in the targetState and it is not in the rulesOfInterest, then check up
      for (Integer ruleOfInterestDependeeBaseId : ruleOfInterest.getRuleDependenciesAsIds()) {
        // A dependee in the target set that is not moving is checked against the rule.
        if (rulesInTargetMap.containsKey(ruleOfInterestDependeeBaseId) &&
            !rulesOfInterestMap.containsKey(ruleOfInterestDependeeBaseId)) {
          // The rule is the depender here, checked against the target version of the dependee.
          checkForBadDependency(ruleOfInterest, rulesInTargetMap.get(ruleOfInterestDependeeBaseId));
        }
      }
    }

    if (_isDebug) {
      log.info("Exit testTargetWorkflowForBadDependencies"); //$NON-NLS-1$
    }

  }

	/**
	 * Checks that the dependee rule can be depended on by the depender rule:
	 * the multi-org nodes must be on one branch, the dependee must not run
	 * after the depender, and for every component type both rules share, at
	 * least one component value must match.
	 */
	private void checkForBadDependency(RuleItem dependerRule, RuleItem dependeeRule)
			throws MismatchedAttributeDependencyException, ServiceException {
		// Checks run in order: node branch, rule-type order, order type, priority, then
		// components; the first failure throws.
		Integer dependerBaseId = dependerRule.getBaseRuleId();
		Integer dependeeBaseId = dependeeRule.getBaseRuleId();
		// Both node keys are trimmed before comparing.
		String dependeeMorg = dependeeRule.getMultiOrgNode().getKey().trim();
		String dependerMorg = dependerRule.getMultiOrgNode().getKey().trim();
		// One key must be a prefix of the other. Example: "AB" with "ABC" passes; "AB" with "AC"
		// fails.
		if (!dependeeMorg.startsWith(dependerMorg) && !dependerMorg.startsWith(dependeeMorg))
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.MULTI_ORG_TYPE);
		}
		if (_isDebug)
		{
			log.info("Morgs match: dependeeRule " + dependeeBaseId + "=" + dependeeMorg + " dependerRule "
					+ dependerBaseId + "=" + dependerMorg);
		}
		// The dependee must not run in a later rule type than the depender.
		int dependeeRuleTypeOrder = dependeeRule.getRuleType().getExecutionOrder();
		int dependerRuleTypeOrder = dependerRule.getRuleType().getExecutionOrder();
		// Example: dependee order 3 with depender order 2 fails as RULE_TYPE_ORDER.
		if (dependeeRuleTypeOrder > dependerRuleTypeOrder)
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_TYPE_ORDER);
		}
		if (_isDebug)
		{
			log.info("Rule type order OK: dependeeRule " + dependeeBaseId + "=" + dependeeRuleTypeOrder
					+ " dependerRule " + dependerBaseId + "=" + dependerRuleTypeOrder);
		}
		// Order type is compared only when rule-type orders tie.
		int dependeeOrderType = dependeeRule.getExecutionOrderType();
		int dependerOrderType = dependerRule.getExecutionOrderType();
		// Example: equal type orders with order types 2 and 1 fail as RULE_ORDER_TYPE.
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder && dependeeOrderType > dependerOrderType)
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_ORDER_TYPE);
		}
		if (_isDebug)
		{
			log.info("Order type OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderType + " dependerRule "
					+ dependerBaseId + "=" + dependerOrderType);
		}
		// A null priority counts as 0.
		int dependeeOrderPrty = (dependeeRule.getExecutionOrderPriority() == null) ? 0 : dependeeRule.getExecutionOrderPriority();
		int dependerOrderPrty = (dependerRule.getExecutionOrderPriority() == null) ? 0 : dependerRule.getExecutionOrderPriority();
		// Priority is compared only when both higher levels tie.
		if (dependeeRuleTypeOrder == dependerRuleTypeOrder && dependeeOrderType == dependerOrderType
				&& dependeeOrderPrty > dependerOrderPrty)
		{
			throw new MismatchedAttributeDependencyException(dependeeRule, dependerRule,
					MismatchedAttributeDependencyException.Type.RULE_ORDER_PRTY);
		}
		if (_isDebug)
		{
			log.info("Order prty OK: dependeeRule " + dependeeBaseId + "=" + dependeeOrderPrty + " dependerRule "
					+ dependerBaseId + "=" + dependerOrderPrty);
		}
		// Both maps come from the same grouping helper, one for each rule.
		Map<String, Set<String>> dependeeCompTypes = getDependeeComponentTypesMap(dependeeRule);
		// Component types only on the depender side are skipped below; types only on the dependee
		// side are never visited.
		Map<String, Set<String>> dependerCompTypes = getDependeeComponentTypesMap(dependerRule);
		componentTypes:
		for (String dependerCompType : dependerCompTypes.keySet())
		{
			// A type the dependee lacks needs no match.
			Set<String> dependeeCompValues = dependeeCompTypes.get(dependerCompType);
			if (dependeeCompValues == null)
			{
				// component type not used by the dependee, nothing to compare
				continue;
			}
			// One shared value is enough for the type to pass.
			Set<String> dependerCompValues = dependerCompTypes.get(dependerCompType);
			for (String dependerCompValue : dependerCompValues)
			{
				// Example: depender {T:{a,b}} and dependee {T:{b,c}} pass through b; dependee
				// {T:{c}} fails.
				if (dependeeCompValues.contains(dependerCompValue))
				{
					continue componentTypes;
				}
			}
			// The exception carries the failing type and both value sets.
			MismatchedAttributeDependencyException madx = new MismatchedAttributeDependencyException(dependeeRule,
					dependerRule, MismatchedAttributeDependencyException.Type.COMPONENTS_TYPE);
			madx.setMismatchedComponentType(dependerCompType);
			madx.setDependeeComponentValues(dependeeCompValues);
			madx.setDependerComponentValues(dependerCompValues);
			throw madx;
		}
	}

	private Map<Integer, RuleItem> getRulesOfInterestMap(Collection<RuleItem> rulesOfInterest)
	{
		// A base id seen twice keeps the last rule.
		Map<Integer, RuleItem> rulesOfInterestMap = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleOfInterest : rulesOfInterest)
		{
			rulesOfInterestMap.put(ruleOfInterest.getBaseRuleId(), ruleOfInterest);
		}
		return rulesOfInterestMap;
	}

	/**
	 * Groups the component values of a rule by component type.
	 */
	private Map<String, Set<String>> getDependeeComponentTypesMap(RuleItem dependeeRule)
	{
		// Component values of one rule grouped by component type; duplicates collapse.
		Map<String, Set<String>> dependeeCompTypes = new HashMap<String, Set<String>>();
		for (Component dependeeComp : dependeeRule.getComponents())
		{
			String dependeeCompType = dependeeComp.getComponentType();
			// Values are stored untrimmed, so padding affects the match in checkForBadDependency.
			Set<String> compValues = dependeeCompTypes.get(dependeeCompType);
			if (compValues == null)
			{
				dependeeCompTypes.put(dependeeCompType, compValues = new HashSet<String>());
			}
			compValues.add(dependeeComp.getComponentValue());
		}
		return dependeeCompTypes;
	}

	/**
	 * Returns the rules of the working business unit, keyed by base rule id, in the
	 * target workflow and in the workflows that follow it.
	 */
	private Map<Integer, RuleItem> getRuleItemsForWorkflow(Workflow targetWorkflow) throws ServiceException
	{
		// Builds the workflow list from the target's state string.
		List<Workflow> workflows = new ArrayList<Workflow>();
		// Example: target Coding gives CODING, TESTING, PRODUCTION; Production gives PRODUCTION
		// only; any other state gives TESTING, PRODUCTION.
		String targetState = targetWorkflow.getState();
		// Compared as state strings, not workflow objects.
		if (targetState.equals("Coding"))
		{
			workflows.add(Workflow.CODING);
		}
		// TESTING is added for every state except Production.
		if (!targetState.equals("Production"))
		{
			workflows.add(Workflow.TESTING);
		}
		workflows.add(Workflow.PRODUCTION);
		// Raw map holding the workflow array and working business unit.
		Map params = new HashMap();
		params.put("workflows", workflows.toArray(new Workflow[0]));
		// Limited to the working business unit of the session.
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		// Full rule items, since the checks need components, nodes and ordering values.
		List<RuleItem> targetRuleItems = _dao.getAll("getRules", params, RuleItem.class);
		Map<Integer, RuleItem> rulesInTarget = new HashMap<Integer, RuleItem>();
		for (RuleItem ruleInTarget : targetRuleItems)
		{
			// A base id seen in several workflows keeps the last row read.
			rulesInTarget.put(ruleInTarget.getBaseRuleId(), ruleInTarget);
		}
		return rulesInTarget;
	}

	/**
	 * Collects the unresolved immediate priors and the circular dependency path of
	 * the rule for the target workflow.
	 * @throws ServiceException 
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#testTargetWorkflowDependencies(RuleItem, Workflow, boolean, List, List)
	 */
	@Override
	public void testTargetWorkflowDependencies(RuleItem rule, Workflow targetWorkflow, boolean includeRequested,
			List missingPriors, List circularPath) throws ServiceException{
		// The cast needs the rule to be a RuleItemImpl.
		RuleItemImpl ruleItem = (RuleItemImpl) rule;
		// Rules with no declared dependencies are left as they are.
		Set ruleDependencies = rule.getRuleDependencies();
		// Nothing is added to either list in that case.
		if (ruleDependencies.size() == 0) {
			return;
		}
		List<DependencyGraphInputValues> ruleList = null;
		Integer executionOrder = rule.getRuleType().getExecutionOrder();
		Integer ruleId = rule.getId();
		// Trimmed here and again when put into the map.
		String multiOrgNodeKey = rule.getMultiOrgNode().getKey().trim();

		// Raw map with rule-type order, node key, rule id and checkout user.
		Map params = new HashMap();
		params.put("ruleTypeExecutionOrder", executionOrder);
		params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
		params.put("ruleId", ruleId);
		// The checkout user is passed untrimmed and may be null, unlike in getPossibleRulePriors.
		params.put("user", rule.getCheckoutUser());

		// CODING looks at CODING, TESTING and PRODUCTION; TESTING at TESTING and PRODUCTION;
		// PRODUCTION at PRODUCTION only.
		if (targetWorkflow == Workflow.CODING)
		{
			Workflow[] workflows = {Workflow.CODING, Workflow.TESTING, Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		}
		else if (targetWorkflow == Workflow.TESTING)
		{
			Workflow[] workflows = {Workflow.TESTING, Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));				
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		}
		else if (targetWorkflow == Workflow.PRODUCTION)
		{
			Workflow[] workflows = {Workflow.PRODUCTION};
			params.put("workflows", Arrays.asList(workflows));				
			params.put("defaultRuleExecutionPriority", RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
			ruleList = _dao.getAll("getRuleDependencyPrior", params, DependencyGraphInputValues.class);
		}
		else
		{
			// Other targets leave both lists untouched.
			return;
		}

		// The graph is built in mode 2 as in the other prior checks.
		DependencyGraph dag = new DependencyGraph(ruleList, 2);

		// Missing priors are appended only when the caller passed a list.
		if (missingPriors != null)
		{
			List elements = dag.getUnresolvedImmediatePriors(ruleItem.getId());
			if (elements != null)
			{
				missingPriors.addAll(elements);
			}
		}

		// Circular paths likewise go only into a caller-given list.
		if (circularPath != null)
		{
			List elements = dag.testForCircularDependencies(ruleItem.getId());
			if (elements != null)
			{
				circularPath.addAll(elements);
			}
		}
	}

	/**
	 * The helper used for creation and priority notes and handed to the import/export helper.
	 */
	public final NoteHelper getNoteHelper() {
		return noteHelper;
	}

	/**
	 * Must be called before any method that writes notes.
	 */
	public final void setNoteHelper(NoteHelper noteHelper) {
		this.noteHelper = noteHelper;
	}

	/**
	 * Reads the last deployment date of every rule, with no filter, on each call.
	 */
	@Override
	public void setRuleDeployedDate(List<RuleItemListEntry> rules) {
		// An empty parameter map: all deployment rows come back.
		List<Map<String,Object>> deployedRules = _dao.getAll("getLastDeployedDateForRules", Collections.emptyMap(), ITypeLiteral.MAP_SO.refClass());
		// Keyed by ruleId, as the query returns it.
		Map deploymentMap = new HashMap();
		Iterator iter = deployedRules.iterator();
		while (iter.hasNext()) {
			Map deployment = (Map) iter.next();
			deploymentMap.put(deployment.get("ruleId"), deployment.get("lastDeployedDate"));
		}
		// Every entry gets a date or null, so earlier values are overwritten.
		iter = rules.iterator();
		while (iter.hasNext()) {
			RuleItemListEntry item = (RuleItemListEntry) iter.next();
			// The key type from the query must equal the entry's id type for a match.
			Date deploymentDate = (Date) deploymentMap.get(item.getId());
			item.setDateDeployed(deploymentDate);
			// The flag is true exactly when a date was found.
			item.setIsDeployed(deploymentDate != null);
		}
	}

	/**
	 * Formats a collection one element per line for the debug logs.
	 */
	private String display(Collection c)
	{
		return StringUtils.toString(c, "\n");
	}

	/**
	 * Formats a map one entry per line for the debug logs.
	 */
	private String display(Map m)
	{
		return StringUtils.toString(m, "\n");
	}

	/**
	 * Defines an inner class for comparing the execution order of 2 rules. Rules are
	 * compared by rule type execution order, execution order type, execution order
	 * priority, exit rule flag, base rule id and workflow order, in that sequence.
	 * compare returns -1 if rule 1 comes first, 1 if rule 2 comes first and 0 if all
	 * of these are equal.
	 */
	class RuleExecutionOrderComparator implements Comparator
	{
		/**
		 * Both arguments are cast to RuleItemImpl.
		 */
		@Override
		public int compare(Object o1, Object o2)
		{
			// Compares tier by tier; a lower tier is consulted only on a tie.
			RuleItemImpl rule1 = (RuleItemImpl) o1;
			RuleItemImpl rule2 = (RuleItemImpl) o2;
			// Lower rule-type order runs first.
			int order1 = rule1.getRuleType().getExecutionOrder();
			int order2 = rule2.getRuleType().getExecutionOrder();
			if (order1 > order2)
			{
				return 1;
			}
			else if (order1 < order2)
			{
				return -1;
			}
			else
			{
				// Lower order type runs first among rules of the same type order.
				order1 = rule1.getExecutionOrderType();
				order2 = rule2.getExecutionOrderType();
				if (order1 > order2)
				{
					return 1;
				}
				else if (order1 < order2)
				{
					return -1;
				}
				else
				{
					// A null priority counts as 0, as in checkForBadDependency.
					order1 = ((rule1.getExecutionOrderPriority()==null)?0:rule1.getExecutionOrderPriority());
					order2 = ((rule2.getExecutionOrderPriority()==null)?0:rule2.getExecutionOrderPriority());
					if (order1 > order2)
					{
						return 1;
					}
					else if (order1 < order2)
					{
						return -1;
					}
					else
					{
						// Exit rules sort before the other rules at this point.
						order1 = (rule1.getActionExitRules()?0:1);
						// Exit rules map to 0 and others to 1, so exit rules come first.
						order2 = (rule2.getActionExitRules()?0:1);
						if (order1 > order2)
						{
							return 1;
						}
						else if (order1 < order2)
						{
							return -1;
						}
						else
						{
							// Lower base id first. Example: all else tied, base ids 7 and 12 put 7
							// first.
							order1 = rule1.getBaseRuleId();
							order2 = rule2.getBaseRuleId();
							if (order1 > order2)
							{
								return 1;
							}
							else if (order1 < order2)
							{
								return -1;
							}
							else
							{
								// Last tie-break: workflow order between versions of the same base
								// rule.
								order1 = rule1.getWorkflowOrder();
								order2 = rule2.getWorkflowOrder();
								if (order1 > order2)
								{
									return 1;
								}
								else if (order1 < order2)
								{
									return -1;
								}
								else
								{
									return 0;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the rules of one build across all of the user's business units.
	 */
	@Override
	public List<RuleItemListEntry> getRulesInBuild(Integer buildID)
			throws ServiceException {
		// Raw map with the build id, business unit ids and row cap.
		Map params = new HashMap();
		params.put("buildID", buildID);
		// Every business unit the user can see, not only the working one.
		params.put("businessUnitIds",
				_authorizationManager.getBusinessUnitIds());
		// The row cap is read as a string with default "1000" and passed to the query as is.
		params.put("rule_max_rows_per_page", getRulesService().getProperty(
				"rule_max_rows_per_page", "1000"));
		return _dao.getAll("getRulesInBuild", params,
				RuleItemListEntry.class);
	}

	/**
	 * Returns the fields a rule uses as maps; the flag argument only selects whether user
	 * variables are included.
	 */
	@Override
	public List<Map<String, Object>> getListOfFields(String ruleID,
			String getUserVariables) throws AuthorizationException {
		// Raw map with the rule id and optional flag.
		Map params = new HashMap();
		params.put("ruleID", ruleID);
		// Any non-null flag sends "y", whatever its value.
		if (getUserVariables != null)
			params.put("getUserVariables", "y");
		List<Map<String, Object>> listOfFields = _dao.getAll(
				"getRuleFields", params, ITypeLiteral.MAP_SO.refClass());
		return listOfFields;
	}
	
	/**
	 * Returns one map of table names per transaction table of the rule, building them from the
	 * transaction definition when the query finds none.
	 */
	@SuppressWarnings("unchecked")
	public List getTxnTables(String ruleID) throws ServiceException {
		/*
		 * Looks up the transaction tables of the rule. If none are found, the
		 * table names of the rule's transaction definition are used, with the
		 * _VXX suffix, plus the _IXX and _OXX suffixes when the interim input
		 * and outbound Xxx data sources exist.
		 */
		Map params = new HashMap();
		// The rule id is passed as a string.
		params.put("ruleID", ruleID);
		// Both existence checks run the xxxExists statement with a different argument string; the
		// results are later compared with "true".
		String oxxExists = _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = _dao.get("xxxExists", "1400##00", String.class);
		// The flags also go to the table query.
		params.put("oxxExists", oxxExists);
		params.put("ixxExists", ixxExists);
		// Replaced by the query result on the next line.
		List<Map<String, Object>> txnTables = new ArrayList<Map<String, Object>>();
		// The query result is appended to below when empty.
		txnTables = _dao.getAll("getTxnTables", params, ITypeLiteral.MAP_SO.refClass());
		// Only an empty result falls back to the transaction definition.
		if (txnTables.size() == 0) {
			// The definition is read with the same parameters as the table query.
			TransactionDefinition transaction = _dao.get("getTxnDefinitionForRule", params, TransactionDefinition.class);
			// Lookup tables for transaction definition
			List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
			// One map per distinct table name; order follows the name set and is not fixed.
			for (int i = 0; i < tableNames.size(); i++) {
				Map tableName = new HashMap();
				String tableNameStr = tableNames.get(i).trim();
				tableName.put("TDRTABLENAME", tableNameStr);
				// The _VXX name is always added.
				tableName.put("TDRTABLENAMEVXX", tableNameStr + "_VXX");
				// _IXX and _OXX names are added only when their check returned "true".
				if ("true".equals(ixxExists)) {
					tableName.put("TDRTABLENAMEIXX", tableNameStr + "_IXX");
				}
				if ("true".equals(oxxExists)) {
					tableName.put("TDRTABLENAMEOXX", tableNameStr + "_OXX");
				}
				txnTables.add(tableName);
			}
		}
		return txnTables;
	}

	/*
	 * Get rules that use a user variable
	 */
	@Override
	public List getUVRules(String buildId, String uv) {
		// Raw map with the build id and the variable's business name.
		Map params = new HashMap();
		params.put("buildId", buildId);
		params.put("field_businessname", uv);
		// Rows come back as maps.
		return _dao.getAll("getUVRules", params, ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * Appends the user-variable data columns to a field list and returns it.
	 */
	private List<Map<String,String>> getUserVariableFieldNames(List<Map<String,String>> listOfFields) throws ServiceException {
		
		// A null list is replaced with a new one, which is then returned.
		if (listOfFields == null){
			listOfFields = new ArrayList<Map<String,String>>();
		}

		// The engine name for the TDR source picks the column layout.
		String engine = getRulesService().getSasAccessEngineName (RulesConstants.TransactionSource.TDR);
		// DB2 uses one SEGMENT_DATA column.
		if ("DB2".equals(engine)) {
			Map<String, String> variableData = new HashMap<String,String>();
			variableData.put("FIELDNAME", "SEGMENT_DATA");
			listOfFields.add(variableData);
		} else {
			// Other engines use eight columns, variable_data_00 through variable_data_07.
			Map<String,String> variable_data_00 = new HashMap<String,String>();
			variable_data_00.put("FIELDNAME", "variable_data_00");
			listOfFields.add(variable_data_00);
			Map<String,String> variable_data_01 = new HashMap<String,String>();
			variable_data_01.put("FIELDNAME", "variable_data_01");
			listOfFields.add(variable_data_01);
			Map<String,String> variable_data_02 = new HashMap<String,String>();
			variable_data_02.put("FIELDNAME", "variable_data_02");
			listOfFields.add(variable_data_02);
			Map<String,String> variable_data_03 = new HashMap<String,String>();
			variable_data_03.put("FIELDNAME", "variable_data_03");
			listOfFields.add(variable_data_03);
			Map<String,String> variable_data_04 = new HashMap<String,String>();
			variable_data_04.put("FIELDNAME", "variable_data_04");
			listOfFields.add(variable_data_04);
			Map<String,String> variable_data_05 = new HashMap<String,String>();
			variable_data_05.put("FIELDNAME", "variable_data_05");
			listOfFields.add(variable_data_05);
			Map<String,String> variable_data_06 = new HashMap<String,String>();
			variable_data_06.put("FIELDNAME", "variable_data_06");
			listOfFields.add(variable_data_06);
			Map<String,String> variable_data_07 = new HashMap<String,String>();
			variable_data_07.put("FIELDNAME", "variable_data_07");
			listOfFields.add(variable_data_07);
		}
		return listOfFields;
	}

	/**
	 * Reads up to limit rows across the given transaction types, keeps only requested columns that
	 * exist, and decodes each row's segment bytes into user-variable values.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public List<Map<String, Object>> getDecodedTransactions(
				Collection<String> fields,
				Collection<String> cmx_tran_ids, 
				Collection<String> rqo_proc_utc_datetimes,
				int limit,
				TransactionType... types) 
			throws ServiceException{
		// Rows from all types go into this list, in type order.
		List<Map<String, Object>> txns =  new ArrayList<Map<String,Object>>();
		
		// The limit is split evenly by integer division. Example: limit 100 over 3 types gives 33
		// rows per table; no types runs no query.
		int rowsPerTable = limit;
		if (types.length >0)
			rowsPerTable = limit/types.length;

		// Same two existence checks as getTxnTables.
		String oxxExists = _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = _dao.get("xxxExists", "1400##00", String.class);

		// Each type is queried on its own, with its own table names.
		for (TransactionType type : types) {
			// A new map per type, so no value carries over between types.
			Map<String, Object> p = new HashMap<String, Object>();
			// Table names are derived from the type's database table name.
			p.put("tableName", type.getDbTableName());
			p.put("tableNameVXX", type.getDbTableName()+"_VXX");
			if ("true".equals(ixxExists))
				p.put("tableNameIXX", type.getDbTableName()+"_IXX");
			if ("true".equals(oxxExists))
				p.put("tableNameOXX", type.getDbTableName()+"_OXX");
			// The per-table share goes in as the row cap.
			p.put("rule_max_rows_per_page", rowsPerTable);
			// The id and time filters are the same for every type.
			p.put("cmx_tran_ids", cmx_tran_ids);
			p.put("rqo_proc_utc_datetimes", rqo_proc_utc_datetimes);
			// Passed as the string "true".
			p.put("normalizeSegmentBytes", "true");

			// Requested fields are wrapped as FIELDNAME maps for the availability query.
			List<Map<String, String>> listOfFields = new ArrayList<Map<String, String>>();
			p.put("listOfFields", listOfFields);
			
			// Every requested field is offered; getAvailCols decides which exist.
			for (String field : fields) {
				Map<String,String> fieldMap = new HashMap<String, String>();
				fieldMap.put("FIELDNAME", field);
				listOfFields.add(fieldMap);
			}

			// look up which of the requested columns are available
			listOfFields = _transactionRepositoryDAO.getAll("getAvailCols", p, ITypeLiteral.MAP_SS.refClass());

			// From here the available columns are the list the query uses; the fixed columns below
			// are added after the check, so they are not filtered.
			p.put("fieldNames", listOfFields);
			// The raw request list is no longer needed.
			p.remove("listOfFields");

			// add the sprocess date fields
			Map<String, String> constantField0 = new HashMap<String, String>();
			// The list object in the map is the same one being appended to, so every column added
			// below reaches the query.
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
			listOfFields.add(constantField0);

			// add the transaction id field
			Map<String, String> constantField1 = new HashMap<String, String>();
			constantField1.put("FIELDNAME", "a.cmx_tran_id");
			listOfFields.add(constantField1);

			// b refers to the _VXX table in the query, c to _IXX and d to _OXX, matching the
			// table-name parameters.
			Map<String, String> constantField3_vxx = new HashMap<String, String>();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);
			
			// Encoding and build columns of _IXX are added only when that table exists.
			if ("true".equals(ixxExists)) {
				Map<String, String> constantField3_ixx = new HashMap<String, String>();
				constantField3_ixx.put("FIELDNAME", "c.encoding");
				listOfFields.add(constantField3_ixx);			
				
				Map<String, String> constantField2_ixx = new HashMap<String, String>();
				constantField2_ixx.put("FIELDNAME", "c.vxx_build_num");
				listOfFields.add(constantField2_ixx);			
				
			}
			// Same for _OXX.
			if ("true".equals(oxxExists)) {
				Map<String, String> constantField3_oxx = new HashMap<String, String>();
				constantField3_oxx.put("FIELDNAME", "d.encoding");
				listOfFields.add(constantField3_oxx);			
				
				Map<String, String> constantField2_oxx = new HashMap<String, String>();
				constantField2_oxx.put("FIELDNAME", "d.vxx_build_num");
				listOfFields.add(constantField2_oxx);			
				
			}
			
			// The segment id version picks the user-variable layout during decoding.
			Map<String, String> constantField4 = new HashMap<String, String>();
			constantField4.put("FIELDNAME", "vxx_seg_id_version");
			listOfFields.add(constantField4);
			
			Map<String, String> constantField5 = new HashMap<String, String>();
			// Account type and activity type are joined into one tranType column.
			constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
			listOfFields.add(constantField5);
			
			// The node key selects the user-variable layout in decodeVariables.
			Map<String, String> constantField6 = new HashMap<String, String>();
			constantField6.put("FIELDNAME", "a.smh_multi_org_node_key");
			listOfFields.add(constantField6);
			
			// The _VXX build number is read by decodeVariables.
			Map<String, String> constantField2_vxx = new HashMap<String, String>();
			constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
			listOfFields.add(constantField2_vxx);			
			
			
			// User-variable data columns are appended to the same list.
			listOfFields = getUserVariableFieldNames(listOfFields);

			// Once the collected rows reach the limit, later types are not queried.
			if ((listOfFields.size()>0) && (txns.size()<limit)) {
				List<Map<String, Object>> txnList = _transactionRepositoryDAO
						.getAll("getTxns",	p, ITypeLiteral.MAP_SO.refClass());

				// Reset for each type, so one type's raw data does not change how the next type's
				// rows are read.
				boolean isBase64 = true; 
				// Each row is cleaned, decoded and then added to the result.
				for (Map<String, Object> txn : txnList) {
					
					// Values read as the text "NULL VALUE" become null.
					for (String key : txn.keySet()) {
						Object value = txn.get(key);
						// Only the string form is checked, so any value type is handled.
						if ((value != null) && (value.toString().equals("NULL VALUE")))
							txn.put(key, null);
					}
					
					// Rows without segment bytes keep their columns but get no decoded variables.
					byte[] vxxData = (byte[]) txn.get("SEGMENTDATABYTES");
					// Segment bytes are decoded from Base64 while rows look like Base64; the first
					// row that does not switches decoding off for the rest of that type. Example:
					// rows 1 and 2 are decoded, row 3 is not, and neither are rows after it.
					if (vxxData != null) { //Some UV's will not have VXX data.
						// DON'T convert again if it came in correctly...
						if (isBase64) { // prior conversion performed or can be converted.
							// Only bytes that pass Base64.isBase64 are decoded.
							if (org.apache.commons.codec.binary.Base64.isBase64(vxxData)) {
								vxxData = org.apache.commons.codec.binary.Base64.decodeBase64(vxxData);
							} else {
								// From this row on the bytes are used as read.
								isBase64 &= false;
								Object txnTime = txn.get("RQO_PROC_UTC_DATETIME");
							}
						}
						// decodeVariables reads from a ByteBuffer and moves its position per
						// field.
						txn.put("SEGMENTDATABYTES",ByteBuffer.wrap(vxxData));
						
						// Decoded values are added to the row by display name, replacing any
						// column with the same name.
						LinkedHashMap<String, Object> decodeVariables = decodeVariables(txn);
						Set<String> keySet = decodeVariables.keySet();
						// Keeps the type model's field order.
						for (String uv : keySet) {
							txn.put(uv, decodeVariables.get(uv));
						}
					}
					
					// Remove all dynamically identified fields from API call.
					for (Map map : listOfFields) {
						Set<String> keys = map.keySet();
						for (String key : keys) {
							map.remove(key);
						}
					}
				}
				// All rows of the type are added together.
				txns.addAll(txnList);
			}
		}
		// The total can be below the limit, never above it.
		return txns;
	}	
		
	/**
	 * This private method will handle the decoding of user variables for the
	 * uvPairs returned.
	 * 
	 * @param txn
	 *            - a single transaction to be decoded into user variables
	 * @return LinkedHashMap<String, Object> - a list of the decoded key / value
	 *         pairs (variable name / value) included in the specified vxx
	 *         record.
	 * @throws ServiceException
	 *             - A service exception will be thrown if something goes wrong
	 *             while getting the type information.
	 */
	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, Object> decodeVariables(Map<String, Object> txn) throws ServiceException {
		// The node key, segment id version and build number together pick the user-variable
		// layout.
		String multiOrgNodeKey = (String) txn.get("SMH_MULTI_ORG_NODE_KEY");
		String segmentIdVersion = (String) txn.get("VXX_SEG_ID_VERSION");
		// The build number comes as a string and is parsed; a missing or non-numeric value throws.
		Integer buildId = Integer.valueOf((String) txn.get("VXX_BUILD_NUM"));
		// The encoding is looked up by its label.
		Encoding encoding = Encoding.withLabel((String) txn.get("ENCODING"));
		// The buffer placed in the row by getDecodedTransactions.
		ByteBuffer vxxBb = (ByteBuffer) txn.get("SEGMENTDATABYTES");

		// Field types of the user-variable kind for this layout, each with a start position and
		// display name.
		List<FieldType> userVariableFieldTypes = getTypeModel()
				.getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion,
						buildId, FieldTypeKind.USER_VAR_KIND);
		// Keeps field order in the result.
		LinkedHashMap<String, Object> vxxDecodedData = new LinkedHashMap<String, Object>();
		Object parsedObj = null;
		// Each named field is parsed at its own start position.
		for (FieldType fieldType : userVariableFieldTypes) {
			String name = fieldType.getDisplayName();
			// Fields with no display name are skipped.
			if (name == null) {
				continue;
			}
			parsedObj = null;
			// Moving the position lets fields be read in any order.
			vxxBb.position(fieldType.getStartPosition().intValue());
			// A parse failure leaves the field's value null.
			try {
				parsedObj = SupportedInformatType.parseField(vxxBb, fieldType,
						encoding);
			} catch (SASParsingException e) {
				// no-op
			}

			// The display name is the key, so two fields with one name keep the later value.
			vxxDecodedData.put(name, parsedObj);
		}

		// Empty when the layout has no named fields.
		return vxxDecodedData;
	}

	@Override
	public List<Map<String, Object>> getTxns(String ruleID, String buildID, String days,
			String field_id, String segment_id, String lookup_key,
			RulesService rs) throws ServiceException {

		// Rows from all tables go into this list.
		List<Map<String, Object>> txns = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> tdrTableNames = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> listOfRuleFields = new ArrayList<Map<String, Object>>();

		// Raw map for the table lookup.
		Map params = new HashMap();

		// Same two existence checks as getTxnTables.
		String oxxExists = _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = _dao.get("xxxExists", "1400##00", String.class);

		// Determine if this is a rules based search or not
		if (ruleID != null) {
			// A rule id selects its tables and fields; otherwise the tables come from the user
			// variable's field id.
			tdrTableNames = getTxnTables(ruleID);
			// A null flag leaves user variables out of the rule's fields.
			listOfRuleFields = getListOfFields(ruleID, null);
			params.put("tableNames", tdrTableNames);
			params.put("listOfRuleFields", listOfRuleFields);
		} else {
			// get the table names from the user variable information
			params.put("fieldId", field_id);
			// The user variable's own table mappings come first.
			tdrTableNames = _dao.getAll("getUserVariableTxnTables", params,
					ITypeLiteral.MAP_SO.refClass());

			// get default txn table info if there are no UV table mappings
			if (tdrTableNames.size() == 0) {
				// With no mappings, the definition is read with only the field id set.
				TransactionDefinition transaction = _dao
						.get("getTxnDefinitionForRule", params,
								TransactionDefinition.class);

				// Fallback tables get only the base and _VXX names here, no _IXX or _OXX.
				List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
				for (int i = 0; i < tableNames.size(); i++) {
					Map tableName = new HashMap();
					String tableNameStr = tableNames.get(i)
							.trim();
					// Same key names as getTxnTables.
					tableName.put("TDRTABLENAME", tableNameStr);
					tableName.put("TDRTABLENAMEVXX", tableNameStr + "_VXX");
					tdrTableNames.add(tableName);
				}
			}
		}

		// The row cap is read as a string with default "1000".
		String maxRows = getRulesService().getProperty(
				"rule_max_rows_per_page", "1000");
		// A non-numeric setting throws NumberFormatException.
		int maxRowCount = Integer.parseInt(maxRows);
		// Each table gets the full cap, unlike getDecodedTransactions, which divides it.
		int rowsPerTable = maxRowCount;
		// Filled once from the first table and then reused.
		List cmx_tran_ids = null;
		// Each table is queried with its own name parameters.
		for (int i = 0; i < tdrTableNames.size(); i++) {
			// A new map per table.
			Map p = new HashMap();
			p.put("tableName", tdrTableNames.get(i).get("TDRTABLENAME"));
			p.put("tableNameVXX", tdrTableNames.get(i).get("TDRTABLENAMEVXX"));
			// _IXX and _OXX names and the rule's fields are sent only for rule searches.
			if (ruleID != null) {
				if ("true".equals(ixxExists))
					p.put("tableNameIXX", tdrTableNames.get(i).get("TDRTABLENAMEIXX"));
				if ("true".equals(oxxExists))
					p.put("tableNameOXX", tdrTableNames.get(i).get("TDRTABLENAMEOXX"));
				
				p.put("listOfFields", listOfRuleFields);
			}

			// look up which of the requested columns are available
			List<Map<String, Object>> listOfFields = _transactionRepositoryDAO
					.getAll("getAvailCols", p, ITypeLiteral.MAP_SO.refClass());

			// set query date duration based upon the passed in number of days
			Calendar local = new GregorianCalendar();
			// Rows are read back this many days; a null value means seven. Example: "30" sets the
			// cutoff to 30 days before now.
			if (days != null) {
				// A non-numeric value throws NumberFormatException.
				int noOfDays = Integer.parseInt(days);
				local.add(Calendar.DAY_OF_MONTH, -noOfDays);
			} else {
				// Seven days when none given.
				local.add(Calendar.DAY_OF_MONTH, -7);
			}
			// get this day, minus noOfDays
			Date numberOfDaysAgo = local.getTime();
			// set date format that the query is waiting on
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The cutoff is formatted in the JVM's local time zone as yyyy-MM-dd HH:mm:ss.
			p.put("date", dateFormat.format(numberOfDaysAgo));
			// Each table is capped at the full row count.
			p.put("rule_max_rows_per_page", rowsPerTable);

			// Empty for rule searches; those filter by transaction ids instead.
			String whereClause = "";
			// setup transaction where clause
			if (ruleID != null) {
				// Transaction ids are read once, for the rule and build, and reused for every
				// later table.
				if (cmx_tran_ids == null) {
					p.put("buildID", buildID);
					p.put("ruleID", ruleID);
					// Results are read as plain objects.
					cmx_tran_ids = _dao.getAll("getTxnIds", p, Object.class);
				}

				// Every table is filtered by the same id list.
				p.put("cmx_tran_ids", cmx_tran_ids);
			} else {
				// quotes are doubled so the values stay inside the SQL literals
				whereClause = "a.cmx_tran_id=b.cmx_tran_id and b.vxx_lookup_key = '"
						+ (lookup_key == null ? null : lookup_key.replace("'", "''"))
						+ "' and b.vxx_uvr_id = '"
						+ (segment_id == null ? null : segment_id.replace("'", "''")) + "'";
			}
			// Sent even when empty.
			p.put("whereClause", whereClause);

			// add the sprocess date fields
			Map constantField0 = new HashMap();
			// Fixed columns are added after the availability check, so they are not filtered.
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
			listOfFields.add(constantField0);

			// add the transaction id field
			Map constantField1 = new HashMap();
			constantField1.put("FIELDNAME", "a.cmx_tran_id");
			listOfFields.add(constantField1);
			
			// Encoding and segment id version of the _VXX table are always read.
			Map<String, Object> constantField3_vxx = new HashMap<String, Object>();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);
			
			Map<String, Object> constantField4_vxx = new HashMap<String, Object>();
			constantField4_vxx.put("FIELDNAME", "vxx_seg_id_version");
			listOfFields.add(constantField4_vxx);

			// _OXX and _IXX encoding and segment id version are added only for rule searches and
			// only when the tables exist.
			if (ruleID != null) {
				if ("true".equals(oxxExists)) {
					Map<String, Object> constantField3_oxx = new HashMap<String, Object>();
					constantField3_oxx.put("FIELDNAME", "d.encoding");
					listOfFields.add(constantField3_oxx);			
					
					Map<String, Object> constantField4_oxx = new HashMap<String, Object>();
					constantField4_oxx.put("FIELDNAME", "oxx_seg_id_version");
					listOfFields.add(constantField4_oxx);
					
				}
				if ("true".equals(ixxExists)) {
					Map<String, Object> constantField3_ixx = new HashMap<String, Object>();
					constantField3_ixx.put("FIELDNAME", "c.encoding");
					listOfFields.add(constantField3_ixx);			
					
					Map<String, Object> constantField4_ixx = new HashMap<String, Object>();
					constantField4_ixx.put("FIELDNAME", "ixx_seg_id_version");
					listOfFields.add(constantField4_ixx);
				}
			}
			
			// Account type and activity type joined into one tranType column.
			Map<String, Object> constantField5 = new HashMap<String, Object>();
			constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
			listOfFields.add(constantField5);
			
			
			// Rule searches add the user-variable id and lookup key; other searches add the _VXX
			// build number.
			if (ruleID != null) {
				// add the user variable id and lookup key
				Map constantField6 = new HashMap();
				// Lets rows be matched back to a user variable.
				constantField6.put("FIELDNAME", "vxx_uvr_id");
				listOfFields.add(constantField6);

				Map constantField7 = new HashMap();
				constantField7.put("FIELDNAME", "vxx_lookup_key");
				listOfFields.add(constantField7);
			} else {
				// Non-rule searches read the build number instead.
				Map<String, Object> constantField2_vxx = new HashMap<String, Object>();
				constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
				listOfFields.add(constantField2_vxx);			
			}
			

			// determine which variable_data field to put in the result set
			try {
				// The engine name comes from the RulesService passed in, not the one held here.
				String engine = rs.getSasAccessEngineName(RulesConstants.TransactionSource.TDR);
				// DB2 and Teradata use one SEGMENT_DATA column per table; other engines use eight
				// variable_data columns per table.
				if ("DB2".equals(engine) || "Teradata".equals(engine)) {
					// add the variable data segment_data field
					Map variableData_vxx = new HashMap();
					variableData_vxx.put("FIELDNAME", "b.SEGMENT_DATA");
					listOfFields.add(variableData_vxx);

					// _IXX and _OXX data columns are added only for rule searches.
					if (ruleID != null) {
						if ("true".equals(ixxExists)) {
							Map variableData_ixx = new HashMap();
							variableData_ixx.put("FIELDNAME", "c.SEGMENT_DATA");
							listOfFields.add(variableData_ixx);
						}
						if ("true".equals(oxxExists)) {
							Map variableData_oxx = new HashMap();
							variableData_oxx.put("FIELDNAME", "d.SEGMENT_DATA");
							listOfFields.add(variableData_oxx);
						}
					}
				} else {
					// add the variable data fields
					Map variable_data_00 = new HashMap();
					// Eight _VXX data columns, 00 through 07.
					variable_data_00.put("FIELDNAME", "b.variable_data_00");
					listOfFields.add(variable_data_00);

					Map variable_data_01 = new HashMap();
					variable_data_01.put("FIELDNAME", "b.variable_data_01");
					listOfFields.add(variable_data_01);

					Map variable_data_02 = new HashMap();
					variable_data_02.put("FIELDNAME", "b.variable_data_02");
					listOfFields.add(variable_data_02);

					Map variable_data_03 = new HashMap();
					variable_data_03.put("FIELDNAME", "b.variable_data_03");
					listOfFields.add(variable_data_03);

					Map variable_data_04 = new HashMap();
					variable_data_04.put("FIELDNAME", "b.variable_data_04");
					listOfFields.add(variable_data_04);

					Map variable_data_05 = new HashMap();
					variable_data_05.put("FIELDNAME", "b.variable_data_05");
					listOfFields.add(variable_data_05);

					Map variable_data_06 = new HashMap();
					variable_data_06.put("FIELDNAME", "b.variable_data_06");
					listOfFields.add(variable_data_06);

					Map variable_data_07 = new HashMap();
					variable_data_07.put("FIELDNAME", "b.variable_data_07");
					listOfFields.add(variable_data_07);
					
					// The same eight columns for _IXX and _OXX when they exist.
					if (ruleID != null) {
						if ("true".equals(ixxExists)) {
							Map i_variable_data_00 = new HashMap();
							i_variable_data_00.put("FIELDNAME", "c.variable_data_00");
							listOfFields.add(i_variable_data_00);

							Map i_variable_data_01 = new HashMap();
							i_variable_data_01.put("FIELDNAME", "c.variable_data_01");
							listOfFields.add(i_variable_data_01);

							Map i_variable_data_02 = new HashMap();
							i_variable_data_02.put("FIELDNAME", "c.variable_data_02");
							listOfFields.add(i_variable_data_02);

							Map i_variable_data_03 = new HashMap();
							i_variable_data_03.put("FIELDNAME", "c.variable_data_03");
							listOfFields.add(i_variable_data_03);

							Map i_variable_data_04 = new HashMap();
							i_variable_data_04.put("FIELDNAME", "c.variable_data_04");
							listOfFields.add(i_variable_data_04);

							Map i_variable_data_05 = new HashMap();
							i_variable_data_05.put("FIELDNAME", "c.variable_data_05");
							listOfFields.add(i_variable_data_05);

							Map i_variable_data_06 = new HashMap();
							i_variable_data_06.put("FIELDNAME", "c.variable_data_06");
							listOfFields.add(i_variable_data_06);

							Map i_variable_data_07 = new HashMap();
							i_variable_data_07.put("FIELDNAME", "c.variable_data_07");
							listOfFields.add(i_variable_data_07);
						}
						if ("true".equals(oxxExists)) {
							Map o_variable_data_00 = new HashMap();
							o_variable_data_00.put("FIELDNAME", "d.variable_data_00");
							listOfFields.add(o_variable_data_00);

							Map o_variable_data_01 = new HashMap();
							o_variable_data_01.put("FIELDNAME", "d.variable_data_01");
							listOfFields.add(o_variable_data_01);

							Map o_variable_data_02 = new HashMap();
							o_variable_data_02.put("FIELDNAME", "d.variable_data_02");
							listOfFields.add(o_variable_data_02);

							Map o_variable_data_03 = new HashMap();
							o_variable_data_03.put("FIELDNAME", "d.variable_data_03");
							listOfFields.add(o_variable_data_03);

							Map o_variable_data_04 = new HashMap();
							o_variable_data_04.put("FIELDNAME", "d.variable_data_04");
							listOfFields.add(o_variable_data_04);

							Map o_variable_data_05 = new HashMap();
							o_variable_data_05.put("FIELDNAME", "d.variable_data_05");
							listOfFields.add(o_variable_data_05);

							Map o_variable_data_06 = new HashMap();
							o_variable_data_06.put("FIELDNAME", "d.variable_data_06");
							listOfFields.add(o_variable_data_06);

							Map o_variable_data_07 = new HashMap();
							o_variable_data_07.put("FIELDNAME", "d.variable_data_07");
							listOfFields.add(o_variable_data_07);
						}
					}
				}

				// The full column list goes to the query.
				p.put("fieldNames", listOfFields);

				// The list always holds the fixed columns, so this check passes.
				if (listOfFields.size() > 0) {
					// Once collected rows reach the cap, later tables are not queried.
					if (txns.size() < maxRowCount) {
						List<Map<String, Object>> temp = _transactionRepositoryDAO
								.getAll("getTxns", p, ITypeLiteral.MAP_SO.refClass());
						txns.addAll(temp);
					}
				}
			} catch (Exception e) {
				// A failure on one table is logged and the loop moves on, so the result may lack
				// that table's rows.
				log.warn("Error retrieving transactions ", e);
			}
		}
		return txns;
	}

    @Override
    public SegmentDefinition getSegmentForTenant(String segmentIdVersion) throws ServiceException
    {
        // Raw map with the tenant node id and segment id version.
        Map params = new HashMap();
        // The tenant comes from RulesService's usable tenant node.
        params.put("tenantMultiOrgId", getRulesService().getUsableTenantNode().getId());
        params.put("segmentIdVersion", segmentIdVersion);
        // Several matches return the first; none returns null.
        List<SegmentDefinition> segmentDefinitions = _dao.getAll("getSegmentDefinitionForTenant", params, SegmentDefinition.class);
        // Only the first row is used.
        if (segmentDefinitions.size() > 0) {
            return segmentDefinitions.get(0);
        }

        return null;
    }
    
    @Override
    public SegmentDefinition getSegmentForSegId(String segIdVersion)
    { 
        // Null, blank or fewer than six characters after trimming gives null.
        if ( StringUtil.isEmptyIgnoreSpace(segIdVersion) || segIdVersion.trim().length() < 6) return null;
        // The first six characters are the lookup key.
        String segIdV = segIdVersion.trim().substring(0, 6);
        // A direct hit is returned as stored, without copying.
        SegmentDefinition sd = segIdVerSegmentMap.get(segIdV);
        // On a miss, characters 4 and 5 (counted from zero) are replaced with ## and looked up
        // again.
        if ( sd == null ) {
            //try internal SegId with ##
            String segIdVInternal = org.apache.commons.lang.StringUtils.overlay(segIdVersion.trim(),"##", 4, 6);
            // A hit on the ## key is cloned and given this id's details. Example: "ABCD12XY"
            // misses, "ABCD##" hits, and the clone gets segIdVersion "ABCD12XY", identifier "12",
            // and acronym "TABC" becomes "T12C".
            try
            {
                // Only the first six characters of the replaced string form the key.
                sd = segIdVerSegmentMap.get(segIdVInternal.substring(0, 6));
                if ( sd != null ){
                    // The clone keeps the cached definition unchanged.
                    sd = (SegmentDefinition)sd.clone();
                    // The clone takes the full trimmed id, not the six-character key.
                    sd.setSegIdVersion(segIdVersion.trim());
                    // The identifier is the two characters the ## replaced.
                    sd.setVarSegIdentifier(segIdV.substring(4, 6));
                    // Characters 1 and 2 of the acronym are replaced by the identifier.
                    sd.setAcronym(org.apache.commons.lang.StringUtils.overlay(sd.getAcronym(), sd.getVarSegIdentifier(), 1, 3));
                }
            }
            catch (CloneNotSupportedException e)
            {
            }
        }
        // Null when neither key hits.
        return sd;
    }
    
    /**
     * Retrieve a list of FieldDefinition records for a particular segmentDefinition
     * @param fieldId the fieldId of a specific field we want (pass
     * null to get all fields)
     * @param segmentDefinition the segmentDefinition for the fields
     * we want
     * @return List<FieldDefinition> the list of fields that belong to the
     * specified segment.
     * @throws AuthorizationException 
     */
    @Override
    public List<FieldDefinition> getFieldsForSegmentDefinition(String fieldId, SegmentDefinition segmentDefinition, int buildId, int segmentLength) throws AuthorizationException
    {
        // Raw map with build, segment, header length and business units.
        HashMap params = new HashMap();
        params.put("buildId", buildId);
        // A null segment returns null without a query.
        if(segmentDefinition != null) {
            params.put("segmentId", segmentDefinition.getSegmentId());
            // The segment length is sent as segmentHeader.
            params.put("segmentHeader", segmentLength);
            // Fields are limited to the user's business units.
            params.put("businessUnitIDs", _authorizationManager.getBusinessUnitIds());
            if(fieldId != null){
                params.put("fieldId", fieldId);
            }
            // Fields come back in position order; with a field id only that field comes back.
            List <FieldDefinition> fields = _dao.getAll("getFieldDefinitionInPositionOrderForSegment", params, FieldDefinition.class);
            
            // Cleared on every call, so only this call's segment remains.
            segFieldsMap.clear();
            for (FieldDefinition field : fields)
            {
                // Fields are grouped by their own segment id.
                Integer segmentId = field.getSegmentId();
                List<FieldDefinition> segFields = segFieldsMap.get(segmentId);
                if(segFields == null) {
                    segFields = new ArrayList<FieldDefinition>();
                    segFieldsMap.put(segmentId, segFields);
                }
                segFields.add(field);
                String fieldName = field.getName();
                fieldName = fieldName.trim();
                // Names are trimmed on the returned objects themselves.
                field.setName(fieldName);
                // The shared name map keeps growing across calls.
                fieldMap.put(fieldName.toUpperCase(), field);
            }
        }
        // The fields of the asked segment, or null when none were found.
        return (segmentDefinition != null ? segFieldsMap.get(segmentDefinition.getSegmentId()) : null);
    }

    @Override
    public Integer getSegmentLength(String segmentIdVersion)
    {
        // Raw map with the segment id version.
        Map params = new HashMap();
        params.put("segmentIdVersion", segmentIdVersion);
        // Null when the segment has no length stored.
        return _dao.get("getSegmentLength", params, Integer.class);
    }

    private TypeModel getTypeModel()
    {
        // Fetched from the application initializer on each call.
        return ApplicationInitializer.instance().initWeb().getTypeModel();
    }

    @Override
    public List<FieldType> getFieldTypes(String name)
    {
        // Any name other than ALERTS gives an empty list.
        List<FieldType> ret = new ArrayList<FieldType>();
        // Compared without case.
        if (name.equalsIgnoreCase(AlertConstants.TableType.ALERTS.name())) {
            // Column data of the alert and queue tables, in the order the DAO returns them.
            List<ColumnMeta> columnMetas = this.getDAO().getColumnMeta(new String[] { AlertConstants.TableNames.FCM_ALERT.name(), AlertConstants.TableNames.FCM_QUEUE.name() });
            // Three extra columns are added with java.sql.Types codes 4 (INTEGER) and 12
            // (VARCHAR).
            columnMetas.add(new ColumnMeta(null, AlertConstants.TableFields.TRANSACTION_COUNT.name(), 4));
            columnMetas.add(new ColumnMeta(null, AlertConstants.TableFields.MULTI_ORG_NODE.name(), 12));
            columnMetas.add(new ColumnMeta(null, AlertConstants.TableFields.TENANT_MULTI_ORG_NODE.name(), 12));
            // Ids are numbered from 0 in column order.
            long id = 0;
            for (ColumnMeta columnMeta : columnMetas) {
                FieldType ft = new FieldType();
                ret.add(ft);
                // Ids are this list's positions, not stored ids.
                ft.setId(id++);
                ft.setAltName(columnMeta.getColumnName());
                ft.setName(columnMeta.getColumnName());
                // The SQL type picks the variable type.
                int type = columnMeta.getSqlType();
                // Numeric types, and code 101, map to NUMERIC or CURRENCY; DATE, TIME and
                // TIMESTAMP map to their own types; everything else is CHARACTER.
                switch (type) {
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
                    case 101:
                        // should be smarter when determining the variable type.
                        if (columnMeta.getColumnName().matches(".*_AMT")) {
                            // Example: a numeric column TXN_AMT ends in _AMT and becomes CURRENCY.
                            ft.setVariableType(VariableType.CURRENCY.toString());
                        } else {
                            ft.setVariableType(VariableType.NUMERIC.toString());
                        }
                        break;
                    // Date, time and timestamp columns map one to one.
                    case Types.DATE:
                        ft.setVariableType(VariableType.DATE.toString());
                        break;
                    case Types.TIME:
                        ft.setVariableType(VariableType.TIME.toString());
                        break;
                    case Types.TIMESTAMP:
                        ft.setVariableType(VariableType.DATETIME.toString());
                        break;
                    // Character and any other type fall here.
                    default:
                        ft.setVariableType(VariableType.CHARACTER.toString());
                }
            }
        }
        return ret;
    }

    @Override
    public List<FieldType> getFieldTypes(TransactionType txnType, Integer tenantId, Long businessUnitId, Filter<FieldType> filter, String schema)
            throws ServiceException
    {
        // Replaced in both branches below.
        List<FieldType> fieldTypes = new ArrayList<FieldType>();
        // A type narrows the fields to that type, tenant and business unit, with the filter
        // applied by the type model.
        if (txnType != null) {
            // only get fields for the transaction type specified.
            fieldTypes = getTypeModel().getAllFieldsByTxnTypeName(txnType.getName(), tenantId, businessUnitId, filter);
        } else {
            // Without a type, all updated fields are taken and the filter is applied here, so the
            // filter must not be null.
            fieldTypes = getTypeModel().getFieldTypeModel().getUpdatedFields();
            // The filter returns the kept fields.
            fieldTypes = filter.apply(fieldTypes);
        }
        return fieldTypes;
    }

    @Override
    public List<FieldType> getFieldTypes(List<Long> fieldIds) throws ServiceException
    {
        // Field types by id from the type model.
        return getTypeModel().getFieldTypeModel().getByIDs(fieldIds);
    }

    /*
     * Retrieve the types of fields available for a particular rule. (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#getFieldTypes(java.lang.Long, java.lang.Integer,
     * java.lang.Integer, com.ralnoro.finserv.common.model.domain.filters.Filter, java.lang.String)
     */
    @Override
    public List<FieldType> getFieldTypes(Long businessUnitId, Integer baseRuleId, Integer revisionId, Filter<FieldType> filter, String schema)
            throws ServiceException
    {
        // Stays null until the type model answers.
        List<FieldType> ret = null;
        List<String> compKeys = new ArrayList<String>();
        String createKey;

        // The rule is found by base id and version.
        RuleItemListEntry rule = getRepositoryRule(baseRuleId, revisionId);
        // A missing rule fails with a localized message naming base id, version and business unit.
        if (rule == null) {
            throw new ServiceException(
                    resourceBundleUtil.getString("rules.ruleAction.ruleRepoService.invalidRuleId.fmt.txt", new Object[] { baseRuleId, revisionId,
                            businessUnitId }));
        }
        // The rule's own components build the keys.
        List<Component> comps = getRuleComponents(rule.getId());
        for (Component comp : comps) {
            // Each key is built from the component value and field id.
            createKey = com.ralnoro.finserv.common.model.domain.ComponentType.createKey(comp.getComponentValue(), comp.getComponentFieldId());
            compKeys.add(createKey);
        }
        // The type model returns the fields allowed for those component keys and business unit.
        ret = getTypeModel().getFieldTypesByCompTypeNames(compKeys, businessUnitId, filter);
        // Null becomes an empty list.
        if (ret == null) {
            ret = new ArrayList<FieldType>(0);
        }
        return ret;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#getTransactionTypes(java.lang.Long)
     */
    @Override
    public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException
    {
        // All transaction types of the business unit from the type model.
        List<TransactionType> ret = getTypeModel().getTransactionTypeModel().getAllByBusinessUnitId(businessUnitId);
        // Sorting works on this copy, not on the type model's own list.
        List copy = new TransactionTypeDetachedCollection(ret);
        // Each type is compared by its acronym, or by its name when it has none, so the order is
        // consistent when only some types have acronyms.
        Collections.sort(copy, new Comparator() {
            @Override
            public int compare(Object o1, Object o2)
            {
                TransactionType t1 = (TransactionType) o1;
                TransactionType t2 = (TransactionType) o2;
                // Both acronyms present: compared by acronym.
                if ((t1.getAcronym() != null) && (t2.getAcronym() != null)) {
                    return t1.getAcronym().compareTo(t2.getAcronym());
                }
                // Example: acronyms "B" and "A" and a name "Card" with none sort as A, B, Card.
                return (t1.getAcronym() != null ? t1.getAcronym() : t1.getName()).compareTo(t2.getAcronym() != null ? t2.getAcronym() : t2.getName());
            }
        });
        return copy;
    }

    /**
     * Retrieves the transactions of a business unit, or the stock transactions when no business unit is given
     * 
     * @param businessUnit
     * @return List transactionList
     */
    @Override
    public List<Map<String, Object>> getTransactionList(String stock, Long businessUnit)
    {
        // Set in either branch.
        List<Map<String, Object>> transactionList;
        // With a business unit, that unit's list is read, with the stock flag; without one, stock
        // transactions only.
        if (businessUnit != null) {
            Map params = new HashMap();
            params.put("stock", stock);
            params.put("businessUnit", businessUnit);
            transactionList = _dao.getAll("getTransactionList", params, ITypeLiteral.MAP_SO.refClass());
        } else {
            // No parameters.
            transactionList = _dao.getAll("getStockTransactionList", null, ITypeLiteral.MAP_SO.refClass());
        }
        return transactionList;
    }

    /*
     * Retreives the details of a transaction
     * @param id
     * @return TransactionDefinition transaction
     */
    @Override
    public TransactionDefinition getTransactionDefinition(Long id) throws ServiceException
    {
        // The id is passed as the whole parameter.
        return _dao.get("getTxnDefinition", id, TransactionDefinition.class);
    }

    /**
     * calls method to create the Transaction Type
     */
    @Override
    public String createTransactionType(TransactionDefinition transaction) throws ServiceException
    {
        // Uses the working business unit and no preloaded dictionary, so the dictionary is
        // queried.
        return createTransactionType(transaction, this._authorizationManager.getWorkingBusinessUnitItem(), null);
    }

    @Override
    public String createTransactionType(TransactionDefinition transaction, BusinessUnitItem bu, Map allTransactionReference)
            throws ServiceException
    {
        // Becomes "success" or "duplicate".
        String message = "";

        // A component set already used by another type stops the write.
        if (checkForDuplicates(transaction, bu, allTransactionReference) == null) {
            _dao.update("updateTransactionType", transaction);

            // The count is only logged.
            int recs = _dao.updateMultiple("updateTransactionComponents", transaction);
            if (_isDebug)
                log.info("records updated :" + recs);
            // Written only when no duplicate was found.
            message = "success";
        } else {
            // Nothing is written in this case.
            message = "duplicate";
        }
        return message;
    }

    /**
     * calls the dao to save the transaction types that are selected for the business unit
     * 
     * @param transactionIds
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    @Override
    public void saveStockTransactionBusinessUnit(List<String> transactionIds) throws ServiceException, OptimisticLockException
    {
        // Raw map with user, business unit and selected ids.
        Map params = new HashMap();
        params.put("username", _authorizationManager.getUsername());
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        params.put("transactions", transactionIds);
        // Writes the selection for the working business unit.
        _dao.updateMultiple("updateStockTransactionBusinessUnit", params);
    }

    /**
     * checks to see if a description is unique or is not used by any other transactions
     * 
     * @param desc
     * @param id
     * @return Boolean true if the description is already used
     * @throws ServiceException
     */
    public Boolean isDuplicateDesc(String desc, long id) throws ServiceException
    {
        // True when the query returns any row.
        boolean isDup = false;
        Map params = new HashMap();
        params.put("desc", desc);
        params.put("id", id);
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        // Checked within the working business unit.
        List dups = (List) _dao.getAll("getDuplicateDescs", params, ITypeLiteral.MAP_SO.refClass());
        // Any row at all counts as a duplicate.
        if (!dups.isEmpty())
            isDup = true;
        return isDup;
    }

    /**
     * checks to see if the TransactionDefintion is unique or it is a duplicate of another transaction.
     * 
     * @param transaction
     * @param bu
     * @param allTransactionReference
     * @return TransactionDefinition transactionType
     * @throws ServiceException
     */
    @Override
    public TransactionDefinition checkForDuplicates(TransactionDefinition transaction, BusinessUnitItem bu,
            Map<Integer, List<Integer>> allTransactionReference) throws ServiceException
    {
        // Set to the id of the first other type with the same components.
        Integer dupTranId = null;
        TransactionDefinition transactionType = null;

        // When no dictionary is given it is loaded for the business unit, one query per type.
        if (allTransactionReference == null) {
            /* key is transaction/composition id and Value is List of associated component ids */
            allTransactionReference = getTransactionTypeDictionary(bu.getBuId());
        }

        // The transaction's ids are rebuilt for each entry below.
        List compListStr;
        List compListInt;
        /* Loop over map to check if selected component combination already exists */
        for (Map.Entry<Integer, List<Integer>> entry : allTransactionReference.entrySet()) {
            // Component ids of one stored type.
            List components = entry.getValue();
            // Sizes are compared first, using the transaction's component list.
            if (components.size() != transaction.getComponents().size()) {
                continue;
            }
            // The contents come from the space-separated id string, not the component list.
            compListStr = Arrays.asList(transaction.getComponentIds().split(" "));
            compListInt = new ArrayList<Integer>();
            for (int j = 0; j < compListStr.size(); j++) {
                // Tokens that are not integers are skipped.
                try {
                    compListInt.add(Integer.parseInt((String) compListStr.get(j)));
                } catch (NumberFormatException nfe) {
                }
            }
            // Example: transaction 5 with "3 8" and dictionary {5:[3,8], 9:[8,3]}: 5 is its own
            // entry and is skipped, 9 matches.
            if (components.containsAll(compListInt)) {
                // A type never counts as a duplicate of itself.
                if (entry.getKey().intValue() != transaction.getId().intValue()) {
                    dupTranId = entry.getKey();
                    break;
                }
            }
        }
        // Only a match is loaded in full.
        if (dupTranId != null) {
            transactionType = getTransactionDefinition(dupTranId.longValue());
        }
        return transactionType;
    }

	/**
	 * Create new transaction type for a given business unit
	 * 
	 * @param bu
	 * @param desc
	 * @return newTxn
	 * @throws ServiceException
	 */
	@Override
	public TransactionDefinition createTransactionType(BusinessUnitItem bu, String desc) throws ServiceException {

		// A new definition with only user and description set.
		TransactionDefinition newTxn = new TransactionDefinition();
		// Stamped with the current username.
		newTxn.setLstupdtUser(_authorizationManager.getUsername());
		newTxn.setDesc(desc);

		/*
		 * Create new transaction type and transaction/business unit mapping
		 */
		_dao.create("createTransactionType", newTxn);
		// The insert gives the definition its id, which the mapping and actions below use.
		log.debug("...TransactionType Created.");

		// The business unit is set after the insert and used by the mapping statement.
		newTxn.setBusinessUnitId(bu.getBuId());
		// Maps the type to the business unit.
		_dao.update("createTransactionBusinessUnit", newTxn);

		/* Create the actions of the new transaction type */
		_dao.update("createTransactionActions", newTxn);

		// The generated id is logged after the inserts.
		log.debug("............Newly inserted new transaction type key: " + newTxn.getId());

		return newTxn;

	}

	/**
	 * Updates a transaction type. Check for duplicates and no tables before
	 * updating.
	 * 
	 * @param transaction
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	@Override
	public void saveTransactionType(TransactionDefinition transaction)
			throws ServiceException, OptimisticLockException {

		// A blank description fails first.
		if (StringUtil.isEmpty(transaction.getDesc())) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.missingDesc.txt"));
		}

		// Then a description used by another type.
		if (isDuplicateDesc(transaction.getDesc(), transaction.getId())) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.duplicateDesc.txt"));
		}

		// Then a type that resolves to no tables; checkForTables returns true in that case.
		if (checkForTables(transaction)) {
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.noTables.txt"));
		}

		/*
		 * check is to see if the transaction is duplicate
		 */
		if (checkForDuplicates(transaction, _authorizationManager.getWorkingBusinessUnitItem(), null) != null) {
			// Last, a component set already used by another type.
			throw new ServiceException(new ResourceEntry("rules.ruleReposService.duplicate.txt"));
		}

		// Stamped only after all checks pass.
		transaction.setLstupdtUser(_authorizationManager.getUsername());

		// Type and components are written in that order.
		try {
			/* update transaction type description */
			_dao.update("updateTransactionType", transaction);
			log.debug("...Transaction Type Updated.");

			/* Update transaction components. */
			_dao.updateMultiple("updateTransactionComponents", transaction);
			log.debug("............transaction/components Updated.");

		} catch (NoRecordsUpdatedException dar) {
			// A no-rows outcome from either statement becomes an optimistic lock failure.
			throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.save.notSaved.txt"));
		}
	}

    /**
     * Deletes a transaction type with its business unit mapping and components, unless rules still use it.
     * 
     * @param transaction
     * @return rules the rules using the transaction type, or null once it is deleted
     * @throws ServiceException
     */
    @Override
    public List deleteTransactionType(TransactionDefinition transaction) throws ServiceException, OptimisticLockException
    {
        /* Get list of rules that use given transaction then use optimistic locking */
        List<Map> rules = _dao.getAll("getRulesAssociatedWithTransactionType", transaction.getId(), Map.class);
        // Any rule using the type stops the delete, and the rules are returned.
        if (rules.size() > 0)
            return rules;

        // The mapping and components are removed outside the try, so their no-rows outcome is not
        // mapped to an optimistic lock failure.
        _dao.delete("deleteTransactionBusinessUnit", transaction);

        /* Remove transaction components associated with this transaction type */
        int rowsDeleted = _dao.deleteMultiple("updateTransactionComponents_delete", transaction);
        // The count is only logged.
        if (_isDebug)
            log.info("Transaction/component records deleted :" + rowsDeleted);

        // Stamped before the type row is deleted.
        transaction.setLstupdtUser(_authorizationManager.getUsername());

        // The type and its actions are deleted in that order.
        try {
            // delete the transaction type record.
            _dao.update("deleteTransactionType", transaction);
            log.debug("Transaction type deleted.");

            /* Delete the actions of the transaction type. */
            _dao.update("deleteTransactionActions", transaction.getId());
        } catch (NoRecordsUpdatedException dar) {
            // A no-rows outcome from either statement becomes an optimistic lock failure.
            throw new OptimisticLockException(new ResourceEntry("rules.ruleReposService.delete.notDeleted.txt"));
        }

        // Null means the type was deleted.
        return null;
    }

    /**
     * Checks to see if there are any tables associated with this tx type
     * 
     * @param transaction
     * @return noTables
     * @throws ServiceException
     */
    public Boolean checkForTables(TransactionDefinition transaction) throws ServiceException
    {
        // Returns true when the transaction resolves to no table names, false otherwise.
        Boolean noTables = false;
        // Resolves stock transactions and collects their table names.
        List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
        // Null or empty both mean no tables.
        if (tableNames == null || tableNames.size() == 0) {
            noTables = true;
        }
        return noTables;
    }

    /**
     * Return a list of distinct table names for all transactions that match the provided transaction definition.
     * 
     * @param transaction
     *            the transaction definition to match transactions against.
     * @return List<String> the list of distinct table names for all transactions that match -- empty list if no transactions match.
     * @throws ServiceException
     */
    @Override
    public List<String> getTableNamesForTransactionDefinition(TransactionDefinition transaction) throws ServiceException
    {
        // A null transaction gives an empty list; a stock one gives only itself.
        List<TransactionDefinition> transactions = this.getStockTransactionsForTransactionType(transaction);
        // A set removes repeated names; the list order is not fixed.
        Set<String> tableNames = new HashSet<String>();
        for (TransactionDefinition t : transactions) {
            String tableName = t.getTdrTableName();
            // Blank names are left out.
            if (!StringUtil.isEmptyIgnoreSpace(tableName)) {
                tableNames.add(tableName);
            }
        }
        // Copied into a list for callers.
        List<String> tables = new ArrayList<String>(tableNames);
        return tables;
    }

    /**
     * Get a list of action definitions
     * 
     * @return
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    @Override
    public List getActionList() throws ServiceException, OptimisticLockException
    {
        // Actions of the working business unit.
        Map params = new HashMap();
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        return _dao.getAll("getActionList", params, ITypeLiteral.MAP_SO.refClass());
    }

    /**
     * Get list of Actions associated with this Transaction Type
     */
    @Override
    public List<String> getTransactionActionList(Long transactionId) throws ServiceException, OptimisticLockException
    {
        // Actions of one transaction type within the working business unit.
        Map params = new HashMap();
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        params.put("transactionId", transactionId);
        return _dao.getAll("getTransactionActionList", params, String.class);
    }

    /**
     * calls the dao to save the action types that are selected for the business unit
     * 
     * @param actionIds
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    @Override
    public void saveTransactionActions(List<String> actionIds, Long transactionId) throws ServiceException, OptimisticLockException
    {
        // Raw map with user, type, selected ids and business unit.
        Map params = new HashMap();
        params.put("username", _authorizationManager.getUsername());
        params.put("transactionId", transactionId);
        params.put("actions", actionIds);
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        // One statement writes the whole selection.
        _dao.update("updateTransactionActions", params);
    }

    @Override
    public List getActionsUsedByRules(Long transactionId) throws ServiceException
    {
        // Action ids used by rules of the type, as Integers.
        Map params = new HashMap();
        params.put("transactionId", transactionId);
        return (List) _dao.getAll("getActionsUsedByRules", params, Integer.class);
    }

    @Override
    public List getTxnTypesUsedByRules(Long businessUnitId, Long transactionId) throws ServiceException
    {
        // Raw map with business unit and transaction type.
        Map params = new HashMap();
        params.put("buId", businessUnitId);
        params.put("transactionId", transactionId);
        return (List) _dao.getAll("getTxnTypesUsedByRules", params, Integer.class);
    }

   @Override
   public void saveNewRuleModelScore(RuleItem rule, Long oldModelId, Long newModelId) throws ServiceException {
      // The rule goes into the map under "rule" for the code update.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("rule", rule);
      // The rule's code is written first.
      _dao.update("updateRuleCode", params);
      params.put("ruleId", rule.getId());
      params.put("newModelId", newModelId);
      params.put("oldModelId", oldModelId);
      // Both models must exist, since their first result field is read directly.
      ModelScore oldModel = getModelScoreService().getModelScore(oldModelId);
      ModelScore newModel = getModelScoreService().getModelScore(newModelId);
      // Result field 0 is used as each model's score field.
      int oldScoreId = oldModel.getResultFieldId(0);
      int newScoreId = newModel.getResultFieldId(0);

      try {
         // Only a change of score field removes the old link first.
         if (oldScoreId != newScoreId) {
            params.put("oldScoreId", oldScoreId);
            params.put("newScoreId", newScoreId);
            // A missing link is logged and ignored.
            _dao.delete("deleteIfExists", params);
         }
      } catch (NoRecordsUpdatedException e) {
         // Logged at error level, and the method goes on.
         log.error("No existing association with the new score field.");
      }

      try {
         // Moves the rule's model and score links; no matching row is logged and ignored.
         this._dao.update("updateRuleModelScore", params);
      } catch (NoRecordsUpdatedException e) {
         // The method goes on after logging.
         log.error("This rule is already associated with the new model's score field. No records were updated");
      }


      // Guided rules also get their expression rewritten.
      if (rule.isGuidedRule()) {
         try {
            // The map is cleared, so only expression and id go to the statement.
            params.clear();
            params.put("expressionJson", rule.getExpressionJson());
            params.put("id", rule.getId());
         } catch (ExpressionException e) {
            throw new ServiceException(e.getLocalizedMessage(), e);
         }
         // Written after the expression was read.
         this._dao.updateAssociations("updateGuidedRule", params);
      }

   }



   @Override
   public Map<Integer, List<Integer>> getTransactionTypeDictionary(Long buId) {
      // Raw map with the business unit; "id" is added per type below.
      Map params = new HashMap();
      params.put("businessUnitId", buId);

      // Ids of the unit's types that have components.
      List<Integer> tranIds = this._dao.getAll("getTransactionsAssociatedWithComponents", params, Integer.class);

      Map<Integer, List<Integer>> transactionDefinitionDictionary = new HashMap<>();

      // One component query per type.
      for (int i = 0; i < tranIds.size(); ++i) {
         // The id is overwritten on each pass.
         params.put("id", tranIds.get(i));
         // Component values of one type, as Integers.
         List<Integer> components = this._dao.getAll("getComponentValues", params, Integer.class);
         transactionDefinitionDictionary.put(tranIds.get(i), components);
      }

      return transactionDefinitionDictionary;
   }


   @Override
   public void createItem(RuleItemImpl rule) throws AuthorizationException, UnavailableRuleFiredSlotException, ServiceException {
      // A new base rule is made only when the rule has none.
      if (rule.getBaseRuleId() == null) {
         rule.setBaseRuleId(this.addBaseRule().getId());
      }

      // One time stamp serves as checkout time.
      Date date = new Date();
      rule.setCreateUser(this.getUser());
      rule.setLastUpdateUser(this.getUser());
      rule.setCheckoutUser(this.getUser());
      rule.setCheckoutTime(date);
      // New items always start in CODING, not pending approval, at lock version 0.
      rule.setWorkflow(Workflow.CODING);
      rule.setPendingApproval(Boolean.FALSE);
      // Lock version 0, so the first save raises it to 1.
      rule.setLockVersion(new Short(Short.parseShort("0")));
      // Unlike addRule, version, transaction type and node come from the caller.
      _dao.create("createRule", rule);

      // The node link is written from the rule as given, which must already have a node for
      // acquireRuleSlots.
      _dao.updateMultiple("updateRuleMultiOrgs", rule);

      // Throws UnavailableRuleFiredSlotException when no slot is available.
      this.acquireRuleSlots(rule);
   }

   @SuppressWarnings({"rawtypes", "unchecked"})
   @Override
   public void setOnlyStrongDependencies(Collection<RuleItemImpl> rules) throws ServiceException {
      // Null or empty input does nothing.
      if (rules != null && !rules.isEmpty()) {
         // Ids for one query over all rules.
         List<Integer> ruleIds = new ArrayList<Integer>();

         for (RuleItemImpl ruleItem : rules) {
            ruleIds.add(ruleItem.getId());
         }

         // Raw map with the id list.
         Map<String, Object> params = new HashMap<String, Object>();
         params.put("ruleIds", ruleIds);
         // One row per rule and dependency.
         List<Map<String, Object>> rows = this._dao.getAll("getAllRuleDependencies", params, ITypeLiteral.MAP_SO.refClass());
         if (rows != null && !rows.isEmpty()) {
            // Rule id to its dependencies.
            Map<Integer, Set<RuleDependencyImpl>> xref = new HashMap<Integer, Set<RuleDependencyImpl>>();
            Iterator iterator = rows.iterator();

            Set dependencies;
            while (iterator.hasNext()) {
               Map<String, Object> row = (Map<String, Object>) iterator.next();
               // Column names are lower case in this query.
               Integer ruleId = (Integer) row.get("rule_id");
               dependencies = xref.get(ruleId);
               if (dependencies == null) {
                  dependencies = new HashSet<RuleDependencyImpl>();
                  xref.put(ruleId, (Set<RuleDependencyImpl>) dependencies);
               }

               // Each row becomes a dependency with base id, creator and time; no type is set
               // here.
               RuleDependencyImpl dependency = new RuleDependencyImpl();
               dependency.setBaseRuleId((Integer) row.get("base_rule_id"));
               dependency.setCreateUser(((String) row.get("create_user")));
               dependency.setCreateTimestamp((Date) row.get("create_timestamp"));
               dependencies.add(dependency);
            }

            // Second pass over the rules to attach the loaded dependencies.
            iterator = rules.iterator();

            while (iterator.hasNext()) {
               RuleItemImpl ruleItem = (RuleItemImpl) iterator.next();
               // Rules with no rows keep their current dependencies.
               dependencies = xref.get(ruleItem.getId());
               // Only rules with dependencies are processed.
               if (dependencies != null && !dependencies.isEmpty()) {
                  List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
                  // Only directly related priors are loaded, to find the rule objects.
                  this.getPossibleRulePriors(ruleItem, directlyRelated, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null);
                  Iterator dependencyIterator = dependencies.iterator();

                  while (dependencyIterator.hasNext()) {
                     RuleDependencyImpl ruleDependency = (RuleDependencyImpl) dependencyIterator.next();
                     Iterator relatedIterator = directlyRelated.iterator();

                     while (relatedIterator.hasNext()) {
                        RuleItemImpl relatedRule = (RuleItemImpl) relatedIterator.next();
                        // Base ids are compared as strings; the first match is attached.
                        if (ruleDependency.getBaseRuleId().toString().equals(relatedRule.getBaseRuleId().toString())) {
                           ruleDependency.setRule(relatedRule);
                           break;
                        }
                     }
                  }

                  // The set is cleared and then replaced with the loaded one.
                  ruleItem.setRuleDependencies((Set) null);
                  ruleItem.setRuleDependencies(dependencies);
               }
            }

         }
      }
   }

   private void setStrongDependencies(RuleItemImpl rule) throws ServiceException {
      // Uses the loaded list when present, otherwise reads it from the store.
      List<RuleDependencyImpl> ruleDependencies = rule.getRuleDependencyList();
      // Empty or null both trigger the read.
      if (ruleDependencies == null || ruleDependencies.isEmpty()) {
         ruleDependencies = this.getRuleDependencies(rule.getId());
         // The rule gets the read dependencies as a new set.
         rule.setRuleDependencies(new HashSet<RuleDependencyImpl>(ruleDependencies));
      }

      // Directly related priors are searched for the rule objects.
      List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
      this.getPossibleRulePriors(rule, directlyRelated, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null, (List<RuleItemImpl>) null);
      Iterator dependencyIterator = ruleDependencies.iterator();

      while (dependencyIterator.hasNext()) {
         RuleDependencyImpl ruleDependency = (RuleDependencyImpl) dependencyIterator.next();
         // Every dependency is marked STRONG.
         ruleDependency.setDependencyType(RuleDependencyImpl.DependencyTypes.STRONG);
         Iterator relatedIterator = directlyRelated.iterator();

         while (relatedIterator.hasNext()) {
            RuleItemImpl relatedRule = (RuleItemImpl) relatedIterator.next();
            // Base ids are compared as strings; the first match is attached.
            if (ruleDependency.getBaseRuleId().toString().equals(relatedRule.getBaseRuleId().toString())) {
               ruleDependency.setRule(relatedRule);
               break;
            }
         }
      }

   }

   @Override
   public void setLegalPreReqRules(List<RuleItemImpl> xRules) throws ServiceException {
      // Each rule gets every possible prior, in any category, as a legal prerequisite.
      for (int i = 0; i < xRules.size(); i++) {
         RuleItemImpl rule = xRules.get(i);
         // The rule is read again by id so its components are loaded.
         RuleItem ruleWithComponents = this.getRepositoryRule((xRules.get(i)).getId());
         // Unrelated, directly, closely related and unresolved priors, in that order.
         List<RuleItemImpl> possibles = this.getPossibles(ruleWithComponents);
         // Added to the caller's rule, not the reread copy.
         rule.addAllLegalPreReqRules(possibles);
      }
   }

   @Override
   public void setWeakDependencyRules(RuleItemImpl rule) {
      // Raw map with variable ids and workflow order.
      Map<String, Object> params = new HashMap<String, Object>();
      // A rule with no used variables gets no weak dependencies.
      List variableIds = rule.getUsedVariableIds();
      if (variableIds != null && !variableIds.isEmpty()) {
         params.put("variableIds", variableIds);
         // The workflow order is sent as the rule's look-through order.
         params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
         // Rules that set any of the used variables.
         List<RuleItemImpl> rulesWithSetters = this._dao.getAll("getVariableSetterRules", params, RuleItemImpl.class);
         // Keeps one setter per base id in query order.
         Map<Integer, RuleItemImpl> setters = new LinkedHashMap<Integer, RuleItemImpl>();
         Iterator setterIterator = rulesWithSetters.iterator();

         // The loops end only through the return, once the rows run out.
         while (true) {
            while (true) {
               RuleItemImpl ruleWithSetter;
               // Rows from the rule's own base rule are skipped.
               do {
                  // With no rows left, the kept setters are added and the method returns.
                  if (!setterIterator.hasNext()) {
                     if (this.log.isDebugEnabled()) {
                        this.log.debug("Weak dependencies for " + params + ": " + StringUtils.toString(rulesWithSetters, "\r\n"));
                     }

                     // All kept setters become weak dependencies.
                     rule.addAllWeakDependencyRules(setters.values());
                     return;
                  }

                  ruleWithSetter = (RuleItemImpl) setterIterator.next();
               } while (rule.getBaseRuleId() != null && rule.getBaseRuleId().equals(ruleWithSetter.getBaseRuleId()));

               // The first row per base id is kept; a later row whose version compares equal with
               // == gets its keywords joined onto the kept row. Example: "x" and "y" give "x, y".
               // Rows with other versions are dropped.
               RuleItemImpl existingSetter = setters.get(ruleWithSetter.getBaseRuleId());
               if (existingSetter == null) {
                  setters.put(ruleWithSetter.getBaseRuleId(), ruleWithSetter);
               } else if (existingSetter.getVersion() == ruleWithSetter.getVersion()) {
                  existingSetter.setKeywords(existingSetter.getKeywords().trim() + ", " + ruleWithSetter.getKeywords().trim());
               }
            }
         }
      }
   }

   @Override
   public void setRuleDependencies(Collection<RuleItemImpl> rules) throws ServiceException {
      // Each rule gets strong and then weak dependencies.
      Iterator ruleIterator = rules.iterator();

      while (ruleIterator.hasNext()) {
         RuleItemImpl rule = (RuleItemImpl) ruleIterator.next();
         this.setRuleDependencies(rule);
      }

   }

   public void setRuleDependencies(RuleItemImpl rule) throws ServiceException {
      // Strong dependencies are set first.
      this.setStrongDependencies(rule);
      rule.getRuleDependencyList();
      // Weak dependencies come from the rule's used variables.
      this.setWeakDependencyRules(rule);
      rule.getWeakDependencies();
   }

   @Override
   public String getRuleVariables(String businessUnitId, Integer ruleId, HttpServletRequest req) throws RestException, ServiceException {
      // The locale list picks the language of the empty-result text.
      Enumeration<Locale> locales = req.getLocales();
      new HashMap<String, Object>();
      // The rule is read by id.
      RuleItem rule = this.getRepositoryRule(new Integer(ruleId));
      String usedVariableIds = "";
      String changedVariableIds = "";
      // Used and updated ids become space-separated strings.
      usedVariableIds = StringUtils.join(rule.getUsedVariableIds(), " ");
      changedVariableIds = StringUtils.join(rule.getUpdatedVariableIds(), " ");
      // Converted to names, changed ones marked with *.
      String retList = this.convertVariableIdsToDisplayable(usedVariableIds, changedVariableIds);
      // No names gives the localized none text.
      if ("".equals(retList)) {
         retList = this.resourceBundleUtil.getString("rules.rule.dependency.none.txt", locales);
      } else {
         // The trailing ", " is cut at the last comma. Example: "AMT, CODE*, " becomes "AMT,
         // CODE*".
         int end = retList.lastIndexOf(",");
         retList = retList.substring(0, end);
      }

      return retList;
   }

   /**
    * Looks up field definitions for the ids and appends upper-cased names with the given suffix.
    */
   private List convertVariableIdsToNames(String ids, String sep, List varnames) throws ServiceException {
      List<Map<String, Object>> fieldNameMap;
      try {
         String varids = ids;
         // Compared by reference with the literal "".
         if (varids == "") {
            return varnames;
         }

         // Ids are split on single spaces.
         List<String> varidsArr = new ArrayList<String>(Arrays.asList(varids.split(" ")));
         // One query for all ids.
         fieldNameMap = this.getRulesService().getFieldDefinitionById(varidsArr);
         String fieldName = "";

         for (int i = 0; i < fieldNameMap.size(); ++i) {
            // The business name is used only when it starts with "_"; otherwise the field name is
            // used.
            fieldName = (String) ((Map) fieldNameMap.get(i)).get("fieldBusinessName");
            // Example: business name "_X" is kept; "Amount" is replaced by the field name.
            if (!fieldName.startsWith("_")) {
               fieldName = (String) ((Map) fieldNameMap.get(i)).get("fieldName");
            }

            // A plain entry of the same name is removed, so a changed variable replaces its used
            // entry. Example: AMT used and changed gives AMT*.
            if (varnames.contains(fieldName.toUpperCase())) {
               varnames.remove(fieldName.toUpperCase());
            }

            // The suffix is appended to the upper-cased name.
            varnames.add(fieldName.toUpperCase() + sep);
         }
      } catch (Exception e) {
         // Any failure is printed and the names gathered so far are returned.
         e.printStackTrace();
      }

      return varnames;
   }

   /**
    * Used names are added first, then changed names, which replace used entries of the same name.
    */
   private String convertVariableIdsToDisplayable(String usedVariables, String changedVariables) throws ServiceException {
      List varnames = new ArrayList();
      varnames = this.convertVariableIdsToNames(usedVariables, "", varnames);
      // Changed names get the * suffix.
      varnames = this.convertVariableIdsToNames(changedVariables, "*", varnames);
      // Names are sorted alphabetically.
      Collections.sort(varnames);
      String vars = "";

      int i;
      for (i = 0; i < varnames.size(); ++i) {
         // Each name is followed by ", ". Example: ["CODE*", "AMT"] sorted gives "AMT, CODE*, ".
         if (varnames.get(i) != "") {
            vars = vars + varnames.get(i) + ", ";
         }
      }

      return vars;
   }

   /**
    * All possible priors of the rule in one list.
    */
   private List<RuleItemImpl> getPossibles(RuleItem rule) throws ServiceException {
      List<RuleItemImpl> closelyRelated = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> directlyRelated = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> unRelated = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> unResolved = new ArrayList<RuleItemImpl>();
      List<RuleItemImpl> possibles = new ArrayList<RuleItemImpl>();
      // Fills all four lists.
      this.getPossibleRulePriors(rule, directlyRelated, closelyRelated, unRelated, unResolved);
      // Unrelated, then directly related, then closely related, then unresolved.
      Iterator iterator = unRelated.iterator();

      RuleItemImpl ruleItemSelection;
      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      iterator = directlyRelated.iterator();

      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      iterator = closelyRelated.iterator();

      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      iterator = unResolved.iterator();

      while (iterator.hasNext()) {
         ruleItemSelection = (RuleItemImpl) iterator.next();
         possibles.add(ruleItemSelection);
      }

      return possibles;
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<RuleItemImpl> getRuleMetricList(String query, List<RuleItemImpl> ruleEntries) {

      // With no repository the list is returned unchanged.
      if (repo != null) {

         // Metrics keyed by rule id as a string.
         Map<String, RuleCollectedMetrics> rulesMetrics = getRuleMetricsByRule(query);

         if (rulesMetrics != null && !rulesMetrics.isEmpty()) {

            for (RuleItemImpl ruleEntry : ruleEntries) {
               // Each rule is looked up by its id as a string.
               RuleCollectedMetrics collectedMetrics = rulesMetrics.get(String.valueOf(ruleEntry.getId()));
               if (collectedMetrics != null) {
                  ruleEntry.setOperationalRuleMetrics(collectedMetrics);
               }
            }
         }
      }

      return ruleEntries;

   }

   /**
    * Runs the query against the repository and returns metrics per rule id, or null when there is
    * no repository.
    */
   @SuppressWarnings("unchecked")
   public Map<String, RuleCollectedMetrics> getRuleMetricsByRule(String query) {

      // Stays null when there is no repository.
      Map<String, RuleCollectedMetrics> rulesMetrics = null;

      // No repository means no search.
      if (repo != null) {

         // build the search request
         TASSearchRequest.Builder reqBuilder = new TASSearchRequest.Builder().setQueryString(query).setName("rules")
               .setPageSize(9000).setSchema("FMCORE");

         // Searches "rules" in schema FMCORE with page size 9000.
         TASSearchResponse response = repo.search(reqBuilder.build());

         // A null response becomes an empty map, which leads to an empty metrics map.
         Map<String, ?> result = response == null ? Collections.EMPTY_MAP : (Map<String, ?>) response.getResult();

         if (result != null) {

            // the matching rows are held in the "items" list under the "*" entry
            Map<String, ?> statResult = (Map<String, ?>) result.get("*");
            // A missing "*" entry gives null items and an empty metrics map.
            List<Map<String, ?>> statValues = statResult == null ? null : (List<Map<String, ?>>) statResult.get("items");
            // Rows are grouped by rule id.
            rulesMetrics = getRulesMetrics(statValues);

         }

      }

      return rulesMetrics;

   }

   /**
    * Folds the metric rows into one value per rule id.
    */
   private Map<String, RuleCollectedMetrics> getRulesMetrics(List<Map<String, ?>> statValues) {

      // Empty when there are no rows.
      Map<String, RuleCollectedMetrics> rulesMetricList = new HashMap<String, RuleCollectedMetrics>();

      if (statValues != null && !statValues.isEmpty()) {
         for (Map<String, ?> statValue : statValues) {
            // The rule id is read from "_id" as a string.
            String rulId = String.valueOf(statValue.get("_id"));
            RuleCollectedMetrics metricList = rulesMetricList.get(rulId);
            // A later row for the same id is merged into the value built so far.
            RuleCollectedMetrics ml1 = RuleCollectedMetrics.valueOf(statValue, metricList);
            rulesMetricList.put(rulId, ml1);
         }
         return rulesMetricList;
      } else {
         return rulesMetricList;
      }

   }

   /**
    * Returns the id of the transaction type with the given acronym.
    */
   @Override
   public Integer getTransactionTypeIdByAcronym(String transactionAcronym){
      Map params = new HashMap();
      // A null acronym sends an empty map.
      if(transactionAcronym != null){
         params.put("transactionAcronym",transactionAcronym);
      }
		// Uses the DAO's own method for this lookup.
		return this._dao.getTransactionTypeIdByAcronym("getTransactionTypeIdByAcronym", params,Integer.class);
	}
}
