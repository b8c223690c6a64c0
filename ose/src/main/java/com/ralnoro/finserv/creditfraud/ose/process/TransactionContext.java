/*
 * Holds the state of one scoring transaction in atomic or copy-on-write holders so that a
 * processing thread and a thread waiting for the response can share flags, status codes, timing
 * marks, retry history and the database connection without locks. Processing binds a scoring
 * processor and its metadata through the controller context, gets a connection for each database
 * context through getMeh, and records failures through setSmhError or the reject methods; retry
 * moves the current error state into history and resets it. The worker hands over the finished
 * parser with signalResponseReady, which releases the semaphore that waitForResponse waits on with
 * a timeout. Before the response goes out, updateResponseValues copies the instance id, hop
 * timestamps, process indicator and status codes into the parser's segments, with SMH last.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.InstanceTracer;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.DbServerContext;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccess;
import com.ralnoro.finserv.creditfraud.ose.dao.MehInterface;
import com.ralnoro.finserv.creditfraud.ose.metadata.SMHParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * One instance belongs to one transaction; isTraceInstance, throttleError and throttleException
 * are inherited, since they are called unqualified and not declared here.
 */
public class TransactionContext extends InstanceTracer {
	
	protected static final Logger log = Logger.getLogger(TransactionContext.class); 

    final ProcessorParams.PropCache taskCache;
    private final String                diagnosticContext;
    /**
     * Selects the scoring processor from the controller, decides whether the transaction is sync,
     * async or batch, and in the constructor picks the starting rrr process indicator.
     */
    final int                           listenerTaskId;

    private final OseControllerContext  oseCtx;
    private  final Charset encoding;
    
    /**
     * Null means no open connection: getMeh replaces this when the database context changes, and
     * rollBackMeh and closeMeh close it and reset it to null.
     */
    public final AtomicReference<MehAccess>   mehConnection     = new AtomicReference<>();
    
    /**
     * Filled by bindOseController; getMetadata returns it first and only asks the processor while
     * it is still null.
     */
    private final AtomicReference<TransactionMetadata>   meta              = new AtomicReference<>();
    public final  AtomicReference<Long>             tranId            = new AtomicReference<>();

    public final  AtomicReference<String>             stranId           = new AtomicReference<>();
    public final AtomicReference<Long>   plThread = new AtomicReference<Long>();
 
    /**
     * Starts true, so a transaction counts as having a build number until rejectDueToNoBuildNum
     * clears it; isRejectedDueToNoBuildNumFound returns the negation.
     */
    final AtomicBoolean       buildNumFound  = new AtomicBoolean(true);    
    /**
     * Cleared by rejectDueToSASError, so callers can tell that such a rejection is not to be
     * retried.
     */
    final AtomicBoolean       attemptRetry   = new AtomicBoolean(true);
    
    /**
     * Cleared by rejectDueToNoBuildNum, rejectDueToSASError, setSmhApiReject, setSmhError and
     * retry; shouldSendToAgs also requires a return code that is not a reject.
     */
    public final AtomicBoolean       sendToAgs      = new AtomicBoolean(false);
    public final AtomicBoolean isAppPing     = new AtomicBoolean(false);
    public final AtomicBoolean isAppTrace    = new AtomicBoolean(false);    
    final AtomicBoolean       safTimedOut    = new AtomicBoolean(false);
    /**
     * When set, updateRRR writes "T" into the rrr segment instead of the current indicator.
     */
    final AtomicBoolean       tranTimedOut   = new AtomicBoolean(false);
    final AtomicBoolean logTranMeas    = new AtomicBoolean(false);
    final AtomicBoolean       isLogInstance  = new AtomicBoolean(false);	
    final AtomicBoolean isResponseSent   = new AtomicBoolean(false);
    final AtomicBoolean isTransactionBlocked = new AtomicBoolean(false);

