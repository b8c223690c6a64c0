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
 * POJO class for a rule entry in an item list.
 */
@JsonAutoDetect
public class RuleItemListEntryImpl implements RuleItemListEntry, Serializable
{
 	/**
 	 * Changing this value stops entries serialized under the current value from deserializing.
 	 */
 	private static final long serialVersionUID = 2171639487372039706L;

     private Integer id;
    private int version;
    private String ruleTypeName;
    private String workflowState;
    private String name;
    private Boolean pendingApproval;
    private String description;
    private Integer transactionTypeId;
    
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
    
    // Concurrency checking
    private Short lockVersion;
    private Boolean guidedRule;

    //id of the base revision of that rule
    private Integer baseRuleId = new Integer(0);

    private String multiOrgNodeKey;
    private String multiOrgLabel;
    private String multiOrgNodeName;

    private Integer multiOrgNodeId;
    private Integer executionOrderType;
    private Integer executionOrderPriority;
	private String transactionTypeDesc;
    private List ruleDependencies;
    private Date dateDeployed;
    private Integer noteCode;
    private String noteUserText;
    private String noteCreateUser;
    private Date noteCreateTimestamp;
    public String businessUnitName;

    /**
     * Execution order types. Pre- and post-rules run by priority and main rules by dependency, as
     * the ORDER_TYPES labels say.
     */
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;
    /**
     * Priority reported for main rules, and for any entry whose priority was never set.
     */
    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;

    /**
     * constructors
     */
    public RuleItemListEntryImpl(){
    	super();
  }
    
