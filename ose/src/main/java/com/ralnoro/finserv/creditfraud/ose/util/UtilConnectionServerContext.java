package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionCounts;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This context is shared between the resources initialized for message-driven
 * processes. The queue-specific data and the total counts of posted and
 * received transactions are saved here.
 **/

public class UtilConnectionServerContext extends ConnectionServerContext {
	/**
	 * This logger uses the ConnectionServerContext category, so log4j settings for that category
	 * control this output.
	 */
	private final static Logger log = Logger.getLogger(ConnectionServerContext.class);

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param appContext
	 * @param procType
	 * @param mp
	 * @param tmp
	 * @param tdp
	 */
	public UtilConnectionServerContext(String name, ApplicationContext appContext, int procType, MessagingParams mp, TransactionMetadataParams tmp, TestDataFileParams tdp) {
		// upgParams stays null with this constructor, and getTDF then skips transaction upgrading.
		super(name, appContext, procType);
		msgParams = mp;
		dataParams = tdp;
		metaParams = tmp;
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param appContext
	 * @param procType
	 * @param mp
	 * @param tmp
	 * @param tdp
	 * @param tup
	 */
	public UtilConnectionServerContext(String name, ApplicationContext appContext, int procType, MessagingParams mp, TransactionMetadataParams tmp, TestDataFileParams tdp, TranFileUpgraderParams tup) {
		// Delegates first so the final fields are assigned, then adds the upgrader params.
		this(name, appContext, procType, mp, tmp, tdp);
		upgParams = tup;
	}

	///// SHARED SERVER COUNTS FOR MESSAGE-DRIVEN TRANSACTIONS ////

	// verbosity
	public final AtomicBoolean fieldCounts = new AtomicBoolean(true);

	// sent by all threads
	public final TransactionCounts countsSent = new TransactionCounts(fieldCounts);

	// received by all threads
	public final TransactionCounts countsRecv = new TransactionCounts(fieldCounts);

	///// SHARED SERVER PROCESSING PARAMS (as shared by connection contexts)
	public final MessagingParams msgParams;
	public final TestDataFileParams dataParams;
	public final TransactionMetadataParams metaParams;
	/**
	 * Not final; it is null unless the seven-argument constructor was used.
	 */
	public TranFileUpgraderParams upgParams;
	/**
	 * Read by every client thread through isTraceInstance. It defaults to false.
	 */
	public final AtomicBoolean traceInstance = new AtomicBoolean(false);
	public final AtomicLong auditLogCount = new AtomicLong(0);

	/**
	 * Creates a utility connection context for a new connection.
	 */
	@Override
	protected ConnectionContext createContext(String name) {
		// Each new connection gets a UtilConnectionContext, which the casts in
		// UtilConnectedClientThread and deleteConnection depend on.
		UtilConnectionContext c = new UtilConnectionContext(name, this.getApplicationContext(), this.procType, this.msgParams);
		return c;
	}

	/**
	 * Logs the accumulated statistics.
	 * 
	 * @param c
	 */
	public synchronized void deleteConnection(ConnectionContext c) {
		// Per-connection counts are logged after the parent removes the connection, and only when
		// ThreadCounts is on. A null msgParams skips the logging.
		super.deleteConnection(c);
		if ((msgParams != null) && (msgParams.ThreadCounts.get())) {
			((UtilConnectionContext) c).logCounts(log);
		}
	}

	/**
	 * Logs the accumulated statistics for the number of events posted to and
	 * processed by the queue.
	 * 
	 * @param l
	 * @param msg
	 *            the queue name
	 */
	public synchronized void logCounts(Logger l, String msg) {
		// Sent totals are logged before received totals, and msg labels both blocks.
		LogHelper.logheader(l, UtilConstants.REPORT_TRANS_SENT_ALLTHREAD, msg);
		countsSent.logCounts(l);
		LogHelper.logfooter(l, UtilConstants.REPORT_TRANS_SENT_ALLTHREAD, msg);
		LogHelper.logheader(l, UtilConstants.REPORT_TRANS_RECV_ALLTHREAD, msg);
		countsRecv.logCounts(l);
		LogHelper.logfooter(l, UtilConstants.REPORT_TRANS_RECV_ALLTHREAD, msg);
	}

}
