package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JSONStringCollectionSerializer extends JsonSerializer<JSONStringCollection<?>> {

	@Override
	public void serialize(JSONStringCollection<?> arg0, JsonGenerator arg1, SerializerProvider arg2) throws IOException {
		// writeRawValue emits the text without Jackson quoting or escaping. The collection's toString()
		// must therefore be complete JSON.
		arg1.writeRawValue(arg0.toString());
	}

}
