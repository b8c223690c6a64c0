/*
 * Holds a build number, a rule id and a packed rule bitmap, which RuleBits decodes into the
 * numbered slots set in each RulesFired category. Values can be set directly or loaded from a
 * field map through valueOf. valueOf accepts numbers, numeric strings, raw bytes or Base64 text.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class RRFSegment extends Segment {

	private static final long serialVersionUID = 4841971480272141708L;

	// Attributes for RRFSegment
	public static final Attribute RRF_BUILD_NUM = new Attribute("RRF_BUILD_NUM", Attribute.DataType.INTEGER);
	private int rrfBuildNum;
	public static final Attribute RRF_RULE_DATA = new Attribute("RRF_RULE_DATA", Attribute.DataType.BYTE_ARRAY);
	private byte[] rrfRuleData;
	public static final Attribute RRF_RULE_ID = new Attribute("RRF_RULE_ID", Attribute.DataType.INTEGER);
	private int rrfRuleId;

	public RRFSegment() {
		this(null);
		clear();
	}

	/**
	 * clear runs before the segment is attached, so it joins the parent with zeroed numbers and
	 * the shared empty rule array.
	 */
	public RRFSegment(Transaction parent) {
		clear();
		if (parent != null) {
			parent.addFixedSegment(this);
		}
	}

	public int getRrfRuleId() {
		return this.rrfRuleId;
	}

	public void setRrfRuleId(int rrfRuleId) {
		this.rrfRuleId = rrfRuleId;
	}

	public int getRrfBuildNum() {
		return rrfBuildNum;
	}

	/**
	 * A null string leaves the value unchanged, while a non-numeric string throws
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

	/**
	 * Null is ignored, and the array is stored without copying, so later changes by the caller
	 * show through.
	 */
	public void setRrfRuleData(byte[] rrfRuleData) {
		if (rrfRuleData != null) {
			this.rrfRuleData = rrfRuleData;
		}
	}

	public void setRrfRuleData(String rrfRuleData) {
		if (rrfRuleData != null) {
			// Text that Base64.isBase64 accepts is decoded; any other text is stored as its bytes
			// in the platform default charset.
			setRrfRuleData(Base64.isBase64(rrfRuleData) ? Base64.decodeBase64(rrfRuleData) : rrfRuleData.getBytes());
		}
	}

	/**
	 * Dispatches on the runtime type. Null, or any type other than byte[] or String, throws
	 * IllegalArgumentException.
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

	/**
	 * Counts the set bits in the ANY block, which is the number of ANY slots.
	 */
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

	/**
	 * Only the Segment state and rrfBuildNum take part in equality and hashing; the rule data and
	 * rule id do not.
	 */
	@Override
	public int hashCode() {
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
		rrfBuildNum = 0;
		rrfRuleData = RuleBits.EMPTY_ARRAY;
		rrfRuleId = 0;
	}

	public RRFSegment reset() {
		clear();
		return this;
	}

	/**
	 * Fills the given segment, or a new one when null, without clearing it first. Keys absent from
	 * the map therefore keep the segment's earlier values.
	 */
	public static final RRFSegment valueOf(Map<String, ?> dataMap, RRFSegment segment) {
		if (segment == null) {
			segment = new RRFSegment();
		}
		Object val = null;
		val = dataMap.get(RRF_BUILD_NUM.name());
		if (val != null) {
			// Numbers are truncated by intValue. A value that is neither a Number nor a String is
			// ignored.
			if (val instanceof Number) {
				segment.setRrfBuildNum(((Number)val).intValue());
			}
			if (val instanceof String) {
				segment.setRrfBuildNum((String)val);
			}
		}
		val = dataMap.get(RRF_RULE_DATA.name());
		if (val != null) {
			segment.setRrfRuleData(val);
		}
		val = dataMap.get(RRF_RULE_ID.name());
		if (val != null) {
			if (val instanceof Number) {
				segment.setRrfRuleId(((Number)val).intValue());
			}
			if (val instanceof String) {
				segment.setRrfRuleId(Integer.valueOf((String)val));
			}
		}		
		return segment;
	}

}
