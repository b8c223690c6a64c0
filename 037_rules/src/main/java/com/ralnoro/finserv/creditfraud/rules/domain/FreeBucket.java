package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

/**
 * Convenience pojo to hold the free bucket info for a segment.
 */
public class FreeBucket {

    /**
     * -1 marks an offset not yet set. It stays -1 until setOffsetOfFieldInArea is called.
     */
    private int offsetOfFieldInArea = -1 ;
    private String fieldMetadataVintage ;       
    private boolean occupiedBucketMap[] ;
    private boolean segmentLengthMustChange ;
    /**
     * -1 until setDataAreaTotalLength is called, which tells an unset length apart from a real
     * zero.
     */
    private int dataAreaTotalLength = -1 ;
    private int segmentId ;
    private int segmentLstUpdtNbr ;

    public String getFieldMetadataVintage() {
    	// A null vintage reads as "0". toString prints the raw field, so it shows null there
    	// instead.
    	return fieldMetadataVintage == null ? "0" : fieldMetadataVintage ;
    }
    public void setFieldMetadataVintage(String fieldMetadataVintage) {
        this.fieldMetadataVintage = fieldMetadataVintage;
    }

    public int getOffsetOfFieldInArea() {
        return offsetOfFieldInArea ;
    }
    public void setOffsetOfFieldInArea(int dataStartingPos) {
        this.offsetOfFieldInArea = dataStartingPos ;
    }

    public boolean[] getOccupiedBucketMap() {
        // The array itself is returned, not a copy, so a caller's writes change this bucket's map.
        return occupiedBucketMap;
    }
    public void setOccupiedBucketMap(boolean[] occupiedBucketMap) {
        // The caller's array is kept by reference, so later changes to it show up here.
        this.occupiedBucketMap = occupiedBucketMap;
    }
    /**
     * Get it in a nice printable string.
     * Not for use in the server.
     */
    public String getPrintableOccupiedBucketMap() {
        return StringUtils.toString(this.occupiedBucketMap, 8, 32) ;
    }

    /**
     * Get the segement total data length. Will be the sum of all component 
     * lengths and/or MARKERS.
     * @return the length
     */
    public int getDataAreaTotalLength() {
        return dataAreaTotalLength;
    }
    /** Set the current segments data length.
     * 
     * @param newDataLength the new overall segment data length
     */
    public void setDataAreaTotalLength(int newDataLength) {
        this.dataAreaTotalLength = newDataLength ;
    }

    public int getSegmentLstUpdtNbr() {
        return segmentLstUpdtNbr;
    }
    public void setSegmentLstUpdtNbr(int segmentLstUpdtNbr) {
        this.segmentLstUpdtNbr = segmentLstUpdtNbr;
    }

    /** Human friendly representation.
     * 
     * @return human readable string of some values.
     */
    public String toString() {
        return " offsetOfFieldInArea=" + offsetOfFieldInArea 
        + " fieldMetadataVintage=" + fieldMetadataVintage
        + " segmentLengthMustChange=" + segmentLengthMustChange
        + " dataAreaTotalLength=" + dataAreaTotalLength
        + " segmentId=" +  segmentId
        + " segmentLstUpdtNbr=" +  segmentLstUpdtNbr
        + " occupiedBucketMap=" + getPrintableOccupiedBucketMap() ;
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
