package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatUTF8X;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatUTF8X;

/**
 * Class representing the HCT segment.
 * @ingroup FSRecSegAndTrxnaction
 */
public class HCTSegment extends Segment {

   // static values unique to this segment
	public static final String ACRONYM = "HCT";
	public static final String ID_VERSION = "01402001";
	/**
	 * This equals the end of the last field in FIELDS: hct_acq_id starts at 252 and is 11 bytes
	 * long, and 252 + 11 = 263. Resizing any field shifts every later start and this total.
	 */
	public static final int LENGTH = 263;
	/**
	 * Each entry reads "start,length,name,informat,format", and the entries are contiguous, so
	 * each start is the previous start plus its length; for example, 0+8 gives 8 and 8+3 gives 11.
	 * These starts and lengths must match the hard-coded ones in the parse methods and setters
	 * below. Changing a field here without changing both of those leaves the table and the buffer
	 * out of step.
	 */
	public static final String[] FIELDS = {"0,8,hct_seg_id_version,$CHAR8.,$CHAR8.", "8,3,hct_seq_num,$CHAR3.,$CHAR3.",
			"11,1,hct_card_purpose,$CHAR1.,$CHAR1.", "12,9,hct_ch_post_code,$CHAR9.,$CHAR9.",
			"21,3,hct_ch_cntry_code,$CHAR3.,$CHAR3.", "24,1,hct_media,$CHAR1.,$CHAR1.",
			"25,2,hct_which_card,$CHAR2.,$CHAR2.", "27,1,hct_onus_flag,$CHAR1.,$CHAR1.",
			"28,6,hct_asso_dec_code,$CHAR6.,$CHAR6.", "34,14,hct_xmit_datetime,$CHAR14.,$CHAR14.",
			"48,15,hct_term_owner_id,$CHAR15.,$CHAR15.", "63,4,hct_mer_mcc,$CHAR4.,$CHAR4.",
			"67,8,hct_term_id,$CHAR8.,$CHAR8.", "75,4,hct_client_term_cat,$CHAR4.,$CHAR4.",
			"79,40,hct_term_owner_name,$CHAR40.,$CHAR40.", "119,15,hct_term_city,$CHAR15.,$CHAR15.",
			"134,3,hct_term_state,$CHAR3.,$CHAR3.", "137,9,hct_term_post_code,$CHAR9.,$CHAR9.",
			"146,3,hct_term_cntry_code,$CHAR3.,$CHAR3.", "149,100,hct_term_owner_name_lcl,$UTF8X100.,$UTF8X100.",
			"249,3,hct_acq_cntry_code,$CHAR3.,$CHAR3.", "252,11,hct_acq_id,$CHAR11.,$CHAR11."};
    
   // fields unique to this segment
	/** Sequence Number field for the HCT segment. */
	private String seqNum;
	/** Card Purpose field for the HCT segment. */
	private String cardPurpose;
	/** Card Holder Postal Code field for the HCT segment. */
	private String chPostCode;
	/** Card Holder Country Code field for the HCT segment. */
	private String chCntryCode;
	/** Media field for the HCT segment. */
	private String media;
	/** Which Card? field for the HCT segment. */
	private String whichCard;
	/** On-Us Flag field for the HCT segment. */
	private String onusFlag;
	/** Association Decision Code field for the HCT segment. */
	private String assoDecCode;
	/** Transmission Datetime field for the HCT segment. */
	private String xmitDatetime;
	/** Terminal Owner Identification Code field for the HCT segment. */
	private String termOwnerId;
	/** Merchant Category Code field for the HCT segment. */
	private String merMcc;
	/** Terminal Identification field for the HCT segment. */
	private String termId;
	/** Client Defined Terminal Category Field - 1 field for the HCT segment. */
	private String clientTermCat;
	/** Terminal Owner Name field for the HCT segment. */
	private String termOwnerName;
	/** Terminal Owner City field for the HCT segment. */
	private String termCity;
	/** Terminal Owner State/Province field for the HCT segment. */
	private String termState;
	/** Terminal Owner Postal Code field for the HCT segment. */
	private String termPostCode;
	/** Terminal Owner Country ISO Numeric field for the HCT segment. */
	private String termCntryCode;
	/** Terminal Owner Local Name field for the HCT segment. */
	private String termOwnerNameLcl;
	/** Acquiring Institution Country ISO Numeric field for the HCT segment. */
	private String acqCntryCode;
	/** Acquiring Direct Settlement Agent Identification field for the HCT segment. */
	private String acqId;
    
