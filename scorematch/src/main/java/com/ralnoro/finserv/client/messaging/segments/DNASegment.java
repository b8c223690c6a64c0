package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * This segment contains new and previous addressing data (city, state, country and postal code) and the source of the
 * previous address change.
 */
public class DNASegment extends Segment 
{
	/**
	 * Acronym of the segment
	 */
	public static final String ACRONYM = "DNA";
	
	/**
	 * The segment ID and version string that uniquely identifies the segment.
	 */
	public static final String ID_VERSION = "01600101";
	
	/**
	 * The length of the segment in bytes
	 */
	public static final int LENGTH = 79;
	
	/**
	 * The fields of the segment
	 */
	public static final String[] FIELDS = 
		{
			"0,8,dna_seg_id_version,$CHAR8.,$CHAR8.",
			"8,20,dna_new_city,$CHAR20.,$CHAR20.",
			"28,20,dna_old_city,$CHAR20.,$CHAR20.",
			"48,3,dna_new_state,$CHAR3.,$CHAR3.",
			"51,3,dna_old_state,$CHAR3.,$CHAR3.",
			"54,3,dna_new_cntry,$CHAR3.,$CHAR3.",
			"57,3,dna_old_cntry,$CHAR3.,$CHAR3.",
			"60,9,dna_new_post_code,$CHAR9.,$CHAR9.",
			"69,9,dna_old_post_code,$CHAR9.,$CHAR9.",
			"78,1,dna_prev_change_src,$CHAR1.,$CHAR1."
		};
	
	//***** Member variables at offset 8 *****//
	
	/**
	 * new city
	 */
	private String newCity;
	
	/**
	 * old city
	 */
	private String oldCity;
	
	/**
	 * new state
	 */
	private String newState;
	
	/**
	 * old state
	 */
	private String oldState;
	
	/**
	 * new country code
	 */
	private String newCntry;
	
	/**
	 * old country code
	 */
	private String oldCntry;
	
	/**
	 * new postal code
	 */
	private String newPostCode;
	
	/**
	 * old postal code
	 */
	private String oldPostCode;
	
	/**
	 * previous address change source
	 */
	private String prevChangeSrc;
	
	
	/**
	 * Constructor using default encoding
	 */
	public DNASegment() 
	{
		// Segments built without an explicit encoding read and write their text fields as ASCII.
		this(Encoding.ASCII);
	}
	
	/**
	 * Constructor
	 */
	public DNASegment(Encoding encoding)
	{
		// Fixes the segment ID, acronym and 79-byte length. Every setter writes into buffer at
		// fixed positions from 8 to 78.
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}
	
	/**
	 * Constructor with given buffer (offset is assumed to be 0)
	 */
	public DNASegment(byte[] b, Encoding encoding) 
	{
		this(b, 0, encoding);
	}
	
	/**
	 * Constructor with given buffer and offset
	 */
	public DNASegment(byte[] b, int offset, Encoding encoding)
	{
		// Each parse step ends in a setter that writes into buffer, so the Segment constructor
		// must run first. Bytes 0 to 7 of b (the ID and version) are not read. b must hold at
		// least offset + 79 bytes; for offset 100 that is 179, otherwise arraycopy throws
		// IndexOutOfBoundsException.
		this(encoding);
		
		// Read content of each variable in offset buffer
		parseNewCity(b, offset);
		// No two fields overlap, so the order of these parse steps does not change the result.
		parseOldCity(b, offset);
		parseNewState(b, offset);
		parseOldState(b, offset);
		parseNewCntry(b, offset);
		parseOldCntry(b, offset);
		parseNewPostCode(b, offset);
		parseOldPostCode(b, offset);
		parsePrevChangeSrc(b, offset);
	}
	
	/**
	 * parse new city
	 */
	private void parseNewCity(byte[] b, int offset) 
	{
		byte[] newCityBuffer = new byte[20];
		// The source position is the field position from FIELDS plus the caller's offset. The new
		// city occupies segment bytes 8 to 27.
		System.arraycopy(b, 8+offset, newCityBuffer, 0 , 20);
		String newCityValue = InformatCHAR.parse(newCityBuffer, encoding);
		// Going through the setter stores the value and also re-encodes it into this segment's own
		// buffer with this segment's encoding.
		setNewCity(newCityValue);
	}
	
