/*
 * Maps one fixed-width 115-byte record to typed Java values and back, keeping both views in step.
 * The parsing constructor copies each slot out of a caller's byte array at the given offset plus
 * the slot's fixed position, decodes it with an Informat class, and hands the result to the
 * matching setter. Each setter stores the value and re-encodes it with a Format class into the
 * buffer inherited from Segment, at the same position counted from zero. FIELDS lists the same
 * layout as strings, and refreshBuffer rewrites every slot from the current values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

/**
 * Field slots cover bytes 8 to 114 of the segment; bytes 0 to 7 are left to Segment, which
 * receives ID_VERSION and ACRONYM through the constructor.
 */
public class ROBSegment extends Segment {


    public static final String ACRONYM = "ROB";

    /**
     * Eight characters long, the same width as the rob_seg_id_version slot at bytes 0 to 7 in
     * FIELDS.
     */
    public static final String ID_VERSION = "01072001";

    /**
     * Equals the end of the last slot in FIELDS, 111 + 4 = 115, so the slots are contiguous with
     * no gaps or overlap.
     */
    public static final int LENGTH = 115;

    /**
     * Each entry reads start, length, name, output format, input format, and the starts and
     * lengths match the literal offsets used by the parsers and setters below. Changing a slot
     * therefore means editing this table, the parser's arraycopy, and the setter's arraycopy
     * together.
     */
    public static final String[] FIELDS =
            {
                    "0,8,rob_seg_id_version,$CHAR8.,$CHAR8.",
                    "8,3,rob_score_1,Z3.,F3.",
                    "11,3,rob_sup_score_1,Z3.,F3.",
                    "14,3,rob_score_2,Z3.,F3.",
                    "17,3,rob_sup_score_2,Z3.,F3.",
                    "20,3,rob_score_3,Z3.,F3.",
                    "23,3,rob_sup_score_3,Z3.,F3.",
                    "26,3,rob_score_4,Z3.,F3.",
                    "29,3,rob_sup_score_4,Z3.,F3.",
                    "32,1,rob_dec_code,$CHAR1.,$CHAR1.",
                    "33,11,rob_time,TIME11.2,TIME11.2",
                    "44,8,rob_date,YYMMDDN8.,YYMMDD8.",
                    "52,1,rob_prelim_dec_code,$CHAR1.,$CHAR1.",
                    "53,4,rob_action_info,$CHAR4.,$CHAR4.",
                    "57,8,rob_dnd_date,YYMMDDN8.,YYMMDD8.",
                    "65,8,rob_dnd_time,TIME8.,TIME8.",
                    "73,8,rob_action_until_date,YYMMDDN8.,YYMMDD8.",
                    "81,8,rob_action_until_time,TIME8.,TIME8.",
                    "89,4,rob_count,$CHAR4.,$CHAR4.",
                    "93,1,rob_action_code,$CHAR1.,$CHAR1.",
                    "94,1,rob_cust_ind,$CHAR1.,$CHAR1.",
                    "95,8,rob_prelim_dec_until_date,YYMMDDN8.,YYMMDD8.",
                    "103,8,rob_prelim_dec_until_time,TIME8.,TIME8.",
                    "111,4,rob_prelim_dec_info,$CHAR4.,$CHAR4."
            };

    //>field definitions: start
    // field instance variables
    private Long score1;
    /**
     * The eight score values are decoded as doubles but held as Long, so any fractional part is
     * dropped on parse.
     */
    private Long supScore1;
    private Long score2;
    private Long supScore2;
    private Long score3;
    private Long supScore3;
    private Long score4;
    private Long supScore4;
    private String decCode;
    private Time time;
    private Date date;
    private String prelimDecCode;
    private String actionInfo;
    private Date dndDate;
    private Time dndTime;
    private Date actionUntilDate;
    private Time actionUntilTime;
    /**
     * Kept as text from a four-character slot, with no numeric conversion or check.
     */
    private String count;
    private String actionCode;
    private String custInd;
    private Date prelimDecUntilDate;
    private Time prelimDecUntilTime;
    private String prelimDecInfo;
    //<field definitions: end

    //constructors
    //no buffer constructor
    public ROBSegment() {
        // Defaults to ASCII, so every later parse and format call on this instance uses that
        // encoding.
        this(Encoding.ASCII);
    }

