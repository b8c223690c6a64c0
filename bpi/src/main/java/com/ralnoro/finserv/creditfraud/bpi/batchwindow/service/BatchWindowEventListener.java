package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

/**
 * A listener for BatchWindowEvents
 */
public interface BatchWindowEventListener
{
    /**
     * Handle a BatchWindowEvent.
     * 
     * @param e The event
     */
    public void handleBatchWindowEvent( BatchWindowEvent e );
    
}
