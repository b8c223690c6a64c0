package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.python.Python;
import com.ralnoro.finance.fraud.engine.action.AlterMehLocks;
import com.ralnoro.finance.fraud.engine.action.SamsAlertAction;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.SmhReturnCode;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.sas.SAS;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * Runnable: run() executes the action, then releases the MEH connection and, on an EngineThread,
 * fires the completion callback.
 */
public class ServerTransaction extends ParkableTransaction implements Runnable {
	/**
	 * Per-thread buffer used to decode the multiOrg name; cleared on each
	 * {@link ThreadLocal#get()}.
	 */
	private static final ThreadLocal<StringBuilder> getMultiOrgStringBuilder = new ThreadLocal<StringBuilder>() {
		@Override
		protected StringBuilder initialValue() {
			return new StringBuilder(16);
		}

		// get() empties the builder so each caller starts blank; a second user on the same thread
		// during a decode would wipe the first user's text.
		@Override
		public StringBuilder get() {
			StringBuilder rv = super.get();
			rv.setLength(0);
			return rv;
		}

	};
	private static final Logger logger = Logger.getLogger(ServerTransaction.class);
	/**
	 * Sentinel marking that the completion callback has already run; it is compared by identity.
	 */
	private static final SequentialBatch.WhenEngineThreadDone DONE = new SequentialBatch.WhenEngineThreadDone() {
		@Override
		public void whenEngineThreadDone(ServerTransaction txn) {
			// no-op
		}
	};
	public final OSE ose;
	public Connector connector;
	public OSEChannel clientChannel;
	// -------------------- elapsedNanos --------------------
	/**
	 * If zero, the start nano time of this transaction is used instead.
	 */
	private long elapsedNanoTime;
	public SAS sas;
	public AlertService alertService;
	public Action executeAction;
	public ElapsedTimeStats executeActionStat;
	public Model model;
	public MEHConnection meh;
	public boolean sentToMinion;
	public boolean disableStats;
	public Object failureReason;
	/**
	 * segment row exists bitset
	 */
	public long segmentRowsExists;
	public AlertContext alertContext;
	/**
	 * Lazily created by {@link #getMEHSegments()}.
	 */
	private MEHSegment[][] mehSegments;
	public Set<SegmentType> ignoreMehSegments = new HashSet<SegmentType>(0);
	public Set<SegmentType> readOnlyMehSegments = new HashSet<SegmentType>(0);
	/**
	 * Caches {@link MultiOrg} instance so {@link #getMultiOrg()} is not
	 * expensive.
	 */
	private MultiOrg multiOrg;
	/**
	 * Caches {@link MultiOrg} instance so {@link #getTenantMultiOrg()} is not
	 * expensive.
	 */
	private MultiOrg tenantMultiOrg;
	private SequentialBatch.WhenEngineThreadDone whenEngineThreadDone;
	/** Wall-clock arrival time, set with the start nano time. */
	public long startMilliTime;
	/** The Python scorer of this transaction, when Python scoring is configured. */
	public Python python;
	private long pythonStartMilliTime;
	/** Set by an AlterMehLocks action for the MEH fetch of this transaction. */
	public AlterMehLocks alterMehLocks;
	/** A failure to report when a FailAction runs. */
	public Object pendingException;

	public ServerTransaction(OSE ose, Action executeAction) {
		super(ose.messageApiEncoding);
		this.ose = ose;
		this.executeAction = executeAction;
		this.executeActionStat = ose.stats.engineRun;
	}

	/**
	 * Returns the elapsed nano time for this transaction. This is intended to
	 * be measuring the time to completely execute this transaction. In order to
	 * get the total time, once execution is complete, {@link #elapsedNanos(long)} should be
	 * used.
	 *
	 * @return elapsed nano time for this transaction
	 * @see #elapsedNanos(long)
	 */
	public long elapsedNanos() {
		// Zero means no mark has been recorded yet, so the time is measured from the transaction
		// start.
		long prev = elapsedNanoTime;
		if (prev == 0) {
			prev = getStartNanoTime();
		}
		return System.nanoTime() - prev;
	}

	/**
	 *
	 * @return the total nanoseconds consumed by this transaction
	 * @see System#nanoTime()
	 * @see #elapsedNanos()
	 */
	public long elapsedNanos(long nanoTime) {
		// Records nanoTime as the new mark and returns the span since the previous mark. With
		// start 1000, calls with 1500 and then 1800 return 500 and then 300.
		long prev = elapsedNanoTime;
		elapsedNanoTime = nanoTime;
		if (prev == 0) {
			prev = getStartNanoTime();
		}
		return elapsedNanoTime - prev;
	}

