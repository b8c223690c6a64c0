/*
 * Maps one fixed-width 138-byte record onto typed Java fields and keeps the two in step. The
 * parsing constructor cuts each field out of a caller's byte array at a fixed start plus an
 * offset, decodes it with an informat class and hands the result to that field's setter. Each
 * setter stores the value, then at once re-encodes it with a format class into the inherited
 * segment buffer at the field's fixed position, so after any set call the field and its bytes
 * agree. refreshBuffer replays all the setters to rewrite the buffer from the stored values, and
 * the last two methods tie the segment to the DCB entry of Transaction.SEGMENT_TYPES.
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

import java.sql.Date;

/**
 * Segment subclass with a fixed byte layout: each field's start and width are hard-coded in its
 * parse method and again in its setter, and FIELDS lists the same positions as text. Nothing in
 * this class derives one of these from another, so moving or resizing a field means editing all
 * three places together.
 */
public class DCBSegment extends Segment {

  /**
   * The ACRONYM of the Segment DCBSegment
   */
  public final static String ACRONYM = "DCB";

  /**
   * The ID_VERSION of the Segment DCBSegment
   */
  public final static String ID_VERSION = "01600901";

  /**
   * The LENGTH of the Segment DCBSegment
   */
  public final static int LENGTH = 138;

  /**
   * Each entry is start,width,name,write format,read format. For example, dcb_cb_score is 8,4:
   * parseCbScore reads it at 8 + offset, and setCbScore writes buffer[8..11] with FormatZ (Z4.)
   * while parsing uses InformatF (F4.). The entries tile the record with no gaps. The last one
   * starts at 135 with width 3 and ends at 138, equal to LENGTH. The first entry, 0,8, is the
   * id-version slot, which no parse method or setter in this class touches.
   */
  public final static String FIELDS[] = {"0,8,dcb_seg_id_version,$CHAR8.,$CHAR8.",
                                         "8,4,dcb_cb_score,Z4.,F4.",
                                         "12,3,dcb_num_opn_trd,Z3.,F3.",
                                         "15,3,dcb_num_opn_rev_trd,Z3.,F3.",
                                         "18,8,dcb_bal_opn_trd,Z8.,F8.",
                                         "26,2,dcb_num_opn_instl_trd,Z2.,F2.",
                                         "28,8,dcb_bal_instl_trd,Z8.,F8.",
                                         "36,2,dcb_num_mort,Z2.,F2.",
                                         "38,8,dcb_bal_mort,Z8.,F8.",
                                         "46,2,dcb_joint_held_num,Z2.,F2.",
                                         "48,2,dcb_resid_len,Z2.,F2.",
                                         "50,8,dcb_bal_opn_rev_trd,Z8.,F8.",
                                         "58,8,dcb_cl_opn_rev_trd,Z8.,F8.",
                                         "66,2,dcb_inq_6m,Z2.,F2.",
                                         "68,2,dcb_inq_12m,Z2.,F2.",
                                         "70,3,dcb_age_oldest,Z3.,F3.",
                                         "73,3,dcb_age_newest,Z3.,F3.",
                                         "76,2,dcb_new_trds_6_m,Z2.,F2.",
                                         "78,2,dcb_new_trds_12_m,Z2.,F2.",
                                         "80,2,dcb_num_60pd,Z2.,F2.",
                                         "82,2,dcb_num_90pd,Z2.,F2.",
                                         "84,2,dcb_num_60pd_12m,Z2.,F2.",
                                         "86,2,dcb_num_public_records,Z2.,F2.",
                                         "88,2,dcb_num_chg_off,Z2.,F2.",
                                         "90,2,dcb_num_fcl,Z2.,F2.",
                                         "92,2,dcb_num_repo,Z2.,F2.",
                                         "94,8,dcb_lst_updt_dt,YYMMDDN8.,YYMMDD8.",
                                         "102,1,dcb_dispute_ind,$CHAR1.,$CHAR1.",
                                         "103,1,dcb_fraud_flag,$CHAR1.,$CHAR1.",
                                         "104,2,dcb_user_def_n2_1,Z2.,F2.",
                                         "106,2,dcb_user_def_n2_2,Z2.,F2.",
                                         "108,3,dcb_user_def_n3_1,Z3.,F3.",
                                         "111,3,dcb_user_def_n3_2,Z3.,F3.",
                                         "114,8,dcb_user_def_n8_1,Z8.,F8.",
                                         "122,8,dcb_user_def_n8_2,Z8.,F8.",
                                         "130,1,dcb_user_def_c1_1,$CHAR1.,$CHAR1.",
                                         "131,1,dcb_user_def_c1_2,$CHAR1.,$CHAR1.",
                                         "132,3,dcb_user_def_c3_1,$CHAR3.,$CHAR3.",
                                         "135,3,dcb_user_def_c3_2,$CHAR3.,$CHAR3."};

