/*
 * Holds one fixed-width 185-byte HOB record as typed fields mirrored into the byte buffer
 * inherited from Segment. The byte-array constructors slice each field out of the source at its
 * FIELDS offset, decode it with InformatCHAR, InformatYYMMDD or InformatTIME and pass it to the
 * matching setter. Each setter stores the value and re-encodes it with FormatCHAR, FormatYYMMDDN
 * or FormatTIME into its fixed slot, so the Java fields and the bytes agree after every call.
 * refreshBuffer replays all the setters, and the two overrides bind the class to the HOB entry of
 * Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

/**
 * The HOB Segment stores online session data: IP details, session, logon
 * date and time, device and website.
 */
public class HOBSegment extends Segment {
	
	public static final String ACRONYM = "HOB";
	/**
	 * Handed to the superclass with ACRONYM and LENGTH. Bytes 0 to 7 are the id and version slot,
	 * which no parse method or setter here touches.
	 */
	public static final String ID_VERSION = "01403002";
	/**
	 * Ends where the last field does: hob_webpage_code at 177 plus 8.
	 */
	public static final int LENGTH = 185;
	
	/**
	 * Columns are offset, length, name, output format, input format. The offsets chain, each being
	 * the one before plus its length, for example 98 + 20 = 118 for hob_logon_date and 126 + 11 =
	 * 137 for hob_device. Resizing one field therefore moves every later offset in this table, in
	 * the parse methods and in the setters.
	 */
	public static final String[] FIELDS = {
		"0,8,hob_seg_id_version,$CHAR8.,$CHAR8.",
		"8,23,hob_ip_address,$CHAR23.,$CHAR23.",
		"31,3,hob_ip_cntry_code,$CHAR3.,$CHAR3.",
		"34,15,hob_ip_city,$CHAR15.,$CHAR15.",
		"49,9,hob_ip_post_code,$CHAR9.,$CHAR9.",
		"58,40,hob_ip_isp,$CHAR40.,$CHAR40.",
		"98,20,hob_session_id,$CHAR20.,$CHAR20.",
		"118,8,hob_logon_date,YYMMDDN8.,YYMMDD8.",
		"126,11,hob_logon_time,TIME11.2,TIME11.2",
		"137,1,hob_device,$CHAR1.,$CHAR1.",
		"138,1,hob_match_ind,$CHAR1.,$CHAR1.",
		"139,38,hob_website_name,$CHAR38.,$CHAR38.",
		"177,8,hob_webpage_code,$CHAR8.,$CHAR8."
	};

	// notes: The following table lists each field with its length, offset
	// and format in the buffer.
    //Length: 185
	//
	//HOB                    01403002
	//-----------------------------------------------------------------------------------------------
	//Field                      Length  Offset  Format
	//-----------------------------------------------------------------------------------------------
	//hob_seg_id_version            8       0      Char
	//hob_ip_address               23       8      Char
	//hob_ip_cntry_code             3      31      Char
	//hob_ip_city                  15      34      Char
	//hob_ip_post_code              9      49      Char
	//hob_ip_isp                   40      58      Char
	//hob_session_id               20      98      Char
	//hob_logon_date                8      118     YYMMDD
	//hob_logon_time               11      126     TIME11.2
	//hob_device                    1      137     Char
	//hob_match_ind                 1      138     Char
	//hob_website_name             38      139     Char
	//hob_webpage_code              8      177     Char
	//-----------------------------------------------------------------------------------------------
	
	
	private String ipAddress;
	private String ipCntryCode;
	private String ipCity;
	private String ipPostCode;
	private String ipIsp;
	private String sessionId;
	/**
	 * Logon date and time are parsed and written as separate fields, 8 bytes at 118 and 11 bytes
	 * at 126. They are held as java.sql.Date and java.sql.Time.
	 */
	private Date logonDate;
	private Time logonTime;
	private String device;
	private String matchInd;
	private String websiteName;
	private String webpageCode;
	
