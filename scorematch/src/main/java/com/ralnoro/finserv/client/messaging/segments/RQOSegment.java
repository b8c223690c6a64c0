/*
 * Maps a fixed-width 60-byte record of transaction dates, times, a UTC flag and a processing
 * datetime onto typed fields and back. Each FIELDS entry gives offset, length, name, output format
 * and input format, and the parse and set methods hard-code the same offsets. Parsing a byte array
 * runs each private parse method in turn: it copies its slice, decodes it with an informat and
 * passes the value to the matching setter. Every setter both stores the value and writes its
 * formatted bytes into the inherited buffer, so field and buffer stay in step, and refreshBuffer
 * replays every setter to rewrite the buffer from the fields.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

public class RQOSegment extends Segment
{
	public static final String ACRONYM = "RQO";
	public static final String ID_VERSION = "01001003";
	/**
	 * Equals the end of the last FIELDS entry: offset 49 plus length 11 gives 60.
	 */
	public static final int LENGTH = 60;
	
	// start - sas io ddl
	public static final String[] FIELDS = {	"0,8,rqo_seg_id_version,$CHAR8.,$CHAR8.",
											"8,8,rqo_tran_date,YYMMDDN8.,YYMMDD8.",
											"16,11,rqo_tran_time,TIME11.2,TIME11.2",
											"27,1,rqo_tran_utc_flag,$CHAR1.,$CHAR1.",
											"28,13,rqo_proc_utc_datetime,Z13.2,F13.2",
											"41,8,rqo_tran_date_alt,YYMMDDN8.,YYMMDD8.",
											"49,11,rqo_tran_time_alt,TIME11.2,TIME11.2",};
	// end - sas io ddl

	private java.sql.Date tranDate;
	private java.sql.Time tranTime;
	private String tranUtcFlag;
	private Double procUtcDatetime;
	private java.sql.Date tranDateAlt;
	private java.sql.Time tranTimeAlt;

	public RQOSegment()
	{
		this(Encoding.ASCII);
	} // default constructor
	
	public RQOSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	} // encoding constructor
	
	public RQOSegment(byte[] inbuf, Encoding encoding)
	{
		this(inbuf, 0, encoding);
	}
	
	/**
	 * The offset shifts every read so a segment inside a larger message can be parsed in place;
	 * inbuf must hold at least offset plus 60 bytes or a copy throws. Bytes 0 to 7, the id and
	 * version slot, are not read here.
	 */
	public RQOSegment(byte[] inbuf, int offset, Encoding encoding)
	{
		this(encoding);
		
		parseTranDate(inbuf, offset);
		parseTranTime(inbuf, offset);
		parseTranUtcFlag(inbuf, offset);
		parseProcUtcDatetime(inbuf, offset);
		parseTranDateAlt(inbuf, offset);
		parseTranTimeAlt(inbuf, offset);
	}
	
	// start - format specific methods
	private void parseTranDate(byte[] inbuf, int offset) {
		byte[] bytes = new byte[8];
		// Reads bytes 8 to 15 relative to offset; with offset 100 that is inbuf[108] through
		// inbuf[115].
		System.arraycopy(inbuf, 8+offset, bytes, 0, 8);
		
		Date value = InformatYYMMDD.parse(bytes, encoding);
		setTranDate(value);
	}
	private void parseTranTime(byte[] inbuf, int offset) {
		byte[] bytes = new byte[11];
		System.arraycopy(inbuf, 16+offset, bytes, 0, 11);
		
		Time value = InformatTIME.parse(bytes, encoding);
		setTranTime(value);
	}
	private void parseTranUtcFlag(byte[] inbuf, int offset) {
		byte[] bytes = new byte[1];
		System.arraycopy(inbuf, 27+offset, bytes, 0, 1);
		
		String value = InformatCHAR.parse(bytes, encoding);
		setTranUtcFlag(value);
	}
	private void parseProcUtcDatetime(byte[] inbuf, int offset) {
		byte[] bytes = new byte[13];
		System.arraycopy(inbuf, 28+offset, bytes, 0, 13);
		
		// Read with the F13.2 informat but written back through FormatZ with width 13 and 2
		// decimals, so a round trip can change the text form of the same number.
		Double value = InformatF.parse(bytes, encoding);
		setProcUtcDatetime(value);
	}
	/**
	 * The alternate date and time reuse the first pair's informats, at offsets 41 and 49.
	 */
	private void parseTranDateAlt(byte[] inbuf, int offset) {
		byte[] bytes = new byte[8];
		System.arraycopy(inbuf, 41+offset, bytes, 0, 8);
		
		Date value = InformatYYMMDD.parse(bytes, encoding);
		setTranDateAlt(value);
	}
	private void parseTranTimeAlt(byte[] inbuf, int offset) {
		byte[] bytes = new byte[11];
		System.arraycopy(inbuf, 49+offset, bytes, 0, 11);
		
		Time value = InformatTIME.parse(bytes, encoding);
		setTranTimeAlt(value);
	}
	// end - format specific methods

	@Override
	protected void refreshBuffer() {
		// Calls each setter with its own current value so every field slice of the buffer is
		// rewritten from the fields, in FIELDS order.
		setTranDate(tranDate);
		setTranTime(tranTime);
		setTranUtcFlag(tranUtcFlag);
		setProcUtcDatetime(procUtcDatetime);
		setTranDateAlt(tranDateAlt);
		setTranTimeAlt(tranTimeAlt);
	}

	// start - getters and setters
	public java.sql.Date getTranDate()
	{
		return tranDate;
	}

	public void setTranDate(java.sql.Date tranDate)
	{
		this.tranDate = tranDate;
		// Writes with the YYMMDDN8. format while parsing used YYMMDD8., as the FIELDS entry lists;
		// only the first 8 formatted bytes are copied, into buffer[8..15].
		byte[] bytes = FormatYYMMDDN.format(getTranDate(), 8, encoding);
		System.arraycopy(bytes, 0, buffer, 8, 8);
	}

	public java.sql.Time getTranTime()
	{
		return tranTime;
	}

	public void setTranTime(java.sql.Time tranTime)
	{
		this.tranTime = tranTime;		
		byte[] bytes = FormatTIME.format(getTranTime(), 11, 2, encoding);
		System.arraycopy(bytes, 0, buffer, 16, 11);
	}

	public String getTranUtcFlag()
	{
		return tranUtcFlag;
	}

	public void setTranUtcFlag(String tranUtcFlag)
	{
		this.tranUtcFlag = tranUtcFlag;
		byte[] bytes = FormatCHAR.format(getTranUtcFlag(), 1, encoding);
		System.arraycopy(bytes, 0, buffer, 27, 1);
	}

	public Double getProcUtcDatetime()
	{
		return procUtcDatetime;
	}

	public void setProcUtcDatetime(Double procUtcDatetime)
	{
		this.procUtcDatetime = procUtcDatetime;
		byte[] bytes = FormatZ.format(getProcUtcDatetime(), 13, 2, encoding);
		System.arraycopy(bytes, 0, buffer, 28, 13);
	}

	public java.sql.Date getTranDateAlt()
	{
		return tranDateAlt;
	}

	public void setTranDateAlt(java.sql.Date tranDateAlt)
	{
		this.tranDateAlt = tranDateAlt;
		byte[] bytes = FormatYYMMDDN.format(getTranDateAlt(), 8, encoding);
		System.arraycopy(bytes, 0, buffer, 41, 8);
	}

	public java.sql.Time getTranTimeAlt()
	{
		return tranTimeAlt;
	}

	public void setTranTimeAlt(java.sql.Time tranTimeAlt)
	{
		this.tranTimeAlt = tranTimeAlt;
		byte[] bytes = FormatTIME.format(getTranTimeAlt(), 11, 2, encoding);
		System.arraycopy(bytes, 0, buffer, 49, 11);
	}

	@Override
	protected int getSortOrder() {
		// Ranks this segment by the RQO entry's index among the transaction's segment types.
		return Transaction.SEGMENT_TYPES.RQO.getIndex();
	}
	
	@Override
	public com.ralnoro.finserv.client.messaging.Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.RQO;
	}

	// end - getters and setters

}
