/*
 * Maps one fixed-width 134-byte record to typed Java fields and back. FIELDS gives each value a
 * slot by offset, width and format names. Every setter stores its value and at once formats it
 * into the segment's own buffer at that slot, so the field and the buffer stay in step. The
 * parsing constructor reads each slot from a caller's buffer shifted by an offset, decodes it with
 * the matching informat and passes the result to the setter, which writes the reformatted bytes
 * back at the unshifted slot. refreshBuffer replays all sixteen setters to rewrite bytes 8 to 133
 * from the current field values.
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

public class TMDSegment extends Segment {
    public static final String ACRONYM = "TMD";

    /**
     * Passed to the superclass with the acronym and length. FIELDS lists an 8-character id/version
     * slot at offset 0, and none of the setters in this class write bytes 0 to 7.
     */
    public static final String ID_VERSION = "01508301";

    /**
     * Equals the end of the last slot in FIELDS: tmd_direct_dpst_flag starts at 133 and is 1 byte
     * wide, so 133 + 1 = 134.
     */
    public static final int LENGTH = 134;

    /**
     * Each entry reads "offset,width,name,output format,input format", and the slots are
     * contiguous. For example, tmd_xfr_acct starts at 46 with width 20, so it ends at 66, where
     * tmd_amt_dpst_lmth begins. The parse methods and setters hard-code these same offsets and
     * widths, so any change here must be repeated in both places.
     */
    public static final String[] FIELDS = {
            "0,8,tmd_seg_id_version,$CHAR8.,$CHAR8.",
            "8,1,tmd_type,$CHAR1.,$CHAR1.",
            "9,8,tmd_open_date,YYMMDDN8.,YYMMDD8.",
            "17,3,tmd_num_card,$CHAR3.,$CHAR3.",
            "20,3,tmd_client_acct_type,$CHAR3.,$CHAR3.",
            "23,1,tmd_acct_status,$CHAR1.,$CHAR1.",
            "24,8,tmd_status_date,YYMMDDN8.,YYMMDD8.",
            "32,1,tmd_init_flag,$CHAR1.,$CHAR1.",
            "33,4,tmd_prom_incent_pgm,$CHAR4.,$CHAR4.",
            "37,1,tmd_owner_type,$CHAR1.,$CHAR1.",
            "38,8,tmd_xfr_acct_date,YYMMDDN8.,YYMMDD8.",
            "46,20,tmd_xfr_acct,$CHAR20.,$CHAR20.",
            "66,22,tmd_amt_dpst_lmth,E22.,E22.",
            "88,22,tmd_amt_debit_lmth,E22.,E22.",
            "110,22,tmd_card_debit_lmth,E22.,E22.",
            "132,1,tmd_allow_ovdf_flag,$CHAR1.,$CHAR1.",
            "133,1,tmd_direct_dpst_flag,$CHAR1.,$CHAR1."
    };

    /**
     * The String fields are written with FormatCHAR at the width of their slot and read back with
     * InformatCHAR.
     */
    private String type;

    /**
     * The three Date fields each take an 8-byte slot. They are written with FormatYYMMDDN and read
     * with InformatYYMMDD, matching the two format columns in FIELDS.
     */
    private Date openDate;

    private String numCard;

    private String clientAcctType;

    private String acctStatus;

    private Date statusDate;

    private String initFlag;

    private String promIncentPgm;

    private String ownerType;

    private Date xfrAcctDate;

    private String xfrAcct;

    /**
     * The three Double amounts each take a 22-byte slot and are written with FormatE and read with
     * InformatE.
     */
    private Double amtDpstLmth;

    private Double amtDebitLmth;

    private Double cardDebitLmth;

    private String allowOvdfFlag;

    private String directDpstFlag;

    /**
     * Constructor that creates the default segment. Use the setters to populate the fields.
     * <p>
     *
     * The encoding will default to ASCII, if a non-ASCII encoding is needed use the version that accepts an
     * {@link Encoding} instance.
     */
    public TMDSegment() {
        // Delegates to the encoding constructor, so a default segment differs from an explicit
        // ASCII one only in how it was created.
        this(Encoding.ASCII);
    }

    /**
     * Constructor that creates the default segment with the given encoding. Use the setters to populate the fields.
     *
     * @param encoding the encoding of the segment data
     */
    public TMDSegment(Encoding encoding) {
        // No field is set here, so every field starts as null until a setter or a parse method
        // assigns it.
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Constructor that accepts a message buffer to parse the segment data from, starting at the beginning of the
     * buffer.
     *
     * @param buffer the full response message buffer
     * @param encoding the encoding of the segment data
     */
    public TMDSegment(byte[] buffer, Encoding encoding) {
        // Same as the offset constructor with offset 0, so the segment must start at the first
        // byte of the buffer.
        this(buffer, 0, encoding);
    }

    /**
     * Constructor that accepts a message buffer to parse the segment data from.
     *
     * Use this version of the constructor, if the parsing of the data needs to begin at an offset.
     *
     * @param buffer the full response message buffer
     * @param offset an offset to start parsing the segment from
     * @param encoding the encoding of the segment data
     */
    public TMDSegment(byte[] buffer, int offset, Encoding encoding) {
        // Runs the superclass constructor first, so the encoding and LENGTH it receives are in
        // place before the parse steps use encoding and write through the setters.
        this(encoding);
        // Each parse step reads and writes its own disjoint slot, so the order of these calls does
        // not change the result. The source buffer must hold at least offset + 134 bytes;
        // otherwise the last arraycopy throws IndexOutOfBoundsException.
        parseType(buffer, offset);
        parseOpenDate(buffer, offset);
        parseNumCard(buffer, offset);
        parseClientAcctType(buffer, offset);
        parseAcctStatus(buffer, offset);
        parseStatusDate(buffer, offset);
        parseInitFlag(buffer, offset);
        parsePromIncentPgm(buffer, offset);
        parseOwnerType(buffer, offset);
        parseXfrAcctDate(buffer, offset);
        parseXfrAcct(buffer, offset);
        parseAmtDpstLmth(buffer, offset);
        parseAmtDebitLmth(buffer, offset);
        parseCardDebitLmth(buffer, offset);
        parseAllowOvdfFlag(buffer, offset);
        parseDirectDpstFlag(buffer, offset);
    }

    private void parseType(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        // Source positions add the offset, but the setter writes at the fixed slot. For example,
        // with offset 200, the type byte is read from buffer[208] and stored at position 8 of this
        // segment's buffer.
        System.arraycopy(buffer, 8 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setType(value);
    }

    private void parseOpenDate(byte[] buffer, int offset) {
        byte[] input = new byte[8];
        System.arraycopy(buffer, 9 + offset, input, 0, 8);
        // The decoded Date goes through setOpenDate, which reformats it with FormatYYMMDDN. The
        // stored bytes are therefore the reformatted date, not a raw copy of the input.
        Date value = InformatYYMMDD.parse(input, encoding);
        setOpenDate(value);
    }

    private void parseNumCard(byte[] buffer, int offset) {
        byte[] input = new byte[3];
        System.arraycopy(buffer, 17 + offset, input, 0, 3);
        String value = InformatCHAR.parse(input, encoding);
        setNumCard(value);
    }

    private void parseClientAcctType(byte[] buffer, int offset) {
        byte[] input = new byte[3];
        System.arraycopy(buffer, 20 + offset, input, 0, 3);
        String value = InformatCHAR.parse(input, encoding);
        setClientAcctType(value);
    }

    private void parseAcctStatus(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 23 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setAcctStatus(value);
    }

    private void parseStatusDate(byte[] buffer, int offset) {
        byte[] input = new byte[8];
        System.arraycopy(buffer, 24 + offset, input, 0, 8);
        Date value = InformatYYMMDD.parse(input, encoding);
        setStatusDate(value);
    }

    private void parseInitFlag(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 32 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setInitFlag(value);
    }

    private void parsePromIncentPgm(byte[] buffer, int offset) {
        byte[] input = new byte[4];
        System.arraycopy(buffer, 33 + offset, input, 0, 4);
        String value = InformatCHAR.parse(input, encoding);
        setPromIncentPgm(value);
    }

    private void parseOwnerType(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 37 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setOwnerType(value);
    }

    private void parseXfrAcctDate(byte[] buffer, int offset) {
        byte[] input = new byte[8];
        System.arraycopy(buffer, 38 + offset, input, 0, 8);
        Date value = InformatYYMMDD.parse(input, encoding);
        setXfrAcctDate(value);
    }

    private void parseXfrAcct(byte[] buffer, int offset) {
        byte[] input = new byte[20];
        System.arraycopy(buffer, 46 + offset, input, 0, 20);
        String value = InformatCHAR.parse(input, encoding);
        setXfrAcct(value);
    }

    private void parseAmtDpstLmth(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        // Bytes 66 to 87 of the segment hold this amount. With offset 10, they are read from
        // buffer[76] through buffer[97].
        System.arraycopy(buffer, 66 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setAmtDpstLmth(value);
    }

    private void parseAmtDebitLmth(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        System.arraycopy(buffer, 88 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setAmtDebitLmth(value);
    }

    private void parseCardDebitLmth(byte[] buffer, int offset) {
        byte[] input = new byte[22];
        System.arraycopy(buffer, 110 + offset, input, 0, 22);
        Double value = InformatE.parse(input, encoding);
        setCardDebitLmth(value);
    }

    private void parseAllowOvdfFlag(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 132 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setAllowOvdfFlag(value);
    }

    private void parseDirectDpstFlag(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 133 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setDirectDpstFlag(value);
    }

    /**
     * Re-writes the field areas of the buffer from the current field values.
     */
    @Override
    protected void refreshBuffer() {
        // Each setter reassigns its field to its current value and re-formats it, so this rebuilds
        // every slot from offset 8 to 133 without changing any field.
        setType(type);
        setOpenDate(openDate);
        setNumCard(numCard);
        setClientAcctType(clientAcctType);
        setAcctStatus(acctStatus);
        setStatusDate(statusDate);
        setInitFlag(initFlag);
        setPromIncentPgm(promIncentPgm);
        setOwnerType(ownerType);
        setXfrAcctDate(xfrAcctDate);
        setXfrAcct(xfrAcct);
        setAmtDpstLmth(amtDpstLmth);
        setAmtDebitLmth(amtDebitLmth);
        setCardDebitLmth(cardDebitLmth);
        setAllowOvdfFlag(allowOvdfFlag);
        setDirectDpstFlag(directDpstFlag);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        // Only the first byte of the formatted result is copied, so the slot at offset 8 never
        // receives more than one byte.
        byte[] value = FormatCHAR.format(getType(), 1, encoding);
        System.arraycopy(value, 0, buffer, 8, 1);
    }

    public Date getOpenDate() {
        return openDate;
    }

    public void setOpenDate(Date openDate) {
        this.openDate = openDate;
        // The date slot spans bytes 9 to 16. The output format YYMMDDN8 writes into the same
        // 8-byte width that InformatYYMMDD reads during parsing.
        byte[] value = FormatYYMMDDN.format(getOpenDate(), 8, encoding);
        System.arraycopy(value, 0, buffer, 9, 8);
    }

    public String getNumCard() {
        return numCard;
    }

    public void setNumCard(String numCard) {
        this.numCard = numCard;
        // Copies exactly 3 bytes into positions 17 to 19, the tmd_num_card slot.
        byte[] value = FormatCHAR.format(getNumCard(), 3, encoding);
        System.arraycopy(value, 0, buffer, 17, 3);
    }

    public String getClientAcctType() {
        return clientAcctType;
    }

    public void setClientAcctType(String clientAcctType) {
        this.clientAcctType = clientAcctType;
        byte[] value = FormatCHAR.format(getClientAcctType(), 3, encoding);
        System.arraycopy(value, 0, buffer, 20, 3);
    }

    public String getAcctStatus() {
        return acctStatus;
    }

    public void setAcctStatus(String acctStatus) {
        this.acctStatus = acctStatus;
        byte[] value = FormatCHAR.format(getAcctStatus(), 1, encoding);
        System.arraycopy(value, 0, buffer, 23, 1);
    }

    public Date getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(Date statusDate) {
        this.statusDate = statusDate;
        // Writes the status date into bytes 24 to 31, directly after the 1-byte account status at
        // 23.
        byte[] value = FormatYYMMDDN.format(getStatusDate(), 8, encoding);
        System.arraycopy(value, 0, buffer, 24, 8);
    }

    public String getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(String initFlag) {
        this.initFlag = initFlag;
        byte[] value = FormatCHAR.format(getInitFlag(), 1, encoding);
        System.arraycopy(value, 0, buffer, 32, 1);
    }

    public String getPromIncentPgm() {
        return promIncentPgm;
    }

    public void setPromIncentPgm(String promIncentPgm) {
        this.promIncentPgm = promIncentPgm;
        byte[] value = FormatCHAR.format(getPromIncentPgm(), 4, encoding);
        // The promotion program slot is 4 bytes wide, positions 33 to 36.
        System.arraycopy(value, 0, buffer, 33, 4);
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
        byte[] value = FormatCHAR.format(getOwnerType(), 1, encoding);
        System.arraycopy(value, 0, buffer, 37, 1);
    }

    public Date getXfrAcctDate() {
        return xfrAcctDate;
    }

    public void setXfrAcctDate(Date xfrAcctDate) {
        this.xfrAcctDate = xfrAcctDate;
        byte[] value = FormatYYMMDDN.format(getXfrAcctDate(), 8, encoding);
        System.arraycopy(value, 0, buffer, 38, 8);
    }

    public String getXfrAcct() {
        return xfrAcct;
    }

    public void setXfrAcct(String xfrAcct) {
        this.xfrAcct = xfrAcct;
        byte[] value = FormatCHAR.format(getXfrAcct(), 20, encoding);
        // Copies exactly 20 bytes into positions 46 to 65. This is the widest character slot in
        // the segment.
        System.arraycopy(value, 0, buffer, 46, 20);
    }

    public Double getAmtDpstLmth() {
        return amtDpstLmth;
    }

    public void setAmtDpstLmth(Double amtDpstLmth) {
        this.amtDpstLmth = amtDpstLmth;
        // The formatted amount fills positions 66 to 87. The next amount starts at 88 = 66 + 22,
        // so the two slots do not overlap.
        byte[] value = FormatE.format(getAmtDpstLmth(), 22, encoding);
        System.arraycopy(value, 0, buffer, 66, 22);
    }

    public Double getAmtDebitLmth() {
        return amtDebitLmth;
    }

    public void setAmtDebitLmth(Double amtDebitLmth) {
        this.amtDebitLmth = amtDebitLmth;
        byte[] value = FormatE.format(getAmtDebitLmth(), 22, encoding);
        System.arraycopy(value, 0, buffer, 88, 22);
    }

    public Double getCardDebitLmth() {
        return cardDebitLmth;
    }

    public void setCardDebitLmth(Double cardDebitLmth) {
        this.cardDebitLmth = cardDebitLmth;
        byte[] value = FormatE.format(getCardDebitLmth(), 22, encoding);
        // Writes positions 110 to 131, leaving 132 and 133 for the two trailing one-byte flags.
        System.arraycopy(value, 0, buffer, 110, 22);
    }

    public String getAllowOvdfFlag() {
        return allowOvdfFlag;
    }

    public void setAllowOvdfFlag(String allowOvdfFlag) {
        this.allowOvdfFlag = allowOvdfFlag;
        byte[] value = FormatCHAR.format(getAllowOvdfFlag(), 1, encoding);
        System.arraycopy(value, 0, buffer, 132, 1);
    }

    public String getDirectDpstFlag() {
        return directDpstFlag;
    }

    public void setDirectDpstFlag(String directDpstFlag) {
        this.directDpstFlag = directDpstFlag;
        byte[] value = FormatCHAR.format(getDirectDpstFlag(), 1, encoding);
        // Writes the final byte, position 133, which is LENGTH minus one.
        System.arraycopy(value, 0, buffer, 133, 1);
    }

    @Override
    protected int getSortOrder() {
        // The sort position comes from the TMD constant in Transaction.SEGMENT_TYPES. Where this
        // segment sorts among others is decided by that enum, not here.
        return Transaction.SEGMENT_TYPES.TMD.getIndex();
    }

    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        // Returns the same enum constant that supplies the sort index, so the type and the
        // ordering always agree.
        return Transaction.SEGMENT_TYPES.TMD;
    }
}
