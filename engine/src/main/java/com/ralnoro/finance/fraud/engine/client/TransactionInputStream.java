/*
 * Reads encoded transaction messages one at a time, either from an in-memory byte array or from a
 * sequence of files read through memory-mapped windows of bufferSize bytes. On construction the
 * first bytes of the source are sniffed to choose a MessageCodec, which system properties may
 * override; that codec's API and encoding then configure every ClientTransaction the factory
 * produces. The byte-level InputStream methods delegate to the current DataInputStream, and the
 * codec reads through this object. next() decodes under a lock and, when a file runs out, closes
 * it and opens the next URL until none remain.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.FixedWidthTransactionCodec;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

/**
 * This class will read encoded Transaction messages and return transactions to the caller.
 * If this stream was created to handle multiple {@link URL}'s, this stream will sequentially
 * read each underlying file.
 * 
 */
public class TransactionInputStream extends InputStream {
    private static final Logger logger = Logger.getLogger(TransactionInputStream.class);    
    protected final URL[] urls;
    protected final int bufferSize;
    /**
     * Index into urls of the source now being read; only next() advances it.
     */
    private int currentURL;
    protected DataInputStream istream;
    protected final Factory<? extends com.ralnoro.finance.fraud.transaction.Transaction> transactionFactory;
    protected final Factory<? extends com.ralnoro.finance.fraud.transaction.TransactionContext> contextFactory;
    public final MessageCodec codec;
    /**
     * Set to true only by the byte-array constructor, whose stream type allows rewind().
     */
    protected boolean rewindEnabled = false;
    /**
     * One reusable transaction that skipTransactions decodes into and discards, so skipping
     * allocates nothing per record.
     */
    private final Transaction garbage;
    /**
     * Serialises next() so that decoding and switching to the next URL happen for one caller at a
     * time; the plain read methods do not take it.
     */
    private final Lock lock = new ReentrantLock();

    public TransactionInputStream(final URL[] deckURLs, final byte bytes[]) throws IOException {
        // bufferSize is -1 here because it is only used when opening files. rewindEnabled becomes
        // true only after the delegated constructor returns, so it is still false while the codec
        // is sniffed.
        this(deckURLs, -1, new RewindableDataInputStream(bytes));
        this.rewindEnabled = true;
    }

    private TransactionInputStream(final URL[] urls, final int bufferSize, DataInputStream istream) throws IOException {
        this.urls = urls;
        this.bufferSize = bufferSize;
        // istream must be assigned before constructCodec runs, because sniffing reads through this
        // object's read methods, which delegate to istream.
        this.istream = istream;

        // construct codec here since it is the only thing needed by ClientTransactions...
        this.codec = constructCodec();
        contextFactory = new TransactionContext.Factory();
        // Each transaction gets the codec's API/encoding and a fresh context, so codec must
        // already be assigned when the factory is first used.
        transactionFactory = new Factory<ClientTransaction>() {
            @Override
            public ClientTransaction next() {
                ClientTransaction transaction = new ClientTransaction(codec.apie);
                transaction.context = contextFactory.next();
                return transaction;
            }
        };
        // Created last because the factory depends on codec and contextFactory set just above.
        garbage = transactionFactory.next();
    }

    public TransactionInputStream(final URL url, final int bufferSize) throws IOException {
        this(new URL[] { url }, bufferSize);
    }

    public TransactionInputStream(final URL[] urls, final int bufferSize) throws IOException {
        // The first URL is opened eagerly so the codec can be sniffed from it; urls must hold at
        // least one element.
        this(urls, bufferSize, openStream(urls[0], bufferSize));
    }

    /**
     * A DataInputStream over an in-memory buffer that can be replayed from the start.
     */
    public static class RewindableDataInputStream extends DataInputStream {

        public RewindableDataInputStream(final byte buf[]) {
            super(new RewindableByteArrayInputStream(buf));
        }

        void rewind() {
            ((RewindableByteArrayInputStream)in).rewind();
        }
    }