    /**
     * Input SAF outcome: isSaffed is true only when an attempt was made and neither queue overflow
     * nor a stopped queue blocked it; the async pair feeds isSaffedForAsyncResponse the same way.
     */
    final AtomicBoolean       attemptedInputSaf      = new AtomicBoolean(false);
    final AtomicBoolean       attemptedAsync         = new AtomicBoolean(false);
    final AtomicBoolean       notSaffedDueToQueueOverflow  = new AtomicBoolean(false);
    final AtomicBoolean       notSaffedDueToQueueNotRunning = new AtomicBoolean(false);
    final AtomicBoolean       notAsyncDueToQueueOverflow   = new AtomicBoolean(false);
    final AtomicBoolean       unableToEvaluateInputSafNoMsgAge      = new AtomicBoolean(false);

    /**
     * Segment sort ids collected by determineRrrProcessInd; being a set, ids added again by a
     * later call do not repeat.
     */
    final CopyOnWriteArraySet<Integer>     obdeSegs       = new CopyOnWriteArraySet<>();
    final AtomicReference<TransactionParser> response       = new AtomicReference<>();
    /**
     * Starts with zero permits, so waitForResponse blocks until signalResponseReady releases one
     * or the timeout passes.
     */
    private final Semaphore                  responseIsReady = new Semaphore(0);
    public final AtomicBoolean       processThreadIsFinished = new AtomicBoolean(false);

    /**
     * Value written to rrr_process_ind; the constructor may change it by task id and updateRRR
     * replaces it with "T" on timeout.
     */
    private final AtomicReference<String> rrrProcessInd  = new AtomicReference<>("S");

    /*
     * type of response to send back
     */
    final AtomicBoolean responseReqWithinPeriod   = new AtomicBoolean(false);
    /**
     * shouldRespond is true when any one of these three flags is set.
     */
    final AtomicBoolean responseReqOnCompletion   = new AtomicBoolean(false); 
    final AtomicBoolean responseReqAsyncAsap      = new AtomicBoolean(false);

    final AtomicBoolean       isCommand       = new AtomicBoolean(false);

    /**
     * Added to reject log lines as "msg num=" so a rejection can be matched to its message.
     */
    final AtomicLong          globalMsgCount  = new AtomicLong();       

    final AtomicReference<String>   smhRespReq      = new AtomicReference<>();
    final AtomicReference<String>   smhSrc          = new AtomicReference<>();
    final AtomicReference<String>   smhDest         = new AtomicReference<>();
    /**
     * Defaults equal the values setSmhErrorRecovered restores, so a fresh context and a recovered
     * one report the same status.
     */
    final AtomicReference<String>   smhErrorReason  = new AtomicReference<>("0000");
    final AtomicReference<String>   smhInfoCode1    = new AtomicReference<>("0000");
    final AtomicReference<String>   smhInfoCode2    = new AtomicReference<>("0000");
    final AtomicReference<String>   smhRtnCode      = new AtomicReference<>("00");

    /**
     * First write wins: each setter below uses compareAndSet from null, so only its first call
     * records a time.
     */
    private final AtomicReference<Date>   srp_hop1_Etime      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_hop1_Stime      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_hop3_Etime      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_hop3_Stime      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_timestamp1      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_timestamp2      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_timestamp3      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_timestamp4      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_timestamp7      = new AtomicReference<>();
    private final AtomicReference<Date>   srp_timestamp8      = new AtomicReference<>();

    /**
     * Retry history: retry appends the current reason, both info codes and the SQL codes and
     * states here before clearing them, so entries pile up one round per retry.
     */
    final CopyOnWriteArrayList<String>  retriedSmhErrorReasons   = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String>  retriedSmhInfo1Codes     = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String>  retriedSmhInfo2Codes     = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<Integer>   retriedSmhSqlErrorCodes = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String>    retriedSmhSqlStates     = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String>    oseIndex                = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String>    dbIndex           = new CopyOnWriteArrayList<>();

    /**
     * Filled by setSmhError from the exception it is given; entries accumulate across calls until
     * setSmhErrorRecovered clears both lists.
     */
    final CopyOnWriteArrayList<Integer>   smhSqlErrorCode     = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String>    smhSqlState         = new CopyOnWriteArrayList<>();

