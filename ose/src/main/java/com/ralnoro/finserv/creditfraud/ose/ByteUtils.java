package com.ralnoro.finserv.creditfraud.ose;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Byte handling convenience methods
 */
public class ByteUtils {
	/**
	 * Charset name string, kept apart from the Charset constants below.
	 */
	public final static String EBCDIC_ENCODING = "Cp1047"; // EBCDIC Code page 1047
	public final static String ASCII_ENCODING = "ascii";
	public final static java.nio.charset.Charset UTF8_CHARSET = java.nio.charset.Charset.forName("UTF-8");
	public final static java.nio.charset.Charset UTF16_CHARSET = java.nio.charset.Charset.forName("UTF-16");
	/** IBM code page 037 (EBCDIC) **/
	public final static java.nio.charset.Charset IBM037_CHARSET = java.nio.charset.Charset.forName("cp037");
	/** ISO-8859-1 / Latin1 **/
	public final static java.nio.charset.Charset LATIN1_CHARSET = java.nio.charset.Charset.forName("latin1");
	
	/**
	 * Default bytes per line for infoAsHexDump when no width is given.
	 */
	public final static int DEFAULTCHUNKSIZE = 16;

	/**
	 * Right-pads val with spaces encoded in charSet up to desiredBytes bytes. A null val, or one
	 * already longer than desiredBytes, is returned unchanged and never truncated. E.g. "ab" to 5
	 * UTF-8 bytes gives "ab   ".
	 */
	public static String padString(String val, int desiredBytes, java.nio.charset.Charset charSet) {
		if (val == null) {
			return val;
		}
		byte[] utfbytes = val.getBytes(charSet);
		int slen = utfbytes.length;// byte length
		if (desiredBytes < slen) {
			return val;
		}

		byte[] initbuf = createAndFillByteBuffer(desiredBytes, " ", charSet);
		System.arraycopy(utfbytes, 0, initbuf, 0, slen);
		return new String(initbuf, charSet);
		
	}

	/**
	 * Left-pads val with spaces up to desiredBytes bytes. Null and over-long values come back
	 * unchanged. E.g. "ab" to 5 UTF-8 bytes gives "   ab".
	 */
	public static String padStringOnLeft(String val, int desiredBytes, java.nio.charset.Charset charSet) {
		if (val == null) {
			return val;
		}
		
		byte[] utfbytes = val.getBytes(charSet);
		int slen = utfbytes.length;// byte length
		if (desiredBytes < slen) {
			return val;
		}
		byte[] initbuf = createAndFillByteBuffer(desiredBytes, " ", charSet);
		// Copy to the tail so the padding ends up in front.
		System.arraycopy(utfbytes, 0, initbuf, desiredBytes-slen, slen);
		return new String(initbuf, charSet);
	}
	

	public static byte[] createAndFillByteBuffer(int numBytes, String fillStr, java.nio.charset.Charset charSet) {

		byte[] initbuf = new byte[numBytes];
		fillByteBuffer(initbuf, fillStr, charSet);
		return initbuf;
	}

	public static void fillUTFByteBuffer(byte[] buff, String fillStr) {
		int in = 0;
		fillUTFByteBuffer(buff, fillStr, in, buff.length);
	}

	public static void fillUTFByteBuffer(byte[] buff, String fillStr, int start, int length) {

		fillByteBuffer(buff, fillStr, start, length, UTF8_CHARSET);
	}

	public static void fillByteBuffer(byte[] buff, String fillStr, java.nio.charset.Charset charSet) {
		int in = 0;

		fillByteBuffer(buff, fillStr, in, buff.length, charSet);
	}

	/**
	 * The loop stops when the write index reaches length, so length works as an end index, not a
	 * count from start. The bounds check runs before every byte written.
	 */
	public static void fillByteBuffer(byte[] buff, String fillStr, int start, int length, java.nio.charset.Charset charSet) {
		byte[] enc = fillStr.getBytes(charSet);
		int in = start;
		int inEnc = 0;
		for (; in < length;) {
			if (in >= buff.length)
				break; // done, if it's longer than buffer...
			// copy the encoded fill pattern per pass, stopping at the end index or buffer end
			for (inEnc = 0; inEnc < enc.length && in < length && in < buff.length; inEnc++) {
				buff[in++] = enc[inEnc];
			}
		}
	}

	/**
	 * If the byte buffer contents (bytes[] interpreted based on Charset) is an
	 * empty string or all blank spaces.
	 * 
	 * @param bytes
	 *            the buffer to check
	 * @param thisCharSet
	 *            the charset used to decode the buffer
	 * @return true if the buffer is null, empty or blank
	 */
	public static boolean isByteBufferBlank(byte[] bytes, java.nio.charset.Charset thisCharSet) {
		// Null and zero-length buffers count as blank without decoding.
		if (bytes == null) {
			return true;
		}
		if (bytes.length == 0) {
			return true;
		}
		String str = new String(bytes, thisCharSet);
		return StringUtil.isEmpty(str);
	}

	/**
	 * Builds the inclusive byte range label of one dump line. E.g. chunkNum 2 with BUFSIZ 16 gives
	 * "[32 - 47] ", padded to maxIntervalStringLength bytes.
	 */
	static String getIntervalString(int chunkNum, int BUFSIZ, int maxIntervalStringLength) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(chunkNum * BUFSIZ);
		sb.append(" - ");
		sb.append((chunkNum * BUFSIZ) + BUFSIZ - 1);
		sb.append("] ");

