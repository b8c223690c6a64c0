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
 * The (source-code) Packet segment.
 * <p>
 * <b>Field Details</b>
 * <table border=1 cellspacing="1" cellpadding="3">
 * <td><b>Field Name</b></td><td><b>Explanation</b></td><td><b>Length</b></td><td><b>Type</b></td><td><b>Values</b></td>
 * <tr><td nowrap>ID_VERSION<td nowrap>Segment Version Identifier<td>8<td>CH<td>Always “01407001“
 * <tr><td nowrap>type<td>Packet type<td>1<td>CH<td>“A“ for ACK, “N“ for NACK, “E“ for error
 * <tr><td nowrap>application<td>Application bearing service<td>1<td>CH<td>“B“ for batch, “S“ for smart messaging, ”M“ for smart messaging and mass payments
 * <tr><td nowrap>date<td>Date<td>8<td>DATE
 * <tr><td nowrap>staffId<td>Staff Id<td>10<td>CH
 * <tr><td nowrap>workStationId<td>Work Station Id<td>10<td>CH
 * </table>
 * <p>
 **/
public class HBPSegment extends Segment {
	/** Segment version number 01407001. */
	public static final String ID_VERSION = "01407001";
	
	/** Segment acronym defined as "HBP". */
	public static final String ACRONYM = "HBP";
	
	/** Buffer length for the segment representation of HBP. */
	public static final int LENGTH = 38;
	
	// The segment field descriptions.
	public static final String[] FIELDS = {
		"0,8,hbp_seg_id_version,$CHAR8.,$CHAR8.",
		"8,1,hbp_type,$CHAR1.,$CHAR1.",
		"9,1,hbp_application,$CHAR1.,$CHAR1.",
		"10,8,hbp_date,YYMMDDN8.,YYMMDD8.",
		"18,10,hbp_staff_id,$CHAR10.,$CHAR10.",
		"28,10,hbp_work_station_id,$CHAR10.,$CHAR10."
		};
	
	// class fields
	private String 	type,      application, 	staffId, 	workStationId;
	/**
	 * Only the five data fields are stored. The version at bytes 0 to 7 is not a field of this
	 * class.
	 */
	private Date 	date;
	
	/**
	 * Creates an empty buffer with HBP acronym and ID version checks. Uses ASCII as the default encoding.
	 */
	public HBPSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * Creates an empty buffer with HBP acronym and ID version checks.
	 * <p>
	 * This constructor explicitly sets: 
	 * <br/><tt>ID_VERSION = 01407001</tt>
	 * <br/><tt>ACRONYM = “HBP”</tt>
	 * <br/><tt>Encoding = <i>inputEncoding</i></tt>
	 * @param inputEncoding	The character encoding of the segment.
	 */
	public HBPSegment(Encoding inputEncoding) {
		// LENGTH is 38, the sum of the widths 8+1+1+8+10+10. It must move with the offsets in
		// FIELDS and in the parse and set methods.
		super(ID_VERSION, ACRONYM, LENGTH, inputEncoding);
	}
	
	/**
	 * Create an HBPSegment using the segment data provided in the input buffer at starting position 0
	 * <p>
	 * This constructor explicitly sets:
	 * <br/><tt>ID_VERSION = 01407001</tt>
	 * <br/><tt>ACRONYM = “HBP”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * <p>
	 * @param b			The input buffer containing the segment at position 0.
	 * @param encoding	The character encoding of the segment field data.
	 */
	public HBPSegment(byte[] b, Encoding encoding) {
		this(b, 0, encoding);
	}
	
	/**
	 * Create an HBPSegment using the segment data provided in the input buffer starting at position <i>start</i>.
	 * <p>
	 * This constructor explicitly sets:
	 * <br/><tt>ID_VERSION = 01407001</tt>
	 * <br/><tt>ACRONYM = “HBP”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * @param b			The input buffer containing the start of the segment at position <i>start</i>.
	 * @param start		The position in the buffer to start reading segment data.
	 * @param encoding	The character encoding of the segment field data.
	 */
	public HBPSegment(byte[] b, int start, Encoding encoding) {
		// The encoding constructor runs first because the setters called while parsing write into
		// buffer using encoding. Bytes start to start+7 are never read, so the version is always
		// ID_VERSION. The input must hold at least start+38 bytes, or IndexOutOfBoundsException is
		// thrown.
		this(encoding);
		
		parseType(b, start);
		parseApplication(b, start);
		parseDate(b, start);
		parseStaffId(b, start);
		parseWorkStationId(b, start);
	}