    /**
     * Segment counters; toString reports only the inserted and written counts for V and Z.
     */
    final AtomicInteger                   numVSegsInserted    = new AtomicInteger();
    final AtomicInteger                   numVSegsInsertedK   = new AtomicInteger();
    final AtomicInteger                   numVSegsWritten     = new AtomicInteger();

    final AtomicInteger                   numZSegsInserted    = new AtomicInteger();
    final AtomicInteger                   numZSegsInsertedK   = new AtomicInteger();
    final AtomicInteger                   numVSegsDeleted     = new AtomicInteger();
    final AtomicInteger                   numZSegsWritten     = new AtomicInteger();
    final AtomicInteger                   numZSegsDeleted     = new AtomicInteger();
    /**
     * Read once at construction, so a later change of the system setting does not affect an
     * existing context.
     */
    final boolean traceSAS;
    /*
     * bar timeStamps
     */
    final AtomicLong   barStart                = new AtomicLong();
    final AtomicLong   barMehReadStartTS       = new AtomicLong();
    final AtomicLong   barScoreStartTS         = new AtomicLong();
    final AtomicLong   barMehRead2StartTS      = new AtomicLong();
    final AtomicLong   barScore2StartTS        = new AtomicLong();
    final AtomicLong   barMehWriteStartTS      = new AtomicLong();
    final AtomicLong   barFinish               = new AtomicLong();

    /*
     * llr timestamps
     */
    final AtomicLong   startSendResponse       = new AtomicLong();
    /**
     * Zero means not yet recorded; finishStartedTasks depends on that.
     */
    final AtomicLong   endSendResponse         = new AtomicLong();
    final AtomicLong   startTranProc           = new AtomicLong();
    final AtomicLong   startPostProc           = new AtomicLong();
    final AtomicLong   endPostProc             = new AtomicLong();

    /**
     * Closes whichever stage is open, checking the later stage first so one call advances at most
     * one step. Example: startTranProc=100, startPostProc=0, endPostProc=0, time=500 sets only
     * startPostProc=500; a second call with 600 then sets endPostProc=600.
     */
    public void finishStartedTasks(long time) {
      if ((startPostProc.get() > 0) && (endPostProc.get() == 0)) {
            endPostProc.set(time);
        }
      if ((startTranProc.get() > 0) && (startPostProc.get() == 0)) {
            startPostProc.set(time);
        }
    }

    /*
     *  constructor
     * 
     */
    public TransactionContext(OseControllerContext oseController, OseErrorContextInterface errorContext, int task, ProcessorParams.PropCache cache, String diagCtx, DbParams dbParams, MehInterface meh, Charset encoding) {
      // Task id 300000000 sets the indicator to "A" and 400000000 to "Y"; 200000000 and every
      // other id keep "S". The connection is cast to MehAccess, so another MehInterface
      // implementation fails here with ClassCastException, while null is stored as null.
      super(errorContext);
        
        oseCtx              = oseController;   
        listenerTaskId      = task;
        taskCache           = cache;
        diagnosticContext   = diagCtx;
        mehConnection.set((MehAccess)meh);
        this.traceSAS              = SystemContext.getTraceSAS();
        if (listenerTaskId == 200000000){
            rrrProcessInd.set("S");
        }
        else if (listenerTaskId == 300000000) {
            rrrProcessInd.set("A");
        }
        else if (listenerTaskId == 400000000) {
            rrrProcessInd.set("Y");
        }
        this.encoding           = encoding;
    }
    
    public Charset getEncoding() {
    	return encoding;
    }

    TransactionMetadata bindOseController() {
        // Asks the controller for this task's processor and caches its metadata in meta; returns
        // null when there is no processor or it has no metadata.
        ScoringInterface processor = oseCtx.getOseProcessor(listenerTaskId);
        if (processor != null) {
            if (traceSAS) {
            log.info("acquired SAS " + processor.toString());
            }
            // Set as soon as a processor is found, even when its metadata is null and the method
            // then returns null.
            buildNumFound.set(true);
            
            TransactionMetadata metadata = processor.getMetadata();
            if (metadata != null) { 
                meta.set(metadata);
                return metadata;
            } 
        }
        return null;    
    }
    
