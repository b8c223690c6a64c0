package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

/**
 * Raw Data Key Elements segment
 */
public class RDKSegment extends Segment {
	public final static String ACRONYM = "RDK";
	/**
	 * Equals the end of the last FIELDS entry: 90 + 2 = 92.
	 */
	public final static int LENGTH = 92;
	/**
	 * Eight characters, matching the 8-byte rdk_seg_id_version entry at offset 0.
	 */
	public final static String ID_VERSION = "01700001";
	/**
	 * Each entry is "offset,length,name,format,informat". The ranges run back to back from 0 to 92
	 * with no gaps. The offsets hard-coded in the parse and set methods repeat these numbers, so a
	 * change here must be made there as well.
	 */
	public final static String[] FIELDS = new String[] {
			// Raw Data Key Elements segment
			"0,8,rdk_seg_id_version,$CHAR8.,$CHAR8.",
			"8,10,rdk_numeric_dec_key_1,E10.,E10.",
			"18,2,rdk_numeric_dec_key_id_1,$CHAR2.,$CHAR2.",
			"20,10,rdk_numeric_dec_key_2,E10.,E10.",
			"30,2,rdk_numeric_dec_key_id_2,$CHAR2.,$CHAR2.",
			"32,10,rdk_numeric_dec_key_3,E10.,E10.",
			"42,2,rdk_numeric_dec_key_id_3,$CHAR2.,$CHAR2.",
			"44,10,rdk_numeric_dec_key_4,E10.,E10.",
			"54,2,rdk_numeric_dec_key_id_4,$CHAR2.,$CHAR2.",
			"56,10,rdk_numeric_dec_key_5,E10.,E10.",
			"66,2,rdk_numeric_dec_key_id_5,$CHAR2.,$CHAR2.",
			"68,10,rdk_numeric_dec_key_6,E10.,E10.",
			"78,2,rdk_numeric_dec_key_id_6,$CHAR2.,$CHAR2.",
			"80,2,rdk_char_dec_key_1,$CHAR2.,$CHAR2.",
			"82,2,rdk_char_dec_key_id_1,$CHAR2.,$CHAR2.",
			"84,2,rdk_char_dec_key_2,$CHAR2.,$CHAR2.",
			"86,2,rdk_char_dec_key_id_2,$CHAR2.,$CHAR2.",
			"88,2,rdk_char_dec_key_3,$CHAR2.,$CHAR2.",
			"90,2,rdk_char_dec_key_id_3,$CHAR2.,$CHAR2." };
	
	// Fields
	private Double numericDecKey1;
	private String numericDecKeyId1;
	private Double numericDecKey2;
	private String numericDecKeyId2;
	private Double numericDecKey3;
	private String numericDecKeyId3;
	private Double numericDecKey4;
	private String numericDecKeyId4;
	private Double numericDecKey5;
	private String numericDecKeyId5;
	private Double numericDecKey6;
	private String numericDecKeyId6;
	/**
	 * Unlike the numeric keys, the character keys and all identifiers are kept as Strings and each
	 * occupies 2 bytes.
	 */
	private String charDecKey1;
	private String charDecKeyId1;
	private String charDecKey2;
	private String charDecKeyId2;
	private String charDecKey3;
	private String charDecKeyId3;
	
	
	/**
	 * Instantiate an empty Raw Data Key Elements segment with ASCII encoding
	 */
	public RDKSegment() {
		// With no encoding given, ASCII is used. All formatting and parsing for this instance then
		// goes through that encoding.
		this(Encoding.ASCII);
	}
	
