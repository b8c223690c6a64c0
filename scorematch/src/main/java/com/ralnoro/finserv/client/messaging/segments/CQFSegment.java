/*
 * Maps one fixed-length 276-byte CQF record to typed Java values and back. The byte-array
 * constructors copy each field's slice out of a caller's array, decode it with the informat
 * matched to that field (plain text, numeric text or IEEE binary), and hand the result to the
 * matching setter. Every setter stores its value and at once reformats it into the inherited
 * buffer at the field's fixed offset, so the typed fields and the byte image are kept in step on
 * every write. refreshBuffer replays all setters to rebuild the image from the stored values. The
 * two overrides at the end tie the class to the CQF entry of Transaction.SEGMENT_TYPES.
 */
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
 * The layout has a header with a build number and four status text fields. Eight groups follow,
 * each made of an indicator, rule id, rule version, alert id and alert version. A binary timestamp
 * and a slot id close the record.
 */
public class CQFSegment extends Segment {

	/**
	 * Passed to the Segment constructor together with ID_VERSION, LENGTH and the chosen encoding.
	 */
	public static final String ACRONYM		= "CQF";
	/**
	 * Passed unchanged to the Segment constructor. Its eight characters match the width of the
	 * cqf_seg_id_version field at offset 0.
	 */
	public static final String ID_VERSION	= "01076001";
	/**
	 * Total record size in bytes. It equals the end of the last field, 272 + 4 = 276, so adding a
	 * field means raising this value and shifting every offset after the insertion point.
	 */
	public static final int LENGTH			= 276;
	/**
	 * Each entry lists offset, width, field name, output format and input format. The fourth
	 * column matches the Format class each setter uses (Z to FormatZ, $CHAR to FormatCHAR, IEEE to
	 * FormatIEEE), and the fifth matches the Informat class each parse method uses (F to
	 * InformatF). The same offsets and widths are written out again as literals in the parse and
	 * set methods, so both places must change together. Groups repeat every 29 bytes (1 + 7 + 4 +
	 * 10 + 7), starting at 32, 61, 90 and so on up to 235, and 235 + 29 = 264 begins the
	 * timestamp.
	 */
	public static final String[] FIELDS = {
		"0,8,cqf_seg_id_version,$CHAR8.,$CHAR8.",
		"8,8,cqf_build_num,Z8.,F8.",
		"16,4,cqf_sys_rtn_code,$CHAR4.,$CHAR4.",
		"20,4,cqf_sys_err_code,$CHAR4.,$CHAR4.",
		"24,4,cqf_sys_err_info1,$CHAR4.,$CHAR4.",
		"28,4,cqf_sys_err_info2,$CHAR4.,$CHAR4.",
		"32,1,cqf_create_alert_x_ind,$CHAR1.,$CHAR1.",
		"33,7,cqf_rule_x_id,Z7.,F7.",
		"40,4,cqf_rule_version_x_nbr,Z4.,F4.",
		"44,10,cqf_alert_x_id,Z10.,F10.",
		"54,7,cqf_alert_version_x_nbr,Z7.,F7.",
		"61,1,cqf_create_alert_a_ind,$CHAR1.,$CHAR1.",
		"62,7,cqf_rule_a_id,Z7.,F7.",
		"69,4,cqf_rule_version_a_nbr,Z4.,F4.",
		"73,10,cqf_alert_a_id,Z10.,F10.",
		"83,7,cqf_alert_version_a_nbr,Z7.,F7.",
		"90,1,cqf_create_alert_c_ind,$CHAR1.,$CHAR1.",
		"91,7,cqf_rule_c_id,Z7.,F7.",
		"98,4,cqf_rule_version_c_nbr,Z4.,F4.",
		"102,10,cqf_alert_c_id,Z10.,F10.",
		"112,7,cqf_alert_version_c_nbr,Z7.,F7.",
		"119,1,cqf_create_alert_o_ind,$CHAR1.,$CHAR1.",
		"120,7,cqf_rule_o_id,Z7.,F7.",
		"127,4,cqf_rule_version_o_nbr,Z4.,F4.",
		"131,10,cqf_alert_o_id,Z10.,F10.",
		"141,7,cqf_alert_version_o_nbr,Z7.,F7.",
		"148,1,cqf_create_alert_p_ind,$CHAR1.,$CHAR1.",
		"149,7,cqf_rule_p_id,Z7.,F7.",
		"156,4,cqf_rule_version_p_nbr,Z4.,F4.",
		"160,10,cqf_alert_p_id,Z10.,F10.",
		"170,7,cqf_alert_version_p_nbr,Z7.,F7.",
		"177,1,cqf_create_alert_h_ind,$CHAR1.,$CHAR1.",
		"178,7,cqf_rule_h_id,Z7.,F7.",
		"185,4,cqf_rule_version_h_nbr,Z4.,F4.",
		"189,10,cqf_alert_h_id,Z10.,F10.",
		"199,7,cqf_alert_version_h_nbr,Z7.,F7.",
		"206,1,cqf_create_alert_w_ind,$CHAR1.,$CHAR1.",
		"207,7,cqf_rule_w_id,Z7.,F7.",
		"214,4,cqf_rule_version_w_nbr,Z4.,F4.",
		"218,10,cqf_alert_w_id,Z10.,F10.",
		"228,7,cqf_alert_version_w_nbr,Z7.,F7.",
		"235,1,cqf_create_alert_t_ind,$CHAR1.,$CHAR1.",
		"236,7,cqf_rule_t_id,Z7.,F7.",
		"243,4,cqf_rule_version_t_nbr,Z4.,F4.",
		"247,10,cqf_alert_t_id,Z10.,F10.",
		"257,7,cqf_alert_version_t_nbr,Z7.,F7.",
		"264,8,cqf_queue_timestamp,IEEE8.0,IEEE8.0",
		"272,4,cqf_exit_rules_slot_id,Z4.,F4."
	};
	
