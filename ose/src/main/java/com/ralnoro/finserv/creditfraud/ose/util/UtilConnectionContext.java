package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionContext;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionCounts;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This context is used by the OSE utility messaging requestors and servers.
 * Each thread updates the counts to track performance statistics of the
 * input/output queues.
 */
public class UtilConnectionContext extends ConnectionContext {

	/**
	 * One instance is created per connection by UtilConnectionServerContext.createContext. The
	 * counters below belong to that connection alone, and both share fieldCounts for verbosity.
	 */
	public UtilConnectionContext(String name, ApplicationContext appContext, int procType, MessagingParams mp) {
		super(name, appContext, procType);
	}

	///// THREAD-SCOPE COUNTS FOR MESSAGING TRANSACTIONS //////

	// verbosity
	public final AtomicBoolean fieldCounts = new AtomicBoolean(true);

	// sent by this thread
	public final TransactionCounts countsSent = new TransactionCounts(fieldCounts);

	// received by this thread
	public final TransactionCounts countsRecv = new TransactionCounts(fieldCounts);

	/**
	 * Logs the counts of the received and sent transactions as known by this
	 * thread.
	 * 
	 * @param l
	 */
	public synchronized void logCounts(Logger l) {
		// The header and footer label comes from the thread that calls this method, not from this
		// context's name. Sent counts are logged before received counts.
		LogHelper.logheader(l, UtilConstants.REPORT_TRANS_SENT_BYTHREAD, Thread.currentThread().getName());
		countsSent.logCounts(l);
		LogHelper.logfooter(l, UtilConstants.REPORT_TRANS_SENT_BYTHREAD, Thread.currentThread().getName());
		LogHelper.logheader(l, UtilConstants.REPORT_TRANS_RECV_BYTHREAD, Thread.currentThread().getName());
		countsRecv.logCounts(l);
		LogHelper.logfooter(l, UtilConstants.REPORT_TRANS_RECV_BYTHREAD, Thread.currentThread().getName());
	}

}
