package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * A 3072-byte segment in which this class maps only the eight-character variable data length at
 * bytes 8-15. Its setter never writes any byte from 16 onward.
 */
public class CQVSegment extends Segment {
	/** The acronym part of the segment ID. */
	public static final String ACRONYM = "CQV";
	
	/** The version part of the segment ID. */
	public static final String ID_VERSION = "01078000";
	
	/** The length of the segment buffer in bytes. */
	public static final int LENGTH = 3072;
	
	/** The input/format strings for generating formats and informats for this segment. */
	public static final String[] FIELDS = {
		"0,8,cqv_seg_id_version,$CHAR8.,$CHAR8.",
		"8,8,cqv_variable_data_length,Z8.,F8."
	};
		
	// fields
	private Long variableDataLength;
	
	/**
	 * Default constructor.
	 */
	public CQVSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * Constructor for setting the character encoding.
	 * 
	 * @param encoding the character encoding
	 */
	public CQVSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Constructor for parsing a byte array.
	 * 
	 * @param buffer the buffer to parse
	 * @param encoding the character encoding
	 */
	public CQVSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Constructor for parsing a portion of a byte array.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 * @param encoding the character encoding
	 */
	public CQVSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		
		// parse all the fields
		parseVariableDataLength(buffer, offset);
	}

	/**
	 * Parses the variable data length field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseVariableDataLength(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		// Only bytes offset + 8 to offset + 15 are read, so parsing needs offset + 16 bytes in the
		// array, not the full 3072.
		System.arraycopy(buffer, 8+offset, input, 0, 8);
		// A null result stays null, and longValue drops any fraction, so 7.5 becomes 7.
		Double value = InformatF.parse(input, encoding);
		
		// set value
		setVariableDataLength(value == null ? null : Long.valueOf(value.longValue()));
	}

    @Override
	protected void refreshBuffer() {
    	setVariableDataLength(this.variableDataLength);
	}

	public Long getVariableDataLength() {
		return this.variableDataLength;
	}
	
	public void setVariableDataLength(Long variableDataLength) {
		this.variableDataLength = variableDataLength;
		
		// The field is eight characters wide (Z8. in FIELDS), so eight digits hold at most
		// 99,999,999.
		byte[] value = FormatZ.format(getVariableDataLength(), 8, encoding);
        System.arraycopy(value, 0, buffer, 8, 8);
	}
	
    @Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.CQV.getIndex();
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.CQV;
	}
}