	/**
	 * Numeric fields are held as Long and text fields as String. Null is kept when an informat
	 * returns null, and it is passed on to the formatter as is when the field is written.
	 */
	private Long buildNum;
	private String sysRtnCode;
	private String sysErrCode;
	private String sysErrInfo1;
	private String sysErrInfo2;
	/**
	 * First of the eight repeated groups, covering bytes 32 to 60. The X, A, C, O, P, H, W and T
	 * groups share the same five-field shape and widths and differ only in their base offset.
	 */
	private String createAlertXInd;
	private Long ruleXId;
	private Long ruleVersionXNbr;
	private Long alertXId;
	private Long alertVersionXNbr;
	private String createAlertAInd;
	private Long ruleAId;
	private Long ruleVersionANbr;
	private Long alertAId;
	private Long alertVersionANbr;
	private String createAlertCInd;
	private Long ruleCId;
	private Long ruleVersionCNbr;
	private Long alertCId;
	private Long alertVersionCNbr;
	private String createAlertOInd;
	private Long ruleOId;
	private Long ruleVersionONbr;
	private Long alertOId;
	private Long alertVersionONbr;
	private String createAlertPInd;
	private Long rulePId;
	private Long ruleVersionPNbr;
	private Long alertPId;
	private Long alertVersionPNbr;
	private String createAlertHInd;
	private Long ruleHId;
	private Long ruleVersionHNbr;
	private Long alertHId;
	private Long alertVersionHNbr;
	private String createAlertWInd;
	private Long ruleWId;
	private Long ruleVersionWNbr;
	private Long alertWId;
	private Long alertVersionWNbr;
	private String createAlertTInd;
	private Long ruleTId;
	private Long ruleVersionTNbr;
	private Long alertTId;
	private Long alertVersionTNbr;
	/**
	 * The only Double field. It is carried as eight IEEE bytes rather than numeric text, so it
	 * keeps a fractional part that the Long fields would drop.
	 */
	private Double queueTimestamp;
	/**
	 * Last field of the record, bytes 272 to 275.
	 */
	private Long exitRulesSlotId;

