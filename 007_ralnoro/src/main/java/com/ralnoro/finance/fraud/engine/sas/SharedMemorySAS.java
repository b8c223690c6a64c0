/*
 * Runs a pool of shared-memory channels to an external SAS process and routes transactions through
 * them. Starting creates one shared-memory buffer per channel from a counter of keys, launches the
 * process on the root buffer, waits for its metadata to build the message codec, then forks the
 * other channels from the root and queues them all. A single submit borrows any queued channel and
 * returns it afterwards, while submitAll must reach every channel once; during it, polls by other
 * threads put back channels it still needs. Some transactions instead run on the root alone, after
 * which the other channels are re-forked and the old ones closed. Shutdown collects and closes the
 * channels, then destroys the launched processes if every channel came back.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.sas.meta.SORMetadata;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SharedMemorySAS extends AbstractSAS {
    static final Logger logger = Logger.getLogger(SharedMemorySAS.class);
    
    /**
     * One codec instance is shared by every SharedMemorySAS and becomes each one's format; its
     * segment codec adjusts CQV segments to the length given by the SAS metadata.
     */
    private static final BufferTransactionCodec bufferTransactionCodec = new BufferTransactionCodec(new SasSegmentCodec());
    
    final TransactionCodec format;
    final SharedMemorySASConfig config;
    
    /**
     * Processes launched by this instance, destroyed by shutdown. A redeployed copy starts with an
     * empty set, so its shutdown does not destroy the previous instance's process.
     */
    private final ConcurrentSet<Process> processes;
    /**
     * Next shared memory key to try. It is shared with redeployed copies, so their buffers draw
     * keys from the same sequence.
     */
    private final AtomicLong keyCnt;
    /**
     * Idle channels; a channel is out of this queue while a submit or submitAll is using it.
     */
    BlockingQueue<OSEChannel> availableChannels;
    
    // Contains all current channels.
    final ConcurrentHashMap<OSEChannel, OSEChannel> validChannels = new ConcurrentHashMap<>();
    
    // Channels that MUST still be used for the current submitAll.
    final ConcurrentHashMap<OSEChannel, OSEChannel> desiredChannels  = new ConcurrentHashMap<>();
    
    /**
     * Together with submitAllInProcess, this lets AvailableChannels.poll tell the submitAll thread
     * apart from other threads.
     */
    private volatile Thread submitAllThread;
    protected volatile boolean submitAllInProcess = false;
    /**
     * Index 0 holds the root channel attached to the launched process and the rest are forked from
     * it; the length is config.startCount.
     */
    private SASSharedMemoryChannel[] channels;
    private SASMetadata metadata;
    MessageCodec codec;
    /**
     * Byte offset in the SMH segment of the one-byte response/request indicator, taken from the
     * metadata in startSAS.
     */
    private int smhRespReqOffset;
    public MEHDatabase database;
    private final ElapsedTimeStats channelContentionStat = new ElapsedTimeStats(OSEStats.WellKnownName.SAS_WAIT.name, "Elapsed wait times and error count waiting for an available SAS channel.");
    private SORMetadata sorMeta;
    
    public SharedMemorySAS() {
        config = new SharedMemorySASConfig();
        format = bufferTransactionCodec;
        // Placeholder until start(ctx) sets the configured first key.
        keyCnt = new AtomicLong(-1);
        processes = new ConcurrentSet<>();
    }

    /**
     * Used by redeploy: shares config, key counter, database, codec and SOR metadata, but gets its
     * own process set, channel queue and channel array, and launches its own SAS at once through
     * start(). metadata is not copied, so startSAS fills it fresh.
     */
    private SharedMemorySAS(SharedMemorySAS shmSAS) throws IOException {
        super(shmSAS);
        config = shmSAS.config;
        keyCnt = shmSAS.keyCnt;
        database = shmSAS.database;
        codec = shmSAS.codec;
        format = shmSAS.format;
        sorMeta = shmSAS.sorMeta;
        processes = new ConcurrentSet<>();
        availableChannels = new AvailableChannels();
        channels = new SASSharedMemoryChannel[config.startCount];
        start();
    }

    @Override
    public void accept(Stat.Visitor v) {
        v.visit(channelContentionStat);
    }
    
    public SharedMemorySASConfig getConfig() {
        return config;
    }

    @Override
    public SharedMemorySAS redeploy(DeploymentId deploymentId) throws IOException {
        // The deployment id is not used; the returned instance has already launched its SAS.
        return new SharedMemorySAS(this);
    }

    @Override
    public SASMetadata getSASMetadata() {
        // Only startSAS sets metadata, so before start or with a startCount of zero the assertion
        // fails when enabled, and null is returned otherwise.
        assert metadata != null;
        return metadata;
    }
    
    @Override
    public void start(ServerContext ctx) throws Exception {
        this.database = ctx.ose.meh.database;
        availableChannels = new AvailableChannels();
        channels = new SASSharedMemoryChannel[config.startCount];
        // Buffer keys are tried from the configured key upward.
        keyCnt.set(config.sharedMemoryKey);
        sorMeta = new SORMetadata(ctx.ose);
        // The SAS is launched and its channels queued before the superclass start runs.
        start();
        super.start(ctx);
    }
    
    private void start() throws IOException {
        long time = System.nanoTime();
        logger.debug("starting");
        // With a startCount of zero or less no process is launched and metadata stays null.
        if (config.startCount > 0) {
            if (config.loopback) {                
                throw new TransactionExecutionException("TODO");
            } else {
                startSAS();
            }
        }
        time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
        logger.info("started, elapsed=" + formatInterval(time));
    }
    
    /**
     * Example: 75250 ms gives min=1, sec=75, ms=250, then sec=15, printed as 01:15.250. Minutes
     * keep counting past 59 when assertions are off.
     */
    private static String formatInterval(long elapsedMillis) {
        TimeUnit millisTimeUnit = TimeUnit.MILLISECONDS;
        assert millisTimeUnit.toHours( elapsedMillis ) == 0;
        long min = millisTimeUnit.toMinutes( elapsedMillis );
        long sec = millisTimeUnit.toSeconds( elapsedMillis );
        long ms = elapsedMillis - TimeUnit.SECONDS.toMillis(sec);
        sec -= TimeUnit.MINUTES.toSeconds(min);

        return String.format("%02d:%02d.%03d", min, sec, ms);
    }

    OSEChannel channel() throws InterruptedException {
        try {
            // A zero-timeout poll comes first, so a borrow that finds a free channel is neither
            // timed nor counted in the contention stat.
            OSEChannel rv = availableChannels.poll(0, TimeUnit.NANOSECONDS);
            if (rv != null)
                return rv;
            long t = channelContentionStat.nanoTime();
            // Each retry inside AvailableChannels.poll may wait this full timeout again.
            rv = availableChannels.poll(config.awaitSASChannelNanos, TimeUnit.NANOSECONDS);
            if (rv == null) {
                // SASTimeoutException is unchecked, since this method declares only
                // InterruptedException, so the handler below records it.
                throw new SASTimeoutException(Utils.formatNanos(config.awaitSASChannelNanos) + " passed waiting for a SAS channel");
            }
            channelContentionStat.addElapsedTime(t);
            return rv;
        } catch (RuntimeException e) {
            channelContentionStat.error(e);
            throw e;
        } catch (Error e) {
            channelContentionStat.error(e);
            throw e;
        }
    }
    
    @Override
    public void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException {
        final byte[] smh = txn.getSegment(SegmentType.SMH);
        // The original indicator byte is saved so the transaction's SMH segment is left as it was
        // after the call.
        final byte prev = smh[smhRespReqOffset];
        // The channel is borrowed before the try, so if none is obtained the byte is unchanged and
        // nothing has to be returned.
        final OSEChannel ch = channel();
        try {
            // The byte sent is looked up in encodedRespReq by the action type's ordinal.
            smh[smhRespReqOffset] = encodedRespReq[type.ordinal()];
            ch.submit(new ScoreTask(this, txn));
        } finally {
            smh[smhRespReqOffset] = prev;
            // The channel goes back even if the task failed; add drops it if it is no longer
            // valid.
            availableChannels.add(ch);
        }
    }

    /**
     * Bounded queue with room for config.startCount channels, fair when config.fair is set, that
     * keeps validChannels in step with what it accepts.
     */
    class AvailableChannels extends ArrayBlockingQueue<OSEChannel> {
        private static final long serialVersionUID = 1L;

        AvailableChannels() {
            super(config.startCount, config.fair);
        }
        
        @Override
        public boolean add(OSEChannel ch) {
            if (ch.isValid()) {
                super.add(ch);
                validChannels.put(ch,ch);
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public OSEChannel poll(long timeout, TimeUnit unit) throws InterruptedException {
            while (true) {
                OSEChannel rv = super.poll(timeout, unit);
                if (rv == null) 
                    return null;
                
                // Don't allow a normal transaction to use a channel during a submitAll.
                // However if a submitAll has come and gone, channels will remain in the queue
                // so ignore all channels that are not marked valid.
                if (submitAllInProcess && desiredChannels.contains(rv) && Thread.currentThread() != submitAllThread) {
                    // Requeued through add, which re-registers it in validChannels; the loop then
                    // polls again.
                    add(rv);                    
                } else if (rv.isValid()) {
                    return rv;
                } else {
                    validChannels.remove(rv);
                    desiredChannels.remove(rv);
                }
            }            
        }
        
        @Override
        public boolean remove(Object ch) {
            // The maps are cleared first, so the channel leaves later submitAll snapshots even
            // when it was not queued.
            validChannels.remove(ch);
            desiredChannels.remove(ch);
            return super.remove(ch);
        }
    }
    
    class AllChannelIterator implements Iterable<OSEChannel> {
        /**
         * Snapshots every valid channel as still needed; it must be built while submitAllInProcess
         * is set, so other threads leave these channels alone.
         */
        AllChannelIterator() {
            assert submitAllInProcess;
            desiredChannels.clear();
            desiredChannels.putAll(validChannels);
        }
        
        @Override
        public Iterator<OSEChannel> iterator() {
            return new Iterator<OSEChannel>() {
                @Override
                public boolean hasNext() {
                    // The set shrinks as next hands channels out and as polls drop invalid ones.
                    return desiredChannels.size() > 0;
                }
            
                @Override
                public OSEChannel next() {
                    // Track the number of channel retrieval timeouts encountered inside next().
                    // After 5 timeouts we'll exit by rethrowing the SASTimeoutException.
                    int timeout = 0;
                    // Channels that are no longer desired go back to the pool. Null is returned if
                    // the set empties while waiting, so callers skip null.
                    while (desiredChannels.size() > 0) {
                        try {
                            OSEChannel ch = channel();
                            if (desiredChannels.remove(ch) == null) {
                                // Not one of the channels still needed; hand it back.
                                availableChannels.add(ch);
                            } else {
                                return ch;
                            }
                        } catch (SASTimeoutException e) {
                            // Five timeouts are tolerated and the sixth is rethrown; with a 1 s
                            // channel wait, a desired channel that never comes back ends iteration
                            // after at least six seconds.
                            if (++timeout > 5) {
                                throw e;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is logged and the loop keeps trying; it is not
                            // rethrown.
                            logger.warn("Unexpected exception while getting channel", e);
                        }
                    }
                    return null;
                }
                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
    
    Iterable<OSEChannel> getAllChannels() throws InterruptedException {
        // Each call takes a new snapshot of the valid channels.
        return new AllChannelIterator();
    }

    @Override
    public synchronized void submitAll(ServerTransaction txn) throws InterruptedException {
        try {
            // Keep normal submits from taking the channels still needed
            // by the submitAll task.
            submitAllInProcess = true;
            submitAllThread = Thread.currentThread();
            // The SOR metadata decides per transaction whether to run on the root and re-fork, or
            // to run on every channel.
            boolean fork = sorMeta.requiresForkSubmitAll(txn);
            if (fork)
                submitAllImplFork(txn);
            else
                submitAllImpl(txn);
        } finally {
            submitAllInProcess = false;
            submitAllThread = null;
        }
    }
    
    /**
     * Submit a task directly to each channel.
     * @throws InterruptedException
     */
    private void submitAllImpl(ServerTransaction txn) throws InterruptedException {
        // Indicates whether any problems where encountered while 
        // running the submitAll task on the SAS channels
        SubmitAllTaskException exceptionOccured = null;
        // Every desired channel is tried even after a failure, and the recorded exception is
        // passed to each task's getTaskException, whose result is kept. If the loop itself throws,
        // a recorded SubmitAllTaskException thrown from the finally takes its place.
        try {
            // Create an AllChannelIterator and iterate over its resulting Iterator
            Iterable<OSEChannel> iterable = getAllChannels();
            
            for (OSEChannel ch : iterable) {
                if (ch!=null) {
                    try {
                        SubmitAllTask task = new SubmitAllTask(this, txn);
                        // Each channel's run is bounded by config.submitAllTimeoutMillis.
                        ch.submit(task, config.submitAllTimeoutMillis);
                        exceptionOccured = task.getTaskException(exceptionOccured);                        
                    } catch (Throwable t) {
                        logger.warn("Unexpected error when submitting submitAll task", t); 
                        // Any throwable is replaced by a new SubmitAllTaskException, discarding
                        // what was recorded before.
                        exceptionOccured = new SubmitAllTaskException();
                    } finally {
                        // The channel returns to the pool whether or not its task succeeded.
                        availableChannels.add(ch);
                    }
                }
            }
        } finally {
            // After running the task on each channel, throw if any failure occurred.
            if (exceptionOccured != null)
                throw exceptionOccured;
        }
    }

    /**
     * Submit the task to the root channel only, then fork a new channel from the
     * root channel for each of the remaining buffers and retire the old channels.
     * On failure the new channels and buffers are released and the old channels
     * are kept.
     * @throws InterruptedException
     */
    private void submitAllImplFork(ServerTransaction txn) throws InterruptedException {
        // Indicates whether any problems where encountered while 
        // running the submitAll task or forking the channels
        SubmitAllTaskException exceptionOccured = null;
        try {
            // One new buffer per non-root channel, created before any channel is taken, so a key
            // shortage fails while the pool is untouched.
            SharedMemoryBuffer[] bufs = new SharedMemoryBuffer[channels.length-1];
            try {
                createBuffers(bufs);
            } 
            catch (com.ralnoro.finance.fraud.engine.client.ConfigurationException e) {
                // Clean up. 
                for (SharedMemoryBuffer buf : bufs) {
                    // Buffers created before the failure are released and the error rethrown.
                    if (buf != null)
                        buf.closeAndStuff();
                }
                throw e;
            }
            Set<OSEChannel> oldChannels = new HashSet<OSEChannel>();
            OSEChannel parentChannel = null;
            // The root is recognised by identity with channels[0] and runs the task; every other
            // channel is kept out of the pool, unclosed, until forking succeeds.
            for (OSEChannel ch : getAllChannels()) {
                if (ch!=null) {
                    try {
                        if (ch == channels[0]) {
                            parentChannel = ch;
                            SubmitAllTask task = new SubmitAllTask(this, txn);
                            ch.submit(task, config.submitAllTimeoutMillis);
                            exceptionOccured = task.getTaskException(exceptionOccured);
                        }
                        else {
                            oldChannels.add(ch);
                            // We don't close here in case we get an error reforking. Register 
                            // as an old channel and close after successfully forking.
                        }
                    } catch (Throwable t) {
                        logger.warn("Unexpected error when submitting submitAll task", t); 
                        exceptionOccured = new SubmitAllTaskException();
                    }
                }
            }
            // Forking happens only if the root task succeeded; otherwise the else branch frees the
            // buffers and restores the pool.
            if (exceptionOccured == null && parentChannel != null) {
                SASSharedMemoryChannel[] newChannels = new SASSharedMemoryChannel[bufs.length];
                
                try {
                    for (int i = 0; i < newChannels.length; i++) {
                        // Each new channel is forked from the root that just ran the task, on its
                        // own new buffer.
                        newChannels[i] = channels[0].forkNewChannel(bufs[i]);
                    }
                }
                catch (Throwable t) {
                    logger.warn("Unexpected error when forking submitAll task", t);
                    exceptionOccured = new SubmitAllTaskException();
                }
                finally {
                    if (exceptionOccured == null) {
                        for (int i = 0; i < newChannels.length; i++) {
                            // channels[0] keeps the root; slots 1 onward are replaced by the
                            // forked channels.
                            channels[i + 1] = newChannels[i];
                        }
                        // Every channel, root included, gets the current codec and goes back to
                        // the pool; the old channels are not queued, so the capacity of startCount
                        // is enough.
                        for (OSEChannel ch : channels) {
                            ch.codec = codec;
                            availableChannels.add(ch);
                        }
                        // Close old out of use channels.
                        for (OSEChannel ch : oldChannels) {
                            // The old channels are not in the queue, so this removes them from
                            // validChannels and desiredChannels before they are closed.
                            availableChannels.remove(ch);
                            ((SASSharedMemoryChannel)ch).close();
                        }
                    }
                    else {
                        // Otherwise we must clean up each newly created channel as well as each buffer. Do not
                        // close old channels.
                        for (SASSharedMemoryChannel ch : newChannels) {
                            // A failed fork keeps the previous channel set in use: the new
                            // channels and buffers are closed, and the root and old channels are
                            // requeued. Slots after the failing fork are still null.
                            if (ch!= null)
                                ch.close();
                        }
                        for (SharedMemoryBuffer buf : bufs) {
                            if (buf != null)
                                buf.closeAndStuff();
                        }
                        availableChannels.add(parentChannel);
                        for (OSEChannel ch : oldChannels) {
                            availableChannels.add(ch);
                        }
                    }
                }
            }
            else {
                // Clean up.
                for (SharedMemoryBuffer buf : bufs) {
                    // Nothing was forked, so every new buffer is released.
                    if (buf != null)
                        buf.closeAndStuff();
                }
                if (parentChannel != null) {
                    availableChannels.add(parentChannel);
                }
                else {
                    // Without a root there was nothing to fork from, which counts as a failure.
                    logger.warn("Could not find root channel, submitAll cannot be performed.");
                    exceptionOccured = new SubmitAllTaskException();
                }
                for (OSEChannel ch : oldChannels) {
                    availableChannels.add(ch);
                }
            }
        } finally {
            // Throw if any failure occurred while submitting or forking.
            if (exceptionOccured != null)
                throw exceptionOccured;
        }
    }
    
    /**
     * Restores the interrupt flag and turns the interrupt into an InterruptedIOException, which
     * fits startSAS's IOException clause.
     */
    private static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
    
    /**
     * Reads only bytes available without blocking, logs each chunk at fatal level decoded with the
     * platform default charset, then closes the stream.
     */
    private static void dumpInputStream(Process process) throws IOException {
        // SAS should have exited by now dump logs.
        InputStream is = process.getInputStream();
        int avail;
        while ((avail = is.available()) > 0) {
            byte[] bytes = new byte[avail];
            is.read(bytes);
            logger.fatal("\n" + new String(bytes));
        }
        is.close();
    }
    /**
     * Example: with keyCnt at 1000 and three retries, keys 1000, 1001 and 1002 are tried; if all
     * fail keyCnt is 1003 and the message shows 1000-1003. With zero retries it throws without
     * trying any key.
     */
    private void createBuffers(SharedMemoryBuffer[] bufs) {
        for (int i = 0; i < bufs.length; i++) {
            boolean createdShmBuffer = false;
            for (int j = 0; j < config.sharedMemoryKeyNumRetry; j++) {
                // getAndIncrement gives each attempt a distinct key, even across instances sharing
                // the counter; draws by another instance in between shift the reported range.
                final long shmKeyId = keyCnt.getAndIncrement();
                try {
                    bufs[i] = new SharedMemoryBuffer(shmKeyId);
                    createdShmBuffer = true;
                    break;
                } catch (ConfigurationException e) {
                    assert e != null;
                    if (logger.isDebugEnabled()) logger.debug("Shared memory key:" + shmKeyId + " is already in use");
                }
            }
            if (!createdShmBuffer) {
                final long endKey = keyCnt.get();
                final long beginKey = endKey - config.sharedMemoryKeyNumRetry;
                throw new ConfigurationException("Could not find unused shared memory key: " + beginKey + "-" + endKey);
            }
        }
    }

    private void startSAS() throws IOException {
        // One buffer per channel; bufs[0] becomes the root.
        final SharedMemoryBuffer[] bufs = new SharedMemoryBuffer[channels.length];
        boolean started = false;
        try {
            createBuffers(bufs);
            
            final SASProcessBuilder spb = config.processBuilder;
            
            
            Map<String, String> env = spb.getEnv();
            env.put("METHOD", "SHM");
            // Only the root buffer's key is passed; the other buffers are attached later by
            // forking.
            env.put("SHM_KEYS", "" + bufs[0].getKey());
            
            // Set the Encoding client-side
            env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName);
            
            // Set the log pattern client-side
            env.put("LOG_PATTERN", "%nrstr(" + config.processBuilder.getLogPattern() + ")");
            
            final SharedMemoryBuffer rootBuffer = bufs[0];
            // The root channel is created on its buffer before the process is launched.
            SASSharedMemoryChannel rootChannel = new SASSharedMemoryChannel(this, rootBuffer);
            final Process process = spb.getProcessBuilder(rootBuffer.getKey(), sorMeta).start();
            // Recorded so shutdown can destroy it.
            processes.add(process);
            
            // After the configured delay, exitValue throws IllegalThreadStateException while the
            // process is still running, which is the expected case; a returned exit code means SAS
            // ended early, so its output is logged and start fails.
            sleep(config.startSasExitValueCheckDelayMillis);
            try {
                int rc = process.exitValue();
                dumpInputStream(process);                
                throw new ConfigurationException("SAS exited, see the SAS log, rc=" + rc);
            } catch (IllegalThreadStateException e) {
                // The process is still running after the check delay.
            }
            
            // Set once per instance; a redeployed copy starts with it null.
            assert metadata == null;
            // Blocks on the root channel until SAS reports its metadata.
            metadata = rootChannel.waitForSAS();           
            codec = new MessageCodec(format, metadata.apie);
            // submit patches this offset, and the assertion checks the field is one byte long.
            smhRespReqOffset = metadata.apie.smh_resp_req.offset;
            assert codec.apie.smh_resp_req.length == 1;
            
            // The remaining channels are forked from the root channel.
            channels[0] = rootChannel;
            // With startCount 1 no channel is forked.
            for (int i = 1; i < channels.length; i++) {
                channels[i] = rootChannel.forkNewChannel(bufs[i]);
            }
            for (OSEChannel ch : channels) {
                ch.codec = codec;
                availableChannels.add(ch);
            }
            started = true;
        } finally {
            // started is set only after every channel is queued; on any earlier failure every
            // created buffer is released.
            if (!started) {
                // Clean up.
                for (SharedMemoryBuffer buf : bufs) {
                    if (buf != null)
                        buf.closeAndStuff();
                }
            }
        }       
    }
    
    /**
     * Closes queued channels, then every non-null entry of the channel array, without waiting for
     * borrowed channels.
     */
    private void shutdownNow() {
        OSEChannel ch;
        while ((ch = availableChannels.poll()) != null) {
            ch.close();
        }
        for (SASSharedMemoryChannel sasChannel : channels) {
            if (sasChannel != null) {
                sasChannel.close();
            }
        }
    }

    @Override
    public void shutdown() {
        if (channels != null) {
            int cnt = channels.length;
            while (cnt > 0) {
                try {
                    final OSEChannel ch = availableChannels.poll(config.awaitSASChannelNanos, TimeUnit.NANOSECONDS);
                    if (ch != null) {
                        ch.close();
                        cnt--;
                    } else {
                        shutdownNow();
                        return;
                    }
                } catch (InterruptedException e) {
                    shutdownNow();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } 
        // Reached when every channel was collected or no channel array exists.
        if (processes != null) {
            for (Process p : processes) {
                p.destroy();
            }
        }
    }
    
    static final class SasSegmentCodec extends SegmentCodec {
        @Override
        protected int decode(InputStream ch, Transaction txn, Segment seg, int segmentLength) throws IOException {
            // Adjust CQV segments whose length differs from the SAS metadata.
            SegmentType type = seg.type;
            if (type == SegmentType.CQV) {
                // The cast requires a ServerTransaction, whose SAS gives the expected CQV length.
                ServerTransaction stxn = (ServerTransaction) txn;
                int cqvLen = stxn.sas.getSASMetadata().cqvLength;
                // Shorter than expected: the declared bytes are decoded and the difference
                // skipped; declared 80 with cqvLen 100 decodes 80 and skips 20.
                if (segmentLength < cqvLen) {
                    int rv = super.decode(ch, txn, seg, segmentLength);
                    ch.skip(cqvLen - segmentLength);
                    return rv;
                } else if (segmentLength > cqvLen) {
                    int rv = super.decode(ch, txn, seg, cqvLen);
                    seg.getVariableLengthField().encodeLong(txn, cqvLen - seg.getInvariantLength());
                    return rv;
                }
            }
            return super.decode(ch, txn, seg, segmentLength);
        }        
    }
    
    private static final class BufferTransactionCodec extends TransactionCodec {
        BufferTransactionCodec(SegmentCodec segmentCodec) {
            super(segmentCodec);
        }

        @Override
        public boolean decode(Transaction txn, InputStream istream) throws IOException {
            // Returns true once all available input has been decoded.
            while (istream.available() > 0) {
                if (segmentCodec.decode(istream, txn) == 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
