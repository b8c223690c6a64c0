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
 * This class represents the MEC segment.
 */
@SuppressWarnings("unused")
public class MECSegment extends Segment
{

	//
	// Static fields.
	//

	/** Acronym of this segment. */
	public static final String ACRONYM = "MEC";

	/** Identifier and format version of this segment. */
	public static final String ID_VERSION = "00209200";

	/** Length of this segment. */
	public static final int LENGTH = 88;

	/** Fields in this segment. */
	public static final String[] FIELDS =
	{
	        /* 000 */"0,8,mec_seg_id_version,$CHAR8.,$CHAR8.",

	        /*
	         * Number of segment elements. FORMAT 4., INFORMAT 4. DECIMAL=3,
	         * MAXLEN=11
	         */
	        /* 008 */"8,4,mec_num_element,S370FPIB4.,S370FPIB4.",

	        /*
	         * Size of each segment element. FORMAT 4., INFORMAT 4. DECIMAL=3,
	         * MAXLEN=11
	         */
	        /* 012 */"12,4,mec_size_element,S370FPIB4.,S370FPIB4.",

	        /*
	         * MVS jobname that this metrics segment is for. FORMAT $8.,
	         * INFORMAT $8. DECIMAL=0, MAXLEN=8
	         */
	        /* 016 */"16,8,mec_jobname,$CHAR8.,$CHAR8.",

	        /*
	         * MVS Jobid that this metrics segment is for. FORMAT $8., INFORMAT
	         * $8. DECIMAL=0, MAXLEN=8
	         */
	        /* 024 */"24,8,mec_jobid,$CHAR8.,$CHAR8.",

	        /*
	         * MVS Sysname that this metrics segment is for. FORMAT $8.,
	         * INFORMAT $8. DECIMAL=0, MAXLEN=8
	         */
	        /* 032 */"32,8,mec_sysname,$CHAR8.,$CHAR8.",

	        /*
	         * MVS CNTRL name that this metrics segment is for. FORMAT $4.,
	         * INFORMAT $4. DECIMAL=0, MAXLEN=4
	         */
	        /* 040 */"40,4,mec_cntrl_name,$CHAR4.,$CHAR4.",

	        /*
	         * MVS Local initialization time for the segment server region.
	         * FORMAT TIME8., INFORMAT TIME8. DECIMAL=0, MAXLEN=8
	         */
	        /* 044 */"44,8,mec_init_time,TIME8.,TIME8.",

	        /*
	         * MVS Local initialization date for the segment server region.
	         * FORMAT MMDDYY8., INFORMAT MMDDYY8. DECIMAL=0, MAXLEN=8
	         */
	        /* 052 */"52,8,mec_init_date,MMDDYY8.,MMDDYY8.",

	        /*
	         * MVS Initialization time for the segment server region expressed
	         * as a Greenwich Mean Time. FORMAT TIME8., INFORMAT TIME8.
	         * DECIMAL=0, MAXLEN=8
	         */
	        /* 060 */"60,8,mec_init_time_gmt,TIME8.,TIME8.",

	        /*
	         * MVS Initialization date for the segment server region expressed
	         * as a Greenwich Mean Time. FORMAT MMDDYY8., INFORMAT MMDDYY8.
	         * DECIMAL=0, MAXLEN=8
	         */
	        /* 068 */"68,8,mec_init_date_gmt,MMDDYY8.,MMDDYY8.",

	        /*
	         * Total transactions processed by MVS. FORMAT 4., INFORMAT 4.
	         * DECIMAL=3, MAXLEN=11
	         */
	        /* 076 */"76,4,mec_total_trans,S370FPIB4.,S370FPIB4.",

	        /*
	         * Active transactions on MVS. FORMAT 4., INFORMAT 4. DECIMAL=3,
	         * MAXLEN=11
	         */
	        /* 080 */"80,4,mec_active_trans,S370FPIB4.,S370FPIB4.",

	        /*
	         * Number of component broker g/w clients currently logged on to data
	         * server. FORMAT 2., INFORMAT 2. DECIMAL=1, MAXLEN=6
	         */
	        /* 084 */"84,2,mec_clients_logon,S370FPIB2.,S370FPIB2.",

	        /*
	         * Number of component broker g/w engines currently logged on to data
	         * server. FORMAT 2., INFORMAT 2. DECIMAL=1, MAXLEN=6
	         */
	        /* 086 */"86,2,mec_engines_logon,S370FPIB2.,S370FPIB2."

	};

