package com.ralnoro.finance.fraud.transaction.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /**
     * Loops until skipped len bytes. Asserts that the input stream does not incorrectly return 0 before reaching the
     * end of stream.
     * 
     * @param in
     * @param len
     * @throws IOException
     * @see java.io.InputStream#skip(long)
     */
    public static void skip(InputStream in, long len) throws IOException {

        // InputStream.skip may skip fewer bytes than asked, so this repeats until len reaches
        // zero. A len of zero or less skips nothing.
        while (len > 0) {
            long skipped = in.skip(len);
            assert skipped > 0 : skipped;
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            len -= skipped;
        }
        assert len == 0 : len;
    }

    /**
     * Returns a long from the stream starting at the given offset without advancing the IS's actual current position.
     * 
     * @param in
     *            [available [at least offset]()]
     * @param offset
     *            [>= 0]
     * @return long value
     * @throws IOException
     */
    public static long peekLong(InputStream in, int offset) throws IOException {

        final int mark = offset + 8;
        // Checked up front so a short stream fails with counts in the message rather than partway
        // through the reads. The message is empty when nothing is available.
        int avail = in.available();
        if (avail < mark) {
            final String s = avail == 0 ? "" : avail + "/" + mark + " bytes avail";
            throw new EOFException(s);
        }

        @SuppressWarnings("resource")
        InputStream is = in;
        // The mark limit is offset + 8, enough for the skip plus the eight reads; reset restores
        // the original position.
        is.mark(mark);

        try {
            skip(in, offset);
            long result = 0;
            // Big-endian: the first byte read is the most significant.
            result = (long) (is.read()) << 56 |
                    (((long) is.read() & 0xff)) << 48 |
                    (((long) is.read() & 0xff)) << 40 |
                    (((long) is.read() & 0xff)) << 32 |
                    (((long) is.read() & 0xff)) << 24 |
                    (((long) is.read() & 0xff)) << 16 |
                    (((long) is.read() & 0xff)) << 8 |
                    ((long) is.read() & 0xff)
                    ;
            return result;
        } finally {
            in.reset();
        }

    }

    public static int peekInt(InputStream in, int offset) throws IOException {

        // Same peek pattern as peekLong, but without the up-front available() check.
        in.mark(offset + 4);
        try {
            skip(in, offset);
            int result = 0;
            result = (in.read() & 0xff) << 24 |
                    (in.read() & 0xff) << 16 |
                    (in.read() & 0xff) << 8 |
                    (in.read() & 0xff)
                    ;
            return result;
        } finally {
            in.reset();
        }

    }

    public static int peekUnsignedShort(InputStream in, int offset) throws IOException {

        in.mark(offset + 2);
        try {
            skip(in, offset);
            int result = 0;
            result = (in.read() & 0xff) << 8 |
                    (in.read() & 0xff)
                    ;
            return result;
        } finally {
            in.reset();
        }

    }

    /**
     * Returns the byte-int at the given offset without advancing the IS's actual current position.
     * 
     * @param in
     *            [available [at least offset]()]
     * @param offset
     *            [>= 0]
     * @return an int in [0,256)
     * @throws IOException
     */
    public static int peekByte(InputStream in, int offset) throws IOException {

        in.mark(offset + 1);
        try {
            skip(in, offset);
            // InputStream.read gives -1 at end of stream.
            int result = in.read();
            return result;
        } finally {
            in.reset();
        }

    }

    /**
     * Reads len bytes from the stream starting at offset and ending at offset+len without advancing the IS's current
     * position.
     * 
     * @param in
     * @param offset
     * @param target
     *            [target.length > targetOffset + len]()
     * @param targetOffset
     * @param length
     * @throws IOException
     */
    public static void peekFully(InputStream in, int offset,
            byte[] target, int targetOffset, int length) throws IOException {

        // The position is restored in finally, so it is unchanged even when EOFException is
        // thrown.
        in.mark(offset + length);
        try {
            skip(in, offset);
            for (;;) {
                // read may return fewer bytes than asked, so the loop advances the target until
                // the rest arrives. A length of 0 reads 0 and stops at once.
                int bytesRead = in.read(target, targetOffset, length);
                if (bytesRead < 0) {
                    throw new EOFException();
                }
                if (bytesRead == length) { // fast-path
                    break;
                }
                length -= bytesRead;
                targetOffset += bytesRead;
            }
        } finally {
            in.reset();
        }
    }
}
