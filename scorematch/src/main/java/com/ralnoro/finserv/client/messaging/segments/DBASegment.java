/*
 * Maps the 191-byte DBA segment between a raw byte layout and twelve typed Java fields: character
 * data, dates and times of day. Parsing runs through the buffer constructor, which cuts each
 * field's slice out of the input, decodes it with an informat and passes the result to the
 * matching setter. Each setter stores the typed value and writes its formatted bytes into the
 * inherited segment buffer at the field's fixed offset, so the field and the buffer agree after
 * every set. refreshBuffer replays all twelve setters to rewrite the buffer from the stored
 * values. The offsets hardcoded in the parse and set methods must match the FIELDS table.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

/**
 * DBA segment holding template edit and approval details
 */
public class DBASegment extends Segment {

    /**
     * Eight characters, the width of the dba_seg_id_version field at offset 0. It is passed to the
     * superclass constructor and is never read from parsed input.
     */
    public static final String ID_VERSION = "01606501";

    public static final String ACRONYM = "DBA";

    /**
     * Equals the end of the last field: dba_time_last_approval starts at 183 and is 8 bytes long,
     * so 183 + 8 = 191. Input given to the parsing constructor needs at least offset + 191 bytes,
     * or System.arraycopy throws IndexOutOfBoundsException.
     */
    public static final int LENGTH = 191;

    /**
     * Each entry holds offset, length, data key, output format and input format, separated by
     * commas. Offsets run back to back, each being the previous offset plus its length; for
     * example 54 + 8 = 62 for dba_last_edit_by_userid. Dates are written with YYMMDDN8. and read
     * with YYMMDD8., matching the FormatYYMMDDN and InformatYYMMDD classes the setters and parsers
     * call. No method here reads this table, since they hardcode the same numbers, so any layout
     * change must be made in both places.
     */
    public static final String[] FIELDS =
    { 	
		"0,8,dba_seg_id_version,$CHAR8.,$CHAR8.", 
		"8,1,dba_entry_method,$CHAR1.,$CHAR1.", 
		"9,15,dba_template_id,$CHAR15.,$CHAR15.", 
		"24,30,dba_template_name,$CHAR30.,$CHAR30.", 
		"54,8,dba_template_create_date,YYMMDDN8.,YYMMDD8.", 
		"62,32,dba_last_edit_by_userid,$CHAR32.,$CHAR32.", 
		"94,8,dba_date_last_edit,YYMMDDN8.,YYMMDD8.", 
		"102,8,dba_time_last_edit,TIME8.,TIME8.", 
		"110,1,dba_approval_type_req,$CHAR1.,$CHAR1.", 
		"111,32,dba_approved_by_userid1,$CHAR32.,$CHAR32.", 
		"143,32,dba_approved_by_userid2,$CHAR32.,$CHAR32.",
		"175,8,dba_date_last_approval,YYMMDDN8.,YYMMDD8.", 
		"183,8,dba_time_last_approval,TIME8.,TIME8."
	};

    /**
     * One-byte field at offset 8. Like every field below, it stays null after the no-argument or
     * Encoding constructor until it is set.
     */
    private String dba_entry_method;

    private String dba_template_id;

    private String dba_template_name;

    /**
     * Written as 8 bytes at offsets 54 to 61 through FormatYYMMDDN.
     */
    private java.sql.Date dba_template_create_date;

    private String dba_last_edit_by_userid;

    private java.sql.Date dba_date_last_edit;

    /**
     * Time-of-day part of the last edit, kept apart from dba_date_last_edit and stored in 8 bytes
     * at offset 102.
     */
    private java.sql.Time dba_time_last_edit;

    private String dba_approval_type_req;

    /**
     * First of two 32-byte approver slots; this one starts at offset 111 and the second at 143.
     */
    private String dba_approved_by_userid1;

    private String dba_approved_by_userid2;

    private java.sql.Date dba_date_last_approval;

    private java.sql.Time dba_time_last_approval;


    /**
     * Creates an empty ASCII segment. No setter runs, so the buffer holds only what the superclass
     * constructor put there.
     */
    public DBASegment(){
        this(Encoding.ASCII);
    }

