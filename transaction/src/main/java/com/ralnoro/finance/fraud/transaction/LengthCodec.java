package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes and decodes the length prefix of a byte sequence. <p/>
 * LengthCodec represents that length as either a 16 bit unsigned short or a
 * 32 bit signed integer. <p/>
 */
public abstract class LengthCodec {
    /**
     * Two-byte prefix read as an unsigned short, so lengths from 1 to 65535 can be represented.
     * The asserts reject a zero length on read, and the checked writer accepts only 1 to 65534.
     */
    public static final LengthCodec PREPEND2 = new LengthCodec(2) {

        @Override
        public int getLength(byte[] bytes) {
            // The prefix always sits at offset 0 of the array.
            int rv = Bytes.getUnsignedShort(bytes, 0);
            assert rv > 0;
            return rv;
        }

        @Override
        public int peekLength(InputStream ch) throws IOException {
            int rv = InputStreamUtils.peekUnsignedShort(ch, 0);
            assert rv > 0;
            return rv;
        }

        @Override
        public void putLength(byte[] bytes, int length) {
            Bytes.putUnsignedShort(bytes, 0, length);
        }

        @Override
        public void writeLength(OutputStream ch, int length) throws IOException {
            assert length > 0 && length < 65535;
            ch.writeUnsignedShort(length);
        }

        @Override
        public void writeLength(java.io.OutputStream ch, int length) throws IOException {
            Bytes.writeUnsignedShort(ch, length);
        }
    };
    
    /**
     * Four-byte prefix read as a signed int, so only 1 to Integer.MAX_VALUE pass the asserts.
     */
    public static final LengthCodec PREPEND4 = new LengthCodec(4) {

        @Override
        public int getLength(byte[] bytes) {
            int rv = Bytes.getInt(bytes, 0);
            assert rv > 0;
            return rv;
        }

        @Override
        public int peekLength(InputStream ch) throws IOException {
            int rv = InputStreamUtils.peekInt(ch, 0);
            assert rv > 0;
            return rv;
        }

        @Override
        public void putLength(byte[] bytes, int length) {
            Bytes.putInt(bytes, 0, length);
        }

        @Override
        public void writeLength(OutputStream ch, int length) throws IOException {
            assert length > 0;
            ch.writeInt(length);
        }

        @Override
        public void writeLength(java.io.OutputStream ch, int length) throws IOException {
            Bytes.writeInt(ch, length);
        }
    };
    
    /**
     * Only 2 and 4 are valid sizes; any other throws. MessageCodec.sniff passes the offset at
     * which it found the SMH, which equals the prefix width.
     */
    public static LengthCodec getLengthCodec(int size) {
        if (size == 2)
            return PREPEND2;
        if (size == 4)
            return PREPEND4;
        throw new IllegalArgumentException();
    }
    
    public static LengthCodec DEFAULT = PREPEND2;
    
    public final int size;
    
    protected LengthCodec(int size) {
        this.size = size;
    }

    /**
     * Read the length prefix from istream and skip past it.
     */
    public int readLength(InputStream istream) throws IOException {
        // Peek first, then skip exactly size bytes, so the stream ends up at the first data byte
        // after the prefix.
        int rv = peekLength(istream);
        InputStreamUtils.skip(istream, size);
        return rv;
    }

    /**
     * Read the length from the first bytes of the argument
     */
    abstract public int getLength(byte[] bytes);
    
    /** Peek ahead to the length. */
    abstract public int peekLength(InputStream ch) throws IOException;
    
    /** Write length at the start of bytes. */
    abstract public void putLength(byte[] bytes, int length);

    /** Write length to ch. */
    abstract public void writeLength(OutputStream ch, int length) throws IOException;

    /** Write length to ch. */
    abstract public void writeLength(java.io.OutputStream ch, int length) throws IOException;
}
