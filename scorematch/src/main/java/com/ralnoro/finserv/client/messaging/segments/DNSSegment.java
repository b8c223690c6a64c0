package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * DNS Segment
 *
 */
public class DNSSegment extends Segment {

    public static final String ACRONYM = "DNS";
    /**
     * Passed to the base constructor as the segment id and version. The parse constructor never
     * reads bytes 0–7 of the source, so a buffer carrying a different id still parses as this
     * segment.
     */
    public static final String ID_VERSION = "01600601";
    /**
     * Total record size: 8 id/version bytes + 1 + 1 + 4 × 40 = 170. u_string2_new at 130 for 40
     * ends exactly at 170, so a new field past it needs this raised.
     */
    public static final int LENGTH = 170;
    /**
     * Layout as start, length, name, input format and output format. The same starts and widths
     * are repeated as literals in the parse and set methods, so change both together or reads and
     * writes go to different bytes.
     */
    public static final String[] FIELDS = {
            //Start, Length, Name, InFormat, OutFormat
            "0,8,dns_seg_id_version,$CHAR8.,$CHAR8.",
            "8,1,dns_u_ind1,$CHAR1.,$CHAR1.",
            "9,1,dns_u_ind2,$CHAR1.,$CHAR1.",
            "10,40,dns_u_string1_old,$CHAR40.,$CHAR40.",
            "50,40,dns_u_string1_new,$CHAR40.,$CHAR40.",
            "90,40,dns_u_string2_old,$CHAR40.,$CHAR40.",
            "130,40,dns_u_string2_new,$CHAR40.,$CHAR40."
    };

    private String uInd1;
    private String uInd2;
    private String uString1Old;
    private String uString1New;
    private String uString2Old;
    private String uString2New;

    /**
     * Construct a new DNS Segment with ASCII Encoding
     */
    public DNSSegment() {
        this(Encoding.ASCII);
    }