    void rollBackMeh() {
        // Rolls back, then closes and clears the connection; a failed rollback is logged throttled
        // with code "5318" and does not stop the close.
        MehAccess meh = mehConnection.get();
        if (meh != null) {
            try {
                meh.rollback();
            } catch (SQLException e) {
              throttleException(log, e, "5318", "0000", "");
            }
            meh.close();
            mehConnection.set(null);
        }
    }

    void closeMeh() {
        // Same as rollBackMeh without the rollback, so uncommitted work is left to whatever close
        // does.
        MehAccess meh = mehConnection.get();
        if (meh != null) {
            meh.close();
            mehConnection.set(null);
        }
    }
    
    void determineRrrProcessInd(TransactionParser parser) throws OseCodedException { 
        // Leaves rrrProcessInd untouched; it records the segment sort ids and copies the request's
        // SMH response-request, destination and source so updateSMH can write them back into the
        // response.
        obdeSegs.addAll(parser.getSegmentSortIds());
        smhRespReq.set(parser.getSMH().getSmhRespReq());
        smhDest.set(parser.getSMH().getSmhDest());
        smhSrc.set(parser.getSMH().getSmhSource());
    }
    
    /**
     * Returns null without touching the connection when metadata or dbContext is null; otherwise
     * reuses the cached connection if its context name matches and opens a new one if not.
     */
    MehInterface getMeh(boolean isRetry, boolean isReprep, TransactionMeas meas, TransactionMetadata metadata, DbServerContext dbContext) throws SQLException {
        if (metadata == null) {
            return null;
        }
        if (dbContext == null) {
        	return null;
        }
        String curMehIdx = dbContext.getName();

        MehAccess meh = mehConnection.get();
        if (meh != null ) {
            String mehIdx = meh.getDbContext().getName();
            // Example: cached connection on context "A" and dbContext "A" reuses it and appends
            // "A"; dbContext "B" closes the "A" connection, opens one for "B" and appends "B".
            // dbIndex gets one entry per successful call, repeats included.
            if ( mehIdx.equals(curMehIdx)) {
                dbIndex.add(curMehIdx);
                return meh;
            } else {
                // The reference is cleared before close, so another thread reading mehConnection
                // sees null rather than a connection being closed.
                mehConnection.getAndSet(null);
                meh.close();
                meh = null;
            }
        }
        
        // A SQLException from opening propagates after the old connection has already been closed
        // and cleared.
        meh = dbContext.getMeh(isRetry, isReprep, meas); 
        dbIndex.add(curMehIdx);
        mehConnection.set(meh);
        return mehConnection.get();
    }
    
    TransactionMetadata getMetadata() {
        // Unlike bindOseController, metadata found through the processor here is returned without
        // being cached in meta.
        TransactionMetadata metadata = meta.get();
        if (metadata != null) {
            return metadata;
        }
        
        ScoringInterface processor = getOseProcessor();
        
        if (processor == null) {
            processor = oseCtx.getOseProcessor(listenerTaskId);
        }
        if (processor == null ) {
            return null;
        }
        return processor.getMetadata();
    }
    
    ScoringInterface getOseProcessor() {
        ScoringInterface processor = oseCtx.getOseProcessor(listenerTaskId); 
        return processor;
    }
    
    boolean isAsync() {
        return ProcessorContext.isAsyncTask(listenerTaskId);
    }
    
    boolean isBatch() {
        return ProcessorContext.isBatchTask(listenerTaskId);
    }    
    
    boolean isDataLogged() {        
        // Data is logged for any rejected transaction and for any marked as a log instance.
        return isRejected() || isLogInstance.get();
    }
    
    boolean isSaffed() {
        return attemptedInputSaf.get() && ! notSaffedDueToQueueOverflow.get() && ! notSaffedDueToQueueNotRunning.get();
    }

    boolean isSaffedForAsyncResponse() {
        return attemptedAsync.get() && ! notAsyncDueToQueueOverflow.get();
    }    
    
