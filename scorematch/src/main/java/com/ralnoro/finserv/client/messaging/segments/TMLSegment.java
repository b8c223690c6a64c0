/*
 * Maps a fixed-width 116-byte record onto eleven typed fields: dates, a Double amount, a Long
 * percentage and character fields. The parsing constructors build an empty segment through
 * Segment. Each parse method then copies a fixed slice starting at offset plus its position,
 * decodes it with an informat and passes the value to its setter. Each setter caches the value and
 * re-encodes it into this.buffer at the same position without the offset, so after construction
 * the buffer holds formatter output rather than the raw input. refreshBuffer reruns all the
 * setters to rebuild the buffer from the cached values.
 */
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

public class TMLSegment extends Segment
{

  /**
   * Passed to the Segment constructor together with ACRONYM and LENGTH. The 8-byte slot at offset
   * 0 that FIELDS lists is not written by any setter here.
   */
  public static final String ID_VERSION = "01508502";
  public static final String ACRONYM = "TML";
  /**
   * The final slot, pmtHist, covers positions 104 to 115, so 104 + 12 = 116. An input shorter than
   * offset + 116 makes a copy throw IndexOutOfBoundsException.
   */
  public static final int LENGTH = 116;

  // vars
  private Date openDate;
  private Double locAmt;
  private Date expDate;
  private String clientAcctType;
  private String status;
  private Date statusDate;
  /**
   * Held as a Long although it is parsed as a Double. parseUtilPct truncates the parsed value, and
   * setUtilPct formats it with FormatZ into 3 bytes.
   */
  private Long utilPct;
  private String initFlag;
  private Date xfrAcctDate;
  private String xfrAcct;
  private String pmtHist;

  public TMLSegment()
  {
    this(Encoding.ASCII);
  }

  public TMLSegment(Encoding encoding)
  {
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  public TMLSegment(byte[] buffer, Encoding encoding)
  {
    this(buffer, 0, encoding);
  }

  public TMLSegment(byte[] buffer, int offset, Encoding encoding)
  {
    // Creates the empty segment so that encoding and this.buffer are ready before the parse calls
    // use them.
    this(encoding);
    // The eleven slots are disjoint, so the order of these calls doesn't affect the result. Input
    // bytes offset to offset+7 are skipped.
    parseOpenDate(buffer, offset);
    parseLocAmt(buffer, offset);
    parseExpDate(buffer, offset);
    parseClientAcctType(buffer, offset);
    parseStatus(buffer, offset);
    parseStatusDate(buffer, offset);
    parseUtilPct(buffer, offset);
    parseInitFlag(buffer, offset);
    parseXfrAcctDate(buffer, offset);
    parseXfrAcct(buffer, offset);
    parsePmtHist(buffer, offset);
  }

  private void parseOpenDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    // For example, with offset 20 this copies input indices 28 to 35, while setOpenDate writes
    // buffer positions 8 to 15.
    System.arraycopy(buffer, 8 + offset, field, 0, 8);
    Date value = com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD.parse(field, encoding);
    setOpenDate(value);
  }

  private void parseLocAmt(byte[] buffer, int offset)
  {
    byte[] field = new byte[22];
    System.arraycopy(buffer, 16 + offset, field, 0, 22);
    // The E informat yields a Double from the 22 bytes at offset+16 to offset+37.
    Double value = com.ralnoro.finserv.client.messaging.informats.InformatE.parse(field, encoding);
    setLocAmt(value);
  }

