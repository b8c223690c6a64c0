/*
 * Maps a fixed-width 268-byte DMX record to typed fields and back. Reading goes through the
 * byte-array constructors: each parse method copies its slice of the caller's array from a fixed
 * position plus the offset, decodes it with an informat, and hands the result to the matching
 * setter. Every setter stores the typed value and also encodes it with a format into the segment's
 * own buffer at the same fixed position, so a field and its bytes stay in step whether they were
 * set by parsing or by a caller. refreshBuffer replays all setters to rewrite the buffer from the
 * stored fields. No method here reads or writes bytes 0 to 7, which the FIELDS table gives to the
 * segment id and version.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

/**
 * Every data field is laid out as a two-byte tag followed by its value. Positions are hard-coded
 * three times: in FIELDS, in the parse method and in the setter. Moving, resizing or adding a
 * field therefore means editing all three and LENGTH together, or parsing and formatting will
 * disagree about where a field lives.
 */
public class DMXSegment extends Segment {

	/*
	 * Constant
	 */
	public static final String ACRONYM    = "DMX";
	/**
	 * Passed to the superclass constructor together with ACRONYM and LENGTH. It matches the
	 * eight-byte dmx_seg_id_version entry that heads FIELDS.
	 */
	public static final String ID_VERSION = "01609901";
	/**
	 * Equals the end of the last field: dmx_10byte_string_02 starts at 258 and is 10 bytes wide,
	 * and 258 + 10 = 268. The fields are contiguous, each starting where the previous one ends
	 * (for example n301Tag covers 8 to 9 and n301 starts at 10). Any change to a width must shift
	 * every later offset and this total.
	 */
	public static final int    LENGTH     = 268;

	/*
	 * Format specifications for all fields
	 */
	public static final String[] FIELDS = {
		         "0,8,dmx_seg_id_version,$CHAR8.,$CHAR8."
		, "8,2,dmx_n3_01_tag,$CHAR2.,$CHAR2."
		, "10,3,dmx_n3_01,Z3.,F3."
		, "13,2,dmx_n3_02_tag,$CHAR2.,$CHAR2."
		, "15,3,dmx_n3_02,Z3.,F3."
		, "18,2,dmx_n3_03_tag,$CHAR2.,$CHAR2."
		, "20,3,dmx_n3_03,Z3.,F3."
		, "23,2,dmx_n8_01_tag,$CHAR2.,$CHAR2."
		, "25,8,dmx_n8_01,Z8.,F8."
		, "33,2,dmx_n8_02_tag,$CHAR2.,$CHAR2."
		, "35,8,dmx_n8_02,Z8.,F8."
		, "43,2,dmx_n8_03_tag,$CHAR2.,$CHAR2."
		, "45,8,dmx_n8_03,Z8.,F8."
		, "53,2,dmx_n22_01_tag,$CHAR2.,$CHAR2."
		, "55,22,dmx_n22_01,E22.,E22."
		, "77,2,dmx_n22_02_tag,$CHAR2.,$CHAR2."
		, "79,22,dmx_n22_02,E22.,E22."
		, "101,2,dmx_n22_03_tag,$CHAR2.,$CHAR2."
		, "103,22,dmx_n22_03,E22.,E22."
		, "125,2,dmx_datetime_01_tag,$CHAR2.,$CHAR2."
		, "127,8,dmx_date_01,YYMMDDN8.,YYMMDD8."
		, "135,11,dmx_time_01,TIME11.2,TIME11.2"
		, "146,2,dmx_datetime_02_tag,$CHAR2.,$CHAR2."
		, "148,8,dmx_date_02,YYMMDDN8.,YYMMDD8."
		, "156,11,dmx_time_02,TIME11.2,TIME11.2"
		, "167,2,dmx_datetime_03_tag,$CHAR2.,$CHAR2."
		, "169,8,dmx_date_03,YYMMDDN8.,YYMMDD8."
		, "177,11,dmx_time_03,TIME11.2,TIME11.2"
		, "188,2,dmx_ind_01_tag,$CHAR2.,$CHAR2."
		, "190,1,dmx_ind_01,$CHAR1.,$CHAR1."
		, "191,2,dmx_ind_02_tag,$CHAR2.,$CHAR2."
		, "193,1,dmx_ind_02,$CHAR1.,$CHAR1."
		, "194,2,dmx_ind_03_tag,$CHAR2.,$CHAR2."
		, "196,1,dmx_ind_03,$CHAR1.,$CHAR1."
		, "197,2,dmx_ind_04_tag,$CHAR2.,$CHAR2."
		, "199,1,dmx_ind_04,$CHAR1.,$CHAR1."
		, "200,2,dmx_ind_05_tag,$CHAR2.,$CHAR2."
		, "202,1,dmx_ind_05,$CHAR1.,$CHAR1."
		, "203,2,dmx_2byte_string_01_tag,$CHAR2.,$CHAR2."
		, "205,2,dmx_2byte_string_01,$CHAR2.,$CHAR2."
		, "207,2,dmx_2byte_string_02_tag,$CHAR2.,$CHAR2."
		, "209,2,dmx_2byte_string_02,$CHAR2.,$CHAR2."
		, "211,2,dmx_2byte_string_03_tag,$CHAR2.,$CHAR2."
		, "213,2,dmx_2byte_string_03,$CHAR2.,$CHAR2."
		, "215,2,dmx_3byte_string_01_tag,$CHAR2.,$CHAR2."
		, "217,3,dmx_3byte_string_01,$CHAR3.,$CHAR3."
		, "220,2,dmx_3byte_string_02_tag,$CHAR2.,$CHAR2."
		, "222,3,dmx_3byte_string_02,$CHAR3.,$CHAR3."
		, "225,2,dmx_3byte_string_03_tag,$CHAR2.,$CHAR2."
		, "227,3,dmx_3byte_string_03,$CHAR3.,$CHAR3."
		, "230,2,dmx_5byte_string_01_tag,$CHAR2.,$CHAR2."
		, "232,5,dmx_5byte_string_01,$CHAR5.,$CHAR5."
		, "237,2,dmx_5byte_string_02_tag,$CHAR2.,$CHAR2."
		, "239,5,dmx_5byte_string_02,$CHAR5.,$CHAR5."
		, "244,2,dmx_10byte_string_01_tag,$CHAR2.,$CHAR2."
		, "246,10,dmx_10byte_string_01,$CHAR10.,$CHAR10."
		, "256,2,dmx_10byte_string_02_tag,$CHAR2.,$CHAR2."
		, "258,10,dmx_10byte_string_02,$CHAR10.,$CHAR10."
	};

