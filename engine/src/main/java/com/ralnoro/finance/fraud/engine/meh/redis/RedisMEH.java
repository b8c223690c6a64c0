/*
 * Keeps per-transaction segment state in Redis and loads it back into the transaction's segment
 * arrays. A Connection turns each keyed segment into a key and, optionally, deflates it. The key
 * holds the table-type letter, the segment index, a 16-bit tenant id and the key field bytes. The
 * value holds a layout version byte, the version field and the segment payload, also optionally
 * deflated. fetch and store pick pipelined or one-by-one Redis calls by comparing the number of
 * affected segments with a threshold. They retry a failed pass from the start, and after the last
 * attempt they call disable, which throws and starts a one-second ping probe that clears the
 * disabled state once Redis answers.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.ralnoro.finance.fraud.engine.StandaloneTransactionIdFactory;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Utf8;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class RedisMEH extends MEH<MEHConnection, MEHConfig> {
    /**
     * Byte 0 of every stored value after inflating. decodeVal throws an AssertionError on any
     * other value, so data stored under another layout can't be read.
     */
    static final byte VALUE_LAYOUT_VERSION = 1;
    /**
     * Each Connection builds its own Codec from these two configs in its constructor, so a change
     * made later only affects connections created after it.
     */
    final FlaterConfig keyDeflaterConfig = new FlaterConfig();
    final FlaterConfig valDeflaterConfig = new FlaterConfig();
    private boolean pipelineEnabled;
    /**
     * Pipelining is used only when the segment count is at least the threshold. With 2, a
     * transaction with one keyed segment goes synchronous and one with three uses the pipeline.
     */
    private int pipelineFetchThreshold = 2;
    private int pipelineStoreThreshold = 2;
    /**
     * The retry loops give up once the attempt index i reaches this value, so 3 allows four
     * attempts (i = 0..3) and 0 allows exactly one.
     */
    int maxAttempts = 3;
    protected final Logger logger = Logger.getLogger(getClass());
    final Redis redis;
    /**
     * Created lazily by the first disable call; its single thread runs the availability probe held
     * in scheduledFuture.
     */
    private ScheduledExecutorService maintenanceExecutor;
    private ScheduledFuture<?> scheduledFuture;

    @ConstructorProperties({"database", "redis"})
    public RedisMEH(final MEHDatabase database, Redis redis) {
        super(database, new MEHConfig(), new MEH.Stats());
        config.localCacheEnabled = false;
        config.localLockEnabled = false;
        config.sqlLockEnabled = false;
        this.redis = redis;
        // Starts from what the Redis client reports it supports; setPipeline can override it
        // afterwards.
        pipelineEnabled = redis.supportsPipeline();
    }

    @Override protected final MEHConnection createConnection() {
        return new Connection();
    }
    /**
     * Only the caller whose compareAndSet moves the reason from null logs the error and schedules
     * the probe, so concurrent failures during one outage start a single probe. Every caller,
     * including later ones, gets an exception carrying the first reason.
     */
    MEHConnectException disable(Throwable t) {
        String reason = disabledReason.get();
        if (reason == null) {
            if (disabledReason.compareAndSet(null, reason = "MEH unavailable: " + Throwables.getRootCause(t))) {
                logger.error(reason);
                if (maintenanceExecutor == null) {
                    NamedThreadFactory tf = new NamedThreadFactory("RedisMEH Availability Monitor", false);
                    maintenanceExecutor = Executors.newScheduledThreadPool(1, tf);
                }
                Runnable cmd = new Runnable() {
                    @Override public void run() {
                        try {
                            // Opens a fresh connection and does a ping round trip. While the
                            // reason is still set, a failure here cannot schedule a second probe,
                            // and the catch below keeps this schedule running.
                            test();
                            // This probe is cancelled before the reason is cleared, so a failure
                            // that disables the MEH again schedules a probe that this one cannot
                            // cancel; cancel(false) lets this run finish.
                            scheduledFuture.cancel(false);
                            scheduledFuture = null;
                            disabledReason.set(null);
                            logger.info("MEH access restored!");
                        } catch (RuntimeException e) {
                            String s = "MEH (still) unavailable: " + Throwables.getRootCause(e);
                            if (logger.isDebugEnabled())
                                logger.debug(s, e);
                            else
                                logger.warn(s);
                        }
                    }
                };
                // The first probe runs one second after the outage is detected and then every
                // second until one succeeds.
                long period = 1000;
                scheduledFuture = maintenanceExecutor.scheduleAtFixedRate(cmd, period, period, TimeUnit.MILLISECONDS);
            }
        }
        // Never returns normally; the return type lets callers write throw disable(e) so the
        // compiler sees the path end.
        throw new MEHConnectException(reason);
    }
    @Override
    public TransactionIdFactory getTransactionIdFactory() {
        return new StandaloneTransactionIdFactory();
    }

    @Override public TableStats[] fetchStats() {
        return null;
    }
    public FlaterConfig getKeyDeflaterConfig() {
        return keyDeflaterConfig;
    }
    public FlaterConfig getValueDeflaterConfig() {
        return valDeflaterConfig;
    }
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }
    public void setPipeline(boolean pipeline) {
        this.pipelineEnabled = pipeline;
    }
    public void setPipelineFetchThreshold(int pipelineFetchThreshold) {
        this.pipelineFetchThreshold = pipelineFetchThreshold;
    }
    public void setPipelineStoreThreshold(int pipelineStoreThreshold) {
        this.pipelineStoreThreshold = pipelineStoreThreshold;
    }
    /**
     * Uses a throwaway Connection, so the probe shares no buffers or key cache with connections in
     * use.
     */
    protected void test() {
        ((Connection) createConnection()).test();
    }

    /**
     * Growable scratch array. Only the first size bytes are meaningful; buf can be longer and is
     * never shrunk.
     */
    static class Buffer {
        byte[] buf = new byte[0];
        int size;
        byte[] buf() {
            return Arrays.copyOf(buf, size);
        }
        /**
         * Keeps the first size bytes when growing, e.g. length 10 with size 4 and len 16 gives a
         * new 16-byte array holding those 4 bytes. Callers holding the old array must re-read buf.
         */
        byte[] ensureCapacity(int len) {
            if (buf.length < len) {
                byte[] b = new byte[len];
                System.arraycopy(buf, 0, b, 0, size);
                buf = b;
            }
            return buf;
        }
    }

    /**
     * One reusable Deflater/Inflater pair per Connection, built with the same noWrap setting so
     * encode and decode match.
     */
    static class Codec {
        final boolean enabled;
        private final Inflater decoder;
        private final Deflater encoder;
        Codec(final FlaterConfig config) {
            this.encoder = new Deflater(config.encodeLevel, config.noWrap);
            encoder.setStrategy(config.encodeStrategy);
            this.decoder = new Inflater(config.noWrap);
            this.enabled = config.enabled;
        }
        /**
         * Inflates into work, growing by half plus one whenever the inflater is not finished.
         * Starting from the empty array the capacity goes 0, 1, 2, 4, 7, 11, and so on. work.buf
         * is re-read each pass because ensureCapacity may replace it.
         */
        void decode(byte[] b, Buffer work) throws DataFormatException {
            assert enabled;
            decoder.reset();
            // need to add an extra byte for decompression to work
            decoder.setInput(Arrays.copyOf(b, b.length + 1));
            work.size = 0;
            while (true) {
                byte[] buf = work.buf;
                work.size += decoder.inflate(buf, work.size, buf.length - work.size);
                if (decoder.finished()) {
                    break;
                }
                work.ensureCapacity(buf.length + (buf.length >> 1) + 1);
            }
        }
        /**
         * Always returns a new array trimmed to the output size, so the result stays valid after
         * buffer1 and buffer2 are reused. When disabled, the raw bytes are copied unchanged.
         */
        byte[] encode(final Buffer buf, Buffer work) {
            if (enabled) {
                encoder.reset();
                encoder.setInput(buf.buf, 0, buf.size);
                encoder.finish();
                // Output room starts at the input size and grows by half plus one whenever data
                // does not fit, for example when the input does not compress.
                work.ensureCapacity(buf.size);
                work.size = 0;
                while (true) {
                    work.size += encoder.deflate(work.buf, work.size, work.buf.length - work.size, Deflater.FULL_FLUSH);
                    if (encoder.finished()) {
                        break;
                    }
                    work.ensureCapacity(work.buf.length + (work.buf.length >> 1) + 1);
                }
                return Arrays.copyOf(work.buf, work.size);
            } else {
                return buf.buf();
            }
        }
    }

    /**
     * buffer1 holds raw key or value bytes and buffer2 holds codec output or the inflated value.
     * Both are overwritten by the next encodeKey, encodeVal or decodeVal, so results must be used
     * or copied first.
     */
    private class Connection extends MEHConnection {
        protected final Buffer buffer1 = new Buffer(), buffer2 = new Buffer();
        protected final Codec keyCodec, valCodec;
        /**
         * Encoded-key cache indexed by table index, then segment index, sized by each table's
         * segmentLimit. encodeKey fills it, and release or a fetch of a segment without a key
         * value clears an entry.
         */
        protected final byte[][][] keys;
        /**
         * Pipeline futures in request order; the finally blocks clear it so each attempt starts
         * empty.
         */
        private final FastList<Object> futures = new FastList<>(new Object[10]);
        Connection() {
            this.keyCodec = new Codec(keyDeflaterConfig);
            this.valCodec = new Codec(valDeflaterConfig);
            this.keys = new byte[database.tables.length][][];
            for (int e = keys.length, t = 0; t < e; ++t)
                this.keys[t] = new byte[database.tables[t].segmentLimit][];
        }
        /**
         * Writes "pong" under "ping" and reads it back. A different reply throws with the reply in
         * hex, and a connect failure disables the MEH.
         */
        void test() {
            try (Redis.SynchronousConnection c = redis.synchronousConnect()) {
                byte[] ping = "ping".getBytes(Utf8.charset);
                byte[] pong = "pong".getBytes(Utf8.charset);
                c.set(ping, pong);
                byte[] rv = (byte[]) c.get(ping);
                if (!Arrays.equals(pong, rv))
                    throw new RuntimeException(Utils.toHex(rv));
            } catch (Redis.ConnectException e) {
                throw disable(e);
            }
        }
        /**
         * A null value means the key is absent and leaves the segment unchanged. After inflating,
         * the bytes live in the reused buffer2, so len comes from buffer2.size rather than the
         * array length.
         */
        protected void decodeVal(ServerTransaction txn, MEHSegment seg, byte[] val) {
            if (val == null)
                return;
            byte[] decodedVal = val;
            int len = val.length;
            if (valCodec.enabled) {
                try {
                    valCodec.decode(val, this.buffer2);
                    decodedVal = buffer2.buf;
                    len = buffer2.size;
                } catch (DataFormatException e) {
                    // A value that fails to inflate is logged with its hex key and skipped; the
                    // transaction keeps its current segment content.
                    byte[] key = encodeKey(seg, txn);
                    logger.error(e + " for key " + print(key));
                    return;
                }
            }
            byte version = decodedVal[0];
            if (version == VALUE_LAYOUT_VERSION) {
                Field f = seg.versionField;
                f.setByteArray(txn, decodedVal, 1);
                // The payload starts right after the version byte and version field, e.g. at
                // offset 9 for an 8-byte version field.
                decodePayload(txn, seg, decodedVal, len, 1 + f.length);
            } else {
                throw new AssertionError("The Redis MEH has incompatible values, use flushall.");
            }
        }
        /**
         * Copies the payload into the segment after its header. For example, with headerLength 16,
         * a 116-byte array and a 150-byte payload: a type Z table gets a new 166-byte array and
         * its lengths set to 150. Any other table is cut to the 100 bytes that fit, with a
         * warning.
         */
        private void decodePayload(ServerTransaction txn, MEHSegment seg, byte[] decodedVal, int len, int offset) {
            byte[] buf = txn.getSegment(seg.type);
            assert buf != null : seg.type;
            int payloadLen = len - offset;
            int availLen = buf.length - seg.headerLength;
            if (availLen < payloadLen) {
                if (seg.table.type == MEHTable.Type.Z) {
                    byte[] n = new byte[seg.headerLength + payloadLen];
                    System.arraycopy(buf, 0, n, 0, seg.headerLength);
                    txn.addSegment(seg.type, n);
                    buf = n;
                    seg.variableDataLengthField.encodeLong(txn, payloadLen);
                } else {
                    logger.warn(seg.type + " content length (" + payloadLen + ") exceeds limit (" + availLen + "). The data is likely not compatible.");
                    payloadLen = availLen;
                }
            }
            System.arraycopy(decodedVal, offset, buf, seg.headerLength, payloadLen);
            if (seg.table.type == MEHTable.Type.Z)
                seg.contentLengthField.encodeLong(txn, payloadLen);
        }
        /**
         * The first call for a segment builds the raw key in buffer1 and encodes it. Later calls
         * reuse the cached bytes without re-reading the key field until release or a keyless fetch
         * clears the entry.
         */
        protected byte[] encodeKey(final MEHSegment seg, ServerTransaction txn) {
            byte[] rv = keys[seg.table.index][seg.index];
            if (rv == null) {
                encodeKey0(seg, txn);
                rv = keyCodec.encode(buffer1, buffer2);
                keys[seg.table.index][seg.index] = rv;
            }
            return rv;
        }
        /**
         * Layout: byte 0 is the first letter of the table type, byte 1 the segment index, bytes
         * 2-3 the tenant id big-endian, then the key field. Id 0x0102 gives 0x01 0x02; 65536 or
         * any negative id makes multiOrgId >> 16 non-zero and throws ConfigurationException.
         */
        void encodeKey0(final MEHSegment seg, ServerTransaction txn) {
            Field keyField = seg.mehKeyField;
            byte[] buf = buffer1.ensureCapacity(4 + keyField.length);
            buf[0] = (byte) seg.table.type.name().charAt(0);
            buf[1] = seg.index;
            int multiOrgId = txn.getTenantMultiOrg().id;
            if (multiOrgId >> 16 != 0)
                throw new ConfigurationException(txn.getTenantMultiOrg());
            buf[2] = (byte) (multiOrgId >> 8);
            buf[3] = (byte) multiOrgId;
            keyField.getByteArray(txn, buf, 4);
            buffer1.size = 4 + keyField.length;
        }
        /**
         * Writes the layout decodeVal reads: version byte, version field, then getLengthField
         * bytes of payload taken from after the segment header.
         */
        protected byte[] encodeVal(final MEHSegment seg, ServerTransaction txn) {
            buffer1.buf[0] = VALUE_LAYOUT_VERSION;
            buffer1.size = 1;
            seg.versionField.getByteArray(txn, buffer1.buf, 1);
            buffer1.size += seg.versionField.length;
            int len = seg.getLengthField.decodeInt(txn);
            buffer1.ensureCapacity(buffer1.size + len);
            byte[] b = txn.getSegment(seg.type);
            System.arraycopy(b, seg.headerLength, buffer1.buf, buffer1.size, len);
            buffer1.size += len;
            return valCodec.encode(buffer1, buffer2);
        }
        /**
         * Counts segments that have a key value to choose the mode. txn.meh is set only after the
         * fetch succeeds, so a fetch that throws leaves it unchanged.
         */
        @Override public final void fetch(ServerTransaction txn) {
            int fetchCnt = 0;
            for (MEHSegment[] tsegs : txn.getMEHSegments())
                for (MEHSegment seg : tsegs)
                    if (seg.hasKeyValue(txn))
                        ++fetchCnt;
            // Unlike store, a count of zero still goes through synchronousFetch, which opens a
            // connection.
            if (pipelineEnabled && fetchCnt >= pipelineFetchThreshold)
                pipelineFetch(txn);
            else
                synchronousFetch(txn);
            txn.meh = this;
        }
        @Override public MEH getMEH() {
            return RedisMEH.this;
        }
        /**
         * All gets are queued and flushed before any reply is awaited. The second pass walks the
         * segments in the same order, so the x-th future belongs to the x-th keyed segment;
         * hasKeyValue must answer the same in both passes.
         */
        private void pipelineFetch(ServerTransaction txn) {
            assert futures.size() == 0;
            for (int i = 0; ; ++i) {
                try (Redis.PipelineConnection c = redis.pipelineConnect()) {
                    for (MEHSegment[] tsegs : txn.getMEHSegments())
                        for (MEHSegment seg : tsegs)
                            if (seg.hasKeyValue(txn)) {
                                byte[] key = encodeKey(seg, txn);
                                futures.add(c.get(key));
                            } else
                                keys[seg.table.index][seg.index] = null;
                    c.flush();
                    // This loop body runs once; it only scopes the counter x.
                    for (int x = 0; ; ) {
                        for (MEHSegment[] tsegs : txn.getMEHSegments())
                            for (MEHSegment seg : tsegs)
                                if (seg.hasKeyValue(txn)) {
                                    byte[] val = (byte[]) c.await(futures.get(x++));
                                    decodeVal(txn, seg, val);
                                }
                        break;
                    }
                    break;
                } catch (RuntimeException |Redis.ConnectException e) {
                    if (logger.isDebugEnabled())
                        logger.debug(i + " pipelineFetch failed", e);
                    if (i >= maxAttempts)
                        throw disable(e);
                } finally {
                    futures.clear();
                }
            }
        }
        /**
         * Awaiting every queued del or set before break makes a failed reply count as a failed
         * attempt. A retry re-sends all operations from the first segment, including ones Redis
         * already applied.
         */
        private void pipelineStore(ServerTransaction txn) {
            int i;
            for (i = 0; ; ++i) {
                try (Redis.PipelineConnection c = redis.pipelineConnect()) {
                    for (MEHSegment[] tsegs : txn.getMEHSegments())
                        for (MEHSegment seg : tsegs)
                            if (seg.persistRequired(txn)) {
                                byte[] key = encodeKey(seg, txn);
                                if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE)
                                    futures.add(c.del(key));
                                else {
                                    assert seg.getPersistInd(txn).op != PersistInd.Op.NONE;
                                    futures.add(c.set(key, encodeVal(seg, txn)));
                                }
                            }
                    // Nothing is sent until flush, so every key and value is encoded before the
                    // first write.
                    c.flush();
                    for (int j = 0, je = futures.size(); j < je; ++j)
                        c.await(futures.get(j));
                    break;
                } catch (RuntimeException | Redis.ConnectException e) {
                    if (logger.isDebugEnabled())
                        logger.debug(i + " pipeline store failed", e);
                    if (i >= maxAttempts)
                        throw disable(e);
                } finally {
                    futures.clear();
                }
            }
        }
        protected String print(byte[] b) {
            return new String(Hex.encodeHex(b));
        }
        /**
         * Clearing the key cache makes the next transaction on this connection encode its keys
         * again.
         */
        @Override public void release() {
            super.release();
            for (byte[][] key : keys)
                Arrays.fill(key, null);
        }
        /**
         * Returns before opening any connection when no segment needs persisting.
         */
        @Override protected final void store(ServerTransaction txn) {
            int persistCnt = 0;
            for (MEHSegment[] tsegs : txn.getMEHSegments())
                for (MEHSegment seg : tsegs)
                    if (seg.persistRequired(txn))
                        ++persistCnt;
            if (persistCnt == 0)
                return;
            if (pipelineEnabled && persistCnt >= pipelineStoreThreshold)
                pipelineStore(txn);
            else
                synchronousStore(txn);
        }
        /**
         * One round trip per keyed segment over a single connection. A failure restarts from the
         * first segment.
         */
        private void synchronousFetch(ServerTransaction txn) {
            for (int i = 0; ; ++i) {
                try (Redis.SynchronousConnection cnxn = redis.synchronousConnect()) {
                    for (MEHSegment[] tsegs : txn.getMEHSegments())
                        for (MEHSegment seg : tsegs)
                            if (seg.hasKeyValue(txn)) {
                                byte[] key = encodeKey(seg, txn);
                                byte[] val = (byte[]) cnxn.get(key);
                                decodeVal(txn, seg, val);
                            }
                            else
                                keys[seg.table.index][seg.index] = null;
                    break;
                } catch (RuntimeException |Redis.ConnectException e) {
                    if (logger.isDebugEnabled())
                        logger.debug(i + " synchronousFetch() failed", e);
                    if (i >= maxAttempts)
                        throw disable(e);
                }
            }
        }
        /**
         * Issues one del or set per segment that needs persisting. A failure restarts from the
         * first segment, repeating writes that already succeeded.
         */
        private void synchronousStore(ServerTransaction txn) {
            int i;
            for (i = 0; ; ++i) {
                try (Redis.SynchronousConnection cnxn = redis.synchronousConnect()) {
                    for (MEHSegment[] tsegs : txn.getMEHSegments())
                        for (MEHSegment seg : tsegs)
                            if (seg.persistRequired(txn)) {
                                byte[] key = encodeKey(seg, txn);
                                if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE) {
                                    cnxn.del(key);
                                } else {
                                    assert seg.getPersistInd(txn).op != PersistInd.Op.NONE;
                                    cnxn.set(key, encodeVal(seg, txn));
                                }
                            }
                    break;
                } catch (RuntimeException |Redis.ConnectException e) {
                    if (logger.isDebugEnabled())
                        logger.debug(i + " synchronous store failure", e);
                    if (i >= maxAttempts)
                        throw disable(e);
                }
            }
        }
    }
}
