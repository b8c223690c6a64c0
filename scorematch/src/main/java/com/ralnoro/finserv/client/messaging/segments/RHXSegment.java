/*
 * Converts one fixed 112-byte RHX record between raw bytes and typed Java fields. The byte-array
 * constructor copies each field out of the input at its fixed offset and decodes it with an
 * informat. It then hands the value to the matching setter, which stores it and at once re-encodes
 * it with a format into the inherited buffer at the same offset, so the field and the buffer agree
 * after every set. refreshBuffer repeats every set from the stored values. The offsets and widths
 * in the code repeat the numbers in FIELDS, so a layout change has to be made in both places.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatS370FIBU;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatS370FIBU;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

@SuppressWarnings("unused")
public class RHXSegment extends Segment {

	//Segment variables
	public static final String ACRONYM="RHX";	
	/**
	 * Passed to the superclass constructor. It fills the 8-character first field, which the
	 * parsing constructor never reads.
	 */
	public static final String ID_VERSION="13010003";
	/**
	 * Equals the last field's offset plus its width: 104 + 8 = 112.
	 */
	public static final int LENGTH=112;
	/**
	 * Each entry reads offset, width, name, output format, input format. For example, the date key
	 * is written with FormatYYMMDDN but read with InformatYYMMDD, matching "YYMMDDN8.,YYMMDD8.".
	 */
	public static final String[] FIELDS={
		"0,8,rhx_seg_id_version,$CHAR8.,$CHAR8.",
		"8,8,rhx_date_key,YYMMDDN8.,YYMMDD8.",
		"16,8,rhx_time_key,TIME8.,TIME8.",
		"24,1,rhx_score_1_tag,$CHAR1.,$CHAR1.",
		"25,2,rhx_score_1_sas_match_ind,$CHAR2.,$CHAR2.",
		"27,1,rhx_score_2_tag,$CHAR1.,$CHAR1.",
		"28,2,rhx_score_2_sas_match_ind,$CHAR2.,$CHAR2.",
		"30,1,rhx_score_3_tag,$CHAR1.,$CHAR1.",
		"31,2,rhx_score_3_sas_match_ind,$CHAR2.,$CHAR2.",
		"33,1,rhx_score_4_tag,$CHAR1.,$CHAR1.",
		"34,2,rhx_score_4_sas_match_ind,$CHAR2.,$CHAR2.",
		"36,60,rhx_lstupdt_user,$CHAR60.,$CHAR60.",
		"96,8,rhx_lstupdt_timestamp,S370FIBU8.0,S370FIBU8.0",
		"104,8,rhx_create_timestamp,S370FIBU8.0,S370FIBU8.0"
		};	
		
	//Instance variables
	private Date dateKey;
	private Time timeKey;
	/**
	 * The four score pairs repeat every 3 bytes: tag n is 1 byte at 24+3(n-1) and its indicator is
	 * 2 bytes right after it. For n=3 that gives 30 and 31.
	 */
	private String score1Tag;
	private String score1SasMatchInd;
	private String score2Tag;
	private String score2SasMatchInd;
	private String score3Tag;
	private String score3SasMatchInd;
	private String score4Tag;
	private String score4SasMatchInd;
	private String lstupdtUser;	//  Last Update User
	/**
	 * Decoded from an 8-byte S370FIBU field with 0 decimal places, so it holds a whole-number
	 * value.
	 */
	private Double lstupdtTimestamp;	//  Last Updt Timestamp
	private Double createTimestamp;	//  Create Timestamp

	/**
	 * Defaults to ASCII.
	 */
	public RHXSegment(){
		this(Encoding.ASCII);
	}

	public RHXSegment(Encoding encoding){
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Reads the record from the start of the array.
	 */
	public RHXSegment(byte[] buffer, Encoding encoding){
		this(buffer, 0, encoding);
	}

	/**
	 * this(encoding) must run first so that the buffer and encoding exist before any setter
	 * writes. The input must hold at least bufferOffset+112 bytes, or System.arraycopy throws
	 * IndexOutOfBoundsException. The fields do not overlap, so the order of the parse calls does
	 * not change the result.
	 */
	public RHXSegment(byte[] buffer, int bufferOffset, Encoding encoding){
		this(encoding);
		parseDateKey(buffer, bufferOffset);
		parseTimeKey(buffer, bufferOffset);
		parseScore1Tag(buffer, bufferOffset);
		parseScore1SasMatchInd(buffer, bufferOffset);
		parseScore2Tag(buffer, bufferOffset);
		parseScore2SasMatchInd(buffer, bufferOffset);
		parseScore3Tag(buffer, bufferOffset);
		parseScore3SasMatchInd(buffer, bufferOffset);
		parseScore4Tag(buffer, bufferOffset);
		parseScore4SasMatchInd(buffer, bufferOffset);
		parseLstupdtUser(buffer, bufferOffset);
		parseLstupdtTimestamp(buffer, bufferOffset);
		parseCreateTimestamp(buffer, bufferOffset);
	}

	/**
	 * Each parser copies its slice into a fresh array of the field's width, because the informats
	 * take a standalone array. With bufferOffset 200, the date key comes from input bytes 208 to
	 * 215.
	 */
	private void parseDateKey(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[8];
		System.arraycopy(buffer, 8+bufferOffset, fieldBuffer, 0, 8);
		Date val = InformatYYMMDD.parse(fieldBuffer, encoding);
		setDateKey(val);
	}

	private void parseTimeKey(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[8];
		System.arraycopy(buffer, 16+bufferOffset, fieldBuffer, 0, 8);
		Time val = InformatTIME.parse(fieldBuffer, encoding);
		setTimeKey(val);
	}

	private void parseScore1Tag(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[1];
		System.arraycopy(buffer, 24+bufferOffset, fieldBuffer, 0, 1);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore1Tag(val);
	}

	private void parseScore1SasMatchInd(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[2];
		System.arraycopy(buffer, 25+bufferOffset, fieldBuffer, 0, 2);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore1SasMatchInd(val);
	}

	private void parseScore2Tag(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[1];
		System.arraycopy(buffer, 27+bufferOffset, fieldBuffer, 0, 1);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore2Tag(val);
	}

	private void parseScore2SasMatchInd(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[2];
		System.arraycopy(buffer, 28+bufferOffset, fieldBuffer, 0, 2);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore2SasMatchInd(val);
	}

	private void parseScore3Tag(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[1];
		System.arraycopy(buffer, 30+bufferOffset, fieldBuffer, 0, 1);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore3Tag(val);
	}

	private void parseScore3SasMatchInd(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[2];
		System.arraycopy(buffer, 31+bufferOffset, fieldBuffer, 0, 2);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore3SasMatchInd(val);
	}

	private void parseScore4Tag(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[1];
		System.arraycopy(buffer, 33+bufferOffset, fieldBuffer, 0, 1);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore4Tag(val);
	}

	private void parseScore4SasMatchInd(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[2];
		System.arraycopy(buffer, 34+bufferOffset, fieldBuffer, 0, 2);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setScore4SasMatchInd(val);
	}

	private void parseLstupdtUser(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[60];
		System.arraycopy(buffer, 36+bufferOffset, fieldBuffer, 0, 60);
		String val = InformatCHAR.parse(fieldBuffer, encoding);
		setLstupdtUser(val);
	}

	/**
	 * The binary informat takes no encoding, unlike the character, date and time informats.
	 */
	private void parseLstupdtTimestamp(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[8];
		System.arraycopy(buffer, 96+bufferOffset, fieldBuffer, 0, 8);
		Double val = InformatS370FIBU.parse(fieldBuffer);
		setLstupdtTimestamp(val);
	}

	private void parseCreateTimestamp(byte[] buffer, int bufferOffset){
		byte[] fieldBuffer = new byte[8];
		System.arraycopy(buffer, 104+bufferOffset, fieldBuffer, 0, 8);
		Double val = InformatS370FIBU.parse(fieldBuffer);
		setCreateTimestamp(val);
	}

	/**
	 * Rewrites bytes 8 to 111 from the stored values. Bytes 0 to 7 are not touched here.
	 */
	@Override
	protected void refreshBuffer(){
		setDateKey(dateKey);
		setTimeKey(timeKey);
		setScore1Tag(score1Tag);
		setScore1SasMatchInd(score1SasMatchInd);
		setScore2Tag(score2Tag);
		setScore2SasMatchInd(score2SasMatchInd);
		setScore3Tag(score3Tag);
		setScore3SasMatchInd(score3SasMatchInd);
		setScore4Tag(score4Tag);
		setScore4SasMatchInd(score4SasMatchInd);
		setLstupdtUser(lstupdtUser);
		setLstupdtTimestamp(lstupdtTimestamp);
		setCreateTimestamp(createTimestamp);
	}

	public Date getDateKey(){
		return dateKey;
	}
	/**
	 * Writes at absolute offset 8 of this segment's own buffer, never shifted by a constructor's
	 * bufferOffset. The format is asked for width 8 and exactly 8 bytes are copied, so it must
	 * return at least that many.
	 */
	public void setDateKey(Date dateKey){
		this.dateKey=dateKey;
		byte[] fieldBuffer = FormatYYMMDDN.format(getDateKey(), 8, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 8, 8);
	}

	public Time getTimeKey(){
		return timeKey;
	}
	public void setTimeKey(Time timeKey){
		this.timeKey=timeKey;
		byte[] fieldBuffer = FormatTIME.format(getTimeKey(), 8, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 16, 8);
	}

	public String getScore1Tag(){
		return score1Tag;
	}
	/**
	 * Only the first byte of the formatted result is copied, matching the 1-byte tag width.
	 */
	public void setScore1Tag(String score1Tag){
		this.score1Tag=score1Tag;
		byte[] fieldBuffer = FormatCHAR.format(getScore1Tag(), 1, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 24, 1);
	}

	public String getScore1SasMatchInd(){
		return score1SasMatchInd;
	}
	public void setScore1SasMatchInd(String score1SasMatchInd){
		this.score1SasMatchInd=score1SasMatchInd;
		byte[] fieldBuffer = FormatCHAR.format(getScore1SasMatchInd(), 2, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 25, 2);
	}

	public String getScore2Tag(){
		return score2Tag;
	}
	public void setScore2Tag(String score2Tag){
		this.score2Tag=score2Tag;
		byte[] fieldBuffer = FormatCHAR.format(getScore2Tag(), 1, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 27, 1);
	}

	public String getScore2SasMatchInd(){
		return score2SasMatchInd;
	}
	public void setScore2SasMatchInd(String score2SasMatchInd){
		this.score2SasMatchInd=score2SasMatchInd;
		byte[] fieldBuffer = FormatCHAR.format(getScore2SasMatchInd(), 2, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 28, 2);
	}

	public String getScore3Tag(){
		return score3Tag;
	}
	public void setScore3Tag(String score3Tag){
		this.score3Tag=score3Tag;
		byte[] fieldBuffer = FormatCHAR.format(getScore3Tag(), 1, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 30, 1);
	}

	public String getScore3SasMatchInd(){
		return score3SasMatchInd;
	}
	public void setScore3SasMatchInd(String score3SasMatchInd){
		this.score3SasMatchInd=score3SasMatchInd;
		byte[] fieldBuffer = FormatCHAR.format(getScore3SasMatchInd(), 2, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 31, 2);
	}

	public String getScore4Tag(){
		return score4Tag;
	}
	public void setScore4Tag(String score4Tag){
		this.score4Tag=score4Tag;
		byte[] fieldBuffer = FormatCHAR.format(getScore4Tag(), 1, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 33, 1);
	}

	public String getScore4SasMatchInd(){
		return score4SasMatchInd;
	}
	public void setScore4SasMatchInd(String score4SasMatchInd){
		this.score4SasMatchInd=score4SasMatchInd;
		byte[] fieldBuffer = FormatCHAR.format(getScore4SasMatchInd(), 2, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 34, 2);
	}

	public String getLstupdtUser(){
		return lstupdtUser;
	}
	public void setLstupdtUser(String lstupdtUser){
		this.lstupdtUser=lstupdtUser;
		// The width passed to FormatCHAR and the copy length are both 60, the field's width in
		// FIELDS.
		byte[] fieldBuffer = FormatCHAR.format(getLstupdtUser(), 60, encoding);
		System.arraycopy(fieldBuffer, 0, buffer, 36, 60);
	}

	public Double getLstupdtTimestamp(){
		return lstupdtTimestamp;
	}
	public void setLstupdtTimestamp(Double lstupdtTimestamp){
		this.lstupdtTimestamp=lstupdtTimestamp;
		// Width 8 with 0 decimal places matches "S370FIBU8.0" in FIELDS. Unlike the character
		// fields, no encoding is passed.
		byte[] fieldBuffer = FormatS370FIBU.format(getLstupdtTimestamp(), 8, 0);
		System.arraycopy(fieldBuffer, 0, buffer, 96, 8);
	}

	public Double getCreateTimestamp(){
		return createTimestamp;
	}
	public void setCreateTimestamp(Double createTimestamp){
		this.createTimestamp=createTimestamp;
		byte[] fieldBuffer = FormatS370FIBU.format(getCreateTimestamp(), 8, 0);
		System.arraycopy(fieldBuffer, 0, buffer, 104, 8);
	}

	/**
	 * Takes its position from the RHX constant's index in Transaction.SEGMENT_TYPES, the same
	 * constant that getSegmentType returns.
	 */
	@Override
	protected int getSortOrder(){
		return Transaction.SEGMENT_TYPES.RHX.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType(){
		return Transaction.SEGMENT_TYPES.RHX;
	}
}
