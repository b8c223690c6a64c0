/*
 * Replays recorded transactions from one or more deck URLs into an Action across several worker
 * threads and gathers response-time statistics. A top-level instance's call() opens the
 * transaction stream, starts the action and builds one worker Pumper per thread. Each worker is an
 * anonymous subclass whose call() runs pump(), pulling from the same shared stream and feeding the
 * same action. The deck is replayed repetitionCount times, with the stream reopened and each
 * worker's statistics replaced between passes, while an optional PollStats task logs interval
 * figures at a fixed rate. The static terminate flag, set by terminate(), stops every sending
 * loop.
 */
package com.ralnoro.finance.fraud.engine.client.tools;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionInputStream;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Services;

import java.beans.ConstructorProperties;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Harness that transfers AIT records from a list of recorded AIT file(s) to an
 * action.
 */
public class Pumper implements Callable<ElapsedTimeStats> {
    final static Logger logger = Logger.getLogger(Pumper.class);

    public final PumperConfig config;

    /**
     * Index of this worker among the pool's threads; pump() requires it to lie between 0 and
     * threadCount-1 and uses it to hand out the remainder of the transaction limit.
     */
    int thread;

    /**
     * In a worker, that worker's own statistics; in the coordinating instance, the running total
     * of all workers' results across passes.
     */
    private ElapsedTimeStats stats;

    /**
     * The action that will get the client transactions.
     */
    public Action action;

    /**
     * One stream is shared by the coordinator and all its workers, and it is replaced on each new
     * pass.
     */
    private TransactionInputStream txnInputStream;

    /**
     * This worker's share of the transaction limit, recomputed at the start of each pump().
     */
    private long transactionLimit;

    /**
     * Whole deck file held in memory when preloading; once set, reopening the stream reuses it
     * instead of rereading the file.
     */
    private byte[] bytes;

    /**
     * Static, so one call to terminate() stops every Pumper; volatile so the send loops on other
     * threads see the change. Nothing in this class sets it back to false.
     */
    private static volatile boolean terminate = false;

    /**
     * Uses a default PumperConfig, no stream and thread index 0.
     */
    @ConstructorProperties("action")
    public Pumper(final Action action) {
        this.action = action;
        this.config = new PumperConfig();
    }

    public Pumper(final Action action, final PumperConfig config) {
        this(action, config, null, 0);
    }

    public Pumper(
            final Action action, final PumperConfig config,
            final TransactionInputStream txnInputStream, final int thread) {
        this.action = action;
        this.config = config;
        this.thread = thread;
        this.txnInputStream = txnInputStream;
    }

    public PumperConfig getConfig() {
        return this.config;
    }

    public void setConfig(final PumperConfig config) {
        assert config != null;

        // The config field is final, so this setter always throws after its argument check.
        throw new UnsupportedOperationException();
    }

    public static void terminate() {
        terminate = true;
    }

    /**
     * Reads the single deck file into bytes; does nothing when preloading is off or the bytes are
     * already loaded.
     */
    void loadBytes() throws IOException {
        if (this.bytes != null || !this.config.preload)
            return;

        // Only one deck can be preloaded, since the bytes come from deckURLs[0].
        if (this.config.deckURLs.length != 1)
            throw new ConfigurationException(
                    "preload cannot be used with multiple sources");

        final File file;
        try {
            file = new File(this.config.deckURLs[0].toURI());
        } catch (final URISyntaxException e) {
            throw new AssertionError(e);// cannot happen
        }

        final long fileLen = file.length();
        final int maxBytesLen = 2147483547;
        // This size check is what makes the int cast in the array allocation below hold.
        if (fileLen > maxBytesLen)
            throw new ConfigurationException(String.format(
                    "\"%s\" is too big to load to memory (%,d > %,d). "
                            + "Disable \"preload\" (performance will degrade).",
                    file, fileLen, maxBytesLen));

        // With recordLength 100, a 1,050-byte file is rejected while a 1,000-byte file passes; a
        // length of zero or less skips the check.
        if (this.config.recordLength > 0)
            if ((fileLen % this.config.recordLength) != 0)
                throw new ConfigurationException(file
                        + " doesn't look like a fixed record length file, "
                        + "its length (" + fileLen + ") is not a multiple of "
                        + "the record length (" + this.config.recordLength
                        + ")");

        final long startNanos = System.nanoTime();
        this.bytes = new byte[(int) fileLen];

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            is.read(this.bytes);
        } finally {
            if (is != null)
                is.close();
        }

