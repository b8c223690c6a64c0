/*
 * Turns JSON into a GenericObjectResponse holding one value bound to the class given at
 * construction, accepting either a positioned Jackson parser or a JSON string.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finserv.common.analysis.data.api.responses.GenericObjectResponse;

import java.io.IOException;

public class GenericObjectJsonParser<T> extends ResponseJsonParser<GenericObjectResponse<T>> {
	private final Class<T> valueType;
	private final ObjectMapper mapper;

	public GenericObjectJsonParser(Class<T> valueType) {
		this.valueType = valueType;
		this.mapper = new ObjectMapper();
	}

	@Override
	public GenericObjectResponse<T> parse(JsonParser jp) throws IOException {
		T value = null;
		// Binding only starts on a non-scalar token such as an object or array start; with no
		// current token or a scalar one, the response wraps null.
		if (jp.hasCurrentToken() && !jp.getCurrentToken().isScalarValue()) {
			value = jp.readValueAs(this.valueType);
		}
		return new GenericObjectResponse<T>(value);
	}

	@Override
	public GenericObjectResponse<T> parse(Object obj) throws IOException {
		if (obj instanceof JsonParser) {
			return parse((JsonParser)obj);
		} else if (obj instanceof String) {
			T value = this.mapper.readValue((String)obj, this.valueType);
			return new GenericObjectResponse<T>(value);
		} else if (obj == null) {
			return new GenericObjectResponse<T>(null);
		} else {
			throw new IllegalArgumentException("type not supported: " + obj);
		}
	}
	
}
