package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
  This class encapsulates the segment HPB, id version 01404002.
 */
public class HPBSegment extends Segment
{
	/** The acronym for this segment type. */
	public static final String ACRONYM = "HPB";
	
	/** The id version for this segment type. */
	public static final String ID_VERSION = "01404002";

	/** The length of the segment in bytes. */
	public static final int LENGTH = 82;

	/** The positions, lengths, names and formats of the fields in this segment. */
	public static final String [] FIELDS = 
	{		
		"0,8,hpb_seg_id_version,$CHAR8.,$CHAR8.", //$NON-NLS-1$
		"8,1,hpb_type,$CHAR1.,$CHAR1.", //$NON-NLS-1$
		"9,12,hpb_id,$CHAR12.,$CHAR12.", //$NON-NLS-1$
		"21,1,hpb_appl_type,$CHAR1.,$CHAR1.", //$NON-NLS-1$
		"22,3,hpb_language,$CHAR3.,$CHAR3.", //$NON-NLS-1$
		"25,3,hpb_ani_cntry_code,$CHAR3.,$CHAR3.", //$NON-NLS-1$
		"28,32,hpb_ani_num,$CHAR32.,$CHAR32.", //$NON-NLS-1$
		"60,1,hpb_ani_hit_ind,$CHAR1.,$CHAR1.", //$NON-NLS-1$
		"61,1,hpb_match_ind,$CHAR1.,$CHAR1.", //$NON-NLS-1$
		"62,10,hpb_call_dnis,$CHAR10.,$CHAR10.", //$NON-NLS-1$
		"72,10,hpb_staff_id,$CHAR10.,$CHAR10." //$NON-NLS-1$
	};
	
	/**
	 * The type.
	 */
	private String type;
	
	/**
	 * The id.
	 */
	private String id;
	
	/**
	 * The application type.
	 */
	private String applType;
	
	/**
	 * The language.
	 */
	private String language;
	
	/**
	 * The ANI country code.
	 */
	private String aniCntryCode;
	
	/**
	 * The ANI number.
	 */
	private String aniNum;
	
	/**
	 * The ANI hit indicator.
	 */
	private String aniHitInd;
	
	/**
	 * The match indicator.
	 */
	private String matchInd;
	
	/**
	 * The call DNIS.
	 */
	private String callDnis;
	
	/**
	 * The staff id.
	 */
	private String staffId;

	/**
	  * Constructs a new <code>HPBSegment</code> instance using the ASCII character encoding.
	  */
	public HPBSegment() { this(Encoding.ASCII); }
	
	/**
	  * Constructs a new <code>HPBSegment</code> instance using the given character encoding.
	  *
	  * @param encoding used to register the character encoding with which to convert
	  * this segment's fields to/from byte arrays.
	  */
	public HPBSegment(final Encoding encoding) { super(HPBSegment.ID_VERSION, HPBSegment.ACRONYM, HPBSegment.LENGTH, encoding); }

	/**
	  * Constructs a new <code>HPBSegment</code> instance from a byte array. This constructor uses the given
	  * character encoding to interpret values of the segment's character-based data fields.
	  *
	  * @param buffer a byte array containing an encoded instance of a HPB segment.
	  */
	public HPBSegment(final byte [] buffer, final Encoding encoding) { this(buffer, 0, encoding); }
	
	/**
	  * Constructs a new <code>HPBSegment</code> instance from a portion of a byte array. This constructor uses the given
	  * character encoding to interpret values of the segment's character-based data fields.
	  *
	  * @param buffer a byte array containing an encoded instance of a HPB segment.
	  * @param offset position of the beginning of the segment.
	  */
	public HPBSegment(final byte [] buffer, final int offset, final Encoding encoding)
	{
		// Must run first: the superclass constructor sets up the encoding and the internal buffer
		// that each parse method's setter writes into.
		this(encoding);
		
		// Populate the fields of the segment.
		this.parseType(buffer, offset);
		this.parseId(buffer, offset);
		this.parseApplType(buffer, offset);
		this.parseLanguage(buffer, offset);
		this.parseAniCntryCode(buffer, offset);
		this.parseAniNum(buffer, offset);
		this.parseAniHitInd(buffer, offset);
		this.parseMatchInd(buffer, offset);
		this.parseCallDnis(buffer, offset);
		// The fields are disjoint, so the parse order is free. Values pass through the setters, so
		// the internal buffer ends up holding the re-formatted values rather than the raw input
		// bytes.
		this.parseStaffId(buffer, offset);
	}

