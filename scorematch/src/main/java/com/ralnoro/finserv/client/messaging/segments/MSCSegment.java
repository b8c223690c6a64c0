package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatMMDDYY;
import com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatMMDDYY;
import com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;

import java.sql.Date;
import java.sql.Time;

/**
 * Fixed-layout segment of LENGTH (164) bytes. Every field has a Java value and a byte slice in the
 * inherited buffer. The offsets and widths written into the parse and set methods must match the
 * FIELDS table, since nothing ties the two together. For example, sasmacr_var starts at 152 and is
 * 12 bytes wide, so it ends at exactly 164.
 */
public class MSCSegment extends Segment {

	/**
	 * The 4-byte S370FPIB fields are held as Double. Any 4-byte integer fits a double exactly, so
	 * these values round-trip without loss.
	 */
	private Double numElement;

	private Double sizeElement;

	private String jobname;

	private String jobid;

	private String servername;

	private String procid;

	private String procname;

	private Double engineStatus;

	private Double engineStatus2;

	private String reserved;

	private Time initTime;

	private Date initDate;

	private Time initTimeGmt;

	private Date initDateGmt;

	private String oseVersion;

	private String oseMsgapi;

	private Double engineAsid;

	private Double totalTrans;

	private Double dispatchCnt;

	private Double baddataCnt;

	private Double buildId;

	private Double verboseSet;

	private Double initCpu;

	private Double accumCpu;

	private String clientname;

	private String sasmacrVar;

	/** The ID-VERSION for this SEGMENT. */
	public static final String ID_VERSION = "00209401";
	/** The ACRONYM for this SEGMENT. */
	public static final String ACRONYM = "MSC";
	/** The length of a MSCSegment is 164. */
	public static final int LENGTH = 164;
	/** Indicates the names, offsets and lengths of fields in the SEGMENT. */
	public static final String[] FIELDS = new String[] {
			"0,8,msc_seg_id_version,$CHAR8.,$CHAR8.",
			"8,4,msc_num_element,S370FPIB4.,S370FPIB4.",
			"12,4,msc_size_element,S370FPIB4.,S370FPIB4.",
			"16,8,msc_jobname,$CHAR8.,$CHAR8.",
			"24,8,msc_jobid,$CHAR8.,$CHAR8.",
			"32,8,msc_servername,$CHAR8.,$CHAR8.",
			"40,4,msc_procid,$CHAR4.,$CHAR4.",
			"44,8,msc_procname,$CHAR8.,$CHAR8.",
			"52,1,msc_engine_status,S370FPIB1.,S370FPIB1.",
			"53,1,msc_engine_status2,S370FPIB1.,S370FPIB1.",
			"54,2,msc_reserved,$CHAR2.,$CHAR2.",
			"56,8,msc_init_time,TIME8.,TIME8.",
			"64,8,msc_init_date,MMDDYY8.,MMDDYY8.",
			"72,8,msc_init_time_gmt,TIME8.,TIME8.",
			"80,8,msc_init_date_gmt,MMDDYY8.,MMDDYY8.",
			"88,8,msc_ose_version,$CHAR8.,$CHAR8.",
			"96,8,msc_ose_msgapi,$CHAR8.,$CHAR8.",
			"104,4,msc_engine_asid,S370FPIB4.,S370FPIB4.",
			"108,4,msc_total_trans,S370FPIB4.,S370FPIB4.",
			"112,4,msc_dispatch_cnt,S370FPIB4.,S370FPIB4.",
			"116,4,msc_baddata_cnt,S370FPIB4.,S370FPIB4.",
			"120,4,msc_build_id,S370FPIB4.,S370FPIB4.",
			"124,4,msc_verbose_set,S370FPIB4.,S370FPIB4.",
			"128,8,msc_init_cpu,S370FPIB8.,S370FPIB8.",
			"136,8,msc_accum_cpu,S370FPIB8.,S370FPIB8.",
			"144,8,msc_clientname,$CHAR8.,$CHAR8.",
			"152,12,msc_sasmacr_var,$CHAR12.,$CHAR12." };

	/**
	 * Creates a new, blank MSCSegment with ASCII encoding.
	 */
	public MSCSegment() {
		// With no encoding given, text, time and date fields are read and written as ASCII.
		this(Encoding.ASCII);
	}

