package com.ralnoro.finance.fraud.transaction;

/**
 * A setting, system property or message-API definition that can't be used.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(Object msg) {
        super(String.valueOf(msg));
    }

    public ConfigurationException(Object msg, Throwable cause) {
        super(String.valueOf(msg), cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
