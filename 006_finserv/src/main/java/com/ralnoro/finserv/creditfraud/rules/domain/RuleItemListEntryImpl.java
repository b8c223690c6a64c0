/*
 * Holds one rule's list-level metadata and is serialized to JSON through the Jackson 1.x
 * annotations on its fields and accessors. The data covers identity (base rule id plus revision),
 * workflow and operational state, organization and transaction context, alert and queue routing,
 * deployment, the latest note, and checkout. Most accessors are plain, but several getters derive
 * values: UTC millisecond timestamps through DateRanger, a shortened description, a dotted rule
 * id, a combined organization label, and a priority that is forced for main rules. The collection
 * properties are created lazily by the add methods, while setBuildId also changes the note code.
 * Equality and hashing come from AnyDTO alone.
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

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({ "version", "id", "baseRuleId", "revision", "name", "description", "ruleTypeName",
		"state", "configuredOperationalState", "operationalState", "operationalTimeLimit",
        "businessUnitId", "businessUnitName", "transactionTypeId", "transactionTypeDisplayName",
        "transactionTypeAcronym", "multiOrgNodeId", "multiOrgNodeDisplayName", "multiOrgNodeKey",
        "alertReason", "alertTypeId", "queueId", "queueName", "guidedRule", "executionOrderType",
        "executionOrderPriority", "expressions", "ruleCode", "dateDeployed", "ruleDependencies",
        "createUser", "createTimestamp", "lastUpdateUser", "lastUpdateTimestamp", "lastUpdateNumber",
        "metrics", "ruleVariables", "wofields", "legalPreReqRules"
})
public class RuleItemListEntryImpl extends AnyDTO<Integer> implements RuleItemListEntry, Serializable {

    // Each of these constants equals the @JsonProperty name of one of the collection fields
    // declared below, so callers can name those JSON keys without repeating literals.
    public static final String RULE_DEPENDENCIES = "ruleDependencies";
    public static final String WOFIELDS = "wofields";
    public static final String RULE_VARIABLES = "ruleVariables";
    public static final String LEGAL_PRE_REQ_RULES = "legalPreReqRules";

    private static final long serialVersionUID = 2171639487372039706L;

    // PUBLIC CONSTANTS
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1; // pre-main rules
    // For this type, getExecutionOrderPriority ignores the stored priority and reports
    // DEFAULT_RULE_EXECUTION_ORDER_PRIORITY instead. The pre and post types keep their stored
    // value.
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0; // main rules
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1; // post-main rules
    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;

    // PRIVATE MEMBERS

    @JsonProperty("version")
    private int restSchemaVersion = 1;
    // The JSON key "version" belongs to restSchemaVersion, which is fixed at 1, while this field
    // is written as "revision". Keep the two apart when mapping payloads, because getVersion and
    // setVersion work on this field, not on the schema number.
    @JsonProperty("revision")
    private Integer version;
    @JsonProperty("ruleTypeName")
    private String ruleTypeName;
    @JsonProperty("state")
    private String workflowState;
    // Until a setter runs, the configured state starts as ACTIVE and the live state as UNKNOWN.
    // Neither field carries @JsonProperty, so their JSON keys come from the getter names that
    // auto-detection finds.
    private String configuredOperationalState = IRule.OperationalState.ACTIVE.getValue();
    private String operationalState = IRule.OperationalState.UNKNOWN.getValue();
    @JsonProperty("operationalTimeLimit")
    private Integer operationalTimeLimit;
    @JsonProperty("pendingApproval")
    private Boolean pendingApproval;
    @JsonProperty("keywords")
    private String keywords;
    @JsonProperty("createUser")
    private String createUser;
    @JsonProperty("createTimestamp")
    private Date createTimestamp;
    @JsonProperty("lastUpdateUser")
    private String lastUpdateUser;
    @JsonProperty("lastUpdateTimestamp")
    private Date lastUpdateTimestamp;
    @JsonProperty("alertReason")
    private String alertReason;
    // The field holds a code, but its JSON key is "alertTypeId".
    @JsonProperty("alertTypeId")
    private String alertTypeCode;
    // Written to JSON as "lastUpdateNumber"; getLockVersion itself is marked @JsonIgnore.
    @JsonProperty("lastUpdateNumber")
    private Short lockVersion;
    @JsonProperty("baseRuleId")
    private Integer baseRuleId;
    @JsonProperty("guidedRule")
    private Boolean guidedRule;
    @JsonProperty("queueId")
    private Integer queueId;
    @JsonProperty("queueName")
    private String queueName;
    @JsonProperty("queueStatus")
    private String queueStatus;
    @JsonProperty("executionOrderType")
    private Integer executionOrderType;
    @JsonProperty("executionOrderPriority")
    private Integer executionOrderPriority;
    // This field can be null, but getIsDeployed reports null as false. setIsDeployed only ever
    // stores TRUE or FALSE.
    @JsonProperty("deployed")
    private Boolean isDeployed;
    @JsonProperty("dateDeployed")
    private Date dateDeployed;
    // Setting this through setBuildId also sets noteCode to the DEPLOYED code.
    @JsonProperty("buildId")
    private Integer buildId; // The build ID that this rule has been deployed to.
    // This field is public yet still written under the key "ruleCode", while its getter getCode is
    // marked @JsonIgnore.
    @JsonProperty("ruleCode")
    public String code;
    @JsonProperty("expressions")
    private ExpressionList expressions;
    @JsonProperty("metrics")
    private MetricList metrics;
    @JsonProperty("businessUnitName")
    private String businessUnitName;
    @JsonProperty("businessUnitId")
    private Long businessUnitId;
    @JsonProperty("transactionTypeId")
    private Integer transactionTypeId;

    // The acronym and the description are written as transactionTypeAcronym and
    // transactionTypeDisplayName, which differ from their field names.
    @JsonProperty("transactionTypeAcronym")
    private String transactionAcronym;
    @JsonProperty("transactionTypeDisplayName")
    private String transactionTypeDesc;  //Transaction description
    
    // Written as multiOrgNodeDisplayName. getMultiOrgLabel never returns null: it gives "" when
    // the label is unset and the trimmed text otherwise.
    @JsonProperty("multiOrgNodeDisplayName")
    private String multiOrgLabel;
    @JsonProperty("multiOrgNodeId")
    private Integer multiOrgNodeId;
    @JsonProperty("multiOrgNodeKey")
    private String multiOrgNodeKey;//organization node key
    // This name stays internal: it is excluded from JSON and only appears in toString.
    @JsonIgnore
    private String multiOrgNodeName;
    // Read-write field types appear in JSON as "ruleVariables", and write-only ones as "wofields".
    // Both start null until a setter or an add method fills them.
    @JsonProperty("ruleVariables")
    private Collection<FieldType> readWriteFieldTypes;
    @JsonProperty("wofields")
    private Collection<FieldType> writeOnlyFieldTypes;
    @JsonProperty("ruleDependencies")
    private List<RuleDependencyDTO> ruleDependencies;
    // The nested entries use this same class, so each one is serialized with the same annotations,
    // filter and key order.
    @JsonProperty("legalPreReqRules")
    private  List<RuleItemListEntryImpl> legalPreReqRules;
    // Together with the checkout fields below, the note fields are kept out of JSON; they reach
    // callers only through the accessors and toString.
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
    // PUBLIC METHODS

    @Override
    @JsonIgnore
	public Date getCheckoutTime() {
		return checkoutTime;
	}

    @Override
    @JsonIgnore
    public long getCheckoutTimeUtcMillis() {
        // Converts the checkout time with DateRanger.getUtcMillis, in the same way as the other
        // *UtcMillis getters convert their own dates.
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
        // The match ignores case, so "PRODUCTION" also counts. A null workflow state gives false,
        // because equalsIgnoreCase returns false for a null argument.
        return "Production".equalsIgnoreCase(workflowState);
    }

    @Override
    @JsonIgnore
    public Integer getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

	@Override
	@JsonIgnore
	public String getShortDescription() {
		// The description comes from AnyDTO. Any description longer than 40 characters is cut to
		// its first 40 and suffixed with "...", so a 50-character text becomes 43 characters. Text
		// of 40 characters or fewer, or text that StringUtil.isEmpty flags, is returned unchanged.
		final String description = super.getDescription();
		if (!StringUtil.isEmpty(description) && description.length() > 40) {
            return description.substring(0,40) + "...";
        }
		return description;
	}

    @Override
    public Integer getBaseRuleId() {
        return this.baseRuleId;
    }

    @Override
    public void setBaseRuleId(Integer identifier) {
        this.baseRuleId = identifier;
    }

    @Override
    @JsonIgnore
    public boolean getIsDeployed() {
        // Comparing with Boolean.TRUE turns a null field into false instead of throwing on
        // unboxing.
        return Boolean.TRUE.equals(this.isDeployed);
    }

    @Override
    public void setIsDeployed(boolean isDeployed) {
        this.isDeployed = isDeployed;
    }

    @Override
    public Date getDateDeployed() {
        return this.dateDeployed;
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
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    @Override
    public String getCreateUser() {
        return createUser;
    }

    @Override
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    @JsonIgnore
    public Long getTransactionTypeIdAsLong() {
    	// A null id stays null. Otherwise the int is widened to a long through its decimal text,
    	// so 12 becomes 12L.
    	if (transactionTypeId == null) return null;
    	return Long.parseLong(String.valueOf(transactionTypeId));
    }
	public Integer getTransactionTypeId() {
		return transactionTypeId;
	}
	public void setTransactionTypeId(Integer transactionTypeId) {
		this.transactionTypeId = transactionTypeId;
	}

    @Override
    public String getTransactionAcronym() {
        return transactionAcronym;
    }

    @Override
    public void setTransactionAcronym(String transactionAcronym) {
        this.transactionAcronym = transactionAcronym;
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
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    @Override
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    @Override
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    @Override
    @JsonIgnore 
    public Short getLockVersion() {
        return lockVersion;
    }

    @Override
    public void setLockVersion(Short value) {
        this.lockVersion = value;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    @Override
    public void setKeywords(String keywords) {
        // Keywords are stored in upper case using the default locale, so "card fraud" is kept as
        // "CARD FRAUD". A null argument is stored as null.
        this.keywords = ((keywords != null) ? keywords.toUpperCase() : keywords);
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
        return multiOrgNodeId;
    }
    public void setMultiOrgNodeId(Integer multiOrgNodeId) {
        this.multiOrgNodeId = multiOrgNodeId;
    }
    
    @Override
    @JsonIgnore
    public String getMultiOrgNodeKey() {
        return multiOrgNodeKey;
    }
    
    @Override
    public void setMultiOrgNodeKey(String multiOrgNodeKey) {
        this.multiOrgNodeKey = multiOrgNodeKey;
    }

    @Override
    public String getMultiOrgLabel() {    	
        // Trimming here means the stored label can keep padding while callers see clean text.
        return multiOrgLabel != null ? multiOrgLabel.trim() : "";
    }
    
    @Override
    @JsonIgnore
    public void setMultiOrgLabel(String multiOrgLabel) {
        this.multiOrgLabel = multiOrgLabel;
    }
    
    @Override
    @JsonIgnore
    public String getMultiOrgNodeName() {
        return multiOrgNodeName;
    }
    
    @Override
    public void setMultiOrgNodeName(String multiOrgNodeName) {
        this.multiOrgNodeName = multiOrgNodeName;
    }    
    
    @JsonIgnore
	public String getMultiOrgNode() {
		// The result joins the trimmed label, a space, and the trimmed key in parentheses. For
		// example, label " East " with key "E1" gives "East (E1)". A null label with key "K" gives
		// " (K)", and when both are null the result is a single space.
		return (multiOrgLabel != null ? multiOrgLabel.trim() : "")
				+ " "
				+ (multiOrgNodeKey != null ? ("("+ multiOrgNodeKey.trim() +")") : "");
	}

    @Override
    public void setExecutionOrderType(Integer orderType) {
        this.executionOrderType = orderType;
    }

    @Override
    public Integer getExecutionOrderType() {
        return executionOrderType;
    }

    @Override
    public void setExecutionOrderPriority(Integer executionOrderPriority) {
        this.executionOrderPriority = executionOrderPriority;
    }

    @Override
    public Integer getExecutionOrderPriority() {
        // For main rules the stored priority is ignored. For example, type 0 with priority 5
        // reports 0, while type 1 with priority 5 reports 5. For other types the stored value,
        // which may be null, passes through.
        if ( executionOrderType == MAIN_RULE_EXECUTION_ORDER_TYPE ) {
            return DEFAULT_RULE_EXECUTION_ORDER_PRIORITY;
        }
        return this.executionOrderPriority;
    }

    @Override
    public List<RuleDependencyDTO> getRuleDependencies() {
        return this.ruleDependencies;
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
        // The text is resolved through SystemNoteCodes.getCode, and the result replaces any
        // earlier code, including one set by setBuildId.
        noteCode = SystemNoteCodes.getCode(codeAsString);
    }

    @JsonIgnore
    public String getNoteUserText() {
        return noteUserText;
    }

	@Override
	public void setNoteUserText(String noteUserText) {
		this.noteUserText = noteUserText;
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
    public void setAlertTypeCode(String alertTypeCode) {
        this.alertTypeCode = alertTypeCode;
    }

    @Override
    @JsonIgnore
    public String getRuleId() {
        // The id is built as baseRuleId, a dot, then the revision. For example, base 1234 with
        // revision 3 gives "1234.3", and unset fields print as "null", as in "null.3".
        return "" + this.baseRuleId + "." + this.version;
    }

    @Override
    public Integer getBuildId() {
        return buildId;
    }

    @Override
    @JsonIgnore
    public void setBuildId(Integer id) {
        // Assigning a build always marks the note as DEPLOYED, so a later setNoteCodeFromString
        // call is the only way to change it back.
        noteCode = SystemNoteCodes.DEPLOYED.getCode();
        buildId = id;
    }

    @Override
    @JsonIgnore
    public String getBusinessUnitName() {
        return this.businessUnitName;
    }

    @Override
    public void setBusinessUnitName(String name) {
        this.businessUnitName = name;
    }

    @Override
    public Boolean getGuidedRule() {
        return this.guidedRule;
    }

    @Override
    public void setGuidedRule(Boolean guidedRule) {
        this.guidedRule = guidedRule;
    }
    public Long getBusinessUnitId() {
        return this.businessUnitId;
    }

    public void setBusinessUnitId(Long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public String getQueueStatus() {
        return this.queueStatus;
    }

    public void setQueueStatus(String queueStatus) {
        this.queueStatus = queueStatus;
    }

    @Override
    public Integer getQueueId() {
        return this.queueId;
    }

    @Override
    public void setQueueId(Integer queueId) {
        this.queueId = queueId;
    }

    @Override
    public String getQueueName() {
        return this.queueName;
    }

    @Override
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    @JsonIgnore
    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpressions(ExpressionList exps) {
        this.expressions = exps;
    }

    public ExpressionList getExpressions() {
        return this.expressions;
    }

    public MetricList getMetrics() {
        return this.metrics;
    }

    public void setMetrics(MetricList metrics) {
        this.metrics = metrics;
    }

    @Override
    public String getOperationalState() {
        return this.operationalState;
    }

    @Override
    public void setOperationalState(String value) {
        this.operationalState = value;
    }

    @Override
    public String getConfiguredOperationalState() {
        return this.configuredOperationalState;
    }

    @Override
    public void setConfiguredOperationalState(String value) {
        this.configuredOperationalState = value;
    }

    @Override
    public Integer getOperationalTimeLimit() {
        return this.operationalTimeLimit;
    }

    @Override
    public void setOperationalTimeLimit(Integer value) {
        this.operationalTimeLimit = value;
    }

    /**
     * Gets the value of the readWriteFieldTypes property.
     * 
     */
    public Collection<FieldType> getReadWriteFieldTypes() {
        return readWriteFieldTypes;
    }
    
    /**
     * Sets the value of the readWriteFieldTypes property.
     * 
     */
    public void setReadWriteFieldTypes(final Collection<FieldType> readWriteFieldTypes) {
        this.readWriteFieldTypes = readWriteFieldTypes;
    }    

    /**
     * Gets the value of the writeOnlyFieldTypes property.
     * 
     */
    public Collection<FieldType> getWriteOnlyFieldTypes() {
        return writeOnlyFieldTypes;
    }

    /**
     * Sets the value of the writeOnlyFieldTypes property.
     * 
     */
    public void setWriteOnlyFieldTypes(final Collection<FieldType> writeOnlyFieldTypes) {
        this.writeOnlyFieldTypes = writeOnlyFieldTypes;
    }

    @Override
    public int hashCode() {
        // Only the state AnyDTO compares counts here; none of the fields declared in this class
        // affect equality or hashing.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Because equals delegates to AnyDTO, two entries that differ only in fields declared in
        // this class behave the same as set or map keys.
        return super.equals(obj);
    }

    @Override
    public String toString() {

        // The output is one comma-separated line meant for logs, built from fields and a few
        // getters.
        StringBuilder sb = new StringBuilder();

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
        
        // Because description contains new lines, make sure all new lines are escaped so string is in a single line
        sb.append(
            ", description=" + 
            (getDescription() == null ? "null" : getDescription().replace("\r", "").replace("\n", "\\n")) +
            ", ");

        // User names are trimmed, and null values print as the word null.
        sb.append(", keywords=" + keywords);
        sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : "null"));
        sb.append(", checkoutTime=" + checkoutTime);
        sb.append(", createUser=" + (createUser != null ? createUser.trim() : "null"));
        sb.append(", createTimestamp=" + createTimestamp);
        sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : "null"));
        sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);

        // Because alertReason contains new lines, make sure all new lines are escaped so string is in a single line
        sb.append(", alertReason=" +
            (alertReason == null ? "null" : alertReason.replace("\r", "").replace("\n", "\\n")) +
            ", ");
        // The description and alert reason above drop carriage returns and turn line feeds into
        // the two characters backslash and n, so the record stays on one line.
        sb.append(", queueId=" + queueId);
        sb.append(", alertTypeCode=" + alertTypeCode);
        sb.append(", multiOrgNodeName=" + multiOrgNodeName);
        sb.append(", multiOrgLabel=" + multiOrgLabel);
        // Going through the getters means the main-rule priority override also shows up here.
        sb.append(", executionOrderType=" + getExecutionOrderType());
        sb.append(", executionOrderPriority=" + getExecutionOrderPriority());
        sb.append(", transactionTypeDesc=" + getTransactionTypeDesc());
        sb.append(", transactionTypeId=" + getTransactionTypeId());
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
        // The configured operational state is printed under the label adminOperationalState, not
        // under its field name.
        sb.append(", adminOperationalState=" + (configuredOperationalState != null ? configuredOperationalState : "null"));
        sb.append(", operationalState=" + (operationalState != null ? operationalState : "null"));
        sb.append(", operationalTimeLimit=" + (operationalTimeLimit != null ? String.valueOf(operationalTimeLimit) : "null"));
        sb.append(", writeOnlyFieldTypes=" + (writeOnlyFieldTypes != null ? writeOnlyFieldTypes : "null"));
        sb.append(", readWriteFieldTypes=" + (readWriteFieldTypes != null ? readWriteFieldTypes : "null"));

        return sb.toString();
    }

    public void addReadWriteFieldTypes(FieldType ft) {
        // The list is created on first use, so callers can add without a setter having run. After
        // setReadWriteFieldTypes, additions go into the caller's own collection, because the
        // setter stores that reference without copying it.
        if (readWriteFieldTypes == null) {
            readWriteFieldTypes = new ArrayList<FieldType>();
        }
        readWriteFieldTypes.add(ft);
    }    
    // Follows the same lazy creation as addReadWriteFieldTypes, for the write-only ("wofields")
    // collection.
    public void addWriteOnlyFieldTypes(FieldType ft) {
        if (writeOnlyFieldTypes == null) {
            writeOnlyFieldTypes = new ArrayList<FieldType>();
        }
        writeOnlyFieldTypes.add(ft);
    }
    // A null dependency list is replaced by a new ArrayList before the first add. Duplicates are
    // not checked, so adding the same dependency twice lists it twice.
    public void addRuleDependency(RuleDependencyDTO ruleDependency) {
        if (ruleDependencies == null) {
            ruleDependencies = new ArrayList<RuleDependencyDTO>();
        }
        ruleDependencies.add(ruleDependency);
    }
    // Nested entries share this class, so one rule can list others as legal prerequisites. Each
    // prerequisite is then serialized in full inside this entry's JSON.
    public void addLegalPreReqRule(RuleItemListEntryImpl legalPreReqRule) {
        if (legalPreReqRules == null) {
            legalPreReqRules = new ArrayList<>();
        }
        legalPreReqRules.add(legalPreReqRule);
    }
    @Override
    public List<RuleItemListEntryImpl> getLegalPreReqRules() {
        return legalPreReqRules;
    }

    @Override
    public void setLegalPreReqRules(List<RuleItemListEntryImpl> legalPreReqRules) {
        this.legalPreReqRules = legalPreReqRules;
    }
}
