/*
 * Maps a fixed-width 149-byte record onto typed fields: five 8-byte numbers decoded with
 * InformatRB, and fourteen character fields of 1, 4, 8 or 30 bytes decoded with InformatCHAR. The
 * byte-array constructors copy each field's slice out of the caller's array, decode it, and pass
 * the value to the matching setter. Every setter stores the value and at once re-encodes it into
 * the inherited buffer at the same position, so a field and its bytes change together.
 * refreshBuffer repeats that write for all fields, and the two type methods tie the class to the
 * RUX entry of Transaction.SEGMENT_TYPES.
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
 * The "RUX" Segment
 */
@SuppressWarnings("UnnecessaryUnboxing")
public class RUXSegment extends Segment {
	/** Constants **/
	public static final String ID_VERSION = "13010001";
	/**
	 * Passed with ID_VERSION to the Segment constructor. The id/version slot is bytes 0 to 7, and
	 * no parse method reads those bytes from the input array.
	 */
	public static final String ACRONYM = "RUX";
	/**
	 * Equals the end of the last field, 119 + 30. The widths also add up to it: 8 + 5*8 + 5*1 +
	 * 5*4 + 2*8 + 2*30 = 149, so the fields fill the record with no gap or overlap.
	 */
	public static final int LENGTH = 149;
	/**
	 * Each entry holds the start offset, the byte width, the field name and then two format specs.
	 * The parse methods and setters below hard-code these same offsets and widths, so a layout
	 * change has to be made in all three places.
	 */
	public static final String[] FIELDS = {
		"0,8,rux_seg_id_version,$CHAR8.,$CHAR8."
		,"8,8,rux_numeric_001,RB8.0,RB8.0"
		,"16,8,rux_numeric_002,RB8.0,RB8.0"
		,"24,8,rux_numeric_003,RB8.0,RB8.0"
		,"32,8,rux_numeric_004,RB8.0,RB8.0"
		,"40,8,rux_numeric_005,RB8.0,RB8.0"
		,"48,1,rux_ind_001,$CHAR1.,$CHAR1."
		,"49,1,rux_ind_002,$CHAR1.,$CHAR1."
		,"50,1,rux_ind_003,$CHAR1.,$CHAR1."
		,"51,1,rux_ind_004,$CHAR1.,$CHAR1."
		,"52,1,rux_ind_005,$CHAR1.,$CHAR1."
		,"53,4,rux_4byte_string_001,$CHAR4.,$CHAR4."
		,"57,4,rux_4byte_string_002,$CHAR4.,$CHAR4."
		,"61,4,rux_4byte_string_003,$CHAR4.,$CHAR4."
		,"65,4,rux_4byte_string_004,$CHAR4.,$CHAR4."
		,"69,4,rux_4byte_string_005,$CHAR4.,$CHAR4."
		,"73,8,rux_8byte_string_001,$CHAR8.,$CHAR8."
		,"81,8,rux_8byte_string_002,$CHAR8.,$CHAR8."
		,"89,30,rux_30byte_string_001,$CHAR30.,$CHAR30."
		,"119,30,rux_30byte_string_002,$CHAR30.,$CHAR30."
	};
	/** Attributes **/
	private Double numeric001;
	/**
	 * numeric001 to numeric005 hold the decoded 8-byte values at offsets 8, 16, 24, 32 and 40. In
	 * this class, each field below is assigned only inside its setter, which also rewrites that
	 * field's bytes in the buffer.
	 */
	private Double numeric002;
	private Double numeric003;
	private Double numeric004;
	private Double numeric005;
	/**
	 * One-byte character fields at offsets 48 to 52, one per index.
	 */
	private String ind001;
	private String ind002;
	private String ind003;
	private String ind004;
	private String ind005;
	/**
	 * Four-byte fields start at 53, 57, 61, 65 and 69. The eight-byte fields follow at 73 and 81,
	 * and the thirty-byte fields at 89 and 119.
	 */
	private String rux4byteString001;
	private String rux4byteString002;
	private String rux4byteString003;
	private String rux4byteString004;
	private String rux4byteString005;
	private String rux8byteString001;
	private String rux8byteString002;
	private String rux30byteString001;
	private String rux30byteString002;
	
	/** Constructors **/
	public RUXSegment() {
		// Uses ASCII when the caller gives no encoding.
		this(Encoding.ASCII);
	}
	
	public RUXSegment(Encoding encoding) {
		// Every other constructor chains here first. That sets up the superclass before any parse
		// step calls a setter that writes into the inherited buffer.
		super(ID_VERSION,ACRONYM,LENGTH,encoding);
	}

