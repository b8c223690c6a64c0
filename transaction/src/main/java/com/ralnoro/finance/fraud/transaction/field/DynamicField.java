/*
 * Reads a variable-length run of key/value entries that sits after a segment's fixed part. The run
 * starts at offset and extends for the length stored in the segment's xxx_variable_data_length
 * field. Each entry is a key byte, used as an index into DynamicFieldValue, followed by value
 * bytes whose size that key's DynamicFieldValueType reports. decodeTrim walks the entries into
 * text, and isValid, isMissing, decodeHex and printValue all build on that stored length and that
 * walk.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class DynamicField extends Field {
    final static Logger logger = Logger.getLogger(DynamicField.class);

    private final static ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

    public DynamicField(SegmentType segmentType, String name, int offset) {
        super(segmentType, offset, name);
    }

    @Override
    public void printValue(StringBuilder sb, Transaction txn) {
        byte[] buf = getSegment(txn);
        if (buf != null) {
            decodeTrim(txn, sb);
        }
    }

    @Override
    public void initialize(Transaction txn) {
        assert fillVariableData(txn.getSegment(segmentType));
    }

    /**
     * Sets every byte from offset to the end of the segment to -1 (0xFF).
     */
    private boolean fillVariableData(byte[] buf) {
        Arrays.fill(buf, offset, buf.length, (byte) -1);
        return true;
    }

    @Override
    public void decodeTrim(Transaction txn, StringBuilder sb) {
        byte[] buf = txn.getSegment(segmentType);
        int vlen = getVariableDataLength(txn);
        final int e = offset + vlen;
        // Entries are joined with commas, so a TEXT entry abc followed by a LONG entry 42 prints
        // as TEXT=abc,LONG=42. For the TEXT entry, reading the key byte moves i by 1 and
        // decodeTrim returns 5 (two length bytes plus three chars), which lands i on the next key
        // byte.
        for (int i = offset; i < e;) {
            if (i != offset) {
                sb.append(',');
            }
            DynamicFieldValue key = DynamicFieldValue.values[buf[i++]];
            sb.append(key);
            sb.append('=');
            i += key.valueType.decodeTrim(sb, buf, i);
        }
    }

    @Override
    public boolean isValid(Transaction txn, ValidationContext ctx) {
        try {
            decodeTrim(txn, stringBuilder.get());
        }
        catch (Throwable t) {
            return false;
        }
        return true;
    }

    @Override
    public String decodeTrim(Transaction txn) {
        final StringBuilder sb = stringBuilder.get();
        decodeTrim(txn, sb);
        return sb.toString();
    }

    @Override
    public boolean isMissing(Transaction txn) {
        return getVariableDataLength(txn) == 0;
    }

    @Override
    public void decodeHex(Transaction txn, StringBuilder sb) {
        byte[] seg = txn.getSegment(segmentType);
        int w = getVariableDataLength(txn);
        FieldCodec.decodeHex(sb, offset, seg, w);

    }

    /**
     * Zero when the segment layout has no length field or the transaction lacks the segment, so an
     * absent run reads as empty and missing.
     */
    private int getVariableDataLength(Transaction txn) {
        Field f = txn.getApi().getSegment(segmentType).xxx_variable_data_length;
        return f != null && txn.hasSegment(segmentType) ? f.decodeInt(txn) : 0;
    }
}
