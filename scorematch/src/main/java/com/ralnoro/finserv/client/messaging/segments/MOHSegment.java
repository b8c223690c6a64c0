/*
 * Maps a fixed 44-byte binary record onto typed Java fields and back again. The byte-array
 * constructors copy each field's slice out of the caller's array at its FIELDS offset plus a base
 * offset. They decode the slice with an informat class and pass the result to the matching setter.
 * Every setter stores the value and at once encodes it into the inherited buffer at the same
 * offset, with no base offset, so the field and its bytes agree. Numbers are held as Double, the
 * two identifiers as String in the segment's encoding, and refreshBuffer replays every setter to
 * rewrite the buffer.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatS370FPIB;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatS370FIB;
import com.ralnoro.finserv.client.messaging.informats.InformatS370FPIB;

public class MOHSegment extends Segment {

    public static final String ACRONYM = "MOH";

    /**
     * Passed to the superclass constructor as its first argument, ahead of ACRONYM and LENGTH.
     */
    public static final String ID_VERSION = "00209100";

    /**
     * Equals the end of the last field: reserved starts at byte 42 and spans 2 bytes, so 42 + 2 =
     * 44.
     */
    public static final int LENGTH = 44;

    /**
     * Each entry reads offset, byte length, name, format, informat; the parse and set methods
     * hardcode the same offsets and widths, so a change here must be made in both places too. The
     * version, release and reserved rows list S370FIB as informat, which matches the
     * InformatS370FIB calls in their parse methods.
     */
    public final static String[] FIELDS = new String[] {

        "0,8,moh_seg_id_version,$CHAR8.,$CHAR8.",

        "8,4,moh_num_element,S370FPIB4.,S370FPIB4.",

        "12,4,moh_size_element,S370FPIB4.,S370FPIB4.",

        "16,2,moh_record_len,S370FPIB2.,S370FPIB2.",

        "18,2,moh_seg_descript,S370FPIB2.,S370FPIB2.",

        "20,1,moh_sys_flag,S370FPIB1.,S370FPIB1.",

        "21,1,moh_smf_rec_type,S370FPIB1.,S370FPIB1.",

        "22,4,moh_time_centisecs,S370FPIB4.,S370FPIB4.",

        "26,4,moh_packed_date,S370FPIB4.,S370FPIB4.",

        "30,4,moh_sys_id,$CHAR4.,$CHAR4.",

        "34,4,moh_subsys_id,$CHAR4.,$CHAR4.",

        "38,2,moh_record_subtype,S370FPIB2.,S370FPIB2.",

        "40,1,moh_version,S370FPIB1.,S370FIB1.",

        "41,1,moh_release,S370FPIB1.,S370FIB1.",

        "42,2,moh_reserved,S370FPIB2.,S370FIB2.",

    };

    /**
     * All fields stay null until a setter runs; a segment built from an encoding alone leaves
     * every one of them null.
     */
    private Double numElement;
    private Double sizeElement;
    private Double recordLen;
    private Double segDescript;
    private Double sysFlag;
    private Double smfRecType;
    private Double timeCentisecs;
    private Double packedDate;
    private String sysId;
    private String subsysId;
    private Double recordSubtype;
    private Double version;
    private Double release;
    private Double reserved;

    public MOHSegment()
    {
        // Defaults to ASCII, which decides how FormatCHAR encodes sysId and subsysId.
        this(Encoding.ASCII);
    }

    public MOHSegment(Encoding encoding)
    {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    public MOHSegment(byte[] buffer, Encoding encoding)
    {
        this(buffer, 0, encoding);
    }

    /**
     * The caller's array must hold at least offset + 44 bytes, since parseReserved reads up to
     * offset + 43; otherwise System.arraycopy throws IndexOutOfBoundsException. Bytes offset to
     * offset + 7, the id/version slot, are never read.
     */
    public MOHSegment(byte[] buffer, int offset, Encoding encoding)
    {
        // Runs first so the superclass has the encoding that parseSysId and parseSubsysId read
        // through this.encoding.
        this(encoding);

        parseNumElement(buffer, offset);
        parseSizeElement(buffer, offset);
        parseRecordLen(buffer, offset);
        parseSegDescript(buffer, offset);
        parseSysFlag(buffer, offset);
        parseSmfRecType(buffer, offset);
        parseTimeCentisecs(buffer, offset);
        parsePackedDate(buffer, offset);
        parseSysId(buffer, offset);
        parseSubsysId(buffer, offset);
        parseRecordSubtype(buffer, offset);
        parseVersion(buffer, offset);
        parseRelease(buffer, offset);
        parseReserved(buffer, offset);
    }

    /**
     * With offset 10 this copies caller bytes 18 to 21, decodes them, and setNumElement then
     * writes the re-encoded value into bytes 8 to 11 of this segment's own buffer.
     */
    private void parseNumElement(byte[] buffer, int offset)
    {
        byte data[] = new byte[4];
        System.arraycopy(buffer, 8+offset, data, 0, 4);
        Double outValue = InformatS370FPIB.parse(data);
        setNumElement(outValue);
    }

    private void parseSizeElement(byte[] buffer, int offset)
    {
        byte data[] = new byte[4];
        System.arraycopy(buffer, 12+offset, data, 0, 4);
        Double outValue = InformatS370FPIB.parse(data);
        setSizeElement(outValue);
    }

    private void parseRecordLen(byte[] buffer, int offset)
    {
        byte data[] = new byte[2];
        System.arraycopy(buffer, 16+offset, data, 0, 2);
        Double outValue = InformatS370FPIB.parse(data);
        setRecordLen(outValue);
    }

    private void parseSegDescript(byte[] buffer, int offset)
    {
        byte data[] = new byte[2];
        System.arraycopy(buffer, 18+offset, data, 0, 2);
        Double outValue = InformatS370FPIB.parse(data);
        setSegDescript(outValue);
    }

    private void parseSysFlag(byte[] buffer, int offset)
    {
        byte data[] = new byte[1];
        System.arraycopy(buffer, 20+offset, data, 0, 1);
        Double outValue = InformatS370FPIB.parse(data);
        setSysFlag(outValue);
    }

    private void parseSmfRecType(byte[] buffer, int offset)
    {
        byte data[] = new byte[1];
        System.arraycopy(buffer, 21+offset, data, 0, 1);
        Double outValue = InformatS370FPIB.parse(data);
        setSmfRecType(outValue);
    }

    private void parseTimeCentisecs(byte[] buffer, int offset)
    {
        byte data[] = new byte[4];
        System.arraycopy(buffer, 22+offset, data, 0, 4);
        Double outValue = InformatS370FPIB.parse(data);
        setTimeCentisecs(outValue);
    }

    private void parsePackedDate(byte[] buffer, int offset)
    {
        byte data[] = new byte[4];
        System.arraycopy(buffer, 26+offset, data, 0, 4);
        Double outValue = InformatS370FPIB.parse(data);
        setPackedDate(outValue);
    }

    /**
     * Text decoding depends on this.encoding, so the same four bytes give different strings under
     * another Encoding.
     */
    private void parseSysId(byte[] buffer, int offset)
    {
        byte data[] = new byte[4];
        System.arraycopy(buffer, 30+offset, data, 0, 4);
        String outValue = InformatCHAR.parse(data, this.encoding);
        setSysId(outValue);
    }

    private void parseSubsysId(byte[] buffer, int offset)
    {
        byte data[] = new byte[4];
        System.arraycopy(buffer, 34+offset, data, 0, 4);
        String outValue = InformatCHAR.parse(data, this.encoding);
        setSubsysId(outValue);
    }

    private void parseRecordSubtype(byte[] buffer, int offset)
    {
        byte data[] = new byte[2];
        System.arraycopy(buffer, 38+offset, data, 0, 2);
        Double outValue = InformatS370FPIB.parse(data);
        setRecordSubtype(outValue);
    }

    /**
     * Decoded with InformatS370FIB, as FIELDS lists, while setVersion encodes with FormatS370FPIB;
     * release and reserved follow the same pairing.
     */
    private void parseVersion(byte[] buffer, int offset)
    {
        byte data[] = new byte[1];
        System.arraycopy(buffer, 40+offset, data, 0, 1);
        Double outValue = InformatS370FIB.parse(data);
        setVersion(outValue);
    }

    private void parseRelease(byte[] buffer, int offset)
    {
        byte data[] = new byte[1];
        System.arraycopy(buffer, 41+offset, data, 0, 1);
        Double outValue = InformatS370FIB.parse(data);
        setRelease(outValue);
    }

    private void parseReserved(byte[] buffer, int offset)
    {
        byte data[] = new byte[2];
        System.arraycopy(buffer, 42+offset, data, 0, 2);
        Double outValue = InformatS370FIB.parse(data);
        setReserved(outValue);
    }

    /**
     * Assigns each field its own current value, so the only effect is re-encoding every field into
     * buffer. The text fields use whatever this.encoding holds at that moment.
     */
    @Override
    protected void refreshBuffer() {
        setNumElement(numElement);
        setSizeElement(sizeElement);
        setRecordLen(recordLen);
        setSegDescript(segDescript);
        setSysFlag(sysFlag);
        setSmfRecType(smfRecType);
        setTimeCentisecs(timeCentisecs);
        setPackedDate(packedDate);
        setSysId(sysId);
        setSubsysId(subsysId);
        setRecordSubtype(recordSubtype);
        setVersion(version);
        setRelease(release);
        setReserved(reserved);
    }

    public Double getNumElement()
    {
        return numElement;
    }

    /**
     * Stores the value before formatting because the formatter reads it back through the getter;
     * the copy targets fixed bytes 8 to 11 whatever offset the segment was parsed from.
     */
    public void setNumElement(Double numElement)
    {
        this.numElement = numElement;

        // The width passed to the formatter must match the arraycopy length, because only the
        // first 4 bytes of the result are copied.
        byte[] value = FormatS370FPIB.format(getNumElement(), 4);
        System.arraycopy(value, 0, buffer, 8, 4);
    }

    public Double getSizeElement()
    {
        return sizeElement;
    }

    public void setSizeElement(Double sizeElement)
    {
        this.sizeElement = sizeElement;

        byte[] value = FormatS370FPIB.format(getSizeElement(), 4);
        System.arraycopy(value, 0, buffer, 12, 4);
    }

    public Double getRecordLen()
    {
        return recordLen;
    }

    public void setRecordLen(Double recordLen)
    {
        this.recordLen = recordLen;

        byte[] value = FormatS370FPIB.format(getRecordLen(), 2);
        System.arraycopy(value, 0, buffer, 16, 2);
    }

    public Double getSegDescript()
    {
        return segDescript;
    }

    public void setSegDescript(Double segDescript)
    {
        this.segDescript = segDescript;

        byte[] value = FormatS370FPIB.format(getSegDescript(), 2);
        System.arraycopy(value, 0, buffer, 18, 2);
    }

    public Double getSysFlag()
    {
        return sysFlag;
    }

    public void setSysFlag(Double sysFlag)
    {
        this.sysFlag = sysFlag;

        byte[] value = FormatS370FPIB.format(getSysFlag(), 1);
        System.arraycopy(value, 0, buffer, 20, 1);
    }

    public Double getSmfRecType()
    {
        return smfRecType;
    }

    public void setSmfRecType(Double smfRecType)
    {
        this.smfRecType = smfRecType;

        byte[] value = FormatS370FPIB.format(getSmfRecType(), 1);
        System.arraycopy(value, 0, buffer, 21, 1);
    }

    public Double getTimeCentisecs()
    {
        return timeCentisecs;
    }

    public void setTimeCentisecs(Double timeCentisecs)
    {
        this.timeCentisecs = timeCentisecs;

        byte[] value = FormatS370FPIB.format(getTimeCentisecs(), 4);
        System.arraycopy(value, 0, buffer, 22, 4);
    }

    public Double getPackedDate()
    {
        return packedDate;
    }

    public void setPackedDate(Double packedDate)
    {
        this.packedDate = packedDate;

        byte[] value = FormatS370FPIB.format(getPackedDate(), 4);
        System.arraycopy(value, 0, buffer, 26, 4);
    }

    public String getSysId()
    {
        return sysId;
    }

    /**
     * FormatCHAR gets width 4 and the segment encoding; the first 4 bytes of its output land at
     * bytes 30 to 33.
     */
    public void setSysId(String sysId)
    {
        this.sysId = sysId;

        byte[] value = FormatCHAR.format(getSysId(), 4, this.encoding);
        System.arraycopy(value, 0, buffer, 30, 4);
    }

    public String getSubsysId()
    {
        return subsysId;
    }

    public void setSubsysId(String subsysId)
    {
        this.subsysId = subsysId;

        byte[] value = FormatCHAR.format(getSubsysId(), 4, this.encoding);
        System.arraycopy(value, 0, buffer, 34, 4);
    }

    public Double getRecordSubtype()
    {
        return recordSubtype;
    }

    public void setRecordSubtype(Double recordSubtype)
    {
        this.recordSubtype = recordSubtype;

        byte[] value = FormatS370FPIB.format(getRecordSubtype(), 2);
        System.arraycopy(value, 0, buffer, 38, 2);
    }

    public Double getVersion()
    {
        return version;
    }

    public void setVersion(Double version)
    {
        this.version = version;

        byte[] value = FormatS370FPIB.format(getVersion(), 1);
        System.arraycopy(value, 0, buffer, 40, 1);
    }

    public Double getRelease()
    {
        return release;
    }

    public void setRelease(Double release)
    {
        this.release = release;

        byte[] value = FormatS370FPIB.format(getRelease(), 1);
        System.arraycopy(value, 0, buffer, 41, 1);
    }

    public Double getReserved()
    {
        return reserved;
    }

    public void setReserved(Double reserved)
    {
        this.reserved = reserved;

        byte[] value = FormatS370FPIB.format(getReserved(), 2);
        System.arraycopy(value, 0, buffer, 42, 2);
    }

    /**
     * Returns MOH's index in Transaction.SEGMENT_TYPES as this segment's sort key.
     */
    @Override
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.MOH.getIndex();
    }

    @Override
    public Transaction.SEGMENT_TYPES getSegmentType()
    {
        return Transaction.SEGMENT_TYPES.MOH;
    }
}
