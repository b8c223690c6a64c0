/*
 * Maps a fixed 176-byte record onto typed Java properties, decoding it from a byte buffer and
 * re-encoding it on every change. The parsing constructor slices each field out of the source
 * array at a fixed offset, decodes it with an informat class (text, number, time or date), and
 * passes the result to the matching setter. Each setter stores the value in its field and
 * immediately writes the formatted bytes into the inherited buffer at the same fixed offset. The
 * object's fields and its buffer therefore stay in step. refreshBuffer replays every setter to
 * rebuild bytes 8 through 175 from the current field values.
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

/**
 * <p>
 * MUS Segment class.
 * </p>
 */
 
public class MUSSegment extends Segment {
	
	public final static String ACRONYM = "MUS";
	/**
	 * This value is passed to the superclass constructor with ACRONYM and LENGTH. Its eight
	 * characters match the width of the first FIELDS entry, the $CHAR8. field at offset 0, which
	 * none of the parse or set methods in this class read or write.
	 */
	public final static String ID_VERSION = "00009100";
	/**
	 * Equals the end of the last field in FIELDS (168 + 8). Every setter writes within bytes 8 to
	 * 175, so the inherited buffer must hold at least this many bytes.
	 */
	public final static int LENGTH = 176;
	
	/**
	 * Each entry reads offset, length, column name, output format, input format. For example,
	 * "88,4,mus_no_of_mode_nodes,Z4.,F4." matches parseNoOfModeNodes reading 4 bytes at 88 and
	 * setNoOfModeNodes writing a Z width of 4 at 88. The parse and set methods below hard-code the
	 * same offsets and widths rather than reading this table, so a layout change must be made in
	 * both places.
	 */
	public final static String[] FIELDS = {
		"0,8,mus_seg_id_version,$CHAR8.,$CHAR8.",
		"8,8,mus_cics_applid,$CHAR8.,$CHAR8.",
		"16,8,mus_total_timeouts,Z8.,F8.",
		"24,8,mus_cntl_degrad_count,Z8.,F8.",
		"32,8,mus_cntl_degrad_time,TIME8.,TIME8.",
		"40,8,mus_od_degrad_count,Z8.,F8.",
		"48,8,mus_od_degrad_time,TIME8.,TIME8.",
		"56,8,mus_nod_degrad_count,Z8.,F8.",
		"64,8,mus_nod_degrad_time,TIME8.,TIME8.",
		"72,8,mus_batch_degrad_count,Z8.,F8.",
		"80,8,mus_batch_degrad_time,TIME8.,TIME8.",
		"88,4,mus_no_of_mode_nodes,Z4.,F4.",
		"92,4,mus_no_of_degrad_nodes,Z4.,F4.",
		"96,8,mus_api_meh_mean,Z8.,F8.",
		"104,8,mus_meh_lock_mean,Z8.,F8.",
		"112,8,mus_meh_xms_mean,Z8.,F8.",
		"120,8,mus_xms_mean,Z8.,F8.",
		"128,8,mus_xms_api_mean,Z8.,F8.",
		"136,8,mus_api_sync_mean,Z8.,F8.",
		"144,8,mus_api_async_mean,Z8.,F8.",
		"152,8,mus_meh_upd_mean,Z8.,F8.",
		"160,8,mus_snapshot_date,YYMMDDN8.,YYMMDD8.",
		"168,8,mus_snapshot_time,TIME8.,TIME8."
	};

	// Fields
	private String cicsApplid;
	/**
	 * Boxed types let a field hold null. A null from an informat passes straight through the parse
	 * method to the setter, and a null field is handed to the formatter unchanged.
	 */
	private java.lang.Long totalTimeouts;
	private java.lang.Long cntlDegradCount;
	private java.sql.Time cntlDegradTime;
	private java.lang.Long odDegradCount;
	private java.sql.Time odDegradTime;
	private java.lang.Long nodDegradCount;
	private java.sql.Time nodDegradTime;
	private java.lang.Long batchDegradCount;
	private java.sql.Time batchDegradTime;
	private java.lang.Long noOfModeNodes;
	private java.lang.Long noOfDegradNodes;
	private java.lang.Long apiMehMean;
	private java.lang.Long mehLockMean;
	private java.lang.Long mehXmsMean;
	private java.lang.Long xmsMean;
	private java.lang.Long xmsApiMean;
	private java.lang.Long apiSyncMean;
	private java.lang.Long apiAsyncMean;
	private java.lang.Long mehUpdMean;
	/**
	 * Written with the YYMMDDN format but read back with the YYMMDD informat, as the last two
	 * columns of the FIELDS entry for offset 160 specify.
	 */
	private java.sql.Date snapshotDate;
	private java.sql.Time snapshotTime;

