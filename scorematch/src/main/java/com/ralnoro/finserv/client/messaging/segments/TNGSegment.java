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
 * <p>
 * Utility class for the TNG segment
 * 
 */
public class TNGSegment extends Segment {

	/**
	 * The acronym for the TNG segment
	 */
	public static final String ACRONYM = "TNG";
	/**
	 * The segment id/version for the TNG segment
	 */
	public static final String ID_VERSION = "01505001";
	/**
	 * The length of the TNG segment
	 */
	public static final int LENGTH = 39;
	
	/**
	 * The parsing information for the TNG segment
	 * @see com.ralnoro.finserv.client.messaging.Segment
	 */
	public final static String[] FIELDS = {
	  "0,8,tng_seg_id_version,$CHAR8.,$CHAR8."
	  ,"8,2,tng_tran_type,$CHAR2.,$CHAR2."
	  ,"10,1,tng_entity,$CHAR1.,$CHAR1."
	  ,"11,1,tng_details_ind,$CHAR1.,$CHAR1."
	  ,"12,1,tng_category,$CHAR1.,$CHAR1."
	  ,"13,1,tng_tran_status,$CHAR1.,$CHAR1."
	  ,"14,5,tng_status_reason,$CHAR5.,$CHAR5."
	  ,"19,4,tng_sub_tran_type,$CHAR4.,$CHAR4."
	  ,"23,8,tng_eff_date,YYMMDDN8.,YYMMDD8."
	  ,"31,8,tng_exp_date,YYMMDDN8.,YYMMDD8."
	};

	/**
	 * Class Properties
	 */
	 
	private String tranType;
	private String entity;
	private String detailsInd;
	private String category;
	private String tranStatus;
	private String statusReason;
	private String subTranType;
	private Date effDate;
	private Date expDate;

	/**
	 * {@inheritDoc}
	 */
	public TNGSegment() {
		// The no-argument form encodes every field as ASCII.
		this(Encoding.ASCII);
		
	}
	
	/**
	 * {@inheritDoc}
	 * @param encoding the encoding for fields generated from this segment
	 */
	public TNGSegment(Encoding encoding) {
		// ID_VERSION, ACRONYM and LENGTH go to the superclass. LENGTH 39 equals the offset of the
		// last field (31) plus its width (8).
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
		
	}

	/**
	 * {@inheritDoc}
	 * @param buffer the input buffer to parse from
	 * @param encoding the encoding to use when parsing fields
	 */
	public TNGSegment(byte[] buffer, Encoding encoding) {
		// Parses from the start of the array, so the array must hold at least 39 bytes.
		this(buffer, 0, encoding);
	}

	/**
	 * {@inheritDoc}
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 * @param encoding the encoding to use when parsing fields
	 */
	public TNGSegment(byte[] buffer, int offset, Encoding encoding) {
		// Runs the encoding constructor first so the parsers decode with that encoding. The input
		// array must hold at least offset + 39 bytes, or System.arraycopy throws
		// IndexOutOfBoundsException.
		this(encoding);
		
			// Bytes 0..7, the id/version, are skipped. The nine parsers read disjoint ranges, so
			// their order does not affect the result.
			parseTranType(buffer, offset);
			parseEntity(buffer, offset);
			parseDetailsInd(buffer, offset);
			parseCategory(buffer, offset);
			parseTranStatus(buffer, offset);
			parseStatusReason(buffer, offset);
			parseSubTranType(buffer, offset);
			parseEffDate(buffer, offset);
			parseExpDate(buffer, offset);
	}
	
	/**
	 * Parser for the tranType property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseTranType(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[2];
		// Reads are offset-relative, but the setter writes at fixed position 8 of this segment's
		// buffer. With offset 50, the value comes from input bytes 58..59.
		System.arraycopy(buffer, offset + 8, chunk, 0, 2);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setTranType(parsedValue);
		}
	/**
	 * Parser for the entity property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseEntity(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 10, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setEntity(parsedValue);
		}
	/**
	 * Parser for the detailsInd property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseDetailsInd(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 11, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setDetailsInd(parsedValue);
		}
	/**
	 * Parser for the category property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseCategory(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 12, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setCategory(parsedValue);
		}
	/**
	 * Parser for the tranStatus property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseTranStatus(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 13, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setTranStatus(parsedValue);
		}
	/**
	 * Parser for the statusReason property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseStatusReason(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[5];
		System.arraycopy(buffer, offset + 14, chunk, 0, 5);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setStatusReason(parsedValue);
		}
	/**
	 * Parser for the subTranType property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseSubTranType(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[4];
		System.arraycopy(buffer, offset + 19, chunk, 0, 4);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setSubTranType(parsedValue);
		}
	/**
	 * Parser for the effDate property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseEffDate(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[8];
		System.arraycopy(buffer, offset + 23, chunk, 0, 8);
		// parse the field
		java.sql.Date parsedValue = InformatYYMMDD.parse(chunk, encoding);
		setEffDate(parsedValue);
		}
	/**
	 * Parser for the expDate property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseExpDate(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[8];
		System.arraycopy(buffer, offset + 31, chunk, 0, 8);
		// parse the field
		java.sql.Date parsedValue = InformatYYMMDD.parse(chunk, encoding);
		setExpDate(parsedValue);
		}
	
	/**
	 * {@inheritDoc}
	 */
	protected void refreshBuffer() {
		// Rewrites all nine fields with the current encoding, in field order. Bytes 0..7 are left
		// as they are.
		setTranType(tranType);
		setEntity(entity);
		setDetailsInd(detailsInd);
		setCategory(category);
		setTranStatus(tranStatus);
		setStatusReason(statusReason);
		setSubTranType(subTranType);
		setEffDate(effDate);
		setExpDate(expDate);
	}
	
