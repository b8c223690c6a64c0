package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * The (source-code) Branch segment.
 * <p>
 * <b>Field Details</b>
 * <table border=1 cellspacing="1" cellpadding="3">
 * <td><b>Field Name</b></td><td><b>Explanation</b></td><td><b>Length</b></td><td><b>Type</b></td><td><b>Values</b></td>
 * <tr><td>ID_VERSION<td>Segment Version Identifier<td>8<td>CH<td>Always “01405001”
 * <tr><td>branchId<td>Branch Identifier<td>8<td>CH
 * <tr><td>branchName<td>Branch Name<td>20<td>CH
 * <tr><td>branchState<td>State ISO code<td>3<td>CH<td>See ISO 3166-1
 * <tr><td>branchPostCode<td>Post/Zip Code<td>9<td>CH
 * <tr><td>branchCntryCode<td>Country ISO code<td>3<td>CH<td>See ISO 3166-1
 * <tr><td>staffId<td>Staff Id<td>10<td>CH
 * <tr><td>workStationId<td>Work Station Id<td>10<td>CH
 * </table>
 * <p>
 **/

public class HBBSegment extends Segment {
	/** Segment version number 01405001. */
	public static final String ID_VERSION = "01405001";
	
	/** Segment acronym defined as "HBB". */
	public static final String ACRONYM = "HBB";
	
	/** Buffer length for the segment representation of HBB. */
	public static final int LENGTH = 71;
	
	// The segment field descriptions.
	public static final String[] FIELDS = { 
		"0,8,hbb_seg_id_version,$CHAR8.,$CHAR8.", 
		"8,8,hbb_branch_id,$CHAR8.,$CHAR8.", 
		"16,20,hbb_branch_name,$CHAR20.,$CHAR20.", 
		"36,3,hbb_branch_state,$CHAR3.,$CHAR3.", 
		"39,9,hbb_branch_post_code,$CHAR9.,$CHAR9.", 
		"48,3,hbb_branch_cntry_code,$CHAR3.,$CHAR3.", 
		"51,10,hbb_staff_id,$CHAR10.,$CHAR10.", 
		"61,10,hbb_work_station_id,$CHAR10.,$CHAR10." 
		};
	
	// class fields
	private String branchId,     branchName,    branchState, branchPostCode, 
					branchCntryCode, staffId, workStationId;

	/**
	 * Creates an empty buffer with HBB acronym and ID version checks. Uses ASCII as the default encoding.
	 */
	public HBBSegment() {
		// Defaults to ASCII. A segment built here and one parsed from bytes in another encoding
		// render the same strings as different buffer bytes.
		this(Encoding.ASCII);
	}
	