	/**
	 * Builds a segment with ASCII encoding and no values. No setter runs here, so every typed
	 * field stays null until it is set or parsed.
	 */
	public CQFSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * The setters later read this encoding and write into the buffer that Segment holds. That is
	 * why every byte-array constructor chains through this one before touching any field.
	 */
	public CQFSegment(final Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Reads a record that starts at index 0 of the given array.
	 */
	public CQFSegment(final byte[] buffer, final Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Decodes a record held in buffer[offset] through buffer[offset + 275]. The array must hold at
	 * least offset + 276 bytes; a shorter one makes System.arraycopy throw an
	 * IndexOutOfBoundsException part-way through, after earlier fields have already been set. The
	 * caller's array is only read. Each value is re-encoded into this segment's own buffer by its
	 * setter, so that buffer holds the reformatted values rather than a raw copy.
	 */
	public CQFSegment(final byte[] buffer, final int offset, final Encoding encoding) {
		// Must come first, because it runs the Segment constructor that sets the encoding the
		// informats read and the buffer the setters write to.
		this(encoding);

		// Parsing begins at byte 8, and no method in this class reads the eight id/version bytes
		// at offset 0. The calls do not depend on one another. Their order matters only in
		// deciding which fields are already set if an exception stops the sequence.
		parseBuildNum(buffer, offset);
		parseSysRtnCode(buffer, offset);
		parseSysErrCode(buffer, offset);
		parseSysErrInfo1(buffer, offset);
		parseSysErrInfo2(buffer, offset);
		parseCreateAlertXInd(buffer, offset);
		parseRuleXId(buffer, offset);
		parseRuleVersionXNbr(buffer, offset);
		parseAlertXId(buffer, offset);
		parseAlertVersionXNbr(buffer, offset);
		parseCreateAlertAInd(buffer, offset);
		parseRuleAId(buffer, offset);
		parseRuleVersionANbr(buffer, offset);
		parseAlertAId(buffer, offset);
		parseAlertVersionANbr(buffer, offset);
		parseCreateAlertCInd(buffer, offset);
		parseRuleCId(buffer, offset);
		parseRuleVersionCNbr(buffer, offset);
		parseAlertCId(buffer, offset);
		parseAlertVersionCNbr(buffer, offset);
		parseCreateAlertOInd(buffer, offset);
		parseRuleOId(buffer, offset);
		parseRuleVersionONbr(buffer, offset);
		parseAlertOId(buffer, offset);
		parseAlertVersionONbr(buffer, offset);
		parseCreateAlertPInd(buffer, offset);
		parseRulePId(buffer, offset);
		parseRuleVersionPNbr(buffer, offset);
		parseAlertPId(buffer, offset);
		parseAlertVersionPNbr(buffer, offset);
		parseCreateAlertHInd(buffer, offset);
		parseRuleHId(buffer, offset);
		parseRuleVersionHNbr(buffer, offset);
		parseAlertHId(buffer, offset);
		parseAlertVersionHNbr(buffer, offset);
		parseCreateAlertWInd(buffer, offset);
		parseRuleWId(buffer, offset);
		parseRuleVersionWNbr(buffer, offset);
		parseAlertWId(buffer, offset);
		parseAlertVersionWNbr(buffer, offset);
		parseCreateAlertTInd(buffer, offset);
		parseRuleTId(buffer, offset);
		parseRuleVersionTNbr(buffer, offset);
		parseAlertTId(buffer, offset);
		parseAlertVersionTNbr(buffer, offset);
		// The timestamp is decoded without the encoding, so its eight bytes are read the same way
		// under ASCII or any other Encoding.
		parseQueueTimestamp(buffer, offset);
		parseExitRulesSlotId(buffer, offset);
	}

	/**
	 * Copies the eight bytes at offset + 8 into a fresh array, decodes them as numeric text with
	 * InformatF and converts the Double to a Long. Double.longValue truncates toward zero, so a
	 * decoded 12.9 would be stored as 12. A null result is stored as null, not as zero.
	 */
	private void parseBuildNum(final byte[] buffer, final int offset) {
		final byte[] input = new byte[8];
		System.arraycopy(buffer, 8 + offset, input, 0, 8);
		final Double value = InformatF.parse(input, this.encoding);
		setBuildNum(value == null ? null : value.longValue());
	}

	/**
	 * Decodes four bytes at offset + 16 as text in this segment's encoding and passes the string
	 * straight to the setter. No trimming or checking happens in this method.
	 */
	private void parseSysRtnCode(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 16 + offset, input, 0, 4);
		final String value = InformatCHAR.parse(input, this.encoding);
		setSysRtnCode(value);
	}

	/**
	 * Same four-byte text decoding as the return code, read from offset + 20.
	 */
	private void parseSysErrCode(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 20 + offset, input, 0, 4);
		final String value = InformatCHAR.parse(input, this.encoding);
		setSysErrCode(value);
	}

