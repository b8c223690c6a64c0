/*
 * Holds the SMH segment's values as typed Java fields beside the String-keyed map inherited from
 * Segment, and builds or updates one from a generic map in valueOf. Each public Attribute constant
 * gives the map key for the private field declared under it. valueOf reads those keys, converts
 * the org id and casts the rest to String, and fills the typed fields through the setters rather
 * than the map entries. equals and hashCode combine the inherited map's entries with every typed
 * field, and clear or reset empties both.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Attribute;

import java.util.Map;

/**
 * represents the SMH segment of the transaction.
 * 
 */
public class SMHSegment extends Segment {

	private static final long serialVersionUID = -371564399041849815L;
	
	/**
	 * Like each constant here, valueOf looks up this attribute's name() in the incoming map and
	 * expects a String value under it.
	 */
	public static final Attribute SMH_TRAN_TYPE = new Attribute("SMH_TRAN_TYPE", Attribute.DataType.STRING);
	private String smhTranType;
	
	public static final Attribute SMH_CUST_TYPE = new Attribute("SMH_CUST_TYPE", Attribute.DataType.STRING);
	private String smhCustType;
	
	public static final Attribute SMH_ACCT_TYPE = new Attribute("SMH_ACCT_TYPE", Attribute.DataType.STRING);
	private String smhAcctType;
	
	public static final Attribute SMH_AUTHENTICATE_MTD = new Attribute("SMH_AUTHENTICATE_MTD", Attribute.DataType.STRING);
	private String smhAuthenticateMtd;
	
	public static final Attribute SMH_CHANNEL_TYPE = new Attribute("SMH_CHANNEL_TYPE", Attribute.DataType.STRING);
	private String smhChannelType;
	
	public static final Attribute SMH_ACTIVITY_TYPE = new Attribute("SMH_ACTIVITY_TYPE", Attribute.DataType.STRING);
	private String smhActivityType;
	
	public static final Attribute SMH_ACTIVITY_DETAIL1 = new Attribute("SMH_ACTIVITY_DETAIL1", Attribute.DataType.STRING);
	private String smhActivityDetail1;
	
	public static final Attribute SMH_ACTIVITY_DETAIL2 = new Attribute("SMH_ACTIVITY_DETAIL2", Attribute.DataType.STRING);
	private String smhActivityDetail2;
	
	public static final Attribute SMH_ACTIVITY_DETAIL3 = new Attribute("SMH_ACTIVITY_DETAIL3", Attribute.DataType.STRING);
	private String smhActivityDetail3;
	
	public static final Attribute SMH_MULTI_ORG_ID = new Attribute("SMH_MULTI_ORG_ID", Attribute.DataType.INTEGER);
	/**
	 * A primitive, so an id never supplied reads as 0, and clear also sets it back to 0, so 0 also
	 * stands for "not provided".
	 */
	private int smhMultiOrgId;
	
	public static final Attribute SMH_MULTI_ORG_NODE_KEY = new Attribute("SMH_MULTI_ORG_NODE_KEY", Attribute.DataType.STRING);
	private String smhMultiOrgNodeKey;
	
	/**
	 * Builds a segment with no parent, so it stays detached until a Transaction's addFixedSegment
	 * is given it.
	 */
	public SMHSegment() {
		this(null);
	}
	
	/**
	 * With a non-null parent the segment is attached through parent.addFixedSegment, which also
	 * records the parent on the segment; a null parent leaves it detached.
	 */
	public SMHSegment(Transaction parent) {
		super(parent);
		if (parent != null)
			parent.addFixedSegment(this);
	}

	public String getSmhTranType() {
		return smhTranType;
	}

	public void setSmhTranType(String smhTranType) {
		this.smhTranType = smhTranType;
	}

	public String getSmhCustType() {
		return smhCustType;
	}

	public void setSmhCustType(String smhCustType) {
		this.smhCustType = smhCustType;
	}

	public String getSmhAcctType() {
		return smhAcctType;
	}

	public void setSmhAcctType(String smhAcctType) {
		this.smhAcctType = smhAcctType;
	}

	public String getSmhAuthenticateMtd() {
		return smhAuthenticateMtd;
	}

	public void setSmhAuthenticateMtd(String smhAuthenticateMtd) {
		this.smhAuthenticateMtd = smhAuthenticateMtd;
	}

	public String getSmhChannelType() {
		return smhChannelType;
	}

