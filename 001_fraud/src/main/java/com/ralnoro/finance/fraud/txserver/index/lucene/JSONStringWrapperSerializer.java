/*
 * Writes the wrapper's text raw into the Jackson output; the text must be valid JSON there, or the
 * surrounding document becomes invalid.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JSONStringWrapperSerializer extends
		JsonSerializer<JSONStringWrapper> {

	@Override
	public void serialize(JSONStringWrapper value, JsonGenerator gen,
			SerializerProvider provider) throws IOException,
			JsonProcessingException {
		gen.writeRaw(value.toString());

	}

}
