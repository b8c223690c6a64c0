/*
 * Maps a fixed-width 135-byte record to typed fields and back. The byte-array constructors copy
 * each field's slice out of a source array, decode it with an informat and pass the result to the
 * matching setter. Every setter stores the value and also writes its formatted bytes into the
 * inherited buffer, so the fields and the bytes stay in step after each call. refreshBuffer
 * replays all twelve setters to rebuild bytes 8–134 from the stored values; bytes 0–7 are never
 * read or written by any method here.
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
 * Segment TMO
 */
public class TMOSegment extends Segment {
   /**
    * ACRONYM and ID_VERSION are passed to the base constructor together with LENGTH; LENGTH 135
    * equals the end of the last field, 125 plus width 10.
    */
   public static final String ACRONYM   = "TMO";
   public static final String ID_VERSION= "01508703";
   public static final int    LENGTH    = 135;

   /**
    * Each entry reads "offset,width,name,format,informat", and the last two columns match the
    * code: for tmo_reg_date at offset 40, width 8, the setter writes with FormatYYMMDDN and the
    * parser reads with InformatYYMMDD. No method reads this array, so changing an offset here does
    * not move the literal offsets used by the parse helpers and setters.
    */
   public static final String[] FIELDS = {
      "0,8,tmo_seg_id_version,$CHAR8.,$CHAR8.",
      "8,32,tmo_user_id,$CHAR32.,$CHAR32.",
      "40,8,tmo_reg_date,YYMMDDN8.,YYMMDD8.",
      "48,1,tmo_user_status,$CHAR1.,$CHAR1.",
      "49,8,tmo_status_date,YYMMDDN8.,YYMMDD8.",
      "57,1,tmo_init_flag,$CHAR1.,$CHAR1.",
      "58,8,tmo_xfr_user_date,YYMMDDN8.,YYMMDD8.",
      "66,32,tmo_xfr_user,$CHAR32.,$CHAR32.",
      "98,2,tmo_ip_address_num,Z2.,F2.",
      "100,5,tmo_user_type,$CHAR5.,$CHAR5.",
      "105,10,tmo_user_config1,$CHAR10.,$CHAR10.",
      "115,10,tmo_user_config2,$CHAR10.,$CHAR10.",
      "125,10,tmo_user_config3,$CHAR10.,$CHAR10."
   };

   /**
    * Decoded field values; each one is only changed through its setter, which also rewrites that
    * field's bytes in buffer.
    */
   private String userId;
   private java.sql.Date regDate;
   private String userStatus;
   private java.sql.Date statusDate;
   private String initFlag;
   private java.sql.Date xfrUserDate;
   private String xfrUser;
   /**
    * Holds the whole-number form of the two-byte numeric field at offset 98, or null when the
    * informat yields null.
    */
   private Long ipAddressNum;
   private String userType;
   private String userConfig1;
   private String userConfig2;
   private String userConfig3;

   public TMOSegment() {
      // Defaults to ASCII, which then governs every informat and format call on this segment.
      this(Encoding.ASCII);
   }

   public TMOSegment(Encoding theEncoding) {
      super(ID_VERSION, ACRONYM, LENGTH, theEncoding);
   }

   //used during parsing
   public TMOSegment(byte[] theBuffer, Encoding theEncoding) {
      // Treats the record as starting at index 0 of the given array.
      this(theBuffer, 0, theEncoding);
   }

   //used during parsing
   public TMOSegment(byte[] theBuffer, int theOffset, Encoding theEncoding) {
      // The chained constructor runs first, so the inherited encoding and buffer exist before the
      // parse helpers use encoding and their setters write into buffer.
      this(theEncoding);
      // Each helper reads a disjoint source range and writes a disjoint buffer range, so the call
      // order does not change the result.
      parseUserId(theBuffer, theOffset);
      parseRegDate(theBuffer, theOffset);
      parseUserStatus(theBuffer, theOffset);
      parseStatusDate(theBuffer, theOffset);
      parseInitFlag(theBuffer, theOffset);
      parseXfrUserDate(theBuffer, theOffset);
      parseXfrUser(theBuffer, theOffset);
      parseIpAddressNum(theBuffer, theOffset);
      parseUserType(theBuffer, theOffset);
      parseUserConfig1(theBuffer, theOffset);
      parseUserConfig2(theBuffer, theOffset);
      parseUserConfig3(theBuffer, theOffset);
   }

