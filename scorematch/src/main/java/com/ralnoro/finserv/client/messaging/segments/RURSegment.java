/*
 * Maps a fixed 290-byte segment to typed Java fields and back: ten 8-byte numbers decoded with the
 * RB informat, then ten 1-byte indicators and fourteen text slots of 4, 8 and 30 bytes decoded as
 * characters. The parsing constructor first builds an empty segment. For each slot it then copies
 * the bytes at that slot's fixed position plus the caller's offset, decodes them, and hands the
 * value to the matching setter. Every setter stores the value and at once re-encodes it into the
 * inherited buffer at the same fixed position, so the setters alone keep the fields and the buffer
 * in step. refreshBuffer replays all setters to rewrite the buffer from the stored fields, while
 * the leading 8-byte id/version slot is never read or written by this class's parsers or setters.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatRB;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatRB;

/**
 * Slot positions are written out three times, in FIELDS, in each parse method and in each setter,
 * so moving or resizing a slot means changing all three places to the same numbers.
 */
public class RURSegment extends Segment {
	/**
	 * Equals the end of the last slot in FIELDS: 260 + 30 = 290. A buffer handed to the parsing
	 * constructor must hold at least offset + 290 bytes because the last read ends there.
	 */
	public static final int LENGTH = 290;
	/**
	 * Eight characters long, matching the width of the rur_seg_id_version slot at offset 0. It is
	 * passed only to the superclass constructor, and no setter here writes that slot.
	 */
	public static final String ID_VERSION = "01073001";
	public static final String ACRONYM = "RUR";
	/**
	 * Each entry reads offset, length, name, then two format tokens that are identical for every
	 * slot here. Offsets are contiguous, each one the previous offset plus its length (for example
	 * 88 + 1 = 89 for the second indicator). The entries must agree with the literal offsets and
	 * widths used in the parse methods and setters.
	 */
	public static final String[] FIELDS = { 
		"0,8,rur_seg_id_version,$CHAR8.,$CHAR8.",
		"8,8,rur_numeric_001,RB8.0,RB8.0", 
		"16,8,rur_numeric_002,RB8.0,RB8.0",
        "24,8,rur_numeric_003,RB8.0,RB8.0", 
        "32,8,rur_numeric_004,RB8.0,RB8.0",
        "40,8,rur_numeric_005,RB8.0,RB8.0", 
        "48,8,rur_numeric_006,RB8.0,RB8.0",
        "56,8,rur_numeric_007,RB8.0,RB8.0", 
        "64,8,rur_numeric_008,RB8.0,RB8.0",
        "72,8,rur_numeric_009,RB8.0,RB8.0", 
        "80,8,rur_numeric_010,RB8.0,RB8.0",
        "88,1,rur_ind_001,$CHAR1.,$CHAR1.", 
        "89,1,rur_ind_002,$CHAR1.,$CHAR1.",
		"90,1,rur_ind_003,$CHAR1.,$CHAR1.",
		"91,1,rur_ind_004,$CHAR1.,$CHAR1.",
		"92,1,rur_ind_005,$CHAR1.,$CHAR1.",
		"93,1,rur_ind_006,$CHAR1.,$CHAR1.",
		"94,1,rur_ind_007,$CHAR1.,$CHAR1.",
		"95,1,rur_ind_008,$CHAR1.,$CHAR1.",
		"96,1,rur_ind_009,$CHAR1.,$CHAR1.",
		"97,1,rur_ind_010,$CHAR1.,$CHAR1.",
        "98,4,rur_4byte_string_001,$CHAR4.,$CHAR4.",
        "102,4,rur_4byte_string_002,$CHAR4.,$CHAR4.",
        "106,4,rur_4byte_string_003,$CHAR4.,$CHAR4.",
        "110,4,rur_4byte_string_004,$CHAR4.,$CHAR4.",
        "114,4,rur_4byte_string_005,$CHAR4.,$CHAR4.",
        "118,4,rur_4byte_string_006,$CHAR4.,$CHAR4.",
        "122,4,rur_4byte_string_007,$CHAR4.,$CHAR4.",
        "126,4,rur_4byte_string_008,$CHAR4.,$CHAR4.",
        "130,4,rur_4byte_string_009,$CHAR4.,$CHAR4.",
        "134,4,rur_4byte_string_010,$CHAR4.,$CHAR4.",
        "138,8,rur_8byte_string_001,$CHAR8.,$CHAR8.",
        "146,8,rur_8byte_string_002,$CHAR8.,$CHAR8.",
        "154,8,rur_8byte_string_003,$CHAR8.,$CHAR8.",
        "162,8,rur_8byte_string_004,$CHAR8.,$CHAR8.",
        "170,30,rur_30byte_string_001,$CHAR30.,$CHAR30.",
        "200,30,rur_30byte_string_002,$CHAR30.,$CHAR30.",
        "230,30,rur_30byte_string_003,$CHAR30.,$CHAR30.",
        "260,30,rur_30byte_string_004,$CHAR30.,$CHAR30."
	};
	/**
	 * Decoded value of the 8-byte slot at 8. The ten numeric fields fill consecutive 8-byte slots
	 * from byte 8 through byte 87.
	 */
	private Double numeric001;
	private Double numeric002;
	private Double numeric003;
	private Double numeric004;
	private Double numeric005;
	private Double numeric006;
	private Double numeric007;
	private Double numeric008;
	private Double numeric009;
	private Double numeric010;
	/**
	 * Ten one-character slots at offsets 88 through 97, one byte each.
	 */
	private String ind001;
	private String ind002;
	private String ind003;
	private String ind004;
	private String ind005;
	private String ind006;
	private String ind007;
	private String ind008;
	private String ind009;
	private String ind010;
	/**
	 * Ten 4-byte text slots starting at 98. Slot n begins at 98 + 4 * (n - 1), so the tenth starts
	 * at 134.
	 */
	private String rur4byteString001;
	private String rur4byteString002;
	private String rur4byteString003;
	private String rur4byteString004;
	private String rur4byteString005;
	private String rur4byteString006;
	private String rur4byteString007;
	private String rur4byteString008;
	private String rur4byteString009;
	private String rur4byteString010;
	/**
	 * Four 8-byte text slots at 138, 146, 154 and 162.
	 */
	private String rur8byteString001;
	private String rur8byteString002;
	private String rur8byteString003;
	private String rur8byteString004;
	/**
	 * Four 30-byte text slots at 170, 200, 230 and 260. The last one ends at 290, the segment
	 * length.
	 */
	private String rur30byteString001;
	private String rur30byteString002;
	private String rur30byteString003;
	private String rur30byteString004;
	
