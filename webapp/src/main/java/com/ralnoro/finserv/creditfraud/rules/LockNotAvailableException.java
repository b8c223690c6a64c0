package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

import java.util.Map;

/**
 * An exception that is thrown when a that lock is not available.
 * 
 *
 */
public class LockNotAvailableException extends ApplicationException {

    private static final long serialVersionUID = -1492378080434L;
    
    /**
     * Raw map describing the lock that could not be obtained. It is null until setLockInfo is
     * called.
     */
    private Map lockInfo;

    /**
     * Default constructor.
     */
    public LockNotAvailableException() {
        super();
    }

    /**
     * Constructor.
     * @param message
     */
    public LockNotAvailableException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param cause
     */
    public LockNotAvailableException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param message
     * @param cause
     */
    public LockNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Getter for lockInfo.
     * @return the lockInfo
     */
    public Map getLockInfo() {
        return lockInfo;
    }

    /**
     * Setter for lockInfo.
     * @param lockInfo the lockInfo to set
     */
    public void setLockInfo(Map lockInfo) {
    	this.lockInfo = lockInfo;
    }
    
    
    /**
     * Appends the map's text to the message, e.g. "msg Lock: {k=v}". Without lock info the message
     * is returned alone, and a null message shows as "null".
     */
    public String getExtendedMessage() {
    	return (this.getMessage() + ((lockInfo == null) ? "" : (" Lock: " + lockInfo)));
    }
    
}
