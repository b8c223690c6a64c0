/*
 * Serializes filter model objects into an already-open Jackson generator by visiting the filter's
 * concrete type and handing it to the matching per-type writer. Write failures are logged with the
 * filter's class name instead of being thrown, so a visit never raises an exception to its caller.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.writers.filters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.model.filters.Filter;
import com.ralnoro.finserv.common.analysis.data.model.filters.FilterVisitor;
import com.ralnoro.finserv.common.analysis.data.model.filters.TermsFilter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FilterJsonWriter implements FilterVisitor<Void> {

    private static final Logger LOGGER = LogManager.getLogger(FilterJsonWriter.class);

    private final JsonGenerator jg;

    public FilterJsonWriter(final JsonGenerator jg) {
        this.jg = jg;
    }

    @Override
    public Void visit(TermsFilter filter) {

        try {
            // Writes at the generator's current position; the generator must already be inside an
            // object, because the terms writer starts with a field name.
            TermsFilterJsonWriter.write(filter, jg);
        } catch (IOException ex) {
            handleIOException(filter.getClass(), ex);
        }

        // The visitor's type parameter is Void, so null is the only value it can return.
        return null;
    }

    private void handleIOException(final Class<? extends Filter> filterClass, final IOException ex) {
        LOGGER.error("Failed to write " + filterClass.getSimpleName() + " to stream", ex);
    }
}
