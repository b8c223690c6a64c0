/*
 * Checked exception for a variable that is still in use, with message, cause and ResourceEntry
 * constructors.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class VariableInUseException extends ApplicationException {

	private static final long serialVersionUID = -1492778080434L;

	public VariableInUseException() {
		super();
	}

	public VariableInUseException(String message) {
		super(message);
	}

	public VariableInUseException(Throwable cause) {
		super(cause);
	}

	public VariableInUseException(String message, Throwable cause) {
		// The message goes to the superclass, and the cause is set on the inherited _cause field.
		super(message);
		this._cause = cause;
	}

	public VariableInUseException(ResourceEntry model) {
		super(model);
	}

}
