package com.ralnoro.finserv.creditfraud.common.persistence;

/**
 * Main DAO for sending/receiving JMS messages
 * Very similar to the DAO used for persisting data, except for messages
 * instead of records
 * 
 */
public interface MessagingDAO
{
	/**
	 * Name constant used to look up the MessagingDAO bean; every place that registers or looks up
	 * the bean has to use this same value.
	 */
	public static final String BEAN_NAME = "messagingDAO";

	/**
	 * Sends the message corresponding to the definition name over the wire
	 * 
	 * @param messageDefinitionName name of the message definition to use
	 * @param messageObject the message to send
	 */
	public void send(
			String messageDefinitionName,
			Object messageObject)
		throws DataAccessRuntimeException;

	/**
	 * Sends the message corresponding to the definition name over the wire
	 * and waits for a response message corresponding to the message definition
	 * name.  
	 * 
	 * @param messageDefinitionName name of the message definition to use
	 * @param messageObject the message to send
	 * @return the response message
	 */
	public Object sendAndReceive(
		String messageDefinitionName,
		Object messageObject)
	throws DataAccessRuntimeException;
}