	public void setSmhChannelType(String smhChannelType) {
		this.smhChannelType = smhChannelType;
	}

	public String getSmhActivityType() {
		return smhActivityType;
	}

	public void setSmhActivityType(String smhActivityType) {
		this.smhActivityType = smhActivityType;
	}

	public String getSmhActivityDetail1() {
		return smhActivityDetail1;
	}

	public void setSmhActivityDetail1(String smhActivityDetail1) {
		this.smhActivityDetail1 = smhActivityDetail1;
	}

	public String getSmhActivityDetail2() {
		return smhActivityDetail2;
	}

	public void setSmhActivityDetail2(String smhActivityDetail2) {
		this.smhActivityDetail2 = smhActivityDetail2;
	}

	public String getSmhActivityDetail3() {
		return smhActivityDetail3;
	}

	public void setSmhActivityDetail3(String smhActivityDetail3) {
		this.smhActivityDetail3 = smhActivityDetail3;
	}

	public int getSmhMultiOrgId() {
		return smhMultiOrgId;
	}

	public void setSmhMultiOrgId(int smhMultiOrgId) {
		this.smhMultiOrgId = smhMultiOrgId;
	}

	public String getSmhMultiOrgNodeKey() {
		return smhMultiOrgNodeKey;
	}

	public void setSmhMultiOrgNodeKey(String smhMultiOrgNodeKey) {
		this.smhMultiOrgNodeKey = smhMultiOrgNodeKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the inherited map's hash so map entries count as well as the typed fields;
		// each field then folds in as 31*result + its hash, with 0 for null, so a cleared segment
		// with an empty map hashes to 0.
		int result = super.hashCode();
		result = prime * result
				+ ((smhAcctType == null) ? 0 : smhAcctType.hashCode());
		result = prime
				* result
				+ ((smhActivityDetail1 == null) ? 0 : smhActivityDetail1
						.hashCode());
		result = prime
				* result
				+ ((smhActivityDetail2 == null) ? 0 : smhActivityDetail2
						.hashCode());
		result = prime
				* result
				+ ((smhActivityDetail3 == null) ? 0 : smhActivityDetail3
						.hashCode());
		result = prime
				* result
				+ ((smhActivityType == null) ? 0 : smhActivityType.hashCode());
		result = prime
				* result
				+ ((smhAuthenticateMtd == null) ? 0 : smhAuthenticateMtd
						.hashCode());
		result = prime
				* result
				+ ((smhChannelType == null) ? 0 : smhChannelType.hashCode());
		result = prime * result
				+ ((smhCustType == null) ? 0 : smhCustType.hashCode());
		// The int id is added directly as its own hash, e.g. id 7 after an all-null prefix gives
		// 31*0 + 7 = 7 before the last two fields fold in.
		result = prime * result + smhMultiOrgId;
		result = prime
				* result
				+ ((smhMultiOrgNodeKey == null) ? 0 : smhMultiOrgNodeKey
						.hashCode());
		result = prime * result
				+ ((smhTranType == null) ? 0 : smhTranType.hashCode());
		return result;
	}

	@Override
	public void clear() {
		// Empties the inherited map first, then resets every typed field, so a cleared segment
		// equals any other cleared SMHSegment.
		super.clear();
		smhTranType = null;
		smhCustType = null;
		smhAcctType = null;
		smhAuthenticateMtd = null;
		smhChannelType = null;
		smhActivityType = null;
		smhActivityDetail1 = null;
		smhActivityDetail2 = null;
		smhActivityDetail3 = null;
		smhMultiOrgNodeKey = null;
		smhMultiOrgId = 0;
	}

