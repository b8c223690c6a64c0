package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectedClientThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Metadata and the test data factory are held in statics shared by every thread in the JVM. Reads
 * and builds are guarded by tdfLock.
 */
public abstract class UtilConnectedClientThread extends ConnectedClientThread {

	public static TransactionMetadata tranMeta = null;
	public static TestDataFactory tdfData = null;
	protected final static Object tdfLock = new Object();
	protected Charset encoding = ByteUtils.LATIN1_CHARSET;

	public Charset getEncoding() {
		return encoding;
	}

	/**
	 * Constructs a worker thread with a name.
	 * 
	 * @param name
	 */
	public UtilConnectedClientThread(String name) {
		super(name);
	}

	// low-level request method; depends on service paramter
	private synchronized TransactionMetadata requestMetadata(OseMessageService sms) throws IOException, OseCodedException {
		// The send count rises only after a successful send. The message count rises only when the
		// send did not fail.
		byte[] msg = TransactionCommand.createCommandMessage(TransactionCommand.getStaticCommandSegments(this.getErrorContext()), "0008", encoding);
		OseMessage req = new OseMessage(msg);
		try {
			sms.sendRequest(req);
			this.getUtilConnectionContext().incMsgSentCount();
		} catch (Exception e) {
			// Returning null makes getMetadata(true) fall back to loading the metadata locally.
			return null; // forget that request
		}
		this.getUtilConnectionContext().incMsgCount();
		return TransactionMetadata.read(this.getErrorContext(), _ctx._msg.getInputStream());
	}

	// request metadata from same service that we will use
	private synchronized TransactionMetadata requestMetadata() throws IOException, OseCodedException {
		// Only socket connections ask the server. Other transports go to TestDataFactory with the
		// same encoding.
		if (_ctx._msg.isSocket()) {
			plog.info("  requesting metadata using " + _ctx.toString());
			plog.info("  requesting metadata using " + encoding.toString());
			return requestMetadata(_ctx._msg);
		} else {
			return TestDataFactory.requestMetadata(encoding);
		}
	}

	/**
	 * Returns only what is already cached and never loads. The result may be null.
	 */
	public TransactionMetadata getMetadata() {
		synchronized (tdfLock) {
			return tranMeta;
		}
	}

	// obtain and cache metadata
	public TransactionMetadata getMetadata(boolean RequestMetadata) throws OseCodedException, IOException {
		// Check, load and store all happen under tdfLock, so one thread loads and the others wait
		// and then see the cached value.
		synchronized (tdfLock) {
			TransactionMetadata meta = tranMeta;
			if (meta != null)
				return meta; // do just once per JVM
			if (RequestMetadata) {
				meta = requestMetadata();
			}
			// Also reached when the server request failed or returned null.
			if (meta == null) {// try to load it locally
				plog.info("     loading metadata using" + this.getMetadataParams().toString());
				meta = TestDataFactory.getMetadata(this.getErrorContext(), this.getMetadataParams(), null);
			}
			// A null result is not cached, so the next call tries again.
			if (meta != null) {
				meta.logOrgMetadata(plog);
				tranMeta = meta;
			}
		}
		return tranMeta;
	}

	// obtain and cache tdf
	public TestDataFactory getTDF() throws OseCodedException, IOException {
		// Builds the factory at most once until restart() clears it.
		synchronized (tdfLock) {

			if (tdfData == null) {

				TestDataFactory tdf = null;
				TransactionMetadata meta = null;
				MessagingRequestorParams mrp = (MessagingRequestorParams) this.getMessagingParams();

				// try metadata call to server
				if (getMessagingParams().RequestMetadata.get()) {
					meta = requestMetadata();
					// Overwrites the cache with the server result, even when that result is null.
					tranMeta = meta;

					// create tdf from metadata
					if ((meta != null) && getMetadataParams().RequestMetadata.get()) {
						tdf = new TestDataFactory(meta, this.getDataParams(), null);
					}
				}
				// create tdf from default constructor
				if (tdf == null) {
					tdf = new TestDataFactory(this.getErrorContext(), this.getMetadataParams(), this.getDataParams(), null);
				}

				tdf.setTraceInstance(this.isTraceInstance());

				// meta is still null here unless a server request succeeded.
				if (mrp.UpgradeTran.get()) {
					TranFileUpgraderParams tup = this.getUtilServerContext().upgParams;
					if (tup != null)
						tdf.upgradeTransactions(meta, tup, this.isTraceInstance());
				}

				// Falls back to the factory's own metadata for logging and caching.
				if (meta == null)
					meta = tdf.getMetadata();
				if (meta != null) {
					meta.logOrgMetadata(plog);
					// Metadata obtained from the server earlier is kept in preference to the
					// factory's.
					if (tranMeta == null) // use args metadata by preference
						tranMeta = meta;
				}
				UtilConnectedClientThread.tdfData = tdf;
			}
			return UtilConnectedClientThread.tdfData;
		}
	}

