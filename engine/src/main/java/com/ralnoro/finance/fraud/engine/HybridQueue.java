package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.action.SendToFileAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.util.FutureTasks;
import com.ralnoro.finance.fraud.engine.util.MemoryMapQueue;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.beans.ConstructorProperties;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * A blocking queue that moves overflow onto disk, this does not support most of
 * the traditional collection methods, just offer(), take(), size() and remove().
 */
public class HybridQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable>, Shutdownable, Stat.Visitable {

    private static final Logger logger = Logger.getLogger(HybridQueue.class);

    public final MemoryMapQueue disk;

    private final ArrayBlockingQueue<ServerTransaction> mem;

    private final AtomicLong rejectCount = new AtomicLong();

    /**
     * 32 KiB by default.
     */
    private int shutdownBufferSize = 32 * 1024;

    private final CountStatistic rejectCountStat;

    private final CountStatistic currentSizeStat;

    /** Start should purge the overflow on disk */
    private boolean purge;

    /** Sticky flag to send all new messages to disk. */
    private boolean usingDisk;
    
    private ReentrantLock lock;

    private Condition notEmpty;

    private Condition takeCondition;

    private volatile boolean takeEnabled;

    /**
     * @param arrayQueue
     * @param mmapQueue
     */
    @ConstructorProperties({ "arrayQueue", "mmapQueue" })
    public HybridQueue(ArrayBlockingQueue<ServerTransaction> arrayQueue, MemoryMapQueue mmapQueue) {
        this.disk = mmapQueue;
        this.mem = arrayQueue;

        // Non-fair unless setUseFairLock(true) replaces it before start().
        this.lock = new ReentrantLock(false);

        this.currentSizeStat = new CountStatistic(
                "Walk.Waiting",
                "The current size of the queue.",
                true, null) {

            @Override
            protected long value() {
                return HybridQueue.this.size();
            }
        };

        this.rejectCountStat = new CountStatistic(
                "Walk.Rejected",
                "The reject count due to queue full.",
                true, rejectCount);
    }

    @Override
    public boolean remove(Object o) {
        lock.lock();
        try {
            // Searches only the memory queue. A transaction already spilled to disk is not
            // removed, and false is returned.
            if (!mem.remove(o)) {
                return false;
            }
            return true;
        }
        finally {
            lock.unlock();
        }
    }
    
    /**
     * True will cause all messages in the persisted overflow on disk to be discarded at start,
     * false will keep them.
     */
    public void setPurge(boolean b) {
        this.purge = b;
    }

    
    /**
     * Enables or disables taking from the queue; enabling wakes up waiting takers.
     */
    public void enableTake(boolean b) {
        lock.lock();
        try {
            // Written under the lock and read by take() under the same lock. The conditions exist
            // only after start(), so this must not run before it.
            this.takeEnabled = b;
            if (b) {
                takeCondition.signalAll();
            }
        }
        finally {
            lock.unlock();
        }
    }
    
    /**
     * @param sz the buffer size for IO when storing or restoring in-memory transactions
     *        to/from disk at shutdown.
     */
    public void setShutdownBufferSize(int sz) {
        this.shutdownBufferSize = sz;
    }

    /**
     * to report current size (in memory and on disk) of the queue.
     */
    public CountStatistic getCurrentSizeStatistic() {
        return currentSizeStat;
    }

    /**
     * to report the number of rejects due to queue full.
     */
    public CountStatistic getRejectCountStatistic() {
        return rejectCountStat;
    }

    @Override
    public void accept(Stat.Visitor v) {
        v.visit(currentSizeStat);
        v.visit(rejectCountStat);
    }

    /**
     * @param b the fair property on the internal lock.
     */
    public void setUseFairLock(boolean b) {
        // Call before start() only. The conditions are created from whichever lock is in place at
        // start, and a later replacement would not guard them.
        if (lock.isFair() != b) {
            lock = new ReentrantLock(b);
        }
    }

