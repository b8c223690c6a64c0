/*
 * Decodes transactions from one or more transaction decks, given as file URLs or as a single
 * in-memory byte array. The codec is sniffed from the stream's own first bytes while the stream is
 * being built, and it later decodes by pulling bytes through the delegating read, skip, mark and
 * reset methods into the current DataInputStream. next() decodes into a new transaction. When a
 * source runs out, it closes that source and opens the next URL, throwing EOFException after the
 * last one. File sources are read through read-only memory-mapped windows of bufferSize bytes,
 * while a byte-array source can be rewound to its first byte.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.FixedWidthTransactionCodec;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SystemProperty;
import com.ralnoro.finance.fraud.transaction.Transaction;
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

/** this class is responsible for buffering transactions off a transaction deck
  * it understands multiple sources */
public class TransactionInputStream extends InputStream {
    private final static Logger logger = Logger.getLogger(TransactionInputStream.class);
    protected final URL[] urls;
    /** how much data to read at a time */
    protected final int bufferSize;
    private int currentURL;
    protected DataInputStream istream;
    protected final Factory<? extends Transaction> transactionFactory;
    /** the encoding/codec of the deck */
    public final MessageCodec codec;
    protected boolean rewindEnabled = false;
    private final Transaction garbage;

    /**
     * No file is mapped for a byte-array source, so bufferSize is -1. rewindEnabled is set only
     * after the delegated constructor returns, so it is still false while the codec is being
     * sniffed.
     */
    public TransactionInputStream(URL[] deckURLs, byte[] bytes)
        throws IOException
    {
        this(deckURLs, -1, new RewindableDataInputStream(bytes));
        rewindEnabled = true;
    }

    private TransactionInputStream(URL[] urls, int bufferSize, DataInputStream istream)
        throws IOException
    {
        this.urls = urls;
        this.bufferSize = bufferSize;
        // istream must be assigned before constructCodec runs, because sniffing reads through this
        // stream's delegating methods.
        this.istream = istream;
        this.codec = constructCodec();
        // Each transaction the factory makes is bound to the API and encoding the codec settled
        // on, so the codec has to exist before the factory is used.
        this.transactionFactory = new Factory<ClientTransaction>() {
          @Override public ClientTransaction next() {
            return new ClientTransaction(TransactionInputStream.this.codec.apie);
          }
        };
        // A single scratch transaction, made once, that skipTransactions decodes unwanted records
        // into and then throws away.
        garbage = transactionFactory.next();
    }

    public TransactionInputStream(URL url, int bufferSize) throws IOException {
        this(new URL[] { url }, bufferSize);
    }

    public TransactionInputStream(URL[] urls, int bufferSize) throws IOException {
        // The first URL is opened at once, so urls needs at least one entry; an empty array fails
        // with ArrayIndexOutOfBoundsException.
        this(urls, bufferSize, openStream(urls[0], bufferSize));
    }

    public static class RewindableDataInputStream extends DataInputStream {
      public RewindableDataInputStream(byte[] buf) {
        super(new RewindableByteArrayInputStream(buf));
      }
      /**
       * Only valid when the stream was built from a byte array; it sets the read position back to
       * 0 so decoding starts over from the first byte.
       */
      void rewind() {
       ((RewindableByteArrayInputStream)in).rewind();
      }
    }

    static class RewindableByteArrayInputStream extends ByteArrayInputStream {
      public RewindableByteArrayInputStream(byte[] buf) {
          super(buf);
      }
      void rewind() {
        pos = 0;
      }
    }

    public boolean rewindSupported() {
        return rewindEnabled;
    }

    /**
     * rewind works only for an instance built from a byte array; for file sources it throws
     * UnsupportedOperationException naming the stream class.
     */
    public void rewind() {
        if (rewindEnabled) {
            ((RewindableDataInputStream)istream).rewind();
        } else {
            throw new UnsupportedOperationException("rewind not enabled for source stream of type " + istream.getClass().getName());
        }
    }

    @Override public int available() throws IOException {
        return istream.available();
    }

    @Override public int read(byte[] b) throws IOException {
        return istream.read(b);
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        return istream.read(b, off, len);
    }

    @Override public long skip(long n) throws IOException {
        return istream.skip(n);
    }

    @Override public void mark(int readlimit) {
        istream.mark(readlimit);
    }

    @Override public void reset() throws IOException {
        istream.reset();
    }

    @Override public boolean markSupported() {
        return true;
    }

    public URL getCurrentURL() {
        return urls[currentURL];
    }

