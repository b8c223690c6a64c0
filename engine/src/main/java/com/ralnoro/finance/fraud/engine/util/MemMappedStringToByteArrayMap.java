/*
 * Stores a string-to-byte-array map on disk. A persisted ChronicleMap maps each key's bytes to a
 * (bucket, row) pair, and the value bytes sit in fixed-size slots in memory-mapped data files.
 * Values are sorted by length into four buckets whose slot capacity halves from one bucket to the
 * next. Each bucket hands out rows from an atomic counter; the counters sit in a small mapped file
 * with a version marker and the value size, and a background thread copies them there
 * periodically. On open and on start, the counters are moved past any row whose slot already holds
 * a timestamp.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.meh.mmap.MemMapConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import net.openhft.chronicle.hash.ChronicleHashErrorListeners;
import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;
import net.openhft.lang.io.Bytes;
import net.openhft.lang.io.serialization.BytesMarshallable;

import org.apache.log4j.Logger;

/**
 * A Memory Mapped persistent Map to Byte Arrays.  Note that the keys and values are bounded.
 */
public class MemMappedStringToByteArrayMap {
    private static final Logger logger = Logger.getLogger(MemMappedStringToByteArrayMap.class);

    /**
     * Written at offset 0 of the counter file and compared on open; a mismatch makes the
     * constructor throw.
     */
    private static final int VERSION_1 = -1;
    private static final int CURRENT_VERSION = VERSION_1;

    /**
     * Byte offset of the first bucket counter in the counter file: the version int is at 0 and the
     * value size int at 4, and the four counters fill offsets 8, 12, 16 and 20, which is why the
     * file is 24 bytes.
     */
    private static final int BUCKET_INDEX_OFFSET = 8;

    /**
     * Bucket i holds values of at most bytesPerValue / 2^i bytes, so with four buckets the
     * smallest slot capacity is one eighth of the largest.
     */
    private static final int NUM_BUCKETS = 4;

    /**
     * Upper bound on mapped data files per bucket; the file index is row / numberOfRowsPerFile and
     * indexes the second dimension of byteBuffers.
     */
    private static final int MAX_NUM_FILES = 500;

    /**
     * Size to which each data file is extended and mapped, so a single MappedByteBuffer covers a
     * whole file.
     */
    private int MAX_BYTES_PER_FILE = Integer.MAX_VALUE;

    /**
     * The mapping of stringified key to the row index of the data.
     */
    ChronicleMap<Key, Row> keyToRow;

    /**
     * A 2 dimensional array.  The first dimension is for the bucket.  The second dimension is for however many files
     * are used to persist the data for that bucket size.
     */
    MappedByteBuffer[] byteBuffers[] = new MappedByteBuffer[NUM_BUCKETS][MAX_NUM_FILES];

    private final File dir;
    /**
     * Per bucket, the next row not yet handed out; put claims a row with incrementAndGet() - 1.
     */
    private AtomicInteger[] numberOfRows = new AtomicInteger[NUM_BUCKETS];
    private int bytesPerValue;
    /**
     * Slot size per bucket: the bucket's value capacity plus the timestamp, length and checksum
     * fields.
     */
    private int[] bytesPerEntry = new int[NUM_BUCKETS];
    /**
     * Whole slots that fit in one data file; with bytesPerValue 100, bucket 0 slots are 120 bytes
     * and 2147483647 / 120 gives 17895697 rows per file.
     */
    private final int[] numberOfRowsPerFile = new int[NUM_BUCKETS];
    private PersistRunnable persistRunnable;
    /**
     * Milliseconds the counter thread sleeps between copies of the counters into numRowsBuffer.
     */
    public int FLUSH_INTERVAL = 1000;

    /**
     * Mapped view of the 24-byte counter file, written by loadNumOfRows and by the background
     * thread.
     */
    private MappedByteBuffer numRowsBuffer;

    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by close; export and import check it between records and stop early.
     */
    private volatile boolean shutdown = false;

