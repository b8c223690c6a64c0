/*
 * Holds one fraud rule's persisted state and exposes it through getters and setters, with Jackson
 * annotations renaming or hiding some properties in its JSON form. The state covers code, workflow
 * state, revision and lock counters, audit users and times, used variables, prerequisite rules,
 * per-tenant fired slots and guided-rule expressions. Rule code always passes through setCode,
 * which normalizes line endings and strips trailing whitespace; for guided rules, getCode rebuilds
 * the code from the ExpressionList on every call. Variables and dependencies can be rebuilt from
 * ID strings or lists using beans from the rules bean factory. setRuleFiredSlots builds the
 * per-tenant lookup map that getRuleFiredSlot reads, so slots must be set before any lookup.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidationException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RulesBeanConfig;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Jackson writes the names listed in the order annotation first, in that order, and the remaining
 * detected properties after them; the field-level JsonProperty annotations below supply several of
 * the external names used here.
 */
@JsonAutoDetect
@JsonPropertyOrder({"version", "id", "baseRuleId'", "revision", "name", "description", "ruleTypeName", "state",
        "transactionTypeId", "transactionAcronym", "alertReason", "alertTypeId", "guidedRule", "businessUnitName",
        "businessUnitId", "multiOrgNodeId", "executionOrderType", "executionOrderPriority", "ruleCode", "createUser",
        "creteTimestamp", "lastUpdateUser", "lastUpdateTimestamp", "lastUpdateNumber"})
/**
 * Rule Repository Item base implementation.
 */