	/**
	 * Default constructor, creates an empty HCT segment with ASCII encoding.
	 */
    public HCTSegment() {
        // With no encoding given, the segment uses Encoding.ASCII. This choice affects every CHAR
        // field but not the UTF8X local-name field.
        this(Encoding.ASCII);
    }
    
    /**
     * Creates an empty HCT segment with <code>encoding</code> encoding.
     * @param encoding the {@link Encoding} to encode this segment.
     */
    public HCTSegment(Encoding encoding) {
        // The superclass receives the id/version, the acronym and the fixed length. The parse
        // methods and setters here handle only the fields from position 8 onward.
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }
    /**
     * Constructs a HCT segment with length of LENGTH and the supplied byte array <code>inBuffer</code>.
     * @param inBuffer raw byte array
     * @param encoding the {@link Encoding} to encode this segment.
     */
    public HCTSegment(byte[] inBuffer, Encoding encoding) {
        // This is the same as parsing from position 0, so inBuffer must start exactly at the
        // segment's id/version bytes and hold at least 263 bytes.
        this(inBuffer, 0, encoding);
    }
    
    /**
     * Constructs a HCT segment with length of LENGTH and the supplied byte array <code>inBuffer</code>, starting from
     * <code>offset</code>.
     * @param inBuffer raw byte array
     * @param offset position in buffer at which to start parsing
     * @param encoding the {@link Encoding} to encode this segment.
     */
    public HCTSegment(byte[] inBuffer, int offset, Encoding encoding) {
    	// This must run first, because it passes the encoding and sizes the buffer through the
    	// superclass before any parse method calls a setter that writes into that buffer.
    	this(encoding);
    	// Every field position is taken relative to offset, so inBuffer must hold at least offset
    	// + 263 bytes. A shorter buffer or a negative offset makes System.arraycopy throw
    	// IndexOutOfBoundsException partway through, after some fields are already set. Bytes
    	// offset to offset + 7, the id/version slot, are never read; that slot comes from
    	// ID_VERSION given to the superclass.
    	parseSeqNum(inBuffer, offset);
    	parseCardPurpose(inBuffer, offset);
    	parseChPostCode(inBuffer, offset);
    	parseChCntryCode(inBuffer, offset);
    	parseMedia(inBuffer, offset);
    	parseWhichCard(inBuffer, offset);
    	parseOnusFlag(inBuffer, offset);
    	parseAssoDecCode(inBuffer, offset);
    	parseXmitDatetime(inBuffer, offset);
    	parseTermOwnerId(inBuffer, offset);
    	parseMerMcc(inBuffer, offset);
    	parseTermId(inBuffer, offset);
    	parseClientTermCat(inBuffer, offset);
    	parseTermOwnerName(inBuffer, offset);
    	parseTermCity(inBuffer, offset);
    	parseTermState(inBuffer, offset);
    	parseTermPostCode(inBuffer, offset);
    	parseTermCntryCode(inBuffer, offset);
    	// This field alone is decoded by InformatUTF8X without the segment encoding, so it reads
    	// the same bytes whichever encoding the segment was built with.
    	parseTermOwnerNameLcl(inBuffer, offset);
    	parseAcqCntryCode(inBuffer, offset);
    	parseAcqId(inBuffer, offset);
    }
    
