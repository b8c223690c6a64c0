/*
 * Maps a SAS informat name to the shared parser instance that decodes it, matching a
 * case-insensitive prefix. The lookup walks the constants in declaration order and takes the first
 * match. When nothing matches, the parseField entry points return null without reading the buffer.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.nio.ByteBuffer;

/**
 * The supported SAS informats, matched by the start of the informat name.
 */
public enum SupportedInformatType {
	CHAR ("$char", new InformatCHAR()),
	UTF8 ("$utf8", new InformatUTF8X()),
	E ("e", new InformatE()),
	F("number", new InformatF()),
	IEEE("ieee", new InformatIEEE()),
	RB("rb", new InformatRB()),
	/**
	 * S370FIBU must stay ahead of S370FIB. A name like s370fibu4. also begins with s370fib and
	 * would otherwise resolve to the wrong parser.
	 */
	S370FIBU("s370fibu", new InformatS370FIBU()),
	S370FIB("s370fib", new InformatS370FIB()),
	S370FRB("s370frb", new InformatS370FRB()),
	TIME("time", new InformatTIME()), 
	YYMMDD("yymmdd", new InformatYYMMDD()),
	YYMMN("yymmn", new InformatYYMMN()),
	MMDDYY("mmddyy", new InformatMMDDYY());

	private SASInformat parser;
	private String beginsWith;

	SupportedInformatType(String beginsWith, SASInformat parser) {
		this.beginsWith=beginsWith;
		this.parser=parser;
	}

	public String getBeginsWith() {
		return beginsWith;
	}
	
	public SASInformat getParser() {
		return parser;
	}

	public static SupportedInformatType getSASInFormat( String informatType ) {		
		for (SupportedInformatType type : values() ) {
			// The digit test below runs only when the loop reaches F, so 8.2 resolves to F. An
			// empty name throws StringIndexOutOfBoundsException at that test's substring call.
			if (informatType.toLowerCase().startsWith(type.getBeginsWith().toLowerCase())){
				return type;
			}
			// informats starting with a digit are plain numbers
			if ((type.getBeginsWith().equals("number")) &&
					((informatType.substring(0,1).compareTo("0") >= 0) &&
					(informatType.substring(0,1).compareTo("9") <= 0))) {
				return type;
			}
		}
		
		return null;
	}
	
	
	/**
	 * The type string serves as both informat and variable type. So rb8., for example, comes back
	 * as a raw Double, because it never equals Date, Time or DateTime.
	 */
	public static Object parseField(String type, ByteBuffer buf, int offsetStartPosition, int length, Encoding encoding) throws SASParsingException {
		FieldDefinition def = new FieldDefinition();
		def.setVariableType(type);
		def.setSasInFormat(type);
		def.setLength(length);
		def.setStartPosition(offsetStartPosition);
		return parseField(buf, def, encoding);
	}

	public static Object parseField(ByteBuffer buf, FieldDefinition def, Encoding encoding) throws SASParsingException{
		Object obj = null;
		SupportedInformatType sasInFormat = getSASInFormat(def.getSasInFormat());
		if(sasInFormat!= null) {
			SASInformat parser = sasInFormat.getParser();
			obj = parser.parseField(buf, def, encoding);
		}
		return obj;
	}

	/**
	 * Goes through the parser's FieldType overload. That overload first copies length, alternate
	 * name, informat, variable type and database type into a new FieldDefinition.
	 */
	public static Object parseField(ByteBuffer buf, FieldType type, Encoding encoding) throws SASParsingException {
		Object obj = null;
		SupportedInformatType sasInFormat = getSASInFormat(type.getSasInFormat());
		if(sasInFormat!= null) {
			SASInformat parser = sasInFormat.getParser();
			obj = parser.parseField(buf, type, encoding);
		}
		return obj;
	}
	
}
