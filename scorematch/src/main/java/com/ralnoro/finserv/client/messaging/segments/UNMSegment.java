package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * Represents a UNM (Cardholder Un-Challenge Segment) segment
 */
public class UNMSegment extends Segment 
{

    
    /**
     * Identification string for this type of segment
     */
    public final static String ACRONYM = "UNM";
    
    /**
     * Version number string for this class definition
     */
    public final static String ID_VERSION = "01303001";

    
    /**
     * Length of the segment in bytes, eg {@code 16}
     */
    public final static int LENGTH = 16;

    /**
     * Fields that apply to this type of segment, eg <code>0,8,unm_seg_id_version,$CHAR8.,$CHAR8.</code>.
     */
    public final static String[] FIELDS =
    {
        "0,8,unm_seg_id_version,$CHAR8.,$CHAR8.",
        "8,1,unm_auth_mtd1,$CHAR1.,$CHAR1.",
        "9,1,unm_auth_result1,$CHAR1.,$CHAR1.",
        "10,1,unm_auth_mtd2,$CHAR1.,$CHAR1.",
        "11,1,unm_auth_result2,$CHAR1.,$CHAR1.",
        "12,1,unm_auth_mtd3,$CHAR1.,$CHAR1.",
        "13,1,unm_auth_result3,$CHAR1.,$CHAR1.",
        "14,1,unm_highest_sec_lvl,$CHAR1.,$CHAR1.",
        "15,1,unm_num_fail,$CHAR1.,$CHAR1."
    };

    
    /**
     * Variable that holds the Authentication Method 1 attribute
     */
    private String authMtd1;
    
    /**
     * Variable that holds the Authentication Result 1 attribute
     */
    private String authResult1;
    
    /**
     * Variable that holds the Authentication Method 2 attribute
     */
    private String authMtd2;
    
    /**
     * Variable that holds the Authentication Result 2 attribute
     */
    private String authResult2;
    
    /**
     * Variable that holds the Authentication Method 3 attribute
     */
    private String authMtd3;
    
    /**
     * Variable that holds the Authentication Result 3 attribute
     */
    private String authResult3;
    
    /**
     * Variable that holds the Highest Security Level attribute
     */
    private String highestSecLvl;
    
    /**
     * Variable that holds the Number Of Failures attribute
     */
    private String numFail;
    
    



    
    /**
     * Constructs a UNM segment with ASCII encoding
     */
    public UNMSegment()
    {
        // The no-argument form always uses ASCII; pass the encoding explicitly for EBCDIC data.
        this( Encoding.ASCII );
    }

    
    /**
     * Constructs a UNM segment with a specific encoding
     * 
     * @param encoding specifies the encoding of the segment (ASCII, EBCDIC, etc)
     */
    public UNMSegment( Encoding encoding )
    {
        // Only the id/version, acronym and the 16-byte length are passed on. All eight attributes
        // start null.
        super( ID_VERSION, ACRONYM, LENGTH, encoding );
    }
    
    
    /**
     * Constructs a UNM segment from a byte buffer with a specific encoding
     * 
     * Parses each field according to the value of {@link UNMSegment#FIELDS}.
     * 
     * @param buffer the buffer to parse
     * @param encoding specifies the encoding of the segment (ASCII, EBCDIC, etc)
     */
    public UNMSegment( byte[] buffer, Encoding encoding )
    {
        // Same as parsing from offset 0, so the buffer needs at least LENGTH (16) bytes.
        this( buffer, 0, encoding );
    }

    
    /**
     * Constructs a UNM segment from a byte buffer at a specific offset and with a specific encoding
     * 
     * Parses each field according to the value of {@link UNMSegment#FIELDS}.
     * 
     * @param buffer the buffer to parse
     * @param offset offset into the buffer
     * @param encoding specifies the encoding of the segment (ASCII, EBCDIC, etc)
     */
    public UNMSegment( byte[] buffer, int offset, Encoding encoding )
    {
        // This must come first. The parse calls below write through setters into the inherited
        // buffer.
        this( encoding );

        // The reads run from offset + 8 to offset + 15, so the input needs at least offset + 16
        // bytes, or System.arraycopy throws IndexOutOfBoundsException. The id/version in the first
        // 8 bytes is never read or checked. The fields are single non-overlapping bytes, so their
        // order does not matter.
        parseAuthMtd1(  buffer, offset );
        parseAuthResult1(  buffer, offset );
        parseAuthMtd2(  buffer, offset );
        parseAuthResult2(  buffer, offset );
        parseAuthMtd3(  buffer, offset );
        parseAuthResult3(  buffer, offset );
        parseHighestSecLvl(  buffer, offset );
        parseNumFail(  buffer, offset );
    }

    
    /**
     * The input is read at 8 + offset, while the setter writes at plain 8, because this segment's
     * own buffer always starts at 0. The other parse/set pairs follow the same split.
     */
    private void parseAuthMtd1( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 8 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAuthMtd1(value);
    }
    
    
    private void parseAuthResult1( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 9 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAuthResult1(value);
    }
    
    
    private void parseAuthMtd2( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 10 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAuthMtd2(value);
    }
    
    
    private void parseAuthResult2( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 11 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAuthResult2(value);
    }
    
    
    private void parseAuthMtd3( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 12 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAuthMtd3(value);
    }
    
    
    private void parseAuthResult3( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 13 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setAuthResult3(value);
    }
    
    
    private void parseHighestSecLvl( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 14 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setHighestSecLvl(value);
    }
    
    
    /**
     * The number of failures is stored as one character, not a number. A count needing two digits
     * does not fit this one-byte field.
     */
    private void parseNumFail( byte[] buffer, int offset )
    {
        byte[] bytes = new byte[1];
        System.arraycopy(buffer, 15 + offset, bytes, 0, 1);
        String value = InformatCHAR.parse(bytes, encoding);
        setNumFail(value);
    }
    
    
    /**
     * Rewrites every attribute into the buffer using the current encoding
     */
    @Override
    protected void refreshBuffer()
    {
        // Passing each stored value back through its setter re-encodes it into the buffer with the
        // current encoding. A new attribute must be added here as well.
        this.setAuthMtd1(this.authMtd1);
        this.setAuthResult1(this.authResult1);
        this.setAuthMtd2(this.authMtd2);
        this.setAuthResult2(this.authResult2);
        this.setAuthMtd3(this.authMtd3);
        this.setAuthResult3(this.authResult3);
        this.setHighestSecLvl(this.highestSecLvl);
        this.setNumFail(this.numFail);
    }
    
