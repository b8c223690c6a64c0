package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.io.Serializable;
import java.util.Date;

/**
 * Flat, serializable view of one rule for list displays. It holds only plain values, with no
 * associations to other entities.
 */
public class RuleItemListEntryImpl implements RuleItemListEntry, Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 2171639487372039706L;
	private Integer id;
	private int version;
	private String ruleTypeName;
	private String workflowState;
	private String name;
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
	/**
	 * Only the no-argument constructor keeps the 0 default. The other constructors overwrite it
	 * with their argument, which may be null.
	 */
	private Integer baseRuleId = new Integer(0); // rule which was the original created when rule first created as opposed to component which can be many versions for the same baseRuleId
	private String multiOrgLabel;
	private String multiOrgNodeName;
	private String multiOrgNodeKey;
	private Date dateDeployed;    
	private String  noteType;
	private String  noteUserText;
	private String  noteCreateUser;
	private Date    noteCreateTimestamp;
	public String businessUnitName;
	
	public RuleItemListEntryImpl()
	{
	}

	/**
	 * Leaves the note, alert, transaction acronym, deployment date and business unit fields null.
	 * The node key comes before the node name and label, and all three are Strings, so swapped
	 * arguments still compile.
	 */
	public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState,
			String name, Boolean pendingApproval, String description, String keywords, String checkoutUser,
			Date checkoutTime, String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp,
			Short lockVersion, Integer baseRuleId, String multiOrgNodeKey, String multiOrgNodeName, String multiOrgLabel)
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
		this.multiOrgNodeKey = multiOrgNodeKey;
		this.multiOrgNodeName = multiOrgNodeName;
		this.multiOrgLabel = multiOrgLabel;
	}
	
	/**
	 * Variant for lists that show the latest note. The numeric note code is turned into localized
	 * text here, so only the text is kept, not the code.
	 */
	public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState,
			String name, Boolean pendingApproval, String description, String keywords, String checkoutUser,
			Date checkoutTime, String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp,
			Short lockVersion, Integer baseRuleId, String multiOrgNodeKey, String multiOrgNodeName, String multiOrgLabel,
			Integer noteCode, String noteUserText, String noteCreateUser, Date noteCreateTimestamp)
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
		this.multiOrgNodeKey = multiOrgNodeKey;
		this.multiOrgNodeName = multiOrgNodeName;
		this.multiOrgLabel = multiOrgLabel;

		// Without this check a null code would build the key "systemNotenull". For example, code 3
		// looks up "systemNote3".
		if (noteCode != null) {
			this.noteType = ResourceFactory.getString(SystemNote.class, "systemNote" + noteCode);
		}
		this.noteUserText = noteUserText;
		this.noteCreateUser = noteCreateUser;
		this.noteCreateTimestamp = noteCreateTimestamp;
	}	

	/**
	 * Variant for alert lists. It also sets the alert reason and type code and leaves the note
	 * fields null.
	 */
	public RuleItemListEntryImpl(Integer id, int version, String ruleTypeName, String workflowState,
			String name, Boolean pendingApproval, String description, String keywords, String checkoutUser,
			Date checkoutTime, String createUser, Date createTimestamp, String lastUpdateUser, Date lastUpdateTimestamp,
			Short lockVersion, Integer baseRuleId, String multiOrgNodeKey, String multiOrgNodeName, String multiOrgLabel,
			String alertReason, String alertTypeCode, Integer slotId, Integer slotRuleId)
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
		this.multiOrgNodeKey = multiOrgNodeKey;
		this.multiOrgNodeName = multiOrgNodeName;
		this.multiOrgLabel = multiOrgLabel;
		this.alertReason = alertReason;
		this.alertTypeCode = alertTypeCode;
	}	
	
	/**
	 * @return the checkout time
	 */
	public Date getCheckoutTime()
	{
		return checkoutTime;
	}

	/**
	 * The UTC Checkout Time for Javascript or other Timezone Correction Requirements
	 * @return The UTC Checkout time in milliseconds
	 */
	public long getCheckoutTimeUtcMillis()
	{
		return DateRanger.getUtcMillis(checkoutTime);
	}	
	
	/**
	 * @param value
	 *            the value to set
	 */
	public void setCheckoutTime(Date value)
	{
		checkoutTime = value;
	}

	/**
	 * @return the checkout user
	 */
	public String getCheckoutUser()
	{
		return checkoutUser;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setCheckoutUser(String value)
	{
		checkoutUser = value;
	}
	
	/**
	 * @return isPendingApproval
	 */
	public Boolean isPendingApproval()
	{
		return pendingApproval;
	}
	
	/**
	 * JavaBeans introspection recognizes the is prefix only for a primitive boolean, so this get
	 * form is what exposes the Boolean wrapper as a property. Returns null when the value was
	 * never set.
	 */
	public Boolean getPendingApproval()
	{
		return isPendingApproval();
	}

	public void setPendingApproval(Boolean value)
	{
		this.pendingApproval = value;
	}
	/**
	 * Returns the workflow state.
	 * 
	 * @return the workflow state.
	 */
	public String getWorkflowState()
	{
		return workflowState;
	}

	/**
	 * Sets the workflow state.
	 * 
	 * @param value
	 *            the workflow state.
	 */
	public void setWorkflowState(String value)
	{
		this.workflowState = value;
	}

	/**
	 * Determines if the rule in production.
	 * 
	 * @return the rule in production.
	 */
	public boolean isProductionRule()
	{
		// The match ignores case, so "production" also counts. A null workflow state gives false.
		return "Production".equalsIgnoreCase(workflowState);
	}

	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * @param value
	 *            the version to set
	 */
	public void setVersion(int value)
	{
		version = value;
	}

	/**
	 * @return short version of description
	 */
	public String getShortDescription()
	{
		// Keeps the first 40 characters and adds "...", so a 50-character description becomes 43
		// characters. A description of exactly 40 characters, or a null or empty one, is returned
		// unchanged.
		if (!StringUtil.isEmpty(description) && description.length() > 40)
		{
			return description.substring(0, 40) + "...";
		}
		return description;
	}

	public Integer getBaseRuleId()
	{
		return baseRuleId;
	}

	public void setBaseRuleId(Integer identifier)
	{
		this.baseRuleId = identifier;
	}

	public Date getDateDeployed()
	{
		return dateDeployed;
	}
	
	public long getDateDeployedUtcMillis()
	{
		return DateRanger.getUtcMillis(dateDeployed);
	}	

	public void setDateDeployed(Date dateDeployed)
	{
		this.dateDeployed = dateDeployed;
	}

	/**
	 * @return the createTimestamp
	 */
	public Date getCreateTimestamp()
	{
		return createTimestamp;
	}

	/**
	 * The UTC Create Timestamp for Javascript or other Timezone Correction Requirements
	 * @return The UTC create timestamp in milliseconds
	 */
	public long getCreateTimestampUtcMillis()
	{
		return DateRanger.getUtcMillis(createTimestamp);
	}	
	/**
	 * @param createTimestamp
	 *            the createTimestamp to set
	 */
	public void setCreateTimestamp(Date createTimestamp)
	{
		this.createTimestamp = createTimestamp;
	}

	/**
	 * @return the createUser
	 */
	public String getCreateUser()
	{
		return createUser;
	}

	/**
	 * @param createUser
	 *            the createUser to set
	 */
	public void setCreateUser(String createUser)
	{
		this.createUser = createUser;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param value
	 *            the description to set
	 */
	public void setDescription(String value)
	{
		description = value;
	}

	/**
	 * @return transactionAcronym
	 */
	public String getTransactionAcronym()
	{
		return transactionAcronym;
	}

	/**
	 * @param value
	 *            the transactionAcronym to set
	 */
	public void setTransactionAcronym(String value)
	{
		this.transactionAcronym = value;
	}

	/**
	 * @return the id
	 */
	public Integer getId()
	{
		return id;
	}

	public void setId(Integer value)
	{
		id = value;
	}

	/**
	 * @return the lastUpdateTimestamp
	 */
	public Date getLastUpdateTimestamp()
	{
		return lastUpdateTimestamp;
	}

	/**
	 * The UTC lastUpdateTimestamp for Javascript or other Timezone Correction Requirements
	 * @return The UTC lastUpdateTimestamp in milliseconds
	 */
	public long getLastUpdateTimestampUtcMillis()
	{
		return DateRanger.getUtcMillis(lastUpdateTimestamp);
	}		
	/**
	 * @param value
	 *            the lastUpdateTimestamp to set
	 */
	public void setLastUpdateTimestamp(Date value)
	{
		lastUpdateTimestamp = value;
	}

	/**
	 * @return the lastUpdateUser
	 */
	public String getLastUpdateUser()
	{
		return lastUpdateUser;
	}

	/**
	 * @param value
	 *            the lastUpdateUser to set
	 */
	public void setLastUpdateUser(String value)
	{
		lastUpdateUser = value;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param value
	 *            the name to set
	 */
	public void setName(String value)
	{
		this.name = value;
	}

	public Short getLockVersion()
	{
		return lockVersion;
	}

	public void setLockVersion(Short value)
	{
		lockVersion = value;
	}

	/**
	 * @return the keywords
	 */
	public String getKeywords()
	{
		return keywords;
	}

	/**
	 * @param value
	 *            the keywords to set
	 */
	public void setKeywords(String value)
	{
		keywords = value;
	}

	/**
	 * @return the name of the rule type
	 */
	public String getRuleTypeName()
	{
		return ruleTypeName;
	}

	/**
	 * @param value
	 *            the ruleType to set
	 */
	public void setRuleTypeName(String value)
	{
		ruleTypeName = value;
	}

	/**
	 * @return the org nodeKey
	 */
	public String getMultiOrgNodeKey()
	{
		return multiOrgNodeKey;
	}

	/**
	 * @param multiOrgNodeKey
	 *            the multiOrgNodeKey to set
	 */
	public void setMultiOrgNodeKey(String multiOrgNodeKey)
	{
		this.multiOrgNodeKey = multiOrgNodeKey;
	}
	/**
	 * @return the multiOrgLabel
	 */
	public String getMultiOrgLabel()
	{
		return multiOrgLabel;
	}

	/**
	 * @param multiOrgLabel
	 *            the multiOrgLabel to set
	 */
	public void setMultiOrgLabel(String multiOrgLabel)
	{
		this.multiOrgLabel = multiOrgLabel;
	}

	/**
	 * @return the multiOrgNodeName
	 */
	public String getMultiOrgNodeName()
	{
		return multiOrgNodeName;
	}

	/**
	 * @param multiOrgNodeName
	 *            the multiOrgNodeName to set
	 */
	public void setMultiOrgNodeName(String multiOrgNodeName)
	{
		this.multiOrgNodeName = multiOrgNodeName;
	}


	/**
	 * @return the multiOrgLabel and the multiOrgNodeKey
	 */
	public String getMultiOrgNode()
	{
		// Label "East " and key " 12" give "East (12)". A null label gives " (12)" with a leading
		// space, and both null give a single space.
		return (multiOrgLabel == null ? "" : multiOrgLabel.trim()) + " " + (multiOrgNodeKey == null ? "" : "(" + multiOrgNodeKey.trim() + ")");
	}

	/**
	 * @return the createTimestamp for system note
	 */
	public Date getNoteCreateTimestamp()
	{
		return noteCreateTimestamp;
	}

	/**
	 * The UTC create timestamp for system note for Javascript or other Timezone Correction Requirements
	 * @return The UTC Create timestamp for System Note in milliseconds
	 */
	public long getNoteCreateTimestampUtcMillis()
	{
		return DateRanger.getUtcMillis(noteCreateTimestamp);
	}	
	/**
	 * @param noteCreateTimestamp
	 *            the createTimestamp for system note to set
	 */
	public void setNoteCreateTimestamp(Date noteCreateTimestamp)
	{
		this.noteCreateTimestamp = noteCreateTimestamp;
	}

	/**
	 * @return the createUser for system note
	 */
	public String getNoteCreateUser()
	{
		return noteCreateUser;
	}

	/**
	 * @param noteCreateUser
	 *            the createUser for system note to set
	 */
	public void setNoteCreateUser(String noteCreateUser)
	{
		this.noteCreateUser = noteCreateUser;
	}

	/**
	 * @return the system note type
	 */
	public String getNoteType()
	{
		return noteType;
	}

	/**
	 * @param noteType
	 *            the noteType to set
	 */
	public void setNoteType(String noteType)
	{
		this.noteType = noteType;
	}

	/**
	 * @return the system note user text
	 */
	public String getNoteUserText()
	{
		return noteUserText;
	}

	/**
	 * @param noteUserText
	 *            the noteUserText to set
	 */
	public void setNoteUserText(String noteUserText)
	{
		this.noteUserText = noteUserText;
	}

	/**
	 * @return the reason for the alert entry
	 */
	public String getAlertReason()
	{
		return alertReason;
	}

	/**
	 * @param value
	 *            the alert reason to set
	 */
	public void setAlertReason(String value)
	{
		this.alertReason = value;
	}
	
	public String getAlertTypeCode()
	{
		return alertTypeCode;
	}

	public void setAlertTypeCode(String alertTypeCode)
	{
		this.alertTypeCode = alertTypeCode;
	}

	/**
	 * @return the rule ID created by concatenating the baseRuleId and version as string
	 */
	public String getRuleId()
	{
		// Base rule 17 at version 3 gives "17.3". A null baseRuleId gives "null.3".
		return baseRuleId + "." + version;
	}

	/**
	 * The build id is not stored. Instead this replaces noteType and noteUserText with a
	 * deployment note. The workflow state is read at call time, so set it first: state "Test" and
	 * build 42 give "Deployed from Test folder to package # 42". A null buildId throws
	 * NullPointerException.
	 */
	public void setBuildId(Integer buildId)
	{
		noteType = "Deployed";
		noteUserText = "Deployed from " + getWorkflowState() + " folder to package # " +  buildId.toString();
	}

    /**
     * @return the businessUnitName
     */
    public String getBusinessUnitName()
    {
        return businessUnitName;
    }

    /**
     * @param businessUnitName the businessUnitName to set
     */
    public void setBusinessUnitName(String businessUnitName)
    {
        this.businessUnitName = businessUnitName;
    }

	/**
	 * One line per entry for logging. Carriage returns are removed and line feeds replaced in the
	 * free-text fields so the output never spans lines.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(", lockVersion=" + lockVersion);
		sb.append(", baseRuleId=" + baseRuleId);
		sb.append(", version=" + version);
		sb.append(", multiOrgNodeKey=" + multiOrgNodeKey);
		sb.append(", ruleTypeName=" + ruleTypeName);
		sb.append(", workflowState=" + workflowState);
		sb.append(", pendingApproval=" + pendingApproval);
		sb.append(", name=" + name);
		sb.append(", description=" + (description == null ? "null" : description.replaceAll("\r", "").replaceAll("\n", "\\n")) + ", ");
		sb.append(", keywords=" + keywords);
		// User names are trimmed and print as "null" when absent.
		sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : "null"));
		sb.append(", checkoutTime=" + checkoutTime);
		sb.append(", createUser=" + (createUser != null ? createUser.trim() : "null"));
		sb.append(", createTimestamp=" + createTimestamp);
		sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : "null"));
		sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
		sb.append(", alertReason=" + (alertReason == null ? "null" : alertReason.replaceAll("\r", "").replaceAll("\n", "\\n")) + ", ");
		sb.append(", alertTypeCode=" + alertTypeCode );
		sb.append(", multiOrgNodeName=" + multiOrgNodeName);
		sb.append(", multiOrgLabel=" + multiOrgLabel);
		sb.append(", dateDeployed=" + dateDeployed);
		sb.append(", noteType=" + noteType);
		sb.append(", noteUserText=" + noteUserText);
		sb.append(", noteCreateUser=" + (noteCreateUser != null ? noteCreateUser.trim() : "null"));
		sb.append(", noteCreateTimestamp=" + noteCreateTimestamp);
		sb.append(", businessUnitName=" + (businessUnitName != null ? businessUnitName : "null"));
		return sb.toString();
	}	
}
