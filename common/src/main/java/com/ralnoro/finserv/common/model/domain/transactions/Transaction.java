/*
 * Holds one transaction's id, UTC processing time and org fields, plus four ordered segment lists:
 * fixed ones such as SMH and SRP, then VXX, IXX and OXX. Each add method appends a non-null
 * segment and points it back at this transaction. The field-gathering methods flatten segments
 * into one map, optionally limited to named fields, and add the id and processing time only when
 * those names are requested. Hashing and equality rest on the id alone.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.MessageType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * represents a collection of messages that correspond to a single transaction
 * 
 * 
 */
public class Transaction extends MessageType implements Serializable {

	private static final long serialVersionUID = -62342771984566618L;
	
	public static final String CMX_TRAN_ID = "CMX_TRAN_ID";
	public static final String RQO_PROC_UTC_DATETIME = "RQO_PROC_UTC_DATETIME";
	public static final String SMH_MULTI_ORG_NODE_KEY = "SMH_MULTI_ORG_NODE_KEY";
	public static final String SMH_MULTI_ORG_ID = "SMH_MULTI_ORG_ID";
	public static final String PARTITION_KEY = "PARTITION_KEY";

	private DateTime rqoProcUtcDateTime;
	/**
	 * Kept on the transaction itself; these setters neither read nor write the same-named fields
	 * of any SMHSegment.
	 */
	private String smhMultiOrgNodeKey;
	private int smhMultiOrgId;

	private List<Segment> fixedSegments; // fixed segments such as SMH, SRP ...
	private List<VXXSegment> vxxSegments;
	private List<IXXSegment> ixxSegments = new ArrayList<IXXSegment>();;
	private List<OXXSegment> oxxSegments = new ArrayList<OXXSegment>();;

	public Transaction() {
		vxxSegments = new ArrayList<VXXSegment>();
		fixedSegments = new ArrayList<Segment>();
	}

	/**
	 * @return the transaction identifier
	 */
	public Long getCmxTranId() {
		// The id lives in MessageType; CMX_TRAN_ID is this class's name for it.
		return super.getId();
	}
	
	public void setCmxTranId(Long cmxTranId) {
		super.setId(cmxTranId);
	}
	
	public Date getRqoProcUtcDateTimeAsDate() {
		// Requires the processing time to be set; otherwise this dereferences null.
		return rqoProcUtcDateTime.toDate();
	}
	
	/**
	 * returns the date time at UTC
	 * 
	 * @return {@link DateTime}
	 */
	public DateTime getRqoProcUtcDateTime() {
		return rqoProcUtcDateTime;
	}

	public void setRqoProcUtcDateTime(Date rqoProcUtcDateTime) {
		this.rqoProcUtcDateTime = new DateTime(rqoProcUtcDateTime);
	}

	public void setRqoProcUtcDateTime(DateTime rqoProcUtcDateTime) {
		this.rqoProcUtcDateTime = rqoProcUtcDateTime;
	}

	public void setRqoProcUtcDateTime(Date rqoProcUtcDateTime, DateTimeZone tz) {
		// Keeps the same instant but expresses it in tz, so the Date read back is unchanged while
		// toString shows tz's offset.
		this.rqoProcUtcDateTime = new DateTime(rqoProcUtcDateTime.getTime(), tz);
	}

	public String getSmhMultiOrgNodeKey() {
		return smhMultiOrgNodeKey;
	}

	public void setSmhMultiOrgNodeKey(String smhMultiOrgNodeKey) {
		this.smhMultiOrgNodeKey = smhMultiOrgNodeKey;
	}
	
	public int getSmhMultiOrgId() {
		return smhMultiOrgId;
	}

	public void setSmhMultiOrgId(int smhMultiOrgId) {
		this.smhMultiOrgId = smhMultiOrgId;
	}

	public void addFixedSegment(Segment segment) {
		if (segment != null) {
			// No duplicate check: adding the same segment twice lists it twice.
			fixedSegments.add(segment);
			segment.setParent(this);
		}
	}
	
	public Map<String,Object> getAllFixedFields() {
		return getAllFixedFields(null);
	} 
	
	public Map<String,Object> getAllFixedFields(Collection<String> includeFieldsOnly) {
		return getAllFields(includeFieldsOnly,fixedSegments);
	}
	
