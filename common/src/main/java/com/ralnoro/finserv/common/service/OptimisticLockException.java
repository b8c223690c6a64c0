package com.ralnoro.finserv.common.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Raised when a record was changed or removed by someone else since it was read, so an update
 * or delete touched no row. Callers catch it beside ServiceException, so it is not one.
 */
public class OptimisticLockException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public OptimisticLockException() {
		super();
	}

	public OptimisticLockException(String message) {
		super(message);
	}

	public OptimisticLockException(String message, Throwable cause) {
		super(message, cause);
	}

	public OptimisticLockException(ResourceEntry entry) {
		super(entry);
	}

	public OptimisticLockException(ResourceEntry entry, Throwable cause) {
		super(entry, cause);
	}

	/** Passes another lock failure on with its message and entry. */
	public OptimisticLockException(OptimisticLockException other) {
		super(other.getMessage(), other);
		_entry = other.getEntry();
	}
}