  // Fields
  private Long cbScore;
  /**
   * Numeric fields are boxed Long. A null Double from InformatF stays null instead of becoming
   * zero, and the value, null or not, is passed to FormatZ at the field's fixed width.
   */
  private Long numOpnTrd;
  private Long numOpnRevTrd;
  private Long balOpnTrd;
  private Long numOpnInstlTrd;
  private Long balInstlTrd;
  private Long numMort;
  private Long balMort;
  private Long jointHeldNum;
  private Long residLen;
  private Long balOpnRevTrd;
  private Long clOpnRevTrd;
  private Long inq6m;
  private Long inq12m;
  private Long ageOldest;
  private Long ageNewest;
  private Long newTrds6M;
  private Long newTrds12M;
  private Long num60pd;
  private Long num90pd;
  private Long num60pd12m;
  private Long numPublicRecords;
  private Long numChgOff;
  private Long numFcl;
  private Long numRepo;
  /**
   * The only date field. It is read with InformatYYMMDD and written with FormatYYMMDDN over the 8
   * bytes at 94, matching the YYMMDD8. and YYMMDDN8. pair in FIELDS.
   */
  private Date lstUpdtDt;
  /**
   * Character fields hold whatever String InformatCHAR returns or a caller sets. On write,
   * FormatCHAR is asked for the field width (1 or 3 bytes), and only that many bytes are copied.
   */
  private String disputeInd;
  private String fraudFlag;
  private Long userDefN21;
  private Long userDefN22;
  private Long userDefN31;
  private Long userDefN32;
  private Long userDefN81;
  private Long userDefN82;
  private String userDefC11;
  private String userDefC12;
  private String userDefC31;
  private String userDefC32;

  /**
   * Defaults to ASCII. No setter runs here, so every Java field starts as null.
   */
  public DCBSegment() {
    this(Encoding.ASCII);
  }

  /**
   * Passes the version string, acronym and 138-byte length to Segment. No field is parsed or set,
   * and every parse and format call below passes the inherited encoding field.
   */
  public DCBSegment(Encoding encoding) {
    super(ID_VERSION, ACRONYM, LENGTH, encoding);
  }

  /**
   * Same as reading at offset 0: the record must occupy buffer[0..137].
   */
  public DCBSegment(byte[] buffer, Encoding encoding) {
    this(buffer, 0, encoding);
  }

  /**
   * Builds an empty segment first, then fills it field by field from buffer[offset .. offset+137].
   * Each step copies its slice, decodes it and calls the matching setter, so the values end up
   * re-encoded in this segment's own buffer; the caller's array is only read. Bytes
   * offset..offset+7 are never read here. If the array is shorter than offset + 138,
   * System.arraycopy throws IndexOutOfBoundsException at the first slice that runs past the end,
   * and the constructor then throws without returning a segment.
   */
  public DCBSegment(byte[] buffer, int offset, Encoding encoding) {
    this(encoding);

    // The setters write disjoint byte ranges, so these parse calls could run in any order. They
    // follow the order of FIELDS.
    parseCbScore(buffer, offset);

    parseNumOpnTrd(buffer, offset);

    parseNumOpnRevTrd(buffer, offset);

    parseBalOpnTrd(buffer, offset);

    parseNumOpnInstlTrd(buffer, offset);

    parseBalInstlTrd(buffer, offset);

    parseNumMort(buffer, offset);

    parseBalMort(buffer, offset);

    parseJointHeldNum(buffer, offset);

    parseResidLen(buffer, offset);

    parseBalOpnRevTrd(buffer, offset);

    parseClOpnRevTrd(buffer, offset);

    parseInq6m(buffer, offset);

    parseInq12m(buffer, offset);

    parseAgeOldest(buffer, offset);

    parseAgeNewest(buffer, offset);

    parseNewTrds6M(buffer, offset);

    parseNewTrds12M(buffer, offset);

    parseNum60pd(buffer, offset);

    parseNum90pd(buffer, offset);

    parseNum60pd12m(buffer, offset);

    parseNumPublicRecords(buffer, offset);

    parseNumChgOff(buffer, offset);

    parseNumFcl(buffer, offset);

    parseNumRepo(buffer, offset);

    // The date is the one step that does not pass through a Double. InformatYYMMDD yields the Date
    // directly, and it is stored unchanged, null included.
    parseLstUpdtDt(buffer, offset);

    parseDisputeInd(buffer, offset);

    parseFraudFlag(buffer, offset);

    parseUserDefN21(buffer, offset);

    parseUserDefN22(buffer, offset);

    parseUserDefN31(buffer, offset);

    parseUserDefN32(buffer, offset);

    parseUserDefN81(buffer, offset);

    parseUserDefN82(buffer, offset);

    // The last four steps read text slots. Whatever InformatCHAR returns, null or padded, is
    // stored as is and is what the getters later return.
    parseUserDefC11(buffer, offset);

    parseUserDefC12(buffer, offset);

    parseUserDefC31(buffer, offset);

    parseUserDefC32(buffer, offset);
  }