	/**
	 * Replies to its client, if needed.
	 *
	 * @see #clientChannel
	 */
	public void sendReply() {
		// No channel means no reply is owed, or one was already sent.
		if (clientChannel == null) {
			return;
		}
		if (responseRequired()) {
			MessageAPIEncoding apie = getMessageApiEncoding();
			Field f = apie.smhMessageTypeField;
			try {
				f.setByte(this, apie.encodedSmhMsgTypeRESPONSE);
				clientChannel.submit(this);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping; clientChannel stays set on this
				// path.
				Thread.currentThread().interrupt();
				throw new TransactionExecutionException(e);
			}
		}
		// Cleared even when no response was required, so a later call does nothing.
		clientChannel = null;
	}

	/**
	 *
	 * @return meh segments for the model and tenant multi-org associated with
	 *         this transaction.
	 */
	public MEHSegment[][] getMEHSegments() {
		// Built once; model, multiOrg and sas must be set before the first call, because later
		// changes to them are not seen.
		if (mehSegments == null) {
			mehSegments = createMEHSegments();
		}
		return mehSegments;
	}

	private MEHSegment[][] createMEHSegments() {
		Model mdl = getModel();
		MEHSegment[][] modelSegs = mdl == null
		    ? MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT : mdl.segments;
		MEHSegment[][] multiOrgSegs = getTenantMultiOrg().segments;
		int tableCnt = ose.meh.database.tables.length;
		if (modelSegs.length == 0) {
			if (multiOrgSegs.length == 0) {
				// When neither source has segments, each table gets the shared empty array so
				// callers can index any table.
				MEHSegment[][] rv = new MEHSegment[tableCnt][];
				Arrays.fill(rv, MEHSegment.EMPTY_MEH_SEGMENT_ARRAY);
				return rv;
			}
			return multiOrgSegs;
		} else {
			if (multiOrgSegs.length == 0) {
				return modelSegs;
			}
		}
		/*
		 * If we are here that means both the model' segments and the
		 * multi-org's segments have at least one element in it, and both
		 * contain the same number of row-pointers (equal to the number of
		 * tables).
		 */
		assert modelSegs.length == multiOrgSegs.length;
		MEHSegment[][] rv = new MEHSegment[tableCnt][];
		for (int t = 0; t < tableCnt; t++) {
			// Identity check, so only the shared empty constant counts as empty. The model's
			// segments win per table, and the two sources must not both fill the same table.
			if (modelSegs[t] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY) {
				rv[t] = multiOrgSegs[t];
			} else {
				assert multiOrgSegs[t] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY;
				rv[t] = modelSegs[t];
			}
		}
		return rv;
	}

	/**
	 * If it doesn't exist, add a singleton segment to the transaction.
	 *
	 * @return true if the segment was added
	 * @see #addSegment(SegmentType)
	 */
	public boolean addSegmentIfMissing(SegmentType type) {
		if (hasSegment(type)) {
			return false;
		}
		addSegment(type);
		return true;
	}

	/**
	 * Creates a new segment using the vanilla segment stub as the contents. If
	 * the segment already exists, then it is replaced.
	 *
	 * @param type
	 *          of segment to add
	 * @return the contents of the segment
	 * @see SegmentType
	 */
	@Override
	public byte[] addSegment(SegmentType type) {
		byte[] stub = getMessageApiEncoding().getSegmentStub(type);
		ByteArrayFactory f = context.byteArrayFactory;
		// Copies the stub so that edits to this segment never touch the shared stub.
		byte[] bytes = f.getByteArray(stub.length);
		System.arraycopy(stub, 0, bytes, 0, stub.length);
		addSegment(type, bytes);
		return bytes;
	}

	/**
	 * Associates this segment type to the provided byte array. If the segment
	 * already exists, then it is replaced.
	 *
	 * @param type
	 * @param bytes
	 */
	@Override
	public void addSegment(SegmentType type, byte[] bytes) {
		segments[type.ordinal()] = bytes;
	}

