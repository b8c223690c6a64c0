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
 * Card information segment
 */
public class TMCSegment extends Segment {

	/** The segment length. */
	public static final int LENGTH = 90;

	/** The segment acronym. */
	public static final String ACRONYM = "TMC";

	/** The identifier and version number. */
	public static final String ID_VERSION = "01508601";

	/** The fields. */
	public static final String[] FIELDS = new String[] {
					"0,8,tmc_seg_id_version,$CHAR8.,$CHAR8.",
					"8,3,tmc_ch_cntry_code,$CHAR3.,$CHAR3.",
					"11,9,tmc_ch_post_code,$CHAR9.,$CHAR9.",
					"20,2,tmc_which_card,$CHAR2.,$CHAR2.",
					"22,1,tmc_appl_src,$CHAR1.,$CHAR1.",
					"23,8,tmc_iss_date,YYMMDDN8.,YYMMDD8.",
					"31,8,tmc_exp_date,YYMMDDN8.,YYMMDD8.",
					"39,8,tmc_lst_exp_date,YYMMDDN8.,YYMMDD8.",
					"47,2,tmc_iss_type,$CHAR2.,$CHAR2.",
					"49,1,tmc_media,$CHAR1.,$CHAR1.",
					"50,1,tmc_card_use,$CHAR1.,$CHAR1.",
					"51,1,tmc_card_type,$CHAR1.,$CHAR1.",
					"52,1,tmc_card_status,$CHAR1.,$CHAR1.",
					"53,8,tmc_status_date,YYMMDDN8.,YYMMDD8.",
					"61,1,tmc_init_flag,$CHAR1.,$CHAR1.",
					"62,20,tmc_xfr_card,$CHAR20.,$CHAR20.",
					"82,8,tmc_xfr_card_date,YYMMDDN8.,YYMMDD8."
	};

	/** The privately held tmc_ch_cntry_code value. */
	private String chCntryCode;

	/** The privately held tmc_ch_post_code value. */
	private String chPostCode;

	/** The privately held tmc_which_card value. */
	private String whichCard;

	/** The privately held tmc_appl_src value. */
	private String applSrc;

	/** The privately held tmc_iss_date value. */
	private Date issDate;

	/** The privately held tmc_exp_date value. */
	private Date expDate;

	/** The privately held tmc_lst_exp_date value. */
	private Date lstExpDate;

	/** The privately held tmc_iss_type value. */
	private String issType;

	/** The privately held tmc_media value. */
	private String media;

	/** The privately held tmc_card_use value. */
	private String cardUse;

	/** The privately held tmc_card_type value. */
	private String cardType;

	/** The privately held tmc_card_status value. */
	private String cardStatus;

	/** The privately held tmc_status_date value. */
	private Date statusDate;

	/** The privately held tmc_init_flag value. */
	private String initFlag;

	/** The privately held tmc_xfr_card value. */
	private String xfrCard;

	/** The privately held tmc_xfr_card_date value. */
	private Date xfrCardDate;

	/**
	 * Constructor that uses Encoding.ASCII as the default encoding.
	 */
	public TMCSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * Constructor that allows a custom encoding to be used.
	 * @param encoding
	 */
	public TMCSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Reads a card segment that starts at the first byte of buffer, the same as passing offset 0.
	 */
	public TMCSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Reads every field from buffer starting at offset. buffer must hold at least offset + LENGTH
	 * (90) bytes; otherwise System.arraycopy throws IndexOutOfBoundsException. The first 8 bytes
	 * (tmc_seg_id_version) are skipped, so the id and version always come from ID_VERSION and
	 * never from the input.
	 */
	public TMCSegment(byte[] buffer, int offset, Encoding encoding) {
		// Must come first, so the encoding and the LENGTH-sized segment state are set up by the
		// base constructor before any parse method uses super.encoding or a setter writes to
		// this.buffer.
		this(encoding);
		// Each parse step goes through its setter, so this segment's own buffer is rebuilt from
		// the parsed values at position 0 rather than copied raw. The ranges written do not
		// overlap, so the order of these calls does not matter.
		this.parseChCntryCode(buffer, offset);
		this.parseChPostCode(buffer, offset);
		this.parseWhichCard(buffer, offset);
		this.parseApplSrc(buffer, offset);
		// Three 8-byte dates follow one another: tmc_iss_date at 23, tmc_exp_date at 31 and
		// tmc_lst_exp_date at 39, ending before tmc_iss_type at 47.
		this.parseIssDate(buffer, offset);
		this.parseExpDate(buffer, offset);
		this.parseLstExpDate(buffer, offset);
		this.parseIssType(buffer, offset);
		this.parseMedia(buffer, offset);
		this.parseCardUse(buffer, offset);
		this.parseCardType(buffer, offset);
		this.parseCardStatus(buffer, offset);
		this.parseStatusDate(buffer, offset);
		this.parseInitFlag(buffer, offset);
		this.parseXfrCard(buffer, offset);
		this.parseXfrCardDate(buffer, offset);
	}