    private void parseSeqNum(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[3];
    	// The source position is the field start plus the caller's offset; with offset 10, the
    	// sequence number is read from bytes 18 to 20.
    	System.arraycopy(inBuffer, 8 + offset, bytes, 0, 3);
    	// Each parsed value goes through its setter rather than straight into the field, so the
    	// buffer is re-encoded from the decoded string instead of being copied raw from inBuffer.
    	String value = InformatCHAR.parse(bytes, encoding);
    	setSeqNum(value);
    }
    private void parseCardPurpose(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[1];
    	System.arraycopy(inBuffer, 11 + offset, bytes, 0, 1);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setCardPurpose(value);
    }
    private void parseChPostCode(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[9];
    	System.arraycopy(inBuffer, 12 + offset, bytes, 0, 9);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setChPostCode(value);
    }
    private void parseChCntryCode(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[3];
    	System.arraycopy(inBuffer, 21 + offset, bytes, 0, 3);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setChCntryCode(value);
    }
    private void parseMedia(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[1];
    	System.arraycopy(inBuffer, 24 + offset, bytes, 0, 1);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setMedia(value);
    }
    private void parseWhichCard(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[2];
    	System.arraycopy(inBuffer, 25 + offset, bytes, 0, 2);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setWhichCard(value);
    }
    private void parseOnusFlag(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[1];
    	System.arraycopy(inBuffer, 27 + offset, bytes, 0, 1);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setOnusFlag(value);
    }
    private void parseAssoDecCode(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[6];
    	System.arraycopy(inBuffer, 28 + offset, bytes, 0, 6);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setAssoDecCode(value);
    }
    private void parseXmitDatetime(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[14];
    	System.arraycopy(inBuffer, 34 + offset, bytes, 0, 14);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setXmitDatetime(value);
    }
    private void parseTermOwnerId(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[15];
    	System.arraycopy(inBuffer, 48 + offset, bytes, 0, 15);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermOwnerId(value);
    }
    private void parseMerMcc(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[4];
    	System.arraycopy(inBuffer, 63 + offset, bytes, 0, 4);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setMerMcc(value);
    }
    private void parseTermId(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[8];
    	System.arraycopy(inBuffer, 67 + offset, bytes, 0, 8);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermId(value);
    }
    private void parseClientTermCat(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[4];
    	System.arraycopy(inBuffer, 75 + offset, bytes, 0, 4);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setClientTermCat(value);
    }
    private void parseTermOwnerName(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[40];
    	// This 40-byte CHAR slot runs from position 79 to 118. The termCity slot starts directly
    	// after it, at 119.
    	System.arraycopy(inBuffer, 79 + offset, bytes, 0, 40);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermOwnerName(value);
    }
    private void parseTermCity(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[15];
    	System.arraycopy(inBuffer, 119 + offset, bytes, 0, 15);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermCity(value);
    }
    private void parseTermState(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[3];
    	System.arraycopy(inBuffer, 134 + offset, bytes, 0, 3);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermState(value);
    }
    private void parseTermPostCode(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[9];
    	System.arraycopy(inBuffer, 137 + offset, bytes, 0, 9);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermPostCode(value);
    }
    private void parseTermCntryCode(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[3];
    	System.arraycopy(inBuffer, 146 + offset, bytes, 0, 3);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setTermCntryCode(value);
    }
    private void parseTermOwnerNameLcl(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[100];
    	// The 100-byte slot runs from position 149 to 248. At 100 bytes, it is the widest field in
    	// the segment.
    	System.arraycopy(inBuffer, 149 + offset, bytes, 0, 100);
    	// InformatUTF8X.parse takes no encoding, unlike the other parse methods, so the local-name
    	// bytes are not decoded with the segment encoding.
    	String value = InformatUTF8X.parse(bytes);
    	setTermOwnerNameLcl(value);
    }
    private void parseAcqCntryCode(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[3];
    	System.arraycopy(inBuffer, 249 + offset, bytes, 0, 3);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setAcqCntryCode(value);
    }
    private void parseAcqId(byte[] inBuffer, int offset) {
    	byte[] bytes = new byte[11];
    	System.arraycopy(inBuffer, 252 + offset, bytes, 0, 11);
    	String value = InformatCHAR.parse(bytes, encoding);
    	setAcqId(value);
    }
    
