/*
 * Transaction that a requesting thread can block on until another thread signals completion, with
 * timing of how long it waited. Identity, hashing and equality use the bytes of the encoding's
 * transaction identity field within that field's segment. The handshake needs a fixed order: the
 * waiter calls setPendingThread before the response can arrive, then calls park or
 * parkThreadInterruptibly. The responder calls unpark, which clears the pending thread, so a
 * signal that arrives before parking lets the wait return at once.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Add park and unpark functionality plus timing functionality to the other abstractions provided by {@link
 * com.ralnoro.finance.fraud.transaction.Transaction}.
 */
public class ParkableTransaction extends Transaction {

    private volatile Thread pendingThread;
    /**
     * 0 means not yet started; setStartTime and getElapsedNanos rely on that.
     */
    private long startNanoTime;
    private long parkedNanos;

    public static int hashCode(byte[] b, int offset, int length) {
        int h = 1;
        // Same formula as Arrays.hashCode over the range: bytes {1, 2} give 31 * (31 * 1 + 1) + 2
        // = 994.
        for (int i = offset, end = offset + length; i < end; i++)
            h = 31 * h + b[i];
        return h;
    }

    public static boolean equals(byte[] a, byte[] b, int offset, int length) {
        // Both arrays must hold at least offset + length bytes; only that range is compared.
        for (int i = offset, end = offset + length; i < end; i++)
            if (a[i] != b[i])
                return false;
        return true;
    }

    public ParkableTransaction(MessageApiEncoding apie) {
        super(apie);
    }

    // Public getters

    public long getParkedNanos() {
        return parkedNanos;
    }

    public long getElapsedNanos() {
        return startNanoTime == 0 ? 0 : System.nanoTime() - startNanoTime;
    }

    public long getStartNanoTime() {
        assert startNanoTime != 0;
        return startNanoTime;
    }

    /**
     * Obtain and set a nanotime to assist in measuring elapsed time.  This can be called more than once.  The first
     * call obtains the time, subsequent calls are ignored.
     */
    public void setStartTime() {
        if (startNanoTime == 0)
            startNanoTime = System.nanoTime();
    }

    @Override
    public String toString() {
        Field field = messageApiEncoding.transactionIdentityField;
        // The identity field lives in its own segment (YYY), not in the SMH.
        byte[] bytes = getSegment(field.segmentType);
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (bytes == null)
            return sb.append(']').toString();
        // Prints each identity byte as a signed decimal, e.g. [1, 2, 3]; a missing segment prints
        // [].
        int i = field.offset, end = field.offset + field.length - 1;
        for (;;) {
            sb.append(bytes[i]);
            if (i == end)
                break;
            sb.append(", ");
            i++;
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        Field field = messageApiEncoding.transactionIdentityField;
        byte[] bytes = getSegment(field.segmentType);
        return hashCode(bytes, field.offset, field.length);
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any Transaction and reads both sides at the field position taken from this
        // object's encoding.
        if (o instanceof Transaction) {
            Transaction other = (Transaction) o;
            Field field = messageApiEncoding.transactionIdentityField;
            byte[] thisBytes = getSegment(field.segmentType);
            byte[] thatBytes = other.getSegment(field.segmentType);
            return equals(thisBytes, thatBytes, field.offset, field.length);
        }
        return false;
    }

    // Post, Pend, Park, and Unpark

    /**
     * Registers the current thread as the one to be unparked.
     */
    public synchronized void setPendingThread() {
        Thread current = Thread.currentThread();
        // Only the same thread may register again while a wait is pending.
        assert pendingThread == null || pendingThread == current;
        pendingThread = current;
    }

    public synchronized void unpark() {
        Thread t = pendingThread;
        // Clearing before unparking is what ends the waiter's loop; LockSupport.unpark ignores a
        // null thread, so a second unpark has no effect.
        pendingThread = null;
        LockSupport.unpark(t);
    }

    public void interrupt() {
        Thread t = pendingThread;
        if (t != null)
            t.interrupt();
    }

    /**
     * Parks until unparked or until the given time has passed; spurious returns from LockSupport.parkNanos are
     * hidden here.  Returns true on timeout.
     */
    public boolean park(long maxParkNanos) {
        Thread t = Thread.currentThread();
        long startTime = System.nanoTime();

        // The loop ends once unpark has cleared pendingThread, so spurious wakeups just park again
        // for the remaining time: with 10 ms allowed and a wakeup after 4 ms, it parks 6 ms more.
        for (long remainingParkNanos = maxParkNanos; pendingThread == t;) {
            assert remainingParkNanos > 0 : remainingParkNanos;

            LockSupport.parkNanos(this, remainingParkNanos);

            if (pendingThread == t) {
                final long elapsed = System.nanoTime() - startTime;
                if (elapsed >= maxParkNanos) {
                    // After a timeout the pending thread is null, so a later unpark has no thread
                    // to wake.
                    pendingThread = null;
                    return true; // timeout
                }
                remainingParkNanos = maxParkNanos - elapsed;
            }
        }

        // Records time since setStartTime, not since parking began, and 0 if no start time was
        // set.
        parkedNanos = getElapsedNanos();
        return false; // not timed out
    }

    /**
     * Interruptible parkThread.
     */
    public void parkThreadInterruptibly(Object blocker, long timeoutNs) throws InterruptedException {
        Thread t = Thread.currentThread();
        long startTime = System.nanoTime();

        for (long remainingParkNanos = timeoutNs; pendingThread == t;) {
            assert remainingParkNanos > 0;

            LockSupport.parkNanos(blocker, remainingParkNanos); // pause

            // isInterrupted leaves the interrupt flag set when this throws.
            if (t.isInterrupted())
                throw new InterruptedException();

            if (pendingThread == t) {
                final long elapsed = System.nanoTime() - startTime;
                if (elapsed >= timeoutNs) {
                    pendingThread = null;
                    // Timeout is reported as a ClientException in whole milliseconds, e.g.
                    // 2,500,000 ns gives timeout (2ms).
                    throw new ClientException("timeout (" + TimeUnit.NANOSECONDS.toMillis(timeoutNs) + "ms)");
                }
                remainingParkNanos = timeoutNs - elapsed;
            }
        }

        parkedNanos = getElapsedNanos();
    }

    public void setParkedNanos(long nanos) {
        parkedNanos = nanos;
    }

}
