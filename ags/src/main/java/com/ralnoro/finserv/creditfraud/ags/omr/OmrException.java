package com.ralnoro.finserv.creditfraud.ags.omr;

import com.ralnoro.finserv.common.service.ServiceException;

/**
 * OMR access error. Thrown by OmrHelper to indicate errors accessing the Metadata.
 */
public class OmrException extends ServiceException {

    public OmrException(String message) {
        super(message);
    }
    
    /**
     * Wraps a lower-level failure with no message of its own; the detail comes from the cause.
     */
    public OmrException(Throwable cause) {
        super(cause);
    }
    
    public OmrException(String message, Throwable cause) {
        super(message, cause);
    }

}