		String s = ByteUtils.padString(sb.toString(), maxIntervalStringLength, UTF8_CHARSET);
		return s;
	}

	/**
	 * Rendering a byte array as hex digits
	 * 
	 * @param bytes
	 *            the bytes to be rendered
	 * @return a string containing the hex rendering
	 */
	public final static String toHex(byte[] bytes) {
		int offset = 0, len;
		if (bytes == null)
			return "";
		len = bytes.length;
		int end = offset + len;
		if (len == -1)
			end = Integer.MAX_VALUE;
		StringBuffer sb = new StringBuffer();
		for (int i = offset; i < Math.min(end, bytes.length); i++) {
			// A negative byte sign-extends, so -1 renders as "ffffffff". Keeping the last two
			// characters gives "ff", and a single digit such as "a" is zero-filled to "0a".
			String bstr = Integer.toHexString((short) bytes[i]);
			sb.append((1 == bstr.length() ? "0" + bstr : (bstr.substring(bstr.length() - 2)))).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Rendering a byte array as hex digits
	 * 
	 * @param bytes
	 *            the bytes to be rendered
	 * @param offset
	 *            the starting offset within the byte array
	 * @param len
	 *            the number of bytes to render
	 * @return a string containing the hex rendering
	 */
	public final static String toHex(byte[] bytes, int offset, int len) {
		int end = offset + len;
		// len -1 renders from offset to the end of the array.
		if (len == -1)
			end = Integer.MAX_VALUE;
		StringBuffer sb = new StringBuffer();
		// end is clamped to the array length, so an oversized len does not overrun.
		for (int i = offset; i < Math.min(end, bytes.length); i++) {
			String bstr = Integer.toHexString(bytes[i]);
			sb.append(1 == bstr.length() ? "0" + bstr : bstr.substring(bstr.length() - 2)).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Renders writeOutCount bytes of byte[] from offset, using the whole
	 * buffer length as the line width.
	 * 
	 * @param hdr
	 *            - descriptive string
	 * @param bytes
	 *            - contents of bytes to be displayed in hex representation
	 * @param offset
	 *            - starting offset in bytes[] to be displayed
	 * @param writeOutCount
	 *            - the number of bytes to be displayed
	 * @param log
	 *            - Logger object to receive io
	 * @param encoding
	 *            - charset for the text rendering, or null for the default
	 */
	public static void infoAsOneLineHexDump(String hdr, byte[] bytes, int offset, int writeOutCount, Logger log, java.nio.charset.Charset encoding) {

		// Uses the whole buffer length as the line width. When writeOutCount fits, the dump is one
		// line and the text column is left out.
		infoAsHexDump(hdr, bytes.length, bytes, offset, writeOutCount, log, encoding);
	}
	
	/**
	 * Output a Hex dump using the given encoding.
	 * @param bytes
	 * @param offset
	 * @param writeOutCount
	 * @param log
	 * @param encoding
	 */
	public static void infoAsHexDump(byte[] bytes, int offset, int writeOutCount, Logger log, java.nio.charset.Charset encoding) {
		// use a small default chunk size to display in 16 bytes-wide slices.
		infoAsHexDump("", DEFAULTCHUNKSIZE, bytes, offset, writeOutCount, log, encoding);
	}
	
	/**
	 * Renders writeOutCount bytes of byte[] from offset.
	 * 
	 * @param hdr
	 *            - the header to be displayed
	 * @param BUFSIZ
	 *            - the number of bytes to be displayed per line
	 * @param bytes
	 *            - the buffer to be rendered as a dump
	 * @param offset
	 *            - the starting offset in 'bytes'
	 * @param writeOutCount
	 *            - the max number of bytes to be displayed
	 * @param log
	 * @param encoding
	 */
	public static void infoAsHexDump(String hdr, int BUFSIZ, byte[] bytes, int offset, int writeOutCount, Logger log, java.nio.charset.Charset encoding) {
		int defaultChunkSize = BUFSIZ, chunkSize = defaultChunkSize, bytesLeft = writeOutCount, chunkNum = 0;
		
		// Width for the interval label: twice the digit count of writeOutCount plus 8. E.g. 100
		// bytes gives 3 * 2 + 8 = 14.
		int maxIntervalStringLength = new Integer(writeOutCount).toString().length() * 2 + 8; // for [xxxx - yyyy]
																							// (min 8 (4 + 3 + 1 space)
		byte[] chunk = new byte[BUFSIZ];

		String hexStr = null, encStr = null;
		while (bytesLeft > 0) {
			// The last line may be shorter than BUFSIZ.
			if (bytesLeft < BUFSIZ)
				chunkSize = bytesLeft;
			// offset + writeOutCount must not exceed bytes.length, or arraycopy throws
			// IndexOutOfBoundsException.
			System.arraycopy(bytes, offset + (chunkNum * BUFSIZ), chunk, 0, chunkSize);
			hexStr = toHex(chunk, 0, chunkSize);
			// A null encoding decodes with the platform default charset.
			if (null == encoding) {
				encStr = new String(chunk);
			} else {
				encStr = new String(chunk, encoding);
			}

			// The decoded text column is added only when the dump spans more than one line.
			if (BUFSIZ < writeOutCount) {
				TraceHelper.trace(log, hdr, 
						getIntervalString(chunkNum, BUFSIZ, maxIntervalStringLength) + hexStr + " *" + encStr + "*");
				
			} else {
				TraceHelper.trace(log, hdr, 
						getIntervalString(chunkNum, BUFSIZ, maxIntervalStringLength) + hexStr);
				
			}
			bytesLeft -= chunkSize;
			chunkNum += 1;
		}
	}
}