	/**
	 * Returns tran type
	 * @return the tranType of String 
	 */
	public String getTranType() {
		return tranType;
	}

	/**
	 * Sets the tranType value
	 * @param tranType the new value for the tranType 
	 */
	public void setTranType(String tranType) {
		// The property changes before formatting, so an exception from formatting or copying
		// leaves the buffer behind the property.
		this.tranType = tranType;
		byte[] fmt = FormatCHAR.format(getTranType(), 2, encoding);
		// Only the first 2 formatted bytes are copied. A shorter result makes System.arraycopy
		// throw IndexOutOfBoundsException.
		System.arraycopy(fmt, 0, buffer, 8, 2);
	}

	/**
	 * Returns entity
	 * @return the entity of String 
	 */
	public String getEntity() {
		return entity;
	}

	/**
	 * Sets the entity value
	 * @param entity the new value for the entity 
	 */
	public void setEntity(String entity) {
		this.entity = entity;
		byte[] fmt = FormatCHAR.format(getEntity(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 10, 1);
	}

	/**
	 * Returns details ind
	 * @return the detailsInd of String 
	 */
	public String getDetailsInd() {
		return detailsInd;
	}

	/**
	 * Sets the detailsInd value
	 * @param detailsInd the new value for the detailsInd 
	 */
	public void setDetailsInd(String detailsInd) {
		this.detailsInd = detailsInd;
		byte[] fmt = FormatCHAR.format(getDetailsInd(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 11, 1);
	}

	/**
	 * Returns category
	 * @return the category of String 
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Sets the category value
	 * @param category the new value for the category 
	 */
	public void setCategory(String category) {
		this.category = category;
		byte[] fmt = FormatCHAR.format(getCategory(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 12, 1);
	}

	/**
	 * Returns tran status
	 * @return the tranStatus of String 
	 */
	public String getTranStatus() {
		return tranStatus;
	}

	/**
	 * Sets the tranStatus value
	 * @param tranStatus the new value for the tranStatus 
	 */
	public void setTranStatus(String tranStatus) {
		this.tranStatus = tranStatus;
		byte[] fmt = FormatCHAR.format(getTranStatus(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 13, 1);
	}

	/**
	 * Returns status reason
	 * @return the statusReason of String 
	 */
	public String getStatusReason() {
		return statusReason;
	}

	/**
	 * Sets the statusReason value
	 * @param statusReason the new value for the statusReason 
	 */
	public void setStatusReason(String statusReason) {
		this.statusReason = statusReason;
		byte[] fmt = FormatCHAR.format(getStatusReason(), 5, encoding);
		// The reason spans bytes 14..18, and anything formatted past 5 bytes is dropped.
		System.arraycopy(fmt, 0, buffer, 14, 5);
	}

	/**
	 * Returns sub tran type
	 * @return the subTranType of String 
	 */
	public String getSubTranType() {
		return subTranType;
	}

	/**
	 * Sets the subTranType value
	 * @param subTranType the new value for the subTranType 
	 */
	public void setSubTranType(String subTranType) {
		this.subTranType = subTranType;
		byte[] fmt = FormatCHAR.format(getSubTranType(), 4, encoding);
		System.arraycopy(fmt, 0, buffer, 19, 4);
	}

	/**
	 * Returns eff date
	 * @return the effDate of time 
	 */
	public Date getEffDate() {
		// Returns the stored Date object itself. Changing it in place leaves the buffer stale
		// until the setter or refreshBuffer runs.
		return effDate;
	}

	/**
	 * Sets the effDate value
	 * @param effDate the new value for the effDate 
	 */
	public void setEffDate(Date effDate) {
		this.effDate = effDate;
		byte[] fmt = FormatYYMMDDN.format(getEffDate(), 8, encoding);
		System.arraycopy(fmt, 0, buffer, 23, 8);
	}

	/**
	 * Returns exp date
	 * @return the expDate of time 
	 */
	public Date getExpDate() {
		return expDate;
	}

	/**
	 * Sets the expDate value
	 * @param expDate the new value for the expDate 
	 */
	public void setExpDate(Date expDate) {
		this.expDate = expDate;
		byte[] fmt = FormatYYMMDDN.format(getExpDate(), 8, encoding);
		// Last field, bytes 31..38, ending exactly at LENGTH 39.
		System.arraycopy(fmt, 0, buffer, 31, 8);
	}


	/**
	 * {@inheritDoc}
	 */
	protected int getSortOrder() {
		// The sort key comes from the same SEGMENT_TYPES constant that getSegmentType returns.
		return Transaction.SEGMENT_TYPES.TNG.getIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TNG;
	}

	
}
