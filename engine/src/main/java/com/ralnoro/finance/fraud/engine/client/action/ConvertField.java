/*
 * Converts the bytes of a source field in place with the source field's codec, toward the codec
 * given by name or, if none is given, the target field's codec. Fields are resolved by name in
 * start, which has to run before execute.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;

import java.beans.ConstructorProperties;

public final class ConvertField extends FieldAction {
    private final String sourceFieldName;
    private Field source;
    private FieldCodec targetCodec;

    @ConstructorProperties({ "source", "target", "codec" })
    public ConvertField(String source, String target, String codec) {
        super(target);
        this.sourceFieldName = source;
        // The codec name is resolved at construction; null leaves the choice to start.
        if(codec != null) {
            targetCodec = FieldCodecs.get(codec);
        }
    }

    @ConstructorProperties({ "source", "target" })
    public ConvertField(String source, String target) { this(source, target, null); }

    public void start(StartContext ctx) throws Exception {
        super.start(ctx);
        source = ctx.getMessageApiEncoding().api.getField(sourceFieldName);
        // With no codec named, the target field's own codec is used.
        if(targetCodec == null) targetCodec = targetField.codec;
    }

    @Override public void execute(Transaction txn) {
        byte[] buf = txn.getSegment(source.segmentType);
        // Does nothing when the transaction has no segment of the source field's type.
        if(buf != null) {
            source.codec.convert(targetCodec, source.offset, buf, txn.messageApiEncoding.encoding);
        }
    }
}
