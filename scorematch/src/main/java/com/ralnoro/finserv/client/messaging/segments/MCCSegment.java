package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB;

/**
 * This class represents the MCC segment.
 */
@SuppressWarnings("unused")
public class MCCSegment extends Segment
{

	//
	// Static fields.
	//

	/** Acronym of this segment. */
	public static final String ACRONYM = "MCC";

	/** Identifier and format version of this segment. */
	public static final String ID_VERSION = "00209501";

	/** Length of this segment. */
	public static final int LENGTH = 68;

	/** Fields in this segment. */
	public static final String[] FIELDS =
	{
	        /* 000 */"0,8,mcc_seg_id_version,$CHAR8.,$CHAR8.",

	        /*
	         * Number of segment elements. FORMAT 4., INFORMAT 4. DECIMAL=3,
	         * MAXLEN=11
	         */
	        /* 008 */"8,4,mcc_num_element,S370FPIB4.,S370FPIB4.",

	        /*
	         * Size of each segment element. FORMAT 4., INFORMAT 4. DECIMAL=3,
	         * MAXLEN=11
	         */
	        /* 012 */"12,4,mcc_size_element,S370FPIB4.,S370FPIB4.",

	        /*
	         * MVS Jobname that the MCC segment was sent for. FORMAT $8.,
	         * INFORMAT $8. DECIMAL=0, MAXLEN=8
	         */
	        /* 016 */"16,8,mcc_jobname,$CHAR8.,$CHAR8.",

	        /*
	         * MVS Servername that the MCC segment was sent for. FORMAT $8.,
	         * INFORMAT $8. DECIMAL=0, MAXLEN=8
	         */
	        /* 024 */"24,8,mcc_servername,$CHAR8.,$CHAR8.",

	        /*
	         * MVS ASID that the MCC segment was sent for. FORMAT 4., INFORMAT
	         * 4. DECIMAL=3, MAXLEN=11
	         */
	        /* 032 */"32,4,mcc_client_asid,S370FPIB4.,S370FPIB4.",

	        /*
	         * Counted of times that the singleton client queue was full.
	         * FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	         */
	        /* 036 */"36,4,mcc_fullqueue_cnt,S370FPIB4.,S370FPIB4.",

	        /*
	         * Total transactions submitted by the client. FORMAT 4., INFORMAT
	         * 4. DECIMAL=3, MAXLEN=11
	         */
	        /* 040 */"40,4,mcc_total_trans,S370FPIB4.,S370FPIB4.",

	        /*
	         * Active transactions submitted by the client. FORMAT 4., INFORMAT
	         * 4. DECIMAL=3, MAXLEN=11
	         */
	        /* 044 */"44,4,mcc_active_trans,S370FPIB4.,S370FPIB4.",

	        /*
	         * Queued transactions submitted by the client. FORMAT 4.,
	         * INFORMAT 4. DECIMAL=3, MAXLEN=11
	         */
	        /* 048 */"48,4,mcc_queued_trans,S370FPIB4.,S370FPIB4.",

	        /*
	         * Count of bad data packets sent by the client. FORMAT 4., INFORMAT
	         * 4. DECIMAL=3, MAXLEN=11
	         */
	        /* 052 */"52,4,mcc_baddata_cnt,S370FPIB4.,S370FPIB4.",

	        /*
	         * Flag indicating ASID/JOBNAME/SERVERNAME logon to MCC interface.
	         * FORMAT $1., INFORMAT $1. DECIMAL=0, MAXLEN=1
	         */
	        /* 056 */"56,1,mcc_logon_flag,$CHAR1.,$CHAR1.",

	        /*
	         * reserved FORMAT $3., INFORMAT $3. DECIMAL=0, MAXLEN=3
	         */
	        /* 057 */"57,3,mcc_reserved,$CHAR3.,$CHAR3.",

	        /*
	         * MVS Jobid that the MCC segment was sent for. FORMAT $8.,
	         * INFORMAT $8. DECIMAL=0, MAXLEN=8
	         */
	        /* 060 */"60,8,mcc_jobid,$CHAR8.,$CHAR8."

	};

	//
	// Field declarations.
	//

	private Double	numElement;
	/**
	 * Each field mirrors a slice of the segment buffer, and the setters keep the two in step.
	 * Assigning a field any other way would leave the buffer stale until refreshBuffer runs.
	 * Counts are held as Double because that is the type the S370FPIB informat returns.
	 */
	private Double	sizeElement;
	private String	jobname;
	private String	servername;
	private Double	clientAsid;
	private Double	fullqueueCnt;
	private Double	totalTrans;
	private Double	activeTrans;
	private Double	queuedTrans;
	private Double	baddataCnt;
	private String	logonFlag;
	private String	reserved;
	private String	jobid;

	//
	// Constructors.
	//