	/**
	 * Instantiate an empty Raw Data Key Elements segment
	 * 
	 * @param encoding
	 */
	public RDKSegment(Encoding encoding) {
		// Passes the version, acronym and 92-byte length to Segment. The setters write into
		// this.buffer at fixed positions up to 92.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Instantiate a Raw Data Key Elements segment from the provided data,
	 * starting at offset 0
	 * 
	 * @param buffer
	 *            - byte array containing the data for this segment
	 * @param encoding
	 *            - the encoding scheme
	 */
	public RDKSegment(byte[] buffer, Encoding encoding) {
		// Parsing starts at the first byte of buffer, so buffer must hold at least 92 bytes.
		this(buffer, 0, encoding);
	}
	
	/**
	 * Instantiate a Raw Data Key Elements segment from the provided data
	 * 
	 * @param buffer
	 *            - byte array containing the data for this segment
	 * @param encoding
	 *            - the encoding scheme
	 */
	public RDKSegment(byte[] buffer, int offset, Encoding encoding) {
		// The delegating constructor must run first, because every parse step below ends in a
		// setter that writes into this.buffer using this.encoding.
		this(encoding);
		// Precondition: buffer must hold at least offset + 92 bytes; otherwise System.arraycopy in
		// one of these steps throws IndexOutOfBoundsException, and a null buffer throws
		// NullPointerException. Each step reads its own disjoint range, so their order does not
		// matter. Bytes offset..offset+7 of the input are never read, so the first 8 bytes of
		// this.buffer are left as the delegating constructor set them.
		parseNumericDecKey1(buffer, offset);
		parseNumericDecKeyId1(buffer, offset);
		parseNumericDecKey2(buffer, offset);
		parseNumericDecKeyId2(buffer, offset);
		parseNumericDecKey3(buffer, offset);
		parseNumericDecKeyId3(buffer, offset);
		parseNumericDecKey4(buffer, offset);
		parseNumericDecKeyId4(buffer, offset);
		parseNumericDecKey5(buffer, offset);
		parseNumericDecKeyId5(buffer, offset);
		parseNumericDecKey6(buffer, offset);
		parseNumericDecKeyId6(buffer, offset);
		parseCharDecKey1(buffer, offset);
		parseCharDecKeyId1(buffer, offset);
		parseCharDecKey2(buffer, offset);
		parseCharDecKeyId2(buffer, offset);
		parseCharDecKey3(buffer, offset);
		parseCharDecKeyId3(buffer, offset);
	}
	
	/**
	 * Parse Numeric Decimal Key 1 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKey1(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		// Input positions are shifted by offset, while the setter writes at the unshifted position
		// in this.buffer. With offset 100, key 1 is read from bytes 108..117 and stored at bytes
		// 8..17. Numeric key n starts at 8 + 12*(n-1): 8, 20, 32, 44, 56, 68.
		System.arraycopy(buffer, 8 + offset, input, 0, 10);
		Double value = InformatE.parse(input, this.encoding);
		setNumericDecKey1(value);
	}
	
	/**
	 * Parse Numeric Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKeyId1(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		// Numeric key identifier n sits 10 bytes after its key, at 18 + 12*(n-1): 18, 30, 42, 54,
		// 66, 78.
		System.arraycopy(buffer, 18 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setNumericDecKeyId1(value);
	}
	
	/**
	 * Parse Numeric Decimal Key 2 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKey2(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 20 + offset, input, 0, 10);
		Double value = InformatE.parse(input, this.encoding);
		setNumericDecKey2(value);
	}
	
	/**
	 * Parse Numeric Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKeyId2(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 30 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setNumericDecKeyId2(value);
	}
	
	/**
	 * Parse Numeric Decimal Key 3 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKey3(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 32 + offset, input, 0, 10);
		Double value = InformatE.parse(input, this.encoding);
		setNumericDecKey3(value);
	}
	
	/**
	 * Parse Numeric Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKeyId3(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 42 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setNumericDecKeyId3(value);
	}
	
	/**
	 * Parse Numeric Decimal Key 4 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKey4(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 44 + offset, input, 0, 10);
		Double value = InformatE.parse(input, this.encoding);
		setNumericDecKey4(value);
	}
	
	/**
	 * Parse Numeric Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKeyId4(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 54 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setNumericDecKeyId4(value);
	}
	
	/**
	 * Parse Numeric Decimal Key 5 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKey5(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 56 + offset, input, 0, 10);
		Double value = InformatE.parse(input, this.encoding);
		setNumericDecKey5(value);
	}
	
	/**
	 * Parse Numeric Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKeyId5(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 66 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setNumericDecKeyId5(value);
	}
	
	/**
	 * Parse Numeric Decimal Key 6 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKey6(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 68 + offset, input, 0, 10);
		Double value = InformatE.parse(input, this.encoding);
		setNumericDecKey6(value);
	}
	
	/**
	 * Parse Numeric Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseNumericDecKeyId6(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 78 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setNumericDecKeyId6(value);
	}
	
	/**
	 * Parse Character Decimal Key 1 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseCharDecKey1(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		// Character key n starts at 80 + 4*(n-1): 80, 84, 88. Its identifier follows 2 bytes later
		// at 82, 86, 90.
		System.arraycopy(buffer, 80 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setCharDecKey1(value);
	}
	
	/**
	 * Parse Character Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseCharDecKeyId1(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 82 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setCharDecKeyId1(value);
	}
	
	/**
	 * Parse Character Decimal Key 2 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseCharDecKey2(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 84 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setCharDecKey2(value);
	}
	
	/**
	 * Parse Character Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseCharDecKeyId2(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 86 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setCharDecKeyId2(value);
	}
	
	/**
	 * Parse Character Decimal Key 3 from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseCharDecKey3(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 88 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setCharDecKey3(value);
	}
	
	/**
	 * Parse Character Decimal Key Identifier from the data buffer
	 * 
	 * @param buffer
	 */
	private void parseCharDecKeyId3(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 90 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, this.encoding);
		setCharDecKeyId3(value);
	}
	