	/**
	 * Refresh raw buffer using individual fields
	 * @see Segment#refreshBuffer()
	 */
	@Override
	protected void refreshBuffer() {
		// This rewrites all 21 field slots from the stored values, using the current encoding for
		// every field except termOwnerNameLcl. Bytes 0 to 7 are not touched here. The order of the
		// calls does not matter, because the slots do not overlap.
		setSeqNum(seqNum);
		setCardPurpose(cardPurpose);
		setChPostCode(chPostCode);
		setChCntryCode(chCntryCode);
		setMedia(media);
		setWhichCard(whichCard);
		setOnusFlag(onusFlag);
		setAssoDecCode(assoDecCode);
		setXmitDatetime(xmitDatetime);
		setTermOwnerId(termOwnerId);
		setMerMcc(merMcc);
		setTermId(termId);
		setClientTermCat(clientTermCat);
		setTermOwnerName(termOwnerName);
		setTermCity(termCity);
		setTermState(termState);
		setTermPostCode(termPostCode);
		setTermCntryCode(termCntryCode);
		setTermOwnerNameLcl(termOwnerNameLcl);
		setAcqCntryCode(acqCntryCode);
		setAcqId(acqId);
	}	
	
	/**
	 * Get the seqNum field, the Sequence Number as a String.
	 * @return the seqNum as String.
	 * @see String
	 */
	public String getSeqNum() {
		return seqNum;
	}
	
	/**
	 * Set the seqNum field, the Sequence Number as a String.
	 * This method sets the data in the segment buffer.
	 * @param seqNum String value to update the seqNum field.
	 * @see String
	 */
	public void setSeqNum(String seqNum) {
       	this.seqNum = seqNum;
       	// The field is stored before formatting, so the getter returns exactly the value last
       	// passed in, not one re-read from the buffer.
       	byte[] bytes = FormatCHAR.format(getSeqNum(), 3, encoding);
    	// Exactly 3 bytes are copied to buffer positions 8 to 10. If the formatted array is
    	// shorter than 3, arraycopy throws after the field has already been assigned.
    	System.arraycopy(bytes, 0, buffer, 8, 3);
	}
	
	/**
	 * Get the cardPurpose field, the Card Purpose as a String.
	 * @return the cardPurpose as String.
	 * @see String
	 */
	public String getCardPurpose() {
		return cardPurpose;
	}
	
	/**
	 * Set the cardPurpose field, the Card Purpose as a String.
	 * This method sets the data in the segment buffer.
	 * @param cardPurpose String value to update the cardPurpose field.
	 * @see String
	 */
	public void setCardPurpose(String cardPurpose) {
       	this.cardPurpose = cardPurpose;
       	byte[] bytes = FormatCHAR.format(getCardPurpose(), 1, encoding);
    	System.arraycopy(bytes, 0, buffer, 11, 1);
	}
	
	/**
	 * Get the chPostCode field, the Card Holder Postal Code as a String.
	 * @return the chPostCode as String.
	 * @see String
	 */
	public String getChPostCode() {
		return chPostCode;
	}
	
	/**
	 * Set the chPostCode field, the Card Holder Postal Code as a String.
	 * This method sets the data in the segment buffer.
	 * @param chPostCode String value to update the chPostCode field.
	 * @see String
	 */
	public void setChPostCode(String chPostCode) {
       	this.chPostCode = chPostCode;
       	byte[] bytes = FormatCHAR.format(getChPostCode(), 9, encoding);
    	System.arraycopy(bytes, 0, buffer, 12, 9);
	}
	
	/**
	 * Get the chCntryCode field, the Card Holder Country Code as a String.
	 * @return the chCntryCode as String.
	 * @see String
	 */
	public String getChCntryCode() {
		return chCntryCode;
	}
	
	/**
	 * Set the chCntryCode field, the Card Holder Country Code as a String.
	 * This method sets the data in the segment buffer.
	 * @param chCntryCode String value to update the chCntryCode field.
	 * @see String
	 */
	public void setChCntryCode(String chCntryCode) {
       	this.chCntryCode = chCntryCode;
       	byte[] bytes = FormatCHAR.format(getChCntryCode(), 3, encoding);
    	System.arraycopy(bytes, 0, buffer, 21, 3);
	}
	
	/**
	 * Get the media field, the Media as a String.
	 * @return the media as String.
	 * @see String
	 */
	public String getMedia() {
		return media;
	}
	
