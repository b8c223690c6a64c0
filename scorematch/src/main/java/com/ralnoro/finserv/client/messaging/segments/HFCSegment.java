/*
 * Holds one fixed-width 74-byte HFC record in two forms: typed Java fields and an encoded byte
 * buffer inherited from Segment. Records arrive through the byte-array constructors. There, each
 * private parse method slices one field out of the source array, decodes it with InformatCHAR or
 * InformatYYMMDD and hands it to the matching setter. Every setter stores the value and at once
 * re-encodes it with FormatCHAR or FormatYYMMDDN into its fixed slot of the buffer, so fields and
 * bytes agree after each call. refreshBuffer replays all the setters, and the two overrides tie
 * the class to the HFC entry of Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * The HFC segment is used for storing an FC's historical information.
 */
public class HFCSegment extends Segment {
	
	public static final String ACRONYM = "HFC";
	/**
	 * Passed to the superclass together with ACRONYM and LENGTH. Bytes 0 to 7 of the layout hold
	 * the segment id and version, and no parse method or setter in this class reads or writes
	 * them.
	 */
	public static final String ID_VERSION = "01409000";
	/**
	 * Equals the end of the last field, hfc_orig_fc_no at offset 69 plus length 5, and bounds
	 * every offset used by the setters below.
	 */
	public static final int LENGTH = 74;
	
	/**
	 * Each entry reads offset, length, name, output format, input format. The date rows show this
	 * order: YYMMDDN8. pairs with FormatYYMMDDN in the setters and YYMMDD8. with InformatYYMMDD in
	 * the parse methods. Each offset is the previous offset plus its length, for example 12 + 5 =
	 * 17 for hfc_fc_psn_no, so the table, the parse methods and the setters must all change
	 * together.
	 */
	public static final String[] FIELDS = {
		"0,8,hfc_seg_id_version,$CHAR8.,$CHAR8.",
		"8,4,hfc_na_office_no,$CHAR4.,$CHAR4.",
		"12,5,hfc_na_fc_no,$CHAR5.,$CHAR5.",
		"17,10,hfc_fc_psn_no,$CHAR10.,$CHAR10.",
		"27,3,hfc_wc_cd,$CHAR3.,$CHAR3.",
		"30,6,hfc_rgn_no,$CHAR6.,$CHAR6.",
		"36,1,hfc_fc_st_rgr_ind,$CHAR1.,$CHAR1.",
		"37,6,hfc_mgt_prnt_cd,$CHAR6.,$CHAR6.",
		"43,3,hfc_cntry_cd,$CHAR3.,$CHAR3.",
		"46,8,hfc_from_date,YYMMDDN8.,YYMMDD8.",
		"54,8,hfc_to_date,YYMMDDN8.,YYMMDD8.",
		"62,3,hfc_iso_cntry_cd,$CHAR3.,$CHAR3.",
		"65,4,hfc_orig_main_ofc_no,$CHAR4.,$CHAR4.",
		"69,5,hfc_orig_fc_no,$CHAR5.,$CHAR5."
	};

	// notes: The following table lists each field with its length, offset
	// and format in the buffer.
    //Length: 74
	//
    //HFC                    01409000
    //--------------------------------------------------------------------------
    //Field                       Length  Offset  Format
    //--------------------------------------------------------------------------
    //hfc_seg_id_version            8      0      Char
    //hfc_na_office_no              4      8      Char
    //hfc_na_fc_no                  5      12     Char
    //hfc_fc_psn_no                10      17     Char
    //hfc_wc_cd                     3      27     Char
    //hfc_rgn_no                    6      30     Char
    //hfc_fc_st_rgr_ind             1      36     Char
    //hfc_mgt_prnt_cd               6      37     Char
    //hfc_cntry_cd                  3      43     Char
    //hfc_from_date                 8      46     YYMMDD
    //hfc_to_date                   8      54     YYMMDD
    //hfc_iso_cntry_cd              3      62     Char
    //hfc_orig_main_ofc_no          4      65     Char
    //hfc_orig_fc_no                5      69     Char
    //--------------------------------------------------------------------------
	
	
	private String naOfficeNo;
	private String naFcNo;
	private String fcPsnNo;
	private String wcCd;
	private String rgnNo;
	private String fcStRgrInd;
	private String mgtPrntCd;
	private String cntryCd;
	/**
	 * The two dates span bytes 46 to 53 and 54 to 61. They are held as java.sql.Date, the type
	 * InformatYYMMDD returns and FormatYYMMDDN accepts.
	 */
	private Date fromDate;
	private Date toDate;
	private String isoCntryCd;
	private String origMainOfcNo;
	private String origFcNo;
	
