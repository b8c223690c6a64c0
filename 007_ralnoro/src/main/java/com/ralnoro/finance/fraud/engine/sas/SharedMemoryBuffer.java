package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

/**
 * Provides shared memory communication with a SAS server process.
 *
 */
@ThreadSafe
public class SharedMemoryBuffer {

    // Return code from SAS that signals a timeout
    //
    public static final int TIMEOUT_RC = -465479;

    /**
     * This maps negative server return codes to names for error messages and is filled once in the
     * static block.
     */
    private static final HashMap<Integer, String> errorCodes = new HashMap<Integer, String>();

    // Return codes from the server.
    //
    static {
        errorCodes.put(-1025, "Transcoding Error");
        errorCodes.put(-1026, "Bad Connection Type");
        errorCodes.put(-1027, "Mismatched MultiOrg Version");
        errorCodes.put(-1028, "Bad Segment Length");
        errorCodes.put(-1029, "Mismatched Content");
        errorCodes.put(-1030, "Variable Format Not Found");
        errorCodes.put(-1031, "Transaction Too Large");
        errorCodes.put(-1032, "Unexpected Segment");
        errorCodes.put(-1033, "No Support On Host");
        errorCodes.put(-1034, "No Segment Stub Defined");
        errorCodes.put(-1035, "Corrupt Content Length");
        errorCodes.put(-1036, "Mismatched USC OSE Build Id");
        errorCodes.put(-1037, "Unexpected Segment Version");
        errorCodes.put(-1038, "Transaction Receive Failed");
        errorCodes.put(-1039, "Corrupt SMH");
    }

    private static final Logger logger = Logger
            .getLogger(SharedMemoryBuffer.class);

    static {
        String lib = "jnishm";
        try {
            System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            String s = "java.library.path";
            logger.info(s + "=" + System.getProperty(s));
            // Rethrowing makes class initialization fail, so this class cannot be used without the
            // native library.
            throw e;
        }
        logger.info("native library \"" + lib + "\" loaded");
    }

    /**
     * Allocate a byte buffer from C land.
     *
     * @param key
     *            The key identifies the shared memory segment that is to
     *            be used for this communication buffer.
     * @return a negative value if the memory segment is already in use.
     */
    private native long allocateBuffer(long key);

    /**
     * Wraps the memory segment in a byte buffer in C land and returns it up to
     * the caller.
     */
    private native ByteBuffer getByteBufferNative();

    /**
     * Returns where the buffer has been filled to by the server.
     *
     * @param timeout
     *            how long to wait for access.
     * @return the filled length, or a negative error or timeout code.
     */
    private native int waitForAccess(int timeout);

    /**
     * Transmits a portion of the buffer.
     *
     * @param length
     *            position() of the buffer
     * @param timeout
     *            how long to wait
     * @return a negative value on error or timeout.
     */
    private native int sendByteBuffer(int length, int timeout);

    /**
     * @param key
     *            defines the shared memory segment used for this communication
     *            buffer.
     * @param timeout
     *            waiting for the parent process to respond.
     * @return pid of the new process, negative on error
     */
    private native int forkNewSAS(long key, int timeout);

    /**
     * Cleans up the memory segment and the synchronization semaphore. This may
     * only be called once or BAD THINGS will happen.
     */
    private native void close();

    /**
     * These fields are never assigned in Java code and are only read for the creation log.
     */
    private long semId;
    private long shmId;
    private long shmPtr;

    private volatile boolean connected;

    private boolean closed;

    /** The shared memory key */
    private final long key;

    /**
     * A simple string to speed up toString().
     */
    private final String stringValue;

    private final ByteBuffer byteBuffer;

    private boolean waitForClientAccess = false;

    /**
     * Creates the shared memory and synchronization semaphore tied to the given
     * IPC resource key
     *
     * @param key
     *            The key identifies the shared memory segment that is to
     *            be used for this communication buffer.
     *
     * @throws ConfigurationException
     *             if the memory is already allocated.
     */
    public SharedMemoryBuffer(long key) {
        this.key = key;
        // This is set before allocateBuffer so the failure log below can use toString().
        stringValue = "\"" + Long.toString(key) + "\"";
        long rc = allocateBuffer(key);
        if (rc < 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(this + " failed, rc=" + rc);
            }
            throw new ConfigurationException(
                    "Shared memory key:" + key + " in use");
        }
        byteBuffer = getByteBufferNative();
        if (byteBuffer == null) {
            // The segment is already allocated, so it is released here, since a failed constructor
            // leaves no object for anyone to close later.
            closeAndStuff();
            throw new TransactionExecutionException(
                    "Could not allocate shared memory");
        }

