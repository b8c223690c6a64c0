package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * The (source-code) Consolidation header segment.
 * <p>
 * <b>Field Details</b>
 * <table border=1 cellspacing="1" cellpadding="3">
 * <td><b>Field Name</b></td><td><b>Explanation</b></td><td><b>Length</b></td><td><b>Type</b></td><td><b>Values</b></td>
 * <tr><td>ID_VERSION<td>Segment Version Identifier<td>8<td>CH<td>Always “01406001“
 * <tr><td>type<td>Record Type<td>1<td>CH<td>“1” for consolidation scheme.
 * <tr><td>date<td>Appointment Date or next record date<td>8<td>DATE 
 * </table>
 * <p>
 **/
public class HCPSegment extends Segment {
	/** Segment version number 01406001. */
	public static final String ID_VERSION = "01406001";
	
	/** Segment acronym defined as "HCP". */
	public static final String ACRONYM = "HCP";
	
	/** Buffer length for the segment representation of HCP. */
	public static final int LENGTH = 17;
	
	// The segment field descriptions.
	public static final String[] FIELDS = {
		"0,8,hcp_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,hcp_type,$CHAR1.,$CHAR1.",
		"9,8,hcp_date,YYMMDDN8.,YYMMDD8."
		};
	
	// class fields
	private String 	type;
	/**
	 * Only type and date are stored. The version at bytes 0 to 7 always comes from ID_VERSION.
	 */
	private Date 	date;
	
	/**
	 * Creates an empty buffer with HCP acronym and ID version checks. Uses ASCII as the default encoding.
	 */
	public HCPSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * Creates an empty buffer with HCP acronym and ID version checks.
	 * <p>
	 * This constructor explicitly sets: 
	 * <br/><tt>ID_VERSION = 01406001</tt>
	 * <br/><tt>ACRONYM = “HCP”</tt>
	 * <br/><tt>Encoding = <i>inputEncoding</i></tt>
	 * @param inputEncoding	The character encoding of the segment.
	 */
	public HCPSegment(Encoding inputEncoding) {
		// LENGTH is 17, the sum of the widths 8+1+8. The date ends exactly at byte 17.
		super(ID_VERSION, ACRONYM, LENGTH, inputEncoding);
	}
	
	/**
	 * Create an HCPSegment using the segment data provided in the input buffer at starting position 0
	 * <p>
	 * This constructor explicitly sets:
	 * <br/><tt>ID_VERSION = 01406001</tt>
	 * <br/><tt>ACRONYM = “HCP”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * <p>
	 * @param b			The input buffer containing the segment at position 0.
	 * @param encoding	The character encoding of the segment field data.
	 */
	public HCPSegment(byte[] b, Encoding encoding) {
		this(b, 0, encoding);
	}
	
	/**
	 * Create an HCPSegment using the segment data provided in the input buffer starting at position <i>start</i>.
	 * <p>
	 * This constructor explicitly sets:
	 * <br/><tt>ID_VERSION = 01406001</tt>
	 * <br/><tt>ACRONYM = “HCP”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * @param b			The input buffer containing the start of the segment at position <i>start</i>.
	 * @param start		The position in the buffer to start reading segment data.
	 * @param encoding	The character encoding of the segment field data.
	 */
	public HCPSegment(byte[] b, int start, Encoding encoding) {
		// The encoding constructor must run first, since parsing goes through setters that write
		// into buffer. The version bytes at start to start+7 are not read. The input must hold at
		// least start+17 bytes, or IndexOutOfBoundsException is thrown.
		this(encoding);
		
		parseType(b, start);
		parseDate(b, start);
	}

	private void parseType(byte[] b, int offset) {
		int fieldLength = 1;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 8 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setType(fieldValue);
	}

	/**
	 * Read with the YYMMDD informat but stored back through setDate with the YYMMDDN format, both
	 * 8 bytes at 9 to 16. With start 4 the date is taken from input bytes 13 to 20.
	 */
	private void parseDate(byte[] b, int offset) {
		int fieldLength = 8;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 9 + offset, fieldBuffer, 0, fieldLength);
		Date fieldValue = InformatYYMMDD.parse(fieldBuffer, encoding);
		setDate(fieldValue);
	}

	/**
	 * Rewrites type and date from the stored values. The two ranges are disjoint.
	 */
	@Override
	protected void refreshBuffer() {
		setType(type);
		setDate(date);
	}
	
	/**
	 * Returns the type field.
	 * @return The type field.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type field.
	 * @param type A string representing a character Record Type.
	 */
	public void setType(String type) {
		this.type = type;
		byte[] b = FormatCHAR.format(getType(), 1, encoding);
		System.arraycopy(b, 0, buffer, 8, 1);
	}

	/**
	 * Returns the date field.
	 * @return The date field.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Sets the date field.
	 * @param date The date field.
	 */
	public void setDate(Date date) {
		this.date = date;
		// Exactly 8 bytes are copied into positions 9 to 16. A shorter formatted array would make
		// the copy throw.
		byte[] b = FormatYYMMDDN.format(getDate(), 8, encoding);
		System.arraycopy(b, 0, buffer, 9, 8);
	}
	
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.HCP.getIndex();
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.HCP;
	}
}
