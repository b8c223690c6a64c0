/*
 * Maps a 137-byte record onto a numeric command code at bytes 8 to 11 and a 125-character text at
 * bytes 12 to 136. Parsing copies each slice from the caller's array, decodes it, and hands the
 * value to a setter that stores it and writes it back into the inherited buffer. refreshBuffer
 * repeats those writes.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * The "SCC" Segment
 */
@SuppressWarnings("UnnecessaryUnboxing")
public class SCCSegment extends Segment {
	/** Constants **/
	public static final String ID_VERSION = "00000500";
	public static final String ACRONYM = "SCC";
	/**
	 * 8 + 4 + 125 = 137.
	 */
	public static final int LENGTH = 137;
	/**
	 * The code field is read with F4. and written with Z4., matching InformatF in parseCmdCode and
	 * FormatZ in setCmdCode. So the fourth element is the write format and the fifth the read
	 * format.
	 */
	public static final String[] FIELDS = {
		"0,8,scc_seg_id_version,$CHAR8.,$CHAR8."
		,"8,4,scc_cmd_code,Z4.,F4."
		,"12,125,scc_cmd_info,$CHAR125.,$CHAR125."
	};
	/** Attributes **/
	private Long cmdCode;
	private String cmdInfo;
	
	/** Constructors **/
	public SCCSegment() {
		this(Encoding.ASCII);
	}
	
	public SCCSegment(Encoding encoding) {
		super(ID_VERSION,ACRONYM,LENGTH,encoding);
	}

	public SCCSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}
	
	public SCCSegment(byte[] buffer, int offset, Encoding encoding) {
		// The input needs at least offset + 137 bytes, where the text field's copy ends.
		this(encoding);		
		parseCmdCode(buffer, offset);
		parseCmdInfo(buffer, offset);
	}
	
	/** Segment Parsing Logic **/
	private void parseCmdCode(byte[] buffer, int offset) {
		int indexStart = offset + 8;
		int length = 4;
		byte[] cmdCodeBuffer = new byte[length];
		System.arraycopy(buffer, indexStart, cmdCodeBuffer, 0, length);
		// InformatF decodes the 4 bytes into a Double. The conversion below uses longValue, which
		// truncates toward zero: a decoded 12.7 becomes 12, and -3.9 becomes -3.
		Double cmdCodeDouble = InformatF.parse(cmdCodeBuffer, encoding);
		// Convert the parsed value to a Long, keeping null as null
		Long cmdCode = cmdCodeDouble == null ? null : cmdCodeDouble.longValue();
		setCmdCode(cmdCode);
	}
	
	private void parseCmdInfo(byte[] buffer, int offset) {
		int indexStart = offset + 12;
		int length = 125;
		byte[] cmdInfoBuffer = new byte[length];
		System.arraycopy(buffer, indexStart, cmdInfoBuffer, 0, length);
		String cmdInfo = InformatCHAR.parse(cmdInfoBuffer, encoding);
		setCmdInfo(cmdInfo);
	}
	
	/** Segment Update Logic **/
	protected void refreshBuffer() {
		// Re-set fields so each setter writes its value back into the buffer
		setCmdCode(cmdCode);
		setCmdInfo(cmdInfo);
	}
	
	/** Get/Set Methods **/
	public Long getCmdCode() {
		return cmdCode;
	}

	public void setCmdCode(Long cmdCode) {
		this.cmdCode = cmdCode;
		// Writes back with FormatZ at width 4 into positions 8 to 11, a different format from the
		// F informat used when reading.
		byte[] cmdCodeBuffer = FormatZ.format(getCmdCode(),4,encoding);
		System.arraycopy(cmdCodeBuffer,0,buffer,8,4);
	}

	public String getCmdInfo() {
		return cmdInfo;
	}

	public void setCmdInfo(String cmdInfo) {
		this.cmdInfo = cmdInfo;
		// Exactly 125 bytes go to positions 12 to 136, the end of the record.
		byte[] cmdInfoBuffer = FormatCHAR.format(getCmdInfo(),125,encoding);
		System.arraycopy(cmdInfoBuffer,0,buffer,12,125);
	}

	
	/** Abstract Method Implementation **/
	protected int getSortOrder() {
		// The sort key comes from the same SCC constant that getSegmentType returns.
		return Transaction.SEGMENT_TYPES.SCC.getIndex();
	}
	
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.SCC;
	}
}
