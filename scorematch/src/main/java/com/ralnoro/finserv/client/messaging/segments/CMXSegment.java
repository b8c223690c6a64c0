package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatIEEE;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatIEEE;

/**
 * A fixed-length segment of 264 bytes whose fields sit at fixed byte offsets. Each FIELDS entry
 * reads offset, length, name, format, informat, and the parse and setter methods hard-code the
 * same offsets and lengths, so a change to one must be made in the other. Bytes 0-7 hold the
 * segment ID version, which no method here reads or writes.
 */
public class CMXSegment extends Segment {
	/** The acronym part of the segment ID. */
	public static final String ACRONYM = "CMX";
	
	/** The version part of the segment ID. */
	public static final String ID_VERSION = "01077002";
	
	/** The length of the segment buffer in bytes. */
	public static final int LENGTH = 264;
	
	/** The input/format strings for generating formats and informats for this segment. */
	public static final String[] FIELDS = {
		"0,8,cmx_seg_id_version,$CHAR8.,$CHAR8.",
		"8,16,cmx_tran_id,Z16.,F16.",
		"24,1,cmx_user_fraud_x_ind,$CHAR1.,$CHAR1.",
		"25,8,cmx_user_fraud_x_timestamp,IEEE8.0,IEEE8.0",
		"33,1,cmx_user_fraud_a_ind,$CHAR1.,$CHAR1.",
		"34,8,cmx_user_fraud_a_timestamp,IEEE8.0,IEEE8.0",
		"42,1,cmx_user_fraud_c_ind,$CHAR1.,$CHAR1.",
		"43,8,cmx_user_fraud_c_timestamp,IEEE8.0,IEEE8.0",
		"51,1,cmx_user_fraud_o_ind,$CHAR1.,$CHAR1.",
		"52,8,cmx_user_fraud_o_timestamp,IEEE8.0,IEEE8.0",
		"60,1,cmx_user_fraud_p_ind,$CHAR1.,$CHAR1.",
		"61,8,cmx_user_fraud_p_timestamp,IEEE8.0,IEEE8.0",
		"69,1,cmx_user_fraud_h_ind,$CHAR1.,$CHAR1.",
		"70,8,cmx_user_fraud_h_timestamp,IEEE8.0,IEEE8.0",
		"78,1,cmx_user_fraud_w_ind,$CHAR1.,$CHAR1.",
		"79,8,cmx_user_fraud_w_timestamp,IEEE8.0,IEEE8.0",
		"87,1,cmx_user_fraud_t_ind,$CHAR1.,$CHAR1.",
		"88,8,cmx_user_fraud_t_timestamp,IEEE8.0,IEEE8.0",
		"96,60,cmx_lstupdt_user,$CHAR60.,$CHAR60.",
		"156,8,cmx_lstupdt_timestamp,IEEE8.0,IEEE8.0",
		"164,60,cmx_create_user,$CHAR60.,$CHAR60.",
		"224,8,cmx_create_timestamp,IEEE8.0,IEEE8.0",
		"232,8,cmx_timestamp_1,IEEE8.0,IEEE8.0",
		"240,8,cmx_timestamp_2,IEEE8.0,IEEE8.0",
		"248,8,cmx_timestamp_3,IEEE8.0,IEEE8.0",
		"256,8,cmx_timestamp_4,IEEE8.0,IEEE8.0"
	};
		