    //no buffer constructor with encoding
    public ROBSegment(Encoding encoding) {
        // Passes the fixed version, acronym and length up to Segment; no field values are set
        // here, so the fields stay null until a setter runs.
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    //buffer constructor
    public ROBSegment(byte[] buffer, Encoding encoding) {
        // Shorthand for a segment that starts at index 0 of the array.
        this(buffer, 0, encoding);
    }

    //segment relative offset constructor
    public ROBSegment(byte[] buffer, int offset, Encoding encoding) {
        // Runs the no-buffer constructor first so the inherited buffer and encoding exist before
        // any setter writes to them. The caller's array must hold at least offset + 115 bytes: the
        // last parser reads indices offset + 111 to offset + 114, and a shorter array makes
        // System.arraycopy throw IndexOutOfBoundsException partway through. Bytes offset to offset
        // + 7 are not read.
        this(encoding);
        // Every parser ends in a setter, so the inherited buffer receives the value re-encoded
        // from the parsed result rather than the caller's original bytes. Input that decodes and
        // re-formats differently is normalized here.
        parseScore1(buffer, offset);
        parseSupScore1(buffer, offset);
        parseScore2(buffer, offset);
        parseSupScore2(buffer, offset);
        parseScore3(buffer, offset);
        parseSupScore3(buffer, offset);
        parseScore4(buffer, offset);
        parseSupScore4(buffer, offset);
        parseDecCode(buffer, offset);
        parseTime(buffer, offset);
        parseDate(buffer, offset);
        parsePrelimDecCode(buffer, offset);
        parseActionInfo(buffer, offset);
        parseDndDate(buffer, offset);
        parseDndTime(buffer, offset);
        parseActionUntilDate(buffer, offset);
        parseActionUntilTime(buffer, offset);
        parseCount(buffer, offset);
        parseActionCode(buffer, offset);
        parseCustInd(buffer, offset);
        parsePrelimDecUntilDate(buffer, offset);
        parsePrelimDecUntilTime(buffer, offset);
        parsePrelimDecInfo(buffer, offset);
    }

    //field parsers
    private void parseScore1(byte[] buffer, int initialOffset) {
        // With offset 10 this copies caller bytes 18, 19 and 20, the three-byte Z3./F3. slot that
        // starts at 8 within the segment.
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 8 + initialOffset, input, 0, 3);
        // The encoding passed here is the one fixed at construction, so input bytes must use that
        // same encoding.
        intermediate = InformatF.parse(input, this.encoding);
        // A null from the informat stays null; otherwise longValue truncates toward zero, so a
        // decoded 12.7 becomes 12 and -3.9 becomes -3.
        this.setScore1((intermediate == null) ? null : intermediate.longValue());
    }

    /**
     * Same steps as parseScore1, applied to the next three-byte slot at 11. The other score
     * parsers shift this start by 3 each, through 29.
     */
    private void parseSupScore1(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 11 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setSupScore1((intermediate == null) ? null : intermediate.longValue());
    }

    private void parseScore2(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 14 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setScore2((intermediate == null) ? null : intermediate.longValue());
    }

    private void parseSupScore2(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 17 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setSupScore2((intermediate == null) ? null : intermediate.longValue());
    }

    private void parseScore3(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 20 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setScore3((intermediate == null) ? null : intermediate.longValue());
    }

    private void parseSupScore3(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 23 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setSupScore3((intermediate == null) ? null : intermediate.longValue());
    }

    private void parseScore4(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 26 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setScore4((intermediate == null) ? null : intermediate.longValue());
    }

    private void parseSupScore4(byte[] buffer, int initialOffset) {
        Double intermediate = null;
        byte[] input = new byte[3];
        System.arraycopy(buffer, 29 + initialOffset, input, 0, 3);
        intermediate = InformatF.parse(input, this.encoding);
        this.setSupScore4((intermediate == null) ? null : intermediate.longValue());
    }

    /**
     * Single-character text slot at 32; the one-byte slots at 52, 93 and 94 follow this same
     * pattern with their own setters.
     */
    private void parseDecCode(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[1];
        System.arraycopy(buffer, 32 + initialOffset, input, 0, 1);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setDecCode(intermediate);
    }