	/**
	 * Refresh <code>this.buffer</code> with any changes made to the values for
	 * this segment.
	 */
	@Override
	protected void refreshBuffer() {
		// Rewrites every field's bytes from the values held in the fields, in the same order as
		// parsing. Bytes 0..7 are not touched here.
		setNumericDecKey1(this.numericDecKey1);
		setNumericDecKeyId1(this.numericDecKeyId1);
		setNumericDecKey2(this.numericDecKey2);
		setNumericDecKeyId2(this.numericDecKeyId2);
		setNumericDecKey3(this.numericDecKey3);
		setNumericDecKeyId3(this.numericDecKeyId3);
		setNumericDecKey4(this.numericDecKey4);
		setNumericDecKeyId4(this.numericDecKeyId4);
		setNumericDecKey5(this.numericDecKey5);
		setNumericDecKeyId5(this.numericDecKeyId5);
		setNumericDecKey6(this.numericDecKey6);
		setNumericDecKeyId6(this.numericDecKeyId6);
		setCharDecKey1(this.charDecKey1);
		setCharDecKeyId1(this.charDecKeyId1);
		setCharDecKey2(this.charDecKey2);
		setCharDecKeyId2(this.charDecKeyId2);
		setCharDecKey3(this.charDecKey3);
		setCharDecKeyId3(this.charDecKeyId3);
	}
	
	/**
	 * 1st Numeric Decimal Key
	 * 
	 * @return
	 */
	public Double getNumericDecKey1() {
		return numericDecKey1;
	}
	
	/**
	 * 1st Numeric Decimal Key
	 * 
	 * @param numericDecKey1
	 */
	public void setNumericDecKey1(Double numericDecKey1) {
		// Stores the value first, then formats it by reading it back through the getter, so an
		// overriding getter changes what lands in the buffer. The bytes go to the fixed
		// segment-local position 8..17, independent of any offset used when parsing.
		this.numericDecKey1 = numericDecKey1;
		byte[] value = FormatE.format(this.getNumericDecKey1(), 10,
				this.encoding);
		// Copies exactly 10 bytes, so FormatE.format must return at least 10; a shorter array
		// makes System.arraycopy throw. Any extra bytes are dropped.
		System.arraycopy(value, 0, this.buffer, 8, 10);
	}
	