    /**
     * When neither system property is set, the sniffed codec is returned as is. When one is set,
     * its component comes from MessageAPI.getDefault() or Encoding.DEFAULT, and a component whose
     * property is unset keeps the sniffed value. Example: API_VERSION set and ENCODING unset gives
     * the default API with the sniffed encoding. A warning is logged when the result is a
     * different object from the sniffed one.
     */
    protected MessageCodec constructCodec() throws IOException {
        MessageCodec rv = MessageCodec.sniff(this, MessageApiEncodingFactory.getDefault());
        if(SystemProperty.API_VERSION.isDefault == false
        || SystemProperty.ENCODING.isDefault == false) {
            MessageAPI api
                = SystemProperty.API_VERSION.isDefault ?
                    rv.apie.api : MessageAPI.getDefault();
            Encoding encoding
                = SystemProperty.ENCODING.isDefault ?
                    rv.apie.encoding : Encoding.DEFAULT;
            MessageApiEncoding apie
                = MessageApiEncodingFactory.getDefault().get(api, encoding);
            if(apie != rv.apie) logger.warn(
                "The first transaction's smh_msg_version"
                + " field indicates " + rv.apie + ", but " + apie + " is being used. "
                + "Please correct/rewrite the smh_msg_version"
                + " fields.");
            rv = new MessageCodec(rv.transactionCodec, apie);
        }

        // A record.length property swaps in a fixed-width transaction codec of that many bytes and
        // keeps the chosen API and encoding; a non-numeric value throws NumberFormatException.
        String rlen = System.getProperty("record.length");
        if(rlen != null) {
            logger.warn("WARNING!!! record.length=" + rlen);
            final int len = Integer.parseInt(rlen);
            final FixedWidthTransactionCodec fmt = new FixedWidthTransactionCodec(len);
            return new MessageCodec(fmt, rv.apie);
        }

        return rv;
    }

