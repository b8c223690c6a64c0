package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

/**
 * Represents the SDA transaction segment.
 */
public class SDASegment extends Segment {

    // Constants.
    public static final String ACRONYM = "SDA";
    /**
     * Eight characters, the same width as the sda_seg_id_version field at offset 0 in FIELDS.
     */
    public static final String ID_VERSION = "00000400";
    /**
     * The segment ends where its last field ends: token 12 starts at 98 and is 8 bytes wide, so 98
     * + 8 = 106. Adding or widening a field means changing this value, FIELDS, and the parse and
     * setter offsets together.
     */
    public static final int LENGTH = 106;

    // SAS-specific mapping of fields to strings for parsing.
    public static final String[] FIELDS = new String[] { "0,8,sda_seg_id_version,$CHAR8.,$CHAR8.",
            "8,2,sda_msg_ack_cnt,Z2.,F2.", "10,8,sda_msg_token_1,$CHAR8.,$CHAR8.",
            "18,8,sda_msg_token_2,$CHAR8.,$CHAR8.", "26,8,sda_msg_token_3,$CHAR8.,$CHAR8.",
            "34,8,sda_msg_token_4,$CHAR8.,$CHAR8.", "42,8,sda_msg_token_5,$CHAR8.,$CHAR8.",
            "50,8,sda_msg_token_6,$CHAR8.,$CHAR8.", "58,8,sda_msg_token_7,$CHAR8.,$CHAR8.",
            "66,8,sda_msg_token_8,$CHAR8.,$CHAR8.", "74,8,sda_msg_token_9,$CHAR8.,$CHAR8.",
            "82,8,sda_msg_token_10,$CHAR8.,$CHAR8.", "90,8,sda_msg_token_11,$CHAR8.,$CHAR8.",
            "98,8,sda_msg_token_12,$CHAR8.,$CHAR8." };

    // Fields
    private Long msgAckCnt;

    private String msgToken1;

    private String msgToken2;

    private String msgToken3;

    private String msgToken4;

    private String msgToken5;

    private String msgToken6;

    private String msgToken7;

    private String msgToken8;

    private String msgToken9;

    private String msgToken10;

    private String msgToken11;

    private String msgToken12;

    /**
     * Creates an empty SDA segment with ASCII encoding.
     */
    public SDASegment() {
        // The encoding governs how every field's bytes are parsed and formatted. This form always
        // uses ASCII.
        this(Encoding.ASCII);
    }

