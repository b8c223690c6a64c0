/*
 * Stand-in for the platform's com.ralnoro.util.SasPasswordEncodingException: thrown when a stored
 * password can't be turned back into text.
 */
package com.ralnoro.util;

public class SasPasswordEncodingException extends Exception {
    public SasPasswordEncodingException(String message) {
        super(message);
    }
}
