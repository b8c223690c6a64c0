/*
 * Initializes Spring's thread pool on the first getThreadPoolExecutor() call, so callers receive a
 * started pool even when initialize() was never invoked. Synchronization keeps concurrent first
 * calls from initializing twice.
 */
package com.ralnoro.finserv.creditfraud.ivr.util;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolTaskExecutor extends org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor {

    private boolean isInitialized = false;


    @Override
    public synchronized ThreadPoolExecutor getThreadPoolExecutor() throws IllegalStateException {

        if(!isInitialized) {
            super.initialize();
            this.isInitialized = true;
        }

        return super.getThreadPoolExecutor();
    }

}
