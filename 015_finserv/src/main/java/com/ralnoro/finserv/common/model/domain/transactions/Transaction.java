/*
 * Represents one transaction message: an id kept in the inherited MessageType id, a processing
 * timestamp, multi-org fields, and four segment lists (fixed, VXX, IXX, OXX). Each segment added
 * to a list takes the transaction as its parent. The getAll*Fields methods read segments as maps
 * from field name to value and flatten them into one map, optionally limited to named fields, then
 * lay the requested key fields on top. Equality and hashing rest on the id alone.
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

public class Transaction extends MessageType implements Serializable {

	private static final long serialVersionUID = -62342771984566618L;

	public static final String CMX_TRAN_ID = "CMX_TRAN_ID";

	public static final String RQO_PROC_UTC_DATETIME = "RQO_PROC_UTC_DATETIME";

	private DateTime rqoProcUtcDateTime;

	public static final String SMH_MULTI_ORG_NODE_KEY = "SMH_MULTI_ORG_NODE_KEY";

	private String smhMultiOrgNodeKey;
	
	public static final String SMH_MULTI_ORG_ID = "SMH_MULTI_ORG_ID";
	
	public static final String PARTITION_KEY = "PARTITION_KEY";
	
	private int smhMultiOrgId;


	/**
	 * The fixed and VXX lists are created in the constructor and the IXX and OXX lists at
	 * declaration, so all four start empty and non-null.
	 */
	private List<Segment> fixedSegments;
	private List<VXXSegment> vxxSegments;
	private List<IXXSegment> ixxSegments = new ArrayList<IXXSegment>();
	private List<OXXSegment> oxxSegments = new ArrayList<OXXSegment>();

	public Transaction() {
		super();
		vxxSegments = new ArrayList<VXXSegment>();
		fixedSegments = new ArrayList<Segment>();
	}

	public Long getCmxTranId() {
		return super.getId();
	}

	public void setCmxTranId(Long cmxTranId) {
		super.setId(cmxTranId);
	}

	public Date getRqoProcUtcDateTimeAsDate() {
		// Throws NullPointerException if no timestamp has been set.
		return rqoProcUtcDateTime.toDate();
	}

	public DateTime getRqoProcUtcDateTime() {
		return rqoProcUtcDateTime;
	}

	public void setRqoProcUtcDateTime(Date rqoProcUtcDateTime) {
		// Joda treats a null instant as the current time, so passing null here stores now in the
		// default zone rather than null.
		this.rqoProcUtcDateTime = new DateTime(rqoProcUtcDateTime);
	}
	
	public void setRqoProcUtcDateTime(DateTime rqoProcUtcDateTime) {
		this.rqoProcUtcDateTime = rqoProcUtcDateTime;
	}

	public void setRqoProcUtcDateTime(Date rqoProcUtcDateTime, DateTimeZone tz) {
		this.rqoProcUtcDateTime = new DateTime(rqoProcUtcDateTime.getTime(),
				tz);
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

	/**
	 * Null is ignored and duplicates are not checked, so a segment added twice appears twice and
	 * its fields are read twice.
	 */
	public void addFixedSegment(Segment segment) {
		if (segment != null) {

			fixedSegments.add(segment);
			segment.setParent(this);
		}
	}

	public Map<String, Object> getAllFixedFields() {
		return getAllFixedFields(null);
	}
	
	public Map<String, Object> getAllFixedFields(Collection<String> includeFieldsOnly) {
		 return getAllFields(includeFieldsOnly, fixedSegments);

		
	}
	
	/**
	 * On equal keys, later segments overwrite earlier ones, and the key fields are put last so
	 * they win over segment values. With a filter, DateTime and LocalDateTime values become
	 * strings; without one, values are copied as stored.
	 */
	public Map<String, Object> getAllFields(Collection<String> includeFieldsOnly, List<Segment> segments) {
		 Map<String, Object> ret = new HashMap<String, Object>();
		
		 for (Segment segment : segments ) {
			 if (includeFieldsOnly != null) {
				 for (String includeField : includeFieldsOnly) {
					 if (segment.containsKey(includeField)) {
						 Object f = segment.get(includeField);
						 ret.put(includeField, (f instanceof DateTime  || f instanceof LocalDateTime ? f.toString() : f));
					 }
				 }
			 } else {
				 ret.putAll(segment);
			 }
		 }
	

		 // Returns an empty map when the filter is null, so CMX_TRAN_ID and RQO_PROC_UTC_DATETIME
		 // appear only when the filter names them.
		 Map<String, Object> allKeyFields = getAllKeyFields(includeFieldsOnly);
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

	

	public Map<String, Object> getAllIXXFields(Collection<String> includeFieldsOnly) {
		// The copy is needed because a List<IXXSegment> cannot be passed where a List<Segment> is
		// expected.
		return getAllFields(includeFieldsOnly, new ArrayList<Segment>(ixxSegments));
	}

	public Map<String, Object> getAllOXXFields(Collection<String> includeFieldsOnly) {
		return getAllFields(includeFieldsOnly, new ArrayList<Segment>(oxxSegments));
	}

	public Map<String, Object> getAllVXXFields(Collection<String> includeFieldsOnly) {
		return getAllFields(includeFieldsOnly, new ArrayList<Segment>(vxxSegments));
	}

	public Map<String, Object> getAllKeyFields(Collection<String> includeFieldsOnly) {
		Map<String, Object> ret = new HashMap<String, Object>();
		if (includeFieldsOnly != null) {
			if (includeFieldsOnly.contains(CMX_TRAN_ID)) {
				ret.put(CMX_TRAN_ID, getCmxTranId());
			}		
			if (includeFieldsOnly.contains(RQO_PROC_UTC_DATETIME)) {			
				ret.put(RQO_PROC_UTC_DATETIME, getRqoProcUtcDateTime() == null ? null : getRqoProcUtcDateTime().toString());
			}
		}
		return ret;
	}

	/**
	 * Groups are merged in the order fixed, VXX, IXX, OXX, so for a key found in both a fixed and
	 * an OXX segment the OXX value is returned; the result cannot be modified.
	 */
	public Map<String, Object> getAllFields(Collection<String> includeFieldsOnly) {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.putAll(getAllFixedFields(includeFieldsOnly));
		ret.putAll(getAllVXXFields(includeFieldsOnly));
		ret.putAll(getAllIXXFields(includeFieldsOnly));
		ret.putAll(getAllOXXFields(includeFieldsOnly));
		return Collections.unmodifiableMap(ret);
	}
	
	public Map<String, Object> getAllFields() {
		Map<String, Object> ret = new HashMap<String, Object>();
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
		// Folds the id's high 32 bits into the low ones; segments, timestamp and org fields play
		// no part, as in equals.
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
		// Objects.equals makes two transactions with null ids count as equal.
		if (!Objects.equals(getId(), other.getId()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Transaction [cmxTranId=" + getId() + ", rqoProcUtcDateTime=" + rqoProcUtcDateTime
				+ ", smhMultiOrgNodeKey=" + smhMultiOrgNodeKey + ", fixedSegments=" + fixedSegments + ", vxxSegments="
				+ vxxSegments + ", ixxSegments=" + ixxSegments + ", oxxSegments=" + oxxSegments + "]";
	}

	
}
