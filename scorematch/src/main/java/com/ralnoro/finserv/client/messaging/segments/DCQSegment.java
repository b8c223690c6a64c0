/*
 * Maps the 131-byte DCQ segment between raw bytes and fifteen typed fields: mostly fixed-width
 * character data, plus a presentation date and a numeric clearance-days count. The three-argument
 * constructor slices each field out of the input at position plus its offset, decodes it with an
 * informat and hands it to the setter. Each setter keeps the typed value and writes its formatted
 * bytes into the inherited buffer at the field's fixed offset counted from zero, so the buffer
 * mirrors the fields after every call. refreshBuffer replays all setters to rebuild the buffer
 * from the fields. The offsets hardcoded in the methods must stay equal to those listed in FIELDS.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * DCQ physical segment definition
 */
public class DCQSegment extends Segment {

    /**
     * Identifier/Version of 'actual' segment supported currently
     * by this specific implementation
     */
    public static final String ID_VERSION = "01606001";

    /**
     * Three character acronym of this segment
     */
    public static final String ACRONYM = "DCQ";

    /**
     * 131 is where the last field ends: dcq_special_reason3 starts at 129 and is 2 bytes long.
     * Parsing needs at least position + 131 bytes in the input array, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public static final int LENGTH = 131;

    /**
     * These are the fields of a DCQ segment
     * The first item is the byte offset, the second is the length
     * the third is the data key that the field is mapped to,
     * the forth is the SAS format and the fifth is the SAS informat
     */
    public static final String[] FIELDS = { "0,8,dcq_seg_id_version,$CHAR8.,$CHAR8.", "8,6,dcq_chk_num,$CHAR6.,$CHAR6.", "14,50,dcq_micr_line,$CHAR50.,$CHAR50.",
    		"64,1,dcq_onus_flag,$CHAR1.,$CHAR1.", "65,1,dcq_present_channel,$CHAR1.,$CHAR1.", "66,10,dcq_deposit_batch_id,$CHAR10.,$CHAR10.",
    		"76,8,dcq_present_date,YYMMDDN8.,YYMMDD8.", "84,9,dcq_present_post_code,$CHAR9.,$CHAR9.", "93,3,dcq_present_cntry_code,$CHAR3.,$CHAR3.",
    		"96,15,dcq_present_bank_num,$CHAR15.,$CHAR15.", "111,10,dcq_present_staff_id,$CHAR10.,$CHAR10.", "121,3,dcq_clearance_days,Z3.,F3.",
    		"124,1,dcq_special_ind,$CHAR1.,$CHAR1.", "125,2,dcq_special_reason1,$CHAR2.,$CHAR2.", "127,2,dcq_special_reason2,$CHAR2.,$CHAR2.",
    		"129,2,dcq_special_reason3,$CHAR2.,$CHAR2." };

    /**
     * Six-byte field at offset 8, directly after the 8-byte id/version, which is never parsed.
     */
    private String dcq_chk_num;

    /**
     * Fifty bytes at offset 14, the widest field in the segment.
     */
    private String dcq_micr_line;

    private String dcq_onus_flag;

    private String dcq_present_channel;

    private String dcq_deposit_batch_id;

    /**
     * Read with YYMMDD8. and written with YYMMDDN8., as 8 bytes at offset 76.
     */
    private java.sql.Date dcq_present_date;

    private String dcq_present_post_code;

    private String dcq_present_cntry_code;

    private String dcq_present_bank_num;

    private String dcq_present_staff_id;

    /**
     * The only numeric field. It is parsed by InformatF as a Double, narrowed to Long, and written
     * back by FormatZ into 3 bytes at offset 121. The wrapper type lets a null informat result be
     * held as null.
     */
    private Long dcq_clearance_days;

    private String dcq_special_ind;

    /**
     * Three 2-byte reason slots at 125, 127 and 129 follow the 1-byte indicator at 124.
     */
    private String dcq_special_reason1;

    private String dcq_special_reason2;

    private String dcq_special_reason3;


    /**
     * Creates an empty ASCII segment whose fields stay null until set.
     */
    public DCQSegment(){
        this(Encoding.ASCII);
    }

    public DCQSegment(Encoding encoding) {
        super( ID_VERSION, ACRONYM, LENGTH, encoding );
    }

    /**
     * For input whose segment starts at index 0.
     */
    public DCQSegment(byte[] buffer, Encoding encoding){
        this(buffer,0,encoding);
    }

