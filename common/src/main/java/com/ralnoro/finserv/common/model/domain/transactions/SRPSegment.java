/*
 * Holds one rule bit array for the SRP segment, accepting it as raw bytes or as a String that is
 * Base64-decoded when it consists of Base64 characters, and asks RuleBits which slots in it are
 * set.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * represents the SRP segment of the transaction.
 * 
 */
public class SRPSegment extends Segment {

	private static final long serialVersionUID = -8972138978451814953L;
	public static final Attribute SRP_RULE_OVERTIME = new Attribute("SRP_RULE_OVERTIME", Attribute.DataType.INTEGER);
	private byte[] srpRuleOvertme;

	/**
	 * Only this no-arg path calls clear, so the array starts as RuleBits.EMPTY_ARRAY; a segment
	 * built with a parent keeps null until a setter or clear runs.
	 */
	public SRPSegment() {
		this(null);
		clear();
	}
	
	public SRPSegment(Transaction parent) {
		super(parent);
		if (parent != null)
			parent.addFixedSegment(this);
	}
	
	public List<Integer> getRuleTimeCrossedFiredSlots() {
		return RuleBits.RulesFired.ANY.getSlots(srpRuleOvertme, 750, false, 0);
	}
	
	public byte[] getSrpRuleOvertme() {
		return srpRuleOvertme;
	}

	public void setSrpRuleOvertme(byte[] srpRuleOvertme) {
		// Stores the caller's array itself, so later changes to that array show through this
		// segment.
		this.srpRuleOvertme = srpRuleOvertme;
	}

	public void setSrpRuleOvertme(String srpRuleOvertme) {
		// A null String is ignored; text made only of Base64 characters is decoded, while text
		// such as "abc!" is stored as its bytes in the platform default charset.
		if (srpRuleOvertme != null)
			setSrpRuleOvertme(
					Base64.isBase64(srpRuleOvertme) == true ? 
							Base64.decodeBase64(srpRuleOvertme) : 
								srpRuleOvertme.getBytes());
	}

	public void setSrpRuleOvertme(Object srpRuleOvertme) {
		if (srpRuleOvertme instanceof byte[]) {
			setSrpRuleOvertme((byte[])srpRuleOvertme);
		}
		else if (srpRuleOvertme instanceof String) {
			setSrpRuleOvertme((String)srpRuleOvertme);
		}
		else {
			// Reached for null as well as for other types, which is why valueOf checks for null
			// before calling this.
			throw new IllegalArgumentException("invalid type: " + srpRuleOvertme);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(srpRuleOvertme);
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
		SRPSegment other = (SRPSegment) obj;
		if (!Arrays.equals(srpRuleOvertme, other.srpRuleOvertme))
			return false;
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		srpRuleOvertme = RuleBits.EMPTY_ARRAY;
	}

	public SRPSegment reset() {
		clear();
		return this;
	}

	public static final SRPSegment valueOf(Map<String, ?> dataMap, SRPSegment segment) {
		if (segment == null)
			segment = new SRPSegment();
		Object val = null;
		val = dataMap.get(SRPSegment.SRP_RULE_OVERTIME.name());
		if (val != null)
			segment.setSrpRuleOvertme(val);
		return segment;
	}
}
