package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.ByteBufferInputStream;
import com.ralnoro.finance.fraud.engine.io.ByteBufferOutputStream;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.NoSuchSegmentException;
import com.ralnoro.finance.fraud.transaction.ProtocolException;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * A persisted queue based on memory mapped files.  The queue is circular over
 * up to <code>fileLimit</code> files of 2^(<code>fileBitLimit</code>) bytes
 * each; the head and tail addresses are kept in a separate ".queue" meta file.
 */
public class MemoryMapQueue extends OSEQueue<ServerTransaction>
	implements Shutdownable {

    private static final Logger logger =
	Logger.getLogger(MemoryMapQueue.class);

    /**
     * Written at the tail position when a record does not fit in the rest of a file; Codec.decode
     * treats it as the end of that file's data.
     */
    private static final long ENDSLICE = 4994004161353302853L; // "ENDSLICE" in ASCII

    private static void close(Closeable c)
    {
	if (c != null) {
	    try {
		c.close();
	    } catch (IOException x) {
		logger.warn("close() of " + c + " failed:", x);
	    }
	}
    }

    /**
     * Maps len bytes of f and creates the file at that length if it is empty. A file of any other
     * length is refused, since its addresses would not match the configured size. I/O failures
     * become AssertionError.
     */
    static MappedByteBuffer open(File f, long len, String mode,
	    MapMode mapMode)
    {
	MappedByteBuffer rv;
	RandomAccessFile raf;
	try {
	    raf = new RandomAccessFile(f, mode);
	} catch (final FileNotFoundException x) {
	    throw new AssertionError(x);
	}
	try {
	    final long flen = raf.length();
	    String created = " ";
	    if (flen == 0) {
		created = " created/";
		raf.setLength(len);
	    } else if (flen != len) {
		throw new ConfigurationException(
			"remove old queue files (bad length) e.g. " + f);
	    }
	    FileChannel ch = raf.getChannel();
	    try {
		// The mapping stays valid after the channel and file are closed below, so only the buffer
		// is kept.
		rv = ch.map(mapMode, 0, len);
		if (logger.isInfoEnabled()) {
		    logger.info(f + created + "mapped, " + len + " bytes, \""
			    + mode + "\"");
		}
	    } finally {
		ch.close();
	    }
	} catch (final IOException x) {
	    throw new AssertionError(x);
	} finally {
	    close(raf);
	}

	return rv;
    }

    /**
     * Live record count. It is not persisted; computeSize rebuilds it on start.
     */
    private final AtomicInteger size = new AtomicInteger();
    // bit count that defines a file's size, at most 30 (a mapped file holds < 2^31 bytes)
    private int fileBitLimit;
    private long fileLength;
    private int fileLimit = 1;
    private MessageContent messageContent = MessageContent.ALL;
    private final TransactionCodec transactionCodec =
	    new Codec(SegmentCodec.NAKED);
    private String filenameFormat;
    private String directory;
    private String fileName = "fileName";
    private String suffix = ".txn";
    private boolean fairLock;
    private boolean reserveStorage;
    private MessageApiEncoding messageApiEncoding;
    /**
     * Masks the low fileBitLimit bits of an address; for example, 30 bits gives 0x3FFFFFFF.
     */
    private long positionMask;
    /**
     * Head address at offset 0, tail at offset 8. Both 0 means empty; a head equal to a nonzero
     * tail means full.
     */
    private MappedByteBuffer metaBuffer; // stores 2 address longs
    private ReentrantLock headLock;
    private ReentrantLock tailLock;
    private Segment head;
    private Segment tail;
    private volatile long headAddr; // do not fetch twice within a lock
    private volatile long tailAddr; //  ..
    private volatile boolean running;
    private ByteBufferOutputStream outputStream;
    private ByteBufferInputStream inputStream;
    public Factory<ServerTransaction> transactionFactory;

    /**
     * Default constructor resulting in a 1GB file limit.
     */
    public MemoryMapQueue()
    {
	filenameFormat = "%s-%04d%s";
	directory = System.getProperty("java.io.tmpdir");
	setFileBitLimit(30); // default is a 1Gbyte file size limit
    }

    /**
     * Set this to true to immediately allocate all file space according to the
     * queue file configuration where each queue file uses
     * 2^(<code>fileBitLimit</code>) bytes.
     *
     * @param reserve A value of true will reserve all storage.  The default value
     * is false.
     */
    public void setReserveStorage(boolean reserve)
    {
	this.reserveStorage = reserve;
    }

    /**
     * @return the queue file index portion of the composite address
     */
    private int addrToFile(long addr)
    {
	// An address is fileIndex << fileBitLimit | position. With 30 bits, file 2 at position 100 is
	// 2147483748, which splits back into file 2 and position 100.
	return (int) (addr >> fileBitLimit);
    }

    /**
     * @return the postion index portion of the composite address
     */
    private int addrToPosition(long addr)
    {
	return (int) (addr & positionMask);
    }

    /**
     * @return queue file.position
     */
    private String addrToString(long addr)
    {
	return addrToFile(addr) + "." + addrToPosition((addr));
    }


    /**
     * @return the number of valid records found in the database.  Care must be
     * taken to invoke this only when the queue isn't running.
     */
    public int computeSize() throws IOException
    {
	// a codec that merely skips the segments instead of parsing them
	SegmentCodec sf = new SegmentCodec() {
	    @Override
	    protected int decode(InputStream ch, Transaction txn,
		    com.ralnoro.finance.fraud.transaction.Segment seg, int rlen)
		    throws IOException
	    {
		ch.skip(rlen);
		return rlen;
	    }
	};
	// Counts records file by file from the stored head until the head reaches the tail. This moves
	// head and inputStream as it goes; both are restored from the meta buffer at the end.
	TransactionCodec mf = new Codec(sf);
	logger.debug("counting records...");
	Transaction txn = new Transaction(messageApiEncoding);
	txn.context = new TransactionContext();
	int rv = count(mf, txn);
	while (headAddr != tailAddr) {
	    int hidx = addrToFile(headAddr);
	    int nidx = nextFileIndex(hidx);
	    // With a single file, the same buffer is rewound instead of remapped.
	    if (nidx == hidx) {
		head.buffer.position(0); // wrap in to headBuffer
	    } else {
		head = new Segment(nidx, "r", MapMode.READ_ONLY);
		inputStream = new ByteBufferInputStream(head.buffer);
	    }
	    headAddr = head.addr();
	    rv += count(mf, txn);
	}
	// when head catches up to tail read meta buffer and start at headAddr
	logger.info(rv + " records found");
	// Counting moved the head, so the persisted head is reread and polling starts at the first
	// unread record.
	headAddr = metaBuffer.getLong(0);
	head = new Segment(addrToFile(headAddr), "r", MapMode.READ_ONLY);
	head.buffer.position(addrToPosition(headAddr));
	inputStream = new ByteBufferInputStream(head.buffer);
	return rv;
    }

    /**
     * Reads one record: an SMH segment followed by further segments up to the next SMH.
     */
    private static class Codec extends TransactionCodec {
	protected Codec(SegmentCodec segmentCodec)
	{
	    super(segmentCodec);
	}

	/* Returns false at the end of the data or at an ENDSLICE marker.
	 */
	@Override
	public boolean decode(Transaction txn, InputStream istream)
		throws IOException
	{
	    if (istream.available() == 0) {
		return false;
	    }
	    MessageApiEncoding apie = txn.getMessageApiEncoding();
	    com.ralnoro.finance.fraud.transaction.Segment seg;
	    com.ralnoro.finance.fraud.transaction.Segment smh =
		    apie.api.getSegment(SegmentType.SMH);
	    try {
		seg = apie.peekSegment(istream, 0);
	    } catch (NoSuchSegmentException x) {
		if (x.segmentId == ENDSLICE) {
		    return false;
		}
		throw x;
	    } catch (EOFException x) {
		return false;
	    }
	    // Every record must begin with SMH; anything else means reading is out of step with the
	    // data.
	    if (seg != smh) {
		throw new ProtocolException("expecting SMH, found: " + seg
			+ " avail=" + istream.available());
	    }
	    // Once a record has started, it ends successfully at end of data, at ENDSLICE, at the next
	    // SMH, or when a segment decode returns 0.
	    while (true) {
		if (segmentCodec.decode(istream, txn) == 0) {
		    return true;
		}
		if (istream.available() == 0) {
		    return true;
		}
		try {
		    if (apie.peekSegment(istream, 0) == smh) {
			return true;
		    }
		} catch (NoSuchSegmentException x) {
		    if (x.segmentId == ENDSLICE) {
			return true;
		    } else {
			throw x;
		    }
		} catch (EOFException x) {
		    return true;
		}
	    }
	}
    }

    /**
     * Counts records from the current head position and leaves headAddr where reading stopped.
     * Reading is cut at the tail only when head and tail share a file and the head is behind.
     */
    private int count(TransactionCodec mf, Transaction txn) throws IOException
    {
	if (addrToFile(headAddr) == addrToFile(tailAddr) &&
		headAddr < tailAddr) {
	    // take the limit approach and let count decode fail
	    head.buffer.limit(addrToPosition(tailAddr));
	}
	int rv = 0;
	while (mf.decode(txn, inputStream)) {
	    rv += 1;
	}
	headAddr = head.addr();
	return rv;
    }

    /**
     * @return the name of the directory where queue files are stored
     * @see #setDirectory(String)
     */
    public String getDirectory()
    {
	return directory;
    }

    private File getFile(int idx)
    {
	// With the default format, name "fileName", index 3 and suffix ".txn" give
	// "fileName-0003.txn".
	String s = String.format(filenameFormat, fileName, idx, suffix);
	return new File(directory, s);
    }

    /**
     * @return the name without directory nor any other decorations such as
     * index or suffix
     * @see #setFileName(String)
     */
    public String getFileName()
    {
	return fileName;
    }

    /**
     * @return the message content that will be stored when transactions are
     * transferred to the queue
     * @see #setContent(MessageContent)
     */
    public MessageContent getMessageContent()
    {
	return messageContent;
    }

    /**
     * @return the transaction codec used to store & retrieve objects from the
     * queue
     */
    public TransactionCodec getTransactionCodec()
    {
	return transactionCodec;
    }

    private int nextFileIndex(int f)
    {
	// Wraps to 0 after fileLimit - 1. With one file it always returns 0; callers see the same
	// index and rewind instead of remapping.
	int rv = f + 1;
	return (rv >= fileLimit ? 0 : rv);
    }

    /**
     * Insertion at the tail of the queue.  The queue automatically wraps
     * around at the end of the available buffered files, all of which are
     * memory mapped to avoid moving data around.
     *
     * @return <code>true</code> if the element was inserted
     */
    @Override
    public boolean offer(ServerTransaction txn)
    {
	// Only tailLock is taken here, so offers run alongside polls and read the head only through
	// the volatile headAddr.
	tailLock.lock();
	try {
	    long h = headAddr;
	    long t = tailAddr;
	    if (logger.isTraceEnabled()) {
		logger.trace("OFFER " + toString(h, t));
	    }
	    // A head equal to a nonzero tail means the tail has caught up with the head, so the queue
	    // is full. Equal at 0 means empty, because setHead resets both addresses to 0.
	    if (h == t && h != 0) {
		return false;
	    }
	    int tpos = addrToPosition(t);
	    assert tpos == tail.buffer.position() :
		"tailAddr is out-of-sync with the tail buffer position";
	    int tidx = addrToFile(t);
	    int hidx = addrToFile(h);
	    int limit;
	    // When the unread head lies ahead in the same file, writing must stop there.
	    if (h > t && hidx == tidx) {
		limit = addrToPosition(h);
	    } else {
		limit = tail.buffer.capacity();
	    }
	    tail.buffer.limit(limit);
	    try {
		transactionCodec.encode(outputStream, txn, messageContent);
	    } catch (BufferOverflowException x) {
		// Drops any partial record and marks the end of this file's data.
		tail.buffer.position(tpos);
		try {
		    tail.buffer.putLong(tpos, ENDSLICE); // close the slice
		} catch (IndexOutOfBoundsException ignore) {
		    // not enough space to write ENDSLICE, not a problem
		}
		// The head, not the end of the file, stopped the write, so the queue is full.
		if (limit != tail.buffer.capacity()) {
		    return false; // limited by next unread head
		}
		// check if next file holds no unread blocks
		int nidx = nextFileIndex(tidx);
		// A head at the start of the next file means that file is still entirely unread.
		if (nidx == hidx && addrToPosition(h) == 0) {
		    return false;
		}
		// change buffers
		if (nidx == tidx) {
		    tail.buffer.position(0);
		} else {
		    tail = new Segment(nidx, "rw", MapMode.READ_WRITE);
		    outputStream = new ByteBufferOutputStream(tail.buffer);
		}
		// The next file may hold the head further on; writes there must stop at it.
		limit = nidx == hidx ? addrToPosition(h) :
			tail.buffer.capacity();
		tail.buffer.limit(limit);
		try {
		    transactionCodec.encode(outputStream, txn, messageContent);
		} catch (BufferOverflowException x2) {
		    assert nidx == hidx : "a file can't hold one transaction?!";
		    return false;
		}
	    }
	    // Size is raised before the tail is published, so a poll that sees the record never drives
	    // size below zero.
	    size.incrementAndGet();
	    setTail();
	    return true;
	} catch (IOException x) {
	    throw new AssertionError(x);
	} finally {
	    tailLock.unlock();
	}
    }

    /**
     * The best choice for this <code>OSEQueue</code> implementation.
     *
     * @return <code>null</code> when the queue is empty
     */
    public @CheckForNull ServerTransaction poll()
    {
	// Before start or after shutdown, poll returns null without touching the buffers.
	if (!running) {
	    return null;
	}
	headLock.lock();
	try {
	    long h = headAddr;
	    long t = tailAddr;
	    if (logger.isTraceEnabled()) {
		logger.trace("POLL  " + toString(h, t));
	    }
	    assert addrToPosition(h) == head.buffer.position();
	    // Only 0/0 means empty, because setHead resets a drained queue to that state.
	    if (h == t && h == 0) {
		return null; // the queue is empty
	    }
	    int limit; // limit to valid region only
	    // The head is behind the tail in the same file, so reading stops at the tail.
	    if (h < t && addrToFile(h) == addrToFile(t)) {
		limit = addrToPosition(t);
	    } else {
		limit = head.buffer.capacity();
	    }
	    head.buffer.limit(limit);
	    ServerTransaction txn = transactionFactory.next();
	    // False means this file's data has ended (limit, ENDSLICE or end of buffer), so the head
	    // moves to the start of the next file.
	    if (!transactionCodec.decode(txn, inputStream)) { //at limit?
		int hidx = addrToFile(h);
		int nidx = nextFileIndex(hidx);
		if (nidx == hidx) {
		    head.buffer.position(0); // wrap to start buffer
		} else {
		    head = new Segment(nidx, "r", MapMode.READ_ONLY);
		    inputStream = new ByteBufferInputStream(head.buffer);
		}
		setHead();
		// nothing decoded: retry from the next file
		if (!txn.hasSegment(SegmentType.SMH)) {
		    // headLock is reentrant, so the nested call relocks it.
		    return poll();
		}
		size.decrementAndGet();
		return txn;
	    }
	    size.decrementAndGet();
	    setHead();
	    return txn;
	} catch (IOException x) {
	    throw new AssertionError(x);
	} finally {
	    headLock.unlock();
	}
    }

    /**
     * @param mc the message content that will be stored when transactions are
     * transferred to queue files
     */
    public void setContent(MessageContent mc)
    {
	this.messageContent = mc;
    }

    /**
     * @param s the directory where queue files will be stored.  Providing an
     * empty or <code>null</code> <code>String</code> will default to the
     * directory defined by the system property java.io.tmpdir
     */
    public void setDirectory(String s)
    {
	if (s == null || s.isEmpty()) {
	    s = System.getProperty("java.io.tmpdir");
	}
	directory = s;
    }

    /**
     * @param fair if set to true, queued threads will be blocked in FIFO order
     * for insertion into the queue, at some cost in performance.
     */
    public void setFairLock(boolean fair)
    {
	this.fairLock = fair;
    }

    /**
     * Configures the maximum size of a queue file (buffer).  Each file
     * contains up to the number of bytes in 2^(<code>limit</code>).  Multiple
     * files can be used to achieve an overall storage capacity beyond the 32
     * bit address limitations.
     *
     * @param limit a byte count expressed in bits
     * @see #setFileLimit(int)
     */
    public void setFileBitLimit(int limit)
    {
	// For example, 30 gives fileLength 1073741824 and positionMask 0x3FFFFFFF.
	if (limit > 30) {
	    throw new ConfigurationException("fileBitLimit must be <= 30");
	}
	this.fileBitLimit = limit;
	this.fileLength = 1L << limit;
	this.positionMask = -1L >>> (64 - limit);
    }

    /**
     * The maximum number of files used to store the queue data.  Each buffer
     * is allocated according to the <code>fileBitLimit</code> configuration.
     *
     * @param filenameLimit
     * @see #setFileBitLimit(int)
     */
    public void setFileLimit(int filenameLimit)
    {
	this.fileLimit = filenameLimit;
    }

    /**
     * @param s the basename to be used when composing file names
     * @see #setFilenameFormat(String)
     */
    public void setFileName(String s)
    {
	this.fileName = s;
    }

    /**
     * Defines the filename format string where the name itself appears as the
     * first argument and the file number as the second argument.
     *
     * @param fmt
     */
    public void setFilenameFormat(String fmt)
    {
	this.filenameFormat = fmt;
    }

    /**
     * @param s appended to the file name after the format is applied
     * @see #setDirectory(String)
     * @see #setFilenameFormat(String)
     */
    public void setFileSuffix(String s)
    {
	this.suffix = s;
    }

    // Records the new head address.  When the head has caught up with the
    // tail, both head and tail are reset to the start of the first file.
    // Called with the headLock held.
    private void setHead()
    {
	long addr = head.addr();
	// This is checked without tailLock first and rechecked under it, since an offer may move the
	// tail in between. The lock order is headLock then tailLock; offer never takes headLock.
	if (addr == tailAddr) { // then the whole queue drained?
	    tailLock.lock(); // check under lock and prepare
	    try {
		if (addr == tailAddr) {
		    assert size() == 0 : "" + size();
		    if (logger.isDebugEnabled()) {
			logger.debug("queue emptied");
		    }
		    // reset head
		    if (addrToFile(headAddr) == 0) {
			head.buffer.position(0);
		    } else {
			head = new Segment(0, "r", MapMode.READ_ONLY);
			inputStream = new ByteBufferInputStream(head.buffer);
		    }
		    // reset meta data
		    metaBuffer.putLong(0, 0);
		    headAddr = 0;
		    // reset tail
		    if (addrToFile(tailAddr) == 0) {
			tail.buffer.position(0);
		    } else {
			tail = new Segment(0, "rw", MapMode.READ_WRITE);
			outputStream = new ByteBufferOutputStream(tail.buffer);
		    }
		    // reset meta data
		    metaBuffer.putLong(8, 0);
		    tailAddr = 0;
		    return;
		}
	    } finally {
		tailLock.unlock();
	    }
	}
	// update the meta data, outside of the tail lock
	metaBuffer.putLong(0, addr);
	headAddr = addr;
    }

    /**
     * Deletes all files whose name starts with fileName.
     */
    public void purge()
    {
	final File d = new File(directory);
	if (d.exists()) {
	    FilenameFilter f = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name)
		{
		    return name.startsWith(fileName);
		}
	    };
	    // The filter also matches the .queue meta file, so the stored head and tail go too.
	    // Deletion stops at the first failure; files already deleted stay deleted.
	    for (File file : d.listFiles(f)) {
		if (file.delete()) {
		    logger.info('"' + file.toString() + "\" deleted");
		} else {
		    throw new ConfigurationException("delete failed: \"" + file
			    + '"');
		}
	    }
	}
    }

    // must hold tailLock by requirement!!
    private void setTail()
    {
	assert tailLock.isHeldByCurrentThread();
	long addr = tail.addr();
	metaBuffer.putLong(8, addr);
	tailAddr = addr;
    }

    /**
     * @param f the injected factory that is used to reinflate transactions
     * into
     */
    public void setTransactionFactory(Factory<ServerTransaction> f)
    {
	transactionFactory = f;
    }

    public int size()
    {
	return size.get();
    }


    /**
     * One mapped queue file plus the file-index bits of its addresses.
     */
    private class Segment {
	final File file;
	final MappedByteBuffer buffer;
	final long addrFileBits;

	Segment(int fileIndex, String mode, MapMode mapMode)
	{
	    addrFileBits = ((long)fileIndex) << fileBitLimit;
	    file = getFile(fileIndex);
	    buffer = MemoryMapQueue.open(file, fileLength, mode, mapMode);
	}

	long addr()
	{
	    return addrFileBits | buffer.position();
	}
    }

    /**
     * Creates every queue file at full length up front; existing files must already have that
     * length.
     */
    private void reserveStorage()
    {
	for (int i = 0; i < fileLimit; i++) {
	    File f = getFile(i);
	    if (f.exists()) {
		if (f.length() != fileLength) {
		    throw new ConfigurationException(
			"remove old queue files (bad length), e.g. " + f);
		}
	    } else {
		try {
		    RandomAccessFile raf = new RandomAccessFile(f, "rw");
		    try {
			raf.setLength(fileLength);
		    } finally {
			raf.close();
		    }
		} catch (final Exception x) {
		    throw new ConfigurationException(
			"an error occured reserving disk storage space", x);
		}
	    }
	}
    }

    /**
     * @param ctx
     * @see ServerContext#getMessageApiEncoding()
     */
    public synchronized void start(ServerContext ctx) throws Exception
    {
	Configurations.ensureNotNull("transactionFactory", transactionFactory);
	messageApiEncoding = ctx.getMessageApiEncoding();
	{ // get the directory
	    File d = new File(directory);
	    d.mkdirs();
	    if (!d.exists()) {
		throw new ConfigurationException(
		    directory + " doesn't exist and can't be created");
	    }
	}
	this.headLock = new ReentrantLock(false);
	// Only the tail lock honours fairLock; poll always takes a non-fair lock.
	this.tailLock = new ReentrantLock(fairLock); // barging ok or FIFO
	if (reserveStorage) {
	    reserveStorage();
	}
	File f = new File(directory, fileName + ".queue");
	// A new 16-byte meta file reads as head 0 and tail 0, the empty queue.
	metaBuffer = open(f, 16, "rw", MapMode.READ_WRITE);
	tailAddr = metaBuffer.getLong(8);
	// On a fresh queue both addresses point to file 0. Mapping the tail first in "rw" mode creates
	// that file, which "r" mode cannot do.
	tail = new Segment(addrToFile(tailAddr), "rw", MapMode.READ_WRITE);
	tail.buffer.position(addrToPosition(tailAddr));
	outputStream = new ByteBufferOutputStream(tail.buffer);
	headAddr = metaBuffer.getLong(0);
	head = new Segment(addrToFile(headAddr), "r", MapMode.READ_ONLY);
	head.buffer.position(addrToPosition(headAddr));
	inputStream = new ByteBufferInputStream(head.buffer);
	// A nonzero address means records remain from an earlier run, so size is recounted from the
	// files.
	if (headAddr != 0 || tailAddr != 0) {
	    size.set(computeSize());
	}
	// Set last, so poll returns null until the buffers are ready.
	running = true;
    }

    /**
     * Forces both HEAD and TAIL buffers to disk.  This ensures persistence only
     * but does not remove the queue files.
     *
     * @see #poll()
     */
    @Override
    public synchronized void shutdown()
    {
	// Each buffer is flushed under its own lock, so no offer or poll is mid-write.
	if (headLock != null) {
	    headLock.lock();
	    try {
		if (head != null) {
		    head.buffer.force();
		}
	    } finally {
		headLock.unlock();
	    }
	}
	if (tailLock != null) {
	    tailLock.lock();
	    try {
		if (tail != null) {
		    tail.buffer.force();
		}
	    } finally {
		tailLock.unlock();
	    }
	}
	if (metaBuffer != null) {
	    metaBuffer.force();
	    assert headAddr == metaBuffer.getLong(0);
	    assert tailAddr == metaBuffer.getLong(8);
	}
	logger.info(size() + " transactions queued"
	    + ", head=" + addrToString(headAddr)
	    + ", tail=" + addrToString(tailAddr));
	// Only poll checks running. Size is zeroed here and recounted by start.
	running = false;
	size.set(0);
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public ServerTransaction take()
    {
	throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
	return toString(headAddr, tailAddr);
    }

    private String toString(long h, long t)
    {
	return "head=" + addrToString(h) + " tail=" + addrToString(t)
	    + " size=" + size;
    }
}
