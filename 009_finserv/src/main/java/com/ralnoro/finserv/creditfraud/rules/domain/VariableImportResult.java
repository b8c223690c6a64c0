/*
 * Records the outcome of importing one variable and turns it into localized messages: at most one
 * fatal error code with its message arguments, plus up to two warnings. Each error method stores a
 * code from 1 to 12 and, for most codes, the arguments its message needs. A later error call
 * replaces the earlier code, so the last error recorded wins. getMessages maps the code to a
 * resource key through the messages array, and getItemImportMessage wraps each entry with its
 * position, the variable's name and a type label. Results sort by business name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class VariableImportResult implements Comparable<VariableImportResult> {
    /**
     * Each code is used as an index into messages, so each constant must equal the position of its
     * key there; 0 means no fatal error.
     */
    private final static int MISSING_SEGMENT = 1;
    private final static int RUA_VARIABLE = 2;
    private final static int EXIST_IN_BU = 3;
    private final static int EXIST_IN_OTHER_BU = 4;
    private final static int EXIST_IN_INACCESSIBLE_BU = 5;
    private final static int KEYS_DIFFER = 6;
    private final static int COLLISION = 7;
    private final static int EXCEPTION = 8;
    private final static int SEGMENT_TYPE_MISMATCH_EXPECTING_IO = 9;
    private final static int SEGMENT_TYPE_MISMATCH_EXPECTING_V = 10;
    private final static int ALL_SEGMENT_OOB = 11;
    private final static int THIS_SEGMENT_OOB = 12;
    
    /**
     * Position n holds the resource key for error code n. Slot 0 is never read because getMessages
     * only indexes with codes above 0. A new code needs both a key appended here and a matching
     * constant.
     */
    private final static String messages[] = new String[] {
            "",
            "variable.import.status.no.segment.txt",
            "variable.import.status.new.rua.txt",
            "variable.import.status.exists.txt",
            "variable.import.status.exists.fmt.txt",
            "variable.import.status.exists.inaccessible.bu.txt",
            "variable.import.status.mismatch.segment.key.name.fmt.txt",
            "variable.import.status.exists.position.fmt.txt",
            "variables.import.failed.fmt.txt",
            "variable.import.status.mismatch.segment.type.txt",
            "variable.import.status.mismatch.segment.type2.txt",
            "rules.segments.too.long.length.fmt.txt",
            "rules.segments.bad.length.fmt.txt"
    };
    /**
     * Public and read directly; businessName is also the sort key and the name shown on every item
     * message.
     */
    public String businessName;
    public String dataType;
    public String dataTypeLength;
    /**
     * Zero until an error method runs; getMessages treats any positive value as fatal.
     */
    private int fatalCreationError = 0;
    private String[] fatalCreateErrorArgs;
    /**
     * Warnings are stored apart from the fatal code, so both can be reported for the same
     * variable.
     */
    private String unrecognizedFieldMask;
    private String unrecognizedFieldDataPop;
    private String type;
    
    public VariableImportResult(String businessName, String dataType, String dataTypeLength) {
        this.businessName = businessName;
        this.dataType = dataType;
        this.dataTypeLength = dataTypeLength;
    }
    /**
     * Leaves businessName and dataType null, so compareTo and getItemImportMessage must not be
     * called until those are assigned.
     */
    public VariableImportResult() {}
    public void errorMissingSegment(String segmentPrefix) {
        fatalCreationError = MISSING_SEGMENT;
        fatalCreateErrorArgs = new String[] {segmentPrefix};
    }
    public void errorRuaVariable() {
        fatalCreationError = RUA_VARIABLE;
    }
    public void errorAlreadyExistsInAnotherBu(String businessUnitName) {
        fatalCreationError = EXIST_IN_OTHER_BU;
        fatalCreateErrorArgs = new String[] {businessUnitName};
    }
    public void errorAlreadyExistsInThisBu() {
        fatalCreationError = EXIST_IN_BU;
    }
    public void errorAlreadyExistsInNonAccessibleBu() {
        fatalCreationError = EXIST_IN_INACCESSIBLE_BU;
    }
    /**
     * Argument order is original, existing, then prefix; the prefix is an empty string rather than
     * null when the segment has none.
     */
    public void errorKeyDifference(UserSegment segment, String original, String existing) {
        String segmentPrefix = segment.getSegmentPrefixChar();
        fatalCreationError = KEYS_DIFFER;
        fatalCreateErrorArgs = new String[] {original, existing, segmentPrefix};
    }
    /**
     * Joins the colliding names with commas into a single argument, so "A" and "B" become "A,B",
     * in the collection's iteration order.
     */
    public void errorClientInputVariabeCollision(Collection<String> collidingFieldNames) {
        fatalCreationError = COLLISION;
        fatalCreateErrorArgs = new String[] {StringUtils.join(collidingFieldNames.toArray(), ",")};
    }
    /**
     * The only argument is this result's own businessName, which is null for a result made with
     * the no-argument constructor.
     */
    public void errorUnexpectedException() {
        fatalCreationError = EXCEPTION;
        fatalCreateErrorArgs = new String[] {businessName};
    }
    public void errorSegmentTypeDifference(UserSegment segment) {
        fatalCreationError = SEGMENT_TYPE_MISMATCH_EXPECTING_IO;
        String segmentPrefix = segment.getSegmentPrefixChar();
        fatalCreateErrorArgs = new String[] {segmentPrefix};
    }
    public void ErrorExpectingVxxSegment(UserSegment segment) {
        fatalCreationError = SEGMENT_TYPE_MISMATCH_EXPECTING_V;
        String segmentPrefix = segment.getSegmentPrefixChar();
        fatalCreateErrorArgs = new String[] {segmentPrefix};
    }
    /**
     * Arguments are the acronym (trimmed, never null), the declared length and the name, in that
     * order.
     */
    public void errorThisSegOutOfBounds(UserSegment segment) {
        fatalCreationError = THIS_SEGMENT_OOB;
        fatalCreateErrorArgs = new String[] {segment.getSegmentAcronym(), dataTypeLength, businessName};
    }

    /**
     * Both boxed totals are converted with toString, so neither may be null. The six arguments are
     * name, length, acronym, new size, the other segments' total and the limit.
     */
    public void errorAllSegOutOfBounds( UserSegment segment, int newSegmentSize, Integer otherSegmentsTotalLength, Integer maxAllSegments ) {
        fatalCreationError = ALL_SEGMENT_OOB;
        fatalCreateErrorArgs = new String[] {businessName, dataTypeLength, segment.getSegmentAcronym(), Integer.toString( newSegmentSize ), otherSegmentsTotalLength.toString(), maxAllSegments.toString() };
    }
    
    public void warnUnrecognizedDatamask(String fieldMask) {
        this.unrecognizedFieldMask = fieldMask;
    }
    public void warnUnrecognizedDataPop(String fieldDataPop) {
        this.unrecognizedFieldDataPop = fieldDataPop;
    }
    /**
     * Always returns at least one entry, either the keyed fatal message or the OK status, followed
     * by zero to two warnings. For example, code 6 with an unrecognized mask gives the
     * key-mismatch entry and then the masking warning.
     */
    public List<ResourceEntry> getMessages() {
        List<ResourceEntry> resourceEntries = new ArrayList<ResourceEntry>();
        if (fatalCreationError > 0) {
            String messageKey = messages[fatalCreationError];
            resourceEntries.add(new ResourceEntry(messageKey, fatalCreateErrorArgs));
        } else {
            resourceEntries.add(new ResourceEntry( "variable.import.status.ok.txt" ));
        }
        if (unrecognizedFieldMask != null) {
            resourceEntries.add(new ResourceEntry( "variable.import.status.invalid.data.masking.fmt.txt", new String[] {unrecognizedFieldMask}));
        }
        if (unrecognizedFieldDataPop != null) {
            resourceEntries.add(new ResourceEntry( "variable.import.status.invalid.data.pop.fmt.txt", new String[] {unrecognizedFieldDataPop}));
        }
        return resourceEntries;
    }
    /**
     * Orders by business name alone, case-sensitively: equal names compare as 0, and a null name
     * on either side throws.
     */
    public int compareTo(VariableImportResult o) {
        return businessName.compareTo(o.businessName);
    }
    /**
     * Builds one item per entry from getMessages, numbered from 1, with the total on each, so
     * three entries become 1 of 3, 2 of 3 and 3 of 3. The type label is the same on every item.
     */
    public List<ItemImportMessage> getItemImportMessage(Locale locale) {
        List<ItemImportMessage> itemImportMessages = new ArrayList<ItemImportMessage>();
        int ii = 1;
        List<ResourceEntry> resourceEntries = getMessages();
        int messageCount = resourceEntries.size();
        for (ResourceEntry r : resourceEntries) {
            ItemImportMessage m = new ItemImportMessage();
            m.messageNumber = ii++;
            m.messageCount = messageCount;
            // The exact value "Character" uses a format key with the length as its argument. Any
            // other type builds its key from the trimmed, lowercased type name, so " Numeric"
            // looks up variables.import.numeric.type.fmt.txt. dataType must not be null.
            if (dataType.equals("Character")) {
                m.type = new ResourceEntry("variables.import.character.type.fmt.txt", new String[] { dataTypeLength }).getValue(locale);
            } else {
                m.type = new ResourceEntry("variables.import." + dataType.trim().toLowerCase() + ".type.fmt.txt").getValue(locale);
            }
            m.name = businessName;
            m.message = r.getValue(locale);
            itemImportMessages.add(m);
        } 
        return itemImportMessages;
    }
}
