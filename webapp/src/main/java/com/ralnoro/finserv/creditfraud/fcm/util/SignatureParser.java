package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.ClientDataType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses typed values (strings, IEEE 8-byte numbers, SAS dates, times and
 * datetimes) out of a byte array of scored results.
 */
public class SignatureParser {

	/**
	 * Property keys read from the configuration service. The charsets are resolved at class load,
	 * so that bean must be available when this class is first used.
	 */
	private static final String MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA = "midtier_encoding_charset_name_for_java";
	private static final String MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA = "mainframe_encoding_charset_name_for_java";

	/** The charset used to encode ASCII strings */
	final static String CHARSET_ASCII = ((ConfigurationService) AppRegistryFactory
			.getAppRegistry().getBean("configurationService"))
			.getSystemPropertyValue(
					MIDTIER_ENCODING_CHARSET_NAME_FOR_JAVA, "ascii");

	/** The charset used to encode EBCDIC strings */
	final static String CHARSET_EBCDIC = ((ConfigurationService) AppRegistryFactory
			.getAppRegistry().getBean("configurationService")).
			getSystemPropertyValue(MAINFRAME_ENCODING_CHARSET_NAME_FOR_JAVA,
					"cp1047");

	/**
	 * Maps encoding codes to charsets: A is the midtier charset, F the mainframe one (default
	 * cp1047), U is UTF-8. Filled once in the static block.
	 */
	final static Map<String, String> EncodeMap = new HashMap<String, String>(4);

	static {
		EncodeMap.put("A", CHARSET_ASCII);
		EncodeMap.put("F", CHARSET_EBCDIC);
		EncodeMap.put("U", "UTF-8");
	}

    private SignatureParser() {
        super();
    }

	/**
	 * Reads an IEEE 8-byte double from a slice of the given array.
	 * 
	 * @param udv
	 *            source bytes
	 * @param startingPosition
	 *            index
	 * @param length
	 *            length
	 * @return the value, or null if it is NaN
	 * @throws IOException
	 */
	public static Double getIeee8(byte[] udv, int startingPosition, int length)
			throws IOException {
		// copyOfRange pads with zero bytes past the end of udv. It throws if the start is out of
		// range or the length is negative.
		byte[] bytes = Arrays.copyOfRange(udv, startingPosition,
				startingPosition + length);
		return getIeee8(bytes);
	}

	public static Double getIeee8(byte[] bytes) throws IOException {
		// ByteBuffer reads big-endian and uses only the first 8 bytes. Fewer than 8 throws
		// BufferUnderflowException.
		Double dbl = ByteBuffer.wrap(bytes).getDouble();
		// NaN is the null marker, so every NaN comes back as null.
		return (dbl.isNaN() == true) ? null : dbl; // encoding for NULL is NaN
	}

	/**
	 * Decodes a slice of the given array as a string.
	 * 
	 * @param udv
	 *            source bytes
	 * @param startingPosition
	 *            index
	 * @param length
	 *            length
	 * @param encoding
	 *            encoding code (A, F or U)
	 * @return the decoded string
	 * @throws IOException
	 */
	public static String getString(byte[] udv, int startingPosition,
			int length, String encoding) throws IOException {
		byte[] bytes = Arrays.copyOfRange(udv, startingPosition, startingPosition
				+ length);
		return getString(bytes, encoding);
	}

	public static String getString(byte[] bytes, String encoding)
			throws IOException {
		String charset = EncodeMap.get(encoding);
		// A null or unknown code falls back to the ASCII charset. An unsupported configured
		// charset name throws UnsupportedEncodingException, which is an IOException.
		charset = (charset != null) ? charset : CHARSET_ASCII;
		return new String(bytes, charset);
	}

	/**
	 * Reads a SAS date from a slice of the given array and returns a
	 * java.sql.Date
	 * 
	 * @param udv
	 *            source bytes
	 * @param startingPosition
	 *            index
	 * @param length
	 *            length
	 * @return the date, or null
	 * @throws IOException
	 */
	public static Date getDate(byte[] udv, int startingPosition, int length)
			throws IOException {
		byte[] bytes = Arrays.copyOfRange(udv, startingPosition,
				startingPosition + length);
		// The double is a day count handed to SASInformat. A NaN gives null instead of a date.
		Double days = getIeee8(bytes);
		if (days == null) {
			return null;
		} else {
			return SASInformat.getDate(days);
		}
	}

	/**
	 * Reads a SAS time from a slice of the given array
	 * 
	 * @param udv
	 *            source bytes
	 * @param startingPosition
	 *            index
	 * @param length
	 *            length
	 * @return the time, or null
	 * @throws IOException
	 */
	public static Timestamp getTime(byte[] udv, int startingPosition, int length)
			throws IOException {
		byte[] bytes = Arrays.copyOfRange(udv, startingPosition,
				startingPosition + length);
		// The double is a count of seconds. A NaN gives null.
		Double seconds = getIeee8(bytes);
		if (seconds == null) {
			return null;
		} else {
			return SASInformat.getTime(seconds);
		}
	}

	/**
	 * Reads a SAS datetime from a slice of the given array
	 * 
	 * @param udv
	 *            source bytes
	 * @param startingPosition
	 *            index
	 * @param length
	 *            length
	 * @return the timestamp, or null
	 * @throws IOException
	 */
	public static Timestamp getTimestamp(byte[] udv, int startingPosition,
			int length) throws IOException {
		byte[] bytes = Arrays.copyOfRange(udv, startingPosition,
				startingPosition + length);
		Double seconds = getIeee8(bytes);
		if (seconds == null) {
			return null;
		} else {
			return SASInformat.getTimestamp(seconds);
		}
	}

	/**
	 * Parses a slice of the given array according to the given data type.
	 * 
	 * @param type
	 *            data type name
	 * @param udv
	 *            source bytes
	 * @param startingPosition
	 *            index
	 * @param length
	 *            length
	 * @param encoding
	 *            encoding code for character data
	 * @return the parsed value, or null for unsupported types
	 * @throws IOException
	 */
	public static Object parseType(String type, byte[] udv,
			int startingPosition, int length, String encoding)
			throws IOException {
		Object obj = null;
		final ClientDataType ctype = ClientDataType.convert(type);
		switch (ctype) {
		case CHARACTER:
			obj = getString(udv, startingPosition, length, encoding);
			break;
		case NUMERIC:
		case CURRENCY:
			// NUMERIC and CURRENCY share the same 8-byte double layout.
			obj = getIeee8(udv, startingPosition, length);
			break;
		case DATE:
			obj = getDate(udv, startingPosition, length);
			break;
		case TIME:
			obj = getTime(udv, startingPosition, length);
			break;
		case DATETIME:
			obj = getTimestamp(udv, startingPosition, length);
			break;
		// Types not listed yield null.
		default:
			break;
		}
		return obj;
	}
}
