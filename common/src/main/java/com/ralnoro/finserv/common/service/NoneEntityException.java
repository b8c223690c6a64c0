package com.ralnoro.finserv.common.service;

import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Raised when the entity a request names does not exist.
 */
public class NoneEntityException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public NoneEntityException() {
		super();
	}

	public NoneEntityException(String message) {
		super(message);
	}

	public NoneEntityException(ResourceEntry entry) {
		super(entry);
	}
}
