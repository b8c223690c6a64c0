package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * Represents a UCM (Card Security And Risk) segment
 */
public class UCMSegment extends Segment 
{

    
    /**
     * Identification string for this type of segment
     */
    public final static String ACRONYM = "UCM";
    
    /**
     * Version number string for this class definition
     */
    public final static String ID_VERSION = "01301001";

    
    /**
     * Length of the segment in bytes, eg {@code 44}
     */
    public final static int LENGTH = 44;

    /**
     * Fields that apply to this type of segment, eg <code>0,8,ucm_seg_id_version,$CHAR8.,$CHAR8.</code>.
     */
    public final static String[] FIELDS =
    {
        "0,8,ucm_seg_id_version,$CHAR8.,$CHAR8.",
        "8,1,ucm_card_present,$CHAR1.,$CHAR1.",
        "9,1,ucm_cat,$CHAR1.,$CHAR1.",
        "10,1,ucm_term_pan_entry_cap,$CHAR1.,$CHAR1.",
        "11,1,ucm_term_pin_entry_cap,$CHAR1.,$CHAR1.",
        "12,2,ucm_pos,$CHAR2.,$CHAR2.",
        "14,1,ucm_cust_present,$CHAR1.,$CHAR1.",
        "15,1,ucm_cvv_cvc,$CHAR1.,$CHAR1.",
        "16,1,ucm_cvv2_psnt,$CHAR1.,$CHAR1.",
        "17,1,ucm_cvv2_resp,$CHAR1.,$CHAR1.",
        "18,1,ucm_avs_resp,$CHAR1.,$CHAR1.",
        "19,1,ucm_pin_vrfy,$CHAR1.,$CHAR1.",
        "20,8,ucm_msg_exp_date,YYMMDDN8.,YYMMDD8.",
        "28,8,ucm_card_exp_date,YYMMDDN8.,YYMMDD8.",
        "36,1,ucm_scheme,$CHAR1.,$CHAR1.",
        "37,1,ucm_source,$CHAR1.,$CHAR1.",
        "38,1,ucm_track1_present,$CHAR1.,$CHAR1.",
        "39,1,ucm_track2_present,$CHAR1.,$CHAR1.",
        "40,1,ucm_ch_evrfy,$CHAR1.,$CHAR1.",
        "41,2,ucm_acs_refer_code,$CHAR2.,$CHAR2.",
        "43,1,ucm_bio_verify,$CHAR1.,$CHAR1."
    };

    
    /**
     * Variable that holds the Card Present attribute
     */
    private String cardPresent;
    
    /**
     * Variable that holds the Cardholder-Activated Terminal Level attribute
     */
    private String cat;
    
    /**
     * Variable that holds the Terminal Pan Entry Capability attribute
     */
    private String termPanEntryCap;
    
    /**
     * Variable that holds the Terminal Pin Entry Capability attribute
     */
    private String termPinEntryCap;
    
    /**
     * Variable that holds the Point-Of-Sale Data Code attribute
     */
    private String pos;
    
    /**
     * Variable that holds the Customer Present Attribute
     */
    private String custPresent;
    
    /**
     * Variable that holds the CVV/CVC Verification attribute
     */
    private String cvvCvc;
    
    /**
     * Variable that holds the CVV2 Present attribute
     */
    private String cvv2Psnt;
    
    /**
     * Variable that holds the CVV2 Response for Authorization attribute
     */
    private String cvv2Resp;
    
    /**
     * Variable that holds the AVS Response for Authorization attribute
     */
    private String avsResp;
    
    /**
     * Variable that holds the PIN Verification for Authorization attribute
     */
    private String pinVrfy;
    
    /**
     * Variable that holds the Message Expiration Date attribute
     */
    private Date msgExpDate;
    
    /**
     * Variable that holds the Card Expiration Date
     */
    private Date cardExpDate;
    
    /**
     * Variable that holds the Scheme attribute
     */
    private String scheme;
    
    /**
     * Variable that holds the Source attribute
     */
    private String source;
    
    /**
     * Variable that holds the Track 1 Present attribute
     */
    private String track1Present;
    
    /**
     * Variable that holds the Track 2 Present attribute
     */
    private String track2Present;
    
    /**
     * Variable that holds the Cardholder Authentication Verification attribute
     */
    private String chEvrfy;
    
