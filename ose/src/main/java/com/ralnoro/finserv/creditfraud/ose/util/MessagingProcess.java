/*
 * Base for messaging utilities that start an OseListenerExecutor sized from the subclass's
 * MessagingParams and then block in waitUntilDone until the connections close or an idle limit is
 * reached. go() builds the listener and thread-pool params, caps the pool at NumThreads and hands
 * the executor to the subclass's go(executor). One UtilConnectionServerContext, created lazily by
 * createAndSetConnContext, is shared by close, waitUntilDone, logHistory and toString. close stops
 * the listener before the context, and toString and logHistory need the context to exist first.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.startup.ListenerParam;
import com.ralnoro.finserv.creditfraud.ose.startup.OseListenerExecutor;
import com.ralnoro.finserv.creditfraud.ose.startup.ThreadPoolParam;

import java.util.Date;

/**
 * Common and abstract base class for messaging utilities.
 * Starts a listener executor, provides a "close" method,
 * and waits for the client connections to complete sending data.
 */
public abstract class MessagingProcess extends MessagingUtil {
    /**
     * Null until createAndSetConnContext runs; waitUntilDone treats a null context as nothing left
     * to wait for.
     */
    public UtilConnectionServerContext _cctx = null;
    /**
     * Assigned by go() and cleared by close(), so a given executor is stopped at most once.
     */
    OseListenerExecutor listener = null;
    protected final TestDataFileParams dataParams;

    public MessagingProcess(int t, ConnectionParams cp, TransactionMetadataParams tmp, TestDataFileParams tdp, TranFileWriterParams twp) {
        super(t, cp, tmp);
        type = t;
        dataParams = tdp;
        // The test data params join the connection and metadata params that the superclass
        // constructor registers.
        addParamSet(tdp);
    }

    /**
     * The listener reference is cleared after stopping, but _cctx is kept, so stopAll runs again
     * on each call.
     */
    public void close() {
        if (listener != null) {
            listener.stop();
            listener = null;
        }
        if (_cctx != null) {
            _cctx.stopAll();
        }
    }

    public abstract MessagingParams getMsgParams();

    public void go() throws Exception {
        ListenerParam lp = new ListenerParam(type);
        ThreadPoolParam tp = new ThreadPoolParam(type);
        MessagingParams mp = getMsgParams();
        // The pool's maximum capacity follows the subclass setting; for example, NumThreads 8
        // gives a pool capped at 8.
        tp.ThreadPoolMaxCapacity.set(mp.NumThreads.get());
        listener = new OseListenerExecutor(type, _params, lp, tp, tp);
        go(listener);
    }
    public abstract void go(OseListenerExecutor executor) throws Exception;

    /**
     * Later calls return the same instance; the trace setting of this utility is copied in before
     * startComplete is called.
     */
    public UtilConnectionServerContext createAndSetConnContext() {
        if (_cctx == null) {
            UtilConnectionServerContext ucc = new UtilConnectionServerContext(getClass().getSimpleName(), getAppContext(), type, getMsgParams(), metaParams, dataParams);
            ucc.traceInstance.set(super.traceInstance.get());
            _cctx = ucc;
            _cctx.startComplete();
        }
        return _cctx;
    }

    public void starting() {
        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++starting . . . . ." + this.getClass().getCanonicalName());
    }

    public void startupComplete() {
    }

    /**
     * Requires createAndSetConnContext to have run first, because _cctx is dereferenced directly.
     */
    public String toString() {
        return _cctx.toString();
    }
    
