/*
 * Maps a fixed-width 145-byte record to typed Java fields and back. Each field has a fixed offset
 * and width. The byte-array constructors copy each field's slice out of the input, decode it with
 * an informat, and hand the value to its setter. Each setter stores the value and also re-encodes
 * it with a format into the same slice of the inherited buffer, so the field and the buffer stay
 * in step. The setters write into buffer using the inherited encoding, so both must be set up by
 * the superclass constructor before any setter or parse method runs.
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

public class TCKSegment extends Segment
{
static public final String ACRONYM = "TCK";

/**
 * Passed to the superclass as the identity of this segment; bytes 0 to 7 (tck_seg_id_version) are
 * never parsed or set by the methods here.
 */
static public final String ID_VERSION = "01502201";

/**
 * Equals the end of the last field: tck_special_reason2 starts at 143 and is 2 wide, so 143 + 2 =
 * 145.
 */
static public final int LENGTH = 145;

/**
 * Each entry is "offset,width,name,format,informat", and the offsets and widths here match the
 * constants in the parse methods and setters. Column four is the writing format and column five
 * the reading one; they differ only for the date, which is written with FormatYYMMDDN and read
 * with InformatYYMMDD. The slices run end to end without overlap: 8+1=9, 9+5=14, and so on up to
 * 145.
 */
static public final String FIELDS[] = {
"0,8,tck_seg_id_version,$CHAR8.,$CHAR8.",
"8,1,tck_tran_status,$CHAR1.,$CHAR1.",
"9,5,tck_status_reason,$CHAR5.,$CHAR5.",
"14,6,tck_chk_num,$CHAR6.,$CHAR6.",
"20,30,tck_ref_num,$CHAR30.,$CHAR30.",
"50,22,tck_billing_amt,E22.,E22.",
"72,22,tck_client_amt,E22.,E22.",
"94,3,tck_client_curr_code,$CHAR3.,$CHAR3.",
"97,22,tck_mod_amt,E22.,E22.",
"119,1,tck_onus_flag,$CHAR1.,$CHAR1.",
"120,8,tck_present_date,YYMMDDN8.,YYMMDD8.",
"128,9,tck_present_post_code,$CHAR9.,$CHAR9.",
"137,3,tck_present_cntry_code,$CHAR3.,$CHAR3.",
"140,1,tck_special_ind,$CHAR1.,$CHAR1.",
"141,2,tck_special_reason1,$CHAR2.,$CHAR2.",
"143,2,tck_special_reason2,$CHAR2.,$CHAR2."
};

// Fields
private String tranStatus;

private String statusReason;

private String chkNum;

private String refNum;

/**
 * Amounts are held as boxed Double, decoded from and encoded to 22-byte E-format text.
 */
private Double billingAmt;

private Double clientAmt;

private String clientCurrCode;

private Double modAmt;

private String onusFlag;

/**
 * Read from bytes 120 to 127 and written back to the same 8 bytes.
 */
private java.sql.Date presentDate;

private String presentPostCode;

private String presentCntryCode;

private String specialInd;

private String specialReason1;

private String specialReason2;

//0 argument constructor
public TCKSegment()
{
  // Defaults to ASCII, so a segment built this way writes its fields in ASCII bytes.
  this(Encoding.ASCII);
}

//1 argument constructor
public TCKSegment(Encoding encoding)
{
  // Every other constructor funnels through here, so the buffer and encoding exist before any
  // setter copies bytes into them.
  super(ID_VERSION, ACRONYM, LENGTH, encoding);
}

//2 argument constructor
public TCKSegment(byte byteStream[], Encoding encoding)
{
  // Reads the segment from the start of the array.
  this(byteStream,0,encoding);
}

//3 argument constructor
public TCKSegment(byte byteStream[], int offset, Encoding encoding)
{
  //use the 1 arg constructor in order to initialize the buffer
  this(encoding);

  // The parse calls can run in any order because each one reads and writes only its own slice. The
  // array must hold at least offset + 145 bytes: the last call reads bytes offset+143 and
  // offset+144, and a shorter array makes System.arraycopy throw IndexOutOfBoundsException.
  parseTranStatus(byteStream,offset);
  parseStatusReason(byteStream,offset);
  parseChkNum(byteStream,offset);
  parseRefNum(byteStream,offset);
  parseBillingAmt(byteStream,offset);
  parseClientAmt(byteStream,offset);
  parseClientCurrCode(byteStream,offset);
  parseModAmt(byteStream,offset);
  parseOnusFlag(byteStream,offset);
  parsePresentDate(byteStream,offset);
  parsePresentPostCode(byteStream,offset);
  parsePresentCntryCode(byteStream,offset);
  parseSpecialInd(byteStream,offset);
  parseSpecialReason1(byteStream,offset);
  parseSpecialReason2(byteStream,offset);
}

