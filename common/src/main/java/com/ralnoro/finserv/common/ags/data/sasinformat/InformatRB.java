package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

public class InformatRB extends SASInformat {

	@Override
	public Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		Double d = null;
		// Every encoding reads the field as an IEEE double; a NaN value or an exhausted buffer
		// gives null.
		switch(encoding) {
		case ASCII:
			d = (Double)SupportedInformatType.IEEE.getParser().parseField(vxxData, fieldDef, encoding);
			break;
		case UTF8:
		case EBCDIC:
			d = (Double)SupportedInformatType.IEEE.getParser().parseField(vxxData, fieldDef, encoding);
			break;
		}
		Object returnObj = d;

		// The match is case-sensitive. Date values are days and Time/DateTime values are seconds;
		// null would become zero in those helpers, so a missing value returns null first.
		if (d == null) {
			return null;
		}
		switch(fieldDef.getVariableType()){
			case "Date" :
				returnObj=getDate(d); break;
			case "Time" :
				returnObj=getTime(d); break;
			case "DateTime" :
				returnObj=getTimestamp(d); break;
			default :  returnObj=d; break;
		}

		return returnObj;
	}
}
