/*
 * Maps one fixed-width 522-byte DCC record between raw bytes and typed Java fields. The byte-array
 * constructors cut each field from a fixed position plus a caller offset, decode it with an
 * Informat class, and pass the result to the matching setter. Each setter stores the value and
 * re-encodes it with a Format class into the same position of the inherited buffer, so the fields
 * and the buffer agree after every call. refreshBuffer calls all setters again to rebuild the
 * buffer from the fields. The FIELDS table holds the same layout as text, and the class reports
 * its segment type and sort position through Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * The segment id and version take bytes 0-7 but have no field or parse method here. ID_VERSION
 * goes to the superclass constructor instead, and every typed field starts at byte 8 or later.
 */
public class DCCSegment extends Segment  {

	/**
	 * Acronym passed to the superclass together with ID_VERSION; getSegmentType returns the DCC
	 * constant of Transaction.SEGMENT_TYPES.
	 */
	public static final String		ACRONYM			= "DCC";
	/**
	 * Eight characters, filling the $CHAR8. slot at offset 0 that comes first in FIELDS.
	 */
	public static final String		ID_VERSION		= "01605001";
	/**
	 * Total record width. It equals the end of the last FIELDS entry, 493 + 29 = 522, and every
	 * hard-coded offset in the parse and set methods must stay within it.
	 */
	public static final int 		LENGTH			= 522;
	
	/**
	 * Each entry reads offset, length, name, output format, input format. Offsets follow each
	 * other with no gaps: each starts where the one before ends, e.g. 8 + 22 = 30 for
	 * dcc_merch_amount. The output column matches the Format class each setter uses and the input
	 * column the Informat class each parser uses (Z3. with FormatZ, F3. with InformatF). A layout
	 * change must therefore be made both here and in the offsets and widths written out below.
	 */
	public static final String[]	FIELDS			= {
		"0,8,dcc_seg_id_version,$CHAR8.,$CHAR8.",
		"8,22,dcc_prin_bal,E22.,E22.",
		"30,22,dcc_merch_amount,E22.,E22.",
		"52,3,dcc_cyc_merch_num,Z3.,F3.",
		"55,22,dcc_cash_amount,E22.,E22.",
		"77,3,dcc_cyc_cash_num,Z3.,F3.",
		"80,22,dcc_cyc_int_amt,E22.,E22.",
		"102,22,dcc_cyc_overlimit_fee,E22.,E22.",
		"124,22,dcc_cyc_late_fee,E22.,E22.",
		"146,22,dcc_cash_fee,E22.,E22.",
		"168,22,dcc_other_fee,E22.,E22.",
		"190,3,dcc_nsf_num,Z3.,F3.",
		"193,22,dcc_bal_tfr_amt,E22.,E22.",
		"215,2,dcc_bal_tfr_num,Z2.,F2.",
		"217,22,dcc_conv_check_amt,E22.,E22.",
		"239,2,dcc_conv_check_num,Z2.,F2.",
		"241,22,dcc_return_amt,E22.,E22.",
		"263,3,dcc_return_num,Z3.,F3.",
		"266,22,dcc_min_due,E22.,E22.",
		"288,8,dcc_pymt_due_date,YYMMDDN8.,YYMMDD8.",
		"296,22,dcc_pymt_amt,E22.,E22.",
		"318,3,dcc_pymt_num,Z3.,F3.",
		"321,12,dcc_activity_hist,$CHAR12.,$CHAR12.",
		"333,12,dcc_delq_hist,$CHAR12.,$CHAR12.",
		"345,22,dcc_1cyc_delq_amt,E22.,E22.",
		"367,22,dcc_2cyc_delq_amt,E22.,E22.",
		"389,22,dcc_3cyc_delq_amt,E22.,E22.",
		"411,22,dcc_4p_cyc_delq_amt,E22.,E22.",
		"433,22,dcc_chg_off_amt,E22.,E22.",
		"455,8,dcc_chg_off_date,YYMMDDN8.,YYMMDD8.",
		"463,22,dcc_bk_amt,E22.,E22.",
		"485,8,dcc_bk_date,YYMMDDN8.,YYMMDD8.",
		"493,29,dcc_filler,$CHAR29.,$CHAR29.",

	};