	public RUXSegment(byte[] buffer, Encoding encoding) {
		// Treats the record as starting at index 0 of the array.
		this(buffer, 0, encoding);
	}
	
	public RUXSegment(byte[] buffer, int offset, Encoding encoding) {
		// Chaining to this(encoding) must come before the parse calls, because each of them ends
		// in a setter. The input must hold at least offset + 149 bytes, or the copy for the last
		// field, which ends at offset + 149, throws ArrayIndexOutOfBoundsException. A null array
		// fails on the first copy. The input is only read, and the slices don't overlap, so the
		// order of these calls doesn't matter.
		this(encoding);		
		parseNumeric001(buffer, offset);
		parseNumeric002(buffer, offset);
		parseNumeric003(buffer, offset);
		parseNumeric004(buffer, offset);
		parseNumeric005(buffer, offset);
		parseInd001(buffer, offset);
		parseInd002(buffer, offset);
		parseInd003(buffer, offset);
		parseInd004(buffer, offset);
		parseInd005(buffer, offset);
		parseRux4byteString001(buffer, offset);
		parseRux4byteString002(buffer, offset);
		parseRux4byteString003(buffer, offset);
		parseRux4byteString004(buffer, offset);
		parseRux4byteString005(buffer, offset);
		parseRux8byteString001(buffer, offset);
		parseRux8byteString002(buffer, offset);
		parseRux30byteString001(buffer, offset);
		parseRux30byteString002(buffer, offset);
	}
	
