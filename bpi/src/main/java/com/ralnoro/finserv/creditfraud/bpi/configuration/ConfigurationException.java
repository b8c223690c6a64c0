package com.ralnoro.finserv.creditfraud.bpi.configuration;

import com.ralnoro.finserv.creditfraud.bpi.BPIException;

/**
 * Thrown when the BPI configuration, or a factory named by it, can't be loaded.
 */
public class ConfigurationException extends BPIException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String msg) {
        super(msg);
    }

    public ConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
