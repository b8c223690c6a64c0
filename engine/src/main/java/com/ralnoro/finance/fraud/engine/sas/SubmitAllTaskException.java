package com.ralnoro.finance.fraud.engine.sas;

/**
 * Failure of a submitAll task, carrying the SAS return status.
 */
public class SubmitAllTaskException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * If this value is unset then something went wrong local to this Java engine
     */
    private final int returnStatus;

    /**
     * Integer.MAX_VALUE marks a failure local to this Java engine.
     */
    public SubmitAllTaskException() {
        this(Integer.MAX_VALUE);
    }

    public SubmitAllTaskException(int returnStatus) {
        this.returnStatus = returnStatus;
    }

    public int getReturnStatus() {
        return this.returnStatus;
    }
}
