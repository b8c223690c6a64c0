package com.ralnoro.finserv.common.analysis.elasticsearch.json.writers.filters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.model.filters.TermsFilter;

import java.io.IOException;

public final class TermsFilterJsonWriter {
	private TermsFilterJsonWriter(){
	}
	/**
	 * For :
	 * <pre>{
	 * &nbsp;&nbsp;	"terms" : { 
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;		"client_id" : [1001, 1002 ]
	 * &nbsp;&nbsp;&nbsp; }
	 * } </pre>
	 * <p>Write the following :</p>
	 * <pre>{@code 
	 * jg.writeObjectFieldStart("terms");	// "terms" : { 
	 * jg.writeArrayFieldStart(filter.getField()); // "client_id" : [
	 * jg.writeObject(1001);			//include actual terms--ID's  1001,
	 * jg.writeObject(1002);			//include actual terms--ID's  1002
	 * jg.writeEndArray();				// ]
	 * jg.writeEndObject();				// } </pre> 
	 * @param filter
	 * @param jg
	 * @throws IOException
	 */
	static void write (TermsFilter filter, JsonGenerator jg) throws IOException {
		// Writes only a "terms" field, so the caller must already be inside a JSON object and must
		// close it afterwards.
		jg.writeObjectFieldStart("terms");
		jg.writeArrayFieldStart(filter.getField());
		// Terms are written in iteration order. Types other than plain values need a codec on the
		// generator, and an empty list writes an empty array.
		for (Object term : filter.getTerms()){
			jg.writeObject(term);
		}
		jg.writeEndArray();
		jg.writeEndObject();
	} 
}
