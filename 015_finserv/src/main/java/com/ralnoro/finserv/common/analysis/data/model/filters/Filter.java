/*
 * Base for filters; each subclass dispatches itself to a typed FilterVisitor.
 */
package com.ralnoro.finserv.common.analysis.data.model.filters;

@SuppressWarnings("javadoc")
public abstract class Filter {

    public abstract <T> T accept(FilterVisitor<T> visitor);

}