	/**
	 * One field for each FIELDS entry except the id-version. Each holds the last value given to
	 * its setter, and all are boxed or reference types, so null is a legal value for every one.
	 */
	private Double	prinBal; // dcc_prin_bal
	private Double	merchAmount; // dcc_merch_amount
	/**
	 * Count fields are Long even though they are decoded as Double; see the count parsers for how
	 * they are converted.
	 */
	private Long	cycMerchNum; // dcc_cyc_merch_num
	private Double	cashAmount; // dcc_cash_amount
	private Long	cycCashNum; // dcc_cyc_cash_num
	private Double	cycIntAmt; // dcc_cyc_int_amt
	private Double	cycOverlimitFee; // dcc_cyc_overlimit_fee
	private Double	cycLateFee; // dcc_cyc_late_fee
	private Double	cashFee; // dcc_cash_fee
	private Double	otherFee; // dcc_other_fee
	private Long	nsfNum; // dcc_nsf_num
	private Double	balTfrAmt; // dcc_bal_tfr_amt
	private Long	balTfrNum; // dcc_bal_tfr_num
	private Double	convCheckAmt; // dcc_conv_check_amt
	private Long	convCheckNum; // dcc_conv_check_num
	private Double	returnAmt; // dcc_return_amt
	private Long	returnNum; // dcc_return_num
	private Double	minDue; // dcc_min_due
	/**
	 * A java.sql.Date, read with InformatYYMMDD and written with FormatYYMMDDN, both over 8 bytes.
	 */
	private Date	pymtDueDate; // dcc_pymt_due_date
	private Double	pymtAmt; // dcc_pymt_amt
	private Long	pymtNum; // dcc_pymt_num
	private String	activityHist; // dcc_activity_hist
	private String	delqHist; // dcc_delq_hist
	private Double	dcc1cycDelqAmt; // dcc_1cyc_delq_amt
	private Double	dcc2cycDelqAmt; // dcc_2cyc_delq_amt
	private Double	dcc3cycDelqAmt; // dcc_3cyc_delq_amt
	private Double	dcc4pCycDelqAmt; // dcc_4p_cyc_delq_amt
	private Double	chgOffAmt; // dcc_chg_off_amt
	private Date	chgOffDate; // dcc_chg_off_date
	private Double	bkAmt; // dcc_bk_amt
	private Date	bkDate; // dcc_bk_date
	private String	filler; // dcc_filler

