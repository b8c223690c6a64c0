/*
 * Maps a fixed 108-byte AQC record onto four E22 numeric values and four character values, keeping
 * each one both as a Java field and as encoded bytes in the inherited buffer. The parsing
 * constructor slices the input at startPosition plus each field offset, decodes the slice with
 * InformatE or InformatCHAR, and passes the result to the matching setter. Each setter stores the
 * value and then re-encodes it with FormatE or FormatCHAR into its own slice of buffer, so the
 * field and its bytes stay in step. refreshBuffer replays all eight setters to rebuild the buffer
 * from the stored values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

public class AQCSegment extends Segment {
	public final static String ACRONYM = "AQC";
	public final static String ID_VERSION = "01201001";
	/**
	 * Equals the end of the last field, 107 + 1: the 8-byte id slot, four 22-byte numbers, then 3,
	 * 4, 4 and 1 character bytes sum to 108.
	 */
	public final static int LENGTH = 108;
	/**
	 * Each entry gives offset, width, name and two format specs; the parse methods and setters
	 * below hard-code the same offsets and widths, so a layout change must be made in all three
	 * places.
	 */
	public final static String[] FIELDS = {
		"0,8,aqc_seg_id_version,$CHAR8.,$CHAR8.",
		"8,22,aqc_credit_limit,E22.,E22.",
		"30,22,aqc_open_to_buy,E22.,E22.",
		"52,22,aqc_bal,E22.,E22.",
		"74,22,aqc_cash_bal,E22.,E22.",
		"96,3,aqc_delq_days,$CHAR3.,$CHAR3.",
		"99,4,aqc_port_hier_1,$CHAR4.,$CHAR4.",
		"103,4,aqc_port_hier_2,$CHAR4.,$CHAR4.",
		"107,1,aqc_port_ind,$CHAR1.,$CHAR1.",
	};

	// Fields
	private Double aqcCreditLimit;
	private Double aqcOpenToBuy;
	private Double aqcBal;
	private Double aqcCashBal;
	private String aqcDelqDays;
	private String aqcPortHier1;
	private String aqcPortHier2;
	private String aqcPortInd;

	// Constructors
	public AQCSegment() {
		this(Encoding.ASCII);
	}
	
	public AQCSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	public AQCSegment(byte[] inputByteArray, Encoding encoding)  {
		this(inputByteArray, 0, encoding);
	}

	public AQCSegment(byte[] inputByteArray, int startPosition, Encoding encoding)  {
		// Runs the encoding constructor first so that buffer and encoding exist before any parse
		// method calls a setter that writes into buffer.
		this(encoding);
		// Decoding starts at offset 8, so the id and version bytes of the input are not read. The
		// input must hold at least startPosition + 108 bytes, or System.arraycopy throws
		// IndexOutOfBoundsException; with startPosition 200 the credit limit comes from bytes 208
		// to 229 and the last field from byte 307.
		parseAqcCreditLimit(inputByteArray, startPosition);
		parseAqcOpenToBuy(inputByteArray, startPosition);
		parseAqcBal(inputByteArray, startPosition);
		parseAqcCashBal(inputByteArray, startPosition);
		parseAqcDelqDays(inputByteArray, startPosition);
		parseAqcPortHier1(inputByteArray, startPosition);
		parseAqcPortHier2(inputByteArray, startPosition);
		parseAqcPortInd(inputByteArray, startPosition);
	}

	// Byte Array Parsing Functions
	private void parseAqcCreditLimit(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		// The source offset is the field offset plus startPosition, while the setter writes at the
		// bare offset 8 of buffer.
		System.arraycopy(inputByteArray, 8 + startPosition, sourceArray, 0, 22);
		Double aqcCreditLimitValue = InformatE.parse(sourceArray, this.encoding);
		// Going through the setter means buffer receives the re-formatted bytes of the decoded
		// value, not a raw copy of the input slice.
		this.setCreditLimit(aqcCreditLimitValue);
	}

	private void parseAqcOpenToBuy(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 30 + startPosition, sourceArray, 0, 22);
		Double aqcOpenToBuyValue = InformatE.parse(sourceArray, this.encoding);
		this.setOpenToBuy(aqcOpenToBuyValue);
	}

	private void parseAqcBal(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 52 + startPosition, sourceArray, 0, 22);
		Double aqcBalValue = InformatE.parse(sourceArray, this.encoding);
		this.setBal(aqcBalValue);
	}

	private void parseAqcCashBal(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 74 + startPosition, sourceArray, 0, 22);
		Double aqcCashBalValue = InformatE.parse(sourceArray, this.encoding);
		this.setCashBal(aqcCashBalValue);
	}

	private void parseAqcDelqDays(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[3];
		System.arraycopy(inputByteArray, 96 + startPosition, sourceArray, 0, 3);
		String aqcDelqDaysValue = InformatCHAR.parse(sourceArray, this.encoding);
		this.setDelqDays(aqcDelqDaysValue);
	}

	private void parseAqcPortHier1(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[4];
		System.arraycopy(inputByteArray, 99 + startPosition, sourceArray, 0, 4);
		String aqcPortHier1Value = InformatCHAR.parse(sourceArray, this.encoding);
		this.setPortHier1(aqcPortHier1Value);
	}

	private void parseAqcPortHier2(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[4];
		System.arraycopy(inputByteArray, 103 + startPosition, sourceArray, 0, 4);
		String aqcPortHier2Value = InformatCHAR.parse(sourceArray, this.encoding);
		this.setPortHier2(aqcPortHier2Value);
	}

	private void parseAqcPortInd(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[1];
		System.arraycopy(inputByteArray, 107 + startPosition, sourceArray, 0, 1);
		String aqcPortIndValue = InformatCHAR.parse(sourceArray, this.encoding);
		this.setPortInd(aqcPortIndValue);
	}

	// Inherited Methods
	@Override
	protected void refreshBuffer() {
		// The setters write disjoint slices (8-29, 30-51, 52-73, 74-95, 96-98, 99-102, 103-106,
		// 107), so the order of these calls does not affect the result.
		this.setCreditLimit(aqcCreditLimit);
		this.setOpenToBuy(aqcOpenToBuy);
		this.setBal(aqcBal);
		this.setCashBal(aqcCashBal);
		this.setDelqDays(aqcDelqDays);
		this.setPortHier1(aqcPortHier1);
		this.setPortHier2(aqcPortHier2);
		this.setPortInd(aqcPortInd);
	}

	// Getters and Setters
	public Double getCreditLimit() {
		return aqcCreditLimit;
	}

	public void setCreditLimit(Double aqcCreditLimit) {
		this.aqcCreditLimit = aqcCreditLimit;
		// The width 22 given to FormatE must match the 22-byte copy below; System.arraycopy throws
		// if the formatted array is shorter.
		byte[] mutatedByteArray = FormatE.format(this.getCreditLimit(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 8, 22);
	}

	public Double getOpenToBuy() {
		return aqcOpenToBuy;
	}

	public void setOpenToBuy(Double aqcOpenToBuy) {
		this.aqcOpenToBuy = aqcOpenToBuy;
		byte[] mutatedByteArray = FormatE.format(this.getOpenToBuy(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 30, 22);
	}

	public Double getBal() {
		return aqcBal;
	}

	public void setBal(Double aqcBal) {
		this.aqcBal = aqcBal;
		byte[] mutatedByteArray = FormatE.format(this.getBal(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 52, 22);
	}

	public Double getCashBal() {
		return aqcCashBal;
	}

	public void setCashBal(Double aqcCashBal) {
		this.aqcCashBal = aqcCashBal;
		byte[] mutatedByteArray = FormatE.format(this.getCashBal(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 74, 22);
	}

	public String getDelqDays() {
		return aqcDelqDays;
	}

	public void setDelqDays(String aqcDelqDays) {
		this.aqcDelqDays = aqcDelqDays;
		// Width 3 fills bytes 96 to 98, between the last numeric field ending at 95 and the first
		// character field at 99.
		byte[] mutatedByteArray = FormatCHAR.format(this.getDelqDays(), 3, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 96, 3);
	}

	public String getPortHier1() {
		return aqcPortHier1;
	}

	public void setPortHier1(String aqcPortHier1) {
		this.aqcPortHier1 = aqcPortHier1;
		byte[] mutatedByteArray = FormatCHAR.format(this.getPortHier1(), 4, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 99, 4);
	}

	public String getPortHier2() {
		return aqcPortHier2;
	}

	public void setPortHier2(String aqcPortHier2) {
		this.aqcPortHier2 = aqcPortHier2;
		byte[] mutatedByteArray = FormatCHAR.format(this.getPortHier2(), 4, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 103, 4);
	}

	public String getPortInd() {
		return aqcPortInd;
	}

	public void setPortInd(String aqcPortInd) {
		this.aqcPortInd = aqcPortInd;
		byte[] mutatedByteArray = FormatCHAR.format(this.getPortInd(), 1, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 107, 1);
	}

	@Override
	protected int getSortOrder() {
		// The rank of this segment comes from the index reported by the AQC constant of
		// Transaction.SEGMENT_TYPES, so it is changed there, not here.
		return Transaction.SEGMENT_TYPES.AQC.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQC;
	}
}