	/**
	 * Set the media field, the Media as a String.
	 * This method sets the data in the segment buffer.
	 * @param media String value to update the media field.
	 * @see String
	 */
	public void setMedia(String media) {
       	this.media = media;
       	byte[] bytes = FormatCHAR.format(getMedia(), 1, encoding);
    	System.arraycopy(bytes, 0, buffer, 24, 1);
	}
	
	/**
	 * Get the whichCard field, the Which Card? as a String.
	 * @return the whichCard as String.
	 * @see String
	 */
	public String getWhichCard() {
		return whichCard;
	}
	
	/**
	 * Set the whichCard field, the Which Card? as a String.
	 * This method sets the data in the segment buffer.
	 * @param whichCard String value to update the whichCard field.
	 * @see String
	 */
	public void setWhichCard(String whichCard) {
       	this.whichCard = whichCard;
       	byte[] bytes = FormatCHAR.format(getWhichCard(), 2, encoding);
    	System.arraycopy(bytes, 0, buffer, 25, 2);
	}
	
	/**
	 * Get the onusFlag field, the On-Us Flag as a String.
	 * @return the onusFlag as String.
	 * @see String
	 */
	public String getOnusFlag() {
		return onusFlag;
	}
	
	/**
	 * Set the onusFlag field, the On-Us Flag as a String.
	 * This method sets the data in the segment buffer.
	 * @param onusFlag String value to update the onusFlag field.
	 * @see String
	 */
	public void setOnusFlag(String onusFlag) {
       	this.onusFlag = onusFlag;
       	byte[] bytes = FormatCHAR.format(getOnusFlag(), 1, encoding);
    	System.arraycopy(bytes, 0, buffer, 27, 1);
	}
	
	/**
	 * Get the assoDecCode field, the Association Decision Code as a String.
	 * @return the assoDecCode as String.
	 * @see String
	 */
	public String getAssoDecCode() {
		return assoDecCode;
	}
	
	/**
	 * Set the assoDecCode field, the Association Decision Code as a String.
	 * This method sets the data in the segment buffer.
	 * @param assoDecCode String value to update the assoDecCode field.
	 * @see String
	 */
	public void setAssoDecCode(String assoDecCode) {
       	this.assoDecCode = assoDecCode;
       	byte[] bytes = FormatCHAR.format(getAssoDecCode(), 6, encoding);
    	System.arraycopy(bytes, 0, buffer, 28, 6);
	}
	
	/**
	 * Get the xmitDatetime field, the Transmission Datetime as a String.
	 * @return the xmitDatetime as String.
	 * @see String
	 */
	public String getXmitDatetime() {
		return xmitDatetime;
	}
	
	/**
	 * Set the xmitDatetime field, the Transmission Datetime as a String.
	 * This method sets the data in the segment buffer.
	 * @param xmitDatetime String value to update the xmitDatetime field.
	 * @see String
	 */
	public void setXmitDatetime(String xmitDatetime) {
       	this.xmitDatetime = xmitDatetime;
       	byte[] bytes = FormatCHAR.format(getXmitDatetime(), 14, encoding);
    	System.arraycopy(bytes, 0, buffer, 34, 14);
	}
	
	/**
	 * Get the termOwnerId field, the Terminal Owner Identification Code as a String.
	 * @return the termOwnerId as String.
	 * @see String
	 */
	public String getTermOwnerId() {
		return termOwnerId;
	}
	
	/**
	 * Set the termOwnerId field, the Terminal Owner Identification Code as a String.
	 * This method sets the data in the segment buffer.
	 * @param termOwnerId String value to update the termOwnerId field.
	 * @see String
	 */
	public void setTermOwnerId(String termOwnerId) {
       	this.termOwnerId = termOwnerId;
       	byte[] bytes = FormatCHAR.format(getTermOwnerId(), 15, encoding);
    	System.arraycopy(bytes, 0, buffer, 48, 15);
	}
	
	/**
	 * Get the merMcc field, the Merchant Category Code as a String.
	 * @return the merMcc as String.
	 * @see String
	 */
	public String getMerMcc() {
		return merMcc;
	}
	
