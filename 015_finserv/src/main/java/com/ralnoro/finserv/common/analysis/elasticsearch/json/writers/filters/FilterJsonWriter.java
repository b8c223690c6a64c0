/*
 * Serializes filter models into JSON through the one JsonGenerator given at construction. Each
 * visit method passes its filter and that generator to a writer for that filter type. Write
 * failures are logged with the filter's class name and swallowed, so callers always get null and
 * never see an exception.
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

	public FilterJsonWriter(JsonGenerator jg) {
		this.jg = jg;
	}

	/**
	 * Writes the "terms" field into whatever object the generator currently has open.
	 */
	@Override
	public Void visit(TermsFilter filter) {
		try {
			TermsFilterJsonWriter.write(filter, jg);
		} catch (IOException ex) {
			handleIOException(filter.getClass(), ex);
		}
		return null;
	}

	private void handleIOException(Class<? extends Filter> filterClass, IOException ex) {
		LOGGER.error("Failed to write " + filterClass.getSimpleName() + " to stream", ex);
	}
}