	/**
	 * Input positions add the caller's offset; setter positions do not. With offset 10, the
	 * country code is read from input bytes 18 to 20 and written to bytes 8 to 10 of this
	 * segment's buffer.
	 */
	private void parseChCntryCode(byte[] buffer, int offset) {
		byte[] field = new byte[3];
		System.arraycopy(buffer, offset + 8, field, 0, 3);
		String value = InformatCHAR.parse(field, super.encoding);
		setChCntryCode(value);
	}

	private void parseChPostCode(byte[] buffer, int offset) {
		byte[] field = new byte[9];
		System.arraycopy(buffer, offset + 11, field, 0, 9);
		String value = InformatCHAR.parse(field, super.encoding);
		setChPostCode(value);
	}

	private void parseWhichCard(byte[] buffer, int offset) {
		byte[] field = new byte[2];
		System.arraycopy(buffer, offset + 20, field, 0, 2);
		String value = InformatCHAR.parse(field, super.encoding);
		setWhichCard(value);
	}

	private void parseApplSrc(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 22, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setApplSrc(value);
	}

	/**
	 * Dates are read with the YYMMDD8 informat but written back by the setter with YYMMDDN8, as
	 * given in the fifth and fourth columns of FIELDS.
	 */
	private void parseIssDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 23, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setIssDate(value);
	}

	private void parseExpDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 31, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setExpDate(value);
	}

	private void parseLstExpDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 39, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setLstExpDate(value);
	}

	private void parseIssType(byte[] buffer, int offset) {
		byte[] field = new byte[2];
		System.arraycopy(buffer, offset + 47, field, 0, 2);
		String value = InformatCHAR.parse(field, super.encoding);
		setIssType(value);
	}

	private void parseMedia(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 49, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setMedia(value);
	}

	private void parseCardUse(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 50, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setCardUse(value);
	}

	private void parseCardType(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 51, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setCardType(value);
	}

	private void parseCardStatus(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 52, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setCardStatus(value);
	}

	private void parseStatusDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 53, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setStatusDate(value);
	}

	private void parseInitFlag(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 61, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setInitFlag(value);
	}

	/**
	 * tmc_xfr_card covers bytes 62 to 81. The date that follows covers 82 to 89, so the last field
	 * ends exactly at LENGTH 90.
	 */
	private void parseXfrCard(byte[] buffer, int offset) {
		byte[] field = new byte[20];
		System.arraycopy(buffer, offset + 62, field, 0, 20);
		String value = InformatCHAR.parse(field, super.encoding);
		setXfrCard(value);
	}

	private void parseXfrCardDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 82, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setXfrCardDate(value);
	}

	/**
	 * Writes every held value back into the buffer with the current encoding, leaving bytes 0 to 7
	 * untouched. A field added to FIELDS needs a matching setter call here, or its bytes keep
	 * whatever was last written.
	 */
	protected void refreshBuffer() {
		this.setChCntryCode(chCntryCode);		//tmc_ch_cntry_code
		this.setChPostCode(chPostCode);		//tmc_ch_post_code
		this.setWhichCard(whichCard);		//tmc_which_card
		this.setApplSrc(applSrc);		//tmc_appl_src
		this.setIssDate(issDate);		//tmc_iss_date
		this.setExpDate(expDate);		//tmc_exp_date
		this.setLstExpDate(lstExpDate);		//tmc_lst_exp_date
		this.setIssType(issType);		//tmc_iss_type
		this.setMedia(media);		//tmc_media
		this.setCardUse(cardUse);		//tmc_card_use
		this.setCardType(cardType);		//tmc_card_type
		this.setCardStatus(cardStatus);		//tmc_card_status
		this.setStatusDate(statusDate);		//tmc_status_date
		this.setInitFlag(initFlag);		//tmc_init_flag
		this.setXfrCard(xfrCard);		//tmc_xfr_card
		this.setXfrCardDate(xfrCardDate);		//tmc_xfr_card_date
	}

	@Override
	protected int getSortOrder() {
		// The sort position is the index of the TMC entry in Transaction.SEGMENT_TYPES, so
		// reordering that enum changes where this segment sorts.
		return Transaction.SEGMENT_TYPES.TMC.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TMC;
	}

	/**
	 * Returns the value of the Ch Cntry Code field.
	 * @return (Character [3]) chCntryCode
	 */
	public String getChCntryCode() {
		return chCntryCode;
	}

	/**
	 * Sets the value of the Ch Cntry Code field.
	 * @param chCntryCode
	 */
	public void setChCntryCode(String chCntryCode) {
		// The value is stored before formatting, so it has already changed even if formatting or
		// the copy below throws.
		this.chCntryCode = chCntryCode;
		// The bytes are formatted from the getter, not the parameter, so a subclass overriding
		// getChCntryCode changes what lands in the buffer.
		byte[] buf = FormatCHAR.format(getChCntryCode(), 3, super.encoding);
		// Exactly 3 bytes are copied into positions 8 to 10. A longer formatted result is cut to 3
		// bytes, and a shorter one makes arraycopy throw.
		System.arraycopy(buf, 0, this.buffer, 8, 3);
	}

	/**
	 * Returns the value of the Ch Post Code field.
	 * @return (Character [9]) chPostCode
	 */
	public String getChPostCode() {
		return chPostCode;
	}

	/**
	 * Sets the value of the Ch Post Code field.
	 * @param chPostCode
	 */
	public void setChPostCode(String chPostCode) {
		this.chPostCode = chPostCode;
		byte[] buf = FormatCHAR.format(getChPostCode(), 9, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 11, 9);
	}

	/**
	 * Returns the value of the Which Card field.
	 * @return (Character [2]) whichCard
	 */
	public String getWhichCard() {
		return whichCard;
	}

	/**
	 * Sets the value of the Which Card field.
	 * @param whichCard
	 */
	public void setWhichCard(String whichCard) {
		this.whichCard = whichCard;
		byte[] buf = FormatCHAR.format(getWhichCard(), 2, super.encoding);
		// Two bytes at positions 20 and 21. FormatCHAR must return at least 2 bytes, or the copy
		// throws.
		System.arraycopy(buf, 0, this.buffer, 20, 2);
	}

	/**
	 * Returns the value of the Appl Src field.
	 * @return (Character [1]) applSrc
	 */
	public String getApplSrc() {
		return applSrc;
	}

	/**
	 * Sets the value of the Appl Src field.
	 * @param applSrc
	 */
	public void setApplSrc(String applSrc) {
		this.applSrc = applSrc;
		byte[] buf = FormatCHAR.format(getApplSrc(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 22, 1);
	}

	/**
	 * Returns the value of the Iss Date field.
	 * @return (Date [8]) issDate
	 */
	public Date getIssDate() {
		// Returns the held Date object itself. Changing it in place leaves the buffer unchanged
		// until setIssDate or refreshBuffer runs.
		return issDate;
	}

	/**
	 * Sets the value of the Iss Date field.
	 * @param issDate
	 */
	public void setIssDate(Date issDate) {
		this.issDate = issDate;
		byte[] buf = FormatYYMMDDN.format(getIssDate(), 8, super.encoding);
		// Writes 8 bytes at positions 23 to 30, the width the informat reads back during parsing.
		System.arraycopy(buf, 0, this.buffer, 23, 8);
	}

	/**
	 * Returns the value of the Exp Date field.
	 * @return (Date [8]) expDate
	 */
	public Date getExpDate() {
		return expDate;
	}

	/**
	 * Sets the value of the Exp Date field.
	 * @param expDate
	 */
	public void setExpDate(Date expDate) {
		this.expDate = expDate;
		byte[] buf = FormatYYMMDDN.format(getExpDate(), 8, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 31, 8);
	}

	/**
	 * Returns the value of the Lst Exp Date field.
	 * @return (Date [8]) lstExpDate
	 */
	public Date getLstExpDate() {
		return lstExpDate;
	}

	/**
	 * Sets the value of the Lst Exp Date field.
	 * @param lstExpDate
	 */
	public void setLstExpDate(Date lstExpDate) {
		this.lstExpDate = lstExpDate;
		byte[] buf = FormatYYMMDDN.format(getLstExpDate(), 8, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 39, 8);
	}

	/**
	 * Returns the value of the Iss Type field.
	 * @return (Character [2]) issType
	 */
	public String getIssType() {
		return issType;
	}

	/**
	 * Sets the value of the Iss Type field.
	 * @param issType
	 */
	public void setIssType(String issType) {
		this.issType = issType;
		byte[] buf = FormatCHAR.format(getIssType(), 2, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 47, 2);
	}

	/**
	 * Returns the value of the Media field.
	 * @return (Character [1]) media
	 */
	public String getMedia() {
		return media;
	}

	/**
	 * Sets the value of the Media field.
	 * @param media
	 */
	public void setMedia(String media) {
		this.media = media;
		byte[] buf = FormatCHAR.format(getMedia(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 49, 1);
	}

	/**
	 * Returns the value of the Card Use field.
	 * @return (Character [1]) cardUse
	 */
	public String getCardUse() {
		return cardUse;
	}

	/**
	 * Sets the value of the Card Use field.
	 * @param cardUse
	 */
	public void setCardUse(String cardUse) {
		this.cardUse = cardUse;
		byte[] buf = FormatCHAR.format(getCardUse(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 50, 1);
	}

	/**
	 * Returns the value of the Card Type field.
	 * @return (Character [1]) cardType
	 */
	public String getCardType() {
		return cardType;
	}

	/**
	 * Sets the value of the Card Type field.
	 * @param cardType
	 */
	public void setCardType(String cardType) {
		this.cardType = cardType;
		byte[] buf = FormatCHAR.format(getCardType(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 51, 1);
	}

	/**
	 * Returns the value of the Card Status field.
	 * @return (Character [1]) cardStatus
	 */
	public String getCardStatus() {
		return cardStatus;
	}

	/**
	 * Sets the value of the Card Status field.
	 * @param cardStatus
	 */
	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
		byte[] buf = FormatCHAR.format(getCardStatus(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 52, 1);
	}

	/**
	 * Returns the value of the Status Date field.
	 * @return (Date [8]) statusDate
	 */
	public Date getStatusDate() {
		return statusDate;
	}

	/**
	 * Sets the value of the Status Date field.
	 * @param statusDate
	 */
	public void setStatusDate(Date statusDate) {
		this.statusDate = statusDate;
		byte[] buf = FormatYYMMDDN.format(getStatusDate(), 8, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 53, 8);
	}

	/**
	 * Returns the value of the Init Flag field.
	 * @return (Character [1]) initFlag
	 */
	public String getInitFlag() {
		return initFlag;
	}

	/**
	 * Sets the value of the Init Flag field.
	 * @param initFlag
	 */
	public void setInitFlag(String initFlag) {
		this.initFlag = initFlag;
		byte[] buf = FormatCHAR.format(getInitFlag(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 61, 1);
	}

	/**
	 * Returns the value of the Xfr Card field.
	 * @return (Character [20]) xfrCard
	 */
	public String getXfrCard() {
		return xfrCard;
	}

	/**
	 * Sets the value of the Xfr Card field.
	 * @param xfrCard
	 */
	public void setXfrCard(String xfrCard) {
		this.xfrCard = xfrCard;
		byte[] buf = FormatCHAR.format(getXfrCard(), 20, super.encoding);
		// Copies 20 bytes into positions 62 to 81. A formatted result shorter than 20 bytes makes
		// arraycopy throw, and a longer one is cut.
		System.arraycopy(buf, 0, this.buffer, 62, 20);
	}

	/**
	 * Returns the value of the Xfr Card Date field.
	 * @return (Date [8]) xfrCardDate
	 */
	public Date getXfrCardDate() {
		return xfrCardDate;
	}

	/**
	 * Sets the value of the Xfr Card Date field.
	 * @param xfrCardDate
	 */
	public void setXfrCardDate(Date xfrCardDate) {
		this.xfrCardDate = xfrCardDate;
		byte[] buf = FormatYYMMDDN.format(getXfrCardDate(), 8, super.encoding);
		// This is the last write in the segment: bytes 82 to 89, ending at LENGTH.
		System.arraycopy(buf, 0, this.buffer, 82, 8);
	}

}
