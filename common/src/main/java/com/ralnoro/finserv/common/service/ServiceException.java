package com.ralnoro.finserv.common.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Raised by the service layer when a request cannot be carried out. The message may come from a
 * ResourceEntry so that it is shown in the user's language.
 */
public class ServiceException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceException(ResourceEntry entry) {
		super(entry);
	}

	public ServiceException(ResourceEntry entry, Throwable cause) {
		super(entry, cause);
	}
}
