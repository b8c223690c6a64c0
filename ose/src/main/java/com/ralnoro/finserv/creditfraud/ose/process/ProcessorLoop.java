/*
 * Runs one worker thread per connection that repeatedly receives a request, classifies it from its
 * header segment, and then either hands it off to an asynchronous memory queue, hands it off to a
 * store-and-forward (SAF) post-process queue, or submits a TransactionProcessor to the work pool.
 * After submitting, the loop first waits on the TransactionContext for an early answer within the
 * API limit, then on the Future for the final parser, and replies through the handleReply
 * overloads. Failures go through handleTransactionError, which counts them, sets context flags and
 * sends an error reply only when one is still owed. Each cycle's timings are recorded into a fresh
 * TransactionMeas at the start of the next iteration, using the previous cycle's
 * TransactionContext and timestamps.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehInterface;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectedClientThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueue;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueueConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class ProcessorLoop extends ConnectedClientThread {
    private final static Logger log = Logger.getLogger(ProcessorLoop.class);
    /**
     * Last non-null metadata seen on this thread. It is used when a new TransactionContext has
     * none, and it is passed to the static header helpers. It stays null until the first context
     * with metadata arrives, so determineSmhRespType throws "5323" for every request until then.
     */
    private TransactionMetadata nonNullMeta = null ;

    /**
     * Parses the smh segment at offset 0 of the request bytes and derives three response-mode
     * flags from its smh_resp_req field. If the metadata defines an scc segment with a non-blank
     * id, it parses the segment that directly follows smh and marks the transaction as a command
     * when both ids match. Every early return leaves isCommand unchanged.
     */
    public static void determineSmhRespType(OseMessage msg, TransactionContext tctx, TransactionMetadata x)
    throws OseCodedException {
        // Without metadata no segment can be located. The caller in run() catches this, forces
        // responseReqWithinPeriod, and reports the error code through handleTransactionError.
        if (x == null) {
            throw new OseCodedException("5323");
        }
        byte[] buf = msg.getBytes();
        SegmentDefinition smhdef = x._smh.get();
        SegmentParser smh = new SegmentParser(tctx, smhdef, buf, 0, smhdef.getLength(), tctx.getEncoding());
        String r = (String) smh.getFieldValue("smh_resp_req");

        // All three flags come from the same field value. TransactionParser decides which of them
        // the value enables, so more than one can be set at once.
        tctx.responseReqWithinPeriod.set(TransactionParser.isResponseRequiredWithinPeriod(r));
        tctx.responseReqOnCompletion.set(TransactionParser.isResponseRequiredOnCompletion(r));
        tctx.responseReqAsyncAsap.set(TransactionParser.isAsyncResponseRequired(r));
        TransactionMetadata m = x;
        SegmentDefinition sccdef = x._scc.get();
        if (sccdef == null) return;
        String sccdefsegid = sccdef.getSegIdVersion();
        // A blank or missing scc id in the definition means commands cannot be recognised, so
        // every request is treated as a normal transaction.
        if (sccdefsegid == null || StringUtil.isEmptyIgnoreSpace(sccdefsegid)) return;

        // The scc segment is read at offset smhdef.getLength(), which assumes it sits immediately
        // after smh in the buffer.
        SegmentParser scc = new SegmentParser(tctx, sccdef, buf, smhdef.getLength(), sccdef.getLength(), tctx.getEncoding());
        String segid = scc.getSegIdVersion();
        if (segid == null || StringUtil.isEmptyIgnoreSpace(segid)) return;
        // else check for command
        segid = segid.trim();
        sccdefsegid = sccdefsegid.trim();
        if (segid.equals(sccdefsegid)) {
            tctx.isCommand.set(true);
        }
    }

    /**
     * Prepares the copy of a request that run() posts to the SAF queue. It clears smh_resp_req so
     * no completion response is asked for, and sets rrr_process_ind in the rrr segment that
     * follows smh. This relies on x being non-null; in run() that holds because
     * determineSmhRespType already accepted the same nonNullMeta for this request.
     */
    public static void setSafFields(OseMessage msg, TransactionContext tctx, TransactionMetadata x)
    throws OseCodedException {
        SegmentDefinition rrrdef = x._rrr.get();
        SegmentDefinition smhdef = x._smh.get();
        byte[] buf = msg.getBytes();

        SegmentParser smh = new SegmentParser(tctx, smhdef, buf, 0, smhdef.getLength(), tctx.getEncoding());

        // turn off responses on completion
        smh.setFieldValue("smh_resp_req", "0");

        SegmentParser rrr  = new SegmentParser(tctx, rrrdef,  buf, smhdef.getLength(), rrrdef.getLength(),
            tctx.getEncoding());

        // tell server it's an xsaf
        rrr.setFieldValue("rrr_process_ind",  "F");
    }
    /**
     * Used on the copy offered to the async memory queue. Only smh_resp_req is cleared, because
     * run() itself sends the immediate "04"/"5203" reply for that request.
     */
    public static void setAsyncFields(OseMessage msg, TransactionContext tctx, TransactionMetadata x)
    throws OseCodedException {
        SegmentDefinition smhdef = x._smh.get();
        byte[] buf = msg.getBytes();

        SegmentParser smh = new SegmentParser(tctx, smhdef, buf, 0, smhdef.getLength(), tctx.getEncoding());

        // turn off response on completion
        smh.setFieldValue("smh_resp_req", "0");
    }


    /**
     * Splits the span from barStart to barFinish into consecutive intervals at each stage
     * timestamp that is set (greater than 0). The whole span is recorded first under 10000051.
     * Each present stage closes the open interval under the current task code and advances the
     * code, and absent stages are skipped, so their time merges into the next interval. Example:
     * start 100, meh read 120, score 150, finish 200, others 0 gives (10000051,100,200),
     * (10000053,100,120), (10000054,120,150) and (10000057,150,200).
     */
    static void addBarMetrics(
            TransactionContext tctx, TransactionMeas stats, long timeNowMs) {
        // add various transaction processing instrumention
        if (tctx.barFinish.get() <= 0) {
            tctx.barFinish.set(timeNowMs);
        }
        long barstart = tctx.barStart.get();
        int bartask = 10000051;
        stats.add(bartask, barstart, tctx.barFinish.get()) ;
        
        bartask = 10000053;
        if (tctx.barMehReadStartTS.get() > 0) {
            stats.add(bartask, barstart, tctx.barMehReadStartTS.get());
            barstart = tctx.barMehReadStartTS.get();
            bartask = 10000054;
        }
        if (tctx.barScore2StartTS.get() > 0) {
            stats.add(bartask, barstart, tctx.barScore2StartTS.get());
            barstart = tctx.barScore2StartTS.get();
            bartask = 10000055;
        }
        if (tctx.barMehRead2StartTS.get() > 0) {
            stats.add(bartask, barstart, tctx.barMehRead2StartTS.get());
            barstart = tctx.barMehRead2StartTS.get();
            bartask = 10000056;
        }
        if (tctx.barScoreStartTS.get() > 0) {
            stats.add(bartask, barstart, tctx.barScoreStartTS.get());
            barstart = tctx.barScoreStartTS.get();
            bartask = 10000057;
        }
        if (tctx.barMehWriteStartTS.get() > 0) {
            stats.add(bartask, barstart, tctx.barMehWriteStartTS.get());
            barstart = tctx.barMehWriteStartTS.get();
            bartask = 10000058;
        }
        stats.add(bartask, barstart, tctx.barFinish.get());
    }

    public ProcessorLoop() {
        super(ProcessorLoop.class.getSimpleName());
    }

    /**
     * The application context is cast without a check, so it must be a ProcessorContext or this
     * throws ClassCastException.
     */
    protected ProcessorContext getProcessorContext() {
        return (ProcessorContext) _ctx.getApplicationContext();
    }

    /**
     * Takes the stack-trace logging choice from the global SystemContext setting.
     */
    public synchronized void handleTransactionError(ErrorHandler eh, Exception cause, OseMessage r,
            TransactionContext tctx, String rtn, String reas, boolean traceIt) {
        handleTransactionError(eh, cause, r, tctx, rtn, reas, traceIt, SystemContext.getLogStackTrace());
    }
    /**
     * Logs the failure through the throttling error context and updates counters and context flags
     * according to the reason code. It then picks the smh return code and reason for the reply,
     * and replies only while the context still expects one. The method is synchronized on this
     * loop instance.
     */
    public synchronized void handleTransactionError(ErrorHandler eh, Exception cause, OseMessage r,
            TransactionContext tctx, String rtn, String reas, boolean traceIt, boolean showstacktrace) {
        // set various flags based upon error reason
        if (cause != null) {
            getErrorContext().throttleException(log, cause, reas, null, null, showstacktrace);
        } else {
            getErrorContext().throttleError(log, reas, "");
        }
        
        // Reason "5220" counts as a message timeout and sets tranTimedOut. Reason "5205" counts as
        // a SAF hand-off and sets safTimedOut; unlike 5220, it is traced only for traced instances
        // and not for traceIt. Every other reason increments the error count.
        if ("5220".equals(reas)) {
            _ctx.incMsgToCount();
            tctx.tranTimedOut.set(true);
            if (tctx.isTraceInstance() || traceIt) {
                TraceHelper.traceMessage(log, r, " API Timeout ");
            }
        } else
        if ("5205".equals(reas)) {
            _ctx.incMsgSafCount();
            tctx.safTimedOut.set(true);
            if (tctx.isTraceInstance()) {
                TraceHelper.traceMessage(log, r, " SAF Timeout ");
            }
        } else {
            _ctx.incErrCount();
        }
        
        String smhRtn = rtn;
        String smhReas = reas;
        
        // for reason 5304, prefer the smh return code and reason recorded by the transaction
        if ("5304".equals(smhReas)) {
            // Example: with reason "5304", smhRtnCode "08" and smhErrorReason "0000", the reply
            // carries return code "08" and keeps reason "5304". The defaults "00" and "0000" never
            // override the codes passed in.
            String trtn = tctx.smhRtnCode.get();
            if (! "00".equals(trtn)) {
                smhRtn = trtn;
            }
            String treas = tctx.smhErrorReason.get();
            if (! "0000".equals(treas)) {
                smhReas = treas;
            }
        }
        // When no response is owed, the counters and flags above are still updated, but nothing is
        // sent.
        if (!tctx.shouldRespond()) {
            if (traceIt) {
                TraceHelper.trace(log, "no send resp ");
            }
            return;
        }
        handleReply(eh, r, tctx, smhRtn, smhReas, traceIt);
    }
    /**
     * Builds an error response and sends it. It uses the context's metadata, or nonNullMeta when
     * the context has none, and falls back to the brute-force command parser when neither exists.
     * If building the parser or setting the response values fails, the failure is logged and no
     * reply is sent.
     */
    public void handleReply(ErrorHandler eh, OseMessage r, TransactionContext tctx,
            String smhRtn, String smhReas, boolean traceIt) {
        TransactionMetadata meta = tctx.getMetadata();
        if (meta == null ) {
            if (nonNullMeta != null) meta = nonNullMeta ;
        }
        TransactionParser parser = null;
        try {
            if (meta == null) {
                parser = TransactionCommand.createOnDemandReturnUsingBruteForce(getErrorContext(), r,
                        tctx.getEncoding());
            } else {
                parser = TransactionParser.prepareOnDemandReturn(getErrorContext(), r, meta,
                    tctx.getEncoding(), tctx.isTraceInstance());
            }
        } catch (OseCodedException e) {
            getErrorContext().throttleError(log, e, "");
            return;
        }
        try {
            tctx.updateResponseValues(parser, smhRtn, smhReas);
        } catch (OseCodedException e) {
            getErrorContext().throttleError(log, e, "");
            return;
        }

        // Serialises the parser into a new message and sends it through the common send path,
        // which performs the outstanding-response check.
        OseMessage response = new OseMessage(parser.serialize());
        handleReply(r, response, tctx, traceIt);
    }
    /**
     * Traces both the raw bytes and the parsed segments of the response when tracing is on, then
     * sends it through the common path.
     */
    public void handleReply(OseMessage request, TransactionParser response, TransactionContext tctx, boolean traceIt) {
        OseMessage osemsg = new OseMessage(response.serialize());
        if (traceIt) {
            TraceHelper.traceMessage(log, osemsg, tctx.getEncoding(), "   send resp ");
            TraceHelper.traceSegmentsResponse(log, response, "   send resp ");
        }
        handleReply(request, osemsg, tctx, traceIt);
    }
    /**
     * Common send path used by every reply. It does nothing once the context reports no
     * outstanding response, which keeps a transaction from being answered twice.
     */
    public void handleReply(OseMessage request, OseMessage response, TransactionContext tctx, boolean traceIt) {
        if (!tctx.isResponseOutStanding()) {
            return;
        }
        
        if (traceIt) {
            TraceHelper.traceMessage(log, response, tctx.getEncoding(), "   send resp ");
        }
        // isResponseSent is set before the send attempt, so after a failed send run() still sees
        // the response as sent and does not retry. endSendResponse is set only on success, and
        // run() records the send metric only when both timestamps are positive.
        tctx.startSendResponse.set(System.currentTimeMillis());
        tctx.isResponseSent.set(true);
        try {
            _ctx._msg.sendReply(request, response);
            _ctx.incMsgSentCount();
            tctx.endSendResponse.set(System.currentTimeMillis());
        } catch (EOFException e) {
            getErrorContext().throttleException(log, e, "5314", "0000", "");
            _ctx.traceConnectionClosedByPeer(log, e);
        } catch (IOException e) {
            getErrorContext().throttleException(log, e, "5314", "0000", "");
        } catch (ServiceException e) {
            getErrorContext().throttleException(log, e, "5314", "0000", "");
        } catch (MQException e) {
            getErrorContext().throttleException(log, e, "5314", "0000", "");
        } catch (OseCodedException e) {
            getErrorContext().throttleError(log, e, "");
        }
    }

    /**
     * Only for processor type 200000000. It makes sure MQ connections compute message age, then
     * returns this connection's SAF posting queue. It returns null when the processor type differs
     * or when no queue exists; the latter is reported as "5298" only if auto-SAF on input is
     * enabled.
     */
    PostProcessQueue getSafQueue(ProcessorContext pCtx) {
        PostProcessQueue ppqsaf  ;
        // handle queue overload and secondary posting
        ppqsaf = null;
        if (_ctx.getProcType() == 200000000) {
            if (MqParams.isMQ(_params)) {
                MqParams cp = (MqParams)_params;
                if (cp.computeMessageAge.get() == false) {
                    if (SystemContext.getTraceInit()) {
                        log.info("setting value to true for mqComputeMessageAge");
                    }
                    // the message age is needed to evaluate the SAF threshold
                    cp.computeMessageAge.set(true);
                }
            }
            ppqsaf = pCtx.getInputSafQueueForPosting(
                    _ctx.getConnNum());
            if  (ppqsaf == null) {
                if (SystemContext.AutoSafOnInputQ.get()) {
                    pCtx.getErrorContext().throttleError(log, new OseCodedException("5298"), " ");
                }
            } else {
                if (SystemContext.getTraceInit()) {
                    log.info("using SAF memory queue " + ppqsaf.toString());
                }
            }
        }
        return ppqsaf ;
    }
        
    @Override
    public void run() {
        TransactionContext tctx = null ;
        try {
            // The AtomicInteger references are kept and read again for each message, so changes to
            // the rates take effect without restarting the thread.
            AtomicInteger instanceLogSampleRate = getProcessorContext().getInstanceLogSampleRate();
            AtomicInteger instanceTraceSampleRate = getProcessorContext().getInstanceTraceSampleRate();

            // If running() refuses to start, the finally block still marks the thread done and
            // shuts it down.
            if (!running(toString()
                    + ", using logRate=" + instanceLogSampleRate.get()
                    + ", traceRate=" + instanceTraceSampleRate.get()
                    )) {
                return;
            }
            MehInterface mehConnection = null ;
            
            DbParams mehParams = getProcessorContext().getMehParams() ;
            ProcessorContext pCtx = getProcessorContext();
            ErrorHandler errH = pCtx.getEH();
            Charset encoding = pCtx.getOseControllerContext().getOseParams().getTransactionEncoding();
            // A null post-process queue is reported once. Later hand-offs are then skipped by the
            // ppq != null checks, and TransactionProcessor receives null.
            PostProcessQueue ppq = pCtx.getPostProcessControllerQueueForPosting(_ctx.getConnNum());
            if  (ppq == null) {
                pCtx.getErrorContext().throttleError(log, new OseCodedException(
                        "5299"), " ");
            } else {
                if (SystemContext.getTraceInit()) {
                    log.info("using PPQ " + ppq.toString());
                }
            }

            // A thread that reads from a memory queue never gets an async write queue. Other
            // threads use the server's asyncQueue, which may itself be null, and that disables the
            // async path.
            boolean isMemQueue = MemoryQueueConnectionParams.isMem(_params);
            MemoryQueue writeMemQueue = null ;
            if (!isMemQueue) {
                MemoryQueue asyncQ = getConnectionContext().getServerContext().asyncQueue.get() ;
                writeMemQueue = asyncQ;
            }
            boolean hasMemQueue = (writeMemQueue != null);
            if (hasMemQueue) {
                if (SystemContext.getTraceInit()) {
                    log.info("HASMEMQUEUE");
                }
            } else {
                if (SystemContext.getTraceInit()) {
                    log.info("NOMEMQUEUE");
                }
            }
            // Memory-queue connections shift every loop metric code by 10 so they are recorded
            // separately; for example, 10000002 becomes 10000012.
            int msgoffset = 0 ;
            if (isMemQueue) {
                msgoffset = 10;
            }
            PostProcessQueue ppqsaf = null;
            TransactionMeas initstats = TransactionMeas.create();
            TransactionMeas stats = null ;
            boolean traceIt = log.isTraceEnabled();
            long startTranProc = 0 ;
            long startPostProc = 0 ;
            long endTranProc = 0 ;
            long endPostProc = 0;
            // Set by receiveRequest to the start of the successful receive attempt. It stays 0
            // before the first receive, so the first iteration records no loop metrics.
            AtomicLong startRecvRequest = new AtomicLong() ;
            while (! Thread.currentThread().isInterrupted()) {
                pushCDC();
                // Check and See if we should stop or if we should wait
                // Return if we stopping or stopped...Outer runner will handle shutdown
                if (_ctx.isStopping() || _ctx.isStopped() || _ctx.isDead()) {
                    _ctx.traceConnectInfo(log, "stopping ");
                    return;
                } else if (_ctx.isPaused()) {
                    _ctx.traceConnectInfo(log, "stopping thread for pause ");
                    return;
                }
                // A new TransactionMeas is created for each cycle because the previous one was
                // handed to the processor and post-process messages. The previous transaction's
                // timings are therefore recorded in this new object.
                stats = TransactionMeas.create();
                if (initstats != null) {
                    stats.addOrMerge(initstats);
                    initstats = null;
                }
                // If the previous cycle started a transaction, this records receive-to-now
                // (10000002), receive-to-start (10000003), the API-limited processing phase, the
                // reply send and the post-processing wait, each only when its timestamps are set.
                // Otherwise only the idle receive interval (10000001) is recorded. For example, an
                // empty request or a header parse failure leaves startTranProc at 0.
                if (startRecvRequest.get() > 0) {
                    long timeNow = System.currentTimeMillis();
                    if (startTranProc > 0) {
                        if (SystemContext.EnableMeasTranDet.get()) {
                            // Uses the previous cycle's tctx, which is still non-null here because
                            // startTranProc is only set after a context exists.
                            addBarMetrics(tctx, stats, timeNow);
                        }

                        stats.add(10000002 + msgoffset, startRecvRequest.get(), timeNow);
                        stats.add(10000003 + msgoffset, startRecvRequest.get(), startTranProc);
                        if (startTranProc > 0 && endTranProc > 0)
                            stats.add(10000004 + msgoffset, startTranProc, endTranProc);
                        if (tctx.startSendResponse.get() >0 && tctx.endSendResponse.get() >0)
                            stats.add(10000005 + msgoffset, tctx.startSendResponse.get(), tctx.endSendResponse.get());
                        
                        if (startPostProc > 0 && endPostProc > 0) {
                            stats.add(10000006 + msgoffset, startPostProc, endPostProc);
                        }

                    } else {
                        stats.add(10000001 + msgoffset, startRecvRequest.get(), timeNow);
                    }
                }
                // These are reset so that a cycle ending early through continue does not report
                // the timings of an older transaction.
                startTranProc = 0 ;
                startPostProc = 0 ;
                endTranProc = 0 ;
                endPostProc = 0 ;

                // take the old smh connection from previous transaction
                if (tctx != null) {
                    // The meh connection of the previous transaction is passed into the next
                    // TransactionContext, so the connection is reused across messages.
                    mehConnection = tctx.mehConnection.get();
                }
                if (traceIt) {
                    TraceHelper.traceHeading(log, "STEP  0: Waiting for request --------");
                }

                OseMessage request = null;

                // fetch request
                try {
                    // Blocks until a message arrives. It returns null if the thread is interrupted
                    // or the connection context stops running, and it also sets startRecvRequest.
                    request = receiveRequest( stats, startRecvRequest, msgoffset);
                } catch (EOFException e) {
                    _ctx.traceConnectionClosedByPeer(log, e);
                    return;
                } catch (IOException e) {
                    getErrorContext().throttleException(log, e, "5313", "0000", "");
                    // close connection
                    incMessageServiceErrCount();
                    return;
                } catch (ServiceException e) {
                    getErrorContext().throttleException(log, e, "5313", "0000", "");
                    // close connection
                    incMessageServiceErrCount();
                    return;
                } catch (MQException e) {
                    getErrorContext().throttleException(log, e, "5313", "0000", "");
                    // close connection
                    incMessageServiceErrCount();
                    return;
                } catch (OseCodedException e) {
                    getErrorContext().throttleError(log, e, "5313");
                    // close connection
                    incMessageServiceErrCount();
                    return;
                }
                // A null or empty request only logs a warning. The next iteration's stop and
                // interrupt checks then decide whether the thread ends.
                if (request == null || request.getLength() == 0) {
                    // shouldn't really happen
                    getErrorContext().throttleWarn(log, "5312", "");
                } else {
                    _ctx.incMsgCount();
                    pushMDC();
                    // Each message gets its own context, which carries the reused meh connection
                    // and the shared encoding.
                    tctx = new TransactionContext(pCtx.getOseControllerContext(),
                        getErrorContext(), getProcId(), pCtx.getPropCache(),
                        getMsgIdStr(), mehParams, mehConnection, encoding);
                    TransactionMetadata m = tctx.getMetadata();
                    if (m != null) {
                        nonNullMeta = m ;
                    }
                    tctx.barStart.set(System.currentTimeMillis());
                    tctx.plThread.set(_ctx.getConnNum());
                    // The global message id drives sampling. Example: with a trace rate of 100,
                    // only messages whose global count is a multiple of 100, such as 300, start
                    // instance tracing. A rate of 0 disables sampling.
                    tctx.globalMsgCount.set(SystemContext.globalMessageId.incrementAndGet());
                    
                    // Refreshed for each message so that a change to the log level takes effect,
                    // before sampling may force tracing on.
                    traceIt = log.isTraceEnabled();
                    if (SystemContext.getTraceInstance() && instanceTraceSampleRate.get() > 0 
                            && (tctx.globalMsgCount.get() % instanceTraceSampleRate.get()) == 0) {
                        tctx.startTracingInstance();
                        traceIt = true;
                    }
                    if (SystemContext.getLogInstance() && instanceLogSampleRate.get() > 0
                            && (tctx.globalMsgCount.get() % instanceLogSampleRate.get()) == 0) {
                        tctx.isLogInstance.set(true) ;
                    }

                    if (traceIt) {
                        TraceHelper.traceMessage(log, request, "    recv req ");
                    }

                    try {
                        determineSmhRespType(request, tctx, nonNullMeta);
                    } catch (OseCodedException e) {
                        // Header classification failed, so responseReqWithinPeriod is forced
                        // before reporting with return code "12" and the thrown error code; the
                        // cycle then ends without a transaction.
                        tctx.responseReqWithinPeriod.set(true);
                        handleTransactionError(errH, e, request, tctx, "12", e.error_code, traceIt);
                        continue;
                    } 
                    // startTranProc is set only after successful classification, so failed cycles
                    // are recorded as idle time in the next iteration.
                    startTranProc = tctx.barStart.get();

                    if (Thread.currentThread().isInterrupted()) {
                        traceInterruptedException(log);
                        handleTransactionError(errH, null, request, tctx, "04", "5310", traceIt);
                        return;
                    }
                    // Async path: for a non-command whose client asked for an immediate async
                    // answer, a copy with its response flag cleared is offered to the memory
                    // queue. If the copy is accepted, the original goes to post-processing and an
                    // immediate "04"/"5203" reply is sent, without running a TransactionProcessor
                    // here. If the offer returns false, the request falls through to normal
                    // processing with notAsyncDueToQueueOverflow set.
                    if (!tctx.isCommand.get() && hasMemQueue) {
                        if (tctx.shouldRespondAsyncAsap()) {
                            tctx.attemptedAsync.set(true);
                            OseMessage asyncrequest = new OseMessage(request) ;
                            try {
                                setAsyncFields(asyncrequest, tctx, nonNullMeta);
                            } catch (OseCodedException e) {
                                handleTransactionError(errH, e, request, tctx, "12", e.error_code, traceIt);
                                continue;
                            }
                            try {
                                if (writeMemQueue.offerRequest(asyncrequest)) {
                                    _ctx.incMsgSentMemCount();
                                    if (ppq != null) {
                                        // The post-process wait timer is started on stats before
                                        // stats is handed over with the message.
                                        stats.startTask(ppq.getWaitTaskId()) ;
                                        ProcessorMessage pm2 = new ProcessorMessage(tctx, stats, nonNullMeta, request);
                                        ppq.putPostProcessNoBlocking(pm2);
                                    }

                                    handleReply(errH, request, tctx, "04", "5203", traceIt);
                                    continue;
                                }
                            } catch (OseCodedException e) {
                                // the memory queue is unusable from now on
                                writeMemQueue = null ;
                                hasMemQueue = false ;
                                getErrorContext().throttleError(log, e, "");
                            }
                            tctx.notAsyncDueToQueueOverflow.set(true);
                        }
                    }

                    // Input SAF path: only for non-commands on processor type 200000000 with
                    // auto-SAF on input enabled. The SAF queue is looked up lazily and looked up
                    // again after it has been dropped. Requests older than
                    // AutoSafOnInputThresholdMs are posted to it instead of being processed.
                    // Example: with a threshold of 500, a message aged 750 is posted to the SAF
                    // queue, and one aged 300 is processed normally.
                    if ((!tctx.isCommand.get()) && _ctx.getProcType() == 200000000) {
                        if (SystemContext.AutoSafOnInputQ.get()) {
                            if (ppqsaf == null) {
                                ppqsaf = getSafQueue(pCtx);
                            }
                            if (ppqsaf == null) {
                                // Without a SAF queue, or without a message age to compare, output
                                // is throttled and the request is still processed normally.
                                pCtx.throttleOutput(getName())  ;
                                if (SystemContext.getCountAllErrors()) {
                                    getErrorContext().throttleInfo(log, "5298", " ");
                                }
                            } else if (!request.hasAge()) {
                                pCtx.throttleOutput(getName())  ;
                                tctx.unableToEvaluateInputSafNoMsgAge.set(true);
                                if (SystemContext.getCountAllErrors()) {
                                    getErrorContext().throttleWarn(log, "5297", " ");
                                }
                            } else {
                                // A queue that is not running is dropped, so the next message
                                // looks it up again, and this message is processed normally.
                                if (!ppqsaf.getState(true).isRunning()) {
                                    ppqsaf = null ;
                                    tctx.notSaffedDueToQueueNotRunning.set(true);
                                } else {
                                    long age = request.getAge();
                                    if (SystemContext.AutoSafOnInputThresholdMs.get() < age) {
                                        tctx.attemptedInputSaf.set(true);
                                        OseMessage asyncrequest = new OseMessage(request);
                                        try {
                                            setSafFields(asyncrequest, tctx, nonNullMeta);
                                        } catch (OseCodedException e) {
                                            handleTransactionError(errH, e, request, tctx, "12", e.error_code, traceIt);
                                            continue;
                                        }
                                        // The SAF copy gets its own fresh stats, while the
                                        // original stats travel with the original request to the
                                        // post-process queue.
                                        TransactionMeas newstats = TransactionMeas.create();
                                        
                                        ProcessorMessage pm = new ProcessorMessage(tctx, newstats, nonNullMeta, asyncrequest);
                                        boolean saffed = ppqsaf.putPostProcessNoBlocking(pm);
                                        if (saffed) {
                                            newstats.startTask(ppqsaf.getWaitTaskId()) ;
                                            if (ppq != null) {
                                                stats.startTask(ppq.getWaitTaskId()) ;
                                                ProcessorMessage pm2 = new ProcessorMessage(tctx, stats, nonNullMeta, request);
                                                ppq.putPostProcessNoBlocking(pm2);
                                            }
                                            // Reporting through reason "5205" counts the hand-off,
                                            // sets safTimedOut and sends a reply if one is still
                                            // owed, then moves on to the next message.
                                            handleTransactionError(errH, null, request, tctx, "04", "5205", traceIt);
                                            continue;
                                        } else {
                                            // the SAF queue did not accept the message
                                            ppqsaf = null ;
                                            tctx.notSaffedDueToQueueOverflow.set(true);
                                            errH.indicateAutoSafOverload(getProcId());
                                            getErrorContext().throttleInfo(log, "5320", " ");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The processor runs on the work pool. Run() reads the early result from tctx
                    // and the final result from the Future.
                    TransactionProcessor processor = new TransactionProcessor(pCtx, ppq, tctx, stats, request);

                    TransactionParser parser = null;
                    Future<TransactionParser> result = null;
                    stats.startTask(10000028);
                    try {
                        // A first rejection is logged as "5301" and submission is retried once. A
                        // second rejection is reported to the client as "5302", and a null Future
                        // as "5303".
                        result = _workPool.submit(processor);
                    } catch (RejectedExecutionException e) {
                        getErrorContext().throttleException(log, e, "5301", "0000", toString());
                    }
                    if (result == null) {
                        try {
                            result = _workPool.submit(processor);
                        } catch (RejectedExecutionException e) {
                            handleTransactionError(errH, e, request, tctx, "12", "5302", traceIt);
                            continue;
                        }
                    }
                    if (result == null) {
                        handleTransactionError(errH, null, request, tctx, "12", "5303", traceIt);
                        continue;
                    }
                    
                    // Commands skip the API-limited wait, so their results are only collected
                    // through the Future below.
                    if (!tctx.isCommand.get()) {
                        // wait for the response within the api time limit
                        try {
                            if (traceIt) {
                                TraceHelper.traceContext(log, tctx, " wait resp 1  " + _workMaxApiMs);
                            }
                            // Waits at most _workMaxApiMs. A null parser means no early answer
                            // arrived in time. An interrupt is logged as "5309" and handled the
                            // same way as a null parser.
                            parser = tctx.waitForResponse(_workMaxApiMs.get(), TimeUnit.MILLISECONDS);
                            if (traceIt) {
                                TraceHelper.traceContext(log, tctx, " tran done 1 ");
                            }
                        } catch (InterruptedException e) {
                            traceInterruptedException(log, e);
                            getErrorContext().throttleExceptionWarn(log, e, "5309",
                                    "0000", toString());
                        } catch (CancellationException e) {
                            traceInterruptedException(log, e);
                            handleTransactionError(errH, e, request, tctx, "12", "5307", traceIt);
                            // undo the mehtransaction
                            tctx.rollBackMeh();
                            continue;
                        }
                        // endTranProc closes the API-limited phase, and startPostProc, set below,
                        // opens the wait for the Future; both feed the next cycle's metrics.
                        endTranProc = System.currentTimeMillis();
                        if (parser != null) {
                            // A reply sent here sets isResponseSent, so the check after the Future
                            // completes skips a second reply.
                            if (!parser.isCommand() && tctx.shouldRespond()) {
                                // If a response is still expected, send normal response
                                if (traceIt) {
                                    TraceHelper.traceHeading(log, "STEP  7: Sending response -----------");
                                }
                                handleReply(request, parser, tctx, traceIt);
                            }
                        } else {
                            // A rejected transaction is reported and rolled back without waiting
                            // for its Future. Otherwise, a client expecting an answer within the
                            // period gets a "5220" timeout reply now, while the transaction keeps
                            // running to completion.
                            if (tctx.isRejected()) {
                                handleTransactionError(errH, null, request, tctx, "12", "5305", traceIt);
                        // undo the mehtransaction
                        tctx.rollBackMeh();
                        continue;
                            } else if (tctx.shouldRespondWithinPeriod()) {
                                handleTransactionError(errH, null, request, tctx, "04", "5220", traceIt);
                            }
                        }
                        startPostProc = System.currentTimeMillis();
                    }
                    // get the result ///////////////////////////////
                    try {
                        if (traceIt) {
                            TraceHelper.traceContext(log, tctx, " wait resp 2 ");
                        }
                        // The second wait is bounded by TranProcMaxLimitMs. A timeout marks the
                        // transaction blocked, which closes the connection below and ends the
                        // thread.
                        parser = result.get(SystemContext.TranProcMaxLimitMs.get(), TimeUnit.MILLISECONDS);
                        if (traceIt) {
                            TraceHelper.traceContext(log, tctx, " tran done 2 ");
                        }
                    } catch (InterruptedException e) {
                        traceInterruptedException(log, e);
                        getErrorContext().throttleException(log, e,
                            "5229", "0000", toString());
                    } catch (TimeoutException e) {
                        // this shouldn't really happen
                        getErrorContext().throttleException(log, e, "5281", "0000", toString());
                        tctx.isTransactionBlocked.set(true);
                    } catch (CancellationException e) {
                        traceInterruptedException(log, e);
                        handleTransactionError(errH, e, request, tctx, "12", "5308", traceIt);
                        // undo the mehtransaction
                        tctx.rollBackMeh();
                        continue;
                    } catch (ExecutionException e) {
                        handleTransactionError(errH, e, request, tctx, "12", "5306", traceIt, true);
                        // undo the mehtransaction
                        tctx.rollBackMeh();
                        continue;
                    }
                    // must check if blocked and stop the connection
                    if (tctx.isTransactionBlocked.get()) {
                        if (null != _ctx) _ctx.close(); 
                    }
                    // After a timeout the Future is still pending, so this waits for it without a
                    // limit before the blocked check returns.
                    if (!result.isDone()) {
                        try {
                            if (traceIt) {
                                TraceHelper.trace(log, " wait resp 3 ");
                            }
                            parser = result.get();
                            if (traceIt) {
                                TraceHelper.trace(log, " tran done 3 ");
                            }
                        } catch (InterruptedException e) {
                            traceInterruptedException(log, e);
                            handleTransactionError(errH, e, request, tctx, "12", "5316", traceIt);
                        } catch (CancellationException e) {
                            traceInterruptedException(log, e);
                            handleTransactionError(errH, e, request, tctx, "12", "5315", traceIt);
                        } catch (ExecutionException e) {
                            handleTransactionError(errH, e, request, tctx, "12", "5311", traceIt, true);
                        }
                    }
                    if (tctx.isTransactionBlocked.get()) {
                        getErrorContext().throttleError(log, "5282", "");
                        return;
                    }

                endPostProc = System.currentTimeMillis();
                // Measured from barStart, including the wait for the Future; anything over
                // _workMaxMs is reported to the error handler.
                long tranTime = System.currentTimeMillis() - startTranProc;
                if (tranTime > _workMaxMs.get()) {
                    errH.handleTranTimeExcessive(tctx);
                }
                // With no final parser, reason "5304" is reported; handleTransactionError then
                // prefers the smh codes recorded on the context.
                if (parser == null) {
                    handleTransactionError(errH, null, request, tctx, "12", "5304", traceIt);
                    // undo the mehtransaction
                    tctx.rollBackMeh();
                    continue;
                }
                // A reply already went out, either early or through the error path, so nothing
                // more is sent for this transaction.
                if (tctx.isResponseSent.get()) {
                    if (traceIt) {
                        TraceHelper.trace(log, "resp wassent ");
                    }
                    continue;
                }
                // If metadata requested, send it back to the client and continue
                if (parser.isSendMetadata()) {
                    log.debug("received request for metadata");
                    _ctx.incMetaCount();
                    DataOutputStream dos = _ctx._msg.getOutputStream();
                    if (dos == null) {
                        getErrorContext().throttleError(log, new OseCodedException("5327"), "");
                        continue;
                    }
                    TransactionMetadata meta = tctx.getMetadata();
                    try {
                        if (meta != null) meta.writeUTF(dos);
                        _ctx.incMsgSentCount();
                    } catch (IOException e) {
                        getErrorContext().throttleError(log, new OseCodedException("5328"), "");
                    }
                    continue;
                }
                // If ping, echo the request and continue
                if (parser.isPing()) {
                    _ctx.incPngCount();
                    try {
                        parser.setSmhMsgVersion();
                        handleReply(request, request, tctx, traceIt);
                    } catch (OseCodedException e) {
                        getErrorContext().throttleError(log, new OseCodedException("5330"), "");
                    }
                    continue;
                } else if (tctx.shouldRespond()) {
                    // If we get here, send normal response
                    if (traceIt) {
                        TraceHelper.traceHeading(log, "STEP  7: Sending response -----------");
                    }
                    handleReply(request, parser, tctx, traceIt);
                }
                } // end else non null msgbytes
            } // end true
            return;
        } finally {
            doneRunning();
            if (tctx != null) 
                tctx.closeMeh();
            shutdown();
            NDC.clear();
        }
     }
    
    /**
     * Keeps trying to receive until a message arrives, the thread is interrupted, or the context
     * stops running; in the last two cases it returns null. Socket timeouts and MQ "no message
     * available" are retried. Every retry records an idle interval from the time of entry and
     * increments the receive-timeout count, so with 1 s timeouts the recorded intervals are about
     * 1 s, 2 s, and so on.
     */
    public OseMessage receiveRequest( TransactionMeas m,
             AtomicLong lastReceive, int metricoffset)
    throws ServiceException, OseCodedException, IOException, MQException {

        OseMessage msg = null;
        lastReceive.set(System.currentTimeMillis());
        long thisReceive = 0 ;
        do {    // Loop till we get a msg or dies
            if (Thread.currentThread().isInterrupted()) break;
            if (!_ctx.isRunning()) {
                break;
            }
            try {
                if (thisReceive > 0) {
                    long timeNow = System.currentTimeMillis();
                    m.add(10000001 + metricoffset, lastReceive.get(), timeNow);
                    _ctx.incRecvToCount();
                }
                thisReceive = System.currentTimeMillis();
                msg = _ctx._msg.receiveRequest();
                break;
            } catch (SocketTimeoutException e) {
                continue;
            } catch (MQException e) {
                if (e.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) {
                    continue;
                } else {
                    throw e;
                }
            }
        } while (true);
        // For messages that carry an age, the time from put to receive is recorded under 10000007
        // plus the offset.
        if (msg != null && msg.hasAge()) {
            m.add(10000007 + metricoffset, msg.getPutTime(),
                    msg.getRecvTime());
        }
        // lastReceive ends as the start of the last attempt. It is 0 if the loop broke before any
        // attempt, in which case run() records no loop metrics on the next cycle.
        lastReceive.set(thisReceive);
        return msg;
    }

    /**
     * String Rep of {@link ProcessorLoop}
     * @return String Rep of {@link ProcessorLoop}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ProcessorContext.getTaskName(getProcId()));
        sb.append(" ");
        sb.append(super.toString());
        return sb.toString();
    }
}
