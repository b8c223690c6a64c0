package com.ralnoro.finserv.client.messaging.informats;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.formats.Format;

/**
 * The Informat class reads raw byte data into Java values, choosing the parser by the informat name.
 *
 */
public class Informat extends Format {
	
	/**
	 * Creates an Informat based on the specified format specification. 
	 * @param spec a valid informat name and optional width and digits
	 */
	public Informat(String spec) {
		super(spec);
	}
	
	/**
	 * Returns the name of the corresponding Java data type that will be returned.
	 * <ul>
	 * <li>For character informats, String is returned</li>
	 * <li>For binary informats, Double is returned</li>
	 * <li>For TIME informats, Time is returned</li>
	 * <li>For MMDDYY, YYMMDD and YYMMN informats, Date is returned</li>
	 * <li>For all other informats, Double is returned</li>
	 * </ul>
	 * @return a String containing a Java class name that is the data type returned
	 */
	public String getJavaDataType() {
		// Double is the fallback, so any name not listed below, including F, E, RB, IEEE and the
		// S370 informats, reports Double.
		String type = "Double";
		if(isCharacter())
			type = "String";
		else if(isBinary())
			type = "Double";
		else if(getName().equals("TIME"))
			type = "Time";
		else if(getName().equals("MMDDYY"))
			type = "Date";
		else if(getName().equals("YYMMDD"))
			type = "Date";
		else if(getName().equals("YYMMN"))
			type = "Date";
		return type;
	}
	
	/**
	 * Inputs the byte[] in the default Encoding, ASCII, as the segments use
	 * @see #input(byte[], Encoding)
	 */
	public Object input(byte[] buffer) {
		// The S370, IEEE and UTF8X parsers never read the Encoding.
		return input(buffer, Encoding.ASCII);
	}
	
	/**
	 * Inputs the byte[], applying the appropriate informat to the specified Encoding 
	 * @param buffer a byte[] containing the data to read
	 * @param encoding the Encoding
	 * @return an object corresponding to the informat. 
	 */
	public Object input(byte[] buffer, Encoding encoding) {
		// Names are compared exactly and case-sensitively against getName(). A name with no branch
		// here reaches the RuntimeException at the end.
		if(getName().equals("CHAR")) {
			return InformatCHAR.parse(buffer,encoding);
		}
		if(getName().equals("F")) {
			return InformatF.parse(buffer,encoding);
		}
		if(getName().equals("E")) {
			return InformatE.parse(buffer,encoding);
		}		
		
		if(getName().equals("YYMMDD")) {
			return InformatYYMMDD.parse(buffer,encoding);
		}
		
		if(getName().equals("RB")) {
			return InformatRB.parse(buffer, encoding);
		}
		// The S370, IEEE and UTF8X readers take no Encoding because they decode raw binary or
		// fixed UTF-8 bytes.
		if(getName().equals("S370FIB")) {
			return InformatS370FIB.parse(buffer);
		}
		if(getName().equals("TIME")) {
			return InformatTIME.parse(buffer, encoding);
		}
		if(getName().equals("IEEE")) {
			return InformatIEEE.parse(buffer);
		}
		
		if(getName().equals("UTF8X")) {
			return InformatUTF8X.parse(buffer);
		}
		
		if(getName().equals("S370FIBU")) {
			return InformatS370FIBU.parse(buffer);
		}		
		if(getName().equals("YYMMN")) {
			return InformatYYMMN.parse(buffer, encoding);
		}
		if(getName().equals("MMDDYY")) {
			return InformatMMDDYY.parse(buffer, encoding);
		}

		if(getName().equals("S370FPIB")) {
			return InformatS370FPIB.parse(buffer);
		}
		if(getName().equals("S370FRB")) {
			return InformatS370FRB.parse(buffer);
		}
		
		// Reached for any name without a parser, even one that getJavaDataType still reports a
		// type for.
		throw new RuntimeException(String.format("Unsupported informat name [%s]", getName()));
	}
}
