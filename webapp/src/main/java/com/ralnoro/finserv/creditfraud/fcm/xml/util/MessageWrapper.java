package com.ralnoro.finserv.creditfraud.fcm.xml.util;

/**
 * Defines a wrapper interface for messages.	
 *
 */
public interface MessageWrapper {

	/**
	 * Gets the underlying object of this wrapper.
	 * 
	 * @return message object
	 */
	public Object getObject();
	
}
