package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;

/**
 * Describes the free space for a field within a segment's data area: where the field starts, which
 * bytes are occupied, and whether the segment must grow to hold it.
 */
public class FreeBucket {

    /**
     * A value of -1 here and in the other int fields below means the value has not been set yet.
     */
    private int offsetOfFieldInArea = -1;
    private String fieldMetadataVintage;
	private boolean[] occupiedBucketMap;
	private boolean segmentLengthMustChange;

	private int dataAreaTotalLength = -1;
	private int segmentId;
	private int segmentLstUpdtNbr;
	/**
	 * Measured from the start of the segment. offsetOfFieldInArea is measured from the start of
	 * the data area.
	 */
	private int offsetOfFieldInSegment = -1;

	public int getOffsetOfFieldInSegment() {
		return offsetOfFieldInSegment;
	}

	public void setOffsetOfFieldInSegment(int offsetOfFieldInSegment) {
		this.offsetOfFieldInSegment = offsetOfFieldInSegment;
	}

	public String getFieldMetadataVintage() {
        // A null vintage is reported as "0", so callers never receive null.
        return (fieldMetadataVintage == null ? "0" : fieldMetadataVintage);
    }

    public void setFieldMetadataVintage(String fieldMetadataVintage) {
        this.fieldMetadataVintage = fieldMetadataVintage;
    }

    /**
     * This returns the position of the beginning of the free space in the field data area as measured from the start of the
     * data area.
     * @return
     */
    public int getOffsetOfFieldInArea() {
        return offsetOfFieldInArea;
    }

    /**
     * This sets the starting position of the field definition in the segment data area.
     * @param dataStartingPos: An integer > 0 indicating the starting position,measured from the beginning of the data area (not the segment.)
     */
    public void setOffsetOfFieldInArea(int dataStartingPos) {
        this.offsetOfFieldInArea = dataStartingPos;
    }

    /**
     * This returns an un-printable map of all of the bytes in this bucket.  Use getPrintableOccupiedBucketMap to see an
     * easily readable map of bytes.  Each byte is represented by a boolean mapped to the physical location in the bucket.
     *
     * The position of each  map entry indicates an index of 0 ... bucket length.  Each entry is true if that byte is occupied.
     * If the entry is false, that byte is not occupied.
     * @return
     */
	public boolean[] getOccupiedBucketMap() {
		// Returns the array itself, not a copy. Changing its entries changes this bucket's map.
		return occupiedBucketMap;
	}

	/**
     * This sets an un-printable map of all of the bytes in this bucket.
	 * @param occupiedBucketMap
	 */
	public void setOccupiedBucketMap(boolean[] occupiedBucketMap) {
		// Stores the caller's array by reference. Later changes the caller makes to it show up
		// here.
		this.occupiedBucketMap = occupiedBucketMap;
	}

    /**
     * This returns an nicely printable map of the occupied bucket map.  See @ getOccupiedBucketMap for information on the format of the map.
     * @return
     */
    public String getPrintableOccupiedBucketMap() {
        // Formats the same array returned by getOccupiedBucketMap using StringUtils.
        return StringUtils.toString(occupiedBucketMap, 8, 32);
    }

    /**
	 * This returns the total size of the segment's data area, which may be different than the current object's data area length.  This
	 * is the actual length of the data area in the segment as of this moment.
	 * @return
	 */
	public int getDataAreaTotalLength() {
		return dataAreaTotalLength;
	}

	/**
     * This sets the total size of the segment as it exists in the DDL.
	 * @param newDataLength
	 */
	public void setDataAreaTotalLength(int newDataLength) {
		this.dataAreaTotalLength = newDataLength;
	}

	/**
	 * If this builder is being used to build a new segment component, this keeps track of the most recent segment listing
	 * table update number.
     * @return
	 */
	public int getSegmentLstUpdtNbr() {
		return segmentLstUpdtNbr;
	}

	/**
	 * If this builder is being used to build a new segment component, this keeps track of the most recent segment listing
	 * table update number.
	 * @param segmentLstUpdtNbr
	 */
	public void setSegmentLstUpdtNbr(int segmentLstUpdtNbr) {
		this.segmentLstUpdtNbr = segmentLstUpdtNbr;
	}

	
	/**
	 * Prints the raw vintage field, so an unset vintage appears as "null" here while
	 * getFieldMetadataVintage returns "0". offsetOfFieldInSegment is not printed.
	 */
	public String toString() {

		String s = " offsetOfFieldInArea="+offsetOfFieldInArea+
                " fieldMetadataVintage="+fieldMetadataVintage+
				" segmentLengthMustChange="+segmentLengthMustChange+
				" dataAreaTotalLength="+dataAreaTotalLength+
				" segmentId="+segmentId+
				" segmentLstUpdtNbr="+segmentLstUpdtNbr+
                " occupiedBucketMap="+getPrintableOccupiedBucketMap();

		return s;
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
