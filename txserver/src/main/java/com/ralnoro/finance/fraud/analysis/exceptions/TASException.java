/*
 * A general checked exception with the full set of standard Exception constructors, from a bare
 * one to one with suppression flags.
 */
package com.ralnoro.finance.fraud.analysis.exceptions;

public class TASException extends Exception {
    private static final long serialVersionUID = 6248371575371908347L;

    public TASException() {
        super();
    }

    /**
     * Passing false for writableStackTrace leaves the exception without a stack trace.
     */
    public TASException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public TASException(String message, Throwable cause) {
        super(message, cause);
    }

    public TASException(String message) {
        super(message);
    }

    public TASException(Throwable cause) {
        super(cause);
    }
}