	/**
	 * Logs this thread's description when done running.
	 * 
	 * @see com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionThread#doneRunning()
	 */
	public void doneRunning() {
		super.doneRunning();
		this.getLog().info(this.toString());
	}

	/**
	 * Logs the per-thread counts for the transactions, if enabled.
	 */
	public void logCounts() {
		// handle at connection context level
		if (this.getMessagingParams().ThreadCounts.get()) {
			this.getUtilConnectionContext().logCounts(this.getLog());
		}
	}

	/**
	 * @return the log for this application context
	 */
	public abstract Logger getLog();

	/**
	 * @return whether instance tracing is enabled
	 */
	public boolean isTraceInstance() {
		return getUtilServerContext().traceInstance.get();
	}

	/**
	 * clear the cached test data factory and metadata
	 * 
	 * @throws IOException
	 */
	public static void restart() throws IOException {
		// Closes the old factory before dropping it, so the next getTDF builds a fresh one.
		if (tdfData != null)
			tdfData.close();
		tdfData = null;
		tranMeta = null;
	}

	/**
	 * create throttled log message
	 * 
	 * @param l
	 * @param e
	 * @param moreInfo
	 */
	public void throttleError(Logger l, OseCodedException e, String moreInfo) {
		_ctx.throttleError(l, e, moreInfo);
	}

	/**
	 * @return a string of this thread's connection and params
	 */
	public String toString() {
		return ConnectionContext.toString(_ctx) + " maxMs=" + this._workMaxMs + _params.toString();
	}

	public TestDataFileParams getDataParams() {
		return getUtilServerContext().dataParams;
	}

	public MessagingParams getMessagingParams() {
		return getUtilServerContext().msgParams;
	}

	public TransactionMetadataParams getMetadataParams() {
		return getUtilServerContext().metaParams;
	}

	/**
	 * @return the frequency with which log statements should be logged
	 */
	public int getThreadReportFreq() {
		// Zero means per-thread reporting is disabled.
		if (this.getMessagingParams().ThreadCounts.get()) // do per-thread
															// counts?
			return this.getMessagingParams().ThreadReportFreq.get();
		else
			return 0; // no
	}

	/**
	 * @return the connection context
	 */
	public UtilConnectionContext getUtilConnectionContext() {
		// The cast holds because UtilConnectionServerContext.createContext creates only
		// UtilConnectionContext instances.
		return (UtilConnectionContext) _ctx;
	}

	/**
	 * @return the context for this server
	 */
	public UtilConnectionServerContext getUtilServerContext() {
		return (UtilConnectionServerContext) _ctx.getServerContext();
	}

	/**
	 * Updates the counts of the thread's received transactions.
	 * 
	 * @param p
	 *            the transaction
	 * @param n
	 *            the latency
	 */
	public synchronized void updateCountsRecv(TransactionParser p, long n) {
		// Server-wide counts are always updated. Per-thread counts are updated only when
		// ThreadCounts is on.
		if (this.getMessagingParams().ThreadCounts.get()) { // do per-thread
			// counts?
			this.getUtilConnectionContext().countsRecv.updateCounts(p, n);
		}
		// always updates the server-scope counts
		this.getUtilServerContext().countsRecv.updateCounts(p, n);
	}

	/**
	 * Updates the counts of the thread's sent transactions.
	 * 
	 * @param p
	 *            the transaction
	 * @param n
	 *            the latency
	 */
	public synchronized void updateCountsSent(TransactionParser p, long n) {
		if (this.getMessagingParams().ThreadCounts.get()) { // do per-thread
			// counts?
			this.getUtilConnectionContext().countsSent.updateCounts(p, n);
		}
		// always updates the server-scope counts
		this.getUtilServerContext().countsSent.updateCounts(p, n);
	}
}
