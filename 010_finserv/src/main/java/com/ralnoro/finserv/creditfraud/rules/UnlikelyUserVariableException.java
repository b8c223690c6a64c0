/*
 * Checked exception for an unlikely user variable. It has no fields of its own, only the message,
 * cause and ResourceEntry constructors.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class UnlikelyUserVariableException extends ApplicationException {

	private static final long serialVersionUID = -1492778080434L;

	public UnlikelyUserVariableException() {
		super();
	}

	public UnlikelyUserVariableException(String message) {
		super(message);
	}

	public UnlikelyUserVariableException(Throwable cause) {
		super(cause);
	}

	public UnlikelyUserVariableException(String message, Throwable cause) {
		// Only the message goes to the superclass. The cause is then stored in the inherited
		// _cause field.
		super(message);
		this._cause = cause;
	}

	public UnlikelyUserVariableException(ResourceEntry model) {
		super(model);
	}

}
