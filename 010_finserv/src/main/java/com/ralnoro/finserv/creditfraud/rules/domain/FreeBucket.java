/*
 * A mutable holder that callers fill through setters and read back. It stores a field's offset in
 * a data area, a metadata vintage string, a boolean occupancy map, a flag for whether the segment
 * length must change, the area's total length, and a segment id with its last-update number.
 * Beyond storing and returning values, the only logic is the vintage getter's default and the two
 * string renderers.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;

public  class FreeBucket {
		 
	
	/**
	 * Starts at -1 until setOffsetOfFieldInArea is called. Like dataAreaTotalLength, nothing here
	 * checks for that value before returning it.
	 */
	private int offsetOfFieldInArea = -1;  
	private String fieldMetadataVintage;
	private boolean occupiedBucketMap[]; 
	private boolean segmentLengthMustChange;	
	private int dataAreaTotalLength = -1;
	private int segmentId;
	private int segmentLstUpdtNbr;

	public String getFieldMetadataVintage() {
		// Reports "0" in place of null when no vintage was set. toString reads the field directly,
		// so it still prints null in that case.
		return (fieldMetadataVintage == null ? "0" : fieldMetadataVintage );
	}

	public void  setFieldMetadataVintage( 
			String fieldMetadataVintage) {		
		this.fieldMetadataVintage = fieldMetadataVintage ;
	}

	public int getOffsetOfFieldInArea() {
		return this.offsetOfFieldInArea;
	}

	public void  setOffsetOfFieldInArea( int dataStartingPos) {
		this.offsetOfFieldInArea = dataStartingPos;
	}
	

	public boolean[] getOccupiedBucketMap() {
		return occupiedBucketMap;
	}
	/**
	 * The caller's array is stored and later returned as the same object, so a change made through
	 * either reference shows in both.
	 */
	public void setOccupiedBucketMap(
			boolean[] occupiedBucketMap) {
		this.occupiedBucketMap = occupiedBucketMap;
				
	}
	
	public String getPrintableOccupiedBucketMap() {
		// Formatting is handed to the shared StringUtils helper with the arguments 8 and 32, and a
		// null map is passed to it as is.
		return StringUtils.toString( this.occupiedBucketMap, 8, 32 );
	}

	public int getDataAreaTotalLength() {
		return dataAreaTotalLength;
	}

	public void setDataAreaTotalLength( int newDataLength) {
		this.dataAreaTotalLength = newDataLength;
	}

	public int getSegmentLstUpdtNbr() {
		return segmentLstUpdtNbr;
	}

	public void setSegmentLstUpdtNbr(
		 int segmentLstUpdtNbr) {
		this.segmentLstUpdtNbr = segmentLstUpdtNbr;
				
	}

	@Override
	public String toString( ) {
		return 
			  " offsetOfFieldInArea=" + this.offsetOfFieldInArea +
			  " fieldMetadataVintage=" + this.fieldMetadataVintage +
			  " segmentLengthMustChange=" + this.segmentLengthMustChange +
			  " dataAreaTotalLength=" + this.dataAreaTotalLength +
			  " segmentId=" + this.segmentId +
			  " segmentLstUpdtNbr=" + this.segmentLstUpdtNbr +		
			  " occupiedBucketMap=" + this.getPrintableOccupiedBucketMap();
	}
	public int getSegmentId() {
		return segmentId;
	}
	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}
	public boolean getSegmentLengthMustChange() {
		return segmentLengthMustChange;
	}
	public void setSegmentLengthMustChange(boolean requiresSegmentGrowth) {
		this.segmentLengthMustChange = requiresSegmentGrowth;
	}



}
