/*
 * Checked exception for a lookup list definition problem, with constructors for a message, a
 * cause, both, or a ResourceEntry.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class LookupListDefinitionException extends ApplicationException {

	private static final long serialVersionUID = -149420356080436L;

	public LookupListDefinitionException() {
		super();
	}

	public LookupListDefinitionException(String message) {
		super(message);
	}

	public LookupListDefinitionException(Throwable cause) {
		super(cause);
	}

	public LookupListDefinitionException(String message, Throwable cause) {
		// The message and the cause are both passed to the superclass's two-argument constructor,
		// unlike the siblings that assign _cause themselves.
		super(message, cause);
	}

	public LookupListDefinitionException(ResourceEntry model) {
		super(model);
	}
}
