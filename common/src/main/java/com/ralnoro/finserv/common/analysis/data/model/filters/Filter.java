/*
 * Base of filters that a FilterVisitor processes, returning a caller-chosen type.
 */
package com.ralnoro.finserv.common.analysis.data.model.filters;

public abstract class Filter {
	public abstract<T> T accept(FilterVisitor<T> visitor);
}