    /**
     * position is where the segment begins in buffer. It is added to each field offset when
     * reading but not when writing, so the parsed segment lands at index 0 of its own buffer. The
     * input array is only read, and its bytes position to position + 7 (the id/version) are
     * skipped.
     */
    public DCQSegment(byte[] buffer, int position, Encoding encoding){
        // Completes superclass construction before the parsers use the inherited encoding and
        // buffer.
        this(encoding);
        parseDcq_chk_num(buffer,position);
        parseDcq_micr_line(buffer,position);
        parseDcq_onus_flag(buffer,position);
        parseDcq_present_channel(buffer,position);
        parseDcq_deposit_batch_id(buffer,position);
        parseDcq_present_date(buffer,position);
        parseDcq_present_post_code(buffer,position);
        parseDcq_present_cntry_code(buffer,position);
        parseDcq_present_bank_num(buffer,position);
        parseDcq_present_staff_id(buffer,position);
        parseDcq_clearance_days(buffer,position);
        parseDcq_special_ind(buffer,position);
        parseDcq_special_reason1(buffer,position);
        parseDcq_special_reason2(buffer,position);
        parseDcq_special_reason3(buffer,position);
    }

    /**
     * Reads the 6 bytes at position + 8. With position 20, that is input indexes 28 to 33, which
     * the setter writes to 8 to 13 here.
     */
    private void parseDcq_chk_num(byte[] buffer, int position){
        byte[] value = new byte[6];
        System.arraycopy(buffer, 8 + position,value, 0, 6);
        String extract = InformatCHAR.parse(value, encoding);
        setChkNum(extract);
    }

    /**
     * Fifty bytes from position + 14, decoded as characters.
     */
    private void parseDcq_micr_line(byte[] buffer, int position){
        byte[] value = new byte[50];
        System.arraycopy(buffer, 14 + position,value, 0, 50);
        String extract = InformatCHAR.parse(value, encoding);
        setMicrLine(extract);
    }

    private void parseDcq_onus_flag(byte[] buffer, int position){
        byte[] value = new byte[1];
        System.arraycopy(buffer, 64 + position,value, 0, 1);
        String extract = InformatCHAR.parse(value, encoding);
        setOnusFlag(extract);
    }

    private void parseDcq_present_channel(byte[] buffer, int position){
        byte[] value = new byte[1];
        System.arraycopy(buffer, 65 + position,value, 0, 1);
        String extract = InformatCHAR.parse(value, encoding);
        setPresentChannel(extract);
    }

    private void parseDcq_deposit_batch_id(byte[] buffer, int position){
        byte[] value = new byte[10];
        System.arraycopy(buffer, 66 + position,value, 0, 10);
        String extract = InformatCHAR.parse(value, encoding);
        setDepositBatchId(extract);
    }

    /**
     * Eight bytes at position + 76, decoded with the YYMMDD8. informat into a java.sql.Date.
     */
    private void parseDcq_present_date(byte[] buffer, int position){
        byte[] value = new byte[8];
        System.arraycopy(buffer, 76 + position,value, 0, 8);
        java.sql.Date extract = InformatYYMMDD.parse(value, encoding);
        setPresentDate(extract);
    }

    private void parseDcq_present_post_code(byte[] buffer, int position){
        byte[] value = new byte[9];
        System.arraycopy(buffer, 84 + position,value, 0, 9);
        String extract = InformatCHAR.parse(value, encoding);
        setPresentPostCode(extract);
    }

    private void parseDcq_present_cntry_code(byte[] buffer, int position){
        byte[] value = new byte[3];
        System.arraycopy(buffer, 93 + position,value, 0, 3);
        String extract = InformatCHAR.parse(value, encoding);
        setPresentCntryCode(extract);
    }

    private void parseDcq_present_bank_num(byte[] buffer, int position){
        byte[] value = new byte[15];
        System.arraycopy(buffer, 96 + position,value, 0, 15);
        String extract = InformatCHAR.parse(value, encoding);
        setPresentBankNum(extract);
    }

    private void parseDcq_present_staff_id(byte[] buffer, int position){
        byte[] value = new byte[10];
        System.arraycopy(buffer, 111 + position,value, 0, 10);
        String extract = InformatCHAR.parse(value, encoding);
        setPresentStaffId(extract);
    }

    /**
     * Decodes the 3 bytes at position + 121 with InformatF. A null result stays null. Otherwise
     * longValue truncates toward zero, so 3.0 becomes 3 and 2.9 would become 2, and any fraction
     * is lost before FormatZ writes the value back.
     */
    private void parseDcq_clearance_days(byte[] buffer, int position){
        byte[] value = new byte[3];
        System.arraycopy(buffer, 121 + position,value, 0, 3);
        Double extract = InformatF.parse(value, encoding);
        setClearanceDays(extract == null ? null : Long.valueOf(extract.longValue()));
    }

