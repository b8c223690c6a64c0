/*
 * Maps a fixed 109-byte AQD record onto a 22-byte E22 balance, two pairs of a 2-character type
 * code followed by a 22-byte E22 amount, a further E22 value and three character fields. Parsing
 * copies each slice from startPosition plus the field offset, decodes it with InformatE or
 * InformatCHAR, and hands it to the setter for that field. Setters keep the Java value and
 * immediately re-encode it with FormatE or FormatCHAR into the matching bytes of the inherited
 * buffer, so reads use the fields while the buffer always reflects the last value set.
 * refreshBuffer rewrites all nine slices from the stored fields.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

public class AQDSegment extends Segment {
	public final static String ACRONYM = "AQD";
	public final static String ID_VERSION = "01202001";
	/**
	 * Matches the layout: 8 + 22 + (2 + 22) * 2 + 22 + 4 + 4 + 1 = 109, one byte more than the
	 * last field offset of 108.
	 */
	public final static int LENGTH = 109;
	/**
	 * The offsets and widths in these entries are repeated literally in the parse methods and
	 * setters, so the three must agree for parsing and encoding to hit the same bytes.
	 */
	public final static String[] FIELDS = {
		"0,8,aqd_seg_id_version,$CHAR8.,$CHAR8.",
		"8,22,aqd_avail_bal,E22.,E22.",
		"30,2,aqd_bal2_type,$CHAR2.,$CHAR2.",
		"32,22,aqd_bal2_amt,E22.,E22.",
		"54,2,aqd_bal3_type,$CHAR2.,$CHAR2.",
		"56,22,aqd_bal3_amt,E22.,E22.",
		"78,22,aqd_ovdf_limit,E22.,E22.",
		"100,4,aqd_port_hier_1,$CHAR4.,$CHAR4.",
		"104,4,aqd_port_hier_2,$CHAR4.,$CHAR4.",
		"108,1,aqd_acct_relationship,$CHAR1.,$CHAR1.",
	};

	// Fields
	private Double aqdAvailBal;
	private String aqdBal2Type;
	private Double aqdBal2Amt;
	private String aqdBal3Type;
	private Double aqdBal3Amt;
	private Double aqdOvdfLimit;
	private String aqdPortHier1;
	private String aqdPortHier2;
	private String aqdAcctRelationship;

	// Constructors
	public AQDSegment() {
		// Without an encoding argument the segment uses Encoding.ASCII for every format and
		// informat call.
		this(Encoding.ASCII);
	}
	
	public AQDSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	public AQDSegment(byte[] inputByteArray, Encoding encoding)  {
		this(inputByteArray, 0, encoding);
	}

	public AQDSegment(byte[] inputByteArray, int startPosition, Encoding encoding)  {
		// Delegating to the encoding constructor first sets up buffer and encoding, which every
		// setter called during parsing depends on.
		this(encoding);
		// Bytes 0 to 7 of the input, the id and version slot, are skipped. The input must be at
		// least startPosition + 109 bytes long, or System.arraycopy throws; for startPosition 50
		// the available balance is read from bytes 58 to 79 and the last field from byte 158.
		parseAqdAvailBal(inputByteArray, startPosition);
		parseAqdBal2Type(inputByteArray, startPosition);
		parseAqdBal2Amt(inputByteArray, startPosition);
		parseAqdBal3Type(inputByteArray, startPosition);
		parseAqdBal3Amt(inputByteArray, startPosition);
		parseAqdOvdfLimit(inputByteArray, startPosition);
		parseAqdPortHier1(inputByteArray, startPosition);
		parseAqdPortHier2(inputByteArray, startPosition);
		parseAqdAcctRelationship(inputByteArray, startPosition);
	}

	// Byte Array Parsing Functions
	private void parseAqdAvailBal(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		// The input offset adds startPosition to the field offset, but the setter writes at offset
		// 8 of buffer without it.
		System.arraycopy(inputByteArray, 8 + startPosition, sourceArray, 0, 22);
		Double aqdAvailBalValue = InformatE.parse(sourceArray, this.encoding);
		// Passing the value through the setter stores the re-encoded form in buffer rather than
		// the original input bytes.
		this.setAvailBal(aqdAvailBalValue);
	}

	private void parseAqdBal2Type(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[2];
		// Each type code sits directly before its amount: the 2 bytes at 30 to 31 precede the
		// amount at 32, and bytes 54 to 55 precede the amount at 56.
		System.arraycopy(inputByteArray, 30 + startPosition, sourceArray, 0, 2);
		String aqdBal2TypeValue = InformatCHAR.parse(sourceArray, this.encoding);
		this.setBal2Type(aqdBal2TypeValue);
	}

	private void parseAqdBal2Amt(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 32 + startPosition, sourceArray, 0, 22);
		Double aqdBal2AmtValue = InformatE.parse(sourceArray, this.encoding);
		this.setBal2Amt(aqdBal2AmtValue);
	}

	private void parseAqdBal3Type(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[2];
		System.arraycopy(inputByteArray, 54 + startPosition, sourceArray, 0, 2);
		String aqdBal3TypeValue = InformatCHAR.parse(sourceArray, this.encoding);
		this.setBal3Type(aqdBal3TypeValue);
	}

	private void parseAqdBal3Amt(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 56 + startPosition, sourceArray, 0, 22);
		Double aqdBal3AmtValue = InformatE.parse(sourceArray, this.encoding);
		this.setBal3Amt(aqdBal3AmtValue);
	}

	private void parseAqdOvdfLimit(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 78 + startPosition, sourceArray, 0, 22);
		Double aqdOvdfLimitValue = InformatE.parse(sourceArray, this.encoding);
		this.setOvdfLimit(aqdOvdfLimitValue);
	}

	private void parseAqdPortHier1(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[4];
		System.arraycopy(inputByteArray, 100 + startPosition, sourceArray, 0, 4);
		String aqdPortHier1Value = InformatCHAR.parse(sourceArray, this.encoding);
		this.setPortHier1(aqdPortHier1Value);
	}

	private void parseAqdPortHier2(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[4];
		System.arraycopy(inputByteArray, 104 + startPosition, sourceArray, 0, 4);
		String aqdPortHier2Value = InformatCHAR.parse(sourceArray, this.encoding);
		this.setPortHier2(aqdPortHier2Value);
	}

	private void parseAqdAcctRelationship(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[1];
		System.arraycopy(inputByteArray, 108 + startPosition, sourceArray, 0, 1);
		String aqdAcctRelationshipValue = InformatCHAR.parse(sourceArray, this.encoding);
		this.setAcctRelationship(aqdAcctRelationshipValue);
	}

	// Inherited Methods
	@Override
	protected void refreshBuffer() {
		// Every setter writes its own non-overlapping slice of buffer, so these calls can run in
		// any order with the same outcome.
		this.setAvailBal(aqdAvailBal);
		this.setBal2Type(aqdBal2Type);
		this.setBal2Amt(aqdBal2Amt);
		this.setBal3Type(aqdBal3Type);
		this.setBal3Amt(aqdBal3Amt);
		this.setOvdfLimit(aqdOvdfLimit);
		this.setPortHier1(aqdPortHier1);
		this.setPortHier2(aqdPortHier2);
		this.setAcctRelationship(aqdAcctRelationship);
	}

	// Getters and Setters
	public Double getAvailBal() {
		return aqdAvailBal;
	}

	public void setAvailBal(Double aqdAvailBal) {
		this.aqdAvailBal = aqdAvailBal;
		// The 22 passed to FormatE must equal the copy length below; a shorter formatted array
		// makes System.arraycopy throw.
		byte[] mutatedByteArray = FormatE.format(this.getAvailBal(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 8, 22);
	}

	public String getBal2Type() {
		return aqdBal2Type;
	}

	public void setBal2Type(String aqdBal2Type) {
		this.aqdBal2Type = aqdBal2Type;
		// FormatCHAR is asked for exactly 2 bytes so the code fills offsets 30 and 31 and leaves
		// the amount starting at 32 untouched.
		byte[] mutatedByteArray = FormatCHAR.format(this.getBal2Type(), 2, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 30, 2);
	}

	public Double getBal2Amt() {
		return aqdBal2Amt;
	}

	public void setBal2Amt(Double aqdBal2Amt) {
		this.aqdBal2Amt = aqdBal2Amt;
		byte[] mutatedByteArray = FormatE.format(this.getBal2Amt(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 32, 22);
	}

	public String getBal3Type() {
		return aqdBal3Type;
	}

	public void setBal3Type(String aqdBal3Type) {
		this.aqdBal3Type = aqdBal3Type;
		byte[] mutatedByteArray = FormatCHAR.format(this.getBal3Type(), 2, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 54, 2);
	}

	public Double getBal3Amt() {
		return aqdBal3Amt;
	}

	public void setBal3Amt(Double aqdBal3Amt) {
		this.aqdBal3Amt = aqdBal3Amt;
		byte[] mutatedByteArray = FormatE.format(this.getBal3Amt(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 56, 22);
	}

	public Double getOvdfLimit() {
		return aqdOvdfLimit;
	}

	public void setOvdfLimit(Double aqdOvdfLimit) {
		this.aqdOvdfLimit = aqdOvdfLimit;
		byte[] mutatedByteArray = FormatE.format(this.getOvdfLimit(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 78, 22);
	}

	public String getPortHier1() {
		return aqdPortHier1;
	}

	public void setPortHier1(String aqdPortHier1) {
		this.aqdPortHier1 = aqdPortHier1;
		byte[] mutatedByteArray = FormatCHAR.format(this.getPortHier1(), 4, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 100, 4);
	}

	public String getPortHier2() {
		return aqdPortHier2;
	}

	public void setPortHier2(String aqdPortHier2) {
		this.aqdPortHier2 = aqdPortHier2;
		byte[] mutatedByteArray = FormatCHAR.format(this.getPortHier2(), 4, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 104, 4);
	}

	public String getAcctRelationship() {
		return aqdAcctRelationship;
	}

	public void setAcctRelationship(String aqdAcctRelationship) {
		this.aqdAcctRelationship = aqdAcctRelationship;
		byte[] mutatedByteArray = FormatCHAR.format(this.getAcctRelationship(), 1, this.encoding);
		// Offset 108 is the final byte of the 109-byte segment.
		System.arraycopy(mutatedByteArray, 0, buffer, 108, 1);
	}

	@Override
	protected int getSortOrder() {
		// Ordering among segments comes from the index reported by the AQD constant of
		// Transaction.SEGMENT_TYPES.
		return Transaction.SEGMENT_TYPES.AQD.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQD;
	}
}