   private void parseUserId(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[32];
      // The read position is shifted by theOffset, but the setter writes at a fixed buffer index:
      // with theOffset 200 the user id comes from source bytes 208–239 and lands at buffer 8–39.
      // The source must hold at least theOffset + 135 bytes, or an arraycopy throws
      // IndexOutOfBoundsException.
      System.arraycopy(theBuffer, 8 + theOffset, v_startBuffer, 0, 32);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      // Going through the setter means buffer receives the re-formatted decoded value, not the raw
      // source bytes.
      setUserId(v_value);
   }

   private void parseRegDate(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[8];
      System.arraycopy(theBuffer, 40 + theOffset, v_startBuffer, 0, 8);
      // The date is read with the YYMMDD informat, and the setter writes it back with the YYMMDDN
      // format.
      java.sql.Date v_value = InformatYYMMDD.parse(v_startBuffer, encoding);
      setRegDate(v_value);
   }

   private void parseUserStatus(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[1];
      System.arraycopy(theBuffer, 48 + theOffset, v_startBuffer, 0, 1);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setUserStatus(v_value);
   }

   private void parseStatusDate(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[8];
      System.arraycopy(theBuffer, 49 + theOffset, v_startBuffer, 0, 8);
      java.sql.Date v_value = InformatYYMMDD.parse(v_startBuffer, encoding);
      setStatusDate(v_value);
   }

   private void parseInitFlag(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[1];
      System.arraycopy(theBuffer, 57 + theOffset, v_startBuffer, 0, 1);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setInitFlag(v_value);
   }

   private void parseXfrUserDate(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[8];
      System.arraycopy(theBuffer, 58 + theOffset, v_startBuffer, 0, 8);
      java.sql.Date v_value = InformatYYMMDD.parse(v_startBuffer, encoding);
      setXfrUserDate(v_value);
   }

   private void parseXfrUser(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[32];
      System.arraycopy(theBuffer, 66 + theOffset, v_startBuffer, 0, 32);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setXfrUser(v_value);
   }

   private void parseIpAddressNum(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[2];
      System.arraycopy(theBuffer, 98 + theOffset, v_startBuffer, 0, 2);
      // InformatF returns a Double, so the value may carry a fraction.
      Double v_value = InformatF.parse(v_startBuffer, encoding);
      // A null Double stays null; otherwise longValue truncates toward zero, so 12.9 becomes 12.
      setIpAddressNum(v_value == null ? null : v_value.longValue());
   }

   private void parseUserType(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[5];
      System.arraycopy(theBuffer, 100 + theOffset, v_startBuffer, 0, 5);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setUserType(v_value);
   }

   private void parseUserConfig1(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[10];
      System.arraycopy(theBuffer, 105 + theOffset, v_startBuffer, 0, 10);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setUserConfig1(v_value);
   }

   private void parseUserConfig2(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[10];
      System.arraycopy(theBuffer, 115 + theOffset, v_startBuffer, 0, 10);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setUserConfig2(v_value);
   }

   private void parseUserConfig3(byte[] theBuffer, int theOffset) {
      byte[] v_startBuffer = new byte[10];
      System.arraycopy(theBuffer, 125 + theOffset, v_startBuffer, 0, 10);
      String v_value = InformatCHAR.parse(v_startBuffer, encoding);
      setUserConfig3(v_value);
   }

   @Override
   protected void refreshBuffer() {
      setUserId(this.userId);
      setRegDate(this.regDate);
      setUserStatus(this.userStatus);
      setStatusDate(this.statusDate);
      setInitFlag(this.initFlag);
      setXfrUserDate(this.xfrUserDate);
      setXfrUser(this.xfrUser);
      setIpAddressNum(this.ipAddressNum);
      setUserType(this.userType);
      setUserConfig1(this.userConfig1);
      setUserConfig2(this.userConfig2);
      setUserConfig3(this.userConfig3);
   }

   /** @return the userId value */
   public String getUserId() {
      return this.userId;
   }

   /** @param theValue the userId to set */
   public void setUserId(String theValue) {
      this.userId = theValue;
      // The value is stored first and then read back through the getter, so the formatted bytes
      // always reflect the field just assigned.
      byte[] v_buffer = FormatCHAR.format(getUserId(), 32, encoding);
      // Exactly 32 bytes are copied to buffer index 8, the same range that parseUserId reads.
      System.arraycopy(v_buffer, 0, this.buffer, 8, 32);
   }