	/**
	 * Creates a new MSCSegment with the specified ENCODING. All fields are
	 * initialized to "blank".
	 * 
	 * @param encoding
	 */
	public MSCSegment(Encoding encoding) {
		// LENGTH fixes the buffer size that every setter writes into. All field slices lie between
		// bytes 8 and 163, so none of them reaches past it.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Creates a new MSCSegment by parsing the specified buffer, using the
	 * specified encoding.
	 * 
	 * @param buffer
	 * @param encoding
	 */
	public MSCSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Creates a new MSCSegment by parsing the specified buffer, using the
	 * specified encoding.
	 * 
	 * @param buffer
	 * @param offset
	 * @param encoding
	 */
	public MSCSegment(byte[] buffer, int offset, Encoding encoding) {
		// Must come first. The parse methods read the encoding field, and each setter they call
		// writes into the buffer, so both must already be set up.
		this(encoding);
		// Bytes 0 to 7 (msc_seg_id_version) are never read from the input. The buffer must hold at
		// least offset + 164 bytes, or System.arraycopy throws IndexOutOfBoundsException partway
		// through and leaves the object partly filled. No two field slices overlap, so the order
		// of these calls does not change the result.
		parseNumElement(buffer, offset);
		parseSizeElement(buffer, offset);
		parseJobname(buffer, offset);
		parseJobid(buffer, offset);
		parseServername(buffer, offset);
		parseProcid(buffer, offset);
		parseProcname(buffer, offset);
		parseEngineStatus(buffer, offset);
		parseEngineStatus2(buffer, offset);
		parseReserved(buffer, offset);
		parseInitTime(buffer, offset);
		parseInitDate(buffer, offset);
		parseInitTimeGmt(buffer, offset);
		parseInitDateGmt(buffer, offset);
		parseOseVersion(buffer, offset);
		parseOseMsgapi(buffer, offset);
		parseEngineAsid(buffer, offset);
		parseTotalTrans(buffer, offset);
		parseDispatchCnt(buffer, offset);
		parseBaddataCnt(buffer, offset);
		parseBuildId(buffer, offset);
		parseVerboseSet(buffer, offset);
		parseInitCpu(buffer, offset);
		parseAccumCpu(buffer, offset);
		parseClientname(buffer, offset);
		// Each value goes through its setter, so the buffer is rebuilt by formatting the parsed
		// values rather than by copying the input bytes. Bytes that do not survive a
		// parse-then-format round trip can differ from the input.
		parseSasmacrVar(buffer, offset);

	}

	/**
	 * Stores the original buffer's 'num_element' value
	 * 
	 */
	private void parseNumElement(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		// The absolute position is the segment start plus the field offset. For example, with
		// offset 100, num_element is taken from bytes 108 to 111 of the input.
		System.arraycopy(buffer, offset + 8, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setNumElement(value);
	}

	/**
	 * Stores the original buffer's 'size_element' value
	 * 
	 */
	private void parseSizeElement(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 12, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setSizeElement(value);
	}

	/**
	 * Stores the original buffer's 'jobname' value
	 * 
	 */
	private void parseJobname(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 16, input, 0, 8);
		// Text fields are decoded with this segment's encoding, so the input must use the same
		// encoding that was passed to the constructor.
		String value = InformatCHAR.parse(input, encoding);
		this.setJobname(value);
	}

	/**
	 * Stores the original buffer's 'jobid' value
	 * 
	 */
	private void parseJobid(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 24, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setJobid(value);
	}

	/**
	 * Stores the original buffer's 'servername' value
	 * 
	 */
	private void parseServername(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 32, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setServername(value);
	}

	/**
	 * Stores the original buffer's 'procid' value
	 * 
	 */
	private void parseProcid(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 40, input, 0, 4);
		String value = InformatCHAR.parse(input, encoding);
		this.setProcid(value);
	}

	/**
	 * Stores the original buffer's 'procname' value
	 * 
	 */
	private void parseProcname(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 44, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setProcname(value);
	}

	/**
	 * Stores the original buffer's 'engine_status' value
	 * 
	 */
	private void parseEngineStatus(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		// Each engine status field is a single unsigned byte, taken from offsets 52 and 53.
		System.arraycopy(buffer, offset + 52, input, 0, 1);
		Double value = InformatS370FPIB.parse(input);
		this.setEngineStatus(value);
	}