	/**
	 * Drops the provided segment from this transaction and recycles the
	 * segment's backing store through the context's byte array factory.
	 *
	 * @param type
	 */
	public void dropSegment(SegmentType type) {
		int idx = type.ordinal();
		// The array goes back to the factory for reuse, so callers must not keep it after this.
		byte[] bytes = segments[idx];
		segments[idx] = null;
		context.byteArrayFactory.recycle(bytes);
	}

	public void fail(Object t) {
		// The first failure wins; later calls keep the original reason and codes and are not
		// counted again.
		if (failureReason != null) {
			return;
		}
		assert t != null;
		failureReason = t;
		if (t instanceof TransactionExecutionException) {
			TransactionExecutionException x = (TransactionExecutionException) t;
			fail(x.getSmhReturnCode(), x.getSmhReasonCode(), x.getSmhInfo1Code());
		} else {
			// Anything other than a TransactionExecutionException is reported as FAILED/INTERNAL
			// with an empty info1.
			fail(SmhReturnCode.FAILED, SmhReasonCode.INTERNAL, "");
		}
		if (statsEnabled()) {
			ose.stats.failedTransactionCount.incrementAndGet();
		}
	}

	@Override
	public void setStartTime() {
		if (getElapsedNanos() == 0)
			startMilliTime = System.currentTimeMillis();
		super.setStartTime();
	}

	/** @return nanoseconds since the transaction started */
	public long getTotalElapsedNanos() {
		return getElapsedNanos();
	}

	/** Marks the time the transaction is handed to Python. */
	public void setElapsedPythonTime() {
		pythonStartMilliTime = System.currentTimeMillis();
	}

	/** @return milliseconds since the transaction was handed to Python */
	public long elapsedPythonTime() {
		return System.currentTimeMillis() - pythonStartMilliTime;
	}

	public void fail(SmhReturnCode returnCode, SmhReasonCode reasonCode, String info1) {
		MessageAPIEncoding apie = getMessageApiEncoding();
		apie.smhRtnCode.setString(this, returnCode.code);
		apie.smhReasonCode.setString(this, reasonCode.code);
		apie.smhInfo1Code.setString(this, info1);
	}

	public void clearFailure() {
		// Only the wire codes are reset; failureReason stays, so later fail() calls still do
		// nothing.
		MessageAPIEncoding apie = getMessageApiEncoding();
		apie.smhRtnCode.setString(this, "00");
		apie.smhReasonCode.setString(this, "0000");
		apie.smhInfo1Code.setString(this, "0000");
	}

	@Override
	public MessageAPIEncoding getMessageApiEncoding() {
		/*
		 * The constructor requires this to be of this type
		 */
		return (MessageAPIEncoding) messageApiEncoding;
	}

	public Model getModel() {
		return model;
	}

	public MultiOrg getMultiOrg() {
		// The NoMultiOrg fallback is cached too, so the name is decoded at most once.
		if (multiOrg == null) {
			multiOrg = getMultiOrg(getMessageApiEncoding().smhMultiOrgName);
		}
		return multiOrg;
	}

	public MultiOrg getTenantMultiOrg() {
		if (tenantMultiOrg == null) {
			// Needs sas to be set; run_ sets it from ose.
			tenantMultiOrg = sas.getSASMetadata().getMultiOrgById(getMultiOrg().tenantMultiOrgId);
		}
		return tenantMultiOrg;
	}

	private MultiOrg getMultiOrg(Field f) {
		StringBuilder sb = getMultiOrgStringBuilder.get();
		f.decodeTrim(this, sb);
		// A blank name is rejected when multiOrgRequired, otherwise it yields NoMultiOrg. An
		// unknown name below is handled the same way.
		if (sb.length() == 0) {
			if (ose.config.multiOrgRequired) {
				throw new InvalidTransactionException(SmhReasonCode.MISSING_MULTI_ORG);
			}
			return MultiOrg.NoMultiOrg;
		}
		MultiOrg rv = getMultiOrg(sb);
		if (rv == null) {
			if (ose.config.multiOrgRequired) {
				// The decoded name leads the error message.
				sb.append(" is not a valid MultiOrg.");
				throw new InvalidTransactionException(SmhReasonCode.INVALID_SMH_MULTI_ORG_NAME,
						sb.toString());
			} else {
				rv = MultiOrg.NoMultiOrg;
			}
		}
		return rv;
	}

	@CheckForNull
	protected MultiOrg getMultiOrg(CharSequence nm) {
		SASMetadata md = sas.getSASMetadata();
		return md.getMultiOrgByName(nm);
	}