    /**
     * The name of the map file
     */
    private static final String MAP_FILE_NAME = "KeyFile.bin";
    /**
     * The name of the file that stores the number of rows.
     */
    private static final String NUM_ROWS_FILE_NAME = "NumRows.bin";
    /**
     * The straight data file name prefix.
     */
    private static final String DATA_FILE_NAME_PREFIX = "Data";
    /**
     * The data file name suffix
     */
    private static final String DATA_FILE_NAME_SUFFIX = ".bin";
    /**
     * The exported data file name
     */
    private static final String EXPORT_FILE_NAME = "Data.exp";

    /**
     * Pool of Adler32 instances, so concurrent puts and gets can compute checksums without sharing
     * one instance.
     */
    private final Pool<Checksum> checkSumPool;

    public MemMappedStringToByteArrayMap(MemMapConfig conf) throws IOException {
        dir = new File(conf.persistenceDirectory);

        File mapFile = new File(dir, MAP_FILE_NAME);
        // The key map stores only the 5-byte Row (an int row and a byte bucket) per key, hence the
        // small average value size; entries sets the map's capacity.
        ChronicleMapBuilder<Key, Row> builder = ChronicleMapBuilder
                .of(Key.class, Row.class)
                .entries(conf.maxNumberOfRows)
                .averageKeySize(conf.avgKeyLength)
                .averageValueSize(6)
                .lockTimeOut(100, TimeUnit.SECONDS)
                .errorListener(ChronicleHashErrorListeners.error());
        keyToRow = builder.createPersistedTo(mapFile);

        /**
         * Memory Map the NUM_ROWS_FILE so that it can be a persistent counter
         */
        File numRowsFile = new File(dir, NUM_ROWS_FILE_NAME);
        RandomAccessFile numRowsAccess = new RandomAccessFile(numRowsFile, "rw");
        // A new, empty counter file gets the version and the configured value size, and setLength
        // pads it to 24 bytes for the counters.
        if (numRowsAccess.length() == 0) {
            numRowsAccess.writeInt(CURRENT_VERSION);
            numRowsAccess.writeInt(conf.valueSize);
            numRowsAccess.setLength(24);
        }
        FileChannel channel = numRowsAccess.getChannel();
        numRowsBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 24);
        // Closing the channel and the file after mapping does not invalidate the mapping, which
        // stays usable afterwards.
        channel.close();
        numRowsAccess.close();

        int fileVersion = numRowsBuffer.getInt(0);
        /**
         * Add new check if new version
         */
        if (fileVersion != CURRENT_VERSION) {
            throw new IllegalStateException("Persisted version of files does not match the current code version.  " +
                    "Please delete files and re-import...");
        }
        int persistedBytesPerValue = numRowsBuffer.getInt(4);
        // The value size fixes every slot size and the file layout, so reopening a directory with
        // a different size is refused rather than misreading slots.
        if (conf.valueSize != persistedBytesPerValue) {
            throw new IllegalStateException("bytes per value: "
                    + conf.valueSize + " does not match what is persisted: " + persistedBytesPerValue);
        } else {
            bytesPerValue = conf.valueSize;
        }
        int bytesPerValueTmp = bytesPerValue;
        // With valueSize 100, integer halving gives value capacities 100, 50, 25 and 12, so slot
        // sizes are 120, 70, 45 and 32.
        for (int i = 0; i < NUM_BUCKETS; i++) {
            // The 20 is byteLength, timestamp, and checksum which take up 2, 8, and 8 bytes respectively.
            bytesPerEntry[i] = bytesPerValueTmp + 20;
            numberOfRowsPerFile[i] = MAX_BYTES_PER_FILE / bytesPerEntry[i];
            bytesPerValueTmp /= 2;
        }
        checkSumPool = new Pool<Checksum>(conf.connectionLimit, conf.fairLock,
                conf.concurrencyLevel, conf.initialChannelCount) {
            @Override
            protected Checksum create() {
                return new Adler32();
            }

        };

        // Runs before the data files are counted, so the counters used below already include rows
        // written after the last flush.
        loadNumOfRows();

        if (logger.isInfoEnabled()) {
            logger.info("Total number of rows: " + keyToRow.size());
        }
        if (logger.isDebugEnabled()) {
            for (int i = 0; i < NUM_BUCKETS; i++) {
                logger.debug("The number of rows for bucket: " + i + " - " + numberOfRows[i].get());
            }
        }

