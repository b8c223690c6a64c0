package com.ralnoro.finserv.creditfraud.bpi.metadata;

/**
 * Class that represents a segment.
 */  
public interface Segment {

    /**
     * Returns the length of the segment, in bytes.
     * 
     * @return length of segment, in bytes.
     */
    public int getLength();

    /**
     * Returns the segment represented as a byte array.
     * 
     * @return byte array representation
     */
    public byte[] getBytes();
    
    /**
     * Indicates whether or not this segment is an "SMH" segment.
     * 
     * @return <code>true</code> if the segment is an "SMH" segment.
     */
    public boolean isSMH();
}
