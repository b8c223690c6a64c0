package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.ApplicationException;

/**
 * Represents an exception that occurred when trying to process an IVRAction object for the given alert Id.
 */
public class IVRAlertUpdateException extends RuntimeException {
	private static final long serialVersionUID = 4270753987343634148L;
	protected Long _alertId;
    
    public IVRAlertUpdateException(Long alertId, Exception e) {
        // super(e) makes the own message the cause's toString(), but getMessage() below reads the
        // cause directly.
        super(e);
        _alertId = alertId;
    }
    
    public IVRAlertUpdateException(Long alertId, String message) {
        super(message);
        _alertId = alertId;
    }

    /**
     * Entries held by IVRAlertsUpdateException need a non-null ID, since its lookup calls equals
     * on this value.
     */
    public Long getAlertId() {
        return _alertId;
    }
    
    /**
     * Returns the own message when there is no cause, the cause's message for an
     * ApplicationException and a generic message otherwise.
     */
    @Override
    public String getMessage() {
        Throwable t = this.getCause();
        if(t == null) {
            return super.getMessage();
        } else if(t instanceof ApplicationException) {
            return t.getMessage();
        } else {
            // The cause's own text is still reachable through getCause().
            return "Unexpected exception occurred while updating an alert";
        }
    }
    
    /**
     * Overriding {@link Throwable#toString()} to allow API users access the wrapped cause message
     */
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	Throwable t = this.getCause();
    	// The cause's toString() replaces this one, so the class name printed is the cause's. The
    	// text always ends with a newline.
    	sb.append(t != null ? t.toString() : super.toString()).append("\n");
    	return sb.toString();
    }
    
}
