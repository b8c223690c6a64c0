/*
 * Copies values from a protobuf-encoded transaction message into the byte segments of a
 * Transaction. getProtobufVals parses the bytes and stores each sub-message in an instance field.
 * For each segment type that txn already holds, it walks that segment's layout with a visitor. The
 * visitor matches field names and writes each set value as text, as a double, or as a millisecond
 * time. For the Z00 to Z15 segments it then places the message's variable data right after the
 * fixed-length part, growing the segment array when it is too short. The constructor computes the
 * epoch that day-count dates are measured from, and contentLength limits how many variable bytes
 * are copied.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.google.protobuf.ByteString;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Keeps the sub-messages of the last parsed message in instance fields, which getProtobufVals
 * refills at the start of every call. The only state set outside that method is sasEpochTime,
 * which the constructor fixes once and every later call reads for its date conversions.
 */
public class ProtobufJavaGetter {
    /**
     * RRR and Z00 to Z15 hold the parts of the message most recently parsed. The anonymous
     * visitors read them as fields of the enclosing object, not as captured locals, so they must
     * be assigned before any visitFields call, and getProtobufVals does this first. Protobuf
     * getters for message fields return the default instance when the part is absent, so after a
     * call these fields are not null, and an absent part simply answers false to every has-check.
     */
    private TransactionProtos.RRR RRR;
    private TransactionProtos.Z00 Z00;
    private TransactionProtos.Z01 Z01;
    private TransactionProtos.Z02 Z02;
    private TransactionProtos.Z03 Z03;
    private TransactionProtos.Z04 Z04;
    private TransactionProtos.Z05 Z05;
    private TransactionProtos.Z06 Z06;
    private TransactionProtos.Z07 Z07;
    private TransactionProtos.Z08 Z08;
    private TransactionProtos.Z09 Z09;
    private TransactionProtos.Z10 Z10;
    private TransactionProtos.Z11 Z11;
    private TransactionProtos.Z12 Z12;
    private TransactionProtos.Z13 Z13;
    private TransactionProtos.Z14 Z14;
    private TransactionProtos.Z15 Z15;

    /**
     * Milliseconds from the Java epoch to midnight UTC at the start of 1960, which is negative:
     * the gap is 3,653 days (ten years, three of them leap years) times 86,400,000, giving
     * -315,619,200,000. It stays 0 if the constructor's parse fails.
     */
    private long sasEpochTime;
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000. It is used only to scale the day counts of the
     * date fields; the time fields use a factor of 1000 instead, because they carry seconds.
     */
    private final long millsecDay=86400000L;

