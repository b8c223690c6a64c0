package com.ralnoro.finserv.creditfraud.bpi.transaction;

import com.ralnoro.finserv.creditfraud.bpi.BPIException;

/**
 * This exception indicates that a message in a given transaction was of an
 * invalid format.
 */
public class InvalidMessageFormatException extends BPIException {

	/**
	 * the serialization ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Passes msg unchanged to the BPIException constructor.
	 */
	public InvalidMessageFormatException(String msg) {
		super(msg);
	}
}