    boolean isReasonSpedified() {
        // False for null, empty and "0000", the value that marks no reason.
        String cur = smhErrorReason.get();
        return ! StringUtil.isEmpty(cur) && ! "0000".equals(cur);
    }
    
    boolean isErrored() {
        return OseCodedException.isError(smhRtnCode.get());
    }
    
    boolean isRejected() {
        return OseCodedException.isReject(smhRtnCode.get());
    }
    
    boolean isRejectedDueToNoBuildNumFound() {
        return !buildNumFound.get();
    }    

    /*
     * a response is requested but has not been sent yet
     */
    public boolean isResponseOutStanding() {
      return shouldRespond() && ! isResponseSent.get();
    }

    boolean isSync() {
        return ProcessorContext.isSyncTask(listenerTaskId);
    }    
    
    /*
     * place unit diag context on this thread
     */
    void pushDiagContext() {
        // Clearing first leaves only this transaction's context on the NDC stack, whatever an
        // earlier task left on the thread.
        NDC.clear();
        NDC.push(diagnosticContext);
    }

    void rejectDueToNoBuildNum (String reason) {
        // Logs before changing state, so the message carries the count current at rejection; sets
        // return code "04", the same code setSmhApiRetry uses.
        throttleError(log, reason, "msg num="+ globalMsgCount.get() );
    	buildNumFound.set(false);
        smhErrorReason.set(reason);
        sendToAgs.set(false);
        smhRtnCode.set("04");
    }

    void rejectAndThrottleDueToSASDeath(String reason) {
        // Logs throttled and then applies the same state as rejectDueToSASError.
        throttleError(log, reason, "msg num="+ globalMsgCount.get() );
        rejectDueToSASError(reason);
    }
    
    void rejectDueToSASError(String reason) {
        // Keeps buildNumFound true so this rejection is not reported as a missing build number,
        // blocks retries, and sets return code "12", the same code setSmhApiReject uses.
        buildNumFound.set(true);
        attemptRetry.set(false);
        sendToAgs.set(false);
        smhErrorReason.set(reason);
        smhRtnCode.set("12");
    }    
    void rejectDueToSASDeath(String reason) {
        // Same state change as rejectAndThrottleDueToSASDeath but without the throttled log line.
        rejectDueToSASError(reason);
    }

    public boolean shouldSendToAgs() {
        // Both conditions must hold: the flag set and a return code that OseCodedException does
        // not treat as a reject.
        if (!sendToAgs.get()) {
            return false;
        }
        return ! isRejected();
    }
    
    void retry() {
        // Archives the current error state into the retried lists, then resets it to the recovered
        // defaults and disables sending, so the next attempt starts clean while history is kept.
        String cur = smhErrorReason.get();
        if(cur != null) {
            retriedSmhErrorReasons.add(cur);
        }
        retriedSmhSqlErrorCodes.addAll(smhSqlErrorCode);
        retriedSmhSqlStates.addAll(smhSqlState);
        if (  smhInfoCode1 != null) {
            // Info codes are appended even when they hold "0000", so these lists gain one entry
            // per retry; the reason is skipped only when null.
            retriedSmhInfo1Codes.add(smhInfoCode1.get());
        }
        if (  smhInfoCode2 != null) {
            retriedSmhInfo2Codes.add(smhInfoCode2.get());
        }
        
        setSmhErrorRecovered();
        sendToAgs.set(false);
    }

    void setSmhApiReject() {
        sendToAgs.set(false);
        smhRtnCode.set("12");
    } 

