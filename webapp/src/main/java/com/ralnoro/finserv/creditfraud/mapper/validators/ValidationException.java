package com.ralnoro.finserv.creditfraud.mapper.validators;

/**
 * Raised by a validator when an item fails its validations.
 */
public class ValidationException extends ValidatorException {

	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}
}
