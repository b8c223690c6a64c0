/*
 * Represents one fixed 209-byte Z02 record as six typed fields backed by the inherited Segment
 * buffer. Parsing runs in the constructor: for each field it copies a fixed-width slice from the
 * source at offset plus the field's start, decodes it with InformatCHAR or InformatF, and calls
 * the setter. Each setter updates the field and rewrites that field's slot in buffer, so reads and
 * the buffer agree after any set. refreshBuffer pushes all cached values back through the setters,
 * and FIELDS gives the layout as comma-separated text.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class Z02Segment extends Segment {

	public static final String ACRONYM = "Z02";
	/**
	 * Matches the last byte range: xref_02 occupies 169 to 208, ending at 169 + 40 = 209.
	 */
	public static final int LENGTH = 209;

	public static final String ID_VERSION = "11010200";

	/**
	 * Comma-separated offset, length, name, output and input format per field. The slots tile the
	 * record with no gaps, for example 129 + 40 = 169 for the second cross-reference. The length
	 * field is written as Z8. and read as F8., matching FormatZ and InformatF.
	 */
	public static final String[] FIELDS = new String[] {

			0 + "," + ID_VERSION.length() + "," + "z02_seg_id_version" + "," + "$CHAR8." + ","
					+ "$CHAR8.",

			8 + "," + 100 + "," + "z02_lookup_key" + "," + "$CHAR100." + ","
					+ "$CHAR100.",

			108 + "," + 1 + "," + "z02_persist_ind" + "," + "$CHAR1." + ","
					+ "$CHAR1.",

			109 + "," + 8 + "," + "z02_variable_data_length" + "," + "Z8." + ","
					+ "F8.",

			117 + "," + 12 + "," + "z02_content_id_version" + "," + "$CHAR12." + ","
					+ "$CHAR12.",

			129 + "," + 40 + "," + "z02_xref_01" + "," + "$CHAR40." + ","
					+ "$CHAR40.",

			169 + "," + 40 + "," + "z02_xref_02" + "," + "$CHAR40." + ","
					+ "$CHAR40."

	};

	// ----------------------------------------------------------------------
	// fields

	private String lookupKey;

	private String persistInd;

	/**
	 * Null when InformatF yields null; otherwise the decoded number truncated to a whole value.
	 */
	private Long variableDataLength;

	private String contentIdVersion;

	private String xref01;

	private String xref02;

	// ----------------------------------------------------------------------
	// constructors

	public Z02Segment() {
		this(Encoding.ASCII);
	}

	public Z02Segment(final Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public Z02Segment(final byte[] source, final Encoding encoding) {
		this(source, 0, encoding);
	}

	/**
	 * Needs source.length of at least offset + 209, or System.arraycopy throws
	 * IndexOutOfBoundsException. Bytes offset to offset+7 are not read.
	 */
	public Z02Segment(
			final byte[] source,
			final int offset,
			final Encoding encoding) {
		// This call must come first, because each parser ends in a setter that writes into buffer
		// with encoding.
		this(encoding);

		// field-specific parsers:
		parseLookupKey(source, offset);
		parsePersistInd(source, offset);
		parseVariableDataLength(source, offset);
		parseContentIdVersion(source, offset);
		parseXref01(source, offset);
		parseXref02(source, offset);
	}

	// field-specific parsers:

	private void parseLookupKey(final byte[] source, final int offset) {
		final byte[] bytes = new byte[100];
		System.arraycopy(
				source,
				8 + offset,
				bytes,
				0,
				100);

		// Routing through the setter stores the decoded string and writes buffer from it, not from
		// the original source bytes.
		final String value = InformatCHAR.parse(bytes, encoding);
		setLookupKey(value);
	}

	private void parsePersistInd(final byte[] source, final int offset) {
		final byte[] bytes = new byte[1];
		System.arraycopy(
				source,
				108 + offset,
				bytes,
				0,
				1);

		final String value = InformatCHAR.parse(bytes, encoding);
		setPersistInd(value);
	}

	private void parseVariableDataLength(final byte[] source, final int offset) {
		final byte[] bytes = new byte[8];
		System.arraycopy(
				source,
				109 + offset,
				bytes,
				0,
				8);

		final Double value = InformatF.parse(bytes, encoding);
		// longValue drops the fraction toward zero: 250.6 becomes 250 and -9.2 becomes -9. Null is
		// kept.
		setVariableDataLength(value == null ? null : value.longValue());
	}

	private void parseContentIdVersion(final byte[] source, final int offset) {
		final byte[] bytes = new byte[12];
		System.arraycopy(
				source,
				117 + offset,
				bytes,
				0,
				12);

		final String value = InformatCHAR.parse(bytes, encoding);
		setContentIdVersion(value);
	}

	private void parseXref01(final byte[] source, final int offset) {
		final byte[] bytes = new byte[40];
		System.arraycopy(
				source,
				129 + offset,
				bytes,
				0,
				40);

		final String value = InformatCHAR.parse(bytes, encoding);
		setXref01(value);
	}

	private void parseXref02(final byte[] source, final int offset) {
		final byte[] bytes = new byte[40];
		System.arraycopy(
				source,
				169 + offset,
				bytes,
				0,
				40);

		final String value = InformatCHAR.parse(bytes, encoding);
		setXref02(value);
	}

	// ----------------------------------------------------------------------
	// Segment methods

	/**
	 * Writes the current values of all fields of this instance back into the
	 * internal {@link #buffer}.
	 */
	protected void refreshBuffer() {
		// Rewrites each field's slot in buffer from its cached value, discarding any direct edits
		// made to those ranges of buffer.
		setLookupKey(lookupKey);
		setPersistInd(persistInd);
		setVariableDataLength(variableDataLength);
		setContentIdVersion(contentIdVersion);
		setXref01(xref01);
		setXref02(xref02);
	}

	// ----------------------------------------------------------------------
	// field-specific methods

	public String getLookupKey() { return lookupKey; }

	public void setLookupKey(final String lookupKey) {
		this.lookupKey = lookupKey;
		final byte[] bytes = FormatCHAR.format(getLookupKey(), 100, encoding);
		// Exactly 100 bytes are copied to buffer offset 8, so a formatter result shorter than 100
		// makes System.arraycopy throw.
		System.arraycopy(bytes, 0, buffer, 8, 100);
	}

	public String getPersistInd() { return persistInd; }

	public void setPersistInd(final String persistInd) {
		this.persistInd = persistInd;
		final byte[] bytes = FormatCHAR.format(getPersistInd(), 1, encoding);
		System.arraycopy(bytes, 0, buffer, 108, 1);
	}

	public Long getVariableDataLength() { return variableDataLength; }

	public void setVariableDataLength(final Long variableDataLength) {
		this.variableDataLength = variableDataLength;
		// Encodes with FormatZ into the 8-byte slot at offset 109, the slot
		// parseVariableDataLength reads.
		final byte[] bytes = FormatZ.format(getVariableDataLength(), 8, encoding);
		System.arraycopy(bytes, 0, buffer, 109, 8);
	}

	public String getContentIdVersion() { return contentIdVersion; }

	public void setContentIdVersion(final String contentIdVersion) {
		this.contentIdVersion = contentIdVersion;
		final byte[] bytes = FormatCHAR.format(getContentIdVersion(), 12, encoding);
		System.arraycopy(bytes, 0, buffer, 117, 12);
	}

	public String getXref01() { return xref01; }

	public void setXref01(final String xref01) {
		this.xref01 = xref01;
		final byte[] bytes = FormatCHAR.format(getXref01(), 40, encoding);
		System.arraycopy(bytes, 0, buffer, 129, 40);
	}

	public String getXref02() { return xref02; }

	public void setXref02(final String xref02) {
		this.xref02 = xref02;
		final byte[] bytes = FormatCHAR.format(getXref02(), 40, encoding);
		System.arraycopy(bytes, 0, buffer, 169, 40);
	}

	// ----------------------------------------------------------------------
	// utility methods

	protected int getSortOrder() {
		// Uses the index of Transaction.SEGMENT_TYPES.Z02 as this segment's sort key.
		return Transaction.SEGMENT_TYPES.Z02.getIndex();
	}

	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.Z02;
	}

}
