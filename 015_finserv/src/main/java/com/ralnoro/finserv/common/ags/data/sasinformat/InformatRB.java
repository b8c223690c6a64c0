/*
 * Reads the value as an IEEE double whatever the encoding, then converts it by exact variable
 * type. Date is treated as days since 1960, DateTime as seconds since 1960, and Time as seconds
 * with no offset.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatRB extends SASInformat {

	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		Double result=null;
		switch (encoding) {
		case ASCII: result = (Double) SupportedInformatType.IEEE.getParser().parseField(transaction, fieldDef, encoding); break;
		case EBCDIC: result = (Double) SupportedInformatType.IEEE.getParser().parseField(transaction, fieldDef, encoding); break;
		}
		Object obj = result;
		// timestamp is a date & time agreggated 
		if (result != null) switch (fieldDef.getVariableType()) {
		case "Date" : obj = getDate(result); break;
		case "Time" : obj = getTime(result); break;
		case "DateTime" : obj = getTimestamp(result); break;
		}
		return obj;
	}
}
