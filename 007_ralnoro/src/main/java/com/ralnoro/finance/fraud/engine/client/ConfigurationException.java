/*
 * Signals a missing or invalid configuration setting. The message object is turned into text with
 * toString, null stays null, and a cause can be attached.
 */
package com.ralnoro.finance.fraud.engine.client;

/**
 * An invalid or missing configuration option.
 */
public class ConfigurationException extends ClientException
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(Object msg)
    {
        this(msg, null);
    }

    public ConfigurationException(Throwable t)
    {
        this("", t);
    }

    public ConfigurationException(Object msg, Throwable t)
    {
        super(msg == null ? null : msg.toString(), t);
    }
}
