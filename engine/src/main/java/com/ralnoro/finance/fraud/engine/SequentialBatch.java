package com.ralnoro.finance.fraud.engine;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.FieldPredicate;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.engine.client.action.PredicateList;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.CHAR;

import java.beans.ConstructorProperties;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

/**
 * Ensures parallel, inter-dependent rules are executed sequentially.
 * An example is a series of deposit transactions from the same account.
 * The series of deposits should be checked sequentially against an account
 * balance.
 * <p>
 * If two transactions from the same account are executing at the same time,
 * and both reference a single shared per-account context,
 * one of the transactions cannot update the context until the other has
 * transferred control back to the engine. This suggests the use of queues,
 * where one transaction waits in a queue and the other executes. That is the
 * basic idea here - see {@link #offer(ServerTransaction)} method.
 * <br>
 * In order to use this class at the client level, the following are used:
 * <ol>
 * <li>fields that identify a batch</li>
 * <li>a predicate identifying applicable transactions (optional)</li>
 * <li>a batch size field, denoting the number of transactions in a batch (optional)</li>
 * <li>an index field indicating the transaction's position within a batch (optional)</li>
 * </ol>
 */
public final class SequentialBatch implements Shutdownable {

    public static final Logger logger = Logger.getLogger(SequentialBatch.class);

    private static final String scheduledExecutorThreadName = "SequentialBatch Timer";
    /**
     * Counts the instances with an index field that use the shared timer thread. The first one
     * creates the executor, and the last one shuts it down.
     */
    private static final AtomicInteger scheduledExecutorReferenceCount = new AtomicInteger();
    // guarded by SequentialBatch.class, see startScheduledExecutor/shutdownScheduledExecutor
    static ScheduledExecutorService scheduledExecutor;

    /**
     * Marker assigned to a batch's waiting collection once the batch is
     * complete; it is compared by identity.
     */
    static final Collection<ServerTransaction> batchComplete =
        Collections.emptyList();

    /**
     * Zero-padded identity hash used only to tell transactions apart in logs. For example, hash
     * 12345 gives "0000012345". It is not guaranteed to be unique.
     */
    public static String id(Transaction txn) {
        return String.format("%010d",
            Integer.valueOf(System.identityHashCode(txn)));
    }

    static String print(Field field, Transaction txn) {
        // The capacity covers the value, the name, and the " = " separator.
        StringBuilder sb =
            new StringBuilder(field.length + field.name.length() + 3); // + " = "
        field.print(txn, sb);
        return sb.toString();
    }

    private static synchronized void startScheduledExecutor() {
        if (scheduledExecutor == null || scheduledExecutor.isShutdown()) {
            scheduledExecutor =
                Executors.newScheduledThreadPool(1,
                    new NamedThreadFactory(scheduledExecutorThreadName, false));
        }
        scheduledExecutorReferenceCount.incrementAndGet();
    }

