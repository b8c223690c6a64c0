/*
 * Converts one fixed-length 175-byte TBT record between raw bytes and typed Java fields. Reading
 * goes through the buffer constructor, which calls one private parse method per field. Each parse
 * method copies a fixed slice of the input, decodes it with InformatCHAR or InformatE in the
 * segment's encoding, and passes the result to the public setter. Each setter stores the value and
 * also writes its formatted bytes into the inherited buffer at the same offset, so the fields and
 * the buffer stay in step as long as changes go through the setters. refreshBuffer replays every
 * setter to rewrite the whole buffer from the stored fields.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

/**
 * Fixed-length TBT segment; the position, length and format of each field
 * are listed in FIELDS.
 */
public class TBTSegment extends Segment
{
	/**
	 * Passed to the superclass constructor together with ID_VERSION and LENGTH.
	 */
	public static final String ACRONYM = "TBT";
	
	/**
	 * Given to the superclass as the segment id/version. The buffer constructor never reads bytes
	 * 0–7, where FIELDS places tbt_seg_id_version, so the id comes from this constant and not from
	 * the input.
	 */
	public static final String ID_VERSION = "01502101";
	
	/**
	 * Equals the end of the last field: tbt_billing_ref_num starts at 155 and is 20 long, and 155
	 * + 20 = 175.
	 */
	public static final int LENGTH = 175;
	
	/**
	 * Each entry gives start, length, name, and two format names. The same starts and lengths are
	 * hard-coded again in the parse methods and setters below, so a layout change has to be made
	 * in all three places. Each start equals the previous start plus its length, for example 46 +
	 * 22 = 68, so the slices never overlap and leave no gaps after byte 8.
	 */
	public static final String[] FIELDS = 
	{
		"0,8,tbt_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,tbt_tran_type,$CHAR1.,$CHAR1.",
		"9,30,tbt_ref_num,$CHAR30.,$CHAR30.",
		"39,1,tbt_tran_status,$CHAR1.,$CHAR1.",
		"40,5,tbt_status_reason,$CHAR5.,$CHAR5.",
		"45,1,tbt_revision_code,$CHAR1.,$CHAR1.",
		"46,22,tbt_billing_amt,E22.,E22.",
		"68,22,tbt_client_amt,E22.,E22.",
		"90,3,tbt_client_curr_code,$CHAR3.,$CHAR3.",
		"93,22,tbt_mod_amt,E22.,E22.",
		"115,1,tbt_sch_flag,$CHAR1.,$CHAR1.",
		"116,30,tbt_sch_ref_num,$CHAR30.,$CHAR30.",
		"146,1,tbt_direct_debt_ind,$CHAR1.,$CHAR1.",
		"147,1,tbt_self_acct_ind,$CHAR1.,$CHAR1.",
		"148,2,tbt_bill_cat,$CHAR2.,$CHAR2.",
		"150,4,tbt_bill_sub_cat,$CHAR4.,$CHAR4.",
		"154,1,tbt_bill_psnt_ind,$CHAR1.,$CHAR1.",
		"155,20,tbt_billing_ref_num,$CHAR20.,$CHAR20.",
	};

	/**
	 * Holds the decoded or last-set values. Getters return these fields directly and never read
	 * back from the buffer.
	 */
	private String tranType;
	private String refNum;
	private String tranStatus;
	private String statusReason;
	private String revisionCode;
	/**
	 * The three amount fields are Doubles that are read and written with the 22-byte E format. All
	 * other fields are CHAR strings.
	 */
	private Double billingAmt;
	private Double clientAmt;
	private String clientCurrCode;
	private Double modAmt;
	private String schFlag;
	private String schRefNum;
	private String directDebtInd;
	private String selfAcctInd;
	private String billCat;
	private String billSubCat;
	private String billPsntInd;
	private String billingRefNum;
	
	/**
	 * Defaults to ASCII when no encoding is given.
	 */
	public TBTSegment()
	{
		this(Encoding.ASCII);
	}
	
	public TBTSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	public TBTSegment(byte[] buffer, Encoding encoding)
	{
		this(buffer, 0, encoding);
	}
	