	/**
	 * Uses Encoding.ASCII for all field conversions.
	 */
	public HOBSegment() {
		this(Encoding.ASCII);
	}
	/**
	 * Each setter writes into this.buffer up to byte 184, so the inherited buffer must hold at
	 * least 185 bytes before any setter is called.
	 */
	public HOBSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Reads the record from the first byte of buffer.
	 */
	public HOBSegment(byte[] buffer, com.ralnoro.finserv.client.messaging.Encoding encoding) {
		this(buffer, 0, encoding);
	}
	/**
	 * this(encoding) must run first so that encoding and buffer are in place for the parse calls.
	 * Reads use field offset plus offset, while writes use the bare field offset, so the copy
	 * inside this segment starts at 0 whatever offset was given. With offset 40, hob_session_id is
	 * read from bytes 138 to 157 and written to 98 to 117. The source needs at least offset + 185
	 * bytes or System.arraycopy throws IndexOutOfBoundsException.
	 */
	public HOBSegment(byte[] buffer, int offset, com.ralnoro.finserv.client.messaging.Encoding encoding) {
		this(encoding);
		this.parseIpAddress(buffer, offset);
		this.parseIpCntryCode(buffer, offset);
		this.parseIpCity(buffer, offset);
		this.parseIpPostCode(buffer, offset);
		this.parseIpIsp(buffer, offset);
		this.parseSessionId(buffer, offset);
		this.parseLogonDate(buffer, offset);
		this.parseLogonTime(buffer, offset);
		this.parseDevice(buffer, offset);
		this.parseMatchInd(buffer, offset);
		this.parseWebsiteName(buffer, offset);
		this.parseWebpageCode(buffer, offset);
	}
	
	/**
	 * Takes 23 bytes starting 8 past offset into a fresh array so InformatCHAR sees only this
	 * field. The other parse methods repeat this with their own offset and width.
	 */
	private void parseIpAddress(byte[] buffer, int offset) {
		byte[] bdata = new byte[23];
		System.arraycopy(buffer, 8 + offset, bdata, 0, 23);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setIpAddress(sdata);
	}
	private void parseIpCntryCode(byte[] buffer, int offset) {
		byte[] bdata = new byte[3];
		System.arraycopy(buffer, 31 + offset, bdata, 0, 3);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setIpCntryCode(sdata);
	}
	private void parseIpCity(byte[] buffer, int offset) {
		byte[] bdata = new byte[15];
		System.arraycopy(buffer, 34 + offset, bdata, 0, 15);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setIpCity(sdata);
	}
	private void parseIpPostCode(byte[] buffer, int offset) {
		byte[] bdata = new byte[9];
		System.arraycopy(buffer, 49 + offset, bdata, 0, 9);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setIpPostCode(sdata);
	}
	private void parseIpIsp(byte[] buffer, int offset) {
		byte[] bdata = new byte[40];
		System.arraycopy(buffer, 58 + offset, bdata, 0, 40);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setIpIsp(sdata);
	}
	private void parseSessionId(byte[] buffer, int offset) {
		byte[] bdata = new byte[20];
		System.arraycopy(buffer, 98 + offset, bdata, 0, 20);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setSessionId(sdata);
	}
	private void parseLogonDate(byte[] buffer, int offset) {
		byte[] bdata = new byte[8];
		System.arraycopy(buffer, 118 + offset, bdata, 0, 8);
		Date ddata = InformatYYMMDD.parse(bdata, encoding);
		this.setLogonDate(ddata);
	}
	/**
	 * Decodes 11 bytes at 126 with InformatTIME, the informat named TIME11.2 in FIELDS.
	 */
	private void parseLogonTime(byte[] buffer, int offset) {
		byte[] bdata = new byte[11];
		System.arraycopy(buffer, 126 + offset, bdata, 0, 11);
		Time ddata = InformatTIME.parse(bdata, encoding);
		this.setLogonTime(ddata);
	}
	private void parseDevice(byte[] buffer, int offset) {
		byte[] bdata = new byte[1];
		System.arraycopy(buffer, 137 + offset, bdata, 0, 1);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setDevice(sdata);
	}
	private void parseMatchInd(byte[] buffer, int offset) {
		byte[] bdata = new byte[1];
		System.arraycopy(buffer, 138 + offset, bdata, 0, 1);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setMatchInd(sdata);
	}
	private void parseWebsiteName(byte[] buffer, int offset) {
		byte[] bdata = new byte[38];
		System.arraycopy(buffer, 139 + offset, bdata, 0, 38);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setWebsiteName(sdata);
	}
	private void parseWebpageCode(byte[] buffer, int offset) {
		byte[] bdata = new byte[8];
		System.arraycopy(buffer, 177 + offset, bdata, 0, 8);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setWebpageCode(sdata);
	}
	
	

