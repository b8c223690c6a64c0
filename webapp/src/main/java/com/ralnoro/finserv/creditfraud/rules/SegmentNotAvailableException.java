package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/** 
 * Exception to be thrown when a segment is not available.
 */
public class SegmentNotAvailableException extends ApplicationException {

	/**
	 * COMMENTS:
	 * Default serial version number for this class
	 */
	private static final long serialVersionUID = -14492745780435L;

	/**
	 * COMMENTS:
	 * No-argument constructor
	 */
	public SegmentNotAvailableException() {
		super();
	}

	/**
	 * Message-only constructor. The text reaches ApplicationException unchanged.
	 */
	public SegmentNotAvailableException(String message) {
		super(message);
		
	}
	
	/**
	 * Creates an ApplicationException that wraps an underlying cause.
	 * 
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public SegmentNotAvailableException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an ApplicationException with a message that wraps an underlying cause.
	 * 
	 * @param message Message of the exception.
	 * @param cause Cause exception that triggered the ApplicationException.
	 */
	public SegmentNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Creates an ApplicationException that corresponds to a resource entry in a message catalogue.
	 * 
	 * @param entry Resource entry with message catalogue entry.
	 */
	public SegmentNotAvailableException(ResourceEntry entry) {
		// The message comes from the catalogue entry rather than from a literal string, so it can
		// be localised.
		super(entry);
	}
}
