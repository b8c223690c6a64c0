package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;

/**
 * Signal exception to the UI to display an error message when another lookup list already
 * uses the same input dataset
 * 
 *
 */
public class DuplicateLookupListInputDatasetException extends Exception {

	private static final long serialVersionUID = -149277356848080436L;
	/**
	 * The lookup list that already uses the same input dataset. It stays null unless the
	 * LookupList constructor or setDuplicate fills it.
	 */
	private LookupList duplicate;
	
	public DuplicateLookupListInputDatasetException() {
		// default
	}
	
	public DuplicateLookupListInputDatasetException(String message) {
		super(message);
	}
	
	/**
	 * Leaves the message null. Callers read the conflicting list through getDuplicate.
	 */
	public DuplicateLookupListInputDatasetException(LookupList duplicate) {
		this.duplicate = duplicate;
	}
	
	public DuplicateLookupListInputDatasetException(Throwable cause) {
		super(cause);
	}

	public DuplicateLookupListInputDatasetException(String message,
			Throwable cause) {
		super(message, cause);
	}
	
	public void setDuplicate(LookupList duplicate) {
		this.duplicate = duplicate;
	}
	
	public LookupList getDuplicate() {
		return this.duplicate;
	}
}
