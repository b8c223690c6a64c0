/*
 * Holds one rule's list-view data: identity and version, workflow and checkout state, audit users
 * and timestamps, multi-org placement, execution ordering, alert fields and an optional note,
 * filled by one of three constructors or by setters and read back through the RuleItemListEntry
 * getters. Several getters derive values instead of returning a field: the short description, the
 * 'baseRuleId.version' rule id, the UTC-millisecond forms of the dates, the combined multi-org
 * node text and an execution priority that falls back to a default. ORDER_TYPES maps the three
 * execution order type constants to display labels. toString prints every field on one line for
 * logs.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Mutable bean with no validation; apart from setBuildId, each setter stores its argument
 * unchanged. Fields not passed to the chosen constructor stay null, except version, which is 0,
 * and baseRuleId. Jackson auto-detects its getters, and because the class is Serializable every
 * non-transient field, including the raw ruleDependencies list and its elements, must be
 * serializable for Java serialization to succeed.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
@JsonAutoDetect
public class RuleItemListEntryImpl implements RuleItemListEntry, Serializable {

    // Changing this value makes previously serialized instances fail to deserialize.
    private static final long serialVersionUID = 2171639487372039706L;
    private Integer id;
    // Primitive, so it is 0 when unset and never null; getRuleId uses it as the part after the
    // dot.
    private int version;
    private String ruleTypeName;
    private String workflowState;
    private String name;
    // Boxed, so it can hold null as well as true and false; see isPendingApproval.
    private Boolean pendingApproval;
    private String description;
    private String transactionAcronym;
    private String keywords;
    private String checkoutUser;
    private Date checkoutTime;
    private String createUser;
    private Date createTimestamp;
    private String lastUpdateUser;
    private Date lastUpdateTimestamp;
    private String alertReason;
    private String alertTypeCode;
    private Short lockVersion;
    // Defaults to 0, so an entry built with the no-argument constructor yields a rule id such as
    // '0.0'; the other constructors overwrite it, possibly with null.
    private Integer baseRuleId = new Integer(0);
    private String multiOrgLabel;
    private String multiOrgNodeName;
    private String multiOrgNodeKey; // organizational key

    // These Integer constants are compared with equals in getExecutionOrderPriority and serve as
    // keys of ORDER_TYPES; DEFAULT_RULE_EXECUTION_ORDER_PRIORITY is what that getter returns for
    // main rules and for a null priority.
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;
    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;

    private Integer executionOrderType; // -1 indicates pre-rule processing, 0 is main rule, 1 indicates
    // post-rule processing
    private Integer executionOrderPriority;
    private String transactionTableName;
    private List ruleDependencies; // rule dependencies

    // Set only through setDateDeployed; no constructor takes it.
    private Date dateDeployed;

    // The note fields are filled by the note constructor or by setBuildId; noteType holds a
    // resolved display label rather than the numeric code.
    private String noteType;
    private String noteUserText;
    private String noteCreateUser;
    private Date noteCreateTimestamp;

    /** Name of the business unit to which this rule belongs. */
    public String businessUnitName;

    // Leaves every field at its default so callers or frameworks can fill the entry through
    // setters.
    public RuleItemListEntryImpl() {

    }

    // Core constructor without note or alert data. Its parameter order differs from the other two:
    // multiOrgLabel comes last, after ruleDependencies, while the others take it right after
    // multiOrgNodeName, so arguments must be rematched by position when switching overloads.
    public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState, String name,
            Boolean pendingApproval, String description, String keywords, String checkoutUser, Date checkoutTime,
            String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp, Short lockVersion,
            Integer baseRuleId, String multiOrgNodeKey, String multiOrgNodeName, Integer executionOrderType,
            Integer executionOrderPriority, String transactionTableName, List ruleDependencies, String multiOrgLabel) {
        this.id = id;
        this.baseRuleId = baseRuleId;
        this.version = version;
        this.ruleTypeName = ruleTypeName;
        this.workflowState = workflowState;
        this.name = name;
        this.pendingApproval = pendingApproval;
        this.description = description;
        this.keywords = keywords;
        this.checkoutUser = checkoutUser;
        this.checkoutTime = checkoutTime;
        this.createUser = createUser;
        this.createTimestamp = createTimestamp;
        this.lastUpdateUser = lastUpdateUser;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lockVersion = lockVersion;
        this.baseRuleId = baseRuleId;
        this.multiOrgNodeKey = multiOrgNodeKey;
        this.multiOrgNodeName = multiOrgNodeName;
        this.multiOrgLabel = multiOrgLabel;
        this.executionOrderType = executionOrderType;
        this.executionOrderPriority = executionOrderPriority;
        this.transactionTableName = transactionTableName;
        // The list reference is stored as passed, so the caller and this entry share the same
        // list.
        this.ruleDependencies = ruleDependencies;
    }

    // Variant that also carries note data; noteCode itself is not stored but is turned into its
    // display label.
    public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState, String name,
            Boolean pendingApproval, String description, String keywords, String checkoutUser, Date checkoutTime,
            String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp, Short lockVersion,
            Integer baseRuleId, String multiOrgNodeKey, String multiOrgNodeName, String multiOrgLabel,
            Integer executionOrderType, Integer executionOrderPriority, String transactionTableName,
            List ruleDependencies, Integer noteCode, String noteUserText, String noteCreateUser,
            Date noteCreateTimestamp) {
        this.id = id;
        this.version = version;
        this.ruleTypeName = ruleTypeName;
        this.workflowState = workflowState;
        this.name = name;
        this.pendingApproval = pendingApproval;
        this.description = description;
        this.keywords = keywords;
        this.checkoutUser = checkoutUser;
        this.checkoutTime = checkoutTime;
        this.createUser = createUser;
        this.createTimestamp = createTimestamp;
        this.lastUpdateUser = lastUpdateUser;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lockVersion = lockVersion;
        this.baseRuleId = baseRuleId;
        this.multiOrgNodeKey = multiOrgNodeKey;
        this.multiOrgNodeName = multiOrgNodeName;
        this.multiOrgLabel = multiOrgLabel;
        this.executionOrderType = executionOrderType;
        this.executionOrderPriority = executionOrderPriority;
        this.transactionTableName = transactionTableName;
        this.ruleDependencies = ruleDependencies;

        // A null code leaves noteType null; otherwise the label is looked up under 'systemNote'
        // plus the code, e.g. code 3 looks up 'systemNote3', the same key scheme RuleItemNoteImpl
        // uses.
        if (noteCode != null) {
            this.noteType = ResourceFactory.getString(SystemNote.class, "systemNote" + noteCode);
        }
        this.noteUserText = noteUserText;
        this.noteCreateUser = noteCreateUser;
        this.noteCreateTimestamp = noteCreateTimestamp;
    }

    // Variant that adds alertReason and alertTypeCode to the core fields; it sets no note fields.
    public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState, String name,
            Boolean pendingApproval, String description, String keywords, String checkoutUser, Date checkoutTime,
            String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp, Short lockVersion,
            Integer baseRuleId, String multiOrgNodeKey, String multiOrgNodeName, String multiOrgLabel,
            Integer executionOrderType, Integer executionOrderPriority, String transactionTableName,
            List ruleDependencies, String alertReason, String alertTypeCode, Integer slotId, Integer slotRuleId) {
        this.id = id;
        this.baseRuleId = baseRuleId;
        this.version = version;
        this.ruleTypeName = ruleTypeName;
        this.workflowState = workflowState;
        this.name = name;
        this.pendingApproval = pendingApproval;
        this.description = description;
        this.keywords = keywords;
        this.checkoutUser = checkoutUser;
        this.checkoutTime = checkoutTime;
        this.createUser = createUser;
        this.createTimestamp = createTimestamp;
        this.lastUpdateUser = lastUpdateUser;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lockVersion = lockVersion;
        this.baseRuleId = baseRuleId;
        this.multiOrgNodeKey = multiOrgNodeKey;
        this.multiOrgNodeName = multiOrgNodeName;
        this.multiOrgLabel = multiOrgLabel;
        this.executionOrderType = executionOrderType;
        this.executionOrderPriority = executionOrderPriority;
        this.transactionTableName = transactionTableName;
        this.ruleDependencies = ruleDependencies;
        this.alertReason = alertReason;
        this.alertTypeCode = alertTypeCode;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getCheckoutTime()
     */
    @Override
    public Date getCheckoutTime() {
        return checkoutTime;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getCheckoutTimeUtcMillis()
     */
    @Override
    public long getCheckoutTimeUtcMillis() {
        // Delegates to DateRanger.getUtcMillis, as the other UtcMillis getters do for their own
        // date fields, giving clients a numeric form of the checkout time.
        return DateRanger.getUtcMillis(checkoutTime);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setCheckoutTime(java.util.Date)
     */
    @Override
    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getCheckoutUser()
     */
    @Override
    public String getCheckoutUser() {
        return checkoutUser;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setCheckoutUser(java.lang.String)
     */
    @Override
    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#isPendingApproval()
     */
    @Override
    @JsonIgnore
    public Boolean isPendingApproval() {
        // Returns the boxed value as stored, so it can be null and callers that unbox it must
        // check first. The JsonIgnore keeps this accessor out of the JSON, leaving
        // getPendingApproval as the pending-approval property.
        return pendingApproval;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getPendingApproval()
     */
    @Override
    public Boolean getPendingApproval() {
        // Delegates to isPendingApproval so both accessors report the same value.
        return isPendingApproval();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setPendingApproval(java.lang.Boolean)
     */
    @Override
    public void setPendingApproval(Boolean pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getWorkflowState()
     */
    @Override
    public String getWorkflowState() {
        return workflowState;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setWorkflowState(java.lang.String)
     */
    @Override
    public void setWorkflowState(String value) {
        // Changing the state also changes the result of isProductionRule and the text that
        // setBuildId writes.
        this.workflowState = value;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#isProductionRule()
     */
    @Override
    public boolean isProductionRule() {
        // Case-insensitive match with the literal on the left, so a null state yields false
        // instead of throwing; 'PRODUCTION' and 'production' both count.
        return "Production".equalsIgnoreCase(workflowState);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getVersion()
     */
    @Override
    public int getVersion() {
        return version;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setVersion(int)
     */
    @Override
    public void setVersion(int version) {
        // Also changes the part after the dot in getRuleId.
        this.version = version;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getShortDescription()
     */
    @Override
    public String getShortDescription() {
        // Descriptions over 40 characters are cut to their first 40 and get '...' appended, so a
        // 55-character text comes back as 43 characters; text that StringUtil.isEmpty treats as
        // empty, or that has at most 40 characters, is returned as is.
        if (!StringUtil.isEmpty(description) && (description.length() > 40)) {
            return description.substring(0, 40) + "...";
        }
        return description;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getBaseRuleId()
     */
    @Override
    public Integer getBaseRuleId() {
        return baseRuleId;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setBaseRuleId(java.lang.Integer)
     */
    @Override
    public void setBaseRuleId(Integer identifier) {
        // Changes the part before the dot in getRuleId; null is accepted and prints there as
        // 'null'.
        this.baseRuleId = identifier;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getDateDeployed()
     */
    @Override
    public Date getDateDeployed() {
        return dateDeployed;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getDateDeployedUtcMillis()
     */
    @Override
    public long getDateDeployedUtcMillis() {
        return DateRanger.getUtcMillis(dateDeployed);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setDateDeployed(java.util.Date)
     */
    @Override
    public void setDateDeployed(Date dateDeployed) {
        this.dateDeployed = dateDeployed;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getCreateTimestamp()
     */
    @Override
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getCreateTimestampUtcMillis()
     */
    @Override
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(createTimestamp);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setCreateTimestamp(java.util.Date)
     */
    @Override
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getCreateUser()
     */
    @Override
    public String getCreateUser() {
        return createUser;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setCreateUser(java.lang.String)
     */
    @Override
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getDescription()
     */
    @Override
    public String getDescription() {
        return description;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setDescription(java.lang.String)
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getTransactionAcronym()
     */
    @Override
    public String getTransactionAcronym() {
        return transactionAcronym;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setTransactionAcronym(java.lang.String)
     */
    @Override
    public void setTransactionAcronym(String transactionAcronym) {
        this.transactionAcronym = transactionAcronym;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getId()
     */
    @Override
    public Integer getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setId(java.lang.Integer)
     */
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getLastUpdateTimestamp()
     */
    @Override
    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getLastUpdateTimestampUtcMillis()
     */
    @Override
    public long getLastUpdateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setLastUpdateTimestamp(java.util.Date)
     */
    @Override
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getLastUpdateUser()
     */
    @Override
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setLastUpdateUser(java.lang.String)
     */
    @Override
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getLockVersion()
     */
    @Override
    public Short getLockVersion() {
        return lockVersion;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setLockVersion(java.lang.Short)
     */
    @Override
    public void setLockVersion(Short value) {
        this.lockVersion = value;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getKeywords()
     */
    @Override
    public String getKeywords() {
        return keywords;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setKeywords(java.lang.String)
     */
    @Override
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getRuleTypeName()
     */
    @Override
    public String getRuleTypeName() {
        return ruleTypeName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setRuleTypeName(java.lang.String)
     */
    @Override
    public void setRuleTypeName(String ruleTypeName) {
        this.ruleTypeName = ruleTypeName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getMultiOrgNodeKey()
     */
    @Override
    public String getMultiOrgNodeKey() {
        return multiOrgNodeKey;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setMultiOrgNodeKey(java.lang.String)
     */
    @Override
    public void setMultiOrgNodeKey(String multiOrgNodeKey) {
        this.multiOrgNodeKey = multiOrgNodeKey;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getMultiOrgLabel()
     */
    @Override
    public String getMultiOrgLabel() {
        return multiOrgLabel;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setMultiOrgLabel(java.lang.String)
     */
    @Override
    public void setMultiOrgLabel(String multiOrgLabel) {
        this.multiOrgLabel = multiOrgLabel;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getMultiOrgNodeName()
     */
    @Override
    public String getMultiOrgNodeName() {
        return multiOrgNodeName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setMultiOrgNodeName(java.lang.String)
     */
    @Override
    public void setMultiOrgNodeName(String multiOrgNodeName) {
        this.multiOrgNodeName = multiOrgNodeName;
    }

    // Builds a display form from the trimmed label and the trimmed key in parentheses, always
    // joined by one space: label ' East ' and key 'E1' give 'East (E1)', a null key gives 'East '
    // with a trailing space, and both null give a single space. multiOrgNodeName plays no part
    // here.
    public String getMultiOrgNode() {
        return ((multiOrgLabel != null) ? (multiOrgLabel.trim()) : "") + " "
                + ((multiOrgNodeKey != null) ? ("(" + (multiOrgNodeKey.trim()) + ")") : "");
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setExecutionOrderType(java.lang.Integer)
     */
    @Override
    public void setExecutionOrderType(Integer orderType) {
        // Any Integer is stored; only -1, 0 and 1 have labels in ORDER_TYPES, and only 0 changes
        // what getExecutionOrderPriority returns.
        this.executionOrderType = orderType;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getExecutionOrderType()
     */
    @Override
    public Integer getExecutionOrderType() {
        return executionOrderType;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setExecutionOrderPriority(java.lang.Integer)
     */
    @Override
    public void setExecutionOrderPriority(Integer executionOrderPriority) {
        // A value stored here is masked by getExecutionOrderPriority while the type is main, but
        // it is kept and reappears if the type changes.
        this.executionOrderPriority = executionOrderPriority;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getExecutionOrderPriority()
     */
    @Override
    public Integer getExecutionOrderPriority() {
        // Returns the stored priority only when it is non-null and the type is not the main type;
        // main rules run in dependency order per ORDER_TYPES, so they report the default.
        // Examples: type 1 with priority 5 gives 5, type 0 with priority 5 gives 0, a null type
        // with priority 5 gives 5, and any null priority gives 0.
        if ((this.executionOrderPriority != null) && !MAIN_RULE_EXECUTION_ORDER_TYPE.equals(this.executionOrderType)) {
            return executionOrderPriority;
        } else {
            return DEFAULT_RULE_EXECUTION_ORDER_PRIORITY;
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getRuleDependencies()
     */
    @Override
    public List getRuleDependencies() {
        // Returns the held list itself, so changes the caller makes to it show up in this entry.
        return this.ruleDependencies;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setRuleDependencies(java.util.List)
     */
    @Override
    public void setRuleDependencies(List ruleDependencies) {
        this.ruleDependencies = ruleDependencies;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getTransactionTableName()
     */
    @Override
    public String getTransactionTableName() {
        return transactionTableName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setTransactionTableName(java.lang.String)
     */
    @Override
    public void setTransactionTableName(String componentTableName) {
        this.transactionTableName = componentTableName;
    }

    /**
     * @return the noteCreateTimestamp
     */
    public Date getNoteCreateTimestamp() {
        return noteCreateTimestamp;
    }

    public long getNoteCreateTimestampUtcMillis() {
        // Unlike the other note fields, setBuildId leaves noteCreateTimestamp untouched, so this
        // reflects whatever was passed in or set last.
        return DateRanger.getUtcMillis(noteCreateTimestamp);
    }

    /**
     * @param noteCreateTimestamp the noteCreateTimestamp to set
     */
    public void setNoteCreateTimestamp(Date noteCreateTimestamp) {
        this.noteCreateTimestamp = noteCreateTimestamp;
    }

    /**
     * @return the noteCreateUser
     */
    public String getNoteCreateUser() {
        return noteCreateUser;
    }

    /**
     * @param noteCreateUser the noteCreateUser to set
     */
    public void setNoteCreateUser(String noteCreateUser) {
        this.noteCreateUser = noteCreateUser;
    }

    /**
     * @return the noteType
     */
    public String getNoteType() {
        return noteType;
    }

    /**
     * @param noteType the noteType to set
     */
    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    /**
     * @return the noteUserText
     */
    public String getNoteUserText() {
        return noteUserText;
    }

    /**
     * @param noteUserText the noteUserText to set
     */
    public void setNoteUserText(String noteUserText) {
        this.noteUserText = noteUserText;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getAlertReason()
     */
    @Override
    public String getAlertReason() {
        return alertReason;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setAlertReason(java.lang.String)
     */
    @Override
    public void setAlertReason(String alertReason) {
        this.alertReason = alertReason;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getAlertTypeCode()
     */
    @Override
    public String getAlertTypeCode() {
        return alertTypeCode;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setAlertTypeCode(java.lang.String)
     */
    @Override
    public void setAlertTypeCode(String alertTypeCode) {
        this.alertTypeCode = alertTypeCode;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getRuleId()
     */
    @Override
    public String getRuleId() {
        // Joins baseRuleId and version with a dot, e.g. baseRuleId 12 and version 3 give '12.3';
        // the leading empty string forces string concatenation, so a null baseRuleId prints as
        // 'null.3' instead of throwing.
        return "" + this.baseRuleId + "." + this.version;
    }

    // Records a deployment by overwriting noteType with 'Deployed' and noteUserText with a message
    // built from the current workflow state, e.g. state 'Test' and id 42 give 'Deployed from Test
    // folder to package # 42'. The workflow state must be set before this call, and id must not be
    // null because toString is called on it; noteCreateUser and noteCreateTimestamp keep their
    // values.
    public void setBuildId(Integer id) {
        noteType = "Deployed";
        noteUserText = "Deployed from " + getWorkflowState() + " folder to package # " + id.toString();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#getBusinessUnitName()
     */
    @Override
    public String getBusinessUnitName() {
        return businessUnitName;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry#setBusinessUnitName(java.lang.String)
     */
    @Override
    public void setBusinessUnitName(String name) {
        this.businessUnitName = name;
    }

    // Display labels for the execution order types, keyed by Integer -1, 0 and 1. LinkedHashMap
    // keeps insertion order, so iteration yields pre, main, post; the anonymous subclass declares
    // its own serialVersionUID because LinkedHashMap is Serializable.
    public static final Map ORDER_TYPES = new LinkedHashMap() {
        private static final long serialVersionUID = 7238300174620598318L;

        {
            // Keys are Integers built from each constant's int value, so a lookup with any Integer
            // of equal value, such as -1, finds the pre-rule label.
            put(new Integer(PRE_RULE_EXECUTION_ORDER_TYPE.intValue()), "Pre-Rule (priority order)");
            put(new Integer(MAIN_RULE_EXECUTION_ORDER_TYPE.intValue()), "Main-Rule (dependency order)");
            put(new Integer(POST_RULE_EXECUTION_ORDER_TYPE.intValue()), "Post-Rule (priority ordered)");
        };
    };

    // Prints every field as name=value pairs for logging. Descriptions and alert reasons have
    // carriage returns removed and newlines turned into a literal backslash-n so each entry stays
    // on one line; user names are trimmed; the execution order priority goes through its getter,
    // so it shows the effective value rather than the stored one.
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + this.id);
        sb.append(", lockVersion=" + this.lockVersion);
        sb.append(", baseRuleId=" + this.baseRuleId);
        sb.append(", version=" + this.version);
        sb.append(", multiOrgNodeKey=" + this.multiOrgNodeKey);
        sb.append(", ruleTypeName=" + this.ruleTypeName);
        sb.append(", workflowState=" + this.workflowState);
        sb.append(", pendingApproval=" + this.pendingApproval);
        sb.append(", name=" + this.name);
        sb.append(", description="
                + ((this.description == null) ? "null"
                        : (this.description.replaceAll("\r", "").replace("\n", "\\n"))) + ", ");
        sb.append(", keywords=" + this.keywords);
        sb.append(", checkoutUser=" + ((this.checkoutUser != null) ? this.checkoutUser.trim() : "null"));
        sb.append(", checkoutTime=" + this.checkoutTime);
        sb.append(", createUser=" + ((this.createUser != null) ? this.createUser.trim() : "null"));
        sb.append(", createTimestamp=" + this.createTimestamp);
        sb.append(", lastUpdateUser=" + ((this.lastUpdateUser != null) ? this.lastUpdateUser.trim() : "null"));
        sb.append(", lastUpdateTimestamp=" + this.lastUpdateTimestamp);
        sb.append(", alertReason="
                + ((this.alertReason == null) ? "null"
                        : (this.alertReason.replaceAll("\r", "").replace("\n", "\\n"))) + ", ");
        sb.append(", alertTypeCode=" + this.alertTypeCode);
        sb.append(", multiOrgNodeName=" + this.multiOrgNodeName);
        sb.append(", multiOrgLabel=" + this.multiOrgLabel);
        sb.append(", executionOrderType=" + getExecutionOrderType());
        sb.append(", executionOrderPriority=" + getExecutionOrderPriority());
        sb.append(", transactionTableName=" + getTransactionTableName());
        sb.append(", dateDeployed=" + this.dateDeployed);
        sb.append(", noteType=" + this.noteType);
        sb.append(", noteUserText=" + this.noteUserText);
        sb.append(", noteCreateUser=" + ((this.noteCreateUser != null) ? this.noteCreateUser.trim() : "null"));
        sb.append(", noteCreateTimestamp=" + this.noteCreateTimestamp);
        // Unlike the user names, the business unit name is printed untrimmed.
        sb.append(", businessUnitName=" + ((this.businessUnitName != null) ? this.businessUnitName : "null"));
        return sb.toString();
    }
}