    /**
     * One byte at position + 124; the three reason fields follow it immediately.
     */
    private void parseDcq_special_ind(byte[] buffer, int position){
        byte[] value = new byte[1];
        System.arraycopy(buffer, 124 + position,value, 0, 1);
        String extract = InformatCHAR.parse(value, encoding);
        setSpecialInd(extract);
    }

    private void parseDcq_special_reason1(byte[] buffer, int position){
        byte[] value = new byte[2];
        System.arraycopy(buffer, 125 + position,value, 0, 2);
        String extract = InformatCHAR.parse(value, encoding);
        setSpecialReason1(extract);
    }

    private void parseDcq_special_reason2(byte[] buffer, int position){
        byte[] value = new byte[2];
        System.arraycopy(buffer, 127 + position,value, 0, 2);
        String extract = InformatCHAR.parse(value, encoding);
        setSpecialReason2(extract);
    }

    /**
     * Reads the final two input bytes, position + 129 and position + 130.
     */
    private void parseDcq_special_reason3(byte[] buffer, int position){
        byte[] value = new byte[2];
        System.arraycopy(buffer, 129 + position,value, 0, 2);
        String extract = InformatCHAR.parse(value, encoding);
        setSpecialReason3(extract);
    }

    /**
     * Re-encodes every field into the buffer from its stored value, in table order. Each setter
     * overwrites only its own byte range, so the order does not affect the result.
     */
    protected void refreshBuffer(){
        setChkNum(this.dcq_chk_num);
        setMicrLine(this.dcq_micr_line);
        setOnusFlag(this.dcq_onus_flag);
        setPresentChannel(this.dcq_present_channel);
        setDepositBatchId(this.dcq_deposit_batch_id);
        setPresentDate(this.dcq_present_date);
        setPresentPostCode(this.dcq_present_post_code);
        setPresentCntryCode(this.dcq_present_cntry_code);
        setPresentBankNum(this.dcq_present_bank_num);
        setPresentStaffId(this.dcq_present_staff_id);
        setClearanceDays(this.dcq_clearance_days);
        setSpecialInd(this.dcq_special_ind);
        setSpecialReason1(this.dcq_special_reason1);
        setSpecialReason2(this.dcq_special_reason2);
        setSpecialReason3(this.dcq_special_reason3);
    }

    public String getChkNum() {
        return this.dcq_chk_num;
    }

    /**
     * Stores the value, then formats what getChkNum returns to width 6 and copies exactly 6 bytes
     * to offset 8. A formatted array shorter than 6 makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public void setChkNum(String dcq_chk_num) {
        this.dcq_chk_num = dcq_chk_num;
        byte[] value = FormatCHAR.format(this.getChkNum(), 6, encoding);
        System.arraycopy(value, 0, buffer, 8, 6);
    }

    public String getMicrLine() {
        return this.dcq_micr_line;
    }

    /**
     * Fifty bytes at offsets 14 to 63, ending just before the 1-byte on-us flag at 64.
     */
    public void setMicrLine(String dcq_micr_line) {
        this.dcq_micr_line = dcq_micr_line;
        byte[] value = FormatCHAR.format(this.getMicrLine(), 50, encoding);
        System.arraycopy(value, 0, buffer, 14, 50);
    }

    public String getOnusFlag() {
        return this.dcq_onus_flag;
    }

    public void setOnusFlag(String dcq_onus_flag) {
        this.dcq_onus_flag = dcq_onus_flag;
        byte[] value = FormatCHAR.format(this.getOnusFlag(), 1, encoding);
        System.arraycopy(value, 0, buffer, 64, 1);
    }

    public String getPresentChannel() {
        return this.dcq_present_channel;
    }

    public void setPresentChannel(String dcq_present_channel) {
        this.dcq_present_channel = dcq_present_channel;
        byte[] value = FormatCHAR.format(this.getPresentChannel(), 1, encoding);
        System.arraycopy(value, 0, buffer, 65, 1);
    }

    public String getDepositBatchId() {
        return this.dcq_deposit_batch_id;
    }

    public void setDepositBatchId(String dcq_deposit_batch_id) {
        this.dcq_deposit_batch_id = dcq_deposit_batch_id;
        byte[] value = FormatCHAR.format(this.getDepositBatchId(), 10, encoding);
        System.arraycopy(value, 0, buffer, 66, 10);
    }

