/*
 * Maps one 143-byte fixed-width TCA record to typed fields and back, using the buffer and encoding
 * inherited from Segment. Each setter stores its value and at once writes the formatted bytes into
 * that buffer at the field's fixed start, so the object and its bytes stay in step. The byte-array
 * constructor cuts each field out of a source array at the segment offset plus the field start,
 * decodes it with InformatE or InformatCHAR, and sends it through the same setter. The starts and
 * widths in FIELDS are repeated as literals in each parse and set method, so a layout change must
 * update all three places.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

public class TCASegment extends Segment {

	public static final String ACRONYM = "TCA";
	/**
	 * Fills bytes 0 to 7 through the super constructor; no parse method reads those bytes back
	 * from an input array.
	 */
	public static final String ID_VERSION = "01501001";
	/**
	 * Equals the end of the last field, 113 + 30, so any change to the layout must keep this
	 * total.
	 */
	public static final int LENGTH = 143;
	/**
	 * Each entry gives start, width, name and two format names; the fields follow each other with
	 * no gap, for example 8 + 22 = 30 for the merchant currency code and 58 + 22 = 80 for the
	 * transaction type.
	 */
	public final static String FIELDS[] = {
		"0,8,tca_seg_id_version,$CHAR8.,$CHAR8." ,
		"8,22,tca_merch_amt,E22.,E22." ,
		"30,3,tca_merch_curr_code,$CHAR3.,$CHAR3." ,
		"33,22,tca_client_amt,E22.,E22." ,
		"55,3,tca_client_curr_code,$CHAR3.,$CHAR3." ,
		"58,22,tca_mod_amt,E22.,E22." ,
		"80,1,tca_tran_type,$CHAR1.,$CHAR1." ,
		"81,2,tca_client_tran_type,$CHAR2.,$CHAR2." ,
		"83,1,tca_auth_sys_dec,$CHAR1.,$CHAR1." ,
		"84,4,tca_auth_sys_info,$CHAR4.,$CHAR4." ,
		"88,1,tca_reversal_ind,$CHAR1.,$CHAR1." ,
		"89,1,tca_stand_in_ind,$CHAR1.,$CHAR1." ,
		"90,1,tca_inst_credit_ind,$CHAR1.,$CHAR1." ,
		"91,22,tca_cash_back_amt,E22.,E22." ,
		"113,30,tca_ref_num,$CHAR30.,$CHAR30." ,
	};

	/**
	 * These fields are the decoded values; the same data also sits in encoded form in the
	 * inherited buffer, kept current by the setters.
	 */
	private Double merchAmt;
	private String merchCurrCode;
	private Double clientAmt;
	private String clientCurrCode;
	private Double modAmt;
	private String tranType;
	private String clientTranType;
	private String authSysDec;
	private String authSysInfo;
	private String reversalInd;
	private String standInInd;
	private String instCreditInd;
	private Double cashBackAmt;
	private String refNum;

	/**
	 * With no encoding given, the segment uses ASCII.
	 */
	public TCASegment() {
		this(Encoding.ASCII);
	}

	public TCASegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public TCASegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Calls this(encoding) first so that the inherited buffer exists before any setter writes into
	 * it. The source array must hold at least offset + 143 bytes, or System.arraycopy throws
	 * IndexOutOfBoundsException. The fields do not overlap, so the order of the parse calls does
	 * not change the result.
	 */
	public TCASegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		parseMerchAmt(buffer, offset);
		parseMerchCurrCode(buffer, offset);
		parseClientAmt(buffer, offset);
		parseClientCurrCode(buffer, offset);
		parseModAmt(buffer, offset);
		parseTranType(buffer, offset);
		parseClientTranType(buffer, offset);
		parseAuthSysDec(buffer, offset);
		parseAuthSysInfo(buffer, offset);
		parseReversalInd(buffer, offset);
		parseStandInInd(buffer, offset);
		parseInstCreditInd(buffer, offset);
		parseCashBackAmt(buffer, offset);
		parseRefNum(buffer, offset);
	}

	/**
	 * With offset 10 this reads source bytes 18 to 39, decodes them as an E22 number, and then
	 * setMerchAmt writes them again at position 8 of this segment's own buffer.
	 */
	private void parseMerchAmt(byte[] buffer, int offset) {
		byte[] bArray = new byte[22];
		// The copy gives InformatE a slice of exactly the field width, so the decoder never sees
		// the bytes of the next field.
		System.arraycopy(buffer, 8 + offset, bArray, 0, 22);
		Double merchAmt = InformatE.parse(bArray, encoding);
		setMerchAmt(merchAmt);
	}

	/**
	 * The three-byte currency code is decoded as text through InformatCHAR, not as a number.
	 */
	private void parseMerchCurrCode(byte[] buffer, int offset) {
		byte[] bArray = new byte[3];
		System.arraycopy(buffer, 30 + offset, bArray, 0, 3);
		String merchCurrCode = InformatCHAR.parse(bArray, encoding);
		setMerchCurrCode(merchCurrCode);
	}

	private void parseClientAmt(byte[] buffer, int offset) {
		byte[] bArray = new byte[22];
		System.arraycopy(buffer, 33 + offset, bArray, 0, 22);
		Double clientAmt = InformatE.parse(bArray, encoding);
		setClientAmt(clientAmt);
	}

	private void parseClientCurrCode(byte[] buffer, int offset) {
		byte[] bArray = new byte[3];
		System.arraycopy(buffer, 55 + offset, bArray, 0, 3);
		String clientCurrCode = InformatCHAR.parse(bArray, encoding);
		setClientCurrCode(clientCurrCode);
	}

	private void parseModAmt(byte[] buffer, int offset) {
		byte[] bArray = new byte[22];
		System.arraycopy(buffer, 58 + offset, bArray, 0, 22);
		Double modAmt = InformatE.parse(bArray, encoding);
		setModAmt(modAmt);
	}

	private void parseTranType(byte[] buffer, int offset) {
		byte[] bArray = new byte[1];
		System.arraycopy(buffer, 80 + offset, bArray, 0, 1);
		String tranType = InformatCHAR.parse(bArray, encoding);
		setTranType(tranType);
	}

	/**
	 * This field is two bytes wide, unlike the one-byte type field just before it at position 80.
	 */
	private void parseClientTranType(byte[] buffer, int offset) {
		byte[] bArray = new byte[2];
		System.arraycopy(buffer, 81 + offset, bArray, 0, 2);
		String clientTranType = InformatCHAR.parse(bArray, encoding);
		setClientTranType(clientTranType);
	}

	private void parseAuthSysDec(byte[] buffer, int offset) {
		byte[] bArray = new byte[1];
		System.arraycopy(buffer, 83 + offset, bArray, 0, 1);
		String authSysDec = InformatCHAR.parse(bArray, encoding);
		setAuthSysDec(authSysDec);
	}

	private void parseAuthSysInfo(byte[] buffer, int offset) {
		byte[] bArray = new byte[4];
		System.arraycopy(buffer, 84 + offset, bArray, 0, 4);
		String authSysInfo = InformatCHAR.parse(bArray, encoding);
		setAuthSysInfo(authSysInfo);
	}

	private void parseReversalInd(byte[] buffer, int offset) {
		byte[] bArray = new byte[1];
		System.arraycopy(buffer, 88 + offset, bArray, 0, 1);
		String reversalInd = InformatCHAR.parse(bArray, encoding);
		setReversalInd(reversalInd);
	}

	private void parseStandInInd(byte[] buffer, int offset) {
		byte[] bArray = new byte[1];
		System.arraycopy(buffer, 89 + offset, bArray, 0, 1);
		String standInInd = InformatCHAR.parse(bArray, encoding);
		setStandInInd(standInInd);
	}

	private void parseInstCreditInd(byte[] buffer, int offset) {
		byte[] bArray = new byte[1];
		System.arraycopy(buffer, 90 + offset, bArray, 0, 1);
		String instCreditInd = InformatCHAR.parse(bArray, encoding);
		setInstCreditInd(instCreditInd);
	}

	/**
	 * The field sits at 91 and not at 90, because 90 holds the one-byte instant credit indicator.
	 */
	private void parseCashBackAmt(byte[] buffer, int offset) {
		byte[] bArray = new byte[22];
		System.arraycopy(buffer, 91 + offset, bArray, 0, 22);
		Double cashBackAmt = InformatE.parse(bArray, encoding);
		setCashBackAmt(cashBackAmt);
	}

	/**
	 * The reference number takes the last 30 bytes, 113 to 142, which ends the record.
	 */
	private void parseRefNum(byte[] buffer, int offset) {
		byte[] bArray = new byte[30];
		System.arraycopy(buffer, 113 + offset, bArray, 0, 30);
		String refNum = InformatCHAR.parse(bArray, encoding);
		setRefNum(refNum);
	}

	/**
	 * Re-encodes each stored value through its setter with the current encoding, rewriting bytes 8
	 * to 142 of the buffer; bytes 0 to 7 are not touched here.
	 */
	@Override
	protected void refreshBuffer() {
		setMerchAmt(merchAmt);
		setMerchCurrCode(merchCurrCode);
		setClientAmt(clientAmt);
		setClientCurrCode(clientCurrCode);
		setModAmt(modAmt);
		setTranType(tranType);
		setClientTranType(clientTranType);
		setAuthSysDec(authSysDec);
		setAuthSysInfo(authSysInfo);
		setReversalInd(reversalInd);
		setStandInInd(standInInd);
		setInstCreditInd(instCreditInd);
		setCashBackAmt(cashBackAmt);
		setRefNum(refNum);
	}

	public Double getMerchAmt() {
		return merchAmt;
	}

	/**
	 * Writes at an absolute position in this segment's own buffer with no offset, because that
	 * buffer always starts at the segment start. Exactly 22 bytes are copied, so FormatE must
	 * return at least 22 bytes for this call to succeed.
	 */
	public void setMerchAmt(Double merchAmt) {
		this.merchAmt = merchAmt;
		byte[] bArray = FormatE.format(getMerchAmt(), 22, encoding);
		System.arraycopy(bArray, 0, buffer, 8, 22);
	}

	public String getMerchCurrCode() {
		return merchCurrCode;
	}

	/**
	 * Uses the same store-then-write pattern, with FormatCHAR and width 3 at position 30.
	 */
	public void setMerchCurrCode(String merchCurrCode) {
		this.merchCurrCode = merchCurrCode;
		byte[] bArray = FormatCHAR.format(getMerchCurrCode(), 3, encoding);
		System.arraycopy(bArray, 0, buffer, 30, 3);
	}

	public Double getClientAmt() {
		return clientAmt;
	}

	/**
	 * The client amount uses the same 22-byte E format as the merchant amount, at position 33.
	 */
	public void setClientAmt(Double clientAmt) {
		this.clientAmt = clientAmt;
		byte[] bArray = FormatE.format(getClientAmt(), 22, encoding);
		System.arraycopy(bArray, 0, buffer, 33, 22);
	}

	public String getClientCurrCode() {
		return clientCurrCode;
	}

	public void setClientCurrCode(String clientCurrCode) {
		this.clientCurrCode = clientCurrCode;
		byte[] bArray = FormatCHAR.format(getClientCurrCode(), 3, encoding);
		System.arraycopy(bArray, 0, buffer, 55, 3);
	}

	public Double getModAmt() {
		return modAmt;
	}

	/**
	 * Fills bytes 58 to 79, which end just before the one-byte transaction type.
	 */
	public void setModAmt(Double modAmt) {
		this.modAmt = modAmt;
		byte[] bArray = FormatE.format(getModAmt(), 22, encoding);
		System.arraycopy(bArray, 0, buffer, 58, 22);
	}

	public String getTranType() {
		return tranType;
	}

	/**
	 * One-byte field: only bArray[0] is copied, to position 80.
	 */
	public void setTranType(String tranType) {
		this.tranType = tranType;
		byte[] bArray = FormatCHAR.format(getTranType(), 1, encoding);
		System.arraycopy(bArray, 0, buffer, 80, 1);
	}

	public String getClientTranType() {
		return clientTranType;
	}

	public void setClientTranType(String clientTranType) {
		this.clientTranType = clientTranType;
		byte[] bArray = FormatCHAR.format(getClientTranType(), 2, encoding);
		System.arraycopy(bArray, 0, buffer, 81, 2);
	}

	public String getAuthSysDec() {
		return authSysDec;
	}

	public void setAuthSysDec(String authSysDec) {
		this.authSysDec = authSysDec;
		byte[] bArray = FormatCHAR.format(getAuthSysDec(), 1, encoding);
		System.arraycopy(bArray, 0, buffer, 83, 1);
	}

	public String getAuthSysInfo() {
		return authSysInfo;
	}

	/**
	 * Writes the four bytes 84 to 87, between the one-byte decision field at 83 and the reversal
	 * indicator at 88.
	 */
	public void setAuthSysInfo(String authSysInfo) {
		this.authSysInfo = authSysInfo;
		byte[] bArray = FormatCHAR.format(getAuthSysInfo(), 4, encoding);
		System.arraycopy(bArray, 0, buffer, 84, 4);
	}

	public String getReversalInd() {
		return reversalInd;
	}

	/**
	 * Positions 88, 89 and 90 each hold a single-byte indicator, written by this setter and the
	 * next two.
	 */
	public void setReversalInd(String reversalInd) {
		this.reversalInd = reversalInd;
		byte[] bArray = FormatCHAR.format(getReversalInd(), 1, encoding);
		System.arraycopy(bArray, 0, buffer, 88, 1);
	}

	public String getStandInInd() {
		return standInInd;
	}

	public void setStandInInd(String standInInd) {
		this.standInInd = standInInd;
		byte[] bArray = FormatCHAR.format(getStandInInd(), 1, encoding);
		System.arraycopy(bArray, 0, buffer, 89, 1);
	}

	public String getInstCreditInd() {
		return instCreditInd;
	}

	public void setInstCreditInd(String instCreditInd) {
		this.instCreditInd = instCreditInd;
		byte[] bArray = FormatCHAR.format(getInstCreditInd(), 1, encoding);
		System.arraycopy(bArray, 0, buffer, 90, 1);
	}

	public Double getCashBackAmt() {
		return cashBackAmt;
	}

	/**
	 * Writes bytes 91 to 112, the last numeric field in the record.
	 */
	public void setCashBackAmt(Double cashBackAmt) {
		this.cashBackAmt = cashBackAmt;
		byte[] bArray = FormatE.format(getCashBackAmt(), 22, encoding);
		System.arraycopy(bArray, 0, buffer, 91, 22);
	}

	public String getRefNum() {
		return refNum;
	}

	/**
	 * The last setter; 113 + 30 reaches LENGTH, so a wider value here would need LENGTH and FIELDS
	 * changed as well.
	 */
	public void setRefNum(String refNum) {
		this.refNum = refNum;
		byte[] bArray = FormatCHAR.format(getRefNum(), 30, encoding);
		System.arraycopy(bArray, 0, buffer, 113, 30);
	}

	/**
	 * Returns the index of the TCA entry in Transaction.SEGMENT_TYPES, so this value follows that
	 * enum's numbering.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.TCA.getIndex();
	}

	/**
	 * Returns the same enum constant whose index getSortOrder reports, which keeps the two methods
	 * consistent.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TCA;
	}
}