	/**
	 * Re-encodes every field from its current value by calling each setter with its own field. The
	 * byte ranges are disjoint, so the calls could run in any order with the same result.
	 */
	@Override
	protected void refreshBuffer() {
		this.setIpAddress(this.ipAddress);
		this.setIpCntryCode(this.ipCntryCode);
		this.setIpCity(this.ipCity);
		this.setIpPostCode(this.ipPostCode);
		this.setIpIsp(this.ipIsp);
		this.setSessionId(this.sessionId);
		this.setLogonDate(this.logonDate);
		this.setLogonTime(this.logonTime);
		this.setDevice(this.device);
		this.setMatchInd(this.matchInd);
		this.setWebsiteName(this.websiteName);
		this.setWebpageCode(this.webpageCode);
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	/**
	 * Stores the value as given, which the getter returns unchanged, then writes its 23-byte
	 * encoding at offset 8. The width and offset here must agree with FIELDS and parseIpAddress.
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		byte[] bdata = FormatCHAR.format(this.getIpAddress(), 23, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 8, 23);
	}
	
	public String getIpCntryCode() {
		return ipCntryCode;
	}
	public void setIpCntryCode(String ipCntryCode) {
		this.ipCntryCode = ipCntryCode;
		byte[] bdata = FormatCHAR.format(this.getIpCntryCode(), 3, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 31, 3);
	}
	
	public String getIpCity() {
		return ipCity;
	}
	public void setIpCity(String ipCity) {
		this.ipCity = ipCity;
		byte[] bdata = FormatCHAR.format(this.getIpCity(), 15, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 34, 15);
	}
	
	public String getIpPostCode() {
		return ipPostCode;
	}
	public void setIpPostCode(String ipPostCode) {
		this.ipPostCode = ipPostCode;
		byte[] bdata = FormatCHAR.format(this.getIpPostCode(), 9, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 49, 9);
	}
	
	public String getIpIsp() {
		return ipIsp;
	}
	public void setIpIsp(String ipIsp) {
		this.ipIsp = ipIsp;
		byte[] bdata = FormatCHAR.format(this.getIpIsp(), 40, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 58, 40);
	}
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		byte[] bdata = FormatCHAR.format(this.getSessionId(), 20, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 98, 20);
	}
	
	public Date getLogonDate() {
		return logonDate;
	}
	/**
	 * Encodes with FormatYYMMDDN, the YYMMDDN8. output format in FIELDS, while parseLogonDate
	 * decodes with InformatYYMMDD. After parsing, these 8 bytes come from FormatYYMMDDN, not
	 * straight from the source.
	 */
	public void setLogonDate(Date logonDate) {
		this.logonDate = logonDate;
		byte[] bdata = FormatYYMMDDN.format(this.getLogonDate(), 8, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 118, 8);
	}
	
	public Time getLogonTime() {
		return logonTime;
	}
	/**
	 * The 11 and 2 passed to FormatTIME match the TIME11.2 format in FIELDS. Only 11 bytes are
	 * copied, so the slot ends at 136, just before hob_device at 137.
	 */
	public void setLogonTime(Time logonTime) {
		this.logonTime = logonTime;
		byte[] bdata = FormatTIME.format(this.getLogonTime(), 11, 2, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 126, 11);
	}
	
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
		byte[] bdata = FormatCHAR.format(this.getDevice(), 1, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 137, 1);
	}
	
	public String getMatchInd() {
		return matchInd;
	}
	public void setMatchInd(String matchInd) {
		this.matchInd = matchInd;
		byte[] bdata = FormatCHAR.format(this.getMatchInd(), 1, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 138, 1);
	}
	
	public String getWebsiteName() {
		return websiteName;
	}
	public void setWebsiteName(String websiteName) {
		this.websiteName = websiteName;
		byte[] bdata = FormatCHAR.format(this.getWebsiteName(), 38, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 139, 38);
	}
	
	public String getWebpageCode() {
		return webpageCode;
	}
	public void setWebpageCode(String webpageCode) {
		this.webpageCode = webpageCode;
		byte[] bdata = FormatCHAR.format(this.getWebpageCode(), 8, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 177, 8);
	}
	

	/**
	 * Uses the index of the HOB constant in Transaction.SEGMENT_TYPES. getSegmentType returns the
	 * same constant, so both methods follow any change to it.
	 */
	@Override
	protected int getSortOrder() {
		int sortOrder = Transaction.SEGMENT_TYPES.HOB.getIndex();
		return sortOrder;
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.HOB;
	}

	
}