	/**
	 * Same as clear but returns this, so a segment can be emptied and refilled in one expression
	 * such as valueOf(map, seg.reset()).
	 */
	public SMHSegment reset() {
		clear();
		return this;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// ConcurrentHashMap's equals compares entries and returns false for null or any non-map,
		// which makes the getClass call and cast below safe to reach; two segments with equal
		// typed fields still differ if their map contents differ.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SMHSegment other = (SMHSegment) obj;
		if (smhAcctType == null) {
			if (other.smhAcctType != null)
				return false;
		} else if (!smhAcctType.equals(other.smhAcctType))
			return false;
		if (smhActivityDetail1 == null) {
			if (other.smhActivityDetail1 != null)
				return false;
		} else if (!smhActivityDetail1.equals(other.smhActivityDetail1))
			return false;
		if (smhActivityDetail2 == null) {
			if (other.smhActivityDetail2 != null)
				return false;
		} else if (!smhActivityDetail2.equals(other.smhActivityDetail2))
			return false;
		if (smhActivityDetail3 == null) {
			if (other.smhActivityDetail3 != null)
				return false;
		} else if (!smhActivityDetail3.equals(other.smhActivityDetail3))
			return false;
		if (smhActivityType == null) {
			if (other.smhActivityType != null)
				return false;
		} else if (!smhActivityType.equals(other.smhActivityType))
			return false;
		if (smhAuthenticateMtd == null) {
			if (other.smhAuthenticateMtd != null)
				return false;
		} else if (!smhAuthenticateMtd.equals(other.smhAuthenticateMtd))
			return false;
		if (smhChannelType == null) {
			if (other.smhChannelType != null)
				return false;
		} else if (!smhChannelType.equals(other.smhChannelType))
			return false;
		if (smhCustType == null) {
			if (other.smhCustType != null)
				return false;
		} else if (!smhCustType.equals(other.smhCustType))
			return false;
		if (smhMultiOrgId != other.smhMultiOrgId)
			return false;
		if (smhMultiOrgNodeKey == null) {
			if (other.smhMultiOrgNodeKey != null)
				return false;
		} else if (!smhMultiOrgNodeKey.equals(other.smhMultiOrgNodeKey))
			return false;
		if (smhTranType == null) {
			if (other.smhTranType != null)
				return false;
		} else if (!smhTranType.equals(other.smhTranType))
			return false;
		return true;
	}
	
	/**
	 * Creates a parent-less segment when none is given. Absent keys or null values leave the
	 * current value untouched, so passing an existing segment merges new values over old ones;
	 * reset it first for a clean fill. dataMap must not be null.
	 */
	public static final SMHSegment valueOf(final Map<String, ?> dataMap, SMHSegment segment) {
		if (segment == null)
			segment = new SMHSegment();
		Object val = null;
		val = dataMap.get(SMHSegment.SMH_MULTI_ORG_ID.name());
		if (val != null) {
			// A Number is narrowed with intValue, so 42.9 becomes 42 and a long past int range
			// wraps; a String goes through Integer.valueOf, which throws NumberFormatException for
			// text such as "abc"; any other type is ignored.
			if (val instanceof Number) {
				segment.setSmhMultiOrgId( ((Number) val).intValue());
			}
			if (val instanceof String) {
				segment.setSmhMultiOrgId( Integer.valueOf((String)val) );
			}
		}
		val = dataMap.get(SMHSegment.SMH_MULTI_ORG_NODE_KEY.name());
		// Each remaining value is cast to String, so a non-String value such as an Integer throws
		// ClassCastException and stops the fill part-way, with earlier fields already set.
		if (val != null)
			segment.setSmhMultiOrgNodeKey( (String) val);
		val = dataMap.get(SMHSegment.SMH_TRAN_TYPE.name());
		if (val != null) {
			segment.setSmhTranType((String) val);
		}
		val = dataMap.get(SMHSegment.SMH_CUST_TYPE.name());
		if (val != null)
			segment.setSmhCustType((String) val);
		val = dataMap.get(SMHSegment.SMH_ACCT_TYPE.name());
		if (val != null)
			segment.setSmhAcctType((String) val);
		val = dataMap.get(SMHSegment.SMH_AUTHENTICATE_MTD.name());
		if (val != null)
			segment.setSmhAuthenticateMtd((String) val);
		val = dataMap.get(SMHSegment.SMH_CHANNEL_TYPE.name());
		if (val != null)
			segment.setSmhChannelType((String) val);
		val = dataMap.get(SMHSegment.SMH_ACTIVITY_TYPE.name());
		if (val != null)
			segment.setSmhActivityType((String) val);
		val = dataMap.get(SMHSegment.SMH_ACTIVITY_DETAIL1.name());
		if (val != null)
			segment.setSmhActivityDetail1((String) val);
		val = dataMap.get(SMHSegment.SMH_ACTIVITY_DETAIL2.name());
		if (val != null)
			segment.setSmhActivityDetail2((String) val);
		val = dataMap.get(SMHSegment.SMH_ACTIVITY_DETAIL3.name());
		if (val != null)
			segment.setSmhActivityDetail3((String) val);		
		return segment;
	}
}