	/**
	 * Uses ASCII for every decode and encode this instance performs.
	 */
	public RURSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * No setter runs here, so every typed field stays null until it is set or parsed.
	 */
	public RURSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Parses a segment that starts at the first byte of the buffer.
	 */
	public RURSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}
	
	/**
	 * Expects a non-null buffer, a non-negative offset and at least offset + 290 bytes. Otherwise
	 * System.arraycopy throws and no segment is returned. Example: with offset 290, numeric001 is
	 * read from input bytes 298 to 305.
	 */
	public RURSegment(byte[] buffer, int offset, Encoding encoding) {
		// Must run first, because it sets up the superclass state the parse methods rely on,
		// including the encoding they decode with.
		this(encoding);
        // The slots do not overlap, so the order of these calls does not change the result. The
        // input's own bytes at offset + 0 to offset + 7 are never read.
        parseNumeric001(buffer, offset);
        parseNumeric002(buffer, offset);
        parseNumeric003(buffer, offset);
        parseNumeric004(buffer, offset);
        parseNumeric005(buffer, offset);
        parseNumeric006(buffer, offset);
        parseNumeric007(buffer, offset);
        parseNumeric008(buffer, offset);
        parseNumeric009(buffer, offset);
        parseNumeric010(buffer, offset);
        // Indicators use the same character informat as the longer text slots, only with a width
        // of 1.
        parseInd001(buffer, offset);
        parseInd002(buffer, offset);
        parseInd003(buffer, offset);
        parseInd004(buffer, offset);
        parseInd005(buffer, offset);
        parseInd006(buffer, offset);
        parseInd007(buffer, offset);
        parseInd008(buffer, offset);
        parseInd009(buffer, offset);
        parseInd010(buffer, offset);
        parseRur4byteString001(buffer, offset);
        parseRur4byteString002(buffer, offset);
        parseRur4byteString003(buffer, offset);
        parseRur4byteString004(buffer, offset);
        parseRur4byteString005(buffer, offset);
        parseRur4byteString006(buffer, offset);
        parseRur4byteString007(buffer, offset);
        parseRur4byteString008(buffer, offset);
        parseRur4byteString009(buffer, offset);
        parseRur4byteString010(buffer, offset);
        parseRur8byteString001(buffer, offset);
        parseRur8byteString002(buffer, offset);
        parseRur8byteString003(buffer, offset);
        parseRur8byteString004(buffer, offset);
        parseRur30byteString001(buffer, offset);
        parseRur30byteString002(buffer, offset);
        parseRur30byteString003(buffer, offset);
        parseRur30byteString004(buffer, offset);
	}
	
	/**
	 * Copies the 8 bytes at relative position 8 into a scratch array and decodes them with the RB
	 * informat. The setter then stores the result and re-encodes it into this segment's own buffer
	 * at position 8.
	 */
	private void parseNumeric001(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		// The caller's offset is added only when reading. The setter writes at the bare slot
		// position, so this segment's buffer always starts at its own byte 0.
		System.arraycopy(buffer, 8 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric001(value);
	}
	
	private void parseNumeric002(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 16 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric002(value);
	}
	
	private void parseNumeric003(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 24 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric003(value);
	}
	
	private void parseNumeric004(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 32 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric004(value);
	}
	
	private void parseNumeric005(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 40 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric005(value);
	}
	
	private void parseNumeric006(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 48 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric006(value);
	}
	
	private void parseNumeric007(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 56 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric007(value);
	}
	
	private void parseNumeric008(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 64 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric008(value);
	}
	
	private void parseNumeric009(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 72 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric009(value);
	}
	
	/**
	 * Last numeric slot, bytes 80 to 87, directly before the first indicator at 88.
	 */
	private void parseNumeric010(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 80 + offset, input, 0, 8);
		Double value = InformatRB.parse(input, encoding);
		setNumeric010(value);
	}
	
	/**
	 * Reads one byte at relative position 88, decodes it as one character and stores it through
	 * setInd001.
	 */
	private void parseInd001(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 88 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd001(value);
	}
	
	private void parseInd002(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 89 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd002(value);
	}
	
	private void parseInd003(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 90 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd003(value);
	}
	
	private void parseInd004(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 91 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd004(value);
	}
	
	private void parseInd005(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 92 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd005(value);
	}
	
	private void parseInd006(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 93 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd006(value);
	}
	
	private void parseInd007(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 94 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd007(value);
	}
	
	private void parseInd008(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 95 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd008(value);
	}
	
	private void parseInd009(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 96 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd009(value);
	}
	
	/**
	 * Last indicator, at 97. The 4-byte text slots follow at 98.
	 */
	private void parseInd010(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 97 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setInd010(value);
	}
	
	/**
	 * Reads bytes 98 through 101. The scratch array size, the copy length and the FIELDS entry all
	 * use the same width of 4 and must stay equal.
	 */
	private void parseRur4byteString001(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 98 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString001(value);
	}
	
	private void parseRur4byteString002(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 102 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString002(value);
	}
	
	private void parseRur4byteString003(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 106 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString003(value);
	}
	
	private void parseRur4byteString004(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 110 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString004(value);
	}
	
	private void parseRur4byteString005(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 114 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString005(value);
	}
	
	private void parseRur4byteString006(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 118 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString006(value);
	}
	
	private void parseRur4byteString007(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 122 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString007(value);
	}
	
	private void parseRur4byteString008(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 126 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString008(value);
	}
	
	private void parseRur4byteString009(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 130 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString009(value);
	}
	
	/**
	 * Tenth 4-byte slot: 98 + 4 * 9 = 134, ending at 137 just before the first 8-byte slot.
	 */
	private void parseRur4byteString010(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 134 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setRur4byteString010(value);
	}
	
	/**
	 * 8-byte text slot at 138, right after the ten 4-byte slots (98 + 40 = 138).
	 */
	private void parseRur8byteString001(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 138 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setRur8byteString001(value);
	}
	
	private void parseRur8byteString002(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 146 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setRur8byteString002(value);
	}
	
	private void parseRur8byteString003(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 154 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setRur8byteString003(value);
	}
	
	private void parseRur8byteString004(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 162 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setRur8byteString004(value);
	}
	
	/**
	 * 30-byte text slot at 170 = 162 + 8, right after the last 8-byte slot.
	 */
	private void parseRur30byteString001(byte[] buffer, int offset) {
		byte[] input = new byte[30];
		System.arraycopy(buffer, 170 + offset, input, 0, 30);
		String value = InformatCHAR.parse(input, encoding);
		setRur30byteString001(value);
	}
	
	private void parseRur30byteString002(byte[] buffer, int offset) {
		byte[] input = new byte[30];
		System.arraycopy(buffer, 200 + offset, input, 0, 30);
		String value = InformatCHAR.parse(input, encoding);
		setRur30byteString002(value);
	}
	
	private void parseRur30byteString003(byte[] buffer, int offset) {
		byte[] input = new byte[30];
		System.arraycopy(buffer, 230 + offset, input, 0, 30);
		String value = InformatCHAR.parse(input, encoding);
		setRur30byteString003(value);
	}
	
	/**
	 * This final read spans offset + 260 to offset + 289, which is why the input needs at least
	 * offset + 290 bytes.
	 */
	private void parseRur30byteString004(byte[] buffer, int offset) {
		byte[] input = new byte[30];
		System.arraycopy(buffer, 260 + offset, input, 0, 30);
		String value = InformatCHAR.parse(input, encoding);
		setRur30byteString004(value);
	}
	
	/**
	 * Rewrites all 38 data slots by passing each stored field back through its setter. This
	 * rebuilds the buffer from the fields with the current encoding, and bytes 0 to 7 are not
	 * touched.
	 */
	@Override
	protected void refreshBuffer() {
		// Going through the setters reuses each slot's format, width and position, so none is
		// restated here. The order does not matter because the slots are disjoint.
		setNumeric001(numeric001);
		setNumeric002(numeric002);
		setNumeric003(numeric003);
		setNumeric004(numeric004);
		setNumeric005(numeric005);
		setNumeric006(numeric006);
		setNumeric007(numeric007);
		setNumeric008(numeric008);
		setNumeric009(numeric009);
		setNumeric010(numeric010);
		setInd001(ind001);
		setInd002(ind002);
		setInd003(ind003);
		setInd004(ind004);
		setInd005(ind005);
		setInd006(ind006);
		setInd007(ind007);
		setInd008(ind008);
		setInd009(ind009);
		setInd010(ind010);
		setRur4byteString001(rur4byteString001);
		setRur4byteString002(rur4byteString002);
		setRur4byteString003(rur4byteString003);
		setRur4byteString004(rur4byteString004);
		setRur4byteString005(rur4byteString005);
		setRur4byteString006(rur4byteString006);
		setRur4byteString007(rur4byteString007);
		setRur4byteString008(rur4byteString008);
		setRur4byteString009(rur4byteString009);
		setRur4byteString010(rur4byteString010);
		setRur8byteString001(rur8byteString001);
		setRur8byteString002(rur8byteString002);
		setRur8byteString003(rur8byteString003);
		setRur8byteString004(rur8byteString004);
		setRur30byteString001(rur30byteString001);
		setRur30byteString002(rur30byteString002);
		setRur30byteString003(rur30byteString003);
		setRur30byteString004(rur30byteString004);
	}
	

	/**
	 * Returns the stored field only and never re-reads the buffer.
	 */
	public Double getNumeric001() {
		return numeric001;
	}
	
	/**
	 * Stores the value first, then encodes it through getNumeric001, so bytes 8 to 15 follow the
	 * last value passed in. Every numeric setter repeats this pattern at its own 8-byte slot.
	 */
	public void setNumeric001(Double numeric001) {
		this.numeric001 = numeric001;
		byte[] value = FormatRB.format(getNumeric001(), encoding);
		// Copies exactly 8 bytes, so FormatRB.format must return at least 8. A shorter array makes
		// System.arraycopy throw after the field has already been updated.
		System.arraycopy(value, 0, buffer, 8, 8);
	}
	
	public Double getNumeric002() {
		return numeric002;
	}
	
	public void setNumeric002(Double numeric002) {
		this.numeric002 = numeric002;
		byte[] value = FormatRB.format(getNumeric002(), encoding);
		System.arraycopy(value, 0, buffer, 16, 8);
	}
	
	public Double getNumeric003() {
		return numeric003;
	}
	
	public void setNumeric003(Double numeric003) {
		this.numeric003 = numeric003;
		byte[] value = FormatRB.format(getNumeric003(), encoding);
		System.arraycopy(value, 0, buffer, 24, 8);
	}
	
	public Double getNumeric004() {
		return numeric004;
	}
	
	public void setNumeric004(Double numeric004) {
		this.numeric004 = numeric004;
		byte[] value = FormatRB.format(getNumeric004(), encoding);
		System.arraycopy(value, 0, buffer, 32, 8);
	}
	
	public Double getNumeric005() {
		return numeric005;
	}
	
	public void setNumeric005(Double numeric005) {
		this.numeric005 = numeric005;
		byte[] value = FormatRB.format(getNumeric005(), encoding);
		System.arraycopy(value, 0, buffer, 40, 8);
	}
	
	public Double getNumeric006() {
		return numeric006;
	}
	
	public void setNumeric006(Double numeric006) {
		this.numeric006 = numeric006;
		byte[] value = FormatRB.format(getNumeric006(), encoding);
		System.arraycopy(value, 0, buffer, 48, 8);
	}
	
	public Double getNumeric007() {
		return numeric007;
	}
	
	public void setNumeric007(Double numeric007) {
		this.numeric007 = numeric007;
		byte[] value = FormatRB.format(getNumeric007(), encoding);
		System.arraycopy(value, 0, buffer, 56, 8);
	}
	
	public Double getNumeric008() {
		return numeric008;
	}
	
	public void setNumeric008(Double numeric008) {
		this.numeric008 = numeric008;
		byte[] value = FormatRB.format(getNumeric008(), encoding);
		System.arraycopy(value, 0, buffer, 64, 8);
	}
	
	public Double getNumeric009() {
		return numeric009;
	}
	
	public void setNumeric009(Double numeric009) {
		this.numeric009 = numeric009;
		byte[] value = FormatRB.format(getNumeric009(), encoding);
		System.arraycopy(value, 0, buffer, 72, 8);
	}
	
	public Double getNumeric010() {
		return numeric010;
	}
	
	/**
	 * Writes bytes 80 to 87, the last numeric slot.
	 */
	public void setNumeric010(Double numeric010) {
		this.numeric010 = numeric010;
		byte[] value = FormatRB.format(getNumeric010(), encoding);
		System.arraycopy(value, 0, buffer, 80, 8);
	}
	
	public String getInd001() {
		return ind001;
	}
	
	/**
	 * Formats to a width of 1, and the same width is used as the copy length. The text setters
	 * below follow this pattern with widths 4, 8 and 30.
	 */
	public void setInd001(String ind001) {
		this.ind001 = ind001;
		byte[] value = FormatCHAR.format(getInd001(), 1, encoding);
		System.arraycopy(value, 0, buffer, 88, 1);
	}
	
	public String getInd002() {
		return ind002;
	}
	
	public void setInd002(String ind002) {
		this.ind002 = ind002;
		byte[] value = FormatCHAR.format(getInd002(), 1, encoding);
		System.arraycopy(value, 0, buffer, 89, 1);
	}
	
	public String getInd003() {
		return ind003;
	}
	
	public void setInd003(String ind003) {
		this.ind003 = ind003;
		byte[] value = FormatCHAR.format(getInd003(), 1, encoding);
		System.arraycopy(value, 0, buffer, 90, 1);
	}
	
	public String getInd004() {
		return ind004;
	}
	
	public void setInd004(String ind004) {
		this.ind004 = ind004;
		byte[] value = FormatCHAR.format(getInd004(), 1, encoding);
		System.arraycopy(value, 0, buffer, 91, 1);
	}
	
	public String getInd005() {
		return ind005;
	}
	
	public void setInd005(String ind005) {
		this.ind005 = ind005;
		byte[] value = FormatCHAR.format(getInd005(), 1, encoding);
		System.arraycopy(value, 0, buffer, 92, 1);
	}
	
	public String getInd006() {
		return ind006;
	}
	
	public void setInd006(String ind006) {
		this.ind006 = ind006;
		byte[] value = FormatCHAR.format(getInd006(), 1, encoding);
		System.arraycopy(value, 0, buffer, 93, 1);
	}
	
	public String getInd007() {
		return ind007;
	}
	
	public void setInd007(String ind007) {
		this.ind007 = ind007;
		byte[] value = FormatCHAR.format(getInd007(), 1, encoding);
		System.arraycopy(value, 0, buffer, 94, 1);
	}
	
	public String getInd008() {
		return ind008;
	}
	
	public void setInd008(String ind008) {
		this.ind008 = ind008;
		byte[] value = FormatCHAR.format(getInd008(), 1, encoding);
		System.arraycopy(value, 0, buffer, 95, 1);
	}
	
	public String getInd009() {
		return ind009;
	}
	
	public void setInd009(String ind009) {
		this.ind009 = ind009;
		byte[] value = FormatCHAR.format(getInd009(), 1, encoding);
		System.arraycopy(value, 0, buffer, 96, 1);
	}
	
	public String getInd010() {
		return ind010;
	}
	
	/**
	 * Writes byte 97, the last indicator.
	 */
	public void setInd010(String ind010) {
		this.ind010 = ind010;
		byte[] value = FormatCHAR.format(getInd010(), 1, encoding);
		System.arraycopy(value, 0, buffer, 97, 1);
	}
	
	public String getRur4byteString001() {
		return rur4byteString001;
	}
	
	/**
	 * The width of 4 passed to FormatCHAR matches the slot at bytes 98 to 101 and the copy length.
	 */
	public void setRur4byteString001(String rur4byteString001) {
		this.rur4byteString001 = rur4byteString001;
		byte[] value = FormatCHAR.format(getRur4byteString001(), 4, encoding);
		System.arraycopy(value, 0, buffer, 98, 4);
	}
	
	public String getRur4byteString002() {
		return rur4byteString002;
	}
	
	public void setRur4byteString002(String rur4byteString002) {
		this.rur4byteString002 = rur4byteString002;
		byte[] value = FormatCHAR.format(getRur4byteString002(), 4, encoding);
		System.arraycopy(value, 0, buffer, 102, 4);
	}
	
	public String getRur4byteString003() {
		return rur4byteString003;
	}
	
	public void setRur4byteString003(String rur4byteString003) {
		this.rur4byteString003 = rur4byteString003;
		byte[] value = FormatCHAR.format(getRur4byteString003(), 4, encoding);
		System.arraycopy(value, 0, buffer, 106, 4);
	}
	
	public String getRur4byteString004() {
		return rur4byteString004;
	}
	
	public void setRur4byteString004(String rur4byteString004) {
		this.rur4byteString004 = rur4byteString004;
		byte[] value = FormatCHAR.format(getRur4byteString004(), 4, encoding);
		System.arraycopy(value, 0, buffer, 110, 4);
	}
	
	public String getRur4byteString005() {
		return rur4byteString005;
	}
	
	public void setRur4byteString005(String rur4byteString005) {
		this.rur4byteString005 = rur4byteString005;
		byte[] value = FormatCHAR.format(getRur4byteString005(), 4, encoding);
		System.arraycopy(value, 0, buffer, 114, 4);
	}
	
	public String getRur4byteString006() {
		return rur4byteString006;
	}
	
	public void setRur4byteString006(String rur4byteString006) {
		this.rur4byteString006 = rur4byteString006;
		byte[] value = FormatCHAR.format(getRur4byteString006(), 4, encoding);
		System.arraycopy(value, 0, buffer, 118, 4);
	}
	
	public String getRur4byteString007() {
		return rur4byteString007;
	}
	
	public void setRur4byteString007(String rur4byteString007) {
		this.rur4byteString007 = rur4byteString007;
		byte[] value = FormatCHAR.format(getRur4byteString007(), 4, encoding);
		System.arraycopy(value, 0, buffer, 122, 4);
	}
	
	public String getRur4byteString008() {
		return rur4byteString008;
	}
	
	public void setRur4byteString008(String rur4byteString008) {
		this.rur4byteString008 = rur4byteString008;
		byte[] value = FormatCHAR.format(getRur4byteString008(), 4, encoding);
		System.arraycopy(value, 0, buffer, 126, 4);
	}
	
	public String getRur4byteString009() {
		return rur4byteString009;
	}
	
	public void setRur4byteString009(String rur4byteString009) {
		this.rur4byteString009 = rur4byteString009;
		byte[] value = FormatCHAR.format(getRur4byteString009(), 4, encoding);
		System.arraycopy(value, 0, buffer, 130, 4);
	}
	
	public String getRur4byteString010() {
		return rur4byteString010;
	}
	
	/**
	 * Writes bytes 134 to 137, the last 4-byte slot.
	 */
	public void setRur4byteString010(String rur4byteString010) {
		this.rur4byteString010 = rur4byteString010;
		byte[] value = FormatCHAR.format(getRur4byteString010(), 4, encoding);
		System.arraycopy(value, 0, buffer, 134, 4);
	}
	
	public String getRur8byteString001() {
		return rur8byteString001;
	}
	
	/**
	 * Writes the 8-byte slot at bytes 138 to 145.
	 */
	public void setRur8byteString001(String rur8byteString001) {
		this.rur8byteString001 = rur8byteString001;
		byte[] value = FormatCHAR.format(getRur8byteString001(), 8, encoding);
		System.arraycopy(value, 0, buffer, 138, 8);
	}
	
	public String getRur8byteString002() {
		return rur8byteString002;
	}
	
	public void setRur8byteString002(String rur8byteString002) {
		this.rur8byteString002 = rur8byteString002;
		byte[] value = FormatCHAR.format(getRur8byteString002(), 8, encoding);
		System.arraycopy(value, 0, buffer, 146, 8);
	}
	
	public String getRur8byteString003() {
		return rur8byteString003;
	}
	
	public void setRur8byteString003(String rur8byteString003) {
		this.rur8byteString003 = rur8byteString003;
		byte[] value = FormatCHAR.format(getRur8byteString003(), 8, encoding);
		System.arraycopy(value, 0, buffer, 154, 8);
	}
	
	public String getRur8byteString004() {
		return rur8byteString004;
	}
	
	public void setRur8byteString004(String rur8byteString004) {
		this.rur8byteString004 = rur8byteString004;
		byte[] value = FormatCHAR.format(getRur8byteString004(), 8, encoding);
		System.arraycopy(value, 0, buffer, 162, 8);
	}
	
	public String getRur30byteString001() {
		return rur30byteString001;
	}
	
	/**
	 * Writes the 30-byte slot at bytes 170 to 199.
	 */
	public void setRur30byteString001(String rur30byteString001) {
		this.rur30byteString001 = rur30byteString001;
		byte[] value = FormatCHAR.format(getRur30byteString001(), 30, encoding);
		System.arraycopy(value, 0, buffer, 170, 30);
	}
	
	public String getRur30byteString002() {
		return rur30byteString002;
	}
	
	public void setRur30byteString002(String rur30byteString002) {
		this.rur30byteString002 = rur30byteString002;
		byte[] value = FormatCHAR.format(getRur30byteString002(), 30, encoding);
		System.arraycopy(value, 0, buffer, 200, 30);
	}
	
	public String getRur30byteString003() {
		return rur30byteString003;
	}
	
	public void setRur30byteString003(String rur30byteString003) {
		this.rur30byteString003 = rur30byteString003;
		byte[] value = FormatCHAR.format(getRur30byteString003(), 30, encoding);
		System.arraycopy(value, 0, buffer, 230, 30);
	}
	
	public String getRur30byteString004() {
		return rur30byteString004;
	}
	
	/**
	 * Writes the last slot, bytes 260 to 289, which fills the segment up to LENGTH.
	 */
	public void setRur30byteString004(String rur30byteString004) {
		this.rur30byteString004 = rur30byteString004;
		byte[] value = FormatCHAR.format(getRur30byteString004(), 30, encoding);
		System.arraycopy(value, 0, buffer, 260, 30);
	}
	
	/**
	 * The ordering key comes from the RUR constant in Transaction.SEGMENT_TYPES, so this segment's
	 * position relative to other segment types is decided there.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.RUR.getIndex();
	}
	
	/**
	 * Reports the same RUR constant whose index getSortOrder returns, so the two overrides always
	 * agree.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.RUR;
	}


	
}