    /**
     * Serializes next() so that concurrent callers cannot interleave decodes or switch sources in
     * the middle of a record.
     */
    final private Lock lock = new ReentrantLock();
    @Nonnull public Transaction next() throws IOException { return next(0); }
    /**
     * After a successful decode, the next txnsToSkipAfter transactions are read and discarded.
     * Example: next(2) returns record k and consumes k+1 and k+2, so the following call returns
     * k+3. Running out of data while skipping is ignored, so the decoded record is still returned.
     * A decode that returns false or hits end of file moves on to the next URL. With null urls, or
     * no URL left, EOFException is thrown.
     */
    @Nonnull public Transaction next(int txnsToSkipAfter) throws IOException {
        // Made before taking the lock; each call returns a distinct transaction object.
        Transaction t = transactionFactory.next();
        lock.lock();
        try {
            while(true) {
                try { if(codec.decode(this, t)) {
                    try { skipTransactions(txnsToSkipAfter); } catch(EOFException eof) { }
                    return t;
                } } catch(EOFException eof) { }
                if(urls == null || currentURL + 1 >= urls.length) {
                    throw new EOFException();
                }
                // The old source is closed before the next URL is opened, and the next one reuses
                // the same window size.
                istream.close();
                currentURL++;
                istream = openStream(urls[currentURL], bufferSize);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The path comes from url.getFile(), so only file-style URLs can be opened. The File object is
     * used only to log the length.
     */
    private static DataInputStream openStream(URL url, int bufSz) throws IOException {
        final File f = new File(url.getFile());
        InputStream is = new MemMapInputStream(url, bufSz);
        logger.info("'" + url + "' opened, " + f.length() + " bytes");
        return new DataInputStream(is);
    }

    @Override public void close() throws IOException {
        istream.close();
    }

    @Override public int read() throws IOException {
		return istream.read();
	}

    /**
     * Each skipped record is decoded into the shared scratch transaction and decode's result is
     * ignored. An EOFException from the codec propagates to the caller.
     */
    public void skipTransactions(int count) throws IOException {
        for(int i = 0; i < count; i++) {
            codec.decode(this, garbage);
        }
    }

    /**
     * position is the absolute file offset. curMaxPosition is the start of the current window plus
     * MEM_MAP_SIZE, even when the last window is mapped shorter. prevBuf keeps the previous window
     * so that reset can step back one window.
     */
    static class MemMapInputStream extends InputStream {
        private final int MEM_MAP_SIZE;
        public FileChannel channel;
        private final long size;
        private long mark = -1;
        private long position = 0;
        private long curMaxPosition;
        private ByteBuffer curBuf;
        private ByteBuffer prevBuf;
        private int readLimit;
        private final RandomAccessFile file;

  	    MemMapInputStream(URL url, int bufSz) throws IOException {
  	        MEM_MAP_SIZE = bufSz;
  	        curMaxPosition = MEM_MAP_SIZE;
  	        file = new RandomAccessFile(url.getFile(), "r");
            channel = file.getChannel();
            size = channel.size();
            // The first window covers at most the whole file. Example: a 10-byte file with bufSz
            // 4096 maps 10 bytes while curMaxPosition is 4096.
            final long mapSize = Math.min(channel.size(), MEM_MAP_SIZE);
            curBuf = channel.map(FileChannel.MapMode.READ_ONLY, 0, mapSize);
        }

        /**
         * A skip may move at most one window and may not pass the end of the file. Example with
         * windows of 100: at position 90, skipping 30 reaches 120, which is past 100, so the
         * window [100,200) is mapped and its buffer advances 20. Skipping 5 just advances the
         * current buffer by 5.
         */
        @Override public long skip(long n) throws IOException {
            if(n > MEM_MAP_SIZE) throw new IllegalArgumentException("Can not skip:" + n + " more than:" + MEM_MAP_SIZE);
            long desiredPosition = position + n;
            if(desiredPosition > size) throw new IllegalArgumentException("Can not skip pass the end of the file");
            desiredPosition = Math.min(size, desiredPosition);

            int skip;
            if(desiredPosition >= curMaxPosition) {
                skip = (int)(desiredPosition - curMaxPosition);
                if(desiredPosition < size) {
                    getNextBuffer();
                }
            }
            else {
                skip = (int)n;
            }
            curBuf.position(curBuf.position() + skip);
            long numSkipped = desiredPosition - position;
            position = desiredPosition;
            return numSkipped;
        }

        /**
         * Remaining bytes, capped at Integer.MAX_VALUE because a file may be longer than an int
         * can count.
         */
        @Override public int available() {
            int rv;
            long remaining = size - position;
            if(remaining < Integer.MAX_VALUE) rv = (int)remaining;
            else rv = Integer.MAX_VALUE;
            return rv;
        }

        /**
         * Reaching curMaxPosition means the current window is used up, so the next one is mapped
         * before the byte is taken.
         */
        @Override public int read() throws IOException {
            if(available() < 1) return -1;
            int rv;
            if(position < curMaxPosition) {
                rv = curBuf.get() & 0xff;
            }
            else {
                getNextBuffer();
                rv = curBuf.get() & 0xff;
            }
            position++;
            return rv;
        }

        /**
         * Maps the window that starts at curMaxPosition and moves curMaxPosition forward a full
         * MEM_MAP_SIZE, even when the window is short. Example: size 250 with windows of 100 maps
         * [200,250) as 50 bytes and sets curMaxPosition to 300.
         */
        private void getNextBuffer() throws IOException {
            prevBuf = curBuf;
            long mapSize = Math.min(size - curMaxPosition, MEM_MAP_SIZE);
            curBuf = channel.map(FileChannel.MapMode.READ_ONLY, curMaxPosition, mapSize);
            curMaxPosition += MEM_MAP_SIZE;
        }

        /**
         * Capping readlimit at one window keeps any later reset within the current or previous
         * window. The buffer mark is set in the current window and the absolute offset is kept in
         * mark.
         */
        @Override public void mark(int readlimit) {
            if(readlimit > MEM_MAP_SIZE) throw new IllegalArgumentException("readLimit:" + readlimit + " cannot be greater than:" + MEM_MAP_SIZE);
            curBuf.mark();
            readLimit = readlimit;
            mark = position;
        }

        @Override public boolean markSupported() {
            return true;
        }

        @Override public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * Returns -1 both at end of file and when len is 0. A read can span the rest of the
         * current window plus the next one. Example with windows of 100: at position 90 with len
         * 30, 10 bytes come from the current window, then the next window is mapped and 20 more
         * are read, ending at position 120.
         */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            final int numDesired = Math.min(len, available());
            if(numDesired == 0) return -1;
            final int numInCurrentBuffer = (int)(curMaxPosition - position);
            final int numAvailInCurrentBuffer = Math.min(numInCurrentBuffer, numDesired);
            curBuf.get(b, off, numAvailInCurrentBuffer);
            position += numAvailInCurrentBuffer;
            if(numDesired > numInCurrentBuffer) {
                getNextBuffer();
                final int numToRead = numDesired - numInCurrentBuffer;
                curBuf.get(b, off + numAvailInCurrentBuffer, numToRead);
                position += numToRead;
            }
            return numDesired;
        }

        /**
         * The branch depends on where mark lies against the current window's start, curMaxPosition
         * - MEM_MAP_SIZE. At the start, the buffer mark may belong to the previous window, so the
         * current buffer just goes to 0. Inside the window, the buffer's own mark is used. Before
         * it, the current buffer is rewound to 0, prevBuf is restored to its mark, and
         * curMaxPosition steps back. Example: mark 150, position 230, windows of 100.
         */
        @Override public void reset() {
            if(position - mark > MEM_MAP_SIZE) throw new IllegalArgumentException("Can't reset more than :" + MEM_MAP_SIZE);
            if(curMaxPosition - MEM_MAP_SIZE == mark) {
                curBuf.position(0);
            }
            else if(curMaxPosition - MEM_MAP_SIZE < mark) {
                curBuf.reset();
            }
            else {
                curBuf.position(0);
                curBuf = prevBuf;
                curBuf.reset();
                curMaxPosition -= MEM_MAP_SIZE;
            }
            position = mark;
        }

        /**
         * Close errors are ignored so that closing both the channel and the file is always
         * attempted.
         */
        @Override public void close() {
            try { channel.close(); } catch (Throwable t) { }
            try { file.close();    } catch (IOException e) { }
        }
    }
}