  /**
   * Copies the 4 bytes at offset + 8 into a fresh array so InformatF sees only this field:
   * buffer[8..11] for offset 0, buffer[28..31] for offset 20. A null Double stays null. Otherwise
   * longValue() drops any fraction toward zero, so 712.9 would be stored as 712. The setter then
   * writes the re-formatted value at the unshifted position 8 of this segment's buffer, not at 8 +
   * offset.
   */
  private void parseCbScore(byte[] buffer, int offset) {
    byte[] bytes = new byte[4];
    System.arraycopy(buffer, 8 + offset, bytes, 0, 4);
    Double value = InformatF.parse(bytes, encoding);
    setCbScore(value == null ? null : value.longValue());
  }

  /**
   * Same pattern at start 12, width 3. Since 12 + 3 = 15 is exactly where parseNumOpnRevTrd
   * starts, neighbouring slices touch but never overlap.
   */
  private void parseNumOpnTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 12 + offset, bytes, 0, 3);
    Double value = InformatF.parse(bytes, encoding);
    setNumOpnTrd(value == null ? null : value.longValue());
  }

  private void parseNumOpnRevTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 15 + offset, bytes, 0, 3);
    Double value = InformatF.parse(bytes, encoding);
    setNumOpnRevTrd(value == null ? null : value.longValue());
  }

  /**
   * The array size and the copy length must both be 8. If one changed without the other, arraycopy
   * would either throw or leave zero bytes at the end of the slice passed to InformatF.
   */
  private void parseBalOpnTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 18 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setBalOpnTrd(value == null ? null : value.longValue());
  }

  private void parseNumOpnInstlTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 26 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNumOpnInstlTrd(value == null ? null : value.longValue());
  }

  private void parseBalInstlTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 28 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setBalInstlTrd(value == null ? null : value.longValue());
  }

  private void parseNumMort(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 36 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNumMort(value == null ? null : value.longValue());
  }

  private void parseBalMort(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 38 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setBalMort(value == null ? null : value.longValue());
  }

  private void parseJointHeldNum(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 46 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setJointHeldNum(value == null ? null : value.longValue());
  }

  private void parseResidLen(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 48 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setResidLen(value == null ? null : value.longValue());
  }

  private void parseBalOpnRevTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 50 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setBalOpnRevTrd(value == null ? null : value.longValue());
  }

  private void parseClOpnRevTrd(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 58 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setClOpnRevTrd(value == null ? null : value.longValue());
  }

  private void parseInq6m(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 66 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setInq6m(value == null ? null : value.longValue());
  }

  private void parseInq12m(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 68 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setInq12m(value == null ? null : value.longValue());
  }

  private void parseAgeOldest(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 70 + offset, bytes, 0, 3);
    Double value = InformatF.parse(bytes, encoding);
    setAgeOldest(value == null ? null : value.longValue());
  }

  private void parseAgeNewest(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 73 + offset, bytes, 0, 3);
    Double value = InformatF.parse(bytes, encoding);
    setAgeNewest(value == null ? null : value.longValue());
  }

  private void parseNewTrds6M(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 76 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNewTrds6M(value == null ? null : value.longValue());
  }

  private void parseNewTrds12M(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 78 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNewTrds12M(value == null ? null : value.longValue());
  }

  private void parseNum60pd(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 80 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNum60pd(value == null ? null : value.longValue());
  }

  private void parseNum90pd(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 82 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNum90pd(value == null ? null : value.longValue());
  }

  private void parseNum60pd12m(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 84 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNum60pd12m(value == null ? null : value.longValue());
  }

  private void parseNumPublicRecords(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 86 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNumPublicRecords(value == null ? null : value.longValue());
  }

  private void parseNumChgOff(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 88 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNumChgOff(value == null ? null : value.longValue());
  }

  private void parseNumFcl(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 90 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNumFcl(value == null ? null : value.longValue());
  }

  private void parseNumRepo(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 92 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setNumRepo(value == null ? null : value.longValue());
  }

  /**
   * Reads the eight bytes at 94 and decodes them with InformatYYMMDD into a java.sql.Date. There
   * is no null branch: the result goes straight to setLstUpdtDt, which passes it on to
   * FormatYYMMDDN.
   */
  private void parseLstUpdtDt(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 94 + offset, bytes, 0, 8);
    Date value = InformatYYMMDD.parse(bytes, encoding);
    setLstUpdtDt(value);
  }

  /**
   * One-byte slice at 102, decoded as text. The String from InformatCHAR is stored with no
   * trimming or checks, and 103 is where the next field starts.
   */
  private void parseDisputeInd(byte[] buffer, int offset) {
    byte[] bytes = new byte[1];
    System.arraycopy(buffer, 102 + offset, bytes, 0, 1);
    String value = InformatCHAR.parse(bytes, encoding);
    setDisputeInd(value);
  }

  private void parseFraudFlag(byte[] buffer, int offset) {
    byte[] bytes = new byte[1];
    System.arraycopy(buffer, 103 + offset, bytes, 0, 1);
    String value = InformatCHAR.parse(bytes, encoding);
    setFraudFlag(value);
  }

  /**
   * The user-defined numeric slots from 104 to 129 parse exactly like the counts above, with
   * widths 2 here, then 2, 3, 3, 8 and 8 bytes.
   */
  private void parseUserDefN21(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 104 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setUserDefN21(value == null ? null : value.longValue());
  }

  private void parseUserDefN22(byte[] buffer, int offset) {
    byte[] bytes = new byte[2];
    System.arraycopy(buffer, 106 + offset, bytes, 0, 2);
    Double value = InformatF.parse(bytes, encoding);
    setUserDefN22(value == null ? null : value.longValue());
  }

  private void parseUserDefN31(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 108 + offset, bytes, 0, 3);
    Double value = InformatF.parse(bytes, encoding);
    setUserDefN31(value == null ? null : value.longValue());
  }

  private void parseUserDefN32(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 111 + offset, bytes, 0, 3);
    Double value = InformatF.parse(bytes, encoding);
    setUserDefN32(value == null ? null : value.longValue());
  }

  private void parseUserDefN81(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 114 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setUserDefN81(value == null ? null : value.longValue());
  }

  private void parseUserDefN82(byte[] buffer, int offset) {
    byte[] bytes = new byte[8];
    System.arraycopy(buffer, 122 + offset, bytes, 0, 8);
    Double value = InformatF.parse(bytes, encoding);
    setUserDefN82(value == null ? null : value.longValue());
  }

  private void parseUserDefC11(byte[] buffer, int offset) {
    byte[] bytes = new byte[1];
    System.arraycopy(buffer, 130 + offset, bytes, 0, 1);
    String value = InformatCHAR.parse(bytes, encoding);
    setUserDefC11(value);
  }

  private void parseUserDefC12(byte[] buffer, int offset) {
    byte[] bytes = new byte[1];
    System.arraycopy(buffer, 131 + offset, bytes, 0, 1);
    String value = InformatCHAR.parse(bytes, encoding);
    setUserDefC12(value);
  }

  /**
   * Three-byte text slice at 132. Together with parseUserDefC32 at 135, it fills the record up to
   * byte 137, the last one within LENGTH.
   */
  private void parseUserDefC31(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 132 + offset, bytes, 0, 3);
    String value = InformatCHAR.parse(bytes, encoding);
    setUserDefC31(value);
  }

  private void parseUserDefC32(byte[] buffer, int offset) {
    byte[] bytes = new byte[3];
    System.arraycopy(buffer, 135 + offset, bytes, 0, 3);
    String value = InformatCHAR.parse(bytes, encoding);
    setUserDefC32(value);
  }

  /**
   * Re-encodes every stored field into the buffer by passing each current value back through its
   * own setter. The values do not change; only their bytes are rewritten. Bytes 0..7 are left as
   * they are, because no setter covers them. A null field goes to its format class as null, just
   * as it does on a fresh or parsed segment.
   */
  @Override
  protected void refreshBuffer() {
    setCbScore(cbScore);
    setNumOpnTrd(numOpnTrd);
    setNumOpnRevTrd(numOpnRevTrd);
    setBalOpnTrd(balOpnTrd);
    setNumOpnInstlTrd(numOpnInstlTrd);
    setBalInstlTrd(balInstlTrd);
    setNumMort(numMort);
    setBalMort(balMort);
    setJointHeldNum(jointHeldNum);
    setResidLen(residLen);
    setBalOpnRevTrd(balOpnRevTrd);
    setClOpnRevTrd(clOpnRevTrd);
    setInq6m(inq6m);
    setInq12m(inq12m);
    setAgeOldest(ageOldest);
    setAgeNewest(ageNewest);
    setNewTrds6M(newTrds6M);
    setNewTrds12M(newTrds12M);
    setNum60pd(num60pd);
    setNum90pd(num90pd);
    setNum60pd12m(num60pd12m);
    setNumPublicRecords(numPublicRecords);
    setNumChgOff(numChgOff);
    setNumFcl(numFcl);
    setNumRepo(numRepo);
    setLstUpdtDt(lstUpdtDt);
    setDisputeInd(disputeInd);
    setFraudFlag(fraudFlag);
    setUserDefN21(userDefN21);
    setUserDefN22(userDefN22);
    setUserDefN31(userDefN31);
    setUserDefN32(userDefN32);
    setUserDefN81(userDefN81);
    setUserDefN82(userDefN82);
    setUserDefC11(userDefC11);
    setUserDefC12(userDefC12);
    setUserDefC31(userDefC31);
    setUserDefC32(userDefC32);
  }


  /**
   * Accessor for the field: cbScore
   */
  public Long getCbScore() {
    return cbScore;
  }

  /**
   * Mutator for the field: cbScore
   */
  public void setCbScore(final Long cbScore) {
    this.cbScore = cbScore;
    // Formats from the field just assigned, read back through the getter. FormatZ receives width 4
    // and the inherited encoding, and a null Long is passed through to it.
    final byte[] bytes = FormatZ.format(getCbScore(), 4, encoding);
    // Copies exactly 4 bytes into buffer[8..11]. FormatZ must return at least 4 bytes or arraycopy
    // throws, and any extra bytes are dropped. The field is assigned before this copy, so if the
    // copy throws, the field holds the new value while the buffer still holds the old bytes.
    System.arraycopy(bytes, 0, buffer, 8, 4);
  }

  /**
   * Accessor for the field: numOpnTrd
   */
  public Long getNumOpnTrd() {
    return numOpnTrd;
  }

  /**
   * Mutator for the field: numOpnTrd
   */
  public void setNumOpnTrd(final Long numOpnTrd) {
    this.numOpnTrd = numOpnTrd;
    // Width 3 at start 12: for example, a value of 5 is sent to FormatZ for a 3-byte field, and
    // the result lands in buffer[12..14].
    final byte[] bytes = FormatZ.format(getNumOpnTrd(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 12, 3);
  }

  /**
   * Accessor for the field: numOpnRevTrd
   */
  public Long getNumOpnRevTrd() {
    return numOpnRevTrd;
  }

  /**
   * Mutator for the field: numOpnRevTrd
   */
  public void setNumOpnRevTrd(final Long numOpnRevTrd) {
    this.numOpnRevTrd = numOpnRevTrd;
    final byte[] bytes = FormatZ.format(getNumOpnRevTrd(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 15, 3);
  }

  /**
   * Accessor for the field: balOpnTrd
   */
  public Long getBalOpnTrd() {
    return balOpnTrd;
  }

  /**
   * Mutator for the field: balOpnTrd
   */
  public void setBalOpnTrd(final Long balOpnTrd) {
    this.balOpnTrd = balOpnTrd;
    // Eight-byte slot at 18..25. The other 8-byte numeric setters use the same layout at 28, 38,
    // 50, 58, 114 and 122.
    final byte[] bytes = FormatZ.format(getBalOpnTrd(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 18, 8);
  }

  /**
   * Accessor for the field: numOpnInstlTrd
   */
  public Long getNumOpnInstlTrd() {
    return numOpnInstlTrd;
  }

  /**
   * Mutator for the field: numOpnInstlTrd
   */
  public void setNumOpnInstlTrd(final Long numOpnInstlTrd) {
    this.numOpnInstlTrd = numOpnInstlTrd;
    final byte[] bytes = FormatZ.format(getNumOpnInstlTrd(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 26, 2);
  }

  /**
   * Accessor for the field: balInstlTrd
   */
  public Long getBalInstlTrd() {
    return balInstlTrd;
  }

  /**
   * Mutator for the field: balInstlTrd
   */
  public void setBalInstlTrd(final Long balInstlTrd) {
    this.balInstlTrd = balInstlTrd;
    final byte[] bytes = FormatZ.format(getBalInstlTrd(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 28, 8);
  }

  /**
   * Accessor for the field: numMort
   */
  public Long getNumMort() {
    return numMort;
  }

  /**
   * Mutator for the field: numMort
   */
  public void setNumMort(final Long numMort) {
    this.numMort = numMort;
    final byte[] bytes = FormatZ.format(getNumMort(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 36, 2);
  }

  /**
   * Accessor for the field: balMort
   */
  public Long getBalMort() {
    return balMort;
  }

  /**
   * Mutator for the field: balMort
   */
  public void setBalMort(final Long balMort) {
    this.balMort = balMort;
    final byte[] bytes = FormatZ.format(getBalMort(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 38, 8);
  }

  /**
   * Accessor for the field: jointHeldNum
   */
  public Long getJointHeldNum() {
    return jointHeldNum;
  }

  /**
   * Mutator for the field: jointHeldNum
   */
  public void setJointHeldNum(final Long jointHeldNum) {
    this.jointHeldNum = jointHeldNum;
    final byte[] bytes = FormatZ.format(getJointHeldNum(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 46, 2);
  }

  /**
   * Accessor for the field: residLen
   */
  public Long getResidLen() {
    return residLen;
  }

  /**
   * Mutator for the field: residLen
   */
  public void setResidLen(final Long residLen) {
    this.residLen = residLen;
    final byte[] bytes = FormatZ.format(getResidLen(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 48, 2);
  }

  /**
   * Accessor for the field: balOpnRevTrd
   */
  public Long getBalOpnRevTrd() {
    return balOpnRevTrd;
  }

  /**
   * Mutator for the field: balOpnRevTrd
   */
  public void setBalOpnRevTrd(final Long balOpnRevTrd) {
    this.balOpnRevTrd = balOpnRevTrd;
    final byte[] bytes = FormatZ.format(getBalOpnRevTrd(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 50, 8);
  }

  /**
   * Accessor for the field: clOpnRevTrd
   */
  public Long getClOpnRevTrd() {
    return clOpnRevTrd;
  }

  /**
   * Mutator for the field: clOpnRevTrd
   */
  public void setClOpnRevTrd(final Long clOpnRevTrd) {
    this.clOpnRevTrd = clOpnRevTrd;
    final byte[] bytes = FormatZ.format(getClOpnRevTrd(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 58, 8);
  }

  /**
   * Accessor for the field: inq6m
   */
  public Long getInq6m() {
    return inq6m;
  }

  /**
   * Mutator for the field: inq6m
   */
  public void setInq6m(final Long inq6m) {
    this.inq6m = inq6m;
    final byte[] bytes = FormatZ.format(getInq6m(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 66, 2);
  }

  /**
   * Accessor for the field: inq12m
   */
  public Long getInq12m() {
    return inq12m;
  }

  /**
   * Mutator for the field: inq12m
   */
  public void setInq12m(final Long inq12m) {
    this.inq12m = inq12m;
    final byte[] bytes = FormatZ.format(getInq12m(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 68, 2);
  }

  /**
   * Accessor for the field: ageOldest
   */
  public Long getAgeOldest() {
    return ageOldest;
  }

  /**
   * Mutator for the field: ageOldest
   */
  public void setAgeOldest(final Long ageOldest) {
    this.ageOldest = ageOldest;
    final byte[] bytes = FormatZ.format(getAgeOldest(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 70, 3);
  }

  /**
   * Accessor for the field: ageNewest
   */
  public Long getAgeNewest() {
    return ageNewest;
  }

  /**
   * Mutator for the field: ageNewest
   */
  public void setAgeNewest(final Long ageNewest) {
    this.ageNewest = ageNewest;
    final byte[] bytes = FormatZ.format(getAgeNewest(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 73, 3);
  }

  /**
   * Accessor for the field: newTrds6M
   */
  public Long getNewTrds6M() {
    return newTrds6M;
  }

  /**
   * Mutator for the field: newTrds6M
   */
  public void setNewTrds6M(final Long newTrds6M) {
    this.newTrds6M = newTrds6M;
    final byte[] bytes = FormatZ.format(getNewTrds6M(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 76, 2);
  }

  /**
   * Accessor for the field: newTrds12M
   */
  public Long getNewTrds12M() {
    return newTrds12M;
  }

  /**
   * Mutator for the field: newTrds12M
   */
  public void setNewTrds12M(final Long newTrds12M) {
    this.newTrds12M = newTrds12M;
    final byte[] bytes = FormatZ.format(getNewTrds12M(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 78, 2);
  }

  /**
   * Accessor for the field: num60pd
   */
  public Long getNum60pd() {
    return num60pd;
  }

  /**
   * Mutator for the field: num60pd
   */
  public void setNum60pd(final Long num60pd) {
    this.num60pd = num60pd;
    final byte[] bytes = FormatZ.format(getNum60pd(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 80, 2);
  }

  /**
   * Accessor for the field: num90pd
   */
  public Long getNum90pd() {
    return num90pd;
  }

  /**
   * Mutator for the field: num90pd
   */
  public void setNum90pd(final Long num90pd) {
    this.num90pd = num90pd;
    final byte[] bytes = FormatZ.format(getNum90pd(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 82, 2);
  }

  /**
   * Accessor for the field: num60pd12m
   */
  public Long getNum60pd12m() {
    return num60pd12m;
  }

  /**
   * Mutator for the field: num60pd12m
   */
  public void setNum60pd12m(final Long num60pd12m) {
    this.num60pd12m = num60pd12m;
    final byte[] bytes = FormatZ.format(getNum60pd12m(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 84, 2);
  }

  /**
   * Accessor for the field: numPublicRecords
   */
  public Long getNumPublicRecords() {
    return numPublicRecords;
  }

  /**
   * Mutator for the field: numPublicRecords
   */
  public void setNumPublicRecords(final Long numPublicRecords) {
    this.numPublicRecords = numPublicRecords;
    final byte[] bytes = FormatZ.format(getNumPublicRecords(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 86, 2);
  }

  /**
   * Accessor for the field: numChgOff
   */
  public Long getNumChgOff() {
    return numChgOff;
  }

  /**
   * Mutator for the field: numChgOff
   */
  public void setNumChgOff(final Long numChgOff) {
    this.numChgOff = numChgOff;
    final byte[] bytes = FormatZ.format(getNumChgOff(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 88, 2);
  }

  /**
   * Accessor for the field: numFcl
   */
  public Long getNumFcl() {
    return numFcl;
  }

  /**
   * Mutator for the field: numFcl
   */
  public void setNumFcl(final Long numFcl) {
    this.numFcl = numFcl;
    final byte[] bytes = FormatZ.format(getNumFcl(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 90, 2);
  }

  /**
   * Accessor for the field: numRepo
   */
  public Long getNumRepo() {
    return numRepo;
  }

  /**
   * Mutator for the field: numRepo
   */
  public void setNumRepo(final Long numRepo) {
    this.numRepo = numRepo;
    // Last of the two-byte counts before the date. It writes buffer[92..93], ending where the date
    // slot at 94 begins.
    final byte[] bytes = FormatZ.format(getNumRepo(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 92, 2);
  }

  /**
   * Accessor for the field: lstUpdtDt
   */
  public Date getLstUpdtDt() {
    return lstUpdtDt;
  }

  /**
   * Mutator for the field: lstUpdtDt
   */
  public void setLstUpdtDt(final Date lstUpdtDt) {
    this.lstUpdtDt = lstUpdtDt;
    // Writing uses FormatYYMMDDN at width 8, while parsing uses InformatYYMMDD, as the FIELDS
    // entry lists. A round trip through the buffer therefore depends on the two classes agreeing
    // on layout.
    final byte[] bytes = FormatYYMMDDN.format(getLstUpdtDt(), 8, encoding);
    // Covers buffer[94..101]; byte 102 belongs to the dispute indicator.
    System.arraycopy(bytes, 0, buffer, 94, 8);
  }

  /**
   * Accessor for the field: disputeInd
   */
  public String getDisputeInd() {
    return disputeInd;
  }

  /**
   * Mutator for the field: disputeInd
   */
  public void setDisputeInd(final String disputeInd) {
    this.disputeInd = disputeInd;
    // FormatCHAR is asked for a 1-byte result, and only the first byte of the returned array is
    // copied to buffer[102]. The field itself keeps the full String, so getDisputeInd can return
    // more text than the buffer holds.
    final byte[] bytes = FormatCHAR.format(getDisputeInd(), 1, encoding);
    System.arraycopy(bytes, 0, buffer, 102, 1);
  }

  /**
   * Accessor for the field: fraudFlag
   */
  public String getFraudFlag() {
    return fraudFlag;
  }

  /**
   * Mutator for the field: fraudFlag
   */
  public void setFraudFlag(final String fraudFlag) {
    this.fraudFlag = fraudFlag;
    // Writes buffer[103] only. As with the other text setters, the stored String is not checked
    // against the width.
    final byte[] bytes = FormatCHAR.format(getFraudFlag(), 1, encoding);
    System.arraycopy(bytes, 0, buffer, 103, 1);
  }

  /**
   * Accessor for the field: userDefN21
   */
  public Long getUserDefN21() {
    return userDefN21;
  }

  /**
   * Mutator for the field: userDefN21
   */
  public void setUserDefN21(final Long userDefN21) {
    this.userDefN21 = userDefN21;
    // First of the six user-defined numeric setters, writing 104..105. The next three end at 107,
    // 110 and 113.
    final byte[] bytes = FormatZ.format(getUserDefN21(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 104, 2);
  }

  /**
   * Accessor for the field: userDefN22
   */
  public Long getUserDefN22() {
    return userDefN22;
  }

  /**
   * Mutator for the field: userDefN22
   */
  public void setUserDefN22(final Long userDefN22) {
    this.userDefN22 = userDefN22;
    final byte[] bytes = FormatZ.format(getUserDefN22(), 2, encoding);
    System.arraycopy(bytes, 0, buffer, 106, 2);
  }

  /**
   * Accessor for the field: userDefN31
   */
  public Long getUserDefN31() {
    return userDefN31;
  }

  /**
   * Mutator for the field: userDefN31
   */
  public void setUserDefN31(final Long userDefN31) {
    this.userDefN31 = userDefN31;
    final byte[] bytes = FormatZ.format(getUserDefN31(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 108, 3);
  }

  /**
   * Accessor for the field: userDefN32
   */
  public Long getUserDefN32() {
    return userDefN32;
  }

  /**
   * Mutator for the field: userDefN32
   */
  public void setUserDefN32(final Long userDefN32) {
    this.userDefN32 = userDefN32;
    final byte[] bytes = FormatZ.format(getUserDefN32(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 111, 3);
  }

  /**
   * Accessor for the field: userDefN81
   */
  public Long getUserDefN81() {
    return userDefN81;
  }

  /**
   * Mutator for the field: userDefN81
   */
  public void setUserDefN81(final Long userDefN81) {
    this.userDefN81 = userDefN81;
    // Eight-byte slot at 114..121, followed directly by the second one at 122..129.
    final byte[] bytes = FormatZ.format(getUserDefN81(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 114, 8);
  }

  /**
   * Accessor for the field: userDefN82
   */
  public Long getUserDefN82() {
    return userDefN82;
  }

  /**
   * Mutator for the field: userDefN82
   */
  public void setUserDefN82(final Long userDefN82) {
    this.userDefN82 = userDefN82;
    final byte[] bytes = FormatZ.format(getUserDefN82(), 8, encoding);
    System.arraycopy(bytes, 0, buffer, 122, 8);
  }

  /**
   * Accessor for the field: userDefC11
   */
  public String getUserDefC11() {
    return userDefC11;
  }

  /**
   * Mutator for the field: userDefC11
   */
  public void setUserDefC11(final String userDefC11) {
    this.userDefC11 = userDefC11;
    // Text slots begin at 130: two one-byte slots, then two three-byte slots.
    final byte[] bytes = FormatCHAR.format(getUserDefC11(), 1, encoding);
    System.arraycopy(bytes, 0, buffer, 130, 1);
  }

  /**
   * Accessor for the field: userDefC12
   */
  public String getUserDefC12() {
    return userDefC12;
  }

  /**
   * Mutator for the field: userDefC12
   */
  public void setUserDefC12(final String userDefC12) {
    this.userDefC12 = userDefC12;
    final byte[] bytes = FormatCHAR.format(getUserDefC12(), 1, encoding);
    System.arraycopy(bytes, 0, buffer, 131, 1);
  }

  /**
   * Accessor for the field: userDefC31
   */
  public String getUserDefC31() {
    return userDefC31;
  }

  /**
   * Mutator for the field: userDefC31
   */
  public void setUserDefC31(final String userDefC31) {
    this.userDefC31 = userDefC31;
    // A String shorter than 3 is still handed to FormatCHAR with width 3, and the copy always
    // takes 3 bytes. FormatCHAR must therefore return at least that many, or arraycopy throws.
    final byte[] bytes = FormatCHAR.format(getUserDefC31(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 132, 3);
  }

  /**
   * Accessor for the field: userDefC32
   */
  public String getUserDefC32() {
    return userDefC32;
  }

  /**
   * Mutator for the field: userDefC32
   */
  public void setUserDefC32(final String userDefC32) {
    this.userDefC32 = userDefC32;
    // Writes buffer[135..137], the final three bytes of the 138-byte record.
    final byte[] bytes = FormatCHAR.format(getUserDefC32(), 3, encoding);
    System.arraycopy(bytes, 0, buffer, 135, 3);
  }


  /**
   * The value comes from the DCB constant's index in Transaction.SEGMENT_TYPES, not from a number
   * held in this class. Changing that index changes what this method returns.
   */
  @Override
  protected int getSortOrder() {
    return Transaction.SEGMENT_TYPES.DCB.getIndex();
  }

  /**
   * Returns the same DCB constant whose index getSortOrder uses, so the segment type and the sort
   * value always refer to one entry.
   */
  @Override
  public Transaction.SEGMENT_TYPES getSegmentType() {
    return Transaction.SEGMENT_TYPES.DCB;
  }

}