	/**
	 * Stores the original buffer's 'engine_status2' value
	 * 
	 */
	private void parseEngineStatus2(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, offset + 53, input, 0, 1);
		Double value = InformatS370FPIB.parse(input);
		this.setEngineStatus2(value);
	}

	/**
	 * Stores the original buffer's 'reserved' value
	 * 
	 */
	private void parseReserved(byte[] buffer, int offset) {
		byte[] input = new byte[2];
		System.arraycopy(buffer, offset + 54, input, 0, 2);
		String value = InformatCHAR.parse(input, encoding);
		this.setReserved(value);
	}

	/**
	 * Stores the original buffer's 'init_time' value
	 * 
	 */
	private void parseInitTime(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 56, input, 0, 8);
		// TIME8. is read into java.sql.Time. The local and GMT pairs use the same informats and
		// differ only in their offsets (56/64 and 72/80).
		Time value = InformatTIME.parse(input, encoding);
		this.setInitTime(value);
	}

	/**
	 * Stores the original buffer's 'init_date' value
	 * 
	 */
	private void parseInitDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 64, input, 0, 8);
		// MMDDYY8. takes 8 bytes, which leaves room for separators between the month, day and
		// two-digit year.
		Date value = InformatMMDDYY.parse(input, encoding);
		this.setInitDate(value);
	}

	/**
	 * Stores the original buffer's 'init_time_gmt' value
	 * 
	 */
	private void parseInitTimeGmt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 72, input, 0, 8);
		Time value = InformatTIME.parse(input, encoding);
		this.setInitTimeGmt(value);
	}

	/**
	 * Stores the original buffer's 'init_date_gmt' value
	 * 
	 */
	private void parseInitDateGmt(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 80, input, 0, 8);
		Date value = InformatMMDDYY.parse(input, encoding);
		this.setInitDateGmt(value);
	}

	/**
	 * Stores the original buffer's 'ose_version' value
	 * 
	 */
	private void parseOseVersion(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 88, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setOseVersion(value);
	}

	/**
	 * Stores the original buffer's 'ose_msgapi' value
	 * 
	 */
	private void parseOseMsgapi(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 96, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setOseMsgapi(value);
	}

	/**
	 * Stores the original buffer's 'engine_asid' value
	 * 
	 */
	private void parseEngineAsid(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 104, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setEngineAsid(value);
	}

	/**
	 * Stores the original buffer's 'total_trans' value
	 * 
	 */
	private void parseTotalTrans(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 108, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setTotalTrans(value);
	}

	/**
	 * Stores the original buffer's 'dispatch_cnt' value
	 * 
	 */
	private void parseDispatchCnt(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 112, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setDispatchCnt(value);
	}

	/**
	 * Stores the original buffer's 'baddata_cnt' value
	 * 
	 */
	private void parseBaddataCnt(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 116, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setBaddataCnt(value);
	}

	/**
	 * Stores the original buffer's 'build_id' value
	 * 
	 */
	private void parseBuildId(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 120, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setBuildId(value);
	}

	/**
	 * Stores the original buffer's 'verbose_set' value
	 * 
	 */
	private void parseVerboseSet(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, offset + 124, input, 0, 4);
		Double value = InformatS370FPIB.parse(input);
		this.setVerboseSet(value);
	}

	/**
	 * Stores the original buffer's 'init_cpu' value
	 * 
	 */
	private void parseInitCpu(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 128, input, 0, 8);
		// This 8-byte integer becomes a double, which is exact only up to 2^53. For example,
		// 9007199254740993 would come back as 9007199254740992.
		Double value = InformatS370FPIB.parse(input);
		this.setInitCpu(value);
	}

	/**
	 * Stores the original buffer's 'accum_cpu' value
	 * 
	 */
	private void parseAccumCpu(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 136, input, 0, 8);
		Double value = InformatS370FPIB.parse(input);
		this.setAccumCpu(value);
	}

	/**
	 * Stores the original buffer's 'clientname' value
	 * 
	 */
	private void parseClientname(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, offset + 144, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setClientname(value);
	}

	/**
	 * Stores the original buffer's 'sasmacr_var' value
	 * 
	 */
	private void parseSasmacrVar(byte[] buffer, int offset) {
		byte[] input = new byte[12];
		System.arraycopy(buffer, offset + 152, input, 0, 12);
		String value = InformatCHAR.parse(input, encoding);
		this.setSasmacrVar(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.client.messaging.Segment#refreshBuffer()
	 */
	@Override
	protected void refreshBuffer() {
		// Formats every field again from its current Java value into the buffer. A field added to
		// the class but not to this list would keep whatever bytes were already in its slice.
		setNumElement(numElement);
		setSizeElement(sizeElement);
		setJobname(jobname);
		setJobid(jobid);
		setServername(servername);
		setProcid(procid);
		setProcname(procname);
		setEngineStatus(engineStatus);
		setEngineStatus2(engineStatus2);
		setReserved(reserved);
		setInitTime(initTime);
		setInitDate(initDate);
		setInitTimeGmt(initTimeGmt);
		setInitDateGmt(initDateGmt);
		setOseVersion(oseVersion);
		setOseMsgapi(oseMsgapi);
		setEngineAsid(engineAsid);
		setTotalTrans(totalTrans);
		setDispatchCnt(dispatchCnt);
		setBaddataCnt(baddataCnt);
		setBuildId(buildId);
		setVerboseSet(verboseSet);
		setInitCpu(initCpu);
		setAccumCpu(accumCpu);
		setClientname(clientname);
		setSasmacrVar(sasmacrVar);
	}

	/**
	 * Getter for numElement
	 */
	public Double getNumElement() {
		return numElement;
	}

	/**
	 * Setter for numElement
	 */
	public void setNumElement(Double numElement) {
		this.numElement = numElement;
		// Each setter follows the same pattern. It stores the value, then formats it to the
		// field's fixed width and copies it over that slice of the buffer, so the buffer always
		// matches the most recent set call. The width passed to format must equal the length
		// copied.
		byte[] value = FormatS370FPIB.format(getNumElement(), 4);
		System.arraycopy(value, 0, buffer, 8, 4);
	}

	/**
	 * Getter for sizeElement
	 */
	public Double getSizeElement() {
		return sizeElement;
	}

	/**
	 * Setter for sizeElement
	 */
	public void setSizeElement(Double sizeElement) {
		this.sizeElement = sizeElement;
		byte[] value = FormatS370FPIB.format(getSizeElement(), 4);
		System.arraycopy(value, 0, buffer, 12, 4);
	}

	/**
	 * Getter for jobname
	 */
	public String getJobname() {
		return jobname;
	}

	/**
	 * Setter for jobname
	 */
	public void setJobname(String jobname) {
		this.jobname = jobname;
		// Text is formatted to exactly 8 bytes in the segment's encoding, so the copy always fills
		// the whole jobname slice.
		byte[] value = FormatCHAR.format(getJobname(), 8, encoding);
		System.arraycopy(value, 0, buffer, 16, 8);
	}

	/**
	 * Getter for jobid
	 */
	public String getJobid() {
		return jobid;
	}

	/**
	 * Setter for jobid
	 */
	public void setJobid(String jobid) {
		this.jobid = jobid;
		byte[] value = FormatCHAR.format(getJobid(), 8, encoding);
		System.arraycopy(value, 0, buffer, 24, 8);
	}

	/**
	 * Getter for servername
	 */
	public String getServername() {
		return servername;
	}

	/**
	 * Setter for servername
	 */
	public void setServername(String servername) {
		this.servername = servername;
		byte[] value = FormatCHAR.format(getServername(), 8, encoding);
		System.arraycopy(value, 0, buffer, 32, 8);
	}

	/**
	 * Getter for procid
	 */
	public String getProcid() {
		return procid;
	}

	/**
	 * Setter for procid
	 */
	public void setProcid(String procid) {
		this.procid = procid;
		// procid is only 4 bytes wide, half the width of the neighbouring name fields.
		byte[] value = FormatCHAR.format(getProcid(), 4, encoding);
		System.arraycopy(value, 0, buffer, 40, 4);
	}

	/**
	 * Getter for procname
	 */
	public String getProcname() {
		return procname;
	}

	/**
	 * Setter for procname
	 */
	public void setProcname(String procname) {
		this.procname = procname;
		byte[] value = FormatCHAR.format(getProcname(), 8, encoding);
		System.arraycopy(value, 0, buffer, 44, 8);
	}

	/**
	 * Getter for engineStatus
	 */
	public Double getEngineStatus() {
		return engineStatus;
	}

	/**
	 * Setter for engineStatus
	 */
	public void setEngineStatus(Double engineStatus) {
		this.engineStatus = engineStatus;
		byte[] value = FormatS370FPIB.format(getEngineStatus(), 1);
		System.arraycopy(value, 0, buffer, 52, 1);
	}

	/**
	 * Getter for engineStatus2
	 */
	public Double getEngineStatus2() {
		return engineStatus2;
	}

	/**
	 * Setter for engineStatus2
	 */
	public void setEngineStatus2(Double engineStatus2) {
		this.engineStatus2 = engineStatus2;
		byte[] value = FormatS370FPIB.format(getEngineStatus2(), 1);
		System.arraycopy(value, 0, buffer, 53, 1);
	}

	/**
	 * Getter for reserved
	 */
	public String getReserved() {
		return reserved;
	}

	/**
	 * Setter for reserved
	 */
	public void setReserved(String reserved) {
		this.reserved = reserved;
		// The reserved field is still formatted and written, so it keeps the 2 bytes at 54 and 55
		// in step with its Java value.
		byte[] value = FormatCHAR.format(getReserved(), 2, encoding);
		System.arraycopy(value, 0, buffer, 54, 2);
	}

	/**
	 * Getter for initTime
	 */
	public Time getInitTime() {
		return initTime;
	}

	/**
	 * Setter for initTime
	 */
	public void setInitTime(Time initTime) {
		this.initTime = initTime;
		byte[] value = FormatTIME.format(getInitTime(), 8, encoding);
		System.arraycopy(value, 0, buffer, 56, 8);
	}

	/**
	 * Getter for initDate
	 */
	public Date getInitDate() {
		return initDate;
	}

	/**
	 * Setter for initDate
	 */
	public void setInitDate(Date initDate) {
		this.initDate = initDate;
		byte[] value = FormatMMDDYY.format(getInitDate(), 8, encoding);
		System.arraycopy(value, 0, buffer, 64, 8);
	}

	/**
	 * Getter for initTimeGmt
	 */
	public Time getInitTimeGmt() {
		return initTimeGmt;
	}

	/**
	 * Setter for initTimeGmt
	 */
	public void setInitTimeGmt(Time initTimeGmt) {
		this.initTimeGmt = initTimeGmt;
		byte[] value = FormatTIME.format(getInitTimeGmt(), 8, encoding);
		System.arraycopy(value, 0, buffer, 72, 8);
	}

	/**
	 * Getter for initDateGmt
	 */
	public Date getInitDateGmt() {
		return initDateGmt;
	}

	/**
	 * Setter for initDateGmt
	 */
	public void setInitDateGmt(Date initDateGmt) {
		this.initDateGmt = initDateGmt;
		byte[] value = FormatMMDDYY.format(getInitDateGmt(), 8, encoding);
		System.arraycopy(value, 0, buffer, 80, 8);
	}

	/**
	 * Getter for oseVersion
	 */
	public String getOseVersion() {
		return oseVersion;
	}

	/**
	 * Setter for oseVersion
	 */
	public void setOseVersion(String oseVersion) {
		this.oseVersion = oseVersion;
		byte[] value = FormatCHAR.format(getOseVersion(), 8, encoding);
		System.arraycopy(value, 0, buffer, 88, 8);
	}

	/**
	 * Getter for oseMsgapi
	 */
	public String getOseMsgapi() {
		return oseMsgapi;
	}

	/**
	 * Setter for oseMsgapi
	 */
	public void setOseMsgapi(String oseMsgapi) {
		this.oseMsgapi = oseMsgapi;
		byte[] value = FormatCHAR.format(getOseMsgapi(), 8, encoding);
		System.arraycopy(value, 0, buffer, 96, 8);
	}

	/**
	 * Getter for engineAsid
	 */
	public Double getEngineAsid() {
		return engineAsid;
	}

	/**
	 * Setter for engineAsid
	 */
	public void setEngineAsid(Double engineAsid) {
		this.engineAsid = engineAsid;
		byte[] value = FormatS370FPIB.format(getEngineAsid(), 4);
		System.arraycopy(value, 0, buffer, 104, 4);
	}

	/**
	 * Getter for totalTrans
	 */
	public Double getTotalTrans() {
		return totalTrans;
	}

	/**
	 * Setter for totalTrans
	 */
	public void setTotalTrans(Double totalTrans) {
		this.totalTrans = totalTrans;
		byte[] value = FormatS370FPIB.format(getTotalTrans(), 4);
		System.arraycopy(value, 0, buffer, 108, 4);
	}

	/**
	 * Getter for dispatchCnt
	 */
	public Double getDispatchCnt() {
		return dispatchCnt;
	}

	/**
	 * Setter for dispatchCnt
	 */
	public void setDispatchCnt(Double dispatchCnt) {
		this.dispatchCnt = dispatchCnt;
		byte[] value = FormatS370FPIB.format(getDispatchCnt(), 4);
		System.arraycopy(value, 0, buffer, 112, 4);
	}

	/**
	 * Getter for baddataCnt
	 */
	public Double getBaddataCnt() {
		return baddataCnt;
	}

	/**
	 * Setter for baddataCnt
	 */
	public void setBaddataCnt(Double baddataCnt) {
		this.baddataCnt = baddataCnt;
		byte[] value = FormatS370FPIB.format(getBaddataCnt(), 4);
		System.arraycopy(value, 0, buffer, 116, 4);
	}

	/**
	 * Getter for buildId
	 */
	public Double getBuildId() {
		return buildId;
	}

	/**
	 * Setter for buildId
	 */
	public void setBuildId(Double buildId) {
		this.buildId = buildId;
		byte[] value = FormatS370FPIB.format(getBuildId(), 4);
		System.arraycopy(value, 0, buffer, 120, 4);
	}

	/**
	 * Getter for verboseSet
	 */
	public Double getVerboseSet() {
		return verboseSet;
	}

	/**
	 * Setter for verboseSet
	 */
	public void setVerboseSet(Double verboseSet) {
		this.verboseSet = verboseSet;
		byte[] value = FormatS370FPIB.format(getVerboseSet(), 4);
		System.arraycopy(value, 0, buffer, 124, 4);
	}

	/**
	 * Getter for initCpu
	 */
	public Double getInitCpu() {
		return initCpu;
	}

	/**
	 * Setter for initCpu
	 */
	public void setInitCpu(Double initCpu) {
		this.initCpu = initCpu;
		byte[] value = FormatS370FPIB.format(getInitCpu(), 8);
		// Like init_cpu, accum_cpu is 8 bytes wide, and the same 2^53 exactness limit applies when
		// a value is set.
		System.arraycopy(value, 0, buffer, 128, 8);
	}

	/**
	 * Getter for accumCpu
	 */
	public Double getAccumCpu() {
		return accumCpu;
	}

	/**
	 * Setter for accumCpu
	 */
	public void setAccumCpu(Double accumCpu) {
		this.accumCpu = accumCpu;
		byte[] value = FormatS370FPIB.format(getAccumCpu(), 8);
		System.arraycopy(value, 0, buffer, 136, 8);
	}

	/**
	 * Getter for clientname
	 */
	public String getClientname() {
		return clientname;
	}

	/**
	 * Setter for clientname
	 */
	public void setClientname(String clientname) {
		this.clientname = clientname;
		byte[] value = FormatCHAR.format(getClientname(), 8, encoding);
		System.arraycopy(value, 0, buffer, 144, 8);
	}

	/**
	 * Getter for sasmacrVar
	 */
	public String getSasmacrVar() {
		return sasmacrVar;
	}

	/**
	 * Setter for sasmacrVar
	 */
	public void setSasmacrVar(String sasmacrVar) {
		this.sasmacrVar = sasmacrVar;
		byte[] value = FormatCHAR.format(getSasmacrVar(), 12, encoding);
		// The last field. It ends at byte 164, which is LENGTH.
		System.arraycopy(value, 0, buffer, 152, 12);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSortOrder()
	 */
	@Override
	protected int getSortOrder() {
		// Uses the MSC entry's index from Transaction.SEGMENT_TYPES to place this segment among
		// others, so the position is set by that enum and not by this class.
		return Transaction.SEGMENT_TYPES.MSC.getIndex();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSegmentType()
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// Identifies this segment as MSC. This must agree with the ACRONYM passed to the base
		// constructor.
		return Transaction.SEGMENT_TYPES.MSC;
	}

}