	/**
	 * Defaults to Encoding.ASCII, which then becomes the encoding every parse method and setter
	 * uses for text and dates.
	 */
	public HFCSegment() {
		this(Encoding.ASCII);
	}
	/**
	 * Every setter copies into this.buffer up to byte 73, so the inherited buffer must hold at
	 * least 74 bytes by the time any setter runs.
	 */
	public HFCSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Same as reading the record from the very start of buffer, at offset 0.
	 */
	public HFCSegment(byte[] buffer, com.ralnoro.finserv.client.messaging.Encoding encoding) {
		this(buffer, 0, encoding);
	}
	/**
	 * Runs this(encoding) first so that encoding and buffer exist before the parse calls use them.
	 * Each parse reads at field offset plus offset, but its setter writes at the bare field
	 * offset, so the segment's own buffer always starts the record at 0. With offset 200,
	 * hfc_na_fc_no is read from bytes 212 to 216 and written to 12 to 16. The source must hold at
	 * least offset + 74 bytes or System.arraycopy throws IndexOutOfBoundsException.
	 */
	public HFCSegment(byte[] buffer, int offset, com.ralnoro.finserv.client.messaging.Encoding encoding) {
		this(encoding);
		this.parseNaOfficeNo(buffer, offset);
		this.parseNaFcNo(buffer, offset);
		this.parseFcPsnNo(buffer, offset);
		this.parseWcCd(buffer, offset);
		this.parseRgnNo(buffer, offset);
		this.parseFcStRgrInd(buffer, offset);
		this.parseMgtPrntCd(buffer, offset);
		this.parseCntryCd(buffer, offset);
		this.parseFromDate(buffer, offset);
		this.parseToDate(buffer, offset);
		this.parseIsoCntryCd(buffer, offset);
		this.parseOrigMainOfcNo(buffer, offset);
		this.parseOrigFcNo(buffer, offset);
	}
	
