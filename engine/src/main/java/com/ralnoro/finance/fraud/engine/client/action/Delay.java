/*
 * Slows each transaction by either sleeping or busy spinning; start picks the method from the
 * configured settings. A spin count of zero or less means sleep for the time limit. Otherwise it
 * spins a fixed count, or spins in chunks of checkCount until the count or the time limit runs
 * out. start must run before execute, which calls the Runnable built there.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Delay extends Action {

    private static final Logger logger = Logger.getLogger(Delay.class);

    public static long bogus; // so spin doesn't get optimized out

    /**
     * Sleep length in sleep mode; in spin mode 0 means no time limit.
     */
    private long timeoutNanos;
    private boolean read = true;
    private boolean write = true;
    private long spinCount = 20000L;
    private long checkCount = 10000L;


    private Runnable runnable;


    private static void spin(long cnt) {
        while (cnt-- > 0) { bogus++; }
    }

    public void setTimeLimitMicros(long micros) {
        timeoutNanos = TimeUnit.MICROSECONDS.toNanos(micros);
    }

    public void setCheckCount(long count) {
        checkCount = count;
    }

    public void setRead(boolean enabled) {
        read = enabled;
    }

    public void setWrite(boolean enabled) {
        write = enabled;
    }

    public void setSpinCount(long count) {
        // Lowering spinCount also lowers checkCount so a chunk never exceeds the total; a later
        // setCheckCount can raise it again.
        spinCount = count;
        if (spinCount < checkCount) {
            checkCount = spinCount;
        }
    }

    @Override
    public void start(StartContext ctx) {
        // Checked only with assertions enabled.
        assert read && write;

        if (spinCount <= 0) {
            runnable = new Runnable() {
                final long millis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos);
                // Splits the timeout for Thread.sleep: 1,500,000 ns becomes 1 ms plus 500,000 ns,
                // always under one million.
                final int nanos = (int)(timeoutNanos - TimeUnit.MILLISECONDS.toNanos(millis));
                public void run() {
                    try {
                        Thread.sleep(millis, nanos);
                    } catch(InterruptedException e) {
                        // Restores the interrupt flag so callers can still see the interrupt.
                        Thread.currentThread().interrupt();
                    }
                }
            };
        } else {
            // spin for check count: show sense of delay
            long t = System.nanoTime();
            spin(checkCount);
            // Logs how long checkCount spins took, as a rough guide for choosing the counts.
            t = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - t);
            logger.info(checkCount + " r/w spins ~=> " + t + " micros");

            if (timeoutNanos == 0) {
                runnable = new Runnable() {
                    public void run() { spin(spinCount); }
                };
            } else {
                runnable = new Runnable() {
                    // Splits the total into chunks: 25000 with checkCount 10000 gives 2 chunks
                    // plus 5000 spun first; a checkCount of 0 throws ArithmeticException here.
                    final long outerCount = spinCount / checkCount;
                    final long innerCount = spinCount % checkCount;
                    public void run() {
                        final long end = System.nanoTime() + timeoutNanos;
                        Delay.spin(innerCount);
                        for (long oc = outerCount; oc>0; --oc) {
                            Delay.spin(checkCount);
                            // The deadline is checked only between chunks, so the delay can
                            // overrun it by up to one chunk.
                            if (System.nanoTime() >= end) break;
                        }
                    }
                };
            }
        }
    }

    @Override
    public void execute(Transaction txn) {
        runnable.run();
    }
}
