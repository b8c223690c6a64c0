/*
 * Maps a fixed-width 282-byte RRR segment record to typed Java fields and back. Reading starts in
 * the byte-array constructor. After the base segment is set up, one private parse method per field
 * copies that field's slice from the caller's array at the given offset. It decodes the slice with
 * a CHAR, F, YYMMDD or TIME informat and passes the result to the matching public setter. Every
 * setter stores the value and re-encodes it with a CHAR, Z, YYMMDDN or TIME format into the
 * inherited buffer at the field's fixed position, so field and buffer stay in step after each
 * call. refreshBuffer replays all setters with the stored values, and the two overrides report the
 * segment's type and its sort position within a Transaction.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

/**
 * This class defines the interface for a <code>RRR</code> segment.
 */
//@formatter:off
public class RRRSegment extends Segment {

	/**
	 * Three-letter acronym handed to the base Segment constructor together with the id/version
	 * string and the record length.
	 */
	public static final String ACRONYM = "RRR";
	/**
	 * Value for the first eight bytes of the record, matching the rrr_seg_id_version entry at
	 * offset 0 in FIELDS. No parse method or setter in this class reads or writes bytes 0 to 7, so
	 * only the base constructor receives it.
	 */
	public static final String ID_VERSION = "01000003";
	/**
	 * Total record width in bytes. It equals the end of the last FIELDS entry: rrr_prelim_dec_info
	 * starts at 278 and is 4 wide, and 278 + 4 = 282. It is also the furthest any parse method
	 * reads past the start offset.
	 */
	public static final int LENGTH = 282;
	
	/**
	 * Layout table with one comma-separated entry per field: byte offset, byte length, field name,
	 * output format, input informat. For example, "36,3,rrr_score_1,Z3.,F3." puts score 1 at bytes
	 * 36 to 38, writes it with FormatZ and reads it with InformatF. These numbers are repeated
	 * literally in the parse methods and setters below, so a layout change must be made in all
	 * three places. The ranges are contiguous and do not overlap: each entry starts where the
	 * previous one ends.
	 */
	public static final String[] FIELDS = {
		"0,8,rrr_seg_id_version,$CHAR8.,$CHAR8.",
		"8,4,rrr_service,$CHAR4.,$CHAR4.",
		"12,8,rrr_model_package_id,$CHAR8.,$CHAR8.",
		"20,4,rrr_release_version,$CHAR4.,$CHAR4.",
		"24,8,rrr_model_id_1,$CHAR8.,$CHAR8.",
		"32,4,rrr_model_version_1,$CHAR4.,$CHAR4.",
		"36,3,rrr_score_1,Z3.,F3.",
		"39,3,rrr_sup_score_1,Z3.,F3.",
		"42,4,rrr_model_trace_1,$CHAR4.,$CHAR4.",
		"46,4,rrr_risk_reason1_1,Z4.,F4.",
		"50,4,rrr_risk_reason2_1,Z4.,F4.",
		"54,4,rrr_risk_reason3_1,Z4.,F4.",
		"58,4,rrr_oper_reason1_1,Z4.,F4.",
		"62,4,rrr_oper_reason2_1,Z4.,F4.",
		"66,4,rrr_oper_reason3_1,Z4.,F4.",
		"70,8,rrr_model_id_2,$CHAR8.,$CHAR8.",
		"78,4,rrr_model_version_2,$CHAR4.,$CHAR4.",
		"82,3,rrr_score_2,Z3.,F3.",
		"85,3,rrr_sup_score_2,Z3.,F3.",
		"88,4,rrr_model_trace_2,$CHAR4.,$CHAR4.",
		"92,4,rrr_risk_reason1_2,Z4.,F4.",
		"96,4,rrr_risk_reason2_2,Z4.,F4.",
		"100,4,rrr_risk_reason3_2,Z4.,F4.",
		"104,8,rrr_model_id_3,$CHAR8.,$CHAR8.",
		"112,4,rrr_model_version_3,$CHAR4.,$CHAR4.",
		"116,3,rrr_score_3,Z3.,F3.",
		"119,3,rrr_sup_score_3,Z3.,F3.",
		"122,4,rrr_model_trace_3,$CHAR4.,$CHAR4.",
		"126,4,rrr_risk_reason1_3,Z4.,F4.",
		"130,4,rrr_risk_reason2_3,Z4.,F4.",
		"134,4,rrr_risk_reason3_3,Z4.,F4.",
		"138,8,rrr_model_id_4,$CHAR8.,$CHAR8.",
		"146,4,rrr_model_version_4,$CHAR4.,$CHAR4.",
		"150,3,rrr_score_4,Z3.,F3.",
		"153,3,rrr_sup_score_4,Z3.,F3.",
		"156,4,rrr_model_trace_4,$CHAR4.,$CHAR4.",
		"160,4,rrr_risk_reason1_4,Z4.,F4.",
		"164,4,rrr_risk_reason2_4,Z4.,F4.",
		"168,4,rrr_risk_reason3_4,Z4.,F4.",
		"172,1,rrr_prelim_dec_code,$CHAR1.,$CHAR1.",
		"173,4,rrr_action_info,$CHAR4.,$CHAR4.",
		"177,8,rrr_dnd_date,YYMMDDN8.,YYMMDD8.",
		"185,8,rrr_dnd_time,TIME8.,TIME8.",
		"193,8,rrr_action_until_date,YYMMDDN8.,YYMMDD8.",
		"201,8,rrr_action_until_time,TIME8.,TIME8.",
		"209,2,rrr_count,$CHAR2.,$CHAR2.",
		"211,1,rrr_action_code,$CHAR1.,$CHAR1.",
		"212,4,rrr_script_1,$CHAR4.,$CHAR4.",
		"216,4,rrr_script_2,$CHAR4.,$CHAR4.",
		"220,4,rrr_script_3,$CHAR4.,$CHAR4.",
		"224,4,rrr_script_4,$CHAR4.,$CHAR4.",
		"228,1,rrr_create_alert_ind,$CHAR1.,$CHAR1.",
		"229,4,rrr_sys_rtn_code,$CHAR4.,$CHAR4.",
		"233,4,rrr_sys_err_code,$CHAR4.,$CHAR4.",
		"237,4,rrr_sys_err_info1,$CHAR4.,$CHAR4.",
		"241,4,rrr_sys_err_info2,$CHAR4.,$CHAR4.",
		"245,4,rrr_mod_rtn_code,$CHAR4.,$CHAR4.",
		"249,4,rrr_mod_err_code,$CHAR4.,$CHAR4.",
		"253,4,rrr_mod_err_info1,$CHAR4.,$CHAR4.",
		"257,4,rrr_mod_err_info2,$CHAR4.,$CHAR4.",
		"261,1,rrr_process_ind,$CHAR1.,$CHAR1.",
		"262,8,rrr_prelim_dec_until_date,YYMMDDN8.,YYMMDD8.",
		"270,8,rrr_prelim_dec_until_time,TIME8.,TIME8.",
		"278,4,rrr_prelim_dec_info,$CHAR4.,$CHAR4."
	};
	//@formatter:on

