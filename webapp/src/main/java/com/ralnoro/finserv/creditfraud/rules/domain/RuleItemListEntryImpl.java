/*
 * Holds one rule's listing and editing data as a Jackson-serialized bean: its identity and
 * revision, workflow and operational state, organization, transaction type, queue, alert,
 * execution order, code, expressions, metrics, dependencies, notes and audit stamps. Most members
 * are plain accessors over private fields. A few members derive values, such as the shortened
 * description, the dotted rule id, the strong-only dependency list and the effective execution
 * priority. Several JSON keys differ from the field names. Change tracking treats a null field as
 * not supplied, while the configured operational state keeps its own flag.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;
import com.ralnoro.finserv.creditfraud.mapper.dto.RuleDependencyDTO;
import com.ralnoro.finserv.creditfraud.mapper.dto.metrics.MetricList;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonFilter;

/**
 * The property order puts these keys first in the JSON output, in this sequence, and Jackson
 * writes any unlisted property after them. The "strongRuleDependencies" key has no field of its
 * own and comes from getStrongRuleDependencies. Because of the named filter, the ObjectMapper that
 * writes this class must supply a filter under the id "enableFields", or Jackson fails to
 * serialize it.
 */
@JsonAutoDetect
@JsonFilter(value = "enableFields")
@JsonPropertyOrder(value = { "version", "id", "baseRuleId", "revision", "name", "description", "ruleTypeName", "state", "configuredOperationalState", "operationalState", "operationalTimeLimit", "businessUnitId", "businessUnitName", "transactionTypeId",
        "transactionTypeDisplayName", "transactionTypeAcronym", "multiOrgNodeId", "multiOrgNodeDisplayName", "multiOrgNodeKey", "alertReason", "alertTypeId", "queueId", "queueName", "guidedRule", "executionOrderType", "executionOrderPriority",
        "ruleOrderLastUpdateNumber", "expressions", "ruleCode", "dateDeployed", "ruleDependencies", "strongRuleDependencies", "createUser", "createTimestamp", "lastUpdateUser", "lastUpdateTimestamp", "lastUpdateNumber", "metrics", "ruleVariables",
        "wofields", "legalPreReqRules", "errors" })
public class RuleItemListEntryImpl extends AnyDTO<Integer> implements RuleItemListEntry, Serializable {
    // These constants are the JSON keys used in the @JsonProperty annotations of the collection
    // fields below. Changing one renames that key in the output and in accepted input.
    public static final String RULE_DEPENDENCIES = "ruleDependencies";
    public static final String WOFIELDS = "wofields";
    public static final String RULE_VARIABLES = "ruleVariables";
    public static final String LEGAL_PRE_REQ_RULES = "legalPreReqRules";
    public static final String RULE_STRONG_DEPENDENCIES = "strongRuleDependencies";
    public static final String ERRORS = "errors";

    // Java serialization checks this value, so changing it stops previously serialized instances
    // from being read back.
    private static final long serialVersionUID = 2171639487372039706L;

    // Execution order types: -1 runs before, 0 is the main group, 1 runs after. The fields are
    // boxed and may be null, so compare them with equals, as getExecutionOrderPriority does.
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;

    // This is the priority that getExecutionOrderPriority reports for a main-order rule, whatever
    // priority was stored.
    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;

    // Becomes true only when setConfiguredOperationalState is called, and it is never written to
    // JSON.
    @JsonIgnore
    private Boolean isOperationalStateChange = false;

    // The schema version of the payload, written under the key "version". The rule's own revision
    // is the field named version, which is written as "revision".
    @JsonProperty(value = "version")
    private int restSchemaVersion = 1;

    @JsonProperty(value = "revision")
    private Integer version;

    @JsonProperty(value = "ruleTypeName")
    private String ruleTypeName;

    // The workflow state appears in JSON as "state", and isProductionRule tests it.
    @JsonProperty(value = "state")
    private String workflowState;