	private void parseSysErrInfo1(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 24 + offset, input, 0, 4);
		final String value = InformatCHAR.parse(input, this.encoding);
		setSysErrInfo1(value);
	}

	/**
	 * Reads bytes offset + 28 to offset + 31, the last header text field. The next byte, offset +
	 * 32, is the X group's indicator.
	 */
	private void parseSysErrInfo2(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 28 + offset, input, 0, 4);
		final String value = InformatCHAR.parse(input, this.encoding);
		setSysErrInfo2(value);
	}

	/**
	 * One text byte at offset + 32 opens the X group. The A group's indicator sits exactly 29
	 * bytes later, at offset + 61.
	 */
	private void parseCreateAlertXInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 32 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertXInd(value);
	}

	/**
	 * Seven bytes of numeric text at offset + 33, right after the one-byte indicator. The slice
	 * width must match the 7 used by setRuleXId, so the field keeps its size when it is written
	 * back.
	 */
	private void parseRuleXId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 33 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleXId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionXNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 40 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionXNbr(value == null ? null : value.longValue());
	}

	/**
	 * Ten-byte alert id, the widest numeric text field. It passes through a Double, and ten digits
	 * reach at most 9,999,999,999, well below 2^53. So every whole value in that range converts to
	 * the same Long.
	 */
	private void parseAlertXId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 44 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertXId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionXNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 54 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionXNbr(value == null ? null : value.longValue());
	}

	/**
	 * Start of the A group: 61 = 32 + 29. Inside every group the fields sit at base + 0, +1, +8,
	 * +12 and +22, which here gives 61, 62, 69, 73 and 83.
	 */
	private void parseCreateAlertAInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 61 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertAInd(value);
	}

	private void parseRuleAId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 62 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleAId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionANbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 69 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionANbr(value == null ? null : value.longValue());
	}

	private void parseAlertAId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 73 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertAId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionANbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 83 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionANbr(value == null ? null : value.longValue());
	}

	/**
	 * C group base 90 = 61 + 29, so its fields are at 90, 91, 98, 102 and 112.
	 */
	private void parseCreateAlertCInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 90 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertCInd(value);
	}

	private void parseRuleCId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 91 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleCId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionCNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 98 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionCNbr(value == null ? null : value.longValue());
	}

	private void parseAlertCId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 102 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertCId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionCNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 112 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionCNbr(value == null ? null : value.longValue());
	}

	/**
	 * O group base 119 = 90 + 29, so its fields are at 119, 120, 127, 131 and 141.
	 */
	private void parseCreateAlertOInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 119 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertOInd(value);
	}

	private void parseRuleOId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 120 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleOId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionONbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 127 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionONbr(value == null ? null : value.longValue());
	}

	private void parseAlertOId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 131 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertOId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionONbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 141 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionONbr(value == null ? null : value.longValue());
	}

	/**
	 * P group base 148 = 119 + 29, so its fields are at 148, 149, 156, 160 and 170.
	 */
	private void parseCreateAlertPInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 148 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertPInd(value);
	}

	private void parseRulePId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 149 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRulePId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionPNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 156 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionPNbr(value == null ? null : value.longValue());
	}

	private void parseAlertPId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 160 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertPId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionPNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 170 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionPNbr(value == null ? null : value.longValue());
	}

	/**
	 * H group base 177 = 148 + 29, so its fields are at 177, 178, 185, 189 and 199.
	 */
	private void parseCreateAlertHInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 177 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertHInd(value);
	}

	private void parseRuleHId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 178 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleHId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionHNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 185 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionHNbr(value == null ? null : value.longValue());
	}

	private void parseAlertHId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 189 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertHId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionHNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 199 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionHNbr(value == null ? null : value.longValue());
	}

	/**
	 * W group base 206 = 177 + 29, so its fields are at 206, 207, 214, 218 and 228.
	 */
	private void parseCreateAlertWInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 206 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertWInd(value);
	}

	private void parseRuleWId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 207 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleWId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionWNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 214 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionWNbr(value == null ? null : value.longValue());
	}

	private void parseAlertWId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 218 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertWId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionWNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 228 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionWNbr(value == null ? null : value.longValue());
	}

	/**
	 * T group base 235 = 206 + 29, the last group. Its fields are at 235, 236, 243, 247 and 257,
	 * ending just before 264.
	 */
	private void parseCreateAlertTInd(final byte[] buffer, final int offset) {
		final byte[] input = new byte[1];
		System.arraycopy(buffer, 235 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		setCreateAlertTInd(value);
	}

	private void parseRuleTId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 236 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleTId(value == null ? null : value.longValue());
	}

	private void parseRuleVersionTNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 243 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setRuleVersionTNbr(value == null ? null : value.longValue());
	}

	private void parseAlertTId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[10];
		System.arraycopy(buffer, 247 + offset, input, 0, 10);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertTId(value == null ? null : value.longValue());
	}

	private void parseAlertVersionTNbr(final byte[] buffer, final int offset) {
		final byte[] input = new byte[7];
		System.arraycopy(buffer, 257 + offset, input, 0, 7);
		final Double value = InformatF.parse(input, this.encoding);
		setAlertVersionTNbr(value == null ? null : value.longValue());
	}

	/**
	 * Takes the eight bytes at offset + 264 and decodes them with InformatIEEE, which gets no
	 * encoding argument. The bytes are therefore treated as binary rather than text, and the
	 * Double is stored as is.
	 */
	private void parseQueueTimestamp(final byte[] buffer, final int offset) {
		final byte[] input = new byte[8];
		System.arraycopy(buffer, 264 + offset, input, 0, 8);
		final Double value = InformatIEEE.parse(input);
		setQueueTimestamp(value);
	}

	/**
	 * Reads bytes offset + 272 to offset + 275, which include the final byte of the 276-byte
	 * record. Like the other numeric text fields, its value is truncated to a Long.
	 */
	private void parseExitRulesSlotId(final byte[] buffer, final int offset) {
		final byte[] input = new byte[4];
		System.arraycopy(buffer, 272 + offset, input, 0, 4);
		final Double value = InformatF.parse(input, this.encoding);
		setExitRulesSlotId(value == null ? null : value.longValue());
	}

	/**
	 * Calls each setter with the value it already holds, so all 47 typed fields are formatted
	 * again with the current encoding and copied over their regions of the buffer. Bytes 0 to 7
	 * are not among them. The stored values stay unchanged; only the byte image is rebuilt.
	 */
	@Override
	protected void refreshBuffer() {
		this.setBuildNum(this.buildNum);
		this.setSysRtnCode(this.sysRtnCode);
		this.setSysErrCode(this.sysErrCode);
		this.setSysErrInfo1(this.sysErrInfo1);
		this.setSysErrInfo2(this.sysErrInfo2);
		this.setCreateAlertXInd(this.createAlertXInd);
		this.setRuleXId(this.ruleXId);
		this.setRuleVersionXNbr(this.ruleVersionXNbr);
		this.setAlertXId(this.alertXId);
		this.setAlertVersionXNbr(this.alertVersionXNbr);
		this.setCreateAlertAInd(this.createAlertAInd);
		this.setRuleAId(this.ruleAId);
		this.setRuleVersionANbr(this.ruleVersionANbr);
		this.setAlertAId(this.alertAId);
		this.setAlertVersionANbr(this.alertVersionANbr);
		this.setCreateAlertCInd(this.createAlertCInd);
		this.setRuleCId(this.ruleCId);
		this.setRuleVersionCNbr(this.ruleVersionCNbr);
		this.setAlertCId(this.alertCId);
		this.setAlertVersionCNbr(this.alertVersionCNbr);
		this.setCreateAlertOInd(this.createAlertOInd);
		this.setRuleOId(this.ruleOId);
		this.setRuleVersionONbr(this.ruleVersionONbr);
		this.setAlertOId(this.alertOId);
		this.setAlertVersionONbr(this.alertVersionONbr);
		this.setCreateAlertPInd(this.createAlertPInd);
		this.setRulePId(this.rulePId);
		this.setRuleVersionPNbr(this.ruleVersionPNbr);
		this.setAlertPId(this.alertPId);
		this.setAlertVersionPNbr(this.alertVersionPNbr);
		this.setCreateAlertHInd(this.createAlertHInd);
		this.setRuleHId(this.ruleHId);
		this.setRuleVersionHNbr(this.ruleVersionHNbr);
		this.setAlertHId(this.alertHId);
		this.setAlertVersionHNbr(this.alertVersionHNbr);
		this.setCreateAlertWInd(this.createAlertWInd);
		this.setRuleWId(this.ruleWId);
		this.setRuleVersionWNbr(this.ruleVersionWNbr);
		this.setAlertWId(this.alertWId);
		this.setAlertVersionWNbr(this.alertVersionWNbr);
		this.setCreateAlertTInd(this.createAlertTInd);
		this.setRuleTId(this.ruleTId);
		this.setRuleVersionTNbr(this.ruleVersionTNbr);
		this.setAlertTId(this.alertTId);
		this.setAlertVersionTNbr(this.alertVersionTNbr);
		this.setQueueTimestamp(this.queueTimestamp);
		this.setExitRulesSlotId(this.exitRulesSlotId);
	}

	/**
	 * Returns the stored value without reading the buffer. After a parse it holds the truncated
	 * Long, not the raw text.
	 */
	public Long getBuildNum() {
		return buildNum;
	}

	/**
	 * Stores the value first and then formats it through getBuildNum, so the field and the buffer
	 * agree after the call. Unlike the parse methods, offset 8 here is absolute within this
	 * segment's own buffer and has no caller offset added. FormatZ is given width 8, and exactly 8
	 * bytes are copied.
	 */
	public void setBuildNum(final Long buildNum) {
		this.buildNum = buildNum;
		final byte[] value = FormatZ.format(getBuildNum(), 8, this.encoding);
		System.arraycopy(value, 0, this.buffer, 8, 8);
	}

	public String getSysRtnCode() {
		return sysRtnCode;
	}

	/**
	 * FormatCHAR is asked for four bytes, and arraycopy moves exactly four of them into bytes 16
	 * to 19. A longer return code therefore cannot reach the error code at byte 20 through this
	 * copy.
	 */
	public void setSysRtnCode(final String sysRtnCode) {
		this.sysRtnCode = sysRtnCode;
		final byte[] value = FormatCHAR.format(getSysRtnCode(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 16, 4);
	}

	public String getSysErrCode() {
		return sysErrCode;
	}

	/**
	 * Writes bytes 20 to 23 with the same four-byte text formatting as the return code.
	 */
	public void setSysErrCode(final String sysErrCode) {
		this.sysErrCode = sysErrCode;
		final byte[] value = FormatCHAR.format(getSysErrCode(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 20, 4);
	}

	public String getSysErrInfo1() {
		return sysErrInfo1;
	}

	public void setSysErrInfo1(final String sysErrInfo1) {
		this.sysErrInfo1 = sysErrInfo1;
		final byte[] value = FormatCHAR.format(getSysErrInfo1(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 24, 4);
	}

	public String getSysErrInfo2() {
		return sysErrInfo2;
	}

	/**
	 * Last header text field, written to bytes 28 to 31. Byte 32 begins the X group.
	 */
	public void setSysErrInfo2(final String sysErrInfo2) {
		this.sysErrInfo2 = sysErrInfo2;
		final byte[] value = FormatCHAR.format(getSysErrInfo2(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 28, 4);
	}

	public String getCreateAlertXInd() {
		return createAlertXInd;
	}

	/**
	 * Copies exactly one byte into position 32, so a longer string can contribute no more than
	 * that single byte to the buffer.
	 */
	public void setCreateAlertXInd(final String createAlertXInd) {
		this.createAlertXInd = createAlertXInd;
		final byte[] value = FormatCHAR.format(getCreateAlertXInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 32, 1);
	}

	public Long getRuleXId() {
		return ruleXId;
	}

	/**
	 * Seven bytes of numeric text at 33 to 39, directly after the indicator byte.
	 */
	public void setRuleXId(final Long ruleXId) {
		this.ruleXId = ruleXId;
		final byte[] value = FormatZ.format(getRuleXId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 33, 7);
	}

	public Long getRuleVersionXNbr() {
		return ruleVersionXNbr;
	}

	public void setRuleVersionXNbr(final Long ruleVersionXNbr) {
		this.ruleVersionXNbr = ruleVersionXNbr;
		final byte[] value = FormatZ.format(getRuleVersionXNbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 40, 4);
	}

	public Long getAlertXId() {
		return alertXId;
	}

	/**
	 * Ten bytes at 44 to 53. The group's alert version follows at 54.
	 */
	public void setAlertXId(final Long alertXId) {
		this.alertXId = alertXId;
		final byte[] value = FormatZ.format(getAlertXId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 44, 10);
	}

	public Long getAlertVersionXNbr() {
		return alertVersionXNbr;
	}

	public void setAlertVersionXNbr(final Long alertVersionXNbr) {
		this.alertVersionXNbr = alertVersionXNbr;
		final byte[] value = FormatZ.format(getAlertVersionXNbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 54, 7);
	}

	public String getCreateAlertAInd() {
		return createAlertAInd;
	}

	/**
	 * A group writes start at 61. Each setter in this group adds its in-group position to that
	 * base, in the same way as the X group setters.
	 */
	public void setCreateAlertAInd(final String createAlertAInd) {
		this.createAlertAInd = createAlertAInd;
		final byte[] value = FormatCHAR.format(getCreateAlertAInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 61, 1);
	}

	public Long getRuleAId() {
		return ruleAId;
	}

	public void setRuleAId(final Long ruleAId) {
		this.ruleAId = ruleAId;
		final byte[] value = FormatZ.format(getRuleAId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 62, 7);
	}

	public Long getRuleVersionANbr() {
		return ruleVersionANbr;
	}

	public void setRuleVersionANbr(final Long ruleVersionANbr) {
		this.ruleVersionANbr = ruleVersionANbr;
		final byte[] value = FormatZ.format(getRuleVersionANbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 69, 4);
	}

	public Long getAlertAId() {
		return alertAId;
	}

	/**
	 * Ten bytes at 73 to 82, with the A group's alert version following at 83.
	 */
	public void setAlertAId(final Long alertAId) {
		this.alertAId = alertAId;
		final byte[] value = FormatZ.format(getAlertAId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 73, 10);
	}

	public Long getAlertVersionANbr() {
		return alertVersionANbr;
	}

	public void setAlertVersionANbr(final Long alertVersionANbr) {
		this.alertVersionANbr = alertVersionANbr;
		final byte[] value = FormatZ.format(getAlertVersionANbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 83, 7);
	}

	public String getCreateAlertCInd() {
		return createAlertCInd;
	}

	/**
	 * C group indicator at 90. Its four numeric fields follow at 91, 98, 102 and 112.
	 */
	public void setCreateAlertCInd(final String createAlertCInd) {
		this.createAlertCInd = createAlertCInd;
		final byte[] value = FormatCHAR.format(getCreateAlertCInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 90, 1);
	}

	public Long getRuleCId() {
		return ruleCId;
	}

	public void setRuleCId(final Long ruleCId) {
		this.ruleCId = ruleCId;
		final byte[] value = FormatZ.format(getRuleCId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 91, 7);
	}

	public Long getRuleVersionCNbr() {
		return ruleVersionCNbr;
	}

	public void setRuleVersionCNbr(final Long ruleVersionCNbr) {
		this.ruleVersionCNbr = ruleVersionCNbr;
		final byte[] value = FormatZ.format(getRuleVersionCNbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 98, 4);
	}

	public Long getAlertCId() {
		return alertCId;
	}

	public void setAlertCId(final Long alertCId) {
		this.alertCId = alertCId;
		final byte[] value = FormatZ.format(getAlertCId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 102, 10);
	}

	public Long getAlertVersionCNbr() {
		return alertVersionCNbr;
	}

	public void setAlertVersionCNbr(final Long alertVersionCNbr) {
		this.alertVersionCNbr = alertVersionCNbr;
		final byte[] value = FormatZ.format(getAlertVersionCNbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 112, 7);
	}

	public String getCreateAlertOInd() {
		return createAlertOInd;
	}

	/**
	 * O group indicator at 119. Its numeric fields follow at 120, 127, 131 and 141.
	 */
	public void setCreateAlertOInd(final String createAlertOInd) {
		this.createAlertOInd = createAlertOInd;
		final byte[] value = FormatCHAR.format(getCreateAlertOInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 119, 1);
	}

	public Long getRuleOId() {
		return ruleOId;
	}

	public void setRuleOId(final Long ruleOId) {
		this.ruleOId = ruleOId;
		final byte[] value = FormatZ.format(getRuleOId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 120, 7);
	}

	public Long getRuleVersionONbr() {
		return ruleVersionONbr;
	}

	public void setRuleVersionONbr(final Long ruleVersionONbr) {
		this.ruleVersionONbr = ruleVersionONbr;
		final byte[] value = FormatZ.format(getRuleVersionONbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 127, 4);
	}

	public Long getAlertOId() {
		return alertOId;
	}

	public void setAlertOId(final Long alertOId) {
		this.alertOId = alertOId;
		final byte[] value = FormatZ.format(getAlertOId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 131, 10);
	}

	public Long getAlertVersionONbr() {
		return alertVersionONbr;
	}

	public void setAlertVersionONbr(final Long alertVersionONbr) {
		this.alertVersionONbr = alertVersionONbr;
		final byte[] value = FormatZ.format(getAlertVersionONbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 141, 7);
	}

	public String getCreateAlertPInd() {
		return createAlertPInd;
	}

	/**
	 * P group indicator at 148. Its numeric fields follow at 149, 156, 160 and 170.
	 */
	public void setCreateAlertPInd(final String createAlertPInd) {
		this.createAlertPInd = createAlertPInd;
		final byte[] value = FormatCHAR.format(getCreateAlertPInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 148, 1);
	}

	public Long getRulePId() {
		return rulePId;
	}

	public void setRulePId(final Long rulePId) {
		this.rulePId = rulePId;
		final byte[] value = FormatZ.format(getRulePId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 149, 7);
	}

	public Long getRuleVersionPNbr() {
		return ruleVersionPNbr;
	}

	public void setRuleVersionPNbr(final Long ruleVersionPNbr) {
		this.ruleVersionPNbr = ruleVersionPNbr;
		final byte[] value = FormatZ.format(getRuleVersionPNbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 156, 4);
	}

	public Long getAlertPId() {
		return alertPId;
	}

	public void setAlertPId(final Long alertPId) {
		this.alertPId = alertPId;
		final byte[] value = FormatZ.format(getAlertPId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 160, 10);
	}

	public Long getAlertVersionPNbr() {
		return alertVersionPNbr;
	}

	public void setAlertVersionPNbr(final Long alertVersionPNbr) {
		this.alertVersionPNbr = alertVersionPNbr;
		final byte[] value = FormatZ.format(getAlertVersionPNbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 170, 7);
	}

	public String getCreateAlertHInd() {
		return createAlertHInd;
	}

	/**
	 * H group indicator at 177. Its numeric fields follow at 178, 185, 189 and 199.
	 */
	public void setCreateAlertHInd(final String createAlertHInd) {
		this.createAlertHInd = createAlertHInd;
		final byte[] value = FormatCHAR.format(getCreateAlertHInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 177, 1);
	}

	public Long getRuleHId() {
		return ruleHId;
	}

	public void setRuleHId(final Long ruleHId) {
		this.ruleHId = ruleHId;
		final byte[] value = FormatZ.format(getRuleHId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 178, 7);
	}

	public Long getRuleVersionHNbr() {
		return ruleVersionHNbr;
	}

	public void setRuleVersionHNbr(final Long ruleVersionHNbr) {
		this.ruleVersionHNbr = ruleVersionHNbr;
		final byte[] value = FormatZ.format(getRuleVersionHNbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 185, 4);
	}

	public Long getAlertHId() {
		return alertHId;
	}

	public void setAlertHId(final Long alertHId) {
		this.alertHId = alertHId;
		final byte[] value = FormatZ.format(getAlertHId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 189, 10);
	}

	public Long getAlertVersionHNbr() {
		return alertVersionHNbr;
	}

	public void setAlertVersionHNbr(final Long alertVersionHNbr) {
		this.alertVersionHNbr = alertVersionHNbr;
		final byte[] value = FormatZ.format(getAlertVersionHNbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 199, 7);
	}

	public String getCreateAlertWInd() {
		return createAlertWInd;
	}

	/**
	 * W group indicator at 206. Its numeric fields follow at 207, 214, 218 and 228.
	 */
	public void setCreateAlertWInd(final String createAlertWInd) {
		this.createAlertWInd = createAlertWInd;
		final byte[] value = FormatCHAR.format(getCreateAlertWInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 206, 1);
	}

	public Long getRuleWId() {
		return ruleWId;
	}

	public void setRuleWId(final Long ruleWId) {
		this.ruleWId = ruleWId;
		final byte[] value = FormatZ.format(getRuleWId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 207, 7);
	}

	public Long getRuleVersionWNbr() {
		return ruleVersionWNbr;
	}

	public void setRuleVersionWNbr(final Long ruleVersionWNbr) {
		this.ruleVersionWNbr = ruleVersionWNbr;
		final byte[] value = FormatZ.format(getRuleVersionWNbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 214, 4);
	}

	public Long getAlertWId() {
		return alertWId;
	}

	public void setAlertWId(final Long alertWId) {
		this.alertWId = alertWId;
		final byte[] value = FormatZ.format(getAlertWId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 218, 10);
	}

	public Long getAlertVersionWNbr() {
		return alertVersionWNbr;
	}

	public void setAlertVersionWNbr(final Long alertVersionWNbr) {
		this.alertVersionWNbr = alertVersionWNbr;
		final byte[] value = FormatZ.format(getAlertVersionWNbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 228, 7);
	}

	public String getCreateAlertTInd() {
		return createAlertTInd;
	}

	/**
	 * T group indicator at 235. Its numeric fields follow at 236, 243, 247 and 257.
	 */
	public void setCreateAlertTInd(final String createAlertTInd) {
		this.createAlertTInd = createAlertTInd;
		final byte[] value = FormatCHAR.format(getCreateAlertTInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 235, 1);
	}

	public Long getRuleTId() {
		return ruleTId;
	}

	public void setRuleTId(final Long ruleTId) {
		this.ruleTId = ruleTId;
		final byte[] value = FormatZ.format(getRuleTId(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 236, 7);
	}

	public Long getRuleVersionTNbr() {
		return ruleVersionTNbr;
	}

	public void setRuleVersionTNbr(final Long ruleVersionTNbr) {
		this.ruleVersionTNbr = ruleVersionTNbr;
		final byte[] value = FormatZ.format(getRuleVersionTNbr(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 243, 4);
	}

	public Long getAlertTId() {
		return alertTId;
	}

	public void setAlertTId(final Long alertTId) {
		this.alertTId = alertTId;
		final byte[] value = FormatZ.format(getAlertTId(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 247, 10);
	}

	public Long getAlertVersionTNbr() {
		return alertVersionTNbr;
	}

	/**
	 * Bytes 257 to 263 end the last group. The next byte, 264, begins the timestamp.
	 */
	public void setAlertVersionTNbr(final Long alertVersionTNbr) {
		this.alertVersionTNbr = alertVersionTNbr;
		final byte[] value = FormatZ.format(getAlertVersionTNbr(), 7, this.encoding);
		System.arraycopy(value, 0, this.buffer, 257, 7);
	}

	/**
	 * Returns the Double as decoded or set. Nothing in this class reads it back from the buffer.
	 */
	public Double getQueueTimestamp() {
		return queueTimestamp;
	}

	/**
	 * FormatIEEE is called without an encoding, so the eight bytes written at 264 to 271 do not
	 * depend on the segment's encoding.
	 */
	public void setQueueTimestamp(final Double queueTimestamp) {
		this.queueTimestamp = queueTimestamp;
		final byte[] value = FormatIEEE.format(getQueueTimestamp());
		System.arraycopy(value, 0, this.buffer, 264, 8);
	}

	public Long getExitRulesSlotId() {
		return exitRulesSlotId;
	}

	/**
	 * Writes the final four bytes of the 276-byte buffer, 272 to 275. Any change to the width or
	 * offset here must keep the field's end within LENGTH.
	 */
	public void setExitRulesSlotId(final Long exitRulesSlotId) {
		this.exitRulesSlotId = exitRulesSlotId;
		final byte[] value = FormatZ.format(getExitRulesSlotId(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 272, 4);
	}

	/**
	 * Uses the position of CQF within Transaction.SEGMENT_TYPES, obtained through getIndex, as
	 * this segment's sort key.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.CQF.getIndex();
	}

	/**
	 * Reports the CQF constant, the same one whose index getSortOrder returns, so the type and the
	 * sort key always refer to the same entry.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.CQF;
	}

}
