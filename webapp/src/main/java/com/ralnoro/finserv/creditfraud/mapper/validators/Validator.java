package com.ralnoro.finserv.creditfraud.mapper.validators;

/**
 * Validator interface for creating a new instance.
 *
 * @param <T> Type of item to validate.
 *
 * 
 */
public interface Validator<T> {

	/**
	 * Validates a supplied item checking if it conforms to
	 * specific criteria.True is returned if the item conforms
	 * and false is returned when it doesn't.In case of any failure
	 * a method implementation can throw a validation exception.
	 *
	 * @param item the item to validate.
	 * @param throwValidationException enable validation exception.
	 * @return true if validation is successful else false.
	 * @throws ValidatorException the validator exception
	 */
	boolean validate( T item, boolean throwValidationException ) throws ValidatorException;

}
