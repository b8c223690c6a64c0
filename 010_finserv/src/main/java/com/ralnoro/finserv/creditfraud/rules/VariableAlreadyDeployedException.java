/*
 * Checked exception for a variable that is already deployed, with message, cause and ResourceEntry
 * constructors.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class VariableAlreadyDeployedException extends ApplicationException {

	/**
	 * Other exception classes share this same value. serialVersionUID is checked per class, so
	 * identical numbers in different classes do not conflict.
	 */
	private static final long serialVersionUID = -1492778080434L;

	public VariableAlreadyDeployedException() {
		super();
	}

	public VariableAlreadyDeployedException(String message) {
		super(message);
	}

	public VariableAlreadyDeployedException(Throwable cause) {
		super(cause);
	}

	public VariableAlreadyDeployedException(String message, Throwable cause) {
		super(message);
		this._cause = cause;
	}

	public VariableAlreadyDeployedException(ResourceEntry model) {
		super(model);
	}

}