	/**
	 * Default constructor.
	 */
	public MCCSegment()
	{
		// ASCII is the default. It affects only the character fields, because the binary counts
		// are parsed and formatted without an encoding.
		this(Encoding.ASCII);
	}

	/**
	 * Constructor.
	 * 
	 * @param encoding
	 *            encoding to use for this segment.
	 */
	public MCCSegment(Encoding encoding)
	{
		// The setters write as far as offset 68, which equals LENGTH, so the inherited buffer must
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
	public MCCSegment(byte[] buffer, Encoding encoding)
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
	public MCCSegment(byte[] buffer, int startingPosition, Encoding encoding)
	{
		// This must run before any parsing. It sets the encoding the character parsers use and the
		// buffer every setter writes into. Bytes 0 to 7 of the incoming data are never read, so
		// the identifier always comes from ID_VERSION.
		this(encoding);

		// The incoming buffer needs at least startingPosition + 68 bytes, or System.arraycopy
		// throws IndexOutOfBoundsException. Each field covers its own byte range, so the order of
		// these calls does not change the result.
		parseNumElement(buffer, startingPosition);
		parseSizeElement(buffer, startingPosition);
		parseJobname(buffer, startingPosition);
		parseServername(buffer, startingPosition);
		parseClientAsid(buffer, startingPosition);
		parseFullqueueCnt(buffer, startingPosition);
		parseTotalTrans(buffer, startingPosition);
		parseActiveTrans(buffer, startingPosition);
		parseQueuedTrans(buffer, startingPosition);
		parseBaddataCnt(buffer, startingPosition);
		parseLogonFlag(buffer, startingPosition);
		parseReserved(buffer, startingPosition);
		parseJobid(buffer, startingPosition);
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
		// The offset is relative to startingPosition. With startingPosition 100 this copies bytes
		// 108 to 111.
		System.arraycopy(buffer, 8 + startingPosition, contents, 0, 4);

		// No encoding is passed because this is a binary integer, not text. The same four bytes
		// give the same value whatever encoding the segment was built with.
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

		// Character fields depend on the encoding given to the constructor. The same eight bytes
		// decode to different text under a different encoding.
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
	private void parseServername(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[8];
		System.arraycopy(buffer, 24 + startingPosition, contents, 0, 8);

		String value = InformatCHAR.parse(contents, encoding);
		setServername(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseClientAsid(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		System.arraycopy(buffer, 32 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setClientAsid(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseFullqueueCnt(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		System.arraycopy(buffer, 36 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setFullqueueCnt(value);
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
		System.arraycopy(buffer, 40 + startingPosition, contents, 0, 4);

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
		System.arraycopy(buffer, 44 + startingPosition, contents, 0, 4);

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
	private void parseQueuedTrans(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		System.arraycopy(buffer, 48 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setQueuedTrans(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseBaddataCnt(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[4];
		System.arraycopy(buffer, 52 + startingPosition, contents, 0, 4);

		Double value = InformatS370FPIB.parse(contents);
		setBaddataCnt(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseLogonFlag(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[1];
		// The flag is a single byte at offset 56, directly followed by the three reserved bytes.
		System.arraycopy(buffer, 56 + startingPosition, contents, 0, 1);

		String value = InformatCHAR.parse(contents, encoding);
		setLogonFlag(value);
	}

	/**
	 * Parses the segment data and places it on the data element field.
	 * 
	 * @param buffer
	 *            buffer.
	 * @param startingPosition
	 *            position where this segment starts in the buffer.
	 */
	private void parseReserved(byte[] buffer, int startingPosition)
	{
		byte[] contents = new byte[3];
		// The reserved bytes are kept rather than skipped, so refreshBuffer writes back exactly
		// what was received.
		System.arraycopy(buffer, 57 + startingPosition, contents, 0, 3);

		String value = InformatCHAR.parse(contents, encoding);
		setReserved(value);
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
		// This is the last field: 60 + 8 = 68, the segment LENGTH.
		System.arraycopy(buffer, 60 + startingPosition, contents, 0, 8);

		String value = InformatCHAR.parse(contents, encoding);
		setJobid(value);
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
		// fields. The ranges do not overlap, so the order does not matter. The identifier bytes 0
		// to 7 are not touched here.
		setNumElement(numElement);
		setSizeElement(sizeElement);
		setJobname(jobname);
		setServername(servername);
		setClientAsid(clientAsid);
		setFullqueueCnt(fullqueueCnt);
		setTotalTrans(totalTrans);
		setActiveTrans(activeTrans);
		setQueuedTrans(queuedTrans);
		setBaddataCnt(baddataCnt);
		setLogonFlag(logonFlag);
		setReserved(reserved);
		setJobid(jobid);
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
		// They must agree with the FIELDS entry and the parse offset for the same field, or values
		// land in a neighbour's bytes.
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
		// The width passed to the formatter must equal the copy length. Exactly 8 bytes are
		// copied, so a shorter result makes arraycopy throw and a longer one is cut off.
		System.arraycopy(contents, 0, buffer, 16, 8);

	}

	/**
	 * Returns the servername for this segment.
	 * 
	 * @return the servername for this segment.
	 */
	public String getServername()
	{
		return servername;
	}

	/**
	 * Sets the servername.
	 * 
	 * @param servername
	 *            servername. FORMAT $8., INFORMAT $8. DECIMAL=0, MAXLEN=8
	 */
	public void setServername(String servername)
	{
		this.servername = servername;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getServername(), 8, encoding);
		System.arraycopy(contents, 0, buffer, 24, 8);

	}

	/**
	 * Returns the client asid for this segment.
	 * 
	 * @return the client asid for this segment.
	 */
	public Double getClientAsid()
	{
		return clientAsid;
	}

	/**
	 * Sets the client asid.
	 * 
	 * @param clientAsid
	 *            client asid. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setClientAsid(Double clientAsid)
	{
		this.clientAsid = clientAsid;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getClientAsid(), 4);
		// Offsets 32 to 35, between the servername ending at 31 and the full-queue count at 36.
		System.arraycopy(contents, 0, buffer, 32, 4);

	}

	/**
	 * Returns the fullqueue cnt for this segment.
	 * 
	 * @return the fullqueue cnt for this segment.
	 */
	public Double getFullqueueCnt()
	{
		return fullqueueCnt;
	}

	/**
	 * Sets the fullqueue cnt.
	 * 
	 * @param fullqueueCnt
	 *            fullqueue cnt. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setFullqueueCnt(Double fullqueueCnt)
	{
		this.fullqueueCnt = fullqueueCnt;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getFullqueueCnt(), 4);
		System.arraycopy(contents, 0, buffer, 36, 4);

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
		System.arraycopy(contents, 0, buffer, 40, 4);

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
		System.arraycopy(contents, 0, buffer, 44, 4);

	}

	/**
	 * Returns the queued trans for this segment.
	 * 
	 * @return the queued trans for this segment.
	 */
	public Double getQueuedTrans()
	{
		return queuedTrans;
	}

	/**
	 * Sets the queued trans.
	 * 
	 * @param queuedTrans
	 *            queued trans. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setQueuedTrans(Double queuedTrans)
	{
		this.queuedTrans = queuedTrans;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getQueuedTrans(), 4);
		System.arraycopy(contents, 0, buffer, 48, 4);

	}

	/**
	 * Returns the baddata cnt for this segment.
	 * 
	 * @return the baddata cnt for this segment.
	 */
	public Double getBaddataCnt()
	{
		return baddataCnt;
	}

	/**
	 * Sets the baddata cnt.
	 * 
	 * @param baddataCnt
	 *            baddata cnt. FORMAT 4., INFORMAT 4. DECIMAL=3, MAXLEN=11
	 */
	public void setBaddataCnt(Double baddataCnt)
	{
		this.baddataCnt = baddataCnt;

		// Set the segment data buffer.
		byte[] contents = FormatS370FPIB.format(getBaddataCnt(), 4);
		System.arraycopy(contents, 0, buffer, 52, 4);

	}

	/**
	 * Returns the logon flag for this segment.
	 * 
	 * @return the logon flag for this segment.
	 */
	public String getLogonFlag()
	{
		return logonFlag;
	}

	/**
	 * Sets the logon flag.
	 * 
	 * @param logonFlag
	 *            logon flag. FORMAT $1., INFORMAT $1. DECIMAL=0, MAXLEN=1
	 */
	public void setLogonFlag(String logonFlag)
	{
		this.logonFlag = logonFlag;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getLogonFlag(), 1, encoding);
		// Width 1: only the first byte the formatter returns is written.
		System.arraycopy(contents, 0, buffer, 56, 1);

	}

	/**
	 * Returns the reserved for this segment.
	 * 
	 * @return the reserved for this segment.
	 */
	public String getReserved()
	{
		return reserved;
	}

	/**
	 * Sets the reserved.
	 * 
	 * @param reserved
	 *            reserved. FORMAT $3., INFORMAT $3. DECIMAL=0, MAXLEN=3
	 */
	public void setReserved(String reserved)
	{
		this.reserved = reserved;

		// Set the segment data buffer.
		byte[] contents = FormatCHAR.format(getReserved(), 3, encoding);
		// Writes offsets 57 to 59, between the logon flag at 56 and the jobid at 60.
		System.arraycopy(contents, 0, buffer, 57, 3);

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
		// Offsets 60 to 67 close the segment; writing past 68 would run beyond LENGTH.
		System.arraycopy(contents, 0, buffer, 60, 8);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getSortOrder()
	{
		// The sort position comes from the MCC entry in SEGMENT_TYPES, not from this class.
		return Transaction.SEGMENT_TYPES.MCC.getIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType()
	{
		return Transaction.SEGMENT_TYPES.MCC;
	}

}