	/**
	 * Uses ASCII when no encoding is given. No setter has run yet, so every field is null and the
	 * buffer holds whatever the superclass prepared.
	 */
	public DCCSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * The encoding chosen here is the one every later format and parse call reads from
	 * this.encoding.
	 */
	public DCCSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Parses a record that starts at index 0 of the given array.
	 */
	public DCCSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Decodes one record that starts at offset inside a larger array. The array must hold at least
	 * offset + 522 bytes, because the last slice read ends at 493 + offset + 29; a shorter array
	 * makes System.arraycopy throw IndexOutOfBoundsException. The source array is read but not
	 * kept.
	 */
	public DCCSegment(byte[] buffer, int offset, Encoding encoding) {
		// Must run first, so that this.encoding and the inherited buffer exist before any parser
		// calls a setter.
		this(encoding);
		// Each call reads its own slice of the source and writes the same slice of this segment's
		// buffer. The slices do not overlap, so the order of these calls does not change the
		// result.
		parsePrinBal(buffer, offset);
		parseMerchAmount(buffer, offset);
		parseCycMerchNum(buffer, offset);
		parseCashAmount(buffer, offset);
		parseCycCashNum(buffer, offset);
		parseCycIntAmt(buffer, offset);
		parseCycOverlimitFee(buffer, offset);
		parseCycLateFee(buffer, offset);
		parseCashFee(buffer, offset);
		parseOtherFee(buffer, offset);
		parseNsfNum(buffer, offset);
		parseBalTfrAmt(buffer, offset);
		parseBalTfrNum(buffer, offset);
		parseConvCheckAmt(buffer, offset);
		parseConvCheckNum(buffer, offset);
		parseReturnAmt(buffer, offset);
		parseReturnNum(buffer, offset);
		parseMinDue(buffer, offset);
		parsePymtDueDate(buffer, offset);
		parsePymtAmt(buffer, offset);
		parsePymtNum(buffer, offset);
		parseActivityHist(buffer, offset);
		parseDelqHist(buffer, offset);
		parseDcc1cycDelqAmt(buffer, offset);
		parseDcc2cycDelqAmt(buffer, offset);
		parseDcc3cycDelqAmt(buffer, offset);
		parseDcc4pCycDelqAmt(buffer, offset);
		parseChgOffAmt(buffer, offset);
		parseChgOffDate(buffer, offset);
		parseBkAmt(buffer, offset);
		parseBkDate(buffer, offset);
		parseFiller(buffer, offset);
	}

	/**
	 * Getters return the stored field only and never read back from the buffer.
	 */
	private void parsePrinBal(byte[] buffer, int offset) {
		// The slice is copied into a new array of the field's width so the Informat sees only
		// these 22 bytes. With offset 100, prinBal is read from source bytes 108 through 129.
		byte[] input = new byte[22];
		System.arraycopy(buffer, 8 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		// Going through the setter, not the field, also re-encodes the decoded value into this
		// segment's buffer at position 8. The buffer therefore holds the formatted form of the
		// value, not a raw copy of the source bytes.
		setPrinBal(value);
	}

	private void parseMerchAmount(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 30 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setMerchAmount(value);
	}

	/**
	 * InformatF decodes counts as Double, and longValue() truncates them, e.g. a decoded 12.0
	 * becomes 12L. A null result stays null and is never unboxed.
	 */
	private void parseCycMerchNum(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 52 + offset, input, 0, 3);
		Double value = InformatF.parse(input, this.encoding);
		setCycMerchNum((value == null) ? null : value.longValue());
	}

	private void parseCashAmount(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 55 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setCashAmount(value);
	}

