/*
 * Index implementation whose private constructor and both static factories, as written, return
 * null rather than an instance; getEffectiveIndex returns the index itself.
 */
package com.ralnoro.finance.fraud.analysis.components.collections.search;

import com.ralnoro.finance.fraud.analysis.components.attribute.Attribute;

/**
 * Lucene based implementation of an {@link Index}
 *
 *
 */
public class NativeLuceneIndex<A extends Comparable<A>, O> implements Index<O> {
  private NativeLuceneIndex() {
  }

  static <A extends Comparable<A>, O> NativeLuceneIndex<A, O> onAttributes(
      Attribute<O, A>... attributes) {
    return null;
  }

  static <A extends Comparable<A>, O> NativeLuceneIndex<A, O> onValueAttribute(
      Attribute<O, A> attribute) {
    return null;
  }

  @Override
  public Index<O> getEffectiveIndex() {
    return this;
  }
}
