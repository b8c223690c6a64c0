/*
 * Maps a fixed-width 211-byte TCP record between raw bytes and typed Java fields. The parsing
 * constructor copies each field's slice out of a caller buffer, decodes it with the matching
 * informat, and passes it to the setter. Each setter stores the value and also re-encodes it with
 * the matching format into the segment's own inherited buffer at the field's fixed position. As a
 * result, the field values and the inherited buffer stay in step after every setter call, and
 * refreshBuffer re-runs all setters to rewrite the whole buffer from the stored values.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatTIME;
import com.ralnoro.finserv.client.messaging.formats.FormatYYMMDDN;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatTIME;
import com.ralnoro.finserv.client.messaging.informats.InformatYYMMDD;

import java.sql.Date;
import java.sql.Time;

public class TCPSegment extends Segment {
  /**
   * Identifier and layout constants passed to the Segment constructor; the last field (offset 181,
   * length 30) ends at byte 211, which matches LENGTH.
   */
  public static final String ACRONYM = "TCP";
  public static final String ID_VERSION = "01501101";
  public static final int LENGTH = 211;
  /**
   * Record layout, one entry per field: start offset, byte length, field name, output format, then
   * input format. The parse and set methods below hard-code the same offsets and lengths, so a
   * change here must be made there too. The first entry, the 8-byte id/version at offset 0, has no
   * parse method or setter in this class.
   */
  public static final String[] FIELDS = {
      "0,8,tcp_seg_id_version,$CHAR8.,$CHAR8.",
      "8,22,tcp_billing_amt,E22.,E22.",
      "30,22,tcp_merch_amt,E22.,E22.",
      "52,3,tcp_merch_curr_code,$CHAR3.,$CHAR3.",
      "55,22,tcp_client_amt,E22.,E22.",
      "77,3,tcp_client_curr_code,$CHAR3.,$CHAR3.",
      "80,22,tcp_mod_amt,E22.,E22.",
      "102,1,tcp_tran_type,$CHAR1.,$CHAR1.",
      "103,2,tcp_client_tran_type,$CHAR2.,$CHAR2.",
      "105,1,tcp_auth_ind,$CHAR1.,$CHAR1.",
      "106,8,tcp_purchase_date,YYMMDDN8.,YYMMDD8.",
      "114,11,tcp_purchase_time,TIME11.2,TIME11.2",
      "125,1,tcp_purchase_utc_flag,$CHAR1.,$CHAR1.",
      "126,22,tcp_cash_back_amt,E22.,E22.",
      "148,1,tcp_reversal_ind,$CHAR1.,$CHAR1.",
      "149,1,tcp_stand_in_ind,$CHAR1.,$CHAR1.",
      "150,1,tcp_inst_credit_ind,$CHAR1.,$CHAR1.",
      "151,30,tcp_auth_ref_number,$CHAR30.,$CHAR30.",
      "181,30,tcp_post_ref_number,$CHAR30.,$CHAR30."
  };

  /**
   * Decoded field values; each is only changed through its setter so the encoded bytes in buffer
   * always follow it.
   */
  private Double billingAmt;
  private Double merchAmt;
  private String merchCurrCode;
  private Double clientAmt;
  private String clientCurrCode;
  private Double modAmt;
  private String tranType;
  private String clientTranType;
  private String authInd;
  private Date purchaseDate;
  private Time purchaseTime;
  private String purchaseUtcFlag;
  private Double cashBackAmt;
  private String reversalInd;
  private String standInInd;
  private String instCreditInd;
  private String authRefNumber;
  private String postRefNumber;

  /**
   * Defaults to ASCII when no encoding is given.
   */
  public TCPSegment() {
    this(Encoding.ASCII);
  }

  public TCPSegment(Encoding encoding) {
    // Hands the segment's id/version, acronym, fixed length and encoding to Segment, which
    // supplies the encoding and buffer fields used by every parse and set method here.
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  public TCPSegment(byte[] buffer, Encoding encoding) {
    // Treats the record as starting at the first byte of buffer.
    this(buffer, 0, encoding);
  }

  /**
   * Reads a record that starts at offset within a larger buffer. The buffer must hold at least
   * offset + 211 bytes, or a parse call throws IndexOutOfBoundsException; a negative offset also
   * throws. this(encoding) must run first so that encoding and the inherited buffer exist before
   * the setters write into it.
   */
  public TCPSegment(byte[] buffer, int offset, Encoding encoding) {
    this(encoding);
    // Each parse call reads a disjoint slice, so their order does not change the result; together
    // they cover bytes 8 to 210.
    parseBillingAmt(buffer, offset);
    parseMerchAmt(buffer, offset);
    parseMerchCurrCode(buffer, offset);
    parseClientAmt(buffer, offset);
    parseClientCurrCode(buffer, offset);
    parseModAmt(buffer, offset);
    parseTranType(buffer, offset);
    parseClientTranType(buffer, offset);
    parseAuthInd(buffer, offset);
    parsePurchaseDate(buffer, offset);
    parsePurchaseTime(buffer, offset);
    parsePurchaseUtcFlag(buffer, offset);
    parseCashBackAmt(buffer, offset);
    parseReversalInd(buffer, offset);
    parseStandInInd(buffer, offset);
    parseInstCreditInd(buffer, offset);
    parseAuthRefNumber(buffer, offset);
    parsePostRefNumber(buffer, offset);
  }

  /**
   * Copies the 22 bytes at offset+8 into a scratch array so that InformatE sees only this field,
   * then stores the result through the setter, which also writes it into this segment's buffer.
   */
  private void parseBillingAmt(byte[] buffer, int offset) {
    byte[] input = new byte[22];
    System.arraycopy(buffer, 8 + offset, input, 0, 22);
    Double value = InformatE.parse(input, encoding);
    setBillingAmt(value);
  }

  private void parseMerchAmt(byte[] buffer, int offset) {
    byte[] input = new byte[22];
    System.arraycopy(buffer, 30 + offset, input, 0, 22);
    Double value = InformatE.parse(input, encoding);
    setMerchAmt(value);
  }

  private void parseMerchCurrCode(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 52 + offset, input, 0, 3);
    String value = InformatCHAR.parse(input, encoding);
    setMerchCurrCode(value);
  }

  /**
   * With offset 100 this reads source bytes 155 through 176, because the field starts at relative
   * position 55 and is 22 bytes long.
   */
  private void parseClientAmt(byte[] buffer, int offset) {
    byte[] input = new byte[22];
    System.arraycopy(buffer, 55 + offset, input, 0, 22);
    Double value = InformatE.parse(input, encoding);
    setClientAmt(value);
  }

  private void parseClientCurrCode(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 77 + offset, input, 0, 3);
    String value = InformatCHAR.parse(input, encoding);
    setClientCurrCode(value);
  }

  private void parseModAmt(byte[] buffer, int offset) {
    byte[] input = new byte[22];
    System.arraycopy(buffer, 80 + offset, input, 0, 22);
    Double value = InformatE.parse(input, encoding);
    setModAmt(value);
  }

  private void parseTranType(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 102 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setTranType(value);
  }

  /**
   * Two-byte field directly after the one-byte transaction type at 102, so positions 103 and 104.
   */
  private void parseClientTranType(byte[] buffer, int offset) {
    byte[] input = new byte[2];
    System.arraycopy(buffer, 103 + offset, input, 0, 2);
    String value = InformatCHAR.parse(input, encoding);
    setClientTranType(value);
  }

  private void parseAuthInd(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 105 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setAuthInd(value);
  }

  /**
   * Decoded with the YYMMDD informat but written back by the setter with the YYMMDDN format, as
   * the FIELDS entry lists for this field.
   */
  private void parsePurchaseDate(byte[] buffer, int offset) {
    byte[] input = new byte[8];
    System.arraycopy(buffer, 106 + offset, input, 0, 8);
    Date value = InformatYYMMDD.parse(input, encoding);
    setPurchaseDate(value);
  }

  /**
   * The 11-byte time field sits between the date ending at 113 and the one-byte UTC flag at 125.
   */
  private void parsePurchaseTime(byte[] buffer, int offset) {
    byte[] input = new byte[11];
    System.arraycopy(buffer, 114 + offset, input, 0, 11);
    Time value = InformatTIME.parse(input, encoding);
    setPurchaseTime(value);
  }

  private void parsePurchaseUtcFlag(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 125 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setPurchaseUtcFlag(value);
  }

  private void parseCashBackAmt(byte[] buffer, int offset) {
    byte[] input = new byte[22];
    System.arraycopy(buffer, 126 + offset, input, 0, 22);
    Double value = InformatE.parse(input, encoding);
    setCashBackAmt(value);
  }

  private void parseReversalInd(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 148 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setReversalInd(value);
  }

  private void parseStandInInd(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 149 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setStandInInd(value);
  }

  private void parseInstCreditInd(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 150 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setInstCreditInd(value);
  }

  /**
   * The two 30-byte reference fields fill bytes 151 to 210, the last 60 bytes of the record.
   */
  private void parseAuthRefNumber(byte[] buffer, int offset) {
    byte[] input = new byte[30];
    System.arraycopy(buffer, 151 + offset, input, 0, 30);
    String value = InformatCHAR.parse(input, encoding);
    setAuthRefNumber(value);
  }

  private void parsePostRefNumber(byte[] buffer, int offset) {
    byte[] input = new byte[30];
    System.arraycopy(buffer, 181 + offset, input, 0, 30);
    String value = InformatCHAR.parse(input, encoding);
    setPostRefNumber(value);
  }

  /**
   * Re-encodes every stored value into the buffer by running each setter again with its current
   * value. Fields whose value is null are still passed through their formatter, so the bytes
   * written then depend on how FormatE, FormatCHAR, FormatYYMMDDN or FormatTIME handle null.
   */
  @Override
  protected void refreshBuffer() {
    setBillingAmt(this.billingAmt);
    setMerchAmt(this.merchAmt);
    setMerchCurrCode(this.merchCurrCode);
    setClientAmt(this.clientAmt);
    setClientCurrCode(this.clientCurrCode);
    setModAmt(this.modAmt);
    setTranType(this.tranType);
    setClientTranType(this.clientTranType);
    setAuthInd(this.authInd);
    setPurchaseDate(this.purchaseDate);
    setPurchaseTime(this.purchaseTime);
    setPurchaseUtcFlag(this.purchaseUtcFlag);
    setCashBackAmt(this.cashBackAmt);
    setReversalInd(this.reversalInd);
    setStandInInd(this.standInInd);
    setInstCreditInd(this.instCreditInd);
    setAuthRefNumber(this.authRefNumber);
    setPostRefNumber(this.postRefNumber);
  }

  public Double getBillingAmt() {
    return billingAmt;
  }

  /**
   * Setters write at the fixed record position with no caller offset, because the target is this
   * segment's own buffer, which starts at position 0 and not at the offset it was parsed from.
   */
  public void setBillingAmt(Double billingAmt) {
    this.billingAmt = billingAmt;
    // FormatE is asked for exactly 22 bytes, and arraycopy copies 22, so the bytes written span
    // positions 8 to 29 and stop just before the merchant amount at 30.
    byte[] value = FormatE.format(getBillingAmt(), 22, encoding);
    System.arraycopy(value, 0, buffer, 8, 22);
  }

  public Double getMerchAmt() {
    return merchAmt;
  }

  public void setMerchAmt(Double merchAmt) {
    this.merchAmt = merchAmt;
    byte[] value = FormatE.format(getMerchAmt(), 22, encoding);
    System.arraycopy(value, 0, buffer, 30, 22);
  }

  public String getMerchCurrCode() {
    return merchCurrCode;
  }

  public void setMerchCurrCode(String merchCurrCode) {
    this.merchCurrCode = merchCurrCode;
    // The currency code is formatted to exactly three bytes; FormatCHAR decides how shorter or
    // longer values are fitted to that width.
    byte[] value = FormatCHAR.format(getMerchCurrCode(), 3, encoding);
    System.arraycopy(value, 0, buffer, 52, 3);
  }

  public Double getClientAmt() {
    return clientAmt;
  }

  public void setClientAmt(Double clientAmt) {
    this.clientAmt = clientAmt;
    byte[] value = FormatE.format(getClientAmt(), 22, encoding);
    System.arraycopy(value, 0, buffer, 55, 22);
  }

  public String getClientCurrCode() {
    return clientCurrCode;
  }

  public void setClientCurrCode(String clientCurrCode) {
    this.clientCurrCode = clientCurrCode;
    byte[] value = FormatCHAR.format(getClientCurrCode(), 3, encoding);
    System.arraycopy(value, 0, buffer, 77, 3);
  }

  public Double getModAmt() {
    return modAmt;
  }

  public void setModAmt(Double modAmt) {
    this.modAmt = modAmt;
    byte[] value = FormatE.format(getModAmt(), 22, encoding);
    System.arraycopy(value, 0, buffer, 80, 22);
  }

  public String getTranType() {
    return tranType;
  }

  public void setTranType(String tranType) {
    this.tranType = tranType;
    byte[] value = FormatCHAR.format(getTranType(), 1, encoding);
    System.arraycopy(value, 0, buffer, 102, 1);
  }

  public String getClientTranType() {
    return clientTranType;
  }

  public void setClientTranType(String clientTranType) {
    this.clientTranType = clientTranType;
    byte[] value = FormatCHAR.format(getClientTranType(), 2, encoding);
    System.arraycopy(value, 0, buffer, 103, 2);
  }

  public String getAuthInd() {
    return authInd;
  }

  public void setAuthInd(String authInd) {
    this.authInd = authInd;
    byte[] value = FormatCHAR.format(getAuthInd(), 1, encoding);
    System.arraycopy(value, 0, buffer, 105, 1);
  }

  public Date getPurchaseDate() {
    return purchaseDate;
  }

  public void setPurchaseDate(Date purchaseDate) {
    this.purchaseDate = purchaseDate;
    // Eight bytes at 106 to 113, written with the YYMMDDN format named in FIELDS.
    byte[] value = FormatYYMMDDN.format(getPurchaseDate(), 8, encoding);
    System.arraycopy(value, 0, buffer, 106, 8);
  }

  public Time getPurchaseTime() {
    return purchaseTime;
  }

  public void setPurchaseTime(Time purchaseTime) {
    this.purchaseTime = purchaseTime;
    // Width 11 with 2 decimal places, matching the TIME11.2 entry in FIELDS.
    byte[] value = FormatTIME.format(getPurchaseTime(), 11, 2, encoding);
    System.arraycopy(value, 0, buffer, 114, 11);
  }

  public String getPurchaseUtcFlag() {
    return purchaseUtcFlag;
  }

  public void setPurchaseUtcFlag(String purchaseUtcFlag) {
    this.purchaseUtcFlag = purchaseUtcFlag;
    byte[] value = FormatCHAR.format(getPurchaseUtcFlag(), 1, encoding);
    System.arraycopy(value, 0, buffer, 125, 1);
  }

  public Double getCashBackAmt() {
    return cashBackAmt;
  }

  public void setCashBackAmt(Double cashBackAmt) {
    this.cashBackAmt = cashBackAmt;
    // The cash-back amount occupies 126 to 147, between the UTC flag at 125 and the reversal
    // indicator at 148.
    byte[] value = FormatE.format(getCashBackAmt(), 22, encoding);
    System.arraycopy(value, 0, buffer, 126, 22);
  }

  public String getReversalInd() {
    return reversalInd;
  }

  public void setReversalInd(String reversalInd) {
    this.reversalInd = reversalInd;
    byte[] value = FormatCHAR.format(getReversalInd(), 1, encoding);
    System.arraycopy(value, 0, buffer, 148, 1);
  }

  public String getStandInInd() {
    return standInInd;
  }

  public void setStandInInd(String standInInd) {
    this.standInInd = standInInd;
    byte[] value = FormatCHAR.format(getStandInInd(), 1, encoding);
    System.arraycopy(value, 0, buffer, 149, 1);
  }

  public String getInstCreditInd() {
    return instCreditInd;
  }

  public void setInstCreditInd(String instCreditInd) {
    this.instCreditInd = instCreditInd;
    byte[] value = FormatCHAR.format(getInstCreditInd(), 1, encoding);
    System.arraycopy(value, 0, buffer, 150, 1);
  }

  public String getAuthRefNumber() {
    return authRefNumber;
  }

  public void setAuthRefNumber(String authRefNumber) {
    this.authRefNumber = authRefNumber;
    // Formatted to exactly 30 bytes and copied to 151 to 180, so it never spills into the posting
    // reference that starts at 181.
    byte[] value = FormatCHAR.format(getAuthRefNumber(), 30, encoding);
    System.arraycopy(value, 0, buffer, 151, 30);
  }

  public String getPostRefNumber() {
    return postRefNumber;
  }

  public void setPostRefNumber(String postRefNumber) {
    this.postRefNumber = postRefNumber;
    // Last field of the record; bytes 181 to 210 end exactly at LENGTH.
    byte[] value = FormatCHAR.format(getPostRefNumber(), 30, encoding);
    System.arraycopy(value, 0, buffer, 181, 30);
  }

  /**
   * Returns the index of the TCP constant in Transaction.SEGMENT_TYPES as this segment's sort key.
   */
  @Override
  protected int getSortOrder() {
    return Transaction.SEGMENT_TYPES.TCP.getIndex();
  }

  /**
   * Always returns TCP, the same constant getSortOrder takes its index from.
   */
  @Override
  public Transaction.SEGMENT_TYPES getSegmentType() {
    return Transaction.SEGMENT_TYPES.TCP;
  }
}
