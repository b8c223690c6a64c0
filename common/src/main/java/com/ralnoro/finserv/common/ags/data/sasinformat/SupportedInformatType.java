package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.nio.ByteBuffer;

/**
 * Each constant holds one parser instance that is shared by every lookup, so the parsers must keep
 * no per-field state.
 */
public enum SupportedInformatType {
	CHAR("$char", new InformatCHAR()),
	UTF8("$utf8", new InformatUTF8X()),
	E("e",  new InformatE()),
	F("number", new InformatF()),
	IEEE("ieee", new InformatIEEE()),
	RB("rb", new InformatRB()),
	S370FIBU("s370fibu", new InformatS370FIBU()),
	S370FIB("s370fib", new InformatS370FIB()),
	S370FRB("s370frb", new InformatS370FRB()),
	TIME("time", new InformatTIME()),
	YYMMDD("yymmdd", new InformatYYMMDD()),
	YYMMN("yymmn", new InformatYYMMN()),
	MMDDYY("mmddyy", new InformatMMDDYY())
	;
	private SASInformat parser;
	private String beginsWith;
	
	SupportedInformatType(String beginsWith, SASInformat parser) {
		this.beginsWith = beginsWith;
		this.parser = parser;
	}
	public String getBeginsWith() { return beginsWith; }
	public SASInformat getParser() { return parser; }

	public static SupportedInformatType getSASInFormat(String informatType){
		// The first prefix match wins in declaration order. S370FIBU must stay before S370FIB, or
		// "s370fibu" would match "s370fib". Any informat beginning with "e" selects E.
		for (SupportedInformatType type : SupportedInformatType.values()) {
			// Matching ignores case. informatType must be non-null and non-empty, because the
			// digit check reads its first character.
			if (informatType.toLowerCase().startsWith(type.getBeginsWith().toLowerCase())) {
				return type;
			}
			// informats starting with a digit (e.g. "8.2") are plain numbers
			else if (type.getBeginsWith().equals("number") && informatType.substring(0, 1).compareTo("0")>=0 && informatType.substring(0, 1).compareTo("9")<=0) {
				return type;
			}
		}
		// When nothing matches, the callers below return null without reading, so the buffer is
		// not advanced past the field.
		return null;
	}
	
	/**
	 * parses field defined by the given variable type, length and start position
	 * @param type the informat of the field, also kept as its variable type, never null
	 * @param buf ByteBuffer which contains data, never null
	 * @param offsetStartPosition start position of the data field in the buffer, value must be >= 0
	 * @param length length of the data field (or portion of it), value must be > 0
	 * @param encoding character encoding see {@link Encoding}, never null
	 * @return parsed data field
	 * @throws SASParsingException if the field cannot be parsed
	 */
	public static Object parseField(String type, ByteBuffer buf, int offsetStartPosition, int length, Encoding encoding) throws SASParsingException {
		FieldDefinition def = new FieldDefinition();
		def.setVariableType(type);
		def.setSasInFormat(type);
		def.setLength(length);
		def.setStartPosition(offsetStartPosition);
		return parseField(buf, def, encoding);
	}

	/**
	 * parses field defined by FieldDefinition object
	 * @param buf ByteBuffer which contains data, never null
	 * @param def definition of field including sas_fmt/informat, length and offset start position, never null
	 * @param encoding character encoding {@link Encoding}, never null
	 * @return parsed data field, or null if the informat is not supported
	 * @throws SASParsingException if the field cannot be parsed
	 */
	public static Object parseField(ByteBuffer buf, FieldDefinition def, Encoding encoding) throws SASParsingException {
		Object obj = null;
		// An unmatched informat leaves the buffer position unchanged.
		SupportedInformatType sasInFormat = getSASInFormat(def.getSasInFormat());
		if (sasInFormat != null) { 
			SASInformat parser = sasInFormat.getParser();
			obj = parser.parseField(buf, def, encoding);
		}
		return obj;
	}

	/**
	 * parses field defined by FieldType object
	 * @param buf ByteBuffer which contains data, never null
	 * @param fieldType definition of field including sas_fmt/informat, length and offset start position, never null
	 * @param encoding character encoding {@link Encoding}, never null
	 * @return parsed data field, or null if the informat is not supported
	 * @throws SASParsingException if the field cannot be parsed
	 */
	public static Object parseField(ByteBuffer buf, FieldType fieldType, Encoding encoding) throws SASParsingException {
		Object obj = null;
		SupportedInformatType sasInFormat = getSASInFormat(fieldType.getSasInFormat());
		if (sasInFormat != null) { 
			SASInformat parser = sasInFormat.getParser();
			// This goes through the FieldType overload, which copies the field into a
			// FieldDefinition first.
			obj = parser.parseField(buf, fieldType, encoding);
		}
		return obj;
	}
}
