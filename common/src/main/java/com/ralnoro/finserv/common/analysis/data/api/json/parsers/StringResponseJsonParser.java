/*
 * Reads the JSON value at a parser's position as a tree and returns its compact text form inside a
 * StringResponse.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.parsers;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finserv.common.analysis.data.api.responses.StringResponse;
import com.ralnoro.finserv.common.analysis.data.model.queries.FreeTextQuery;
import com.ralnoro.finserv.common.analysis.data.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class StringResponseJsonParser extends ResponseJsonParser<StringResponse> {
	@Override
	public StringResponse parse(JsonParser jp) throws IOException {
		String result = null;
		// If the parser yields no tree, the result stays null.
		JsonNode node = jp.readValueAsTree();
		if (node != null) {
			result = node.toString();
		}
		System.out.println("result=" + result);
		return new StringResponse(result);
	}

	@Override
	public StringResponse parse(Object obj) throws IOException {
		// Only Jackson parsers are accepted; strings and null both raise IllegalArgumentException.
		if (obj instanceof JsonParser) {
			return parse((JsonParser)obj);
		} else {
			throw new IllegalArgumentException("type not supported: " + obj);
		}
	}
	
    /**
     * Manual run: builds a parser over an in-memory byte stream, parses it and prints the result.
     */
    public static void main(String[] args) throws JsonGenerationException,
            JsonMappingException, IOException {
    	ObjectMapper mapper = new ObjectMapper();
    	FreeTextQuery query = new FreeTextQuery("Hi there", true, false);
    	String content = "";
    	JsonParser p = JsonUtils.createJsonParser(new ByteArrayInputStream(content.getBytes()));
    	StringResponseJsonParser parser = new StringResponseJsonParser();
    	StringResponse sr = parser.parse(p);
    	System.out.println(sr.getResult());
    }
}
