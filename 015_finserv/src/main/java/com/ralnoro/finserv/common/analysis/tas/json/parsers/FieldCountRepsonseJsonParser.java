/*
 * Parses a field-count JSON reply by writing termCount, min and max onto the request's own
 * FieldType objects, matched by term name. getFieldTypeMap builds the name lookup first. The token
 * loop then applies each number to the type matched by the most recent termName. The response
 * returns every mapped type, whether matched or not.
 */
package com.ralnoro.finserv.common.analysis.tas.json.parsers;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public final class FieldCountRepsonseJsonParser extends ResponseJsonParser<FieldCountResponse> {

	private static final String MIN = "min";
	private static final String MAX = "max";
	private static final String TERM_COUNT = "termCount";
	private static final String TERM_NAME = "termName";
	
	private final FieldCountRequest request;
	
	public FieldCountRepsonseJsonParser(FieldCountRequest request){
		this.request = request;
	}
	
	@Override
	public FieldCountResponse parse(JsonParser jp) throws IOException {
		// {"fieldInfo":[{"missingCount":0,"maxLen":5,"termName":"CQF022_COUNTY.ID","termCount":0},{"missingCount":0,"maxLen":11,"termName":"CQF022_EVENT.DESCRIPTION","termCount":1}]}

		Map<String, FieldType> fieldTypeMap = new HashMap<String, FieldType>();
		// With no request the map stays empty, so every term is ignored and the response holds no
		// field types.
		if (request != null) fieldTypeMap = getFieldTypeMap();

		// the field type of the current term; numeric values are applied to it
		String fieldName = null;
		// Kept across objects until the next termName; a name missing from the map resets it to
		// null, so that term's numbers are skipped.
		FieldType fieldType = null;

		// Starts at the parser's current token, so the caller must already have advanced it; ends
		// when nextToken runs out of tokens.
		while (jp.hasCurrentToken()) {
			switch (jp.getCurrentToken()) {
				case FIELD_NAME: {
					fieldName = jp.getCurrentName();
					break;
				}
				case VALUE_STRING: {
					if (TERM_NAME.equals(fieldName)) {
						String val = jp.getText();
						fieldType = fieldTypeMap.get(val);
					}
					break;
				}
				// termCount is read only from integer tokens, while min and max accept integers or
				// floats as a Number.
				case VALUE_NUMBER_INT: {
					if (TERM_COUNT.equals(fieldName)) {
						if (fieldType != null) fieldType.setMaxCounts(jp.getIntValue());
					} else if (MAX.equals(fieldName)) {
						if (fieldType != null) fieldType.setMax(jp.getNumberValue());
					} else if (MIN.equals(fieldName)) {
						if (fieldType != null) fieldType.setMin(jp.getNumberValue());
					}
					break;
				}
				case VALUE_NUMBER_FLOAT: {
					if (fieldType != null) {
						if (MAX.equals(fieldName)) {
							fieldType.setMax(jp.getNumberValue());
						} else if (MIN.equals(fieldName)) {
							fieldType.setMin(jp.getNumberValue());
						}
					}
					break;
				}
				default: {
					break;
				}
			}
			jp.nextToken();
		}

		return new FieldCountResponse(fieldTypeMap.values());
	}
	
	private Map<String, FieldType> getFieldTypeMap() {
		/* map the request's field types by their term name: upper-cased display name for custom fields, alt name otherwise */
		Map<String, FieldType> ret = new HashMap<String, FieldType>();
		if (request != null) {
			List<FieldType> fieldTypes = request.getFieldTypes();
			if (fieldTypes != null) {
				for (FieldType fieldType : fieldTypes) {
					if (fieldType.isCustomField()) {
						// A key repeated by a later type replaces the earlier one, which then
						// drops out of the response.
						ret.put(fieldType.getDisplayName().toUpperCase(), fieldType);
					} else {
						ret.put(fieldType.getAltName(), fieldType);
					}
				}
			}
		}
		return ret;
	}
	
}