//parse methods
private void parseTranStatus(byte[] byteStream,int offset)
{
  // The parse methods all work the same way. Each copies width bytes starting at the field offset
  // plus offset into a fresh array, decodes them, and calls the setter. For example, with offset
  // 10, parseRefNum reads input bytes 30 to 59.
  byte byteSegment[] = new byte[1];
  System.arraycopy(byteStream,8+offset,byteSegment,0,1);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  // The setter both stores the value and re-encodes it into buffer at position 8, not 8 + offset,
  // because buffer holds only this segment.
  this.setTranStatus(nativeVal);
}

private void parseStatusReason(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[5];
  System.arraycopy(byteStream,9+offset,byteSegment,0,5);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setStatusReason(nativeVal);
}

private void parseChkNum(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[6];
  System.arraycopy(byteStream,14+offset,byteSegment,0,6);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setChkNum(nativeVal);
}

private void parseRefNum(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[30];
  System.arraycopy(byteStream,20+offset,byteSegment,0,30);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setRefNum(nativeVal);
}

private void parseBillingAmt(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[22];
  System.arraycopy(byteStream,50+offset,byteSegment,0,22);
  // E-format fields decode to a Double and not a String, so these three parsers call the setters
  // that take a Double.
  Double nativeVal = InformatE.parse(byteSegment,encoding);
  this.setBillingAmt(nativeVal);
}

private void parseClientAmt(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[22];
  System.arraycopy(byteStream,72+offset,byteSegment,0,22);
  Double nativeVal = InformatE.parse(byteSegment,encoding);
  this.setClientAmt(nativeVal);
}

private void parseClientCurrCode(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[3];
  System.arraycopy(byteStream,94+offset,byteSegment,0,3);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setClientCurrCode(nativeVal);
}

private void parseModAmt(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[22];
  System.arraycopy(byteStream,97+offset,byteSegment,0,22);
  Double nativeVal = InformatE.parse(byteSegment,encoding);
  this.setModAmt(nativeVal);
}

private void parseOnusFlag(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[1];
  System.arraycopy(byteStream,119+offset,byteSegment,0,1);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setOnusFlag(nativeVal);
}

private void parsePresentDate(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[8];
  System.arraycopy(byteStream,120+offset,byteSegment,0,8);
  // The date is read with InformatYYMMDD here, while setPresentDate writes it with FormatYYMMDDN,
  // matching the two format columns of FIELDS.
  Date nativeVal = InformatYYMMDD.parse(byteSegment,encoding);
  this.setPresentDate(nativeVal);
}

private void parsePresentPostCode(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[9];
  System.arraycopy(byteStream,128+offset,byteSegment,0,9);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setPresentPostCode(nativeVal);
}

private void parsePresentCntryCode(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[3];
  System.arraycopy(byteStream,137+offset,byteSegment,0,3);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setPresentCntryCode(nativeVal);
}

private void parseSpecialInd(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[1];
  System.arraycopy(byteStream,140+offset,byteSegment,0,1);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setSpecialInd(nativeVal);
}

private void parseSpecialReason1(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[2];
  System.arraycopy(byteStream,141+offset,byteSegment,0,2);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setSpecialReason1(nativeVal);
}

private void parseSpecialReason2(byte[] byteStream,int offset)
{
  byte byteSegment[] = new byte[2];
  System.arraycopy(byteStream,143+offset,byteSegment,0,2);
  String nativeVal = InformatCHAR.parse(byteSegment,encoding);
  this.setSpecialReason2(nativeVal);
}

@Override
protected void refreshBuffer()
{
  // Runs every setter with its current value, which rewrites all fifteen slices from byte 8 to 144
  // with the current encoding. Bytes 0 to 7 are not touched.
  this.setTranStatus(tranStatus);    this.setStatusReason(statusReason);    this.setChkNum(chkNum);    this.setRefNum(refNum);    this.setBillingAmt(billingAmt);    this.setClientAmt(clientAmt);    this.setClientCurrCode(clientCurrCode);    this.setModAmt(modAmt);    this.setOnusFlag(onusFlag);    this.setPresentDate(presentDate);    this.setPresentPostCode(presentPostCode);    this.setPresentCntryCode(presentCntryCode);    this.setSpecialInd(specialInd);    this.setSpecialReason1(specialReason1);    this.setSpecialReason2(specialReason2);
}

//getters and setters
public String getTranStatus()
{
  return tranStatus;
}

public void setTranStatus(String tranStatus)
{
  // Each setter assigns the field first, then formats it through the getter. The value that
  // reaches the buffer is therefore the one just stored.
  this.tranStatus=tranStatus;
  byte byteArray[] = FormatCHAR.format(this.getTranStatus(),1,encoding);
  // Copies exactly the field width, so format must return at least that many bytes; any extra
  // bytes are ignored.
  System.arraycopy(byteArray,0,buffer,8,1);
}

public String getStatusReason()
{
  return statusReason;
}

public void setStatusReason(String statusReason)
{
  this.statusReason=statusReason;
  byte byteArray[] = FormatCHAR.format(this.getStatusReason(),5,encoding);
  System.arraycopy(byteArray,0,buffer,9,5);
}

public String getChkNum()
{
  return chkNum;
}

