package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * The implementation of the RuleItemListEntry interface, a list entry describing a rule item.
 */
@JsonAutoDetect
@JsonFilter("includeFields")
@JsonPropertyOrder(
{ 
	"version",
	"id",
	"baseRuleId",
	"revision",
	"name",
	"description",
	"ruleTypeName",
	"state",
	"businessUnitId",
	"transactionTypeId",	
	"multiOrgNodeId",
	"alertReason",
	"alertTypeId",
	"queueId",
	"guidedRule",
	"executionOrderType",
	"executionOrderPriority",	
	"expressions",	
	"ruleCode",	
	"dateDeployed",
	"ruleDependencies",
	"createUser",
	"createTimestamp",
	"lastUpdateUser",
	"lastUpdateTimestamp",	
	"lastUpdateNumber"
	}
)
public class RuleItemListEntryImpl extends AnyDTO<Integer> implements
         RuleItemListEntry, Serializable

{
   // The annotation puts this field under the JSON name "version". It is the REST schema version,
   // not the rule's revision.
   @JsonProperty("version")
   private int restSchemaVersion = 1;
   
   /**
    * Static fields
    */
   private static final long serialVersionUID = 2171639487372039706L;

   // The annotation exposes this field as JSON "revision", while JSON "version" means
   // restSchemaVersion. Keep the two names apart when mapping.
   @JsonProperty("revision")
   private int version = 1; // default to 1 if not set
   private String ruleTypeName;
   @JsonProperty("state")
   private String workflowState;
   private Boolean pendingApproval;
   private Integer transactionTypeId;

   @JsonIgnore
   private String transactionAcronym;

   private String keywords;
   @JsonIgnore
   private String checkoutUser;
   @JsonIgnore
   private java.util.Date checkoutTime;
   private String createUser;
   private java.util.Date createTimestamp;
   private String lastUpdateUser;
   private java.util.Date lastUpdateTimestamp;
   private String alertReason;
   @JsonProperty("alertTypeId")
   private String alertTypeCode;
   // The annotation gives this field the JSON name "lastUpdateNumber". In Java it is called
   // lockVersion.
   @JsonProperty("lastUpdateNumber")
   private Short lockVersion;
   // Defaults to 0, so getRuleId yields "0.1" until a base id is set.
   private Integer baseRuleId = 0;
   private Boolean guidedRule;
   private Integer queueId;

   @JsonIgnore
   private String multiOrgLabel;
   private Integer multiOrgNodeId;
   @JsonIgnore
   private String multiOrgNodeName;
   @JsonIgnore
   private String multiOrgNodeKey;

   // Execution order types
   public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
   // Execution order types are -1 for pre, 0 for main and 1 for post.
   public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
   public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;
   
   // Default rule execution priority value
   public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;
   private Integer executionOrderType;
   private Integer executionOrderPriority;

   @JsonIgnore
   private String transactionTypeDesc;
   private java.util.List ruleDependencies;
   
   @JsonIgnore
   private boolean isDeployed;
   private java.util.Date dateDeployed;
   
   // The note code: the index of the note in SystemNoteCodes.allSystemNotes.
   @JsonIgnore
   private Integer noteCode;

   // The note user text.
   @JsonIgnore
   private String noteUserText;

   // The user who created the note.
   @JsonIgnore
   private String noteCreateUser;

   // When the note was created.
   @JsonIgnore
   private java.util.Date noteCreateTimestamp;

   @JsonIgnore
   private String businessUnitName;

   private Long businessUnitId;

   /**
    * Gets the checkoutTime field.
    */
   @Override
   @JsonIgnore
   public java.util.Date getCheckoutTime() {
      return checkoutTime;
   }


   // Conversion, including a null checkoutTime, is left to DateRanger.
   @Override
   @JsonIgnore
   public long getCheckoutTimeUtcMillis() {
      return DateRanger.getUtcMillis(checkoutTime);
   }

   /**
    * Sets the checkoutTime field.
    */
   @Override
   public void setCheckoutTime(java.util.Date checkoutTime) {
      this.checkoutTime = checkoutTime;
   }


   /**
    * Gets the checkoutUser field.
    */
   @Override
   @JsonIgnore
   public String getCheckoutUser() {
      return checkoutUser;
   }


   /**
    * Sets the checkoutUser field.
    */
   @Override
   public void setCheckoutUser(String checkoutUser) {
      this.checkoutUser = checkoutUser;
   }

   // This and getPendingApproval return the same Boolean. It may be null, so check before
   // unboxing.
   @Override
   @JsonIgnore
   public java.lang.Boolean isPendingApproval() {

      return pendingApproval;
   }

   @Override
   public java.lang.Boolean getPendingApproval() {

      return isPendingApproval();
   }

   @Override
   public void setPendingApproval(java.lang.Boolean value) {

      this.pendingApproval = value;
   }

   @Override
   public String getWorkflowState() {
      return workflowState;
   }

   @Override
   public void setWorkflowState(String value) {
      workflowState = value;
   }

   // The comparison ignores case, so "PRODUCTION" also counts. A null state returns false.
   @Override
   @JsonIgnore
   public boolean isProductionRule() {
      return "Production".equalsIgnoreCase(workflowState);
   }

   @Override
   @JsonIgnore
   public int getVersion() {
      return version;
   }

   @Override
   public void setVersion(int version) {
      this.version = version;
   }



   // Null and empty descriptions come back as they are. Longer text is cut to 40 characters plus
   // "...". For example, a 55-character description becomes 43 characters.
   @Override
   @JsonIgnore
   public String getShortDescription() {
      String desc = super.getDescription();
      if (!StringUtil.isEmpty(desc)) {
         if (desc.length() > 40)
            desc = desc.substring(0, 40) + "...";
      }
      return desc;
   }


   @Override
   public Integer getBaseRuleId() {
      return baseRuleId;
   }


   @Override
   public void setBaseRuleId(Integer identifier) {
      baseRuleId = identifier;
   }

   /**
    * Gets the isDeployed field.
    */
   @Override
   @JsonIgnore
   public boolean getIsDeployed() {
      return isDeployed;
   }

   /**
    * Sets the isDeployed field.
    */
   @Override
   public void setIsDeployed(boolean isDeployed) {
      this.isDeployed = isDeployed;
   }

   /**
    * Gets the dateDeployed field.
    */
   @Override
   public java.util.Date getDateDeployed() {
      return dateDeployed;
   }

   @Override
   @JsonIgnore
   public long getDateDeployedUtcMillis() {
      return DateRanger.getUtcMillis(dateDeployed);
   }

   /**
    * Sets the dateDeployed field.
    */
   @Override
   public void setDateDeployed(java.util.Date dateDeployed) {
      this.dateDeployed = dateDeployed;
   }

   @Override
   public java.util.Date getCreateTimestamp() {
      return createTimestamp;
   }

   @Override
   @JsonIgnore
   public long getCreateTimestampUtcMillis() {
      return DateRanger.getUtcMillis(createTimestamp);
   }

   @Override
   public void setCreateTimestamp(java.util.Date createTimestamp) {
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


   // A null id stays null. Any other value goes through its decimal string, so 42 becomes 42L.
   @JsonIgnore
   public Long getTransactionTypeIdAsLong() {
      if (transactionTypeId == null) {
         return null;
      }
      return Long.parseLong(String.valueOf(transactionTypeId));
   }

   /**
    * Gets the transactionTypeId field.
    */
   public Integer getTransactionTypeId() {
      return transactionTypeId;
   }


   /**
    * Sets the transactionTypeId field.
    */
   public void setTransactionTypeId(Integer transactionTypeId) {
      this.transactionTypeId = transactionTypeId;
   }

   /**
    * Gets the transactionAcronym field.
    */
   @Override
   @JsonIgnore
   public String getTransactionAcronym() {
      return transactionAcronym;
   }


   /**
    * Sets the transactionAcronym field.
    */
   @Override
   public void setTransactionAcronym(String transactionAcronym) {
      this.transactionAcronym = transactionAcronym;
   }


   /**
    * Gets the lastUpdateTimestamp field.
    */
   @Override
   public java.util.Date getLastUpdateTimestamp() {
      return lastUpdateTimestamp;
   }

   @Override
   @JsonIgnore
   public long getLastUpdateTimestampUtcMillis() {
      return DateRanger.getUtcMillis(lastUpdateTimestamp);
   }

   /**
    * Sets the lastUpdateTimestamp field.
    */
   @Override
   public void setLastUpdateTimestamp(java.util.Date lastUpdateTimestamp) {
      this.lastUpdateTimestamp = lastUpdateTimestamp;
   }

   /**
    * Gets the lastUpdateUser field.
    */
   @Override
   public String getLastUpdateUser() {
      return lastUpdateUser;
   }


   /**
    * Sets the lastUpdateUser field.
    */
   @Override
   public void setLastUpdateUser(String lastUpdateUser) {
      this.lastUpdateUser = lastUpdateUser;
   }


   /**
    * Gets the lockVersion field.
    */
   @JsonIgnore
   public @Override
   Short getLockVersion() {
      return lockVersion;
   }


   /**
    * Sets the lockVersion field.
    */
   @Override
   public void setLockVersion(Short value) {
      lockVersion = value;
   }


   /**
    * Gets the keywords field.
    */
   @Override
   public java.lang.String getKeywords() {
      return keywords;
   }


   /**
    * Sets the keywords field.
    */
   @Override
   public void setKeywords(java.lang.String keywords) {
      this.keywords = keywords;
   }


   /**
    * Gets the ruleTypeName field.
    */
   @Override
   public String getRuleTypeName() {
      return this.ruleTypeName;
   }


   /**
    * Sets the ruleTypeName field.
    */
   @Override
   public void setRuleTypeName(String ruleTypeName) {
      this.ruleTypeName = ruleTypeName;
   }

   /**
    * Gets the multiOrgNodeId field
    * 
    * @return the multiOrgNodeId
    */
   public Integer getMultiOrgNodeId() {
      return multiOrgNodeId;
   }

   /**
    * Sets the multiOrgNodeId field
    * 
    * @param multiOrgNodeId
    *           the multiOrgNodeId to set
    */
   public void setMultiOrgNodeId(Integer multiOrgNodeId) {
      this.multiOrgNodeId = multiOrgNodeId;
   }


   /**
    * Gets the multiOrgNodeKey field
    * 
    * @return the multiOrgNodeKey
    */
   @Override
   @JsonIgnore
   public String getMultiOrgNodeKey() {
      return multiOrgNodeKey;
   }


   /**
    * Sets the multiOrgNodeKey field
    * 
    * @param multiOrgNodeKey
    *           the multiOrgNodeKey to set
    */
   @Override
   public void setMultiOrgNodeKey(String multiOrgNodeKey) {
      this.multiOrgNodeKey = multiOrgNodeKey;
   }

   /**
    * Gets the multiOrgLabel field
    * 
    * @return the multiOrgLabel
    */
   @Override
   @JsonIgnore
   public String getMultiOrgLabel() {
      return multiOrgLabel;
   }


   /**
    * Sets the multiOrgLabel field
    * 
    * @param multiOrgLabel
    *           the multiOrgLabel to set
    */
   @Override
   @JsonIgnore
   public void setMultiOrgLabel(String multiOrgLabel) {
      this.multiOrgLabel = multiOrgLabel;
   }


   /**
    * Gets the multiOrgNodeName field
    * 
    * @return the multiOrgNodeName
    */
   @Override
   @JsonIgnore
   public String getMultiOrgNodeName() {
      return multiOrgNodeName;
   }


   /**
    * Sets the multiOrgNodeName field
    * 
    * @param multiOrgNodeName
    *           the multiOrgNodeName to set
    */
   @Override
   public void setMultiOrgNodeName(String multiOrgNodeName) {
      this.multiOrgNodeName = multiOrgNodeName;
   }


   // Trims the label and wraps the trimmed key in parentheses. A label of " East " with key "E1"
   // gives "East (E1)". Both null gives a single space, because the separator is always added.
   @JsonIgnore
   public String getMultiOrgNode() {
      return (multiOrgLabel != null ? multiOrgLabel.trim() : "") + " "
               + (multiOrgNodeKey != null ? "(" + multiOrgNodeKey.trim() + ")" : "");
   }

   @Override
   public void setExecutionOrderType(Integer orderType) {
      executionOrderType = orderType;
   }
   
   @Override
   public Integer getExecutionOrderType() {
      return executionOrderType;
   }

   @Override
   public void setExecutionOrderPriority(Integer  executionOrderPriority) {
      this.executionOrderPriority  = executionOrderPriority;
   }
      
   // A null priority falls back to DEFAULT_RULE_EXECUTION_ORDER_PRIORITY (0). toString uses this
   // getter, so logs show the effective value rather than the stored one.
   @Override
   public Integer getExecutionOrderPriority() {     
      return  (executionOrderPriority == null || executionOrderType == MAIN_RULE_EXECUTION_ORDER_TYPE)? 
               DEFAULT_RULE_EXECUTION_ORDER_PRIORITY : executionOrderPriority;      
   }   

   @Override
   public java.util.List getRuleDependencies() {
      return ruleDependencies;
   }

   @Override
   public void setRuleDependencies(java.util.List ruleDependencies) {
      this.ruleDependencies = ruleDependencies;
   }

   /**
    * Gets the transactionTypeDesc field.
    * 
    * @return the transactionTypeDesc
    */
   @Override
   @JsonIgnore
   public String getTransactionTypeDesc() {
      return transactionTypeDesc;
   }

   /**
    * Sets the transactionTypeDesc field.
    */
   public void setTransactionTypeDesc(String transactionDesc) {
      this.transactionTypeDesc = transactionDesc;
   }


   /**
    * @return Returns the noteCreateTimestamp.
    */
   public java.util.Date getNoteCreateTimestamp() {
      return noteCreateTimestamp;
   }


   /**
    * @return Returns the noteCreateTimestamp in UTC milliseconds.
    */
   @JsonIgnore
   public long getNoteCreateTimestampUtcMillis() {
      return DateRanger.getUtcMillis(noteCreateTimestamp);
   }

   /**
    * @param noteCreateTimestamp The noteCreateTimestamp to set.
    */
   @JsonIgnore
   public void setNoteCreateTimestamp(java.util.Date noteCreateTimestamp) {
      this.noteCreateTimestamp = noteCreateTimestamp;
   }


   /**
    * @return Returns the noteCreateUser.
    */
   @JsonIgnore
   public String getNoteCreateUser() {
      return noteCreateUser;
   }


   /**
    * @param noteCreateUser The noteCreateUser to set.
    */
   public void setNoteCreateUser(String noteCreateUser) {
      this.noteCreateUser = noteCreateUser;
   }


   /**
    * @return Returns the noteCode.
    */
   @Override
   @JsonIgnore
   public Integer getNoteCode() {
      return noteCode;
   }

   /**
    * Sets the note code from the name of a system note.
    * 
    * @param code the system note name
    */
   public void setNoteCodeFromString(String code) {

      // If we didn't receive a code or it is a blank
      // string, then just return.
      if (StringUtil.isEmptyIgnoreSpace(code)) {
         // On blank input, and when no name matches, noteCode keeps whatever value it already had.
         return;
      }
      // Trim the incoming code so that we don't have
      // to worry about any leading/trailing
      // spaces.
      code = code.trim();

      // Scan each note in our list of system notes.  For each
      // system note, pull its corresponding name from the
      // resource bundle. When we find the name that matches,
      // use as the noteCode.
      for (int ii = 0; ii < SystemNoteCodes.allSystemNotes.length; ii++) {

         // Key off of the index of the note to get the
         // corresponding name for that note. The notes in the
         // resource bundle must match the order of the notes in
         // SystemNoteCodes.allSystemNotes.
         String name = ResourceFactory.getString(SystemNote.class, "systemNote" + ii);

         // When we find one that matches, use that note index.
         if (!StringUtil.isEmpty(name)) {
            // Only the first index whose name matches is used, so later duplicate names are never
            // chosen.
            if (name.compareToIgnoreCase(code) == 0) {
               noteCode = new Integer(ii);
               return;
            }
         }
      }
   }


   /**
    * @return Returns the noteUserText.
    */
   @JsonIgnore
   public String getNoteUserText() {
      return noteUserText;
   }


   /**
    * @param noteUserText The noteUserText to set.
    */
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

   // Builds "<baseRuleId>.<version>". Base id 12 at revision 3 gives "12.3", and a null base id
   // gives "null.3".
   @Override
   @JsonIgnore
   public String getRuleId() {
      return "" + baseRuleId + "." + version;
   }


   // Only the note code is set; the id itself is not stored.
   public void setBuildId(Integer id) {
      noteCode = 15;
   }

   @Override
   @JsonIgnore
   public String getBusinessUnitName() {
      return businessUnitName;
   }


   @Override
   public void setBusinessUnitName(String name) {
      businessUnitName = name;
   }


   @Override
   public Boolean getGuidedRule() {
      return guidedRule;
   }


   @Override
   public void setGuidedRule(Boolean guidedRule) {
      this.guidedRule = guidedRule;
   }

   /**
    * Gets the businessUnitId field.
    */
   public Long getBusinessUnitId() {
      return businessUnitId;
   }

   /**
    * Sets the businessUnitId field.
    */
   public void setBusinessUnitId(Long businessUnitId) {
      this.businessUnitId = businessUnitId;
   }


   /**
    * Gets the queueId field.
    */
   @Override
   public Integer getQueueId() {
      return queueId;
   }


   /**
    * Sets the queueId field.
    */
   @Override
   public void setQueueId(Integer queueId) {
      this.queueId = queueId;
   }


   // The field is public and serialized as "ruleCode", but getCode is excluded from JSON.
   @JsonProperty("ruleCode")
   public String code;

   @JsonIgnore
   public String getCode() {
      return code;
   }


   public void setCode(String code) {
      this.code = code;
   }

   @JsonProperty("expressions")
   private ExpressionList expressions;

   public void setExpressions(ExpressionList exps) {
      expressions = exps;
   }

   public ExpressionList getExpressions() {
      return expressions;
   }


   // Carriage returns are removed from the description and alert reason, and their newlines are
   // rewritten, so each entry stays on one log line.
   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("id=" + this.getId());
      sb.append(", lockVersion=" + this.lockVersion);
      sb.append(", baseRuleId=" + this.baseRuleId);
      sb.append(", version=" + this.version);
      sb.append(", multiOrgNodeId=" + this.multiOrgNodeId);
      sb.append(", multiOrgNodeKey=" + this.multiOrgNodeKey);
      sb.append(", ruleTypeName=" + this.ruleTypeName);
      sb.append(", workflowState=" + this.workflowState);
      sb.append(", pendingApproval=" + this.pendingApproval);
      sb.append(", name=" + super.getName());
      sb.append(", description=" + (super.getDescription() == null ? "null" : super.getDescription().replaceAll("\r", "").replaceAll("\n", "\\n")) + ", ");
      sb.append(", keywords=" + this.keywords);
      sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : "null"));
      sb.append(", checkoutTime=" + this.checkoutTime);
      sb.append(", createUser=" + (createUser != null ? createUser.trim() : "null"));
      sb.append(", createTimestamp=" + this.createTimestamp);
      sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : "null"));
      sb.append(", lastUpdateTimestamp=" + this.lastUpdateTimestamp);
      sb.append(", alertReason=" + (alertReason == null ? "null" : alertReason.replaceAll("\r", "").replaceAll("\n", "\\n")) + ", ");
      sb.append(", queueId=" + this.queueId);
      sb.append(", alertTypeCode=" + this.alertTypeCode);
      sb.append(", multiOrgNodeName=" + this.multiOrgNodeName);
      sb.append(", multiOrgLabel=" + this.multiOrgLabel);
      // This goes through the getters, not the fields, so the defaulted priority is what gets
      // printed.
      sb.append(", executionOrderType=" + this.getExecutionOrderType());
      sb.append(", executionOrderPriority=" + this.getExecutionOrderPriority());
      sb.append(", transactionTypeDesc=" + this.getTransactionTypeDesc());
      sb.append(", transactionTypeId=" + this.getTransactionTypeId());
      sb.append(", isDeployed=" + this.isDeployed);
      sb.append(", dateDeployed=" + this.dateDeployed);
      sb.append(", noteCode=" + this.noteCode);
      sb.append(", noteUserText=" + this.noteUserText);
      sb.append(", noteCreateUser=" + (noteCreateUser != null ? noteCreateUser.trim() : "null"));
      sb.append(", noteCreateTimestamp=" + this.noteCreateTimestamp);
      sb.append(", businessUnitName=" + (businessUnitName != null ? businessUnitName : "null"));
      sb.append(", guidedRule=" + this.guidedRule);
      sb.append(", businessUnitId=" + (businessUnitId != null ? String.valueOf(businessUnitId) : "null"));
      return sb.toString();
   }

}
