/*
 * Writes a fixed byte string, given in hex, into a field's segment at an extra offset within the
 * field, and always reports success.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ByteValue extends AssignableValue.Abstract {

    private final int targetOffset;
    private final byte[] bytes;

    @ConstructorProperties({
        "hex",
        "offset"
    })
    public ByteValue(final String hex, final int offset) throws
            DecoderException {
        this.targetOffset = offset;
        // Decoded once at construction, two hex digits per byte: "0A1F" gives bytes 0x0A and 0x1F;
        // odd length or non-hex characters throw DecoderException.
        this.bytes = Hex.decodeHex(hex.toCharArray());
    }

    public boolean assignValue(final Transaction txn, final Field field) {

        final byte[] buf = txn.getSegment(field.segmentType);

        // The destination is the field offset plus the extra offset: field offset 10 and offset 2
        // write from byte 12; running past the buffer end throws from arraycopy.
        System.arraycopy(
                bytes,
                0,
                buf,
                targetOffset + field.offset,
                bytes.length);

        return true;
    }

}
