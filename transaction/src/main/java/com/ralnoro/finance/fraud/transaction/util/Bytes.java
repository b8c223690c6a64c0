/*
 * Reads and writes big-endian integers of fixed widths in byte arrays and streams; the class has
 * no instances. The get and put methods work at an array offset. The peek methods read from a
 * DataInputStream at an offset past its current position and then use mark and reset to restore
 * that position, which needs a stream that supports mark.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static methods for ByteArrays.
 * 
 */
public class Bytes {

    public static final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * Returns a byte array with the values 0, ..., len-1 mod 256.
     * 
     * @param len
     */
    public static byte[] sequence(int len) {

        // Values wrap modulo 256 through the byte cast, so index 300 holds 44 and index 128 holds
        // -128.
        byte[] rv = new byte[len];
        for (int i = 0; i != len; ++i) {
            rv[i] = (byte) i;
        }
        return rv;
    }

    public static int getInt(byte[] bytes, int offset) {
        // The first byte needs no mask because its sign-extended bits are shifted out by the
        // 24-bit shift; the other bytes are masked to 0..255.
        return (bytes[offset    ] << 24) |
               (bytes[offset + 1] & 0xff) << 16 |
               (bytes[offset + 2] & 0xff) <<  8 |
               (bytes[offset + 3] & 0xff);
    }

    public static long getLong(byte[] bytes, int offset) {
        return ((long) bytes[offset] << 56) |
                ((long) (bytes[offset + 1] & 0xff)) << 48
                | ((long) (bytes[offset + 2] & 0xff)) << 40
                | ((long) (bytes[offset + 3] & 0xff)) << 32
                | ((long) (bytes[offset + 4] & 0xff)) << 24
                | ((long) (bytes[offset + 5] & 0xff)) << 16
                | ((long) (bytes[offset + 6] & 0xff)) << 8
                | ((long) (bytes[offset + 7] & 0xff));
    }

    public static int getUnsignedShort(byte[] bytes, int offset) {
        // Masking both bytes keeps the result in 0..65535, so bytes 0xFF, 0x01 give 65281.
        return ((bytes[offset] & 0xff) << 8)
                | (bytes[offset + 1] & 0xff);
    }

    @SuppressWarnings("resource")
    public static byte peekByte(DataInputStream is, int offset) throws IOException {
        // The read limit covers the skipped bytes plus the bytes read, so the reset in finally can
        // still return to the mark.
        is.mark(offset + 1);
        try {
            is.skip(offset);
            return is.readByte();
        } finally {
            is.reset();
        }
    }

    @SuppressWarnings("resource")
    public static long peekLong(DataInputStream is, int offset) throws IOException {
        is.mark(offset + 8);
        try {
            is.skip(offset);
            return is.readLong();
        } finally {
            is.reset();
        }
    }

    @SuppressWarnings("resource")
    public static int peekUnsignedShort(DataInputStream is, int offset) throws IOException {
        is.mark(offset + 2);
        try {
            is.skipBytes(offset);
            return is.readUnsignedShort();
        } finally {
            is.reset();
        }
    }

    public static void putInt(byte[] bytes, int offset, int val) {
        // Most significant byte first, so 0x01020304 becomes 01 02 03 04.
        bytes[offset    ] = (byte)(val >>> 24);
        bytes[offset + 1] = (byte)(val >>> 16);
        bytes[offset + 2] = (byte)(val >>>  8);
        bytes[offset + 3] = (byte) val;
    }

    public static void putUnsignedShort(byte[] bytes, int offset, int val) {
        assert val >= 0 && val < (1 << 16) - 1;
        bytes[offset    ] = (byte)(val >>>  8);
        bytes[offset + 1] = (byte) val;
    }


    public static void writeUnsignedShort(java.io.OutputStream os, int val) throws IOException {
        assert val >= 0 && val < (1 << 16) - 1;
        // OutputStream.write(int) keeps only the low 8 bits, so the high byte goes first.
        os.write((byte)(val >>>  8));
        os.write((byte) val);
    }

    public static void writeInt(java.io.OutputStream os, int val) throws IOException {
        os.write((byte)(val >>> 24));
        os.write((byte)(val >>> 16));
        os.write((byte)(val >>>  8));
        os.write((byte) val);
    }

    public static void putLong(byte[] bytes, int offset, long val, int length) {
        assert length >= 1 && length <= 8;
        // Subtraction binds tighter than <<, so s starts at (length - 1) * 8 and drops by 8 per
        // byte. Length 3 with 0x123456 writes 0x12, 0x34, 0x56, and any bits above the low length
        // bytes are dropped.
        int s = length - 1 << 3;
        bytes[offset] = (byte) (val >>> s);
        // bytes[offset] is the most significant byte
        for (int i = 1; i < length; i++) {
            s -= 8;
            bytes[offset + i] = (byte) (val >>> s);
        }
    }

    /**
     * No instances.
     */
    private Bytes() {
    }
}
