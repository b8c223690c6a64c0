/*
 * Query with no data, type name "matchAll", dispatched to visit(MatchAllQuery).
 */
package com.ralnoro.finserv.common.analysis.data.model.queries;

public final class MatchAllQuery extends Query {

    public static final String TYPE = "matchAll";

    @Override
    public <T> T accept(QueryVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