    /**
     * Construct a new DNSSegment with specified Encoding
     *
     * @param encoding is the encoding to use
     */
    public DNSSegment(Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Construct a new DNS Segment with the specified Encoding from the specified byte array and at its zero-index
     *
     * @param buffer     is the buffer to parse
     * @param encoding   is the encoding to use
     */
    public DNSSegment(byte[] buffer, Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * Construct a new DNS Segment from the specified byte array at the specified offset and with the specified Encoding
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the position within the buffer parsing should start
     * @param encoding   is the encoding to use
     */
    public DNSSegment(byte[] buffer, int offset, Encoding encoding) {
        // Builds the base segment with ID_VERSION, ACRONYM, LENGTH and the encoding before any
        // field is parsed into it.
        this(encoding);

        // The source must hold at least offset + 170 bytes. Otherwise System.arraycopy throws
        // IndexOutOfBoundsException partway through, after the earlier fields were already set.
        // Each value goes through its setter, so this segment's buffer is rebuilt by re-formatting
        // the parsed values, not copied byte for byte.
        parseUInd1(buffer, offset);
        parseUInd2(buffer, offset);
        parseUString1Old(buffer, offset);
        parseUString1New(buffer, offset);
        parseUString2Old(buffer, offset);
        parseUString2New(buffer, offset);
    }

    /**
     * Parse the u_ind1 value from the specified byte array at the specified offset and set it in the segment
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the offset within the buffer to start parsing
     */
    private void parseUInd1(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        // Source positions are relative to offset: with offset 500 this reads byte 508.
        System.arraycopy(buffer, 8 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setUInd1(value);
    }

    /**
     * Parse the u_ind2 value from the specified byte array at the specified offset and set it in the segment
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the offset within the buffer to start parsing
     */
    private void parseUInd2(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 9 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setUInd2(value);
    }

    /**
     * Parse the u_string1_old value from the specified byte array at the specified offset and set it in the segment
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the offset within the buffer to start parsing
     */
    private void parseUString1Old(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 10 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString1Old(value);
    }

    /**
     * Parse the u_string1_new value from the specified byte array at the specified offset and set it in the segment
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the offset within the buffer to start parsing
     */
    private void parseUString1New(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 50 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString1New(value);
    }

    /**
     * Parse the u_string2_old value from the specified byte array at the specified offset and set it in the segment
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the offset within the buffer to start parsing
     */
    private void parseUString2Old(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 90 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString2Old(value);
    }

    /**
     * Parse the u_string2_new value from the specified byte array at the specified offset and set it in the segment
     *
     * @param buffer     is the buffer to parse
     * @param offset     is the offset within the buffer to start parsing
     */
    private void parseUString2New(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 130 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString2New(value);
    }

    /**
     * Refresh the buffer with the current field values
     */
    @Override
    protected void refreshBuffer() {
        // Re-encodes every held value into the buffer. The byte ranges do not overlap, so the
        // order of these calls does not matter. On a segment never parsed or set, the fields are
        // still null and those nulls go to FormatCHAR.
        setUInd1(uInd1);
        setUInd2(uInd2);
        setUString1Old(uString1Old);
        setUString1New(uString1New);
        setUString2Old(uString2Old);
        setUString2New(uString2New);
    }

    /**
     * Get the user indicator 1
     *
     * @return the user indicator 1
     */
    public String getUInd1() {
        return uInd1;
    }

    /**
     * Set the user indicator 1
     *
     * @param uInd1 the user indicator 1 to set
     */
    public void setUInd1(String uInd1) {
        // The field is assigned before formatting. If formatting throws, the getter returns the
        // new value while the buffer keeps the old bytes.
        this.uInd1 = uInd1;
        byte[] value = FormatCHAR.format(getUInd1(), 1, encoding);
        // Writes at the fixed start 8 of this segment's own buffer, never shifted by a parse
        // offset. Only one formatted byte is copied, and an empty result makes System.arraycopy
        // throw.
        System.arraycopy(value, 0, buffer, 8, 1);
    }

    /**
     * Get the user indicator 2
     *
     * @return the user indicator 2
     */
    public String getUInd2() {
        return uInd2;
    }

    /**
     * Set the user indicator 2
     *
     * @param uInd2 the user indicator 2 to set
     */
    public void setUInd2(String uInd2) {
        this.uInd2 = uInd2;
        byte[] value = FormatCHAR.format(getUInd2(), 1, encoding);
        System.arraycopy(value, 0, buffer, 9, 1);
    }

    /**
     * Get the user string 1 old
     *
     * @return the user string 1 old
     */
    public String getUString1Old() {
        return uString1Old;
    }

    /**
     * Set the user string 1 old
     *
     * @param uString1Old the user string 1 old to set
     */
    public void setUString1Old(String uString1Old) {
        this.uString1Old = uString1Old;
        byte[] value = FormatCHAR.format(getUString1Old(), 40, encoding);
        // Only the first 40 formatted bytes land at 10–49. A longer result is cut, and a shorter
        // one makes System.arraycopy throw.
        System.arraycopy(value, 0, buffer, 10, 40);
    }

    /**
     * Get the user string 1 new
     *
     * @return the user string 1 new
     */
    public String getUString1New() {
        return uString1New;
    }

    /**
     * Set the user string 1 new
     *
     * @param uString1New the user string 1 new to set
     */
    public void setUString1New(String uString1New) {
        this.uString1New = uString1New;
        byte[] value = FormatCHAR.format(getUString1New(), 40, encoding);
        System.arraycopy(value, 0, buffer, 50, 40);
    }

    /**
     * Get the user string 2 old
     *
     * @return the user string 2 old
     */
    public String getUString2Old() {
        return uString2Old;
    }

    /**
     * Set the user string 2 old
     *
     * @param uString2Old the user string 2 old to set
     */
    public void setUString2Old(String uString2Old) {
        this.uString2Old = uString2Old;
        byte[] value = FormatCHAR.format(getUString2Old(), 40, encoding);
        System.arraycopy(value, 0, buffer, 90, 40);
    }

    /**
     * Get the user string 2 new
     *
     * @return the user string 2 new
     */
    public String getUString2New() {
        return uString2New;
    }

    /**
     * Set the user string 2 new
     *
     * @param uString2New the user string 2 new to set
     */
    public void setUString2New(String uString2New) {
        this.uString2New = uString2New;
        byte[] value = FormatCHAR.format(getUString2New(), 40, encoding);
        System.arraycopy(value, 0, buffer, 130, 40);
    }

    /**
     * Get the segment sort order
     * @return the segment sort order
     */
    @Override
    protected int getSortOrder() {
        // The index of the DNS entry in Transaction.SEGMENT_TYPES. It must name the same entry as
        // getSegmentType.
        return Transaction.SEGMENT_TYPES.DNS.getIndex();
    }

    /**
     * Must return the same entry getSortOrder takes its index from.
     */
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.DNS;
    }
}
