/*
 * Sends SAS tasks to a SAS process through a native shared-memory buffer and reads each reply back
 * from that same buffer. submit encodes a task through ostream, hands the bytes over with
 * submitByteBuffer, blocks in waitForResponse until the reply length becomes the buffer limit, and
 * then decodes through istream. Both streams wrap one ByteBuffer, so exchanges are serialized on
 * the instance lock. close sends an empty message as the shutdown signal, kills the process when a
 * pid is set, and then releases the native buffer. With log4j trace on and the traceSASOutput
 * system property true, the raw bytes of each request and reply are appended to a file named after
 * the key.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.io.ByteBufferInputStream;
import com.ralnoro.finance.fraud.engine.io.ByteBufferOutputStream;
import com.ralnoro.finance.fraud.transaction.MessageContent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@ThreadSafe
public class SASSharedMemoryChannel extends OSEChannel {
	private static final Logger logger = Logger.getLogger(SASSharedMemoryChannel.class);
	/**
	 * Evaluated once at class load, so changing the log level or the property later does not
	 * switch tracing on or off.
	 */
	private static final boolean traceEnabled = logger.isTraceEnabled() && Boolean.getBoolean("traceSASOutput");

	protected final SharedMemorySAS sas;
	protected final SharedMemoryBuffer sharedMemoryBuffer;
	protected final ByteBuffer byteBuffer;
	protected final ByteBufferInputStream istream;

	private final ByteBufferOutputStream ostream;

	/**
	 * Not assigned in this class; kill acts only when it is positive.
	 */
	protected int pid;
	private final BufferedOutputStream traceStream;

	private static BufferedOutputStream openTrace(SharedMemoryBuffer buf) {
		// The file name is the key plus ".bin", so key 5001 writes 5001.bin in the working
		// directory.
		File f = new File(buf.getKey() + ".bin");

		try {
			return new BufferedOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			// A location that cannot be opened fails channel construction with an unchecked
			// exception carrying the path.
			throw new RuntimeException(f.toString(), e);
		}
	}

	SASSharedMemoryChannel(SharedMemorySAS sas, SharedMemoryBuffer buf) {
		this.sas = sas;
		sharedMemoryBuffer = buf;
		byteBuffer = buf.getByteBuffer(sas.config.replyTimeoutMillis);
		ostream = new ByteBufferOutputStream(byteBuffer);
		// Both streams sit on the single buffer used for the request and its reply, so they share
		// its position and limit.
		istream = new ByteBufferInputStream(byteBuffer);
		traceStream = traceEnabled ? openTrace(buf) : null;
	}

	public long getSharedMemoryKey() {
		return sharedMemoryBuffer.getKey();
	}

	/**
	 * Reads the whole stream line by line and logs it as one message, with line breaks dropped;
	 * nothing is logged for empty output, and read errors go only to debug.
	 */
	private static void slurp(InputStream is, Level level) {
		StringBuilder sb = new StringBuilder();

		try {
			try (InputStreamReader rdr = new InputStreamReader(is)) {
				try (BufferedReader br = new BufferedReader(rdr)) {
					while (true) {
						String s = br.readLine();

						if (s == null) {
							break;
						}

						sb.append(s);
					}
				}
			}
		} catch (IOException e) {
			logger.debug(e, e);
		}

		if (sb.length() > 0) {
			logger.log(level, sb);
		}
	}

	/**
	 * Uses absolute get, so copying the first len bytes leaves the buffer position untouched.
	 */
	private void trace(ByteBuffer bb, int len) {
		if (traceEnabled) {
			try {
				for (int i = 0; i < len; i++) {
					traceStream.write(bb.get(i));
				}
				traceStream.flush();
			} catch (IOException x) {
				logger.warn("Error writing to trace file.", x);
			}
		}
	}

	@Override
	public synchronized void submit(Object o) {
		SASTask t = (SASTask) o;
		// Returns the same buffer as byteBuffer, but after an earlier timeout it first waits to
		// regain access and throws if it cannot.
		ByteBuffer bb = sharedMemoryBuffer.getByteBuffer(sas.config.replyTimeoutMillis);
		// Position 0 makes the encoded request start at the buffer start, so the position after
		// write equals its length.
		bb.clear();
		bb.limit(bb.capacity());
		t.write(ostream, sas.format, MessageContent.OSE);
		// Position now equals the request length, so only the request bytes are traced.
		trace(bb, bb.position());
		sharedMemoryBuffer.submitByteBuffer(sas.config.writeTimeoutMillis);
		sharedMemoryBuffer.waitForResponse(sas.config.replyTimeoutMillis);
		// waitForResponse has set the limit to the reply length, so this traces just the reply.
		trace(bb, bb.limit());
		t.decode(istream, codec);
	}

	/**
	 * SIGKILL cannot be handled by the target; the output of the kill command is logged.
	 */
	protected void kill() {
		if (pid > 0) {
			String cmd = "kill -SIGKILL " + pid;

			try {
				logger.debug(cmd);
				Process p = Runtime.getRuntime().exec(cmd);
				// The command gets no input; stderr is then logged at ERROR and stdout at INFO.
				p.getOutputStream().close();
				slurp(p.getErrorStream(), Level.ERROR);
				slurp(p.getInputStream(), Level.INFO);
			} catch (Exception e) {
				logger.warn(cmd, e);
			}
		}
	}

	@Override
	public synchronized void close() {
		logger.debug(this + " closing");
		// The channel leaves the owner's valid collection before the shutdown exchange starts.
		sas.channels.valid.remove(this);

		try {
			if (sharedMemoryBuffer.isConnected()) {
				// notify the SAS side that it is time to shut down by sending
				// 0 in message length.
				sharedMemoryBuffer.getByteBuffer(sas.config.replyTimeoutMillis).clear();
				sharedMemoryBuffer.submitByteBuffer(sas.config.writeTimeoutMillis);
				sharedMemoryBuffer.waitForResponse(sas.config.replyTimeoutMillis);
			}
		} catch (Exception e) {
			// A timeout is not logged, because isTimeout has set timedOut; other failures are
			// logged at debug and close continues.
			if (!sharedMemoryBuffer.timedOut) {
				logger.debug("An error occurred notifying SAS to shutdown. shm_key=" + sharedMemoryBuffer.getKey(), e);
			}
		}

		// The kill runs even after a clean shutdown reply; closeAndStuff releases native resources
		// only on its first call.
		kill();
		sharedMemoryBuffer.closeAndStuff();

		if (traceStream != null) {
			try {
				traceStream.close();
			} catch (IOException e) {
				logger.debug("error closing trace file", e);
			}
		}

		logger.info(this + " closed");
	}

	@Override
	public String toString() {
		return "[pid=" + pid + " key=" + sharedMemoryBuffer.getKey() + "]";
	}

	@Override
	public boolean isValid() {
		return sharedMemoryBuffer.isConnected();
	}
}
