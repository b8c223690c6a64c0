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
 * Business
 */
public class TMBSegment extends Segment {

	/** The segment length. */
	public static final int LENGTH = 102;

	/** The segment acronym. */
	public static final String ACRONYM = "TMB";

	/** The identifier and version number. */
	public static final String ID_VERSION = "01508102";

	/** The fields. */
	public static final String[] FIELDS = new String[] {
					"0,8,tmb_seg_id_version,$CHAR8.,$CHAR8.",
					"8,4,tmb_business_open_yr,$CHAR4.,$CHAR4.",
					"12,1,tmb_business_type,$CHAR1.,$CHAR1.",
					"13,1,tmb_business_size,$CHAR1.,$CHAR1.",
					"14,1,tmb_customer_status,$CHAR1.,$CHAR1.",
					"15,8,tmb_cust_since_date,YYMMDDN8.,YYMMDD8.",
					"23,3,tmb_cust_cntry_code,$CHAR3.,$CHAR3.",
					"26,15,tmb_cust_city,$CHAR15.,$CHAR15.",
					"41,9,tmb_cust_post_code,$CHAR9.,$CHAR9.",
					"50,1,tmb_cust_status,$CHAR1.,$CHAR1.",
					"51,8,tmb_status_date,YYMMDDN8.,YYMMDD8.",
					"59,1,tmb_init_flag,$CHAR1.,$CHAR1.",
					"60,8,tmb_xfr_cust_date,YYMMDDN8.,YYMMDD8.",
					"68,34,tmb_xfr_cust,$CHAR34.,$CHAR34."
	};

	/** The privately held tmb_business_open_yr value. */
	private String businessOpenYr;

	/** The privately held tmb_business_type value. */
	private String businessType;

	/** The privately held tmb_business_size value. */
	private String businessSize;

	/** The privately held tmb_customer_status value. */
	private String customerStatus;

	/** The privately held tmb_cust_since_date value. */
	private Date custSinceDate;

	/** The privately held tmb_cust_cntry_code value. */
	private String custCntryCode;

	/** The privately held tmb_cust_city value. */
	private String custCity;

	/** The privately held tmb_cust_post_code value. */
	private String custPostCode;

	/** The privately held tmb_cust_status value. */
	private String custStatus;

	/** The privately held tmb_status_date value. */
	private Date statusDate;

	/** The privately held tmb_init_flag value. */
	private String initFlag;

	/** The privately held tmb_xfr_cust_date value. */
	private Date xfrCustDate;

	/** The privately held tmb_xfr_cust value. */
	private String xfrCust;

	/**
	 * Constructor that uses Encoding.ASCII as the default encoding.
	 */
	public TMBSegment() {
		this(Encoding.ASCII);
	}