	public Map<String,Object> getAllFields(Collection<String> includeFieldsOnly,
										   List<Segment> segments) {
		Map<String,Object> ret = null;
		ret = new HashMap<String,Object>();
		for (Segment segment : segments) {
			// With a filter, only listed names present in a segment are copied and a later segment
			// overwrites an earlier one holding the same name; without a filter whole segments are
			// copied as they are, so date-times stay objects.
			if (includeFieldsOnly != null) {
				for (String includeField : includeFieldsOnly) {
					if (segment.containsKey(includeField)) {
						Object f = segment.get(includeField);
						
						// date-time values are returned as strings
						ret.put(includeField, (f instanceof DateTime || f instanceof LocalDateTime) ? f.toString() : f);
					}
				}
			}
			else {
				ret.putAll(segment);
			}
		}
		// Merged last, so the id and processing time win over segment values of the same name;
		// with a null filter nothing is added. Example: filter [CMX_TRAN_ID, SMH_TRAN_TYPE] yields
		// SMH_TRAN_TYPE from any segment that holds it plus CMX_TRAN_ID from getCmxTranId.
		Map<String,Object> allKeyFields = getAllKeyFields(includeFieldsOnly);
		ret.putAll(allKeyFields);
		return ret;
	}

	public void addVXXSegment(VXXSegment segment) {
		if (segment != null) {
			vxxSegments.add(segment);
			segment.setParent(this);
		}
	}
	
	public void addIXXSegment(IXXSegment segment) {
		if (segment != null) {
			ixxSegments.add(segment);
			segment.setParent(this);
		}
	}
	
	public void addOXXSegment(OXXSegment segment) {
		if (segment != null) {
			oxxSegments.add(segment);
			segment.setParent(this);
		}
	}
	
	public Map<String,Object> getAllIXXFields(Collection<String> includeFieldsOnly) {
		// The typed list is copied into a raw ArrayList so it can be passed where List<Segment> is
		// expected, and the loop then runs over the copy, not the live list.
		return getAllFields(includeFieldsOnly, new ArrayList(ixxSegments));
	}

	public Map<String,Object> getAllOXXFields(Collection<String> includeFieldsOnly) {
		return getAllFields(includeFieldsOnly, new ArrayList(oxxSegments));
	}

	public Map<String,Object> getAllVXXFields(Collection<String> includeFieldsOnly) {
		return getAllFields(includeFieldsOnly, new ArrayList(vxxSegments));
	}

	public Map<String,Object> getAllKeyFields(Collection<String> includeFieldsOnly) {
		Map<String,Object> ret = new HashMap<String,Object>();
		if (includeFieldsOnly != null) {
			// Only these two names are recognized; the processing time is returned as its string
			// form, or null when unset.
			if (includeFieldsOnly.contains(CMX_TRAN_ID)) {
				ret.put(CMX_TRAN_ID, this.getCmxTranId());
			}
			if (includeFieldsOnly.contains(RQO_PROC_UTC_DATETIME)) {
				ret.put(RQO_PROC_UTC_DATETIME, this.getRqoProcUtcDateTime() == null ? null : this.getRqoProcUtcDateTime().toString());
			}
		}
		return ret;
	}

	public Map<String,Object> getAllFields(Collection<String> includeFieldsOnly) {
		Map<String,Object> ret = new HashMap<String,Object>();
		// Groups merge in the order fixed, VXX, IXX, OXX, so on a shared name the later group's
		// value wins; the result is read-only.
		ret.putAll(getAllFixedFields(includeFieldsOnly));
		ret.putAll(getAllVXXFields(includeFieldsOnly));
		ret.putAll(getAllIXXFields(includeFieldsOnly));
		ret.putAll(getAllOXXFields(includeFieldsOnly));
		return Collections.unmodifiableMap(ret);
	}

	public Map<String,Object> getAllFields() {
		Map<String,Object> ret = new HashMap<String,Object>();
		ret.putAll(getAllFixedFields(null));
		ret.putAll(getAllVXXFields(null));
		ret.putAll(getAllIXXFields(null));
		ret.putAll(getAllOXXFields(null));
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its high and low halves, e.g. id 5 gives 31*1
		// + 5 = 36.
		result = prime * result + (int) (getId() ^ (getId() >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Transaction other = (Transaction) obj;
		// Only ids are compared, so two transactions with the same id are equal whatever their
		// segments hold.
		if (!Objects.equals(getId(), other.getId()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Transaction [cmxTranId=" + this.getId() + ", rqoProcUtcDateTime=" + rqoProcUtcDateTime
				+ ", smhMultiOrgNodeKey=" + smhMultiOrgNodeKey + ", fixedSegments=" + fixedSegments
				+ ", vxxSegments=" + vxxSegments + ", ixxSegments=" + ixxSegments + ", oxxSegments=" + oxxSegments + "]";
	}
}