	/*
	 * Fields
	 */
	
	private String n301Tag;
	/**
	 * Each value field has its own tag field, read and written just before it. The three short
	 * numeric values are held as Long because parseN301 to parseN303 truncate whatever InformatF
	 * returns.
	 */
	private Long n301;
	private String n302Tag;
	private Long n302;
	private String n303Tag;
	private Long n303;
	/**
	 * The eight-byte numeric fields follow the same Long handling as the three-byte ones, with a
	 * width of 8 instead of 3.
	 */
	private String n801Tag;
	private Long n801;
	private String n802Tag;
	private Long n802;
	private String n803Tag;
	private Long n803;
	/**
	 * The 22-byte values are kept as Double without truncation, because InformatE and FormatE
	 * exchange a Double directly.
	 */
	private String n2201Tag;
	private Double n2201;
	private String n2202Tag;
	private Double n2202;
	private String n2203Tag;
	private Double n2203;
	/**
	 * Each datetime group has one tag that covers two value fields: a java.sql.Date taking 8 bytes
	 * and a java.sql.Time taking 11 bytes. That gives each group 2 + 8 + 11 = 21 bytes, so the
	 * three groups start at 125, 146 and 167.
	 */
	private String datetime01Tag;
	private Date date01;
	private Time time01;
	private String datetime02Tag;
	private Date date02;
	private Time time02;
	private String datetime03Tag;
	private Date date03;
	private Time time03;
	/**
	 * The indicator values are single characters, so each indicator pair takes 3 bytes: 188, 191,
	 * 194, 197 and 200 for the tags.
	 */
	private String ind01Tag;
	private String ind01;
	private String ind02Tag;
	private String ind02;
	private String ind03Tag;
	private String ind03;
	private String ind04Tag;
	private String ind04;
	private String ind05Tag;
	private String ind05;
	/**
	 * The remaining strings are fixed-width character slots. A value longer or shorter than its
	 * slot is fitted by FormatCHAR on write, and the getter still returns the string exactly as it
	 * was set.
	 */
	private String dmx2byteString01Tag;
	private String dmx2byteString01;
	private String dmx2byteString02Tag;
	private String dmx2byteString02;
	private String dmx2byteString03Tag;
	private String dmx2byteString03;
	private String dmx3byteString01Tag;
	private String dmx3byteString01;
	private String dmx3byteString02Tag;
	private String dmx3byteString02;
	private String dmx3byteString03Tag;
	private String dmx3byteString03;
	private String dmx5byteString01Tag;
	private String dmx5byteString01;
	private String dmx5byteString02Tag;
	private String dmx5byteString02;
	private String dmx10byteString01Tag;
	private String dmx10byteString01;
	private String dmx10byteString02Tag;
	private String dmx10byteString02;

	/*
	 * Constructors
	 */

	public DMXSegment() {
		// The no-argument form always uses ASCII as the encoding for every later parse and format.
		this(Encoding.ASCII);
	}