    /**
     * Waits until all connections have closed or the idle limit is exceeded.
     * This method will be in the foreground and will block
     * until the input is fully consumed.<BR>
     */
    public void waitUntilDone() {
        getLog().info(" waiting for end of input data  . . . . . . ");
        // intervalCount counts loop passes; historyLen counts recorded intervals since the last
        // history log.
        int intervalCount = 0;
        int historyLen = 0;
        boolean done = false;
        try {
            while (!done) {
                // Reaching connectMax+1 closes ends the loop before sleeping, while the check
                // after the sleep needs only connectMax. With connectMax 4, five closes end at
                // once and exactly four end after one more sleep.
                if (_cctx != null && _cctx.getConnCloseCount() >= _params.connectMax+1) {
                    done = true;
                    done("at top of loop");
                }
                else {
                    try {
                        // Each pass of the loop is one report interval of this length.
                        Thread.sleep(this.getMsgParams().ReportSleepIntervalMs.get());
                    } catch (InterruptedException e) {
                        if (this.getTraceLifeCycle(getLog())) {
                            LogHelper.logMessageWarn(getLog(), "", e);
                        }
                        // Interruption leaves immediately, and the finally block still does the
                        // final logging.
                        return;
                    }
                }
                intervalCount++;
                if (_cctx == null) {
                    getLog().info("NO connection server context");
                    done=true;
                }
                else if (_cctx.getConnCloseCount() >= _params.connectMax) {
                    done = true;
                    getLog().info("all connections closed");
                }
                MessagingParams mp = getMsgParams();
                // check idle limit
                if (hasBeenIdle()) {
                    if (mp.AllowIdleSleepIntervalCount.get() >= 0) {
                        if (mp.AllowIdleSleepIntervalCount.get() <= idleIterationCount) {
                            done = true;
                            StringBuilder sb = new StringBuilder();
                            sb.append("idle time limit exceeded, ");
                            sb.append(mp.AllowIdleSleepIntervalCount.get());
                            sb.append(" idle intervals of ");
                            sb.append(mp.ReportSleepIntervalMs.get());
                            sb.append(" milliseconds allowed, ");
                            sb.append(idleIterationCount);
                            sb.append(" occurred.");
                            
                            done(sb.toString());
                        }
                    }
                }
                // Returning here skips this pass's recording step and leaves the last logging to
                // the finally block.
                if (done) {
                    return;
                }
                // Both frequencies count loop passes, and a value of 0 or less disables them.
                // Because the report check is nested inside the record check, a pass is logged
                // only when its count is a multiple of both: RecordFreq 5 with ReportFreq 3 logs
                // at passes 15, 30, and so on.
                if (mp.RecordFreq.get() > 0) {
                    if ((intervalCount % mp.RecordFreq.get()) == 0) {
                        String iinfo = getIntervalInfo();
                        if (mp.ReportFreq.get() > 0) {
                            if ((intervalCount % mp.ReportFreq.get()) == 0) {
                                getLog().info("        note " + iinfo);
                            }
                        }
                        historyLen++;
                        // After histSize recorded intervals the history is logged and the counter
                        // starts again.
                        if (historyLen >= histSize) {
                            historyLen = 0;
                            logHistory();
                        }
                    }
                }
    		}
        }
        finally {
			// Runs on every exit path, including interruption, so the last partial history is
			// logged whenever a connection context exists.
			finishIntervals();
			if (_cctx != null) {
				logHistory();
			}
            // Runs on every exit, so an exit at the top of the loop reports done twice.
            done("thread exiting");
        }
	}
    public void done(String msg) {
        traceThreadLife("done waiting to finish transactions, " + msg);
    }
    
    /**
     * With lifecycle tracing on, prints the note and a timestamp around a JVM thread dump on
     * standard output; otherwise logs the note at info.
     */
    public void traceThreadLife(String note) {
        if (getTraceLifeCycle(getLog())) {
            System.out.println("  ~~  ~~  ~~  starting report: " + note + " " + (new Date()).toString());
            logJVMThreadDetails();
            System.out.println("  ~~  ~~  ~~    end of report: " + note);
        }
        else {
            this.getLog().info(note);
        }
    }
    /**
     * The static tdfData shared by client threads is logged only when present; _cctx must already
     * be set.
     */
    public void logHistory() {
        if (UtilConnectedClientThread.tdfData != null) {
            UtilConnectedClientThread.tdfData.logCounts();
        }
        logTPSHistory();
        _cctx.logCounts(this.getLog(), "");
    }

    /**
     * Idle status is appended only once idle intervals have occurred. The pause figure is
     * ReportSleepIntervalMs times RecordFreq; for example, 1000 ms × 5 gives 5000 ms.
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getInfo());
		if (idleIterationCount > 0) {
            sb.append(", idle ");
            sb.append(idleIterationCount);
            sb.append("/");
            sb.append(this.getMsgParams().AllowIdleSleepIntervalCount.get());
            sb.append(" pausing ");
            sb.append(this.getMsgParams().ReportSleepIntervalMs.get() * this.getMsgParams().RecordFreq.get());
            sb.append(" ms");
		}
		return sb.toString();
	}
    public void setOptions(UtilArgs uag) {
        super.setOptions(uag);
    }
    public TestDataFileParams getTDP() { return dataParams; }
}
