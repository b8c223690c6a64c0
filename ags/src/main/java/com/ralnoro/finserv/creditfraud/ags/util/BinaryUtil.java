package com.ralnoro.finserv.creditfraud.ags.util;

/**
 * Byte-level helpers for message timestamps and hashes. Multi-byte values are big-endian, the
 * byte order of the mainframe records.
 */
public class BinaryUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Hex digits of the bytes, two per byte, no separators. */
	public static String asHex(byte[] buf) {
		if (buf == null)
			return null;
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/** Bit number pos of the buffer, bit 0 being the high-order bit of the first byte. */
	public static boolean getBit(byte[] buf, int pos) {
		int b = buf[pos / 8];
		return ((b >> (7 - (pos % 8))) & 1) == 1;
	}

	/** The long as 8 bytes, big-endian. */
	public static byte[] toByteArray(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/** The 8 bytes at offset as a big-endian long. */
	public static long toLong(byte[] buf, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}
}
