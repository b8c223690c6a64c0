package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/***
 * Generic serializer that writes the wrapped string out as raw JSON.
 */
public class JSONStringWrapperSerializer extends JsonSerializer<JSONStringWrapper> {

	@Override
	public void serialize(JSONStringWrapper arg0, JsonGenerator arg1, SerializerProvider arg2) throws IOException {
		// writeRawValue skips Jackson's quoting and escaping, so the wrapped string has to be valid
		// JSON at this position in the output.
		arg1.writeRawValue(arg0.toString());
	}

}
