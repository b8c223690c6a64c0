/*
 * Reports a rejected numeric value for a user variable as an ApplicationException and keeps no
 * state of its own. Each of its four constructors passes the message, the cause or both straight
 * to the matching ApplicationException constructor.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class BadUserVariableNumericValueException extends ApplicationException {

    private static final long serialVersionUID = -1492778080422L;

    /**
     * Default constructor.
     */
    public BadUserVariableNumericValueException() {
        super();
    }

    /**
     * Constructor.
     * @param message
     */
    public BadUserVariableNumericValueException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause
     */
    public BadUserVariableNumericValueException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param message
     * @param cause
     */
    public BadUserVariableNumericValueException(String message, Throwable cause) {
        super(message, cause);
    }

}
