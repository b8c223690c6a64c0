/*
 * Visitor with one overload per query kind: free text and match-all.
 */
package com.ralnoro.finserv.common.analysis.data.model.queries;

@SuppressWarnings("javadoc")
public interface QueryVisitor<T> {

    T visit(FreeTextQuery freeTextQuery);

    T visit(MatchAllQuery matchAllQuery);

}
