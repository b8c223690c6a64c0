/*
 * Runs a pool of external SAS processes, each reached through its own shared-memory buffer, and
 * hands each transaction to an idle one. Startup creates startCount+1 buffers with keys drawn from
 * keyCnt. The first buffer backs a Primordial channel, which launches the process and reads the
 * metadata; each remaining buffer gets a process forked through the primordial. submit borrows a
 * channel from Channels, patches the response-request byte in the SMH segment, scores, and returns
 * the channel. On a timeout, the channel is closed and replaced by a fresh fork. redeploy builds a
 * copy that shares config, key counter, database, codec and stats, and starts a new pool.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class SharedMemorySAS extends AbstractSAS {

	final static Logger logger = Logger.getLogger(SharedMemorySAS.class);
	/**
	 * Shared by every instance; its SasSegmentCodec fits CQV segments to the length given in the
	 * SAS metadata.
	 */
	private final static BufferTransactionCodec bufferTransactionCodec = new BufferTransactionCodec(
			new SasSegmentCodec());

	final TransactionCodec format;
	final Channels<SASSharedMemoryChannel> channels = new Channels<SASSharedMemoryChannel>();
	final SharedMemorySASConfig config;
	/**
	 * Next shared-memory key to try. It is shared with redeployed copies, so a copy keeps counting
	 * upward instead of retrying keys already claimed. It stays at -1 until start(ctx) loads the
	 * configured base key.
	 */
	private final AtomicLong keyCnt;
	private Primordial primordialChannel;
	private SASMetadata metadata;
	/**
	 * Byte offset, within the SMH segment, of the one-byte response-request field; it is read from
	 * the metadata in startSAS.
	 */
	private int smhRespReqOffset;
	public MEHDatabase database;
	private final ElapsedTimeStats channelWaitStat;
	private final ElapsedTimeStats forkStat;

	public SharedMemorySAS() {
		config = new SharedMemorySASConfig();
		format = bufferTransactionCodec;
		keyCnt = new AtomicLong(-1);
		channelWaitStat = new ElapsedTimeStats(
				"SAS Channel Wait",
				"Elapsed wait times and error count waiting for an available SAS channel.");
		forkStat = new ElapsedTimeStats("SAS Process Fork",
				"Elapsed times and error count forking a SAS process.");
	}

	/**
	 * Redeploy copy: metadata, channels and primordial are new, while the key counter keeps
	 * running. start() forks the new processes at once, so a failure surfaces here as an
	 * IOException.
	 */
	private SharedMemorySAS(SharedMemorySAS shmSAS) throws IOException {
		super(shmSAS);
		config = shmSAS.config;
		keyCnt = shmSAS.keyCnt;
		database = shmSAS.database;
		format = shmSAS.format;
		forkStat = shmSAS.forkStat;
		channelWaitStat = shmSAS.channelWaitStat;
		start();
	}

	@Override
	public void accept(Stat.Visitor v) {
		v.visit(channelWaitStat);
		v.visit(forkStat);
	}

	public SharedMemorySASConfig getConfig() {
		return config;
	}

	@Override
	public SharedMemorySAS redeploy(DeploymentId deploymentId)
			throws IOException {
		return new SharedMemorySAS(this);
	}

	@Override
	public SASMetadata getSASMetadata() {
		assert (metadata != null);
		return metadata;
	}

	@Override
	public void start(ServerContext ctx) throws Exception {
		database = ctx.ose.meh.database;
		// Resets the key counter to the configured base before any buffer is created.
		keyCnt.set(this.config.sharedMemoryKey);
		this.start();
		super.start(ctx);
	}

	private void start() throws IOException {
		long time = System.nanoTime();
		logger.debug("starting");
		// With startCount zero, no process starts, channels stay empty and metadata stays null.
		if (this.config.startCount > 0) {
			if (this.config.loopback) {
				throw new TransactionExecutionException("TODO");
			}
			startSAS();
		}
		time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
		logger.info("started, elapsed=" + formatInterval(time));
	}

	/**
	 * Splits a duration under an hour into minutes, seconds and millis. For example, 75250 gives
	 * min 1 and sec 75, so ms is 250, then sec drops to 15, giving "01:15.250".
	 */
	private static String formatInterval(final long elapsedMillis) {
		final TimeUnit millisTimeUnit = TimeUnit.MILLISECONDS;
		assert (millisTimeUnit.toHours(elapsedMillis) == 0);
		long min = millisTimeUnit.toMinutes(elapsedMillis);
		long sec = millisTimeUnit.toSeconds(elapsedMillis);
		long ms = elapsedMillis - TimeUnit.SECONDS.toMillis(sec);
		sec -= TimeUnit.MINUTES.toSeconds(min);
		return String.format("%02d:%02d.%03d", min, sec, ms);
	}

	public static class ChannelWaitTimeout extends
			TransactionExecutionException {
		private static final long serialVersionUID = 1L;

		public ChannelWaitTimeout(String msg) {
			super(msg);
		}
	}

	/**
	 * First tries an untimed poll so the common case skips the stat. Otherwise it waits up to
	 * awaitSASChannelNanos and records the wait, throwing ChannelWaitTimeout if none frees up.
	 * Runtime errors are counted in the stat and rethrown; InterruptedException passes through
	 * uncounted.
	 */
	SASSharedMemoryChannel channel() throws InterruptedException {
		try {
			SASSharedMemoryChannel rv = channels.poll();
			if (rv != null) {
				return rv;
			}

			long t = channelWaitStat.nanoTime();
			rv = channels.poll(config.awaitSASChannelNanos);
			if (rv == null) {
				throw new ChannelWaitTimeout(Utils
						.formatNanos(config.awaitSASChannelNanos)
						+ " passed waiting for a SAS channel");
			}
			channelWaitStat.addElapsedTime(t);
			return rv;
		} catch (RuntimeException e) {
			channelWaitStat.error(e);
			throw e;
		} catch (Error e) {
			channelWaitStat.error(e);
			throw e;
		}
	}

	private void primordialTimeout(SharedMemoryBuffer.Timeout e) {
		logger.error(new StringBuilder()
				.append("A timeout occurred working with the primordial channel ")
				.append(this.primordialChannel)
				.append(".")
				.append(" The process is assumed to be spinning or to have crashed and will be destroyed.")
				.append(" A restart or redeploy is required to resume full functionality.")
				.toString(), e);
		primordialChannel.close();
	}

	/**
	 * Replaces a lost channel: takes one new buffer, forks a process onto it through the
	 * primordial, and registers it in both valid and available. On failure the buffer is closed,
	 * and a primordial timeout also closes the primordial.
	 */
	private void fork1() {
		SharedMemoryBuffer[] bufs = createBuffers(1);
		try {
			SASSharedMemoryChannel ch = this.primordialChannel
					.forkNewChannel(bufs[0]);
			channels.valid.add(ch);
			channels.add(ch);
		} catch (RuntimeException e) {
			if (e instanceof SharedMemoryBuffer.Timeout) {
				primordialTimeout((SharedMemoryBuffer.Timeout) e);
			}
			close(bufs);
			throw e;
		}
	}

	@Override
	public void submit(ServerTransaction txn, SASAction.Type type)
			throws InterruptedException {
		byte[] smh = txn.getSegment(SegmentType.SMH);
		// Keeps the caller's byte so the finally block can restore it, leaving the transaction's
		// SMH segment as it was whatever the outcome.
		byte prev = smh[smhRespReqOffset];
		final SASSharedMemoryChannel ch = this.channel();
		try {
			// Encodes the action type into the response-request byte before the task is sent.
			smh[smhRespReqOffset] = encodedRespReq[type.ordinal()];
			ch.submit(new ScoreTask(this, txn));
			// The channel goes back to the pool only after a successful score or a recoverable
			// error; the timeout path closes it instead.
			channels.add(ch);
		} catch (SharedMemoryBuffer.Timeout e) {
			logger.error(new StringBuilder()
					.append("A timeout occurred working with ")
					.append(ch)
					.append(". The process is assumed to be spinning or to have crashed and will be destroyed.")
					.append(" The transaction is assumed to have triggered the problem and won't be tried again.")
					.toString());
			// Closes the unresponsive channel and forks a replacement so the pool keeps its size;
			// the transaction is not retried.
			ch.close();
			fork1();
			throw e;
		} catch (SharedMemorySASException e) {
			logger.warn(e);
			channels.add(ch);
			throw e;
		} catch (RuntimeException e) {
			logger.error("An error occurred working with SAS.", e);
			channels.add(ch);
			throw e;
		} finally {
			smh[smhRespReqOffset] = prev;
		}
	}

	/**
	 * available holds idle channels, and add pushes to the front so the most recently returned one
	 * is reused first. valid holds every channel started. reserved, once set, is served first by
	 * pollReserved and deferred by poll.
	 */
	static class Channels<T extends OSEChannel> implements Shutdownable {
		final LinkedBlockingDeque<T> available = new LinkedBlockingDeque<T>();
		final Set<T> valid = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
		volatile Set<T> reserved;

		public void add(T ch) {
			assert !(ch instanceof Primordial);
			if (ch.isValid()) {
				available.offerFirst(ch);
			} else {
				ch.close();
			}
		}

		/**
		 * Copies into a concurrent set so pollReserved can remove entries as each reserved channel
		 * comes back.
		 */
		public void reserve(Set<T> set) {
			Set<T> r = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
			r.addAll(set);
			reserved = r;
		}
		
		@Override
		public void shutdown() {
			try {
				while (!valid.isEmpty()) {
					T ch = poll(1);
					if (ch == null) {
						break;
					}
					ch.close();
				}
			} catch (InterruptedException e) {
				logger.debug(e, e);
				Thread.currentThread().interrupt();
			}
			for (T ch : valid) {
				ch.close();
			}
		}

		@CheckForNull
		public T pollReserved(long millis) throws InterruptedException {
			while (!reserved.isEmpty()) {
				T ch = available.pollLast(millis, TimeUnit.MILLISECONDS);
				if (ch == null) {
					for (T rch : reserved) {
						if (rch.isValid()) {
							logger.error("SAS channel " + rch + " is not responding, closing");
							rch.close();
						}
						reserved.remove(rch);
					}
					return null;
				}
				if (reserved.remove(ch)) {
					return ch;
				} else {
					available.offerFirst(ch);
				}
			}
			return null;
		}

		public T poll() {
			try {
				return poll(0);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * With nanos <= 0 there is no wait, and each timed poll restarts the full wait. Reserved
		 * channels rotate to the tail while others remain; firstDeferred stops the cycle. For
		 * example, with [R1, A], R1 moves back and A is returned, while with [R1] alone R1 is
		 * taken. Invalid channels are closed and polling continues.
		 */
		public T poll(long nanos) throws InterruptedException {
			T firstDeferred = null;
			while (true) {
				T rv = nanos <= 0 ? available.pollFirst() : available
						.pollFirst(nanos, TimeUnit.NANOSECONDS);
				if (rv == null) {
					return null;
				}
				if(reserved != null && reserved.contains(rv) && rv != firstDeferred) {
					if(!available.isEmpty()) {
						if (firstDeferred == null) {
							firstDeferred = rv;
						}
						available.offerLast(rv);
						continue;
					}
				}
				if (rv.isValid()) {
					return rv;
				}
				rv.close();
			}
		}
	}

	/**
	 * Skips null slots so a partly filled array from createBuffers can be closed.
	 */
	private static void close(SharedMemoryBuffer[] bufs) {
		for (SharedMemoryBuffer buf : bufs) {
			if (buf != null) {
				buf.closeAndStuff();
			}
		}
	}

	/**
	 * Restores the interrupt flag and rethrows as InterruptedIOException to fit the IOException
	 * callers.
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
	 * Logs only the output already buffered from the process, without blocking, decoded with the
	 * platform charset, then closes the stream.
	 */
	private static void dumpInputStream(Process process) throws IOException {
		try (InputStream is = process.getInputStream()) {
			int avail;
			while ((avail = is.available()) > 0) {
				byte[] bytes = new byte[avail];
				is.read(bytes);
				logger.fatal("\n" + new String(bytes));
			}
		}
	}

	/**
	 * Each buffer tries up to sharedMemoryKeyNumRetry consecutive keys, treating a
	 * ConfigurationException as a key already in use. If any buffer fails, all those made so far
	 * are closed. For example, base 2000 with 25 tries covers 2000..2024, leaves the counter at
	 * 2025, and reports "2000-2025".
	 */
	private SharedMemoryBuffer[] createBuffers(int len) {
		SharedMemoryBuffer[] rv = new SharedMemoryBuffer[len];
		for (int i = 0; i < len; i++) {
			boolean createdShmBuffer = false;
			for (int j = 0; j < config.sharedMemoryKeyNumRetry; ++j) {
				long key = keyCnt.getAndIncrement();
				try {
					rv[i] = new SharedMemoryBuffer(key);
					createdShmBuffer = true;
					break;
				} catch (ConfigurationException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("Shared memory key:" + key
								+ " is already in use");
					}
				}
			}
			if (!createdShmBuffer) {
				close(rv);
				long endKey = keyCnt.get();
				long beginKey = endKey - config.sharedMemoryKeyNumRetry;
				throw new ConfigurationException("Could not find unused "
						+ "shared memory key: " + beginKey + "-" + endKey);
			}
		}
		return rv;
	}

	/**
	 * bufs[0] backs the primordial and each other buffer gets a forked process. Every channel
	 * enters valid before any becomes available. If any step fails, all buffers are closed.
	 */
	private void startSAS() throws IOException {
		SharedMemoryBuffer[] bufs = createBuffers(this.config.startCount + 1);
		boolean started = false;
		try {
			primordialChannel = new Primordial(bufs[0]);
			assert (metadata == null);
			metadata = primordialChannel.waitForSAS();
			smhRespReqOffset = metadata.apie.smh_resp_req.offset;
			assert (metadata.apie.smh_resp_req.length == 1);
			for (int b = 1; b < bufs.length; b++) {
				channels.valid.add(primordialChannel.forkNewChannel(bufs[b]));
			}
			for (SASSharedMemoryChannel ch : channels.valid) {
				channels.add(ch);
			}
			started = true;
		} finally {
			if (!started) {
				close(bufs);
			}
		}
	}

	@Override
	public void shutdown() {
		Services.shutdown(channels);
		if (primordialChannel != null) {
			primordialChannel.close();
		}
	}

	/**
	 * Fits CQV segments to the metadata's cqvLength; other segment types decode unchanged. For
	 * example, with cqvLen 100, a 80-byte segment decodes 80 bytes and skips 20. The transaction
	 * must be a ServerTransaction whose sas is set.
	 */
	static final class SasSegmentCodec extends SegmentCodec {

		@Override
		protected int decode(InputStream ch, Transaction txn, Segment seg,
				int segmentLength) throws IOException {
			final SegmentType type = seg.type;
			if (type == SegmentType.CQV) {
				ServerTransaction stxn = (ServerTransaction) txn;
				final int cqvLen = stxn.sas.getSASMetadata().cqvLength;
				if (segmentLength < cqvLen) {
					// A segment that's too short
					// Decode what was sent
					int rv = super.decode(ch, txn, seg, segmentLength);
					// Skip the remaining space
					ch.skip(cqvLen - segmentLength);
					return rv;
				}
				if (segmentLength > cqvLen) {
					// A segment that's too long
					// Decode what we want
					int rv = super.decode(ch, txn, seg, cqvLen);
					// Set the delta to get back to the end
					seg.getVariableLengthField().setLong(txn,
							(cqvLen - seg.getLength()));
					return rv;
				}
			}
			return super.decode(ch, txn, seg, segmentLength);
		}
	}

	/**
	 * Decodes segments until the stream reports nothing available, returning false as soon as one
	 * segment decode yields 0. An empty stream returns true with no segments.
	 */
	private final static class BufferTransactionCodec extends TransactionCodec {
		BufferTransactionCodec(SegmentCodec segmentCodec) {
			super(segmentCodec);
		}

		@Override
		public boolean decode(Transaction txn, InputStream istream)
				throws IOException {

			while (istream.available() > 0) {
				if (segmentCodec.decode(istream, txn) == 0) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Launches the SAS process through the configured builder, passing its key and settings in the
	 * environment, then waits startSasExitValueCheckDelayMillis. If exitValue succeeds, the
	 * process has already quit, so its output is logged and startup fails.
	 */
	public class Primordial extends SASSharedMemoryChannel {

		private final Process process;

		Primordial(SharedMemoryBuffer buf) throws IOException {
			super(SharedMemorySAS.this, buf);
			SASProcessBuilder spb = SharedMemorySAS.this.config.processBuilder;
			Map<String, String> env = spb.getEnv();
			// These puts change the environment of the config's shared builder, which every launch
			// reuses.
			env.put("METHOD", "SHM");
			env.put("SHM_KEYS", "" + buf.getKey());
			env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName);
			env.put("LOG_PATTERN", "%nrstr("
					+ SharedMemorySAS.this.config.processBuilder
							.getLogPattern() + ")");
			process = spb.getProcessBuilder(buf.getKey()).start();
			sleep(SharedMemorySAS.this.config.startSasExitValueCheckDelayMillis);
			try {
				int rc = process.exitValue();
				dumpInputStream(process);
				throw new ConfigurationException(
						"SAS exited, see the SAS log, rc=" + rc);
			} catch (IllegalThreadStateException e) {
				//Success! SAS hasn't quit.
			}

		}

		@CheckForNull
		synchronized SASMetadata waitForSAS() throws IOException {
			sharedMemoryBuffer
					.waitForResponse((int) TimeUnit.SECONDS.toMillis(sas.config.startSASTimeoutSecs));
			logger.info(this + " connected");
			if (byteBuffer.limit() > 0) {
				SASMetadata rv = new SASMetadata(sas.database, new DataInputStream(istream));
				this.codec = new MessageCodec(sas.format, rv.apie);
				return rv;
			} else {
				return null;
			}
		}

		/**
		 * Synchronized so concurrent fork1 calls don't interleave on the primordial buffer. The
		 * primordial process starts a new process on buf within forkTimeoutMillis, the channel
		 * gets its pid and the shared codec, and the elapsed time is recorded, for example 2500000
		 * ns logged as 2.5ms.
		 */
		synchronized SASSharedMemoryChannel forkNewChannel(
				SharedMemoryBuffer buf) {
			long t = System.nanoTime();
			SASSharedMemoryChannel rv = new SASSharedMemoryChannel(sas, buf);
			rv.pid = this.sharedMemoryBuffer.startNewSAS(buf,
					sas.config.forkTimeoutMillis);
			rv.codec = codec;
			t = System.nanoTime() - t;
			forkStat.addElapsedNanos(t);
			double d = ((double) t)
					/ TimeUnit.MILLISECONDS.toNanos(1);
			logger.info(String.format("%s forked %s in %,1.1fms", this, rv, d));
			return rv;
		}

		@Override
		protected void kill() {
			this.process.destroy();
		}

		@Override
		public String toString() {
			return "[(primordial) key=" + sharedMemoryBuffer.getKey() + "]";
		}

	}
}
