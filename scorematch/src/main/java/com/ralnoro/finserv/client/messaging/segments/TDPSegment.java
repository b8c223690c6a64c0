/*
 * Maps one fixed-width TDP record of 227 bytes to eighteen typed Java fields and back. Each
 * private parse method copies its slice at startPos plus a fixed offset and decodes it. Amounts
 * are decoded with InformatE, text with InformatCHAR and the batch count with InformatF. The value
 * is then passed to the public setter, which caches it and re-encodes it into the inherited buffer
 * at the same fixed offset using FormatE, FormatCHAR or FormatZ. refreshBuffer rewrites every slot
 * from the cached fields, and bytes 0 to 7 are not parsed here because ID_VERSION goes to the
 * superclass instead.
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

public class TDPSegment extends Segment {

	
	/**
	 * Acronym handed to the superclass along with the version and length.
	 */
	public static final String ACRONYM = "TDP";
	public static final String ID_VERSION = "01502302";
	/**
	 * Equals the end of the last slice: batchId starts at 217 and is 10 wide, 217 + 10 = 227. The
	 * slices tile without gaps (8+22=30, 30+22=52, 52+3=55, 55+22=77, 77+22=99, 99+22=121,
	 * 121+1=122 and on to 227).
	 */
	public static final int LENGTH = 227;
	/**
	 * Each entry is offset, width, name, output format and input format. The batch count entry
	 * Z3.,F3. shows the order, since that field is written with FormatZ and read with InformatF.
	 * The numbers repeat those hard-coded below, so a layout change must touch this table, the
	 * parse methods and the setters.
	 */
	public static final String[] FIELDS = new String[] {
			"0,8,tdp_seg_id_version,$CHAR8.,$CHAR8.",
			"8,22,tdp_billing_amt,E22.,E22.",
			"30,22,tdp_client_amt,E22.,E22.",
			"52,3,tdp_client_curr_code,$CHAR3.,$CHAR3.",
			"55,22,tdp_mod_amt,E22.,E22.",
			"77,22,tdp_client_cash_amt,E22.,E22.",
			"99,22,tdp_mod_cash_amt,E22.,E22.",
			"121,1,tdp_type,$CHAR1.,$CHAR1.",
			"122,4,tdp_client_type,$CHAR4.,$CHAR4.",
			"126,1,tdp_sch_ind,$CHAR1.,$CHAR1.",
			"127,30,tdp_sch_ref_num,$CHAR30.,$CHAR30.",
			"157,1,tdp_self_acct_ind,$CHAR1.,$CHAR1.",
			"158,22,tdp_min_due,E22.,E22.",
			"180,30,tdp_ref_num,$CHAR30.,$CHAR30.",
			"210,1,tdp_rev_ind,$CHAR1.,$CHAR1.",
			"211,2,tdp_rev_reason,$CHAR2.,$CHAR2.",
			"213,1,tdp_batch_ind,$CHAR1.,$CHAR1.",
			"214,3,tdp_batch_cnt,Z3.,F3.",
			"217,10,tdp_batch_id,$CHAR10.,$CHAR10."
			};
	
	/**
	 * Decoded values, null until their setters run; each setter also writes the field's bytes into
	 * the buffer.
	 */
	private java.lang.Double billingAmt;
	private java.lang.Double clientAmt;
	private java.lang.String clientCurrCode;
	private java.lang.Double modAmt;
	private java.lang.Double clientCashAmt;
	private java.lang.Double modCashAmt;
	private java.lang.String type;
	private java.lang.String clientType;
	private java.lang.String schInd;
	private java.lang.String schRefNum;
	private java.lang.String selfAcctInd;
	private java.lang.Double minDue;
	private java.lang.String refNum;
	private java.lang.String revInd;
	private java.lang.String revReason;
	private java.lang.String batchInd;
	/**
	 * Held as Long although the decoder returns Double; see parseBatchCnt.
	 */
	private java.lang.Long batchCnt;
	private java.lang.String batchId;

	
	/**
	 * Uses ASCII when no encoding is given.
	 */
	public TDPSegment() {
		this(Encoding.ASCII);
	}
	
	public TDPSegment(final Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Parses a record starting at index 0.
	 */
	public TDPSegment(final byte[] jibbyJabberBuffer, final Encoding encoding) {
		this(jibbyJabberBuffer, 0, encoding);
	}
	
	/**
	 * The array needs at least startPos + 227 bytes. A shorter one makes System.arraycopy throw
	 * IndexOutOfBoundsException after the earlier fields have been set.
	 */
	public TDPSegment(final byte[] jibbyJabberBuffer, final int startPos, final Encoding encoding) {
		// Runs first so the encoding is in place before any parse or setter call reads it.
		this(encoding);
		
		// Source reads are shifted by startPos, but the setters write at fixed offsets. With
		// startPos 50, the billing amount is read from bytes 58 to 79 and written to buffer bytes
		// 8 to 29.
		parseBillingAmt(jibbyJabberBuffer,startPos);
		parseClientAmt(jibbyJabberBuffer,startPos);
		parseClientCurrCode(jibbyJabberBuffer,startPos);
		parseModAmt(jibbyJabberBuffer,startPos);
		parseClientCashAmt(jibbyJabberBuffer,startPos);
		parseModCashAmt(jibbyJabberBuffer,startPos);
		parseType(jibbyJabberBuffer,startPos);
		parseClientType(jibbyJabberBuffer,startPos);
		parseSchInd(jibbyJabberBuffer,startPos);
		parseSchRefNum(jibbyJabberBuffer,startPos);
		parseSelfAcctInd(jibbyJabberBuffer,startPos);
		parseMinDue(jibbyJabberBuffer,startPos);
		parseRefNum(jibbyJabberBuffer,startPos);
		parseRevInd(jibbyJabberBuffer,startPos);
		parseRevReason(jibbyJabberBuffer,startPos);
		parseBatchInd(jibbyJabberBuffer,startPos);
		parseBatchCnt(jibbyJabberBuffer,startPos);
		parseBatchId(jibbyJabberBuffer,startPos);
		
	}

	/**
	 * Copies the 22 bytes into a fresh array so the decoder sees only this field, then stores the
	 * decoded Double through the setter, which re-encodes it.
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
	 * Text slices follow the same steps with InformatCHAR.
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
	/**
	 * Third and fourth amounts sit back to back at 77 and 99, each 22 wide.
	 */
	private void parseClientCashAmt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 77+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setClientCashAmt(fieldValue);
	}
	private void parseModCashAmt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 99+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setModCashAmt(fieldValue);
	}
	/**
	 * One-byte slot at 121, the first text field after the amount block.
	 */
	private void parseType(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 121+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setType(fieldValue);
	}
	private void parseClientType(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[4];
		System.arraycopy(jibbyJabberBuffer, 122+startPos, localBuffer, 0, 4);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setClientType(fieldValue);
	}
	private void parseSchInd(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 126+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setSchInd(fieldValue);
	}
	/**
	 * Thirty bytes, 127 to 156.
	 */
	private void parseSchRefNum(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[30];
		System.arraycopy(jibbyJabberBuffer, 127+startPos, localBuffer, 0, 30);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setSchRefNum(fieldValue);
	}
	private void parseSelfAcctInd(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 157+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setSelfAcctInd(fieldValue);
	}
	/**
	 * Amount slot placed between two text fields, bytes 158 to 179.
	 */
	private void parseMinDue(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[22];
		System.arraycopy(jibbyJabberBuffer, 158+startPos, localBuffer, 0, 22);
		final java.lang.Double fieldValue = InformatE.parse(localBuffer, encoding);
		this.setMinDue(fieldValue);
	}
	/**
	 * Second thirty-byte reference, bytes 180 to 209.
	 */
	private void parseRefNum(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[30];
		System.arraycopy(jibbyJabberBuffer, 180+startPos, localBuffer, 0, 30);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setRefNum(fieldValue);
	}
	private void parseRevInd(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 210+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setRevInd(fieldValue);
	}
	private void parseRevReason(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[2];
		System.arraycopy(jibbyJabberBuffer, 211+startPos, localBuffer, 0, 2);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setRevReason(fieldValue);
	}
	private void parseBatchInd(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[1];
		System.arraycopy(jibbyJabberBuffer, 213+startPos, localBuffer, 0, 1);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setBatchInd(fieldValue);
	}
	/**
	 * The only field whose read and write use different formats. InformatF returns a Double; null
	 * stays null, and otherwise longValue truncates toward zero, so 7.9 becomes 7. The setter then
	 * writes FormatZ output over bytes 214 to 216, not the original bytes.
	 */
	private void parseBatchCnt(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[3];
		System.arraycopy(jibbyJabberBuffer, 214+startPos, localBuffer, 0, 3);
		final java.lang.Double fieldValue = InformatF.parse(localBuffer, encoding);
		this.setBatchCnt(fieldValue == null? null : fieldValue.longValue());
	}
	/**
	 * This slice ends at 227, so it is the read that needs the whole record to be present.
	 */
	private void parseBatchId(final byte[] jibbyJabberBuffer, final int startPos) {
		final byte[] localBuffer = new byte[10];
		System.arraycopy(jibbyJabberBuffer, 217+startPos, localBuffer, 0, 10);
		final java.lang.String fieldValue = InformatCHAR.parse(localBuffer, encoding);
		this.setBatchId(fieldValue);
	}

	

	/**
	 * Calls every setter with its cached value, rewriting all eighteen slots from the current
	 * fields and encoding. Fields that are still null are passed to the formatters as null.
	 */
	@Override
	protected void refreshBuffer() {
		setBillingAmt(this.billingAmt);
		setClientAmt(this.clientAmt);
		setClientCurrCode(this.clientCurrCode);
		setModAmt(this.modAmt);
		setClientCashAmt(this.clientCashAmt);
		setModCashAmt(this.modCashAmt);
		setType(this.type);
		setClientType(this.clientType);
		setSchInd(this.schInd);
		setSchRefNum(this.schRefNum);
		setSelfAcctInd(this.selfAcctInd);
		setMinDue(this.minDue);
		setRefNum(this.refNum);
		setRevInd(this.revInd);
		setRevReason(this.revReason);
		setBatchInd(this.batchInd);
		setBatchCnt(this.batchCnt);
		setBatchId(this.batchId);
	}
	/**
	 *  E22.,E22.
	 *  @see 8,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getBillingAmt() { 
		// Returns the cached field; the buffer is not read back.
		return this.billingAmt;
	}
	/** E22.,E22. **/
	public void setBillingAmt(final java.lang.Double value) {
		// Assigned first because the next line reads the value back through the getter.
		this.billingAmt = value;
		// The offset is absolute within this segment's buffer and does not depend on the startPos
		// used when parsing.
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
		final byte[] localValBuffer = FormatE.format(getClientAmt(), 22, encoding);
		// Bytes 30 to 51.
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
		final byte[] localValBuffer = FormatCHAR.format(getClientCurrCode(), 3, encoding);
		// Three-byte text slot between the first two amounts and the next two.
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
		final byte[] localValBuffer = FormatE.format(getModAmt(), 22, encoding);
		// Bytes 55 to 76.
		System.arraycopy(localValBuffer, 0, buffer, 55, 22);
	}
	/**
	 *  E22.,E22.
	 *  @see 77,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getClientCashAmt() { 
		return this.clientCashAmt;
	}
	/** E22.,E22. **/
	public void setClientCashAmt(final java.lang.Double value) {
		this.clientCashAmt = value;
		final byte[] localValBuffer = FormatE.format(getClientCashAmt(), 22, encoding);
		// Bytes 77 to 98.
		System.arraycopy(localValBuffer, 0, buffer, 77, 22);
	}
	/**
	 *  E22.,E22.
	 *  @see 99,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getModCashAmt() { 
		return this.modCashAmt;
	}
	/** E22.,E22. **/
	public void setModCashAmt(final java.lang.Double value) {
		this.modCashAmt = value;
		final byte[] localValBuffer = FormatE.format(getModCashAmt(), 22, encoding);
		// Bytes 99 to 120, the end of the leading amount block.
		System.arraycopy(localValBuffer, 0, buffer, 99, 22);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 121,1
	 *  @return java.lang.String
	 */
	public java.lang.String getType() { 
		return this.type;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setType(final java.lang.String value) {
		this.type = value;
		final byte[] localValBuffer = FormatCHAR.format(getType(), 1, encoding);
		// Width 1, so only the first formatted byte is copied.
		System.arraycopy(localValBuffer, 0, buffer, 121, 1);
	}
	/**
	 *  $CHAR4.,$CHAR4.
	 *  @see 122,4
	 *  @return java.lang.String
	 */
	public java.lang.String getClientType() { 
		return this.clientType;
	}
	/** $CHAR4.,$CHAR4. **/
	public void setClientType(final java.lang.String value) {
		this.clientType = value;
		final byte[] localValBuffer = FormatCHAR.format(getClientType(), 4, encoding);
		// Four bytes, 122 to 125.
		System.arraycopy(localValBuffer, 0, buffer, 122, 4);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 126,1
	 *  @return java.lang.String
	 */
	public java.lang.String getSchInd() { 
		return this.schInd;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setSchInd(final java.lang.String value) {
		this.schInd = value;
		final byte[] localValBuffer = FormatCHAR.format(getSchInd(), 1, encoding);
		// One byte at 126, directly before the thirty-byte slot at 127.
		System.arraycopy(localValBuffer, 0, buffer, 126, 1);
	}
	/**
	 *  $CHAR30.,$CHAR30.
	 *  @see 127,30
	 *  @return java.lang.String
	 */
	public java.lang.String getSchRefNum() { 
		return this.schRefNum;
	}
	/** $CHAR30.,$CHAR30. **/
	public void setSchRefNum(final java.lang.String value) {
		this.schRefNum = value;
		final byte[] localValBuffer = FormatCHAR.format(getSchRefNum(), 30, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 127, 30);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 157,1
	 *  @return java.lang.String
	 */
	public java.lang.String getSelfAcctInd() { 
		return this.selfAcctInd;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setSelfAcctInd(final java.lang.String value) {
		this.selfAcctInd = value;
		final byte[] localValBuffer = FormatCHAR.format(getSelfAcctInd(), 1, encoding);
		// Single byte at 157.
		System.arraycopy(localValBuffer, 0, buffer, 157, 1);
	}
	/**
	 *  E22.,E22.
	 *  @see 158,22
	 *  @return java.lang.Double
	 */
	public java.lang.Double getMinDue() { 
		return this.minDue;
	}
	/** E22.,E22. **/
	public void setMinDue(final java.lang.Double value) {
		this.minDue = value;
		final byte[] localValBuffer = FormatE.format(getMinDue(), 22, encoding);
		// Re-encoded with FormatE into 22 bytes at 158.
		System.arraycopy(localValBuffer, 0, buffer, 158, 22);
	}
	/**
	 *  $CHAR30.,$CHAR30.
	 *  @see 180,30
	 *  @return java.lang.String
	 */
	public java.lang.String getRefNum() { 
		return this.refNum;
	}
	/** $CHAR30.,$CHAR30. **/
	public void setRefNum(final java.lang.String value) {
		this.refNum = value;
		final byte[] localValBuffer = FormatCHAR.format(getRefNum(), 30, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 180, 30);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 210,1
	 *  @return java.lang.String
	 */
	public java.lang.String getRevInd() { 
		return this.revInd;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setRevInd(final java.lang.String value) {
		this.revInd = value;
		final byte[] localValBuffer = FormatCHAR.format(getRevInd(), 1, encoding);
		// One byte at 210, followed by the two-byte reason at 211.
		System.arraycopy(localValBuffer, 0, buffer, 210, 1);
	}
	/**
	 *  $CHAR2.,$CHAR2.
	 *  @see 211,2
	 *  @return java.lang.String
	 */
	public java.lang.String getRevReason() { 
		return this.revReason;
	}
	/** $CHAR2.,$CHAR2. **/
	public void setRevReason(final java.lang.String value) {
		this.revReason = value;
		final byte[] localValBuffer = FormatCHAR.format(getRevReason(), 2, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 211, 2);
	}
	/**
	 *  $CHAR1.,$CHAR1.
	 *  @see 213,1
	 *  @return java.lang.String
	 */
	public java.lang.String getBatchInd() { 
		return this.batchInd;
	}
	/** $CHAR1.,$CHAR1. **/
	public void setBatchInd(final java.lang.String value) {
		this.batchInd = value;
		final byte[] localValBuffer = FormatCHAR.format(getBatchInd(), 1, encoding);
		// One byte at 213, just ahead of the three-byte count.
		System.arraycopy(localValBuffer, 0, buffer, 213, 1);
	}
	/**
	 *  Z3.,F3.
	 *  @see 214,3
	 *  @return java.lang.Long
	 */
	public java.lang.Long getBatchCnt() { 
		return this.batchCnt;
	}
	/** Z3.,F3. **/
	public void setBatchCnt(final java.lang.Long value) {
		this.batchCnt = value;
		// Receives a Long, including the truncated value produced by parseBatchCnt, and formats it
		// with FormatZ rather than the F format used for reading.
		final byte[] localValBuffer = FormatZ.format(getBatchCnt(), 3, encoding);
		System.arraycopy(localValBuffer, 0, buffer, 214, 3);
	}
	/**
	 *  $CHAR10.,$CHAR10.
	 *  @see 217,10
	 *  @return java.lang.String
	 */
	public java.lang.String getBatchId() { 
		return this.batchId;
	}
	/** $CHAR10.,$CHAR10. **/
	public void setBatchId(final java.lang.String value) {
		this.batchId = value;
		final byte[] localValBuffer = FormatCHAR.format(getBatchId(), 10, encoding);
		// Final slot, bytes 217 to 226.
		System.arraycopy(localValBuffer, 0, buffer, 217, 10);
	}
	@Override
	protected int getSortOrder() {
		// Uses the same TDP constant that getSegmentType returns, so the sort index and the
		// reported type stay consistent.
		return Transaction.SEGMENT_TYPES.TDP.getIndex();
	}
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TDP;
	}

}
