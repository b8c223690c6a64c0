/*
 * Coded exception for startup failures. Every constructor passes a code, a name and a message to
 * OseCodedException, and two of them append the parameter set's text to the message.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

public class StartupException extends OseCodedException {

    private static final long serialVersionUID = 1L;

    
    public StartupException(String code, String name, String message) {
        super(code, name, message);
    }

    /**
     * The params' toString is appended after a space, so params must not be null, or building the
     * message throws a NullPointerException.
     */
    public StartupException(String code, String name, String message, BaseParams params) {
        super(code, name, message + " " + params.toString());
    }

    /**
     * Same message as above, with the cause kept for the stack trace.
     */
    public StartupException(String code, String name, String message, BaseParams params, Exception cause) {
        super(code, name, message + " " + params.toString(), cause);
    }

}
