package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;

import java.util.concurrent.ThreadFactory;

/**
 * A logging thread for the engine.
 */
public class EngineThread extends LoggingThread {

    /**
     * @param name
     * @param daemon
     * @return A factory for constructing threads using the logging thread.
     */
    public static ThreadFactory newThreadFactory(String name, boolean daemon) {
        return new NamedThreadFactory(name, daemon) {
            @Override
            public Thread newThread(Runnable r) {
                // Overridden so every pooled thread is an EngineThread, in the factory's group,
                // with the factory's name sequence and daemon flag.
                Thread t = new EngineThread(threadGroup, r, getNextThreadName());
                t.setDaemon(this.daemon);
                return t;
            }
        };
    }
    
    public EngineThread(ThreadGroup threadGrp, Runnable runnable, String name) {
        super(threadGrp, runnable, name);
    }
}
