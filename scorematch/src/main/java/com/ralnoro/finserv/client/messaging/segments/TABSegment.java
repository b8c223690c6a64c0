/*
 * Maps one fixed-width 229-byte record to typed Java fields and back. The parsing constructor cuts
 * each field out of a caller's byte array at its offset and decodes it with an informat. It then
 * hands the value to the matching setter. Every setter stores the value and at once re-encodes it
 * into the inherited buffer at the field's absolute position, so the object and its bytes stay in
 * step. refreshBuffer replays all of those setters, and the two overrides at the end tie the
 * segment to the TAB entry of Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

public class TABSegment extends Segment {

	public static final String ACRONYM = "TAB";
	/**
	 * Passed to the superclass as the segment's id version; the parser below never reads bytes 0
	 * to 7, where the first FIELDS entry places it.
	 */
	public static final String ID_VERSION = "01503101";

	/**
	 * Equals the end of the last FIELDS entry: 197 + 32 = 229.
	 */
	public static final int LENGTH = 229;

	/**
	 * Each entry reads offset, length, name, output format, input informat, matching the code
	 * below; for example "103,7,tab_batch_number,Z7.,F7." pairs with FormatZ in setBatchNumber and
	 * InformatF in parseBatchNumber. The 23 entries tile 0 to 229 with no gaps, so an edit here
	 * must move every later offset and the hard-coded numbers in the methods too.
	 */
	public static final String[] FIELDS = new String[] {
			"0,8,tab_seg_id_version,$CHAR8.,$CHAR8.", "8,1,tab_rec_type,$CHAR1.,$CHAR1.",
			"9,23,tab_originator_name,$CHAR23.,$CHAR23.", "32,10,tab_originator_id,$CHAR10.,$CHAR10.",
			"42,3,tab_svc_class_code,$CHAR3.,$CHAR3.", "45,3,tab_sec,$CHAR3.,$CHAR3.",
			"48,10,tab_enty_desc,$CHAR10.,$CHAR10.", "58,8,tab_desc_date,YYMMDDN8.,YYMMDD8.",
			"66,8,tab_eff_date,YYMMDDN8.,YYMMDD8.", "74,20,tab_text,$CHAR20.,$CHAR20.", "94,9,tab_odfi,$CHAR9.,$CHAR9.",
			"103,7,tab_batch_number,Z7.,F7.", "110,6,tab_entry_count,Z6.,F6.", "116,22,tab_total_debit,E22.,E22.",
			"138,22,tab_total_credit,E22.,E22.", "160,10,tab_immedidate_origin,$CHAR10.,$CHAR10.",
			"170,8,tab_create_date,YYMMDDN8.,YYMMDD8.", "178,8,tab_create_time,TIME8.,TIME8.",
			"186,1,tab_file_id_mod,$CHAR1.,$CHAR1.", "187,8,tab_file_ref,$CHAR8.,$CHAR8.",
			"195,1,tab_app_req_ind,$CHAR1.,$CHAR1.", "196,1,tab_status,$CHAR1.,$CHAR1.",
			"197,32,tab_creator_userid,$CHAR32.,$CHAR32."
	};

	private String recType;

	private String originatorName;

	private String originatorId;

	private String svcClassCode;

	private String sec;

	private String entyDesc;

	private Date descDate;

	private Date effDate;

	private String text;

	private String odfi;

	/**
	 * Decoded through InformatF as a Double and narrowed to Long in parseBatchNumber.
	 */
	private Long batchNumber;

	private Long entryCount;

	/**
	 * Decoded and encoded with the E informat and format over 22 bytes; totalCredit works the same
	 * way.
	 */
	private Double totalDebit;

	private Double totalCredit;

	private String immedidateOrigin;

	private Date createDate;

	private Time createTime;

	private String fileIdMod;

	private String fileRef;

	private String appReqInd;

	private String status;

	private String creatorUserid;

	/**
	 * Builds an empty segment with ASCII encoding.
	 */
	public TABSegment() {
		this(Encoding.ASCII);
	}

	public TABSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	public TABSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Reads one record that starts at offset inside a larger array, so a caller can walk several
	 * segments in one buffer. The last field ends at offset + 229, so the array must hold at least
	 * that many bytes or System.arraycopy throws ArrayIndexOutOfBoundsException. The parse steps
	 * read with offset but write into this segment's own buffer at offset-free positions. They use
	 * the encoding set through this(encoding).
	 */
	public TABSegment(byte[] buffer, int offset, Encoding encoding) {
		this(encoding);
		parseRecType(buffer, offset);
		parseOriginatorName(buffer, offset);
		parseOriginatorId(buffer, offset);
		parseSvcClassCode(buffer, offset);
		parseSec(buffer, offset);
		parseEntyDesc(buffer, offset);
		parseDescDate(buffer, offset);
		parseEffDate(buffer, offset);
		parseText(buffer, offset);
		parseOdfi(buffer, offset);
		parseBatchNumber(buffer, offset);
		parseEntryCount(buffer, offset);
		parseTotalDebit(buffer, offset);
		parseTotalCredit(buffer, offset);
		parseImmedidateOrigin(buffer, offset);
		parseCreateDate(buffer, offset);
		parseCreateTime(buffer, offset);
		parseFileIdMod(buffer, offset);
		parseFileRef(buffer, offset);
		parseAppReqInd(buffer, offset);
		parseStatus(buffer, offset);
		parseCreatorUserid(buffer, offset);
	}

	/**
	 * Copies byte 8 + offset (for offset 100, buffer[108]) and decodes it. setRecType then
	 * re-formats the value into this.buffer[8], so the stored byte comes from the formatter, not
	 * the raw input copy.
	 */
	private void parseRecType(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 8 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setRecType(value);
	}

	private void parseOriginatorName(byte[] buffer, int offset) {
		byte[] input = new byte[23];
		System.arraycopy(buffer, 9 + offset, input, 0, 23);
		String value = InformatCHAR.parse(input, encoding);
		setOriginatorName(value);
	}

	private void parseOriginatorId(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 32 + offset, input, 0, 10);
		String value = InformatCHAR.parse(input, encoding);
		setOriginatorId(value);
	}

	private void parseSvcClassCode(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 42 + offset, input, 0, 3);
		String value = InformatCHAR.parse(input, encoding);
		setSvcClassCode(value);
	}

	private void parseSec(byte[] buffer, int offset) {
		byte[] input = new byte[3];
		System.arraycopy(buffer, 45 + offset, input, 0, 3);
		String value = InformatCHAR.parse(input, encoding);
		setSec(value);
	}

	private void parseEntyDesc(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 48 + offset, input, 0, 10);
		String value = InformatCHAR.parse(input, encoding);
		setEntyDesc(value);
	}

	/**
	 * Reads with the YYMMDD informat while setDescDate writes with YYMMDDN, the same pair FIELDS
	 * lists. Both use 8 bytes at 58.
	 */
	private void parseDescDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 58 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, encoding);
		setDescDate(value);
	}

	/**
	 * Same informat and format pair as parseDescDate, over bytes 66 to 73.
	 */
	private void parseEffDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 66 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, encoding);
		setEffDate(value);
	}

	private void parseText(byte[] buffer, int offset) {
		byte[] input = new byte[20];
		System.arraycopy(buffer, 74 + offset, input, 0, 20);
		String value = InformatCHAR.parse(input, encoding);
		setText(value);
	}

	private void parseOdfi(byte[] buffer, int offset) {
		byte[] input = new byte[9];
		System.arraycopy(buffer, 94 + offset, input, 0, 9);
		String value = InformatCHAR.parse(input, encoding);
		setOdfi(value);
	}

	/**
	 * InformatF yields a Double. A null result stays null, and longValue otherwise drops any
	 * fraction toward zero, so 12.9 would become 12. setBatchNumber then writes it back with
	 * FormatZ at width 7.
	 */
	private void parseBatchNumber(byte[] buffer, int offset) {
		byte[] input = new byte[7];
		System.arraycopy(buffer, 103 + offset, input, 0, 7);
		Double value = InformatF.parse(input, encoding);
		setBatchNumber(value == null ? null : value.longValue());
	}

	/**
	 * Same Double-to-Long path as parseBatchNumber, over the 6 bytes at 110 + offset.
	 */
	private void parseEntryCount(byte[] buffer, int offset) {
		byte[] input = new byte[6];
		System.arraycopy(buffer, 110 + offset, input, 0, 6);
		Double value = InformatF.parse(input, encoding);
		setEntryCount(value == null ? null : value.longValue());
	}

	/**
	 * Keeps the E-decoded Double as is, with no narrowing, unlike the two counters before it.
	 */
	private void parseTotalDebit(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 116 + offset, input, 0, 22);
		Double value = InformatE.parse(input, encoding);
		setTotalDebit(value);
	}

	private void parseTotalCredit(byte[] buffer, int offset) {
		byte[] input = new byte[22];
		System.arraycopy(buffer, 138 + offset, input, 0, 22);
		Double value = InformatE.parse(input, encoding);
		setTotalCredit(value);
	}

	private void parseImmedidateOrigin(byte[] buffer, int offset) {
		byte[] input = new byte[10];
		System.arraycopy(buffer, 160 + offset, input, 0, 10);
		String value = InformatCHAR.parse(input, encoding);
		setImmedidateOrigin(value);
	}

	private void parseCreateDate(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 170 + offset, input, 0, 8);
		Date value = InformatYYMMDD.parse(input, encoding);
		setCreateDate(value);
	}

	/**
	 * Decodes 8 bytes at 178 + offset into a java.sql.Time through InformatTIME.
	 */
	private void parseCreateTime(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 178 + offset, input, 0, 8);
		Time value = InformatTIME.parse(input, encoding);
		setCreateTime(value);
	}

	private void parseFileIdMod(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 186 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setFileIdMod(value);
	}

	private void parseFileRef(byte[] buffer, int offset) {
		byte[] input = new byte[8];
		System.arraycopy(buffer, 187 + offset, input, 0, 8);
		String value = InformatCHAR.parse(input, encoding);
		setFileRef(value);
	}

	private void parseAppReqInd(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 195 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setAppReqInd(value);
	}

	private void parseStatus(byte[] buffer, int offset) {
		byte[] input = new byte[1];
		System.arraycopy(buffer, 196 + offset, input, 0, 1);
		String value = InformatCHAR.parse(input, encoding);
		setStatus(value);
	}

	/**
	 * Last field, bytes 197 to 228 of the record, ending exactly at LENGTH.
	 */
	private void parseCreatorUserid(byte[] buffer, int offset) {
		byte[] input = new byte[32];
		System.arraycopy(buffer, 197 + offset, input, 0, 32);
		String value = InformatCHAR.parse(input, encoding);
		setCreatorUserid(value);
	}

	@Override
	protected void refreshBuffer() {
		setRecType(recType);
		setOriginatorName(originatorName);
		setOriginatorId(originatorId);
		setSvcClassCode(svcClassCode);
		setSec(sec);
		setEntyDesc(entyDesc);
		setDescDate(descDate);
		setEffDate(effDate);
		setText(text);
		setOdfi(odfi);
		setBatchNumber(batchNumber);
		setEntryCount(entryCount);
		setTotalDebit(totalDebit);
		setTotalCredit(totalCredit);
		setImmedidateOrigin(immedidateOrigin);
		setCreateDate(createDate);
		setCreateTime(createTime);
		setFileIdMod(fileIdMod);
		setFileRef(fileRef);
		setAppReqInd(appReqInd);
		setStatus(status);
		setCreatorUserid(creatorUserid);
	}

	public String getRecType() {
		return this.recType;
	}

	/**
	 * Every setter follows this pattern: store the field, format it to the field's width, then
	 * copy exactly that many bytes to the field's absolute offset in this.buffer. The copy length
	 * is fixed, so a formatter that returned fewer bytes than the width would make arraycopy
	 * throw.
	 */
	public void setRecType(String recType) {
		this.recType = recType;
		byte[] value = FormatCHAR.format(getRecType(), 1, encoding);
		System.arraycopy(value, 0, this.buffer, 8, 1);
	}

	public String getOriginatorName() {
		return this.originatorName;
	}

	/**
	 * Writes bytes 9 to 31; FormatCHAR is given width 23.
	 */
	public void setOriginatorName(String originatorName) {
		this.originatorName = originatorName;
		byte[] value = FormatCHAR.format(getOriginatorName(), 23, encoding);
		System.arraycopy(value, 0, this.buffer, 9, 23);
	}

	public String getOriginatorId() {
		return this.originatorId;
	}

	public void setOriginatorId(String originatorId) {
		this.originatorId = originatorId;
		byte[] value = FormatCHAR.format(getOriginatorId(), 10, encoding);
		System.arraycopy(value, 0, this.buffer, 32, 10);
	}

	public String getSvcClassCode() {
		return this.svcClassCode;
	}

	public void setSvcClassCode(String svcClassCode) {
		this.svcClassCode = svcClassCode;
		byte[] value = FormatCHAR.format(getSvcClassCode(), 3, encoding);
		System.arraycopy(value, 0, this.buffer, 42, 3);
	}

	public String getSec() {
		return this.sec;
	}

	public void setSec(String sec) {
		this.sec = sec;
		byte[] value = FormatCHAR.format(getSec(), 3, encoding);
		System.arraycopy(value, 0, this.buffer, 45, 3);
	}

	public String getEntyDesc() {
		return this.entyDesc;
	}

	public void setEntyDesc(String entyDesc) {
		this.entyDesc = entyDesc;
		byte[] value = FormatCHAR.format(getEntyDesc(), 10, encoding);
		System.arraycopy(value, 0, this.buffer, 48, 10);
	}

	public Date getDescDate() {
		return this.descDate;
	}

	/**
	 * Encodes with FormatYYMMDDN into bytes 58 to 65.
	 */
	public void setDescDate(Date descDate) {
		this.descDate = descDate;
		byte[] value = FormatYYMMDDN.format(getDescDate(), 8, encoding);
		System.arraycopy(value, 0, this.buffer, 58, 8);
	}

	public Date getEffDate() {
		return this.effDate;
	}

	public void setEffDate(Date effDate) {
		this.effDate = effDate;
		byte[] value = FormatYYMMDDN.format(getEffDate(), 8, encoding);
		System.arraycopy(value, 0, this.buffer, 66, 8);
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
		byte[] value = FormatCHAR.format(getText(), 20, encoding);
		System.arraycopy(value, 0, this.buffer, 74, 20);
	}

	public String getOdfi() {
		return this.odfi;
	}

	public void setOdfi(String odfi) {
		this.odfi = odfi;
		byte[] value = FormatCHAR.format(getOdfi(), 9, encoding);
		System.arraycopy(value, 0, this.buffer, 94, 9);
	}

	public Long getBatchNumber() {
		return this.batchNumber;
	}

	/**
	 * FormatZ encodes the Long into the 7 bytes 103 to 109; a later parse reads them back through
	 * InformatF.
	 */
	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
		byte[] value = FormatZ.format(getBatchNumber(), 7, encoding);
		System.arraycopy(value, 0, this.buffer, 103, 7);
	}

	public Long getEntryCount() {
		return this.entryCount;
	}

	/**
	 * FormatZ encodes into bytes 110 to 115, the 6-byte slot right after the batch number.
	 */
	public void setEntryCount(Long entryCount) {
		this.entryCount = entryCount;
		byte[] value = FormatZ.format(getEntryCount(), 6, encoding);
		System.arraycopy(value, 0, this.buffer, 110, 6);
	}

	public Double getTotalDebit() {
		return this.totalDebit;
	}

	/**
	 * Writes 22 bytes, 116 to 137, with FormatE.
	 */
	public void setTotalDebit(Double totalDebit) {
		this.totalDebit = totalDebit;
		byte[] value = FormatE.format(getTotalDebit(), 22, encoding);
		System.arraycopy(value, 0, this.buffer, 116, 22);
	}

	public Double getTotalCredit() {
		return this.totalCredit;
	}

	/**
	 * Writes 22 bytes, 138 to 159, directly after the debit total.
	 */
	public void setTotalCredit(Double totalCredit) {
		this.totalCredit = totalCredit;
		byte[] value = FormatE.format(getTotalCredit(), 22, encoding);
		System.arraycopy(value, 0, this.buffer, 138, 22);
	}

	public String getImmedidateOrigin() {
		return this.immedidateOrigin;
	}

	public void setImmedidateOrigin(String immedidateOrigin) {
		this.immedidateOrigin = immedidateOrigin;
		byte[] value = FormatCHAR.format(getImmedidateOrigin(), 10, encoding);
		System.arraycopy(value, 0, this.buffer, 160, 10);
	}

	public Date getCreateDate() {
		return this.createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
		byte[] value = FormatYYMMDDN.format(getCreateDate(), 8, encoding);
		System.arraycopy(value, 0, this.buffer, 170, 8);
	}

	public Time getCreateTime() {
		return this.createTime;
	}

	/**
	 * FormatTIME encodes into bytes 178 to 185.
	 */
	public void setCreateTime(Time createTime) {
		this.createTime = createTime;
		byte[] value = FormatTIME.format(getCreateTime(), 8, encoding);
		System.arraycopy(value, 0, this.buffer, 178, 8);
	}

	public String getFileIdMod() {
		return this.fileIdMod;
	}

	public void setFileIdMod(String fileIdMod) {
		this.fileIdMod = fileIdMod;
		byte[] value = FormatCHAR.format(getFileIdMod(), 1, encoding);
		System.arraycopy(value, 0, this.buffer, 186, 1);
	}

	public String getFileRef() {
		return this.fileRef;
	}

	public void setFileRef(String fileRef) {
		this.fileRef = fileRef;
		byte[] value = FormatCHAR.format(getFileRef(), 8, encoding);
		System.arraycopy(value, 0, this.buffer, 187, 8);
	}

	public String getAppReqInd() {
		return this.appReqInd;
	}

	public void setAppReqInd(String appReqInd) {
		this.appReqInd = appReqInd;
		byte[] value = FormatCHAR.format(getAppReqInd(), 1, encoding);
		System.arraycopy(value, 0, this.buffer, 195, 1);
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
		byte[] value = FormatCHAR.format(getStatus(), 1, encoding);
		System.arraycopy(value, 0, this.buffer, 196, 1);
	}

	public String getCreatorUserid() {
		return this.creatorUserid;
	}

	/**
	 * Fills the final 32 bytes, 197 to 228.
	 */
	public void setCreatorUserid(String creatorUserid) {
		this.creatorUserid = creatorUserid;
		byte[] value = FormatCHAR.format(getCreatorUserid(), 32, encoding);
		System.arraycopy(value, 0, this.buffer, 197, 32);
	}

	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.TAB.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TAB;
	}
}
