package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Signal exception to the UI to display an error message when a json payload or CSV header row is invalid
 * 
 *
 */
public class LookupListDefinitionException extends ApplicationException {

	private static final long serialVersionUID = -149420356080436L;
	
	public LookupListDefinitionException() {
		// default
	}
	
	public LookupListDefinitionException(String message) {
		super(message);
	}
	
	public LookupListDefinitionException(Throwable cause) {
		super(cause);
	}

	public LookupListDefinitionException(String message,
			Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Takes a resource entry instead of fixed text, so an invalid payload or header row can be
	 * reported with bundle-based text.
	 */
	public LookupListDefinitionException(ResourceEntry entry) {
	    super(entry);
	}
}