	/**
	 * Builds an empty segment with no fields parsed. The fields start as null until a setter or a
	 * parse sets them.
	 */
	public DMXSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Shorthand for a record that starts at index 0 of the array.
	 */
	public DMXSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * The array must hold at least offset + 268 bytes, since the last read ends at 258 + 10. If it
	 * is shorter, System.arraycopy throws an IndexOutOfBoundsException partway through, and the
	 * fields parsed before that point have already been set.
	 */
	public DMXSegment(byte[] buffer, int offset, Encoding encoding) {
		// Runs first, as Java requires, so that the encoding the parse methods read and the buffer
		// the setters write into come from the superclass constructor before any field is decoded.
		this(encoding);


		// Fields are parsed tag first, then value, in buffer order. Each call is independent of
		// the others, so the order only affects which fields are already set if a later copy
		// fails.
		parseN301Tag(buffer,offset);
		parseN301(buffer,offset);
		parseN302Tag(buffer,offset);
		parseN302(buffer,offset);
		parseN303Tag(buffer,offset);
		parseN303(buffer,offset);
		parseN801Tag(buffer,offset);
		parseN801(buffer,offset);
		parseN802Tag(buffer,offset);
		parseN802(buffer,offset);
		parseN803Tag(buffer,offset);
		parseN803(buffer,offset);
		parseN2201Tag(buffer,offset);
		parseN2201(buffer,offset);
		parseN2202Tag(buffer,offset);
		parseN2202(buffer,offset);
		parseN2203Tag(buffer,offset);
		parseN2203(buffer,offset);
		parseDatetime01Tag(buffer,offset);
		parseDate01(buffer,offset);
		parseTime01(buffer,offset);
		parseDatetime02Tag(buffer,offset);
		parseDate02(buffer,offset);
		parseTime02(buffer,offset);
		parseDatetime03Tag(buffer,offset);
		parseDate03(buffer,offset);
		parseTime03(buffer,offset);
		parseInd01Tag(buffer,offset);
		parseInd01(buffer,offset);
		parseInd02Tag(buffer,offset);
		parseInd02(buffer,offset);
		parseInd03Tag(buffer,offset);
		parseInd03(buffer,offset);
		parseInd04Tag(buffer,offset);
		parseInd04(buffer,offset);
		parseInd05Tag(buffer,offset);
		parseInd05(buffer,offset);
		parseDmx2byteString01Tag(buffer,offset);
		parseDmx2byteString01(buffer,offset);
		parseDmx2byteString02Tag(buffer,offset);
		parseDmx2byteString02(buffer,offset);
		parseDmx2byteString03Tag(buffer,offset);
		parseDmx2byteString03(buffer,offset);
		parseDmx3byteString01Tag(buffer,offset);
		parseDmx3byteString01(buffer,offset);
		parseDmx3byteString02Tag(buffer,offset);
		parseDmx3byteString02(buffer,offset);
		parseDmx3byteString03Tag(buffer,offset);
		parseDmx3byteString03(buffer,offset);
		parseDmx5byteString01Tag(buffer,offset);
		parseDmx5byteString01(buffer,offset);
		parseDmx5byteString02Tag(buffer,offset);
		parseDmx5byteString02(buffer,offset);
		parseDmx10byteString01Tag(buffer,offset);
		parseDmx10byteString01(buffer,offset);
		parseDmx10byteString02Tag(buffer,offset);
		parseDmx10byteString02(buffer,offset);
	}

	/*
	 * Parse methods
	 */
	
	private void parseN301Tag(byte[] buffer, int offset) {
		// A fresh two-byte array isolates the slice, so the informat sees only this field's bytes
		// and not the rest of the record.
		byte[] input = new byte[2];
		// The source position adds the caller's offset. The matching setter writes at 8 with no
		// offset, because it targets the segment's own buffer rather than the caller's array.
		System.arraycopy(buffer, 8 + offset, input, 0, 2);
		
		// Uses the same encoding the setters use, so the string decoded here re-encodes to the
		// same slot width.
		String value = InformatCHAR.parse(input, encoding);
		// The setter both stores the value and re-encodes it into the segment buffer. After
		// parsing, the buffer therefore holds the formatted form of each value, not necessarily
		// the exact input bytes.
		setN301Tag(value);
	}

	/**
	 * Reads the three bytes at 10 to 12 that FIELDS declares with the F3. informat and the Z3.
	 * format.
	 */
	private void parseN301(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 10 + offset, input, 0, 3);
		