    public DBASegment(Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
        }

    /**
     * For input whose segment begins at index 0.
     */
    public DBASegment(byte[] buffer, Encoding encoding){
       this(buffer,0,encoding);
    }

    /**
     * offset is the index in buffer where the segment begins. Each parser reads at field offset +
     * offset, but its setter writes at the bare field offset, so the result is rebased to index 0
     * of this segment's own buffer. The input array is only read. The fields do not overlap, so
     * the order of the calls below does not change the outcome.
     */
    public DBASegment(byte[] buffer, int offset, Encoding encoding){
        // Completes superclass construction before any parser uses the inherited encoding or
        // buffer.
        this(encoding);
        parseDba_entry_method(buffer,offset);
        parseDba_template_id(buffer,offset);
        parseDba_template_name(buffer,offset);
        parseDba_template_create_date(buffer,offset);
        parseDba_last_edit_by_userid(buffer,offset);
        parseDba_date_last_edit(buffer,offset);
        parseDba_time_last_edit(buffer,offset);
        parseDba_approval_type_req(buffer,offset);
        parseDba_approved_by_userid1(buffer,offset);
        parseDba_approved_by_userid2(buffer,offset);
        parseDba_date_last_approval(buffer,offset);
        parseDba_time_last_approval(buffer,offset);
}

    /**
     * Copies the single byte at position + 8 and decodes it with InformatCHAR under this segment's
     * encoding. The setter then writes it back at offset 8 of this segment's buffer.
     */
    private void parseDba_entry_method(byte[] buffer, int position){
        byte[] value = new byte[1];
        System.arraycopy(buffer, 8 + position,value, 0, 1);
        String extract = InformatCHAR.parse(value, encoding);
        setEntryMethod(extract);
    }

    /**
     * Reads 15 bytes starting at position + 9. With position 40, that is input indexes 49 to 63,
     * which land at 9 to 23 here.
     */
    private void parseDba_template_id(byte[] buffer, int position){
        byte[] value = new byte[15];
        System.arraycopy(buffer, 9 + position,value, 0, 15);
        String extract = InformatCHAR.parse(value, encoding);
        setTemplateId(extract);
    }

    private void parseDba_template_name(byte[] buffer, int position){
        byte[] value = new byte[30];
        System.arraycopy(buffer, 24 + position,value, 0, 30);
        String extract = InformatCHAR.parse(value, encoding);
        setTemplateName(extract);
    }

    /**
     * Reads 8 bytes at position + 54 with the YYMMDD8. informat and hands whatever Date it returns
     * straight to the setter.
     */
    private void parseDba_template_create_date(byte[] buffer, int position){
        byte[] value = new byte[8];
        System.arraycopy(buffer, 54 + position,value, 0, 8);
        java.sql.Date extract = InformatYYMMDD.parse(value, encoding);
        setTemplateCreateDate(extract);
    }

    private void parseDba_last_edit_by_userid(byte[] buffer, int position){
        byte[] value = new byte[32];
        System.arraycopy(buffer, 62 + position,value, 0, 32);
        String extract = InformatCHAR.parse(value, encoding);
        setLastEditByUserid(extract);
    }

    private void parseDba_date_last_edit(byte[] buffer, int position){
        byte[] value = new byte[8];
        System.arraycopy(buffer, 94 + position,value, 0, 8);
        java.sql.Date extract = InformatYYMMDD.parse(value, encoding);
        setDateLastEdit(extract);
    }

    /**
     * TIME8. informat over input bytes position + 102 to position + 109.
     */
    private void parseDba_time_last_edit(byte[] buffer, int position){
        byte[] value = new byte[8];
        System.arraycopy(buffer, 102 + position,value, 0, 8);
        java.sql.Time extract = InformatTIME.parse(value, encoding);
        setTimeLastEdit(extract);
    }

    private void parseDba_approval_type_req(byte[] buffer, int position){
        byte[] value = new byte[1];
        System.arraycopy(buffer, 110 + position,value, 0, 1);
        String extract = InformatCHAR.parse(value, encoding);
        setApprovalTypeReq(extract);
    }