	/**
	  * Decodes the field <code>hpb_type</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseType(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[1];
		// Offsets are relative to the segment start, and adding offset lets the segment sit
		// anywhere in a larger message. hpb_type is the single byte at 8, right after the 8-byte
		// id version.
		System.arraycopy(buffer, 0x08 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setType(value);
	}
	/**
	  * Decodes the field <code>hpb_id</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseId(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[12];
		// 0x09 is 9, and the 12 bytes span 9-20, matching "9,12" in FIELDS.
		System.arraycopy(buffer, 0x09 + offset, input, 0, 12);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setId(value);
	}
	/**
	  * Decodes the field <code>hpb_appl_type</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseApplType(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[1];
		// 0x15 is 21, the byte right after hpb_id ends.
		System.arraycopy(buffer, 0x15 + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setApplType(value);
	}
	/**
	  * Decodes the field <code>hpb_language</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseLanguage(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[3];
		// 0x16 is 22, and the 3 bytes span 22-24.
		System.arraycopy(buffer, 0x16 + offset, input, 0, 3);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setLanguage(value);
	}
	/**
	  * Decodes the field <code>hpb_ani_cntry_code</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseAniCntryCode(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[3];
		// 0x19 is 25, and the 3 bytes span 25-27.
		System.arraycopy(buffer, 0x19 + offset, input, 0, 3);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setAniCntryCode(value);
	}
	/**
	  * Decodes the field <code>hpb_ani_num</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseAniNum(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[32];
		// 0x1C is 28, and the 32 bytes span 28-59. This is the longest field in the segment.
		System.arraycopy(buffer, 0x1C + offset, input, 0, 32);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setAniNum(value);
	}
	/**
	  * Decodes the field <code>hpb_ani_hit_ind</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseAniHitInd(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[1];
		// 0x3C is 60, the byte right after hpb_ani_num ends.
		System.arraycopy(buffer, 0x3C + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setAniHitInd(value);
	}
	/**
	  * Decodes the field <code>hpb_match_ind</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseMatchInd(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[1];
		// 0x3D is 61.
		System.arraycopy(buffer, 0x3D + offset, input, 0, 1);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setMatchInd(value);
	}
	/**
	  * Decodes the field <code>hpb_call_dnis</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseCallDnis(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[10];
		// 0x3E is 62, and the 10 bytes span 62-71.
		System.arraycopy(buffer, 0x3E + offset, input, 0, 10);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setCallDnis(value);
	}
	/**
	  * Decodes the field <code>hpb_staff_id</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseStaffId(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[10];
		// 0x48 is 72, and 72+10 = 82 equals LENGTH. The input must hold at least offset+82 bytes,
		// or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(buffer, 0x48 + offset, input, 0, 10);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setStaffId(value);
	}
	
	/**
	  * Reset the object's internal byte buffer with the current values of all fields of the segment.
	  */
	@Override
	protected void refreshBuffer()
	{
		// Re-encodes every field with the current encoding. Each setter writes only its own range,
		// so the order does not matter. A new field needs a line here as well as a parse call, a
		// setter and a FIELDS entry.
		this.setType(this.type);
		this.setId(this.id);
		this.setApplType(this.applType);
		this.setLanguage(this.language);
		this.setAniCntryCode(this.aniCntryCode);
		this.setAniNum(this.aniNum);
		this.setAniHitInd(this.aniHitInd);
		this.setMatchInd(this.matchInd);
		this.setCallDnis(this.callDnis);
		this.setStaffId(this.staffId);
	}

	/**
	  * Returns the value of the field <code>hpb_type</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_type</code>.
	  */
	public String getType() { return this.type; }

