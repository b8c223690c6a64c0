/*
 * Checked exception for a segment that is not available. It offers the usual message, cause and
 * ResourceEntry constructors.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class SegmentNotAvailableException extends ApplicationException {

	private static final long serialVersionUID = -14492745780435L;

	public SegmentNotAvailableException() {
		super();
	}

	public SegmentNotAvailableException(String message) {
		super(message);
	}

	public SegmentNotAvailableException(Throwable cause) {
		super(cause);
	}

	public SegmentNotAvailableException(String message, Throwable cause) {
		// Only the message goes to the superclass. The cause is kept by assigning the inherited
		// _cause field.
		super(message);
		this._cause = cause;
	}

	public SegmentNotAvailableException(ResourceEntry model) {
		super(model);
	}

}
