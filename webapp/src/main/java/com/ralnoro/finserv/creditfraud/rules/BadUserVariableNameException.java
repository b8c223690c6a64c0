/*
 * Reports a rejected user variable name as an ApplicationException and keeps no state of its own.
 * Every constructor just hands its arguments to the matching ApplicationException constructor, so
 * message, cause and localization behave exactly as in that base class.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class BadUserVariableNameException extends ApplicationException {

    private static final long serialVersionUID = -1492778080437L;

    /**
     * Default constructor.
     */
    public BadUserVariableNameException() {
        super();
    }

    /**
     * Constructor.
     * @param message
     */
    public BadUserVariableNameException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause
     */
    public BadUserVariableNameException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param message
     * @param cause
     */
    public BadUserVariableNameException(String message, Throwable cause) {
        super(message, cause);
    }

}