	//
	// Field declarations.
	//

	private Double	numElement;
	/**
	 * Each field mirrors a slice of the segment buffer, kept in step by the setters. Time and Date
	 * are the java.sql types the TIME and MMDDYY informats return. Counts are Double, as the
	 * S370FPIB informat returns.
	 */
	private Double	sizeElement;
	private String	jobname;
	private String	jobid;
	private String	sysname;
	private String	cntrlName;
	private Time	initTime;
	private Date	initDate;
	private Time	initTimeGmt;
	private Date	initDateGmt;
	private Double	totalTrans;
	private Double	activeTrans;
	private Double	clientsLogon;
	private Double	enginesLogon;

	//
	// Constructors.
	//

	/**
	 * Default constructor.
	 */
	public MECSegment()
	{
		// ASCII is the default. It governs the character, time and date fields, all of which are
		// text. The binary counts ignore the encoding.
		this(Encoding.ASCII);
	}

	/**
	 * Constructor.
	 * 
	 * @param encoding
	 *            encoding to use for this segment.
	 */
	public MECSegment(Encoding encoding)
	{
		// The setters write as far as offset 88, which equals LENGTH, so the inherited buffer must
		// hold at least LENGTH bytes.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Constructor.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param encoding
	 *            encoding to use for this segment.
	 */
	public MECSegment(byte[] buffer, Encoding encoding)
	{
		// Reads a segment that begins at the first byte of the buffer.
		this(buffer, 0, encoding);
	}

	/**
	 * Constructor.
	 * 
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 * @param buffer
	 *            buffer.
	 * @param encoding
	 *            encoding to use for this segment.
	 */
	public MECSegment(byte[] buffer, int startingPosition, Encoding encoding)
	{
		// This must run before any parsing, because it supplies the encoding and the buffer the
		// setters write into. Bytes 0 to 7 of the incoming data are never read, so the identifier
		// always comes from ID_VERSION.
		this(encoding);

		// The incoming buffer needs at least startingPosition + 88 bytes, or System.arraycopy
		// throws IndexOutOfBoundsException. The field ranges do not overlap, so the call order
		// does not affect the result.
		parseNumElement(buffer, startingPosition);
		parseSizeElement(buffer, startingPosition);
		parseJobname(buffer, startingPosition);
		parseJobid(buffer, startingPosition);
		parseSysname(buffer, startingPosition);
		parseCntrlName(buffer, startingPosition);
		parseInitTime(buffer, startingPosition);
		parseInitDate(buffer, startingPosition);
		parseInitTimeGmt(buffer, startingPosition);
		parseInitDateGmt(buffer, startingPosition);
		parseTotalTrans(buffer, startingPosition);
		parseActiveTrans(buffer, startingPosition);
		parseClientsLogon(buffer, startingPosition);
		parseEnginesLogon(buffer, startingPosition);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseNumElement(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		// The offset is relative to startingPosition. With startingPosition 40 this copies bytes
		// 48 to 51.
		System.arraycopy(buffer, 8 + startingPosition, contents, 0, 4);

		// No encoding is passed because binary integers are not text.
		Double value = InformatS370FPIB.parse(contents);
		setNumElement(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseSizeElement(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		System.arraycopy(buffer, 12 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setSizeElement(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseJobname(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 16 + startingPosition, contents, 0, 8);

		// Decoded with the segment encoding, so the same bytes give different text under another
		// encoding.
		String value = InformatCHAR.parse(contents, encoding);
		setJobname(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseJobid(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 24 + startingPosition, contents, 0, 8);

		String value = InformatCHAR.parse(contents, encoding);
		setJobid(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseSysname(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 32 + startingPosition, contents, 0, 8);

		String value = InformatCHAR.parse(contents, encoding);
		setSysname(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseCntrlName(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		// The control name is only 4 bytes, at offsets 40 to 43, unlike the 8-byte names before
		// it.
		System.arraycopy(buffer, 40 + startingPosition, contents, 0, 4);

		String value = InformatCHAR.parse(contents, encoding);
		setCntrlName(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseInitTime(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 44 + startingPosition, contents, 0, 8);

		// The time is stored as 8 characters of text, so it is decoded with the segment encoding
		// like the character fields. The TIME8. width fits hh:mm:ss, 2 + 1 + 2 + 1 + 2 = 8.
		Time value = InformatTIME.parse(contents, encoding);
		setInitTime(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseInitDate(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 52 + startingPosition, contents, 0, 8);

		// The MMDDYY8. width fits mm/dd/yy, eight characters. The local date at 52 follows the
		// local time at 44.
		Date value = InformatMMDDYY.parse(contents, encoding);
		setInitDate(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseInitTimeGmt(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 60 + startingPosition, contents, 0, 8);

		// The GMT pair repeats the local layout 16 bytes later: time at 60, date at 68.
		Time value = InformatTIME.parse(contents, encoding);
		setInitTimeGmt(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseInitDateGmt(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 68 + startingPosition, contents, 0, 8);

		Date value = InformatMMDDYY.parse(contents, encoding);
		setInitDateGmt(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseTotalTrans(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		// Offsets 76 to 79, directly after the GMT date ends at 75.
		System.arraycopy(buffer, 76 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setTotalTrans(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseActiveTrans(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		System.arraycopy(buffer, 80 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setActiveTrans(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseClientsLogon(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[2];
		System.arraycopy(buffer, 84 + startingPosition, contents, 0, 2);

		// This is a two-byte integer. The informat receives a 2-element array, half the width of
		// the transaction counts.
		Double value = InformatS370FPIB.parse(contents);
		setClientsLogon(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseEnginesLogon(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[2];
		// This is the last field: 86 + 2 = 88, the segment LENGTH.
		System.arraycopy(buffer, 86 + startingPosition, contents, 0, 2);

		Double value = InformatS370FPIB.parse(contents);
		setEnginesLogon(value);
	}

	//
	// Methods.
	//

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void refreshBuffer()
	{
		// Re-runs every setter with its current value, which rewrites the whole buffer from the
		// fields. The identifier bytes 0 to 7 are not touched here.
		setNumElement(numElement);
		setSizeElement(sizeElement);
		setJobname(jobname);
		setJobid(jobid);
		setSysname(sysname);
		setCntrlName(cntrlName);
		setInitTime(initTime);
		setInitDate(initDate);
		setInitTimeGmt(initTimeGmt);
		setInitDateGmt(initDateGmt);
		setTotalTrans(totalTrans);
		setActiveTrans(activeTrans);
		setClientsLogon(clientsLogon);
		setEnginesLogon(enginesLogon);
	}

	//
	// Accessors and mutators for each attribute.
	//

	/**
	 * Returns the number element for this segment.
	 * 
	 * @return the number element for this segment.
	 */
	public Double getNumElement()
	{
		return numElement;
	}

	/**
	 * Sets the number element.
	 * 
	 * @param numElement
	 *            number element. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setNumElement(Double numElement)
	{
		// The field is stored before formatting because the formatter reads it back through the
		// getter.
		this.numElement = numElement;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getNumElement(), 4);
		// Offsets here are absolute within this segment's own buffer, with no starting position.
		// They must agree with the FIELDS entry and the parse offset for the same field.
		System.arraycopy(contents, 0, buffer, 8, 4);

	}

	/**
	 * Returns the size element for this segment.
	 * 
	 * @return the size element for this segment.
	 */
	public Double getSizeElement()
	{
		return sizeElement;
	}

	/**
	 * Sets the size element.
	 * 
	 * @param sizeElement
	 *            size element. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setSizeElement(Double sizeElement)
	{
		this.sizeElement = sizeElement;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getSizeElement(), 4);
		System.arraycopy(contents, 0, buffer, 12, 4);

	}

	/**
	 * Returns the jobname for this segment.
	 * 
	 * @return the jobname for this segment.
	 */
	public String getJobname()
	{
		return jobname;
	}

	/**
	 * Sets the jobname.
	 * 
	 * @param jobname
	 *            jobname. FORMAT $8., INFORMAT $8. DECIMAL=0, MAXLEN=8
	 */
	public void setJobname(String jobname)
	{
		this.jobname = jobname;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getJobname(), 8, encoding);
		System.arraycopy(contents, 0, buffer, 16, 8);

	}

	/**
	 * Returns the jobid for this segment.
	 * 
	 * @return the jobid for this segment.
	 */
	public String getJobid()
	{
		return jobid;
	}

	/**
	 * Sets the jobid.
	 * 
	 * @param jobid
	 *            jobid. FORMAT $8., INFORMAT $8. DECIMAL=0, MAXLEN=8
	 */
	public void setJobid(String jobid)
	{
		this.jobid = jobid;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getJobid(), 8, encoding);
		System.arraycopy(contents, 0, buffer, 24, 8);

	}

	/**
	 * Returns the sysname for this segment.
	 * 
	 * @return the sysname for this segment.
	 */
	public String getSysname()
	{
		return sysname;
	}

	/**
	 * Sets the sysname.
	 * 
	 * @param sysname
	 *            sysname. FORMAT $8., INFORMAT $8. DECIMAL=0, MAXLEN=8
	 */
	public void setSysname(String sysname)
	{
		this.sysname = sysname;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getSysname(), 8, encoding);
		System.arraycopy(contents, 0, buffer, 32, 8);

	}

	/**
	 * Returns the cntrl name for this segment.
	 * 
	 * @return the cntrl name for this segment.
	 */
	public String getCntrlName()
	{
		return cntrlName;
	}

	/**
	 * Sets the cntrl name.
	 * 
	 * @param cntrlName
	 *            cntrl name. FORMAT $4., INFORMAT $4. DECIMAL=0, MAXLEN=4
	 */
	public void setCntrlName(String cntrlName)
	{
		this.cntrlName = cntrlName;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getCntrlName(), 4, encoding);
		// Only 4 bytes are copied; a formatter result shorter than 4 makes arraycopy throw.
		System.arraycopy(contents, 0, buffer, 40, 4);

	}

	/**
	 * Returns the init time for this segment.
	 * 
	 * @return the init time for this segment.
	 */
	public Time getInitTime()
	{
		return initTime;
	}

	/**
	 * Sets the init time.
	 * 
	 * @param initTime
	 *            init time. FORMAT TIME8., INFORMAT TIME8. DECIMAL=0, MAXLEN=8
	 */
	public void setInitTime(Time initTime)
	{
		this.initTime = initTime;

		// Set the segment data buffer.
		byte[] contents = FormatTIME.format(getInitTime(), 8, encoding);
		// The formatted time must be at least 8 bytes to fill offsets 44 to 51. A longer result is
		// cut off at 8.
		System.arraycopy(contents, 0, buffer, 44, 8);

	}

	/**
	 * Returns the init date for this segment.
	 * 
	 * @return the init date for this segment.
	 */
	public Date getInitDate()
	{
		return initDate;
	}

	/**
	 * Sets the init date.
	 * 
	 * @param initDate
	 *            init date. FORMAT MMDDYY8., INFORMAT MMDDYY8. DECIMAL=0,
	 *            MAXLEN=8
	 */
	public void setInitDate(Date initDate)
	{
		this.initDate = initDate;

		// Set the segment data buffer.
		byte[] contents = FormatMMDDYY.format(getInitDate(), 8, encoding);
		// Offsets 52 to 59. The local date sits between the local time and the GMT time.
		System.arraycopy(contents, 0, buffer, 52, 8);

	}

	/**
	 * Returns the init time gmt for this segment.
	 * 
	 * @return the init time gmt for this segment.
	 */
	public Time getInitTimeGmt()
	{
		return initTimeGmt;
	}

	/**
	 * Sets the init time gmt.
	 * 
	 * @param initTimeGmt
	 *            init time gmt. FORMAT TIME8., INFORMAT TIME8. DECIMAL=0,
	 *            MAXLEN=8
	 */
	public void setInitTimeGmt(Time initTimeGmt)
	{
		this.initTimeGmt = initTimeGmt;

		// Set the segment data buffer.
		byte[] contents = FormatTIME.format(getInitTimeGmt(), 8, encoding);
		// The same 8-byte text layout as the local time, placed at offsets 60 to 67.
		System.arraycopy(contents, 0, buffer, 60, 8);

	}

	/**
	 * Returns the init date gmt for this segment.
	 * 
	 * @return the init date gmt for this segment.
	 */
	public Date getInitDateGmt()
	{
		return initDateGmt;
	}

	/**
	 * Sets the init date gmt.
	 * 
	 * @param initDateGmt
	 *            init date gmt. FORMAT MMDDYY8., INFORMAT MMDDYY8. DECIMAL=0,
	 *            MAXLEN=8
	 */
	public void setInitDateGmt(Date initDateGmt)
	{
		this.initDateGmt = initDateGmt;

		// Set the segment data buffer.
		byte[] contents = FormatMMDDYY.format(getInitDateGmt(), 8, encoding);
		// Offsets 68 to 75, directly before the binary transaction counts begin at 76.
		System.arraycopy(contents, 0, buffer, 68, 8);

	}

	/**
	 * Returns the total trans for this segment.
	 * 
	 * @return the total trans for this segment.
	 */
	public Double getTotalTrans()
	{
		return totalTrans;
	}

	/**
	 * Sets the total trans.
	 * 
	 * @param totalTrans
	 *            total trans. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setTotalTrans(Double totalTrans)
	{
		this.totalTrans = totalTrans;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getTotalTrans(), 4);
		System.arraycopy(contents, 0, buffer, 76, 4);

	}

	/**
	 * Returns the active trans for this segment.
	 * 
	 * @return the active trans for this segment.
	 */
	public Double getActiveTrans()
	{
		return activeTrans;
	}

	/**
	 * Sets the active trans.
	 * 
	 * @param activeTrans
	 *            active trans. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setActiveTrans(Double activeTrans)
	{
		this.activeTrans = activeTrans;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getActiveTrans(), 4);
		System.arraycopy(contents, 0, buffer, 80, 4);

	}

	/**
	 * Returns the clients logon for this segment.
	 * 
	 * @return the clients logon for this segment.
	 */
	public Double getClientsLogon()
	{
		return clientsLogon;
	}

	/**
	 * Sets the clients logon.
	 * 
	 * @param clientsLogon
	 *            clients logon. FORMAT 2., INFORMAT 2. DECIMAL=1, MAXLEN=6
	 */
	public void setClientsLogon(Double clientsLogon)
	{
		this.clientsLogon = clientsLogon;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getClientsLogon(), 2);
		// The width is 2 here, unlike the 4-byte counts. Both the formatter width and the copy
		// length must stay 2, or the engines count at offset 86 is overwritten.
		System.arraycopy(contents, 0, buffer, 84, 2);

	}

	/**
	 * Returns the engines logon for this segment.
	 * 
	 * @return the engines logon for this segment.
	 */
	public Double getEnginesLogon()
	{
		return enginesLogon;
	}

	/**
	 * Sets the engines logon.
	 * 
	 * @param enginesLogon
	 *            engines logon. FORMAT 2., INFORMAT 2. DECIMAL=1, MAXLEN=6
	 */
	public void setEnginesLogon(Double enginesLogon)
	{
		this.enginesLogon = enginesLogon;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getEnginesLogon(), 2);
		// Offsets 86 and 87 end the segment. A wider copy would run past LENGTH.
		System.arraycopy(contents, 0, buffer, 86, 2);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getSortOrder()
	{
		// The sort position comes from the MEC entry in SEGMENT_TYPES, not from this class.
		return Transaction.SEGMENT_TYPES.MEC.getIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType()
	{
		return Transaction.SEGMENT_TYPES.MEC;
	}

}