        Pumper.logger.info(String.format("\"%s\" loaded in %,.1f seconds",
                file, (double) (System.nanoTime() - startNanos)
                        / TimeUnit.SECONDS.toNanos(1)));
    }

    /**
     * With preload on, loadBytes either leaves bytes set or throws, so the in-memory stream is
     * used; otherwise the deck is streamed with a buffer of deckBufferSize.
     */
    protected TransactionInputStream openStream() throws IOException {
        if (this.config.deckURLs.length == 0)
            throw new ConfigurationException("no deck specified");

        if (this.config.preload) {
            loadBytes();

            if (this.bytes != null)
                return new TransactionInputStream(this.config.deckURLs,
                        this.bytes);
        }
        return new TransactionInputStream(this.config.deckURLs,
                this.config.deckBufferSize);
    }

    /**
     * Sends up to cnt transactions, checking terminate before each one; an EOFException from the
     * stream ends the loop and propagates to pump(). Each transaction is timed from setStartTime()
     * and its parked nanoseconds are added to this worker's stats.
     */
    private void send(long cnt, final int span) throws IOException {
        while (!terminate && (cnt-- > 0)) {
            final ClientTransaction txn = (ClientTransaction) this.txnInputStream.next(span);
            txn.setStartTime();
            this.action.execute(txn);
            this.stats.addElapsedNanos(txn.getParkedNanos());
        }
    }

    /**
     * Validates the thread index, divides the overall transactionLimit among config.threadCount
     * workers, then sends the smaller of that share and deckLimit.
     */
    private ElapsedTimeStats pump() throws IOException {
        if (this.config.threadCount <= 0)
            throw new ConfigurationException(this.config.threadCount);
        if (this.thread < 0 || this.thread >= this.config.threadCount)
            throw new ConfigurationException(this.thread);

        this.transactionLimit = this.config.transactionLimit;
        // With a limit of 10 over 3 threads each gets 3 and the remainder 1 goes to thread 0,
        // giving 4, 3, 3. With a limit of 2 and threadCount 4, call() starts only 2 workers, and
        // threads 0 and 1 each get 1.
        if (this.config.threadCount > 1) {
            this.transactionLimit = this.transactionLimit
                    / this.config.threadCount;
            final long remainder = this.config.transactionLimit
                    % this.config.threadCount;
            if (this.thread < remainder) {
                this.transactionLimit++;
            }
        }
        // Subtracts what this worker has already recorded in its current stats.
        this.transactionLimit = this.transactionLimit - this.stats.count();

        try {
            final long limit = Math.min(this.transactionLimit,
                    this.config.deckLimit);
            send(limit, this.config.span);
        } catch (final EOFException e) {
            // Running out of deck is expected when no limit was set, so it is only logged when a
            // finite limit was given.
            if (this.config.transactionLimit != Long.MAX_VALUE)
                Pumper.logger
                        .info("End of file reached before the transaction limit.");
        }
        Pumper.logger.debug(this.stats.toJMX());
        return this.stats;
    }

    /**
     * Shuts down the action used by this {@code Pumper}.
     */
    public void shutdown() {
        Services.shutdown(this.action);
    }

    @Override
    public ElapsedTimeStats call() throws Exception {
        // Names the coordinating thread; worker threads get their names from the
        // NamedThreadFactory below.
        Thread.currentThread().setName(this.config.name);

        int repetitionCount = this.config.repetitionCount;

        // Zero or negative limits mean unlimited; the rewritten values go into the shared config
        // object that the workers then read.
        if (this.config.deckLimit <= 0)
            this.config.deckLimit = Long.MAX_VALUE;
        if (this.config.transactionLimit <= 0)
            this.config.transactionLimit = Long.MAX_VALUE;

        /*
         * Never start more threads than there are transactions.
         */
        int threadCnt = this.config.threadCount;
        if (this.config.transactionLimit < threadCnt)
            threadCnt = (int) this.config.transactionLimit;

        ExecutorService xqtrSvc = null;
        ExecutorCompletionService<ElapsedTimeStats> completionSvc = null;
        ScheduledExecutorService dumpStatSvc = null;
        Pumper pumperThreads[] = null;
        ElapsedTimeStats stats;

        this.txnInputStream = openStream();
        // The action is started once, with the codec of the first opened stream, before any worker
        // runs.
        this.action.start(new StartContext(txnInputStream.codec.apie));

        this.stats = new ElapsedTimeStats(this.config.name, "Response Times");

        // A cached pool adds threads as tasks arrive, so all threadCnt workers of a pass run at
        // the same time.
        xqtrSvc = Executors.newCachedThreadPool(new NamedThreadFactory(
                config.name, false));
        completionSvc = new ExecutorCompletionService<ElapsedTimeStats>(
                xqtrSvc);

        pumperThreads = new Pumper[threadCnt];

        for (int i = 0; i < threadCnt; i++) {
            // Workers share this instance's action, config and stream; overriding call() makes
            // them pump instead of coordinating.
            final Pumper thread = new Pumper(this.action, this.config,
                    this.txnInputStream, i) {

                @Override
                public ElapsedTimeStats call() throws IOException,
                        InterruptedException {
                    return super.pump();
                }
            };

            // Each thread keeps its own statistics.
            assert thread.stats == null;
            thread.stats = new ElapsedTimeStats(this.config.name,
                    "Response Times");

            pumperThreads[i] = thread;
        }

        // With no poller this is a private lock; otherwise it is the PollStats itself, whose
        // synchronized run() then cannot sum worker stats while they are being swapped below.
        Object pollStatsSynch = new Object();

        if (this.config.dumpStatIntervalSecs > 0) {
            dumpStatSvc = Executors.newScheduledThreadPool(1);
            final Runnable task = new PollStats(pumperThreads);
            pollStatsSynch = task;

            dumpStatSvc.scheduleAtFixedRate(task,
                    this.config.dumpStatIntervalSecs,
                    this.config.dumpStatIntervalSecs, TimeUnit.SECONDS);
        }

        boolean abnormalShutdown = false;
        try {
            //
            // Repeat loop.
            //

            while (repetitionCount-- > 0 && !terminate) {
                // Skips offset transactions at the start of every pass, including passes on a
                // reopened stream.
                this.txnInputStream.skipTransactions(this.config.offset);

                //
                // Start every pumper thread.
                //

                for (final Pumper pumper : pumperThreads)
                    completionSvc.submit(pumper);

                //
                // Get the results and add to total.
                //

                int startedThreads = threadCnt;
                while (startedThreads-- > 0) {
                    try {
                        // take() yields workers in completion order; a worker that threw is logged
                        // and marks the run abnormal, and its stats are not added to the total.
                        stats = completionSvc.take().get();
                        this.stats.add(stats);
                    } catch (final ExecutionException e) {
                        abnormalShutdown = true;
                        Pumper.logger.error(e, e);
                    }
                }

                // Between passes only: stop early if the workers already reached the overall
                // limit, otherwise reopen the deck and give every worker fresh stats.
                if (repetitionCount > 0) {
                    long cnt = 0;
                    for (final Pumper pumper : pumperThreads)
                        cnt += pumper.stats.count();

                    // If we have met our transaction count, bail.
                    if (cnt >= this.config.transactionLimit)
                        break;

                    // Reopening reuses preloaded bytes, since loadBytes returns early once they
                    // are set.
                    this.txnInputStream.close();
                    this.txnInputStream = openStream();

                    synchronized (pollStatsSynch) {
                        for (final Pumper pumper : pumperThreads) {
                            pumper.txnInputStream = this.txnInputStream;
                            pumper.stats = new ElapsedTimeStats(
                                    this.config.name, "Response Times");
                        }
                        // Tells the poller that worker stats restarted, so its running count keeps
                        // the transactions seen before the swap.
                        if (pollStatsSynch instanceof PollStats)
                            ((PollStats) pollStatsSynch).resetLast();
                    }
                }
            }
        } finally {
            // shutdownNow interrupts any workers still running after an error or an early break.
            xqtrSvc.shutdownNow();
            try {
                this.txnInputStream.close();
            } catch (final IOException e) {
                Pumper.logger.error(e, e);
            }
            if (dumpStatSvc != null)
                dumpStatSvc.shutdownNow();
        }

        // Prints where processing stopped (offset plus transactions done in the current pass over
        // the deck) so a later run can resume from there.
        if (abnormalShutdown || terminate) {
            // Sums the per-worker counts of the current pass only, then adds the configured
            // offset.
            long done = 0;
            for (final Pumper pumper : pumperThreads)
                done += pumper.stats.count();
            System.err.println("DECK=" + this.txnInputStream.getCurrentURL()
                    + " DECK_OFFSET=" + (done + this.config.offset));
        }

        Pumper.logger.info(this.stats.toJMX());
        return this.stats;
    }

    /**
     * Scheduled task that logs the cumulative transaction count, the overall TPS and the
     * statistics of the latest interval.
     */
    private static class PollStats implements Runnable {
        private final Pumper pumperThreads[];
        private final StringBuilder sb = new StringBuilder();
        private final long startTimeMilli;
        /**
         * Count carried over from before the last stats reset, added to the current total.
         */
        private long lastCount = 0;

        /**
         * Total at the previous poll, subtracted from the current total to get the interval
         * figures.
         */
        private ElapsedTimeStats last;

        PollStats(final Pumper pumperThreads[]) {
            this.pumperThreads = pumperThreads;
            this.last = new ElapsedTimeStats("Last", "Last");
            this.startTimeMilli = this.last.getStartMilliTime();
        }

        /**
         * Called by call() under this object's monitor when worker stats are replaced; keeps the
         * count from the last poll and restarts the baseline.
         */
        public void resetLast() {
            this.lastCount = this.last.count();
            this.last = new ElapsedTimeStats("Last", "Last");
        }

        @Override
        public synchronized void run() {
            try {
                run0();
            } catch (final RuntimeException e) {
                logger.error("", e);
                throw e;
            } catch (final Error e) {
                logger.error("", e);
                throw e;
            }
        }

        private void run0() {
            Thread.currentThread().setName("Interval Stats");

            final ElapsedTimeStats total = new ElapsedTimeStats("[Interval]",
                    "Response Times");
            for (final Pumper thread : this.pumperThreads)
                total.add(thread.stats);

            // Elapsed milliseconds between this poller's creation and the new total's start time.
            long tps = total.getStartMilliTime() - this.startTimeMilli;

            final ElapsedTimeStats interval = new ElapsedTimeStats(total);
            interval.remove(this.last);

            this.last = total;

            long cnt = total.count();
            cnt += this.lastCount;

            // For example, 5,000 transactions over 2,500 ms gives 5,000 × 1,000 / 2,500 = 2,000
            // TPS; with no elapsed time the raw difference, zero or less, is printed.
            if (tps > 0)
                tps = (cnt * TimeUnit.SECONDS.toMillis(1)) / tps;

            this.sb.setLength(0);
            this.sb.append(String.format(
                    "[Elapsed] %,6d transactions, %,5d TPS   %s", cnt, tps,
                    interval.toJMX().toString()));

            logger.info(this.sb);
        }
    }
}
