/*
 * Holds one segment carrying a rule overtime byte array, which is filled from byte[], from base64
 * or plain strings, or from a map through valueOf, and is read back as slot numbers through
 * RuleBits. A parent Transaction given to the constructor is passed to the Segment constructor,
 * and the segment is also registered as one of that transaction's fixed segments.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class SRPSegment extends Segment {

	private static final long serialVersionUID = -8972138978451814953L;

	//
	// SRP_RULE_OVERTIME
	//

	public static final Attribute SRP_RULE_OVERTIME = new Attribute("SRP_RULE_OVERTIME", Attribute.DataType.INTEGER);

	private byte[] srpRuleOvertme;
	

	public SRPSegment() {
		// Only this constructor calls clear, which sets the overtime data to RuleBits.EMPTY_ARRAY.
		this((Transaction) null);
		clear();
	}
	
	public SRPSegment(Transaction parent) {
		super(parent);
		if (parent != null) {
			parent.addFixedSegment(this);
		}
	}
	
	public List<Integer> getRuleTimeCrossedFiredSlots() {
		// Uses the ANY category with fixed extra arguments, so the result depends only on the
		// stored bytes.
		return RuleBits.RulesFired.ANY.getSlots(srpRuleOvertme, 750,
				false, 0);
	}

	
	public byte[] getSrpRuleOvertme() {
		return srpRuleOvertme;
	}

	public void setSrpRuleOvertme(byte[] srpRuleOvertme) {
		// Unlike the string and object overloads, this one stores null as given.
		this.srpRuleOvertme = srpRuleOvertme;
	}

	public void setSrpRuleOvertme(String srpRuleOvertme) {
		if (srpRuleOvertme != null) {
			// As in RRFSegment, strings made only of base64 characters are decoded; other strings
			// are kept as default-charset bytes.
			setSrpRuleOvertme(Base64.isBase64(srpRuleOvertme) 
						? Base64.decodeBase64(srpRuleOvertme) : srpRuleOvertme.getBytes());
		}
	}

	public void setSrpRuleOvertme(Object srpRuleOvertme) {
		if (srpRuleOvertme instanceof byte[]) {
			setSrpRuleOvertme((byte[]) srpRuleOvertme);
		} else if (srpRuleOvertme instanceof String) {
			setSrpRuleOvertme((String) srpRuleOvertme);
		} else {
			throw new IllegalArgumentException("invalid type: " + srpRuleOvertme); 
		}
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hash and equals compare the overtime bytes by content, so two segments holding equal
		// arrays match even when the arrays are different objects.
		result = prime * result	+ Arrays.hashCode(srpRuleOvertme);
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
		this.srpRuleOvertme = RuleBits.EMPTY_ARRAY;
	}
	
	public SRPSegment reset() {
		clear();
		return this;
	}
	
	public final static SRPSegment valueOf(Map<String, ?> dataMap, SRPSegment segment) {
		if (segment == null) {
			segment = new SRPSegment();
		}
		Object val = null;
		
		val = dataMap.get(SRP_RULE_OVERTIME.name());
		if (val != null) {
			segment.setSrpRuleOvertme(val);
		}

		return segment;
		
	}
	

}