	private String service;
	/**
	 * Decoded values of the record, one per FIELDS entry after the id/version. A field is null
	 * until its setter or parse method runs, or when an informat yields null. Only the setters
	 * assign these fields; the setters also encode each value into the buffer.
	 */
	private String modelPackageId;
	private String releaseVersion;
	private String modelId1;
	private String modelVersion1;
	/**
	 * Numeric fields are held as Long. They are read through InformatF as Double, truncated by
	 * longValue, and written back with FormatZ at width 3 for scores and width 4 for reason codes.
	 */
	private Long score1;
	private Long supScore1;
	private String modelTrace1;
	/**
	 * Name suffixes follow the FIELDS names with the underscores removed: riskReason21 is
	 * rrr_risk_reason2_1, reason slot 2 of model block 1, stored at bytes 50 to 53.
	 */
	private Long riskReason11;
	private Long riskReason21;
	private Long riskReason31;
	/**
	 * Only model block 1 carries the three operator reason fields. Blocks 2 to 4 have just the
	 * three risk reasons, which is why block 1 is 46 bytes wide (24 to 69) and the others 34 bytes
	 * wide.
	 */
	private Long operReason11;
	private Long operReason21;
	private Long operReason31;
	private String modelId2;
	private String modelVersion2;
	private Long score2;
	private Long supScore2;
	private String modelTrace2;
	private Long riskReason12;
	private Long riskReason22;
	private Long riskReason32;
	private String modelId3;
	private String modelVersion3;
	private Long score3;
	private Long supScore3;
	private String modelTrace3;
	private Long riskReason13;
	private Long riskReason23;
	private Long riskReason33;
	private String modelId4;
	private String modelVersion4;
	private Long score4;
	private Long supScore4;
	private String modelTrace4;
	private Long riskReason14;
	private Long riskReason24;
	private Long riskReason34;
	private String prelimDecCode;
	private String actionInfo;
	/**
	 * Date and time fields use java.sql.Date and java.sql.Time, each occupying 8 bytes in the
	 * record.
	 */
	private Date   dndDate;
	private Time   dndTime;
	private Date   actionUntilDate;
	private Time   actionUntilTime;
	/**
	 * Kept as two characters of text rather than a number: it is read with InformatCHAR and
	 * written with FormatCHAR, so no numeric conversion or range check is applied.
	 */
	private String count;
	private String actionCode;
	private String script1;
	private String script2;
	private String script3;
	private String script4;
	private String createAlertInd;
	private String sysRtnCode;
	private String sysErrCode;
	private String sysErrInfo1;
	private String sysErrInfo2;
	private String modRtnCode;
	private String modErrCode;
	private String modErrInfo1;
	private String modErrInfo2;
	private String processInd;
	private Date   prelimDecUntilDate;
	private Time   prelimDecUntilTime;
	private String prelimDecInfo;

	/**
	 * Constructor creates a new empty segment with ASCII encoding.
	 */
	public RRRSegment() {
		// The no-argument form fixes the encoding to ASCII. Every later format and informat call
		// uses the encoding chosen here.
		this(Encoding.ASCII);
	}