    private static synchronized void shutdownScheduledExecutor() {
        // Only the last user shuts the executor down. The wait is limited to one second, and the
        // interrupt status is restored.
        if (scheduledExecutorReferenceCount.decrementAndGet() == 0) {
            scheduledExecutor.shutdown();
            try {
                scheduledExecutor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.info(scheduledExecutorThreadName +
                    " shutdown interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Decodes the field as an <code>int</code>. The field's own decoder is
     * used unless its informat is <code>CHAR</code> or the decode fails with
     * an {@link UnsupportedOperationException} as root cause; in those cases
     * the trimmed text is parsed and must hold an integral value.
     */
    public static int decodeInt(Field field, Transaction txn) {
        if (!(field.informat instanceof CHAR)) {
            try {
                return field.decodeInt(txn);
            } catch (RuntimeException|Error e) {
                // fall back to parsing the text only when the root cause is
                // an unsupported decode
                Throwable rootCause = e;
                Throwable t;
                // Walks to the innermost cause. The second test stops when a throwable names
                // itself as its cause.
                while ((t = rootCause.getCause()) != null && t != rootCause) {
                    rootCause = t;
                }
                if (!(rootCause instanceof UnsupportedOperationException)) {
                    throw e;
                }
            }
        }
        StringBuilder sb = new StringBuilder(field.length);
        field.decodeTrim(txn, sb);
        String s = sb.toString().trim();
        // parse as a double so that integral values such as "12.0" are accepted
        double d = Double.parseDouble(s);
        // A narrowing cast that changes the value means the text was not integral. For example,
        // "12.0" gives 12, while "12.5" and "3e9" (which clamps to 2147483647) are rejected.
        if ((int)d == d) {
            return (int)d;
        }
        throw new NumberFormatException(d + " is not an integer");
    }

    private final String batchIdFieldNames;
    private String batchIndexFieldName;
    private String batchSizeFieldName;

    /**
     * {@link Semaphore} indicating the limit to the number of pending
     * transactions for all threads/batches.
     */
    @CheckForNull
    Semaphore totalPending;
    /**
     * Limit to the number of pending transactions for each batch.
     */
    int batchPendingLimit = 1000;
    Cache<Key,Batch> cache;

    /**
     * Field that, when not null, gives the number of transactions in a batch.
     */
    Field batchSizeField;
    /**
     * Field that, when not null, gives a transaction's position within its
     * batch. Waiting transactions are then kept in a {@link TreeSet} ordered
     * by {@link #indexFieldComparator}, which uses
     * {@link #decodeInt(Field, Transaction) decoding} of this field.
     */
    Field batchIndexField;
    ThreadPoolExecutor transferExecutor;

    /**
     * Number of milliseconds an ordered batch waits for a missing index
     * position; for batches without an index field it is the time after
     * last access before the batch expires from the cache.
     */
    int timeoutMillis = 1000;
    Comparator<ServerTransaction> indexFieldComparator;
    private Predicate qualifyingPredicate;
    private Field[] batchIdFields;
    private int batchIdKeyLen;
    private int totalPendingLimit = 10000;

    @ConstructorProperties("batchIdFields")
    public SequentialBatch(String fieldNames) {
        fieldNames = fieldNames.trim();
        Configurations.ensureNotEmpty("batchIdFields", fieldNames);
        batchIdFieldNames = fieldNames;
    }

    public void setIndexField(String fieldName) {
        batchIndexFieldName = fieldName;
    }

    public void setSizeField(String fieldName) {
        batchSizeFieldName = fieldName;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setQualifyingPredicate(Predicate predicate) {
        qualifyingPredicate = predicate;
    }

    /**
     * Returns true when the transaction satisfies the qualifying predicate
     * and its batch size and index fields, where configured, hold positive
     * values.
     */
    public boolean appliesTo(ServerTransaction txn) {
        // Requires start to have run, which supplies a default predicate when none was set.
        return
            qualifyingPredicate.evaluate(txn) &&
            isValid(batchSizeField, txn) &&
            isValid(batchIndexField, txn);
    }

    private boolean isValid(Field field, Transaction txn) {
        try {
            // A field that is not configured counts as valid. A decode failure or a value of 0 or
            // less makes the transaction not apply.
            if (field == null || decodeInt(field, txn) > 0) {
                return true;
            }
        } catch (Throwable e) {
            // nothing to do here - techncally if the parse fails,
            // the "value" would be less than or equal to 0 ..
        }
        if (logger.isDebugEnabled()) {
            logger.debug("[batch=" + newKey(txn) +
                "] invalid value for sequential batch execution:  " +
                print(field, txn));
        }
        return false;
    }

    Key newKey(Transaction txn) {
        // The key is the raw bytes of the batch id fields laid end to end. For example, fields of
        // length 4 and 6 give 10 bytes, with the second field starting at offset 4.
        byte[] b = new byte[batchIdKeyLen];
        int i = 0;
        for (Field field : batchIdFields) {
            field.getByteArray(txn, b, i);
            i += field.length;
        }
        return new Key(b);
    }

    /**
     * Allows the server throughput to be controlled by limiting the number of pending
     * operations that may exist inside of this class while queued for a thread.
     * When this limit is reached, the calling
     * thread will block until receiving a permit.
     */
    public void setBatchPendingLimit(int blockPendingLimit) {
        this.batchPendingLimit = blockPendingLimit;
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        this.transferExecutor = executor;
    }

    public void setTotalPendingLimit(int totalPendingLimit) {
        this.totalPendingLimit = totalPendingLimit;
    }

    /**
     * Conditionally places a transaction in one of two locations: either
     * lets it execute directly on the calling thread, or pends it in the
     * collection associated with the batch.
     * @return <code>true</code> if the transaction was pended
     */
    public boolean offer(final ServerTransaction txn) {
        final Key key = newKey(txn);
        // Runs only when the key has no cache entry. The batch type depends on which of the index
        // and size fields are configured.
        Callable<Batch> loader = new Callable<Batch>() {
            @Override
            public Batch call() {
                if (batchIndexField != null) {
                    if (batchSizeField != null) {
                        return new SizedOrderedBatch(key);
                    } else {
                        return new OrderedBatch(key);
                    }
                } else {
                    if (batchSizeField != null) {
                        return new SizedBatch(key);
                    } else {
                        return new Batch(key);
                    }
                }
            }
        };

        boolean pended = false;
        Batch batch = null;
        // Retry loop: between the cache lookup and the offer, the batch may have been marked
        // complete and invalidated by another thread. In that case the offer throws Removed, and
        // the next pass through the loader creates a fresh batch for the same key. A lookup
        // failure returns false, which leaves the transaction unpended.
        for (;;) {
            try{
                batch = cache.get(key, loader);
            } catch(Throwable t){
                logger.warn("Failed to find/create Batch", t);
                return false;
            }

            try {
                pended = batch.offer(txn);
            } catch (Removed e) {
                continue; // the batch was removed; retry so a new instance is created
            }

            break;
        }

        // limit the number of pending actions per key/queue/thread.
        if (pended) {
            if (batch.pending != null && !batch.pending.tryAcquire()) {
                if (logger.isTraceEnabled()) {
                    logger.trace(batch +
                        String.format("thread [%s] blocked due to batchPendingLimit (%s)",
                            Thread.currentThread().getName(),
                            NumberFormat.getNumberInstance().format(batchPendingLimit)));
                }
                long startNanos = System.nanoTime();
                batch.pending.acquireUninterruptibly();
                if (logger.isDebugEnabled()) {
                    startNanos = System.nanoTime() - startNanos;
                    logger.debug(batch +
                        String.format("thread [%s] blocked for %,1.1fms due to batchPendingLimit (%s)",
                            Thread.currentThread().getName(),
                            ((double) startNanos) / 1000000,
                            NumberFormat.getNumberInstance().format(batchPendingLimit)));
                }
            }
            if (totalPending != null && !totalPending.tryAcquire()) {
                if (logger.isTraceEnabled()) {
                    logger.trace(batch +
                        String.format("thread [%s] blocked due to totalPendingLimit (%s)",
                            Thread.currentThread().getName(),
                            NumberFormat.getNumberInstance().format(totalPendingLimit)));
                }
                long startNanos = System.nanoTime();
                totalPending.acquireUninterruptibly();
                if (logger.isDebugEnabled()) {
                    startNanos = System.nanoTime() - startNanos;
                    logger.debug(batch +
                        String.format("thread [%s] blocked for %,1.1fms due to totalPendingLimit (%s)",
                            Thread.currentThread().getName(),
                            ((double) startNanos) / 1000000,
                            NumberFormat.getNumberInstance().format(totalPendingLimit)));
                }
            }
        }

        return pended;
    }

    @Override
    public synchronized void shutdown() {
        if (totalPending != null) {
            // Taking every permit waits until all pended transactions have run and released
            // theirs.
            totalPending.acquireUninterruptibly(totalPendingLimit);
        }
        if (batchIndexField != null) {
            shutdownScheduledExecutor();
        }
        if (cache != null) {
            // perform any pending cache maintenance, such as expirations
            cache.cleanUp();
        }
        if (transferExecutor != null) {
            transferExecutor.shutdown();
        }
    }

    private Cache<Key,Batch> buildCache(StartContext ctx) {
        // use the thread core count to set the concurrency level
        int engineCnt = ((ServerContext)ctx).ose.config.threadCoreCount;
        CacheBuilder<Object,Object> cb = CacheBuilder.newBuilder()
            .concurrencyLevel(engineCnt)
            .initialCapacity(totalPendingLimit);
        // Ordered batches are removed by their own timer instead of by access expiry.
        if (batchIndexField == null) {
            // ordered batches are removed by their own timer instead
            cb = cb.expireAfterAccess(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        // Without the listener, onRemoval is not called. Ordered batches get it only while tracing
        // is enabled.
        if (logger.isTraceEnabled() || batchIndexField == null) {
            // report expirations of unordered batches, and trace removals
            return cb.removalListener(new RemovalListener<Key,Batch>() {
                @Override
                public void onRemoval(
                    RemovalNotification<Key, Batch> notification) {
                    notification.getValue()
                        .onRemoval(notification.getKey(),
                            notification.getCause());
                }
            })
             .build();
        }
        return cb.build();
    }

    public synchronized void start(StartContext ctx) throws Exception {
        // A non-null cache marks the instance as started, so a repeated start does nothing.
        if (cache != null) {
            // already started
            return;
        }

        MessageAPI api = ctx.getMessageApiEncoding().api;

        batchIdFields = api.parseFieldList(batchIdFieldNames);
        // Accumulates the key length. This relies on start running only once.
        for (Field field : batchIdFields) {
            batchIdKeyLen += field.length;
        }
        // The default predicate is the AND of one FieldPredicate for each batch id field.
        if (qualifyingPredicate == null) {
            FieldPredicate predicates[] = new FieldPredicate[batchIdFields.length];
            for (int i = 0; i < predicates.length; i++) {
                predicates[i] = new FieldPredicate(batchIdFields[i].name);
            }
            qualifyingPredicate = new PredicateList(PredicateList.Operation.AND, predicates);
        }
        qualifyingPredicate.start(ctx);

        if (batchIndexFieldName != null && !batchIndexFieldName.isEmpty()) {
            batchIndexField = api.getField(batchIndexFieldName);
            indexFieldComparator = new Comparator<ServerTransaction>() {
                public int compare(ServerTransaction t1, ServerTransaction t2) {
                    // Identical objects must compare equal so that TreeSet removal finds them.
                    if (t1 == t2) {
                        return 0;
                    }
                    int i1 = decodeInt(batchIndexField, t1);
                    int i2 = decodeInt(batchIndexField, t2);
                    if (i1 == i2) {
                        logger.warn("Two transactions in the same batch have the same index:  " + print(batchIndexField, t1));
                        if (logger.isTraceEnabled()) {
                            logger.trace("[batch=" + newKey(t1) + "] id=" + id(t1) + " id=" + id(t2));
                        }
                        // fall back to ordering by identity so both are kept
                        i1 = System.identityHashCode(t1);
                        i2 = System.identityHashCode(t2);
                    }
                    return Integer.compare(i1,i2);
                }
            };
        }
        if (batchSizeFieldName != null && !batchSizeFieldName.isEmpty()) {
            batchSizeField = api.getField(batchSizeFieldName);
        }

        cache = buildCache(ctx);
        if (transferExecutor == null) {
            // The default executor has a single thread and an unbounded queue, so transferred
            // transactions from all batches run one at a time.
            transferExecutor = new ThreadPoolExecutor(1, 1,
                10, TimeUnit.MINUTES,
                new LinkedBlockingQueue(),
                new NamedThreadFactory("Sequential Transfer", false));
        }
        // A limit of 0 or less leaves the total unbounded. The semaphore is fair, so blocked
        // offering threads get permits in arrival order.
        if (totalPendingLimit > 0) {
            totalPending = new Semaphore(totalPendingLimit, true);
        }

        // The timer thread is needed only for the gap timeouts of ordered batches.
        if (batchIndexField != null) {
            startScheduledExecutor();
        }
    }

    static class Removed extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static final class Key {

        final byte[] bytes;

        Key(byte[] b) {
            bytes = b;
        }

        @Override
        public boolean equals(Object obj) {
            // Assumes that obj is a Key. Keys are compared only with one another as cache keys.
            return Arrays.equals(bytes, ((Key)obj).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        @Override
        public String toString() {
            // Two lowercase hex digits per byte. For example, byte -1 prints as "ff" because of
            // the masks.
            StringBuilder sb = new StringBuilder(bytes.length + 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        }
    }

    /**
     * Queues the transactions sharing a batch key so that only one of them
     * executes at a time; the following ones are handed to the transfer
     * executor as each finishes.
     */
    @ThreadSafe
    private class Batch implements WhenEngineThreadDone {
        @CheckForNull
        final Semaphore pending;
        final Key key;
        Collection<ServerTransaction> waiting;
        ServerTransaction currentlyExecuting;

        Batch(Key key) {
            this(key, new LinkedList<ServerTransaction>());
        }

        Batch(Key key,
            Collection<ServerTransaction> initialWaiting) {
            this.key = key;
            this.waiting = initialWaiting;
            // A limit of 0 or less leaves the batch without a per-batch limit.
            this.pending = batchPendingLimit > 0 ?
                new Semaphore(batchPendingLimit) : null;
            if (logger.isTraceEnabled()) {
                logger.trace(this + "added");
            }
        }

        String print(Transaction txn) {
            return "transaction [id=" + id(txn) + "] ";
        }

        @Override
        public String toString() {
            return "[batch=" + key + "] ";
        }

        final void inconsistentBatchSize(ServerTransaction txn) {
            logger.warn(this + print(txn) + "Inconsistent batch size (concurrent batches?).");
        }

        /**
         * Called by the cache removal listener when this batch's entry is
         * removed.
         * @param key the corresponding key
         * @param cause map removal cause
         */
        synchronized void onRemoval(Key key, RemovalCause cause) {
            if (logger.isTraceEnabled()) {
                logger.trace(this + "removed " + cause);
            }
            // if this assert thows, then things are seriously broken.
            assert key == this.key;
            // Compared by identity with the marker: a completed batch has nothing left to report.
            if (waiting == batchComplete) {
                // the batch already completed
                return;
            }
            switch (cause) {
                // Explicit removals come only from invalidate, after the queue has drained.
                case EXPLICIT:
                    assert waiting.isEmpty() : waiting.size();
                    return;
                case COLLECTED:
                case REPLACED:
                case SIZE:
                    assert false : cause; // must not be here
                    break;
                case EXPIRED:
                    // Only batches without an index field have access expiry.
                    assert batchIndexField == null;
                    if (!waiting.isEmpty()) {
                        assert currentlyExecuting != null;
                        logger.warn(this + "" + waiting.size() +
                            " transactions pending at batch expiration. " +
                            "This suggests higher priority transactions " +
                            "are impeding batch execution.");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns true when the batch has finished and may be removed.
         */
        boolean batchComplete(ServerTransaction txn) {
            // A plain batch never reports completion. It leaves the cache only through access
            // expiry.
            return false;
        }

        private boolean pend(ServerTransaction txn) {
            boolean added = waiting.add(txn);
            assert added;
            if (logger.isTraceEnabled()) {
                logger.trace(this + print(txn) + "pended");
            }
            return true;
        }

        /**
         * Marks the transaction as the one currently executing; subclasses
         * may update their state here.
         * @return always <code>false</code>, i.e. not pended
         */
        boolean returnFalse(ServerTransaction txn) {
            if (logger.isTraceEnabled()) {
                logger.trace(this + print(txn) + "submit");
            }
            currentlyExecuting = txn;
            // set start time so execution time in user rules excludes any wait times
            txn.setStartTime();
            return false;
        }

        /**
         * Indicates whether the transaction should be
         * pended or executed now.
         * @return <code>true</code> if the transaction should be pended, and
         * <code>false</code> if it may execute now.
         */
        boolean mustPend(ServerTransaction txn) {
            if (currentlyExecuting != null) {
                return true;
            }
            assert waiting.isEmpty() : waiting;
            return false;
        }

        public synchronized final boolean offer(ServerTransaction txn)
        throws Removed {
            if (waiting == batchComplete) {
                if (logger.isTraceEnabled()) {
                    logger.trace("throw BatchRemoved");
                }
                throw new Removed();
            }
            // Every offered transaction, pended or not, registers this batch as its completion
            // callback, so whenEngineThreadDone runs once per transaction and drives the queue.
            boolean b = txn.whenEngineThreadDone(this);
            assert b;
            return mustPend(txn) ? pend(txn) : returnFalse(txn);
        }

        private void resetLastAccessTime() {
            // touch the cache entry so its access expiration restarts;
            // only batches without an index field expire by access
            assert batchIndexField == null;
            // getIfPresent refreshes the access time, so a batch still draining its queue does not
            // expire.
            cache.getIfPresent(key);
        }

        /**
         * Yields the next transaction to be executed, if any.
         */
        @CheckForNull
        ServerTransaction next() {
            if (!waiting.isEmpty()) {
                resetLastAccessTime();
                Iterator<ServerTransaction> itr = waiting.iterator();
                ServerTransaction rv = itr.next();
                itr.remove();
                return rv;
            }
            return null;
        }

        void transferToExecutor(final ServerTransaction txn) {
            // This is set before submitting, so offers arriving before the transfer runs are
            // pended rather than executed alongside it.
            currentlyExecuting = txn;
            transferExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Resets the start time so the time spent queued is excluded from rule
                    // execution time.
                    txn.setStartTime();
                    txn.ose.executor.execute(txn);
                    if (pending != null) {
                        pending.release();
                    }
                    if (totalPending != null) {
                        totalPending.release();
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace(Batch.this + print(txn) + "submit");
                    }
                }
            });
        }

        /**
         * Handles a finished transaction: transfers the next waiting
         * transaction to the executor if any, otherwise, when the batch is
         * complete, marks it and removes it from the cache via
         * 'invalidate'.
         */
        @Override
        public final synchronized void whenEngineThreadDone(ServerTransaction txn) {
            // The next transaction always goes to the transfer executor, never onto the thread
            // that just finished.
            ServerTransaction nxt = next();
            if (nxt != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace(this + print(currentlyExecuting) + "finished, " +
                    "transferring " + print(nxt));
                }
                transferToExecutor(nxt);
                return;
            }
            // Cleared only when nothing is waiting, so a following offer may run directly.
            currentlyExecuting = null;

            if (batchComplete(txn)) {
                // mark the batch as complete and remove it from the cache
                if (logger.isTraceEnabled()) {
                    logger.trace(this + print(txn) + "finished, batch complete");
                }
                // The marker must be set before invalidate. Otherwise the removal listener would
                // not see the batch as complete, and concurrent offers would not get Removed and
                // retry against a new batch.
                waiting = SequentialBatch.batchComplete;
                cache.invalidate(key);
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace(this + print(txn) + "finished");
                }
            }
        }
    }

    class SizedBatch extends Batch {

        private int remaining;
        private int size;

        SizedBatch(Key key) {
            super(key);
        }

        @Override
        public synchronized String toString() {
            String rv = "[batch=" + key;
            rv += " size=" + size;
            rv += " remaining=" + remaining;
            return rv + "] ";
        }

        @Override
        String print(Transaction txn) {
            String rv = "transaction [id=" + id(txn);
            rv += " size=" + decodeInt(batchSizeField, txn);
            return rv + "] ";
        }

        @Override
        boolean batchComplete(ServerTransaction txn) {
            // once there are no remaining transactions, a subsequent transaction
            // for the batch will result in an assignment of remaining to the
            // value of the count field.
            return remaining <= 0 && waiting.isEmpty();
        }

        @Override
        boolean mustPend(ServerTransaction txn) {
            // Each batch restarts its count when remaining reaches 0. For example, with size 3,
            // remaining goes 3→2, then 1, then 0 after the third transaction, and the next
            // transaction starts a new count.
            int sz = decodeInt(batchSizeField, txn);
            if (remaining == 0) {
                remaining = sz;
                size = sz;
            } else if (sz != size) {
                inconsistentBatchSize(txn);
            }
            remaining--;
            return super.mustPend(txn);
        }

        @Override
        synchronized void onRemoval(Key key, RemovalCause cause) {
            super.onRemoval(key, cause);
            // Expiry removed the batch before all the expected transactions arrived.
            if (remaining != 0) {
                logger.warn(this + "Batch removed with absent transactions remaining. " + cause);
            }
        }
    }

    class OrderedBatch extends Batch implements Callable<Void> {

        int lastIndex;
        boolean expired;
        ScheduledFuture<Void> timer;

        OrderedBatch(final Key key) {
            super(key, new TreeSet<>(indexFieldComparator));
        }

        @Override
        public synchronized String toString() {
            String rv = "[batch=" + key;
            rv += " last=" + lastIndex;
            return rv + "] ";
        }

        @Override
        String print(Transaction txn) {
            String rv = "transaction [id=" + id(txn);
            rv += " index=" + decodeInt(batchIndexField, txn);
            return rv + "] ";
        }

        /**
         * A plain ordered batch has no size, so its timer expiring with nothing waiting is its
         * normal end.
         */
        void incompleteBatchTimeout() {
        }

        /**
         * Invoked by the {@link #timer} on timeout.
         */
        @Override
        public final synchronized Void call() {
            // cancelTimer clears timer under this monitor. A firing that was already waiting for
            // the lock therefore sees null and does nothing.
            if (timer == null) {
                // timer was cancelled, i.e.,
                // the transaction was received
                assert Thread.currentThread().isInterrupted();
                return null;
            }

            assert currentlyExecuting == null;
            if (waiting.isEmpty()) {
                // nothing to execute; expire the batch
                incompleteBatchTimeout();
                expired = true;
                cache.invalidate(key);
            } else {
                // give up on the missing index and submit the next one waiting
                Iterator<ServerTransaction> itr = waiting.iterator();
                ServerTransaction txn = itr.next();
                itr.remove();
                logger.warn(this + "Timeout awaiting index " + (lastIndex + 1) + ", submitting index " + decodeInt(batchIndexField, txn) + ".");
                if (logger.isTraceEnabled()) {
                    logger.trace(this + "transferring " + print(txn));
                }
                transferToExecutor(txn);
            }
            // Cleared after firing so a later gap can start a new timer.
            timer = null;
            return null;
        }

        void startTimer() {
            // At most one timer runs per batch. timeoutMillis is measured from the first gap seen.
            if (timer == null) {
                timer = scheduledExecutor.schedule(this, timeoutMillis, TimeUnit.MILLISECONDS);
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("%s%,dms timer set, awaiting index %,d", this, timeoutMillis, lastIndex + 1));
                }
            }
        }

        void cancelTimer() {
            if (timer != null) {
                timer.cancel(true); // mark this job as cancelled
                timer = null;
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("%s%,dms timer cancelled", this, timeoutMillis));
                }
            }
        }

        /**
         * Returns true if the given transaction is not the next one that should be executed.
         */
        @Override
        boolean mustPend(ServerTransaction txn) {
            int idx = decodeInt(batchIndexField, txn);
            if (currentlyExecuting != null) {
                // if executing, then pend regardless
                return true;
            }
            // A gap pends the transaction and starts the timer. For example, lastIndex 2 and index
            // 4 waits for index 3 until the timeout.
            if (idx > lastIndex + 1) {
                // there is a gap in the indexes; wait for the missing one
                startTimer();
                return true;
            }
            // An index at or below lastIndex (a repeat or stale value) is not held back. It runs
            // now, with a warning.
            if (idx <= lastIndex) {
                unexepectedBatchIndex(txn);
                return false;
            }
            // The awaited index arrived, so the gap timer is no longer needed.
            if (timer != null && idx == lastIndex + 1) {
                cancelTimer();
            }
            return false;
        }

        final void unexepectedBatchIndex(ServerTransaction txn) {
            logger.warn(this + print(txn) +
                "Unexpected batch index (concurrent batches?). " +
                "Expecting batch indexes >" + lastIndex + ". ");
        }

        @Override
        ServerTransaction next() {
            if (!waiting.isEmpty()) {
                Iterator<ServerTransaction> itr = waiting.iterator();
                ServerTransaction rv = itr.next();
                int idx = decodeInt(batchIndexField, rv);

                // Once expired, waiting transactions drain in comparator order, with no gap
                // checks.
                if (idx == lastIndex + 1 || expired) {
                    itr.remove();
                    return rv;
                }
                if (idx < lastIndex + 1) {
                    // out of order index; execute it anyway
                    unexepectedBatchIndex(rv);
                    itr.remove();
                    return rv;
                }
                // Returning null with transactions still waiting clears currentlyExecuting. The
                // timer then submits the lowest waiting index if the gap is not filled in time.
                if (idx > lastIndex + 1) {
                    // there is a hole in index numbers, wait
                    startTimer();
                }
            } else if (batchSizeField == null) {
                // Nothing tells a plain ordered batch that it is complete, so its timer removes it
                // from the cache unless the next index arrives in time.
                startTimer();
            }
            return null;
        }

        private void updateLastIndex(Transaction txn) {
            int idx = decodeInt(batchIndexField, txn);
            // lastIndex only increases, so a late lower index cannot move the expected position
            // back.
            if (idx > lastIndex) {
                lastIndex = idx;
            }
        }

        @Override
        final boolean returnFalse(ServerTransaction txn) {
            updateLastIndex(txn);
            return super.returnFalse(txn);
        }

        @Override
        final void transferToExecutor(ServerTransaction txn) {
            updateLastIndex(txn);
            super.transferToExecutor(txn);
        }
    }

    class SizedOrderedBatch extends OrderedBatch {

        private int size;

        SizedOrderedBatch(final Key key) {
            super(key);
        }

        @Override
        public synchronized String toString() {
            String rv = "[batch=" + key;
            rv += " size=" + size;
            rv += " last=" + lastIndex;
            return rv + "] ";
        }

        @Override
        String print(Transaction txn) {
            String rv = "transaction [id=" + id(txn);
            rv += " size=" + decodeInt(batchSizeField, txn);
            rv += " index=" + decodeInt(batchIndexField, txn);
            return rv + "] ";
        }

        private StringBuilder remaining() {
            StringBuilder sb = new StringBuilder();
            sb.append(lastIndex + 1);
            // Lists the indexes still expected. For example, lastIndex 3 with size 5 gives "4 thru
            // 5", and lastIndex 4 gives "5".
            if (lastIndex + 1 < size) {
                sb.append(" thru ").append(size);
            }
            return sb;
        }

        @Override
        void incompleteBatchTimeout() {
            logger.warn(this + "Incomplete batch, timeout awaiting index(es): " + remaining());
        }

        @Override
        boolean batchComplete(ServerTransaction txn) {
            // Complete once the highest executed index reaches the size. For example, with size 3,
            // the batch completes after index 3 finishes with nothing waiting.
            return !expired && lastIndex >= size && waiting.isEmpty();
        }

        @Override
        boolean mustPend(ServerTransaction txn) {
            int sz = decodeInt(batchSizeField, txn);
            // Size only grows. A larger size after the first one is logged as inconsistent, and a
            // smaller one is ignored.
            if (sz > size) {
                if (size > 0) {
                    inconsistentBatchSize(txn);
                }
                size = sz;
            }
            return super.mustPend(txn);
        }

        @Override
        ServerTransaction next() {
            ServerTransaction rv = super.next();
            // Nothing is left to run, but indexes up to size are still missing. The timer then
            // either expires the batch or, if something arrived, submits it.
            if (rv == null && lastIndex < size) {
                // the batch is not complete yet; wait for the remaining indexes
                startTimer();
            }
            return rv;
        }
    }

    /**
     * Completion notification for a transaction's engine execution.
     */
    public static interface WhenEngineThreadDone {

        /**
         * Indicates the transaction has completed processing of the rules.
         */
        public void whenEngineThreadDone(ServerTransaction txn);
    }
}