    void setSmhApiRetry() {
        smhRtnCode.set("04");
    } 
    /*
     * types: smhSqlError, sql code, sql state
     */
    void setSmhError(String rtn, String reason, String info1, String info2, Throwable e) {
        if (SystemContext.getTraceErrorHandling()) {
            log.info("ret:" + rtn + " reason:" + reason + " i1:" + info1 + " i2:" + info2 );
            if (e != null)  {
                log.error(e);
            }   
        }
        sendToAgs.set(false);
        if (! StringUtil.isEmpty(rtn) ) {
            smhRtnCode.set(rtn);
        }
        if (! StringUtil.isEmpty(reason) ) {
            smhErrorReason.set(reason); 
        }
        if (! StringUtil.isEmpty(info1) ) {
            smhInfoCode1.set(info1); 
        }  
        if (! StringUtil.isEmpty(info2) ) {
            smhInfoCode2.set(info2);       
        }
        if (e != null) {
            List<Integer> codes = DbConnector.getErrorCode(e, isTraceInstance());
            smhSqlErrorCode.addAll(codes);
            // Info1 passed exactly as "0000" is replaced by the first SQL code. Example: info1
            // "0000" with codes [42, 7] makes smhInfoCode1 "42", while info1 "0001" is kept.
            if ("0000".equals(info1) && codes.size() > 0) {
                smhInfoCode1.set(codes.get(0).toString());
            }
            List<String> states = DbConnector.getSQLState(e, isTraceInstance());
            smhSqlState.addAll(states); 
        }            
    }    
    
    void setSmhErrorRecovered() {
        // Restores the field defaults and empties the SQL lists; retry calls this after archiving,
        // so call retry first if history is needed.
        smhErrorReason.set("0000");
        smhRtnCode.set("00");
        smhInfoCode1.set("0000");
        smhInfoCode2.set("0000");        
        smhSqlErrorCode.clear();
        smhSqlState.clear();   
    } 
    
    
    
    void  setSrpHop1Etime() {
        srp_hop1_Etime.compareAndSet(null, new Date());
    } 
    
    void  setSrpHop1Stime() {
        srp_hop1_Stime.compareAndSet(null, new Date());
    } 
    
    void  setSrpHop3Etime() {
        srp_hop3_Etime.compareAndSet(null, new Date());
    } 
    
    void  setSrpHop3Stime() {
        srp_hop3_Stime.compareAndSet(null, new Date());
    }

    void  setSrpTimestamp1() {
        srp_timestamp1.compareAndSet(null, new Date());
    }
    
    void  setSrpTimestamp2() {
        srp_timestamp2.compareAndSet(null, new Date());
    }
    
    void  setSrpTimestamp3() {
        srp_timestamp3.compareAndSet(null, new Date());
    }
    
    void  setSrpTimestamp4() {
        srp_timestamp4.compareAndSet(null, new Date());
    }   
    
    /**
     * True if any response type was requested; isResponseOutStanding combines this with
     * isResponseSent.
     */
    public boolean shouldRespond() {
      return shouldRespondWithinPeriod() || shouldRespondOnCompletion() || shouldRespondAsyncAsap(); 
    }

    public boolean shouldRespondAsyncAsap() {
      return responseReqAsyncAsap.get(); 
    }
    
    public boolean shouldRespondWithinPeriod () {
      return responseReqWithinPeriod.get(); 
    }
    
    public boolean shouldRespondOnCompletion () {
      return responseReqOnCompletion.get();
    }     
    
