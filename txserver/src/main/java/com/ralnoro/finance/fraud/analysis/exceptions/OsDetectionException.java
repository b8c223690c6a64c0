/*
 * An unchecked exception that carries either a message or a cause.
 */
package com.ralnoro.finance.fraud.analysis.exceptions;

public class OsDetectionException extends RuntimeException{

    private static final long serialVersionUID = 1805330639780991591L;

    public OsDetectionException(String message) {
        super(message);
    }

    public OsDetectionException(Throwable cause) {
        super(cause);
    }
}
