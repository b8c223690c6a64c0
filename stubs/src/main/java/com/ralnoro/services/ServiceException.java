/*
 * Stand-in for the platform's com.ralnoro.services.ServiceException: a platform service failed.
 */
package com.ralnoro.services;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