	/**
	 * Defaults to Encoding.ASCII for both decoding and formatting.
	 */
	public MUSSegment () {
		this (Encoding.ASCII);
	}

	public MUSSegment (Encoding encoding) {
		super (ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Treats the segment as starting at the first byte of buffer.
	 */
	public MUSSegment (byte[] buffer, Encoding encoding) {
		this (buffer, 0, encoding);
	}

	/**
	 * The delegation to this(encoding) must come first, because every parse step reads
	 * this.encoding and every setter writes into this.buffer. Source bytes are read at offset +
	 * fieldOffset, but the setters write at fieldOffset alone, so the segment's own buffer always
	 * starts at 0. The source must hold at least offset + 176 bytes, or System.arraycopy throws
	 * IndexOutOfBoundsException. A null source throws NullPointerException. The 8 bytes at offset
	 * itself are never read.
	 */
	public MUSSegment (byte[] buffer, int offset, Encoding encoding) {
		this (encoding);

		parseCicsApplid (buffer, offset);
		parseTotalTimeouts (buffer, offset);
		parseCntlDegradCount (buffer, offset);
		parseCntlDegradTime (buffer, offset);
		parseOdDegradCount (buffer, offset);
		parseOdDegradTime (buffer, offset);
		parseNodDegradCount (buffer, offset);
		parseNodDegradTime (buffer, offset);
		parseBatchDegradCount (buffer, offset);
		parseBatchDegradTime (buffer, offset);
		parseNoOfModeNodes (buffer, offset);
		parseNoOfDegradNodes (buffer, offset);
		parseApiMehMean (buffer, offset);
		parseMehLockMean (buffer, offset);
		parseMehXmsMean (buffer, offset);
		parseXmsMean (buffer, offset);
		parseXmsApiMean (buffer, offset);
		parseApiSyncMean (buffer, offset);
		parseApiAsyncMean (buffer, offset);
		parseMehUpdMean (buffer, offset);
		parseSnapshotDate (buffer, offset);
		parseSnapshotTime (buffer, offset);
	}
	
	/**
	 * Copies exactly 8 bytes into a fresh array so the informat sees only this field. The decoded
	 * string is then re-formatted into this.buffer at offset 8 by the setter.
	 */
	private void parseCicsApplid (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 8 + offset, input, 0, 8);
		String value = InformatCHAR.parse (input, this.encoding);
		
		setCicsApplid (value);
	}
	
	/**
	 * InformatF yields a Double, which longValue truncates toward zero: 12.9 becomes 12 and -3.7
	 * becomes -3. A null result stays null instead of being unboxed, which would throw.
	 */
	private void parseTotalTimeouts (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 16 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setTotalTimeouts (value == null ? null : value.longValue ());
	}
	
	private void parseCntlDegradCount (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 24 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setCntlDegradCount (value == null ? null : value.longValue ());
	}
	
	/**
	 * InformatTIME decodes the 8 bytes at 32 + offset directly to a java.sql.Time. No numeric
	 * conversion is needed, so the value goes to the setter as returned.
	 */
	private void parseCntlDegradTime (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 32 + offset, input, 0, 8);
		java.sql.Time value = InformatTIME.parse (input, this.encoding);
		
		setCntlDegradTime (value);
	}
	
	private void parseOdDegradCount (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 40 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setOdDegradCount (value == null ? null : value.longValue ());
	}
	
	private void parseOdDegradTime (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 48 + offset, input, 0, 8);
		java.sql.Time value = InformatTIME.parse (input, this.encoding);
		
