package com.ralnoro.finance.fraud.transaction.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Big and little endian enumerated values for encoding and decoding multi-byte values.
 * 
 */
public enum ByteOrder {
    /**
     * High-order bit to low-order bit.
     */
    BIG_ENDIAN {

        @Override
        public void encode(final long val, final byte[] buf, final int offset, final int length) {
            // Bytes.putLong writes the low-order length bytes, most significant first.
            Bytes.putLong(buf, offset, val, length);
        }

        @Override
        public long decodeLong(final byte[] buf, final int offset, final int length) {
            // length must be at least 1, since buf[offset] is always read. Lengths under 8 are
            // zero-extended: {0x01, 0x02} with length 2 gives 0x0102.
            long rv = buf[offset] & 0xff;
            // buf[offset] is the most significant byte
            for (int i = offset + 1, e = offset + length; i < e; i++) {
                rv <<= 8;
                rv |= buf[i] & 0xff;
            }
            return rv;
        }

        @Override
        public long decodeLong(InputStream istream, int offset, int length) throws IOException {
            // mark and reset make this a peek: the stream position is the same afterwards. The
            // stream must support mark, or reset throws.
            istream.mark(offset + length); // no-op for ByteArrayInputStream

            try {
                InputStreamUtils.skip(istream, offset);

                long rv = istream.read() & 0xff;
                // Runs length - 1 more times after the first byte, each shifting earlier bytes up.
                for (int i = length; --i > 0;) {
                    rv <<= 8;
                    rv |= (istream.read() & 0xff);
                }
                return rv;

            } finally {
                istream.reset();
            }
        }
    },
    /**
     * Low-order bit to high-order bit.
     */
    LITTLE_ENDIAN {

        @Override
        public void encode(final long val, final byte[] buf, final int offset, final int length) {
            // buf[offset] gets the least significant byte. For example, 0x0102 with length 2
            // writes {0x02, 0x01}. At least one byte is always written.
            buf[offset] = (byte)val;
            // buf[offset + length - 1] is the most significant byte
            for (int i = 1, s = 8; i < length; i++, s += 8) {
                buf[offset + i] = (byte)(val >>> s);
            }
        }

        @Override
        public long decodeLong(final byte[] buf, int offset, int length) {
            // Starts at the most significant (last) byte and shifts it up as lower bytes are
            // added.
            int i = offset + length - 1;
            long rv = buf[i] & 0xff;
            // buf[offset+length-1] is the most significant byte
            for (int e = offset; --i >= e;) {
                rv <<= 8;
                rv |= buf[i] & 0xff;
            }
            return rv;
        }

        @Override
        public long decodeLong(InputStream istream, int offset, int length) throws IOException {
            istream.mark(offset + length); // no-op for ByteArrayInputStream

            try {
                InputStreamUtils.skip(istream, offset);

                long rv = istream.read() & 0xff;
                // the first byte read is the least significant one
                for (int i = length, s = 8; --i > 0; s += 8) {
                    // Each later byte goes 8 bits higher, so {0x02, 0x01} reads as 0x0102.
                    rv |= ((long)(istream.read() & 0xff)) << s;
                }
                return rv;

            } finally {
                istream.reset();
            }
        }

    };

    /**
     * Matches the native byteOrder.
     *
     */
    public static final ByteOrder NATIVE = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.BIG_ENDIAN ? BIG_ENDIAN
            : LITTLE_ENDIAN;

    /**
     * Network is big endian.
     */
    public static final ByteOrder NETWORK = BIG_ENDIAN;

    /**
     * @param s
     *            "NATIVE", "NETWORK", or anything else for valueOf
     * @return one of the enumerated values
     */
    public static ByteOrder valueFor(String s) {
        // A null s throws NullPointerException. An unknown name throws IllegalArgumentException
        // from valueOf.
        if (s.equals("NATIVE")) {
            return NATIVE;
        }
        if (s.equals("NETWORK")) {
            return NETWORK;
        }
        return valueOf(s);
    }

    /**
     * Encodes the given long bits to the given length into the given location using this order.
     * 
     * @param val
     *            a long
     * @param buf
     * @param offset
     * @param length
     *            [<= 8]
     */
    public abstract void encode(long val, byte[] buf, int offset, int length);

    /**
     * Encodes the given double in IEEE-754 format
     * 
     * @param d
     * @see #encode(long, byte[], int, int)
     * @see Double#doubleToRawLongBits(double)
     */
    public void encode(double d, byte[] buf, int offset, int length) {
        // Raw bits keep NaN payloads unchanged. A length under 8 keeps only the low-order bytes of
        // the bit pattern.
        encode(Double.doubleToRawLongBits(d), buf, offset, length);
    }

    /**
     * Decodes the long value from the given buffer using this order.
     * 
     * @param buf
     * @param offset
     * @param length
     *            [<= 8]
     * @return long value
     */
    public abstract long decodeLong(byte[] buf, int offset, int length);

    public abstract long decodeLong(InputStream istream, int offset, int length) throws IOException;

    /**
     * @return the reverse order
     */
    public ByteOrder flip() {
        // Two values only, so flipping twice returns the original.
        return this == BIG_ENDIAN ? LITTLE_ENDIAN : BIG_ENDIAN;
    }

}