	/**
	  * Assigns a value to the field <code>hpb_type</code> in this instance of the segment.
	  *
	  * @param type the new value for the field <code>hpb_type</code>
	  */
	public void setType(final String type)
	{
		this.type = type;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getType(), 1, this.encoding);
		// The internal buffer starts at the segment start, so the position is fixed without an
		// input offset. It must agree with the 0x08 used in parseType, and exactly 1 byte is
		// copied.
		System.arraycopy(value, 0, this.buffer, 0x08, 1);
	}
	/**
	  * Returns the value of the field <code>hpb_id</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_id</code>.
	  */
	public String getId() { return this.id; }

	/**
	  * Assigns a value to the field <code>hpb_id</code> in this instance of the segment.
	  *
	  * @param id the new value for the field <code>hpb_id</code>
	  */
	public void setId(final String id)
	{
		this.id = id;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getId(), 12, this.encoding);
		// Must agree with the 0x09 in parseId. Exactly 12 bytes are copied, so the formatted array
		// must be at least that long.
		System.arraycopy(value, 0, this.buffer, 0x09, 12);
	}
	/**
	  * Returns the value of the field <code>hpb_appl_type</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_appl_type</code>.
	  */
	public String getApplType() { return this.applType; }

	/**
	  * Assigns a value to the field <code>hpb_appl_type</code> in this instance of the segment.
	  *
	  * @param applType the new value for the field <code>hpb_appl_type</code>
	  */
	public void setApplType(final String applType)
	{
		this.applType = applType;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getApplType(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x15, 1);
	}
	/**
	  * Returns the value of the field <code>hpb_language</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_language</code>.
	  */
	public String getLanguage() { return this.language; }

	/**
	  * Assigns a value to the field <code>hpb_language</code> in this instance of the segment.
	  *
	  * @param language the new value for the field <code>hpb_language</code>
	  */
	public void setLanguage(final String language)
	{
		this.language = language;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getLanguage(), 3, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x16, 3);
	}
	/**
	  * Returns the value of the field <code>hpb_ani_cntry_code</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_ani_cntry_code</code>.
	  */
	public String getAniCntryCode() { return this.aniCntryCode; }

	/**
	  * Assigns a value to the field <code>hpb_ani_cntry_code</code> in this instance of the segment.
	  *
	  * @param aniCntryCode the new value for the field <code>hpb_ani_cntry_code</code>
	  */
	public void setAniCntryCode(final String aniCntryCode)
	{
		this.aniCntryCode = aniCntryCode;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getAniCntryCode(), 3, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x19, 3);
	}
	/**
	  * Returns the value of the field <code>hpb_ani_num</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_ani_num</code>.
	  */
	public String getAniNum() { return this.aniNum; }

	/**
	  * Assigns a value to the field <code>hpb_ani_num</code> in this instance of the segment.
	  *
	  * @param aniNum the new value for the field <code>hpb_ani_num</code>
	  */
	public void setAniNum(final String aniNum)
	{
		this.aniNum = aniNum;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getAniNum(), 32, this.encoding);
		// Copies exactly 32 bytes, so the formatted array must be at least 32 long or arraycopy
		// throws.
		System.arraycopy(value, 0, this.buffer, 0x1C, 32);
	}
	/**
	  * Returns the value of the field <code>hpb_ani_hit_ind</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_ani_hit_ind</code>.
	  */
	public String getAniHitInd() { return this.aniHitInd; }

	/**
	  * Assigns a value to the field <code>hpb_ani_hit_ind</code> in this instance of the segment.
	  *
	  * @param aniHitInd the new value for the field <code>hpb_ani_hit_ind</code>
	  */
	public void setAniHitInd(final String aniHitInd)
	{
		this.aniHitInd = aniHitInd;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getAniHitInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x3C, 1);
	}
	/**
	  * Returns the value of the field <code>hpb_match_ind</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_match_ind</code>.
	  */
	public String getMatchInd() { return this.matchInd; }

	/**
	  * Assigns a value to the field <code>hpb_match_ind</code> in this instance of the segment.
	  *
	  * @param matchInd the new value for the field <code>hpb_match_ind</code>
	  */
	public void setMatchInd(final String matchInd)
	{
		this.matchInd = matchInd;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getMatchInd(), 1, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x3D, 1);
	}
	/**
	  * Returns the value of the field <code>hpb_call_dnis</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_call_dnis</code>.
	  */
	public String getCallDnis() { return this.callDnis; }

	/**
	  * Assigns a value to the field <code>hpb_call_dnis</code> in this instance of the segment.
	  *
	  * @param callDnis the new value for the field <code>hpb_call_dnis</code>
	  */
	public void setCallDnis(final String callDnis)
	{
		this.callDnis = callDnis;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getCallDnis(), 10, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x3E, 10);
	}
	/**
	  * Returns the value of the field <code>hpb_staff_id</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hpb_staff_id</code>.
	  */
	public String getStaffId() { return this.staffId; }

	/**
	  * Assigns a value to the field <code>hpb_staff_id</code> in this instance of the segment.
	  *
	  * @param staffId the new value for the field <code>hpb_staff_id</code>
	  */
	public void setStaffId(final String staffId)
	{
		this.staffId = staffId;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getStaffId(), 10, this.encoding);
		// Ends at byte 82, the last byte of the buffer. A larger position or length would run past
		// LENGTH.
		System.arraycopy(value, 0, this.buffer, 0x48, 10);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSortOrder()
	 */
	@Override
	protected int getSortOrder() { return Transaction.SEGMENT_TYPES.HPB.getIndex(); }

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSegmentType()
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() { return Transaction.SEGMENT_TYPES.HPB; }
}
