/*
 * Maps a fixed-width 68-byte record to typed fields and back, using the same layout rules as the
 * other segment classes. The parsing constructor copies each field's slice from the source array
 * at a caller-given offset, decodes it and passes it to a setter. Each setter stores the value and
 * writes its formatted bytes into the inherited buffer at a fixed index. refreshBuffer calls all
 * seven setters to rebuild bytes 8–67 from the stored values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatF;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

/**
 * Segment TMP
 */
public class TMPSegment extends Segment {

   /**
    * LENGTH 68 is the end of the last field, phone count at offset 66 plus width 2.
    */
   public static final String ACRONYM   = "TMP";
   public static final String ID_VERSION= "01508801";
   public static final int    LENGTH    = 68;

   /**
    * Columns are "offset,width,name,format,informat"; the literal offsets in the parse helpers and
    * setters must be kept equal to these by hand, since no method reads this array.
    */
   public static final String[] FIELDS = {
      "0,8,tmp_seg_id_version,$CHAR8.,$CHAR8.",
      "8,8,tmp_reg_date,YYMMDDN8.,YYMMDD8.",
      "16,1,tmp_user_status,$CHAR1.,$CHAR1.",
      "17,8,tmp_status_date,YYMMDDN8.,YYMMDD8.",
      "25,1,tmp_init_flag,$CHAR1.,$CHAR1.",
      "26,8,tmp_xfr_user_date,YYMMDDN8.,YYMMDD8.",
      "34,32,tmp_xfr_user,$CHAR32.,$CHAR32.",
      "66,2,tmp_phone_cnt,Z2.,F2."
   };

   /**
    * Unlike the 135-byte segment, there is no user id, so the first data field starts right after
    * the 8-byte id/version area.
    */
   private java.sql.Date regDate;
   private String userStatus;
   private java.sql.Date statusDate;
   private String initFlag;
   private java.sql.Date xfrUserDate;
   private String xfrUser;
   private Long phoneCnt;

   public TMPSegment() {
      this(Encoding.ASCII);
   }

   public TMPSegment(Encoding theEncoding) {
      super(ID_VERSION, ACRONYM, LENGTH, theEncoding);
   }

   //used during parsing
   public TMPSegment(byte[] theBuffer, Encoding theEncoding) {
      this(theBuffer, 0, theEncoding);
   }

   //used during parsing
   public TMPSegment(byte[] theBuffer, int theOffset, Encoding theEncoding) {
      // Runs first so encoding and buffer are set before any helper decodes or any setter writes.
      this(theEncoding);
      // The helpers touch disjoint ranges, so their order does not affect the result; source bytes
      // theOffset to theOffset + 7 are never read.
      parseRegDate(theBuffer, theOffset);
      parseUserStatus(theBuffer, theOffset);
      parseStatusDate(theBuffer, theOffset);
      parseInitFlag(theBuffer, theOffset);
      parseXfrUserDate(theBuffer, theOffset);
      parseXfrUser(theBuffer, theOffset);
      parsePhoneCnt(theBuffer, theOffset);
   }

   private void parseRegDate(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[8];
      // With theOffset 50 the date is read from source bytes 58–65 but written to buffer 8–15; the
      // source must hold at least theOffset + 68 bytes, or an arraycopy throws
      // IndexOutOfBoundsException.
      System.arraycopy(theBuffer, 8 + theOffset, v_startBuffer, 0, 8);
      java.sql.Date v_value = InformatYYMMDD.parse(v_startBuffer, encoding);
      setRegDate(v_value);
   }

   private void parseUserStatus(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[1];
      System.arraycopy(theBuffer, 16 + theOffset, v_startBuffer, 0, 1);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setUserStatus(v_value);
   }

   private void parseStatusDate(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[8];
      System.arraycopy(theBuffer, 17 + theOffset, v_startBuffer, 0, 8);
      java.sql.Date v_value = InformatYYMMDD.parse(v_startBuffer, encoding);
      setStatusDate(v_value);
   }

   private void parseInitFlag(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[1];
      System.arraycopy(theBuffer, 25 + theOffset, v_startBuffer, 0, 1);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setInitFlag(v_value);
   }

