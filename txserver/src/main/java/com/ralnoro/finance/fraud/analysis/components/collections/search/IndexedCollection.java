package com.ralnoro.finance.fraud.analysis.components.collections.search;

import java.util.Collection;

/**
 * This interface decorates a collection with the fluent interface suitable
 * for navigating through a set of objects.
 *
 */
public interface IndexedCollection<O> extends Collection<O>
{
  /**
   * Adds {@link Index}, e.g. {@link NativeLuceneIndex}
   * @param index an object of type {@link Index}
   */
  void addIndex(Index<O> index);
}
