package com.ralnoro.finance.fraud.analysis.components.attribute;

/**
 * An attribute of an object of type O having values of type A.
 *
 * @param <O> type of the object containing value of type A.
 * @param <A> type of attribute's value.
 */
public interface Attribute<O, A> {

  /**
   * Runtime class tokens for O and A, needed because the generic parameters are erased and cannot
   * be read at run time.
   */
  Class<O> getObjectType();
  Class<A> getAttributeType();

  /**
   * Logic name of the attribute. Can be used for printable representation, identification etc.
   *
   * @return attribute's name as {@link String}
   */
  String getAttributeName();

  /**
   * Getters of the given {@link Attribute} evaluated on the given object.
   *
   * @param object object for which the value will be returned
   * @return attribute's value evaluated on the object provided as parameter
   */
  Iterable<A> getValues(O object);
}
