package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;

/**
 * DNU Segment
 *
 */
public class DNUSegment extends Segment {

    public static final String ACRONYM = "DNU";
    /**
     * Passed to the base constructor as the segment id and version. Bytes 0–7 of the source are
     * never read, so a buffer carrying a different id still parses as this segment.
     */
    public static final String ID_VERSION = "01600401";
    /**
     * Total record size: 8 id/version bytes + 4 × 1 + 4 × 40 + 4 × 22 = 260. u_amt4 at 238 for 22
     * ends exactly at 260, so a new field past it needs this raised.
     */
    public static final int LENGTH = 260;
    /**
     * Layout as start, length, name, input format and output format. The starts and widths are
     * repeated as literals in the parse and set methods and must be changed together. The trailing
     * comma after the last entry is legal Java and adds no element.
     */
    public static final String[] FIELDS = {
            //Start, Length, Name, InFormat, OutFormat
            "0,8,dnu_seg_id_version,$CHAR8.,$CHAR8.",
            "8,1,dnu_u_ind1,$CHAR1.,$CHAR1.",
            "9,1,dnu_u_ind2,$CHAR1.,$CHAR1.",
            "10,1,dnu_u_ind3,$CHAR1.,$CHAR1.",
            "11,1,dnu_u_ind4,$CHAR1.,$CHAR1.",
            "12,40,dnu_u_string1,$CHAR40.,$CHAR40.",
            "52,40,dnu_u_string2,$CHAR40.,$CHAR40.",
            "92,40,dnu_u_string3,$CHAR40.,$CHAR40.",
            "132,40,dnu_u_string4,$CHAR40.,$CHAR40.",
            "172,22,dnu_u_amt1,E22.,E22.",
            "194,22,dnu_u_amt2,E22.,E22.",
            "216,22,dnu_u_amt3,E22.,E22.",
            "238,22,dnu_u_amt4,E22.,E22.",
    };

    private String uInd1;
    private String uInd2;
    private String uInd3;
    private String uInd4;
    private String uString1;
    private String uString2;
    private String uString3;
    private String uString4;
    /**
     * Amounts are boxed Double and stay null until parsed or set. refreshBuffer on an unparsed
     * segment hands those nulls to FormatE.
     */
    private Double uAmt1;
    private Double uAmt2;
    private Double uAmt3;
    private Double uAmt4;

    /**
     * Construct a new DNUSegment with ASCII Encoding
     */
    public DNUSegment() {
        this(Encoding.ASCII);
    }

