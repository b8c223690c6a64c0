/*
 * Stores per-entity segment data in Redis: each segment becomes one key/value pair that is fetched
 * into a transaction before scoring and written back or deleted afterwards. A Connection turns a
 * segment's key field into a compact binary key and its payload into a versioned value, with
 * optional deflate compression on either side. Fetch and store go through a pipeline when
 * pipelining is on and enough segments are involved, and through one synchronous call per segment
 * otherwise. Any path that keeps failing calls disable, which turns the store off and polls Redis
 * every second until a ping/pong round trip succeeds.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.DNXAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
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

/**
 * Entity state storage for the {@linkplain MEHAdapter adapter} based on <a href=
 * "https://redis.io/">Redis</a>.
 *
 */
public class RedisMEH extends MEH {

	/**
	 * First byte of every stored value; decodeVal throws AssertionError when a read value starts
	 * with any other byte.
	 */
	static final byte VALUE_LAYOUT_VERSION = 1;

	/**
	 * Read only when a Connection is created, so changing these settings later affects new
	 * connections only.
	 */
	final FlaterConfig keyDeflaterConfig = new FlaterConfig();
	final FlaterConfig valDeflaterConfig = new FlaterConfig();

	/**
	 * if true, pipeline all operations in a single transaction greater than or
	 * equal to {@link #pipelineFetchThreshold} and {@link #pipelineStoreThreshold}.
	 */
	boolean pipelineEnabled;

	/**
	 * if {@link #pipelineEnabled} is true and this count or greater number of
	 * entities are retrieved, use a pipeline for all entities.
	 */
	int pipelineFetchThreshold = 2;

	/**
	 * if {@link #pipelineEnabled} is true and this count or greater number of
	 * entities are stored, use a pipeline for all entities.
	 */
	int pipelineStoreThreshold = 2;

	/**
	 * The number of times a failed Redis operation is retried before failing and
	 * disabling this connector.
	 */
	int maxAttempts = 3;

	/**
	 * Store and connection factory shared by every Connection and by the availability probe.
	 */
	final Redis redis;

	private ScheduledExecutorService maintenanceExecutor;
	private ScheduledFuture<?> scheduledFuture;

	/**
	 * connectStats times opening a connection; the per-table arrays are indexed [table
	 * index][segment index], and the pipeline arrays by the number of segments sent in one
	 * pipeline.
	 */
	final ElapsedTimeStats connectStats;
	final ElapsedTimeStats[] pipelineFetchStats;
	final ElapsedTimeStats[] pipelineStoreStats;
	final ElapsedTimeStats[][] getStats;
	final ElapsedTimeStats[][] setStats;
	final ElapsedTimeStats[][] delStats;

	@ConstructorProperties({ "database", "redis" })
	public RedisMEH(MEHDatabase db, Redis redis) {
		// Pipelining defaults to what the Redis client reports it supports; setPipeline can
		// override it afterwards.
		super(db, new MEHConfig());
		this.redis = redis;
		this.pipelineEnabled = redis.supportsPipeline();
		connectStats = new ElapsedTimeStats("RedisMEH Connect");
		int tableCnt = db.tables.length;
		int segCnt = 0;
		getStats = new ElapsedTimeStats[tableCnt][];
		setStats = new ElapsedTimeStats[tableCnt][];
		delStats = new ElapsedTimeStats[tableCnt][];
		for (int t = 0; t < tableCnt; t++) {
			int lmt = db.tables[t].segmentLimit;
			segCnt += lmt;
			getStats[t] = new ElapsedTimeStats[lmt];
			setStats[t] = new ElapsedTimeStats[lmt];
			delStats[t] = new ElapsedTimeStats[lmt];
			for (int s = 0; s < lmt; s++) {
				// Gives stat names such as " X03" (table type, then a two-digit segment index), so
				// each table/segment pair gets its own get, set and del timer.
				String n = String.format(" %s%02d", db.tables[t].type, s);
				getStats[t][s] = new ElapsedTimeStats("RedisMEH Get" + n);
				setStats[t][s] = new ElapsedTimeStats("RedisMEH Set" + n);
				delStats[t][s] = new ElapsedTimeStats("RedisMEH Del" + n);
			}
		}
		// Sized segCnt + 1 and filled from 1, so a pipeline of n segments is timed by entry n;
		// entry 0 stays null, and both pipeline methods return before indexing when the count is
		// 0.
		pipelineFetchStats = new ElapsedTimeStats[segCnt + 1];
		pipelineStoreStats = new ElapsedTimeStats[segCnt + 1];
		for (int i = 1; i <= segCnt; i++) {
			String n = String.format("(%02d)", i);
			pipelineFetchStats[i] = new ElapsedTimeStats("RedisMEH Pipeline Fetch " + n);
			pipelineStoreStats[i] = new ElapsedTimeStats("RedisMEH Pipeline Store " + n);
		}
	}

