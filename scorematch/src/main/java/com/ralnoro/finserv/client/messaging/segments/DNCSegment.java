package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * This segment contains new and old credit limit data and temporary limit change information.
 */
public class DNCSegment extends Segment 
{
	/**
	 * Acronym of the segment
	 */
	public static final String ACRONYM = "DNC";
	
	/**
	 * The segment ID and version string that uniquely identifies the segment.
	 */
	public static final String ID_VERSION = "01600301";
	
	/**
	 * The length of the segment in bytes
	 */
	public static final int LENGTH = 61;
	
	/**
	 * The fields of the segment
	 */
	public static final String[] FIELDS = 
		{
			"0,8,dnc_seg_id_version,$CHAR8.,$CHAR8.",
			"8,22,dnc_new_limit,E22.,E22.",
			"30,22,dnc_old_limit,E22.,E22.",
			"52,1,dnc_tmp_chg_ind,$CHAR1.,$CHAR1.",
			"53,8,dnc_tmp_chg_exp_dt,YYMMDDN8.,YYMMDD8."
		};
	
	//***** Member variables at offset 8 *****//
	
	/**
	 * new credit limit
	 */
	private Double newLimit;
	
	/**
	 * old credit limit
	 */
	private Double oldLimit;
	
	/**
	 * temporary limit change indicator
	 */
	private String tmpChgInd;
	
	/**
	 * temporary limit change expiration date
	 */
	private Date tmpChgExpDt;
	
	
	/**
	 * Constructor using default encoding
	 */
	public DNCSegment() 
	{
		// Segments built without an explicit encoding use ASCII.
		this(Encoding.ASCII);
	}
	
	/**
	 * Constructor
	 */
	public DNCSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor with given buffer (offset is assumed to be 0)
	 */
	public DNCSegment(byte[] b, Encoding encoding) 
	{
		this(b, 0, encoding);
	}
	
	/**
	 * Constructor with given buffer and offset
	 */
	public DNCSegment(byte[] b, int offset, Encoding encoding)
	{
		// The Segment constructor runs before the parse steps because their setters write into
		// buffer. b must hold at least offset + 61 bytes, or arraycopy throws
		// IndexOutOfBoundsException.
		this(encoding);
		
		// Read content of each variable in offset buffer
		parseNewLimit(b, offset);
		parseOldLimit(b, offset);
		parseTmpChgInd(b, offset);
		parseTmpChgExpDt(b, offset);
	}
	
	/**
	 * parse new credit limit
	 */
	private void parseNewLimit(byte[] b, int offset) 
	{
		byte[] newLimitBuffer = new byte[22];
		// Both limits are 22-byte E-format fields, the new one at bytes 8 to 29 and the old one at
		// 30 to 51. InformatE turns the bytes into a Double.
		System.arraycopy(b, 8+offset, newLimitBuffer, 0 , 22);
		Double newLimitValue = InformatE.parse(newLimitBuffer, encoding);
		setNewLimit(newLimitValue);
	}
	
	/**
	 * parse old credit limit
	 */
	private void parseOldLimit(byte[] b, int offset) 
	{
		byte[] oldLimitBuffer = new byte[22];
		System.arraycopy(b, 30+offset, oldLimitBuffer, 0 , 22);
		Double oldLimitValue = InformatE.parse(oldLimitBuffer, encoding);
		setOldLimit(oldLimitValue);
	}
	
	/**
	 * parse temporary limit change indicator
	 */
	private void parseTmpChgInd(byte[] b, int offset) 
	{
		byte[] tmpChgIndBuffer = new byte[1];
		System.arraycopy(b, 52+offset, tmpChgIndBuffer, 0 , 1);
		String tmpChgIndValue = InformatCHAR.parse(tmpChgIndBuffer, encoding);
		setTmpChgInd(tmpChgIndValue);
	}
	
	/**
	 * parse temporary limit change expiration date
	 */
	private void parseTmpChgExpDt(byte[] b, int offset) 
	{
		byte[] tmpChgExpDtBuffer = new byte[8];
		System.arraycopy(b, 53+offset, tmpChgExpDtBuffer, 0 , 8);
		// The date is read with the YYMMDD informat but written by setTmpChgExpDt with YYMMDDN.
		// This matches the informat and format pair listed for this field in FIELDS.
		Date tmpChgExpDtValue = InformatYYMMDD.parse(tmpChgExpDtBuffer, encoding);
		setTmpChgExpDt(tmpChgExpDtValue);
	}
	
	
	/**
	 * Helper method to refresh buffer content
	 */
	@Override
	protected void refreshBuffer() 
	{
		// Re-encodes every member value so bytes 8 to 60 of buffer match the getters.
		setNewLimit(newLimit);
		setOldLimit(oldLimit);
		setTmpChgInd(tmpChgInd);
		setTmpChgExpDt(tmpChgExpDt);
	}
	
	//***** Getter & Setter methods *****//
	
	public Double getNewLimit() {
		return newLimit;
	}
	
	public void setNewLimit(Double newLimit) {
		this.newLimit = newLimit;		
		
		// Exactly 22 bytes are copied, so a shorter formatted result would make arraycopy throw.
		byte[] newLimitBuffer = FormatE.format(getNewLimit(), 22, encoding);
		System.arraycopy(newLimitBuffer, 0, buffer, 8, 22);
	}
	
	public Double getOldLimit() {
		return oldLimit;
	}
	
	public void setOldLimit(Double oldLimit) {
		this.oldLimit = oldLimit;		
		
		byte[] oldLimitBuffer = FormatE.format(getOldLimit(), 22, encoding);
		System.arraycopy(oldLimitBuffer, 0, buffer, 30, 22);
	}
	
	public String getTmpChgInd() {
		return tmpChgInd;
	}
	
	public void setTmpChgInd(String tmpChgInd) {
		this.tmpChgInd = tmpChgInd;		
		
		byte[] tmpChgIndBuffer = FormatCHAR.format(getTmpChgInd(), 1, encoding);
		System.arraycopy(tmpChgIndBuffer, 0, buffer, 52, 1);
	}
	
	public Date getTmpChgExpDt() {
		return tmpChgExpDt;
	}
	
	public void setTmpChgExpDt(Date tmpChgExpDt) {
		this.tmpChgExpDt = tmpChgExpDt;		
		
		byte[] tmpChgExpDtBuffer = FormatYYMMDDN.format(getTmpChgExpDt(), 8, encoding);
		// Bytes 53 to 60 end exactly at LENGTH (61). Moving this field means changing FIELDS and
		// parseTmpChgExpDt too.
		System.arraycopy(tmpChgExpDtBuffer, 0, buffer, 53, 8);
	}
	
	
	/**
	 * Gets the sort index of the segment type
	 */
	@Override
	protected int getSortOrder() 
	{
		return Transaction.SEGMENT_TYPES.DNC.getIndex();
	}
	
	/**
	 * Gets the segment type
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() 
	{
		return Transaction.SEGMENT_TYPES.DNC;
	}
	
}
