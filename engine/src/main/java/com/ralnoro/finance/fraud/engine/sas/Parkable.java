/*
 * Lets one thread wait for a reply that another thread delivers. The waiter registers itself with
 * setPendingThread and then calls await, and the reader calls unpark, which clears pendingThread
 * and wakes the waiter. The volatile pendingThread is the only shared state; null means the reply
 * has arrived or the wait is over.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Logger;

public class Parkable {
    private static final Logger logger = Logger.getLogger(SASTask.class);
    protected volatile Thread pendingThread;

    protected Parkable() {
    }

    public void setPendingThread() {
        Thread t = Thread.currentThread();
        assert this.pendingThread == null || this.pendingThread == t;
        this.pendingThread = t;
    }

    public void unpark() {
        Thread t = this.pendingThread;
        // Clearing the field before unparking lets await tell a real wake-up from a spurious one;
        // unparking null has no effect.
        this.pendingThread = null;
        LockSupport.unpark(t);
    }

    @SuppressWarnings("nls")
    protected void await(SASSocketChannel blocker, long nanos) {
        if (pendingThread == null) {
            /**
             * already unparked; can happen when
             * the SAS channel read thread does so
             * quickly
             */
            return;
        }

        long parkNanos = nanos;
        long st = System.nanoTime();
        while (true) {
            if (!blocker.isValid()) {
                throw new TransactionExecutionException("invalid channel",
                                new InterruptedException());
            }
            LockSupport.parkNanos(blocker, parkNanos);
            if (this.pendingThread == null)
                // unparked
                return;

            if (Thread.currentThread().isInterrupted())
                return;

            long elapsed = System.nanoTime() - st;
            if (elapsed >= nanos) {
                pendingThread = null;
                throw new SASTimeoutException(Long.toString(nanos) + "nanos");
            }
            // Parks only for the time remaining: with nanos at 1,000,000 and a wake after 300,000,
            // the next park lasts 700,000.
            parkNanos = nanos - elapsed;
            logger.trace("spurious wake");
        }
    }
}
