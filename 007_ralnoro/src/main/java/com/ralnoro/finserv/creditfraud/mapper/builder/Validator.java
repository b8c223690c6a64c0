/*
 * Checks an item, optionally strictly, answering with a boolean or a ValidatorException.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

public interface Validator<T>
{
    boolean validate(T item, boolean strict) throws ValidatorException;
}
