package com.ralnoro.finserv.creditfraud.common.persistence;

/**
 * used as a way to alter the message payload of a request message
 * also used as a way to alter the message payload of a response message
 */
public interface MessageModifier
{
	/**
	 * return a modified version of request message
	 * but do not permanently alter original
	 * 
	 * @param request message to modify
	 * @return modified request
	 */
	public Object modifyRequest(Object request);

	/**
	 * return a modified version of response message
	 * but do not permanently alter original
	 * 
	 * @param response message to modify
	 * @return modified response
	 */
	public Object modifyResponse(Object reponse);

	/**
	 * peek at the message to determine if it is valid
	 * for the message definition
	 * 
	 * @param request to test
	 * @return true if this is a valid request
	 */
	public boolean isValidRequest(Object request);
}
