/*
 * Immutable event that tells whether a batch window started or ended and which window it concerns;
 * both fields are set once in the constructor and are only read afterwards.
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.batchwindow.BatchWindow;

/**
 * Raised by a BatchWindowService when a batch window starts or ends.
 */
public class BatchWindowEvent
{
    public enum Type { STARTED, ENDED }

    private final Type type;
    private final BatchWindow batchWindow;

    public BatchWindowEvent( Type type, BatchWindow batchWindow )
    {
        this.type = type;
        this.batchWindow = batchWindow;
    }

    public Type getType()
    {
        return type;
    }

    public BatchWindow getBatchWindow()
    {
        return batchWindow;
    }
}