        logger.info(this + " created, capacity=" + byteBuffer.capacity()
                + ", semaphore=" + semId + ", addr=" + shmPtr);
    }

    private final void throwIfTimeout(int rc) {
        if (rc == TIMEOUT_RC) {
            // Setting this flag makes the next getByteBuffer call wait for access again before
            // handing out the buffer, because after a timeout the server may still own it.
            waitForClientAccess = true;
            throw new SASTimeoutException(
                    "SharedMemoryBuffer encountered a timeout");
        }
    }

    /**
     * Cleans up the memory segment and the synchronization semaphore. This may
     * only be called once or BAD THINGS will happen.
     *
     * @return true if it was actually closed.
     */
    public synchronized boolean closeAndStuff() {
        // The flag keeps the native close, which may only run once, from running twice, and the
        // synchronized method stops an explicit close and the finalizer from racing.
        if (!closed) {
            close();
            closed = true;
            return true;
        }
        return false;
    }

    /**
     * the native resources are released in close()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        // This warns only when the finalizer did the closing, meaning no owner closed the buffer.
        if (closeAndStuff()) {
            logger.warn(this + " closed by garbage collection");
        }
        super.finalize();
    }

    /**
     * Returns a byte buffer that can be read from using byte buffer's standard
     * methods. Be aware that these methods move the position around. After a
     * timeout, first waits for access again.
     *
     * @param timeout
     * @return the shared byte buffer.
     */
    public ByteBuffer getByteBuffer(int timeout) {
        if (waitForClientAccess) {
            int rc = waitForAccess(timeout);
            throwIfTimeout(rc);
            if (rc < 0) {
                throw new SharedMemorySASException(
                        "SAS error while waiting for access", -rc);
            }
            waitForClientAccess = false;
        }
        return byteBuffer;
    }

    /**
     * Waits until the server process is done with the buffer and sets the
     * limit so that the data is available. This method returns with the
     * position at zero and the limit at the end of the returned data.
     *
     * @param timeout
     *            waiting for the response.
     */
    public synchronized void waitForResponse(int timeout) {
        int rc = waitForAccess(timeout);
        if (rc < 0) {
            // TIMEOUT_RC is not in the error table, so it must be checked first to raise
            // SASTimeoutException instead of a generic error.
            throwIfTimeout(rc);
            String s = errorCodes.get(rc);
            if (s == null) {
                s = "";
            } else {
                s = " (" + s + ")";
            }
            // The code is negated so the exception carries a positive number, e.g. rc -1031 gives
            // "SAS/OSE returned an error (Transaction Too Large)" with code 1031; codes not in the
            // table get no suffix.
            throw new SharedMemorySASException("SAS/OSE returned an error" + s,
                    -rc);
        }
        connected = true;
        // clear() sets position 0 and the limit to capacity, and then the limit is cut to the
        // filled length, e.g. rc 120 gives position 0 and limit 120. An rc of 0 yields an empty
        // buffer, and an rc above capacity makes limit() throw IllegalArgumentException.
        byteBuffer.clear();
        byteBuffer.limit(rc);
    }

    /**
     * Transmits the contents of the buffer from the zero position to the
     * current position.
     *
     * @param timeout
     *            waiting for the transmission
     */
    public synchronized void submitByteBuffer(int timeout) {
        // The current position is the byte count sent from index 0, so the writer must leave the
        // position at the end of its data; flipping first would send nothing.
        int rc = sendByteBuffer(byteBuffer.position(), timeout);
        if (rc < 0) {
            throwIfTimeout(rc);
            throw new SharedMemorySASException("SAS error while submitting",
                    -rc);
        }
    }

    /**
     * Starts a new SAS process on the shared memory segment of the given
     * buffer and waits for its first response on that buffer.
     *
     * @param other
     *            communication buffer to be used by the new process.
     * @param timeout
     *            waiting for the new process.
     * @return the pid of the new process.
     */
    public synchronized int startNewSAS(SharedMemoryBuffer other, int timeout) {
        assert !other.connected;
        // A negative pid is a server return code, not a process id.
        int pid = forkNewSAS(other.key, timeout);
        if (pid < 0) {
            throwIfTimeout(pid);
            throw new SharedMemorySASException(
                    "Unable to start new SAS process", -pid);
        }
        // This holds this buffer's lock while taking the lock of other.
        other.waitForResponse(timeout);
        return pid;
    }

    /** Returns the key that identifies the shared memory segment. */
    public long getKey() {
        return key;
    }

    /** Returns a string representation of this object. */
    @Override
    public String toString() {
        return stringValue;
    }

    /**
     * @return true if waitForResponse was called successfully and the buffer
     *         is not closed.
     */
    public synchronized boolean isConnected() {
        // connected is never reset, so closed must also be checked.
        return connected && !closed;
    }

}