    @Override
    public String toString() {
        StringBuilder  sb = new StringBuilder();
        if (diagnosticContext != null) {
           sb.append(diagnosticContext);
        }
        sb.append(", isAsync=" + isAsync());
        sb.append(", isLogInstance=" + isLogInstance.get());
        sb.append(", isTraceInstance=" + isTraceInstance());
        sb.append(", v segs inserted=" + numVSegsInserted.get());
        sb.append(", v segs written="  + numVSegsWritten.get());
        sb.append(", z segs inserted=" + numZSegsInserted.get());
        sb.append(", z segs written="  + numZSegsWritten.get()); 
        sb.append(", obde segs=" + obdeSegs.toString()); 
        String scur = null;
        scur = smhRtnCode.get();
        if (scur != null) {
            sb.append(", smhRtnCode " + scur);
        }
        scur = smhErrorReason.get();
        if (scur != null) {
            sb.append(", smhErrorReason " + scur);
        }
        TransactionParser resp = response.get();
        if (resp == null) {
            sb.append(", no response");
        } else {
          sb.append(", resp=" + resp.toStringSegments() );
        }
        if (processThreadIsFinished.get()) {
            sb.append("proc thread returned");
        } else {
            sb.append("proc thread has not returned");
        }
        if (!smhSqlErrorCode.isEmpty()) {
            sb.append(", smhSqlErrorCode " + smhSqlErrorCode);
        }
        if (!smhSqlState.isEmpty()) {
            sb.append(", smhSqlState " + smhSqlState);
        }
        Date cur = null;
        cur = srp_hop1_Stime.get();
        if (cur != null) {
            sb.append(", srp_hop1_Stime " + cur);
        }
        cur = srp_hop1_Etime.get();
        if (cur != null) {
            sb.append(", srp_hop1_Etime " + cur);
        }
        cur = srp_hop3_Stime.get();
        if (cur != null) {
            sb.append(", srp_hop3_Stime " + cur);
        }
        cur = srp_hop3_Etime.get();
        if (cur != null) {
            sb.append(", srp_hop3_Etime " + cur);
        }
        cur = srp_timestamp1.get();
        if (cur != null) {
            sb.append(", srp_timestamp1 " + cur);  
        }
        cur = srp_timestamp2.get();
        if (cur != null) {
            sb.append(", srp_timestamp2 " + cur);  
        }
        cur = srp_timestamp3.get();
        if (cur != null) {
            sb.append(", srp_timestamp3 " + cur);  
        }
        cur = srp_timestamp4.get();
        if (cur != null) {
            sb.append(", srp_timestamp4 " + cur);  
        }
        cur = srp_timestamp7.get();
        if (cur != null) {
            sb.append(", srp_timestamp7 " + cur);  
        }
        cur = srp_timestamp8.get();
        if (cur != null) {
            sb.append(", srp_timestamp8 " + cur);  
        }
        return sb.toString();
    }
    
    void signalResponseReady(TransactionParser response) {
    	// The response is stored before the permit is released, so a waiter woken by the release
    	// reads this value and not the earlier one.
    	this.response.set(response);
    	responseIsReady.release();
        if (isTraceInstance()) {
            log.debug("signalling response is ready " + toString() );
        }    	
    }
    
    /**
     * The tryAcquire result is ignored: on timeout this returns whatever response is stored, which
     * is null if none was signalled. The millis argument is read in the given unit, and a signal
     * sent before the wait leaves a permit, so the wait then returns at once.
     */
    TransactionParser  waitForResponse(long millis, TimeUnit unit) throws InterruptedException {
        if (isTraceInstance()) {
            log.debug("waiting for response " + toString() );
        }
        responseIsReady.tryAcquire(millis, unit);
        return response.get();
    }
    
    void updateResponseValues(TransactionParser parser, String smhRtn, String smhReas) throws OseCodedException {
        // Updates SMC, SRP and RRR first, logging and swallowing their errors so one bad segment
        // does not stop the others; only an SMH failure, such as a missing SMH, reaches the
        // caller.
        try {
            updateSMC(parser);
        } catch (OseCodedException e) {
            throttleError(log, e, "");
        }
        try {        
            updateSRP(parser);
        } catch (OseCodedException e) {
            throttleError(log, e, "");
        }        
        try {
            updateRRR(parser);
        } catch (OseCodedException e) {
            throttleError(log, e, "");
        }        
        try {
            updateSMH(parser, smhRtn, smhReas);
        } catch (OseCodedException e) {
            throw e;
        }
    }
        
    public void updateRRR( TransactionParser parser ) throws OseCodedException {
        // Does nothing when the response has no rrr segment.
        SegmentParser rrr = parser._rrr.get();
        if (rrr == null) {
            return;
        }
        if (tranTimedOut.get()) {
          // The timeout value is also stored in the context, so once timed out the indicator stays
          // "T" for later calls.
          rrrProcessInd.set("T");
          rrr.setFieldValue("rrr_process_ind", "T");
          return;
        }
        String cur = rrrProcessInd.get();
        if (cur != null) {
            rrr.setFieldValue("rrr_process_ind", cur);
        }
    }

