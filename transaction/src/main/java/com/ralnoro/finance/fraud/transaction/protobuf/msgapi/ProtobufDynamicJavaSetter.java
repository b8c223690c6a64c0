/*
 * Builds a serialized Transaction protobuf from a Transaction. It reads each present segment
 * through its Fields, fills one reused dynamic builder per segment, and then fills the reused
 * Transaction builder. Values are converted by proto type: strings are trimmed text, bytes are the
 * raw field bytes, and doubles hold numbers, dates as days since 1960-01-01 UTC, or times as
 * seconds. Segment variable data is added as raw bytes whose length comes from the segment's
 * variable-length field.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.DynamicMessage.Builder;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class ProtobufDynamicJavaSetter {

    public static final Logger logger = Logger
            .getLogger(ProtobufDynamicJavaSetter.class);

    private List<FieldDescriptor> segmentList;
    /**
     * The builders come from ProtobufDynamic and are indexed like segmentList and
     * segmentFieldList.
     */
    private ArrayList<Builder> segmentBuilders;
    private List<FieldDescriptor>[] segmentFieldList;

    private Descriptor trxDesc;
    private Builder trxBuilder;

    /**
     * Parses yyyyMMdd in UTC, both for the base date and for Date fields. After construction it is
     * used only inside the synchronized method.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private long sasEpochTime;
    // day has total 86400 seconds and total milli-sec is 86400000
    private final long millsecDay = 86400000L;

    public ProtobufDynamicJavaSetter(ProtobufDynamic pbd) {
        this.segmentList = pbd.getSegmentList();
        this.segmentBuilders = pbd.getSegmentBuilders();
        this.segmentFieldList = pbd.getSegmentFieldList();
        this.trxDesc = pbd.getTrxDesc("Transaction");
        this.trxBuilder = DynamicMessage.newBuilder(trxDesc);

        try {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date sasEpoch = sdf.parse("19600101");
            sasEpochTime = sasEpoch.getTime();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because trxBuilder and the date parser are instance state reused by every call.
     * Segments the transaction lacks are left unset in the output.
     */
    public synchronized byte[] setDynaProtobufVals(Transaction txn)
            throws IOException {
        // clear cause it was built upon previous transaction
        trxBuilder.clear();
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < segmentList.size(); i++) {
            FieldDescriptor seg = segmentList.get(i);
            String s = seg.getName();
            if(null != txn.getSegment(SegmentType.valueOf(s.toUpperCase()))) {
            Segment segment = txn.messageApiEncoding.api
                    .getSegment(SegmentType.valueOf(s.toUpperCase()));
            Builder segBuilder = segmentBuilders.get(i);
            List<FieldDescriptor> segFields = segmentFieldList[i];
            // Cleared so that no field from the previous transaction carries over into this
            // segment.
            segBuilder.clear();
            for (FieldDescriptor segField : segFields) {
                String fieldName = segField.getName();
                Field field = segment.getField(fieldName);
                if(field == null)
                {
                    // Fields with no segment Field are skipped unless their name ends in
                    // variable_data.
                    if(fieldName.endsWith("variable_data")) {
                        int vl = 0;
                        Field f = segment.getVariableLengthField();
                        if(f != null) {
                            vl = f.decodeInt(txn);
                        }
                        // With no variable-length field, or a length of 0 or less, the proto field
                        // stays unset.
                        if(vl > 0) {
                            int hl = segment.getInvariantLength();
                            byte[] buf = txn.getSegment(SegmentType
                                    .valueOf(s.toUpperCase()));
                            // Takes vl bytes starting right after the invariant part, for example
                            // bytes 120 to 159 for an hl of 120 and a vl of 40.
                            ByteString bs = ByteString.copyFrom(buf, hl, vl);
                            segBuilder.setField(segField, bs);
                        }
                    }
                    continue;
                }
                else {
                    // Missing values are left unset so the proto field reads as absent.
                    if (field.isMissing(txn)) {
                        continue;
                    }
                    String type = segField.getType().toString();
                    sb.setLength(0);
                    switch (type) {
                    case "STRING":
                        segBuilder.setField(segField, field.decodeTrim(txn));
                        break;
                    case "BYTES":
                        // BYTES copies the field's full width of raw bytes, without trimming.
                        byte b[] = new byte[field.getLength()];
                        field.getByteArray(txn, b, 0);
                        segBuilder.setField(segField, ByteString.copyFrom(b));
                        break;
                    case "DOUBLE":
                        if (field.codec.type == FieldCodec.Type.Date) {
                            try {
                                sb.append(field.decodeTrim(txn));
                                // A yyyyMM value gets day 01 appended so it parses with yyyyMMdd,
                                // so 202403 becomes 20240301.
                                if (sb.length() == 6) {
                                    sb.append("01");
                                }
                                Date date = sdf.parse(sb.toString());
                                // The value is days since the 1960 base with fractions kept, so
                                // 19600102 gives 1.0.
                                segBuilder
                                        .setField(
                                                segField,
                                                (date.getTime() - sasEpochTime)
                                                        / (double) millsecDay);
                            }
                            catch (Exception e) {
                                // On a parse failure the stack trace is printed and the field
                                // stays unset, while the other fields are still processed.
                                e.printStackTrace();
                            }
                        }
                        else if (field.codec.type == FieldCodec.Type.Time) {
                            // Milliseconds become seconds, so 90500 gives 90.5.
                            segBuilder.setField(segField,
                                    (double) field.decodeMilliTime(txn) / 1000);
                        }
                        else{
                            segBuilder.setField(segField, field.decodeDouble(txn));
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            // we correctly set and build this segment
            trxBuilder.setField(seg, segBuilder.build());
        }
    }
        // The whole message is serialized to bytes, and each call returns a new array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        trxBuilder.build().writeTo(bos);
        return bos.toByteArray();
    }
}