    /**
     * Variable that holds the ACS Reference Code attribute
     */
    private String acsReferCode;
    
    /**
     * Variable that holds the New Card Biometric Verification Indicator attribute
     */
    private String bioVerify;
    
    



    
    /**
     * Constructs a UCM segment with ASCII encoding
     */
    public UCMSegment()
    {
        // The no-argument form always uses ASCII; callers exchanging EBCDIC data have to pass the
        // encoding explicitly.
        this( Encoding.ASCII );
    }

    
    /**
     * Constructs a UCM segment with a specific encoding
     * 
     * @param encoding specifies the encoding of the segment (ASCII, EBCDIC, etc)
     */
    public UCMSegment( Encoding encoding )
    {
        // Only the fixed id/version, the acronym and the 44-byte length go to the superclass. No
        // attribute is assigned here, so every getter returns null until a setter or the parsing
        // constructor sets a value.
        super( ID_VERSION, ACRONYM, LENGTH, encoding );
    }
    
    
    /**
     * Constructs a UCM segment from a byte buffer with a specific encoding
     * 
     * Parses each field according to the value of {@link UCMSegment#FIELDS}.
     * 
     * @param buffer the buffer to parse
     * @param encoding specifies the encoding of the segment (ASCII, EBCDIC, etc)
     */
    public UCMSegment( byte[] buffer, Encoding encoding )
    {
        // Same as parsing from offset 0, so the buffer has to start with this segment and hold at
        // least LENGTH (44) bytes.
        this( buffer, 0, encoding );
    }

    
    /**
     * Constructs a UCM segment from a byte buffer at a specific offset and with a specific encoding
     * 
     * Parses each field according to the value of {@link UCMSegment#FIELDS}.
     * 
     * @param buffer the buffer to parse
     * @param offset offset into the buffer
     * @param encoding specifies the encoding of the segment (ASCII, EBCDIC, etc)
     */
    public UCMSegment( byte[] buffer, int offset, Encoding encoding )
    {
        // Java requires this delegating call to come first. The parse calls below end in setters
        // that write into the inherited buffer with the inherited encoding.
        this( encoding );

        // Each parse reads at offset plus the field's position in FIELDS, and the last one ends at
        // offset + 44. The input therefore needs at least offset + 44 bytes, or System.arraycopy
        // throws IndexOutOfBoundsException. Bytes offset to offset + 7 (the id/version) are never
        // read, so a different id/version in the input is neither checked nor carried over. No two
        // fields overlap, so the call order does not affect the result.
        parseCardPresent(  buffer, offset );
        parseCat(  buffer, offset );
        parseTermPanEntryCap(  buffer, offset );
        parseTermPinEntryCap(  buffer, offset );
        parsePos(  buffer, offset );
        parseCustPresent(  buffer, offset );
        parseCvvCvc(  buffer, offset );
        parseCvv2Psnt(  buffer, offset );
        parseCvv2Resp(  buffer, offset );
        parseAvsResp(  buffer, offset );
        parsePinVrfy(  buffer, offset );
        parseMsgExpDate(  buffer, offset );
        parseCardExpDate(  buffer, offset );
        parseScheme(  buffer, offset );
        parseSource(  buffer, offset );
        parseTrack1Present(  buffer, offset );
        parseTrack2Present(  buffer, offset );
        parseChEvrfy(  buffer, offset );
        parseAcsReferCode(  buffer, offset );
        parseBioVerify(  buffer, offset );
    }

    
    /**
     * The input is read at 8 + offset, but setCardPresent writes at plain 8. The caller's buffer
     * may hold other data before this segment, while this segment's own buffer always starts at 0.
     * Every parse/set pair below follows the same split.
     */
    private void parseCardPresent( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 8 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setCardPresent(value);
    }
    
    
    private void parseCat( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 9 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setCat(value);
    }
    
    
    private void parseTermPanEntryCap( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 10 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setTermPanEntryCap(value);
    }
    
    
    private void parseTermPinEntryCap( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 11 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setTermPinEntryCap(value);
    }
    
    
    private void parsePos( byte[] buffer, int offset )
    {
        // This field is two bytes wide (positions 12 and 13). The array size, the copy length and
        // the width in FIELDS must agree, or the neighbouring byte is read into the wrong field.
        byte[] bytes = new byte[2];
        System.arraycopy(buffer, 12 + offset, bytes, 0, 2);
        String value = InformatCHAR.parse(bytes, encoding);
        setPos(value);
    }
    
    
    private void parseCustPresent( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 14 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setCustPresent(value);
    }
    
    
    private void parseCvvCvc( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 15 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setCvvCvc(value);
    }
    
    
    private void parseCvv2Psnt( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 16 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setCvv2Psnt(value);
    }
    
    
    private void parseCvv2Resp( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 17 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setCvv2Resp(value);
    }
    
    
    private void parseAvsResp( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 18 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAvsResp(value);
    }
    
    
    private void parsePinVrfy( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 19 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setPinVrfy(value);
    }
    
    
    /**
     * The date is read from 8 bytes at position 20 with the YYMMDD informat, but setMsgExpDate
     * writes it back with the YYMMDDN format. This mirrors the last two columns of FIELDS; keep
     * both routines paired with those columns when changing either.
     */
    private void parseMsgExpDate( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[8];
        System.arraycopy(buffer, 20 + offset, bytes, 0, 8);
        Date value = InformatYYMMDD.parse(bytes, encoding);
        setMsgExpDate(value);
    }
    
    
    /**
     * This uses the same 8-byte date layout as the message expiration date, at position 28. Since
     * 20 + 8 = 28 the two dates are adjacent, so widening one would shift the other.
     */
    private void parseCardExpDate( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[8];
        System.arraycopy(buffer, 28 + offset, bytes, 0, 8);
        Date value = InformatYYMMDD.parse(bytes, encoding);
        setCardExpDate(value);
    }
    
    
    private void parseScheme( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 36 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setScheme(value);
    }
    
    
    private void parseSource( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 37 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setSource(value);
    }
    
    
    private void parseTrack1Present( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 38 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setTrack1Present(value);
    }
    
    
    private void parseTrack2Present( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 39 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setTrack2Present(value);
    }
    
    
    private void parseChEvrfy( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 40 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setChEvrfy(value);
    }
    
    
    private void parseAcsReferCode( byte[] buffer, int offset )
    {
        // The ACS reference code spans positions 41 and 42. It ends where the biometric indicator
        // starts.
        byte[] bytes = new byte[2];
        System.arraycopy(buffer, 41 + offset, bytes, 0, 2);
        String value = InformatCHAR.parse(bytes, encoding);
        setAcsReferCode(value);
    }
    
    
    /**
     * The last field: 43 + 1 = 44 = LENGTH. A field added after it needs LENGTH and FIELDS raised
     * to match.
     */
    private void parseBioVerify( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 43 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setBioVerify(value);
    }
    
    
    /**
     * Rewrites every attribute into the buffer using the current encoding
     */
    @Override
    protected void refreshBuffer()
    {
        // Each setter stores the value it is given and re-encodes it into the buffer. Passing a
        // field's own value back through its setter is therefore what rewrites its bytes, for
        // example under a different encoding. A new attribute must be added here too, or its bytes
        // stay as they were. Bytes 0 to 7 are not touched here.
        this.setCardPresent(this.cardPresent);
        this.setCat(this.cat);
        this.setTermPanEntryCap(this.termPanEntryCap);
        this.setTermPinEntryCap(this.termPinEntryCap);
        this.setPos(this.pos);
        this.setCustPresent(this.custPresent);
        this.setCvvCvc(this.cvvCvc);
        this.setCvv2Psnt(this.cvv2Psnt);
        this.setCvv2Resp(this.cvv2Resp);
        this.setAvsResp(this.avsResp);
        this.setPinVrfy(this.pinVrfy);
        this.setMsgExpDate(this.msgExpDate);
        this.setCardExpDate(this.cardExpDate);
        this.setScheme(this.scheme);
        this.setSource(this.source);
        this.setTrack1Present(this.track1Present);
        this.setTrack2Present(this.track2Present);
        this.setChEvrfy(this.chEvrfy);
        this.setAcsReferCode(this.acsReferCode);
        this.setBioVerify(this.bioVerify);
    }
    
