/*
 * Forms the base for parsers that each read one field from the buffer's current position and turn
 * it into a Java value. It also provides shared helpers for decoding text and converting SAS day
 * and second counts. A FieldType is copied into a fresh FieldDefinition before dispatch, and
 * parseString advances the buffer by exactly the field length.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.creditfraud.common.util.Constants;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * abstract class for all SAS Informats
 */
public abstract class SASInformat {

	/**
	 * Milliseconds between the start of 1960 and the start of 1970, both computed in the default
	 * time zone.
	 */
	protected static final long MSEC_1960_TO_1970 = (new GregorianCalendar(1970,Calendar.JANUARY,1,0,0,0)).getTimeInMillis() -
        	(new GregorianCalendar(1960,Calendar.JANUARY,1,0,0,0)).getTimeInMillis();
	
	public abstract Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException;

	public Object parseField(ByteBuffer vxxData, FieldType field, Encoding encoding) throws SASParsingException {
		FieldDefinition fieldDef = new FieldDefinition();
		fieldDef.setLength(new Integer(field.getLength().shortValue()));
		fieldDef.setName(field.getAltName());
		fieldDef.setSasInFormat(field.getSasInFormat());
		fieldDef.setVariableType(field.getVariableType());
		fieldDef.setDbType(field.getDbType());
		
		return parseField(vxxData, fieldDef, encoding);
	}

	protected String parseString(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		int length = fieldDef.getLength(); 
		byte[] bytes  = new byte[length];
		vxxData.get(bytes);
		
		// convert it to a string, according to the specified character set
		String value;
		try {
			// A CharsetDecoder reports malformed or unmappable bytes as CharacterCodingException
			// instead of substituting replacement characters as the String constructor does.
			CharsetDecoder decoder = Charset.forName(encoding.getCharsetName()).newDecoder();
			value = decoder.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			throw new SASParsingException("Character decoding failed for " + encoding.getCharsetName(), e);
		}
		return value;
	}

	public static Date getDate(Double valInDays)
	{
		// The day count is truncated toward zero, so 1.9 becomes 1 day, adding 86400000 ms to the
		// shifted base; null counts as zero.
		long milliSeconds = - Constants.MSEC_1960_TO_1970;
		long days = valInDays == null ? 0L : valInDays.longValue();
		milliSeconds = milliSeconds + days * 86400000L; // 24 * 3600 *1000
		return new Date(milliSeconds);
	}

	public static Timestamp getTime(Double valInSecs)
	{
		// Unlike the other helpers, these seconds get no epoch shift, so 90.5 gives a Timestamp
		// 90500 ms after the Java epoch.
		long milliSeconds = 0; 
		double seconds = valInSecs == null ? 0.0 : valInSecs;
		milliSeconds = (long) (milliSeconds + seconds * 1000);
		return new Timestamp(milliSeconds);
	}

	public static Timestamp getTimestamp(Double valInSecs)
	{
		long milliSeconds = - Constants.MSEC_1960_TO_1970;
		double seconds = valInSecs == null ? 0.0 : valInSecs;
		milliSeconds = (long) (milliSeconds + seconds * 1000);
		return new Timestamp(milliSeconds);
	}
}
