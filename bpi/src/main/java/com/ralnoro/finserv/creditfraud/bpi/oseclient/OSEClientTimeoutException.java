/*
 * Signals a failed or timed-out transaction send; SocketOSEClient throws it for any I/O error
 * while writing.
 */
package com.ralnoro.finserv.creditfraud.bpi.oseclient;

public class OSEClientTimeoutException extends OSEClientException {
    private static final long serialVersionUID = 1L;

    public OSEClientTimeoutException(String msg) {
        super(msg);
    }

    public OSEClientTimeoutException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