    /*
     *  update the smc from the tran context
     */          
    private void updateSMC( TransactionParser parser ) throws OseCodedException {
        // Stamps the server instance id into the smc segment, if the parser has one.
        SegmentParser smc = parser._smc.get();
        if (smc == null ) {
            return;
        }
        String instId = SystemContext.getServerInstId();
        smc.setFieldValue("smc_usc_inst_id", instId);
    }

    /*
     *  update the smh from the tran context
     */
    private void  updateSMH(TransactionParser parser, String smhRtn, String smhReas) throws OseCodedException{
        
        // A missing SMH throws code "5369". Non-empty arguments override the context's return code
        // and reason; info codes always come from the context, and empty values leave the SMH
        // field as it is.
        SMHParser smh = parser.getSMH(); 
        if (smh == null) {
            throw new OseCodedException("5369");
        }

        String curRtn = null;
        // Example: smhRtn "" with context code "12" writes "12"; smhRtn "04" writes "04" whatever
        // the context holds.
        if (StringUtil.isEmpty(smhRtn))
            curRtn=smhRtnCode.get();
        else curRtn=smhRtn;

        String curReason = null;
        if (StringUtil.isEmpty(smhReas)) 
            curReason=smhErrorReason.get();
        else curReason=smhReas;

        String curInfo1 = smhInfoCode1.get();
        String curInfo2 = smhInfoCode2.get();
 
         if (!StringUtil.isEmpty(curRtn) ) {
            smh.setSmhRtnCode(curRtn);
        }
        if (!StringUtil.isEmpty(curReason) ){
            smh.setSmhReasonCode(curReason); 
            }
        if (!StringUtil.isEmpty(curInfo1) ) {
            smh.setSmhInfo1Code(curInfo1); 
            }  
        if (!StringUtil.isEmpty(curInfo2) ) {
            smh.setSmhInfo2Code(curInfo2); 
        }      

        // These come from the request through determineRrrProcessInd; null skips the field, but an
        // empty string is written.
        String val    = smhDest.get();
        if (val != null) {
            smh.setSmhDest(val);   
        }
        val    = smhSrc.get();
        if (val != null) {
            smh.setSmhSource(val);   
        }
        
        val    = smhRespReq.get();
        if (val != null) {
            smh.setSmhRespReq(val);   
        }
    }
    
    /*
     * update the SRP from the transaction context
     */
    private void  updateSRP( TransactionParser parser ) throws OseCodedException {
        // Copies the hop start and end times and timestamps 1 to 4 into the srp segment, skipping
        // any not yet set; timestamps 7 and 8 are only reported by toString.
        SegmentParser srp = parser._srp.get();
        if (srp == null) {
            return;
        }

        Date cur = null;
        cur = srp_hop1_Stime.get();
        if (cur != null) {
            srp.setFieldValue("srp_hop1_stime", cur);
        }
        cur = srp_hop1_Etime.get();
        if (cur != null) {
            srp.setFieldValue("srp_hop1_etime", cur);
        }
        cur = srp_hop3_Stime.get();
        if (cur != null) {
            srp.setFieldValue("srp_hop3_stime", cur);
        }
        cur = srp_hop3_Etime.get();
        if (cur != null) {
            srp.setFieldValue("srp_hop3_etime", cur);
        }
        cur = srp_timestamp1.get();
        if (cur != null) {
            srp.setFieldValue("srp_timestamp_1", cur);
        }
        cur = srp_timestamp2.get();
        if (cur != null) {
            srp.setFieldValue("srp_timestamp_2", cur);
        }
        cur = srp_timestamp3.get();
        if (cur != null) {
            srp.setFieldValue("srp_timestamp_3", cur);
        }
        cur = srp_timestamp4.get();
        if (cur != null) {
            srp.setFieldValue("srp_timestamp_4", cur);
        }

    }
    
    /*
     * update value of an existing field
     */
    public void updateTranId( TransactionParser parser, String fname, Object value) throws OseCodedException {
        // Writes any named field on the parser, not only an id; the parser's errors reach the
        // caller as OseCodedException.
        parser.setFieldValue(fname, value);
    }
}
