package com.ralnoro.finserv.creditfraud.bpi.metadata;

import com.ralnoro.finserv.creditfraud.bpi.BPIException;

/**
 * Thrown when the segment metadata received from the OSE is not valid.
 */
public class MetadataException extends BPIException {

    private static final long serialVersionUID = 1L;

    public MetadataException(String msg) {
        super(msg);
    }

    public MetadataException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
