/*
 * Converts between a 209-byte Z06 record and six fields: a 100-byte key, a 1-byte indicator, an
 * 8-byte numeric length, a 12-byte id/version and two 40-byte references. Constructing from bytes
 * slices each field out of the input, decodes it, and routes it through its setter. The setter
 * stores the value and writes its encoded form back into the buffer at the same spot. This keeps
 * the getters and the buffer consistent, and refreshBuffer re-runs all six setters.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class Z06Segment extends Segment {
    public static final String ID_VERSION="11010600";
    public static final String ACRONYM="Z06";
    /**
     * Total width: 8+100+1+8+12+40+40 = 209 bytes, ending where z06_xref_02 ends at 208.
     */
    public static final int LENGTH=209;

    /**
     * Fields are start, width, name, writer format, reader informat; for example, z06_persist_ind
     * occupies the single byte 108 as $CHAR1. in both directions.
     */
    public static final String[] FIELDS={"0,8,z06_seg_id_version,$CHAR8.,$CHAR8.","8,100,z06_lookup_key,$CHAR100.,$CHAR100.","108,1,z06_persist_ind,$CHAR1.,$CHAR1.","109,8,z06_variable_data_length,Z8.,F8.","117,12,z06_content_id_version,$CHAR12.,$CHAR12.","129,40,z06_xref_01,$CHAR40.,$CHAR40.","169,40,z06_xref_02,$CHAR40.,$CHAR40."};

    /**
     * Holds the last value given to each setter; the getters return these.
     */
    private String lookupKey;
    private String persistInd;
    private Long variableDataLength;
    private String contentIdVersion;
    private String xref01;
    private String xref02;


    public Z06Segment()
    {
        this(Encoding.ASCII);
    }

    public Z06Segment(Encoding encoding)
    {
        super(ID_VERSION,ACRONYM,LENGTH,encoding);
    }

    public Z06Segment(byte[] buffer, Encoding encoding)
    {
        this(buffer,0,encoding);
    }

    public Z06Segment(byte[] buffer, int offset, Encoding encoding)
    {
        // The buffer must be created by the encoding constructor before the parse calls, since
        // each one ends in a setter that writes into it.
        this(encoding);

        // The input is read at start+offset and written here at start, so offset 10 reads the
        // lookup key from input bytes 18 to 117. The input must span offset+209 bytes or arraycopy
        // throws; the 8-byte prefix is not copied.
        parseLookupKey(buffer,offset);
        parsePersistInd(buffer,offset);
        parseVariableDataLength(buffer,offset);
        parseContentIdVersion(buffer,offset);
        parseXref01(buffer,offset);
        parseXref02(buffer,offset);
    }


    private void parseLookupKey(byte[] buffer, int offset)
    {
        byte[] target=new byte[100];
        System.arraycopy(buffer,8+offset,target,0,100);
        String fieldValue=InformatCHAR.parse(target,encoding);
        setLookupKey(fieldValue);
    }


    private void parsePersistInd(byte[] buffer, int offset)
    {
        byte[] target=new byte[1];
        System.arraycopy(buffer,108+offset,target,0,1);
        String fieldValue=InformatCHAR.parse(target,encoding);
        setPersistInd(fieldValue);
    }


    private void parseVariableDataLength(byte[] buffer, int offset)
    {
        byte[] target=new byte[8];
        System.arraycopy(buffer,109+offset,target,0,8);
        Double fieldValue=InformatF.parse(target,encoding);
        // longValue truncates the parsed double, so 99.99 is stored as 99; null is kept as null.
        setVariableDataLength((fieldValue==null)?null:fieldValue.longValue());
    }


    private void parseContentIdVersion(byte[] buffer, int offset)
    {
        byte[] target=new byte[12];
        System.arraycopy(buffer,117+offset,target,0,12);
        String fieldValue=InformatCHAR.parse(target,encoding);
        setContentIdVersion(fieldValue);
    }


    private void parseXref01(byte[] buffer, int offset)
    {
        byte[] target=new byte[40];
        System.arraycopy(buffer,129+offset,target,0,40);
        String fieldValue=InformatCHAR.parse(target,encoding);
        setXref01(fieldValue);
    }


    private void parseXref02(byte[] buffer, int offset)
    {
        byte[] target=new byte[40];
        System.arraycopy(buffer,169+offset,target,0,40);
        String fieldValue=InformatCHAR.parse(target,encoding);
        setXref02(fieldValue);
    }


    @Override
    protected void refreshBuffer()
    {
        // The six target ranges never overlap, so replaying the setters in this order or any other
        // leaves the same bytes.
        setLookupKey(lookupKey);
        setPersistInd(persistInd);
        setVariableDataLength(variableDataLength);
        setContentIdVersion(contentIdVersion);
        setXref01(xref01);
        setXref02(xref02);
    }

    public String getLookupKey()
    {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey)
    {
        this.lookupKey=lookupKey;
        // The formatted key must provide at least 100 bytes, of which exactly 100 land at indexes
        // 8 to 107.
        byte[] target=FormatCHAR.format(getLookupKey(),100,encoding);
        System.arraycopy(target,0,buffer,8,100);
    }

    public String getPersistInd()
    {
        return persistInd;
    }

    public void setPersistInd(String persistInd)
    {
        this.persistInd=persistInd;
        byte[] target=FormatCHAR.format(getPersistInd(),1,encoding);
        System.arraycopy(target,0,buffer,108,1);
    }

    public Long getVariableDataLength()
    {
        return variableDataLength;
    }

    public void setVariableDataLength(Long variableDataLength)
    {
        this.variableDataLength=variableDataLength;
        // Encodes with FormatZ into the 8 bytes at 109, the same slice that parsing reads with
        // InformatF.
        byte[] target=FormatZ.format(getVariableDataLength(),8,encoding);
        System.arraycopy(target,0,buffer,109,8);
    }

    public String getContentIdVersion()
    {
        return contentIdVersion;
    }

    public void setContentIdVersion(String contentIdVersion)
    {
        this.contentIdVersion=contentIdVersion;
        byte[] target=FormatCHAR.format(getContentIdVersion(),12,encoding);
        System.arraycopy(target,0,buffer,117,12);
    }

    public String getXref01()
    {
        return xref01;
    }

    public void setXref01(String xref01)
    {
        this.xref01=xref01;
        byte[] target=FormatCHAR.format(getXref01(),40,encoding);
        System.arraycopy(target,0,buffer,129,40);
    }

    public String getXref02()
    {
        return xref02;
    }

    public void setXref02(String xref02)
    {
        this.xref02=xref02;
        byte[] target=FormatCHAR.format(getXref02(),40,encoding);
        System.arraycopy(target,0,buffer,169,40);
    }


    @Override
    protected int getSortOrder() {
        // Uses the Z06 constant's index in Transaction.SEGMENT_TYPES as this segment's sort key.
        return Transaction.SEGMENT_TYPES.Z06.getIndex();
    }

    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.Z06;
    }
}
