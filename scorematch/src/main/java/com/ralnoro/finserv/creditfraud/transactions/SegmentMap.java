package com.ralnoro.finserv.creditfraud.transactions;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An instance of this class represents a transaction in a transaction file.
 * Each of the segments in the transaction can be retrieved using the 3-character
 * acronym that represents that segment.
 */
public class SegmentMap {
    /**
     * Insertion order is kept, so getBytes and toString emit segments in the order they were read.
     * Replacing an acronym keeps its first position.
     */
    private Map<String, byte[]> map = new LinkedHashMap<>();
    private String name;

    /**
     * Returns the number of key-value mappings in this map. If the
     * number of mappings is greater than <code>Integer.MAX_VALUE</code>,
     * this method returns <code>Integer.MAX_VALUE</code>.
     *
     * @return the number of key-value mappings in this map
     */
    public int size() {
	return map.size();
    }

    /**
     * Gets the segment with the specified acronym. If there is no
     * such segment, then null is returned.
     * 
     * @param acronym is the segment acronym
     * @return the segment with the specified acronym
     */
    public byte[] get(String acronym) {
	return map.get(acronym);
    }

    /**
     * Associates the specified segment with this transaction. If
     * a segment with the acronym already exists, it is replaced
     * with just the most recently specified segment.
     * 
     * @param acronym is the acronym of the segment to be added
     * @param segmentBytes are the bytes in the segment to be added
     */
    public void put(String acronym, byte[] segmentBytes) {
	// A repeated acronym keeps only the latest bytes, so getBytes can be shorter than the bytes
	// the reader consumed for the transaction.
	map.put(acronym, segmentBytes);
    }

    /**
     * Returns a <code>byte[]</code> made up of the segment contents in this
     * segment map, including the segment IDs and versions contained in the 
     * first eight bytes of each segment.
     * 
     * @return a byte[] comprised of the contents of this segment map.
     */
    public byte[] getBytes() {
	
	// Determine the length of buffer we need;
	int length = 0;
	// The first pass sizes the buffer so it is allocated once. Every stored array must be
	// non-null.
	for (String acronym : map.keySet()) {
	    byte[] bytes = map.get(acronym);
	    length += bytes.length;
	}
	
	// Allocate the buffer and populate it.
	byte[] buffer = new byte[length];
	int offset = 0;
	for (String acronym : map.keySet()) {
	    byte[] segmentBytes = map.get(acronym);
	    // Segments are joined with no separator, since each already starts with its own 8-byte ID
	    // and version.
	    System.arraycopy(segmentBytes, 0, buffer, offset, segmentBytes.length);
	    offset += segmentBytes.length;
	}
	
	return buffer;
    }
    
    /**
     * Gets the name of the transaction file that this was read from.
     * 
     * @return the name of the transaction file that this was read from
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the transaction file that this was read from.
     * 
     * @param name is the file name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Prints the segment map to a string, using ASCII encoding.
     * 
     * @return the segment map converted to a string
     */
    public String toString() {
	return toString(Encoding.ASCII);
    }

    /**
     * Prints the segment map to a string, using the given character set encoding.
     * 
     * @param encoding is the character set to use in printing segments
     * @return the segment map converted to a string
     */
    public String toString(Encoding encoding) {
	StringWriter sw = new StringWriter();
	PrintWriter out = new PrintWriter(sw);
	out.println("========================================================================");
	
	// The header names the file only when one was set.
	if (getName() != null) {
	    out.println("Transaction from " + getName());
	}
	out.println("Number of segments: " + size());
	out.println("========================================================================");
	
	for (String acronym : map.keySet()) {
	    out.printf("\nSegment: %s\n\n", acronym);
	    byte[] segmentBytes = map.get(acronym);
	    // Each segment is dumped separately, so hex offsets restart at zero for every segment.
	    out.print(new HexPrinter(segmentBytes, encoding).toString());
	}
	out.flush();
	String output = sw.getBuffer().toString();
	return output;
    }
}
