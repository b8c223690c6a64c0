/*
 * Maps one fixed-length 298-byte SRP record between raw bytes and typed Java fields. When reading,
 * the parsing constructor calls one private parse method per field. Each parse method copies that
 * field's bytes from the caller's array at its offset plus pos, decodes them with InformatCHAR or
 * InformatS370FIB, and passes the value to the matching public setter. Every setter stores the
 * value and re-encodes it with FormatCHAR or FormatS370FIB into the inherited buffer at the same
 * offset, so the fields and the buffer stay in step after each call. Offsets are written out three
 * times, in FIELDS, the parse methods and the setters, and all three must change together.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatS370FIB;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatS370FIB;

/**
 * The 298-byte segment acronym SRP: a hop count, source, destination and start/end times for
 * three hops, followed by 24 timestamps. Field layout is given in {@link #FIELDS}.
 */
public class SRPSegment extends Segment {
    /**
     * Acronym handed to the superclass constructor; the same name is the enum constant returned by
     * getSegmentType and getSortOrder.
     */
    public final static String ACRONYM = "SRP";
    /**
     * Identifier/version string passed to the superclass; FIELDS places srp_seg_id_version as 8
     * text bytes at offset 0, and the parsing constructor reads only from offset 8 onward.
     */
    public final static String ID_VERSION = "00000201";
    /**
     * Total byte length: the last field, srp_timestamp_24, starts at 290 and is 8 bytes long, so
     * 290 + 8 = 298.
     */
    public final static int LENGTH = 298;

    /**
     * Each entry is comma-separated as offset, length, field name, then two format names: $CHAR8.
     * for 8 text bytes, S370FIBw.0 for a w-byte binary value with 0 decimals, matching the (width,
     * 0) arguments given to FormatS370FIB.format. Offsets run back to back: hops 8 + 2 = 10, each
     * hop group spans 32 bytes (bases 10, 42, 74), and timestamp n starts at 106 + 8*(n-1).
     * Nothing in this class reads the table; the same offsets are repeated as literals below.
     */
    public final static String[] FIELDS = {
            "0,8,srp_seg_id_version,$CHAR8.,$CHAR8.",
            "8,2,srp_hops,S370FIB2.0,S370FIB2.0",
            "10,8,srp_hop1_src,$CHAR8.,$CHAR8.",
            "18,8,srp_hop1_dest,$CHAR8.,$CHAR8.",
            "26,8,srp_hop1_stime,S370FIB8.0,S370FIB8.0",
            "34,8,srp_hop1_etime,S370FIB8.0,S370FIB8.0",
            "42,8,srp_hop2_src,$CHAR8.,$CHAR8.",
            "50,8,srp_hop2_dest,$CHAR8.,$CHAR8.",
            "58,8,srp_hop2_stime,S370FIB8.0,S370FIB8.0",
            "66,8,srp_hop2_etime,S370FIB8.0,S370FIB8.0",
            "74,8,srp_hop3_src,$CHAR8.,$CHAR8.",
            "82,8,srp_hop3_dest,$CHAR8.,$CHAR8.",
            "90,8,srp_hop3_stime,S370FIB8.0,S370FIB8.0",
            "98,8,srp_hop3_etime,S370FIB8.0,S370FIB8.0",
            "106,8,srp_timestamp_1,S370FIB8.0,S370FIB8.0",
            "114,8,srp_timestamp_2,S370FIB8.0,S370FIB8.0",
            "122,8,srp_timestamp_3,S370FIB8.0,S370FIB8.0",
            "130,8,srp_timestamp_4,S370FIB8.0,S370FIB8.0",
            "138,8,srp_timestamp_5,S370FIB8.0,S370FIB8.0",
            "146,8,srp_timestamp_6,S370FIB8.0,S370FIB8.0",
            "154,8,srp_timestamp_7,S370FIB8.0,S370FIB8.0",
            "162,8,srp_timestamp_8,S370FIB8.0,S370FIB8.0",
            "170,8,srp_timestamp_9,S370FIB8.0,S370FIB8.0",
            "178,8,srp_timestamp_10,S370FIB8.0,S370FIB8.0",
            "186,8,srp_timestamp_11,S370FIB8.0,S370FIB8.0",
            "194,8,srp_timestamp_12,S370FIB8.0,S370FIB8.0",
            "202,8,srp_timestamp_13,S370FIB8.0,S370FIB8.0",
            "210,8,srp_timestamp_14,S370FIB8.0,S370FIB8.0",
            "218,8,srp_timestamp_15,S370FIB8.0,S370FIB8.0",
            "226,8,srp_timestamp_16,S370FIB8.0,S370FIB8.0",
            "234,8,srp_timestamp_17,S370FIB8.0,S370FIB8.0",
            "242,8,srp_timestamp_18,S370FIB8.0,S370FIB8.0",
            "250,8,srp_timestamp_19,S370FIB8.0,S370FIB8.0",
            "258,8,srp_timestamp_20,S370FIB8.0,S370FIB8.0",
            "266,8,srp_timestamp_21,S370FIB8.0,S370FIB8.0",
            "274,8,srp_timestamp_22,S370FIB8.0,S370FIB8.0",
            "282,8,srp_timestamp_23,S370FIB8.0,S370FIB8.0",
            "290,8,srp_timestamp_24,S370FIB8.0,S370FIB8.0"
    };

