/*
 * Buffers ProcessorMessage items in a bounded blocking queue between producers and a
 * post-processing output task, and keeps the counters and primary/secondary output state for that
 * task. Producers enqueue with putPostProcess, putPostProcessWithTimeout or
 * putPostProcessNoBlocking, and the consumer pulls batches with drainTo and passes each message
 * through qualify. A shared blocked flag is set by block and cleared only by recoverFromBlocking,
 * which recover tries before touching the output states. The atomic counters are updated from any
 * thread and read by toString and toCSVRows for logging and metrics.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class PostProcessQueue {
    private static final Logger log = Logger.getLogger(PostProcessQueue.class);

    /**
     * Column labels for toCSVRows: Queued is reported as a gauge, the rest as counts, and
     * FailNoDrop carries outputFailed.
     */
    public static final String CSV_COL_CAT2_PPQUEUED = "Queued";
    public static final String CSV_COL_CAT2_PPPOSTED = "Posted";
    public static final String CSV_COL_CAT2_PPHANDLED = "Handled";
    public static final String CSV_COL_CAT2_PPPOSTPRI = "Postpri";
    public static final String CSV_COL_CAT2_PPPOSTSEC = "Postsec";
    public static final String CSV_COL_CAT2_PPDROPPED = "Dropped";
    public static final String CSV_COL_CAT2_PPMEASDROP = "Measdrop";
    public static final String CSV_COL_CAT2_PPFAILNODROP = "FailNoDrop";

    // kpi input
    public final AtomicLong inputPosted = new AtomicLong();
    // kpi output
    public final AtomicLong outputFailed = new AtomicLong();
    public final AtomicLong outputRetryFailed = new AtomicLong();
    public final AtomicLong measDropped = new AtomicLong();
    public final AtomicLong outputDropped = new AtomicLong();
    public final AtomicLong outputHandled = new AtomicLong();
    public final AtomicLong outputPostedPri = new AtomicLong();
    public final AtomicLong outputPostedSec = new AtomicLong();


