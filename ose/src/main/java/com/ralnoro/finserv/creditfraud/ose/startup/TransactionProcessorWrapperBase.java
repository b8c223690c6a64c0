/*
 * Runs parsed transactions through the fraud pipeline for a single task, 400000000. Static helpers
 * bring up either a ProcessorContext, with an OSE controller that must report running or code 9007
 * is thrown, or an OseSystem with readers and auto start/stop turned off, and shut each down
 * again. An instance gets its ProcessorContext from a subclass and opens its connection context on
 * first use. process serializes a parser into an OseMessage, builds a TransactionContext, runs a
 * TransactionProcessor on the calling thread and updates the result counts. It then keeps the MEH
 * connection left in the context for the next call, and close releases it along with both
 * connection contexts.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehInterface;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.OseControllerContext;
import com.ralnoro.finserv.creditfraud.ose.process.OseWrapperParams;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorParams;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionContext;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionCounts;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public abstract class TransactionProcessorWrapperBase extends InitTracer {

	/**
	 * The logger is keyed to TransactionProcessorWrapper rather than this base class, so output
	 * appears under that category.
	 */
	static final Logger log = org.apache.log4j.Logger.getLogger(TransactionProcessorWrapper.class);

	/**
	 * Wraps the single measurement in a one-element collection and aggregates it into the latest
	 * bucket under the given task id.
	 */
	public static void postProcessManual(ProcessorContext pctx, int taskid, TransactionMeas s) {
	    Collection<TransactionMeas> measList = new ArrayList<>();

	    measList.add(s);
	    pctx.getMeasContext().getLatestBucket().agg(taskid, measList);
	}

	public static ProcessorContext startProcessorContext(ProcessorParams pp, OseWrapperParams osewp, DbParams meh, TransactionMetadataParams tblparams) throws OseCodedException {
		ProcessorContext pctx = ProcessorContext.create(TransactionProcessorWrapper.class.getSimpleName(), pp, osewp, meh, tblparams);

		// Of the listed ids only 400000000 is enabled, and all of this is set before the
		// controller is started.
		pctx.disable(200000000, 1, "OseProcessor");
		pctx.disable(300000000, 1, "OseProcessor");
		pctx.enable(400000000, 1, "OseProcessor");

		pctx.disable(611000000, 1, "OseProcessor");
		pctx.disable(631000000, 1, "OseProcessor");
		pctx.disable(621000000, 1, "OseProcessor");
		pctx.disable(641000000, 1, "OseProcessor");

		/* start the OSE controller */
		OseControllerContext oseCtx = pctx.getOseControllerContext();

		oseCtx.startOse(0, 0, 1);
		// If startup did not leave the controller running, it is shut down before throwing, so the
		// caller never receives a half-started context.
		if (!oseCtx.isRunning()) {
			oseCtx.shutdown();
			throw new OseCodedException("9007");
		}

		return pctx;
	}

	/**
	 * Gathers the four parameter sets from the helper; the MEH parameters come from a static
	 * getter rather than this instance.
	 */
	public static ProcessorContext startProcessorContext(PropertyHelper ph) throws OseCodedException {

		ProcessorParams pp = ph.getProcessorParams();
		OseWrapperParams osewp = ph.getOseParams();
		DbParams meh = PropertyHelper.getMehParams();
		TransactionMetadataParams tblparams = ph.getMehTableParams();

		ProcessorContext pctx = startProcessorContext(pp, osewp, meh, tblparams);

		return pctx;
	}

	public static OseSystem startSystem(PropertyHelper ph) {
		OseSystem.setPropHelper(ph);

		/* disable reader startup and shutdown */
		SystemContext.StartReaders.set(false);
		SystemContext.EnableAutoStart.set(false);
		SystemContext.EnableAutoStop.set(false);

		OseSystem ose = OseSystem.getInstance();

		/* only task 400000000 stays enabled */
		ose.disable(200000000);
		ose.disable(300000000);
		ose.enable(400000000);

		StartupParams sup = ph.getStartupParams();
		ListenerParam listp = null;

		// The listener OSE counts mirror the enable flags above: zero for the disabled ids and one
		// for 400000000.
		listp = sup.getListenerParam(200000000);
		listp.NumOse.set(0);

		listp = sup.getListenerParam(300000000);
		listp.NumOse.set(0);

		listp = sup.getListenerParam(400000000);
		listp.NumOse.set(1);

		// The connector is started only after the flags and listener counts are set.
		ose.startConnector();

		return ose;
	}

	/**
	 * Accepts null and does nothing in that case; it returns true on every path.
	 */
	public static synchronized boolean stopProcessorContext(ProcessorContext pctx) {
		if (pctx != null) {
			pctx.logStatus("OseProcessor");
			pctx.getOseControllerContext().shutdown();

			try {
				// Gives the controller a second to wind down; an interrupt only ends the wait
				// early and is ignored.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				// ignore
			}

			// Measurements are reset and then every meas is logged.
			pctx.getMeasContext().resetMeas();
			pctx.getMeasContext().logAll("OseProcessor");
		}
		return true;
	}

	public static synchronized boolean stopSystem(OseSystem ose) {
		ose.stopConnector(true);
		return true;
	}

	private ConnectionContext cCtx = null;
	private MehInterface mehConnection = null;
	private ConnectionServerContext sCtx = null;

	/**
	 * Used both to look up the connection context and to tag each TransactionContext.
	 */
	public final int taskId = 400000000;

	public final AtomicBoolean traceInstance = new AtomicBoolean(false);

	public final AtomicBoolean tranCounts = new AtomicBoolean(true);
	/**
	 * Shares the tranCounts flag with the counts object, so toggling the flag reaches it.
	 */
	TransactionCounts resultCounts = new TransactionCounts(tranCounts);

	/**
	 * Releases MEH, connection and server contexts in that order and nulls each, so a second close
	 * does nothing and getConnContext reopens on next use.
	 */
	public synchronized void close() {
		String msg = TransactionProcessorWrapperBase.class.getSimpleName();

		LogHelper.logMessageDoing(log, "     closing ", msg);

		if (mehConnection != null) {
			mehConnection.close();
			mehConnection = null;
		}

		if (cCtx != null) {
			cCtx.close();
			cCtx = null;
		}

		if (sCtx != null) {
			sCtx.close();
			sCtx = null;
		}

		LogHelper.logMessageOkDone(log, "     closing ", msg);
	}

	/**
	 * Lazily fetches the server context for taskId and creates one connection context from it;
	 * later calls reuse the cached one.
	 */
	private ConnectionContext getConnContext() {
		if (cCtx == null) {
			ProcessorContext procContext = getProcContext();
			sCtx = procContext.getConnectionContext(this.taskId);
			cCtx = sCtx.create("");
		}
		return cCtx;
	}

	public DbParams getMehParams() throws OseCodedException {
		return PropertyHelper.getMehParams();
	}

	/**
	 * Called in process after incMsgCount, so the id reflects the message being handled.
	 */
	private String getMsgIdStr() {
		return " msg=" + getConnContext().getMsgCount();
	}

	public abstract ProcessorContext getProcContext();

	/**
	 * Returns null when either the processor context or its controller is missing.
	 */
	public TransactionMetadata getTransactionMetadata() {
		ProcessorContext pCtx = getProcContext();

		if (pCtx == null)
			return null;

		OseControllerContext oseCtx = pCtx.getOseControllerContext();

		if (oseCtx == null)
			return null;

		return oseCtx.getMetadata();
	}

	public boolean isTrace() {
		return traceInstance.get();
	}

	public void logResults() {
		LogHelper.logheader(log, " OnDemand Return Counts", "OseProcessor");
		resultCounts.logCounts(log);
		LogHelper.logfooter(log, " OnDemand Return Counts", "OseProcessor");
	}

	/**
	 * The measurement is not used here; only the parser and context feed the counts.
	 */
	public void postProcess(TransactionContext tctx, TransactionMeas s, TransactionParser tp) {
		resultCounts.updateCounts(tp, tctx);
	}

	private TransactionParser process(TransactionContext t, TransactionMeas s, OseMessage r) {
		TransactionProcessor tp = new TransactionProcessor(getProcContext(), t, s, r);
		return tp.call();
	}

	public void process(TransactionParser tp) throws OseCodedException {
		if (isTrace()) {
			TraceHelper.traceSegments(log, tp, "before ");
		}

		OseMessage msg = new OseMessage(tp.serialize());
		TransactionMeas stats = TransactionMeas.create();

		// Incremented before the TransactionContext is built, because getMsgIdStr reads this count
		// for the context.
		getConnContext().incMsgCount();

		OseControllerContext oseControllerContext = getProcContext().getOseControllerContext();
		OseErrorContext errorContext = getProcContext().getErrorContext();
		TransactionContext tctx = new TransactionContext(
				oseControllerContext,
				errorContext,
				this.taskId,
				getProcContext().getPropCache(),
				getMsgIdStr(),
				getMehParams(),
				mehConnection,
				tp.getEncoding());

		tctx.plThread.set(this.getConnContext().getConnNum());

		// The global trace flag starts instance tracing independently of this wrapper's own
		// isTrace flag.
		if (SystemContext.TraceInstance.get()) {
			tctx.startTracingInstance();
		}

		if (isTrace()) {
			System.out.println(tctx.toString());
			System.out.println(stats.toString());
		}

		TransactionParser result = process(tctx, stats, msg);

		if (isTrace()) {
			System.out.println(tctx.toString());
			System.out.println(stats.toString());
		}

		if (isTrace()) {
			TraceHelper.traceSegments(log, result, "result ");
		}

		// Measurements are finished before postProcess so counts see final values.
		stats.finishAll();
		postProcess(tctx, stats, result);

		// Keeps the connection the transaction ended with, so the next call passes it into its
		// context and close can release it.
		mehConnection = tctx.mehConnection.get();

		// Clears the log4j nested diagnostic context on this thread after each transaction.
		NDC.clear();
	}

	public abstract boolean shutdown();

	public abstract boolean start() throws OseCodedException;

}