    /**
     * Construct a new DNUSegment with specified Encoding
     *
     * @param encoding is the encoding to use
     */
    public DNUSegment(Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Construct a new DNU Segment with the specified Encoding from the specified byte array and at its zero-index
     *
     * @param buffer   is the buffer to parse
     * @param encoding is the encoding to use
     */
    public DNUSegment(byte[] buffer, Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * Construct a new DNU Segment from the specified byte array at the specified offset and with the specified Encoding
     *
     * @param buffer   is the buffer to parse
     * @param offset   is the position within the buffer parsing should start
     * @param encoding is the encoding to use
     */
    public DNUSegment(byte[] buffer, int offset, Encoding encoding) {
        // Builds the base segment with ID_VERSION, ACRONYM, LENGTH and the encoding before fields
        // are parsed into it.
        this(encoding);

        // The source must hold at least offset + 260 bytes, or System.arraycopy throws
        // IndexOutOfBoundsException after the earlier fields were already set. Every value passes
        // through its setter, so this segment's buffer is rebuilt by re-formatting rather than
        // copied raw.
        parseUInd1(buffer, offset);
        parseUInd2(buffer, offset);
        parseUInd3(buffer, offset);
        parseUInd4(buffer, offset);
        parseUString1(buffer, offset);
        parseUString2(buffer, offset);
        parseUString3(buffer, offset);
        parseUString4(buffer, offset);
        // The four amounts are 22-byte fields in E format, read through InformatE into Double.
        // Together they fill bytes 172–259.
        parseUAmt1(buffer, offset);
        parseUAmt2(buffer, offset);
        parseUAmt3(buffer, offset);
        parseUAmt4(buffer, offset);
    }

    /**
     * Parse the u_ind1 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUInd1(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        // Source positions are relative to offset: with offset 1000 this reads byte 1008.
        System.arraycopy(buffer, 8 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setUInd1(value);
    }

    /**
     * Parse the u_ind2 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUInd2(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 9 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setUInd2(value);
    }

    /**
     * Parse the u_ind3 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUInd3(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 10 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setUInd3(value);
    }

    /**
     * Parse the u_ind4 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUInd4(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 11 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setUInd4(value);
    }

    /**
     * Parse the u_string1 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUString1(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 12 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString1(value);
    }

    /**
     * Parse the u_string2 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUString2(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 52 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString2(value);
    }

    /**
     * Parse the u_string3 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUString3(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 92 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString3(value);
    }

    /**
     * Parse the u_string4 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUString4(byte[] buffer, int offset) {
        byte[] input = new byte[40];
        System.arraycopy(buffer, 132 + offset, input, 0, 40);
        String value = InformatCHAR.parse(input, encoding);
        setUString4(value);
    }

    /**
     * Parse the u_amt1 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUAmt1(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        System.arraycopy(buffer, 172 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setUAmt1(value);
    }

    /**
     * Parse the u_amt2 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUAmt2(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        System.arraycopy(buffer, 194 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setUAmt2(value);
    }

    /**
     * Parse the u_amt3 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUAmt3(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        System.arraycopy(buffer, 216 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setUAmt3(value);
    }

    /**
     * Parse the u_amt4 value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseUAmt4(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        System.arraycopy(buffer, 238 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setUAmt4(value);
    }

    /**
     * Refresh the buffer with the current field values
     */
    @Override
    protected void refreshBuffer() {
        // Re-encodes every held value into the buffer. The ranges do not overlap, so the call
        // order does not matter.
        setUInd1(uInd1);
        setUInd2(uInd2);
        setUInd3(uInd3);
        setUInd4(uInd4);
        setUString1(uString1);
        setUString2(uString2);
        setUString3(uString3);
        setUString4(uString4);
        setUAmt1(uAmt1);
        setUAmt2(uAmt2);
        setUAmt3(uAmt3);
        setUAmt4(uAmt4);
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
        // new value while the buffer still holds the old bytes.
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
     * Get the user indicator 3
     *
     * @return the user indicator 3
     */
    public String getUInd3() {
        return uInd3;
    }

    /**
     * Set the user indicator 3
     *
     * @param uInd3 the user indicator 3 to set
     */
    public void setUInd3(String uInd3) {
        this.uInd3 = uInd3;
        byte[] value = FormatCHAR.format(getUInd3(), 1, encoding);
        System.arraycopy(value, 0, buffer, 10, 1);
    }

    /**
     * Get the user indicator 4
     *
     * @return the user indicator 4
     */
    public String getUInd4() {
        return uInd4;
    }

    /**
     * Set the user indicator 4
     *
     * @param uInd4 the user indicator 4 to set
     */
    public void setUInd4(String uInd4) {
        this.uInd4 = uInd4;
        byte[] value = FormatCHAR.format(getUInd4(), 1, encoding);
        System.arraycopy(value, 0, buffer, 11, 1);
    }

    /**
     * Get the user string 1
     *
     * @return the user string 1
     */
    public String getUString1() {
        return uString1;
    }

    /**
     * Set the user string 1
     *
     * @param uString1 the user string 1 to set
     */
    public void setUString1(String uString1) {
        this.uString1 = uString1;
        byte[] value = FormatCHAR.format(getUString1(), 40, encoding);
        // Only the first 40 formatted bytes land at 12–51. A longer result is cut, and a shorter
        // one makes System.arraycopy throw.
        System.arraycopy(value, 0, buffer, 12, 40);
    }

    /**
     * Get the user string 2
     *
     * @return the user string 2
     */
    public String getUString2() {
        return uString2;
    }

    /**
     * Set the user string 2
     *
     * @param uString2 the user string 2 to set
     */
    public void setUString2(String uString2) {
        this.uString2 = uString2;
        byte[] value = FormatCHAR.format(getUString2(), 40, encoding);
        System.arraycopy(value, 0, buffer, 52, 40);
    }

    /**
     * Get the user string 3
     *
     * @return the user string 3
     */
    public String getUString3() {
        return uString3;
    }

    /**
     * Set the user string 3
     *
     * @param uString3 the user string 3 to set
     */
    public void setUString3(String uString3) {
        this.uString3 = uString3;
        byte[] value = FormatCHAR.format(getUString3(), 40, encoding);
        System.arraycopy(value, 0, buffer, 92, 40);
    }

    /**
     * Get the user string 4
     *
     * @return the user string 4
     */
    public String getUString4() {
        return uString4;
    }

    /**
     * Set the user string 4
     *
     * @param uString4 the user string 4 to set
     */
    public void setUString4(String uString4) {
        this.uString4 = uString4;
        byte[] value = FormatCHAR.format(getUString4(), 40, encoding);
        System.arraycopy(value, 0, buffer, 132, 40);
    }

    /**
     * Get the user amount 1
     *
     * @return the user amount 1
     */
    public Double getUAmt1() {
        return uAmt1;
    }

    /**
     * Set the user amount 1
     *
     * @param uAmt1 the user amount 1 to set
     */
    public void setUAmt1(Double uAmt1) {
        // Assigned before FormatE runs, so a failing format leaves the field and the buffer out of
        // step.
        this.uAmt1 = uAmt1;
        byte[] value = FormatE.format(getUAmt1(), 22, encoding);
        // Copies exactly 22 bytes to 172–193. Extra bytes from FormatE are dropped, and fewer than
        // 22 make System.arraycopy throw.
        System.arraycopy(value, 0, buffer, 172, 22);
    }

    /**
     * Get the user amount 2
     *
     * @return the user amount 2
     */
    public Double getUAmt2() {
        return uAmt2;
    }

    /**
     * Set the user amount 2
     *
     * @param uAmt2 the user amount 2 to set
     */
    public void setUAmt2(Double uAmt2) {
        this.uAmt2 = uAmt2;
        byte[] value = FormatE.format(getUAmt2(), 22, encoding);
        System.arraycopy(value, 0, buffer, 194, 22);
    }

    /**
     * Get the user amount 3
     *
     * @return the user amount 3
     */
    public Double getUAmt3() {
        return uAmt3;
    }

    /**
     * Set the user amount 3
     *
     * @param uAmt3 the user amount 3 to set
     */
    public void setUAmt3(Double uAmt3) {
        this.uAmt3 = uAmt3;
        byte[] value = FormatE.format(getUAmt3(), 22, encoding);
        System.arraycopy(value, 0, buffer, 216, 22);
    }

    /**
     * Get the user amount 4
     *
     * @return the user amount 4
     */
    public Double getUAmt4() {
        return uAmt4;
    }

    /**
     * Set the user amount 4
     *
     * @param uAmt4 the user amount 4 to set
     */
    public void setUAmt4(Double uAmt4) {
        this.uAmt4 = uAmt4;
        byte[] value = FormatE.format(getUAmt4(), 22, encoding);
        System.arraycopy(value, 0, buffer, 238, 22);
    }


    /**
     * Get the segment sort order
     *
     * @return the segment sort order
     */
    @Override
    protected int getSortOrder() {
        // The index of the DNU entry in Transaction.SEGMENT_TYPES. It must name the same entry as
        // getSegmentType.
        return Transaction.SEGMENT_TYPES.DNU.getIndex();
    }

    /**
     * Must return the same entry getSortOrder takes its index from.
     */
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.DNU;
    }
}
