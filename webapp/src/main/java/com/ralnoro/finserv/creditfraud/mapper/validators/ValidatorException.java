package com.ralnoro.finserv.creditfraud.mapper.validators;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Raised when a mapped object fails validation; the message may come from a resource entry.
 */
public class ValidatorException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public ValidatorException(ResourceEntry entry) {
		super(entry);
	}

	public ValidatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
