package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;
import java.util.Date;

public class InformatF extends SASInformat {

	@Override
	public Object parseField(ByteBuffer vxxData, FieldDefinition fieldDef, Encoding encoding) throws SASParsingException {
		String dblStr = parseString(vxxData,fieldDef, encoding);

		// Trimming makes a field of padding blanks empty, so it counts as missing.
		dblStr = dblStr.trim();

		if (dblStr.length() == 0) { //in the case where the field is missing
			return null;
		}

		// "." is the SAS missing value
		if (dblStr.equals(".")) {
			return null;
		}

		// Only the first two informat characters are checked. For example, "7.2" gives a Float,
		// while "8.2" and "12.2" give a Double.
		try {
			// If the informat starts with a width between 0 and 7 followed by a decimal point, return Float
			if(('0' <= fieldDef.getSasInFormat().charAt(0) && '7' >= fieldDef.getSasInFormat().charAt(0)) && '.' == fieldDef.getSasInFormat().charAt(1))
			{
				Float d = new Float(Double.parseDouble(dblStr));
				return d;
			}
			else
			{
				// Time values are seconds since 1960; convert them to a Date.
				if(fieldDef.getVariableType().toLowerCase().contains("time"))
				{
					// longValue drops fractional seconds before scaling. For example, "90.9"
					// becomes 90000 ms after the 1960 epoch.
					Long d = Double.valueOf(dblStr).longValue() * 1000L - MSEC_1960_TO_1970;
					return new java.util.Date(d);

				}
				else
				{
					Double d = Double.valueOf(dblStr);
					return d;
				}
			}
		} catch (NumberFormatException e) {
			throw new SASParsingException("Invalid value for double: " + dblStr, e);
		}
	}

}
