/*
 * Maps a 161-byte fixed-width TSH record to typed Java fields and back. Each field has a
 * hard-coded byte offset and width. The buffer constructor copies each slice out of a caller's
 * array and decodes it through an informat. Every setter both caches the typed value and encodes
 * it, through a matching format, into the segment's own buffer at the same offset. refreshBuffer
 * re-runs all setters to rebuild the buffer from the cached values, and the offsets written in
 * code must stay in step with the FIELDS table, which lays the fields end to end from byte 0 to
 * byte 161.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * Fields occupy contiguous slices where each offset plus width equals the next offset: refNum at 9
 * plus 30 ends at 39, where tranStatus starts, and the last slice, 141 plus 20, ends exactly at
 * LENGTH.
 */
public class TSHSegment extends Segment {
	
	public static final String ACRONYM = "TSH"; //$NON-NLS-1$
	/**
	 * Total record width in bytes; it equals the end of the last FIELDS entry (141 + 20) and is
	 * passed to the superclass as the segment length.
	 */
	public static final int LENGTH = 161;
	/**
	 * Eight characters, the same width as the tsh_seg_id_version slice at offset 0, which the
	 * parsing constructor does not read.
	 */
	public static final String ID_VERSION = "01502001"; //$NON-NLS-1$
	//Field layout: offset, length, name, format, informat
	public static final String[] FIELDS = {
			"0,8,tsh_seg_id_version,$CHAR8.,$CHAR8.", //$NON-NLS-1$
			"8,1,tsh_tran_type,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"9,30,tsh_ref_num,$CHAR30.,$CHAR30.", //$NON-NLS-1$
			"39,1,tsh_tran_status,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"40,5,tsh_status_reason,$CHAR5.,$CHAR5.", //$NON-NLS-1$
			"45,1,tsh_revision_code,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"46,1,tsh_amount_type,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"47,22,tsh_billing_amt,E22.,E22.", //$NON-NLS-1$
			"69,22,tsh_client_amt,E22.,E22.", //$NON-NLS-1$
			"91,3,tsh_client_curr_code,$CHAR3.,$CHAR3.", //$NON-NLS-1$		
			"94,22,tsh_mod_amt,E22.,E22.", //$NON-NLS-1$
			"116,8,tsh_sch_start_date,YYMMDDN8.,YYMMDD8.", //$NON-NLS-1$
			"124,8,tsh_sch_end_date,YYMMDDN8.,YYMMDD8.", //$NON-NLS-1$
			"132,1,tsh_recurr_freq,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"133,1,tsh_self_acct_ind,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"134,2,tsh_bill_cat,$CHAR2.,$CHAR2.", //$NON-NLS-1$
			"136,4,tsh_bill_sub_cat,$CHAR4.,$CHAR4.", //$NON-NLS-1$
			"140,1,tsh_bill_psnt_ind,$CHAR1.,$CHAR1.", //$NON-NLS-1$
			"141,20,tsh_billing_ref_num,$CHAR20.,$CHAR20.", //$NON-NLS-1$			
	};
	
	/**
	 * Cached typed values, one per FIELDS entry after the id/version slice; each setter keeps its
	 * field and its buffer slice in step.
	 */
	private String tranType;
	private String refNum;
	private String tranStatus;
	private String statusReason;
	private String revisionCode;
	private String amountType;
	/**
	 * Amounts are held as boxed Double and written in the 22-byte E format.
	 */
	private Double billingAmt;
	private Double clientAmt;
	private String clientCurrCode;
	private Double modAmt;
	/**
	 * java.sql.Date values stored in 8-byte slices, written with FormatYYMMDDN and read back with
	 * InformatYYMMDD.
	 */
	private Date schStartDate;
	private Date schEndDate;
	private String recurrFreq;
	private String selfAcctInd;
	private String billCat;
	private String billSubCat;
	private String billPsntInd;
	private String billingRefNum;		
	
	/**
	 * Blank segment that uses ASCII encoding.
	 */
	public TSHSegment() {
		this(Encoding.ASCII);
	}
	