    /**
     * Reads the eleven-byte TIME11.2 slot at 33 and hands the decoded Time to setTime, which
     * formats it with the same width and the 2 that matches the ".2" in FIELDS.
     */
    private void parseTime(byte[] buffer, int initialOffset) {
        Time intermediate = null;
        byte[] input = new byte[11];
        System.arraycopy(buffer, 33 + initialOffset, input, 0, 11);
        intermediate = InformatTIME.parse(input, this.encoding);
        this.setTime(intermediate);
    }

    /**
     * Input uses InformatYYMMDD while setDate writes with FormatYYMMDDN, matching the separate
     * input and output formats YYMMDD8. and YYMMDDN8. listed in FIELDS for rob_date. The other
     * three date slots are handled the same way.
     */
    private void parseDate(byte[] buffer, int initialOffset) {
        Date intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 44 + initialOffset, input, 0, 8);
        intermediate = InformatYYMMDD.parse(input, this.encoding);
        this.setDate(intermediate);
    }

    private void parsePrelimDecCode(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[1];
        System.arraycopy(buffer, 52 + initialOffset, input, 0, 1);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setPrelimDecCode(intermediate);
    }

    private void parseActionInfo(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[4];
        System.arraycopy(buffer, 53 + initialOffset, input, 0, 4);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setActionInfo(intermediate);
    }

    private void parseDndDate(byte[] buffer, int initialOffset) {
        Date intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 57 + initialOffset, input, 0, 8);
        intermediate = InformatYYMMDD.parse(input, this.encoding);
        this.setDndDate(intermediate);
    }

    /**
     * Eight-byte TIME8. slot at 65, unlike the eleven-byte time at 33; the time slots at 81 and
     * 103 are also eight bytes.
     */
    private void parseDndTime(byte[] buffer, int initialOffset) {
        Time intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 65 + initialOffset, input, 0, 8);
        intermediate = InformatTIME.parse(input, this.encoding);
        this.setDndTime(intermediate);
    }

    private void parseActionUntilDate(byte[] buffer, int initialOffset) {
        Date intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 73 + initialOffset, input, 0, 8);
        intermediate = InformatYYMMDD.parse(input, this.encoding);
        this.setActionUntilDate(intermediate);
    }

    private void parseActionUntilTime(byte[] buffer, int initialOffset) {
        Time intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 81 + initialOffset, input, 0, 8);
        intermediate = InformatTIME.parse(input, this.encoding);
        this.setActionUntilTime(intermediate);
    }

    /**
     * Four-byte text slot at 89, passed through InformatCHAR as a String like the other text slots
     * at 53 and 111.
     */
    private void parseCount(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[4];
        System.arraycopy(buffer, 89 + initialOffset, input, 0, 4);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setCount(intermediate);
    }

    private void parseActionCode(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[1];
        System.arraycopy(buffer, 93 + initialOffset, input, 0, 1);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setActionCode(intermediate);
    }

    private void parseCustInd(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[1];
        System.arraycopy(buffer, 94 + initialOffset, input, 0, 1);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setCustInd(intermediate);
    }

    private void parsePrelimDecUntilDate(byte[] buffer, int initialOffset) {
        Date intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 95 + initialOffset, input, 0, 8);
        intermediate = InformatYYMMDD.parse(input, this.encoding);
        this.setPrelimDecUntilDate(intermediate);
    }

    private void parsePrelimDecUntilTime(byte[] buffer, int initialOffset) {
        Time intermediate = null;
        byte[] input = new byte[8];
        System.arraycopy(buffer, 103 + initialOffset, input, 0, 8);
        intermediate = InformatTIME.parse(input, this.encoding);
        this.setPrelimDecUntilTime(intermediate);
    }

    private void parsePrelimDecInfo(byte[] buffer, int initialOffset) {
        String intermediate = null;
        byte[] input = new byte[4];
        System.arraycopy(buffer, 111 + initialOffset, input, 0, 4);
        intermediate = InformatCHAR.parse(input, this.encoding);
        this.setPrelimDecInfo(intermediate);
    }

    /**
     * Calls each setter again with its own current value, so all 23 slots from 8 to 114 are
     * re-encoded with the instance's encoding. Bytes 0 to 7 are not written here. The calls follow
     * the same layout order as the constructor's parsers, and each one is independent of the
     * others.
     */
    protected void refreshBuffer() {
        this.setScore1(this.score1);
        this.setSupScore1(this.supScore1);
        this.setScore2(this.score2);
        this.setSupScore2(this.supScore2);
        this.setScore3(this.score3);
        this.setSupScore3(this.supScore3);
        this.setScore4(this.score4);
        this.setSupScore4(this.supScore4);
        this.setDecCode(this.decCode);
        this.setTime(this.time);
        this.setDate(this.date);
        this.setPrelimDecCode(this.prelimDecCode);
        this.setActionInfo(this.actionInfo);
        this.setDndDate(this.dndDate);
        this.setDndTime(this.dndTime);
        this.setActionUntilDate(this.actionUntilDate);
        this.setActionUntilTime(this.actionUntilTime);
        this.setCount(this.count);
        this.setActionCode(this.actionCode);
        this.setCustInd(this.custInd);
        this.setPrelimDecUntilDate(this.prelimDecUntilDate);
        this.setPrelimDecUntilTime(this.prelimDecUntilTime);
        this.setPrelimDecInfo(this.prelimDecInfo);
    }

    //field getters and setters
    public Long getScore1() {
        return score1;
    }

    /**
     * Stores the value first and then formats it through the getter, so the field and buffer bytes
     * 8 to 10 always reflect the same value. Width 3 is passed to FormatZ, and exactly three bytes
     * are copied, so the formatter must return at least three bytes. Unlike the parser, this
     * writes at an absolute position in the inherited buffer with no offset.
     */
    public void setScore1(Long score1) {
        this.score1 = score1;
        byte[] formatted = FormatZ.format(this.getScore1(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 8, 3);
    }

    public Long getSupScore1() {
        return supScore1;
    }

    /**
     * Same store-then-format steps as setScore1, writing to bytes 11 to 13. The later score
     * setters move on by 3 bytes each, ending with bytes 29 to 31.
     */
    public void setSupScore1(Long supScore1) {
        this.supScore1 = supScore1;
        byte[] formatted = FormatZ.format(this.getSupScore1(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 11, 3);
    }

    public Long getScore2() {
        return score2;
    }

    public void setScore2(Long score2) {
        this.score2 = score2;
        byte[] formatted = FormatZ.format(this.getScore2(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 14, 3);
    }

    public Long getSupScore2() {
        return supScore2;
    }

    public void setSupScore2(Long supScore2) {
        this.supScore2 = supScore2;
        byte[] formatted = FormatZ.format(this.getSupScore2(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 17, 3);
    }

    public Long getScore3() {
        return score3;
    }

    public void setScore3(Long score3) {
        this.score3 = score3;
        byte[] formatted = FormatZ.format(this.getScore3(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 20, 3);
    }

    public Long getSupScore3() {
        return supScore3;
    }

    public void setSupScore3(Long supScore3) {
        this.supScore3 = supScore3;
        byte[] formatted = FormatZ.format(this.getSupScore3(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 23, 3);
    }

    public Long getScore4() {
        return score4;
    }

    public void setScore4(Long score4) {
        this.score4 = score4;
        byte[] formatted = FormatZ.format(this.getScore4(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 26, 3);
    }

    public Long getSupScore4() {
        return supScore4;
    }

    public void setSupScore4(Long supScore4) {
        this.supScore4 = supScore4;
        byte[] formatted = FormatZ.format(this.getSupScore4(), 3, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 29, 3);
    }

    public String getDecCode() {
        return decCode;
    }

    /**
     * Writes one character at position 32 through FormatCHAR with width 1; the other text setters
     * differ only in width and position.
     */
    public void setDecCode(String decCode) {
        this.decCode = decCode;
        byte[] formatted = FormatCHAR.format(this.getDecCode(), 1, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 32, 1);
    }

    public Time getTime() {
        return time;
    }

    /**
     * Passes 11 and 2 to FormatTIME, while the eight-byte time setters use a three-argument
     * overload with width 8 and no decimal argument.
     */
    public void setTime(Time time) {
        this.time = time;
        byte[] formatted = FormatTIME.format(this.getTime(), 11, 2, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 33, 11);
    }

    public Date getDate() {
        return date;
    }

    /**
     * Formats with the YYMMDDN variant, not the YYMMDD informat the parser reads with, so
     * round-tripping depends on both handling the same eight-byte form.
     */
    public void setDate(Date date) {
        this.date = date;
        byte[] formatted = FormatYYMMDDN.format(this.getDate(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 44, 8);
    }

    public String getPrelimDecCode() {
        return prelimDecCode;
    }

    public void setPrelimDecCode(String prelimDecCode) {
        this.prelimDecCode = prelimDecCode;
        byte[] formatted = FormatCHAR.format(this.getPrelimDecCode(), 1, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 52, 1);
    }

    public String getActionInfo() {
        return actionInfo;
    }

    public void setActionInfo(String actionInfo) {
        this.actionInfo = actionInfo;
        byte[] formatted = FormatCHAR.format(this.getActionInfo(), 4, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 53, 4);
    }

    public Date getDndDate() {
        return dndDate;
    }

    public void setDndDate(Date dndDate) {
        this.dndDate = dndDate;
        byte[] formatted = FormatYYMMDDN.format(this.getDndDate(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 57, 8);
    }

    public Time getDndTime() {
        return dndTime;
    }

    /**
     * Writes eight bytes at 65 to 72, directly after the date slot that ends at 64.
     */
    public void setDndTime(Time dndTime) {
        this.dndTime = dndTime;
        byte[] formatted = FormatTIME.format(this.getDndTime(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 65, 8);
    }

    public Date getActionUntilDate() {
        return actionUntilDate;
    }

    public void setActionUntilDate(Date actionUntilDate) {
        this.actionUntilDate = actionUntilDate;
        byte[] formatted = FormatYYMMDDN.format(this.getActionUntilDate(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 73, 8);
    }

    public Time getActionUntilTime() {
        return actionUntilTime;
    }

    public void setActionUntilTime(Time actionUntilTime) {
        this.actionUntilTime = actionUntilTime;
        byte[] formatted = FormatTIME.format(this.getActionUntilTime(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 81, 8);
    }

    public String getCount() {
        return count;
    }

    /**
     * Count is formatted as text of width 4, so any string is accepted here without numeric
     * checking.
     */
    public void setCount(String count) {
        this.count = count;
        byte[] formatted = FormatCHAR.format(this.getCount(), 4, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 89, 4);
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
        byte[] formatted = FormatCHAR.format(this.getActionCode(), 1, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 93, 1);
    }

    public String getCustInd() {
        return custInd;
    }

    public void setCustInd(String custInd) {
        this.custInd = custInd;
        byte[] formatted = FormatCHAR.format(this.getCustInd(), 1, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 94, 1);
    }

    public Date getPrelimDecUntilDate() {
        return prelimDecUntilDate;
    }

    public void setPrelimDecUntilDate(Date prelimDecUntilDate) {
        this.prelimDecUntilDate = prelimDecUntilDate;
        byte[] formatted = FormatYYMMDDN.format(this.getPrelimDecUntilDate(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 95, 8);
    }

    public Time getPrelimDecUntilTime() {
        return prelimDecUntilTime;
    }

    public void setPrelimDecUntilTime(Time prelimDecUntilTime) {
        this.prelimDecUntilTime = prelimDecUntilTime;
        byte[] formatted = FormatTIME.format(this.getPrelimDecUntilTime(), 8, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 103, 8);
    }

    public String getPrelimDecInfo() {
        return prelimDecInfo;
    }

    /**
     * Final slot, bytes 111 to 114, which reaches exactly LENGTH.
     */
    public void setPrelimDecInfo(String prelimDecInfo) {
        this.prelimDecInfo = prelimDecInfo;
        byte[] formatted = FormatCHAR.format(this.getPrelimDecInfo(), 4, this.encoding);
        System.arraycopy(formatted, 0, this.buffer, 111, 4);
    }

    /**
     * Ranks this segment by the index of the ROB constant in Transaction.SEGMENT_TYPES, tying its
     * position to that enum's declaration order.
     */
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.ROB.getIndex();
    }

    /**
     * Always reports ROB, the same constant whose index getSortOrder uses.
     */
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.ROB;
    }

}