	/**
	 * Type is the single byte at 8 and application the single byte at 9. Each is parsed as a
	 * one-character string.
	 */
	private void parseType(byte[] b, int offset) {
		int fieldLength = 1;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 8 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setType(fieldValue);
	}

	private void parseApplication(byte[] b, int offset) {
		int fieldLength = 1;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 9 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setApplication(fieldValue);
	}

	/**
	 * The date is read with the YYMMDD informat but written back by setDate with the YYMMDDN
	 * format, both 8 bytes at 10 to 17. After parsing, buffer holds the re-formatted date, not
	 * necessarily the input bytes.
	 */
	private void parseDate(byte[] b, int offset) {
		int fieldLength = 8;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 10 + offset, fieldBuffer, 0, fieldLength);
		Date fieldValue = InformatYYMMDD.parse(fieldBuffer, encoding);
		setDate(fieldValue);
	}

	private void parseStaffId(byte[] b, int offset) {
		int fieldLength = 10;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 18 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setStaffId(fieldValue);
	}

	private void parseWorkStationId(byte[] b, int offset) {
		int fieldLength = 10;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 28 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setWorkStationId(fieldValue);
	}

	/**
	 * Rewrites every data field from its stored value. The ranges do not overlap, so the order of
	 * calls is free.
	 */
	@Override
	protected void refreshBuffer() {
		setType(type);
		setApplication(application);
		setDate(date);
		setStaffId(staffId);
		setWorkStationId(workStationId);
	}
	
	/**
	 * Returns the type field.
	 * @return The type field.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type field. A type is "A" for acknowledge.
	 * @param type A string representing a character Record Type.
	 */
	public void setType(String type) {
		this.type = type;
		byte[] b = FormatCHAR.format(getType(), 1, encoding);
		System.arraycopy(b, 0, buffer, 8, 1);
	}

	/** 
	 * Returns the application of this packet, which is "B" for batch. 
	 * @return The application of the packet.
	 */
	public String getApplication() {
		return application;
	}

	/**
	 * Sets the application of this packet.
	 * @param application Sets the application which can be "B" in the batch case.
	 */
	public void setApplication(String application) {
		this.application = application;
		byte[] b = FormatCHAR.format(getApplication(), 1, encoding);
		System.arraycopy(b, 0, buffer, 9, 1);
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
		// Exactly 8 bytes are copied to positions 10 to 17, so the formatted date must be at least
		// 8 bytes long.
		byte[] b = FormatYYMMDDN.format(getDate(), 8, encoding);
		System.arraycopy(b, 0, buffer, 10, 8);
	}

	/**
	 * Returns the staff ID field.
	 * @return The staff ID.
	 */
	public String getStaffId() {
		return staffId;
	}

	/**
	 * Sets the staff ID field.
	 * @param staffId The staff ID.
	 */
	public void setStaffId(String staffId) {
		this.staffId = staffId;
		byte[] b = FormatCHAR.format(getStaffId(), 10, encoding);
		// Staff id fills bytes 18 to 27, and work station id follows at 28 to 37, ending at
		// LENGTH.
		System.arraycopy(b, 0, buffer, 18, 10);
	}

	/**
	 * Returns the work station ID field.
	 * @return The work station ID.
	 */
	public String getWorkStationId() {
		return workStationId;
	}

	/**
	 * Sets the work station ID field.
	 * @param workStationId Work station ID.
	 */
	public void setWorkStationId(String workStationId) {
		this.workStationId = workStationId;
		byte[] b = FormatCHAR.format(getWorkStationId(), 10, encoding);
		System.arraycopy(b, 0, buffer, 28, 10);
	}
		
	/**
	 * The position among segments is the HBP index in Transaction.SEGMENT_TYPES.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.HBP.getIndex();
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.HBP;
	}
}
