package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * This segment contains the card type and the reissue type.
 */
public class DNRSegment extends Segment 
{
	/**
	 * Acronym of the segment
	 */
	public static final String ACRONYM = "DNR";
	
	/**
	 * The segment ID and version string that uniquely identifies the segment.
	 */
	public static final String ID_VERSION = "01600501";
	
	/**
	 * The length of the segment in bytes
	 */
	public static final int LENGTH = 13;
	
	/**
	 * The fields of the segment
	 */
	public static final String[] FIELDS = 
		{
			"0,8,dnr_seg_id_version,$CHAR8.,$CHAR8.",
			"8,3,dnr_card_type,$CHAR3.,$CHAR3.",
			"11,2,dnr_reissue_type,$CHAR2.,$CHAR2."
		};
	
	//***** Member variables at offset 8 *****//
	
	/**
	 * card type
	 */
	private String cardType;
	
	/**
	 * reissue type
	 */
	private String reissueType;
	
	
	/**
	 * Constructor using default encoding
	 */
	public DNRSegment() 
	{
		// Segments built without an explicit encoding use ASCII.
		this(Encoding.ASCII);
	}
	
	/**
	 * Constructor
	 */
	public DNRSegment(Encoding encoding)
	{
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor with given buffer (offset is assumed to be 0)
	 */
	public DNRSegment(byte[] b, Encoding encoding) 
	{
		this(b, 0, encoding);
	}
	
	/**
	 * Constructor with given buffer and offset
	 */
	public DNRSegment(byte[] b, int offset, Encoding encoding)
	{
		// The Segment constructor runs first because both parse steps end in setters that write
		// into buffer. b must hold at least offset + 13 bytes, or arraycopy throws
		// IndexOutOfBoundsException.
		this(encoding);
		
		// Read content of each variable in offset buffer
		parseCardType(b, offset);
		parseReissueType(b, offset);
	}
	
	/**
	 * parse card type
	 */
	private void parseCardType(byte[] b, int offset) 
	{
		byte[] cardTypeBuffer = new byte[3];
		// The card type is read from segment bytes 8 to 10, shifted by the caller's offset.
		System.arraycopy(b, 8+offset, cardTypeBuffer, 0 , 3);
		String cardTypeValue = InformatCHAR.parse(cardTypeBuffer, encoding);
		setCardType(cardTypeValue);
	}
	
	/**
	 * parse reissue type
	 */
	private void parseReissueType(byte[] b, int offset) 
	{
		byte[] reissueTypeBuffer = new byte[2];
		System.arraycopy(b, 11+offset, reissueTypeBuffer, 0 , 2);
		String reissueTypeValue = InformatCHAR.parse(reissueTypeBuffer, encoding);
		setReissueType(reissueTypeValue);
	}
	
	
	/**
	 * Helper method to refresh buffer content
	 */
	@Override
	protected void refreshBuffer() 
	{
		// Re-encodes both member values so bytes 8 to 12 of buffer match the getters.
		setCardType(cardType);
		setReissueType(reissueType);
	}
	
	//***** Getter & Setter methods *****//
	
	public String getCardType() {
		return cardType;
	}
	
	public void setCardType(String cardType) {
		this.cardType = cardType;		
		
		byte[] cardTypeBuffer = FormatCHAR.format(getCardType(), 3, encoding);
		System.arraycopy(cardTypeBuffer, 0, buffer, 8, 3);
	}
	
	public String getReissueType() {
		return reissueType;
	}
	
	public void setReissueType(String reissueType) {
		this.reissueType = reissueType;		
		
		byte[] reissueTypeBuffer = FormatCHAR.format(getReissueType(), 2, encoding);
		// Bytes 11 and 12 end exactly at LENGTH (13). The positions here, in parseReissueType and
		// in FIELDS must change together.
		System.arraycopy(reissueTypeBuffer, 0, buffer, 11, 2);
	}
	
	
	/**
	 * Gets the sort index of the segment type
	 */
	@Override
	protected int getSortOrder() 
	{
		return Transaction.SEGMENT_TYPES.DNR.getIndex();
	}
	
	/**
	 * Gets the segment type
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() 
	{
		return Transaction.SEGMENT_TYPES.DNR;
	}
	
}
