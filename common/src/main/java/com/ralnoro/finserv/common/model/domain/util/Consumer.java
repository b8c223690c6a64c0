package com.ralnoro.finserv.common.model.domain.util;

/**
 * Callback that receives a bean together with its key.
 * 
 * @param <T> Bean type
 * @param <K> Key type
 */
public interface Consumer<T, K> {
  /**
   * Called with the bean and its key together; nothing is returned.
   */
  void accept(final T bean, final K key);
}
