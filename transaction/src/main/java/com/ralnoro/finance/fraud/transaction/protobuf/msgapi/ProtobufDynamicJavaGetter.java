/*
 * Copies values from a serialized Transaction protobuf back into the fixed-layout segments of a
 * Transaction. It uses the descriptors that ProtobufDynamic built for segments that are also in
 * TransactionFromPy. Each proto field is matched by name to a segment Field and written through
 * that Field's codec. Proto doubles carry dates as days since 1960-01-01 UTC and times as seconds.
 * Variable data has no Field of its own and is copied as raw bytes behind the segment's invariant
 * part.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ProtobufDynamicJavaGetter {

    public static final Logger logger = Logger
            .getLogger(ProtobufDynamicJavaGetter.class);

    private Descriptor msgDesc;
    private List<FieldDescriptor> segmentList;
    private List<FieldDescriptor>[] segmentFieldList;

    /**
     * Milliseconds of 1960-01-01 in UTC, the base that the day counts of Date fields are added to.
     */
    private long sasEpochTime;
    // day has total 86400 seconds and total milli-sec is 86400000
    private final long millsecDay = 86400000L;

    public ProtobufDynamicJavaGetter(ProtobufDynamic pbd) {
        this.msgDesc = pbd.getTrxDesc("Transaction");
        // Both lists come from the FromPy set, so index i in segmentList and in segmentFieldList
        // refers to the same segment.
        this.segmentList = pbd.getSegmentListFromPy();
        this.segmentFieldList = pbd.getSegmentFieldListFromPy();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            Date sasEpoch = sdf.parse("19600101");
            sasEpochTime = sasEpoch.getTime();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Segments are filled only when the transaction already holds them, and none are created here.
     * Fields absent from the parsed message leave the transaction's bytes unchanged.
     */
    public synchronized void getDynaProtobufVals(Transaction txn, byte[] trxdata)
            throws IOException {
        DynamicMessage msg;
        msg = DynamicMessage.parseFrom(msgDesc, trxdata);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < segmentList.size(); i++) {
            FieldDescriptor seg = segmentList.get(i);
            String s = seg.getName();
            // Segment names map to SegmentType constants by upper-casing, and a name with no
            // matching constant makes valueOf throw IllegalArgumentException.
            if (msg.hasField(seg) && (null != txn.getSegment(SegmentType.valueOf(s.toUpperCase())))) {
                DynamicMessage msgSeg;
                // length of the variable data, taken from the z..._content_length field
                int contentLength = 0;
                // contentLength starts at 0 for each segment and is set only by a
                // z..._content_length field decoded earlier in the same field list, so the
                // variable data length depends on field order.
                msgSeg = (DynamicMessage) msg.getField(seg);
                Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType
                        .valueOf(s.toUpperCase()));
                List<FieldDescriptor> segFields = segmentFieldList[i];
                for (FieldDescriptor segField : segFields) {
                    String fieldName = segField.getName();
                    String type = segField.getType().toString();
                    sb.setLength(0);
                    
                    // get the value from the parsed message only if it is present there
                    if(msgSeg.hasField(segField)) {
                        
                        Field field = segment.getField(fieldName);
                        if (field == null && fieldName.endsWith("_variable_data")) {
                            int hl = segment.getInvariantLength();
                            // copy the variable data behind the invariant part of the segment,
                            // growing the segment when it is too short for the content length
                            ByteString bs = (ByteString) msgSeg.getField(segField);
                            // The content length is clamped to the range 0 to bs.size(), so a
                            // content length of 40 with 25 bytes received gives 25.
                            int vdl = Math.max(0, Math.min(contentLength, bs.size()));
                            byte[] buf = txn.getSegment(SegmentType
                                    .valueOf(s.toUpperCase()));
                            int bl = buf.length;
                            // When the segment is shorter than the invariant part plus vdl, a copy
                            // sized to hold the whole ByteString is made. Then vdl bytes are
                            // written at offset hl, and the new array replaces the segment in the
                            // transaction.
                            if (bl < (hl + vdl)) {
                                buf = Arrays.copyOf(buf, (hl + bs.size()));
                                bs.copyTo(buf, 0, hl, vdl);
                                txn.addSegment(SegmentType
                                        .valueOf(s.toUpperCase()), buf);
                            }
                            else {
                                // Otherwise the bytes are written in place, as many as fit behind
                                // the invariant part, with no content-length limit.
                                bs.copyTo(buf, 0, hl, Math.min(bs.size(), bl - hl));
                            }
                            continue;
                        }

                        switch (type) {
                        case "STRING":
                            sb.append((String) msgSeg.getField(segField));
                            field.encodeText(txn, sb.toString());
                            break;
                        case "BYTES":
                            // bytes fields are not decoded
                            break;

                        case "DOUBLE":
                            if (field.codec.type == FieldCodec.Type.Date) {
                                // Days since the 1960 base become milliseconds, so 1.5 becomes
                                // 129600000, and then the base is added.
                                double value = (double) msgSeg.getField(segField) * 86400000L;
                                // longValue truncates toward zero, which drops any fraction of a
                                // millisecond.
                                long date = new Double(value).longValue();
                                date = date + sasEpochTime;
                                
                                field.encodeMilliTime(txn, date);
                            }
                            else if (field.codec.type == FieldCodec.Type.Time) {
                                // Time values arrive as seconds, so 90.5 becomes 90500 ms.
                                double value = (double) msgSeg.getField(segField) * 1000;
                                long time = new Double(value).longValue();
                                field.encodeMilliTime(txn, time);
                            }
                            else {
                                double value = (double)msgSeg.getField(segField);
                                field.encodeDouble(txn, value);
                                if(fieldName.startsWith("z") && 
                                        fieldName.endsWith("_content_length")) {
                                    contentLength = (int)value;
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }
}