public void setChkNum(String chkNum)
{
  this.chkNum=chkNum;
  byte byteArray[] = FormatCHAR.format(this.getChkNum(),6,encoding);
  System.arraycopy(byteArray,0,buffer,14,6);
}

public String getRefNum()
{
  return refNum;
}

public void setRefNum(String refNum)
{
  this.refNum=refNum;
  // The widest character field: 30 bytes written at 20 to 49, right before the billing amount at
  // 50.
  byte byteArray[] = FormatCHAR.format(this.getRefNum(),30,encoding);
  System.arraycopy(byteArray,0,buffer,20,30);
}

public Double getBillingAmt()
{
  return billingAmt;
}

public void setBillingAmt(Double billingAmt)
{
  this.billingAmt=billingAmt;
  // Written to bytes 50 to 71. The client amount follows at 72 and the mod amount at 97, each 22
  // bytes.
  byte byteArray[] = FormatE.format(this.getBillingAmt(),22,encoding);
  System.arraycopy(byteArray,0,buffer,50,22);
}

public Double getClientAmt()
{
  return clientAmt;
}

public void setClientAmt(Double clientAmt)
{
  this.clientAmt=clientAmt;
  byte byteArray[] = FormatE.format(this.getClientAmt(),22,encoding);
  System.arraycopy(byteArray,0,buffer,72,22);
}

public String getClientCurrCode()
{
  return clientCurrCode;
}

public void setClientCurrCode(String clientCurrCode)
{
  this.clientCurrCode=clientCurrCode;
  byte byteArray[] = FormatCHAR.format(this.getClientCurrCode(),3,encoding);
  // Three bytes at 94 to 96 sit between the client amount (ending at 93) and the mod amount
  // (starting at 97).
  System.arraycopy(byteArray,0,buffer,94,3);
}

public Double getModAmt()
{
  return modAmt;
}

public void setModAmt(Double modAmt)
{
  this.modAmt=modAmt;
  byte byteArray[] = FormatE.format(this.getModAmt(),22,encoding);
  System.arraycopy(byteArray,0,buffer,97,22);
}

public String getOnusFlag()
{
  return onusFlag;
}

public void setOnusFlag(String onusFlag)
{
  this.onusFlag=onusFlag;
  byte byteArray[] = FormatCHAR.format(this.getOnusFlag(),1,encoding);
  System.arraycopy(byteArray,0,buffer,119,1);
}

public java.sql.Date getPresentDate()
{
  return presentDate;
}

public void setPresentDate(java.sql.Date presentDate)
{
  this.presentDate=presentDate;
  // Writes 8 bytes at 120 to 127, the only slice filled by a date format.
  byte byteArray[] = FormatYYMMDDN.format(this.getPresentDate(),8,encoding);
  System.arraycopy(byteArray,0,buffer,120,8);
}

public String getPresentPostCode()
{
  return presentPostCode;
}

public void setPresentPostCode(String presentPostCode)
{
  this.presentPostCode=presentPostCode;
  byte byteArray[] = FormatCHAR.format(this.getPresentPostCode(),9,encoding);
  System.arraycopy(byteArray,0,buffer,128,9);
}

public String getPresentCntryCode()
{
  return presentCntryCode;
}

public void setPresentCntryCode(String presentCntryCode)
{
  this.presentCntryCode=presentCntryCode;
  byte byteArray[] = FormatCHAR.format(this.getPresentCntryCode(),3,encoding);
  // The country code goes at 137 to 139, right after the 9-byte post code at 128 to 136.
  System.arraycopy(byteArray,0,buffer,137,3);
}

public String getSpecialInd()
{
  return specialInd;
}

public void setSpecialInd(String specialInd)
{
  this.specialInd=specialInd;
  byte byteArray[] = FormatCHAR.format(this.getSpecialInd(),1,encoding);
  System.arraycopy(byteArray,0,buffer,140,1);
}

public String getSpecialReason1()
{
  return specialReason1;
}

public void setSpecialReason1(String specialReason1)
{
  this.specialReason1=specialReason1;
  byte byteArray[] = FormatCHAR.format(this.getSpecialReason1(),2,encoding);
  // The two reason codes share the last four bytes: reason 1 at 141 to 142 and reason 2 at 143 to
  // 144.
  System.arraycopy(byteArray,0,buffer,141,2);
}

public String getSpecialReason2()
{
  return specialReason2;
}

public void setSpecialReason2(String specialReason2)
{
  this.specialReason2=specialReason2;
  byte byteArray[] = FormatCHAR.format(this.getSpecialReason2(),2,encoding);
  // This final copy ends at byte 144, the last of the 145-byte segment.
  System.arraycopy(byteArray,0,buffer,143,2);
}

@Override
protected int getSortOrder() {
	// Uses the same TCK constant that getSegmentType returns, so the order index and the reported
	// type cannot drift apart.
	return Transaction.SEGMENT_TYPES.TCK.getIndex();
}
@Override
public Transaction.SEGMENT_TYPES getSegmentType() {
	return Transaction.SEGMENT_TYPES.TCK;
}
}
