package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.common.service.ServiceException;

/**
 * A field named by a caller is not in the message metadata.
 */
public class FieldNotFoundException extends ServiceException {

	public FieldNotFoundException(String message) {
		super(message);
	}
}