	// fields
	private Long tranId;
	/**
	 * Each fraud indicator is one character followed by an eight-byte IEEE timestamp, so every
	 * pair takes 9 bytes: X at 24/25, A at 33/34, C at 42/43, and so on up to T at 87/88, ending
	 * at byte 95.
	 */
	private String userFraudXInd;
	private Double userFraudXTimestamp;
	private String userFraudAInd;
	private Double userFraudATimestamp;
	private String userFraudCInd;
	private Double userFraudCTimestamp;
	private String userFraudOInd;
	private Double userFraudOTimestamp;
	private String userFraudPInd;
	private Double userFraudPTimestamp;
	private String userFraudHInd;
	private Double userFraudHTimestamp;
	private String userFraudWInd;
	private Double userFraudWTimestamp;
	private String userFraudTInd;
	private Double userFraudTTimestamp;
	/**
	 * The two user names are 60 characters each. The last-update user is at 96-155 with its
	 * timestamp at 156-163, and the creating user is at 164-223 with its timestamp at 224-231.
	 */
	private String lstupdtUser;
	private Double lstupdtTimestamp;
	private String createUser;
	private Double createTimestamp;
	/**
	 * The four numbered timestamps fill 232-263; the last one ends exactly at LENGTH, since 256 +
	 * 8 = 264.
	 */
	private Double timestamp1;
	private Double timestamp2;
	private Double timestamp3;
	private Double timestamp4;
	
	/**
	 * Default constructor.
	 */
	public CMXSegment() {
		// ASCII applies when no encoding is given. It governs the character and zoned fields only,
		// because the IEEE format and informat calls take no encoding.
		this(Encoding.ASCII);
	}

