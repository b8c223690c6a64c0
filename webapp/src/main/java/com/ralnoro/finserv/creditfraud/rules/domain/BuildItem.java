/*
 * Links one rule to a build, together with the rule's state and slot in that build, its execution
 * order, business unit and creation audit data. The rule object itself is ignored in JSON, and its
 * id is exposed through getRuleId instead. Identity rests only on the rule: equals and hashCode
 * both use its id, so a rule must be set before either is called.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({ "version", "id", "ruleId", "ruleState", "ruleSlotId" })
public class BuildItem implements Serializable {

	@JsonProperty("version")
	private int restSchemaVersion = 1;

	@JsonIgnore
	private RuleItem rule;

	private String ruleState;

	private Integer ruleSlotId;

	@JsonIgnore
	private int executionOrder;

	@JsonIgnore
	private Integer buildId;

	@JsonIgnore
	private Long businessUnitId;

	@JsonIgnore
	private String createUser;

	@JsonIgnore
	private Date createTimestamp;

	@JsonIgnore
	public Integer getBuildId() {
		return buildId;
	}

	public void setBuildId( Integer value ) {
		buildId = value;
	}

	public void setRuleState( String value) {
		ruleState = value;
	}

	public void setCreateTimestamp( Date createTimestamp ) {
		this.createTimestamp = createTimestamp;
	}

	// Dereferences rule without a check, so it throws NullPointerException until setRule has been
	// called.
	public Integer getRuleId() {
		return rule.getId();
	}

	@JsonIgnore
	public RuleItem getRule() {
		return rule;
	}

	public void setRule( RuleItem rule ) {
		this.rule = rule;
	}

	public String getRuleState() {
		return ruleState;
	}

	@JsonIgnore
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public String getCreateUser() {
		return createUser;
	}

	@JsonIgnore
	public void setCreateUser( String createUser ) {
		this.createUser = createUser;
	}

	// Equal when it is the same instance, or the same exact class with equal rule ids. Build id,
	// state, slot and order are not compared, so items for rule 7 in builds 1 and 2 are equal and
	// a HashSet keeps only one of them.
	@Override
	public boolean equals( Object o ) {
		boolean eq = o == this;
		if ( !eq && o != null && o.getClass() == getClass() ) {
			BuildItem item = (BuildItem)o;
			eq = Objects.equals( item.rule.getId(), rule.getId() );
		}
		return eq;
	}

	// Hashes only the rule id, matching equals, so equal items share a hash code.
	@Override
	public int hashCode() {
		int result = 23;
		result = HashCodeUtil.hash( result, rule.getId() );
		return result;
	}

	@JsonIgnore
	public void setExecutionOrder( int value ) {
		executionOrder = value;
	}

	public int getExecutionOrder() {
		return executionOrder;
	}

	public Integer getRuleSlotId() {
		return ruleSlotId;
	}

	public void setRuleSlotId( Integer ruleSlotId ) {
		this.ruleSlotId = ruleSlotId;
	}

	@JsonIgnore
	public Long getBusinessUnitId() {
		return businessUnitId;
	}

	public void setBusinessUnitId( Long businessUnitId ) {
		this.businessUnitId = businessUnitId;
	}

	// Unlike equals and hashCode, this tolerates a missing rule and prints ? for its id.
	@Override
	public String toString() {
		return "BuildItem [ruleId=" + ( rule == null ? "?" : rule.getId() )
				+ ", createUser=" + createUser + ", createTimestamp=" + createTimestamp
				+ ", ruleState=" + ruleState
				+ ", buildId=" + buildId + ", executionOrder=" + executionOrder
				+ ", ruleSlotId=" + ruleSlotId + ", businessUnitId=" + businessUnitId
				+ "]";
	}
}
