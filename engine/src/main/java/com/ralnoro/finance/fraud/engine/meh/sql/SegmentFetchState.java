package com.ralnoro.finance.fraud.engine.meh.sql;

/** States for SQLMEHConnection.segmentToMEHSegment[table][segmentIndex] */
public final class SegmentFetchState{
	
	/**
	 * Segment is not needed in current txn
	 */
	public static final int NEVER_USED=-1;
	/**
	 * MEH segment key column values stored in txn as field values are NULL implying the MEH does not have this segment
	 * instance
	 */
	public static final int KEY_MISSING=-2;
	/**
	 * Upper bound: where the map value is less than or equal to this, the MEH segment is persisted to the MEH if required
	 */
	public static final int HAS_VALUE_MAX=-3;
	/** cached locally, no need to fetch */
	public static final int CACHED = -3;
	/** segment selected from the database */
	public static final int FETCHED=-4;
	/** segment row inserted during fetch */
	public static final int INSERTED=-5;
	
}