   private void parseXfrUserDate(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[8];
      System.arraycopy(theBuffer, 26 + theOffset, v_startBuffer, 0, 8);
      java.sql.Date v_value = InformatYYMMDD.parse(v_startBuffer, encoding);
      setXfrUserDate(v_value);
   }

   private void parseXfrUser(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[32];
      System.arraycopy(theBuffer, 34 + theOffset, v_startBuffer, 0, 32);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setXfrUser(v_value);
   }

   private void parsePhoneCnt(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[2];
      System.arraycopy(theBuffer, 66 + theOffset, v_startBuffer, 0, 2);
      // InformatF yields a Double, which may be null.
      Double v_value = InformatF.parse(v_startBuffer, encoding);
      // Null passes through unchanged; otherwise longValue truncates toward zero, so 3.7 becomes
      // 3.
      setPhoneCnt(v_value == null ? null : v_value.longValue());
   }

   @Override
   protected void refreshBuffer() {
      setRegDate(this.regDate);
      setUserStatus(this.userStatus);
      setStatusDate(this.statusDate);
      setInitFlag(this.initFlag);
      setXfrUserDate(this.xfrUserDate);
      setXfrUser(this.xfrUser);
      setPhoneCnt(this.phoneCnt);
   }

   /** @return the regDate value */
   public java.sql.Date getRegDate() {
      return this.regDate;
   }

   /** @param theValue the regDate to set */
   public void setRegDate(java.sql.Date theValue) {
      this.regDate = theValue;
      // Formats from the value just stored, so the bytes always match the field; the date is
      // written as YYMMDDN but parsed as YYMMDD.
      byte[] v_buffer = FormatYYMMDDN.format(getRegDate(), 8, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 8, 8);
   }

   /** @return the userStatus value */
   public String getUserStatus() {
      return this.userStatus;
   }

   /** @param theValue the userStatus to set */
   public void setUserStatus(String theValue) {
      this.userStatus = theValue;
      byte[] v_buffer = FormatCHAR.format(getUserStatus(), 1, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 16, 1);
   }

   /** @return the statusDate value */
   public java.sql.Date getStatusDate() {
      return this.statusDate;
   }

   /** @param theValue the statusDate to set */
   public void setStatusDate(java.sql.Date theValue) {
      this.statusDate = theValue;
      byte[] v_buffer = FormatYYMMDDN.format(getStatusDate(), 8, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 17, 8);
   }

   /** @return the initFlag value */
   public String getInitFlag() {
      return this.initFlag;
   }

   /** @param theValue the initFlag to set */
   public void setInitFlag(String theValue) {
      this.initFlag = theValue;
      byte[] v_buffer = FormatCHAR.format(getInitFlag(), 1, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 25, 1);
   }

   /** @return the xfrUserDate value */
   public java.sql.Date getXfrUserDate() {
      return this.xfrUserDate;
   }

   /** @param theValue the xfrUserDate to set */
   public void setXfrUserDate(java.sql.Date theValue) {
      this.xfrUserDate = theValue;
      byte[] v_buffer = FormatYYMMDDN.format(getXfrUserDate(), 8, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 26, 8);
   }

   /** @return the xfrUser value */
   public String getXfrUser() {
      return this.xfrUser;
   }

   /** @param theValue the xfrUser to set */
   public void setXfrUser(String theValue) {
      this.xfrUser = theValue;
      byte[] v_buffer = FormatCHAR.format(getXfrUser(), 32, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 34, 32);
   }

   /** @return the phoneCnt value */
   public Long getPhoneCnt() {
      return this.phoneCnt;
   }

   /** @param theValue the phoneCnt to set */
   public void setPhoneCnt(Long theValue) {
      this.phoneCnt = theValue;
      // Writes the count as a 2-byte Z-format number at buffer 66–67, the range parsePhoneCnt
      // reads.
      byte[] v_buffer = FormatZ.format(getPhoneCnt(), 2, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 66, 2);
   }

   @Override
   protected int getSortOrder() {
      // Ties this segment's sort position to the TMP entry's index in Transaction.SEGMENT_TYPES.
      return Transaction.SEGMENT_TYPES.TMP.getIndex();
   }

   @Override
   public Transaction.SEGMENT_TYPES getSegmentType() {
      return Transaction.SEGMENT_TYPES.TMP;
   }
}