	/**
	 * parse old city
	 */
	private void parseOldCity(byte[] b, int offset) 
	{
		byte[] oldCityBuffer = new byte[20];
		System.arraycopy(b, 28+offset, oldCityBuffer, 0 , 20);
		String oldCityValue = InformatCHAR.parse(oldCityBuffer, encoding);
		setOldCity(oldCityValue);
	}
	
	/**
	 * parse new state
	 */
	private void parseNewState(byte[] b, int offset) 
	{
		byte[] newStateBuffer = new byte[3];
		System.arraycopy(b, 48+offset, newStateBuffer, 0 , 3);
		String newStateValue = InformatCHAR.parse(newStateBuffer, encoding);
		setNewState(newStateValue);
	}
	
	/**
	 * parse old state
	 */
	private void parseOldState(byte[] b, int offset) 
	{
		byte[] oldStateBuffer = new byte[3];
		System.arraycopy(b, 51+offset, oldStateBuffer, 0 , 3);
		String oldStateValue = InformatCHAR.parse(oldStateBuffer, encoding);
		setOldState(oldStateValue);
	}
	
	/**
	 * parse new country
	 */
	private void parseNewCntry(byte[] b, int offset) 
	{
		byte[] newCntryBuffer = new byte[3];
		System.arraycopy(b, 54+offset, newCntryBuffer, 0 , 3);
		String newCntryValue = InformatCHAR.parse(newCntryBuffer, encoding);
		setNewCntry(newCntryValue);
	}
	
	/**
	 * parse old country
	 */
	private void parseOldCntry(byte[] b, int offset) 
	{
		byte[] oldCntryBuffer = new byte[3];
		System.arraycopy(b, 57+offset, oldCntryBuffer, 0 , 3);
		String oldCntryValue = InformatCHAR.parse(oldCntryBuffer, encoding);
		setOldCntry(oldCntryValue);
	}
	
	/**
	 * parse new postal code
	 */
	private void parseNewPostCode(byte[] b, int offset) 
	{
		byte[] newPostCodeBuffer = new byte[9];
		System.arraycopy(b, 60+offset, newPostCodeBuffer, 0 , 9);
		String newPostCodeValue = InformatCHAR.parse(newPostCodeBuffer, encoding);
		setNewPostCode(newPostCodeValue);
	}
	
	/**
	 * parse old postal code
	 */
	private void parseOldPostCode(byte[] b, int offset) 
	{
		byte[] oldPostCodeBuffer = new byte[9];
		System.arraycopy(b, 69+offset, oldPostCodeBuffer, 0 , 9);
		String oldPostCodeValue = InformatCHAR.parse(oldPostCodeBuffer, encoding);
		setOldPostCode(oldPostCodeValue);
	}
	
	/**
	 * parse previous address change source
	 */
	private void parsePrevChangeSrc(byte[] b, int offset) 
	{
		byte[] prevChangeSrcBuffer = new byte[1];
		// Byte 78 is the last byte of the 79-byte segment.
		System.arraycopy(b, 78+offset, prevChangeSrcBuffer, 0 , 1);
		String prevChangeSrcValue = InformatCHAR.parse(prevChangeSrcBuffer, encoding);
		setPrevChangeSrc(prevChangeSrcValue);
	}
	
	
	/**
	 * Helper method to refresh buffer content
	 */
	@Override
	protected void refreshBuffer() 
	{
		// Re-encodes every member value so bytes 8 to 78 of buffer match what the getters return.
		setNewCity(newCity);
		setOldCity(oldCity);
		setNewState(newState);
		setOldState(oldState);
		setNewCntry(newCntry);
		setOldCntry(oldCntry);
		setNewPostCode(newPostCode);
		setOldPostCode(oldPostCode);
		setPrevChangeSrc(prevChangeSrc);
	}
	