    /**
     * @return the Authentication Method 1 
     */
    public String getAuthMtd1()
    {
        return this.authMtd1;
    }
    /**
     * @param authMtd1 the authMtd1 to set
     */
    public void setAuthMtd1(String authMtd1)
    {
        this.authMtd1 = authMtd1;

        // Exactly one byte is formatted and copied to absolute position 8, matching the first data
        // entry of FIELDS.
        byte[] bytes = FormatCHAR.format(this.getAuthMtd1(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 8, 1);
    }
    
    /**
     * @return the Authentication Result 1 
     */
    public String getAuthResult1()
    {
        return this.authResult1;
    }
    /**
     * @param authResult1 the authResult1 to set
     */
    public void setAuthResult1(String authResult1)
    {
        this.authResult1 = authResult1;

        byte[] bytes = FormatCHAR.format(this.getAuthResult1(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 9, 1);
    }
    
    /**
     * @return the Authentication Method 2 
     */
    public String getAuthMtd2()
    {
        return this.authMtd2;
    }
    /**
     * @param authMtd2 the authMtd2 to set
     */
    public void setAuthMtd2(String authMtd2)
    {
        this.authMtd2 = authMtd2;

        byte[] bytes = FormatCHAR.format(this.getAuthMtd2(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 10, 1);
    }
    
    /**
     * @return the Authentication Result 2 
     */
    public String getAuthResult2()
    {
        return this.authResult2;
    }
    /**
     * @param authResult2 the authResult2 to set
     */
    public void setAuthResult2(String authResult2)
    {
        this.authResult2 = authResult2;

        byte[] bytes = FormatCHAR.format(this.getAuthResult2(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 11, 1);
    }
    
    /**
     * @return the Authentication Method 3 
     */
    public String getAuthMtd3()
    {
        return this.authMtd3;
    }
    /**
     * @param authMtd3 the authMtd3 to set
     */
    public void setAuthMtd3(String authMtd3)
    {
        this.authMtd3 = authMtd3;

        byte[] bytes = FormatCHAR.format(this.getAuthMtd3(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 12, 1);
    }
    
    /**
     * @return the Authentication Result 3 
     */
    public String getAuthResult3()
    {
        return this.authResult3;
    }
    /**
     * @param authResult3 the authResult3 to set
     */
    public void setAuthResult3(String authResult3)
    {
        this.authResult3 = authResult3;

        byte[] bytes = FormatCHAR.format(this.getAuthResult3(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 13, 1);
    }
    
    /**
     * @return the Highest Security Level 
     */
    public String getHighestSecLvl()
    {
        return this.highestSecLvl;
    }
    /**
     * @param highestSecLvl the highestSecLvl to set
     */
    public void setHighestSecLvl(String highestSecLvl)
    {
        this.highestSecLvl = highestSecLvl;

        byte[] bytes = FormatCHAR.format(this.getHighestSecLvl(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 14, 1);
    }
    
    /**
     * @return the Number Of Failures 
     */
    public String getNumFail()
    {
        return this.numFail;
    }
    /**
     * @param numFail the numFail to set
     */
    public void setNumFail(String numFail)
    {
        this.numFail = numFail;

        byte[] bytes = FormatCHAR.format(this.getNumFail(), 1, encoding);
        // The last byte: 15 + 1 = 16 = LENGTH. A further field needs LENGTH and FIELDS raised to
        // match.
        System.arraycopy(bytes, 0, buffer, 15, 1);
    }
    
    
    @Override
    protected int getSortOrder()
    {
         // Uses the UNM entry's index from Transaction.SEGMENT_TYPES. It must name the same entry
         // as getSegmentType.
         return Transaction.SEGMENT_TYPES.UNM.getIndex();
    }
    
    
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType()
    {
         return Transaction.SEGMENT_TYPES.UNM;
    }

}
