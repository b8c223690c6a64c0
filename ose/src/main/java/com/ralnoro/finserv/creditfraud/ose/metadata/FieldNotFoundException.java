/*
 * Coded error 5354 raised when a named field cannot be found; the field name starts the message,
 * optionally followed by extra text.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

public class FieldNotFoundException extends OseCodedException {
	private static final long	serialVersionUID	= 1L;
	public FieldNotFoundException(String info1, String fieldName) {
		super("5354", info1, fieldName + " field not found");
	}
	public FieldNotFoundException(String info1, String fieldName, String msg) {
		super("5354", info1, fieldName + " field not found " + msg);
	}
}