    /**
     * Here multiOrgLabel comes after ruleDependencies. In the other two constructors it follows
     * multiOrgNodeName, so check argument order when calling. Note and alert fields stay null.
     * transactionDesc fills transactionTypeDesc.
     */
    public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState, String name,
            Boolean pendingApproval, String description, String keywords, String checkoutUser, Date checkoutTime,
            String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp, Short lockVersion,
            Integer baseRuleId, Integer multiOrgNodeId, String multiOrgNodeKey, String multiOrgNodeName,
            Integer executionOrderType, Integer executionOrderPriority, String transactionDesc,
            List ruleDependencies, String multiOrgLabel, Boolean guidedRule)
        {
        // No constructor sets transactionTypeId, transactionAcronym, dateDeployed or
        // businessUnitName. Those come only through their setters.
        super();
        this.id = id;
        // The field default of 0 is replaced by whatever is passed, including null.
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
        this.multiOrgNodeId = multiOrgNodeId;
        this.multiOrgNodeKey = multiOrgNodeKey;
        this.multiOrgNodeName = multiOrgNodeName;
        this.multiOrgLabel = multiOrgLabel;
        this.executionOrderType = executionOrderType;
        this.executionOrderPriority = executionOrderPriority;
        this.transactionTypeDesc = transactionDesc;
        this.ruleDependencies = ruleDependencies;
        this.guidedRule = guidedRule;
    }

    /**
     * Same as the first constructor plus the latest-note fields. Alert fields stay null.
     */
    public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState, String name,
            Boolean pendingApproval, String description, String keywords, String checkoutUser, Date checkoutTime,
            String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp, Short lockVersion,
            Integer baseRuleId, Integer multiOrgNodeId, String multiOrgNodeKey, String multiOrgNodeName,
            String multiOrgLabel, Integer executionOrderType, Integer executionOrderPriority, String transactionDesc,
            List ruleDependencies, Integer noteCode, String noteUserText, String noteCreateUser,
            Date noteCreateTimestamp, Boolean guidedRule)
        {
        super();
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
        this.multiOrgNodeId = multiOrgNodeId;
        this.multiOrgNodeKey = multiOrgNodeKey;
        this.multiOrgNodeName = multiOrgNodeName;
        this.multiOrgLabel = multiOrgLabel;
        this.executionOrderType = executionOrderType;
        this.executionOrderPriority = executionOrderPriority;
        this.transactionTypeDesc = transactionDesc;
        this.ruleDependencies = ruleDependencies;
        this.noteCode = noteCode;
        this.noteUserText = noteUserText;
        this.noteCreateUser = noteCreateUser;
        this.noteCreateTimestamp = noteCreateTimestamp;
        this.guidedRule = guidedRule;
    }

    /**
     * Same as the first constructor plus the alert fields. slotId and slotRuleId are accepted but
     * not stored. Note fields stay null.
     */
    public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState, String name,
            Boolean pendingApproval, String description, String keywords, String checkoutUser, Date checkoutTime,
            String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp, Short lockVersion,
            Integer baseRuleId, Integer multiOrgNodeId, String multiOrgNodeKey, String multiOrgNodeName,
            String multiOrgLabel, Integer executionOrderType, Integer executionOrderPriority, String transactionDesc,
            List ruleDependencies, String alertReason, String alertTypeCode, Integer slotId, Integer slotRuleId,
            Boolean guidedRule)
        {
        super();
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
        this.multiOrgNodeId = multiOrgNodeId;
        this.multiOrgNodeKey = multiOrgNodeKey;
        this.multiOrgNodeName = multiOrgNodeName;
        this.multiOrgLabel = multiOrgLabel;
        this.executionOrderType = executionOrderType;
        this.executionOrderPriority = executionOrderPriority;
        this.transactionTypeDesc = transactionDesc;
        this.ruleDependencies = ruleDependencies;
        this.alertReason = alertReason;
        this.alertTypeCode = alertTypeCode;
        this.guidedRule = guidedRule;
    }

    /**
     * Gets the checkoutTime attribute of the RuleItemListData object
     * 
     * @return The checkoutTime value
     */
    @Override
    public Date getCheckoutTime()
    {
        return checkoutTime;
    }

    /**
     * Gets the checkoutTime attribute of the RuleItemListData object converted to UTC millis
     * 
     * @return The checkoutTime in UTC millis
     */
    @Override
    public long getCheckoutTimeUtcMillis()
    {
        return DateRanger.getUtcMillis(checkoutTime);
    }

    /**
     * Sets the checkoutTime attribute of the RuleItemListData object
     * 
     * @param checkoutTime
     *            The checkoutTime to set
     */
    @Override
    public void setCheckoutTime(Date checkoutTime)
    {
        this.checkoutTime = checkoutTime;
    }

    /**
     * Gets the checkoutUser attribute of the RuleItemListData object
     * 
     * @return The checkoutUser value
     */
    @Override
    public String getCheckoutUser()
    {
        return checkoutUser;
    }

    /**
     * Sets the checkoutUser attribute of the RuleItemListData object
     * 
     * @param checkoutUser
     *            The checkoutUser to set
     */
    @Override
    public void setCheckoutUser(String checkoutUser)
    {
        this.checkoutUser = checkoutUser;
    }

    /**
     * Gets the pendingApproval attribute of the RuleItemListData object
     * 
     * @return The pendingApproval value
     */
    @Override
    @JsonIgnore
    public Boolean isPendingApproval()
    {
        return pendingApproval;
    }

    /**
     * isPendingApproval is hidden from JSON, so the property is serialized once through this
     * getter.
     */
    @Override
    public Boolean getPendingApproval() { return isPendingApproval(); }
    
    /**
     * Sets the pendingApproval attribute of the RuleItemListData object
     * 
     * @param pendingApproval
     *            The pendingApproval to set
     */
    @Override
    public void setPendingApproval(Boolean pendingApproval)
    {
        this.pendingApproval = pendingApproval;
    }

    /**
     * Gets the workflowState attribute of the RuleItemListData object
     * 
     * @return The workflowState value
     */
    @Override
    public String getWorkflowState()
    {
        return workflowState;
    }

    /**
     * Sets the workflowState attribute of the RuleItemListData object
     * 
     * @param val
     *            The workflowState to set
     */
    @Override
    public void setWorkflowState(String val)
    {
        this.workflowState = val;
    }

    /**
     * Case-insensitive match on the workflow state. A null state gives false.
     */
    @Override
    public boolean isProductionRule()
    {
        return "Production".equalsIgnoreCase(workflowState);
    }

    /**
     * Gets the version attribute of the RuleItemListData object
     * 
     * @return The version number
     */
    @Override
    public int getVersion()
    {
        return version;
    }

    /**
     * Sets the version attribute of the RuleItemListData object
     * 
     * @param version
     *            The version to set
     */
    @Override
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Gets the description attribute of the RuleItemListData object
     * Should normally return first 40 chars of this.description.
     * 
     * @return The shortDescription value
     */
    @Override
    public String getShortDescription()
    {
        // Descriptions of 40 characters or fewer come back unchanged. A 55-character description
        // becomes its first 40 characters plus "...", 43 in all.
        if(!StringUtil.isEmpty(description) && description.length() > 40)
            return description.substring(0,40) + "...";
        return description;
    }

    /**
     * Gets the baseRuleId attribute of the RuleItemListData object
     * 
     * @return The baseRuleId value
     */
    @Override
    public Integer getBaseRuleId()
    {
        return baseRuleId;
    }

    /**
     * Sets the baseRuleId attribute of the RuleItemListData object
     * 
     * @param identifier
     *            The new BaseRuleId value
     */
    @Override
    public void setBaseRuleId(Integer identifier)
    {
        baseRuleId = identifier;
    }

    /**
     * Gets the dateDeployed (Production Deployment date) attribute of the RuleItemListData object
     * 
     * @return The dateDeployed value
     */
    @Override
    public Date getDateDeployed()
    {
        return dateDeployed;
    }

    /**
     * Gets the dateDeployed (Production Deployment date) attribute of the RuleItemListData object converted into UTC millis
     * 
     * @return the dateDeployed value in UTC millis
     */
    @Override
    public long getDateDeployedUtcMillis()
    {
        return DateRanger.getUtcMillis(dateDeployed);
    }

    /**
     * Sets the dateDeployed (Production Deployment date) attribute of the RuleItemListData object
     * 
     * @param dateDeployed
     *            The new dateDeployed value
     */
    @Override
    public void setDateDeployed(Date dateDeployed)
    {
        this.dateDeployed = dateDeployed;
    }

    /**
     * Gets the createTimestamp attribute of the RuleItemListData object
     * 
     * @return The createTimestamp value
     */
    @Override
    public Date getCreateTimestamp()
    {
        return createTimestamp;
    }

    /**
     * Gets the createTimestamp attribute of the RuleItemListData object as UTC millis
     * 
     * @return The createTimestamp value as UTC millis
     */
    @Override
    public long getCreateTimestampUtcMillis()
    {
        return DateRanger.getUtcMillis(this.createTimestamp);
    }

    /**
     * Sets the createTimestamp attribute of the RuleItemListData object
     * 
     * @param createTimestamp
     *            The new createTimestamp value
     */
    @Override
    public void setCreateTimestamp(Date createTimestamp)
    {
        this.createTimestamp = createTimestamp;
    }

    /**
     * Gets the createUser attribute of the RuleItemListData object
     * 
     * @return The createUser value
     */
    @Override
    public String getCreateUser()
    {
        return createUser;
    }

    /**
     * Sets the createUser attribute of the RuleItemListData object
     * 
     * @param createUser
     *            The new createUser value
     */
    @Override
    public void setCreateUser(String createUser)
    {
        this.createUser = createUser;
    }

    /**
     * Gets the description attribute of the RuleItemListData object
     * 
     * @return The description value
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description attribute of the RuleItemListData object
     * 
     * @param description
     *            The new description value
     */
    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }

	/**
	 * Gets the ID of the transaction type, used in tandem with {@link #getTransactionAcronym()}.
	 *
	 * @return the transactionTypeId
	 */
	public Integer getTransactionTypeId()
	{
		return transactionTypeId;
	}

	/**
	 * Sets the ID of the transaction type, used in tandem with {@link #setTransactionAcronym(String)}.
	 *
	 * @param transactionTypeId the transactionTypeId to set
	 */
	public void setTransactionTypeId(Integer transactionTypeId)
	{
		this.transactionTypeId = transactionTypeId;
	}

    /**
     * Gets the transactionAcronym attribute of the RuleItemListData object
     * 
     * @return The transactionAcronym value
     */
    @Override
    public String getTransactionAcronym()
    {
        return transactionAcronym;
    }

    /**
     * Sets the transactionAcronym attribute of the RuleItemListData object
     * 
     * @param transactionAcronym
     *            The new transactionAcronym value
     */
    @Override
    public void setTransactionAcronym(String transactionAcronym)
    {
        this.transactionAcronym = transactionAcronym;
    }

    /**
     * Gets the id attribute of the RuleItemListData object
     * 
     * @return The id value
     */
    @Override
    public Integer getId()
    {
        return id;
    }

    /**
     * Sets the id attribute of the RuleItemListData object
     * 
     * @param id
     *            The new id value
     */
    @Override
    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * Gets the lastUpdateTimestamp attribute of the RuleItemListData object
     * 
     * @return The lastUpdateTimestamp value
     */
    @Override
    public Date getLastUpdateTimestamp()
    {
        return lastUpdateTimestamp;
    }

    /**
     * Gets the lastUpdateTimestamp attribute of the RuleItemListData object, converted into UTC millis
     * 
     * @return The lastUpdateTimestamp value in UTC millis
     */
    @Override
    public long getLastUpdateTimestampUtcMillis()
    {
        return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }

    /**
     * Sets the lastUpdateTimestamp attribute of the RuleItemListData object
     * 
     * @param lastUpdateTimestamp
     *            The new lastUpdateTimestamp value
     */
    @Override
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp)
    {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * Gets the lastUpdateUser attribute of the RuleItemListData object
     * 
     * @return The lastUpdateUser value
     */
    @Override
    public String getLastUpdateUser()
    {
        return lastUpdateUser;
    }

    /**
     * Sets the lastUpdateUser attribute of the RuleItemListData object
     * 
     * @param lastUpdateUser
     *            The new lastUpdateUser value
     */
    @Override
    public void setLastUpdateUser(String lastUpdateUser)
    {
        this.lastUpdateUser = lastUpdateUser;
    }

    /**
     * Gets the name attribute of the RuleItemListData object
     * 
     * @return The name value
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name attribute of the RuleItemListData object
     * 
     * @param name
     *            The new name value
     */
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the ruleLockVersion attribute of the RuleItemListData object
     * 
     * @return The ruleLockVersion value
     */
    @Override
    public Short getLockVersion()
    {
        return lockVersion;
    }

    /**
     * Sets the ruleLockVersion attribute of the RuleItemListData object
     * 
     * @param val
     *            The new ruleLockVersion value
     */
    @Override
    public void setLockVersion(Short val)
    {
        this.lockVersion = val;
    }

    /**
     * Gets the keywords attribute of the RuleItemListData object
     * 
     * @return The keywords value
     */
    @Override
    public String getKeywords()
    {
        return keywords;
    }

    /**
     * Sets the keywords attribute of the RuleItemListData object
     * 
     * @param keywords
     *            The keywords to set
     */
    @Override
    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    @Override
    public String getRuleTypeName()
    {
        return ruleTypeName;
    }

    @Override
    public void setRuleTypeName(String ruleTypeName)
    {
        this.ruleTypeName = ruleTypeName;
    }

    public Integer getMultiOrgNodeId() {
        return multiOrgNodeId;
    }

    public void setMultiOrgNodeId(Integer multiOrgNodeId) {
        this.multiOrgNodeId = multiOrgNodeId;
    }

    @Override
    public String getMultiOrgNodeKey()
    {
        return multiOrgNodeKey;
    }

    @Override
    public void setMultiOrgNodeKey(String multiOrgNodeKey)
    {
        this.multiOrgNodeKey = multiOrgNodeKey;
    }

    @Override
    public String getMultiOrgLabel()
    {
        return multiOrgLabel;
    }

    @Override
    public void setMultiOrgLabel(String multiOrgLabel)
    {
        this.multiOrgLabel = multiOrgLabel;
    }

    @Override
    public String getMultiOrgNodeName()
    {
        return multiOrgNodeName;
    }

    @Override
    public void setMultiOrgNodeName(String multiOrgNodeName)
    {
        this.multiOrgNodeName = multiOrgNodeName;
    }

    // return concatenation of label & key
    public String getMultiOrgNode()
    {
        // A null part leaves its separator in place. Label " Retail " with key "R1" gives "Retail
        // (R1)". A null label gives " (R1)", and a null key gives "Retail ".
        return (multiOrgLabel != null ? multiOrgLabel.trim() : "") + " " +
        		(multiOrgNodeKey != null ? "(" + multiOrgNodeKey.trim() + ")" : "");
    }

    // Rule Execution Order Types
    @Override
    public void setExecutionOrderType(Integer orderType) { this.executionOrderType = orderType;  }
    @Override
    public Integer getExecutionOrderType() { return executionOrderType; }

    @Override
    public void setExecutionOrderPriority(Integer executionOrderPriority) {
            this.executionOrderPriority = executionOrderPriority;
        }
    
    @Override
    public Integer getExecutionOrderPriority() {
        // Main rules run in dependency order, so they always report the default priority whatever
        // value is stored. A null priority also reports the default.
        if(executionOrderPriority == null || MAIN_RULE_EXECUTION_ORDER_TYPE.equals(executionOrderType))
            return DEFAULT_RULE_EXECUTION_ORDER_PRIORITY;
        return executionOrderPriority;
    }

    @Override
    public List getRuleDependencies()
    {
        return ruleDependencies;
    }

    @Override
    public void setRuleDependencies(List ruleDependencies)
    {
        this.ruleDependencies = ruleDependencies;
    }

    @Override
    public String getTransactionTypeDesc() {
        return transactionTypeDesc;
    }

    @Override
    public void setTransactionTypeDesc(String transactionDesc) {
        this.transactionTypeDesc = transactionDesc;
    }

    //Latest note entry for log
    /**
     * @return the noteCreateTimestamp
     */
    public Date getNoteCreateTimestamp()
    {
        return noteCreateTimestamp;
    }

    /**
     * @return the noteCreateTimestamp in UTC
     */
    public long getNoteCreateTimestampUtcMillis()
    {
        return DateRanger.getUtcMillis(noteCreateTimestamp);
    }

    /**
     * @param noteCreateTimestamp
     *            the noteCreateTimestamp to set
     */
    public void setNoteCreateTimestamp(Date noteCreateTimestamp)
    {
        this.noteCreateTimestamp = noteCreateTimestamp;
    }

    /**
     * @return the noteCreateUser
     */
    public String getNoteCreateUser()
    {
        return noteCreateUser;
    }

    /**
     * @param noteCreateUser
     *            the noteCreateUser to set
     */
    public void setNoteCreateUser(String noteCreateUser)
    {
        this.noteCreateUser = noteCreateUser;
    }

    /**
     * @return the noteCode
     */
    @Override
    public Integer getNoteCode()
    {
        return noteCode;
    }
    
    /**
     * @param code the name of the system note whose index becomes the noteCode
     */
    public void setNoteCodeFromString(String code)
    {
        // A null or blank code leaves noteCode unchanged.
        if(StringUtil.isEmptyIgnoreSpace(code))
        {
            return;
        }

        code = code.trim();
        // Each index is looked up as resource key "systemNote" plus the index. The index of the
        // first name matching case-insensitively becomes noteCode. Indexes with no name are
        // skipped. If nothing matches, noteCode keeps its earlier value.
        for( int ii=0; ii< SystemNoteCodes.allSystemNotes.length; ii++)
        {
            String name = ResourceFactory.getString(SystemNote.class, "systemNote" + ii);
            if(StringUtil.isEmpty(name))
            {
                continue;
            }
            if(name.compareToIgnoreCase(code) == 0)
            {
                noteCode = new Integer(ii);
                break;
            }

        }

        return;
    }

    /**
     * @return the note
     */
    public String getNoteUserText()
    {
        return noteUserText;
    }

    /**
     * @param note
     *            the note to set
     */
    @Override
    public void setNoteUserText(String note)
    {
        this.noteUserText = note;
    }

    @Override
    public String getAlertReason() {
        return alertReason;
    }

    /**
     * Sets the alertReason attribute of the RuleItemListEntryImpl object
     * 
     * @param newName
     *            The new alertReason value
     */
    @Override
    public void setAlertReason(String newName) {
        this.alertReason = newName;
    }

    @Override
    public String getAlertTypeCode() {
        return alertTypeCode;
    }

    /**
     * Sets the alertTypeCode attribute of the RuleItemListEntryImpl object
     * 
     * @param newName
     *            The new alertTypeCode value
     */
    @Override
    public void setAlertTypeCode(String newName) {
        this.alertTypeCode = newName;
    }

    @Override
    public String getRuleId()
    {
        // Joins the base revision id and version with a dot. baseRuleId 12 and version 3 give
        // "12.3". A null baseRuleId gives "null.3".
        return ""+baseRuleId+"."+version;
    }

    /**
     * Sets the noteCode to 15; the given id is not used.
     * @param id
     */
	public void setBuildId(Integer id)
    {
        noteCode = 15;
    }

    @Override
    public String getBusinessUnitName() {
        return businessUnitName;
    }
    @Override
    public void setBusinessUnitName(String str) {
        businessUnitName = str;
    }

    /**
     * Get types and labels for execution order
     */
    public static final Map<Integer, String> ORDER_TYPES = 
        new LinkedHashMap<Integer, String>()
        {
        	// Needed because the anonymous subclass inherits LinkedHashMap's Serializable.
        	private static final long serialVersionUID = 7238300174620598318L;

		{
            // Insertion order is kept, so callers listing these labels see pre, main, post.
            put(new Integer(RuleItemListEntryImpl.PRE_RULE_EXECUTION_ORDER_TYPE), "Pre-Rule (priority order)");
            put(new Integer(RuleItemListEntryImpl.MAIN_RULE_EXECUTION_ORDER_TYPE), "Main-Rule (dependency order)");
            put(new Integer(RuleItemListEntryImpl.POST_RULE_EXECUTION_ORDER_TYPE), "Post-Rule (priority ordered)");
        }
    };

    /**
     * @return the guidedRule
     */
    @Override
    @JsonIgnore
    public Boolean isGuidedRule() {
        return guidedRule;
    }

    /**
     * isGuidedRule is hidden from JSON, so the property is serialized once through this getter.
     */
    @Override
    public Boolean getGuidedRule() { return isGuidedRule(); }
    
    /**
     * @param guidedRule the guidedRule to set
     */
    @Override
    public void setGuidedRule(Boolean guidedRule) {
        this.guidedRule = guidedRule;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + id);
        sb.append(", lockVersion=" + lockVersion);
        sb.append(", baseRuleId=" + baseRuleId);
        sb.append(", version=" + version);
            sb.append(", multiOrgNodeId=" + multiOrgNodeId);
            sb.append(", multiOrgNodeKey=" + multiOrgNodeKey);
        sb.append(", ruleTypeName=" + ruleTypeName);
        sb.append(", workflowState=" + workflowState);
        sb.append(", pendingApproval=" + pendingApproval);
        sb.append(", name=" + name);
        // Line breaks in the description are stripped or replaced so the entry prints on one line.
        sb.append(", description=" + (description==null?"null":description.replaceAll("\r","").replaceAll("\n","\\n")) + ", ");
        sb.append(", keywords=" + keywords);
        // User names are trimmed before printing. Null prints as "null".
        sb.append(", checkoutUser=" + (checkoutUser!=null?checkoutUser.trim() : "null"));
        sb.append(", checkoutTime=" + checkoutTime);

        sb.append(", createUser=" + (createUser!=null?createUser.trim():"null"));
        sb.append(", createTimestamp=" + createTimestamp);
        sb.append(", lastUpdateUser=" + (lastUpdateUser!=null?lastUpdateUser.trim():"null"));
        sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
        
        sb.append(", alertReason=" + (alertReason==null?"null":alertReason.replaceAll("\r","").replaceAll("\n","\\n")) + ", ");
        sb.append(", alertTypeCode=" + alertTypeCode);
        
            sb.append(", multiOrgNodeName=" + multiOrgNodeName);
            sb.append(", multiOrgLabel=" + multiOrgLabel);
            sb.append(", executionOrderType=" + getExecutionOrderType());
            // Prints the effective priority from the getter, so main rules show the default rather
            // than the stored value.
            sb.append(", executionOrderPriority=" + getExecutionOrderPriority());
            sb.append(", transactionTypeDesc=" + getTransactionTypeDesc());
            sb.append(", transactionTypeId=" + getTransactionTypeId());
        
        sb.append(", dateDeployed=" + dateDeployed); // This is the Deployment date
        sb.append(", noteCode=" + noteCode);
        sb.append(", noteUserText=" + noteUserText);
        sb.append(", noteCreateUser=" + (noteCreateUser!=null?noteCreateUser.trim():"null"));
        sb.append(", noteCreateTimestamp=" + noteCreateTimestamp);
        sb.append(", businessUnitName=" + (businessUnitName!=null ? businessUnitName : "null"));
        
        sb.append(", guidedRule=" + guidedRule);
        
        return sb.toString();
    }

}
