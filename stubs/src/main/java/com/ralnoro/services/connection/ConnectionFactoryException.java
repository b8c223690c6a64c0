/*
 * Stand-in for the platform's com.ralnoro.services.connection.ConnectionFactoryException: a
 * connection could not be made; carries the root and target causes.
 */
package com.ralnoro.services.connection;

public class ConnectionFactoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionFactoryException(String message) {
        super(message);
    }

    public ConnectionFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public Throwable getRootException() {
        Throwable t = getCause();
        while (t != null && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public Throwable getTargetException() {
        return getCause();
    }
}