        // Warns when a bucket has notably more data files than its row count needs; for example,
        // rows that fill 3 files with 5 files present give 3 / 5 = 0.6, which is under the 0.75
        // threshold.
        for (int i = 0; i < NUM_BUCKETS; i++) {
            final int curBucket = i;
            File dataFiles[] = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    return name.startsWith(DATA_FILE_NAME_PREFIX + "_" + curBucket + "_") && name.endsWith(DATA_FILE_NAME_SUFFIX);
                }
            });

            // Ceiling of rows over rows per file; zero rows gives zero files, and 0 divided by any
            // file count is below the threshold.
            int minNumOfDataFiles = (int) Math.ceil(numberOfRows[curBucket].get() / (double) numberOfRowsPerFile[curBucket]);
            int numDataFiles = dataFiles.length;
            if (logger.isDebugEnabled()) {
                logger.debug("bucket: " + i + " minimum number of dataFiles: " + minNumOfDataFiles);
                logger.debug("bucket: " + i + " actual number of dataFiles: " + numDataFiles);
            }
            if (numDataFiles > 0 && (minNumOfDataFiles / (double) numDataFiles) < .75) {
                logger.warn("Consider exporting and importing the data, to save space");
                logger.warn("bucket: " + i + " minimum number of dataFiles: " + minNumOfDataFiles);
                logger.warn("bucket: " + i + " actual number of dataFiles: " + numDataFiles);
            }
        }
    }

    /**
     * Loads and verifies the number of rows for each bucket
     */
    private void loadNumOfRows() {
        // count the number of rows
        Row row = new Row();
        boolean updateNumRows = false;
        int offset = BUCKET_INDEX_OFFSET;
        for (int i = 0; i < NUM_BUCKETS; i++) {
            // Starts from the persisted counter, which can lag behind the rows actually written
            // because the background thread copies counters only every FLUSH_INTERVAL.
            numberOfRows[i] = new AtomicInteger(numRowsBuffer.getInt(offset));
            offset += 4;
            row.bucketIndex = (byte) i;
            row.row = numberOfRows[i].get();
            int expectedEmptyRow = row.row;
            try {
                MappedByteBuffer byteBuffer;
                int rowOffset;
                // Probes slots from the counter onward: a non-zero timestamp marks a written row,
                // so the counter moves past it, and the first zero timestamp ends the loop. For
                // example, a persisted count of 10 with rows 10 and 11 written leaves the counter
                // at 12.
                do {
                    byteBuffer = getByteBuffer(row);
                    rowOffset = (row.row % numberOfRowsPerFile[row.bucketIndex]) * bytesPerEntry[row.bucketIndex];
                    // Locks the buffer as put and get do, because another thread moving the same
                    // buffer's position would disturb the position-then-read sequence.
                    synchronized (byteBuffer) {
                        byteBuffer.position(rowOffset);
                        long timestamp = byteBuffer.getLong();
                        if (timestamp == 0) {
                            break;
                        }
                    }
                    row.row = numberOfRows[i].incrementAndGet();
                } while (true);
            } catch (IOException e) {
                throw new RuntimeException("Could not get row:" + row, e);
            }
            if (row.row != expectedEmptyRow) {
                updateNumRows = true;
                logger.warn("Had to increment row key for bucket: " + i + " from: " + expectedEmptyRow + " to: " + row.row + ".  Was there an abnormal shutdown?");
            }
        }
        // Writes the corrected counters back at once rather than waiting for the background
        // thread.
        if (updateNumRows) {
            int offset1 = BUCKET_INDEX_OFFSET;
            for (int i = 0; i < NUM_BUCKETS; i++) {
                int numOfRows = numberOfRows[i].get();
                numRowsBuffer.putInt(offset1, numOfRows);
                offset1 += 4;
            }
        }
    }

    /**
     * Only the first call reloads the counters and starts a daemon thread that flushes them; later
     * calls return at once. Synchronizing on started stops two concurrent callers from starting
     * two threads.
     */
    public void start() {
        synchronized (started) {
            if (started.get()) {
                return;
            } else {
                loadNumOfRows();
                // Start a thread to periodically flush the number of rows to disk.
                persistRunnable = new PersistRunnable();
                Thread persistMappingThread = new Thread(persistRunnable);
                persistMappingThread.setDaemon(true);
                persistMappingThread.start();
                started.set(true);
            }
        }
    }

    /**
     * Stamps the value with the current time through the -1 marker handled in the private
     * overload.
     */
    public void put(String key, byte[] val) throws IOException {
        put(key, val, -1);
    }

    /**
     * Claims a new row when the key is new, or when the value's length now falls in a different
     * bucket; a value that stays in its bucket overwrites its old slot in place. The row left
     * behind after a bucket change is not reused.
     */
    private void put(String keyString, byte[] val, long timestamp) throws IOException {
        // check to see if bytes per value is exceeded
        if (val.length > bytesPerValue) {
            throw new IllegalArgumentException("The byte array is too large: "
                    + val.length + " : " + bytesPerValue);
        }

        Key key = new Key(keyString);
        Row existing = keyToRow.get(key);
        byte bucketIndex = getBucketIndex(val.length);
        if (existing == null) {
            // incrementAndGet() - 1 yields the counter's old value, so the first key in an empty
            // bucket gets row 0 and the counter becomes 1.
            existing = new Row(bucketIndex, numberOfRows[bucketIndex].incrementAndGet() - 1);
            // A non-null result means another caller inserted the same key between the get and
            // this line; the row just claimed stays unused and the call throws.
            Row prev = keyToRow.putIfAbsent(key, existing);
            if (prev != null) {
                throw new IllegalStateException();
            }
        } else if (existing.bucketIndex != bucketIndex) {
            // For example, with bytesPerValue 100, a key whose 30-byte value (bucket 1) is
            // replaced by 80 bytes moves to bucket 0 and takes a fresh row there.
            existing.bucketIndex = bucketIndex;
            existing.row = numberOfRows[bucketIndex].incrementAndGet() - 1;
            keyToRow.put(key, existing);
        }

        int row = existing.row;
        assert row >= 0;
        // -1 means the current time; import passes the exported timestamp so that it survives the
        // round trip.
        if (timestamp == -1) {
            timestamp = System.currentTimeMillis();
        }
        long checksum = getCheckSum(val);

        MappedByteBuffer byteBuffer = getByteBuffer(existing);
        // Slot offset within the file chosen by getByteBuffer: row 17895700 in a bucket of
        // 120-byte slots lands in file 1 at (17895700 % 17895697) * 120 = 360.
        int offset = (row % numberOfRowsPerFile[existing.bucketIndex]) * bytesPerEntry[existing.bucketIndex];
        // The position call and the relative puts share the buffer's one position, so the write
        // holds the buffer's lock. The checksum follows the value directly, so a value shorter
        // than the slot leaves the slot's tail unused.
        synchronized (byteBuffer) {
            byteBuffer.position(offset);
            byteBuffer.putLong(timestamp);
            byteBuffer.putShort((short) val.length);
            byteBuffer.put(val);
            byteBuffer.putLong(checksum);
        }

    }

    /**
     * Capacity halves at each step, and the loop stops at the first bucket whose next half would
     * be too small to hold the value. With bytesPerValue 100, a 30-byte value stops at 25 < 30 and
     * gets bucket 1 (capacity 50); a 10-byte value gets bucket 3 (capacity 12).
     */
    private byte getBucketIndex(int length) {

        if (length > bytesPerValue) {
            throw new IllegalStateException("byteLength: " + length
                    + " is greater that defined: " + bytesPerValue);
        }
        byte bucketIndex = 0;
        int bucketLength = bytesPerValue;
        for (; bucketIndex < NUM_BUCKETS; bucketIndex++) {
            bucketLength = bucketLength / 2;
            if (bucketLength < length) {
                break;
            }
        }

        // When no half drops below the length, as with 5 bytes against 50, 25, 12 and 6, the loop
        // ends at 4 and the value goes to the last bucket; empty values land there too.
        return bucketIndex < NUM_BUCKETS ? bucketIndex : (byte) (NUM_BUCKETS - 1);
    }

    /**
     * Returns null for an unknown key, for a row index beyond the bucket's counter, or for a slot
     * whose checksum does not match.
     */
    public byte[] get(String keyString) throws IOException {
        Key key = new Key(keyString);
        Row keyRow = keyToRow.get(key);
        if (null == keyRow) {
            return null;
        } else if (keyRow.row < 0 || keyRow.row > numberOfRows[keyRow.bucketIndex].get()) {
            logger.warn("Encountered a corrupted key index, returning an empty value");
            return null;
        } else {
            return get(keyRow, null);
        }
    }

    /**
     * When a holder is passed, the stored timestamp is copied into it before the checksum is
     * checked, so the caller gets a timestamp even when null is returned.
     */
    private byte[] get(Row keyRow, TimestampHolder timestamp) throws IOException {
        int row = keyRow.row;
        assert row >= 0;
        byte[] bytes;
        long checksum;
        MappedByteBuffer byteBuffer = getByteBuffer(keyRow);
        int offset = (row % numberOfRowsPerFile[keyRow.bucketIndex]) * bytesPerEntry[keyRow.bucketIndex];
        synchronized (byteBuffer) {
            if (timestamp != null) {
                byteBuffer.position(offset);
                timestamp.timestamp = byteBuffer.getLong();
            } else {
                // skip the timestamp bytes
                byteBuffer.position(offset + 8);
            }
            // The length is read as an unsigned short, matching the 2 bytes written by putShort in put.
            int byteLength = byteBuffer.getShort() & 0xFFFF;
            bytes = new byte[byteLength];
            byteBuffer.get(bytes);
            checksum = byteBuffer.getLong();
        }
        // The checksum is computed on the copied bytes outside the buffer lock; a mismatch gives a
        // warning and null rather than an exception.
        if (checksum != getCheckSum(bytes)) {
            logger.warn("Encountered a corrupted value, returning an empty value");
            return null;
        } else {
            return bytes;
        }
    }

    /**
     * Only the key mapping is dropped; the slot's bytes and the bucket counter are left as they
     * are, and the row is not handed out again.
     */
    public void remove(String key) {
        Key map = new Key(key);
        keyToRow.remove(map);
    }

    /**
     * shutdown is set first so that a running export or import stops at its next record. The
     * counter thread is told to stop, after which it writes and forces the counters, and every
     * mapped data buffer is forced to disk.
     */
    public void close() throws IOException {
        shutdown = true;
        keyToRow.close();
        if (persistRunnable != null) {
            persistRunnable.stop();
        }
        // Holding the byteBuffers lock keeps getByteBuffer from mapping a new file while the
        // buffers are forced.
        synchronized (byteBuffers) {
            for (int i = 0; i < NUM_BUCKETS; i++) {
                for (int j = 0; j < MAX_NUM_FILES; j++) {
                    MappedByteBuffer buffer = byteBuffers[i][j];
                    if (buffer != null) {
                        buffer.force();
                    }
                }
            }
        }
    }

    private MappedByteBuffer getByteBuffer(Row keyRow) throws IOException {
        int fileIndex = keyRow.row / numberOfRowsPerFile[keyRow.bucketIndex];
        synchronized (byteBuffers) {
            MappedByteBuffer result = byteBuffers[keyRow.bucketIndex][fileIndex];
            if (result != null) {
                return result;
            } else {
                File dataFile = new File(dir, DATA_FILE_NAME_PREFIX + "_" + keyRow.bucketIndex
                        + "_" + fileIndex + DATA_FILE_NAME_SUFFIX);
                RandomAccessFile dataAccess = new RandomAccessFile(dataFile, "rw");
                // A new data file is extended to the full mapped size; an existing file is mapped
                // as it is.
                if (dataAccess.length() == 0) {
                    dataAccess.setLength(MAX_BYTES_PER_FILE);
                }
                FileChannel channel = dataAccess.getChannel();
                result = channel.map(FileChannel.MapMode.READ_WRITE, 0, MAX_BYTES_PER_FILE);
                channel.close();
                dataAccess.close();
                byteBuffers[keyRow.bucketIndex][fileIndex] = result;
            }
            return result;
        }
    }

    /**
     * Each call borrows a checksum, and the reset before recycle means the next borrower starts
     * from an empty state.
     */
    private long getCheckSum(byte[] bytes) {
        Checksum checksum = null;
        try {
            checksum = checkSumPool.next();
            checksum.update(bytes, 0, bytes.length);
            return checksum.getValue();
        } finally {
            if (checksum != null) {
                checksum.reset();
                checkSumPool.recycle(checksum);
            }
        }
    }


    /**
     * Writes each key whose slot passes its checksum to Data.exp as a short key length, the key
     * bytes, a long timestamp, a short value length and the value bytes; entries that fail the
     * check are left out. An existing export file is not overwritten.
     */
    public synchronized void exportData(String directory) {
        File dir = new File(directory);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a valid directory path");
        } else {
            String fileName = null;
            DataOutputStream dos = null;
            try {
                File file = new File(dir, EXPORT_FILE_NAME);
                if (file.exists()) {
                    throw new RuntimeException("Cannot export, file:" + file.getCanonicalPath() + " already exists.");
                }
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                TimestampHolder timestamp = new TimestampHolder();
                // Stops early, without an error, once close has been called; the stream is still
                // closed below.
                for (Map.Entry<Key, Row> keyRowEntry : keyToRow.entrySet()) {
                    if (shutdown) {
                        break;
                    }
                    Key key = keyRowEntry.getKey();
                    byte keyArray[] = key.bytes;
                    Row row = keyRowEntry.getValue();
                    byte[] bytes = get(row, timestamp);
                    if (bytes == null) {
                        continue;
                    }
                    dos.writeShort(keyArray.length);
                    dos.write(keyArray);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Exporting key:" + key + " value length:" + bytes.length);
                    }
                    dos.writeLong(timestamp.timestamp);
                    // importData reads this length back with readUnsignedShort.
                    dos.writeShort(bytes.length);
                    dos.write(bytes);
                }
                dos.close();
            } catch (IOException e) {
                throw new RuntimeException("Unable to export chronicle map data files:" + fileName, e);
            }
        }
    }


    /**
     * Reads records in the export layout and stores each through put with its saved timestamp
     * until the stream ends. start is called first, so counters are probed and flushed while rows
     * are claimed.
     */
    public synchronized void importData(String directory) {
        File dir = new File(directory);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a valid directory path");
        } else {
            File file = new File(dir, EXPORT_FILE_NAME);
            try {
                if (!file.exists()) {
                    throw new RuntimeException("File: " + file.getCanonicalPath() + " does not exist");
                }
                start();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                boolean eof = false;
                try {
                    while (!eof && !shutdown) {
                        short keyLen = dis.readShort();
                        byte keyArray[] = new byte[keyLen];
                        dis.readFully(keyArray);
                        // The key bytes become a String with the platform charset, and Key(String)
                        // turns it back into bytes with the same charset.
                        String key = new String(keyArray);
                        long updatedTimestamp = dis.readLong();
                        int byteLength = dis.readUnsignedShort();
                        byte data[] = new byte[byteLength];
                        dis.readFully(data);
                        if (logger.isDebugEnabled()) {
                        	logger.debug("Importing key:" + key + " value length:" + data.length);
                        }
                        put(key, data, updatedTimestamp);
                    }
                } catch (EOFException eofEx) {
                    // The end of the stream is how the loop normally ends; a record cut short also
                    // ends here, and records put before it stay stored.
                    eof = true;
                } finally {
                    dis.close();
                }
            } catch (IOException ioe) {
                throw new RuntimeException("Could not import data:" + ioe.getMessage());
            }
        }
    }

    /**
     * Lets get(Row, TimestampHolder) return the slot's timestamp alongside the value bytes.
     */
    private static class TimestampHolder {
        long timestamp;
    }


    /**
     * Map key holding the raw string bytes. Equality compares the bytes, and the hash uses the
     * 31-multiplier formula over signed bytes, cached at construction and after unmarshalling. It
     * is serialized as a short length followed by the bytes.
     */
    private static class Key implements BytesMarshallable {

        private byte[] bytes;
        private int hash;

        public Key() {
        }

        public Key(String key) {
            this(key.getBytes());
        }

        public Key(byte[] key) {
            this.bytes = key;
            hash = calculateHash(key);
        }

        private int calculateHash(byte[] key) {
            int h = 0;
            for (int i = 0; i < key.length; i++) {
                h = 31 * h + key[i];
            }
            return h;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Key) {
                return Arrays.equals(bytes, ((Key) other).bytes);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return new String(bytes);
        }

        @Override
        public void readMarshallable(Bytes in) throws IllegalStateException {
            short len = in.readShort();
            bytes = new byte[len];
            in.readFully(bytes);
            hash = calculateHash(bytes);
        }

        @Override
        public void writeMarshallable(Bytes out) {
            out.writeShort(bytes.length);
            out.write(bytes);
        }
    }


    /**
     * Map value that locates a slot: the bucket picks the slot size and the set of files, and the
     * row picks the file and the offset. It is serialized as an int followed by one byte.
     */
    private static class Row implements BytesMarshallable {

        int row;
        byte bucketIndex;

        public Row() {
        }

        public Row(byte bucketIndex, int row) {
            this.bucketIndex = bucketIndex;
            this.row = row;
        }

        @Override
        public String toString() {
            return "bucket: " + bucketIndex + " row: " + row;
        }

        @Override
        public void readMarshallable(Bytes in) throws IllegalStateException {
            row = in.readInt();
            bucketIndex = in.readByte();
        }

        @Override
        public void writeMarshallable(Bytes out) {
            out.writeInt(row);
            out.write(bucketIndex);
        }
    }


    /**
     * Copies the in-memory counters into the mapped counter file every FLUSH_INTERVAL
     * milliseconds. After stop, it makes one last copy and forces the buffer so that the counters
     * reach disk.
     */
    private class PersistRunnable implements Runnable {
        private volatile boolean done = false;
        private Thread thread;

        /**
         * Interrupting ends the sleep early, so the last copy does not wait out the interval.
         */
        public void stop() {
            done = true;
            // send an interrupt to terminate anything sleeping
            thread.interrupt();
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            while (!done) {
                try {
                    Thread.sleep(FLUSH_INTERVAL);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                // write the current number of rows to the mapped counter file.
                int offset = BUCKET_INDEX_OFFSET;
                for (int i = 0; i < NUM_BUCKETS; i++) {
                    int numOfRows = numberOfRows[i].get();
                    numRowsBuffer.putInt(offset, numOfRows);
                    offset += 4;
                }

            }
            // Ensure the counters get persisted
            numRowsBuffer.force();
        }
    }

    /**
     * Purge old records.  Match the records by pattern.  The timestamp determines if the
     * record gets purged.  maxRecords and maxSeconds control how long we will purge records.
     *
     * @return the number of purged records
     */
    public int purge(Pattern regEx, long purgeTimestamp, int maxRecords, int maxSeconds) {
        TimestampHolder timestamp = new TimestampHolder();
        int numRecords = 0;
        // Deadline in milliseconds; for example, maxSeconds 30 gives now + 30000.
        long timeout = System.currentTimeMillis() + (maxSeconds * 1000);
        int iterations = 0;
        for (Map.Entry<Key, Row> keyRowEntry : keyToRow.entrySet()) {
            Key key = keyRowEntry.getKey();
            String keyString = new String(key.bytes);
            // find matches anywhere in the key, so a pattern without anchors matches any key that
            // contains it.
            if (regEx.matcher(keyString).find()) {
                Row row = keyRowEntry.getValue();
                // Only the timestamp is wanted here; the value that get returns is discarded.
                try {
                    get(row, timestamp);
                } catch (IOException e) {
                    throw new RuntimeException("Could not purge:" + e.getMessage());
                }
                // Records stamped before purgeTimestamp are removed from the key map only; their
                // slots stay allocated.
                if (timestamp.timestamp < purgeTimestamp) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Purging key: " + keyString);
                    }
                    keyToRow.remove(key);
                    numRecords += 1;
                    // Checked after each removal, so a maxRecords of 0 or less still removes one
                    // record.
                    if (numRecords >= maxRecords) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Ending purge due to maxRecords");
                        }
                        return numRecords;
                    }
                }
            }
            // The clock is read on the first entry and then once every 1000 entries, so a purge
            // can run past the deadline by up to 999 entries.
            if ((iterations++ % 1000) == 0) {
                if (System.currentTimeMillis() > timeout) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Ending purge due to timeout");
                    }
                    return numRecords;
                }
            }
        }
        return numRecords;
    }


}
