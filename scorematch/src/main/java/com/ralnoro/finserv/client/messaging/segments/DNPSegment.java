package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * This segment contains the new and old country codes and PS values.
 */
public class DNPSegment extends Segment 
{
	/**
	 * Acronym of the segment
	 */
	public static final String ACRONYM = "DNP";
	
	/**
	 * The segment ID and version string that uniquely identifies the segment.
	 */
	public static final String ID_VERSION = "01600201";
	
	/**
	 * The length of the segment in bytes
	 */
	public static final int LENGTH = 40;
	
	/**
	 * The fields of the segment
	 */
	public static final String[] FIELDS = 
		{
			"0,8,dnp_seg_id_version,$CHAR8.,$CHAR8.",
			"8,3,dnp_new_cntry_code,$CHAR3.,$CHAR3.",
			"11,13,dnp_new_ps,$CHAR13.,$CHAR13.",
			"24,3,dnp_old_cntry_code,$CHAR3.,$CHAR3.",
			"27,13,dnp_old_ps,$CHAR13.,$CHAR13."
		};
	
	//***** Member variables at offset 8 *****//
	
	/**
	 * new country code
	 */
	private String newCntryCode;
	
	/**
	 * new PS value
	 */
	private String newPs;
	
	/**
	 * old country code
	 */
	private String oldCntryCode;
	
	/**
	 * old PS value
	 */
	private String oldPs;
	
	
	/**
	 * Constructor using default encoding
	 */
	public DNPSegment() 
	{
		// Segments built without an explicit encoding use ASCII.
		this(Encoding.ASCII);
	}
	
	/**
	 * Constructor
	 */
	public DNPSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor with given buffer (offset is assumed to be 0)
	 */
	public DNPSegment(byte[] b, Encoding encoding) 
	{
		this(b, 0, encoding);
	}
	
	/**
	 * Constructor with given buffer and offset
	 */
	public DNPSegment(byte[] b, int offset, Encoding encoding)
	{
		// The Segment constructor runs first because each parse step ends in a setter that writes
		// into buffer. b must hold at least offset + 40 bytes, or arraycopy throws
		// IndexOutOfBoundsException. The fields do not overlap, so the parse order has no effect.
		this(encoding);
		
		// Read content of each variable in offset buffer
		parseNewCntryCode(b, offset);
		parseNewPs(b, offset);
		parseOldCntryCode(b, offset);
		parseOldPs(b, offset);
	}
	
	/**
	 * parse new country code
	 */
	private void parseNewCntryCode(byte[] b, int offset) 
	{
		byte[] newCntryCodeBuffer = new byte[3];
		System.arraycopy(b, 8+offset, newCntryCodeBuffer, 0 , 3);
		String newCntryCodeValue = InformatCHAR.parse(newCntryCodeBuffer, encoding);
		setNewCntryCode(newCntryCodeValue);
	}
	
	/**
	 * parse new PS value
	 */
	private void parseNewPs(byte[] b, int offset) 
	{
		byte[] newPsBuffer = new byte[13];
		// The new PS value occupies bytes 11 to 23, right after the 3-byte new country code. The
		// old pair repeats this layout at 24 and 27.
		System.arraycopy(b, 11+offset, newPsBuffer, 0 , 13);
		String newPsValue = InformatCHAR.parse(newPsBuffer, encoding);
		setNewPs(newPsValue);
	}
	
	/**
	 * parse old country code
	 */
	private void parseOldCntryCode(byte[] b, int offset) 
	{
		byte[] oldCntryCodeBuffer = new byte[3];
		System.arraycopy(b, 24+offset, oldCntryCodeBuffer, 0 , 3);
		String oldCntryCodeValue = InformatCHAR.parse(oldCntryCodeBuffer, encoding);
		setOldCntryCode(oldCntryCodeValue);
	}
	
	/**
	 * parse old PS value
	 */
	private void parseOldPs(byte[] b, int offset) 
	{
		byte[] oldPsBuffer = new byte[13];
		System.arraycopy(b, 27+offset, oldPsBuffer, 0 , 13);
		String oldPsValue = InformatCHAR.parse(oldPsBuffer, encoding);
		setOldPs(oldPsValue);
	}
	
	
	/**
	 * Helper method to refresh buffer content
	 */
	@Override
	protected void refreshBuffer() 
	{
		// Re-encodes every member value so bytes 8 to 39 of buffer match the getters.
		setNewCntryCode(newCntryCode);
		setNewPs(newPs);
		setOldCntryCode(oldCntryCode);
		setOldPs(oldPs);
	}
	
	//***** Getter & Setter methods *****//
	
	public String getNewCntryCode() {
		return newCntryCode;
	}
	
	public void setNewCntryCode(String newCntryCode) {
		this.newCntryCode = newCntryCode;		
		
		byte[] newCntryCodeBuffer = FormatCHAR.format(getNewCntryCode(), 3, encoding);
		System.arraycopy(newCntryCodeBuffer, 0, buffer, 8, 3);
	}
	
	public String getNewPs() {
		return newPs;
	}
	
	public void setNewPs(String newPs) {
		this.newPs = newPs;		
		
		byte[] newPsBuffer = FormatCHAR.format(getNewPs(), 13, encoding);
		// Exactly 13 bytes are copied. A longer formatted value is cut off, and a shorter one
		// would make arraycopy throw.
		System.arraycopy(newPsBuffer, 0, buffer, 11, 13);
	}
	
	public String getOldCntryCode() {
		return oldCntryCode;
	}
	
	public void setOldCntryCode(String oldCntryCode) {
		this.oldCntryCode = oldCntryCode;		
		
		byte[] oldCntryCodeBuffer = FormatCHAR.format(getOldCntryCode(), 3, encoding);
		System.arraycopy(oldCntryCodeBuffer, 0, buffer, 24, 3);
	}
	
	public String getOldPs() {
		return oldPs;
	}
	
	public void setOldPs(String oldPs) {
		this.oldPs = oldPs;		
		
		byte[] oldPsBuffer = FormatCHAR.format(getOldPs(), 13, encoding);
		// Bytes 27 to 39 end exactly at LENGTH (40). Any change in width must be mirrored in
		// FIELDS and the parse methods.
		System.arraycopy(oldPsBuffer, 0, buffer, 27, 13);
	}
	
	
	/**
	 * Gets the sort index of the segment type
	 */
	@Override
	protected int getSortOrder() 
	{
		return Transaction.SEGMENT_TYPES.DNP.getIndex();
	}
	
	/**
	 * Gets the segment type
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() 
	{
		return Transaction.SEGMENT_TYPES.DNP;
	}
	
}
