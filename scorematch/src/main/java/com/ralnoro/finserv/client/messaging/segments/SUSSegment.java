/*
 * Maps a fixed 48-byte record of eight character fields onto the byte buffer inherited from
 * Segment. The byte-array constructor runs one private parse method per field. Each parse method
 * copies a slice at a fixed offset, decodes it with InformatCHAR and hands the string to the
 * matching setter. Each setter stores the string and at once re-encodes it with FormatCHAR into
 * the same slot of this.buffer, keeping field and buffer in step. refreshBuffer rewrites every
 * slot from the stored strings.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

public class SUSSegment extends Segment {
    public static final String ACRONYM = "SUS";
    public static final String ID_VERSION = "00000300";
    public static final int LENGTH = 48;
    /**
     * Each entry gives the start, the width, the field name and two format tokens. The starts and
     * widths match those hard-coded in the parse methods and setters: sus_wait_reqid_1 at 12,
     * width 8, covers bytes 12 to 19. Nothing here reads FIELDS, so editing it alone moves no
     * field.
     */
    public static final String[] FIELDS = {"0,8,sus_seg_id_version,$CHAR8.,$CHAR8.", "8,4,sus_mqe_adr_1,$CHAR4.,$CHAR4.", "12,8,sus_wait_reqid_1,$CHAR8.,$CHAR8.", "20,4,sus_oiva_adr_1,$CHAR4.,$CHAR4.", "24,4,sus_driver_adr_1,$CHAR4.,$CHAR4.", "28,4,sus_mqe_adr_2,$CHAR4.,$CHAR4.", "32,8,sus_wait_reqid_2,$CHAR8.,$CHAR8.", "40,4,sus_oiva_adr_2,$CHAR4.,$CHAR4.", "44,4,sus_driver_adr_2,$CHAR4.,$CHAR4."};
    private String mqeAdr1;
    private String waitReqid1;
    private String oivaAdr1;
    private String driverAdr1;
    private String mqeAdr2;
    private String waitReqid2;
    private String oivaAdr2;
    private String driverAdr2;

    public SUSSegment() {
        this(Encoding.ASCII);
    }

    public SUSSegment(Encoding encoding) {
        // The literals passed here equal ID_VERSION, ACRONYM and LENGTH. Changing one of those
        // constants alone does not change what reaches Segment.
        super("00000300", "SUS", 48, encoding);
    }

    public SUSSegment(byte[] buffer, Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * offset marks where the segment starts in buffer. The last field ends at offset + 48, so a
     * shorter array makes System.arraycopy throw IndexOutOfBoundsException. Bytes offset to offset
     * + 7, the id/version slot, are not read here. this(encoding) must run first so this.encoding
     * and this.buffer exist before the setters write.
     */
    public SUSSegment(byte[] buffer, int offset, Encoding encoding) {
        this(encoding);
        // Each parse ends in its setter, so afterwards both the string fields and bytes 8 to 47 of
        // this.buffer hold the parsed values.
        this.parseMqeAdr1(buffer, offset);
        this.parseWaitReqid1(buffer, offset);
        this.parseOivaAdr1(buffer, offset);
        this.parseDriverAdr1(buffer, offset);
        this.parseMqeAdr2(buffer, offset);
        this.parseWaitReqid2(buffer, offset);
        this.parseOivaAdr2(buffer, offset);
        this.parseDriverAdr2(buffer, offset);
    }

    private void parseMqeAdr1(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        // With offset 100 this slice is bytes 108 to 111 of the input.
        System.arraycopy(buffer, 8 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setMqeAdr1(value);
    }

    private void parseWaitReqid1(byte[] buffer, int offset) {
        byte[] input = new byte[8];
        System.arraycopy(buffer, 12 + offset, input, 0, 8);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setWaitReqid1(value);
    }

    private void parseOivaAdr1(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        System.arraycopy(buffer, 20 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setOivaAdr1(value);
    }

    private void parseDriverAdr1(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        System.arraycopy(buffer, 24 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setDriverAdr1(value);
    }

    private void parseMqeAdr2(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        System.arraycopy(buffer, 28 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setMqeAdr2(value);
    }

    private void parseWaitReqid2(byte[] buffer, int offset) {
        byte[] input = new byte[8];
        System.arraycopy(buffer, 32 + offset, input, 0, 8);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setWaitReqid2(value);
    }

    private void parseOivaAdr2(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        System.arraycopy(buffer, 40 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setOivaAdr2(value);
    }

    private void parseDriverAdr2(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        System.arraycopy(buffer, 44 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, this.encoding);
        this.setDriverAdr2(value);
    }

    /**
     * Calls each setter with its own stored value, so every slot is re-encoded with the current
     * this.encoding.
     */
    protected void refreshBuffer() {
        this.setMqeAdr1(this.mqeAdr1);
        this.setWaitReqid1(this.waitReqid1);
        this.setOivaAdr1(this.oivaAdr1);
        this.setDriverAdr1(this.driverAdr1);
        this.setMqeAdr2(this.mqeAdr2);
        this.setWaitReqid2(this.waitReqid2);
        this.setOivaAdr2(this.oivaAdr2);
        this.setDriverAdr2(this.driverAdr2);
    }

    public String getMqeAdr1() {
        return this.mqeAdr1;
    }

    public void setMqeAdr1(String mqeAdr1) {
        this.mqeAdr1 = mqeAdr1;
        // Setters write at fixed positions in this.buffer, whatever offset was used when parsing.
        // Exactly 4 bytes are copied, so a shorter result from FormatCHAR makes System.arraycopy
        // throw.
        byte[] value = FormatCHAR.format(this.getMqeAdr1(), 4, this.encoding);
        System.arraycopy(value, 0, this.buffer, 8, 4);
    }

    public String getWaitReqid1() {
        return this.waitReqid1;
    }

    public void setWaitReqid1(String waitReqid1) {
        this.waitReqid1 = waitReqid1;
        // The reqid fields are 8 wide. The second group repeats the first shifted by 20 bytes: 8
        // to 28, 12 to 32, 20 to 40, 24 to 44.
        byte[] value = FormatCHAR.format(this.getWaitReqid1(), 8, this.encoding);
        System.arraycopy(value, 0, this.buffer, 12, 8);
    }

    public String getOivaAdr1() {
        return this.oivaAdr1;
    }

    public void setOivaAdr1(String oivaAdr1) {
        this.oivaAdr1 = oivaAdr1;
        byte[] value = FormatCHAR.format(this.getOivaAdr1(), 4, this.encoding);
        System.arraycopy(value, 0, this.buffer, 20, 4);
    }

    public String getDriverAdr1() {
        return this.driverAdr1;
    }

    public void setDriverAdr1(String driverAdr1) {
        this.driverAdr1 = driverAdr1;
        byte[] value = FormatCHAR.format(this.getDriverAdr1(), 4, this.encoding);
        System.arraycopy(value, 0, this.buffer, 24, 4);
    }

    public String getMqeAdr2() {
        return this.mqeAdr2;
    }

    public void setMqeAdr2(String mqeAdr2) {
        this.mqeAdr2 = mqeAdr2;
        byte[] value = FormatCHAR.format(this.getMqeAdr2(), 4, this.encoding);
        System.arraycopy(value, 0, this.buffer, 28, 4);
    }

    public String getWaitReqid2() {
        return this.waitReqid2;
    }

    public void setWaitReqid2(String waitReqid2) {
        this.waitReqid2 = waitReqid2;
        byte[] value = FormatCHAR.format(this.getWaitReqid2(), 8, this.encoding);
        System.arraycopy(value, 0, this.buffer, 32, 8);
    }

    public String getOivaAdr2() {
        return this.oivaAdr2;
    }

    public void setOivaAdr2(String oivaAdr2) {
        this.oivaAdr2 = oivaAdr2;
        byte[] value = FormatCHAR.format(this.getOivaAdr2(), 4, this.encoding);
        System.arraycopy(value, 0, this.buffer, 40, 4);
    }

    public String getDriverAdr2() {
        return this.driverAdr2;
    }

    public void setDriverAdr2(String driverAdr2) {
        this.driverAdr2 = driverAdr2;
        byte[] value = FormatCHAR.format(this.getDriverAdr2(), 4, this.encoding);
        // This last slot ends at 44 + 4 = 48, which equals LENGTH.
        System.arraycopy(value, 0, this.buffer, 44, 4);
    }

    /**
     * Sorting uses the position of SUS within Transaction.SEGMENT_TYPES.
     */
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.SUS.getIndex();
    }

    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.SUS;
    }
}
