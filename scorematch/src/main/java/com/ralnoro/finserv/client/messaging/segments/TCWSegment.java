/*
 * Maps one fixed-width TCW record of 142 bytes to typed Java fields and back. Reading starts from
 * a caller's byte array and goes through the private parse methods. Each one copies its slice at
 * startPos plus the field's offset, decodes it with InformatE or InformatCHAR, and hands the value
 * to the public setter. Every setter caches the value in its field and re-encodes it into the
 * inherited buffer at the field's fixed offset, so field and buffer are written together.
 * refreshBuffer repeats that write for all eleven fields, and the first eight bytes are left to
 * the superclass, which receives ID_VERSION.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

public class TCWSegment extends Segment {

	
	/**
	 * Three-letter acronym passed to the superclass constructor together with the version string
	 * and length below.
	 */
	public static final String ACRONYM = "TCW";
	public static final String ID_VERSION = "01502402";
	/**
	 * Equals the end of the last slice: refNum starts at 112 and is 30 wide, so 112 + 30 = 142,
	 * and the slices tile with no gaps (8+22=30, 30+22=52, 52+3=55, 55+22=77, 77+22=99 and so on).
	 */
	public static final int LENGTH = 142;
	/**
	 * Each entry is offset, width, name and two format names. The offsets and widths repeat the
	 * numbers hard-coded in the parse methods and setters, so a layout change has to be made in
	 * all three places.
	 */
	public static final String[] FIELDS = new String[] {
			"0,8,tcw_seg_id_version,$CHAR8.,$CHAR8.",
			"8,22,tcw_billing_amt,E22.,E22.",
			"30,22,tcw_client_amt,E22.,E22.",
			"52,3,tcw_client_curr_code,$CHAR3.,$CHAR3.",
			"55,22,tcw_mod_amt,E22.,E22.",
			"77,22,tcw_tran_amt,E22.,E22.",
			"99,3,tcw_curr_code,$CHAR3.,$CHAR3.",
			"102,1,tcw_cash_form,$CHAR1.,$CHAR1.",
			"103,6,tcw_chk_num,$CHAR6.,$CHAR6.",
			"109,1,tcw_reversal_ind,$CHAR1.,$CHAR1.",
			"110,2,tcw_reversal_reason,$CHAR2.,$CHAR2.",
			"112,30,tcw_ref_num,$CHAR30.,$CHAR30."
			};
	
	/**
	 * Decoded values, each null until its setter first runs; the buffer copy of each is written
	 * only by that setter.
	 */
	private java.lang.Double billingAmt;
	private java.lang.Double clientAmt;
	private java.lang.String clientCurrCode;
	private java.lang.Double modAmt;
	private java.lang.Double tranAmt;
	private java.lang.String currCode;
	private java.lang.String cashForm;
	private java.lang.String chkNum;
	private java.lang.String reversalInd;
	private java.lang.String reversalReason;
	private java.lang.String refNum;

	
	/**
	 * Falls back to ASCII when no encoding is given.
	 */
	public TCWSegment() {
		this(Encoding.ASCII);
	}
	
	public TCWSegment(final Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Parses a record that begins at index 0 of the array.
	 */
	public TCWSegment(final byte[] jibbyJabberBuffer, final Encoding encoding) {
		this(jibbyJabberBuffer, 0, encoding);
	}
	
	/**
	 * The array needs at least startPos + 142 bytes. A shorter one makes System.arraycopy throw
	 * IndexOutOfBoundsException part way through, after the earlier fields have already been set.
	 */
	public TCWSegment(final byte[] jibbyJabberBuffer, final int startPos, final Encoding encoding) {
		// Must run first so the superclass holds this encoding, which every parse and setter call
		// below reads.
		this(encoding);
		
		// Each call reads relative to startPos but writes through a setter at a fixed offset. With
		// startPos 100, the billing amount comes from source bytes 108 to 129 and lands at buffer
		// bytes 8 to 29, so the buffer holds re-formatted values rather than a raw copy.
		parseBillingAmt(jibbyJabberBuffer,startPos);
		parseClientAmt(jibbyJabberBuffer,startPos);
		parseClientCurrCode(jibbyJabberBuffer,startPos);
		parseModAmt(jibbyJabberBuffer,startPos);
		parseTranAmt(jibbyJabberBuffer,startPos);
		parseCurrCode(jibbyJabberBuffer,startPos);
		parseCashForm(jibbyJabberBuffer,startPos);
		parseChkNum(jibbyJabberBuffer,startPos);
		parseReversalInd(jibbyJabberBuffer,startPos);
		parseReversalReason(jibbyJabberBuffer,startPos);
		parseRefNum(jibbyJabberBuffer,startPos);
		
	}

	/**
	 * Copies the 22 bytes into a fresh array so the parser sees only this field, decodes them with
	 * InformatE and stores the result through the setter.
	 */
	private void parseBillingAmt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 8+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setBillingAmt(fieldValue);
	}
	private void parseClientAmt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 30+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setClientAmt(fieldValue);
	}
	/**
	 * Text fields follow the same three steps but decode with InformatCHAR.
	 */
	private void parseClientCurrCode(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[3];
		System.arraycopy(jibbyJabberBuffer, 52+startPos, localBuffer, 0, 3);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setClientCurrCode(fieldValue);
	}
	private void parseModAmt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 55+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setModAmt(fieldValue);
	}
	private void parseTranAmt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 77+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setTranAmt(fieldValue);
	}
	private void parseCurrCode(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[3];
		System.arraycopy(jibbyJabberBuffer, 99+startPos, localBuffer, 0, 3);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setCurrCode(fieldValue);
	}
	private void parseCashForm(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 102+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setCashForm(fieldValue);
	}
	private void parseChkNum(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[6];
		System.arraycopy(jibbyJabberBuffer, 103+startPos, localBuffer, 0, 6);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setChkNum(fieldValue);
	}
	private void parseReversalInd(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 109+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setReversalInd(fieldValue);
	}
	private void parseReversalReason(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[2];
		System.arraycopy(jibbyJabberBuffer, 110+startPos, localBuffer, 0, 2);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setReversalReason(fieldValue);
	}
	/**
	 * This slice ends at offset 142, so it is the read that needs the full startPos + 142 bytes.
	 */
	private void parseRefNum(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[30];
		System.arraycopy(jibbyJabberBuffer, 112+startPos, localBuffer, 0, 30);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setRefNum(fieldValue);
	}

	

	/**
	 * Re-runs every setter with its cached value, rewriting all eleven slots from the current
	 * fields and encoding. Fields that are still null are handed to the formatters as null.
	 */
	@Override
	protected void refreshBuffer() {
		setBillingAmt(this.billingAmt);
		setClientAmt(this.clientAmt);
		setClientCurrCode(this.clientCurrCode);
		setModAmt(this.modAmt);
		setTranAmt(this.tranAmt);
		setCurrCode(this.currCode);
		setCashForm(this.cashForm);
		setChkNum(this.chkNum);
		setReversalInd(this.reversalInd);
		setReversalReason(this.reversalReason);
		setRefNum(this.refNum);
	}
	/**
	 *  E22.,E22.
	 *  @see 8,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getBillingAmt() { 
		// Returns the cached field; the buffer is not decoded again.
		return this.billingAmt;
	}
	/** E22.,E22. **/
	public void setBillingAmt(final java.lang.Double value) {
		// Assigned before formatting because the next line reads the value back through the
		// getter.
		this.billingAmt = value;
		// The target offset is absolute within this segment's buffer and is never shifted by the
		// startPos used when parsing.
		final byte[] localValBuffer = FormatE.format(getBillingAmt(), 22, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 8, 22);
	}
	/**
	 *  E22.,E22.
	 *  @see 30,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getClientAmt() { 
		return this.clientAmt;
	}
	/** E22.,E22. **/
	public void setClientAmt(final java.lang.Double value) {
		this.clientAmt = value;
		// Second amount slot, bytes 30 to 51.
		final byte[] localValBuffer = FormatE.format(getClientAmt(), 22, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 30, 22);
	}
	/**
	 *  $CHAR3.,$CHAR3.
	 *  @see 52,3
	 *  @return java.lang.String
	 */
	public java.lang.String getClientCurrCode() { 
		return this.clientCurrCode;
	}
	/** $CHAR3.,$CHAR3. **/
	public void setClientCurrCode(final java.lang.String value) {
		this.clientCurrCode = value;
		// Three-byte text slot at 52, sitting between the two amount blocks.
		final byte[] localValBuffer = FormatCHAR.format(getClientCurrCode(), 3, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 52, 3);
	}
	/**
	 *  E22.,E22.
	 *  @see 55,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getModAmt() { 
		return this.modAmt;
	}
	/** E22.,E22. **/
	public void setModAmt(final java.lang.Double value) {
		this.modAmt = value;
		// Bytes 55 to 76.
		final byte[] localValBuffer = FormatE.format(getModAmt(), 22, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 55, 22);
	}
	/**
	 *  E22.,E22.
	 *  @see 77,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getTranAmt() { 
		return this.tranAmt;
	}
	/** E22.,E22. **/
	public void setTranAmt(final java.lang.Double value) {
		this.tranAmt = value;
		// Bytes 77 to 98, the last amount slot in this record.
		final byte[] localValBuffer = FormatE.format(getTranAmt(), 22, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 77, 22);
	}
	/**
	 *  $CHAR3.,$CHAR3.
	 *  @see 99,3
	 *  @return java.lang.String
	 */
	public java.lang.String getCurrCode() { 
		return this.currCode;
	}
	/** $CHAR3.,$CHAR3. **/
	public void setCurrCode(final java.lang.String value) {
		this.currCode = value;
		// Bytes 99 to 101, directly after the transaction amount.
		final byte[] localValBuffer = FormatCHAR.format(getCurrCode(), 3, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 99, 3);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 102,1
	 *  @return java.lang.String
	 */
	public java.lang.String getCashForm() { 
		return this.cashForm;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setCashForm(final java.lang.String value) {
		this.cashForm = value;
		// Width 1, so only the first formatted byte is copied.
		final byte[] localValBuffer = FormatCHAR.format(getCashForm(), 1, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 102, 1);
	}
	/**
	 *  $CHAR6.,$CHAR6.
	 *  @see 103,6
	 *  @return java.lang.String
	 */
	public java.lang.String getChkNum() { 
		return this.chkNum;
	}
	/** $CHAR6.,$CHAR6. **/
	public void setChkNum(final java.lang.String value) {
		this.chkNum = value;
		// Six-byte slot, bytes 103 to 108.
		final byte[] localValBuffer = FormatCHAR.format(getChkNum(), 6, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 103, 6);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 109,1
	 *  @return java.lang.String
	 */
	public java.lang.String getReversalInd() { 
		return this.reversalInd;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setReversalInd(final java.lang.String value) {
		this.reversalInd = value;
		// One byte at 109, just before the two-byte reason at 110.
		final byte[] localValBuffer = FormatCHAR.format(getReversalInd(), 1, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 109, 1);
	}
	/**
	 *  $CHAR2.,$CHAR2.
	 *  @see 110,2
	 *  @return java.lang.String
	 */
	public java.lang.String getReversalReason() { 
		return this.reversalReason;
	}
	/** $CHAR2.,$CHAR2. **/
	public void setReversalReason(final java.lang.String value) {
		this.reversalReason = value;
		final byte[] localValBuffer = FormatCHAR.format(getReversalReason(), 2, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 110, 2);
	}
	/**
	 *  $CHAR30.,$CHAR30.
	 *  @see 112,30
	 *  @return java.lang.String
	 */
	public java.lang.String getRefNum() { 
		return this.refNum;
	}
	/** $CHAR30.,$CHAR30. **/
	public void setRefNum(final java.lang.String value) {
		this.refNum = value;
		// Final slot, bytes 112 to 141.
		final byte[] localValBuffer = FormatCHAR.format(getRefNum(), 30, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 112, 30);
	}
	@Override
	protected int getSortOrder() {
		// Uses the same TCW constant that getSegmentType returns, so the sort index and the
		// reported type cannot drift apart.
		return Transaction.SEGMENT_TYPES.TCW.getIndex();
	}
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TCW;
	}

}
