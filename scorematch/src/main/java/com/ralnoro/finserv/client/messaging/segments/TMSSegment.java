package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

/**
 * <p>
 * Utility class for the TMS segment
 * 
 */
public class TMSSegment extends Segment {

	/**
	 * The acronym for the TMS segment
	 */
	public static final String ACRONYM = "TMS";
	/**
	 * The segment id/version for the TMS segment
	 */
	public static final String ID_VERSION = "01508402";
	/**
	 * The length of the TMS segment
	 */
	public static final int LENGTH = 143;
	
	/**
	 * The parsing information for the TMS segment
	 * @see com.ralnoro.finserv.client.messaging.Segment
	 */
	public final static String[] FIELDS = {
	  "0,8,tms_seg_id_version,$CHAR8.,$CHAR8."
	  ,"8,8,tms_orig_date,YYMMDDN8.,YYMMDD8."
	  ,"16,1,tms_type,$CHAR1.,$CHAR1."
	  ,"17,3,tms_client_acct_type,$CHAR3.,$CHAR3."
	  ,"20,1,tms_status,$CHAR1.,$CHAR1."
	  ,"21,8,tms_status_date,YYMMDDN8.,YYMMDD8."
	  ,"29,3,tms_term,Z3.,F3."
	  ,"32,8,tms_mat_date,YYMMDDN8.,YYMMDD8."
	  ,"40,1,tms_pmt_sch,$CHAR1.,$CHAR1."
	  ,"41,22,tms_pmt_amt,E22.,E22."
	  ,"63,22,tms_org_amt,E22.,E22."
	  ,"85,3,tms_org_ltv,Z3.,F3."
	  ,"88,1,tms_init_flag,$CHAR1.,$CHAR1."
	  ,"89,8,tms_xfr_acct_date,YYMMDDN8.,YYMMDD8."
	  ,"97,34,tms_xfr_acct,$CHAR34.,$CHAR34."
	  ,"131,12,tms_pmt_hist,$CHAR12.,$CHAR12."
	};

	/**
	 * Class Properties
	 */
	 
	private Date origDate;
	private String type;
	private String clientAcctType;
	private String status;
	private Date statusDate;
	private Long term;
	private Date matDate;
	private String pmtSch;
	private Double pmtAmt;
	private Double orgAmt;
	private Long orgLtv;
	private String initFlag;
	private Date xfrAcctDate;
	private String xfrAcct;
	private String pmtHist;

	/**
	 * {@inheritDoc}
	 */
	public TMSSegment() {
		// The no-argument form encodes every field as ASCII.
		this(Encoding.ASCII);
		
	}
	
	/**
	 * {@inheritDoc}
	 * @param encoding the encoding for fields generated from this segment
	 */
	public TMSSegment(Encoding encoding) {
		// ID_VERSION, ACRONYM and LENGTH go to the superclass. LENGTH 143 equals the offset of the
		// last field (131) plus its width (12).
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
		
	}

	/**
	 * {@inheritDoc}
	 * @param buffer the input buffer to parse from
	 * @param encoding the encoding to use when parsing fields
	 */
	public TMSSegment(byte[] buffer, Encoding encoding) {
		// Parses from the start of the array, so the array must hold at least 143 bytes.
		this(buffer, 0, encoding);
	}

	/**
	 * {@inheritDoc}
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 * @param encoding the encoding to use when parsing fields
	 */
	public TMSSegment(byte[] buffer, int offset, Encoding encoding) {
		// Runs the encoding constructor first. Each parser below then decodes with that encoding,
		// and its setter writes into this segment's own buffer. The input array must hold at least
		// offset + 143 bytes. Otherwise System.arraycopy throws IndexOutOfBoundsException in the
		// first parser whose field runs past the end.
		this(encoding);
		
			// Input bytes 0..7, the id/version, are never read; only the fifteen data fields are
			// parsed. Each parser reads a disjoint byte range, so their order does not change the
			// result.
			parseOrigDate(buffer, offset);
			parseType(buffer, offset);
			parseClientAcctType(buffer, offset);
			parseStatus(buffer, offset);
			parseStatusDate(buffer, offset);
			parseTerm(buffer, offset);
			parseMatDate(buffer, offset);
			parsePmtSch(buffer, offset);
			parsePmtAmt(buffer, offset);
			parseOrgAmt(buffer, offset);
			parseOrgLtv(buffer, offset);
			parseInitFlag(buffer, offset);
			parseXfrAcctDate(buffer, offset);
			parseXfrAcct(buffer, offset);
			parsePmtHist(buffer, offset);
	}
	