    public java.sql.Date getPresentDate() {
        return this.dcq_present_date;
    }

    /**
     * Written at offsets 76 to 83 with FormatYYMMDDN, the same 8-byte width that
     * parseDcq_present_date reads back with YYMMDD8.
     */
    public void setPresentDate(java.sql.Date dcq_present_date) {
        this.dcq_present_date = dcq_present_date;
        byte[] value = FormatYYMMDDN.format(this.getPresentDate(), 8, encoding);
        System.arraycopy(value, 0, buffer, 76, 8);
    }

    public String getPresentPostCode() {
        return this.dcq_present_post_code;
    }

    public void setPresentPostCode(String dcq_present_post_code) {
        this.dcq_present_post_code = dcq_present_post_code;
        byte[] value = FormatCHAR.format(this.getPresentPostCode(), 9, encoding);
        System.arraycopy(value, 0, buffer, 84, 9);
    }

    public String getPresentCntryCode() {
        return this.dcq_present_cntry_code;
    }

    /**
     * Three bytes at offsets 93 to 95, between the 9-byte post code ending at 92 and the bank
     * number starting at 96.
     */
    public void setPresentCntryCode(String dcq_present_cntry_code) {
        this.dcq_present_cntry_code = dcq_present_cntry_code;
        byte[] value = FormatCHAR.format(this.getPresentCntryCode(), 3, encoding);
        System.arraycopy(value, 0, buffer, 93, 3);
    }

    public String getPresentBankNum() {
        return this.dcq_present_bank_num;
    }

    public void setPresentBankNum(String dcq_present_bank_num) {
        this.dcq_present_bank_num = dcq_present_bank_num;
        byte[] value = FormatCHAR.format(this.getPresentBankNum(), 15, encoding);
        System.arraycopy(value, 0, buffer, 96, 15);
    }

    public String getPresentStaffId() {
        return this.dcq_present_staff_id;
    }

    public void setPresentStaffId(String dcq_present_staff_id) {
        this.dcq_present_staff_id = dcq_present_staff_id;
        byte[] value = FormatCHAR.format(this.getPresentStaffId(), 10, encoding);
        System.arraycopy(value, 0, buffer, 111, 10);
    }

    public Long getClearanceDays() {
        return this.dcq_clearance_days;
    }

    /**
     * The field holds 3 bytes at offsets 121 to 123. A null count is passed to FormatZ unchanged,
     * so the bytes written for it depend on that class.
     */
    public void setClearanceDays(Long dcq_clearance_days) {
        this.dcq_clearance_days = dcq_clearance_days;
        byte[] value = FormatZ.format(this.getClearanceDays(), 3, encoding);
        System.arraycopy(value, 0, buffer, 121, 3);
    }

    public String getSpecialInd() {
        return this.dcq_special_ind;
    }

    public void setSpecialInd(String dcq_special_ind) {
        this.dcq_special_ind = dcq_special_ind;
        byte[] value = FormatCHAR.format(this.getSpecialInd(), 1, encoding);
        System.arraycopy(value, 0, buffer, 124, 1);
    }

    public String getSpecialReason1() {
        return this.dcq_special_reason1;
    }

    public void setSpecialReason1(String dcq_special_reason1) {
        this.dcq_special_reason1 = dcq_special_reason1;
        byte[] value = FormatCHAR.format(this.getSpecialReason1(), 2, encoding);
        System.arraycopy(value, 0, buffer, 125, 2);
    }

    public String getSpecialReason2() {
        return this.dcq_special_reason2;
    }

    public void setSpecialReason2(String dcq_special_reason2) {
        this.dcq_special_reason2 = dcq_special_reason2;
        byte[] value = FormatCHAR.format(this.getSpecialReason2(), 2, encoding);
        System.arraycopy(value, 0, buffer, 127, 2);
    }

    public String getSpecialReason3() {
        return this.dcq_special_reason3;
    }

    /**
     * Last field, at offsets 129 and 130, the final two bytes of the 131-byte segment.
     */
    public void setSpecialReason3(String dcq_special_reason3) {
        this.dcq_special_reason3 = dcq_special_reason3;
        byte[] value = FormatCHAR.format(this.getSpecialReason3(), 2, encoding);
        System.arraycopy(value, 0, buffer, 129, 2);
    }

    /**
     * The sort key is the index Transaction.SEGMENT_TYPES assigns to DCQ, the same constant that
     * getSegmentType returns.
     */
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.DCQ.getIndex();
    }

    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.DCQ;
    }
}
