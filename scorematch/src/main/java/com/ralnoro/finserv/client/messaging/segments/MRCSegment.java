/*
 * Maps a fixed 64-byte MRC record between raw bytes and typed Java values. The byte-array
 * constructors first build an empty segment with the chosen encoding. Each private parse method
 * then copies one field's bytes from the source at offset plus the field's position, decodes them
 * with the S370FPIB or CHAR informat, and passes the value to the matching setter. Each setter
 * keeps the decoded value in a field and at once re-encodes it into the inherited buffer at the
 * same position, so fields and buffer stay in step. refreshBuffer repeats every setter to rewrite
 * the buffer from the stored values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

public class MRCSegment extends Segment {

	/**
	 * Passed to the superclass constructor as the segment id and version; bytes 0 to 7 of an input
	 * buffer are never read by this class.
	 */
	public static final String ID_VERSION = "00209300";

	public static final String ACRONYM = "MRC";

	/**
	 * Sum of the field lengths in FIELDS: 8 + 4 + 4 + 8 + 8, then seven 4-byte counters, then 1 +
	 * 3, giving 64. This is also where the last field ends, at offset 61 with length 3.
	 */
	public static final int LENGTH = 64;

	// offset,length,name,formatName,informatName
	public static final String[] FIELDS = {
			"0,8,mrc_seg_id_version,$CHAR8.,$CHAR8.",
			"8,4,mrc_num_element,S370FPIB4.,S370FPIB4.",
			"12,4,mrc_size_element,S370FPIB4.,S370FPIB4.",
			"16,8,mrc_servername,$CHAR8.,$CHAR8.",
			"24,8,mrc_procname,$CHAR8.,$CHAR8.",
			"32,4,mrc_processes_num,S370FPIB4.,S370FPIB4.",
			"36,4,mrc_queue_size,S370FPIB4.,S370FPIB4.",
			"40,4,mrc_clients_num,S370FPIB4.,S370FPIB4.",
			"44,4,mrc_verbose_set,S370FPIB4.,S370FPIB4.",
			"48,4,mrc_loadbal_set,S370FPIB4.,S370FPIB4.",
			"52,4,mrc_active_trans,S370FPIB4.,S370FPIB4.",
			"56,4,mrc_queued_trans,S370FPIB4.,S370FPIB4.",
			"60,1,mrc_server_status,S370FPIB1.,S370FPIB1.",
			"61,3,mrc_reserved,$CHAR3.,$CHAR3." };

	/**
	 * InformatS370FPIB.parse returns Double, so every binary counter here is stored as Double, and
	 * the same type is handed back to FormatS370FPIB when writing.
	 */
	private Double numElement;

	private Double sizeElement;

	private String servername;

	private String procname;

	private Double processesNum;

	private Double queueSize;

	private Double clientsNum;

	private Double verboseSet;

	private Double loadbalSet;

	private Double activeTrans;

	private Double queuedTrans;

	/**
	 * Only one byte wide, at offset 60, unlike the other binary counters, which take four bytes
	 * each.
	 */
	private Double serverStatus;

	private String reserved;

	/**
	 * Default constructor
	 */
	public MRCSegment() {
		// Without an explicit encoding, character fields are encoded and decoded as ASCII.
		this(Encoding.ASCII);
	}

	/**
	 * Creates an empty segment
	 * 
	 * @param encoding
	 *            encoding to use for character data
	 */
	public MRCSegment(Encoding encoding) {
		// The superclass receives the fixed id, acronym and length. The setters write into its
		// buffer and read its encoding, so this must run before any of them.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public MRCSegment(byte[] buffer, Encoding encoding) {
		// Parses a record that starts at the first byte of buffer.
		this(buffer, 0, encoding);
	}

	public MRCSegment(byte[] buffer, int offset, Encoding encoding) {
		// Must come first, because it sets up the encoding and destination buffer that the parse
		// methods and setters use. The source array must hold at least offset + 64 bytes, or
		// System.arraycopy throws IndexOutOfBoundsException at the first field that runs past its
		// end.
		this(encoding);

		// Each parse reads from offset plus the field position, but each setter writes to the
		// field position alone. For a record at offset 100, numElement is read from bytes 108 to
		// 111 and stored at bytes 8 to 11 of this segment's own buffer.
		parseNumElement(buffer, offset);
		parseSizeElement(buffer, offset);
		parseServername(buffer, offset);
		parseProcname(buffer, offset);
		parseProcessesNum(buffer, offset);
		parseQueueSize(buffer, offset);
		parseClientsNum(buffer, offset);
		parseVerboseSet(buffer, offset);
		parseLoadbalSet(buffer, offset);
		parseActiveTrans(buffer, offset);
		parseQueuedTrans(buffer, offset);
		parseServerStatus(buffer, offset);
		parseReserved(buffer, offset);

	}

	/**
	 * The offset 8 and width 4 here, and again in setNumElement, repeat the mrc_num_element row of
	 * FIELDS. Changing the layout means editing the table, the parse method and the setter
	 * together.
	 */
	private void parseNumElement(byte[] buffer, int offset) {
		// The bytes are copied into an array of their own because InformatS370FPIB.parse is given
		// only an array, with no position or length.
		byte[] input = new byte[4];
		System.arraycopy(buffer, 8 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setNumElement(value);
	}

	private void parseSizeElement(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 12 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setSizeElement(value);
	}

	private void parseServername(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 16 + offset, input, 0, 8);
		// Uses the encoding chosen at construction, the same one setServername uses to write the
		// bytes back.
		String value = InformatCHAR.parse(input, encoding);
		this.setServername(value);
	}

	private void parseProcname(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 24 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		this.setProcname(value);
	}

	private void parseProcessesNum(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 32 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setProcessesNum(value);
	}

	private void parseQueueSize(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 36 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setQueueSize(value);
	}

	private void parseClientsNum(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 40 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setClientsNum(value);
	}

	private void parseVerboseSet(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 44 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setVerboseSet(value);
	}

	private void parseLoadbalSet(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 48 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setLoadbalSet(value);
	}

	private void parseActiveTrans(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 52 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setActiveTrans(value);
	}

	private void parseQueuedTrans(byte[] buffer, int offset) {
		byte[] input = new byte[4];
		System.arraycopy(buffer, 56 + offset, input, 0, 4);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setQueuedTrans(value);
	}

	private void parseServerStatus(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		// The informat receives only this one-byte array, with no separate width argument.
		System.arraycopy(buffer, 60 + offset, input, 0, 1);
		Double value = com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB
				.parse(input);
		this.setServerStatus(value);
	}

	private void parseReserved(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		// Bytes 61 to 63 are the last three of the 64-byte record.
		System.arraycopy(buffer, 61 + offset, input, 0, 3);
		String value = InformatCHAR.parse(input, encoding);
		this.setReserved(value);
	}

	@Override
	protected void refreshBuffer() {
		// The thirteen setters cover bytes 8 to 63 in disjoint ranges, so their order does not
		// change the result; bytes 0 to 7 are left as they are.
		setNumElement(numElement);
		setSizeElement(sizeElement);
		setServername(servername);
		setProcname(procname);
		setProcessesNum(processesNum);
		setQueueSize(queueSize);
		setClientsNum(clientsNum);
		setVerboseSet(verboseSet);
		setLoadbalSet(loadbalSet);
		setActiveTrans(activeTrans);
		setQueuedTrans(queuedTrans);
		setServerStatus(serverStatus);
		setReserved(reserved);
	}

	/**
	 * @return the numElement
	 */
	public Double getNumElement() {
		return numElement;
	}

	/**
	 * @param numElement
	 *            the numElement to set
	 */
	public void setNumElement(Double numElement) {
		// The field is assigned first because the format call reads it back through getNumElement.
		this.numElement = numElement;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getNumElement(), 4);
		// Writes at position 8 of this segment's own buffer, never at a source offset, and takes
		// exactly four bytes from the formatted array.
		System.arraycopy(value, 0, buffer, 8, 4);
	}

	/**
	 * @return the sizeElement
	 */
	public Double getSizeElement() {
		return sizeElement;
	}

	/**
	 * @param sizeElement
	 *            the sizeElement to set
	 */
	public void setSizeElement(Double sizeElement) {
		this.sizeElement = sizeElement;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getSizeElement(), 4);
		System.arraycopy(value, 0, buffer, 12, 4);
	}

	/**
	 * @return the servername
	 */
	public String getServername() {
		return servername;
	}

	/**
	 * @param servername
	 *            the servername to set
	 */
	public void setServername(String servername) {
		this.servername = servername;
		// FormatCHAR is asked for an eight-byte image of the name, and the copy assumes the result
		// holds at least eight bytes.
		byte[] value = FormatCHAR.format(getServername(), 8, encoding);
		System.arraycopy(value, 0, buffer, 16, 8);
	}

	/**
	 * @return the procname
	 */
	public String getProcname() {
		return procname;
	}

	/**
	 * @param procname
	 *            the procname to set
	 */
	public void setProcname(String procname) {
		this.procname = procname;
		byte[] value = FormatCHAR.format(getProcname(), 8, encoding);
		System.arraycopy(value, 0, buffer, 24, 8);
	}

	/**
	 * @return the processesNum
	 */
	public Double getProcessesNum() {
		return processesNum;
	}

	/**
	 * @param processesNum
	 *            the processesNum to set
	 */
	public void setProcessesNum(Double processesNum) {
		this.processesNum = processesNum;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getProcessesNum(), 4);
		System.arraycopy(value, 0, buffer, 32, 4);
	}

	/**
	 * @return the queueSize
	 */
	public Double getQueueSize() {
		return queueSize;
	}

	/**
	 * @param queueSize
	 *            the queueSize to set
	 */
	public void setQueueSize(Double queueSize) {
		this.queueSize = queueSize;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getQueueSize(), 4);
		System.arraycopy(value, 0, buffer, 36, 4);
	}

	/**
	 * @return the clientsNum
	 */
	public Double getClientsNum() {
		return clientsNum;
	}

	/**
	 * @param clientsNum
	 *            the clientsNum to set
	 */
	public void setClientsNum(Double clientsNum) {
		this.clientsNum = clientsNum;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getClientsNum(), 4);
		System.arraycopy(value, 0, buffer, 40, 4);
	}

	/**
	 * @return the verboseSet
	 */
	public Double getVerboseSet() {
		return verboseSet;
	}

	/**
	 * @param verboseSet
	 *            the verboseSet to set
	 */
	public void setVerboseSet(Double verboseSet) {
		this.verboseSet = verboseSet;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getVerboseSet(), 4);
		System.arraycopy(value, 0, buffer, 44, 4);
	}

	/**
	 * @return the loadbalSet
	 */
	public Double getLoadbalSet() {
		return loadbalSet;
	}

	/**
	 * @param loadbalSet
	 *            the loadbalSet to set
	 */
	public void setLoadbalSet(Double loadbalSet) {
		this.loadbalSet = loadbalSet;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getLoadbalSet(), 4);
		System.arraycopy(value, 0, buffer, 48, 4);
	}

	/**
	 * @return the activeTrans
	 */
	public Double getActiveTrans() {
		return activeTrans;
	}

	/**
	 * @param activeTrans
	 *            the activeTrans to set
	 */
	public void setActiveTrans(Double activeTrans) {
		this.activeTrans = activeTrans;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getActiveTrans(), 4);
		System.arraycopy(value, 0, buffer, 52, 4);
	}

	/**
	 * @return the queuedTrans
	 */
	public Double getQueuedTrans() {
		return queuedTrans;
	}

	/**
	 * @param queuedTrans
	 *            the queuedTrans to set
	 */
	public void setQueuedTrans(Double queuedTrans) {
		this.queuedTrans = queuedTrans;
		byte[] value = com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB
				.format(getQueuedTrans(), 4);
		System.arraycopy(value, 0, buffer, 56, 4);
	}

	/**
	 * @return the serverStatus
	 */
	public Double getServerStatus() {
		return serverStatus;
	}

	/**
	 * @param serverStatus
	 *            the serverStatus to set
	 */
	public void setServerStatus(Double serverStatus) {
		this.serverStatus = serverStatus;
		// Formatted to a single byte to fit the one-byte slot at position 60.
		byte[] value = FormatS370FPIB
				.format(getServerStatus(), 1);
		System.arraycopy(value, 0, buffer, 60, 1);
	}

	/**
	 * @return the reserved
	 */
	public String getReserved() {
		return reserved;
	}

	/**
	 * @param reserved
	 *            the reserved to set
	 */
	public void setReserved(String reserved) {
		this.reserved = reserved;
		// Three bytes at position 61 fill the record out to its 64-byte LENGTH.
		byte[] value = FormatCHAR.format(getReserved(), 3, encoding);
		System.arraycopy(value, 0, buffer, 61, 3);
	}

	@Override
	protected int getSortOrder() {
		// The sort key is the index of the MRC entry in Transaction.SEGMENT_TYPES, so this
		// segment's ordering follows that entry.
		return Transaction.SEGMENT_TYPES.MRC.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// Uses the same SEGMENT_TYPES entry as getSortOrder, so the reported type and the sort
		// position stay consistent.
		return Transaction.SEGMENT_TYPES.MRC;
	}

}
