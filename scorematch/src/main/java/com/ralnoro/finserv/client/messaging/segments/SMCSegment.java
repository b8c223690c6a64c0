package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * Represents the SMC transaction segment.
 */
public class SMCSegment extends Segment {

    // Constants.
    public static final String ACRONYM = "SMC";
    public static final String ID_VERSION = "00000600";
    /**
     * The last field, smc_ind4, is one byte at offset 37, so the segment ends at 37 + 1 = 38.
     */
    public static final int LENGTH = 38;

    // SAS-specific mapping of fields to strings for parsing.
    public static final String[] FIELDS = new String[] { "0,8,smc_seg_id_version,$CHAR8.,$CHAR8.", "8,10,smc_usc_inst_id,Z10.,F10.",
            "18,8,smc_msg_cnt,Z8.,F8.", "26,8,smc_msg_cnt2,Z8.,F8.", "34,1,smc_sendcnt_ind,$CHAR1.,$CHAR1.", "35,1,smc_ind2,$CHAR1.,$CHAR1.",
            "36,1,smc_ind3,$CHAR1.,$CHAR1.", "37,1,smc_ind4,$CHAR1.,$CHAR1." };

    // Fields
    private Long uscInstId;

    private Long msgCnt;

    private Long msgCnt2;

    private String sendcntInd;

    private String ind2;

    private String ind3;

    private String ind4;

    /**
     * Creates an empty SMC segment with ASCII encoding.
     */
    public SMCSegment() {
        this(Encoding.ASCII);
    }

    /**
     * Creates an empty SMC segment.
     * 
     * @param encoding ASCII or EBCDIC.
     */
    public SMCSegment(final Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Creates a SMC segment from a raw byte array. It parses each of the fields
     * directly from the buffer and then sets the value in order to update the buffer.
     * 
     * @param buffer Byte representation of the segment.
     */
    public SMCSegment(final byte[] buffer, final Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * Creates a SMC segment from a raw byte array. It parses each of the fields
     * directly from the buffer and then sets the value in order to update the buffer.
     * 
     * @param buffer Byte representation of the segment.
     * @param start where to begin reading in the byte array.
     */
    public SMCSegment(final byte[] buffer, final int start, final Encoding encoding) {
        // Fields are read at start + offset, so the input needs at least start + 38 bytes. Input
        // bytes 0 to 7, the ID and version, are not parsed here. Values are stored in this
        // segment's own buffer at offsets with no start added.
        this(encoding);
        parseUscInstId(buffer, start);
        parseMsgCnt(buffer, start);
        parseMsgCnt2(buffer, start);
        parseSendcntInd(buffer, start);
        parseInd2(buffer, start);
        parseInd3(buffer, start);
        parseInd4(buffer, start);
    }

    private void parseUscInstId(byte[] buffer, int start) {
        final byte[] bytes = new byte[10];
        System.arraycopy(buffer, 8 + start, bytes, 0, 10);
        // A null parse result stays null. A ten-digit value such as 9999999999 is far below 2^53,
        // so the Double holds it exactly before longValue() converts it.
        final Double value = InformatF.parse(bytes, encoding);
        setUscInstId(value == null ? null : Long.valueOf(value.longValue()));
    }

    private void parseMsgCnt(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 18 + start, bytes, 0, 8);
        final Double value = InformatF.parse(bytes, encoding);
        // longValue() truncates any fraction toward zero.
        setMsgCnt(value == null ? null : Long.valueOf(value.longValue()));
    }

    private void parseMsgCnt2(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 26 + start, bytes, 0, 8);
        final Double value = InformatF.parse(bytes, encoding);
        setMsgCnt2(value == null ? null : Long.valueOf(value.longValue()));
    }

    private void parseSendcntInd(byte[] buffer, int start) {
        final byte[] bytes = new byte[1];
        // Each indicator is a single byte. With start 100, this reads input byte 134.
        System.arraycopy(buffer, 34 + start, bytes, 0, 1);
        final String value = InformatCHAR.parse(bytes, encoding);
        setSendcntInd(value);
    }

    private void parseInd2(byte[] buffer, int start) {
        final byte[] bytes = new byte[1];
        System.arraycopy(buffer, 35 + start, bytes, 0, 1);
        final String value = InformatCHAR.parse(bytes, encoding);
        setInd2(value);
    }

