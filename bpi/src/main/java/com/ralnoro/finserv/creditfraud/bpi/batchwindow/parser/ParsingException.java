/*
 * Raised by DateFilterParser and BatchWindowDescriptorParser when text cannot be read as a batch
 * window.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.parser;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindowException;

public class ParsingException extends BatchWindowException {

	private static final long serialVersionUID = 1L;

	public ParsingException(String msg) {
		super(msg);
	}

}