	/**
	 * Parser for the origDate property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseOrigDate(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[8];
		// Reads are offset-relative, but the setter writes at fixed position 8 of this segment's
		// buffer. With offset 100, the date is read from input bytes 108..115 and stored at bytes
		// 8..15.
		System.arraycopy(buffer, offset + 8, chunk, 0, 8);
		// parse the field
		java.sql.Date parsedValue = InformatYYMMDD.parse(chunk, encoding);
		setOrigDate(parsedValue);
		}
	/**
	 * Parser for the type property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseType(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 16, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setType(parsedValue);
		}
	/**
	 * Parser for the clientAcctType property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseClientAcctType(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[3];
		System.arraycopy(buffer, offset + 17, chunk, 0, 3);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setClientAcctType(parsedValue);
		}
	/**
	 * Parser for the status property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseStatus(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 20, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setStatus(parsedValue);
		}
	/**
	 * Parser for the statusDate property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseStatusDate(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[8];
		System.arraycopy(buffer, offset + 21, chunk, 0, 8);
		// parse the field
		java.sql.Date parsedValue = InformatYYMMDD.parse(chunk, encoding);
		setStatusDate(parsedValue);
		}
	/**
	 * Parser for the term property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseTerm(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[3];
		System.arraycopy(buffer, offset + 29, chunk, 0, 3);
		// parse the field
		Double parsedValue = InformatF.parse(chunk, encoding);
		// A null from InformatF stays null. Otherwise the Double is truncated toward zero, so 12.9
		// becomes 12 and -3.7 becomes -3.
		setTerm(parsedValue == null ? null : Long.valueOf(parsedValue.longValue()));
		}
	/**
	 * Parser for the matDate property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseMatDate(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[8];
		System.arraycopy(buffer, offset + 32, chunk, 0, 8);
		// parse the field
		java.sql.Date parsedValue = InformatYYMMDD.parse(chunk, encoding);
		setMatDate(parsedValue);
		}
	/**
	 * Parser for the pmtSch property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parsePmtSch(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 40, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setPmtSch(parsedValue);
		}
	/**
	 * Parser for the pmtAmt property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parsePmtAmt(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[22];
		// Chunk widths and positions must agree with FIELDS. This amount spans bytes 41..62, and
		// the next field starts at 63.
		System.arraycopy(buffer, offset + 41, chunk, 0, 22);
		// parse the field
		Double parsedValue = InformatE.parse(chunk, encoding);
		setPmtAmt(parsedValue);
		}
	/**
	 * Parser for the orgAmt property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseOrgAmt(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[22];
		System.arraycopy(buffer, offset + 63, chunk, 0, 22);
		// parse the field
		Double parsedValue = InformatE.parse(chunk, encoding);
		setOrgAmt(parsedValue);
		}
	/**
	 * Parser for the orgLtv property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseOrgLtv(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[3];
		System.arraycopy(buffer, offset + 85, chunk, 0, 3);
		// parse the field
		Double parsedValue = InformatF.parse(chunk, encoding);
		// Uses the same conversion as term: null stays null and any fraction is truncated.
		setOrgLtv(parsedValue == null ? null : Long.valueOf(parsedValue.longValue()));
		}
	/**
	 * Parser for the initFlag property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseInitFlag(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[1];
		System.arraycopy(buffer, offset + 88, chunk, 0, 1);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setInitFlag(parsedValue);
		}
	/**
	 * Parser for the xfrAcctDate property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseXfrAcctDate(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[8];
		System.arraycopy(buffer, offset + 89, chunk, 0, 8);
		// parse the field
		java.sql.Date parsedValue = InformatYYMMDD.parse(chunk, encoding);
		setXfrAcctDate(parsedValue);
		}
	/**
	 * Parser for the xfrAcct property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parseXfrAcct(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[34];
		System.arraycopy(buffer, offset + 97, chunk, 0, 34);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setXfrAcct(parsedValue);
		}
	/**
	 * Parser for the pmtHist property
	 * @param buffer the input buffer to parse from
	 * @param offset the offset within the buffer to begin parsing
	 */
	private void parsePmtHist(byte[] buffer, int offset) {
		// read off a chunk
		byte[] chunk = new byte[12];
		System.arraycopy(buffer, offset + 131, chunk, 0, 12);
		// parse the field
		String parsedValue = InformatCHAR.parse(chunk, encoding);
		setPmtHist(parsedValue);
		}
	