    /*Constructor*/
    public ProtobufJavaGetter(){
        // Parsed in UTC, the zone the date codecs write in, so sasEpochTime is midnight UTC and
        // does not move with the host's zone setting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Any failure in setting the zone or parsing is printed to standard error and then
        // swallowed, so construction still succeeds. In that case sasEpochTime keeps its default
        // of 0, and every date case below measures day counts from the Java epoch instead of from
        // 1960, shifting each result by 3,653 days.
        try {
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // With the pattern yyyyMMdd, the literal is read as year 1960, month 01, day 01.
            // Because the UTC zone was set on the line above, the resulting Date is midnight UTC
            // of that day.
            Date sasEpoch = sdf.parse("19600101");
            // getTime counts milliseconds from the Java epoch, so a day before it gives a negative
            // number; adding this value to a scaled day count moves that count onto the Java time
            // scale.
            sasEpochTime = sasEpoch.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns how many bytes of data to copy. This is the declared length cut to an int when it
     * lies within 0..data.size(), and the full size of data otherwise, so the copy that uses the
     * result never reads past the end of data. For example, with 25 bytes of data: declared 10
     * gives 10, declared 40 gives 25, declared -3 gives 25.
     */
    private static int contentLength(double declared, ByteString data) {
        // The generated content-length field is a double that is NaN when unset; NaN falls back to
        // the whole of data too.
        if (!(declared >= 0) || declared > data.size()) {
            // Reached for a negative or NaN declared length, because NaN >= 0 is false, and for
            // one larger than the bytes available. A declared 40 against 25 bytes therefore yields
            // 25.
            return data.size();
        }
        // Only values within 0..data.size() reach this line. The cast drops any fraction, so 12.9
        // gives 12 and 0.4 gives 0; a result of 0 means no variable bytes are copied at all.
        return (int) declared;
    }

    /**
     * Parses trxdata and writes the values it carries into the segments txn already holds;
     * segments that txn lacks are not created. A malformed buffer makes parseFrom throw
     * InvalidProtocolBufferException, a subclass of IOException, before any field of this object
     * or any byte of txn changes. The method is synchronized because all calls share the
     * sub-message fields, and the visitors read them while the call runs. Two concurrent calls on
     * one instance could otherwise overwrite them mid-visit.
     */
    public synchronized void getProtobufVals(Transaction txn, byte[] trxdata) throws IOException {
        TransactionProtos.Transaction trans = TransactionProtos.Transaction.parseFrom(trxdata);
        // One builder serves every visitor created in this call. Each visitField clears it first,
        // and each text case builds exactly one value in it before encodeText reads it.
        StringBuilder sb = new StringBuilder();

        // RRR and all sixteen Z parts are copied into fields before any visitor runs, because each
        // visitor's switch reads these fields when visitFields calls back into it. A part the
        // message lacks comes back as a default instance, so its has-checks return false and the
        // matching segment keeps its bytes.
        RRR = trans.getRrr();
        Z00 = trans.getZ00();
        Z01 = trans.getZ01();
        Z02 = trans.getZ02();
        Z03 = trans.getZ03();
        Z04 = trans.getZ04();
        Z05 = trans.getZ05();
        Z06 = trans.getZ06();
        Z07 = trans.getZ07();
        Z08 = trans.getZ08();
        Z09 = trans.getZ09();
        Z10 = trans.getZ10();
        Z11 = trans.getZ11();
        Z12 = trans.getZ12();
        Z13 = trans.getZ13();
        Z14 = trans.getZ14();
        Z15 = trans.getZ15();

        // This block runs only when txn already holds bytes for the RRR segment. If it holds none,
        // the RRR values in the message are ignored and no segment is made for them.
        if(null!=txn.getSegment(SegmentType.RRR)){
            // The layout comes from txn's message API encoding, not from the segment bytes. Its
            // fields decide which names reach the switch below, so a value the layout lacks is
            // never written even if the message sets it.
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.RRR);
            // For each field of the layout, the visitor picks the message value by name and
            // encodes it with the matching Field method. Character values go through encodeText,
            // numeric ones through encodeDouble, and dates and times through encodeMilliTime.
            Field.Visitor RRRgetter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    // value, date and time are scratch locals shared by the cases. Each case that
                    // uses one assigns it first, so nothing leaks between fields.
                    double value;
                    long date;
                    long time;
                    // A name with no matching case falls out of the switch, and that field's bytes
                    // are left untouched. Matching is exact and case-sensitive, and a null name
                    // would make the string switch throw NullPointerException.
                    switch (field.name) {
                        case ("rrr_service"):
                            // Every case writes only when the message has the field set, so an
                            // unset value leaves whatever bytes txn already had in that field
                            // rather than blanking them.
                            if (RRR.hasRrrService()) {
                                // append turns the getter's return value into its text form, so a
                                // numeric value would reach encodeText as decimal digits.
                                sb.append(RRR.getRrrService());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // Like the service field, this is written as text through the shared
                        // builder. The model package id, the release version and the per-model id
                        // and version fields below follow the same pattern.
                        case ("rrr_model_package_id"):
                            if (RRR.hasRrrModelPackageId()) {
                                sb.append(RRR.getRrrModelPackageId());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_release_version"):
                            if (RRR.hasRrrReleaseVersion()) {
                                sb.append(RRR.getRrrReleaseVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The model id, version, score, supplementary score, trace, three risk
                        // reasons and three operator reasons form one group per model. The groups
                        // for models 1 to 4 differ only in their suffix.
                        case ("rrr_model_id_1"):
                            if (RRR.hasRrrModelId1()) {
                                sb.append(RRR.getRrrModelId1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_version_1"):
                            if (RRR.hasRrrModelVersion1()) {
                                sb.append(RRR.getRrrModelVersion1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //float --> double
                        case ("rrr_score_1"):
                            // The score is handed to encodeDouble as a number. A float value
                            // widens to double exactly, but it keeps its float rounding: 0.1f
                            // becomes 0.10000000149011612 once it is a double.
                            if (RRR.hasRrrScore1()) {
                                value = RRR.getRrrScore1();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_sup_score_1"):
                            // The supplementary score takes the same numeric route as the score
                            // above it.
                            if (RRR.hasRrrSupScore1()) {
                                value = RRR.getRrrSupScore1();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The trace is a text value, so it goes through the builder even though it
                        // sits among the numeric scores and reasons.
                        case ("rrr_model_trace_1"):
                            if (RRR.hasRrrModelTrace1()) {
                                sb.append(RRR.getRrrModelTrace1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The risk reason codes are passed to encodeDouble as numbers, not as
                        // text. How they are laid out in the segment is therefore decided by that
                        // Field's numeric encoding.
                        case ("rrr_risk_reason1_1"):
                            if (RRR.hasRrrRiskReason11()) {
                                value = RRR.getRrrRiskReason11();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason2_1"):
                            if (RRR.hasRrrRiskReason21()) {
                                value = RRR.getRrrRiskReason21();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason3_1"):
                            if (RRR.hasRrrRiskReason31()) {
                                value = RRR.getRrrRiskReason31();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The operator reason codes take the same numeric route as the risk
                        // reasons.
                        case ("rrr_oper_reason1_1"):
                            if (RRR.hasRrrOperReason11()) {
                                value = RRR.getRrrOperReason11();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason2_1"):
                            if (RRR.hasRrrOperReason21()) {
                                value = RRR.getRrrOperReason21();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason3_1"):
                            if (RRR.hasRrrOperReason31()) {
                                value = RRR.getRrrOperReason31();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The _2 group repeats the _1 cases field for field with suffix 2, and the
                        // _3 and _4 groups below do the same. A new per-model field therefore
                        // needs one case in each of the four groups.
                        case ("rrr_model_id_2"):
                            if (RRR.hasRrrModelId2()) {
                                sb.append(RRR.getRrrModelId2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_version_2"):
                            if (RRR.hasRrrModelVersion2()) {
                                sb.append(RRR.getRrrModelVersion2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_score_2"):
                            if (RRR.hasRrrScore2()) {
                                value = RRR.getRrrScore2();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_sup_score_2"):
                            if (RRR.hasRrrSupScore2()) {
                                value = RRR.getRrrSupScore2();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_model_trace_2"):
                            if (RRR.hasRrrModelTrace2()) {
                                sb.append(RRR.getRrrModelTrace2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_risk_reason1_2"):
                            if (RRR.hasRrrRiskReason12()) {
                                value = RRR.getRrrRiskReason12();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason2_2"):
                            if (RRR.hasRrrRiskReason22()) {
                                value = RRR.getRrrRiskReason22();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason3_2"):
                            if (RRR.hasRrrRiskReason32()) {
                                value = RRR.getRrrRiskReason32();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason1_2"):
                            if (RRR.hasRrrOperReason12()) {
                                value = RRR.getRrrOperReason12();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason2_2"):
                            if (RRR.hasRrrOperReason22()) {
                                value = RRR.getRrrOperReason22();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason3_2"):
                            if (RRR.hasRrrOperReason32()) {
                                value = RRR.getRrrOperReason32();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The cases for model 3 start here, in the same order as for models 1 and
                        // 2.
                        case ("rrr_model_id_3"):
                            if (RRR.hasRrrModelId3()) {
                                sb.append(RRR.getRrrModelId3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_version_3"):
                            if (RRR.hasRrrModelVersion3()) {
                                sb.append(RRR.getRrrModelVersion3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_score_3"):
                            if (RRR.hasRrrScore3()) {
                                value = RRR.getRrrScore3();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_sup_score_3"):
                            if (RRR.hasRrrSupScore3()) {
                                value = RRR.getRrrSupScore3();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_model_trace_3"):
                            if (RRR.hasRrrModelTrace3()) {
                                sb.append(RRR.getRrrModelTrace3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_risk_reason1_3"):
                            if (RRR.hasRrrRiskReason13()) {
                                value = RRR.getRrrRiskReason13();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason2_3"):
                            if (RRR.hasRrrRiskReason23()) {
                                value = RRR.getRrrRiskReason23();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason3_3"):
                            if (RRR.hasRrrRiskReason33()) {
                                value = RRR.getRrrRiskReason33();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason1_3"):
                            if (RRR.hasRrrOperReason13()) {
                                value = RRR.getRrrOperReason13();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason2_3"):
                            if (RRR.hasRrrOperReason23()) {
                                value = RRR.getRrrOperReason23();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason3_3"):
                            if (RRR.hasRrrOperReason33()) {
                                value = RRR.getRrrOperReason33();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The cases for model 4 start here; they are the last per-model group.
                        case ("rrr_model_id_4"):
                            if (RRR.hasRrrModelId4()) {
                                sb.append(RRR.getRrrModelId4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_version_4"):
                            if (RRR.hasRrrModelVersion4()) {
                                sb.append(RRR.getRrrModelVersion4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_score_4"):
                            if (RRR.hasRrrScore4()) {
                                value = RRR.getRrrScore4();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_sup_score_4"):
                            if (RRR.hasRrrSupScore4()) {
                                value = RRR.getRrrSupScore4();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_model_trace_4"):
                            if (RRR.hasRrrModelTrace4()) {
                                sb.append(RRR.getRrrModelTrace4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_risk_reason1_4"):
                            if (RRR.hasRrrRiskReason14()) {
                                value = RRR.getRrrRiskReason14();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason2_4"):
                            if (RRR.hasRrrRiskReason24()) {
                                value = RRR.getRrrRiskReason24();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_risk_reason3_4"):
                            if (RRR.hasRrrRiskReason34()) {
                                value = RRR.getRrrRiskReason34();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason1_4"):
                            if (RRR.hasRrrOperReason14()) {
                                value = RRR.getRrrOperReason14();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason2_4"):
                            if (RRR.hasRrrOperReason24()) {
                                value = RRR.getRrrOperReason24();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("rrr_oper_reason3_4"):
                            if (RRR.hasRrrOperReason34()) {
                                value = RRR.getRrrOperReason34();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The preliminary decision code is written as text; its until date and
                        // time are handled further down by the date and time rules.
                        case ("rrr_prelim_dec_code"):
                            if (RRR.hasRrrPrelimDecCode()) {
                                sb.append(RRR.getRrrPrelimDecCode());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The action info is plain text; the action's until date and time follow
                        // with their own conversions.
                        case ("rrr_action_info"):
                            if (RRR.hasRrrActionInfo()) {
                                sb.append(RRR.getRrrActionInfo());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_dnd_date"):
                            // The day count is multiplied first and rounded to a long, so a
                            // fractional count is not cut to the day before. 25,000 days ×
                            // 86,400,000 is 2,160,000,000,000, far past the int range. A negative
                            // count lands before the epoch.
                            if (RRR.hasRrrDndDate()) {
                                // For example, a count of 1.0 scales to 86,400,000, and adding
                                // sasEpochTime gives -315,532,800,000, which is midnight UTC one
                                // day after the 1960 start day.
                                date = Math.round(RRR.getRrrDndDate() * millsecDay);
                                // The epoch is added after scaling, so the count stays relative to
                                // the 1960 start day. With sasEpochTime left at 0, the same count
                                // would land 3,653 days later.
                                date += sasEpochTime;
                                field.encodeMilliTime(txn, date);
                            }
                            break;
                        case ("rrr_dnd_time"):
                            if (RRR.hasRrrDndTime()) {
                                // The time is treated as whole seconds. The cast drops any
                                // fraction toward zero, so 45,296.7 becomes 45,296, and the
                                // multiply below turns that into 45,296,000 ms. No epoch is added,
                                // so the value is an offset from zero rather than a point on the
                                // date scale.
                                time = (long) RRR.getRrrDndTime();
                                time *= 1000;
                                field.encodeMilliTime(txn, time);
                            }
                            break;
                        case ("rrr_action_until_date"):
                            if (RRR.hasRrrActionUntilDate()) {
                                // This uses the same day-count conversion as rrr_dnd_date. Half a
                                // day, 0.5, scales to exactly 43,200,000 ms and so lands at noon
                                // UTC of the 1960 start day.
                                date = Math.round(RRR.getRrrActionUntilDate() * millsecDay);
                                date += sasEpochTime;
                                field.encodeMilliTime(txn, date);
                            }
                            break;
                        case ("rrr_action_until_time"):
                            if (RRR.hasRrrActionUntilTime()) {
                                // This uses the same seconds-to-milliseconds rule as rrr_dnd_time:
                                // the cast comes first, then the scaling by 1000. A negative
                                // seconds count would stay negative.
                                time = (long) RRR.getRrrActionUntilTime();
                                time *= 1000;
                                field.encodeMilliTime(txn, time);
                            }
                            break;
                        // The count is written through encodeText, so it reaches the segment in
                        // the text form that append produces, not as a double.
                        case ("rrr_count"):
                            if (RRR.hasRrrCount()) {
                                sb.append(RRR.getRrrCount());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_action_code"):
                            if (RRR.hasRrrActionCode()) {
                                sb.append(RRR.getRrrActionCode());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The four script fields are each copied as text when set; each one uses
                        // its own case and its own has-check.
                        case ("rrr_script_1"):
                            if (RRR.hasRrrScript1()) {
                                sb.append(RRR.getRrrScript1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_script_2"):
                            if (RRR.hasRrrScript2()) {
                                sb.append(RRR.getRrrScript2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_script_3"):
                            if (RRR.hasRrrScript3()) {
                                sb.append(RRR.getRrrScript3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_script_4"):
                            if (RRR.hasRrrScript4()) {
                                sb.append(RRR.getRrrScript4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // This field is handled like any other text field, written only when the
                        // message sets it.
                        case ("rrr_unused"):
                            if (RRR.hasRrrUnused()) {
                                sb.append(RRR.getRrrUnused());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The system return code, error code and two error info fields are all
                        // copied as text, each only when present.
                        case ("rrr_sys_rtn_code"):
                            if (RRR.hasRrrSysRtnCode()) {
                                sb.append(RRR.getRrrSysRtnCode());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_sys_err_code"):
                            if (RRR.hasRrrSysErrCode()) {
                                sb.append(RRR.getRrrSysErrCode());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_sys_err_info1"):
                            if (RRR.hasRrrSysErrInfo1()) {
                                sb.append(RRR.getRrrSysErrInfo1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_sys_err_info2"):
                            if (RRR.hasRrrSysErrInfo2()) {
                                sb.append(RRR.getRrrSysErrInfo2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The model return and error fields for the first model are text. Their
                        // counterparts for models 2 to 4 appear after rrr_prelim_dec_info.
                        case ("rrr_mod_rtn_code"):
                            if (RRR.hasRrrModRtnCode()) {
                                sb.append(RRR.getRrrModRtnCode());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_err_code"):
                            if (RRR.hasRrrModErrCode()) {
                                sb.append(RRR.getRrrModErrCode());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_err_info1"):
                            if (RRR.hasRrrModErrInfo1()) {
                                sb.append(RRR.getRrrModErrInfo1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_err_info2"):
                            if (RRR.hasRrrModErrInfo2()) {
                                sb.append(RRR.getRrrModErrInfo2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The process indicator is written as text from the builder.
                        case ("rrr_process_ind"):
                            if (RRR.hasRrrProcessInd()) {
                                sb.append(RRR.getRrrProcessInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_prelim_dec_until_date"):
                            if (RRR.hasRrrPrelimDecUntilDate()) {
                                // The day count may be negative. For example, -1 scales to
                                // -86,400,000, and adding the epoch gives the day before the 1960
                                // start day.
                                date = Math.round(RRR.getRrrPrelimDecUntilDate() * millsecDay);
                                date += sasEpochTime;
                                field.encodeMilliTime(txn, date);
                            }
                            break;
                        case ("rrr_prelim_dec_until_time"):
                            if (RRR.hasRrrPrelimDecUntilTime()) {
                                // The seconds are truncated, then scaled to milliseconds, and no
                                // epoch offset is added, just as for the other two time fields.
                                time = (long) RRR.getRrrPrelimDecUntilTime();
                                time *= 1000;
                                field.encodeMilliTime(txn, time);
                            }
                            break;
                        // The preliminary decision info is plain text, copied only when set.
                        case ("rrr_prelim_dec_info"):
                            if (RRR.hasRrrPrelimDecInfo()) {
                                sb.append(RRR.getRrrPrelimDecInfo());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The return codes for models 2 to 4 are text, like rrr_mod_rtn_code for
                        // the first model.
                        case ("rrr_mod_rtn_code_2"):
                            if (RRR.hasRrrModRtnCode2()) {
                                sb.append(RRR.getRrrModRtnCode2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_rtn_code_3"):
                            if (RRR.hasRrrModRtnCode3()) {
                                sb.append(RRR.getRrrModRtnCode3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_rtn_code_4"):
                            if (RRR.hasRrrModRtnCode4()) {
                                sb.append(RRR.getRrrModRtnCode4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The error codes for models 2 to 4 are text, like rrr_mod_err_code for
                        // the first model.
                        case ("rrr_mod_err_code_2"):
                            if (RRR.hasRrrModErrCode2()) {
                                sb.append(RRR.getRrrModErrCode2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_err_code_3"):
                            if (RRR.hasRrrModErrCode3()) {
                                sb.append(RRR.getRrrModErrCode3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_mod_err_code_4"):
                            if (RRR.hasRrrModErrCode4()) {
                                sb.append(RRR.getRrrModErrCode4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // These model scores go through encodeText, unlike rrr_score_N, which use
                        // encodeDouble. The two score families therefore reach the segment in
                        // different forms.
                        case ("rrr_model_score_1"):
                            if (RRR.hasRrrModelScore1()) {
                                sb.append(RRR.getRrrModelScore1());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_score_2"):
                            if (RRR.hasRrrModelScore2()) {
                                sb.append(RRR.getRrrModelScore2());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_score_3"):
                            if (RRR.hasRrrModelScore3()) {
                                sb.append(RRR.getRrrModelScore3());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("rrr_model_score_4"):
                            if (RRR.hasRrrModelScore4()) {
                                sb.append(RRR.getRrrModelScore4());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Runs the visitor over the RRR layout with txn as the target, so all RRR writes
            // happen inside this call. Unlike the Z segments, RRR has no variable-data step after
            // it.
            segment.visitFields(RRRgetter, txn);
        }

        // This uses the same guard as RRR. Without existing Z00 bytes in txn, both the field
        // values and the variable data of the message's Z00 part are ignored.
        if(null!=txn.getSegment(SegmentType.Z00)){
            // The layout gives both the fixed field names and, below, the length of the fixed part
            // after which the variable data is placed.
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z00);
            // Z00 recognises seven names, all prefixed z00_. The Z01 to Z15 visitors match the
            // same seven names with their own prefix, so each visitor reads only its own
            // sub-message field.
            Field.Visitor Z00getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        // The lookup key is copied as text when set.
                        case ("z00_lookup_key"):
                            if (Z00.hasZ00LookupKey()) {
                                sb.append(Z00.getZ00LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The persist indicator is copied as text when set.
                        case ("z00_persist_ind"):
                            if (Z00.hasZ00PersistInd()) {
                                sb.append(Z00.getZ00PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z00_variable_data_length"):
                            // The int is widened to double for encodeDouble. Every int converts
                            // exactly, so 1,024 arrives as 1024.0.
                            if (Z00.hasZ00VariableDataLength()) {
                                value = Z00.getZ00VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z00_content_length"):
                            // The value written here is the message's content length as sent, not
                            // the clamped vdl used for the copy below. A declared 500 with 300
                            // bytes of data still writes 500 into the header.
                            if (Z00.hasZ00ContentLength()) {
                                value = Z00.getZ00ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The content id version is copied as text.
                        case ("z00_content_id_version"):
                            if (Z00.hasZ00ContentIdVersion()) {
                                sb.append(Z00.getZ00ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The two cross-reference fields are text values, each written only when
                        // set.
                        case ("z00_xref_01"):
                            if (Z00.hasZ00Xref01()) {
                                sb.append(Z00.getZ00Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z00_xref_02"):
                            if (Z00.hasZ00Xref02()) {
                                sb.append(Z00.getZ00Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                        }
            };
            // Fields are encoded before the variable data is placed. If the array is then grown,
            // Arrays.copyOf carries the freshly written fields into the new array, so they survive
            // the swap.
            segment.visitFields(Z00getter, txn);
            // If the message carries no variable data, the segment keeps its current length and
            // its existing tail bytes.
            if (Z00.hasZ00VariableData()){
                //Get variable length byte[]
                int hl=segment.getInvariantLength();
                // hl, read just above from the layout, is the length of the fixed part; variable
                // bytes are always written starting at offset hl.
                ByteString bs = Z00.getZ00VariableData();
                // vdl is the number of bytes copied: the declared content length when it lies
                // within 0..bs.size(), otherwise all of bs.
                int vdl = contentLength(Z00.getZ00ContentLength(), bs);
                // This is the segment's current array, the one the visitor has just written into.
                byte[] buf = txn.getSegment(SegmentType.Z00);
                int bl = buf.length;
                // The array is grown when it cannot hold hl + vdl bytes. For example, with hl 40,
                // an array of 50, 30 bytes of data and a declared length of 20, vdl is 20; since
                // 50 < 60, a 70-byte array is made, bytes 40..59 get the data and 60..69 stay
                // zero. Otherwise the data is written in place and bytes past hl + vdl keep their
                // old values: an array of 100 with vdl 30 gets bytes 40..69, and 70..99 stay
                // unchanged.
                if(bl < (hl+vdl)) {
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf, hl + bs.size());
                    // The new size uses bs.size(), which is never less than vdl, so the copy
                    // always fits. copyOf keeps the old bytes and pads the new ones with zeros.
                    bs.copyTo(buf, 0, hl, vdl);
                    // The grown array is a new object, so it must be stored back with addSegment.
                    // Without this call, txn would keep the short array and the variable data
                    // would be lost.
                    txn.addSegment(SegmentType.Z00, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
            }
        }

        // Z01 is processed only when txn already holds its bytes, the same rule as for Z00 and
        // RRR.
        if(null!=txn.getSegment(SegmentType.Z01)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z01);
            // This visitor mirrors the Z00 one name for name with the z01_ prefix. A z00_ name in
            // the Z01 layout would match no case and be skipped.
            Field.Visitor Z01getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z01_lookup_key"):
                            if (Z01.hasZ01LookupKey()) {
                                sb.append(Z01.getZ01LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z01_persist_ind"):
                            if (Z01.hasZ01PersistInd()) {
                                sb.append(Z01.getZ01PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z01_variable_data_length"):
                            // The int is widened exactly to double; for example, 0 arrives as 0.0.
                            if (Z01.hasZ01VariableDataLength()) {
                                value = Z01.getZ01VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z01_content_length"):
                            if (Z01.hasZ01ContentLength()) {
                                value = Z01.getZ01ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z01_content_id_version"):
                            if (Z01.hasZ01ContentIdVersion()) {
                                sb.append(Z01.getZ01ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z01_xref_01"):
                            if (Z01.hasZ01Xref01()) {
                                sb.append(Z01.getZ01Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z01_xref_02"):
                            if (Z01.hasZ01Xref02()) {
                                sb.append(Z01.getZ01Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // The Z01 fields are encoded first, so a grow step below copies them into the larger
            // array.
            segment.visitFields(Z01getter, txn);
            if (Z01.hasZ01VariableData()){
                //Get variable length byte[]
                int hl=segment.getInvariantLength();
                ByteString bs = Z01.getZ01VariableData();
                // When the declared length is NaN, negative or too large, all of the data is
                // copied. For example, declared NaN with 18 bytes gives vdl 18.
                int vdl = contentLength(Z01.getZ01ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z01);
                int bl = buf.length;
                // Continuing the example, with hl 40 and an array of 50: 50 < 58, so the array
                // grows to 58 and bytes 40..57 receive the data.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Storing the grown array back is what makes txn see the new length. In the
                    // in-place branch, the array txn already holds is changed directly.
                    txn.addSegment(SegmentType.Z01, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
            }
        }

        // Z02 follows the same guard, visit and variable-data steps as Z00.
        if(null!=txn.getSegment(SegmentType.Z02)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z02);
            Field.Visitor Z02getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    // An empty switch match leaves the field unchanged. The shared builder was
                    // still cleared above, so no text from the previous field carries over.
                    switch (field.name) {
                        case ("z02_lookup_key"):
                            if (Z02.hasZ02LookupKey()) {
                                sb.append(Z02.getZ02LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z02_persist_ind"):
                            if (Z02.hasZ02PersistInd()) {
                                sb.append(Z02.getZ02PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z02_variable_data_length"):
                            if (Z02.hasZ02VariableDataLength()) {
                                value = Z02.getZ02VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z02_content_length"):
                            // This header value is the one the message declares. The copy step
                            // reads the same getter again through contentLength and clamps it
                            // there, leaving this encoded value as it was.
                            if (Z02.hasZ02ContentLength()) {
                                value = Z02.getZ02ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z02_content_id_version"):
                            if (Z02.hasZ02ContentIdVersion()) {
                                sb.append(Z02.getZ02ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z02_xref_01"):
                            if (Z02.hasZ02Xref01()) {
                                sb.append(Z02.getZ02Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z02_xref_02"):
                            if (Z02.hasZ02Xref02()) {
                                sb.append(Z02.getZ02Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Visiting before the copy matters here too: the fixed fields must be in the array
            // before it may be replaced.
            segment.visitFields(Z02getter, txn);
            // hl is read inside the if, so the layout is asked for the fixed length only when
            // there is variable data to place.
            if (Z02.hasZ02VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z02.getZ02VariableData();
                // For example, a declared length of -5 is out of range, so vdl becomes the full
                // size of the data.
                int vdl = contentLength(Z02.getZ02ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z02);
                int bl = buf.length;
                // When the array is exactly hl + vdl long the test is false and the copy happens
                // in place. With hl 40, vdl 10 and an array of 50, bytes 40..49 are filled and no
                // new array is made.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Only the grown array is stored back; after this, txn.getSegment for Z02
                    // returns the new, longer array.
                    txn.addSegment(SegmentType.Z02, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }

                }
        }

        // Z03 uses the same steps as Z00; segments absent from txn are skipped one by one, so a
        // missing Z03 does not stop Z04 from being filled.
        if(null!=txn.getSegment(SegmentType.Z03)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z03);
            Field.Visitor Z03getter = new Field.Visitor() {
                // Each call resets the shared builder before matching, the same as in every other
                // visitor.
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z03_lookup_key"):
                            if (Z03.hasZ03LookupKey()) {
                                sb.append(Z03.getZ03LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z03_persist_ind"):
                            if (Z03.hasZ03PersistInd()) {
                                sb.append(Z03.getZ03PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z03_variable_data_length"):
                            if (Z03.hasZ03VariableDataLength()) {
                                value = Z03.getZ03VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z03_content_length"):
                            // Zero is a valid declared length: it is written here as 0.0, and the
                            // copy below then places no bytes.
                            if (Z03.hasZ03ContentLength()) {
                                value = Z03.getZ03ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z03_content_id_version"):
                            if (Z03.hasZ03ContentIdVersion()) {
                                sb.append(Z03.getZ03ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z03_xref_01"):
                            if (Z03.hasZ03Xref01()) {
                                sb.append(Z03.getZ03Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z03_xref_02"):
                            if (Z03.hasZ03Xref02()) {
                                sb.append(Z03.getZ03Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // The fixed fields are encoded before the variable data, as for each Z segment.
            segment.visitFields(Z03getter, txn);
            if (Z03.hasZ03VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z03.getZ03VariableData();
                // A declared 0 gives vdl 0, so nothing is copied. But if the array is shorter than
                // hl, the test below still grows it to hl + bs.size(), filling the new bytes with
                // zeros.
                int vdl = contentLength(Z03.getZ03ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z03);
                int bl = buf.length;
                // The test compares against hl + vdl, not hl + bs.size(), so a short declared
                // length can avoid growing even when the message carries more data.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the replacement array; the old array is no longer referenced by txn.
                    txn.addSegment(SegmentType.Z03, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z04 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z04)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z04);
            Field.Visitor Z04getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        // The lookup key is copied as text, as for every Z segment.
                        case ("z04_lookup_key"):
                            if (Z04.hasZ04LookupKey()) {
                                sb.append(Z04.getZ04LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z04_persist_ind"):
                            if (Z04.hasZ04PersistInd()) {
                                sb.append(Z04.getZ04PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z04_variable_data_length"):
                            if (Z04.hasZ04VariableDataLength()) {
                                value = Z04.getZ04VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z04_content_length"):
                            if (Z04.hasZ04ContentLength()) {
                                value = Z04.getZ04ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z04_content_id_version"):
                            if (Z04.hasZ04ContentIdVersion()) {
                                sb.append(Z04.getZ04ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z04_xref_01"):
                            if (Z04.hasZ04Xref01()) {
                                sb.append(Z04.getZ04Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z04_xref_02"):
                            if (Z04.hasZ04Xref02()) {
                                sb.append(Z04.getZ04Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Runs the Z04 visitor before its variable-data step.
            segment.visitFields(Z04getter, txn);
            if (Z04.hasZ04VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z04.getZ04VariableData();
                // A fractional declared length is cut down: 7.9 gives vdl 7, so the eighth byte of
                // the data is not copied.
                int vdl = contentLength(Z04.getZ04ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z04);
                int bl = buf.length;
                // If the array holds at least hl + vdl bytes, the copy overwrites in place from
                // offset hl.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // The grown Z04 array replaces the old one in txn.
                    txn.addSegment(SegmentType.Z04, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z05 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z05)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z05);
            Field.Visitor Z05getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z05_lookup_key"):
                            if (Z05.hasZ05LookupKey()) {
                                sb.append(Z05.getZ05LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z05_persist_ind"):
                            if (Z05.hasZ05PersistInd()) {
                                sb.append(Z05.getZ05PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z05_variable_data_length"):
                            if (Z05.hasZ05VariableDataLength()) {
                                value = Z05.getZ05VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z05_content_length"):
                            // The declared content length is encoded as given; the clamping
                            // applies only to the copy.
                            if (Z05.hasZ05ContentLength()) {
                                value = Z05.getZ05ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z05_content_id_version"):
                            if (Z05.hasZ05ContentIdVersion()) {
                                sb.append(Z05.getZ05ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z05_xref_01"):
                            if (Z05.hasZ05Xref01()) {
                                sb.append(Z05.getZ05Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z05_xref_02"):
                            if (Z05.hasZ05Xref02()) {
                                sb.append(Z05.getZ05Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z05 fields, then places any variable data.
            segment.visitFields(Z05getter, txn);
            if (Z05.hasZ05VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z05.getZ05VariableData();
                // With empty data, bs.size() is 0 and every declared value resolves to vdl 0, so
                // the step copies nothing and grows the array only if it is shorter than hl.
                int vdl = contentLength(Z05.getZ05ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z05);
                int bl = buf.length;
                // The grow decision depends only on the array length, hl and vdl; the content of
                // the existing bytes plays no part.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z05 array.
                    txn.addSegment(SegmentType.Z05, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z06 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z06)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z06);
            Field.Visitor Z06getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    // value is used only by the two numeric length cases; the text cases use the
                    // builder instead.
                    double value;
                    switch (field.name) {
                        case ("z06_lookup_key"):
                            if (Z06.hasZ06LookupKey()) {
                                sb.append(Z06.getZ06LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z06_persist_ind"):
                            if (Z06.hasZ06PersistInd()) {
                                sb.append(Z06.getZ06PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z06_variable_data_length"):
                            if (Z06.hasZ06VariableDataLength()) {
                                value = Z06.getZ06VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z06_content_length"):
                            if (Z06.hasZ06ContentLength()) {
                                value = Z06.getZ06ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z06_content_id_version"):
                            if (Z06.hasZ06ContentIdVersion()) {
                                sb.append(Z06.getZ06ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z06_xref_01"):
                            if (Z06.hasZ06Xref01()) {
                                sb.append(Z06.getZ06Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z06_xref_02"):
                            if (Z06.hasZ06Xref02()) {
                                sb.append(Z06.getZ06Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z06 fields before the variable-data step.
            segment.visitFields(Z06getter, txn);
            if (Z06.hasZ06VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z06.getZ06VariableData();
                // For example, with 1,000 bytes of data and a declared length of 600, vdl is 600,
                // so the last 400 bytes of the data are not copied.
                int vdl = contentLength(Z06.getZ06ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z06);
                int bl = buf.length;
                // With hl 40 and an array of 200, 200 < 640 holds, so the array grows to 1,040 (hl
                // plus all 1,000 bytes) and only 40..639 receive data.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z06 array.
                    txn.addSegment(SegmentType.Z06, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z07 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z07)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z07);
            Field.Visitor Z07getter = new Field.Visitor() {
                // The Z07 visitor handles the same seven names as the others, with the z07_
                // prefix.
                public void visitField(Field field, Transaction txn) {
                    //Z07 field
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z07_lookup_key"):
                            if (Z07.hasZ07LookupKey()) {
                                sb.append(Z07.getZ07LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z07_persist_ind"):
                            if (Z07.hasZ07PersistInd()) {
                                sb.append(Z07.getZ07PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z07_variable_data_length"):
                            if (Z07.hasZ07VariableDataLength()) {
                                value = Z07.getZ07VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z07_content_length"):
                            if (Z07.hasZ07ContentLength()) {
                                value = Z07.getZ07ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z07_content_id_version"):
                            if (Z07.hasZ07ContentIdVersion()) {
                                sb.append(Z07.getZ07ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z07_xref_01"):
                            if (Z07.hasZ07Xref01()) {
                                sb.append(Z07.getZ07Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z07_xref_02"):
                            if (Z07.hasZ07Xref02()) {
                                sb.append(Z07.getZ07Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z07 fields first.
            segment.visitFields(Z07getter, txn);
            //Z07 variable data
            if (Z07.hasZ07VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z07.getZ07VariableData();
                // vdl follows the same clamp as for the other Z segments.
                int vdl = contentLength(Z07.getZ07ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z07);
                int bl = buf.length;
                // The in-place branch keeps the array's length, so a shorter new payload leaves
                // old bytes beyond hl + vdl in place.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z07 array.
                    txn.addSegment(SegmentType.Z07, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z08 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z08)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z08);
            Field.Visitor Z08getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z08_lookup_key"):
                            if (Z08.hasZ08LookupKey()) {
                                sb.append(Z08.getZ08LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z08_persist_ind"):
                            if (Z08.hasZ08PersistInd()) {
                                sb.append(Z08.getZ08PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z08_variable_data_length"):
                            if (Z08.hasZ08VariableDataLength()) {
                                value = Z08.getZ08VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z08_content_length"):
                            // The declared content length is encoded here as given.
                            if (Z08.hasZ08ContentLength()) {
                                value = Z08.getZ08ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z08_content_id_version"):
                            if (Z08.hasZ08ContentIdVersion()) {
                                sb.append(Z08.getZ08ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z08_xref_01"):
                            if (Z08.hasZ08Xref01()) {
                                sb.append(Z08.getZ08Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z08_xref_02"):
                            if (Z08.hasZ08Xref02()) {
                                sb.append(Z08.getZ08Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z08 fields before placing variable data.
            segment.visitFields(Z08getter, txn);
            if (Z08.hasZ08VariableData()){
                // The fixed length comes from the layout, not from the array, so it is the same
                // for every transaction using this layout.
                int hl=segment.getInvariantLength();
                ByteString bs = Z08.getZ08VariableData();
                // Clamps the declared length against the Z08 data.
                int vdl = contentLength(Z08.getZ08ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z08);
                int bl = buf.length;
                // Grows only when hl + vdl exceeds the current array length.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z08 array.
                    txn.addSegment(SegmentType.Z08, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z09 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z09)){
            // The Z09 layout supplies both the field names and the fixed length used below.
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z09);
            Field.Visitor Z09getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z09_lookup_key"):
                            if (Z09.hasZ09LookupKey()) {
                                sb.append(Z09.getZ09LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z09_persist_ind"):
                            if (Z09.hasZ09PersistInd()) {
                                sb.append(Z09.getZ09PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z09_variable_data_length"):
                            if (Z09.hasZ09VariableDataLength()) {
                                value = Z09.getZ09VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z09_content_length"):
                            if (Z09.hasZ09ContentLength()) {
                                value = Z09.getZ09ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z09_content_id_version"):
                            if (Z09.hasZ09ContentIdVersion()) {
                                sb.append(Z09.getZ09ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The cross-reference fields are copied as text when set.
                        case ("z09_xref_01"):
                            if (Z09.hasZ09Xref01()) {
                                sb.append(Z09.getZ09Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z09_xref_02"):
                            if (Z09.hasZ09Xref02()) {
                                sb.append(Z09.getZ09Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z09 fields first.
            segment.visitFields(Z09getter, txn);
            if (Z09.hasZ09VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z09.getZ09VariableData();
                // Clamps the declared length against the Z09 data.
                int vdl = contentLength(Z09.getZ09ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z09);
                int bl = buf.length;
                // A grown array is sized from all the data, so it can end up longer than hl + vdl.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z09 array.
                    txn.addSegment(SegmentType.Z09, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z10 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z10)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z10);
            Field.Visitor Z10getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z10_lookup_key"):
                            if (Z10.hasZ10LookupKey()) {
                                sb.append(Z10.getZ10LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z10_persist_ind"):
                            if (Z10.hasZ10PersistInd()) {
                                sb.append(Z10.getZ10PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z10_variable_data_length"):
                            if (Z10.hasZ10VariableDataLength()) {
                                value = Z10.getZ10VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z10_content_length"):
                            // The declared content length is encoded as given.
                            if (Z10.hasZ10ContentLength()) {
                                value = Z10.getZ10ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z10_content_id_version"):
                            if (Z10.hasZ10ContentIdVersion()) {
                                sb.append(Z10.getZ10ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z10_xref_01"):
                            if (Z10.hasZ10Xref01()) {
                                sb.append(Z10.getZ10Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z10_xref_02"):
                            if (Z10.hasZ10Xref02()) {
                                sb.append(Z10.getZ10Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z10 fields first.
            segment.visitFields(Z10getter, txn);
            if (Z10.hasZ10VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z10.getZ10VariableData();
                // Clamps the declared length against the Z10 data.
                int vdl = contentLength(Z10.getZ10ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z10);
                int bl = buf.length;
                // Grows or overwrites in place under the same rule as Z00.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z10 array.
                    txn.addSegment(SegmentType.Z10, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z11 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z11)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z11);
            Field.Visitor Z11getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        // The lookup key is copied as text.
                        case ("z11_lookup_key"):
                            if (Z11.hasZ11LookupKey()) {
                                sb.append(Z11.getZ11LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z11_persist_ind"):
                            if (Z11.hasZ11PersistInd()) {
                                sb.append(Z11.getZ11PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z11_variable_data_length"):
                            if (Z11.hasZ11VariableDataLength()) {
                                value = Z11.getZ11VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z11_content_length"):
                            if (Z11.hasZ11ContentLength()) {
                                value = Z11.getZ11ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z11_content_id_version"):
                            if (Z11.hasZ11ContentIdVersion()) {
                                sb.append(Z11.getZ11ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z11_xref_01"):
                            if (Z11.hasZ11Xref01()) {
                                sb.append(Z11.getZ11Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z11_xref_02"):
                            if (Z11.hasZ11Xref02()) {
                                sb.append(Z11.getZ11Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z11 fields first.
            segment.visitFields(Z11getter, txn);
            if (Z11.hasZ11VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z11.getZ11VariableData();
                // Clamps the declared length against the Z11 data.
                int vdl = contentLength(Z11.getZ11ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z11);
                int bl = buf.length;
                // Grows or overwrites in place.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z11 array.
                    txn.addSegment(SegmentType.Z11, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z12 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z12)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z12);
            Field.Visitor Z12getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z12_lookup_key"):
                            if (Z12.hasZ12LookupKey()) {
                                sb.append(Z12.getZ12LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z12_persist_ind"):
                            if (Z12.hasZ12PersistInd()) {
                                sb.append(Z12.getZ12PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z12_variable_data_length"):
                            if (Z12.hasZ12VariableDataLength()) {
                                value = Z12.getZ12VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z12_content_length"):
                            // The declared content length is encoded as given.
                            if (Z12.hasZ12ContentLength()) {
                                value = Z12.getZ12ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z12_content_id_version"):
                            if (Z12.hasZ12ContentIdVersion()) {
                                sb.append(Z12.getZ12ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z12_xref_01"):
                            if (Z12.hasZ12Xref01()) {
                                sb.append(Z12.getZ12Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z12_xref_02"):
                            if (Z12.hasZ12Xref02()) {
                                sb.append(Z12.getZ12Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z12 fields first.
            segment.visitFields(Z12getter, txn);
            if (Z12.hasZ12VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z12.getZ12VariableData();
                // Clamps the declared length against the Z12 data.
                int vdl = contentLength(Z12.getZ12ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z12);
                int bl = buf.length;
                // Grows or overwrites in place.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z12 array.
                    txn.addSegment(SegmentType.Z12, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z13 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z13)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z13);
            Field.Visitor Z13getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z13_lookup_key"):
                            if (Z13.hasZ13LookupKey()) {
                                sb.append(Z13.getZ13LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        // The persist indicator is copied as text.
                        case ("z13_persist_ind"):
                            if (Z13.hasZ13PersistInd()) {
                                sb.append(Z13.getZ13PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z13_variable_data_length"):
                            if (Z13.hasZ13VariableDataLength()) {
                                value = Z13.getZ13VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z13_content_length"):
                            if (Z13.hasZ13ContentLength()) {
                                value = Z13.getZ13ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z13_content_id_version"):
                            if (Z13.hasZ13ContentIdVersion()) {
                                sb.append(Z13.getZ13ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z13_xref_01"):
                            if (Z13.hasZ13Xref01()) {
                                sb.append(Z13.getZ13Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z13_xref_02"):
                            if (Z13.hasZ13Xref02()) {
                                sb.append(Z13.getZ13Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z13 fields first.
            segment.visitFields(Z13getter, txn);
            if (Z13.hasZ13VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z13.getZ13VariableData();
                // Clamps the declared length against the Z13 data.
                int vdl = contentLength(Z13.getZ13ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z13);
                int bl = buf.length;
                // Grows or overwrites in place.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z13 array.
                    txn.addSegment(SegmentType.Z13, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z14 is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z14)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z14);
            Field.Visitor Z14getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z14_lookup_key"):
                            if (Z14.hasZ14LookupKey()) {
                                sb.append(Z14.getZ14LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z14_persist_ind"):
                            if (Z14.hasZ14PersistInd()) {
                                sb.append(Z14.getZ14PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z14_variable_data_length"):
                            if (Z14.hasZ14VariableDataLength()) {
                                // The variable data length is widened exactly to double.
                                value = Z14.getZ14VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z14_content_length"):
                            if (Z14.hasZ14ContentLength()) {
                                value = Z14.getZ14ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z14_content_id_version"):
                            if (Z14.hasZ14ContentIdVersion()) {
                                sb.append(Z14.getZ14ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z14_xref_01"):
                            if (Z14.hasZ14Xref01()) {
                                sb.append(Z14.getZ14Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z14_xref_02"):
                            if (Z14.hasZ14Xref02()) {
                                sb.append(Z14.getZ14Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z14 fields first.
            segment.visitFields(Z14getter, txn);
            if (Z14.hasZ14VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z14.getZ14VariableData();
                // Clamps the declared length against the Z14 data.
                int vdl = contentLength(Z14.getZ14ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z14);
                int bl = buf.length;
                // Grows or overwrites in place.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z14 array.
                    txn.addSegment(SegmentType.Z14, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

        // Z15 is the last segment handled. It is processed only when txn holds its bytes.
        if(null!=txn.getSegment(SegmentType.Z15)){
            Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z15);
            Field.Visitor Z15getter = new Field.Visitor() {
                public void visitField(Field field, Transaction txn) {
                    //char
                    sb.setLength(0);
                    double value;
                    switch (field.name) {
                        case ("z15_lookup_key"):
                            if (Z15.hasZ15LookupKey()) {
                                sb.append(Z15.getZ15LookupKey());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z15_persist_ind"):
                            if (Z15.hasZ15PersistInd()) {
                                sb.append(Z15.getZ15PersistInd());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        //Proto: int32 --> Java: double
                        case ("z15_variable_data_length"):
                            if (Z15.hasZ15VariableDataLength()) {
                                value = Z15.getZ15VariableDataLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        case ("z15_content_length"):
                            if (Z15.hasZ15ContentLength()) {
                                value = Z15.getZ15ContentLength();
                                field.encodeDouble(txn, value);
                            }
                            break;
                        // The content id version is copied as text.
                        case ("z15_content_id_version"):
                            if (Z15.hasZ15ContentIdVersion()) {
                                sb.append(Z15.getZ15ContentIdVersion());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z15_xref_01"):
                            if (Z15.hasZ15Xref01()) {
                                sb.append(Z15.getZ15Xref01());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                        case ("z15_xref_02"):
                            if (Z15.hasZ15Xref02()) {
                                sb.append(Z15.getZ15Xref02());
                                field.encodeText(txn, sb.toString());
                            }
                            break;
                    }
                }
            };
            // Encodes the Z15 fields first.
            segment.visitFields(Z15getter, txn);
            if (Z15.hasZ15VariableData()){    int hl=segment.getInvariantLength();
                ByteString bs = Z15.getZ15VariableData();
                // Clamps the declared length against the Z15 data.
                int vdl = contentLength(Z15.getZ15ContentLength(), bs);
                byte[] buf = txn.getSegment(SegmentType.Z15);
                int bl = buf.length;
                // Grows or overwrites in place.
                if(bl < (hl+vdl)){
                    //Old length < header length + new variable length
                    buf = Arrays.copyOf(buf,hl+bs.size());
                    bs.copyTo(buf,0,hl,vdl);
                    // Stores the grown Z15 array. After this the method returns, and any segments
                    // of txn not handled above keep their bytes unchanged.
                    txn.addSegment(SegmentType.Z15, buf);
                }else{
                    //Buffer already large enough, overwrite in place
                    bs.copyTo(buf,0,hl,vdl);
                }
                }
        }

    }

}
