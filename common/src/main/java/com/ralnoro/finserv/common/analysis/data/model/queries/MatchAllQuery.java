package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Defines the "match_all" Elasticsearch search query.
 *
 */
public final class MatchAllQuery extends Query
{
  /** The "match_all" Elasticsearch query type. */
  public static final String TYPE = "matchAll";

  /**
   * Double dispatch to the visitor's MatchAllQuery overload.
   */
  @Override
  public <T> T accept(QueryVisitor<T> visitor)
  {
    return visitor.visit(this);
  }
}