	/**
	 * {@inheritDoc}
	 */
	protected void refreshBuffer() {
		// Re-encodes every property with the current encoding, in field order. Id/version bytes
		// 0..7 are left as they are.
		setOrigDate(origDate);
		setType(type);
		setClientAcctType(clientAcctType);
		setStatus(status);
		setStatusDate(statusDate);
		setTerm(term);
		setMatDate(matDate);
		setPmtSch(pmtSch);
		setPmtAmt(pmtAmt);
		setOrgAmt(orgAmt);
		setOrgLtv(orgLtv);
		setInitFlag(initFlag);
		setXfrAcctDate(xfrAcctDate);
		setXfrAcct(xfrAcct);
		setPmtHist(pmtHist);
	}
	
	/**
	 * Returns orig date
	 * @return the origDate of time 
 	 */
	public Date getOrigDate() {
		// Returns the stored Date object itself. Changing it in place does not update the buffer
		// until the setter or refreshBuffer runs again.
		return origDate;
	}

	/**
	 * Sets the origDate value
	 * @param origDate the new value for the origDate 
	 */
	public void setOrigDate(Date origDate) {
		// The property changes before formatting. If formatting or copying throws, the property
		// and the buffer bytes disagree.
		this.origDate = origDate;
		byte[] fmt = FormatYYMMDDN.format(getOrigDate(), 8, encoding);
		// Only the first 8 bytes of the formatted array are copied. A shorter array makes
		// System.arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(fmt, 0, buffer, 8, 8);
	}