    // A new entry starts with ACTIVE as its configured state, while its observed state reads
    // UNKNOWN until it is set.
    private String configuredOperationalState = IRule.OperationalState.ACTIVE.getValue();
    private String operationalState = IRule.OperationalState.UNKNOWN.getValue();
    @JsonProperty(value = "operationalTimeLimit")
    private Integer operationalTimeLimit;

    @JsonProperty(value = "pendingApproval")
    private Boolean pendingApproval;

    @JsonProperty(value = "keywords")
    private String keywords;

    @JsonProperty(value = "createUser")
    private String createUser;

    @JsonProperty(value = "createTimestamp")
    private Date createTimestamp;

    @JsonProperty(value = "lastUpdateUser")
    private String lastUpdateUser;

    @JsonProperty(value = "lastUpdateTimestamp")
    private Date lastUpdateTimestamp;

    @JsonProperty(value = "alertReason")
    private String alertReason;

    @JsonProperty(value = "alertTypeId")
    private String alertTypeCode;

    // Carried in JSON under the key "lastUpdateNumber". It is separate from the field of that name
    // near the end of the class, which is excluded from JSON.
    @JsonProperty(value = "lastUpdateNumber")
    private Short lockVersion;

    @JsonProperty(value = "baseRuleId")
    private Integer baseRuleId;

    @JsonProperty(value = "guidedRule")
    private Boolean guidedRule;

    @JsonProperty(value = "queueId")
    private Integer queueId;

    @JsonProperty(value = "queueName")
    private String queueName;

    @JsonProperty(value = "queueStatus")
    private String queueStatus;

    @JsonProperty("executionOrderType")
    private Integer executionOrderType;

    @JsonProperty(value = "executionOrderPriority")
    private Integer executionOrderPriority;

    @JsonProperty("ruleOrderLastUpdateNumber")
    private Integer ruleOrderLastUpdateNumber;

    // Boxed so it can be absent; getIsDeployed reads null as false.
    @JsonProperty(value = "deployed")
    private Boolean isDeployed;
    @JsonProperty(value = "dateDeployed")
    private Date dateDeployed;

    @JsonProperty(value = "buildId")
    private Integer buildId;

    // The rule code is a public field keyed "ruleCode". Any non-null value makes isRuleCodeChanged
    // and isAnyPropertyChanged report a change.
    @JsonProperty(value = "ruleCode")
    public String code;

    @JsonProperty(value = "expressions")
    private ExpressionList expressions;

    @JsonProperty(value = "metrics")
    private MetricList metrics;

    @JsonProperty(value = "businessUnitName")
    private String businessUnitName;

    @JsonProperty(value = "businessUnitId")
    private Long businessUnitId;

    @JsonProperty(value = "transactionTypeId")
    private Integer transactionTypeId;

    @JsonProperty(value = "transactionTypeAcronym")
    private String transactionAcronym;

    @JsonProperty(value = "transactionTypeDisplayName")
    private String transactionTypeDesc;

    // The raw display label; getMultiOrgLabel and getMultiOrgNode trim it on the way out.
    @JsonProperty(value = "multiOrgNodeDisplayName")
    private String multiOrgLabel;

    @JsonProperty(value = "multiOrgNodeId")
    private Integer multiOrgNodeId;

    @JsonProperty(value = "multiOrgNodeKey")
    private String multiOrgNodeKey;

    // Kept only in memory, with no JSON key.
    @JsonIgnore
    private String multiOrgNodeName;

    // Read-write field types are written as "ruleVariables" and write-only ones as "wofields".
    // Both start null until a setter or an add method fills them.
    @JsonProperty(value = RULE_VARIABLES)
    private Collection<FieldType> readWriteFieldTypes;

    @JsonProperty(value = WOFIELDS)
    private Collection<FieldType> writeOnlyFieldTypes;

    @JsonProperty(value = RULE_DEPENDENCIES)
    private List<RuleDependencyDTO> ruleDependencies;

    // Entries of this same class nest here, and each nested entry can hold its own list in turn.
    @JsonProperty(value = LEGAL_PRE_REQ_RULES)
    private List<RuleItemListEntryImpl> legalPreReqRules;

