/*
 * Maps a 97-byte fixed-width record onto twelve typed properties: eight character codes, three
 * 3-digit whole numbers and one 22-byte E-format amount. The byte-array constructor decodes the
 * fields in layout order; each parse method copies its range from the source at the given offset,
 * decodes it and hands the value to the matching setter. Each setter keeps the value and encodes
 * it back into the same range of the segment's own buffer. refreshBuffer replays all twelve
 * setters to rebuild the buffer from the stored fields.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class XQOSegment extends Segment {
	public static final String ID_VERSION = "01101002";
	public static final String ACRONYM = "XQO";
	public static final int LENGTH = 97;
	/**
	 * Ranges are contiguous from 0: 8 + 1 + 34 + 3 + 3 + 3 + 1 + 3 + 4 + 22 + 3 + 9 + 3 = 97,
	 * equal to LENGTH; the fourth column is the format the setters use and the fifth the informat
	 * the parsers use.
	 */
	public static final String[] FIELDS = new String[] {
		"0,8,xqo_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,xqo_new_cust_flag,$CHAR1.,$CHAR1.",
		"9,34,xqo_cust_num,$CHAR34.,$CHAR34.",
		"43,3,xqo_cust_rand_dig,Z3.,F3.",
		"46,3,xqo_sas_cust_rand_dig,Z3.,F3.",
		"49,3,xqo_language,$CHAR3.,$CHAR3.",
		"52,1,xqo_cust_type,$CHAR1.,$CHAR1.",
		"53,3,xqo_daily_limit_type,$CHAR3.,$CHAR3.",
		"56,4,xqo_daily_limit_sub_type,$CHAR4.,$CHAR4.",
		"60,22,xqo_daily_limit_amt,E22.,E22.",
		"82,3,xqo_daily_limit_cnt,Z3.,F3.",
		"85,9,xqo_cust_post_code,$CHAR9.,$CHAR9.",
		"94,3,xqo_cust_cntry_code,$CHAR3.,$CHAR3.",
	};

	private String newCustFlag;
	private String custNum;
	/**
	 * Read as F3 and written as Z3; the decoded Double is narrowed to Long, so any fraction is
	 * dropped.
	 */
	private Long custRandDig;
	private Long sasCustRandDig;
	private String language;
	private String custType;
	private String dailyLimitType;
	private String dailyLimitSubType;
	/**
	 * Held as Double because it is read with InformatE and written with FormatE, and no narrowing
	 * is applied, so a fractional amount is kept.
	 */
	private Double dailyLimitAmt;
	private Long dailyLimitCnt;
	private String custPostCode;
	private String custCntryCode;

	/**
	 * Uses Encoding.ASCII when no encoding is given.
	 */
	public XQOSegment() {
		this(Encoding.ASCII);
	}

	public XQOSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public XQOSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * The source must hold at least offset + 97 bytes or System.arraycopy throws; this(encoding)
	 * runs first so the encoding field is set before the twelve parse steps read it.
	 */
	public XQOSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		parseNewCustFlag(buffer, offset);
		parseCustNum(buffer, offset);
		parseCustRandDig(buffer, offset);
		parseSasCustRandDig(buffer, offset);
		parseLanguage(buffer, offset);
		parseCustType(buffer, offset);
		parseDailyLimitType(buffer, offset);
		parseDailyLimitSubType(buffer, offset);
		parseDailyLimitAmt(buffer, offset);
		parseDailyLimitCnt(buffer, offset);
		parseCustPostCode(buffer, offset);
		parseCustCntryCode(buffer, offset);
	}

	/**
	 * The buffer parameter shadows the inherited field, so the read comes from the caller's array
	 * at offset while setNewCustFlag writes into the segment's own buffer at position 8.
	 */
	private void parseNewCustFlag(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 8 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setNewCustFlag(value);
	}

	private void parseCustNum(byte[] buffer, int offset) {
		byte[] input = new byte[34];
		System.arraycopy(buffer, 9 + offset, input, 0, 34);
		String value = InformatCHAR.parse(input, encoding);
		setCustNum(value);
	}

	/**
	 * Three bytes from 43 plus offset; a null decode stays null, otherwise longValue truncates
	 * toward zero, so 42.7 becomes 42.
	 */
	private void parseCustRandDig(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 43 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setCustRandDig(value == null ? null : value.longValue());
	}

	/**
	 * Same three-byte F3 decode as parseCustRandDig, taken from the range that starts at 46.
	 */
	private void parseSasCustRandDig(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 46 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setSasCustRandDig(value == null ? null : value.longValue());
	}

	private void parseLanguage(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 49 + offset, input, 0, 3);
		String value = InformatCHAR.parse(input, encoding);
		setLanguage(value);
	}

	private void parseCustType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 52 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setCustType(value);
	}

	private void parseDailyLimitType(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 53 + offset, input, 0, 3);
		String value = InformatCHAR.parse(input, encoding);
		setDailyLimitType(value);
	}

	private void parseDailyLimitSubType(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 56 + offset, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		setDailyLimitSubType(value);
	}

	/**
	 * Unlike the F fields, the decoded Double goes to the setter as is, with no null check needed
	 * since no unboxing happens.
	 */
	private void parseDailyLimitAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 60 + offset, input, 0, 22);
		Double value = InformatE.parse(input, encoding);
		setDailyLimitAmt(value);
	}

	/**
	 * Three bytes from 82, just after the 22-byte amount that ends at 60 + 22 = 82; null passes
	 * through, other values lose any fraction.
	 */
	private void parseDailyLimitCnt(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 82 + offset, input, 0, 3);
		Double value = InformatF.parse(input, encoding);
		setDailyLimitCnt(value == null ? null : value.longValue());
	}

	private void parseCustPostCode(byte[] buffer, int offset) {
		byte[] input = new byte[9];
		System.arraycopy(buffer, 85 + offset, input, 0, 9);
		String value = InformatCHAR.parse(input, encoding);
		setCustPostCode(value);
	}

	/**
	 * Reads the final range, 94 to 96, so this is the step that needs the source to reach offset +
	 * 97.
	 */
	private void parseCustCntryCode(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 94 + offset, input, 0, 3);
		String value = InformatCHAR.parse(input, encoding);
		setCustCntryCode(value);
	}

	/**
	 * Calls all twelve setters with their current values; their ranges do not overlap, so the call
	 * order does not affect the bytes written, and the id/version bytes 0 to 7 are not touched.
	 */
	@Override
	protected void refreshBuffer() {
		setNewCustFlag(this.newCustFlag);
		setCustNum(this.custNum);
		setCustRandDig(this.custRandDig);
		setSasCustRandDig(this.sasCustRandDig);
		setLanguage(this.language);
		setCustType(this.custType);
		setDailyLimitType(this.dailyLimitType);
		setDailyLimitSubType(this.dailyLimitSubType);
		setDailyLimitAmt(this.dailyLimitAmt);
		setDailyLimitCnt(this.dailyLimitCnt);
		setCustPostCode(this.custPostCode);
		setCustCntryCode(this.custCntryCode);
	}

	public String getNewCustFlag() {
		return this.newCustFlag;
	}

	/**
	 * Positions in these setters are absolute, taken from FIELDS, and never shifted by a parse
	 * offset.
	 */
	public void setNewCustFlag(String newCustFlag) {
		this.newCustFlag = newCustFlag;
		byte[] value = FormatCHAR.format(getNewCustFlag(), 1, encoding);
		System.arraycopy(value, 0, buffer, 8, 1);
	}

	public String getCustNum() {
		return this.custNum;
	}

	/**
	 * Fills bytes 9 to 42; FormatCHAR must return at least 34 bytes or the copy throws.
	 */
	public void setCustNum(String custNum) {
		this.custNum = custNum;
		byte[] value = FormatCHAR.format(getCustNum(), 34, encoding);
		System.arraycopy(value, 0, buffer, 9, 34);
	}

	public Long getCustRandDig() {
		return this.custRandDig;
	}

	/**
	 * Writes the Z3 form into bytes 43 to 45, between the customer number and the second
	 * three-digit field.
	 */
	public void setCustRandDig(Long custRandDig) {
		this.custRandDig = custRandDig;
		byte[] value = FormatZ.format(getCustRandDig(), 3, encoding);
		System.arraycopy(value, 0, buffer, 43, 3);
	}

	public Long getSasCustRandDig() {
		return this.sasCustRandDig;
	}

	public void setSasCustRandDig(Long sasCustRandDig) {
		this.sasCustRandDig = sasCustRandDig;
		byte[] value = FormatZ.format(getSasCustRandDig(), 3, encoding);
		System.arraycopy(value, 0, buffer, 46, 3);
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
		byte[] value = FormatCHAR.format(getLanguage(), 3, encoding);
		System.arraycopy(value, 0, buffer, 49, 3);
	}

	public String getCustType() {
		return this.custType;
	}

	public void setCustType(String custType) {
		this.custType = custType;
		byte[] value = FormatCHAR.format(getCustType(), 1, encoding);
		System.arraycopy(value, 0, buffer, 52, 1);
	}

	public String getDailyLimitType() {
		return this.dailyLimitType;
	}

	public void setDailyLimitType(String dailyLimitType) {
		this.dailyLimitType = dailyLimitType;
		byte[] value = FormatCHAR.format(getDailyLimitType(), 3, encoding);
		System.arraycopy(value, 0, buffer, 53, 3);
	}

	public String getDailyLimitSubType() {
		return this.dailyLimitSubType;
	}

	public void setDailyLimitSubType(String dailyLimitSubType) {
		this.dailyLimitSubType = dailyLimitSubType;
		byte[] value = FormatCHAR.format(getDailyLimitSubType(), 4, encoding);
		System.arraycopy(value, 0, buffer, 56, 4);
	}

	public Double getDailyLimitAmt() {
		return this.dailyLimitAmt;
	}

	/**
	 * Writes 22 bytes at 60, ending at 82 where the daily limit count begins; FormatE must return
	 * at least 22 bytes for the copy.
	 */
	public void setDailyLimitAmt(Double dailyLimitAmt) {
		this.dailyLimitAmt = dailyLimitAmt;
		byte[] value = FormatE.format(getDailyLimitAmt(), 22, encoding);
		System.arraycopy(value, 0, buffer, 60, 22);
	}

	public Long getDailyLimitCnt() {
		return this.dailyLimitCnt;
	}

	/**
	 * The count takes bytes 82 to 84 in Z3 form.
	 */
	public void setDailyLimitCnt(Long dailyLimitCnt) {
		this.dailyLimitCnt = dailyLimitCnt;
		byte[] value = FormatZ.format(getDailyLimitCnt(), 3, encoding);
		System.arraycopy(value, 0, buffer, 82, 3);
	}

	public String getCustPostCode() {
		return this.custPostCode;
	}

	/**
	 * Bytes 85 to 93 hold the postal code; the country code follows at 94.
	 */
	public void setCustPostCode(String custPostCode) {
		this.custPostCode = custPostCode;
		byte[] value = FormatCHAR.format(getCustPostCode(), 9, encoding);
		System.arraycopy(value, 0, buffer, 85, 9);
	}

	public String getCustCntryCode() {
		return this.custCntryCode;
	}

	/**
	 * Writes the last three bytes, 94 to 96, so the buffer must be at least 97 bytes long.
	 */
	public void setCustCntryCode(String custCntryCode) {
		this.custCntryCode = custCntryCode;
		byte[] value = FormatCHAR.format(getCustCntryCode(), 3, encoding);
		System.arraycopy(value, 0, buffer, 94, 3);
	}

	/**
	 * Returns the index of the XQO constant in Transaction.SEGMENT_TYPES.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.XQO.getIndex();
	}

	/**
	 * Reports the XQO constant, the same one whose index getSortOrder returns.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.XQO;
	}

}
