package com.ralnoro.finserv.creditfraud.mapper;

/**
 * Raised when an object cannot be mapped to another type (no mapper, or the builder failed).
 */
public class MappingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
