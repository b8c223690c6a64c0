/*
 * Decodes a raw transaction message into a field map on TransactionProcData, and compares two
 * decoded transactions. decode detects ASCII or EBCDIC and asks the metadata service for the
 * transaction type and build number. It then reads a segment id version from the buffer and hands
 * it to parseSegment, which parses that segment's fields in metadata order, and repeats until no
 * bytes remain. Variable-length segments end with a raw byte block sized by a length field read
 * earlier in the same segment. match compares two decoded maps, labelled AGE and AGS, and skips
 * the names in IGNOREDFIELDS.
 */
package com.ralnoro.finserv.creditfraud.ags.data;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;
import com.ralnoro.finserv.creditfraud.metadata.SegmentDefinition;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class decodes the transaction.
 */
public class TransactionDecoder {

    /**
     * Field names left out of match's missing-key lists and value comparisons. The static block
     * below fills it once, and it is only read afterwards, so adding a name here excludes another
     * field from matching.
     */
    private final static Set<String> IGNOREDFIELDS = new HashSet<>();

    static {
        IGNOREDFIELDS.add("cmx_age_prep_done_timestamp");
        IGNOREDFIELDS.add("cmx_age_read_done_timestamp");
        IGNOREDFIELDS.add("cmx_age_rules_done_timestamp");
        IGNOREDFIELDS.add("cmx_lstupdt_timestamp");

        IGNOREDFIELDS.add("cmx_alert_a_qid");
        IGNOREDFIELDS.add("cmx_alert_a_qpriority");
        IGNOREDFIELDS.add("cmx_alert_c_qid");
        IGNOREDFIELDS.add("cmx_alert_c_qpriority");
        IGNOREDFIELDS.add("cmx_alert_h_qid");
        IGNOREDFIELDS.add("cmx_alert_h_qpriority");
        IGNOREDFIELDS.add("cmx_alert_m_qid");
        IGNOREDFIELDS.add("cmx_alert_m_qpriority");
        IGNOREDFIELDS.add("cmx_alert_o_qid");
        IGNOREDFIELDS.add("cmx_alert_o_qpriority");
        IGNOREDFIELDS.add("cmx_alert_p_qid");
        IGNOREDFIELDS.add("cmx_alert_p_qpriority");
        IGNOREDFIELDS.add("cmx_alert_r_qid");
        IGNOREDFIELDS.add("cmx_alert_r_qpriority");
        IGNOREDFIELDS.add("cmx_alert_w_qid");
        IGNOREDFIELDS.add("cmx_alert_w_qpriority");
        IGNOREDFIELDS.add("cmx_alert_x_qid");
        IGNOREDFIELDS.add("cmx_alert_x_qpriority");
        IGNOREDFIELDS.add("cmx_fired_ind");

        IGNOREDFIELDS.add("cmx_gmt_offset");
        IGNOREDFIELDS.add("cqf_build_num");
        IGNOREDFIELDS.add("cqf_exit_rules_slot_id");
        IGNOREDFIELDS.add("cqf_rule_a_id");
        IGNOREDFIELDS.add("cqf_rule_c_id");
        IGNOREDFIELDS.add("cqf_rule_h_id");
        IGNOREDFIELDS.add("cqf_rule_m_id");
        IGNOREDFIELDS.add("cqf_rule_o_id");
        IGNOREDFIELDS.add("cqf_rule_p_id");
        IGNOREDFIELDS.add("cqf_rule_r_id");
        IGNOREDFIELDS.add("cqf_rule_version_a_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_c_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_h_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_m_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_o_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_p_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_q_nbr");

        IGNOREDFIELDS.add("cqf_rule_version_r_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_w_nbr");
        IGNOREDFIELDS.add("cqf_rule_version_x_nbr");
        IGNOREDFIELDS.add("cqf_rule_w_id");
        IGNOREDFIELDS.add("cqf_rule_x_id");
        IGNOREDFIELDS.add("cqf_sys_err_code");
        IGNOREDFIELDS.add("cqf_sys_rtn_code");
        IGNOREDFIELDS.add("cqv_seg_id_version");
        IGNOREDFIELDS.add("cqv_variable_data");
        IGNOREDFIELDS.add("cqv_variable_data_length");

        IGNOREDFIELDS.add("srp_hop1_etime");
        IGNOREDFIELDS.add("srp_hop1_stime");
        IGNOREDFIELDS.add("srp_hop2_etime");
        IGNOREDFIELDS.add("srp_hop2_stime");
        IGNOREDFIELDS.add("srp_hop3_etime");
        IGNOREDFIELDS.add("srp_hop3_stime");
        IGNOREDFIELDS.add("srp_hops");
        IGNOREDFIELDS.add("srp_timestamp_1");
        IGNOREDFIELDS.add("srp_timestamp_2");
        IGNOREDFIELDS.add("srp_timestamp_3");
        IGNOREDFIELDS.add("srp_timestamp_4");
        IGNOREDFIELDS.add("srp_timestamp_5");
        IGNOREDFIELDS.add("srp_timestamp_6");
        IGNOREDFIELDS.add("srp_timestamp_7");
        IGNOREDFIELDS.add("srp_timestamp_8");
        IGNOREDFIELDS.add("srp_timestamp_9");
        IGNOREDFIELDS.add("srp_timestamp_10");
        IGNOREDFIELDS.add("srp_timestamp_11");
        IGNOREDFIELDS.add("srp_timestamp_12");
        IGNOREDFIELDS.add("srp_timestamp_13");
        IGNOREDFIELDS.add("srp_timestamp_14");
        IGNOREDFIELDS.add("srp_timestamp_15");
        IGNOREDFIELDS.add("srp_timestamp_16");
        IGNOREDFIELDS.add("srp_timestamp_17");
        IGNOREDFIELDS.add("srp_timestamp_18");
        IGNOREDFIELDS.add("srp_timestamp_19");
        IGNOREDFIELDS.add("srp_timestamp_20");
        IGNOREDFIELDS.add("srp_timestamp_21");
        IGNOREDFIELDS.add("srp_timestamp_22");
        IGNOREDFIELDS.add("srp_timestamp_23");
        IGNOREDFIELDS.add("srp_timestamp_24");
        IGNOREDFIELDS.add("srp_timestamp_1");

        IGNOREDFIELDS.add("xxx_seg_id_version");

        IGNOREDFIELDS.add("cmx_timestamp_1");
        IGNOREDFIELDS.add("cmx_timestamp_2");
        IGNOREDFIELDS.add("cmx_timestamp_3");
        IGNOREDFIELDS.add("cmx_timestamp_4");
        IGNOREDFIELDS.add("cmx_user_fraud_a_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_b_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_c_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_d_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_h_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_m_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_o_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_p_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_r_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_t_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_w_timestamp");
        IGNOREDFIELDS.add("cmx_user_fraud_x_timestamp");        
    }

