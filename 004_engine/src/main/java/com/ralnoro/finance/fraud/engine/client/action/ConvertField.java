/*
 * Copies one field's value into another field, converting it with codecs. At start it resolves the
 * source field's input codec and segment type, and takes the target codec from the constructor's
 * codec name or, failing that, from the target field's format. On each execute it runs the
 * conversion over the source segment's buffer, using the transaction's current encoding and
 * context.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;

import java.beans.ConstructorProperties;

public final class ConvertField extends FieldAction {

    private final String sourceFieldName;

    private FieldCodec sourceCodec;
    private SegmentType segmentType;
    private FieldCodec targetCodec;

    @ConstructorProperties({
        "source",
        "target",
        "codec"
    })
    public ConvertField(final String source, final String target, final String codec) {
        super(target);
        this.sourceFieldName = source;
        if (codec != null) {
            // A named codec is resolved once, here, and start then keeps it instead of the target
            // field's format.
            this.targetCodec = FieldCodecs.get(0, codec);
        }
    }

    @ConstructorProperties({
        "source",
        "target"
    })
    public ConvertField(final String source, final String target) {
        this(source, target, null);
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        final Field f = ctx.getMessageApiEncoding().api.getField(sourceFieldName);
        sourceCodec = f.informat;
        segmentType = f.segmentType;
        if (targetCodec == null) {
            targetCodec = targetField.format;
        }
    }

    @Override
    public void execute(final Transaction txn) {
        final byte[] buf = txn.getSegment(segmentType);
        // A transaction without the source segment is left unchanged.
        if (buf != null) {
            sourceCodec.convert(
                    targetCodec,
                    buf,
                    txn.messageApiEncoding.encoding,
                    txn.context);
        }
    }
}
