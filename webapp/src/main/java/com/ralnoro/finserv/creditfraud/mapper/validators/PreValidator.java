package com.ralnoro.finserv.creditfraud.mapper.validators;

/**
 * Pre validator interface for creating a new instance.
 *
 * @param <S> Type of source to validate.
 * @param <D> Type of destination to validate.
 *
 * 
 */
public interface PreValidator<S,D> {
	

	/**
	 * Validates a supplied item checking if it conforms to
	 * specific criteria.True is returned if the item conforms
	 * and false is returned when it doesn't.In case of any failure
	 * a method implementation can throw a validation exception.
	 *
	 * @param source the item to validate.
	 * @param destination the item the source is validated against.
	 * @return true if validation is successful else false.
	 * @throws ValidatorException the validator exception
	 */
	boolean validate( S source, D destination ) throws ValidatorException;

}
