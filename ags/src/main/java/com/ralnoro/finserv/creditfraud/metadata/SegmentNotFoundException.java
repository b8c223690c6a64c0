package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.common.service.ServiceException;

/**
 * A segment named by a caller is not in the message metadata.
 */
public class SegmentNotFoundException extends ServiceException {

	public SegmentNotFoundException(String message) {
		super(message);
	}
}
