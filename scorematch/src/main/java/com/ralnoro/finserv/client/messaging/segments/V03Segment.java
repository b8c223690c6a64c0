/*
 * Wraps a 125-byte fixed-width record kept in the buffer from Segment, made of a 100-byte
 * character lookup key, a 1-byte character indicator and two 8-byte numbers. The byte-array
 * constructors extract each field from the caller's array at startPoint plus its offset, decode it
 * and route it through its setter. Every setter records the value and writes the encoded bytes
 * into the buffer at that field's offset, and refreshBuffer reruns all four setters.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class V03Segment extends Segment {

	// ID - metadata
	public static final String ACRONYM = "V03";
	/**
	 * Eight characters, filling the 8-byte id field at offset 0 in FIELDS; passed up to the
	 * Segment constructor with ACRONYM and LENGTH.
	 */
	public static final String ID_VERSION = "10070300";
	/**
	 * Matches the end of the final field, 117 + 8 = 125.
	 */
	public static final int LENGTH = 125;
	/**
	 * Entries give offset, length, name, output format and input format; offsets run 0+8=8,
	 * 8+100=108, 108+1=109, 109+8=117, and the parse methods and setters repeat them as literals,
	 * so edits must touch both.
	 */
	public static final String[] FIELDS = {"0,8,v03_seg_id_version,$CHAR8.,$CHAR8.",
		"8,100,v03_lookup_key,$CHAR100.,$CHAR100.",
        "108,1,v03_persist_ind,$CHAR1.,$CHAR1.",
        "109,8,v03_variable_data_length,Z8.,F8.", "117,8,v03_build_num,Z8.,F8."};

	// declare class attributes
    private String lookupKey;
    private String persistInd;
    private Long variableDataLength;
    private Long buildNum;

    // constructors
    public V03Segment() {
		this(Encoding.ASCII);
    }

    public V03Segment(Encoding e) {
        super(ID_VERSION, ACRONYM, LENGTH, e);
    }

    public V03Segment(byte[] segmentStream, Encoding e) {
        this(segmentStream, 0, e);
    }

    /**
     * Bytes up to startPoint + 124 are read, so the array needs at least startPoint + 125 entries
     * or System.arraycopy throws IndexOutOfBoundsException; with startPoint 500 the key is bytes
     * 508-607.
     */
    public V03Segment(byte[] segmentStream, int startPoint, Encoding e) {
		// initialize segment with the given encoding
		this(e);

		// assign fields to segment
        parseLookupKey(segmentStream, startPoint);
        parsePersistInd(segmentStream, startPoint);
        parseVariableDataLength(segmentStream, startPoint);
        parseBuildNum(segmentStream, startPoint);
    }

    // Parse the string into its respective attributes.
    // Also sets the value in the buffer

    // LOOKUP_KEY
    private void parseLookupKey(byte[] segmentStream, int startPoint)
    {
        byte[] dataParsed = new byte[100];
        System.arraycopy(segmentStream, 8 + startPoint, dataParsed, 0, 100);
        
        String attr = InformatCHAR.parse(dataParsed, this.encoding);
        setLookupKey(attr);
    }

    // PERSIST_IND
    private void parsePersistInd(byte[] segmentStream, int startPoint)
    {
        byte[] dataParsed = new byte[1];
        System.arraycopy(segmentStream, 108 + startPoint, dataParsed, 0, 1);
        
        String attr = InformatCHAR.parse(dataParsed, this.encoding);
        setPersistInd(attr);
    }

    // VARIABLE_DATA_LENGTH
    private void parseVariableDataLength(byte[] segmentStream, int startPoint)
    {
        byte[] dataParsed = new byte[8];
        System.arraycopy(segmentStream, 109 + startPoint, dataParsed, 0, 8);
        
        Double attr = InformatF.parse(dataParsed, this.encoding);
        // Conversion with longValue truncates toward zero, e.g. 3.99 becomes 3; null from the
        // informat passes through as null.
        setVariableDataLength(( attr == null) ? null : attr.longValue());
    }

    // BUILD_NUM
    private void parseBuildNum(byte[] segmentStream, int startPoint)
    {
        byte[] dataParsed = new byte[8];
        System.arraycopy(segmentStream, 117 + startPoint, dataParsed, 0, 8);
        
        Double attr = InformatF.parse(dataParsed, this.encoding);
        setBuildNum(( attr == null) ? null : attr.longValue());
    }

    /**
     * Updates the detailed segment data in the buffer
     *
     **/
    @Override
    protected void refreshBuffer() {
        // Re-applies each stored value through its setter so the buffer bytes are rewritten with
        // the present this.encoding.
        setLookupKey(lookupKey);
        setPersistInd(persistInd);
        setVariableDataLength(variableDataLength);
        setBuildNum(buildNum);
    }

    public String getLookupKey() {
        return this.lookupKey;
    }

    public void setLookupKey(String value) {
        this.lookupKey = value;
        // Since 100 bytes are copied from attr below, the formatter's result must have at least
        // 100 bytes.
        byte[] attr = FormatCHAR.format(getLookupKey(), 100, this.encoding);
    	System.arraycopy(attr, 0, this.buffer, 8, 100);
    }

    public String getPersistInd() {
        return this.persistInd;
    }

    public void setPersistInd(String value) {
        this.persistInd = value;
        byte[] attr = FormatCHAR.format(getPersistInd(), 1, this.encoding);
    	System.arraycopy(attr, 0, this.buffer, 108, 1);
    }

    public Long getVariableDataLength() {
        return this.variableDataLength;
    }

    public void setVariableDataLength(Long value) {
        this.variableDataLength = value;
        // Encoded as Z8. into bytes 109-116; the parse method reads those bytes back with F8., as
        // FIELDS records.
        byte[] attr = FormatZ.format(getVariableDataLength(), 8, this.encoding);
    	System.arraycopy(attr, 0, this.buffer, 109, 8);
    }

    public Long getBuildNum() {
        return this.buildNum;
    }

    public void setBuildNum(Long value) {
        this.buildNum = value;
        byte[] attr = FormatZ.format(getBuildNum(), 8, this.encoding);
    	System.arraycopy(attr, 0, this.buffer, 117, 8);
    }

	@Override
	protected int getSortOrder() {
		// Sort index comes from the V03 constant in Transaction.SEGMENT_TYPES, not from the
		// record's data.
		return Transaction.SEGMENT_TYPES.V03.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.V03;
	}

}
