/*
 * Emits a terms filter as a field named terms whose object maps the filter's field name to an
 * array of its terms; for example, field status with terms A and B gives
 * "terms":{"status":["A","B"]}.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.writers.filters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.model.filters.TermsFilter;

import java.io.IOException;

//class with package protected write method
public final class TermsFilterJsonWriter {

    private TermsFilterJsonWriter() {
        // no op
    }

    /**
     * Package-private so that callers go through FilterJsonWriter.
     */
    static void write(final TermsFilter filter, final JsonGenerator jg) throws IOException {
        jg.writeObjectFieldStart("terms");
            jg.writeArrayFieldStart(filter.getField());
                for (Object term : filter.getTerms()) {
                    // writeObject picks the JSON form from each term's runtime type, so one array
                    // can mix strings and numbers.
                    jg.writeObject(term);
                }
            jg.writeEndArray();
        jg.writeEndObject();
    }
}
