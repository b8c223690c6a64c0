/*
 * Unchecked configuration error whose message may be any object, converted with toString, while a
 * null message stays null.
 */
package com.ralnoro.finance.fraud.engine.client;

public class ConfigurationException extends ClientException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Equivalent to ConfigurationException(msg, null).
	 */
	public ConfigurationException(final Object msg){
		this(msg, null);
	}

	public ConfigurationException(final Object msg, final Throwable t){
		super(msg == null ? null : msg.toString(), t);
	}
}