public class RuleItemImpl extends AbstractPersistedEntity implements
        RuleItem, NotableItem {


    private static final long serialVersionUID = 3689915067508667699L;
    // Schema marker serialized as "version" and fixed at 1; it is separate from the rule's own
    // revision counter, which the field below serializes as "revision".
    @JsonProperty("version")
    private int restSchemaVersion = 1;


    private Integer id;

    // Rule revision, which the constructor starts at 1; toString prints it as "version" even
    // though JSON calls it "revision".
    @JsonProperty("revision")
    private int version;

    private com.ralnoro.finserv.creditfraud.rules.domain.RuleType ruleType;

    // The workflow is stored as its string form: setWorkflow writes Workflow.getState() here, and
    // getWorkflow parses it back with Workflow.fromString.
    @JsonProperty("state")
    private String workflowState;

    private int workflowOrder;

    private String name;

    private Boolean pendingApproval;

    private String description;

    private String code;

    private String keywords;

    @JsonIgnore
    private String checkoutUser;
    @JsonIgnore
    private Date checkoutTime;

    private String createUser;

    private Date createTimestamp;

    private String lastUpdateUser;

    private Date lastUpdateTimestamp;

    // Optimistic-lock counter, exposed in JSON as "lastUpdateNumber"; the constructor starts it at
    // 0.
    @JsonProperty("lastUpdateNumber")
    private Short lockVersion;

    private boolean deleted;

    // Starts at 0 rather than null, so getBaseRuleId returns a value even before a setter replaces
    // it.
    private Integer baseRuleId = new Integer(0);

    private Integer queueId;

    // Stored as a code but named "alertTypeId" in the JSON output.
    @JsonProperty("alertTypeId")
    private String alertTypeCode;

    // 0 and -1 mean no specific multi org node
    private Integer multiOrgNodeId;

    // Only stored and printed by toString; no other method in this class reads it.
    private List<MultiOrgNode> tenantMultiOrgNodes;

    /** set of variables used in the rule code. */
    private Set<RuleVariable> ruleVariables;
    private Integer transactionTypeId;
    private String transactionTypeLabel;
    private Date dateDeployed;
    private SystemNote lastNote;
    private SystemNote nextToLastNote;
    private RuleSyntaxChecker checker;
    private List<String> templateTexts;
    private List<Map<String, Object>> templateRows;
    // Raw set of RuleDependency beans; the dependency getters replace null with an empty set on
    // first access.
    private Set ruleDependencies;
    // Starts as an empty list, so getWeakDependencies returns non-null until a caller sets null.
    private Collection weakDependencies = new ArrayList();

    private String alertReason;
    // Defaults to false for every new rule.
    private Boolean actionExitRules = new Boolean(false);
    private Integer ruleExecutionOrderType;
    // Integer mirrors of the RuleExecutionOrderType ids (-1, 0, 1); getExecutionOrderPriority
    // compares the stored type against the main value.
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;

    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;
    private Integer ruleExecutionOrderPriority;
    // A TreeSet keeps import messages sorted and without duplicates, e.g. adding "b", "a", "b"
    // leaves [a, b]; because it uses natural ordering it throws NullPointerException on a null
    // message.
    private Set<String> importMessages = new TreeSet<String>();

    // setCode uses CRLF and LF to normalize line breaks; the trailing-whitespace pattern removes
    // spaces and tabs at the end of each line.
    private static final String CRLF = "\r\n";
    private static final String LF = "\n";
    private static final String TRAILING_WHITESPACE = "\\s*$";

    //business unit information for this rule
    private Long businessUnitId;
    private BusinessUnitItem businessUnitItem;

    //rule fires in multiple tenants: a list of tenant/slot pairs
    private List<RuleFiredSlot> ruleFiredSlots;

    //the slots above, keyed by tenant multi org id
    private Map<Integer, RuleFiredSlotImpl> ruleFiredSlotsByTenantMultiOrgId;

    //fields for the guided/expression builder
    private ExpressionList expressions;
    private Boolean guidedRule = false;
    private List<Integer> usedLookupLists;
    private TransactionDefinition transactionType;

    /**
     * Types of rule execution order.
     */
    public static enum RuleExecutionOrderType {
        /**
         * The ids match the PRE/MAIN/POST integer constants above, so the integer and enum forms
         * of the type can be used interchangeably.
         */
        PRE_RULE(-1, "PreRule"), MAIN_RULE(0, "MainRule"), POST_RULE(1, "PostRule");

        private final int id;
        private final String name;

        RuleExecutionOrderType(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        /**
         * A LinkedHashMap keeps declaration order, giving {-1=PreRule, 0=MainRule, 1=PostRule}.
         */
        public static Map<Integer, String> toMap() {
            Map<Integer, String> ret = new LinkedHashMap<Integer, String>();
            RuleExecutionOrderType[] values = values();
            for (RuleExecutionOrderType orderTypes : values) {
                ret.put(Integer.valueOf(orderTypes.id), orderTypes.name);
            }
            return ret;
        }

        /**
         * Overload of the generated valueOf(String) that maps an id to a constant; any id with no
         * match falls back to MAIN_RULE, e.g. valueOf(5) returns MAIN_RULE. Ids are distinct, so
         * at most one constant matches even though the loop does not stop early.
         */
        public static RuleExecutionOrderType valueOf(int id) {
            RuleExecutionOrderType ret = MAIN_RULE;
            RuleExecutionOrderType[] values = values();
            for (RuleExecutionOrderType value : values) {
                if (value.id == id) {
                    ret = value;
                }
            }
            return ret;
        }
    }


    // Looks up the "multiorgService" bean from the application registry on each call; the result
    // is not cached in this object.
    private MultiOrgService multiOrgService() {
        return (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    }

    // New rules start in CODING (which leaves queueId alone), not pending approval, main execution
    // order with priority 0, lock counter 0, revision 1 and an empty RuleTypeImpl.
    public RuleItemImpl() {
        super();
        setWorkflow(Workflow.CODING);
        setPendingApproval(Boolean.FALSE);
        setExecutionOrderPriority(DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        setExecutionOrderType(RuleExecutionOrderType.MAIN_RULE);
        setLockVersion((short) 0);
        setVersion(1);
        ruleType = new RuleTypeImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public Date getCheckoutTime() {
        return checkoutTime;
    }

    @Override
    @JsonIgnore
    public long getCheckoutTimeUtcMillis() {
        return DateRanger.getUtcMillis(this.checkoutTime);
    }

    /**
     * {@inheritDoc}
     */
    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public String getCheckoutUser() {
        return checkoutUser;
    }

    /**
     * {@inheritDoc}
     */
    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCode() {
        // For guided rules the stored code is regenerated from the expressions on every call,
        // overwriting whatever setCode stored; with no expressions the code becomes null.
        // Non-guided rules return the stored value unchanged.
        if (this.guidedRule) {
            if (expressions == null) {
                setCode(null);
            } else {
                String sasCode = null;
                try {
                    sasCode = expressions.toSasCode();
                    // Goes through setCode so the generated text gets the same line-ending and
                    // whitespace normalization as hand-written code.
                    setCode(sasCode);
                } catch (ServiceException e) {
                    // The generation failure is rethrown as ValidationException, which must be
                    // unchecked because getCode declares no exceptions.
                    throw new ValidationException(e.getLocalizedMessage(), e);
                }
            }
        }
        return this.code;
    }

    /**
     * {@inheritDoc}
     */
    public void setCode(String code) {
        // Normalizes code before storing it: "a \r\nb\t" becomes "a \nb\t", splits into ["a ",
        // "b\t"], is trimmed to ["a", "b"] and is stored as "a\nb". String.split drops trailing
        // empty strings, so trailing blank lines disappear ("x\n\n" becomes "x"). A lone "\r" is
        // not treated as a line break. Null is stored as is.
        if (code == null) {
            this.code = code;
        } else {
            String codeLines[] = code.replaceAll(CRLF, LF).split(LF);
            for (int i = 0; i < codeLines.length; i++) {
                codeLines[i] = codeLines[i].replaceAll(TRAILING_WHITESPACE, "");
            }
            this.code = StringUtils.join(codeLines, LF);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public Boolean isPendingApproval() {
        // Hidden from JSON, so the pendingApproval property reaches JSON through
        // getPendingApproval.
        return pendingApproval;
    }

    public Boolean getPendingApproval() {
        return isPendingApproval();
    }

    /**
     * {@inheritDoc}
     */
    public void setPendingApproval(Boolean pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getQueueId() {
        return queueId;
    }

    /**
     * {@inheritDoc}
     */
    public void setQueueId(Integer queueId) {
        this.queueId = queueId;
    }

    @Override
    @JsonIgnore
    public String getAlertTypeCode() {
        return alertTypeCode;
    }

    @Override
    public void setAlertTypeCode(String alertTypeCode) {
        this.alertTypeCode = alertTypeCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWorkflowState() {
        return this.workflowState;
    }

    /**
     * {@inheritDoc}
     */
    public void setWorkflowState(String value) {
        this.workflowState = value;
    }

    /**
     * {@inheritDoc}
     */
    public Workflow getWorkflow() {
        // Parses the stored string on each call, so a state string set directly through
        // setWorkflowState has to be one that Workflow.fromString understands.
        return Workflow.fromString(workflowState);
    }

    /**
     * {@inheritDoc}
     */
    public void setWorkflow(Workflow workflow) {
        // Moving a rule to TRASH or ARCHIVE removes it from its queue; every other state keeps
        // queueId as it is.
        if (workflow == Workflow.TRASH || workflow == Workflow.ARCHIVE) {
            setQueueId(null);
        }
        workflowState = workflow.getState();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<Component> getComponents() {
        // Components come from the transaction type, and only when it has component ids; otherwise
        // a new empty list is returned, so adding to that list changes nothing in the rule.
        if (transactionType != null && transactionType.getComponentIds() != null) {
            return transactionType.getComponents();
        } else {
            return new ArrayList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTransactionTypeLabel() {
        // Derived from the transaction type's description and never null: an empty string is
        // returned when no transaction type is set.
        return this.transactionType != null ? transactionType.getDesc() : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<RuleVariable> getUsedVariables() {
        // Returns the stored set itself, which can be null, not a copy; changes a caller makes to
        // it change the rule's variables.
        getUsedVariableList();
        return ruleVariables;
    }

    /**
     * {@inheritDoc}
     */
    public List<RuleVariable> getUsedVariableList() {
        // Returns a new list copied from the set, or an empty list when no variables are set, so
        // the result is never null.
        return (ruleVariables != null) ?
                new ArrayList<RuleVariable>(ruleVariables) :
                new ArrayList<RuleVariable>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getUsedVariableIds() {
        // The raw set may hold RuleVariable objects or other elements; anything that is not a
        // RuleVariable is cast to Symbol, and its segment field id is used as the variable id.
        Set vars = getUsedVariables();
        List ids = new ArrayList();
        if (vars != null) {
            for (Iterator it = vars.iterator(); it.hasNext();) {
                Object var = it.next();
                if (var instanceof RuleVariable) {
                    ids.add(((RuleVariable) var).getVariableId());
                } else {
                    ids.add(new Integer(((Symbol) var).getSegmentFieldId()));
                }
            }
        }
        return ids;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<RuleVariable> getUpdatedVariables() {
        // Keeps only variables whose update indicator is "1". Returns a new set that is empty
        // rather than null when there are no variables.
        Set updatedVars = new HashSet();
        if (getUsedVariables() != null) {
            for (Iterator it = ruleVariables.iterator(); it.hasNext();) {
                RuleVariable var = (RuleVariable) it.next();
                if ("1".equals(var.getUpdateInd())) {
                    updatedVars.add(var);
                }
            }
        }
        return updatedVars;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getUpdatedVariableList() {
        Set vars = getUpdatedVariables();
        return vars != null ?
                new ArrayList(vars) :
                new ArrayList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getUpdatedVariableIds() {
        Set vars = getUpdatedVariables();
        List ids = new ArrayList();
        if (vars != null) {
            for (Iterator it = vars.iterator(); it.hasNext();) {
                ids.add(((RuleVariable) it.next()).getVariableId());
            }
        }
        return ids;
    }

    /**
     * {@inheritDoc}
     */
    public void setUsedVariables(Set ruleVariables) {
        this.ruleVariables = ruleVariables;
    }

    /**
     * {@inheritDoc}
     */
    public void setUsedVariableList(List ruleVariables) {
        this.ruleVariables = new HashSet<RuleVariable>(ruleVariables);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUsedAndChangedVariables(String usedVariableIds, String changedVariableIds) {
        // Rebuilds the whole variable set from space-separated id strings. For example, used "10
        // 20 30" with changed "20" gives three variables with ids 10, 20 and 30 and update
        // indicators "0", "1" and "0". Changed ids that do not appear in the used ids are ignored.
        // A non-numeric used token makes new Integer throw NumberFormatException.
        Set changedVars = new HashSet();
        if (!StringUtil.isEmptyIgnoreSpace(changedVariableIds)) {
            // Split on single spaces after trimming, so doubled spaces create empty tokens; these
            // never equal a used id and are harmless.
            for (Iterator it = Arrays.asList(changedVariableIds.trim().split(" ")).iterator(); it.hasNext();) {
                changedVars.add(it.next());
            }
        }
        Set variables = new HashSet();
        if (!StringUtil.isEmptyIgnoreSpace(usedVariableIds)) {
            // StringTokenizer skips runs of spaces, so "10  20" yields just the tokens 10 and 20.
            StringTokenizer strtok = new StringTokenizer(usedVariableIds, " ");
            String usedVariableId;
            while (strtok.hasMoreTokens()) {
                usedVariableId = strtok.nextToken();
                // Each variable instance comes from the rules bean factory rather than a
                // constructor.
                RuleVariable variable = (RuleVariable) RulesBeanConfig.getRulesBeanFactory().getBean(RuleVariable.class);
                variable.setVariableId(new Integer(usedVariableId));
                variable.setUpdateInd(changedVars.contains(usedVariableId) ? "1" : "0");
                variables.add(variable);
            }
        }
        setUsedVariables(variables);
    }

    /**
     * {@inheritDoc}
     */
    public int getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public String getShortDescription() {
        // Formats the "shortDescription" resource of this class with the rule name as its
        // argument.
        return ResourceFactory.getFormattedString(RuleItemImpl.class, "shortDescription", getName());
    }

    /**
     * Returns the rule type that was set.
     *
     * @return
     * rule type
     */
    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * Sets the rule type.
     *
     * @param ruleType rule type
     */
    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getBaseRuleId() {
        return baseRuleId;
    }

    /**
     * {@inheritDoc}
     */
    public void setBaseRuleId(Integer identifier) {
        baseRuleId = identifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDateDeployed() {
        return dateDeployed;
    }

    @Override
    public long getDateDeployedUtcMillis() {
        return DateRanger.getUtcMillis(this.dateDeployed);
    }

    /**
     * Set the date that this rule was deployed.  Watch out: this date is set
     * at the rule level - not by tenant.
     *
     * @param dateDeployed date that this rule was deployed
     */
    public void setDateDeployed(Date dateDeployed) {
        this.dateDeployed = dateDeployed;
    }

    /**
     * {@inheritDoc}
     */
    public RuleSyntaxChecker getChecker() {
        return checker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setChecker(RuleSyntaxChecker checker) {
        this.checker = checker;
    }

    /**
     * Returns a list of texts (suggestion templates) used with the rule code.
     *
     * @return List of strings that are suggestion templates.
     */
    public List<String> getTemplateTexts() {
        return templateTexts;
    }

    public void setTemplateTexts(List<String> templateTexts) {
        this.templateTexts = templateTexts;
    }

    // Collects the "EXPRESSION_TEMPLATE_ID" value of each template row in row order. A row without
    // that key adds a null, and an empty list is returned when no rows are set.
    public List<Object> getTemplateIds() {
        List<Object> templateIds = new ArrayList();
        if (getTemplateRows() != null) {
            for (Map<String, Object> row : getTemplateRows()) {
                templateIds.add(row.get("EXPRESSION_TEMPLATE_ID"));
            }
        }
        return templateIds;
    }

    /**
     * Rows describing the used templates.
     *
     * @return rows representing used templates.
     */
    public List<Map<String, Object>> getTemplateRows() {
        return templateRows;
    }

    public void setTemplateRows(List<Map<String, Object>> templateRows) {
        this.templateRows = templateRows;
    }

    /**
     * {@inheritDoc}
     */
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(createTimestamp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public long getLastUpdateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the last note of the RuleItem.
     *
     * @return last note (transient) of the RuleItem. *
     */
    @Override
    public RuleRepositoryItemNote getLastNote() {
        return lastNote;
    }

    /**
     * Get the next to last note of the RuleItem.
     *
     * @return next to last note (transient) of the RuleItem. *
     */
    @Override
    public RuleRepositoryItemNote getNextToLastNote() {
        return nextToLastNote;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getMultiOrgNodeId() {
        return multiOrgNodeId;
    }

    /**
     * {@inheritDoc}
     */
    public void setMultiOrgNodeId(Integer multiOrgNodeId) {
        this.multiOrgNodeId = multiOrgNodeId;
    }

    /**
     * {@inheritDoc}
     *
     * @throws ServiceException thrown on multiOrg svc throwing issues.
     */
    @Override
    public MultiOrgNode getMultiOrgNode() throws ServiceException {
        // Null, 0 and -1 all mean no specific node and return null without calling the service;
        // any other id is looked up through the multi-org service on every call, which can throw
        // ServiceException.
        if (multiOrgNodeId == null ||
                multiOrgNodeId.intValue() == 0 ||
                multiOrgNodeId.intValue() == -1) {
            return null;
        } else {
            MultiOrgNode multiOrgNode = multiOrgService().getMultiOrgNode(multiOrgNodeId);
            return multiOrgNode;
        }
    }

    /**
     * Utility for setting the multi org id given a node.  Nodes without an id
     * are ignored.
     *
     * @param multiOrgNode tenant multi org node
     */
    @Override
    public void setMultiOrgNode(MultiOrgNode multiOrgNode) {
        // A null node or a node without an id leaves the current multiOrgNodeId in place rather
        // than clearing it.
        if (multiOrgNode != null && multiOrgNode.getId() != null) {
            setMultiOrgNodeId(multiOrgNode.getId());
        }
    }

    public List<MultiOrgNode> getTenantMultiOrgNodes() {
        return tenantMultiOrgNodes;
    }

    public void setTenantMultiOrgNodes(List<MultiOrgNode> tenantMultiOrgNodes) {
        this.tenantMultiOrgNodes = tenantMultiOrgNodes;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean getDeleted() {
        return deleted;
    }

    @JsonIgnore
    public final boolean isDeleted() {
        return getDeleted();
    }

    /**
     * {@inheritDoc}
     */
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * {@inheritDoc}
     */
    @JsonIgnore
    public Short getLockVersion() {
        return lockVersion;
    }

    /**
     * {@inheritDoc}
     */
    public void setLockVersion(Short value) {
        lockVersion = value;
    }

    /**
     * {@inheritDoc}
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * {@inheritDoc}
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getNoteClass() {
        return RuleItemNoteImpl.class;
    }

    /**
     * {@inheritDoc}
     */
    public Set getRuleDependencies() {
        // Never returns null: a null set is replaced with an empty HashSet, which is the live set,
        // so adding to it adds dependencies to the rule.
        getRuleDependencyList();
        if (ruleDependencies == null) {
            ruleDependencies = new HashSet();
        }
        return ruleDependencies;
    }

    /**
     * {@inheritDoc}
     */
    public List getRuleDependencyList() {
        // Also lazily creates the empty set, then returns a copy as a list, so changes to the list
        // do not reach the rule.
        if (ruleDependencies == null) {
            ruleDependencies = new HashSet();
        }
        return new ArrayList(ruleDependencies);
    }

    /**
     * {@inheritDoc}
     */
    public Collection getWeakDependencies() {
        return weakDependencies;
    }

    /**
     * {@inheritDoc}
     */
    public void setWeakDependencies(Collection<RuleItemListEntry> weakDependencies) {
        this.weakDependencies = weakDependencies;
    }

    /**
     * {@inheritDoc}
     */
    public void setRuleDependencies(Set ruleDependencies) {
        this.ruleDependencies = ruleDependencies;
    }

    /**
     * {@inheritDoc}
     */
    public void setRuleDependencyList(List ruleDependencies) {
        // Copies the list into a new HashSet, treating null as empty; duplicates collapse
        // according to the elements' equals.
        this.ruleDependencies = new HashSet(ruleDependencies == null ?
                new ArrayList() :
                ruleDependencies);
    }

    /**
     * {@inheritDoc}
     */
    public void setRuleDependenciesFromIds(List preReqIdList) {
        // Accepts Integer ids or String ids, with every "#" removed from strings before parsing,
        // e.g. "#42" gives 42; any other element type fails its String cast. Each id becomes a
        // RuleDependency bean whose base rule id is that id. A null list leaves the set null,
        // which the getters later turn into an empty set.
        if (preReqIdList == null) {
            ruleDependencies = null;
        } else {
            Iterator depends = preReqIdList.iterator();
            setRuleDependencies(null);
            Set dependencies = new HashSet();
            while (depends.hasNext()) {
                Object intOrStr = depends.next();
                Integer baseRuleId = intOrStr instanceof Integer ?
                        (Integer) intOrStr :
                        new Integer(((String) intOrStr).replaceAll("#", ""));
                RuleDependency edge = (RuleDependency) RulesBeanConfig.getRulesBeanFactory().getBean(RuleDependency.class);
                edge.setBaseRuleId(baseRuleId);
                dependencies.add(edge);
            }
            setRuleDependencies(dependencies);
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<Integer> getRuleDependenciesAsIds() {
        // Ids come out in HashSet iteration order, not the order they were supplied in; the call
        // through getRuleDependencies means this never sees a null set.
        List<Integer> idList = new ArrayList<Integer>();
        for (Iterator<RuleDependency> it = getRuleDependencies().iterator(); it.hasNext();) {
            idList.add(it.next().getBaseRuleId());
        }
        return idList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWorkflowOrder() {
        return workflowOrder;
    }

    /**
     * {@inheritDoc}
     */
    public void setWorkflowOrder(int workflowOrder) {
        this.workflowOrder = workflowOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlertReason() {
        return alertReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlertReason(String alertReason) {
        this.alertReason = alertReason;
    }

    public void setActionExitRules(Boolean actionExitRules) {
        this.actionExitRules = actionExitRules;
    }

    public Boolean getActionExitRules() {
        return actionExitRules;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExecutionOrderType(Integer orderType) {
        this.ruleExecutionOrderType = orderType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getExecutionOrderType() {
        return this.ruleExecutionOrderType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExecutionOrderPriority(Integer ruleOrderPriority) {
        this.ruleExecutionOrderPriority = ruleOrderPriority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getExecutionOrderPriority() {
        // Main rules always report the default priority 0, as does a null priority, and the stored
        // value is left untouched. For example, type 1 with priority 5 returns 5, but type 0 with
        // priority 5 returns 0.
        return (ruleExecutionOrderPriority == null || MAIN_RULE_EXECUTION_ORDER_TYPE.equals(ruleExecutionOrderType)) ?
                DEFAULT_RULE_EXECUTION_ORDER_PRIORITY :
                this.ruleExecutionOrderPriority;
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getImportMessages() {
        return importMessages;
    }

    /**
     * {@inheritDoc}
     */
    public void setImportMessages(Set<String> importMessages) {
        this.importMessages = importMessages;
    }

    /**
     * {@inheritDoc}
     */
    public void addImportMessage(String importMessage) {
        // Adds to whatever set is currently held, so this depends on importMessages not having
        // been set to null.
        importMessages.add(importMessage);
    }

    /**
     * {@inheritDoc}
     */
    public String getExecutionOrderTypeNamePrefix() {
        // Maps -1, 0 and 1 to "pre-", "main dependency " and "post-"; a null type or any other
        // value gives "unknown type ". The trailing space or hyphen is part of each prefix, so
        // callers append the next word directly.
        String ret;
        if (getExecutionOrderType() == null) {
            ret = "unknown type ";
        } else {
            switch (getExecutionOrderType().intValue()) {
                case -1:
                    ret = "pre-";
                    break;
                case 0:
                    ret = "main dependency ";
                    break;
                case 1:
                    ret = "post-";
                    break;
                default:
                    ret = "unknown type ";
            }
        }
        return ret;
    }

    @Override
    public Long getBusinessUnitId() {
        return this.businessUnitId;
    }

    @Override
    public void setBusinessUnitId(Long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    @Override
    public BusinessUnitItem getBusinessUnitItem() {
        return this.businessUnitItem;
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
        // Rebuilds the tenant lookup map on every call; the list must be non-null and hold
        // RuleFiredSlotImpl instances, because each element is cast. If two slots share a tenant
        // multi-org id, the later one in the list wins in the map while both stay in the list.
        this.ruleFiredSlots = slots;
        this.ruleFiredSlotsByTenantMultiOrgId = new HashMap<Integer, RuleFiredSlotImpl>();
        for (Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator(); it.hasNext();) {
            RuleFiredSlotImpl slot = (RuleFiredSlotImpl) it.next();
            ruleFiredSlotsByTenantMultiOrgId.put(
                    slot.getTenantMultiOrgId(),
                    slot);
        }
    }

    /**
     * Utility function to get the fired slot information for a given tenant.
     *
     * @param tenantMultiOrgId tenant Multi Org Id
     * @return slot - null if this rule does not fire for the given tenant
     */
    @Override
    public RuleFiredSlot getRuleFiredSlot(Integer tenantMultiOrgId) {
        // Returns null when the rule has no slot for the tenant. setRuleFiredSlots must have run
        // first, since the map stays null until then.
        return (RuleFiredSlot) getRuleFiredSlotsByTenantMultiOrgId().get(tenantMultiOrgId);
    }

    // Returns the map built by setRuleFiredSlots, which is null if slots were never set;
    // getRuleFiredSlots does not build it.
    public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId() {
        this.getRuleFiredSlots();
        return ruleFiredSlotsByTenantMultiOrgId;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Produces a one-line debug dump: carriage returns in description, code and alert reason
        // are removed and their line breaks are replaced. Calling getRuleDependencies here has a
        // side effect: a null dependency set becomes an empty set.
        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(id);
        sb.append(", lockVersion=").append(lockVersion);
        sb.append(", baseRuleId=").append(baseRuleId);
        sb.append(", version=").append(version);
        sb.append(", ruleType=").append(getRuleType());
        sb.append(", workflowState=").append(workflowState);
        sb.append(", workflowOrder=").append(workflowOrder);
        sb.append(", multiOrgNodeId=").append(multiOrgNodeId);
        sb.append(", tenantMultiOrgNodes=").append(StringUtils.join(tenantMultiOrgNodes, " "));
        sb.append(", queueId=").append(queueId);
        sb.append(", name=").append(name);
        sb.append(", pendingApproval=").append(pendingApproval);
        sb.append(", description=").append(description == null ? "null" : description.replaceAll("\r", "").replaceAll("\n", "\\n"));
        sb.append(", code=").append(code == null ? "null" : code.replaceAll("\r", "").replaceAll("\n", "\\n"));
        sb.append(", keywords=").append(keywords);
        sb.append(", checkoutUser=").append(checkoutUser != null ? checkoutUser.trim() : null);
        sb.append(", checkoutTime=").append(checkoutTime);
        sb.append(", createUser=").append(createUser != null ? createUser.trim() : null);
        sb.append(", createTimestamp=").append(createTimestamp);
        sb.append(", lastUpdateTimestamp=").append(lastUpdateTimestamp);
        sb.append(", deleted=").append(deleted);
        // Each slot is printed with its tenant multi-org id and its slot id; a null list is
        // printed as null instead.
        if (getRuleFiredSlots() == null) {
            sb.append(", ruleFiredSlots=null");
        } else {
            for (Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator(); it.hasNext();) {
                RuleFiredSlot slot = it.next();
                sb.append(", ruleFiredSlot[" + slot.getTenantMultiOrgId() + "].slot =" + slot.getId());
            }
        }
        sb.append(", ruleComponents=").append(getComponents());
        sb.append(", ruleVariables=").append(getUsedVariables());
        sb.append(", dateDeployed=").append(dateDeployed);
        sb.append(", lastNote=").append(lastNote);
        sb.append(", nextToLastNote=").append(nextToLastNote);
        sb.append(", ruleDependencyList=").append(StringUtils.join(getRuleDependencyList(), " "));
        sb.append(", ruleDependencies=").append(getRuleDependencies());
        sb.append(", weakDependencies=").append(weakDependencies);
        sb.append(", alertTypeCode=").append(alertTypeCode);
        sb.append(", alertReason=").append(alertReason == null ? "null" : alertReason.replaceAll("\r", "").replaceAll("\n", "\\n"));
        sb.append(", lastUpdateUser=").append(lastUpdateUser != null ? lastUpdateUser.trim() : null);
        sb.append(", actionExitRules=").append(actionExitRules);
        sb.append(", ruleExecutionOrderType=").append(getExecutionOrderType());
        // Prints the effective priority, so a main rule shows 0 whatever value is stored.
        sb.append(", ruleExecutionOrderPriority=").append(this.getExecutionOrderPriority());
        sb.append(", templateTexts=").append(StringUtils.toString(templateTexts));
        sb.append(", templateRows=").append(StringUtils.toString(getTemplateRows()));
        return sb.toString();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Boolean isGuidedRule() {
        return guidedRule;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setGuidedRule(Boolean guidedRule) {
        this.guidedRule = guidedRule;

    }

    /**
     * @inheritDoc
     */
    @Override
    public ExpressionList getRuleExpressions() {
        return expressions;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setRuleExpressions(ExpressionList expressions) {
        this.expressions = expressions;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setExpressionJson(String expJson) throws ExpressionException {
        // A null string leaves the current expressions unchanged; otherwise the JSON is parsed
        // into a new ExpressionList, and parse failures surface as ExpressionException.
        if (expJson != null) {
            expressions = ExpressionList.getExpressionListFromJson(expJson);
            setRuleExpressions(expressions);
        }
    }

    /**
     * @inheritDoc
     */
    @JsonIgnore
    @Override
    public String getExpressionJson() throws ExpressionException {
        // Returns null when no expressions are set; hidden from JSON output, which carries the
        // expressions through their own property.
        String ret = null;

        if (expressions != null) {
            ret = expressions.getJsonString();
        }

        return ret;
    }

    /**
     * The lookup values used by the guided rule
     *
     * @param lookupListUsed lookup values used by the guided rule
     */
    @Override
    public void setUsedLookupLists(List<Integer> lookupListUsed) {
        this.usedLookupLists = lookupListUsed;
    }

    /**
     * The lookup values used by the guided rule
     *
     * @return lookup values used by the guided rule
     */
    @Override
    public List<Integer> getUsedLookupLists() {
        return this.usedLookupLists;
    }

    @Override
    public TransactionDefinition getTransactionType() {
        return this.transactionType;
    }

    @Override
    public void setTransactionType(TransactionDefinition transactionType) {
        this.transactionType = transactionType;
    }

    public static void main(String[] args) throws JsonGenerationException, JsonMappingException, IOException, ServiceException, ExpressionException {

    }

    // Stores only the enum's integer id, so getExecutionOrderType returns -1, 0 or 1 and not the
    // enum; the constructor uses this overload.
    public void setExecutionOrderType(RuleExecutionOrderType executionOrderType) {
        this.ruleExecutionOrderType = executionOrderType.getId();
    }

    //sets the business unit id and item from the given business unit
    public void setBusinessUnit(BusinessUnit bu) {
        // A null unit leaves both business-unit fields as they were. Otherwise it sets the id and
        // builds a new BusinessUnitItem from the unit's id, name and root multi-org id, so
        // businessUnitId and the item's buId match.
        if (bu != null) {
            businessUnitId = bu.getId();
            businessUnitItem = new BusinessUnitItem();
            businessUnitItem.setBuId(bu.getId());
            businessUnitItem.setBuName(bu.getName());
            businessUnitItem.setRootMultiOrgId(bu.getRootMultiOrgId());
        }
    }
}