	/**
	 * Constructor creates a new empty segment with the specified encoding.
	 *
	 * @param encoding the encoding for the new segment.
	 */
	public RRRSegment(final Encoding encoding) {
		// The id/version, acronym and 282-byte length go to the base segment. The parsing
		// constructor depends on this call running first, because its parse methods immediately
		// call setters that write into the inherited buffer using the inherited encoding.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Constructor that parses and decodes the segment contained within the specified
	 * <code>buffer</code> assuming the segment starts at the beginning of the <code>buffer</code>.
	 *
	 * @param buffer the byte array containing the segment to parse and decode.
	 * @param encoding the encoding for the new segment.
	 */
	public RRRSegment(final byte[] buffer, Encoding encoding) {
		// Assumes the record begins at index 0 of the array. The array still needs at least 282
		// bytes.
		this(buffer, 0, encoding);
	}

	/**
	 * Constructor that parses and decodes the segment contained within the specified <code>buffer</code>
	 * starting at the specified <code>offset</code>.
	 *
	 * @param buffer the byte array containing the segment to parse and decode.
	 * @param offset the offset within <code>buffer</code> where the segment starts.
	 * @param encoding the encoding for the new segment.
	 */
	public RRRSegment(final byte[] buffer, final int offset, Encoding encoding) {
		// Base setup must happen before parsing; see the encoding constructor. The caller's array
		// is only read. All decoded values are re-encoded into this segment's own buffer, not
		// copied byte for byte.
		this(encoding);

		// The parse steps read disjoint slices from offset + 8 up to offset + 281, so their order
		// does not affect the result. The array must hold at least offset + 282 bytes; otherwise
		// System.arraycopy throws IndexOutOfBoundsException partway through, and the fields parsed
		// so far are already set.
		parseService(buffer, offset);
		parseModelPackageId(buffer, offset);
		parseReleaseVersion(buffer, offset);
		parseModelId1(buffer, offset);
		parseModelVersion1(buffer, offset);
		// Scores go through InformatF and are truncated to Long; see parseScore1.
		parseScore1(buffer, offset);
		parseSupScore1(buffer, offset);
		parseModelTrace1(buffer, offset);
		parseRiskReason11(buffer, offset);
		parseRiskReason21(buffer, offset);
		parseRiskReason31(buffer, offset);
		parseOperReason11(buffer, offset);
		parseOperReason21(buffer, offset);
		parseOperReason31(buffer, offset);
		// Model block 2 starts at byte 70, directly after operator reason 3 of block 1, and has no
		// operator reasons.
		parseModelId2(buffer, offset);
		parseModelVersion2(buffer, offset);
		parseScore2(buffer, offset);
		parseSupScore2(buffer, offset);
		parseModelTrace2(buffer, offset);
		parseRiskReason12(buffer, offset);
		parseRiskReason22(buffer, offset);
		parseRiskReason32(buffer, offset);
		parseModelId3(buffer, offset);
		parseModelVersion3(buffer, offset);
		parseScore3(buffer, offset);
		parseSupScore3(buffer, offset);
		parseModelTrace3(buffer, offset);
		parseRiskReason13(buffer, offset);
		parseRiskReason23(buffer, offset);
		parseRiskReason33(buffer, offset);
		parseModelId4(buffer, offset);
		parseModelVersion4(buffer, offset);
		parseScore4(buffer, offset);
		parseSupScore4(buffer, offset);
		parseModelTrace4(buffer, offset);
		parseRiskReason14(buffer, offset);
		parseRiskReason24(buffer, offset);
		parseRiskReason34(buffer, offset);
		parsePrelimDecCode(buffer, offset);
		parseActionInfo(buffer, offset);
		// The date and time fields pair an 8-byte YYMMDD read with an 8-byte YYMMDDN write, and
		// TIME for both directions, as listed in FIELDS.
		parseDndDate(buffer, offset);
		parseDndTime(buffer, offset);
		parseActionUntilDate(buffer, offset);
		parseActionUntilTime(buffer, offset);
		parseCount(buffer, offset);
		parseActionCode(buffer, offset);
		parseScript1(buffer, offset);
		parseScript2(buffer, offset);
		parseScript3(buffer, offset);
		parseScript4(buffer, offset);
		parseCreateAlertInd(buffer, offset);
		parseSysRtnCode(buffer, offset);
		parseSysErrCode(buffer, offset);
		parseSysErrInfo1(buffer, offset);
		parseSysErrInfo2(buffer, offset);
		parseModRtnCode(buffer, offset);
		parseModErrCode(buffer, offset);
		parseModErrInfo1(buffer, offset);
		parseModErrInfo2(buffer, offset);
		parseProcessInd(buffer, offset);
		parsePrelimDecUntilDate(buffer, offset);
		parsePrelimDecUntilTime(buffer, offset);
		parsePrelimDecInfo(buffer, offset);
	}

	/**
	 * All parse methods share one pattern: copy the field's bytes into a fresh array of exactly
	 * the field width, decode it with the informat listed in FIELDS, and hand the result to the
	 * public setter.
	 */
	private void parseService(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		// The offset shifts only the source position. With offset 100 this reads bytes 108 to 111
		// of the caller's array, while the setter writes to bytes 8 to 11 of this segment's own
		// buffer.
		System.arraycopy(buffer, 8 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		// Going through the setter rather than assigning the field is what fills this segment's
		// buffer with the re-encoded value.
		setService(value);
	}

	private void parseModelPackageId(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 12 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setModelPackageId(value);
	}

	/**
	 * Release version text occupies bytes 20 to 23, right after the 8-byte model package id at 12
	 * to 19.
	 */
	private void parseReleaseVersion(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 20 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setReleaseVersion(value);
	}

	/**
	 * Model block 1 begins here at byte 24 with its 8-character model id.
	 */
	private void parseModelId1(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 24 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setModelId1(value);
	}

	private void parseModelVersion1(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 32 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelVersion1(value);
	}

	/**
	 * Numeric fields are decoded by InformatF into a Double and converted with longValue, which
	 * truncates toward zero. For example, 12.9 becomes 12 and -3.5 becomes -3.
	 */
	private void parseScore1(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 36 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		// The null check keeps a missing value as a null Long. Calling longValue on a null Double
		// would throw NullPointerException.
		setScore1(value == null ? null : value.longValue());
	}

	/**
	 * The supplementary score sits directly after the score, at bytes 39 to 41, and uses the same
	 * 3-byte F informat.
	 */
	private void parseSupScore1(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 39 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setSupScore1(value == null ? null : value.longValue());
	}

	private void parseModelTrace1(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 42 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelTrace1(value);
	}

	/**
	 * Reason codes use 4-byte F input, unlike the 3-byte scores, but the same null-preserving
	 * truncation to Long.
	 */
	private void parseRiskReason11(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 46 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason11(value == null ? null : value.longValue());
	}

	private void parseRiskReason21(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 50 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason21(value == null ? null : value.longValue());
	}

	private void parseRiskReason31(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 54 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason31(value == null ? null : value.longValue());
	}

	/**
	 * Operator reason slots 1 to 3 of block 1 fill bytes 58 to 69. No later block has them.
	 */
	private void parseOperReason11(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 58 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setOperReason11(value == null ? null : value.longValue());
	}

	private void parseOperReason21(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 62 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setOperReason21(value == null ? null : value.longValue());
	}

	private void parseOperReason31(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 66 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setOperReason31(value == null ? null : value.longValue());
	}

	/**
	 * Block 2 fields mirror block 1 at a base of 70 instead of 24. Model id is at base + 0,
	 * version at base + 8, score at base + 12, supplementary score at base + 15, trace at base +
	 * 18, and risk reasons at base + 22, 26 and 30.
	 */
	private void parseModelId2(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 70 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setModelId2(value);
	}

	private void parseModelVersion2(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 78 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelVersion2(value);
	}

	private void parseScore2(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 82 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setScore2(value == null ? null : value.longValue());
	}

	private void parseSupScore2(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 85 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setSupScore2(value == null ? null : value.longValue());
	}

	private void parseModelTrace2(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 88 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelTrace2(value);
	}

	private void parseRiskReason12(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 92 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason12(value == null ? null : value.longValue());
	}

	private void parseRiskReason22(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 96 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason22(value == null ? null : value.longValue());
	}

	private void parseRiskReason32(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 100 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason32(value == null ? null : value.longValue());
	}

	/**
	 * Block 3 uses base 104, which is 70 + 34, with the same relative positions as block 2.
	 */
	private void parseModelId3(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 104 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setModelId3(value);
	}

	private void parseModelVersion3(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 112 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelVersion3(value);
	}

	private void parseScore3(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 116 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setScore3(value == null ? null : value.longValue());
	}

	private void parseSupScore3(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 119 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setSupScore3(value == null ? null : value.longValue());
	}

	private void parseModelTrace3(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 122 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelTrace3(value);
	}

	private void parseRiskReason13(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 126 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason13(value == null ? null : value.longValue());
	}

	private void parseRiskReason23(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 130 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason23(value == null ? null : value.longValue());
	}

	private void parseRiskReason33(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 134 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason33(value == null ? null : value.longValue());
	}

	/**
	 * Block 4 uses base 138 and ends with risk reason 3 at bytes 168 to 171. The preliminary
	 * decision code follows at 172.
	 */
	private void parseModelId4(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 138 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setModelId4(value);
	}

	private void parseModelVersion4(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 146 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelVersion4(value);
	}

	private void parseScore4(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 150 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setScore4(value == null ? null : value.longValue());
	}

	private void parseSupScore4(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 153 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setSupScore4(value == null ? null : value.longValue());
	}

	private void parseModelTrace4(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 156 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModelTrace4(value);
	}

	private void parseRiskReason14(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 160 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason14(value == null ? null : value.longValue());
	}

	private void parseRiskReason24(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 164 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason24(value == null ? null : value.longValue());
	}

	private void parseRiskReason34(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 168 + offset, input, 0, 4);
		Double value = InformatF.parse(input, encoding);
		setRiskReason34(value == null ? null : value.longValue());
	}

	/**
	 * A single-byte character field at 172. The remaining fields are laid out one after another
	 * through byte 281.
	 */
	private void parsePrelimDecCode(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 172 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setPrelimDecCode(value);
	}

	private void parseActionInfo(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 173 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setActionInfo(value);
	}

	/**
	 * YYMMDD informat turns 8 bytes into a java.sql.Date. The setter re-encodes the value with the
	 * YYMMDDN format at width 8, so the bytes in this segment's buffer come from the formatter,
	 * not from the input.
	 */
	private void parseDndDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 177 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, encoding);
		setDndDate(value);
	}

	/**
	 * Time values are read and written with the TIME informat and format at width 8.
	 */
	private void parseDndTime(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 185 + offset, input, 0, 8);
		Time value = InformatTIME.parse(input, encoding);
		setDndTime(value);
	}

	private void parseActionUntilDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 193 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, encoding);
		setActionUntilDate(value);
	}

	private void parseActionUntilTime(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 201 + offset, input, 0, 8);
		Time value = InformatTIME.parse(input, encoding);
		setActionUntilTime(value);
	}

	/**
	 * Two bytes at 209 to 210 are decoded only as text. A numeric-looking value stays a String.
	 */
	private void parseCount(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 209 + offset, input, 0, 2);
		String value = InformatCHAR.parse(input, encoding);
		setCount(value);
	}

	/**
	 * A single-byte code at 211, directly followed by the four 4-byte script fields at 212 to 227.
	 */
	private void parseActionCode(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 211 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setActionCode(value);
	}

	private void parseScript1(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 212 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setScript1(value);
	}

	private void parseScript2(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 216 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setScript2(value);
	}

	private void parseScript3(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 220 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setScript3(value);
	}

	private void parseScript4(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 224 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setScript4(value);
	}

	/**
	 * A one-byte indicator at 228 separates the script fields from the system return and error
	 * fields that start at 229.
	 */
	private void parseCreateAlertInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 228 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setCreateAlertInd(value);
	}

	/**
	 * System return, error code and two info fields occupy four consecutive 4-byte slots, 229 to
	 * 244. The model return and error fields repeat that shape at 245 to 260.
	 */
	private void parseSysRtnCode(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 229 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setSysRtnCode(value);
	}

	private void parseSysErrCode(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 233 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setSysErrCode(value);
	}

	private void parseSysErrInfo1(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 237 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setSysErrInfo1(value);
	}

	private void parseSysErrInfo2(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 241 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setSysErrInfo2(value);
	}

	private void parseModRtnCode(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 245 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModRtnCode(value);
	}

	private void parseModErrCode(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 249 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModErrCode(value);
	}

	private void parseModErrInfo1(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 253 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModErrInfo1(value);
	}

	private void parseModErrInfo2(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 257 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setModErrInfo2(value);
	}

	/**
	 * A one-byte indicator at 261, followed by the preliminary decision until date and time.
	 */
	private void parseProcessInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 261 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setProcessInd(value);
	}

	/**
	 * Same date handling as parseDndDate, at bytes 262 to 269.
	 */
	private void parsePrelimDecUntilDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 262 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, encoding);
		setPrelimDecUntilDate(value);
	}

	private void parsePrelimDecUntilTime(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 270 + offset, input, 0, 8);
		Time value = InformatTIME.parse(input, encoding);
		setPrelimDecUntilTime(value);
	}

	/**
	 * The last field ends at offset + 282, which is where the record length LENGTH comes from.
	 */
	private void parsePrelimDecInfo(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 278 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setPrelimDecInfo(value);
	}

	/**
	 * Refresh the buffer.
	 */
	@Override
	protected void refreshBuffer() {
		// Explicitly set the attribute values in the segment which will encode and
		// update the buffer.

		setService(service);
		// Each setter writes a value back unchanged, so the buffer is rewritten from bytes 8 to
		// 281 with the current encoding, whatever it held before. The ranges are disjoint, so the
		// order of these calls does not matter. Fields that are still null are passed to their
		// formatter as null.
		setModelPackageId(modelPackageId);
		setReleaseVersion(releaseVersion);
		setModelId1(modelId1);
		setModelVersion1(modelVersion1);
		setScore1(score1);
		setSupScore1(supScore1);
		setModelTrace1(modelTrace1);
		setRiskReason11(riskReason11);
		setRiskReason21(riskReason21);
		setRiskReason31(riskReason31);
		setOperReason11(operReason11);
		setOperReason21(operReason21);
		setOperReason31(operReason31);
		setModelId2(modelId2);
		setModelVersion2(modelVersion2);
		setScore2(score2);
		setSupScore2(supScore2);
		setModelTrace2(modelTrace2);
		setRiskReason12(riskReason12);
		setRiskReason22(riskReason22);
		setRiskReason32(riskReason32);
		setModelId3(modelId3);
		setModelVersion3(modelVersion3);
		setScore3(score3);
		setSupScore3(supScore3);
		setModelTrace3(modelTrace3);
		setRiskReason13(riskReason13);
		setRiskReason23(riskReason23);
		setRiskReason33(riskReason33);
		setModelId4(modelId4);
		setModelVersion4(modelVersion4);
		setScore4(score4);
		setSupScore4(supScore4);
		setModelTrace4(modelTrace4);
		setRiskReason14(riskReason14);
		setRiskReason24(riskReason24);
		setRiskReason34(riskReason34);
		setPrelimDecCode(prelimDecCode);
		setActionInfo(actionInfo);
		setDndDate(dndDate);
		setDndTime(dndTime);
		setActionUntilDate(actionUntilDate);
		setActionUntilTime(actionUntilTime);
		setCount(count);
		setActionCode(actionCode);
		setScript1(script1);
		setScript2(script2);
		setScript3(script3);
		setScript4(script4);
		setCreateAlertInd(createAlertInd);
		setSysRtnCode(sysRtnCode);
		setSysErrCode(sysErrCode);
		setSysErrInfo1(sysErrInfo1);
		setSysErrInfo2(sysErrInfo2);
		setModRtnCode(modRtnCode);
		setModErrCode(modErrCode);
		setModErrInfo1(modErrInfo1);
		setModErrInfo2(modErrInfo2);
		setProcessInd(processInd);
		setPrelimDecUntilDate(prelimDecUntilDate);
		setPrelimDecUntilTime(prelimDecUntilTime);
		setPrelimDecInfo(prelimDecInfo);
	}

	/**
	 * Getters return the stored field without consulting the buffer.
	 */
	public String getService() {
		return service;
	}

	/**
	 * All setters follow one pattern. Store the field, format the just-stored value through its
	 * getter at the field's width, and copy exactly that many bytes into the inherited buffer. The
	 * destination positions are absolute because this segment's own buffer always starts at index
	 * 0.
	 */
	public void setService(String service) {
		this.service = service;
		byte[] value = FormatCHAR.format(getService(), 4, encoding);
		System.arraycopy(value, 0, buffer, 8, 4);
	}

	public String getModelPackageId() {
		return modelPackageId;
	}

	/**
	 * Writes to bytes 12 to 19 of the buffer.
	 */
	public void setModelPackageId(String modelPackageId) {
		this.modelPackageId = modelPackageId;
		byte[] value = FormatCHAR.format(getModelPackageId(), 8, encoding);
		System.arraycopy(value, 0, buffer, 12, 8);
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
		byte[] value = FormatCHAR.format(getReleaseVersion(), 4, encoding);
		System.arraycopy(value, 0, buffer, 20, 4);
	}

	public String getModelId1() {
		return modelId1;
	}

	public void setModelId1(String modelId1) {
		this.modelId1 = modelId1;
		byte[] value = FormatCHAR.format(getModelId1(), 8, encoding);
		System.arraycopy(value, 0, buffer, 24, 8);
	}

	public String getModelVersion1() {
		return modelVersion1;
	}

	public void setModelVersion1(String modelVersion1) {
		this.modelVersion1 = modelVersion1;
		byte[] value = FormatCHAR.format(getModelVersion1(), 4, encoding);
		System.arraycopy(value, 0, buffer, 32, 4);
	}

	public Long getScore1() {
		return score1;
	}

	/**
	 * Scores are encoded by FormatZ at width 3 into bytes 36 to 38. The Long passed here is what a
	 * later parse would read back through InformatF.
	 */
	public void setScore1(Long score1) {
		this.score1 = score1;
		byte[] value = FormatZ.format(getScore1(), 3, encoding);
		System.arraycopy(value, 0, buffer, 36, 3);
	}

	public Long getSupScore1() {
		return supScore1;
	}

	/**
	 * Supplementary score 1 goes to bytes 39 to 41, directly after score 1.
	 */
	public void setSupScore1(Long supScore1) {
		this.supScore1 = supScore1;
		byte[] value = FormatZ.format(getSupScore1(), 3, encoding);
		System.arraycopy(value, 0, buffer, 39, 3);
	}

	public String getModelTrace1() {
		return modelTrace1;
	}

	public void setModelTrace1(String modelTrace1) {
		this.modelTrace1 = modelTrace1;
		byte[] value = FormatCHAR.format(getModelTrace1(), 4, encoding);
		System.arraycopy(value, 0, buffer, 42, 4);
	}

	public Long getRiskReason11() {
		return riskReason11;
	}

	/**
	 * Reason codes are encoded by FormatZ at width 4. Risk reason 1 of block 1 lands at bytes 46
	 * to 49.
	 */
	public void setRiskReason11(Long riskReason11) {
		this.riskReason11 = riskReason11;
		byte[] value = FormatZ.format(getRiskReason11(), 4, encoding);
		System.arraycopy(value, 0, buffer, 46, 4);
	}

	public Long getRiskReason21() {
		return riskReason21;
	}

	public void setRiskReason21(Long riskReason21) {
		this.riskReason21 = riskReason21;
		byte[] value = FormatZ.format(getRiskReason21(), 4, encoding);
		System.arraycopy(value, 0, buffer, 50, 4);
	}

	public Long getRiskReason31() {
		return riskReason31;
	}

	public void setRiskReason31(Long riskReason31) {
		this.riskReason31 = riskReason31;
		byte[] value = FormatZ.format(getRiskReason31(), 4, encoding);
		System.arraycopy(value, 0, buffer, 54, 4);
	}

	public Long getOperReason11() {
		return operReason11;
	}

	/**
	 * Operator reason setters exist only for block 1, at bytes 58, 62 and 66.
	 */
	public void setOperReason11(Long operReason11) {
		this.operReason11 = operReason11;
		byte[] value = FormatZ.format(getOperReason11(), 4, encoding);
		System.arraycopy(value, 0, buffer, 58, 4);
	}

	public Long getOperReason21() {
		return operReason21;
	}

	public void setOperReason21(Long operReason21) {
		this.operReason21 = operReason21;
		byte[] value = FormatZ.format(getOperReason21(), 4, encoding);
		System.arraycopy(value, 0, buffer, 62, 4);
	}

	public Long getOperReason31() {
		return operReason31;
	}

	public void setOperReason31(Long operReason31) {
		this.operReason31 = operReason31;
		byte[] value = FormatZ.format(getOperReason31(), 4, encoding);
		System.arraycopy(value, 0, buffer, 66, 4);
	}

	public String getModelId2() {
		return modelId2;
	}

	/**
	 * Block 2 setters write at base 70. Model id 2 covers bytes 70 to 77.
	 */
	public void setModelId2(String modelId2) {
		this.modelId2 = modelId2;
		byte[] value = FormatCHAR.format(getModelId2(), 8, encoding);
		System.arraycopy(value, 0, buffer, 70, 8);
	}

	public String getModelVersion2() {
		return modelVersion2;
	}

	public void setModelVersion2(String modelVersion2) {
		this.modelVersion2 = modelVersion2;
		byte[] value = FormatCHAR.format(getModelVersion2(), 4, encoding);
		System.arraycopy(value, 0, buffer, 78, 4);
	}

	public Long getScore2() {
		return score2;
	}

	public void setScore2(Long score2) {
		this.score2 = score2;
		byte[] value = FormatZ.format(getScore2(), 3, encoding);
		System.arraycopy(value, 0, buffer, 82, 3);
	}

	public Long getSupScore2() {
		return supScore2;
	}

	public void setSupScore2(Long supScore2) {
		this.supScore2 = supScore2;
		byte[] value = FormatZ.format(getSupScore2(), 3, encoding);
		System.arraycopy(value, 0, buffer, 85, 3);
	}

	public String getModelTrace2() {
		return modelTrace2;
	}

	public void setModelTrace2(String modelTrace2) {
		this.modelTrace2 = modelTrace2;
		byte[] value = FormatCHAR.format(getModelTrace2(), 4, encoding);
		System.arraycopy(value, 0, buffer, 88, 4);
	}

	public Long getRiskReason12() {
		return riskReason12;
	}

	public void setRiskReason12(Long riskReason12) {
		this.riskReason12 = riskReason12;
		byte[] value = FormatZ.format(getRiskReason12(), 4, encoding);
		System.arraycopy(value, 0, buffer, 92, 4);
	}

	public Long getRiskReason22() {
		return riskReason22;
	}

	public void setRiskReason22(Long riskReason22) {
		this.riskReason22 = riskReason22;
		byte[] value = FormatZ.format(getRiskReason22(), 4, encoding);
		System.arraycopy(value, 0, buffer, 96, 4);
	}

	public Long getRiskReason32() {
		return riskReason32;
	}

	public void setRiskReason32(Long riskReason32) {
		this.riskReason32 = riskReason32;
		byte[] value = FormatZ.format(getRiskReason32(), 4, encoding);
		System.arraycopy(value, 0, buffer, 100, 4);
	}

	public String getModelId3() {
		return modelId3;
	}

	/**
	 * Block 3 setters write at base 104.
	 */
	public void setModelId3(String modelId3) {
		this.modelId3 = modelId3;
		byte[] value = FormatCHAR.format(getModelId3(), 8, encoding);
		System.arraycopy(value, 0, buffer, 104, 8);
	}

	public String getModelVersion3() {
		return modelVersion3;
	}

	public void setModelVersion3(String modelVersion3) {
		this.modelVersion3 = modelVersion3;
		byte[] value = FormatCHAR.format(getModelVersion3(), 4, encoding);
		System.arraycopy(value, 0, buffer, 112, 4);
	}

	public Long getScore3() {
		return score3;
	}

	public void setScore3(Long score3) {
		this.score3 = score3;
		byte[] value = FormatZ.format(getScore3(), 3, encoding);
		System.arraycopy(value, 0, buffer, 116, 3);
	}

	public Long getSupScore3() {
		return supScore3;
	}

	public void setSupScore3(Long supScore3) {
		this.supScore3 = supScore3;
		byte[] value = FormatZ.format(getSupScore3(), 3, encoding);
		System.arraycopy(value, 0, buffer, 119, 3);
	}

	public String getModelTrace3() {
		return modelTrace3;
	}

	public void setModelTrace3(String modelTrace3) {
		this.modelTrace3 = modelTrace3;
		byte[] value = FormatCHAR.format(getModelTrace3(), 4, encoding);
		System.arraycopy(value, 0, buffer, 122, 4);
	}

	public Long getRiskReason13() {
		return riskReason13;
	}

	public void setRiskReason13(Long riskReason13) {
		this.riskReason13 = riskReason13;
		byte[] value = FormatZ.format(getRiskReason13(), 4, encoding);
		System.arraycopy(value, 0, buffer, 126, 4);
	}

	public Long getRiskReason23() {
		return riskReason23;
	}

	public void setRiskReason23(Long riskReason23) {
		this.riskReason23 = riskReason23;
		byte[] value = FormatZ.format(getRiskReason23(), 4, encoding);
		System.arraycopy(value, 0, buffer, 130, 4);
	}

	public Long getRiskReason33() {
		return riskReason33;
	}

	public void setRiskReason33(Long riskReason33) {
		this.riskReason33 = riskReason33;
		byte[] value = FormatZ.format(getRiskReason33(), 4, encoding);
		System.arraycopy(value, 0, buffer, 134, 4);
	}

	public String getModelId4() {
		return modelId4;
	}

	/**
	 * Block 4 setters write at base 138.
	 */
	public void setModelId4(String modelId4) {
		this.modelId4 = modelId4;
		byte[] value = FormatCHAR.format(getModelId4(), 8, encoding);
		System.arraycopy(value, 0, buffer, 138, 8);
	}

	public String getModelVersion4() {
		return modelVersion4;
	}

	public void setModelVersion4(String modelVersion4) {
		this.modelVersion4 = modelVersion4;
		byte[] value = FormatCHAR.format(getModelVersion4(), 4, encoding);
		System.arraycopy(value, 0, buffer, 146, 4);
	}

	public Long getScore4() {
		return score4;
	}

	public void setScore4(Long score4) {
		this.score4 = score4;
		byte[] value = FormatZ.format(getScore4(), 3, encoding);
		System.arraycopy(value, 0, buffer, 150, 3);
	}

	public Long getSupScore4() {
		return supScore4;
	}

	public void setSupScore4(Long supScore4) {
		this.supScore4 = supScore4;
		byte[] value = FormatZ.format(getSupScore4(), 3, encoding);
		System.arraycopy(value, 0, buffer, 153, 3);
	}

	public String getModelTrace4() {
		return modelTrace4;
	}

	public void setModelTrace4(String modelTrace4) {
		this.modelTrace4 = modelTrace4;
		byte[] value = FormatCHAR.format(getModelTrace4(), 4, encoding);
		System.arraycopy(value, 0, buffer, 156, 4);
	}

	public Long getRiskReason14() {
		return riskReason14;
	}

	public void setRiskReason14(Long riskReason14) {
		this.riskReason14 = riskReason14;
		byte[] value = FormatZ.format(getRiskReason14(), 4, encoding);
		System.arraycopy(value, 0, buffer, 160, 4);
	}

	public Long getRiskReason24() {
		return riskReason24;
	}

	public void setRiskReason24(Long riskReason24) {
		this.riskReason24 = riskReason24;
		byte[] value = FormatZ.format(getRiskReason24(), 4, encoding);
		System.arraycopy(value, 0, buffer, 164, 4);
	}

	public Long getRiskReason34() {
		return riskReason34;
	}

	public void setRiskReason34(Long riskReason34) {
		this.riskReason34 = riskReason34;
		byte[] value = FormatZ.format(getRiskReason34(), 4, encoding);
		System.arraycopy(value, 0, buffer, 168, 4);
	}

	public String getPrelimDecCode() {
		return prelimDecCode;
	}

	/**
	 * A width of 1 means only the first byte of the formatted value reaches the buffer, at
	 * position 172.
	 */
	public void setPrelimDecCode(String prelimDecCode) {
		this.prelimDecCode = prelimDecCode;
		byte[] value = FormatCHAR.format(getPrelimDecCode(), 1, encoding);
		System.arraycopy(value, 0, buffer, 172, 1);
	}

	public String getActionInfo() {
		return actionInfo;
	}

	public void setActionInfo(String actionInfo) {
		this.actionInfo = actionInfo;
		byte[] value = FormatCHAR.format(getActionInfo(), 4, encoding);
		System.arraycopy(value, 0, buffer, 173, 4);
	}

	public Date getDndDate() {
		return dndDate;
	}

	/**
	 * Dates are encoded with FormatYYMMDDN at width 8 into bytes 177 to 184, while parsing reads
	 * the same bytes with InformatYYMMDD.
	 */
	public void setDndDate(Date dndDate) {
		this.dndDate = dndDate;
		byte[] value = FormatYYMMDDN.format(getDndDate(), 8, encoding);
		System.arraycopy(value, 0, buffer, 177, 8);
	}

	public Time getDndTime() {
		return dndTime;
	}

	/**
	 * Times are encoded with FormatTIME at width 8, here into bytes 185 to 192.
	 */
	public void setDndTime(Time dndTime) {
		this.dndTime = dndTime;
		byte[] value = FormatTIME.format(getDndTime(), 8, encoding);
		System.arraycopy(value, 0, buffer, 185, 8);
	}

	public Date getActionUntilDate() {
		return actionUntilDate;
	}

	public void setActionUntilDate(Date actionUntilDate) {
		this.actionUntilDate = actionUntilDate;
		byte[] value = FormatYYMMDDN.format(getActionUntilDate(), 8, encoding);
		System.arraycopy(value, 0, buffer, 193, 8);
	}

	public Time getActionUntilTime() {
		return actionUntilTime;
	}

	public void setActionUntilTime(Time actionUntilTime) {
		this.actionUntilTime = actionUntilTime;
		byte[] value = FormatTIME.format(getActionUntilTime(), 8, encoding);
		System.arraycopy(value, 0, buffer, 201, 8);
	}

	public String getCount() {
		return count;
	}

	/**
	 * Count is formatted as 2 characters of text at bytes 209 to 210, not as a zoned number.
	 */
	public void setCount(String count) {
		this.count = count;
		byte[] value = FormatCHAR.format(getCount(), 2, encoding);
		System.arraycopy(value, 0, buffer, 209, 2);
	}

	public String getActionCode() {
		return actionCode;
	}

	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
		byte[] value = FormatCHAR.format(getActionCode(), 1, encoding);
		System.arraycopy(value, 0, buffer, 211, 1);
	}

	public String getScript1() {
		return script1;
	}

	/**
	 * Script 1 goes to bytes 212 to 215. Scripts 2 to 4 follow at 4-byte steps: 216, 220 and 224.
	 */
	public void setScript1(String script1) {
		this.script1 = script1;
		byte[] value = FormatCHAR.format(getScript1(), 4, encoding);
		System.arraycopy(value, 0, buffer, 212, 4);
	}

	public String getScript2() {
		return script2;
	}

	public void setScript2(String script2) {
		this.script2 = script2;
		byte[] value = FormatCHAR.format(getScript2(), 4, encoding);
		System.arraycopy(value, 0, buffer, 216, 4);
	}

	public String getScript3() {
		return script3;
	}

	public void setScript3(String script3) {
		this.script3 = script3;
		byte[] value = FormatCHAR.format(getScript3(), 4, encoding);
		System.arraycopy(value, 0, buffer, 220, 4);
	}

	public String getScript4() {
		return script4;
	}

	public void setScript4(String script4) {
		this.script4 = script4;
		byte[] value = FormatCHAR.format(getScript4(), 4, encoding);
		System.arraycopy(value, 0, buffer, 224, 4);
	}

	public String getCreateAlertInd() {
		return createAlertInd;
	}

	public void setCreateAlertInd(String createAlertInd) {
		this.createAlertInd = createAlertInd;
		byte[] value = FormatCHAR.format(getCreateAlertInd(), 1, encoding);
		System.arraycopy(value, 0, buffer, 228, 1);
	}

	public String getSysRtnCode() {
		return sysRtnCode;
	}

	/**
	 * Writes the system return code to bytes 229 to 232. The related error fields follow at 233,
	 * 237 and 241.
	 */
	public void setSysRtnCode(String sysRtnCode) {
		this.sysRtnCode = sysRtnCode;
		byte[] value = FormatCHAR.format(getSysRtnCode(), 4, encoding);
		System.arraycopy(value, 0, buffer, 229, 4);
	}

	public String getSysErrCode() {
		return sysErrCode;
	}

	public void setSysErrCode(String sysErrCode) {
		this.sysErrCode = sysErrCode;
		byte[] value = FormatCHAR.format(getSysErrCode(), 4, encoding);
		System.arraycopy(value, 0, buffer, 233, 4);
	}

	public String getSysErrInfo1() {
		return sysErrInfo1;
	}

	public void setSysErrInfo1(String sysErrInfo1) {
		this.sysErrInfo1 = sysErrInfo1;
		byte[] value = FormatCHAR.format(getSysErrInfo1(), 4, encoding);
		System.arraycopy(value, 0, buffer, 237, 4);
	}

	public String getSysErrInfo2() {
		return sysErrInfo2;
	}

	public void setSysErrInfo2(String sysErrInfo2) {
		this.sysErrInfo2 = sysErrInfo2;
		byte[] value = FormatCHAR.format(getSysErrInfo2(), 4, encoding);
		System.arraycopy(value, 0, buffer, 241, 4);
	}

	public String getModRtnCode() {
		return modRtnCode;
	}

	/**
	 * Model return and error fields follow at 245, 249, 253 and 257, each 4 bytes wide.
	 */
	public void setModRtnCode(String modRtnCode) {
		this.modRtnCode = modRtnCode;
		byte[] value = FormatCHAR.format(getModRtnCode(), 4, encoding);
		System.arraycopy(value, 0, buffer, 245, 4);
	}

	public String getModErrCode() {
		return modErrCode;
	}

	public void setModErrCode(String modErrCode) {
		this.modErrCode = modErrCode;
		byte[] value = FormatCHAR.format(getModErrCode(), 4, encoding);
		System.arraycopy(value, 0, buffer, 249, 4);
	}

	public String getModErrInfo1() {
		return modErrInfo1;
	}

	public void setModErrInfo1(String modErrInfo1) {
		this.modErrInfo1 = modErrInfo1;
		byte[] value = FormatCHAR.format(getModErrInfo1(), 4, encoding);
		System.arraycopy(value, 0, buffer, 253, 4);
	}

	public String getModErrInfo2() {
		return modErrInfo2;
	}

	public void setModErrInfo2(String modErrInfo2) {
		this.modErrInfo2 = modErrInfo2;
		byte[] value = FormatCHAR.format(getModErrInfo2(), 4, encoding);
		System.arraycopy(value, 0, buffer, 257, 4);
	}

	public String getProcessInd() {
		return processInd;
	}

	public void setProcessInd(String processInd) {
		this.processInd = processInd;
		byte[] value = FormatCHAR.format(getProcessInd(), 1, encoding);
		System.arraycopy(value, 0, buffer, 261, 1);
	}

	public Date getPrelimDecUntilDate() {
		return prelimDecUntilDate;
	}

	/**
	 * Writes to bytes 262 to 269 with the same date format as the other two date fields.
	 */
	public void setPrelimDecUntilDate(Date prelimDecUntilDate) {
		this.prelimDecUntilDate = prelimDecUntilDate;
		byte[] value = FormatYYMMDDN.format(getPrelimDecUntilDate(), 8, encoding);
		System.arraycopy(value, 0, buffer, 262, 8);
	}

	public Time getPrelimDecUntilTime() {
		return prelimDecUntilTime;
	}

	public void setPrelimDecUntilTime(Time prelimDecUntilTime) {
		this.prelimDecUntilTime = prelimDecUntilTime;
		byte[] value = FormatTIME.format(getPrelimDecUntilTime(), 8, encoding);
		System.arraycopy(value, 0, buffer, 270, 8);
	}

	public String getPrelimDecInfo() {
		return prelimDecInfo;
	}

	/**
	 * The last setter in layout order fills bytes 278 to 281, the final four bytes of the 282-byte
	 * record.
	 */
	public void setPrelimDecInfo(String prelimDecInfo) {
		this.prelimDecInfo = prelimDecInfo;
		byte[] value = FormatCHAR.format(getPrelimDecInfo(), 4, encoding);
		System.arraycopy(value, 0, buffer, 278, 4);
	}

	/**
	 * Return the sort order value for this segment
	 *
	 * @return an int indicating this segment's relative position within a transaction, taken
	 *         from the SEGMENT_TYPES in {@link Transaction}.
	 */
	@Override
	protected int getSortOrder() {
		// The position comes from the RRR constant's index in Transaction.SEGMENT_TYPES, so the
		// ordering of segments is defined there rather than in this class.
		return Transaction.SEGMENT_TYPES.RRR.getIndex();
	}

	/**
	 * Return the type of this segment
	 * 
	 * @return the SEGMENT_TYPES enum value of this segment
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// Returns the same enum constant whose index getSortOrder uses, so the type and the sort
		// position always refer to the same entry.
		return Transaction.SEGMENT_TYPES.RRR;
	}
}