	public boolean isCommand() {
		return hasSegment(SegmentType.SCC);
	}

	public void release() {
		// Rolls back before release so uncommitted work is discarded; meh is nulled so a second
		// call does nothing.
		if (meh != null) {
			meh.rollback();
			meh.release();
			meh = null;
		}
	}

	protected void run_() {
		sas = ose.sas;
		python = ose.python;
		alertService = ose.alertService;
		try {
			// InFlightException is swallowed, other RuntimeExceptions are logged and not rethrown,
			// and Errors pass through. The MEH connection is released in every case.
			executeActionStat.execute(executeAction, this);
		} catch (SamsAlertAction.InFlightException e) {
			// do nothing
		} catch (RuntimeException e) {
			logger.error("uncaught exception", e);
		} finally {
			release();
		}
	}

	public synchronized boolean whenEngineThreadDone(SequentialBatch.WhenEngineThreadDone r) {
		// Once the callback has run, registration is refused and the caller must handle completion
		// itself. Both methods lock this object, so a registration is either run by the callback
		// or refused.
		if (whenEngineThreadDone == DONE) {
			return false;
		}
		whenEngineThreadDone = r;
		return true;
	}

	private synchronized void whenEngineThreadDone() {
		try {
			if (whenEngineThreadDone != null) {
				whenEngineThreadDone.whenEngineThreadDone(this);
			}
		} finally {
			// Set even when the callback throws, so the callback never runs twice.
			whenEngineThreadDone = DONE;
		}
	}

	@Override
	public final void run() {
		try {
			run_();
		} finally {
			// The completion callback only fires on engine threads.
			if (Thread.currentThread() instanceof EngineThread) {
				whenEngineThreadDone();
			}
		}
	}

	@Override
	public String toString() {
		// Prints each byte of the SMH identity field as a signed decimal, for example [48, 49].
		Field f = messageApiEncoding.transactionIdentityField;
		byte[] bytes = getSegment(SegmentType.SMH);
		StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i = f.offset, e = f.offset + f.length - 1;; i++) {
			b.append(bytes[i]);
			if (i == e) {
				break;
			}
			b.append(", ");
		}
		return b.append(']').toString();
	}

	public int writeSegment(OutputStream ostream, SegmentType type) throws IOException {
		byte[] bytes = getSegment(type);
		// A missing segment writes nothing and returns 0.
		if (bytes == null) {
			return 0;
		}
		int len = bytes.length;
		ostream.write(bytes, 0, len);
		return len;
	}

	private int getSegIdx(MEHSegment seg, int mehSegIdx) {
		// The bit index is the number of segments in all earlier tables plus mehSegIdx. With 2
		// segments in table 0, segment 1 of table 1 maps to bit 3. This reads mehSegments
		// directly, so getMEHSegments() must have run first.
		int index = 0;
		int tableIdx = seg.table.index;
		assert ose.meh.config.localCacheEnabled;
		for (int i = 0; i < tableIdx; i++) {
			index += mehSegments[i].length;
		}
		index += mehSegIdx;
		// segmentRowsExists is a long, and a Java shift of 64 or more wraps around onto a low bit.
		assert index < 64 && index >= 0 : index;
		return index;
	}

	public void setSegmentRowExists(MEHSegment seg, int mehSegIdx) {
		int index = getSegIdx(seg, mehSegIdx);
		segmentRowsExists |= (1l << index);
	}

	public void unsetSegmentRowExists(MEHSegment seg, int mehSegIdx) {
		int index = getSegIdx(seg, mehSegIdx);
		segmentRowsExists &= ~(1l << index);
	}

	public boolean isSegmentRowExists(MEHSegment seg, int mehSegIdx) {
		int index = getSegIdx(seg, mehSegIdx);
		return (segmentRowsExists & (1l << index)) != 0;
	}

	protected boolean statsEnabled() {
		return !disableStats;
	}

	public String getTransactionName() {
		StringBuilder sb = context.getStringBuilder();
		MessageAPIEncoding apie = getMessageApiEncoding();
		// A missing account type shows as "NA"; the activity type is appended with no separator.
		if (apie.smh_acct_type.isMissing(this)) {
			sb.append("NA");
		} else {
			apie.smh_acct_type.decodeTrim(this, sb);
		}
		apie.smh_activity_type.decodeTrim(this, sb);
		return sb.toString();
	}
}