		setOdDegradTime (value);
	}
	
	private void parseNodDegradCount (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 56 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setNodDegradCount (value == null ? null : value.longValue ());
	}
	
	private void parseNodDegradTime (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 64 + offset, input, 0, 8);
		java.sql.Time value = InformatTIME.parse (input, this.encoding);
		
		setNodDegradTime (value);
	}
	
	private void parseBatchDegradCount (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 72 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setBatchDegradCount (value == null ? null : value.longValue ());
	}
	
	private void parseBatchDegradTime (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 80 + offset, input, 0, 8);
		java.sql.Time value = InformatTIME.parse (input, this.encoding);
		
		setBatchDegradTime (value);
	}
	
	/**
	 * One of only two 4-byte fields. With offset 100, it copies source bytes 188 to 191, and the
	 * setter writes the re-formatted value to this.buffer bytes 88 to 91.
	 */
	private void parseNoOfModeNodes (byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy (buffer, 88 + offset, input, 0, 4);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setNoOfModeNodes (value == null ? null : value.longValue ());
	}
	
	/**
	 * Same 4-byte width as parseNoOfModeNodes, read from 92 + offset. The two fields together fill
	 * bytes 88 to 95 before the 8-byte means resume at 96.
	 */
	private void parseNoOfDegradNodes (byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy (buffer, 92 + offset, input, 0, 4);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setNoOfDegradNodes (value == null ? null : value.longValue ());
	}
	
	private void parseApiMehMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 96 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setApiMehMean (value == null ? null : value.longValue ());
	}
	
	private void parseMehLockMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 104 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setMehLockMean (value == null ? null : value.longValue ());
	}
	
	private void parseMehXmsMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 112 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setMehXmsMean (value == null ? null : value.longValue ());
	}
	
	private void parseXmsMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 120 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setXmsMean (value == null ? null : value.longValue ());
	}
	
	private void parseXmsApiMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 128 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setXmsApiMean (value == null ? null : value.longValue ());
	}
	
	private void parseApiSyncMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 136 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setApiSyncMean (value == null ? null : value.longValue ());
	}
	
	private void parseApiAsyncMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 144 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setApiAsyncMean (value == null ? null : value.longValue ());
	}
	
	private void parseMehUpdMean (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 152 + offset, input, 0, 8);
		java.lang.Double value = InformatF.parse (input, this.encoding);
		
		setMehUpdMean (value == null ? null : value.longValue ());
	}
	
	/**
	 * Reads with the YYMMDD informat, while setSnapshotDate writes with FormatYYMMDDN. The round
	 * trip therefore depends on these two classes agreeing on the 8-byte layout.
	 */
	private void parseSnapshotDate (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 160 + offset, input, 0, 8);
		java.sql.Date value = InformatYYMMDD.parse (input, this.encoding);
		
		setSnapshotDate (value);
	}
	
	/**
	 * Last field of the record. It ends at 168 + 8 = 176, the segment LENGTH, so the source must
	 * extend to offset + 176.
	 */
	private void parseSnapshotTime (byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy (buffer, 168 + offset, input, 0, 8);
		java.sql.Time value = InformatTIME.parse (input, this.encoding);
		
		setSnapshotTime (value);
	}
	
	/**
	 * Passes each field back into its own setter. The stored value is unchanged, and the formatter
	 * rewrites its bytes in this.buffer with the current this.encoding. Bytes 0 to 7 are not
	 * written here.
	 */
	protected void refreshBuffer() {
		setCicsApplid (this.cicsApplid);
		setTotalTimeouts (this.totalTimeouts);
		setCntlDegradCount (this.cntlDegradCount);
		setCntlDegradTime (this.cntlDegradTime);
		setOdDegradCount (this.odDegradCount);
		setOdDegradTime (this.odDegradTime);
		setNodDegradCount (this.nodDegradCount);
		setNodDegradTime (this.nodDegradTime);
		setBatchDegradCount (this.batchDegradCount);
		setBatchDegradTime (this.batchDegradTime);
		setNoOfModeNodes (this.noOfModeNodes);
		setNoOfDegradNodes (this.noOfDegradNodes);
		setApiMehMean (this.apiMehMean);
		setMehLockMean (this.mehLockMean);
		setMehXmsMean (this.mehXmsMean);
		setXmsMean (this.xmsMean);
		setXmsApiMean (this.xmsApiMean);
		setApiSyncMean (this.apiSyncMean);
		setApiAsyncMean (this.apiAsyncMean);
		setMehUpdMean (this.mehUpdMean);
		setSnapshotDate (this.snapshotDate);
		setSnapshotTime (this.snapshotTime);
	}

	public String getCicsApplid () {
		return cicsApplid;
	}

	/**
	 * The field must be assigned before formatting because the formatter reads it back through the
	 * getter. Reversing the two steps would encode the previous value. FormatCHAR produces 8
	 * bytes, which are copied to offset 8.
	 */
	public void setCicsApplid (String cicsApplid) {
		this.cicsApplid = cicsApplid;
	
		byte[] value = FormatCHAR.format (getCicsApplid (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 8, 8);
	}

	public java.lang.Long getTotalTimeouts () {
		return totalTimeouts;
	}

	/**
	 * FormatZ renders the Long at width 8 into bytes 16 to 23. The offset has no constructor
	 * offset added, since it addresses this segment's own buffer.
	 */
	public void setTotalTimeouts (java.lang.Long totalTimeouts) {
		this.totalTimeouts = totalTimeouts;
	
		byte[] value = FormatZ.format (getTotalTimeouts (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 16, 8);
	}

	public java.lang.Long getCntlDegradCount () {
		return cntlDegradCount;
	}

	public void setCntlDegradCount (java.lang.Long cntlDegradCount) {
		this.cntlDegradCount = cntlDegradCount;
	
		byte[] value = FormatZ.format (getCntlDegradCount (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 24, 8);
	}

	public java.sql.Time getCntlDegradTime () {
		return cntlDegradTime;
	}

	/**
	 * FormatTIME renders the Time at width 8 into bytes 32 to 39, mirroring parseCntlDegradTime.
	 */
	public void setCntlDegradTime (java.sql.Time cntlDegradTime) {
		this.cntlDegradTime = cntlDegradTime;
	
		byte[] value = FormatTIME.format (getCntlDegradTime (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 32, 8);
	}

	public java.lang.Long getOdDegradCount () {
		return odDegradCount;
	}

	public void setOdDegradCount (java.lang.Long odDegradCount) {
		this.odDegradCount = odDegradCount;
	
		byte[] value = FormatZ.format (getOdDegradCount (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 40, 8);
	}

	public java.sql.Time getOdDegradTime () {
		return odDegradTime;
	}

	public void setOdDegradTime (java.sql.Time odDegradTime) {
		this.odDegradTime = odDegradTime;
	
		byte[] value = FormatTIME.format (getOdDegradTime (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 48, 8);
	}

	public java.lang.Long getNodDegradCount () {
		return nodDegradCount;
	}

	public void setNodDegradCount (java.lang.Long nodDegradCount) {
		this.nodDegradCount = nodDegradCount;
	
		byte[] value = FormatZ.format (getNodDegradCount (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 56, 8);
	}

	public java.sql.Time getNodDegradTime () {
		return nodDegradTime;
	}

	public void setNodDegradTime (java.sql.Time nodDegradTime) {
		this.nodDegradTime = nodDegradTime;
	
		byte[] value = FormatTIME.format (getNodDegradTime (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 64, 8);
	}

	public java.lang.Long getBatchDegradCount () {
		return batchDegradCount;
	}

	public void setBatchDegradCount (java.lang.Long batchDegradCount) {
		this.batchDegradCount = batchDegradCount;
	
		byte[] value = FormatZ.format (getBatchDegradCount (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 72, 8);
	}

	public java.sql.Time getBatchDegradTime () {
		return batchDegradTime;
	}

	public void setBatchDegradTime (java.sql.Time batchDegradTime) {
		this.batchDegradTime = batchDegradTime;
	
		byte[] value = FormatTIME.format (getBatchDegradTime (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 80, 8);
	}

	public java.lang.Long getNoOfModeNodes () {
		return noOfModeNodes;
	}

	/**
	 * Width 4 here, not 8, matching the Z4. format in FIELDS. Only bytes 88 to 91 are written, so
	 * a wider result would not reach the neighbouring field at 92.
	 */
	public void setNoOfModeNodes (java.lang.Long noOfModeNodes) {
		this.noOfModeNodes = noOfModeNodes;
	
		byte[] value = FormatZ.format (getNoOfModeNodes (), 4, this.encoding);
		System.arraycopy (value, 0, this.buffer, 88, 4);
	}

	public java.lang.Long getNoOfDegradNodes () {
		return noOfDegradNodes;
	}

	/**
	 * Also width 4, written to bytes 92 to 95 directly after noOfModeNodes.
	 */
	public void setNoOfDegradNodes (java.lang.Long noOfDegradNodes) {
		this.noOfDegradNodes = noOfDegradNodes;
	
		byte[] value = FormatZ.format (getNoOfDegradNodes (), 4, this.encoding);
		System.arraycopy (value, 0, this.buffer, 92, 4);
	}

	public java.lang.Long getApiMehMean () {
		return apiMehMean;
	}

	/**
	 * First of eight consecutive 8-byte Z fields covering bytes 96 to 159, each following the same
	 * store-then-format pattern.
	 */
	public void setApiMehMean (java.lang.Long apiMehMean) {
		this.apiMehMean = apiMehMean;
	
		byte[] value = FormatZ.format (getApiMehMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 96, 8);
	}

	public java.lang.Long getMehLockMean () {
		return mehLockMean;
	}

	public void setMehLockMean (java.lang.Long mehLockMean) {
		this.mehLockMean = mehLockMean;
	
		byte[] value = FormatZ.format (getMehLockMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 104, 8);
	}

	public java.lang.Long getMehXmsMean () {
		return mehXmsMean;
	}

	public void setMehXmsMean (java.lang.Long mehXmsMean) {
		this.mehXmsMean = mehXmsMean;
	
		byte[] value = FormatZ.format (getMehXmsMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 112, 8);
	}

	public java.lang.Long getXmsMean () {
		return xmsMean;
	}

	public void setXmsMean (java.lang.Long xmsMean) {
		this.xmsMean = xmsMean;
	
		byte[] value = FormatZ.format (getXmsMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 120, 8);
	}

	public java.lang.Long getXmsApiMean () {
		return xmsApiMean;
	}

	public void setXmsApiMean (java.lang.Long xmsApiMean) {
		this.xmsApiMean = xmsApiMean;
	
		byte[] value = FormatZ.format (getXmsApiMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 128, 8);
	}

	public java.lang.Long getApiSyncMean () {
		return apiSyncMean;
	}

	public void setApiSyncMean (java.lang.Long apiSyncMean) {
		this.apiSyncMean = apiSyncMean;
	
		byte[] value = FormatZ.format (getApiSyncMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 136, 8);
	}

	public java.lang.Long getApiAsyncMean () {
		return apiAsyncMean;
	}

	public void setApiAsyncMean (java.lang.Long apiAsyncMean) {
		this.apiAsyncMean = apiAsyncMean;
	
		byte[] value = FormatZ.format (getApiAsyncMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 144, 8);
	}

	public java.lang.Long getMehUpdMean () {
		return mehUpdMean;
	}

	public void setMehUpdMean (java.lang.Long mehUpdMean) {
		this.mehUpdMean = mehUpdMean;
	
		byte[] value = FormatZ.format (getMehUpdMean (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 152, 8);
	}

	public java.sql.Date getSnapshotDate () {
		return snapshotDate;
	}

	/**
	 * Uses FormatYYMMDDN at width 8 for bytes 160 to 167, the output format named in the FIELDS
	 * entry for offset 160.
	 */
	public void setSnapshotDate (java.sql.Date snapshotDate) {
		this.snapshotDate = snapshotDate;
	
		byte[] value = FormatYYMMDDN.format (getSnapshotDate (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 160, 8);
	}

	public java.sql.Time getSnapshotTime () {
		return snapshotTime;
	}

	/**
	 * Writes the final 8 bytes, 168 to 175, so this is the setter that reaches the end of a
	 * LENGTH-sized buffer.
	 */
	public void setSnapshotTime (java.sql.Time snapshotTime) {
		this.snapshotTime = snapshotTime;
	
		byte[] value = FormatTIME.format (getSnapshotTime (), 8, this.encoding);
		System.arraycopy (value, 0, this.buffer, 168, 8);
	}

	/**
	 * The sort position comes from the index held by the MUS constant of Transaction.SEGMENT_TYPES
	 * rather than from a number kept in this class.
	 */
	protected int getSortOrder () {
		return Transaction.SEGMENT_TYPES.MUS.getIndex ();
	}

	/**
	 * Returns the same MUS constant that getSortOrder takes its index from, so the two methods
	 * always refer to one segment type.
	 */
	public Transaction.SEGMENT_TYPES getSegmentType () {
		return Transaction.SEGMENT_TYPES.MUS;
	}

}