// for tracking sending SMC messages
    private final AtomicInteger outputSmcMsgCounter = new AtomicInteger(0);
    /**
     * These two counters appear only in toString output for post-process controller tasks.
     */
    public final AtomicLong notPostedDueToAPIReject = new AtomicLong(0);
    public final AtomicLong notPostedDueToAppPing = new AtomicLong(0);

    // queue state
    public final AtomicBoolean hasSecondary = new AtomicBoolean(false);
    /**
     * Set by block and cleared by recoverFromBlocking; toString shows it only for queues that do
     * not allow drops.
     */
    public final AtomicBoolean isCurrentlyBlocked = new AtomicBoolean(false);

    /**
     * Capacity is read from ppQCapacity once, at construction time.
     */
    private final ArrayBlockingQueue<ProcessorMessage>  pProc;
    private final PostProcessQueueParams qParams;
    private final AtomicState primaryState;
    private final AtomicState secondaryState;
    private final int baseTask;
    private final String taskLabel;
    private final int taskTagIndex;

    /**
     * The task and idx pair is the key for every task id and name derived through
     * ProcessorContext, so both output states are named after the primary and secondary task names
     * for that pair.
     */
    public PostProcessQueue(int task, int idx, PostProcessQueueParams qp) {
       qParams = qp;
       pProc = new ArrayBlockingQueue<ProcessorMessage> (qp.ppQCapacity.get());
       baseTask = task;
       taskTagIndex = idx;
       primaryState = new AtomicState(ProcessorContext.getPrimaryTaskName(task,idx));
       secondaryState = new AtomicState(ProcessorContext.getSecondaryTaskName(task,idx));
       taskLabel = ProcessorContext.getTaskLabel(ProcessorContext.getPrimaryTaskId(task, idx));
       outputSmcMsgCounter.set(qp.ppInitSmcMsgCnt.get());
       
    }
    /**
     * Emits a throttled warning when the backlog exceeds ppQMaxWarn, then drains. Example: with
     * maxwarn 100, maxdrain 50 and 150 queued, it warns and moves 50 messages into c and returns
     * 50. A maxwarn of zero or less disables the warning, and a maxdrain of zero or less drains
     * everything.
     */
    public int drainTo(OseErrorContextInterface errCtx, Collection<ProcessorMessage> c) {
       int maxwarn=qParams.ppQMaxWarn.get();
       if (maxwarn > 0) {
           int tot=pProc.size();
           if (tot > maxwarn) {
               // The toString snapshot puts the queue size and counters into the warning.
               errCtx.throttleWarn(log, "8009", toString());
           }
       }
       int maxdrain = qParams.ppQMaxDrain.get();
       if (maxdrain > 0) {
           return pProc.drainTo(c,maxdrain);
       }
       return pProc.drainTo(c);
    }
    public PostProcessQueueParams getParams() {
        return qParams;
    }
    public boolean getForceQualify() {
        return qParams.ppQForceQualifyEnabled.get();
    }
    public long getPauseMs() {
        return qParams.ppQTaskPauseMsec.get();
    }
    public AtomicState getPrimaryState() {
        return primaryState;
    }
    public int getMaxDrain() {
        return qParams.ppQMaxDrain.get();
    }
    public int getWaitTaskId() {
        return ProcessorContext.getOutputWaitTaskId(baseTask,taskTagIndex);
    }
    public int getPrimaryTaskId() {
        return ProcessorContext.getPrimaryTaskId(baseTask, taskTagIndex);
    }
    public String getPrimaryTaskName() {
        return ProcessorContext.getPrimaryTaskName(baseTask,taskTagIndex);
    }
    public String getSafSrcTaskName() {
        return ProcessorContext.getTaskName(ProcessorContext.getSafSrcTaskId(baseTask,taskTagIndex));
    }
    public int getSafSrcTaskId() {
        return ProcessorContext.getSafSrcTaskId(baseTask,taskTagIndex);
    }
    public int getSafDestTaskId() {
        return ProcessorContext.getSafDestTaskId(baseTask,taskTagIndex);
    }
    public int getSecondaryTaskId() {
        return ProcessorContext.getSecondaryTaskId(baseTask,taskTagIndex);
    }
    public String getSecondaryTaskName() {
        return ProcessorContext.getSecondaryTaskName(baseTask,taskTagIndex);
    }
    public AtomicState getSecondaryState() {
        return secondaryState;
    }
    /**
     * Lets callers that handle both outputs pick a state with the same flag they pass to
     * incOutputPosted.
     */
    public AtomicState getState(boolean isPrimary) {
        if (isPrimary) {
            return primaryState;
        }
        else {
            return secondaryState;
        }
    }
    public int getSmcMsgCounter() {
        return outputSmcMsgCounter.get();
    }

    public long incInputPosted() {
        return inputPosted.incrementAndGet();
    }
    public long incOutputDropped() {
        return outputDropped.incrementAndGet();
    }

    /**
     * The SMC counter is bumped before the handled count. Example: with ppMaxSmcMsgCnt 5 and the
     * counter at 4, the increment gives 5, and since 5 >= 5 it is reset to 1.
     */
    public long incOutputHandled() {
        int smccounter = outputSmcMsgCounter.incrementAndGet();
        if (smccounter >= qParams.ppMaxSmcMsgCnt.get()) {
            outputSmcMsgCounter.set(1);   // wrap the counter back to one once the maximum is reached
        }
        return outputHandled.incrementAndGet();
    }
    public long incOutputPosted(boolean isPrimary) {
        if (isPrimary) {
            return outputPostedPri.incrementAndGet();
        }
        else {
            return outputPostedSec.incrementAndGet();
        }
    }
    public boolean allowsDrop() {
       return getParams().ppQAllowDrop.get();
    }
    public boolean isBlocked() {
        return isCurrentlyBlocked.get();
    }
    /**
     * Returns true only for the call that switches the flag from false to true; a call while
     * already blocked returns false.
     */
    public boolean block() {
        boolean val = isCurrentlyBlocked.getAndSet(true);
        return !val;
    }
    /**
     * Compares against the current ppQCapacity value rather than the capacity the queue was built
     * with.
     */
    public boolean isFull() {
        return (pProc.size() == qParams.ppQCapacity.get());
    }
    /**
     * Unblocks only queues that do not allow drops and currently have room. The getAndSet result
     * means it returns true only when this call actually cleared the flag, so if another thread
     * cleared it first, the result is false.
     */
    public boolean recoverFromBlocking() {
        if (!allowsDrop() && isBlocked()) {
            if (!isFull()) { 
                boolean val = isCurrentlyBlocked.getAndSet(false);
                return val;
            }
        }
        return false;
    }
    /**
     * Iterates the live queue without removing anything; each message is logged with a running
     * index, and a parser-less message is logged as null.
     */
    public synchronized void logMessages(Logger l) {
        l.info(toString());
        int count=0;
        for (ProcessorMessage m : pProc) {
           if (m.getParser() != null) {
               l.info(count++ + " "+ m.getParser().toString());
           } else {
               l.info(count++ + " null");
           }
        }
    }
    /**
     * True only when nothing is waiting, so a consumer batch still being processed does not count.
     */
    public boolean postProcessingFinished() {
       return (pProc.isEmpty());
    }
    /**
     * Blocks until space is free; inputPosted grows only after the put succeeds, so an interrupted
     * put leaves it unchanged.
     */
    public void putPostProcess(ProcessorMessage m) throws InterruptedException {
        pProc.put(m);
        incInputPosted();
    }
    /**
     * Waits up to getPauseMs milliseconds for space and returns false on timeout; inputPosted is
     * not incremented on this path.
     */
    public boolean putPostProcessWithTimeout(ProcessorMessage m) throws InterruptedException  {
        boolean putok=false;
        putok=pProc.offer(m,getPauseMs(), TimeUnit.MILLISECONDS);
        return putok;
    }
    /**
     * Returns false at once when the queue is full, without touching any counter.
     */
    public boolean putPostProcessNoBlocking(ProcessorMessage m)  {
        if (pProc.offer(m))  {
            incInputPosted();
            return true;
        }
        return false;
    }
    /**
     * A message with no parser never matches; otherwise the result is the parser's isFieldMatch
     * for field n and value v, using prefix or substring matching as the two flags select.
     */
    public boolean match(boolean traceIt, ProcessorMessage msg, String n, String v, boolean startsWith, boolean containsIt) {
        boolean match=true;
        if (msg.getParser() == null) {
            return false;
        }
        if (!msg.getParser().isFieldMatch(n, v,startsWith,containsIt)) {
            match=false;
        }
        if (traceIt)
            TraceHelper.trace(log,"      filter "," match=" + match + 
                                                 " for " + n + " " + v + 
                                                 " " + toString());
        return match;
    }

    /**
     * Checks run in a fixed order. A null parser fails first. Data-log tasks then reject messages
     * whose transaction context is not data-logged. Null params pass. When the org, response and
     * tran-type flags are all off, the message passes here, before any data-summarization filter
     * is consulted.
     */
    public boolean qualify(ProcessorMessage msg) {
        if (msg.getParser() == null) {
            return false;
        }
        // Tracing is on when the class logger is at trace level or the message's own context is
        // marked for tracing.
        boolean traceIt = (log.isTraceEnabled() || msg.tctx.isTraceInstance());

        if (ProcessorContext.isDataLogTask(getPrimaryTaskId())) {
          if (!msg.getTranContext().isDataLogged()) {
              if (traceIt) {
                  TraceHelper.traceContext(log,msg.tctx," not logging ");
              }
              return false;
          }
        }
        if (qParams == null) {
            return true;
        }
        if ((!qParams.filterOrg) && (!qParams.filterResponse) && (!qParams.filterTranType)) {
            if (traceIt) {
                TraceHelper.trace(log,"  no filters ", toString());
            }
            return true;
        }

        // organization and response filters must both match
        if (qParams.filterOrg) {
            // organization is matched by prefix
            if (!match(traceIt,msg,qParams.ppQFilterOrgField,qParams.ppQFilterOrgValue,true,false)) {
                return false;
            }
        }
        // The response filter applies only to OBDE tasks and uses substring matching; other tasks
        // skip it even when filterResponse is set.
        if (ProcessorContext.isObdeTask(getPrimaryTaskId())) {
            if (qParams.filterResponse) {
                if (!match(traceIt,msg,qParams.ppQFilterResponseField,qParams.ppQFilterResponseValue,false,true)) {
                    return false;
                }
            }
        }
        //========================================================== data summarization only
        // any one matching filter qualifies the message
        if (ProcessorContext.isDataSumTask(getPrimaryTaskId())) {
            if (qParams.filterCust) {
                if (match(traceIt,msg,qParams.ppQFilterCustField,qParams.ppQFilterCustValue,false,true)) {
                    return true;
                }
            }
            if (qParams.filterAcct) {
                if (match(traceIt,msg,qParams.ppQFilterAcctField,qParams.ppQFilterAcctValue,false,true)) {
                    return true;
                }
            }
            if (qParams.filterAuth) {
                if (match(traceIt,msg,qParams.ppQFilterAuthField,qParams.ppQFilterAuthValue,false,true)) {
                    return true;
                }
            }
            if (qParams.filterChl) {
                if (match(traceIt,msg,qParams.ppQFilterChlField,qParams.ppQFilterChlValue,false,true)) {
                    return true;
                }
            }
            if (qParams.filterActivity) {
                if (match(traceIt,msg,qParams.ppQFilterActivityField,qParams.ppQFilterActivityValue,false,true)) {
                    return true;
                }
            }
            if (qParams.filterActivityDet1) {
                if (match(traceIt,msg,qParams.ppQFilterActivityDet1Field,qParams.ppQFilterActivityDet1Value,false,true)) {
                    return true;
                }
            }
            if (qParams.filterActivityDet2) {
                if (match(traceIt,msg,qParams.ppQFilterActivityDet2Field,qParams.ppQFilterActivityDet2Value,false,true)) {
                    return true;
                }
            }
            if (qParams.filterActivityDet3) {
                if (match(traceIt,msg,qParams.ppQFilterActivityDet3Field,qParams.ppQFilterActivityDet3Value,false,true)) {
                    return true;
                }
            }
            return false;
        }
        //==========================================================
        
        return true;
    }
    /**
     * Synchronized, so only one thread recovers this queue at a time. A successful unblock ends
     * the call without recovering either output state. Otherwise primary recovery is attempted,
     * and secondary recovery follows only when hasSecondary is set. All further logging depends on
     * the recovery trace setting.
     */
    public synchronized void recover(Logger l) {
        boolean traceIt=InitTracer.getTraceRecovery(l);
        if (recoverFromBlocking()) {
            l.info("output is unblocked   " + primaryState.toString() + " " + toString());
            return;
        }
        if (traceIt) {    
            l.info("output is unblocked   " + primaryState.toString() + " " + toString());
           
        }
        if (primaryState.recover()) {
            if (traceIt) {
                l.info("recovering primary   " + primaryState.toString() + " " + toString());
            }
        }
        else {
            if (traceIt) {
                l.trace("NOT recovering primary   " + primaryState.toString() + " " + toString());
            }
        }
        if (!hasSecondary.get()) {
            return;
        }
        if (secondaryState.recover())   {
            if (traceIt) {
                l.info("recovering secondary " + secondaryState.toString() + " " + toString());
            }
        }
        else {
            if (traceIt) {
                l.trace("NOT recovering secondary " + secondaryState.toString() + " " + toString());
            }
        }   
    }
    
    /**
     * Builds metric rows under the queue's lock. The Queued gauge is always present, and each
     * count row is added only when its counter is above zero. CsvMetrics.createPPQRows appends its
     * own rows for this queue at the end.
     */
    public synchronized List<CsvMetrics.CsvRow> toCSVRows() {
        List<CsvMetrics.CsvRow> arr = new ArrayList<>();
        final int task=getPrimaryTaskId();
        arr.add(CsvMetrics.createGuage(task, CSV_COL_CAT2_PPQUEUED, pProc.size()));
        if (inputPosted.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPPOSTED, inputPosted.get()));
        }
        if (outputHandled.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPHANDLED, outputHandled.get()));
        }
        if (outputPostedPri.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPPOSTPRI, outputPostedPri.get()));
        }
        if (outputPostedSec.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPPOSTSEC, outputPostedSec.get()));
        }
        if (outputDropped.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPDROPPED, outputDropped.get()));
        }
        if (measDropped.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPMEASDROP, measDropped.get()));
        }
        if (outputFailed.get() > 0) {
            arr.add(CsvMetrics.createCount(task, CSV_COL_CAT2_PPFAILNODROP, outputFailed.get()));
        }
        arr.addAll(CsvMetrics.createPPQRows(this));
        return arr;
    }
    
    // filter settings are not printed
    public String toFilterString() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
    /**
     * Primary state first, then secondary, separated by a space.
     */
    public String toStateString() {
        StringBuilder sb = new StringBuilder();
        sb.append(primaryState.toString());
        sb.append(" ");
        sb.append(secondaryState.toString());
        return sb.toString();
    }
    public String toTraceString() {
        StringBuilder sb = new StringBuilder();
        sb.append(toString());
        sb.append(toStateString());
        return sb.toString();
    }
    /**
     * Shape example: the aligned name, then queued=3, input(posted=10), output(handled=7 postpri=7
     * NODROP FULL smc_msg_cnt=...). The NODROP, BLOCKED and FULL markers show only for no-drop
     * queues, and the postsec, dropped and measdrop fields only when nonzero.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(ProcessorContext.getAlignedTaskName(getPrimaryTaskId()));
      sb.append(" queued="+pProc.size());
      sb.append(", input(");
      sb.append("posted="+inputPosted.get());
      sb.append("), output(");
      sb.append("handled="+outputHandled.get()+" postpri="+outputPostedPri.get());
      if (outputPostedSec.get() > 0) {
         sb.append(" postsec="+outputPostedSec.get());
      }
      if (!allowsDrop()) {
         sb.append(" NODROP");
         if (isBlocked()) {
             sb.append(" BLOCKED");
         }
         if (isFull()) {
             sb.append(" FULL");
         }
      }
      if (outputDropped.get() > 0) {
          sb.append(" dropped="+outputDropped.get());
      }
      if (measDropped.get() > 0) {
          sb.append(" measdrop="+measDropped.get());
      }
      sb.append(" ");
      // Controller tasks report the reject and app-ping counts, and all other tasks report the SMC
      // message counter.
      if ((ProcessorContext.isPostProcesControllerTask(getPrimaryTaskId()))) {
          sb.append(StringHelper.toStringNameVal("reject", notPostedDueToAPIReject.get()));
          sb.append(StringHelper.toStringNameVal("apping", notPostedDueToAppPing.get()));
      } else {
          sb.append(StringHelper.toStringNameVal("smc_msg_cnt", outputSmcMsgCounter.get()));
      }
      sb.append(")");
      sb.append(", "+toFilterString());
      return sb.toString();
    }
}