    /**
     * Starts the queue and its disk overflow, once.
     * @throws Exception 
     */
    public synchronized void start(ServerContext ctx) throws Exception {

        // notEmpty doubles as the started flag, so a second call returns immediately.
        if (notEmpty != null) {
            // Already started
            return;
        }

        this.notEmpty = lock.newCondition();
        this.takeCondition = lock.newCondition();

        // Purging happens before disk.start(), so discarded entries are never loaded.
        if (purge) {
            disk.purge();
        }

        disk.start(ctx);

        // Important to check for prior state from last shutdown
        if (disk.size() > 0) {
            usingDisk = true; // Keep using disk until its drained
        }

    }

    /**
     * @see Shutdownable#shutdown()
     */
    @Override
    public void shutdown() {
        lock.lock();
        try {
            // Memory contents go to a separate file beside the disk queue before the disk is shut
            // down, then blocked threads are woken.
            if (!mem.isEmpty()) {
                storeInMemToDisk();
            }

            Services.shutdown(disk);

            takeCondition.signalAll(); // Wake up any waiting threads
            notEmpty.signalAll(); // Wake up any waiting threads
        }
        finally {
            lock.unlock();
        }
    }

    private File getInMemAtShutdownFile() {
        String nm = this.disk.getFileName() + ".inMemAtShutdown";
        return new File(this.disk.getDirectory(), nm);
    }


    /*
     * At shutdown, dump all of the transactions in the memory queue to disk, it
     * is assumed that the memory queue will be drained and empty when this
     * call returns.
     */
    private void storeInMemToDisk() {

        TransactionCodec codec = disk.getTransactionCodec();
        MessageContent content = disk.getMessageContent();

        File f = getInMemAtShutdownFile();
        // Removes any file left by an earlier shutdown, so the file holds only this run's
        // transactions.
        f.delete();
        
        SendToFileAction.BufferedFileOutputStream bos = null;
        try {
            bos = new SendToFileAction.BufferedFileOutputStream(f, this.shutdownBufferSize);

            int cnt = 0;
            while (true) {
                // Polling empties the memory queue. If an IOException occurs, the transactions not
                // yet polled stay in mem and their count is logged.
                ServerTransaction txn = mem.poll();
                if (txn == null) {
                    break;
                }

                codec.encode(bos, txn, content);
                cnt++;
            }

            logger.info(
                    cnt + " in-memory transactions persisted to " + f);
        }
        catch (IOException e) {
            logger.error(
                    mem.size() + " in-memory transactions discarded",
                    e);
        }
        finally {
            close(bos, logger);
        }

        assert mem.isEmpty() : mem.size();
    }
    
    /**
     * At startup, restore the in-memory transactions dumped to disk at shutdown.
     */
    public void restoreInMemFromDisk() {

        File f = getInMemAtShutdownFile();
        // No file means nothing was in memory at the last shutdown.
        if (!f.exists()) {
            return;
        }

        TransactionCodec codec = disk.getTransactionCodec();
        ServerTransaction txn;

        @SuppressWarnings("resource")
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(
                    new FileInputStream(f), this.shutdownBufferSize);

            while (true) {

                // Takes a fresh transaction each pass. decode() returning false at end of stream
                // ends the loop, leaving the last one unused.
                txn = disk.transactionFactory.next();
                if (!codec.decode(txn, bis)) {
                    break;
                }

                // Fails only when the memory capacity is smaller than at the last shutdown. The
                // file is then not deleted, so the transactions remain for a later start.
                if (!mem.offer(txn)) {
                    throw new ConfigurationException("The in-memory queue capacity is insufficient for holding all of " +
                                    "the transactions persisted at last shutdown, i.e. the capactiy was reduced " +
                                    "since last shutdown.");
                }
            }

        }
        catch (IOException e) {
            logger.error(
                    "An error occurred restoring transactions persisted at last shutdown. " +
                            mem.size() + " transactions were successfully restored, but" +
                    		" transactions may have been lost.",
                    e);
        }
        finally {
            close(bis, logger);
        }