	/**
	 * Passes the fixed id/version, acronym and length to Segment; the encoding given here is the
	 * one every later format and parse call reads from this.encoding.
	 */
	public TSHSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Parses a record that starts at index 0 of buffer.
	 */
	public TSHSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}
	
	/**
	 * Delegating to this(encoding) first is required, because it sets this.encoding and the
	 * segment's own buffer, which every decode and setter write relies on. buffer must hold at
	 * least offset + 161 bytes, or the last copy throws IndexOutOfBoundsException; with offset 100
	 * the reads span bytes 108 to 260.
	 */
	public TSHSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);

		// Each step reads its slice relative to offset in the caller's buffer and stores it
		// through the setter, which re-encodes it into this segment's buffer at the zero-based
		// position; bytes 0 to 7 are not read.
		parseTranType(buffer, offset);
		parseRefNum(buffer, offset);
		parseTranStatus(buffer, offset);
		parseStatusReason(buffer, offset);
		parseRevisionCode(buffer, offset);
		parseAmountType(buffer, offset);
		parseBillingAmt(buffer, offset);
		parseClientAmt(buffer, offset);
		parseClientCurrCode(buffer, offset);
		parseModAmt(buffer, offset);
		parseSchStartDate(buffer, offset);
		parseSchEndDate(buffer, offset);
		parseRecurrFreq(buffer, offset);
		parseSelfAcctInd(buffer, offset);
		parseBillCat(buffer, offset);
		parseBillSubCat(buffer, offset);
		parseBillPsntInd(buffer, offset);
		parseBillingRefNum(buffer, offset);
		
	}

	/**
	 * Every parse method follows one pattern: copy width bytes from offset + field start into a
	 * fresh array, decode with this.encoding, then call the setter so the field and the own buffer
	 * agree. Changing a field means editing the literal offset and width here, in the setter and
	 * in FIELDS.
	 */
	private void parseTranType(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 8 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setTranType(value);
	}
	
	private void parseRefNum(byte[] buffer, int offset) {
		byte[] bytes = new byte[30];
		System.arraycopy(buffer, 9 + offset, bytes, 0, 30);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setRefNum(value);
	}
	
	private void parseTranStatus(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 39 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setTranStatus(value);
	}
	
	private void parseStatusReason(byte[] buffer, int offset) {
		byte[] bytes = new byte[5];
		System.arraycopy(buffer, 40 + offset, bytes, 0, 5);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setStatusReason(value);
	}
	
	private void parseRevisionCode(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 45 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setRevisionCode(value);
	}
	
	private void parseAmountType(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 46 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setAmountType(value);
	}
	
	/**
	 * The E22 slice covers bytes 47 to 68; InformatE yields a Double that goes straight to
	 * setBillingAmt.
	 */
	private void parseBillingAmt(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, 47 + offset, bytes, 0, 22);
		Double value = InformatE.parse(bytes, this.encoding);
		setBillingAmt(value);
	}
	
	private void parseClientAmt(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, 69 + offset, bytes, 0, 22);
		Double value = InformatE.parse(bytes, this.encoding);
		setClientAmt(value);
	}
	
	private void parseClientCurrCode(byte[] buffer, int offset) {
		byte[] bytes = new byte[3];
		System.arraycopy(buffer, 91 + offset, bytes, 0, 3);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setClientCurrCode(value);
	}
	
	private void parseModAmt(byte[] buffer, int offset) {
		byte[] bytes = new byte[22];
		System.arraycopy(buffer, 94 + offset, bytes, 0, 22);
		Double value = InformatE.parse(bytes, this.encoding);
		setModAmt(value);
	}
	
	/**
	 * Dates are read with InformatYYMMDD while the setter writes with FormatYYMMDDN, matching the
	 * informat and format columns of FIELDS.
	 */
	private void parseSchStartDate(byte[] buffer, int offset) {
		byte[] bytes = new byte[8];
		System.arraycopy(buffer, 116 + offset, bytes, 0, 8);
		Date value = InformatYYMMDD.parse(bytes, this.encoding);
		setSchStartDate(value);
	}
	
	private void parseSchEndDate(byte[] buffer, int offset) {
		byte[] bytes = new byte[8];
		System.arraycopy(buffer, 124 + offset, bytes, 0, 8);
		Date value = InformatYYMMDD.parse(bytes, this.encoding);
		setSchEndDate(value);
	}
	
	private void parseRecurrFreq(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 132 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setRecurrFreq(value);
	}
	
	private void parseSelfAcctInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 133 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setSelfAcctInd(value);
	}
	
	private void parseBillCat(byte[] buffer, int offset) {
		byte[] bytes = new byte[2];
		System.arraycopy(buffer, 134 + offset, bytes, 0, 2);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setBillCat(value);
	}
	
	private void parseBillSubCat(byte[] buffer, int offset) {
		byte[] bytes = new byte[4];
		System.arraycopy(buffer, 136 + offset, bytes, 0, 4);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setBillSubCat(value);
	}
	
	private void parseBillPsntInd(byte[] buffer, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(buffer, 140 + offset, bytes, 0, 1);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setBillPsntInd(value);
	}
	
	/**
	 * Last slice, bytes 141 to 160, so this read ends at offset + LENGTH.
	 */
	private void parseBillingRefNum(byte[] buffer, int offset) {
		byte[] bytes = new byte[20];
		System.arraycopy(buffer, 141 + offset, bytes, 0, 20);
		String value = InformatCHAR.parse(bytes, this.encoding);
		setBillingRefNum(value);
	}
	
	/**
	 * Rewrites every data slice from the cached fields, in the same order as parsing, so the
	 * buffer reflects the current values and this.encoding; bytes 0 to 7 are left as they are.
	 */
	@Override
	protected void refreshBuffer() {
		setTranType(this.tranType);
		setRefNum(this.refNum);
		setTranStatus(this.tranStatus);
		setStatusReason(this.statusReason);
		setRevisionCode(this.revisionCode);		
		setAmountType(this.amountType);		
		setBillingAmt(this.billingAmt);
		setClientAmt(this.clientAmt);
		setClientCurrCode(this.clientCurrCode);
		setModAmt(this.modAmt);
		setSchStartDate(this.schStartDate);
		setSchEndDate(this.schEndDate);
		setRecurrFreq(this.recurrFreq);
		setSelfAcctInd(this.selfAcctInd);
		setBillCat(this.billCat);
		setBillSubCat(this.billSubCat);
		setBillPsntInd(this.billPsntInd);
		setBillingRefNum(this.billingRefNum);
	}
	
	//Getters and setters
	
	public String getTranType() {
		return this.tranType;
	}

	/**
	 * Each setter caches the value first, because it then formats through the getter. The
	 * formatted array must hold at least the field width, since exactly that many bytes are copied
	 * to a fixed zero-based position in this.buffer regardless of any parse offset.
	 */
	public void setTranType(String value) {
		this.tranType = value;
		byte[] bytes = FormatCHAR.format(getTranType(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 8, 1);		
	}	
	
	public String getRefNum() {
		return this.refNum;
	}

	/**
	 * refNum goes to bytes 9 to 38, the 30 bytes between tranType at 8 and tranStatus at 39.
	 */
	public void setRefNum(String value) {
		this.refNum = value;
		byte[] bytes = FormatCHAR.format(getRefNum(), 30, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 9, 30);				
	}
	
	public String getTranStatus() {
		return this.tranStatus;
	}
	
	public void setTranStatus(String value) {
		this.tranStatus = value;
		byte[] bytes = FormatCHAR.format(getTranStatus(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 39, 1);					
	}
	
	public String getStatusReason() {
		return this.statusReason;
	}
	
	public void setStatusReason(String value) {
		this.statusReason = value;
		byte[] bytes = FormatCHAR.format(getStatusReason(), 5, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 40, 5);					
	}
	
	public String getRevisionCode() {
		return this.revisionCode;
	}
	
	public void setRevisionCode(String value) {
		this.revisionCode = value;
		byte[] bytes = FormatCHAR.format(getRevisionCode(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 45, 1);					
	}
	
	public String getAmountType() {
		return this.amountType;
	}
	
	public void setAmountType(String value) {
		this.amountType = value;
		byte[] bytes = FormatCHAR.format(getAmountType(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 46, 1);					
	}
	
	public Double getBillingAmt() {
		return this.billingAmt;
	}
	
	/**
	 * Amount setters use FormatE with width 22; the three amounts sit at 47, 69 and 94, with the
	 * 3-byte currency code between the second and third.
	 */
	public void setBillingAmt(Double value) {
		this.billingAmt = value;
		byte[] bytes = FormatE.format(getBillingAmt(), 22, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 47, 22);					
	}	
	
	public Double getClientAmt() {
		return this.clientAmt;
	}
	
	public void setClientAmt(Double value) {
		this.clientAmt = value;
		byte[] bytes = FormatE.format(getClientAmt(), 22, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 69, 22);					
	}	
	
	public String getClientCurrCode() {
		return this.clientCurrCode;
	}
	
	public void setClientCurrCode(String value) {
		this.clientCurrCode = value;
		byte[] bytes = FormatCHAR.format(getClientCurrCode(), 3, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 91, 3);					
	}
	
	public Double getModAmt() {
		return this.modAmt;
	}
	
	public void setModAmt(Double value) {
		this.modAmt = value;
		byte[] bytes = FormatE.format(getModAmt(), 22, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 94, 22);					
	}
	
	public Date getSchStartDate() {
		return this.schStartDate;
	}
	
	/**
	 * Start and end dates sit back to back, at bytes 116 to 123 and 124 to 131.
	 */
	public void setSchStartDate(Date value) {
		this.schStartDate = value;
		byte[] bytes = FormatYYMMDDN.format(getSchStartDate(), 8, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 116, 8);							
	}
	
	public Date getSchEndDate() {
		return this.schEndDate;
	}
	
	public void setSchEndDate(Date value) {
		this.schEndDate = value;
		byte[] bytes = FormatYYMMDDN.format(getSchEndDate(), 8, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 124, 8);							
	}
	
	public String getRecurrFreq() {
		return this.recurrFreq;
	}
	
	public void setRecurrFreq(String value) {
		this.recurrFreq = value;
		byte[] bytes = FormatCHAR.format(getRecurrFreq(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 132, 1);					
	}
	
	public String getSelfAcctInd() {
		return this.selfAcctInd;
	}
	
	public void setSelfAcctInd(String value) {
		this.selfAcctInd = value;
		byte[] bytes = FormatCHAR.format(getSelfAcctInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 133, 1);					
	}
	
	public String getBillCat() {
		return this.billCat;
	}
	
	public void setBillCat(String value) {
		this.billCat = value;
		byte[] bytes = FormatCHAR.format(getBillCat(), 2, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 134, 2);					
	}
	
	public String getBillSubCat() {
		return this.billSubCat;
	}
	
	public void setBillSubCat(String value) {
		this.billSubCat = value;
		byte[] bytes = FormatCHAR.format(getBillSubCat(), 4, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 136, 4);					
	}
	
	public String getBillPsntInd() {
		return this.billPsntInd;
	}
	
	public void setBillPsntInd(String value) {
		this.billPsntInd = value;
		byte[] bytes = FormatCHAR.format(getBillPsntInd(), 1, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 140, 1);					
	}
	
	public String getBillingRefNum() {
		return this.billingRefNum;
	}
	
	/**
	 * Final slice; writing 20 bytes at 141 fills the buffer up to LENGTH.
	 */
	public void setBillingRefNum(String value) {
		this.billingRefNum = value;
		byte[] bytes = FormatCHAR.format(getBillingRefNum(), 20, this.encoding);
		System.arraycopy(bytes, 0, this.buffer, 141, 20);					
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getSortOrder() {
		// Sort position comes from the index of the TSH entry in Transaction.SEGMENT_TYPES.
		return Transaction.SEGMENT_TYPES.TSH.getIndex();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// Returns the same TSH constant whose index getSortOrder uses.
		return Transaction.SEGMENT_TYPES.TSH;
	}
	
}
