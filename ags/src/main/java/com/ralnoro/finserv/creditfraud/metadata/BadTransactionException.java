package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.List;

/**
 * Exception carrying the segment definitions and the raw bytes of a bad transaction.
 *
 */
public class BadTransactionException extends ServiceException {

    /**
     * Segments and bytes are kept as passed, not copied. The getters return the same objects, so
     * changes to them show here.
     */
    List<SegmentDefinition> segments;
    byte[] transaction;

    public List<SegmentDefinition> getSegments() {
        return this.segments;
    }

    public byte[] getTransaction() {
        return this.transaction;
    }

    /**
     * @param message
     * @param segments
     * @param transaction
     */
    public BadTransactionException(String message, List<SegmentDefinition> segments, byte[] transaction) {
        super(message);
        this.segments = segments;
        this.transaction = transaction;
    }
}
