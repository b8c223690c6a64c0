/*
 * Priority queue for an executor in which offering a server transaction parks the offering thread
 * until a consumer takes it or a timeout passes. take and timed poll unpark whatever they remove.
 * The comparator orders tasks that are not server transactions first, then by connector priority,
 * then by message priority, then by start time. The insertion and bulk methods other than offer
 * throw, so every server transaction enters through the parking path.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** Priority queue that hands server transactions over synchronously; unsupported
 * operations throw.
 *
 * @param <X> the queued task type
 */
public class PrioritySynchronousQueue <X extends Runnable> extends PriorityBlockingQueue<X>{

    private static final long serialVersionUID = 1L;
    static final Logger logger = Logger.getLogger(PrioritySynchronousQueue.class);

    /** Defaults to 60s. */
    private long transferTimeoutNanos = TimeUnit.SECONDS.toNanos(60);

    /** connectors have a priority; a null connector has priority 0.
     *
     * @param c the connector within the server transaction
     * @return its priority.
     */
    static int connectorPriority(Connector c) {
        // For example, transactions from connectors with priority 1 and 2 are ordered by these
        // values before message priority is even read.
        return c != null 
            ? c.priority 
            : 0;
    }

    /** transactions have a priority.
     *
     * @param f the priority - smh_priority
     * @param txn the transaction with a connector and now a field value
     * @return the relative priority (higher is higher)
     */
    static int priority(Field f, ServerTransaction txn) {
        try {
            // priority given, or 0
            return f.isMissing(txn) 
                    ? 0
                    : SequentialBatch.decodeInt(f, txn);
        } catch (Throwable t) {
            logger.info("Illegal integer value. " + SequentialBatch.print(f, txn) + " " + t);
            return 0;
        }
    }

    public PrioritySynchronousQueue(int initialCapacity) {
        // PriorityBlockingQueue hands out the least element first, so "first" below means lower in
        // this ordering.
        super(initialCapacity,new Comparator<X>() {

            @Override
            public int compare(X x1, X x2) {

                // tasks that are not server transactions come first
                if (!(x1 instanceof ServerTransaction)) {
                    // Two non-transaction tasks are ordered by identity hash, which is arbitrary
                    // but stable for each object; equal hashes compare as 0.
                    return x2 instanceof ServerTransaction
                            ? -1
                            : Integer.compare(
                                System.identityHashCode(x1),
                                System.identityHashCode(x2));
                } else if (!(x2 instanceof ServerTransaction)) {
                    return 1;
                }

                ServerTransaction
                t1 = (ServerTransaction) x1,
                t2 = (ServerTransaction) x2;

                // lower connector priority first
                int p1 = connectorPriority(t1.connector),
                    p2 = connectorPriority(t2.connector);
                if (p1 != p2) {
                    // Lower connector priority wins even over a higher message priority.
                    return p1 < p2 ? -1 : 1;
                }

                // then higher message priority first, then oldest first
                Field f = t1.getMessageApiEncoding().smh_priority;
                p1 = priority(f, t1);
                p2 = priority(f, t2);
                if (p1 != p2) {
                    return p1 < p2 ? 1 : -1;
                }
                // Equal priorities fall back to start time, so the transaction that started
                // earlier is taken first.
                return Long.compare(t1.getStartNanoTime(), t2.getStartNanoTime());
            }
        });
    }

    @Override
    public boolean remove(Object o) {
        // NO-OP
        return false;
    }

    @Override
    public boolean add(X x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int drainTo(Collection<? super X> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int drainTo(Collection<? super X> c, int maxElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<X> iterator() {
        throw new UnsupportedOperationException();
    }

    /** Server transactions are queued and then parked until taken or the transfer times out. */
    @Override
    public boolean offer(X x) {
        if (x instanceof ServerTransaction) {
            ServerTransaction txn = (ServerTransaction) x;
            // The pending thread is recorded before queueing, so a consumer that takes the
            // transaction at once still has a thread to unpark.
            txn.setPendingThread();
            boolean rv = super.offer(x);
            assert rv;
            // For server transactions the caller is blocked inside offer until the transfer ends,
            // and the result is true whether or not the transfer timed out.
            return transfer(txn);
        } else {
            return super.offer(x);
        }
    }

    @Override
    public boolean offer(X x, long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public X poll() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public X poll(long timeout, TimeUnit unit)
            throws InterruptedException {
        // A timed-out poll returns null, and unpark ignores null because instanceof is false for
        // it.
        X rv = super.poll(timeout, unit);
        unpark(rv);
        return rv;
    }

    @Override
    public void put(X x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public X remove() {
        throw new UnsupportedOperationException();
    }

    public void setTransferTimeoutSeconds(long n) {
        // For example, 60 seconds becomes 60,000,000,000 nanoseconds, the default value.
        transferTimeoutNanos = TimeUnit.SECONDS.toNanos(n);
    }

    private static void unpark(Object r) {
        if (r instanceof ParkableTransaction) {
            ((ParkableTransaction) r).unpark();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public X take() throws InterruptedException {
        X rv = super.take();
        unpark(rv);
        return rv;
    }

    @Override
    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException();
    }

    private boolean transfer(ServerTransaction t) {
        // A true result from park is treated as a timeout, logged with the timeout formatted as a
        // grouped integer.
        if (t.park(transferTimeoutNanos)) {
            NumberFormat f = NumberFormat.getIntegerInstance();
            logger.warn("Synchronous transfer timeout. " + f.format(transferTimeoutNanos) + "ns");
            return true;
        }
        return true;
    }

}