    /**
     * @return the Card Present
     */
    public String getCardPresent()
    {
        return this.cardPresent;
    }
    /**
     * @param cardPresent the cardPresent to set
     */
    public void setCardPresent(String cardPresent)
    {
        this.cardPresent = cardPresent;

        // The formatter is asked for exactly the field width (1), and exactly that many bytes are
        // copied. They land at absolute position 8 of this segment's buffer, matching the first
        // data entry of FIELDS.
        byte[] bytes = FormatCHAR.format(this.getCardPresent(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 8, 1);
    }
    
    /**
     * @return the Cardholder-Activated Terminal Level
     */
    public String getCat()
    {
        return this.cat;
    }
    /**
     * @param cat the cat to set
     */
    public void setCat(String cat)
    {
        this.cat = cat;

        byte[] bytes = FormatCHAR.format(this.getCat(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 9, 1);
    }
    
    /**
     * @return the Terminal Pan Entry Capability
     */
    public String getTermPanEntryCap()
    {
        return this.termPanEntryCap;
    }
    /**
     * @param termPanEntryCap the termPanEntryCap to set
     */
    public void setTermPanEntryCap(String termPanEntryCap)
    {
        this.termPanEntryCap = termPanEntryCap;

        byte[] bytes = FormatCHAR.format(this.getTermPanEntryCap(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 10, 1);
    }
    
    /**
     * @return the Terminal Pin Entry Capability
     */
    public String getTermPinEntryCap()
    {
        return this.termPinEntryCap;
    }
    /**
     * @param termPinEntryCap the termPinEntryCap to set
     */
    public void setTermPinEntryCap(String termPinEntryCap)
    {
        this.termPinEntryCap = termPinEntryCap;

        byte[] bytes = FormatCHAR.format(this.getTermPinEntryCap(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 11, 1);
    }
    
    /**
     * @return the Point-Of-Sale Data Code
     */
    public String getPos()
    {
        return this.pos;
    }
    /**
     * @param pos the pos to set
     */
    public void setPos(String pos)
    {
        this.pos = pos;

        // Width 2 at position 12. Both the formatter width and the copy length must change
        // together with FIELDS.
        byte[] bytes = FormatCHAR.format(this.getPos(), 2, encoding);
        System.arraycopy(bytes, 0, buffer, 12, 2);
    }
    
    /**
     * @return the Customer Present
     */
    public String getCustPresent()
    {
        return this.custPresent;
    }
    /**
     * @param custPresent the custPresent to set
     */
    public void setCustPresent(String custPresent)
    {
        this.custPresent = custPresent;

        byte[] bytes = FormatCHAR.format(this.getCustPresent(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 14, 1);
    }
    
    /**
     * @return the CVV/CVC Verification 
     */
    public String getCvvCvc()
    {
        return this.cvvCvc;
    }
    /**
     * @param cvvCvc the cvvCvc to set
     */
    public void setCvvCvc(String cvvCvc)
    {
        this.cvvCvc = cvvCvc;

        byte[] bytes = FormatCHAR.format(this.getCvvCvc(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 15, 1);
    }
    
    /**
     * @return the CVV2 Present 
     */
    public String getCvv2Psnt()
    {
        return this.cvv2Psnt;
    }
    /**
     * @param cvv2Psnt the cvv2Psnt to set
     */
    public void setCvv2Psnt(String cvv2Psnt)
    {
        this.cvv2Psnt = cvv2Psnt;

        byte[] bytes = FormatCHAR.format(this.getCvv2Psnt(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 16, 1);
    }
    
    /**
     * @return the CVV2 Response for Authorization 
     */
    public String getCvv2Resp()
    {
        return this.cvv2Resp;
    }
    /**
     * @param cvv2Resp the cvv2Resp to set
     */
    public void setCvv2Resp(String cvv2Resp)
    {
        this.cvv2Resp = cvv2Resp;

        byte[] bytes = FormatCHAR.format(this.getCvv2Resp(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 17, 1);
    }
    
    /**
     * @return the AVS Response for Authorization 
     */
    public String getAvsResp()
    {
        return this.avsResp;
    }
    /**
     * @param avsResp the avsResp to set
     */
    public void setAvsResp(String avsResp)
    {
        this.avsResp = avsResp;

        byte[] bytes = FormatCHAR.format(this.getAvsResp(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 18, 1);
    }
    
    /**
     * @return the PIN Verification for Authorization 
     */
    public String getPinVrfy()
    {
        return this.pinVrfy;
    }
    /**
     * @param pinVrfy the pinVrfy to set
     */
    public void setPinVrfy(String pinVrfy)
    {
        this.pinVrfy = pinVrfy;

        byte[] bytes = FormatCHAR.format(this.getPinVrfy(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 19, 1);
    }
    
    /**
     * @return the Message Expiration Date 
     */
    public Date getMsgExpDate()
    {
        return this.msgExpDate;
    }
    /**
     * @param msgExpDate the msgExpDate to set
     */
    public void setMsgExpDate(Date msgExpDate)
    {
        this.msgExpDate = msgExpDate;

        // Width 8 at position 20, using the YYMMDDN format named in the format column of FIELDS.
        byte[] bytes = FormatYYMMDDN.format(this.getMsgExpDate(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 20, 8);
    }
    
    /**
     * @return the Card Expiration Date 
     */
    public Date getCardExpDate()
    {
        return this.cardExpDate;
    }
    /**
     * @param cardExpDate the cardExpDate to set
     */
    public void setCardExpDate(Date cardExpDate)
    {
        this.cardExpDate = cardExpDate;

        // Width 8 at position 28, the same layout as the message expiration date.
        byte[] bytes = FormatYYMMDDN.format(this.getCardExpDate(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 28, 8);
    }
    
    /**
     * @return the Scheme 
     */
    public String getScheme()
    {
        return this.scheme;
    }
    /**
     * @param scheme the scheme to set
     */
    public void setScheme(String scheme)
    {
        this.scheme = scheme;

        byte[] bytes = FormatCHAR.format(this.getScheme(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 36, 1);
    }
    
    /**
     * @return the Source 
     */
    public String getSource()
    {
        return this.source;
    }
    /**
     * @param source the source to set
     */
    public void setSource(String source)
    {
        this.source = source;

        byte[] bytes = FormatCHAR.format(this.getSource(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 37, 1);
    }
    
    /**
     * @return the Track 1 Present 
     */
    public String getTrack1Present()
    {
        return this.track1Present;
    }
    /**
     * @param track1Present the track1Present to set
     */
    public void setTrack1Present(String track1Present)
    {
        this.track1Present = track1Present;

        byte[] bytes = FormatCHAR.format(this.getTrack1Present(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 38, 1);
    }
    
    /**
     * @return the Track 2 Present 
     */
    public String getTrack2Present()
    {
        return this.track2Present;
    }
    /**
     * @param track2Present the track2Present to set
     */
    public void setTrack2Present(String track2Present)
    {
        this.track2Present = track2Present;

        byte[] bytes = FormatCHAR.format(this.getTrack2Present(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 39, 1);
    }
    
    /**
     * @return the Cardholder Authentication Verification 
     */
    public String getChEvrfy()
    {
        return this.chEvrfy;
    }
    /**
     * @param chEvrfy the chEvrfy to set
     */
    public void setChEvrfy(String chEvrfy)
    {
        this.chEvrfy = chEvrfy;

        byte[] bytes = FormatCHAR.format(this.getChEvrfy(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 40, 1);
    }
    
    /**
     * @return the ACS Reference Code 
     */
    public String getAcsReferCode()
    {
        return this.acsReferCode;
    }
    /**
     * @param acsReferCode the acsReferCode to set
     */
    public void setAcsReferCode(String acsReferCode)
    {
        this.acsReferCode = acsReferCode;

        // Width 2 at position 41. A value formatted to fewer than 2 bytes would make
        // System.arraycopy throw.
        byte[] bytes = FormatCHAR.format(this.getAcsReferCode(), 2, encoding);
        System.arraycopy(bytes, 0, buffer, 41, 2);
    }
    
    /**
     * @return the New Card Biometric Verification Indicator 
     */
    public String getBioVerify()
    {
        return this.bioVerify;
    }
    /**
     * @param bioVerify the bioVerify to set
     */
    public void setBioVerify(String bioVerify)
    {
        this.bioVerify = bioVerify;

        byte[] bytes = FormatCHAR.format(this.getBioVerify(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 43, 1);
    }
    
    
    @Override
    protected int getSortOrder()
    {
         // Uses the UCM entry's index from Transaction.SEGMENT_TYPES. It must name the same entry
         // as getSegmentType.
         return Transaction.SEGMENT_TYPES.UCM.getIndex();
    }
    
    
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType()
    {
         // Must stay the same constant used by getSortOrder.
         return Transaction.SEGMENT_TYPES.UCM;
    }

}