	/**
	 * Constructor for setting the character encoding.
	 * 
	 * @param encoding the character encoding
	 */
	public CMXSegment(Encoding encoding) {
		// The acronym and version together form the segment ID. LENGTH is the buffer size in bytes
		// and matches the end of the last field.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Constructor for parsing a byte array.
	 * 
	 * @param buffer the buffer to parse
	 * @param encoding the character encoding
	 */
	public CMXSegment(byte[] buffer, Encoding encoding) {
		// The segment must start at the first byte of the array.
		this(buffer, 0, encoding);
	}

	/**
	 * Constructor for parsing a portion of a byte array.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 * @param encoding the character encoding
	 */
	public CMXSegment(byte[] buffer, int offset, Encoding encoding) {
		// The setters called while parsing write into the segment buffer with this encoding, so
		// both must be in place before any field is parsed.
		this(encoding);
		
		// parse all the fields
		parseTranId(buffer, offset);
		// No two fields share bytes, so the parse order does not change the result. The array must
		// hold at least offset + 264 bytes, or System.arraycopy throws IndexOutOfBoundsException
		// partway through.
		parseUserFraudXInd(buffer, offset);
		parseUserFraudXTimestamp(buffer, offset);
		parseUserFraudAInd(buffer, offset);
		parseUserFraudATimestamp(buffer, offset);
		parseUserFraudCInd(buffer, offset);
		parseUserFraudCTimestamp(buffer, offset);
		parseUserFraudOInd(buffer, offset);
		parseUserFraudOTimestamp(buffer, offset);
		parseUserFraudPInd(buffer, offset);
		parseUserFraudPTimestamp(buffer, offset);
		parseUserFraudHInd(buffer, offset);
		parseUserFraudHTimestamp(buffer, offset);
		parseUserFraudWInd(buffer, offset);
		parseUserFraudWTimestamp(buffer, offset);
		parseUserFraudTInd(buffer, offset);
		parseUserFraudTTimestamp(buffer, offset);
		parseLstupdtUser(buffer, offset);
		parseLstupdtTimestamp(buffer, offset);
		parseCreateUser(buffer, offset);
		parseCreateTimestamp(buffer, offset);
		parseTimestamp1(buffer, offset);
		parseTimestamp2(buffer, offset);
		parseTimestamp3(buffer, offset);
		parseTimestamp4(buffer, offset);
	}

	/**
	 * Parses the tran id field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseTranId(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[16];
		// The source position is relative to offset. The setter then writes the value at byte 8 of
		// this segment's own buffer, which always starts at 0.
		System.arraycopy(buffer, 8+offset, input, 0, 16);
		// A null result leaves the tran id null. Otherwise longValue drops any fraction toward
		// zero, so 12.9 becomes 12. A 16-digit number above 2^53 (9,007,199,254,740,992) may not
		// pass through Double exactly.
		Double value = InformatF.parse(input, encoding);
		
		// set value
		setTranId(value == null ? null : Long.valueOf(value.longValue()));
	}

    /**
	 * Parses the userFraudXInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudXInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		// The indicator is one byte at 24, between the tran id ending at 23 and the X timestamp at
		// 25.
		System.arraycopy(buffer, 24+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudXInd(value);
	}

    /**
	 * Parses the userFraudXTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudXTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 25+offset, input, 0, 8);
		// The IEEE informat takes no encoding because the eight bytes are a binary double, not
		// characters.
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudXTimestamp(value);
	}

    /**
	 * Parses the userFraudAInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudAInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		// Each later indicator starts 9 bytes past the previous one: 24 + 9 = 33.
		System.arraycopy(buffer, 33+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudAInd(value);
	}

    /**
	 * Parses the userFraudATimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudATimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		// Each timestamp starts one byte after its indicator: 33 + 1 = 34.
		System.arraycopy(buffer, 34+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudATimestamp(value);
	}

    /**
	 * Parses the userFraudCInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudCInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		System.arraycopy(buffer, 42+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudCInd(value);
	}

    /**
	 * Parses the userFraudCTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudCTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 43+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudCTimestamp(value);
	}

    /**
	 * Parses the userFraudOInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudOInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		System.arraycopy(buffer, 51+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudOInd(value);
	}

    /**
	 * Parses the userFraudOTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudOTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 52+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudOTimestamp(value);
	}

    /**
	 * Parses the userFraudPInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudPInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		System.arraycopy(buffer, 60+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudPInd(value);
	}

    /**
	 * Parses the userFraudPTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudPTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 61+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudPTimestamp(value);
	}

    /**
	 * Parses the userFraudHInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudHInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		System.arraycopy(buffer, 69+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudHInd(value);
	}

    /**
	 * Parses the userFraudHTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudHTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 70+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudHTimestamp(value);
	}

    /**
	 * Parses the userFraudWInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudWInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		System.arraycopy(buffer, 78+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudWInd(value);
	}

    /**
	 * Parses the userFraudWTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudWTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 79+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudWTimestamp(value);
	}

    /**
	 * Parses the userFraudTInd field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudTInd(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[1];
		System.arraycopy(buffer, 87+offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setUserFraudTInd(value);
	}

    /**
	 * Parses the userFraudTTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseUserFraudTTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 88+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setUserFraudTTimestamp(value);
	}

    /**
	 * Parses the lstupdtUser field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseLstupdtUser(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[60];
		// Sixty bytes at 96-155, directly after the T timestamp, which ends at 95.
		System.arraycopy(buffer, 96+offset, input, 0, 60);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setLstupdtUser(value);
	}

    /**
	 * Parses the lstupdtTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseLstupdtTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 156+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setLstupdtTimestamp(value);
	}

    /**
	 * Parses the createUser field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseCreateUser(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[60];
		// 164 = 156 + 8, directly after the last-update timestamp.
		System.arraycopy(buffer, 164+offset, input, 0, 60);
		String value = InformatCHAR.parse(input, encoding);
		
		// set value
		setCreateUser(value);
	}

    /**
	 * Parses the createTimestamp field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseCreateTimestamp(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 224+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setCreateTimestamp(value);
	}

    /**
	 * Parses the timestamp1 field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseTimestamp1(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 232+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setTimestamp1(value);
	}

    /**
	 * Parses the timestamp2 field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseTimestamp2(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 240+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setTimestamp2(value);
	}

    /**
	 * Parses the timestamp3 field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseTimestamp3(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		System.arraycopy(buffer, 248+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setTimestamp3(value);
	}

    /**
	 * Parses the timestamp4 field from the buffer.
	 * 
	 * @param buffer the buffer to parse
	 * @param offset the offset into the buffer
	 */
    private void parseTimestamp4(byte[] buffer, int offset) {
		// copy from buffer and convert
		byte[] input = new byte[8];
		// This is the furthest read, 256 + 8 = 264 = LENGTH, so it sets the minimum array size of
		// offset + 264.
		System.arraycopy(buffer, 256+offset, input, 0, 8);
		Double value = InformatIEEE.parse(input);
		
		// set value
		setTimestamp4(value);
	}

    /**
     * Rewrites every field's bytes from the held values by running each setter again. A field
     * added to the segment needs its setter listed here, or its bytes would not be rewritten. The
     * order does not matter because no two fields share bytes.
     */
    @Override
	protected void refreshBuffer() {
    	setTranId(this.tranId);
    	setUserFraudXInd(this.userFraudXInd);
    	setUserFraudXTimestamp(this.userFraudXTimestamp);
    	setUserFraudAInd(this.userFraudAInd);
    	setUserFraudATimestamp(this.userFraudATimestamp);
    	setUserFraudCInd(this.userFraudCInd);
    	setUserFraudCTimestamp(this.userFraudCTimestamp);
    	setUserFraudOInd(this.userFraudOInd);
    	setUserFraudOTimestamp(this.userFraudOTimestamp);
    	setUserFraudPInd(this.userFraudPInd);
    	setUserFraudPTimestamp(this.userFraudPTimestamp);
    	setUserFraudHInd(this.userFraudHInd);
    	setUserFraudHTimestamp(this.userFraudHTimestamp);
    	setUserFraudWInd(this.userFraudWInd);
    	setUserFraudWTimestamp(this.userFraudWTimestamp);
    	setUserFraudTInd(this.userFraudTInd);
    	setUserFraudTTimestamp(this.userFraudTTimestamp);
    	setLstupdtUser(this.lstupdtUser);
    	setLstupdtTimestamp(this.lstupdtTimestamp);
    	setCreateUser(this.createUser);
    	setCreateTimestamp(this.createTimestamp);
    	setTimestamp1(this.timestamp1);
    	setTimestamp2(this.timestamp2);
    	setTimestamp3(this.timestamp3);
    	setTimestamp4(this.timestamp4);
	}

	/**
	 * Getters return the held field, not bytes read back from the buffer. Values therefore stay in
	 * step with the buffer only while they are changed through the setters.
	 */
	public Long getTranId() {
		return this.tranId;
	}
	
	/**
	 * Stores the value, then formats it as 16 zoned characters (Z16. in FIELDS) into bytes 8-23.
	 * The destination offset is absolute within this segment's buffer, unlike the parse offsets,
	 * which add the caller's offset.
	 */
	public void setTranId(Long tranId) {
		this.tranId = tranId;
		
		byte[] value = FormatZ.format(getTranId(), 16, encoding);
        // Exactly 16 bytes are copied, so the formatted array must hold at least 16 or
        // System.arraycopy throws. Any bytes past 16 are not copied and cannot reach the indicator
        // at 24.
        System.arraycopy(value, 0, buffer, 8, 16);
	}
	
	public String getUserFraudXInd() {
		return this.userFraudXInd;
	}
	
	public void setUserFraudXInd(String userFraudXInd) {
		this.userFraudXInd = userFraudXInd;
		
		byte[] value = FormatCHAR.format(getUserFraudXInd(), 1, encoding);
        // Only one byte is copied, so a longer formatted value cannot spill into the X timestamp
        // at 25.
        System.arraycopy(value, 0, buffer, 24, 1);
	}
	
	public Double getUserFraudXTimestamp() {
		return this.userFraudXTimestamp;
	}
	
	public void setUserFraudXTimestamp(Double userFraudXTimestamp) {
		this.userFraudXTimestamp = userFraudXTimestamp;
		
		// The timestamp is written as eight binary IEEE bytes whatever the character encoding, so
		// changing the encoding never alters these fields.
		byte[] value = FormatIEEE.format(getUserFraudXTimestamp());
        System.arraycopy(value, 0, buffer, 25, 8);
	}
	
	public String getUserFraudAInd() {
		return this.userFraudAInd;
	}
	
	public void setUserFraudAInd(String userFraudAInd) {
		this.userFraudAInd = userFraudAInd;
		
		byte[] value = FormatCHAR.format(getUserFraudAInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 33, 1);
	}
	
	public Double getUserFraudATimestamp() {
		return this.userFraudATimestamp;
	}
	
	public void setUserFraudATimestamp(Double userFraudATimestamp) {
		this.userFraudATimestamp = userFraudATimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudATimestamp());
        System.arraycopy(value, 0, buffer, 34, 8);
	}
	
