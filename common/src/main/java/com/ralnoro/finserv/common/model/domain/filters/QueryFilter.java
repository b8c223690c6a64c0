package com.ralnoro.finserv.common.model.domain.filters;

/**
 * A filter given with a query (for example the "filter" parameter of a REST request).
 */
public interface QueryFilter<T> extends Filter<T> {
}
