package com.ralnoro.finserv.creditfraud.bpi.metadata;

/**
 * Interface that represents a segment descriptor.
 */
public interface SegmentDescriptor {

    /**
     * Returns the segment acronym.
     * 
     * @return segment acronym
     */
    public String getAcronym();
    
    /**
     * Returns the segment's length.
     * 
     * @return segment length
     */
    public int getLength();
    
    /**
     * Returns the segment's ID version.
     * 
     * @return segment ID version.
     */
    public String getSegmentIDVersion();
}