    private final static Logger log = LogManager.getLogger(TransactionDecoder.class, LogManager.LogComponent.UTIL);

    public static TransactionProcData decode(byte[] message) throws SASParsingException {
        return decode(message, false);
    }

    /**
     * Builds a fresh TransactionProcData around the message, so its transaction map starts empty
     * and decode creates it.
     */
    public static TransactionProcData decode(byte[] message, boolean saveOrder) throws SASParsingException {
        TransactionProcData tpd = new TransactionProcData();
        tpd.message = message;
        return decode(tpd, saveOrder);
    }

    /**
     * Decodes into an existing TransactionProcData whose message is already set. Entries already
     * in its transaction map are kept, and are overwritten only where a decoded field has the same
     * name.
     */
    public static TransactionProcData decode(TransactionProcData tpd) throws SASParsingException {
        return decode(tpd, false);
    }

    /**
     * Walks the whole message segment by segment. Each pass reads a segment id version with the
     * smh_seg_id_version field's informat, which moves the buffer past the id; parseSegment then
     * consumes the rest of that segment. Any failure is logged with the transaction id, the type
     * and the last fully parsed segment, and reaches the caller as SASParsingException.
     */
    public static TransactionProcData decode(TransactionProcData tpd, boolean saveOrder) throws SASParsingException {
        MetadataService metadataService = ServiceFactory.getInstance().getMetadataService();
        ByteBuffer tranBfr = ByteBuffer.wrap(tpd.message);

        // A new order list replaces any previous one only when saveOrder is true; otherwise
        // fieldsInOrder is left as it was.
        if (saveOrder) {
            tpd.fieldsInOrder = new LinkedList<>();
        }

        if (tpd.transaction == null) {
            tpd.transaction = new HashMap<>();
        }
        Encoding encoding = null;

        // The detected encoding is stored on tpd and passed to every field parser. Its value is
        // also stored under the "encoding" key, so match compares it like any decoded field.
        if (TransactionData.isAscii(tpd.message)) {
            encoding = Encoding.ASCII;
        } else {
            encoding = Encoding.EBCDIC;
        }

        tpd.encoding = encoding;
        tpd.transaction.put("encoding", encoding.getVxxEncoding());

        // Both lookups read the raw message. Their checked failures are logged and rethrown as
        // SASParsingException, so callers deal with a single exception type.
        try {
            tpd.tranType = metadataService.getTransactionType(tpd.message);
            tpd.buildId = metadataService.getSmhBuildNum(tpd.message);
        } catch (ServiceException e1) {
            log.error("Service Exception", e1);
            throw new SASParsingException("Unable to get transaction type or build number", e1);
        } catch (UnsupportedEncodingException e1) {
            log.error("Unsupported Encoding", e1);
            throw new SASParsingException("Unsupported encoding", e1);
        }

        // The same definition describes the id at the head of every segment, so it is looked up
        // once and reused on each pass.
        FieldDefinition fieldDef = metadataService.getFieldForName("smh_seg_id_version");

        SegmentDefinition lastValidSegment = null;

        // The loop ends only when the buffer is exhausted. Each segment must consume exactly its
        // own bytes, or the next id is read from the wrong offset.
        while (tranBfr.hasRemaining()) {
            try {
                SupportedInformatType informatType = SupportedInformatType.getSASInFormat(fieldDef.getSasInFormat());
                SASInformat informat = informatType.getParser();
                String segmentVersion = (String) informat.parseField(tranBfr, fieldDef, tpd.encoding);
                parseSegment(tranBfr, tpd, segmentVersion, tpd.encoding, saveOrder);
                // Updated only after parseSegment returns, so the logged value names the last
                // segment that was fully parsed, and it is null if the first segment fails.
                lastValidSegment = metadataService.getSegmentForSegId(segmentVersion);
            } catch (SASParsingException e) {
                log.error("Unable to parse transaction id " + tpd.cmx_tran_id + " of type " + tpd.tranType + ".  Last segment=" + lastValidSegment, e);
                throw e;
            } catch (Exception e) {
                log.error("Unable to parse transaction id " + tpd.cmx_tran_id + " of type " + tpd.tranType + ".  Last segment=" + lastValidSegment, e);
                throw new SASParsingException("Enexpected error parsing segment", e);
            }
        }

        return tpd;
    }