	/**
	 * Set the merMcc field, the Merchant Category Code as a String.
	 * This method sets the data in the segment buffer.
	 * @param merMcc String value to update the merMcc field.
	 * @see String
	 */
	public void setMerMcc(String merMcc) {
       	this.merMcc = merMcc;
       	byte[] bytes = FormatCHAR.format(getMerMcc(), 4, encoding);
    	System.arraycopy(bytes, 0, buffer, 63, 4);
	}
	
	/**
	 * Get the termId field, the Terminal Identification as a String.
	 * @return the termId as String.
	 * @see String
	 */
	public String getTermId() {
		return termId;
	}
	
	/**
	 * Set the termId field, the Terminal Identification as a String.
	 * This method sets the data in the segment buffer.
	 * @param termId String value to update the termId field.
	 * @see String
	 */
	public void setTermId(String termId) {
       	this.termId = termId;
       	byte[] bytes = FormatCHAR.format(getTermId(), 8, encoding);
    	System.arraycopy(bytes, 0, buffer, 67, 8);
	}
	
	/**
	 * Get the clientTermCat field, the Client Defined Terminal Category Field - 1 as a String.
	 * @return the clientTermCat as String.
	 * @see String
	 */
	public String getClientTermCat() {
		return clientTermCat;
	}
	
	/**
	 * Set the clientTermCat field, the Client Defined Terminal Category Field - 1 as a String.
	 * This method sets the data in the segment buffer.
	 * @param clientTermCat String value to update the clientTermCat field.
	 * @see String
	 */
	public void setClientTermCat(String clientTermCat) {
       	this.clientTermCat = clientTermCat;
       	byte[] bytes = FormatCHAR.format(getClientTermCat(), 4, encoding);
    	System.arraycopy(bytes, 0, buffer, 75, 4);
	}
	
	/**
	 * Get the termOwnerName field, the Terminal Owner Name as a String.
	 * @return the termOwnerName as String.
	 * @see String
	 */
	public String getTermOwnerName() {
		return termOwnerName;
	}
	
	/**
	 * Set the termOwnerName field, the Terminal Owner Name as a String.
	 * This method sets the data in the segment buffer.
	 * @param termOwnerName String value to update the termOwnerName field.
	 * @see String
	 */
	public void setTermOwnerName(String termOwnerName) {
       	this.termOwnerName = termOwnerName;
       	byte[] bytes = FormatCHAR.format(getTermOwnerName(), 40, encoding);
    	System.arraycopy(bytes, 0, buffer, 79, 40);
	}
	
	/**
	 * Get the termCity field, the Terminal Owner City as a String.
	 * @return the termCity as String.
	 * @see String
	 */
	public String getTermCity() {
		return termCity;
	}
	
	/**
	 * Set the termCity field, the Terminal Owner City as a String.
	 * This method sets the data in the segment buffer.
	 * @param termCity String value to update the termCity field.
	 * @see String
	 */
	public void setTermCity(String termCity) {
       	this.termCity = termCity;
       	byte[] bytes = FormatCHAR.format(getTermCity(), 15, encoding);
    	System.arraycopy(bytes, 0, buffer, 119, 15);
	}
	
	/**
	 * Get the termState field, the Terminal Owner State/Province as a String.
	 * @return the termState as String.
	 * @see String
	 */
	public String getTermState() {
		return termState;
	}
	
	/**
	 * Set the termState field, the Terminal Owner State/Province as a String.
	 * This method sets the data in the segment buffer.
	 * @param termState String value to update the termState field.
	 * @see String
	 */
	public void setTermState(String termState) {
       	this.termState = termState;
       	byte[] bytes = FormatCHAR.format(getTermState(), 3, encoding);
    	System.arraycopy(bytes, 0, buffer, 134, 3);
	}
	
	/**
	 * Get the termPostCode field, the Terminal Owner Postal Code as a String.
	 * @return the termPostCode as String.
	 * @see String
	 */
	public String getTermPostCode() {
		return termPostCode;
	}
	