	/**
	 * Constructor that allows a custom encoding to be used.
	 * @param encoding
	 */
	public TMBSegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
	}

	/**
	 * Reads a segment that starts at the first byte of buffer, the same as passing offset 0.
	 */
	public TMBSegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Reads every field from buffer starting at offset. buffer must hold at least offset + LENGTH
	 * (102) bytes; otherwise System.arraycopy throws IndexOutOfBoundsException and no segment is
	 * built. Bytes offset to offset + 7 (tmb_seg_id_version) are never read, so the id and version
	 * always come from ID_VERSION.
	 */
	public TMBSegment(byte[] buffer, int offset, Encoding encoding) {
		// Must run first, because the base constructor receives the encoding and LENGTH that the
		// parse methods and setters below rely on through super.encoding and this.buffer.
		this(encoding);
		// Each parse step passes its value through the matching setter, so this segment's buffer
		// is rebuilt from the parsed values rather than copied raw. The steps write disjoint byte
		// ranges, so their order does not change the result.
		this.parseBusinessOpenYr(buffer, offset);
		this.parseBusinessType(buffer, offset);
		this.parseBusinessSize(buffer, offset);
		this.parseCustomerStatus(buffer, offset);
		// Dates are read with the YYMMDD8 informat, but the setter writes them back with YYMMDDN8.
		// This matches the fifth and fourth columns of the tmb_cust_since_date entry in FIELDS.
		this.parseCustSinceDate(buffer, offset);
		this.parseCustCntryCode(buffer, offset);
		this.parseCustCity(buffer, offset);
		this.parseCustPostCode(buffer, offset);
		this.parseCustStatus(buffer, offset);
		this.parseStatusDate(buffer, offset);
		this.parseInitFlag(buffer, offset);
		this.parseXfrCustDate(buffer, offset);
		this.parseXfrCust(buffer, offset);
	}

	/**
	 * Input positions add the caller's offset, but setter positions do not. With offset 100, the
	 * year is read from input bytes 108 to 111 and written to bytes 8 to 11 of this segment's
	 * buffer.
	 */
	private void parseBusinessOpenYr(byte[] buffer, int offset) {
		byte[] field = new byte[4];
		System.arraycopy(buffer, offset + 8, field, 0, 4);
		String value = InformatCHAR.parse(field, super.encoding);
		setBusinessOpenYr(value);
	}

	private void parseBusinessType(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 12, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setBusinessType(value);
	}

	private void parseBusinessSize(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 13, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setBusinessSize(value);
	}

	private void parseCustomerStatus(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 14, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setCustomerStatus(value);
	}

	private void parseCustSinceDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 15, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setCustSinceDate(value);
	}

	private void parseCustCntryCode(byte[] buffer, int offset) {
		byte[] field = new byte[3];
		System.arraycopy(buffer, offset + 23, field, 0, 3);
		String value = InformatCHAR.parse(field, super.encoding);
		setCustCntryCode(value);
	}

	/**
	 * tmb_cust_city covers bytes 26 to 40 (26 + 15), and tmb_cust_post_code starts right after it
	 * at 41.
	 */
	private void parseCustCity(byte[] buffer, int offset) {
		byte[] field = new byte[15];
		System.arraycopy(buffer, offset + 26, field, 0, 15);
		String value = InformatCHAR.parse(field, super.encoding);
		setCustCity(value);
	}

	private void parseCustPostCode(byte[] buffer, int offset) {
		byte[] field = new byte[9];
		System.arraycopy(buffer, offset + 41, field, 0, 9);
		String value = InformatCHAR.parse(field, super.encoding);
		setCustPostCode(value);
	}

	private void parseCustStatus(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 50, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setCustStatus(value);
	}

	private void parseStatusDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 51, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setStatusDate(value);
	}

	private void parseInitFlag(byte[] buffer, int offset) {
		byte[] field = new byte[1];
		System.arraycopy(buffer, offset + 59, field, 0, 1);
		String value = InformatCHAR.parse(field, super.encoding);
		setInitFlag(value);
	}

	private void parseXfrCustDate(byte[] buffer, int offset) {
		byte[] field = new byte[8];
		System.arraycopy(buffer, offset + 60, field, 0, 8);
		Date value = InformatYYMMDD.parse(field, super.encoding);
		setXfrCustDate(value);
	}

	/**
	 * This is the last field, covering bytes 68 to 101. 68 + 34 = 102 is exactly LENGTH, so the
	 * FIELDS entries tile the segment with no gaps.
	 */
	private void parseXfrCust(byte[] buffer, int offset) {
		byte[] field = new byte[34];
		System.arraycopy(buffer, offset + 68, field, 0, 34);
		String value = InformatCHAR.parse(field, super.encoding);
		setXfrCust(value);
	}

	/**
	 * Writes every held value back into the buffer with the current encoding; bytes 0 to 7 are
	 * left as they are. Any field added to FIELDS also needs a setter call here, or its bytes are
	 * not rewritten.
	 */
	protected void refreshBuffer() {
		this.setBusinessOpenYr(businessOpenYr);		//tmb_business_open_yr
		this.setBusinessType(businessType);		//tmb_business_type
		this.setBusinessSize(businessSize);		//tmb_business_size
		this.setCustomerStatus(customerStatus);		//tmb_customer_status
		this.setCustSinceDate(custSinceDate);		//tmb_cust_since_date
		this.setCustCntryCode(custCntryCode);		//tmb_cust_cntry_code
		this.setCustCity(custCity);		//tmb_cust_city
		this.setCustPostCode(custPostCode);		//tmb_cust_post_code
		this.setCustStatus(custStatus);		//tmb_cust_status
		this.setStatusDate(statusDate);		//tmb_status_date
		this.setInitFlag(initFlag);		//tmb_init_flag
		this.setXfrCustDate(xfrCustDate);		//tmb_xfr_cust_date
		this.setXfrCust(xfrCust);		//tmb_xfr_cust
	}

	@Override
	protected int getSortOrder() {
		// The sort position follows the index of the TMB entry in Transaction.SEGMENT_TYPES, so
		// reordering that enum moves this segment.
		return Transaction.SEGMENT_TYPES.TMB.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TMB;
	}

	/**
	 * Returns the value of the Business Open Yr field.
	 * @return (Character [4]) businessOpenYr
	 */
	public String getBusinessOpenYr() {
		return businessOpenYr;
	}

	/**
	 * Sets the value of the Business Open Yr field.
	 * @param businessOpenYr
	 */
	public void setBusinessOpenYr(String businessOpenYr) {
		// The value is stored before formatting, so the getter already returns it even if
		// formatting or the copy below throws.
		this.businessOpenYr = businessOpenYr;
		// The formatted bytes come from the getter, not the parameter, so a subclass overriding
		// getBusinessOpenYr changes what is written.
		byte[] buf = FormatCHAR.format(getBusinessOpenYr(), 4, super.encoding);
		// Exactly 4 bytes are copied into positions 8 to 11. A longer formatted result is cut to 4
		// bytes, and a shorter one makes arraycopy throw.
		System.arraycopy(buf, 0, this.buffer, 8, 4);
	}

	/**
	 * Returns the value of the Business Type field.
	 * @return (Character [1]) businessType
	 */
	public String getBusinessType() {
		return businessType;
	}

	/**
	 * Sets the value of the Business Type field.
	 * @param businessType
	 */
	public void setBusinessType(String businessType) {
		this.businessType = businessType;
		byte[] buf = FormatCHAR.format(getBusinessType(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 12, 1);
	}

	/**
	 * Returns the value of the Business Size field.
	 * @return (Character [1]) businessSize
	 */
	public String getBusinessSize() {
		return businessSize;
	}

	/**
	 * Sets the value of the Business Size field.
	 * @param businessSize
	 */
	public void setBusinessSize(String businessSize) {
		this.businessSize = businessSize;
		byte[] buf = FormatCHAR.format(getBusinessSize(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 13, 1);
	}

	/**
	 * Returns the value of the Customer Status field.
	 * @return (Character [1]) customerStatus
	 */
	public String getCustomerStatus() {
		return customerStatus;
	}

	/**
	 * Sets the value of the Customer Status field.
	 * @param customerStatus
	 */
	public void setCustomerStatus(String customerStatus) {
		this.customerStatus = customerStatus;
		byte[] buf = FormatCHAR.format(getCustomerStatus(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 14, 1);
	}

	/**
	 * Returns the value of the Cust Since Date field.
	 * @return (Date [8]) custSinceDate
	 */
	public Date getCustSinceDate() {
		// Returns the held Date object itself. Changing it in place does not update the buffer
		// until setCustSinceDate or refreshBuffer runs.
		return custSinceDate;
	}

	/**
	 * Sets the value of the Cust Since Date field.
	 * @param custSinceDate
	 */
	public void setCustSinceDate(Date custSinceDate) {
		this.custSinceDate = custSinceDate;
		byte[] buf = FormatYYMMDDN.format(getCustSinceDate(), 8, super.encoding);
		// Writes 8 bytes at positions 15 to 22, the same width the informat reads during parsing.
		System.arraycopy(buf, 0, this.buffer, 15, 8);
	}

	/**
	 * Returns the value of the Cust Cntry Code field.
	 * @return (Character [3]) custCntryCode
	 */
	public String getCustCntryCode() {
		return custCntryCode;
	}

	/**
	 * Sets the value of the Cust Cntry Code field.
	 * @param custCntryCode
	 */
	public void setCustCntryCode(String custCntryCode) {
		this.custCntryCode = custCntryCode;
		byte[] buf = FormatCHAR.format(getCustCntryCode(), 3, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 23, 3);
	}

	/**
	 * Returns the value of the Cust City field.
	 * @return (Character [15]) custCity
	 */
	public String getCustCity() {
		return custCity;
	}

	/**
	 * Sets the value of the Cust City field.
	 * @param custCity
	 */
	public void setCustCity(String custCity) {
		this.custCity = custCity;
		byte[] buf = FormatCHAR.format(getCustCity(), 15, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 26, 15);
	}

	/**
	 * Returns the value of the Cust Post Code field.
	 * @return (Character [9]) custPostCode
	 */
	public String getCustPostCode() {
		return custPostCode;
	}

	/**
	 * Sets the value of the Cust Post Code field.
	 * @param custPostCode
	 */
	public void setCustPostCode(String custPostCode) {
		this.custPostCode = custPostCode;
		byte[] buf = FormatCHAR.format(getCustPostCode(), 9, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 41, 9);
	}

	/**
	 * Returns the value of the Cust Status field.
	 * @return (Character [1]) custStatus
	 */
	public String getCustStatus() {
		return custStatus;
	}

	/**
	 * Sets the value of the Cust Status field.
	 * @param custStatus
	 */
	public void setCustStatus(String custStatus) {
		this.custStatus = custStatus;
		byte[] buf = FormatCHAR.format(getCustStatus(), 1, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 50, 1);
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
		System.arraycopy(buf, 0, this.buffer, 51, 8);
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
		System.arraycopy(buf, 0, this.buffer, 59, 1);
	}

	/**
	 * Returns the value of the Xfr Cust Date field.
	 * @return (Date [8]) xfrCustDate
	 */
	public Date getXfrCustDate() {
		return xfrCustDate;
	}

	/**
	 * Sets the value of the Xfr Cust Date field.
	 * @param xfrCustDate
	 */
	public void setXfrCustDate(Date xfrCustDate) {
		this.xfrCustDate = xfrCustDate;
		byte[] buf = FormatYYMMDDN.format(getXfrCustDate(), 8, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 60, 8);
	}

	/**
	 * Returns the value of the Xfr Cust field.
	 * @return (Character [34]) xfrCust
	 */
	public String getXfrCust() {
		return xfrCust;
	}

	/**
	 * Sets the value of the Xfr Cust field.
	 * @param xfrCust
	 */
	public void setXfrCust(String xfrCust) {
		this.xfrCust = xfrCust;
		byte[] buf = FormatCHAR.format(getXfrCust(), 34, super.encoding);
		System.arraycopy(buf, 0, this.buffer, 68, 34);
	}

}
