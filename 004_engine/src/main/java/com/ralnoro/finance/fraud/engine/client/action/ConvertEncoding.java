/*
 * Translates the character fields of each transaction between ASCII and EBCDIC in place. At start
 * it builds a 256-entry byte translation table from the start context's encoding to the other
 * encoding. It also collects, for each segment type, the character codecs of fields not marked as
 * bit data. On each execute the nested visitor walks the transaction's segments and rewrites only
 * those field byte ranges through the table. It then stores the start-time encoding object on the
 * transaction.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.CharacterFieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.util.ArrayList;

public class ConvertEncoding extends Action {

    /**
     * Holds the translation table and the per-segment codec lists; start fills both, then
     * visitSegment reads them for every segment.
     */
    private static final class Visitor implements Segment.Visitor {

        /**
         * Shared zero-length array for segments that have no character fields, so visitSegment
         * loops zero times instead of returning early.
         */
        private static final FieldCodec[] empty = {};

        /**
         * Indexed by SegmentType ordinal; entries for YYY and for segments the API lacks stay
         * null.
         */
        private final FieldCodec[][] codecsBySegment
                = new FieldCodec[SegmentType.SEGMENT_TYPE_COUNT][];

        /**
         * Maps each source byte value 0–255 to the byte for the same character in the target
         * encoding.
         */
        private byte[] transcoder;

        Visitor() {
            super();
        }

        void start(final MessageApiEncoding apie) {

            // Any encoding other than ASCII converts to ASCII, so the translation always runs
            // between these two.
            final Encoding tgt = apie.encoding == Encoding.ASCII
                    ? Encoding.EBCDIC
                    : Encoding.ASCII;

            this.transcoder = new byte[256];
            // Each byte value i is decoded to a char by the source decoder, and that char indexes
            // the target encoder.
            for (int i = 0; i < 256; i++) {
                final char ch = apie.encoding.decoder[i];
                transcoder[i] = tgt.encoder[ch];
            }

            // One list is reused for every segment type and cleared before each.
            final ArrayList<CharacterFieldCodec> list = new ArrayList<>(1000);

            for (SegmentType type : SegmentType.values()) {

                // YYY is skipped, so its entry stays null and its bytes are never translated.
                if (type == SegmentType.YYY) {
                    continue;
                }

                final Segment seg = apie.api.getSegment(type);

                if (seg == null) {
                    continue;
                }

                list.clear();
                for (Field field : seg.getFields()) {
                    // Only non-bit-data fields whose format is a CharacterFieldCodec are
                    // translated; all other bytes are left as they are.
                    if (!field.format.forBitData) {
                        if (field.format instanceof CharacterFieldCodec) {
                            list.add((CharacterFieldCodec) field.format);
                        }
                    }
                }

                this.codecsBySegment[type.ordinal()]
                        = list.isEmpty()
                        ? empty
                        : list.toArray(new CharacterFieldCodec[list.size()]);
            }

        }

        public void visitSegment(Segment segment, Transaction txn) {

            final SegmentType type = segment.type;
            final byte[] buf = txn.getSegment(type);

            // Segment types that start left unfilled are not translated.
            final FieldCodec[] codecs = this.codecsBySegment[type.ordinal()];
            if (codecs == null) {
                return;
            }
            for (FieldCodec codec : codecs) {
                for (int i = codec.offset, e = i + codec.w; i < e; i++) {
                    // The mask turns the signed byte into an index 0–255: byte -16 becomes 240.
                    buf[i] = this.transcoder[buf[i] & 0xff];
                }
            }
        }

    }

    private final Visitor segmentVisitor = new Visitor();
    private MessageApiEncoding apie;

    public ConvertEncoding() {
        super();
    }

    @Override
    public void start(final StartContext ctx) {
        this.apie = ctx.getMessageApiEncoding();
        this.segmentVisitor.start(this.apie);
    }

    /**
     * Before any start the codec table is all null, so no bytes change.
     */
    public void execute(final Transaction txn) {
        txn.visitSegments(segmentVisitor);
        txn.messageApiEncoding = this.apie;
    }

}
