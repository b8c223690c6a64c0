/*
 * Application-level checked exception that gets localized messages from I18nException and adds a
 * printer that writes the whole cause chain to standard error, HTML-encoding each exception
 * message with the ESAPI encoder first.
 */
package com.ralnoro.finserv.common;

import com.ralnoro.finserv.common.util.ResourceEntry;

import org.owasp.esapi.Encoder;
import org.owasp.esapi.reference.DefaultEncoder;

public class ApplicationException extends I18nException {

	private static final String CRLF = "\r\n";

	/* Constructors */
	
	public ApplicationException() {
		super();
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationException(ResourceEntry entry) {
		super(entry);
	}

	public ApplicationException(ResourceEntry entry, Throwable cause) {
		super(entry, cause);
	}

	/* Stack trace support */

	@Override
	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTraceSafe() {
		System.err.print(buildStackTraceString());
	}

	/**
	 * Walks from this exception through getCause until it reaches null. Each exception adds one
	 * header line with its class name and encoded message, prefixed "Caused by: " after the first,
	 * then one tab-indented "at" line per stack frame, all ending in CRLF.
	 */
	private String buildStackTraceString() {
		Encoder encoder = DefaultEncoder.getInstance();
		StringBuilder st = new StringBuilder();
		for (Throwable e = this; e != null; e = e.getCause()) {
			if (e != this) {
				st.append("Caused by: ");
			}
			st.append(e.getClass().getName()).append(" ").append(encoder.encodeForHTML(e.getMessage())).append(CRLF);
			for (StackTraceElement elem : e.getStackTrace()) {
				st.append("\tat ").append(elem.toString()).append(CRLF);
			}
		}
		return st.toString();
	}
}
