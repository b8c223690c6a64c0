/*
 * Holds one rule-result segment of a transaction: a build number, a rule id and a packed rule byte
 * array that RuleBits turns into lists of slot numbers for fired, ARD, alert and
 * execution-disabled rules. Given a parent Transaction, a new segment registers itself as one of
 * its fixed segments. valueOf fills a new or existing segment from a map keyed by the Attribute
 * names. Each query method decodes the byte array again on every call.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class RRFSegment extends Segment {
	
	private static final long serialVersionUID = 4841971480272141708L;

	//
	// RRF_BUILD_NUM
	//
	
	public static final Attribute     RRF_BUILD_NUM     = new Attribute("RRF_BUILD_NUM", Attribute.DataType.INTEGER);

	private int rrfBuildNum;
	
	//
	// RRF_RULE_DATA
	//

	public static final Attribute     RRF_RULE_DATA     = new Attribute("RRF_RULE_DATA", Attribute.DataType.BYTE_ARRAY );

	private byte[] rrfRuleData;

	//
	// RRF_RULE_ID
	//
	
	public static final Attribute RRF_RULE_ID = new Attribute("RRF_RULE_ID", Attribute.DataType.INTEGER);

	private int rrfRuleId;

	/**
	 * Leaves the segment unattached; clear runs in the delegated constructor and again here,
	 * ending at zero ids and RuleBits.EMPTY_ARRAY.
	 */
	public RRFSegment() {
		this((Transaction) null);
		clear();
	}

	public RRFSegment(Transaction parent) {
		super();
		clear();
		if (parent != null) {
			// Registration happens after clear, so the parent lists an already reset segment;
			// passing it to addFixedSegment again would list it twice.
			parent.addFixedSegment(this);
		}
	}

	public int getRrfRuleId() {
		return rrfRuleId;
	}

	public void setRrfRuleId(int rrfRuleId) {
		this.rrfRuleId = rrfRuleId;
	}

	public int getRrfBuildNum() {
		return rrfBuildNum;
	}

	/**
	 * A null string keeps the current value; a non-numeric string such as "12a" throws
	 * NumberFormatException from Integer.valueOf.
	 */
	public void setRrfBuildNum(String rrfBuildNum) {
		if (rrfBuildNum != null) {
			this.rrfBuildNum = Integer.valueOf(rrfBuildNum);
		}
	}

	public void setRrfBuildNum(int rrfBuildNum) {
		this.rrfBuildNum = rrfBuildNum;
	}

	public byte[] getRrfRuleData() {
		return rrfRuleData;
	}

	public void setRrfRuleData(byte[] rrfRuleData) {
		if (rrfRuleData != null) {
			this.rrfRuleData = rrfRuleData;
		}
	}

	public void setRrfRuleData(String rrfRuleData) {
		if (rrfRuleData != null) {
			// Any string made only of base64 characters is decoded, so "abcd" is stored as three
			// decoded bytes rather than four text bytes; other strings are stored as their bytes
			// in the platform default charset.
			setRrfRuleData(Base64.isBase64(rrfRuleData) ? Base64.decodeBase64(rrfRuleData) : rrfRuleData.getBytes());
		}
	}

	/**
	 * Null, or any type other than byte[] and String, reaches the exception, so callers screen out
	 * nulls first, as valueOf does.
	 */
	public void setRrfRuleData(Object rrfRuleData) {
		if (rrfRuleData instanceof byte[]) {
			setRrfRuleData((byte[]) rrfRuleData);
		} else if (rrfRuleData instanceof String) {
			setRrfRuleData((String) rrfRuleData);
		} else {
			throw new IllegalArgumentException("invalid type: " + rrfRuleData);
		}
	}

	public boolean isAnyFired() {
		return !RuleBits.RulesFired.ANY.getSlots(rrfRuleData).isEmpty();
	}

	public int cardinality() {
		return RuleBits.RulesFired.ANY.getSlots(rrfRuleData).size();
	}

	public List<Integer> getAnyFiredSlots() {
		return RuleBits.RulesFired.ANY.getSlots(rrfRuleData);
	}

	public boolean isAnyArdFired() {
		return !RuleBits.RulesFired.ARD.getSlots(rrfRuleData).isEmpty();
	}

	public List<Integer> getArdFiredSlots() {
		return RuleBits.RulesFired.ARD.getSlots(rrfRuleData);
	}

	public boolean isAnyAlertCreated() {
		return !RuleBits.RulesFired.ALERT.getSlots(rrfRuleData).isEmpty();
	}

	public List<Integer> getAlertCreatedSlots() {
		return RuleBits.RulesFired.ALERT.getSlots(rrfRuleData);
	}
	
	public boolean isAnyRuleExecutionDisabled() {
		return !RuleBits.RulesFired.RULE_EXECUTION_DISABLED.getSlots(rrfRuleData).isEmpty();
	}

	public List<Integer> getRuleExecutionDisabled() {
		return RuleBits.RulesFired.RULE_EXECUTION_DISABLED.getSlots(rrfRuleData);
	}

	@Override
	public int hashCode() {
		// Only the build number is added to the inherited hash, matching equals, so segments that
		// differ just in rule id or rule data compare equal.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + rrfBuildNum;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RRFSegment other = (RRFSegment) obj;
		if (rrfBuildNum != other.rrfBuildNum)
			return false;
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		this.rrfBuildNum = 0;
		this.rrfRuleData = RuleBits.EMPTY_ARRAY;
		this.rrfRuleId = 0;
	}
	
	public RRFSegment reset() {
		clear();
		return this;
	}
	
	/**
	 * Missing keys or null values leave the segment's current values untouched, so passing an
	 * existing segment merges into it; with null, a fresh unattached segment is made.
	 */
	public final static RRFSegment valueOf(Map<String, ?> dataMap, RRFSegment segment) {
		if (segment == null) {
			segment = new RRFSegment();
		}
		Object val = null;
		
		val = dataMap.get(RRF_BUILD_NUM.name());
		if (val != null) {
			if (val instanceof Number) {
				// Numbers are truncated by intValue, so 7.9 becomes 7; values that are neither
				// Number nor String are skipped here, whereas rule data throws for them.
				segment.setRrfBuildNum(((Number) val).intValue());
			}
			if (val instanceof String) {
				segment.setRrfBuildNum((String) val);
			}
		}
		
		val = dataMap.get(RRF_RULE_DATA.name());
		if (val != null) {
			segment.setRrfRuleData(val);
		}

		val = dataMap.get(RRF_RULE_ID.name());
		if (val != null) {
			if (val instanceof Number) {
				segment.setRrfRuleId(((Number) val).intValue());
			}
			if (val instanceof String) {
				segment.setRrfRuleId(Integer.valueOf((String) val));
			}			
		}
		
		return segment;
		
	}
}