		// InformatF yields a Double, or null for input it cannot read as a number. The Long field
		// keeps only the whole part.
		Double value = InformatF.parse(input, encoding);
		// longValue truncates toward zero, so a parsed 12.7 is stored as 12 and -3.9 as -3. A null
		// from the informat stays null instead of becoming 0.
		setN301(value == null ? null : Long.valueOf(value.longValue()));
	}

	private void parseN302Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 13 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN302Tag(value);
	}

	private void parseN302(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 15 + offset, input, 0, 3);
		
		Double value = InformatF.parse(input, encoding);
		setN302(value == null ? null : Long.valueOf(value.longValue()));
	}

	private void parseN303Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 18 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN303Tag(value);
	}

	private void parseN303(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 20 + offset, input, 0, 3);
		
		Double value = InformatF.parse(input, encoding);
		setN303(value == null ? null : Long.valueOf(value.longValue()));
	}

	private void parseN801Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 23 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN801Tag(value);
	}

	/**
	 * Same steps as parseN301 but over eight bytes at 25 to 32, so values up to eight digits wide
	 * fit.
	 */
	private void parseN801(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 25 + offset, input, 0, 8);
		
		Double value = InformatF.parse(input, encoding);
		setN801(value == null ? null : Long.valueOf(value.longValue()));
	}

	private void parseN802Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 33 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN802Tag(value);
	}

	private void parseN802(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 35 + offset, input, 0, 8);
		
		Double value = InformatF.parse(input, encoding);
		setN802(value == null ? null : Long.valueOf(value.longValue()));
	}

	private void parseN803Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 43 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN803Tag(value);
	}

	private void parseN803(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 45 + offset, input, 0, 8);
		
		Double value = InformatF.parse(input, encoding);
		setN803(value == null ? null : Long.valueOf(value.longValue()));
	}

	private void parseN2201Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 53 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN2201Tag(value);
	}

	/**
	 * Reads the 22-byte E-format value at 55 to 76 and passes the Double through unchanged, with
	 * no truncation.
	 */
	private void parseN2201(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 55 + offset, input, 0, 22);
		
		// InformatE decodes the 22 bytes. Its Double, including any null, goes straight to the
		// setter.
		Double value = InformatE.parse(input, encoding);
		setN2201(value);
	}

	private void parseN2202Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 77 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN2202Tag(value);
	}

	private void parseN2202(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 79 + offset, input, 0, 22);
		
		Double value = InformatE.parse(input, encoding);
		setN2202(value);
	}

	private void parseN2203Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 101 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setN2203Tag(value);
	}

	private void parseN2203(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 103 + offset, input, 0, 22);
		
		Double value = InformatE.parse(input, encoding);
		setN2203(value);
	}

	private void parseDatetime01Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 125 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDatetime01Tag(value);
	}

	/**
	 * Reads eight bytes at 127 to 134. FIELDS names YYMMDD8. as the informat and YYMMDDN8. as the
	 * format, so reading and writing use different date layouts of the same width.
	 */
	private void parseDate01(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 127 + offset, input, 0, 8);
		
		// The date comes back as java.sql.Date, the type the field and FormatYYMMDDN work with.
		Date value = InformatYYMMDD.parse(input, encoding);
		setDate01(value);
	}

	/**
	 * The time directly follows its date at 135 and is 11 bytes wide, ending at 145. The next
	 * group's tag starts at 146.
	 */
	private void parseTime01(byte[] buffer, int offset) {
		byte[] input = new byte[11];
		System.arraycopy(buffer, 135 + offset, input, 0, 11);
		
		// TIME11.2 in FIELDS pairs with the width 11 and the 2 decimals that setTime01 passes to
		// FormatTIME.
		Time value = InformatTIME.parse(input, encoding);
		setTime01(value);
	}

	private void parseDatetime02Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 146 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDatetime02Tag(value);
	}

	private void parseDate02(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 148 + offset, input, 0, 8);
		
		Date value = InformatYYMMDD.parse(input, encoding);
		setDate02(value);
	}

	private void parseTime02(byte[] buffer, int offset) {
		byte[] input = new byte[11];
		System.arraycopy(buffer, 156 + offset, input, 0, 11);
		
		Time value = InformatTIME.parse(input, encoding);
		setTime02(value);
	}

	private void parseDatetime03Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 167 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDatetime03Tag(value);
	}

	private void parseDate03(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 169 + offset, input, 0, 8);
		
		Date value = InformatYYMMDD.parse(input, encoding);
		setDate03(value);
	}

	private void parseTime03(byte[] buffer, int offset) {
		byte[] input = new byte[11];
		System.arraycopy(buffer, 177 + offset, input, 0, 11);
		
		Time value = InformatTIME.parse(input, encoding);
		setTime03(value);
	}

	private void parseInd01Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 188 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd01Tag(value);
	}

	/**
	 * A one-byte slice at 190, right after its two-byte tag at 188 to 189.
	 */
	private void parseInd01(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 190 + offset, input, 0, 1);
		
		// InformatCHAR handles a one-byte input the same way as wider tags, returning the decoded
		// string.
		String value = InformatCHAR.parse(input, encoding);
		setInd01(value);
	}

	private void parseInd02Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 191 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd02Tag(value);
	}

	private void parseInd02(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 193 + offset, input, 0, 1);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd02(value);
	}

	private void parseInd03Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 194 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd03Tag(value);
	}

	private void parseInd03(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 196 + offset, input, 0, 1);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd03(value);
	}

	private void parseInd04Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 197 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd04Tag(value);
	}

	private void parseInd04(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 199 + offset, input, 0, 1);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd04(value);
	}

	private void parseInd05Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 200 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd05Tag(value);
	}

	private void parseInd05(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 202 + offset, input, 0, 1);
		
		String value = InformatCHAR.parse(input, encoding);
		setInd05(value);
	}

	private void parseDmx2byteString01Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 203 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx2byteString01Tag(value);
	}

	private void parseDmx2byteString01(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 205 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx2byteString01(value);
	}

	private void parseDmx2byteString02Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 207 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx2byteString02Tag(value);
	}

	private void parseDmx2byteString02(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 209 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx2byteString02(value);
	}

	private void parseDmx2byteString03Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 211 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx2byteString03Tag(value);
	}

	private void parseDmx2byteString03(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 213 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx2byteString03(value);
	}

	private void parseDmx3byteString01Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 215 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx3byteString01Tag(value);
	}

	/**
	 * The three-byte strings are read like the tags, only wider. This one covers 217 to 219.
	 */
	private void parseDmx3byteString01(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 217 + offset, input, 0, 3);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx3byteString01(value);
	}

	private void parseDmx3byteString02Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 220 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx3byteString02Tag(value);
	}

	private void parseDmx3byteString02(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 222 + offset, input, 0, 3);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx3byteString02(value);
	}

	private void parseDmx3byteString03Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 225 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx3byteString03Tag(value);
	}

	private void parseDmx3byteString03(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 227 + offset, input, 0, 3);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx3byteString03(value);
	}

	private void parseDmx5byteString01Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 230 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx5byteString01Tag(value);
	}

	/**
	 * A five-byte character slice at 232 to 236.
	 */
	private void parseDmx5byteString01(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 232 + offset, input, 0, 5);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx5byteString01(value);
	}

	private void parseDmx5byteString02Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 237 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx5byteString02Tag(value);
	}

	private void parseDmx5byteString02(byte[] buffer, int offset) {
		byte[] input = new byte[5];
		System.arraycopy(buffer, 239 + offset, input, 0, 5);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx5byteString02(value);
	}

	private void parseDmx10byteString01Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 244 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx10byteString01Tag(value);
	}

	private void parseDmx10byteString01(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 246 + offset, input, 0, 10);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx10byteString01(value);
	}

	private void parseDmx10byteString02Tag(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 256 + offset, input, 0, 2);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx10byteString02Tag(value);
	}

	/**
	 * The last field in the record, at 258 to 267. Its end is the LENGTH boundary, so any new
	 * field would push LENGTH past 268.
	 */
	private void parseDmx10byteString02(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 258 + offset, input, 0, 10);
		
		String value = InformatCHAR.parse(input, encoding);
		setDmx10byteString02(value);
	}

	/*
	 * Format method
	 */
	
	protected void refreshBuffer() {
		// Calls each of the 57 data setters with the value it already holds. Every setter
		// re-encodes its field into the buffer, so this rewrites bytes 8 to 267 from the current
		// fields, in the same tag-then-value order as parsing. Bytes 0 to 7 are not touched.
		setN301Tag(n301Tag);
		setN301(n301);
		setN302Tag(n302Tag);
		setN302(n302);
		setN303Tag(n303Tag);
		setN303(n303);
		setN801Tag(n801Tag);
		setN801(n801);
		setN802Tag(n802Tag);
		setN802(n802);
		setN803Tag(n803Tag);
		setN803(n803);
		setN2201Tag(n2201Tag);
		setN2201(n2201);
		setN2202Tag(n2202Tag);
		setN2202(n2202);
		setN2203Tag(n2203Tag);
		setN2203(n2203);
		setDatetime01Tag(datetime01Tag);
		// A date and its time are written as separate calls, so a null date does not stop its time
		// from being written, and the reverse is also true.
		setDate01(date01);
		setTime01(time01);
		setDatetime02Tag(datetime02Tag);
		setDate02(date02);
		setTime02(time02);
		setDatetime03Tag(datetime03Tag);
		setDate03(date03);
		setTime03(time03);
		setInd01Tag(ind01Tag);
		setInd01(ind01);
		setInd02Tag(ind02Tag);
		setInd02(ind02);
		setInd03Tag(ind03Tag);
		setInd03(ind03);
		setInd04Tag(ind04Tag);
		setInd04(ind04);
		setInd05Tag(ind05Tag);
		setInd05(ind05);
		setDmx2byteString01Tag(dmx2byteString01Tag);
		setDmx2byteString01(dmx2byteString01);
		setDmx2byteString02Tag(dmx2byteString02Tag);
		setDmx2byteString02(dmx2byteString02);
		setDmx2byteString03Tag(dmx2byteString03Tag);
		setDmx2byteString03(dmx2byteString03);
		setDmx3byteString01Tag(dmx3byteString01Tag);
		setDmx3byteString01(dmx3byteString01);
		setDmx3byteString02Tag(dmx3byteString02Tag);
		setDmx3byteString02(dmx3byteString02);
		setDmx3byteString03Tag(dmx3byteString03Tag);
		setDmx3byteString03(dmx3byteString03);
		setDmx5byteString01Tag(dmx5byteString01Tag);
		setDmx5byteString01(dmx5byteString01);
		setDmx5byteString02Tag(dmx5byteString02Tag);
		setDmx5byteString02(dmx5byteString02);
		setDmx10byteString01Tag(dmx10byteString01Tag);
		setDmx10byteString01(dmx10byteString01);
		setDmx10byteString02Tag(dmx10byteString02Tag);
		setDmx10byteString02(dmx10byteString02);
	}

	/*
	 * Getters & Setters
	 */
	public String getN301Tag() {
		return n301Tag;
	}

	/**
	 * The setter writes through to the buffer on every call. There is no separate step to flush a
	 * change before the buffer is used.
	 */
	public void setN301Tag(String n301Tag) {
		// Assigned before formatting because the format step reads the value back through the
		// getter. A subclass that overrides the getter would change what gets written.
		this.n301Tag = n301Tag;
		
		// FormatCHAR fits the value to exactly 2 bytes, which is the number of bytes the copy
		// below takes.
		byte[] value = FormatCHAR.format(getN301Tag(), 2, encoding);
		// Writes at the fixed position 8, with no offset, into the buffer this segment owns. The
		// caller's parse array is never written to.
		System.arraycopy(value, 0, buffer, 8, 2);
	}

	public Long getN301() {
		return n301;
	}

	/**
	 * Stores the Long as given, with no range check. FormatZ is what fits it into three
	 * characters.
	 */
	public void setN301(Long n301) {
		this.n301 = n301;
		
		// FormatZ. with width 3 produces the three bytes that parseN301 later reads back with
		// InformatF.
		byte[] value = FormatZ.format(getN301(), 3, encoding);
		// Fills bytes 10 to 12, between the tag at 8 to 9 and the next tag at 13.
		System.arraycopy(value, 0, buffer, 10, 3);
	}

	public String getN302Tag() {
		return n302Tag;
	}

	public void setN302Tag(String n302Tag) {
		this.n302Tag = n302Tag;
		
		byte[] value = FormatCHAR.format(getN302Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 13, 2);
	}

	public Long getN302() {
		return n302;
	}

	public void setN302(Long n302) {
		this.n302 = n302;
		
		byte[] value = FormatZ.format(getN302(), 3, encoding);
		System.arraycopy(value, 0, buffer, 15, 3);
	}

	public String getN303Tag() {
		return n303Tag;
	}

	public void setN303Tag(String n303Tag) {
		this.n303Tag = n303Tag;
		
		byte[] value = FormatCHAR.format(getN303Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 18, 2);
	}

	public Long getN303() {
		return n303;
	}

	public void setN303(Long n303) {
		this.n303 = n303;
		
		byte[] value = FormatZ.format(getN303(), 3, encoding);
		System.arraycopy(value, 0, buffer, 20, 3);
	}

	public String getN801Tag() {
		return n801Tag;
	}

	public void setN801Tag(String n801Tag) {
		this.n801Tag = n801Tag;
		
		byte[] value = FormatCHAR.format(getN801Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 23, 2);
	}

	public Long getN801() {
		return n801;
	}

	/**
	 * Same as setN301 but eight characters wide, written at 25 to 32.
	 */
	public void setN801(Long n801) {
		this.n801 = n801;
		
		byte[] value = FormatZ.format(getN801(), 8, encoding);
		System.arraycopy(value, 0, buffer, 25, 8);
	}

	public String getN802Tag() {
		return n802Tag;
	}

	public void setN802Tag(String n802Tag) {
		this.n802Tag = n802Tag;
		
		byte[] value = FormatCHAR.format(getN802Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 33, 2);
	}

	public Long getN802() {
		return n802;
	}

	public void setN802(Long n802) {
		this.n802 = n802;
		
		byte[] value = FormatZ.format(getN802(), 8, encoding);
		System.arraycopy(value, 0, buffer, 35, 8);
	}

	public String getN803Tag() {
		return n803Tag;
	}

	public void setN803Tag(String n803Tag) {
		this.n803Tag = n803Tag;
		
		byte[] value = FormatCHAR.format(getN803Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 43, 2);
	}

	public Long getN803() {
		return n803;
	}

	public void setN803(Long n803) {
		this.n803 = n803;
		
		byte[] value = FormatZ.format(getN803(), 8, encoding);
		System.arraycopy(value, 0, buffer, 45, 8);
	}

	public String getN2201Tag() {
		return n2201Tag;
	}

	public void setN2201Tag(String n2201Tag) {
		this.n2201Tag = n2201Tag;
		
		byte[] value = FormatCHAR.format(getN2201Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 53, 2);
	}

	public Double getN2201() {
		return n2201;
	}

	/**
	 * The Double is stored as given. Its 22-byte text is produced by FormatE.
	 */
	public void setN2201(Double n2201) {
		this.n2201 = n2201;
		
		// FormatE renders the Double in 22 bytes, matching the E22. entry in FIELDS for both
		// directions.
		byte[] value = FormatE.format(getN2201(), 22, encoding);
		// Fills 55 to 76. The next tag follows at 77.
		System.arraycopy(value, 0, buffer, 55, 22);
	}

	public String getN2202Tag() {
		return n2202Tag;
	}

	public void setN2202Tag(String n2202Tag) {
		this.n2202Tag = n2202Tag;
		
		byte[] value = FormatCHAR.format(getN2202Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 77, 2);
	}

	public Double getN2202() {
		return n2202;
	}

	public void setN2202(Double n2202) {
		this.n2202 = n2202;
		
		byte[] value = FormatE.format(getN2202(), 22, encoding);
		System.arraycopy(value, 0, buffer, 79, 22);
	}

	public String getN2203Tag() {
		return n2203Tag;
	}

	public void setN2203Tag(String n2203Tag) {
		this.n2203Tag = n2203Tag;
		
		byte[] value = FormatCHAR.format(getN2203Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 101, 2);
	}

	public Double getN2203() {
		return n2203;
	}

	public void setN2203(Double n2203) {
		this.n2203 = n2203;
		
		byte[] value = FormatE.format(getN2203(), 22, encoding);
		System.arraycopy(value, 0, buffer, 103, 22);
	}

	public String getDatetime01Tag() {
		return datetime01Tag;
	}

	public void setDatetime01Tag(String datetime01Tag) {
		this.datetime01Tag = datetime01Tag;
		
		byte[] value = FormatCHAR.format(getDatetime01Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 125, 2);
	}

	public Date getDate01() {
		return date01;
	}

	/**
	 * Formats with YYMMDDN, while parseDate01 reads with YYMMDD. Both use eight bytes at 127, so
	 * the slot width is the same in each direction.
	 */
	public void setDate01(Date date01) {
		this.date01 = date01;
		
		// The width 8 here must match the eight bytes read by parseDate01 and copied below.
		byte[] value = FormatYYMMDDN.format(getDate01(), 8, encoding);
		System.arraycopy(value, 0, buffer, 127, 8);
	}

	public Time getTime01() {
		return time01;
	}

	/**
	 * Writes the time into the 11 bytes at 135 to 145 that follow the date.
	 */
	public void setTime01(Time time01) {
		this.time01 = time01;
		
		// The arguments 11 and 2 are the width and decimal count from TIME11.2. The width must
		// equal the 11 bytes copied below.
		byte[] value = FormatTIME.format(getTime01(), 11, 2, encoding);
		System.arraycopy(value, 0, buffer, 135, 11);
	}

	public String getDatetime02Tag() {
		return datetime02Tag;
	}

	public void setDatetime02Tag(String datetime02Tag) {
		this.datetime02Tag = datetime02Tag;
		
		byte[] value = FormatCHAR.format(getDatetime02Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 146, 2);
	}

	public Date getDate02() {
		return date02;
	}

	public void setDate02(Date date02) {
		this.date02 = date02;
		
		byte[] value = FormatYYMMDDN.format(getDate02(), 8, encoding);
		System.arraycopy(value, 0, buffer, 148, 8);
	}

	public Time getTime02() {
		return time02;
	}

	public void setTime02(Time time02) {
		this.time02 = time02;
		
		byte[] value = FormatTIME.format(getTime02(), 11, 2, encoding);
		System.arraycopy(value, 0, buffer, 156, 11);
	}

	public String getDatetime03Tag() {
		return datetime03Tag;
	}

	public void setDatetime03Tag(String datetime03Tag) {
		this.datetime03Tag = datetime03Tag;
		
		byte[] value = FormatCHAR.format(getDatetime03Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 167, 2);
	}

	public Date getDate03() {
		return date03;
	}

	public void setDate03(Date date03) {
		this.date03 = date03;
		
		byte[] value = FormatYYMMDDN.format(getDate03(), 8, encoding);
		System.arraycopy(value, 0, buffer, 169, 8);
	}

	public Time getTime03() {
		return time03;
	}

	public void setTime03(Time time03) {
		this.time03 = time03;
		
		byte[] value = FormatTIME.format(getTime03(), 11, 2, encoding);
		System.arraycopy(value, 0, buffer, 177, 11);
	}

	public String getInd01Tag() {
		return ind01Tag;
	}

	public void setInd01Tag(String ind01Tag) {
		this.ind01Tag = ind01Tag;
		
		byte[] value = FormatCHAR.format(getInd01Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 188, 2);
	}

	public String getInd01() {
		return ind01;
	}

	/**
	 * Indicators are formatted into a single byte at 190. FormatCHAR decides how a longer or empty
	 * string is fitted to it.
	 */
	public void setInd01(String ind01) {
		this.ind01 = ind01;
		
		// Width 1 here and the copy length 1 below must stay equal, or the copy reads past or
		// short of the formatted array.
		byte[] value = FormatCHAR.format(getInd01(), 1, encoding);
		System.arraycopy(value, 0, buffer, 190, 1);
	}

	public String getInd02Tag() {
		return ind02Tag;
	}

	public void setInd02Tag(String ind02Tag) {
		this.ind02Tag = ind02Tag;
		
		byte[] value = FormatCHAR.format(getInd02Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 191, 2);
	}

	public String getInd02() {
		return ind02;
	}

	public void setInd02(String ind02) {
		this.ind02 = ind02;
		
		byte[] value = FormatCHAR.format(getInd02(), 1, encoding);
		System.arraycopy(value, 0, buffer, 193, 1);
	}

	public String getInd03Tag() {
		return ind03Tag;
	}

	public void setInd03Tag(String ind03Tag) {
		this.ind03Tag = ind03Tag;
		
		byte[] value = FormatCHAR.format(getInd03Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 194, 2);
	}

	public String getInd03() {
		return ind03;
	}

	public void setInd03(String ind03) {
		this.ind03 = ind03;
		
		byte[] value = FormatCHAR.format(getInd03(), 1, encoding);
		System.arraycopy(value, 0, buffer, 196, 1);
	}

	public String getInd04Tag() {
		return ind04Tag;
	}

	public void setInd04Tag(String ind04Tag) {
		this.ind04Tag = ind04Tag;
		
		byte[] value = FormatCHAR.format(getInd04Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 197, 2);
	}

	public String getInd04() {
		return ind04;
	}

	public void setInd04(String ind04) {
		this.ind04 = ind04;
		
		byte[] value = FormatCHAR.format(getInd04(), 1, encoding);
		System.arraycopy(value, 0, buffer, 199, 1);
	}

	public String getInd05Tag() {
		return ind05Tag;
	}

	public void setInd05Tag(String ind05Tag) {
		this.ind05Tag = ind05Tag;
		
		byte[] value = FormatCHAR.format(getInd05Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 200, 2);
	}

	public String getInd05() {
		return ind05;
	}

	public void setInd05(String ind05) {
		this.ind05 = ind05;
		
		byte[] value = FormatCHAR.format(getInd05(), 1, encoding);
		System.arraycopy(value, 0, buffer, 202, 1);
	}

	public String getDmx2byteString01Tag() {
		return dmx2byteString01Tag;
	}

	public void setDmx2byteString01Tag(String dmx2byteString01Tag) {
		this.dmx2byteString01Tag = dmx2byteString01Tag;
		
		byte[] value = FormatCHAR.format(getDmx2byteString01Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 203, 2);
	}

	public String getDmx2byteString01() {
		return dmx2byteString01;
	}

	/**
	 * The value's width equals its tag's width here, both 2 bytes, so the pair spans 203 to 206.
	 */
	public void setDmx2byteString01(String dmx2byteString01) {
		this.dmx2byteString01 = dmx2byteString01;
		
		byte[] value = FormatCHAR.format(getDmx2byteString01(), 2, encoding);
		System.arraycopy(value, 0, buffer, 205, 2);
	}

	public String getDmx2byteString02Tag() {
		return dmx2byteString02Tag;
	}

	public void setDmx2byteString02Tag(String dmx2byteString02Tag) {
		this.dmx2byteString02Tag = dmx2byteString02Tag;
		
		byte[] value = FormatCHAR.format(getDmx2byteString02Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 207, 2);
	}

	public String getDmx2byteString02() {
		return dmx2byteString02;
	}

	public void setDmx2byteString02(String dmx2byteString02) {
		this.dmx2byteString02 = dmx2byteString02;
		
		byte[] value = FormatCHAR.format(getDmx2byteString02(), 2, encoding);
		System.arraycopy(value, 0, buffer, 209, 2);
	}

	public String getDmx2byteString03Tag() {
		return dmx2byteString03Tag;
	}

	public void setDmx2byteString03Tag(String dmx2byteString03Tag) {
		this.dmx2byteString03Tag = dmx2byteString03Tag;
		
		byte[] value = FormatCHAR.format(getDmx2byteString03Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 211, 2);
	}

	public String getDmx2byteString03() {
		return dmx2byteString03;
	}

	public void setDmx2byteString03(String dmx2byteString03) {
		this.dmx2byteString03 = dmx2byteString03;
		
		byte[] value = FormatCHAR.format(getDmx2byteString03(), 2, encoding);
		System.arraycopy(value, 0, buffer, 213, 2);
	}

	public String getDmx3byteString01Tag() {
		return dmx3byteString01Tag;
	}

	public void setDmx3byteString01Tag(String dmx3byteString01Tag) {
		this.dmx3byteString01Tag = dmx3byteString01Tag;
		
		byte[] value = FormatCHAR.format(getDmx3byteString01Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 215, 2);
	}

	public String getDmx3byteString01() {
		return dmx3byteString01;
	}

	/**
	 * The value is three bytes at 217 to 219, one wider than its two-byte tag at 215.
	 */
	public void setDmx3byteString01(String dmx3byteString01) {
		this.dmx3byteString01 = dmx3byteString01;
		
		byte[] value = FormatCHAR.format(getDmx3byteString01(), 3, encoding);
		System.arraycopy(value, 0, buffer, 217, 3);
	}

	public String getDmx3byteString02Tag() {
		return dmx3byteString02Tag;
	}

	public void setDmx3byteString02Tag(String dmx3byteString02Tag) {
		this.dmx3byteString02Tag = dmx3byteString02Tag;
		
		byte[] value = FormatCHAR.format(getDmx3byteString02Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 220, 2);
	}

	public String getDmx3byteString02() {
		return dmx3byteString02;
	}

	public void setDmx3byteString02(String dmx3byteString02) {
		this.dmx3byteString02 = dmx3byteString02;
		
		byte[] value = FormatCHAR.format(getDmx3byteString02(), 3, encoding);
		System.arraycopy(value, 0, buffer, 222, 3);
	}

	public String getDmx3byteString03Tag() {
		return dmx3byteString03Tag;
	}

	public void setDmx3byteString03Tag(String dmx3byteString03Tag) {
		this.dmx3byteString03Tag = dmx3byteString03Tag;
		
		byte[] value = FormatCHAR.format(getDmx3byteString03Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 225, 2);
	}

	public String getDmx3byteString03() {
		return dmx3byteString03;
	}

	public void setDmx3byteString03(String dmx3byteString03) {
		this.dmx3byteString03 = dmx3byteString03;
		
		byte[] value = FormatCHAR.format(getDmx3byteString03(), 3, encoding);
		System.arraycopy(value, 0, buffer, 227, 3);
	}

	public String getDmx5byteString01Tag() {
		return dmx5byteString01Tag;
	}

	public void setDmx5byteString01Tag(String dmx5byteString01Tag) {
		this.dmx5byteString01Tag = dmx5byteString01Tag;
		
		byte[] value = FormatCHAR.format(getDmx5byteString01Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 230, 2);
	}

	public String getDmx5byteString01() {
		return dmx5byteString01;
	}

	/**
	 * Formats to five bytes at 232 to 236.
	 */
	public void setDmx5byteString01(String dmx5byteString01) {
		this.dmx5byteString01 = dmx5byteString01;
		
		byte[] value = FormatCHAR.format(getDmx5byteString01(), 5, encoding);
		System.arraycopy(value, 0, buffer, 232, 5);
	}

	public String getDmx5byteString02Tag() {
		return dmx5byteString02Tag;
	}

	public void setDmx5byteString02Tag(String dmx5byteString02Tag) {
		this.dmx5byteString02Tag = dmx5byteString02Tag;
		
		byte[] value = FormatCHAR.format(getDmx5byteString02Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 237, 2);
	}

	public String getDmx5byteString02() {
		return dmx5byteString02;
	}

	public void setDmx5byteString02(String dmx5byteString02) {
		this.dmx5byteString02 = dmx5byteString02;
		
		byte[] value = FormatCHAR.format(getDmx5byteString02(), 5, encoding);
		System.arraycopy(value, 0, buffer, 239, 5);
	}

	public String getDmx10byteString01Tag() {
		return dmx10byteString01Tag;
	}

	public void setDmx10byteString01Tag(String dmx10byteString01Tag) {
		this.dmx10byteString01Tag = dmx10byteString01Tag;
		
		byte[] value = FormatCHAR.format(getDmx10byteString01Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 244, 2);
	}

	public String getDmx10byteString01() {
		return dmx10byteString01;
	}

	/**
	 * Formats to ten bytes at 246 to 255. The next tag starts at 256.
	 */
	public void setDmx10byteString01(String dmx10byteString01) {
		this.dmx10byteString01 = dmx10byteString01;
		
		byte[] value = FormatCHAR.format(getDmx10byteString01(), 10, encoding);
		System.arraycopy(value, 0, buffer, 246, 10);
	}

	public String getDmx10byteString02Tag() {
		return dmx10byteString02Tag;
	}

	public void setDmx10byteString02Tag(String dmx10byteString02Tag) {
		this.dmx10byteString02Tag = dmx10byteString02Tag;
		
		byte[] value = FormatCHAR.format(getDmx10byteString02Tag(), 2, encoding);
		System.arraycopy(value, 0, buffer, 256, 2);
	}

	public String getDmx10byteString02() {
		return dmx10byteString02;
	}

	/**
	 * The final write reaches byte 267, the last byte of a 268-byte segment.
	 */
	public void setDmx10byteString02(String dmx10byteString02) {
		this.dmx10byteString02 = dmx10byteString02;
		
		// Width 10, and the copy below takes exactly these 10 bytes into 258 to 267.
		byte[] value = FormatCHAR.format(getDmx10byteString02(), 10, encoding);
		System.arraycopy(value, 0, buffer, 258, 10);
	}

	/*
	 * Get Sort Order
	 */
	protected int getSortOrder() {
		// The sort position is the index of the DMX constant in Transaction.SEGMENT_TYPES, so this
		// segment's rank follows that enum rather than any value set here.
		return Transaction.SEGMENT_TYPES.DMX.getIndex();
	}

	/*
	 * Get Segment Type
	 */
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// Returns the same DMX constant whose index getSortOrder uses, so the type and the sort
		// order always agree.
		return Transaction.SEGMENT_TYPES.DMX;
	}	
}