	/**
	 * The buffer must hold at least offset + 175 bytes. Otherwise a System.arraycopy in a parse
	 * method throws IndexOutOfBoundsException, and the fields after that one are left unset.
	 * this(encoding) runs first so that the encoding and the inherited buffer exist before any
	 * parse method uses them. Because the slices do not overlap, the parse calls could run in any
	 * order.
	 */
	public TBTSegment(byte[] buffer, int offset, Encoding encoding)
	{
		this(encoding);
		
		parseTranType(buffer, offset);
		parseRefNum(buffer, offset);
		parseTranStatus(buffer, offset);
		parseStatusReason(buffer, offset);
		parseRevisionCode(buffer, offset);
		parseBillingAmt(buffer, offset);
		parseClientAmt(buffer, offset);
		parseClientCurrCode(buffer, offset);
		parseModAmt(buffer, offset);
		parseSchFlag(buffer, offset);
		parseSchRefNum(buffer, offset);
		parseDirectDebtInd(buffer, offset);
		parseSelfAcctInd(buffer, offset);
		parseBillCat(buffer, offset);
		parseBillSubCat(buffer, offset);
		parseBillPsntInd(buffer, offset);
		parseBillingRefNum(buffer, offset);
	}
	
	/**
	 * Every parse method follows the same pattern: copy LENGTH bytes starting at START + offset,
	 * decode them, then call the setter, which also re-encodes the value into this segment's own
	 * buffer at START. For example, with offset 10 this reads input byte 18.
	 */
	private void parseTranType(byte[] buffer, int offset)
	{
		final int START = 8;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setTranType(value);
	}
	
	/**
	 * With offset 0 this reads input bytes 9 through 38.
	 */
	private void parseRefNum(byte[] buffer, int offset)
	{
		final int START = 9;
		final int LENGTH = 30;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setRefNum(value);
	}
	
	private void parseTranStatus(byte[] buffer, int offset)
	{
		final int START = 39;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setTranStatus(value);
	}
	
	private void parseStatusReason(byte[] buffer, int offset)
	{
		final int START = 40;
		final int LENGTH = 5;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setStatusReason(value);
	}
	
	private void parseRevisionCode(byte[] buffer, int offset)
	{
		final int START = 45;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setRevisionCode(value);
	}
	
	/**
	 * Decodes an E-format number rather than text. For example, with offset 100 it reads input
	 * bytes 146 through 167 and stores the result as a Double.
	 */
	private void parseBillingAmt(byte[] buffer, int offset)
	{
		final int START = 46;
		final int LENGTH = 22;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		Double value = InformatE.parse(input, this.encoding);
		
		this.setBillingAmt(value);
	}
	
	private void parseClientAmt(byte[] buffer, int offset)
	{
		final int START = 68;
		final int LENGTH = 22;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		Double value = InformatE.parse(input, this.encoding);
		
		this.setClientAmt(value);
	}
	
	/**
	 * A three-byte field that sits between two 22-byte amounts, at bytes 90–92.
	 */
	private void parseClientCurrCode(byte[] buffer, int offset)
	{
		final int START = 90;
		final int LENGTH = 3;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setClientCurrCode(value);
	}
	
	/**
	 * Same E22 decoding as the other amounts, at bytes 93–114.
	 */
	private void parseModAmt(byte[] buffer, int offset)
	{
		final int START = 93;
		final int LENGTH = 22;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		Double value = InformatE.parse(input, this.encoding);
		
		this.setModAmt(value);
	}
	
	private void parseSchFlag(byte[] buffer, int offset)
	{
		final int START = 115;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setSchFlag(value);
	}
	
	private void parseSchRefNum(byte[] buffer, int offset)
	{
		final int START = 116;
		final int LENGTH = 30;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setSchRefNum(value);
	}
	
	private void parseDirectDebtInd(byte[] buffer, int offset)
	{
		final int START = 146;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setDirectDebtInd(value);
	}
	
	private void parseSelfAcctInd(byte[] buffer, int offset)
	{
		final int START = 147;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setSelfAcctInd(value);
	}
	
	private void parseBillCat(byte[] buffer, int offset)
	{
		final int START = 148;
		final int LENGTH = 2;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setBillCat(value);
	}
	
	private void parseBillSubCat(byte[] buffer, int offset)
	{
		final int START = 150;
		final int LENGTH = 4;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setBillSubCat(value);
	}
	
	private void parseBillPsntInd(byte[] buffer, int offset)
	{
		final int START = 154;
		final int LENGTH = 1;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setBillPsntInd(value);
	}
	
