package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Each Query subclass calls its own overload here, so a new query type needs a new visit method.
 */
public interface QueryVisitor<T> {
  /**
   * Visits the MatchAllQuery class to implement operations specific to it.
   * 
   * @param query The MatchAllQuery object to operate on.
   * @return The result of this visitor's operations.
   */
  T visit(MatchAllQuery query);

  T visit(FreeTextQuery query);
}
