/*
 * Maps a fixed 145-byte record to typed Java fields and back, using the layout listed in FIELDS.
 * The byte-array constructors copy each field's slice out of a caller's array at a given offset,
 * decode it with a CHAR, F or E informat, and pass the value to the matching setter. Each setter
 * stores the value and at once re-encodes it into the inherited buffer at that field's fixed
 * position, so the fields and the bytes are kept in step on every write. refreshBuffer replays all
 * setters to rebuild the bytes, and the last two overrides tie the class to the HQO entry of
 * Transaction.SEGMENT_TYPES.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.formats.FormatZ;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatE;
import com.ralnoro.finserv.client.messaging.informats.InformatF;

public class HQOSegment extends Segment {

  public static final String ACRONYM = "HQO";
  /**
   * Passed to the superclass together with ACRONYM and LENGTH; FIELDS gives bytes 0 to 7 to this
   * id/version, and no parser or setter in this class reads or writes that range.
   */
  public static final String ID_VERSION = "01401001";

  /**
   * Equals the end of the last field: hqo_daily_limit_cnt starts at 142 and spans 3 bytes, 142 + 3
   * = 145, and every field before it starts exactly where the previous one ends, so the record has
   * no gaps.
   */
  public static final int LENGTH = 145;

  /**
   * Each entry reads offset, length, name, write format, read format. The same offsets and lengths
   * are repeated as literals in the parsers and setters below, so a layout change must be made in
   * both places. The write column (Z, E, $CHAR) matches the Format class each setter uses, and the
   * read column (F, E, $CHAR) matches the Informat each parser uses.
   */
  public static final String[] FIELDS = {
    "0,8,hqo_seg_id_version,$CHAR8.,$CHAR8.",
    "8,20,hqo_card_num,$CHAR20.,$CHAR20.",
    "28,1,hqo_entity_use_card,$CHAR1.,$CHAR1.",
    "29,1,hqo_new_card_flag,$CHAR1.,$CHAR1.",
    "30,3,hqo_card_rand_dig,Z3.,F3.",
    "33,3,hqo_sas_card_rand_dig,Z3.,F3.",
    "36,32,hqo_ob_userid,$CHAR32.,$CHAR32.",
    "68,1,hqo_entity_use_ob_userid,$CHAR1.,$CHAR1.",
    "69,1,hqo_new_ob_userid_flag,$CHAR1.,$CHAR1.",
    "70,3,hqo_ob_userid_rand_dig,Z3.,F3.",
    "73,3,hqo_sas_ob_userid_rand_dig,Z3.,F3.",
    "76,32,hqo_pb_userid,$CHAR32.,$CHAR32.",
    "108,1,hqo_entity_use_pb_userid,$CHAR1.,$CHAR1.",
    "109,1,hqo_new_pb_userid_flag,$CHAR1.,$CHAR1.",
    "110,3,hqo_sas_pb_userid_rand_dig,Z3.,F3.",
    "113,3,hqo_daily_limit_type,$CHAR3.,$CHAR3.",
    "116,4,hqo_daily_limit_sub_type,$CHAR4.,$CHAR4.",
    "120,22,hqo_daily_limit_amt,E22.,E22.",
    "142,3,hqo_daily_limit_cnt,Z3.,F3."
  };

  /**
   * Decoded values for the fields after the id/version; the numeric ones are boxed so a null
   * result from an informat is kept as null instead of being forced to zero.
   */
  private String cardNum;
  private String entityUseCard;
  private String newCardFlag;
  private Long cardRandDig;
  private Long sasCardRandDig;
  private String obUserid;
  private String entityUseObUserid;
  private String newObUseridFlag;
  private Long obUseridRandDig;
  private Long sasObUseridRandDig;
  private String pbUserid;
  private String entityUsePbUserid;
  private String newPbUseridFlag;
  private Long sasPbUseridRandDig;
  private String dailyLimitType;
  private String dailyLimitSubType;
  private Double dailyLimitAmt;
  private Long dailyLimitCnt;


  public HQOSegment() {
    // Without an argument every field conversion uses ASCII.
    this(Encoding.ASCII);
  }

  public HQOSegment(Encoding encoding) {
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  public HQOSegment(byte[] buffer, Encoding encoding) {
    // Reads a record that begins at index 0 of the given array.
    this(buffer, 0, encoding);
  }

  public HQOSegment(byte[] buffer, int offset, Encoding encoding) {
    // Runs first so the superclass constructor has finished before any setter touches the
    // inherited buffer. Each parser then reads at offset plus the field start, so with offset 40
    // the card number comes from bytes 48 to 67. The array needs at least offset + 145 bytes or
    // System.arraycopy throws IndexOutOfBoundsException. Order is free because each field has its
    // own byte range.
    this(encoding);
    parseCardNum(buffer, offset);
    parseEntityUseCard(buffer, offset);
    parseNewCardFlag(buffer, offset);
    parseCardRandDig(buffer, offset);
    parseSasCardRandDig(buffer, offset);
    parseObUserid(buffer, offset);
    parseEntityUseObUserid(buffer, offset);
    parseNewObUseridFlag(buffer, offset);
    parseObUseridRandDig(buffer, offset);
    parseSasObUseridRandDig(buffer, offset);
    parsePbUserid(buffer, offset);
    parseEntityUsePbUserid(buffer, offset);
    parseNewPbUseridFlag(buffer, offset);
    parseSasPbUseridRandDig(buffer, offset);
    parseDailyLimitType(buffer, offset);
    parseDailyLimitSubType(buffer, offset);
    parseDailyLimitAmt(buffer, offset);
    parseDailyLimitCnt(buffer, offset);
  }

  /**
   * Copies the 20-byte slice into its own array for the informat, then routes the decoded string
   * through setCardNum. That setter re-encodes it into this segment's buffer at 8, so the stored
   * bytes are the re-formatted value, not a raw copy of the input. Every parser below follows this
   * pattern.
   */
  private void parseCardNum(byte[] buffer, int offset) {
    byte[] input = new byte[20];
    System.arraycopy(buffer, 8 + offset, input, 0, 20);
    String value = InformatCHAR.parse(input, encoding);
    setCardNum(value);
  }

  private void parseEntityUseCard(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 28 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setEntityUseCard(value);
  }

  private void parseNewCardFlag(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 29 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setNewCardFlag(value);
  }

  /**
   * InformatF yields a Double; null stays null, otherwise longValue() truncates toward zero, so a
   * decoded 12.0 becomes 12 and 7.9 would become 7. The other three-digit parsers convert the same
   * way.
   */
  private void parseCardRandDig(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 30 + offset, input, 0, 3);
    Double value = InformatF.parse(input, encoding);
    setCardRandDig((value == null ? null : value.longValue()));
  }

  private void parseSasCardRandDig(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 33 + offset, input, 0, 3);
    Double value = InformatF.parse(input, encoding);
    setSasCardRandDig((value == null ? null : value.longValue()));
  }

  private void parseObUserid(byte[] buffer, int offset) {
    byte[] input = new byte[32];
    System.arraycopy(buffer, 36 + offset, input, 0, 32);
    String value = InformatCHAR.parse(input, encoding);
    setObUserid(value);
  }

  private void parseEntityUseObUserid(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 68 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setEntityUseObUserid(value);
  }

  private void parseNewObUseridFlag(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 69 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setNewObUseridFlag(value);
  }

  private void parseObUseridRandDig(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 70 + offset, input, 0, 3);
    Double value = InformatF.parse(input, encoding);
    setObUseridRandDig((value == null ? null : value.longValue()));
  }

  private void parseSasObUseridRandDig(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 73 + offset, input, 0, 3);
    Double value = InformatF.parse(input, encoding);
    setSasObUseridRandDig((value == null ? null : value.longValue()));
  }

  private void parsePbUserid(byte[] buffer, int offset) {
    byte[] input = new byte[32];
    System.arraycopy(buffer, 76 + offset, input, 0, 32);
    String value = InformatCHAR.parse(input, encoding);
    setPbUserid(value);
  }

  private void parseEntityUsePbUserid(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 108 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setEntityUsePbUserid(value);
  }

  private void parseNewPbUseridFlag(byte[] buffer, int offset) {
    byte[] input = new byte[1];
    System.arraycopy(buffer, 109 + offset, input, 0, 1);
    String value = InformatCHAR.parse(input, encoding);
    setNewPbUseridFlag(value);
  }

  /**
   * Reads 110 to 112, right after the pb userid flag at 109; unlike the card and ob userid groups,
   * FIELDS lists no plain rand-dig field for pb, only this one.
   */
  private void parseSasPbUseridRandDig(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 110 + offset, input, 0, 3);
    Double value = InformatF.parse(input, encoding);
    setSasPbUseridRandDig((value == null ? null : value.longValue()));
  }

  private void parseDailyLimitType(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 113 + offset, input, 0, 3);
    String value = InformatCHAR.parse(input, encoding);
    setDailyLimitType(value);
  }

  private void parseDailyLimitSubType(byte[] buffer, int offset) {
    byte[] input = new byte[4];
    System.arraycopy(buffer, 116 + offset, input, 0, 4);
    String value = InformatCHAR.parse(input, encoding);
    setDailyLimitSubType(value);
  }

  /**
   * The amount stays a Double: it is read with InformatE from 22 bytes and written back by
   * setDailyLimitAmt with FormatE at the same width.
   */
  private void parseDailyLimitAmt(byte[] buffer, int offset) {
    byte[] input = new byte[22];
    System.arraycopy(buffer, 120 + offset, input, 0, 22);
    Double value = InformatE.parse(input, encoding);
    setDailyLimitAmt(value);
  }

  /**
   * Last field, 142 to 144; its end is LENGTH.
   */
  private void parseDailyLimitCnt(byte[] buffer, int offset) {
    byte[] input = new byte[3];
    System.arraycopy(buffer, 142 + offset, input, 0, 3);
    Double value = InformatF.parse(input, encoding);
    setDailyLimitCnt((value == null ? null : value.longValue()));
  }

  @Override
  protected void refreshBuffer() {
    setCardNum(cardNum);
    setEntityUseCard(entityUseCard);
    setNewCardFlag(newCardFlag);
    setCardRandDig(cardRandDig);
    setSasCardRandDig(sasCardRandDig);
    setObUserid(obUserid);
    setEntityUseObUserid(entityUseObUserid);
    setNewObUseridFlag(newObUseridFlag);
    setObUseridRandDig(obUseridRandDig);
    setSasObUseridRandDig(sasObUseridRandDig);
    setPbUserid(pbUserid);
    setEntityUsePbUserid(entityUsePbUserid);
    setNewPbUseridFlag(newPbUseridFlag);
    setSasPbUseridRandDig(sasPbUseridRandDig);
    setDailyLimitType(dailyLimitType);
    setDailyLimitSubType(dailyLimitSubType);
    setDailyLimitAmt(dailyLimitAmt);
    setDailyLimitCnt(dailyLimitCnt);
  }

  public String getCardNum() {
    return cardNum;
  }

  /**
   * Offsets in setters are absolute within this segment's buffer, unlike the parsers, which add
   * the caller's offset. The value is formatted to a 20-byte width and copied to positions 8 to
   * 27; arraycopy needs the formatter's result to have at least 20 bytes.
   */
  public void setCardNum(String cardNum) {
    this.cardNum = cardNum;
    byte[] value = FormatCHAR.format(getCardNum(), 20, encoding);
    System.arraycopy(value, 0, buffer, 8, 20);
  }

  public String getEntityUseCard() {
    return entityUseCard;
  }

  public void setEntityUseCard(String entityUseCard) {
    this.entityUseCard = entityUseCard;
    byte[] value = FormatCHAR.format(getEntityUseCard(), 1, encoding);
    System.arraycopy(value, 0, buffer, 28, 1);
  }

  public String getNewCardFlag() {
    return newCardFlag;
  }

  public void setNewCardFlag(String newCardFlag) {
    this.newCardFlag = newCardFlag;
    byte[] value = FormatCHAR.format(getNewCardFlag(), 1, encoding);
    System.arraycopy(value, 0, buffer, 29, 1);
  }

  public Long getCardRandDig() {
    return cardRandDig;
  }

  /**
   * FormatZ writes the number into bytes 30 to 32, while the parse path reads this slot through
   * InformatF, so writing and reading use different converters.
   */
  public void setCardRandDig(Long cardRandDig) {
    this.cardRandDig = cardRandDig;
    byte[] value = FormatZ.format(getCardRandDig(), 3, encoding);
    System.arraycopy(value, 0, buffer, 30, 3);
  }

  public Long getSasCardRandDig() {
    return sasCardRandDig;
  }

  public void setSasCardRandDig(Long sasCardRandDig) {
    this.sasCardRandDig = sasCardRandDig;
    byte[] value = FormatZ.format(getSasCardRandDig(), 3, encoding);
    System.arraycopy(value, 0, buffer, 33, 3);
  }

  public String getObUserid() {
    return obUserid;
  }

  public void setObUserid(String obUserid) {
    this.obUserid = obUserid;
    byte[] value = FormatCHAR.format(getObUserid(), 32, encoding);
    System.arraycopy(value, 0, buffer, 36, 32);
  }

  public String getEntityUseObUserid() {
    return entityUseObUserid;
  }

  public void setEntityUseObUserid(String entityUseObUserid) {
    this.entityUseObUserid = entityUseObUserid;
    byte[] value = FormatCHAR.format(getEntityUseObUserid(), 1, encoding);
    System.arraycopy(value, 0, buffer, 68, 1);
  }

  public String getNewObUseridFlag() {
    return newObUseridFlag;
  }

  public void setNewObUseridFlag(String newObUseridFlag) {
    this.newObUseridFlag = newObUseridFlag;
    byte[] value = FormatCHAR.format(getNewObUseridFlag(), 1, encoding);
    System.arraycopy(value, 0, buffer, 69, 1);
  }

  public Long getObUseridRandDig() {
    return obUseridRandDig;
  }

  public void setObUseridRandDig(Long obUseridRandDig) {
    this.obUseridRandDig = obUseridRandDig;
    byte[] value = FormatZ.format(getObUseridRandDig(), 3, encoding);
    System.arraycopy(value, 0, buffer, 70, 3);
  }

  public Long getSasObUseridRandDig() {
    return sasObUseridRandDig;
  }

  public void setSasObUseridRandDig(Long sasObUseridRandDig) {
    this.sasObUseridRandDig = sasObUseridRandDig;
    byte[] value = FormatZ.format(getSasObUseridRandDig(), 3, encoding);
    System.arraycopy(value, 0, buffer, 73, 3);
  }

  public String getPbUserid() {
    return pbUserid;
  }

  /**
   * Second 32-byte text field, bytes 76 to 107, placed directly after the ob userid group ends at
   * 75.
   */
  public void setPbUserid(String pbUserid) {
    this.pbUserid = pbUserid;
    byte[] value = FormatCHAR.format(getPbUserid(), 32, encoding);
    System.arraycopy(value, 0, buffer, 76, 32);
  }

  public String getEntityUsePbUserid() {
    return entityUsePbUserid;
  }

  public void setEntityUsePbUserid(String entityUsePbUserid) {
    this.entityUsePbUserid = entityUsePbUserid;
    byte[] value = FormatCHAR.format(getEntityUsePbUserid(), 1, encoding);
    System.arraycopy(value, 0, buffer, 108, 1);
  }

  public String getNewPbUseridFlag() {
    return newPbUseridFlag;
  }

  public void setNewPbUseridFlag(String newPbUseridFlag) {
    this.newPbUseridFlag = newPbUseridFlag;
    byte[] value = FormatCHAR.format(getNewPbUseridFlag(), 1, encoding);
    System.arraycopy(value, 0, buffer, 109, 1);
  }

  public Long getSasPbUseridRandDig() {
    return sasPbUseridRandDig;
  }

  public void setSasPbUseridRandDig(Long sasPbUseridRandDig) {
    this.sasPbUseridRandDig = sasPbUseridRandDig;
    byte[] value = FormatZ.format(getSasPbUseridRandDig(), 3, encoding);
    System.arraycopy(value, 0, buffer, 110, 3);
  }

  public String getDailyLimitType() {
    return dailyLimitType;
  }

  /**
   * The two limit-type codes are plain text, 3 bytes at 113 to 115 here and 4 bytes at 116 to 119
   * in setDailyLimitSubType.
   */
  public void setDailyLimitType(String dailyLimitType) {
    this.dailyLimitType = dailyLimitType;
    byte[] value = FormatCHAR.format(getDailyLimitType(), 3, encoding);
    System.arraycopy(value, 0, buffer, 113, 3);
  }

  public String getDailyLimitSubType() {
    return dailyLimitSubType;
  }

  public void setDailyLimitSubType(String dailyLimitSubType) {
    this.dailyLimitSubType = dailyLimitSubType;
    byte[] value = FormatCHAR.format(getDailyLimitSubType(), 4, encoding);
    System.arraycopy(value, 0, buffer, 116, 4);
  }

  public Double getDailyLimitAmt() {
    return dailyLimitAmt;
  }

  public void setDailyLimitAmt(Double dailyLimitAmt) {
    this.dailyLimitAmt = dailyLimitAmt;
    // FormatE encodes the Double into bytes 120 to 141, the widest numeric slot in the record.
    byte[] value = FormatE.format(getDailyLimitAmt(), 22, encoding);
    System.arraycopy(value, 0, buffer, 120, 22);
  }

  public Long getDailyLimitCnt() {
    return dailyLimitCnt;
  }

  public void setDailyLimitCnt(Long dailyLimitCnt) {
    this.dailyLimitCnt = dailyLimitCnt;
    // Writes the final 3 bytes, 142 to 144.
    byte[] value = FormatZ.format(getDailyLimitCnt(), 3, encoding);
    System.arraycopy(value, 0, buffer, 142, 3);
  }

  @Override
  protected int getSortOrder() {
    // The rank comes from the HQO entry's index in Transaction.SEGMENT_TYPES, so segment ordering
    // follows that enum and not a number kept here.
    return Transaction.SEGMENT_TYPES.HQO.getIndex();
  }

  @Override
  public Transaction.SEGMENT_TYPES getSegmentType() {
    return Transaction.SEGMENT_TYPES.HQO;
  }
}