	/**
	 * Copies exactly the 4 field bytes into a fresh array so InformatCHAR sees only this field.
	 * The result then goes through the setter, which also writes it into this segment's buffer.
	 */
	private void parseNaOfficeNo(byte[] buffer, int offset) {
		byte[] bdata = new byte[4];
		System.arraycopy(buffer, 8 + offset, bdata, 0, 4);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setNaOfficeNo(sdata);
	}
	private void parseNaFcNo(byte[] buffer, int offset) {
		byte[] bdata = new byte[5];
		System.arraycopy(buffer, 12 + offset, bdata, 0, 5);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setNaFcNo(sdata);
	}
	private void parseFcPsnNo(byte[] buffer, int offset) {
		byte[] bdata = new byte[10];
		System.arraycopy(buffer, 17 + offset, bdata, 0, 10);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setFcPsnNo(sdata);
	}
	private void parseWcCd(byte[] buffer, int offset) {
		byte[] bdata = new byte[3];
		System.arraycopy(buffer, 27 + offset, bdata, 0, 3);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setWcCd(sdata);
	}
	private void parseRgnNo(byte[] buffer, int offset) {
		byte[] bdata = new byte[6];
		System.arraycopy(buffer, 30 + offset, bdata, 0, 6);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setRgnNo(sdata);
	}
	private void parseFcStRgrInd(byte[] buffer, int offset) {
		byte[] bdata = new byte[1];
		System.arraycopy(buffer, 36 + offset, bdata, 0, 1);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setFcStRgrInd(sdata);
	}
	private void parseMgtPrntCd(byte[] buffer, int offset) {
		byte[] bdata = new byte[6];
		System.arraycopy(buffer, 37 + offset, bdata, 0, 6);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setMgtPrntCd(sdata);
	}
	private void parseCntryCd(byte[] buffer, int offset) {
		byte[] bdata = new byte[3];
		System.arraycopy(buffer, 43 + offset, bdata, 0, 3);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setCntryCd(sdata);
	}
	/**
	 * Reads 8 bytes at 46 with InformatYYMMDD, the YYMMDD8. informat column of FIELDS.
	 */
	private void parseFromDate(byte[] buffer, int offset) {
		byte[] bdata = new byte[8];
		System.arraycopy(buffer, 46 + offset, bdata, 0, 8);
		Date ddata = InformatYYMMDD.parse(bdata, encoding);
		this.setFromDate(ddata);
	}
	private void parseToDate(byte[] buffer, int offset) {
		byte[] bdata = new byte[8];
		System.arraycopy(buffer, 54 + offset, bdata, 0, 8);
		Date ddata = InformatYYMMDD.parse(bdata, encoding);
		this.setToDate(ddata);
	}
	private void parseIsoCntryCd(byte[] buffer, int offset) {
		byte[] bdata = new byte[3];
		System.arraycopy(buffer, 62 + offset, bdata, 0, 3);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setIsoCntryCd(sdata);
	}
	private void parseOrigMainOfcNo(byte[] buffer, int offset) {
		byte[] bdata = new byte[4];
		System.arraycopy(buffer, 65 + offset, bdata, 0, 4);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setOrigMainOfcNo(sdata);
	}
	private void parseOrigFcNo(byte[] buffer, int offset) {
		byte[] bdata = new byte[5];
		System.arraycopy(buffer, 69 + offset, bdata, 0, 5);
		String sdata = InformatCHAR.parse(bdata, encoding);
		this.setOrigFcNo(sdata);
	}
	
	

	/**
	 * Rewrites every field's bytes from the current Java values by calling each setter with its
	 * own field. The byte ranges do not overlap, so the order of the calls does not change the
	 * result.
	 */
	@Override
	protected void refreshBuffer() {
		this.setNaOfficeNo(this.naOfficeNo);
		this.setNaFcNo(this.naFcNo);
		this.setFcPsnNo(this.fcPsnNo);
		this.setWcCd(this.wcCd);
		this.setRgnNo(this.rgnNo);
		this.setFcStRgrInd(this.fcStRgrInd);
		this.setMgtPrntCd(this.mgtPrntCd);
		this.setCntryCd(this.cntryCd);
		this.setFromDate(this.fromDate);
		this.setToDate(this.toDate);
		this.setIsoCntryCd(this.isoCntryCd);
		this.setOrigMainOfcNo(this.origMainOfcNo);
		this.setOrigFcNo(this.origFcNo);
	}
	
	public String getNaOfficeNo() {
		return naOfficeNo;
	}
	/**
	 * Keeps the value exactly as given, so the getter returns it unchanged, then encodes it to 4
	 * bytes and copies them to offset 8. Width and offset must match FIELDS and parseNaOfficeNo.
	 * The other setters follow the same pattern with their own widths and offsets.
	 */
	public void setNaOfficeNo(String naOfficeNo) {
		this.naOfficeNo = naOfficeNo;
		byte[] bdata = FormatCHAR.format(this.getNaOfficeNo(), 4, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 8, 4);
	}
	
