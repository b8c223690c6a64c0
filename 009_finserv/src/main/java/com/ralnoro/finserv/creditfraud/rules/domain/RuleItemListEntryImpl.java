/*
 * A serializable entry describing one rule, with its workflow, operational, audit, multi-org, note
 * and execution-order data, mapped to JSON by Jackson 1.x (codehaus). Field annotations set the
 * JSON names, and several differ from the Java names: restSchemaVersion is "version", version is
 * "revision", workflowState is "state", lockVersion is "lastUpdateNumber" and alertTypeCode is
 * "alertTypeId". Most members are plain accessors. A few compute values instead: UTC milliseconds
 * from the dates through DateRanger, a shortened description, a dotted rule id, a display label
 * for the multi-org node, a priority that depends on the order type, and a note code found by
 * looking up resource strings.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;
import com.ralnoro.finserv.creditfraud.mapper.dto.metrics.MetricList;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * The filter id "includeFields" lets the serializing mapper's filter provider choose which
 * properties are written. The property order fixes the sequence of the listed names, and Jackson
 * writes any unlisted property after them.
 */
@JsonAutoDetect
@JsonFilter(value="includeFields")
@JsonPropertyOrder({
  "version", "id", "baseRuleId", "revision", "name", "description","ruleTypeName", 
  "state","configuredOperationalState", "operationalState", "operationalTimeLimit", "businessUnitId", "transactionTypeId", "multiOrgNodeId","alertReason", 
  "alertTypeId", "queueId", "guidedRule", "executionOrderType", "executionOrderPriority", "expressions", "ruleCode",
  "dateDeployed", "ruleDependencies", "createUser", "createTimestamp", "lastUpdateUser", 
  "lastUpdateTimestamp", "lastUpdateNumber", "metrics"
})
public class RuleItemListEntryImpl
       extends AnyDTO<Integer>
       implements RuleItemListEntry, Serializable
{ 
   
   private static final long serialVersionUID = 2171639487372039706L;
  
   // This is the schema version of the REST payload, always 1 unless changed. It is written as
   // "version", so it must not be confused with the version field below, which is written as
   // "revision".
   @JsonProperty("version") private int restSchemaVersion = 1;
   
   @JsonProperty("revision") private Integer version;
   @JsonProperty("ruleTypeName") private String ruleTypeName;
   @JsonProperty("state") private String workflowState;
   // A new entry starts as configured ACTIVE with an UNKNOWN current state. These two fields carry
   // no field annotation, so their JSON form comes from the public accessors that override the
   // interface.
   private String configuredOperationalState = IRule.OperationalState.ACTIVE.getValue();
   private String operationalState = IRule.OperationalState.UNKNOWN.getValue();
   @JsonProperty("operationalTimeLimit") private Integer operationalTimeLimit;
   @JsonProperty("pendingApproval") private Boolean pendingApproval;
   @JsonProperty("transactionTypeId") private Integer transactionTypeId;
   @JsonIgnore private String transactionAcronym;
   @JsonProperty("keywords") private String keywords;
   @JsonIgnore private String checkoutUser;
   @JsonIgnore private Date checkoutTime; 
   @JsonProperty("createUser") private String createUser;
   @JsonProperty("createTimestamp") private Date createTimestamp;
   @JsonProperty("lastUpdateUser") private String lastUpdateUser;
   @JsonProperty("lastUpdateTimestamp") private Date lastUpdateTimestamp;
   @JsonProperty("alertReason") private String alertReason; 
   @JsonProperty("alertTypeId") private String alertTypeCode;
   // This is the lock counter, shown to JSON clients as "lastUpdateNumber".
   @JsonProperty("lastUpdateNumber") private Short lockVersion; 
   @JsonProperty("baseRuleId") private Integer baseRuleId; 
   @JsonProperty("guidedRule") private Boolean guidedRule;
   @JsonProperty("queueId") private Integer queueId;
   @JsonIgnore private String multiOrgLabel;
   @JsonProperty("multiOrgNodeId") private Integer multiOrgNodeId;
   @JsonIgnore private String multiOrgNodeName;
   @JsonIgnore  private String multiOrgNodeKey;
   // The three execution-order types are pre (-1), main (0) and post (1).
   // getExecutionOrderPriority compares the stored type against the MAIN constant.
   public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = Integer.valueOf(-1);
   public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = Integer.valueOf(0);
   public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = Integer.valueOf(1);
   // This priority (0) is reported whenever no priority is set or the rule has the main order
   // type.
   public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = Integer.valueOf(0);
   @JsonProperty("executionOrderType") private Integer executionOrderType;
   @JsonProperty("executionOrderPriority") private Integer executionOrderPriority;
   @JsonIgnore private String transactionTypeDesc;
   @SuppressWarnings("rawtypes")
   @JsonProperty("ruleDependencies") private List ruleDependencies;
   // The Boolean wrapper allows "not known". getIsDeployed reads null as false.
   @JsonProperty("deployed") private Boolean isDeployed; //can be null
   @JsonProperty("dateDeployed") private Date dateDeployed;
   @JsonIgnore private Integer noteCode;
   @JsonIgnore private String noteUserText;
   @JsonIgnore private String noteCreateUser;
   @JsonIgnore private Date   noteCreateTimestamp;
   @JsonProperty("buildId") private Integer buildId;
   @JsonIgnore private String businessUnitName;
   @JsonProperty("businessUnitId") private Long businessUnitId;
   // The field is public and also has accessors, so callers can set it either way. It is written
   // to JSON as "ruleCode".
   @JsonProperty("ruleCode") public String code;
   @JsonProperty("expressions") private ExpressionList expressions;
   @JsonProperty("metrics") private MetricList metrics;
   
   @JsonIgnore
   public Date getCheckoutTime(){
      return checkoutTime;
   }
   
   // Each *UtcMillis getter hands the matching Date to DateRanger.getUtcMillis and is excluded
   // from JSON as a getter.
   @JsonIgnore
   public long getCheckoutTimeUtcMillis() {
      return DateRanger.getUtcMillis(checkoutTime);
   }
   
   public void setCheckoutTime(Date checkoutTime){
      this.checkoutTime = checkoutTime;
   }
   
   @JsonIgnore
   public String getCheckoutUser(){
      return checkoutUser;
   }
   
   public void setCheckoutUser(String checkoutUser){
      this.checkoutUser = checkoutUser;
   }
   
   @JsonIgnore
   public Boolean isPendingApproval() {
      return pendingApproval;
   }
   
   // This delegates to isPendingApproval, so both names return the same possibly-null Boolean.
   public Boolean getPendingApproval() {
     return isPendingApproval();
   }
   
   public void setPendingApproval(Boolean pendingApproval) {
      this.pendingApproval = pendingApproval;
   }
   
   public String getWorkflowState() {
      return workflowState;
   }
   
   public void setWorkflowState(String value) {
      this.workflowState = value;
   }

   @JsonIgnore
   public boolean isProductionRule() {
      // The match on "Production" ignores case, and a null workflowState gives false because
      // equalsIgnoreCase returns false for a null argument.
      return "Production".equalsIgnoreCase(workflowState);
   }
   
   @JsonIgnore
   public Integer getVersion() {
      return version;
   }
   
   public void setVersion(Integer version) {
      this.version = version;
   }
   
   /**
    * Returns the description, cut to its first 40 characters and suffixed with ellipsis when it is longer.
    * @return the description, shortened to 40 characters plus ellipsis if longer
    */
   @JsonIgnore
   public String getShortDescription() {
      // The description comes from the AnyDTO superclass.
      final String description = super.getDescription();
      // Only text longer than 40 characters is cut. For example, a 55-character description
      // becomes its first 40 characters plus "..." (43 in total), while a description of exactly
      // 40 characters, or an empty one, is returned as it is.
      if (!StringUtil.isEmpty(description) && description.length() > 40 ) {
         return description.substring(0,40) + "...";
      }
      return description;
   }

   public Integer getBaseRuleId() {
      return baseRuleId;
   }

   public void setBaseRuleId(Integer identifier) {
      this.baseRuleId = identifier;
   }
   
   @JsonIgnore
   public boolean getIsDeployed(){
      // The null check comes before unboxing, so an unset flag gives false instead of throwing.
      return isDeployed != null && isDeployed;
   }
   
   // The parameter is primitive, so after any call through this setter the field is never null
   // again.
   public void setIsDeployed(boolean isDeployed){
      this.isDeployed = isDeployed;
   }
   
   public Date getDateDeployed() {
      return dateDeployed;
   }
   
   @JsonIgnore
   public long getDateDeployedUtcMillis() {
     return DateRanger.getUtcMillis(dateDeployed);
   }
   
   public void setDateDeployed(Date dateDeployed) {
       this.dateDeployed = dateDeployed;
     }
   
   public Date getCreateTimestamp() {
      return createTimestamp;
   }
   
   @JsonIgnore
   public long getCreateTimestampUtcMillis() {
      return DateRanger.getUtcMillis(createTimestamp);
   }
   public void setCreateTimestamp(Date createTimestamp) {
      this.createTimestamp = createTimestamp;
   }

   public String getCreateUser() {
      return createUser;
   }
   
   public void setCreateUser(String createUser) {
      this.createUser = createUser;
   }

   @JsonIgnore
   public Long getTransactionTypeIdAsLong() {
      // A missing transaction type gives null instead of a number.
      if(null == transactionTypeId) {
         return null;
      }
      // The Integer is widened by printing and then parsing it. For example, 42 becomes 42L.
      return Long.parseLong(String.valueOf(transactionTypeId));
   }
   
   public Integer getTransactionTypeId() {
      return transactionTypeId;
   }
   
   public void setTransactionTypeId(Integer transactionTypeId) {
      this.transactionTypeId = transactionTypeId;
   }
   @JsonIgnore
   public String getTransactionAcronym() {
      return transactionAcronym;
   }

   public void setTransactionAcronym(String transactionAcronym) {
      this.transactionAcronym = transactionAcronym;
   }
   
   public Date getLastUpdateTimestamp() {
      return lastUpdateTimestamp;
   }
   
   @JsonIgnore
   public long getLastUpdateTimestampUtcMillis() {
      return DateRanger.getUtcMillis(lastUpdateTimestamp);
   }
   public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
      this.lastUpdateTimestamp = lastUpdateTimestamp;
   }

   public String getLastUpdateUser() {
      return lastUpdateUser;
   }
   
   public void setLastUpdateUser(String lastUpdateUser) {
      this.lastUpdateUser = lastUpdateUser;
   }
   
   @JsonIgnore
   public Short getLockVersion() {
      return lockVersion;
   }
   
   public void setLockVersion(Short value) {
      this.lockVersion = value;
   }

   public String getKeywords() {
      return keywords;
   }
   
   public void setKeywords(String keywords) {
      this.keywords = keywords;
   }

   public String getRuleTypeName() {
      return ruleTypeName;
   }
   
   public void setRuleTypeName(String ruleTypeName) {
      this.ruleTypeName = ruleTypeName;
   }

   public Integer getMultiOrgNodeId() {
      return multiOrgNodeId;
   }
   
   public void setMultiOrgNodeId(Integer multiOrgNodeId) {
      this.multiOrgNodeId = multiOrgNodeId;
   }
   
   @JsonIgnore
   public String getMultiOrgNodeKey() {
      return multiOrgNodeKey;
   }

   public void setMultiOrgNodeKey(String multiOrgNodeKey) {
      this.multiOrgNodeKey = multiOrgNodeKey;
   }

   @JsonIgnore
   public String getMultiOrgLabel() {
      return multiOrgLabel;           
   }
   
   // The label is kept off JSON in both directions here and is used only by getMultiOrgNode and
   // toString.
   @JsonIgnore
   public void setMultiOrgLabel(String multiOrgLabel) {
      this.multiOrgLabel = multiOrgLabel;
   }
   
   @JsonIgnore
   public String getMultiOrgNodeName() {
      return multiOrgNodeName;
   }
   
   public void setMultiOrgNodeName(String multiOrgNodeName) {
      this.multiOrgNodeName = multiOrgNodeName;
   }
   
   public String getMultiOrgNode() {
      // The result is the trimmed label, a space, then the trimmed key in parentheses. For
      // example, label "East " with key "K1" gives "East (K1)". A null label with key "K1" gives "
      // (K1)", and both null give a single space.
      return(((multiOrgLabel != null) ? multiOrgLabel.trim() : "")+ " " 
           + ((multiOrgNodeKey != null) ? "(" + multiOrgNodeKey.trim() + ")" : "")
      );
   }
   
   @Override
   public void setExecutionOrderType(final Integer orderType){
      this.executionOrderType = orderType;
   }
   
   @Override
   public Integer getExecutionOrderType(){
      return executionOrderType;
   }
   
   @Override
   public void setExecutionOrderPriority(final Integer executionOrderPriority){
      this.executionOrderPriority = executionOrderPriority;
   }
   
   @Override
   public Integer getExecutionOrderPriority(){
      // The stored priority is returned only when it is set and the type is not the MAIN constant.
      // For example, type -1 with priority 5 returns 5, while type 0 with priority 5, or any type
      // with a null priority, returns 0.
      if (executionOrderPriority != null && executionOrderType != MAIN_RULE_EXECUTION_ORDER_TYPE) {
         return executionOrderPriority;
      }
      return DEFAULT_RULE_EXECUTION_ORDER_PRIORITY;
   }

   @SuppressWarnings("rawtypes")
   public List getRuleDependencies() {
      return ruleDependencies;
   }
   
   @SuppressWarnings("rawtypes")
   public void setRuleDependencies(List ruleDependencies) {
      this.ruleDependencies = ruleDependencies;
   }
   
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
   
   @JsonIgnore
   public Integer getNoteCode(){
      return noteCode;
   }
   
   // This resolves a note name to its index. It leaves noteCode unchanged when the input is blank
   // or no name matches, so an earlier value, such as the 15 set by setBuildId, survives.
   public void setNoteCodeFromString(String code) {
      if (!StringUtil.isEmptyIgnoreSpace(code)) {
         // Trimming makes " Foo " match a resource name "Foo". The comparison below also ignores
         // case.
         code = code.trim();
         //the note code is the index of the system note whose name matches
         for(int ii=0;ii < SystemNoteCodes.allSystemNotes.length;ii++) {
            // Names are read from SystemNote's resources under keys "systemNote0", "systemNote1"
            // and so on, up to the length of SystemNoteCodes.allSystemNotes. For example, if
            // "systemNote3" resolves to "foo", then the input "FOO" sets noteCode to 3.
            final String name = ResourceFactory.getString(SystemNote.class, "systemNote" + ii);
            if (!StringUtil.isEmpty(name) && name.compareToIgnoreCase(code) == 0) {
               noteCode = new Integer(ii);
               // The loop stops at the first match, so if two keys share a name, the lower index
               // wins.
               break;
            }
         }
      }
   }
   
   @JsonIgnore
   public String getNoteUserText(){
      return noteUserText;
   }
   
   public void setNoteUserText(String noteUserText){
      this.noteUserText = noteUserText;
   }
   
   public String getAlertReason() {   
      return alertReason;
   }
   
   public void setAlertReason(String alertReason) { 
      this.alertReason = alertReason;
   }

   @JsonIgnore
   public String getAlertTypeCode() {
      return alertTypeCode;
   }
   
   public void setAlertTypeCode(String alertTypeCode) {
      this.alertTypeCode = alertTypeCode;
   }
   
   @JsonIgnore
   public String getRuleId() {
      // The string concatenation turns each part into text, so baseRuleId 12 with version 3 gives
      // "12.3", and unset parts appear as "null", as in "null.3".
      return("" + baseRuleId + "." + version);
   }

   public Integer getBuildId() {
      return buildId;
   }
   
   @JsonIgnore
   public void setBuildId(Integer id) {
      // Every call also overwrites noteCode with 15. If setNoteCodeFromString runs after this
      // setter and finds a match, it replaces that value, so the order of the two calls decides
      // the final note code.
      this.noteCode = 15;
      this.buildId = id;
   }

   @JsonIgnore
   public String getBusinessUnitName(){
      return businessUnitName;
   }
   
   public void setBusinessUnitName(final String name){
      this.businessUnitName = name;
   }
   
   public Boolean getGuidedRule() {
     return guidedRule;
   }
   
   public void setGuidedRule(Boolean guidedRule) {
     this.guidedRule = guidedRule;
   }
   
   public Long getBusinessUnitId() {
      return businessUnitId;
   }
   
   public void setBusinessUnitId(Long businessUnitId) {
      this.businessUnitId = businessUnitId;
   }
   
   public Integer getQueueId() {
      return queueId;
   }
   
   public void setQueueId(Integer queueId) {
     this.queueId = queueId;
   }
  
   // The getter is excluded from JSON, but the public field is still written as "ruleCode" through
   // its field annotation.
   @JsonIgnore
   public String getCode() {
      return code;
   }

   public void setCode(String code) {
      this.code = code;
   }
   
   public void setExpressions(ExpressionList exps) {
     this.expressions = exps;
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
   public String toString() {
      // The output is a one-line diagnostic dump of every field. The user names are trimmed, and
      // the execution-order values come from the getters, so the logged priority is the derived
      // value, not the raw field.
      StringBuffer sb = new StringBuffer();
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
      // Carriage returns are removed and newline characters are replaced, so a multi-line
      // description does not split the log line. The same handling is applied to alertReason
      // below.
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
      sb.append(", businessUnitId="+  ((businessUnitId != null) ? String.valueOf(businessUnitId) :  "null"));
      // The configured operational state is logged under the label "adminOperationalState".
      sb.append(", adminOperationalState="+  ((configuredOperationalState != null) ? configuredOperationalState :  "null"));
      sb.append(", operationalState="+  ((operationalState != null) ? operationalState :  "null"));
      sb.append(", operationalTimeLimit="+  ((operationalTimeLimit != null) ? String.valueOf(operationalTimeLimit) :  "null"));
      return sb.toString();
   }

   // The current operational state is kept separately from the configured one. This class never
   // changes one when the other is set.
   @Override
   public String getOperationalState() {
      return operationalState;
   }

   @Override
   public void setOperationalState(String value) {
      this.operationalState = value;
   }

   @Override
   public String getConfiguredOperationalState() {
      return configuredOperationalState;
   }

   @Override
   public void setConfiguredOperationalState(String value) {
      this.configuredOperationalState = value;
   }

   @Override
   public Integer getOperationalTimeLimit() {
      return operationalTimeLimit;
   }

   @Override
   public void setOperationalTimeLimit(Integer value) {
      this.operationalTimeLimit = value;
   }

}
