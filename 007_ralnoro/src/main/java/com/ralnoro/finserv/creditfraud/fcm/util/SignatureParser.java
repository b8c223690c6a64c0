/*
 * Decodes fields from a raw signature byte record, where each field is a byte range cut from the
 * record. A field is read either as text in an ASCII or EBCDIC charset or as a big-endian 8-byte
 * IEEE double, and SASInformat can turn the double into an SQL date, time or timestamp. parseType
 * picks the decoder from a type name.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * <p>Title: SignatureParser</p>
 * <p>Description: Provides methods to parse signature field data</p>
 */
public class SignatureParser
{
	/**
	 * Both charset names are resolved once, when the class loads, so later property changes do not
	 * reach this class.
	 */
	static final String CHARSET_ASCII = ((ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService")).getSystemPropertyValue("midtier_encoding_charset_name_for_java", "ascii");
	static final String CHARSET_EBCDIC = ((ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService")).getSystemPropertyValue("mainframe_encoding_charset_name_for_java", "cp1047");

	private SignatureParser() {};
	
	public static Double getIeee8(byte[] udv, int startingPosition, int length) throws IOException
	{
		// copyOfRange zero-pads past the end of the array; ByteBuffer.getDouble needs 8 bytes, so
		// a length under 8 throws BufferUnderflowException, and only the first 8 bytes of a longer
		// range are read.
		return getIeee8(Arrays.copyOfRange(udv, startingPosition, startingPosition+length));
	}

	/** Reads a big-endian IEEE 8-byte double; NaN (a SAS missing value) yields null. **/
	public static Double getIeee8(byte[] bytes) throws IOException
	{
		Double  dbl = ByteBuffer.wrap(bytes).getDouble();
		return dbl.isNaN() ? null : dbl;
	}
	
	public static String getString(byte[] udv, int startingPosition, int length, String encoding) throws IOException
	{
		return getString(Arrays.copyOfRange(udv, startingPosition, startingPosition+length), encoding);
	}
	
	public static String getString(byte[] bytes, String encoding) throws IOException
	{
		String charset = CHARSET_ASCII;
		// Only the code "F" selects EBCDIC, and any other code gets ASCII; a null encoding throws
		// NullPointerException.
		if (encoding.equals("F")) {
			charset= CHARSET_EBCDIC;
		}
 		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
 		return new String(bytes, charset);
	}

	public static java.sql.Date getDate(byte[] udv, int startingPosition, int length) throws IOException
	{
		// The double is a day count; a missing value stays null and never reaches SASInformat.
		Double days = getIeee8(Arrays.copyOfRange(udv, startingPosition, startingPosition+length));
		if(days == null) return null; 
		return SASInformat.getDate(days);
	}
	
	public static java.sql.Timestamp getTime(byte[] udv, int startingPosition, int length) throws IOException
	{
		// Here the double is a count of seconds, with the same null handling.
		Double seconds = getIeee8(Arrays.copyOfRange(udv, startingPosition, startingPosition+length));
		if(seconds == null) return null; 
		return SASInformat.getTime(seconds);
	}
	
	public static java.sql.Timestamp getTimestamp(byte[] udv, int startingPosition, int length) throws IOException
	{
		Double seconds = getIeee8(Arrays.copyOfRange(udv, startingPosition, startingPosition+length));
		if(seconds == null) return null; 
		return SASInformat.getTimestamp(seconds);
	}

	public static Object parseType(String type, byte[] udv, int startingPosition, int length, String encoding) throws IOException
	{
		Object obj = null;
		// A null type throws NullPointerException, "Numeric" and "Currency" share the double
		// decoder, and an unrecognized type returns null.
		switch(type) {
		case "Character": obj = getString(udv, startingPosition, length, encoding); break;
		case "Numeric":
		case "Currency":  obj = getIeee8(udv, startingPosition, length);                break;
		case "Date":      obj = getDate(udv, startingPosition, length);               break;
		case "Time":      obj = getTime(udv, startingPosition, length);               break;
		case "DateTime":  obj = getTimestamp(udv, startingPosition, length);          break;
		default: break;
		}
		return obj;
	}
}
