package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ags.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Signal exception to the UI to display an error message when a uploaded CSV file
 * encoding doesn't match its defined charset
 * 
 *
 */
public class LookupListCharsetEncodingException extends Exception {


	/**
	 * Holds the caller's list itself. getMessage joins its entries with one entry per line.
	 */
	private List<String> messages = new ArrayList<String>();
	private String inds;
	private String encoding;
	
	public LookupListCharsetEncodingException(List<String> msgs, String fileName, 
	        String encoding) {
	    
		messages = msgs;
		// The file name is kept as inds and returned by getInds.
		inds = fileName;
		this.encoding = encoding;
	}
	
	public List<String> getMessages() {
		return messages;
	}

	@Override
	public String getMessage() {
		return StringUtils.join(messages, System.lineSeparator());
	}

	public String getInds() {
		return inds;
	}
	
	public String getEncoding() {
		return encoding;
	}
}