    /**
     * Decoded from the 2-byte binary field at offset 8; kept as Double like every numeric field
     * here, since InformatS370FIB.parse returns Double.
     */
    private Double hops;
    /**
     * Hop text fields are 8 bytes each and are converted using the segment's encoding in both
     * directions.
     */
    private String hop1Src;
    private String hop1Dest;
    /**
     * Hop 1 times are 8-byte binary values at offsets 26 and 34; the hop 2 and hop 3 pairs sit 32
     * and 64 bytes later.
     */
    private Double hop1Stime;
    private Double hop1Etime;
    private String hop2Src;
    private String hop2Dest;
    private Double hop2Stime;
    private Double hop2Etime;
    private String hop3Src;
    private String hop3Dest;
    private Double hop3Stime;
    private Double hop3Etime;
    /**
     * Timestamps 1 to 24 fill consecutive 8-byte binary slots from offset 106 through 297.
     */
    private Double timestamp1;
    private Double timestamp2;
    private Double timestamp3;
    private Double timestamp4;
    private Double timestamp5;
    private Double timestamp6;
    private Double timestamp7;
    private Double timestamp8;
    private Double timestamp9;
    private Double timestamp10;
    private Double timestamp11;
    private Double timestamp12;
    private Double timestamp13;
    private Double timestamp14;
    private Double timestamp15;
    private Double timestamp16;
    private Double timestamp17;
    private Double timestamp18;
    private Double timestamp19;
    private Double timestamp20;
    private Double timestamp21;
    private Double timestamp22;
    private Double timestamp23;
    private Double timestamp24;

    /**
     * Builds an empty segment whose text fields use ASCII.
     */
    public SRPSegment() {
        this(Encoding.ASCII);
    }