	public String getUserFraudCInd() {
		return this.userFraudCInd;
	}
	
	public void setUserFraudCInd(String userFraudCInd) {
		this.userFraudCInd = userFraudCInd;
		
		byte[] value = FormatCHAR.format(getUserFraudCInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 42, 1);
	}
	
	public Double getUserFraudCTimestamp() {
		return this.userFraudCTimestamp;
	}
	
	public void setUserFraudCTimestamp(Double userFraudCTimestamp) {
		this.userFraudCTimestamp = userFraudCTimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudCTimestamp());
        System.arraycopy(value, 0, buffer, 43, 8);
	}
	
	public String getUserFraudOInd() {
		return this.userFraudOInd;
	}
	
	public void setUserFraudOInd(String userFraudOInd) {
		this.userFraudOInd = userFraudOInd;
		
		byte[] value = FormatCHAR.format(getUserFraudOInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 51, 1);
	}
	
	public Double getUserFraudOTimestamp() {
		return this.userFraudOTimestamp;
	}
	
	public void setUserFraudOTimestamp(Double userFraudOTimestamp) {
		this.userFraudOTimestamp = userFraudOTimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudOTimestamp());
        System.arraycopy(value, 0, buffer, 52, 8);
	}
	
	public String getUserFraudPInd() {
		return this.userFraudPInd;
	}
	
	public void setUserFraudPInd(String userFraudPInd) {
		this.userFraudPInd = userFraudPInd;
		
		byte[] value = FormatCHAR.format(getUserFraudPInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 60, 1);
	}
	
	public Double getUserFraudPTimestamp() {
		return this.userFraudPTimestamp;
	}
	
	public void setUserFraudPTimestamp(Double userFraudPTimestamp) {
		this.userFraudPTimestamp = userFraudPTimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudPTimestamp());
        System.arraycopy(value, 0, buffer, 61, 8);
	}
	
	public String getUserFraudHInd() {
		return this.userFraudHInd;
	}
	
	public void setUserFraudHInd(String userFraudHInd) {
		this.userFraudHInd = userFraudHInd;
		
		byte[] value = FormatCHAR.format(getUserFraudHInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 69, 1);
	}
	
	public Double getUserFraudHTimestamp() {
		return this.userFraudHTimestamp;
	}
	
	public void setUserFraudHTimestamp(Double userFraudHTimestamp) {
		this.userFraudHTimestamp = userFraudHTimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudHTimestamp());
        System.arraycopy(value, 0, buffer, 70, 8);
	}
	
	public String getUserFraudWInd() {
		return this.userFraudWInd;
	}
	
	public void setUserFraudWInd(String userFraudWInd) {
		this.userFraudWInd = userFraudWInd;
		
		byte[] value = FormatCHAR.format(getUserFraudWInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 78, 1);
	}
	
	public Double getUserFraudWTimestamp() {
		return this.userFraudWTimestamp;
	}
	
	public void setUserFraudWTimestamp(Double userFraudWTimestamp) {
		this.userFraudWTimestamp = userFraudWTimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudWTimestamp());
        System.arraycopy(value, 0, buffer, 79, 8);
	}
	
	public String getUserFraudTInd() {
		return this.userFraudTInd;
	}
	
	public void setUserFraudTInd(String userFraudTInd) {
		this.userFraudTInd = userFraudTInd;
		
		byte[] value = FormatCHAR.format(getUserFraudTInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 87, 1);
	}
	
	public Double getUserFraudTTimestamp() {
		return this.userFraudTTimestamp;
	}
	
	public void setUserFraudTTimestamp(Double userFraudTTimestamp) {
		this.userFraudTTimestamp = userFraudTTimestamp;
		
		byte[] value = FormatIEEE.format(getUserFraudTTimestamp());
        System.arraycopy(value, 0, buffer, 88, 8);
	}
	
	public String getLstupdtUser() {
		return this.lstupdtUser;
	}
	
	public void setLstupdtUser(String lstupdtUser) {
		this.lstupdtUser = lstupdtUser;
		
		byte[] value = FormatCHAR.format(getLstupdtUser(), 60, encoding);
        // Sixty bytes are copied to 96-155. Any formatted bytes past 60 are dropped, so a longer
        // name cannot reach the timestamp at 156.
        System.arraycopy(value, 0, buffer, 96, 60);
	}
	
	public Double getLstupdtTimestamp() {
		return this.lstupdtTimestamp;
	}
	
	public void setLstupdtTimestamp(Double lstupdtTimestamp) {
		this.lstupdtTimestamp = lstupdtTimestamp;
		
		byte[] value = FormatIEEE.format(getLstupdtTimestamp());
        System.arraycopy(value, 0, buffer, 156, 8);
	}
	
	public String getCreateUser() {
		return this.createUser;
	}
	
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
		
		byte[] value = FormatCHAR.format(getCreateUser(), 60, encoding);
        // The same 60-byte limit applies, so the name stays within 164-223 and cannot reach the
        // timestamp at 224.
        System.arraycopy(value, 0, buffer, 164, 60);
	}
	
	public Double getCreateTimestamp() {
		return this.createTimestamp;
	}
	
	public void setCreateTimestamp(Double createTimestamp) {
		this.createTimestamp = createTimestamp;
		
		byte[] value = FormatIEEE.format(getCreateTimestamp());
        System.arraycopy(value, 0, buffer, 224, 8);
	}
	
	public Double getTimestamp1() {
		return this.timestamp1;
	}
	
	public void setTimestamp1(Double timestamp1) {
		this.timestamp1 = timestamp1;
		
		byte[] value = FormatIEEE.format(getTimestamp1());
        System.arraycopy(value, 0, buffer, 232, 8);
	}
	
	public Double getTimestamp2() {
		return this.timestamp2;
	}
	
	public void setTimestamp2(Double timestamp2) {
		this.timestamp2 = timestamp2;
		
		byte[] value = FormatIEEE.format(getTimestamp2());
        System.arraycopy(value, 0, buffer, 240, 8);
	}
	
	public Double getTimestamp3() {
		return this.timestamp3;
	}
	
	public void setTimestamp3(Double timestamp3) {
		this.timestamp3 = timestamp3;
		
		byte[] value = FormatIEEE.format(getTimestamp3());
        System.arraycopy(value, 0, buffer, 248, 8);
	}
	
	public Double getTimestamp4() {
		return this.timestamp4;
	}
	
	public void setTimestamp4(Double timestamp4) {
		this.timestamp4 = timestamp4;
		
		byte[] value = FormatIEEE.format(getTimestamp4());
        // These bytes end at 263, the last byte of the 264-byte buffer.
        System.arraycopy(value, 0, buffer, 256, 8);
	}
	
    /**
     * The sort order is the index of CMX in Transaction.SEGMENT_TYPES, so it follows that enum
     * rather than a value set here.
     */
    @Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.CMX.getIndex();
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.CMX;
	}
}
