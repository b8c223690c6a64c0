/*
 * Maps one fixed-width 105-byte record between a byte array and typed Java values: dates, short
 * character codes, two counts and a floating-point amount. The parsing constructor cuts each field
 * out of a caller's array at start plus its offset, decodes it with an informat class and hands
 * the value to the matching setter. Every setter both stores the value and re-encodes it into the
 * inherited buffer at the field's fixed offset, which keeps the object's fields and its bytes in
 * step. refreshBuffer replays all setters to rewrite the record's data bytes from the stored
 * fields.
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

/**
 * One segment type within a transaction; buffer and encoding come from Segment, and every
 * constructor reaches super(...) before any setter writes into them.
 */
@SuppressWarnings("FieldCanBeLocal")
public class TMRSegment extends Segment {

    public static final String ACRONYM = "TMR";
    /**
     * Passed to the superclass with the acronym and length; its 8 characters match the width of
     * the first slot in FIELDS.
     */
    public static final String ID_VERSION = "01508201";
    /**
     * Record width in bytes; the last field starts at 83 and spans 22 bytes, so 83 + 22 = 105
     * matches this length exactly.
     */
    public static final int LENGTH = 105;

    /**
     * Each entry reads offset, width, name, output format, input format, and the offsets match
     * those hardcoded in the parse and set methods; e.g. tmr_nsf sits at 77 for 3 bytes, written
     * with Z3. and read with F3. Slots are contiguous: 0+8=8, 8+8=16, 16+3=19, and so on up to
     * 105. The first slot, bytes 0 to 7, has no parse or set method in this class.
     */
    public static final String[] FIELDS = {
            "0,8,tmr_seg_id_version,$CHAR8.,$CHAR8.",
            "8,8,tmr_open_date,YYMMDDN8.,YYMMDD8.",
            "16,3,tmr_num_card,$CHAR3.,$CHAR3.",
            "19,3,tmr_client_acct_type,$CHAR3.,$CHAR3.",
            "22,1,tmr_acct_status,$CHAR1.,$CHAR1.",
            "23,8,tmr_status_date,YYMMDDN8.,YYMMDD8.",
            "31,1,tmr_init_flag,$CHAR1.,$CHAR1.",
            "32,4,tmr_prom_incent_pgm,$CHAR4.,$CHAR4.",
            "36,1,tmr_owner_type,$CHAR1.,$CHAR1.",
            "37,8,tmr_xfr_acct_date,YYMMDDN8.,YYMMDD8.",
            "45,20,tmr_xfr_acct,$CHAR20.,$CHAR20.",
            "65,8,tmr_cl_change_date,YYMMDDN8.,YYMMDD8.",
            "73,3,tmr_cyc_delq,$CHAR3.,$CHAR3.",
            "76,1,tmr_ever_delq,$CHAR1.,$CHAR1.",
            "77,3,tmr_nsf,Z3.,F3.",
            "80,3,tmr_cum_cyc_delq,Z3.,F3.",
            "83,22,tmr_pymt_due,E22.,E22."
    };

    /**
     * Decoded field values, null until parsed or set; getters return these rather than decoding
     * the buffer, so bytes changed directly in buffer are not seen by the getters.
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
    private Date clChangeDate;
    private String cycDelq;
    private String everDelq;
    /**
     * Whole-number counts held as Long; parsing truncates the decoded Double to get them.
     */
    private Long nsf;
    private Long cumCycDelq;
    private Double pymtDue;


    /**
     * Defaults the encoding to ASCII for segments built from scratch.
     */
    public TMRSegment() {
        this(Encoding.ASCII);
    }