	private void parseCycCashNum(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 77 + offset, input, 0, 3);
		Double value = InformatF.parse(input, this.encoding);
		setCycCashNum((value == null) ? null : value.longValue());
	}

	private void parseCycIntAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 80 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setCycIntAmt(value);
	}

	private void parseCycOverlimitFee(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 102 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setCycOverlimitFee(value);
	}

	private void parseCycLateFee(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 124 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setCycLateFee(value);
	}

	private void parseCashFee(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 146 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setCashFee(value);
	}

	private void parseOtherFee(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 168 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setOtherFee(value);
	}

	private void parseNsfNum(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 190 + offset, input, 0, 3);
		Double value = InformatF.parse(input, this.encoding);
		setNsfNum((value == null) ? null : value.longValue());
	}

	private void parseBalTfrAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 193 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setBalTfrAmt(value);
	}

	/**
	 * Two-byte count, matched by the 2-wide FormatZ call in setBalTfrNum.
	 */
	private void parseBalTfrNum(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 215 + offset, input, 0, 2);
		Double value = InformatF.parse(input, this.encoding);
		setBalTfrNum((value == null) ? null : value.longValue());
	}

	private void parseConvCheckAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 217 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setConvCheckAmt(value);
	}

	private void parseConvCheckNum(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, 239 + offset, input, 0, 2);
		Double value = InformatF.parse(input, this.encoding);
		setConvCheckNum((value == null) ? null : value.longValue());
	}

	private void parseReturnAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 241 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setReturnAmt(value);
	}

	private void parseReturnNum(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 263 + offset, input, 0, 3);
		Double value = InformatF.parse(input, this.encoding);
		setReturnNum((value == null) ? null : value.longValue());
	}

	private void parseMinDue(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 266 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setMinDue(value);
	}

	/**
	 * An eight-byte date read with InformatYYMMDD. setPymtDueDate writes it back with
	 * FormatYYMMDDN, so the stored bytes come from the output format, not from the input bytes.
	 */
	private void parsePymtDueDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 288 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, this.encoding);
		setPymtDueDate(value);
	}

	private void parsePymtAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 296 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setPymtAmt(value);
	}

	private void parsePymtNum(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 318 + offset, input, 0, 3);
		Double value = InformatF.parse(input, this.encoding);
		setPymtNum((value == null) ? null : value.longValue());
	}

	/**
	 * Text field: the 12 bytes go through InformatCHAR using the segment's encoding.
	 */
	private void parseActivityHist(byte[] buffer, int offset) {
		byte[] input = new byte[12];
		System.arraycopy(buffer, 321 + offset, input, 0, 12);
		String value = InformatCHAR.parse(input, this.encoding);
		setActivityHist(value);
	}

	private void parseDelqHist(byte[] buffer, int offset) {
		byte[] input = new byte[12];
		System.arraycopy(buffer, 333 + offset, input, 0, 12);
		String value = InformatCHAR.parse(input, this.encoding);
		setDelqHist(value);
	}

	/**
	 * The four delinquency amounts sit back to back at 345, 367, 389 and 411, each 22 bytes wide.
	 */
	private void parseDcc1cycDelqAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 345 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setDcc1cycDelqAmt(value);
	}

	private void parseDcc2cycDelqAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 367 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setDcc2cycDelqAmt(value);
	}

	private void parseDcc3cycDelqAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 389 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setDcc3cycDelqAmt(value);
	}

	private void parseDcc4pCycDelqAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 411 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setDcc4pCycDelqAmt(value);
	}

	private void parseChgOffAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 433 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setChgOffAmt(value);
	}

	private void parseChgOffDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 455 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, this.encoding);
		setChgOffDate(value);
	}

	private void parseBkAmt(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 463 + offset, input, 0, 22);
		Double value = InformatE.parse(input, this.encoding);
		setBkAmt(value);
	}

	private void parseBkDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 485 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, this.encoding);
		setBkDate(value);
	}

	/**
	 * The closing 29-byte filler is kept as a String like any other field, so setFiller and
	 * refreshBuffer write it back rather than leave those bytes untouched.
	 */
	private void parseFiller(byte[] buffer, int offset) {
		byte[] input = new byte[29];
		System.arraycopy(buffer, 493 + offset, input, 0, 29);
		String value = InformatCHAR.parse(input, this.encoding);
		setFiller(value);
	}

	/**
	 * Calls every setter with its own current value, so all 32 field slices of the buffer are
	 * re-encoded from the fields using the current this.encoding. The id-version bytes at 0-7 are
	 * not written here.
	 */
	@Override
	protected void refreshBuffer() {
		setPrinBal(prinBal);
		setMerchAmount(merchAmount);
		setCycMerchNum(cycMerchNum);
		setCashAmount(cashAmount);
		setCycCashNum(cycCashNum);
		setCycIntAmt(cycIntAmt);
		setCycOverlimitFee(cycOverlimitFee);
		setCycLateFee(cycLateFee);
		setCashFee(cashFee);
		setOtherFee(otherFee);
		setNsfNum(nsfNum);
		setBalTfrAmt(balTfrAmt);
		setBalTfrNum(balTfrNum);
		setConvCheckAmt(convCheckAmt);
		setConvCheckNum(convCheckNum);
		setReturnAmt(returnAmt);
		setReturnNum(returnNum);
		setMinDue(minDue);
		setPymtDueDate(pymtDueDate);
		setPymtAmt(pymtAmt);
		setPymtNum(pymtNum);
		setActivityHist(activityHist);
		setDelqHist(delqHist);
		setDcc1cycDelqAmt(dcc1cycDelqAmt);
		setDcc2cycDelqAmt(dcc2cycDelqAmt);
		setDcc3cycDelqAmt(dcc3cycDelqAmt);
		setDcc4pCycDelqAmt(dcc4pCycDelqAmt);
		setChgOffAmt(chgOffAmt);
		setChgOffDate(chgOffDate);
		setBkAmt(bkAmt);
		setBkDate(bkDate);
		setFiller(filler);
	}

	public Double getPrinBal() {
		return prinBal;
	}

	/**
	 * Stores the value first, then formats it through the getter to 22 bytes and overwrites buffer
	 * bytes 8-29. Unlike the parsers, the target position has no offset term, because the record
	 * offset applies only to the source array. Exactly 22 bytes are copied, so the formatter must
	 * return at least that many or arraycopy throws.
	 */
	public void setPrinBal(Double prinBal) {
		this.prinBal = prinBal;
		byte[] value = FormatE.format(getPrinBal(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 8, 22);
	}

	public Double getMerchAmount() {
		return merchAmount;
	}

	public void setMerchAmount(Double merchAmount) {
		this.merchAmount = merchAmount;
		byte[] value = FormatE.format(getMerchAmount(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 30, 22);
	}

	public Long getCycMerchNum() {
		return cycMerchNum;
	}

	/**
	 * FormatZ writes the Long into bytes 52-54. FIELDS lists Z3. for output and F3. for input,
	 * which is why parse and set use different classes for the same field.
	 */
	public void setCycMerchNum(Long cycMerchNum) {
		this.cycMerchNum = cycMerchNum;
		byte[] value = FormatZ.format(getCycMerchNum(), 3, this.encoding);
		System.arraycopy(value, 0, buffer, 52, 3);
	}

	public Double getCashAmount() {
		return cashAmount;
	}

	public void setCashAmount(Double cashAmount) {
		this.cashAmount = cashAmount;
		byte[] value = FormatE.format(getCashAmount(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 55, 22);
	}

	public Long getCycCashNum() {
		return cycCashNum;
	}

	public void setCycCashNum(Long cycCashNum) {
		this.cycCashNum = cycCashNum;
		byte[] value = FormatZ.format(getCycCashNum(), 3, this.encoding);
		System.arraycopy(value, 0, buffer, 77, 3);
	}

	public Double getCycIntAmt() {
		return cycIntAmt;
	}

	public void setCycIntAmt(Double cycIntAmt) {
		this.cycIntAmt = cycIntAmt;
		byte[] value = FormatE.format(getCycIntAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 80, 22);
	}

	public Double getCycOverlimitFee() {
		return cycOverlimitFee;
	}

	public void setCycOverlimitFee(Double cycOverlimitFee) {
		this.cycOverlimitFee = cycOverlimitFee;
		byte[] value = FormatE.format(getCycOverlimitFee(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 102, 22);
	}

	public Double getCycLateFee() {
		return cycLateFee;
	}

	public void setCycLateFee(Double cycLateFee) {
		this.cycLateFee = cycLateFee;
		byte[] value = FormatE.format(getCycLateFee(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 124, 22);
	}

	public Double getCashFee() {
		return cashFee;
	}

	public void setCashFee(Double cashFee) {
		this.cashFee = cashFee;
		byte[] value = FormatE.format(getCashFee(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 146, 22);
	}

	public Double getOtherFee() {
		return otherFee;
	}

	public void setOtherFee(Double otherFee) {
		this.otherFee = otherFee;
		byte[] value = FormatE.format(getOtherFee(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 168, 22);
	}

	public Long getNsfNum() {
		return nsfNum;
	}

	/**
	 * Same 3-byte FormatZ pattern as the other counts, at bytes 190-192.
	 */
	public void setNsfNum(Long nsfNum) {
		this.nsfNum = nsfNum;
		byte[] value = FormatZ.format(getNsfNum(), 3, this.encoding);
		System.arraycopy(value, 0, buffer, 190, 3);
	}

	public Double getBalTfrAmt() {
		return balTfrAmt;
	}

	public void setBalTfrAmt(Double balTfrAmt) {
		this.balTfrAmt = balTfrAmt;
		byte[] value = FormatE.format(getBalTfrAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 193, 22);
	}

	public Long getBalTfrNum() {
		return balTfrNum;
	}

	public void setBalTfrNum(Long balTfrNum) {
		this.balTfrNum = balTfrNum;
		byte[] value = FormatZ.format(getBalTfrNum(), 2, this.encoding);
		System.arraycopy(value, 0, buffer, 215, 2);
	}

	public Double getConvCheckAmt() {
		return convCheckAmt;
	}

	public void setConvCheckAmt(Double convCheckAmt) {
		this.convCheckAmt = convCheckAmt;
		byte[] value = FormatE.format(getConvCheckAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 217, 22);
	}

	public Long getConvCheckNum() {
		return convCheckNum;
	}

	/**
	 * Two-byte count at 239-240, directly followed by returnAmt at 241.
	 */
	public void setConvCheckNum(Long convCheckNum) {
		this.convCheckNum = convCheckNum;
		byte[] value = FormatZ.format(getConvCheckNum(), 2, this.encoding);
		System.arraycopy(value, 0, buffer, 239, 2);
	}

	public Double getReturnAmt() {
		return returnAmt;
	}

	public void setReturnAmt(Double returnAmt) {
		this.returnAmt = returnAmt;
		byte[] value = FormatE.format(getReturnAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 241, 22);
	}

	public Long getReturnNum() {
		return returnNum;
	}

	public void setReturnNum(Long returnNum) {
		this.returnNum = returnNum;
		byte[] value = FormatZ.format(getReturnNum(), 3, this.encoding);
		System.arraycopy(value, 0, buffer, 263, 3);
	}

	public Double getMinDue() {
		return minDue;
	}

	public void setMinDue(Double minDue) {
		this.minDue = minDue;
		byte[] value = FormatE.format(getMinDue(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 266, 22);
	}

	public Date getPymtDueDate() {
		return pymtDueDate;
	}

	/**
	 * Writes 8 bytes at 288-295 from the Date through FormatYYMMDDN.
	 */
	public void setPymtDueDate(Date pymtDueDate) {
		this.pymtDueDate = pymtDueDate;
		byte[] value = FormatYYMMDDN.format(getPymtDueDate(), 8, this.encoding);
		System.arraycopy(value, 0, buffer, 288, 8);
	}

	public Double getPymtAmt() {
		return pymtAmt;
	}

	public void setPymtAmt(Double pymtAmt) {
		this.pymtAmt = pymtAmt;
		byte[] value = FormatE.format(getPymtAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 296, 22);
	}

	public Long getPymtNum() {
		return pymtNum;
	}

	public void setPymtNum(Long pymtNum) {
		this.pymtNum = pymtNum;
		byte[] value = FormatZ.format(getPymtNum(), 3, this.encoding);
		System.arraycopy(value, 0, buffer, 318, 3);
	}

	public String getActivityHist() {
		return activityHist;
	}

	/**
	 * Formats the String into exactly the 12 bytes at positions 321-332 with FormatCHAR.
	 */
	public void setActivityHist(String activityHist) {
		this.activityHist = activityHist;
		byte[] value = FormatCHAR.format(getActivityHist(), 12, this.encoding);
		System.arraycopy(value, 0, buffer, 321, 12);
	}

	public String getDelqHist() {
		return delqHist;
	}

	public void setDelqHist(String delqHist) {
		this.delqHist = delqHist;
		byte[] value = FormatCHAR.format(getDelqHist(), 12, this.encoding);
		System.arraycopy(value, 0, buffer, 333, 12);
	}

	public Double getDcc1cycDelqAmt() {
		return dcc1cycDelqAmt;
	}

	public void setDcc1cycDelqAmt(Double dcc1cycDelqAmt) {
		this.dcc1cycDelqAmt = dcc1cycDelqAmt;
		byte[] value = FormatE.format(getDcc1cycDelqAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 345, 22);
	}

	public Double getDcc2cycDelqAmt() {
		return dcc2cycDelqAmt;
	}

	public void setDcc2cycDelqAmt(Double dcc2cycDelqAmt) {
		this.dcc2cycDelqAmt = dcc2cycDelqAmt;
		byte[] value = FormatE.format(getDcc2cycDelqAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 367, 22);
	}

	public Double getDcc3cycDelqAmt() {
		return dcc3cycDelqAmt;
	}

	public void setDcc3cycDelqAmt(Double dcc3cycDelqAmt) {
		this.dcc3cycDelqAmt = dcc3cycDelqAmt;
		byte[] value = FormatE.format(getDcc3cycDelqAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 389, 22);
	}

	public Double getDcc4pCycDelqAmt() {
		return dcc4pCycDelqAmt;
	}

	public void setDcc4pCycDelqAmt(Double dcc4pCycDelqAmt) {
		this.dcc4pCycDelqAmt = dcc4pCycDelqAmt;
		byte[] value = FormatE.format(getDcc4pCycDelqAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 411, 22);
	}

	public Double getChgOffAmt() {
		return chgOffAmt;
	}

	public void setChgOffAmt(Double chgOffAmt) {
		this.chgOffAmt = chgOffAmt;
		byte[] value = FormatE.format(getChgOffAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 433, 22);
	}

	public Date getChgOffDate() {
		return chgOffDate;
	}

	/**
	 * Charge-off date in bytes 455-462, right after the 22-byte chgOffAmt that ends at 454.
	 */
	public void setChgOffDate(Date chgOffDate) {
		this.chgOffDate = chgOffDate;
		byte[] value = FormatYYMMDDN.format(getChgOffDate(), 8, this.encoding);
		System.arraycopy(value, 0, buffer, 455, 8);
	}

	public Double getBkAmt() {
		return bkAmt;
	}

	public void setBkAmt(Double bkAmt) {
		this.bkAmt = bkAmt;
		byte[] value = FormatE.format(getBkAmt(), 22, this.encoding);
		System.arraycopy(value, 0, buffer, 463, 22);
	}

	public Date getBkDate() {
		return bkDate;
	}

	/**
	 * bkDate fills bytes 485-492, directly before the filler that closes the record.
	 */
	public void setBkDate(Date bkDate) {
		this.bkDate = bkDate;
		byte[] value = FormatYYMMDDN.format(getBkDate(), 8, this.encoding);
		System.arraycopy(value, 0, buffer, 485, 8);
	}

	public String getFiller() {
		return filler;
	}

	/**
	 * The filler takes the last 29 bytes, 493-521, ending exactly at LENGTH.
	 */
	public void setFiller(String filler) {
		this.filler = filler;
		byte[] value = FormatCHAR.format(getFiller(), 29, this.encoding);
		System.arraycopy(value, 0, buffer, 493, 29);
	}
	/**
	 * Returns the segment sort order of the DCC segment
	 */
	@Override
	protected int getSortOrder() {
		// The value is the DCC constant's index in Transaction.SEGMENT_TYPES, so changing that
		// enum's indices changes what this returns.
		return Transaction.SEGMENT_TYPES.DCC.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// Returns the same DCC constant whose index getSortOrder reports.
		return Transaction.SEGMENT_TYPES.DCC;
	}

}