	/**
	 * 1st Numeric Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getNumericDecKeyId1() {
		return numericDecKeyId1;
	}
	
	/**
	 * 1st Numeric Decimal Key Identifier
	 * 
	 * @param numericDecKeyId1
	 */
	public void setNumericDecKeyId1(String numericDecKeyId1) {
		this.numericDecKeyId1 = numericDecKeyId1;
		// Identifiers are formatted to 2 bytes and copied as exactly 2, so a longer result is cut
		// to its first 2 bytes and a shorter one makes the copy throw.
		byte[] value = FormatCHAR.format(this.getNumericDecKeyId1(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 18, 2);
	}
	
	/**
	 * 2nd Numeric Decimal Key
	 * 
	 * @return
	 */
	public Double getNumericDecKey2() {
		return numericDecKey2;
	}
	
	/**
	 * 2nd Numeric Decimal Key
	 * 
	 * @param numericDecKey2
	 */
	public void setNumericDecKey2(Double numericDecKey2) {
		this.numericDecKey2 = numericDecKey2;
		byte[] value = FormatE.format(this.getNumericDecKey2(), 10,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 20, 10);
	}
	
	/**
	 * 2nd Numeric Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getNumericDecKeyId2() {
		return numericDecKeyId2;
	}
	
	/**
	 * 2nd Numeric Decimal Key Identifier
	 * 
	 * @param numericDecKeyId2
	 */
	public void setNumericDecKeyId2(String numericDecKeyId2) {
		this.numericDecKeyId2 = numericDecKeyId2;
		byte[] value = FormatCHAR.format(this.getNumericDecKeyId2(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 30, 2);
	}
	
	/**
	 * 3rd Numeric Decimal Key
	 * 
	 * @return
	 */
	public Double getNumericDecKey3() {
		return numericDecKey3;
	}
	
	/**
	 * 3rd Numeric Decimal Key
	 * 
	 * @param numericDecKey3
	 */
	public void setNumericDecKey3(Double numericDecKey3) {
		this.numericDecKey3 = numericDecKey3;
		byte[] value = FormatE.format(this.getNumericDecKey3(), 10,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 32, 10);
	}
	
	/**
	 * 3rd Numeric Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getNumericDecKeyId3() {
		return numericDecKeyId3;
	}
	
	/**
	 * 3rd Numeric Decimal Key Identifier
	 * 
	 * @param numericDecKeyId3
	 */
	public void setNumericDecKeyId3(String numericDecKeyId3) {
		this.numericDecKeyId3 = numericDecKeyId3;
		byte[] value = FormatCHAR.format(this.getNumericDecKeyId3(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 42, 2);
	}
	
	/**
	 * 4th Numeric Decimal Key
	 * 
	 * @return
	 */
	public Double getNumericDecKey4() {
		return numericDecKey4;
	}
	
	/**
	 * 4th Numeric Decimal Key
	 * 
	 * @param numericDecKey4
	 */
	public void setNumericDecKey4(Double numericDecKey4) {
		this.numericDecKey4 = numericDecKey4;
		byte[] value = FormatE.format(this.getNumericDecKey4(), 10,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 44, 10);
	}
	
	/**
	 * 4th Numeric Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getNumericDecKeyId4() {
		return numericDecKeyId4;
	}
	
	/**
	 * 4th Numeric Decimal Key Identifier
	 * 
	 * @param numericDecKeyId4
	 */
	public void setNumericDecKeyId4(String numericDecKeyId4) {
		this.numericDecKeyId4 = numericDecKeyId4;
		byte[] value = FormatCHAR.format(this.getNumericDecKeyId4(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 54, 2);
	}
	
	/**
	 * 5th Numeric Decimal Key
	 * 
	 * @return
	 */
	public Double getNumericDecKey5() {
		return numericDecKey5;
	}
	
	/**
	 * 5th Numeric Decimal Key
	 * 
	 * @param numericDecKey5
	 */
	public void setNumericDecKey5(Double numericDecKey5) {
		this.numericDecKey5 = numericDecKey5;
		byte[] value = FormatE.format(this.getNumericDecKey5(), 10,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 56, 10);
	}
	
	/**
	 * 5th Numeric Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getNumericDecKeyId5() {
		return numericDecKeyId5;
	}
	
	/**
	 * 5th Numeric Decimal Key Identifier
	 * 
	 * @param numericDecKeyId5
	 */
	public void setNumericDecKeyId5(String numericDecKeyId5) {
		this.numericDecKeyId5 = numericDecKeyId5;
		byte[] value = FormatCHAR.format(this.getNumericDecKeyId5(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 66, 2);
	}
	
	/**
	 * 6th Numeric Decimal Key
	 * 
	 * @return
	 */
	public Double getNumericDecKey6() {
		return numericDecKey6;
	}
	
	/**
	 * 6th Numeric Decimal Key
	 * 
	 * @param numericDecKey6
	 */
	public void setNumericDecKey6(Double numericDecKey6) {
		this.numericDecKey6 = numericDecKey6;
		byte[] value = FormatE.format(this.getNumericDecKey6(), 10,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 68, 10);
	}
	
	/**
	 * 6th Numeric Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getNumericDecKeyId6() {
		return numericDecKeyId6;
	}
	
	/**
	 * 6th Numeric Decimal Key Identifier
	 * 
	 * @param numericDecKeyId6
	 */
	public void setNumericDecKeyId6(String numericDecKeyId6) {
		this.numericDecKeyId6 = numericDecKeyId6;
		byte[] value = FormatCHAR.format(this.getNumericDecKeyId6(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 78, 2);
	}
	
	/**
	 * 1st Character Decimal Key
	 * 
	 * @return
	 */
	public String getCharDecKey1() {
		return charDecKey1;
	}
	
	/**
	 * 1st Character Decimal Key
	 * 
	 * @param charDecKey1
	 */
	public void setCharDecKey1(String charDecKey1) {
		this.charDecKey1 = charDecKey1;
		// Same 2-byte width as the identifiers. Bytes 80..81 hold the key, and its identifier
		// follows at 82..83.
		byte[] value = FormatCHAR
				.format(this.getCharDecKey1(), 2, this.encoding);
		System.arraycopy(value, 0, this.buffer, 80, 2);
	}
	
	/**
	 * 1st Character Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getCharDecKeyId1() {
		return charDecKeyId1;
	}
	
	/**
	 * 1st Character Decimal Key Identifier
	 * 
	 * @param charDecKeyId1
	 */
	public void setCharDecKeyId1(String charDecKeyId1) {
		this.charDecKeyId1 = charDecKeyId1;
		byte[] value = FormatCHAR.format(this.getCharDecKeyId1(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 82, 2);
	}
	
	/**
	 * 2nd Character Decimal Key
	 * 
	 * @return
	 */
	public String getCharDecKey2() {
		return charDecKey2;
	}
	
	/**
	 * 2nd Character Decimal Key
	 * 
	 * @param charDecKey2
	 */
	public void setCharDecKey2(String charDecKey2) {
		this.charDecKey2 = charDecKey2;
		byte[] value = FormatCHAR
				.format(this.getCharDecKey2(), 2, this.encoding);
		System.arraycopy(value, 0, this.buffer, 84, 2);
	}
	
	/**
	 * 2nd Character Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getCharDecKeyId2() {
		return charDecKeyId2;
	}
	
	/**
	 * 2nd Character Decimal Key Identifier
	 * 
	 * @param charDecKeyId2
	 */
	public void setCharDecKeyId2(String charDecKeyId2) {
		this.charDecKeyId2 = charDecKeyId2;
		byte[] value = FormatCHAR.format(this.getCharDecKeyId2(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 86, 2);
	}
	
	/**
	 * 3rd Character Decimal Key
	 * 
	 * @return
	 */
	public String getCharDecKey3() {
		return charDecKey3;
	}
	
	/**
	 * 3rd Character Decimal Key
	 * 
	 * @param charDecKey3
	 */
	public void setCharDecKey3(String charDecKey3) {
		this.charDecKey3 = charDecKey3;
		byte[] value = FormatCHAR
				.format(this.getCharDecKey3(), 2, this.encoding);
		System.arraycopy(value, 0, this.buffer, 88, 2);
	}
	
	/**
	 * 3rd Character Decimal Key Identifier
	 * 
	 * @return
	 */
	public String getCharDecKeyId3() {
		return charDecKeyId3;
	}
	
	/**
	 * 3rd Character Decimal Key Identifier
	 * 
	 * @param charDecKeyId3
	 */
	public void setCharDecKeyId3(String charDecKeyId3) {
		this.charDecKeyId3 = charDecKeyId3;
		byte[] value = FormatCHAR.format(this.getCharDecKeyId3(), 2,
				this.encoding);
		System.arraycopy(value, 0, this.buffer, 90, 2);
	}
	
	/**
	 * For sorting segments
	 * 
	 * @return
	 */
	@Override
	protected int getSortOrder() {
		// Sort position is the RDK entry's index in Transaction.SEGMENT_TYPES, so reordering that
		// enumeration moves this segment when segments are sorted.
		return Transaction.SEGMENT_TYPES.RDK.getIndex();
	}
	
	/**
	 * Returns the same RDK constant used for getSortOrder, so the two stay consistent.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.RDK;
	}
	
}
