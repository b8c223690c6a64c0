package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Base class for defining Elastic Search Query types.
 */
public abstract class Query
{
  /**
   * Accepts a visitor that performs operations specific to this query type.
   *
   * @param visitor The visitor to apply to this query.
   * @return The result of the visitor's operations.
   */
  public abstract <T> T accept(QueryVisitor<T> visitor);
}
