package com.ralnoro.finance.fraud.engine.client;

/**
 * Unchecked failure of the client side of the engine (connections, sending, tools).
 */
public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
