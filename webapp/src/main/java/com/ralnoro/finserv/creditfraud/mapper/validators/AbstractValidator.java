package com.ralnoro.finserv.creditfraud.mapper.validators;

import java.util.Collection;

/**
 * Abstract validator that reports the validation errors of an item.
 *
 * @param <T> Type of item to validate.
 * 
 */
public abstract class AbstractValidator<T> implements Validator<T> {

	/**
	 * Validates a supplied item checking if it conforms to
	 * specific criteria.
	 *
	 * @param item the item to validate.
	 * @return the validation errors found for the item
	 */
    public abstract Collection<ValidationError> validate(T item);

}