   /** @return the regDate value */
   public java.sql.Date getRegDate() {
      return this.regDate;
   }

   /** @param theValue the regDate to set */
   public void setRegDate(java.sql.Date theValue) {
      this.regDate = theValue;
      byte[] v_buffer = FormatYYMMDDN.format(getRegDate(), 8, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 40, 8);
   }

   /** @return the userStatus value */
   public String getUserStatus() {
      return this.userStatus;
   }

   /** @param theValue the userStatus to set */
   public void setUserStatus(String theValue) {
      this.userStatus = theValue;
      byte[] v_buffer = FormatCHAR.format(getUserStatus(), 1, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 48, 1);
   }

   /** @return the statusDate value */
   public java.sql.Date getStatusDate() {
      return this.statusDate;
   }

   /** @param theValue the statusDate to set */
   public void setStatusDate(java.sql.Date theValue) {
      this.statusDate = theValue;
      byte[] v_buffer = FormatYYMMDDN.format(getStatusDate(), 8, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 49, 8);
   }

   /** @return the initFlag value */
   public String getInitFlag() {
      return this.initFlag;
   }

   /** @param theValue the initFlag to set */
   public void setInitFlag(String theValue) {
      this.initFlag = theValue;
      byte[] v_buffer = FormatCHAR.format(getInitFlag(), 1, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 57, 1);
   }

   /** @return the xfrUserDate value */
   public java.sql.Date getXfrUserDate() {
      return this.xfrUserDate;
   }

   /** @param theValue the xfrUserDate to set */
   public void setXfrUserDate(java.sql.Date theValue) {
      this.xfrUserDate = theValue;
      byte[] v_buffer = FormatYYMMDDN.format(getXfrUserDate(), 8, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 58, 8);
   }

   /** @return the xfrUser value */
   public String getXfrUser() {
      return this.xfrUser;
   }

   /** @param theValue the xfrUser to set */
   public void setXfrUser(String theValue) {
      this.xfrUser = theValue;
      byte[] v_buffer = FormatCHAR.format(getXfrUser(), 32, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 66, 32);
   }

   /** @return the ipAddressNum value */
   public Long getIpAddressNum() {
      return this.ipAddressNum;
   }

   /** @param theValue the ipAddressNum to set */
   public void setIpAddressNum(Long theValue) {
      this.ipAddressNum = theValue;
      // Numeric output uses the Z format at width 2, while parsing uses the F informat.
      byte[] v_buffer = FormatZ.format(getIpAddressNum(), 2, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 98, 2);
   }

   /** @return the userType value */
   public String getUserType() {
      return this.userType;
   }

   /** @param theValue the userType to set */
   public void setUserType(String theValue) {
      this.userType = theValue;
      byte[] v_buffer = FormatCHAR.format(getUserType(), 5, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 100, 5);
   }

   /** @return the userConfig1 value */
   public String getUserConfig1() {
      return this.userConfig1;
   }

   /** @param theValue the userConfig1 to set */
   public void setUserConfig1(String theValue) {
      this.userConfig1 = theValue;
      byte[] v_buffer = FormatCHAR.format(getUserConfig1(), 10, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 105, 10);
   }

   /** @return the userConfig2 value */
   public String getUserConfig2() {
      return this.userConfig2;
   }

   /** @param theValue the userConfig2 to set */
   public void setUserConfig2(String theValue) {
      this.userConfig2 = theValue;
      byte[] v_buffer = FormatCHAR.format(getUserConfig2(), 10, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 115, 10);
   }

   /** @return the userConfig3 value */
   public String getUserConfig3() {
      return this.userConfig3;
   }

   /** @param theValue the userConfig3 to set */
   public void setUserConfig3(String theValue) {
      this.userConfig3 = theValue;
      byte[] v_buffer = FormatCHAR.format(getUserConfig3(), 10, encoding);
      System.arraycopy(v_buffer, 0, this.buffer, 125, 10);
   }

   @Override
   protected int getSortOrder() {
      // Ties this segment's sort position to the TMO entry's index in Transaction.SEGMENT_TYPES.
      return Transaction.SEGMENT_TYPES.TMO.getIndex();
   }

   @Override
   public Transaction.SEGMENT_TYPES getSegmentType() {
      // Reports the same TMO entry whose index getSortOrder returns.
      return Transaction.SEGMENT_TYPES.TMO;
   }
}
