/*
 * Thread that logs its start and end at debug level, and catches any Throwable escaping its
 * runnable so it is logged as an error instead of reaching the uncaught-exception handler.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import org.apache.log4j.Logger;

public class LoggingThread extends Thread {

    private final Logger logger = Logger.getLogger(getClass());

    public LoggingThread(ThreadGroup threadGrp, Runnable runnable, String name) {
        super(threadGrp, runnable, name);
    }

    @Override
    public void run() {
        try {
            if (logger.isDebugEnabled())
                logger.debug(this + " starting");
            super.run();
        }
        catch (Throwable t) {
            logger.error(this + " caught uncaught Throwable", t);
        }
        finally {
            if (logger.isDebugEnabled())
                logger.debug(this + " finished");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Renders as [name] (id=N), the form used in those log lines.
        sb.append("[").append(getName()).append("] (id=").append(getId()).append(")");
        return sb.toString();
    }
}