    /**
     * Returns true when both maps have the same number of entries and every non-ignored key of
     * tpd1 that is also in tpd2 holds an equal value. Mismatches go into a TreeSet, so the logged
     * report is sorted by key and has no duplicates. Example: amount=10.0 in tpd1 and amount=12.0
     * in tpd2 adds "amount: AGE=10.0 / AGS=12.0" and returns false.
     */
    public static boolean match(TransactionProcData tpd1, TransactionProcData tpd2) {
        boolean matched = true;
        boolean sizeMatched = true;
        log.info("Matching AGE/AGS transaction: " + tpd1.cmx_tran_id);

        // The count includes ignored fields. Two maps that differ only in an ignored key still
        // return false, and that key adds no entry to the report.
        if (tpd1.transaction.size() != tpd2.transaction.size()) {
            log.warn("Number of fields parsed doesn't match:  AGE Fields: " + tpd1.transaction.size() + "  AGS Fields: " + tpd2.transaction.size());
            sizeMatched = false;
            matched = false;
        }

        Set<String> errorKeys = new TreeSet<>();

        // Missing keys are listed only when the counts differ. These entries do not set matched
        // themselves, because the size check already did. With equal counts but different key
        // sets, keys present on only one side are neither listed nor compared.
        if (!sizeMatched) {
            for (String key : tpd1.transaction.keySet()) {
                if (!IGNOREDFIELDS.contains(key) && !tpd2.transaction.containsKey(key)) {
                    errorKeys.add(key + ": AGE=" + tpd1.transaction.get(key) + " / AGS=MISSING" + "\n");
                }
            }

            for (String key : tpd2.transaction.keySet()) {
                if (!IGNOREDFIELDS.contains(key) && !tpd1.transaction.containsKey(key)) {
                    errorKeys.add(key + ": AGE=MISSING / AGS=" + tpd2.transaction.get(key) + "\n");
                }
            }
        }

        // Only tpd1's keys drive this loop, so it compares the values of keys that both maps
        // share. The containsKey check on tpd1 is always true here.
        for (String key : tpd1.transaction.keySet()) {
            if (IGNOREDFIELDS.contains(key)) {
                continue;
            }
            if (tpd1.transaction.containsKey(key) && tpd2.transaction.containsKey(key)) {
                Object obj1 = tpd1.transaction.get(key);
                Object obj2 = tpd2.transaction.get(key);

                // Values are compared by kind. Null against a value is a mismatch, byte arrays
                // such as variable data blocks are compared by content, and anything else by
                // equals. Two nulls count as equal.
                if (obj1 == null && obj2 != null) {
                    errorKeys.add(key + ": AGE=" + obj1 + " / AGS=" + obj2 + "\n");
                    matched = false;
                } else if (obj1 instanceof byte[]) {
                    if (!Arrays.equals((byte[]) obj1, (byte[]) obj2)) {
                        errorKeys.add(key + ": AGE=" + Arrays.toString((byte[]) obj1) + " / AGS=" + Arrays.toString((byte[]) obj2) + "\n");
                        matched = false;
                    }
                } else if (obj1 != null && !obj1.equals(obj2)) {
                    // Dates also print their millisecond value, because two dates can print the
                    // same text yet differ below one second.
                    if (obj1 instanceof Date)
                        errorKeys.add(key + ": AGE=" + obj1 + "(" + ((Date) obj1).getTime() + ") / AGS=" + obj2 + "(" + (obj2 != null ? ((Date) obj2).getTime() : "null") + ")\n");
                    else
                        errorKeys.add(key + ": AGE=" + obj1 + " / AGS=" + obj2 + "\n");
                    matched = false;
                }
            }
        }

        if (!errorKeys.isEmpty()) {
            log.error("Following fields do not match: \n" + errorKeys);
        }

        if (matched) {
            log.info("Transaction " + tpd1.cmx_tran_id + " matched");
        }

        return matched;
    }

