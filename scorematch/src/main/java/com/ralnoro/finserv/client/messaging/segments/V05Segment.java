/*
 * Maps a fixed-width 125-byte record onto four typed properties: a 100-byte character lookup key,
 * a one-character persist indicator and two 8-digit whole numbers. Parsing copies each field's
 * byte range out of a source array at a caller-given offset, decodes it, and hands the value to
 * the matching setter. Each setter stores the value and encodes it back into the same range of the
 * segment's own inherited buffer, so a field and its bytes change together. refreshBuffer replays
 * every setter to rewrite all four ranges from the stored fields.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class V05Segment extends Segment {
	public static final String ID_VERSION = "10070500";
	public static final String ACRONYM = "V05";
	public static final int LENGTH = 125;
	/**
	 * Each entry reads offset, length, column name, the format the setters use and the informat
	 * the parsers use; the ranges run end to end, so the last ends at 117 + 8 = 125, equal to
	 * LENGTH.
	 */
	public static final String[] FIELDS = new String[] {
		"0,8,v05_seg_id_version,$CHAR8.,$CHAR8.",
		"8,100,v05_lookup_key,$CHAR100.,$CHAR100.",
		"108,1,v05_persist_ind,$CHAR1.,$CHAR1.",
		"109,8,v05_variable_data_length,Z8.,F8.",
		"117,8,v05_build_num,Z8.,F8.",
	};

	private String lookupKey;
	private String persistInd;
	private Long variableDataLength;
	private Long buildNum;

	public V05Segment() {
		this(Encoding.ASCII);
	}

	public V05Segment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public V05Segment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * The source must hold at least offset + 125 bytes or System.arraycopy throws; this(encoding)
	 * runs first so the encoding field is set before any parse step reads it.
	 */
	public V05Segment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		parseLookupKey(buffer, offset);
		parsePersistInd(buffer, offset);
		parseVariableDataLength(buffer, offset);
		parseBuildNum(buffer, offset);
	}

	/**
	 * The buffer parameter shadows the inherited field, so the read comes from the caller's array
	 * at offset while setLookupKey writes into the segment's own buffer.
	 */
	private void parseLookupKey(byte[] buffer, int offset) {
		byte[] input = new byte[100];
		System.arraycopy(buffer, 8 + offset, input, 0, 100);
		String value = InformatCHAR.parse(input, encoding);
		setLookupKey(value);
	}

	private void parsePersistInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 108 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setPersistInd(value);
	}

	private void parseVariableDataLength(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 109 + offset, input, 0, 8);
		Double value = InformatF.parse(input, encoding);
		// A null decode stays null; otherwise longValue drops any fraction, so 12.9 becomes 12.
		setVariableDataLength(value == null ? null : value.longValue());
	}

	private void parseBuildNum(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 117 + offset, input, 0, 8);
		Double value = InformatF.parse(input, encoding);
		setBuildNum(value == null ? null : value.longValue());
	}

	/**
	 * Re-encodes each stored field through its setter; bytes 0 to 7, the id/version column, are
	 * not written by this method.
	 */
	@Override
	protected void refreshBuffer() {
		setLookupKey(this.lookupKey);
		setPersistInd(this.persistInd);
		setVariableDataLength(this.variableDataLength);
		setBuildNum(this.buildNum);
	}

	public String getLookupKey() {
		return this.lookupKey;
	}

	/**
	 * Writes at absolute position 8, the FIELDS offset for the lookup key, whatever offset the
	 * record was parsed from; the formatted array must hold at least 100 bytes for the copy to
	 * succeed.
	 */
	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
		byte[] value = FormatCHAR.format(getLookupKey(), 100, encoding);
		System.arraycopy(value, 0, buffer, 8, 100);
	}

	public String getPersistInd() {
		return this.persistInd;
	}

	public void setPersistInd(String persistInd) {
		this.persistInd = persistInd;
		byte[] value = FormatCHAR.format(getPersistInd(), 1, encoding);
		System.arraycopy(value, 0, buffer, 108, 1);
	}

	public Long getVariableDataLength() {
		return this.variableDataLength;
	}

	/**
	 * Bytes 109 to 116 take the Z8 form of the value, ending where the build number range starts.
	 */
	public void setVariableDataLength(Long variableDataLength) {
		this.variableDataLength = variableDataLength;
		byte[] value = FormatZ.format(getVariableDataLength(), 8, encoding);
		System.arraycopy(value, 0, buffer, 109, 8);
	}

	public Long getBuildNum() {
		return this.buildNum;
	}

	public void setBuildNum(Long buildNum) {
		this.buildNum = buildNum;
		byte[] value = FormatZ.format(getBuildNum(), 8, encoding);
		System.arraycopy(value, 0, buffer, 117, 8);
	}

	/**
	 * Returns the index of the V05 constant in Transaction.SEGMENT_TYPES.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.V05.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.V05;
	}

}