    private void parseInd3(byte[] buffer, int start) {
        final byte[] bytes = new byte[1];
        System.arraycopy(buffer, 36 + start, bytes, 0, 1);
        final String value = InformatCHAR.parse(bytes, encoding);
        setInd3(value);
    }

    private void parseInd4(byte[] buffer, int start) {
        final byte[] bytes = new byte[1];
        System.arraycopy(buffer, 37 + start, bytes, 0, 1);
        final String value = InformatCHAR.parse(bytes, encoding);
        setInd4(value);
    }

    /**
     * Constructs a byte array from the fields. Each field is formatted, then inserted into the
     * buffer. This method overrides the default implementation to set the value using the
     * fixed-length setters.
     */
    @Override
    protected void refreshBuffer() {
        // Update the buffer.
        setUscInstId(uscInstId);
        // Starting with the call above, re-running each setter with its stored value rewrites
        // bytes 8 to 37 from the fields. A new field needs a setter call here too.
        setMsgCnt(msgCnt);
        setMsgCnt2(msgCnt2);
        setSendcntInd(sendcntInd);
        setInd2(ind2);
        setInd3(ind3);
        setInd4(ind4);
    }

    /**
     * @return the uscInstId
     */
    public Long getUscInstId() {
        return uscInstId;
    }

    /**
     * @param uscInstId the uscInstId to set
     */
    public void setUscInstId(Long uscInstId) {
        this.uscInstId = uscInstId;
        // Width 10 matches the field from byte 8 to 17. The next field starts at 18.
        final byte[] bytes = FormatZ.format(getUscInstId(), 10, encoding);
        System.arraycopy(bytes, 0, buffer, 8, 10);
    }

    /**
     * @return the msgCnt
     */
    public Long getMsgCnt() {
        return msgCnt;
    }

    /**
     * @param msgCnt the msgCnt to set
     */
    public void setMsgCnt(Long msgCnt) {
        this.msgCnt = msgCnt;
        final byte[] bytes = FormatZ.format(getMsgCnt(), 8, encoding);
        // The two counters are 8 bytes each: msgCnt covers 18 to 25 and msgCnt2 covers 26 to 33,
        // ending just before the indicators.
        System.arraycopy(bytes, 0, buffer, 18, 8);
    }

    /**
     * @return the msgCnt2
     */
    public Long getMsgCnt2() {
        return msgCnt2;
    }

    /**
     * @param msgCnt2 the msgCnt2 to set
     */
    public void setMsgCnt2(Long msgCnt2) {
        this.msgCnt2 = msgCnt2;
        final byte[] bytes = FormatZ.format(getMsgCnt2(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 26, 8);
    }

    /**
     * @return the sendcntInd
     */
    public String getSendcntInd() {
        return sendcntInd;
    }

    /**
     * @param sendcntInd the sendcntInd to set
     */
    public void setSendcntInd(String sendcntInd) {
        this.sendcntInd = sendcntInd;
        // Width 1 must equal the single byte copied into offset 34.
        final byte[] bytes = FormatCHAR.format(getSendcntInd(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 34, 1);
    }

    /**
     * @return the ind2
     */
    public String getInd2() {
        return ind2;
    }

    /**
     * @param ind2 the ind2 to set
     */
    public void setInd2(String ind2) {
        this.ind2 = ind2;
        final byte[] bytes = FormatCHAR.format(getInd2(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 35, 1);
    }

    /**
     * @return the ind3
     */
    public String getInd3() {
        return ind3;
    }

    /**
     * @param ind3 the ind3 to set
     */
    public void setInd3(String ind3) {
        this.ind3 = ind3;
        final byte[] bytes = FormatCHAR.format(getInd3(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 36, 1);
    }

    /**
     * @return the ind4
     */
    public String getInd4() {
        return ind4;
    }

    /**
     * @param ind4 the ind4 to set
     */
    public void setInd4(String ind4) {
        this.ind4 = ind4;
        final byte[] bytes = FormatCHAR.format(getInd4(), 1, encoding);
        System.arraycopy(bytes, 0, buffer, 37, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getSortOrder() {
        // The sort position comes from the SMC entry in Transaction.SEGMENT_TYPES, matching
        // getSegmentType.
        return Transaction.SEGMENT_TYPES.SMC.getIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.SMC;
    }

}