	/**
	 * This field ends at byte 175. That end, plus offset, sets the minimum input length the
	 * constructor accepts.
	 */
	private void parseBillingRefNum(byte[] buffer, int offset)
	{
		final int START = 155;
		final int LENGTH = 20;
		
		byte[] input = new byte[LENGTH];
		
		System.arraycopy(buffer, START + offset, input, 0, LENGTH);
		
		String value = InformatCHAR.parse(input, this.encoding);
		
		this.setBillingRefNum(value);
	}
	
	/**
	 * Calls every setter with its own current value, so each field is formatted again and written
	 * over its slice of the buffer. After this, bytes 8–174 reflect only the stored fields. Bytes
	 * 0–7 are not touched here.
	 */
	@Override
	protected void refreshBuffer()
	{
		this.setTranType(this.tranType);
		this.setRefNum(this.refNum);
		this.setTranStatus(this.tranStatus);
		this.setStatusReason(this.statusReason);
		this.setRevisionCode(this.revisionCode);
		this.setBillingAmt(this.billingAmt);
		this.setClientAmt(this.clientAmt);
		this.setClientCurrCode(this.clientCurrCode);
		this.setModAmt(this.modAmt);
		this.setSchFlag(this.schFlag);
		this.setSchRefNum(this.schRefNum);
		this.setDirectDebtInd(this.directDebtInd);
		this.setSelfAcctInd(this.selfAcctInd);
		this.setBillCat(this.billCat);
		this.setBillSubCat(this.billSubCat);
		this.setBillPsntInd(this.billPsntInd);
		this.setBillingRefNum(this.billingRefNum);
	}
	
	public String getTranType()
	{
		return this.tranType;
	}

