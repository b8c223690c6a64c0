package com.ralnoro.finance.fraud.analysis.components.collections.search;

/**
 * {@link Index} represents an index from an attribute (or set of attributes) to a set of objects
 * having these attributes equal to certain values.
 *
 *
 * @param <O> type of object
 */
public interface Index<O>
{
  /**
   * Returns the index that serves lookups; NativeLuceneIndex returns itself.
   */
  public Index<O> getEffectiveIndex();
}
