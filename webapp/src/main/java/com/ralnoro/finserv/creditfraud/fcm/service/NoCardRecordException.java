/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

public class NoCardRecordException extends Exception {
	private static final long serialVersionUID = 8869920831909729517L;
}