    /**
     * Creates an empty SDA segment.
     * 
     * @param encoding ASCII or EBCDIC.
     */
    public SDASegment(final Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Creates a SDA segment from a raw byte array. It parses each of the fields
     * directly from the buffer and then sets the value in order to update the buffer.
     * 
     * @param buffer Byte representation of the segment.
     */
    public SDASegment(final byte[] buffer, final Encoding encoding) {
        // Reading from offset 0 means the array must be at least 106 bytes long.
        this(buffer, 0, encoding);
    }

    /**
     * Creates a SDA segment from a raw byte array. It parses each of the fields
     * directly from the buffer and then sets the value in order to update the buffer.
     * 
     * @param buffer Byte representation of the segment.
     * @param start where to begin reading in the byte array.
     */
    public SDASegment(final byte[] buffer, final int start, final Encoding encoding) {
        // The byte constructors read the input at start + offset but store into this segment's own
        // buffer, which begins at 0. The input must hold at least start + 106 bytes, or
        // System.arraycopy throws IndexOutOfBoundsException. Its first eight bytes, the ID and
        // version, are never read here.
        this(encoding);
        // Each parse reads a separate slice, and its setter writes the matching slice, so the
        // order of these calls does not change the result.
        parseMsgAckCnt(buffer, start);
        parseMsgToken1(buffer, start);
        parseMsgToken2(buffer, start);
        parseMsgToken3(buffer, start);
        parseMsgToken4(buffer, start);
        parseMsgToken5(buffer, start);
        parseMsgToken6(buffer, start);
        parseMsgToken7(buffer, start);
        parseMsgToken8(buffer, start);
        parseMsgToken9(buffer, start);
        parseMsgToken10(buffer, start);
        parseMsgToken11(buffer, start);
        parseMsgToken12(buffer, start);
    }

    private void parseMsgAckCnt(byte[] buffer, int start) {
        final byte[] bytes = new byte[2];
        System.arraycopy(buffer, 8 + start, bytes, 0, 2);
        // A null from the informat stays null rather than becoming 0.
        final Double value = InformatF.parse(bytes, encoding);
        // longValue() drops any fractional part, so a parsed 7.9 would be stored as 7.
        setMsgAckCnt(value == null ? null : Long.valueOf(value.longValue()));
    }

    private void parseMsgToken1(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        // Token n starts at 10 + 8 * (n - 1): token 1 is at 10, token 5 at 42 and token 12 at 98.
        // With start 20, this copy reads input bytes 30 to 37.
        System.arraycopy(buffer, 10 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken1(value);
    }

    private void parseMsgToken2(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 18 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken2(value);
    }

    private void parseMsgToken3(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 26 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken3(value);
    }

    private void parseMsgToken4(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 34 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken4(value);
    }

    private void parseMsgToken5(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 42 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken5(value);
    }

    private void parseMsgToken6(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 50 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken6(value);
    }

    private void parseMsgToken7(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 58 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken7(value);
    }

    private void parseMsgToken8(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 66 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken8(value);
    }

    private void parseMsgToken9(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 74 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken9(value);
    }

    private void parseMsgToken10(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 82 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken10(value);
    }

    private void parseMsgToken11(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        System.arraycopy(buffer, 90 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken11(value);
    }

    private void parseMsgToken12(byte[] buffer, int start) {
        final byte[] bytes = new byte[8];
        // The last token ends at 98 + 8 = 106, the final byte of the segment.
        System.arraycopy(buffer, 98 + start, bytes, 0, 8);
        final String value = InformatCHAR.parse(bytes, encoding);
        setMsgToken12(value);
    }

    /**
     * Constructs a byte array from the fields. Each field is formatted, then inserted into the
     * buffer. This method overrides the default implementation to set the value using the
     * fixed-length setters.
     */
    @Override
    protected void refreshBuffer() {
        // Update the buffer.
        setMsgAckCnt(msgAckCnt);
        // Each setter both stores its field and rewrites that field's slice. Calling every setter
        // with its current value, starting with the call above, rebuilds bytes 8 to 105 from the
        // fields. A field added to the class must also be added here, or its bytes will not be
        // refreshed.
        setMsgToken1(msgToken1);
        setMsgToken2(msgToken2);
        setMsgToken3(msgToken3);
        setMsgToken4(msgToken4);
        setMsgToken5(msgToken5);
        setMsgToken6(msgToken6);
        setMsgToken7(msgToken7);
        setMsgToken8(msgToken8);
        setMsgToken9(msgToken9);
        setMsgToken10(msgToken10);
        setMsgToken11(msgToken11);
        setMsgToken12(msgToken12);
    }

    /**
     * @return the msgAckCnt
     */
    public Long getMsgAckCnt() {
        return msgAckCnt;
    }

    /**
     * @param msgAckCnt the msgAckCnt to set
     */
    public void setMsgAckCnt(Long msgAckCnt) {
        this.msgAckCnt = msgAckCnt;
        // The Z format width of 2 matches the two-byte field at offset 8, so non-negative counts
        // up to 99 fit.
        final byte[] bytes = FormatZ.format(getMsgAckCnt(), 2, encoding);
        // No start is added to this offset because buffer is this segment's own array, not the
        // array passed to the constructor.
        System.arraycopy(bytes, 0, buffer, 8, 2);
    }

    /**
     * @return the msgToken1
     */
    public String getMsgToken1() {
        return msgToken1;
    }

    /**
     * @param msgToken1 the msgToken1 to set
     */
    public void setMsgToken1(String msgToken1) {
        this.msgToken1 = msgToken1;
        // Width 8 must equal the copy length below and the token's width in FIELDS, so that
        // exactly the formatted bytes fill the slice from 10 to 17.
        final byte[] bytes = FormatCHAR.format(getMsgToken1(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 10, 8);
    }

    /**
     * @return the msgToken2
     */
    public String getMsgToken2() {
        return msgToken2;
    }

    /**
     * @param msgToken2 the msgToken2 to set
     */
    public void setMsgToken2(String msgToken2) {
        this.msgToken2 = msgToken2;
        final byte[] bytes = FormatCHAR.format(getMsgToken2(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 18, 8);
    }

    /**
     * @return the msgToken3
     */
    public String getMsgToken3() {
        return msgToken3;
    }

    /**
     * @param msgToken3 the msgToken3 to set
     */
    public void setMsgToken3(String msgToken3) {
        this.msgToken3 = msgToken3;
        final byte[] bytes = FormatCHAR.format(getMsgToken3(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 26, 8);
    }

    /**
     * @return the msgToken4
     */
    public String getMsgToken4() {
        return msgToken4;
    }

    /**
     * @param msgToken4 the msgToken4 to set
     */
    public void setMsgToken4(String msgToken4) {
        this.msgToken4 = msgToken4;
        final byte[] bytes = FormatCHAR.format(getMsgToken4(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 34, 8);
    }

    /**
     * @return the msgToken5
     */
    public String getMsgToken5() {
        return msgToken5;
    }

    /**
     * @param msgToken5 the msgToken5 to set
     */
    public void setMsgToken5(String msgToken5) {
        this.msgToken5 = msgToken5;
        final byte[] bytes = FormatCHAR.format(getMsgToken5(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 42, 8);
    }

    /**
     * @return the msgToken6
     */
    public String getMsgToken6() {
        return msgToken6;
    }

    /**
     * @param msgToken6 the msgToken6 to set
     */
    public void setMsgToken6(String msgToken6) {
        this.msgToken6 = msgToken6;
        final byte[] bytes = FormatCHAR.format(getMsgToken6(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 50, 8);
    }

    /**
     * @return the msgToken7
     */
    public String getMsgToken7() {
        return msgToken7;
    }

    /**
     * @param msgToken7 the msgToken7 to set
     */
    public void setMsgToken7(String msgToken7) {
        this.msgToken7 = msgToken7;
        final byte[] bytes = FormatCHAR.format(getMsgToken7(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 58, 8);
    }

    /**
     * @return the msgToken8
     */
    public String getMsgToken8() {
        return msgToken8;
    }

    /**
     * @param msgToken8 the msgToken8 to set
     */
    public void setMsgToken8(String msgToken8) {
        this.msgToken8 = msgToken8;
        final byte[] bytes = FormatCHAR.format(getMsgToken8(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 66, 8);
    }

    /**
     * @return the msgToken9
     */
    public String getMsgToken9() {
        return msgToken9;
    }

    /**
     * @param msgToken9 the msgToken9 to set
     */
    public void setMsgToken9(String msgToken9) {
        this.msgToken9 = msgToken9;
        final byte[] bytes = FormatCHAR.format(getMsgToken9(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 74, 8);
    }

    /**
     * @return the msgToken10
     */
    public String getMsgToken10() {
        return msgToken10;
    }

    /**
     * @param msgToken10 the msgToken10 to set
     */
    public void setMsgToken10(String msgToken10) {
        this.msgToken10 = msgToken10;
        final byte[] bytes = FormatCHAR.format(getMsgToken10(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 82, 8);
    }

    /**
     * @return the msgToken11
     */
    public String getMsgToken11() {
        return msgToken11;
    }

    /**
     * @param msgToken11 the msgToken11 to set
     */
    public void setMsgToken11(String msgToken11) {
        this.msgToken11 = msgToken11;
        final byte[] bytes = FormatCHAR.format(getMsgToken11(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 90, 8);
    }

    /**
     * @return the msgToken12
     */
    public String getMsgToken12() {
        return msgToken12;
    }

    /**
     * @param msgToken12 the msgToken12 to set
     */
    public void setMsgToken12(String msgToken12) {
        this.msgToken12 = msgToken12;
        final byte[] bytes = FormatCHAR.format(getMsgToken12(), 8, encoding);
        System.arraycopy(bytes, 0, buffer, 98, 8);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getSortOrder() {
        // The segment's position comes from the SDA entry in Transaction.SEGMENT_TYPES, which
        // keeps it consistent with getSegmentType.
        return Transaction.SEGMENT_TYPES.SDA.getIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.SDA;
    }

}
