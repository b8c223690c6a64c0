package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.CharacterFieldCodec;

/** Each field in this transaction is currently encoded in either ASCII or EBCDIC. This action, converts all fields from one encoding to the other.
  * If the transaction is encoded in ASCII when the work item executes, it will be left in EBCDIC encoding. If the transaction is encoded in EBCDIC when
  * the work item executes, it will be left in ASCII encoding.
  */
public class ConvertEncoding extends Action {
    private final SegmentVisitor segmentVisitor = new SegmentVisitor();
    private MessageApiEncoding source;
    private MessageApiEncoding target;

    public ConvertEncoding() { }

    public void start(StartContext ctx) {
        source = ctx.getMessageApiEncoding();
        // Any source encoding other than ASCII is converted to ASCII.
        Encoding tgt = source.encoding == Encoding.ASCII ? Encoding.EBCDIC : Encoding.ASCII;
        target = MessageApiEncodingFactory.getDefault().get(source.api, tgt);
        // The byte translation table is built once here, not per transaction.
        segmentVisitor.fieldVisitor.start(source, tgt);
    }

    public void execute(Transaction txn) {
        // Running this twice on one transaction trips the assert, because the encoding no longer
        // matches source.
        assert txn.getMessageApiEncoding() == source;
        txn.visitSegments(segmentVisitor);
        // SMH is skipped by SegmentVisitor and converted here through the API's SMH definition.
        // The encoding flag is switched only after all bytes are converted.
        Segment smh = txn.getApi().getSegment(SegmentType.SMH);
        smh.visitFields(segmentVisitor.fieldVisitor, txn);
        txn.messageApiEncoding = target;
    }

    private static final class SegmentVisitor implements Segment.Visitor {
        final FieldVisitor fieldVisitor = new FieldVisitor();
        SegmentVisitor() { }
        @Override public void visitSegment(Segment segment, Transaction txn) {
            if(segment.type != SegmentType.SMH) {
                segment.visitFields(fieldVisitor, txn);
            }
        }
    }

    private static final class FieldVisitor implements Field.Visitor {
        private final byte[] transcoder = new byte[256];
        FieldVisitor() { }
        void start(MessageApiEncoding src, Encoding tgt) {
            for(int i = 0; i < 256; i++) {
                // Each source byte is decoded to a char and re-encoded with the target table.
                char ch = new String(new byte[] { (byte) i }, src.encoding.charset).charAt(0);
                transcoder[i] = tgt.encode1(ch);
            }
        }
        @Override public void visitField(Field field, Transaction txn) {
            // Only character-coded fields are translated, and other codecs keep their bytes
            // unchanged.
            if(field.codec instanceof CharacterFieldCodec) {
                final byte[] buf = txn.getSegment(field.segmentType);
                for(int i = field.offset, e = i + field.length; i < e; i++) {
                    // The & 0xff mask indexes the table by the unsigned byte value.
                    buf[i] = transcoder[buf[i] & 0xff];
                }
            }
        }
    }
}
