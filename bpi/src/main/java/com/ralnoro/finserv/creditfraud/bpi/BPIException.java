/*
 * Checked exception, so callers must catch or declare it; each constructor passes its optional
 * message and cause straight to Exception.
 */
package com.ralnoro.finserv.creditfraud.bpi;

/**
 * 
 * A type-specific exception for the BPI application
 */
public class BPIException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves both message and cause null.
     */
    public BPIException() {
    }


    public BPIException(String msg) {
        super(msg);
    }


    public BPIException(Throwable cause) {
        super(cause);
    }


    public BPIException(String msg, Throwable cause) {
        super(msg, cause);
    }


}
