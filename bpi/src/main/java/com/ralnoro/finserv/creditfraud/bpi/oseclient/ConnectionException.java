package com.ralnoro.finserv.creditfraud.bpi.oseclient;

/**
 * Thrown when the connection to the OSE can't be opened.
 */
public class ConnectionException extends OSEClientException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String msg) {
        super(msg);
    }

    public ConnectionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
