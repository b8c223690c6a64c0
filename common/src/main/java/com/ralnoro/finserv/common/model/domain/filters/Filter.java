package com.ralnoro.finserv.common.model.domain.filters;

import java.util.Collection;
import java.util.List;

/** Abstract interface to apply a predicate on a collection of values.
 *
 */
public interface Filter<T> {

  /**
   * Returns the values that pass the filter.
   */
  List<T> apply(Collection<T> values);

}
