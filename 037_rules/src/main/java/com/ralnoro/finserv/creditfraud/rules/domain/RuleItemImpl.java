/*
 * Represents one rule as a persisted entity: its source code, workflow state, the variables it
 * reads and updates, the rules it depends on, its execution order and the per-tenant slots
 * recorded when it fires. Most members store and return a field as given, but several derive or
 * rebuild values. setCode normalises line endings and trailing whitespace, the variable and
 * dependency setters turn id lists into beans from the rules bean factory, and setRuleFiredSlots
 * rebuilds the tenant-keyed slot map that getRuleFiredSlot reads. Some getters return a new empty
 * collection in place of a null field, so changes made to that result are not kept. The multi-org
 * node is looked up through the application registry on each call rather than stored.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.AbstractPersistedEntity;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.domain.Transaction;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RulesBeanConfig;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class RuleItemImpl extends AbstractPersistedEntity implements RuleItem, NotableItem {

    private static final long serialVersionUID = 3689915067508667699L;

    private Integer id;

    private int version;

    private RuleType ruleType;

    private String workflowState;

    private int workflowOrder;

    private String name;

    private Boolean pendingApproval;

    private String description;

    private String code;

    private String keywords;

    private String checkoutUser;

    private Date checkoutTime;

    private String createUser;

    private Date createTimestamp;

    private String lastUpdateUser;

    private Date lastUpdateTimestamp;

    private Short lockVersion;

    private boolean deleted;

    /**
     * Defaults to 0 rather than null, so a new rule reports a base rule id of 0 until one is
     * assigned.
     */
    private Integer baseRuleId = new Integer(0);

    /**
     * Cleared to null by setWorkflow when the rule moves to TRASH or ARCHIVE.
     */
    private Integer queueId;

    private String alertTypeCode;

    private Integer multiOrgNodeId;

    private List<MultiOrgNode> tenantMultiOrgNodes;

    /**
     * Raw set whose entries are read as RuleVariable objects, and by getUsedVariableIds also as
     * Symbol objects; entries whose updateInd is "1" count as updated.
     */
    private Set ruleVariables;

    private List<Component> components;

    private List<Transaction> transactions;

    private String componentPreSetLabel;

    private Date dateDeployed;

    private SystemNote lastNote;

    private SystemNote nextToLastNote;

    private RuleSyntaxChecker checker;

    private List<String> templateTexts;

    private List<Map<String, Object>> templateRows;

    private Set ruleDependencies;

    /**
     * Starts as an empty list, so getWeakDependencies returns a non-null collection unless a
     * caller sets null.
     */
    private Collection<RuleItemListEntry> weakDependencies = new ArrayList<RuleItemListEntry>();

    private String alertReason;

    /**
     * Defaults to false.
     */
    private Boolean actionExitRules = new Boolean(false);

    private Integer ruleExecutionOrderType;
    /**
     * The three order type codes -1, 0 and 1; getExecutionOrderTypeNamePrefix and ORDER_TYPES use
     * the same values.
     */
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;
    /**
     * Priority reported for main rules and for any rule with no priority set.
     */
    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;

    private Integer ruleExecutionOrderPriority;

    /**
     * The TreeSet keeps messages sorted and drops duplicates; addImportMessage needs this field to
     * be non-null.
     */
    private Set<String> importMessages = new TreeSet<String>();

    /**
     * Used as regular expressions by setCode; CRLF and LF contain no regex metacharacters, so they
     * match literally.
     */
    private static final String CRLF = "\r\n";

    private static final String LF = "\n";

    /**
     * Matches any run of whitespace at the end of a single line, which setCode strips from each
     * line.
     */
    private static final String TRAILING_WHITESPACE = "\\s*$";

    /**
     * Business Unit ID
     */
    private Long businessUnitId;

    /**
     * Business Unit
     */
    private BusinessUnitItem businessUnitItem;

    /**
     * Rule fired slots of this rule.
     */
    private List<RuleFiredSlot> ruleFiredSlots;

    /**
     * Rule firing by tenant multiorg ID.
     */
    private Map<Integer, RuleFiredSlotImpl> ruleFiredSlotsByTenantMultiOrgId;

    /**
     * Fetches the "multiorgService" bean from the application registry on every call; nothing is
     * cached in the entity.
     */
    private MultiOrgService multiOrgService() {
        MultiOrgService srv = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");

        return srv;
    }

    public RuleItemImpl() {
        // Starts with a fresh RuleTypeImpl so getRuleType is non-null for a new rule.
        this.ruleType = new RuleTypeImpl();
    }

    /**
     * @return Returns the checkoutTime.
     */
    @Override
    public Date getCheckoutTime() {
        return checkoutTime;
    }

    @Override
    public long getCheckoutTimeUtcMillis() {
        // Converted through DateRanger on each call; the stored Date is left unchanged.
        return DateRanger.getUtcMillis(checkoutTime);
    }

    /**
     * @param checkoutTime The checkoutTime to set.
     */
    @Override
    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    /**
     * @return Returns the checkoutUser.
     */
    @Override
    public String getCheckoutUser() {
        return checkoutUser;
    }

    /**
     * @param checkoutUser The checkoutUser to set.
     */
    @Override
    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }

    /**
     * @return Returns the code.
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * @param code The code to set.
     */
    @Override
    public void setCode(String code) {
        // A null code is stored as null; otherwise the text is rebuilt line by line. Example: "a =
        // 1;  \r\nb\t\r\n" becomes "a = 1;  \nb\t\n". It splits into "a = 1;  " and "b\t" because
        // String.split drops trailing empty strings. Each line loses its trailing whitespace, and
        // the join gives "a = 1;\nb", so a final line break is not kept. A lone CR is not a
        // separator and is only removed when it ends a line.
        if (code == null)
            this.code = code;
        else {

            // normalize line separators to LF so the code is stored consistently
            String[] codeLines = code.replaceAll(CRLF, LF).split(LF);
            // Lines holding only spaces become empty but stay in place, so blank lines inside the
            // code keep their count.
            for (int jj = 0; jj < codeLines.length; jj++)
                // iterate over each lines and remove only the TRAILING whitespace
                codeLines[jj] = codeLines[jj].replaceAll(TRAILING_WHITESPACE, "");

            // re-assemble the lines, separated by LFs
            this.code = StringUtils.join(codeLines, LF);
        }
    }

    /**
     * @return Returns the pendingApproval.
     */
    @Override
    public Boolean isPendingApproval() {
        return pendingApproval;
    }

    @Override
    public Boolean getPendingApproval() {
        // Returns the same value as isPendingApproval. The JavaBeans convention recognises
        // is-prefixed getters only for primitive boolean, so this get-style accessor also exposes
        // the Boolean property.
        return isPendingApproval();
    }

    /**
     * @param pendingApproval The pendingApproval to set.
     */
    @Override
    public void setPendingApproval(Boolean pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    @Override
    public Integer getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Integer queueId) {
        this.queueId = queueId;
    }

    @Override
    public String getAlertTypeCode() {
        return alertTypeCode;
    }

    @Override
    public void setAlertTypeCode(String alertTypeCode) {
        this.alertTypeCode = alertTypeCode;
    }

    // -------------------------------------------------------------------------
    // Rule Life Cycle / Workflow Status
    // -------------------------------------------------------------------------
    @Override
    public String getWorkflowState() {
        return workflowState;
    }

    @Override
    public void setWorkflowState(String value) {
        workflowState = value;
    }

    @Override
    public Workflow getWorkflow() {
        // Derived from the stored string on each call; setWorkflow stores workflow.getState(), so
        // the string and the enum stay in step.
        return Workflow.fromString(workflowState);
    }

    @Override
    public void setWorkflow(Workflow workflow) {
        // Moving to TRASH or ARCHIVE also detaches the rule from its queue; other states leave
        // queueId as it was. The workflow must be non-null because getState is called on it.
        if (workflow == Workflow.TRASH || workflow == Workflow.ARCHIVE) {
            setQueueId(null);
        }
        workflowState = workflow.getState();
    }

    /**
     *
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getComponentIds()
     */
    @Override
    public String getComponentIds() {

        // Ids are collected as strings and sorted lexicographically, so ids 10, 9 and 2 give "10 2
        // 9". With no components an empty list is joined.
        List<String> componentIds = new ArrayList<String>();
        List<Component> comps = getComponents();
        if (comps != null) {
            Iterator<Component> it = comps.iterator();
            while (it.hasNext()) {
                componentIds.add(Long.toString(it.next().getId()));
            }
        }

        // sort the ids before joining them
        Collections.sort(componentIds);

        return StringUtils.join(componentIds, " ");
    }

    /**
     * @return Returns the components.
     */
    @Override
    public List<Component> getComponents() {
        // Returns a new empty list when the field is null, so adding to that result does not
        // attach components to the rule; setComponents stores them.
        return components != null ? components : new ArrayList<Component>();
    }

    /**
     * @param components The components to set.
     */
    public void setComponents(List<Component> components) {
        this.components = components;
    }

    /**
     * @return Returns the transactions.
     */
    @Override
    public List<Transaction> getTransactions() {
        // Same null handling as getComponents: elements added to the returned empty list are not
        // stored.
        return transactions != null ? transactions : new ArrayList<Transaction>();
    }

    /**
     * @param transactions The transactions to set.
     */
    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * @return Returns the componentPreSetLabel.
     */
    @Override
    public String getComponentPreSetLabel() {
        return componentPreSetLabel;
    }

    /**
     * @param componentPreSetLabel The componentPreSetLabel to set.
     */
    @Override
    public void setComponentPreSetLabel(String componentPreSetLabel) {
        this.componentPreSetLabel = componentPreSetLabel;
    }

    @Override
    public Set getUsedVariables() {
        // Returns the stored set itself, possibly null; getUsedVariableList gives a copy that is
        // never null.
        return ruleVariables;
    }

    @Override
    public List getUsedVariableList() {
        return ruleVariables != null ? new ArrayList(ruleVariables) : new ArrayList();
    }

    @Override
    public List getUsedVariableIds() {
        // The set may be mixed. RuleVariable entries give their variable id, and any other entry
        // is cast to Symbol and gives its segment field id boxed as an Integer. An element of a
        // third type would fail that cast.
        Set vars = getUsedVariables();
        List ids = new ArrayList();
        if (vars != null) {
            Iterator it = vars.iterator();
            while (it.hasNext()) {
                Object var = it.next();
                if (var instanceof RuleVariable) {
                    ids.add(((RuleVariable) var).getVariableId());

                } else {
                    ids.add(Integer.valueOf(((Symbol) var).getSegmentFieldId()));
                }
            }
        }
        return ids;
    }

    /**
     *
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getUpdatedVariables()
     */
    @Override
    public Set getUpdatedVariables() {

        // Filters the used variables to those with updateInd "1", the flag set by
        // setUsedAndChangedVariables. Every element must be a RuleVariable here, unlike
        // getUsedVariableIds, which also accepts Symbol entries. With no stored variables the
        // result is an empty set, not null.
        Set updatedVars = new HashSet();

        if (ruleVariables != null) {

            Iterator it = ruleVariables.iterator();
            while (it.hasNext()) {

                RuleVariable var = (RuleVariable) it.next();

                if ("1".equals(var.getUpdateInd())) {
                    updatedVars.add(var);
                }
            }
        }

        return updatedVars;
    }

    @Override
    public List getUpdatedVariableList() {
        Set vars = getUpdatedVariables();
        return vars != null ? new ArrayList(vars) : new ArrayList();
    }

    @Override
    public List getUpdatedVariableIds() {
        // Same RuleVariable requirement as getUpdatedVariables; ids come out in HashSet iteration
        // order.
        Set vars = getUpdatedVariables();
        List ids = new ArrayList();
        if (vars != null) {
            Iterator it = vars.iterator();
            while (it.hasNext()) {
                ids.add(((RuleVariable) it.next()).getVariableId());
            }
        }
        return ids;
    }

    @Override
    public void setUsedVariables(Set ruleVariables) {

        // Stores the caller's set reference as given, so later changes to that set show through
        // this rule.
        this.ruleVariables = ruleVariables;
    }

    @Override
    public void setUsedVariableList(List ruleVariables) {
        // Copies into a new HashSet, so duplicate entries collapse; a null list is rejected by the
        // HashSet constructor with a NullPointerException.
        this.ruleVariables = new HashSet(ruleVariables);
    }

    // Builds the used variables from space separated ids, flagging those also listed as changed.
    public void setUsedAndChangedVariables(String usedVariableIds, String changedVariableIds) {

        // Changed ids are split on single spaces after trimming, so "7  8" also yields an empty
        // token. That token is harmless because it never equals a used id, and StringTokenizer
        // never returns an empty token.
        Set changedVars = new HashSet();
        if (!StringUtil.isEmptyIgnoreSpace(changedVariableIds)) {

            Iterator it = Arrays.asList(changedVariableIds.trim().split(" ")).iterator();
            while (it.hasNext()) {
                changedVars.add(it.next());
            }
        }

        Set variables = new HashSet();
        if (!StringUtil.isEmptyIgnoreSpace(usedVariableIds)) {

            // StringTokenizer skips repeated spaces. Each token becomes a new RuleVariable bean
            // whose id is parsed with new Integer, so a non-numeric token throws
            // NumberFormatException before anything is stored. Example: used "5 7" and changed "7"
            // give variable 5 with updateInd "0" and variable 7 with "1".
            StringTokenizer strtok = new StringTokenizer(usedVariableIds, " ");
            while (strtok.hasMoreTokens()) {

                String usedVariableId = strtok.nextToken();
                RuleVariable variable = (RuleVariable) RulesBeanConfig.getRulesBeanFactory().getBean(RuleVariable.class);
                variable.setVariableId(new Integer(usedVariableId));

                boolean updated = changedVars.contains(usedVariableId);
                variable.setUpdateInd(updated ? "1" : "0");

                variables.add(variable);
            }
        }

        // Replaces the whole used-variable set, so variables not listed in usedVariableIds are
        // dropped; empty or blank input leaves an empty set, not null.
        setUsedVariables(variables);
    }

    /**
     * @return Returns the version.
     */
    @Override
    public int getVersion() {
        return version;
    }

    /**
     * @param version The version to set.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItem#getShortDescription()
     */
    @Override
    public String getShortDescription() {
        // Formats the "shortDescription" resource for this class with the rule name as its
        // argument.
        return ResourceFactory.getFormattedString(RuleItemImpl.class, "shortDescription", getName());
    }

    /**
     * @return Returns the ruleType.
     */
    @Override
    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * @param ruleType The ruleType to set.
     */
    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public Integer getBaseRuleId() {
        return baseRuleId;
    }

    @Override
    public void setBaseRuleId(Integer identifier) {
        baseRuleId = identifier;
    }

    @Override
    public Date getDateDeployed() {
        return dateDeployed;
    }

    @Override
    public long getDateDeployedUtcMillis() {
        return DateRanger.getUtcMillis(dateDeployed);
    }

    @Override
    public void setDateDeployed(Date dateDeployed) {
        this.dateDeployed = dateDeployed;
    }

    /**
     * @return Returns the checker.
     */
    @Override
    public RuleSyntaxChecker getChecker() {
        return checker;
    }

    /**
     * @param checker The checker to set.
     */
    public void setChecker(RuleSyntaxChecker checker) {
        this.checker = checker;
    }

    /**
     * @return Returns the templateTexts.
     */
    @Override
    public List<String> getTemplateTexts() {
        return templateTexts;
    }

    /**
     * @param templateTexts The templateTexts to set.
     */
    public void setTemplateTexts(List<String> templateTexts) {
        this.templateTexts = templateTexts;
    }

    @Override
    public List<Object> getTemplateIds() {
        List<Object> templateIds = new ArrayList<Object>();
        // Reads the EXPRESSION_TEMPLATE_ID value from each row in row order. setTemplateRows must
        // have been called first, since the rows field is iterated directly.
        for (Map<String, Object> row : templateRows) {
            templateIds.add(row.get("EXPRESSION_TEMPLATE_ID"));
        }
        return templateIds;
    }

    /**
     * @param templateRows The templateRows to set.
     */
    public void setTemplateRows(List<Map<String, Object>> templateRows) {
        this.templateRows = templateRows;
    }

    /**
     * @return Returns the createTimestamp.
     */
    @Override
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    @Override
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(createTimestamp);
    }

    /**
     * @param createTimestamp The createTimestamp to set.
     */
    @Override
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * @return Returns the createUser.
     */
    @Override
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @param createUser The createUser to set.
     */
    @Override
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * @return Returns the description.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description to set.
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Returns the id.
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return Returns the lastUpdateTimestamp.
     */
    @Override
    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    @Override
    public long getLastUpdateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }

    /**
     * @param lastUpdateTimestamp The lastUpdateTimestamp to set.
     */
    @Override
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * @return Returns the lastUpdateUser.
     */
    @Override
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * @param lastUpdateUser The lastUpdateUser to set.
     */
    @Override
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    /**
     * @return Returns the name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public RuleRepositoryItemNote getLastNote() {
        return lastNote;
    }

    public void setLastNote(SystemNote lastNote) {
        this.lastNote = lastNote;
    }

    public RuleRepositoryItemNote getNextToLastNote() {
        return nextToLastNote;
    }

    public void setNextToLastNote(SystemNote nextToLastNote) {
        this.nextToLastNote = nextToLastNote;
    }

    /**
     * @return Returns the multiOrgNodeId.
     */
    @Override
    public Integer getMultiOrgNodeId() {
        return multiOrgNodeId;
    }

    /**
     * @param multiOrgNodeId The multiOrgNodeId to set.
     */
    @Override
    public void setMultiOrgNodeId(Integer multiOrgNodeId) {
        this.multiOrgNodeId = multiOrgNodeId;
    }

    /**
     * Looks up the multi-org node for the multiOrgNodeId; ids of null, 0 and -1 give null.
     * NOTE: The setter for this object is a no-op.
     *
     * @return Returns the MultiOrgNode.
     */
    @Override
    public MultiOrgNode getMultiOrgNode() throws ServiceException {
        MultiOrgNode multiOrgNode = null;
        // No result is cached, so each call queries the multi-org service again for a real id.
        if (multiOrgNodeId != null && multiOrgNodeId.intValue() != 0 && multiOrgNodeId.intValue() != -1) {
            multiOrgNode = multiOrgService().getMultiOrgNode(multiOrgNodeId);
        }
        return multiOrgNode;
    }

    public void setMultiOrgNode(MultiOrgNode multiOrgNode) {
        // intentionally a no-op
    }

    /**
     * @return the tenantMultiOrgNodes
     */
    @Override
    public List<MultiOrgNode> getTenantMultiOrgNodes() {
        return tenantMultiOrgNodes;
    }

    @Override
    public void setTenantMultiOrgNodes(List<MultiOrgNode> tenantMultiOrgNodes) {
        this.tenantMultiOrgNodes = tenantMultiOrgNodes;
    }

    @Override
    public final boolean getDeleted() {
        return deleted;
    }

    /** Alternate getter for boolean property naming. */
    @Override
    public final boolean isDeleted() {
        return deleted;
    }

    @Override
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public Short getLockVersion() {
        return lockVersion;
    }

    @Override
    public void setLockVersion(Short value) {
        lockVersion = value;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    @Override
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    @Override
    public Class getNoteClass() {
        return RuleItemNoteImpl.class;
    }

    /**
     * @return Returns the ruleDependencies.
     */
    @Override
    public Set getRuleDependencies() {
        // A null field yields a new empty set each time, so adding to that result does not record
        // a dependency; setRuleDependencies or setRuleDependenciesFromIds store them.
        return ruleDependencies == null ? new HashSet() : ruleDependencies;
    }

    @Override
    public List getRuleDependencyList() {
        return new ArrayList(getRuleDependencies());
    }

    /**
     * @return Returns the weakDependencies.
     */
    @Override
    public Collection<RuleItemListEntry> getWeakDependencies() {
        return weakDependencies;
    }

    @Override
    public void setWeakDependencies(Collection<RuleItemListEntry> weakDependencies) {
        this.weakDependencies = weakDependencies;
    }

    /**
     * @param ruleDependencies The ruleDependencies to set.
     */
    @Override
    public void setRuleDependencies(Set ruleDependencies) {
        this.ruleDependencies = ruleDependencies;
    }

    @Override
    public void setRuleDependencyList(List ruleDependencies) {
        // A null list becomes an empty set rather than null, unlike setRuleDependencies, which
        // stores null as given.
        this.ruleDependencies = new HashSet(ruleDependencies == null ? new ArrayList() : ruleDependencies);
    }

    @Override
    public void setRuleDependenciesFromIds(List preReqIdList) {

        // A null list clears the dependencies to null, after which getRuleDependencies reports an
        // empty set.
        if (preReqIdList == null) {
            ruleDependencies = null;

        } else {

            Iterator depends = preReqIdList.iterator();

            // The field is cleared before parsing, so if an id fails to parse the rule is left
            // with no dependencies rather than its old set.
            setRuleDependencies(null);

            Set dependencies = new HashSet();

            while (depends.hasNext()) {
                // ids come as Integers or as Strings that may contain '#' characters
                Object intOrStr = depends.next();
                // Example: "#42" loses its '#' characters and becomes 42, while an Integer 42 is
                // used as is; any other element type fails the String cast.
                Integer baseRuleId = (intOrStr instanceof Integer) ? (Integer) intOrStr
                        : new Integer(((String) intOrStr).replaceAll("#", ""));
                // Each id gets a fresh RuleDependency bean carrying only the base rule id.
                RuleDependency edge = (RuleDependency) RulesBeanConfig.getRulesBeanFactory().getBean(RuleDependency.class);
                edge.setBaseRuleId(baseRuleId);
                dependencies.add(edge);
            }

            setRuleDependencies(dependencies);
        }
    }

    @Override
    public List getRuleDependenciesAsIds() {
        List idList = new ArrayList();
        // Every element must be a RuleDependency; a null field gives an empty list through
        // getRuleDependencies.
        Iterator it = getRuleDependencies().iterator();
        while (it.hasNext()) {
            idList.add(((RuleDependency) it.next()).getBaseRuleId());
        }
        return idList;
    }

    /**
     * @return the workflowOrder
     */
    @Override
    public int getWorkflowOrder() {
        return workflowOrder;
    }

    /**
     * @param workflowOrder the workflowOrder to set
     */
    public void setWorkflowOrder(int workflowOrder) {
        this.workflowOrder = workflowOrder;
    }

    /**
     * @return the alertReason
     */
    @Override
    public String getAlertReason() {
        return alertReason;
    }

    /**
     * @param alertReason the alertReason to set
     */
    @Override
    public void setAlertReason(String alertReason) {
        this.alertReason = alertReason;
    }

    /**
     * Sets the "exit rules" attribute.
     *
     * @param actionExitRules the ActionExitRules to set
     */
    @Override
    public void setActionExitRules(Boolean actionExitRules) {
        this.actionExitRules = actionExitRules;
    }

    /**
     * Returns the "exit rules" attribute.
     */
    @Override
    public Boolean getActionExitRules() {
        return actionExitRules;
    }

    /**
     * Sets the rule execution order type.
     *
     * @param orderType the execution order type to set
     */
    @Override
    public void setExecutionOrderType(Integer orderType) {
        this.ruleExecutionOrderType = orderType;
    }

    /**
     * Returns the rule execution order type.
     */
    @Override
    public Integer getExecutionOrderType() {
        return ruleExecutionOrderType;
    }

    /**
     * Sets the rule execution order priority.
     *
     * @param ruleOrderPriority the execution order priority to set
     */
    @Override
    public void setExecutionOrderPriority(Integer ruleOrderPriority) {
        this.ruleExecutionOrderPriority = ruleOrderPriority;
    }

    /**
     * Returns the rule execution order priority; the default priority for main rules or when none is set.
     */
    @Override
    public Integer getExecutionOrderPriority() {
        // Main rules report the default priority of 0 whatever was set. Examples: type -1 with
        // priority 5 gives 5, type 0 with priority 5 gives 0, and any type with no priority gives
        // 0.
        return ruleExecutionOrderPriority == null || ruleExecutionOrderType == RuleItemImpl.MAIN_RULE_EXECUTION_ORDER_TYPE
                ? RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY : ruleExecutionOrderPriority;
    }

    /**
     * Returns collected validity issues.
     */
    @Override
    public Set<String> getImportMessages() {
        return importMessages;
    }

    /**
     * Bulk-assigns collected validity issues.
     */
    @Override
    public void setImportMessages(Set<String> importMessages) {
        this.importMessages = importMessages;
    }

    /**
     * Adds an issue to the collection of import messages.
     */
    @Override
    public void addImportMessage(String importMessage) {
        // Adds into whatever set the field holds; with the default TreeSet a repeated message is
        // stored once.
        importMessages.add(importMessage);
    }

    @Override
    public String getExecutionOrderTypeNamePrefix() {
        // The switch unboxes getExecutionOrderType, so the type must be set before this is called.
        // -1, 0 and 1 map to prefixes, and any other value gives "unknown type ".
        switch (getExecutionOrderType()) {
        default:
            return "unknown type ";
        case -1:
            return "pre-";
        case 0:
            return "main dependency ";
        case 1:
            return "post-";
        }
    }

    @Override
    public Long getBusinessUnitId() {
        return businessUnitId;
    }

    @Override
    public void setBusinessUnitId(Long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    @Override
    public BusinessUnitItem getBusinessUnitItem() {
        return businessUnitItem;
    }

    @Override
    public void setBusinessUnitItem(BusinessUnitItem businessUnitItem) {
        this.businessUnitItem = businessUnitItem;
    }

    @Override
    public List<RuleFiredSlot> getRuleFiredSlots() {
        return ruleFiredSlots;
    }

    @Override
    public void setRuleFiredSlots(List<RuleFiredSlot> slots) {
        ruleFiredSlots = slots;
        // The map is rebuilt from scratch on each call. slots must be a non-null list of
        // RuleFiredSlotImpl instances. When two slots share a tenant multi-org id, the later one
        // replaces the earlier in the map, while both stay in the list.
        ruleFiredSlotsByTenantMultiOrgId = new HashMap<Integer, RuleFiredSlotImpl>();
        Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator();
        while (it.hasNext()) {
            RuleFiredSlotImpl slot = (RuleFiredSlotImpl) it.next();
            ruleFiredSlotsByTenantMultiOrgId.put(slot.getTenantMultiOrgId(), slot);
        }
    }

    @Override
    public RuleFiredSlot getRuleFiredSlot(Integer tenantMultiOrgId) {
        // Looks up by tenant multi-org id in the map built by setRuleFiredSlots, which must have
        // run first; an id with no slot gives null.
        return (RuleFiredSlot) getRuleFiredSlotsByTenantMultiOrgId().get(tenantMultiOrgId);
    }

    @Override
    public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId() {
        return ruleFiredSlotsByTenantMultiOrgId;
    }

    @Override
    public String toString() {
        // Builds a single-line dump of the fields for logging and debugging.
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + id);
        sb.append(", lockVersion=" + lockVersion);
        sb.append(", baseRuleId=" + baseRuleId);
        sb.append(", version=" + version);
        sb.append(", ruleType=" + ruleType);
        sb.append(", workflowState=" + workflowState);
        sb.append(", workflowOrder=" + workflowOrder);
        sb.append(", multiOrgNodeId=" + multiOrgNodeId);
        sb.append(", tenantMultiOrgNodes=" + StringUtils.join(tenantMultiOrgNodes, " "));
        sb.append(", queueId=" + queueId);
        sb.append(", name=" + name);
        sb.append(", pendingApproval=" + pendingApproval);
        // Carriage returns are removed and line feeds replaced so multi-line text stays on one
        // output line; the code and alert reason fields are treated the same way.
        sb.append(
                ", description=" + (description == null ? "null" : description.replaceAll("\r", "").replaceAll("\n", "\\n")));
        sb.append(", code=" + (code == null ? "null" : code.replaceAll("\r", "").replaceAll("\n", "\\n")));
        sb.append(", keywords=" + keywords);
        // User names are trimmed only in this output; the stored values keep their padding.
        sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : null));
        sb.append(", checkoutTime=" + checkoutTime);
        sb.append(", createUser=" + (createUser != null ? createUser.trim() : null));
        sb.append(", createTimestamp=" + createTimestamp);
        sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
        sb.append(", deleted=" + deleted);
        sb.append(", transactions=" + StringUtils.toString(transactions));

        // Each fired slot is printed as its tenant multi-org id and slot id rather than the whole
        // slot.
        if (ruleFiredSlots == null) {
            sb.append(", ruleFiredSlots=null");
        } else {
            Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator();
            while (it.hasNext()) {
                RuleFiredSlot slot = (RuleFiredSlot) it.next();
                sb.append(", ruleFiredSlot[" + slot.getTenantMultiOrgId() + "].slot =" + slot.getId());
            }
        }

        sb.append(", ruleComponents=" + getComponents());
        sb.append(", ruleVariables=" + ruleVariables);
        sb.append(", dateDeployed=" + dateDeployed);
        sb.append(", lastNote=" + lastNote);
        sb.append(", nextToLastNote=" + nextToLastNote);
        // Goes through getRuleDependencyList, so a null field prints as an empty join here, while
        // the next line prints the raw field.
        sb.append(", ruleDependencyList=" + StringUtils.join(getRuleDependencyList(), " "));
        sb.append(", ruleDependencies=" + ruleDependencies);
        sb.append(", weakDependencies=" + weakDependencies);
        sb.append(", alertTypeCode=" + alertTypeCode);
        sb.append(", alertReason=" + (alertReason == null ? "null" : alertReason.replaceAll("\r", "").replaceAll("\n", "\\n")));
        sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : null));

        sb.append(", actionExitRules=" + actionExitRules);
        // Uses the getters, so the printed priority is the derived one from
        // getExecutionOrderPriority, not the raw field.
        sb.append(", ruleExecutionOrderType=" + getExecutionOrderType());
        sb.append(", ruleExecutionOrderPriority=" + getExecutionOrderPriority());

        sb.append(", templateTexts=" + StringUtils.toString(templateTexts));
        sb.append(", templateRows=" + StringUtils.toString(templateRows));

        return sb.toString();
    }

    /**
     * Display labels for the three order types, kept by the LinkedHashMap in pre, main, post
     * order. The anonymous subclass fills itself in an instance initializer and declares its own
     * serialVersionUID because LinkedHashMap is Serializable.
     */
    public static final Map ORDER_TYPES = new LinkedHashMap() {
        private static final long serialVersionUID = 7238300174620598318L;
        {
            put(new Integer(PRE_RULE_EXECUTION_ORDER_TYPE.intValue()), "Pre-Rule (priority order)");
            put(new Integer(MAIN_RULE_EXECUTION_ORDER_TYPE.intValue()), "Main-Rule (dependency order)");
            put(new Integer(POST_RULE_EXECUTION_ORDER_TYPE.intValue()), "Post-Rule (priority ordered)");
        }
    };
}
