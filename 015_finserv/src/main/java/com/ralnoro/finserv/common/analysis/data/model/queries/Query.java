/*
 * Base for queries; subclasses call the QueryVisitor overload matching their type.
 */
package com.ralnoro.finserv.common.analysis.data.model.queries;

@SuppressWarnings("javadoc")
public abstract class Query {

    public abstract <T> T accept(QueryVisitor<T> visitor);

}