	/**
	 * Set the termPostCode field, the Terminal Owner Postal Code as a String.
	 * This method sets the data in the segment buffer.
	 * @param termPostCode String value to update the termPostCode field.
	 * @see String
	 */
	public void setTermPostCode(String termPostCode) {
       	this.termPostCode = termPostCode;
       	byte[] bytes = FormatCHAR.format(getTermPostCode(), 9, encoding);
    	System.arraycopy(bytes, 0, buffer, 137, 9);
	}
	
	/**
	 * Get the termCntryCode field, the Terminal Owner Country ISO Numeric as a String.
	 * @return the termCntryCode as String.
	 * @see String
	 */
	public String getTermCntryCode() {
		return termCntryCode;
	}
	
	/**
	 * Set the termCntryCode field, the Terminal Owner Country ISO Numeric as a String.
	 * This method sets the data in the segment buffer.
	 * @param termCntryCode String value to update the termCntryCode field.
	 * @see String
	 */
	public void setTermCntryCode(String termCntryCode) {
       	this.termCntryCode = termCntryCode;
       	byte[] bytes = FormatCHAR.format(getTermCntryCode(), 3, encoding);
    	System.arraycopy(bytes, 0, buffer, 146, 3);
	}
	
	/**
	 * Get the termOwnerNameLcl field, the Terminal Owner Local Name as a String.
	 * @return the termOwnerNameLcl as String.
	 * @see String
	 */
	public String getTermOwnerNameLcl() {
		return termOwnerNameLcl;
	}
	
	/**
	 * Set the termOwnerNameLcl field, the Terminal Owner Local Name as a String.
	 * This method sets the data in the segment buffer.
	 * @param termOwnerNameLcl String value to update the termOwnerNameLcl field.
	 * @see String
	 */
	public void setTermOwnerNameLcl(String termOwnerNameLcl) {
       	this.termOwnerNameLcl = termOwnerNameLcl;
       	// This setter uses FormatUTF8X with no encoding argument, unlike every other setter, so
       	// these 100 bytes do not depend on the segment encoding. Bytes 149 to 248 are this field's
       	// slot.
       	byte[] bytes = FormatUTF8X.format(getTermOwnerNameLcl(), 100);
    	System.arraycopy(bytes, 0, buffer, 149, 100);
	}
	
	/**
	 * Get the acqCntryCode field, the Acquiring Institution Country ISO Numeric as a String.
	 * @return the acqCntryCode as String.
	 * @see String
	 */
	public String getAcqCntryCode() {
		return acqCntryCode;
	}
	
	/**
	 * Set the acqCntryCode field, the Acquiring Institution Country ISO Numeric as a String.
	 * This method sets the data in the segment buffer.
	 * @param acqCntryCode String value to update the acqCntryCode field.
	 * @see String
	 */
	public void setAcqCntryCode(String acqCntryCode) {
       	this.acqCntryCode = acqCntryCode;
       	byte[] bytes = FormatCHAR.format(getAcqCntryCode(), 3, encoding);
    	System.arraycopy(bytes, 0, buffer, 249, 3);
	}
	
	/**
	 * Get the acqId field, the Acquiring Direct Settlement Agent Identification as a String.
	 * @return the acqId as String.
	 * @see String
	 */
	public String getAcqId() {
		return acqId;
	}
	
	/**
	 * Set the acqId field, the Acquiring Direct Settlement Agent Identification as a String.
	 * This method sets the data in the segment buffer.
	 * @param acqId String value to update the acqId field.
	 * @see String
	 */
	public void setAcqId(String acqId) {
       	this.acqId = acqId;
       	byte[] bytes = FormatCHAR.format(getAcqId(), 11, encoding);
    	// This is the last slot in the segment: positions 252 to 262, ending exactly at LENGTH.
    	System.arraycopy(bytes, 0, buffer, 252, 11);
	}
	
	/**
	 * @see Segment#getSortOrder()
	 */
	@Override
	protected int getSortOrder() {
		// The sort position comes from the HCT entry's index in Transaction.SEGMENT_TYPES, so the
		// order of segments follows that enum rather than a number kept here.
		return Transaction.SEGMENT_TYPES.HCT.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		// This must name the same enum constant that getSortOrder uses, so the reported type and
		// the sort position stay consistent.
		return Transaction.SEGMENT_TYPES.HCT;
	}
}
