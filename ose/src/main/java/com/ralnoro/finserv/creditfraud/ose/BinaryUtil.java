package com.ralnoro.finserv.creditfraud.ose;

/**
 * Converts binary numeric field values (big-endian, as sent on the wire) to and from Java numbers.
 */
public class BinaryUtil {

	public static int toInt(byte[] b) {
		return (int) toLong(b);
	}

	public static short toShort(byte[] b) {
		return (short) toLong(b);
	}

	/** Sign-extends the value held in the bytes, most significant byte first. */
	public static long toLong(byte[] b) {
		long v = (b.length > 0 && b[0] < 0) ? -1L : 0L;
		for (int i = 0; i < b.length; i++) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	public static byte[] toByteArray(int v) {
		return toByteArray(v, 4);
	}

	public static byte[] toByteArray(short v) {
		return toByteArray(v, 2);
	}

	public static byte[] toByteArray(long v) {
		return toByteArray(v, 8);
	}

	private static byte[] toByteArray(long v, int len) {
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			b[i] = (byte) v;
			v >>= 8;
		}
		return b;
	}
}