	/**
	 * Creates an empty buffer with HBB acronym and ID version checks.
	 * <p>
	 * This constructor explicitly sets: 
	 * <br/><tt>ID_VERSION = 01405001</tt>
	 * <br/><tt>ACRONYM = “HBB”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * @param encoding	The character encoding of the segment.
	 */
	public HBBSegment(Encoding encoding) {
		// LENGTH is 71, the sum of the eight field widths 8+8+20+3+9+3+10+10. The last field ends
		// at byte 71, so no field may grow without changing LENGTH and every later offset.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Create an HBBSegment using the segment data provided in the input buffer at starting position 0
	 * <p>
	 * This constructor explicitly sets: 
	 * <br/><tt>ID_VERSION = 01405001</tt>
	 * <br/><tt>ACRONYM = “HBB”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * <p>
	 * @param b The input buffer containing the segment at position 0.
	 * @param encoding The character encoding of the segment field data.
	 */
	public HBBSegment(byte[] b, Encoding encoding) {
		this(b, 0, encoding);
	}
	
	/**
	 * Create an HBBSegment using the segment data provided in the input buffer starting at position <i>offset</i>
	 * <p>
	 * This constructor explicitly sets:
	 * <br/><tt>ID_VERSION = 01405001</tt>
	 * <br/><tt>ACRONYM = “HBB”</tt>
	 * <br/><tt>Encoding = <i>encoding</i></tt>
	 * @param b		The input buffer containing the start of the segment at position <i>offset</i>
	 * @param offset The start position of the segment data
	 * @param encoding The character encoding of the segment field data.
	 */
	public HBBSegment(byte[] b, int offset, Encoding encoding) {
		// Chaining to the encoding constructor has to come first, because each parse step ends in
		// a setter that formats with encoding and writes into buffer.
		this(encoding);
		
		// Bytes offset to offset+7 are never read, so the version is always ID_VERSION whatever
		// the input holds. The input must have at least offset+71 bytes, or a parse step throws
		// IndexOutOfBoundsException and no segment is made.
		parseBranchId(b, offset);
		parseBranchName(b, offset);
		parseBranchState(b, offset);
		parseBranchPostCode(b, offset);
		parseBranchCntryCode(b, offset);
		parseStaffId(b, offset);
		parseWorkStationId(b, offset);
	}

	/**
	 * Each parse step copies one fixed slice and passes it to the matching setter, so the value
	 * also lands in buffer at the same place. The read offset must stay equal to the setter's
	 * write offset and the FIELDS start. With offset 5 the branch id comes from bytes 13 to 20.
	 */
	private void parseBranchId(byte[] b, int offset) {
		int fieldLength = 8;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 8 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setBranchId(fieldValue);
	}

	/**
	 * Bytes 16 to 35, 20 wide.
	 */
	private void parseBranchName(byte[] b, int offset) {
		int fieldLength = 20;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 16 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setBranchName(fieldValue);
	}

	private void parseBranchState(byte[] b, int offset) {
		int fieldLength = 3;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 36 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setBranchState(fieldValue);
	}

	private void parseBranchPostCode(byte[] b, int offset) {
		int fieldLength = 9;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 39 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setBranchPostCode(fieldValue);
	}

	private void parseBranchCntryCode(byte[] b, int offset) {
		int fieldLength = 3;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 48 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setBranchCntryCode(fieldValue);
	}

	private void parseStaffId(byte[] b, int offset) {
		int fieldLength = 10;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 51 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setStaffId(fieldValue);
	}

	private void parseWorkStationId(byte[] b, int offset) {
		int fieldLength = 10;
		byte[] fieldBuffer = new byte[fieldLength];
		System.arraycopy(b, 61 + offset, fieldBuffer, 0, fieldLength);
		String fieldValue = InformatCHAR.parse(fieldBuffer, encoding);
		setWorkStationId(fieldValue);
	}

	/**
	 * Rewrites buffer from the stored values through the setters. The fields cover disjoint byte
	 * ranges, so the order of the calls does not matter. Bytes 0 to 7 are left alone.
	 */
	@Override
	protected void refreshBuffer() {
		setBranchId(branchId);
		setBranchName(branchName);
		setBranchState(branchState);
		setBranchPostCode(branchPostCode);
		setBranchCntryCode(branchCntryCode);
		setStaffId(staffId);
		setWorkStationId(workStationId);
	}
	
	/**
	 * Returns the Branch Id field.
	 * @return the branch Id field.
	 */
	public String getBranchId() {
		return branchId;
	}

	/**
	 * Sets the Branch Id field.
	 * @param branchId the branch Id 
	 */
	public void setBranchId(String branchId) {
		this.branchId = branchId;
		// The copy takes exactly 8 bytes, so the formatted array must hold at least 8. The field
		// keeps the string as passed, so getBranchId can differ from the bytes in buffer.
		byte[] b = FormatCHAR.format(getBranchId(), 8, encoding);
		System.arraycopy(b, 0, buffer, 8, 8);
	}

	/**
	 * Returns the branch name field.
	 * @return the branch name.
	 */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Sets the branch name field.
	 * @param branchName The name of the branch.
	 */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
		byte[] b = FormatCHAR.format(getBranchName(), 20, encoding);
		System.arraycopy(b, 0, buffer, 16, 20);
	}

	/**
	 * Returns the state in ISO format of the branch.
	 * @return the ISO state.
	 */
	public String getBranchState() {
		return branchState;
	}

	/**
	 * Sets the state in ISO format of the branch.
	 * @param branchState The ISO state.
	 */
	public void setBranchState(String branchState) {
		this.branchState = branchState;
		byte[] b = FormatCHAR.format(getBranchState(), 3, encoding);
		System.arraycopy(b, 0, buffer, 36, 3);
	}

	/**
	 * Returns the branch postal/zip code.
	 * @return the branch postal code.
	 */
	public String getBranchPostCode() {
		return branchPostCode;
	}

	/**
	 * Sets the branch postal/zip code.
	 * @param branchPostCode The branch postal code.
	 */
	public void setBranchPostCode(String branchPostCode) {
		this.branchPostCode = branchPostCode;
		byte[] b = FormatCHAR.format(getBranchPostCode(), 9, encoding);
		System.arraycopy(b, 0, buffer, 39, 9);
	}

	/**
	 * Returns the ISO 3166-1 coded country of the branch.
	 * @return the ISO country code.
	 */
	public String getBranchCntryCode() {
		return branchCntryCode;
	}

	/**
	 * Sets the ISO 3166-1 coded country of the branch.
	 * @param branchCntryCode The coded ISO country code.
	 */
	public void setBranchCntryCode(String branchCntryCode) {
		this.branchCntryCode = branchCntryCode;
		byte[] b = FormatCHAR.format(getBranchCntryCode(), 3, encoding);
		System.arraycopy(b, 0, buffer, 48, 3);
	}

	/**
	 * Returns the staff ID field.
	 * @return the staff ID.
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
		System.arraycopy(b, 0, buffer, 51, 10);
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
	 * @param workStationId The work station ID.
	 */
	public void setWorkStationId(String workStationId) {
		this.workStationId = workStationId;
		byte[] b = FormatCHAR.format(getWorkStationId(), 10, encoding);
		System.arraycopy(b, 0, buffer, 61, 10);
	}
	
	/**
	 * The segment's position comes from the HBB entry of Transaction.SEGMENT_TYPES. It is not kept
	 * in this class.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.HBB.getIndex();
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.HBB;
	}
}
