/*
 * Service-level exception for a rule-fired slot that is not available. It is built from a message,
 * a cause or a ResourceEntry.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;

public class UnavailableRuleFiredSlotException extends ServiceException {

	public UnavailableRuleFiredSlotException(String message) {
		super(message);
	}

	public UnavailableRuleFiredSlotException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public UnavailableRuleFiredSlotException(Throwable throwable) {
		// The wrapped throwable's message becomes this exception's message, and it may be null. A
		// null throwable throws NullPointerException before the superclass constructor runs.
		super(throwable.getMessage(), throwable);
	}

	public UnavailableRuleFiredSlotException(ResourceEntry model) {
		super(model);
	}

}