        logger.info(
                mem.size() + " in-memory transactions restored from disk");

        // Deleted so the same transactions are not restored twice, including after a partial
        // restore that hit an IOException.
        f.delete();
    }
    
    /**
     * Accepts null and logs, rather than throws, a close failure.
     */
    public static void close(Closeable c, Logger logger) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                logger.warn("close() failed", e);
            }
        }
    }

    @Override
    public boolean offer(Runnable r) {
        
        // Executors wrap submitted tasks in a FutureTask, so the ServerTransaction inside is
        // unwrapped. Any other Runnable type throws ClassCastException.
        final ServerTransaction txn = r instanceof FutureTask
                ? (ServerTransaction) FutureTasks.findRealTask((FutureTask) r)
                : (ServerTransaction) r;
        
        try {
            lock.lockInterruptibly();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag and reports the offer as rejected.
            Thread.currentThread().interrupt();
            return false;
        }
        
        try {
            // Once we go to disk then stay on disk, skip the mem check.
            
            if (usingDisk) {
                return this.disk.offer(txn);
            }
            
            if (mem.offer(txn)) {
                return true;
            }
            else {
                usingDisk = true;
                return this.disk.offer(txn);
            }
        }
        finally {
            // As long as we try to insert then we should signal.
            notEmpty.signal();
            lock.unlock();
        }
    }

    @Override
    public ServerTransaction take() throws InterruptedException {
        
        lock.lockInterruptibly();
        try {
            while (true) {
                
                // Wait until the queue is enabled for taking
                if (!takeEnabled) {
                    // Blocks until enableTake(true) or shutdown() signals.
                    this.takeCondition.await();
                }
                
                // Remove the first from mem, otherwise next from disk,
                // otherwise wait
                
                // First ensure memory queue is always drained first
                
                ServerTransaction rv = mem.poll();
                if (rv != null) {
                    return rv;
                }
                
                // Next remove from disk
                
                rv = disk.poll();
                if (rv != null) {
                    return rv;
                }
                else if (usingDisk) {
                    usingDisk = false;
                }

                // Nothing to do, nap
                
                this.notEmpty.await();
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * the total count of both in-memory and in-disk transactions in the
     * BlockingQueue.
     */
    @Override
    public int size() {
        // Both sizes are read under the lock, so a move between them is not counted twice.
        lock.lock();
        try {
            return mem.size() + disk.size();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Not supported.
     */
    @Override
    public ServerTransaction poll() {
        throw new UnsupportedOperationException(); // Do not use
    }
    
    /**
     * Not supported.
     */
    @Override
    public ServerTransaction peek() {
        throw new UnsupportedOperationException(); // Do not use
    }

    /**
     * Not supported.
     */
    @Override
    public void put(Runnable e) throws InterruptedException {
        throw new UnsupportedOperationException(); // Do not use
    }

    /**
     * Not supported.
     */
    @Override
    public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException(); // Do not use
    }

    /**
     * Not supported.
     */
    @Override
    public ServerTransaction poll(long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException(); // Do not use
    }
    
    /**
     * Not supported.
     */
    @Override
    public int remainingCapacity() {
        throw new UnsupportedOperationException(); // Do not use
    }

    /**
     * Not supported.
     */
    @Override
    public int drainTo(Collection<? super Runnable> c) {
        throw new UnsupportedOperationException(); // Do not use
    }

    /**
     * Not supported.
     */
    @Override
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        throw new UnsupportedOperationException(); // Do not use
    }
    
    /**
     * Not supported.
     */
    @Override
    public Iterator<Runnable> iterator() {
        throw new UnsupportedOperationException(); // Do not use
    }
}
