package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * This segment contains the last active date and the new and old activity flags.
 */
public class DNOSegment extends Segment 
{
	/**
	 * Acronym of the segment
	 */
	public static final String ACRONYM = "DNO";
	
	/**
	 * The segment ID and version string that uniquely identifies the segment.
	 */
	public static final String ID_VERSION = "01600701";
	
	/**
	 * The length of the segment in bytes
	 */
	public static final int LENGTH = 18;
	
	/**
	 * The fields of the segment
	 */
	public static final String[] FIELDS = 
		{
			"0,8,dno_seg_id_version,$CHAR8.,$CHAR8.",
			"8,8,dno_last_active_date,$CHAR8.,$CHAR8.",
			"16,1,dno_new_act_flag,$CHAR1.,$CHAR1.",
			"17,1,dno_old_act_flag,$CHAR1.,$CHAR1."
		};
	
	//***** Member variables at offset 8 *****//
	
	/**
	 * last active date
	 */
	private String lastActiveDate;
	
	/**
	 * new activity flag
	 */
	private String newActFlag;
	
	/**
	 * old activity flag
	 */
	private String oldActFlag;
	
	
	/**
	 * Constructor using default encoding
	 */
	public DNOSegment() 
	{
		// Segments built without an explicit encoding use ASCII.
		this(Encoding.ASCII);
	}
	
	/**
	 * Constructor
	 */
	public DNOSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor with given buffer (offset is assumed to be 0)
	 */
	public DNOSegment(byte[] b, Encoding encoding) 
	{
		this(b, 0, encoding);
	}
	
	/**
	 * Constructor with given buffer and offset
	 */
	public DNOSegment(byte[] b, int offset, Encoding encoding)
	{
		// The Segment constructor runs first because every parse step ends in a setter that writes
		// into buffer. b must hold at least offset + 18 bytes, or arraycopy throws
		// IndexOutOfBoundsException.
		this(encoding);
		
		// Read content of each variable in offset buffer
		parseLastActiveDate(b, offset);
		parseNewActFlag(b, offset);
		parseOldActFlag(b, offset);
	}
	
	/**
	 * parse last active date
	 */
	private void parseLastActiveDate(byte[] b, int offset) 
	{
		byte[] lastActiveDateBuffer = new byte[8];
		// The last active date is kept as 8 characters of text at bytes 8 to 15. It is not
		// converted to a date.
		System.arraycopy(b, 8+offset, lastActiveDateBuffer, 0 , 8);
		String lastActiveDateValue = InformatCHAR.parse(lastActiveDateBuffer, encoding);
		setLastActiveDate(lastActiveDateValue);
	}
	
	/**
	 * parse new activity flag
	 */
	private void parseNewActFlag(byte[] b, int offset) 
	{
		byte[] newActFlagBuffer = new byte[1];
		System.arraycopy(b, 16+offset, newActFlagBuffer, 0 , 1);
		String newActFlagValue = InformatCHAR.parse(newActFlagBuffer, encoding);
		setNewActFlag(newActFlagValue);
	}
	
	/**
	 * parse old activity flag
	 */
	private void parseOldActFlag(byte[] b, int offset) 
	{
		byte[] oldActFlagBuffer = new byte[1];
		System.arraycopy(b, 17+offset, oldActFlagBuffer, 0 , 1);
		String oldActFlagValue = InformatCHAR.parse(oldActFlagBuffer, encoding);
		setOldActFlag(oldActFlagValue);
	}
	
	
	/**
	 * Helper method to refresh buffer content
	 */
	@Override
	protected void refreshBuffer() 
	{
		// Re-encodes all three member values so bytes 8 to 17 of buffer match the getters.
		setLastActiveDate(lastActiveDate);
		setNewActFlag(newActFlag);
		setOldActFlag(oldActFlag);
	}
	
	//***** Getter & Setter methods *****//
	
	public String getLastActiveDate() {
		return lastActiveDate;
	}
	
	public void setLastActiveDate(String lastActiveDate) {
		this.lastActiveDate = lastActiveDate;		
		
		byte[] lastActiveDateBuffer = FormatCHAR.format(getLastActiveDate(), 8, encoding);
		// The position has no caller offset because buffer starts at this segment's ID.
		System.arraycopy(lastActiveDateBuffer, 0, buffer, 8, 8);
	}
	
	public String getNewActFlag() {
		return newActFlag;
	}
	
	public void setNewActFlag(String newActFlag) {
		this.newActFlag = newActFlag;		
		
		byte[] newActFlagBuffer = FormatCHAR.format(getNewActFlag(), 1, encoding);
		System.arraycopy(newActFlagBuffer, 0, buffer, 16, 1);
	}
	
	public String getOldActFlag() {
		return oldActFlag;
	}
	
	public void setOldActFlag(String oldActFlag) {
		this.oldActFlag = oldActFlag;		
		
		byte[] oldActFlagBuffer = FormatCHAR.format(getOldActFlag(), 1, encoding);
		// Byte 17 is the last byte of the 18-byte segment. Resizing a field means moving every
		// later position here, in the parse methods and in FIELDS.
		System.arraycopy(oldActFlagBuffer, 0, buffer, 17, 1);
	}
	
	
	/**
	 * Gets the sort index of the segment type
	 */
	@Override
	protected int getSortOrder() 
	{
		return Transaction.SEGMENT_TYPES.DNO.getIndex();
	}
	
	/**
	 * Gets the segment type
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() 
	{
		return Transaction.SEGMENT_TYPES.DNO;
	}
	
}
