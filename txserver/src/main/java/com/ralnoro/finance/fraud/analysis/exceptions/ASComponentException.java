/*
 * A checked exception that components raise when they fail to start up. It offers the standard
 * Exception constructors.
 */
package com.ralnoro.finance.fraud.analysis.exceptions;

public class ASComponentException extends Exception{

    private static final long serialVersionUID = 6432614982788117535L;

    public ASComponentException() {
    }

    public ASComponentException(String message) {
        super(message);
    }

    public ASComponentException(Throwable cause) {
        super(cause);
    }

    public ASComponentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * enableSuppression and writableStackTrace go straight to Exception. Passing false for
     * writableStackTrace skips capturing the stack.
     */
    public ASComponentException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
