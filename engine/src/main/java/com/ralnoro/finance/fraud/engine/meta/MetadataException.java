/*
 * Reports a failure while accessing metadata as a TransactionExecutionException, keeping the
 * message and the underlying cause.
 */
package com.ralnoro.finance.fraud.engine.meta;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

/** An exception occurred accessing metadata. */
public class MetadataException extends TransactionExecutionException {
	private static final long	serialVersionUID = 1L;

	public MetadataException(final String message,final Throwable cause) {
		super(message,cause);
	}
}
