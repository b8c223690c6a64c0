/*
 * Encodes and decodes the value part of dynamic field entries, with one constant per layout. TEXT
 * stores a two-byte big-endian length plus one byte per ASCII char, LONG stores eight
 * network-order bytes and INT stores four. Each append reads the segment's current variable data
 * length, grows the segment array when the entry does not fit, raises the stored length and writes
 * the key byte and value after the existing entries. decodeTrim starts just past the key byte and
 * returns how many bytes it consumed, which DynamicField adds to reach the next entry. The base
 * append overloads throw UnsupportedOperationException, so each constant accepts only its own
 * value kind.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

import java.util.Arrays;

public enum DynamicFieldValueType {
    TEXT() {
        @Override
        public void append(DynamicFieldValue value, CharSequence text, Transaction txn) {
            SegmentType type = value.segmentType;
            byte[] buf = txn.getSegment(type);

            Segment seg = txn.getApi().getSegment(type);
            int vlen = (int) seg.xxx_variable_data_length.decodeLong(txn);

            // Existing entries end at the invariant part's length plus the stored variable length;
            // the new entry is written from there.
            int crntLen = seg.getInvariantLength() + vlen;
            assert crntLen <= buf.length;
            int textLen = text.length();
            // Capped at Short.MAX_VALUE (32767) so the high length byte stays at most 0x7F and the
            // signed shift in decodeTrim reads it back as positive.
            if (textLen > Short.MAX_VALUE) {
                DynamicField.logger.warn("truncating to " + Short.MAX_VALUE);
                textLen = Short.MAX_VALUE;
            }
            // One key byte plus two length bytes plus the chars: abc needs 6 bytes, so with an
            // invariant length of 20 and no entries the segment must reach 26 bytes.
            int addLen = 3 + textLen;
            int rqrdLen = crntLen + addLen;
            if (rqrdLen > buf.length) {
                // The grown copy is registered with addSegment before the length is written,
                // because encodeLong looks the segment up through the transaction.
                buf = Arrays.copyOf(buf, rqrdLen);
                txn.addSegment(type, buf);
            }
            seg.xxx_variable_data_length.encodeLong(txn, vlen + addLen);
            // The loop body runs once; break ends it after the entry is written.
            for (int i = seg.getInvariantLength() + vlen;;) {
                buf[i++] = (byte) value.ordinal();
                buf[i++] = (byte) (textLen >> 8);
                buf[i++] = (byte) (textLen & 0xFF);
                for (int t = 0; t < textLen; t++) {
                    char c = text.charAt(t);
                    assert c <= 0x7f;
                    buf[i++] = (byte) c;
                }
                break;
            }
        }

        @Override
        public int decodeTrim(StringBuilder sb, byte[] buf, int offset) {
            int i = offset;
            // Two-byte big-endian length with the low byte masked, so 0x00 0x03 gives 3.
            int len = ((buf[i++] << 8) | (buf[i++] & 0xff));
            final int ee = i + len;
            while (i < ee) {
                sb.append((char) buf[i]);
                i++;
            }

            // Counts the two length bytes plus the chars; the caller has already consumed the key
            // byte.
            return len + 2;
        }
    }, // 1 property type byte + 2 length bytes + char data

    LONG() {
        void append(DynamicFieldValue value, long longVal, Transaction txn) {
            SegmentType type = value.segmentType;
            byte[] buf = txn.getSegment(type);

            Segment seg = txn.getApi().getSegment(type);
            int vlen = (int) seg.xxx_variable_data_length.decodeLong(txn);

            int crntLen = seg.getInvariantLength() + vlen;
            assert crntLen <= buf.length;
            // One key byte plus eight value bytes.
            int rqrdLen = crntLen + 9;
            if (rqrdLen > buf.length) {
                buf = Arrays.copyOf(buf, rqrdLen);
                txn.addSegment(type, buf);
            }
            seg.xxx_variable_data_length.encodeLong(txn, vlen + 9);
            for (int i = seg.getInvariantLength() + vlen;;) {
                buf[i++] = (byte) value.ordinal();
                ByteOrder.NETWORK.encode(longVal, buf, i, 8);
                break;
            }

        }

        @Override
        public int decodeTrim(StringBuilder sb, byte[] buf, int offset) {
            sb.append(ByteOrder.NETWORK.decodeLong(buf, offset, 8));

            return 8;
        }
    }, // 1 property type byte + 1 long (8 bytes)

    INT() {
        void append(DynamicFieldValue value, long longVal, Transaction txn) {
            SegmentType type = value.segmentType;
            byte[] buf = txn.getSegment(type);

            Segment seg = txn.getApi().getSegment(type);
            int vlen = (int) seg.xxx_variable_data_length.decodeLong(txn);

            int crntLen = seg.getInvariantLength() + vlen;
            assert crntLen <= buf.length;
            // One key byte plus four value bytes.
            int rqrdLen = crntLen + 5;
            if (rqrdLen > buf.length) {
                buf = Arrays.copyOf(buf, rqrdLen);
                txn.addSegment(type, buf);
            }
            seg.xxx_variable_data_length.encodeLong(txn, vlen + 5);
            for (int i = seg.getInvariantLength() + vlen;;) {
                buf[i++] = (byte) value.ordinal();
                ByteOrder.NETWORK.encode(longVal, buf, i, 4);
                break;
            }

        }

        @Override
        public int decodeTrim(StringBuilder sb, byte[] buf, int offset) {
            // Reads back four network-order bytes and narrows the result to int.
            sb.append((int) ByteOrder.NETWORK.decodeLong(buf, offset, 4));

            return 4;
        }
    }; // 1 property type byte + 1 int (4 bytes)

    public abstract int decodeTrim(StringBuilder sb, byte[] buf, int offset);

    void append(DynamicFieldValue value, CharSequence text, Transaction txn) {
        throw new UnsupportedOperationException();
    }

    void append(DynamicFieldValue value, long longVal, Transaction txn) {
        throw new UnsupportedOperationException();
    }

}