	/**
	 * Returns type
	 * @return the type of String 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type value
	 * @param type the new value for the type 
	 */
	public void setType(String type) {
		this.type = type;
		byte[] fmt = FormatCHAR.format(getType(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 16, 1);
	}

	/**
	 * Returns client acct type
	 * @return the clientAcctType of String 
	 */
	public String getClientAcctType() {
		return clientAcctType;
	}

	/**
	 * Sets the clientAcctType value
	 * @param clientAcctType the new value for the clientAcctType 
	 */
	public void setClientAcctType(String clientAcctType) {
		this.clientAcctType = clientAcctType;
		byte[] fmt = FormatCHAR.format(getClientAcctType(), 3, encoding);
		System.arraycopy(fmt, 0, buffer, 17, 3);
	}

	/**
	 * Returns status
	 * @return the status of String 
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status value
	 * @param status the new value for the status 
	 */
	public void setStatus(String status) {
		this.status = status;
		byte[] fmt = FormatCHAR.format(getStatus(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 20, 1);
	}

	/**
	 * Returns status date
	 * @return the statusDate of time 
	 */
	public Date getStatusDate() {
		return statusDate;
	}

	/**
	 * Sets the statusDate value
	 * @param statusDate the new value for the statusDate 
	 */
	public void setStatusDate(Date statusDate) {
		this.statusDate = statusDate;
		byte[] fmt = FormatYYMMDDN.format(getStatusDate(), 8, encoding);
		System.arraycopy(fmt, 0, buffer, 21, 8);
	}

	/**
	 * Returns term
	 * @return the term of Long 
	 */
	public Long getTerm() {
		return term;
	}

	/**
	 * Sets the term value
	 * @param term the new value for the term 
	 */
	public void setTerm(Long term) {
		this.term = term;
		// Term occupies the 3 bytes 29..31, and any FormatZ output beyond 3 bytes is dropped.
		byte[] fmt = FormatZ.format(getTerm(), 3, encoding);
		System.arraycopy(fmt, 0, buffer, 29, 3);
	}

	/**
	 * Returns mat date
	 * @return the matDate of time 
	 */
	public Date getMatDate() {
		return matDate;
	}

	/**
	 * Sets the matDate value
	 * @param matDate the new value for the matDate 
	 */
	public void setMatDate(Date matDate) {
		this.matDate = matDate;
		byte[] fmt = FormatYYMMDDN.format(getMatDate(), 8, encoding);
		System.arraycopy(fmt, 0, buffer, 32, 8);
	}

	/**
	 * Returns pmt sch
	 * @return the pmtSch of String 
	 */
	public String getPmtSch() {
		return pmtSch;
	}

	/**
	 * Sets the pmtSch value
	 * @param pmtSch the new value for the pmtSch 
	 */
	public void setPmtSch(String pmtSch) {
		this.pmtSch = pmtSch;
		byte[] fmt = FormatCHAR.format(getPmtSch(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 40, 1);
	}

	/**
	 * Returns pmt amt
	 * @return the pmtAmt of Double 
	 */
	public Double getPmtAmt() {
		return pmtAmt;
	}

	/**
	 * Sets the pmtAmt value
	 * @param pmtAmt the new value for the pmtAmt 
	 */
	public void setPmtAmt(Double pmtAmt) {
		this.pmtAmt = pmtAmt;
		byte[] fmt = FormatE.format(getPmtAmt(), 22, encoding);
		System.arraycopy(fmt, 0, buffer, 41, 22);
	}

	/**
	 * Returns org amt
	 * @return the orgAmt of Double 
	 */
	public Double getOrgAmt() {
		return orgAmt;
	}

	/**
	 * Sets the orgAmt value
	 * @param orgAmt the new value for the orgAmt 
	 */
	public void setOrgAmt(Double orgAmt) {
		this.orgAmt = orgAmt;
		byte[] fmt = FormatE.format(getOrgAmt(), 22, encoding);
		System.arraycopy(fmt, 0, buffer, 63, 22);
	}

	/**
	 * Returns org ltv
	 * @return the orgLtv of Long 
	 */
	public Long getOrgLtv() {
		return orgLtv;
	}

	/**
	 * Sets the orgLtv value
	 * @param orgLtv the new value for the orgLtv 
	 */
	public void setOrgLtv(Long orgLtv) {
		this.orgLtv = orgLtv;
		// orgLtv occupies the 3 bytes 85..87, and any FormatZ output beyond 3 bytes is dropped.
		byte[] fmt = FormatZ.format(getOrgLtv(), 3, encoding);
		System.arraycopy(fmt, 0, buffer, 85, 3);
	}

	/**
	 * Returns init flag
	 * @return the initFlag of String 
	 */
	public String getInitFlag() {
		return initFlag;
	}

	/**
	 * Sets the initFlag value
	 * @param initFlag the new value for the initFlag 
	 */
	public void setInitFlag(String initFlag) {
		this.initFlag = initFlag;
		byte[] fmt = FormatCHAR.format(getInitFlag(), 1, encoding);
		System.arraycopy(fmt, 0, buffer, 88, 1);
	}

	/**
	 * Returns xfr acct date
	 * @return the xfrAcctDate of time 
	 */
	public Date getXfrAcctDate() {
		return xfrAcctDate;
	}

	/**
	 * Sets the xfrAcctDate value
	 * @param xfrAcctDate the new value for the xfrAcctDate 
	 */
	public void setXfrAcctDate(Date xfrAcctDate) {
		this.xfrAcctDate = xfrAcctDate;
		byte[] fmt = FormatYYMMDDN.format(getXfrAcctDate(), 8, encoding);
		System.arraycopy(fmt, 0, buffer, 89, 8);
	}

	/**
	 * Returns xfr acct
	 * @return the xfrAcct of String 
	 */
	public String getXfrAcct() {
		return xfrAcct;
	}

	/**
	 * Sets the xfrAcct value
	 * @param xfrAcct the new value for the xfrAcct 
	 */
	public void setXfrAcct(String xfrAcct) {
		this.xfrAcct = xfrAcct;
		byte[] fmt = FormatCHAR.format(getXfrAcct(), 34, encoding);
		// The account spans bytes 97..130, and only the first 34 formatted bytes are kept.
		System.arraycopy(fmt, 0, buffer, 97, 34);
	}

	/**
	 * Returns pmt hist
	 * @return the pmtHist of String 
	 */
	public String getPmtHist() {
		return pmtHist;
	}

	/**
	 * Sets the pmtHist value
	 * @param pmtHist the new value for the pmtHist 
	 */
	public void setPmtHist(String pmtHist) {
		this.pmtHist = pmtHist;
		byte[] fmt = FormatCHAR.format(getPmtHist(), 12, encoding);
		// Last field, bytes 131..142, ending exactly at LENGTH 143.
		System.arraycopy(fmt, 0, buffer, 131, 12);
	}


	/**
	 * {@inheritDoc}
	 */
	protected int getSortOrder() {
		// The sort key comes from the same SEGMENT_TYPES constant that getSegmentType returns, so
		// the two stay consistent.
		return Transaction.SEGMENT_TYPES.TMS.getIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TMS;
	}

	
}