	/**
	 * Every setter stores the value first and then formats it. The getter is used, so the value
	 * written is the one just stored. Exactly the field width is copied into the buffer at the
	 * field's fixed start. If the formatter returns fewer bytes than that width, System.arraycopy
	 * throws.
	 */
	public void setTranType(String tranType)
	{
		this.tranType = tranType;
		
		byte[] value = FormatCHAR.format(this.getTranType(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 8, 1);
	}
	
	/**
	 * Returns the Transaction Reference Number for this transaction
	 */
	public String getRefNum()
	{
		return this.refNum;
	}

	/**
	 * Sets the Transaction Reference Number for this transaction
	 */
	public void setRefNum(String refNum)
	{
		// Writes bytes 9–38 of the buffer.
		this.refNum = refNum;
		
		byte[] value = FormatCHAR.format(this.getRefNum(), 30, this.encoding);
		System.arraycopy(value, 0, this.buffer, 9, 30);
	}
	
	public String getTranStatus()
	{
		return this.tranStatus;
	}

	public void setTranStatus(String tranStatus)
	{
		// Writes byte 39 of the buffer.
		this.tranStatus = tranStatus;
		
		byte[] value = FormatCHAR.format(this.getTranStatus(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 39, 1);
	}
	
	public String getStatusReason()
	{
		return this.statusReason;
	}

	public void setStatusReason(String statusReason)
	{
		// Writes bytes 40–44 of the buffer.
		this.statusReason = statusReason;
		
		byte[] value = FormatCHAR.format(this.getStatusReason(), 5, this.encoding);
		System.arraycopy(value, 0, this.buffer, 40, 5);
	}
	
	public String getRevisionCode()
	{
		return this.revisionCode;
	}

	public void setRevisionCode(String revisionCode)
	{
		// Writes byte 45 of the buffer.
		this.revisionCode = revisionCode;
		
		byte[] value = FormatCHAR.format(this.getRevisionCode(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 45, 1);
	}
	
	public Double getBillingAmt()
	{
		return this.billingAmt;
	}

	/**
	 * Uses FormatE with width 22, the counterpart of InformatE in parseBillingAmt, and writes
	 * bytes 46–67.
	 */
	public void setBillingAmt(Double billingAmt)
	{
		this.billingAmt = billingAmt;
		
		byte[] value = FormatE.format(this.getBillingAmt(), 22, this.encoding);
		System.arraycopy(value, 0, this.buffer, 46, 22);
	}
	
	public Double getClientAmt()
	{
		return this.clientAmt;
	}

	public void setClientAmt(Double clientAmt)
	{
		// Writes bytes 68–89 of the buffer.
		this.clientAmt = clientAmt;
		
		byte[] value = FormatE.format(this.getClientAmt(), 22, this.encoding);
		System.arraycopy(value, 0, this.buffer, 68, 22);
	}
	
	public String getClientCurrCode()
	{
		return this.clientCurrCode;
	}

	public void setClientCurrCode(String clientCurrCode)
	{
		// Writes bytes 90–92 of the buffer.
		this.clientCurrCode = clientCurrCode;
		
		byte[] value = FormatCHAR.format(this.getClientCurrCode(), 3, this.encoding);
		System.arraycopy(value, 0, this.buffer, 90, 3);
	}
	
	public Double getModAmt()
	{
		return this.modAmt;
	}

	public void setModAmt(Double modAmt)
	{
		// Writes bytes 93–114 of the buffer.
		this.modAmt = modAmt;
		
		byte[] value = FormatE.format(this.getModAmt(), 22, this.encoding);
		System.arraycopy(value, 0, this.buffer, 93, 22);
	}
	
	public String getSchFlag()
	{
		return this.schFlag;
	}

	public void setSchFlag(String schFlag)
	{
		// Writes byte 115 of the buffer.
		this.schFlag = schFlag;
		
		byte[] value = FormatCHAR.format(this.getSchFlag(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 115, 1);
	}
	
	public String getSchRefNum()
	{
		return this.schRefNum;
	}

	public void setSchRefNum(String schRefNum)
	{
		// Writes bytes 116–145 of the buffer.
		this.schRefNum = schRefNum;
		
		byte[] value = FormatCHAR.format(this.getSchRefNum(), 30, this.encoding);
		System.arraycopy(value, 0, this.buffer, 116, 30);
	}
	
	public String getDirectDebtInd()
	{
		return this.directDebtInd;
	}

	public void setDirectDebtInd(String directDebtInd)
	{
		// Writes byte 146 of the buffer.
		this.directDebtInd = directDebtInd;
		
		byte[] value = FormatCHAR.format(this.getDirectDebtInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 146, 1);
	}
	
	public String getSelfAcctInd()
	{
		return this.selfAcctInd;
	}

	public void setSelfAcctInd(String selfAcctInd)
	{
		// Writes byte 147 of the buffer.
		this.selfAcctInd = selfAcctInd;
		
		byte[] value = FormatCHAR.format(this.getSelfAcctInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 147, 1);
	}
	
	public String getBillCat()
	{
		return this.billCat;
	}

	public void setBillCat(String billCat)
	{
		// Writes bytes 148–149 of the buffer.
		this.billCat = billCat;
		
		byte[] value = FormatCHAR.format(this.getBillCat(), 2, this.encoding);
		System.arraycopy(value, 0, this.buffer, 148, 2);
	}
	
	public String getBillSubCat()
	{
		return this.billSubCat;
	}

	public void setBillSubCat(String billSubCat)
	{
		// Writes bytes 150–153 of the buffer.
		this.billSubCat = billSubCat;
		
		byte[] value = FormatCHAR.format(this.getBillSubCat(), 4, this.encoding);
		System.arraycopy(value, 0, this.buffer, 150, 4);
	}
	
	public String getBillPsntInd()
	{
		return this.billPsntInd;
	}

	public void setBillPsntInd(String billPsntInd)
	{
		// Writes byte 154 of the buffer.
		this.billPsntInd = billPsntInd;
		
		byte[] value = FormatCHAR.format(this.getBillPsntInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 154, 1);
	}
	
	public String getBillingRefNum()
	{
		return this.billingRefNum;
	}

	public void setBillingRefNum(String billingRefNum)
	{
		// Writes bytes 155–174, which are the final bytes of the 175-byte segment.
		this.billingRefNum = billingRefNum;
		
		byte[] value = FormatCHAR.format(this.getBillingRefNum(), 20, this.encoding);
		System.arraycopy(value, 0, this.buffer, 155, 20);
	}
	
	/*
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSortOrder()
	 */
	@Override
	protected int getSortOrder()
	{
		// Taken from the TBT entry of Transaction.SEGMENT_TYPES, so this segment's position
		// relative to other segments is set there and not in this class.
		return Transaction.SEGMENT_TYPES.TBT.getIndex();
	}
	
	/*
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSegmentType()
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType()
	{
		// Returns the same enum entry that getSortOrder reads its index from, so the two always
		// agree.
		return Transaction.SEGMENT_TYPES.TBT;
	}
	
}
