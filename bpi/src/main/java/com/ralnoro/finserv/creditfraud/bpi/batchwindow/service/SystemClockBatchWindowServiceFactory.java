package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

/**
 * Instances of this factory create instances of SystemClockBatchWindowService.
 */
public class SystemClockBatchWindowServiceFactory extends BatchWindowServiceFactory
{
    /**
     * Creates instances of SystemClockBatchWindowService, regardless of how
     * this factory is configured.
     * 
     * @return The BatchWindowService.
     */
    public BatchWindowService newBatchWindowService()
    {
        // A new service is created on each call, and this factory's attributes are not consulted.
        return new SystemClockBatchWindowService();
    }

}