	@Override
	public void accept(Stat.Visitor v) {
		v.visit(connectStats);
		v.visit(getStats);
		v.visit(setStats);
		v.visit(delStats);
		v.visit(pipelineFetchStats);
		v.visit(pipelineStoreStats);
	}

	@Override
	protected final MEHConnection createConnection() {
		return new Connection(this);
	}

	/**
	 * Returns the exception instead of throwing it so callers can write "throw disable(e)"; the
	 * reason string comes from the root cause of t.
	 */
	TransactionExecutionException disable(Throwable t) {
		String reason = disabledReason.get();
		// The compare-and-set lets only the first failure log, disable the store and schedule a
		// probe; later calls, including failing probes, just get an exception carrying the stored
		// reason.
		if (reason == null && disabledReason.compareAndSet(null, reason = "MEH unavailable: " + Throwables.getRootCause(t))) {
			logger.error(reason);
			// The monitor executor is created once, on first disable, and reused by every later
			// outage.
			if (maintenanceExecutor == null) {
				NamedThreadFactory tf = new NamedThreadFactory("RedisMEH Availability Monitor", false);
				maintenanceExecutor = Executors.newScheduledThreadPool(1, tf);
			}
			Runnable cmd = new Runnable() {
				@Override
				public void run() {
					// Runs every 1000 ms, first after 1000 ms. The reason is cleared before
					// re-enabling so a later failure can disable again, and after this probe is
					// cancelled, so the probe that failure schedules is not cancelled here.
					// cancel(false) does not interrupt this running task.
					try {
						test();
						scheduledFuture.cancel(false);
						scheduledFuture = null;
						disabledReason.set(null);
						logger.info("MEH access restored!");
						setEnabled(true);
					} catch (RuntimeException e) {
						String s = "MEH (still) unavailable: " + Throwables.getRootCause(e);
						if (logger.isDebugEnabled()) {
							logger.debug(s, e);
						} else {
							logger.warn(s);
						}
					}
				}
			};
			// Disabled before the probe is scheduled, so the probe's setEnabled(true) cannot run
			// ahead of this call.
			setEnabled(false);
			long period = 1000L;
			scheduledFuture = maintenanceExecutor.scheduleAtFixedRate(cmd, period, period, TimeUnit.MILLISECONDS);
		}

		return new MEHException(reason, null);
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
	 * Uses a fresh Connection, so the probe does not share buffers, codecs or cached keys with
	 * connections serving transactions.
	 */
	protected void test() {
		Connection c = (Connection) createConnection();
		c.test();
	}

	/**
	 * Growable byte array with a logical size; only the first size bytes of buf are meaningful.
	 */
	static class Buffer {

		byte[] buf = {};
		int size;

		byte[] buf() {
			return Arrays.copyOf(buf, size);
		}

		/**
		 * Grows to exactly len, keeping the first size bytes, and may replace buf, so callers must
		 * re-read buf rather than keep an older reference.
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
	 * Wraps one Deflater and one Inflater; each Connection owns its own Codec pair, so the
	 * stateful zlib objects are never shared between connections.
	 */
	static class Codec {
		final boolean enabled;
		private final Inflater decoder;
		private final Deflater encoder;

		/**
		 * The Deflater and Inflater are always built from the config; enabled only decides whether
		 * encode compresses, and decode asserts it is set.
		 */
		Codec(FlaterConfig config) {
			encoder = new Deflater(config.encodeLevel, config.noWrap);
			encoder.setStrategy(config.encodeStrategy);
			decoder = new Inflater(config.noWrap);
			enabled = config.enabled;
		}

		/**
		 * Inflates b into work, replacing its contents; on return work.size holds the decoded
		 * length and work.buf may be longer than that.
		 */
		void decode(byte[] b, Buffer work) throws DataFormatException {
			assert enabled;
			decoder.reset();
			// The input is copied with one extra zero byte appended, which the Inflater needs when
			// the nowrap (raw deflate) option is set.
			decoder.setInput(Arrays.copyOf(b, b.length + 1));
			work.size = 0;
			for (;;) {
				byte[] buf = work.buf;// capacity
				work.size += decoder.inflate(buf, work.size, buf.length - work.size);
				if (decoder.finished()) {
					break;
				}
				// Grows by about half plus one, so even an empty buffer grows: 0 to 1, 1 to 2, 2
				// to 4, 4 to 7, and so on.
				work.ensureCapacity(buf.length + (buf.length >> 1) + 1);
			}
		}

		/**
		 * Compresses the first buf.size bytes of buf using work as scratch, or copies them
		 * unchanged when compression is off; either way the result is a new array of the exact
		 * length.
		 */
		byte[] encode(Buffer buf, Buffer work) {
			if (enabled) {
				encoder.reset();
				encoder.setInput(buf.buf, 0, buf.size);
				encoder.finish();
				// Starts the output at the input's size and grows it by half whenever deflate
				// fills it before finishing.
				work.ensureCapacity(buf.size);
				work.size = 0;
				for (;;) {
					work.size += encoder.deflate(work.buf, work.size, work.buf.length - work.size,
							Deflater.FULL_FLUSH);
					if (encoder.finished()) {
						break;
					}
					work.ensureCapacity(work.buf.length + (work.buf.length >> 1));
				}
				return Arrays.copyOf(work.buf, work.size);
			}
			return buf.buf();
		}
	}

	/**
	 * Per-connection state: buffer1 holds the raw key or value being built, buffer2 holds
	 * compressed or decompressed bytes, and keys caches each segment's encoded key so a store
	 * after a fetch reuses it.
	 */
	private class Connection extends MEHConnection {

		protected final Buffer buffer1 = new Buffer();
		protected final Buffer buffer2 = new Buffer();
		protected final Codec keyCodec;
		protected final Codec valCodec;

		/**
		 * key buffer <code>[tableIndex][segmentIndex]</code>, usable for retrieval or
		 * deletion
		 */
		protected final byte[][][] keys;

		/**
		 * Holds pipeline reply handles in the order requests were sent; both pipeline methods
		 * clear it in finally, so it is empty when the next pipeline starts.
		 */
		private final FastList<Object> futures = new FastList<>(new Object[10]);

		/**
		 * Allocates one key slot per segment of every table; slots start null and are filled by
		 * encodeKey.
		 */
		Connection(MEH meh) {
			super(meh);
			this.keyCodec = new Codec(keyDeflaterConfig);
			this.valCodec = new Codec(valDeflaterConfig);
			this.keys = new byte[database.tables.length][][];
			for (MEHTable tbl : database.tables) {
				this.keys[tbl.index] = new byte[tbl.segmentLimit][];
			}
		}

		/**
		 * Writes "pong" under key "ping" and reads it back; a different reply throws
		 * RuntimeException with the reply in hex, and a connect failure is passed to disable.
		 */
		void test() {
			try (Redis.SynchronousConnection c = redis.synchronousConnect()) {
				byte[] ping = "ping".getBytes(Utf8.charset);
				byte[] pong = "pong".getBytes(Utf8.charset);
				c.set(ping, pong);
				byte[] rv = (byte[]) c.get(ping);
				if (!Arrays.equals(pong, rv)) {
					throw new RuntimeException(Utils.toHex(rv));
				}
			} catch (MEHConnectException e) {
				throw disable(e);
			}
		}

		/**
		 * A null value means the key was absent, and the segment is left untouched.
		 */
		protected void decodeVal(ServerTransaction txn, MEHSegment seg, byte[] val) {
			byte[] decodedVal;
			int len;
			if (val == null) {
				return;
			}
			decodedVal = val;
			len = val.length;
			if (valCodec.enabled) {
				try {
					valCodec.decode(val, buffer2);
					// The decoded bytes stay in buffer2 and are copied into the transaction
					// segment by decodePayload before anything else reuses buffer2.
					decodedVal = buffer2.buf;
					len = buffer2.size;
				} catch (DataFormatException e) {
					// Rebuilding the key only for the log message; encodeKey returns the cached
					// key when one is present.
					byte[] key = encodeKey(seg, txn);
					logger.error(e + " for key " + print(key));
					return;
				}
			}

			// Value layout: byte 0 is the layout version, then versionField.length bytes of the
			// segment version field, then the payload.
			byte version = decodedVal[0];
			if (version == VALUE_LAYOUT_VERSION) {
				final Field f = seg.versionField;
				f.setByteArray(txn, decodedVal, 1);
				decodePayload(txn, seg, decodedVal, len, 1 + f.length);
			} else {
				throw new AssertionError("The Redis MEH has incompatible values, use flushall.");
			}
		}

		/**
		 * Copies len - offset payload bytes into the transaction segment just after its header.
		 */
		private void decodePayload(ServerTransaction txn, MEHSegment seg, byte[] decodedVal, int len, int offset) {
			byte[] buf = txn.getSegment(seg.type);
			assert buf != null : seg.type;
			int payloadLen = len - offset;
			int availLen = buf.length - seg.headerLength;
			// Example: a 100-byte segment with a 20-byte header has 80 bytes free; a 120-byte
			// payload makes a Z table get a new 140-byte segment, while any other table gets the
			// first 80 bytes and a warning.
			if (availLen < payloadLen) {
				if (seg.table.type == MEHTable.Type.Z) {
					byte[] n = new byte[seg.headerLength + payloadLen];
					System.arraycopy(buf, 0, n, 0, seg.headerLength);
					txn.addSegment(seg.type, n);
					buf = n;
					seg.variableDataLengthField.encodeLong(txn, payloadLen);
				} else {
					logger.warn(
							seg.type + " content length (" + payloadLen + ") exceeds limit (" + availLen + "). The data is likely not compatible.");
					payloadLen = availLen;
				}
			}
			System.arraycopy(decodedVal, offset, buf, seg.headerLength, payloadLen);
			if (seg.table.type == MEHTable.Type.Z) {
				seg.contentLengthField.encodeLong(txn, payloadLen);
			}
		}

		/**
		 * Encodes the key on first use in this connection and caches it per table and segment;
		 * release and a fetch of a segment without a key value clear the slot.
		 */
		protected byte[] encodeKey(MEHSegment seg, ServerTransaction txn) {
			byte[] rv = this.keys[seg.table.index][seg.index];
			if (rv == null) {
				this.encodeKey0(seg, txn);
				rv = this.keyCodec.encode(this.buffer1, this.buffer2);
				this.keys[seg.table.index][seg.index] = rv;
			}
			return rv;
		}

		/**
		 * Raw key: byte 0 is the first letter of the table type name, byte 1 the segment index,
		 * bytes 2-3 the tenant multi-org id big-endian, then the key field bytes.
		 */
		private void encodeKey0(MEHSegment seg, ServerTransaction txn) {
			final Field keyField = seg.mehKeyField;
			byte[] buf = this.buffer1.ensureCapacity(4 + keyField.length);
			buf[0] = (byte) seg.table.type.name().charAt(0);
			buf[1] = seg.index;
			int multiOrgId = txn.getTenantMultiOrg().id;
			// The id must fit 16 bits: id 300 is stored as 0x01 0x2C, while 65536 shifts to 1 and
			// throws ConfigurationException.
			if (multiOrgId >> 16 != 0) {
				throw new ConfigurationException(txn.getTenantMultiOrg());
			}
			buf[2] = (byte) (multiOrgId >> 8);
			buf[3] = (byte) (multiOrgId);
			keyField.getByteArray(txn, buf, 4);
			this.buffer1.size = 4 + keyField.length;
		}

		/**
		 * Builds the layout decodeVal reads (version byte, version field, payload) in buffer1 and
		 * returns it encoded by valCodec.
		 */
		protected byte[] encodeVal(MEHSegment seg, ServerTransaction txn) {

			this.buffer1.buf[0] = VALUE_LAYOUT_VERSION;
			this.buffer1.size = 1;
			seg.versionField.getByteArray(txn, this.buffer1.buf, 1);
			this.buffer1.size += seg.versionField.length;
			// The payload length is read from the segment's length field, not from the array size,
			// so only the used part after the header is stored.
			int len = seg.getLengthField.decodeInt(txn);
			this.buffer1.ensureCapacity(this.buffer1.size + len);
			byte[] b = txn.getSegment(seg.type);
			System.arraycopy(b, seg.headerLength, this.buffer1.buf, this.buffer1.size, len);
			this.buffer1.size += len;
			return this.valCodec.encode(this.buffer1, this.buffer2);
		}

		/**
		 * Counts segments that have a key value to choose pipelined or one-by-one retrieval, then
		 * records this connection on the transaction.
		 */
		@Override
		public final void fetchFromStore(ServerTransaction txn) {
			int fetchCnt = 0;
			for (MEHSegment[] tsegs : txn.getMEHSegments()) {
				for (MEHSegment seg : tsegs) {
					if (seg.hasKeyValue(txn)) {
						fetchCnt++;
					}
				}
			}
			// With the default threshold of 2, a single key is fetched synchronously and two or
			// more go through one pipeline.
			if (pipelineEnabled && pipelineFetchThreshold <= fetchCnt) {
				this.pipelineFetch(txn);
			} else {
				this.synchronousFetch(txn);
			}

			txn.meh = this;
		}

		/**
		 * Sends every GET, flushes once, then awaits replies in send order; the same hasKeyValue
		 * test in both loops keeps futures index x matched to its segment.
		 */
		private void pipelineFetch(ServerTransaction txn) {
			assert this.futures.size() == 0;
			for (int i = 0;;) {
				ElapsedTimeStats stats = connectStats;
				long t = stats.nanoTime();
				try (Redis.PipelineConnection c = redis.pipelineConnect()) {
					stats.addElapsedTime(t);
					int cnt = 0;
					// pre-check
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.hasKeyValue(txn)) {
								cnt++;
							}
						}
					}
					if (cnt == 0) {
						return;
					}
					// From here on a failure is recorded against the pipeline timer for this count
					// rather than connectStats.
					stats = pipelineFetchStats[cnt];
					t = stats.nanoTime();
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.hasKeyValue(txn)) {
								byte[] key = this.encodeKey(seg, txn);
								futures.add(c.get(key));
							} else {
								// A segment with no key value drops any cached key, so a later
								// store cannot reuse another entity's key.
								keys[seg.table.index][seg.index] = null;
							}
						}
					}
					c.flush();
					int x = 0;
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.hasKeyValue(txn)) {
								byte[] val = (byte[]) c.await(futures.get(x++));
								this.decodeVal(txn, seg, val);
							}
						}
					}
					stats.addElapsedTime(t);
					return;
				} catch (RuntimeException | MEHConnectException e) {
					stats.error(e);
					if (logger.isDebugEnabled()) {
						logger.debug(i + " pipelineFetch failed", e);
					}
					// i starts at 0 and is checked before incrementing, so with maxAttempts 3 the
					// work runs up to four times; the fourth failure disables the store.
					if (i++ >= maxAttempts) {
						throw disable(e);
					}
				} finally {
					this.futures.clear();
				}
			}
		}

		/**
		 * Same retry and ordering scheme as pipelineFetch: one DEL or SET per segment whose
		 * persist indicator requires it, one flush, then every reply is awaited.
		 */
		private void pipelineStore(ServerTransaction txn) {
			for (int i = 0;;) {
				ElapsedTimeStats stats = connectStats;
				long t = stats.nanoTime();
				try (Redis.PipelineConnection c = redis.pipelineConnect()) {
					stats.addElapsedTime(t);
					int cnt = 0;
					// pre-check
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.persistRequired(txn)) {
								cnt++;
							}
						}
					}
					if (cnt == 0) {
						return;
					}
					stats = pipelineStoreStats[cnt];
					t = stats.nanoTime();
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.persistRequired(txn)) {
								byte[] key = this.encodeKey(seg, txn);
								if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE) {
									futures.add(c.del(key));
								} else {
									assert seg.getPersistInd(txn).op != PersistInd.Op.NONE;
									futures.add(c.set(key, this.encodeVal(seg, txn)));
								}
							}
						}
					}
					c.flush();
					for (int j = 0, je = futures.size(); j < je; j++) {
						c.await(futures.get(j));
					}
					stats.addElapsedTime(t);
					return;
				} catch (RuntimeException | MEHConnectException e) {
					stats.error(e);
					if (logger.isDebugEnabled()) {
						logger.debug(i + " pipeline store failed", e);
					}
					if (i++ >= maxAttempts) {
						throw disable(e);
					}
				} finally {
					this.futures.clear();
				}
			}
		}

		/**
		 * Hex form of a key, used only in log messages.
		 */
		protected String print(byte[] b) {
			return new String(Hex.encodeHex(b));
		}

		/**
		 * Clears cached keys so the next transaction on this connection re-encodes them from its
		 * own key fields.
		 */
		@Override
		public void release() {
			super.release();
			for (byte[][] key : this.keys) {
				Arrays.fill(key, null);
			}
		}

		/**
		 * Returns without connecting when no segment needs persisting; otherwise the same
		 * threshold rule as fetchFromStore picks pipelined or synchronous writes.
		 */
		@Override
		protected final void updateStore(ServerTransaction txn) {

			// pre-check
			int persistCnt = 0;
			for (MEHSegment[] tsegs : txn.getMEHSegments()) {
				for (MEHSegment seg : tsegs) {
					if (seg.persistRequired(txn)) {
						persistCnt++;
					}
				}
			}
			if (persistCnt == 0) {
				return;
			}

			if (pipelineEnabled && pipelineStoreThreshold <= persistCnt) {
				this.pipelineStore(txn);
			} else {
				this.synchronousStore(txn);
			}

		}

		/**
		 * Opens one connection and reads each segment with a key value in turn; a failure anywhere
		 * restarts the whole transaction's fetch on a new connection.
		 */
		private void synchronousFetch(ServerTransaction txn) {
			for (int i = 0;;) {
				ElapsedTimeStats stats = connectStats;
				long t = stats.nanoTime();
				try (Redis.SynchronousConnection cnxn = redis.synchronousConnect()) {
					stats.addElapsedTime(t);
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.hasKeyValue(txn)) {
								// Switches the timer per segment, so a failure after connecting is
								// charged to that segment's get timer.
								stats = getStats[seg.table.index][seg.index];
								t = stats.nanoTime();
								byte[] key = this.encodeKey(seg, txn);
								byte[] val = (byte[]) cnxn.get(key);
								this.decodeVal(txn, seg, val);
								stats.addElapsedTime(t);
							} else {
								this.keys[seg.table.index][seg.index] = null;
							}
						}
					}
					return;
				} catch (RuntimeException | MEHConnectException e) {
					stats.error(e);
					if (logger.isDebugEnabled()) {
						logger.debug(i + " synchronousFetch() failed", e);
					}
					if (i++ >= maxAttempts) {
						throw disable(e);
					}
				}
			}
		}

		/**
		 * Writes segment by segment on one connection, deleting or setting according to the
		 * persist indicator; a retry repeats every write, including ones that already succeeded.
		 */
		private void synchronousStore(ServerTransaction txn) {
			for (int i = 0;;) {
				ElapsedTimeStats stats = connectStats;
				long t = stats.nanoTime();
				try (Redis.SynchronousConnection cnxn = redis.synchronousConnect()) {
					stats.addElapsedTime(t);
					for (MEHSegment[] tsegs : txn.getMEHSegments()) {
						for (MEHSegment seg : tsegs) {
							if (seg.persistRequired(txn)) {
								byte[] key = this.encodeKey(seg, txn);
								if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE) {
									stats = delStats[seg.table.index][seg.index];
									t = stats.nanoTime();
									cnxn.del(key);
								} else {
									stats = setStats[seg.table.index][seg.index];
									t = stats.nanoTime();
									assert seg.getPersistInd(txn).op != PersistInd.Op.NONE;
									cnxn.set(key, this.encodeVal(seg, txn));
								}
								stats.addElapsedTime(t);
							}
						}
					}
					return;
				} catch (RuntimeException | MEHConnectException e) {
					stats.error(e);
					if (logger.isDebugEnabled()) {
						logger.debug(i + " synchronous store failure", e);
					}
					if (i++ >= maxAttempts) {
						throw disable(e);
					}
				}
			}
		}

		/**
		 * Any overwrite setting other than OFF deletes the stored entry first; the reason code is
		 * NONE in every case.
		 */
		@Override
		public SmhReasonCode dnxInit(ServerTransaction txn, MEHTable tbl, String segmentId, Field keyField,
				DNXAction.Overwrite overwrite) {
			if (overwrite != DNXAction.Overwrite.OFF) {
				dnxPurge(txn, tbl, segmentId, keyField);
			}
			return SmhReasonCode.NONE;
		}

		/**
		 * @param f
		 *            field containing member key
		 * @param segmentId
		 *            segment id
		 * @param tbl
		 *            table
		 * @param txn
		 *            transaction
		 * @return buffer for key
		 */
		private byte[] encodeKey(Field f, String segmentId, MEHTable tbl, ServerTransaction txn) {
			byte[] buf = this.buffer1.ensureCapacity(4 + f.length);
			buf[0] = (byte) tbl.type.name().charAt(0);
			// The segment id string is parsed as a decimal index and cast to a byte, and this key
			// is not cached in keys.
			buf[1] = (byte) Integer.parseInt(segmentId);
			int multiOrgId = txn.getTenantMultiOrg().id;
			if (multiOrgId >> 16 != 0) {
				throw new ConfigurationException(txn.getTenantMultiOrg());
			}
			buf[2] = (byte) (multiOrgId >> 8);
			buf[3] = (byte) (multiOrgId);
			f.getByteArray(txn, buf, 4);
			this.buffer1.size = 4 + f.length;
			return this.keyCodec.encode(this.buffer1, this.buffer2);
		}

		/**
		 * Deletes one entry with the shared retry rule; the segment id also selects the del timer.
		 */
		@Override
		public SmhReasonCode dnxPurge(ServerTransaction txn, MEHTable tbl, String segmentId,
				Field keyField) {
			byte[] key = encodeKey(keyField, segmentId, tbl, txn);
			int segIdx = Integer.parseInt(segmentId);
			for (int i = 0;;) {
				ElapsedTimeStats stats = connectStats;
				long t = stats.nanoTime();
				try (Redis.SynchronousConnection redisCnxn = redis.synchronousConnect()) {
					stats.addElapsedTime(t);
					stats = delStats[tbl.index][segIdx];
					t = stats.nanoTime();
					redisCnxn.del(key);
					break;
				} catch (RuntimeException | MEHConnectException e) {
					stats.error(e);
					if (logger.isDebugEnabled()) {
						logger.debug(i + " del() failed", e);
					}
					if (i++ >= maxAttempts) {
						throw disable(e);
					}
				}
			}

			return SmhReasonCode.NONE;
		}
	}

}