    static class RewindableByteArrayInputStream extends ByteArrayInputStream {
        public RewindableByteArrayInputStream(final byte[] buf) {
            super(buf);
        }

        void rewind() {
            // Only the read position goes back to the start; any mark set earlier is kept.
            pos = 0;
        }
    }

    public boolean rewindSupported() {
        return rewindEnabled;
    }

    public void rewind() {
        if (this.rewindEnabled) {
            ((RewindableDataInputStream)this.istream).rewind();
        } else {
            // File-backed sources use plain DataInputStream over memory maps, so they cannot be
            // rewound this way.
            throw new UnsupportedOperationException("rewind not enabled for source stream of type " + this.istream.getClass().getName());
        }
    }

    @Override
    public int available() throws IOException {
        return this.istream.available();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.istream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.istream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return this.istream.skip(n);
    }

    @Override
    public void mark(int readlimit) {
        this.istream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        this.istream.reset();
    }

    @Override
    public boolean markSupported() {
        // Reports support regardless of source; both stream kinds used here (ByteArrayInputStream
        // and MemMapInputStream) implement mark and reset.
        return true;
    }

    public URL getCurrentURL() {
        return this.urls[this.currentURL];
    }

    /**
     * Sniffs the stream and determines the client transaction encoding and API.
     * <br/>
     * That is, read what can be read from the first transaction in the stream to determine
     * the encoding of the stream. This includes both the API version and the format; character, binary
     * or fixed-width encoding.
     *
     * <p/>
     * If the API version or encoding system property is set, the configured default replaces the
     * sniffed value. If the system property "record.length" is set, a fixed-width codec of that
     * length is used.
     */
    protected MessageCodec constructCodec() throws IOException {
        MessageCodec result = MessageCodec.sniff(this, MessageApiEncodingFactory.getDefault());
        // If either the API version or the encoding property was set explicitly, that part is
        // replaced by the configured default while the other keeps its sniffed value; e.g. with
        // only API_VERSION set, the API is MessageAPI.getDefault() and the encoding is the sniffed
        // one.
        if (!com.ralnoro.finance.fraud.transaction.SystemProperty.API_VERSION.isDefault
                || !com.ralnoro.finance.fraud.transaction.SystemProperty.ENCODING.isDefault) {
            final MessageAPI api = com.ralnoro.finance.fraud.transaction.SystemProperty.API_VERSION.isDefault ? result.apie.api : MessageAPI.getDefault();
            final Encoding enc = com.ralnoro.finance.fraud.transaction.SystemProperty.ENCODING.isDefault ? result.apie.encoding : Encoding.DEFAULT;
            final MessageApiEncoding apie = MessageApiEncodingFactory.getDefault().get(api, enc);
            if (apie != result.apie) {
                logger.warn("The first transaction's smh_msg_version field indicates " + result.apie + ", but " + apie + " is being used. " +
                    "Please correct/rewrite the smh_msg_version fields.");
            }
            // The sniffed transaction codec, character, binary or fixed-width, is kept; only the
            // API/encoding pairing changes.
            result = new MessageCodec(result.transactionCodec, apie);
        }
        final String rlen = System.getProperty("record.length");
        // A set record.length replaces the transaction codec with a fixed-width one of that length
        // but keeps the API/encoding chosen above; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (rlen != null) {
            logger.warn("WARNING!!! record.length=" + rlen);
            final int len = Integer.parseInt(rlen);
            final FixedWidthTransactionCodec fmt = new FixedWidthTransactionCodec(len);
            return new MessageCodec(fmt, result.apie);
        }
        return result;
    }

    @Nonnull
    public Transaction next() throws IOException {
        return next(0);
    }

    /**
     * <strong>Threading</strong><br/>
     * The method is completely thread-safe. Work can be shared by sharing the same underlying input stream.
     */
    @Nonnull
    public Transaction next(final int txnsToSkipAfter) throws IOException {
        // The transaction is allocated before taking the lock so callers do not queue on
        // allocation.
        final Transaction transaction = transactionFactory.next();
        this.lock.lock();
        try {
            while (true) {
                try {
                    // A false result and an EOFException are both treated as the current source
                    // being exhausted.
                    if (this.codec.decode(this, transaction)) {
                        try {
                            // Skipping after a successful decode lets callers sharing one stream
                            // take interleaved records, e.g. each of two callers passing 1.
                            skipTransactions(txnsToSkipAfter);
                        }
                        catch (EOFException e) {
                            // the source ran out while skipping; keep the decoded transaction
                        }

                        return transaction;
                    }
                }
                catch (EOFException e) {
                }
                // current source is exhausted; move on to the next URL
                if (this.urls == null || this.urls.length <= ++this.currentURL)
                    throw new EOFException();
                // The old stream is closed before the next one opens, so only one file mapping is
                // held at a time.
                this.istream.close();
                this.istream = openStream(this.urls[this.currentURL], this.bufferSize);
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Only URLs naming local files work, because the path comes from url.getFile(); bufSz becomes
     * the memory-map window size, and the File is used only to log the length.
     */
    private static DataInputStream openStream(final URL url, final int bufSz) throws IOException {
        final File file = new File(url.getFile());
        final InputStream is = new MemMapInputStream(url, bufSz);
        logger.info("'" + url + "' opened, " + file.length() + " bytes");
        return new DataInputStream(is);
    }

    @Override public void close() throws IOException {
        this.istream.close();
    }

    @Override public int read() throws IOException {
        return this.istream.read();
    }

    /**
     * Each skipped record is decoded into garbage; an EOFException from the source propagates to
     * the caller.
     */
    public void skipTransactions(final int count) throws IOException {
        for (int i = 0; i < count; i++)
            this.codec.decode(this, this.garbage);
    }

    /**
     * Reads a file through successive read-only memory maps of MEM_MAP_SIZE bytes instead of
     * mapping it whole. position is the absolute file offset; curMaxPosition is the absolute end
     * of the current window, which can lie past the file end for the last window.
     */
    static class MemMapInputStream extends java.io.InputStream {

        private final int MEM_MAP_SIZE;
        public FileChannel channel;
        private final long size;
        private long mark = -1, position = 0L, curMaxPosition;
        /**
         * prevBuf keeps the window just left so reset() can return to a mark one window back.
         */
        private ByteBuffer curBuf, prevBuf;
        private int readLimit;
        private final RandomAccessFile file;

        MemMapInputStream(final URL url, final int bufSz) throws IOException {
            MEM_MAP_SIZE = bufSz;
            curMaxPosition = MEM_MAP_SIZE;
            file = new RandomAccessFile(url.getFile(), "r");
            channel = file.getChannel();
            size = channel.size();
            // The first window is shorter than MEM_MAP_SIZE when the file is smaller.
            long mapSize = Math.min(channel.size(), MEM_MAP_SIZE);
            curBuf = channel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, mapSize);
        }

        @Override public long skip(final long n) throws IOException {
            if (n > MEM_MAP_SIZE) {
                throw new IllegalArgumentException("Can not skip:" + n + " more than:" + MEM_MAP_SIZE);
            }
            // Skips are limited to at most one window and may not pass the file end.
            long desiredPosition = position + n;
            if (desiredPosition > size) {
                throw new IllegalArgumentException("Can not skip pass the end of the file");
            }
            desiredPosition = Math.min(size, desiredPosition);
            int skip;
            // Crossing into the next window maps it and positions inside it; e.g. window 100,
            // position 90, n 30: desiredPosition 120, skip 20 in the newly mapped window
            // [100,200).
            if (desiredPosition >= curMaxPosition) {
                skip = (int)(desiredPosition - curMaxPosition);
                if (desiredPosition < size) { // if it equals, leave the file buffer there - it will move next read
                    getNextBuffer();
                }
            }
            else {
                skip = (int)n;
            }
            curBuf.position(curBuf.position() + skip);
            final long numSkipped = desiredPosition - position;
            position = desiredPosition;
            return numSkipped;
        }

        @Override public int available() {
            final long remaining = size - position;
            int result;
            // Remaining bytes are clamped to Integer.MAX_VALUE for files larger than 2 GiB;
            // returns 0 at end of file.
            if (remaining < Integer.MAX_VALUE) {
                result = (int)remaining;
            }
            else {
                result = Integer.MAX_VALUE;
            }
            return result;
        }

        @Override public int read() throws IOException {
            if (available() < 1) {
                return -1;
            }
            int value;
            if (position < curMaxPosition) {
                // Masking gives 0 to 255, keeping -1 free for end of stream.
                value = curBuf.get() & 0xFF;
            }
            else {
                // Reaching curMaxPosition means the current window is used up, so the next one is
                // mapped first.
                getNextBuffer();
                value = curBuf.get() & 0xFF;
            }
            position++;
            return value;
        }

        private void getNextBuffer() throws IOException {
            prevBuf = curBuf;
            // curMaxPosition advances by a full window even when the last map is shorter; e.g.
            // size 250, window 100: the third map covers [200,250) but curMaxPosition becomes 300.
            long mapSize = Math.min(size - curMaxPosition, MEM_MAP_SIZE);
            curBuf = channel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, curMaxPosition, mapSize);
            curMaxPosition += MEM_MAP_SIZE;
        }

        @Override public void mark(final int readlimit) {
            if (readLimit > MEM_MAP_SIZE) {
                throw new IllegalArgumentException("readLimit:" + readlimit + " cannot be greater than:" + MEM_MAP_SIZE);
            }
            // The buffer-relative mark lets reset() restore the exact byte inside the window; mark
            // records the absolute offset.
            curBuf.mark();
            this.readLimit = readlimit;
            mark = position;
        }

        @Override public boolean markSupported() {
            return true;
        }

        @Override public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override public int read(final byte[] b, final int off, final int len) throws IOException {
            // Returns -1 when either no bytes remain or len is 0.
            int numDesired = Math.min(len, available());
            if (numDesired == 0) {
                return -1;
            }

            // A call spans at most two windows: the rest of this one, then the next; e.g. window
            // 100, position 95, len 10 reads 5 here and 5 from the newly mapped window.
            int numInCurrentBuffer = (int)(curMaxPosition - position);
            int numAvailInCurrentBuffer = Math.min(numInCurrentBuffer, numDesired);
            curBuf.get(b, off, numAvailInCurrentBuffer);
            position += numAvailInCurrentBuffer;

            if (numDesired > numInCurrentBuffer) {
                getNextBuffer();
                int numToRead = numDesired - numInCurrentBuffer;
                curBuf.get(b, off + numAvailInCurrentBuffer, numToRead);
                position += numToRead;
            }
            return numDesired;
        }

        @Override public void reset() {
            if (position - mark > MEM_MAP_SIZE) {
                throw new IllegalArgumentException("Can't reset more than :" + MEM_MAP_SIZE);
            }

            // Mark exactly at the start of this window means mark() was called on the previous
            // buffer at its end, so the new buffer is rewound to 0.
            if (curMaxPosition - MEM_MAP_SIZE == mark) {
                curBuf.position(0);
            }
            else if (curMaxPosition - MEM_MAP_SIZE < mark) {
                curBuf.reset();
            }
            else {
                // Mark in the previous window: this buffer is reset to its start, prevBuf is
                // restored with its mark and curMaxPosition steps back one window; e.g. window
                // 100, mark 95, position 105 returns to prevBuf at 95 with curMaxPosition 100.
                curBuf.position(0);
                curBuf = prevBuf;
                curBuf.reset();
                curMaxPosition -= MEM_MAP_SIZE;
            }
            position = mark;
        }

        @Override public void close() {
            // Closing errors are ignored so that both the channel and the file are always
            // attempted.
            try {
                channel.close();
            }
            catch (Throwable e) {
            }

            try {
                file.close();
            }
            catch (IOException e) {
            }
        }
    }
}
