package com.ralnoro.finserv.creditfraud.transactions;

import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of this class contains metadata about a given segment, such as the
 * segment name, ID version, acronym, and length. 
 */
public class SegmentMetadata {
    /**
     * Filled once by the static block below and keyed by the 8-character ID-version string.
     */
    private static final Map<String, SegmentMetadata> segmentIDVersionMap = new HashMap<>();

    /**
     * Get the metadata for the segment with the given segment ID version.
     * 
     * @param segIDVersion is the segment ID version
     * @return the metadata for the given segment
     */
    public static SegmentMetadata getMetadataForIDVersion(String segIDVersion) {
	return segmentIDVersionMap.get(segIDVersion);
    }

    
    static {
	// Picks Transaction getters shaped like getXXXSegment. That is 13 characters, so exactly three
	// lie between "get" and "Segment", as in getSMHSegment.
	for (Method method : Transaction.class.getDeclaredMethods()) {
	    String methodName = method.getName();
	    if ( methodName.startsWith("get") && methodName.endsWith("Segment")
		    && methodName.length() == "getXXXSegment".length()) {
		Class<?> returnType = method.getReturnType();
		if (Segment.class.isAssignableFrom(returnType)) {
		    try {
			String className = returnType.getCanonicalName();

			// Each segment class must expose public static ID_VERSION, ACRONYM and LENGTH. If any
			// is missing or of the wrong type, that segment is skipped with a message and its ID
			// is never recognized.
			Field idVersionField = returnType.getField("ID_VERSION");
			String IDVersion = (String) idVersionField.get(null);
			
			Field acronymField = returnType.getField("ACRONYM");
			String acronym = (String) acronymField.get(null);
			
			Field lengthField = returnType.getField("LENGTH");
			int length = lengthField.getInt(null);
			
			SegmentMetadata smd = new SegmentMetadata(className, IDVersion, acronym, length);
			// Two segment classes with the same ID-version leave only one entry, and which one
			// survives depends on the order reflection returns the methods.
			segmentIDVersionMap.put(IDVersion, smd);
		    } catch (Exception e) {
			System.err.println("Could not get metadata for segment " + returnType.getSimpleName());
		    }
		}
	    }
	}
	
    }


    private String className;
    private String IDVersion;
    private String acronym;
    private int length;
    
    private SegmentMetadata(String className, String IDVersion,
	    String acronym, int length) {
	this.className = className;
	this.IDVersion = IDVersion;
	this.acronym = acronym;
	this.length = length;
    }

    /**
     * Gets the class name for this segment.
     * 
     * @return the class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Gets the segment ID and version.
     * 
     * @return the segment ID and version
     */
    public String getIDVersion() {
        return IDVersion;
    }

    /**
     * Gets the 3-character acronym for this segment.
     * 
     * @return the 3-character acronym
     */
    public String getAcronym() {
        return acronym;
    }
    
    /**
     * Gets the fixed segment length.
     * 
     * @return the fixed segment length
     */
    public int getLength() {
        return length;
    }
}
