/*
 * Describes one rule version for JSON output. Jackson annotations map Java properties to the REST
 * names given in the property order: revision comes from getVersion, state from getWorkflowState,
 * alertTypeId from getAlertTypeCode, ruleCode from getCode, and the multi-org and transaction-type
 * labels from display-name properties. The "version" field is the REST schema version, separate
 * from the rule's revision.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({
	"version",
	"id",
	"baseRuleId",
	"revision",
	"name",
	"ruleTypeName",
	"state",
	"multiOrgNodeDisplayName",
	"transactionTypeDisplayName",
	"alertTypeId",
	"queueName",
	"ruleCode"
})
public class EstimationRule {

	// Always 1 and serialized as "version"; it is not the rule revision, which appears as
	// "revision".
	@JsonProperty("version")
	private int restSchemaVersion = 1;
	
	private Integer id;
	private Integer baseRuleId;
	private Integer revision;
	private String name;

	private String ruleTypeName;
	private String state;
	private String multiOrgLabel;
	private String multiOrgNodeKey;
	private String transactionTypeDesc;
	private String transactionAcronym;
	private String alertTypeId;
	private String code;
	private String queueName;

	// setVersion stores the revision, not the schema version; for example, (42, 3) gives
	// baseRuleId 42 and revision 3.
	public EstimationRule(int baseRuleId, int revision) {
		setBaseRuleId(baseRuleId);
		setVersion(revision);
	}

	// Leaves every field null, for code or a JSON reader that fills the fields through setters.
	public EstimationRule() {
		
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getBaseRuleId() {
		return baseRuleId;
	}

	public void setBaseRuleId(Integer baseRuleId) {
		this.baseRuleId = baseRuleId;
	}

	// Despite its name, returns the rule revision and is written to JSON as "revision".
	@JsonProperty("revision")
	public Integer getVersion() {
		return revision;
	}

	public void setVersion(Integer revision) {
		this.revision = revision;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("state")
	public String getWorkflowState() {
		return state;
	}

	public void setWorkflowState(String state) {
		this.state = state;
	}

	@JsonProperty("alertTypeId")
	public String getAlertTypeCode() {
		return alertTypeId;
	}

	public void setAlertTypeCode(String alertTypeId) {
		this.alertTypeId = alertTypeId;
	}

	@JsonProperty("ruleCode")
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRuleTypeName() {
		return ruleTypeName;
	}

	public void setRuleTypeName(String ruleTypeName) {
		this.ruleTypeName = ruleTypeName;
	}

	@JsonProperty("multiOrgNodeDisplayName")
	public String getMultiOrgLabel() {
		return multiOrgLabel;
	}

	public void setMultiOrgLabel(String multiOrgLabel) {
		this.multiOrgLabel = multiOrgLabel;
	}

	@JsonProperty("transactionTypeDisplayName")
	public String getTransactionTypeDesc() {
		return transactionTypeDesc;
	}

	public void setTransactionTypeDesc(String transactionTypeDesc) {
		this.transactionTypeDesc = transactionTypeDesc;
	}

	// This property and transactionTypeAcronym are missing from the property-order list, so
	// Jackson writes them after the listed ones.
	public String getMultiOrgNodeKey() {
		return multiOrgNodeKey;
	}

	@JsonProperty("multiOrgNodeKey")
	public void setMultiOrgNodeKey(String multiOrgNodeKey) {
		this.multiOrgNodeKey = multiOrgNodeKey;
	}

	// Written as "transactionTypeAcronym", separate from the "transactionTypeDisplayName"
	// description.
	@JsonProperty("transactionTypeAcronym")
	public String getTransactionAcronym() {
		return transactionAcronym;
	}

	public void setTransactionAcronym(String transactionAcronym) {
		this.transactionAcronym = transactionAcronym;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
