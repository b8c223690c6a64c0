/*
 * Maps a fixed 52-byte AQL record onto two E22 numeric values stored back to back after an 8-byte
 * id slot. The parsing constructor copies each 22-byte slice from startPosition plus its offset,
 * decodes it with InformatE and passes it to the setter, which keeps the value and re-encodes it
 * with FormatE into the same offset of the inherited buffer. refreshBuffer repeats both setters so
 * buffer matches the stored fields.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

public class AQLSegment extends Segment {
	public final static String ACRONYM = "AQL";
	public final static String ID_VERSION = "01204001";
	/**
	 * 8 bytes of id slot plus two 22-byte fields give 52.
	 */
	public final static int LENGTH = 52;
	public final static String[] FIELDS = {
		"0,8,aql_seg_id_version,$CHAR8.,$CHAR8.",
		"8,22,aql_remain_loc,E22.,E22.",
		"30,22,aql_principal_bal,E22.,E22.",
	};

	// Fields
	private Double aqlRemainLoc;
	private Double aqlPrincipalBal;

	// Constructors
	public AQLSegment() {
		this(Encoding.ASCII);
	}
	
	public AQLSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	public AQLSegment(byte[] inputByteArray, Encoding encoding)  {
		this(inputByteArray, 0, encoding);
	}

	public AQLSegment(byte[] inputByteArray, int startPosition, Encoding encoding)  {
		// The encoding constructor must run first because both setters write into buffer using
		// encoding.
		this(encoding);
		// Input bytes 0 to 7 are not read, and the array needs at least startPosition + 52 bytes;
		// with startPosition 10 the two values come from bytes 18 to 39 and 40 to 61.
		parseAqlRemainLoc(inputByteArray, startPosition);
		parseAqlPrincipalBal(inputByteArray, startPosition);
	}

	// Byte Array Parsing Functions
	private void parseAqlRemainLoc(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 8 + startPosition, sourceArray, 0, 22);
		Double aqlRemainLocValue = InformatE.parse(sourceArray, this.encoding);
		this.setRemainLoc(aqlRemainLocValue);
	}

	private void parseAqlPrincipalBal(byte[] inputByteArray, int startPosition)  {
		byte[] sourceArray = new byte[22];
		System.arraycopy(inputByteArray, 30 + startPosition, sourceArray, 0, 22);
		Double aqlPrincipalBalValue = InformatE.parse(sourceArray, this.encoding);
		this.setPrincipalBal(aqlPrincipalBalValue);
	}

	// Inherited Methods
	@Override
	protected void refreshBuffer() {
		this.setRemainLoc(aqlRemainLoc);
		this.setPrincipalBal(aqlPrincipalBal);
	}

	// Getters and Setters
	public Double getRemainLoc() {
		return aqlRemainLoc;
	}

	public void setRemainLoc(Double aqlRemainLoc) {
		this.aqlRemainLoc = aqlRemainLoc;
		// FormatE must return at least 22 bytes, the length copied into buffer at offset 8.
		byte[] mutatedByteArray = FormatE.format(this.getRemainLoc(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 8, 22);
	}

	public Double getPrincipalBal() {
		return aqlPrincipalBal;
	}

	public void setPrincipalBal(Double aqlPrincipalBal) {
		this.aqlPrincipalBal = aqlPrincipalBal;
		byte[] mutatedByteArray = FormatE.format(this.getPrincipalBal(), 22, this.encoding);
		System.arraycopy(mutatedByteArray, 0, buffer, 30, 22);
	}

	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.AQL.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.AQL;
	}
}