    public TMRSegment(Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Reads a record that begins at index 0 of the array.
     */
    public TMRSegment(byte[] buffer, Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * The source array must hold at least start + 105 bytes, since the last read covers start + 83
     * through start + 104; a shorter array makes System.arraycopy throw an
     * IndexOutOfBoundsException partway through parsing. Bytes start to start + 7 are not read
     * here.
     */
    public TMRSegment(byte[] buffer, int start, Encoding encoding) {
        this(encoding);

        // Each parse writes through its setter, so the object's own buffer is rebuilt from decoded
        // values at offsets without start, rather than copied byte for byte from the source.
        parseOpenDate(buffer, start);
        parseNumCard(buffer, start);
        parseClientAcctType(buffer, start);
        parseAcctStatus(buffer, start);
        parseStatusDate(buffer, start);
        parseInitFlag(buffer, start);
        parsePromIncentPgm(buffer, start);
        parseOwnerType(buffer, start);
        parseXfrAcctDate(buffer, start);
        parseXfrAcct(buffer, start);
        parseClChangeDate(buffer, start);
        parseCycDelq(buffer, start);
        parseEverDelq(buffer, start);
        parseNsf(buffer, start);
        parseCumCycDelq(buffer, start);
        parsePymtDue(buffer, start);
    }

    /**
     * Same pattern for every parse method: copy the field's slice into a fresh array of its width,
     * decode it, then call the setter. Offset 8 and width 8 follow the tmr_open_date entry in
     * FIELDS.
     */
    private void parseOpenDate(byte[] buffer, int start) {
        byte[] temp = new byte[8];
        System.arraycopy(buffer, (start + 8), temp, 0, 8);
        // InformatYYMMDD reads the slice using the segment's encoding; the setter then writes it
        // back with FormatYYMMDDN, so the stored bytes are that formatter's output, not the
        // original bytes.
        Date value = InformatYYMMDD.parse(temp, encoding);
        setOpenDate(value);
    }

    private void parseNumCard(byte[] buffer, int start) {
        byte[] temp = new byte[3];
        System.arraycopy(buffer, (start + 16), temp, 0, 3);
        String value = InformatCHAR.parse(temp, encoding);
        setNumCard(value);
    }

    private void parseClientAcctType(byte[] buffer, int start) {
        byte[] temp = new byte[3];
        System.arraycopy(buffer, (start + 19), temp, 0, 3);
        String value = InformatCHAR.parse(temp, encoding);
        setClientAcctType(value);
    }

    private void parseAcctStatus(byte[] buffer, int start) {
        byte[] temp = new byte[1];
        System.arraycopy(buffer, (start + 22), temp, 0, 1);
        String value = InformatCHAR.parse(temp, encoding);
        setAcctStatus(value);
    }

    private void parseStatusDate(byte[] buffer, int start) {
        byte[] temp = new byte[8];
        System.arraycopy(buffer, (start + 23), temp, 0, 8);
        Date value = InformatYYMMDD.parse(temp, encoding);
        setStatusDate(value);
    }

    private void parseInitFlag(byte[] buffer, int start) {
        byte[] temp = new byte[1];
        System.arraycopy(buffer, (start + 31), temp, 0, 1);
        String value = InformatCHAR.parse(temp, encoding);
        setInitFlag(value);
    }

    private void parsePromIncentPgm(byte[] buffer, int start) {
        byte[] temp = new byte[4];
        System.arraycopy(buffer, (start + 32), temp, 0, 4);
        String value = InformatCHAR.parse(temp, encoding);
        setPromIncentPgm(value);
    }

    private void parseOwnerType(byte[] buffer, int start) {
        byte[] temp = new byte[1];
        System.arraycopy(buffer, (start + 36), temp, 0, 1);
        String value = InformatCHAR.parse(temp, encoding);
        setOwnerType(value);
    }

    private void parseXfrAcctDate(byte[] buffer, int start) {
        byte[] temp = new byte[8];
        System.arraycopy(buffer, (start + 37), temp, 0, 8);
        Date value = InformatYYMMDD.parse(temp, encoding);
        setXfrAcctDate(value);
    }

    private void parseXfrAcct(byte[] buffer, int start) {
        byte[] temp = new byte[20];
        System.arraycopy(buffer, (start + 45), temp, 0, 20);
        String value = InformatCHAR.parse(temp, encoding);
        setXfrAcct(value);
    }

    private void parseClChangeDate(byte[] buffer, int start) {
        byte[] temp = new byte[8];
        System.arraycopy(buffer, (start + 65), temp, 0, 8);
        Date value = InformatYYMMDD.parse(temp, encoding);
        setClChangeDate(value);
    }

    private void parseCycDelq(byte[] buffer, int start) {
        byte[] temp = new byte[3];
        System.arraycopy(buffer, (start + 73), temp, 0, 3);
        String value = InformatCHAR.parse(temp, encoding);
        setCycDelq(value);
    }

    private void parseEverDelq(byte[] buffer, int start) {
        byte[] temp = new byte[1];
        System.arraycopy(buffer, (start + 76), temp, 0, 1);
        String value = InformatCHAR.parse(temp, encoding);
        setEverDelq(value);
    }

    /**
     * Decodes the count with InformatF, which yields a Double.
     */
    private void parseNsf(byte[] buffer, int start) {
        byte[] temp = new byte[3];
        System.arraycopy(buffer, (start + 77), temp, 0, 3);
        Double number = InformatF.parse(temp, encoding);
        // A null result stays null; otherwise longValue drops any fractional part, so 2.9 would
        // become 2 and -2.9 would become -2.
        Long value = (number == null ? null : number.longValue());
        setNsf(value);
    }

    private void parseCumCycDelq(byte[] buffer, int start) {
        byte[] temp = new byte[3];
        System.arraycopy(buffer, (start + 80), temp, 0, 3);
        Double number = InformatF.parse(temp, encoding);
        Long value = (number == null ? null : number.longValue());
        setCumCycDelq(value);
    }

    /**
     * The amount keeps its Double form; E22. is used in both directions over bytes 83 to 104.
     */
    private void parsePymtDue(byte[] buffer, int start) {
        byte[] temp = new byte[22];
        System.arraycopy(buffer, (start + 83), temp, 0, 22);
        Double value = InformatE.parse(temp, encoding);
        setPymtDue(value);
    }


    /**
     * Returns the TMR constant's index from the segment type enum, tying this segment's sort
     * position to that enum rather than to a number held here.
     */
    @Override
    protected int getSortOrder() {
        return Transaction.SEGMENT_TYPES.TMR.getIndex();
    }

    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.TMR;
    }

    /**
     * Rewrites bytes 8 to 104 of buffer from the current field values by calling every setter with
     * its own field; the order does not matter because the slots do not overlap. Bytes 0 to 7 are
     * left as they are.
     */
    @Override
    protected void refreshBuffer() {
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
        setClChangeDate(clChangeDate);
        setCycDelq(cycDelq);
        setEverDelq(everDelq);
        setNsf(nsf);
        setCumCycDelq(cumCycDelq);
        setPymtDue(pymtDue);
    }

    public Date getOpenDate() {
        return openDate;
    }

    /**
     * Setter pattern shared by all fields: store the value first, then format it through the
     * getter to the slot width and copy exactly that many bytes into buffer at the fixed offset.
     */
    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setOpenDate(Date openDate) {
        this.openDate = openDate;
        // Width 8 is passed so the formatter fits the date to its slot; how a null date is
        // rendered is up to FormatYYMMDDN.
        byte[] temp = FormatYYMMDDN.format(getOpenDate(), 8, encoding);
        // Copying exactly 8 bytes means a formatter result shorter than 8 would make arraycopy
        // throw, and any bytes beyond 8 are ignored.
        System.arraycopy(temp, 0, buffer, 8, 8);
    }

    public String getNumCard() {
        return numCard;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setNumCard(String numCard) {
        this.numCard = numCard;
        byte[] temp = FormatCHAR.format(getNumCard(), 3, encoding);
        System.arraycopy(temp, 0, buffer, 16, 3);
    }

    public String getClientAcctType() {
        return clientAcctType;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setClientAcctType(String clientAcctType) {
        this.clientAcctType = clientAcctType;
        byte[] temp = FormatCHAR.format(getClientAcctType(), 3, encoding);
        System.arraycopy(temp, 0, buffer, 19, 3);
    }

    public String getAcctStatus() {
        return acctStatus;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setAcctStatus(String acctStatus) {
        this.acctStatus = acctStatus;
        byte[] temp = FormatCHAR.format(getAcctStatus(), 1, encoding);
        System.arraycopy(temp, 0, buffer, 22, 1);
    }

    public Date getStatusDate() {
        return statusDate;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setStatusDate(Date statusDate) {
        this.statusDate = statusDate;
        byte[] temp = FormatYYMMDDN.format(getStatusDate(), 8, encoding);
        System.arraycopy(temp, 0, buffer, 23, 8);
    }

    public String getInitFlag() {
        return initFlag;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setInitFlag(String initFlag) {
        this.initFlag = initFlag;
        byte[] temp = FormatCHAR.format(getInitFlag(), 1, encoding);
        System.arraycopy(temp, 0, buffer, 31, 1);
    }

    public String getPromIncentPgm() {
        return promIncentPgm;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setPromIncentPgm(String promIncentPgm) {
        this.promIncentPgm = promIncentPgm;
        byte[] temp = FormatCHAR.format(getPromIncentPgm(), 4, encoding);
        System.arraycopy(temp, 0, buffer, 32, 4);
    }

    public String getOwnerType() {
        return ownerType;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
        byte[] temp = FormatCHAR.format(getOwnerType(), 1, encoding);
        System.arraycopy(temp, 0, buffer, 36, 1);
    }

    public Date getXfrAcctDate() {
        return xfrAcctDate;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setXfrAcctDate(Date xfrAcctDate) {
        this.xfrAcctDate = xfrAcctDate;
        byte[] temp = FormatYYMMDDN.format(getXfrAcctDate(), 8, encoding);
        System.arraycopy(temp, 0, buffer, 37, 8);
    }

    public String getXfrAcct() {
        return xfrAcct;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setXfrAcct(String xfrAcct) {
        this.xfrAcct = xfrAcct;
        byte[] temp = FormatCHAR.format(getXfrAcct(), 20, encoding);
        System.arraycopy(temp, 0, buffer, 45, 20);
    }

    public Date getClChangeDate() {
        return clChangeDate;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setClChangeDate(Date clChangeDate) {
        this.clChangeDate = clChangeDate;
        byte[] temp = FormatYYMMDDN.format(getClChangeDate(), 8, encoding);
        System.arraycopy(temp, 0, buffer, 65, 8);
    }

    public String getCycDelq() {
        return cycDelq;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setCycDelq(String cycDelq) {
        this.cycDelq = cycDelq;
        byte[] temp = FormatCHAR.format(getCycDelq(), 3, encoding);
        System.arraycopy(temp, 0, buffer, 73, 3);
    }

    public String getEverDelq() {
        return everDelq;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setEverDelq(String everDelq) {
        this.everDelq = everDelq;
        byte[] temp = FormatCHAR.format(getEverDelq(), 1, encoding);
        System.arraycopy(temp, 0, buffer, 76, 1);
    }

    public Long getNsf() {
        return nsf;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setNsf(Long nsf) {
        this.nsf = nsf;
        // FormatZ writes the count into 3 bytes, so that formatter decides what happens to values
        // needing more than three digits or to negatives.
        byte[] temp = FormatZ.format(getNsf(), 3, encoding);
        System.arraycopy(temp, 0, buffer, 77, 3);
    }

    public Long getCumCycDelq() {
        return cumCycDelq;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setCumCycDelq(Long cumCycDelq) {
        this.cumCycDelq = cumCycDelq;
        byte[] temp = FormatZ.format(getCumCycDelq(), 3, encoding);
        System.arraycopy(temp, 0, buffer, 80, 3);
    }

    public Double getPymtDue() {
        return pymtDue;
    }

    @SuppressWarnings({"JavaDoc", "WeakerAccess"})
    public void setPymtDue(Double pymtDue) {
        this.pymtDue = pymtDue;
        // FormatE renders the amount into 22 bytes at offset 83, the final slot, ending exactly at
        // LENGTH.
        byte[] temp = FormatE.format(getPymtDue(), 22, encoding);
        System.arraycopy(temp, 0, buffer, 83, 22);
    }
}
