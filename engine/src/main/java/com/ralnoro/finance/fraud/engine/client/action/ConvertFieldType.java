/*
 * Converts in place every field whose codec carries a given name to a target codec, in all
 * segments of each transaction. Start scans the message API once and records, per segment type,
 * each matching field's input codec, the target codec and the field offset. Execute then converts
 * those ranges in every segment the transaction has, using the transaction's current encoding.
 * matchFormat must be set before start, because only start reads it.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;

import java.beans.ConstructorProperties;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ConvertFieldType extends Action {

    private static final Logger logger = Logger.getLogger(ConvertFieldType.class);

    /**
     * Indexed by segment ordinal; element i of the source, target and offset arrays belongs to the
     * same field.
     */
    private final FieldCodec[][] sourceCodecsByType;
    private final FieldCodec[][] targetCodecsByType;
    /** The offsets of the converted fields, parallel to the codec arrays. */
    private final int[][] offsetsByType;
    private final String sourceCodec;
    private final String targetCodec;
    /**
     * Chooses whether field.format or field.informat is compared to the source codec name.
     */
    private boolean matchFormat;


    @ConstructorProperties({
            "sourceCodec",
            "targetCodec"
    })
    public ConvertFieldType(final String sourceCodec, final String targetCodec) {
        this.sourceCodec = sourceCodec;
        this.targetCodec = targetCodec;
        this.sourceCodecsByType = new FieldCodec[SegmentType.SEGMENT_TYPE_COUNT][];
        this.targetCodecsByType = new FieldCodec[SegmentType.SEGMENT_TYPE_COUNT][];
        this.offsetsByType = new int[SegmentType.SEGMENT_TYPE_COUNT][];

    }

    public void setMatchFormat(boolean b) {
        this.matchFormat = b;
    }

    public void start(final StartContext ctx) {
        final MessageAPI api = ctx.getMessageApiEncoding().api;

        // Built only when trace is on; null turns off the name collection below.
        final StringBuilder log = logger.isTraceEnabled()
                ? new StringBuilder(100)
                : null;

        for (SegmentType type : SegmentType.values()) {
            final int o = type.ordinal();
            // Each ordinal is reset to empty first, so execute never sees null and a repeated
            // start drops earlier matches.
            this.sourceCodecsByType[o] = FieldCodec.EMPTY_ARRAY;
            this.targetCodecsByType[o] = FieldCodec.EMPTY_ARRAY;
            this.offsetsByType[o] = new int[0];

            final Segment seg = api.getSegment(type);

            if (seg == null) {
                continue;
            }

            final Field[] fields = seg.getFields();

            final ArrayList<FieldCodec> src = new ArrayList<>(fields.length);
            final ArrayList<FieldCodec> tgt = new ArrayList<>(fields.length);
            final ArrayList<Integer> offsets = new ArrayList<>(fields.length);

            for (Field field : fields) {
                final FieldCodec fc = this.matchFormat
                        ? field.format
                        : field.informat;

                // The comparison ignores case, so "abc" matches "ABC"; the conversion source is
                // always the field's informat, even when matchFormat chose format for this test.
                if (fc.getName().equalsIgnoreCase(sourceCodec)) {

                    if (log != null) {
                        log.append(field.name).append(" ");
                    }

                    src.add(field.informat);
                    offsets.add(field.offset);

                    final FieldCodec tc =
                            FieldCodecs.get(targetCodec);

                    // Conversion in place needs equal widths; this check runs only with assertions
                    // enabled.
                    assert tc.w == field.informat.w;

                    tgt.add(tc);
                }
            }

            // Arrays are replaced only when at least one field matched; otherwise they stay empty.
            if (!src.isEmpty()) {
                sourceCodecsByType[o] = src.toArray(new FieldCodec[src.size()]);
                targetCodecsByType[o] = tgt.toArray(new FieldCodec[tgt.size()]);
                // Unboxes the offsets into a plain int array for execute.
                offsetsByType[o] = offsets.stream().mapToInt(Integer::intValue).toArray();
            }
        }

        if (log != null) {
            logger.trace(log);
        }
    }

    public void execute(final Transaction txn) {

        final TransactionContext ctx = txn.context;

        for (SegmentType type : SegmentType.values()) {

            final byte[] buf = txn.getSegment(type);

            // Segments absent from the transaction are skipped.
            if (buf == null) {
                continue;
            }

            final int o = type.ordinal();

            final FieldCodec[] src = sourceCodecsByType[o];
            final int srcLen = src.length;
            // Segment types with no matching field are skipped before the target array is read.
            if (srcLen == 0) {
                continue;
            }

            final FieldCodec[] tgt = targetCodecsByType[o];

            for (int i = 0; i < srcLen; i++) {
                // Each recorded field is rewritten at its own offset in the segment buffer.
                src[i].convert(
                        tgt[i],
                        offsetsByType[o][i],
                        buf,
                        txn.messageApiEncoding.encoding);
            }
        }

    }

}
