/*
 * Maps a fixed 15-byte segment holding a 6-character key at bytes 8 to 13 and a 1-character
 * indicator at byte 14, both text in the segment's encoding. The parsing constructors copy those
 * slices from a caller's array at a base offset and pass the decoded strings to the setters. The
 * setters store each value and write it into the inherited buffer at fixed offsets, and
 * refreshBuffer replays both setters.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

public class MONSegment extends Segment {

    public static final String ACRONYM = "MON";

    public static final String ID_VERSION = "00009000";

    /**
     * Indicator byte 14 plus its 1-byte width gives 15.
     */
    public static final int LENGTH = 15;

    public final static String[] FIELDS = new String[] {

        "0,8,mon_seg_id_version,$CHAR8.,$CHAR8.",

        "8,6,mon_multi_org_node_key,$CHAR6.,$CHAR6.",

        "14,1,mon_stat_reset_ind,$CHAR1.,$CHAR1.",

    };

    private String multiOrgNodeKey;
    private String statResetInd;

    public MONSegment()
    {
        this(Encoding.ASCII);
    }

    public MONSegment(Encoding encoding)
    {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    public MONSegment(byte[] buffer, Encoding encoding)
    {
        this(buffer, 0, encoding);
    }

    /**
     * The caller's array must hold at least offset + 15 bytes; bytes offset to offset + 7 are
     * skipped. For example, offset 20 reads the key from bytes 28 to 33 and the indicator from
     * byte 34.
     */
    public MONSegment(byte[] buffer, int offset, Encoding encoding)
    {
        this(encoding);

        parseMultiOrgNodeKey(buffer, offset);
        parseStatResetInd(buffer, offset);
    }

    private void parseMultiOrgNodeKey(byte[] buffer, int offset)
    {
        byte data[] = new byte[6];
        System.arraycopy(buffer, 8+offset, data, 0, 6);
        String outValue = InformatCHAR.parse(data, this.encoding);
        setMultiOrgNodeKey(outValue);
    }

    private void parseStatResetInd(byte[] buffer, int offset)
    {
        byte data[] = new byte[1];
        System.arraycopy(buffer, 14+offset, data, 0, 1);
        String outValue = InformatCHAR.parse(data, this.encoding);
        setStatResetInd(outValue);
    }

    /**
     * Rewrites bytes 8 to 14 from the stored strings using the current encoding.
     */
    @Override
    protected void refreshBuffer() {
        setMultiOrgNodeKey(multiOrgNodeKey);
        setStatResetInd(statResetInd);
    }

    public String getMultiOrgNodeKey()
    {
        return multiOrgNodeKey;
    }

    /**
     * Only the first 6 bytes of the formatter's output are copied, into bytes 8 to 13.
     */
    public void setMultiOrgNodeKey(String multiOrgNodeKey)
    {
        this.multiOrgNodeKey = multiOrgNodeKey;

        byte[] value = FormatCHAR.format(getMultiOrgNodeKey(), 6, this.encoding);
        System.arraycopy(value, 0, buffer, 8, 6);
    }

    public String getStatResetInd()
    {
        return statResetInd;
    }

    /**
     * Writes a single byte at position 14, the last byte of the segment.
     */
    public void setStatResetInd(String statResetInd)
    {
        this.statResetInd = statResetInd;

        byte[] value = FormatCHAR.format(getStatResetInd(), 1, this.encoding);
        System.arraycopy(value, 0, buffer, 14, 1);
    }

    @Override
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.MON.getIndex();
    }

    @Override
    public Transaction.SEGMENT_TYPES getSegmentType()
    {
        return Transaction.SEGMENT_TYPES.MON;
    }
}