	public String getNaFcNo() {
		return naFcNo;
	}
	public void setNaFcNo(String naFcNo) {
		this.naFcNo = naFcNo;
		byte[] bdata = FormatCHAR.format(this.getNaFcNo(), 5, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 12, 5);
	}
	
	public String getFcPsnNo() {
		return fcPsnNo;
	}
	public void setFcPsnNo(String fcPsnNo) {
		this.fcPsnNo = fcPsnNo;
		byte[] bdata = FormatCHAR.format(this.getFcPsnNo(), 10, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 17, 10);
	}
	
	public String getWcCd() {
		return wcCd;
	}
	public void setWcCd(String wcCd) {
		this.wcCd = wcCd;
		byte[] bdata = FormatCHAR.format(this.getWcCd(), 3, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 27, 3);
	}
	
	public String getRgnNo() {
		return rgnNo;
	}
	public void setRgnNo(String rgnNo) {
		this.rgnNo = rgnNo;
		byte[] bdata = FormatCHAR.format(this.getRgnNo(), 6, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 30, 6);
	}
	
	public String getFcStRgrInd() {
		return fcStRgrInd;
	}
	public void setFcStRgrInd(String fcStRgrInd) {
		this.fcStRgrInd = fcStRgrInd;
		byte[] bdata = FormatCHAR.format(this.getFcStRgrInd(), 1, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 36, 1);
	}
	
	public String getMgtPrntCd() {
		return mgtPrntCd;
	}
	public void setMgtPrntCd(String mgtPrntCd) {
		this.mgtPrntCd = mgtPrntCd;
		byte[] bdata = FormatCHAR.format(this.getMgtPrntCd(), 6, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 37, 6);
	}
	
	public String getCntryCd() {
		return cntryCd;
	}
	public void setCntryCd(String cntryCd) {
		this.cntryCd = cntryCd;
		byte[] bdata = FormatCHAR.format(this.getCntryCd(), 3, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 43, 3);
	}
	
	public Date getFromDate() {
		return fromDate;
	}
	/**
	 * Writes with FormatYYMMDDN while parseFromDate reads with InformatYYMMDD, following the two
	 * format columns of FIELDS. After a parse, the 8 bytes at 46 are produced by FormatYYMMDDN
	 * from the decoded date, not copied from the source.
	 */
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
		byte[] bdata = FormatYYMMDDN.format(this.getFromDate(), 8, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 46, 8);
	}
	
	public Date getToDate() {
		return toDate;
	}
	public void setToDate(Date toDate) {
		this.toDate = toDate;
		byte[] bdata = FormatYYMMDDN.format(this.getToDate(), 8, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 54, 8);
	}
	
	public String getIsoCntryCd() {
		return isoCntryCd;
	}
	public void setIsoCntryCd(String isoCntryCd) {
		this.isoCntryCd = isoCntryCd;
		byte[] bdata = FormatCHAR.format(this.getIsoCntryCd(), 3, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 62, 3);
	}
	
	public String getOrigMainOfcNo() {
		return origMainOfcNo;
	}
	public void setOrigMainOfcNo(String origMainOfcNo) {
		this.origMainOfcNo = origMainOfcNo;
		byte[] bdata = FormatCHAR.format(this.getOrigMainOfcNo(), 4, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 65, 4);
	}
	
	public String getOrigFcNo() {
		return origFcNo;
	}
	public void setOrigFcNo(String origFcNo) {
		this.origFcNo = origFcNo;
		byte[] bdata = FormatCHAR.format(this.getOrigFcNo(), 5, this.encoding);
		System.arraycopy(bdata, 0, this.buffer, 69, 5);
	}
	

	/**
	 * Returns the index of the HFC constant in Transaction.SEGMENT_TYPES. getSegmentType returns
	 * the same constant, so both methods follow any change to it.
	 */
	@Override
	protected int getSortOrder() {
		int sortOrder = Transaction.SEGMENT_TYPES.HFC.getIndex();
		return sortOrder;
	}
	
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.HFC;
	}

	
}