  private void parseExpDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    System.arraycopy(buffer, 38 + offset, field, 0, 8);
    Date value = InformatYYMMDD.parse(field, encoding);
    setExpDate(value);
  }

  private void parseClientAcctType(byte[] buffer, int offset)
  {
    byte[] field = new byte[3];
    System.arraycopy(buffer, 46 + offset, field, 0, 3);
    String value = InformatCHAR.parse(field, encoding);
    setClientAcctType(value);
  }

  private void parseStatus(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    System.arraycopy(buffer, 49 + offset, field, 0, 1);
    String value = InformatCHAR.parse(field, encoding);
    setStatus(value);
  }

  private void parseStatusDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    System.arraycopy(buffer, 50 + offset, field, 0, 8);
    Date value = InformatYYMMDD.parse(field, encoding);
    setStatusDate(value);
  }

  private void parseUtilPct(byte[] buffer, int offset)
  {
    byte[] field = new byte[3];
    System.arraycopy(buffer, 58 + offset, field, 0, 3);
    // InformatF decodes the 3 bytes at offset+58 to offset+60 as a Double.
    Double value = InformatF.parse(field, encoding);
    // longValue truncates toward zero, so 42.7 becomes 42 and -3.5 becomes -3. A null result is
    // passed on as null instead of being unboxed, which would throw NullPointerException.
    setUtilPct(value == null ? null : value.longValue());
  }

  private void parseInitFlag(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    System.arraycopy(buffer, 61 + offset, field, 0, 1);
    String value = InformatCHAR.parse(field, encoding);
    setInitFlag(value);
  }

  private void parseXfrAcctDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    System.arraycopy(buffer, 62 + offset, field, 0, 8);
    Date value = InformatYYMMDD.parse(field, encoding);
    setXfrAcctDate(value);
  }

  private void parseXfrAcct(byte[] buffer, int offset)
  {
    byte[] field = new byte[34];
    System.arraycopy(buffer, 70 + offset, field, 0, 34);
    String value = InformatCHAR.parse(field, encoding);
    setXfrAcct(value);
  }

  private void parsePmtHist(byte[] buffer, int offset)
  {
    byte[] field = new byte[12];
    // Reads the last slot, offset+104 to offset+115, the highest input index the constructor
    // touches.
    System.arraycopy(buffer, 104 + offset, field, 0, 12);
    String value = InformatCHAR.parse(field, encoding);
    setPmtHist(value);
  }

  @Override
  protected void refreshBuffer()
  {
    // Re-encodes all eleven slots from the cached fields with the current encoding; fields that
    // were never set go to their formatter as null.
    setOpenDate(this.openDate);
    setLocAmt(this.locAmt);
    setExpDate(this.expDate);
    setClientAcctType(this.clientAcctType);
    setStatus(this.status);
    setStatusDate(this.statusDate);
    setUtilPct(this.utilPct);
    setInitFlag(this.initFlag);
    setXfrAcctDate(this.xfrAcctDate);
    setXfrAcct(this.xfrAcct);
    setPmtHist(this.pmtHist);
  }

  // getters

  // YYMMDD(8)
  public Date getOpenDate()
  {
    return openDate;
  }

  // E(22)
  public Double getLocAmt()
  {
    return locAmt;
  }

  // YYMMDD(8)
  public Date getExpDate()
  {
    return expDate;
  }

  // CHAR(3)
  public String getClientAcctType()
  {
    return clientAcctType;
  }

  // CHAR(1)
  public String getStatus()
  {
    return status;
  }

  // YYMMDD(8)
  public Date getStatusDate()
  {
    return statusDate;
  }

  // Z(3)
  public Long getUtilPct()
  {
    return utilPct;
  }

  // CHAR(1)
  public String getInitFlag()
  {
    return initFlag;
  }

  // YYMMDD(8)
  public Date getXfrAcctDate()
  {
    return xfrAcctDate;
  }

  // CHAR(34)
  public String getXfrAcct()
  {
    return xfrAcct;
  }

  // CHAR(12)
  public String getPmtHist()
  {
    return pmtHist;
  }

  // setters

  // YYMMDD(8)
  public void setOpenDate(Date value)
  {
    // The value is stored first because the format call reads it back through getOpenDate.
    this.openDate = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN.format(this.getOpenDate(), 8, this.encoding);
    // Copies exactly 8 formatted bytes into positions 8 to 15. A shorter array from the formatter
    // makes arraycopy throw.
    System.arraycopy(field, 0, this.buffer, 8, 8);
  }

  // E(22)
  public void setLocAmt(Double value)
  {
    this.locAmt = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatE.format(this.getLocAmt(), 22, this.encoding);
    // Fills positions 16 to 37.
    System.arraycopy(field, 0, this.buffer, 16, 22);
  }

  // YYMMDD(8)
  public void setExpDate(Date value)
  {
    this.expDate = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN.format(this.getExpDate(), 8, this.encoding);
    System.arraycopy(field, 0, this.buffer, 38, 8);
  }

  // CHAR(3)
  public void setClientAcctType(String value)
  {
    this.clientAcctType = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getClientAcctType(), 3, this.encoding);
    System.arraycopy(field, 0, this.buffer, 46, 3);
  }

  // CHAR(1)
  public void setStatus(String value)
  {
    this.status = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getStatus(), 1, this.encoding);
    System.arraycopy(field, 0, this.buffer, 49, 1);
  }

  // YYMMDD(8)
  public void setStatusDate(Date value)
  {
    this.statusDate = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN.format(this.getStatusDate(), 8, this.encoding);
    System.arraycopy(field, 0, this.buffer, 50, 8);
  }

  // Z(3)
  public void setUtilPct(Long value)
  {
    this.utilPct = value;
    // FormatZ writes the Long into 3 bytes at positions 58 to 60. Reading the slot goes through
    // InformatF instead, the Z3./F3. pairing that FIELDS records.
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatZ.format(this.getUtilPct(), 3, this.encoding);
    System.arraycopy(field, 0, this.buffer, 58, 3);
  }

  // CHAR(1)
  public void setInitFlag(String value)
  {
    this.initFlag = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getInitFlag(), 1, this.encoding);
    System.arraycopy(field, 0, this.buffer, 61, 1);
  }

  // YYMMDD(8)
  public void setXfrAcctDate(Date value)
  {
    this.xfrAcctDate = value;
    byte[] field = FormatYYMMDDN.format(this.getXfrAcctDate(), 8, this.encoding);
    System.arraycopy(field, 0, this.buffer, 62, 8);
  }

  // CHAR(34)
  public void setXfrAcct(String value)
  {
    this.xfrAcct = value;
    byte[] field = FormatCHAR.format(this.getXfrAcct(), 34, this.encoding);
    // Fills positions 70 to 103, the widest slot in this record.
    System.arraycopy(field, 0, this.buffer, 70, 34);
  }

  // CHAR(12)
  public void setPmtHist(String value)
  {
    this.pmtHist = value;
    byte[] field = FormatCHAR.format(this.getPmtHist(), 12, this.encoding);
    // Fills positions 104 to 115, ending exactly at LENGTH.
    System.arraycopy(field, 0, this.buffer, 104, 12);
  }

  @Override
  protected int getSortOrder()
  {
    // The index comes from Transaction.SEGMENT_TYPES.TML, so the ordering is defined in that enum
    // rather than here.
    return Transaction.SEGMENT_TYPES.TML.getIndex();
  }

  @Override
  public com.ralnoro.finserv.client.messaging.Transaction.SEGMENT_TYPES getSegmentType()
  {
    // Returns the same constant that getSortOrder takes its index from.
    return Transaction.SEGMENT_TYPES.TML;
  }


  /**
   * Meta data for each field in the segment.
   * <pre>
   * Format:
   * offset,length,name,format,informat
   * </pre>
   */
  public static final String[] FIELDS = {
    "0,8,tml_seg_id_version,$CHAR8.,$CHAR8.",
    "8,8,tml_open_date,YYMMDDN8.,YYMMDD8.",
    "16,22,tml_loc_amt,E22.,E22.",
    "38,8,tml_exp_date,YYMMDDN8.,YYMMDD8.",
    "46,3,tml_client_acct_type,$CHAR3.,$CHAR3.",
    "49,1,tml_status,$CHAR1.,$CHAR1.",
    "50,8,tml_status_date,YYMMDDN8.,YYMMDD8.",
    "58,3,tml_util_pct,Z3.,F3.",
    "61,1,tml_init_flag,$CHAR1.,$CHAR1.",
    "62,8,tml_xfr_acct_date,YYMMDDN8.,YYMMDD8.",
    "70,34,tml_xfr_acct,$CHAR34.,$CHAR34.",
    "104,12,tml_pmt_hist,$CHAR12.,$CHAR12."
  };
}
