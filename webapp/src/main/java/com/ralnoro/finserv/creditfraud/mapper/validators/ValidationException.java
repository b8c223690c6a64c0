package com.ralnoro.finserv.creditfraud.mapper.validators;

/**
 * Raised by a validator when an item fails its validations; unchecked, so that it also leaves
 * methods that declare no checked exception.
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