    /**
     * Parses one segment whose id has already been read from the buffer. Its fields come from
     * metadata for that id version, in order. Each parsed value is stored under its trimmed name,
     * overwriting any earlier value of that name from another segment.
     */
    private static void parseSegment(ByteBuffer tranBfr, TransactionProcData tpd,
                                     String segmentIdVersion, Encoding encoding, boolean saveOrder) throws SASParsingException {

        MetadataService mdServ = ServiceFactory.getInstance().getMetadataService();
        SegmentDefinition segment = mdServ.getSegmentForSegId(segmentIdVersion);
        List<FieldDefinition> fields = mdServ.getFieldsForSegIdVersion(segmentIdVersion);

        // An id version with no field list is treated as unknown and rejected at the end, which
        // stops decode.
        if ((fields != null) && !fields.isEmpty()) {
            boolean firstField = true;
            boolean isVariableLengthSegment = isVariableLengthSegment(segment);
            // Stays 0.0 if no length field is seen, which yields an empty variable data block.
            Double variableLength = 0.0;

            for (FieldDefinition field : fields) {
                // The first field is the segment id itself. Its bytes were already consumed in
                // decode, so it is recorded from metadata without reading the buffer.
                if (firstField) {
                    tpd.transaction.put(field.getName(), field.getSegIdVersion());
                    if (saveOrder) {
                        tpd.fieldsInOrder.add(field.getName());
                    }
                    firstField = false;
                    continue;
                }
                try {
                    String name = field.getName().trim();
                    SASInformat parser = field.getSasParser();
                    Object obj = null;
                    if (isVariableLengthSegment) {
                        // In a variable-length segment, the first field whose name ends with
                        // variable_data stops fixed parsing, and its bytes are read as a raw block
                        // after the loop. A name ending with variable_data_length does not pass
                        // this test, so the length is parsed normally below.
                        if (name.toLowerCase().endsWith("variable_data")) {
                            break;
                        } else {
                            obj = parser.parseField(tranBfr, field, encoding);
                            if (name.toLowerCase().endsWith("variable_data_length")) {
                                // The length parser must return a Double. Any other type fails the
                                // cast, and the catch below wraps that as SASParsingException.
                                variableLength = (Double) obj;
                            }
                        }
                    } else {
                        obj = parser.parseField(tranBfr, field, encoding);
                    }

                    tpd.transaction.put(name, obj);
                    if (saveOrder) {
                        tpd.fieldsInOrder.add(field.getName());
                    }
                } catch (SASParsingException e) {
                    log.error("Unable to parse field " + field.getName(), e);
                    throw e;
                } catch (Exception e) {
                    log.error("Unable to parse field " + field.getName(), e);
                    throw new SASParsingException("Unable to parse field " + field.getName(), e);
                }

            }
            // The block is stored under the lowercased acronym plus _variable_data, for example
            // cqv_variable_data. With a length of 12.0 and 40 bytes left, it copies 12 bytes and
            // leaves 28 for the next segment id. A length of 50.0 there, or any negative length,
            // throws instead.
            if (isVariableLengthSegment) {
                String name = segment.getAcronym().trim().toLowerCase() + "_variable_data";
                if (variableLength < 0 || variableLength > tranBfr.remaining()) {
                    throw new SASParsingException("Invalid variable data length " + variableLength + " for segment " + segmentIdVersion
                            + ", remaining bytes: " + tranBfr.remaining());
                }
                byte[] variableData = new byte[variableLength.intValue()];
                tranBfr.get(variableData);
                tpd.transaction.put(name, variableData);
                if (saveOrder) {
                    tpd.fieldsInOrder.add(name);
                }
            }
        } else {
            throw new SASParsingException("Invalid Segment ID Version: " + segmentIdVersion);
        }
    }

    /**
     * True for acronyms that start with v in any case, plus cqv, which the prefix test alone would
     * miss.
     */
    private static boolean isVariableLengthSegment(SegmentDefinition segment) {
        if (segment.getAcronym().toLowerCase().startsWith("v") ||
                segment.getAcronym().toLowerCase().equals("cqv")) {
            return true;
        } else {
            return false;
        }
    }
}