	/** Segment Parsing Logic **/
	private void parseNumeric001(byte[] buffer, int offset) {
		// Offsets are relative to the record start: with offset 100, this field comes from input
		// bytes 108 to 115. The 8 bytes are copied into a new array, InformatRB decodes them with
		// the segment's encoding, and setNumeric001 stores the Double and re-encodes it at buffer
		// position 8.
		int indexStart = offset + 8;
		int length = 8;
		byte[] numeric001Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, numeric001Buffer, 0, length);
		Double numeric001 = InformatRB.parse(numeric001Buffer, encoding);
		setNumeric001(numeric001);
	}
	
	private void parseNumeric002(byte[] buffer, int offset) {
		// Same steps as parseNumeric001, reading input bytes offset + 16 to offset + 23.
		int indexStart = offset + 16;
		int length = 8;
		byte[] numeric002Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, numeric002Buffer, 0, length);
		Double numeric002 = InformatRB.parse(numeric002Buffer, encoding);
		setNumeric002(numeric002);
	}
	
	private void parseNumeric003(byte[] buffer, int offset) {
		// Input bytes offset + 24 to offset + 31.
		int indexStart = offset + 24;
		int length = 8;
		byte[] numeric003Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, numeric003Buffer, 0, length);
		Double numeric003 = InformatRB.parse(numeric003Buffer, encoding);
		setNumeric003(numeric003);
	}
	
	private void parseNumeric004(byte[] buffer, int offset) {
		// Input bytes offset + 32 to offset + 39.
		int indexStart = offset + 32;
		int length = 8;
		byte[] numeric004Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, numeric004Buffer, 0, length);
		Double numeric004 = InformatRB.parse(numeric004Buffer, encoding);
		setNumeric004(numeric004);
	}
	
	private void parseNumeric005(byte[] buffer, int offset) {
		// Input bytes offset + 40 to offset + 47, the last numeric slice; the character fields
		// follow at once.
		int indexStart = offset + 40;
		int length = 8;
		byte[] numeric005Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, numeric005Buffer, 0, length);
		Double numeric005 = InformatRB.parse(numeric005Buffer, encoding);
		setNumeric005(numeric005);
	}
	
	private void parseInd001(byte[] buffer, int offset) {
		// A one-byte slice at offset + 48, decoded by InformatCHAR into a String. With offset 0,
		// that is the single input byte at index 48.
		int indexStart = offset + 48;
		int length = 1;
		byte[] ind001Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, ind001Buffer, 0, length);
		String ind001 = InformatCHAR.parse(ind001Buffer, encoding);
		setInd001(ind001);
	}
	
	private void parseInd002(byte[] buffer, int offset) {
		// The single byte at offset + 49.
		int indexStart = offset + 49;
		int length = 1;
		byte[] ind002Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, ind002Buffer, 0, length);
		String ind002 = InformatCHAR.parse(ind002Buffer, encoding);
		setInd002(ind002);
	}
	
	private void parseInd003(byte[] buffer, int offset) {
		int indexStart = offset + 50;
		int length = 1;
		byte[] ind003Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, ind003Buffer, 0, length);
		String ind003 = InformatCHAR.parse(ind003Buffer, encoding);
		setInd003(ind003);
	}
	
	private void parseInd004(byte[] buffer, int offset) {
		// The single byte at offset + 51.
		int indexStart = offset + 51;
		int length = 1;
		byte[] ind004Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, ind004Buffer, 0, length);
		String ind004 = InformatCHAR.parse(ind004Buffer, encoding);
		setInd004(ind004);
	}
	
	private void parseInd005(byte[] buffer, int offset) {
		// The single byte at offset + 52, right before the first four-byte field.
		int indexStart = offset + 52;
		int length = 1;
		byte[] ind005Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, ind005Buffer, 0, length);
		String ind005 = InformatCHAR.parse(ind005Buffer, encoding);
		setInd005(ind005);
	}
	
	private void parseRux4byteString001(byte[] buffer, int offset) {
		// Bytes offset + 53 to offset + 56. Each four-byte field starts 4 bytes after the one
		// before it.
		int indexStart = offset + 53;
		int length = 4;
		byte[] rux4byteString001Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux4byteString001Buffer, 0, length);
		String rux4byteString001 = InformatCHAR.parse(rux4byteString001Buffer, encoding);
		setRux4byteString001(rux4byteString001);
	}
	
	private void parseRux4byteString002(byte[] buffer, int offset) {
		int indexStart = offset + 57;
		int length = 4;
		byte[] rux4byteString002Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux4byteString002Buffer, 0, length);
		String rux4byteString002 = InformatCHAR.parse(rux4byteString002Buffer, encoding);
		setRux4byteString002(rux4byteString002);
	}
	
	private void parseRux4byteString003(byte[] buffer, int offset) {
		int indexStart = offset + 61;
		int length = 4;
		byte[] rux4byteString003Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux4byteString003Buffer, 0, length);
		String rux4byteString003 = InformatCHAR.parse(rux4byteString003Buffer, encoding);
		setRux4byteString003(rux4byteString003);
	}
	
	private void parseRux4byteString004(byte[] buffer, int offset) {
		int indexStart = offset + 65;
		int length = 4;
		byte[] rux4byteString004Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux4byteString004Buffer, 0, length);
		String rux4byteString004 = InformatCHAR.parse(rux4byteString004Buffer, encoding);
		setRux4byteString004(rux4byteString004);
	}
	
	private void parseRux4byteString005(byte[] buffer, int offset) {
		// Bytes offset + 69 to offset + 72, the last four-byte field.
		int indexStart = offset + 69;
		int length = 4;
		byte[] rux4byteString005Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux4byteString005Buffer, 0, length);
		String rux4byteString005 = InformatCHAR.parse(rux4byteString005Buffer, encoding);
		setRux4byteString005(rux4byteString005);
	}
	
	private void parseRux8byteString001(byte[] buffer, int offset) {
		// Bytes offset + 73 to offset + 80, decoded by InformatCHAR like the shorter text fields.
		int indexStart = offset + 73;
		int length = 8;
		byte[] rux8byteString001Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux8byteString001Buffer, 0, length);
		String rux8byteString001 = InformatCHAR.parse(rux8byteString001Buffer, encoding);
		setRux8byteString001(rux8byteString001);
	}
	
	private void parseRux8byteString002(byte[] buffer, int offset) {
		// Bytes offset + 81 to offset + 88.
		int indexStart = offset + 81;
		int length = 8;
		byte[] rux8byteString002Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux8byteString002Buffer, 0, length);
		String rux8byteString002 = InformatCHAR.parse(rux8byteString002Buffer, encoding);
		setRux8byteString002(rux8byteString002);
	}
	
	private void parseRux30byteString001(byte[] buffer, int offset) {
		// Thirty bytes, offset + 89 to offset + 118.
		int indexStart = offset + 89;
		int length = 30;
		byte[] rux30byteString001Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux30byteString001Buffer, 0, length);
		String rux30byteString001 = InformatCHAR.parse(rux30byteString001Buffer, encoding);
		setRux30byteString001(rux30byteString001);
	}
	
	private void parseRux30byteString002(byte[] buffer, int offset) {
		// The last field, bytes offset + 119 to offset + 148. This is why the input must have
		// offset + 149 bytes.
		int indexStart = offset + 119;
		int length = 30;
		byte[] rux30byteString002Buffer = new byte[length];
		System.arraycopy(buffer, indexStart, rux30byteString002Buffer, 0, length);
		String rux30byteString002 = InformatCHAR.parse(rux30byteString002Buffer, encoding);
		setRux30byteString002(rux30byteString002);
	}
	
	/** Segment Update Logic **/
	protected void refreshBuffer() {
		// Re-set fields so each setter writes its value back into the buffer
		setNumeric001(numeric001);
		// The written slices are disjoint, so the order of these calls doesn't change the result.
		// Bytes 0 to 7 are not written here.
		setNumeric002(numeric002);
		setNumeric003(numeric003);
		setNumeric004(numeric004);
		setNumeric005(numeric005);
		setInd001(ind001);
		setInd002(ind002);
		setInd003(ind003);
		setInd004(ind004);
		setInd005(ind005);
		setRux4byteString001(rux4byteString001);
		setRux4byteString002(rux4byteString002);
		setRux4byteString003(rux4byteString003);
		setRux4byteString004(rux4byteString004);
		setRux4byteString005(rux4byteString005);
		setRux8byteString001(rux8byteString001);
		setRux8byteString002(rux8byteString002);
		setRux30byteString001(rux30byteString001);
		setRux30byteString002(rux30byteString002);
	}
	
	/** Get/Set Methods **/
	public Double getNumeric001() {
		return numeric001;
	}

	public void setNumeric001(Double numeric001) {
		this.numeric001 = numeric001;
		// FormatRB encodes the value with the segment's encoding, and exactly 8 bytes go to buffer
		// positions 8 to 15. The formatted array must hold at least 8 bytes, or the copy throws.
		byte[] numeric001Buffer = FormatRB.format(getNumeric001(),encoding);
		System.arraycopy(numeric001Buffer,0,buffer,8,8);
	}

	public Double getNumeric002() {
		return numeric002;
	}

	public void setNumeric002(Double numeric002) {
		this.numeric002 = numeric002;
		// Writes buffer positions 16 to 23.
		byte[] numeric002Buffer = FormatRB.format(getNumeric002(),encoding);
		System.arraycopy(numeric002Buffer,0,buffer,16,8);
	}

	public Double getNumeric003() {
		return numeric003;
	}

	public void setNumeric003(Double numeric003) {
		this.numeric003 = numeric003;
		// Writes buffer positions 24 to 31.
		byte[] numeric003Buffer = FormatRB.format(getNumeric003(),encoding);
		System.arraycopy(numeric003Buffer,0,buffer,24,8);
	}

	public Double getNumeric004() {
		return numeric004;
	}

	public void setNumeric004(Double numeric004) {
		this.numeric004 = numeric004;
		// Writes buffer positions 32 to 39.
		byte[] numeric004Buffer = FormatRB.format(getNumeric004(),encoding);
		System.arraycopy(numeric004Buffer,0,buffer,32,8);
	}

	public Double getNumeric005() {
		return numeric005;
	}

	public void setNumeric005(Double numeric005) {
		this.numeric005 = numeric005;
		// Writes buffer positions 40 to 47.
		byte[] numeric005Buffer = FormatRB.format(getNumeric005(),encoding);
		System.arraycopy(numeric005Buffer,0,buffer,40,8);
	}

	public String getInd001() {
		return ind001;
	}

	public void setInd001(String ind001) {
		this.ind001 = ind001;
		// FormatCHAR gets the field width, here 1, and the copy takes exactly that many bytes into
		// position 48. The width passed and the copy length must both match the FIELDS entry.
		byte[] ind001Buffer = FormatCHAR.format(getInd001(),1,encoding);
		System.arraycopy(ind001Buffer,0,buffer,48,1);
	}

	public String getInd002() {
		return ind002;
	}

	public void setInd002(String ind002) {
		this.ind002 = ind002;
		// One byte into position 49.
		byte[] ind002Buffer = FormatCHAR.format(getInd002(),1,encoding);
		System.arraycopy(ind002Buffer,0,buffer,49,1);
	}

	public String getInd003() {
		return ind003;
	}

	public void setInd003(String ind003) {
		this.ind003 = ind003;
		byte[] ind003Buffer = FormatCHAR.format(getInd003(),1,encoding);
		System.arraycopy(ind003Buffer,0,buffer,50,1);
	}

	public String getInd004() {
		return ind004;
	}

	public void setInd004(String ind004) {
		this.ind004 = ind004;
		// One byte into position 51.
		byte[] ind004Buffer = FormatCHAR.format(getInd004(),1,encoding);
		System.arraycopy(ind004Buffer,0,buffer,51,1);
	}

	public String getInd005() {
		return ind005;
	}

	public void setInd005(String ind005) {
		this.ind005 = ind005;
		// One byte into position 52.
		byte[] ind005Buffer = FormatCHAR.format(getInd005(),1,encoding);
		System.arraycopy(ind005Buffer,0,buffer,52,1);
	}

	public String getRux4byteString001() {
		return rux4byteString001;
	}

	public void setRux4byteString001(String rux4byteString001) {
		this.rux4byteString001 = rux4byteString001;
		// Width 4, written to positions 53 to 56. The formatted array must hold at least 4 bytes,
		// or the copy throws.
		byte[] rux4byteString001Buffer = FormatCHAR.format(getRux4byteString001(),4,encoding);
		System.arraycopy(rux4byteString001Buffer,0,buffer,53,4);
	}

	public String getRux4byteString002() {
		return rux4byteString002;
	}

	public void setRux4byteString002(String rux4byteString002) {
		this.rux4byteString002 = rux4byteString002;
		byte[] rux4byteString002Buffer = FormatCHAR.format(getRux4byteString002(),4,encoding);
		System.arraycopy(rux4byteString002Buffer,0,buffer,57,4);
	}

	public String getRux4byteString003() {
		return rux4byteString003;
	}

	public void setRux4byteString003(String rux4byteString003) {
		this.rux4byteString003 = rux4byteString003;
		byte[] rux4byteString003Buffer = FormatCHAR.format(getRux4byteString003(),4,encoding);
		System.arraycopy(rux4byteString003Buffer,0,buffer,61,4);
	}

	public String getRux4byteString004() {
		return rux4byteString004;
	}

	public void setRux4byteString004(String rux4byteString004) {
		this.rux4byteString004 = rux4byteString004;
		byte[] rux4byteString004Buffer = FormatCHAR.format(getRux4byteString004(),4,encoding);
		System.arraycopy(rux4byteString004Buffer,0,buffer,65,4);
	}

	public String getRux4byteString005() {
		return rux4byteString005;
	}

	public void setRux4byteString005(String rux4byteString005) {
		this.rux4byteString005 = rux4byteString005;
		// Positions 69 to 72.
		byte[] rux4byteString005Buffer = FormatCHAR.format(getRux4byteString005(),4,encoding);
		System.arraycopy(rux4byteString005Buffer,0,buffer,69,4);
	}

	public String getRux8byteString001() {
		return rux8byteString001;
	}

	public void setRux8byteString001(String rux8byteString001) {
		this.rux8byteString001 = rux8byteString001;
		// Width 8, positions 73 to 80.
		byte[] rux8byteString001Buffer = FormatCHAR.format(getRux8byteString001(),8,encoding);
		System.arraycopy(rux8byteString001Buffer,0,buffer,73,8);
	}

	public String getRux8byteString002() {
		return rux8byteString002;
	}

	public void setRux8byteString002(String rux8byteString002) {
		this.rux8byteString002 = rux8byteString002;
		// Positions 81 to 88.
		byte[] rux8byteString002Buffer = FormatCHAR.format(getRux8byteString002(),8,encoding);
		System.arraycopy(rux8byteString002Buffer,0,buffer,81,8);
	}

	public String getRux30byteString001() {
		return rux30byteString001;
	}

	public void setRux30byteString001(String rux30byteString001) {
		this.rux30byteString001 = rux30byteString001;
		// Width 30, positions 89 to 118.
		byte[] rux30byteString001Buffer = FormatCHAR.format(getRux30byteString001(),30,encoding);
		System.arraycopy(rux30byteString001Buffer,0,buffer,89,30);
	}

	public String getRux30byteString002() {
		return rux30byteString002;
	}

	public void setRux30byteString002(String rux30byteString002) {
		this.rux30byteString002 = rux30byteString002;
		// Positions 119 to 148, the last bytes of the 149-byte record.
		byte[] rux30byteString002Buffer = FormatCHAR.format(getRux30byteString002(),30,encoding);
		System.arraycopy(rux30byteString002Buffer,0,buffer,119,30);
	}

	
	/** Abstract Method Implementation **/
	protected int getSortOrder() {
		// The sort key comes from the same RUX constant that getSegmentType returns, so the two
		// stay consistent.
		return Transaction.SEGMENT_TYPES.RUX.getIndex();
	}
	
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.RUX;
	}
}