    /**
     * The encoding affects only the CHAR fields; the S370FIB parse and format calls take no
     * encoding, so numeric bytes are the same whatever is chosen.
     */
    public SRPSegment(Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Parses a segment that begins at the first byte of buffer.
     */
    public SRPSegment(byte[] buffer, Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * pos is where the segment begins in the caller's array, which must hold at least pos + 298
     * bytes because the last read covers 290 + pos to 297 + pos; a shorter array makes
     * System.arraycopy throw IndexOutOfBoundsException and a null one a NullPointerException. The
     * caller's array is only read; values land in this segment's own buffer at offsets counted
     * from 0. Example: with pos = 100, hop1Src is read from input bytes 110-117 and written to
     * buffer bytes 10-17.
     */
    public SRPSegment(byte[] buffer, int pos , Encoding encoding) {
        // Runs first so the superclass constructor has finished and encoding is set before any
        // parse method decodes text or any setter writes into buffer.
        this(encoding);
        // The parse calls do not depend on one another and go in offset order; each ends in a
        // setter, so every field and its bytes in buffer are filled together.
        parseHops(buffer, pos);
        parseHop1Src(buffer, pos);
        parseHop1Dest(buffer, pos);
        parseHop1Stime(buffer, pos);
        parseHop1Etime(buffer, pos);
        parseHop2Src(buffer, pos);
        parseHop2Dest(buffer, pos);
        parseHop2Stime(buffer, pos);
        parseHop2Etime(buffer, pos);
        parseHop3Src(buffer, pos);
        parseHop3Dest(buffer, pos);
        parseHop3Stime(buffer, pos);
        parseHop3Etime(buffer, pos);
        parseTimestamp1(buffer, pos);
        parseTimestamp2(buffer, pos);
        parseTimestamp3(buffer, pos);
        parseTimestamp4(buffer, pos);
        parseTimestamp5(buffer, pos);
        parseTimestamp6(buffer, pos);
        parseTimestamp7(buffer, pos);
        parseTimestamp8(buffer, pos);
        parseTimestamp9(buffer, pos);
        parseTimestamp10(buffer, pos);
        parseTimestamp11(buffer, pos);
        parseTimestamp12(buffer, pos);
        parseTimestamp13(buffer, pos);
        parseTimestamp14(buffer, pos);
        parseTimestamp15(buffer, pos);
        parseTimestamp16(buffer, pos);
        parseTimestamp17(buffer, pos);
        parseTimestamp18(buffer, pos);
        parseTimestamp19(buffer, pos);
        parseTimestamp20(buffer, pos);
        parseTimestamp21(buffer, pos);
        parseTimestamp22(buffer, pos);
        parseTimestamp23(buffer, pos);
        parseTimestamp24(buffer, pos);
    }

    /**
     * Reads the 2-byte hop count at 8 + pos into a fresh array so the decoder sees exactly that
     * field's bytes.
     */
    private void parseHops(byte[] buffer , int pos  ){
        byte[] value  = new byte[2];
        System.arraycopy(buffer,8+pos ,  value,  0, 2);
        Double d = InformatS370FIB.parse(value);
        // Going through the public setter means a subclass that overrides setHops also runs during
        // parsing.
        setHops(d);
    }
    /**
     * Decoding uses the encoding field set by the constructor; hop 1 source is the 8 bytes at 10 +
     * pos.
     */
    private void parseHop1Src(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,10+pos ,  value,  0, 8);
        String str = InformatCHAR.parse(value, encoding);
        setHop1Src(str);
    }
    /**
     * Hop 1 destination follows the source directly: 10 + 8 = 18.
     */
    private void parseHop1Dest(byte[] buffer, int pos ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 18+pos ,  value,  0, 8);
        String str = InformatCHAR.parse(value, encoding);
        setHop1Dest(str);
    }
    /**
     * Hop 1 start time sits at group base 10 plus 16, so 26 + pos.
     */
    private void parseHop1Stime(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,  26+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setHop1Stime(d);
    }
    /**
     * Hop 1 end time is group base 10 plus 24, so 34 + pos, ending just before hop 2 at 42.
     */
    private void parseHop1Etime(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 34 +pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setHop1Etime(d);
    }
    /**
     * Hop 2 group base is 10 + 32 = 42: source at 42, destination 50, start time 58, end time 66.
     */
    private void parseHop2Src(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,42+pos  ,  value,  0, 8);
        String str = InformatCHAR.parse(value, encoding);
        setHop2Src(str);
    }
    private void parseHop2Dest(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,50+pos  ,  value,  0, 8);
        String str = InformatCHAR.parse(value, encoding);
        setHop2Dest(str);
    }
    /**
     * Same 8-byte binary decoding as hop 1, shifted by 32: 26 + 32 = 58.
     */
    private void parseHop2Stime(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,  58+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setHop2Stime(d);
    }
    private void parseHop2Etime(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 66 +pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setHop2Etime(d);
    }
    /**
     * Hop 3 group base is 10 + 2*32 = 74: source 74, destination 82, start 90, end 98.
     */
    private void parseHop3Src(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,74+pos ,  value,  0, 8);
        String str = InformatCHAR.parse(value, encoding);
        setHop3Src(str);
    }
    private void parseHop3Dest(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,82+pos ,  value,  0, 8);
        String str = InformatCHAR.parse(value, encoding);
        setHop3Dest(str);
    }
    private void parseHop3Stime(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,  90+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setHop3Stime(d);
    }
    private void parseHop3Etime(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer,98 +pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setHop3Etime(d);
    }
    /**
     * Timestamp n is read at 106 + 8*(n-1) + pos; for n = 1 that is 106 + pos.
     */
    private void parseTimestamp1(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 106+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp1(d);
    }
    private void parseTimestamp2(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 114+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp2(d);
    }
    /**
     * For n = 3: 106 + 8*2 = 122.
     */
    private void parseTimestamp3(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 122+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp3(d);
    }
    private void parseTimestamp4(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 130+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp4(d);
    }
    private void parseTimestamp5(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 138+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp5(d);
    }
    private void parseTimestamp6(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 146+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp6(d);
    }
    private void parseTimestamp7(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 154+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp7(d);
    }
    private void parseTimestamp8(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 162+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp8(d);
    }
    private void parseTimestamp9(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 170+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp9(d);
    }
    /**
     * For n = 10: 106 + 8*9 = 178.
     */
    private void parseTimestamp10(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 178+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp10(d);
    }
    private void parseTimestamp11(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 186+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp11(d);
    }
    private void parseTimestamp12(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 194+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp12(d);
    }
    private void parseTimestamp13(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 202+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp13(d);
    }
    private void parseTimestamp14(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 210+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp14(d);
    }
    private void parseTimestamp15(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 218+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp15(d);
    }
    private void parseTimestamp16(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 226+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp16(d);
    }
    private void parseTimestamp17(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 234+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp17(d);
    }
    private void parseTimestamp18(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 242+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp18(d);
    }
    private void parseTimestamp19(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 250+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp19(d);
    }
    private void parseTimestamp20(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 258+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp20(d);
    }
    private void parseTimestamp21(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 266+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp21(d);
    }
    private void parseTimestamp22(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 274+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp22(d);
    }
    private void parseTimestamp23(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 282+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp23(d);
    }
    /**
     * Last field: 106 + 8*23 = 290, ending at byte 297 + pos, the final byte of the 298-byte
     * segment.
     */
    private void parseTimestamp24(byte[] buffer , int pos  ){
        byte[] value  = new byte[8];
        System.arraycopy(buffer, 290+pos ,  value,  0, 8);
        Double d = InformatS370FIB.parse(value);
        setTimestamp24(d);
    }

    /**
     * Rewrites buffer bytes 8 through 297 from the current field values by calling each setter
     * with its own stored value, in offset order. Each setter keeps the value unchanged and
     * re-encodes it, so after this call the bytes match the fields even if buffer was changed
     * elsewhere. Bytes 0 to 7 are not written here.
     */
    @Override
    protected void refreshBuffer() {
            setHops(hops);
            setHop1Src(hop1Src);
            setHop1Dest(hop1Dest);
            setHop1Stime(hop1Stime);
            setHop1Etime(hop1Etime);
            setHop2Src(hop2Src);
            setHop2Dest(hop2Dest);
            setHop2Stime(hop2Stime);
            setHop2Etime(hop2Etime);
            setHop3Src(hop3Src);
            setHop3Dest(hop3Dest);
            setHop3Stime(hop3Stime);
            setHop3Etime(hop3Etime);
            setTimestamp1(timestamp1);
            setTimestamp2(timestamp2);
            setTimestamp3(timestamp3);
            setTimestamp4(timestamp4);
            setTimestamp5(timestamp5);
            setTimestamp6(timestamp6);
            setTimestamp7(timestamp7);
            setTimestamp8(timestamp8);
            setTimestamp9(timestamp9);
            setTimestamp10(timestamp10);
            setTimestamp11(timestamp11);
            setTimestamp12(timestamp12);
            setTimestamp13(timestamp13);
            setTimestamp14(timestamp14);
            setTimestamp15(timestamp15);
            setTimestamp16(timestamp16);
            setTimestamp17(timestamp17);
            setTimestamp18(timestamp18);
            setTimestamp19(timestamp19);
            setTimestamp20(timestamp20);
            setTimestamp21(timestamp21);
            setTimestamp22(timestamp22);
            setTimestamp23(timestamp23);
            setTimestamp24(timestamp24);
    }

    /**
     * Returns the stored value; buffer is not re-read, so bytes written into buffer directly do
     * not show up here.
     */
    public Double getHops() {
        return hops;
    }

    /**
     * Stores the value, then encodes it as a 2-byte binary with 0 decimals and copies exactly 2
     * bytes into buffer[8..9]. Offsets are fixed within this segment's buffer and never shifted by
     * a parse pos.
     */
    public void setHops(Double hops) {
        this.hops = hops;
        byte[] bytes = FormatS370FIB.format(getHops(), 2, 0);
        System.arraycopy(bytes, 0, this.buffer, 8, 2);
    }

    public String getHop1Src() {
        return hop1Src;
    }

    /**
     * Encodes the text with FormatCHAR at width 8 in the segment's encoding and copies exactly 8
     * bytes into buffer[10..17].
     */
    public void setHop1Src(String hop1Src) {
        this.hop1Src = hop1Src;
        byte[] bytes = FormatCHAR.format(getHop1Src(), 8, this.encoding);
        System.arraycopy(bytes, 0, this.buffer, 10, 8);
    }

    public String getHop1Dest() {
        return hop1Dest;
    }

    /**
     * Writes to buffer[18..25], directly after hop 1 source.
     */
    public void setHop1Dest(String hop1Dest) {
        this.hop1Dest = hop1Dest;
        byte[] bytes = FormatCHAR.format(getHop1Dest(), 8, this.encoding);
        System.arraycopy(bytes, 0, this.buffer, 18, 8);
    }

    public Double getHop1Stime() {
        return hop1Stime;
    }

    /**
     * Width 8 with 0 decimals must match the S370FIB8.0 entry in FIELDS and the 8-byte read in
     * parseHop1Stime, or a parsed value would not round-trip to the same bytes.
     */
    public void setHop1Stime(Double hop1Stime) {
        this.hop1Stime = hop1Stime;
        byte[] bytes = FormatS370FIB.format(getHop1Stime(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 26, 8);
    }

    public Double getHop1Etime() {
        return hop1Etime;
    }

    /**
     * Writes buffer[34..41], the last slot of hop 1's 32-byte group.
     */
    public void setHop1Etime(Double hop1Etime) {
        this.hop1Etime = hop1Etime;
        byte[] bytes = FormatS370FIB.format(getHop1Etime(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 34, 8);
    }

    public String getHop2Src() {
        return hop2Src;
    }

    public void setHop2Src(String hop2Src) {
        this.hop2Src = hop2Src;
        byte[] bytes = FormatCHAR.format(getHop2Src(), 8, this.encoding);
        System.arraycopy(bytes, 0, this.buffer, 42, 8);
    }

    public String getHop2Dest() {
        return hop2Dest;
    }

    public void setHop2Dest(String hop2Dest) {
        this.hop2Dest = hop2Dest;
        byte[] bytes = FormatCHAR.format(getHop2Dest(), 8, this.encoding);
        System.arraycopy(bytes, 0, this.buffer, 50, 8);
    }

    public Double getHop2Stime() {
        return hop2Stime;
    }

    /**
     * Hop 2 start time goes to 26 + 32 = 58, bytes 58-65.
     */
    public void setHop2Stime(Double hop2Stime) {
        this.hop2Stime = hop2Stime;
        byte[] bytes = FormatS370FIB.format(getHop2Stime(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 58, 8);
    }

    public Double getHop2Etime() {
        return hop2Etime;
    }

    public void setHop2Etime(Double hop2Etime) {
        this.hop2Etime = hop2Etime;
        byte[] bytes = FormatS370FIB.format(getHop2Etime(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 66, 8);
    }

    public String getHop3Src() {
        return hop3Src;
    }

    /**
     * Writes hop 3 source to buffer[74..81]; setHop3Dest follows directly at 82.
     */
    public void setHop3Src(String hop3Src) {
        this.hop3Src = hop3Src;
        byte[] bytes = FormatCHAR.format(getHop3Src(), 8, this.encoding);
        System.arraycopy(bytes, 0, this.buffer, 74, 8);

    }

    public String getHop3Dest() {
        return hop3Dest;
    }

    public void setHop3Dest(String hop3Dest) {
        this.hop3Dest = hop3Dest;
        byte[] bytes = FormatCHAR.format(getHop3Dest(), 8, this.encoding);
        System.arraycopy(bytes, 0, this.buffer, 82, 8);
    }

    public Double getHop3Stime() {
        return hop3Stime;
    }

    /**
     * Hop 3 start time goes to 26 + 64 = 90, bytes 90-97.
     */
    public void setHop3Stime(Double hop3Stime) {
        this.hop3Stime = hop3Stime;
        byte[] bytes = FormatS370FIB.format(getHop3Stime(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 90, 8);
    }

    public Double getHop3Etime() {
        return hop3Etime;
    }

    public void setHop3Etime(Double hop3Etime) {
        this.hop3Etime = hop3Etime;
        byte[] bytes = FormatS370FIB.format(getHop3Etime(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 98, 8);
    }

    public Double getTimestamp1() {
        return timestamp1;
    }

    /**
     * Every timestamp setter follows one pattern: store, encode as 8-byte binary with 0 decimals,
     * copy to 106 + 8*(n-1); timestamp 1 goes to buffer[106..113].
     */
    public void setTimestamp1(Double timestamp1) {
        this.timestamp1 = timestamp1;
        byte[] bytes = FormatS370FIB.format(getTimestamp1(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 106, 8);
    }

    public Double getTimestamp2() {
        return timestamp2;
    }

    public void setTimestamp2(Double timestamp2) {
        this.timestamp2 = timestamp2;
        byte[] bytes = FormatS370FIB.format(getTimestamp2(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 114, 8);
    }

    public Double getTimestamp3() {
        return timestamp3;
    }

    public void setTimestamp3(Double timestamp3) {
        this.timestamp3 = timestamp3;
        byte[] bytes = FormatS370FIB.format(getTimestamp3(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 122, 8);
    }

    public Double getTimestamp4() {
        return timestamp4;
    }

    public void setTimestamp4(Double timestamp4) {
        this.timestamp4 = timestamp4;
        byte[] bytes = FormatS370FIB.format(getTimestamp4(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 130, 8);
    }

    public Double getTimestamp5() {
        return timestamp5;
    }

    public void setTimestamp5(Double timestamp5) {
        this.timestamp5 = timestamp5;
        byte[] bytes = FormatS370FIB.format(getTimestamp5(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 138, 8);
    }

    public Double getTimestamp6() {
        return timestamp6;
    }

    public void setTimestamp6(Double timestamp6) {
        this.timestamp6 = timestamp6;
        byte[] bytes = FormatS370FIB.format(getTimestamp6(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 146, 8);
    }

    public Double getTimestamp7() {
        return timestamp7;
    }

    public void setTimestamp7(Double timestamp7) {
        this.timestamp7 = timestamp7;
        byte[] bytes = FormatS370FIB.format(getTimestamp7(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 154, 8);
    }

    public Double getTimestamp8() {
        return timestamp8;
    }

    public void setTimestamp8(Double timestamp8) {
        this.timestamp8 = timestamp8;
        byte[] bytes = FormatS370FIB.format(getTimestamp8(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 162, 8);
    }

    public Double getTimestamp9() {
        return timestamp9;
    }

    public void setTimestamp9(Double timestamp9) {
        this.timestamp9 = timestamp9;
        byte[] bytes = FormatS370FIB.format(getTimestamp9(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 170, 8);
    }

    public Double getTimestamp10() {
        return timestamp10;
    }

    /**
     * Timestamp 10 lands at 106 + 72 = 178, bytes 178-185.
     */
    public void setTimestamp10(Double timestamp10) {
        this.timestamp10 = timestamp10;
        byte[] bytes = FormatS370FIB.format(getTimestamp10(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 178, 8);
    }
    public Double getTimestamp11() {
        return timestamp11;
    }

    public void setTimestamp11(Double timestamp11) {
        this.timestamp11 = timestamp11;
        byte[] bytes = FormatS370FIB.format(getTimestamp11(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 186, 8);
    }
    public Double getTimestamp12() {
        return timestamp12;
    }

    /**
     * Timestamp 12 lands at 106 + 88 = 194, bytes 194-201.
     */
    public void setTimestamp12(Double timestamp12) {
        this.timestamp12 = timestamp12;
        byte[] bytes = FormatS370FIB.format(getTimestamp12(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 194, 8);
    }
    public Double getTimestamp13() {
        return timestamp13;
    }

    public void setTimestamp13(Double timestamp13) {
        this.timestamp13 = timestamp13;
        byte[] bytes = FormatS370FIB.format(getTimestamp13(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 202, 8);
    }
    public Double getTimestamp14() {
        return timestamp14;
    }

    public void setTimestamp14(Double timestamp14) {
        this.timestamp14 = timestamp14;
        byte[] bytes = FormatS370FIB.format(getTimestamp14(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 210, 8);
    }
    public Double getTimestamp15() {
        return timestamp15;
    }

    public void setTimestamp15(Double timestamp15) {
        this.timestamp15 = timestamp15;
        byte[] bytes = FormatS370FIB.format(getTimestamp15(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 218, 8);
    }
    public Double getTimestamp16() {
        return timestamp16;
    }

    public void setTimestamp16(Double timestamp16) {
        this.timestamp16 = timestamp16;
        byte[] bytes = FormatS370FIB.format(getTimestamp16(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 226, 8);
    }
    public Double getTimestamp17() {
        return timestamp17;
    }

    /**
     * Timestamp 17 lands at 106 + 128 = 234, bytes 234-241.
     */
    public void setTimestamp17(Double timestamp17) {
        this.timestamp17 = timestamp17;
        byte[] bytes = FormatS370FIB.format(getTimestamp17(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 234, 8);
    }
    public Double getTimestamp18() {
        return timestamp18;
    }

    public void setTimestamp18(Double timestamp18) {
        this.timestamp18 = timestamp18;
        byte[] bytes = FormatS370FIB.format(getTimestamp18(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 242, 8);
    }
    public Double getTimestamp19() {
        return timestamp19;
    }

    public void setTimestamp19(Double timestamp19) {
        this.timestamp19 = timestamp19;
        byte[] bytes = FormatS370FIB.format(getTimestamp19(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 250, 8);
    }
    public Double getTimestamp20() {
        return timestamp20;
    }

    public void setTimestamp20(Double timestamp20) {
        this.timestamp20 = timestamp20;
        byte[] bytes = FormatS370FIB.format(getTimestamp20(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 258, 8);
    }
    public Double getTimestamp21() {
        return timestamp21;
    }

    public void setTimestamp21(Double timestamp21) {
        this.timestamp21 = timestamp21;
        byte[] bytes = FormatS370FIB.format(getTimestamp21(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 266, 8);
    }
    public Double getTimestamp22() {
        return timestamp22;
    }

    public void setTimestamp22(Double timestamp22) {
        this.timestamp22 = timestamp22;
        byte[] bytes = FormatS370FIB.format(getTimestamp22(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 274, 8);
    }
    public Double getTimestamp23() {
        return timestamp23;
    }

    public void setTimestamp23(Double timestamp23) {
        this.timestamp23 = timestamp23;
        byte[] bytes = FormatS370FIB.format(getTimestamp23(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 282, 8);
    }
    public Double getTimestamp24() {
        return timestamp24;
    }

    /**
     * Writes the final 8 bytes, buffer[290..297]; 290 + 8 equals LENGTH, so this slot ends exactly
     * at the segment's last byte.
     */
    public void setTimestamp24(Double timestamp24) {
        this.timestamp24 = timestamp24;
        byte[] bytes = FormatS370FIB.format(getTimestamp24(), 8, 0);
        System.arraycopy(bytes, 0, this.buffer, 290, 8);
    }

    /**
     * The value comes from the SRP constant's index in Transaction.SEGMENT_TYPES instead of a
     * literal, so it tracks that enum's definition.
     */
    @Override
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.SRP.getIndex();
    }

    /**
     * Always SRP, the same name as ACRONYM.
     */
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.SRP;
    }
}