	//***** Getter & Setter methods *****//
	
	public String getNewCity() {
		return newCity;
	}
	
	public void setNewCity(String newCity) {
		this.newCity = newCity;		
		
		// Exactly 20 bytes are copied, so a longer formatted result is cut off. A shorter one
		// would make arraycopy throw.
		byte[] newCityBuffer = FormatCHAR.format(getNewCity(), 20, encoding);
		// The target position carries no extra offset because buffer holds this segment alone,
		// starting at its ID.
		System.arraycopy(newCityBuffer, 0, buffer, 8, 20);
	}
	
	public String getOldCity() {
		return oldCity;
	}
	
	public void setOldCity(String oldCity) {
		this.oldCity = oldCity;		
		
		byte[] oldCityBuffer = FormatCHAR.format(getOldCity(), 20, encoding);
		System.arraycopy(oldCityBuffer, 0, buffer, 28, 20);
	}
	
	public String getNewState() {
		return newState;
	}
	
	public void setNewState(String newState) {
		this.newState = newState;		
		
		byte[] newStateBuffer = FormatCHAR.format(getNewState(), 3, encoding);
		System.arraycopy(newStateBuffer, 0, buffer, 48, 3);
	}
	
	public String getOldState() {
		return oldState;
	}
	
	public void setOldState(String oldState) {
		this.oldState = oldState;		
		
		byte[] oldStateBuffer = FormatCHAR.format(getOldState(), 3, encoding);
		System.arraycopy(oldStateBuffer, 0, buffer, 51, 3);
	}
	
	public String getNewCntry() {
		return newCntry;
	}
	
	public void setNewCntry(String newCntry) {
		this.newCntry = newCntry;		
		
		byte[] newCntryBuffer = FormatCHAR.format(getNewCntry(), 3, encoding);
		System.arraycopy(newCntryBuffer, 0, buffer, 54, 3);
	}
	
	public String getOldCntry() {
		return oldCntry;
	}
	
	public void setOldCntry(String oldCntry) {
		this.oldCntry = oldCntry;		
		
		byte[] oldCntryBuffer = FormatCHAR.format(getOldCntry(), 3, encoding);
		System.arraycopy(oldCntryBuffer, 0, buffer, 57, 3);
	}
	
	public String getNewPostCode() {
		return newPostCode;
	}
	
	public void setNewPostCode(String newPostCode) {
		this.newPostCode = newPostCode;		
		
		byte[] newPostCodeBuffer = FormatCHAR.format(getNewPostCode(), 9, encoding);
		System.arraycopy(newPostCodeBuffer, 0, buffer, 60, 9);
	}
	
	public String getOldPostCode() {
		return oldPostCode;
	}
	
	public void setOldPostCode(String oldPostCode) {
		this.oldPostCode = oldPostCode;		
		
		byte[] oldPostCodeBuffer = FormatCHAR.format(getOldPostCode(), 9, encoding);
		System.arraycopy(oldPostCodeBuffer, 0, buffer, 69, 9);
	}
	
	public String getPrevChangeSrc() {
		return prevChangeSrc;
	}
	
	public void setPrevChangeSrc(String prevChangeSrc) {
		this.prevChangeSrc = prevChangeSrc;		
		
		byte[] prevChangeSrcBuffer = FormatCHAR.format(getPrevChangeSrc(), 1, encoding);
		// Position 78 with width 1 ends exactly at LENGTH (79). Resizing a field means moving
		// every later position here, in the parse methods and in FIELDS together.
		System.arraycopy(prevChangeSrcBuffer, 0, buffer, 78, 1);
	}
	
	
	/**
	 * Gets the sort index of the segment type
	 */
	@Override
	protected int getSortOrder() 
	{
		// The sort position comes from the DNA entry of Transaction.SEGMENT_TYPES.
		return Transaction.SEGMENT_TYPES.DNA.getIndex();
	}
	
	/**
	 * Gets the segment type
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() 
	{
		return Transaction.SEGMENT_TYPES.DNA;
	}
	
}
