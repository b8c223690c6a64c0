package com.ralnoro.finserv.common.security.authorization;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Raised when the current user lacks the privilege, business unit or session a request needs. A
 * service failure like any other, so service methods pass it on as a ServiceException.
 */
public class AuthorizationException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(Throwable cause) {
		super(cause);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthorizationException(ResourceEntry entry) {
		super(entry);
	}

	public AuthorizationException(ResourceEntry entry, Throwable cause) {
		super(entry, cause);
	}
}
