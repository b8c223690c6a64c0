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

/**
 * This is the abstract class which represents the format of
 * the data coming from SAS
 */
public abstract class SASInformat {

	/**
	 * Converts a SAS date (days since 1960) into a Date
	 * @param valInDays the value from SAS
	 * @return the date
	 */
	public static Date getDate(Double valInDays) {
		// Null and 0 both map to 1960-01-01. Fractional days are truncated, so 1.9 counts as 1
		// day, 86,400,000 ms.
		long milliSeconds = (valInDays == null || valInDays == 0) ? 0 : valInDays.longValue() * 86400000L;
		// Shifts from the SAS 1960 epoch to the Java 1970 epoch.
		milliSeconds += -Constants.MSEC_1960_TO_1970;
		Date date = new Date(milliSeconds);
		return date;
	}
	/**
	 * Converts a SAS datetime (seconds since 1960) into a Timestamp
	 * @param valInSecs the value from SAS
	 * @return the timestamp
	 */
	public static Timestamp getTimestamp(Double valInSecs) {
		long milliSeconds = 0;
		// Null and 0 map to the 1960 epoch start. Fractional seconds keep millisecond precision.
		double time = (valInSecs == null || valInSecs == 0) ? 0 : valInSecs.doubleValue() * 1000.0;
		// The compound assignment narrows the double sum to long, truncating sub-millisecond
		// fractions.
		milliSeconds += time + (-Constants.MSEC_1960_TO_1970);
		Timestamp tstamp = new Timestamp(milliSeconds);
		return tstamp;
	}
	/**
	 * Converts a SAS time (seconds) into a Timestamp
	 * @param valInSecs the value from SAS
	 * @return the time as a timestamp
	 */
	public static Timestamp getTime(Double valInSecs) {
		long milliSeconds = 0;
		// No epoch shift: the value is a plain duration. For example, 3600 gives 3,600,000 ms.
		double time = (valInSecs == null || valInSecs == 0) ? 0 : valInSecs.doubleValue() * 1000.0;
		milliSeconds += time;
		Timestamp tstamp = new Timestamp(milliSeconds);
		return tstamp;
	}
	
	/**
	 * Implementations read from the buffer's current position and advance it past the field.
	 */
	public abstract Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException;
	
	/**
	 * Converts a field type into a FieldDefinition object and parses the field with it
	 * @param vxxData the Transaction data in a ByteBuffer
	 * @param ft the field type
	 * @param encoding the encoding used by SAS for the transaction data
	 * @return the parsed variable value
	 * @throws SASParsingException
	 */
	public Object parseField(ByteBuffer vxxData, FieldType ft, Encoding encoding) throws SASParsingException {
		FieldDefinition fieldDef=new FieldDefinition();
		// The length is narrowed to short, so values above 32767 wrap.
		fieldDef.setLength(new Integer(ft.getLength().shortValue()));
		fieldDef.setName(ft.getAltName());
		fieldDef.setSasInFormat(ft.getSasInFormat());
		fieldDef.setVariableType(ft.getVariableType());
		fieldDef.setDbType(ft.getDbType());
		return parseField(vxxData, fieldDef, encoding);
	}

	/**
	 * Consumes exactly getLength() bytes from the current position. If fewer remain, it throws
	 * BufferUnderflowException. A fresh decoder reports malformed bytes instead of replacing them.
	 */
	protected String parseString(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		int length = fieldDef.getLength();
		byte [] bytes = new byte[length];
		transaction.get(bytes);
		try {
			CharsetDecoder decoder = Charset.forName(encoding.getCharsetName()).newDecoder();
			String raw = decoder.decode(ByteBuffer.wrap(bytes)).toString();
			return raw;
		} catch (CharacterCodingException e) {
			throw new SASParsingException("Character decoding failed for " + encoding.getCharsetName(), e);
		}
	}
	
}
