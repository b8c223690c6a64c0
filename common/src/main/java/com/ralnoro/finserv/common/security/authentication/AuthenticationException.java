/*
 * Signals a failed sign-in. Every constructor hands its message, cause or ResourceEntry unchanged
 * to the matching ApplicationException constructor, so this class adds only its type for callers
 * to catch.
 */
package com.ralnoro.finserv.common.security.authentication;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Raised when a user cannot be signed in (missing name or password, rejected credentials).
 */
public class AuthenticationException extends ApplicationException {

	/**
	 * Changing this value stops instances serialized under the old value from being deserialized.
	 */
	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(ResourceEntry entry) {
		super(entry);
	}

	public AuthenticationException(ResourceEntry entry, Throwable cause) {
		super(entry, cause);
	}
}