    private void parseDba_approved_by_userid1(byte[] buffer, int position){
        byte[] value = new byte[32];
        System.arraycopy(buffer, 111 + position,value, 0, 32);
        String extract = InformatCHAR.parse(value, encoding);
        setApprovedByUserid1(extract);
    }

    private void parseDba_approved_by_userid2(byte[] buffer, int position){
        byte[] value = new byte[32];
        System.arraycopy(buffer, 143 + position,value, 0, 32);
        String extract = InformatCHAR.parse(value, encoding);
        setApprovedByUserid2(extract);
    }

    private void parseDba_date_last_approval(byte[] buffer, int position){
        byte[] value = new byte[8];
        System.arraycopy(buffer, 175 + position,value, 0, 8);
        java.sql.Date extract = InformatYYMMDD.parse(value, encoding);
        setDateLastApproval(extract);
    }

    /**
     * Reads bytes position + 183 through position + 190. If the input ends within those final 8
     * bytes, this is the read that throws.
     */
    private void parseDba_time_last_approval(byte[] buffer, int position){
        byte[] value = new byte[8];
        System.arraycopy(buffer, 183 + position,value, 0, 8);
        java.sql.Time extract = InformatTIME.parse(value, encoding);
        setTimeLastApproval(extract);
    }

    /**
     * Rewrites every field's bytes from the stored values by calling each setter with its own
     * field. Fields that are still null go to the formatters as null, so their bytes depend on how
     * each formatter treats null.
     */
    protected void refreshBuffer(){
        setEntryMethod(this.dba_entry_method);
        setTemplateId(this.dba_template_id);
        setTemplateName(this.dba_template_name);
        setTemplateCreateDate(this.dba_template_create_date);
        setLastEditByUserid(this.dba_last_edit_by_userid);
        setDateLastEdit(this.dba_date_last_edit);
        setTimeLastEdit(this.dba_time_last_edit);
        setApprovalTypeReq(this.dba_approval_type_req);
        setApprovedByUserid1(this.dba_approved_by_userid1);
        setApprovedByUserid2(this.dba_approved_by_userid2);
        setDateLastApproval(this.dba_date_last_approval);
        setTimeLastApproval(this.dba_time_last_approval);
}

    public String getEntryMethod(){
        return this.dba_entry_method;
    }

    /**
     * Stores the value, then formats what getEntryMethod returns rather than the parameter. Only
     * the first formatted byte is copied, to offset 8; an empty array makes System.arraycopy
     * throw.
     */
    public void setEntryMethod( String dba_entry_method){
        this.dba_entry_method = dba_entry_method;
        byte[] value = FormatCHAR.format(getEntryMethod(), 1, encoding);
        System.arraycopy(value, 0, buffer, 8, 1);
    }

    public String getTemplateId(){
        return this.dba_template_id;
    }

    /**
     * Copies exactly 15 formatted bytes to offsets 9 through 23. dba_template_name starts at 24,
     * so a larger length here would overwrite it.
     */
    public void setTemplateId( String dba_template_id){
        this.dba_template_id = dba_template_id;
        byte[] value = FormatCHAR.format(getTemplateId(), 15, encoding);
        System.arraycopy(value, 0, buffer, 9, 15);
    }

    public String getTemplateName(){
        return this.dba_template_name;
    }

    public void setTemplateName( String dba_template_name){
        this.dba_template_name = dba_template_name;
        byte[] value = FormatCHAR.format(getTemplateName(), 30, encoding);
        System.arraycopy(value, 0, buffer, 24, 30);
    }

    public java.sql.Date getTemplateCreateDate(){
        return this.dba_template_create_date;
    }

    /**
     * FormatYYMMDDN with width 8 fills offsets 54 to 61, ending just before the 32-byte editor
     * user id at 62.
     */
    public void setTemplateCreateDate( java.sql.Date dba_template_create_date){
        this.dba_template_create_date = dba_template_create_date;
        byte[] value = FormatYYMMDDN.format(getTemplateCreateDate(), 8, encoding);
        System.arraycopy(value, 0, buffer, 54, 8);
    }

