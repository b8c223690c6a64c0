/*
 * Java side of a native shared-memory region and semaphore from the jnishm library, used for
 * request–reply exchanges with one SAS process. The constructor allocates the region for a key and
 * maps it as a ByteBuffer. submitByteBuffer sends the bytes up to the position, and
 * waitForResponse blocks until a reply arrives, then sets the limit to its length. Native calls
 * return negative codes on failure; TIMEOUT_RC also sets timedOut, after which getByteBuffer must
 * regain access before the buffer is reused. connected turns true on the first reply, and
 * closeAndStuff releases native resources at most once.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

@ThreadSafe
public class SharedMemoryBuffer {
	public static final int TIMEOUT_RC = -465479;
	/**
	 * Text for negative native return codes, appended to error messages; unlisted codes add
	 * nothing.
	 */
	private static final HashMap<Integer, String> errorCodes = new HashMap<Integer, String>();
	private static final Logger logger;

	private final long key;
	private final String stringValue;
	private final ByteBuffer byteBuffer;
	private long semId;
	private long shmId;
	private long shmPtr;
	private volatile boolean connected;
	private boolean closed;
	/**
	 * Set by isTimeout and cleared only once getByteBuffer regains access; close of the
	 * shared-memory channel reads it to silence expected errors.
	 */
	boolean timedOut;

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

		logger = Logger.getLogger(SharedMemoryBuffer.class);
		String lib = "jnishm";

		try {
			// A missing library fails class initialization; java.library.path is logged first to
			// help locate it.
			System.loadLibrary(lib);
		} catch (UnsatisfiedLinkError e) {
			String s = "java.library.path";
			logger.info(s + "=" + System.getProperty(s));
			throw e;
		}

		logger.info("native library \"" + lib + "\" loaded");
	}

	private native long allocateBuffer(long key);

	private native int forkNewSAS(long key, int timeoutMillis);

	private native ByteBuffer getByteBufferNative();

	private native int waitForAccess(int timeoutMillis);

	private native int sendByteBuffer(int length, int writeTimeoutMillis);

	// Called only inside this instance's lock
	private native void close();

	public SharedMemoryBuffer(long key) {
		this.key = key;
		stringValue = "[key=" + key + "]";
		long rc = allocateBuffer(key);

		// Any negative result is reported as the key already being in use.
		if (rc < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(this + " failed, rc=" + rc);
			}

			throw new ConfigurationException("Shared memory key:" + key + " in use");
		}

		byteBuffer = getByteBufferNative();

		if (byteBuffer == null) {
			// The native allocation is released before the failure is thrown.
			closeAndStuff();
			throw new TransactionExecutionException("Could not allocate shared memory");
		}

		logger.info(this + " capacity=" + byteBuffer.capacity() + ", semaphore=" + semId + ", addr=" + shmPtr);
	}

	private boolean isTimeout(int rc) {
		if (rc == TIMEOUT_RC) {
			timedOut = true;
			return true;
		}

		return false;
	}

	public synchronized boolean closeAndStuff() {
		if (!closed) {
			close();
			closed = true;
			return true;
		}

		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		// Backstop for a buffer never closed explicitly: the native memory is released and a
		// warning is logged.
		if (closeAndStuff()) {
			logger.warn(this + " closed by garbage collection");
		}

		super.finalize();
	}

	public ByteBuffer getByteBuffer(int timeout) {
		// After a timeout the other side may still hold the buffer, so access must be regained
		// first; an rc of 0 means it was granted.
		if (timedOut) {
			int rc = waitForAccess(timeout);

			if (rc != 0) {
				if (isTimeout(rc)) {
					throw new Timeout(timeout + "ms timeout waiting for access to" + this);
				}

				throw new SharedMemorySASException(this + " SAS/OSE returned an error", rc);
			}

			timedOut = false;
		}

		return byteBuffer;
	}

	public synchronized void waitForResponse(int millis) {
		int rc = waitForAccess(millis);

		// A non-negative rc is the reply length: rc 120 leaves position 0 and limit 120. An error
		// such as -1031 adds "(Transaction Too Large)" and passes 1031.
		if (rc < 0) {
			if (isTimeout(rc)) {
				throw new Timeout(millis + "ms timeout waiting for a response from " + this);
			}

			String s = errorCodes.get(rc);
			s = s == null ? "" : " (" + s + ")";
			throw new SharedMemorySASException(this + " SAS/OSE returned an error" + s, -rc);
		}

		connected = true;
		byteBuffer.clear();
		byteBuffer.limit(rc);
	}

	public synchronized void submitByteBuffer(final int timeout) {
		// The message length is the current position, so a cleared buffer sends 0, which close
		// uses as the shutdown signal.
		int rc = sendByteBuffer(byteBuffer.position(), timeout);

		if (rc < 0) {
			if (isTimeout(rc)) {
				throw new Timeout(timeout + "ms timeout submitting to " + this);
			}

			throw new SharedMemorySASException("SAS error while submitting", -rc);
		}
	}

	public static class Timeout extends SASTimeoutException {
		private static final long serialVersionUID = 1L;

		public Timeout(String msg) {
			super(msg);
		}
	}

	public synchronized int startNewSAS(final SharedMemoryBuffer buffer, final int timeout) {
		// The target buffer must not have had a reply yet, and this buffer must still be
		// connected, because the fork request goes through its process.
		assert !buffer.connected;
		if (!isConnected()) {
			throw new SharedMemorySASException("Cannot start a new SAS process since the channel has been closed.", -1);
		}

		// The native call gets the new buffer's key and returns a pid or a negative error.
		int pid = forkNewSAS(buffer.key, timeout);

		if (pid < 0) {
			if (isTimeout(pid)) {
				throw new SASTimeoutException(timeout + "ms timeout forking " + this);
			}

			throw new SharedMemorySASException("Unable to start a new SAS process", -pid);
		}

		// The first reply on the new buffer marks it connected before the pid is returned.
		buffer.waitForResponse(timeout);

		return pid;
	}

	public long getKey() {
		return key;
	}

	@Override
	public String toString() {
		return stringValue;
	}

	public synchronized boolean isConnected() {
		// Turns false after closeAndStuff, even though connected stays true.
		return connected && !closed;
	}

}
