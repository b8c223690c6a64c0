/*
 * Maps one fixed-width 128-byte AQO record to typed account fields and back. The buffer-reading
 * constructor copies each field's byte slice from the caller's array and decodes it with the
 * informat listed in FIELDS. Each setter stores its value and then encodes it into the inherited
 * buffer at the field's fixed position, so the object and its buffer stay in step. refreshBuffer
 * runs every setter again to rewrite the buffer from the stored values.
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

public class AQOSegment extends Segment {

	/**
	 * Segment code passed to the Segment constructor alongside ID_VERSION and LENGTH.
	 */
	public final static String ACRONYM = "AQO";
	/**
	 * Eight characters, matching the 8-byte aqo_seg_id_version slot at offset 0.
	 */
	public static final String ID_VERSION = "01200002";
	public final static int LENGTH = 128;
	/**
	 * Each entry reads "offset,length,name,format,informat". The slots are contiguous: 0+8=8,
	 * 8+1=9, 9+34=43, and so on up to 125+3=128, which equals LENGTH. Any change here must match
	 * the hard-coded offsets in the parse and set methods.
	 */
	public final static String[] FIELDS = {
		"0,8,aqo_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,aqo_new_acct_flag,$CHAR1.,$CHAR1.",
		"9,34,aqo_acct_num,$CHAR34.,$CHAR34.",
		"43,3,aqo_acct_rand_dig,Z3.,F3.",
		"46,3,aqo_sas_acct_rand_dig,Z3.,F3.",
		"49,3,aqo_billing_curr_code,$CHAR3.,$CHAR3.",
		"52,22,aqo_mod_curr_conv_rate,E22.,E22.",
		"74,10,aqo_branch_id,$CHAR10.,$CHAR10.",
		"84,3,aqo_daily_limit_type,$CHAR3.,$CHAR3.",
		"87,4,aqo_daily_limit_sub_type,$CHAR4.,$CHAR4.",
		"91,22,aqo_daily_limit_amt,E22.,E22.",
		"113,3,aqo_daily_limit_cnt,Z3.,F3.",
		"116,9,aqo_acct_post_code,$CHAR9.,$CHAR9.",
		"125,3,aqo_acct_cntry_code,$CHAR3.,$CHAR3."
	};
	
	/**
	 * One field per FIELDS entry after the id/version. Z3/F3 fields are Long, E22 fields are
	 * Double, and $CHAR fields are String. A null here is still passed to the formatter by its
	 * setter.
	 */
	private String newAcctFlag;
	private String acctNum;
	private Long acctRandDig;
	private Long sasAcctRandDig;
	private String billingCurrCode;
	private Double modCurrConvRate;
	private String branchId;
	private String dailyLimitType;
	private String dailyLimitSubType;
	private Double dailyLimitAmt;
	private Long dailyLimitCnt;
	private String acctPostCode;
	private String acctCntryCode;

	/**
	 * Empty segment using ASCII encoding.
	 */
	public AQOSegment() {
		this(Encoding.ASCII);
	}

	public AQOSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Reads a record that starts at index 0 of buffer.
	 */
	public AQOSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Chaining to this(encoding) first means the Segment constructor has finished before any parse
	 * call reads encoding or any setter writes to buffer. Bytes 0-7 (the id/version) are not read
	 * here. Only the 13 data fields are decoded, each through its setter, so the segment's own
	 * buffer is filled as they are parsed.
	 */
	public AQOSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		this.parseNewAcctFlag(buffer, offset);
		this.parseAcctNum(buffer, offset);
		this.parseAcctRandDig(buffer, offset);
		this.parseSasAcctRandDig(buffer, offset);
		this.parseBillingCurrCode(buffer, offset);
		this.parseModCurrConvRate(buffer, offset);
		this.parseBranchId(buffer, offset);
		this.parseDailyLimitType(buffer, offset);
		this.parseDailyLimitSubType(buffer, offset);
		this.parseDailyLimitAmt(buffer, offset);
		this.parseDailyLimitCnt(buffer, offset);
		this.parseAcctPostCode(buffer, offset);
		this.parseAcctCntryCode(buffer, offset);
	}

	/**
	 * Source position is 8 + offset in the caller's array. System.arraycopy throws
	 * IndexOutOfBoundsException if that array is too short. The full record needs buffer.length >=
	 * offset + 128.
	 */
	private void parseNewAcctFlag(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 8 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setNewAcctFlag(value);
	}

	private void parseAcctNum(byte[] buffer, int offset) {
		byte[] bytes = new byte[34];
		System.arraycopy(buffer, 9 + offset, bytes, 0, 34);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setAcctNum(value);
	}

	/**
	 * InformatF yields a Double. longValue truncates toward zero, so a parsed 7.0 becomes 7L. A
	 * null result stays null rather than becoming 0.
	 */
	private void parseAcctRandDig(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 43 + offset, bytes, 0, 3);
		Double value = InformatF.parse(bytes, encoding);
		this.setAcctRandDig(value == null ? null : value.longValue());
	}

	/**
	 * Same decoding as parseAcctRandDig, applied to the next 3-byte slot at 46 + offset.
	 */
	private void parseSasAcctRandDig(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 46 + offset, bytes, 0, 3);
		Double value = InformatF.parse(bytes, encoding);
		this.setSasAcctRandDig(value == null ? null : value.longValue());
	}

	private void parseBillingCurrCode(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 49 + offset, bytes, 0, 3);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setBillingCurrCode(value);
	}

	/**
	 * 22 bytes from 52 + offset are read with the E informat. The Double is stored without
	 * conversion, unlike the F fields, which become Long.
	 */
	private void parseModCurrConvRate(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, 52 + offset, bytes, 0, 22);
		Double value = InformatE.parse(bytes, encoding);
		this.setModCurrConvRate(value);
	}

	private void parseBranchId(byte[] buffer, int offset) {
		byte[] bytes = new byte[10];
		System.arraycopy(buffer, 74 + offset, bytes, 0, 10);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setBranchId(value);
	}

	private void parseDailyLimitType(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 84 + offset, bytes, 0, 3);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setDailyLimitType(value);
	}

	private void parseDailyLimitSubType(byte[] buffer, int offset) {
		byte[] bytes = new byte[4];
		System.arraycopy(buffer, 87 + offset, bytes, 0, 4);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setDailyLimitSubType(value);
	}

	/**
	 * Also an E22 field. It ends at byte 112, just before dailyLimitCnt starts at 113.
	 */
	private void parseDailyLimitAmt(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, 91 + offset, bytes, 0, 22);
		Double value = InformatE.parse(bytes, encoding);
		this.setDailyLimitAmt(value);
	}

	/**
	 * Decoded like the other F3 fields: truncated to Long, with null kept as null.
	 */
	private void parseDailyLimitCnt(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 113 + offset, bytes, 0, 3);
		Double value = InformatF.parse(bytes, encoding);
		this.setDailyLimitCnt(value == null ? null : value.longValue());
	}

	private void parseAcctPostCode(byte[] buffer, int offset) {
		byte[] bytes = new byte[9];
		System.arraycopy(buffer, 116 + offset, bytes, 0, 9);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setAcctPostCode(value);
	}

	/**
	 * Last slot: 125 + 3 = 128 bytes. This is the highest index the parse constructor reads
	 * relative to offset.
	 */
	private void parseAcctCntryCode(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 125 + offset, bytes, 0, 3);
		String value = InformatCHAR.parse(bytes, encoding);
		this.setAcctCntryCode(value);
	}

	/**
	 * Rewrites the 13 data slices from the current field values, in layout order. Bytes 0-7 are
	 * not touched here.
	 */
	@Override
	protected void refreshBuffer() {
		this.setNewAcctFlag(this.newAcctFlag);
		this.setAcctNum(this.acctNum);
		this.setAcctRandDig(this.acctRandDig);
		this.setSasAcctRandDig(this.sasAcctRandDig);
		this.setBillingCurrCode(this.billingCurrCode);
		this.setModCurrConvRate(this.modCurrConvRate);
		this.setBranchId(this.branchId);
		this.setDailyLimitType(this.dailyLimitType);
		this.setDailyLimitSubType(this.dailyLimitSubType);
		this.setDailyLimitAmt(this.dailyLimitAmt);
		this.setDailyLimitCnt(this.dailyLimitCnt);
		this.setAcctPostCode(this.acctPostCode);
		this.setAcctCntryCode(this.acctCntryCode);
	}

	public String getNewAcctFlag() {
		return newAcctFlag;
	}

	/**
	 * Writes at segment-relative position 8 with no offset. The caller's offset only applies to
	 * the source array in the parse methods. FormatCHAR is asked for exactly 1 byte, the length of
	 * this slot.
	 */
	public void setNewAcctFlag(String newAcctFlag) {
		this.newAcctFlag = newAcctFlag;
		byte[] bytes = FormatCHAR.format(this.getNewAcctFlag(), 1, encoding);
		System.arraycopy(bytes, 0, this.buffer, 8, 1);
	}

	public String getAcctNum() {
		return acctNum;
	}

	/**
	 * Encodes to the 34-byte width of the account number slot, covering bytes 9-42.
	 */
	public void setAcctNum(String acctNum) {
		this.acctNum = acctNum;
		byte[] bytes = FormatCHAR.format(this.getAcctNum(), 34, encoding);
		System.arraycopy(bytes, 0, this.buffer, 9, 34);
	}

	public Long getAcctRandDig() {
		return acctRandDig;
	}

	/**
	 * FormatZ receives the Long, possibly null, and must return at least 3 bytes. Otherwise
	 * arraycopy throws. The bytes land at 43-45.
	 */
	public void setAcctRandDig(Long acctRandDig) {
		this.acctRandDig = acctRandDig;
		byte[] bytes = FormatZ.format(this.getAcctRandDig(), 3, encoding);
		System.arraycopy(bytes, 0, this.buffer, 43, 3);
	}

	public Long getSasAcctRandDig() {
		return sasAcctRandDig;
	}

	public void setSasAcctRandDig(Long sasAcctRandDig) {
		this.sasAcctRandDig = sasAcctRandDig;
		byte[] bytes = FormatZ.format(this.getSasAcctRandDig(), 3, encoding);
		System.arraycopy(bytes, 0, this.buffer, 46, 3);
	}

	public String getBillingCurrCode() {
		return billingCurrCode;
	}

	public void setBillingCurrCode(String billingCurrCode) {
		this.billingCurrCode = billingCurrCode;
		byte[] bytes = FormatCHAR.format(this.getBillingCurrCode(), 3, encoding);
		System.arraycopy(bytes, 0, this.buffer, 49, 3);
	}

	public Double getModCurrConvRate() {
		return modCurrConvRate;
	}

	/**
	 * FormatE writes 22 bytes at 52-73.
	 */
	public void setModCurrConvRate(Double modCurrConvRate) {
		this.modCurrConvRate = modCurrConvRate;
		byte[] bytes = FormatE.format(this.getModCurrConvRate(), 22, encoding);
		System.arraycopy(bytes, 0, this.buffer, 52, 22);
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
		byte[] bytes = FormatCHAR.format(this.getBranchId(), 10, encoding);
		System.arraycopy(bytes, 0, this.buffer, 74, 10);
	}

	public String getDailyLimitType() {
		return dailyLimitType;
	}

	public void setDailyLimitType(String dailyLimitType) {
		this.dailyLimitType = dailyLimitType;
		byte[] bytes = FormatCHAR.format(this.getDailyLimitType(), 3, encoding);
		System.arraycopy(bytes, 0, this.buffer, 84, 3);
	}

	public String getDailyLimitSubType() {
		return dailyLimitSubType;
	}

	public void setDailyLimitSubType(String dailyLimitSubType) {
		this.dailyLimitSubType = dailyLimitSubType;
		byte[] bytes = FormatCHAR.format(this.getDailyLimitSubType(), 4, encoding);
		System.arraycopy(bytes, 0, this.buffer, 87, 4);
	}

	public Double getDailyLimitAmt() {
		return dailyLimitAmt;
	}

	/**
	 * Same E22 encoding at 91-112.
	 */
	public void setDailyLimitAmt(Double dailyLimitAmt) {
		this.dailyLimitAmt = dailyLimitAmt;
		byte[] bytes = FormatE.format(this.getDailyLimitAmt(), 22, encoding);
		System.arraycopy(bytes, 0, this.buffer, 91, 22);
	}

	public Long getDailyLimitCnt() {
		return dailyLimitCnt;
	}

	/**
	 * Three bytes at 113-115. A count that needs more than three digits has to be handled by
	 * FormatZ, since only 3 bytes are copied.
	 */
	public void setDailyLimitCnt(Long dailyLimitCnt) {
		this.dailyLimitCnt = dailyLimitCnt;
		byte[] bytes = FormatZ.format(this.getDailyLimitCnt(), 3, encoding);
		System.arraycopy(bytes, 0, this.buffer, 113, 3);
	}

	public String getAcctPostCode() {
		return acctPostCode;
	}

	public void setAcctPostCode(String acctPostCode) {
		this.acctPostCode = acctPostCode;
		byte[] bytes = FormatCHAR.format(this.getAcctPostCode(), 9, encoding);
		System.arraycopy(bytes, 0, this.buffer, 116, 9);
	}

	public String getAcctCntryCode() {
		return acctCntryCode;
	}

	/**
	 * Fills the last bytes, 125-127, of the 128-byte record.
	 */
	public void setAcctCntryCode(String acctCntryCode) {
		this.acctCntryCode = acctCntryCode;
		byte[] bytes = FormatCHAR.format(this.getAcctCntryCode(), 3, encoding);
		System.arraycopy(bytes, 0, this.buffer, 125, 3);
	}

	/**
	 * Takes this segment's position from the AQO constant in Transaction.SEGMENT_TYPES, so
	 * ordering among segment types is defined there rather than here.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.AQO.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQO;
	}

}