    @JsonProperty(value = ERRORS)
    private List<com.ralnoro.commons.rest.util.Error> errors;

    // The note fields below are all excluded from JSON. setBuildId also sets noteCode as a side
    // effect.
    @JsonIgnore
    private Integer noteCode;
    @JsonIgnore
    private String noteUserText;

    @JsonIgnore
    private String noteCreateUser;

    @JsonIgnore
    private Date noteCreateTimestamp;

    @JsonIgnore
    private String checkoutUser;
    @JsonIgnore
    private Date checkoutTime;

    @Override
    @JsonIgnore
    public Date getCheckoutTime() {
        return checkoutTime;
    }

    @Override
    @JsonIgnore
    public long getCheckoutTimeUtcMillis() {
        return DateRanger.getUtcMillis(checkoutTime);
    }

    @Override
    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    @Override
    @JsonIgnore
    public String getCheckoutUser() {
        return checkoutUser;
    }

    @Override
    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }

    @Override
    public Boolean getPendingApproval() {
        return pendingApproval;
    }

    @Override
    public void setPendingApproval(Boolean pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    @Override
    public String getWorkflowState() {
        return workflowState;
    }

    @Override
    public void setWorkflowState(String value) {
        this.workflowState = value;
    }

    @Override
    @JsonIgnore
    public boolean isProductionRule() {
        // The comparison ignores case, so "PRODUCTION" and "production" both match. A null state
        // gives false.
        return "Production".equalsIgnoreCase(workflowState);
    }

    @Override
    @JsonIgnore
    public Integer getVersion() {
        return version;
    }

    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    @JsonIgnore
    public String getShortDescription() {
        // For example, a 41-character description becomes its first 40 characters plus "...", 43
        // in all. A description of 40 characters or fewer is returned as stored.
        String description = super.getDescription();
        if (!StringUtil.isEmpty(description) && description.length() > 40)
            return description.substring(0, 40) + "...";

        return description;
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
    @JsonIgnore
    public boolean getIsDeployed() {
        // A null flag counts as not deployed.
        return Boolean.TRUE.equals(isDeployed);
    }

    @Override
    public void setIsDeployed(boolean isDeployed) {
        // The primitive argument is autoboxed, so the field is never null after this call.
        this.isDeployed = isDeployed;
    }

    @Override
    public Date getDateDeployed() {
        return dateDeployed;
    }

    @Override
    @JsonIgnore
    public long getDateDeployedUtcMillis() {
        return DateRanger.getUtcMillis(dateDeployed);
    }

    @Override
    public void setDateDeployed(Date dateDeployed) {
        this.dateDeployed = dateDeployed;
    }

    @Override
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    @Override
    @JsonIgnore
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(createTimestamp);
    }

    @Override
    public void setCreateTimestamp(Date date) {
        createTimestamp = date;
    }

    @Override
    public String getCreateUser() {
        return createUser;
    }

    @Override
    public void setCreateUser(String s) {
        createUser = s;
    }

    @JsonIgnore
    public Long getTransactionTypeIdAsLong() {
        // Converts through a string: 42 becomes 42L, and null yields null instead of throwing.
        if (transactionTypeId == null)
            return null;
        else
            return Long.parseLong(String.valueOf(transactionTypeId));
    }

    public Integer getTransactionTypeId() {
        return this.transactionTypeId;
    }

    public void setTransactionTypeId(Integer id) {
        this.transactionTypeId = id;
    }

    @Override
    public String getTransactionAcronym() {
        return this.transactionAcronym;
    }

    @Override
    public void setTransactionAcronym(String acronym) {
        this.transactionAcronym = acronym;
    }

    @Override
    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    @Override
    @JsonIgnore
    public long getLastUpdateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }

    @Override
    public void setLastUpdateTimestamp(Date date) {
        this.lastUpdateTimestamp = date;
    }

    @Override
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    @Override
    public void setLastUpdateUser(String s) {
        lastUpdateUser = s;
    }

    @Override
    @JsonIgnore
    public Short getLockVersion() {
        return lockVersion;
    }

    @Override
    public void setLockVersion(Short s) {
        lockVersion = s;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    @Override
    public void setKeywords(String s) {
        // Stored upper-cased with the default locale, so "fraud,velocity" becomes
        // "FRAUD,VELOCITY". A null value is kept as null.
        keywords = null != s ? s.toUpperCase() : s;
    }

    @Override
    public String getRuleTypeName() {
        return ruleTypeName;
    }

    @Override
    public void setRuleTypeName(String ruleTypeName) {
        this.ruleTypeName = ruleTypeName;
    }

    public Integer getMultiOrgNodeId() {
        return this.multiOrgNodeId;
    }

    public void setMultiOrgNodeId(Integer id) {
        this.multiOrgNodeId = id;
    }

    @Override
    @JsonIgnore
    public String getMultiOrgNodeKey() {
        return this.multiOrgNodeKey;
    }

    @Override
    public void setMultiOrgNodeKey(String nodeKey) {
        this.multiOrgNodeKey = nodeKey;
    }

    @Override
    public String getMultiOrgLabel() {
        // Never returns null: null gives "", and "  East  " gives "East".
        return multiOrgLabel != null ? multiOrgLabel.trim() : "";
    }

    @Override
    @JsonIgnore
    public void setMultiOrgLabel(String label) {
        this.multiOrgLabel = label;
    }

    @Override
    @JsonIgnore
    public String getMultiOrgNodeName() {
        return multiOrgNodeName;
    }

    @Override
    public void setMultiOrgNodeName(String node) {
        this.multiOrgNodeName = node;

    }

    /**
     * Label and node key combined for display, e.g. "label (key)".
     */
    @JsonIgnore
    public String getMultiOrgNode() {
        // For example, label " East " with key "K7" gives "East (K7)". A null key leaves "East "
        // with a trailing space, and if both are null the result is a single space.
        return (multiOrgLabel != null ? multiOrgLabel.trim() : "")
                + " " + (multiOrgNodeKey != null ? "(" + multiOrgNodeKey.trim() + ")" : "");
    }

    @Override
    public void setExecutionOrderType(Integer orderType) {
        this.executionOrderType = orderType;
    }

    @Override
    public Integer getExecutionOrderType() {
        return this.executionOrderType;
    }

    @Override
    public void setExecutionOrderPriority(Integer executionOrderPriority) {
        this.executionOrderPriority = executionOrderPriority;
    }

    @Override
    public Integer getExecutionOrderPriority() {
        // A main-order rule always reports priority 0: type 0 with a stored 5 gives 0, and type 1
        // with a stored 5 gives 5. A null type fails the equals test, so the stored value comes
        // back. Jackson and toString read through this getter, so both show the effective value.
        if (MAIN_RULE_EXECUTION_ORDER_TYPE.equals(this.executionOrderType)) {
            return DEFAULT_RULE_EXECUTION_ORDER_PRIORITY;
        }
        return this.executionOrderPriority;
    }

    @Override
    public Integer getRuleOrderLastUpdateNumber() {
        return this.ruleOrderLastUpdateNumber;
    }

    @Override
    public void setRuleOrderLastUpdateNumber(Integer ruleOrderLastUpdateNumber) {
        this.ruleOrderLastUpdateNumber = ruleOrderLastUpdateNumber;
    }

    @Override
    public List<RuleDependencyDTO> getRuleDependencies() {
        return this.ruleDependencies;
    }

    @Override
    public List<RuleDependencyDTO> getStrongRuleDependencies() {
        // Returns null when no dependency list is set, and otherwise a fresh list. The fresh list
        // keeps only entries whose type string exactly equals the STRONG enum name, case included.
        // Editing the returned list leaves ruleDependencies untouched.
        if (ruleDependencies == null)
            return null;
        List<RuleDependencyDTO> list = new ArrayList<RuleDependencyDTO>();
        for (RuleDependencyDTO dependency : ruleDependencies)
            if (dependency.getDependencyType().equals(RuleDependencyImpl.DependencyTypes.STRONG.name()))
                list.add(dependency);
        return list;
    }

    @Override
    public void setRuleDependencies(List<RuleDependencyDTO> ruleDependencies) {
        this.ruleDependencies = ruleDependencies;
    }

    @Override
    @JsonIgnore
    public String getTransactionTypeDesc() {
        return transactionTypeDesc;
    }

    public void setTransactionTypeDesc(String transactionDesc) {
        this.transactionTypeDesc = transactionDesc;
    }

    public Date getNoteCreateTimestamp() {
        return noteCreateTimestamp;
    }

    @JsonIgnore
    public long getNoteCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(noteCreateTimestamp);
    }

    @JsonIgnore
    public void setNoteCreateTimestamp(Date noteCreateTimestamp) {
        this.noteCreateTimestamp = noteCreateTimestamp;
    }

    @JsonIgnore
    public String getNoteCreateUser() {
        return noteCreateUser;
    }

    public void setNoteCreateUser(String noteCreateUser) {
        this.noteCreateUser = noteCreateUser;
    }

    @Override
    @JsonIgnore
    public Integer getNoteCode() {
        return noteCode;
    }

    public void setNoteCodeFromString(String codeAsString) {
        // The stored code is whatever SystemNoteCodes.getCode returns for this string.
        noteCode = SystemNoteCodes.getCode(codeAsString);
    }

    @JsonIgnore
    public String getNoteUserText() {
        return noteUserText;
    }

    @Override
    public void setNoteUserText(String userText) {
        noteUserText = userText;
    }

    @Override
    public String getAlertReason() {
        return alertReason;
    }

    @Override
    public void setAlertReason(String alertReason) {
        this.alertReason = alertReason;
    }

    @Override
    @JsonIgnore
    public String getAlertTypeCode() {
        return alertTypeCode;
    }

    @Override
    public void setAlertTypeCode(String type) {
        this.alertTypeCode = type;
    }

    @Override
    @JsonIgnore
    public String getRuleId() {
        // Joins the base rule id and the revision with a dot: 12 and 3 give "12.3". A null part
        // prints as "null", as in "12.null".
        return baseRuleId + "." + version;
    }

    @Override
    public Integer getBuildId() {
        return buildId;
    }

    @Override
    @JsonIgnore
    public void setBuildId(Integer id) {
        // Setting a build id also records the deployed note code, so isAnyPropertyChanged returns
        // true afterwards.
        this.noteCode = SystemNoteCodes.DEPLOYED.getCode();
        buildId = id;

    }

    @Override
    @JsonIgnore
    public String getBusinessUnitName() {
        return businessUnitName;
    }

    @Override
    public void setBusinessUnitName(String name) {
        this.businessUnitName = name;
    }

    @Override
    public Boolean getGuidedRule() {
        return guidedRule;
    }

    @Override
    public void setGuidedRule(Boolean b) {
        guidedRule = b;
    }

    public Long getBusinessUnitId() {
        return businessUnitId;
    }

    public void setBusinessUnitId(Long id) {
        this.businessUnitId = id;

    }

    public String getQueueStatus() {
        return queueStatus;
    }

    public void setQueueStatus(String status) {
        queueStatus = status;
    }

    @Override
    public Integer getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Integer qid) {
        queueId = qid;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public void setQueueName(String name) {
        queueName = name;
    }

    @JsonIgnore
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpressions(ExpressionList exps) {
        expressions = exps;
    }

    public ExpressionList getExpressions() {
        return expressions;
    }

    public MetricList getMetrics() {
        return metrics;
    }

    public void setMetrics(MetricList metrics) {
        this.metrics = metrics;
    }

    @Override
    public String getOperationalState() {
        return operationalState;
    }

    @Override
    public void setOperationalState(String value) {
        operationalState = value;
    }

    @Override
    public String getConfiguredOperationalState() {
        return configuredOperationalState;
    }

    @Override
    public void setConfiguredOperationalState(String value) {
        configuredOperationalState = value;
        // The flag rises even when the new value equals the old one, and this class never sets it
        // back to false.
        isOperationalStateChange = true;
    }

    @Override
    public Integer getOperationalTimeLimit() {
        return operationalTimeLimit;
    }

    @Override
    public void setOperationalTimeLimit(Integer value) {
        operationalTimeLimit = value;
    }

    public Collection<FieldType> getReadWriteFieldTypes() {
        return readWriteFieldTypes;
    }

    public void setReadWriteFieldTypes(Collection<FieldType> readWriteFieldTypes) {
        this.readWriteFieldTypes = readWriteFieldTypes;
    }

    public Collection<FieldType> getWriteOnlyFieldTypes() {
        return writeOnlyFieldTypes;
    }

    public void setWriteOnlyFieldTypes(Collection<FieldType> writeOnlyFieldTypes) {
        this.writeOnlyFieldTypes = writeOnlyFieldTypes;
    }

    @Override
    public int hashCode() {
        // Hashing and equality come entirely from AnyDTO. None of the fields declared in this
        // class are compared here.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Builds a single-line diagnostic string. Text fields that may hold user input are trimmed
        // or have their line breaks replaced, so one entry stays on one log line.
        sb.append("id=" + getId());
        sb.append(", lockVersion=" + lockVersion);
        sb.append(", baseRuleId=" + baseRuleId);
        sb.append(", version=" + version);
        sb.append(", multiOrgNodeId=" + multiOrgNodeId);
        sb.append(", multiOrgNodeKey=" + multiOrgNodeKey);
        sb.append(", ruleTypeName=" + ruleTypeName);
        sb.append(", workflowState=" + workflowState);
        sb.append(", pendingApproval=" + pendingApproval);
        sb.append(", name=" + getName());
        // Carriage returns are removed and line feeds replaced, so a multi-line description cannot
        // split the output.
        sb.append(", description=" + (getDescription() == null ? "null" : getDescription().replaceAll("\r", "").replaceAll("\n", "\\n")) + ", ");
        sb.append(", keywords=" + keywords);
        sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : "null"));
        sb.append(", checkoutTime=" + checkoutTime);
        sb.append(", createUser=" + (createUser != null ? createUser.trim() : "null"));
        sb.append(", createTimestamp=" + createTimestamp);
        sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : "null"));
        sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
        sb.append(", alertReason=" + (alertReason == null ? "null" : alertReason.replaceAll("\r", "").replaceAll("\n", "\\n")) + ", ");
        sb.append(", queueId=" + queueId);
        sb.append(", alertTypeCode=" + alertTypeCode);
        sb.append(", multiOrgNodeName=" + multiOrgNodeName);
        sb.append(", multiOrgLabel=" + multiOrgLabel);
        // Goes through the getters, so a main-order rule prints priority 0 even when another value
        // is stored.
        sb.append(", executionOrderType=" + this.getExecutionOrderType());
        sb.append(", executionOrderPriority=" + this.getExecutionOrderPriority());
        sb.append(", transactionTypeDesc=" + this.getTransactionTypeDesc());
        sb.append(", transactionTypeId=" + this.getTransactionTypeId());
        sb.append(", isDeployed=" + isDeployed);
        sb.append(", dateDeployed=" + dateDeployed);
        sb.append(", noteCode=" + noteCode);
        sb.append(", noteUserText=" + noteUserText);
        sb.append(", noteCreateUser=" + (noteCreateUser != null ? noteCreateUser.trim() : "null"));
        sb.append(", noteCreateTimestamp=" + noteCreateTimestamp);
        sb.append(", businessUnitName=" + (businessUnitName != null ? businessUnitName : "null"));
        sb.append(", guidedRule=" + guidedRule);
        sb.append(", code=" + code);
        sb.append(", metrics=" + metrics);
        sb.append(", businessUnitId=" + (businessUnitId != null ? String.valueOf(businessUnitId) : "null"));
        // The configured operational state is printed under the label adminOperationalState.
        sb.append(", adminOperationalState=" + (configuredOperationalState != null ? configuredOperationalState : "null"));
        sb.append(", operationalState=" + (operationalState != null ? operationalState : "null"));
        sb.append(", operationalTimeLimit=" + (operationalTimeLimit != null ? String.valueOf(operationalTimeLimit) : "null"));
        sb.append(", writeOnlyFieldTypes=" + (writeOnlyFieldTypes != null ? writeOnlyFieldTypes : "null"));
        sb.append(", readWriteFieldTypes=" + (readWriteFieldTypes != null ? readWriteFieldTypes : "null"));

        return sb.toString();
    }

    public void addReadWriteFieldTypes(FieldType ft) {
        // Creates the list on the first add. Duplicates and nulls are appended as given. If a
        // setter stored a collection earlier, the item goes into that collection.
        if (this.readWriteFieldTypes == null) {
            this.readWriteFieldTypes = new ArrayList<FieldType>();
        }
        this.readWriteFieldTypes.add(ft);
    }

    public void addWriteOnlyFieldTypes(FieldType ft) {
        if (this.writeOnlyFieldTypes == null) {
            this.writeOnlyFieldTypes = new ArrayList<FieldType>();
        }
        this.writeOnlyFieldTypes.add(ft);
    }

    // Same lazy creation as above. Both strong and other dependencies go into this one list, and
    // getStrongRuleDependencies filters it.
    public void addRuleDependency(RuleDependencyDTO ruleDependency) {
        if (this.ruleDependencies == null) {
            this.ruleDependencies = new ArrayList<RuleDependencyDTO>();
        }
        this.ruleDependencies.add(ruleDependency);
    }

    // Creates the list on the first add and appends the entry as given, without checking for
    // duplicates.
    public void addLegalPreReqRule(RuleItemListEntryImpl legalPreReqRule) {
        if (this.legalPreReqRules == null) {
            this.legalPreReqRules = new ArrayList<RuleItemListEntryImpl>();
        }
        this.legalPreReqRules.add(legalPreReqRule);
    }

    @Override
    public List<RuleItemListEntryImpl> getLegalPreReqRules() {
        return legalPreReqRules;
    }

    @Override
    public void setLegalPreReqRules(List<RuleItemListEntryImpl> legalPreReqRules) {
        this.legalPreReqRules = legalPreReqRules;
    }

    public List<com.ralnoro.commons.rest.util.Error> getErrors() {
        return errors;
    }

    public void setErrors(List<com.ralnoro.commons.rest.util.Error> errors) {
        this.errors = errors;
    }

    @Override
    public boolean isAnyPropertyChanged() {
        // A non-null value in any field tested here counts as a change, and null means not
        // supplied. Other fields, such as queueId, guidedRule, operationalTimeLimit or buildId,
        // are not tested, though setBuildId makes noteCode non-null. The configured operational
        // state is reported separately by isOperationalStateChange.
        if (ruleTypeName != null || workflowState != null) {
            return true;
        } else if (alertReason != null || alertTypeCode != null) {
            return true;
        } else if (queueName != null) {
            return true;
        } else if (code != null || expressions != null) {
            return true;
        } else if (transactionAcronym != null || multiOrgNodeKey != null) {
            return true;
        } else if (noteCode != null || noteUserText != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRuleCodeChanged() {
        // Only tests presence, so setting the same code again still counts as a change.
        return code != null;
    }

    @Override
    public boolean isOperationalStateChange() {
        return isOperationalStateChange;
    }

    /** The update number handed back by the REST layer; the stored counterpart is lockVersion. */
    @JsonIgnore
    private Integer lastUpdateNumber;

    @JsonIgnore
    public Integer getLastUpdateNumber() {
        return lastUpdateNumber;
    }

    // Takes a primitive int, so this setter cannot clear the field back to null. The field starts
    // null until this is called.
    @JsonIgnore
    public void setLastUpdateNumber(int lastUpdateNumber) {
        this.lastUpdateNumber = lastUpdateNumber;
    }
}
