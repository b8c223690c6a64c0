/*
 * Stand-in for the platform's com.ralnoro.services.connection.InvalidCredentialsException: the
 * server refused the login.
 */
package com.ralnoro.services.connection;

public class InvalidCredentialsException extends ConnectionFactoryException {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
