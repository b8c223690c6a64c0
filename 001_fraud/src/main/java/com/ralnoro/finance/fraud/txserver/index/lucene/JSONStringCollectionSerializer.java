/*
 * Jackson serializer that writes the collection's finished JSON text straight into the output, so
 * it is embedded as JSON rather than quoted as a string.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class JSONStringCollectionSerializer extends
		JsonSerializer<JSONStringCollection<?>> {

	@Override
	public void serialize(JSONStringCollection<?> value, JsonGenerator gen,
			SerializerProvider provider) throws IOException,
			JsonProcessingException {

		gen.writeRaw(value.toString());
	}

}