    public String getLastEditByUserid(){
        return this.dba_last_edit_by_userid;
    }

    public void setLastEditByUserid( String dba_last_edit_by_userid){
        this.dba_last_edit_by_userid = dba_last_edit_by_userid;
        byte[] value = FormatCHAR.format(getLastEditByUserid(), 32, encoding);
        System.arraycopy(value, 0, buffer, 62, 32);
    }

    public java.sql.Date getDateLastEdit(){
        return this.dba_date_last_edit;
    }

    public void setDateLastEdit( java.sql.Date dba_date_last_edit){
        this.dba_date_last_edit = dba_date_last_edit;
        byte[] value = FormatYYMMDDN.format(getDateLastEdit(), 8, encoding);
        System.arraycopy(value, 0, buffer, 94, 8);
    }

    public java.sql.Time getTimeLastEdit(){
        return this.dba_time_last_edit;
    }

    /**
     * Writes the TIME8. form of the time at offsets 102 to 109, directly after the 8-byte edit
     * date at 94.
     */
    public void setTimeLastEdit( java.sql.Time dba_time_last_edit){
        this.dba_time_last_edit = dba_time_last_edit;
        byte[] value = FormatTIME.format(getTimeLastEdit(), 8, encoding);
        System.arraycopy(value, 0, buffer, 102, 8);
    }

    public String getApprovalTypeReq(){
        return this.dba_approval_type_req;
    }

    public void setApprovalTypeReq( String dba_approval_type_req){
        this.dba_approval_type_req = dba_approval_type_req;
        byte[] value = FormatCHAR.format(getApprovalTypeReq(), 1, encoding);
        System.arraycopy(value, 0, buffer, 110, 1);
    }

    public String getApprovedByUserid1(){
        return this.dba_approved_by_userid1;
    }

    /**
     * Approver 1 occupies offsets 111 to 142, and approver 2 follows at 143.
     */
    public void setApprovedByUserid1( String dba_approved_by_userid1){
        this.dba_approved_by_userid1 = dba_approved_by_userid1;
        byte[] value = FormatCHAR.format(getApprovedByUserid1(), 32, encoding);
        System.arraycopy(value, 0, buffer, 111, 32);
    }

    public String getApprovedByUserid2(){
        return this.dba_approved_by_userid2;
    }

    public void setApprovedByUserid2( String dba_approved_by_userid2){
        this.dba_approved_by_userid2 = dba_approved_by_userid2;
        byte[] value = FormatCHAR.format(getApprovedByUserid2(), 32, encoding);
        System.arraycopy(value, 0, buffer, 143, 32);
    }

    public java.sql.Date getDateLastApproval(){
        return this.dba_date_last_approval;
    }

    public void setDateLastApproval( java.sql.Date dba_date_last_approval){
        this.dba_date_last_approval = dba_date_last_approval;
        byte[] value = FormatYYMMDDN.format(getDateLastApproval(), 8, encoding);
        System.arraycopy(value, 0, buffer, 175, 8);
    }

    public java.sql.Time getTimeLastApproval(){
        return this.dba_time_last_approval;
    }

    /**
     * Ends at offset 190, the last byte of the 191-byte segment.
     */
    public void setTimeLastApproval( java.sql.Time dba_time_last_approval){
        this.dba_time_last_approval = dba_time_last_approval;
        byte[] value = FormatTIME.format(getTimeLastApproval(), 8, encoding);
        System.arraycopy(value, 0, buffer, 183, 8);
    }

    /**
     * The sort key is the index Transaction.SEGMENT_TYPES assigns to DBA. The same constant is
     * returned by getSegmentType, so the two stay tied together.
     */
    protected int getSortOrder(){
        return Transaction.SEGMENT_TYPES.DBA.getIndex();
    }

    public Transaction.SEGMENT_TYPES getSegmentType(){
        return Transaction.SEGMENT_TYPES.DBA;
    }
}
