/*
 * Decodes a fixed-width text field into a Float, a Date or a Double, depending on the informat and
 * the variable type. Blank fields and fields holding only a dot become null.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.Constants;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.util.Date;

public class InformatF extends SASInformat{

	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		String dblStr = parseString(transaction, fieldDef, encoding).trim();
		if(dblStr.length()==0 || dblStr.equals(".")){
			return null;
		}
		try{
			// Informats that begin with 0 through 7 followed by a dot, such as 5.2, give a Float
			// instead of a Double.
			if (('0'<= fieldDef.getSasInFormat().charAt(0)) && ('7' >= fieldDef.getSasInFormat().charAt(0)) && ('.' == fieldDef.getSasInFormat().charAt(1))) {
				return new Float(Double.parseDouble(dblStr));
			}
			if(fieldDef.getVariableType().toLowerCase().contains("time")) {
				// Seconds since 1960 become epoch milliseconds. longValue drops fractional seconds
				// first. A Time value holds seconds since midnight and is not shifted.
				long millis = Double.valueOf(dblStr).longValue() * 1000;
				if(fieldDef.getVariableType().trim().equalsIgnoreCase("time")) {
					return new Date(millis);
				}
				return new Date(millis - Constants.MSEC_1960_TO_1970);
			}
			return Double.valueOf(dblStr);
		}catch(NumberFormatException e){
			// Unparseable text, for example 12a, is wrapped so that callers only ever see
			// SASParsingException.
			throw new SASParsingException("Invalid value for double: "+dblStr, e);
		}
	}
}
