/*
 * Maps a fixed-width 159-byte record onto sixteen typed fields, decoding them from raw bytes and
 * encoding them back into the segment's own buffer. The byte-array constructors first build an
 * empty segment through the Segment superclass. Each parse method then copies one slice of the
 * input, starting at offset plus a fixed position, decodes it with an informat class and hands the
 * result to the matching setter. Every setter keeps the typed value and re-encodes it with a
 * format class into this.buffer at the same fixed position, so the cached fields and the buffer
 * stay in step after each call. refreshBuffer replays all the setters to rewrite the buffer from
 * the cached values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;

public class TMISegment extends Segment
{

  /**
   * Passed with ACRONYM and LENGTH to the Segment constructor. It is eight characters long,
   * matching the 8-byte slot FIELDS lists at offset 0, which none of this class's parse methods or
   * setters touch.
   */
  public static final String ID_VERSION = "01508002";
  public static final String ACRONYM = "TMI";
  /**
   * Total bytes in the record: the last slot, staffInd, sits at offset 158 with length 1, so 158 +
   * 1 = 159. An input buffer shorter than offset + 159 makes one of the parse copies throw
   * IndexOutOfBoundsException.
   */
  public static final int LENGTH = 159;

  // vars
  private String dob;
  /**
   * Each of these fields caches the decoded value of one slot and is assigned only in its setter,
   * which also rewrites the slot. A direct assignment anywhere else would leave this.buffer stale
   * until refreshBuffer runs.
   */
  private String empType;
  /**
   * Boxed, so it can hold null; setCustIncome hands it to FormatE.format unchanged.
   */
  private Double custIncome;
  private String custStatus;
  private Date statusDate;
  private String initFlag;
  private Date custSinceDate;
  private String custCntryCode;
  private String custCity;
  private String custPostCode;
  private String origAniCntryCode;
  private String origAni;
  private Date xfrCustDate;
  private String xfrCust;
  private String vipFlag;
  private String staffInd;

  public TMISegment()
  {
    // The encoding chosen here is the one every later parse and format call in this class uses.
    this(Encoding.ASCII);
  }

  public TMISegment(Encoding encoding)
  {
    // The superclass receives the version string, acronym and length. The setters below write into
    // this.buffer at fixed positions up to index 158.
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  public TMISegment(byte[] buffer, Encoding encoding)
  {
    // Reads a record that starts at index 0 of buffer.
    this(buffer, 0, encoding);
  }

  public TMISegment(byte[] buffer, int offset, Encoding encoding)
  {
    // Builds the empty segment first so that this.buffer and encoding exist before any setter
    // writes into them.
    this(encoding);
    // Each parse call reads its own slice of the input and writes a same-size slice of
    // this.buffer. The slices don't overlap, so the order of these sixteen calls doesn't change
    // the result. Input bytes offset to offset+7 are never read here.
    parseDob(buffer, offset);
    parseEmpType(buffer, offset);
    parseCustIncome(buffer, offset);
    parseCustStatus(buffer, offset);
    parseStatusDate(buffer, offset);
    parseInitFlag(buffer, offset);
    parseCustSinceDate(buffer, offset);
    parseCustCntryCode(buffer, offset);
    parseCustCity(buffer, offset);
    parseCustPostCode(buffer, offset);
    parseOrigAniCntryCode(buffer, offset);
    parseOrigAni(buffer, offset);
    parseXfrCustDate(buffer, offset);
    parseXfrCust(buffer, offset);
    parseVipFlag(buffer, offset);
    parseStaffInd(buffer, offset);
  }

  private void parseDob(byte[] buffer, int offset)
  {
    byte[] field = new byte[4];
    // Reads input indices offset+8 to offset+11; for example, with offset 100 it copies indices
    // 108 to 111. setDob then writes bytes 8 to 11 of this.buffer, whatever the offset was.
    System.arraycopy(buffer, 8 + offset, field, 0, 4);
    String value = com.ralnoro.finserv.client.messaging.informats.InformatCHAR.parse(field, encoding);
    setDob(value);
  }

  private void parseEmpType(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    System.arraycopy(buffer, 12 + offset, field, 0, 1);
    String value = com.ralnoro.finserv.client.messaging.informats.InformatCHAR.parse(field, encoding);
    setEmpType(value);
  }

  private void parseCustIncome(byte[] buffer, int offset)
  {
    byte[] field = new byte[22];
    System.arraycopy(buffer, 13 + offset, field, 0, 22);
    // The E informat turns the 22 bytes at offset+13 to offset+34 into a Double. setCustIncome
    // re-encodes that value with FormatE, so the bytes that land in this.buffer come from the
    // formatter, not straight from the input.
    Double value = com.ralnoro.finserv.client.messaging.informats.InformatE.parse(field, encoding);
    setCustIncome(value);
  }

  private void parseCustStatus(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    System.arraycopy(buffer, 35 + offset, field, 0, 1);
    String value = com.ralnoro.finserv.client.messaging.informats.InformatCHAR.parse(field, encoding);
    setCustStatus(value);
  }

  private void parseStatusDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    System.arraycopy(buffer, 36 + offset, field, 0, 8);
    // Dates are read with InformatYYMMDD but written by the setter with FormatYYMMDDN, the pairing
    // FIELDS records as YYMMDD8. for reading and YYMMDDN8. for writing.
    Date value = com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD.parse(field, encoding);
    setStatusDate(value);
  }

  private void parseInitFlag(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    System.arraycopy(buffer, 44 + offset, field, 0, 1);
    String value = com.ralnoro.finserv.client.messaging.informats.InformatCHAR.parse(field, encoding);
    setInitFlag(value);
  }

  private void parseCustSinceDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    System.arraycopy(buffer, 45 + offset, field, 0, 8);
    Date value = com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD.parse(field, encoding);
    setCustSinceDate(value);
  }

  private void parseCustCntryCode(byte[] buffer, int offset)
  {
    byte[] field = new byte[3];
    System.arraycopy(buffer, 53 + offset, field, 0, 3);
    // From this point the informat is called by its imported simple name; it is the same class as
    // the fully qualified calls above.
    String value = InformatCHAR.parse(field, encoding);
    setCustCntryCode(value);
  }

  private void parseCustCity(byte[] buffer, int offset)
  {
    byte[] field = new byte[15];
    System.arraycopy(buffer, 56 + offset, field, 0, 15);
    String value = InformatCHAR.parse(field, encoding);
    setCustCity(value);
  }

  private void parseCustPostCode(byte[] buffer, int offset)
  {
    byte[] field = new byte[9];
    System.arraycopy(buffer, 71 + offset, field, 0, 9);
    String value = InformatCHAR.parse(field, encoding);
    setCustPostCode(value);
  }

  private void parseOrigAniCntryCode(byte[] buffer, int offset)
  {
    byte[] field = new byte[3];
    System.arraycopy(buffer, 80 + offset, field, 0, 3);
    String value = InformatCHAR.parse(field, encoding);
    setOrigAniCntryCode(value);
  }

  private void parseOrigAni(byte[] buffer, int offset)
  {
    byte[] field = new byte[32];
    // Reads the 32 bytes at offset+83 to offset+114.
    System.arraycopy(buffer, 83 + offset, field, 0, 32);
    String value = InformatCHAR.parse(field, encoding);
    setOrigAni(value);
  }

  private void parseXfrCustDate(byte[] buffer, int offset)
  {
    byte[] field = new byte[8];
    System.arraycopy(buffer, 115 + offset, field, 0, 8);
    Date value = InformatYYMMDD.parse(field, encoding);
    setXfrCustDate(value);
  }

  private void parseXfrCust(byte[] buffer, int offset)
  {
    byte[] field = new byte[34];
    // Reads the widest slot, 34 bytes at offset+123 to offset+156.
    System.arraycopy(buffer, 123 + offset, field, 0, 34);
    String value = InformatCHAR.parse(field, encoding);
    setXfrCust(value);
  }

  private void parseVipFlag(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    System.arraycopy(buffer, 157 + offset, field, 0, 1);
    String value = InformatCHAR.parse(field, encoding);
    setVipFlag(value);
  }

  private void parseStaffInd(byte[] buffer, int offset)
  {
    byte[] field = new byte[1];
    // Index offset+158 is the highest input index the constructor reads.
    System.arraycopy(buffer, 158 + offset, field, 0, 1);
    String value = InformatCHAR.parse(field, encoding);
    setStaffInd(value);
  }

  @Override
  protected void refreshBuffer()
  {
    // Calls every setter with its own current value, which re-encodes all sixteen slots from the
    // cached fields using the current encoding. A field that was never set is passed to its format
    // call as null.
    setDob(this.dob);
    setEmpType(this.empType);
    setCustIncome(this.custIncome);
    setCustStatus(this.custStatus);
    setStatusDate(this.statusDate);
    setInitFlag(this.initFlag);
    setCustSinceDate(this.custSinceDate);
    setCustCntryCode(this.custCntryCode);
    setCustCity(this.custCity);
    setCustPostCode(this.custPostCode);
    setOrigAniCntryCode(this.origAniCntryCode);
    setOrigAni(this.origAni);
    setXfrCustDate(this.xfrCustDate);
    setXfrCust(this.xfrCust);
    setVipFlag(this.vipFlag);
    setStaffInd(this.staffInd);
  }

  // getters

  // CHAR(4)
  public String getDob()
  {
    return dob;
  }

  // CHAR(1)
  public String getEmpType()
  {
    return empType;
  }

  // E(22)
  public Double getCustIncome()
  {
    return custIncome;
  }

  // CHAR(1)
  public String getCustStatus()
  {
    return custStatus;
  }

  // YYMMDD(8)
  public Date getStatusDate()
  {
    return statusDate;
  }

  // CHAR(1)
  public String getInitFlag()
  {
    return initFlag;
  }

  // YYMMDD(8)
  public Date getCustSinceDate()
  {
    return custSinceDate;
  }

  // CHAR(3)
  public String getCustCntryCode()
  {
    return custCntryCode;
  }

  // CHAR(15)
  public String getCustCity()
  {
    return custCity;
  }

  // CHAR(9)
  public String getCustPostCode()
  {
    return custPostCode;
  }

  // CHAR(3)
  public String getOrigAniCntryCode()
  {
    return origAniCntryCode;
  }

  // CHAR(32)
  public String getOrigAni()
  {
    return origAni;
  }

  // YYMMDD(8)
  public Date getXfrCustDate()
  {
    return xfrCustDate;
  }

  // CHAR(34)
  public String getXfrCust()
  {
    return xfrCust;
  }

  // CHAR(1)
  public String getVipFlag()
  {
    return vipFlag;
  }

  // CHAR(1)
  public String getStaffInd()
  {
    return staffInd;
  }

  // setters

  // CHAR(4)
  public void setDob(String value)
  {
    // The value is stored before formatting because the format call reads it back through getDob.
    this.dob = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getDob(), 4, this.encoding);
    // Copies exactly 4 bytes of the formatted array into buffer positions 8 to 11. A shorter array
    // makes arraycopy throw, and any bytes past the fourth are dropped.
    System.arraycopy(field, 0, this.buffer, 8, 4);
  }

  // CHAR(1)
  public void setEmpType(String value)
  {
    this.empType = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getEmpType(), 1, this.encoding);
    System.arraycopy(field, 0, this.buffer, 12, 1);
  }

  // E(22)
  public void setCustIncome(Double value)
  {
    this.custIncome = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatE.format(this.getCustIncome(), 22, this.encoding);
    // Fills positions 13 to 34. The target index is fixed and ignores any offset used while
    // parsing.
    System.arraycopy(field, 0, this.buffer, 13, 22);
  }

  // CHAR(1)
  public void setCustStatus(String value)
  {
    this.custStatus = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getCustStatus(), 1, this.encoding);
    System.arraycopy(field, 0, this.buffer, 35, 1);
  }

  // YYMMDD(8)
  public void setStatusDate(Date value)
  {
    this.statusDate = value;
    // Writes with FormatYYMMDDN into positions 36 to 43, while parseStatusDate reads the same slot
    // with InformatYYMMDD.
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN.format(this.getStatusDate(), 8, this.encoding);
    System.arraycopy(field, 0, this.buffer, 36, 8);
  }

  // CHAR(1)
  public void setInitFlag(String value)
  {
    this.initFlag = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getInitFlag(), 1, this.encoding);
    System.arraycopy(field, 0, this.buffer, 44, 1);
  }

  // YYMMDD(8)
  public void setCustSinceDate(Date value)
  {
    this.custSinceDate = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN.format(this.getCustSinceDate(), 8, this.encoding);
    System.arraycopy(field, 0, this.buffer, 45, 8);
  }

  // CHAR(3)
  public void setCustCntryCode(String value)
  {
    this.custCntryCode = value;
    byte[] field = FormatCHAR.format(this.getCustCntryCode(), 3, this.encoding);
    System.arraycopy(field, 0, this.buffer, 53, 3);
  }

  // CHAR(15)
  public void setCustCity(String value)
  {
    this.custCity = value;
    byte[] field = FormatCHAR.format(this.getCustCity(), 15, this.encoding);
    System.arraycopy(field, 0, this.buffer, 56, 15);
  }

  // CHAR(9)
  public void setCustPostCode(String value)
  {
    this.custPostCode = value;
    byte[] field = FormatCHAR.format(this.getCustPostCode(), 9, this.encoding);
    System.arraycopy(field, 0, this.buffer, 71, 9);
  }

  // CHAR(3)
  public void setOrigAniCntryCode(String value)
  {
    this.origAniCntryCode = value;
    byte[] field = FormatCHAR.format(this.getOrigAniCntryCode(), 3, this.encoding);
    System.arraycopy(field, 0, this.buffer, 80, 3);
  }

  // CHAR(32)
  public void setOrigAni(String value)
  {
    this.origAni = value;
    byte[] field = FormatCHAR.format(this.getOrigAni(), 32, this.encoding);
    System.arraycopy(field, 0, this.buffer, 83, 32);
  }

  // YYMMDD(8)
  public void setXfrCustDate(Date value)
  {
    this.xfrCustDate = value;
    byte[] field = FormatYYMMDDN.format(this.getXfrCustDate(), 8, this.encoding);
    System.arraycopy(field, 0, this.buffer, 115, 8);
  }

  // CHAR(34)
  public void setXfrCust(String value)
  {
    this.xfrCust = value;
    byte[] field = FormatCHAR.format(this.getXfrCust(), 34, this.encoding);
    // Fills positions 123 to 156, the largest slot in the record.
    System.arraycopy(field, 0, this.buffer, 123, 34);
  }

  // CHAR(1)
  public void setVipFlag(String value)
  {
    this.vipFlag = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getVipFlag(), 1, this.encoding);
    System.arraycopy(field, 0, this.buffer, 157, 1);
  }

  // CHAR(1)
  public void setStaffInd(String value)
  {
    this.staffInd = value;
    byte[] field = com.ralnoro.finserv.client.messaging.formats.FormatCHAR.format(this.getStaffInd(), 1, this.encoding);
    // Fills index 158, the last byte of the 159-byte record.
    System.arraycopy(field, 0, this.buffer, 158, 1);
  }

  @Override
  protected int getSortOrder()
  {
    // The value comes from the TMI constant's getIndex(), so the ordering is defined in
    // Transaction.SEGMENT_TYPES rather than here.
    return Transaction.SEGMENT_TYPES.TMI.getIndex();
  }

  @Override
  public com.ralnoro.finserv.client.messaging.Transaction.SEGMENT_TYPES getSegmentType()
  {
    // Returns the same constant that getSortOrder takes its index from.
    return Transaction.SEGMENT_TYPES.TMI;
  }


  /**
   * Meta data for each field in the segment.
   * <pre>
   * Format:
   * offset,length,name,format,informat
   * </pre>
   */
  public static final String[] FIELDS = {
    "0,8,tmi_seg_id_version,$CHAR8.,$CHAR8.",
    "8,4,tmi_dob,$CHAR4.,$CHAR4.",
    "12,1,tmi_emp_type,$CHAR1.,$CHAR1.",
    "13,22,tmi_cust_income,E22.,E22.",
    "35,1,tmi_cust_status,$CHAR1.,$CHAR1.",
    "36,8,tmi_status_date,YYMMDDN8.,YYMMDD8.",
    "44,1,tmi_init_flag,$CHAR1.,$CHAR1.",
    "45,8,tmi_cust_since_date,YYMMDDN8.,YYMMDD8.",
    "53,3,tmi_cust_cntry_code,$CHAR3.,$CHAR3.",
    "56,15,tmi_cust_city,$CHAR15.,$CHAR15.",
    "71,9,tmi_cust_post_code,$CHAR9.,$CHAR9.",
    "80,3,tmi_orig_ani_cntry_code,$CHAR3.,$CHAR3.",
    "83,32,tmi_orig_ani,$CHAR32.,$CHAR32.",
    "115,8,tmi_xfr_cust_date,YYMMDDN8.,YYMMDD8.",
    "123,34,tmi_xfr_cust,$CHAR34.,$CHAR34.",
    "157,1,tmi_vip_flag,$CHAR1.,$CHAR1.",
    "158,1,tmi_staff_ind,$CHAR1.,$CHAR1."
  };
}
