/*
 * Holds the message API encoding so it can be fixed once and read later, with
 * ConfigurationException raised if it is read before any value is known. Passing null to the
 * constructor leaves it unset, and the first non-null set then fixes it.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;

public class StartContext
{
	// ===============================================================

	private MessageApiEncoding messageApiEncoding;

	// ===============================================================

	public StartContext(final MessageApiEncoding apie){
		messageApiEncoding = apie;
	}

	// ===============================================================

	public void setMessageApiEncoding(final MessageApiEncoding apie){
		// Later calls only assert that the same instance is passed; without assertions enabled a
		// different value is silently ignored.
		if(messageApiEncoding != null){
			// once set, the encoding is not expected to change
			assert messageApiEncoding == apie;
		}
		else
			messageApiEncoding = apie;
	}

	// ===============================================================

	public MessageApiEncoding getMessageApiEncoding(){
		if(messageApiEncoding != null)
			return messageApiEncoding;

		throw new ConfigurationException("messageApiEncoding has not been determined yet");
	}

	// ===============================================================
}
